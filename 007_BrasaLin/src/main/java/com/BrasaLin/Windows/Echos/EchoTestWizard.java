/*
 * Builds a multi-page wizard for setting up an echo test, then runs that test on a shot table and
 * a rec table and reports the counts in a message dialog. Every page panel receives the same
 * EchoSettings object. runWizard later reads its note, page, survey, title and description from
 * that object. runWizard depends on the pages and panels that a constructor set up through
 * initialize. Page titles and message text come from labelTable, which the static initializer
 * fills once.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoRunner;
import com.BrasaLin.Echos.EchoTest;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoTestWizard {
	WizardDialog wizard;
	ResultTablePanel shotPanel;
	ResultTablePanel recPanel;
	ShotSettingsPanel settingsPanel;
	RecSettingsPanel optionsPanel;
	SummaryPanel summaryPanel;
	ArrayList<WizardDialog.WizardPage> pages;
	/**
	 * Settings object passed to all five panels and read again after the dialog closes.
	 */
	EchoSettings params;
	EchosValueType dataSource;
	String testName;

	/**
	 * Takes a caller-supplied note and leaves out the summary page. Setup exceptions are handed to
	 * ExceptionMonitor instead of being thrown.
	 */
	public EchoTestWizard(String testName, String note, String title, String description, int page, EchosValueType dataSource) {
		try {
			this.testName = testName;
			initialize(false, note, title, description, page, dataSource);

		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Uses an empty note and puts the summary page in front of the other pages.
	 */
	public EchoTestWizard(String testName, String title, String description, int page, EchosValueType dataSource) {
		try {
			this.testName = testName;
			initialize(true, "", title, description, page, dataSource);

		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}

	}

	/* Setup dialog pages/initialize dialog panels */
	void initialize(boolean doPreSummary, String note, String title, String description, int page, EchosValueType dataSource) {
		try {
			this.dataSource = dataSource;
			this.params = new EchoSettings();
			params.note = note;
			params.title = title;
			params.description = description;
			params.page = page;
			// Previous and next are read from EchoTest once, when the wizard is built.
			params.previous = com.BrasaLin.Echos.EchoTest.getPrevious();
			params.next = com.BrasaLin.Echos.EchoTest.getNext();
			this.settingsPanel = new ShotSettingsPanel(params);
			this.optionsPanel = new RecSettingsPanel(params);
			// Both result panels get the same flags and data source and differ only in their
			// labels.
			this.shotPanel = new ResultTablePanel(false, labelTable[1], labelTable[28], params, dataSource, false);
			this.recPanel = new ResultTablePanel(false, labelTable[3], labelTable[4], params, dataSource, false);
			this.summaryPanel = new SummaryPanel(params, dataSource);

			this.pages = new ArrayList<WizardDialog.WizardPage>();
			// Page order is the optional summary, then shot settings, rec settings, shot results
			// and rec results.
			if (doPreSummary)
				pages.add(new WizardDialog.WizardPage(summaryPanel, labelTable[8], labelTable[18]));
			pages.add(new WizardDialog.WizardPage(settingsPanel, labelTable[2], labelTable[16]));
			pages.add(new WizardDialog.WizardPage(optionsPanel, labelTable[12], labelTable[15]));
			pages.add(new WizardDialog.WizardPage(shotPanel, labelTable[23], labelTable[17]));
			pages.add(new WizardDialog.WizardPage(recPanel, labelTable[0], labelTable[13]));

		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);

		}
	}

	/* Run wizard dialog */
	public boolean runWizard() {
		// Read before the dialog opens. Whatever its value, every path after an accepted dialog
		// ends in return true unless an exception reaches the outer catch.
		int testMode = EchoSettings.getDefaultCode();
		try {
			wizard = new WizardDialog(pages, labelTable[5], 800, 700);
			wizard.showDialog();

			// A cancelled dialog returns false without running either test.
			if (!wizard.accepted)
				return false;

			EchoResult shotResult = null;
			EchoResult recResult = null;

			EchoTest shotTest = shotPanel.getTest();
			EchoTest recTest = recPanel.getTest();
			boolean shotError = false;
			boolean recError = false;
			Exception sex = null;
			Exception rex = null;

			// Get all input tables listed in EchosValueType
			Table_Abstract shotTable = dataSource.getShotTable();
			Table_Abstract recTable = dataSource.getRecTable();
			// The line index looked up from the note selects the per-line tables for both runs.
			int id = dataSource.getLineIndex(params.note);
			Table_Abstract shotLineTable = dataSource.getShotLineTable(id);
			Table_Abstract recLineTable = dataSource.getRecLineTable(id);

			try {
				// A null survey throws with labelTable[6]. The outer catch reports it, and
				// runWizard returns false.
				if (params.survey == null)
					throw new Exception(labelTable[6]);
			} catch (Exception ex) {
				throw ex;
			}
			String survey = com.BrasaLin.Echos.EchosLibrary.loadSurvey(params.page, params.survey);

			try {
				shotResult = EchoRunner.run(shotTable, shotLineTable, shotTest, params.title, survey, params.description);
			} catch (Exception ex) {
				shotError = true;
				sex = ex;
				com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			}
			try {
				// The rec test runs only after a successful shot test. After a shot failure,
				// recResult stays null, recError stays false, and only the shot error message is
				// shown.
				if (!shotError)
					recResult = EchoRunner.run(recTable, recLineTable, recTest, params.title, survey, params.description);
			} catch (Exception ex) {
				recError = true;
				rex = ex;
				com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			}
			// The report gives four counts per run: total, tested, solved and precise.
			if (!shotError && !recError) {
				StringBuilder sb = new StringBuilder();

				sb.append(labelTable[9]);

				sb.append(labelTable[24] + Integer.toString(shotResult.totalCount) + "\n");
				sb.append(labelTable[19] + testName + labelTable[26] + Integer.toString(shotResult.testedCount) + "\n");
				sb.append(labelTable[27] + Integer.toString(shotResult.solvedCount) + "\n");
				sb.append(labelTable[22] + Integer.toString(shotResult.preciseCount) + "\n");
				sb.append(labelTable[7] + Integer.toString(recResult.totalCount) + "\n");
				sb.append(labelTable[20] + testName + labelTable[14] + Integer.toString(recResult.testedCount) + "\n");
				sb.append(labelTable[11] + Integer.toString(recResult.solvedCount) + "\n");
				sb.append(labelTable[21] + Integer.toString(recResult.preciseCount) + "\n");
				JOptionPane.showMessageDialog(null, sb.toString());
				if (testMode == 0)
					return true;
			}
			if (shotError) {
				StringBuilder sb = new StringBuilder();
				sb.append(labelTable[10]);
				sb.append(sex.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				if (testMode == 0)
					return true;
			}
			if (recError) {
				StringBuilder sb = new StringBuilder();
				sb.append(labelTable[25]);
				sb.append(rex.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				return true;
			}

			return true;

		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
		return false;

	}

	private static final String[] labelTable;

	// Decodes the label table from its two encoded blocks, each made of length-prefixed chunks
	static {
		// Each slot holds one decoded chunk. All 29 are filled before labelTable is assigned, and
		// the highest index used above is 28.
		String[] decoded = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// The length of the first chunk. After each chunk, the character that follows it gives the
		// length of the next one.
		char chunkLength = '\r';
		int pos = -1;
		int key = 113;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				// Each character is XORed with key XOR a mask chosen by its position mod 7. For
				// example, position 9 gives 9 % 7 = 2, so mask 71, and with key 113 the XOR value
				// is 113 ^ 71 = 54.
				switch (n % 7) {
				case 0:
					mask = 44;
					break;
				case 1:
					mask = 15;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 70;
					break;
				case 4:
					mask = 25;
					break;
				case 5:
					mask = 85;
					break;
				default:
					mask = 114;
					break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			// Strings are interned and stored in order, so the array index is the order in which
			// chunks are decoded across both blocks.
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			// After the first block runs out, the loop resets its position, chunk length and key
			// for the second block, and it stops when that block ends.
			if (secondBlock)
				break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0016';
			pos = -1;
			key = 18;
			secondBlock = true;
		}
		labelTable = decoded;
	}
}
