/*
 * A modal dialog writes one number into a chosen column of the receiver table, the shot table or
 * both. The value goes only into rows whose two coordinate columns fall inside the session's data
 * series. Ticking a table checkbox reloads the column list from the database, and changing the
 * column choice re-runs validation, which turns the apply button on or off. On apply, each
 * selected table is changed in memory, the column is written back through the database, and the
 * session tables are refreshed.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Registers itself both as the column combo's listener and as the action listener for both
 * checkboxes and both buttons, so one handler routes every user event.
 */
public class ThresholdApplyDialog extends JDialog  implements GenericObjectListener.Listener, ActionListener {
	   
	protected RefractionSession refractionModel;
	
	//widgets
	protected JButton cancelButton = new JButton(strings[10]);
	protected JButton applyButton = new JButton(strings[12]);
	protected JCheckBox shotTableCheckBox = new JCheckBox(strings[13]);
	protected JCheckBox receiverTableCheckBox = new JCheckBox(strings[14]);
	protected ComboStringListWrapper choiceCombo = new ComboStringListWrapper();
	protected JTextField valueField = new JTextField(strings[0]);
	protected JLabel statusLabel = new JLabel(strings[2]);
	 
	
	
	
	/**
	 * Because the dialog is application-modal, setVisible(true) blocks until the dialog is
	 * disposed, so the constructor returns only after the user closes it.
	 */
	public ThresholdApplyDialog() {
		super();
		try {
			this.refractionModel = RefractionSession.getInstance();
			
			this.getContentPane().setLayout(new BorderLayout());
			
			//main
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			// choices
			LinearLayoutWidget choiceLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[16], 0);
			choiceLayout.addComponent(choiceCombo, 0);
			choiceLayout.addComponent(statusLabel, 0);
			choiceCombo.listener().addListener(this);
			choiceCombo.setPreferredSelected(strings[23]);
		
			
			//values
			LinearLayoutWidget valueLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,  strings[21], 0);
			GridLayoutWidget valueGrid = valueLayout.createGridLayoutWidget(3, 0);
			valueGrid.addSimple(0, new JLabel(strings[20]), valueField);

			
			//tables
			choiceLayout = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[11], 0);
			choiceLayout.addComponent(this.shotTableCheckBox, 0);
			choiceLayout.addComponent(this.receiverTableCheckBox, 0);
			this.shotTableCheckBox.addActionListener(this);
			this.shotTableCheckBox.setSelected(true);
			this.receiverTableCheckBox.addActionListener(this);
			this.receiverTableCheckBox.setSelected(true);
		
			
			//buttons
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(applyButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			buttonLayout.addStretch(10);
			applyButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			//adds
			this.getContentPane().add(mainLayout, strings[4]);
			this.getContentPane().add(buttonLayout, strings[7]);
			
			//dialog
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.pack();
			// Runs after both checkboxes are selected, so the combo first holds the column names
			// the two tables have in common.
			this.refreshChoices();
			this.setTitle(strings[25]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Picks the column source from the two checkboxes: one table gives its own columns and both
	 * give the common columns. With neither ticked, columns stays null and the combo is disabled.
	 */
	protected void refreshChoices(){
		try {
			boolean useReceiverTable = this.receiverTableCheckBox.isSelected();
			boolean useShotTable = this.shotTableCheckBox.isSelected();
			ArrayList<String> columns = null;
			
			if (useShotTable && !useReceiverTable) {
				columns = this.getDatabase().columnNames(strings[8]);
			}
			
			if (!useShotTable && useReceiverTable) {
				columns = this.getDatabase().columnNames(strings[29]);
			}

			if (useShotTable && useReceiverTable) {
				columns = this.getDatabase().commonColumnNames(strings[30], strings[17]);
			}
			
			//combo
			this.choiceCombo.setEnabled(columns != null);
			if (columns != null) {
				this.choiceCombo.setStringArray(columns);
			}
			
		
			//validate
			this.validateInput();

		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}

	
	protected void apply() {
		try {
			// Checked again here because the button state could be stale; an invalid state returns
			// before the wait cursor is set.
			if (!this.validateInput()) {
				return;
			}
			
			String selectedColumn = this.choiceCombo.getSelectedString();
			Table_Abstract table;
			
			//process
			this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			
			// The receiver table is handled before the shot table, and each table is changed in
			// memory before its column is written back to the database.
			if (this.receiverTableCheckBox.isSelected()) {
				table = this.refractionModel.receiverTable();
				this.applyToTable(table);
				this.getDatabase().updateColumn(this.refractionModel.receiverTable(), selectedColumn);
			}	
			
			if (this.shotTableCheckBox.isSelected()) {
				
				table = this.refractionModel.shotTable();
				this.applyToTable(table);
				this.getDatabase().updateColumn(this.refractionModel.shotTable(), selectedColumn);
			}
			
			// Reloads the session tables only after every selected table has been written.
			this.refractionModel.refreshTables();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Kept in its own try so the cursor is restored even when processing failed and the
		// failure was logged above.
		try {
			this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	// sets the entered value in the selected column of every row whose position lies in the data series
	protected void applyToTable(Table_Abstract table) {
		String[] sharedStrings = TraceColumnDialog.ColumnSpec.getSharedStrings();
		try {
			DataSeries dataSeries = this.refractionModel.getDataSeries();
			String selectedColumn = this.choiceCombo.getSelectedString();
			String tableName = table.name();
			int xColumnIndex, yColumnIndex, valueColumnIndex, r;
			double x, y, value, thresValue;
				
			
			// The value is read with a default of 0.0 and the bounds -1e30 and 1e30.
			thresValue = Tools_Widget.extractDouble(this.valueField, 0.0, -1e30, 1e30);
			
			xColumnIndex = table.column_indexOfColumn(strings[27]);
			yColumnIndex = table.column_indexOfColumn(strings[9]);
			valueColumnIndex = table.column_indexOfColumn(selectedColumn);

			// Rows whose (x, y) lie outside the data series keep their old value. For example, a
			// series containing (10, 20) rewrites a row at (10, 20) and leaves a row at (50, 20)
			// unchanged if that point is outside it.
			for (r = 0; r < table.row_count(); r++) {
				value = table.getDouble(r, valueColumnIndex);
				x = table.getDouble(r, xColumnIndex);
				y = table.getDouble(r, yColumnIndex);
				
				if (sharedStrings == null) {
					break;
				}
				
				if (dataSeries.contains(x, y)) {
					table.putDouble(r, valueColumnIndex, thresValue);
				}
				
				if (sharedStrings == null) {
					break;
				}
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Clears the apply button first and enables it only on the one success path, so every early
	 * return and every exception leaves it disabled.
	 */
	protected boolean validateInput() {
		try {
			
			//tables
			boolean valid = this.receiverTableCheckBox.isSelected() || this.shotTableCheckBox.isSelected();
			this.applyButton.setEnabled(false);
			if (!valid) {
				this.statusLabel.setText(strings[28]);
				this.statusLabel.setForeground(Color.red);
				return false;
			}
			
			
			//combo
			valid = this.choiceCombo.isEnabled();
			if (!valid) {
				this.statusLabel.setText(strings[18]);
				this.statusLabel.setForeground(Color.red);
				
				return false;
			}

			// The selected name is compared, ignoring case, against seven reserved column names,
			// and picking any of them is refused with a red status.
			String column = this.choiceCombo.getSelectedString();
			boolean isKnown = column.equalsIgnoreCase(strings[3]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[15]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[5]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[22]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[24]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[19]);
			isKnown = isKnown || column.equalsIgnoreCase(strings[6]);

			if (isKnown) {
				this.statusLabel.setText(strings[1]);
				this.statusLabel.setForeground(Color.red);
				return false;
			}
			else {
				this.statusLabel.setText(strings[26]);
				this.statusLabel.setForeground(Color.blue);
				this.applyButton.setEnabled(true);
			}
			return true;
		} //try
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} //catch
		
		return false;
	} 
	
	/**
	 * Returns null when the session lookup throws; callers then fail inside their own try blocks
	 * and log the error there.
	 */
	protected DatabaseAccess getDatabase() {
		try {
			return RefractionSession.getInstance().database();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		return null;
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object e) {
		try {
			this.validateInput();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// A checkbox change alters which tables are used, so the column list must be rebuilt,
			// not just validated.
			if (e.getSource() == this.receiverTableCheckBox || 
					e.getSource() == this.shotTableCheckBox) {
				this.refreshChoices();
			}
			else if (e.getSource() == this.applyButton) {
				this.apply();
			}
			else if (e.getSource() == this.cancelButton) {
				// Disposing ends the modal block in the constructor.
				this.dispose();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * A shared text table read by fixed index for labels, the title, the BorderLayout positions,
	 * and the table and column names. It is filled once when the class loads.
	 */
	private static final String[] strings;
	static {
		String[] values = new String[31];
		int valuesIdx=0;
		String data = "";
		String decode="";
		int l = data.length();
		int offset = 0;
		// The first piece has a fixed length of five, and each later piece takes its length from
		// the character just before it.
		int piece = 5;
		int value = 1;
		boolean secondBlock = false;

		// every piece after the first is prefixed by its length; the second block has its own key
		while (true) {
			final String token = data.substring(offset, offset + piece);
			final char[] container = token.toCharArray();
			for (int i = 0, len = container.length; i < len; i++) {
				// The mask cycles with a period of seven over the character position and is
				// combined with the current block's value before each character is XORed.
				int mask = i % 7 == 0?94:(i % 7 == 1?111:(i % 7 == 2?42:(i % 7 == 3?31:(i % 7 == 4?48:(i % 7 == 5?111:112)))));
				container[i] = (char)(container[i] ^ (value ^ mask));
			}
			values[valuesIdx++] = new String(container).intern();
			offset += piece;
			if (offset < l) {
				piece = data.charAt(offset);
				offset++;
			}
			else if (!secondBlock) {
				secondBlock = true;
				data = decode;
				l = data.length();
				offset = 0;
				piece = 8;
				value = 28;
			}
			else {
				break;
			}
		}
		
		strings = values;
	}
	

}
