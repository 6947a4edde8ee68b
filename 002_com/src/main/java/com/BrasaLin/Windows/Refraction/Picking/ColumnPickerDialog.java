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
import com.BrasaLin.Data.TraceTable.LogDecayTraceColumn;
import com.BrasaLin.Data.TraceTable.PickColumnScanner;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ColorSelectionPanel;
import com.BrasaLin.Windows.Shared.ValueInputDialog;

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

//Dialog for adding a new column to the trace table using the column picker
@SuppressWarnings("serial")
public class ColumnPickerDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
	protected JButton addColumnButton = new JButton(STRINGS[38]);
	protected JButton calibrateButton;
	protected JButton applyButton = new JButton(STRINGS[44]);
	protected JButton cancelButton = new JButton(STRINGS[7]);
	
	protected JRadioButton altRadio = new JRadioButton(STRINGS[3]);
	protected JRadioButton defaultRadio = new JRadioButton(STRINGS[20]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	protected JCheckBox zeroFloorCheck = new JCheckBox(STRINGS[36]);
	protected JCheckBox includeCheck = new JCheckBox(STRINGS[23]);
	protected ColorSelectionPanel colorPanel = new ColorSelectionPanel();
	protected JCheckBox expandCheck = new JCheckBox(STRINGS[33]);
	protected JTextField valueField = new JTextField("");
	protected JCheckBox limitCheck = new JCheckBox(STRINGS[26]);
	protected JComboBox<String> rowCombo = new JComboBox<String>();
	
	protected ComboStringListWrapper leftColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper rightColumnCombo = new ComboStringListWrapper();
	
	protected JProgressBar progressBar = new JProgressBar();
	
	public boolean done = false;
	
	protected java.util.ArrayList<ColumnRow> rows = new java.util.ArrayList<ColumnRow>();
	
	protected static ColumnPickerDialog instance = null;
	
	//lists of available primary and secondary columns from database
	protected java.util.ArrayList<String> primaryColumns;
	protected java.util.ArrayList<String> secondaryColumns;
	protected java.util.ArrayList<String> allColumns;
	
	//list shown for the first source option
	protected java.util.ArrayList<String> columnNames = new java.util.ArrayList<String>();
	
	ValueInputDialog calibrationDialog;
	
	protected NewColumnDialog columnPicker = new NewColumnDialog();
	
	protected boolean needsReset = false;
	
	public static ColumnPickerDialog getInstance()
	{
		try
		{
			if(instance == null)
			{
				instance = new ColumnPickerDialog();
			}
			
			return instance;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			return null;
		}
	}
	
	protected ColumnPickerDialog()
	{
		super();
		
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget layoutVertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			GridLayoutWidget layoutCombos = layoutVertical.createGridLayoutWidget(3, STRINGS[21], 0);
			
			layoutCombos.addSimple(0, new JLabel(STRINGS[25]), this.leftColumnCombo);
			layoutCombos.addSimple(1, new JLabel(STRINGS[28]), this.rightColumnCombo);
			
			this.leftColumnCombo.setPreferredSelected(STRINGS[0]);
			this.rightColumnCombo.setPreferredSelected(STRINGS[0]);
			
			LinearLayoutWidget layoutHorizontal = layoutVertical.createVertical(3, STRINGS[39], 0);
			
			this.radioGroup.add(this.defaultRadio);
			this.radioGroup.add(this.altRadio);
			
			this.defaultRadio.addActionListener(this);
			this.altRadio.addActionListener(this);
			
			layoutHorizontal.addComponent(this.defaultRadio, 0);
			layoutHorizontal.addComponent(this.altRadio, 0);
			
			this.defaultRadio.setSelected(true);
			
			layoutHorizontal = layoutVertical.createVertical(3, STRINGS[8], 0);
			
			layoutHorizontal.addComponent(this.expandCheck, 0);
			
			layoutHorizontal.addHorzPair(new JLabel(STRINGS[48]), 0, this.valueField, 9);
			
			layoutHorizontal = layoutVertical.createVertical(3, STRINGS[46], 0);
			
			layoutHorizontal.addComponent(this.zeroFloorCheck, 0);
			
			this.includeCheck.setSelected(true);
			
			layoutHorizontal.addComponent(this.includeCheck, 0);
			
			this.rowCombo.addItem(STRINGS[9]);
			
			for(int i = 1; i < 10; i++)
				this.rowCombo.addItem(String.format(STRINGS[49], i));
			
			this.rowCombo.setSelectedIndex(0);
			this.rowCombo.setEnabled(this.limitCheck.isSelected());
			
			layoutHorizontal.addHorzPair(this.limitCheck, 0, this.rowCombo, 10);
			
			this.limitCheck.addActionListener(this);
			
			layoutVertical.addComponent(buildRows(), 0);
			
			layoutVertical.addComponent(this.colorPanel, 0);
			
			this.progressBar.setMaximum(1000);
			
			layoutVertical.addComponent(this.progressBar, 0);
			
			layoutVertical.addStretch(10);
            //buttons
            layoutHorizontal = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			
            layoutHorizontal.addComponent(this.applyButton, 0);
            layoutHorizontal.addComponent(this.cancelButton, 0);
            
            this.applyButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            
            layoutHorizontal.addStretch(10);
            
            layoutHorizontal.addComponent(this.addColumnButton, 0);
            
            this.addColumnButton.addActionListener(this);
            
            getContentPane().add(layoutVertical, STRINGS[4]);
            getContentPane().add(layoutHorizontal, STRINGS[47]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            
            pack();
            
            setSize(this.getSize().width + 100, this.getSize().height);
            
            setTitle(STRINGS[2]);
            
            setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public JComponent buildRows()
	{
		try
		{
			GridLayoutWidget layout = new GridLayoutWidget(0, STRINGS[43]);
			
			//header
			layout.addSimple(0, new JLabel(STRINGS[12]), new JLabel(STRINGS[32]), new JLabel(STRINGS[42]), new JLabel(STRINGS[57]));
			
			//exclusions
			for(int i = 0; i < 4; i++)
			{
				ColumnRow row = new ColumnRow();
				
				this.rows.add(row);
				
				layout.addSimple(i + 1, row.sourceCombo, row.valueList, row.minField, row.maxField);
			}
			
			return layout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			
			return null;
		}
	}
	
	//set the percentage done for the progress bar
	@Override
	public void setPercentDone(double percent)
	{
		try
		{
			percent = Math.max(percent, 0);
			percent = Math.min(percent, 99.99);
			
			this.progressBar.setValue((int)(percent * 10));
			
			this.progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	//messages are ignored
	public void setMessage(String message)
	{
		
	}
	
	protected void reloadColumns()
	{
		try
		{
			ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
			
			//trace table columns
			java.util.ArrayList<String> columns;
			
			if(this.defaultRadio.isSelected())
				columns = table.columns(STRINGS[10]);
			else
				columns = table.columns();
			
			this.leftColumnCombo.setStringArray(columns);
			this.rightColumnCombo.setStringArray(columns);
			
			//primary and secondary columns
			DatabaseAccess database = RefractionSession.getInstance().getDatabase();
			
			this.primaryColumns = database.getColumnList(STRINGS[30]);
			this.secondaryColumns = RefractionSession.getInstance().getDatabase().getColumnList(STRINGS[29]);
			
			//all columns
			this.allColumns = table.columns();
			
			this.allColumns.add(0, STRINGS[55]);
			
			//reload column row lists
			for(ColumnRow i: this.rows)
			{
				i.refreshList();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	//reload columns, set leftColumnPreferredName as preferred and show the dialog
	public void showDialog(String leftColumnPreferredName)
	{
		try
		{
			this.needsReset = false;
			this.done = false;
			
			this.reloadColumns();
			
			try
			{
				if(leftColumnPreferredName != null && leftColumnPreferredName.length() >= 1)
					this.leftColumnCombo.setPreferredSelected(leftColumnPreferredName);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			this.progressBar.setValue(0);
			
			this.colorPanel.reset();
			
			this.setVisible(true);
			
			this.requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected boolean canClose()
	{
		return true;
	}
	
	//calibrate the decay and apply it to the trace table
	protected void calibrate()
	{
		try
		{
			int result = JOptionPane.showConfirmDialog(this, STRINGS[53], STRINGS[16], JOptionPane.OK_CANCEL_OPTION, JOptionPane.OK_CANCEL_OPTION, null);
			
			//exit on cancel
			if(result != JOptionPane.OK_OPTION)
				return;
			
			if(this.calibrationDialog == null)
			{
				this.calibrationDialog = new ValueInputDialog(null,
					STRINGS[56],
					STRINGS[11],
					STRINGS[37],
					STRINGS[52]);
			}
			
			this.calibrationDialog.showDialog();
			
			if(!this.calibrationDialog.accepted)
				return;
			
			double startVelocity = this.calibrationDialog.getValue(0, 3000.0, 500.0, 10000.0);
			double minutes = this.calibrationDialog.getValue(1, 500.0, 100.0, 2000.0);
			double endVelocity = this.calibrationDialog.getValue(2, startVelocity + 100.0, startVelocity + 50.0, 30000.0);
			
			double decay = (endVelocity - startVelocity) / minutes;
			
			LogDecayTraceColumn logDecay = new LogDecayTraceColumn();
			
			logDecay.decayRate = decay;
			logDecay.referenceVelocity = startVelocity;
			
			ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
			
			logDecay.scan(table, this);
			
			this.setCursor(Cursor.getDefaultCursor());
			
			this.progressBar.setValue(0);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	//event handlers
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			
			if(e.getSource() == this.altRadio || e.getSource() == this.defaultRadio)
			{
				this.reloadColumns();
			}
			else if(e.getSource() == this.calibrateButton)
			{
				this.calibrate();
			}
			else if(e.getSource() == this.addColumnButton)
			{
				ITraceTable table = session.getTraceData().traceTable();
				
				if(table.needToExpandTableMemory(DataType.Float))
				{
					JOptionPane.showMessageDialog(null, STRINGS[40], STRINGS[51], JOptionPane.ERROR_MESSAGE);
					
					return;
				}
				
				this.columnPicker.showDialog();
				
				if(this.columnPicker.columnAdded)
				{
					this.reloadColumns();
					
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
				}
			}
			else if(e.getSource() == this.limitCheck)
			{
				this.rowCombo.setEnabled(this.limitCheck.isSelected());
			}
			else if(e.getSource() == this.applyButton)
			{
				ITraceTable table = session.getTraceData().traceTable();
				
				String leftColumn = this.leftColumnCombo.getSelectedString();
				String rightColumn = this.rightColumnCombo.getSelectedString();
				
				boolean isRejected =
					//these right columns may not be used in the picker
					rightColumn.equalsIgnoreCase(STRINGS[14]) ||
					rightColumn.equalsIgnoreCase(STRINGS[24]) ||
					rightColumn.equalsIgnoreCase(STRINGS[15]) ||
					rightColumn.equalsIgnoreCase(STRINGS[45]) ||
					rightColumn.equalsIgnoreCase(STRINGS[18]) ||
					rightColumn.equalsIgnoreCase(STRINGS[19]);
				
				if(isRejected)
				{
					JOptionPane.showMessageDialog(null, STRINGS[34], STRINGS[22], JOptionPane.ERROR_MESSAGE);
					
					return;
				}
				
				int result = JOptionPane.showConfirmDialog(this, STRINGS[41] + rightColumn + "", STRINGS[6], JOptionPane.OK_CANCEL_OPTION, JOptionPane.OK_CANCEL_OPTION, null);
				
				//exit on cancel
				if(result != JOptionPane.OK_OPTION)
					return;
				
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				int row = this.rowCombo.getSelectedIndex();
				float businessValue = -1E30f;
				
				if(this.zeroFloorCheck.isSelected())
					businessValue = 0;
				
				PickColumnScanner scanner = new PickColumnScanner(table,
					leftColumn,
					rightColumn,
					this.limitCheck.isSelected(),
					row,
					this.includeCheck.isSelected(),
					-1,
					businessValue);
				
				scanner.expandEnabled = this.expandCheck.isSelected();
				scanner.expandValue = (float)Tools_Widget.extractDouble(this.valueField, 0, -20000, 20000);
				
				scanner.firstColor = this.colorPanel.getFirstColor();
				scanner.secondColor = this.colorPanel.getSecondColor();
				scanner.thirdColor = this.colorPanel.getThirdColor();
				
				for(ColumnRow i: this.rows)
				{
					double minimum = Tools_Widget.extractDouble(i.minField, 0, -1E20, 1E20);
					double maximum = Tools_Widget.extractDouble(i.maxField, 0, -1E20, 1E20);
					double tolerance = 0.00000001;
					
					if(i.sourceCombo.getSelectedIndex() == 1)
						scanner.addExclusion(STRINGS[54],
							i.valueList.getSelectedString(),
							minimum - tolerance,
							maximum + tolerance);
					
					if(i.sourceCombo.getSelectedIndex() == 2)
						scanner.addExclusion(STRINGS[13],
							i.valueList.getSelectedString(),
							minimum - tolerance,
							maximum + tolerance);
					
					if(i.sourceCombo.getSelectedIndex() == 3)
						scanner.addExclusion(STRINGS[5],
							i.valueList.getSelectedString(),
							minimum - tolerance,
							maximum + tolerance);
				}
					
				long startTime = System.currentTimeMillis();
				
				scanner.scan(table, this);
				
				long duration = System.currentTimeMillis() - startTime;
				
				double durationSeconds = 1E-3 * duration;
				double durationMinutes = durationSeconds / 60.0;
				
				double relativeSpeed = (double)table.rowCount() / (0.00001 + durationMinutes);
				
				double relativeSpeedMega = relativeSpeed * 0.000001;
				
				System.out.println(STRINGS[35] + Double.toString(relativeSpeedMega) + STRINGS[1]);
				
				this.needsReset = rightColumn.equalsIgnoreCase(STRINGS[17]);
				
				this.setCursor(Cursor.getDefaultCursor());
				
				this.progressBar.setValue(0);
				
				JOptionPane.showMessageDialog(null, STRINGS[31] + leftColumn + STRINGS[50] + rightColumn, STRINGS[27], JOptionPane.ERROR_MESSAGE);
				
				this.done = true;
			}
			else if(e.getSource() == this.cancelButton)
			{
				if(this.needsReset)
				{
					RefractionManager.getInstance().refreshPicks();
				}
				
				this.needsReset = false;
				
				this.dispose();
			}
		}
		catch(Exception ex)
		{
			this.setCursor(Cursor.getDefaultCursor());
			
			ExceptionMonitor.add(ex);
		}
	}
	
	protected class ColumnRow implements ItemListener
	{
		public JComboBox<String> sourceCombo = new JComboBox<String>();
		public ComboStringListWrapper valueList = new ComboStringListWrapper();
		
		public JTextField minField = new JTextField(""); 
		public JTextField maxField = new JTextField(""); 
		
		private static final String[] SOURCE_ITEMS;
		
		static
		{
			String[] strings = new String[4];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			char chunkLength = '\n';
			int position = -1;
			int key = 54;
			boolean lastPart = false;
			
			while(true)
			{
				position++;
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				
				for(int index = 0; index < chars.length; index++)
				{
					int mask;
					
					switch(index % 7)
					{
						case 0:
							mask = 70;
							break;
						case 1:
							mask = 77;
							break;
						case 2:
							mask = 26;
							break;
						case 3:
							mask = 65;
							break;
						case 4:
							mask = 95;
							break;
						case 5:
							mask = 17;
							break;
						default:
							mask = 56;
							break;
					}
					
					chars[index] = (char)(chars[index] ^ (key ^ mask));
				}
				
				strings[count++] = new String(chars).intern();
				
				if((position += chunkLength) < packedLength)
				{
					chunkLength = packed.charAt(position);
					
					continue;
				}
				
				if(lastPart)
					break;
				
				//second packed part
				packed = "";
				packedLength = packed.length();
				chunkLength = '\u0004';
				position = -1;
				key = 62;
				lastPart = true;
			}
			
			SOURCE_ITEMS = strings;
		}
		
		public ColumnRow()
		{
			try
			{
				this.sourceCombo.addItem(SOURCE_ITEMS[0]);
				this.sourceCombo.addItem(SOURCE_ITEMS[3]);
				this.sourceCombo.addItem(SOURCE_ITEMS[2]);
				this.sourceCombo.addItem(SOURCE_ITEMS[1]);
				
				this.sourceCombo.addItemListener(this);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			try
			{
				this.refreshList();
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
		public void refreshList()
		{
			try
			{
				if(this.sourceCombo.getSelectedIndex() == 0)
					this.valueList.setStringArray(ColumnPickerDialog.this.columnNames);
				
				if(this.sourceCombo.getSelectedIndex() == 1)
					this.valueList.setStringArray(ColumnPickerDialog.this.allColumns);
				
				if(this.sourceCombo.getSelectedIndex() == 2)
					this.valueList.setStringArray(ColumnPickerDialog.this.primaryColumns);
				
				if(this.sourceCombo.getSelectedIndex() == 3)
					this.valueList.setStringArray(ColumnPickerDialog.this.secondaryColumns);
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}
	
	private static final String[] STRINGS;
	
	static
	{
		String[] strings = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\b';
		int position = -1;
		int key = 82;
		boolean lastPart = false;
		
		while(true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				
				switch(index % 7)
				{
					case 0:
						mask = 59;
						break;
					case 1:
						mask = 56;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 104;
						break;
					case 4:
						mask = 79;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 124;
						break;
				}
				
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			
			strings[count++] = new String(chars).intern();
			
			if((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				
				continue;
			}
			
			if(lastPart)
				break;
			
			//second packed part
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0007';
			position = -1;
			key = 107;
			lastPart = true;
		}
		
		STRINGS = strings;
	}
}
