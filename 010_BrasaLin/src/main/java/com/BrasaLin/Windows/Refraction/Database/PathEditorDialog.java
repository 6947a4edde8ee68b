package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PathEditorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	protected RefractionModel project;
	protected JButton applyDirectorySelectedRowsButton, applyDirectoryAllRowsButton, closeButton, saveButton;
	protected JTable gridTable = new JTable();
	protected Table_Abstract data;
	private static boolean busy = false;

	private static final String[] strings;
	// Decodes the string table: chunks are XOR-ed with a seed and a 7-entry key cycle
	static {
		String[] decoded = new String[22];
		int index = 0;
		setBusy(false);
		String encoded = "";
		int encodedLength = "".length();
		char chunkLen = '\t';
		int pos = -1;
		mainLoop: while(true) {
			int seed = 107;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLen);
			int valueIndex = -1;
			while(true) {
				char[] buffer = chunk.toCharArray();
				for(int ii = 0; ii < buffer.length; ii++) {
					buffer[ii] ^= seed ^ (switch(ii % 7) {
						case 1 -> 46;
						case 2 -> 36;
						case 3 -> 49;
						case 4 -> 9;
						case 5 -> 81;
						case 6 -> 41;
						default -> 29;
					});
				}
				String value = new String(buffer).intern();
				decoded[index++] = value;
				pos += chunkLen;
				if(pos < encodedLength) {
					chunkLen = encoded.charAt(pos);
					if(valueIndex != 0) {
						continue mainLoop;
					}
				} else if(valueIndex == 0) {
					break mainLoop;
				} else {
					encoded = "";
					encodedLength = "".length();
					chunkLen = '\u0004';
					pos = -1;
				}
				seed = 10;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLen);
				valueIndex = 0;
			}
		}
		strings = decoded;
	}
	
	public PathEditorDialog() {
		try {
			this.project = RefractionModel.getInstance();
			this.data = Table_Memory.readTable(project.projectPath(), strings[11]);
		
			getContentPane().setLayout(new BorderLayout());		
			com.SoldeBex.Windows.Shared.LinearLayoutWidget 
			mainWidget			= new com.SoldeBex.Windows.Shared.LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null),
			tableLayoutSet		= mainWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0); {
				this.applyDirectoryAllRowsButton 		= tableLayoutSet.createButton(strings[14], this, 0);
				this.applyDirectorySelectedRowsButton 	= tableLayoutSet.createButton(strings[15], this, 0);
				tableLayoutSet.addStretch(10);
			}
			mainWidget
			.addComponent(new JScrollPane(gridTable), 10);
			{
				gridTable.setGridColor(Color.LIGHT_GRAY);
				gridTable.setShowGrid(true);
			}
			final LinearLayoutWidget buttonsLayoutSet = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			try {
				buttonsLayoutSet.addStretch(10);
				{
					this.saveButton = buttonsLayoutSet.createButton(strings[13], this, 0);
					this.closeButton = buttonsLayoutSet.createButton(strings[1], this, 0);
				}
				buttonsLayoutSet.addStretch(10);

				getContentPane().add(mainWidget, strings[6]);
				getContentPane().add(buttonsLayoutSet, strings[12]);
				setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				if(this.data == null) {
					dispose();
				}
			}
			catch(Exception exception) {
				throw exception;
			}
			refreshTable();
			setSize(750, 450);
			setTitle(strings[16]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	protected void refreshTable() {
		boolean busyNow = isBusy();
		try {
			@SuppressWarnings("unused")
			int sourceColumn = data.column_indexOfColumn(strings[8]),
			sourceTypeColumn = data.column_indexOfColumn(strings[10]),
			directoryColumn  = data.column_indexOfColumn(strings[2]),
			sourceExistsColumn = data.column_append(strings[18], DataType.Text);
			for(int rowIndex = 0; rowIndex < data.row_count(); rowIndex++) {
				String sourceType = data.getString(rowIndex, sourceTypeColumn);
				String directory = data.getString(rowIndex, directoryColumn);
				if(busyNow) return;
				String fileName = sourceType;
				if(sourceType.endsWith(strings[19])) {
					fileName = sourceType.substring(0, sourceType.length() - strings[4].length());
				}
				String path = directory + "" + fileName;
				String pathWithSuffix = path + strings[20];
				if(Tools_FileSystem.exists_file(path)) {
					data.putString(rowIndex, sourceExistsColumn, strings[9]);
				} else if(Tools_FileSystem.exists_file(pathWithSuffix)) {
					data.putString(rowIndex, sourceExistsColumn, strings[21]);
				} else {
					data.putString(rowIndex, sourceExistsColumn, strings[5]);
				}
			}
			gridTable.setModel(new TableModelAdapter(data));
		}
		catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	public void handleGenericObjectListener(Object sender, Object argument) {}
	@Override
	public void actionPerformed(ActionEvent e) {
		boolean idle = isIdle();
		try {
			if(e.getSource() == this.applyDirectorySelectedRowsButton) {
				int[] tableRows = this.gridTable.getSelectedRows();
				if(tableRows == null) return;
				if(tableRows.length < 1) return;
				String directory = Tools_Chooser.getDirectory(strings[17]);
				if(directory == null) return;
				int 
				directoryColumn = data.column_indexOfColumn(strings[0]),
				rowIndex;
				applySelected: {
					for(int ii = 0; ii < tableRows.length; ii++) {
						rowIndex = tableRows[ii];
						data.putString(rowIndex, directoryColumn, directory);
						if(!idle) break applySelected;
					}
					refreshTable();
				}
			}
			if(e.getSource() == this.applyDirectoryAllRowsButton) {
				String directory = Tools_Chooser.getDirectory(strings[7]);
				if(directory == null) return;
				int 
				path = data.column_indexOfColumn(strings[2]),
				rowIndex;
				applyAll: {
					for(rowIndex = 0; rowIndex < data.row_count(); rowIndex++) {
						data.putString(rowIndex, path, directory);
						if(!idle) break applyAll;
					}
					refreshTable();
				}
			}
			if(e.getSource() == this.saveButton) {
				Table_Abstract destinationData = Table_Memory.readTable(project.projectPath(), strings[3]);
				final int 
				destinationColumn = destinationData.column_indexOfColumn(strings[2]),
				sourceColumn = data.column_indexOfColumn(strings[2]);
				copyValues: {
					for(int rowIndex = 0; rowIndex < data.row_count(); rowIndex++) {
						String value = data.getString(rowIndex, sourceColumn);
						destinationData.putString(rowIndex, destinationColumn, value);
						if(!idle) break copyValues;
					}
					destinationData.saveToPath(project.projectPath());
					this.project.setModified(false);
				}
				dispose();
			}
			if(e.getSource() == this.closeButton) {
				dispose();
			}
		}
		catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	public static void setBusy(boolean busy) {
		PathEditorDialog.busy = busy;
	}
	public static boolean isBusy() {
		return busy;
	}
	public static boolean isIdle() {
		return busy == false;
	}
}
