package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.CallTable;
import com.BrasaLin.Echos.EchoSelection;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.StringTable;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Echo analysis wizard.  Collects the settings via a wizard dialog and then
 * builds the call tables for the shots and the receivers, reporting the
 * result in a message dialog.
 */
public class EchoAnalysisWizard
{
	WizardDialog wizard;

	SelectionPage shotPage;
	SelectionPage receiverPage;
	ParameterPage parameterPage;
	GeometryPage geometryPage;
	DataPage dataPage;
	ArrayList<WizardDialog.WizardPage> pages;
	DataSource source;
	EchoRecord settings;
	String label;

	public EchoAnalysisWizard(String mag, String title, String note, String shotLabel, int rank, DataSource source)
	{
		try
		{

			this.label = mag;

			initialize(false, title, note, shotLabel, rank, source);

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	public EchoAnalysisWizard(String mag, String note, String shotLabel, int rank, DataSource source)
	{
		try
		{
			this.label = mag;
			initialize(true, "", note, shotLabel, rank, source);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	/**
	 * Build the settings record and the wizard pages.
	 */
	void initialize(boolean needsData, String units, String title, String note, int rank, DataSource source)
	{
		try
		{

			try
			{
				this.source = source;
				settings = new EchoRecord();
				settings.units = units;
				settings.title = title;
				settings.note = note;
				settings.rank = rank;
				settings.coordinate1 = EchoSelection.createCoordinate1();
				settings.coordinate2 = EchoSelection.createCoordinate2();

				parameterPage = new ParameterPage(settings);
				geometryPage = new GeometryPage(settings);

				// Initialize the wizard pages.
				shotPage = new SelectionPage(false, strings[25], strings[17], settings, source, true);
				receiverPage = new SelectionPage(false, strings[24], strings[9], settings, source, true);
				dataPage = new DataPage(settings, source);

				pages = new ArrayList<WizardDialog.WizardPage>();
				if (needsData)
					pages.add(new WizardDialog.WizardPage(dataPage, strings[26], strings[23]));
			}
			catch (Exception e)
			{
				throw e;
			}

			pages.add(new WizardDialog.WizardPage(parameterPage, strings[20], strings[28]));
			pages.add(new WizardDialog.WizardPage(geometryPage, strings[0], strings[11]));
			pages.add(new WizardDialog.WizardPage(shotPage, strings[5], strings[1]));
			pages.add(new WizardDialog.WizardPage(receiverPage, strings[3], strings[27]));

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	public boolean run()
	{

		// Get the current Context instances
		RefractionContext[] context = EchoRecord.getInstances();

		try
		{
			wizard = new WizardDialog(pages, strings[7], 800, 700);
			wizard.display();

			if (wizard.accepted)
			{
				CallTable callTable = null, callTable2 = null;
				EchoSelection shots = shotPage.getSelection();
				EchoSelection receivers = receiverPage.getSelection();
				boolean shotError = false;
				boolean receiverError = false;
				Exception eshot = null;
				Exception ereceiver = null;

				Table_Abstract shotLoc = source.getShotTable();
				Table_Abstract shotGeom = source.getRecTable();

				int index = source.indexOf(settings.units);
				Table_Abstract shotSelect = source.getShotSelection(index);
				Table_Abstract recSelect = source.getRecSelection(index);

				try
				{
					if (settings.line == null)
						throw new Exception(strings[8]);
				}
				catch (Exception ex)
				{
					throw ex;
				}


				//create the loaderName
				String loaderName = EchosLoader.findLineText(settings.rank, settings.line);

				//create the call table for the shots
				try
				{
					callTable = StringTable.buildCallTable(shotLoc, shotSelect, shots, settings.title, loaderName, settings.note);
				}
				catch (Exception e)
				{
					shotError = true;
					eshot = e;
					ExceptionMonitor.add(e);
				}

				//creat the call table for the receiver
				try
				{
					if (!shotError)
						callTable2 = StringTable.buildCallTable(shotGeom, recSelect, receivers, settings.title, loaderName, settings.note);
				}
				catch (Exception e)
				{
					receiverError = true;
					ereceiver = e;
					ExceptionMonitor.add(e);
				}

				try
				{
					if (!shotError && !receiverError)
					{
						StringBuilder message = new StringBuilder();
						message.append(strings[14]);

						String id =Integer.toString(callTable.totalCount);
						
						message.append(strings[16] + id + "\n");
						id =Integer.toString(callTable.labelCount);
						message.append(strings[2] + label  + strings[4] + id + "\n");
						id =Integer.toString(callTable.foundCount);
						message.append(strings[12] + id + "\n");
						id =Integer.toString(callTable.missingCount);
						message.append(strings[18] + id + "\n");

						id =Integer.toString(callTable2.totalCount);
						message.append(strings[19] + id + "\n");
						id =Integer.toString(callTable2.labelCount);
						message.append(strings[10] + label + strings[21] + id + "\n");
						id =Integer.toString(callTable2.foundCount);
						message.append(strings[22] + id + "\n");
						id =Integer.toString(callTable2.missingCount);
						message.append(strings[13]  + id + "\n");
						
						
						
						JOptionPane.showMessageDialog(null, message.toString());

						if (context != null)
							return true;
					}
				}
				catch (Exception ex)
				{
					throw ex;
				}
				
				
				
				
				
				
				
				try
				{
					if (shotError)
					{
						StringBuilder message = new StringBuilder();
						message.append(strings[6]);
						message.append(eshot.getMessage());
						JOptionPane.showMessageDialog(null, message.toString());

						if (context != null)
							return true;
					}
				}
				catch (Exception ex)
				{
					throw ex;
				}
				
				try
				{
					if (receiverError)
					{
						StringBuilder message = new StringBuilder();

						message.append(strings[15]);
						message.append(ereceiver.getMessage());
						JOptionPane.showMessageDialog(null, message.toString());

						return true;
					}
				}
				catch (Exception ex)
				{
					throw ex;

				}
				return true;
			}
			else
			{
				//cancelled
				return false;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	private static final String[] strings;

	// Decodes the string table from its length-prefixed, XOR-masked chunks.
	static
	{
		String[] decoded = new String[29];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\n';
		int pos = -1;
		int key = 21;
		boolean lastPart = false;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
					case 0:
						mask = 60;
						break;
					case 1:
						mask = 104;
						break;
					case 2:
						mask = 91;
						break;
					case 3:
						mask = 78;
						break;
					case 4:
						mask = 39;
						break;
					case 5:
						mask = 109;
						break;
					default:
						mask = 105;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0007';
			pos = -1;
			key = 19;
			lastPart = true;
		}
		strings = decoded;
	}
}
