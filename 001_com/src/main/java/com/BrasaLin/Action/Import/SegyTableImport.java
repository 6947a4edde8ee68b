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
import com.BrasaLin.Geometry.GeometryCollector;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

public class SegyTableImport extends ActionBase
{
	private static final String[] STRINGS;
	
	// Decodes the string table used by this class
	static
	{
		int[] mask = { 35, 115, 119, 108, 85, 13, 63 };
		String[] decoded = new String[56];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int key = 104;
		int partLength = '\u0004';
		int position = -1;
		boolean lastSegment = false;
		
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
			
			decoded[count++] = new String(chars).intern();
			
			position += partLength;
			if (position < length)
			{
				partLength = encoded.charAt(position);
				continue;
			}
			
			if (lastSegment)
				break;
			
			encoded = "";
			length = encoded.length();
			partLength = '!';
			position = -1;
			key = 22;
			lastSegment = true;
		}
		
		STRINGS = decoded;
	}
	
	protected String baseDirectory = "";
	protected String subDirectoryName = "";
	protected String outputDirectory = "";
	protected String subDirectory = "";
	
	protected String stackType = STRINGS[21];
	protected boolean isPostStack = true;
	
	protected String inputFileName;
	protected Segy segy = new Segy();
	
	protected long totalTraces = 0;
	protected long tracesWritten = 0;
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	protected GeometryCollector geometry = new GeometryCollector();
	
	protected long traceCounter = 0;
	
	protected String tableDirectory;
	protected String databasePath;
	
	protected DatabaseConnection tableWriter;
	protected Table_Abstract table;
	protected long nextSequence = 1;
	
	public SegyTableImport()
	{
		actionName = STRINGS[13];
		bufferSize = 1024;
	}
	
	@Override
	protected void reset()
	{		
	}
	
	protected boolean createOutputDirectory()
	{
		try
		{
			subDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[38]);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // createOutputDirectory
	
	protected boolean checkInputFile()
	{
		try
		{
			// An input file is required
			if (!parameters.string_exists(STRINGS[0]))
			{
				errorMessage = STRINGS[42];
				hasError = true;
				return false;
			}
			
			inputFileName = parameters.string_get(STRINGS[0]);
			segy.setFileName(inputFileName);
			
			if (!segy.isFileOK())
			{
				errorMessage = STRINGS[24];
				hasError = true;
				return false;
			}
			
			totalTraces = segy.traceCount();
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // checkInputFile
	
	protected boolean checkOutputPaths()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[43]))
			{
				errorMessage = STRINGS[37];
				hasError = true;
				return false;
			}
			
			baseDirectory = parameters.string_get(STRINGS[9]);
			if (!Tools_FileSystem.exists_path(baseDirectory))
			{
				errorMessage = STRINGS[19];
				hasError = true;
				return false;
			}
			
			outputDirectory = baseDirectory + "" + subDirectoryName;
			
			// There MUST NOT already be a sub directory with the same name
			if (Tools_FileSystem.exists_path(outputDirectory))
			{
				errorMessage = STRINGS[20];
				hasError = true;
				return false;
			}
			
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // checkOutputPaths
	
	protected boolean checkSettings()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[17]))
			{
				errorMessage = STRINGS[44];
				hasError = true;
				return false;
			}
			
			stackType = parameters.string_get(STRINGS[17]);
			isPostStack = stackType.equalsIgnoreCase(STRINGS[12]);
			
			if (!parameters.string_exists(STRINGS[4]))
			{
				errorMessage = STRINGS[45];
				hasError = true;
				return false;
			}
			
			String fileName = parameters.string_get(STRINGS[4]);
			segyDictionary.setOpenFileName(fileName);
			
			if (!segyDictionary.isFileNameValid())
			{
				errorMessage = STRINGS[35];
				hasError = true;
				return false;
			}
			
			if (!segyDictionary.isValidPostStack(this.isPostStack))
			{
				errorMessage = STRINGS[54];
				hasError = true;
				return false;
			}
			
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // checkSettings
	
	protected boolean checkSubDirectoryName()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[52]))
			{
				errorMessage = STRINGS[3];
				hasError = true;
				return false;
			}
			
			subDirectoryName = parameters.string_get(STRINGS[18]);
			if (subDirectoryName.length() < 2)
			{
				errorMessage = STRINGS[5];
				hasError = true;
				return false;
			}
			
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // checkSubDirectoryName
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			// Settings
			if (!checkSettings())
				return false;
			
			// Input file
			if (!checkInputFile())
				return false;
			
			// Sub Directory Name
			if (!checkSubDirectoryName())
				return false;
			
			// Paths
			if (!checkOutputPaths())
				return false;
			
			// Create output directory
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(baseDirectory, subDirectoryName);
			if (!createOutputDirectory())
				return false;
			
			try
			{								
				geometry.initialize(totalTraces);
				
				// Process file
				processSegy(segy, monitor);
				
				if (isPostStack)
					geometry.finish();						
			}
			catch (Exception caught)
			{
				throw caught;
			}
						
			// Cancelled: remove the partial output
			if (cancelled)
			{
				Tools_FileSystem.deletePathIfExists(this.outputDirectory);
				errorMessage = STRINGS[29];
				hasError = true;
				return false;
			}
			
			// Write geometry
			
			monitor.setMessage_Level1(STRINGS[46]);
			
			if (isPostStack)
			{
				String geometryPath = this.outputDirectory + STRINGS[47];
				geometry.save(geometryPath);
			}
			
			String dictionaryPath = this.outputDirectory + STRINGS[40] + Segy_Dictionary.defaultFileName;
			
			segyDictionary.setFileName(dictionaryPath);
			
			// Write Segy Parameter File ...................
			ParameterTree Parameters = new ParameterTree();
			Date date = new Date();
			String dateString = date.toString();
			
			Parameters.long_put(STRINGS[11], traceCounter);
			Parameters.string_put(STRINGS[26], STRINGS[6]);
			Parameters.string_put(STRINGS[16], STRINGS[49]);
			Parameters.string_put(STRINGS[2], dictionaryPath);
			Parameters.string_put(STRINGS[55], dateString);
			Parameters.string_put(STRINGS[27], this.stackType);
			Parameters.string_put(STRINGS[0], inputFileName);
			Parameters.int_put(STRINGS[53], segy.samplesPerTrace());
			Parameters.double_put(STRINGS[25], segy.sampleInterval());
						
			String segyParametersPath = this.outputDirectory + STRINGS[22];
			Parameters.save(segyParametersPath);
			
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		
	} // execute
		
	protected void writeEnsemble(long firstTrace, Ensemble ensemble)
	{
		try
		{
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[8], STRINGS[30], 0, firstTrace, 1L);
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[33], STRINGS[36], 0, this.nextSequence, 1L);
			
			nextSequence += ensemble.traceCount();
			
			if (tableWriter == null)
			{
				table = Tools_Ensemble.createEmptyTable(ensemble, STRINGS[33]);
				
				tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[14]);
				databasePath = tableDirectory + STRINGS[51];
				tableWriter = JdbcExportHelper.createSource(STRINGS[1], false, databasePath);
				tableWriter.createTable(table);
				
				if (isPostStack)
				{
					tableWriter.createIndex(STRINGS[33], STRINGS[34]);
					tableWriter.createIndex(STRINGS[33], STRINGS[50]);
				}
				else
					tableWriter.createIndex(STRINGS[33], STRINGS[41]);
			}
		
			table.populateFromEnsemble(ensemble);
			tableWriter.insertRows(table, 0);
						
			if (isPostStack)
			{
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			
				int xIndex = dictionary.getEntryIndex(STRINGS[33], STRINGS[39]);
				int yIndex = ensemble.dictionary().getEntryIndex(STRINGS[33], STRINGS[15]);
				int columnIndex = ensemble.dictionary().getEntryIndex(STRINGS[33], STRINGS[32]);
				int rowIndex = ensemble.dictionary().getEntryIndex(STRINGS[33], STRINGS[23]);
				
				for (int i = 0; i < ensemble.traceCount(); i++)
				{
					Column_Abstract c = ensemble.trace(i).header();
					double x = c.getDouble(xIndex);
					double y = c.getDouble(yIndex);
					int columnValue = c.getInt(columnIndex);
					int rowValue = c.getInt(rowIndex);
					
					try
					{
						geometry.addPoint(columnValue, rowValue, x, y);
					}
					catch (Exception err)
					{
						throw err;
					}
				}
			}
			
			traceCounter += ensemble.traceCount();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
	} // writeEnsemble
	
	protected void processSegy(Segy sgy, IProgressMonitor monitor)
	{
		try
		{
			if (cancelled)
				return;
		
			segy.setSegyDictionary(this.segyDictionary);
			
			// Assign ensemble Header Dictionary from the Segy dictionary
			Ensemble ensemble = new Ensemble();
			segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
									
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			dictionary.addEntry(STRINGS[33], STRINGS[48], DataType.Int);
			
			int startTrace = 0;
			int traceCount = 2000;
					
			long[] traces = new long[traceCount];
			
			int totalSamples = sgy.bytesPerTrace() * traceCount;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, totalSamples);
			buffer.order(sgy.binaryHeader().byteOrder);
			
			RandomAccessFile inputFile = new RandomAccessFile(sgy.fileName(), "");
			
			while (startTrace < sgy.traceCount() && !cancelled)
			{					
				for (int i = 0; i < traceCount; i++)
				{
					try
					{
						traces[i] = i + startTrace;
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				
				ensemble.clearTraces(false);
				sgy.populateEnsemble(ensemble, traces, traceCount, true, true);
				Tools_Ensemble.computeMaximumAmplitude(ensemble, STRINGS[28]);
				Tools_Ensemble.computeAverageAmplitude(ensemble, STRINGS[31]);
				writeEnsemble(startTrace, ensemble);
				
				tracesWritten += ensemble.traceCount();
								
				String message = String.format(STRINGS[7], tracesWritten);
				monitor.setMessage_Level1(message);
				
				double percentDone = (100.0 * tracesWritten) / totalTraces;
				monitor.setPercentDone(percentDone);
				
				startTrace += traceCount;
			}
			
			inputFile.close();
			
			System.out.println(String.format(STRINGS[10], tracesWritten));
			System.gc();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
	} // processSegy
	
} // SegyTableImport
