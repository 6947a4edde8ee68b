/*
 * Builds and runs a multi-page import wizard that gathers settings for shot and receiver tables,
 * then analyzes both and reports the outcome. The constructors store the project name and call
 * initialize, which fills one shared EchoSettings object that every page reads and writes; only
 * the path-less constructor puts a header page in front. runWizard must follow construction: it
 * shows the dialog and, on acceptance, analyzes the shot table first, analyzes the receiver table
 * only if that succeeded, writes trace names back through the TableProvider, and shows either a
 * summary or the error message. Failures are handed to ExceptionMonitor rather than thrown to
 * callers.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoAnalyzer;
import com.BrasaLin.Echos.EchoParams;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoTrace;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchoImportWizard
	{
	/**
	 * Created in runWizard; its accepted flag decides whether any analysis runs.
	 */
	WizardDialog					wizard;

	/**
	 * Pages whose getParams results drive the shot and receiver analyses in runWizard.
	 */
	TableLoader						shotLoader;
	TableLoader						receiverLoader;

	InfoPage						sourcePanel;
	GeometryPanel					geometryPanel;
	HeaderPanel						headerPanel;

	/**
	 * Order the wizard shows its pages: the optional header page, then the source, geometry, shot
	 * and receiver pages.
	 */
	ArrayList<WizardDialog.WizardPage>	steps;

	EchoSettings					settings;
	TableProvider					tables;

	String							projectName;

	//	***************************************************************************
	//	constructor
	//	***************************************************************************
	public EchoImportWizard(String projectName, String path, String line, String sensor, int header, TableProvider tables)
		{
		// Any failure is only logged, so the object may be left partly initialised.
		try
			{
			this.projectName = projectName;
			initialize(false, path, line, sensor, header, tables);
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	//	***************************************************************************
	//	constructor
	//	***************************************************************************
	public EchoImportWizard(String projectName, String line, String sensor, int header, TableProvider tables)
		{
		try
			{
			this.projectName = projectName;
			// Passes an empty path with file mode on, which puts the header page first.
			initialize(true, "", line, sensor, header, tables);
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	//	***************************************************************************
	//	initialize
	//	***************************************************************************
	void initialize(boolean fileMode, String path, String line, String sensor, int header, TableProvider tables)
		{
		try
			{
			this.tables = tables;

			// The arguments map onto settings: path to extraText, line to secondaryText, sensor to
			// primaryText, and header to secondaryIndex.
			settings = new EchoSettings();
			settings.extraText = path;
			settings.secondaryText = line;
			settings.primaryText = sensor;
			settings.secondaryIndex = header;

			settings.firstQuestion = EchoParams.getFirstQuestion();
			settings.secondQuestion = EchoParams.getSecondQuestion();

			sourcePanel = new InfoPage(settings);
			geometryPanel = new GeometryPanel(settings);

			// Both loaders share settings and tables; only their label texts differ.
			shotLoader = new TableLoader(true, lookupStrings[15], lookupStrings[24], settings, tables, false);
			receiverLoader = new TableLoader(true, lookupStrings[7], lookupStrings[5], settings, tables, false);

			String title = lookupStrings[16];

			try
				{
				headerPanel = new HeaderPanel(lookupStrings[11], settings, tables, title);

				// steps is created inside this inner try, so a failure in HeaderPanel leaves it
				// null and the outer catch logs the error before any page is added.
				steps = new ArrayList<WizardDialog.WizardPage>();

				if(fileMode)
					{
					WizardDialog.WizardPage headerPage = new WizardDialog.WizardPage(headerPanel, lookupStrings[22], lookupStrings[8]);
					steps.add(headerPage);
					}
				}
			catch(Exception e)
				{
				throw wrapException(e);
				}

			WizardDialog.WizardPage sourcePage = new WizardDialog.WizardPage(sourcePanel, lookupStrings[25], lookupStrings[17]);
			WizardDialog.WizardPage geometryPage = new WizardDialog.WizardPage(geometryPanel, lookupStrings[13], lookupStrings[23]);
			WizardDialog.WizardPage shotPage = new WizardDialog.WizardPage(shotLoader, lookupStrings[6], lookupStrings[0]);
			WizardDialog.WizardPage receiverPage = new WizardDialog.WizardPage(receiverLoader, lookupStrings[14], lookupStrings[2]);

			// Added after the optional header page, so in file mode the header page stays first.
			steps.add(sourcePage);
			steps.add(geometryPage);
			steps.add(shotPage);
			steps.add(receiverPage);
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	//	***************************************************************************
	//	getName
	//	***************************************************************************
	public String getName()
		{
		// Returns settings.extraText, which starts as the constructor's path and is also used in
		// runWizard to look up the extra tables.
		return settings.extraText;
		}

	//	***************************************************************************
	//	runWizard
	//	***************************************************************************
	public boolean runWizard()
		{
		// Read once; a null result makes each trace-name loop below stop after its first name.
		String[] strings = EchoSettings.getStrings();

		try
			{
			wizard = new WizardDialog(steps, lookupStrings[1], 800, 700);

			wizard.show();

			if(wizard.accepted == true)
				{
				EchoResult shotResult = null;
				EchoResult receiverResult = null;

				EchoParams shotParams = shotLoader.getParams();
				EchoParams receiverParams = receiverLoader.getParams();

				boolean shotError = false;
				boolean receiverError = false;

				Exception shotException = null;
				Exception receiverException = null;

				Table_Abstract shotTable = tables.getShotTable();
				Table_Abstract recTable = tables.getRecTable();

				// Extra tables are found by name: findIndex first, then findAltIndex if it returns
				// a negative value. Example: findIndex gives -1 and findAltIndex gives 3, so
				// getTable(3) and getAltTable(3) supply both extra tables.
				int index = tables.findIndex(settings.extraText);

				if(index < 0) index = tables.findAltIndex(settings.extraText);

				Table_Abstract shotXtTable = tables.getTable(index);
				Table_Abstract recXtTable = tables.getAltTable(index);

				// Computed once and shared by the shot and receiver analyses.
				String searchLine = EchosLibrary.findLineText(settings.secondaryIndex, settings.survey);

				try
					{
					// Any exception here or in the name loop sets shotError, keeps the exception
					// for the message, and skips the receiver step.
					shotResult = EchoAnalyzer.analyze(shotTable, shotXtTable, shotParams, settings.secondaryText, searchLine, settings.primaryText);

					List<EchoTrace> traces = shotParams.getTraces();
					List<String> names = new ArrayList<String>();

					// Collects trace names in trace order and stores them for the shot extra table
					// under extraText; if strings is null the block exits after the first name and
					// setNames is not called.
					shotNames:
						{
						for(EchoTrace trace : traces)
							{
							String name = trace.getName();
							try
								{
								names.add(name);
								if(strings == null) break shotNames;
								}
							catch(Exception e)
								{
								throw wrapException(e);
								}
							}

						tables.setNames(shotXtTable, settings.extraText, names);
						}
					}
				catch(Exception e)
					{
					shotError = true;
					shotException = e;
					ExceptionMonitor.add(e);
					}

				try
					{
					// Runs only after a successful shot analysis, so receiverError can be set only
					// while shotError is false.
					if(!shotError)
						{
						receiverResult = EchoAnalyzer.analyze(recTable, recXtTable, receiverParams, settings.secondaryText, searchLine, settings.primaryText);

						List<EchoTrace> traces = receiverParams.getTraces();
						List<String> names = new ArrayList<String>();

						receiverNames:
							{
							for(EchoTrace trace : traces)
								{
								String name = trace.getName();
								try
									{
									names.add(name);
									if(strings == null) break receiverNames;
									}
								catch(Exception e)
									{
									throw wrapException(e);
									}
								}

							tables.setNames(recXtTable, settings.extraText, names);
							}
						}
					}
				catch(Exception e)
					{
					receiverError = true;
					receiverException = e;
					ExceptionMonitor.add(e);
					}

				try
					{
					// Lists the trace count, first index, last index and fold count for the shot
					// result, then the same four values for the receiver result, each ending in a
					// newline.
					if(!shotError && !receiverError)
						{
						StringBuilder report = new StringBuilder();

						report.append(lookupStrings[21]);
						report.append(lookupStrings[4] + Integer.toString(shotResult.traceCount) + "\n");
						report.append(lookupStrings[19] + projectName + lookupStrings[18] + Integer.toString(shotResult.firstIndex) + "\n");
						report.append(lookupStrings[20] + Integer.toString(shotResult.lastIndex) + "\n");
						report.append(lookupStrings[3] + Integer.toString(shotResult.foldCount) + "\n");

						report.append(lookupStrings[9] + Integer.toString(receiverResult.traceCount) + "\n");
						report.append(lookupStrings[12] + projectName + lookupStrings[28] + Integer.toString(receiverResult.firstIndex) + "\n");
						report.append(lookupStrings[29] + Integer.toString(receiverResult.lastIndex) + "\n");
						report.append(lookupStrings[10] + Integer.toString(receiverResult.foldCount) + "\n");

						JOptionPane.showMessageDialog(null, report.toString());
						// Success returns true either here or through the final return when
						// strings is null.
						if(strings != null) return true;
						}

					// Checked before receiverError, but the two cannot both be true, so only one
					// message is shown.
					if(shotError)
						{
						StringBuilder message = new StringBuilder();

						message.append(lookupStrings[26]);
						message.append(shotException.getMessage());

						JOptionPane.showMessageDialog(null, message.toString());

						return false;
						}

					if(receiverError)
						{
						StringBuilder message = new StringBuilder();

						message.append(lookupStrings[27]);
						message.append(receiverException.getMessage());

						JOptionPane.showMessageDialog(null, message.toString());

						return false;
						}

					return true;
					}
				catch(Exception e)
					{
					// wrapException returns its argument unchanged, so this rethrow reaches the
					// outer catch, which logs the exception and returns false.
					throw wrapException(e);
					}
				}
			else
				{
				// Closed without acceptance: nothing is analyzed or written.
				return false;
				}
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			return false;
			}
		}

	/**
	 * Returns the exception as is; callers throw it so that inner failures reach the enclosing
	 * catch.
	 */
	private static Exception wrapException(Exception e)
		{
		return e;
		}

	/**
	 * Labels and messages for the pages and reports, filled once by the static block and indexed
	 * by position.
	 */
	private static final String lookupStrings[];

	//	builds the lookup table from the encoded string data
	static
		{
		// Reads the encoded text as length-prefixed segments. Each segment's characters are XORed
		// with a seven-entry key cycle combined with keyOffset, then interned and stored in order.
		// The character after a segment gives the next segment's length. After the first text runs
		// out, a second pass with keyOffset 36 handles a reset text.
		String decodeStrings[] = new String[30];
		int decodeCount = 0;
		String encodedString = "";
		int strLen = "".length();
		char step = 0x0004;
		int strIndex = -1;
		decodeLoop:
		while(true)
			{
			int keyOffset = 3;
			strIndex++;
			String substr = encodedString.substring(strIndex, strIndex + step);
			int strOffset = -1;
			while(true)
				{
				char[] chArr = substr.toCharArray();
				int index = 0;
				while(chArr.length > index)
					{
					char tc = chArr[index];
					int tInt;
					switch(index % 7)
						{
						case 0:
							tInt = 89;
							break;
						case 1:
							tInt = 95;
							break;
						case 2:
							tInt = 42;
							break;
						case 3:
							tInt = 3;
							break;
						case 4:
							tInt = 101;
							break;
						case 5:
							tInt = 4;
							break;
						default:
							tInt = 126;
							break;
						}
					chArr[index] = (char) (tc ^ (keyOffset ^ tInt));
					index++;
					}
				String temp = (new String(chArr)).intern();
				switch(strOffset)
					{
					case 0:
						decodeStrings[decodeCount++] = temp;
						if((strIndex += step) < strLen)
							{
							step = encodedString.charAt(strIndex);
							break;
							}
						break decodeLoop;
					default:
						decodeStrings[decodeCount++] = temp;
						if((strIndex += step) < strLen)
							{
							step = encodedString.charAt(strIndex);
							continue decodeLoop;
							}
						encodedString = "";
						strLen = "".length();
						step = 0x0003;
						strIndex = -1;
						break;
					}
				keyOffset = 36;
				strIndex++;
				substr = encodedString.substring(strIndex, strIndex + step);
				strOffset = 0;
				}
			}
		lookupStrings = decodeStrings;
		}
}
