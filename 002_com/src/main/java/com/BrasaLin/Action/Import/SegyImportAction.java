/*
 * Imports a list of SEG-Y files into a new project directory, in a fixed order driven by run. The
 * check methods first set the grid type, dictionary, accepted files, project name and output path,
 * and setupTables then prepares the in-memory file, trace and ensemble tables. Each file is read
 * twice in chunks of 2000 traces. scanFile only feeds coordinate pairs into the shared
 * CoordinateTransform; after one computeFit, importFile rewrites coordinates through the fitted
 * line and passes each chunk to appendEnsemble, which stamps headers, runs the conflict parsers
 * and appends to the huge trace table. The tables are then copied into a database, and the
 * dictionary name, grid, settings and conflict files are written beside them.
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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Math.CoordinateTransform;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Imports SEG-Y files into a new project directory. Builds the file, trace and
 * ensemble tables, stores the traces in a huge trace table, writes the geometry
 * database and saves the project settings.
 */
public class SegyImportAction extends ActionBase
{
    /**
     * Read from the parameters in resolveDirectories; outputDirectory is this path joined with
     * projectName, and run later replaces it with the directory that confirmSubDirectoryExists
     * returns.
     */
    protected String baseDirectory = "";
    protected String projectName = "";
    protected String outputDirectory = "";
    protected String traceTableDirectory = "";

    /**
     * Stays null until loadSegyFiles reads the file list parameter.
     */
    protected ArrayList<String> fileNames = null;
    /**
     * Holds only the files that passed isFileOK, in parameter order; both the scan pass and the
     * import pass walk this list.
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    protected String gridType = "";
    protected String label = "";
    /**
     * Sum of the trace counts of the accepted files and the denominator for the progress
     * percentage. tracesProcessed is only advanced by importFile, so the bar does not move during
     * the scan pass.
     */
    protected long totalTraceCount = 0;
    protected long tracesProcessed = 0;
    
    /**
     * One dictionary object shared by every Segy in segyFiles. Because loadSegyFiles runs after
     * prepareDictionary, the files receive the external dictionary when one was supplied.
     */
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    /**
     * When set before run, prepareDictionary uses it as is and skips the dictionary file
     * parameter.
     */
    public Segy_Dictionary externalSegyDictionary = null;

    /**
     * Its bin size is set in validateGridSize, it is used by computeInlineCrossline for every
     * appended ensemble, and it is saved to the grid file at the end of run.
     */
    protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();

    /**
     * No row is put here directly; the table is handed to traceConflictParser in setupTables, and
     * its row count feeds the progress text and the saved settings.
     */
    protected Table_Abstract traceTable = new Table_Memory();
    protected TableParser traceConflictParser;
    protected Table_Abstract ensembleTable = new Table_Memory();
    protected TableParser ensembleConflictParser;
    /**
     * Gets one row per imported file: file number, file name and parent directory. The three
     * column indices below are stored by setupTables and used by importFile.
     */
    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileIndexColumn;
    protected int fileNameColumn;
    protected int fileDirectoryColumn;
    /**
     * Created lazily from the first ensemble passed to appendEnsemble; it stays null when nothing
     * was appended, which run checks before finishedAppending.
     */
    protected TraceTable_Huge hugeTraceTable;

    /**
     * Running total of the trace counts returned by hugeTraceTable.appendEnsemble, saved in the
     * settings.
     */
    protected long tracesAppended = 0;
    /**
     * The two bounds start at opposite extremes so the first value seen sets both. If no ensemble
     * carries the entry, the settings receive Integer.MIN_VALUE and Integer.MAX_VALUE unchanged.
     */
    protected int maxHeaderValue = Integer.MIN_VALUE;
    protected int minHeaderValue = Integer.MAX_VALUE;
    /**
     * Incremented before each file is imported, so the first file gets 1000, the second 1001, and
     * so on; the value goes into fileTable and into every trace header of that file.
     */
    protected int fileNumber = 999;
    protected long pendingCount = 999;


    /**
     * Step used to snap the distance along the fitted line into integer inline numbers in
     * importFile.
     */
    double gridSpacing = 20;

    protected ProjectCreator projectCreator = null;

	/**
	 * Collects points in scanFile, is fitted once in run, and then projects points in importFile,
	 * where its distanceAlongLine, slope, intercept, projectedX and projectedY results are read.
	 */
	protected CoordinateTransform coordinateTransform = new CoordinateTransform();

    /**
     * Parameter keys, messages, table names and format strings used throughout the class, looked
     * up by fixed index.
     */
    private static final String[] STRINGS;

    /**
     * Two encoded runs are decoded into one 100-slot table. The second run starts at the index
     * returned by the first, so indices continue without a gap.
     */
    static
    {
        String[] strings = new String[100];
        int count = decodeStrings(strings, 0, "", 27, 124);
        decodeStrings(strings, count, "", 6, 126);
        STRINGS = strings;
    }

    /**
     * Splits the data into length-prefixed chunks and stores each chunk decoded.
     * The length of the first chunk is given, each further length is the character
     * that follows the previous chunk.
     */
    private static int decodeStrings(String[] target, int count, String data, int firstLength, int key)
    {
        // position starts at -1 because each pass first steps over one character: on the first
        // pass this lands on index 0, and on later passes it skips the length character just read.
        // For example, with firstLength 3 the chunk is 0 to 2, the next length is the character at
        // 3, and the next chunk starts at 4.
        int length = firstLength;
        int position = -1;
        while (true)
        {
            position++;
            target[count++] = decodeString(data.substring(position, position + length), key);
            position += length;
            if (position >= data.length())
                return count;
            length = data.charAt(position);
        }
    }

    /**
     * Each character is XORed with key XOR a mask that cycles through seven constants by index mod
     * 7. The result is interned so equal strings share one instance.
     */
    private static String decodeString(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 7)
            {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 43;
                    break;
                case 4:
                    mask = 39;
                    break;
                case 5:
                    mask = 28;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * The action name comes from the string table; sizeHint is set to 1024 and is not used
     * elsewhere in this class.
     */
    public SegyImportAction()
    {
        actionName = STRINGS[96];
        sizeHint = 1024;
    }

    /**
     * Does nothing. All checks and setup happen inside run, in its own order.
     */
    @Override
    protected void onBeforeRun()
    {
    }

    /**
     * Sets up the file, trace and ensemble tables with their conflict parsers and
     * creates the trace table directory.
     *
     * @return true if table setup completed successfully, false otherwise
     */
    protected boolean setupTables()
    {
        // Must run after the output directory exists, because the trace table directory is created
        // as a subdirectory of it. Any exception is recorded in errorMessage and hasError, and
        // false is returned.
        try
        {
            fileTable.setName(STRINGS[46]);
            fileIndexColumn = fileTable.column_append(STRINGS[65], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[17], DataType.Text);
            fileDirectoryColumn = fileTable.column_append(STRINGS[27], DataType.Text);
            // hugeTraceTable is later created in this directory, and TraceTable_Huge_Wrapper is
            // opened on it after import.
            traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[99]);

            ensembleTable.setName(STRINGS[61]);            
            ensembleConflictParser = new TableParser(ensembleTable);

            traceTable.setName(STRINGS[87]);
            traceConflictParser = new TableParser(traceTable);

            return true;

        }catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
    }


	/**
	 * Return false if any valid parameters are missing to run action.
	 */
	protected boolean isReady()
	{
	    // Always returns true, so the isReady check in run never stops the import.
	    return true;
	}

	/**
	 * Fails with a stored message when the grid parameter is missing. Any grid type other than the
	 * one accepted value (compared ignoring case) is replaced by a default, so gridType always
	 * ends as one of two values. The size from Pecos.gridSize is used for both bin dimensions.
	 */
	protected boolean validateGridSize()
	{
        try
        {
        	if( !this.parameters.string_exists(STRINGS[16]))
        	{
        		this.errorMessage = STRINGS[35];
        		this.hasError = true;
				return false;
        	}

            this.gridType = this.parameters.string_get(STRINGS[51]);
            if( !this.gridType.equalsIgnoreCase(STRINGS[21]))
            	this.gridType = STRINGS[6];
            
            double gridSize = Pecos.gridSize(this.gridType);
            gridConversion.setBinSize(gridSize, gridSize);

            return true;
            
        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
	}

	/**
	 * Files failing isFileOK are dropped without a message. The method fails only when the
	 * accepted files hold fewer than one trace in total, which covers an empty list and a list
	 * where every file is rejected. Each accepted file is given the dictionary held at that
	 * moment.
	 */
	protected boolean loadSegyFiles()
	{
        try
        {
        	if( !this.parameters.stringList_exists(STRINGS[93]))
        	{
        		this.errorMessage = STRINGS[47];
        		this.hasError = true;
				return false;
        	}
        	
        	this.fileNames = this.parameters.stringList_get(STRINGS[93]);
        	for(String f:this.fileNames)
        	{
        		Segy segyFile = new Segy();
        		segyFile.setFileName(f);
        		if( segyFile.isFileOK())
        		{
        			segyFile.setSegyDictionary(this.segyDictionary);
        			this.segyFiles.add(segyFile);
        			this.totalTraceCount += segyFile.traceCount();
        		}
        	}
        	
        	// A zero total here also keeps the percentage computed in importFile from dividing by
        	// zero.
        	if( this.totalTraceCount < 1)
        	{
        		this.errorMessage = STRINGS[34];
        		this.hasError = true;
        		return false;
        	}
			
			return true;            
            
        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
	}

    /**
     * Depends on projectName, so readProjectName must run first. The method fails when the base
     * directory does not exist, or when the joined output path already exists, so run stops
     * instead of importing into an existing path.
     */
    protected boolean resolveDirectories() 
    {
	    try 
	    {
        	if( !this.parameters.string_exists(STRINGS[39]))
        	{
        		this.errorMessage = STRINGS[50];
        		this.hasError = true;
				return false;
        	}

            this.baseDirectory = this.parameters.string_get(STRINGS[1]);
            if( !Tools_FileSystem.exists_path(this.baseDirectory))
            {
                this.errorMessage = STRINGS[57];
                this.hasError = true;
                return false;
            }

	        this.outputDirectory = this.baseDirectory + "" + this.projectName;
	        if( Tools_FileSystem.exists_path(this.outputDirectory))
	        {
	            this.errorMessage = STRINGS[0];
	            this.hasError = true;
	            return false;
	        }
	
	        return true;
	        
	    }catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	        this.errorMessage = ex.getMessage();
	        this.hasError = true;
	        return false;
	    }
	}

    /**
     * An external dictionary takes priority. Otherwise the dictionary file named in the parameters
     * is opened, and an invalid file name fails the step.
     */
    protected boolean prepareDictionary()
    {
        try
        {
            if (this.externalSegyDictionary != null)
            {
                this.segyDictionary = this.externalSegyDictionary;
                return true;
            }

            if (!this.parameters.string_exists(STRINGS[66]))
            {
                this.errorMessage = STRINGS[94];
                this.hasError = true;
                return false;
            }

            String segyName = this.parameters.string_get(STRINGS[48]);
            this.segyDictionary.setOpenFileName(segyName);

            if (!this.segyDictionary.isFileNameValid())
            {
                this.errorMessage = STRINGS[59];
                this.hasError = true;
                return false;
            }

            return true;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
    }

	/**
	 * Rejects project names shorter than two characters: "A" fails and "AB" passes.
	 */
	protected boolean readProjectName()
    {
        try 
        {
        	if( !this.parameters.string_exists(STRINGS[44]))
        	{
        		this.errorMessage = STRINGS[81];
        		this.hasError = true;
				return false;
        	}

            this.projectName = this.parameters.string_get(STRINGS[85]);
            if (this.projectName.length() < 2)
            {
                this.errorMessage = STRINGS[82];
                this.hasError = true;
                return false;
            }

            return true;

        } catch (Exception ex) 
        {
        	ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
    }
    
    /**
     * Runs the import: validates the parameters, creates the project directory,
     * scans all files to fit the coordinate transform, imports the traces and
     * finally writes the geometry database, the dictionary, the grid and the
     * project settings.
     * 
     * @param pm Progress monitor for reporting action status
     * @return true if all operations completed successfully, false otherwise
     */
	@Override
	public boolean run(IProgressMonitor pm)
	{
		try 
		{
            // The driver is set on the shared application data before any table work, and the same
            // value is saved later in the project settings.
            String databaseDriver = STRINGS[77];
            SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);

			// The order matters: the dictionary must be in place before files are loaded, and the
			// project name before directories are resolved. The first check that returns false
			// ends run with the message it stored.
			if(!this.validateGridSize())
				return false;

			if( !this.isReady())
				return false;

			if( !this.prepareDictionary())
				return false;

			if( !this.loadSegyFiles())
				return false;

			if( !this.readProjectName())
				return false;

			if( !this.resolveDirectories())
				return false;

            // Creates the project directory and takes the returned path as the output directory;
            // setupTables relies on this path.
            this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.baseDirectory, this.projectName);

            if( !setupTables())
                return false;

            // Every file is scanned before any is imported, because computeFit needs all points.
            // The import pass projects each trace through the finished fit.
            for(Segy sf : this.segyFiles)
            {
            	if( !cancelled)
            		this.scanFile(sf, pm);
            }
            
            this.coordinateTransform.computeFit();
            
            for(Segy sf : this.segyFiles)
            {
            	if( !cancelled)
            		this.importFile(sf, pm);
            }
            
            if (this.hugeTraceTable != null)
                this.hugeTraceTable.finishedAppending(null);
            
            // A cancel during either pass deletes the whole output directory and reports an error,
            // so no partial project is left behind.
            if(cancelled)
            {
                Tools_FileSystem.deletePathIfExists(this.outputDirectory);
            	this.errorMessage = STRINGS[7];
            	this.hasError = true;
            	return false;
            }
            
            // The reference is dropped before the wrapper opens the same directory.
            this.hugeTraceTable = null;

			pm.setMessage_Level1(STRINGS[55]);	            
			
			new TraceTable_Huge_Wrapper(this.traceTableDirectory);
			
			pm.setMessage_Level1(STRINGS[76]);
            String metaDataDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[36]);
            String geometryDirectory = Tools_FileSystem.confirmSubDirectoryExists(metaDataDirectory, STRINGS[58]);
            
            // The file table is saved as a file in the output directory and is also copied into
            // the database below.
            this.fileTable.saveToPath(this.outputDirectory);

            String databaseName = geometryDirectory + "" + STRINGS[29];            
            DatabaseAccess accessor = TableCopier.createDefaultAccessor(false, databaseName);
            
            // Each table is created and then filled from row 0; the elapsed milliseconds are
            // printed.
            long start = System.currentTimeMillis();
            accessor.createTable(this.traceTable);
            accessor.copyRows(this.traceTable, 0);
            accessor.createTable(this.ensembleTable);
            accessor.copyRows(this.ensembleTable, 0);
            accessor.createTable(this.fileTable);
            accessor.copyRows(this.fileTable, 0);

            long end = System.currentTimeMillis();
            System.out.println(STRINGS[78] + Long.toString(end - start));
            
            // After the copy, extra boolean and double columns are added to the trace and ensemble
            // tables. Each addColumn comes before the formatted SQL statement that fills it, so
            // the statement can refer to the new column.
            accessor.addColumn(STRINGS[87], STRINGS[18], DataType.Bool);
            accessor.execute(String.format(STRINGS[37], STRINGS[98]));
            accessor.addColumn(STRINGS[61], STRINGS[98], DataType.Bool);
            accessor.execute(String.format(STRINGS[22], STRINGS[98]));
            accessor.addColumn(STRINGS[87], STRINGS[24], DataType.Double);
            accessor.execute(String.format(STRINGS[92], STRINGS[40], STRINGS[19]));
            accessor.addColumn(STRINGS[87], STRINGS[52], DataType.Double);
            accessor.execute(String.format(STRINGS[2], STRINGS[60], STRINGS[63]));
            accessor.addColumn(STRINGS[87], STRINGS[71], DataType.Double);
            accessor.execute(String.format(STRINGS[2], STRINGS[72], STRINGS[79]));
            accessor.addColumn(STRINGS[61], STRINGS[40], DataType.Double);
            accessor.execute(String.format(STRINGS[10], STRINGS[40], STRINGS[41]));
            accessor.addColumn(STRINGS[61], STRINGS[60], DataType.Double);
            accessor.execute(String.format(STRINGS[69], STRINGS[60], STRINGS[63]));
            accessor.addColumn(STRINGS[61], STRINGS[72], DataType.Double);
            accessor.execute(String.format(STRINGS[69], STRINGS[72], STRINGS[79]));

            // The dictionary file name is set on the dictionary and stored in the settings so the
            // project can find it.
            String segyDictionaryName = this.outputDirectory + "" + STRINGS[88] + Segy_Dictionary.FILE_EXTENSION;
            this.segyDictionary.setFileName(segyDictionaryName);

            String gridFileName = this.outputDirectory + "" + STRINGS[97];
            this.gridConversion.save(gridFileName);

            // The three date entries all receive the same timestamp string, taken once here.
            ParameterTree settings = new ParameterTree();
            Date now = new Date();
            String currentDate = now.toString();

            settings.string_put(STRINGS[3], databaseDriver);
            settings.string_put(STRINGS[51], this.gridType);
            settings.string_put(STRINGS[8], label);

            settings.bool_put(STRINGS[14], true);
            settings.bool_put(STRINGS[67], true);
            settings.bool_put(STRINGS[20], true);

            // Trace and ensemble counts come from the in-memory tables, and the appended trace
            // count comes from tracesAppended.
            settings.int_put(STRINGS[75], this.traceTable.row_count());
            settings.int_put(STRINGS[54], this.ensembleTable.row_count());
            settings.long_put(STRINGS[11], this.tracesAppended);

            settings.string_put(STRINGS[25], STRINGS[28]);
            settings.string_put(STRINGS[48], segyDictionaryName);
            settings.string_put(STRINGS[13], currentDate);
            settings.string_put(STRINGS[9], currentDate);
            settings.string_put(STRINGS[30], currentDate);
            // These are the inline bounds gathered by updateInlineBounds, or the initial extremes
            // if no ensemble had the entry.
            settings.int_put(STRINGS[5], this.maxHeaderValue);
            settings.int_put(STRINGS[12], this.minHeaderValue);

            String settingsName = this.outputDirectory + "" + STRINGS[95];
            settings.save(settingsName);
            
            // The conflicts each parser gathered during import are written to separate files in
            // the output directory.
            String traceConflictFile = this.outputDirectory + "" + STRINGS[4];
            this.traceConflictParser.saveConflicts(traceConflictFile);

            String ensembleConflictFile = this.outputDirectory + "" + STRINGS[42];
            this.ensembleConflictParser.saveConflicts(ensembleConflictFile);

            return true;

		} catch (Exception ex)	
		{
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.hasError = true;
			return false;
		}
	}
	
    /**
     * Widens the min and max header bounds over every trace of the ensemble. It returns early when
     * the ensemble dictionary lacks the checked entry, and an exception is only logged, leaving
     * the bounds as they were.
     */
    protected void updateInlineBounds(Ensemble ensemble) 
    {
        try 
        {
            if (!ensemble.dictionary().containsEntry(STRINGS[73], STRINGS[86])) 
            {
                return;
            }

	        int inlineIndex = ensemble.dictionary().getEntryIndex(STRINGS[73], STRINGS[90]);
	        for (int i = 0; i < ensemble.traceCount(); i++) 
	        {
	            int inlineNumber = ensemble.trace(i).header().getInt(inlineIndex);
                maxHeaderValue = Math.max(maxHeaderValue, inlineNumber);
                minHeaderValue = Math.min(minHeaderValue, inlineNumber);
	        }
            
        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs once per chunk. Bounds are read before any header is overwritten. The file number and
     * the chunk's first trace index are stamped before both conflict parsers see the ensemble, and
     * the -9999 defaults and computeInlineCrossline are applied only afterwards. An exception is
     * only logged, so a chunk can be lost while the import continues.
     */
    protected void appendEnsemble(long traceNo, Ensemble ensemble) 
    {
        try
        {
	        updateInlineBounds(ensemble);
	        
	        Tools_Ensemble.setHeaderValue(ensemble,
	                STRINGS[73],
	                STRINGS[31],
	                0, 0, 0);
	
	        Tools_Ensemble.setHeaderValue(ensemble,
	                STRINGS[73],
	                STRINGS[65],
	                0, this.fileNumber, 0);
	
	        Tools_Ensemble.setHeaderLong(ensemble,
	                STRINGS[73],
	                STRINGS[32],
	                0, traceNo, 1L);
	
	        Tools_Ensemble.setHeaderValue(ensemble,
	                STRINGS[73],
	                STRINGS[98],
	                0, 0, 0);
	        
	        this.traceConflictParser.handleEnsemble(ensemble);
	        this.ensembleConflictParser.handleEnsemble(ensemble);
        
	        // The same entry is filled with -9999 when the SEG-Y dictionary lacks its source
	        // entry, or when the ensemble dictionary lacks the entry itself.
	        if (!this.segyDictionary.hasEntry(STRINGS[73], STRINGS[80]))
	        {
	            Tools_Ensemble.setHeaderValue(ensemble,
	                    STRINGS[73],
	                    STRINGS[53],
	                    0, -9999, 0);
	        }
	
	        if (!ensemble.dictionary().containsEntry(STRINGS[73], STRINGS[53]))
	        {
	            Tools_Ensemble.setHeaderValue(ensemble,
	                    STRINGS[73],
	                    STRINGS[53],
	                    0, -9999, 0);
	        }
	
            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[33],
                    0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[74],
                    0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[56],
                    0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[43],
                    0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[15],
                    0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble,
                    STRINGS[73],
                    STRINGS[89],
                    0, -9999, 0);

            Tools_Ensemble.computeInlineCrossline(ensemble, this.gridConversion);
            // Built from the first ensemble that reaches this point, so its layout follows that
            // ensemble's dictionary. The value 6 is passed as is.
            if (this.hugeTraceTable == null) 
            {
                this.hugeTraceTable = new TraceTable_Huge(
                        this.traceTableDirectory, STRINGS[73],
                        ensemble,
                        6);
            }

            long traceCount = this.hugeTraceTable.appendEnsemble(ensemble);
            this.tracesAppended += traceCount;
            
        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Adds a fileTable row, then reads the file in chunks of up to 2000 traces, decodes the
     * headers, rewrites two coordinate pairs and appends each chunk. Exceptions are only logged,
     * so run carries on with the next file.
     */
    protected void importFile(Segy segyFile, IProgressMonitor monitor)
    {
        try 
        {
        	if( this.cancelled)
        		return;
        	
        	String fileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
        	File theFile = new File(fileName);

        	// The number advances and the row is written before any trace is read, so a file that
        	// later fails still has its row.
        	this.fileNumber++;
	    	int fileRow = this.fileTable.row_increment();
	    	this.fileTable.putInt(fileRow, this.fileIndexColumn, this.fileNumber);
	    	this.fileTable.putString(fileRow, this.fileNameColumn, theFile.getName());
	    	this.fileTable.putString(fileRow, this.fileDirectoryColumn, theFile.getParent());

            Ensemble ensemble = new Ensemble();
            this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            // The ensemble and its dictionary are reused for every chunk of the file; only the
            // traces are cleared on each pass.
            ensemble.dictionary().addEntry(STRINGS[68], STRINGS[91], DataType.Int);

            long firstTrace = 0;
            // bufferTraceCount holds the bytes per trace, so the buffer fits one full chunk. For
            // example, 4240 bytes per trace needs 8,480,000 bytes.
            int numberOfTraces = 2000;
            int bufferTraceCount = segyFile.bytesPerTrace();
            int bufferSize = bufferTraceCount * numberOfTraces;
            ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
            byteBuffer.order(segyFile.binaryHeader().byteOrder);
            RandomAccessFile ff = new RandomAccessFile(segyFile.fileName(), "");

            // lastTrace is clipped to the file's final trace. With 4500 traces the chunks are 0 to
            // 1999, 2000 to 3999 and 4000 to 4499, the last holding 500 traces.
            while ((firstTrace < segyFile.traceCount()) && (!cancelled))
            {
                long lastTrace = firstTrace + numberOfTraces - 1;
                lastTrace = Math.min(lastTrace, segyFile.traceCount() - 1);
                long count = lastTrace - firstTrace + 1;
                if( count > Integer.MAX_VALUE)
                	throw new Exception(STRINGS[49]);
                
                int traceCount = (int) count;                
                ensemble.clearTraces(false);
                if( traceCount >= 1)
                {
	                // traces start after the 3600 byte file header
	                long offset = 3600L + (long) firstTrace * bufferTraceCount;
	                ff.seek(offset);
	                int length = (int) traceCount * segyFile.bytesPerTrace();
	                ff.read(byteBuffer.array(), 0, length);	                
	                
	                // Each trace header is decoded from the buffer at i times the bytes per trace.
	                for (int i = 0; i < traceCount; i++)
	                {
	                    EnsembleTrace trace = ensemble.addTrace();
	                    int traceOffset = i * segyFile.bytesPerTrace();
	                    this.segyDictionary.fillTraceHeader(byteBuffer, traceOffset, trace.header());
	                }
	
	                int eastingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[64],
	                		STRINGS[83]);
	                int northingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[61],
	                		STRINGS[70]);
	
	                int inlineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[61],
	                		STRINGS[26],
	                		DataType.Int);
	
	                for (int traceNo = 0; traceNo < ensemble.traceCount(); traceNo++)
	                {
	                    EnsembleTrace trace = ensemble.trace(traceNo);
	                    double easting = trace.header().getDouble(eastingHeaderIndex);
	                    double northing = trace.header().getDouble(northingHeaderIndex);
	                    this.coordinateTransform.project(easting,  northing);
	                    
	                    // snap the distance along the fitted line to the grid spacing and put the point back on the line
	                    int inline = (int)(0.5 + coordinateTransform.distanceAlongLine / gridSpacing);
	                    double newEasting = inline * gridSpacing;
	                    newEasting = newEasting / Math.sqrt( 1 + coordinateTransform.slope * coordinateTransform.slope);
	                    double newNorthing = newEasting * coordinateTransform.slope + coordinateTransform.intercept;
	
	                    trace.header().putInt(inlineHeaderIndex, inline);
	                    trace.header().putDouble(eastingHeaderIndex, newEasting);
	                    trace.header().putDouble(northingHeaderIndex, newNorthing);
	                }          

	                // A second coordinate pair is replaced by the transform's projected X and Y,
	                // without snapping.
	                eastingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[45],
	                		STRINGS[63]);
	                northingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[87],
	                		STRINGS[79]);
	
	                for (int traceNo = 0; traceNo < ensemble.traceCount(); traceNo++)
	                {
	                    EnsembleTrace trace = ensemble.trace(traceNo);
	                    double easting = trace.header().getDouble(eastingHeaderIndex);
	                    double northing = trace.header().getDouble(northingHeaderIndex);
	                    
                    	this.coordinateTransform.project(easting,  northing);
                        trace.header().putDouble(eastingHeaderIndex, this.coordinateTransform.projectedX);
                        trace.header().putDouble(northingHeaderIndex, this.coordinateTransform.projectedY);
	                }
	                
                    // The chunk's first trace index is passed, so header numbering follows the
                    // trace position in the file.
                    appendEnsemble(firstTrace, ensemble);
                }
                
                // Counts whole chunks, including traces of a chunk whose append failed. For
                // example, 3000 of 12000 traces gives 25 percent.
                tracesProcessed += ensemble.traceCount();                
                
                String message = String.format(STRINGS[62],
                        this.tracesProcessed, this.traceTable.row_count(), this.ensembleTable.row_count());
                
                monitor.setMessage_Level1(message);
                
                message = String.format(STRINGS[23],
                		this.traceConflictParser.totalConflicts(), this.ensembleConflictParser.totalConflicts());
                monitor.setMessage_Level2(message);
                
                monitor.setPercentDone(100.0 *this.tracesProcessed / this.totalTraceCount);
                // Advances by a full 2000 even after a short last chunk, which moves firstTrace
                // past the trace count and ends the loop.
                firstTrace += numberOfTraces;
            }
            
            ff.close();     
            System.out.println(String.format(STRINGS[84], tracesProcessed, traceTable.row_count(), ensembleTable.row_count()));
            System.gc();

        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Reads all trace coordinates of the file and feeds them to the coordinate
     * transform before the actual import.
     */
    protected void scanFile(Segy segyFile, IProgressMonitor monitor)
    {
        try 
        {
        	if( this.cancelled)
        		return;
        	
        	String fileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
        	new File(fileName);

            Ensemble ensemble = new Ensemble();
            this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            long firstTrace = 0;
            int numberOfTraces = 2000;
            int bufferTraceCount = segyFile.bytesPerTrace();
            int bufferSize = bufferTraceCount * numberOfTraces;
            ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
            byteBuffer.order(segyFile.binaryHeader().byteOrder);
            RandomAccessFile ff = new RandomAccessFile(segyFile.fileName(), "");

            while ((firstTrace < segyFile.traceCount()) && (!cancelled))
            {
                long lastTrace = firstTrace + numberOfTraces - 1;
                lastTrace = Math.min(lastTrace, segyFile.traceCount() - 1);
                long count = lastTrace - firstTrace + 1;
                if( count > Integer.MAX_VALUE)
                	throw new Exception(STRINGS[38]);
                
                int traceCount = (int) count;                
                ensemble.clearTraces(false);
                if( traceCount >= 1)
                {
	                // traces start after the 3600 byte file header
	                long offset = 3600L + (long) firstTrace * bufferTraceCount;
	                ff.seek(offset);
	                int length = (int) traceCount * segyFile.bytesPerTrace();
	                ff.read(byteBuffer.array(), 0, length);	 
	                
	                for (int i = 0; i < traceCount; i++)
	                {
	                    EnsembleTrace trace = ensemble.addTrace();
	                    int traceOffset = i * segyFile.bytesPerTrace();	                    
	                    this.segyDictionary.fillTraceHeader(byteBuffer, traceOffset, trace.header());
	                }
                }
                
                // Points are added only when the chunk produced traces.
                if( ensemble.traceCount() >= 1)
                {
	
	                int eastingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[87],
	                		STRINGS[63]);
	                int northingHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[87],
	                		STRINGS[79]);
	
	                for (int traceNo = 0; traceNo < ensemble.traceCount(); traceNo++)
	                {
	                    EnsembleTrace trace = ensemble.trace(traceNo);
	                    double easting = trace.header().getDouble(eastingHeaderIndex);
	                    double northing = trace.header().getDouble(northingHeaderIndex);
	                                        
                    	this.coordinateTransform.addPoint( easting, northing);
	                }
                }
                
                firstTrace += numberOfTraces;
            }
            
            ff.close();
        }catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
        }
    }
}
