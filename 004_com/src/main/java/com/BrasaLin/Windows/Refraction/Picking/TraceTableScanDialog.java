package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RegionOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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

public class TraceTableScanDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
{
	private static final String[] STRINGS = decodeStrings(38,
			"", '\u0012', 57,
			"", '\u000b', 118,
			new int[] { 88, 104, 7, 5, 123, 112, 12 });

	protected ArrayList<ScanRow> rows = new ArrayList<ScanRow>();
	protected JButton runButton = new JButton(STRINGS[29]);
	protected JButton cancelButton = new JButton(STRINGS[23]);
	protected JRadioButton firstRadio = new JRadioButton(STRINGS[18]), secondRadio = new JRadioButton(STRINGS[27]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	protected RegionOptionsPanel parameterPanel = new RegionOptionsPanel();
	protected JCheckBox includeCheck = new JCheckBox(STRINGS[13]);
	protected JTextField lowerField = new JTextField(""), upperField = new JTextField(STRINGS[14]);
	protected JProgressBar progressBar = new JProgressBar();
	public boolean finished = false;
	protected boolean fullScan = false;
	
	public TraceTableScanDialog(boolean put_fullScan)
	{
		try 
		{
			fullScan = put_fullScan;
			Container container = getContentPane();
			container.setLayout(new BorderLayout());
			
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget g = null;
			
			g = mainLayout.createGridLayoutWidget(3, STRINGS[3], 0);
			g.addSimple(0, new JLabel(STRINGS[10]), columnCombo);
			columnCombo.setPreferredSelected(STRINGS[5]);

			if (!fullScan)
			{
				LinearLayoutWidget l = mainLayout.createVertical(3, STRINGS[6], 0);

				radioGroup.add(secondRadio);
				radioGroup.add(firstRadio);

				secondRadio.addActionListener(this);
				firstRadio.addActionListener(this);

				l.addComponent(secondRadio, 0);
				l.addComponent(firstRadio, 0);

				secondRadio.setSelected(true);
			}
			
			if (fullScan)
			{
				g = mainLayout.createGridLayoutWidget(3, STRINGS[9], 0);
				g.addSimple(0, new JLabel(STRINGS[25]), lowerField);
				g.addSimple(1, new JLabel(STRINGS[21]), upperField);
			}
			
			if (!fullScan)
			{
				mainLayout.createVertical(3, STRINGS[19], 0).addComponent(includeCheck, 0);
				mainLayout.addComponent(parameterPanel, 0);
			}
			
			if (!fullScan)
			{
				g = mainLayout.createGridLayoutWidget(2, STRINGS[7], 0);
				int row = 0;
				JLabel warningLabel = new JLabel(STRINGS[37]);
				warningLabel.setForeground(Color.blue);
				g.addComponent(warningLabel, row, 0, 1.0, 1.0, 1, 5);
				row++;
				g.addComponent(new JLabel(STRINGS[32]), row, 0, 1.0, 1.0);
				g.addComponent(new JLabel(STRINGS[24]), row, 1, 1.0, 1.0);
				g.addComponent(new JLabel(STRINGS[4]), row, 2, 1.0, 21.0);
				g.addComponent(new JLabel(STRINGS[1]), row, 3, 1.0, 1.0);
				g.addComponent(new JLabel(STRINGS[22]), row, 4, 1.0, 1.0);
				row++;
				for (int i = 0; i < 4; i++)
				{
					ScanRow scanRow = new ScanRow();
					g.addComponent(scanRow.enabledCheck, row, 0, 1.0, 1.0);
					g.addComponent(scanRow.typeCombo, row, 1, 1.0, 1.0);
					g.addComponent(scanRow.nameCombo, row, 2, 1.0, 21.0);
					g.addComponent(scanRow.minField, row, 3, 1.0, 1.0);
					g.addComponent(scanRow.maxField, row, 4, 1.0, 1.0);
					scanRow.typeCombo.addItemListener(this);
					rows.add(scanRow);
					row++;
				}
			}
			progressBar.setMaximum(1000);
			
			mainLayout.addComponent(progressBar, 0);
			
			mainLayout.addStretch(10);

			LinearLayoutWidget l = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			l.addComponent(runButton, 0);
			l.addComponent(cancelButton, 0);
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);
			l.addStretch(10);
			
			getContentPane().add(mainLayout, STRINGS[11]);
			getContentPane().add(l, STRINGS[2]);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setSize(this.getSize().width + 300, this.getSize().height);
			setTitle(STRINGS[16]);
			setLocationRelativeTo(null);
			
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void setPercentDone(double rawPercent) 
	{
		try {
			double percent = Math.max(rawPercent, 0);
			percent = Math.min(percent, 99.99);
			progressBar.setValue((int)(percent * 10.0));
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void setMessage(String message) 
	{
	}
	
	
	protected DatabaseConnection getConnection()
	{
		try {
			return RefractionSession.getInstance().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	protected void refreshOptions()
	{
		try {
			DatabaseConnection conn = getConnection();
			ArrayList<String> trace_shotNumbers = conn.listValues(STRINGS[26]);
			ArrayList<String> trace_receiverNumbers = getConnection().listValues(STRINGS[17]);
			ArrayList<String> other = new ArrayList<String>();
			other.add(STRINGS[35]);
			for (ScanRow scanRow : rows)
			{
				if (scanRow.typeCombo.getSelectedIndex() == 0)
				{
					scanRow.nameCombo.setStringArray(trace_receiverNumbers);
				}
				else if (scanRow.typeCombo.getSelectedIndex() == 1)
				{
					scanRow.nameCombo.setStringArray(trace_shotNumbers);
				}
				else
				{
					scanRow.nameCombo.setStringArray(other);
				}
			}
		} catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) 
	{
		try {
			refreshOptions();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	protected void loadColumns()
	{
		try {
			ITraceTable traceTable = RefractionSession.getInstance().getDataSet().traceTable();
			ArrayList<String> columns = null;
			if (secondRadio.isSelected())
			{
				columns = traceTable.columns(STRINGS[8]);
			}
			else
			{
				columns = traceTable.columns();
			}
			columnCombo.setStringArray(columns);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	public void showDialog()
	{
		try {
			finished = false;
			loadColumns();
			parameterPanel.refresh();
			refreshOptions();
			progressBar.setValue(0);
			setVisible(true);
			this.requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean isTraceEnabled()
	{
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try {
			
			if (e.getSource()  == secondRadio || e.getSource() == firstRadio)
			{
				loadColumns();
			}
			else if (e.getSource() == runButton)
			{
				ITraceTable traceTable = RefractionSession.getInstance().getDataSet().traceTable();
				String selectedColumn = columnCombo.getSelectedString();
				
				boolean invalidColumn = 
					selectedColumn.equalsIgnoreCase(STRINGS[12]) ||
					selectedColumn.equalsIgnoreCase(STRINGS[33]) ||
					selectedColumn.equalsIgnoreCase(STRINGS[20]) ||
					selectedColumn.equalsIgnoreCase(STRINGS[15]) ||
					selectedColumn.equalsIgnoreCase(STRINGS[34]) ||
					selectedColumn.equalsIgnoreCase(STRINGS[36]);
				
				if (invalidColumn)
				{
					JOptionPane.showMessageDialog(null, STRINGS[28], STRINGS[0], JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					if (JOptionPane.showConfirmDialog(this, STRINGS[30] + selectedColumn + "", STRINGS[31], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) == JOptionPane.OK_OPTION)
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						
						TraceTableScanner scanner = new TraceTableScanner();
						scanner.missingValue = -9999.0F;
						scanner.columnIndex = traceTable.column_indexOfColumn(selectedColumn);
						scanner.fullScan = fullScan;
						scanner.lowerLimit = Tools_Widget.extractDouble(lowerField, 0, 0, 40000);
						scanner.upperLimit = Tools_Widget.extractDouble(upperField, 20000, 0, 40000);
						scanner.checkMidpointRegion = parameterPanel.getMidpointRegion();
						scanner.checkReceiverRegion = parameterPanel.getReceiverRegion();
						scanner.checkShotRegion = parameterPanel.getShotRegion();
						scanner.include = this.includeCheck.isSelected();
						
						for (ScanRow row : rows)
						{
							if (row.enabledCheck.isSelected())
							{
								scanner.addColumnRange(row.getTypeName(), row.getSelectedName(), row.getMinValue(), row.getMaxValue());
							}
						}
						
						scanner.scan(traceTable, this);
						
						setCursor(Cursor.getDefaultCursor());
						progressBar.setValue(0);
						finished = true;
					}
				}
			}
			else if (e.getSource() == cancelButton)
			{
				dispose();
			}
		} catch (Exception ex) {
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}
	
	
	/**
	 * Unpacks two packed strings into an array: each chunk is preceded by its length
	 * character (the first chunk's length is given) and XOR-ed with the part's key and a
	 * seven-entry mask.
	 */
	private static String[] decodeStrings(int count,
			String firstPart, int firstLength, int firstKey,
			String secondPart, int secondLength, int secondKey,
			int[] mask)
	{
		String[] result = new String[count];
		int index = 0;
		for (int part = 0; part < 2; part++)
		{
			String packed = part == 0 ? firstPart : secondPart;
			int chunkLength = part == 0 ? firstLength : secondLength;
			int key = part == 0 ? firstKey : secondKey;
			int position = 0;
			while (true)
			{
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for (int n = 0; n < chars.length; n++)
				{
					chars[n] = (char) (chars[n] ^ (key ^ mask[n % 7]));
				}
				result[index++] = new String(chars).intern();
				position += chunkLength;
				if (position >= packed.length())
				{
					break;
				}
				chunkLength = packed.charAt(position);
				position++;
			}
		}
		return result;
	}
	
	
	protected class ScanRow
	{
		private static final String[] ROW_STRINGS = decodeStrings(8,
				"", 4, 92,
				"", 8, 77,
				new int[] { 78, 59, 50, 56, 106, 26, 49 });

		public JCheckBox enabledCheck = new JCheckBox(ROW_STRINGS[1]);
		public JComboBox<String> typeCombo = new JComboBox<String>();
		public ComboStringListWrapper nameCombo = new ComboStringListWrapper();
		public JTextField minField = new JTextField("");
		public JTextField maxField = new JTextField(ROW_STRINGS[2]);
		
		public ScanRow()
		{
			typeCombo.addItem(ROW_STRINGS[0]);
			typeCombo.addItem(ROW_STRINGS[7]);
			typeCombo.addItem(ROW_STRINGS[5]);
			
			typeCombo.setSelectedIndex(0);
		}
		

		public double getMinValue()
		{
			return Tools_Widget.extractDouble(minField, 0, -1E30, 1E30);
		}
		
		public double getMaxValue()
		{
			return Tools_Widget.extractDouble(maxField, 0, -1E30, 1E30);
		}
		
		public String getSelectedName()
		{
			try {
				return nameCombo.getSelectedString();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return null;
			}
		}
		
		public String getTypeName()
		{
			if (typeCombo.getSelectedIndex() == 0)
			{
				return ROW_STRINGS[3];
			}
			else if (typeCombo.getSelectedIndex() == 1)
			{
				return ROW_STRINGS[6];
			}
			else
			{
				return ROW_STRINGS[4];
			}
		}
	}
	
}
