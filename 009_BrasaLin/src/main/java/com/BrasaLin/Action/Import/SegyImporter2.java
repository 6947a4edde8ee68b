package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Math.LineFit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class SegyImporter2 extends ActionBase
{
    // Values read from the user parameter tree
    protected String basePath = "";						// Directory path for the imported data
    protected String projectName = "";					// Project name for the imported data (will create a subdirectory under basePath)
    protected String outputPath = "";					// Complete path of the output directory, fully qualified
    protected String traceTableDirectory = "";			// Directory holding the trace table (sub-directory of outputPath)
    protected ArrayList<String> fileNames = null;		// List of SEGY files
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();	// Segy files read from fileNames
    protected String gridSize = "";						// String indicating user grid functionality
    protected String unitName = "";						// Unit name saved with the project parameters
    protected long totalTraceCount = 0;					// Total number of traces in the input segy files
    protected long processedTraceCount = 0;				// Number of traces read so far
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	public Segy_Dictionary inputDictionary = null;
	protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

    // Implementation data
    protected Table_Abstract shotTable = new Table_Memory();
    protected TableParser shotParser;

    protected Table_Abstract receiverTable = new Table_Memory();
    protected TableParser receiverParser;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileNumberColumn, fileNameColumn, fileDirectoryColumn;

    protected TraceTable_Huge traceTable;
    protected long appendedTraceCount = 0;					// Number of traces written to the output trace table
    protected int maxHeaderValue = Integer.MIN_VALUE;		// Maximum trace header value, updated as the traces are appended
    protected int minHeaderValue = Integer.MAX_VALUE;		// Minimum trace header value, updated as the traces are appended
    protected int fileNumber = 999;
    protected long ensembleLimit = 999;

    double binSize = 20.0;
    protected ProjectCreator projectCreator = null;

    protected LineFit transform = new LineFit();

    private static final String[] strings;

    static {
        // Decode the packed string table
        String[] decoded = new String[100];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '!';
        int position = -1;
        int key = 64;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            partLength = '1';
            position = -1;
            key = 27;
            lastBlock = true;
        }
        strings = decoded;
    }


    /** Constructor */
    public SegyImporter2()
    {
        rawTraces = strings[74];
        sectionEndField = 1024;
    }

    @Override
    /** Initialization hook, nothing to do here */
    protected void onInit()
    {

    }

	/** Initialize the file, receiver and shot tables before adding data.
	 * Returns false if error */
	protected boolean initOutputTables()
	{
		try	{
			fileTable.setName(strings[93]);
			fileNumberColumn = fileTable.column_append(strings[73], DataType.Int);
			fileNameColumn = fileTable.column_append(strings[14], DataType.Text);
			fileDirectoryColumn = fileTable.column_append(strings[69], DataType.Text);

			traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[5]);

			receiverTable.setName(strings[71]);
			receiverParser = new TableParser(receiverTable);

			shotTable.setName(strings[58]);
			shotParser = new TableParser(shotTable);

			return true;
		} catch(Exception e)	{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
	}

    /** Always returns true */
    protected boolean isReady()
    {
            return true;
    }


    /** Read the grid size from the user parameter tree and set the bin size of the grid converter
     *  If the parameter is missing, set the error message and return false. */
    protected boolean readBinSize()
    {
        try	{
            if(!parameters.string_exists(strings[91]))	{
                errorMessage = strings[12];
                hasError = true;
                return false;
            }

            gridSize = parameters.string_get(strings[78]);
            if(!gridSize.equalsIgnoreCase(strings[39]))	{
                gridSize = strings[95];
            }

            double h = Pecos.gridSize(gridSize);
            gridConverter.setBinSize(h, h);
            return true;
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            hasError = true;
            return false;
        }
    }

    /** Determine the list of segy file names and keep the files that are valid
     *  Calculate the total number of input traces using the information from the file headers
     *  If there are no input traces, set the error message and return false
     */
    protected boolean loadSegyFiles()
    {
        try	{
            if(!parameters.stringList_exists(strings[66]))	{
                errorMessage = strings[76];
                hasError = true;
                return false;
            }
            fileNames = parameters.stringList_get(strings[66]);

            // For each file name, create a segy data object
            for(String fileName : fileNames)	{
                Segy segy = new Segy();
                segy.setFileName(fileName);

                // Make sure it is valid
                boolean isOK = segy.isFileOK();
                if(isOK)	{
                    segy.setSegyDictionary(segyDictionary);

                    // Keep the files AND count total number of traces
                    segyFiles.add(segy);
                    totalTraceCount += segy.traceCount();
                }
            }
            if(totalTraceCount < 1)	{
                errorMessage = strings[32];
                hasError = true;
                return false;
            }
            return true;
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            hasError = true;
            return false;
        }
    }

    /** Test that the output directory parameter from the user parameter tree points to a valid existing path
     *  and that the project directory does not exist yet
     *  If it is not valid, set the error message and return false
     */
    protected boolean checkOutputDirectory()
    {
            try	{
                if(!parameters.string_exists(strings[1]))	{
                    errorMessage = strings[53];
                    hasError = true;
                    return false;
                }
                basePath = parameters.string_get(strings[81]);
                if(!Tools_FileSystem.exists_path(basePath))	{
                    errorMessage = strings[62];
                    hasError = true;
                    return false;
                }
                outputPath = basePath + "" + projectName;	// outputPath = "path + project name"
                if(!Tools_FileSystem.exists_path(outputPath))	{
                    return true;
                }	else	{
                    errorMessage = strings[50];
                    hasError = true;
                    return false;
                }
            }	catch(Exception e)	{
                ExceptionMonitor.add(e);
                errorMessage = e.getMessage();
                hasError = true;
                return false;
            }
    }

    /** Use the supplied input dictionary, or set the user specified dictionary file and test that it is valid
     *  If the dictionary file name is not valid, set the error message and return false
     */
    protected boolean loadDictionary()
    {
            try	{
                if(inputDictionary != null)	{
                    segyDictionary = inputDictionary;
                    return true;
                }
                if(!parameters.string_exists(strings[96]))	{
                    errorMessage = strings[29];
                    hasError = true;
                    return false;
                }
                String dictionaryFileName = parameters.string_get(strings[11]);
                segyDictionary.setOpenFileName(dictionaryFileName);
                if(segyDictionary.isFileNameValid())	{
                    return true;
                }	else	{
                    errorMessage = strings[4];
                    hasError = true;
                    return false;
                }
            }	catch(Exception e)	{
                ExceptionMonitor.add(e);
                errorMessage = e.getMessage();
                hasError = true;
                return false;
            }
    }

    /** Read the project name from the user parameter tree.
     *  If it is not valid, set the error message and return false
     */
    protected boolean readProjectName()
    {
        try	{
            if(!parameters.string_exists(strings[24]))	{
                errorMessage = strings[43];
                hasError = true;
                return false;
            }
            projectName = parameters.string_get(strings[19]);

                if(projectName.length() > 1)	{
                        return true;
                }	else	{
                        errorMessage = strings[33];
                        hasError = true;
                        return false;
                }
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            hasError = true;
            return false;
        }
    }

    @Override
    /** Main method for the import process
     *  @param	progressWindow	Progress monitor used for status messages and progress percentage */
    public boolean execute(IProgressMonitor progressWindow)
    {
        try	{
            // Save the database driver information
                String sDatabaseDriver = strings[44];
                SharedApplicationData.singleton().setDatabaseDriver(sDatabaseDriver);

                // Load the bin size
                if(!readBinSize())	{
                        return false;
                }

                if(!isReady())	{
                        return false;
                }

                // Load the dictionary file
                if(!loadDictionary())	{
                        return false;
                }

                // Load each individual file one at a time - save the file names and grab trace count from each
                if(!loadSegyFiles())	{
                        return false;
                }

                // Get the user provided name for the project
                if(!readProjectName())	{
                        return false;
                }

                // Get the base output directory from the parameter tree
                if(!checkOutputDirectory())	{
                        return false;
                }

                // Append the project name to the base output path, and create the empty resulting subdirectory
                outputPath = Tools_FileSystem.confirmSubDirectoryExists(basePath, projectName);

            // Initialize the output tables
            if(!initOutputTables())	{
                return false;
            }


            // Scan the trace headers of each file to fit the line
            for(Segy segyFile : segyFiles)	{
                if(!canceled)	{
                    scanSegyTraces(segyFile, progressWindow);
                }
            }
            transform.fit();

            for(Segy segyFile : segyFiles)	{
                if(!canceled)	{
                    processSegy(segyFile, progressWindow);
                }
            }

            // Finish and close the trace table
            traceTable.finishedAppending(null);

            // If the user canceled the import, clean up and return an error
            if(canceled)	{
                Tools_FileSystem.deletePathIfExists(outputPath);
                errorMessage = strings[2];
                hasError = true;
                return false;
            }

            // Release the trace table
            traceTable = null;

            // Start building the project specific files
            // Re-open the trace table
            progressWindow.setMessage_Level1(strings[22]);
            new TraceTable_Huge_Wrapper(traceTableDirectory);

            // Create the index directory to hold the database
            progressWindow.setMessage_Level1(strings[48]);
            String dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[9]);
            String indexDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataDirectory, strings[17]);

            // Save the file table
            fileTable.saveToPath(outputPath);

            // Create the empty database
            String databaseFullName = indexDirectory + "" + strings[79];
            DatabaseConnection databaseConnector = DatabaseTransfer.defaultConnector(false, databaseFullName);

            long t0 = System.currentTimeMillis();
            databaseConnector.createTable(shotTable);
            databaseConnector.copyTable(shotTable, 0);

            databaseConnector.createTable(receiverTable);
            databaseConnector.copyTable(receiverTable, 0);

            databaseConnector.createTable(fileTable);
            databaseConnector.copyTable(fileTable, 0);
            long t1 = System.currentTimeMillis();
            System.out.println(strings[88] + Long.toString(t1 - t0));

            databaseConnector.addColumn(strings[58], strings[85], DataType.Bool);
            databaseConnector.executeSql(String.format(strings[6], strings[7]));

            databaseConnector.addColumn(strings[84], strings[7], DataType.Bool);
            databaseConnector.executeSql(String.format(strings[30], strings[7]));

            databaseConnector.addColumn(strings[58], strings[20], DataType.Double);
            databaseConnector.executeSql(String.format(strings[86], strings[83], strings[31]));

            databaseConnector.addColumn(strings[58], strings[21], DataType.Double);
            databaseConnector.executeSql(String.format(strings[26], strings[3], strings[42]));

            databaseConnector.addColumn(strings[58], strings[41], DataType.Double);
            databaseConnector.executeSql(String.format(strings[26], strings[99], strings[37]));

            databaseConnector.addColumn(strings[84], strings[83], DataType.Double);
            databaseConnector.executeSql(String.format(strings[64], strings[83], strings[15]));

            databaseConnector.addColumn(strings[84], strings[3], DataType.Double);
            databaseConnector.executeSql(String.format(strings[13], strings[3], strings[42]));

            databaseConnector.addColumn(strings[84], strings[99], DataType.Double);
            databaseConnector.executeSql(String.format(strings[13], strings[99], strings[37]));

            // Set the output dictionary file name
            String dictionaryFileName = outputPath + "" + strings[60] + Segy_Dictionary.FILE_EXTENSION;
            segyDictionary.setFileName(dictionaryFileName);

            // Save the grid properties
            String gridFileName = outputPath + "" + strings[57];
            gridConverter.save(gridFileName);

            // Save the project parameters
            ParameterTree options = new ParameterTree();
            Date now = new Date();
            String dateTime = now.toString();
            options.string_put(strings[27], sDatabaseDriver);
            options.string_put(strings[78], gridSize);
            options.string_put(strings[18], unitName);
            options.bool_put(strings[72], true);
            options.bool_put(strings[54], true);
            options.bool_put(strings[68], true);
            options.int_put(strings[46], shotTable.row_count());
            options.int_put(strings[77], receiverTable.row_count());
            options.long_put(strings[87], appendedTraceCount);
            options.string_put(strings[92], strings[67]);
            options.string_put(strings[11], dictionaryFileName);
            options.string_put(strings[40], dateTime);
            options.string_put(strings[35], dateTime);
            options.string_put(strings[90], dateTime);
            options.int_put(strings[49], maxHeaderValue);
            options.int_put(strings[75], minHeaderValue);
            String optionsFileName = outputPath + "" + strings[70];
            options.save(optionsFileName);

            String shotConflictsFileName = outputPath + "" + strings[8];
            shotParser.saveConflicts(shotConflictsFileName);

            String receiverConflictsFileName = outputPath + "" + strings[61];
            receiverParser.saveConflicts(receiverConflictsFileName);

            return true;

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
    }

    /** Update the min and max header values from the specified ensemble
     *  @param	ensemble	Ensemble containing new header values	*/
    protected void updateHeaderRange(Ensemble ensemble)
    {

        try	{
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        if(!dictionary.containsEntry(strings[55], strings[10]))
            return;

        EnsembleHeaderDictionary dictionary1 = ensemble.dictionary();
        int headerIndex = dictionary1.getEntryIndex(strings[55], strings[80]);
        for(int i=0; i<ensemble.traceCount(); ++i)	{
            EnsembleTrace trace = ensemble.trace(i);
            int headerValue = trace.header().getInt(headerIndex);
            maxHeaderValue = Math.max(maxHeaderValue, headerValue);
            minHeaderValue = Math.min(minHeaderValue, headerValue);
        }
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
        }
    }

    /** Append the current ensemble to the trace table.
     *  @param	ensembleNumber	Sequential number of the ensemble
     *  @param	ensemble		Ensemble data to be appended to trace table */
    protected void appendEnsemble(long ensembleNumber, Ensemble ensemble)
    {
        try	{
            updateHeaderRange(ensemble);

            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[52], 0, 0, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[28], 0, fileNumber, 0);
            Tools_Ensemble.setHeaderLong(ensemble, strings[55], strings[23], 0, ensembleNumber, 1L);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[7], 0, 0, 0);
            shotParser.handleEnsemble(ensemble);
            receiverParser.handleEnsemble(ensemble);

            // If the dictionary has no entry for this header, fill it with the missing value
            if(!segyDictionary.hasEntry(strings[55], strings[51]))	{
                Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[89], 0, -9999, 0);
            }

            // Use -9999 as the missing value when the header is absent
            if(!ensemble.dictionary().containsEntry(strings[55], strings[89]))	{
                Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[89], 0, -9999, 0);
            }

            // These header values can contain real values of 0 and negative, so use -9999 as a missing value
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[16], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[82], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[36], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[47], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[59], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[97], 0, -9999, 0);

            // Compute inline and cross line numbers
            Tools_Ensemble.computeInlineCrossline(ensemble, gridConverter);


            // Open the table on first append
            if(traceTable == null)	{
                traceTable = new TraceTable_Huge(traceTableDirectory, strings[55], ensemble, 6);
            }
            // Append the ensemble
            long appendedTraces = traceTable.appendEnsemble(ensemble);
            appendedTraceCount += appendedTraces;
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
        }
    }

    /** Read all the traces from the specified SEGY file into ensembles
     *  @param	segy			SEGY file to read
     *  @param	progressDialog	Dialog to display progress percent done and status updates */
    protected void processSegy(Segy segy, IProgressMonitor progressDialog)
    {
        try	{
            // Quick check to see if the user canceled
            if(canceled)	{
                return;
            }

            // Create a file table entry for the current file
            String unixFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File file = new File(unixFileName);
            ++fileNumber;
            int row = fileTable.row_increment();
            fileTable.putInt(row, fileNumberColumn, fileNumber);
            fileTable.putString(row, fileNameColumn, file.getName());
            fileTable.putString(row, fileDirectoryColumn, file.getParent());

            // Reusable ensemble to read disk and pass data on to the table
            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            // Add the file number column to the dictionary
            ensemble.dictionary().addEntry(strings[65], strings[28], DataType.Int);

            // Keep track of the traces read in this loop so they are all in one ensemble
            long nextLoopTrace = 0;
            int nTracesPerRead = 2000;

            // Reusable memory buffer to hold data as it is read a big chunk at a time
            int bytesPerTrace = segy.bytesPerTrace();
            int nBufferBytes = bytesPerTrace * nTracesPerRead;
            ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, nBufferBytes);
            byteBuffer.order(segy.binaryHeader().byteOrder);

            // Open the segy file for processing
            RandomAccessFile	rafSegy = new RandomAccessFile(segy.fileName(), "");

            // Loop on chunks of traces and put each chunk into a single ensemble
            while(nextLoopTrace < segy.traceCount() && !canceled)	{
                long lastTraceThisEnsemble = nextLoopTrace + nTracesPerRead - 1;
                lastTraceThisEnsemble = Math.min(lastTraceThisEnsemble, segy.traceCount()-1);
                long nTracesThisLoop = lastTraceThisEnsemble - nextLoopTrace + 1;
                if(nTracesThisLoop > Integer.MAX_VALUE)	{
                    throw new Exception(strings[63]);
                }

                int nTracesThisEnsemble = (int)nTracesThisLoop;
                ensemble.clearTraces(false);

                // Skip to first trace for this loop - add file header and binary header offsets
                if(nTracesThisEnsemble >= 1)	{
                    long filePosition = 3600L + nextLoopTrace * bytesPerTrace;
                    rafSegy.seek(filePosition);
                    int bytesToRead = nTracesThisEnsemble * segy.bytesPerTrace();
                    rafSegy.read(byteBuffer.array(), 0, bytesToRead);

                    // Loop on traces for this ensemble and put data into memory buffer
                    for(int i=0; i<nTracesThisEnsemble; ++i)	{
                        EnsembleTrace trace = ensemble.addTrace();
                        int traceOffset = i * segy.bytesPerTrace();
                        segyDictionary.fillTraceHeader(byteBuffer, traceOffset, trace.header());
                    }

                    // All traces are read - get the x and y coordinate columns
                    int xCoordinateColumn;
                    EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                    xCoordinateColumn = dictionary.getEntryIndex(strings[84], strings[42]);
                    int yCoordinateColumn;
                    EnsembleHeaderDictionary dictionary1 = ensemble.dictionary();
                    yCoordinateColumn = dictionary1.getEntryIndex(strings[84], strings[37]);

                    // Add bin value headers
                    int binValueColumn = ensemble.dictionary().addEntry(strings[84], strings[25], DataType.Int);

                    // Snap each position to its bin along the fitted line
                    for(int i=0; i<ensemble.traceCount(); ++i)	{
                        EnsembleTrace trace = ensemble.trace(i);
                        double x = trace.header().getDouble(xCoordinateColumn);
                        double y = trace.header().getDouble(yCoordinateColumn);

                        // Project the point onto the fitted line
                        transform.project(x, y);

                        // Bin number along the line
                        int binValue = (int)(0.5 + transform.distanceAlongLine / binSize);

                        // Create new x,y point along the line - truncate holes and keep bin size
                        double line_position = binValue * binSize;
                        double x_new = line_position / Math.sqrt(1.0 + transform.slope * transform.slope);
                        double y_new = x_new * transform.slope + transform.intercept;
                        trace.header().putInt(binValueColumn, binValue);
                        trace.header().putDouble(xCoordinateColumn, x_new);
                        trace.header().putDouble(yCoordinateColumn, y_new);
                    }

                    // Map the source coordinates
                    int sourceXColumn;
                    EnsembleHeaderDictionary dictionary2 = ensemble.dictionary();
                    sourceXColumn = dictionary2.getEntryIndex(strings[58], strings[42]);
                    int sourceYColumn;
                    EnsembleHeaderDictionary dictionary3 = ensemble.dictionary();
                    sourceYColumn = dictionary3.getEntryIndex(strings[58], strings[37]);
                    for(int i=0; i<ensemble.traceCount(); ++i)	{
                        EnsembleTrace trace = ensemble.trace(i);
                        double x = trace.header().getDouble(sourceXColumn);
                        double y = trace.header().getDouble(sourceYColumn);
                        transform.project(x, y);
                        trace.header().putDouble(sourceXColumn, transform.projectedX);
                        trace.header().putDouble(sourceYColumn, transform.projectedY);
                    }

                    // Append ensemble to trace table
                    appendEnsemble(nextLoopTrace, ensemble);
                }

                // Next ensemble starts where this one ends
                nextLoopTrace += nTracesPerRead;
                processedTraceCount += ensemble.traceCount();

                // Send progress report
                progressDialog.setMessage_Level1(String.format(strings[94], processedTraceCount, shotTable.row_count(), receiverTable.row_count()));
                progressDialog.setMessage_Level2(String.format(strings[34], shotParser.totalConflicts(), receiverParser.totalConflicts()));
                progressDialog.setPercentDone(100.0 * processedTraceCount / totalTraceCount);
            }

            rafSegy.close();
            System.out.println(String.format(strings[0], processedTraceCount, shotTable.row_count(), receiverTable.row_count()));
            System.gc();
            return;
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
        }
    }

    /** Read the trace headers of the specified SEGY file and add their coordinates to the line fit
     *  @param	segy			SEGY file to read
     *  @param	progressDialog	Progress monitor */
    protected void scanSegyTraces(Segy segy, IProgressMonitor progressDialog)
    {
        try	{
            // Quick check to see if the user canceled
            if(canceled)	{
                return;
            }

            String unixFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            new File(unixFileName);

            // Reusable ensemble to read disk
            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            // Keep track of the traces read in this loop so they are all in one ensemble
            long nextLoopTrace = 0;
            int nTracesPerRead = 2000;

            // Reusable memory buffer to hold data as it is read a big chunk at a time
            int bytesPerTrace = segy.bytesPerTrace();
            int nBufferBytes = bytesPerTrace * nTracesPerRead;
            ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, nBufferBytes);
            byteBuffer.order(segy.binaryHeader().byteOrder);

            // Open the segy file for processing
            RandomAccessFile	rafSegy = new RandomAccessFile(segy.fileName(), "");

            // Loop on chunks of traces and put each chunk into a single ensemble
            while(nextLoopTrace < segy.traceCount() && !canceled)	{
                long lastTraceThisEnsemble = nextLoopTrace + nTracesPerRead - 1;
                lastTraceThisEnsemble = Math.min(lastTraceThisEnsemble, segy.traceCount()-1);
                long nTracesThisLoop = lastTraceThisEnsemble - nextLoopTrace + 1;
                if(nTracesThisLoop > Integer.MAX_VALUE)	{
                    throw new Exception(strings[98]);
                }

                int nTracesThisEnsemble = (int)nTracesThisLoop;
                ensemble.clearTraces(false);

                // Skip to first trace for this loop - add file header and binary header offsets
                if(nTracesThisEnsemble >= 1)	{
                    long filePosition = 3600L + nextLoopTrace * bytesPerTrace;
                    rafSegy.seek(filePosition);
                    int bytesToRead = nTracesThisEnsemble * segy.bytesPerTrace();
                    rafSegy.read(byteBuffer.array(), 0, bytesToRead);

                    // Loop on traces for this ensemble and put data into memory buffer
                    for(int i=0; i<nTracesThisEnsemble; ++i)	{
                        EnsembleTrace trace = ensemble.addTrace();
                        int traceOffset = i * segy.bytesPerTrace();
                        segyDictionary.fillTraceHeader(byteBuffer, traceOffset, trace.header());
                    }
                }

                // Add the coordinates of each trace to the line fit
                if(ensemble.traceCount() >= 1)	{
                    int sourceXColumn;
                    EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                    sourceXColumn = dictionary.getEntryIndex(strings[38], strings[56]);
                    int sourceYColumn;
                    EnsembleHeaderDictionary dictionary1 = ensemble.dictionary();
                    sourceYColumn = dictionary1.getEntryIndex(strings[58], strings[45]);
                    for(int i=0; i<ensemble.traceCount(); ++i)	{
                        EnsembleTrace trace = ensemble.trace(i);
                        double x = trace.header().getDouble(sourceXColumn);
                        double y = trace.header().getDouble(sourceYColumn);
                        transform.addPoint(x, y);
                    }
                }

                // Next ensemble starts where this one ends
                nextLoopTrace += nTracesPerRead;
            }

            rafSegy.close();
            return;
        }	catch(Exception e)	{
            ExceptionMonitor.add(e);
        }
    }
}
