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

public class TraceRangeSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layoutWidget;
	protected JTextField groupField;
	protected JTextField nameField;
	protected JTextField minField;
	protected JTextField maxField;

	// Flag checked while working; a non-null value stops the trace loop early.
	private static String[] controlFlag;
	private static final String[] STRINGS;

	static
	{
		setControlFlag((String[]) null);
		STRINGS = decodeStrings();
	}

	public TraceRangeSelector()
	{
    	try
    	{
	        workerName = STRINGS[11];
	        workerCategory = STRINGS[19];
	        workerDescription = STRINGS[21];
    		
	        optionFlag = false;
    	}
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
  	}

	@Override
	public String uniqueID()
	{ return STRINGS[6]; }

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{ saveParameters(true); }
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	protected void saveParameters(boolean broadcastChange)
	{
		try
		{
			double min = Tools_Widget.extractDouble(minField, 0.0, -1e20, 1e20);
			double max = Tools_Widget.extractDouble(maxField, 0.0, -1e20, 1e20);

			try
			{
				parameters.string_put(STRINGS[12], groupField.getText());
				parameters.string_put(STRINGS[5], nameField.getText());
				parameters.double_put(STRINGS[3], min);
				parameters.double_put(STRINGS[8], max);
				if (broadcastChange)
					broadcast(this, STRINGS[13]);
			}
			catch (Exception ex)
			{ throw wrapException(ex); }
		}
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	public void handleGenericObjectListener(Object sender, Object message)
	{
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{ saveParameters(true); }
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{ saveParameters(true); }
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layoutWidget != null)
				saveParameters(false);
		}
		catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget()
	{ return true; }
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layoutWidget == null)
			{
		        layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

		        String tGroup = parameters.string_get(STRINGS[12], "");
		        String tName = parameters.string_get(STRINGS[5], "");
		        double tMin = parameters.double_get(STRINGS[3], 0.0);
		        double tMax = parameters.double_get(STRINGS[8], 1000.0);
		        parameters.bool_get(STRINGS[16], true);

		        groupField = new JTextField(tGroup);
		        nameField = new JTextField(tName);
		        groupField.addActionListener(this);
		        nameField.addActionListener(this);

		        minField = new JTextField(Double.toString(tMin));
		        maxField = new JTextField(Double.toString(tMax));
		        minField.addActionListener(this);
		        maxField.addActionListener(this);

		        GridLayoutWidget gridLayout = layoutWidget.createGridLayoutWidget(3, 0);
		        gridLayout.addSimple(0, new JLabel(STRINGS[15]), groupField);
		        gridLayout.addSimple(1, new JLabel(STRINGS[4]), nameField);
		        gridLayout.addSimple(2, new JLabel(STRINGS[2]), minField);
		        gridLayout.addSimple(3, new JLabel(STRINGS[18]), maxField);

	        	layoutWidget.addStretch(10);
		    	Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
			}

			return layoutWidget;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble ensemble) throws Exception
	{
		String[] flag = getControlFlag();
		try
		{
			this.ensemble = ensemble;

	        String tGroup = parameters.string_get(STRINGS[14], "");
	        String tName = parameters.string_get(STRINGS[9], "");
	        double tMin = parameters.double_get(STRINGS[20], 0.0);
	        double tMax = parameters.double_get(STRINGS[1], 1000.0);
	        parameters.bool_get(STRINGS[17], true);

			if (this.ensemble.dictionary().containsEntry(tGroup, tName))
			{
                int entryIndex = this.ensemble.dictionary().getEntryIndex(tGroup, tName);
                // Walk backwards so removing a trace does not shift the ones still to check
                for (int i = this.ensemble.traceCount() - 1; i >= 0; i--)
                {
                	double value = this.ensemble.trace(i).header().getDouble(entryIndex);
                	if (flag != null)
                		return;
                	if ((value < tMin) || (value > tMax))
                		try { this.ensemble.removeTrace(i); } catch (Exception ex) { throw wrapException(ex); }
                }
			}
			else
			{
				workSucceeded = false;
				errorMessage = STRINGS[7];
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			errorMessage = ex.getMessage();
		}
	}

	public int outputCount()
	{ return 1; }

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return ensemble != null;

			return false;
		}
		catch (Exception ex)
		{ throw wrapException(ex); }
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return STRINGS[0];
		}
		catch (Exception ex)
		{ throw wrapException(ex); }

		return STRINGS[10];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return ensemble;
		}
		catch (Exception ex)
		{ throw wrapException(ex); }

		return null;
	}

	public void reloadEditorWidgetFromParams()
	{}

	// Decodes the string table in two passes, each with its own base key
	private static String[] decodeStrings()
	{
		String[] decoded = new String[22];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 87;
		boolean secondPass = false;

		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char)(chars[i] ^ (key ^ maskFor(i)));
			decoded[count++] = new String(chars).intern();

			if ((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}

			if (secondPass)
				return decoded;

			packed = "";
			packedLength = "".length();
			chunkLength = '\u0007';
			position = -1;
			key = 97;
			secondPass = true;
		}
	}

	private static int maskFor(int index)
	{
		switch (index % 7)
		{
			case 0: return 45;
			case 1: return 68;
			case 2: return 103;
			case 3: return 72;
			case 4: return 70;
			case 5: return 122;
			default: return 46;
		}
	}

	public static void setControlFlag(String[] flag)
	{ controlFlag = flag; }

	public static String[] getControlFlag()
	{ return controlFlag; }

	private static Exception wrapException(Exception ex)
	{ return ex; }
}
