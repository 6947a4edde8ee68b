/*
 * Reads a line-based text file of point, label, cell, segment, origin and destination records into
 * in-memory tables, then pairs origins with destinations to build trace rows binned by their
 * midpoint. execute drives the whole run: it reads and checks the grid size, mode, input file and
 * suffix from the parameter tree, refuses an existing output directory, creates the tables, loads
 * the file, saves the tables to disk and to two databases, writes the traces in batches through a
 * TraceTable_Huge, and saves the grid and a summary parameter file. Column handles, id counters
 * and the two row indexes are instance state shared by these steps, so the steps must run in that
 * order. Every phrase, such as a parameter key, column name, file name or record keyword, comes
 * from a dictionary built once when the class loads.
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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class used to import trace layout information from a text file
 * into PECOS tables.
 *
 */
public class TraceImporter extends ActionBase
{

    /**
     * Path name of the input directory.
     */
    protected String inputPath = "";

    /**
     * Suffix appended to the input path to form the output directory.
     */
    protected String suffix = "";

    /**
     * Path name for the database directory to be created.
     */
    protected String outputDir = "";

    /**
     * Path name for the trace tables to be created.
     */
    protected String traceDir = "";

    /**
     * Path name for the input file to be processed.
     */
    protected String inputFile = null;

    /**
     * Name of the bin grid to generate within the project database.
     */
    protected String gridName = "";

    /**
     * Mode used to generate trace -- useful for documentation only.
     */
    protected String mode = "";

    /**
     * Grid used to bin the trace midpoints.
     */
    protected Grid3D_Conversion grid = new Grid3D_Conversion();

    /**
     * Pointing to point records collected from the input file.
     */
    protected Table_Abstract   pointTable = new Table_Memory();

    /**
     * Handle for table pointId column.
     */
    protected int       pointId;

    /**
     * Handle for table pointRow column.
     */
    protected int       pointRow;

    /**
     * Handle for table pointCol column.
     */
    protected int       pointCol;

    /**
     * Handle for table pointValue column.
     */
    protected int       pointValue;

    /**
     * Handle for table pointFlag column.
     */
    protected int       pointFlag;

    /**
     * Pointing to point label records collected from the input file.
     */
    protected Table_Abstract   pointLabelTable = new Table_Memory();

    /**
     * Handle for table labelId column.
     */
    protected int       labelId;

    /**
     * Handle for table labelRow column.
     */
    protected int       labelRow;

    /**
     * Handle for table labelCol column.
     */
    protected int       labelCol;

    /**
     * Handle for table labelValue column.
     */
    protected int       labelValue;

    /**
     * Handle for table labelFlag column.
     */
    protected int       labelFlag;

    /**
     * Handle for table labelText column.
     */
    protected int       labelText;

    /**
     * Pointing to source/geophone grouping records collected from the input file.
     */
    protected Table_Abstract   segmentTable = new Table_Memory();

    /**
     * Handle for table segId column.
     */
    protected int       segId;

    /**
     * Handle for table segRow column.
     */
    protected int       segRow;

    /**
     * Handle for table segColMin column.
     */
    protected int       segColMin;

    /**
     * Handle for table segColMax column.
     */
    protected int       segColMax;

    /**
     * Handle for table segWeight column.
     */
    protected int       segWeight;

    /**
     * Pointing to cell/bintrace prescription records collected from the input file.
     */
    protected Table_Abstract   cellTable = new Table_Memory();

    /**
     * Handle for table cellGroup column.
     */
    protected int       cellGroup;

    /**
     * Handle for table cellRow column.
     */
    protected int       cellRow;

    /**
     * Handle for table cellColMin column.
     */
    protected int       cellColMin;

    /**
     * Handle for table cellColMax column.
     */
    protected int       cellColMax;

    /**
     * Handle for table cellWeight column.
     */
    protected int       cellWeight;

    /**
     * Pointing to origins collected from the input file.
     */
    protected Table_Abstract   originTable = new Table_Memory();

    /**
     * Look up the origin table rows using the row and column
     */
    protected HashMap_Integer nodeLookup = new HashMap_Integer();
    /**
     * Maps an (int, int) key pair to a row number in originTable. writeTrace fills it from every
     * origin row before any trace is built, and addTracePoint reads it to find the origin of each
     * trace.
     */
    protected HashMap_Integers<Integer> nodeIndex = new HashMap_Integers<Integer>();

    /**
     * Handle for table originId column.
     */
    protected int       originId;

    /**
     * Handle for table originRow column.
     */
    protected int       originRow;

    /**
     * Handle for table originCol column.
     */
    protected int       originCol;

    /**
     * Handle for table originFlag column.
     */
    protected int       originFlag;

    /**
     * Handle for table originX column.
     */
    protected int       originX;

    /**
     * Handle for table originY column.
     */
    protected int       originY;

    /**
     * Handle for table originValue column.
     */
    protected int       originValue;


    /**
     * Pointing to destinations collected from the input file.
     */
    protected Table_Abstract   destTable = new Table_Memory();

    /**
     * Look up the destination table rows using the row and column
     */
    protected HashMap_Integer destLookup = new HashMap_Integer();
    /**
     * Maps an (int, int) key pair to a row number in destTable. It is filled and read the same way
     * as nodeIndex, so it must be built before addTracePoint is called.
     */
    protected HashMap_Integers<Integer> destIndex = new HashMap_Integers<Integer>();

    /**
     * Handle for table destId column.
     */
    protected int   destId;

    /**
     * Handle for table destRow column.
     */
    protected int   destRow;

    /**
     * Handle for table destCol column.
     */
    protected int   destCol;

    /**
     * Handle for table destFlag column.
     */
    protected int   destFlag;

    /**
     * Handle for table destX column.
     */
    protected int   destX;

    /**
     * Handle for table destY column.
     */
    protected int   destY;

    /**
     * Handle for table destValue column.
     */
    protected int   destValue;

    /**
     * Pointing to trace records generated from the origins and destinations.
     */
    protected Table_Abstract   traceTable = new Table_Memory();

    /**
     * Handle for table traceId column.
     */
    protected int       traceId;

    /**
     * Handle for table traceGroup column.
     */
    protected int       traceGroup;

    /**
     * Handle for table traceCol column.
     */
    protected int       traceCol;

    /**
     * Handle for table traceX column.
     */
    protected int       traceX;

    /**
     * Handle for table traceY column.
     */
    protected int       traceY;

    /**
     * Handle for table traceValue column.
     */
    protected int       traceValue;

    /**
     * Number of traces created.
     */
    protected int       traceCount = 0;

    /**
     * Counter for assigning ids to traces.
     */
    protected int       traceIdCounter = 999;

    /**
     * Writes the traces theme
     */
    protected TraceTable_Huge traceWriter;

    /**
     * Constructor.
     *
     */
    public TraceImporter()
    {
        // The title and buffer size are fields inherited from ActionBase. The title comes from the
        // phrase dictionary, which the static block has already built by the time any instance
        // exists.
        this.title = strings[18];
        this.bufferSize = 1024;
    }

    /**
     * Initialize routines, created to satisfy base class.
     */
    @Override
    protected void initialize()
    {
    }

    /**
     * Routine to create the tables to import.
     *
     */
    protected boolean createTables()
    {
        // Each column_append returns a handle, kept in the matching field, that every later get
        // and put call uses. That is why this must run before loadInputData and writeTrace. Some
        // column-name phrases are reused across different tables, for example the same entry in
        // the point and segment tables.
        try
        {
            pointLabelTable.setName(strings[89]);
            labelId = pointLabelTable.column_append(strings[84],
                DataType.Int);
            labelRow = pointLabelTable.column_append(strings[12],
                DataType.Int);
            labelCol = pointLabelTable.column_append(strings[71],
                DataType.Int);
            labelValue = pointLabelTable.column_append(strings[79],
                DataType.Float);
            labelFlag = pointLabelTable.column_append(strings[0],
                DataType.Int);
            labelText = pointLabelTable.column_append(strings[10],
                DataType.Text);

            pointTable.setName(strings[74]);
            pointId = pointTable.column_append(strings[28],
                DataType.Int);
            pointRow = pointTable.column_append(strings[42],
                DataType.Int);
            pointCol = pointTable.column_append(strings[55],
                DataType.Int);
            pointValue = pointTable.column_append(strings[7],
                DataType.Float);
            pointFlag = pointTable.column_append(strings[68],
                DataType.Int);

            segmentTable.setName(strings[82]);
            segId = segmentTable.column_append(strings[13],
                DataType.Int);
            segRow = segmentTable.column_append(strings[28],
                DataType.Int);
            segColMin = segmentTable.column_append(strings[42],
                DataType.Int);
            segColMax = segmentTable.column_append(strings[55],
                DataType.Int);
            segWeight = segmentTable.column_append(strings[7],
                DataType.Float);

            cellTable.setName(strings[21]);
            cellGroup = cellTable.column_append(strings[13],
                DataType.Int);
            cellRow = cellTable.column_append(strings[28],
                DataType.Int);
            cellColMin = cellTable.column_append(strings[42],
                DataType.Int);
            cellColMax = cellTable.column_append(strings[55],
                DataType.Int);
            cellWeight = cellTable.column_append(strings[7],
                DataType.Float);

            traceTable.setName(strings[70]);
            traceId = traceTable.column_append(strings[76],
                DataType.Int);
            traceGroup = traceTable.column_append(strings[9],
                DataType.Int);
            traceCol = traceTable.column_append(strings[3],
                DataType.Int);
            traceX = traceTable.column_append(strings[4],
                DataType.Int);
            traceY = traceTable.column_append(strings[83],
                DataType.Int);
            traceValue = traceTable.column_append(strings[65],
                DataType.Float);

            // The trace subdirectory is created under outputDir, so checkOutputPath must already
            // have set it. traceWriter is built over traceTable, whose columns are all appended
            // just above; writeTrace later appends batches of traceTable rows to it.
            traceDir = Tools_FileSystem.confirmSubDirectoryExists(this.outputDir,
                strings[62]);
            traceWriter = new TraceTable_Huge( traceDir, strings[6], traceTable, 8 );

            destTable.setName(strings[8]);
            destId = destTable.column_append(strings[49],
                DataType.Int);
            destRow = destTable.column_append(strings[75],
                DataType.Int);
            destCol = destTable.column_append(strings[47],
                DataType.Int);
            destFlag = destTable.column_append(strings[11],
                DataType.Int);
            destX = destTable.column_append(strings[30],
                DataType.Double);
            destY = destTable.column_append(strings[29],
                DataType.Double);
            destValue = destTable.column_append(strings[56],
                DataType.Double);

            originTable.setName(strings[19]);
            originId = originTable.column_append(strings[39],
                DataType.Int);
            originRow = originTable.column_append(strings[85],
                DataType.Int);
            originCol = originTable.column_append(strings[54],
                DataType.Int);
            originFlag = originTable.column_append(strings[1],
                DataType.Int);
            originX = originTable.column_append(strings[69],
                DataType.Double);
            originY = originTable.column_append(strings[46],
                DataType.Double);
            originValue = originTable.column_append(strings[25],
                DataType.Double);

            return true;
        }
        catch (Exception ex)
        {
            // A failure here can leave some tables only partly defined. The message is kept for
            // the caller, and failed is set so execute stops before loading any data.
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
        }

        return false;
    }

    /**
     * Method to check that the output path does not exist.
     *
     */
    protected boolean checkOutputPath()
    {
        // Runs after readSuffix because outputDir is inputPath with the suffix appended directly,
        // for example "survey" and "_out" give "survey_out".
        try
        {

            // The parameter key checked here and the key read below come from different dictionary
            // entries.
            if (!this.parameters.string_exists(strings[15]))
            {
                errorMessage = strings[80];
                failed = true;
                return false;
            }

            inputPath = this.parameters.string_get(strings[57]);
            // The input directory must already exist; otherwise the step fails before any
            // directory or table is created.
            if (!Tools_FileSystem.exists_path(inputPath))
            {
                errorMessage = strings[22];
                failed = true;
                return false;
            }

            outputDir = inputPath +""+ suffix;
            if (Tools_FileSystem.exists_path(outputDir))
            {
                //Do not overwrite any existing working directory
                errorMessage = strings[40];
                failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }


        return true;
    }

    /**
     * Routine to read the radio button mode.
     *
     */
    protected boolean readMode()
    {
        try
        {
            // A missing mode parameter fails the run with its own error message.
            if (!this.parameters.string_exists(strings[58]))
            {
                errorMessage = strings[61];
                failed = true;
                return false;
            }

            try
            {
                this.mode = this.parameters.string_get(strings[58]);
                // Any value that does not equal the one accepted phrase, ignoring case, is
                // replaced by a fixed default phrase. So mode ends up as one of two phrases, and
                // it is only written to the summary parameters in execute.
                if (!this.mode.equalsIgnoreCase(strings[66]))
                    this.mode = strings[24];
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Routine to read the grid size string.
     *
     */
    protected boolean readGridSize()
    {
        try
        {
            // A missing grid parameter fails the run with its own message. As in checkOutputPath,
            // the key checked and the key read are different entries.
            if (!this.parameters.string_exists(strings[53]))
            {
                errorMessage = strings[33];
                failed = true;
                return false;
            }

            try
            {
                gridName = this.parameters.string_get(strings[37]);
                // gridName is normalised the same way as mode: anything other than the one
                // accepted name becomes the default name.
                if (!gridName.equalsIgnoreCase(strings[20]))
                    //If not otherwise broadly defined, set to default
                    gridName = strings[5] ;
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }

            // Pecos.gridSize gives the size for that name, and it is used for both bin dimensions,
            // so the bins are square.
            double size = Pecos.gridSize(gridName);

            // The bin size must be set before writeTrace bins any midpoint, which is why execute
            // reads the grid size first.
            grid.setBinSize(size, size);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
        return true;
    }

    /**
     * Routine to read the input file path.
     *
     */
    protected boolean readInputFile()
    {
        try
        {
            if (!this.parameters.string_exists(strings[64]))
            {
                errorMessage = strings[88];
                failed = true;
                return false;
            }

            this.inputFile = this.parameters.string_get(strings[77]);
            // The path must name an existing file, not merely an existing path, because
            // loadInputData opens it with a FileReader.
            if (!Tools_FileSystem.exists_file(inputFile))
            {
                errorMessage = strings[59];
                failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Routine to read the suffix.
     *
     */
    protected boolean readSuffix()
    {
        try
        {
            if (!this.parameters.string_exists(strings[48]))
            {
                errorMessage = strings[81];
                failed = true;
                return false;
            }

            this.suffix = this.parameters.string_get(strings[60]);
            // Requires at least two characters: an empty suffix or one of a single character
            // fails. This keeps outputDir different from the input directory itself.
            if (!(suffix.length() > 1))
            {
                errorMessage = strings[43];
                failed = true;
                return false;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Driver method.
     *
     */
    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        // Each read and check step returns false after setting errorMessage and failed, so the
        // first problem ends the run before anything is written to disk.
        try
        {
            if (!readGridSize())
                return false;

            if (!readMode())
                return false;

            if (!readInputFile())
                return false;

            if (!readSuffix())
                return false;

            if (!checkOutputPath())
                return false;

            if (!createTables())
                return false;

            // Errors inside loadInputData are only logged, so the run goes on with whatever rows
            // were read before the error.
            loadInputData( monitor );

            // The origin and destination tables go into a nested directory below outputDir, apart
            // from the cell, segment, point and label tables.
            String dir = Tools_FileSystem.confirmSubDirectoryExists(outputDir,
                strings[38]);

            String traceInfoDir = Tools_FileSystem.confirmSubDirectoryExists(dir,
                strings[78]);

            //write tables
            cellTable.saveToPath(outputDir);
            segmentTable.saveToPath(outputDir);
            pointTable.saveToPath(outputDir);
            pointLabelTable.saveToPath(outputDir);
            originTable.saveToPath(traceInfoDir);
            destTable.saveToPath(traceInfoDir);

            //Save
            String dbPath = outputDir +""+ strings[27];
            // The first database holds the cell, segment, point and label tables. Each table is
            // created from its column layout and then filled with copyTable.
            DatabaseAccess accessor = TableCopier.createDefaultAccessor(false, dbPath);
            accessor.createTable(cellTable);
            accessor.copyTable(cellTable, 0);
            accessor.createTable(segmentTable);
            accessor.copyTable(segmentTable, 0);
            accessor.createTable(pointTable);
            accessor.copyTable(pointTable, 0);
            accessor.createTable(pointLabelTable);
            accessor.copyTable(pointLabelTable, 0);

            //Save
            dbPath = traceInfoDir +""+ strings[34];
            // The second database, in the nested directory, holds only the origin and destination
            // tables.
            accessor = TableCopier.createDefaultAccessor(false, dbPath);

            // Only the origin and destination copy is timed. The elapsed milliseconds are printed
            // to standard output.
            long start = System.currentTimeMillis();
            accessor.createTable(originTable);
            accessor.copyTable(originTable, 0);
            accessor.createTable(destTable);
            accessor.copyTable(destTable, 0);
            long duration = System.currentTimeMillis() - start;
            System.out.println(strings[87]
                + Long.toString(duration) );

            //add the traces and write project information to file
            writeTrace( monitor );

            String gridPath = outputDir +""+ strings[36];
            // The grid saved here carries the bin size set by readGridSize.
            grid.save(gridPath);

            // The summary records the grid name, the mode, three fixed flags, the origin,
            // destination and trace counts, one fixed phrase and the current time as given by
            // Date.toString.
            ParameterTree params = new ParameterTree();
            Date date = new Date();
            String dateString = date.toString();
            params.string_put(strings[37], gridName);
            params.string_put(strings[63], mode);
            params.bool_put(strings[45], false);
            params.bool_put(strings[35], true);
            params.bool_put(strings[17], true);
            params.int_put(strings[50], originTable.row_count());
            params.int_put(strings[31], destTable.row_count());
            params.int_put(strings[73], traceCount);
            params.string_put(strings[32], strings[2]);
            params.string_put(strings[14], dateString);
            String infoPath = outputDir +""+ strings[51];
            params.save(infoPath);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Builds one trace row for a single origin and destination pair. A pair whose key is missing
     * from either index is skipped without changing any counter. The origin's id goes into the
     * group column and the destination's id into the trace column. Exceptions are logged and not
     * rethrown, so one failed pair does not stop the loops in writeTrace.
     */
    protected void addTracePoint( int originRow, int originCol,
            int destRow, int destCol )
    {
        try
        {
            //lookup origin and destination point
            if (!nodeIndex.containsKey(originRow, originCol))
                //skip unmatched traces
                return;

            if (!destIndex.containsKey(destRow, destCol))
                //skip unmatched traces
                return;

            // Both containsKey checks passed, so these lookups find the row numbers that
            // writeTrace stored as Integer values.
            int originRecord = nodeIndex.get(originRow, originCol);
            int destRecord = destIndex.get(destRow, destCol);

            int group = originTable.getInt(originRecord, originId);
            int trace = destTable.getInt(destRecord, destId);

            double originX = originTable.getDouble(originRecord, this.originX);
            double originY = originTable.getDouble(originRecord, this.originY);
            double destX = destTable.getDouble(destRecord, this.destX);
            double destY = destTable.getDouble(destRecord, this.destY);

            //bin the midpoint of origin and destination
            double x = 0.5*(originX + destX);
            double y = 0.5*(originY + destY);
            grid.setWorldLocation(x, y);

            // grid.P and grid.Q are read right after setWorldLocation and stored in the traceX and
            // traceY columns.
            int i = grid.P;
            int j = grid.Q;

            //increment counts
            ++traceIdCounter;
            ++traceCount;

            //write out trace
            int traceRecord = traceTable.row_increment();

            try
            {
                traceTable.putInt(traceRecord, traceId, traceIdCounter);
                traceTable.putInt(traceRecord, traceGroup, group);
                traceTable.putInt(traceRecord, traceCol, trace);
                traceTable.putInt(traceRecord, traceX, i);
                traceTable.putInt(traceRecord, traceY, j);
                // The value column is filled with the fixed number -9999 for every trace.
                traceTable.putFloat(traceRecord, traceValue, -9999.0F);

                //flush traces to file
                if (traceTable.row_count() > 5000)
                {
                    traceWriter.appendTable(traceTable);
                    traceTable.row_clear(false);
                }
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Indexes every origin and destination row by its key pair, then expands each cell
     * prescription against the segments of its group into addTracePoint calls. Finally it flushes
     * the last batch and closes traceWriter. Because the writer is set to null at the end, this
     * can run only once for each createTables call.
     */
    protected void writeTrace( IProgressMonitor monitor )
    {
        try
        {
            monitor.setMessage_Level1( strings[41]);

            //add traces
            traceIdCounter = 999;
            traceCount = 0;

            for (int n = 0; n < originTable.row_count(); ++n)
            {
                int c = originTable.getInt(n, this.originCol);
                int r = originTable.getInt(n, this.originRow);

                //keep index to HashMaps
                try
                {
                    // The key is (originCol value, originRow value). loadInputData stores the
                    // line's row in originCol and the stepped column in originRow, so the key is
                    // (row, column). This matches the (row, col) pair that addTracePoint looks up.
                    nodeIndex.put(new Integer(n), c, r);
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
            }

            for (int n = 0; n < destTable.row_count(); ++n)
            {
                //keep index to HashMap
                int c = destTable.getInt(n, this.destCol);
                int r = destTable.getInt(n, this.destRow);
                try
                {
                    // Built the same way as the origin index, so destination keys are also (row
                    // from the line, stepped column). They match the (destRow, destCol) pairs
                    // passed to addTracePoint.
                    destIndex.put(new Integer(n), c, r);
                }
                catch (Exception ex)
                {
                    throw wrapException(ex);
                }
            }

            // --Create traces for each cell prescription
            for (int i = 0; i < cellTable.row_count(); ++i)
            {
                // With 4 cells the reported percent is 0, 25, 50 and 75; it never reaches 100
                // inside the loop. An empty cellTable skips the loop, so there is no division by
                // zero.
                double percent =  (100.0 * i) / cellTable.row_count();
                monitor.setPercentDone(percent);

                int group = cellTable.getInt(i, cellGroup);
                int row = cellTable.getInt(i, cellRow);
                int colMin = cellTable.getInt(i, cellColMin);
                int colMax = cellTable.getInt(i, cellColMax);
                float sample = cellTable.getFloat(i, cellWeight);
                // The weight is rounded and raised to at least 1, for example 0.4 becomes 0 and
                // then 1, and 2.6 becomes 3. Without this, a step of zero or less would never end
                // the column loop below.
                int sampleMod = Math.round(sample);
                sampleMod = (sampleMod > 1) ? sampleMod : 1;

                //Loop through the segments of this group
                for (int j = 0; j < segmentTable.row_count(); ++j)
                {
                    int seg = segmentTable.getInt(j, segId);

                    try
                    {
                        if (seg != group)
                            continue;
                    }
                    catch (Exception ex)
                    {
                        throw wrapException(ex);
                    }

                    int destRow = segmentTable.getInt(j, this.segRow);
                    int destColMin = segmentTable.getInt(j, segColMin);
                    int destColMax = segmentTable.getInt(j, segColMax);
                    float weight = segmentTable.getFloat(j, segWeight);
                    int weightMod = Math.round(weight);
                    // The segment step is clamped to at least 1 for the same reason as the cell
                    // step.
                    weightMod = (weightMod > 1) ? weightMod : 1;

                    //Loop through the columns of the cell
                    for (int col = colMin; col <= colMax; col += sampleMod)
                    {
                        for (int destCol = destColMin;
                                destCol <= destColMax;
                                destCol += weightMod)
                        {
                            //save the trace points of origin and destination
                            addTracePoint(row, col, destRow, destCol);
                        }
                    }
                }

                // The result equals the number of traces created so far. For example, after 250
                // traces the counter is 1249, giving 250.
                int sequence = traceIdCounter + 1 - 1000;
                String text = String.format(strings[23], sequence);
                System.out.println( text );
                monitor.setMessage_Level2(text);
            }

            // --Flush the remaining traces
            try
            {
                // Writes the rows left below the 5001-row threshold, so the last traces are not
                // lost.
                if (traceTable.row_count() > 0)
                {
                    traceWriter.appendTable(traceTable);
                    traceTable.row_clear(false);
                }
            }
            catch (Exception ex)
            {
                throw wrapException(ex);
            }

            //close the traces, joining files
            traceWriter.finishedAppending(null);
            traceWriter = null;  //to close table file

            monitor.setMessage_Level1( strings[90]);

            // A wrapper is constructed over the trace directory, and the new object is not kept.
            new TraceTable_Huge_Wrapper(traceDir);
        }
        catch (Exception ex)
        {
            // Any exception ends trace writing and is only logged. execute still saves the grid
            // and the summary, with whatever traceCount was reached.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reads the input file one line at a time. It splits each line into tokens and picks the
     * record kind by comparing the first token, ignoring case, with a keyword phrase. Each kind
     * needs a minimum number of tokens; a shorter line, or one that matches no keyword, is
     * ignored. Group lines set the current cell or segment group, and every later cell or segment
     * line carries that group.
     */
    protected void loadInputData( IProgressMonitor monitor )
    {
        try
        {
            // Open the input file as a buffered file
            BufferedReader in = new BufferedReader(
                    new FileReader(inputFile));

            //Read first line
            String line = in.readLine();

            // Cell and segment lines that come before any group line are stored with group -9999.
            int segmentGroup = -9999;
            int cellGroupId = -9999;
            // These locals hide the column-handle fields of the same names, which is why the puts
            // below use this.originId and this.destId for the handles. Both start at 999 and go up
            // before each use, so the first id is 1000 and ids stay unique across all lines of the
            // file.
            int originId = 999;
            int destId = 999;

            //continue reading
            while ((line != null) && (!cancelled))
            {
                //Get tokens
                ArrayList<String> tokens = Tools_Strings.tokenizer(line);
                //Create the record
                try
                {
                    //Point information
                    if ((tokens.size() >= 6) &&
                            tokens.get(0).equalsIgnoreCase(strings[86]))
                    {
                        int id = Integer.parseInt(tokens.get(1));
                        int row = Integer.parseInt(tokens.get(2));
                        int col = Integer.parseInt(tokens.get(3));
                        float value = Float.parseFloat(tokens.get(4));
                        int flag = Integer.parseInt(tokens.get(5));

                        int record = pointTable.row_increment();
                        pointTable.putInt(record, pointId, id);
                        pointTable.putInt(record, pointRow, row);
                        pointTable.putInt(record, pointCol, col);
                        pointTable.putFloat(record, pointValue, value);
                        pointTable.putInt(record, pointFlag, flag);
                    }

                    //Point label information
                    if ((tokens.size() >= 7) &&
                            tokens.get(0).equalsIgnoreCase(strings[44]))
                    {
                        int id = Integer.parseInt(tokens.get(1));
                        int row = Integer.parseInt(tokens.get(2));
                        int col = Integer.parseInt(tokens.get(3));
                        float value = Float.parseFloat(tokens.get(4));
                        int flag = Integer.parseInt(tokens.get(5));
                        // Only the seventh token is kept as the label text. Any further tokens on
                        // the line are dropped.
                        String text = tokens.get(6);

                        int record =  pointLabelTable.row_increment();
                        pointLabelTable.putInt(record, labelId, id);
                        pointLabelTable.putInt(record, labelRow, row);
                        pointLabelTable.putInt(record, labelCol, col);
                        pointLabelTable.putFloat(record, labelValue, value);
                        pointLabelTable.putInt(record, labelFlag, flag);
                        pointLabelTable.putString(record, labelText, text);
                    }

                    //New cell group id
                    if ((tokens.size() >= 2) &&
                            tokens.get(0).equalsIgnoreCase(strings[16]))
                    {
                        // Only the second token is parsed; it becomes the group for every
                        // following cell line until the next group line.
                        cellGroupId = Integer.parseInt(tokens.get(1));
                    }

                    //Trace prescription information
                    if ((tokens.size() >= 5) &&
                            tokens.get(0).equalsIgnoreCase(strings[52]))
                    {
                        int row = Integer.parseInt(tokens.get(1));
                        int colMin = Integer.parseInt(tokens.get(2));
                        int colMax = Integer.parseInt(tokens.get(3));
                        float increment = Float.parseFloat(tokens.get(4));

                        int record =  cellTable.row_increment();
                        cellTable.putInt(record, cellGroup, cellGroupId);
                        cellTable.putInt(record, cellRow, row);
                        cellTable.putInt(record, cellColMin, colMin);
                        cellTable.putInt(record, cellColMax, colMax);
                        // The increment is stored unrounded; writeTrace rounds it and clamps it to
                        // at least 1 when it uses it as a column step.
                        cellTable.putFloat(record, cellWeight, increment);
                    }

                    //New segment group id
                    if ((tokens.size() >= 2) &&
                            tokens.get(0).equalsIgnoreCase(strings[13]))
                    {
                        segmentGroup = Integer.parseInt(tokens.get(1));
                    }

                    //Segment information
                    if ((tokens.size() >= 5) &&
                            tokens.get(0).equalsIgnoreCase(strings[26]))
                    {
                        int row = Integer.parseInt(tokens.get(1));
                        int colMin = Integer.parseInt(tokens.get(2));
                        int colMax = Integer.parseInt(tokens.get(3));
                        float increment = Float.parseFloat(tokens.get(4));

                        int record =  segmentTable.row_increment();
                        segmentTable.putInt(record, segId, segmentGroup);
                        segmentTable.putInt(record, segRow, row);
                        segmentTable.putInt(record, segColMin, colMin);
                        segmentTable.putInt(record, segColMax, colMax);
                        segmentTable.putFloat(record, segWeight, increment);
                    }

                    //Destination information
                    if ((tokens.size() >= 10) &&
                            tokens.get(0).equalsIgnoreCase(strings[72]))
                    {
                        int row = Integer.parseInt(tokens.get(1));
                        int colMin = Integer.parseInt(tokens.get(2));
                        int colMax = Integer.parseInt(tokens.get(3));
                        float increment = Float.parseFloat(tokens.get(4));
                        // The step is rounded and clamped to at least 1, so 0.3 gives 1 and 2.6
                        // gives 3.
                        int incrementMod = Math.round(increment);
                        incrementMod = (incrementMod > 1) ? incrementMod : 1;
                        double xMin = Double.parseDouble(tokens.get(5));
                        double yMin = Double.parseDouble(tokens.get(6));
                        double xMax = Double.parseDouble(tokens.get(7));
                        double yMax = Double.parseDouble(tokens.get(8));
                        double elevation = Double.parseDouble(tokens.get(9));

                        //compute difference in x or y position per bin
                        double dX = 0.0;
                        double dY = 0.0;
                        // When colMax is not greater than colMin, dX and dY stay 0, so every
                        // generated point sits at (xMin, yMin).
                        if (colMax > colMin)
                        {
                            dX = (xMax - xMin)/(colMax - colMin);
                            dY = (yMax - yMin)/(colMax - colMin);
                        }

                        // With columns 10 to 20 and step 3 there are 1 + 10/3 = 4 steps, giving
                        // columns 10, 13, 16 and 19, so 20 is not reached. Java division truncates
                        // toward zero, so columns 10 to 8 with step 3 give one row at column 10,
                        // while columns 10 to 5 with step 1 give no rows.
                        int steps = 1 + (colMax - colMin)/incrementMod;
                        for (int i = 0; i < steps; ++i)
                        {
                            //increment the dest id
                            ++destId;

                            //get the bin location
                            int col = colMin + i*incrementMod;
                            // The position is interpolated from the column offset, not from the
                            // step number. With xMin 100, xMax 200 and columns 10 to 20, dX is 10,
                            // so column 13 gives x = 130.
                            double x = xMin + dX*(col - colMin);
                            double y = yMin + dY*(col - colMin);

                            int record =  destTable.row_increment();
                            try
                            {
                                destTable.putInt(record, this.destId, destId);
                                // The stepped column is stored in the destRow column and the
                                // line's row in the destCol column. writeTrace reads them back in
                                // this same arrangement when it builds destIndex.
                                destTable.putInt(record, this.destRow, col);
                                destTable.putInt(record, this.destCol, row);
                                destTable.putInt(record, this.destFlag, 1);
                                destTable.putDouble(record, this.destX, x);
                                destTable.putDouble(record, this.destY, y);
                                destTable.putDouble(record, this.destValue, elevation);
                            }
                            catch (Exception ex)
                            {
                                throw wrapException(ex);
                            }
                        }

                    }

                    //Origin information
                    if ((tokens.size() >= 10) &&
                            tokens.get(0).equalsIgnoreCase(strings[67]))
                    {
                        int row = Integer.parseInt(tokens.get(1));
                        int colMin = Integer.parseInt(tokens.get(2));
                        int colMax = Integer.parseInt(tokens.get(3));
                        float increment = Float.parseFloat(tokens.get(4));
                        int incrementMod = Math.round(increment);
                        incrementMod = (incrementMod > 1) ? incrementMod : 1;
                        double xMin = Double.parseDouble(tokens.get(5));
                        double yMin = Double.parseDouble(tokens.get(6));
                        double xMax = Double.parseDouble(tokens.get(7));
                        double yMax = Double.parseDouble(tokens.get(8));
                        double elevation = Double.parseDouble(tokens.get(9));

                        //compute difference in x or y position per bin
                        double dX = 0.0;
                        double dY = 0.0;
                        if (colMax > colMin)
                        {
                            dX = (xMax - xMin)/(colMax - colMin);
                            dY = (yMax - yMin)/(colMax - colMin);
                        }

                        // Origins are stepped exactly like destinations: the same rounding, the
                        // same step count and the same interpolation.
                        int steps = 1 + (colMax - colMin)/incrementMod;
                        for (int i = 0; i < steps; ++i)
                        {
                            //increment the origin id
                            ++originId;

                            //get the bin location
                            int col = colMin + i*incrementMod;
                            double x = xMin + dX*(col - colMin);
                            double y = yMin + dY*(col - colMin);

                            int record =  originTable.row_increment();
                            try
                            {
                                originTable.putInt(record, this.originId, originId);
                                // As for destinations, the stepped column goes into the originRow
                                // column and the line's row into the originCol column.
                                originTable.putInt(record, this.originRow, col);
                                originTable.putInt(record, this.originCol, row);
                                originTable.putInt(record, this.originFlag, 1);
                                originTable.putDouble(record, this.originX, x);
                                originTable.putDouble(record, this.originY, y);
                                originTable.putDouble(record, this.originValue, elevation);
                            }
                            catch (Exception ex)
                            {
                                throw wrapException(ex);
                            }
                        }

                    }
                }
                catch (Exception ex)
                {
                    // A number-format or table error on any line reaches the outer catch and ends
                    // the load at that line. Rows added from earlier lines stay in the tables.
                    throw wrapException(ex);
                }

                /**
                 *  Read the next line from the file
                 */
                line = in.readLine();
            }

            // Close the file
            in.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns its argument unchanged, so each throw of its result rethrows the same exception to
     * the nearest enclosing catch.
     */
    private static Exception wrapException(Exception e)
    {
        return e;
    }


    /**
     * Phrase dictionary for strings in the class.
     *
     */
    private static final String[] strings;
    /**
     * Builds the 91-entry phrase dictionary once, when the class loads. It walks a packed key:
     * each pass decodes chunk_length characters into the next slot, then reads the next chunk's
     * length from the character just after the chunk. When the first key runs out, it switches
     * once to a second key with its own starting length and seed, and stops when that one runs
     * out.
     */
    static
    {
        String[] decoded = new String[91];
        int string_index = 0;
        String key = "";
        int key_length = "".length();
        char chunk_length = '\4';
        int index = -1;
        int seed = 32;
        boolean second_key = false;

        for (;;)
        {
            ++index;
            // For example, a first chunk of length 4 covers positions 0 to 3, the next length is
            // read at position 4, and the pre-increment starts the next chunk at position 5.
            char[] chunk = decode(key.substring(index, index+chunk_length), seed);
            // Each decoded phrase is interned, so equal phrases share one String instance.
            decoded[string_index++] = new String(chunk).intern();
            if ((index += chunk_length) < key_length)
            {
                chunk_length = key.charAt(index);
                continue;
            }
            // Only two keys exist. After the second key is used up, the loop ends and the finished
            // array is published.
            if (second_key)
                break;

            //switch to the second packed key
            key = "";
            key_length = "".length();
            chunk_length = '\7';
            index = -1;
            seed = 5;
            second_key = true;
        }
        strings = decoded;
    }

    /**
     * XORs each character with one of seven fixed values, chosen by its position modulo 7, and
     * then with the seed. The output has the same length as the input.
     */
    private static char[] decode(String code, int seed)
    {
        char[] buffer = code.toCharArray();

        for (int i = 0; i < buffer.length; i++)
        {
            switch (i % 7)
            {
            case 0:
                buffer[i] ^= 66;
                break;
            case 1:
                buffer[i] ^= 36;
                break;
            case 2:
                buffer[i] ^= 116;
                break;
            case 3:
                buffer[i] ^= 3;
                break;
            case 4:
                buffer[i] ^= 28;
                break;
            case 5:
                buffer[i] ^= 93;
                break;
            default:
                buffer[i] ^= 57;
            }
            buffer[i] = (char) (seed ^ buffer[i]);
        }

        return buffer;
    }

} //end of TraceImporter class
