package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Action.JDBC.ColumnUpdater;
import com.BrasaLin.Data.TraceTable.TraceTableModel;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.JDBC.JdbcQueryDialog;
import com.BrasaLin.Windows.Shared.ListWidget;
import com.BrasaLin.Windows.Shared.TableWidget;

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

/**
 * Widget containing the refraction title bar and trace table
 */

public class RefractionPanel extends LinearLayoutWidget implements ActionListener, ListWidget.ListWidgetListener, Messenger.Listener, ApplicationFrame2
{
	// Decoded string table
	private static final String[]	STRINGS;

	static
	{
		String[] strings = new String[26];
		int count = decodeStrings("", '\u001f', 112, strings, 0);
		decodeStrings("", '\r', 17, strings, count);
		STRINGS = strings;
	}

	/** Decodes the length-prefixed chunks of a packed string into the table and returns the new count */
	private static int decodeStrings(String packed, int firstLength, int key, String[] strings, int count)
	{
		int[] mask = { 14, 41, 114, 66, 26, 124, 22 };
		int chunkLength = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
			}
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= packed.length())
			{
				return count;
			}
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	// Attributes    
	protected TableWidget			tableView;
	protected JButton				wizardButton;
	protected JButton				reloadButton;
	protected JButton				jdbcButton;
	protected JButton				frameButton;
	protected JTextField			rowField				= new JTextField("");
	protected JProgressBar			progressBar				= new JProgressBar();
	protected JCheckBox				autoRefreshBox			= new JCheckBox(STRINGS[11]);
	protected ListWidget			pickList;
	protected String				exportKey				= STRINGS[14];
	protected String				importKey				= STRINGS[12];
	protected String				exportLabel				= STRINGS[5];
	protected String				importLabel				= STRINGS[25];
	protected Timer					refreshTimer			= new Timer(3600000,this);
	protected GeometryFrame			geometryFrame;
	protected ColumnFillDialog		wizardFrame;

	@Override public String			getTitle()				{ return STRINGS[13]; }
	@Override public String			getSubtitle()			{ return STRINGS[9]; }
	@Override public String			getIconName()			{ return STRINGS[2]; }
	@Override public boolean		isPersistent()			{ return true; }

	/** Ctor */
	public RefractionPanel()
	{   
		// Lay out vertically
		super(LinearLayoutWidget.Direction.Vertical,3,null);

		try
		{
   			// Create a panel for the title area
   			LinearLayoutWidget titlePanel = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

   			// Add the reload button
   			reloadButton = titlePanel.createButton(STRINGS[21], this, 0);

   			// Add the JDBC button
   			jdbcButton = titlePanel.createButton(STRINGS[3], this, 0);
   			jdbcButton.setToolTipText(STRINGS[0]);

   			// Add the geometry button
   			frameButton = titlePanel.createButton(STRINGS[1], this, 0);

   			// Add the wizard button
   			wizardButton = titlePanel.createButton(STRINGS[19], this, 0);

   			// Add the row label
			titlePanel.createLabel(STRINGS[8], 4, 0);

			// Add the row field
			titlePanel.addComponent(rowField, 2);

			// Listen immediately
			rowField.addActionListener(this);

			// Add a spacer
			titlePanel.addStretch(10);

			// Create the user picks list
			pickList = new ListWidget(null,STRINGS[23],this);
			
			// Make the list   			
   			pickList.addItem(exportLabel);
   			pickList.addItem(importLabel);
   			pickList.addItem(exportKey);
   			pickList.addItem(importKey);
   			
   			// Add the list to the panel
   			titlePanel.addComponent(pickList,0);
   			
   			// Add the auto refresh box
   			autoRefreshBox.setSelected(false);
   			titlePanel.addComponent(autoRefreshBox,0);
   			
   			// Add the table view
			tableView = new TableWidget();
			this.addComponent(tableView,10);
			
			// Show the table
			reloadTable();
			
			// Listen to messages
			Messenger.singleton().addListener(this);
			
			// Start the timer
			refreshTimer.start();
			
			
		} 
		catch (Exception e)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	@Override public void handleMessenger(Messenger.Message eventType, Object argument1, Object argument2) 
	{ 
		try
		{
    		// Refresh?
    		if (eventType == Messenger.Message.PickColumnAdded || eventType == Messenger.Message.TraceTableReloaded)
    		{
    			reloadTable();
    			return;
    		}
    		
    		// New pick?
    		if (eventType == Messenger.Message.PicksChanged)
    		{
        		// Update table?
        		if (tableView.table().getModel() == null)
        		{
        			reloadTable();
        			return;
        		}
        		
        		// Fire table listeners if it is a trace table model
        		if (tableView.table().getModel() instanceof TraceTableModel == true)
        		{
	        		TraceTableModel tableModel = (TraceTableModel)tableView.table().getModel();
	        		tableModel.fireTableDataChanged();
        		}
        		
    		}
			
		}
		catch (Exception e) 
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		} 
	}
	
	@Override public void onPickClicked(ListWidget list, String pick)
	{
		// Settings names
		String[] settings = RefractionSettings.current.names();
		
		try
		{
			// The model
			RefractionModel2 refractionModel = RefractionModel2.singleton();
			
			// Save action?
			if (pick.equalsIgnoreCase(exportLabel))
			{
				// Ask the model to save
				RefractionModel2.singleton().save();

				// Tell the user
				JOptionPane.showMessageDialog(RefractionPanel.this,STRINGS[18]);
			}

			// Load action?
			if (pick.equalsIgnoreCase(importLabel))
			{
				boolean loaded = false;
				
				// Ask the model to load
				if (RefractionModel2.singleton().load() == true)
				{
					// Tell the user
					JOptionPane.showMessageDialog(RefractionPanel.this,STRINGS[22]);
					loaded = true;
				}
				
				if (loaded == false)
				{
					// Tell the user
					JOptionPane.showMessageDialog(RefractionPanel.this,STRINGS[6], STRINGS[24], JOptionPane.ERROR_MESSAGE);
				}
				
				// Refresh the table
				reloadTable();
			}

			// Save the picks?
			if (pick.equalsIgnoreCase(exportKey))
			{
				TraceTableTextExport exportAction = new TraceTableTextExport();
				ParameterTree k = exportAction.parameters;
				k.string_put(STRINGS[17], STRINGS[20]);
				RefractionModel2.singleton().addAction(exportAction);
			}

			// Import the picks?
			if (pick.equalsIgnoreCase(importKey))
			{
				ImportAction importAction = new ImportAction();
				ParameterTree k = importAction.parameters;
				k.string_put(STRINGS[16], STRINGS[4]);
				RefractionModel2.singleton().addAction(importAction);
			}

			
		} 
		catch (Exception e) 
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	
	/** Moves to a given row */
	protected void scrollToRow()
	{
		try
		{
			// The model
			RefractionModel2 refractionModel = RefractionModel2.singleton();
			
			// Get the row to display
			int row = Tools_Widget.extractInteger(rowField,0,0, 1000000000);

			// Table view
			JTable view = tableView.table();

			// Scroll
			view.scrollRectToVisible(view.getCellRect(row,0,true));

		} catch (Exception e) { /* Do nothing */ } // Move along
	}

	/** Loads the table data */
	protected void reloadTable()
	{
		try
		{
			// Clear the current model
			tableView.table().setModel(new DefaultTableModel());
			
			// The model
			RefractionModel2 refractionModel = RefractionModel2.singleton();
			
			// Get the trace table
			ITraceTable_Wrapper xTraceTableWrapper = refractionModel.traceTableWrapper();
			ITraceTable xTraceTable = xTraceTableWrapper.traceTable();
			
			// Make a display model 
			TraceTableModel traceTableModel = new TraceTableModel(xTraceTable);
			
			// Set the model
			tableView.table().setModel(traceTableModel);
		} 
		catch (Exception e) 
		{ 
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		} // Move along 
	}

	/** Opens the GeometryFrame */
	protected void openGeometryFrame()
	{
		try 
		{
			// Create it
			if (geometryFrame == null) { geometryFrame = new GeometryFrame(); }
			
			// Show it
			geometryFrame.display();
			
		} 
		catch (Exception e) 
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		} 
	}

	
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
    		// Periodic refresh?
    		if (e.getSource() == refreshTimer)
    		{
    			try 
    			{ 
    				// Auto refresh?
    				if (autoRefreshBox.isSelected() == true)
    				{
	    				// Ask the model to save
	    				RefractionModel2.singleton().save();
    				}
    			}
    			catch (Exception ex) 
    			{ 
				    // Move along
    				com.SoldeBex.Shared.ExceptionMonitor.add(ex);
    			} 
    			
    			return;
    		}
    		
    		// Row jump?
    		if (e.getSource() == rowField)
    		{
    			scrollToRow();
    			return;
    		}
    		
    		// Open geometry panel?
    		if (e.getSource() == frameButton)
    		{
    			openGeometryFrame();
    			return;
    		}
  
        	// Time to launch the wizard frame?
        	if (e.getSource() == wizardButton)
        	{
	        	try
	        	{ 
	        		// Alloc the window
	        		if (wizardFrame == null) { wizardFrame = new ColumnFillDialog(); }
	        		
	        		// Show the window
	        		wizardFrame.display();
	        		
	        		// Force table update
	        		reloadTable();
	        		
	        	} 
	        	catch (Exception ex) 
	        	{ 
	        		com.SoldeBex.Shared.ExceptionMonitor.add(ex);
	        	}	        	
	        	
	    		return;
        	}
        	
    		// Time to do the JDBC stuff?
    		if (e.getSource() == jdbcButton)
    		{
    			// Dialog
                JdbcQueryDialog dialog = new JdbcQueryDialog(STRINGS[15],null, STRINGS[7], null);
                if (dialog.confirmed == false) {
                    return;
                }

                // Access the result
                String refractionSql = dialog.result;
                
                // Add the action
                ColumnUpdater refractionModel = new ColumnUpdater();
                refractionModel.parameters.string_put(STRINGS[10],refractionSql);
                RefractionModel2.singleton().addAction(refractionModel);
            	return;
    		}

    		// Is this a reload?
    		if (e.getSource() == reloadButton)
    		{
    			reloadTable();
    			return;
    		}

		} 
		catch (Exception ex) 
		{ 
			// Move along
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		} 
	}
	
}
