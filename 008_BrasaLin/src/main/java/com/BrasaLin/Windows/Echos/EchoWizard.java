/*
 * Builds a multi-page wizard for echo settings and, once the user completes it, runs two echo
 * passes over tables from an EchoTableSource and reports the outcome in dialogs. Every page is
 * built around one shared EchoSettings object, so what the pages collect is what runTest later
 * reads. runTest shows the wizard, takes EchoData from both comparison pages, picks tables by the
 * notes filter, runs the primary pass and then the secondary pass only if the first succeeded. All
 * labels and messages come from a string table that the static initializer fills when the class
 * loads.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoData;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoRunner;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.Wizard;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoWizard
{
	

	/**
	 * Filled once by the static initializer; every label and message is looked up by index, so
	 * indices used in this class must stay within 0 to 28.
	 */
	private static final String[] strings;

	
	
	Wizard wizard;
	ComparisonPage shotSide;
	ComparisonPage recSide;
	GeneralPage generalPage;
	OptionsPage optionsPage;
	StartPage startPage;
	
	ArrayList<Wizard.WizardPage> steps;
	/**
	 * Shared with every page: the pages write into it, and runTest reads notes, survey, endIndex,
	 * subtitle and title from it.
	 */
	EchoSettings config;
	EchoTableSource tableSource;
	
	String name;
	
	
	
	
	/**
	 * This form leaves out the start page and keeps the caller's notes filter; errors go to
	 * ExceptionMonitor instead of being thrown, so fields may stay unset.
	 */
	public EchoWizard(String name, String notesFilter, String subtitle, String title, int endIndex, EchoTableSource tableSource)
	{
		try
		{
			this.name = name;
			initialize(false, notesFilter, subtitle, title, endIndex, tableSource);
		}
		catch(Exception e)
		{ExceptionMonitor.add(e);}
	}
	
	
	
	
	
	/**
	 * This form adds the start page before the other steps and begins with an empty notes filter.
	 */
	public EchoWizard(String name, String subtitle, String title, int endIndex, EchoTableSource tableSource)
	{
		try
		{
			this.name = name;
			initialize(true, "", subtitle, title, endIndex, tableSource);
		}
		catch(Exception e)
		{ExceptionMonitor.add(e);}
	}
	
	
	
	
	
	
	/**
	 * Config is filled before any page is built so that all pages get the same settings object,
	 * and the pages must exist before the steps list that wraps them.
	 */
	void initialize(boolean useStart, String notesFilter, String subtitle, String title, int endIndex, EchoTableSource tableSource)
	{
		try
		{
			this.tableSource = tableSource;
			
			//Define the variables for the wizard.
			config = new EchoSettings();
			config.notes = notesFilter;
			config.subtitle = subtitle;
			config.title = title;
			config.endIndex = endIndex;
			config.primaryEcho = EchoData.getPrimaryData();
			config.secondaryEcho = EchoData.getSecondaryData();
			
			//Create the pages of the wizard.
			generalPage = new GeneralPage(config);
			optionsPage = new OptionsPage(config);
			shotSide = new ComparisonPage(false, strings[9], strings[17], config, tableSource, true);
			recSide = new ComparisonPage(false, strings[10], strings[21], config, tableSource, true);
			startPage = new StartPage(config, tableSource);
			
			//Create the wizard steps.
			steps = new ArrayList<Wizard.WizardPage>();
			
			// With useStart the start page becomes step one and the general page moves to step
			// two.
			if (useStart)
				steps.add(new Wizard.WizardPage(startPage, strings[1], strings[0]));
			steps.add(new Wizard.WizardPage(generalPage, strings[11], strings[5]));
			steps.add(new Wizard.WizardPage(optionsPage, strings[13], strings[26]));
			steps.add(new Wizard.WizardPage(shotSide, strings[18], strings[2]));
			steps.add(new Wizard.WizardPage(recSide, strings[3], strings[7]));
		}
		catch(Exception e)
		{ExceptionMonitor.add(e);}
	}






	/**
	 * Returns false if the wizard is cancelled or if an exception reaches the outer catch, such as
	 * a missing survey; once the survey check passes it returns true whether or not the echo
	 * passes worked.
	 */
	public boolean runTest()
	{
		// Read before the wizard runs; it only decides whether an early return happens, and both
		// the early return and the fall-through give true.
		String envVar = EchoSettings.getStoredValue();
		
		try
		{
			//Run the wizard. Stop if it gets cancelled.
			wizard = new Wizard(steps, strings[24], 800, 700);
			wizard.run();
			
			if (wizard.completed)
			{
				EchoResult primary = null;
				EchoResult secondary = null;
				EchoData shotData = shotSide.getEchoData();
				EchoData recData = recSide.getEchoData();
				boolean primaryStop = false;
				boolean secondaryStop = false;
				Exception primaryException = null;
				Exception secondaryException = null;
				
				//Declare the data tables.
				Table_Abstract shotReleaseTable = tableSource.getShotTable();
				Table_Abstract recEngagementTable = tableSource.getRecTable();
				
				//Find the correct tables.
				int index = tableSource.findIndex(config.notes);
				Table_Abstract shotTable = tableSource.getTable(index);
				Table_Abstract recTable = tableSource.getOtherTable(index);
				
				//---------------------------------------
				//Make sure a survey was specified.
				//---------------------------------------
				if (config.survey == null)
					throw new Exception(strings[15]);
				
				//Build a key expression.
				String key = EchosLibrary.buildKey(config.endIndex, config.survey);
				
				//Run the echo.
				try
				{primary = EchoRunner.runEcho(shotReleaseTable, shotTable, shotData, config.subtitle, key, config.title);}
				catch (Exception e)
				{
					primaryStop = true;
					primaryException = e;
					ExceptionMonitor.add(e);
				}
				
				try
				{
					// The secondary pass runs only after a successful primary pass, so primaryStop
					// and secondaryStop are never both true and at most one error dialog appears.
					if (!primaryStop)
						secondary = EchoRunner.runEcho(recEngagementTable, recTable, recData, config.subtitle, key, config.title);
				}
				catch (Exception e)
				{
					secondaryStop = true;
					secondaryException = e;
					ExceptionMonitor.add(e);
				}
				
				// Both results are non-null here, so their four counts can be read without a null
				// check.
				if (!primaryStop && !secondaryStop)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[20]);
					sb.append(strings[16] + Integer.toString(primary.firstCount) + "\n");
					sb.append(strings[6] + name + strings[23] + Integer.toString(primary.secondCount) + "\n");
					sb.append(strings[12] + Integer.toString(primary.thirdCount) + "\n");
					sb.append(strings[4] + Integer.toString(primary.fourthCount) + "\n");
					sb.append(strings[19] + Integer.toString(secondary.firstCount) + "\n");
					sb.append(strings[8] + name + strings[28] + Integer.toString(secondary.secondCount) + "\n");
					sb.append(strings[25] + Integer.toString(secondary.thirdCount) + "\n");
					sb.append(strings[22] + Integer.toString(secondary.fourthCount) + "\n");
					JOptionPane.showMessageDialog(null, sb.toString());
					
					if (envVar != null)
						return true;
				}
				
				if (primaryStop)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[14]);
					sb.append(primaryException.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
					
					if (envVar != null)
						return true;
				}
				
				if (secondaryStop)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[27]);
					sb.append(secondaryException.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
				}
				
				
			}//End of completed check.
			else
				return false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
		
		
		
		
		return true;
	}//End of run function.
	
	
	
	
	
	
	//Decode the message strings.
	static
	{
		// 29 slots, one for each index used above.
		String[] decoded = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int key = 123;
		boolean secondPart = false;
		
		// Each pass cuts a chunk whose length is given by the character just before it and XORs
		// the chunk into a string. When the first encoded run is used up, the second run is
		// handled with its own key and first length. The loop stops after that second run.
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 94;
						break;
					case 2:
						mask = 81;
						break;
					case 3:
						mask = 42;
						break;
					case 4:
						mask = 31;
						break;
					case 5:
						mask = 61;
						break;
					default:
						mask = 125;
						break;
				}
				// The effective mask is key XOR a value that repeats every 7 characters, and it
				// restarts at the beginning of each chunk.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			// The next length character sits just after the chunk; the position++ at the top of
			// the loop then steps past it.
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			
			if (secondPart)
				break;
			
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '#';
			position = -1;
			key = 34;
		}
		
		// The table is assigned only after both runs are decoded, so its entries are in the order
		// they were decoded.
		strings = decoded;
	}





}//End of EchoWizard.
