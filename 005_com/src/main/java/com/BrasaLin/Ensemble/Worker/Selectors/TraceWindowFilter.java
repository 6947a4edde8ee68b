package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TraceWindowFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layoutWidget;
	protected JCheckBox startCheckBox, endCheckBox, midCheckBox;


	public TraceWindowFilter()
	{
		try
		{
			nameKey = stringTable[3];
			categoryKey = stringTable[18];
			helpKey = stringTable[5];
			hasEditor = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public String uniqueID() {return stringTable[11];
	}
	
	public void handleParameterWidgetChanged(Object object)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	protected void storeParameters(boolean doBroadcast)
	{
		try
		{			
			parameters.bool_put(stringTable[8], startCheckBox.isSelected());
			parameters.bool_put(stringTable[4], endCheckBox.isSelected());
			parameters.bool_put(stringTable[1], midCheckBox.isSelected());

			if (doBroadcast) broadcast(this, stringTable[10]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	
	public void handleGenericObjectListener(Object source, Object subject)
	{
	}
	
	
	public void itemStateChanged(ItemEvent e)
	{
	}

	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	
		
	public void getParametersFromWidget()
	{
		try
		{
			if (layoutWidget == null) return;

			storeParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	public boolean hasEditorWidget() {return true;}
	
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layoutWidget == null) 
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// checkboxes
				startCheckBox = new JCheckBox(stringTable[17]);
				endCheckBox = new JCheckBox(stringTable[16]);
				midCheckBox = new JCheckBox(stringTable[13]);
				startCheckBox.setSelected(parameters.bool_get(stringTable[8], false));
				endCheckBox.setSelected(parameters.bool_get(stringTable[4], false));
				midCheckBox.setSelected(parameters.bool_get(stringTable[1], false));
				
				startCheckBox.addActionListener(this);
				endCheckBox.addActionListener(this);
				midCheckBox.addActionListener(this);
				
				layoutWidget.addComponent(startCheckBox, 0);
				layoutWidget.addComponent(endCheckBox, 0);
				layoutWidget.addComponent(midCheckBox, 0);
				
				layoutWidget.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
			}
			
			
			return layoutWidget;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	
	
	
	protected void work(Ensemble ensembleIn) throws Exception
	{
		String[] selected = TraceRangeSelector.getSavedStrings();

		try
		{
			ensemble = ensembleIn;
			
			boolean startIsChecked = parameters.bool_get(stringTable[0], false);
			boolean endIsChecked = parameters.bool_get(stringTable[14], false);
			boolean midIsChecked = parameters.bool_get(stringTable[7], false);
			
			BasemapData basemapData = RefractionContext.getInstance().getBasemapData();
			if (basemapData == null) return;
			
			// get indices
			int xSource = ensemble.dictionary().getEntryIndex(stringTable[0], stringTable[6]);
			int ySource = ensemble.dictionary().getEntryIndex(stringTable[0], stringTable[2]);
			int xReceiver = ensemble.dictionary().getEntryIndex(stringTable[14], stringTable[12]);
			int yReceiver = ensemble.dictionary().getEntryIndex(stringTable[14], stringTable[9]);

			for (int i = ensemble.traceCount() - 1; i >= 0; --i)
			{
				double xs = ensemble.trace(i).header().getDouble(xSource);
				double ys = ensemble.trace(i).header().getDouble(ySource);
				double xr = ensemble.trace(i).header().getDouble(xReceiver);
				double yr = ensemble.trace(i).header().getDouble(yReceiver);
				
				double xm = 0.5 * (xs + xr);
				double ym = 0.5 * (ys + yr);
				
				boolean startIsInside = basemapData.contains(xs, ys);
				boolean endIsInside = basemapData.contains(xr, yr);
				boolean midIsInside = basemapData.contains(xm, ym);
				
				if (selected != null) break;
				
				boolean keep = true;
				
				if (startIsChecked) keep = keep && startIsInside;
				if (endIsChecked) keep = keep && endIsInside;
				if (midIsChecked) keep = keep && midIsInside;
				
				if (!keep) ensemble.removeTrace(i);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}
	}

	
	
	
	// outputs
	public int outputCount() {return 1;}
	
	public boolean outputValid(int index) throws Exception
	{
		if (index != 0) return false;
		return (ensemble != null);
	}
	
	public String outputName(int index) throws Exception
	{
		if (index == 0) return stringTable[19];

		return stringTable[15];
	}
	
	public Ensemble output(int index) throws Exception
	{
		if (index == 0) return ensemble;

		return null;
	}


	public void reloadEditorWidgetFromParams()
	{	
	}

	
	
	
	private static final String[] stringTable;
	// decodes the table of parameter keys and labels, read in two blocks of length-prefixed chunks
	static
	{
		String[] enums = new String[20];
		int enumIndex = 0;
		String encoded = "";
		int stringLengthInt = "".length();
		char stringLengthChar = '\u0004';
		int chunkIndex = -1;
		
		decode:
		while (true)
		{
			int keyInner = 53;
			chunkIndex++;
			String chunk = encoded.substring(chunkIndex, chunkIndex + stringLengthChar);
			int keyOuter = -1;
			
			while (true)
			{
				char[] chunkChars = chunk.toCharArray();
				for (int index = 0; index < chunkChars.length; index++)
				{
					char unEnum = chunkChars[index];
					int code = 0;
					
					switch (index % 7)
					{
						case 0:
							code = 105;
							break;
							
						case 1:
							code = 12;
							break;
							
						case 2:
							code = 72;
							break;
							
						case 3:
							code = 53;
							break;
							
						case 4:
							code = 88;
							break;
							
						case 5:
							code = 120;
							break;
							
						default:
							code = 125;
							break;
					}
					
					chunkChars[index] = (char)(unEnum ^ (keyInner ^ code));
				}
			
				enums[enumIndex++] = new String(chunkChars).intern();
				chunkIndex += stringLengthChar;
				
				if (keyOuter == 0)
				{
					if (chunkIndex >= stringLengthInt) break decode;
					stringLengthChar = encoded.charAt(chunkIndex);
				}
				else
				{
					if (chunkIndex < stringLengthInt) 
					{
						stringLengthChar = encoded.charAt(chunkIndex);
						continue decode;
					}
					
					// first block done, switch to the second one
					encoded = "";
					stringLengthInt = "".length();
					stringLengthChar = '\u001f';
					chunkIndex = -1;
				}
				
				keyInner = 127;
				chunkIndex++;
				chunk = encoded.substring(chunkIndex, chunkIndex + stringLengthChar);
				keyOuter = 0;
			}
		}
		
		stringTable = enums;
	}
}
