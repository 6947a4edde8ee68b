/*
 * Smooths each trace of an ensemble by replacing it with the average of itself and its valid
 * neighbours within a configurable half-width, optionally weighting each trace by the inverse
 * square of its measured noise first. work splits the input into groups by an integer header,
 * sorts each group, and for groups of five or more traces runs prepareTraceStates and then
 * stackTraces, so every neighbour's interpolator is built before any trace is overwritten. The
 * TraceState list is shared by these two methods and indexed by trace position within the current
 * group. A Swing editor writes the stack range, the checkbox and a window width into the parameter
 * tree through saveParameters, which every listener callback calls.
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
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

///
///
/// \brief Stack traces within a range of neighbouring traces.  Use average of contributing traces.
///
public class EnsembleStacker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{	

   ///
   ///
   /// \brief Prepare per-trace state (weights and interpolators) for the given ensemble.
   ///
   protected void prepareTraceStates(Ensemble e)
   {
	   try
	   {
		   // This key is the one saveParameters writes the checkbox state to.
		   boolean useNoise = parameters.bool_get(strings[8], false);
		   
		   double noiseWindowWidth = parameters.double_get(strings[18], 0.03);
		   
		   noiseWindowWidth = Math.max(0.01, noiseWindowWidth);
		   noiseWindowWidth = Math.min(1.0, noiseWindowWidth);
		   
		   // Divided by each trace's sample interval below to get a noise window length in
		   // samples.
		   double windowWidth = parameters.double_get(strings[22], 300);
		   
		   // The list only grows, so entries left from a larger earlier group are reused; only the
		   // first traceCount entries are reset here.
		   while (traceStates.size() < e.traceCount()) {
			   traceStates.add(new TraceState());
		   }
	
		   for (int i = 0; i < e.traceCount(); i++) {
			   EnsembleTrace t = e.trace(i);
			   
			   TraceState st = traceStates.get(i);
			   FloatArrayWrapper td = t.data();
			   
			   // Every field is reset before the validity check, so a skipped trace never keeps
			   // weights or validity from a previous group.
			   st.valid = false;
			   st.sampleInterval = td.getSampleInterval();
			   st.firstSampleTime = td.getFirstSampleCoord_WithShifts();
			   st.unitWeight = 1;
			   st.noiseWeight = st.scale = st.gain = 1;
			   
			   // Traces with 10 or fewer samples or failing traceOkay stay invalid, and
			   // stackTraces excludes them as neighbours.
			   if (td.length() <= 10 || (!t.traceOkay()))
			       continue;
			   
			   st.valid = true;
			   
			   // The shared buffer is reallocated 100 samples longer than the current trace only
			   // when too short; otherwise it is reused.
			   if (stackBuffer.length <= td.length())
			       stackBuffer = new float[100 + td.length()];
			   
			   td.copyToArray(stackBuffer);
			   
			   if (useNoise) {
			       // Example: a window width of 300 and a sample interval of 2 give a 150-sample
			       // noise window.
			       int sampleSize = (int)(windowWidth / st.sampleInterval);
			       float noise = td.noise(sampleSize);
			       // The weight is the inverse of noise plus 0.1, squared: noise 0 gives (1/0.1)^2
			       // = 100 and noise 0.9 gives 1, so the 0.1 keeps the weight finite for noiseless
			       // traces.
			       st.noiseWeight = (float)1 / (0.1f + noise);
			       st.noiseWeight *= st.noiseWeight;
			       st.gain *= st.noiseWeight;
			   }
			   
			   // Without noise weighting the gain is 1 and this leaves the copied samples
			   // unchanged.
			   for (int k = 0; k < stackBuffer.length; k++)
				   stackBuffer[k] = stackBuffer[k] * st.gain;
			   
			   // The interpolator is built from the gained copy, so stacking mixes gain-weighted
			   // values rather than raw trace data.
			   st.interpolator.prepareInput(stackBuffer, st.firstSampleTime, st.sampleInterval);
		   }
	   }
	   catch (Exception ex) {
		   ExceptionMonitor.add(ex);
	   }
   }
   
   ///
   ///
   /// \brief Compute stacked traces within the given ensemble.
   ///
   protected void stackTraces(Ensemble e)
   {
	   try
	   {
		   // The count is halved to a half-width in traces and clamped to 1..10: the default 3
		   // gives 1 (window i-1..i+1), 7 gives 3, and 25 gives 12, clamped to 10.
		   int stackRangeCount_shotPoints = parameters.int_get(strings[15], 3);
		   int stackRangeCount_cdps = stackRangeCount_shotPoints / 2;
		   
		   stackRangeCount_cdps = Math.max(1, stackRangeCount_cdps);
		   stackRangeCount_cdps = Math.min(10, stackRangeCount_cdps);
		   
		   float[] stackSamples = new float[10];
	
		   for (int i = 0; i < e.traceCount(); i++) {
			   TraceState st = traceStates.get(i);
			   FloatArrayWrapper td = e.trace(i).data();
			   
			   // A target whose own interpolator has no input is left unchanged.
			   if (!st.interpolator.inputValid())
			       continue;
			   
			   if (td.length() <= 10)
			       continue;
			   
			   if (stackSamples.length != td.length())
			       stackSamples = new float[td.length()];
			   
			   for (int k = 0; k < stackSamples.length; k++) {
				   stackSamples[k] = 0;
			   }
			   
			   // Neighbours are sampled on the target's own time axis, so traces with different
			   // start times or intervals are aligned by interpolation rather than by sample
			   // index.
			   float sampleTime = td.getFirstSampleCoord_WithShifts();
			   float sampleInterval = td.getSampleInterval();
			   
			   int stackCount = 0;
			   
			   // The window includes the target itself; indices past either end of the group are
			   // skipped, so edge traces average fewer contributors.
			   for (int k = (i - stackRangeCount_cdps); k <= (i + stackRangeCount_cdps); k++)
			   {
				   if (k < 0 || k >= e.traceCount())
					   continue;
				   
				   TraceState st_temp = traceStates.get(k);
				   
				   if (!st_temp.valid || !st_temp.interpolator.inputValid())
					   continue;
	
				   stackCount++;
				   
				   // time_offset stays zero, so each neighbour is read at exactly the target's
				   // sample times.
				   float time_offset = 0;
				   
				   float trace_coord = sampleTime;
					
				   for (int j = 0; j < stackSamples.length; j++)
				   {
					   float val = st_temp.interpolator.interpolate(trace_coord + time_offset);
						
					   stackSamples[j] += val;
						
					   trace_coord += sampleInterval;
				   }
			   }
				
			   // only traces with at least two contributors are replaced by the average
			   if (stackCount >= 2) {
				
	               // The sum is divided by the contributor count, not by the sum of noise weights;
	               // three contributors are each scaled by 1/3.
	               float scale_value = 1.0f / stackCount;
	                
	               for (int j = 0; j < stackSamples.length; j++)
	               {
	                   stackSamples[j] *= scale_value;
	               }
	                
	               // This overwrites the group's trace in place, while later targets still read
	               // neighbours through interpolators prepared before this loop began.
	               td.insertArray(stackSamples, stackSamples.length);
			   }
		   }
	   }
	   catch (Exception ex) {
		   ExceptionMonitor.add(ex);
	   }
   }

   
	/**
	 * Filled by prepareTraceStates and read by stackTraces for the group currently being
	 * processed.
	 */
	protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();
	
	/**
	 * Holds the ensemble last passed to work; output(0) returns it and outputValid tests it.
	 */
	protected Ensemble inputEnsemble = null;
	
	protected LinearLayoutWidget layout;
	
	protected JComboBox<String> stackCountBox;
	
	protected JCheckBox applyCheckBox;
	
	protected JTextField windowField;
	
	protected float[] samples = null;
	
	protected float[] stackBuffer = new float[20];
	
	///
	///
	///
	public EnsembleStacker()
	{
		try
		{
			enabled = true;
			// Worker metadata comes from the string table, which the static initialiser fills
			// before any constructor runs.
			workerName = strings[5];
			workerCategory = strings[4];
			workerDescription = strings[13];
			visible = true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Filled once by the static block and read only by fixed index; every parameter key, label and
	 * output name in this class comes from it.
	 */
	private static final String[] strings;
	
	// Decode the class's string table
	static
	{
		// Twenty-three slots cover indices 0 to 22, the highest index used in this class.
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = ' ';
		int position = -1;
		int key = 16;
		boolean lastPart = false;
		
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 80;
						break;
					case 1:
						mask = 36;
						break;
					case 2:
						mask = 73;
						break;
					case 3:
						mask = 42;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 12;
						break;
					default:
						mask = 46;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			
			if (lastPart)
				break;
			
			data = "";
			dataLength = data.length();
			chunkLength = '\u0019';
			position = -1;
			key = 27;
			lastPart = true;
		}
		
		strings = decoded;
	}
	
	///
	///
	/// \brief Get this object's unique identifier
	///
	@Override
	public String uniqueID()
	{
		return strings[21];
	}
	
	///
	///
	/// \brief Update params
	///
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	///
	///
	/// \brief Editor widget
	///
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The widget is built once and cached, so the refraction model update below runs only
			// on the first call.
			if (layout == null)
			{
				layout = LinearLayoutWidget.vert(0, null);
				
				RefractionModel2 refractionModel = RefractionModel2.getInstance();
				refractionModel.update();
				
				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
				
				int row = 0;
				
				grid.createLabel(strings[17], (row + 0), 0);

				int shotStackRange = parameters.int_get(strings[10], 7);
				
				// Inverse of the item labels: a stored range of 7 gives index 2, the item built
				// from i = 3 as 1 + 2*3.
				int index = (shotStackRange / 2) - 1;
			
				stackCountBox = new JComboBox<>();
				
				for (int i = 1; i <= 10; i++) {
					// Item i shows 1 + 2i and i, so indices 0..9 cover 3..21; saveParameters maps
					// back with 3 + 2*index.
					String s = String.format(strings[0], 1 + (i * 2), i);
					try {
						stackCountBox.addItem(s);
					} catch (Exception ex) {
						throw wrapException(ex);
					}
				}
				
				stackCountBox.setSelectedIndex(index);
				// The listener is added after the initial selection, so setting that selection
				// does not trigger a save.
				stackCountBox.addItemListener(this);
				
				grid.addComponent(stackCountBox, row++, 1);
				
				applyCheckBox = new JCheckBox(strings[9]);
				applyCheckBox.addActionListener(this);
				applyCheckBox.setSelected(parameters.bool_get(strings[16], true));
				
				grid.addComponent(applyCheckBox, row++, 1);
				
				grid.createLabel(strings[12], (row + 0), 0);
				
				double dwell = parameters.double_get(strings[2], 300);
				// The stored width is clamped to 50..2000 before display; a stored 10 shows as
				// 50.0.
				dwell = Math.max(50, dwell);
				dwell = Math.min(2000, dwell);
				windowField = new JTextField(Double.toString(dwell));
				windowField.addActionListener(this);
				grid.addComponent(windowField, row++, 1);
				
				layout.addStretch(10);
			}
			
			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	///
	///
	/// \brief Save params to param tree
	///
	protected void saveParameters(boolean handled)
	{
		try
		{
			int shot_stack_range = 3 + (2 * stackCountBox.getSelectedIndex());
			
			parameters.int_put(strings[10], shot_stack_range);
			
			boolean apply = applyCheckBox.isSelected();
			
			parameters.bool_put(strings[8], apply);
			
			// Uses the same 300, 50 and 2000 figures the editor uses when clamping the displayed
			// value.
			double dwell = Tools_Widget.extractDouble(windowField, 300, 50, 2000);
			
			try {
				parameters.double_put(strings[22], dwell);
				
				// With handled false no broadcast is sent; getParametersFromWidget uses that path.
				if (handled)
					broadcast(this, strings[3]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	///
	///
	/// \brief Handle state change
	///
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	///
	///
	/// \brief Action performed
	///
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	///
	///
	/// \brief Work
	///
	protected void work(Ensemble e) throws Exception
	{	
		try
		{
			// Stored before grouping, so output(0) returns the whole input rather than any single
			// group.
			inputEnsemble = e;
			
			EnsembleGroupManager eg = new EnsembleGroupManager();
			
			eg.setParentEnsemble(inputEnsemble);
			
			eg.prepareGroupsBasedOnInteger(strings[19], strings[7]);
		
			for (int i = 0; i < eg.groups.size(); i++)
			{
				EnsembleGroupManager.GroupInfo info = (EnsembleGroupManager.GroupInfo) eg.groups.get(i);
				
				// This local shadows the field, so sorting and stacking act on the group and the
				// field keeps the full input.
				Ensemble inputEnsemble = info.ensemble;
				
				inputEnsemble.sortInt(0, strings[1], strings[14], strings[1], strings[20]);
				
				// Groups with fewer than five traces are left unstacked.
				if (inputEnsemble.traceCount() < 5)
					continue;
				
				// Order matters: all states are prepared from unmodified data before stackTraces
				// overwrites any trace.
				prepareTraceStates(inputEnsemble);
				stackTraces(inputEnsemble);
			}
		} catch (Exception ex) {
			// Failures are recorded on the worker instead of propagating to the caller.
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			errorMessage = ex.getMessage();
		}
	}

	///
	///
	/// \brief Output count 
	///
	public int outputCount()
	{
		return 1;
	}

	///
	///
	/// \brief Is the given output valid
	///
	public boolean outputValid(int ordinal) throws Exception
	{
		try
		{
			if (ordinal != 0)
				return false;
			// True only for ordinal 0 and only once work has stored an ensemble.
			return inputEnsemble != null;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}
	
	///
	///
	/// \brief Output name
	///
	public String outputName(int ordinal) throws Exception
	{
		try
		{
			switch (ordinal)
			{
				case 0:
					return strings[11];
				default:
					return strings[6];
			}
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	///
	///
	/// \brief Output
	///
	@Override
	public Ensemble output(int ordinal) throws Exception
	{
		try
		{
			if (ordinal == 0)
				return inputEnsemble;
			else
				return null;
		} catch (Exception ex) {
			throw wrapException(ex);
		}
	}
	
	
	///
	///
	/// \brief Reload editor widget from params
	///
	public void reloadEditorWidgetFromParams() {}
	
	///
	///
	/// \brief Get params to param tree
	///
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// Before the editor is built the widget fields are null, so saving is skipped.
			if (layout == null)
				return;
			
			saveParameters(false);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	///
	///
	/// \brief Does this implement an editor widget?
	///
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	///
	///
	/// \brief Pass an exception through unchanged
	///
	private static Exception wrapException(Exception ex)
	{
		// Returns the same object, so rethrown exceptions keep their type and stack trace.
		return ex;
	}
	
	///
	///
	/// \brief TraceState
	///
	protected class TraceState {
		/**
		 * valid is set only by prepareTraceStates; the interpolator lives as long as its state and
		 * is re-prepared for each group.
		 */
		public boolean valid = false;
		public float sampleInterval;
		public float firstSampleTime;
		public float unitWeight;
		public float noiseWeight;
		public float scale = 1, gain = 1;
		public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
		
		
		protected TraceState()
		{
		}
	}
	
}
