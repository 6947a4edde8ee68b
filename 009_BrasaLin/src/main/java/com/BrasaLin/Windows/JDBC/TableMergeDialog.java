package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TableMergeDialog extends JDialog implements
ActionListener, GenericObjectListener.Listener
{
	
	/**
	 * Constructor
	 */
	public TableMergeDialog(
			String tableName)
	{
		// Create Run button
		runButton = new JButton(strings[16]);
		
		// Create Close button
		closeButton = new JButton(strings[20]);
		
		// Create Column comboBoxes
		firstColumnCombo  = new ComboStringListWrapper();
		secondColumnCombo = new ComboStringListWrapper();
		
		// Create Table comboBoxes
		firstTableCombo   = new ComboStringListWrapper();
		secondTableCombo  = new ComboStringListWrapper();
		
		// Create Options checkBoxWidgets
		optionOneBox      = new JCheckBox(strings[24]);
		optionTwoBox      = new JCheckBox(strings[21]);

		try
		{
			// Initialize widget
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainWidget = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical,
					3,
					null);

			// Add First part of widget
			GridLayoutWidget firstWidget = 
				mainWidget.createGridLayoutWidget(
						3,
						strings[26],
						0);
			firstWidget.addSimple(0, new JLabel(strings[15]), firstTableCombo);
			firstWidget.addSimple(1, new JLabel(strings[10]), firstColumnCombo);

			// Add Second part of widget
			GridLayoutWidget secondWidget = 
				mainWidget.createGridLayoutWidget(
						3,
						strings[4],
						0);
			secondWidget.addSimple(0, new JLabel(strings[2]), secondTableCombo);
			secondWidget.addSimple(1, new JLabel(strings[9]), secondColumnCombo);

			// Listen to tableCombo selection changes
			firstTableCombo .listener().addListener(this);
			secondTableCombo.listener().addListener(this);

			// Preselect the given table
			firstTableCombo .setPreferredSelected(tableName);
			secondTableCombo.setPreferredSelected(tableName);
			
			// Populate tableCombos
			ArrayList<String> tableNames = RefractionProject.getInstance().getTableNames();
			firstTableCombo .setStringArray(tableNames);
			secondTableCombo.setStringArray(tableNames);
			

			// Add options to widget
			LinearLayoutWidget optionsWidget = mainWidget.createHorizontal(3, strings[7], 0);
			
			optionsWidget.addComponent(optionOneBox, 0);
			optionsWidget.addComponent(optionTwoBox, 0);
			optionOneBox.setSelected(true);
			optionTwoBox.setSelected(true);
			optionOneBox.addActionListener(this);
			optionTwoBox.addActionListener(this);
			
			// Add buttons to widget
			LinearLayoutWidget buttonWidget = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal,
					3, null);
			buttonWidget.addComponent(runButton,   0);
			buttonWidget.addComponent(closeButton, 0);
			runButton  .addActionListener(this);
			closeButton.addActionListener(this);
			buttonWidget.addStretch(10);
					
			// Add widgets to content pane
			getContentPane().add(mainWidget,   strings[0]);
			getContentPane().add(buttonWidget, strings[22]);

			// Set properties
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(strings[17]);
		    setLocationRelativeTo(null);  // Open in middle of screen
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Handle generic object listener
	 * Reacts to changed table selection.
	 * @param sender
	 * @param argument
	 */
	public void handleGenericObjectListener(Object sender, Object argument)
	{
		// Catch exceptions
		try
		{
			// Second table
			if(sender == secondTableCombo)
			{
				refreshSecondColumns();
			}

			// First table
			else if(sender == firstTableCombo)
			{
				refreshFirstColumns();
			}
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Load table names
	 */
	protected void loadTableNames()
	{
		// Catch exceptions
		try
		{
			ArrayList<String> tables = RefractionProject.getInstance().getTableNames();
			firstTableCombo .setStringArray(tables);
			secondTableCombo.setStringArray(tables);			
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Refresh first columns
	 */
	protected void refreshFirstColumns()
	{
		// Catch exceptions
		try
		{
			// Clear list
			firstColumnCombo.removeAllItems();
			
			// Get table
			String table = firstTableCombo.getSelectedString();
			
			// Get columns
			ArrayList<String> columns = null;
			
			if(optionOneBox.isSelected() && optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsBoth(table, true);
			}
			else if(optionOneBox.isSelected() && !optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsOptionOne(table);
			}
			else if(!optionOneBox.isSelected() && optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsOptionTwo(table);
			}
			
			// Show columns
			if(columns != null)
			{
				firstColumnCombo.setStringArray(columns);
			}
			
			// Run button
			runButton.setEnabled(
					optionOneBox.isSelected() ||
					optionTwoBox.isSelected());
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Refresh second columns
	 */
	protected void refreshSecondColumns()
	{
		// Catch exceptions
		try
		{
			// Clear list
			secondColumnCombo.removeAllItems();
			
			// Get table
			String table = secondTableCombo.getSelectedString();
			
			// Get columns
			ArrayList<String> columns = null;
			
			if(optionOneBox.isSelected() && optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsBoth(table, true);
			}
			else if(optionOneBox.isSelected() && !optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsOptionOne(table);
			}
			else if(!optionOneBox.isSelected() && optionTwoBox.isSelected())
			{
				columns = RefractionProject.getInstance().getColumnsOptionTwo(table);
			}
			
			// Show columns
			if(columns != null)
			{
				secondColumnCombo.setStringArray(columns);
			}
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Prepare dialog - implementation specific instructions
	 */
	protected void prepare()
	{
		// Override in derived class
	}
	
	/**
	 * Show dialog
	 */
	public void showDialog()
	{
		// Catch exceptions
		try
		{
			// Prepare widget
			prepare();

			// Initialize column comboBoxes
			refreshFirstColumns();
			refreshSecondColumns();
			
			// Show dialog
			setVisible(true);
			
			requestFocus();
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Merge a database column
	 * @param columnName    Name of the merged column
	 */
	protected void mergeColumn(
			String columnName)
	{
		boolean isRowTab = DatabaseTabs.isActive();
		
		// Catch exceptions
		try
		{
			// Get columns
			String column1 = secondColumnCombo.getSelectedString();
			String column2 = firstColumnCombo.getSelectedString();
			
			// Get tables
			String table1 = secondTableCombo.getSelectedString();
			String table2 = firstTableCombo.getSelectedString();
			
			// Get databases
			DatabaseConnection database1 = RefractionProject.getInstance().getDatabase(table1);
			DatabaseConnection database2 = RefractionProject.getInstance().getDatabase(table2);
			
			// Build query
			String query = String.format(
					strings[23], columnName, column1, columnName);
			Table_Abstract tableA = database1.query(columnName, query, 10000000);

			// Build map of id's
			int icolT     = tableA.column_indexOfColumn(columnName+strings[3]);
			int icolA     = tableA.column_indexOfColumn(column1);
			HashMap_Integer map = new HashMap_Integer();
			for(int i=0; i<tableA.row_count(); i++)
			{
				int localId = tableA.getInt(i, icolT);
				map.put(localId, i);
				
				if(isRowTab) return;
			}

			// Build query
			query = String.format(
					strings[6], columnName, column2, columnName);
			Table_Abstract tableB = database2.query(columnName, query, 10000000);
			icolT = tableB.column_indexOfColumn(columnName+strings[12]);
			int icolB = tableB.column_indexOfColumn(column2);
			for(int i=0; i<tableB.row_count(); i++)
			{
				int localId = tableB.getInt(i, icolT);
				int rowA    = map.get(localId);
				double b    = tableB.getDouble(i, icolB);
				tableA.putDouble(rowA, icolA, b);
				
				if(isRowTab) return;
			}
			
			// Write table
			database1.updateTable(tableA, column1);
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Handle actionPerformed event
	 * @param event   Action event reference
	 */
	public void actionPerformed(
			ActionEvent event)
	{
		// Catch exceptions
		try
		{
			// Option box changes
			if(event.getSource() == optionOneBox ||
			   event.getSource() == optionTwoBox)
			{
				refreshFirstColumns();
				refreshSecondColumns();
				return;
			}
			
			// Run 
			else if(event.getSource() == runButton)
			{
				// Show error for these column names
				String columnName = secondColumnCombo.getSelectedString();
				if(columnName.equalsIgnoreCase(strings[14]) ||
				   columnName.equalsIgnoreCase(strings[8]))
				{
					JOptionPane.showMessageDialog(
							null,
							strings[25],
							strings[5],
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Show confirmation dialog
				int response = JOptionPane.showConfirmDialog(
						null,
						strings[18] + columnName,
						"",
						JOptionPane.YES_NO_OPTION);
				switch (response)
				{
				// Yes alternative
				case JOptionPane.YES_OPTION:
					break;

				// Any other answer
				default:
					return;
				}

				// Run
				if(optionOneBox.isSelected()) mergeColumn(strings[19]);
				if(optionTwoBox.isSelected()) mergeColumn(strings[13]);
				
				// Inform user
				JOptionPane.showMessageDialog(
						null,
						strings[1],
						strings[11],
						JOptionPane.INFORMATION_MESSAGE );
				
				return;
			}
			
			// Close
			else if(event.getSource() == closeButton)
			{
				// Close dialog
				dispose();
				return;
			}
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings = new String[27];

	static
	{
		int count = 0;
		String input = "";
		int inputLength = input.length();
		char segmentLength = 6;
		int index = -1;
		int key = 88;
		boolean lastPart = false;
		while(true)
		{
			index++;
			char[] datum = input.substring(index, index + segmentLength).toCharArray();
			for(int x=0; x<datum.length; x++)
			{
				int mask;
				switch(x % 7)
				{
				case 0:  mask = 6;   break;
				case 1:  mask = 16;  break;
				case 2:  mask = 95;  break;
				case 3:  mask = 87;  break;
				case 4:  mask = 116; break;
				case 5:  mask = 74;  break;
				default: mask = 8;   break;
				}
				datum[x] = (char)(datum[x] ^ (key ^ mask));
			}
			strings[count++] = new String(datum).intern();
			
			// Each following segment is preceded by its length
			if((index += segmentLength) < inputLength)
			{
				segmentLength = input.charAt(index);
				continue;
			}
			if(lastPart) break;
			
			// Continue with second part
			input = "";
			inputLength = input.length();
			segmentLength = ' ';
			index = -1;
			key = 13;
			lastPart = true;
		}
	}

	/*-+
	 * Run button
	 */
	protected JButton runButton;
	
	/*-+
	 * Close button
	 */
	protected JButton closeButton;

	/*-+
	 * First table comboBox
	 */
	protected ComboStringListWrapper firstTableCombo;
	
	/*-+
	 * Second table comboBox
	 */
	protected ComboStringListWrapper secondTableCombo;

	/*-+
	 * First column comboBox
	 */
	protected ComboStringListWrapper firstColumnCombo;
	
	/*-+
	 * Second column comboBox
	 */
	protected ComboStringListWrapper secondColumnCombo;

	/*-+
	 * First option checkBox
	 */
	protected JCheckBox optionOneBox;
	
	/*-+
	 * Second option checkBox
	 */
	protected JCheckBox optionTwoBox;
	
}
