package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Scales each trace sample by the ratio of a moving window sum of absolute amplitudes to the
 * running total of absolute amplitudes, raised to the given order. The factor is kept at
 * least 0.2.
 */
public class LocalAmplitudeNormalizer extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected Ensemble				outputEnsemble = null;
	protected float[]				sourceBuffer = null;
	protected float[]				smoothBuffer = null;
	
	protected LinearLayoutWidget 	layoutWidget;
	protected SliderWidget			windowSlider;
	protected JTextField			orderField;
	
	private static final String[]	STRINGS;
	
	//string table, decoded at class load
	static
	{
		String[] strings = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0003';
		int pos = -1;
		int salt = 76;
		boolean second = false;
		
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int i=0; i<chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 37; break;
					case 1: mask = 127; break;
					case 2: mask = 5; break;
					case 3: mask = 103; break;
					case 4: mask = 46; break;
					case 5: mask = 68; break;
					default: mask = 28; break;
				}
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
			chunkLength = '\u0005';
			pos = -1;
			salt = 67;
			second = true;
		}
		
		STRINGS = strings;
	}

	public LocalAmplitudeNormalizer()
	{
		try
		{
			labelKey = STRINGS[0];
			EchoPanel = STRINGS[8];
			pickX = STRINGS[6];
			resetButton = true;
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	
	
	
	public String					uniqueID()						{return(STRINGS[12]);}
	
	
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			storeParameters(true);
		}
		
		catch (Exception e) {ExceptionMonitor.add(e);}
	}	
	
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			//changed order
			if (e.getSource() == orderField) storeParameters(true);
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	
	protected void storeParameters(boolean broadcast)
	{
		try
		{
			if (layoutWidget == null) return;
			int order = Tools_Widget.extractInteger(orderField, 2, 1, 20);
			try
			{
				topStatusPanel.int_put(STRINGS[4], order);
				topStatusPanel.double_put(STRINGS[10], windowSlider.getDoubleValue());
				
				if (broadcast) broadcast(this, STRINGS[1]);
			}
			
			catch (Exception ex)
			{
				throw(wrap(ex));
			}
		}
		
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	public void getParametersFromWidget()
	{
		try
		{
			if (layoutWidget == null) return;
			storeParameters(false);
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	public void reloadEditorWidgetFromParams() {}
	public boolean hasEditorWidget() {return(true);}
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double value = topStatusPanel.double_get(STRINGS[10], 50.0);
				windowSlider = new SliderWidget(this, null, STRINGS[5], 0, value, 1.0, 500.0);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
				layoutWidget.addComponent(windowSlider, 0);
				
				GridLayoutWidget grid = layoutWidget.createGridLayoutWidget(3, 0);
				int order = topStatusPanel.int_get(STRINGS[4], 2);
				orderField = new JTextField(Integer.toString(order));
				orderField.addActionListener(this);
				grid.addSimple(1, new JLabel(STRINGS[3]), orderField);
				
				layoutWidget.addStretch(10);
			}
			
			return(layoutWidget);
		}

		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
			throw(ex);
		}
	}


	protected void work(Ensemble inputEnsemble) throws Exception
	{
		String workError = RmsWorker.getCurrentTag();
		
		try
		{
			outputEnsemble = inputEnsemble;
			
			int order = topStatusPanel.int_get(STRINGS[9], 2);
			double windowSize = topStatusPanel.double_get(STRINGS[2], 50.0);

			//cycle traces
			for(int tr=0; tr<inputEnsemble.traceCount(); tr++)
			{
				EnsembleTrace trace = inputEnsemble.trace(tr);
				if (workError != null) break;
				if (!trace.hasData()) continue;
				FloatArrayWrapper data = trace.data();
				if (sourceBuffer==null) sourceBuffer = new float[data.length()];
				if (sourceBuffer.length != data.length()) sourceBuffer = new float[data.length()];
				if (smoothBuffer==null) smoothBuffer = new float[data.length()];
				if (smoothBuffer.length != data.length()) smoothBuffer = new float[data.length()];
				
				//copy data for modification
				data.copyToArray(sourceBuffer);
				
				int sampleWindow = (int)(windowSize / data.getSampleInterval());
				sampleWindow = Math.max(2, sampleWindow);	//require minimum value
				
				//clear smooth buffer
				for(int i=0; i<2*sampleWindow; i++)
				{
					smoothBuffer[i] = 0.0f;
					if (workError != null) break;
				}
				
				//calculate amplitude
				for(int i=2*sampleWindow; i<sourceBuffer.length; i++)
				{
					smoothBuffer[i] = Math.abs(sourceBuffer[i]);
					if (workError != null) break;
				}

				//moving window sum and running total
				double sum = 0.0, avg = 1.0E-40;
				
				//prime sums
				for(int i=0; i<sampleWindow; i++)
				{
					sum += smoothBuffer[i];
					avg += smoothBuffer[i];
					if (workError != null) break;
				}
				
				for(int i=sampleWindow; i<sourceBuffer.length; i++)
				{
					sum = sum - smoothBuffer[i-sampleWindow];
					sum = sum + smoothBuffer[i];
					avg = avg + smoothBuffer[i];
					double factor = sum / avg;
					factor = Math.pow(factor, order);
					factor = Math.max(factor, 0.2);
					sourceBuffer[i] *= (float)factor;
					if (workError != null) break;
				}
				
				//save array back to data
				data.insertArray(sourceBuffer, sourceBuffer.length);
				
				if (workError != null) break;
			}
				
		}
		
		catch (Exception e)
		{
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
			if (index == 0) return(STRINGS[7]);
		}
		
		catch (Exception e) {throw(wrap(e));}
		
		return(STRINGS[11]);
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
	
	private static Exception wrap(Exception e) {return(e);}
		
}
