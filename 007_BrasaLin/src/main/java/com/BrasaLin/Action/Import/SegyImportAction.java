package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeWorker;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.Transform3D;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.RefractionWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Imports SEG-Y files into the huge trace table of the current project.
 */
public class SegyImportAction extends ActionBase
{
	/** True when the project parameters mark the import as post stack **/
	public boolean isPostStack = false;
	
	//- Attributes
	
	protected Table_Abstract shotTable;
	
	protected Table_Abstract receiverTable;
	
	protected TableParser shotParser;
	
	protected TableParser receiverParser;
	
	protected TraceTable_Huge_Wrapper traceTableWrapper;
	
	protected TraceTable_Huge traceTable;
	
	protected String projectFolder;
	
	/** List of SEG-Y files being imported **/
	protected ArrayList<String> segyFileNames;
	
	/** SEG-Y files being imported (ArrayList<Segy>) **/
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	
	protected Table_Abstract segyFileTable;
	
	protected Table_Abstract segyLocationTable;
	
	//- Column indices in the segyFileTable table
	
	/** Column index for sequence counter **/
	protected int fileIndexColumn = -1;
	
	/** Column index for file name column **/
	protected int fileNameColumn = -1;
	
	/** Column index for folder of file (table) **/
	protected int fileFolderColumn = -1;
	
	/** Column index for file name column in the segyLocation table **/
	protected int locationNameColumn = -1;
	
	/** Column index for file folder column in the segyLocation table **/
	protected int locationFolderColumn = -1;
	
	/** Sequence number (incremented as each file is opened) **/
	protected int sequenceCounter;
	
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	protected Grid3D_Conversion gridConversion;

	/** Total number of traces in all SEG-Y files **/
	protected long totalTraces = 0;
	
	protected long tracesProcessed = 0;
	
	protected long appendedTraces = 0;
	
	/** Maximum header value seen in the imported traces **/
	protected int maxHeaderValue = Integer.MIN_VALUE;
	
	/** Minimum header value seen in the imported traces **/
	protected int minHeaderValue = Integer.MAX_VALUE;

	/** Buffer for a single input trace **/
	protected float[] traceBuffer ;

	protected float[] interpolatedSamples ;

	/** Number of samples per input trace **/
	protected int sampleCount ;

	/** Sample interval of the input traces **/
	protected float inputSampleInterval ;
	
	/** Samples per trace **/
	protected int samplesPerTrace ;

	/** Sample interval of the compressed file **/
	protected float sampleInterval ;

	/** Duration of the output trace **/
	protected float traceDuration ;

	/** Initial size of the trace buffer **/
	protected int bufferSize ;

	/** Number of samples per trace after padding **/
	protected int paddedSampleCount ;

	/** Samples per block **/
	protected int samplesPerBlock = 10 ;

	/** Number of blocks **/
	protected int blockCount ;

	/** Bytes per block header (samplesPerBlock + 4) **/
	protected int bytesPerBlockHeader ;

	/** Bytes per trace (4 + blockCount * bytesPerBlockHeader) **/
	protected int bytesPerTrace ;
	
	/** Trace count of the trace table before this import (post stack only) **/
	protected long previousTraceCount ;
	
	protected AmplitudeWorker amplitudeWorker = new AmplitudeWorker();
	
	protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
	
	//-- Methods
	
	public SegyImportAction()
	{
		showProgress = true;
		title = decodedStrings[68];
		modal = false;
		dialogWidth = 512;
		closeWhenDone = true;
		repeatable = false;
	}

	/**
	 * Imports the SEG-Y file(s)
	 */
	@Override
	public boolean runImport(IProgressMonitor progressMonitor)
	{
		final RefractionProject project;

		try
		{
			//- Validate the SEG-Y dictionary file
			if(!validateSettings()) return(false);	//- sets this.errorMessage
			
			//- Load the SEG-Y file(s) and validate them
			//- This sets this.segyFiles (only includes valid files and non-duplicate File Name)
			if(!loadSegyFiles()) return(false);		//- sets this.errorMessage
			
			try {
				// process project specific settings
				isPostStack = RefractionProject.current().parameters().bool_get(decodedStrings[27],false);
				if(isPostStack==true) {
					previousTraceCount = RefractionProject.current().traceData().traceTable().rowCount() ;
				} //end if	
			} catch(Exception ex) {throw wrapException(ex);}
	
			
			try
			{
				//- Get reference to the current project
				project = RefractionProject.current();
				this.projectFolder = project.projectFolder;	
				
				//- Open the tables associated with the project
				//- sets this.shotTable, this.receiverTable,
				//	this.segyFileTable, this.traceTable, 
				if(!this.openTables()) return(false);
				
				//- Loop over each seg-y file and append traces to the trace table
				for(Segy segyFile : this.segyFiles) {
				try
				{
					if(!this.isCanceled) importFile(segyFile, progressMonitor);
				}
				catch(Exception ex) {throw wrapException(ex);}
				}//next segyFile
								
				//- Prepare to save the trace table changes
				traceTable.finishedAppending(null);
				
				// Recreate Project Indexers
				RefractionProject.current().refresh() ;
				RefractionProject.current().traceData().recreateIndexers() ;	
				
				//- Check if operation canceled
				if(this.isCanceled)
				{
					this.errorMessage = decodedStrings[84];
					hasError = true; 
					return false;
				}
								
				//- Save the database tables
				segyFileTable.saveToPath(com.BrasaLin.Refraction.RefractionProject.current().projectPath());
				
				segyLocationTable.saveToPath(com.BrasaLin.Refraction.RefractionProject.current().projectPath());
				
				//- Replace null values before saving so we can filter on them
				replaceNullValues(this.shotTable);
				
				replaceNullValues(this.receiverTable);
				
				//- Save tables changes to the database
				this.saveTables();
				
				//- Save parameters
				this.saveParameters();
			}
			catch(Exception ex) {throw wrapException(ex);}
			
			RefractionProject.current().setModified(false);
		
			//- Set default display parameters
			project.setDefaultDisplayParameters();
			
			//- If the survey uses geographic coordinates...
			if(project.usesGeographicCoordinates())
			{
				//- ...initalize the coordinate coverter
				project.initializeCoordinateConverter();
				
				//- Create the Transform3D
				Transform3D transform = new Transform3D();
				transform.setRotation(project.rotation);
				transform.setScale(project.scale);
				transform.setOrigin(project.originX, project.originY);
				
				//- Apply and save the transform
				project.applyTransform(transform);
								
			}//end if(project.usesGeographicCoordinates())
			
			new RefractionWindow(false, true);
			
			return(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return(false);
		}
		
	}//end runImport

	/**
	 * Opens the project tables used by the import and the trace table
	 * for appending.
	 * Sets the Table_Abstract attributes listed in Attributes section
	 */
	protected boolean openTables()
	{
		String tablePath;
		ParameterTree parameters;
		
		try
		{
			tablePath = com.BrasaLin.Refraction.RefractionProject.current().projectPath() +"";
			
			//-- Open and scan the file sequencing table
			try {
				segyFileTable = Table_Memory.readTable(tablePath, decodedStrings[41]) ;
				
				if(segyFileTable==null) 
					throw new Exception(decodedStrings[37]);
			} catch(Exception ex2) {throw wrapException(ex2);}
			
			sequenceCounter = 999 + segyFileTable.row_count();
			
			this.fileIndexColumn = segyFileTable.column_indexOfColumn(decodedStrings[85]);
			
			this.fileNameColumn = segyFileTable.column_indexOfColumn(decodedStrings[26]);
			
			this.fileFolderColumn = segyFileTable.column_indexOfColumn(decodedStrings[62]);
			
			//- Check for required columns
			if(this.fileIndexColumn < 0
				||this.fileNameColumn < 0
				||this.fileFolderColumn < 0)
			{
				throw new Exception(decodedStrings[69]);
				
			}//end if(columns are missing)
			
			
			//- Check for existance of the input file
			String inputProjectFile = decodedStrings[80];
			String inputFilePath = com.BrasaLin.Refraction.RefractionProject.current().projectPath() +"" + inputProjectFile;
			boolean fileExists = Tools_FileSystem.exists_file(inputFilePath);
			if(fileExists==false) throw new Exception(decodedStrings[66]);
			
			//- Open and scan the file location table
			try
			{
				segyLocationTable = Table_Memory.readTable(tablePath, decodedStrings[17]);
				this.locationNameColumn = this.segyLocationTable.column_indexOfColumn(decodedStrings[42]);
				this.locationFolderColumn = this.segyLocationTable.column_indexOfColumn(decodedStrings[71]);
			}
			catch(Exception ex2) {throw wrapException(ex2);}
					
			//- Get reference to the shot and station ID position tables
			this.shotTable = com.BrasaLin.Refraction.RefractionProject.current().shotTable();
			this.receiverTable = com.BrasaLin.Refraction.RefractionProject.current().receiverTable();
			
			//- Create parser for each position table
			this.shotParser = new TableParser(this.shotTable,false);
			this.receiverParser = new TableParser(this.receiverTable,false);
			
			parameters = new ParameterTree();
			tablePath = com.BrasaLin.Refraction.RefractionProject.current().projectPath() +"" + decodedStrings[11];
			parameters.read(tablePath);
			
			this.maxHeaderValue = parameters.int_get(decodedStrings[77], maxHeaderValue) ;
			this.minHeaderValue = parameters.int_get(decodedStrings[13], minHeaderValue) ;
	
			//- Get reference to the coordinate converter
			this.gridConversion = RefractionProject.current().gridConversion() ;
			
			//- Open the trace table
			tablePath = com.BrasaLin.Refraction.RefractionProject.current().projectPath()+ "" + decodedStrings[67];
			traceTable = new TraceTable_Huge(tablePath, decodedStrings[75]);
			traceTable.createAppender();
			traceTable.seekToEnd();
			
			return(true);
		}//end try
		catch(Exception ex2)
		{
			ExceptionMonitor.add(ex2);
			this.errorMessage = ex2.getMessage();
			hasError = true;
			return(false);
		}
		
	}//end openTables()

	
	/**
	 * Reads the list of SEG-Y file names (this.segyFileNames) and
	 * creates a Segy object for each valid file that is not
	 * already in the project (this.segyFiles).
	 */
	protected boolean loadSegyFiles()
	{
		
		try
		{
			//- Check for parameter indicating input SEGY file list
			if(!settings.stringList_exists(decodedStrings[35]))
			{
				this.errorMessage = decodedStrings[34];
				hasError = true;
				return(false);
				
			}//end if(the required parameter was not found)
			
			//- Copy the list of SEG-Y file names to process
			this.segyFileNames = this.settings.stringList_get(decodedStrings[35]);
			this.segyFiles.clear();
			
			//- Check that the list of files is not empty
			if(this.segyFileNames.size() < 1)
			{
				this.errorMessage = decodedStrings[90];
				hasError = true;
				return(false);
				
			}//end if(the parameter key exists but the list appears to be empty)
					
			//- Add a SEG-Y reader/parser for each file in the list
			for(String fullName : this.segyFileNames)
			{
				String baseName;
				boolean isDuplicate = false;	//- Assume no duplicate
				
				//- Trim the folder path and leave the file name + extension
				int lastBackslash = fullName.lastIndexOf("");
				baseName = fullName.substring(lastBackslash + 1, fullName.length());
				
				if(baseName.length() < 1) 
				{
					//- Remove the trailing character
					String trimmedName = fullName.substring(0,fullName.length() - 1);
					
					lastBackslash = fullName.lastIndexOf("");
					
					baseName = trimmedName.substring(lastBackslash, trimmedName.length());
				}
			
				//- Check that the file is not in the dataset already (not case sensitive)
				
				//- Compose path to the table
				String tablePath = RefractionProject.current().projectPath() + "";
				
				//- Open the table
				Table_Abstract table = Table_Memory.readTable(tablePath, decodedStrings[12]);
				
				//- Get index of the file name field
				int nameIndex = table.column_indexOfColumn(decodedStrings[42]);
	
				//- Scan the table
				for(int r=0; r < table.row_count(); ++r)
				{
					//- Get the file name for this row
					String fileOrSegName = table.getString(r, nameIndex);
					
					//- A matching name means this file is a duplicate
					isDuplicate = fileOrSegName.equalsIgnoreCase(baseName);
					
					//- Check if this is a duplicate
					if(isDuplicate == true)
					{
						break;
						
					}//end if(this is a duplicate)
					
				}//next row
				
				//- Create a SEG-Y parser for this file
				Segy segyFile = new Segy();
				
				try
				{
					//- Set the file name
					segyFile.setFileName(fullName);
	
					//- Validate the file name
					if(segyFile.isFileOK()==true)
					{

						//- If this file is NOT a duplicate
						if(isDuplicate==false)
						{
		
								//- Set the SegyDictionary reference
								segyFile.setSegyDictionary(this.segyDictionary);
								
								//- Add this SEG-Y reader/parser to the list
								this.segyFiles.add(segyFile);
								
								//- Accumulate the total number of traces
								this.totalTraces += segyFile.traceCount();
								
								
						}//end if(this file is not a duplicate)
	
					}//end if(this file appears to be valid)
				} catch (Exception ex) { throw wrapException(ex); }
				
			}//next file name (fullName)
			

			if(this.segyFiles.size() < 1)
			{
				this.errorMessage = decodedStrings[46];
				hasError = true;
				return(false);
				
			}//end if(no valid SEG-Y files were found)
			
			if(this.totalTraces < 1)
			{
				this.errorMessage = decodedStrings[60];
				hasError = true;
				return(false);
				
			}//end if(no traces were found)
			
			
			//- All done
			return(true);
		}//end try
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			hasError = true;
			return(false);
		}
	
	}//end loadSegyFiles()
		
	/**
	 * Validates the SEG-Y dictionary file named in the input settings
	 * @return False if the setting is missing, the file name is invalid
	 * or the dictionary is not a valid pre stack dictionary
	 */
	protected boolean validateSettings()
	{
		try
		{
			//- Check for filename
			if(!settings.string_exists(decodedStrings[56]))
			{
				this.errorMessage = decodedStrings[16];
				hasError = true;
				return(false);
				
			}//end if(the file name setting was not found)
		
			//- Check for filename
			String inputFile ;
			inputFile = settings.string_get(decodedStrings[82]);
			segyDictionary.setOpenFileName(inputFile);
			if(segyDictionary.isFileNameValid() == false)
			{
				this.errorMessage = decodedStrings[64];
				hasError = true;
				return(false);
			}//end if(given File Name is invalid)
					
			 if(segyDictionary.isValidPreStack() != true) {
				 this.errorMessage = decodedStrings[1];
				 hasError = true;
				 return false ;
			 }
			 return true ;
			
		}//end try
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			hasError = true;
			return(false);
		}
	}//end validateSettings()
		
	
	/**
	 * Inserts all records from the specified SEG-Y file
	 * into the output trace table
	 * @param segyFile
	 */
	protected void importFile(Segy segyFile, IProgressMonitor progressMonitor)
	{
		try
		{
			//- Check for task cancellation
			if(this.isCanceled) return;
			
			String convertedFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName()) ;
								
			File file = new File(convertedFileName);
			
			//- Update the sequence counter
			sequenceCounter++;
			
			//- Add the name of this SEG-Y file and it's location to the table
			if(isPostStack==false) {
				int emptyRecordCount = segyFileTable.row_increment() ;
				segyFileTable.putInt(emptyRecordCount, fileIndexColumn, sequenceCounter );
				segyFileTable.putString(emptyRecordCount, fileNameColumn, file.getName());
				segyFileTable.putString(emptyRecordCount, fileFolderColumn, file.getParent());
			} //end if
			//- Add the file name and location to the file location table
			int emptyRecordLocationCount = segyLocationTable.row_increment();
			segyLocationTable.putString(emptyRecordLocationCount, locationNameColumn, file.getName());
			segyLocationTable.putString(emptyRecordLocationCount, locationFolderColumn, file.getParent());
		
			//- Set SegyDictionary reference
			segyFile.setSegyDictionary(this.segyDictionary);
			Ensemble aEnsemble = new Ensemble() ;
			
			int batchSize = 2000 ;
			long[] traceIndexes = new long[batchSize] ;
			long appendedTraces = 0 ;
			for(int i=0 ; i < segyFile.traceCount() ; i+=batchSize)
				{
					try {
						// check here if the task was cancelled; stop if so
						if(isCanceled) break ;

						
						//- Populate an array with consecutive trace indexes
						int recordedTraceCount = 0 ;
						for(int idx=0; idx < traceIndexes.length;++idx)
						{
							traceIndexes[idx] = i + idx;
							if( traceIndexes[idx] < segyFile.traceCount()) {
								++recordedTraceCount ;
							}
						}
					
					//- Select the given trace indices into the ensemble
					aEnsemble.clearTraces(false); 	//- do not delete trace objects
					segyFile.populateEnsemble(aEnsemble, traceIndexes, traceIndexes.length, true,isPostStack);
					
					//**Do amplitude work on the ensemble**
					amplitudeWorker.performWork(aEnsemble);
					aEnsemble = amplitudeWorker.output(0) ;
					// validate and add to trace table
					if(aEnsemble.traceCount() > 1) {
						appendEnsemble(i, aEnsemble) ;
					}
					
					tracesProcessed += aEnsemble.traceCount() ;
					appendedTraces += aEnsemble.traceCount() ;
					//- Update progress dialog
					String status = String.format(decodedStrings[33], tracesProcessed, shotTable.row_count(), receiverTable.row_count());
					progressMonitor.setMessage_Level1(status);
					
					status = String.format(decodedStrings[48], this.shotParser.totalConflicts(), this.receiverParser.totalConflicts());
					progressMonitor.setMessage_Level2(status);
					
					double percent = 100.0 * (double)tracesProcessed / (double)this.totalTraces;
					progressMonitor.setPercentDone(percent);
					
				} catch(Exception e) { throw wrapException(e); }
				
			}//next read batch of input traces
						
			if(isPostStack==true) { // update previous trace count if post stack
				previousTraceCount += appendedTraces ;
			} //end if
		}//end try
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		} //end try
		
	}//end importFile()

	/**
	 * Sets the import header values of the ensemble, adds its positions to
	 * the shot and receiver tables and appends it to the trace table.
	 * For post stack imports the ensemble is also written to the compressed file.
	 */
	protected void appendEnsemble(long traceIndex, Ensemble anEnsemble)
	{
		try {
		
		
		try {
			//- Update range values from the ensemble's header values
			this.updateTraceRange(anEnsemble);
	
			Tools_Ensemble.setHeaderValue(anEnsemble, decodedStrings[20], decodedStrings[54], 0, 0, 0);
			
			if (isPostStack)
			{
				Tools_Ensemble.setHeaderValue(anEnsemble, decodedStrings[20], decodedStrings[23], 0, 1000, 0);
			}
			else
			{
				//- this is the file ID
				Tools_Ensemble.setHeaderValue(anEnsemble, decodedStrings[20], decodedStrings[23], 0, sequenceCounter, 0);
			}
		} catch(Exception e) { throw wrapException(e); }
		
		try {
			//- set the global trace number
			//- for PostStack files append after previous trace count
			if (isPostStack==true)
			{
				
				long globalTrace = previousTraceCount + traceIndex;
				
				Tools_Ensemble.setHeaderLong(anEnsemble, decodedStrings[20], decodedStrings[57], 0, globalTrace, 1L);
			}
			else
			{
				Tools_Ensemble.setHeaderLong(anEnsemble, decodedStrings[20], decodedStrings[61], 0, traceIndex, 1L);
			}
		} catch(Exception e) { throw wrapException(e); }
		
			try		
			{
				Tools_Ensemble.setHeaderValue(anEnsemble, decodedStrings[20], decodedStrings[4], 0, 0, 0);
			
				//- Add/update items in the shot position and receiver tables
				this.shotParser.handleEnsemble(anEnsemble);
				this.receiverParser.handleEnsemble(anEnsemble);
				
				//- Set default values for empty header word
				if(!this.segyDictionary.hasEntry(decodedStrings[20], decodedStrings[74]))
				{
					Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
						decodedStrings[24], -9999.0f);
				}
			} catch(Exception e) { throw wrapException(e); }
			
			try {
				if(!anEnsemble.dictionary().containsEntry(decodedStrings[20], decodedStrings[24] ))
				{
					Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
						decodedStrings[24], -9999.0f);
				}
			} catch(Exception ex) { throw wrapException(ex); }
				
				//- Set default value for some floating values
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[40], -9999.0f);
				
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[88], -9999.0f);
				
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[15], -9999.0f);
					
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[2], -9999.0f);
					
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[47], -9999.0f);
					
				Tools_Ensemble.setHeaderFloat(anEnsemble, decodedStrings[20], 
					decodedStrings[10], -9999.0f);
		
				
				//- Set float header value from the integer Inline and Crossline values
				Tools_Ensemble.computeInlineCrossline(anEnsemble, this.gridConversion);
			
			//- Append the trace to the table
			int appendedTraceCount = traceTable.appendEnsemble(anEnsemble);
			
			if(isPostStack==true) {
				initializeSampling(anEnsemble);
				writeEnsembleData(anEnsemble) ;
			} //end if
			//- Increment total traces appended
			appendedTraces += appendedTraceCount;
			
		}//end try
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}//end try
		
	}//end appendEnsemble()
	
	/**
	 * Expands the header range values to include the values of the given ensemble.
	 * @param ensemble ensemble whose traces are scanned
	 */
	protected void updateTraceRange(Ensemble ensemble)
	{
		int index;
		
		try {
		try {
			if(!ensemble.dictionary().containsEntry(decodedStrings[20], decodedStrings[8] ))
				return;
		
			 index = ensemble.dictionary().getEntryIndex(
					decodedStrings[20], decodedStrings[52] ); 
			
		} catch(Exception exMain) { throw wrapException(exMain); }
					
		
		//- For all traces
		for(int i=0; i < ensemble.traceCount() ; ++i)
		{
			int sequenceNumber = ensemble.trace(i).header().getInt(index);
			
			try {	
				//- Expand max header value if necessary
				this.maxHeaderValue = Math.max(this.maxHeaderValue, sequenceNumber);
				
				//- Reduce min header value if necessary
				this.minHeaderValue = Math.min(this.minHeaderValue, sequenceNumber);
		
			} catch(Exception exLoop) {throw wrapException(exLoop);}
			
		}// next trace
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}//end updateTraceRange()
	
	
	/**
	 * Set parameters that still need to be saved and saved the file.
	 */
	protected void saveParameters()
	{
		try
		{
			ParameterTree parameters = com.BrasaLin.Refraction.RefractionProject.current().parameters();
			Date now = new Date();
			String nowString = now.toString();
			
			//- Read the old trace count before it is updated
			long previousTraceCount = parameters.long_get(decodedStrings[19]);
			long nextTraceValue = previousTraceCount + appendedTraces ;
			
			//- Save the extra properties we have accumulated during this import operation
			parameters.string_put(decodedStrings[7], nowString);
			
			parameters.int_put(decodedStrings[14], shotTable.row_count());
			parameters.int_put(decodedStrings[55], receiverTable.row_count());
			parameters.long_put(decodedStrings[39], nextTraceValue);
			parameters.int_put(decodedStrings[28], this.maxHeaderValue);
			parameters.int_put(decodedStrings[81], this.minHeaderValue);
			
			String fileName = com.BrasaLin.Refraction.RefractionProject.current().projectPath() +"" + decodedStrings[0];
			
			//- Save the parameters of the current project
			parameters.save(fileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}//end saveParameters()
	
	
	/**
	 * Saves the shot, receiver and SEG-Y file tables to the project database
	 */
	protected void saveTables()
	{
		try
		{
			//-- Get reference to the data access layer
			Database db = com.BrasaLin.Refraction.RefractionProject.current().database();
			
			//-- Save the changes to disk
			long t0 = System.currentTimeMillis();
			
			// Shot position table
			db.prepareTable(decodedStrings[22]);
			//- Save all shot position records
			db.saveRecords( shotTable);
			
			//- Commit pending changes
			db.commit(shotTable, 0);
			
			// Receiver position table
			db.prepareTable(decodedStrings[89]);
			
			//- Save all receiver position records
			db.saveRecords(receiverTable);
			
			//- Commit pending changes
			db.commit(receiverTable, 0);
			
			// Segy file Name Table
			db.prepareTable(decodedStrings[35]);
			//- save all segy file Name records
			db.saveRecords(segyFileTable);
			
			//- commit pending changes
			db.commit(segyFileTable, 0);
			
			// Segy File Location Table
			db.prepareTable(decodedStrings[12]);
			
			//- save all segy file location records
			db.saveRecords(segyLocationTable);
			
			//- commit pending changes
			db.commit(segyLocationTable, 0);
			
			long t1 = System.currentTimeMillis();
			
			System.out.println(decodedStrings[25] + Long.toString(t1-t0));
			
		}//end try
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}//end saveTables()
	
	
	/**
	 * Replaces missing values (below -900000) in the two position columns
	 * with the values of their backup columns, and missing values in the
	 * optional columns with default values.
	 * @param positionTable shot or receiver position table
	 */
	protected void replaceNullValues(Table_Abstract positionTable)
	{
		double xPosition, yPosition;
				
		try
		{
			
			
			//- Get column index of the main position fields
			int xPositionColumn = positionTable.column_indexOfColumn(decodedStrings[73]);
			int yPositionColumn = positionTable.column_indexOfColumn(decodedStrings[78]);
			
			//- Get index of the backup position fields
			int xBackupPositionColumn = positionTable.column_indexOfColumn(decodedStrings[51]);
			int yBackupPositionColumn = positionTable.column_indexOfColumn(decodedStrings[5]);
			
			//- This index is looked up but not used
			positionTable.column_indexOfColumn(decodedStrings[36]);
			
			int shotStationNumberColumn = -1;
			if(positionTable.column_exists(decodedStrings[49]))
			{
				shotStationNumberColumn = positionTable.column_indexOfColumn(decodedStrings[3]);
			} //end if
			
			int segyFileInfoNumberColumn = -1;
			if(positionTable.column_exists(decodedStrings[38]))
			{
				segyFileInfoNumberColumn = positionTable.column_indexOfColumn(decodedStrings[43]);
			} //end if
			
			int shotReceiverNumberColumn = -1;
			if(positionTable.column_exists( decodedStrings[9]))
			{
				shotReceiverNumberColumn = positionTable.column_indexOfColumn(decodedStrings[83]);
			} //end if
			
			int shotTraceNumberColumn = -1;
			if(positionTable.column_exists( decodedStrings[79]))
			{
				shotTraceNumberColumn = positionTable.column_indexOfColumn(decodedStrings[45]);
			} //end if
			
			int inlineColumn = -1;
			if(positionTable.column_exists( decodedStrings[18]))
			{
				inlineColumn = positionTable.column_indexOfColumn(decodedStrings[86]);
			} //end if
			
			int crosslineColumn = -1;
			if(positionTable.column_exists( decodedStrings[30]))
			{
				crosslineColumn = positionTable.column_indexOfColumn(decodedStrings[31]);
			} //end if
			
			int delRecord = -1;
			if(positionTable.column_exists( decodedStrings[6]))
			{
				delRecord =  positionTable.column_indexOfColumn(decodedStrings[65]);
			} //end if
			
			int delShotNumber = -1 ;
			if(positionTable.column_exists( decodedStrings[70]))
			{
				delShotNumber =  positionTable.column_indexOfColumn(decodedStrings[44]) ;
			} //end if
			
			int delSequenceNumber = -1 ;
			if(positionTable.column_exists( decodedStrings[59]))
			{
				delSequenceNumber =  positionTable.column_indexOfColumn(decodedStrings[21]) ; 
			} //end if
			
			int totalShots = -1 ;
			if(positionTable.column_exists( decodedStrings[50]))
			{
				totalShots =  positionTable.column_indexOfColumn(decodedStrings[32]) ;
			} //end if
			
			//- Scan each row of the table
			for(int i=0; i < positionTable.row_count() ; ++i)
			{
				xPosition = positionTable.getDouble(i, xPositionColumn);
				yPosition = positionTable.getDouble(i, yPositionColumn);
				
				//- If the current X position is missing
				if(xPosition < -900000.0)
				{
					//- Get value from the backup position field
					xPosition = positionTable.getDouble(i, xBackupPositionColumn);
					
					//- Save the updated value
					positionTable.putDouble(i, xPositionColumn, xPosition);
					
				}//end if(the X position is missing)
				
				//- If the current Y position is missing
				if(yPosition < -900000.0)
				{
					//- Get value from the backup position field
					yPosition = positionTable.getDouble(i, yBackupPositionColumn);
					
					//- Save the updated value
					positionTable.putDouble(i, yPositionColumn, yPosition);
					
				}//end if(the Y position is missing)
				
				if(positionTable.column_exists(decodedStrings[3]))
				{
					double shotStationNumber = positionTable.getDouble(i, shotStationNumberColumn) ;
					
					if( shotStationNumber < -900000.0) 
					{
						positionTable.putDouble(i, shotStationNumberColumn, 1.0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists(decodedStrings[43]))
				{
					double segyFileInfoNumber = positionTable.getDouble(i, segyFileInfoNumberColumn) ;
					
					if( segyFileInfoNumber < -900000.0) 
					{
						positionTable.putDouble(i, segyFileInfoNumberColumn, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[83]))
				{
					int shotReceiverNumber = positionTable.getInt(i, shotReceiverNumberColumn) ;
					
					if( shotReceiverNumber < -900000) 
					{
						positionTable.putInt(i, shotReceiverNumberColumn, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[45]))
				{
					int shotTraceNumber = positionTable.getInt(i, shotTraceNumberColumn) ;
					
					if( shotTraceNumber < -900000) 
					{
						positionTable.putInt(i, shotTraceNumberColumn, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[86]))
				{
					double inline = positionTable.getDouble(i, inlineColumn) ;
					if( inline < -900000) 
					{
						positionTable.putDouble(i, inlineColumn, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[31]))
				{
					double crossline = positionTable.getDouble(i, crosslineColumn) ;
					if( crossline < -900000) 
					{
						positionTable.putDouble(i, crosslineColumn, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[65]))
				{
					double istatus = positionTable.getDouble(i, delRecord) ;
					if( istatus < -900000) 
					{
						positionTable.putDouble(i, delRecord, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[44]))
				{
					double status = positionTable.getDouble(i, delShotNumber) ;
					if( status < -900000) 
					{
						positionTable.putDouble(i, delShotNumber, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[21]))
				{
					double status = positionTable.getDouble(i, delSequenceNumber) ;
					if( status < -900000) 
					{
						positionTable.putDouble(i, delSequenceNumber, 0) ;
					} // end if
				} // end if
				
				if(positionTable.column_exists( decodedStrings[32]))
				{
					double status = positionTable.getDouble(i, totalShots) ;
					if( status < -900000) 
					{
						positionTable.putDouble(i, totalShots, 0) ;
					} // end if
				} // end if
				
			}//next row
			
		}//end try
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}//end replaceNullValues()
	
	
	/**
	 * Scales the interpolated samples of each trace into byte blocks and
	 * appends them to the end of the compressed data file.
	 */
	protected void writeEnsembleData(Ensemble ensemble) {
		try {
			// return if the ensemble has no traces
			if(ensemble.traceCount() < 1) return ;  
					
			int bufferSize = this.bytesPerTrace * ensemble.traceCount() ;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(1, bufferSize) ;
			byte[] bufferBytes = buffer.array() ;
			
			// Handle all traces in the ensemble
			for(int i=0; i < ensemble.traceCount() ; ++i) {
				
				EnsembleTrace aTrace = ensemble.trace(i) ;
				
				FloatArrayWrapper samples = aTrace.data() ;
				
				// track bytes for writing
				int nextBytePosition = i * this.bytesPerTrace ;					
				
				// grow the trace buffer if the trace is longer
				try {
					if(traceBuffer.length < samples.length()) {
						traceBuffer = new float[samples.length()] ; 
					} //end if
				} catch(Exception e) {throw wrapException(e);}
				
				samples.copyToArray(traceBuffer) ;
				interpolator.prepareInput(traceBuffer, 0f, inputSampleInterval);
				interpolator.interpolate(interpolatedSamples, 0f, sampleInterval) ;
				
				float firstSample = 0f ;
				buffer.putFloat(nextBytePosition, firstSample) ;
				nextBytePosition += 4 ;
				
				// For all trace blocks
				for(int b=0; b < this.blockCount ; ++b) {							
					
					float max = 0.00000000000000000001f ;
					
					// Identify maximum absolute sample in this block
					for(int s=0; s < this.samplesPerBlock ; ++s) {
						float sample = Math.abs(interpolatedSamples[s + b * this.samplesPerBlock]) ;
						
						max = Math.max(max, sample);
						
					} // next sample
					
					// Scale the block so its maximum sample becomes 125
					float maxSample = 125f ;
					float ratio = maxSample / max ;

					buffer.putFloat(nextBytePosition, ratio) ;
					nextBytePosition +=4 ;
					
					// Write block values to byte buffer
					for(int s=0; s < this.samplesPerBlock ; ++s) {
						float value = interpolatedSamples[s + b * this.samplesPerBlock] ;
						float scaled = ratio * value ;
						try {
							bufferBytes[nextBytePosition++] = (byte)scaled ;
						} catch(Exception e) { throw wrapException(e); }
					} // next sample in block
					
				} // next block
					
			} // next trace - Should now have a byte buffer, write to file
			
			String fileName = com.BrasaLin.Refraction.RefractionProject.current().projectPath() + "" + decodedStrings[87] + ""
								+ com.BrasaLin.Refraction.RefractionProject.current().projectName()
								+ decodedStrings[58] + decodedStrings[72] ;
			
			//- Write the bytes to the end of the file
			RandomAccessFile raf ;
			raf = new RandomAccessFile(fileName, decodedStrings[53]) ;
			
			long length = raf.length() ;
			raf.seek(length) ;
			
			raf.write(buffer.array(), 0, bufferSize) ;
							
			raf.close() ;
			
		} catch(Exception e) { 
			ExceptionMonitor.add(e) ;
		}
		
	} // end to write traces to disk
	
	public void initializeSampling(Ensemble ensemble) {
		try {
			// Get the number of samples and the sample interval from the first trace
			int sampleCount  = ensemble.trace(0).data().length() ;
			
			float inSampleInterval = ensemble.trace(0).data().getSampleInterval() ;
			try {
				this.sampleCount =  sampleCount;
				inputSampleInterval = inSampleInterval ;
				// Allocate the traceBuffer with the preset buffer size
				traceBuffer = new float[bufferSize] ;
				if(inputSampleInterval < 0.1f) { 
					inputSampleInterval = 0.1f;
				} //end if
			} catch(Exception e) {throw wrapException(e);}
	
			// Compressed File parameters
			 CompressedSeismicFile compressedFile = new CompressedSeismicFile() ;
			 String segyFileName = com.BrasaLin.Refraction.RefractionProject.current().projectPath() +"" + decodedStrings[29] + ""
					+com.BrasaLin.Refraction.RefractionProject.current().projectName()
					+ decodedStrings[76] + decodedStrings[63] ; 
			 
			try {
				compressedFile.setFileName(segyFileName);
				samplesPerTrace = compressedFile.samplesPerTrace() ;
				sampleInterval = compressedFile.sampleInterval() ;
				// Calculate the trace duration
				traceDuration = samplesPerTrace * sampleInterval ;
				if(traceDuration < 0f) {
					traceDuration = 0f ;
				} //end if
			} catch(Exception e) {throw wrapException(e);}
			
			// Determine number of samples after padding
			paddedSampleCount = (int)(0.500000000 + traceDuration / sampleInterval) ;
			
			// Determine the number of blocks
			blockCount = paddedSampleCount / this.samplesPerBlock ;
			blockCount = Math.max(blockCount, 1) ;
			paddedSampleCount = blockCount * samplesPerBlock ;
			
			interpolatedSamples = new float[paddedSampleCount] ;
			// Calculate the number of bytes per block
			this.bytesPerBlockHeader = 4 + this.samplesPerBlock ;
			
			// Calculate the bytes per trace
			this.bytesPerTrace = 4 + this.bytesPerBlockHeader * this.blockCount ;
		} catch(Exception e) { 
			ExceptionMonitor.add(e);
		} //end try
	}
	
	private static Exception wrapException(Exception e) {
		return e;
	}
	
	private static final String[] decodedStrings;

	static {
		String[] strings = new String[91];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0016';
		int position = -1;
		outer: while (true) {
			int key = 65;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charIndex = 0;
				while (true) {
					if (chars.length <= charIndex) {
						String decoded = new String(chars).intern();
						switch (stage) {
							case 0:
								strings[count++] = decoded;
								if ((position += chunkLength) < dataLength) {
									chunkLength = data.charAt(position);
									break;
								}
								decodedStrings = strings;
								break outer;
							default:
								strings[count++] = decoded;
								if ((position += chunkLength) < dataLength) {
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 56;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char current = chars[charIndex];
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 50;
							break;
						case 1:
							mask = 5;
							break;
						case 2:
							mask = 88;
							break;
						case 3:
							mask = 87;
							break;
						case 4:
							mask = 93;
							break;
						case 5:
							mask = 58;
							break;
						default:
							mask = 68;
							break;
					}
					chars[charIndex] = (char) (current ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
	
}//end class SegyImportAction
