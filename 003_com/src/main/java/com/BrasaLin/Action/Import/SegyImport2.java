/*
 * Imports a SEG-Y seismic file into a new project directory as an ActionBase action. execute first
 * validates the parameters: the dictionary file and stack mode, then the SEG-Y file, then the
 * project name, then the output path. It then creates the project directories and calls
 * processSegy, which reads traces in blocks and passes each block to writeEnsemble. writeEnsemble
 * stores trace headers in a database and, for post-stack data, feeds trace positions into the
 * survey geometry. Fields set by the earlier checks (projectName, outputDir, isPostStack,
 * totalTraces) are read by later steps, so the call order in execute matters. Failures record
 * errorMessage and errorOccurred and are also sent to ExceptionMonitor.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.SurveyGeometry;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

public class SegyImport2 extends ActionBase 
  {    
  /**
   * baseDir comes from the parameters. outputDir starts as baseDir plus projectName and is then
   * replaced by the directory that execute actually creates. isPostStack is derived from stackMode
   * text.
   */
  protected String baseDir, projectName, outputDir, subDir, stackMode;
  protected boolean isPostStack;
  protected String segyFileName;
  protected Segy segy;
  /**
   * totalTraces is read from the SEG-Y file and drives both the geometry sizing and the
   * percent-done value. tracesDone counts the traces read so far in processSegy.
   */
  protected long totalTraces, tracesDone;
  protected Segy_Dictionary segyDictionary;    
  protected SurveyGeometry geometry;  

  
  
  /**
   * Sets defaults so that execute can run checks in any state. tracesWritten and nextSequence are
   * reset here as well as in their field initializers.
   */
  public SegyImport2()
    {
    super();    
    baseDir = "";
    projectName = "";
    outputDir = "";
    subDir = "";
    stackMode = strings[17];
    isPostStack = true;
    segy = new Segy();
    totalTraces = 0;
    tracesDone = 0;
    segyDictionary = new Segy_Dictionary();
    geometry = new SurveyGeometry();  
    tracesWritten  = 0L;
    nextSequence  = 1L;
    actionName = strings[9];
    bufferSize = 1024;
    }
  
  
  @Override
  protected void setUp()
    {        
    }  
  
  
  /**
   * Needs outputDir to already point at the project directory. On any exception it records the
   * error and returns false.
   */
  protected boolean createSubDirectory()
    {
    try 
      {
      subDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[29]);
      return true;      
      }
    
    catch (Exception e)
      {
      ExceptionMonitor.add((Exception) e);
      this.errorMessage = e.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    }
          

  /**
   * Stores the file name and the trace count for later steps. A file that fails isFileOK stops the
   * import before any directory is created.
   */
  protected boolean loadSegyFile()
    {
    try 
      {
      if (!parameters.string_exists(strings[28]))
        {
        this.errorMessage = strings[55];
        this.errorOccurred = true;
        return false;
        }

      segyFileName = parameters.string_get(strings[44]);
      segy.setFileName(segyFileName);
      if (!segy.isFileOK())
        {
        this.errorMessage = strings[30];
        this.errorOccurred = true;
        return false;
        }

      totalTraces = segy.traceCount();
      return true;      
      }
    
    catch (Exception e)
      {
      ExceptionMonitor.add((Exception) e);
      this.errorMessage = e.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    }
  

  /**
   * Must run after checkProjectName, because outputDir is built from projectName. An empty name
   * would make outputDir equal baseDir.
   */
  protected boolean checkOutputPath()
    {
    try 
      {
      if (!parameters.string_exists(strings[50]))
        {
        this.errorMessage = strings[43];
        this.errorOccurred = true;
        return false;
        }

      baseDir = parameters.string_get(strings[21]);
      if (!Tools_FileSystem.exists_path(baseDir))
        {
        this.errorMessage = strings[38];
        this.errorOccurred = true;
        return false;
        }
      
      // No separator is inserted: "/data/" plus "p1" gives "/data/p1", while "/data" plus "p1"
      // gives "/datap1".
      outputDir = baseDir + "" + projectName;
      // An existing project path is rejected, so an import never writes into a previous project.
      if (Tools_FileSystem.exists_path(outputDir))
        {
        this.errorMessage = strings[8];
        this.errorOccurred = true;
        return false;
        }
      
      return true;
      }
    
    catch (Exception e)
      {
      ExceptionMonitor.add((Exception) e);
      this.errorMessage = e.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    }

  

  /**
   * The stack mode is read before the dictionary is validated, because isValidPostStack depends on
   * isPostStack. Any mode text other than the post-stack value, compared ignoring case, counts as
   * pre-stack.
   */
  protected boolean checkDictionaryFile()
    {
    try 
      {
      if (!parameters.string_exists(strings[40]))
        {
        this.errorMessage = strings[4];
        this.errorOccurred = true;
        return false;
        }

      stackMode = parameters.string_get(strings[31]);
      isPostStack = stackMode.equalsIgnoreCase(strings[45]);
      
      if (!parameters.string_exists(strings[33]))
        {
        this.errorMessage = strings[18];
        this.errorOccurred = true;
        return false;
        }
      
      String dictFileName = parameters.string_get(strings[39]);
      segyDictionary.setOpenFileName(dictFileName);
      if (!segyDictionary.isFileNameValid())
        {
        this.errorMessage = strings[5];
        this.errorOccurred = true;
        return false;
        }
      
      if (!segyDictionary.isValidPostStack(isPostStack))
        {
        this.errorMessage = strings[49];
        this.errorOccurred = true;
        return false;
        }
      
      return true;
      }
    
    catch (Exception e)
      {
      ExceptionMonitor.add((Exception) e);
      this.errorMessage = e.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    }
  

  protected boolean checkProjectName()
    {
    try 
      {
      if (!parameters.string_exists(strings[32]))
        {
        this.errorMessage = strings[41];
        this.errorOccurred = true;
        return false;
        }

      projectName = parameters.string_get(strings[24]);
      
      // At least two characters are required: "A" is rejected, "AB" passes.
      if (!(projectName.length() > 1))
        {
        this.errorMessage = strings[0];
        this.errorOccurred = true;
        return false;
        }
      
      
      return true;
      }
    
    catch (Exception e)
      {
      ExceptionMonitor.add((Exception) e);
      this.errorMessage = e.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    }
  
  
  @Override
  public boolean execute(IProgressMonitor progressMonitor)
    {
    try 
      {
      if (!checkDictionaryFile())
        {
        return false;
        }

      if (!loadSegyFile())
        {
        return false;
        }

      if (!checkProjectName())
        {
        return false;
        }

      if (!checkOutputPath())
        {
        return false;
        }

      // The project directory is created here, and its returned path becomes outputDir, which
      // every output file name below is appended to.
      outputDir = Tools_FileSystem.confirmSubDirectoryExists( baseDir, projectName);
      if (!createSubDirectory())
        {
        return false;
        }
      
      try 
        {
        // The geometry is sized from totalTraces before any trace is added. finish runs only for
        // post-stack data, the only case in which writeEnsemble calls addTrace.
        geometry.start(totalTraces);
        this.processSegy(segy, progressMonitor);        
        if (isPostStack)
          geometry.finish();
        }
      
      catch (Exception e)
        {
        // Rethrown so that the outer catch records the error and returns false.
        throw e;
        }
      
      // A cancel that lands during processing removes the partly written project directory, so no
      // half-built project is left behind.
      if (cancelRequested)
        {
        Tools_FileSystem.deletePathIfExists(outputDir);
        this.errorMessage = strings[36];
        this.errorOccurred = true;
        return false;       
        }  
      
      progressMonitor.setMessage_Level1(strings[13]);
      
      if (isPostStack)
        {
        String geometryOutputFile = (outputDir + strings[51]);
        geometry.writeToFile(geometryOutputFile);
        }
        
      String segyDictionaryOutputFn = outputDir + strings[53] + Segy_Dictionary.DICTIONARY_FILE_NAME;
      segyDictionary.setFileName(segyDictionaryOutputFn);
      
      // Records the trace count, dictionary path, creation time, stack mode, source file, samples
      // per trace and sample interval, and saves them inside the project directory.
      ParameterTree results = new ParameterTree();

      // Date.toString gives the current time as local-time text.
      Date d = new Date();
      String creationTime = d.toString();

      results.long_put(strings[19], tracesWritten);
      results.string_put(strings[15], strings[10]);
      results.string_put(strings[52], strings[44]);
      results.string_put(strings[39], segyDictionaryOutputFn);
      results.string_put(strings[3], creationTime);
      results.string_put(strings[31], stackMode);

      results.string_put(strings[44], segyFileName);
      results.int_put(strings[48], segy.samplesPerTrace());
      results.double_put(strings[22], segy.sampleInterval());
      
      String resultsFileName = (outputDir + strings[54]);
      results.save(resultsFileName);
      }
    
    catch (Exception except)
      {
      ExceptionMonitor.add((Exception) except);
      this.errorMessage = except.getMessage();
      this.errorOccurred = true;
      return false;
      }    
    
    return true;
    }
          
  
  
  protected void processSegy(Segy segy, IProgressMonitor progressMonitor)
    {    
    try 
      {
      if (cancelRequested)
        {
        return;
        }
      
      this.segy.setSegyDictionary(segyDictionary);
      
      // One Ensemble is reused for every block. Its header dictionary is built once from the SEG-Y
      // dictionary plus one extra Int entry, so every block has the same header layout.
      Ensemble ensemble = new Ensemble();      

      
      segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
      ensemble.dictionary().addEntry(strings[27],strings[16],DataType.Int);
      
      final int ensembleSize = 2000;
      long[] traceIndices = new long[ensembleSize];
      
      // The shared buffer holds one full block. For example, 4240 bytes per trace times 2000
      // traces gives 8,480,000 bytes.
      int ensembleBufferSize = (segy.bytesPerTrace() * ensembleSize);
      ByteBuffer ensembleBuffer = ByteBuffer_Shared.buffer(0, ensembleBufferSize);      
      // Byte order follows the file's binary header, so multi-byte values are read as the file
      // stores them.
      ensembleBuffer.order(segy.binaryHeader().byteOrder);
      
      RandomAccessFile svcDebug_RandomAccessFile = new RandomAccessFile(segy.fileName(), "");

      // read and store the file in blocks of ensembleSize traces
      for (int t1 = 0; (t1 < segy.traceCount()) && !cancelRequested; t1 += ensembleSize)
        {
        try 
          {
          // Every block lists 2000 indices, even the last one. For a 4500-trace file the third
          // block lists 4000 to 5999, and tracesDone then advances by ensemble.traceCount(), not
          // by 2000.
          for (int t2 = 0; t2 < ensembleSize; t2++)
            {
            traceIndices[t2] = (long) (t1 + t2);
            }

          ensemble.clearTraces(false);

          segy.populateEnsemble(ensemble, traceIndices, ensembleSize, true, true);

          // Amplitude headers are filled before writeEnsemble, so they reach the header table.
          Tools_Ensemble.computeMaximumAmplitude(ensemble, strings[12]);
          Tools_Ensemble.computeAverageAmplitude(ensemble, strings[6]);
          this.writeEnsemble(t1, ensemble);
          tracesDone += ensemble.traceCount();
          }
        
        catch (Exception e)
          {
          throw e;
          }
                
        String msg = (String.format(strings[25], tracesDone));
        progressMonitor.setMessage_Level1(msg);
        
        // Example: 2000 of 5000 traces gives 40.0. When traceCount is zero the loop body never
        // runs, so there is no division by zero.
        double frac = ((double) 100.0 * (double) tracesDone / (double) totalTraces);
        progressMonitor.setPercentDone(frac);          
        }
                
      svcDebug_RandomAccessFile.close();
      System.out.println(String.format(strings[2], tracesDone));
      System.gc();
      }
    
    catch (Exception e)
      {
      // Exceptions here are only logged. errorOccurred is left unchanged, and execute goes on to
      // write its outputs.
      ExceptionMonitor.add(e);
      }    
    }
          
  
  
  /**
   * tracesWritten counts traces whose headers were inserted. nextSequence is a 1-based running
   * number carried across blocks.
   */
  protected long tracesWritten  = 0L;
  protected long nextSequence  = 1L;



  /**
   * Database state is created lazily by the first writeEnsemble call and reused for every later
   * block.
   */
  protected String tableDir;
  protected String dbPath;
  protected DatabaseConnection database;
  
  protected Table_Abstract table;

  

  /**
   * Two header columns are filled from startingTrace and nextSequence. nextSequence then advances
   * by the block size, so a first block of 2000 traces leaves it at 2001 for the next block.
   */
  protected void writeEnsemble(long startingTrace, Ensemble ensemble)
    {
    try 
      {
      Tools_Ensemble.setHeaderLong(ensemble, strings[26],strings[34],
        0, startingTrace, 1);
      Tools_Ensemble.setHeaderLong(ensemble, strings[27],strings[11],
        0, nextSequence, 1);
      nextSequence += ensemble.traceCount();

      // the header database is created with the first ensemble
      if (database == null)
        {
        // The table layout is taken from the first ensemble. This works for later blocks only
        // because processSegy reuses the same Ensemble and dictionary.
        table = Tools_Ensemble.createEmptyTable(ensemble, strings[27]);
        tableDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[1]); 
        dbPath = tableDir + strings[37];
        
        database = JdbcUtils.createDatabase(strings[14], false, dbPath);
        database.createTable(table);
        
        // Post-stack and pre-stack data get different indexed header columns.
        if (isPostStack)
          {
          database.createForeignKeyIndex(strings[27], strings[46]); 
          database.createForeignKeyIndex(strings[27], strings[42]);
          }
        else
          {
          database.createForeignKeyIndex(strings[27], strings[23]); 
          }
        }
      
      // The same table object is refilled with each block's headers before insertion.
      table.populateFromEnsemble(ensemble);
      database.insertTable(table, 0);
      
      if (isPostStack)
        {
        EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        
        // Header column indices are looked up once per block rather than once per trace.
        int x1_Index = dictionary.getEntryIndex(strings[27], strings[20]);
        int y1_Index = dictionary.getEntryIndex(strings[27], strings[47]);      
        int x2_Index = dictionary.getEntryIndex(strings[27], strings[35]);      
        int y2_Index = dictionary.getEntryIndex(strings[27], strings[7]);    
        
        
        for (int tr = 0; tr < ensemble.traceCount(); tr++)
          {
          Column_Abstract header = ensemble.trace(tr).header();
  
          double x1 = header.getDouble(x1_Index);
          double y1 = header.getDouble(y1_Index);      
          
          int x2 = header.getInt(x2_Index);
          int y2 = header.getInt(y2_Index);      
          
          // addTrace receives the two integer header values first and the two double values after.
          geometry.addTrace(x2, y2, x1, y1);
          }
        }
      tracesWritten += ensemble.traceCount();
      }
    
    catch (Exception e)
      {
      // A failed block is logged but not counted, because tracesWritten is only advanced after a
      // successful insert.
      ExceptionMonitor.add(e);
      }    
    }          
  
  
  /**
   * Holds the parameter keys, messages and file-name parts used throughout the class, filled once
   * by the static initializer.
   */
  private static final String[] strings;
  
  // decodes the string table from two encoded sources
  static
    {
    // Fills 56 entries by walking two sources in turn, each with its own first chunk length and
    // key.
    String[] decoded = new String[56];
    int count = 0;
    String source = "";
    int sourceLength = source.length();
    int chunkLength = 26;
    int position = -1;
    int key = 88;
    boolean secondSource = false;

    while (true)
      {
      position++;
      // position starts at -1, so the first chunk begins at 0. After each chunk, position lands on
      // the character holding the next chunk's length, and the next increment steps past it.
      char[] chars = source.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
        {
        int mask;
        // The mask cycles through seven values by position within the chunk, so equal characters
        // at different positions are transformed differently.
        switch (index % 7)
          {
          case 0:
            mask = 3;
            break;
          case 1:
            mask = 4;
            break;
          case 2:
            mask = 112;
            break;
          case 3:
            mask = 5;
            break;
          case 4:
            mask = 81;
            break;
          case 5:
            mask = 35;
            break;
          default:
            mask = 114;
            break;
          }
        // Each character is XORed with key XOR mask. Applying the same XOR again would restore the
        // input.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
      // Interned, so equal entries share one String instance.
      decoded[count++] = new String(chars).intern();

      position += chunkLength;
      // While characters remain, the next chunk length is read from the text itself.
      if (position < sourceLength)
        {
        chunkLength = source.charAt(position);
        continue;
        }

      // The loop ends only after the second source is used up. The first time the first source
      // runs out, the state switches to the second source with a new key and first chunk length.
      if (secondSource)
        {
        break;
        }

      source = "";
      sourceLength = source.length();
      chunkLength = 23;
      position = -1;
      key = 101;
      secondSource = true;
      }
    
    strings = decoded;
    }
  
  
  }
