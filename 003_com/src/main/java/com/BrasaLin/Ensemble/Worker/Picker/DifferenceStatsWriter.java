/*
 * Computes statistics of the absolute difference between two trace header values across an
 * ensemble and writes the min, max and mean to a text file. Header flags looked up in the ensemble
 * dictionary exclude traces from the statistics. The names of the two compared header entries and
 * the output file name are read from the worker parameters. editorWidget builds a grid with path,
 * key and value fields plus a browse button, seeds the path, and saves the fields through
 * storeParameters. No ensemble is produced: outputEnsemble is never assigned in this class, so
 * outputValid reports false.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DifferenceStatsWriter extends EnsembleWorker_Base
		implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

	/**
	 * Also marks whether the editor exists; getParametersFromWidget skips storing while it is
	 * null.
	 */
	GridLayoutWidget gridWidget = null; // Edit Widget
	Ensemble outputEnsemble;
	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton;
	JButton extraButton;
	JLabel keyLabel;
	JLabel valueLabel;
	JTextField keyField;
	JTextField valueField;


	/**
	 * Assigned from the string table at the end of the static block, and they match the keys
	 * storeParameters writes.
	 */
	static final String pathParamKey;
	static final String keyParamKey;
	static final String valueParamKey;

	private static final String[] strings;

	// decodes the encrypted string table
	static
	{
		String[] decoded = new String[30];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 4;
		int position = -1;
		int key = 81;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 5;
						break;
					case 2:
						mask = 74;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 112;
						break;
					case 5:
						mask = 10;
						break;
					default:
						mask = 50;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			// continue with the second block
			data = "";
			dataLength = data.length();
			segmentLength = 10;
			position = -1;
			key = 82;
			secondPart = true;
		}
		strings = decoded;
		valueParamKey = strings[5];
		keyParamKey = strings[25];
		pathParamKey = strings[22];
	}

	public DifferenceStatsWriter()
	{
		interactive = false;
		int guard = LicenseGuard.check();
		persistent = false;
		workerName = strings[16];
		workerDescription = strings[23];
		workerGroup = strings[26];
		enabled = true;
		if (guard != 0)
		{
			RefractionContext.handleContexts(new RefractionContext[1]);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[9];

	}
	
	
	public boolean hasEditorWidget()
	{
		return true;
	}


	@Override
	public JComponent editorWidget() throws Exception
	{
		
		if (gridWidget == null)
		{
			// gridx advances after each widget on a row and resets to 0 for the next row, while
			// gridy counts rows. Row 0 holds label, field and browse button, rows 1 and 2 hold
			// label and field, and row 3 holds the extra button.
			int gridx = 0;
			int gridy = 0;
			gridWidget = new GridLayoutWidget(3);

			// File Locator Widget
			pathLabel = gridWidget.createLabel(strings[3], gridy, gridx++);
			pathField = gridWidget.createTextField("", gridy, gridx++, 1.0, 1.0, 1, 1);

			browseButton = gridWidget.createButton(strings[7], this, gridy, gridx++);

			++gridy;

			gridx = 0;
			keyLabel = gridWidget.createLabel(strings[4], gridy, gridx++);
			keyField = gridWidget.createTextField(strings[10], gridy, gridx++, 1.0, 1.0, 1, 1);

			++gridy;

			gridx = 0;
			valueLabel = gridWidget.createLabel(strings[27], gridy, gridx++);
			valueField = gridWidget.createTextField(strings[13], gridy, gridx++, 1.0, 1.0, 1,
					1);

			++gridy;
			gridx = 0;

			extraButton = gridWidget.createButton(strings[28], this, gridy, gridx++);

			// The default path is a system property value with a fixed suffix appended directly,
			// with no separator added here.
			String userHome = System.getProperty(strings[17]);
			String defaultFileName = userHome + strings[19];

			pathField.setText(defaultFileName);

			// Saves the initial field values into the parameters at once, without broadcasting, so
			// they are stored even if the user never edits them.
			storeParameters(false);
		}

		return gridWidget;
	}

	@Override
	protected void work(Ensemble ensembleIndex) throws Exception {
		int guard = LicenseGuard.check();
		try {
			EnsembleHeaderDictionary dictionary = ensembleIndex.dictionary();
			// Three dictionary lookups for per-trace boolean flags; a trace with any of them set
			// is left out of the statistics.
			int badIndex = dictionary.getEntryIndex(strings[0], strings[20]);

			int killIndex = ensembleIndex.dictionary().getEntryIndex(strings[18], strings[29]);

			int hideIndex = ensembleIndex.dictionary().getEntryIndex(strings[2], strings[29]);

			String libAName = parameters.string_get(strings[1]);
			String libBName = parameters.string_get(strings[6]);
			String outputFileName = parameters.string_get(strings[12]);

			// Both compared header entries come from the same dictionary group and are picked by
			// the names stored in the parameters.
			int libAIndex = ensembleIndex.dictionary().getEntryIndex(strings[11], libAName);
			int libBIndex = ensembleIndex.dictionary().getEntryIndex(strings[11], libBName);

			double diffSum = 0;
			// A double, so the mean below uses floating-point division.
			double diffCount = 0;

			// Seeding min with the largest float ensures that the first included delta replaces
			// it.
			float min = Float.MAX_VALUE;
			float max = Float.MIN_VALUE;

			boolean stopped = false;
			boolean writeStats = false;

			for (int trcN = 0, traceCount = ensembleIndex.traceCount(); trcN < traceCount; trcN++) {
				EnsembleTrace trace = ensembleIndex.trace(trcN);
				Column_Abstract header = trace.header();

				boolean isBad = header.getBool(badIndex);
				boolean isKilled = header.getBool(killIndex);
				boolean isHidden = header.getBool(hideIndex);

				if (guard != 0) {
					writeStats = isBad;
					stopped = true;
					break;
				}

				if (!(isBad || isKilled || isHidden)) {

					float libA = header.getFloat(libAIndex);
					float libB = header.getFloat(libBIndex);

					// For example, libA 3.5 and libB 5.0 give -1.5, which becomes 1.5 after abs;
					// it is then added to diffSum and compared against min and max.
					float delta = libA - libB;
					delta = Math.abs(delta);

					if (delta < min) {
						min = delta;
					}
					if (delta > max) {
						max = delta;
					}
					diffSum += delta;

					diffCount++;
				}
			}
			if (!stopped) {
				// With no included traces writeStats stays false and no file is written, so the
				// mean is never computed as 0/0.
				writeStats = diffCount > 0;
			}
			if (writeStats) {
				double meanDiff = diffSum / diffCount;

				// Passing false opens the file for overwrite, replacing any earlier report.
				FileWriter out = new FileWriter(outputFileName, false);

				PrintWriter writer = new PrintWriter(out);
				// The format string receives min and max as floats and the mean as a double.
				writer.printf(strings[21], min, max, meanDiff);
				writer.close();
				out.close();
			}

		} catch (Exception ex) {
			// Failures are reported through success and failMessage rather than rethrown, so the
			// pipeline sees a failed run and not an exception.
			ExceptionMonitor.add(ex);
			success = false;
			failMessage = ex.getMessage();
		}
	}

	
	public int outputCount()
	{
		return 1;
	}


	@Override
	public boolean outputValid(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				return (outputEnsemble != null);
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	@Override
	public String outputName(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				return strings[15];
			}
			else
			{
				return strings[8];
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				return outputEnsemble;
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	
	@Override
	public void reloadEditorWidgetFromParams() {
	}


	@Override
	public void handleParameterWidgetChanged(Object changedWidget)
	{
	}


	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == browseButton)
			{
				// The chosen path is written into the field and then saved with a broadcast.
				String filePath = Tools_Chooser.getSaveFileName(strings[14]);

				pathField.setText(filePath);

				storeParameters(true);
			}
			if (e.getSource() == extraButton)
			{
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	protected void storeParameters(boolean updatePipeLabel) {
		try {
			// The keys written here are the same as pathParamKey, keyParamKey and valueParamKey.
			// The fields exist only after editorWidget has run, and this method has no null guard
			// of its own.
			parameters.string_put(strings[22], pathField.getText());
			parameters.string_put(strings[25], keyField.getText());
			parameters.string_put(strings[5], valueField.getText());

			if (updatePipeLabel) {
				broadcast(this, strings[24]);
			}
		} catch (Exception ex) {

			ExceptionMonitor.add(ex);
		}
	}

	


	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (gridWidget == null)
			{
				return;
			}
			storeParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void handleGenericObjectListener(Object sender, Object info)
	{
	}
}
