package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableRowDialog extends JDialog
		implements ActionListener, ListSelectionListener {
	private static final String[] strings;

	// Decodes the string table used by this dialog.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\u0005';
		int pos = -1;
		int key = 15;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				switch (idx % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 108;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 11;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 45;
					break;
				}
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\u0006';
			pos = -1;
			key = 81;
			secondPart = true;
		}
		strings = decoded;
	}

	protected LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton okButton;
	protected JButton cancelButton;
	protected DataTab.RecordTableModel model;
	protected ArrayList<DataTab.Record> records;
	protected JTable table;
	public int selectedIndex;
	public boolean confirmed;

	public TableRowDialog(DataTab.RecordTableModel m, ArrayList<DataTab.Record> records) {
		this.okButton = new JButton(strings[1]);
		this.cancelButton = new JButton(strings[3]);
		this.selectedIndex = -1;
		this.confirmed = false;
		try {
			this.model = m;
			this.records = records;
			this.getContentPane().setLayout(new BorderLayout());
			this.table = new JTable();
			this.table.setModel(this.model);
			this.getContentPane().add(new JScrollPane(this.table), strings[2]);
			this.table.setSelectionMode(0);
			this.table.getSelectionModel().addListSelectionListener(this);
			this.buttonLayout.addComponent(this.okButton, 0);
			this.buttonLayout.addComponent(this.cancelButton, 0);
			this.buttonLayout.addStretch(12);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.getContentPane().add(this.buttonLayout, strings[0]);
			this.setDefaultCloseOperation(2);
			this.pack();
			this.setSize(1200, 500);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			if (e.getSource() != this.table.getSelectionModel())
				return;
			int row = this.table.getSelectedRow();
			// Rows are listed in reverse order of the records.
			this.selectedIndex = this.records.size() - 1 - row;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void onItemChanged(ItemEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() != this.okButton) {
				if (e.getSource() != this.cancelButton)
					return;
			} else {
				this.confirmed = true;
				this.dispose();
				return;
			}
			this.dispose();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

}
