package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoSurveyLoader;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.Step;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoRunWizardAlt
{
	WizardDialog wizard;
	EchoSource shotChannel;
	EchoSource recChannel;
	ShotPage shotPage;
	ResultPage resultPage;
	EchoOptionsPage optionsPage;
	ArrayList<Step> steps;
	EchoFlags params;
	EchoDataSource dataSource;
	String name;
	
	public EchoRunWizardAlt(String name, String notes, String path, String prefixName, int lastIndex, EchoDataSource dataSource)
	{
		try 
		{
			this.name = name;
			init(false, notes, path, prefixName, lastIndex, dataSource);
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public EchoRunWizardAlt(String name, String path, String prefixName, int lastIndex, EchoDataSource dataSource)
	{
		try 
		{
			this.name = name;
			init(true, "", path, prefixName, lastIndex, dataSource);
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	void init(boolean firstPage, String notes, String path, String prefixName, int lastIndex, EchoDataSource dataSource)
	{
		try 
		{
			this.dataSource = dataSource;
			params = new EchoFlags();
			params.notes = notes;
			params.path = path;
			params.name = prefixName;
			params.lastIndex = lastIndex;
			params.primary = XtParadigmSurvey.getPrimarySurvey();
			params.secondary = XtParadigmSurvey.getSecondarySurvey();
			shotPage = new ShotPage(params);
			resultPage = new ResultPage(params);
			shotChannel = new EchoSource(false, labels[20], labels[13], params, dataSource, false);
			recChannel = new EchoSource(false, labels[18], labels[0], params, dataSource, false);
			optionsPage = new EchoOptionsPage(params, dataSource);
			steps = new ArrayList<Step>();
			
			if(firstPage)
				steps.add(new Step(optionsPage, labels[5], labels[17]));
			steps.add(new Step(shotPage, labels[7], labels[11]));
			steps.add(new Step(resultPage, labels[25], labels[28]));
			steps.add(new Step(shotChannel, labels[10], labels[21]));
			steps.add(new Step(recChannel, labels[26], labels[8]));	
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public boolean run()
	{
		boolean bypass = false;
		
		if(EchoFlags.isEnabled())
			bypass = true;
		
		try 
		{
			wizard = new WizardDialog(steps, labels[16], 800, 700);
			wizard.show();
			
			if(wizard.completed)
			{
				EchoResult shotResult = null;
				EchoResult recResult = null;
				XtParadigmSurvey shotSurvey = shotChannel.getSurvey();
				XtParadigmSurvey recSurvey = recChannel.getSurvey();
				boolean shotError = false;
				boolean recError = false;
				Exception shotException = null;
				Exception recException = null;
				
				Table_Abstract shotTable = dataSource.getShotTable();
				Table_Abstract recTable = dataSource.getRecTable();
				
				int index = dataSource.findIndex(params.notes);
				
				Table_Abstract shotDatabase = dataSource.getShotTable(index);
				Table_Abstract recDatabase = dataSource.getRecTable(index);
				
				if(params.survey == null)
					throw new Exception(labels[6]);
					
				String lineName = EchosLibrary.findLineText(params.lastIndex, params.survey);
				
				try 
				{
					shotResult = EchoSurveyLoader.loadChannelAlt(shotTable, shotDatabase, shotSurvey, params.path, lineName, params.name);
				}
				catch(Exception e)
				{
					shotError = true;
					shotException = e;
					ExceptionMonitor.add(e);
				} 

				
				try 
				{
					if(!shotError)
						recResult = EchoSurveyLoader.loadChannelAlt(recTable, recDatabase, recSurvey, params.path, lineName, params.name);
				} 
				catch (Exception e) 
				{
					recError = true;
					recException = e;
					ExceptionMonitor.add(e);
				}
				
				if(!shotError && !recError)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[12]);
					
					sb.append(labels[1] + Integer.toString(shotResult.recordCount) + "\n");
					sb.append(labels[22] + name + labels[23] + Integer.toString(shotResult.recordTotal) + "\n");
					sb.append(labels[24] + Integer.toString(shotResult.invalidCount) + "\n");
					sb.append(labels[2] + Integer.toString(shotResult.missingCount) + "\n");
					
					sb.append(labels[15] + Integer.toString(recResult.recordCount) + "\n");
					sb.append(labels[27] + name + labels[14] + Integer.toString(recResult.recordTotal) + "\n");
					sb.append(labels[19] + Integer.toString(recResult.invalidCount) + "\n");
					sb.append(labels[9] + Integer.toString(recResult.missingCount) + "\n");

					JOptionPane.showMessageDialog(null, sb.toString());
					
					if(bypass)
						return true;
				}
				else if(shotError)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[3]);
					sb.append(shotException.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
					
					if(bypass)
						return true;
				}
				else if(recError)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[4]);
					sb.append(recException.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
					
					return true;
				}

				return true;
				
			}
			else
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	private static final String[] labels;
	
	// Decodes the packed label strings chunk by chunk
	static
	{
		String[] decoded = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while(true)
		{
			int seed = 108;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int n = 0; n < chars.length; n++)
				{
					int key;
					switch(n % 7)
					{
						case 0:
							key = 117;
							break;
						case 1:
							key = 95;
							break;
						case 2:
							key = 50;
							break;
						case 3:
							key = 80;
							break;
						case 4:
							key = 36;
							break;
						case 5:
							key = 48;
							break;
						default:
							key = 86;
							break;
					}
					chars[n] = (char)(chars[n] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				switch(stage)
				{
					case 0:
						decoded[count++] = value;
						if((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							break;
						}
						labels = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0010';
						position = -1;
						break;
				}
				seed = 82;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
