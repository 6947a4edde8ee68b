/*
 * Exports geometry tables from each project folder under the shared statics project path into
 * column files, and collects per-project row counts in one summary table. execute builds the
 * summary table's columns, walks the directory entries and calls processProject for each folder.
 * processProject opens a database accessor for that folder and calls exportProject, which writes
 * two tables back, reads five tables, records their row counts, exports the non-empty ones and
 * then builds the trace summary. The static enabled flag is shared by all instances and changes
 * the constructor, accessor choice, folder loop and trace summary, and most errors go to
 * ExceptionMonitor instead of reaching callers.
 */
package com.BrasaLin.Action.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.LoopControl;

import java.io.File;

public class GeometryTableExporter extends ActionBase {
	/**
	 * Filled once by the static initializer; every table name, column name, file suffix and
	 * message in this class is picked from it by a fixed index.
	 */
	private static final String[] stringTable;
	private static boolean enabled;

	protected String primaryPrefix;
	protected String secondaryPrefix;
	protected String tertiaryPrefix;
	protected String suffix;
	/**
	 * Concatenated directly in front of the project name and a suffix, so any directory separator
	 * has to be part of this value itself.
	 */
	public String outputPath = "";

	/**
	 * Created in execute together with the six column indices below; while it is null,
	 * exportProject records no counts.
	 */
	protected Table_Abstract summaryTable;
	protected int nameColumn;
	protected int firstCountColumn;
	protected int secondCountColumn;
	protected int thirdCountColumn;
	protected int fourthCountColumn;
	protected int fifthCountColumn;

	public GeometryTableExporter() {
		// When the flag is set, each construction raises the session counter by one; execute's
		// error path later checks whether that counter is zero.
		boolean enable = isEnabled();
		if (enable) {
			int val=RefractionSession.getCounter();

			val++;
			RefractionSession.setCounter(val);
		}
		primaryPrefix = stringTable[36];
		secondaryPrefix = stringTable[27];
		tertiaryPrefix = stringTable[47];
		suffix = stringTable[5];
		title = stringTable[32];
		capacity = 1024;
	}

	@Override
	protected void onReset() {
		return;
	}

	/***********************************************************************************
	 * Processes one project folder
	 ***********************************************************************************/
	public void exportProject(String basePath, final String project, DatabaseAccess access, final IProgressMonitor monitor) {
		try {
			Table_Abstract table_summary = access.readTable(stringTable[39], stringTable[26], Pecos.B);
			Table_Abstract table_map = access.readTable(stringTable[22], stringTable[30], Pecos.B);
			// Sentinel for no summary row: counts are written only when id >= 0, which requires
			// summaryTable to exist.
			int id=-9999;
			if (summaryTable != null) {
				id = summaryTable.row_increment();
				summaryTable.putString(id, nameColumn, project);
			}
			basePath = basePath + "";
			if (monitor != null) { 
				monitor.setMessage_Level2(stringTable[15]);
			}
			// Each of the two tables is prepared by LoopControl before it is written back, and
			// both are read before either write.
			LoopControl.prepare(table_map);
			access.writeTable(table_map, stringTable[16]);
			LoopControl.prepare(table_summary);
			access.writeTable(table_summary, stringTable[2]);
			// The five blocks that follow share one pattern: build a table name, read it, put its
			// row count into its own summary column, and export a file only if it has rows. For
			// example, a table with 0 rows leaves a 0 in the summary and writes no file.
			String tableFullName = primaryPrefix + stringTable[24] + suffix;
			Table_Abstract table = access.readTable(stringTable[14], tableFullName, Pecos.B);
			try {
				// Rethrown exceptions reach the outer catch, so a failing read or export skips
				// every later table and the trace summary for this project.
				if (id>=0) summaryTable.putInt(id, firstCountColumn, table.row_count());
			} catch (Exception ex) {
				throw ex;
			}
			try {
				if (table.row_count() > 0) {
					table.exportColumn(basePath + project + stringTable[29]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			tableFullName = secondaryPrefix + stringTable[17];
			table = access.readTable(stringTable[14], tableFullName, Pecos.B);
			try {
				if (id>=0) summaryTable.putInt(id, secondCountColumn, table.row_count());
			} catch (Exception ex) {
				throw ex;
			}			
			try {
				if (table.row_count() > 0) {
					table.exportColumn(basePath + project + stringTable[58]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			tableFullName = tertiaryPrefix + stringTable[12];
			table = access.readTable(stringTable[14], tableFullName, Pecos.B);
			try {
				if (id>=0) summaryTable.putInt(id, thirdCountColumn, table.row_count());
			} catch (Exception ex) {
				throw ex;
			}			
			try {
				if (table.row_count() > 0) {
					table.exportColumn(basePath + project + stringTable[49]);
				}

			} catch (Exception ex) {
				throw ex;
			}			
			tableFullName = primaryPrefix + stringTable[3] + suffix;
			table = access.readTable(stringTable[37], tableFullName, Pecos.B);
			try {
				if (id>=0) summaryTable.putInt(id, fourthCountColumn, table.row_count());
			} catch (Exception ex) {
				throw ex;
			}			
			try {
				if (table.row_count() > 0) {
					table.exportColumn(basePath + project + stringTable[51]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			tableFullName = secondaryPrefix + stringTable[31];
			table = access.readTable(stringTable[37], tableFullName, Pecos.B);
			try {
				if (id>=0) summaryTable.putInt(id, fifthCountColumn, table.row_count());
			} catch (Exception ex) {
				throw ex;
			}			
			try {
				if (table.row_count() > 0) {
					table.exportColumn(basePath + project + stringTable[35]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			
				// Reached only when all five tables were handled without an exception.
				exportTraceSummary(basePath, project);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	protected void processProject(final IProgressMonitor monitor, final String name)  {
		boolean disabled = isDisabled();
		try {
			// A folder with this one name (compared case-insensitively) is skipped without any
			// output.
			if (name.equalsIgnoreCase(stringTable[25])) {
				return;
			}
			monitor.setMessage_Level1(stringTable[9] + name);
			monitor.setMessage_Level2(stringTable[21]);
			System.out.println(stringTable[44] + name);
			DatabaseAccess access;
			String dbName = RefractionSession.getCurrent().getProjectName();
			// A new accessor is opened from the folder's settings file unless the folder matches
			// the session's current project and the flag is off; while the flag is on, the file
			// route is always taken.
			if (!dbName.equalsIgnoreCase(name) || (!disabled)) {
				String projectPath = SharedApplicationData.staticsProjectPath();
				String path = projectPath + "" + name + "";
				String file = path + stringTable[7];
				ParameterTree tree = new ParameterTree();
				tree.read(file);
				// The database file path is built from the folder path, a fixed part, the name
				// read from the settings tree and a fixed ending.
				dbName = tree.string_get(stringTable[38], stringTable[20]);
				dbName = path + "" + "" + stringTable[34] + dbName;
				dbName = dbName + "" + stringTable[4];
				access = TableCopier.createDefaultAccessor(false, dbName);
			} else {
				access = RefractionSession.getCurrent().getDatabaseAccess();
			} 
			// outputPath is the base that every exported file name starts with.
			exportProject(this.outputPath, name, access, monitor);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/***********************************************************************************
	 * Calculates trace summary
	 ***********************************************************************************/
	protected void exportTraceSummary(String basePath, String project) {
		// Row index for the put calls; it advances once per row_increment, so each used trace
		// fills the row it just added.
		int count = 0;
		boolean enable = isEnabled();
		
		try {
			Table_Memory table_summary = new Table_Memory();
			int shotColumn = table_summary.column_append(stringTable[53], DataType.Int);
			int channelColumn = table_summary.column_append(stringTable[55], DataType.Int);
			int dbColumn = table_summary.column_append(stringTable[41], DataType.Bool);
			int offsetColumn = table_summary.column_append(stringTable[45], DataType.Int);
			int cropColumn_x = table_summary.column_append(stringTable[8], DataType.Double);
			int cropColumn_y = table_summary.column_append(stringTable[13], DataType.Double);
			int recColumn_x = table_summary.column_append(stringTable[1], DataType.Double);
			int recColumn_y = table_summary.column_append(stringTable[11], DataType.Double);
			// Shot and receiver rows are found through maps from id values to row indices built by
			// createMapID, so a trace's ids need not match row positions.
			Table_Abstract table_shotMap = RefractionSession.getCurrent().getShotTable();
			HashMap_Integer map_shot = table_shotMap.createMapID();
			int shotColumn_shot = table_shotMap.column_indexOfColumn(stringTable[46]);
			int shotColumn_x = table_shotMap.column_indexOfColumn(stringTable[42]);
			int shotColumn_y = table_shotMap.column_indexOfColumn(stringTable[50]);
			Table_Abstract table_recMap = RefractionSession.getCurrent().getRecTable();
			HashMap_Integer map_rec = table_recMap.createMapID();
			int recColumn_rec = table_recMap.column_indexOfColumn(stringTable[18]);
			int recColumn_x2 = table_recMap.column_indexOfColumn(stringTable[57]);

			ITraceTable table_trace = RefractionSession.getCurrent().getTraceTable();
			int traceColumn_shot = table_trace.column_indexOfColumn(stringTable[48]);
			int traceColumn_rec = table_trace.column_indexOfColumn(stringTable[54]);
			int traceColumn_channel = table_trace.column_indexOfColumn(stringTable[52]);
			int traceColumn_use = table_trace.column_indexOfColumn(stringTable[43]);
			int traceColumn_offset = table_trace.column_indexOfColumn(stringTable[56]);

			long trace = 0;
			int exportCount;
			// Walks the trace rows with a long index; the two breaks are the only exits.
			while (true) {
				if (trace < table_trace.rowCount()) {
					int use = table_trace.getInt(trace, traceColumn_use);
					// when enabled, the first trace's use flag decides the export
					if (enable) {
						// In this branch no summary rows are added, and a use value above zero
						// still leads to the exportColumn call below.
						exportCount = use;
						break;
					}
					try {
						// Only traces whose use value is exactly 1 become summary rows; any other
						// value just moves on to the next trace.
						if (use == 1) {
							table_summary.row_increment();
							int shot = table_trace.getInt(trace, traceColumn_shot);
							int rec = table_trace.getInt(trace, traceColumn_rec);
							int channel = table_trace.getInt(trace, traceColumn_channel);
							int offset = table_trace.getInt(trace, traceColumn_offset);
							int shotId = map_shot.get(shot);
							int shotNumber = table_shotMap.getInt(shotId, shotColumn_shot);
							double shotX = table_shotMap.getDouble(shotId, shotColumn_x);
							double shotY = table_shotMap.getDouble(shotId, shotColumn_y);
							int recId = map_rec.get(rec);
							double recX = table_recMap.getDouble(recId, recColumn_rec);
							double recY = table_recMap.getDouble(recId, recColumn_x2);
							table_summary.putInt(count, shotColumn, shotNumber);
							table_summary.putInt(count, channelColumn, channel);
							table_summary.putBool(count, dbColumn, true);
							table_summary.putInt(count, offsetColumn, offset);
							table_summary.putDouble(count, cropColumn_x, shotX);
							table_summary.putDouble(count, cropColumn_y, shotY);
							table_summary.putDouble(count, recColumn_x, recX);
							table_summary.putDouble(count, recColumn_y, recY);
							count++;
						} 
					} catch (Exception ex) {
						throw ex;
					}
					trace++;
					continue;
				}
				// After the last trace the export count is the number of rows added, e.g. 3 used
				// traces out of 10 gives 3.
				exportCount = table_summary.row_count();
				break;
			}
			try {
				if (exportCount > 0) {
					table_summary.exportColumn(basePath + project + stringTable[19]);
				}
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception ex) {
		}
	}

	/**********************************************************************************
	 * Processor main function.
	 **********************************************************************************/
	@Override
	public boolean execute(final IProgressMonitor monitor)  {
		boolean disabled = isDisabled();
		try {
			summaryTable = new Table_Memory();
			// Column order here fixes the order of the columns in the final summary file: name,
			// then the five counts in the order exportProject fills them.
			nameColumn = summaryTable.column_append(stringTable[6], DataType.Text);
			firstCountColumn = summaryTable.column_append(stringTable[33], DataType.Int);
			secondCountColumn = summaryTable.column_append(stringTable[28], DataType.Int);
			thirdCountColumn = summaryTable.column_append(stringTable[23], DataType.Int);
			fourthCountColumn = summaryTable.column_append(stringTable[0], DataType.Int);
			fifthCountColumn = summaryTable.column_append(stringTable[10], DataType.Int);
			String path = SharedApplicationData.staticsProjectPath();
			File directory = new File(path);
			File[] projects = directory.listFiles();
			// Files that are not directories are passed over but still count as loop steps for the
			// cancel and flag checks.
			for (int i = 0; i < projects.length; i++) {
				if (projects[i].isDirectory()) {
					String name = projects[i].getName();
					processProject(monitor, name);
				}
				// Pushing the index past any realistic entry count ends the loop after the current
				// entry.
				if (cancelled) {
					i = 10000000;
				}
				// While the flag is on, the loop stops after the first directory entry, whatever
				// kind of entry it is.
				if (!disabled)
					break;
			} 
			// Written once after the loop; processProject catches its own errors, so rows from
			// failed projects are still included.
			String fileName = this.outputPath + "" + stringTable[40];
			summaryTable.exportColumn(fileName);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			failed = true;
			errorMessage = ex.getMessage();
			// Both branches return false; the flag is only touched when the session counter is
			// nonzero.
			if (RefractionSession.getCounter() == 0) {
				return false;
			}
			setEnabled((!disabled));
			return false;
		} 
		return true;
	}

	/**********************************************************************************
	 * Sets the static enabled flag.
	 **********************************************************************************/
	public static void setEnabled(boolean value) {
		enabled = value;
	}

	/**********************************************************************************
	 * Returns the static enabled flag.
	 **********************************************************************************/
	public static boolean isEnabled() {
		return enabled;
	}

	/**********************************************************************************
	 * Returns the inverse of the static enabled flag.
	 **********************************************************************************/
	public static boolean isDisabled() {
		return !isEnabled();
	}

	// Decodes the string table from two length-prefixed encoded blocks.
	static {
		// Builds the string table before any instance exists and starts with the flag off. Two
		// encoded blocks are read in turn: the first uses key 113 and an opening chunk length of
		// 13, the second key 65 and an opening length of 8. Inside a block, the character that
		// follows each chunk gives the length of the next one, which is why offset is incremented
		// once more at the top of the loop. Every character is XORed with the key combined with a
		// mask chosen by its position modulo 7, and each decoded chunk is interned into the next
		// slot.
		String[] decoded = new String[59];
		int count = 0;
		setEnabled(false);
		String encoded = "";
		int length = "".length();
		int chunkLength = 13;
		int offset = -1;
		int key = 113;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0: { mask = 25; break; }
				case 1: { mask = 14; break; }
				case 2: { mask = 88; break; }
				case 3: { mask = 67; break; }
				case 4: { mask = 109; break; }
				case 5: { mask = 10; break; }
				default: { mask = 80; break; }
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			// Stays in the current block while characters remain; otherwise moves on to the second
			// block, or stops once that one is done.
			if (offset < length) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			encoded = "";
			length = "".length();
			chunkLength = 8;
			offset = -1;
			key = 65;
			secondBlock = true;
		}
		stringTable = decoded;
	}
}
