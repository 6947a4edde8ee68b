/*
 * Rescales each trace of an ensemble in place around a sample index taken from a time threshold,
 * using a percentage gain and two pre/post flags passed to ArrayRenormalization. Settings live in
 * topStatusPanel under keys from a string table decoded at class load. The constructor seeds
 * defaults, the editor widget is built lazily from them, and slider or checkbox events copy values
 * back and broadcast a change. work() reads the settings, edits every trace through one reused
 * buffer, and keeps the input ensemble as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Re-scales data amplitudes around a time threshold, with a gain and pre/post options.
 * Each trace is scaled separately.
 */
public class AmplitudeRenormalizer extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{	
	/**
	 * One renormalizer instance is reused for every trace and every call to work().
	 */
	protected ArrayRenormalization	renormalizer = new ArrayRenormalization();
	
	/**
	 * Stays null until work() runs, so outputValid reports false before the first run.
	 */
	protected Ensemble				outputEnsemble = null;
	/**
	 * Scratch copy of one trace, kept between traces and runs and reallocated only when a trace
	 * length differs.
	 */
	protected float[]				workBuffer = null;
		
	protected LinearLayoutWidget 	layoutWidget;
	protected SliderWidget			primarySlider, gainSlider;
	protected JCheckBox				preCheckBox, postCheckBox;
	
	private static final String[]	STRINGS;
	
	//string table, decoded at class load
	static
	{
		String[] strings = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\t';
		int pos = -1;
		int salt = 76;
		boolean second = false;
		
		// Walks the packed text chunk by chunk: after each chunk, the char at pos gives the next
		// chunk's length and pos++ skips it; when the text ends, a second pass repeats this over
		// another packed string with its own salt and first length.
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int i=0; i<chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 38; break;
					case 1: mask = 43; break;
					case 2: mask = 101; break;
					case 3: mask = 10; break;
					case 4: mask = 68; break;
					case 5: mask = 57; break;
					default: mask = 110; break;
				}
				// Each char is XORed with salt ^ mask, where the mask cycles through seven values
				// by position within the chunk.
				chars[i] = (char)(chars[i] ^ (salt ^ mask));
			}
			strings[count++] = new String(chars).intern();
			
			pos += chunkLength;
			if (pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			
			if (second) break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0017';
			pos = -1;
			salt = 114;
			second = true;
		}
		
		STRINGS = strings;
	}
	
	/**
	 * Seeds default settings; any failure is logged to ExceptionMonitor rather than thrown, so
	 * construction always completes.
	 */
	public AmplitudeRenormalizer()
	{
		try
		{
			labelKey = STRINGS[16];
			EchoPanel = STRINGS[1];
			pickX = STRINGS[0];
			resetButton = true;

			topStatusPanel.double_put(STRINGS[10], 50.0);
			topStatusPanel.double_put(STRINGS[3], 2.0);
			topStatusPanel.bool_put(STRINGS[6], false);
			topStatusPanel.bool_put(STRINGS[7], false);
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	
	
	
	public String					uniqueID()						{return(STRINGS[8]);}
	public void						setThreshold(double value) 
	{
		try
		{
			// Values below 20 are raised, e.g. 12 is stored as 20.
			value = Math.max(20.0, value);
			topStatusPanel.double_put(STRINGS[10], value); 
		}
		
		catch (Exception e) {ExceptionMonitor.add(e);}
	}	
	
	
	/**
	 * Slider changes copy every widget value into the settings before broadcasting, so listeners
	 * see the new state.
	 */
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[15]);
		}
		
		catch (Exception e) {ExceptionMonitor.add(e);}
	}	
	
	
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[13]); 
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	public boolean hasEditorWidget() {return(true);}
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Built once; later calls return the same widget, so its controls reflect settings
			// only as they were on first build.
			if (layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double value = topStatusPanel.double_get(STRINGS[10], 50.0);
				primarySlider = new SliderWidget(this, null, STRINGS[17], 0, value, 12.0, 400.0);
				primarySlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(primarySlider, -1, null, true);
				
				value = topStatusPanel.double_get(STRINGS[3], 2.0);
				gainSlider = new SliderWidget(this, null, STRINGS[3], 0, value, 1.0, 50.0);
				gainSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);
				
				preCheckBox = new JCheckBox(STRINGS[18]);
				preCheckBox.addActionListener(this);
				preCheckBox.setSelected(topStatusPanel.bool_get(STRINGS[6], false));
				
				postCheckBox = new JCheckBox(STRINGS[12]);
				postCheckBox.addActionListener(this);
				postCheckBox.setSelected(topStatusPanel.bool_get(STRINGS[7], false));
				
				layoutWidget.addComponent(primarySlider, 0);
				layoutWidget.addComponent(gainSlider, 0);
				layoutWidget.addComponent(preCheckBox, 0);
				layoutWidget.addComponent(postCheckBox, 0);
				layoutWidget.addStretch(10);
			}
			
			return(layoutWidget);
		}

		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
			// Logged and then rethrown so the caller also sees the failure.
			throw(ex);
		}
	}

	
	public void reloadEditorWidgetFromParams()
	{
	}



	public void getParametersFromWidget()
	{
		try
		{
			// Before the editor exists there are no controls to read, and the stored settings stay
			// untouched.
			if (layoutWidget == null) return;
			topStatusPanel.double_put(STRINGS[5], primarySlider.getDoubleValue());
			topStatusPanel.double_put(STRINGS[9], gainSlider.getDoubleValue());
			topStatusPanel.bool_put(STRINGS[19], preCheckBox.isSelected());
			topStatusPanel.bool_put(STRINGS[4], postCheckBox.isSelected());
		}

		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	
	
	protected void work(Ensemble inputEnsemble) throws Exception
	{
		String workError = RmsWorker.getCurrentTag();

		try
		{
			// The output is the same object as the input, so the sample edits below change the
			// caller's ensemble.
			outputEnsemble = inputEnsemble;
			
			//get parameters
			double threshold = topStatusPanel.double_get(STRINGS[10], 200.0);
			// Gain is treated as a percentage: the default 2.0 becomes 0.02 after the scaling
			// below.
			float gain = (float)topStatusPanel.double_get(STRINGS[3], 2.0);
			boolean suppress_pre = topStatusPanel.bool_get(STRINGS[6], false);
			boolean suppress_post = topStatusPanel.bool_get(STRINGS[7], false);

			//gain relative
			gain *= 0.01f;
			
			// A threshold under 4 in magnitude aborts with the status fields set and leaves all
			// traces unchanged.
			if (Math.abs(threshold) < 4.0) 
			{
				bottomStatusPanel = false; 
				sectionPlot = STRINGS[14];
				return;
			}
			
			//cycle traces
			for(int tr=0; tr<inputEnsemble.traceCount(); tr++)
			{
				EnsembleTrace trace = inputEnsemble.trace(tr);

				// workError is read once before the loop, so these checks see the same value on
				// every trace.
				if (workError != null) break;
				if (!trace.hasData()) continue;
				FloatArrayWrapper data = trace.data();
				if (workBuffer==null) workBuffer = new float[data.length()];
				if (workBuffer.length != data.length()) workBuffer = new float[data.length()];
				
				//copy data for modification
				data.copyToArray(workBuffer);
				
				//calculate separate threshold for each trace
				int thresholdIndex = (int)(threshold / data.getSampleInterval());
				// The index is threshold over sample interval, truncated: 50 with interval 2 gives
				// 25, and 50 with interval 4 gives 12.
				renormalizer.applyPrePost(workBuffer, gain, thresholdIndex, !suppress_pre, suppress_post);
				
				//save array back to data
				data.insertArray(workBuffer, workBuffer.length);
				
				if (workError != null) break;
			}
				
		}
		
		catch (Exception e)
		{
			// Errors are logged and their message shown through sectionPlot instead of being
			// rethrown.
			ExceptionMonitor.add(e);
			bottomStatusPanel = false;
			sectionPlot = e.getMessage();
		}
		
	}
	
	
	public int				outputCount() {return(1);}
	public boolean			outputValid(int index) throws Exception
	{
		try
		{
			// Only index 0 exists, and it is valid only once work() has set outputEnsemble.
			if (index != 0) return(false);
			if (outputEnsemble == null) return(false);
			return(true);
		}
		
		catch (Exception e) {throw(wrap(e));}
	}
	
	public String			outputName(int index) throws Exception
	{
		try
		{
			if (index == 0) return(STRINGS[11]);
		}
		
		catch (Exception e) {throw(wrap(e));}
		
		// Any index other than 0 gets this fallback name.
		return(STRINGS[2]);
	}
	
	public Ensemble			output(int index) throws Exception
	{
		try
		{
			if (index == 0) return(outputEnsemble);
		}
			
		catch (Exception e) {throw(wrap(e));}
		
		return(null);
	}
	
	/**
	 * Returns the exception unchanged.
	 */
	private static Exception wrap(Exception e) {return(e);}
		
}
