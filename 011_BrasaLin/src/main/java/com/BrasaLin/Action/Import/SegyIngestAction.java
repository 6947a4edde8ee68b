/*
 * Imports a set of SEG-Y seismic files into a new output folder: a trace table on disk, an
 * embedded database holding CDP, inline/crossline and per-file tables, a saved grid conversion, a
 * parameter file and two conflict reports. execute runs the checks in a fixed order (grid size,
 * prerequisites, header dictionary, file list, output folder name, output directory), creates the
 * folder, sets up the tables, and then reads every file twice. The first pass, scanSegyFile, feeds
 * each trace's coordinates into the shared LinearTransform2D. After fitLine runs once,
 * importSegyFile reads the headers again, snaps one coordinate pair onto the fitted line, projects
 * a second pair onto it, and hands each block to appendEnsemble for tagging, table parsing and
 * appending. Every step reports failure through errorMessage and errorOccurred and returns false,
 * and counters such as fileCounter and the ensemble range are not reset inside execute.
 */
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
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Math.LinearTransform2D;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public
class SegyIngestAction extends ActionBase
{
    /**
     * baseDirectory is read from the parameters. outputDirectory starts as baseDirectory plus the
     * folder name, and execute then replaces it with the path returned by
     * confirmSubDirectoryExists.
     */
    protected  String                        baseDirectory                 =   "";
    protected  String                        outputFolderName              =   "";
    protected  String                        outputDirectory               =   "";
    /**
     * Set in initializeTables to a subdirectory of outputDirectory. appendEnsemble uses it when it
     * creates the trace table, and execute builds the wrapper over it after import.
     */
    protected  String                        traceTablePath                =   "";

    /**
     * segyFileNames keeps every name from the parameters, while segyFiles keeps only the files
     * whose isFileOK check passed; both passes in execute iterate segyFiles.
     */
    protected  ArrayList<String>             segyFileNames                 =   null;
    protected  ArrayList<Segy>               segyFiles                     =   new ArrayList<Segy>();


    protected  String                        gridSizeKey                   =   "";
    protected  String                        dataFormat                    =   "";
    /**
     * totalTraceCount sums traceCount() over the accepted files and is the denominator of the
     * progress percentage; tracesWritten grows by one block at a time in importSegyFile. For files
     * of 1000, 2000 and 500 traces, the total is 3500, and after the first 1000 traces progress
     * shows about 28.6 percent.
     */
    protected  long                          totalTraceCount               =   0;
    protected  long                          tracesWritten                 =   0;
    /**
     * This instance is replaced by segyDictionaryOverride when one is set. Each accepted Segy
     * receives this same reference, and it decodes every trace header in both passes.
     */
    protected  Segy_Dictionary               segyDictionary                =   new Segy_Dictionary();
    /**
     * When non-null, loadSegyDictionary adopts it as is and skips the parameter lookup and
     * file-name check.
     */
    public     Segy_Dictionary               segyDictionaryOverride        =   null;

    /**
     * readGridSize sets the bin size on both axes. appendEnsemble uses it to compute inline and
     * crossline values, and execute saves it into the output folder.
     */
    protected  Grid3D_Conversion             gridConversion                =   new Grid3D_Conversion();
    /**
     * Both tables are filled through their TableParser, which initializeTables creates. Because
     * handleEnsemble needs the parsers, initializeTables must run before any ensemble is appended.
     */
    protected  Table_Abstract                cdpTable                      =   new Table_Memory();
    protected  TableParser                   cdpParser                     ;
    protected  Table_Abstract                inlineCrosslineTable          =   new Table_Memory();
    protected  TableParser                   inlineCrosslineParser         ;

    /**
     * Holds one row per file that importSegyFile starts. The three column indexes come from
     * column_append in initializeTables.
     */
    protected  Table_Abstract                fileTable                     =   new Table_Memory();
    protected  int                           fileIndexColumn               ;
    protected  int                           fileNameColumn                ;
    protected  int                           fileDirColumn                 ;

    /**
     * Created lazily by the first appendEnsemble call, from the layout of that first ensemble.
     * Every later ensemble is appended into the same table.
     */
    protected  TraceTable_Huge               traceTable                    ;
    /**
     * Sum of the counts returned by traceTable.appendEnsemble, written to the parameter file.
     */
    protected  long                          appendedTraceCount            =   0;
    /**
     * The range starts inverted, so the first value seen sets both ends. If no ensemble carries
     * the checked header, the parameter file receives Integer.MIN_VALUE as max and
     * Integer.MAX_VALUE as min.
     */
    protected  int                           maxEnsembleValue              =   Integer.MIN_VALUE;
    protected  int                           minEnsembleValue              =   Integer.MAX_VALUE;
    /**
     * Incremented before each use, so the first imported file is numbered 1000 and the second
     * 1001. The same number goes into the file table row and into every trace header of that file.
     */
    protected  int                           fileCounter                   =   999;
    protected  long                          sequenceStart                 =   999;
    /**
     * Distance along the fitted line is divided by this value and rounded to give an integer bin
     * index.
     */
    double binSpacing = 20.0;

    protected  ProjectCreator                projectCreator                =   null;
    /**
     * Holds state across both passes. Points are added during scanning, fitLine runs once between
     * the passes, and project is then called for every trace during import, so the fit covers
     * every accepted file.
     */
    protected  LinearTransform2D             transform                     =   new LinearTransform2D();

    /**
     * Filled once by the static initializer. Every parameter key, header name, message, SQL
     * template and file suffix in this class is looked up in it by index.
     */
    private static final String[]            stringTable;

    static
    {
        // There are 100 slots. The second decodeStrings call starts at the index the first call
        // returns, so the two blocks fill contiguous entries.
        String[]    strings     =   new String[100];

        int         count       =   decodeStrings   (   strings,  0,      "",  7,   59  );
                                    decodeStrings   (   strings,  count,  "",  10,  35  );

        stringTable             =   strings;
    }

    //  Splits a block of length-prefixed chunks and XOR-decodes each chunk into the target array.
    private static
    int     decodeStrings   (   String[] target,  int index,  String block,  int firstLength,  int key  )
    {
        // Only the first chunk's length comes from the argument. Each later length is read from
        // the character that follows the previous chunk.
        int     position    =   0;
        int     length      =   firstLength;

        while   (   true    )
        {
            char[]  chars   =   block.substring (   position,  position + length  ).toCharArray ();

            // The mask repeats every seven characters and restarts at each chunk's first
            // character. For example, with key 59, position 0 uses slot 0, whose mask is 7, so
            // that character is XORed with 59 ^ 7 = 60.
            for(    int n = 0;  n < chars.length;   ++n )
                    chars[n]    =   (   char    )   (   chars[n] ^ ( key ^ keyMask ( n % 7 ) )  );

            // Interning lets identical decoded strings share one instance.
            target[index++]     =   new String  (   chars   ).intern ();

            position           +=   length;

            // Stops as soon as the read position reaches or passes the end of the block. It
            // returns the next free slot so that a second call can continue from it.
            if  (   position    >=  block.length ()   )     return  index;

            // The character after a chunk is its length prefix; position++ consumes it so the next
            // substring starts at the chunk's data.
            length              =   block.charAt    (   position++  );
        }
    }

    /**
     * Returns the mask for one of the seven slots. Because callers pass n % 7 with n non-negative,
     * slots run 0 to 6, and the default branch serves slot 6.
     */
    private static
    int     keyMask     (   int slot    )
    {
        switch  (   slot    )
        {
            case 0:     return  7;
            case 1:     return  73;
            case 2:     return  1;
            case 3:     return  1;
            case 4:     return  85;
            case 5:     return  87;
            default:    return  83;
        }
    }

    public
    SegyIngestAction ()
    {
        // Sets the action name from the string table and the command id 1024.
        super ();  actionName        = stringTable[4];
        commandId    = 1024;
    }

    /**
     * Does nothing, so all setup work happens inside execute.
     */
    @Override
    protected
    void    prepare ()
    {}

    /**
     * Requires outputDirectory to hold the created output folder, which is why execute calls this
     * method only after confirmSubDirectoryExists. It adds the file table's three columns, creates
     * the trace table subdirectory, and wraps the CDP and inline/crossline tables in parsers. Any
     * exception is logged, its message is stored in errorMessage, and the method returns false.
     */
    protected
    boolean initializeTables ()
    {
        try
        {
            fileTable.setName                                                   (   stringTable[12] );
            fileIndexColumn                =   fileTable.column_append           (   stringTable[91],  DataType.Int  );
            fileNameColumn                 =   fileTable.column_append           (   stringTable[70],  DataType.Text );
            fileDirColumn                  =   fileTable.column_append           (   stringTable[27],  DataType.Text );

            traceTablePath  =   Tools_FileSystem.confirmSubDirectoryExists      (   outputDirectory, stringTable[24]  );
            inlineCrosslineTable.setName                                        (   stringTable[60] );
            inlineCrosslineParser          =   new TableParser                  (   inlineCrosslineTable );

            cdpTable.setName                                                    (   stringTable[26]  );
            cdpParser                      =   new TableParser                  (   cdpTable );

            return  true;
        }
        catch   (   Exception exception )
        {
            ExceptionMonitor.add                (   exception   );  errorMessage   =   exception.getMessage ();  errorOccurred   =   true;  return  false;
        }
    }

    /**
     * Always returns true, so execute never stops at this step.
     */
    protected
    boolean checkPrerequisites  ()
    {       return  true;
    }

    /**
     * Fails with a message from the table when the grid-size key is absent, and any exception is
     * also reported as a failure.
     */
    protected
    boolean readGridSize  ()
    {
        try
        {
            if  (    !parameters.string_exists    (   stringTable[28] ))        {   errorMessage   =   stringTable[6];  errorOccurred   =   true;  return  false;  }

            gridSizeKey =   parameters.string_get    (   stringTable[28] );

            // A value other than the one recognised key, compared case-insensitively, is replaced
            // by a fallback key. Pecos.gridSize therefore only ever sees one of two keys.
            if  (   !gridSizeKey.equalsIgnoreCase   (   stringTable[56] ))  gridSizeKey =   stringTable[44];

            double  gridSize    =   Pecos.gridSize    (    gridSizeKey  );

            // The same size is used on both axes, so bins are square.
            gridConversion.setBinSize   (   gridSize,   gridSize  );

            return  true;
        }
        catch   (   Exception exception )
        {
            ExceptionMonitor.add        (   exception   );     errorMessage    =   exception.getMessage ();      errorOccurred   =   true;   return  false;
        }
    }

    /**
     * Builds one Segy per listed name and gives each accepted file the current segyDictionary. For
     * that reason, execute runs loadSegyDictionary first.
     */
    protected
    boolean loadSegyFiles ()
    {
        try
        {
            if  (   !parameters.stringList_exists    (      stringTable[96] ))                   {      errorMessage   =   stringTable[10];  errorOccurred   =   true;  return  false;  }

            segyFileNames   =    parameters.stringList_get   (   stringTable[12] );

            for(   String fileName    :     segyFileNames   )
            {
                Segy    segy        =    new Segy        ();

                segy.setFileName        (    fileName   );

                // Files that fail isFileOK are skipped without any message and add nothing to
                // totalTraceCount.
                if  ( segy.isFileOK ()  )
                {
                    segy.setSegyDictionary  (    segyDictionary    );

                    segyFiles       .add      (   segy  );

                    totalTraceCount +=  segy.traceCount ();
                }
            }

            // Fails when every file was rejected or every accepted file has zero traces, because a
            // total below 1 would leave nothing to import and no valid divisor for progress.
            if  (    totalTraceCount     <    1     ) {    errorMessage   =   stringTable[82];     errorOccurred   =   true;  return  false;  }

            return  true;
        }
        catch   (   Exception  exception    )
        {
            ExceptionMonitor.add        (    exception   );    errorMessage   =   exception.getMessage ();  errorOccurred   =   true;  return   false;  }
    }

    /**
     * Depends on outputFolderName, so execute calls readOutputFolderName first.
     */
    protected
    boolean  checkOutputDirectory    ()
    {
        try
        {
            if  (    !parameters.string_exists    (   stringTable[92] ))                         {       errorMessage    =   stringTable[80];      errorOccurred   =   true;    return  false;   }

            baseDirectory   =   parameters.string_get    (   stringTable[64] );

            // The base directory must already exist.
            if  (   !Tools_FileSystem.exists_path ( baseDirectory ))        {       errorMessage   =   stringTable[58];  errorOccurred   =     true;  return  false;     }

            outputDirectory =   baseDirectory   +   ""  +   outputFolderName;

            // Succeeds only when the output folder does not exist yet, so an import never writes
            // into an existing folder.
            if  (   !Tools_FileSystem.exists_path ( outputDirectory ))   return  true;

            errorMessage   =   stringTable[95];  errorOccurred   =   true;  return  false;
        }
        catch       (   Exception   exception   )
        {   ExceptionMonitor.add    (   exception   );  errorMessage = exception.getMessage ();  errorOccurred = true;  return  false;
        }
    }

    /**
     * Either adopts the override or takes a dictionary file name from the parameters and checks it
     * with isFileNameValid.
     */
    protected
    boolean loadSegyDictionary  ()
    {
        try
        {
            if      (   segyDictionaryOverride      !=     null   )
            {
                    segyDictionary      =   segyDictionaryOverride;  return  true;
            }
            else    if  (   !parameters.string_exists    (   stringTable[57] ))                 {   errorMessage   = stringTable[25];  errorOccurred   =   true;   return  false;
            }

            String      openFileName    =   parameters.string_get    (   stringTable[57] );

            segyDictionary.setOpenFileName      (   openFileName    );

            if   (    !segyDictionary.isFileNameValid       ()   )                          {   errorMessage   =   stringTable[21];  errorOccurred   =   true;   return    false;   }

            return      true;
        }
        catch       (       Exception       exception      )
        {
            ExceptionMonitor.add  (   exception      );     errorMessage   =    exception.getMessage ();   errorOccurred = true; return    false; }
    }

    protected
    boolean readOutputFolderName ()
    {
        try
        {
            if      (   !parameters.string_exists    (   stringTable[37] ))         {   errorMessage   =   stringTable[54];  errorOccurred   =   true;  return  false;  }

            outputFolderName    =   parameters.string_get    (   stringTable[13] );

            // The folder name needs at least two characters: "A" is rejected, while "AB" is
            // accepted.
            if      (   outputFolderName.length ()  >   1   )    return  true;

            errorMessage   =   stringTable[36];  errorOccurred   =   true;  return  false;
        }
        catch   (   Exception exception )
        {    ExceptionMonitor.add   (   exception   );   errorMessage   =   exception.getMessage ();  errorOccurred    =  true; return  false; }
    }

    /**
     * Runs the whole import and returns true only when every step completes. Any exception is
     * logged, stored in errorMessage and turns into false.
     */
    @Override
    public
    boolean    execute  (    IProgressMonitor progressMonitor    )
    {
        try
        {
            // The database driver is taken from the table and set application-wide before any
            // other step. It is also recorded in the parameter file.
            String  driver            =    stringTable[83];      SharedApplicationData.singleton().setDatabaseDriver    (    driver    );

            // The order matters: the dictionary must be loaded before the files receive it, and
            // the folder name must be read before the directory check uses it.
            if      (   !readGridSize                 ()             )    return false;
            if      (   !checkPrerequisites           ()             )    return  false;
            if      (   !loadSegyDictionary           ()             )    return  false;
            if      (   !loadSegyFiles                ()             )    return  false;
            if      (   !readOutputFolderName         ()             )    return  false;
            if      (   !checkOutputDirectory                        ()      )    return  false;

            // Creates the output folder and keeps the path that confirmSubDirectoryExists returns
            // as outputDirectory.
            this.outputDirectory   =   Tools_FileSystem.confirmSubDirectoryExists    (   baseDirectory,  outputFolderName  );

            if      (   !initializeTables                   ()        )   return  false;

            // The first pass only collects coordinates. fitLine then fits a single line over the
            // points from every file before any file is imported.
            for(    Segy    segy   :   segyFiles        )   {   if  (   cancelled    )   break;

                                                                scanSegyFile                    (    segy,   progressMonitor    );   }
            transform.fitLine  ();

            // The second pass reads each file again, snaps and projects coordinates, and appends
            // the traces.
            for(   Segy segy    :   segyFiles   )   {   if  (   cancelled    )  break;

                                                                importSegyFile  (   segy,   progressMonitor    );   }

                       // The trace table is finalised before the cancellation check. On cancel,
                       // the whole output folder is deleted and the action fails; an exception
                       // does not trigger this deletion.
                       traceTable.finishedAppending                 (   null );                  if  (   cancelled   )
            {
                Tools_FileSystem.deletePathIfExists                 (   outputDirectory );

                errorMessage   =   stringTable[19];
                errorOccurred   =   true;
                return  false;
            }

                    // The reference is released, and a wrapper is then built over the finished
                    // trace table path without being kept.
                    traceTable  =   null;
                                        progressMonitor.setMessage_Level1   (   stringTable[99]   );
                                                                                                      new TraceTable_Huge_Wrapper    (   traceTablePath            );
                                        progressMonitor.setMessage_Level1         (   stringTable[42] );

            // The database file sits two subdirectory levels below outputDirectory.
            String databasePath                         =   Tools_FileSystem.confirmSubDirectoryExists          (    outputDirectory,  stringTable[77]  );
                   databasePath                         =   Tools_FileSystem.confirmSubDirectoryExists          (    databasePath,      stringTable[45]  );

                        // The file table is saved into the output folder and is also inserted into
                        // the database below.
                        fileTable.saveToPath            (   outputDirectory );

            String  fileName    =   databasePath    +    stringTable[48];

            DatabaseConnection      connection    =   DriverAdapterFactory.createConfiguredAdapter    (   false,    fileName );

            // The time taken to create the three tables and insert their rows is printed in
            // milliseconds.
            long    t0                          =   System.currentTimeMillis        (   );

            // Each table is created before its rows are inserted, starting from row 0.
            connection.createTable                          (   cdpTable                    );
            connection.insertRows                          (   cdpTable,    0              );
            connection.createTable                          (   inlineCrosslineTable        );
            connection.insertRows                          (   inlineCrosslineTable,  0    );
            connection.createTable                          (   fileTable                   );
            connection.insertRows             (   fileTable,  0       );

            long    t1                          =   System.currentTimeMillis    (         );               System.out.println(   stringTable[2]  +   Long.toString (     t1 - t0    )  );

            // After the bulk inserts, the code alternates between adding a column and running an
            // SQL statement formatted from table templates. Boolean columns are added first, then
            // Double columns on the CDP and inline/crossline tables.
            connection.addColumn                            (      stringTable[74],      stringTable[22],      DataType.Bool );

            connection.executeSql        (   String.format   (   stringTable[94],   stringTable[97]  )  );

            connection.addColumn                            (      stringTable[73],      stringTable[97],      DataType.Bool );

            connection.executeSql        (   String.format   (   stringTable[72],   stringTable[97]  )  );

            connection.addColumn                            (      stringTable[26],      stringTable[23],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[53],   stringTable[51],     stringTable[79]  )  );

            connection.addColumn                            (      stringTable[26],      stringTable[65],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[47],   stringTable[81],   stringTable[30]  )  );

            connection.addColumn                            (      stringTable[26],      stringTable[35],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[47],   stringTable[43],     stringTable[87])  )  ;

            connection.addColumn                            (      stringTable[60],      stringTable[51],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[90],   stringTable[51],     stringTable[46]  )  );

            connection.addColumn                            (      stringTable[60],      stringTable[81],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[14],   stringTable[81],   stringTable[40]  )  );

            connection.addColumn                            (      stringTable[60],      stringTable[43],      DataType.Double );

            connection.executeSql                (   String.format   (   stringTable[14],   stringTable[43],   stringTable[50]  )  );

            // The dictionary is given a file name inside the output folder, and that same path is
            // recorded in the parameter file.
            String  dictionaryFileName  =   outputDirectory  +   stringTable[3]            +  Segy_Dictionary.fileExtension;

            segyDictionary  .setFileName    (       dictionaryFileName    );

            fileName                    =    outputDirectory   +   stringTable[49];

            // Saves the grid conversion with the bin size set by readGridSize.
            gridConversion  .save           (   fileName      );

            // One timestamp is taken and stored under three keys.
            Date     date   =   new Date();

            String timeStamp    =   date.toString ();

            ParameterTree                parameterTree       =       new ParameterTree        (   );

            // The parameter file records the driver, the grid key, the data format, three true
            // flags, the row counts, the appended trace count, the dictionary path, the timestamps
            // and the ensemble header range.
            parameterTree.string_put                     (      stringTable[98],    driver                  );
            parameterTree.string_put                     (      stringTable[76],     gridSizeKey            );
            parameterTree.string_put                     (      stringTable[66],     dataFormat             );

            parameterTree.bool_put                      (       stringTable[7],     true                    );
            parameterTree.bool_put                      (      stringTable[86],     true                    );
            parameterTree.bool_put                      (      stringTable[55],     true                    );

            // The row counts are read after both passes, so they cover every imported file.
            parameterTree.int_put                     (    stringTable[62],     cdpTable.row_count   (   )                  );
            parameterTree.int_put                     (    stringTable[78],     inlineCrosslineTable.row_count   (   )      );

            parameterTree.long_put                    (    stringTable[89],     appendedTraceCount                          );

            parameterTree.string_put                    (       stringTable[20],     stringTable[52]                         );
            parameterTree.string_put                    (    stringTable[63],     dictionaryFileName                         );
            parameterTree.string_put                     (    stringTable[71],     timeStamp                                  );
            parameterTree.string_put                    (       stringTable[33],     timeStamp                               );
            parameterTree.string_put                    (        stringTable[1],     timeStamp                               );

            parameterTree.int_put                     (    stringTable[69],     maxEnsembleValue                            );
            parameterTree.int_put                     (    stringTable[17],     minEnsembleValue                            );

            fileName                    =    outputDirectory    +    stringTable[75];

            parameterTree.save          (    fileName    );

            fileName                    =     outputDirectory    +    stringTable[5];

            // Each parser's conflicts are written to their own file in the output folder.
            this.cdpParser.saveConflicts        (   fileName   );

            fileName                    =     outputDirectory    +    stringTable[16];

            inlineCrosslineParser.saveConflicts        (   fileName   );

            return  true;
        }
        catch   (       Exception       exception       )
        {   ExceptionMonitor.add            (   exception   );   errorMessage = exception.getMessage ();   errorOccurred   =   true;  return  false;
        }
    }

    /**
     * Widens maxEnsembleValue and minEnsembleValue with one integer header of every trace in the
     * ensemble. Any exception is logged and swallowed, so appendEnsemble continues either way.
     */
    protected
    void    updateHeaderRange   (   Ensemble    ensemble    )
    {
        try
        {
            EnsembleHeaderDictionary        dictionary      =       ensemble.dictionary ();

            // Returns early when the ensemble's dictionary lacks the checked entry, leaving the
            // range unchanged.
            if   (    !dictionary.containsEntry    (   stringTable[67],      stringTable[0]   )  )      return;

                dictionary      =       ensemble.dictionary ();

                int         index;         index       =       dictionary.getEntryIndex    (   stringTable[31],      stringTable[34]  );

                // Example: starting from the initial extremes, the values 12, 7 and 30 leave the
                // max at 30 and the min at 7.
                for(     int    t   =   0;    t   <   ensemble.traceCount ();      ++t      )
                {
                    int         u    =   ensemble.trace (     t  ).header ().getInt (     index   );

                    maxEnsembleValue =   Math.max           (    maxEnsembleValue,  u  );
                    minEnsembleValue =   Math.min           (    minEnsembleValue,  u  );
                }
        }
        catch   (   Exception   ee  )
        {           ExceptionMonitor.add        (   ee  );
        }
    }

    /**
     * Tags a block of traces, lets both parsers record it, fills placeholder headers, computes
     * inline and crossline values and appends the block to the trace table. An exception is only
     * logged, so a failed block is skipped and appendedTraceCount does not grow.
     */
    protected
    void    appendEnsemble      (   long sequence,  Ensemble    ensemble    )
    {
        try
        {
            // The range is read before any headers are overwritten below.
            updateHeaderRange       (   ensemble    );

            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[9],     0, 0, 0     );

            // Stamps every trace with the current file number, which links the traces to the
            // fileTable row holding the same number. importSegyFile adds this header entry, so the
            // entry exists by the time this call runs.
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[38],    0, fileCounter, 0         );

            // sequence is the index within its file of the block's first trace; for example, the
            // third block of 2000 traces passes 4000.
            Tools_Ensemble.setHeaderLong      (   ensemble,   stringTable[31],  stringTable[18],     0, sequence, 1    );

            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[97],    0, 0, 0     );

            // The parsers run after the tags are written, so they see the tagged values, and they
            // run before computeInlineCrossline.
            cdpParser                   .handleEnsemble         (   ensemble    );

            inlineCrosslineParser       .handleEnsemble         (   ensemble    );

            // The same header is set to -9999 when the SEG-Y dictionary lacks one entry, or when
            // the ensemble dictionary lacks this one.
            if  (   !segyDictionary.hasEntry        (   stringTable[31],  stringTable[41]  )  )
            {
                Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[39],   0, -9999, 0     );
            }

            if  (   !ensemble.dictionary ().containsEntry               (   stringTable[31],  stringTable[39]  )  )
            {
                Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[39],   0, -9999, 0     );
            }

            // Six further headers are set to -9999 in the same way.
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[93],   0, -9999, 0     );
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[15],   0, -9999, 0     );
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[88],   0, -9999, 0     );
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[32],   0, -9999, 0     );
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[68],   0, -9999, 0     );
            Tools_Ensemble.setHeaderValue       (   ensemble,   stringTable[31],  stringTable[84],   0, -9999, 0     );

            // Inline and crossline values are derived using the grid conversion and its bin size.
            Tools_Ensemble.computeInlineCrossline       (   ensemble,   gridConversion  );

            // The first call creates the table from this ensemble's header layout under
            // traceTablePath.
            if  (   traceTable  ==   null   )
                    traceTable       =   new TraceTable_Huge                 (   traceTablePath,   stringTable[31],  ensemble, 6   );

            long        traceCount          =      traceTable.appendEnsemble       ( ensemble   );

            appendedTraceCount  +=   traceCount;
        }
        catch           (       Exception   exception   )
        {   ExceptionMonitor.add                (   exception   );
        }
    }

    /**
     * Reads one file in blocks of up to 2000 traces. Each block is decoded into a reused ensemble,
     * its coordinates are adjusted with the fitted line, and the block goes to appendEnsemble.
     * Exceptions are logged, and the loop then moves on to the next file.
     */
    protected
    void    importSegyFile  (   Segy segy,  IProgressMonitor    progressMonitor    )
    {
        try
        {
            if  ( cancelled )  return;

            String  fileName        =   Tools_FileSystem.convertToUnixFileName    (   segy.fileName()  );
            File    sourceFile      =   new File    (   fileName    );

                 // If the action is already cancelled, the early return above leaves the counter
                 // unchanged; otherwise the file gets its number before its row is written.
                 ++fileCounter;

            // The row is added before any trace is read, so a file whose reading later fails still
            // has a row.
            int row =   fileTable.row_increment   (   );

            fileTable.putInt        (   row,    fileIndexColumn,    fileCounter             );
            fileTable.putString     (   row,    fileNameColumn,     sourceFile.getName   () );
            fileTable.putString     (   row,    fileDirColumn,      sourceFile.getParent () );

            Ensemble        ensemble        =   new Ensemble ();

            segyDictionary.prepareSeismicHeaderDictionary      (   ensemble.dictionary ()  );

            // Adds the integer entry that appendEnsemble fills with fileCounter.
            ensemble.dictionary ().addEntry    (   stringTable[31],  stringTable[38],  DataType.Int    );

            long    traceIndex      =   0;
            // The buffer is sized for a full block and reused, and only the last block is shorter.
            // For 4500 traces of 1240 bytes, the buffer holds 2,480,000 bytes and the blocks are
            // 0–1999, 2000–3999 and 4000–4499, so traceCount becomes 500 for the last one.
            int     traceCount      =   2000;
            int     traceSpacing    =   segy.bytesPerTrace    (   );
            int     bufferSize      =   traceSpacing    *  traceCount;
            ByteBuffer      buffer  =   ByteBuffer_Shared.buffer        (   0, bufferSize   );

            // The byte order comes from the file's binary header, so multi-byte header fields
            // decode correctly.
            buffer.order    (   segy.binaryHeader().byteOrder   );

            RandomAccessFile    raf     =   new RandomAccessFile    (    segy.fileName (), ""  );

            while   (  traceIndex   <  segy.traceCount ()  &&  !cancelled       )
            {
                // The last index is clipped to the file's final trace, and count is the number of
                // traces in this block.
                long    lastTrace   =   traceIndex + traceCount    -   1;

                lastTrace           =   Math.min    (   lastTrace,  segy.traceCount ()  -   1   );

                long    count       =   lastTrace   -   traceIndex  +   1;

                        if          (   count       >   Integer.MAX_VALUE   )
                        {
                            throw new   Exception    (   stringTable[29]  );
                        }

                        traceCount      =   (   int )   count;

                if  (   traceCount  >=  1   )
                {
                        // Removes the previous block's traces while reusing the ensemble and its
                        // dictionary.
                        ensemble.clearTraces (   false );

                    // Traces begin after the 3600-byte SEG-Y textual and binary headers. Trace
                    // 2000 at 1240 bytes per trace starts at 3600 + 2,480,000 = 2,483,600.
                    long    filePosition    =   3600  +  traceIndex * traceSpacing;

                    raf.seek                (   filePosition   );

                    int     byteCount       =   traceCount  * segy.bytesPerTrace    ( );

                    // The block is read into the start of the backing array, and trace t's header
                    // is then decoded from offset t times bytesPerTrace.
                    raf.read    (   buffer.array()   ,  0,  byteCount   );

                    for(    int     t   =   0;  t  <  traceCount;   ++t )
                    {
                        EnsembleTrace   trace   =   ensemble.addTrace    (  );

                        int     offset      =   t * segy.bytesPerTrace ();

                        segyDictionary.fillTraceHeader             (    buffer,  offset,  trace.header ()     );
                    }

                    // Looks up this group's coordinate entries and adds an integer entry for the
                    // snapped bin index.
                    int     xCoordinateIndex    =   ensemble.dictionary ()    .      getEntryIndex     (  stringTable[60], stringTable[40]  );
                    int     yCoordinateIndex    =   ensemble.dictionary ()    .      getEntryIndex     (  stringTable[60], stringTable[50]  );
                    int     inCleanIndex        =   ensemble.dictionary ()    .      addEntry        (  stringTable[60], stringTable[59], DataType.Int   );

                    //  Snap each point to the nearest bin along the fitted line and store the point on the line.
                    for(    int     u   =   0;  u  <  ensemble.traceCount ();      ++u     )
                    {
                        EnsembleTrace     	            trace       =  ensemble.trace (   u  );

                        double          x       =   trace.header ().getDouble    (   xCoordinateIndex    );
                        double          y       =   trace.header ().getDouble    (   yCoordinateIndex    );

                                         transform.project    (   x,  y       );

                        // Adding 0.5 and truncating rounds the bin position; for example, a
                        // distance of 47 gives 47 / 20 = 2.35, then 2.85, then bin 2, and xClean
                        // is 40.
                        int     inClean     =  (  int  )  ( 0.5 + (   transform.distanceAlongLine     / binSpacing ) );

                        double         xClean   =  inClean  *   binSpacing;

                        double          cdpInTheory         =           xClean / Math.sqrt  (  1 + transform.slope * transform.slope  );
                        double          xInTheory           =           cdpInTheory;
                        double          yInTheory           =           xInTheory * transform.slope + transform.intercept;

                        // The original coordinates of this group are overwritten with the snapped
                        // point.
                        trace.header ().putInt         (   inCleanIndex,  inClean         );
                        trace.header ().putDouble      (   xCoordinateIndex,  xInTheory   );
                        trace.header ().putDouble      (   yCoordinateIndex,  yInTheory   );
                    }

                   xCoordinateIndex    =    ensemble.dictionary ()    .      getEntryIndex     (  stringTable[26], stringTable[40]  );
                   yCoordinateIndex    =    ensemble.dictionary ()    .      getEntryIndex     (  stringTable[26], stringTable[50]  );

                         // The second group, which is the one the scan pass collected, is replaced
                         // by its projection onto the line. The block is then appended, with
                         // traceIndex as its sequence.
                         for(    int     u   =   0;  u  <  ensemble.traceCount ();      ++u     )
                         {
                                EnsembleTrace           trace   =   ensemble.trace (   u  );

                                double  x       =  trace.header ().getDouble    (   xCoordinateIndex    );
                                double  y       =  trace.header ().getDouble    (   yCoordinateIndex    );

                                        transform.project     (   x,  y   );

                                trace.header ().putDouble          (   xCoordinateIndex,   transform.projectedX  );
                                trace.header ().putDouble          (   yCoordinateIndex,   transform.projectedY  );
                         }  appendEnsemble       (   traceIndex,  ensemble   );
                }
                       // The progress counters and messages are updated once per block.
                       tracesWritten    +=   ensemble.traceCount ();

                String message     =      String.format    (   stringTable[85],  tracesWritten,  cdpTable.row_count (), inlineCrosslineTable.row_count () );

                progressMonitor.setMessage_Level1  (    message   );

                         message   =   String.format   (   stringTable[61],   this.cdpParser.totalConflicts (),  inlineCrosslineParser.totalConflicts ()  );

                progressMonitor.setMessage_Level2  (    message   );
                // Example: 2000 of 3500 traces written shows about 57.1 percent.
                progressMonitor.setPercentDone     (    100.0 * tracesWritten / totalTraceCount    );

                // Advances by the block's actual size, which ends the loop after a clipped final
                // block.
                traceIndex      +=   traceCount;
            }
            raf.close                  (     );

            // Prints cumulative totals after each file.
            System.out.println         (    String.format    (    stringTable[8],  tracesWritten,  cdpTable.row_count(),  inlineCrosslineTable.row_count()  )  );

            // Asks the JVM to collect garbage after each file.
            System.gc                  (    );
        }
        catch       (   Exception   exception   )
        {   ExceptionMonitor.add        (       exception   );
        }
    }

    /**
     * Uses the same block reading as importSegyFile but only adds each trace's coordinates to the
     * transform. It adds no file row, changes no counter and writes nothing to the trace table.
     * Exceptions are logged, and execute continues with the next file.
     */
    protected
    void    scanSegyFile  (   Segy    segy,   IProgressMonitor    progressMonitor    )
    {
        try
        {
            if  ( cancelled )
                return;

            String  fileName        =   Tools_FileSystem.convertToUnixFileName    (   segy.fileName()  );
            File    sourceFile      =   new File                    (    fileName        );

            Ensemble        ensemble        =   new Ensemble            (   );

            segyDictionary.prepareSeismicHeaderDictionary      (   ensemble.dictionary ()  );

            long    traceIndex      =   0;
            int     traceCount      =   2000;
            int     traceSpacing    =   segy.bytesPerTrace    (   );
            int     bufferSize      =   traceSpacing    *  traceCount;
            ByteBuffer      buffer  =   ByteBuffer_Shared.buffer            (   0, bufferSize   );

            buffer.order    (   segy.binaryHeader().byteOrder   );

            RandomAccessFile    raf     =   new RandomAccessFile    (    segy.fileName (), ""  );

            while   (  traceIndex   <  segy.traceCount ()  &&  !cancelled       )
            {
                long    lastTrace   =   traceIndex + traceCount    -   1;

                lastTrace           =   Math.min    (   lastTrace,  segy.traceCount ()  -   1   );

                long    count       =   lastTrace   -   traceIndex  +   1;

                        if          (   count       >   Integer.MAX_VALUE   )
                        {
                            throw new   Exception    (   stringTable[11]  );
                        }

                        traceCount      =   (   int )   count;

                if  (   traceCount  >=  1   )
                {
                        ensemble.clearTraces (   false );

                    long    filePosition    =   3600  +  traceIndex * traceSpacing;

                    raf.seek                (   filePosition   );

                    int     byteCount       =   traceCount  * segy.bytesPerTrace    ( );

                    raf.read    (   buffer.array()   ,  0,  byteCount   );

                    for(    int     t   =   0;  t  <  traceCount;   ++t )
                    {
                        EnsembleTrace   trace   =   ensemble.addTrace    (  );

                        int     offset      =   t * segy.bytesPerTrace ();

                        segyDictionary.fillTraceHeader             (    buffer,  offset,  trace.header ()     );
                    }

                        // Blocks with no decoded traces add no points to the fit.
                        if          (   ensemble.traceCount ()      >=  1   )
                        {
                            int     xCoordinateIndex    =    ensemble.dictionary ()    .      getEntryIndex     (  stringTable[26], stringTable[40]  );
                            int     yCoordinateIndex    =    ensemble.dictionary ()    .      getEntryIndex     (  stringTable[26], stringTable[50]  );

                                 //  Collect all coordinates so the line can be fitted before importing.
                                 for(    int     u   =  0;  u  <  ensemble.traceCount ();      ++u     )
                                 {
                                        EnsembleTrace           trace   =  ensemble.trace (   u  );

                                        double  x       =  trace.header ().getDouble    (   xCoordinateIndex    );
                                        double  y       =  trace.header ().getDouble    (   yCoordinateIndex    );

                                                transform.addPoint     (   x,  y   );
                                 }
                        }
                }
                traceIndex      +=   traceCount;
            }
            // Closing the file ends the scan of this file; the fitted line is computed later in
            // execute.
            raf.close                (     );
        }
        catch       (       Exception       exception   )
        {   ExceptionMonitor.add            (       exception   );
        }
    }
}
