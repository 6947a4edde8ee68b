package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.RangeWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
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

public class TraceTableExportDialog 
	extends JDialog
	implements ActionListener, ItemListener, ITraceTableScannerMonitor
	{

	
	/**
	 * filter row - manages a single row of filter criteria
	 */
	protected class FilterRow
		{
		public JCheckBox enabledCheck = new JCheckBox(strings[3]);
		public JComboBox<String> operatorCombo = new JComboBox<String>();
		public ComboStringListWrapper columnCombo = new ComboStringListWrapper();
		public JTextField lowerField = new JTextField("");
		public JTextField upperField = new JTextField(strings[2]);
		
		public FilterRow()
			{
			operatorCombo.addItem(strings[0]);
			operatorCombo.addItem(strings[7]);
			operatorCombo.addItem(strings[4]);
			operatorCombo.setSelectedIndex(0);
			}
		
		public double getLowerValue()
			{
			return Tools_Widget.extractDouble(lowerField, 0.0, -1.0e30, 1.0e30);
			}
		
		public double getUpperValue()
			{
			return Tools_Widget.extractDouble(upperField, 0.0, -1.0e30, 1.0e30);
			}
		
		public String getSelectedColumn()
			{
			try
				{
				return(columnCombo.getSelectedString());
				}
			catch(Exception e)
				{
				ExceptionMonitor.add(e);
				return(null);
				}
			}
			
		public String getOperator()
			{
			if(operatorCombo.getSelectedIndex() == 0)
				{
				return(strings[5]);
				}
			else if(operatorCombo.getSelectedIndex() == 1)
				{
				return(strings[1]);
				}
			else
				{
				return(strings[6]);
				}
			}

		private static final String[] strings;
		static
			{
			String[] table = new String[8];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int chunkLength = 4;
			int pos = -1;
			int keyBase = 16;
			boolean lastPart = false;
			while(true)
				{
				pos++;
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				for(int i = 0; i < chars.length; i++)
					{
					int mask;
					switch(i % 7)
						{
						case 0:
							mask = 79;
							break;
						case 1:
							mask = 13;
							break;
						case 2:
							mask = 121;
							break;
						case 3:
							mask = 95;
							break;
						case 4:
							mask = 14;
							break;
						case 5:
							mask = 78;
							break;
						default:
							mask = 65;
							break;
						}
					chars[i] = (char) (chars[i] ^ (keyBase ^ mask));
					}
				table[count++] = new String(chars).intern();
				if((pos += chunkLength) < dataLength)
					{
					chunkLength = data.charAt(pos);
					continue;
					}
				if(lastPart)
					{
					break;
					}
				// switch to the second encoded block
				data = "";
				dataLength = data.length();
				chunkLength = 5;
				pos = -1;
				keyBase = 86;
				lastPart = true;
				}
			strings = table;
			}
		}
	
	protected ArrayList<FilterRow> rows = new ArrayList<FilterRow>();

	/** run button */
	protected JButton runButton = new JButton(strings[3]);

	/** cancel button */
	protected JButton cancelButton = new JButton(strings[30]);

	/** radio button for secondary table */
	protected JRadioButton secondaryRadio = new JRadioButton(strings[1]);

	/** radio button for primary table */
	protected JRadioButton primaryRadio = new JRadioButton(strings[8]);

	protected ButtonGroup radioGroup = new ButtonGroup();

	/** the list of available trace table columns */
	protected ComboStringListWrapper columnList = new ComboStringListWrapper();

	/** the range picker */
	protected RangeWidget rangeWidget = new RangeWidget();

	/** option check box */
	protected JCheckBox optionCheckBox = new JCheckBox(strings[32]);

	/** lower limit to pick */
	protected JTextField lowerLimitField = new JTextField("");

	/** upper limit to pick */
	protected JTextField upperLimitField = new JTextField(strings[6]);

	/** progress bar - used during the export */
	protected JProgressBar progressBar = new JProgressBar();

	/** did the export complete successfully?  check this after calling show. */
	public boolean finished = false;

	/** true if in range mode */
	protected boolean rangeMode;

	
	
	
	/**
	 * constructor
	 * @param isRangeMode true for range mode
	 */
	public TraceTableExportDialog(boolean isRangeMode)
		{
		super();

		try
			{
			rangeMode = isRangeMode;

			getContentPane().setLayout(new BorderLayout());

			// create the main layout
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// create the first panel
			GridLayoutWidget gridLayout = mainLayout.createGridLayoutWidget(3, strings[37], 0);

			// add combo for the column
			gridLayout.addSimple(0, new JLabel(strings[13]), columnList);
			columnList.setPreferredSelected(strings[36]);
			
			if(!rangeMode)
				{
				LinearLayoutWidget radioLayout = mainLayout.createVertical(3, strings[9], 0);
				radioGroup.add(primaryRadio);
				radioGroup.add(secondaryRadio);
				primaryRadio.addActionListener(this);
				secondaryRadio.addActionListener(this);
				radioLayout.addComponent(primaryRadio, 0);
				radioLayout.addComponent(secondaryRadio, 0);
				primaryRadio.setSelected(true);
				}

			// if range style, add the limit fields
			if(rangeMode == true)
				{
				gridLayout = mainLayout.createGridLayoutWidget(3, strings[19], 0);
				gridLayout.addSimple(0, new JLabel(strings[18]), lowerLimitField);
				gridLayout.addSimple(1, new JLabel(strings[17]), upperLimitField);
				}

			if(rangeMode == false)
				{
				// add the option panel
				LinearLayoutWidget optionsLayout = mainLayout.createVertical(3, strings[7], 0);
				optionsLayout.addComponent(optionCheckBox, 0);

				// add the range picker
				mainLayout.addComponent(rangeWidget, 0);

				// add filter criteria panel
				GridLayoutWidget filterLayout = mainLayout.createGridLayoutWidget(2, strings[22], 0);
				int row = 0;
				
				// instructions label
				JLabel instructionsLabel = new JLabel(strings[31]);
				instructionsLabel.setForeground(Color.blue);
				filterLayout.addComponent(instructionsLabel, row, 0, 1.0, 1.0, 1, 5);
				row++;
				
				// header labels
				filterLayout.addComponent(new JLabel(strings[23]), row, 0, 1.0, 1.0);
				filterLayout.addComponent(new JLabel(strings[24]), row, 1, 1.0, 1.0);
				filterLayout.addComponent(new JLabel(strings[25]), row, 2, 1.0, 21.0);
				filterLayout.addComponent(new JLabel(strings[14]), row, 3, 1.0, 1.0);
				filterLayout.addComponent(new JLabel(strings[20]), row, 4, 1.0, 1.0);
				row++;
				
				// add 4 filter rows
				for(int i = 0; i < 4; i++)
					{
					FilterRow filterRow = new FilterRow();
					filterLayout.addComponent(filterRow.enabledCheck, row, 0, 1.0, 1.0);
					filterLayout.addComponent(filterRow.operatorCombo, row, 1, 1.0, 1.0);
					filterLayout.addComponent(filterRow.columnCombo, row, 2, 1.0, 21.0);
					filterLayout.addComponent(filterRow.lowerField, row, 3, 1.0, 1.0);
					filterLayout.addComponent(filterRow.upperField, row, 4, 1.0, 1.0);
					
					filterRow.operatorCombo.addItemListener(this);
					
					rows.add(filterRow);
					row++;
					}
				}
				
			// add the progress bar
			progressBar.setMaximum(1000);
			mainLayout.addComponent(progressBar, 0);

			// add the filler
			mainLayout.addStretch(10);

			// add the run bar
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addComponent(runButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonLayout.addStretch(10);

			// add the main layout
			getContentPane().add(mainLayout, strings[26]);
			getContentPane().add(buttonLayout, strings[35]);

			// set the modality type
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			// pack the dialog
			pack();
			setSize(getSize().width + 300, getSize().height);
			setTitle(strings[10]);

			// center
			setLocationRelativeTo(null);
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	/**
	 * setPercentDone - called to indicate the percent completion state
	 * @param percent the percent done - a value from 0 to 100
	 */
	public void setPercentDone(double percent)
		{
		try
			{
			percent = Math.max(percent, 0.0);
			percent = Math.min(percent, 99.99);

			progressBar.setValue((int) (percent * 10.0));
			progressBar.paintImmediately(0, 0, 500, 30);
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	public void setMessage(String message)
		{
		}
	
	
	/**
	 * getConnection - called to get a connection to a trace table database
	 * @return the requested connection or null if failed
	 */
	protected DatabaseConnection getConnection()
		{
		try
			{
			return(RefractionContext.getInstance().getConnection());
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			return(null);
			}
		}
	
	
	/**
	 * updateRowColumns - updates column combos for all rows based on operator selection
	 */
	protected void updateRowColumns()
		{
		try
			{
			DatabaseConnection connection = getConnection();
			ArrayList<String> secondaryColumns = connection.getColumnNames(strings[16]);
			ArrayList<String> primaryColumns = getConnection().getColumnNames(strings[0]);
			ArrayList<String> noColumns = new ArrayList<String>();
			noColumns.add(strings[28]);
			
			// for each row, update its column combo
			for(FilterRow row : rows)
				{
				if(row.operatorCombo.getSelectedIndex() == 0)
					{
					row.columnCombo.setStringArray(primaryColumns);
					}
				else if(row.operatorCombo.getSelectedIndex() == 1)
					{
					row.columnCombo.setStringArray(secondaryColumns);
					}
				else
					{
					row.columnCombo.setStringArray(noColumns);
					}
				}
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	
	/**
	 * invoked when the user changes the operator combo - update column options accordingly
	 */	
	public void itemStateChanged(ItemEvent e)	
		{
		try
			{
			updateRowColumns();
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}
	
	

	/**
	 * loadColumns - called to load the column list - it is loaded from the primary
	 * table unless the user has explicitely requested the secondary table be
	 * loaded into our table.
	 *
	 */
	protected void loadColumns()
		{
		try
			{
			ITraceTable traceTable =  RefractionContext.getInstance().getTraceSource().traceTable();

			ArrayList<String> list  = null;

			// default it to the table associated with the primary radio
			if(primaryRadio.isSelected() == true)
				{
				list = traceTable.columns(strings[11]);
				}
			else
				{
				list = traceTable.columns();
				}

			// set the columns
			columnList.setStringArray(list);
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	/**
	 * showDialog - shows the dialog box
	 */
	public void showDialog()
		{
		try
			{
			// i'm not done
			finished = false;

			// load the column names
			loadColumns();

			// setup the range widget
			rangeWidget.refresh();

			// update column options
			updateRowColumns();

			// reset the progress bar
			progressBar.setValue(0);

			// and make me visible
			setVisible(true);
			requestFocus();
			}
		catch(Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	/**
	 * canRun - always allows running here.
	 * @return true
	 */
	protected boolean canRun()
		{
		return(true);
		}

	/**
	 * actionPerformed - handles the radio, run and cancel buttons.
	 * @param e the action
	 */
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			if(e.getSource() == secondaryRadio || e.getSource() == primaryRadio)
				{
				loadColumns();
				}
			else if(e.getSource() == runButton)
				{
				ITraceTable traceTable =  RefractionContext.getInstance().getTraceSource().traceTable();

				String columnName = columnList.getSelectedString();

				// validate the selected column
				if(columnName.equalsIgnoreCase(strings[34])
					|| columnName.equalsIgnoreCase(strings[29])
					|| columnName.equalsIgnoreCase(strings[2])
					|| columnName.equalsIgnoreCase(strings[27])
					|| columnName.equalsIgnoreCase(strings[15])
					|| columnName.equalsIgnoreCase(strings[21]))
					{
					// error - make them correct it.
					JOptionPane.showMessageDialog(null, strings[4], strings[33], JOptionPane.ERROR_MESSAGE);
					return;
					}

				// validate that it is really what they want
				int result = JOptionPane.showConfirmDialog(this, strings[5] + columnName + "", strings[12],
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				
				if(result != 0)
					{
					return;
					}

				// run the export
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				TraceTableExporter options = new TraceTableExporter();
				options.nullValue = (float) -9999.0;
				options.columnIndex = traceTable.column_indexOfColumn(columnName);
				options.rangeMode = rangeMode;
				options.lowerLimit = Tools_Widget.extractDouble(lowerLimitField, 0.0, 0.0, 40000.0);
				options.upperLimit = Tools_Widget.extractDouble(upperLimitField, 20000.0, 0.0, 40000.0);
				options.rangeStart = rangeWidget.getRangeStart();
				options.rangeEnd = rangeWidget.getRangeEnd();
				options.rangeStep = rangeWidget.getRangeStep();
				options.optionEnabled = optionCheckBox.isSelected();
				
				// add filter criteria
				for(FilterRow filter : rows)
					{
					if(filter.enabledCheck.isSelected())
						{
						options.addFilter(filter.getOperator(), filter.getSelectedColumn(), 
							filter.getLowerValue(), filter.getUpperValue());
						}
					}
				
				options.run(traceTable, this);

				this.setCursor(Cursor.getDefaultCursor());

				// reset the progress bar
				progressBar.setValue(0);

				// and mark as finished
				finished = true;
				}
			else if(e.getSource() == cancelButton)
				{
				dispose();
				return;
				}
			}
		catch(Exception err)
			{
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(err);
			}
		}
	private static final String[] strings;
	static 
		{
		String[] table = new String[38];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 4;
		int pos = -1;
		int keyBase = 79;
		boolean lastPart = false;
		while(true)
			{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++)
				{
				int mask;
				switch(i % 7)
					{
					case 0:
						mask = 75;
						break;
					case 1:
						mask = 118;
						break;
					case 2:
						mask = 64;
						break;
					case 3:
						mask = 96;
						break;
					case 4:
						mask = 6;
						break;
					case 5:
						mask = 27;
						break;
					default:
						mask = 122;
						break;
					}
				chars[i] = (char) (chars[i] ^ (keyBase ^ mask));
				}
			table[count++] = new String(chars).intern();
			if((pos += chunkLength) < dataLength)
				{
				chunkLength = data.charAt(pos);
				continue;
				}
			if(lastPart)
				{
				break;
				}
			// switch to the second encoded block
			data = "";
			dataLength = data.length();
			chunkLength = 8;
			pos = -1;
			keyBase = 39;
			lastPart = true;
			}
		strings = table;
		}
}
