package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.MathHelper;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker3 extends EnsembleWorker_Base
	implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
	protected Ensemble ensemble = null;

	protected LinearLayoutWidget editorPanel = null;

	protected RadioButtonWidget modeWidget;

	protected JTextField primaryLowField, primaryHighField, secondaryLowField, secondaryHighField, angleField, distanceField, singleValueField;
	protected ComboStringListWrapper sourceHeaderCombo, targetHeaderCombo;
	protected JTextField frequencyField, noiseLevelField;

	protected Range_Double primaryRange = null;
	protected Range_Double secondaryRange = null;

	protected MathHelper helper = new MathHelper();

	private static final String[] strings;

	public SyntheticTraceWorker3()
	{
		try {
			id = strings[57];
			name = strings[19];
			shortDescription = strings[42];
			inputsValid = true;
			clearInputs = false;
			broadcastReset = false;
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID() { return strings[34]; }

	public void handleMessenger(Messenger.Message message, Object source, Object arg)
	{
		try {
			if ((message == Messenger.Message.ColumnsModified) || (message == Messenger.Message.ProjectVersionChanged)) {
				refreshLists();
			}
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void handleGenericObjectListener(Object source, Object arg)
	{
		try {
			storeParameters(true);

			String sourceHeader = sourceHeaderCombo.getSelectedString();
			String targetHeader = targetHeaderCombo.getSelectedString();
			{
				int mode = modeWidget.getSelectedIndex();
				primaryLowField.setEnabled(mode == 1);
				primaryHighField.setEnabled(mode == 1);
				secondaryHighField.setEnabled(mode == 2);
				secondaryLowField.setEnabled(mode == 2);
				angleField.setEnabled((mode == 1) || (mode == 2));
				singleValueField.setEnabled(mode == 0);
			}

			params.string_put(strings[43], sourceHeader);
			params.string_put(strings[39], targetHeader);

			broadcast(this, strings[62]);

		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void refreshLists()
	{
		try {
			RefractionProject.refresh();

			if (editorPanel == null) {
				return;
			}

			ArrayList<String> names = new ArrayList<String>();

			if (AppType.isRefraction()) {

				names = ColumnNames.namesOfType(strings[2]);
			}

			Collections.sort(names);
			sourceHeaderCombo.setStringArray(names);

			names = ColumnNames.allNames();
			targetHeaderCombo.setStringArray(names);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			storeParameters(true);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try {
			storeParameters(false);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void storeParameters(boolean changeParamsFlag)
	{
		try {
			if (editorPanel == null) {
				return;
			}

			String sourceHeader = sourceHeaderCombo.getSelectedString();
			String targetHeader = targetHeaderCombo.getSelectedString();

			try {
				params.int_put(strings[14], modeWidget.getSelectedIndex());

				params.string_put(strings[23], sourceHeader);
				params.string_put(strings[0], targetHeader);

				params.double_put(strings[10], Tools_Widget.extractDouble(secondaryLowField, 500.0, 200.0, 1000.0));
				params.double_put(strings[31], Tools_Widget.extractDouble(secondaryHighField, 500.0, 200.0, 3000.0));

				params.double_put(strings[49], Tools_Widget.extractDouble(primaryLowField, 500.0, 200.0, 1000.0));
				params.double_put(strings[50], Tools_Widget.extractDouble(primaryHighField, 500.0, 200.0, 3000.0));

				params.double_put(strings[9], Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
				params.double_put(strings[11], Tools_Widget.extractDouble(singleValueField, 500.0, 200.0, 1000.0));

				params.double_put(strings[6], Tools_Widget.extractDouble(distanceField, 1000.0, 1000.0, 3000.0));

				params.double_put(strings[13], Tools_Widget.extractDouble(frequencyField, 5000.0, 1000.0, 30000.0));
				params.double_put(strings[18], Tools_Widget.extractDouble(noiseLevelField, 10.0, 0.0, 100.0));

				if (changeParamsFlag) {
					broadcast(this, strings[37]);
				}
			} catch (Exception ex) { throw passThrough(ex); }
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception
	{
		try {
			if (editorPanel == null) {

				editorPanel = LinearLayoutWidget.vert(3, null);

				// Distance and mode
				double value = params.double_get(strings[22], 1000.0);
				distanceField = new JTextField(Double.toString(value));
				distanceField.addActionListener(this);
				editorPanel.addHorzPair(new JLabel(strings[24]), 0, distanceField, 10);
				{
					int mode = params.int_get(strings[59], 0);
					modeWidget = new RadioButtonWidget(LinearLayoutWidget.Direction.Horizontal, strings[36], strings[52], strings[41], strings[45]);
					modeWidget.selectIndex(mode);
					editorPanel.addComponent(modeWidget, 0);
					modeWidget.getListeners().addListener(this);
				}
				int mode = modeWidget.getSelectedIndex();

				GridLayoutWidget grid = editorPanel.createGridLayoutWidget(0, 0);
				int rrr = 0;

				{
					double value1 = params.double_get(strings[33], 500.0);
					primaryLowField = new JTextField(Double.toString(value1));
					primaryLowField.addActionListener(this);
					primaryLowField.setEnabled(mode == 1);
				}
				{
					double value2 = params.double_get(strings[60], 500.0);
					primaryHighField = new JTextField(Double.toString(value2));
					primaryHighField.addActionListener(this);
					primaryHighField.setEnabled(mode == 1);
				}
				{
					double value3 = params.double_get(strings[29], 500.0);
					secondaryHighField = new JTextField(Double.toString(value3));
					secondaryHighField.addActionListener(this);
					secondaryHighField.setEnabled(mode == 2);
				}
				{
					double value4 = params.double_get(strings[58], 500.0);
					secondaryLowField = new JTextField(Double.toString(value4));
					secondaryLowField.addActionListener(this);
					secondaryLowField.setEnabled(mode == 2);
				}
				{
					double value5 = params.double_get(strings[51], 50.0);
					angleField = new JTextField(Double.toString(value5));
					angleField.addActionListener(this);
					angleField.setEnabled((mode == 1) || (mode == 2));
				}
				grid.addSimple(rrr++, new JLabel(strings[55]), primaryLowField);
				grid.addSimple(rrr++, new JLabel(strings[4]), primaryHighField);
				grid.addSimple(rrr++, new JLabel(strings[27]), secondaryHighField);
				grid.addSimple(rrr++, new JLabel(strings[54]), secondaryLowField);
				grid.addSimple(rrr++, new JLabel(strings[40]), angleField);

				{
					double value6 = params.double_get(strings[53], 500.0);
					singleValueField = new JTextField(Double.toString(value6));
					singleValueField.addActionListener(this);
					singleValueField.setEnabled(mode == 0);
				}

				grid.addSimple(rrr++, new JLabel(strings[30]), singleValueField);

				{
					String sourceDefault = params.string_get(strings[43], strings[61]);
					String targetDefault = params.string_get(strings[39], strings[61]);

					sourceHeaderCombo = new ComboStringListWrapper();
					sourceHeaderCombo.listener().addListener(this);
					sourceHeaderCombo.setPreferredSelected(sourceDefault);

					targetHeaderCombo = new ComboStringListWrapper();
					targetHeaderCombo.listener().addListener(this);
					targetHeaderCombo.setPreferredSelected(targetDefault);

					grid.addSimple(rrr++, new JLabel(strings[5]), sourceHeaderCombo);
					grid.addSimple(rrr++, new JLabel(strings[47]), targetHeaderCombo);
				}

				// Synthetic genesis
				{
					double frequency = params.double_get(strings[3], 5000.0);
					double noiseLevel = params.double_get(strings[15], 0.0);

					frequencyField = new JTextField(Double.toString(frequency));
					noiseLevelField = new JTextField(Double.toString(noiseLevel));

					frequencyField.addActionListener(this);
					noiseLevelField.addActionListener(this);

					grid.addSimple(rrr++, new JLabel(strings[1]), frequencyField);
					grid.addSimple(rrr++, new JLabel(strings[46]), noiseLevelField);
				}

				// Fill the combos now that the widget exists.
				refreshLists();

				editorPanel.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);

				Messenger.singleton().addListener(this);
				getParametersFromWidget();
			}

			return editorPanel;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	protected void work(Ensemble ensemble) throws Exception
	{

		// Processing stops early whenever these flags are present
		int[] x = SyntheticLayoutHelper.controlFlags();

		try {
			this.ensemble = ensemble;

			if (ensemble.traceCount() < 1) {
				return;
			}

			// Setup parameters
			storeParameters(false);

			try {
				if (primaryRange == null) {
					primaryRange = ColumnNames.range(strings[32], true, true);
				}
			} catch (Exception ex) { throw passThrough(ex); }

			try {
				if (secondaryRange == null) {
					secondaryRange = ColumnNames.range(strings[35], true, true);
				}
			} catch (Exception ex) { throw passThrough(ex); }

			int mode = params.int_get(strings[59], 0); // 0 = single value, 1 = primary range, 2 = secondary range

			double secondaryLow = params.double_get(strings[58], 500.0);
			double secondaryHigh = params.double_get(strings[29], 500.0);

			double primaryLow = params.double_get(strings[33], 500.0);
			double primaryHigh = params.double_get(strings[60], 500.0);

			// Set up some pre-calculations
			double primaryRangeRatio = params.double_get(strings[51], 50.0);
			primaryRangeRatio = Math.max(0.1, primaryRangeRatio * 0.01);
			primaryRangeRatio = Math.min(primaryRangeRatio, 0.9);

			// primaryRangeRatio is the central fraction of the range over which the value is interpolated;
			// below and above it the low and high values are used.
			double offset;
			double length;
			double delta;
			double p;
			double shift;
			double low;
			double high;
			{
				length = primaryRange.range();
				offset = primaryRangeRatio * length;
				delta = (length - offset) / 2.0;
				low = primaryRange.rangeMin() + delta;
				high = primaryRange.rangeMax() - delta;
				p = (primaryHigh - primaryLow) / (high - low);
				shift = primaryLow - p * low;
			}

			double z;
			double secondaryRangeRatio = 0.0;
			double secondaryLow_2 = 0.0;
			double secondaryHigh_2 = 0.0;
			if (mode == 2) {
				secondaryRangeRatio = primaryRangeRatio;
				length = secondaryRange.range();
				offset = secondaryRangeRatio * length;
				delta = (length - offset) / 2.0;
				secondaryLow_2 = secondaryRange.rangeMin() + delta;
				secondaryHigh_2 = secondaryRange.rangeMax() - delta;
				p = (secondaryLow - secondaryHigh) / (secondaryHigh_2 - secondaryLow_2);
				shift = secondaryHigh - p * secondaryLow_2;
			}

			int r;
			int sideIndex1;
			int shotIndex2;
			int sideIndex3;
			int shotIndex4;

			// mid point header indices
			int sti;
			int stx;

			{

				sti = ensemble.dictionary().getEntryIndex(strings[25], strings[20]);
				stx = ensemble.dictionary().getEntryIndex(strings[38], strings[28]);
				sideIndex3 = ensemble.dictionary().getEntryIndex(strings[44], strings[56]);
				sideIndex1 = ensemble.dictionary().getEntryIndex(strings[7], strings[17]);
				shotIndex4 = ensemble.dictionary().getEntryIndex(strings[8], strings[56]);
				shotIndex2 = ensemble.dictionary().getEntryIndex(strings[21], strings[17]);

				double r1;
				double r2;
				for (r = 0; r < ensemble.traceCount(); r++) {
					EnsembleTrace trace = ensemble.trace(r);

					r1 = trace.header().getDouble(sideIndex1);
					r2 = trace.header().getDouble(shotIndex2);

					trace.header().putDouble(stx, 0.5 * (r1 + r2));

					r1 = trace.header().getDouble(sideIndex3);
					r2 = trace.header().getDouble(shotIndex4);

					trace.header().putDouble(sti, 0.5 * (r1 + r2));

					if (x != null) return;
				}
			}

			// Set up some parameters
			double distance = params.double_get(strings[22], 1000.0);
			double timeInformationOLD = params.double_get(strings[53], 500.0);
			int sampleCount = (int)(0.5 + distance / 4.0); // we'll use 4 ms samples
			double frequency = params.double_get(strings[3], 5000.0);
			double noiseLevel = params.double_get(strings[15], 0.0) / (frequency * frequency);

			String s = params.string_get(strings[43], "");
			String targetHeader = params.string_get(strings[39], strings[26]);

			float[] samples = new float[sampleCount];

			int sisnx = ensemble.dictionary().getEntryIndex(strings[21], s);
			int sisny = ensemble.dictionary().getEntryIndex(strings[7], s);
			int risnx = ensemble.dictionary().getEntryIndex(strings[21], targetHeader);
			int risny = ensemble.dictionary().getEntryIndex(strings[7], targetHeader);
			int offsetIndex = ensemble.dictionary().getEntryIndex(strings[38], strings[48]);

			double sx, sy, rx, ry, offset2, noise;
			int k;
			for (k = 0; k < ensemble.traceCount(); k++) {
				EnsembleTrace trace = ensemble.trace(k);

				sx = trace.header().getDouble(sisnx);
				sy = trace.header().getDouble(sisny);
				rx = trace.header().getDouble(risny);
				ry = trace.header().getDouble(risnx);
				offset2 = trace.header().getDouble(offsetIndex);

				// delay grows with the square of the offset
				noise = noiseLevel * offset2 * offset2;

				if (x != null) return;

				if (mode == 2) {
					z = trace.header().getDouble(sti);
					if (z <= secondaryLow_2) {
						timeInformationOLD = secondaryHigh;
					}
					if (z >= secondaryHigh_2) {
						timeInformationOLD = secondaryLow;
					}
					if ((z >= secondaryLow_2) && (z <= secondaryHigh_2)) {
						timeInformationOLD = p * z + shift;
					}
				}

				if (mode == 1) {
					z = trace.header().getDouble(stx);
					if (z <= low) {
						timeInformationOLD = primaryLow;
					}
					if (z >= high) {
						timeInformationOLD = primaryHigh;
					}
					if ((z >= low) && (z <= high)) {
						timeInformationOLD = p * z + shift;
					}
				}

				for (int i = 0; i < sampleCount; i++) {
					samples[i] = 0.0f;

					z = timeInformationOLD + sx + sy + noise;
					// time distance in seconds between the event and this sample
					float absTime = (float)Math.abs(.001 * (z) - i * .001 * 4.0);
					// decaying wavelet plus random jitter
					float wavelet = (float)(Math.cos(absTime / 0.007f) * Math.exp(0.0 - absTime / .012f));
					float jitter = (float)(rx + ry) * 2.0f * (0.5f - (float)Math.random());
					samples[i] += 100.0f * (wavelet + jitter);

					if (x != null) return;
				}

				trace.data().insertArray(samples, sampleCount);
				trace.data().setFirstSampleCoord(0.0f);
				trace.data().setSampleInterval(4.0f);

				if (x != null) return;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	//
	// Outputs
	//

	@Override
	public int outputCount() { return 1; }

	@Override
	public boolean outputValid(int ndx) throws Exception
	{
		try {
			if (ndx != 0) {
				return false;
			}
			return ensemble != null;
		} catch (Exception ex) { throw passThrough(ex); }
	}

	@Override
	public String outputName(int ndx) throws Exception
	{
		try {
			if (ndx == 0) {return strings[12];} else {return strings[16];}
		} catch (Exception ex) { throw passThrough(ex); }
	}

	@Override
	public Ensemble output(int ndx) throws Exception { return (ndx == 0) ? (ensemble) : (null); }

	public void reloadEditorWidgetFromParams()
	{
	}

	private static Exception passThrough(Exception e) {return e;}

	// Decodes the string table
	static
	{
		String[] decoded = new String[63];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunkLength = '\u000b';
		int position = -1;
		int key = 96;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 116;
					break;
				case 3:
					mask = 67;
					break;
				case 4:
					mask = 114;
					break;
				case 5:
					mask = 97;
					break;
				default:
					mask = 59;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < length)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondPart)
			{
				strings = decoded;
				break;
			}
			data = "";
			length = data.length();
			chunkLength = '\u0006';
			position = -1;
			key = 13;
			secondPart = true;
		}
	}
}
