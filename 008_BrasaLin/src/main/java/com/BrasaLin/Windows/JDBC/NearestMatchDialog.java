package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class NearestMatchDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{

	protected String tableType;
	protected RefractionProject session;

	protected JButton cancelButton = new JButton(strings[6]);
	protected JButton okButton = new JButton(strings[21]);

	protected ComboStringListWrapper nameCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper xCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper yCombo = new ComboStringListWrapper();
	protected JTextField thresholdField = new JTextField(strings[16]);
	protected ComboStringListWrapper modeCombo = new ComboStringListWrapper();

	public NearestMatchDialog(String tableType) {
		try
		{
			this.tableType = tableType;
			session = RefractionProject.getInstance();

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[3], 0);
			subLayout.addComponent(modeCombo, 0);
			modeCombo.setStringArray(session.getDatabase().getColumnNames(this.tableType));

			GridLayoutWidget subLayout2 = layout.createGridLayoutWidget(3, strings[7], 0);
			int index = 0;
			subLayout2.addSimple(index++, new JLabel(strings[8]), nameCombo);
			subLayout2.addSimple(index++, new JLabel(strings[14]), xCombo);
			subLayout2.addSimple(index++, new JLabel(strings[5]), yCombo);
			subLayout2.addSimple(index++, new JLabel(strings[12]), valueCombo);
			subLayout2.addSimple(index++, new JLabel(strings[2]), thresholdField);

			nameCombo.listener().addListener(this);
			nameCombo.setStringArray(session.getSourceDatabase().getTableNames());

			String name = nameCombo.getSelectedString();
			session.getSourceDatabase().getColumnNames(name);

			LinearLayoutWidget layout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			layout2.addStretch(10);
			layout2.addComponent(okButton, 0);
			layout2.addComponent(cancelButton, 0);
			layout2.addStretch(10);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(layout, strings[11]); 
			getContentPane().add(layout2, strings[22]); 
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			reloadColumns();
			setSize(getSize().width + 200, getSize().height);
			setTitle(strings[19]);
			setLocationRelativeTo(null);
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	public void refresh() {
		try
		{
			try{ 
				nameCombo.setStringArray(session.getSourceDatabase().getTableNames()); 
				reloadColumns(); 
			}catch (Exception ex){}

			setVisible(true);
			requestFocus();
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	protected void reloadColumns() {
		try
		{
			String name = nameCombo.getSelectedString();
			ArrayList<String> columns = session.getSourceDatabase().getColumnNames(name);
			
			valueCombo.setStringArray(columns);
			xCombo.setStringArray(columns);
			yCombo.setStringArray(columns);
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}
	
	protected DatabaseConnection getDatabase(){
		try{ return RefractionProject.getInstance().getDatabase(); }
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value) {
		try
		{
			if(source == this.nameCombo) reloadColumns();
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	protected boolean matchNearest(){
		try
		{
			String mode = modeCombo.getSelectedString();
			// These target columns may not be overwritten
			boolean error = (mode.equalsIgnoreCase(strings[20]) || mode.equalsIgnoreCase(strings[13]) || mode.equalsIgnoreCase(strings[18]) || mode.equalsIgnoreCase(strings[9]));
			if(error)
			{
				JOptionPane.showMessageDialog(null, strings[10], " ", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			Table_Abstract mainTable = null;
			if(tableType.equalsIgnoreCase(strings[1])) mainTable = session.shotTable();
			if(tableType.equalsIgnoreCase(strings[17])) mainTable = session.receiverTable();

			String table_source = nameCombo.getSelectedString();
			String table_x = xCombo.getSelectedString();
			String table_y = yCombo.getSelectedString();
			String table_value = valueCombo.getSelectedString();
			double threshold = Tools_Widget.extractDouble(thresholdField, -1000, -1E20, 1E20);

			String statement = String.format(strings[15], table_x, table_y, table_value, table_source);
			Table_Abstract table = session.getSourceDatabase().query(table_source, statement, Pecos.B);

			int table_x_index = table.column_indexOfColumn(table_x);
			int table_y_index = table.column_indexOfColumn(table_y);
			int table_value_index = table.column_indexOfColumn(table_value);

			int field_x_index = mainTable.column_indexOfColumn(strings[4]);
			int field_y_index = mainTable.column_indexOfColumn(strings[0]);
			int field_value_index = mainTable.column_indexOfColumn(mode);

			// Each row takes the value of the nearest source point whose value reaches the threshold
			for(int i = 0; i < mainTable.row_count(); i++)
			{
				double bestDistanceSquared = 1E80;
				double bestValue = 0;

				double field_x = mainTable.getDouble(i, field_x_index);
				double field_y = mainTable.getDouble(i, field_y_index);

				for(int j = 0; j < table.row_count(); j++)
				{
					double table_x_value = table.getDouble(j, table_x_index);
					double table_y_value = table.getDouble(j, table_y_index);
					double table_value_value = table.getDouble(j, table_value_index);

					double distance_x = field_x - table_x_value;
					double distance_y = field_y - table_y_value;

					double distanceSquared = distance_x*distance_x + distance_y*distance_y;
					if(distanceSquared < bestDistanceSquared && table_value_value >= threshold)
					{
						bestValue = table_value_value;
						bestDistanceSquared = distanceSquared;
					}
				}
				mainTable.putDouble(i, field_value_index, bestValue);
			}

			session.getDatabase().writeColumn(mainTable, mode);
			return true;
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	return false; }
	}

	@Override
	public void actionPerformed(ActionEvent event){
		try
		{
			if (event.getSource() == okButton)
			{
				if(!matchNearest()) return;
				dispose();
				return;
			}

			if (event.getSource() == cancelButton)
			{
				dispose();
				return;
			}
		}
		catch (Exception ex){ ExceptionMonitor.add(ex);	}
	}

	private static final String[] strings;

	// Decodes the string table used for labels, queries and layout positions
	static
	{
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\b';
		int position = -1;
		outer: while (true)
		{
			int key = 21;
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
								chunkLength = '\u0006';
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
							mask = 88;
							break;
						case 1:
							mask = 78;
							break;
						case 2:
							mask = 86;
							break;
						case 3:
							mask = 50;
							break;
						case 4:
							mask = 81;
							break;
						case 5:
							mask = 15;
							break;
						default:
							mask = 62;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
