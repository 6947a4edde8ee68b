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
	protected LinearLayoutWidget editorPanel;
	protected JTextField valueField;
	private static final String[] STRINGS;

	// decodes the class's packed string table
	static
	{
		String[] decoded = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer: while(true)
		{
			int key = 72;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while(true)
				{
					if(charCount <= charIndex)
					{
						String value = new String(chars).intern();
						switch(mode)
						{
							case 0:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								break outer;
							default:
								decoded[count++] = value;
								if((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u000f';
								position = -1;
								break;
						}
						key = 7;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch(charIndex % 7)
					{
						case 0: mask = 115; break;
						case 1: mask = 127; break;
						case 2: mask = 44; break;
						case 3: mask = 4; break;
						case 4: mask = 42; break;
						case 5: mask = 106; break;
						default: mask = 77; break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
		STRINGS = decoded;
	}

    public TraceDecimator()
	{
		try
		{
			workerLabel = STRINGS[4];
			inputLabel = STRINGS[1];
			outputLabel = STRINGS[8];
			multiInput = false;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID() { return STRINGS[6]; }

	public void handleParameterWidgetChanged(Object source) { try { storeParameters(true); } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	protected void storeParameters(boolean broadcastChange) 
	{
		try
		{
			parameters.int_put(STRINGS[5], Tools_Widget.extractInteger(valueField, 1, 1, 100));
			if(broadcastChange) 
			{ broadcast(this, STRINGS[0]); }
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void handleGenericObjectListener(Object source, Object param) {}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			storeParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			storeParameters(true);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget() {
		try
		{
			if(editorPanel == null) {return;}
			storeParameters(false);
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorPanel == null) {
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				String str = parameters.string_get(STRINGS[2], STRINGS[9]);
				valueField = new JTextField(str);
				valueField.addActionListener(this);
				GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, 0);
				grid.addSimple(0, new JLabel(STRINGS[5]), valueField);
				editorPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
			}
			return editorPanel;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble input) throws Exception
	{
		String status = TableSource.currentStatus();
		try
		{
			ensemble = input;
			int itemCount = parameters.int_get(STRINGS[5], 10);
			// keeps every itemCount-th trace and removes the rest,
			// iterating from the last trace down
			for(int traceIndex = ensemble.traceCount()-1; traceIndex >= 0 && status == null; --traceIndex)
			{
				boolean deleteTrace = ((traceIndex % itemCount) != 0);
				if (deleteTrace) {
					ensemble.removeTrace(traceIndex);
				}
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); workSucceeded = false; errorMessage = ex.getMessage(); }
		if(RefractionContext.pending() != null) { TableSource.setStatus(""); }
	}

    public int outputCount() { return 1; }
    public boolean outputValid(int n) throws Exception
	{
		if(n != 0) { return false; }
		return ensemble != null;
	}
    public String outputName(int n) throws Exception  
	{
		if(n == 0) { return STRINGS[3]; }
		return STRINGS[7];
	}
    @Override
    public Ensemble output(int n) throws Exception  
	{
		if(n == 0) { return ensemble; }
		return null;
	}

	public void reloadEditorWidgetFromParams() {}
}
