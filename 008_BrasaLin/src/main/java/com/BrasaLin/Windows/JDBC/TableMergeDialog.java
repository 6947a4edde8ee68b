/*
 * A modal Swing dialog that copies numeric values from a column of one table into a column of
 * another, matching rows by an id column. Picking a table on either side fires the listener
 * callback, which refreshes that side's column list; the two check boxes decide which column set
 * is listed and which merge passes run. On confirmation, mergeColumnData runs once for each
 * checked box: it loads both tables through RefractionProject connections, indexes the target rows
 * by id, copies values across and saves the target column. All labels, layout positions, SQL
 * templates and messages come from the static strings table.
 */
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
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TableMergeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	protected JButton mergeButton = new JButton(strings[12]);
	protected JButton cancelButton = new JButton(strings[7]);
	protected ComboStringListWrapper firstColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper firstTableCombo = new ComboStringListWrapper();
	protected JButton spareButton;
	protected ComboStringListWrapper secondColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondTableCombo = new ComboStringListWrapper();
	
	protected JButton unusedButton;
	/**
	 * Both boxes start checked; together they choose where column names come from and which suffix
	 * passes the merge runs.
	 */
	protected JCheckBox optionOneCheckBox = new JCheckBox(strings[21]);
	protected JCheckBox optionTwoCheckBox = new JCheckBox(strings[23]);
	
	
	/**
	 * The preferred selection is set before the table names are loaded, so both combos already
	 * hold it when they receive their items.
	 */
	public TableMergeDialog(String preferredSelection) {
		String[] strings = TableMergeDialog.strings;
		try {
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget tablePanel = verticalLayout.createGridLayoutWidget(3, strings[18], 0);
			tablePanel.addSimple(0, new JLabel(strings[5]), this.firstTableCombo);
			tablePanel.addSimple(1, new JLabel(strings[11]), this.firstColumnCombo);
			
			tablePanel = verticalLayout.createGridLayoutWidget(3, strings[20], 0);
			tablePanel.addSimple(0, new JLabel(strings[14]), this.secondTableCombo);
			tablePanel.addSimple(1, new JLabel(strings[4]), this.secondColumnCombo);
			
			this.firstTableCombo.listener().addListener(this);
			this.secondTableCombo.listener().addListener(this);
			
			this.firstTableCombo.setPreferredSelected(preferredSelection);
			this.secondTableCombo.setPreferredSelected(preferredSelection);
			
			ArrayList<String> tables = RefractionProject.getInstance().getTableNames();
			this.firstTableCombo.setStringArray(tables);
			this.secondTableCombo.setStringArray(tables);
			
			LinearLayoutWidget delimitedPanel = verticalLayout.createHorizontal(3, strings[9], 0);
			delimitedPanel.addComponent(this.optionOneCheckBox, 0);
			delimitedPanel.addComponent(this.optionTwoCheckBox, 0);
			optionOneCheckBox.setSelected(true);
			optionTwoCheckBox.setSelected(true);
			this.optionOneCheckBox.addActionListener(this);
			this.optionTwoCheckBox.addActionListener(this);
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(this.mergeButton, 0);
			buttonPanel.addComponent(this.cancelButton, 0);
			this.mergeButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonPanel.addStretch(10);
			
			getContentPane().add(verticalLayout, strings[15]);
			getContentPane().add(buttonPanel, strings[1]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			// pack() sizes the dialog to its contents, and 100 pixels of width are then added to
			// that packed size.
			this.setSize(this.getSize().width + 100, this.getSize().height);
			this.setTitle(strings[3]);
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object o, Object data) {
		try {
			if (o == this.secondTableCombo) {
				this.refreshSecondColumns();
			} else if (o == this.firstTableCombo) {
				this.refreshFirstColumns();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Replaces both table lists with the project's current table names, as the constructor does.
	 */
	protected void reloadTables() {
		try {
			ArrayList<String> tables = RefractionProject.getInstance().getTableNames();
			this.firstTableCombo.setStringArray(tables);
			this.secondTableCombo.setStringArray(tables);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Chooses the column source from the check boxes: both checked uses getColumnNames(table,
	 * true), only the first uses getOptionOneColumnNames, only the second uses
	 * getOptionTwoColumnNames. With neither checked, columns stays null and the combo is left
	 * empty.
	 */
	protected void refreshFirstColumns() {
		try {
			this.firstColumnCombo.removeAllItems();
			String table = this.firstTableCombo.getSelectedString();
			ArrayList<String> columns = null;
			if (optionOneCheckBox.isSelected() && optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getColumnNames(table, true);
			}
			if (optionOneCheckBox.isSelected() && !optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getOptionOneColumnNames(table);
			}
			if (!optionOneCheckBox.isSelected() && optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getOptionTwoColumnNames(table);
			}
			if (columns != null) {
				this.firstColumnCombo.setStringArray(columns);
			}
			// The merge button is enabled only while at least one box is checked, matching the
			// case where a column list was loaded; only this first-side refresh updates it.
			this.mergeButton.setEnabled(optionOneCheckBox.isSelected() || optionTwoCheckBox.isSelected());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Same selection rules as refreshFirstColumns for the second side, without touching the merge
	 * button.
	 */
	protected void refreshSecondColumns() {
		try {
			this.secondColumnCombo.removeAllItems();
			String table = this.secondTableCombo.getSelectedString();
			ArrayList<String> columns = null;
			if (optionOneCheckBox.isSelected() && optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getColumnNames(table, true);
			}
			if (optionOneCheckBox.isSelected() && !optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getOptionOneColumnNames(table);
			}
			if (!optionOneCheckBox.isSelected() && optionTwoCheckBox.isSelected()) {
				columns = RefractionProject.getInstance().getOptionTwoColumnNames(table);
			}
			if (columns != null) {
				this.secondColumnCombo.setStringArray(columns);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Empty hook that runs before the column lists are refreshed, so a subclass can prepare state
	 * first.
	 */
	protected void beforeShow() {}
	
	public void showDialog() {
		try {
			this.beforeShow();
			// Column lists are filled before setVisible, because on an application-modal dialog
			// that call blocks until the dialog is hidden.
			this.refreshFirstColumns();
			this.refreshSecondColumns();
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * The suffix is used three ways: it fills the SQL template, names the table passed to
	 * loadTable, and prefixes the id column name. Values are read from the first table and written
	 * into an in-memory copy of the second, which is saved only at the end.
	 */
	protected void mergeColumnData(String suffix) {
		try {
			String secondColumn = this.secondColumnCombo.getSelectedString();
			String firstColumn = this.firstColumnCombo.getSelectedString();
			String secondTable = this.secondTableCombo.getSelectedString();
			String firstTable = this.firstTableCombo.getSelectedString();
			DatabaseConnection secondDB = RefractionProject.getInstance().getConnection(secondTable);
			DatabaseConnection firstDB = RefractionProject.getInstance().getConnection(firstTable);
			String strings[] = TableMergeDialog.strings;
			// The template takes three arguments in the order suffix, column, suffix; the second
			// table is loaded with a row limit of 10000000.
			String sql = String.format(strings[8], suffix, secondColumn, suffix);
			Table_Abstract secondTableInterface = secondDB.loadTable(suffix, sql, 10000000);
			int uniqueIDOfSecondColumn = secondTableInterface.column_indexOfColumn(suffix + strings[17]);
			int secondColumnIndex = secondTableInterface.column_indexOfColumn(secondColumn);
			// maps each unique id to its row in the second table
			HashMap_Integer hashMap = new HashMap_Integer();
			for (int row = 0; row < secondTableInterface.row_count(); row++) {
				int value = secondTableInterface.getInt(row, uniqueIDOfSecondColumn);
				hashMap.put(value, row);
			}
			
			sql = String.format(strings[24], suffix, firstColumn, suffix);
			Table_Abstract firstTableInterface = firstDB.loadTable(suffix, sql, 10000000);
			// The variable is reused here to hold the first table's id column, found with a
			// different name ending than the second table's.
			uniqueIDOfSecondColumn = firstTableInterface.column_indexOfColumn(suffix + strings[19]);
			int firstColumnIndex = firstTableInterface.column_indexOfColumn(firstColumn);
			for (int row = 0; row < firstTableInterface.row_count(); row++) {
				int value = firstTableInterface.getInt(row, uniqueIDOfSecondColumn);
				// Looks up the target row by id. For example, if row 0 of the first table has id
				// 42 and id 42 sits at row 5 of the second table, the first value is written into
				// row 5 of the target column.
				int secondRow = hashMap.get(value);
				double firstVal = firstTableInterface.getDouble(row, firstColumnIndex);
				secondTableInterface.putDouble(secondRow, secondColumnIndex, firstVal);
			}
			
			// Only the target column is written back; until this call, the changes exist only in
			// the loaded table.
			secondDB.writeColumn(secondTableInterface, secondColumn);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.optionOneCheckBox || e.getSource() == this.optionTwoCheckBox) {
				this.refreshFirstColumns();
				this.refreshSecondColumns();
			} else if (e.getSource() == this.mergeButton) {
				String s = this.secondColumnCombo.getSelectedString();
				if (s.equalsIgnoreCase(strings[26]) ||
						s.equalsIgnoreCase(strings[22])) {
					JOptionPane.showMessageDialog(null, strings[6], strings[25], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				int response = JOptionPane.showConfirmDialog(null, strings[13] + s, "",
						JOptionPane.YES_NO_OPTION);
				if (response != JOptionPane.YES_OPTION) {
					return;
				}
				
				if (this.optionOneCheckBox.isSelected()) {
					this.mergeColumnData(strings[2]);
				}
				if (this.optionTwoCheckBox.isSelected()) {
					this.mergeColumnData(strings[16]);
				}
				JOptionPane.showMessageDialog(null, strings[0], strings[10],
						JOptionPane.INFORMATION_MESSAGE);
			} else if (e.getSource() == this.cancelButton) {
				this.dispose();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Holds 27 entries built once by the static block. Instance field initializers read it for
	 * button and check box labels, which works because a class's static initializer finishes
	 * before any instance is created.
	 */
	private static final String[] strings;

	static {
		// Walks a source string in chunks, where the character before each chunk gives the next
		// chunk's length. Each character is XORed with key ^ mask, and each result is interned and
		// stored in order. The first pass uses key 109; a second source follows with key 101.
		String[] decoded = new String[27];
		int index = 0;
		String encoded = "";
		int length = ""
				.length();
		char chunkLength = '\b';
		int position = -1;
		outer: while (true) {
			int key = 109;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true) {
					if (charCount <= charIndex) {
						String value = new String(chars).intern();
						// Stage -1 is the first pass: it keeps storing chunks and, when its source
						// runs out, switches to the second source with stage 0. At the end of the
						// second source, the array is published to strings and the loop exits.
						switch (stage) {
						case 0:
							decoded[index++] = value;
							if ((position += chunkLength) < length) {
								chunkLength = encoded.charAt(position);
								break;
							}
							strings = decoded;
							break outer;
						default:
							decoded[index++] = value;
							if ((position += chunkLength) < length) {
								chunkLength = encoded.charAt(position);
								continue outer;
							}
							encoded = "";
							length = ""
									.length();
							chunkLength = '\u0013';
							position = -1;
							break;
						}
						key = 101;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char current = chars[charIndex];
					int mask;
					// The mask cycles with period 7 over the character index. For example, index 8
					// gives 8 % 7 = 1, so the mask is 68, and with key 109 the character is XORed
					// with 109 ^ 68 = 41.
					switch (charIndex % 7) {
					case 0:
						mask = 67;
						break;
					case 1:
						mask = 68;
						break;
					case 2:
						mask = 26;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 109;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 97;
						break;
					}
					chars[charIndex] = (char) (current ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
}
