package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.ComparisonResult;
import com.BrasaLin.Echos.EchoSource;
import com.BrasaLin.Echos.EchosSurveyGateway;
import com.BrasaLin.Echos.TableAnalyzer;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoCompareWizard {
	
	WizardDialog wizard;
	ResultPage shotPanel;
	ResultPage recPanel;
	SettingsPage summaryPanel;
	ConfigPage optionPanel;
	PreviewPage filePanel;
	ArrayList<WizardDialog.WizardPage> steps;
	EchoParams config;
	TableSource tableSource;
	String jobName;
	private static final String[] FileNameTemplateText;

	// decodes the packed text table
	static {
		String[] table = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000f';
		int offset = -1;
		outer: while (true) {
			int seed = 69;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int part = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				while (true) {
					if (charCount <= pos) {
						String decoded = new String(chars).intern();
						switch (part) {
							case 0:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									break;
								}
								FileNameTemplateText = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0004';
								offset = -1;
								break;
						}
						seed = 105;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						part = 0;
						break;
					}
					int mask;
					switch (pos % 7) {
						case 0:
							mask = 80;
							break;
						case 1:
							mask = 50;
							break;
						case 2:
							mask = 122;
							break;
						case 3:
							mask = 94;
							break;
						case 4:
							mask = 26;
							break;
						case 5:
							mask = 106;
							break;
						default:
							mask = 89;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
					pos++;
				}
			}
		}
	}

	
	/***
	 * Creates the wizard for the given line, without the preview page.
	 */
	public EchoCompareWizard(String jobName, String line, String tableName, String title, int type, TableSource tables){
		try {
			this.jobName=jobName;
			initialize(false, line, tableName, title, type, tables);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	
	/***
	 * Creates the wizard with the preview page as its first step.
	 */
	public EchoCompareWizard(String jobName, String tableName, String title, int type, TableSource tables){
		try {
			this.jobName=jobName;
			initialize(true, "", tableName, title, type, tables);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	
	void initialize(boolean isFromForm, String line, String tableName, String title, int type, TableSource tables) {
		try {
			tableSource=tables;
			
			try {
				// initialize wizard parameters
				config=new EchoParams();
				config.line=line;
				config.tableName=tableName;
				config.title=title;
				config.type=type;
				config.shotSource=EchoSource.defaultShotSource();
				config.recSource= EchoSource.defaultRecSource();
				
				// initialize wizard components
				summaryPanel=new SettingsPage(config);
				optionPanel=new ConfigPage(config);
				
				shotPanel=new ResultPage(false, FileNameTemplateText[5], FileNameTemplateText[20], config, tables, false);
				recPanel=new ResultPage(false, FileNameTemplateText[8], FileNameTemplateText[23], config, tables, false);
				
				
				filePanel=new PreviewPage(config, tables);
				
				// initialize pages
				steps=new ArrayList<WizardDialog.WizardPage>();
				if (isFromForm==true) steps.add(new WizardDialog.WizardPage(filePanel, FileNameTemplateText[0], FileNameTemplateText[2]));
			} catch (Exception e) {
				throw e;
			}
			steps.add(new WizardDialog.WizardPage(summaryPanel, FileNameTemplateText[10], FileNameTemplateText[3]));
			steps.add(new WizardDialog.WizardPage(optionPanel, FileNameTemplateText[1], FileNameTemplateText[18]));
			steps.add(new WizardDialog.WizardPage(shotPanel, FileNameTemplateText[14], FileNameTemplateText[27]));
			steps.add(new WizardDialog.WizardPage(recPanel, FileNameTemplateText[22], FileNameTemplateText[11]));

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public boolean getName() {
		try {
		wizard=new WizardDialog(steps, FileNameTemplateText[7], 800, 700);
		wizard.display();
		
		// if the user finished the wizard
		if (wizard.finished == true) {
			
			// init result housing
			ComparisonResult result1=null;
			ComparisonResult result2=null;
			
			// init error recording
			Exception error1=null;
			Exception error2=null;
			
			// choose configurations
			EchoSource params1=shotPanel.getSource();
			EchoSource params2=recPanel.getSource();
			
			
			boolean hasProblem1=false;
			boolean hasProblem2=false;
			
			// load related data
			Table_Abstract shotData=tableSource.getShotTable();
			Table_Abstract recData=tableSource.getRecTable();
			int recordType=tableSource.getRecordType(config.line);
			Table_Abstract activeShotPoint=tableSource.getShotPointTable(recordType);
			Table_Abstract activeRecPoint=tableSource.getRecPointTable(recordType);
			
			// analyze the shot and receiver tables
			try {
				if (config.survey==null) throw new Exception(FileNameTemplateText[6]);
			} catch (Exception e) {
				throw e;
			}
			String jobId = EchosSurveyGateway.getJobId(config.type,config.survey);
			// first step
			try {
				result1=TableAnalyzer.compare(shotData, activeShotPoint, params1, config.tableName, jobId, config.title);
			} catch (Exception ex) {
				hasProblem1=true;
				error1=ex;
				ExceptionMonitor.add(ex);
			}
			try {
				if (hasProblem1==false){
					// second step
					result2=TableAnalyzer.compare(recData, activeRecPoint, params2, config.tableName, jobId, config.title);
				}
			} catch (Exception ex) {
				hasProblem2=true;
				error2=ex;
				ExceptionMonitor.add(ex);
			}

			// display results
			try {
				if (hasProblem1==false && hasProblem2==false) {
					StringBuilder message=new StringBuilder();
					message.append(FileNameTemplateText[19]);
					message.append( FileNameTemplateText[4]+Integer.toString(result1.total)+"\n");
					message.append(FileNameTemplateText[16]+jobName+FileNameTemplateText[13]+Integer.toString(result1.matched)+"\n");
					message.append(FileNameTemplateText[26]+Integer.toString(result1.inserted)+"\n");
					message.append(FileNameTemplateText[15]+Integer.toString(result1.updated)+"\n");
					message.append(FileNameTemplateText[25]+Integer.toString(result2.total)+"\n");
					message.append(FileNameTemplateText[9]+jobName+FileNameTemplateText[12]+Integer.toString(result2.matched)+"\n");
					message.append(FileNameTemplateText[17]+Integer.toString(result2.inserted)+"\n");
					message.append(FileNameTemplateText[24]+Integer.toString(result2.updated)+"\n");
					JOptionPane.showMessageDialog(null, message.toString());
				}
				if (hasProblem1==true) {
					StringBuilder message=new StringBuilder();
					message.append(FileNameTemplateText[28]);
					message.append(error1.getMessage());
					JOptionPane.showMessageDialog(null, message.toString());
				}
				if (hasProblem2==true) {
					StringBuilder message=new StringBuilder();
					message.append(FileNameTemplateText[21]);
					message.append(error2.getMessage());
					JOptionPane.showMessageDialog(null, message.toString());
				}
			} catch (Exception ex) {
				throw ex;
			}
			return true;
		} 
		
		return false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
}
