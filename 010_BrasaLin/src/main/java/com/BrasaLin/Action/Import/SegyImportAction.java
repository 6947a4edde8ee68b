/*
 * Imports a SEG-Y file into a new project directory by running execute, which calls the validation
 * steps in a fixed order: stack settings, SEG-Y file, project name, then paths. readProjectName
 * must run before validatePaths, because outputPath is built from projectName. processSegy reads
 * the traces in blocks of 2000 into one reused Ensemble and hands each block to processEnsemble.
 * processEnsemble writes the trace headers to a JDBC table and, for post-stack data, records shot
 * and channel positions in geometry. execute then saves the geometry and a parameter file that
 * describes the import.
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
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

public class SegyImportAction extends ActionBase{
	
	protected String basePath = "";
	protected String projectName = "";
	protected String outputPath = "";
	protected String tableDirectory = "";
	/**
	 * Holds the raw mode text read in readStackSettings; isPostStack is derived from it by a
	 * case-insensitive comparison.
	 */
	protected String stackMode = STRINGS[9];
	protected boolean isPostStack = true;
	protected String inputFile;
	protected Segy segy = new Segy();
	/**
	 * totalTraces comes from the SEG-Y trace count and is the divisor for progress, while
	 * tracesDone counts every trace read.
	 */
	protected long totalTraces = 0L;
	protected long tracesDone = 0L;
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	protected Geometry geometry = new Geometry();
	/**
	 * Grows only when processEnsemble finishes a block, so a block that fails inside
	 * processEnsemble is counted in tracesDone but not here; the parameter file records this
	 * value.
	 */
	protected long tracesWritten = 0L;
	protected String tableDirectoryPath;
	protected String databasePath;
	/**
	 * Stays null until the first ensemble arrives, because the table layout is built from that
	 * ensemble's header dictionary.
	 */
	protected JdbcSession session;
	protected Table_Abstract table;
	/**
	 * Next value for the per-trace sequence header; it carries over between ensembles so the
	 * numbering stays continuous.
	 */
	protected long sequenceNumber = 1L;

	/**
	 * Filled once in the static block below, before any constructor or method can read it.
	 */
	private static final String[] STRINGS;

	// XOR masks applied in turn to each character of an encoded string
	private static final int[] STRING_MASKS = {87, 12, 82, 123, 18, 11, 123};

	static {
		// The two segments fill one array in turn, each starting at the count returned by the
		// segment before it.
		String[] table = new String[53];
		int count = decodeSegment("", 14, 110, table, 0);
		decodeSegment("", 23, 104, table, count);
		STRINGS = table;
	}

	// Each chunk is followed by a character holding the length of the next chunk
	private static int decodeSegment(String data, int firstLength, int key, String[] table, int count) {
		// The first chunk's length is given by the caller. After each chunk, the next character
		// gives the length of the next chunk, e.g. firstLength 14 reads positions 0 to 13, and a
		// character of value 5 at position 14 makes the next chunk positions 15 to 19. The
		// returned count is the next free slot in the table.
		int length = firstLength;
		int position = 0;
		while (true) {
			String chunk = data.substring(position, position + length);
			table[count++] = decodeChunk(chunk, key);
			position += length;
			if (position >= data.length()) {
				return count;
			}
			length = data.charAt(position);
			position++;
		}
	}

	/**
	 * Each character is XORed with the key combined with a mask chosen by its position modulo 7,
	 * so the mask pattern repeats every seven characters; character 8, for example, uses mask 12.
	 * Interning lets the same decoded text share one instance.
	 */
	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ STRING_MASKS[i % 7]));
		}
		return new String(chars).intern();
	}

	public SegyImportAction()		
	{
		label = STRINGS[35];
		// Sets the inherited buffer size; processSegy sizes its own read buffer separately.
		bufferSize = 1024;
	}
	
	@Override
	protected void reset(){
				
	}

	/**
	 * Must run after outputPath has been set and created in execute. On failure it records the
	 * message and sets hasError, like the other steps.
	 */
	protected boolean createOutputDirectory() {
		try{
			tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, STRINGS[27]);
			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			this.hasError = true;
			return false;
		}
	}

	/**
	 * Stores the trace count in totalTraces, which processSegy later uses as the denominator of
	 * the percentage it reports.
	 */
	protected boolean loadSegyFile() {		
		try {
			if(!parameters.string_exists(STRINGS[22])){
				this.errorMessage = STRINGS[48];
				this.hasError = true;
				return false;
			}
			this.inputFile = parameters.string_get(STRINGS[24]);
			this.segy.setFileName(this.inputFile);
			
			if(!this.segy.isFileOK()){
				this.errorMessage = STRINGS[11];
				this.hasError = true;
				return false;
			}
			this.totalTraces = this.segy.traceCount();
			return true;
		} catch (Exception panic) {
			ExceptionMonitor.add(panic);
			this.errorMessage = panic.getMessage();
			this.hasError = true;
			return false;
		}
	}

	/**
	 * Fails if the base path is missing or the project path already exists, so an import never
	 * writes into an existing project directory.
	 */
	protected boolean validatePaths() {		
		try {
			if(!parameters.string_exists(STRINGS[33])){
				this.errorMessage = STRINGS[52];
				this.hasError = true;
				return false;
			}
			this.basePath = this.parameters.string_get(STRINGS[39]);
			if(!Tools_FileSystem.exists_path(this.basePath)){
				this.errorMessage = STRINGS[40];
				this.hasError = true;
				return false;
			}
			this.outputPath = this.basePath + "" + this.projectName;
			if(Tools_FileSystem.exists_path(this.outputPath)){
				this.errorMessage = STRINGS[29];
				this.hasError = true;
				return false;
			}
			return true;
		} catch (Exception panic) {
			ExceptionMonitor.add(panic);
			this.errorMessage = panic.getMessage();
			this.hasError = true;
			return false;
		}
	}

	/**
	 * Both the stack mode and the dictionary file are needed. The dictionary must also be valid
	 * for the chosen mode, so a post-stack dictionary check runs against isPostStack.
	 */
	protected boolean readStackSettings() {		
		try {
			if(!parameters.string_exists(STRINGS[17])){
				this.errorMessage = STRINGS[51];
				this.hasError = true;
				return false;
			}
			this.stackMode = this.parameters.string_get(STRINGS[8]);
			this.isPostStack = this.stackMode.equalsIgnoreCase(STRINGS[32]);
			if(!parameters.string_exists(STRINGS[0])){
				this.errorMessage = STRINGS[43];
				this.hasError = true;
				return false;
			}
			String fileName = this.parameters.string_get(STRINGS[18]);
			this.segyDictionary.setOpenFileName(fileName);
			if(!this.segyDictionary.isFileNameValid()){
				this.errorMessage = STRINGS[16];
				this.hasError = true;
				return false;
			}
			if(this.segyDictionary.isValidPostStack(this.isPostStack) == false){
				this.errorMessage = STRINGS[28];
				this.hasError = true;
				return false;
			}
			return true;
		} catch (Exception panic) {
			ExceptionMonitor.add(panic);
			this.errorMessage = panic.getMessage();
			this.hasError = true;
			return false;
		}
	}

	protected boolean readProjectName() {		
		try {
			if(!this.parameters.string_exists(STRINGS[4])){
				this.errorMessage = STRINGS[41];
				this.hasError = true;
				return false;
			}
			this.projectName = this.parameters.string_get(STRINGS[26]);
			// Rejects names of zero or one character: "a" fails, "ab" passes.
			if(this.projectName.length() <= 1){
				this.errorMessage = STRINGS[15];
				this.hasError = true;
				return false;
			}
			return true;
		} catch (Exception panic) {
			ExceptionMonitor.add(panic);
			this.errorMessage = panic.getMessage();
			this.hasError = true;
			return false;
		}
	}

	/**
	 * validatePaths has just checked that the project directory does not exist;
	 * confirmSubDirectoryExists then creates it and returns the path used for every output file.
	 */
	@Override
	public boolean execute(IProgressMonitor progressMonitor) {		
		try{
			if(!this.readStackSettings()) return false;
			if(!this.loadSegyFile()) return false;
			if(!this.readProjectName()) return false;
			if(!this.validatePaths()) return false;
			this.outputPath = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, this.projectName);
			if(this.createOutputDirectory() == false) return false;
			try {
				this.geometry.setTraceCount(this.totalTraces);
				this.processSegy(this.segy, progressMonitor);
				if(this.isPostStack) this.geometry.finish();
			}catch(Exception ex){
				throw ex;
			}
			// Cancellation is checked only after processing, and the whole project directory is
			// removed so no partial import is left behind.
			if(this.cancelled){
				Tools_FileSystem.deletePathIfExists(this.outputPath);
				this.errorMessage = STRINGS[38];
				this.hasError = true;
				return false;
			}
			progressMonitor.setMessage_Level1(STRINGS[31]);
			if(this.isPostStack){
				String geometryFileName = this.outputPath + STRINGS[7];
				this.geometry.save(geometryFileName);
			}
			// The dictionary file name is written into the parameter file so that the saved traces
			// can be read back with the same header layout.
			String dictionaryFileName = this.outputPath + STRINGS[2] + Segy_Dictionary.h;
			this.segyDictionary.setFileName(dictionaryFileName);
			ParameterTree parameters = new ParameterTree();
			Date date = new Date();
			String dateText = date.toString();
			parameters.long_put(STRINGS[30], this.tracesWritten);
			parameters.string_put(STRINGS[6], STRINGS[24]);
			parameters.string_put(STRINGS[18], dictionaryFileName);
			parameters.string_put(STRINGS[14], dateText);
			parameters.string_put(STRINGS[8], this.stackMode);
			parameters.string_put(STRINGS[24], this.inputFile);
			parameters.int_put(STRINGS[37], this.segy.samplesPerTrace());
			parameters.double_put(STRINGS[1], this.segy.sampleInterval());
			String parameterFileName = this.outputPath + STRINGS[10];
			parameters.save(parameterFileName);
			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.hasError = true;
			return false;
		}
	}

	/**
	 * Stamps two header series on the block: one starting at the block's first trace index, the
	 * other continuing sequenceNumber. With blocks of 2000 traces, the second block's sequence
	 * starts at 2001. Any exception is only passed to ExceptionMonitor, so processSegy goes on
	 * with the next block.
	 */
	protected void processEnsemble(long minTraceIndex, Ensemble ensemble) {		
		try{
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[23], STRINGS[12], 0, minTraceIndex, 1L);
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[45], STRINGS[21], 0, this.sequenceNumber, 1L);
			this.sequenceNumber += ensemble.traceCount();
			if(this.session == null){
				try {
					this.table = Tools_Ensemble.createEmptyTable(ensemble, STRINGS[45]);
					this.tableDirectoryPath = Tools_FileSystem.confirmSubDirectoryExists(this.outputPath, STRINGS[36]);
					this.databasePath = this.tableDirectoryPath + STRINGS[50];
					this.session = JdbcSupport.createDefault(false, this.databasePath);
					this.session.createTable(this.table);
					// The indexed columns depend on the stack mode: two for post-stack data, one
					// otherwise.
					if(isPostStack){
						this.session.createIndex(STRINGS[45], STRINGS[19]);
						this.session.createIndex(STRINGS[45], STRINGS[5]);
					}else{
						this.session.createIndex(STRINGS[45], STRINGS[3]);
					}
				}catch(Exception ex){
					throw ex;
				}
			}
			this.table.populateFromEnsemble(ensemble);
			this.session.writeTable(this.table, 0);
			if(isPostStack){
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();
				// Column positions are looked up once per ensemble and then applied to every trace
				// header in the loop.
				int xIndex = dictionary.getEntryIndex(STRINGS[45], STRINGS[44]);
				int yIndex = ensemble.dictionary().getEntryIndex(STRINGS[45], STRINGS[49]);
				int shotIndex = ensemble.dictionary().getEntryIndex(STRINGS[45], STRINGS[46]);
				int channelIndex = ensemble.dictionary().getEntryIndex(STRINGS[45], STRINGS[34]);
				for(int i = 0; i < ensemble.traceCount(); i++){
					Column_Abstract traceHeader = ensemble.trace(i).header();
					double x = traceHeader.getDouble(xIndex);
					double y = traceHeader.getDouble(yIndex);
					int shot = traceHeader.getInt(shotIndex);
					int channel = traceHeader.getInt(channelIndex);
					try {
						this.geometry.recordPoint(shot, channel, x, y);
					}catch(Exception ex){
						throw ex;
					}
				}
			}
			this.tracesWritten += ensemble.traceCount();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads traces in blocks of traceInc. The buffer holds one block, e.g. 4240-byte traces give
	 * 4240 × 2000 = 8,480,000 bytes. The outer loop advances by 2000 and stops early when
	 * cancelled is set.
	 */
	protected void processSegy(Segy segy, IProgressMonitor progressMonitor) {		
		try{
			if(cancelled) return;
			this.segy.setSegyDictionary(this.segyDictionary);
			Ensemble ensemble = new Ensemble();
			this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			ensemble.dictionary().addEntry(STRINGS[45], STRINGS[25], DataType.Int);
			int traceInc = 2000;
			long[] traceNumbers = new long[traceInc];
			int bytesPerTrace = segy.bytesPerTrace();
			int bufferSize = bytesPerTrace * traceInc;
			ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
			byteBuffer.order(segy.binaryHeader().b);
			RandomAccessFile randomAccessFile = new RandomAccessFile(segy.fileName(), "");
			for(int traceIndex = 0; traceIndex < segy.traceCount() && this.cancelled == false; traceIndex += traceInc){
				// Requests consecutive trace numbers for the block; the block starting at 4000
				// asks for traces 4000 to 5999.
				for(int n = 0; n < traceInc; n++){
					try {
						traceNumbers[n] = n + traceIndex;
					}catch(Exception ex){
						throw ex;
					}
				}
				// The same Ensemble is reused for every block, so its traces are cleared before it
				// is filled again.
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, traceNumbers, traceInc, true, true);
				// Amplitude headers are computed before processEnsemble, so they are written to
				// the table with the other headers.
				Tools_Ensemble.computeMaximumAmplitude(ensemble, STRINGS[20]);
				Tools_Ensemble.computeAverageAmplitude(ensemble, STRINGS[47]);
				this.processEnsemble(traceIndex, ensemble);	
				this.tracesDone += ensemble.traceCount();
				String message = String.format(STRINGS[42], this.tracesDone);
				progressMonitor.setMessage_Level1(message);
				// The percentage uses tracesDone, which counts every trace read, whether or not
				// its block was written.
				progressMonitor.setPercentDone((100.0 * this.tracesDone) / this.totalTraces);
			}
			randomAccessFile.close();
			System.out.println(String.format(STRINGS[13], this.tracesDone));
			System.gc();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);			
		}
	}
	
}
