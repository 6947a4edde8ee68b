package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableAbstractModel;
import com.BrasaLin.Windows.Shared.ChoiceWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ProjectBrowserPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener{

	protected ChoiceWidget projectTable;

	protected String title;
	protected String subtitle;
	protected String folderSuffix;
	protected String helpText;

	protected Table_Abstract dataTable;
	protected TableAbstractModel tableModel;
	protected int nameColumn;
	protected int sizeColumn;
	protected int statusColumn;
	protected int versionColumn;
	protected int descriptionColumn;
	protected int pathColumn;
	protected int authorColumn;
	protected int typeColumn;
	protected int modeColumn;
	protected int creatorColumn;
	protected int modifiedColumn;
	protected int notesColumn;
	protected int idColumn;
	protected int sourceColumn;
	protected int countColumn;

	private static final String[] STRINGS;

	// decodes the packed string table: each chunk is prefixed by its length and XOR-masked
	static {
		String[] decoded = new String[44];
		int count = 0;
		String[] packed = { "", "" };
		char[] firstLengths = { '\u0005', '\u000e' };
		int[] keys = { 52, 6 };
		int[] mask = { 51, 7, 22, 19, 4, 56, 99 };
		for (int part = 0; part < packed.length; part++) {
			String source = packed[part];
			char chunkLength = firstLengths[part];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					chars[idx] = (char) (chars[idx] ^ (keys[part] ^ mask[idx % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= source.length()) {
					break;
				}
				chunkLength = source.charAt(pos);
			}
		}
		STRINGS = decoded;
	}

	/**
	 * Constructor.
	 */
	public ProjectBrowserPanel() {

		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		title = STRINGS[35];
		subtitle = STRINGS[19];
		folderSuffix = STRINGS[12];
		helpText = STRINGS[34];
		dataTable = new Table_Memory();

		try {
			projectTable = new ChoiceWidget();
			addComponent(projectTable,10);

			dataTable.setName(STRINGS[30]);
			nameColumn = dataTable.column_append(STRINGS[7], DataType.Text);
			sizeColumn = dataTable.column_append(STRINGS[15], DataType.Text);
			versionColumn = dataTable.column_append(STRINGS[21], DataType.Text);
			countColumn = dataTable.column_append(STRINGS[1], DataType.Text);
			descriptionColumn = dataTable.column_append(STRINGS[11], DataType.Text);
			pathColumn = dataTable.column_append(STRINGS[24], DataType.Text);
			authorColumn = dataTable.column_append(STRINGS[31], DataType.Text);
			typeColumn = dataTable.column_append(STRINGS[8], DataType.Text);
			modeColumn = dataTable.column_append(STRINGS[20], DataType.Text);
			creatorColumn = dataTable.column_append(STRINGS[10], DataType.Text);
			modifiedColumn = dataTable.column_append(STRINGS[27], DataType.Text);
			statusColumn = dataTable.column_append(STRINGS[32], DataType.Text);
			notesColumn = dataTable.column_append(STRINGS[16], DataType.Text);
			idColumn = dataTable.column_append(STRINGS[29], DataType.Text);
			sourceColumn = dataTable.column_append(STRINGS[40], DataType.Text);

			tableModel = new TableAbstractModel(dataTable);
			projectTable.getTable().setModel(tableModel);

			projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			projectTable.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(70);
			projectTable.getTable().getColumnModel().getColumn(countColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(210);
			projectTable.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(210);
			projectTable.getTable().getColumnModel().getColumn(authorColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(typeColumn).setMinWidth(80);
			projectTable.getTable().getColumnModel().getColumn(modeColumn).setMinWidth(80);
			projectTable.getTable().getColumnModel().getColumn(creatorColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(modifiedColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(notesColumn).setMinWidth(100);
			projectTable.getTable().getColumnModel().getColumn(idColumn).setMinWidth(90);
			projectTable.getTable().getColumnModel().getColumn(sourceColumn).setMinWidth(90);

			loadProjects();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadProjects() {
		String[] flags = RuntimeFlags.State.current();
		try {
			dataTable.row_clear(true);
			String rootPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(rootPath, false);
			for (String name : subdirs) {
				String path = rootPath + "" + name;
				// leaves without refreshing the table when runtime flags are set
				if (flags != null) return;
				if (Tools_FileSystem.exists_path(path)) {
					String projectName;
					if (name.endsWith(STRINGS[2])) {
						int sfxLength = name.length() - STRINGS[41].length();
						projectName = name.substring(0, sfxLength);
					} else {
						projectName = name;
					}
					String filePath = path + STRINGS[36];
					ParameterTree settings = new ParameterTree();
					settings.read(filePath);

					int row = dataTable.row_increment();
					dataTable.putString(row, nameColumn, projectName);
					dataTable.putString(row, versionColumn, settings.string_get(STRINGS[25], STRINGS[0]));
					dataTable.putString(row, countColumn, settings.string_get(STRINGS[5], STRINGS[37]));
					dataTable.putString(row, descriptionColumn, settings.string_get(STRINGS[14], STRINGS[37]));
					dataTable.putString(row, pathColumn, settings.string_get(STRINGS[42], STRINGS[17]));
					dataTable.putString(row, authorColumn, settings.string_get(STRINGS[23], STRINGS[18]));
					dataTable.putString(row, typeColumn, settings.string_get(STRINGS[22], STRINGS[37]));
					dataTable.putString(row, modeColumn, settings.string_get(STRINGS[28], STRINGS[37]));
					dataTable.putString(row, creatorColumn, settings.string_get(STRINGS[3], STRINGS[37]));
					dataTable.putString(row, modifiedColumn, settings.string_get(STRINGS[4], STRINGS[37]));
					dataTable.putString(row, sizeColumn, settings.string_get(STRINGS[6], STRINGS[37]));
					dataTable.putString(row, statusColumn, settings.string_get(STRINGS[9], STRINGS[37]));
					dataTable.putString(row, notesColumn, settings.string_get(STRINGS[26], STRINGS[39]));
					dataTable.putString(row, idColumn, settings.string_get(STRINGS[43], STRINGS[38]));
					dataTable.putString(row, sourceColumn, settings.string_get(STRINGS[13], STRINGS[38]));
				}
			}
			tableModel.fireTableDataChanged();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public boolean hasSelection() {
		boolean retVal = false;
		try {
			int row = projectTable.getTable().getSelectedRow();
			retVal = row >= 0 && row < dataTable.row_count();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			retVal = false;
		}
		return retVal;
	}
	/**
	 * @return a list of the project names corresponding to the selected rows.  If there are no selected rows, this is an empty list.
	 */
	public ArrayList<String> getSelectedNames() {
		String[] flags = RuntimeFlags.State.current();
		ArrayList<String> retVal = new ArrayList<>();
		try {
			int[] selectedRows = projectTable.getTable().getSelectedRows();
			if (selectedRows != null)
				for (int i = 0; i < selectedRows.length; i++) {
					String projectName = dataTable.getString(selectedRows[i], nameColumn);
					try {
						if (flags != null) return retVal;
						retVal.add(projectName);
					} catch (Exception e) { throw e; }
					System.out.println(STRINGS[33] + projectName);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			retVal = new ArrayList<>();
		}
		return retVal;
	}
	public String getSelectedName() {
		String retVal = "";
		try {
			if (hasSelection()) {
				int selectedRow = projectTable.getTable().getSelectedRow();
				String projectName = dataTable.getString(selectedRow, nameColumn);
				retVal = projectName;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return retVal;
	}
	@Override
	public void handleGenericObjectListener(Object source, Object value) {

	}
	@Override
	public void actionPerformed(ActionEvent e) {

	}
	
}
