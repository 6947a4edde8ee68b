package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.SelectionItem;
import com.BrasaLin.Echos.SelectionSet;
import com.BrasaLin.Echos.StringTable;
import com.BrasaLin.Echos.TableImporter;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class TableImportWizard {
	
	WizardDialog wizard;
	
	SelectionPage shotPanel;
	SelectionPage recPanel;
	ParameterPage headerPanel;
	GeometryPage optionsPanel;
	PathPanel pathPanel;
	ArrayList<WizardDialog.WizardPage> pages;
	EchoRecord settings;
	DataSource tables;
	String dataName;
	
	public TableImportWizard(String name, String note, String title, String description, int rank, DataSource iterator) {
		try{
			dataName = name;
			
			init(false, note, title, description, rank, iterator);
		} catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	public TableImportWizard(String name, String title, String description, int rank, DataSource iterator) {
		try{
			dataName = name;
			
			init(true, "", title, description, rank, iterator);
		} catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	void init(boolean robust, String name, String title, String description, int rank, DataSource iterator){
		try{
			tables = iterator;
			settings = new EchoRecord();
			settings.note = name;
			settings.description = title;
			settings.title = description;
			settings.rank = rank;
			settings.primary = SelectionSet.getPrimary();
			settings.secondary = SelectionSet.getSecondary();
	
			headerPanel = new ParameterPage(settings);
			optionsPanel = new GeometryPage(settings);
			shotPanel = new SelectionPage(true, strings[11], strings[16], settings, iterator, false);
			recPanel = new SelectionPage(true, strings[25], strings[7], settings, iterator, false);
			pathPanel = new PathPanel(strings[0], settings, iterator, strings[17]);
	
			pages = new ArrayList<WizardDialog.WizardPage>();
			
			if(robust){
				pages.add(new WizardDialog.WizardPage(pathPanel, strings[8], strings[28]));
			}
			
			pages.add(new WizardDialog.WizardPage(headerPanel, strings[14], strings[3]));
			pages.add(new WizardDialog.WizardPage(optionsPanel, strings[10], strings[1]));
			pages.add(new WizardDialog.WizardPage(shotPanel, strings[9], strings[23]));
			pages.add(new WizardDialog.WizardPage(recPanel, strings[19], strings[2]));
		} catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	public String getName(){
		return settings.note;
	}

	public boolean runWizard() {
		RefractionContext[] contexts = EchoRecord.getContexts();
		try{
			wizard = new WizardDialog(pages, strings[29], 800, 700);
			wizard.showWizard();
			
			if(wizard.completed){
				//load files
				StringTable shotTable = null;
				StringTable recTable = null;
				SelectionSet shot = shotPanel.getSelection();
				SelectionSet channel = recPanel.getSelection();
				boolean shotError = false;
				boolean recError = false;
				
				Exception shotEx = null, recEx = null;
				
				Table_Abstract shotDest = tables.getShotTable();
				Table_Abstract recDest = tables.getRecTable();
				
				int index = tables.indexOf(settings.note);
				
				if(index < 0){
					index = tables.createEntry(settings.note);
				}
				
				Table_Abstract shot_health = tables.getShotHealthTable(index);
				Table_Abstract rec_health = tables.getRecHealthTable(index);
				
				String lineText = EchosLoader.findLineText(settings.rank, settings.line);
				
				try{
					shotTable = TableImporter.importTable(shotDest, shot_health, shot, settings.description, lineText, settings.title);
					
					ArrayList<String> names = new ArrayList<String>();
					boolean assign = true;
					
					for(SelectionItem n : shot.getItems()){
						names.add(n.getName());
						if(contexts == null){
							assign = false;
							break;
						}
					}
					
					if(assign){
						tables.assignNames(shot_health, settings.note, names);
					}
				} catch(Exception e){
					shotError = true;
					shotEx = e;
					ExceptionMonitor.add(e);
				}
				
				try{
					if(!shotError){
						recTable = TableImporter.importTable(recDest, rec_health, channel, settings.description, lineText, settings.title);
						ArrayList<String> names = new ArrayList<String>();
						boolean assign = true;
					
						for(SelectionItem n : channel.getItems()){
							names.add(n.getName());
							if(contexts == null){
								assign = false;
								break;
							}
						}
						
						if(assign){
							tables.assignNames(rec_health, settings.note, names);
						}
					}
				} catch(Exception e){
					recError = true;
					recEx = e;
					ExceptionMonitor.add(e);
				}
				
				if(!shotError && !recError){
					StringBuilder message = new StringBuilder();
					
					message.append(strings[6]);
					message.append(strings[12] + Integer.toString(shotTable.readCount) + "\n");
					message.append(strings[4] + dataName + strings[5] + Integer.toString(shotTable.assignedCount) + "\n");
					message.append(strings[20] + Integer.toString(shotTable.addedCount) + "\n");
					message.append(strings[26] + Integer.toString(shotTable.skippedCount) + "\n");
					message.append(strings[22] + Integer.toString(recTable.readCount) + "\n");
					message.append(strings[13] + dataName + strings[27] + Integer.toString(recTable.assignedCount) + "\n");
					message.append(strings[21] + Integer.toString(recTable.addedCount) + "\n");
					message.append(strings[18] + Integer.toString(recTable.skippedCount) + "\n");
					
					JOptionPane.showMessageDialog(null, message.toString());
						
					return true;
				} else if(shotError){
					StringBuilder message = new StringBuilder();
					message.append(strings[24]);
					message.append(shotEx.getMessage());
					JOptionPane.showMessageDialog(null, message.toString());
					
					return false;
				} else if(recError){
					StringBuilder message = new StringBuilder();
					message.append(strings[15]);
					message.append(recEx.getMessage());
					JOptionPane.showMessageDialog(null, message.toString());
					
					return false;
				}
			}
			else{
				return false;
			}
		} catch(Exception e){
			ExceptionMonitor.add(e);
		}
		
		return false;
	}
	
	private final static String[] strings;
	
	// Decodes the packed string table in two passes with different seeds.
	static{
		String[] decoded = new String[30];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u0005';
		int pos = -1;
		int seed = 65;
		boolean lastBlock = false;
		
		while(true){
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			
			for(int n = 0; n < chars.length; n++){
				int mask;
				switch(n % 7){
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 26;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 29;
						break;
					case 5:
						mask = 109;
						break;
					default:
						mask = 2;
						break;
				}
				chars[n] = (char)(chars[n] ^ (seed ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			if((pos += segmentLength) < packedLength){
				segmentLength = packed.charAt(pos);
				continue;
			}
			
			if(lastBlock){
				break;
			}
			
			packed = "";
			packedLength = "".length();
			segmentLength = '\b';
			pos = -1;
			seed = 95;
			lastBlock = true;
		}
		strings = decoded;
	}
	
}
