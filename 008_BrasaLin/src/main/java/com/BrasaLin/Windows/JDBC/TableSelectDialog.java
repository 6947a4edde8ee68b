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
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableSelectDialog extends JDialog implements ActionListener, ListSelectionListener
{

	protected LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton okButton = new JButton(strings[2]);
	protected JButton cancelButton = new JButton(strings[0]);

	protected DataPanel.Model model;
	protected ArrayList<DataPanel.Row> rows;
	protected JTable table;

	public int selectedIndex = -1;

	public boolean confirmed = false;

	public TableSelectDialog(DataPanel.Model model, ArrayList<DataPanel.Row> rows) {
		try
		{
			this.model = model;
			this.rows = rows;

			getContentPane().setLayout(new BorderLayout());

			table = new JTable();
			table.setModel(this.model);

			getContentPane().add(new JScrollPane(table), strings[3]);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);

			layout.addComponent(okButton, 0);
			layout.addComponent(cancelButton, 0);
			layout.addStretch(12);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			getContentPane().add(layout, strings[1]); 
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			setSize(1200, 500);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		try
		{
			if (event.getSource() == table.getSelectionModel())
			{
				// The selected view row is counted from the end of rows
				int index = table.getSelectedRow();
				selectedIndex = (rows.size() - 1) - index;
			}
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	public void onItemChanged(ItemEvent e) {}

	@Override
	public void actionPerformed(ActionEvent event){
		try
		{
			if (event.getSource() == okButton)
			{
				confirmed = true;
				dispose();
				return;
			}
			else if (event.getSource() == cancelButton)
			{
				dispose();
				return;
			}

		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	private static final String[] strings;

	// Decodes the string table used for button texts and layout positions
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		outer: while (true)
		{
			int key = 68;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int phase = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (phase)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0016';
								position = -1;
								break;
						}
						key = 44;
						position++;
						chunk = data.substring(position, position + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 7;
							break;
						case 1:
							mask = 32;
							break;
						case 2:
							mask = 100;
							break;
						case 3:
							mask = 99;
							break;
						case 4:
							mask = 93;
							break;
						case 5:
							mask = 1;
							break;
						default:
							mask = 71;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
