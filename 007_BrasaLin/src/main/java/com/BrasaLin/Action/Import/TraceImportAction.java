/*
 * Imports trace text files named in the action's parameters into one output project made of an
 * in-memory point table, station table and file table, a large on-disk trace table, a database, a
 * grid file and a configuration file. execute reads and checks the parameters in a fixed order
 * (grid size, model type, file list, project name, paths), creates the output directory and the
 * tables, and then calls importFile once for each listed file. importFile tokenizes each line.
 * Point lines update the running point position, and record lines add a station row once per
 * station id and stage one trace row, placed in a grid cell at the midpoint between the station
 * and the last point. Staged rows are flushed into the trace table in batches, and execute then
 * writes the tables to the database, derives extra columns with SQL, and saves the grid and
 * configuration.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the parameter values, the four tables and the counters that importFile shares across
 * calls, so one instance handles one import run; every lookupStrings index names a table, column,
 * parameter key, message or SQL format string.
 */
public class TraceImportAction extends ActionBase
{


    /**
     * Set by loadPaths from the parameters; later used as the parent of the output directory.
     */
    protected String baseDirectory = "";
    protected String projectName = "";
    protected String outputDirectory = "";
    protected String traceDirectory = "";
    /**
     * Filled by loadFileList; never empty once that method returns true.
     */
    protected ArrayList<String> fileList = null;
    protected String gridSizeName = "";
    protected String modelType = "";
    /**
     * Bin size is set in loadGridSize; importFile calls setWorldLocation and then reads the P and
     * Q fields as the grid cell indices.
     */
    protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

    protected Table_Abstract pointTable = new Table_Memory();
    protected HashMap_Integer indexMap = new HashMap_Integer();

    /**
     * Column indexes returned by column_append in initTables; they are valid only after initTables
     * has run.
     */
    protected int pointSeqColumn;
    protected int pointSourceIdColumn;
    protected int fileIndexColumn;
    protected int sourceTypeColumn;
    protected int pointXColumn;
    protected int pointYColumn;
    protected int pointValueAColumn;
    protected int pointValueBColumn;
    protected int pointValueCColumn;


    protected Table_Abstract stationTable = new Table_Memory();
    /**
     * Maps a station id to its row in stationTable, so each station id gets exactly one row,
     * keeping the coordinates of its first record line.
     */
    protected HashMap_Integer stationIndexMap = new HashMap_Integer();

    protected int stationIdColumn;
    protected int stationKeyColumn;
    protected int stationTypeColumn;
    protected int stationFlagColumn;
    protected int stationXColumn;
    protected int stationYColumn;
    protected int stationZColumn;

    /**
     * One row per listed file that exists on disk, holding its fileCount number, bare name and
     * parent directory.
     */
    protected Table_Abstract fileTable = new Table_Memory();

    protected int fileIndexFieldColumn;
    protected int fileNameColumn;
    protected int filePathColumn;


    /**
     * Staging buffer for trace rows and also the column layout handed to the trace table; rows are
     * moved into traceTable once the count exceeds 5000 and at the end of each file.
     */
    protected Table_Abstract recordTable = new Table_Memory();

    protected int recordZeroColumn;
    protected int recordSeqColumn;
    protected int recordFileColumn;
    protected int recordPointColumn;
    protected int recordStationColumn;
    protected int recordGridXColumn;
    protected int recordGridYColumn;
    protected int recordValueColumn;


    /**
     * Counts record lines whose row was staged; shown in progress messages and saved in the
     * configuration.
     */
    protected int importedCount = 0;

    /**
     * Created in initTables and set to null by execute after the file loop, so importFile must
     * only run between those two points.
     */
    protected TraceTable_Huge traceTable;

    /**
     * Point sequence of the most recent point line; each trace row stores it, so records before
     * any point line carry the -999999 sentinel set in execute.
     */
    protected int lastPointSeq;

    /**
     * Position of the most recent point line, used for the midpoint that picks a record's grid
     * cell.
     */
    protected double lastX;
    protected double lastY;

    /**
     * Counters start at 999 and are incremented before each use, so the first file, record and
     * point are numbered 1000.
     */
    protected int fileCount = 999;
    protected int recordSeq = 999;
    protected int pointCount = 999;

    /**
     * Filled once by the static initializer; read only by index afterwards.
     */
    private static final String[] lookupStrings;


    // decodes the string table
    //
    static
    {
        // Rebuilds the string table from a packed string in two passes over a data string, where
        // each chunk is preceded by one char giving its length, and each char of a chunk is XORed
        // with a pass key combined with a mask chosen by char position modulo 7; every decoded
        // chunk is interned and appended to decoded in order.
        String[] decoded = new String[96];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0014';
        int position = -1;
        // Each pass of this loop handles one chunk; the position is moved past the length char
        // before the chunk is cut out.
        outer: while (true)
        {
            int key = 79;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                // A stage of -1 marks the first pass (key 79) and 0 marks the second pass (key 6);
                // it decides what happens after a chunk is done.
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true)
                {
                    // All chars of the chunk are transformed, so the chunk is stored and the next
                    // one is chosen.
                    if (charCount <= charIndex)
                    {
                        String value = new String(chars).intern();
                        switch (currentStage)
                        {
                            // Second pass: after its last chunk the array becomes lookupStrings
                            // and the initializer ends.
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                lookupStrings = decoded;
                                break outer;
                            // First pass: go on to the next chunk, or, after the last one, load
                            // the second pass's data and restart the position.
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = ""
                                        .length();
                                chunkLength = '!';
                                position = -1;
                                break;
                        }
                        // Starts the second pass with its own key; breaking out of the char loop
                        // makes the middle loop pick up the new chunk with currentStage 0.
                        key = 6;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    // The mask repeats every seven chars, so chars at index 0, 7, 14 and so on
                    // share one mask value.
                    switch (charIndex % 7)
                    {
                        case 0:
                            mask = 123;
                            break;
                        case 1:
                            mask = 16;
                            break;
                        case 2:
                            mask = 91;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 119;
                            break;
                        case 5:
                            mask = 113;
                            break;
                        default:
                            mask = 120;
                            break;
                    }
                    // XOR with key ^ mask is undone by applying the same XOR again.
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }




    /**
     * Sets the display name from the string table and the action flags used by ActionBase.
     */
    public TraceImportAction()
    {
        actionName = lookupStrings[95];
        actionFlags = 1024;
    }


    @Override
    protected void reset()
    {
        // nothing to reset for this action
    }


    /**
     * Defines the columns of all four tables and creates the trace table; it must run after
     * execute has set outputDirectory, because the trace subdirectory is created under it. Any
     * exception is logged, stored in errorMessage and reported as false.
     */
    protected boolean initTables()
    {
        try
        {
            // files table
            //  -- fileTable
            // fileIndex, fileName, filePath

            fileTable.setName(lookupStrings[62]);

            fileIndexFieldColumn = fileTable.column_append(lookupStrings[69],  DataType.Int);
            fileNameColumn = fileTable.column_append(lookupStrings[74], DataType.Text);
            filePathColumn = fileTable.column_append(lookupStrings[40], DataType.Text);


            // trace record table
            //  -- recordTable


            recordTable.setName(lookupStrings[56]);

            recordZeroColumn = recordTable.column_append(lookupStrings[54], DataType.Int);
            recordSeqColumn = recordTable.column_append(lookupStrings[18], DataType.Int);
            recordFileColumn = recordTable.column_append(lookupStrings[60], DataType.Int);
            recordPointColumn = recordTable.column_append(lookupStrings[55], DataType.Int);
            recordStationColumn = recordTable.column_append(lookupStrings[30], DataType.Int);
            recordGridXColumn = recordTable.column_append(lookupStrings[23], DataType.Int);
            recordGridYColumn = recordTable.column_append(lookupStrings[19], DataType.Int);
            recordValueColumn = recordTable.column_append(lookupStrings[68], DataType.Float);


            // Creates the trace subdirectory if needed and keeps the path it returns, which is
            // later passed to TraceTable_Huge_Wrapper.
            traceDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, lookupStrings[50]);

            // recordTable is passed before any rows exist, so the trace table takes its column
            // layout from it.
            traceTable = new TraceTable_Huge(traceDirectory, lookupStrings[16], recordTable, 8);


            // station table
            //  -- stationTable



            stationTable.setName(lookupStrings[4]);

            stationIdColumn = stationTable.column_append(lookupStrings[13], DataType.Int);
            stationKeyColumn = stationTable.column_append(lookupStrings[77], DataType.Int);
            stationTypeColumn = stationTable.column_append(lookupStrings[33], DataType.Int);
            stationFlagColumn = stationTable.column_append(lookupStrings[10], DataType.Int);
            stationXColumn = stationTable.column_append(lookupStrings[87], DataType.Double);
            stationYColumn = stationTable.column_append(lookupStrings[17], DataType.Double);
            stationZColumn = stationTable.column_append(lookupStrings[5], DataType.Double);



            // point (source) table
            //  -- pointTable



            pointTable.setName(lookupStrings[85]);

            pointSeqColumn = pointTable.column_append(lookupStrings[64], DataType.Int);
            pointSourceIdColumn = pointTable.column_append(lookupStrings[42], DataType.Int);
            fileIndexColumn = pointTable.column_append(lookupStrings[73], DataType.Int);
            sourceTypeColumn = pointTable.column_append(lookupStrings[88], DataType.Int);
            pointXColumn = pointTable.column_append(lookupStrings[35], DataType.Double);
            pointYColumn = pointTable.column_append(lookupStrings[25], DataType.Double);
            pointValueAColumn = pointTable.column_append(lookupStrings[61],  DataType.Double);
            pointValueBColumn = pointTable.column_append(lookupStrings[43],  DataType.Double);
            pointValueCColumn = pointTable.column_append(lookupStrings[92],  DataType.Double);


            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Requires the model type parameter; a value that matches lookupStrings[9] ignoring case is
     * kept as typed, and any other value is replaced by lookupStrings[75], so only those two
     * spellings can reach the configuration.
     */
    protected boolean loadModelType()
    {
        try
        {
            if (!this.parameters.string_exists(lookupStrings[49]))
            {
                errorMessage = lookupStrings[81];
                errorOccurred = true;
                return false;
            }


            try
            {
                // get model type name
                //
                modelType = this.parameters.string_get(lookupStrings[49]);

                if (!modelType.equalsIgnoreCase(lookupStrings[9]))
                {
                    modelType = lookupStrings[75];
                }
            }
            catch (Exception exception)
            {
                // wrapException returns the same exception, so this rethrow lands in the outer
                // catch below.
                throw wrapException(exception);
            }


            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Reads the grid size name, normalizes it in the same way as loadModelType, and turns it into
     * a bin size through Pecos.gridSize.
     */
    protected boolean loadGridSize()
    {
        try
        {
            if (!this.parameters.string_exists(lookupStrings[20]))
            {
                errorMessage = lookupStrings[12];
                errorOccurred = true;
                return false;
            }


            try
            {
                // get grid bin Size name
                //
                gridSizeName = this.parameters.string_get(lookupStrings[80]);

                // Any name other than lookupStrings[32] (ignoring case) is replaced by the default
                // name lookupStrings[65].
                if (!gridSizeName.equalsIgnoreCase(lookupStrings[32]))
                {
                    gridSizeName = lookupStrings[65];
                }
            }
            catch (Exception exception)
            {
                throw wrapException(exception);
            }


            double binSize = Pecos.gridSize(gridSizeName);

            // The same size is used on both axes, so grid cells are square.
            gridConverter.setBinSize(binSize, binSize);


            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Loads the list of input paths; a missing parameter and an empty list both fail with their
     * own messages.
     */
    protected boolean loadFileList()
    {
        try
        {
            if (!this.parameters.stringList_exists(lookupStrings[84]))
            {
                errorMessage = lookupStrings[48];
                errorOccurred = true;
                return false;
            }


            fileList = this.parameters.stringList_get(lookupStrings[62]);

            if (fileList.size() < 1)
            {
                errorMessage = lookupStrings[63];
                errorOccurred = true;
                return false;
            }


            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Builds outputDirectory from baseDirectory and projectName, so loadProjectName must succeed
     * first; it fails when the base directory does not exist or when either derived path already
     * exists.
     */
    protected boolean loadPaths()
    {
        try
        {
            if (!this.parameters.string_exists(lookupStrings[24]))
            {
                errorMessage = lookupStrings[78];
                errorOccurred = true;
                return false;
            }


            baseDirectory = this.parameters.string_get(lookupStrings[39]);

            if (!Tools_FileSystem.exists_path(baseDirectory))
            {
                errorMessage = lookupStrings[79];
                errorOccurred = true;
                return false;
            }


            // The parts are joined with no separator, so baseDirectory is expected to end with its
            // own path separator.
            String rawdataDir = baseDirectory + "" + projectName;

            outputDirectory = baseDirectory + "" + projectName + lookupStrings[3];


            if (Tools_FileSystem.exists_path(outputDirectory))
            {
                errorMessage = lookupStrings[28];
                errorOccurred = true;
                return false;
            }


           if (Tools_FileSystem.exists_path(rawdataDir))
            {
                errorMessage = lookupStrings[57];
                errorOccurred = true;
                return false;
            }


            // normal return
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Reads the project name and rejects names of zero or one character.
     */
    protected boolean loadProjectName()
    {
        try
        {
            if (!this.parameters.string_exists(lookupStrings[59]))
            {
                errorMessage = lookupStrings[72];
                errorOccurred = true;
                return false;
            }


            projectName = this.parameters.string_get(lookupStrings[8]);

            if (projectName.length() <= 1)
            {
                errorMessage = lookupStrings[71];
                errorOccurred = true;
                return false;
            }


            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }


    /**
     * Runs the whole import and returns false at the first step that fails, with errorMessage set
     * by that step; the parameter loaders run in this order because loadPaths needs projectName.
     */
    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        // When this returns null, the file loop stops before the first file and the trace table is
        // not finished.
        RefractionProject[] counter = ImportContext.Projects.current();
        try
        {
            String databaseDriver = lookupStrings[11];


            // The driver is stored application-wide before any table or database work starts, and
            // it is also written to the configuration.
            SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);




            if (!loadGridSize())
            {
                return false;
            }


            if (!loadModelType())
            {
                return false;
            }



            if (!loadFileList())
            {
                return false;
            }


            if (!loadProjectName())
            {
                return false;
            }


            if (!loadPaths())
            {
                return false;
            }


            // concat the append name
            //
            String outputName = projectName + lookupStrings[53];


            // new output directory stuff
            //
            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(baseDirectory, outputName);




            if (!initTables())
            {
                return false;
            }


            // loop thru all the files and import
            //
            lastPointSeq = -999999;
            lastX = -999999.0;
            lastY = -999999.0;
            // Increments only for files attempted while not cancelled, including files that turn
            // out to be missing, whereas fileCount increments only for existing files; if the
            // first listed file is missing, the next one gets fileIndex 1001 in pointTable but
            // fileCount 1000 in the file and trace tables.
            int fileIndex = 999;


            // loop thru file list and import
            //
            boolean interrupted = false;

            for (String filename : fileList)
            {
                if (counter == null)
                {
                    interrupted = true;
                    break;
                }

                // remaining files are skipped once cancelled
                //
                if (!cancelled)
                {
                    // import current file
                    //
                    fileIndex++;
                    importFile(fileIndex, filename, progressMonitor);
                }
            }


            // finish the rawData for this table
            //
            if (!interrupted)
            {
                // Completes the trace table only when the loop ran normally; the reference is
                // dropped right after either way.
                traceTable.finishedAppending(null);
            }


            // nullify the pointer just in case
            //
            traceTable = null;


            // update monitor
            //
            progressMonitor.setMessage_Level1(lookupStrings[66]);

            // The new wrapper is not kept, so only what its constructor does to traceDirectory
            // matters.
            new TraceTable_Huge_Wrapper(traceDirectory);



            // update monitor
            //
            progressMonitor.setMessage_Level1(lookupStrings[6]);


            // save all to database


            String metadataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, lookupStrings[76]);

            String emt_saveDir = Tools_FileSystem.confirmSubDirectoryExists(metadataDirectory, lookupStrings[90]);


            // The file table is also written as a table file in the output directory, apart from
            // the database copy.
            fileTable.saveToPath(outputDirectory);

            String emtdbFilename = emt_saveDir + "" + lookupStrings[44];

            // Creates the database file that receives the point, station and file tables.
            Database openDb = JdbcTools.createDefault(false, emtdbFilename);

            // The time spent creating and writing the three tables is printed to standard output.
            long ms1 = System.currentTimeMillis();

            // Each table is created first and then written from row 0, so every in-memory row is
            // copied.
            openDb.createTable(pointTable);
            openDb.writeTable(pointTable, 0);
            openDb.createTable(stationTable);
            openDb.writeTable(stationTable, 0);
            openDb.createTable(fileTable);
            openDb.writeTable(fileTable, 0);

            long ms2 = System.currentTimeMillis();
            long ms3 = ms2 - ms1;

            System.out.println(lookupStrings[70] + Long.toString( ms3 ) );


            // Adds the same Bool column to two tables and fills it through a formatted SQL
            // statement for each table.
            openDb.addColumn(lookupStrings[51], lookupStrings[21], DataType.Bool);
            openDb.executeSql(String.format(lookupStrings[22], lookupStrings[21]));


            openDb.addColumn(lookupStrings[14], lookupStrings[21], DataType.Bool);
            openDb.executeSql(String.format(lookupStrings[34], lookupStrings[21]));




            // Adds Double columns whose values are computed by SQL from the value A, X and Y
            // columns of the point table, since lookupStrings[61], [35] and [25] are those column
            // names in initTables.
            openDb.addColumn(lookupStrings[51], lookupStrings[7], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[52], lookupStrings[1], lookupStrings[61]));


            openDb.addColumn(lookupStrings[51], lookupStrings[89], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[2], lookupStrings[82], lookupStrings[35]));

            openDb.addColumn(lookupStrings[51], lookupStrings[41], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[2], lookupStrings[15], lookupStrings[25]));



            // Repeats the derived Double columns on the second table, using that table's own
            // format string.
            openDb.addColumn(lookupStrings[14], lookupStrings[1], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[67], lookupStrings[1], lookupStrings[61]));


            openDb.addColumn(lookupStrings[14], lookupStrings[82], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[38], lookupStrings[82], lookupStrings[35]));

            openDb.addColumn(lookupStrings[14], lookupStrings[15], DataType.Double);
            openDb.executeSql(String.format(lookupStrings[38], lookupStrings[15], lookupStrings[25]));




            // Saves the grid converter with its bin size so later steps can map world positions to
            // the same cells.
            String gridFile = outputDirectory + "" + lookupStrings[0];

            gridConverter.save(gridFile);


            // Records the run's settings, three fixed flags, the point, station and trace counts
            // and the creation time, as formatted by Date.toString.
            ParameterTree configuration = new ParameterTree();

            Date current = new Date();
            String currentDateTime = current.toString();


            configuration.string_put(lookupStrings[91], databaseDriver);
            configuration.string_put(lookupStrings[80], gridSizeName);
            configuration.string_put(lookupStrings[86], modelType);


            configuration.bool_put(lookupStrings[31], false);
            configuration.bool_put(lookupStrings[36], true);
            configuration.bool_put(lookupStrings[26], true);

            configuration.int_put(lookupStrings[47], pointTable.row_count());
            configuration.int_put(lookupStrings[83], stationTable.row_count());
            configuration.int_put(lookupStrings[27], importedCount);



            configuration.string_put(lookupStrings[45], lookupStrings[37]);
            configuration.string_put(lookupStrings[58], currentDateTime);


            String configFilename = outputDirectory + "" + lookupStrings[93];

            configuration.save(configFilename);


            // The database stays open until all derived columns and the configuration are written.
            openDb.close();
            openDb = null;

            System.gc();

            // normal return
            return true;
        }
        catch (Exception e)
        {
            // Any failure is logged and reported through errorMessage; files already written stay
            // on disk.
            ExceptionMonitor.add(e);

            this.errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }



    /**
     * Imports one text file into the shared tables; a path that does not exist is skipped without
     * a file row. Any exception, including a number that fails to parse, is logged here and ends
     * this file only, so execute goes on with the next file and errorOccurred stays unset.
     */
    protected void importFile(int fileIndex, String filename, IProgressMonitor progressMonitor)
    {


        RefractionProject[] counter = ImportContext.Projects.current();
        try
        {
            // next file to read
            //
            if (!Tools_FileSystem.exists_file(filename))
            {
                return;
            }


            String fileNameString = Tools_FileSystem.convertToUnixFileName(filename);
            File inputFile = new File(fileNameString);

            // fileCount is the number stored in the file table and in each trace row of this file.
            fileCount++;
            int f_row = fileTable.row_increment();

            fileTable.putInt(f_row, fileIndexFieldColumn, fileCount);
            fileTable.putString(f_row, fileNameColumn, inputFile.getName() );
            fileTable.putString(f_row, filePathColumn, inputFile.getParent()  );


            // open file stream
            //
            String shotString = lookupStrings[46];
            // Keywords for the two line kinds; each is compared with the first token ignoring
            // case.
            String recString = lookupStrings[29];


            BufferedReader buffReader = new BufferedReader(new FileReader(filename));
            String nextLine = buffReader.readLine();

            // A value of -1 means the line loop ended on its own or through cancel, so every
            // staged row is flushed; 1 or 0 is set when the context is null, flushing only when
            // cancel is also set.
            int pendingRows = -1;


            // process all lines
            //
            while (nextLine != null)
            {
                if (counter == null)
                {
                    pendingRows = cancelled ? 1 : 0;
                    break;
                }

                // On cancel the rest of the file is not read, but the rows staged so far are still
                // flushed below.
                if (cancelled)
                {
                    break;
                }


                try
                {
                    ArrayList<String> lineWords = Tools_Strings.tokenizer(nextLine);


                    // A point line needs at least seven tokens: keyword, source id, x, y and three
                    // values; shorter lines are ignored.
                    if (lineWords.size() >= 7)
                    {
                        if (lineWords.get(0).equalsIgnoreCase(shotString))
                        {
                            // Incremented before use, so the first point line of the run gets
                            // 1000, and later records point back to it through lastPointSeq.
                            pointCount++;

                            lastPointSeq = pointCount;

                            int sourceId = Integer.parseInt(lineWords.get(1));
                            lastX = Double.parseDouble(lineWords.get(2));
                            lastY = Double.parseDouble(lineWords.get(3));

                            double value1 = Double.parseDouble(lineWords.get(4));
                            double value2 = Double.parseDouble(lineWords.get(5));
                            double value3 = Double.parseDouble(lineWords.get(6));


                            int row = pointTable.row_increment();

                            pointTable.putInt(row, pointSeqColumn, pointCount);
                            pointTable.putInt(row, pointSourceIdColumn, sourceId);
                            pointTable.putInt(row, fileIndexColumn, fileIndex);
                            // Every point row gets source type 1.
                            pointTable.putInt(row, sourceTypeColumn, 1);
                            pointTable.putDouble(row, pointXColumn, lastX);
                            pointTable.putDouble(row, pointYColumn, lastY);
                            pointTable.putDouble(row,  pointValueAColumn, value1);
                            pointTable.putDouble(row,  pointValueBColumn, value2);
                            pointTable.putDouble(row,  pointValueCColumn, value3);


                            // update monitor
                            //
                            String monitorMessage = String.format(lookupStrings[94], importedCount, pointTable.row_count(), stationTable.row_count());

                            progressMonitor.setMessage_Level1(monitorMessage);
                        }
                    }


                    // A record line needs at least six tokens: keyword, station id, x, y, z and
                    // the trace value; both line kinds are checked for every line.
                    if (lineWords.size() >= 6)
                    {
                        if (lineWords.get(0).equalsIgnoreCase(recString))
                        {
                            int stationId = Integer.parseInt(lineWords.get(1));

                            double x = Double.parseDouble(lineWords.get(2));
                            double y = Double.parseDouble(lineWords.get(3));
                            double z = Double.parseDouble(lineWords.get(4));

                            double traceValue = Double.parseDouble(lineWords.get(5));


                            // add to the proper tables
                            // stn table and input trace table
                            //
                            if (!stationIndexMap.containsKey(stationId))
                            {
                                // new station found !
                                // add to table !


                                int s_row = stationTable.row_increment();

                                stationTable.putInt(s_row, stationIdColumn, stationId);
                                stationTable.putInt(s_row, stationKeyColumn, stationId);
                                stationTable.putInt(s_row, stationTypeColumn, 1);
                                stationTable.putInt(s_row, stationFlagColumn, 1);
                                stationTable.putDouble(s_row, stationXColumn, x);
                                stationTable.putDouble(s_row, stationYColumn, y);
                                stationTable.putDouble(s_row, stationZColumn, z);


                                // update the index map !!
                                //
                                stationIndexMap.put(stationId, s_row);
                            }


                            // compute location in the grid !!
                            //
                            double x1 = 0.5 * (x + lastX);
                            double y1 = 0.5 * (y + lastY);

                            gridConverter.setWorldLocation(x1, y1);


                            // P and Q are read right after setWorldLocation, which sets them for
                            // the given location.
                            int gridX = gridConverter.P;
                            int gridY = gridConverter.Q;


                            recordSeq++;


                            // insert into the trace table database
                            //
                            int row2 = recordTable.row_increment();

                            try
                            {
                                // The first column always holds 0; the file column holds
                                // fileCount, not the fileIndex that pointTable stores.
                                recordTable.putInt(row2, recordZeroColumn, 0);
                                recordTable.putInt(row2, recordSeqColumn, recordSeq);
                                recordTable.putInt(row2, recordFileColumn, fileCount);
                                recordTable.putInt(row2, recordPointColumn, lastPointSeq);
                                recordTable.putInt(row2, recordStationColumn, stationId);
                                recordTable.putInt(row2, recordGridXColumn, gridX);
                                recordTable.putInt(row2, recordGridYColumn, gridY);
                                // The trace value is stored as a float, losing precision beyond
                                // float range and digits.
                                recordTable.putFloat(row2, recordValueColumn, (float)traceValue);

                                // Flushes once the buffer passes 5000 rows, that is at the 5001st
                                // row, which keeps memory bounded for large files.
                                if (recordTable.row_count() > 5000)
                                {
                                    // add to trace table
                                    // clear the temparary table
                                    //
                                    traceTable.appendTable(recordTable);
                                    recordTable.row_clear(false);
                                }
                            }
                            catch (Exception proc_ex)
                            {
                                throw wrapException(proc_ex);
                            }


                            // Counted only after the row was staged without error.
                            importedCount++;
                        }
                    }

                }
                catch (Exception exception1)
                {
                    // A parse or table error ends the line loop, and rows staged for this file are
                    // left in recordTable and go out with the next flush.
                    throw wrapException(exception1);
                }


                // get next line
                //
                nextLine = buffReader.readLine();
            }

            // Loop finished normally or by cancel: flush whatever is still staged, if anything.
            if (pendingRows < 0)
            {
                pendingRows = recordTable.row_count();
            }


            // clean up if needed !
            //
            try
            {
                // Skipping the flush when nothing is staged avoids appending an empty table.
                if (pendingRows > 0)
                {
                    // add to trace table
                    // clear the temparary table
                    //
                    traceTable.appendTable(recordTable);
                    recordTable.row_clear(false);
                }
            }
            catch (Exception proc_ex)
            {
                throw wrapException(proc_ex);
            }


            buffReader.close();
        }
        catch (Exception e)
        {
            // Errors are only logged, so the caller cannot tell that a file was partly imported.
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Returns its argument unchanged, so rethrowing it keeps the original exception type and
     * message.
     */
    private static Exception wrapException(Exception e)
    {
        return e;
    }

}
