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

public class HeaderBoolFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	//////////////////////////////////////////////////////////////////////////
	//protected data
	//////////////////////////////////////////////////////////////////////////

	protected Ensemble ensemble = null;

	protected LinearLayoutWidget panel;


	protected JTextField nameField;
	protected JTextField valueField;
	protected JComboBox<String> choiceBox;

	private static final String[] STRINGS;

	// decodes the string table
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0006';
		int offset = -1;
		nextChunk: while (true)
		{
			int key = 57;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int position = 0;
				while (true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= position)
					{
						String value = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(offset);
									break;
								}
								STRINGS = decoded;
								break nextChunk;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(offset);
									continue nextChunk;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '(';
								offset = -1;
								break;
						}
						key = 53;
						offset++;
						chunk = encoded.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int index = position;
					char original = target[index];
					int mask;
					switch (position % 7)
					{
						case 0:
							mask = 34;
							break;
						case 1:
							mask = 19;
							break;
						case 2:
							mask = 84;
							break;
						case 3:
							mask = 101;
							break;
						case 4:
							mask = 65;
							break;
						case 5:
							mask = 8;
							break;
						default:
							mask = 10;
							break;
					}
					target[index] = (char) (original ^ (xorKey ^ mask));
					position++;
				}
			}
		}
	}

	@Override
	public            String           uniqueID()
	{
		return STRINGS[8];
	}


	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener(Object sender, Object message) {}


	//////////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////////

	public HeaderBoolFilterWorker()
	{
		try
		{
			title = STRINGS[7];
			group = STRINGS[11];
			launch = STRINGS[15];
			this.usesEditor = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// parameters
	//////////////////////////////////////////////////////////////////////////

	protected void pushParameters(boolean broadcast_change)
	{
		try
		{
			parameters.string_put(STRINGS[14], nameField.getText());
			parameters.string_put(STRINGS[0], valueField.getText());
			parameters.bool_put(STRINGS[2], choiceBox.getSelectedIndex() == 0);

			if (broadcast_change)
				broadcast(this, STRINGS[19]);

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			pushParameters(true);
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
			pushParameters(true);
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
			if (this.panel == null)
				return;
			pushParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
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
		int[] flags = TraceRangeSelector.ThrowToInterrupt_();
		try
		{
			if (this.panel == null)
			{
				panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				JLabel lblWarning = new JLabel(STRINGS[18]);
				lblWarning.setForeground(Color.red);
				lblWarning.setBorder(BorderFactory.createRaisedBevelBorder());
				panel.addComponent(lblWarning, 0);

				String strName = parameters.string_get(STRINGS[9], "");
				String strValue = parameters.string_get(STRINGS[12], "");
				boolean bPassIfTrue = parameters.bool_get(STRINGS[10], true);

				nameField = new JTextField(strName);
				valueField = new JTextField(strValue);
				nameField.addActionListener(this);
				valueField.addActionListener(this);

				GridLayoutWidget parameterGrid = panel.createGridLayoutWidget(3, 0);
				parameterGrid.addSimple(0, new JLabel(STRINGS[5]), nameField);
				parameterGrid.addSimple(1, new JLabel(STRINGS[4]), valueField);
				choiceBox = new JComboBox<>();
				choiceBox.addItem(STRINGS[13]);
				choiceBox.addItem(STRINGS[17]);
				if (bPassIfTrue)
					choiceBox.setSelectedIndex(0);
				// the second entry is also chosen when the control flags are unset
				if (!bPassIfTrue || flags == null)
					choiceBox.setSelectedIndex(1);
				choiceBox.addItemListener(this);

				panel.addHorzPair(new JLabel(STRINGS[3]), 0, choiceBox, 10);

				panel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			}
			return panel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// work
	//////////////////////////////////////////////////////////////////////////

	protected void         work(  Ensemble                                ensemble                                         )                                                        throws Exception
	{
		int[] flags = TraceRangeSelector.ThrowToInterrupt_();
		try
		{
			// get output ensemble
			this.ensemble = ensemble;

			String strName  = parameters.string_get(STRINGS[14], "");
			String strValue  = parameters.string_get(STRINGS[0], "");
			boolean bPassIfTrue  = parameters.bool_get(STRINGS[2], true);

			if (!this.ensemble.dictionary().containsEntry(strName, strValue))
			{
				ok = false;
				errorMessage = STRINGS[6];
			}
			else
			{
				int nIndex = this.ensemble.dictionary().getEntryIndex(strName, strValue);
				for (int i = this.ensemble.traceCount()-1; i >= 0; i--)
				{
					boolean bValue = this.ensemble.trace(i).header().getBool(nIndex);
					// stop when the control flags are unset
					if (flags == null)
						return;
					if (bValue == bPassIfTrue)
					{
						this.ensemble.removeTrace(i);
					}
				} // for traces
			}

		} //try
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			ok = false;
			errorMessage = e.getMessage();
		}
	} //work


	//////////////////////////////////////////////////////////////////////////
	// outputs
	//////////////////////////////////////////////////////////////////////////

	public int outputCount()
	{
		int count = 1;
		return count;
	}
	public boolean         outputValid(int port_)                                   throws Exception
	{
		try
		{
			if (port_ ==  0)
			{
				return ensemble != null;
			}

			return false;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	} //outputValid
	public String          outputName( int port_)                                   throws Exception
	{
		try
		{
			if (port_ ==  0)
			{
				return STRINGS[1];
			}

		}
		catch (Exception e)
		{
			throw passThrough(e);
		}

		return STRINGS[16];
	} //outputName
	@Override
	public Ensemble      output( int port_)                                   throws Exception
	{
		try
		{
			if (port_ == 0)
				return this.ensemble;

		} //try
		catch (Exception e)
		{
			throw passThrough(e);
		}

		return null;
	} //output


	/** called to ensure that editor widget has up to date parameters loaded */
	public void reloadEditorWidgetFromParams()
	{
	}

	private static Exception passThrough(Exception e)
	{
		return e;
	}

} //HeaderBoolFilterWorker
