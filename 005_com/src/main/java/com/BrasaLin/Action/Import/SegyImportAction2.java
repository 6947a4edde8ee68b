package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleTable;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImportAction2 extends ActionBase
{  

/** This is the root folder that will contain the project.
 */
protected String rootPath = "";

/** This is the input only. The new sub-folder created under the project root folder.
 */
protected String subFolderName = "";

/** This is the output path that we create from the rootPath and subFolderName.
 */
protected String outputPath = "";

/** This is the path to where we house the trace table.
 */
protected String traceTablePath = "";

/**This is the list of file names to import.
 */
protected ArrayList<String> fileNames = null;

/**This is the list of input segy handles.
 */
protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();

/**This will be the total sum of all files to process.
 * We use it as a granular progress.
 */
protected long totalTraceCount = 0;

/**This is the number of traces already processed.
 */
protected long processedTraceCount = 0;

/**This is the dictionary used to convert SEG-Y bytes to our internal units.*/
protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

/**
 * This is true if we are taking the header values from the SEG-Y file.
 */
protected boolean useFileHeaders = true;

/** This is the output generic table that will hold a record per trace.
 */
protected Table_Abstract traceHeaderTable = new Table_Memory();

/** This copies each imported ensemble into the trace header table.
 */
protected EnsembleTable geometry;

/** This is a table that will hold a list of all the input SEG-Y files: an Id, the file name and its directory.
 */
protected Table_Abstract fileTable = new Table_Memory();
/** The column containing the file Ids.
 */
protected int fileIdColumn;
/** The column containing the file names.
 */
protected int fileNameColumn;
/** The column containing the file directories.
 */
protected int fileDirColumn;

/** This is output generic table that will hold the FloatArrayWrapper traces.
 */
protected TraceTable_Huge traceTable;

/** This is the total number of traces that have actually been appended to our output table.
 */
protected long appendedCount = 0;

/** This is the starting file number id.
 * So the first file is 1000, the next is 1001, ...
 */
protected int fileCounter = 999;

/**
 * Not used by this action.
 */
protected long spareCounter = 999;

/** This is the delta bin for our random offset calculations.
 */
protected double binSize = 25;

/** This list is used for offsets.
 */
protected ArrayList<Bin> offsetBins = new ArrayList<Bin>();

/** This list is used for times.
 */
protected ArrayList<Bin> timeBins = new ArrayList<Bin>();

/** The decoded string table.
 */
private static final String[] STRINGS;

static
    {
    String[] decoded = new String[62];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int chunkLength = '0';
    int position = -1;
    int key = 122;
    boolean lastPart = false;
    while(true)
        {
        position++;
        char[] chars = packed.substring(position, position + chunkLength).toCharArray();
        for(int i=0;i<chars.length;i++)
            {
            int mask;
            switch(i % 7)
                {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 70;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 7;
                    break;
                default:
                    mask = 91;
                    break;
                }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if(position < packedLength)
            {
            chunkLength = packed.charAt(position);
            continue;
            }
        if(lastPart)
            {
            break;
            }
        //Switch to the second packed block.
        lastPart = true;
        packed = "";
        packedLength = "".length();
        chunkLength = 6;
        position = -1;
        key = 83;
        }
    STRINGS = decoded;
    }

protected class Bin
    {
    public double count = 1e-40;
    public double spare = 0;
    public double sum = 0;
    public double extra = 0;
    }


public SegyImportAction2()
    {
    actionName = STRINGS[14];
    bufferSize = 1024;
    }

@Override
protected void reset()
    {

    }

protected boolean setupTables()
    {
    try
        {
        //Setup the file table. This names the table and instantiates the columns.
        fileTable.setName(STRINGS[50]);
        fileIdColumn = fileTable.column_append(STRINGS[48],DataType.Int);
        fileNameColumn = fileTable.column_append(STRINGS[57],DataType.Text);
        fileDirColumn = fileTable.column_append(STRINGS[10],DataType.Text);

        //Denote where our traces will be stored. This also creates the on-disk file location.
        traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, STRINGS[5]);

        //Setup the generic trace header table (not the segy headers).
        traceHeaderTable.setName(STRINGS[38]);

        //setup the EnsembleTable connection to the trace header table.
        geometry = new EnsembleTable(traceHeaderTable,useFileHeaders);
        geometry.includeAll = true;
        return true;
        }
    catch(Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    }

/**This function will create and open our input SEG-Y file handles.
 * @return True if the valid files hold at least one trace.
 */
protected boolean loadSegyFiles()
    {
    try
        {
        //Pull the file name array from the params tree.
        if(!this.parameters.stringList_exists(STRINGS[28]))
            {
            errorMessage = STRINGS[49];
            hasError = true;
            return false;
            }
        fileNames = this.parameters.stringList_get(STRINGS[28]);

        //Now we need to create and open a SEG-Y file handle for each file name.
        for(String fileName : fileNames)
            {
            try
                {
                //Get the segy file name and open the file handle.
                Segy segy = new Segy();
                segy.setFileName(fileName);
                boolean success = segy.isFileOK();                
                //Now add it to our list if we were able to read the file.
                if(success)
                    {
                    segy.setSegyDictionary(segyDictionary);
                    segyFiles.add(segy);
                    totalTraceCount += segy.traceCount();
                    }
                }
            catch (Exception ex)
                {
                throw wrapException(ex);
                }
            }

        //We bail if there are no traces in the list.
        if(totalTraceCount<1)
            {
            errorMessage = STRINGS[31];
            hasError = true;
            return false;
            }
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    return true;
    }

/**This function will read the root folder and check that the output folder does not exist yet.
 * @return True if the output path can be used.
 */
protected boolean validateOutputPaths()
    {
    try
        {
        //Get the parent path.
        if (!this.parameters.string_exists(STRINGS[32]))
            {
            errorMessage = STRINGS[56];
            hasError = true;
            return false;
            }
        rootPath = this.parameters.string_get(STRINGS[53]);

        //Make sure the root folder exists.
        if (!Tools_FileSystem.exists_path(rootPath))
            {
            errorMessage = STRINGS[11];
            hasError = true;
            return false;
            }

        //Get the actual output path.
        outputPath = rootPath+""+subFolderName;

        //Verify the child folder does not already exist!
        if (Tools_FileSystem.exists_path(outputPath))
            {
            errorMessage = STRINGS[2];
            hasError = true;
            return false;
            }
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    return true;
    }

/**This function will read the parameter key for the type of dictionary to use for conversion.
 * @return True if the user supplied a dictionary.
 */
protected boolean validateDictionary()
    {
    try
        {
        //Determine if we are using the file headers.
        useFileHeaders = this.parameters.bool_get(STRINGS[60],true);

        //Verify we have the dictionary path.
        if (!this.parameters.string_exists(STRINGS[7]))
            {
            errorMessage = STRINGS[54];
            hasError = true;
            return false;
            }        
        
        //Open the segy dictionary.
        String fileName = this.parameters.string_get(STRINGS[7]);
        segyDictionary.setOpenFileName(fileName);
        if (!segyDictionary.isFileNameValid())
            {
            errorMessage = STRINGS[36];
            hasError = true;
            return false;
            }

        //Make sure our input dictionary has all the things we care about
        if (!segyDictionary.hasEntry(STRINGS[37], STRINGS[52]))
            {
            errorMessage = STRINGS[0];
            hasError = true;
            return false;
            }
        if(useFileHeaders)
            {
            if (!segyDictionary.hasEntry(STRINGS[55], STRINGS[55]))
                {
                errorMessage = STRINGS[18];
                hasError = true;
                return false;
                }
            }
        else
            {
            if (!segyDictionary.hasEntry(STRINGS[55], STRINGS[3]))
                {
                errorMessage = STRINGS[21];
                hasError = true;
                return false;
                }
            if (!segyDictionary.hasEntry(STRINGS[55], STRINGS[35]))
                {
                errorMessage = STRINGS[15];
                hasError = true;
                return false;
                }            
            }
        if (!segyDictionary.hasEntry(STRINGS[55], STRINGS[43]))
            {
            errorMessage = STRINGS[8];
            hasError = true;
            return false;
            }
        if (!segyDictionary.hasEntry(STRINGS[55], STRINGS[30]))
            {
            errorMessage = STRINGS[26];
            hasError = true;
            return false;
            }        
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    return true;
    }

/**This function will read the parameter key for the new sub-folder name.
 * @return True if the user supplied a name.
 */
protected boolean readSubFolderName()
    {
    try
        {
        if (!this.parameters.string_exists(STRINGS[24]))
            {
            errorMessage = STRINGS[40];
            hasError = true;
            return false;
            }
        subFolderName = this.parameters.string_get(STRINGS[58]);
        if(subFolderName.length() <= 1)
            {
            errorMessage = STRINGS[9];
            hasError = true;
            return false;
            }
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    return true;
    }

@Override
public boolean execute(IProgressMonitor monitor)
    {
    try
        {
        if(!validateDictionary())
            {
            return false;
            }
        if(!loadSegyFiles())
            {
            return false;
            }
        if(!readSubFolderName())
            {
            return false;
            }
        if(!validateOutputPaths())
            {
            return false;
            }

        //Create the actual output root folder now.
        outputPath = Tools_FileSystem.confirmSubDirectoryExists(rootPath, subFolderName);
        
        //Setup the tables for the traces and trace headers.
        if(!setupTables())
            {
            return false;
            }

        //Now loop over each file and append all of the traces................
        for(Segy segy : segyFiles)
            {
            if(!cancelled)
                {
                //Actually import the traces from the current segy file.
                importSegy(segy,monitor);
                }
            }

        traceTable.finishedAppending(null);
        if(cancelled)
            {
            //Actually remove the on-disk output files.
            Tools_FileSystem.deletePathIfExists(outputPath);
            errorMessage = STRINGS[29];
            hasError = true;
            return false;
            }
        traceTable = null;
        monitor.setMessage_Level1(STRINGS[6]);

        //Open a wrapper on the finished trace table folder.
        new TraceTable_Huge_Wrapper(traceTablePath);

        //Now we need to save the trace header table and the file table. We will add them to the DB too.
        monitor.setMessage_Level1(STRINGS[22]);
        traceHeaderTable.saveToPath(outputPath);
        fileTable.saveToPath(outputPath);

        //Now we add our tables to the database.
        String databaseName = outputPath+""+STRINGS[23];
        Database database = JdbcTableTools.createDefaultSession(false, databaseName);
        long t1 = System.currentTimeMillis();
        database.addTable(traceHeaderTable);
        database.addTable(traceHeaderTable,0);
        database.addTable(fileTable);
        database.addTable(fileTable,0);
        long t2 = System.currentTimeMillis();
        long dt = t2 - t1;
        System.out.println(STRINGS[17]+Long.toString(dt));
        
        //Name the dictionary output file.
        String dictionaryOut = outputPath+""+STRINGS[25]+Segy_Dictionary.h;
        segyDictionary.setFileName(dictionaryOut);

        //Write the specifications.
        ParameterTree params = new ParameterTree();
        Date date = new Date();
        String strDate = date.toString();

        //Add the import settings to our specs.
        params.bool_put(STRINGS[12], useFileHeaders);
        params.int_put(STRINGS[27], traceHeaderTable.row_count());
        params.long_put(STRINGS[44], appendedCount);
        params.string_put(STRINGS[13], STRINGS[47]);       
        params.string_put(STRINGS[20], dictionaryOut);
        params.string_put(STRINGS[59],strDate);

        //Now actually write this to disk.
        String specsOut = outputPath+""+STRINGS[42];
        params.save(specsOut);

        //This path is not used.
        String extraPath = outputPath+""+STRINGS[34];
        
        //Last but not least, we write the offset histogram.
        writeHistogram(offsetBins, STRINGS[45]);
        //Now do the time histogram in the same way.
        writeHistogram(timeBins, STRINGS[16]);       
        
        return true;
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        errorMessage = ex.getMessage();
        hasError = true;
        return false;
        }
    }

/**This function will write out the current content of the histogram to a file in the output folder.
 * @param histo The histogram to write.
 * @param fileName The file name inside the output folder.
 */
protected void writeHistogram(ArrayList<Bin> histo,String fileName)
    {
    try
        {
        String path = outputPath+""+fileName;
        BufferedWriter writer = new BufferedWriter(new FileWriter(path));

        writer.write(Integer.toString(histo.size()));
        writer.write(STRINGS[1]);
        writer.write(Double.toString(binSize));
        writer.newLine();

        for(Bin bin : histo)
            {
            double center = bin.sum/bin.count;
            try
                {
                writer.write(Double.toString(center));
                writer.write(STRINGS[39]);
                writer.write(Double.toString(bin.count));
                writer.newLine();
                }
            catch(Exception ex)
                {
                throw wrapException(ex);
                }
            }

        //Close the file.
        writer.close();
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        }
    }
/**This will update the time and offset histograms from the input ensemble.
 * @param ensemble The ensemble in time.
 */
protected void binEnsemble(Ensemble ensemble)
    {
    try
        {
        Tools_Ensemble.findFirstValidSample(ensemble);

        //Look up the header entries we need.
        int sampleEntry = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[46]);
        int offsetEntry = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[61]);
        int deadEntry = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[33]);

        //Now loop over each trace in the incoming ensemble and bin the time and the offset.
        for(int i=0;i<ensemble.traceCount();i++)
            {
            EnsembleTrace trace = ensemble.trace(i);
            FloatArrayWrapper packedTrace = trace.data();

            //Compute the time of the header's sample.
            int sampleCount = trace.header().getInt(sampleEntry);
            double time = packedTrace.getFirstSampleCoord_WithShifts() + sampleCount*packedTrace.getSampleInterval();

            double offset = trace.header().getDouble(offsetEntry);
            
            //See if the current trace is dead.
            int isAlive = trace.header().getInt(deadEntry);

            //If live and valid.
            if(isAlive==1)
                {
                if(sampleCount>0 && offset>=0 && time>=0)
                    {
                    //Determine which bin this data goes to.
                    int nIndex = (int) (offset/binSize);

                    //Create the bins up to this index if they do not exist yet.
                    while(nIndex>=offsetBins.size())
                        {
                        offsetBins.add(new Bin());
                        }

                    while(nIndex>=timeBins.size())
                        {
                        timeBins.add(new Bin());
                        }

                    //Now we actually sum this bin.
                    Bin freqBin = timeBins.get(nIndex);
                    Bin offsetBin = offsetBins.get(nIndex);

                    freqBin.count += 1;
                    freqBin.sum += time;
                    offsetBin.count += 1;
                    offsetBin.sum += time+20;
                    }
                }
            }
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        }
    }

/**This function will append the current ensemble (normally from the current importing file).
 * @param indexOfFirstTrace The index of the first trace of this ensemble in the current file.
 * @param ensemble The input from the disk contents.
 */
protected void appendEnsemble(long indexOfFirstTrace,Ensemble ensemble)
    {
    try
        {
        try
            {
            //Now we modify the trace header values for the current ensemble.
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[51], STRINGS[19], 0, fileCounter, 0);

            //Set the local trace index.
            Tools_Ensemble.setHeaderLong(ensemble, STRINGS[37], STRINGS[4], 0, indexOfFirstTrace, 1L);

            //Now copy the ensemble to the generic table.
            geometry.copyEnsemble(ensemble);

            //Now update the time and offset histograms.
            binEnsemble(ensemble);

            //Create the output trace table if not already done so.
            if(traceTable==null)
                {
                traceTable = new TraceTable_Huge(traceTablePath,STRINGS[37], ensemble, 8);
                }
            }
        catch(Exception ex)
            {
            throw wrapException(ex);
            }
        //Append the entire ensemble.
        int trialCount = traceTable.appendEnsemble(ensemble);

        //Increment our counter of actual written traces.
        appendedCount+=trialCount;
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        }
    }

/**This function will import the current file wholesale into our output table.
 * @param segy The SEG-Y file to import.
 */
protected void importSegy(Segy segy,IProgressMonitor monitor)
    {
    try
        {
        if(cancelled)
            {
            return;
            }
        //Get the current file base name.
        String fullPath = Tools_FileSystem.convertToUnixFileName(segy.fileName());
        File file = new File(fullPath);

        //Increment and store the file list meta table.
        fileCounter++;
        int row = fileTable.row_increment();
        fileTable.putInt(row, fileIdColumn,fileCounter);
        fileTable.putString(row, fileNameColumn, file.getName());
        fileTable.putString(row, fileDirColumn, file.getParent());

        //Now we need to create a packed ensemble that we fill with a block of traces at a time.
        Ensemble ensemble = new Ensemble();

        //Pre-allocate space for as many traces as we are willing to store in our ensemble.
        int blockSize = 2000;
        long[] traceIndices = new long[blockSize];
        long index = 0;     //<---Start with the first one.

        //The dictionary must be set before populateEnsemble.
        segy.setSegyDictionary(segyDictionary);
        while(index<segy.traceCount() && !cancelled)
            {
            //Build the trace list.
            for(int i=0;i<blockSize;i++)
                {
                try
                    {
                    traceIndices[i] = index+i;
                    }
                catch(Exception ex)
                    {
                        throw wrapException(ex);
                    }
                }
            //Clear the ensemble so we can refill it.
            ensemble.clearTraces(false);
            
            //Now read the segy file according to the indices.
            segy.populateEnsemble(ensemble,traceIndices,blockSize,true,true);
            
            //Append the ensemble if it holds more than one trace.            
            if(ensemble.traceCount()>1)
                {
                try
                    {
                    //Now append the ensemble to disk (this is why we bother)...........................
                    appendEnsemble(index, ensemble);
                    }
                catch(Exception ex)
                    {
                    throw wrapException(ex);
                    }
                }

            //Make sure to update the progress.
            processedTraceCount += ensemble.traceCount();
            String strMsg = String.format(STRINGS[41], processedTraceCount,traceHeaderTable.row_count());
            monitor.setMessage_Level1(strMsg);
            double percent = 100.0*processedTraceCount/totalTraceCount;
            monitor.setPercentDone(percent);
            
            //Increment to the start in the file of the next set.
            index += blockSize;
            }
        System.gc();
        }
    catch (Exception ex)
        {
        ExceptionMonitor.add(ex);
        }
    }

/**Returns the given exception unchanged so it can be rethrown.
 */
private static Exception wrapException(Exception ex)
    {
    return ex;
    }
}
