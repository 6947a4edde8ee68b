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
import com.BrasaLin.Math.NumberGenerator;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Windows.Shared.OffsetSelector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticWorker2 extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {

	protected Ensemble ensemble = null;

	// editor widget
	protected LinearLayoutWidget layout = null;
	protected OffsetSelector modeWidget;

	// parameters
	protected JTextField mode1StartField;
	protected JTextField mode1EndField;
	protected JTextField mode2StartField;
	protected JTextField mode2EndField;
	protected JTextField angleField;
	protected JTextField offsetField;
	protected JTextField mode0Field;

	protected ComboStringListWrapper primaryCombo;
	protected ComboStringListWrapper secondaryCombo;

	protected JTextField velocityField;
	protected JTextField dampingField;

	// state stuff
	protected Range_Double primaryRange = null;
	protected Range_Double secondaryRange = null;

	protected NumberGenerator generator = new NumberGenerator();

	public SyntheticWorker2() {
		// constructor
		try {
			workerGroup = strings[41];
			workerName = strings[32];
			workerDescription = strings[9];
			isSource = true;
			hasInput = false;
			hasSecondInput = false;
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public String uniqueID() {
		return strings[18];
	}

	public void handleMessenger(Messenger.Message type, Object sender, Object data) {

		// update view
		try {

			if (type == Messenger.Message.ColumnsModified || type == Messenger.Message.ProjectVersionChanged) {
				refreshComboLists();
				return;
			}

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	public void handleGenericObjectListener(Object pSender, Object pReason) {

		try {

			applyWidgetValues(true);

			// get names from combo widgets
			String s1 = primaryCombo.getSelectedString();
			String s2 = secondaryCombo.getSelectedString();

			// depending on mode, enable the appropriate start and stop fields
			int mode = modeWidget.getSelectedIndex();
			{mode1StartField.setEnabled(mode == 1);};
			{mode1EndField.setEnabled(mode == 1);};
			{mode2EndField.setEnabled(mode == 2);};
			{mode2StartField.setEnabled(mode == 2);};
			{angleField.setEnabled( (mode == 1) || (mode == 2));};
			{mode0Field.setEnabled(mode == 0);};

			params.string_put(strings[10], s1);
			params.string_put(strings[43], s2);
			broadcast(this, strings[21]);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	protected void refreshComboLists() {

		// rebuild combo lists on request.

		try {

			RefractionModel2.refresh();
			if (layout == null) {return;};
			ArrayList<String> stringList = new ArrayList<String>();

			if (AppType.isRefraction()) {
				stringList = DebugFlags.columnList(strings[26]);
			}

			Collections.sort(stringList);
			primaryCombo.setStringArray(stringList);
			stringList = DebugFlags.allColumns();

			secondaryCombo.setStringArray(stringList);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	@Override
	public void actionPerformed(ActionEvent pAction) {

		//  any widget action, accept.

		try {

			applyWidgetValues(true);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	@Override
	public void getParametersFromWidget() {

		try {
			// get parameters from widget

			applyWidgetValues(false);

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	public void applyWidgetValues(boolean pBroadcastChange) {

		// get current widget values.

		try {

			if (layout == null) {return;}; // safety

			// get selected combo items
			String s1 = primaryCombo.getSelectedString();
			String s2 = secondaryCombo.getSelectedString();

			params.int_put(strings[12], modeWidget.getSelectedIndex());
			params.string_put(strings[10], s1);
			params.string_put(strings[43], s2);
			params.double_put(strings[8], Tools_Widget.extractDouble(mode2StartField, 500.0, 200.0, 1000.0));
			params.double_put(strings[36], Tools_Widget.extractDouble(mode2EndField, 500.0, 200.0, 3000.0));
			params.double_put(strings[38], Tools_Widget.extractDouble(mode1StartField, 500.0, 200.0, 1000.0));
			params.double_put(strings[50], Tools_Widget.extractDouble(mode1EndField, 500.0, 200.0, 3000.0));
			params.double_put(strings[15], Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
			params.double_put(strings[55], Tools_Widget.extractDouble(mode0Field, 500.0, 200.0, 1000.0));
			params.double_put(strings[20], Tools_Widget.extractDouble(offsetField, 1000.0, 1000.0, 3000.0));
			params.double_put(strings[1], Tools_Widget.extractDouble(velocityField, 5000.0, 1000.0, 30000.0));
			params.double_put(strings[29], Tools_Widget.extractDouble(dampingField, 10.0, 0.0, 100.0));

			if (pBroadcastChange) {
				broadcast(this, strings[27]);
			};

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}

	}

	@Override
	public boolean hasEditorWidget() {
		// define editor widgets, if any.
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {

		// Create editor widget lazily.

		try {

			if (layout == null) {

				// create layout widget
				layout = LinearLayoutWidget.vert(3, null);

				// put in top level parameter
				double dd = 1000.0;
				double t = params.double_get(strings[20], dd);
				offsetField = new JTextField(Double.toString(t));
				offsetField.addActionListener(this);
				layout.addHorzPair(new JLabel(strings[4]), 0, offsetField, 10);

				// put in mode widget
				int mode = params.int_get(strings[12], 0);
				modeWidget = new OffsetSelector(LinearLayoutWidget.Direction.Horizontal, strings[6],
					strings[33],
					strings[2],
					strings[52]
				);
				modeWidget.setSelectedIndex(mode);
				layout.addComponent(modeWidget, 0);

				// add broadcaster, get parms.
				modeWidget.listener().addListener(this);

				// update mode
				mode = modeWidget.getSelectedIndex();

				// create components for grid widget.
				GridLayoutWidget grid = layout.createGridLayoutWidget(0, 0);

				int col = 0;

				// get parameters
				dd = 500.0;
				t = params.double_get(strings[38], dd);
				{mode1StartField = new JTextField(Double.toString(t));
				mode1StartField.addActionListener(this);
				mode1StartField.setEnabled(mode == 1);};

				dd = 500.0;
				t = params.double_get(strings[50], dd);
				{mode1EndField = new JTextField(Double.toString(t));
				mode1EndField.addActionListener(this);
				mode1EndField.setEnabled(mode == 1);};

				dd = 500.0;
				t = params.double_get(strings[36], dd);
				{mode2EndField = new JTextField(Double.toString(t));
				mode2EndField.addActionListener(this);
				mode2EndField.setEnabled(mode == 2);};

				dd = 500.0;
				t = params.double_get(strings[8], dd);
				{mode2StartField = new JTextField(Double.toString(t));
				mode2StartField.addActionListener(this);
				mode2StartField.setEnabled(mode == 2);};

				dd = 50.0;
				t = params.double_get(strings[15], dd);
				{angleField = new JTextField(Double.toString(t));
				angleField.addActionListener(this);
				angleField.setEnabled((mode == 1) || (mode == 2));};

				grid.addSimple(col++, new JLabel(strings[16]), mode1StartField);
				grid.addSimple(col++, new JLabel(strings[54]), mode1EndField);
				grid.addSimple(col++, new JLabel(strings[59]), mode2EndField);
				grid.addSimple(col++, new JLabel(strings[14]), mode2StartField);
				grid.addSimple(col++, new JLabel(strings[44]), angleField);

				dd = 500.0;
				t = params.double_get(strings[55], dd);
				{mode0Field = new JTextField(Double.toString(t));
				mode0Field.addActionListener(this);
				mode0Field.setEnabled(mode == 0);};
				grid.addSimple(col++, new JLabel(strings[17]), mode0Field);

				String s1 = params.string_get(strings[10], strings[11]);
				String s2 = params.string_get(strings[43], strings[11]);

				primaryCombo = new ComboStringListWrapper();
				primaryCombo.listener().addListener(this);
				primaryCombo.setPreferredSelected(s1);

				secondaryCombo = new ComboStringListWrapper();
				secondaryCombo.listener().addListener(this);
				secondaryCombo.setPreferredSelected(s2);

				grid.addSimple(col++, new JLabel(strings[0]), primaryCombo);
				grid.addSimple(col++, new JLabel(strings[25]), secondaryCombo);

				dd = 5000;
				double dd2 = 0.0;
				t = params.double_get(strings[1], dd);
				double t2 = params.double_get(strings[29], dd2);

				{velocityField = new JTextField(Double.toString(t));
				dampingField = new JTextField(Double.toString(t2));

				// action, transfer here.
				velocityField.addActionListener(this);
				dampingField.addActionListener(this);};

				grid.addSimple(col++, new JLabel(strings[53]), velocityField);
				grid.addSimple(col++, new JLabel(strings[42]), dampingField);

				refreshComboLists();

				layout.addStretch(10);

				// shrink the font of the editor widget
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

				// listen for messenger broadcasts.
				Messenger.singleton().addListener(this);

				// get parameters from widget, apply.
				getParametersFromWidget();

			}

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			throw ee;
		}

		return layout;
	}

	protected void work(Ensemble inputEnsemble) throws Exception {

		// any valid input will be over-written.

		try {
			ensemble = inputEnsemble;
			if (inputEnsemble.traceCount() < 1) {return;}; // no work to do.

			int ix, ix2;
			int i, k;
			double x, dT, dp, ds, offset;

			{applyWidgetValues(false);
			if (primaryRange == null) {primaryRange = DebugFlags.columnRange(strings[45], true, true);}};
			{if (secondaryRange == null) {secondaryRange = DebugFlags.columnRange(strings[7], true, true);}};

			// get widget parameters

			int mode = params.int_get(strings[3], 0);
			double vp1a_ = params.double_get(strings[58], 500.0);
			double vp1 = params.double_get(strings[60], 500.0);
			double vp2 = params.double_get(strings[47], 500.0);
			double vp2a_ = params.double_get(strings[56], 500.0);
			double angleDegrees = params.double_get(strings[37], 50.0);
			double fractionInside = Math.max(0.1, angleDegrees * 0.01);
			fractionInside = Math.min(fractionInside, 0.9);

			// linear interpolation between the inner range limits
			double span = primaryRange.range();
			double distanceToStart = fractionInside * span;
			double padPerSide = (span - distanceToStart) / 2.0;
			double p_start = primaryRange.rangeMin() + padPerSide;
			double p_end = primaryRange.rangeMax() - padPerSide;
			double p_slope = (vp2a_ - vp2) / (p_end - p_start);
			double p_b = vp2 - p_slope * p_start;

			double s_start = 0;
			double s_end = 0;
			double s_slope = 0;
			double s_b = 0;

			if (mode == 2) {

				span = secondaryRange.range();
				distanceToStart = fractionInside * span;
				padPerSide = (span - distanceToStart) / 2.0;
				s_start = secondaryRange.rangeMin() + padPerSide;
				s_end = secondaryRange.rangeMax() - padPerSide;
				s_slope = (vp1a_ - vp1) / (s_end - s_start);
				s_b = vp1 - s_slope * s_start;

			}

			// re-generate the primary and secondary keys
			ix = inputEnsemble.dictionary().getEntryIndex(strings[46], strings[48]);
			ix2 = ensemble.dictionary().getEntryIndex(strings[39], strings[22]);

			// get indices of the header entries to average
			int ixStart = ensemble.dictionary().getEntryIndex(strings[57], strings[30]);
			int ixMin = ensemble.dictionary().getEntryIndex(strings[23], strings[28]);
			int iyStart = ensemble.dictionary().getEntryIndex(strings[35], strings[30]);
			int iyMin = ensemble.dictionary().getEntryIndex(strings[5], strings[28]);

			for (i = 0; i < inputEnsemble.traceCount(); i++) {
				EnsembleTrace trace = inputEnsemble.trace(i);

				// compute average primary key value
				x = trace.header().getDouble(ixMin);
				double y = trace.header().getDouble(iyMin);
				dp = 0.5 * (x + y);
				trace.header().putDouble(ix2, dp);

				// compute average secondary key value
				x = trace.header().getDouble(ixStart);
				y = trace.header().getDouble(iyStart);
				ds = 0.5 * (x + y);
				try {
					trace.header().putDouble(ix, ds);
				} catch (Exception ff) {
					throw ff;
				}
			}

			// put data values:
			double reflectionCoeff;
			int sampleCount;

			// get widget parameters

			double traceLength = params.double_get(strings[19], 1000.0);
			double preamble_length = params.double_get(strings[61], 500.0);
			double sample_interval = 4.0;

			// starting value, kept across traces unless the mode changes it
			reflectionCoeff = preamble_length;

			sampleCount = (int) (0.5 + (traceLength / sample_interval));
			double peakVelocity = params.double_get(strings[34], 5000.0);
			double damping = params.double_get(strings[40], 0.0);
			double dampingExponent = damping / (peakVelocity * peakVelocity);
			String firstString = params.string_get(strings[51], "");
			String secondString = params.string_get(strings[13], strings[62]);

			float[] dataArray = new float[sampleCount];

			int ix3, ix4, ix5, ix6;
			ix3 = ensemble.dictionary().getEntryIndex(strings[5], firstString);
			ix4 = ensemble.dictionary().getEntryIndex(strings[23], firstString);
			ix5 = ensemble.dictionary().getEntryIndex(strings[5], secondString);
			ix6 = ensemble.dictionary().getEntryIndex(strings[23], secondString);
			int ix8 = ensemble.dictionary().getEntryIndex(strings[39], strings[49]);

			for (i = 0; i < inputEnsemble.traceCount(); i++) {

				EnsembleTrace trace = inputEnsemble.trace(i);

				double d1 = trace.header().getDouble(ix3);
				double d2 = trace.header().getDouble(ix4);
				double pre_dither2 = trace.header().getDouble(ix6);
				double pre_dither = trace.header().getDouble(ix5);
				offset = trace.header().getDouble(ix8);

				// damping term grows with the squared offset
				offset = dampingExponent * offset * offset;

				if (mode == 2) {
					dT = trace.header().getDouble(ix);
					if (dT <= s_start) {reflectionCoeff = vp1;};
					if (dT >= s_end) {reflectionCoeff = vp1a_;};
					try {
						if ((dT >= s_start) && (dT <= s_end)) {reflectionCoeff = (dT * s_slope + s_b);};
					} catch (Exception ff) {
						throw ff;
					}
				}

				if (mode == 1) {
					dT = trace.header().getDouble(ix2);
					if (dT <= p_start) {reflectionCoeff = vp2;};
					if (dT >= p_end) {reflectionCoeff = vp2a_;};
					try {
						if ((dT >= p_start) && (dT <= p_end)) {reflectionCoeff = (dT * p_slope + p_b);};
					} catch (Exception ff) {
						throw ff;
					}
				}

				// build samples
				for (k = 0; k < sampleCount; k++) {
					float small_ix;
					double big_ix;
					double event_time;

					dataArray[k] = 0;
					event_time = reflectionCoeff + d1 + d2 + offset;

					small_ix = (float) (Math.abs((0.001 * event_time) - 0.001 * k * sample_interval));
					big_ix = Math.exp(0 - small_ix / 0.012F);
					double cosie = Math.cos(small_ix / 0.007F);
					small_ix = (float) (cosie * big_ix);

					// noise level from the summed header values
					float locNoise = (float) 1.0;
					locNoise = (float) ((pre_dither2 + pre_dither)) * 2.0F * locNoise;

					small_ix = (small_ix + (locNoise * (0.5F - (float) Math.random())));
					dataArray[k] += (100.0F * small_ix);
				}

				// put data
				trace.data().insertArray(dataArray, sampleCount);
				trace.data().setFirstSampleCoord(0.0F);
				trace.data().setSampleInterval((float) sample_interval);
			}
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			workSuccess = false;
			errMess = ee.getMessage();
		}

	}

	public int outputCount() {
		return 1;
	} // we have just one output port:

	public boolean outputValid(int which) throws Exception {
		// have we been executed yet?
		try {
			if (which != 0) {return false;};
			return (ensemble != null);
		} catch (Exception ee) {
			throw ee;
		}
	}

	public String outputName(int which) throws Exception {
		try {
			if (which == 0) {return strings[24];};
		} catch (Exception ee) {
			throw ee;
		}
		return strings[31];
	}

	@Override
	public Ensemble output(int which) throws Exception {
		try {return (which == 0) ? ensemble : null;} catch (Exception ee) {throw ee;}
	}

	public void reloadEditorWidgetFromParams() {
		// widget fields are not refilled from parameters.
	}

	private static final String[] strings;

	static {
		// decode the packed string table
		String[] decoded = new String[63];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000e';
		int pos = -1;
		int salt = 1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 89;
						break;
					case 1:
						key = 90;
						break;
					case 2:
						key = 83;
						break;
					case 3:
						key = 113;
						break;
					case 4:
						key = 85;
						break;
					case 5:
						key = 127;
						break;
					default:
						key = 13;
						break;
				}
				chars[k] = (char) (chars[k] ^ (salt ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// the second packed block uses another salt
			packed = "";
			packedLength = "".length();
			partLength = '\u0004';
			pos = -1;
			salt = 4;
			lastBlock = true;
		}
		strings = decoded;
	}

}
