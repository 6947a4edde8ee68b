package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

	private static final String[] STRINGS;

	// decodes the encoded string table
	static {
		String[] strings = new String[16];
		int count = decodeStrings(strings, 0, "", '\r', 117);
		decodeStrings(strings, count, "", '\u0007', 8);
		STRINGS = strings;
	}

	private static int decodeStrings(String[] target, int count, String data, int length, int key) {
		int[] masks = { 16, 95, 94, 60, 25, 114, 54 };
		int position = 0;
		while (true) {
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length()) return count;
			length = data.charAt(position);
			position++;
		}
	}
	
	protected Ensemble ensemble = null;

	protected LinearLayoutWidget layout;
	protected JList columnList;
	protected JComboBox columnCombo;
	protected JTextField valueField;
	protected JButton refreshButton, applyButton;
	
	protected ArrayList<String> columns;

	public ColumnPicker() {
		super();
		this.key = STRINGS[14]; 
		this.group = STRINGS[4]; 
		this.description = STRINGS[13];
		this.enabled = true;
	}

	@Override
	public String uniqueID() {
		return STRINGS[11];
	}

	public void handleParameterWidgetChanged(Object source) {
		storeParameters(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.applyButton) {
				this.storeParameters(true);
				return;
			}
			if (e.getSource() == this.refreshButton) {
				this.reloadColumns(); 
				return;
			}
			if (e.getSource() == this.valueField) {
				this.storeParameters(true);
				return;			
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}		
	
	protected void storeParameters(boolean broadcast) {
		try {
			if (this.layout == null) return;
			
			double value = Tools_Widget.extractDouble(valueField, 12, 6, 1000);
			this.parameters.double_put(STRINGS[8], value); 

			String column = this.columnCombo.getSelectedItem().toString(); 
			this.parameters.string_put(STRINGS[3], column); 
			
			this.columnList.getSelectedIndices(); 
			
			if (broadcast) broadcast(this, STRINGS[15]); 
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
		if (this.layout == null) return;
		this.storeParameters(false);
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	public void reloadEditorWidgetFromParams() {
		
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (this.layout == null) {
				this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);

				int row = 0; 
				refreshButton = grid.createButton(STRINGS[5], this, row++, 1); 
				
				double value = parameters.double_get(STRINGS[2], 10); 
				valueField = new JTextField(Double.toString(value));
				valueField.addActionListener(this);
				grid.addSimple(row++, new JLabel(STRINGS[10]), valueField); 

				this.columnCombo = new JComboBox();
				grid.addSimple(row++, new JLabel(STRINGS[6]), this.columnCombo); 
			
				layout.createGapLabel(20);
				layout.createLabel(STRINGS[12], 2, 0); 
				columnList = new JList();
				columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				JScrollPane scrollPane = new JScrollPane(this.columnList);
				layout.addComponent(scrollPane, 10);
				
				applyButton = layout.createButton(STRINGS[0], this, 0); 
				layout.addStretch(10);
				reloadColumns(); 
			}
			return this.layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void reloadColumns() {
		String editor_key = PickerWorker3.getEditorKey();
		try {
			RefractionSession refraction_session = RefractionSession.getInstance();
			
			this.columns = refraction_session.currentDataset().traceTable().columns(STRINGS[1]); 

			this.columnCombo.removeAllItems();
			this.columnList.removeAll();
			this.columnList.setListData(this.columns.toArray());
			for (String column : columns) {
				columnCombo.addItem(column);
				if (editor_key == null) continue;
				if (editor_key != null) break;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void work(Ensemble ensemble) throws Exception {
		this.ensemble = ensemble;
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return this.ensemble != null; 
			default: break;
		}
		return false;
	}

	public String outputName(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return STRINGS[7]; 
			default: break;
		}		
		return STRINGS[9]; 
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return ensemble;
			default: break;
		}		
		return null;
		
	}
}
