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
import com.BrasaLin.Geometry.GeometryModel;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;

import java.util.Date;

public class SegyImport extends ActionBase
{
	/// Decoded string table
	private static final String[] STRINGS;

	static
	{
		String[] decoded = new String[53];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 88;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 20;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 58;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 88;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}

			// Continue with the second encoded block
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			key = 49;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	/// Base directory where output geometry and database are to be created
	protected String m_baseDirectory = "";

	/// Output name, must uniquely specify output subdirectory
	protected String m_outputName = "";

	/// Output subdirectory where geometry file and database are to be created
	protected String m_outputDirectory = "";

	/// Subdirectory created inside the output directory
	protected String m_subDirectory = "";

	/// Description of the stack type; post-stack or pre-stack
	protected String m_stackType = STRINGS[38];

	/// True if post stack flag; false if pre-stack
	protected boolean m_isPostStack = true;

	/// Name of Segy file being imported
	protected String m_segyFileName;

	/// Segy used to verify the file name, extract dimensions (trace count) and sequentially read the data
	protected Segy m_segy = new Segy();

	/// Total trace count in the Segy file
	protected long m_traceCount = 0;

	/// Number of traces successfully imported
	protected long m_tracesProcessed = 0;

	/// Dictionary describing the SEG-Y header fields
	protected Segy_Dictionary m_segyDictionary = new Segy_Dictionary();

	/// Geometry model, filled when m_isPostStack is true
	protected GeometryModel m_geometry = new GeometryModel();

	/// Total number of traces successfully stored
	protected long m_tracesStored = 0;

	/// Directory where the database is stored
	protected String m_tableDirectory;

	/// Fully qualified path to the database
	protected String m_tablePath;

	/// Database instance
	protected Database m_database;

	/// Table instance used to define the database table
	protected Table_Abstract m_table;

	/// Next ordinal index assigned to imported traces
	protected long m_nextTraceIndex = 1;

	/**
	 * Empty constructor
	 */
	public SegyImport()
	{
		super();
		m_name = STRINGS[20];
		m_size = 1024;
	}

	/**
	 * Nothing to initialize
	 */
	@Override
	protected void initialize()
	{
	}

	/**
	 * Create the output subdirectory where database and geometry files will be created
	 * 
	 * @return True if the directory was successfully created, false if an error occurred
	 */
	protected boolean createOutputSubDirectory()
	{
		try
		{
			m_subDirectory = Tools_FileSystem.confirmSubDirectoryExists(m_outputDirectory, STRINGS[24]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			m_errorMessage = e.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * Verify that a Segy file name was supplied and the file can be opened; cache its trace count
	 * 
	 * @return True if the specified file is valid
	 */
	protected boolean validateSegyFile()
	{
		try
		{
			// Verify that the user supplied a file name
			if (!m_parameters.string_exists(STRINGS[35]))
			{
				m_errorMessage = STRINGS[16];
				m_hasError = true;
				return false;
			}

			// Verify that the file can be opened and the dimensions successfully determined
			m_segyFileName = m_parameters.string_get(STRINGS[51]);
			m_segy.setFileName(m_segyFileName);
			if (!m_segy.isFileOK())
			{
				m_errorMessage = STRINGS[5];
				m_hasError = true;
				return false;
			}
			else
			{
				m_traceCount = m_segy.traceCount();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			m_errorMessage = e.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * Verify that the base and output results directories were correctly specified
	 * 
	 * @return Return true if the base directory exists and the output directory does not
	 */
	protected boolean validateDirectories()
	{
		try
		{
			// Verify that the user supplied an output directory
			if (!m_parameters.string_exists(STRINGS[13]))
			{
				m_errorMessage = STRINGS[39];
				m_hasError = true;
				return false;
			}

			// Verify that the base directory exists
			m_baseDirectory = m_parameters.string_get(STRINGS[48]);
			if (!Tools_FileSystem.exists_path(m_baseDirectory))
			{
				// set message for parent dialog
				m_errorMessage = STRINGS[10];
				m_hasError = true;
				return false;
			}

			// Verify that the output directory does not exist
			m_outputDirectory = m_baseDirectory + "" + m_outputName;
			if (Tools_FileSystem.exists_path(m_outputDirectory))
			{
				m_errorMessage = STRINGS[44];
				m_hasError = true;
				return false;
			}
		}
		catch (Exception x)
		{
			ExceptionMonitor.add(x);
			m_errorMessage = x.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * @return Return true if all values in the Segy Dictionary are valid, or false if any is
	 *         inconsistent or otherwise invalid
	 */
	protected boolean validateDictionary()
	{
		try
		{
			// Verify that the user defined whether the Segy file is pre or post stack
			if (!m_parameters.string_exists(STRINGS[40]))
			{
				m_errorMessage = STRINGS[52];
				m_hasError = true;
				return false;
			}
			m_stackType = m_parameters.string_get(STRINGS[40]);
			m_isPostStack = m_stackType.equalsIgnoreCase(STRINGS[7]);

			// Verify that the dictionary input file name exists
			String dictionaryName;
			if (!m_parameters.string_exists(STRINGS[33]))
			{
				m_errorMessage = STRINGS[29];
				m_hasError = true;
				return false;
			}
			dictionaryName = m_parameters.string_get(STRINGS[33]);

			// Verify that the file name is valid and can be read
			m_segyDictionary.setOpenFileName(dictionaryName);
			if (!m_segyDictionary.isFileNameValid())
			{
				m_errorMessage = STRINGS[12];
				m_hasError = true;
				return false;
			}

			// Verify that the post stack settings are valid
			if (!m_segyDictionary.isValidPostStack(m_isPostStack))
			{
				m_errorMessage = STRINGS[2];
				m_hasError = true;
				return false;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			m_errorMessage = e.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * @return Return true if an output name with more than one character was supplied
	 */
	protected boolean validateOutputName()
	{
		try
		{
			// Verify that the user supplied an output name
			if (!m_parameters.string_exists(STRINGS[30]))
			{
				m_errorMessage = STRINGS[14];
				m_hasError = true;
				return false;
			}
			m_outputName = m_parameters.string_get(STRINGS[17]);

			// Verify that the name has some text
			if (m_outputName.length() > 1)
			{
				// Passed validation
			}
			else
			{
				m_errorMessage = STRINGS[6];
				m_hasError = true;
				return false;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			m_errorMessage = e.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * Execute the import in a sequential loop over the input file, importing batches of traces
	 * 
	 * @param monitor
	 *            Progress monitor used to display messages as execution proceeds
	 */
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			// Verify that all input parameters are present and complete.
			// Validation messages are supplied inside...
			if (!validateDictionary())
			{
				return false;
			}
			if (!validateSegyFile())
			{
				return false;
			}
			if (!validateOutputName())
			{
				return false;
			}
			if (!validateDirectories())
			{
				return false;
			}

			// Confirm the output directory exists; create if necessary
			m_outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(m_baseDirectory, m_outputName);

			// Create the output subdirectory, must do this prior to importTraces()
			if (!createOutputSubDirectory())
			{
				return false;
			}

			// Import the traces; the geometry is only finished for post-stack data
			try
			{
				m_geometry.setTraceCount(m_traceCount);
				importTraces(m_segy, monitor);

				if (m_isPostStack)
				{
					m_geometry.finish();
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			// Make sure the segy file import process wasn't terminated
			if (f_cancelled)
			{
				Tools_FileSystem.deletePathIfExists(m_outputDirectory);
				m_errorMessage = STRINGS[32];
				m_hasError = true;
				return false;
			}

			monitor.setMessage_Level1(STRINGS[11]);

			// Save the geometry to a binary file in the output directory
			if (m_isPostStack)
			{
				String geometryFileName = m_outputDirectory + "" + STRINGS[4];
				m_geometry.save(geometryFileName);
			}

			// Set the output file name of the segy dictionary
			String dictionaryName = m_outputDirectory + "" + STRINGS[36] + Segy_Dictionary.EXTENSION;
			m_segyDictionary.setFileName(dictionaryName);

			// Save the parameter tree used to define the output element
			ParameterTree parameterTree;
			parameterTree = new ParameterTree();
			Date date = new Date();
			String sDate = date.toString();

			parameterTree.long_put(STRINGS[26], m_tracesStored);
			parameterTree.string_put(STRINGS[9], STRINGS[51]);
			parameterTree.string_put(STRINGS[49], dictionaryName);
			parameterTree.string_put(STRINGS[21], sDate);
			parameterTree.string_put(STRINGS[45], m_stackType);
			parameterTree.string_put(STRINGS[51], m_segyFileName);
			parameterTree.int_put(STRINGS[22], m_segy.samplesPerTrace());
			parameterTree.double_put(STRINGS[37], m_segy.sampleInterval());

			String fileName = m_outputDirectory + "" + STRINGS[23];
			parameterTree.save(fileName);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			m_errorMessage = e.getMessage();
			m_hasError = true;
			return false;
		}

		return true;
	}

	/**
	 * Process one block of traces
	 * 
	 * @param currentTraceOffset
	 *            the first trace index in the group being imported
	 * 
	 * @param ensemble
	 *            Traces to be imported into the database
	 */
	protected void importEnsemble(long currentTraceOffset, Ensemble ensemble)
	{
		try
		{
			// Populate the source trace index
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[18], STRINGS[31], 0, currentTraceOffset, 1L);
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[8], STRINGS[0], 0, m_nextTraceIndex, 1L);
			m_nextTraceIndex += ensemble.traceCount();

			if (m_database == null)
			{
				try
				{
					// Create the ensemble table based on the input data of the current Segy file ensemble
					m_table = Tools_Ensemble.createEmptyTable(ensemble, STRINGS[8]);
					m_tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(m_outputDirectory, STRINGS[1]);
					m_tablePath = m_tableDirectory + "" + STRINGS[27];
					m_database = JdbcTools.createDefault(false, m_tablePath);

					// Create the database table
					m_database.createTable(m_table);

					// Add indexes to the table
					if (m_isPostStack)
					{
						m_database.createIndex(STRINGS[8], STRINGS[25]);
						m_database.createIndex(STRINGS[8], STRINGS[43]);
					}
					else
					{
						m_database.createIndex(STRINGS[8], STRINGS[50]);
					}
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}
			}

			// Populate the database table from the ensemble
			m_table.populateFromEnsemble(ensemble);

			// Store traces in the database
			m_database.insert(m_table, 0);

			// Add the trace locations to the geometry
			if (m_isPostStack)
			{
				// Fetch the header indices for the trace values
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();

				int shotEastingKey = dictionary.getEntryIndex(STRINGS[8], STRINGS[47]);
				int shotNorthingKey = ensemble.dictionary().getEntryIndex(STRINGS[8], STRINGS[15]);
				int shotIndexKey = ensemble.dictionary().getEntryIndex(STRINGS[8], STRINGS[34]);
				int shotOffsetKey = ensemble.dictionary().getEntryIndex(STRINGS[8], STRINGS[19]);

				for (int i = 0; i < ensemble.traceCount(); i++)
				{
					Column_Abstract header = ensemble.trace(i).header();
					double easting = header.getDouble(shotEastingKey);
					double northing = header.getDouble(shotNorthingKey);
					int shotIndex = header.getInt(shotIndexKey);
					int traceIndex = header.getInt(shotOffsetKey);

					try
					{
						// Add the trace location to the geometry
						m_geometry.addTrace(shotIndex, traceIndex, easting, northing);
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
				}
			}

			// Count the stored traces
			m_tracesStored += ensemble.traceCount();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Import the Segy file in blocks of traces, calculate maximum and average amplitudes and
	 * add the traces to the database
	 * 
	 * @param file
	 *            Segy file being imported
	 * 
	 * @param monitor
	 *            Progress monitor used to display messages as execution proceeds
	 */
	protected void importTraces(Segy file, IProgressMonitor monitor)
	{
		try
		{
			if (f_cancelled)
			{
				return;
			}

			m_segy.setSegyDictionary(m_segyDictionary);

			// Prepare the ensemble header dictionary and add an integer header field
			Ensemble ensemble = new Ensemble();
			m_segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			ensemble.dictionary().addEntry(STRINGS[8], STRINGS[46], DataType.Int);

			// Index of the first trace in the current block
			int currentPosition = 0;

			// Define the max-number of traces to read at one time
			int bufferTraceCount = 2000;

			// Trace indices of the current block
			long[] traceIndices = new long[bufferTraceCount];

			// Allocate a buffer large enough to hold one block of traces
			int bufferSize = file.bytesPerTrace() * bufferTraceCount;
			java.nio.ByteBuffer inBuffer = ByteBuffer_Shared.buffer(0, bufferSize);
			inBuffer.order(file.binaryHeader().byteOrder);

			// Open the Segy file
			java.io.RandomAccessFile inStream = new java.io.RandomAccessFile(file.fileName(), "");

			// Loop over the data in blocks of bufferTraceCount traces
			while (currentPosition < file.traceCount())
			{
				if (f_cancelled)
				{
					break;
				}

				try
				{
					// Initialize the trace indices to read
					for (int i = 0; i < bufferTraceCount; i++)
					{
						traceIndices[i] = currentPosition + i;
					}

					ensemble.clearTraces(false);

					// Import the traces in the current block
					file.populateEnsemble(ensemble, traceIndices, bufferTraceCount, true, true);
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}

				try
				{
					// Cache the maximum and average trace values as ensemble header values
					Tools_Ensemble.computeMaximumAmplitude(ensemble, STRINGS[28]);
					Tools_Ensemble.computeAverageAmplitude(ensemble, STRINGS[41]);

					// Store the traces in the database and the locations in the geometry
					importEnsemble(currentPosition, ensemble);

					// Output progress to the display
					m_tracesProcessed += ensemble.traceCount();

					String message = String.format(STRINGS[3], m_tracesProcessed);
					monitor.setMessage_Level1(message);
					double percent = 100.0 * m_tracesProcessed / m_traceCount;
					monitor.setPercentDone(percent);
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}

				// Increment the starting trace position
				currentPosition += bufferTraceCount;
			}

			// Close the Segy file
			inStream.close();

			// Print termination message
			System.out.println(String.format(STRINGS[42], m_tracesProcessed));

			System.gc();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}
}
