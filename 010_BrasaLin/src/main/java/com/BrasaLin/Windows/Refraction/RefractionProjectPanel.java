/*
 * Lists the subdirectories of the shared project path in a table, one row per directory, with
 * cells filled from a parameter file read inside each directory. The constructor appends fourteen
 * text columns to an in-memory table and keeps their indices in fields. It then wraps that table
 * in a model adapter for the displayed Swing table and calls reloadProjects, which clears and
 * refills the rows. The selection methods use the view's selected row numbers directly as row
 * indices into the in-memory table. Exceptions go to ExceptionMonitor instead of being thrown.
 */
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
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TablePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Table listing the project folders found under the project path
 */
public class RefractionProjectPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
	/**
	 * Swing wrapper whose inner table shows tableModel and supplies the selection read by the
	 * query methods.
	 */
	protected TablePanel table;
	/**
	 * Set from the string table in the constructor.
	 */
	protected String title,tooltip,label,hint;

	protected Table_Abstract dataTable;
	protected TableModelAdapter tableModel;
	/**
	 * Column indices returned by column_append, so screen order follows the append calls, not this
	 * declaration: kindColumn is appended second and pathColumn eleventh.
	 */
	protected int nameColumn,kindColumn,pathColumn,dateColumn,ownerColumn,statusColumn,versionColumn,sizeColumn,createdColumn,modifiedColumn,regionColumn,widthColumn,heightColumn,idColumn;

	public RefractionProjectPanel() {
		super(LinearLayoutWidget.Direction.Vertical,3,null);
		title = resourceStrings[31];
		tooltip = resourceStrings[26];
		label = resourceStrings[22];
		hint = resourceStrings[24];

		// Created outside the try, so the field is set even when a later constructor step throws.
		dataTable = new Table_Memory();

		try {
			table = new TablePanel();
			addComponent( table, 10 );

			dataTable.setName( resourceStrings[38] );
			nameColumn = dataTable.column_append( resourceStrings[34], DataType.Text );
			kindColumn = dataTable.column_append( resourceStrings[27], DataType.Text );
			idColumn = dataTable.column_append( resourceStrings[14], DataType.Text );
			dateColumn = dataTable.column_append( resourceStrings[35], DataType.Text );
			ownerColumn = dataTable.column_append( resourceStrings[10], DataType.Text );
			statusColumn = dataTable.column_append( resourceStrings[20], DataType.Text );
			versionColumn = dataTable.column_append( resourceStrings[11], DataType.Text );
			sizeColumn = dataTable.column_append( resourceStrings[3], DataType.Text );
			createdColumn = dataTable.column_append( resourceStrings[23], DataType.Text );
			modifiedColumn = dataTable.column_append( resourceStrings[9], DataType.Text );
			pathColumn = dataTable.column_append( resourceStrings[1], DataType.Text );
			regionColumn = dataTable.column_append( resourceStrings[5], DataType.Text );
			widthColumn = dataTable.column_append(resourceStrings[15], DataType.Text);
			heightColumn = dataTable.column_append(resourceStrings[17], DataType.Text);

			// Installed before the widths below, because getColumn(index) looks up the column
			// objects that the Swing table creates from its model.
			tableModel = new TableModelAdapter(dataTable);
			table.getTable().setModel(tableModel);

			// Only minimum widths are set, and kindColumn gets none, so it keeps the default
			// width.
			table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			table.getTable().getColumnModel().getColumn(idColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(210);
			table.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(210);
			table.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(80);
			table.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(80);
			table.getTable().getColumnModel().getColumn(createdColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(modifiedColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(regionColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(widthColumn).setMinWidth(90);
			table.getTable().getColumnModel().getColumn(heightColumn).setMinWidth(90);

			// Runs only after the columns and model exist, since the refill writes by column index
			// and notifies tableModel.
			reloadProjects();
		} catch( Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * load from the project folder
	 */
	protected void reloadProjects() {
		try {
			// Clearing first makes repeated calls replace the rows rather than append to them.
			dataTable.row_clear(true);
			String lookInPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> dirs = Tools_FileSystem.subdirectories(lookInPath,false);
			for (String dirName : dirs) {
				// Built by plain concatenation, so lookInPath must already end with a separator to
				// name the subdirectory.
				String fullPath = lookInPath +""+dirName;

				// Names that fail the existence check get no row at all.
				if (Tools_FileSystem.exists_path(fullPath)) {
					String nameVal = dirName;
					if (nameVal.endsWith(resourceStrings[29])) {
						int nameLen = dirName.length()-resourceStrings[25].length();
						nameVal = dirName.substring(0,nameLen);
					}

					// Each cell below is read from this file with a key and a second table entry
					// passed alongside it; most columns pass entry 37.
					String propFilename = fullPath + resourceStrings[21];
					ParameterTree propTree = new ParameterTree();
					propTree.read(propFilename);

					// row_increment yields the index of the new row that the following putString
					// calls fill.
					int rowidx = dataTable.row_increment();
					dataTable.putString(rowidx,nameColumn,nameVal);
					dataTable.putString(rowidx,idColumn,propTree.string_get(resourceStrings[0],resourceStrings[2]));
					dataTable.putString(rowidx,dateColumn,propTree.string_get(resourceStrings[39],resourceStrings[37]));
					dataTable.putString(rowidx,ownerColumn,propTree.string_get(resourceStrings[12],resourceStrings[13]));
					dataTable.putString(rowidx,statusColumn,propTree.string_get(resourceStrings[30],resourceStrings[4]));
					dataTable.putString(rowidx,versionColumn,propTree.string_get(resourceStrings[28],resourceStrings[37]));
					dataTable.putString(rowidx,sizeColumn,propTree.string_get(resourceStrings[36],resourceStrings[37]));
					dataTable.putString(rowidx,createdColumn,propTree.string_get(resourceStrings[6],resourceStrings[37]));
					dataTable.putString(rowidx,modifiedColumn,propTree.string_get(resourceStrings[18],resourceStrings[37]));
					dataTable.putString(rowidx,kindColumn,propTree.string_get(resourceStrings[16],resourceStrings[37]));
					dataTable.putString(rowidx,pathColumn,propTree.string_get(resourceStrings[41],resourceStrings[37]));
					dataTable.putString(rowidx,regionColumn,propTree.string_get(resourceStrings[8],resourceStrings[40]));
					dataTable.putString(rowidx,widthColumn,propTree.string_get(resourceStrings[33],resourceStrings[19]));
					dataTable.putString(rowidx,heightColumn,propTree.string_get(resourceStrings[7],resourceStrings[19]));
				}
			}
			// Tells the Swing table that the whole row set changed, so it redraws after the
			// refill.
			tableModel.fireTableDataChanged();
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * return whether something is selected
	 * @return   whether something is selected
	 */
	public boolean hasSelection() {
		try {
			int rowval = table.getTable().getSelectedRow();
			// getSelectedRow gives -1 when nothing is selected, and the upper bound rejects a view
			// row beyond the table's rows.
			if (rowval >= 0 && rowval < dataTable.row_count()) {
				return true;
			}
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	/**
	 * return all selected project names
	 * @return  project names
	 */
	public ArrayList<String> getSelectedNames() {
		try {
			ArrayList<String> nameList = new ArrayList<String>();
			// With no selection the array is empty, so an empty list comes back. Each name found
			// is also printed to standard output after entry 32.
			int[] rowvals = table.getTable().getSelectedRows();
			if( rowvals != null ) {
				for( int i=0; i<rowvals.length; ++i ) {
					String nc = dataTable.getString(rowvals[i],nameColumn);
					nameList.add(nc);
					System.out.println( resourceStrings[32]+nc);
				}
			}
			return nameList;
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
		// On an exception a fresh empty list is returned instead of the names gathered so far.
		return new ArrayList<String>();
	}

	/**
	 * return selected project
	 * @return  name column for selected row (first selected)
	 */
	public String getSelectedName() {
		try {
			// hasSelection does the bounds check, and then the first selected row is read again.
			// Returns "" when nothing is selected or on error.
			if (hasSelection()) {
				int rowval = table.getTable().getSelectedRow();
				return dataTable.getString(rowval,nameColumn);
			}
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
		return "";
	}

	/**
	 * Empty body, so action events sent to this panel have no effect.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {

	}

	/**
	 * Empty body, so listener notifications are ignored.
	 */
	@Override
	public void handleGenericObjectListener( Object host, Object flag ) {

	}

	/**
	 * Filled once by the static block below. The highest index used in this class is 41, so the
	 * table needs all 42 entries.
	 */
	private static final String[] resourceStrings;
	static {
		// decodes the encoded string table: length-prefixed parts, xor-masked per character
		String[] decoded = new String[42];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		char partLength = '\r';
		int pos = -1;
		int key = 87;
		boolean lastSource = false;
		while (true) {
			pos++;
			// A part is the partLength characters starting at pos. Starting pos at -1 and
			// incrementing first skips the length character that comes before each part.
			char[] chars = source.substring(pos, pos + partLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				// The mask repeats every seven character positions and is combined with key by XOR
				// before it is applied to each character.
				switch (idx % 7) {
					case 0:
						mask = 52;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 36;
						break;
					case 3:
						mask = 32;
						break;
					case 4:
						mask = 94;
						break;
					case 5:
						mask = 42;
						break;
					default:
						mask = 1;
						break;
				}
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// While the source has characters left, the character at pos gives the next part's
			// length.
			if ((pos += partLength) < sourceLength) {
				partLength = source.charAt(pos);
				continue;
			}
			if (lastSource) {
				break;
			}
			// After the first source ends, decoding switches to a second source with its own first
			// length and key. lastSource ends the loop after that pass.
			source = "";
			sourceLength = source.length();
			partLength = '\n';
			pos = -1;
			key = 103;
			lastSource = true;
		}
		resourceStrings = decoded;
	}

}
