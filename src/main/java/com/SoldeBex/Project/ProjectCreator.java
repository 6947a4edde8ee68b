/*
 * Builds a new refraction project directory from a stream of seismic ensembles. The constructor
 * checks the home path, the project name, that the name is unused and that the required headers
 * exist. It then creates the project directory, the in-memory shot, receiver and file tables and,
 * when compression is requested, a data file that starts with a 100-byte header; m_valid becomes
 * true only if every step succeeds. Callers may then set marine, sparse CMP or noise options and
 * pass ensembles to mergeEnsemble, which stamps default headers, optionally decimates and
 * compresses samples, feeds the shot and receiver parsers and appends to a disk trace table
 * created on the first call. done saves the trace table, tables, grid, project description and
 * conflict files, and clears m_valid so it runs only once.
 */
package com.SoldeBex.Project;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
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
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectCreator
{
	/**
	 * Set true only at the end of the constructor; cleared by a failing appendData and by done,
	 * and mergeEnsemble ignores input while it is false.
	 */
	public boolean m_valid = false;
	/**
	 * Filled by the constructor's checks, which mostly return early instead of throwing, so
	 * callers must read valid() and these reasons after construction.
	 */
	public ArrayList<String> m_errorReasons = new ArrayList<String>();
	public boolean valid()             {return m_valid;}
	public ArrayList<String> errorReasons() {return m_errorReasons;}
	
    protected String m_canonHome;
    protected String m_projectName;
    protected String m_projectNameExtended;
    protected String m_projectSource;
    protected String m_projectPath;
    
    
    /**
     * When true, samples are resampled and written to the project's own data file; when false, the
     * input traces must already carry FileID and IndexInFile headers.
     */
    protected boolean m_createCompressedData = false;
    /**
     * Length of each compressed output trace in the same time units as the sample intervals;
     * together with the output interval it fixes the output sample count.
     */
    protected float m_maxTime = 2000.0F;
    protected CubicTraceInterpolator m_cti = new CubicTraceInterpolator();
    protected float[] m_outputData;
    /**
     * Only receivers whose binned line and point indices are both multiples of this value are
     * kept; values below 2 disable decimation.
     */
    protected int   m_marineDecimation = 1;
    
    protected Logger m_logger;
    protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();
    protected String m_units = "Meters";
    protected String m_dimension = "2D";
    
    protected Tools_Ensemble m_noiseTool = new Tools_Ensemble();
    /**
     * Off until killNoisyTraces is called, which also clamps the window length and cutoff.
     */
    protected boolean m_killNoisy=false;
    protected float m_noiseWindowLength = 100.0F;
    protected float m_noiseCutoff = 10.0F;

    
    
    protected Table_Abstract m_shotTable = new Table_Memory();
    protected TableParser m_shotParser;
    public Table_Abstract shotTable() {return m_shotTable;}
    public TableParser shotParser() {return m_shotParser;}
    
    protected Table_Abstract m_receiverTable = new Table_Memory();
    protected TableParser m_receiverParser;
    public Table_Abstract receiverTable() {return m_receiverTable;}
    public TableParser receiverParser() {return m_receiverParser;}
    
    protected Table_Abstract m_fileTable = new Table_Memory();
    /**
     * Column indexes assigned by prepareTables and used by prepareCompressionFile to fill the file
     * list row.
     */
    protected int m_fileIndex_FileID;
    protected int m_fileIndex_Name;
    protected int m_fileIndex_Path;


    protected TraceTable_Huge m_diskTable;
    protected String m_traceTablePath = "";
    /**
     * Running count of traces appended to the disk table; it also sets the IndexInFile and
     * TraceIndex numbering for the next ensemble.
     */
    protected long   m_traceCount = 0;
    protected int  m_fileID = 999;
    protected long m_traceID = 999;

    /**
     * A failed check adds a reason and returns with m_valid false, but an existing project name
     * throws. Any exception is logged and rethrown to the caller.
     */
    public ProjectCreator(Logger logger, String canonHome, String projectName, String projectSource,
		boolean createCompressedData, float maxTime, int inputSampleCount,
		float inputTraceSampleInterval, EnsembleHeaderDictionary dict,
		boolean meters, boolean dim3D, boolean resample, float outputSampleInterval)
		throws Exception
    {
    	try {

    		// Assigned first because prepareCompressionOptions divides m_maxTime by it; intervals
    		// below 2 are raised to 2.
    		m_outputTraceSampleInterval = outputSampleInterval;

    		if (m_outputTraceSampleInterval < 2.0F)
    			m_outputTraceSampleInterval = 2.0F;

    		m_logger = logger;

    		m_valid = false;
    		m_canonHome = canonHome;
    		m_projectName = projectName;
    		// The directory actually created carries the ".xtref" suffix, so both the bare and the
    		// suffixed paths are checked for an existing project.
    		m_projectNameExtended = m_projectName + ".xtref";
    		m_projectSource = Tools_Strings.removeCrap(projectSource);
    		m_createCompressedData = createCompressedData;
    		m_maxTime = maxTime;

    		if (!Tools_FileSystem.exists_path(m_canonHome)) {
    			m_errorReasons.add("The CanonHome path does not exist: " + m_canonHome);
    			m_logger.log(Level.INFO, "The CanonHome path does not exist: " + m_canonHome);
    			return;
    		}
    		if (m_projectName.length() < 2) {
    			m_errorReasons.add("The project name is too short: " + m_projectName);
    			m_logger.log(Level.INFO,"The project name is too short: " + m_projectName);
    			return;
    		}

    		String projectContainerPath = "";
    		// SEISSPACE projects go under the shared statics project path; any other source goes
    		// under RefractionProjects in the canon home, created if absent.
    		if (m_projectSource.equalsIgnoreCase("SEISSPACE"))
    			projectContainerPath = SharedApplicationData.staticsProjectPath();
    		else
    			projectContainerPath = Tools_FileSystem.confirmSubDirectoryExists(
    									m_canonHome, "RefractionProjects");

    		m_projectPath = projectContainerPath + "/" + m_projectName;
    		String projectPathWithExtension = projectContainerPath + "/" + m_projectNameExtended;

    		if (Tools_FileSystem.exists_path(m_projectPath) ||
    				Tools_FileSystem.exists_path(projectPathWithExtension)) {
    			
    			m_errorReasons.add("A project with this name already exists: " + m_projectName);
    			m_logger.log(Level.INFO,"A project with this name already exists: " + m_projectName);
    			throw new Exception("File name already exists");
    		}

    		m_logger.log(Level.INFO,"Okay so far, project path =  " + m_projectPath);

    		// The eight shot and receiver geometry headers are required; the first missing one
    		// stops construction with m_valid still false.
    		if (!confirmHeader(dict, "Shot", "PointNumber")) return;

    		if (!confirmHeader(dict, "Shot", "Easting")) return;

    		if (!confirmHeader(dict, "Shot", "Northing")) return;

    		if (!confirmHeader(dict, "Shot", "Elevation")) return;

    		if (!confirmHeader(dict, "Receiver", "PointNumber")) return;

    		if (!confirmHeader(dict, "Receiver", "Easting")) return;

    		if (!confirmHeader(dict, "Receiver", "Northing")) return;

    		if (!confirmHeader(dict, "Receiver", "Elevation")) return;

    		m_logger.log(Level.INFO,"Required geometry headers found");

    		// Without compression each trace must point back to its original file, so FileID and
    		// IndexInFile are required only in that case.
    		if (!m_createCompressedData) {
    			if (!confirmHeader(dict, "Trace", "FileID")) return;

    			if (!confirmHeader(dict, "Trace", "IndexInFile")) return;
    		}

    		if (m_createCompressedData) {

    			if (!prepareCompressionOptions(inputSampleCount, inputTraceSampleInterval))
    				return;

    			m_logger.log(Level.INFO,"Compression options detected");
    		}

    		// The directory is created only after all header and option checks pass, so earlier
    		// returns leave nothing on disk; later failures delete it again.
    		m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(projectContainerPath, m_projectNameExtended);

    		// prepareTables must run before prepareCompressionFile, which writes a file list row
    		// through the column indexes prepareTables sets.
    		if (!prepareTables()) {
    			m_logger.log(Level.INFO,"Failed to prepare database tables");
    			Tools_FileSystem.deletePathIfExists(m_projectPath);
    			return;
    		}

    		if (m_createCompressedData)
    			if (!prepareCompressionFile()) {
    				Tools_FileSystem.deletePathIfExists(m_projectPath);
    				return;
    			}

    		if (meters)
    			m_units = "Meters";
    		else
    			m_units = "Feet";

    		// The same grid size, chosen from the units, is used for both bin axes.
    		double gridSize = Pecos.gridSize(m_units);
    		m_grid3D.setBinSize(gridSize, gridSize);

    		if (dim3D)
    			m_dimension = "3D";
    		else
    			m_dimension = "2D";

    		m_valid = true;
    	}
    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in const: " + error.getMessage());
    		throw error;
    	}
    }
    /**
     * Requires a successful construction, because m_receiverParser is only created in
     * prepareTables; mergeEnsemble applies the decimation only for compressed, marine data with a
     * decimation of 2 or more.
     */
    public void prepareReceiverMarineOptions(double recBinSize, int decimation)
    {
    	try {
    		m_marineDecimation = decimation;
    		m_receiverParser.IsMarine = true;
    		m_receiverParser.RecBinSize = recBinSize;
    	}

    	catch (Exception error) {m_logger.log(Level.INFO,"Exception in const: " + error.getMessage());}
    }
	
    
    protected SparseCmpGatherManager m_sparseCmpGathers = null;
    protected int   m_inputSampleCount;
    protected int   m_outputSampleCount;
    protected float m_inputTraceSampleInterval;
    protected float m_outputTraceSampleInterval;

    /**
     * Gathers are stored under a SparseCMP subdirectory of the project with offsets fixed between
     * 0 and 100000; once set, mergeEnsemble appends each ensemble to them.
     */
    public void prepareSparseCmpOptions(double spacing, double radius)
    {
    	try{
    		String sparsePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "SparseCMP");
    		m_sparseCmpGathers = new SparseCmpGatherManager(sparsePath);
    		m_sparseCmpGathers.MaxOffset = 100000.0;
    		m_sparseCmpGathers.MinOffset = 0;
    		m_sparseCmpGathers.prepare(spacing,radius);
    	}
    	
    	catch (Exception error){m_logger.log(Level.INFO,"Exception in const: " + error.getMessage());}
    }
	    
    public void abort()
    {
    	try {
    		System.out.println("ProjectCreator: Enter abort()");
    	}

    	catch (Exception error) {m_logger.log(Level.INFO,"Exception in abort: " + error.getMessage());}
    }
    
    /**
     * Exceptions are logged and not rethrown, so a failure partway leaves only the files written
     * before it.
     */
    public void done()
    {
        
    	try {
    		m_logger.log(Level.INFO,"ProjectCreator: Enter done()");
    		System.out.println("ProjectCreator: Enter done()");

    		if (!m_valid) {
    			System.out.println("ProjectCreator: m_valid == false");
    			return;
    		}

    		// Cleared before any writing so that a second call returns at the check above, and so
    		// later mergeEnsemble calls are refused.
    		m_valid=false;

    		String driverName = "SQLITE";

    		if (m_createCompressedData) 
    			;

    		System.out.println("ProjectCreator:  call finishedAppending");

    		m_logger.log(Level.INFO,"call m_diskTable.finishedAppending()");

    		// The trace table is finished and released before a wrapper is opened on the same
    		// path.
    		m_diskTable.finishedAppending(m_logger);

    		m_logger.log(Level.INFO,"after m_diskTable.finishedAppending()");

    		m_diskTable = null;
    		new TraceTable_Huge_Wrapper(m_traceTablePath);

    		m_logger.log(Level.INFO,"call m_fileTable.saveToPath( m_projectPath )");

    		// The file list is written both through saveToPath and as a binary copy below,
    		// alongside the shot and receiver tables.
    		m_fileTable.saveToPath(m_projectPath);


    		String importTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "ImportedTables");

    		m_shotTable.saveBinary(importTablePath + "/Shot.bin");
    		m_receiverTable.saveBinary(importTablePath + "/Receiver.bin");
    		m_fileTable.saveBinary(importTablePath + "/FileList.bin");

    		m_logger.log(Level.INFO,"after saveBinary()");


    		System.out.println("ProjectCreator:  create grid");

    		String gridFile = m_projectPath + "/GridDefinition3D.xml";
    		m_grid3D.save(gridFile);


    		System.out.println("ProjectCreator:  create ParameterTree");


    		// Shot and receiver counts come from the rows the parsers built; TraceCount is the
    		// total appended to the disk table.
    		ParameterTree p = new ParameterTree();

    		Date date = new Date();
    		String dateCreated = date.toString();

    		p.string_put("DriverName", driverName);
    		p.string_put("Units", m_units);
    		p.string_put("Dimension", m_dimension);
    		p.bool_put("HasSeismic", true);
    		p.bool_put("HasShots", true);
    		p.bool_put("HasReceivers", true);
    		p.bool_put("HasCompressed", m_createCompressedData);
    		p.int_put("ShotCount", m_shotTable.row_count());
    		p.int_put("ReceiverCount", m_receiverTable.row_count());
    		p.long_put("TraceCount", m_traceCount);
    		p.string_put ("Origin", m_projectSource);
    		p.string_put ("DateCreated", dateCreated);
    		p.string_put ("VersionCreated", ChangeLog_Qualavo.singleton().currentVersion());

    		String paramFileName = m_projectPath + "/ProjectDescription.xml";
    		p.save(paramFileName);

    		System.out.println("ProjectCreator ParameterTree");
    		p.print(0);

    		m_logger.log(Level.INFO,"after save paramFileName");

    		String shotConFile = m_projectPath + "/ShotConflicts.xml";
    		// Both parsers write the conflicts they gathered while handling ensembles to separate
    		// files.
    		m_shotParser.saveConflicts(shotConFile);

    		String recConFile = m_projectPath + "/ReceiverConflicts.xml";
    		m_receiverParser.saveConflicts(recConFile);

    		// Pending sparse CMP gathers are flushed last, only if prepareSparseCmpOptions was
    		// called.
    		if (m_sparseCmpGathers != null)
    			m_sparseCmpGathers.flush(true);

    		m_logger.log(Level.INFO, "done() finished");
    	}

    	catch (Exception error) {m_logger.log(Level.INFO,"done exception " + error.getMessage());}
    	
    }

    

    /**
     * Each window of ten samples shares one float scalar in the compressed format.
     */
    protected int   m_samplesPerWindow=10;
    protected int   m_windowsPerTrace;
    protected int   m_bytesPerWindow;
    protected int   m_bytesPerTrace;
    protected String m_dataFileName;
    protected String m_dataFileName_Full;
    
    /**
     * Traces written to the compressed file so far; appendData requires it to equal m_traceCount
     * so that IndexInFile matches the record position.
     */
    protected long m_numTracesAdded = 0;
    protected float[] m_inputData;
    
    
    /**
     * Snaps each receiver to the nearest bin and kills traces off the decimated grid. Example with
     * RecBinSize 12.5 and decimation 2: x 37.4 gives point (int)(0.5+2.99)=3, odd, so the trace is
     * killed; x 26 gives point 2, kept, with x rewritten to 25.
     */
    protected void marineDecimation( Ensemble ensemble)
    {
    	try {
    		int indexX = ensemble.dictionary().getEntryIndex("Receiver","Easting");
    		int indexY = ensemble.dictionary().getEntryIndex("Receiver","Northing");

    		int indexKilled;
    		// A Killed entry is added to the dictionary so the flag can be set on every trace
    		// before removeKilledTraces drops the killed ones.
    		indexKilled = ensemble.dictionary().addEntry("Trace" ,"Killed", DataType.Bool);

    		for (int n=0; n<ensemble.traceCount(); n++) {

    			EnsembleTrace trace = ensemble.trace(n);

    			double x = trace.header().getDouble(indexX);
    			double y = trace.header().getDouble(indexY);

    			int line = (int)(0.5 + y / m_receiverParser.RecBinSize);
    			int point = (int)(0.5 + x / m_receiverParser.RecBinSize);

    			boolean okay = line % m_marineDecimation == 0 &&
    					point % m_marineDecimation == 0;

    			if (!okay)
    				trace.header().putBool(indexKilled, true);
    			else {
    				trace.header().putBool(indexKilled, false);
    				trace.header().putDouble(indexX, point * m_receiverParser.RecBinSize);
    				trace.header().putDouble(indexY, line * m_receiverParser.RecBinSize);
    			}
    		}

    		ensemble.removeKilledTraces();
    	}

    	catch (Exception error) {m_logger.log(Level.INFO,"marineDecimation exception " + error.getMessage());}
    }
    /**
     * Encodes every trace of the ensemble into one buffer and appends it to the end of the data
     * file. Example: maxTime 2000 and interval 2 give 100 windows of 10 samples, so each record is
     * 4 + 100 × 14 = 1404 bytes.
     */
    protected void appendData( Ensemble ensemble)
    {
    	try {
    		if (ensemble.traceCount() < 1) return;

    		// Runs before mergeEnsemble adds this ensemble to m_traceCount, so the counts match
    		// only if every earlier ensemble was written in full; a mismatch invalidates the
    		// creator.
    		if (m_numTracesAdded != m_traceCount) {
    			m_valid = false;
    			return;
    		}

    		int numBytesInOutputChunk = ensemble.traceCount() * m_bytesPerTrace;

    		ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1, numBytesInOutputChunk);
    		byte[] output = outputBuffer.array();

    		for (int n=0; n < ensemble.traceCount(); n++) {

    			EnsembleTrace trace = ensemble.trace(n);

    			FloatArrayWrapper wrapper = trace.data();

    			// The scratch input array grows when a trace is longer than the declared input
    			// sample count and is then reused.
    			if (m_inputData.length < wrapper.length())
    				m_inputData = new float[wrapper.length()];

    			wrapper.copyToArray(m_inputData);
    			// Resamples from the input interval to the output interval starting at time zero;
    			// the fixed length of m_outputData sets how many output samples are produced.
    			m_cti.prepareInput(m_inputData, 0.0F, m_inputTraceSampleInterval);
    			m_cti.interpolate(m_outputData,
    					0.0F, m_outputTraceSampleInterval);

    			// Trace record: start time, then per window a float scalar followed by one byte per sample
    			int outputIndex = n * m_bytesPerTrace;
    			float time0 = 0.0F;
    			outputBuffer.putFloat(outputIndex, time0);
    			outputIndex += 4;

    			for (int w=0; w<m_windowsPerTrace; w++) {

    				// The small floor keeps an all-zero window from dividing by zero below.
    				float max = 1.0e-20F;

    				for (int s=0; s<m_samplesPerWindow; s++) {
    					float inputSample = m_outputData[s + w*m_samplesPerWindow];

    					max = Math.max(max, Math.abs(inputSample));
    				}

    				// Maps the window peak to 125, so each byte stays within -125 to 125. Example:
    				// peak 0.5 gives scalar 250, and a sample of -0.3 is stored as -75.
    				float scalar = 125.0F / max;
    				outputBuffer.putFloat(outputIndex, scalar);
    				outputIndex += 4;

    				for (int s=0; s<m_samplesPerWindow; s++) {
    					float inputSample = m_outputData[s + w*m_samplesPerWindow];

    					output[outputIndex] = (byte)(scalar * inputSample);
    					outputIndex += 1;
    				}
    			}

    			m_numTracesAdded += 1;
    		}

    		// The file is reopened for each ensemble and written from its current end, after the
    		// 100-byte header and earlier records.
    		RandomAccessFile dataRAF = new RandomAccessFile(m_dataFileName_Full, "rw");

    		long length = dataRAF.length();
    		dataRAF.seek(length);
    		dataRAF.write(outputBuffer.array(), 0, numBytesInOutputChunk);

    		length = dataRAF.length();
    		// Expected size is the 100-byte header plus one fixed-size record per trace written.
    		long predicted = 100 + m_numTracesAdded * m_bytesPerTrace;

    		if (predicted != length)
    			System.out.println("predicted != length");

    		dataRAF.close();

    	}

    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in appendData: " + error.getMessage());
    		// A failure stops further merging, since mergeEnsemble refuses input while m_valid is
    		// false.
    		m_valid = false;
    	}
    }

    /**
     * Derives the compressed layout. Example: maxTime 2005 and interval 2 give
     * (int)(0.5+1002.5)=1003 samples, 100 windows, then 1000 samples; the count is rounded down to
     * whole windows with at least one window of ten.
     */
    protected boolean prepareCompressionOptions(int inputSampleCount, float inputTraceSampleInterval)
    {
    	try {
    		if (inputSampleCount < 5) {
    			m_logger.log(Level.INFO, "Data must have at least 5 samples! ");
    			m_errorReasons.add("The input traces must have at least five samples");
    			return false;
    		}

    		m_inputSampleCount = inputSampleCount;
    		m_inputData = new float[m_inputSampleCount];
    		m_inputTraceSampleInterval = inputTraceSampleInterval;

    		// Input intervals below 0.1 are raised to 0.1 before resampling.
    		if (m_inputTraceSampleInterval < 0.1F)
    			m_inputTraceSampleInterval = 0.1F;

    		m_outputSampleCount = (int)(0.5 + m_maxTime / m_outputTraceSampleInterval);

    		m_windowsPerTrace = m_outputSampleCount / m_samplesPerWindow;
    		m_windowsPerTrace = Math.max(m_windowsPerTrace, 1);
    		m_outputSampleCount = m_samplesPerWindow * m_windowsPerTrace;

    		m_outputData = new float[m_outputSampleCount];

    		// A window is a 4-byte float scalar plus one byte per sample; a trace adds a 4-byte
    		// start time in front of its windows.
    		m_bytesPerWindow = 4 + m_samplesPerWindow;
    		m_bytesPerTrace = 4 + m_bytesPerWindow * m_windowsPerTrace;

    		return true;
    	}

    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in prepComp: " + error.getMessage());

    		 m_errorReasons.add(error.getMessage());
    		return false;
    	}
    }

    /**
     * Creates the Data directory and the compressed file, registers it in the file list as FileID
     * 1000, and writes a 100-byte header. The ".xtref" suffix is removed from the project name
     * before building the file name.
     */
    protected boolean prepareCompressionFile()
    {
    	try {

    		String dataPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Data");

    		m_dataFileName = dataPath + "/" + (m_projectName.endsWith(".xtref") ?
    				m_projectName.substring(0, m_projectName.length() - ".xtref".length()) :
    				m_projectName) + "_data.sgy";
    		// The file on disk carries an extra "_wcf" suffix, while the file list row below
    		// records the name without it.
    		m_dataFileName_Full = m_dataFileName + "_wcf";

    		RandomAccessFile dataRAF = new RandomAccessFile(m_dataFileName_Full, "rw");

    		int row = m_fileTable.row_increment();
    		// FileID 1000 is the same value mergeEnsemble writes into each compressed trace's
    		// FileID header.
    		m_fileTable.putInt(row, m_fileIndex_FileID, 1000);
    		String baseName = "";
    		if (m_projectName.endsWith(".xtref")) {
    			int endChar = m_projectName.length() - ".xtref".length();
    			baseName = m_projectName.substring(0,endChar);
    		} else
    			baseName = m_projectName;
    		
    		m_fileTable.putString(row, m_fileIndex_Name, baseName + "_data.sgy");
    		m_fileTable.putString(row, m_fileIndex_Path, dataPath);

    		// The header buffer starts zero-filled and uses ByteBuffer's default big-endian order;
    		// bytes after offset 20 stay zero.
    		ByteBuffer outputHeaderBuffer = ByteBuffer.allocate(100);

    		int magic = 420024;
    		int version = 1000;

    		outputHeaderBuffer.putInt(0, magic);
    		outputHeaderBuffer.putInt(4, version);
    		outputHeaderBuffer.putFloat(8, m_outputTraceSampleInterval);
    		outputHeaderBuffer.putInt(12, m_samplesPerWindow);
    		outputHeaderBuffer.putInt(16, m_windowsPerTrace);

    		dataRAF.write(outputHeaderBuffer.array(), 0, 100);

    		dataRAF.close();

    		return true;
    	}

    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in prepareCompFile: " + error.getMessage());
    		m_errorReasons.add(error.getMessage());
    		return false;
    	}
    }

    
    /**
     * Turns on noise detection in mergeEnsemble, clamping the cutoff to 0.5–90 and the window
     * length to 50–500; for example a cutoff of 100 becomes 90.
     */
    public void killNoisyTraces(float windowLength, float cutoff)
    {
    	try {
    		m_killNoisy=true;
    		m_noiseCutoff = Math.max(cutoff, 0.5F);
    		m_noiseCutoff = Math.min(m_noiseCutoff, 90.0F);
    		m_noiseWindowLength = Math.max(windowLength, 50.0F);
    		m_noiseWindowLength = Math.min(m_noiseWindowLength, 500.0F);
    	} 
    	
    	catch (Exception error){};
    }
    
    /**
     * Steps run in a fixed order: decimation before compression so dropped traces are never
     * written, and header stamping before the parsers and disk table read them. Exceptions are
     * logged and the ensemble is skipped without changing the trace count.
     */
    public void mergeEnsemble( Ensemble ensemble )
    {
    	try {

    		if (!m_valid) {
    			m_logger.log(Level.INFO, "cannot mergeEnsemble, m_valid = false");
    			return;
    		}

    		if (m_createCompressedData &&
    				m_receiverParser.IsMarine &&
    				m_marineDecimation >= 2 )
    			marineDecimation(ensemble);


    		if (m_createCompressedData) {
    			// Every compressed trace points to file 1000 with an IndexInFile numbered upward
    			// from m_traceCount, matching its position in the compressed file.
    			Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, 1000, 0);
    			Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, m_traceCount, 1L);

    			appendData(ensemble);
    		}

    		Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Flags", 0, 0, 0);
    		Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Killed", 0, 0, 0);


    		// An existing FBP_User value is kept; the other first-break headers are always reset
    		// to -9999.
    		if (!ensemble.dictionary().containsEntry("Trace", "FBP_User"))
    			Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FBP_User", 0, -9999, 0);

    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_Back1", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_Back2", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_Back3", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_PickPredDT", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_PickPredVNS", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_AMP", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_PickT", 0, -9999, 0);
    		Tools_Ensemble.setHeaderValue(ensemble,"Trace", "FBP_TAP", 0, -9999, 0);

    		// The active plugin, if one is set, may add its own first-break headers before the
    		// tables read the ensemble.
    		if (PluginManager.singleton().currentPlugin() != null)
    			PluginManager.singleton().currentPlugin().addFBPTraceHeaderValues(ensemble);


    		// Noise failures are ignored so that one ensemble cannot stop the import.
    		if (m_killNoisy) {
    			try {
    				m_noiseTool.computeNoiseLevel(ensemble, false, true,
    						m_noiseWindowLength, m_noiseCutoff, true);
    			}
    			catch (Exception error) {};
    		}
    		

    		// The shot and receiver tables are built from the ensemble headers through these
    		// parsers.
    		m_shotParser.IgnoreTraceCode  = true;
    		m_receiverParser.IgnoreTraceCode = true;

    		m_shotParser.handleEnsemble(ensemble);
    		m_receiverParser.handleEnsemble(ensemble);

    		Tools_Ensemble.computeInlineCrossline(ensemble, m_grid3D);

    		// The disk table is created lazily from the first ensemble's dictionary, so the
    		// entries added here make sure those columns exist in it.
    		if (m_diskTable == null) {
    			ensemble.dictionary().addEntry("Trace", "FBP_User", DataType.Float);

    			ensemble.dictionary().addEntry("Trace","FileID", DataType.Int);
    			ensemble.dictionary().addEntry("Trace","IndexInFile", DataType.Long);

    			m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace",  ensemble, 6);
    		}

    		// Only numAdded, not the ensemble's trace count, advances m_traceCount below.
    		int numAdded = m_diskTable.appendEnsemble(ensemble);

    		if (numAdded != ensemble.traceCount())
    			System.out.println("numAdded != ensemble.traceCount()");
    			
    		try {
    			// Sparse CMP failures are ignored; TraceIndex uses the same numbering as the disk
    			// table.
    			if (m_sparseCmpGathers != null) {
    				Tools_Ensemble.setHeaderLong(ensemble,"Trace", "TraceIndex", 0, m_traceCount, 1);
    				m_sparseCmpGathers.append(ensemble);
    			}
    		}
    		catch (Exception error){};
    		
    		m_traceCount += numAdded;


    	} 
    	catch (Exception error) {m_logger.log(Level.INFO,"Exception in mergeEns: " + error.getMessage());}

    }
    

     
    
    /**
     * Sets up the file list columns, creates the TraceTable directory and binds a parser to each
     * of the shot and receiver tables.
     */
    protected boolean prepareTables()
    {
    	try {
    		m_fileTable.setName("FileList");
    		m_fileIndex_FileID = m_fileTable.column_append("FileID", DataType.Int);
    		m_fileIndex_Name = m_fileTable.column_append("Name", DataType.Text);
    		m_fileIndex_Path = m_fileTable.column_append("Directory", DataType.Text);

    		m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");

    		m_receiverTable.setName("Receiver");
    		m_receiverParser = new TableParser(m_receiverTable);

    		m_shotTable.setName("Shot");
    		m_shotParser = new TableParser(m_shotTable);

    		return true;
    	}

    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in preptab: " + error.getMessage());

    		m_errorReasons.add(error.getMessage());
    		return false;
    	}
    }
    /**
     * Returns false and records a reason when the entry is missing or the lookup throws.
     */
    protected boolean confirmHeader(EnsembleHeaderDictionary dict, String tableName, String columnName)
    {
    	try {
    		if (dict.containsEntry(tableName, columnName)) {
    			return true;
    		}

    		m_errorReasons.add("Required header not present: " + tableName + "," + columnName);
    		m_logger.log(Level.INFO, "The dictionary does not contain " + tableName + ":" + columnName);

    		return false;

    	}

    	catch (Exception error) {
    		m_logger.log(Level.INFO,"Exception in confirmHeader: " + error.getMessage());
    		m_errorReasons.add(error.getMessage());
    		return false;
    	}
    } 
}
