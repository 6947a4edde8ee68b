/*
 * Builds a step-by-step wizard for setting up an echo comparison job, then runs the comparison
 * once the user accepts it. Every page shares one EchoJobConfig, so values entered on any page are
 * what runWizard reads afterward. initialize, which both constructors call, must finish before
 * runWizard, because it fills steps and the page fields. runWizard analyzes the shot table first
 * and the receiver table second, writes each side's accept values to a per-job bad list, and shows
 * the counts or an error message in a dialog.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.ComparisonResult;
import com.BrasaLin.Echos.EchoRecord;
import com.BrasaLin.Echos.EchoSource;
import com.BrasaLin.Echos.EchosSurveyGateway;
import com.BrasaLin.Echos.TableAnalyzer;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchoCompareWizard {
	
	/**
	 * Created only inside runWizard, so it stays null until that method runs.
	 */
	WizardDialog wizard;
	ResultPage shotPanel;
	ResultPage recPanel;
	SettingsPage summaryPanel;
	ConfigPage optionPanel;
	FilePanel filePanel;
	/**
	 * Page order for the dialog; the file page is at the front only for a new job.
	 */
	ArrayList<WizardDialog.WizardPage> steps;
	/**
	 * The one config object handed to every page and read by runWizard for the job name, year,
	 * data type and view settings.
	 */
	EchoJobConfig config;
	TableSource tableSource;
	String jobName;

	/**
	 * Filled once by the static block below and read by index for page titles, dialog title and
	 * result message parts.
	 */
	private static final String[] labels;
	// Decodes the label table; the key changes for the second block of data
	static {
		// Holds 30 entries, written in order across two passes over two data blocks.
		String[] table = new String[30];
		int index = 0;
		String data = "";
		int length = data.length();
		int start = -1;
		// Length of the first segment; each later segment's length comes from the character right
		// after the previous segment. With count 22: start goes from -1 to 0, chars 0 to 21 are
		// read, start becomes 22, and charAt(22) gives the next length, read from position 23 on.
		int count = 22;
		int keyOffset = 78;
		decode:
		while (true) {
			start++;
			int end = start + count;
			String sub = data.substring(start, end);
			char[] chars = sub.toCharArray();
			int p = 0;
			while (p < chars.length) {
				int pos, key, mask;
				// The mask cycles through seven values by character position, and each character
				// is XORed with both the key and that mask.
				pos = p % 7;
				key = keyOffset;
				switch (pos) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 67;
					break;
				case 3:
					mask = 66;
					break;
				case 4:
					mask = 122;
					break;
				case 5:
					mask = 9;
					break;
				default:
					mask = 8;
				}
				chars[p] = (char) (chars[p] ^ key ^ mask);
				p++;
			}

			String newStr = new String(chars).intern();
			// The first pass uses key 78 and falls to default; when its data runs out, the state
			// is reset for the second block with key 28, so the case 28 branch is what publishes
			// the table and leaves the loop.
			switch (keyOffset) {
			case 28:
				table[index++] = newStr;
				start += count;
				if (start < length) {
					count = data.charAt(start);
				} else {
					labels = table;
					break decode;
				}
				break;
			default:
				table[index++] = newStr;
				start += count;
				if (start < length) {
					count = data.charAt(start);
				} else {
					data = "";
					length = data.length();
					count = 15;
					start = -1;
					keyOffset = 28;
				}
			}
		}
	}
	
	/**
	 * Constructor.
	 * @param jobName String: Name of the Job
	 * @param dataSource String: Name of the data source
	 * @param year int: Year of the flight
	 * @param tableSource TableSource; Source for shot and receiver attribute tables
	 */
	public EchoCompareWizard(String jobName, String dataSource, 
			String paradigmDataSource, String paradigmViewName, int year, TableSource tableSource) {
		// Failures are recorded by ExceptionMonitor rather than thrown, so a failed setup leaves
		// the pages and steps unset.
		try {
			this.jobName = jobName;
			// dataSource fills initialize's jobName parameter, so config.jobName, and so getName,
			// gets the data source, while this.jobName keeps the jobName argument used in the
			// result message.
			initialize(false, dataSource, paradigmDataSource, paradigmViewName, 
					year, tableSource);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Constructor. Defaults to a new job
	 * @param jobName String: Name of the Job
	 * @param year int: Year of the flight
	 * @param tableSource TableSource; Source for shot and receiver attribute tables
	 */
	public EchoCompareWizard(String jobName, 
			String paradigmDataSource, String paradigmViewName, int year, TableSource tableSource) {
		try {
			this.jobName = jobName;
			// true puts the file-selection page in front of the other four pages.
			initialize(true, "", paradigmDataSource, paradigmViewName, 
					year, tableSource);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Initialization method. Creates the wizard pages
	 * @param isNewJob boolean: True if starting a new job. False if opening existing job
	 * @param jobName String: Name of the job
	 * @param year int: Year of the flight
	 * @param tableSource TableSource; Source for shot and receiver attribute tables
	 */
	void initialize(boolean isNewJob, String jobName, 
			String paradigmDataSource, String paradigmViewName, int year, 
			TableSource tableSource) {
	  try {				  
		  this.tableSource = tableSource;
		  config = new EchoJobConfig();
		  config.jobName = jobName;
		  config.paradigmDataSource = paradigmDataSource;
		  config.paradigmViewName = paradigmViewName;
		  config.year = year;
		  config.shotDefaults = EchoSource.getShotDefaults();
		  config.recDefaults = EchoSource.getRecDefaults();
		  			
		  summaryPanel = new SettingsPage(config);
		  optionPanel = new ConfigPage(config);
		  // Shot and receiver pages differ only in their labels and share config and tableSource.
		  shotPanel = new ResultPage(true,labels[14],labels[2], config, tableSource, false);
		  recPanel = new ResultPage(true,labels[29],labels[24], config, tableSource, false);
		  
		  String panelLabel = labels[13];
		  // A rethrown exception reaches the outer catch, which logs it, so steps is never built.
		  try {
			  filePanel = new FilePanel(labels[15], config, tableSource, panelLabel); 
		  } catch (Exception e) {
			  throw e;
		  }		  
		  
		  // The summary, options, shot and receiver pages are always added, in that order.
		  steps = new ArrayList<WizardDialog.WizardPage>();
		  if(isNewJob)
		  {
			  steps.add(new WizardDialog.WizardPage(filePanel,labels[28],labels[4]));
		  }
		  steps.add(new WizardDialog.WizardPage(summaryPanel,labels[10],labels[6]));
		  steps.add(new WizardDialog.WizardPage(optionPanel,labels[26],labels[18]));
		  steps.add(new WizardDialog.WizardPage(shotPanel,labels[19],labels[3]));
		  steps.add(new WizardDialog.WizardPage(recPanel,labels[9],labels[20]));
	  }
	  catch (Exception e) {
	   ExceptionMonitor.add(e);	   	   
	  }

	}
	
	/**
	 * Gets the name of the job
	 * @return String: Name of the job
	 */
	public String getName() {
		return config.jobName;
	}
	
	/**
	 * Creates and runs the wizard
	 * @return boolean: True if the wizard was accepted and the analysis succeeded
	 */
	public boolean runWizard() {
		// Read once here; the bad-list loops below check it for each record.
		int[] flipLocal = EchoJobConfig.getFlowState();
		try {			
			wizard = new WizardDialog(steps, labels[16], 800, 700);
		    wizard.showWizard();
		
		    // Read right after showWizard returns; a cancelled dialog skips to return false.
		    if (wizard.accepted) {	    
		    	//Now runs analysis
		    	ComparisonResult shotRes = null;
		    	ComparisonResult recRes = null;
		    	EchoSource shotConfig = shotPanel.getEchoSource();
		    	EchoSource recConfig = recPanel.getEchoSource();
		    	boolean shotProb = false;
		    	boolean recProb = false;
		    	Exception shotEx = null;
		    	Exception recEx = null;
		    	
		    	//Get the shot and receiver tables
		    	Table_Abstract shotTable = tableSource.getShotTable();
		    	Table_Abstract recTable = tableSource.getRecTable();
		    	
		    	// Looks up the job's row index and adds one when the lookup returns a negative
		    	// value, so the bad tables are always fetched for a valid index.
		    	int currIndex = tableSource.findIndex(config.jobName);
		    	if(currIndex < 0)
		    	{
		    		currIndex = tableSource.addIndex(config.jobName);
		    	}
		    	Table_Abstract badShotTable = 
		    		tableSource.getBadShotTable(currIndex);
		    	Table_Abstract badRecTable = tableSource.getBadRecTable(currIndex);
		    	// Built from the year and the data type that the pages may have set in config.
		    	String dataTypeString = EchosSurveyGateway.getDataTypeString(
		    			config.year, config.dataType);
		    	try {
		    		
			    	shotRes = TableAnalyzer.analyze(
			    		shotTable, badShotTable, shotConfig, 
			    		config.paradigmDataSource, dataTypeString, 
			    		config.paradigmViewName);			    	
			    	List<EchoRecord> records = shotConfig.getRecords();
			    	List<String> badShots = new ArrayList<String>();
			    	// When the flow state is not null, every record's accept value is added and
			    	// updateBadList runs; when it is null, the block exits after the first record
			    	// and updateBadList is skipped.
			    	shotUpdate: {
				        for (EchoRecord rec : records) {
				        	String acceptStr = rec.getAcceptValue();
				        	try {
					         badShots.add(acceptStr);
					         if(flipLocal == null)
					         {
					        	 break shotUpdate;
					         }
					         if(flipLocal != null)
					         {
					        	 continue;
					         }
				        	}
				        	catch (Exception ex) {
				        		throw ex;
				        	}
				        }
				        tableSource.updateBadList(badShotTable, config.jobName, badShots);
			    	}
		    	}
		    	catch (Exception ex) {
		    		shotProb = true;
		    		shotEx = ex;
		    		ExceptionMonitor.add(ex);
		    	}
		    	
		    	// The receiver side runs only if the shot side succeeded, so shotProb and recProb
		    	// are never both true.
		    	try {
		    		if(!shotProb) {	    	
				    	recRes = TableAnalyzer.analyze(
				    		recTable, badRecTable, 
				    		recConfig, config.paradigmDataSource,dataTypeString,
				    		config.paradigmViewName);
				        List<EchoRecord> records = recConfig.getRecords();      
				        List<String> badRecs = new ArrayList<String>();
				        recUpdate: {
					        for (EchoRecord rec : records) {
					        	String acceptStr = rec.getAcceptValue();
					        	try {
					    		   badRecs.add(acceptStr);
					        		if(flipLocal == null)
					        		{
					        			break recUpdate;
					        		}
					        		if(flipLocal != null)
					        		{
					        			continue;
					        		}
					        	}
					        	catch (Exception ex) {
					        		throw ex;
					        	}
					        }	        
					        
					        tableSource.updateBadList(badRecTable, config.jobName, badRecs);
				        }
		    		}	    		
		    	}
		    	catch (Exception ex) {
		    		recProb = true;
		    		recEx = ex;
		    		ExceptionMonitor.add(ex);
		    	}
		        try { 
		        	// Both results are set here, because each analyze call returned without an
		        	// exception.
		        	if (!shotProb && !recProb) {
			        	StringBuilder msg = new StringBuilder();
			            msg.append(labels[22]);
			            msg.append(labels[17] + 
			            		Integer.toString(shotRes.totalCount) + "\n");
			            msg.append(labels[12] + jobName +
			            		labels[8] + 
			            		Integer.toString(shotRes.jobCount) + "\n");
			            msg.append(labels[0] + 
			            		Integer.toString(shotRes.acceptedCount) + "\n");
			            msg.append(labels[7] + 
			            		Integer.toString(shotRes.rejectedCount) + "\n");
			
			            msg.append(labels[1] + 
			            		Integer.toString(recRes.totalCount) + "\n");
			            msg.append(labels[21] + jobName +
			            		labels[5] + 
			            		Integer.toString(recRes.jobCount) + "\n");
			            msg.append(labels[25] + 
			            		Integer.toString(recRes.acceptedCount) + "\n");
			            msg.append(labels[11] + 
			            		Integer.toString(recRes.rejectedCount) + "\n");		           
					        		  
				        JOptionPane.showMessageDialog(null, msg.toString());		    		
			        }
			        else if (shotProb) {
			        	StringBuilder msg = new StringBuilder();
		                msg.append(labels[23]);
		                msg.append(shotEx.getMessage());
		                JOptionPane.showMessageDialog(null, msg.toString());
		                return false;
		        	}
		        	else if (recProb) {
		        		StringBuilder msg = new StringBuilder();
		                msg.append(labels[27]);
		                msg.append(recEx.getMessage());
		                JOptionPane.showMessageDialog(null, msg.toString()); 
		                return false;
		        	}
		        }
		        catch (Exception e) {
		        	// Passes the error to the outer catch, which logs it and returns false.
		        	throw e;
		        }
		        
		      // Reached only after both analyses succeeded and the summary was shown.
		      return true;   	     
		    } 
		    
		    return false;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
}
