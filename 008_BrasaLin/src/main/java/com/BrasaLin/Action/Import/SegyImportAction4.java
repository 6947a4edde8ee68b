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
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Geometry.GeometryRecorder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Imports a SEG-Y file. Trace headers are written to a local database, post-stack geometry
 * is recorded, and the import settings are saved in the output directory.
 * <p>
 * The import fails if the output directory already exists.
 */
public class SegyImportAction4 extends BaseAction {
	
	/** Root directory for the output name */ 
	protected String rootDirectory = "";
	
	/** Name of the seismic */ 
	protected String outputName = "";
	
	/** Local directory where the dataset should be stored */ 
	protected String outputDirectory = "";
	
	/** Location where all work files are stored */ 
	protected String workDirectory = "";
	
	/** Import mode read from the parameters. */ 
	protected String dataMode;
	
	/** Set TRUE if the import is done in post stack mode. */      
	protected boolean postStack = true;
	
	/**  Full path to the SEG-Y file. */ 
	protected String segyFileName;
	
	/** SEG-Y file handle */
	protected Segy segyFile = new Segy();
	
	/** Total number of traces to import */
	protected long totalTraces = 0;
	
	/** Number of traces imported so far */
	protected long tracesImported = 0;
	
	/** Database file name */
	protected String databaseFile;
	
	/** Holds tool setting related to the SEG-Y file */
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	
	/** Holds geometry specifications prior to geometry import */
	protected GeometryRecorder geometry = new GeometryRecorder();
	
	/** Number of traces written to the database. */
	protected long ensemblesProcessed = 0;
	
	/** Directory where the database is stored */
	protected String databaseDirectory;
	
	/** Local database handle */
	protected DatabaseConnection database;
	
	protected Table_Abstract table;
	
	/** Sequential number of the trace being imported. */
	protected long sequenceNumber = 1;

	/**
	 * Creates the import action with its default settings.
	 */
	public SegyImportAction4() {
		dataMode = strings[11];
		actionName = strings[12];
		bufferSize = 1024;
	}

	@Override
	protected void prepare() {
	}

	protected boolean createWorkDirectory() {
		try {
			workDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[25]);
			return true;

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
			errorMessage = e2.getMessage();
			hasError = true;
			return false;
		}
	}

	protected boolean openSegyFile() {
		try {
			// Open the SEG-Y file.  Open the data file
			if (!parameters.string_exists(strings[6])) {
				errorMessage = strings[31];
				hasError = true;
				return false;
			}

			segyFileName = parameters.string_get(strings[6]);
			segyFile.setFileName(segyFileName);

			if (!segyFile.isFileOK()) {
				errorMessage = strings[24];
				hasError = true;
				return false;
			}

			totalTraces = segyFile.traceCount();
			return true;

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
			errorMessage = e2.getMessage();
			hasError = true;
			return false;
		}
	}

	protected boolean checkOutputDirectory() {
		try {
			if (!parameters.string_exists(strings[22])) {
				errorMessage = strings[42];
				hasError = true;
				return false;
			}

			rootDirectory = parameters.string_get(strings[47]);

			if (!Tools_FileSystem.exists_path(rootDirectory)) {
				errorMessage = strings[23];
				hasError = true;
				return false;
			}

			outputDirectory = rootDirectory + "" + outputName;

			if (Tools_FileSystem.exists_path(outputDirectory)) {
				errorMessage = strings[49];
				hasError = true;
				return false;
			}

			return true;

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
			errorMessage = e2.getMessage();
			hasError = true;
			return false;
		}
	}

	protected boolean readDictionarySettings() {
		try {

			if (!parameters.string_exists(strings[5])) {
				errorMessage = strings[10];
				hasError = true;
				return false;
			}

			dataMode = parameters.string_get(strings[5]);
			postStack = dataMode.equalsIgnoreCase(strings[21]);

			if (!parameters.string_exists(strings[28])) {
				errorMessage = strings[50];
				hasError = true;
				return false;
			}

			String dictionaryFileName = parameters.string_get(strings[28]);
			segyDictionary.setOpenFileName(dictionaryFileName);

			if (!segyDictionary.isFileNameValid()) {
				errorMessage = strings[39];
				hasError = true;
				return false;
			}

			if (!segyDictionary.isValidPostStack(postStack)) {
				errorMessage = strings[15];
				hasError = true;
				return false;
			}

			return true;

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
			errorMessage = e2.getMessage();
			hasError = true;
			return false;
		}
	}

	protected boolean readOutputName() {
		try {

			if (!parameters.string_exists(strings[40])) {
				errorMessage = strings[8];
				hasError = true;
				return false;
			}

			outputName = parameters.string_get(strings[32]);

			if (outputName.length() <= 1) {
				errorMessage = strings[14];
				hasError = true;
				return false;
			}

			return true;

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
			errorMessage = e2.getMessage();
			hasError = true;
			return false;
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			// Read the data volume specifications
			if (!readDictionarySettings()) {
				return false;
			}

			if (!openSegyFile()) {
				return false;
			}

			// Read the output file name
			if (!readOutputName()) {
				return false;
			}

			// Confirm the output directory is valid
			if (!checkOutputDirectory()) {
				return false;
			}

			// Build the specific output directory based on seismic line name
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(rootDirectory, outputName);

			// Confirm a work directory
			if (!createWorkDirectory()) {
				return false;
			}

			/////////////////////////////////////////////////////
			// WORK ROUTINE
			//
			try {
				geometry.allocate(totalTraces);
				importTraces(segyFile, monitor);

				if (postStack) {
					geometry.finish();
				}
				
			} catch (Exception exception) {
				throw exception;
			}

			// If the operation was canceled,
			// delete anything that was created
			if (cancelled) {
				Tools_FileSystem.deletePathIfExists(outputDirectory);
				errorMessage = strings[27];
				hasError = true;
				return false;
			}

			//
			// END OF WORK ROUTINE
			/////////////////////////////////////////////////////
			monitor.setMessage_Level1(strings[20]);

			if (postStack) {
				String geometryFileName = outputDirectory + "" + strings[41];
				geometry.save(geometryFileName);
			}

			// Generate the seismic tool settings file
			String dictionaryFileName = outputDirectory + "" + strings[38] + Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(dictionaryFileName);

			ParameterTree settings = new ParameterTree();

			Date date = new Date();
			String dateString = date.toString();

			settings.long_put(strings[3], ensemblesProcessed);
			settings.string_put(strings[7], strings[30]);
			settings.string_put(strings[37], dictionaryFileName);
			settings.string_put(strings[43], dateString);
			settings.string_put(strings[44], dataMode);
			settings.string_put(strings[6], segyFileName);
			settings.int_put(strings[46], segyFile.samplesPerTrace());
			settings.double_put(strings[36], segyFile.sampleInterval());

			String settingsFileName = outputDirectory + "" + strings[51];
			settings.save(settingsFileName);

			return true;

		} catch (Exception RootException) {
			ExceptionMonitor.add(RootException);
			errorMessage = RootException.getMessage();
			hasError = true;
			return false;
		}
	}

	protected void writeEnsemble(long traceNumber, Ensemble currentEnsemble) {

		try {

			// Stamp the trace and sequence numbers into the headers
			Tools_Ensemble.setHeaderLong(currentEnsemble, strings[17], strings[26], 0, traceNumber, 1L);
			Tools_Ensemble.setHeaderLong(currentEnsemble, strings[17], strings[33], 0, sequenceNumber, 1L);
			sequenceNumber += currentEnsemble.traceCount();
			
			// If this is the first record, then create an empty table and the database file
			if (database == null) {

				// Create an empty table
				table = Tools_Ensemble.createEmptyTable(currentEnsemble, strings[17]);

				// Create the database file
				databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[13]);
				databaseFile = databaseDirectory + "" + strings[18];
				database = JdbcAdapterFactory.createAdapterFromSettings(false, databaseFile);
				database.createTable(table);

				// add an index to the new table
				if (postStack) {
					database.createIndex(strings[17], strings[1]);
					database.createIndex(strings[17], strings[52]);
				} else {
					database.createIndex(strings[17], strings[19]);
				}
			}

			// Copy the data from the current ensemble into the table
			table.populateFromEnsemble(currentEnsemble);

			// Pop the data for the current ensemble out to the database table
			database.writeTable(table, 0);

			// Submit the ensemble to the geometry recorder
			if (postStack) {
				EnsembleHeaderDictionary dictionary = currentEnsemble.dictionary();
				int dictXIndex = dictionary.getEntryIndex(strings[17], strings[48]);
				int dictYIndex = currentEnsemble.dictionary().getEntryIndex(strings[17], strings[16]);
				int dictCDPIndex = currentEnsemble.dictionary().getEntryIndex(strings[17], strings[9]);
				int dictCDPBinIndex = currentEnsemble.dictionary().getEntryIndex(strings[17], strings[4]);

				for (int traceIndex = 0; traceIndex < currentEnsemble.traceCount(); traceIndex++) {
					Column_Abstract scalar = currentEnsemble.trace(traceIndex).header();

					double xcdp = scalar.getDouble(dictXIndex);
					double ycdp = scalar.getDouble(dictYIndex);
					int cdp = scalar.getInt(dictCDPIndex);
					int cdpbin = scalar.getInt(dictCDPBinIndex);

					try {
						geometry.add(cdp, cdpbin, xcdp, ycdp);
					} catch (Exception e2) {
						throw e2;
					}
				}
			}

			ensemblesProcessed += currentEnsemble.traceCount();

		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}

	protected void importTraces(Segy segyDataFile, IProgressMonitor monitor) {
		try {
			if (cancelled) {
				return;
			}

			// Prepare the dictionary to describe the current input file
			segyFile.setSegyDictionary(segyDictionary);

			// Build a dictionary and header only ensemble
			Ensemble currentEnsemble = new Ensemble();
			segyDictionary.prepareSeismicHeaderDictionary(currentEnsemble.dictionary());

			// Add a trace number entry
			currentEnsemble.dictionary().addEntry(strings[2], strings[0], DataType.Int);

			int recordNumber = 0;
			int blockSize = 2000;
			long recordList[] = new long[blockSize];

			// Build the buffer where blocks of data will be read
			int traceSizeBytes = segyDataFile.bytesPerTrace();
			int totalSize = traceSizeBytes * blockSize;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, totalSize);
			buffer.order(segyDataFile.binaryHeader().byteOrder);

			RandomAccessFile file = new RandomAccessFile(segyDataFile.fileName(), "");

			while (recordNumber < segyDataFile.traceCount()) {

				if (cancelled) {
					break;
				}

				// Process this roll-along
				try {
					
					// Create a list of records to read in the requested block
					for (int traceIndex = 0; traceIndex < recordList.length; traceIndex++) {
						recordList[traceIndex] = recordNumber + traceIndex;
					}

					// Read the requested block of data
					currentEnsemble.clearTraces(false);
					segyDataFile.populateEnsemble(currentEnsemble, recordList, blockSize, true, true);
					
					// Compute the attributes for each trace
					Tools_Ensemble.computeMaximumAmplitude(currentEnsemble, strings[29]);
					Tools_Ensemble.computeAverageAmplitude(currentEnsemble, strings[35]);
					
					// Output the ensemble
					writeEnsemble(recordNumber, currentEnsemble);					
					tracesImported += currentEnsemble.traceCount();

					// update the monitor
					String progress = String.format(strings[34], Long.valueOf(tracesImported));
					monitor.setMessage_Level1(progress);

					double percentDone = 100.0 * tracesImported / totalTraces;
					monitor.setPercentDone(percentDone);

					// Get ready for the next block of traces
					recordNumber += blockSize;

				} catch (Exception e2) {
					throw e2;
				}
			}

			// Close the input file
			file.close();
			System.out.println(String.format(strings[45], Long.valueOf(tracesImported)));
			System.gc();

		} catch (Exception RootException) {
			ExceptionMonitor.add(RootException);
		}
	}

	private static final String[] strings;

	// Decodes the string table from two encoded parts
	static {
		String[] decoded = new String[53];
		int tableIndex = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 104;
		boolean lastPart = false;
		while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int charIndex = 0; charIndex < chars.length; charIndex++) {
				int mask;
				switch (charIndex % 7) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 11;
					break;
				case 4:
					mask = 127;
					break;
				case 5:
					mask = 62;
					break;
				default:
					mask = 60;
					break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
			}
			decoded[tableIndex++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// Switch to the second encoded part
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0016';
			position = -1;
			key = 2;
			lastPart = true;
		}
		strings = decoded;
	}
}
