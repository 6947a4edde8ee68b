/*
 * Lets the user fill one column of the shot or receiver table with values taken from another table
 * in the source database. The user picks a source table, its x, y and value columns, a minimum
 * value, and the output column. Changing the table selection reloads the three column lists
 * through the listener callback. Apply matches each target row to the nearest qualifying source
 * point and writes the finished column to the project database. Errors are reported to
 * ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InterpolationDialog extends JDialog
		implements GenericObjectListener.Listener, ActionListener {
	/**
	 * Filled once by the static block. Every label, title, layout constraint, query format and
	 * column name in this dialog is read from it by index.
	 */
	private static final String[] strings;

	// Decodes the string table used by this dialog.
	static {
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\f';
		int pos = -1;
		int key = 82;
		boolean secondPart = false;
		// Each pass decodes one segment. The character after a segment gives the length of the
		// next one, and a second data block is processed with its own key.
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				switch (idx % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 127;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 107;
					break;
				case 4:
					mask = 33;
					break;
				case 5:
					mask = 26;
					break;
				default:
					mask = 68;
					break;
				}
				// The XOR mask depends on the character's position modulo 7, combined with the
				// current key.
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// Moves past the segment just decoded; the next segment's length is read from that
			// position.
			if ((pos += segmentLength) < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			// Starts the second block with new data, a new starting length and a new key, then
			// stops after this block ends.
			data = "";
			dataLength = data.length();
			segmentLength = '\b';
			pos = -1;
			key = 108;
			secondPart = true;
		}
		strings = decoded;
	}

	protected String selectionKey;
	protected RefractionSession refraction;
	protected JButton cancelButton;
	protected JButton applyButton;
	protected ComboStringListWrapper tableCombo;
	protected ComboStringListWrapper columnCombo;
	protected ComboStringListWrapper xColumnCombo;
	protected ComboStringListWrapper yColumnCombo;
	protected JTextField thresholdField;
	protected ComboStringListWrapper modeCombo;

	/**
	 * The widgets are created before the try block, so they exist even if the layout setup fails
	 * partway.
	 */
	public InterpolationDialog(String selectionKey) {
		this.cancelButton = new JButton(strings[14]);
		this.applyButton = new JButton(strings[13]);
		this.tableCombo = new ComboStringListWrapper();
		this.columnCombo = new ComboStringListWrapper();
		this.xColumnCombo = new ComboStringListWrapper();
		this.yColumnCombo = new ComboStringListWrapper();
		this.thresholdField = new JTextField(strings[2]);
		this.modeCombo = new ComboStringListWrapper();
		try {
			this.selectionKey = selectionKey;
			this.refraction = RefractionSession.getInstance();
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget linearLayoutWidget2 = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget linearLayoutWidget3 = linearLayoutWidget2.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, strings[20], 0);
			linearLayoutWidget3.addComponent(this.modeCombo, 0);
			// The output column choices are the project database's column names for the selection
			// key. interpolateValues writes to whichever one is picked.
			this.modeCombo.setStringArray(this.refraction.projectDatabase().columnNames(this.selectionKey));
			GridLayoutWidget gridLayoutWidget = linearLayoutWidget2.createGridLayoutWidget(3, strings[9], 0);
			int n = 0;
			gridLayoutWidget.addSimple(n++, new JLabel(strings[3]), this.tableCombo);
			gridLayoutWidget.addSimple(n++, new JLabel(strings[5]), this.xColumnCombo);
			gridLayoutWidget.addSimple(n++, new JLabel(strings[7]), this.yColumnCombo);
			gridLayoutWidget.addSimple(n++, new JLabel(strings[0]), this.columnCombo);
			gridLayoutWidget.addSimple(n++, new JLabel(strings[10]), this.thresholdField);
			// Changes to the table selection reach handleGenericObjectListener, which rebuilds the
			// x, y and value column lists.
			this.tableCombo.listener().addListener(this);
			this.tableCombo.setStringArray(this.refraction.sourceDatabase().tableNames());
			String a5 = this.tableCombo.getSelectedString();
			this.refraction.sourceDatabase().columnNames(a5);
			LinearLayoutWidget a9 = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 3, null);
			a9.addStretch(10);
			a9.addComponent(this.applyButton, 0);
			a9.addComponent(this.cancelButton, 0);
			a9.addStretch(10);
			this.applyButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.getContentPane().add(linearLayoutWidget2, strings[12]);
			this.getContentPane().add(a9, strings[22]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Mode 1 hides the window on close instead of disposing it, so refresh can show it
			// again. Cancel and a successful apply dispose it.
			this.setDefaultCloseOperation(1);
			this.pack();
			this.updateColumnCombos();
			// Keeps the packed height and widens the window by 200 pixels.
			this.setSize(this.getSize().width + 200, this.getSize().height);
			this.setTitle(strings[15]);
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reloads the table list and column lists, then shows the dialog. The dialog is still shown if
	 * the reload fails.
	 */
	public void refresh() {
		try {
			try {
				this.tableCombo.setStringArray(this.refraction.sourceDatabase().tableNames());
				this.updateColumnCombos();
			} catch (Exception ex) {
				// A failed reload keeps the previous lists.
			}
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * All three column combos get the same column list of the selected source table.
	 */
	protected void updateColumnCombos() {
		try {
			String tableName = this.tableCombo.getSelectedString();
			ArrayList<String> list = this.refraction.sourceDatabase().columnNames(tableName);
			this.columnCombo.setStringArray(list);
			this.xColumnCombo.setStringArray(list);
			this.yColumnCombo.setStringArray(list);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected DatabaseAccess getDatabase() {
		try {
			return RefractionSession.getInstance().projectDatabase();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object o, Object payload) {
		try {
			if (o != this.tableCombo)
				return;
			this.updateColumnCombos();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean interpolateValues() {
		// The flag is read once. When it is set and the target table has rows, the method returns
		// false at the first row, before any value is stored or written.
		int flag = DatabaseTabbedPane.isFlagClear() ? 1 : 0;
		try {
			String dataType = this.modeCombo.getSelectedString();
			// Certain output columns are refused. A message is shown and false is returned, so the
			// dialog stays open.
			boolean rejectDB = dataType.equalsIgnoreCase(strings[8]) || dataType.equalsIgnoreCase(strings[21])
					|| dataType.equalsIgnoreCase(strings[11]) || dataType.equalsIgnoreCase(strings[1]);
			if (rejectDB) {
				JOptionPane.showMessageDialog(null, strings[16], " ", 0);
				return false;
			}
			// The selection key chooses the shot or receiver table. Any other key leaves table
			// null, and the resulting exception is reported and yields false.
			Table_Abstract table = null;
			if (this.selectionKey.equalsIgnoreCase(strings[6])) {
				table = this.refraction.shotTable();
			}
			if (this.selectionKey.equalsIgnoreCase(strings[18])) {
				table = this.refraction.receiverTable();
			}
			String name = this.tableCombo.getSelectedString();
			String xCol = this.xColumnCombo.getSelectedString();
			String yCol = this.yColumnCombo.getSelectedString();
			String valueCol = this.columnCombo.getSelectedString();
			double minValue = Tools_Widget.extractDouble(this.thresholdField, -1000.0, -1.0E20, 1.0E20);
			// The format receives the x, y and value column names and then the table name, in that
			// order.
			String queryStr = String.format(strings[17], xCol, yCol, valueCol, name);
			Table_Abstract databaseQuery = this.refraction.sourceDatabase().query(name, queryStr, Pecos.B);
			int xIdx = databaseQuery.column_indexOfColumn(xCol);
			int yIdx = databaseQuery.column_indexOfColumn(yCol);
			int valueIdx = databaseQuery.column_indexOfColumn(valueCol);
			int targetXIdx = table.column_indexOfColumn(strings[19]);
			int targetYIdx = table.column_indexOfColumn(strings[4]);
			int outputColIdx = table.column_indexOfColumn(dataType);
			int r = 0;
			while (r < table.row_count()) {
				// 1.0E80 is larger than any real squared distance. If no point has a value at or
				// above the minimum, the row gets 0.0.
				double closest = 1.0E80;
				double value = 0.0;
				double recX = table.getDouble(r, targetXIdx);
				double recY = table.getDouble(r, targetYIdx);
				if (flag != 0)
					return false;
				// Each row takes the value of the nearest query point whose value is at least the minimum.
				int q = 0;
				while (q < databaseQuery.row_count()) {
					double dx = recX - databaseQuery.getDouble(q, xIdx);
					double dy = recY - databaseQuery.getDouble(q, yIdx);
					double val = databaseQuery.getDouble(q, valueIdx);
					// Comparing squared distances gives the same nearest point as comparing true
					// distances, without needing a square root.
					double dist = dx * dx + dy * dy;
					// The strict comparison means that, when two points are equally close, the
					// earlier query row is kept.
					if (dist < closest && val >= minValue) {
						closest = dist;
						value = val;
					}
					++q;
				}
				table.putDouble(r, outputColIdx, value);
				++r;
			}
			// The column is written once, after every row has been filled in memory.
			this.refraction.projectDatabase().writeColumn(table, dataType);
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Apply closes the dialog only when interpolateValues returns true. Cancel always
			// closes it.
			if (e.getSource() != this.applyButton) {
				if (e.getSource() != this.cancelButton)
					return;
				this.dispose();
				return;
			}
			if (this.interpolateValues() == false)
				return;
			this.dispose();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
