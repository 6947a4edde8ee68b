/*
 * Exports geometry tables and record counts for every project directory under the statics project
 * path. execute builds a summary table, walks each subdirectory and calls exportProject, which
 * opens that project's database (reusing the current project's connection when the names match)
 * and passes it to exportTables. exportTables writes the receiver and shot tables back, runs five
 * count queries whose row counts go into the project's summary row and whose non-empty results are
 * written out, then calls exportFilteredTraces to write coordinates for traces whose filter value
 * is 1. The summary table and its column indices are instance state that execute sets up before
 * any project is exported.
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
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.MarkerFactory;

import java.io.File;

/**
 * Runs as a BaseAction: execute drives the whole export, and the prefix fields and summary column
 * indices are shared by execute and exportTables.
 */
public class GeometryExporter extends BaseAction
{

    /**
     * Filled once by the static block and read by fixed index everywhere below; queries, column
     * names, file suffixes and progress messages all come from it.
     */
    private static final String[] STRINGS;

    static {
        // Holds 59 entries, enough for the highest index used, 58; the second decode call starts
        // at the index the first one returns.
        String[] strings = new String[59];
        int count = decodeStrings("", 4, strings, 0);
        decodeStrings("", 14, strings, count);
        STRINGS = strings;
    }

    /**
     * Output root that exportProject passes on and execute prefixes to the summary file; it is
     * public so the caller can set it before execute runs.
     */
    public String basePath = "";

//************************************************************************


    protected String shotPrefix = STRINGS[35];
    protected String recPrefix = STRINGS[1];
    protected String tracePrefix = STRINGS[45];
    /**
     * shotPrefix is used by two queries and recPrefix by two, while tableSuffix is appended only
     * to the two shot queries.
     */
    protected String tableSuffix = STRINGS[42];

    /**
     * Summary table with one row per exported project; while it is null, exportTables records no
     * counts.
     */
    protected Table_Abstract resultTable;
    /**
     * The index fields below are assigned in execute in column-append order and must match the
     * table that resultTable holds.
     */
    protected int nameColumn;
    protected int shotPrefixCountColumn;
    protected int recPrefixCountColumn;
    protected int tracePrefixCountColumn;
    protected int shotSuffixCountColumn;
    protected int recSuffixCountColumn;

    public GeometryExporter() {
        actionName = STRINGS[48];
        actionType = 1024;
    }

    // Decodes the length-prefixed chunks of a packed string into the table and returns the next free index
    private static int decodeStrings(String packed, int key, String[] strings, int index) {
        int position = 0;
        // The first chunk has a fixed length of 17; each later chunk's length is read from the
        // single character in front of it, which position++ then skips.
        int chunkLength = 17;
        while (true) {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every 7 positions within a chunk and is XORed with the call's
                // key, so each character's result depends on both its position and the key.
                switch (k % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning makes equal strings share one instance.
            strings[index++] = new String(chars).intern();
            position += chunkLength;
            // The loop stops only when a chunk ends at or past the end of the packed text; the
            // returned index is the next free slot, which lets a second call append.
            if (position >= packed.length()) {
                return index;
            }
            chunkLength = packed.charAt(position);
            position++;
        }
    }

    /**
     * Nothing to prepare here; execute builds all state itself.
     */
    @Override
    protected void setup() {

    }

    //**************************************************************************
    public void exportTables(String basePath, String projectName, DatabaseConnection databaseConnection, IProgressMonitor progressMonitor) {

        // Any exception is passed to ExceptionMonitor and the rest of this project is skipped;
        // nothing is rethrown, so execute moves on to the next project.
        try {

            Table_Abstract shotTable = databaseConnection.queryTable(STRINGS[41], STRINGS[36], Pecos.B);
            Table_Abstract recTable = databaseConnection.queryTable(STRINGS[11], STRINGS[39], Pecos.B);

            // Output table to store some results from the export process
            int resultRow = -9999;
            // resultRow stays at -9999 when there is no summary table, and each later count write
            // checks resultRow >= 0 so it is skipped.
            if (resultTable != null) {
                resultRow = resultTable.row_increment();
                resultTable.putString(resultRow, nameColumn, projectName);
            }

            // Exported names are projectPath + projectName + suffix, so a base of "out/" and a
            // project "A" give "out/A" followed by the suffix.
            String projectPath = basePath + "";

            // Write the receiver and shot tables back to the database

            if (progressMonitor != null) progressMonitor.setMessage_Level2(STRINGS[53]);

            // Each table passes through MarkerFactory.prepareTable right before it is written;
            // receivers are written first, then shots.
            MarkerFactory.prepareTable(recTable);
            databaseConnection.writeTable(recTable, STRINGS[46]);

            MarkerFactory.prepareTable(shotTable);
            databaseConnection.writeTable(shotTable, STRINGS[29]);



            // count the number of records for each table kind and output if there is any data

            String query;
            // This local shadows the field: this.resultTable is the summary, while the local holds
            // each query result in turn.
            Table_Abstract resultTable;

            // Each of the five queries follows the same pattern: its row count goes into its own
            // summary column, and a file is written only if the count is above zero, so an empty
            // result records 0 and writes nothing.
            query = shotPrefix + STRINGS[8] + tableSuffix;
            resultTable = databaseConnection.queryTable(STRINGS[10], query, Pecos.B);
            if (resultRow >= 0) {
                this.resultTable.putInt(resultRow, shotPrefixCountColumn, resultTable.row_count());
            }

            if (resultTable.row_count() > 0) {
                resultTable.exportColumn(projectPath + projectName + STRINGS[33]);
            }

            query = recPrefix + STRINGS[26];
            resultTable = databaseConnection.queryTable(STRINGS[10], query, Pecos.B);
            if (resultRow >= 0) {
                this.resultTable.putInt(resultRow, recPrefixCountColumn, resultTable.row_count());
            }
            if (resultTable.row_count() > 0) {
                resultTable.exportColumn(projectPath + projectName + STRINGS[24]);
            }

            query = tracePrefix + STRINGS[47];
            resultTable = databaseConnection.queryTable(STRINGS[10], query, Pecos.B);
            if (resultRow >= 0) {
                this.resultTable.putInt(resultRow, tracePrefixCountColumn, resultTable.row_count());
            }
            if (resultTable.row_count() > 0) {
                resultTable.exportColumn(projectPath + projectName + STRINGS[0]);
            }

            // The last two queries pass a different first argument to queryTable than the first
            // three.
            query = shotPrefix + STRINGS[5] + tableSuffix;
            resultTable = databaseConnection.queryTable(STRINGS[28], query, Pecos.B);
            if (resultRow >= 0) {
                this.resultTable.putInt(resultRow, shotSuffixCountColumn, resultTable.row_count());
            }
            if (resultTable.row_count() > 0) {
                resultTable.exportColumn(projectPath + projectName + STRINGS[37]);
            }

            query = recPrefix + STRINGS[19];
            resultTable = databaseConnection.queryTable(STRINGS[28], query, Pecos.B);
            if (resultRow >= 0) {
                this.resultTable.putInt(resultRow, recSuffixCountColumn, resultTable.row_count());
            }
            if (resultTable.row_count() > 0) {
                resultTable.exportColumn(projectPath + projectName + STRINGS[21]);
            }


            // The trace export runs last and uses the same path and project name.
            exportFilteredTraces(projectPath, projectName);

        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }
    //**************************************************************************
    protected void exportProject(IProgressMonitor progressMonitor, String projectName) {

        try {

            // A project whose name matches this fixed string, ignoring case, is skipped.
            if (projectName.equalsIgnoreCase(STRINGS[15])) return;

            // Unlike exportTables, this calls progressMonitor with no null check, so callers must
            // pass a monitor.
            progressMonitor.setMessage_Level1(STRINGS[20] + projectName);
            progressMonitor.setMessage_Level2(STRINGS[49]);

            System.out.println(STRINGS[4] + projectName);

            String openDatabaseProjectName = RefractionProject.getCurrent().getProjectName();

            DatabaseConnection databaseConnection;

            // first open database

            String databasePath;

            // If the requested project is the one already open, its live connection is reused
            // instead of opening a second one.
            if (openDatabaseProjectName.equalsIgnoreCase(projectName)) {

                databaseConnection = RefractionProject.getCurrent().getDatabaseConnection();

            } else {

                // Otherwise the parameter file in the project's folder is read, and the database
                // type found there becomes part of the database path.
                String projectPath = SharedApplicationData.staticsProjectPath();
                String subPath = projectPath + "" + projectName;
                String parameterFile = subPath + "" + STRINGS[38];

                ParameterTree parameterTree = new ParameterTree();
                parameterTree.read(parameterFile);
                String databaseType = parameterTree.string_get(STRINGS[40], STRINGS[23]);

                databasePath =  subPath + "" + STRINGS[6] + "" + databaseType;
                databasePath += "" + STRINGS[2];

                databaseConnection = JdbcAdapterFactory.openConnection(false, databasePath);

            }


// now that we have the database, export the tables

            String exportPath = this.basePath;
            // exportTables receives this.basePath as its output root.
            exportTables(exportPath, projectName, databaseConnection, progressMonitor);


        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

//**************************************************************************

    protected void exportFilteredTraces(String exportPath, String projectName) {

        // An exception anywhere in this method ends it, and no file is written for this project.
        try {

            // One row is built for each trace that passes the filter: shot id, receiver number,
            // filter flag, shot number and both coordinate pairs.
            Table_Memory outputTable = new Table_Memory();

            int shotIFNColumn = outputTable.column_append(STRINGS[12], DataType.Int);
            int recIFNColumn = outputTable.column_append(STRINGS[55], DataType.Int);
            int filter1Column = outputTable.column_append(STRINGS[50], DataType.Bool);
            int shotColumn = outputTable.column_append(STRINGS[31], DataType.Int);
            int shotXColumn = outputTable.column_append(STRINGS[7], DataType.Double);
            int shotYColumn = outputTable.column_append(STRINGS[56], DataType.Double);
            int recXColumn = outputTable.column_append(STRINGS[52], DataType.Double);
            int recYColumn = outputTable.column_append(STRINGS[25], DataType.Double);

            // Coordinates come from the current project's shot, receiver and trace tables.
            Table_Abstract shotTable = RefractionProject.getCurrent().getShotTable();
            // The ID map turns a trace's shot or receiver IFN into a row index in that table.
            HashMap_Integer shotMap = shotTable.createMapID();
            int shotTableID_Column = shotTable.column_indexOfColumn(STRINGS[27]);
            int shotTableX_Column = shotTable.column_indexOfColumn(STRINGS[32]);
            int shotTableY_Column = shotTable.column_indexOfColumn(STRINGS[16]);

            int shotTableColumn;

            Table_Abstract recTable = RefractionProject.getCurrent().getRecTable();
            HashMap_Integer recMap = recTable.createMapID();
            int recTableX_Column = recTable.column_indexOfColumn(STRINGS[17]);
            int recTableY_Column = recTable.column_indexOfColumn(STRINGS[14]);

            ITraceTable traceTable = RefractionProject.getCurrent().getTraceTable();
            int shotIFNTrace_Column = traceTable.column_indexOfColumn(STRINGS[9]);
            int recIFNTrace_Column = traceTable.column_indexOfColumn(STRINGS[44]);
            int recIFNTrace_Number = traceTable.column_indexOfColumn(STRINGS[18]);

            int filter_1_Column = traceTable.column_indexOfColumn(STRINGS[58]);

            int shotNumberColumn = traceTable.column_indexOfColumn(STRINGS[51]);


            int outputRow = 0;

            long traceRow;
            double shotX, shotY, recX, recY;


            for (traceRow = 0; traceRow < traceTable.rowCount(); traceRow++) {

                try {

                    int filter1 = traceTable.getInt(traceRow, filter_1_Column);

                    // Only a filter value of exactly 1 is exported; any other value skips the
                    // trace.
                    if (filter1 == 1) {

                        // The row is added before filling, and outputRow follows it: it starts at
                        // 0 and rises after each fill, so the third kept trace fills row 2.
                        outputTable.row_increment();


                        // Get the values for the trace_table


                        int shotIFN = traceTable.getInt(traceRow, shotIFNTrace_Column);
                        int recIFN = traceTable.getInt(traceRow, recIFNTrace_Column);
                        int recNumber = traceTable.getInt(traceRow, recIFNTrace_Number);
                        int shotNumber = traceTable.getInt(traceRow, shotNumberColumn);


//get the values for the shotTable

                        int shotTableRow = shotMap.get(shotIFN);

                        shotTableColumn = shotTableID_Column;
                        // shotIFN is replaced by the ID column value of the row found for it.
                        shotIFN = shotTable.getInt(shotTableRow,shotTableColumn);

                        shotTableColumn = shotTableX_Column;
                        shotX = shotTable.getDouble(shotTableRow, shotTableColumn);

                        shotTableColumn = shotTableY_Column;
                        shotY = shotTable.getDouble(shotTableRow, shotTableColumn);


                        int recTableRow = recMap.get(recIFN);

                        // shotTableColumn is reused here for the receiver table's columns.
                        shotTableColumn = recTableX_Column;
                        recX = recTable.getDouble(recTableRow, shotTableColumn);

                        shotTableColumn = recTableY_Column;
                        recY = recTable.getDouble(recTableRow, shotTableColumn);


//enter into output table

                        outputTable.putInt(outputRow,shotIFNColumn,shotIFN);
                        // The receiver column takes the receiver number from the trace row; recIFN
                        // serves only for the lookup.
                        outputTable.putInt(outputRow,recIFNColumn,recNumber);
                        // The flag is always true, because only traces that passed the filter
                        // reach this point.
                        outputTable.putBool(outputRow,filter1Column,true);
                        outputTable.putInt(outputRow,shotColumn,shotNumber);
                        outputTable.putDouble(outputRow,shotXColumn,shotX);
                        outputTable.putDouble(outputRow,shotYColumn,shotY);
                        outputTable.putDouble(outputRow,recXColumn,recX);
                        outputTable.putDouble(outputRow,recYColumn,recY);

                        outputRow++;

                    }


                }  catch (Exception exception) {
                    throw exception;
                }
            }

            int count = outputTable.row_count();
            // The file is written only if at least one trace passed the filter.
            if (count > 0) {
                String outputDirectory = exportPath + projectName + STRINGS[34];
                outputTable.exportColumn(outputDirectory);
            }

        } catch (Exception exception) {

        }

    }

//**************************************************************************

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {

        try {
            // A new summary table is made on each run, so counts from earlier runs are not kept.
            resultTable = new Table_Memory();

            // The append order fixes the column indices that exportTables uses when it writes
            // counts.
            nameColumn = resultTable.column_append(STRINGS[22], DataType.Text);
            shotPrefixCountColumn = resultTable.column_append(STRINGS[13], DataType.Int);
            recPrefixCountColumn = resultTable.column_append(STRINGS[57], DataType.Int);
            tracePrefixCountColumn = resultTable.column_append(STRINGS[43], DataType.Int);
            shotSuffixCountColumn = resultTable.column_append(STRINGS[54], DataType.Int);
            recSuffixCountColumn = resultTable.column_append(STRINGS[30], DataType.Int);

            String projectPath = SharedApplicationData.staticsProjectPath();
            File projectDirectory = new File(projectPath);
            // Every directory directly under the statics path is treated as a project; plain files
            // are skipped.
            File[] project_list = projectDirectory.listFiles();
            int projectCount2 = project_list.length;

            for (int projectNumber2 = 0; projectNumber2 < projectCount2; projectNumber2++) {
                File testFile = project_list[projectNumber2];
                boolean isDirectory = testFile.isDirectory();
                if (isDirectory) {
                    String projectName = testFile.getName();
                    exportProject(progressMonitor, projectName);

                }
                // On cancel, the large index ends the loop after the current project; the summary
                // is still written below.
                if(cancelled) projectNumber2 = 10000000;
            }

            // The summary goes under basePath after the loop, whether or not the run was
            // cancelled.
            String outputDirectory = this.basePath + "" + STRINGS[3];
            resultTable.exportColumn(outputDirectory);

            // Returns true even when some projects failed, because those errors are recorded
            // inside exportProject and exportTables and not rethrown.
            return true;

        } catch (Exception exception) {
            // Only failures outside the per-project calls reach here; they set errorMessage and
            // hasError for BaseAction and make execute return false.
            ExceptionMonitor.add(exception);
            errorMessage = exception.getMessage();
            hasError = true;
        }
        return false;
    }

    //**************************************************************************

}
