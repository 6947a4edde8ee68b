/*
 * Provides an ensemble worker that suppresses noise in seismic traces with a two-dimensional FFT
 * filter, together with a Swing editor for its settings. work splits the input ensemble into
 * groups keyed by an integer header and sorts each one. For each group of at least five usable
 * traces, estimateNoise resamples every trace onto a shared 4 ms grid and zeroes windows whose
 * measured noise exceeds the threshold. work then filters the resulting sample-by-trace matrix in
 * the frequency domain, and interpolateTraces resamples the result back onto each trace's own
 * grid. Per-trace working state lives in traceStates, indexed by trace position and reused across
 * groups, while the editor widgets feed storeParameters, which writes the parameter store that
 * work reads.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Acts as a pipeline worker with one output, which is the same ensemble object that was passed to
 * work.
 */
public class FftNoiseFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	com.BrasaLin.Ensemble.Worker.QC.QualityCheck qualityCheck = new com.BrasaLin.Ensemble.Worker.QC.QualityCheck ();
	/**
	 * Marks the worker as configurable and enabled and takes its display texts from the string
	 * table; failures are logged rather than thrown.
	 */
	public FftNoiseFilterWorker ()
		{
		try	{
			configurable = true;
			displayName = strings [4];
			category = strings [16];
			description = strings [9];
			enabled = true;
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			}
		}
	@Override
	public String uniqueID()
		{
		return (strings [18]);
		}
	protected FFT_2D_Wrapper fft = new FFT_2D_Wrapper ();
	protected ArrayRenormalization renormalizer = new ArrayRenormalization ();
	/**
	 * Holds one entry per trace position in the current group; estimateNoise grows it but never
	 * shrinks it, so it can hold more entries than a later, smaller group has traces.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState> ();
	protected Ensemble filteredEnsemble = null;
	/**
	 * Scratch array for interpolateTraces, reallocated whenever the trace length changes.
	 */
	protected float[] workBuffer = null;
	public void handleParameterWidgetChanged (Object widget)
		{
		try	{
			storeParameters (true);
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			}
		}
	/**
	 * Saves widget values without broadcasting, and is skipped until the editor exists because
	 * storeParameters reads the sliders and fields directly.
	 */
	@Override
	public void getParametersFromWidget ()
		{
		try	{
			if (editorPanel == null)
				return;
			storeParameters (false);
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			}
		}
	@Override
	public boolean hasEditorWidget ()
		{
		return (true);
		}
	protected LinearLayoutWidget editorPanel;
	protected SliderWidget displaySlider;
	protected SliderWidget taperSlider;
	protected JTextField startTimeField;
	protected JTextField endTimeField;
	protected JTextField noiseWindowField;
	protected JTextField noiseThresholdField;
	/**
	 * The panel is built on the first call and cached, so later calls return the same widgets.
	 */
	@Override
	public JComponent editorWidget () throws Exception
		{
		try	{
			if (editorPanel == null)
				{
				editorPanel = LinearLayoutWidget.vert (0, null);
				RefractionProject project = RefractionProject.getInstance ();
				project.initialize ();
				String
					label,
					valueS,
					updateChecking;
				int iv;
				double dv;
				label = strings [30];
				JLabel jl = new JLabel (label);
				jl.setForeground (Color.blue);
				jl.setBorder (BorderFactory.createRaisedBevelBorder ());
				editorPanel.addComponent (jl, 0);
				updateChecking = strings [2];
				// Both sliders start from the stored value truncated to an int, defaulting to 20,
				// and are locked to the range 1 to 99.
				iv = (int) parameters.double_get (updateChecking, 20.0);
				displaySlider = new SliderWidget (this, null, strings [20], 0, iv, 1.0, 99.0);
				displaySlider.setRangeLocked (true);
				Tools_FontChanger.changeSizeOfFont (displaySlider, 0, null, true);
				editorPanel.addComponent (displaySlider, 0);
				updateChecking = strings [22];
				iv = (int) parameters.double_get (updateChecking, 20.0);
				taperSlider = new SliderWidget (this, null, strings [31], 0, iv, 1.0, 99.0);
				taperSlider.setRangeLocked (true);
				Tools_FontChanger.changeSizeOfFont (taperSlider, 0, null, true);
				editorPanel.addComponent (taperSlider, 0);
				int r;
				GridLayoutWidget gt = editorPanel.createGridLayoutWidget (3, 0);
				r = 0;
				updateChecking = strings [8];
				// Each field is seeded from its stored value with the default and limits given
				// here: start time -300 within -2000..0, end time 500 within 200..2000, noise
				// window 200 within 50..2000, and threshold 0.7 within 0.01..0.99.
				dv = parameters.double_get_range (updateChecking, -300.0, -2000.0, 0.0);
				valueS = Double.toString (dv);
				startTimeField = new JTextField (valueS);
				// Pressing Enter in any of the four fields fires actionPerformed, which stores and
				// broadcasts all values at once.
				startTimeField.addActionListener (this);
				gt.addComponent (new JLabel (strings [26]), r, 0);
				gt.addComponent (startTimeField, r++, 1, 0.0, 10.0, 1, 1);
				updateChecking = strings [11];
				dv = parameters.double_get_range (updateChecking, 500.0, 200.0, 2000.0);
				valueS = Double.toString (dv);
				endTimeField = new JTextField (valueS);
				endTimeField.addActionListener (this);
				gt.addComponent (new JLabel (strings [12]), r, 0);
				gt.addComponent (endTimeField, r++, 1, 0.0, 10.0, 1, 1);
				updateChecking = strings [0];
				dv = parameters.double_get_range (updateChecking, 200.0, 50.0, 2000.0);
				valueS = Double.toString (dv);
				noiseWindowField = new JTextField (valueS);
				noiseWindowField.addActionListener (this);
				gt.addComponent (new JLabel (strings [23]), r, 0);
				gt.addComponent (noiseWindowField, r++, 1, 0.0, 10.0, 1, 1);
				updateChecking = strings [14];
				dv = parameters.double_get_range (updateChecking, 0.7, 0.01, 0.99);
				valueS = Double.toString (dv);
				noiseThresholdField = new JTextField (valueS);
				noiseThresholdField.addActionListener (this);
				gt.addComponent (new JLabel (strings [25]), r, 0);
				gt.addComponent (noiseThresholdField, r++, 1, 0.0, 10.0, 1, 1);
				editorPanel.addStretch (10);
				}
			return (editorPanel);
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			throw (e);
			}
		}
	/**
	 * Writes every widget value back to the parameter store, reading each text field with a
	 * default and limits, and notifies listeners only when broadcastChange is true; a failure is
	 * logged and leaves the earlier puts in place.
	 */
	protected void storeParameters (boolean broadcastChange)
		{
		try	{
			String uid;
			double dv;
			uid = strings [22];
			parameters.double_put
				(uid, taperSlider.getDoubleValue ());
			uid = strings [2];
			parameters.double_put
				(uid, displaySlider.getDoubleValue ());
			uid = strings [8];
			dv = Tools_Widget.extractDouble (startTimeField, -300.0, -2000.0, 0.0);
			parameters.double_put
				(uid, dv);
			uid = strings [11];
			dv = Tools_Widget.extractDouble (endTimeField, 500.0, 200.0, 2000.0);
			parameters.double_put
				(uid, dv);
			uid = strings [0];
			dv = Tools_Widget.extractDouble (noiseWindowField, 200.0, 50.0, 2000.0);
			parameters.double_put
				(uid, dv);
			uid = strings [14];
			dv = Tools_Widget.extractDouble (noiseThresholdField, 0.2, 0.01, 0.99);
			try	{
				parameters.double_put
					(uid, dv);
				if (broadcastChange)
					broadcast
						(this, strings [7]);
				}
			 catch (Exception ex)
				{
				throw (wrapException (ex));
				}
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			}
		}
	/**
	 * Input copy used for interpolation; it is grown to 100 samples more than the trace whenever
	 * it is not strictly longer than it.
	 */
	protected float[] sampleBuffer = new float[20];
	/**
	 * Number of usable traces found by the latest estimateNoise call; work compares it with the
	 * group size.
	 */
	protected int activeTraceCount = 0;
	/**
	 * Builds the label from a fixed prefix plus a stored string parameter, and returns an empty
	 * string if anything fails.
	 */
	@Override
	public String getColumnName ()
		{
		try	{
			String
				cn,
				uid;
			cn = strings [3];
			uid = strings [19];
			cn += parameters.string_get (uid, "");
			return (cn);
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			}
		return ("");
		}
	@Override
	public void itemStateChanged (ItemEvent e)
		{
		try	{
			storeParameters (true);
			}
		 catch (Exception ex)
			{
			ExceptionMonitor.add (ex);
			}
		}
	@Override
	public void actionPerformed (ActionEvent e)
		{
		try	{
			storeParameters (true);
			}
		 catch (Exception ex)
			{
			ExceptionMonitor.add (ex);
			}
		}
	/**
	 * Per-trace scratch data shared by estimateNoise, the FFT step in work and interpolateTraces.
	 */
	protected class TraceState
		{
		public boolean			valid;					// False if trace is unusable
		public float			sampleInterval;			// Sample interval
		public float			firstSampleTime;		// First sample time
		public float			noiseLevel;				// Noise level of the interpolated window
		public float			gainE;
		public float			gainF;
		public float			gainG;
		public CubicTraceInterpolator	interpolator;	// Cubic interpolator for the trace
		public float[]			interpolatedData;		// Buffered interpolated input trace
		protected TraceState ()
			{
			super ();
			// The fields are set before the abort check, so even when a pending abort causes a
			// four-slot message to be reported and construction to end early, the state is
			// initialized.
			String abortMessage = AbortMonitor.abortReason ();
			valid = false;
			gainF = 1.0f;
			gainG = 1.0f;
			interpolator = new CubicTraceInterpolator ();
			if (abortMessage != null)
				{
				String [] message = new String [4];
				RefractionProject.report (message);
				return;
				}
			}
		};
	// Resamples the filtered window back onto each trace's own sample grid
	protected void interpolateTraces (Ensemble e)
		{
		// The abort reason is read once here, so the loop checks see only the abort state at
		// entry; a non-null value stops the loops.
		String abortMessage = AbortMonitor.abortReason ();
		try	{
			int
				tix,	// Trace index
				six;	// Sample index
			EnsembleTrace trace;
			TraceState state;
			FloatArrayWrapper d;
			for (tix = 0; tix < e.traceCount (); tix++)
				{
				trace = e.trace (tix);
				state = traceStates.get (tix);
				d = trace.data ();
				if (abortMessage != null)
					break;
				try	{
					// The buffer must match the trace length exactly, because insertArray writes
					// back workBuffer.length samples.
					if (workBuffer == null)
						workBuffer = new float [d.length ()];
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				try	{
					if (workBuffer.length != d.length ())
						workBuffer = new float [d.length ()];
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				d.copyToArray (workBuffer);
				// The filtered window becomes the interpolator's input, starting at startTime with
				// 4 ms spacing, which is the same grid estimateNoise used.
				state.interpolator.prepareInput
					(state.interpolatedData, (float) startTime, (float)(4.0f));
				for (six = 0; six < d.length (); six++)
					{
					// Each output sample is evaluated at the trace's own time; for example, a
					// first sample at -100 ms with a 2 ms interval puts sample 3 at -94 ms.
					float sampleTime = state.firstSampleTime + six
						* state.sampleInterval;
					try	{
						workBuffer [six] = state.interpolator.interpolate (sampleTime);
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					if (abortMessage != null)
						break;
					}
				d.insertArray (workBuffer, workBuffer.length);
				if (abortMessage != null)
					break;
				}
			}
		 catch (Exception ex)
			{
			ExceptionMonitor.add (ex);
			}
		}
	// Resamples each usable trace into a 4 ms window and blanks traces whose noise level exceeds the threshold
	protected void estimateNoise (Ensemble group)
		{
		String abortMessage = AbortMonitor.abortReason ();
		try	{
			int kix;	// Kill sample index
			int six;	// Input sample index
			int tix;	// Trace index
			EnsembleTrace trace;
			TraceState state;
			FloatArrayWrapper d;
			// Makes sure a TraceState exists for every trace position before the indexed get calls
			// below.
			for (;;)
				{
				try	{
					if (traceStates.size () >= group.traceCount ())
						break;
					traceStates.add (new TraceState ());
					}
				 catch (Exception e)
					{
					throw (wrapException (e));
					}
				if (abortMessage != null)
					return;
				}
			int nwsamps;
			// Converts the noise window to samples on the 4 ms grid with rounding: 200 ms gives
			// 0.5 + 50 = 50.5, truncated to 50.
			nwsamps = (int)(0.5 +
				(noiseWindow / 4.0f));
			activeTraceCount = 0;
			for (tix = 0; tix < group.traceCount (); tix++)
				{
				trace = group.trace (tix);
				state = traceStates.get (tix);
				d = trace.data ();
				try	{
					// Every per-trace field is reset on each call because the states are reused
					// across groups.
					state.valid = false;
					state.sampleInterval = d.getSampleInterval ();
					state.firstSampleTime = d.getFirstSampleCoord_WithShifts ();
					state.noiseLevel = 1.0f;
					state.gainE = 1.0f;
					state.gainF = 1.0f;
					state.gainG = 1.0f;
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				if (abortMessage != null)
					break;
				try	{
					// interpolatedData always holds exactly sampleCount samples, which is the row
					// count of the FFT matrix.
					if (state.interpolatedData == null)
						state.interpolatedData = new float [sampleCount];
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				try	{
					if (state.interpolatedData.length != sampleCount)
						state.interpolatedData = new float [sampleCount];
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				// Traces of 10 samples or fewer, or those failing traceOkay, stay invalid and are
				// not counted; work then skips the whole group.
				checkTrace: {
					try	{
						if (d.length () <= 10)
							break checkTrace;
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					try	{
						if (! trace.traceOkay ())
							break checkTrace;
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					try	{
						++activeTraceCount;
						state.valid = true;
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					try	{
						// Keeping the buffer strictly longer than the trace lets copyToArray fit;
						// for a 1000-sample trace it becomes 1100 samples.
						if (sampleBuffer.length <= d.length ())
							sampleBuffer = new float [100 + d.length ()];
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					d.copyToArray (sampleBuffer);
					state.interpolator.prepareInput
						(sampleBuffer, state.firstSampleTime, state.sampleInterval);
					for (six = 0; six < sampleCount; six++)
						{
						// Window sample six lies at startTime + 4 × six ms; for example, a start
						// of -300 gives -300, -296, -292 and so on.
						float sampleTime = (float)(startTime + (six * 4.0f));
						try	{
							state.interpolatedData [six] = state.interpolator.interpolate (sampleTime);
							}
						 catch (Exception ex)
							{
							throw (wrapException (ex));
							}
						if (abortMessage != null)
							break;
						}
					try	{
						// The noise level is measured on the resampled window, using the noise
						// window length in grid samples.
						state.noiseLevel = renormalizer.computeNoiseLevel (state.interpolatedData, nwsamps);
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					try	{
						// A trace whose noise level is above noiseThreshold has its whole window
						// zeroed but stays valid and counted, so it still enters the FFT as a zero
						// column.
						if (state.noiseLevel > noiseThreshold)
							{
							for (kix = 0; kix < sampleCount; kix++)
								{
								try	{
									state.interpolatedData [kix] = 0.0f;
									}
								 catch (Exception ex)
									{
									throw (wrapException (ex));
									}
								// On abort, the labeled break leaves this trace's block at once.
								if (abortMessage != null)
									break checkTrace;
								}
							}
						}
					 catch (Exception ex)
						{
						throw (wrapException (ex));
						}
					}
				if (abortMessage != null)
					break;
				}
			}
		 catch (Exception ex)
			{
			ExceptionMonitor.add (ex);
			}
		}
	/**
	 * These defaults are overwritten from the parameter store at the start of every work call.
	 */
	double startTime = 0.2;
	double endTime = 0.2;
	int sampleCount = 100;
	double noiseWindow = 0.2;
	double noiseThreshold = 0.2;
	/**
	 * Reports its result through workSucceeded and errorMessage: any exception is logged and
	 * clears workSucceeded instead of propagating.
	 */
	protected void work (Ensemble ensemble) throws Exception
		{
		String abortMessage = AbortMonitor.abortReason ();
		try	{
			EnsembleGroupManager gman;
			int ix;
			Ensemble e;
			filteredEnsemble = ensemble;
			String uid;
			uid = strings [24];
			// Stored percentages become fractions before being passed to the FFT filter; the
			// default 20 becomes 0.2 and 35 becomes 0.35.
			lowCutPercent = 0.01 * parameters.double_get (uid, 20.0);
			uid = strings [15];
			highCutPercent = 0.01 * parameters.double_get (uid, 35.0);
			uid = strings [13];
			startTime = parameters.double_get_range (uid, -300.0, -2000.0, 0.0);
			uid = strings [1];
			endTime = parameters.double_get_range (uid, 500.0, 200.0, 2000.0);
			// The window length in 4 ms samples comes from endTime alone, rounded: 500 ms gives
			// 0.5 + 125 = 125.5, truncated to 125.
			sampleCount = (int)(0.5 +
				(endTime / 4.0f));
			uid = strings [10];
			noiseWindow = parameters.double_get_range (uid, 200.0, 50.0, 2000.0);
			uid = strings [17];
			noiseThreshold = parameters.double_get_range (uid, 0.2, 0.01, 0.99);
			// Groups are built from an integer header key of the parent ensemble, and each group
			// is sorted before filtering.
			gman = new EnsembleGroupManager ();
			gman.setParentEnsemble (filteredEnsemble);
			gman.prepareGroupsBasedOnInteger
				(strings [29], strings [27]);
			for (ix = 0; ix < gman.groups.size (); ix++)
				{
				e = ((EnsembleGroupManager.GroupInfo) gman.groups.get (ix)).ensemble;
				try	{
					e.sortInt
						(0, strings [21], strings [32], strings [21], strings [28]);
					}
				 catch (Exception ex)
					{
					throw (wrapException (ex));
					}
				if (abortMessage != null)
					break;
				// Runs at most once and only lets break skip a group that has fewer than five
				// traces or any unusable trace.
				for (;;)
					{
					if (e.traceCount () < 5)
						break;
					estimateNoise (e);
					FFT_2D_Wrapper fft2 = new FFT_2D_Wrapper ();
					if (activeTraceCount != e.traceCount ())
						break;
					// The matrix has one row per window sample and one column per trace, so column
					// cix holds the interpolatedData of trace cix.
					fft2.setExternalDimensions (sampleCount, activeTraceCount);
					int cix;
					TraceState state;
					for (cix = 0; cix < activeTraceCount; cix++)
						{
						try	{
							state = traceStates.get (cix);
							fft2.insertColumn_Float (cix, state.interpolatedData);
							}
						 catch (Exception ex)
							{
							throw (wrapException (ex));
							}
						if (abortMessage != null)
							break;
						}
					// Forward transform, filter with the high and low cut fractions, then inverse
					// transform, after which each column is read back into its trace state before
					// resampling to the trace grid.
					fft2.forward ();
					fft2.filter (highCutPercent, lowCutPercent);
					fft2.inverse ();
					for (cix = 0; cix < activeTraceCount; cix++)
						{
						try	{
							state = traceStates.get (cix);
							fft2.getColumn_Float (cix, state.interpolatedData);
							}
						 catch (Exception ex)
							{
							throw (wrapException (ex));
							}
						if (abortMessage != null)
							break;
						}
					interpolateTraces (e);
					if (abortMessage != null)
						break;
					break;
					}
				if (abortMessage != null)
					break;
				}
			}
		 catch (Exception e)
			{
			ExceptionMonitor.add (e);
			workSucceeded = false;
			errorMessage = e.getMessage ();
			}
		}
	public int outputCount ()
		{
		return (1);
		}
	/**
	 * Only index 0 exists, and it becomes valid once work has stored the input ensemble.
	 */
	public boolean outputValid (int oix) throws Exception
		{
		try	{
			if (oix != 0)
				return (false);
			return (filteredEnsemble != null);
			}
		 catch (Exception e)
			{
			throw (wrapException (wrapException (e)));
			}
		}
	/**
	 * Index 0 gets its own name from the table; any other index gets a second, shared name.
	 */
	public String outputName (int oix) throws Exception
		{
		try	{
			if (oix == 0)
				return (strings [6]);
			}
		 catch (Exception e)
			{
			throw (wrapException (e));
			}
		return (strings [5]);
		}
	/**
	 * Returns the worked ensemble for index 0 and null for any other index.
	 */
	@Override
	public Ensemble output (int oix) throws Exception
		{
		try	{
			if (oix == 0)
				return (filteredEnsemble);
			}
		 catch (Exception e)
			{
			throw (wrapException (e));
			}
		return (null);
		}
	/**
	 * Fractions set by work from the stored percentages.
	 */
	double lowCutPercent = 0.2;
	double highCutPercent = 0.2;
	/**
	 * Text table filled by the static initializer; every display text and parameter key above is
	 * taken from it by index.
	 */
	private final static String [] strings;
	// Decodes the packed string table
	static
		{
		String [] list = new String [33];
		int count = 0;
		String packed = "";
		int packedLength = ""
			.length ();
		char chunkLength = '\u0013';
		int position = -1;
		int key = 88;
		boolean secondPart = false;
		// Each chunk's length comes from the character after the previous chunk; when the first
		// packed text ends, a second one is read with a different key, and the loop stops after
		// that second part.
		while (true)
			{
			position++;
			char [] string = packed.substring (position, position + chunkLength).toCharArray ();
			for (int index = 0; index < string.length; index++)
				{
				int mask;
				switch (index % 7)
					{
					case 0:
						mask = 113;
						break;
					case 1:
						mask = 48;
						break;
					case 2:
						mask = 83;
						break;
					case 3:
						mask = 28;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 47;
						break;
					default:
						mask = 38;
						break;
					}
				// Each character is XORed with key ^ mask, where mask cycles through seven fixed
				// values by position within the chunk.
				string [index] = (char)(string [index] ^ (key ^ mask));
				}
			list [count++] = new String (string).intern ();
			if ((position += chunkLength) < packedLength)
				{
				chunkLength = packed.charAt (position);
				continue;
				}
			if (secondPart)
				break;
			packed = "";
			packedLength = ""
				.length ();
			chunkLength = '0';
			position = -1;
			key = 126;
			secondPart = true;
			}
		strings = list;
		}
	public void reloadEditorWidgetFromParams ()
		{
		}
	/**
	 * Returns its argument unchanged, so each rethrow passes on the original exception.
	 */
	private static Exception wrapException (Exception original)
		{
		return (original);
		}
	}
