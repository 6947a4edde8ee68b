package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoAnalyzer;
import com.BrasaLin.Echos.EchoConfig;
import com.BrasaLin.Echos.EchoFormatter;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

//============================================================================
//
//Wizard that collects the echo settings over several pages and then runs
//two secondary analysis passes, one on the shot tables and one on the rec
//tables. The rec pass is skipped when the shot pass fails. A summary of
//both passes, or the error of the failed pass, is shown in a message
//dialog.
//
//============================================================================
public class EchoWizardSecondary

	{

	//------------------------------------------------------------------------
	//--------------------- Field: Dialog Reference --------------------------
	//------------------------------------------------------------------------

	//Wizard dialog that shows the assembled pages.

	WizardDialog dialog;

	//--------------------------------------------------------------------------
	//--------------------- Field: Shot Step Panel -----------------------------
	//--------------------------------------------------------------------------

	//Step page that supplies the config of the shot pass.
	TableStep shotStep;

	//--------------------------------------------------------------------------
	//--------------------- Field: Rec Step Panel ------------------------------
	//--------------------------------------------------------------------------

	//Step page that supplies the config of the rec pass.
	TableStep recStep;

	//--------------------------------------------------------------------------
	//--------------------- Field: Input Page ----------------------------------
	//--------------------------------------------------------------------------

	//Input page built on the shared settings.
	InputPage inputPage;

	//--------------------------------------------------------------------------
	//--------------------- Field: Options Page --------------------------------
	//--------------------------------------------------------------------------

	//Options page built on the shared settings.
	OptionsPage optionsPage;

	//--------------------------------------------------------------------------
	//--------------------- Field: Confirm Page --------------------------------
	//--------------------------------------------------------------------------

	//Page shown first when the wizard is built with a leading page.
	ConfirmPage confirmPage;

	//--------------------------------------------------------------------------
	//--------------------- Field: Steps Collection ----------------------------
	//--------------------------------------------------------------------------

	//Collection of wizard pages supplied to the dialog box.
	ArrayList<WizardPage> wizardSteps;

	//--------------------------------------------------------------------------
	//--------------------- Field: Settings ------------------------------------
	//--------------------------------------------------------------------------

	//Settings container shared by all wizard pages.
	EchoSettings settings;

	//--------------------------------------------------------------------------
	//--------------------- Field: Data Source ---------------------------------
	//--------------------------------------------------------------------------

	//Runtime data provider of the shot and rec tables.
	EchoDataSource dataSource;

	//--------------------------------------------------------------------------
	//--------------------- Field: Title -------------------------------------
	//--------------------------------------------------------------------------

	//Title inserted into the summary lines.
	String title;

	//--------------------------------------------------------------------------
	//--------------------- Field: Labels --------------------------------------
	//--------------------------------------------------------------------------

	//Encoded titles, page labels and messages, decoded once.
	private static final String[] labels;

	static
		{

		String[] decoded = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 13;
		int position = -1;
		int key = 81;
		boolean lastPart = false;

		//every chunk after the first of a part is preceded by its length

		while (true)
			{
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength), key);
			position += chunkLength;

			if (position < packedLength)
				{
				chunkLength = packed.charAt(position);
				continue;
				}

			if (lastPart)
				{
				break;
				}

			lastPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 18;
			position = -1;
			key = 35;
			}

		labels = decoded;

		}

	//--------------------------------------------------------------------------
	//------------------------ Decode ---------------------------------------
	//--------------------------------------------------------------------------

	private static String decode(String chunk, int key)
		{

		char[] chars = chunk.toCharArray();

		for (int index = 0; index < chars.length; index++)
			{
			int mask;

			switch (index % 7)
				{
				case 0:
					mask = 110;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 49;
					break;
				case 3:
					mask = 93;
					break;
				case 4:
					mask = 93;
					break;
				case 5:
					mask = 121;
					break;
				default:
					mask = 100;
					break;
				}

			chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

		return new String(chars).intern();

		}

	//--------------------------------------------------------------------------
	//------------------------ Constructor: Source Table --------------------
	//--------------------------------------------------------------------------

	public EchoWizardSecondary(String Title, String SourceTable, String Source,
			String Receivers, int Binsize, EchoDataSource DataSource)

		{

		try
			{

			title = Title;

			configure(false,SourceTable,Source,Receivers,Binsize,DataSource);

			}

		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}

		}

	//--------------------------------------------------------------------------
	//------------------------ Constructor: Leading Page ---------------------
	//--------------------------------------------------------------------------

	public EchoWizardSecondary(String Title, String Source, String OutFile,
			int Binsize, EchoDataSource DataSource)

		{

		try
			{

			title = Title;

			configure(true,"",Source,OutFile,Binsize,DataSource);

			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}

		}

	//--------------------------------------------------------------------------
	//------------------------ Configure ------------------------------------
	//--------------------------------------------------------------------------

	//Constructs every wizard step page and seeds EchoSettings with the
	//given values. When leadingPage is true, the ConfirmPage is added as
	//the first page; otherwise the InputPage is the entry point.

	void configure(boolean leadingPage, String SourceTable, String inputDensities,
			String InteriorDensities, int Binsize, EchoDataSource DataSource)

	{

	try
		{

		dataSource = DataSource;

		settings = new EchoSettings();

		settings.sourceTable = SourceTable;
		settings.inputName = inputDensities;
		settings.outputName = InteriorDensities;
		settings.binSize = Binsize;
		settings.shotConfig = EchoConfig.createShotDefault();
		settings.recConfig = EchoConfig.createRecDefault();

		inputPage = new InputPage(settings);

		optionsPage = new OptionsPage(settings);

		shotStep = new TableStep(false, labels[7], labels[6], settings,
									this.dataSource, false);

		recStep = new TableStep(false, labels[27], labels[9], settings,
									this.dataSource, false);

		confirmPage = new ConfirmPage(settings, this.dataSource);

		wizardSteps = new ArrayList<WizardPage>();

		if (leadingPage)
			{
			wizardSteps.add(new WizardPage(confirmPage, labels[15],labels[2]));
			} //close if (leadingPage)

		wizardSteps.add(new WizardPage(inputPage,labels[14],labels[18]));
		wizardSteps.add(new WizardPage(optionsPage,labels[8],labels[3]));
		wizardSteps.add(new WizardPage(shotStep,labels[16],labels[20]));
		wizardSteps.add(new WizardPage(recStep,labels[11],labels[12]));

		}
	catch(Exception ex)
		{
		ExceptionMonitor.add(ex);
		}

	}//close configure

	//--------------------------------------------------------------------------
	//------------------------ Method: Run ---------------------------------
	//--------------------------------------------------------------------------

	//Shows the wizard dialog and, once it is finished, runs the shot pass
	//and then the rec pass and shows the outcome in a popup. Returns false
	//when the wizard is not finished or an error occurs.

	public boolean runWizard()
		{

		String[] priorLocale = EchoSettings.priorLocale();

		try
			{

			dialog = new WizardDialog(wizardSteps, labels[1], 800, 700);

			dialog.showWizard();

			if (dialog.finished)
				{

				EchoConfig shotCfg = null;
				EchoConfig recCfg = null;
				EchoResult shotResult = null;
				EchoResult recResult = null;
				boolean noErrors1 = true;
				boolean noErrors2 = true;
				Exception shotError = null;
				Exception recError = null;
				//Pull the config of each step page.
				shotCfg = shotStep.getConfig();
				recCfg = recStep.getConfig();
				Table_Abstract source = dataSource.getShotTable();
				Table_Abstract rec = dataSource.getRecTable();

				int iStart = dataSource.indexOf(settings.sourceTable);
				Table_Abstract SourceTableOut = dataSource.shotTableAt(iStart);
				Table_Abstract TableOut = dataSource.recTableAt(iStart);

				if (settings.range == null)
					{
					throw new Exception(labels[19]);
					}

				String PrefixString = EchoFormatter.buildPrefix(settings.binSize,
					settings.range);

				//------------------ Shot Pass --------------------------------

				try
					{

					shotResult = EchoAnalyzer.analyzeSecondary(source,SourceTableOut, shotCfg,
						settings.inputName, PrefixString,settings.outputName);
					}

				catch (Exception Err1)
					{
					noErrors1 = false;
					shotError = Err1;
					ExceptionMonitor.add(Err1);
					}

				//------------------ Rec Pass -------------------------------

				try
					{
					//skip the rec pass if the shot pass failed
					if (noErrors1)
						{

						recResult = EchoAnalyzer.analyzeSecondary(rec,TableOut, recCfg,
							settings.inputName,PrefixString, settings.outputName);

						}

					}
				catch (Exception Err2)
					{
					noErrors2 = false;
					recError = Err2;
					ExceptionMonitor.add(Err2);
					}

				//---------------- Display Results ----------------------------

				try
					{

					if (noErrors1 & noErrors2)
						{

						//show the user results of both passes

						StringBuilder Message = new StringBuilder();
						Message.append(labels[4]);

						Message.append(labels[5] +
							Integer.toString(shotResult.totalCount)+ "\n");
						Message.append(labels[0] + title+labels[23] +
							Integer.toString(shotResult.matchedCount)+ "\n");
						Message.append(labels[22] +
							Integer.toString(shotResult.writtenCount)+ "\n");
						Message.append(labels[17] +
							Integer.toString(shotResult.skippedCount)+ "\n");

						Message.append(labels[26] +
							Integer.toString(recResult.totalCount)+ "\n");
						Message.append(labels[24] + title+labels[25] +
							Integer.toString(recResult.matchedCount)+ "\n");
						Message.append(labels[21] +
							Integer.toString(recResult.writtenCount)+ "\n");
						Message.append(labels[28] +
							Integer.toString(recResult.skippedCount)+ "\n");

						JOptionPane.showMessageDialog(null,Message.toString());

						} //close if(NoErrors)

					else if (noErrors1 == false)
						{

						StringBuilder Message = new StringBuilder();
						Message.append(labels[10]);
						Message.append(shotError.getMessage());

						JOptionPane.showMessageDialog(null,Message.toString());

						}

					else if (noErrors2 == false)
						{

						StringBuilder Message = new StringBuilder();
						Message.append(labels[13]);
						Message.append(recError.getMessage());

						JOptionPane.showMessageDialog(null,Message.toString());

						}

					}

				catch(Exception ex)
					{
					throw ex;
					}

				return true;

				}//dialog finished

			return false;

			}//try dialog.showWizard

		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return false;
			}

		}//close Method:run

	}//close class
