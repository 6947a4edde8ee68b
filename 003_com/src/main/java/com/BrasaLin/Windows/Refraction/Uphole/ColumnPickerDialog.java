package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	protected GridLayoutWidget rowGrid;
	protected ComboStringListWrapper nameCombo;
	protected JCheckBox extraCheck;
	protected JButton addButton;
	protected JButton removeButton;
	protected JLabel spacerLabel;
	protected JButton okButton;
	protected JButton cancelButton;
	protected JLabel hintLabel;
	public boolean confirmed;
	public boolean extraChecked;
	public ArrayList<RowWidgets> rows;
	public ColumnPickerDialog() {
		super();
		this.extraCheck = new JCheckBox(strings[7]);
		this.addButton = new JButton(strings[17]);
		this.removeButton = new JButton("");
		this.spacerLabel = new JLabel(" ");
		this.okButton = new JButton(strings[4]);
		this.cancelButton = new JButton(strings[2]);
		this.hintLabel = new JLabel(" ");
		this.confirmed = false;
		this.extraChecked = false;
		this.rows = new ArrayList<RowWidgets>();
		try {
			this.setTitle(strings[12]);
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
			this.getContentPane().add(layout, strings[10]);
			layout.createHorizontal(3, strings[21], 0);
			GridLayoutWidget firstGrid = layout.createGridLayoutWidget(3, 0);
			firstGrid.addSimple(0, new JLabel(strings[19]), this.nameCombo);
			GridLayoutWidget secondGrid = layout.createGridLayoutWidget(3, 0);

			extraCheck.setSelected(false);
			extraCheck.addActionListener((ActionListener) this);
			addButton.addActionListener((ActionListener) this);
			secondGrid.addSimple(0, hintLabel, new JLabel(" "), new JLabel(" "), new JLabel(" "), addButton);
			ArrayList<String> names = new ArrayList<String>();
			String nameColumn = RefractionContext.getInstance().getDataSet().getTable().name() + strings[22];
			for (String columnName : RefractionContext.getInstance().getDataSet().getTable().column_listOfNames()) {
			    if (!columnName.equalsIgnoreCase(nameColumn))
			        if (!columnName.equalsIgnoreCase(strings[23]))
			            if (!columnName.equalsIgnoreCase(strings[13]))
			                if (!columnName.equalsIgnoreCase(strings[15]))
			                    names.add(columnName);
			}
			Collections.sort(names);
			names.add(0, " ");
			this.rowGrid = layout.createGridLayoutWidget(0, 10);
			JLabel numberLabel = new JLabel(strings[0]);
			JLabel firstLabel = new JLabel(strings[11]);
			JLabel secondLabel = new JLabel(strings[9]);
			JLabel thirdLabel = new JLabel(strings[5]);

			this.rowGrid.addComponent(numberLabel, 0, 0, 1.0D, 10.0D);
			this.rowGrid.addComponent(firstLabel, 0, 1, 1.0D, 6.0D);
			this.rowGrid.addComponent(secondLabel, 0, 2, 1.0D, 6.0D);
			this.rowGrid.addComponent(thirdLabel, 0, 3, 1.0D, 6.0D);

			RowWidgets row = new RowWidgets();
			row.rowNumber.setText("");
			row.firstCombo.setStringArray(names);
			row.secondCombo.setStringArray(names);
			row.thirdCombo.setStringArray(names);
			rowGrid.addComponent(row.rowNumber, 1, 0, 0.0D, 10.0D);//row number, most left
			rowGrid.addComponent(row.firstCombo, 1, 1, 0.0D, 6.0D);//name of column
			rowGrid.addComponent(row.secondCombo, 1, 2, 0.0D, 6.0D);//name of column
			rowGrid.addComponent(row.thirdCombo, 1, 3, 0.0D, 6.0D);//name of column
			rows.add(row);
			row.firstCombo.listener().addListener(this);
			row.secondCombo.listener().addListener(this);
			row.thirdCombo.listener().addListener(this);
			row.thirdCombo.setEnabled(extraCheck.isSelected());
			this.spacerLabel = new JLabel(" ");
			this.okButton = new JButton(strings[4]);
			this.cancelButton = new JButton(strings[2]);
			this.okButton.addActionListener((ActionListener) this);
			this.cancelButton.addActionListener((ActionListener) this);
			rowGrid.addComponent(new JLabel(" "), 2, 1, 0.0D, 6.0D);
			rowGrid.addComponent(this.okButton, 3, 1, 0.0D, 6.0D);//row 3   OK
			rowGrid.addComponent(this.cancelButton, 3, 3, 0.0D, 6.0D);//row 3   CANCEL
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public void showDialog() {
		try {
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(1);
			this.pack();
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	protected void reloadColumns() {
	    try {
			ArrayList<String> names = new ArrayList<String>();
			names.add(" ");
			String nameColumn = RefractionContext.getInstance().getDataSet().getTable().name() + strings[22];
			for (String columnName : RefractionContext.getInstance().getDataSet().getTable().column_listOfNames()) {
				if (!columnName.equalsIgnoreCase(nameColumn))
					if (!columnName.equalsIgnoreCase(strings[23]))
						if (!columnName.equalsIgnoreCase(strings[13]))
							if (!columnName.equalsIgnoreCase(strings[15]))
					names.add(columnName);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void addRow(int rowIndex) {
		try {
			ArrayList<String> names = new ArrayList<String>();
			String nameColumn = RefractionContext.getInstance().getDataSet().getTable().name() + strings[14];
			for (String columnName : RefractionContext.getInstance().getDataSet().getTable().column_listOfNames()) {
				if (!columnName.equalsIgnoreCase(nameColumn))
					if (!columnName.equalsIgnoreCase(strings[8]))
						if (!columnName.equalsIgnoreCase(strings[3]))
							if (!columnName.equalsIgnoreCase(strings[1]))
					names.add(columnName);
			}
			Collections.sort(names);
			names.add(0, " ");
			RowWidgets row = new RowWidgets();
			row.rowNumber.setText(Integer.toString(rowIndex));
			row.firstCombo.setStringArray(names);
			row.secondCombo.setStringArray(names);
			row.thirdCombo.setStringArray(names);
			rowGrid.remove(this.okButton);
			rowGrid.remove(this.cancelButton);
			rowGrid.remove(this.spacerLabel);
			rowGrid.remove(this.removeButton);
			this.removeButton = new JButton("");
			removeButton.addActionListener((ActionListener)this);
			rowGrid.addComponent(row.rowNumber, rowIndex, 0, 0.0D, 10.0D);//row number, most left
			rowGrid.addComponent(row.firstCombo, rowIndex, 1, 0.0D, 6.0D);//name of column
			rowGrid.addComponent(row.secondCombo, rowIndex, 2, 0.0D, 6.0D);//name of column
			rowGrid.addComponent(row.thirdCombo, rowIndex, 3, 0.0D, 6.0D);//name of column
			rowGrid.addComponent(removeButton, rowIndex, 4, 0.0D, 6.0D);//remove
			rows.add(row);
			row.firstCombo.listener().addListener(this);
			row.secondCombo.listener().addListener(this);
			row.thirdCombo.listener().addListener(this);
			row.thirdCombo.setEnabled(extraCheck.isSelected());
			this.spacerLabel = new JLabel(" ");
			this.okButton = new JButton(strings[6]);
			this.cancelButton = new JButton(strings[18]);
			this.okButton.addActionListener((ActionListener) this);
			this.cancelButton.addActionListener((ActionListener) this);
			rowGrid.addComponent(spacerLabel, rowIndex+1, 1, 0.0D, 6.0D);
			rowGrid.addComponent(this.okButton, rowIndex+2, 1, 0.0D, 6.0D);
			rowGrid.addComponent(this.cancelButton, rowIndex+2, 3, 0.0D, 6.0D);
			this.pack();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	protected void removeLastRow() {
		try {
			rowGrid.remove(this.okButton);
			rowGrid.remove(this.cancelButton);
			rowGrid.remove(this.spacerLabel);
			rowGrid.remove(this.removeButton);
			this.removeButton = new JButton("");
			removeButton.addActionListener((ActionListener)this);
			int rowIndex = rows.size();
			RowWidgets row = rows.get(rowIndex - 1);//rows.size()-1 gives array index
			try {
				rowGrid.remove(row.rowNumber);
				rowGrid.remove(row.firstCombo);
				rowGrid.remove(row.secondCombo);
				rowGrid.remove(row.thirdCombo);
				rows.remove(rowIndex - 1);
				if (rows.size() > 1)
					rowGrid.addComponent(removeButton, rowIndex - 1, 4, 0.0D, 6.0D);//remove
			}
			catch (Exception ex) {
				throw passThrough(ex);
			}
			this.spacerLabel = new JLabel(" ");
			this.okButton = new JButton(strings[4]);
			this.cancelButton = new JButton(strings[2]);
			this.okButton.addActionListener((ActionListener) this);
			this.cancelButton.addActionListener((ActionListener) this);
			rowGrid.addComponent(spacerLabel, rowIndex, 1, 0.0D, 6.0D);
			rowGrid.addComponent(this.okButton, rowIndex+1, 1, 0.0D, 6.0D);
			rowGrid.addComponent(this.cancelButton, rowIndex+1, 3, 0.0D, 6.0D);
			this.pack();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object details) {
	}
	@Override
	public void actionPerformed(ActionEvent e) {
	    try {
			if (e.getSource() == (ColumnPickerDialog.this.extraCheck)) {
				for(RowWidgets row:rows) {
					row.thirdCombo.setEnabled(extraCheck.isSelected());
				}
				return;
			}
			if (e.getSource() == (ColumnPickerDialog.this.addButton))	{
				if (rows.size() >= 20) {
					return;
				}
				int rowIndex = rows.size()+1;
				this.addRow(rowIndex);
			return;
			}
			if (e.getSource() == (ColumnPickerDialog.this.removeButton))	{
				this.removeLastRow();
				return;
			}
			else if (e.getSource() == (ColumnPickerDialog.this.okButton)) {
				for(RowWidgets testRow:rows) {
			    	if (testRow.firstCombo.getSelectedIndex() == 0) {
			    		showError();
			    		return;
			    	}
			    	if (testRow.secondCombo.getSelectedIndex() == 0) {
			    		showError();
			    		return;
			    	}
			    	if (extraCheck.isSelected()) {
			    		if (testRow.thirdCombo.getSelectedIndex() == 0) {
			    			showError();
			    			return;
			    		}
			    	}
				}
				this.extraChecked = extraCheck.isSelected();
				this.confirmed = true;
				this.dispose();
		    }
			else if (e.getSource() == (ColumnPickerDialog.this.cancelButton)) {
				this.confirmed = false;
				this.dispose();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	protected void showError() {
		JOptionPane.showMessageDialog(null, strings[16], strings[20], 0);
	}
	static {
		final String[] clearLabels = new String[24];
		int index = 0;
		String cipherText = "";
		int len = cipherText.length();
		char blockLength = '\u0010';
		int pos = -1;
		int key = 37;
		boolean secondPart = false;
		pos++;
		String cipherBlock = cipherText.substring(pos, pos + blockLength);
		while (true) {
			final char[] array = cipherBlock.toCharArray();
			for (int j = 0; j < array.length; ++j) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 53;
						break;
					case 1:
						mask = 83;
						break;
					case 2:
						mask = 51;
						break;
					case 3:
						mask = 89;
						break;
					case 4:
						mask = 47;
						break;
					case 5:
						mask = 14;
						break;
					default:
						mask = 91;
						break;
				}
				array[j] = (char) (array[j] ^ (key ^ mask));
			}
			final String intern = new String(array).intern();
			clearLabels[index++] = intern;
			pos += blockLength;
			if (pos < len) {
				blockLength = cipherText.charAt(pos);
				key = secondPart ? 93 : 37;
			} else if (!secondPart) {
				// first part exhausted, continue with the second cipher text
				cipherText = "";
				len = "".length();
				blockLength = '\u0002';
				pos = -1;
				key = 93;
				secondPart = true;
			} else {
				break;
			}
			pos++;
			cipherBlock = cipherText.substring(pos, pos + blockLength);
		}
		strings = clearLabels;
	}
	private static Exception passThrough(final Exception ex) {
		return ex;
	}
	
	public class RowWidgets {
		public JLabel rowNumber;
		public ComboStringListWrapper firstCombo;
		public ComboStringListWrapper secondCombo;
		public ComboStringListWrapper thirdCombo;
		
		public boolean selected;
		
		public RowWidgets() {
				this.rowNumber = new JLabel();
				this.firstCombo = new ComboStringListWrapper();
				this.secondCombo = new ComboStringListWrapper();
				this.thirdCombo = new ComboStringListWrapper();
				this.selected=false;
		}
	}
	private static final String[] strings;
}
