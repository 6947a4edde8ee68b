/*
 * Fills a vertical widget's table with one row per project folder found under the shared project
 * path, and reports which project the user has selected. The constructor appends the text columns
 * to an in-memory table and wraps it in a model adapter for the table widget. It then calls
 * reload, which clears and refills the rows from each folder's parameter file. The selection
 * methods read the selected row of that widget back against the same table. Labels, parameter keys
 * and fallback values all come from the static strings array; any exception is passed to
 * ExceptionMonitor rather than thrown.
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
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected TableWidget table;
	protected String title, subtitle, category, iconName;
	/**
	 * Owns the rows; tableModel only adapts it for the Swing table, so writes go here and are then
	 * announced through tableModel.
	 */
	protected Table_Abstract tableData;
	protected TableModelAdapter tableModel;
	/**
	 * Each holds the index column_append returned. They are used both for putString and for
	 * getColumn on the view, so they assume view order matches append order.
	 */
	protected int nameColumn, pathColumn, versionColumn, titleColumn, authorColumn, dateColumn, statusColumn, sizeColumn, typeColumn, urlColumn, categoryColumn, descriptionColumn, iconColumn, idColumn;

	public ProjectListWidget()
	{
		super(Direction.Vertical, 3, null);
		// Static initialisation has already filled strings before any constructor body runs.
		title = strings[0];
		subtitle = strings[20];
		category = strings[9];
		iconName = strings[34];

		// Created outside the try so tableData is never null, even if building the widget fails.
		tableData = new Table_Memory();

		try
		{
			table = new  TableWidget();
			addComponent(table, 10);

			tableData.setName(strings[1]);
			nameColumn = tableData.column_append(strings[13], DataType.Text);
			pathColumn = tableData.column_append(strings[25], DataType.Text);
			idColumn = tableData.column_append(strings[2], DataType.Text);
			titleColumn = tableData.column_append(strings[28], DataType.Text);
			authorColumn = tableData.column_append(strings[27], DataType.Text);
			dateColumn = tableData.column_append(strings[38], DataType.Text);
			statusColumn = tableData.column_append(strings[10], DataType.Text);
			sizeColumn = tableData.column_append(strings[17], DataType.Text);
			typeColumn = tableData.column_append(strings[31], DataType.Text);
			urlColumn = tableData.column_append(strings[23], DataType.Text);
			versionColumn = tableData.column_append(strings[26], DataType.Text);
			categoryColumn = tableData.column_append(strings[11], DataType.Text);
			descriptionColumn = tableData.column_append(strings[35], DataType.Text);
			iconColumn = tableData.column_append(strings[6], DataType.Text);

			// The adapter is built only after every column is appended, so the JTable sees the
			// full column set. Minimum widths follow setModel because the view columns are rebuilt
			// from the model; the path column gets none.
			tableModel = new TableModelAdapter(tableData);
			table.getTable().setModel(tableModel);

			table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			table.getTable().getColumnModel().getColumn(idColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(titleColumn).setMinWidth(210);
			table.getTable().getColumnModel().getColumn(authorColumn).setMinWidth(210);
			table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(80);
			table.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(80);
			table.getTable().getColumnModel().getColumn(typeColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(urlColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(categoryColumn).setMinWidth(100);
			table.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(90);
			table.getTable().getColumnModel().getColumn(iconColumn).setMinWidth(90);

			// Runs last, once the columns it writes to exist.
			reload();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void reload()
	{
		String[] requested = ExecutionState.current.getRequestedPaths();

		try
		{
			tableData.row_clear(true);
			// Paths are joined by plain concatenation with no separator inserted, so the root
			// value must already end in one for dirPath to be valid.
			String rootPath = SharedApplicationData.staticsProjectPath();
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(rootPath, false);
			for (String dirName : subdirs)
			{
				String dirPath = rootPath + "" + dirName;
				if (requested != null)
					return;
				if (Tools_FileSystem.exists_path(dirPath))
				{
					String name = dirName;
					if (dirName.endsWith(strings[39]))
						name = dirName.substring(0, dirName.length() - strings[29].length());
					String paramsPath = dirPath + "" + strings[33];
					// A fresh tree per folder keeps one project's values from carrying into the
					// next row.
					ParameterTree params = new ParameterTree();
					params.read(paramsPath);

					// Appends an empty row and gives back its index, which every putString below
					// targets.
					int row = tableData.row_increment();
					tableData.putString(row, nameColumn, name);
					// Each cell takes a key and a fallback from strings, so a folder whose
					// parameter file lacks a key still gets a string in that column.
					tableData.putString(row, idColumn, params.string_get(strings[37], strings[21]));
					tableData.putString(row, titleColumn, params.string_get(strings[3], strings[30]));
					tableData.putString(row, authorColumn, params.string_get(strings[16], strings[24]));
					tableData.putString(row, dateColumn, params.string_get(strings[14], strings[19]));
					tableData.putString(row, statusColumn, params.string_get(strings[18], strings[30]));
					tableData.putString(row, sizeColumn, params.string_get(strings[40], strings[30]));
					tableData.putString(row, typeColumn, params.string_get(strings[7], strings[30]));
					tableData.putString(row, urlColumn, params.string_get(strings[12], strings[30]));
					tableData.putString(row, pathColumn, params.string_get(strings[32], strings[30]));
					tableData.putString(row, versionColumn, params.string_get(strings[5], strings[30]));
					tableData.putString(row, categoryColumn, params.string_get(strings[8], strings[4]));
					tableData.putString(row, descriptionColumn, params.string_get(strings[22], strings[15]));
					tableData.putString(row, iconColumn, params.string_get(strings[36], strings[15]));
				}
				if (requested != null)
					break;
			}
			// Fired once after the whole refill, so the table is told about the cleared and added
			// rows in a single update.
			tableModel.fireTableDataChanged();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/**
	 * getSelectedRow gives -1 with no selection. The upper bound also rejects a selection left
	 * over after reload shrank the table.
	 */
	public boolean hasSelection()
	{
		try
		{
			int row = table.getTable().getSelectedRow();
			if (row < 0 || row >= tableData.row_count())
				return false;
			return true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return false;
	}

	/**
	 * Returns "" rather than null when nothing is selected or a read fails, so callers can use the
	 * result directly.
	 */
	public String getSelectedName()
	{
		try
		{
			if (!hasSelection())
				return "";
			int row = table.getTable().getSelectedRow();
			String name = tableData.getString(row, nameColumn);
			return name;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return "";
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
	}

	public void handleGenericObjectListener(Object sender, Object event) {
	}

	/**
	 * Filled once by the static block below and only read afterwards; members refer to entries by
	 * fixed index.
	 */
	private static final String[] strings;
	static {
		// Decodes two length-prefixed encoded blocks, each with its own mask
		String encoded = "",
				decoded[] = new String[41];
		// start begins at -1 because it is advanced before each chunk is cut.
		int length = "".length(), start = -1, index = 0, mask, phase;
		// The first chunk's length is fixed here; each later length is read from the character
		// that follows the previous chunk.
		char chunkLength = 26;

		outer: while (true)
		{
			// The first block is decoded with this mask, the second with the one set below.
			mask = 5;
			start ++;
			String chunk = encoded.substring(start, start + chunkLength);
			phase = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int pos = 0; pos < chars.length; pos ++)
				{
					int key;
					// The key repeats every seven positions, and each character is XORed with the
					// mask combined with that key.
					switch (pos % 7)
					{
					case 0: key = 104; break;
					case 1: key = 17; break;
					case 2: key = 25; break;
					case 3: key = 92; break;
					case 4: key = 100; break;
					case 5: key = 105; break;
					default: key = 115; break;
					}
					chars[pos] = (char) (chars[pos] ^ (mask ^ key));
				}
				// Interning makes equal decoded entries share one String instance.
				String string = new String(chars).intern();
				decoded[index ++] = string;
				// While data remains, the next chunk length is read. In the first block, control
				// jumps back to the outer loop, which resets the mask.
				if ((start += chunkLength) < length)
				{
					chunkLength = encoded.charAt(start);
					if (phase != 0)
						continue outer;
				}
				else if (phase == 0)
				{
					// The second block is exhausted, so the finished array is published and
					// decoding stops.
					strings = decoded;
					break outer;
				}
				else
				{
					// The first block is exhausted, so decoding switches to the second block with
					// its own starting length and restarts its position at -1.
					encoded = "";
					length = "".length();
					chunkLength = 6;
					start = -1;
				}
				mask = 46;
				start ++;
				chunk = encoded.substring(start, start + chunkLength);
				phase = 0;
			}
		}
	}
}
