/*
 * Builds and runs a multi-page wizard that collects echo survey settings into one shared
 * EchoState, then solves shot and receiver results from the supplied tables and reports them in
 * message dialogs. Both constructors record the survey name and delegate to init, which fills the
 * shared state and creates the page panels. showWizard must be called afterwards to display those
 * pages and act on them. Every panel receives the same settings object, so values edited on any
 * page are what the solve step reads. User-facing text comes from the labels array, which the
 * static initializer fills once.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoDefaults;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.ShotSolver;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoSurveyWizard{
	TableSource tables;
	WizardDialog wizard;
	EchoSource shotPanel;
	EchoSource receiverPanel;
	ParameterPanel parameterPanel;
	InfoPage summaryPanel;
	ReceiverPanel receiverSetup;
	ArrayList<WizardPage>pages;
	/**
	 * Shared mutable state handed to every panel and read back by showWizard after the dialog
	 * closes.
	 */
	EchoState settings;
	String name;

	/**
	 * Passes setup as false, so the receiver setup page is left out. Exceptions are reported to
	 * ExceptionMonitor rather than thrown, so a caller may get a partly built wizard.
	 */
	public EchoSurveyWizard(String survey, String suffix, String line, String target, int lineNumber, TableSource files){
		try {
			this.name = survey;
			init(false, suffix, line, target, lineNumber, files);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Passes setup as true and an empty suffix, so the receiver setup page becomes the first page.
	 */
	public EchoSurveyWizard(String survey, String line, String target, int lineNumber, TableSource files){
		try {
			this.name = survey;
			init(true, "",line, target, lineNumber, files);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Settings are filled before any panel is created because each panel takes them in its
	 * constructor. Pages are added in this order: the optional receiver setup, then parameters,
	 * summary, shot and receiver.
	 */
	void init(boolean setup, String suffix, String line, String target, int lineNumber, TableSource files){

		try{
			this.tables = files;
			this.settings = new EchoState();
			settings.response = suffix;
			settings.caption = line;
			settings.target = target;
			settings.label = lineNumber;
			settings.primary = EchoDefaults.getPrimary();
			settings.secondary = EchoDefaults.getSecondary();
			parameterPanel = new ParameterPanel(settings);
			summaryPanel = new InfoPage(settings);
			shotPanel = new EchoSource(false, labels[25], labels[22], settings, this.tables, false);
			receiverPanel = new EchoSource(false, labels[11], labels[3], settings, this.tables, false);
			receiverSetup = new ReceiverPanel(settings, this.tables);
	
			this.pages = new ArrayList<WizardPage>();
			// With setup true there are five pages, otherwise four.
			if(setup)this.pages.add(new WizardPage(receiverSetup,labels[2],labels[27]));
			pages.add(new WizardPage(parameterPanel, labels[23],labels[14]));
			pages.add(new WizardPage(summaryPanel, labels[8], labels[7]));
			pages.add(new WizardPage(shotPanel, labels[26], labels[15]));
			pages.add(new WizardPage(receiverPanel, labels[24], labels[5]));
			
		}catch(Exception e) {
			
			ExceptionMonitor.add(e);
		}
	}



	/**
	 * Returns false when the dialog is cancelled or an exception escapes. It returns true once the
	 * dialog is accepted, even when solving failed and only error dialogs were shown.
	 */
	public boolean showWizard(){
		EchoState.getSharedStrings();
		
		try{
			this.wizard = new WizardDialog(pages, labels[16], 800, 700);
			this.wizard.show();
			if(this.wizard.accepted){
				EchoResult shotResult = null;
				EchoResult receiverResult = null;
				EchoDefaults defaultShot = this.shotPanel.getDefaults();
				EchoDefaults defaultReceiver = this.receiverPanel.getDefaults();
				boolean shotFail = false;
				boolean receiverFail = false;
				Exception shotError = null;
				Exception receiverError = null;
				Table_Abstract shotTable = this.tables.getShotTable();
				Table_Abstract receiverTable = this.tables.getRecTable();
				// The suffix stored as settings.response picks one index, and that same index
				// selects both the shot line table and the receiver line table.
				int lineIndex = this.tables.findIndex(this.settings.response);
				Table_Abstract shotLine = this.tables.getShotLine(lineIndex);
				Table_Abstract recLine = this.tables.getRecLine(lineIndex);
				try{
					// A missing survey throws here, and the outer catch turns it into a false
					// result.
					if(this.settings.survey == null)throw new Exception(labels[0]);
					String location = EchosLoader.findLineText(this.settings.label, this.settings.survey);

					try{
						shotResult = ShotSolver.solve(shotTable, shotLine, defaultShot, this.settings.caption, location, this.settings.target);
					}catch(Exception e){
						shotFail = true;
						shotError = e;
						ExceptionMonitor.add(e);
					}
					try{
						// The receiver is solved only when the shot succeeded. If the shot fails,
						// receiverFail stays false and only the shot error dialog appears.
						if(!shotFail)receiverResult = ShotSolver.solve(receiverTable, recLine, defaultReceiver, this.settings.caption, location, this.settings.target);
					}catch(Exception e){
						receiverFail = true;
						receiverError = e;
						ExceptionMonitor.add(e);
					}

					if(shotFail || receiverFail){
						if(shotFail){
							StringBuilder buffer = new StringBuilder();
							buffer.append(labels[12]);
							buffer.append(shotError.getMessage());
							JOptionPane.showMessageDialog(null, buffer.toString());
						}
						if(receiverFail){
							StringBuilder buffer = new StringBuilder();
							buffer.append(labels[6]);
							buffer.append(receiverError.getMessage());
							JOptionPane.showMessageDialog(null, buffer.toString());
						}
						return true;
					}
					// Both results are non-null at this point because neither solve failed. The
					// report gives four shot lines (total, name with row, start and end) followed
					// by the same four for the receiver.
					StringBuilder buffer = new StringBuilder();
					buffer.append(labels[9]);
					String field = Integer.toString(shotResult.total);
					buffer.append(labels[4] + field + "\n");
					field = this.name;
					String index = Integer.toString(shotResult.row);
					buffer.append(labels[17] + field + labels[10]+ index + "\n");
					field = Integer.toString(shotResult.start);
					buffer.append(labels[21] + field + "\n");
					field = Integer.toString(shotResult.end);
					buffer.append(labels[13]+ field + "\n");

					field = Integer.toString(receiverResult.total);
					buffer.append(labels[28] + field + "\n");
					field = this.name;
					index = Integer.toString(receiverResult.row);
					buffer.append(labels[18] + field + labels[1]+ index + "\n");
					field = Integer.toString(receiverResult.start);
					buffer.append(labels[19] + field + "\n");
					field = Integer.toString(receiverResult.end);
					buffer.append(labels[20] + field + "\n");

					JOptionPane.showMessageDialog(null, buffer.toString());
					return true;
				}catch(Exception e){
					throw e;
				}
				
			}else{
				return false;
			}
			
		}catch(Exception e){
			ExceptionMonitor.add(e);
			return false;
		}
	}
	private static final String[] labels;

	// Labels are stored scrambled in two packed runs of length-prefixed chunks;
	// each char is XORed with the run's key and a mask cycling over seven values.
	static {
		// Holds 29 entries, which matches indices 0 to 28 used above.
		String[] decoded = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0018';
		int offset = -1;
		int key = 63;
		boolean secondRun = false;
		while (true) {
			// Offset starts at -1, so this increment puts the first chunk at 0. Later it steps
			// past the length character that ends the previous chunk.
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 120;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 122;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 14;
						break;
					case 5:
						mask = 70;
						break;
					default:
						mask = 29;
						break;
				}
				// Because the change is a plain XOR with key ^ mask, applying it again would
				// restore the stored character.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// Offset now sits on the next chunk's length character, which is read as the next
			// chunkLength.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// The first time the data runs out, the state is reset for the second run with its own
			// key and starting length. The second time, the loop stops.
			if (secondRun) {
				break;
			}
			packed = "";
			packedLength = ""
					.length();
			chunkLength = '\b';
			offset = -1;
			key = 93;
			secondRun = true;
		}
		labels = decoded;
	}
}
