/*
 * Replaces the sample data of every trace in an ensemble with generated values: weak random noise
 * plus one damped cosine pulse per layer, placed at a time computed from the trace's offset and
 * angle headers and that layer's parameters. editorWidget builds a center-frequency field and a
 * five-row grid of text fields. Pressing Enter in any of them runs applyParameters, which reads
 * the entries into parameters and broadcasts a change. work reads parameters back and rewrites the
 * traces in place, and that same ensemble is the single output. applyParameters stores nothing
 * until the editor has been built.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.NumericHelper;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Generates a synthetic wavelet ensemble
 *
 */
public class SyntheticWaveletWorker2 extends EnsembleWorker_Base implements ActionListener {

	/**
	 * Ensemble last passed to work, rewritten in place and returned as output 0; outputValid stays
	 * false until work has run.
	 */
	protected Ensemble inputEnsemble = null;
	/**
	 * Built lazily by editorWidget; while null, applyParameters returns at once.
	 */
	protected LinearLayoutWidget editorLayout = null;
	/**
	 * Each list holds LAYER_COUNT fields, and index i is layer i's row in the grid.
	 */
	protected ArrayList<JTextField> velocityFields;
	protected ArrayList<JTextField> frequencyFields;
	protected ArrayList<JTextField> amplitudeFields;
	protected ArrayList<JTextField> phaseFields;
	protected ArrayList<JTextField> dampingFields;
	protected JTextField centerFrequencyField;
	/**
	 * Sets both the number of grid rows and the number of pulses added to each trace.
	 */
	protected static final int LAYER_COUNT = 5;
	protected NumericHelper numericHelper = new NumericHelper();
	/**
	 * Filled once by the static block; labels, keys and identifiers below are read from it by
	 * index.
	 */
	private static final String[] stringTable;

	//# decode the string table
	static
	{
		String[] table = new String[19];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		// Each pass takes one chunk whose length is the character just before it, then advances
		// past the chunk to read the next length.
		decode: while (true)
		{
			int key = 83;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int k = 0;
				while (true)
				{
					if (chars.length <= k)
					{
						String decoded = new String(chars).intern();
						// Stage -1 marks the first source (key 83); when it is used up the
						// variables are reset for a second source with key 104 and stage 0, whose
						// end leaves the loop.
						switch (stage)
						{
							case 0:
								table[count++] = decoded;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								break decode;
							default:
								table[count++] = decoded;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue decode;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\r';
								position = -1;
								break;
						}
						key = 104;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (k % 7)
					{
						case 0:
							mask = 54;
							break;
						case 1:
							mask = 100;
							break;
						case 2:
							mask = 16;
							break;
						case 3:
							mask = 103;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 34;
							break;
						default:
							mask = 56;
							break;
					}
					// Each character is XORed with the current key combined with a mask that
					// cycles with period 7 over the character's position.
					chars[k] = (char) (chars[k] ^ (key ^ mask));
					k++;
				}
			}
		}
		stringTable = table;
	}

	/**
	* constructor
	*/
	public SyntheticWaveletWorker2()
	{
		try {
			// Exceptions here are logged to ExceptionMonitor, not propagated.
			workerName = stringTable[10];
			workerCategory = stringTable[17];
			workerDescription = stringTable[6];
			enabled = true;
			busy = false;
			cancelled = false;
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
		}
	}

	@Override
	public String uniqueID()
	{
		return stringTable[15];
	}

	/**
	* @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	*/
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try {
			// User edits take this path, the only one that notifies listeners.
			applyParameters(true);
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try {
			// Same read as an edit but without a broadcast; also called at the end of
			// editorWidget.
			applyParameters(false);
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
		}
	}

	public void applyParameters(boolean notifyWorkerListeners)
	{
		try {
			if (editorLayout == null)
				return;

			parameters.double_put(stringTable[14], Tools_Widget.extractDouble(centerFrequencyField, 3000, 1000, 6000));

			double lastVelocity = 500;
			for (int i = 0; i < LAYER_COUNT; i++)
			{
				// Layer i's arguments derive from the previous layer's velocity: if layer 0 reads
				// 5000, layer 1 gets 5100, 5010 and 10000.
				double v = Tools_Widget.extractDouble(velocityFields.get(i), lastVelocity + 100, lastVelocity + 10, lastVelocity + 5000);
				double f = Tools_Widget.extractDouble(frequencyFields.get(i), 400, 10, 5000);
				double a = Tools_Widget.extractDouble(amplitudeFields.get(i), 0, -2, 2);
				double p = Tools_Widget.extractDouble(phaseFields.get(i), 0, -360, 360);
				double d = Tools_Widget.extractDouble(dampingFields.get(i), 0, 0, 20);

				// lastVelocity carries into the next iteration's arguments, so layers are
				// processed in order.
				parameters.double_put(i + "", v); lastVelocity = v;
				parameters.double_put(i + "", f);
				parameters.double_put(i + "", a);
				parameters.double_put(i + "", p);
				parameters.double_put(i + "", d);
			}

			if (notifyWorkerListeners)
				broadcast(this, stringTable[0]);
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
		}
	}

	@Override
	public boolean hasEditorWidget() { return true; }


	@Override
	public JComponent editorWidget() throws Exception
	{
		try {
			if (editorLayout == null)
			{
				// Built only once; later calls return the cached component.
				editorLayout = LinearLayoutWidget.vert(3, null);

				{
					double c = parameters.double_get(stringTable[14], 3000);
					centerFrequencyField = new JTextField(Double.toString(c));
					centerFrequencyField.addActionListener(this);
					editorLayout.addHorzPair(new JLabel(stringTable[2]), 0, centerFrequencyField, 10);
				}

				velocityFields = new ArrayList<JTextField>();
				frequencyFields = new ArrayList<JTextField>();
				amplitudeFields = new ArrayList<JTextField>();
				phaseFields = new ArrayList<JTextField>();
				dampingFields = new ArrayList<JTextField>();
				for (int i = 0; i < LAYER_COUNT; i++)
				{
					//# get values
					double v = parameters.double_get(i + "", 5000 + 500 * i);
					double f = parameters.double_get(i + "", 500 + 300 * i);

					//# create widgets
					velocityFields.add(new JTextField(Double.toString(v)));
					frequencyFields.add(new JTextField(Double.toString(f)));
					// The int constructor sets a column count, so these fields start empty.
					amplitudeFields.add(new JTextField(0));
					phaseFields.add(new JTextField(0));
					dampingFields.add(new JTextField(0));
				}

				//# create table
				{
					// Header row first, then one row per layer with columns in the same order as
					// the lists.
					GridLayoutWidget g = editorLayout.createGridLayoutWidget(0, null, 0);
					int row = 0;
					g.addSimple(row++, new JLabel(stringTable[1]), new JLabel(stringTable[4]), new JLabel(stringTable[18]), new JLabel(stringTable[9]), new JLabel(stringTable[8]));

					for (int i = 0; i < LAYER_COUNT; i++)
					{
						velocityFields.get(i).addActionListener(this);
						frequencyFields.get(i).addActionListener(this);
						amplitudeFields.get(i).addActionListener(this);
						phaseFields.get(i).addActionListener(this);
						dampingFields.get(i).addActionListener(this);
						g.addSimple(row++, velocityFields.get(i), frequencyFields.get(i), amplitudeFields.get(i), phaseFields.get(i), dampingFields.get(i));
					}

					editorLayout.addStretch(10);
				}

				//# font size
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
				// Syncs parameters with the fields just shown; it works because editorLayout is
				// already non-null.
				getParametersFromWidget();
			}

			return editorLayout;
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
			// Unlike the other methods, the failure is rethrown after logging.
			throw inDebugMode;
		}
	}

	/**
	 * With damping 0 the result is 1000·sqrt(f²·1e-6 + offset²/velocity²): f 1000, offset 0,
	 * velocity 2000 gives 1000. The 1.0E-20 keeps the denominator nonzero when the other terms
	 * vanish.
	 */
	protected double computeVelocity( double frequency, double offset, double velocity, double damping)
	{
		//# square inputs
		frequency *= 0.000001 * frequency;
		offset *= offset;
		velocity *= velocity;

		double temp = frequency * velocity;
		double v = frequency + (offset - 2.0 * damping * offset*offset / (1.0E-20+ temp + (1 + 2.0 * damping) * offset))/ velocity;
		if (v > 0)
			return 1000 * Math.sqrt(v);
		else if (!RefractionContext.isActive())
		{
			SyntheticSupport.reportState(new int[5]);
		}
		return 0;
	}

	protected void work(Ensemble en)  throws Exception
	{
		try {
			inputEnsemble = en;

			// An empty ensemble is kept unchanged, yet output 0 becomes valid.
			if (en.traceCount() < 1)
				return;

			applyParameters(false);

			double centerFrequency = parameters.double_get(stringTable[7], 3000);
			double dt = 4.0;
			// Rounded sample count: 3000 / 4 gives 750 samples; 1001 gives 250.
			int n = (int) (0.5 + centerFrequency / dt);
			// One buffer serves all traces and is refilled with noise at the start of each.
			float[] d = new float[n];
			// Unseeded, so the noise differs on every run.
			Random random = new Random();

			//# locate headers
			int offsetIndex = en.dictionary().getEntryIndex(stringTable[3], stringTable[5]);
			int angleIndex = en.dictionary().getEntryIndex(stringTable[13], stringTable[11]);

			//# generate traces
			for (int traceIndex = 0; traceIndex < en.traceCount(); traceIndex++)
			{
				for (int i = 0; i < n; i++)
					d[i] = (float) 0.40 * (0.5f - (float) random.nextDouble());

				//# get header information
				EnsembleTrace trace = en.trace(traceIndex);
				double offset = trace.header().getDouble(offsetIndex);
				double angle = trace.header().getDouble(angleIndex);

				for (int layer = 0; layer < LAYER_COUNT; layer++)
				{
					double damping = parameters.double_get(layer + "", 0);
					double velocity = parameters.double_get(layer + "", 5000 + 500 * layer);
					double frequency = 0.001 * parameters.double_get(layer + "", 1000);
					double phase = parameters.double_get(layer + "", 0);
					double anisotropy = parameters.double_get(layer + "", 0);
					//# update slowness based on anisotropy
					{
						// Phase is converted from degrees, while angle is used as read. With
						// anisotropy 0, vf = vs = velocity, the sum is 1/velocity², and velocity
						// comes out unchanged.
						double p = phase * Math.PI / 180;
						double vf = velocity * (1 + 0.01 * anisotropy);
						double vs = velocity * (1 - 0.01 * anisotropy);
						double temp = Math.cos(p - angle) / vf;
						double vel = temp * temp + Math.sin(p - angle) * Math.sin(p - angle) / (vs * vs);
						velocity = 1.0 / Math.sqrt(vel);
					}
					//# adjust input values
					double time = 0.001 * computeVelocity(1000 * frequency, offset, velocity, damping);
					for (int i = 0; i < n; i++)
					{
						// t is the distance from the pulse time, so each pulse is symmetric, peaks
						// at 5 when t is 0, and its envelope falls to 1/e by t 0.012.
						float t = (float) Math.abs(time - i * 0.001 * dt);
						d[i] += 5.0f * (float) (Math.cos(t / 0.007f) * Math.exp(- t / 0.012f));
					}
				}

				// The buffer becomes the trace's samples, spaced dt apart and starting at 0.
				trace.data().insertArray(d, n);
				trace.data().setSampleInterval((float) dt);
				trace.data().setFirstSampleCoord(0.0f);
			}
		} catch (Exception inDebugMode) {
			ExceptionMonitor.add(inDebugMode);
			// Failures mark the worker unsuccessful and keep the message instead of propagating.
			succeeded = false; errorMessage = inDebugMode.getMessage();
		}
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int i) throws Exception
	{
		switch (i)
		{
			// True once work has been called, even when it returned early.
			case 0: return (inputEnsemble != null);
			default: return false;
		}
	}

	public String outputName(int i) throws Exception
	{
		switch (i)
		{
			case 0: return stringTable[12];
			default: return stringTable[16];
		}
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		switch (index)
		{
			case 0: return inputEnsemble;
			default: return null;
		}
	}
	/**
	 * Empty, so fields are not refreshed when parameters change elsewhere.
	 */
	public void reloadEditorWidgetFromParams() { }

}
