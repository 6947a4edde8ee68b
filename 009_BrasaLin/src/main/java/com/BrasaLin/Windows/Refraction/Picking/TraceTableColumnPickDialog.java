package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.FilteredScan;
import com.BrasaLin.Data.TraceTable.ScanTask;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.ResourceManager;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.Windows.Shared.RangeOptionsPanel;

import java.awt.BorderLayout;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class TraceTableColumnPickDialog extends JDialog
	implements ActionListener, ITraceTableScannerMonitor
{
	protected JButton		expandButton		= new JButton(pickColumn[9]);
	
	protected JButton		scanButton;
	protected JButton		okButton			= new JButton(pickColumn[28]);
	protected JButton		closeButton			= new JButton(pickColumn[52]);
	
	protected JRadioButton	radioAllColumns		= new JRadioButton(pickColumn[32]);
	protected JRadioButton	radioSelectedColumns= new JRadioButton(pickColumn[47]);
	protected ButtonGroup	radioGroup			= new ButtonGroup();
	protected JCheckBox		clampZeroCheckBox	= new JCheckBox(pickColumn[38]);
	protected JCheckBox		ascendingCheckBox	= new JCheckBox(pickColumn[30]);
	
	protected RangeOptionsPanel	rangeWidget		= new RangeOptionsPanel();
	protected JCheckBox			extendCheckBox	= new JCheckBox(pickColumn[35]);
	protected JTextField		valueField		= new JTextField("");
	protected JCheckBox			limitCheckBox	= new JCheckBox(pickColumn[25]);
	protected JComboBox<String>	limitCombo		= new JComboBox<String>();
	
	protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper yColumnCombo = new ComboStringListWrapper();

	protected JProgressBar	progressBar	= new JProgressBar();
	public boolean			scanFinished= false;

	protected ArrayList<FilterRow>	filterRows	= new ArrayList<FilterRow>();
	protected static TraceTableColumnPickDialog	instance	= null;
	protected ArrayList<String>		textColumns;
	protected ArrayList<String>		numericColumns;
	protected ArrayList<String>		columnChoices;
	protected ArrayList<String>		blankList	= new ArrayList<String>();
	ParameterDialog inputDialog;

	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public static TraceTableColumnPickDialog getInstance()
	{
		try
		{
			if (instance == null) {
				instance = new TraceTableColumnPickDialog();
			}

			return instance;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}  
  
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	protected class FilterRow implements ItemListener
	{
		private static final String	pickColumnFilter[];
		
		// Decodes the encrypted string table.
		static
		{
			String[] strings = new String[4];
			int count = 0;
			String blob = "";
			int blobLength = blob.length();
			char chunkLength = '\n';
			int key = 87;
			int pos = -1;
			boolean lastBlob = false;
			
			while (true)
			{
				pos++;
				char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
				
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
						case 0:
							mask = 100;
							break;
						case 1:
							mask = 53;
							break;
						case 2:
							mask = 91;
							break;
						case 3:
							mask = 104;
							break;
						case 4:
							mask = 31;
							break;
						case 5:
							mask = 46;
							break;
						default:
							mask = 72;
							break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				
				strings[count++] = new String(chars).intern();
				
				if ((pos += chunkLength) < blobLength)
				{
					chunkLength = blob.charAt(pos);
					continue;
				}
				
				if (lastBlob)
					break;
				
				blob = "";
				blobLength = blob.length();
				chunkLength = '\u0005';
				key = 28;
				pos = -1;
				lastBlob = true;
			}
			
			pickColumnFilter = strings;
		}
		
		public JComboBox<String>	operatorCombo = new JComboBox<String>();
		public ComboStringListWrapper	valueList = new ComboStringListWrapper();
		
		public JTextField	minField = new JTextField("");
		public JTextField	maxField = new JTextField("");
		
		public FilterRow()
		{
			try
			{
				operatorCombo.addItem(pickColumnFilter[0]);
				operatorCombo.addItem(pickColumnFilter[2]);
				operatorCombo.addItem(pickColumnFilter[3]);
				operatorCombo.addItem(pickColumnFilter[1]);

				operatorCombo.addItemListener(this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			try
			{
				updateValues();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
		public void updateValues()
		{
			try
			{
				if (operatorCombo.getSelectedIndex() == 0)
					valueList.setStringArray(blankList);
				
				if (operatorCombo.getSelectedIndex() == 1)
					valueList.setStringArray(columnChoices);
				
				if (operatorCombo.getSelectedIndex() == 2)
					valueList.setStringArray(textColumns);

				if (operatorCombo.getSelectedIndex() == 3)
					valueList.setStringArray(numericColumns);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	
	protected TraceTableColumnPickDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			String pickColumn[] = TraceTableColumnPickDialog.pickColumn;
			
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			///////////////////
			
			GridLayoutWidget columnsPanel = mainLayout.createGridLayoutWidget(3, pickColumn[57], 0);
			
			columnsPanel.addSimple(0, new JLabel(pickColumn[14]), xColumnCombo);
			columnsPanel.addSimple(1, new JLabel(pickColumn[8]), yColumnCombo);

			xColumnCombo.setPreferredSelected(pickColumn[54]);
			yColumnCombo.setPreferredSelected(pickColumn[34]);

			//////////
			
			LinearLayoutWidget columnsRadioPanel = mainLayout.createVertical(3, pickColumn[29], 0);

			radioGroup.add(radioSelectedColumns);
			radioGroup.add(radioAllColumns);
			
			radioSelectedColumns.addActionListener(this);
			radioAllColumns.addActionListener(this);
			
			columnsRadioPanel.addComponent(radioSelectedColumns, 0);
			columnsRadioPanel.addComponent(radioAllColumns, 0);
			
			radioSelectedColumns.setSelected(true);

			///////////////////
			
			LinearLayoutWidget expandPanel = mainLayout.createVertical(3, pickColumn[46], 0);
			
			expandPanel.addComponent(extendCheckBox, 0);
			expandPanel.addHorzPair(new JLabel(pickColumn[56]), 0, valueField, 9);
			
			///////////////////
			
			LinearLayoutWidget optionsPanel = mainLayout.createVertical(3, pickColumn[41], 0);
			
			optionsPanel.addComponent(clampZeroCheckBox, 0);
			
			ascendingCheckBox.setSelected(true);
			optionsPanel.addComponent(ascendingCheckBox, 0);

			///////////////////
			
			limitCombo.addItem(pickColumn[42]);
			
			for (int i = 1; i < 10; i++)
			{
				limitCombo.addItem(String.format(pickColumn[48], i));
			}
			
			limitCombo.setSelectedIndex(0);
			limitCombo.setEnabled(limitCheckBox.isSelected());
			
			optionsPanel.addHorzPair(limitCheckBox, 0, limitCombo, 10);
			
			limitCheckBox.addActionListener(this);
			
			///////////////////
			
			mainLayout.addComponent(buildFilterPanel(), 0);

			mainLayout.addComponent(rangeWidget, 0);
			
			progressBar.setMaximum(1000);
			mainLayout.addComponent(progressBar, 0);

			mainLayout.addStretch(10);
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(closeButton, 0);

			okButton.addActionListener(this);
			closeButton.addActionListener(this);
			
			buttonPanel.addStretch(10);
			buttonPanel.addComponent(expandButton, 0);

			expandButton.addActionListener(this);
			
			getContentPane().add(mainLayout, pickColumn[0]);
			getContentPane().add(buttonPanel, pickColumn[7]);

			this.setModalityType(ModalityType.APPLICATION_MODAL);
			
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.pack();
			this.setSize(getSize().width + 100, getSize().height);
			this.setTitle(pickColumn[53]);

			this.setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public JComponent buildFilterPanel()
	{
		try
		{
			String pickColumn[] = TraceTableColumnPickDialog.pickColumn;
			
			GridLayoutWidget filterPanel = new GridLayoutWidget(0, pickColumn[26]);
			
			filterPanel.addSimple(0, new JLabel(pickColumn[18]), new JLabel(pickColumn[44]), new JLabel(pickColumn[19]), new JLabel(pickColumn[37]));
			
			for (int i = 0; i < 4; i++)
			{
				FilterRow filterRow = new FilterRow();
				
				filterRows.add(filterRow);
				
				filterPanel.addSimple(i + 1, filterRow.operatorCombo, filterRow.valueList, filterRow.minField, filterRow.maxField);
			}
			
			return filterPanel;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void setPercentDone(double percentDone)
	{
		try
		{
			percentDone = Math.max(percentDone, 0.0);
			percentDone = Math.min(percentDone, 99.99);
			
			int i = (int)(percentDone * 10.0);
			
			progressBar.setValue(i);
			progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setMessage(String message) {
	}
	
	protected void reloadColumns()
	{
		try
		{
			ITraceTable traceTable = RefractionProject.getInstance().getDataSource().traceTable();
			ArrayList<String> columns = null;

			if (this.radioSelectedColumns.isSelected())
				columns = traceTable.columns(pickColumn[3]);
			
			else
				columns = traceTable.columns();
			
			xColumnCombo.setStringArray(columns);
			yColumnCombo.setStringArray(columns);

			textColumns = RefractionProject.getInstance().getDatabaseConnection().getColumnNames(pickColumn[31]);
			numericColumns = RefractionProject.getInstance().getDatabaseConnection().getColumnNames(pickColumn[6]);

			columnChoices = traceTable.columns();
			columnChoices.add(0, pickColumn[16]);

			for (FilterRow filterRow : this.filterRows)
			{
				filterRow.updateValues();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void showWithColumn(String columnName)
	{
		try
		{
			cleanupNeeded = false;
			scanFinished = false;
			
			this.reloadColumns();
			
			try
			{
				if ((columnName != null) && (columnName.length() >= 1))
					this.xColumnCombo.setPreferredSelected(columnName);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			progressBar.setValue(0);
			rangeWidget.reset();
			
			this.setVisible(true);
			this.requestFocus();
		} 
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean isClosable()
	{
		return true;
	}
	
	protected TableScanner tableScanner = new TableScanner();
	
	protected boolean cleanupNeeded = false;
	
	protected void scanWithPrompt()
	{
		try
		{
			String pickColumn[] = TraceTableColumnPickDialog.pickColumn;
			
			int i = JOptionPane.showConfirmDialog(this, pickColumn[13], pickColumn[55], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

			if (i != JOptionPane.OK_OPTION)
				return;
			
			if (inputDialog == null)
				inputDialog = new ParameterDialog(null, pickColumn[12], pickColumn[5], pickColumn[33], pickColumn[36]);
			
			inputDialog.show();
			
			if (!inputDialog.confirmed)
				return;
			
			double start = inputDialog.getValue(0, 3000.0, 500.0, 10000.0);
			double width = inputDialog.getValue(1, 500.0, 100.0, 2000.0);
			double end = inputDialog.getValue(2, start + 100.0, start + 50.0, 30000.0);
			double count = (end - start) / width;
			
			ScanTask scanTask = new ScanTask();

			scanTask.count = count;
			scanTask.start = start;
			
			ITraceTable traceTable = RefractionProject.getInstance().getDataSource().traceTable();
			
			scanTask.run(traceTable, this);
			
			this.setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);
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
			RefractionProject project = RefractionProject.getInstance();
			
			if ((e.getSource() == this.radioAllColumns) || (e.getSource() == this.radioSelectedColumns))
			{
				this.reloadColumns();
				return;
			}
			
			if (e.getSource() == this.scanButton)
			{
				this.scanWithPrompt();
				return;
			}
			
			if (e.getSource() == this.expandButton)
			{
				if (project.getDataSource().traceTable().needToExpandTableMemory(DataType.Float))
					JOptionPane.showMessageDialog(null, pickColumn[27], pickColumn[4], JOptionPane.ERROR_MESSAGE);
				else
				{
					tableScanner.scan();
					
					if (tableScanner.succeeded)
					{
						this.reloadColumns();
						
						Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
					}
				}
			}
			
			if (e.getSource() == limitCheckBox)
			{
				limitCombo.setEnabled(limitCheckBox.isSelected());
				return;
			}

			if (e.getSource() == this.okButton)
			{
				ITraceTable traceTable = RefractionProject.getInstance().getDataSource().traceTable();

				String xColName = xColumnCombo.getSelectedString(); 
				String yColName = yColumnCombo.getSelectedString(); 
				
				boolean invalidColumnPicked =
					(yColName.equalsIgnoreCase(pickColumn[20])) ||
					(yColName.equalsIgnoreCase(pickColumn[49])) ||
					(yColName.equalsIgnoreCase(pickColumn[17])) ||
					(yColName.equalsIgnoreCase(pickColumn[23])) ||
					(yColName.equalsIgnoreCase(pickColumn[22])) ||
					(yColName.equalsIgnoreCase(pickColumn[51]));

				if (invalidColumnPicked)
				{
					String pickColumn[] = TraceTableColumnPickDialog.pickColumn;
					JOptionPane.showMessageDialog(null, pickColumn[10], pickColumn[15], JOptionPane.ERROR_MESSAGE);
					return;
				}

				int i = JOptionPane.showConfirmDialog(this, pickColumn[11] + yColName + "", pickColumn[39], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

				if (i != JOptionPane.OK_OPTION)
					return;
				
		    	this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				int keepTraceLimit = limitCombo.getSelectedIndex();
				float initialValue = -1e30f;
				
				if (clampZeroCheckBox.isSelected())
				{
					initialValue = 0.0f;
				}
				FilteredScan filteredScan = new FilteredScan(
					traceTable,
					xColName, 
					yColName, 
					limitCheckBox.isSelected(), 
					keepTraceLimit,
					ascendingCheckBox.isSelected(), 
					-1.0f, 
					initialValue );
				
				filteredScan.extendRange = this.extendCheckBox.isSelected();
				filteredScan.valueLimit = (float) Tools_Widget.extractDouble(valueField, 0.0, -20000.0, 20000.0);
				
				filteredScan.minValue = rangeWidget.getMin();
				filteredScan.maxValue = rangeWidget.getMax();
				filteredScan.stepValue = rangeWidget.getStep();
				
				for (FilterRow filterRow : this.filterRows)
				{
					double min = Tools_Widget.extractDouble(filterRow.minField, 0.0, -1e20, 1e20);
					double max = Tools_Widget.extractDouble(filterRow.maxField, 0.0, -1e20, 1e20);
					double eps = 0.00000001;

					if (filterRow.operatorCombo.getSelectedIndex() == 1)
						filteredScan.addFilter(pickColumn[43], filterRow.valueList.getSelectedString(), min - eps, max + eps);

					if (filterRow.operatorCombo.getSelectedIndex() == 2)
						filteredScan.addFilter(pickColumn[21], filterRow.valueList.getSelectedString(), min - eps, max + eps);

					if (filterRow.operatorCombo.getSelectedIndex() == 3)
						filteredScan.addFilter(pickColumn[50], filterRow.valueList.getSelectedString(), min - eps, max + eps);
				}
				
				// start timing
				long t0num = System.currentTimeMillis();
				
				filteredScan.run(traceTable, this);
				
				// end timing section
				long elapsedTimeMs = System.currentTimeMillis() - t0num;
				double elapsedTimeSec = 0.001 * elapsedTimeMs;
				double elapsedTimeMin =elapsedTimeSec/60;
				double rowsPerMin= (traceTable.rowCount()) / ((1e-05) + elapsedTimeMin);
				double mrowsPerMin= rowsPerMin*1e-06;
				System.out.println(pickColumn[24] + Double.toString(mrowsPerMin) + pickColumn[1]);
				// end timing section
				
				this.cleanupNeeded = yColName.equalsIgnoreCase(pickColumn[34]);
				
				this.setCursor(Cursor.getDefaultCursor());
				progressBar.setValue(0);
				
				JOptionPane.showMessageDialog(null, pickColumn[40] + xColName + pickColumn[2] + yColName, pickColumn[45], JOptionPane.ERROR_MESSAGE);
				
				scanFinished = true;
				return;
			}
			if (e.getSource() == this.closeButton)
			{
            	if (this.cleanupNeeded)
            		ResourceManager.getInstance().releaseResources();

       			this.cleanupNeeded = false;
				
			    this.dispose();
			    return;
			}
		}
		catch (Exception ex)
		{
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] pickColumn;
	
	// Decodes the encrypted string table.
	static
	{
		String[] strings = new String[58];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char chunkLength = '\u0006';
		int key = 5;
		int pos = -1;
		boolean lastBlob = false;
		
		while (true)
		{
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 122;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 83;
						break;
					default:
						mask = 55;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			
			strings[count++] = new String(chars).intern();
			
			if ((pos += chunkLength) < blobLength)
			{
				chunkLength = blob.charAt(pos);
				continue;
			}
			
			if (lastBlob)
				break;
			
			blob = "";
			blobLength = blob.length();
			chunkLength = '\u0011';
			key = 62;
			pos = -1;
			lastBlob = true;
		}
		
		pickColumn = strings;
	}
}
