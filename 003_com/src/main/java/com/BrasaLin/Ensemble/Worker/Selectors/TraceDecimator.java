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

	public TraceDecimator()
	{
		try
		{
			displayName = strings[2];
			shortName = strings[3];
			tooltip = strings[8];
			usesSettings = false;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID()
	{
		return strings[6];
	}
	 	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void storeParameters(boolean tellWorker)
	{
		try
		{
			parameters.int_put(strings[1], Tools_Widget.extractInteger(valueField, 1, 1, 100));
			if (tellWorker == true) broadcast(this, strings[7]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object subject)
	{
		//Nothing to do		
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorPanel == null)
				return;
			storeParameters(false);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		// Create editor panel
		try
		{
			if (editorPanel == null)
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// Value
				String valueText = parameters.string_get(strings[0], strings[4]);
				valueField = new JTextField(valueText);
				valueField.addActionListener(this);
				GridLayoutWidget panel = editorPanel.createGridLayoutWidget(3, 0);
				panel.addSimple(0, new JLabel(strings[1]), valueField);

				editorPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
			}
			return editorPanel;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	@Override
	protected void work(Ensemble input) throws Exception
	{		
		try
		{
			ensemble = input;
			
			// Get params
			int n = parameters.int_get(strings[1], 10);
			
			// Process
			for (int i = ensemble.traceCount() - 1; i >= 0; i--)
				if (i % n != 0)
					ensemble.removeTrace(i);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); valid = false; errorMessage = ex.getMessage(); }
	}
	
	//Result
	protected Ensemble ensemble = null;	

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception
	{
		if (index != 0)
			return false;
		return (ensemble != null);
	}

	@Override
	public String outputName(int index) throws Exception
	{
		if (index == 0)
			return strings[9];
		return strings[5];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		if (index == 0)
			return ensemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams()
	{
		
	}

	protected LinearLayoutWidget editorPanel;
	protected JTextField valueField;
	
	private static final String[] strings;
	// Decodes the string table: length-prefixed segments, each XORed with a key and a 7-byte mask
	static
	{
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\n';
		int position = -1;
		outer:
		while (true)
		{
			int key = 20;
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			int part = -1;
			while (true)
			{
				char[] chars = segment.toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
					case 0:
						mask = 109;
						break;
					case 1:
						mask = 23;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 58;
						break;
					case 4:
						mask = 4;
						break;
					case 5:
						mask = 35;
						break;
					default:
						mask = 92;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (part)
				{
				case 0:
					decoded[count++] = value;
					if ((position += segmentLength) < encodedLength)
					{
						segmentLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((position += segmentLength) < encodedLength)
					{
						segmentLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					segmentLength = '\u000f';
					position = -1;
					break;
				}
				key = 13;
				position++;
				segment = encoded.substring(position, position + segmentLength);
				part = 0;
			}
		}
	}
}
