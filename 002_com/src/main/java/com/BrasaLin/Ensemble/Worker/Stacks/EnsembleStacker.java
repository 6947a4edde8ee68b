/*
 * Averages each trace with its neighbours inside groups of an ensemble, resampling each neighbour
 * onto the centre trace's sample times and writing the result back into that trace. work splits
 * the input ensemble into integer-keyed groups and sorts each one. Groups with at least five
 * traces then get prepareTraces, which fills the shared traceStates list with weighted
 * interpolators, followed by stackNeighbors, which reads those states. An editor panel writes its
 * size, noise-weight and spacing choices into parameters through saveParams. The single output is
 * the input ensemble, modified in place.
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
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EnsembleStacker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * Per-trace record filled by prepareTraces: usable marks traces longer than 10 samples that
	 * pass traceOkay, and interpolator holds the weighted samples that neighbours are read from.
	 */
	protected class TraceState
	{
		public boolean usable = false;
		public float sampleInterval;
		public float firstSampleCoord;
		public float baseScale;
		public float noiseWeight;
		public float gainFactor = 1;
		/**
		 * Product of the factors applied to the samples before interpolation; it stays 1 unless
		 * noise weighting sets it to noiseWeight.
		 */
		public float weight = 1;
	
		public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
	}
	
	/**
	 * Indexed by trace position within the current group and reused across groups; it grows to the
	 * largest group seen, and loops stop at traceCount, so leftover entries past the current group
	 * are not read.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
	
	/**
	 * Set by work and handed out as output 0, so outputValid stays false until work has run.
	 */
	protected Ensemble inputEnsemble = null;
	
	protected float[] stackBuffer = null;
	
	protected LinearLayoutWidget editorLayout;
	protected JComboBox<String> sizeCombo;
	protected JCheckBox noiseWeightCheckBox;
	protected JTextField spacingField;
	
	/**
	 * Scratch copy of one trace; whenever its length is not greater than the trace's, it is
	 * regrown to 100 more than the trace length, so copyToArray always has room.
	 */
	protected float[] workBuffer = new float[20];
	
	public EnsembleStacker()
	{
		try 
		{
			hasParams = true;
			title = stringTable[22];
			group = stringTable[17];
			key = stringTable[15];
			hasOutputs = true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public String uniqueID() {
		return stringTable[14];
	}
	
	@Override
	public void handleParameterWidgetChanged(Object sender) {
		try
		{
			saveParams(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try
		{
			if (editorLayout == null)
			{
				editorLayout = LinearLayoutWidget.vert(0, null);
		
				RefractionSession rs = RefractionSession.instance();
				rs.initialize();
	
				GridLayoutWidget gl = editorLayout.createGridLayoutWidget(3, 0);
	
				int r = 0;
	
				gl.createLabel(stringTable[20], r, 0);
	
				// With the default 7, index is 7/2-1 = 2, the third entry, whose size is 1+3*2 =
				// 7.
				int defaultSize = parameters.int_get(stringTable[8], 7);
	
				int index = defaultSize / 2 - 1;
	
				sizeCombo = new JComboBox<>();
	
				// Entries give odd sizes 3, 5, ... 21 at indices 0 to 9, the inverse of the
				// 3+2*index mapping in saveParams.
				for(int i=1;i<11;i++) {
					int size = 1 + i * 2;
					String s = String.format(stringTable[2], size, i);
					sizeCombo.addItem(s);
				}
	
				sizeCombo.setSelectedIndex(index);
				sizeCombo.addItemListener(this);
	
				gl.addComponent(sizeCombo, r++, 1);
	
				noiseWeightCheckBox = new JCheckBox(stringTable[19]);
				noiseWeightCheckBox.addActionListener(this);
				noiseWeightCheckBox.setSelected(parameters.bool_get(stringTable[1], true));
				
				gl.addComponent(noiseWeightCheckBox, r++, 1);
				
				gl.createLabel(stringTable[11], r, 0);
				
				double spacing = parameters.double_get(stringTable[9], 300);
				// Clamped to the same 50 to 2000 range, with the same default of 300, that
				// saveParams passes to extractDouble.
				spacing = Math.max(50, spacing);
				spacing = Math.min(2000, spacing);
				
				spacingField = new JTextField(Double.toString(spacing));
				spacingField.addActionListener(this);
				
				gl.addComponent(spacingField, r++, 1);
	
				editorLayout.addStretch(10);
	
			}
		
			return editorLayout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	protected void saveParams(boolean broadcast)
	{
		try
		{
			// Index 0 maps to size 3 and index 9 to size 21.
			int size = 3 + 2 * sizeCombo.getSelectedIndex();
			
			parameters.int_put(stringTable[4], size);
			
			boolean noiseWeighting = noiseWeightCheckBox.isSelected();
			parameters.bool_put(stringTable[3], noiseWeighting);
			
			double spacing = Tools_Widget.extractDouble(spacingField, 300, 50, 2000);
			parameters.double_put(stringTable[0], spacing);
			
			// Widget listeners pass true; getParametersFromWidget passes false, so it only stores
			// the values.
			if (broadcast) {
				broadcast(this, stringTable[10]);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void reloadEditorWidgetFromParams() {
	
	}

	@Override
	public void getParametersFromWidget() {
		try
		{
			// saveParams reads the combo, checkbox and field, which exist only after editorWidget
			// has built them.
			if (editorLayout == null){
				return;
			}
		
			saveParams(false);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	/**
	 * Swing reports both the deselected and the selected item, so one combo change runs saveParams
	 * twice.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		try
		{
			saveParams(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try
		{
			saveParams(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	protected void work(Ensemble ens) throws Exception {

		try {
			this.inputEnsemble = ens;
			
			EnsembleGroupManager groups = new EnsembleGroupManager();
			groups.setParentEnsemble(inputEnsemble);
			groups.prepareGroupsBasedOnInteger(stringTable[16], stringTable[13]);
			
			for(int gi=0;gi<groups.groups.size();gi++) {
				Ensemble gens = ((EnsembleGroupManager.GroupInfo) groups.groups.get(gi)).ensemble;
				
				// sort the traces of this group.
				gens.sortInt(0, stringTable[18], stringTable[12], stringTable[18], stringTable[21]);
				
				// Groups with fewer than five traces are left unchanged.
				if (gens.traceCount() < 5){
					continue;
				}

				// prepare interpolators and misc trace parameters.
				this.prepareTraces(gens);
				
				// calculate adjacent trace stack
				this.stackNeighbors(gens);				
			}
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			// Records the failure for the base class; traces already stacked in earlier groups
			// stay modified.
			failed = true;
			this.errorMessage = ex.getMessage();
		}

	}
	
	protected void stackNeighbors(Ensemble ens) {
		try
		{
			// Radius is half the size, clamped to 1 to 10; size 7 gives radius 3, a window from
			// ti-3 to ti+3 that is clipped at the group edges.
			int stackSize = parameters.int_get(stringTable[4], 3);
			int stackRadius = stackSize / 2;
			stackRadius = Math.max(1, stackRadius);
			stackRadius = Math.min(10, stackRadius);
			
			// Replaced by an array of the trace's length whenever the lengths differ, so it is
			// reused across traces of equal length.
			float[] stack = new float[10];
			
			for(int ti=0;ti<ens.traceCount();ti++) {
				TraceState ts = traceStates.get(ti);
				FloatArrayWrapper src = ens.trace(ti).data();
				
				// The centre trace must itself have valid interpolator input and more than 10
				// samples, or it is left untouched.
				if (!ts.interpolator.inputValid()) {
					continue;
				}
				
				if (src.length() <= 10){
					continue;
				}
				
				if (stack.length != src.length()) {
					stack = new float[src.length()];
				}
				
				for(int i=0;i<stack.length;i++) {
					stack[i] = 0;
				}
				
				float firstTime = src.getFirstSampleCoord_WithShifts();
				float sampleInterval = src.getSampleInterval();
				
				int stackCount = 0;
				
				// The window includes the centre trace itself; neighbours count only if they are
				// usable and have valid input.
				for(int si=ti-stackRadius;si<=ti+stackRadius;si++) {
					if (si < 0 || si >= ens.traceCount()){
						continue;
					}
					
					TraceState ns = traceStates.get(si);
					if (!ns.usable) {
						continue;
					}
					
					if (!ns.interpolator.inputValid()) {
						continue;
					}
					
					stackCount++;
					
					float off = 0;
									
					// Each neighbour is sampled at the centre's times firstTime +
					// i*sampleInterval, so neighbours with a different start or interval are
					// resampled onto the centre's grid.
					float t0 = firstTime;
					for(int i=0;i<stack.length;i++) {
						float a = ns.interpolator.interpolate(t0 + off);
						stack[i] += a;
						t0 += sampleInterval;
					}
				}

				// At least two contributors are needed; with radius 1, trace 0 gets only itself
				// and trace 1, which is exactly two.
				if (stackCount < 2){
					continue;
				}
				
				// Divides by the contributor count, not by the sum of weights; three contributors
				// scale every sample by 1/3.
				float scale = 1.0f / (float) stackCount;
				for(int i=0;i<stack.length;i++) {
					stack[i] *= scale;
				}
								
				// Overwrites the centre trace's samples in place.
				src.insertArray(stack, stack.length);
				
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void prepareTraces(Ensemble ens) {
		try
		{
			boolean useNoiseWeight = parameters.bool_get(stringTable[3], false);
			double noiseWeightWindowMS = parameters.double_get(stringTable[6], 0.03);
			noiseWeightWindowMS = Math.max(0.01, noiseWeightWindowMS);
			noiseWeightWindowMS = Math.min(1, noiseWeightWindowMS);
			
			double gatherSpacing = parameters.double_get(stringTable[0], 300);
			
			while (traceStates.size() < ens.traceCount()) {
				traceStates.add(new TraceState());
			}
	
			for(int ti=0;ti<ens.traceCount();ti++) {
				EnsembleTrace trc = ens.trace(ti);
				TraceState ts = traceStates.get(ti);
				FloatArrayWrapper data = trc.data();
					
				// Each state is reset first, so a trace skipped below keeps usable false and unit
				// weights rather than values from an earlier group.
				ts.usable = false;
				ts.sampleInterval = data.getSampleInterval();
				ts.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
				ts.baseScale = 1;
				ts.noiseWeight = 1;
				ts.gainFactor = 1;
				ts.weight = 1;
				
				if (data.length() <= 10) {
					continue;
				}
				
				if (!trc.traceOkay()) {
					continue;
				}
				
				ts.usable = true;
				
				if (workBuffer.length <= data.length()) {
					workBuffer = new float[100 + data.length()];
				}
				
				data.copyToArray(workBuffer);
									
				if (useNoiseWeight) {
					// The window is the gather spacing in samples; spacing 300 with interval 2
					// gives 150.
					int wSize = (int) (gatherSpacing / ts.sampleInterval);
					float noise = data.noise(wSize);
	
					// Noisier traces get smaller weights: noise 0 gives (1/0.1)^2 = 100, and noise
					// 0.9 gives (1/1)^2 = 1.
					float nw = 1f / (0.1f + (float) noise);
					nw *= nw;
	
					ts.noiseWeight = (float) nw; 
					ts.weight *= ts.noiseWeight;
				}
					
				// Scales the whole buffer, including the slack past the end of the trace.
				for(int si=0;si<workBuffer.length;si++) {
					workBuffer[si] *= ts.weight;
				}
					
				// Builds the neighbour source from the weighted copy, positioned at the shifted
				// first sample coordinate.
				ts.interpolator.prepareInput(workBuffer, ts.firstSampleCoord, ts.sampleInterval);
			}			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	
	
	@Override
	public int outputCount() {
		return 1;
	}


	@Override
	public boolean outputValid(int index) throws Exception {
		try
		{
			if (index != 0) {
				return false;
			}
			
			return (inputEnsemble != null);
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	@Override
	public String outputName(int index) throws Exception {
		try
		{
			if (index == 0) {
				return stringTable[5];
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		// Every index other than 0 gets this fallback name.
		return stringTable[7];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try
		{
			if (index == 0) {
				return inputEnsemble;
			}
			return null;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Filled once by the static block below and indexed throughout for titles, labels, parameter
	 * keys and output names.
	 */
	private static final String[] stringTable;
	static 
	{
		// Fills the entries by reading length-prefixed chunks from two sources in turn, XOR-ing
		// each character with the source key combined with a seven-step key chosen by the
		// character's position.
		String[] tmpStringTable = new String[23];
		int count = 0;
		
		String s = "";
		int length = "".length();
		
		int chunkSize = 11;
		int idx = -1;
		int xorKey = 111;
		boolean secondSource = false;
		
		char[] charAry;
		while(true)
		{
			idx++;
			charAry = s.substring(idx, idx + chunkSize).toCharArray();
			
			for(int i=0;i<charAry.length;i++)
			{
				int k;
				switch (i % 7) {
					case 0:
						k = 79;
						break;
					case 1:
						k = 9;
						break;
					case 2:
						k = 114;
						break;
					case 3:
						k = 1;
						break;
					case 4:
						k = 42;
						break;
					case 5:
						k = 85;
						break;
					default:
						k = 42;
						break;
				}
				charAry[i] = (char) (charAry[i] ^ (xorKey ^ k));
			}
			
			tmpStringTable[count++] = new String(charAry).intern();
			
			// each chunk is preceded by its length
			idx += chunkSize;
			// The character after each chunk gives the next chunk's length; reaching the end of
			// the second source ends the loop.
			if (idx < length) {
				chunkSize = s.charAt(idx);
				continue;
			}
			
			if (secondSource) {
				break;
			}
			
			// switch to the second encoded source
			s = "";
			length = "".length();
			chunkSize = 10;
			idx = -1;
			xorKey = 61;
			secondSource = true;
		}
		
		stringTable = tmpStringTable;

	}

	
}
