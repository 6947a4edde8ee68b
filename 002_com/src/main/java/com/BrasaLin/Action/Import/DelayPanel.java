/*
 * Reads a SEG-Y file in blocks of traces, turns each block into one reused ensemble and appends it
 * to a table database inside a new output directory, collecting line/trace to X/Y locations when
 * the data is post-stack. run checks its parameters in a fixed order: header parameters, input
 * file, suffix, then output path. Each check records an error message and sets the error flag when
 * it fails. run then creates the directories, sizes the geometry and calls importSegy, which hands
 * each block to importEnsemble. After the import, run saves the geometry and a parameter tree
 * describing the result.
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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Imports a SEG-Y file into a table database inside a newly created output directory.
 * <p>
 * Besides the database, the output directory receives the header dictionary file name,
 * the post-stack geometry (for post-stack data) and a parameter file describing the import.
 */
public class DelayPanel extends ActionBase 
{

	/** Encoded string table used for parameter keys and messages */
	private static final String[] STRINGS;

	/**
	 * The second decoding batch starts at the count returned by the first, so the indices run on
	 * without a gap; every STRINGS index used below refers to this order.
	 */
	static
	{
		String[] decoded = new String[53];
		int count = decodeStrings(decoded, 0, "", 7, 11);
		decodeStrings(decoded, count, "", 25, 52);
		STRINGS = decoded;
	}

	/**
	 * Parent directory taken from the parameters; outputDirectory is built from this value and
	 * outputName.
	 */
	protected String baseDirectory = "";

	protected String outputName = "";

	protected String outputDirectory = "";

	protected String subDirectory = "";

	/**
	 * Holds a default until checkHeaderParameters replaces it with the parameter value.
	 */
	protected String dataType = STRINGS[27];

	/**
	 * Decides whether the database gets two indexes or one, and whether geometry is collected,
	 * computed and saved.
	 */
	protected boolean postStack = true;

	protected String inputFileName;

	protected Segy segy = new Segy();

	/**
	 * Trace count reported by the input file; it sizes the geometry and is the denominator of the
	 * percent-done value.
	 */
	protected long totalTraceCount = 0;

	/**
	 * Counts traces read block by block, whereas writtenTraceCount grows only when an ensemble has
	 * been fully inserted.
	 */
	protected long readTraceCount = 0;

	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	protected Geometry geometry = new Geometry();

	protected long writtenTraceCount = 0;

	protected String tableDirectory;

	protected String tablePath;

	/**
	 * Stays null until the first ensemble arrives; that null test is what triggers creation of the
	 * table and its indexes.
	 */
	protected DatabaseAccess database;

	protected Table_Abstract table;

	/**
	 * Next sequence number to assign; it starts at 1 and carries on across ensembles.
	 */
	protected long sequenceNumber = 1;


	/** The DelayPanel constructor */
	public DelayPanel() 
	{
		super();
		this.description = STRINGS[14];
		this.bufferSize = 1024;
	}


	/** Decodes length-prefixed, XOR-masked strings from a packed literal into the target array */
	private static int decodeStrings(String[] target, int count, String packed, int firstLength, int seed)
	{
		// The first part has firstLength characters, and each later part is preceded by one
		// character giving its length. For example, with firstLength 7, characters 0 to 6 form the
		// first part, character 7 gives the next length L, and that part is read from position 8.
		// The method returns the index after the last entry written.
		int length = packed.length();
		int position = 0;
		int partLength = firstLength;
		while(true)
		{
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			// The mask index i restarts at zero for every part, so the same character in different
			// parts can decode differently.
			for(int i=0; i<chars.length; ++i) chars[i] = (char)(chars[i] ^ (seed ^ maskAt(i)));
			// Interning makes equal decoded strings share one instance.
			target[count++] = new String(chars).intern();
			position += partLength;
			if(position >= length) return count;
			partLength = packed.charAt(position);
			++position;
		}
	}


	/** Mask value for the given character position of an encoded string */
	private static int maskAt(int index)
	{
		// The mask repeats every seven positions, so index 7 gets the same value as index 0.
		switch(index % 7)
		{
			case 0: return 115;
			case 1: return 108;
			case 2: return 78;
			case 3: return 44;
			case 4: return 95;
			case 5: return 44;
			default: return 113;
		}
	}


	/**
	 * Leaves every field, including the counters and the database reference, unchanged.
	 */
	@Override
	protected void reset()
	{

	}


	protected boolean createSubDirectory()
	{
		try
		{
			// The resolved path is stored, and on failure the error state is set and false is
			// returned so that run stops.
			this.subDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[47]);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	protected boolean checkInputFile()
	{
		try
		{
			// The key must exist before it is read; a missing key fails without touching the Segy
			// instance.
			if(! this.parameters.string_exists(STRINGS[12]))
			{
				this.errorMessage = STRINGS[7];
				this.hasError = true;
				return false;
			}

			this.inputFileName = this.parameters.string_get(STRINGS[12]);
			this.segy.setFileName(this.inputFileName);

			if(! this.segy.isFileOK())
			{
				this.errorMessage = STRINGS[36];
				this.hasError = true;
				return false;
			}

			// The trace count is read only after the file has passed its check.
			this.totalTraceCount = this.segy.traceCount();
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	protected boolean checkOutputPath()
	{
		try
		{
			if(! this.parameters.string_exists(STRINGS[45]))
			{
				this.errorMessage = STRINGS[50];
				this.hasError = true;
				return false;
			}

			this.baseDirectory = this.parameters.string_get(STRINGS[45]);
			if(! Tools_FileSystem.exists_path(this.baseDirectory))
			{
				this.errorMessage = STRINGS[52];
				this.hasError = true;
				return false;
			}

			// Relies on outputName having been set by checkSuffix, so run must call checkSuffix
			// before this method.
			this.outputDirectory = this.baseDirectory + "" + this.outputName;
			// An existing directory is refused, so an import never writes into one that is already
			// there.
			if(Tools_FileSystem.exists_path(this.outputDirectory))
			{
				this.errorMessage = STRINGS[42];
				this.hasError = true;
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	protected boolean checkHeaderParameters()
	{
		try
		{
			if(! this.parameters.string_exists(STRINGS[43]))
			{
				this.errorMessage = STRINGS[15];
				this.hasError = true;
				return false;
			}

			this.dataType = this.parameters.string_get(STRINGS[43]);
			// The comparison ignores case; any other data type value is treated as pre-stack.
			this.postStack = this.dataType.equalsIgnoreCase(STRINGS[16]);

			if(! this.parameters.string_exists(STRINGS[40]))
			{
				this.errorMessage = STRINGS[20];
				this.hasError = true;
				return false;
			}

			String headerFileName = this.parameters.string_get(STRINGS[40]);
			this.segyDictionary.setOpenFileName(headerFileName);
			if(! this.segyDictionary.isFileNameValid())
			{
				this.errorMessage = STRINGS[18];
				this.hasError = true;
				return false;
			}

			// This validation depends on postStack, which is set above, so the two steps cannot be
			// swapped.
			if(! this.segyDictionary.isValidPostStack(this.postStack))
			{
				this.errorMessage = STRINGS[22];
				this.hasError = true;
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	protected boolean checkSuffix()
	{
		try
		{
			if(! this.parameters.string_exists(STRINGS[5]))
			{
				this.errorMessage = STRINGS[51];
				this.hasError = true;
				return false;
			}

			this.outputName = this.parameters.string_get(STRINGS[5]);

			// Names of length zero or one are rejected: "A" fails and "AB" passes.
			if(this.outputName.length() <= 1)
			{
				this.errorMessage = STRINGS[10];
				this.hasError = true;
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	@Override
	public boolean run(IProgressMonitor monitor) 
	{
		try
		{
			// extract parameter values
			if(! this.checkHeaderParameters()) return false;

			if(! this.checkInputFile()) return false;

			if(! this.checkSuffix()) return false;

			if(! this.checkOutputPath()) return false;

			// create the output directory and its sub-directory
			this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.baseDirectory, this.outputName);
			// Uses the outputDirectory returned just above, so it must follow directory creation.
			if(! this.createSubDirectory()) return false;

			try
			{
				// The geometry must be sized before importSegy, because importEnsemble adds
				// locations to it trace by trace.
				this.geometry.initialize(this.totalTraceCount);
				this.importSegy(this.segy, monitor);

				// compute geometry
				if(this.postStack) this.geometry.compute();
			}      
			catch(Exception e) { throw wrapException(e); }

			// A cancelled run deletes the whole output directory, so no partial import is left on
			// disk.
			if(this.cancelled)
			{
				Tools_FileSystem.deletePathIfExists(this.outputDirectory);
				this.errorMessage = STRINGS[35];
				this.hasError = true;
				return false;
			}

			monitor.setMessage_Level1(STRINGS[38]);

			// save geometry
			if(this.postStack)
			{
				String geometryPath = this.outputDirectory + "" + STRINGS[31];
				this.geometry.save(geometryPath);
			}

			// point the header dictionary at the header file in the output directory
			String headerPath = this.outputDirectory + "" + STRINGS[48] + Segy_Dictionary.FILE_EXTENSION;
			// Points the dictionary at a path inside the output directory; the same path is
			// recorded in the parameter tree below.
			this.segyDictionary.setFileName(headerPath);

			// save the parameter tree for the newly created directory
			ParameterTree newParameters = new ParameterTree();
			Date now = new Date();
			String date = now.toString();
			// Stores writtenTraceCount rather than totalTraceCount, so the count covers only
			// ensembles that were inserted without an exception.
			newParameters.long_put(STRINGS[17], this.writtenTraceCount);        // number of traces
			newParameters.string_put(STRINGS[11], STRINGS[25]);
			newParameters.string_put(STRINGS[30], headerPath);           // header file path 
			newParameters.string_put(STRINGS[49], date);                 // creation date
			newParameters.string_put(STRINGS[33], this.dataType);               // seismic data type
			newParameters.string_put(STRINGS[12], this.inputFileName);               // input file name
			newParameters.int_put(STRINGS[34], this.segy.samplesPerTrace());          // samples per trace
			newParameters.double_put(STRINGS[32], this.segy.sampleInterval());     // sample interval

			String parPath = this.outputDirectory + "" + STRINGS[19];
			newParameters.save(parPath);

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
			return false;
		}
	}


	protected void importEnsemble(long traceIndexStart, Ensemble ensemble)
	{
		try
		{
			// set the trace indices and sequence number
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[37], STRINGS[21], 0, traceIndexStart, 1);
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[37], STRINGS[0], 0, this.sequenceNumber, 1);
			// Advancing by the trace count keeps numbering continuous: after a 2000-trace block
			// the counter goes from 1 to 2001.
			this.sequenceNumber += (long)ensemble.traceCount();

			// create/open database 
			try
			{
				// Only the first call creates the table, and it takes its columns from the first
				// ensemble's headers; later ensembles reuse that table.
				if(this.database == null)
				{
					try 
					{ 
						// create a sample table
						this.table = Tools_Ensemble.createEmptyTable(ensemble, STRINGS[37]);

						// create the database directory
						this.tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[29]);

						// specify the database path
						this.tablePath = this.tableDirectory + "" + STRINGS[26];

						// create the database access instance
						this.database = TableCopier.createDefaultAccessor(false, this.tablePath);

						// create the database table
						this.database.createTable(this.table);

						// create indexes for the underlying database table
						if(this.postStack)
						{
							// Post-stack tables get two indexes and pre-stack tables get one.
							this.database.createIndex(STRINGS[37], STRINGS[41]);
							this.database.createIndex(STRINGS[37], STRINGS[23]);
						}
						else this.database.createIndex(STRINGS[37], STRINGS[13]);
						
					}
					catch (Exception e) { throw wrapException(e); }
				}
			}
			catch (Exception e) 
			{ 
				throw wrapException(e); 
			}

			// copy the ensemble into the table
			this.table.populateFromEnsemble(ensemble);

			// insert ensemble into the database
			this.database.insert(this.table, 0);

			// create a Line/Trace - X/Y Location mapping of the seismic grid
			if(this.postStack)
			{
				// The column indices are looked up again for each ensemble, from that ensemble's
				// dictionary.
				EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
				int xColumnIndex = headerDictionary.getEntryIndex(STRINGS[37], STRINGS[4]);
				int yColumnIndex = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[28]);
				int lineColumnIndex = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[8]);
				int traceColumnIndex = ensemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[39]);

				for(int t=0; t<ensemble.traceCount(); ++t)
				{
					Column_Abstract header = ensemble.trace(t).header();
					double x = header.getDouble(xColumnIndex);
					double y = header.getDouble(yColumnIndex);
					int line = header.getInt(lineColumnIndex);
					int trace = header.getInt(traceColumnIndex);
					// Each trace adds one location to the geometry.
					try { this.geometry.addLocation(line, trace, x, y); }
					catch (Exception e) { throw wrapException(e); }
				}
			}
			// Reached only when the insert and the geometry step have both succeeded, so a failed
			// block is not counted as written.
			this.writtenTraceCount += (long)ensemble.traceCount();
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so importSegy carries on with the next block.
			ExceptionMonitor.add(e);
		}  
	}


	protected void importSegy(Segy segySource, IProgressMonitor monitor)
	{
		try
		{
			// Returns at once if a cancel arrived before the import started.
			if(this.cancelled) return;

			double percentDone = 0;
			// Attaching the dictionary here makes populateEnsemble use these header definitions.
			this.segy.setSegyDictionary(this.segyDictionary);

			// create an ensemble which is reused for processing 
			try { Ensemble ensemble = new Ensemble();

			try
			{
				this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
				// Adds one Int entry on top of the entries prepared from the SEG-Y dictionary.
				ensemble.dictionary().addEntry(STRINGS[24], STRINGS[9], DataType.Int);

				int traceIndex = 0;  // index of the first trace in the current block
				// The block size is fixed at 2000 traces, so the second block requests indices
				// 2000 to 3999.
				int traceCount = 2000;  // number of traces per read
				long[] traceIndices = new long[traceCount];
				int binaryBytesPerTrace = segySource.bytesPerTrace();
				// The buffer holds one full block: bytes per trace times 2000.
				int sampleByteCount =  (binaryBytesPerTrace * traceCount);
				ByteBuffer bytes = ByteBuffer_Shared.buffer(0, sampleByteCount);

				// set the endian
				bytes.order(segySource.binaryHeader().byteOrder);

				RandomAccessFile inputAccess = new RandomAccessFile(segySource.fileName(), "");

				// Cancellation is checked once per block, so a cancel takes effect only after the
				// current block has finished.
				while((traceIndex < segySource.traceCount()) && (!this.cancelled))
				{
					try 
					{ 
						// calculate trace indices
						for(int i=0; i< traceCount; ++i) traceIndices[i] = (i + traceIndex);

						// clear traces from the ensemble
						ensemble.clearTraces(false);

						// read in the trace data and format it into Ensemble format
						segySource.populateEnsemble(ensemble, traceIndices, traceCount, true, true);

						// compute maximum amplitude for each seismic header in ensemble
						Tools_Ensemble.computeMaximumAmplitude(ensemble, STRINGS[46]);

						// compute average amplitude for each seismic header in ensemble
						Tools_Ensemble.computeAverageAmplitude(ensemble, STRINGS[3]);

						// import into database
						this.importEnsemble(traceIndex, ensemble);

						// Uses the ensemble's real trace count, which can be smaller than 2000 in
						// the last block.
						this.readTraceCount += (long)ensemble.traceCount();
					} 
					catch (Exception e) { throw wrapException(e); }

					monitor.setMessage_Level1(String.format(STRINGS[2], this.readTraceCount));
					// Percent done: after 3000 of 6000 traces have been read, this gives 50.0.
					percentDone = (100.0 * this.readTraceCount) / totalTraceCount;
					monitor.setPercentDone(percentDone);

					// Advances by the full block size whether or not the block held 2000 traces.
					traceIndex += traceCount;
				}

				inputAccess.close(); 
			}
			catch (Exception e) { throw wrapException(e); }
			}
			catch (Exception e) { throw wrapException(e); }

			// Prints the final read count once the loop has ended.
			System.out.println(String.format(STRINGS[1], this.readTraceCount));
			System.gc();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}  
	}
/**
 * Returns the exception it is given unchanged, so every catch that throws its result rethrows the
 * original exception.
 */
private static Exception wrapException(Exception e)
{
	return e;
}

}
