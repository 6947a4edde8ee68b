/*
 * Smooths each trace of an input ensemble by averaging it with its neighbouring traces, and
 * exposes a small Swing editor for the stack width, a normalize flag and a window length. The work
 * method splits the ensemble into integer-keyed groups and sorts each group. For groups of at
 * least five traces, it first runs prepareTraces to fill one TraceState per trace index, and then
 * runs smoothTraces, which reads those states back by the same index. The editor controls, and the
 * listener callbacks wired to them, all funnel into updateParameters, which writes the parameter
 * store and can broadcast the change.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.FloatArrayWrapper;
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
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	/**
	 * Lookup table indexed throughout the class for parameter keys, labels, format patterns and
	 * identifiers; it is filled once by the static initializer below.
	 */
	private static final String[] strings;

	// Decodes the packed string table: each block is a run of length-prefixed chunks,
	// every chunk XOR-masked with the block key and a 7-entry rolling mask.
	static {
		String[] decoded = new String[23];
		int count = 0;
		String[] blocks = { "", "" };
		char[] firstLengths = { '\u0018', '!' };
		int[] keys = { 71, 31 };
		int[] mask = { 84, 85, 73, 21, 87, 94, 36 };
		// Within a block, each chunk's length is read from the character just after the previous
		// chunk, and the first chunk's length comes from firstLengths.
		for (int block = 0; block < blocks.length; block++) {
			String packed = blocks[block];
			int length = packed.length();
			char chunkLength = firstLengths[block];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					chars[k] = (char) (chars[k] ^ (keys[block] ^ mask[k % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length)
					break;
				chunkLength = packed.charAt(pos);
			}
		}
		strings = decoded;
	}

	/**
	 * Per-trace working state kept in traceStates at the same index as the trace in the group
	 * being processed; the interpolator is reused from one call to the next.
	 */
	protected class TraceState {
		public boolean active;
		public float sampleInterval;
		public float firstSampleCoord;
		public float baseWeight;
		public float weight;
		public float gain;
		public float gainScale;
		public CubicTraceInterpolator interpolator;
		protected TraceState(){
			active = false;
			gain = 1;
			gainScale = 1;
			interpolator = new CubicTraceInterpolator();
		}
	}

	/**
	 * Only ever grows, so it always holds at least as many states as the largest group seen, and
	 * stale entries past the current trace count are ignored.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
	protected Ensemble outputEnsemble = null;
	protected float[] stackSums = null;

	//Editor widgets.
	protected LinearLayoutWidget editorLayout;
	protected JComboBox<String> stackCountCombo;
	protected JCheckBox normalizeCheck;
	protected JTextField windowField;
	
	/**
	 * Instance initializer gives a small starting buffer; prepareTraces replaces it with a larger
	 * one whenever a trace is at least as long.
	 */
	protected float[] sampleBuffer; {
		sampleBuffer = new float[20];
	}
	
	/**
	 * Exceptions are handed to ExceptionMonitor rather than thrown, so construction always
	 * completes.
	 */
	public StackWorker(){
		try {
			
		enabled = true;
		
		labelKey = strings[5];
		titleKey = strings[20];
		nameKey = strings[12];
		dirty = true;
		
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public String uniqueID() {
		return strings[13];
	}

	public void handleParameterWidgetChanged(Object sender) {
		try {
			updateParameters(true);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public JComponent editorWidget() throws Exception{
		
		try {
			if (editorLayout == null){
								
				editorLayout = LinearLayoutWidget.vert(0, null);
				
				RefractionProject proj = RefractionProject.getInstance();
				proj.refresh();
				
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
				//This uses a 1 based stack count, and converts to a 'real' stack count by converting to index, then multiplying by 2 then by adding one.
				int stackCount = parameters.int_get(strings[10],7);
				int stackCountCoded = stackCount / 2 - 1;
				int stackCountIndex = 0;
				grid.createLabel(strings[0],stackCountIndex,0);
				stackCountCombo = new JComboBox<String>();
				// The ten items cover real stack counts 3, 5, ... 21, and updateParameters maps a
				// selected index k back to 3 + 2k.
				for(int i = 1; i < 11; i++){
					//Add the actual stack count to the editor listing (2*n + 1). Ie: If stack is 1, actual is 3. If stack is 2, actual is 5. If stack is 3, actual is 7.
					String s = String.format(strings[18], 1 + 2*i,i);
					stackCountCombo.addItem(s);
				}
				stackCountCombo.setSelectedIndex(stackCountCoded);
				stackCountCombo.addItemListener(this);
				grid.addComponent(stackCountCombo, stackCountIndex++, 1);
				
				normalizeCheck = new JCheckBox(strings[21]);
				normalizeCheck.addActionListener(this);
				normalizeCheck.setSelected(parameters.bool_get(strings[22],true));
				grid.addComponent(normalizeCheck, stackCountIndex++, 1);
				grid.createLabel(strings[7], stackCountIndex, 0);
				double window = parameters.double_get(strings[8],300.0);
				// Clamped to the same 50 to 2000 range that updateParameters applies when reading
				// the field back.
				window = Math.max(50.0,window);
				window = Math.min(2000.0,window);
				windowField = new JTextField(Double.toString(window));
				windowField.addActionListener(this);
				grid.addComponent(windowField, stackCountIndex++, 1);
			
				editorLayout.addStretch(10);
			}
			return editorLayout;		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw (ex);
		}
	}

	//============================================================================
	//	Re-acquire all Stacker parameters based on values placed in the UI.
	//============================================================================
	protected void updateParameters(boolean broadcastChange){	
		try {
			int stackCount = 3 + 2*stackCountCombo.getSelectedIndex();
			parameters.int_put(strings[19], stackCount);

			boolean normalize = normalizeCheck.isSelected();
			parameters.bool_put(strings[6], normalize);

			double window = Tools_Widget.extractDouble(windowField, 300.0, 50.0, 2000.0);
			parameters.double_put(strings[17], window);
			
			// Passing false lets getParametersFromWidget store the values without notifying
			// listeners.
			if (broadcastChange)
				broadcast(this, strings[3]);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	//This just redirects to updateParameters
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			updateParameters(true);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	//This just redirects to updateParameters
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			updateParameters(true);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
    protected void work(Ensemble input) throws Exception {
		try {		
			// The output is the input ensemble object itself, so outputValid reports true once
			// work has been called with a non-null ensemble.
			outputEnsemble = input;
			EnsembleGroupManager groupman = new EnsembleGroupManager();
			groupman.setParentEnsemble(outputEnsemble);

			groupman.prepareGroupsBasedOnInteger(strings[14],strings[11]);
			for(int groupIndex=0;groupIndex<groupman.groups.size();groupIndex++){
				EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupman.groups.get(groupIndex);
				Ensemble group_ens = group.ensemble;
				
				group_ens.sortInt(0,strings[1],strings[16],strings[1],strings[9]);
				
				//Only groups with enough traces are prepared and smoothed.
				if (group_ens.traceCount() >= 5){
					// Must run before smoothTraces, because smoothing reads the active flag and
					// interpolator that this call sets for each trace index.
					prepareTraces(group_ens);
					smoothTraces(group_ens);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			succeeded = false;
			errorMessage = ex.getMessage();
		}
    }
    //========================================================================

    protected void smoothTraces(Ensemble ensemble){
		try {		
			//Get averaging aperture and convert it to a half-width in traces.
			int averageAperture = parameters.int_get(strings[10],3);
			// Half-width in traces, clamped to 1..10: the default of 3 gives 1, so trace i
			// averages traces i-1, i and i+1. A value of 25 gives 12, clamped to 10.
			int apertureR = (averageAperture/2);
			apertureR = Math.max(1, apertureR);
			apertureR = Math.min(10, apertureR);
			float[] sums = new float[10];
			for(int i = 0; i< ensemble.traceCount(); i++){
				TraceState mySt = traceStates.get(i);
				FloatArrayWrapper mySamples = ensemble.trace(i).data();
		
				if (mySt.interpolator.inputValid() && mySamples.length() > 10){
					if (sums.length != mySamples.length())
						sums = new float[mySamples.length()];
					for(int idx = 0; idx < sums.length; idx++){
						sums[idx] = 0;
					}
					float mySampleX = mySamples.getFirstSampleCoord_WithShifts();
					float interval = mySamples.getSampleInterval();
					//Loop over neighboring traces to create nice average sums[].
					int count = 0;
					// The window includes trace i itself when it is active, and indexes falling
					// outside the group are skipped.
					for(int neighbor = i - apertureR; neighbor <= i + apertureR; neighbor++){
						if (neighbor < 0 || neighbor >= ensemble.traceCount())
							continue;
						TraceState neighborSt = traceStates.get(neighbor);
						if (!neighborSt.active || !neighborSt.interpolator.inputValid())
							continue;
						count++;
						float fakeX = 0.0f;
						float sampleX = mySampleX;
						// Each neighbour's interpolator is sampled at this trace's own sample
						// positions, starting at its shifted first coordinate and stepping by its
						// interval, so traces with different start times still line up.
						for(int sampleID = 0; sampleID < sums.length; sampleID++){
							float smp = neighborSt.interpolator.interpolate(sampleX + fakeX);
							sums[sampleID] += smp;
							sampleX += interval;
						}
					}
					// A trace is rewritten only when at least two valid traces were averaged. With
					// one, the sum would just repeat a single trace.
					if (count >= 2){
						float inv = 1.0f / (float)count;
						for(int index = 0; index < sums.length; index++){
							sums[index] *= inv;
						}
						int sumSmps = sums.length;
						mySamples.insertArray(sums, sumSmps);
					}
				}
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
    }
    
	/**
	 * Resets every state for this group, then marks as active only traces longer than 10 samples
	 * that report traceOkay, and feeds their gain-scaled samples to the interpolator.
	 */
	protected void prepareTraces(Ensemble ensemble){
		try {
			boolean lineWeight = parameters.bool_get(strings[22],false);
			double minWeight = parameters.double_get(strings[4],0.03);
			minWeight = Math.max(0.01, minWeight);
			minWeight = Math.min(1.0, minWeight);
			double computedRatio = parameters.double_get(strings[8],300.0);
			
			// Guarantees traceStates.get(i) is valid for every trace index used here and in
			// smoothTraces.
			while(traceStates.size() < ensemble.traceCount()){
				traceStates.add(new TraceState());
			}
			for(int i = 0; i < ensemble.traceCount(); i++){
				EnsembleTrace trace = ensemble.trace(i);
				TraceState st = traceStates.get(i);
				FloatArrayWrapper data = trace.data();
				st.active = false;
				st.sampleInterval = data.getSampleInterval();
				st.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
				st.baseWeight = 1.0f;
				st.weight = 1.0f;
				st.gain = 1.0f;
				st.gainScale = 1.0f;
				if (data.length() > 10 && trace.traceOkay()){
					st.active = true;
					// The new buffer holds 100 more floats than the trace, which leaves spare room
					// for later traces of similar length.
					if (sampleBuffer.length <= data.length())
						sampleBuffer = new float[100 + data.length()];
					data.copyToArray(sampleBuffer);
					//If we're using weights 
					if (lineWeight){
						// Converts the window length into a sample count: for example, 300 with a
						// 4.0 interval gives 75 samples passed to noise.
						int smpCurveLen = (int)(computedRatio / st.sampleInterval);
						float correlationStuff = data.noise(smpCurveLen);
						// The weight is the square of 1 / (0.1 + noise). For example, a noise of
						// 0.4 gives a ratio of 2 and a weight of 4, and a noise of 0 gives a
						// weight of 100, the largest possible when noise is zero or more.
						float ratio = 1.0f / (0.1f + correlationStuff);
						st.weight = ratio * ratio;
						st.gainScale *= st.weight;
					}
					// Scales the whole buffer, not just the copied samples, so the scaled values
					// are what the interpolator and later smoothing see.
					for(int i2 = 0; i2 < sampleBuffer.length; i2++){
						sampleBuffer[i2] *= st.gainScale;
					}
					st.interpolator.prepareInput(sampleBuffer, st.firstSampleCoord, st.sampleInterval);
				}
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	
	/**
	 * Exactly one output, index 0, which is the ensemble from the last call to work.
	 */
	public int outputCount(){
		return 1;
	}
	public boolean outputValid(int index) throws Exception{
		if (index == 0){
			return (outputEnsemble != null);
		}
		return false;
	}
	public String outputName(int num) throws Exception{
		if (num == 0)
			return strings[15];
		return strings[2];
	}
	@Override
	public Ensemble output(int num) throws Exception{
		if (num == 0)
			return outputEnsemble;
		return null;
	}
	
	public void reloadEditorWidgetFromParams() {
	}
	
	@Override
	public void getParametersFromWidget() {
		try {			
			// Stops early because updateParameters reads the combo, checkbox and field, which
			// exist only after editorWidget has been built.
			if (editorLayout == null){
				return;
			}
			updateParameters(false);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
}
