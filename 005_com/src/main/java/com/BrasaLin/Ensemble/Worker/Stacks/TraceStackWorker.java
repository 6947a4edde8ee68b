/*
 * Smooths seismic traces inside groups of an ensemble by writing into each trace the average of
 * its neighbours within a fold window, optionally after scaling each trace by a weight derived
 * from its noise level. work splits the input into groups by an integer header and sorts each
 * group. For each group of at least five traces it calls prepareTraces and then
 * smoothAcrossTraces, and the second relies on the TraceState list and interpolators the first
 * fills. A Swing editor writes fold size, a noise-weight toggle and a millisecond limit into
 * params, which the processing methods read back.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Exposes one output, the ensemble last passed to work, and acts as its own listener for the
 * editor's combo box, check box and text field.
 */
public class TraceStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	/**
	 * Indexed by trace position within the group being processed. It is shared by every group and
	 * only ever grows, so entries are reused and reset by prepareTraces.
	 */
	protected ArrayList<TraceState> traceStates;
	protected Ensemble ensemble;
	protected float[] stackBuffer;
	protected LinearLayoutWidget editorLayout;
	protected JComboBox<String> foldCombo;
	protected JCheckBox noiseWeightCheck;
	protected JTextField limitField;
	/**
	 * Holds a copy of the current trace's samples scaled by its gain. It starts at 20 floats and
	 * is replaced with a larger array when a trace does not fit.
	 */
	protected float[] weightedBuffer;
	private static final String[] STRINGS;

	// decodes the string table from two length-prefixed blobs
	static {
		String[] decoded = new String[23];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int segmentLength = 8;
		int key = 85;
		boolean lastBlob = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 28;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 72;
					break;
				case 5:
					mask = 5;
					break;
				default:
					mask = 64;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < blobLength) {
				segmentLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			segmentLength = 11;
			key = 24;
			lastBlob = true;
			pos = -1;
		}
		STRINGS = decoded;
	}

	/**
	 * Per-trace working data. active marks traces that passed the length and quality checks, and
	 * interpolator holds the gained samples that neighbours are resampled from.
	 */
	protected class TraceState { 

		public boolean active;
		public float sampleInterval;
		public float firstSampleCoord;

		public float baseWeight;
        
		public float noiseWeight;
		public float weightScale;
		public float amplitudeGain;

		public CubicTraceInterpolator interpolator;

		protected TraceState() {
			FlowMarker.Holder.get();
			active = false;
			weightScale = 1.0f;
			amplitudeGain = 1.0f;
			interpolator = new CubicTraceInterpolator();
			if (RefractionContext.current() == null) {
				FlowMarker.Holder.set(new String[4]);
			}
		}
	}

	/**
	 * Failures during setup are recorded by ExceptionMonitor instead of being thrown, so
	 * construction always completes.
	 */
	public TraceStackWorker() {
		
		try {
			traceStates = new ArrayList<TraceState>();
			ensemble = null;
			stackBuffer = null;
			weightedBuffer = new float[20];
			
			enabled = true;
			this.stringField1 = STRINGS[11];
			this.stringField2 = STRINGS[21];
			this.stringField3 = STRINGS[10];
			flag = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID() { 
		return STRINGS[15]; 
	}

	/**
	 * Every widget callback funnels into updateParamsFromWidgets with broadcasting on, so any edit
	 * is stored and announced at once.
	 */
	public void handleParameterWidgetChanged(Object source) {
		
		try {
			updateParamsFromWidgets(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public JComponent editorWidget() throws Exception {
		
		// When the marker is non-null, the combo box stops after its first item and the block
		// labelled fill is left early, so the noise check box is not created.
		String[] marker = FlowMarker.Holder.get();
		try {
			// The editor is built once and the same layout is returned on later calls.
			if (editorLayout == null) { 
				editorLayout = LinearLayoutWidget.vert(0, null);

				RefractionContext context = RefractionContext.getInstance();
				context.initialize();

				int gridRow = 0;
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);

				grid.createLabel(STRINGS[5], gridRow, 0);
				
				int fold = params.int_get(STRINGS[13], 7);
				// Maps an odd fold to a combo index. For example, fold 7 gives 7 / 2 - 1 = 2, and
				// index 2 maps back to 3 + 2 * 2 = 7 in updateParamsFromWidgets.
				int foldIndex = fold / 2 - 1;
				
				foldCombo = new JComboBox<String>();
				fill: {
					// Ten entries for folds 3, 5, ... 21, where entry i shows n = 2i + 1 together
					// with i, the half-width on each side.
					for (int i = 1; i < 11; i++) {
						int n = 2 * i + 1;
						String text = String.format(STRINGS[8], n, i);
						foldCombo.addItem(text);

						// the remaining fold/noise widgets are skipped once the marker is set
						if (marker != null) {
							break fill;
						}
					}
					foldCombo.setSelectedIndex(foldIndex);
					foldCombo.addItemListener(this);

					grid.addComponent(foldCombo, gridRow++, 1);

					noiseWeightCheck = new JCheckBox(STRINGS[2]);
					noiseWeightCheck.addActionListener(this);

					boolean inputNoise_ON = params.bool_get(STRINGS[9], true);
					noiseWeightCheck.setSelected(inputNoise_ON);

					grid.addComponent(noiseWeightCheck, gridRow++, 1);

					grid.createLabel(STRINGS[6], gridRow, 0);
				}
				
				// The stored limit is clamped to the range 50 to 2000 before display, so a stored
				// 5000 is shown as 2000.
				double msMax = params.double_get(STRINGS[17], 300.);
				msMax = Math.max(50, msMax);
				msMax = Math.min(2000, msMax);

				String s_msMax = Double.toString(msMax);
				limitField = new JTextField(s_msMax);
				limitField.addActionListener(this);

				grid.addComponent(limitField, gridRow++, 1);  

				editorLayout.addStretch(10);
			}
			
			return editorLayout;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Requires the editor to have been built, since it reads foldCombo, noiseWeightCheck and
	 * limitField directly. The flag argument only decides whether a change is broadcast.
	 */
	protected void updateParamsFromWidgets(boolean flag) { 

		try {
			int foldIndex = foldCombo.getSelectedIndex();
			int fold = 3 + 2 * foldIndex;
			params.int_put(STRINGS[22], fold);

			boolean noise_ON = noiseWeightCheck.isSelected();
			params.bool_put(STRINGS[12], noise_ON);

			// The text is parsed with the same default of 300 and the same 50 to 2000 range used
			// when the field was filled.
			double limitMS = Tools_Widget.extractDouble(limitField, 300., 50., 2000.);
			try {
				params.double_put(STRINGS[19], limitMS);
				if (flag)
					broadcast(this, STRINGS[1]);
			} catch (Exception ex) {
				throw passThrough(ex);
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		
		try {
			updateParamsFromWidgets(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			updateParamsFromWidgets(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Keeps a reference to input so that output(0) can return it. Errors are recorded in failed
	 * and errorMessage rather than thrown.
	 */
	protected void work(Ensemble input) throws Exception {
		
		String[] marker = FlowMarker.Holder.get();
		try {
			ensemble = input;
			EnsembleGroupManager g = new EnsembleGroupManager();
			g.setParentEnsemble(ensemble);
			g.prepareGroupsBasedOnInteger(STRINGS[14], STRINGS[20]);

			for (int i = 0; i < g.groups.size(); i++) {
				EnsembleGroupManager.GroupInfo info = (EnsembleGroupManager.GroupInfo) g.groups.get(i);
				Ensemble group = info.ensemble;

				// Sorting comes first so that neighbouring indices in the group are neighbouring
				// traces for the smoothing window.
				group.sortInt(0, STRINGS[0], STRINGS[3], STRINGS[0], STRINGS[4]);

				if (marker != null) {
					return;
				}

				// Groups of fewer than five traces are left unchanged.
				if (group.traceCount() >= 5) {  
					prepareTraces(group);
					smoothAcrossTraces(group);
				} 
			} 
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.failed = true;
			this.errorMessage = ex.getMessage();
		}
	}

	/**
	 * Must run after prepareTraces on the same group, because it indexes traceStates by trace
	 * position and needs prepared interpolators.
	 */
	protected void smoothAcrossTraces(Ensemble input) {
		
		String[] marker = FlowMarker.Holder.get();
		try {
			int fold = params.int_get(STRINGS[22], 3);
			// Half-width of the window, clamped to 1..10. Fold 7 gives width 3, so trace i
			// averages traces i-3 to i+3.
			int width = fold / 2;
			width = Math.max(1, width);
			width = Math.min(10, width);

			float[] scratch = new float[10]; 
			for (int i = 0; i < input.traceCount(); ++i) {
				TraceState state = traceStates.get(i);
				
				EnsembleTrace trace = input.trace(i);
				FloatArrayWrapper data = trace.data();

				if (marker != null) {
					return;
				}

				if (state.interpolator.inputValid() && data.length() > 10) {

					// scratch is resized only when the trace length changes and is zeroed for each
					// trace, because it accumulates sums.
					if (scratch.length != data.length()) {
						scratch = new float[data.length()];
					}

					for (int s = 0; s < scratch.length; ++s) {
						scratch[s] = 0;
					}

					// sum the neighbouring traces within the fold window
					int added = 0;
					// Neighbours are sampled at this trace's own sample times, t0 + n * dt,
					// through their cubic interpolators. Traces with different start times or
					// intervals are therefore aligned in time rather than by sample index.
					float t0 = data.getFirstSampleCoord_WithShifts();
					float dt = data.getSampleInterval();

					int first = i - width;
					int last = i + width;
					int k = first;

					while (k <= last) {
						// Window positions beyond either end of the group are skipped, so edge
						// traces average fewer neighbours. Inactive traces are skipped as well,
						// and the centre trace counts if it is active.
						if (k >= 0 && k < input.traceCount()) {
							TraceState neighbor = traceStates.get(k);

							if (neighbor.active && neighbor.interpolator.inputValid()) {
								
								++added;
								float hShift = 0;
								float t = t0;

								for (int ti = 0; ti < scratch.length;) {
									float val = neighbor.interpolator.interpolate(t + hShift);
									scratch[ti] += val;
									ti += 1;
									t += dt;
								}
							}
						}

						++k;
					}

					// The trace is overwritten only when at least two traces contributed, so a
					// lone trace keeps its original data. With three contributors each summed
					// sample is multiplied by 1/3.
					if (added >= 2) {
						float scale = 1.0f / added;
						for (int ti = 0; ti < scratch.length; ti += 1) {
							scratch[ti] *= scale;
						}
						
						data.insertArray(scratch, scratch.length);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Resets every TraceState to unit weights and marks a trace active only if it has more than 10
	 * samples and traceOkay() holds. Only active traces get their interpolator loaded.
	 */
	protected void prepareTraces(Ensemble input) {
		
		String[] marker = FlowMarker.Holder.get();
		try {
			boolean use_noiseWeights = params.bool_get(STRINGS[12], false);
			double sigma_multiple = params.double_get(STRINGS[7], 0.03);
			sigma_multiple = Math.max(0.01, sigma_multiple);
			sigma_multiple = Math.min(1.0, sigma_multiple);

			// The stored millisecond limit sets how many leading samples are handed to noise()
			// when noise weighting is on.
			double relWindowStart_ms = params.double_get(STRINGS[19], 300.);
			
			// create enough internal TraceState objects
			while (traceStates.size() < input.traceCount()) {
				traceStates.add(new TraceState());
				if (marker != null) {
					return;
				}
			}

			for (int i = 0; i < input.traceCount(); ++i) {

				EnsembleTrace trace = input.trace(i);
				TraceState state = traceStates.get(i);

				FloatArrayWrapper data = trace.data();
				
				state.active = false;

				state.sampleInterval = data.getSampleInterval();
				state.firstSampleCoord = data.getFirstSampleCoord_WithShifts();

				state.baseWeight = 1.0f;
				state.noiseWeight = 1.0f;
				state.weightScale = 1.0f;
				state.amplitudeGain = 1.0f;

				if (marker != null) {
					return;
				}
				
				if (data.length() <= 10) {

				} else if (!trace.traceOkay()) {

				} else {
					state.active = true;

					// make sure buffer is large enough
					if (weightedBuffer.length <= data.length()) {
						// Adds 100 spare samples so that slightly longer traces later do not force
						// another allocation.
						weightedBuffer = new float[data.length() + 100];
					}
					data.copyToArray(weightedBuffer);
					
					if (use_noiseWeights) {
						// Converts milliseconds to a sample count; for example, 300 ms at a 2 ms
						// interval gives 150 samples.
						int sampleCount = (int) (relWindowStart_ms / state.sampleInterval);
						float noiseSigma = data.noise(sampleCount);

						// The weight is the inverse square of noise plus 0.1. For example, a noise
						// sigma of 0.4 gives w = 1 / 0.5 = 2 and a weight of 4. The 0.1 bounds the
						// weight at 100 when the noise is zero.
						float w = (0.1f + noiseSigma);
						w = 1.0f / w;
						state.noiseWeight = w * w;

						state.amplitudeGain *= state.noiseWeight;
					}

					// Scales the whole buffer, including any spare tail, by the gain, which stays
					// 1 unless noise weighting is on.
					for (int ten = 0; ten < weightedBuffer.length; ten += 1) {
						weightedBuffer[ten] = weightedBuffer[ten] * state.amplitudeGain;
					}

					state.interpolator.prepareInput(weightedBuffer, state.firstSampleCoord, state.sampleInterval);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Valid only for index 0, and only after work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception {
		
		try {
			if (index != 0) {
				return false;
			}

			return ensemble != null;
		} catch (Exception ex) {
			throw passThrough(ex);
		}
	}

	public String outputName(int index) throws Exception {
		
		try {
			if (index == 0) {
				return STRINGS[18];
			}
		} catch (Exception ex) {
			throw passThrough(ex);
		}
		
		// Reached for any index other than 0.
		return STRINGS[16];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		
		try {
			if (index == 0) {  
				return ensemble;
			}
			
			return null;
		} catch (Exception ex) {
			throw passThrough(ex);
		}
	}

	public void reloadEditorWidgetFromParams() {
		
	}

	/**
	 * Does nothing until the editor exists, and stores values without broadcasting.
	 */
	@Override
	public void getParametersFromWidget() {
		
		try {
			if (editorLayout == null) {  

				return;
			}

			updateParamsFromWidgets(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		
		return true;
	}

	private static Exception passThrough(Exception ex) {
		
		return ex;
	}

}
