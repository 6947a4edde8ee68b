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
	
	protected LinearLayoutWidget layout;
	protected JTextField intervalField;
	
	public TraceDecimator()
	{
		try
		{
			Name = strings[9];
			SubMenuPath = strings[3];
			FullMenuPath = strings[1];
			showOutputLabel = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return strings[8];
	}
	
	
	@Override
	public void handleParameterWidgetChanged(Object sender)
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
	
	
	protected void storeParameters(boolean broadcastChange)
	{
		try
		{
			topStatusPanel.int_put(strings[6], Tools_Widget.extractInteger(intervalField, 1, 1, 100));

			if (broadcastChange) broadcast(this, strings[7]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void handleGenericObjectListener(Object sender, Object message)
	{
		
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			
			storeParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void reloadEditorWidgetFromParams()
	{
		
	}
	
	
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
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				String intervalValue = topStatusPanel.string_get(strings[5], strings[2]);
				intervalField = new JTextField(intervalValue);
				intervalField.addActionListener(this);
				
				GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);
				gridLayout.addSimple(0, new JLabel(strings[5]), intervalField);

				layout.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}

			return layout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	
	@Override
	protected void work(Ensemble input) throws Exception
	{
		try
		{
			ensemble = input;
			
			int interval = topStatusPanel.int_get(strings[5], 10);
			for (int i = ensemble.traceCount() - 1; i >= 0; i--)
			{
				boolean retain = i % interval == 0;
				if (!retain) ensemble.removeTrace(i);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			bottomStatusPanel = false;
			sectionPlot = e.getMessage();
		}
	}

	
	public int outputCount()
	{
		return 1;
	}
	
	
	public boolean outputValid(int n) throws Exception
	{
		try
		{
			if (n != 0) return false;
			
			return ensemble != null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	public String outputName(int n) throws Exception
	{
		try
		{
			if (n == 0) return strings[4];
			
			return strings[0];
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	@Override
	public Ensemble output(int n) throws Exception
	{
		try
		{
			if (n == 0) return ensemble;
			
			return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	static private final String[] strings;
	static
	{
		String[] decodedStrings = new String[10];
		int stringIndex = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		int state = 96;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int p = 0; p < chars.length; p++)
			{
				int mask;
				switch (p % 7)
				{
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 72;
						break;
					case 2:
						mask = 29;
						break;
					case 3:
						mask = 73;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 127;
						break;
				}
				chars[p] = (char) (chars[p] ^ (state ^ mask));
			}
			decodedStrings[stringIndex++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) break;
			// switch to the second packed block, which uses its own key
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0018';
			position = -1;
			state = 59;
			lastBlock = true;
		}
		strings = decodedStrings;
	}
}
