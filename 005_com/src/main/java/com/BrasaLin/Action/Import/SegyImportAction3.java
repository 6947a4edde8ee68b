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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/** Imports a SEG-Y file into a new dataset directory which is created 
 * inside the user selected input directory.  Trace headers are stored
 * in a database, and a dictionary file name and a parameter tree file 
 * describing the imported data are written alongside.<br>
 * <br>
 * This action will fail if the given SEG-Y file is not readable, if the
 * given SEG-Y dictionary file is not readable, if the output directory 
 * already exists, or if one or more of the required parameters are 
 * not provided.
 */
public class SegyImportAction3 extends ActionBase
	{
	
	protected String inputDirectory                = "";
	protected String datasetName                   = "";
	protected String outputDirectory               = "";
	protected String segyDirectory                 = "";
	protected String byteOrder                     = strings[49];
	protected boolean postStack                    = true;
	protected String segyFileName;
	protected Segy segyFile                        = new Segy();
	protected long totalTraces                     = 0;
	protected long tracesProcessed                 = 0;
	protected Segy_Dictionary segyDictionary       = new Segy_Dictionary();
	protected Geometry geometry                    = new Geometry();
	protected long tracesStored                    = 0;
	protected String databaseDirectory;
	protected String databaseFilePath;
	protected Database database;
	protected Table_Abstract table;
	protected long nextSequence                    = 1; // next sequence number that will be stored
	
	/** construct object with default property values */
	public SegyImportAction3()
		{
		title               = strings[48];
		bufferSize          = 1024;
		}
	
	@Override
	protected void reset()
		{
		}
	
	protected boolean prepareDirectory()
		{
		try
			{
			segyDirectory = Tools_FileSystem.confirmSubDirectoryExists( outputDirectory, strings[52] );
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	/** open the SEG-Y file specified by the user
	 * 
	 * @return          true on success, false on failure
	 */
	protected boolean openSegyFile()
		{
		try
			{
			if ( parameters.string_exists( strings[27] ) == false )
				{
				errorMessage = strings[31];
				failed = true;
				return false;
				}
			segyFileName = parameters.string_get( strings[27] );
			segyFile.setFileName( segyFileName );
			if ( segyFile.isFileOK() == false )
				{
				errorMessage = strings[22];
				failed = true;
				return false;
				}
			totalTraces = segyFile.traceCount();
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	protected boolean validateOutputPaths()
		{
		try
			{
			if ( parameters.string_exists( strings[46] ) == false )
				{
				errorMessage = strings[26];
				failed = true;
				return false;
				}
			inputDirectory = parameters.string_get( strings[51] );
			
			if ( Tools_FileSystem.exists_path( inputDirectory ) == false )
				{
				errorMessage = strings[10];
				failed = true;
				return false;
				}
			
			outputDirectory = inputDirectory + "" + datasetName;
			if ( Tools_FileSystem.exists_path( outputDirectory ) == true )
				{
				errorMessage = strings[11];
				failed = true;
				return false;
				}
			
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	/** load SEG-Y dictionary parameters from action's parameter tree
	 * 
	 * @return         true on success, false on failure
	 */
	protected boolean loadDictionaryParameters()
		{
		try
			{
			// get byte order
			if ( parameters.string_exists( strings[0] ) == false )
				{
				errorMessage = strings[16];
				failed = true;
				return false;
				}
			byteOrder = parameters.string_get( strings[4] );
			
			// get post-stack flag
			postStack = byteOrder.equalsIgnoreCase( strings[45] );
			
			// get dictionary file path
			if ( parameters.string_exists( strings[24] ) == false )
				{
				errorMessage = strings[50];
				failed = true;
				return false;
				}
			String dictionaryFile = parameters.string_get( strings[7] );
			
			// check for dictionary file readability
			segyDictionary.setOpenFileName( dictionaryFile );
			if ( segyDictionary.isFileNameValid() == false )
				{
				errorMessage = strings[2];
				failed = true;
				return false;
				}
				
			// check post-stack flag against dictionary
			if ( ! segyDictionary.isValidPostStack( postStack ) )
				{
				errorMessage = strings[13];
				failed = true;
				return false;
				}
			
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	/** read dataset name from action's parameter tree 
	 * 
	 * @return          true if dataset name was able to be read successfully,
	 *                  false if an error occurred
	 */
	protected boolean readDatasetName()
		{
		try
			{
			if ( parameters.string_exists( strings[40] ) == false )
				{
				errorMessage = strings[12];
				failed = true;
				return false;
				}
			datasetName = parameters.string_get( strings[33] );
			if ( datasetName.length() <= 1 )
				{
				errorMessage = strings[34];
				failed = true;
				return false;
				}
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	/** perform the action
	 * 
	 * @param monitor         event notices are sent here
	 * @return                true if action executed without error, false if not
	*/
	@Override
	public boolean execute( IProgressMonitor monitor )
		{
		try
			{
			
			// load SEG-Y dictionary parameters from action's parameter tree
			if ( loadDictionaryParameters() == false )
				return false;
			
			// open SEG-Y file
			if ( openSegyFile() == false )
				return false;
			
			// read dataset name from action's parameter tree
			if ( readDatasetName() == false )
				return false;
			
			// validate paths are available
			if ( validateOutputPaths() == false )
				return false;
			
			// create output directory structure
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(inputDirectory, datasetName);
			if ( prepareDirectory() == false )
				return false;
			
			// import traces from SEG-Y file
			try
				{
				// prepare geometry for the expected number of traces
				geometry.initialize ( totalTraces );
				importTraces(segyFile, monitor);
				if ( postStack )
					geometry.finish();
				}
				catch ( Exception e )
					{
					throw( e );
					}
			
			if ( cancelled )
				{
				Tools_FileSystem.deletePathIfExists( outputDirectory );
				errorMessage = strings [ 15 ];
				failed = true;
				return false;
				}
			
			monitor.setMessage_Level1( strings[25] );
		
			// write mapping file
			if ( postStack )
				{
				String mappingPath = outputDirectory + "" + strings[39] ;
				geometry.write ( mappingPath ); 
				}
							
			// point the dictionary at its file inside the output directory
			String csvPath = outputDirectory + "" + strings[41] + Segy_Dictionary.h;
			segyDictionary.setFileName( csvPath );
			
			// write a parameter tree describing the imported data
			ParameterTree ensembleHeaders = new ParameterTree();
			Date now = new Date();
			String dateAsString = now.toString();
			ensembleHeaders.long_put(   strings [ 1 ], tracesStored );
			ensembleHeaders.string_put( strings [ 17 ], strings [ 14 ] );
			ensembleHeaders.string_put( strings [ 7 ], csvPath );
			ensembleHeaders.string_put( strings [ 29 ], dateAsString );
			ensembleHeaders.string_put( strings [ 4 ], byteOrder );
			ensembleHeaders.string_put( strings [ 27 ], segyFileName );
			ensembleHeaders.int_put(    strings [ 44 ], segyFile.samplesPerTrace() );
			ensembleHeaders.double_put( strings [ 36 ], segyFile.sampleInterval() );
			String dataDirectoryOnDisk = outputDirectory + "" + strings[19] ;
			ensembleHeaders.save( dataDirectoryOnDisk );
			
			return true;
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			errorMessage = e.getMessage();
			failed = true;
			return false;
			}
		}
	
	/** store the ensemble's headers in the database and, for post-stack
	 * data, add its traces to the geometry
	 * 
	 * @param firstTraceIndex   index of the ensemble's first trace in the SEG-Y file
	 * @param ensemble          ensemble to store
	 */
	protected void appendEnsemble( long firstTraceIndex, Ensemble ensemble )
		{
		try
			{
			// store trace index
			Tools_Ensemble.setHeaderLong( ensemble, strings[30], strings[21], 0, firstTraceIndex, 1 );
			
			// store sequence number
			Tools_Ensemble.setHeaderLong( ensemble, strings[23], strings[28], 0, nextSequence, 1 );
			nextSequence += ensemble.traceCount();
			
			if ( database == null )
				{	
				try 
					{
					// use ensemble to build component of table we'll store in database
					table = Tools_Ensemble.createEmptyTable( ensemble, strings[23] );
					
					// create database directory if it doesn't already exist
					databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[32]);
					databaseFilePath = databaseDirectory + "" + strings[9];
					
					database = JdbcTableTools.createDefaultSession( false, databaseFilePath );
					
					database.createTable( table );
					
					if ( postStack )
						{
						try
							{
							database.addIndex( strings[23], strings[43] );
							database.addIndex( strings[23], strings[5] );
							}
						catch ( Exception e )
							{
							throw( e );
							}
						}
					else
						{
						try
							{
							database.addIndex( strings[23], strings[47] );
							}
						catch ( Exception e )
							{
							throw( e );
							}
						}
					}
				catch ( Exception e )
					{
					throw( e );
					}
				}
			
			// add data from ensemble to our database table
			table.populateFromEnsemble ( ensemble );
			
			// store ensemble in database
			database.writeTable( table, 0 );
			
			// add ensemble to post-stack mapping structure
			if ( postStack )
				{
				EnsembleHeaderDictionary dic = ensemble.dictionary();
				String fam = strings[23];
				int xIndex = dic.getEntryIndex( fam, strings[35] );
				int yIndex = ensemble.dictionary().getEntryIndex( fam, strings[8] );
				int lineIndex = ensemble.dictionary().getEntryIndex( fam, strings[18] );
				int crosslineIndex = ensemble.dictionary().getEntryIndex( fam, strings[6] );
			
				for ( int trace = 0; trace < ensemble.traceCount(); trace++ )
					{
					Column_Abstract header = ensemble.trace( trace ).header();
					double x = header.getDouble( xIndex );
					double y = header.getDouble( yIndex );
					int lineNumber = header.getInt( lineIndex );
					int shotNumber = header.getInt( crosslineIndex );
					try
						{
						geometry.addTracePoint( lineNumber, shotNumber, x, y );
						}
					catch ( Exception e )
						{
						throw( e );
						}
					}
				}
					
			tracesStored += ensemble.traceCount();
			
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			}
		}
	
	/** read the traces of the input SEG-Y file in batches and store
	 * each batch through appendEnsemble
	 * 
	 * @param inputFile    file to read from
	 * @param monitor      progress feedback is sent here
	 */
	protected void importTraces( Segy inputFile, IProgressMonitor monitor )
		{
		try
			{
			if ( cancelled )
				return;
			
			// attach dictionary to the SEG-Y file
			segyFile.setSegyDictionary( segyDictionary );
			
			// create ensemble
			Ensemble ensemble = new Ensemble();
			segyDictionary.prepareSeismicHeaderDictionary( ensemble.dictionary() );
			
			// add an extra integer header entry
			ensemble.dictionary().addEntry ( strings[23], strings[42],  DataType.Int );
			
			// repeat until we've processed the whole file
			int traceIndex = 0;
			final int numberOfTracesToProcess = 2000; 
			long [] traceNumbers = new long[numberOfTracesToProcess];
			int bytesPerTrace = inputFile.bytesPerTrace();
			int bytesPerGulp = numberOfTracesToProcess * bytesPerTrace;
			ByteBuffer buffer = ByteBuffer_Shared.buffer( 0, bytesPerGulp );
			buffer.order( inputFile.binaryHeader().b );  // set the byte order
			RandomAccessFile raf = new RandomAccessFile( inputFile.fileName(), "" );
			
			while ( traceIndex < inputFile.traceCount() && ! cancelled )
				{
				// prepare array of trace indexes
				for ( int x = 0; x < numberOfTracesToProcess; x++ )
					{
					// we should be reading numberOfTracesToProcess traces each pass
					try
						{
						traceNumbers[ x ] = x + traceIndex;
						}
					catch ( Exception e )
						{
						throw( e );
						}
					}
				
				// populate ensemble from Segy
				ensemble.clearTraces( false );  // empty ensemble data for next round
				inputFile.populateEnsemble( ensemble,
						                traceNumbers,
						                numberOfTracesToProcess,
						                true,
						                true ); 
	
				// compute maximum amplitude trace header
				Tools_Ensemble.computeMaximumAmplitude( ensemble, strings[38] );
				
				// compute average amplitude trace header
				Tools_Ensemble.computeAverageAmplitude( ensemble, strings[37] );
				
				// update database
				appendEnsemble( traceIndex, ensemble );

				tracesProcessed += ensemble.traceCount();
					
				// emit a progress message
				String message = String.format( strings[20], tracesProcessed );
				monitor.setMessage_Level1( message );
				monitor.setPercentDone( 100.0 * tracesProcessed / totalTraces );
				
				// next gulp
				traceIndex += numberOfTracesToProcess;
				
				} // while more traces remain to process

			raf.close();

			System.out.println( String.format( strings[3], tracesProcessed ) );
					
			System.gc();
			
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add( e );
			}
		}

	private static final String[] strings = decode();

	/** decode the class's string table, stored in two encoded parts */
	private static String[] decode()
		{
		String[] result = new String[53];
		int result_index = 0;
		String s_encoded = "";
		int s_encoded_length = "".length();
		char decoded_chars_length = '\t';
		int key = 87;
		boolean second_part = false;
		int position = -1;
		while ( true )
			{
			position++;
			char[] chars = s_encoded.substring( position, position + decoded_chars_length
					).toCharArray();
			int n_decoded_chars = chars.length;
			for ( int i = 0; i < n_decoded_chars; i++ )
				chars[i] ^= key ^ ( i % 7 == 0 ? 0x62 : i % 7 == 1 ? 0x1C : i % 7 == 2 ? 0x68 :
						i % 7 == 3 ? 0x58 : i % 7 == 4 ? 0x33 : i % 7 == 5 ? 0x34 : 0x2F );
			String decoded_string = new String( chars ).intern();
			result[result_index++] = decoded_string;
			position += decoded_chars_length;
			if ( position < s_encoded_length )
				{
				decoded_chars_length = s_encoded.charAt( position );
				continue;
				}
			if ( second_part )
				return result;
			// switch to the second encoded part, which uses another key
			s_encoded = "";
			s_encoded_length = "".length();
			decoded_chars_length = '\n';
			key = 7;
			second_part = true;
			position = -1;
			}
		}

	}
