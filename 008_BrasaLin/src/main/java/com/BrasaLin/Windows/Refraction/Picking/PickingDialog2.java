package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.RangeGatedWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.PickOptions;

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

public class PickingDialog2 extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor {


	protected JButton runButton;
	protected JButton cancelButton;

	protected JRadioButton allColumnsRadio;
	protected JRadioButton selectedColumnsRadio;
	protected ButtonGroup   radioGroup;

	protected ComboStringListWrapper columnCombo;
	protected PickOptions settingsPanel;
	protected JCheckBox optionCheckBox;

	protected JTextField minValueField;
	protected JTextField maxValueField;

	protected JProgressBar progressBar;
	public boolean finished;

	protected boolean rangeMode;

	protected ArrayList<FilterRow> rows;

	public PickingDialog2(boolean useRange){
		rows = new ArrayList<FilterRow>();

		this.runButton = new JButton(labels[6]);
		this.cancelButton = new JButton(labels[32]);

		this.allColumnsRadio = new JRadioButton(labels[18]);
		this.selectedColumnsRadio = new JRadioButton(labels[22]);
		this.radioGroup = new ButtonGroup();

		this.columnCombo = new ComboStringListWrapper();
		this.settingsPanel = new PickOptions();
		this.optionCheckBox = new JCheckBox(labels[27]);
		this.minValueField = new JTextField("");
		this.maxValueField = new JTextField(labels[28]);
		this.progressBar = new JProgressBar();
		this.finished = false;

		try{
			this.rangeMode = useRange;
			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget linearPanel1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// Column selection
			GridLayoutWidget gridPanel = linearPanel1.createGridLayoutWidget(3, labels[13], 0);
			gridPanel.addSimple(0, new JLabel(labels[34]), this.columnCombo);
			this.columnCombo.setPreferredSelected(labels[37]);



			// Radio selection
			if (!this.rangeMode){
				LinearLayoutWidget radioPanel = linearPanel1.createVertical(3, labels[33], 0);

				this.radioGroup.add(this.selectedColumnsRadio);
				this.radioGroup.add(this.allColumnsRadio);
				this.selectedColumnsRadio.addActionListener(this);
				this.allColumnsRadio.addActionListener(this);
				radioPanel.addComponent(this.selectedColumnsRadio, 0);
				radioPanel.addComponent(this.allColumnsRadio, 0);
				this.selectedColumnsRadio.setSelected(true);

			}
			
			if (this.rangeMode){
				gridPanel = linearPanel1.createGridLayoutWidget(3, labels[19], 0);
				gridPanel.addSimple(0, new JLabel(labels[5]), this.minValueField);
				gridPanel.addSimple(1, new JLabel(labels[10]), this.maxValueField);
			}

			// Filters
			if (!this.rangeMode){
				LinearLayoutWidget linearVerticalWidget = linearPanel1.createVertical(3, labels[15], 0);
				linearVerticalWidget.addComponent(this.optionCheckBox, 0);
				
				// main picking options parameters
				linearPanel1.addComponent(this.settingsPanel, 0);

				GridLayoutWidget filterGrid = linearPanel1.createGridLayoutWidget(2, labels[21], 0);
				
				int x_row = 0;
				int x_col = 0;
				JLabel topLabel = new JLabel(labels[14]);
				topLabel.setForeground(Color.blue);
				filterGrid.addComponent(topLabel, x_row, x_col, 1.0,1.0,1,5);
				x_row++;

				x_col = 0;
				filterGrid.addComponent(new JLabel(labels[20]), x_row, x_col, 1.0,1.0);
				x_col=1;
				filterGrid.addComponent(new JLabel(labels[16]), x_row, x_col, 1.0,1.0);
				x_col=2;
				filterGrid.addComponent(new JLabel(labels[3]), x_row, x_col, 1.0,21.0);
				x_col=3;
				filterGrid.addComponent(new JLabel(labels[11]), x_row, x_col, 1.0,1.0);
				x_col=4;
				filterGrid.addComponent(new JLabel(labels[36]), x_row, x_col, 1.0,1.0);
				x_row++;

				
				

				for (int i = 0; i < 4;i++){
					FilterRow filterRow = new FilterRow();

					int x_col0 = 0;
					filterGrid.addComponent(filterRow.enabledCheckBox, x_row, x_col0, 1.0,1.0);
					x_col0++;
					filterGrid.addComponent(filterRow.modeCombo, x_row, x_col0, 1.0,1.0);
					x_col0++;
					filterGrid.addComponent(filterRow.columnCombo, x_row, x_col0, 1.0,21.0);
					x_col0++;
					filterGrid.addComponent(filterRow.lowerField, x_row, x_col0, 1.0,1.0);
					x_col0++;
					
					filterGrid.addComponent(filterRow.upperField, x_row, x_col0, 1.0,1.0);
					x_col0++;
					

					filterRow.modeCombo.addItemListener(this);

					this.rows.add(filterRow);
					x_row++;
				}
				
			}

			this.progressBar.setMaximum(1000);
			linearPanel1.addComponent(this.progressBar, 0);

			linearPanel1.addStretch(10);
			
			

			LinearLayoutWidget linearPanel2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			linearPanel2.addComponent(this.runButton, 0);
			linearPanel2.addComponent(this.cancelButton, 0);
			this.runButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			linearPanel2.addStretch(10);

			this.getContentPane().add(linearPanel1, labels[29]);
			this.getContentPane().add(linearPanel2, labels[8]);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setSize(this.getSize().width + 300, this.getSize().height);
			this.setTitle(labels[9]);
			
			this.setLocationRelativeTo(null);

		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}

	}

	@Override
	public void setPercentDone(double percentDone) {
		try{
			percentDone = Math.max(percentDone, 0);
			percentDone = Math.min(percentDone, 99.99);
			int value = (int) (percentDone*10);
			this.progressBar.setValue(value);

			this.progressBar.paintImmediately(0,0,500,30);
		}
		catch(Exception err){
			ExceptionMonitor.add(err);
		}
	}

	public void setMessage(String message) {

	}

	protected DatabaseConnection getConnection(){
		try{
			return RefractionProject.getCurrent().getDatabase();
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void refreshRowColumns(){
		try{

			DatabaseConnection connection0 = this.getConnection();
			ArrayList<String> numericColumnList = connection0.queryList(labels[2]);
			DatabaseConnection connection1 = this.getConnection();

			ArrayList<String> stringColumnList = connection1.queryList(labels[12]);

			ArrayList<String> nullColumnList = new ArrayList<String>();
			nullColumnList.add(labels[24]);

			for (FilterRow filterRow : this.rows){
				if (filterRow.modeCombo.getSelectedIndex() == 0)
					filterRow.columnCombo.setStringArray(stringColumnList);
				else if (filterRow.modeCombo.getSelectedIndex() == 1)
					filterRow.columnCombo.setStringArray(numericColumnList);
				else
					filterRow.columnCombo.setStringArray(nullColumnList);
			}

		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try{
			this.refreshRowColumns();
		}
		catch(Exception err){
			ExceptionMonitor.add(err);
		}

	}

	protected void loadColumns(){
		try{
			ITraceTable traceTable = RefractionProject.getCurrent().getTraceData().traceTable();
			ArrayList<String> list = null;
			if (this.selectedColumnsRadio.isSelected()){
				list = traceTable.columns(labels[7]);
			}
			else{
				list = traceTable.columns();
			}
			this.columnCombo.setStringArray(list);
		}
		catch(Exception err){
			ExceptionMonitor.add(err);
		}
	}

	public void showDialog(){
		try{
			this.finished = false;

			// load columns
			this.loadColumns();


			// load settings
			this.settingsPanel.loadSettings();

			this.refreshRowColumns();

			// start
			this.progressBar.setValue(0);

			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getSource() == this.allColumnsRadio || e.getSource() == this.selectedColumnsRadio){
				this.loadColumns();
			}
			else if(e.getSource() == this.runButton){
				ITraceTable traceTable = RefractionProject.getCurrent().getTraceData().traceTable();

				String columnName = this.columnCombo.getSelectedString();

				boolean columnSelectionError = false;
				if (columnName.equalsIgnoreCase(labels[25]))
					columnSelectionError = true;
				else if (columnName.equalsIgnoreCase(labels[17]))
					columnSelectionError = true;
				else if (columnName.equalsIgnoreCase(labels[1]))
					columnSelectionError = true;
				else if (columnName.equalsIgnoreCase(labels[23]))
					columnSelectionError = true;
				else if (columnName.equalsIgnoreCase(labels[31]))
					columnSelectionError = true;
				else if (columnName.equalsIgnoreCase(labels[30]))
					columnSelectionError = true;

				

				if (columnSelectionError){
					JOptionPane.showMessageDialog(null, labels[4], labels[35], JOptionPane.ERROR_MESSAGE);
					return;
				}

				StringBuilder builder1 = new StringBuilder();
				int userChoice = JOptionPane.showConfirmDialog(this,builder1.append(labels[26]).append(columnName).append("").toString() , labels[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (userChoice != 0)
					return;

				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				RangeGatedWriter deleter = new RangeGatedWriter();
				deleter.unsetValue = -9999;

				deleter.unsetIndex = traceTable.column_indexOfColumn(columnName);
				deleter.rangeEnabled = this.rangeMode;
				deleter.rangeMin = Tools_Widget.extractDouble(this.minValueField, 0, 0, 40000);
				deleter.rangeMax = Tools_Widget.extractDouble(this.maxValueField, 20000, 0, 40000);

				deleter.firstOption = this.settingsPanel.getFirstOption();
				deleter.secondOption = this.settingsPanel.getSecondOption();
				deleter.thirdOption = this.settingsPanel.getThirdOption();

				deleter.gateEnabled = this.optionCheckBox.isSelected();

				for(FilterRow filterRow: this.rows){
					if (filterRow.enabledCheckBox.isSelected())
						deleter.addFilter(filterRow.getModeName(), filterRow.getSelectedColumn(), filterRow.getLower(), filterRow.getUpper());
				}

				deleter.process(traceTable, this);

				this.setCursor(Cursor.getDefaultCursor());
				this.progressBar.setValue(0);

				this.finished = true;
			}
			else if(e.getSource() == this.cancelButton){
				this.dispose();
			}
		}
		catch(Exception err){
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(err);
		}
	}
	protected boolean isAllowed(){
		return true;
	}
	protected class FilterRow{
		public JCheckBox enabledCheckBox;
		public JComboBox<String> modeCombo;
		public ComboStringListWrapper columnCombo;
		public JTextField lowerField;
		public JTextField upperField;
		private static final String[] rowLabels;

		// Builds the row's text table from its encoded form
		static {
			String[] decoded = new String[8];
			int count = 0;
			String packed = "";
			int packedLength = ""
					.length();
			char partLength = '\b';
			int pos = -1;
			outer:
			while (true) {
				int seed = 112;
				pos++;
				String part = packed.substring(pos, pos + partLength);
				int stage = -1;
				while (true) {
					char[] chars = part.toCharArray();
					for (int k = 0; k < chars.length; k++) {
						int mask;
						switch (k % 7) {
							case 0:
								mask = 19;
								break;
							case 1:
								mask = 111;
								break;
							case 2:
								mask = 53;
								break;
							case 3:
								mask = 77;
								break;
							case 4:
								mask = 14;
								break;
							case 5:
								mask = 59;
								break;
							default:
								mask = 91;
								break;
						}
						chars[k] = (char) (chars[k] ^ (seed ^ mask));
					}
					String value = new String(chars).intern();
					switch (stage) {
						case 0:
							decoded[count++] = value;
							if ((pos += partLength) < packedLength) {
								partLength = packed.charAt(pos);
								break;
							}
							rowLabels = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((pos += partLength) < packedLength) {
								partLength = packed.charAt(pos);
								continue outer;
							}
							packed = "";
							packedLength = "".length();
							partLength = '\u0005';
							pos = -1;
							break;
					}
					seed = 76;
					pos++;
					part = packed.substring(pos, pos + partLength);
					stage = 0;
				}
			}
		}

		public FilterRow(){
			this.enabledCheckBox = new JCheckBox(rowLabels[2]);
			this.modeCombo = new JComboBox<String>();
			this.columnCombo = new ComboStringListWrapper();
			this.lowerField = new JTextField("");
			this.upperField = new JTextField(rowLabels[5]);

			this.modeCombo.addItem(rowLabels[7]);
			this.modeCombo.addItem(rowLabels[1]);
			this.modeCombo.addItem(rowLabels[3]);
			this.modeCombo.setSelectedIndex(0);

		}
		public double getLower(){
			return Tools_Widget.extractDouble(this.lowerField , 0, -1e30, 1e30);
		}
		public double getUpper(){
			return Tools_Widget.extractDouble(this.upperField , 0, -1e30, 1e30);
		}
		public String getSelectedColumn(){
			try{
				return this.columnCombo.getSelectedString();
			}
			catch(Exception err){
				ExceptionMonitor.add(err);

			}
			return null;
		}
		public String getModeName(){
			if (this.modeCombo.getSelectedIndex() == 0)
				return rowLabels[4];
			else if (this.modeCombo.getSelectedIndex() == 1)
				return rowLabels[0];
			return rowLabels[6];
		}
	}

	private static final String[] labels;

	// Builds the dialog's text table from its encoded form
	static {
		String[] decoded = new String[38];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char partLength = '\u0011';
		int pos = -1;
		outer:
		while (true) {
			int seed = 25;
			pos++;
			String part = packed.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
						case 0:
							mask = 118;
							break;
						case 1:
							mask = 47;
							break;
						case 2:
							mask = 5;
							break;
						case 3:
							mask = 120;
							break;
						case 4:
							mask = 9;
							break;
						case 5:
							mask = 3;
							break;
						default:
							mask = 8;
							break;
					}
					chars[k] = (char) (chars[k] ^ (seed ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((pos += partLength) < packedLength) {
							partLength = packed.charAt(pos);
							break;
						}
						labels = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += partLength) < packedLength) {
							partLength = packed.charAt(pos);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						partLength = '\u0007';
						pos = -1;
						break;
				}
				seed = 62;
				pos++;
				part = packed.substring(pos, pos + partLength);
				stage = 0;
			}
		}
	}
}
