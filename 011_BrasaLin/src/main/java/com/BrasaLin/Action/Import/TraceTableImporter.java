/*
 * Reads a tokenized text file of nodes, points, zones, sections and ranges of start and end cells
 * into in-memory tables, saves the tables, exports them to two databases, then builds trace-path
 * records that link start cells to end cells. execute drives the run in a fixed order: the read
 * methods pull parameters into fields, resolveOutputPath builds the output path from runName,
 * createTables defines the columns and opens the trace writer, readDataFile fills the tables, and
 * generateLinks pairs the cells. The column index fields set in createTables are shared by every
 * later method. Link records are buffered in outputTable and flushed in batches to a
 * TraceTable_Huge writer, and a run summary is saved last.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 *  TraceTableImporter - Imports trace table into relational database.
 */

public class TraceTableImporter
    extends ActionBase {

    /**
     * Parent directory taken from the parameters; outputDirectory is this path with runName
     * appended.
     */
    protected String baseDirectory = "";
    protected String runName = "";
    protected String outputDirectory = "";
    /**
     * Subdirectory of outputDirectory that holds the trace path files; set in createTables and
     * later given to TraceTable_Huge_Wrapper.
     */
    protected String traceTableDirectory = "";
    /**
     * Path of the text file parsed by readDataFile; readInputFile checks that it exists.
     */
    protected String inputFile = null;

    /**
     * Grid size choice after readGridSize has reduced it to one of two table entries; also written
     * to the run summary.
     */
    protected String gridSize = "";
    protected String runMode = "";

    /**
     * Turns world coordinates into grid cell indices P and Q. readGridSize sets its bin size,
     * linkCellPair uses it for every record, and execute saves it to a file at the end.
     */
    protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

    protected Table_Abstract nodeTable = new Table_Memory();
    /**
     * Column indices returned by column_append in createTables; each index is valid only for the
     * table it was appended to, and every read and write of these tables goes through them.
     */
    protected int nodeId;
    protected int nodeRow;
    protected int nodeCol;
    protected int nodeValue;
    protected int nodeType;

    protected Table_Abstract pointTable = new Table_Memory();
    protected int pointId;
    protected int pointRow;
    protected int pointCol;
    protected int pointValue;
    protected int pointType;
    protected int pointLabel;

    protected Table_Abstract sectionTable = new Table_Memory();
    protected int sectionId;
    protected int sectionCol;
    protected int sectionRowMin;
    protected int sectionRowMax;
    protected int sectionStep;

    protected Table_Abstract zoneTable = new Table_Memory();
    protected int zoneId;
    protected int zoneRow;
    protected int zoneColMin;
    protected int zoneColMax;
    protected int zoneStep;

    protected Table_Abstract startCellTable = new Table_Memory();
    protected HashMap_Integer sourceLookup = new HashMap_Integer();
    /**
     * Maps each start cell's (group ID, row) pair to its row index in startCellTable;
     * generateLinks fills it and linkCellPair reads it.
     */
    protected HashMap_Integers<Integer> sourceIdMap = new HashMap_Integers<Integer>();
    protected int startCellId;
    protected int startCellRow;
    protected int startCellGroupId;
    protected int startCellFlag;
    protected int startCellX;
    protected int startCellY;
    protected int startCellValue;

    protected Table_Abstract endCellTable = new Table_Memory();
    protected HashMap_Integer targetLookup = new HashMap_Integer();
    /**
     * Maps each end cell's (group ID, row) pair to its row index in endCellTable, filled and read
     * in the same way as the start cell map.
     */
    protected HashMap_Integers<Integer> targetIdMap = new HashMap_Integers<Integer>();
    protected int endCellId;
    protected int endCellRow;
    protected int endCellGroupId;
    protected int endCellFlag;
    protected int endCellX;
    protected int endCellY;
    protected int endCellValue;

    /**
     * Buffer for trace path rows; it is flushed to traceTableWriter once it holds more than 5000
     * rows, and once more at the end of generateLinks.
     */
    protected Table_Abstract outputTable = new Table_Memory();
    protected int recordId;
    protected int sourceCellId;
    protected int targetCellId;
    protected int gridP;
    protected int gridQ;
    protected int distance;

    /**
     * Number of trace path rows created in the current generateLinks run; stored in the run
     * summary.
     */
    protected int exportedCount = 0;

    /**
     * Last record ID handed out. It is incremented before each use, so the first link gets 1000,
     * and generateLinks resets it to 999 before linking.
     */
    protected int serialCounter = 999;

    /**
     * Receives the batches from outputTable; created in createTables, then closed and set to null
     * at the end of generateLinks.
     */
    protected TraceTable_Huge traceTableWriter;

    /**
     * Table of 91 text entries used for the table names, column names, parameter keys, file names
     * and messages in this class; filled once by the static initializer.
     */
    private static final String[] strings;

// Decode the string table

    static {

        // Fills the table chunk by chunk. Each chunk is transformed and stored in order, and count
        // is the next free slot.
        String[] decoded = new String[91];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; the lengths of the later chunks are read from the data
        // itself.
        int chunkLength = 11;
        // Starts at -1 because the loop increments offset before it takes each chunk, which also
        // steps past the length character in front of every chunk after the first.
        int offset = -1;
        int key = 65;
        boolean lastBlock = false;

        while (true) {

            offset++;

            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; index++) {

                int mask;

                // The mask cycles through seven fixed values by position within the chunk, so
                // positions 0 and 7 share a mask; combined with key it gives the value each
                // character is XORed with.
                switch (index % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 76;
                        break;
                    default:
                        mask = 21;
                        break;
                }

                chars[index] = (char) (chars[index] ^ (key ^ mask));

            }

            // Interned so that equal entries share one instance.
            decoded[count++] = new String(chars).intern();

            offset += chunkLength;

            // While data remains, the character at offset holds the length of the next chunk; the
            // offset++ at the top of the loop then steps past it.
            if (offset < dataLength) {

                chunkLength = data.charAt(offset);
                continue;

            }

            // The second block is the last one, so once its data is used up the loop ends.
            if (lastBlock) {

                break;

            }

            // Switches to the second block, which has its own first chunk length of 4 and key of
            // 1, and marks it as the last.
            data = "";
            dataLength = "".length();
            chunkLength = 4;
            offset = -1;
            key = 1;
            lastBlock = true;

        }

        // The array is published only after both blocks have been processed.
        strings = decoded;

    }

    /**
     *  TraceTableImporter - Imports trace table into relational database.
     */

    public TraceTableImporter() {

        // Sets inherited fields: the action's name from the string table and the buffer size.
        actionName = strings[55];
        bufferSize = 1024;

    }

    /**
     * Nothing to prepare here; parameters are read and tables are built inside execute.
     */
    @Override
    protected void initialize() {

    }

    /**
     *  Create output tables.
     *
     *  @return false, if errors encountered.
     */

    protected boolean createTables() {

        // Names every table, defines its columns and records each column index in the matching
        // field. Later code relies on these indices, so this must run before readDataFile and
        // generateLinks.
        try {

            pointTable.setName(strings[43]);
            pointId = pointTable.column_append(strings[74], DataType.Int);
            pointRow = pointTable.column_append(strings[29], DataType.Int);
            pointCol = pointTable.column_append(strings[83], DataType.Int);
            pointValue = pointTable.column_append(strings[79], DataType.Float);
            pointType = pointTable.column_append(strings[3], DataType.Int);
            pointLabel = pointTable.column_append(strings[46], DataType.Text);

            nodeTable.setName(strings[81]);
            nodeId = nodeTable.column_append(strings[78], DataType.Int);
            nodeRow = nodeTable.column_append(strings[49], DataType.Int);
            nodeCol = nodeTable.column_append(strings[35], DataType.Int);
            nodeValue = nodeTable.column_append(strings[62], DataType.Float);
            nodeType = nodeTable.column_append(strings[66], DataType.Int);

            sectionTable.setName(strings[30]);
            sectionId = sectionTable.column_append(strings[30], DataType.Int);
            sectionCol = sectionTable.column_append(strings[78], DataType.Int);
            sectionRowMin = sectionTable.column_append(strings[49], DataType.Int);
            sectionRowMax = sectionTable.column_append(strings[35], DataType.Int);
            sectionStep = sectionTable.column_append(strings[62], DataType.Float);

            zoneTable.setName(strings[50]);
            zoneId = zoneTable.column_append(strings[30], DataType.Int);
            zoneRow = zoneTable.column_append(strings[78], DataType.Int);
            zoneColMin = zoneTable.column_append(strings[49], DataType.Int);
            zoneColMax = zoneTable.column_append(strings[35], DataType.Int);
            zoneStep = zoneTable.column_append(strings[62], DataType.Float);

            outputTable.setName(strings[59]);
            recordId = outputTable.column_append(strings[2], DataType.Int);
            sourceCellId = outputTable.column_append(strings[24], DataType.Int);
            targetCellId = outputTable.column_append(strings[17], DataType.Int);
            gridP = outputTable.column_append(strings[51], DataType.Int);
            gridQ = outputTable.column_append(strings[38], DataType.Int);
            distance = outputTable.column_append(strings[9], DataType.Float);

            // Creates the trace subdirectory under outputDirectory, which resolveOutputPath must
            // already have set, and then opens the writer that generateLinks appends outputTable
            // batches to.
            traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(
                outputDirectory, strings[31]);
            traceTableWriter = new TraceTable_Huge(
                traceTableDirectory, strings[75], outputTable, 8);

            endCellTable.setName(strings[47]);
            endCellId = endCellTable.column_append(strings[23], DataType.Int);
            endCellRow = endCellTable.column_append(strings[61], DataType.Int);
            endCellGroupId = endCellTable.column_append(strings[53], DataType.Int);
            endCellFlag = endCellTable.column_append(strings[57], DataType.Int);
            endCellX = endCellTable.column_append(strings[13], DataType.Double);
            endCellY = endCellTable.column_append(strings[90], DataType.Double);
            endCellValue = endCellTable.column_append(strings[32], DataType.Double);

            startCellTable.setName(strings[89]);
            startCellId = startCellTable.column_append(strings[26], DataType.Int);
            startCellRow = startCellTable.column_append(strings[39], DataType.Int);
            startCellGroupId = startCellTable.column_append(strings[34], DataType.Int);
            startCellFlag = startCellTable.column_append(strings[18], DataType.Int);
            startCellX = startCellTable.column_append(strings[72], DataType.Double);
            startCellY = startCellTable.column_append(strings[52], DataType.Double);
            startCellValue = startCellTable.column_append(strings[8], DataType.Double);

            return true;

        }
        catch (Exception e) {

            // Any failure is recorded in ExceptionMonitor and reported through errorMessage and
            // failed, and the false result stops execute.
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;

        }

    }

    /**
     *  Assign value of output path string to variable.
     *
     *  @return false, if errors encountered.
     */

    protected boolean resolveOutputPath() {

        try {

            // A missing parameter fails the action with a message instead of throwing.
            if (parameters.string_exists(strings[19]) == false) {

                errorMessage = strings[44];
                failed = true;
                return false;

            }

            baseDirectory = parameters.string_get(strings[60]);

            if (Tools_FileSystem.exists_path(baseDirectory) == false) {

                errorMessage = strings[25];
                failed = true;
                return false;

            }

            // The output path is the base directory with runName appended directly, so readRunName
            // must run first.
            outputDirectory = baseDirectory + "" + runName;

            // An existing output directory is rejected, so a run never writes into the results of
            // an earlier run.
            if (Tools_FileSystem.exists_path(outputDirectory)) {

                errorMessage = strings[67];
                failed = true;
                return false;

            }

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Assign value of run mode to variable.
     *
     *  @return false, if errors encountered.
     */

    protected boolean readRunMode() {

        try {

            if (parameters.string_exists(strings[63]) == false) {

                errorMessage = strings[1];
                failed = true;
                return false;

            }

            // The inner catch rethrows the same exception so that the outer handler records it.
            try {

                runMode = parameters.string_get(strings[63]);

                // Any value other than one accepted spelling, compared ignoring case, is replaced
                // by a fixed table entry, so runMode always ends as one of two values.
                if (runMode.equalsIgnoreCase(strings[22]) == false) {

                    runMode = strings[20];

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Assign value of grid cell size to converter.
     *
     *  @return false, if errors encountered.
     */

    protected boolean readGridSize() {

        try {

            if (parameters.string_exists(strings[71]) == false) {

                errorMessage = strings[40];
                failed = true;
                return false;

            }

            try {

                gridSize = parameters.string_get(strings[71]);

                // Same reduction as for the run mode: any value other than one accepted spelling
                // becomes a fixed entry.
                if (gridSize.equalsIgnoreCase(strings[6]) == false) {

                    gridSize = strings[88];

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

            // Pecos.gridSize turns the chosen name into a cell size, which is then applied to both
            // axes.
            double grid_size = Pecos.gridSize(gridSize);

            gridConverter.setBinSize(grid_size, grid_size);

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Assign value of input file to variable.
     *
     *  @return false, if errors encountered.
     */

    protected boolean readInputFile() {

        try {

            if (parameters.string_exists(strings[85]) == false) {

                errorMessage = strings[41];
                failed = true;
                return false;

            }

            inputFile = parameters.string_get(strings[27]);

            // Requires an existing file so that readDataFile can open it.
            if (Tools_FileSystem.exists_file(inputFile) == false) {

                errorMessage = strings[36];
                failed = true;
                return false;

            }

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Assign value of run name string to variable.
     *
     *  @return false, if errors encountered.
     */

    protected boolean readRunName() {

        try {

            if (parameters.string_exists(strings[45]) == false) {

                errorMessage = strings[7];
                failed = true;
                return false;

            }

            runName = parameters.string_get(strings[0]);

            // Names of zero or one character are rejected, so a run name has at least two
            // characters.
            if (runName.length() <= 1) {

                errorMessage = strings[80];
                failed = true;
                return false;

            }

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Import data file and create relational database.
     *
     *  @param   monitor  Object that monitors progress of action.
     *  @return false, if errors encountered.
     */

    @Override
    public boolean execute(
        IProgressMonitor monitor) {

        // The steps run in order and stop at the first false result; each step has already set
        // errorMessage and failed.
        try {

            if (readGridSize() == false) {

                return false;

            }

            if (readRunMode() == false) {

                return false;

            }

            if (readInputFile() == false) {

                return false;

            }

            if (readRunName() == false) {

                return false;

            }

            // Must follow readRunName because the output path is built from runName.
            if (resolveOutputPath() == false) {

                return false;

            }

            // Must follow resolveOutputPath because the trace subdirectory is created under
            // outputDirectory.
            if (createTables() == false) {

                return false;

            }

            // readDataFile only records its errors in ExceptionMonitor and returns nothing, so
            // execute goes on with whatever rows were read.
            readDataFile(monitor);

            String xmlSubdirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[16]);
            String catalogDirectory = Tools_FileSystem.confirmSubDirectoryExists(xmlSubdirectory, strings[11]);

            // Zone, section, node and point tables go directly under outputDirectory; the cell
            // tables go into the nested catalog directory.
            zoneTable.saveToPath(outputDirectory);
            sectionTable.saveToPath(outputDirectory);
            nodeTable.saveToPath(outputDirectory);
            pointTable.saveToPath(outputDirectory);

            startCellTable.saveToPath(catalogDirectory);
            endCellTable.saveToPath(catalogDirectory);

            String database = outputDirectory + strings[87];

            // The first database, beside the tables, gets the zone, section, node and point
            // tables; each table is created before its rows are exported.
            DatabaseConnection dbms = DriverAdapterFactory.createConfiguredAdapter(
                false,
                database);

            dbms.createTable(zoneTable);
            dbms.exportTable(zoneTable, 0);
            dbms.createTable(sectionTable);
            dbms.exportTable(sectionTable, 0);
            dbms.createTable(nodeTable);
            dbms.exportTable(nodeTable, 0);
            dbms.createTable(pointTable);
            dbms.exportTable(pointTable, 0);

            // A second database in the catalog directory holds the two cell tables.
            database = catalogDirectory + strings[48];

            dbms = DriverAdapterFactory.createConfiguredAdapter(false, database);

            // Times only the creation and export of the two cell tables; the elapsed milliseconds
            // are printed.
            long select_start_time = System.currentTimeMillis();

            dbms.createTable(startCellTable);
            dbms.exportTable(startCellTable, 0);
            dbms.createTable(endCellTable);
            dbms.exportTable(endCellTable, 0);

            long select_end_time = System.currentTimeMillis();

            System.out.println(strings[12] + Long.toString(select_end_time - select_start_time));

            // Runs after readDataFile because its lookups are built from the filled cell tables;
            // like readDataFile, it records errors without making execute fail.
            generateLinks(monitor);

            String gridFile = outputDirectory + strings[56];

            gridConverter.save(gridFile);

            // The summary records the grid size and run mode, the start and end cell counts and
            // exportedCount, plus the current time as text.
            ParameterTree summary = new ParameterTree();

            Date date = new Date();
            String dateString = date.toString();

            summary.string_put(strings[33], gridSize);
            summary.string_put(strings[70], runMode);
            summary.bool_put(strings[28], false);
            summary.bool_put(strings[58], true);
            summary.bool_put(strings[5], true);
            summary.int_put(strings[14], startCellTable.row_count());
            summary.int_put(strings[21], endCellTable.row_count());
            summary.int_put(strings[68], exportedCount);
            summary.string_put(strings[73], strings[69]);
            summary.string_put(strings[86], dateString);

            String runFile = outputDirectory + strings[82];

            summary.save(runFile);

            return true;

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;

            return false;

        }

    }

    /**
     *  Add a row to trace path table based on start and end cell IDs.
     *
     *  @param start_group_id  Group ID of start cell.
     *  @param start_row       Row of start cell.
     *  @param target_group_id Group ID of end cell.
     *  @param target_row      Row of end cell.
     */

    protected void linkCellPair(
        int start_group_id,
        int start_row,
        int target_group_id,
        int target_row) {

        try {

// Start cell must be in hash map
            if (sourceIdMap.containsKey(start_group_id, start_row) == false) {

                return;

            }

            if (targetIdMap.containsKey(target_group_id, target_row) == false) {

                return;

            }

// Retrieve row numbers of start and end cell

            int start_row_number = (Integer) sourceIdMap.get(start_group_id, start_row);
            // The map values are row indices into the cell tables, not cell IDs; the IDs are read
            // from those rows next.
            int target_row_number = (Integer) targetIdMap.get(target_group_id, target_row);

// Retrieve cell IDs from start and end cell tables

            int start_cell_id = startCellTable.getInt(start_row_number, startCellId);
            int target_cell_id = endCellTable.getInt(target_row_number, endCellId);

// Retrieve start and end cell coordinates

            double x1 = startCellTable.getDouble(start_row_number, startCellX);
            double y1 = startCellTable.getDouble(start_row_number, startCellY);

            double x2 = endCellTable.getDouble(target_row_number, endCellX);
            double y2 = endCellTable.getDouble(target_row_number, endCellY);

// Convert center of path to grid coordinates

            double center_x = 0.5 * (x1 + x2);
            double center_y = 0.5 * (y1 + y2);

            gridConverter.setWorldLocation(center_x, center_y);

            int grid_p = gridConverter.P;
            int grid_q = gridConverter.Q;

// Add new row to trace path table

            serialCounter++;

            // Counts records for this run; its value matches serialCounter minus 999.
            exportedCount++;

            int row_number = outputTable.row_increment();

            try {

                outputTable.putInt(row_number, recordId, serialCounter);
                outputTable.putInt(row_number, sourceCellId, start_cell_id);
                outputTable.putInt(row_number, targetCellId, target_cell_id);
                outputTable.putInt(row_number, gridP, grid_p);
                outputTable.putInt(row_number, gridQ, grid_q);
                // Distance is not computed here; every record gets -9999.0.
                outputTable.putFloat(row_number, distance, -9999.0F);

                // Flushes when the buffer reaches 5001 rows, then clears it to keep memory
                // bounded; rows left below that limit are flushed by generateLinks.
                if (outputTable.row_count() > 5000) {

                    traceTableWriter.appendTable(outputTable);
                    outputTable.row_clear(false);

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

        }
        catch (Exception e) {

            // A failure for one pair is recorded and that pair is dropped; linking continues with
            // the next pair.
            ExceptionMonitor.add(e);

        }

    }

    /**
     *  Create trace path records based on location of start and end cells.
     *
     *  @param   monitor  Object that monitors progress of action.
     */

    protected void generateLinks(
        IProgressMonitor monitor) {

        String[] flags = ImportFlags.current();

        try {

            monitor.setMessage_Level1(strings[84]);

            // Resets the counters so record IDs start at 1000 and exportedCount covers only this
            // run.
            serialCounter = 999;
            exportedCount = 0;

// Create lookup of start cell row numbers by (group ID, row number)

            int i = 0;

            // Indexes each start cell row by its (group ID, row) pair, so linkCellPair can look up
            // a cell from the keys it is given.
            try {

                while (true) {

                    if (i >= startCellTable.row_count()) {

                        // Resets i because the end cell loop reuses it and must start from row 0.
                        i = 0;
                        break;

                    }

                    int group_id = startCellTable.getInt(i, startCellGroupId);
                    int row_number = startCellTable.getInt(i, startCellRow);

                    sourceIdMap.put(new Integer(i), group_id, row_number);

                    i++;

                    if (flags != null) {

                        break;

                    }

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

// Create lookup of end cell row numbers by (group ID, row number)

            try {

                // Indexes the end cells the same way, so linkCellPair can find both ends of a
                // pair.
                while (true) {

                    if (i >= endCellTable.row_count()) {

                        i = 0;
                        // Resetting i again lets the zone loop below start at row 0.
                        break;

                    }

                    int group_id = endCellTable.getInt(i, endCellGroupId);
                    int row_number = endCellTable.getInt(i, endCellRow);

                    targetIdMap.put(new Integer(i), group_id, row_number);

                    i++;

                    if (flags != null) {

                        break;

                    }

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

// Process all zones

            boolean links_done = true;

            // For each zone, every section with the same group ID is linked cell by cell, so the
            // work grows with the number of zone columns times section rows.
            for (; i < zoneTable.row_count(); i++) {

                // Progress is the share of zones started: with 4 zones, zone index 1 reports 25
                // percent.
                double percent = 100.0 * i / zoneTable.row_count();
                monitor.setPercentDone(percent);

                int zone_group = zoneTable.getInt(i, zoneId);
                int zone_row = zoneTable.getInt(i, zoneRow);
                int zone_col_min = zoneTable.getInt(i, zoneColMin);
                int zone_col_max = zoneTable.getInt(i, zoneColMax);
                float zone_col_step_float = zoneTable.getFloat(i, zoneStep);

                // Steps are stored as floats; rounding and then raising to at least 1 keeps the
                // column loop moving. For example, 0.4 rounds to 0 and becomes 1.
                int zone_col_step = Math.round(zone_col_step_float);
                zone_col_step = Math.max(zone_col_step, 1);

                if (flags != null) {

                    links_done = false;
                    break;

                }

// Find the sections with the same group ID

                int j;

                // Scans all sections for each zone, so sections are matched by group ID and not by
                // their order in the file.
                for (j = 0; j < sectionTable.row_count(); j++) {

                    int section_group = sectionTable.getInt(j, sectionId);

                    if (section_group == zone_group) {

// Section belongs to zone

                        int section_row = sectionTable.getInt(j, sectionCol);
                        int section_row_min = sectionTable.getInt(j, sectionRowMin);
                        int section_row_max = sectionTable.getInt(j, sectionRowMax);
                        float section_row_step_float = sectionTable.getFloat(j, sectionStep);

                        int section_row_step = Math.round(section_row_step_float);
                        section_row_step = Math.max(section_row_step, 1);

// Now link each cell in zone with all cells in section

                        int k, l;

                        for (k = zone_col_min;
                                k <= zone_col_max;
                                k += zone_col_step) {

                            for (l = section_row_min;
                                    l <= section_row_max;
                                    l += section_row_step) {

                                // The zone's row value and the stepped column k form the start
                                // key, and the section's column value and the stepped row l form
                                // the end key. For example, zone row 3 with columns 0 to 4 step 2
                                // and section column 7 with rows 1 to 2 step 1 gives six pairs,
                                // from (3,0)-(7,1) up to (3,4)-(7,2).
                                linkCellPair(zone_row, k, section_row, l);

                            }

                        }

                    }

                }

                // Number of records made so far in this run: serialCounter starts at 999, so after
                // three links it is 1002 and the count is 3.
                int commitCount = serialCounter + 1 - 1000;

                String message = String.format(strings[4], commitCount);

                System.out.println(message);

                monitor.setMessage_Level2(message);

            }

            try {

                // Writes the last partial batch; then finishedAppending closes the writer and the
                // field is cleared.
                if (links_done && outputTable.row_count() > 0) {

                    traceTableWriter.appendTable(outputTable);
                    outputTable.row_clear(false);

                }

            }
            catch (Exception e) {

                throw passThrough(e);

            }

            traceTableWriter.finishedAppending(null);
            traceTableWriter = null;

            monitor.setMessage_Level1(strings[65]);

            // Builds a wrapper over the finished trace directory; the object is not stored.
            new TraceTable_Huge_Wrapper(traceTableDirectory);

        }
        catch (Exception e) {

            // Errors are only recorded here; execute is not told of them.
            ExceptionMonitor.add(e);

        }

    }

    /**
     *  Read data file and create database records.
     *
     *  @param   monitor  Object that monitors progress of action.
     */

    protected void readDataFile(IProgressMonitor monitor) {

        String[] flags = ImportFlags.current();

        try {

            // Reads line by line until the end of the file or until the inherited cancelled flag
            // is set.
            BufferedReader buffer = new BufferedReader(new FileReader(inputFile));
            String line = buffer.readLine();

// Cycle through each line

            int index;

            int row_number;
            int row;
            int col;
            float value;

            // Current zone and section group IDs. Zone and section rows take the most recent ID
            // line seen before them, or -9999 if none came first.
            int section_id = -9999;
            int zone_id = -9999;
            // The cell ID counters are incremented before use, so the first start cell and the
            // first end cell each get ID 1000; the two sequences are independent.
            int start_cell_id = 999;
            int end_cell_id = 999;

            while (line != null && cancelled == false) {

// Tokenize the line

                ArrayList<String> line_tokens = Tools_Strings.tokenizer(line);

                // Each line is checked against every record type by its first token, compared
                // ignoring case, and must have at least the stated number of tokens; shorter lines
                // are ignored. A token that fails to parse ends the whole read, because the
                // exception leaves this loop.
                parse_line:
                try {

                    // Node line: ID, row, column, value and type, stored as one node row.
                    if (line_tokens.size() >= 6
                        && line_tokens.get(0).equalsIgnoreCase(strings[77])) {

// Node

                        int id = Integer.parseInt(line_tokens.get(1));
                        int node_row = Integer.parseInt(line_tokens.get(2));
                        int node_col = Integer.parseInt(line_tokens.get(3));
                        float node_value = Float.parseFloat(line_tokens.get(4));
                        int node_type = Integer.parseInt(line_tokens.get(5));

                        row_number = nodeTable.row_increment();

                        nodeTable.putInt(row_number, nodeId, id);
                        nodeTable.putInt(row_number, nodeRow, node_row);
                        nodeTable.putInt(row_number, nodeCol, node_col);
                        nodeTable.putFloat(row_number, nodeValue, node_value);
                        nodeTable.putInt(row_number, nodeType, node_type);

                    }

                    // Point line: the same five fields as a node, plus a text label as the seventh
                    // token.
                    if (line_tokens.size() >= 7
                        && line_tokens.get(0).equalsIgnoreCase(strings[37])) {

// Point

                        int id = Integer.parseInt(line_tokens.get(1));
                        int point_row = Integer.parseInt(line_tokens.get(2));
                        int point_col = Integer.parseInt(line_tokens.get(3));
                        float point_value = Float.parseFloat(line_tokens.get(4));
                        int point_type = Integer.parseInt(line_tokens.get(5));
                        String point_label = line_tokens.get(6);

                        row_number = pointTable.row_increment();

                        pointTable.putInt(row_number, pointId, id);
                        pointTable.putInt(row_number, pointRow, point_row);
                        pointTable.putInt(row_number, pointCol, point_col);
                        pointTable.putFloat(row_number, pointValue, point_value);
                        pointTable.putInt(row_number, pointType, point_type);
                        pointTable.putString(row_number, pointLabel, point_label);

                    }

                    // An ID line sets the group that the following zone rows are stored under.
                    if (line_tokens.size() >= 2
                        && line_tokens.get(0).equalsIgnoreCase(strings[64])) {

// Zone ID

                        zone_id = Integer.parseInt(line_tokens.get(1));

                    }

                    // Zone line: row, first column, last column and column step. The variables are
                    // reused, so row_number here holds the last column.
                    if (line_tokens.size() >= 5
                        && line_tokens.get(0).equalsIgnoreCase(strings[15])) {

// Zone

                        row = Integer.parseInt(line_tokens.get(1));
                        col = Integer.parseInt(line_tokens.get(2));
                        row_number = Integer.parseInt(line_tokens.get(3));
                        value = Float.parseFloat(line_tokens.get(4));

                        index = zoneTable.row_increment();

                        zoneTable.putInt(index, zoneId, zone_id);
                        zoneTable.putInt(index, zoneRow, row);
                        zoneTable.putInt(index, zoneColMin, col);
                        zoneTable.putInt(index, zoneColMax, row_number);
                        zoneTable.putFloat(index, zoneStep, value);

                    }

                    // An ID line sets the group that the following section rows are stored under.
                    if (line_tokens.size() >= 2
                        && line_tokens.get(0).equalsIgnoreCase(strings[54])) {

// Section ID

                        section_id = Integer.parseInt(line_tokens.get(1));

                    }

                    // Section line: column, first row, last row and row step. Here row_number
                    // holds the first row and row holds the last.
                    if (line_tokens.size() >= 5
                        && line_tokens.get(0).equalsIgnoreCase(strings[76])) {

// Section

                        col = Integer.parseInt(line_tokens.get(1));
                        row_number = Integer.parseInt(line_tokens.get(2));
                        row = Integer.parseInt(line_tokens.get(3));
                        value = Float.parseFloat(line_tokens.get(4));

                        index = sectionTable.row_increment();

                        sectionTable.putInt(index, sectionId, section_id);
                        sectionTable.putInt(index, sectionCol, col);
                        sectionTable.putInt(index, sectionRowMin, row_number);
                        sectionTable.putInt(index, sectionRowMax, row);
                        sectionTable.putFloat(index, sectionStep, value);

                    }

                    if (line_tokens.size() >= 10
                        && line_tokens.get(0).equalsIgnoreCase(strings[10])) {

                        /*
                         *  End cell range
                         *  Fields:
                         *      1  Group ID
                         *      2  Start row
                         *      3  End row
                         *      4  Row step
                         *      5  Start X
                         *      6  Start Y
                         *      7  End X
                         *      8  End Y
                         *      9  Value
                         */

                        row = Integer.parseInt(line_tokens.get(1));
                        int row_start = Integer.parseInt(line_tokens.get(2));
                        int row_end = Integer.parseInt(line_tokens.get(3));
                        float row_step_float = Float.parseFloat(line_tokens.get(4));

                        // The step is rounded and raised to at least 1, as in generateLinks, so a
                        // step below 0.5 becomes 1.
                        int row_step = Math.round(row_step_float);
                        row_step = Math.max(row_step, 1);

                        double start_x = Double.parseDouble(line_tokens.get(5));
                        double start_y = Double.parseDouble(line_tokens.get(6));
                        double end_x = Double.parseDouble(line_tokens.get(7));
                        double end_y = Double.parseDouble(line_tokens.get(8));
                        double surface_value = Double.parseDouble(line_tokens.get(9));

                        double delta_x = 0.0;
                        double delta_y = 0.0;

                        // Coordinates are interpolated linearly per row. When the range is a
                        // single row or reversed, every cell gets the start position.
                        if (row_end > row_start) {

                            delta_x = (end_x - start_x) / (row_end - row_start);
                            delta_y = (end_y - start_y) / (row_end - row_start);

                        }

                        // Cell count by integer division: rows 10 to 20 step 4 give 1 + 10/4 = 3
                        // cells, at rows 10, 14 and 18; rows 10 to 8 step 4 give 1 + 0 = 1 cell;
                        // rows 10 to 5 step 1 give -4, so the loop makes no cells.
                        int iteration_needed = 1 + (row_end - row_start) / row_step;
                        int iteration_done;

                        for (iteration_done = 0;
                                iteration_done < iteration_needed;
                                iteration_done++) {

                            end_cell_id++;

                            int shot_row = row_start + iteration_done * row_step;

                            // The position follows the actual row, so with start x 0 and end x 100
                            // over rows 10 to 20, row 14 gets x 40.
                            double shot_x = start_x + delta_x * (shot_row - row_start);
                            double shot_y = start_y + delta_y * (shot_row - row_start);

                            index = endCellTable.row_increment();

                            try {

                                endCellTable.putInt(index, endCellId, end_cell_id);
                                endCellTable.putInt(index, endCellRow, shot_row);
                                // The group ID comes from the first field and is stored with each
                                // cell, so generateLinks can key the cell by (group, row).
                                endCellTable.putInt(index, endCellGroupId, row);
                                endCellTable.putInt(index, endCellFlag, 1);
                                endCellTable.putDouble(index, endCellX, shot_x);
                                endCellTable.putDouble(index, endCellY, shot_y);
                                endCellTable.putDouble(index, endCellValue, surface_value);

                            }
                            catch (Exception e) {

                                throw passThrough(e);

                            }

                            if (flags != null) {

                                break parse_line;

                            }

                        }

                    }

                    if (line_tokens.size() >= 10
                        && line_tokens.get(0).equalsIgnoreCase(strings[42])) {

                        /*
                         *  Start cell range
                         *  Fields:
                         *      1  Group ID
                         *      2  Start row
                         *      3  End row
                         *      4  Row step
                         *      5  Start X
                         *      6  Start Y
                         *      7  End X
                         *      8  End Y
                         *      9  Value
                         */

                        row = Integer.parseInt(line_tokens.get(1));
                        int row_start = Integer.parseInt(line_tokens.get(2));
                        int row_end = Integer.parseInt(line_tokens.get(3));
                        float row_step_float = Float.parseFloat(line_tokens.get(4));

                        // Start cell ranges are expanded exactly like end cell ranges, but they
                        // write to startCellTable and use the start ID counter.
                        int row_step = Math.round(row_step_float);
                        row_step = Math.max(row_step, 1);

                        double start_x = Double.parseDouble(line_tokens.get(5));
                        double start_y = Double.parseDouble(line_tokens.get(6));
                        double end_x = Double.parseDouble(line_tokens.get(7));
                        double end_y = Double.parseDouble(line_tokens.get(8));
                        double surface_value = Double.parseDouble(line_tokens.get(9));

                        double delta_x = 0.0;
                        double delta_y = 0.0;

                        if (row_end > row_start) {

                            delta_x = (end_x - start_x) / (row_end - row_start);
                            delta_y = (end_y - start_y) / (row_end - row_start);

                        }

                        // Same count rule as for end cells: a reversed range whose span exceeds
                        // the step produces no start cells.
                        int iteration_needed = 1 + (row_end - row_start) / row_step;
                        int iteration_done;

                        for (iteration_done = 0;
                                iteration_done < iteration_needed;
                                iteration_done++) {

                            start_cell_id++;

                            int shot_row = row_start + iteration_done * row_step;

                            double shot_x = start_x + delta_x * (shot_row - row_start);
                            double shot_y = start_y + delta_y * (shot_row - row_start);

                            index = startCellTable.row_increment();

                            try {

                                startCellTable.putInt(index, startCellId, start_cell_id);
                                startCellTable.putInt(index, startCellRow, shot_row);
                                startCellTable.putInt(index, startCellGroupId, row);
                                startCellTable.putInt(index, startCellFlag, 1);
                                startCellTable.putDouble(index, startCellX, shot_x);
                                startCellTable.putDouble(index, startCellY, shot_y);
                                startCellTable.putDouble(index, startCellValue, surface_value);

                            }
                            catch (Exception e) {

                                throw passThrough(e);

                            }

                            if (flags != null) {

                                break parse_line;

                            }

                        }

                    }

                    // The next line is read only at the end of the try, after every record type
                    // has been checked.
                    line = buffer.readLine();

                }
                catch (Exception e) {

                    throw passThrough(e);

                }

                if (flags != null) {

                    break;

                }

            }

            buffer.close();

        }
        catch (Exception e) {

            ExceptionMonitor.add(e);

        }

    }

    /**
     * Returns the exception unchanged, so a catch block can rethrow it as it is and hand it to the
     * enclosing handler.
     */
    private static Exception passThrough(Exception e) {

        return e;

    }

}
