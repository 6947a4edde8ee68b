package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.PlaneFit;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class CorrectionDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {
	protected RefractionContext model;
	protected JButton saveButton;
	protected JButton applyButton;
	protected ComboStringListWrapper columnCombo;
	protected ArrayList<JTextField> firstFields;
	protected ArrayList<JTextField> secondFields;
	protected ArrayList<JTextField> thirdFields;

	public CorrectionDialog() {
		saveButton = new JButton(strings[15]);
		applyButton = new JButton(strings[17]);
		columnCombo = new ComboStringListWrapper();
		firstFields = new ArrayList<JTextField>();
		secondFields = new ArrayList<JTextField>();
		thirdFields = new ArrayList<JTextField>();
		try {
			this.model = RefractionContext.getInstance();
			ParameterTree fileInfo = model.getParameterTree().ParameterTree_get(strings[16]);
			getContentPane().setLayout(new BorderLayout());

			// components
			LinearLayoutWidget vertLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget hozLayout = vertLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[6],0);
			hozLayout.addComponent(columnCombo, 0);
			columnCombo.listener().addListener(this);
			GridLayoutWidget gridWidget = vertLayout.createGridLayoutWidget(3, 0);
			for (int i = 0; i < 3; i++) {
				String numberString = String.valueOf(i + 1);
				String label = strings[28] + numberString;
				JTextField first = new JTextField("");
				JTextField second = new JTextField("");
				JTextField third = new JTextField("");
				gridWidget.addSimple(i, new JLabel(label), first, second, third);
				firstFields.add(first);
				secondFields.add(second);
				thirdFields.add(third);
				first.setText(fileInfo.string_get(strings[26] + String.valueOf(i), ""));
				second.setText(fileInfo.string_get(strings[20] + String.valueOf(i), ""));
				third.setText(fileInfo.string_get(strings[22] + String.valueOf(i), ""));
			}

			// footer
			LinearLayoutWidget footerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			footerLayout.addStretch(10);
			footerLayout.addComponent(applyButton, 0);
			footerLayout.addComponent(saveButton, 0);
			footerLayout.addStretch(10);

			// action listeners
			applyButton.addActionListener(this);
			saveButton.addActionListener(this);

			// add components
			Container container = this.getContentPane();
			container.add(vertLayout, strings[10]);

			// add footer
			this.getContentPane().add(footerLayout, strings[0]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			loadColumns();
			setTitle(strings[14]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadColumns() {
		try {
			boolean useReceivers = true;
			boolean useShots = true;
			ArrayList<String> list = null;
			if (useShots && !useReceivers) {
				list = getDatabase().getColumnNames(strings[25]);
			}
			if (!useShots && useReceivers) {
				list = getDatabase().getColumnNames(strings[18]);
			}
			if (useShots && useReceivers) {
				DatabaseConnection conn = getDatabase();
				list = conn.getCommonColumnNames(strings[29], strings[13]);
			}
			columnCombo.setEnabled(list != null);
			ArrayList<String> removeList = new ArrayList<String>();
			removeList.add(strings[27]);
			removeList.add(strings[1]);
			removeList.add(strings[24]);
			removeList.add(strings[8]);
			removeList.add(strings[4]);
			removeList.add(strings[2]);
			removeList.add(strings[21]);
			removeList.add(strings[7]);
			removeList.add(strings[12]);
			if (list != null) {
				for (String string : removeList) {
					if (list.contains(string))
						list.remove(string);
				}
				columnCombo.setStringArray(list);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void saveValues() {
		try {
			ParameterTree fileInfo = model.getParameterTree().ParameterTree_get(strings[11]);

			for (int i = 0; i < 3; i++) {
				fileInfo.string_put(strings[5] + String.valueOf(i), firstFields.get(i).getText());
				fileInfo.string_put(strings[23] + String.valueOf(i), secondFields.get(i).getText());
				fileInfo.string_put(strings[19] + String.valueOf(i), thirdFields.get(i).getText());
			}

			model.saveParameters();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean applyCorrection() {
		try {
			PlaneFit plane = new PlaneFit();
			for (int i = 0; i < 3; i++) {
				double first = Double.valueOf(firstFields.get(i).getText());
				double second = Double.valueOf(secondFields.get(i).getText());
				double third = Double.valueOf(thirdFields.get(i).getText());

				plane.addPoint(first, second, third);
			}
			plane.solve();
			String columnName = columnCombo.getSelectedString();
			for (int tableIndex = 0; tableIndex <= 1; tableIndex++) {
				Table_Abstract table = model.shotTable();
				if (tableIndex == 1)
					table = model.receiverTable();
				int xIndex = table.column_indexOfColumn(strings[9]);
				int yIndex = table.column_indexOfColumn(strings[3]);
				int endIndex = table.column_indexOfColumn(columnName);
				for (int row = 0; row < table.row_count(); row++) {
					double x = table.getDouble(row, xIndex);
					double y = table.getDouble(row, yIndex);
					double value = plane.slopeX * x + plane.slopeY * y + plane.intercept;
					table.putDouble(row, endIndex, value);
				}
			}
			DatabaseConnection conn = model.getDatabase();
			conn.writeColumn(model.shotTable(), columnName);
			conn.writeColumn(model.receiverTable(), columnName);
			model.refreshViews();
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
		return false;
	}

	protected DatabaseConnection getDatabase() {
		try {
			return RefractionContext.getInstance().getDatabase();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	public void handleGenericObjectListener(Object script, Object path) {}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == applyButton) {
				saveValues();
				if (!applyCorrection())
					return;
				this.dispose();
				return;
			}
			if (e.getSource() == saveButton) {
				saveValues();
				this.dispose();
				return;
			}
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	private static final String[] strings;

	// Decodes the encoded strings: each source is a chain of length-prefixed chunks XOR-ed with a key
	static {
		String[] decoded = new String[30];
		int count = 0;
		String[] sources = { "", "" };
		char[] firstLengths = { '\u0005', '\b' };
		int[] keys = { 94, 5 };
		int[] table = { 123, 79, 101, 114, 101, 5, 12 };
		for (int part = 0; part < sources.length; part++) {
			String source = sources[part];
			int position = 0;
			int chunkLength = firstLengths[part];
			while (true) {
				char[] chars = source.substring(position, position + chunkLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					chars[k] = (char) (chars[k] ^ (keys[part] ^ table[k % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position >= source.length())
					break;
				chunkLength = source.charAt(position);
				position++;
			}
		}
		strings = decoded;
	}
}
