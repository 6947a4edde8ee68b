/*
 * Smooths each trace of an ensemble by replacing it with the average of itself and up to k
 * neighbours on each side, sampling each neighbour through a cubic interpolator and, optionally,
 * at the lag of largest cross-correlation. work splits the ensemble into groups by an integer
 * header, sorts each group, and for groups of at least five traces runs prepareTraces and then
 * stackAlignedTraces. prepareTraces scales a copy of each trace by an optional header weight and
 * noise-based factor and loads it into that trace's interpolator. stackAlignedTraces then reads
 * only those interpolators and writes each average back into the trace data. The Swing editor and
 * its listeners write all widget values into params, which the next call to work reads.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorkerSupport;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ParameterFieldWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
* Ensemble worker that replaces each trace by the average of itself and its
* neighbouring traces within a moving window, optionally shifting each neighbour
* by the lag of maximum cross-correlation before summation.
*
* Before stacking, each trace may be weighted by a header value and by a
* comparative noise level. Traces are processed in groups; groups with fewer
* than five traces are left unchanged.
*/
public class AlignedStackWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener,
		ActionListener,
		ItemListener,
		GenericObjectListener.Listener
{
	/**
	 * Sets the worker's descriptive fields; any failure is recorded in ExceptionMonitor rather
	 * than thrown, so construction always completes.
	 */
	public AlignedStackWorker()
	{
		try
		{
			enabled = true;
			category = decodedStrings[23];
			name = decodedStrings[45];
			description = decodedStrings[22];
			listed = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override public String uniqueID() { return(decodedStrings[36]); }


	/**
	 * Per-trace working state, kept at the same index as the trace within the group being
	 * processed.
	 */
	protected class TraceState
	{
		/**
		 * True only when the trace has more than 10 samples and tr.traceOkay() holds; neighbours
		 * with valid false are left out of every average.
		 */
		public boolean valid;
		public float sampleInterval;
		public float firstSampleCoord;
		public float noiseLevel;
		/**
		 * 100/(threshold + noiseLevel), so a trace with a lower measured noise level gets a larger
		 * factor.
		 */
		public float qualityScale;
		public float weight;
		/**
		 * Product of the factors that apply to this trace, multiplied into the samples before they
		 * reach the interpolator, so stacked output carries these gains.
		 */
		public float gain;
		public CubicTraceInterpolator interpolator;
		/**
		 * Resampled copy of the trace on the grid -maxShift, -maxShift+stepSize, …, +maxShift;
		 * resized whenever that grid length changes.
		 */
		public float[] interpolatedSamples;

		protected TraceState()
		{
			valid = false;
			weight = 1.0f;
			gain = 1.0f;
			interpolator = new CubicTraceInterpolator();
		}
	}

	/**
	 * Run on each group before the header weight is read, when that option is on.
	 */
	EnsembleWorkerSupport qualityControl = new EnsembleWorkerSupport();
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	/**
	 * Grows to the largest group size seen and is never shrunk, so entries are reused across
	 * groups and across calls to work.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
	/**
	 * Holds the last input to work and is what output(0) returns.
	 */
	protected Ensemble ensemble = null;
	protected float[] stackBuffer = null;

	/**
	 * Any generic-object event is passed on as a broadcast from this worker.
	 */
	public void handleGenericObjectListener(Object sender, Object message) { try { broadcast(this, decodedStrings[41]); } catch(Exception ex) { ExceptionMonitor.add(ex); } }

	protected JTabbedPane editorTabs;
	protected JTextField windowEndField;
	protected JTextField windowStartField;
	protected JCheckBox enableCheckBox;
	protected JComboBox<String> windowLengthCombo;
	protected JCheckBox weightCheckBox;
	protected JTextField sampleCountField;
	protected JTextField thresholdField;
	protected JCheckBox normalizeCheckBox;

	/**
	 * Spacing used to build interpolatedSamples; no code here changes it.
	 */
	protected float stepSize = 4.0f;
	/**
	 * Half-width of the resampled grid and of the correlation range; work resets it from params on
	 * every call, so 200 holds only until then.
	 */
	protected float maxShift = 200.0f;
	protected float maxLag = 60.0f;
	protected boolean useShiftCorrection = false;
	/**
	 * Shared copy buffer for prepareTraces, grown on demand and kept between traces.
	 */
	protected float[] scratchBuffer = new float[20];

	/**
	 * Each parameter-widget change rewrites all params from the widgets and broadcasts.
	 */
	@Override public void handleParameterWidgetChanged(Object sender) { try { applyWidgetsToParameters(true); } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	/**
	 * Writes params without broadcasting; the null check matters because every widget is created
	 * together with editorTabs, and applyWidgetsToParameters dereferences them.
	 */
	@Override public void getParametersFromWidget() { try { if(editorTabs==null) return; applyWidgetsToParameters(false); } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	@Override public boolean hasEditorWidget() { return(true); }

	/**
	 * Builds the three-tab editor once and returns the same instance on later calls, loading each
	 * widget's initial value from params and clamping numeric values into range.
	 */
	@Override public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorTabs==null)
			{
				editorTabs = new JTabbedPane();

				RefractionContext ctx = RefractionContext.create();
				ctx.reset();

				LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
				ParameterFieldWidget stackSizeField = new ParameterFieldWidget(decodedStrings[49], 0, params, this, decodedStrings[27], decodedStrings[7], decodedStrings[57], decodedStrings[34]); panel.addComponent(stackSizeField, 0);
				ParameterFieldWidget stackMethodField = new ParameterFieldWidget(decodedStrings[39], 0, params, this, decodedStrings[14], decodedStrings[20], decodedStrings[57], decodedStrings[28]); panel.addComponent(stackMethodField, 0);
				LinearLayoutWidget trNumPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, decodedStrings[12], 0);

				int nTracesToUse = params.int_get(decodedStrings[32], 3);
				// Inverse of the mapping in applyWidgetsToParameters: a stored window of 7 gives
				// index 7/2-1 = 2.
				int comboIndex = nTracesToUse/2 - 1;
				windowLengthCombo = new JComboBox<String>();
				for(int k=1; k<11; k++)
				{
					// Item k-1 shows the window 1+2k with k traces per side, so index 0 is 3
					// traces and index 9 is 21.
					String s = String.format(decodedStrings[58], 1 + 2*k, k);
					windowLengthCombo.addItem(s);
				}
				windowLengthCombo.setSelectedIndex(comboIndex);
				windowLengthCombo.addItemListener(this);
				trNumPanel.addComponent(windowLengthCombo, 0);

				panel.addStretch(10);
				editorTabs.addTab(decodedStrings[53], panel);

				panel = LinearLayoutWidget.vert(0, null);
				trNumPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, decodedStrings[26], 0);

				// Clamped to [0.01, 1.0] before display, the same range prepareTraces applies when
				// it uses the value.
				double normNoiseLevel = params.double_get(decodedStrings[8], 0.03);
				normNoiseLevel = Math.max(0.01, normNoiseLevel);
				normNoiseLevel = Math.min(1.0, normNoiseLevel);
				thresholdField = new JTextField(Double.toString(normNoiseLevel));
				thresholdField.addActionListener(this);

				int nsamp = params.int_get(decodedStrings[17], 20);
				nsamp = Math.max(5,nsamp);
				nsamp = Math.min(500,nsamp);
				sampleCountField = new JTextField(Integer.toString(nsamp));
				sampleCountField.addActionListener(this);

				weightCheckBox = new JCheckBox(decodedStrings[42]);
				weightCheckBox.addActionListener(this);
				weightCheckBox.setSelected(params.bool_get(decodedStrings[13], false));
				trNumPanel.addComponent(weightCheckBox, 0);

				trNumPanel.createGapLabel(10);
				trNumPanel.addComponent(new JLabel(decodedStrings[40]), 0);
				trNumPanel.addComponent(sampleCountField, 0);

				trNumPanel.createGapLabel(10);
				trNumPanel.addComponent(new JLabel(decodedStrings[0]), 0);
				trNumPanel.addComponent(thresholdField, 0);

				trNumPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, decodedStrings[18], 0);
				normalizeCheckBox = new JCheckBox(decodedStrings[5]);
				normalizeCheckBox.addActionListener(this);
				normalizeCheckBox.setSelected(params.bool_get(decodedStrings[16], false));
				trNumPanel.addComponent(normalizeCheckBox, 0);

				panel.addStretch(10);
				editorTabs.addTab(decodedStrings[43], panel);

				double winstart = params.double_get(decodedStrings[35], 60.0);
				double winend = params.double_get(decodedStrings[33], 300.0);

				windowStartField = new JTextField(Double.toString(winstart));
				windowStartField.addActionListener(this);
				windowEndField = new JTextField(Double.toString(winend));
				windowEndField.addActionListener(this);
				panel = LinearLayoutWidget.vert(0, null);

				{
					JLabel label = new JLabel(decodedStrings[54]);
					label.setForeground(Color.red);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					panel.addComponent(label, 0);
				}

				enableCheckBox = new JCheckBox(decodedStrings[44]);
				enableCheckBox.addActionListener(this);
				enableCheckBox.setSelected(params.bool_get(decodedStrings[21], false));
				panel.addComponent(enableCheckBox, 0);

				GridLayoutWidget sgrid = panel.createGridLayoutWidget(3, 0);
				sgrid.addSimple(0, new JLabel(decodedStrings[47]), windowEndField);
				sgrid.addSimple(1, new JLabel(decodedStrings[56]), windowStartField);

				panel.addStretch(10);
				editorTabs.addTab(decodedStrings[2], panel);
				Tools_FontChanger.changeSizeOfFont(editorTabs, -2, null, true);
			}

			return(editorTabs);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Reads every widget on each call, so one change rewrites all of these params; an exception
	 * here is recorded and leaves the rest of the params unwritten.
	 */
	protected void applyWidgetsToParameters(boolean sendMessage)
	{
		try
		{
			int index = windowLengthCombo.getSelectedIndex();
			// Combo index 2 gives n = 3+4 = 7, which stackAlignedTraces turns into k = 3 traces
			// per side.
			int n = 3 + 2*index;
			params.int_put(decodedStrings[32], n);

			boolean enable = weightCheckBox.isSelected();
			params.bool_put(decodedStrings[43], enable);

			double noiseval = Tools_Widget.extractDouble(thresholdField, 0.03, 0.01, 1.0);
			params.double_put(decodedStrings[29], noiseval);

			int numsample = Tools_Widget.extractInteger(sampleCountField, 20, 10, 1000);
			params.int_put(decodedStrings[9],numsample);

			enable = normalizeCheckBox.isSelected();
			params.bool_put(decodedStrings[3], enable);

			double end = Tools_Widget.extractDouble(windowEndField, 300.0, 50.0, 500.0);
			params.double_put(decodedStrings[33], end);
			double start = Tools_Widget.extractDouble(windowStartField, 50.0, 20.0, 500.0);
			params.double_put(decodedStrings[35], start);
			enable = enableCheckBox.isSelected();
			params.bool_put(decodedStrings[21], enable);

			// Only the listener paths pass true; getParametersFromWidget updates params silently.
			if(sendMessage) broadcast(this, decodedStrings[15]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns a fixed prefix followed by the stored name, or an empty string if reading params
	 * throws.
	 */
	@Override public String getColumnName()
	{
		try
		{
			String name = params.string_get(decodedStrings[6], "");
			return(decodedStrings[46]+name);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return("");
	}

	/**
	 * Combo and text-field or checkbox events take the same path as parameter widgets.
	 */
	@Override public void itemStateChanged(ItemEvent e) { try { applyWidgetsToParameters(true); } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	@Override public void actionPerformed(ActionEvent e) { try { applyWidgetsToParameters(true); } catch(Exception ex) { ExceptionMonitor.add(ex); } }

	// Returns the lag in [-maxLag, maxLag] with the largest correlation sum between the two traces.
	protected float findBestLag(TraceState trState1, TraceState trState2)
	{
		try
		{
			// An interpolator without prepared input gives lag 0, so the neighbour is summed
			// unshifted.
			if(!trState1.interpolator.inputValid()) return(0.0f);
			if(!trState2.interpolator.inputValid()) return(0.0f);

			// Candidate lags step by 1 from -maxLag to +maxLag inclusive; with maxLag 50 that is
			// 101 lags, each summing 150 products when maxShift is 300.
			float lag_d = -maxLag;
			float bestlag = 0.0f;
			float xbest = 0.0f;
			while(lag_d<=maxLag)
			{
				float xval=0.0f;
				for(float idx = -maxShift; idx<maxShift; idx+=4.0f)
				{
					float y = trState1.interpolator.interpolate(idx);
					float x = trState2.interpolator.interpolate(idx + lag_d);
					xval += y*x;
				}

				// Strict comparison keeps the first lag reaching the maximum, and since xbest
				// starts at 0, a pair whose sums are never positive yields lag 0.
				if(xval>xbest)
				{
					xbest = xval;
					bestlag = lag_d;
				}
				lag_d+=1.0f;
			}

			return(bestlag);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return(0.0f);
	}

	protected void allocateTraceStates(Ensemble ens)
	{
		try
		{
			for(int h=0; h<ens.traceCount(); h++)
			{
				EnsembleTrace tr = ens.trace(h);
				TraceState trState = traceStates.get(h);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Must run before stackAlignedTraces on the same group: it resets every TraceState for the
	 * group and loads the interpolators that stacking reads.
	 */
	protected void prepareTraces(Ensemble ens)
	{
		try
		{
			boolean normalize = params.bool_get(decodedStrings[3], false);
			int weightindex = -9999;
			if(normalize)
			{
				qualityControl.performWork(ens);
				// The header column index is looked up only when normalisation is on; otherwise it
				// stays at -9999 and is never read.
				weightindex = ens.dictionary().getEntryIndex(decodedStrings[55], decodedStrings[11]);
			}
			boolean useweights = params.bool_get(decodedStrings[43], false);
			double nthresh = params.double_get(decodedStrings[29], 0.03);
			nthresh = Math.max(0.01, nthresh);
			nthresh = Math.min(1.0, nthresh);

			int nSampToUse = params.int_get(decodedStrings[9], 20);
			nSampToUse = Math.max(5,nSampToUse);
			nSampToUse = Math.min(500,nSampToUse);

			// With maxShift 300 and stepSize 4 this gives 75, so the grid has 1+2*75 = 151 points
			// from -300 to +300.
			int nsamp_output = (int)(maxShift/stepSize);
			nsamp_output = 1 + 2*nsamp_output;

			while(traceStates.size()<ens.traceCount()) traceStates.add(new TraceState());
			// Every field is reset before the checks, so a trace that fails them keeps unit gains
			// and valid false rather than values from an earlier group.
			for(int tridx=0; tridx<ens.traceCount(); tridx++)
			{
				EnsembleTrace tr = ens.trace(tridx);
				TraceState trState = traceStates.get(tridx);
				FloatArrayWrapper data = tr.data();
				trState.valid = false;
				trState.sampleInterval = data.getSampleInterval();
				trState.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
				trState.noiseLevel = 1.0f;
				trState.qualityScale = 1.0f;
				trState.weight = 1.0f;
				trState.gain = 1.0f;
				if(trState.interpolatedSamples==null) trState.interpolatedSamples = new float[nsamp_output];
				if(trState.interpolatedSamples.length!=nsamp_output) trState.interpolatedSamples = new float[nsamp_output];
				// Traces of 10 samples or fewer are skipped here and again in stackAlignedTraces,
				// so their data is never overwritten.
				if(data.length()>10)
				{
					if(tr.traceOkay())
					{
						trState.valid = true;

						// The strict test keeps the buffer longer than the data; growing to
						// length+100 avoids reallocating for small size increases.
						if(scratchBuffer.length<=data.length())
						{
							scratchBuffer = new float[100+data.length()];
						}

						data.copyToArray(scratchBuffer);
						// The noise estimate uses nSampToUse samples, clamped to [5, 500], and is
						// scaled by 100 so it is on the same scale as the threshold term below.
						trState.noiseLevel = 100.0f*renormalizer.computeNoiseLevel(scratchBuffer, nSampToUse);
						trState.qualityScale = (100.0f/((float)nthresh + trState.noiseLevel));

						if(normalize)
						{
							float fval = tr.header().getFloat(weightindex);
							// The 1.0e-4 term keeps the weight finite when the header value is 0,
							// capping it at 10000; a value of 0.5 gives 1/0.2501, about 4.0.
							trState.weight = 1.0f/(1.0e-4f + fval*fval);
							trState.gain *= trState.weight;
						}
						if(useweights) trState.gain *= trState.qualityScale;

						// Gain is applied to the whole buffer before prepareInput, so interpolated
						// values, and hence correlations and stacks, use the weighted trace.
						for(int idx=0; idx<scratchBuffer.length; idx++) scratchBuffer[idx] *= trState.gain;
						trState.interpolator.prepareInput(scratchBuffer, trState.firstSampleCoord, trState.sampleInterval);
						// Sample idx sits at -maxShift + idx*stepSize; with the defaults idx 150
						// lands at -300 + 600 = 300.
						for(int idx=0; idx<nsamp_output; idx++)
						{
							float x = -maxShift + (float)idx*stepSize;
							trState.interpolatedSamples[idx] = trState.interpolator.interpolate(x);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * For each trace with prepared input, it sums its neighbours sampled at the trace's own sample
	 * times and writes their mean back into the trace data.
	 */
	protected void stackAlignedTraces(Ensemble ens)
	{
		try
		{
			int nTracesToUse = params.int_get(decodedStrings[32], 3);
			// Window 7 gives k = 3; k is kept in [1, 10], so windows from 3 to 21 traces are
			// possible.
			int k = nTracesToUse/2;
			k = Math.max(1,k);
			k = Math.min(10,k);
			float[] scratchBuffer = new float[10];
			for(int tridx=0; tridx<ens.traceCount(); tridx++)
			{
				TraceState trState = traceStates.get(tridx);
				EnsembleTrace tr = ens.trace(tridx);
				FloatArrayWrapper data = tr.data();
				// This checks only the interpolator of the trace being written, not its valid
				// flag; neighbours must pass both checks.
				if(!trState.interpolator.inputValid()) continue;
				if(data.length()<=10) continue;

				if(scratchBuffer.length!=data.length()) scratchBuffer = new float[data.length()];
				for(int idx=0; idx<scratchBuffer.length; idx++) scratchBuffer[idx] = 0.0f;

				float x0 = data.getFirstSampleCoord_WithShifts();
				float dx = data.getSampleInterval();

				int nActuallyStacked = 0;

				// Near the ends the window is cut off: with k = 3, trace 0 draws on traces 0 to 3,
				// so four traces at most are averaged there.
				for(int tridx2=tridx-k; tridx2<=tridx+k; tridx2++)
				{
					if(tridx2<0) continue;
					if(tridx2>=ens.traceCount()) continue;

					TraceState trState2 = traceStates.get(tridx2);
					if(!trState2.valid) continue;
					if(!trState2.interpolator.inputValid()) continue;
					nActuallyStacked++;

					float tlag = 0.0f;
					// With shift correction on, every neighbour, including the trace itself, is
					// sampled at its own best lag against the current trace.
					if(useShiftCorrection) tlag = findBestLag(trState, trState2);

					// Sample idx of the output is taken at x0 + idx*dx + tlag on the neighbour, so
					// all neighbours are sampled at this trace's sample times.
					float x = x0;
					for(int idx=0; idx<scratchBuffer.length; idx++)
					{
						float y = trState2.interpolator.interpolate(x+tlag);
						scratchBuffer[idx] += y;
						x+=dx;
					}
				}

				// A trace with fewer than two usable traces in its window keeps its original data.
				if(nActuallyStacked<2) continue;
				float scale = 1.0f/(float)nActuallyStacked;
				for(int idx=0; idx<scratchBuffer.length; idx++) scratchBuffer[idx] *= scale;

				// Writing back while iterating is possible because neighbours are read only
				// through the interpolators, never through the trace data.
				data.insertArray(scratchBuffer, scratchBuffer.length);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Reads the run parameters, splits the input into groups by an integer header, sorts each
	 * group and processes only groups of at least five traces.
	 */
	@Override protected void work(Ensemble input_) throws Exception
	{
		try
		{
			// Stored first, so output(0) returns this ensemble even if a later step throws.
			this.ensemble = input_;

			params.int_get(decodedStrings[37], 3);
			useShiftCorrection = params.bool_get(decodedStrings[51], false);
			// maxShift and maxLag come from params on every call and replace the field defaults,
			// which change both the grid length and the lag search range.
			maxShift = (float)params.double_get(decodedStrings[52], 300.0);
			maxLag = (float)params.double_get(decodedStrings[1], 50.0);
			String primarysort = params.string_get(decodedStrings[48], decodedStrings[30]);
			String secondarysort = params.string_get(decodedStrings[19], decodedStrings[10]);
			String group_traces_by_ensemble = params.string_get(decodedStrings[50], decodedStrings[57]);
			String ch2 = params.string_get(decodedStrings[24], decodedStrings[25]);
			EnsembleGroupManager groups = new EnsembleGroupManager();
			groups.setParentEnsemble(ensemble);
			groups.prepareGroupsBasedOnInteger(group_traces_by_ensemble, ch2);

			for(int gidx=0; gidx<groups.groupList.size(); gidx++)
			{
				Ensemble group = ((EnsembleGroupManager.GroupInfo)groups.groupList.get(gidx)).ensemble;
				// Sorting before stacking fixes which traces count as neighbours, since the window
				// is taken by position in the sorted group.
				group.sortInt(0, primarysort, secondarysort, decodedStrings[57], decodedStrings[38]);

				// Smaller groups pass through unchanged.
				if(group.traceCount()>=5)
				{
					prepareTraces(group);
					stackAlignedTraces(group);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			// Any failure marks the run as failed and keeps the exception message for the caller.
			workOkay = false;
			errorMessage = e.getMessage();
		}
	}

	/**
	 * A single output, which is the input ensemble processed in place.
	 */
	@Override public int outputCount() { return(1); }
	/**
	 * Output 0 is valid once work has stored an ensemble; other indices are never valid.
	 */
	@Override public boolean outputValid(int k) throws Exception { try { if(k!=0) return(false); return(ensemble!=null); } catch(Exception e) { throw e; } }
	@Override public String outputName(int which) throws Exception { try { if(which ==0) return(decodedStrings[31]); } catch(Exception e) { throw e; } return(decodedStrings[4]); }
	@Override public Ensemble output(int which) throws Exception { try { if(which ==0) return(ensemble); } catch(Exception e) { throw e; } return(null); }
	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * stringCache is first set during class initialisation, to a fresh three-entry array.
	 */
	public static void setStringTable(String[] stringTable)
	{
		stringCache = stringTable;
	}

	public static String[] getStringTable()
	{
		return stringCache;
	}

	private static String[] stringCache;
	private static final String[] decodedStrings;

	// Decodes the class's string table.
	static
	{
		// Built once when the class loads; every label, name and parameter key in this class is
		// read from the resulting 59-entry table by index.
		String[] strings = new String[59];
		int stringIndex = 0;
		String[] stringTable = new String[3];
		String encodedString = "";
		int encodedLength = ""
				.length();
		setStringTable(stringTable);
		char chunkSize = '#';
		int offset = -1;

		outer:
		while(true)
		{
			int key = 95;
			offset++;
			String chunk = encodedString.substring(offset, offset + chunkSize);
			int pass = -1;
			while(true)
			{
				int currentPass = pass;
				char[] charArray = chunk.toCharArray();
				int charArrayLength = charArray.length;
				int currentKey = key;
				int charIndex = 0;
				while(true)
				{
					if(charArrayLength <= charIndex)
					{
						String finalString = new String(charArray).intern();
						switch(currentPass)
						{
							case 0:
								strings[stringIndex++] = finalString;
								if((offset += chunkSize) < encodedLength)
								{
									chunkSize = encodedString.charAt(offset);
									break;
								}
								decodedStrings = strings;
								break outer;
							default:
								strings[stringIndex++] = finalString;
								if((offset += chunkSize) < encodedLength)
								{
									chunkSize = encodedString.charAt(offset);
									continue outer;
								}
								encodedString = "";
								encodedLength = ""
										.length();
								chunkSize = '\b';
								offset = -1;
								break;
						}
						key = 59;
						offset++;
						chunk = encodedString.substring(offset, offset + chunkSize);
						pass = 0;
						break;
					}
					char currentChar = charArray[charIndex];
					int mask;
					switch(charIndex % 7)
					{
						case 0:
							mask = 85;
							break;
						case 1:
							mask = 36;
							break;
						case 2:
							mask = 114;
							break;
						case 3:
							mask = 6;
							break;
						case 4:
							mask = 74;
							break;
						case 5:
							mask = 95;
							break;
						default:
							mask = 93;
							break;
					}
					charArray[charIndex] = (char)(currentChar ^ (currentKey ^ mask));
					charIndex++;
				}
			}
		}
	}
}
