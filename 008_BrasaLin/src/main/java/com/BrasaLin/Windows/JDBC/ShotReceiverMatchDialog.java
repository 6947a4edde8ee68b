package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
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

/*******************************************************
 * @brief Dialog that writes to each row of a table the key value of the
 * nearest shot or receiver point.
 *******************************************************
 */
public class ShotReceiverMatchDialog
extends JDialog
implements GenericObjectListener.Listener, ActionListener {
	
	protected String tableName;
	protected RefractionProject refraction;
	
	protected JButton cancelButton = new JButton(strings[12]);
	protected JButton okButton = new JButton(strings[13]);
	
	protected ComboStringListWrapper keyCombo  = new ComboStringListWrapper();
	protected ComboStringListWrapper outputColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper yColumnCombo = new ComboStringListWrapper();
	
	
	/***************************************************
	 * @brief Public Constructor
	 ***************************************************
	 */
	public ShotReceiverMatchDialog(
		String tableName_
		) {
		try {
			tableName = tableName_;
			refraction = RefractionProject.getInstance();
			
			//Set the content panel of the window.
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget geometryPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget geometryGrid = geometryPanel.createGridLayoutWidget(3, strings[15], 0);
			{
				int gridRow = 0;
				geometryGrid.addSimple(gridRow++, new JLabel(strings[7]), xColumnCombo);
				geometryGrid.addSimple(gridRow++, new JLabel(strings[8]), yColumnCombo);
				geometryGrid.addSimple(gridRow++, new JLabel(strings[16]), outputColumnCombo);
			}
						
			LinearLayoutWidget keyPanel = geometryPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[11], 0);
			{
				keyPanel.addComponent(keyCombo, 0);
			}
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			{
				buttonPanel.addStretch(10);
				buttonPanel.addComponent(okButton, 0);
				buttonPanel.addComponent(cancelButton, 0);
				buttonPanel.addStretch(10);
				
				okButton.addActionListener(this);
				cancelButton.addActionListener(this);
			}
			
			//Add to the main panel.
			getContentPane().add(geometryPanel, strings[14]);
			getContentPane().add(buttonPanel, strings[4]);
			
			//Set the default properties of the window.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			loadLists();
			setSize(getSize().width+200, getSize().height);
			setTitle(strings[5]);
			setLocationRelativeTo(null);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/***************************************************
	 * @brief Open the dialog
	 ***************************************************
	 */
	public void open() {
		try {
			try { loadLists(); } catch (Exception e) { }
			setVisible(true);
			requestFocus();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/***************************************************
	 * @brief Load values into the drop-down lists
	 ***************************************************
	 */
	protected void loadLists() {
		try {
			//Load the selectable key fields.
			String keyTableName = refraction.getKeyTableName();
			ArrayList<String> shotFields = refraction.getFieldNames(keyTableName, true);
			keyCombo.setStringArray(shotFields);
			
			//Load the columns of the target table.
			ArrayList<String> tableColumns = refraction.getDatabase().getColumnNames(tableName);
			outputColumnCombo.setStringArray(tableColumns);
			xColumnCombo.setStringArray(tableColumns);
			yColumnCombo.setStringArray(tableColumns);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected DatabaseConnection getDatabase() {
		try {
			RefractionProject refraction = RefractionProject.getInstance();
			return refraction.getDatabaseConnection();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}


	public void  handleGenericObjectListener(Object sender_, Object args_) {
		
	}
	
	protected boolean assignNearest() {
		try {
			String key = keyCombo.getSelectedString();
			String nearestField = outputColumnCombo.getSelectedString();
			String xColumn = xColumnCombo.getSelectedString();
			String yColumn = yColumnCombo.getSelectedString();
			
			//Load the points from the database into memory.
			String matchTableQuery = String.format(strings[6], xColumn, yColumn, nearestField, tableName+strings[0], tableName);
			Table_Abstract matchTable = refraction.getDatabase().queryTable(tableName, matchTableQuery, Pecos.B);
			int matchX = matchTable.column_indexOfColumn(xColumn);
			int matchY = matchTable.column_indexOfColumn(yColumn);
			int matchFld = matchTable.column_indexOfColumn(nearestField);
			
			Table_Abstract shotTable = refraction.shotTable();
			int shotX = shotTable.column_indexOfColumn(strings[1]);
			int shotY = shotTable.column_indexOfColumn(strings[17]);
			int shotFld = shotTable.column_indexOfColumn(key);
			shotTable.column_indexOfColumn(strings[2]);
			
			Table_Abstract rcvrTable = refraction.receiverTable();
			int rcvrX = rcvrTable.column_indexOfColumn(strings[9]);
			int rcvrY = rcvrTable.column_indexOfColumn(strings[3]);
			int rcvrFld = rcvrTable.column_indexOfColumn(key);
			rcvrTable.column_indexOfColumn(strings[10]);
			
			//Loop through the target table.
			for (int matchRow=0; matchRow<matchTable.row_count(); matchRow++) {
				//Quickly find the closest shot or receiver point
				double minDistance = 1.0E+50;
				double rcvrValue = 0.0;
				double x0 = matchTable.getDouble(matchRow, matchX);
				double y0 = matchTable.getDouble(matchRow, matchY);
				
				//Loop through the shot points.
				for (int i=0; i<shotTable.row_count(); i++) {
					double dx = x0 - shotTable.getDouble(i, shotX);
					double dy = y0 - shotTable.getDouble(i, shotY);
					double distance = dx*dx + dy*dy;
					if (distance<minDistance) {
						minDistance = distance;
						rcvrValue = shotTable.getDouble(i, shotFld);
					}
				}
				
				//Loop through the receiver points.
				for (int i=0; i<rcvrTable.row_count(); i++) {
					double dx = x0 - rcvrTable.getDouble(i, rcvrX);
					double dy = y0 - rcvrTable.getDouble(i, rcvrY);
					double distance = dx*dx + dy*dy;
					if (distance<minDistance) {
						minDistance = distance;
						rcvrValue = rcvrTable.getDouble(i, rcvrFld);
					}
				}
				
				matchTable.putDouble(matchRow, matchFld, rcvrValue);
			}
			refraction.getDatabase().updateColumn(matchTable, nearestField);
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	@Override
	public void actionPerformed(
		ActionEvent e
		) {
		try {
			if (e.getSource() == okButton) {
				if (!assignNearest()) return;
				dispose();
				return;
			}
			else if (e.getSource() == cancelButton) {
				dispose();
				return;
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0002';
		int pos = -1;
	outer:
		while (true) {
			int key = 94;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (pass) {
						case 0:
							decoded[count++] = value;
							if ((pos += chunkLength) < length) {
								chunkLength = encoded.charAt(pos);
								break;
							}
							strings = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((pos += chunkLength) < length) {
								chunkLength = encoded.charAt(pos);
								continue outer;
							}
							encoded = "";
							length = "".length();
							chunkLength = '\f';
							pos = -1;
							break;
						}
						key = 82;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 49;
						break;
					case 1:
						mask = 11;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 121;
						break;
					case 4:
						mask = 41;
						break;
					case 5:
						mask = 29;
						break;
					default:
						mask = 1;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
