package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Imports a SEGY file into a project directory
 */
public class SegyImport2 extends ActionBase {
    // data
	protected String sourceDirectory = "";                  // where the data is
	protected String outputName = "";                       // user requested output name
	protected String outputDirectory = "";                  // where to put the files
	protected String dataDirectory = "";                    // where to put the data table files
	protected String stackMode;                             // selected stack mode

    protected boolean postStack = true;                     // if true, the desired stack mode is post-stack

    protected String segyFileName;                          // path to the original SEGY file
    protected Segy segy = new Segy();                       // loaded SEGY file
    protected long totalTraces = 0;                         // total trace count in the SEGY file
    protected long tracesWritten = 0;                       // so far, how many traces have we written out?

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();   // SEGY header definitions
    protected GeometryWriter geometry = new GeometryWriter();           // used with a post-stack import; saves geometry information

    protected long tracesProcessed = 0;         // for post-stack; how many traces have we had to add records to the Table?

    // for managing the database
    protected String tableDirectory;
    protected String databasePath;
    protected DatabaseConnection database;
    protected Table_Abstract table;     // the import will re-use this object to load the Ensemble Table for the database

    protected long nextEnsembleTrace = 1;   // what's the next trace number we need to inject into the ensemble object?

	// string table setup
    private static final String[] strings;

    // decodes the string table
    private static String[] setupStrings()
    {
        String[] result = new String[53];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\t';
        int position = -1;
        nextChunk:
        while(true)
        {
            int key = 91;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int i = 0; i < chars.length; i++)
                {
                    int mask;
                    switch(i % 7)
                    {
                        case 0:
                            mask = 13;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 106;
                            break;
                        case 3:
                            mask = 19;
                            break;
                        case 4:
                            mask = 115;
                            break;
                        case 5:
                            mask = 76;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[i] = (char)(chars[i] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if(stage == 0)
                {
                    result[count++] = decoded;
                    if((position += chunkLength) >= dataLength)
                    {
                        return result;
                    }
                    chunkLength = data.charAt(position);
                }
                else
                {
                    result[count++] = decoded;
                    if((position += chunkLength) < dataLength)
                    {
                        chunkLength = data.charAt(position);
                        continue nextChunk;
                    }
                    // switch over to the second block of the table
                    data = "";
                    dataLength = data.length();
                    chunkLength = '\u0006';
                    position = -1;
                }
                key = 82;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
    static {
        strings = setupStrings();
    }
    // constructor
    public SegyImport2()
    {
        description = strings[31];
        bufferSize = 1024;

        stackMode = strings[3];
    }

    // protected object interface
    // called before execute
    @Override
    protected void prepare(){}

    // create output directory
    protected boolean createOutputDirectory()
    {
        try
        {
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[25]);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
        return true;
    }

    // ensure a valid SEGY file selection
    protected boolean loadSegyFile()
    {
        try
        {
            if(!parameters.string_exists(strings[34]))
            {
                errorMessage = strings[43];
                failed = true;
                return false;
            }

            // get the SEGY file name
            segyFileName = parameters.string_get(strings[37]);

            segy.setFileName(segyFileName);

            if(!segy.isFileOK())
            {
                errorMessage = strings[1];
                failed = true;
                return false;
            }

            totalTraces = segy.traceCount();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    // ensure valid directory settings
    protected boolean checkDirectories()
    {
        try
        {
            // determine where the data to import is
            if(!parameters.string_exists(strings[50]))
            {
                errorMessage = strings[24];
                failed = true;
                return false;
            }
            sourceDirectory = parameters.string_get(strings[32]);

            if(!Tools_FileSystem.exists_path(sourceDirectory))
            {
                errorMessage = strings[8];
                failed = true;
                return false;
            }

            // create the base output directory
            outputDirectory = sourceDirectory + "" + outputName;

            if(Tools_FileSystem.exists_path(outputDirectory))
            {
                errorMessage = strings[39];
                failed = true;
                return false;
            }

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    // validate the stack mode and SEGY dictionary file
    protected boolean checkStackSettings()
    {
    	try
    	{
            // verify a stack mode was selected
            if(!parameters.string_exists(strings[48]))
            {
                errorMessage = strings[33];
                failed = true;
                return false;
            }

            // did the user select Pre- or Post-Stack?
            stackMode = parameters.string_get(strings[11]);
            postStack = stackMode.equalsIgnoreCase(strings[18]);

            // verify a dictionary was selected
            if(!parameters.string_exists(strings[49]))
            {
                errorMessage = strings[20];
                failed = true;
                return false;
            }

            // expand the selected dictionary to a path
            String dictionaryPath = parameters.string_get(strings[21]);

            segyDictionary.setOpenFileName(dictionaryPath);
            if(!segyDictionary.isFileNameValid())
            {
                errorMessage = strings[17];
                failed = true;
                return false;
            }

            // verify the dictionary settings align with the selected stack mode
            if(!segyDictionary.isValidPostStack(postStack))
            {
                errorMessage = strings[5];
                failed = true;
                return false;
            }
    	}
    	catch(Exception ex)
    	{
    	    ExceptionMonitor.add(ex);
    	    errorMessage = ex.getMessage();
            failed = true;
    		return false;
    	}

        return true;
    }

    // verify a valid output name
    protected boolean checkOutputName()
    {
        try
        {
            if(!parameters.string_exists(strings[0]))
            {
                errorMessage = strings[19];
                failed = true;
                return false;
            }

            // ensure the input name is sufficiently long
            outputName = parameters.string_get(strings[42]);
            if(outputName.length() <= 1)
            {
                errorMessage = strings[13];
                failed = true;
                return false;
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    //executing method
    @Override
    public boolean execute(IProgressMonitor monitor) {
        try
        {
            //---------------- Checks ----------------//
            // check the stack mode and SEGY dictionary
            if(!checkStackSettings())
            {
                return false;
            }

            // verify the SEGY file is set
            if(!loadSegyFile())
            {
                return false;
            }

            // verify an output name was set
            if(!checkOutputName())
            {
                return false;
            }

            // check directories
            if(!checkDirectories())
            {
                return false;
            }

            //---------------- Prepare output directory ----------------//
            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(sourceDirectory, outputName);

            if(!createOutputDirectory())
            {
                return false;
            }

            //---------------- Import the SEGY data directly to a project ----------------//

            // start processing traces
            try
            {
                geometry.setTraceCount(totalTraces);
                readTraces(segy, monitor);

                // if post-stack, save the geometry info
                if(postStack)
                {
                    geometry.close();
                }
            }
            catch(Exception ex)
            {
                throw wrapException(ex);
            }

            if(cancelled)
            {
                Tools_FileSystem.deletePathIfExists(outputDirectory);
                errorMessage = strings[12];
                failed = true;
                return false;
            }

            //---------------- Create a project ----------------//
            monitor.setMessage_Level1(strings[28]);
            // if it was a poststack, store the geometry info
            if(postStack)
            {
                String geometryOutputPath = outputDirectory + strings[2];

                geometry.open(geometryOutputPath);
            }

            // point the SEGY dictionary at this directory
            String filePathNoExtension = outputDirectory + // this is the output directory
                                            strings[36];

            // append the fixed Segy dictionary extension
            String dictionaryFileName = filePathNoExtension + Segy_Dictionary.FILE_EXTENSION;

            segyDictionary.setFileName(dictionaryFileName);

            // create an output project
            // create a parameter tree to save
            ParameterTree parameterTree = new ParameterTree();

            // store some information about this import
            Date importTime = new Date();
            String importedDateTimeString = importTime.toString();

            parameterTree.long_put(strings[45], tracesProcessed);

            parameterTree.string_put(strings[10], strings[37]);

            parameterTree.string_put(strings[21], dictionaryFileName);

            parameterTree.string_put(strings[35], importedDateTimeString);

            parameterTree.string_put(strings[11], stackMode);

            parameterTree.string_put(strings[37], segyFileName);

            // sample count per trace
            parameterTree.int_put(strings[22], segy.samplesPerTrace());

            // sample interval
            parameterTree.double_put(strings[15], segy.sampleInterval());

            // save the project file
            String outputProjectPath = outputDirectory + strings[26];
            parameterTree.save(outputProjectPath);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    // write an ensemble of traces to disk
    protected void writeEnsemble(long startingTrace, Ensemble ensemble)
    {
        try
        {
            // configure the ensemble attributes - for loading to the SQL database
            Tools_Ensemble.setHeaderLong(ensemble, strings[29], strings[41], 0, startingTrace, 1);

            // add the ensemble trace number as an attribute to each trace
            Tools_Ensemble.setHeaderLong(ensemble, strings[46], strings[6], 0, nextEnsembleTrace, 1);

            // increment the trace number - for the next ensemble to be injected
            nextEnsembleTrace += ensemble.traceCount();

            // create the database table
            if(database == null)
            {
                try
                {
                    // prepare the table
                    table = Tools_Ensemble.createEmptyTable(ensemble, strings[46]);

                    // prepare the database for I/O
                    tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[44]);

                    databasePath = tableDirectory + strings[27];

                    database = com.BrasaLin.JDBC.DriverAdapterFactory.createConfiguredAdapter(false, databasePath);

                    database.createTable(table);

                    // post-stack and pre-stack imports run different statements
                    if(postStack)
                    {
                        database.runStatement(strings[46], strings[51]);

                        database.runStatement(strings[46], strings[47]);
                    }
                    else
                    {
                        database.runStatement(strings[46], strings[30]);
                    }
                }
                catch(Exception ex)
                {
                    throw wrapException(ex);
                }
            }

            // prepare an ensemble Table
            table.populateFromEnsemble(ensemble);

            database.writeTable(table, 0);

            // post-stacks save geometry
            if(postStack)
            {
                int xIndex = ensemble.dictionary().getEntryIndex(strings[46], strings[14]);

                int yIndex = ensemble.dictionary().getEntryIndex(strings[46], strings[52]);

                int firstKeyIndex = ensemble.dictionary().getEntryIndex(strings[46], strings[40]);

                int secondKeyIndex = ensemble.dictionary().getEntryIndex(strings[46], strings[7]);

                double pointX;
                double pointY;
                int firstKey;
                int secondKey;

                // save the geometry between the input and output files
                for(int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
                {
                    Column_Abstract header = ensemble.trace(traceIndex).header();
                    pointX = header.getDouble(xIndex);
                    pointY = header.getDouble(yIndex);
                    firstKey = header.getInt(firstKeyIndex);
                    secondKey = header.getInt(secondKeyIndex);

                    try
                    {
                        geometry.addPoint(firstKey, secondKey, pointX, pointY);
                    }
                    catch(Exception ex)
                    {
                        throw wrapException(ex);
                    }
                }
            }

            // update the progress counter
            tracesProcessed += ensemble.traceCount();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // reads traces from a SEGY file structure
    protected void readTraces(Segy fileStructure, IProgressMonitor progressMonitor)
    {

        try {
            if (cancelled){
                return;
            }

        segy.setSegyDictionary(segyDictionary);

        //---------------- stream the data from the SEGY source ----------------//
        // window is the number of traces to read at a time from a SEGY file
        int kWindow = 2000;	//window # of traces are read at once

        // create a new ensemble
        Ensemble ensemble = new Ensemble();
        segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

        // add an ensemble trace number to each trace
        ensemble.dictionary().addEntry(strings[46], strings[23], DataType.Int);

        long[] traceNumbers = new long[kWindow];

        // allocate a buffer for reading data from disk
        int bytesPerTrace = fileStructure.bytesPerTrace();
        int desiredBytesInBuffer = bytesPerTrace * kWindow;
        ByteBuffer traceBuffer = ByteBuffer_Shared.buffer(0, desiredBytesInBuffer);

        // set the buffer's byte order
        traceBuffer.order(fileStructure.binaryHeader().byteOrder);

        // load all traces in the SEGY file
        int traceIndex;

        // open the SEGY file
        RandomAccessFile fileHandle = new RandomAccessFile(fileStructure.fileName(), "");

        for (int firstTraceToRead = 0; firstTraceToRead < fileStructure.traceCount(); firstTraceToRead += kWindow)
        {
            if (cancelled){
                break;
            }
            // prepare the trace numbers to load
            for (traceIndex = 0; traceIndex < kWindow; traceIndex++)
            {
                traceNumbers[traceIndex] = traceIndex + firstTraceToRead;
            }

            // empty any traces from the previous batch
            ensemble.clearTraces(false);

            // load traces
            fileStructure.populateEnsemble(ensemble, traceNumbers, kWindow, true, true);
            Tools_Ensemble.computeMaximumAmplitude(ensemble, strings[16]);
            Tools_Ensemble.computeAverageAmplitude(ensemble, strings[9]);

            // save traces to disk
            writeEnsemble(firstTraceToRead, ensemble);

            // update processed trace count
            tracesWritten += ensemble.traceCount();

            // send progress information
            String message = String.format(strings[4], tracesWritten);

            progressMonitor.setMessage_Level1(message);

            //update percentdone
            progressMonitor.setPercentDone(100d * tracesWritten / totalTraces);
        }

        // close the SEGY file
        fileHandle.close();

        // send completion message
        System.out.println(String.format(strings[38], tracesWritten));

        System.gc();

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    private static Exception wrapException(Exception e)
    {
        return e;
    }

} // end public class
