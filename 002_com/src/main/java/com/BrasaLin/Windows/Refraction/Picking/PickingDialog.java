/*
 * Modal dialog that gathers the settings for one picking run and then starts it on the session's
 * trace table. The settings are a target column plus either min/max value fields (simple mode) or
 * a range input, an option checkbox and four filter rows. showDialog reloads the column and value
 * lists before the dialog is shown. Run then checks the column, asks for confirmation, copies
 * every widget value into a PickingOptions and calls pick with this dialog as its progress
 * monitor. The public done flag tells the caller whether a run finished since the last showDialog.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.PickingOptions;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RangeInput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickingDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
{
	/**
	 * Holds every caption, query and column name used by the dialog; the static block below fills
	 * it once per class load.
	 */
	static private final String[] textTable;
	
	static
	{
		String[] decoded = new String[38];
		// The first call returns how many entries it wrote, so the second call appends right after
		// them in the same 38-slot array.
		int count = decodeTextTable(decoded, 0, "", 19, 113);
		decodeTextTable(decoded, count, "", 3, 61);
		textTable = decoded;
	}
	
	// Each chunk after the first is preceded by a character holding its length
	static private int decodeTextTable(String[] target, int count, String packed, int chunkLength, int key)
	{
		// Each character is XORed with key combined with a mask entry chosen by its position
		// modulo 7, so the same character can turn out differently at different offsets.
		final int[] mask = { 37, 58, 95, 50, 127, 100, 28 };
		int position = 0;
		while(true)
		{
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
			}
			// Interning lets entries be compared by reference with other interned strings; the
			// actual comparisons below use equalsIgnoreCase.
			target[count++] = new String(chars).intern();
			position += chunkLength;
			if(position >= packed.length())
			{
				return count;
			}
			// Stops as soon as position reaches the end of packed, so a length character is only
			// read when another chunk follows.
			chunkLength = packed.charAt(position);
			position++;
		}
	}
	
	/**
	 * Has exactly four rows in full mode and none in simple mode, because the rows are only built
	 * when simpleMode is false.
	 */
	protected ArrayList<FilterRow> rows = new ArrayList<FilterRow>();
	
	protected JButton runButton = new JButton(textTable[10]);
	protected JButton cancelButton = new JButton(textTable[16]);

	
	protected JRadioButton allRadio = new JRadioButton(textTable[31]);
	
	protected JRadioButton filteredRadio = new JRadioButton(textTable[14]);
	protected ButtonGroup radioGroup = new ButtonGroup();	
	
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	
	protected RangeInput rangeInput = new RangeInput();
	
	protected JCheckBox optionCheckBox = new JCheckBox(textTable[1]);
	
	protected JTextField minField = new JTextField("");
	protected JTextField maxField = new JTextField(textTable[12]);
		
	protected JProgressBar progressBar = new JProgressBar();
		
	/**
	 * Set to false by showDialog and to true only after pick returns without an exception, so the
	 * caller can read it once the modal dialog closes.
	 */
	public boolean done = false;
	
	protected boolean simpleMode = false;		

	/**
	 * loading_mode chooses the layout: true shows the min/max value fields, false shows the radio
	 * buttons, options, range input and filter grid.
	 */
	public PickingDialog(boolean loading_mode)
	{
		try 
		{
			simpleMode = loading_mode;
			
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget verticalWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null); 
			
			///
			// By column
			/// 
			
			// Add by column widget
			{
				GridLayoutWidget byColumnWidget = verticalWidget.createGridLayoutWidget(3, textTable[0], 0);
				
				byColumnWidget.addSimple(0, new JLabel(textTable[9]), columnCombo);
				columnCombo.setPreferredSelected(textTable[21]);
			}
					
			// Add radio group
			if(simpleMode == false)
			{
				// In simple mode the radios are never added or selected, so loadColumnNames always
				// falls through to the unfiltered column list.
				LinearLayoutWidget rangeWidget = verticalWidget.createVertical(3, textTable[26], 0);
				
				radioGroup.add(filteredRadio);
				radioGroup.add(allRadio);
				
				filteredRadio.addActionListener(this);
				allRadio.addActionListener(this);
				
				rangeWidget.addComponent(filteredRadio, 0);
				rangeWidget.addComponent(allRadio, 0);
				
				// Selecting the filtered radio in code does not fire an action event; the column
				// list is loaded later by showDialog.
				filteredRadio.setSelected(true);
			}
			
			// Add range by value widget
			if(simpleMode)
			{
				GridLayoutWidget byValueWidget = verticalWidget.createGridLayoutWidget(3, textTable[7], 0);
				
				byValueWidget.addSimple(0, new JLabel(textTable[19]), minField);
				byValueWidget.addSimple(1, new JLabel(textTable[25]), maxField);
			}
			
			// Build filter by table
			if(simpleMode == false)
			{
				//
				// Add options
				//
				LinearLayoutWidget optionsWidget = verticalWidget.createVertical(3, textTable[35],0);
				optionsWidget.addComponent(optionCheckBox, 0);
				
				//
				// Add range input
				//
				verticalWidget.addComponent(rangeInput,0);
				
				//
				// Add grid layout for filters
				//
				GridLayoutWidget gridWidget = verticalWidget.createGridLayoutWidget(2,textTable[18],0);
				
				// Tracks the next free grid row: the title uses row 0, the header row 1 and the
				// four filter rows 2 to 5.
				int gridRow = 0; 

				// Header
				{
					JLabel l = new JLabel(textTable[29]);
					l.setForeground(Color.blue);
					gridWidget.addComponent(l, gridRow,0,1.0,1.0,1,5);
				}
				gridRow++;
				
				// Build header
				{
					gridWidget.addComponent(new JLabel(textTable[36]),gridRow,0,1.0,1.0); // enabled					
					gridWidget.addComponent(new JLabel(textTable[5]),gridRow,1,1.0,1.0); // op combo					
					// The larger weight on column 2 lets the value combo take most of the extra
					// width.
					gridWidget.addComponent(new JLabel(textTable[11]),gridRow,2,1.0,21.0); // column
					gridWidget.addComponent(new JLabel(textTable[8]),gridRow,3,1.0,1.0); // min
					gridWidget.addComponent(new JLabel(textTable[22]),gridRow,4,1.0,1.0); // max
				}
				gridRow++;
							
				// Build rows 
				for(int x=0;x<4;x++)
				{
					FilterRow tmpRow = new FilterRow();
					
					gridWidget.addComponent(tmpRow.enabledCheck, gridRow, 0,1.0,1.0);					
					gridWidget.addComponent(tmpRow.operationCombo, gridRow, 1,1.0,1.0);					
					gridWidget.addComponent(tmpRow.valueCombo, gridRow, 2,1.0,21.0);					
					gridWidget.addComponent(tmpRow.lowerField, gridRow, 3,1.0,1.0);					
					gridWidget.addComponent(tmpRow.upperField, gridRow, 4,1.0,1.0);		
									
					// Any change of operation in any row refreshes the value lists of all rows.
					tmpRow.operationCombo.addItemListener(this);
					
					rows.add(tmpRow);											
							
					gridRow++;
				}				
			}
			
			// Add progress widget
			{
				// A maximum of 1000 matches setPercentDone, which scales percent by 10.
				progressBar.setMaximum(1000);
													
				verticalWidget.addComponent(progressBar, 0);
			}
			
			// Add stretch
			verticalWidget.addStretch(10);
			
			// Add buttons
			LinearLayoutWidget hLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			hLayoutWidget.addComponent(runButton, 0);
			hLayoutWidget.addComponent(cancelButton, 0);
		
			// Register action listener
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);			
			
			hLayoutWidget.addStretch(10);
						
			// Add vertical widget
			this.getContentPane().add(verticalWidget, textTable[37]);

			// Add button panel
			this.getContentPane().add(hLayoutWidget, textTable[15]);
			
			// Set modality type
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			
			// Set close operation
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);								
					
			// Pack
			pack();
						
			// Update size
			this.setSize(this.getSize().width+300, this.getSize().height);
			
			// Update title bar
			this.setTitle(textTable[24]);
			
			// Center
			this.setLocationRelativeTo(null);	
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	public void setPercentDone(double d)
	{
		try
		{
			// Clamps to 0 to 99.99 before scaling, so 42.5 gives 425, and 150 gives 999; the bar
			// never reaches its 1000 maximum.
			d = Math.max(d,0.0);
			d = Math.min(d,99.99);
			
			progressBar.setValue( (int)(d*10.0) );
			// pick runs inside the Run button's action handler on the event thread, so a normal
			// repaint would wait until picking ends; this paints the bar at once.
			progressBar.paintImmediately(0,0,500,30);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}				
	}
	
	/**
	 * Part of the scanner monitor contract; text messages are dropped and only progress is shown.
	 */
	public void setMessage(String s)
	{
		
	}
		
	protected DatabaseAccess getDatabase()
	{
		try
		{
			return RefractionSession.getInstance().getDatabase();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
		// Returns null if the session lookup throws; callers then fail inside their own try
		// blocks.
		return null;
	}
	
	protected void refreshRowColumns()
	{
		try
		{
			// Both queries run once per call and each list is shared by every row that needs it.
			ArrayList<String> column_list = getDatabase().queryStrings(textTable[2]);
			ArrayList<String> distinct_list = getDatabase().queryStrings(textTable[13]);
			ArrayList<String> nocolumn_list = new ArrayList<String>();
			nocolumn_list.add(textTable[33]);				
			
			for(FilterRow filter_row : rows)
			{
				// The list depends on the operation index: 0 gets the distinct list, 1 gets the
				// column list, and 2 gets a single fixed entry.
				if(filter_row.operationCombo.getSelectedIndex() == 0)
				{
					filter_row.valueCombo.setStringArray(distinct_list);
				}
				else if(filter_row.operationCombo.getSelectedIndex() == 1)
				{
					filter_row.valueCombo.setStringArray(column_list);
				}
				else
				{
					filter_row.valueCombo.setStringArray(nocolumn_list);
				}					
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}		
	}	
		
	/**
	 * JComboBox fires this for both the deselected and the selected item, so one change of
	 * operation refreshes the lists twice.
	 */
	public void itemStateChanged(ItemEvent event_)
	{
		try
		{
			refreshRowColumns();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}		
	}

	protected void loadColumnNames()
	{
		try
		{
			ITraceTable table_base = RefractionSession.getInstance().getDataSet().traceTable();
			
			ArrayList<String> column_names = null;
			
			// The filtered radio picks a column subset by passing an argument to columns();
			// otherwise all columns are listed.
			if(filteredRadio.isSelected())
			{
				column_names = table_base.columns(textTable[28]);								
			}
			else
			{
				column_names = table_base.columns();				
			}
						
			columnCombo.setStringArray(column_names);			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Must be used instead of setVisible so the column lists, range input and value lists match
	 * the current session data first. Because the dialog is application-modal, setVisible blocks
	 * until the dialog is hidden.
	 */
	public void showDialog()
	{
		try
		{			
			// Reset done
			done = false;
			
			// Reselect column names
			this.loadColumnNames();
			
			// Make sure this is up-to-date
			rangeInput.refresh();			
			
			// Refresh filter row value lists
			this.refreshRowColumns();
			
			// Reset progress bar
			progressBar.setValue(0);
			
			// Set visible
			this.setVisible(true);	
			
			// Request focus
			this.requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected boolean isCancellable()
	{
		return true;
	}
	
	public void actionPerformed(ActionEvent event_)
	{
		try
		{
			// Range radio changed
			if(event_.getSource() == allRadio || event_.getSource() == filteredRadio )
			{
				// Switching between the radios reloads the column list so it matches the chosen
				// set.
				this.loadColumnNames();
			}
			else
			{
				// Pick
				if(event_.getSource() == runButton)
				{
					// Get trace table
					ITraceTable table_base = RefractionSession.getInstance().getDataSet().traceTable();					
					
					// Generate check column name
					String check_column = columnCombo.getSelectedString();
					
					// If special column blocked
					boolean invalid_block = check_column.equalsIgnoreCase(textTable[27]);
					// The chosen column is rejected if it matches any of six reserved names,
					// ignoring case; an error box is shown and nothing is picked.
					invalid_block = invalid_block || check_column.equalsIgnoreCase(textTable[23]) ;
					invalid_block = invalid_block || check_column.equalsIgnoreCase(textTable[4]) ;
					invalid_block = invalid_block || check_column.equalsIgnoreCase(textTable[34]) ;
					invalid_block = invalid_block || check_column.equalsIgnoreCase(textTable[20]) ;
					invalid_block = invalid_block || check_column.equalsIgnoreCase(textTable[3]) ;
					
					if(invalid_block)
					{
						// Show error message
						JOptionPane.showMessageDialog( null , textTable[32] , textTable[17] , JOptionPane.ERROR_MESSAGE );						
						
						return;
					}						
					
					// Look for confirmation
					{
						String ia_code = "";
						
						// The confirmation text is the fixed prefix followed by the column name;
						// anything but OK, including closing the box, aborts the run.
						String identifier_message = textTable[6];
						
						ia_code += identifier_message;
						ia_code += check_column;
						
						ia_code += "";
						
						int confirm_result = JOptionPane.showConfirmDialog(this, ia_code, textTable[30], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
						
						if(confirm_result == JOptionPane.OK_OPTION)
						{
						}
						else
						{
							return;
						}
					}
					
					// Set cursor
					this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					PickingOptions options = new PickingOptions();
					
					// Every remaining field is copied from the widgets before pick is called, so
					// later edits in the dialog do not affect a run in progress.
					options.nullValue = -9999.0f;
					
					options.columnIndex = table_base.column_indexOfColumn(check_column);
					options.simpleMode = simpleMode;
					// The min and max fields are read with 0.0 and 20000.0 together with the
					// bounds 0.0 and 40000.0.
					options.minValue = Tools_Widget.extractDouble(minField, 0.0, 0.0, 40000.0);
					options.maxValue = Tools_Widget.extractDouble(maxField, 20000.0, 0.0, 40000.0);
					options.rangeLow = rangeInput.getRangeLow();
					options.rangeHigh = rangeInput.getRangeHigh();
					options.rangeMode = rangeInput.getRangeMode();
					options.optionEnabled = optionCheckBox.isSelected();
					
					// Add in rows
					for(FilterRow row : this.rows)
					{
						// Only ticked rows become filters; each passes its operation, selected
						// value and the lower and upper bounds from its fields.
						if(row.enabledCheck.isSelected())
						{
							options.addFilter(row.getOperation(), row.getSelectedValue() , row.getLower() , row.getUpper() );
						}
					}
					
					// Pick
					options.pick(table_base, this);
					
					// Set not cursor
					this.setCursor(Cursor.getDefaultCursor());
					
					// Clear progress bar
					progressBar.setValue(0);
					
					// Set done
					done = true;
				}
				// Cancel
				else if(event_.getSource() == cancelButton)
				{
					// Dispose
					this.dispose();
				}
			}			
		}
		catch(Exception e)
		{
			// Puts back the normal cursor if any step throws, for example inside pick; done stays
			// false in that case.
			this.setCursor(Cursor.getDefaultCursor());
			
			ExceptionMonitor.add(e);
		}		
	}
		
	/**
	 * One line of the filter grid: an enable box, a three-entry operation combo, a value combo
	 * whose list refreshRowColumns fills, and lower and upper bound fields.
	 */
	protected class FilterRow
	{
		public JCheckBox enabledCheck;
		public JComboBox<String> operationCombo;
		public ComboStringListWrapper valueCombo;
		public JTextField lowerField;
		public JTextField upperField;
		
		/**
		 * An eight-entry table for the row's captions and operation strings, filled the same way
		 * as the dialog's table.
		 */
		static private final String[] textTable;
		
		static
		{
			String[] decoded = new String[8];
			int count = decodeRowText(decoded, 0, "", 4, 7);
			decodeRowText(decoded, count, "", 5, 106);
			textTable = decoded;
		}
		
		// Each chunk after the first is preceded by a character holding its length
		static private int decodeRowText(String[] target, int count, String packed, int chunkLength, int key)
		{
			final int[] mask = { 79, 5, 20, 40, 15, 104, 50 };
			int position = 0;
			while(true)
			{
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for(int index = 0; index < chars.length; index++)
				{
					chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
				}
				target[count++] = new String(chars).intern();
				position += chunkLength;
				if(position >= packed.length())
				{
					return count;
				}
				chunkLength = packed.charAt(position);
				position++;
			}
		}
		
		public FilterRow()
		{
			this.enabledCheck = new JCheckBox(textTable[6]);
			this.operationCombo = new JComboBox<String>();
			this.valueCombo = new ComboStringListWrapper();
			this.lowerField = new JTextField("");
			this.upperField = new JTextField(textTable[5]);
			
			// The order in which these items are added sets the indexes 0, 1 and 2 that
			// refreshRowColumns and getOperation rely on.
			this.operationCombo.addItem(textTable[2]);
			this.operationCombo.addItem(textTable[4]);
			this.operationCombo.addItem(textTable[1]);
			
			this.operationCombo.setSelectedIndex(0);
		}
		
		/**
		 * Reads the lower bound with 0.0 and limits of -1e30 and 1e30 passed to extractDouble;
		 * getUpper uses the same values.
		 */
		public double getLower()
		{
			return Tools_Widget.extractDouble(lowerField, 0.0, -1e30, 1e30);
		}
		
		public double getUpper()
		{
			return Tools_Widget.extractDouble(upperField, 0.0, -1e30, 1e30);
		}
		
		/**
		 * Returns null if the value combo throws, after logging the exception.
		 */
		public String getSelectedValue()
		{
			try
			{
				return this.valueCombo.getSelectedString();
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
			}
			
			return null;
		}
		
		/**
		 * Maps index 0 and index 1 to their own strings, and any other index, including -1 for no
		 * selection, to the third string.
		 */
		public String getOperation()
		{
			if(operationCombo.getSelectedIndex() == 0)
			{
				return textTable[0];
			}
			else if(operationCombo.getSelectedIndex() == 1)
			{
				return textTable[7];
			}
			
			return textTable[3];
		}
	}
	
}
