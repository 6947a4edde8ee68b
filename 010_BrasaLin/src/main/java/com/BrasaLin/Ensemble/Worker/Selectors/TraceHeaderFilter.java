package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Remove traces based on a boolean dictionary entry in their trace headers.
 */
public class TraceHeaderFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	//-------------------------------------------------------------------------------------------------------
	protected Ensemble ensemble = null;
	
	
	//-------------------------------------------------------------------------------------------------------
	/// The main editor layout widget.
	protected LinearLayoutWidget editorLayout;
	/// The string for the key.
	protected JTextField keyField;
	/// The string for the value.
	protected JTextField valueField;
	/// The selection combo box for the action.
	protected JComboBox<String> modeCombo;
	
	/// Decoded string table.
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '%';
		int offset = -1;
		outer: while (true)
		{
			int key = 94;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				while (true)
				{
					if (charCount <= pos)
					{
						String decoded = new String(chars).intern();
						switch (stage)
						{
							case 0:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(offset);
									break;
								}
								STRINGS = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '#';
								offset = -1;
								break;
						}
						key = 76;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (pos % 7)
					{
						case 0:
							mask = 5;
							break;
						case 1:
							mask = 8;
							break;
						case 2:
							mask = 71;
							break;
						case 3:
							mask = 99;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 109;
							break;
						default:
							mask = 1;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				}
			}
		}
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------
    public TraceHeaderFilter ()
    {
		try
		{
			displayName = STRINGS[8];
			caption = STRINGS[0];
			description = STRINGS[3];
			ready = false;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
    }
	
	/// Get the "unique id" string of the worker.
	@Override public String uniqueID () { return(STRINGS[18]); }
	
	/// Generic interface for widget changed.
	public void handleParameterWidgetChanged (Object src)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	/// Iterate over GUI components to pack parameters back into storage.
	protected void applyParameters (boolean broadcast)
	{
		try
		{
			params.string_put(STRINGS[2], keyField.getText());
			params.string_put(STRINGS[16], valueField.getText());
			params.bool_put(STRINGS[7], (modeCombo.getSelectedIndex() == 0));
			if (broadcast)
				broadcast(this, STRINGS[13]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/// Generic interface for generic listeners.
	public void handleGenericObjectListener (Object src, Object data)
	{
	}

	/// Item state changed listener interface.
	@Override public void itemStateChanged(ItemEvent e)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception ee) { ExceptionMonitor.add(ee); }
	}
	/// Action listener interface.
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception ee) { ExceptionMonitor.add(ee); }
	}
	
	/// Pack the widget values into the parameters if the editor exists.
	@Override public void getParametersFromWidget ()
	{
		try
		{
			// It's ok if the editor is null, but don't update parameters.
			if ((editorLayout == null))
				return;
			
			applyParameters(false);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	/// Something has changed inside this worker that would change the params...refresh the GUI.
	public void reloadEditorWidgetFromParams ()
	{
	}
	
	/// This worker has an editor.
	@Override public boolean hasEditorWidget () { return(true); }
	/// Get a pointer to the editor component.
	@Override public JComponent editorWidget () throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				JLabel lbl = new JLabel(STRINGS[5]);
				lbl.setForeground(Color.red); lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				editorLayout.addComponent(lbl, 0);
				String value0 = params.string_get(STRINGS[17], "");
				String value1 = params.string_get(STRINGS[14], "");
				boolean value2 = params.bool_get(STRINGS[19], true);
				keyField = new JTextField(value0);
				valueField = new JTextField(value1);
				keyField.addActionListener(this);
				valueField.addActionListener(this);
				GridLayoutWidget gw = editorLayout.createGridLayoutWidget(3, 0);
				gw.addSimple(0, new JLabel(STRINGS[9]), keyField);
				gw.addSimple(1, new JLabel(STRINGS[6]), valueField);
				modeCombo = new JComboBox<String>();
				modeCombo.addItem(STRINGS[12]);
				modeCombo.addItem(STRINGS[15]);
				if (value2)
					modeCombo.setSelectedIndex(0);
				else
					modeCombo.setSelectedIndex(1);
				modeCombo.addItemListener(this);
				editorLayout.addHorzPair(new JLabel(STRINGS[10]), 0, modeCombo, 10);
				editorLayout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
			}
			return(editorLayout);
		}
		catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------
	/// Do the regular processing on the input ensemble.
	protected void work (Ensemble ensem) throws Exception
	{
		try
		{
			ensemble = ensem;
			String KW = params.string_get(STRINGS[2], "");
			String VS = params.string_get(STRINGS[16], "");
			boolean bSel = params.bool_get(STRINGS[7], true);
			if (ensemble.dictionary().containsEntry(KW, VS))
			{
				int idx = ensemble.dictionary().getEntryIndex(KW, VS);
				for (int i = ensemble.traceCount() - 1; (i >= 0); i--)
				{
					boolean bMatch = ensemble.trace(i).header().getBool(idx);
					if (bMatch == bSel)
						ensemble.removeTrace(i);
				}
			}
			else
			{
				workSucceeded = false;
				errorMessage = STRINGS[1];
			}
		}
		catch (Exception e) { ExceptionMonitor.add(e); workSucceeded = false; errorMessage = e.getMessage(); }
	}

	/// How many output ensembles are there?
	public int outputCount() { return(1); }
	/// Is the output ensemble at a given index valid?
	public boolean outputValid(int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return((ensemble != null));
			}
		}
		catch (Exception e) { throw(e); }
		return(false);
	}
	/// What is the name of the output ensemble at a given index?
	public String outputName(int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return(STRINGS[11]);
			}
		}
		catch (Exception e) { throw(e); }
		return(STRINGS[4]);
	}
	/// Get a pointer to an output ensemble at a given index.
	@Override public Ensemble output (int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return(ensemble);
			}
		}
		catch (Exception e) { throw(e); }
		return(null);
	}
	
}
