/*
 * Builds a multi-page wizard that collects echo settings into one shared record. Once the user
 * accepts, it runs the shot table and then the receiver table through the same string-table step
 * and reports the counts. The constructors fill the record and build the pages, so runWizard must
 * come after them. Every page holds the same settings object, and runWizard reads what the pages
 * left in it once the dialog closes. Failures are logged rather than thrown, and page labels and
 * messages come from a string array filled once when the class loads.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoSelection;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.StringTable;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/*
 * -----------------------------------------------------------------------------------------------------
 * C L A S S   -   P U B L I C
 * -----------------------------------------------------------------------------------------------------
 */

public class ResultWizard {

	WizardDialog wizard;
	SelectionPage shotPage;
	SelectionPage recPage;
	ParameterPage summaryPage;
	GeometryPage resultPage;
	DataPage pickerPage;
	ArrayList<WizardDialog.WizardPage> pages;
	/**
	 * Single record shared by every page and read by runWizard after the dialog closes; it is how
	 * choices reach the processing step.
	 */
	EchoRecord settings;
	DataSource dataSource;
	String title;
	
	/*
	 * -----------------------------------------------------------------------------------------------------
	 * C O N S T R U C T O R
	 * -----------------------------------------------------------------------------------------------------
	 */
	
	public ResultWizard(String instr, String recl, String line, String w, int t, DataSource dataSrc) {
		
		// A failure while building the pages is logged and swallowed, so the caller never sees an
		// exception from construction.
		try {
			
			title = instr;
			initialize(false, recl, line, w, t, dataSrc);
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// Variant that also shows the data page as the first wizard step
	public ResultWizard(String instr, String line, String w, int t, DataSource dataSrc) {
		
		try {
			
			title = instr;
			// The record name starts empty because this variant shows the data page first.
			initialize(true, "", line, w, t, dataSrc);
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------
	 * M E T H O D
	 * -----------------------------------------------------------------------------------------------------
	 */
	
	void initialize(boolean includePicker, String recl, String line, String w, int t, DataSource dataSrc) {
		
		try {
			
			dataSource = dataSrc;
			settings = new EchoRecord();
			settings.recordName = recl;
			settings.lineName = line;
			settings.wName = w;
			settings.type = t;
			settings.firstDefault = EchoSelection.firstDefault();
			settings.secondDefault = EchoSelection.secondDefault();
			
			summaryPage = new ParameterPage(settings);
			resultPage = new GeometryPage(settings);
			shotPage = new SelectionPage(false, strings[19], strings[7], settings, dataSrc, false);
			recPage = new SelectionPage(false, strings[20], strings[24], settings, dataSrc, false);
			pickerPage = new DataPage(settings, dataSrc);
			pages = new ArrayList<WizardDialog.WizardPage>();
			
			// Page order sets step order: optional data page, parameters, geometry, shot
			// selection, receiver selection, giving five steps here and four otherwise.
			if (includePicker) {
				pages.add(new WizardDialog.WizardPage(pickerPage, strings[15], strings[10]));
			}
			
			pages.add(new WizardDialog.WizardPage(summaryPage, strings[23], strings[9]));
			pages.add(new WizardDialog.WizardPage(resultPage, strings[1], strings[5]));
			pages.add(new WizardDialog.WizardPage(shotPage, strings[13], strings[3]));
			pages.add(new WizardDialog.WizardPage(recPage, strings[16], strings[18]));
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------
	 * M E T H O D   -   P U B L I C
	 * -----------------------------------------------------------------------------------------------------
	 */
	
	public boolean runWizard() {
		
		// Fetched before the dialog opens. After a report, a non-null value returns at once, while
		// null falls through to the later checks.
		RefractionContext instances[] = EchoRecord.getInstances();
		
		try {
			
			// accepted is read right after display returns, so the outcome depends on how the user
			// closed the dialog.
			wizard = new WizardDialog(pages, strings[8], 800, 700);
			wizard.display();
			
			if (wizard.accepted == true) {
				
				EchoResult shotResult = null;
				EchoResult recResult = null;
				EchoSelection shotLabel = shotPage.getSelection();
				EchoSelection recLabel = recPage.getSelection();
				boolean shotFailed = false;
				boolean recFailed = false;
				Exception shotException = null;
				Exception recException = null;
				Table_Abstract shot = dataSource.getShotTable();
				Table_Abstract rec = dataSource.getRecTable();
				// Both parameter tables use the index of the record name as it stands after the
				// dialog.
				int index = dataSource.indexOf(settings.recordName);
				Table_Abstract shotParams = dataSource.getShotParamTable(index);
				Table_Abstract recParams = dataSource.getRecParamTable(index);
				
				try {
					
					// Without line data no model text can be found. The exception reaches the
					// outer catch, which logs it and returns false, so neither table is processed.
					if (settings.lineData == null) {
						throw new Exception(strings[2]);
					}
				}
				
				catch (Exception error) {
					throw error;
				}
				
				// One model text, chosen by type and line data, serves both the shot and receiver
				// runs.
				String model = EchosLoader.findLineText(settings.type, settings.lineData);
				
				try {
					// A shot failure is kept rather than rethrown so its message can be shown
					// below.
					shotResult = StringTable.process(shot, shotParams, shotLabel, settings.lineName, model, settings.wName);
				}
				
				catch (Exception error) {
					shotFailed = true;
					shotException = error;
					ExceptionMonitor.add(error);
				}
				
				try {
					
					// The receiver side is only processed when the shot side succeeded
					if (!shotFailed) {
						recResult = StringTable.process(rec, recParams, recLabel, settings.lineName, model, settings.wName);
					}
				}
				
				catch (Exception error) {
					recFailed = true;
					recException = error;
					ExceptionMonitor.add(error);
				}
				
				try {
					
					// With both runs done, the report lists four counts per side, shot first, and
					// puts the title into the second line of each side.
					if (!shotFailed && !recFailed) {
						
						StringBuilder message = new StringBuilder();
						message.append(strings[22]);
						String value1 = Integer.toString(shotResult.firstCount);
						message.append(strings[27] + value1 + "\n");
						String value = title;
						String value2 = Integer.toString(shotResult.secondCount);
						message.append(strings[4] + value + strings[28] + value2 + "\n");
						String value3 = Integer.toString(shotResult.thirdCount);
						message.append(strings[25] + value3 + "\n");
						String value4 = Integer.toString(shotResult.fourthCount);
						message.append(strings[14] + value4 + "\n");
						String value5 = Integer.toString(recResult.firstCount);
						message.append(strings[11] + value5 + "\n");
						String value6 = title;
						String value7 = Integer.toString(recResult.secondCount);
						message.append(strings[21] + value6 + strings[0] + value7 + "\n");
						String value8 = Integer.toString(recResult.thirdCount);
						message.append(strings[26] + value8 + "\n");
						String value9 = Integer.toString(recResult.fourthCount);
						message.append(strings[12] + value9 + "\n");
						JOptionPane.showMessageDialog(null, message.toString());
						
						if (instances != null) {
							return true;
						}
					} 
					
					// A shot failure skips the receiver run, so recFailed stays false and only
					// this message appears; a receiver-only failure shows only the next one.
					if (shotFailed) {
							
						StringBuilder shotmessage = new StringBuilder();
						shotmessage.append(strings[6]);
						shotmessage.append(shotException.getMessage());
						JOptionPane.showMessageDialog(null, shotmessage.toString());
						
						if (instances != null) {
							return true;
						}
					}
					
					if (recFailed) {
						StringBuilder recmessage = new StringBuilder();
						recmessage.append(strings[17]);
						recmessage.append(recException.getMessage());
						JOptionPane.showMessageDialog(null, recmessage.toString());				
					}
					
					// Any accepted dialog reaching here returns true, whether or not the runs
					// succeeded; failures are reported through the message boxes instead.
					return true;
				}
				
				catch (Exception error) {
					throw error;
				}
			} 
			
			else {
				// A dialog that was not accepted returns false and reads no table.
				return false;
			}
		} 
			
		catch (Exception error) {
			// Errors from setup, the line-data check or message building land here, are logged,
			// and the caller gets false.
			ExceptionMonitor.add(error);
			return false;
		}
	}

	// String Array
	private static final String strings[];
	
	// Static Constructor
	static {
		
		// String De-obfuscator
		String[] decoded = new String[29];
		// count is the next free slot of the 29-entry array, so each index used above follows the
		// order in which chunks are read.
		int count = 0;
		String obfucString = "";
		int length = obfucString.length();
		// Each later chunk's length is taken from the character just before that chunk, read as a
		// number.
		char chunkLength = 3;
		int position = -1;
		outer: while (true) {
			// The first block uses this key for every chunk, because continue outer resets it each
			// time.
			int key = 101;
			position++;
			String chunk = obfucString.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] conv = chunk.toCharArray();
				for (int ii = 0; ii < conv.length; ii++) {
					int mask;
					// The mask depends on the character's place within its chunk and repeats every
					// seven places; the last two places share a value.
					switch (ii % 7) {
					case 0:
						mask = 67;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 79;
						break;
					case 4:
						mask = 10;
						break;
					case 5:
						mask = 52;
						break;
					default:
						mask = 52;
						break;
					}
					// Each character is XORed with the key combined with the mask, so applying the
					// step twice returns the input.
					conv[ii] = (char) (conv[ii] ^ (key ^ mask));
				}
				String value = new String(conv).intern();
				decoded[count++] = value;
				position += chunkLength;
				// stage is -1 while the first block is read and 0 for the second; when the second
				// block runs out, the whole loop ends.
				if (stage == 0) {
					if (position < length) {
						chunkLength = obfucString.charAt(position);
					}
					else {
						break outer;
					}
				}
				else {
					if (position < length) {
						chunkLength = obfucString.charAt(position);
						continue outer;
					}
					// Switch over to the second encoded block
					obfucString = "";
					length = obfucString.length();
					// The second block begins with a fixed first chunk length and uses its own
					// key, set just below.
					chunkLength = 21;
					position = -1;
				}
				key = 33;
				position++;
				chunk = obfucString.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		// Assigned once at class load; titles and messages above read it by index.
		strings = decoded;
	}
}
