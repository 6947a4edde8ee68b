package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoAnalyzer;
import com.BrasaLin.Echos.EchoParams;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 *This class encapsulates the code needed to collect the user parameters
 *required for the echos analysis. The panels required, the order they are shown
 *in, and the code to compute the metrics are all contained in this class.
 *The code that coordinates the Wizard execution is in {@link WizardDialog}
 */
public class EchoAnalysisWizard {

	WizardDialog wizard;
	EchoPanel shotPanel;
	EchoPanel recPanel;
	SettingsPanel settingsPanel;
	DataPanel dataPanel;
	ModePanel modePanel;
	ArrayList<WizardDialog.WizardPage> steps;
	EchoSettings settings;
	/**
	 *This field gives the ability to query for Table_Abstract objects in a variety of ways 
	 */
	TableProvider tableSource;
	/**
	 *This field stores the name shown in the results summary
	 */
	String name;

	/**
	 *Creates the wizard with an explicit name; the mode page is not shown.
	 */
	public EchoAnalysisWizard(String explicitName,String extra, String second, String primary,
			int firstQuestion,TableProvider tableSource) {
		super();
		try {
			name = explicitName;
			init(false,extra, second, primary, firstQuestion,tableSource);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 *Creates the wizard using the first argument as the name; the mode page is shown first.
	 */
	public EchoAnalysisWizard(String extra, String second, String primary,
			int firstQuestion,TableProvider tableSource) {
		super();
		try {

			name = extra;
			init(true,"", second, primary, firstQuestion,tableSource);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 *Builds the settings, the panels and the list of wizard pages
	 */
	void init(boolean useQuestion,String extra, String second, String primary,
			int firstQuestion,TableProvider tableSource) {
		try {
			this.tableSource = tableSource;
			settings = new EchoSettings();
			settings.extraText = extra;
			settings.secondaryText = second;
			settings.primaryText = primary;
			settings.secondaryIndex = firstQuestion;
			settings.firstQuestion = EchoParams.getFirstQuestion();
			settings.secondQuestion = EchoParams.getSecondQuestion();
			settingsPanel = new SettingsPanel(settings);
			dataPanel = new DataPanel(settings);
			shotPanel = new EchoPanel(false,strings[7],strings[12],settings,tableSource,true);
			recPanel = new EchoPanel(false,strings[16],strings[18],settings,tableSource,true);
			modePanel = new ModePanel(settings,tableSource);
			steps = new ArrayList<WizardDialog.WizardPage>();
			if (useQuestion)
				steps.add(new WizardDialog.WizardPage(modePanel,strings[11],strings[8]));
			steps.add(new WizardDialog.WizardPage(settingsPanel,strings[28],strings[6]));
			steps.add(new WizardDialog.WizardPage(dataPanel,strings[23],strings[5]));
			steps.add(new WizardDialog.WizardPage(shotPanel,strings[15],strings[21]));
			steps.add(new WizardDialog.WizardPage(recPanel,strings[1],strings[4]));


		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 *Create the dialog box, show it, and process the results
	 * @return true if the wizard was finished, false otherwise
	 */
	public boolean runWizard() {
		String[] skipTrace = EchoSettings.getStrings();
		try {
			wizard = new WizardDialog(steps, strings[3], 800, 700);
			wizard.showDialog();
			if (wizard.finished){
				EchoResult shotResult = null;
				EchoResult recResult = null;
				EchoParams shotParams = shotPanel.getParams();
				EchoParams recParams = recPanel.getParams();
				boolean shotProblem = false;
				boolean receiverProblem = false;
				Exception shotProblemException = null;
				Exception recProblemException = null;
				Table_Abstract shots = tableSource.getShotTable();
				Table_Abstract rec = tableSource.getRecTable();
				int lineIndex = tableSource.indexOf(settings.extraText);
				Table_Abstract emptyShot = tableSource.getTable(lineIndex);
				Table_Abstract emptyRec = tableSource.getOtherTable(lineIndex);
				try {
					if (settings.survey == null)
						throw new Exception(strings[20]);
				} catch (Exception e) {
					throw wrapException(e);
				}
				String lineName = EchosLibrary.findLineText(settings.secondaryIndex,settings.survey);
				try{
					shotResult = EchoAnalyzer.analyze(shots, emptyShot, shotParams, settings.secondaryText,lineName,settings.primaryText);
				}catch(Exception e){
					shotProblem = true;
					shotProblemException = e;
					ExceptionMonitor.add(e);
				}
				try{
					if (!shotProblem){
						recResult = EchoAnalyzer.analyze(rec, emptyRec, recParams, settings.secondaryText,lineName,settings.primaryText);
					}
				}catch(Exception e){
					receiverProblem = true;
					recProblemException = e;
					ExceptionMonitor.add(e);
				}
				try{
					if (!shotProblem && !receiverProblem){
						StringBuilder sb = new StringBuilder();
						sb.append(strings[25]);
						sb.append(strings[2]+shotResult.firstValue+"\n"); 
						sb.append(strings[26]+name+strings[13]+shotResult.secondValue+"\n"); 
						sb.append(strings[22]+shotResult.thirdValue+"\n");
						sb.append(strings[19]+shotResult.fourthValue+"\n");
						sb.append(strings[17]+recResult.firstValue+"\n"); 
						sb.append(strings[9]+name+strings[10]+recResult.secondValue+"\n"); 
						sb.append(strings[0]+recResult.thirdValue+"\n");
						sb.append(strings[14]+recResult.fourthValue+"\n");
						
						JOptionPane.showMessageDialog(null, sb.toString());
						return true;
					}
					if (shotProblem){
						StringBuilder sb = new StringBuilder();
						sb.append(strings[27]);
						sb.append(""+shotProblemException.getMessage());
						
						JOptionPane.showMessageDialog(null, sb.toString());
						return true;
					}
					
					if (receiverProblem){
						StringBuilder sb = new StringBuilder();
						sb.append(strings[24]);
						sb.append(""+recProblemException.getMessage());

						
						JOptionPane.showMessageDialog(null, sb.toString());
						return true;
					}
				}catch(Exception problem){
					throw wrapException(problem);
				}
				
				return true;
			}
			return false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	/**
	 *Returns the given exception unchanged so that it can be rethrown
	 */
	private static Exception wrapException(Exception e){
		return e;
	}

	private static final String[] strings;

	// Decodes the encrypted string table used by this class
	static {
		String[] decoded = new String[29];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char partLength = '\u0019';
		int offset = -1;
		outer:
		while (true) {
			int key = 61;
			offset++;
			String part = source.substring(offset, offset + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int mask;
					switch (pos % 7) {
						case 0:
							mask = 98;
							break;
						case 1:
							mask = 100;
							break;
						case 2:
							mask = 81;
							break;
						case 3:
							mask = 41;
							break;
						case 4:
							mask = 28;
							break;
						case 5:
							mask = 54;
							break;
						default:
							mask = 75;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((offset += partLength) < sourceLength) {
							partLength = source.charAt(offset);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((offset += partLength) < sourceLength) {
							partLength = source.charAt(offset);
							continue outer;
						}
						source = "";
						sourceLength = ""
								.length();
						partLength = ' ';
						offset = -1;
						break;
				}
				key = 75;
				offset++;
				part = source.substring(offset, offset + partLength);
				stage = 0;
			}
		}
	}
} // end of EchoAnalysisWizard
