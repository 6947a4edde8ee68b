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
import com.BrasaLin.Data.TraceTable.RefractionAnalysis;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionController;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.RangeInputDialog;
import com.BrasaLin.Windows.Shared.SettingsWidget;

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

@SuppressWarnings("serial")
public class RefractionPickDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {
	
	private static final String[] STRINGS;
	
	// Decodes the string table used by the dialog.
	static {
		String[] decoded = new String[58];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\b';
		int position = -1;
		int key = 58;
		boolean lastPart = false;
		while (true) {
			position++;
			String segment = data.substring(position, position + segmentLength);
			char[] chars = segment.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 111;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 127;
						break;
					case 4:
						mask = 5;
						break;
					case 5:
						mask = 27;
						break;
					default:
						mask = 82;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '\u001a';
			position = -1;
			key = 113;
			lastPart = true;
		}
		STRINGS = decoded;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected JButton zeroOffsetCheckBox = new JButton(STRINGS[4]);
	protected JButton autoRangeButton;
	protected JButton runButton = new JButton(STRINGS[50]);
	protected JButton cancelButton = new JButton(STRINGS[32]);
	
	protected JRadioButton allColumnsRadio = new JRadioButton(STRINGS[35]);
	protected JRadioButton filteredColumnsRadio = new JRadioButton(STRINGS[41]);	
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	protected JCheckBox zeroOffsetCheckBox2 = new JCheckBox(STRINGS[49]);
	
	protected JCheckBox flagCheckBox = new JCheckBox(STRINGS[56]);
	protected SettingsWidget settingsWidget = new SettingsWidget();
	
	protected JCheckBox normalizeCheckBox = new JCheckBox(STRINGS[44]);
	protected JTextField offsetField = new JTextField("");
	
	protected JCheckBox limitCheckBox = new JCheckBox(STRINGS[7]);
	protected JComboBox<String> limitComboBox = new JComboBox<String>();
	
	protected ComboStringListWrapper firstColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondColumnCombo = new ComboStringListWrapper();
	
	protected JProgressBar progressBar = new JProgressBar();
	
	public boolean finished = false;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected ArrayList<RangeRow> rangeRows = new ArrayList<RangeRow>();
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected static RefractionPickDialog instance = null;
	public static RefractionPickDialog getInstance() {		

		
		try {
			if (instance==null) {
				instance = new RefractionPickDialog();
			}
		}
		catch(Exception E) {
			E.printStackTrace();
			return null;
		}
		
		return instance;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected ArrayList<String> sourceNames;
	protected ArrayList<String> targetNames;
	
	protected ArrayList<String> traceColumnsWithBlank;
	protected ArrayList<String> traceColumns = new ArrayList<String>();
	
	protected MemoryExpander memoryExpander = new MemoryExpander();

	protected RefractionPickDialog() {
		
		try {
			//////////////////////////////////////////////////////
			
			this.getContentPane().setLayout(new BorderLayout());
			
			//////////////////////////////////////////////////////
					
			LinearLayoutWidget vertLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget topLayout;
			LinearLayoutWidget currentLayout;
			
			//////////////////////////////////////////////////////
			
			topLayout = vertLayout.createGridLayoutWidget(3, STRINGS[34], 0);
			topLayout.addSimple(0, new JLabel(STRINGS[52]), firstColumnCombo);
			topLayout.addSimple(1, new JLabel(STRINGS[2]), secondColumnCombo);
			
			firstColumnCombo.setPreferredSelected(STRINGS[25]);
			secondColumnCombo.setPreferredSelected(STRINGS[36]);
			
			//////////////////////////////////////////////////////
			
			currentLayout = vertLayout.createVertical(3, STRINGS[45],0);
			
			radioGroup.add(filteredColumnsRadio);
			radioGroup.add(allColumnsRadio);
			
			filteredColumnsRadio.addActionListener(this);
			allColumnsRadio.addActionListener(this);
			
			currentLayout.addComponent(filteredColumnsRadio, 0);
			currentLayout.addComponent(allColumnsRadio, 0);
			
			filteredColumnsRadio.setSelected(true);
			
			//////////////////////////////////////////////////////
			
			currentLayout = vertLayout.createVertical(3, STRINGS[29], 0);

			currentLayout.addComponent(normalizeCheckBox,0);
			currentLayout.addHorzPair(new JLabel(STRINGS[39]), 
					0, offsetField, 9);
			
			//////////////////////////////////////////////////////
			
			currentLayout = vertLayout.createVertical(3, STRINGS[20],0);
			
			currentLayout.addComponent(zeroOffsetCheckBox2,0);
			
			flagCheckBox.setSelected(true);
			currentLayout.addComponent(flagCheckBox, 0);
			
			for(int q=0;q<10;q++) {
				if (q==0) limitComboBox.addItem(STRINGS[11]);
				else      limitComboBox.addItem(String.format(STRINGS[24], q));
			}
			limitComboBox.setSelectedIndex(0);		
			limitComboBox.setEnabled(limitCheckBox.isSelected());
			
			currentLayout.addHorzPair(
					limitCheckBox, 0, 
					limitComboBox, 10);
			
			limitCheckBox.addActionListener(this);
			
			//////////////////////////////////////////////////////////////
			
			vertLayout.addComponent(this.createRangePanel(), 0);
			
			//////////////////////////////////////////////////////////////
			
			vertLayout.addComponent(settingsWidget, 0);
			
			//////////////////////////////////////////////////////

			progressBar.setMaximum(1000);
			vertLayout.addComponent(progressBar, 0);
			vertLayout.addStretch(10);
			
			//////////////////////////////////////////////////////
		
			LinearLayoutWidget buttonLine = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLine.addComponent(runButton, 0);
			buttonLine.addComponent(cancelButton, 0);
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonLine.addStretch(10);
			
			buttonLine.addComponent(zeroOffsetCheckBox, 0);
			zeroOffsetCheckBox.addActionListener(this);
			
			//////////////////////////////////////////////////////
			
			this.getContentPane().add(vertLayout,STRINGS[57]);
			this.getContentPane().add(buttonLine,STRINGS[43]);
			
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			
			this.pack();			
			this.setSize(this.getSize().width+100, this.getSize().height);
			
			this.setTitle(STRINGS[40]);
			
			this.setLocationRelativeTo(null);
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
		}
	}	
	
	public JComponent createRangePanel() {
		GridLayoutWidget rangeLayout = null;		
		try {
			
			rangeLayout = new GridLayoutWidget(0, STRINGS[17]);
			
			rangeLayout.addSimple(0,
					new JLabel(STRINGS[31]), 
					new JLabel(STRINGS[28]), 
					new JLabel(STRINGS[0]), 
					new JLabel(STRINGS[9]));
			
			for(int q=0;q<4;q++) {
				RangeRow rr = new RangeRow();
				rangeRows.add(rr);
				
				rangeLayout.addSimple(
						q+1, 
						rr.sourceCombo, 
						rr.valueCombo, 
						rr.minField, 
						rr.maxField); 
			}
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
			return null;
		}
		return rangeLayout;
	}
		
	@Override
	public void setPercentDone(double percent) {
		try {
			percent = Math.max(percent, 0.0);
			percent = Math.min(percent, 99.99);
			
			int value= (int)(10.0*percent);
			
			progressBar.setValue(value);	
			progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
		}
	}

	public void setMessage(String message) {
		
	}
	
	protected void refreshColumns() {
		
		try {
			ITraceTable tabl = RefractionModel.getInstance().getAnalysis().traceTable();
			
			ArrayList<String> items = null;
			if (filteredColumnsRadio.isSelected()) {
				items = tabl.columns(STRINGS[6]);
			}
			else {
				items = tabl.columns();
			}
			
			firstColumnCombo.setStringArray(items);
			secondColumnCombo.setStringArray(items);
					
			///////////////////////
			
			DatabaseConnection db = RefractionModel.getInstance().getDatabaseConnection();
			
			sourceNames = db.getStrings(STRINGS[55]);			
			targetNames = RefractionModel.getInstance().getDatabaseConnection().getStrings(STRINGS[54]);
			
			///////////////////////
			
			traceColumnsWithBlank = tabl.columns();
			traceColumnsWithBlank.add(0,STRINGS[21]);
			
			for(RangeRow rangeRow : rangeRows) {
				rangeRow.refreshValues();
			}
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
		}
	}

	public void showDialog(String nameAsPossible) {
		
		try {
			//////////////////////////////
			
			cleanupRequired = false;
			finished = false;
			
			refreshColumns();
		
			//////////////////////////////
			
			try {				
				if (nameAsPossible!=null && nameAsPossible.length()>=1) {
					firstColumnCombo.setPreferredSelected(nameAsPossible);
				}
			}
			catch(Exception E) {
				E.printStackTrace();
			}
			
			//////////////////////////////
					
			progressBar.setValue(0);
					
			settingsWidget.reset();
			
			//////////////////////////////	
			
			setVisible(true);
			requestFocus();
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
		}
	}

	protected boolean canClose() {
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected boolean cleanupRequired = false;	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////

	RangeInputDialog rangeDialog;
	
	
	protected void computeRanges() {
		try {
			
			//////////////////////////////////////////////
			
			int choice = JOptionPane.showConfirmDialog(this, 
					STRINGS[53], 
					STRINGS[23], 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			
			if (choice!=JOptionPane.OK_OPTION) {
				return;
			}
			
			//////////////////////////////////////////////
			
			if (rangeDialog==null) {
				rangeDialog = new RangeInputDialog(null, 
						STRINGS[18], STRINGS[37],
						STRINGS[46], STRINGS[8]); 
			}
			
			//////////////////////////////////////////////
			
			rangeDialog.showDialog();
			if (!rangeDialog.accepted) {
				return;
			}
			
			//////////////////////////////////////////////
			
			double frequency = rangeDialog.getValue(0, 3000.0, 500.0, 10000.0);
			double exponent = rangeDialog.getValue(1, 500.0, 100.0, 2000.0);
			double millisec2 = rangeDialog.getValue(2, frequency+100, frequency+50, 30000.0);
			
			double master = (millisec2-frequency)/exponent;
			
			//////////////////////////////////////////////
			
			LogDecayTraceColumn column = new LogDecayTraceColumn();
			column.exponent = master;
			column.frequency = frequency;			
			
			ITraceTable table = RefractionModel.getInstance().getAnalysis().traceTable();
			
			column.run(table, this);
			
			///////////////////////////////////////////////
			
			setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);			
		}
		catch(Exception E) {
			ExceptionMonitor.add(E);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			////////////////////////////////////////////////////////////////////	
			
			RefractionModel model = RefractionModel.getInstance();
			
			////////////////////////////////////////////////////////////////////	
			
			if (e.getSource()==allColumnsRadio || e.getSource()==filteredColumnsRadio) {
				refreshColumns();
			}
			else if (e.getSource()==autoRangeButton) {
				computeRanges();
			}
			else if (e.getSource()==zeroOffsetCheckBox) {
				if (model.getAnalysis().traceTable().needToExpandTableMemory(DataType.Float)) {					
					JOptionPane.showMessageDialog(null, 
							STRINGS[26], 
							STRINGS[15], 
							JOptionPane.ERROR_MESSAGE);
				}
				else {
					
					memoryExpander.showDialog();
					
					if (memoryExpander.columnAdded) {
						refreshColumns();
						Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
					}
				}
			}
			else if (e.getSource()==limitCheckBox) {
				limitComboBox.setEnabled(limitCheckBox.isSelected());
			}
			else if (e.getSource()==runButton) {
				
				///////////////////////////////////////////////////
				
				ITraceTable tabl = model.getAnalysis().traceTable();
				
				///////////////////////////////////////////////////
				
				String firstColumn = null;
				String secondColumn = null;
				
				firstColumn = firstColumnCombo.getSelectedString();
				secondColumn = secondColumnCombo.getSelectedString();
				
				////////////////////////////////////////////
				
				boolean isRejected = secondColumn.equalsIgnoreCase(STRINGS[51]) ||
						secondColumn.equalsIgnoreCase(STRINGS[47]) ||
						secondColumn.equalsIgnoreCase(STRINGS[14]) ||
						secondColumn.equalsIgnoreCase(STRINGS[42]) ||
						secondColumn.equalsIgnoreCase(STRINGS[38]) ||
						secondColumn.equalsIgnoreCase(STRINGS[13]);
				
				if (isRejected) {
					JOptionPane.showMessageDialog(null, 
							STRINGS[16], 
									STRINGS[30], 
									JOptionPane.ERROR_MESSAGE);
					return;
				}						
				
				///////////////////////////////////////////////////
				
				int choice = JOptionPane.showConfirmDialog(this, 
						STRINGS[5]
								+ secondColumn+"", 
								STRINGS[33], 
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				
				if (choice!=JOptionPane.OK_OPTION) {
					return;
				}
				
				///////////////////////////////////////////////////
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				///////////////////////////////////////////////////
				
				int limitComboIndex = limitComboBox.getSelectedIndex();							
				boolean limitCheckBoxValue = limitCheckBox.isSelected();
				
				float offsetBegin = -1.0e30f;
				if (zeroOffsetCheckBox2.isSelected()) {
					offsetBegin = 0.0f;
				}
				float offsetEnd = -1.0f;
				
				RefractionAnalysis picker = new RefractionAnalysis(
						tabl, 
						firstColumn, secondColumn,											
						limitCheckBoxValue, limitComboIndex,
						flagCheckBox.isSelected(),
						offsetEnd,
						offsetBegin);
				
				picker.normalize = normalizeCheckBox.isSelected();
				picker.normalizeOffset = (float)Tools_Widget.extractDouble(offsetField, 0.0, -20000.0, 20000.0);
				
				picker.primarySetting = settingsWidget.getPrimarySetting();
				picker.secondarySetting = settingsWidget.getSecondarySetting();
				picker.tertiarySetting = settingsWidget.getTertiarySetting();
				
				///////// ranges
				
				for(RangeRow rangeRow : rangeRows) {
					double begin = Tools_Widget.extractDouble(rangeRow.minField, 0.0, -1e20, 1e20);
					double end = Tools_Widget.extractDouble(rangeRow.maxField, 0.0, -1e20, 1e20);
					double epsilon = 1.0e-8;
							
					if (rangeRow.sourceCombo.getSelectedIndex()==1) {
						String column = rangeRow.valueCombo.getSelectedString();
						
						picker.addRange(STRINGS[3], 
								column, 
								begin-epsilon, 
								end+epsilon);
					}
					if (rangeRow.sourceCombo.getSelectedIndex()==2) {
						String column = rangeRow.valueCombo.getSelectedString();
						picker.addRange(STRINGS[10], 
								column, 
								begin-epsilon, 
								end+epsilon);
					}
					
					if (rangeRow.sourceCombo.getSelectedIndex()==3) {
						String column = rangeRow.valueCombo.getSelectedString();
						picker.addRange(STRINGS[48], 
								column, 
								begin-epsilon, 
								end+epsilon);
					}								
				}
				
				///////// run it...
				
				long tick0 = System.currentTimeMillis();
				
				picker.run(tabl, this);
				
				long tick1 = System.currentTimeMillis();
				
				long tickDiff = tick1-tick0;
				double seconds = 0.001 * tickDiff;
				double minutes = seconds/60.0;
				double rate = (tabl.rowCount() / (0.00001 + minutes));
				double rate2 = rate*0.000001;
				System.out.println(STRINGS[22]+Double.toString(rate2)+STRINGS[27]);
					
				///////////////////////////////////////////////////
				
				cleanupRequired = secondColumn.equalsIgnoreCase(STRINGS[36]);
				
				///////////////////////////////////////////////////
				
				setCursor(Cursor.getDefaultCursor());
				progressBar.setValue(0);
				
				JOptionPane.showMessageDialog(null, 
						STRINGS[19]+firstColumn+STRINGS[12]+secondColumn, 
						STRINGS[1], 
						JOptionPane.ERROR_MESSAGE);
				
				finished = true;
			}
			else if (e.getSource()==cancelButton) {
				
				if (cleanupRequired) {
					RefractionController.getInstance().checkPicksStatus();
				}
				
				cleanupRequired = false;
				
				this.dispose();

			}
		}
		catch(Exception E) {
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(E);
		}
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected class RangeRow implements ItemListener {
		
		public JComboBox<String> sourceCombo = new JComboBox<String>();
		public ComboStringListWrapper valueCombo = new ComboStringListWrapper();
		public JTextField minField = new JTextField("");
		public JTextField maxField = new JTextField("");
		
		private static final String[] ROW_STRINGS;
		
		// Decodes the string table used by the range rows.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char segmentLength = '\n';
			int position = -1;
			int key = 23;
			boolean lastPart = false;
			while (true) {
				position++;
				String segment = data.substring(position, position + segmentLength);
				char[] chars = segment.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 70;
							break;
						case 1:
							mask = 60;
							break;
						case 2:
							mask = 106;
							break;
						case 3:
							mask = 42;
							break;
						case 4:
							mask = 34;
							break;
						case 5:
							mask = 124;
							break;
						default:
							mask = 126;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position < dataLength) {
					segmentLength = data.charAt(position);
					continue;
				}
				if (lastPart) {
					break;
				}
				data = "";
				dataLength = "".length();
				segmentLength = '\u0005';
				position = -1;
				key = 111;
				lastPart = true;
			}
			ROW_STRINGS = decoded;
		}
		
		public RangeRow() {
			try {
				sourceCombo.addItem(ROW_STRINGS[0]);
				sourceCombo.addItem(ROW_STRINGS[2]);
				sourceCombo.addItem(ROW_STRINGS[3]);
				sourceCombo.addItem(ROW_STRINGS[1]);
				sourceCombo.addItemListener(this);
			}
			catch(Exception E) {
				E.printStackTrace();
			}
		}
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				refreshValues();
			}
			catch(Exception E) {
				ExceptionMonitor.add(E);
			}
		}
		
		public void refreshValues() {
			try {
				if (sourceCombo.getSelectedIndex()==0) {
					valueCombo.setStringArray(RefractionPickDialog.this.traceColumns);
				}
				if (sourceCombo.getSelectedIndex()==1) {
					valueCombo.setStringArray(RefractionPickDialog.this.traceColumnsWithBlank);
				}
				if (sourceCombo.getSelectedIndex()==2) {
					valueCombo.setStringArray(RefractionPickDialog.this.sourceNames);
				}
				if (sourceCombo.getSelectedIndex()==3) {
					valueCombo.setStringArray(RefractionPickDialog.this.targetNames);
				}
			}
			catch(Exception e) {
				ExceptionMonitor.add(e);
			}
		}
	}

}
