package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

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

public class TraceHeaderFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	static
	{
		// decode the string table: two encoded parts, each a sequence of length-prefixed chunks
		String[] table = new String[20];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0012';
		int position = -1;
		int key = 39;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0: mask = 120; break;
					case 1: mask = 127; break;
					case 2: mask = 19; break;
					case 3: mask = 119; break;
					case 4: mask = 49; break;
					case 5: mask = 83; break;
					default: mask = 19; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < length)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) break;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0006';
			position = -1;
			key = 121;
			secondPart = true;
		}
		keys = table;
	}

	static private final String keys[];

	protected Ensemble result = null;
	
	protected LinearLayoutWidget editorPanel;
	protected JTextField nameField;
	protected JTextField valueField;
	protected JComboBox<String> comboBox;

	public TraceHeaderFilterWorker()
	{
		try
		{
			description_ = keys[ 6 ];
			uniqueName_ = keys[ 9 ];
			shortName_ = keys[ 19 ];
			preservesInput = false;
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}

	@Override
	public String uniqueID()
	{
		return keys[ 8 ];
	}

	public void handleParameterWidgetChanged( Object PECOS_sender)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}
	
	protected void applySettings(boolean signal)
	{
		try
		{
			parameters.string_put(keys [ 4 ], nameField.getText());
			parameters.string_put(keys [ 14 ], valueField.getText());
			parameters.bool_put(keys [ 17 ], comboBox.getSelectedIndex() == 0);
			if (signal) broadcast(this, keys [ 1 ] );
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener( Object PECOS_sender, Object PECOS_dispatcher)
	{
	}

	@Override
	public void itemStateChanged( ItemEvent arg0)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed( ActionEvent arg0)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/* Writes the current widget values into the parameter tree without broadcasting.
	   Does nothing while no editor widget has been created.
	*/
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if ( editorPanel == null ) return;
			applySettings(false);
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		RefractionContext[] contexts = SelectorContext.refractionContexts();
		try
		{
			if ( editorPanel == null )
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				JLabel label = new JLabel(keys[7]);
				label.setForeground(Color.red);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				editorPanel.addComponent(label,0);
				
				String key = parameters.string_get( keys[12], "");
				String value = parameters.string_get( keys[18], "");
				boolean equals = parameters.bool_get( keys[13], true );
	    		
				nameField = new JTextField(key);
				valueField = new JTextField(value);
				
				nameField.addActionListener(this);
				valueField.addActionListener(this);
				
				GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3,0);
				grid.addSimple(0, new JLabel(keys[3]),nameField);
				grid.addSimple(1, new JLabel(keys[16]),valueField);
				
				comboBox = new JComboBox<String>();
				comboBox.addItem(keys[11]);
				comboBox.addItem(keys[15]);
				
				if (equals)
				{
					comboBox.setSelectedIndex(0);
				}
				if (!equals)
				{
					comboBox.setSelectedIndex(1);
				}
				
				comboBox.addItemListener(this);
				
				editorPanel.addHorzPair(new JLabel(keys[10]), 0, comboBox, 10);
				
				editorPanel.addStretch(10);
	    		
	    		Tools_FontChanger.changeSizeOfFont(editorPanel, -2,null,true);
			}
			return editorPanel;
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
			throw e_;
		}
	}

	protected void work(Ensemble input_ensemble) throws Exception
	{
		RefractionContext[] contexts = SelectorContext.refractionContexts();
		try
		{
			result = input_ensemble;
			
			// get the parameters
			String key = parameters.string_get( keys[12], "");
			String value = parameters.string_get( keys[18], "");
			boolean equals = parameters.bool_get( keys[13], true );
			
			if(result.dictionary().containsEntry(key, value))
			{
				int index = result.dictionary().getEntryIndex(key, value);
				
				for(int i = result.traceCount()-1; i>= 0; i--)
				{
					boolean headerValue = result.trace(i).header().getBool(index);
					
					if (headerValue == equals)
					{
						result.removeTrace(i);
					}
				}
			}
			else
			{
				success = false;
				errorMessage = keys[0];
			}
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
			success = false;
			errorMessage = e_.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int index_f) throws Exception
	{
		try
		{
			if(index_f != 0) return false;
			return result != null;
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
	}

	public String outputName(int index_f) throws Exception
	{
		try
		{

			if (index_f == 0) return keys[5];
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
		return keys[2];
	}

	@Override
	public Ensemble output(int index_f) throws Exception
	{
		try
		{
			if(index_f == 0) return result;
			return null;
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	private static Exception passThrough(Exception e_)
	{
		return e_;
	}
}
