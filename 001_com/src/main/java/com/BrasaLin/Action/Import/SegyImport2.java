package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.TableGeometry;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport2 extends ActionBase
  {
    /** Constructor
    **/
    public SegyImport2()
      {
        //  initialize base
        super();
        
        //  set the action name and code
        actionName = TEXT[26];
        actionCode = 1024;
      }

    /**
    *   Sets the fields for the action to their initial values.
    **/
    @Override
	protected void setDefaults()
      {
      }
    
    /**
    *   Scratch
    **/
    protected String              basePath                     = "";
    protected String              subDirectoryName             = "";
    protected String              outputPath                   = "";   
    protected String              traceTablePath               = "";
    
    protected ArrayList<String>   fileNames                    = null;
    protected ArrayList<Segy>     segyFiles                    = new ArrayList<Segy>();
    protected long                totalTraceCount              = 0;
    protected long                tracesProcessed              = 0;
    protected Segy_Dictionary     segyDictionary               = new Segy_Dictionary();    
    protected boolean             validateHeaders              = true;
        
    protected Table_Abstract        headerTable                  = new Table_Memory();
    protected TableGeometry         headerTableGeometry          ;
    
    protected Table_Abstract        fileTable                    = new Table_Memory();
    protected int                 fileNumberColumn             ;
    protected int                 fileNameColumn               ;
    protected int                 fileDirColumn                ;
    
    protected TraceTable_Huge     traceTableHuge               ;
    
    protected long                appendedTraceCount           = 0;
    protected int                 fileNumber                   = 999;
    protected long                sampleLimit                  = 999;
    
    protected double              binSize                      = 25;
    protected ArrayList<Bin>      primaryBins                  = new ArrayList<Bin>();
    protected ArrayList<Bin>      secondaryBins                = new ArrayList<Bin>();
    
    /**
    *   Encrypted string table, decoded once when the class loads.
    **/
    private static final String[] TEXT;
    
    static
      {
        String[] decoded     = new String[64];
        int      count       = 0;
        String   data        = "";
        int      dataLength  = "".length();
        char     chunkLength = '\t';
        int      position    = -1;
        int      key         = 65;
        boolean  secondBlock = false;
        
        //  each chunk is preceded by its length, except the first chunk of each block
        while (true)
          {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
              {
                int mask;
                switch (i % 7)
                  {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 24;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 33;
                        break;
                  }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
              }
            decoded[count++] = new String(chars).intern();
            
            //  move to the next chunk, if any
            if ((position += chunkLength) < dataLength)
              {
                chunkLength = data.charAt(position);
                continue;
              }
            if (secondBlock == true)
              {
                break;
              }
            
            //  switch to the second block
            data        = "";
            dataLength  = "".length();
            chunkLength = '\u000b';
            position    = -1;
            key         = 95;
            secondBlock = true;
          }
        TEXT = decoded;
      }
    
    /**
    *   Bin class
    **/
    protected class Bin
      {
        public double count = 1e-40;
        public double extra = 0;
        public double total = 0;
        public double extraTotal = 0;
      }
    
    /**
    *   Opens the output tables.
    *
    *   @return                     Return true if success, false otherwise.
    **/
    protected boolean openOutputTables()
      {
        try
          {
            //  create the file table and geometry structures
            fileTable.setName   (TEXT[1]);
            fileNumberColumn     = fileTable.column_append(TEXT[40],DataType.Int);
            fileNameColumn       = fileTable.column_append(TEXT[9],  DataType.Text);
            fileDirColumn        = fileTable.column_append(TEXT[0],DataType.Text);
            traceTablePath       = Tools_FileSystem.confirmSubDirectoryExists(outputPath,TEXT[6]);

            //  create the header table and geometry structures
            headerTable.setName (TEXT[33]);
            headerTableGeometry = new TableGeometry(headerTable,validateHeaders);
            headerTableGeometry.active    = true;
                
            //  return success
            return true;
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }
      }
    
    /** 
    *   Reads the input file names and loads the segy files.
    *
    *   @return                 Return true if success, false otherwise.
    **/
    protected boolean loadSegyFiles() 
      {
        try 
          {
            //  get the file names
            if (parameters.stringList_exists(TEXT[13]) == false) 
              {
                errorMessage = TEXT[58];
                hasError = true;
                return false;
              }
            
            //  loop over the names
            fileNames = parameters.stringList_get(TEXT[13]);
            for (String fileName : fileNames)
              {
                //  create the file
                Segy segy = new Segy();
                segy.setFileName(fileName);
                
                //  add it to the list if its ok
                if (segy.isFileOK() == true)
                  {
                    segy.setSegyDictionary(segyDictionary);
                    segyFiles.add(segy);
                    totalTraceCount += segy.traceCount();                  
                  }
              }
            
            //  make sure we have segy files to import
            if (totalTraceCount < 1)
              {
                errorMessage = TEXT[46];
                hasError = true;
                return false;               
              }
            
            //  return success
            return true;                      
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }
      }
    
    /**
     *  Checks the output path
     *  
     * @return                  Return true if success, false otherwise.
     */
    protected boolean checkOutputPath()
      {
        try
          {
            //  get the output path
            if (parameters.string_exists(TEXT[63]) == false)
              {
                errorMessage = TEXT[28];
                hasError = true;
                return false;
              }
            basePath = parameters.string_get(TEXT[31]);
            
            //  does the base path exist?
            if (Tools_FileSystem.exists_path(basePath) == false)
              {
                errorMessage = TEXT[21];
                hasError = true;
                return false;
              }
            
            //  does the output path (the sub-folder) exist?
            outputPath = basePath + "" + subDirectoryName;
            if (Tools_FileSystem.exists_path(outputPath) == false)
              {
                //  return success
                return true;                
              }
            
            //  return error
            errorMessage = TEXT[5];
            hasError = true;
            return false;
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }
      }
    
    /**
    *   Reads the input dictionary used to map segy headers.
    *
    *   @return                 Return true if success, false otherwise.
    **/
    protected boolean checkDictionary()
      {
        try
          {
            //  should we validate headers as we find them?
            validateHeaders = parameters.bool_get(TEXT[47],true);
            
            //  does the segy dictionary file exist?
            if (parameters.string_exists(TEXT[17]) == false)
              {
                errorMessage = TEXT[51];
                hasError = true;
                return false;
              }
            
            //  get the dictionary file name
            String  dictionaryFileName = parameters.string_get(TEXT[17]);
            segyDictionary.setOpenFileName(dictionaryFileName); 
            
            //  make sure the dictionary file exists and is valid
            if (segyDictionary.isFileNameValid() == false)
              {
                errorMessage = TEXT[29];
                hasError = true;
                return false;               
              }
            
            //  make sure its ok to use
            if (segyDictionary.hasEntry(TEXT[3],TEXT[43]) == false)
              {
                //  return false
                errorMessage = TEXT[15];
                hasError = true;
                return false;              
              }
            
            //  check the entries needed when validating headers
            if (validateHeaders == true)
              {
                if (segyDictionary.hasEntry(TEXT[48],TEXT[48]) == false)
                  {
                    //  return false
                    errorMessage = TEXT[59];
                    hasError = true;
                    return false;              
                  }
              }
            else
              {
                //  otherwise check the entries needed without validation
                if (segyDictionary.hasEntry(TEXT[48],TEXT[18]) == false)
                  {
                    //  return false
                    errorMessage = TEXT[22];
                    hasError = true;
                    return false;              
                  }
                if (segyDictionary.hasEntry(TEXT[48],TEXT[49]) == false)
                  {
                    //  return false
                    errorMessage = TEXT[52];
                    hasError = true;
                    return false;              
                  }
              }
            
            //  check the remaining required entries
            if (segyDictionary.hasEntry(TEXT[48],TEXT[19]) == false)
              {
                //  return false
                errorMessage = TEXT[8];
                hasError = true;
                return false;              
              }
            if (segyDictionary.hasEntry(TEXT[48],TEXT[30]) == false)
              {
                //  return false
                errorMessage = TEXT[37];
                hasError = true;
                return false;              
              }
            
            //  return success
            return true;
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }
      }
    
    /**
     *  Reads the sub-directory name
     *  
     *  @return                 Return true if success, false otherwise.
     */
    protected boolean readSubDirectory()
      {
        try
          {
            //  does the sub-directory name exist?
            if (parameters.string_exists(TEXT[41]) == false)
              {
                errorMessage = TEXT[27];
                hasError = true;
                return false;
              }
            
            //  get the sub-directory name
            subDirectoryName    = parameters.string_get(TEXT[16]);                

            //  make sure the name has something in it
            if (subDirectoryName.length() > 1) 
              {
                //  return success
                return true;             
              }
            
            //  Return false
            errorMessage = TEXT[61];
            hasError = true;
            return false;  
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }
      }

    /**
      *  Runs the import of the segy files into the output folder.
      * 
      *  @return                 Return true if success, false otherwise.
    **/
    @Override    
    public boolean run(IProgressMonitor progressMonitor) 
      {
        try 
          {
            //  read and check the dictionary
            if (checkDictionary() == false)
              {
                return false;
              }
            
            //  load the segy files
            if (loadSegyFiles() == false)
              {
                return false;
              }
            
            //  read the sub directory name
            if (readSubDirectory() == false)
              {
                return false;
              }
            
            //  check the base and output paths
            if (checkOutputPath() == false)
              {
                return false;
              }
            
            //  clean up the paths
            outputPath      = Tools_FileSystem.confirmSubDirectoryExists(basePath,subDirectoryName);
            
            //  open the output tables
            if (openOutputTables() == false)
              {
                return false;
              }
                        
            //  loop over the segy files
            for (Segy segy : segyFiles)
              {
                //  import the segy unless we are canceled
                if (canceled == false)
                  {
                    this.importSegy(segy,progressMonitor);                
                  }
              }
            
            //  finish up on the table appending
            traceTableHuge.finishedAppending(null);
            
            //  get out if we have been canceled
            if (canceled == true)
              {
                Tools_FileSystem.deletePathIfExists(outputPath);
                errorMessage = TEXT[56];
                hasError       = true;
                return false;            
              }
            
            //  dispose of the huge trace table
            traceTableHuge = null;
            
            //  finalize the trace table
            progressMonitor.setMessage_Level1(TEXT[35]);
            TraceTable_Huge_Wrapper wrapper = new TraceTable_Huge_Wrapper(traceTablePath);
                                    
            //  write the header table(s)
            progressMonitor.setMessage_Level1(TEXT[20]);
            headerTable.saveToPath(outputPath);
            
            //  write the file table
            fileTable.saveToPath(outputPath);
            
            //  build the database
            String                connectionType   = TEXT[36];
            String                databaseName     = outputPath + TEXT[11];
            boolean               deleteOld        = false;

            DatabaseConnection db             = JdbcExportHelper.createSource(connectionType,deleteOld,databaseName);                                                    
            long                  t0               = System.currentTimeMillis();

            //  push the header table
            db.createTable(headerTable);
            db.insertRows(headerTable,0);

            //  push the file table
            db.createTable(fileTable);
            db.insertRows(fileTable,0);

            //  write some debugging info
            long t1 = System.currentTimeMillis();
            System.out.println(TEXT[53] + Long.toString(t1 - t0));

            //  set the dictionary file name in the output folder
            String  dictionaryFileName          = outputPath + TEXT[12] + Segy_Dictionary.fileExtension;
            segyDictionary.setFileName(dictionaryFileName);

            //  make a parameter tree for the results
            ParameterTree     output          = new ParameterTree();
            Date              date            = new Date();
            String            s               = date.toString();

            output.string_put (TEXT[60],connectionType);
            output.bool_put   (TEXT[57],validateHeaders);
            output.int_put    (TEXT[23],headerTable.row_count());
            output.long_put   (TEXT[50],appendedTraceCount);
            output.string_put (TEXT[45],TEXT[14]);    
            output.string_put (TEXT[32],dictionaryFileName);
            output.string_put (TEXT[62],s);                                               

            //  save the parameters 
            String    name    = TEXT[7];
            name    = outputPath + name;
            output.save(name);
            
            //  write out the bin files
            String binFileName  = TEXT[39];
            binFileName         = outputPath + binFileName;
            writeBinFile(primaryBins,TEXT[10]);
            writeBinFile(secondaryBins,TEXT[24]);
                        
            //  return success
            return true;
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();                                            
            hasError       = true;
            return false;
          }                  
      }

    /**
    *   Writes the bins to a file in the output folder.
    * 
    *   @param bins           Bins to write.
    *   @param fileName       Name of the file.
    **/
    protected void writeBinFile(ArrayList<Bin> bins,String fileName)
      {
        try
          {
            //  open the file writer
            String name = outputPath + "" + fileName;
            BufferedWriter file = new BufferedWriter(new FileWriter(name));

            //  write the size and bin size
            file.write(Integer.toString(bins.size()));
            file.write(TEXT[34]);
            file.write(Double.toString(binSize));
            file.newLine();
            
            //  write the average and count of each bin
            for (Bin bin : bins)
              {
                  //  make the bin average
                  double average = (bin.total/bin.count);

                  //  write the one line
                  file.write(Double.toString(average));
                  file.write(TEXT[44]);
                  file.write(Double.toString(bin.count));
                  file.newLine();
              }

            //  close the file
            file.close();
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }      
    
    /**
    *   Bins the ensemble
    * 
    *   @param ensemble       Ensemble.
    **/
    protected void binEnsemble(Ensemble ensemble)
      {
        try
          {
            //  find the first valid sample
            Tools_Ensemble.findFirstValidSample(ensemble);
             
            //  get the ensemble dictionary
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();

            //  find the header entry indices
            int   sampleIndexEntry = dictionary.getEntryIndex(TEXT[25],TEXT[38]);
            int   offsetIndex      = ensemble.dictionary().getEntryIndex(TEXT[3],TEXT[42]);
            int   validIndex       = ensemble.dictionary().getEntryIndex(TEXT[3],TEXT[4]);

            //  loop over the traces
            for (int i = 0;i < ensemble.traceCount();i++)
              {
                //  get the trace
                EnsembleTrace     trace = ensemble.trace(i);
                FloatArrayWrapper data  = trace.data();

                //  skip anything that is not valid
                int   sampleIndex         = trace.header().getInt(sampleIndexEntry);
                double time                = data.getFirstSampleCoord_WithShifts() + (data.getSampleInterval() * sampleIndex);
                double offset              = trace.header().getDouble(offsetIndex);
                int   validity            = trace.header().getInt(validIndex);
                if (validity != 1)
                  {
                    continue;
                  }

                //  zero or negative sample index?
                if (sampleIndex <= 0) 
                  {
                    continue;
                  }

                //  negative offset?
                if (offset < 0) 
                  {
                    continue;
                  }

                //  negative time?
                if (time < 0) 
                  {
                    continue;
                  }

                //  make the bin index
                int   binNumber           = (int) (offset/binSize);

                //  make any extra bins in primary
                while (binNumber >= primaryBins.size())
                  {
                    primaryBins.add(new Bin());
                  }

                //  make any extra bins in secondary
                while (binNumber >= secondaryBins.size())
                  {
                    secondaryBins.add(new Bin());
                  }

                //  get the bins
                Bin secondaryBin = secondaryBins.get(binNumber);
                Bin primaryBin = primaryBins.get(binNumber);

                //  update both
                secondaryBin.count += 1;
                secondaryBin.total += time;    
                primaryBin.count += 1;
                primaryBin.total = primaryBin.total + time + 20;
              }
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }         
    
    /**
    *   Appends the ensemble
    * 
    *   @param firstTrace     First trace.
    *   @param ensemble       Ensemble.
    **/
    protected void appendEnsemble(long firstTrace,Ensemble ensemble)
      {
        try
          {
            //  update the file number
            Tools_Ensemble.setHeaderValue(ensemble,TEXT[3],TEXT[54],0,fileNumber,0);

            //  update the ensemble the first trace
            Tools_Ensemble.setHeaderLong(ensemble,TEXT[3],TEXT[2],0,firstTrace,1);

            //  update the geometry in the header table
            headerTableGeometry.updateFromEnsemble(ensemble);

            //  bin the traces
            binEnsemble(ensemble);

            //  create the huge trace table if needed
            if (traceTableHuge == null)
              {
                //  create
                traceTableHuge = new TraceTable_Huge(traceTablePath,TEXT[3],ensemble,8);
              }

            //  append the traces
            int   traceCount  = traceTableHuge.appendEnsemble(ensemble);

            //  keep track of how many traces we append
            appendedTraceCount += traceCount;
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }
    
    /**
    *   Imports one segy file.
    * 
    * @param segy
    * @param progressMonitor
    **/
    protected void importSegy(Segy segy,IProgressMonitor progressMonitor)
      {
        try 
          {
            //  are we canceled?
            if (canceled == true)
              {
                return;
              }
    
            //  get the file folder and name
            String name   = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File   nameFile         = new File(name);               
            
            //  increment the file number
            fileNumber++;  
            
            //  record the file name
            int index = fileTable.row_increment();
            fileTable.putInt(index,fileNumberColumn,  fileNumber);
            fileTable.putString(index,fileNameColumn, nameFile.getName());
            fileTable.putString(index,fileDirColumn,  nameFile.getParent());
            
            //  create an ensemble
            Ensemble ensemble = new Ensemble();

            //  make an array of trace numbers to read
            int   countLimit  = 2000;
            long traceNumbers[] = new long[countLimit];      

            //  set the dictionary used to read the headers
            segy.setSegyDictionary(segyDictionary);

            //  loop over the traces
            for (long traceNumber = 0; traceNumber < segy.traceCount(); traceNumber += countLimit)
              {
                //  are we canceled?
                if (canceled == true)
                  {
                    break;
                  }
                                
                //  reset the array of trace numbers
                for (int i = 0; i < countLimit; i++)
                  {
                    traceNumbers[i] = traceNumber + i;
                  }
                  
                //  push any traces we find to the database
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble,traceNumbers,countLimit,true,true);

                //  append the ensemble
                if (ensemble.traceCount() > 0) 
                  {
                    this.appendEnsemble(traceNumber,ensemble);                      
                  }      

                //  update the counts
                tracesProcessed += ensemble.traceCount();
                String message    = String.format(TEXT[55],Long.valueOf(tracesProcessed),Integer.valueOf(headerTable.row_count()));
                progressMonitor.setMessage_Level1(message);
                progressMonitor.setPercentDone(100.0 * tracesProcessed / totalTraceCount);
              }

            System.gc();           
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }
  }
