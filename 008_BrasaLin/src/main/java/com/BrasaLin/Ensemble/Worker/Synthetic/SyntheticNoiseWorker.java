/*
 * Fills every trace of an ensemble with a synthetic wavelet plus uniform random noise, and
 * supplies a Swing editor for the settings. The editor is built once in editorWidget. Its text
 * fields, radio group and combos all route edits through storeParameters into the inherited
 * parameters map, which work then reads back. work first writes two averaged header values per
 * trace. A second pass then picks each trace's wavelet time from one of three modes, adds a
 * quadratic shift and header-driven offsets, and writes freshly generated samples. The processed
 * ensemble is kept in a field and returned as the single output.
 */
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
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticNoiseWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
	/**
	 * Set by work and returned by output. outputValid reports false until work has been called at
	 * least once, even when that call found no traces.
	 */
	protected Ensemble				ensemble		= null;

	/**
	 * Root of the editor, and null until editorWidget runs. storeParameters and refreshComboLists
	 * return early while it is null, so runs without an open editor use the parameter values
	 * already stored.
	 */
	protected LinearLayoutWidget	layout			= null;
	protected RadioGroupWidget		modeWidget;
	protected JTextField			modeOneMin;
	protected JTextField			modeOneMax;
	protected JTextField			modeTwoMin;
	protected JTextField			modeTwoMax;
	protected JTextField			angleField;
	protected JTextField			durationField;
	protected JTextField			modeZeroValue;

	protected JTextField			decayScaleField;
	protected JTextField			dampingField;

	protected ComboStringListWrapper	firstKeyCombo;
	protected ComboStringListWrapper	secondKeyCombo;

	/**
	 * Key ranges fetched from MarkerFactory on the first work call and reused by every later call.
	 * They bound the linear ramps used in modes 1 and 2.
	 */
	protected Range_Double			firstRange		= null;
	protected Range_Double			secondRange		= null;
	protected MathHelper			spreadHelper	= new MathHelper();

	/**
	 * The flags mark the worker as a source that needs no input ensemble and has one output. Any
	 * exception here is recorded rather than thrown.
	 */
	public SyntheticNoiseWorker()
	{
		try
		{
			titleKey = labelTable[36];
			descriptionKey = labelTable[34];
			categoryKey = labelTable[11];
			enabledByDefault = true;
			multipleOutputs = false;
			requiresInput = false;
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public String uniqueID()
	{
		return labelTable[55];
	}

	/**
	 * Handle messages from Messenger.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			// Column changes or a project version change can alter the available key names, so
			// both combos are rebuilt.
			if (message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
			{
				refreshComboLists();
			}
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Handle listener messages for editor.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object arg)
	{
		try
		{
			// Values are stored and broadcast first. Then field enabling is brought in line with
			// the selected mode: mode 0 enables only the fixed value, mode 1 the first min/max
			// pair and the angle, and mode 2 the second pair and the angle.
			storeParameters(true);

			String keyOne, keyTwo;

			keyOne = firstKeyCombo.getSelectedString();
			keyTwo = secondKeyCombo.getSelectedString();

			int mode;

			mode = modeWidget.getSelectedIndex();

			modeOneMin.setEnabled(mode == 1);
			modeOneMax.setEnabled(mode == 1);
			modeTwoMax.setEnabled(mode == 2);
			modeTwoMin.setEnabled(mode == 2);

			angleField.setEnabled(mode == 1 || mode == 2);
			modeZeroValue.setEnabled(mode == 0);

			// The two combo selections are also written under these keys before a second broadcast
			// is sent.
			parameters.string_put(labelTable[52], keyOne);
			parameters.string_put(labelTable[22], keyTwo);

			broadcast(this, labelTable[45]);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected void refreshComboLists()
	{
		try
		{
			// The project is refreshed before the layout check, so this step runs even when no
			// editor exists.
			RefractionProject.refresh();

			if (layout == null) return;

			ArrayList<String> stringList = new ArrayList<String>();

			// The first combo gets sorted key names only when the application is in refraction
			// mode and is left empty otherwise. The second combo gets every key name, unsorted.
			if (AppType.isRefraction()) stringList = MarkerFactory.keyNames(labelTable[29]);

			Collections.sort(stringList);
			firstKeyCombo.setStringArray(stringList);

			stringList = MarkerFactory.allKeyNames();
			secondKeyCombo.setStringArray(stringList);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Handle listener messages for editor.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// Pressing Enter in any text field stores the values and broadcasts the change.
			storeParameters(true);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Get parameter settings from widget.
	 */
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// Stores without broadcasting, since the caller is pulling values rather than reacting
			// to an edit.
			storeParameters(false);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	public void storeParameters(boolean broadcastChanges)
	{
		try
		{
			if (layout == null) return;

			String keyOne, keyTwo;

			keyOne = firstKeyCombo.getSelectedString();
			keyTwo = secondKeyCombo.getSelectedString();

			// The mode index and both combo selections are stored as read, and each text field is
			// read through Tools_Widget.extractDouble with three numbers. The broadcast comes only
			// after every value is written, so listeners see a complete set.
			try
			{
				parameters.int_put(labelTable[59],modeWidget.getSelectedIndex());
				parameters.string_put(labelTable[50],keyOne);
				parameters.string_put(labelTable[4],keyTwo);
				parameters.double_put(labelTable[56],Tools_Widget.extractDouble(modeTwoMin, 500.0, 200.0, 1000.0));
				parameters.double_put(labelTable[42],Tools_Widget.extractDouble(modeTwoMax, 500.0, 200.0, 3000.0));
				parameters.double_put(labelTable[37],Tools_Widget.extractDouble(modeOneMin, 500.0, 200.0, 1000.0));
				parameters.double_put(labelTable[60],Tools_Widget.extractDouble(modeOneMax, 500.0, 200.0, 3000.0));
				parameters.double_put(labelTable[10], Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
				parameters.double_put(labelTable[3], Tools_Widget.extractDouble(modeZeroValue, 500.0, 200.0, 1000.0));
				parameters.double_put(labelTable[6],Tools_Widget.extractDouble(durationField, 1000.0, 1000.0, 3000.0));
				parameters.double_put(labelTable[26],Tools_Widget.extractDouble(decayScaleField, 5000.0, 1000.0, 30000.0));
				parameters.double_put(labelTable[8],Tools_Widget.extractDouble(dampingField, 10.0, 0.0, 100.0));
		
				if (broadcastChanges == true) broadcast(this, labelTable[13]);
			}
			catch(Exception ee) {throw ee;}
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	/**
	 * Supply an editor widget.
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Built only on the first call, and later calls return the same layout. After that,
			// field values are not reloaded from parameters.
			if (layout == null)
			{
				layout = LinearLayoutWidget.vert(3,null);

				double duration = parameters.double_get(labelTable[18],1000.0);
				durationField = new JTextField(Double.toString(duration));
				durationField.addActionListener(this);
				layout.addHorzPair(new JLabel(labelTable[20]), 0, durationField, 10);

				int mode = parameters.int_get(labelTable[2],0);
				modeWidget = new RadioGroupWidget(LinearLayoutWidget.Direction.Horizontal, labelTable[17],
						                                             labelTable[30],
						                                             labelTable[19],
						                                             labelTable[5]);

				modeWidget.setSelectedIndex(mode);
				layout.addComponent(modeWidget,0);

				modeWidget.listener().addListener(this);
				// Read back from the widget rather than the parameter, so the initial enabling
				// below matches what the radio group actually shows.
				mode = modeWidget.getSelectedIndex();

				GridLayoutWidget grid = layout.createGridLayoutWidget(0, 0);

				int row = 0;

				double minVal;
				double maxVal;

				minVal = parameters.double_get(labelTable[25], 500.0);
				modeOneMin = new JTextField(Double.toString(minVal));
				modeOneMin.addActionListener(this);
				modeOneMin.setEnabled(mode == 1);

				maxVal = parameters.double_get(labelTable[24], 500.0);
				modeOneMax = new JTextField(Double.toString(maxVal));
				modeOneMax.addActionListener(this);
				modeOneMax.setEnabled(mode == 1);

				minVal = parameters.double_get(labelTable[43], 500.0); 
				modeTwoMin = new JTextField(Double.toString(minVal));
				modeTwoMin.addActionListener(this);
				modeTwoMin.setEnabled(mode == 2);

				maxVal = parameters.double_get(labelTable[51], 500.0);
				modeTwoMax = new JTextField(Double.toString(maxVal));
				modeTwoMax.addActionListener(this);
				modeTwoMax.setEnabled(mode == 2);

				double angle = parameters.double_get(labelTable[44], 50.0);
				angleField = new JTextField(Double.toString(angle));
				angleField.addActionListener(this);
				angleField.setEnabled(mode == 1 || mode == 2);

				minVal = parameters.double_get(labelTable[48], 500.0); 
				modeZeroValue = new JTextField(Double.toString(minVal));
				modeZeroValue.addActionListener(this);
				modeZeroValue.setEnabled(mode == 0);

				grid.addSimple(row++, new JLabel(labelTable[61]), modeOneMin);
				grid.addSimple(row++, new JLabel(labelTable[39]), modeOneMax);
				grid.addSimple(row++, new JLabel(labelTable[38]), modeTwoMax);
				grid.addSimple(row++, new JLabel(labelTable[46]), modeTwoMin);
				grid.addSimple(row++, new JLabel(labelTable[12]), angleField);
				grid.addSimple(row++, new JLabel(labelTable[9]), modeZeroValue);

				String keyOne, keyTwo;

				keyOne = parameters.string_get(labelTable[50], labelTable[35]);
				keyTwo = parameters.string_get(labelTable[4], labelTable[54]);

				firstKeyCombo = new ComboStringListWrapper();
				firstKeyCombo.listener().addListener(this);
				// Preferred selections are set before refreshComboLists fills the lists further
				// down.
				firstKeyCombo.setPreferredSelected(keyOne);
				secondKeyCombo = new ComboStringListWrapper();
				secondKeyCombo.listener().addListener(this);
				secondKeyCombo.setPreferredSelected(keyTwo);
				grid.addSimple(row++, new JLabel(labelTable[21]), firstKeyCombo);
				grid.addSimple(row++, new JLabel(labelTable[57]), secondKeyCombo);

				double decayScale = parameters.double_get(labelTable[27], 5000.0);
				double damping = parameters.double_get(labelTable[41], 0.0);
				decayScaleField = new JTextField(Double.toString(decayScale));
				dampingField = new JTextField(Double.toString(damping));
				decayScaleField.addActionListener(this);
				dampingField.addActionListener(this);

				grid.addSimple(row++, new JLabel(labelTable[40]), decayScaleField);
				grid.addSimple(row++, new JLabel(labelTable[47]), dampingField);

				// Fills both combos now that they exist. The layout null check inside
				// refreshComboLists no longer stops it here.
				refreshComboLists();

				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);

				// Registered once, since this block runs once. Later column or version changes
				// then refresh the combos.
				Messenger.singleton().addListener(this);

				// Writes the initial field values into parameters without broadcasting.
				getParametersFromWidget();
			}

			return layout;
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
			throw ee;
		}
	}

	@Override
	protected void work(Ensemble ensemble) throws Exception
	{
		RefractionProject[] states = ProjectRegistry.projects();

		try
		{
			this.ensemble = ensemble;

			// An empty ensemble leaves all headers and samples untouched, though the ensemble is
			// still kept for output.
			if (ensemble.traceCount() < 1) return;

			// With no editor open this returns at once, so the values already in parameters are
			// used.
			storeParameters(false);

			if (firstRange == null) firstRange = MarkerFactory.keyRange(labelTable[32], true, true);

			if (secondRange == null) secondRange = MarkerFactory.keyRange(labelTable[7], true, true);

			int mode;

			double m1Min;
			double m2Min;

			double m1Max;

			double m2Max;

			double fraction;

			double rangeMin;
			double rangeMax;
			double secondMin = 0.0;
			double secondMax = 0.0;
			double width;
			double margin;

			double slope;
			double yIntercept;

			double xVal;
			double yVal;

			int keyIndex_refractionTime1;
			int keyIndex_refractionTime2;
			int keyIndex_firstKeyS;
			int keyIndex_firstKeyR;
			int keyIndex_secondKeyS;
			int keyIndex_secondKeyR;

			int keyIndex_firstComboR;
			int keyIndex_firstComboS;
			int keyIndex_secondComboR;
			int keyIndex_secondComboS;
			int keyIndex_decayHeader;

			double amplitude;
			double duration;

			String firstKey;
			String secondKey;

			int sampleCount;
			int sampleIndex;

			double sampleInterval;

			float[] samples;

			double x_span;

			double tau;
			double alphaLocal;

			int traceIndex;

			double headerVal;

			double a;
			double b;

			double firstR;
			double firstS;
			double secondS;
			double secondR;

			float timeOffset;
			float wavelet;
			float noiseLevel;
			float noise;

			EnsembleTrace trace;

			double alpha;

			boolean modeOneCalc;
			boolean modeTwoCalc;

			mode = parameters.int_get(labelTable[59],0);
			m1Min = parameters.double_get(labelTable[37], 500.0);
			m1Max = parameters.double_get(labelTable[60], 500.0);
			m2Min = parameters.double_get(labelTable[56], 500.0);
			m2Max = parameters.double_get(labelTable[42], 500.0);

			alpha = parameters.double_get(labelTable[10], 50.0);

			// The angle value is used as a percent clamped to 10 to 90, giving the share of the
			// key range kept in the middle. Example: value 50 over a range 0 to 1000 gives
			// fraction 0.5 and margin (1000-500)/2 = 250, so the ramp runs from 250 to 750.
			fraction = Math.max(0.1, 0.01*alpha);
			fraction = Math.min(fraction, 0.9);
			width = firstRange.range();
			margin = width*fraction;
			margin = (width-margin)/2.0;
			rangeMin = firstRange.rangeMin() + margin;
			rangeMax = firstRange.rangeMax() - margin;

			// The mode 1 line rises from m1Min at rangeMin to m1Max at rangeMax.
			slope = (m1Max-m1Min) / (rangeMax - rangeMin);
			yIntercept = m1Min - slope * rangeMin;

			// Mode 2 replaces slope and intercept with a falling line, from m2Max at secondMin
			// down to m2Min at secondMax. Only one mode's line is used per run, so the two modes
			// can share these variables.
			if (mode == 2)
			{
				width = secondRange.range();
				margin = width*fraction;
				margin = (width-margin)/2.0;
				secondMin = secondRange.rangeMin() + margin;
				secondMax = secondRange.rangeMax() - margin;

				slope = (m2Min-m2Max) / (secondMax - secondMin);
				yIntercept = m2Max - slope * secondMin;
			}

			keyIndex_refractionTime2 = ensemble.dictionary().getEntryIndex(labelTable[16],labelTable[58]);
			keyIndex_refractionTime1 = ensemble.dictionary().getEntryIndex(labelTable[31],labelTable[33]);
			keyIndex_secondKeyS = ensemble.dictionary().getEntryIndex(labelTable[28],labelTable[53]);
			keyIndex_firstKeyS = ensemble.dictionary().getEntryIndex(labelTable[62],labelTable[14]);
			keyIndex_secondKeyR = ensemble.dictionary().getEntryIndex(labelTable[0],labelTable[53]);
			keyIndex_firstKeyR = ensemble.dictionary().getEntryIndex(labelTable[49],labelTable[14]);

			// First pass: for each trace, the mean of two header values goes into one entry and
			// the mean of two others into another. The second pass reads these entries as the mode
			// 1 and mode 2 inputs, so this loop must finish first.
			for (traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				trace = ensemble.trace(traceIndex);

				xVal = trace.header().getDouble(keyIndex_firstKeyS);
				yVal = trace.header().getDouble(keyIndex_firstKeyR);

				a = 0.5*(xVal + yVal);

				trace.header().putDouble(keyIndex_refractionTime1,a);

				xVal = trace.header().getDouble(keyIndex_secondKeyS);
				yVal = trace.header().getDouble(keyIndex_secondKeyR);

				b = 0.5*(xVal + yVal);

				try
				{
					trace.header().putDouble(keyIndex_refractionTime2,b);
				}
				catch (Exception ee) {throw ee;}

				if (states == null) return;
			}

			duration = parameters.double_get(labelTable[6],1000.0);
			amplitude = parameters.double_get(labelTable[3],500.0);

			// The interval is fixed at 4. Example: duration 1000 gives (1000/4)+0.5, truncated to
			// 250 samples.
			sampleInterval = 4.0;
			sampleCount = (int)((duration/sampleInterval) + 0.5);

			tau = parameters.double_get(labelTable[26], 5000.0);

			alpha = parameters.double_get(labelTable[8], 0.0);
			// Damping is divided by tau squared, so the per-trace shift below equals damping times
			// (h/tau) squared. Example: damping 10, tau 5000 and a header value of 2500 give 10 ×
			// 0.25 = 2.5.
			alphaLocal = alpha / (tau*tau);

			firstKey = parameters.string_get(labelTable[50],"");
			secondKey = parameters.string_get(labelTable[4],labelTable[54]);

			// One buffer is reused for every trace, and each element is reset to zero before it is
			// filled.
			samples = new float[sampleCount];

			keyIndex_firstComboR = ensemble.dictionary().getEntryIndex(labelTable[49], firstKey);
			keyIndex_firstComboS = ensemble.dictionary().getEntryIndex(labelTable[62], firstKey);
			keyIndex_secondComboR = ensemble.dictionary().getEntryIndex(labelTable[49], secondKey);
			keyIndex_secondComboS = ensemble.dictionary().getEntryIndex(labelTable[62], secondKey);
			keyIndex_decayHeader = ensemble.dictionary().getEntryIndex(labelTable[31], labelTable[23]);

			modeOneCalc = false;
			modeTwoCalc = false;

			// Mode 0 sets neither flag, so amplitude keeps the fixed value read above for every
			// trace.
			if (mode == 1) modeOneCalc = true;
			if (mode == 2) modeTwoCalc = true;

			for (traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				trace = ensemble.trace(traceIndex);

				firstR = trace.header().getDouble(keyIndex_firstComboR);
				firstS = trace.header().getDouble(keyIndex_firstComboS);
				secondS = trace.header().getDouble(keyIndex_secondComboS);
				secondR = trace.header().getDouble(keyIndex_secondComboR);
				headerVal = trace.header().getDouble(keyIndex_decayHeader);
				a = alphaLocal*headerVal*headerVal;

				if (states == null) return;

				if (modeTwoCalc == true)
				{
					headerVal = trace.header().getDouble(keyIndex_refractionTime2);
					// The value is clamped outside the ramp and linear inside it. At the exact
					// ends the clamp and the line give the same value.
					if (headerVal <= secondMin) amplitude = m2Max;
					if (headerVal >= secondMax) amplitude = m2Min;
					if (headerVal >= secondMin && headerVal <= secondMax) amplitude = (slope*headerVal) + yIntercept;
				}

				if (modeOneCalc == true)
				{
					headerVal = trace.header().getDouble(keyIndex_refractionTime1);
					// Same clamp-and-ramp rule, on the first averaged header entry and the rising
					// mode 1 line.
					if (headerVal <= rangeMin) amplitude = m1Min;
					if (headerVal >= rangeMax) amplitude = m1Max;
					if (headerVal >= rangeMin && headerVal <= rangeMax) amplitude = (slope*headerVal) + yIntercept;
				}

				for (sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++)
				{
					samples[sampleIndex] = 0.0f;

					// The wavelet centre is the mode value plus two header values for the first
					// key plus the quadratic shift. It does not depend on sampleIndex.
					x_span = amplitude + firstR + firstS + a;

					// Both terms are scaled by 0.001, and timeOffset is this sample's distance
					// from the centre. Example: centre 500, sample 100 at interval 4 gives
					// |0.5-0.4| = 0.1.
					timeOffset = (float)Math.abs((0.001*x_span)-(sampleIndex*0.001*sampleInterval));

					// A cosine scaled by 0.007, damped by exp(-t/0.012). It is symmetric about the
					// centre because timeOffset is absolute, and it equals 1 at the centre.
					wavelet = (float)(Math.cos(timeOffset/0.007f)*Math.exp(0.0-timeOffset/0.012f));

					noiseLevel = (float)(secondS + secondR);
					// Uniform noise in (-noiseLevel, noiseLevel], since Math.random returns [0,1).
					// noiseLevel is the sum of two header values for the second key, so zero
					// headers give a noise-free wavelet.
					noise = noiseLevel*2.0f*(0.5f-(float)Math.random());

					try
					{
						// Wavelet and noise are summed before the factor of 100, so both get the
						// same gain.
						samples[sampleIndex] += 100.0f*(wavelet+noise);
					}
					catch (Exception ee) {throw ee;}
				}

				// The first sample coordinate is 0 and the stored interval is the same 4 used to
				// place samples above.
				trace.data().insertArray(samples,sampleCount);
				trace.data().setFirstSampleCoord(0.0f);
				trace.data().setSampleInterval((float)sampleInterval);
			}
		}
		catch(Exception ee)
		{
			// Failures are recorded and mark the run as failed with the exception's message,
			// instead of propagating.
			ExceptionMonitor.add(ee);
			succeeded = false;
			errorMessage = ee.getMessage();
		}
	}

	public int outputCount()
	{return 1;}

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0) return false;
			// Valid only for index 0, and only once work has stored an ensemble.
			return ensemble != null;
		}
		catch(Exception ee) {throw ee;}
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0) return labelTable[1];
		}
		catch(Exception ee) {throw ee;}
		return labelTable[15];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			// Any index other than 0 yields null.
			if (index == 0) return ensemble;
			return null;
		}
		catch(Exception ee) {throw ee;}
	}

	/**
	 * Left empty, so the editor keeps its own field values and is not refreshed from parameters
	 * after it is first built.
	 */
	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * Lookup table for every label, parameter key and dictionary name used in the class, indexed
	 * by position. It is filled once by the static block before any instance exists.
	 */
	private static final String[] labelTable;

	// Decodes the packed string table: two XOR-masked blocks, each entry preceded by its length
	static
	{
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = '\b';
		int position = -1;
		String decoded[] = new String[63];
		int decodedIndex = 0;

		char[] chars;
		int charIndex;

		int key = 93;
		boolean secondBlock = false;

		String result;

		while (true)
		{
			position++;
			chars = encoded.substring(position, position + chunkLength).toCharArray();

			for (charIndex = 0; charIndex < chars.length; charIndex++)
			{
				switch (charIndex % 7)
				{
				case 0:
					chars[charIndex] = (char)(chars[charIndex]^(key^94));
					break;
				case 1:
					chars[charIndex] = (char)(chars[charIndex]^(key^43));
					break;
				case 2:
					chars[charIndex] = (char)(chars[charIndex]^(key^110));
					break;
				case 3:
					chars[charIndex] = (char)(chars[charIndex]^(key^73));
					break;
				case 4:
					chars[charIndex] = (char)(chars[charIndex]^(key^25));
					break;
				case 5:
					chars[charIndex] = (char)(chars[charIndex]^(key^47));
					break;
				default:
					chars[charIndex] = (char)(chars[charIndex]^(key^89));
					break;
				}
			}

			result = (new String(chars)).intern();
			decoded[decodedIndex++] = result;

			position = position + chunkLength;

			// The character just after each chunk gives the length of the next chunk.
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}

			// When the first block runs out, position, chunk length and key are reset for the
			// second block. Running out the second time ends the loop.
			if (secondBlock) break;

			encoded = "";
			encodedLength = "".length();
			chunkLength = '\r';
			position = -1;
			key = 79;
			secondBlock = true;
		}

		labelTable = decoded;
	}
}
