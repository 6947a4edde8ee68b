package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleRangeTools;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RangeSetterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected float[] valueBuffer = null;
	
	protected LinearLayoutWidget layout;
	
	protected SliderWidget slider;
	protected JTextField minField, maxField, columnField;
	protected JButton applyButton;
	protected String title;
	
	public RangeSetterWorker()
	{
		super();
		
		title = STRINGS[11];
		
		try
		{
			this.workerName = STRINGS[1];
			this.workerCategory = STRINGS[15];
			this.workerDescription = STRINGS[9];
			
			this.configurable = true;

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return STRINGS[5];
	}
	
	@Override
	public void handleParameterWidgetChanged(Object widget)
	{
		try
		{
			applyParameters(true);
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null)
				return;
			
			applyParameters(false);
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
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
		try
		{
			if (layout == null)
			{
				RefractionProject.getInstance().prepare();
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
				
				minField = new JTextField("");
				maxField = new JTextField(STRINGS[18]);
				columnField = new JTextField(STRINGS[17]);
				
				int index = 0;
				grid.addSimple(index++, new JLabel(STRINGS[8]), minField);
				grid.addSimple(index++, new JLabel(STRINGS[3]), maxField);
				grid.addSimple(index++, new JLabel(STRINGS[7]), columnField);
				
				minField.setText(parameters.string_get(STRINGS[10], ""));
				maxField.setText(parameters.string_get(STRINGS[22], STRINGS[14]));
				columnField.setText(parameters.string_get(STRINGS[7], STRINGS[17]));
				
				minField.addActionListener(this);
				maxField.addActionListener(this);
				
				layout.createGapLabel(20);
				
				applyButton = layout.createButton(STRINGS[21], this, 0);
				
				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
			
			return layout;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void applyParameters(boolean applyFilter)
	{
		try
		{
			if (layout == null)
				return;
			
			parameters.double_put(STRINGS[12], Tools_Widget.extractDouble(minField, 0.0, 0.0, 5000.0));
			parameters.double_put(STRINGS[0], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 5000.0));
			parameters.string_put(STRINGS[23], columnField.getText());
			
			if (applyFilter)
				broadcast(this, STRINGS[20]);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			applyParameters(true);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (applyButton == event.getSource())
				broadcast(this, STRINGS[19]);
			else
				applyParameters(true);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}	
	}
	
	@Override
	public String getColumnName()
	{
		try
		{
			return parameters.string_get(STRINGS[7], STRINGS[13]);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return STRINGS[17];
		}
	}
	
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			RefractionProject.getInstance().prepare();
			
			this.ensemble = ensemble;
			
			double min = parameters.double_get(STRINGS[10], 0.0);
			double max = parameters.double_get(STRINGS[22], 50.0);
			
			String column = parameters.string_get(STRINGS[7], STRINGS[17]);
			
			if (column.length() < 2)
			{
				success = false;
				errorMessage = STRINGS[6];
				return;
			}
			
			if (!Tools_Strings.isAlphaNumeric(column, true, false))
			{
				success = false;
				errorMessage = STRINGS[16];
				return;
			}
			
			EnsembleRangeTools.setRange(ensemble, column, (float)min, (float)max);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			success = false;
			errorMessage = e.getMessage();
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	@SuppressWarnings("unused")
	public boolean outputValid(int port) throws Exception
	{
		try
		{
			if (port != 0)
				return false;
			
			return ensemble != null;
			
		} catch (Exception localException1) { throw unwrap(localException1); }
	}
	
	@SuppressWarnings("unused")
	public String outputName(int port) throws Exception
	{
		try
		{
			if (port == 0)
				return STRINGS[2];
			
		} catch (Exception localException2) { throw unwrap(localException2); }
		
		return STRINGS[4];
	}
	
	@Override
	@SuppressWarnings("unused")
	public Ensemble output(int port) throws Exception
	{
		try
		{
			if (port == 0)
				return ensemble;
			
		} catch (Exception localException3) { throw unwrap(localException3); }
		
		return null;
	}
	
	@Override
	public void reloadEditorWidgetFromParams()
	{
	}
	
	
	 private static final String[] STRINGS;
	 
	 // Decodes the class's string table.
	 static
	 {
		String[] strings = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0007';
		int pos = -1;
		
		outer:
		while (true)
		{
			int key = 107;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int k = 0;
				
				while (true)
				{
					if (charCount <= k)
					{
						String decoded = new String(chars).intern();
						
						switch (stage)
						{
						case 0:
							strings[count++] = decoded;
							if ((pos += chunkLength) < encodedLength)
							{
								chunkLength = encoded.charAt(pos);
								break;
							}
							STRINGS = strings;
							break outer;
						default:
							strings[count++] = decoded;
							if ((pos += chunkLength) < encodedLength)
							{
								chunkLength = encoded.charAt(pos);
								continue outer;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\u0007';
							pos = -1;
							break;
						}
						
						key = 101;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					
					int mask;
					switch (k % 7)
					{
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 44;
						break;
					case 2:
						mask = 83;
						break;
					case 3:
						mask = 76;
						break;
					case 4:
						mask = 71;
						break;
					case 5:
						mask = 16;
						break;
					default:
						mask = 5;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
					k++;
				}
			}
		}
	 }
	 
	 @SuppressWarnings("unused")
	private static Exception unwrap(Exception ex) { return ex; }
}
