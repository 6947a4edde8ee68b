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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;

public class ProjectExportAction extends ActionBase {

	@Override
	protected void init()
	{

	}

	public String outputPath = "";

	protected String shotPrefix;

	protected String recPrefix;

	protected String tracePrefix;

	protected String tableSuffix;

	protected Table_Abstract summaryTable;

	protected int nameColumn;

	protected int shotCountColumn;

	protected int recCountColumn;

	protected int traceCountColumn;

	protected int shotRecCountColumn;

	protected int shotTraceCountColumn;

	private static int[] guardFlags;

	private static final String[] stringTable;

	public ProjectExportAction() {
		super();

		int[] guard = getGuardFlags();

		this.shotPrefix = stringTable[45];
		this.recPrefix = stringTable[22];
		this.tracePrefix = stringTable[10];

		this.tableSuffix = stringTable[21];

		this.actionName = stringTable[30];

		actionFlags = 1024;

		if (guard != null) {
			RefractionProject.setGuardStrings(new String[2]);
		}
	}

	/*
	 * Decodes the string table
	 */
	static {
		String[] decoded = new String[59];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0011';
		int position = -1;
		setGuardFlags((int[]) null);
		decode: while (true) {
			int key = 28;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int index = 0;
				while (true) {
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= index) {
						String text = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentStage) {
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								stringTable = decoded;
								break decode;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue decode;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u000f';
								position = -1;
								break;
						}
						key = 63;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int mixKey = currentKey;
					int charIndex = index;
					char original = target[charIndex];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 1;
							break;
						case 1:
							mask = 48;
							break;
						case 2:
							mask = 92;
							break;
						case 3:
							mask = 66;
							break;
						case 4:
							mask = 96;
							break;
						case 5:
							mask = 67;
							break;
						default:
							mask = 126;
							break;
					}
					target[charIndex] = (char) (original ^ (mixKey ^ mask));
					index++;
				}
			}
		}
	}

	public void exportProject(String outPath, String dirName, Database database, IProgressMonitor monitor) {
		try {
			Table_Abstract shotTable;
			Table_Abstract recTable;
			Table_Abstract infoTable;
			String tableName;

			/*
			 * Shot table
			 */
			shotTable = database.openTable(stringTable[29], stringTable[43], Pecos.B);

			/*
			 * Rec table
			 */
			recTable = database.openTable(stringTable[42], stringTable[24], Pecos.B);

			int summaryRow = -9999;

			/*
			 * Record summary
			 */
			if (summaryTable != null) {
				summaryRow = summaryTable.row_increment();
				summaryTable.putString(summaryRow, nameColumn, dirName);
			}

			String projectPrefix = outPath + "";

			try {
				if (monitor != null) {
					monitor.setMessage_Level2(stringTable[20]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			ColumnNames.setColumnNames(recTable);

			database.saveTable(recTable, stringTable[34]);

			ColumnNames.setColumnNames(shotTable);
			database.saveTable(shotTable, stringTable[15]);

			tableName = shotPrefix + stringTable[6] + tableSuffix;
			infoTable = database.openTable(stringTable[41], tableName, Pecos.B);

			/*
			 * Record count to the summary
			 */
			try {
				if (summaryRow >= 0) {
					summaryTable.putInt(summaryRow, shotCountColumn, infoTable.row_count());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			try {
				if (infoTable.row_count() > 0) {
					infoTable.exportColumn(projectPrefix + dirName + stringTable[2]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			tableName = recPrefix + stringTable[32];
			infoTable = database.openTable(stringTable[41], tableName, Pecos.B);

			/*
			 * Record count to the summary
			 */
			try {
				if (summaryRow >= 0) {
					summaryTable.putInt(summaryRow, recCountColumn, infoTable.row_count());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			try {
				if (infoTable.row_count() > 0) {
					infoTable.exportColumn(projectPrefix + dirName + stringTable[16]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			tableName = tracePrefix + stringTable[50];
			infoTable = database.openTable(stringTable[41], tableName, Pecos.B);

			/*
			 * Record count to the summary
			 */
			try {
				if (summaryRow >= 0) {
					summaryTable.putInt(summaryRow, traceCountColumn, infoTable.row_count());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			try {
				if (infoTable.row_count() > 0) {
					infoTable.exportColumn(projectPrefix + dirName + stringTable[23]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			tableName = shotPrefix + stringTable[44] + tableSuffix;
			infoTable = database.openTable(stringTable[17], tableName, Pecos.B);

			/*
			 * Record count to the summary
			 */
			try {
				if (summaryRow >= 0) {
					summaryTable.putInt(summaryRow, shotRecCountColumn, infoTable.row_count());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			try {
				if (infoTable.row_count() > 0) {
					infoTable.exportColumn(projectPrefix + dirName + stringTable[56]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			tableName = recPrefix + stringTable[33];
			infoTable = database.openTable(stringTable[17], tableName, Pecos.B);

			/*
			 * Record count to the summary
			 */
			try {
				if (summaryRow >= 0) {
					summaryTable.putInt(summaryRow, shotTraceCountColumn, infoTable.row_count());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			try {
				if (infoTable.row_count() > 0) {
					infoTable.exportColumn(projectPrefix + dirName + stringTable[26]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			/*
			 * Picked traces
			 */
			exportPickedTraces(projectPrefix, dirName);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void processProject(IProgressMonitor monitor, String dir_name) {
		int[] h = getGuardFlags();

		try {
			// Skip the excluded folder
			if (dir_name.equalsIgnoreCase(stringTable[46])) {
				return;
			}

			monitor.setMessage_Level1(stringTable[40] + dir_name);
			monitor.setMessage_Level2(stringTable[57]);

			String projectFile;
			ParameterTree parameters;

			System.out.println(stringTable[53] + dir_name);

			Database database;
			String project_name;

			project_name = RefractionProject.getInstance().getCurrentName();

			openDatabase: {
				// The currently open project reuses its database
				if (project_name.equalsIgnoreCase(dir_name)) {
					database = RefractionProject.getInstance().getDatabase();
					if (h == null) {
						break openDatabase;
					}
				}
				String projectDirectory;
				projectDirectory = SharedApplicationData.staticsProjectPath();
				projectDirectory = projectDirectory + "" + dir_name;

				projectFile = projectDirectory + "" + stringTable[5];

				/*
				 * Read the database name from the project file
				 */
				parameters = new ParameterTree();
				parameters.read(projectFile);
				String database_name = parameters.string_get(stringTable[14], stringTable[7]);

				String databaseFile = projectDirectory + "" + stringTable[25] + "" + database_name;

				String connectionFile = databaseFile + "" + stringTable[54];

				database = JdbcTools.createDefault(false, connectionFile);
			}

			exportProject(outputPath, dir_name, database, monitor);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void exportPickedTraces(String oPath, String dirName) {
		int[] h = getGuardFlags();

		try {
			/*
			 * New table to write into
			 */
			Table_Memory table = new Table_Memory();

			/*
			 * Add columns
			 */
			int shotid_col = table.column_append(stringTable[55], DataType.Int);

			int channel_col = table.column_append(stringTable[8], DataType.Int);

			int picked_col = table.column_append(stringTable[36], DataType.Bool);

			int trace_col = table.column_append(stringTable[11], DataType.Int);

			int top_x_col = table.column_append(stringTable[37], DataType.Double);
			int top_y_col = table.column_append(stringTable[38], DataType.Double);

			int rec_x_col = table.column_append(stringTable[52], DataType.Double);
			int rec_y_col = table.column_append(stringTable[39], DataType.Double);

			/*
			 * Shot table lookups
			 */
			Table_Abstract shot_table = RefractionProject.getInstance().getShotTable();

			HashMap_Integer hash_shot = shot_table.createMapID();
			int shot_table_nr_col = shot_table.column_indexOfColumn(stringTable[19]);
			int shot_x_col = shot_table.column_indexOfColumn(stringTable[1]);
			int shot_y_col = shot_table.column_indexOfColumn(stringTable[49]);

			/*
			 * Same thing for rec
			 */
			Table_Abstract rec_table = RefractionProject.getInstance().getRecTable();

			HashMap_Integer hash_rec = rec_table.createMapID();
			int rec_x_col_t = rec_table.column_indexOfColumn(stringTable[47]);
			int rec_y_col_t = rec_table.column_indexOfColumn(stringTable[18]);

			/*
			 * Iterate over traces
			 */
			ITraceTable trace_table = RefractionProject.getInstance().getTraceTable();

			int shot_col = trace_table.column_indexOfColumn(stringTable[13]);
			int rec_col = trace_table.column_indexOfColumn(stringTable[51]);
			int channel_col_t = trace_table.column_indexOfColumn(stringTable[31]);

			int pick_col = trace_table.column_indexOfColumn(stringTable[58]);
			int trace_col_t = trace_table.column_indexOfColumn(stringTable[27]);

			int row_count = 0;

			int exportRows = 0;
			boolean stopped = false;

			for (long row = 0; row < trace_table.rowCount(); row++) {

				int tp;
				try {
					tp = trace_table.getInt(row, pick_col);
					if (h != null) {
						exportRows = tp;
						stopped = true;
						break;
					}
					if (tp != 1) {
						continue;
					}
				} catch (Exception e) {
					throw wrapException(e);
				}

				table.row_increment();

				int shot_id = trace_table.getInt(row, shot_col);
				int rec_id = trace_table.getInt(row, rec_col);

				int channel = trace_table.getInt(row, channel_col_t);

				int trace_id = trace_table.getInt(row, trace_col_t);

				int shotRow = hash_shot.get(shot_id);
				int shot_tableID = shot_table.getInt(shotRow, shot_table_nr_col);

				double shot_x = shot_table.getDouble(shotRow, shot_x_col);
				double shot_y = shot_table.getDouble(shotRow, shot_y_col);

				int recRow = hash_rec.get(rec_id);
				double rec_x = rec_table.getDouble(recRow, rec_x_col_t);
				double rec_y = rec_table.getDouble(recRow, rec_y_col_t);

				/*
				 * Write fields
				 */

				table.putInt(row_count, shotid_col, shot_tableID);

				table.putInt(row_count, channel_col, channel);

				table.putBool(row_count, picked_col, true);

				table.putInt(row_count, trace_col, trace_id);

				table.putDouble(row_count, top_x_col, shot_x);

				table.putDouble(row_count, top_y_col, shot_y);

				table.putDouble(row_count, rec_x_col, rec_x);

				table.putDouble(row_count, rec_y_col, rec_y);

				row_count++;
			}

			if (!stopped) {
				exportRows = table.row_count();
			}

			try {
				if (exportRows > 0) {
					table.exportColumn(oPath + dirName + stringTable[28]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean run(IProgressMonitor monitor) {
		try {
			int[] h = getGuardFlags();

			try {

				summaryTable = new Table_Memory();

				/*
				 * Column definitions
				 */
				nameColumn = summaryTable.column_append(stringTable[3], DataType.Text);

				shotCountColumn = summaryTable.column_append(stringTable[0], DataType.Int);

				recCountColumn = summaryTable.column_append(stringTable[12], DataType.Int);

				traceCountColumn = summaryTable.column_append(stringTable[9], DataType.Int);

				shotRecCountColumn = summaryTable.column_append(stringTable[48], DataType.Int);

				shotTraceCountColumn = summaryTable.column_append(stringTable[35], DataType.Int);

				/*
				 * Loop through the directories in the project folder and export each one
				 */
				String pName;
				pName = SharedApplicationData.staticsProjectPath();
				File folder;
				folder = new File(pName);

				/*
				 * Loop
				 */
				File[] fl = null;

				fl = folder.listFiles();

				int batchLoop = 0;
				while (batchLoop < fl.length) {

					if (fl[batchLoop].isDirectory()) {
						/*
						 * Process this folder
						 */
						String project = fl[batchLoop].getName();
						processProject(monitor, project);
					}
					if (stopRequested) {
						batchLoop = 10000000;
					}
					batchLoop++;
					if (h != null) {
						break;
					}
				}

				/*
				 * Write the summary
				 */
				String fileName = outputPath + "" + stringTable[4];

				summaryTable.exportColumn(fileName);

			} catch (Exception e) {
				try {
					ExceptionMonitor.add(e);

					this.errorMessage = e.getMessage();
					hasError = true;
					if (RefractionProject.getStatus() == null) {
						setGuardFlags(new int[4]);
					}
					return false;
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}
			return true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static void setGuardFlags(int[] guardFlags) {
		ProjectExportAction.guardFlags = guardFlags;
	}

	public static int[] getGuardFlags() {
		return ProjectExportAction.guardFlags;
	}

	private static Exception wrapException(Exception cause) {
		return cause;
	}

	/*
	 * Rethrows a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
