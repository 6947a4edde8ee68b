package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceDecimator extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layoutWidget;
	protected JTextField intervalField;


	public TraceDecimator()
	{
		try
		{
			nameKey = stringTable[9];
			categoryKey = stringTable[5];
			helpKey = stringTable[7];
			hasEditor = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public String uniqueID() {return stringTable[2];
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
			parameters.int_put(stringTable[3], Tools_Widget.extractInteger(intervalField, 1, 1, 100));

			if (doBroadcast) broadcast(this, stringTable[0]);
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
		try
		{
			storeParameters(true);
		}
		catch (Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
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
				
				// interval field
				String string = parameters.string_get(stringTable[4], stringTable[1]);
				intervalField = new JTextField(string);
				intervalField.addActionListener(this);
				
				// into display panel
				GridLayoutWidget displayPanel = layoutWidget.createGridLayoutWidget(3, 0);
				displayPanel.addSimple(0, new JLabel(stringTable[3]), intervalField);
			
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
			
			int nth = parameters.int_get(stringTable[3], 10);

			for (int i = ensemble.traceCount() - 1; i >= 0; --i)
			{
				if (selected != null) break;
				
				boolean keep = (i % nth) == 0;
				if (!keep) ensemble.removeTrace(i);
			}
		}
		catch (Exception e)
		{
			
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}
		
		if (RefractionContext.getCurrentState() == null)
		{
			selected = new String[4];
			TraceRangeSelector.setSavedStrings(selected);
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
		if (index == 0) return stringTable[6];

		return stringTable[8];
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
		String[] enums = new String[10];
		int enumIndex = 0;
		String encoded = "";
		int stringLengthInt = "".length();
		char stringLengthChar = '\b';
		int chunkIndex = -1;
		
		decode:
		while (true)
		{
			int keyInner = 82;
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
							code = 34;
							break;
							
						case 1:
							code = 119;
							break;
							
						case 2:
							code = 10;
							break;
							
						case 3:
							code = 125;
							break;
							
						case 4:
							code = 123;
							break;
							
						case 5:
							code = 33;
							break;
							
						default:
							code = 72;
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
					stringLengthChar = '\u0005';
					chunkIndex = -1;
				}
				
				keyInner = 121;
				chunkIndex++;
				chunk = encoded.substring(chunkIndex, chunkIndex + stringLengthChar);
				keyOuter = 0;
			}
		}
		
		stringTable = enums;
	}
}
