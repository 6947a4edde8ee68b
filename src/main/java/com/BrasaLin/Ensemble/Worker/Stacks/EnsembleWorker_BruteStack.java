/*
 * Replaces each trace's samples with the average of itself and up to rad neighbours on each side,
 * where neighbours are taken in receiver point order within one receiver line. work splits the
 * ensemble into groups by the integer Receiver/LineNumber header and sorts each group by receiver
 * point. It skips groups of fewer than five traces, then calls prepDataList and makeStacks in that
 * order. prepDataList fills m_dataList, one DataInfo per trace position, with validity, timing and
 * a cubic interpolator over the samples, optionally weighted by a noise measure. makeStacks sums
 * neighbours through those interpolators, not through the trace data it overwrites. The combo box,
 * check box and text field keep NumTraces, Noise and NoiseWindow in the parameter tree.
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
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

// CLASS FOR WORKER_BRUTE_STACK
public class EnsembleWorker_BruteStack extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * If setting a descriptor throws, the error is logged and the worker is still constructed.
	 */
	public EnsembleWorker_BruteStack() 
	{
		try
		{
			RequiresShotOrderedData = true;
			Abbreviation = "BRUTESTACK";
			ShortDescription = "Brute stack";
			WorkerType = "First break picking";
			InteractiveFlowsOkay = true;
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	public String uniqueID() { return "EnsembleWorker_BruteStack"; }

	// HANDLE PARAMETER WIDGET CHANGED
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// Broadcasts, so a parameter widget change is announced like any combo box or text
			// edit.
			getAll(true);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// EDITOR WIDGET
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(m_mainWidget == null)
			{
				m_mainWidget = LinearLayoutWidget.vert(0, null);
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				project.valid();
				
				// GRID
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
				int row = 0;
				grid.createLabel("Number of stacked traces", row, 0);
				
				int numTraces = m_parameterTree.int_get("NumTraces", 7);
				// Maps an odd trace count to a combo index. For example, 7 gives 7/2 - 1 = 2, and
				// getAll turns index 2 back into 3 + 2*2 = 7.
				int index = (numTraces / 2) - 1;
				
				m_numTracesCombo = new JComboBox<String>();				
				for(int n = 1; n < 11; n++)
				{
					// Entry n reads, for example with n = 1, "3 total traces ( +/- 1 traces)". The
					// ten entries run from 3 to 21 total traces.
					String s1 = String.format("%d total traces ( +/- %d traces)", 1 + 2 * n, n);
					m_numTracesCombo.addItem(s1);
				}
				// The listener is added only after the initial selection is set, so building the
				// widget does not trigger getAll or a broadcast.
				m_numTracesCombo.setSelectedIndex(index);
				m_numTracesCombo.addItemListener(this);				
				grid.addComponent(m_numTracesCombo, row++, 1);
					
				// CHECK - APPLY NOISE WEIGHT?
				m_applyNoiseWeight = new JCheckBox("Weight traces using noise measure");
				m_applyNoiseWeight.addActionListener(this);
				m_applyNoiseWeight.setSelected(m_parameterTree.bool_get("Noise", true));
				grid.addComponent(m_applyNoiseWeight, row++, 1);
			
				// TEXT NOISE WINDOW
				grid.createLabel("Noise window (ms)", row, 0);
				double sc = m_parameterTree.double_get("NoiseWindow", 300.0);
				// Keeps the shown window between 50 and 2000 ms, so a stored 30 appears as 50.0
				// and 5000 as 2000.0.
				sc = Math.max(50.0, sc);
				sc = Math.min(2000.0, sc);				
				m_textNoiseWindow = new JTextField(Double.toString(sc));
				m_textNoiseWindow.addActionListener(this);
				grid.addComponent(m_textNoiseWindow, row++, 1);					
				m_mainWidget.addStretch(10);				
			}
			return m_mainWidget;
		}
		catch(Exception error){ ExceptionMonitor.add(error); throw error; }
	}
	
	// WIDGET VARIABLES
	protected LinearLayoutWidget m_mainWidget;
		protected JComboBox<String> m_numTracesCombo;
		protected JCheckBox m_applyNoiseWeight;
		protected JTextField m_textNoiseWindow;
	
	// GET ALL
	protected void getAll(boolean broadcast)
	{
		try
		{
			// Inverse of the index mapping in editorWidget: index 0 gives 3 traces and index 9
			// gives 21.
			int numTraces		= 3 + (2 * m_numTracesCombo.getSelectedIndex());
			m_parameterTree.int_put("NumTraces", numTraces);
			
			boolean applyNoise = m_applyNoiseWeight.isSelected();
			m_parameterTree.bool_put("Noise", applyNoise);
					
			// Passed 300.0 and the 50 to 2000 limits, the same limits the editor applies when it
			// first shows the value.
			double scalar = Tools_Widget.extractDouble(m_textNoiseWindow, 300.0, 50.0, 2000.0);
			m_parameterTree.double_put("NoiseWindow", scalar);
			
			if(broadcast) broadcast(this, "Modified");
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
		
	// USER CLICKED ON COMBO BOX
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getAll(true);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// USER HIT RETURN IN A TEXT BOX
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// INPUT/OUTPUT		
	protected Ensemble m_inputEnsemble = null;
	
	// WORK
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;
					
			EnsembleGroupManager egm = new EnsembleGroupManager();
			egm.setParentEnsemble(m_inputEnsemble);
			// Each group holds the traces of one receiver line, so stacking never mixes traces
			// from different lines.
			egm.prepareGroupsBasedOnInteger("Receiver", "LineNumber");
			for(int group = 0; group < egm.GroupList.size(); group++)
			{
				Ensemble subEnsemble = egm.GroupList.get(group).GroupEnsemble;
				// Sorting by receiver point and index makes trace n±k the receivers physically
				// next to trace n, which the window in makeStacks relies on.
				subEnsemble.sortInt(0, "Receiver", "PointNumber", "Receiver", "PointIndex");	
				// Groups with fewer than five traces are left unstacked.
				if(subEnsemble.traceCount() < 5) continue;
				// prepDataList must run first: makeStacks reads m_dataList by trace index and
				// expects it to match this sorted group.
				prepDataList(subEnsemble);
				makeStacks(subEnsemble);
			}
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}
		
	// MAKE STACKS
	protected void makeStacks(Ensemble ensemble)
	{
		try
		{
			// rad is half the stacked count, held to 1..10. For example, 7 gives 3, 21 gives 10,
			// and 1 gives 0 which is raised to 1.
			int numTraces = m_parameterTree.int_get("NumTraces", 3);
			int rad = numTraces / 2;
			rad = Math.max(1, rad);
			rad = Math.min(10, rad);
		
			// INITIALIZE
			float[] sum = new float[10];
							
			// TRAVERSE ALL MAIN TRACES
			for(int n = 0; n < ensemble.traceCount(); n++)
			{
				// GET MAIN INFO
				DataInfo infoMain = m_dataList.get(n);
				FloatArrayWrapper wrapper = ensemble.trace(n).data();
				// A trace whose interpolator has no input, or whose data has 10 samples or fewer,
				// keeps its original samples.
				if(infoMain.Interpolator.inputValid() == false || wrapper.length() <= 10) continue;
				
				// MAKE BUFFER
				if(sum.length != wrapper.length()) sum = new float[wrapper.length()];
				for(int s = 0; s < sum.length; s++) sum[s] = 0.0f;
				// The output time axis comes from the main trace. Each neighbour is sampled at
				// these same times through its interpolator, so traces with different start times
				// still line up.
				float t0 = wrapper.getFirstSampleCoord_WithShifts();
				float digi = wrapper.getSampleInterval();

				// SUM		
				int numAdded = 0;
				// The window is clipped at the group edges. With rad 3 at n = 1, only k = 0..4
				// exist, so at most 5 traces are summed.
				for(int k = n - rad; k <= n + rad; k++)
				{
					if(k < 0 || k >= ensemble.traceCount()) continue;
					DataInfo info = m_dataList.get(k);
					// Neighbours rejected by prepDataList, or with no prepared interpolator, are
					// left out of both the sum and the count.
					if(info.Valid == false || info.Interpolator.inputValid() == false) continue;
					numAdded++;
					
					float corrShift = 0.0f;
					float outputTime = t0;
					for(int s = 0; s < sum.length; s++, outputTime += digi)
					{
						float inputSample = info.Interpolator.interpolate(outputTime + corrShift);
						sum[s] += inputSample;
					}
				}				
				
				// AVERAGE STACKS
				if(numAdded < 2) continue;				
				// Divides by the number of traces summed, not by their weights. For example, 5
				// traces scale the sum by 0.2. With fewer than 2 traces the trace is left
				// unchanged.
				float inv = 1.0f / numAdded;
				for(int s = 0; s < sum.length; s++) sum[s] *= inv;
				// Writes the averaged samples over the main trace. Later traces read neighbours
				// through their interpolators, not from this data.
				wrapper.insertArray(sum, sum.length);

			}						
		}
		catch(Exception error){ ExceptionMonitor.add(error); }		
	}
	
	// DATA INFO
	protected class DataInfo
	{
		/**
		 * Set by prepDataList; false for traces with 10 samples or fewer, or traces that fail
		 * traceOkay.
		 */
		public boolean Valid = false;
		public float Digi;
		public float Time0;
		public float NoiseLevel;
		public float NoiseWeight;
		/**
		 * TotalWeight starts at 1 and is multiplied by NoiseWeight when noise weighting is on; the
		 * interpolator input is scaled by it.
		 */
		public float SpikeWeight = 1.0f;
		public float TotalWeight = 1.0f;
		public CubicTraceInterpolator Interpolator = new CubicTraceInterpolator();		
		public DataInfo(){}
	}
		
	// DATA LIST
	protected ArrayList<DataInfo> m_dataList = new ArrayList<DataInfo>();
	
	// TEMP
	protected float[] m_tempArray = null;
	
	/**
	 * Starts at 20 floats and grows to the trace length plus 100 when a trace does not fit.
	 */
	protected float[] m_tempTraceArray = new float[20];
	
	// PREP DATA LIST
	protected void prepDataList(Ensemble ensemble)
	{
		try
		{
			boolean applyNoise = m_parameterTree.bool_get("Noise", false);
			double scalar = m_parameterTree.double_get("NoiseScalar", 0.03);
			scalar = Math.max(0.01, scalar);
			scalar = Math.min(1.0, scalar);
			double noiseWindow = m_parameterTree.double_get("NoiseWindow", 300.0);
	
			// MAKE EACH VALID DATA
			while(m_dataList.size() < ensemble.traceCount()) m_dataList.add(new DataInfo());
			for(int n = 0; n < ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				DataInfo info = m_dataList.get(n);
				FloatArrayWrapper wrapper = trace.data();
				info.Valid = false;
				info.Digi = wrapper.getSampleInterval();
				info.Time0 = wrapper.getFirstSampleCoord_WithShifts();
				info.NoiseLevel = 1.0f;
				info.NoiseWeight = 1.0f;
				info.SpikeWeight = 1.0f;
				info.TotalWeight = 1.0f;
				
				// Skipped traces keep Valid false and their interpolator is not prepared again
				// here.
				if(wrapper.length() <= 10 || trace.traceOkay() == false) continue;
				
				info.Valid = true;
				
				// ALLOCATE TEMP TRACE
					if(m_tempTraceArray.length <= wrapper.length()) m_tempTraceArray = new float[100 + wrapper.length()];
					wrapper.copyToArray(m_tempTraceArray);
					
					// APPLY NOISE WEIGHT
					if(applyNoise == true)
					{
						// Converts the window length into samples. For example, 300 with a sample
						// interval of 2.0 gives a window of 150.
						int window = (int)(noiseWindow / info.Digi);
						float noise = wrapper.noise(window);
						// Noise 0 gives w = 10 and a weight of 100; noise 0.9 gives w = 1 and a
						// weight of 1. The 0.1 term caps the weight at 100 for non-negative noise.
						float w = 1.0f / (0.1f + noise);
						info.NoiseWeight = w * w;
						info.TotalWeight *= info.NoiseWeight;
					}

					// Scales the whole buffer by TotalWeight, which is 1 when noise weighting is
					// off.
					for(int s = 0; s < m_tempTraceArray.length; s++) m_tempTraceArray[s] = m_tempTraceArray[s] * info.TotalWeight;
					// The interpolator is built from the weighted samples, with this trace's own
					// start time and sample interval.
					info.Interpolator.prepareInput(m_tempTraceArray, info.Time0, info.Digi);				
			}					

		}
		catch(Exception error){ ExceptionMonitor.add(error);}
	}
	
	// GET OUTPUT LIST SIZE
	public int outputCount()
	{
		return 1;
	}
	
	// OUTPUT VALID AT INDEX
	public boolean outputValid(int outputIndex) throws Exception
	{
		 // True once work has run at least once; the stacked traces are written into the input
		 // ensemble itself.
		 if(outputIndex == 0) return(m_inputEnsemble != null);
		 return false;
	}
	
	// OUTPUT NAME AT INDEX
	public String outputName(int outputIndex) throws Exception
	{
		 if(outputIndex == 0) return "Default";
		 return "ERROR";
	}
	
	// GET OUTPUT ENSEMBLE AT INDEX
	public Ensemble output(int outputIndex) throws Exception
	{
		if(outputIndex == 0) return m_inputEnsemble;
		return null;
	}

	// RELOAD EDITOR WIDGET FROM PARAMS
	public void reloadEditorWidgetFromParams() {}
	// GET PARAMETERS FROM WIDGET
	public void getParametersFromWidget()
	{
		try
		{
			// Without the editor, the combo box and fields are null, so the tree is left as it is.
			if(m_mainWidget == null) return;	
			getAll(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}	
	// HAS EDITOR WIDGET
	public boolean hasEditorWidget() { return true; }
}
