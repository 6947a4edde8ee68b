package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.Butterworth_Filter;
import com.BrasaLin.Math.Filter.FilterCorners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	
	//
	// internal variables
	//
	
	protected Butterworth_Filter filter = new Butterworth_Filter();

	protected FilterCorners cornerFrequencies = new FilterCorners();

	protected Ensemble ensemble = null;
	
	protected float[] samples = null;
	
	
	//
	// main widget
	//
	
	protected LinearLayoutWidget editorLayout;
	
	
	//
	// widgets
	//
	
	protected JTextField lowStopField;
	protected JTextField lowPassField;
	protected JTextField highPassField;
	protected JTextField highStopField;
	protected JTextField orderField;
	
	
	//
	// string table
	//
	
	private static final String[] strings;
	
	static
	{
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0013';
		int position = -1;
		int key = 105;
		boolean lastPart = false;
		
		while(true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			
			for(int j = 0; j < chars.length; ++j)
			{
				int mask;
				switch(j % 7)
				{
					case 0:
						mask = 91;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 3;
						break;
					case 3:
						mask = 53;
						break;
					case 4:
						mask = 18;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 62;
						break;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if(position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			
			if(lastPart)
				break;
			
			// continue with the second encoded block
			lastPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0007';
			position = -1;
			key = 78;
		}
		
		strings = decoded;
	}
	
	
	//
	// construction
	//

	public BandpassFilterWorker()
	{
		try
		{
			workerName = strings[14];
			workerCategory = strings[12];
			workerDescription = strings[8];

			filter.setCorners(cornerFrequencies);
			
			previewable = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	//
	// worker properties
	//
	
	@Override
	public String uniqueID() { return strings[5]; }
	
	
	//
	// parameters dialog
	//
	
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			applyParameters(true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			applyParameters(true);
		}
		catch(Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}
	
	protected void applyParameters(boolean broadcast)
	{
		try
		{
			if(editorLayout == null)
				return;
			
			// get values
			float ls = (float)Tools_Widget.extractDouble(lowStopField, 5.0, 0.0, 100.0);
			float lp = (float)Tools_Widget.extractDouble(lowPassField, 10.0, ls, 120.0);
			float hp = (float)Tools_Widget.extractDouble(highPassField, 35.0, lp, 140.0);
			float hs = (float)Tools_Widget.extractDouble(highStopField, 45.0, hp, 200.0);
			
			// save values
			parameters.double_put(strings[4], ls);
			parameters.double_put(strings[3], lp);
			parameters.double_put(strings[13], hp);
			parameters.double_put(strings[10], hs);
			
			// get and save order
			int order = Tools_Widget.extractInteger(orderField, 21, 11, 121);
			parameters.int_put(strings[7], order);
			
			if(broadcast)
				broadcast(this, strings[16]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(editorLayout == null)
				return;
			
			applyParameters(false);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	//
	// editor panel
	//
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorLayout == null)
			{
				// create layout
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
				
				// get values
				int order = parameters.int_get(strings[6], 21);
				float ls = (float)parameters.double_get(strings[11], 5.0);
				float lp = (float)parameters.double_get(strings[1], 10.0);
				float hp = (float)parameters.double_get(strings[18], 35.0);
				float hs = (float)parameters.double_get(strings[20], 45.0);
				
				// create editor panel and widgets
				orderField = new JTextField(Integer.toString(order));
				lowStopField = new JTextField(Float.toString(ls));
				lowPassField = new JTextField(Float.toString(lp));
				highPassField = new JTextField(Float.toString(hp));
				highStopField = new JTextField(Float.toString(hs));
				
				// set event handlers
				orderField.addActionListener(this);
				lowStopField.addActionListener(this);
				lowPassField.addActionListener(this);
				highPassField.addActionListener(this);
				highStopField.addActionListener(this);
				
				// fill layout
				grid.addSimple(0, new JLabel(strings[2]), orderField);
				grid.addSimple(1, new JLabel(strings[21]), lowStopField);
				grid.addSimple(2, new JLabel(strings[0]), lowPassField);
				grid.addSimple(3, new JLabel(strings[19]), highPassField);
				grid.addSimple(4, new JLabel(strings[9]), highStopField);
				
				// set layout size
				editorLayout.addStretch(10);
			}
			
			return editorLayout;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	
	//
	// main work function
	//
	
	protected void work(Ensemble ensemble_) throws Exception
	{
		boolean running = ExecutionFlags.isSet();
		
		try
		{
			// set internal dependencies
			ensemble = ensemble_;
			
			// get parameters
			int order = parameters.int_get(strings[6], 21);
			float ls = (float)parameters.double_get(strings[11], 5.0);
			float lp = (float)parameters.double_get(strings[1], 10.0);
			float hp = (float)parameters.double_get(strings[18], 35.0);
			float hs = (float)parameters.double_get(strings[20], 45.0);
			
			// apply parameters to filter
			cornerFrequencies.set(ls, lp, hp, hs);
			filter.setOrder(order);
			
			// loop over traces
			for(int i = 0; i < ensemble_.traceCount(); ++i)
			{
				EnsembleTrace trace = ensemble_.trace(i);
				
				if(running)
					break;
				
				if(!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
				
				// if first, allocate memory
				if(samples == null)
					samples = new float[data.length()];
				
				// reallocate if the trace length changed
				if(samples.length != data.length())
					samples = new float[data.length()];
				
				// apply filter
				data.copyToArray(samples);
				filter.setSampleInterval(data.getSampleInterval());
				filter.apply(samples, samples.length);
				
				// copy back
				data.insertArray(samples, samples.length);
			}
		}
		catch(Exception e)
		{
			// set exception
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}
	
	
	//
	// output access
	//
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int index) throws Exception
	{
		if(index != 0)
			return false;
		
		return ensemble != null;
	}
	
	public String outputName(int index) throws Exception
	{
		if(index == 0)
			return strings[15];
		
		return strings[17];
	}
	
	@Override
	public Ensemble output(int index) throws Exception
	{
		if(index == 0)
			return ensemble;
		
		return null;
	}
	
	
	//
	// parameter handling
	//
	
	public void reloadEditorWidgetFromParams() {}
}
