package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.TraceTableCsvWriter;
import com.BrasaLin.Action.Import.CsvTraceTableImport;
import com.BrasaLin.Action.JDBC.TraceTableRefresher;
import com.BrasaLin.Data.TraceTable.TraceTableModel;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.QueryDialog;
import com.BrasaLin.Windows.Shared.FilterBar;
import com.BrasaLin.Windows.Shared.TablePanel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class RefractionPanel extends LinearLayoutWidget 
									implements ActionListener, FilterBar.Listener,
												Messenger.Listener,
												ApplicationFrame
{
	/**
	 * The table showing the data.
	 */
	protected TablePanel tablePanel;
	
	/**
	 * This button shows the detail window.
	 */
	protected JButton detailButton;
	
	/**
	 * Clicking on this button reloads the table. 
	 */
	protected JButton refreshButton;

	/**
	 * Clicking this button brings up the JDBC query window. 
	 */
	protected JButton jdbcButton;

	/**
	 * Clicking this button brings up the geometry window. 
	 */
	protected JButton geometryButton;
	
	/**
	 * Type a row number, then press <ENTER> to scroll to that number. 
	 */
	protected JTextField rowField = new JTextField("");

	/**
	 * Progress bar.
	 */
	protected JProgressBar progressBar = new JProgressBar();
	
	/**
	 * Checking this box lets the timer refresh the data periodically.
	 */
	protected JCheckBox autoRefreshBox = new JCheckBox(strings[15]);
	
	/**
	 * The options bar with the refresh, validate, export and import commands. 
	 */
	protected FilterBar optionsPanel;
		
	/**
	 * Export the trace table to a file.
	 */
	protected String exportCommand = strings[14];

	/**
	 * Import a file into this window.
	 */
	protected String importCommand = strings[7];
	
	/**
	 * Manually refresh the data. 
	 */
	protected String refreshCommand = strings[4];
	
	/**
	 * Validate the data. 
	 */
	protected String validateCommand = strings[19];
	
	/**
	 * This timer refreshes the data every hour while the
	 * auto refresh box is checked. 
	 */
	protected Timer refreshTimer = new Timer(3600000, this);
	
	/**
	 * The geometry window, created on first use. 
	 */
	protected GeometryWindow geometryWindow;
	
	/**
	 * The detail window, created on first use.  
	 */
	protected DetailWindow detailWindow;
	
	
	// Strings are decoded once when the class is loaded.
	private static final String[] strings;

	static
	{
		String[] decoded = new String[26];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u001b';
		int position = -1;
		int key = 60;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 15;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 73;
						break;
					case 3:
						mask = 41;
						break;
					case 4:
						mask = 73;
						break;
					case 5:
						mask = 13;
						break;
					default:
						mask = 33;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			position += segmentLength;
			if (position < encodedLength)
			{
				// the next character holds the length of the following segment
				segmentLength = encoded.charAt(position);
				continue;
			}

			if (secondPart)
				break;

			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0004';
			position = -1;
			key = 102;
			secondPart = true;
		}

		strings = decoded;
	}
	
	@Override
	public String getFrameName()
	{
		return strings[18];
	}

	@Override
	public String getFrameTitle()
	{
		return strings[23];
	}

	@Override
	public String getFrameGroup()
	{
		return strings[1];
	}

	@Override
	public boolean isFrameEnabled()
	{
		return true;
	}
	

	public RefractionPanel()
	{
		super(Direction.Vertical,3,null);

		try 
		{
			// Row One
			LinearLayoutWidget rowOne = createLinearLayoutWidget(Direction.Horizontal,3,null,0);
			
			refreshButton = rowOne.createButton(strings[8],this,0);

			jdbcButton = rowOne.createButton(strings[17],this,0);
			jdbcButton.setToolTipText(strings[13]);
			
			geometryButton = rowOne.createButton(strings[21],this,0);
			
			detailButton = rowOne.createButton(strings[3],this,0);
			rowOne.createLabel(strings[12],4,0);
			
			// The row field
			rowOne.addComponent(rowField,2);
			rowField.addActionListener(this);
			
			rowOne.addStretch(10);
			
			// the options bar is in this row too
			optionsPanel = new FilterBar(null,strings[22],this);
			optionsPanel.addOption(refreshCommand);
			optionsPanel.addOption(validateCommand);
			
			optionsPanel.addOption(exportCommand);
			optionsPanel.addOption(importCommand);
			rowOne.addComponent(optionsPanel,0);
			
			// the auto refresh data checkbox is here
			autoRefreshBox.setSelected(false);
			rowOne.addComponent(autoRefreshBox,0);
			
			tablePanel = new TablePanel();
			addComponent(tablePanel,10);
			
			reloadTable();	
			
			Messenger.singleton().addListener(this);
			refreshTimer.start();
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * We have to be updated when the picks change or when the trace table is reloaded.
	 */
	@Override
	public void handleMessenger(Messenger.Message action,Object oldData,Object newData)
	{
		try
		{
			if (action == Messenger.Message.PickColumnAdded
				|| action == Messenger.Message.TraceTableReloaded)
			{
				reloadTable();
				return;
			}

			if (action == Messenger.Message.PicksChanged)
			{
				if (tablePanel.getTable().getModel() == null)
				{
					reloadTable();
					return;
				}
				
				if (tablePanel.getTable().getModel()
						instanceof TraceTableModel)
				{
					TraceTableModel 
							traceTableModel = (TraceTableModel) tablePanel.getTable().getModel();
							
					traceTableModel.fireTableDataChanged();
				}
				
				return;
			}

		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	/**
	 * There are a handful of panel-buttons which need to be handled.
	 * We do that here.
	 */
	@Override
	public void onPanelAction(FilterBar sender,String command)
	{
		int counterValue = Counter.shared.count();

		try
		{
			RefractionModel.instance();

			// REFRESH
			if (command.equalsIgnoreCase(refreshCommand))
			{
				RefractionModel.instance().refresh();
				
				JOptionPane.showMessageDialog(this,
					strings[10]);
			}

			// VALIDATE
			if (command.equalsIgnoreCase(validateCommand))
			{
				if (RefractionModel.instance().validate())
				{
					JOptionPane.showMessageDialog(this,
						strings[0]);
					if (counterValue != 0)
					{
						JOptionPane.showMessageDialog(this,
							strings[9],
							strings[11],
							0);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this,
						strings[9],
						strings[11],
						0);
				}

				reloadTable();
			}

			// EXPORT
			if (command.equalsIgnoreCase(exportCommand))
			{
				TraceTableCsvWriter process = new TraceTableCsvWriter();
				process.parameters.string_put(strings[24],strings[2]);

				RefractionModel.instance().execute(process);
			}

			// IMPORT
			if (command.equalsIgnoreCase(importCommand))
			{
				CsvTraceTableImport process = new CsvTraceTableImport();
				process.parameters.string_put(strings[25],strings[6]);

				RefractionModel.instance().execute(process);
			}
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
			
	
	/**
	 * Scrolls the table to the row number typed in the row field.
	 */
	protected void scrollToRow()
	{
		try
		{
			RefractionModel.instance();

			int rowNbr = Tools_Widget.extractInteger(rowField,0,0,1000000000);

			JTable table = tablePanel.getTable();
			Rectangle rect = table.getCellRect(rowNbr,0,true);
			
			table.scrollRectToVisible(rect);
		}
		
		catch (Exception e)
		{
			// don't report this one, if we can't show then we can't show
		}
	}
	
	/**
	 * Rebuilds the table model from the current trace table.
	 */
	protected void reloadTable()
	{
		try
		{
			tablePanel.getTable().setModel(new DefaultTableModel());
			
			RefractionModel 			model 		= RefractionModel.instance();
			ITraceTable_Wrapper 	ttq 		= model.traceTableWrapper();
			ITraceTable			 	table 		= ttq.traceTable();

			TraceTableModel tableModel = new TraceTableModel(table);
			tablePanel.getTable().setModel(tableModel);
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * show the geometry window
	 */
	protected void showGeometryWindow()
	{
		try
		{
			if (geometryWindow == null)
				geometryWindow = new GeometryWindow();
	
			geometryWindow.show();
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Handles the timer, the row field and the buttons. 
	 */
	public void actionPerformed(ActionEvent event) 
	{
		try
		{
			if (event.getSource() == refreshTimer)
			{
				if (! autoRefreshBox.isSelected())
					return;

				RefractionModel.instance().refresh();
				
				return;
			}
			
			if (event.getSource() == rowField)
			{
				scrollToRow();
				return;
			}

			if (event.getSource() == geometryButton)
			{
				// the geometry window is created only once
				showGeometryWindow();
				return;
			}

			if (event.getSource() == detailButton)
			{
				// the detail window is created only once
				if (detailWindow == null)
					detailWindow = new DetailWindow();

				detailWindow.show();
				
				reloadTable();
				return;
			}
			
			if (event.getSource() == jdbcButton)
			{
				QueryDialog dialog = new QueryDialog(
						strings[16],
						null,
						strings[20],
						null);  
	
				if (! dialog.confirmed)
					return;
	
				String enteredSQL = dialog.enteredSql;
				
				TraceTableRefresher process = new TraceTableRefresher();
				process.parameters.string_put(strings[5],enteredSQL);
				
				RefractionModel.instance().execute(process);
				return;
			}
			
			if (event.getSource() == refreshButton)
			{
				// Clicking Refresh reloads the table from the model.
				reloadTable();
				return;
			}
			
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}
	
}
