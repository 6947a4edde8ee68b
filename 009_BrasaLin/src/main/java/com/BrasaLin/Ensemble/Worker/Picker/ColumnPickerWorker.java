package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget layout;
	protected JList columnList;
	protected JComboBox columnCombo;
	protected JTextField valueField;
	protected JButton refreshButton, applyButton;
	protected ArrayList<String> columns;
	
	public ColumnPickerWorker()
	{
		super();
		
		try
		{
			this.workerName = STRINGS[9];
			this.workerCategory = STRINGS[4];
			this.workerDescription = STRINGS[12];
			
			this.configurable = true;

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return STRINGS[13];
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
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == applyButton)
			{
				applyParameters(true);
				return;
			}
			
			if (event.getSource() == refreshButton)
			{
				refreshColumns();
				return;
			}
			
			if (event.getSource() == valueField)
			{
				applyParameters(true);
				return;
			}
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void applyParameters(boolean applyFilter)
	{
		try
		{
			if (layout == null)
				return;
			
			double offset = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);
			parameters.double_put(STRINGS[6], offset);
			
			String column = columnCombo.getSelectedItem().toString();
			parameters.string_put(STRINGS[11], column);
			
			int[] select = columnList.getSelectedIndices();
			
			if (applyFilter)
				try
				{
					broadcast(this, STRINGS[0]);
				} catch (Exception e)
				{
					throw unwrap(e);
				}
			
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
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
				
				int index = 0;
				
				refreshButton = grid.createButton(STRINGS[8], this, index++, 1);
				
				double offset = parameters.double_get(STRINGS[14], 10.0);
				valueField = new JTextField(Double.toString(offset));
				valueField.addActionListener(this);
				
				grid.addSimple(index++, new JLabel(STRINGS[7]), valueField);
				
				columnCombo = new JComboBox();
				grid.addSimple(index++, new JLabel(STRINGS[5]), columnCombo);
				
				layout.createGapLabel(20);
				layout.createLabel(STRINGS[15], JLabel.LEFT, 0);
				
				columnList = new JList();
				columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				layout.addComponent(new JScrollPane(columnList), 10);
				
				applyButton = layout.createButton(STRINGS[2], this, 0);
				
				layout.addStretch(10);
				
				refreshColumns();
			}
			
			return layout;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void refreshColumns()
	{
		String[] names = PeakPickerWorker.getStringsCache();
		
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			columns = project.dataset().traceTable().columns(STRINGS[10]);
			
			columnCombo.removeAllItems();
			columnList.removeAll();
			columnList.setListData(columns.toArray());
			
			for (String column : columns)
			{
				try
				{
					columnCombo.addItem(column);
				} catch (Exception e)
				{
					throw unwrap(e);
				}
				
				if (names == null)
					return;
			}
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			this.ensemble = ensemble;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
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
				return STRINGS[3];
			
		} catch (Exception localException2) { throw unwrap(localException2); }
		
		return STRINGS[1];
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
		String[] strings = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		
		outer:
		while (true)
		{
			int key = 55;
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
							chunkLength = '\u000b';
							pos = -1;
							break;
						}
						
						key = 117;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					
					int mask;
					switch (k % 7)
					{
					case 0:
						mask = 69;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 119;
						break;
					case 5:
						mask = 84;
						break;
					default:
						mask = 52;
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
