package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoData;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoRunner;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.Wizard;
import com.BrasaLin.Windows.Wizard.Wizard.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ShotRecWizard
{
	Wizard wizard;
	ComparisonPage shotPage;
	ComparisonPage recPage;
	GeneralPage infoPage;
	OptionsPage settingsPage;
	StartPage dataPage;
	ArrayList<WizardPage> pages;
	EchoSettings settings;
	EchoTableSource database;
	String sessionName;
	
	public ShotRecWizard(String sessionName,
			String notes, String subtitle, String title, int endIndex,
			EchoTableSource database)
	{
		try
		{
			this.sessionName = sessionName;
			
			init(false, notes, subtitle, title, endIndex, database);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public ShotRecWizard(String sessionName,
			String subtitle, String title, int endIndex,
			EchoTableSource database)
	{
		try
		{
			this.sessionName = sessionName;
			
			init(true, "", subtitle, title, endIndex, database);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	void init(boolean isAuto, String notes,
			String subtitle, String title, int endIndex,
			EchoTableSource database)
	{
		try
		{
			this.database = database;
			settings = new EchoSettings();
			
			settings.notes = notes;
			settings.subtitle = subtitle;
			settings.title = title;
			settings.endIndex = endIndex;
			settings.primaryEcho = EchoData.getPrimaryEcho();
			settings.secondaryEcho = EchoData.getSecondaryEcho();
			
			infoPage = new GeneralPage(settings);
			settingsPage = new OptionsPage(settings);
			shotPage = new ComparisonPage(false, strings[1], strings[15], settings, database, false);
			recPage = new ComparisonPage(false, strings[28], strings[5], settings, database, false);
			dataPage = new StartPage(settings, database);

			pages = new ArrayList<WizardPage>();
			
			if(isAuto == true)
				pages.add(new WizardPage(dataPage, strings[17], strings[7]));
			pages.add(new WizardPage(infoPage, strings[3], strings[20]));
			pages.add(new WizardPage(settingsPage, strings[23], strings[8]));
			pages.add(new WizardPage(shotPage, strings[12], strings[27]));
			pages.add(new WizardPage(recPage, strings[4], strings[10]));
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean runWizard()
	{
		String profString = EchoSettings.getStoredValue();
		
		try
		{
			wizard = new Wizard(pages, strings[18], 800, 700);
			wizard.run();
			if(wizard.finished)
			{
				EchoData shotData = shotPage.getEchoData();
				EchoData recData = recPage.getEchoData();
				EchoResult shotResult = null;
				EchoResult recResult = null;
				boolean shotFailed = false;
				boolean recFailed = false;
				Exception shotException = null;
				Exception recException = null;
				Table_Abstract shotTable = database.getShotTable();
				Table_Abstract recTable = database.getRecTable();
				int index = database.findTableIndex(settings.notes);
				Table_Abstract primShotTable = database.getShotTable(index);
				Table_Abstract primRecTable = database.getRecTable(index);
				
				if(settings.survey == null)
					throw new Exception(strings[13]);
				String lineString = EchosLibrary.findLineText(settings.endIndex, settings.survey);
					
				try
				{
					shotResult = EchoRunner.run(shotTable, primShotTable, shotData, settings.subtitle, lineString, settings.title);
				}
				catch(Exception ex)
				{
					shotFailed = true;
					shotException = ex;
					
					ExceptionMonitor.add(ex);
				}

				try
				{
					if(shotFailed == false)
						recResult = EchoRunner.run(recTable, primRecTable, recData, settings.subtitle, lineString, settings.title);
				}
				catch(Exception ex)
				{
					recFailed = true;
					recException = ex;
					
					ExceptionMonitor.add(ex);
				}
				
				if(shotFailed == false && recFailed == false)
				{
					StringBuilder sb = new StringBuilder();

					sb.append(strings[2]);
					sb.append(strings[0] + Integer.toString(shotResult.totalCount) + "\n");
					sb.append(strings[6] + this.sessionName + strings[14] + Integer.toString(shotResult.sessionCount) + "\n");
					sb.append(strings[16] + Integer.toString(shotResult.matchedCount) + "\n");
					sb.append(strings[22] + Integer.toString(shotResult.unmatchedCount) + "\n");
					sb.append(strings[21] + Integer.toString(recResult.totalCount) + "\n");
					sb.append(strings[11] + this.sessionName + strings[19] + Integer.toString(recResult.sessionCount) + "\n");
					sb.append(strings[26] + Integer.toString(recResult.matchedCount) + "\n");
					sb.append(strings[24] + Integer.toString(recResult.unmatchedCount) + "\n");
					
					JOptionPane.showMessageDialog(null, sb.toString());
					
					if(profString != null)
					{
						
					}
				}
				else if(shotFailed == true)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[9]);
					sb.append(shotException.getMessage());
					
					JOptionPane.showMessageDialog(null, sb.toString());

					if(profString != null)
					{
						
					}
				}			
				else if(recFailed == true)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[25]);
					sb.append(recException.getMessage());
					
					JOptionPane.showMessageDialog(null, sb.toString());
				}
				
				return true;
			}
			else
				return false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			
			return false;
		}
	}
	
	private static final String strings[];
	
	// Decodes the XOR-encoded string table: each block is a sequence of
	// length-prefixed parts, decoded with a per-block key and a 7-entry mask
	static
	{
		String tempStrings[] = new String[29];
		int stringIndex = 0;
		String stringData = "";
		int stringLength = "".length();
		char partLength = '\u0015';
		int position = -1;
		int blockKey = 125;
		boolean secondBlock = false;
		
		while(true)
		{
			position++;
			char[] chars = stringData.substring(position, position + partLength).toCharArray();
			
			for(int n = 0; n < chars.length; n++)
			{
				int mask;
				switch(n % 7)
				{
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 101;
						break;
					case 3:
						mask = 79;
						break;
					case 4:
						mask = 47;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 8;
						break;
				}
				chars[n] = (char) (chars[n] ^ (blockKey ^ mask));
			}
			
			tempStrings[stringIndex++] = new String(chars).intern();
			
			if((position += partLength) < stringLength)
			{
				partLength = stringData.charAt(position);
				continue;
			}
			
			if(secondBlock)
				break;
			
			stringData = "";
			stringLength = "".length();
			partLength = '\u0004';
			position = -1;
			blockKey = 35;
			secondBlock = true;
		}
		
		strings = tempStrings;
	}
}
