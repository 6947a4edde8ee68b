package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Geometry.GeometryDataLoader;
import com.BrasaLin.Geometry.GeometryTableBuilder;
import com.BrasaLin.Geometry.ReceiverMatcher;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiDataFile;
import com.BrasaLin.Windows.Shared.StringListPanel;
import com.BrasaLin.Windows.Shared.TablePane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Panel for writing geometry from ASCII tables into SEG-Y trace headers.
 * Source keys are read from trace header bytes 9-12 and receiver keys from trace header bytes 13-16.
 * Traces whose source or receiver cannot be matched are listed in an error table and are not
 * written to the output file.
 */
public class SegyGeometryPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{

	/** Project holding the parameter tree and the ASCII formats */
	protected GeometryDataLoader project;
	
	/** List panel for segy files to match geometry from */
	protected StringListPanel segyFilesPanel;
	
	/** List panel for source files to match geometry from */
	protected StringListPanel sourcePanel;
	
	/** List panel for receiver files to match geometry from */
	protected StringListPanel receiverPanel;
	
	/** List panel for auxiliary files */
	protected StringListPanel auxiliaryPanel;
	
	/** Table Pane for displaying source table */
	protected TablePane sourceTablePanel;
	
	/** Table Pane for displaying receiver table */
	protected TablePane receiverTablePanel;

	/** Table Pane for displaying aux table */
	protected TablePane auxTablePanel;

	/** Table Pane for displaying source matching results */
	protected TablePane sourceMatchPanel;

	/** Table Pane for displaying receiver matching results */
	protected TablePane receiverMatchPanel;

	/** Table Pane for displaying errors associated with trace headers */
	protected TablePane traceHeaderPanel;
	
	/** Linear Layout widget for left panel on windows */
	protected LinearLayoutWidget leftColumn;
	
	/** Linear Layout widget for right panel on windows */
	protected LinearLayoutWidget rightColumn;
	
	/** Output path field */
	protected JTextField outputPathField = new JTextField("");
	
	/** Browse button */
	protected JButton browseButton;
	
	/** Progress bar */
	protected JProgressBar progressBar = new JProgressBar();
	
	/** Run button */
	protected JButton runButton = new JButton(strings[14]);
	
	/** Status label */
	protected JLabel statusLabel = new JLabel(strings[27]);
	
	/** Summary label */
	protected JLabel summaryLabel = new JLabel(strings[2]);
	
	/** Generic name for title of left panel */
	public String title = "";
	
	/** Source table to populate while loading */
	protected Table_Abstract sourceTable;
	
	/** Receiver table to populate while loading */
	protected Table_Abstract receiverTable;
	
	/** Auxiliary table to populate while loading */
	protected Table_Abstract auxTable;
	
	/** Class for matching between source and aux tables */
	protected GeometryTableBuilder sourceMatcher;
	
	/** Class for matching between receiver and aux tables */
	protected ReceiverMatcher receiverMatcher;
	
	/** Source file names mapped to their file numbers during load */
	protected HashMap_Integers<String> sourceIds = new HashMap_Integers<String>();
	
	/** Receiver file names mapped to their file numbers during load */
	protected HashMap_Integers<String> receiverIds = new HashMap_Integers<String>();

	/** Auxiliary file names mapped to their file numbers during load */
	protected HashMap_Integers<String> auxIds = new HashMap_Integers<String>();
	
	/** Multiplier for source X and Y coordinates */
	protected double coordScale = 1.0;

	/** Coordinate scalar written to the trace headers */
	protected short coordOffset = 0;
	
	/** Byte offset in the trace header for the coordinate scalar */
	protected int coordOutputPos = 70;
	
	/** Multiplier for source and receiver elevations */
	protected double elevScale = 1.0;
	
	/** Elevation scalar written to the trace headers */
	protected short elevOffset = 0;
	
	/** Byte offset in the trace header for the elevation scalar */
	protected int elevOutputPos = 68;
	
	/** Source format specification */
	protected AsciiDataFile sourceFormat = null;
	
	/** Receiver format specification */
	protected AsciiDataFile receiverFormat = null;
	
	/** Table for storing trace errors from SEGY */
	protected Table_Abstract errorTable;
	
	/** Column index for error file name */
	protected int errorFileNameColumn;
	
	/** Column index for trace number */
	protected int errorTraceNoColumn;
	
	/** Column index for SEGY key */
	protected int errorKeyColumn;
	
	/** Column index for SEGY sub key */
	protected int errorSubkeyColumn;
	
	/** Current file name for segy */
	protected String currentFileName = "";
	
	/** Current trace index for segy error messages */
	protected int currentTraceIndex = 0;
	
	/** Total count of missing traces from SEG-Y. The error table is limited to 10,000 rows. */
	protected int missingTotal = 0;
	
	/** Count of missing sources from trace headers */
	protected int missingSourceCount = 0;
	
	/** Count of missing receivers from trace headers */
	protected int missingReceiverCount = 0;

	
	/**
	 * Constructor panel for writing geometry into SEG-Y files.
	 *
	 * @param project the project containing application settings and parameters
	 */
	public SegyGeometryPanel(GeometryDataLoader project)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
			{
			this.project = project;
			
			leftColumn = LinearLayoutWidget.vert(3, null);
			rightColumn = LinearLayoutWidget.vert(3, null);
			
			// Build the panels
			buildLeftPanel();
			buildRightPanel();
			
			setLeftComponent(leftColumn);
			setRightComponent(rightColumn);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}
	
	
	/**
	 * Create the right panel on our split pane
	 */
	protected void buildRightPanel()
	{
		try
			{
			// Create a vertical linear layout widget holding the path selector
			LinearLayoutWidget vertical = rightColumn.createVertical(3, strings[8], 0);
			
			vertical.createLabel(strings[37], 2, 0);
			LinearLayoutWidget horizontal = vertical.createHorizontal(0, null, 0);
			
			horizontal.addComponent(new JLabel(strings[18]), 0);
			horizontal.addComponent(outputPathField, 10);
			browseButton = horizontal.createButton(strings[6], this, 0);
			
			// Set the path location from the parameter tree if it exists
			String path = project.getParameters().string_get(strings[19], "");
			outputPathField.setText(path);
			
			// Create a button panel
			GridLayoutWidget grid = vertical.createGridLayoutWidget(0, 0);
			grid.addSimple(0, runButton, progressBar);
			grid.addSimple(1, new JLabel(" "), statusLabel);
			grid.addSimple(2, new JLabel(" "), summaryLabel);
			runButton.addActionListener(this);
			
			// Create the tab panel on the right side
			JTabbedPane tabPane = new JTabbedPane();
			sourceTablePanel = new TablePane();
			receiverTablePanel = new TablePane();
			auxTablePanel = new TablePane();
			sourceMatchPanel = new TablePane();
			receiverMatchPanel = new TablePane();
			traceHeaderPanel = new TablePane();
			
			tabPane.addTab(strings[24], sourceTablePanel);
			tabPane.addTab(strings[3], receiverTablePanel);
			tabPane.addTab(strings[21], auxTablePanel);
			tabPane.addTab(strings[35], sourceMatchPanel);
			tabPane.addTab(strings[39], receiverMatchPanel);
			tabPane.addTab(strings[43], traceHeaderPanel);
			
			rightColumn.addComponent(tabPane, 11);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}
	
	
	/**
	 * Create the panel on the left for choosing the segy, source, receiver and auxiliary files
	 */
	protected void buildLeftPanel()
	{
		try
			{
			// Create a tab widget
			JTabbedPane tabPane = new JTabbedPane();
			
			// Create segy files to read data from
			ArrayList<String> treeList;
			segyFilesPanel = new StringListPanel(strings[32]);
			segyFilesPanel.getModel().addListener(this);
			segyFilesPanel.editable = true;
			segyFilesPanel.sortable = false;
			treeList = project.getParameters().stringList_get(strings[47]);
			segyFilesPanel.setItems(treeList, false);
			tabPane.addTab(strings[29], segyFilesPanel);
			
			// Create list panel for source file items
			sourcePanel = new StringListPanel(strings[45]);
			sourcePanel.getModel().addListener(this);
			sourcePanel.editable = false;
			sourcePanel.sortable = false;
			treeList = project.getParameters().stringList_get(strings[46]);
			sourcePanel.setItems(treeList, false);
			tabPane.addTab(strings[0], sourcePanel);
			
			// Create list panel for receiver panel
			receiverPanel = new StringListPanel(strings[5]);
			receiverPanel.getModel().addListener(this);
			receiverPanel.editable = false;
			receiverPanel.sortable = false;
			treeList = project.getParameters().stringList_get(strings[15]);
			receiverPanel.setItems(treeList, false);
			tabPane.addTab(strings[33], receiverPanel);
			
			// Create list panel for auxiliary files
			auxiliaryPanel = new StringListPanel(strings[34]);
			auxiliaryPanel.getModel().addListener(this);
			auxiliaryPanel.editable = false;
			auxiliaryPanel.sortable = false;
			treeList = project.getParameters().stringList_get(strings[22]);
			auxiliaryPanel.setItems(treeList, false);
			tabPane.addTab(strings[9], auxiliaryPanel);
			
			// Add the panel to the layout
			leftColumn.addComponent(tabPane, 10);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}
	
	
	/**
	 * Handler for when one of the list panels changes
	 */
	public void handleGenericObjectListener(Object caller, Object data)
	{
		try
			{
			// Update List panels in parameter tree when they change
			project.getParameters().stringList_put(strings[12], segyFilesPanel.getItems());
			project.getParameters().stringList_put(strings[31], sourcePanel.getItems());
			project.getParameters().stringList_put(strings[25], receiverPanel.getItems());
			project.getParameters().stringList_put(strings[11], auxiliaryPanel.getItems());
			project.save();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}
	
	
	/**
	 * Handler for the browse and run buttons
	 */
	@Override
public void actionPerformed(ActionEvent e)
	{
	try
		{
		if(e.getSource() == browseButton)
			{
			// Create pop-up dialog box to choose the output file
			String fileName = Tools_Chooser.getSaveFileName(strings[42]);
	
			if (fileName != null)
				{
				outputPathField.setText(fileName);
				}
			}

		// If the user selects the run button
		if (e.getSource() != runButton)
			{
			return;
			}

		// Run processing
		runProcessing();
		}
	catch (Exception ex)
		{
		ExceptionMonitor.add(ex);
		}
	}
	

	/**
	 * Load an ASCII geometry table into memory
	 * 
	 * @param name name of table
	 * @param listName name of list from parameter tree
	 * @param skip only lines starting with this prefix are loaded
	 * @param ids receives the file number of each loaded file name
	 * @return table containing all data
	 */
	protected Table_Abstract loadTable(String name, String listName, String skip, HashMap_Integers<String> ids)
	{
		RefractionContext[] rc = ColumnTableWidget.getContext();
		
		try
			{
			// Create a new necessary tables
			Table_Abstract table = new Table_Memory();
			table.setName(name);
			
			// Retrieve the format for reading this ASCII file
			AsciiDataFile format = project.getAsciiFile(name);
			format.setTable(table);
			
			// Create two new columns for file number and line number
			int fileNameColumn = table.column_append(strings[7], DataType.Int);
			int lineNumberColumn = table.column_append(strings[13], DataType.Int);

			// Cycle through all ASCII geometry files and load them into each table
			int idFileNumber = 1;
			ArrayList<String> geometryFiles = project.getParameters().stringList_get(listName);
	
			for (String fileName : geometryFiles)
				{
				if (rc != null)
					{
					return table;
					}
				
				// Read through file if it exists
				if (Tools_FileSystem.exists_file(fileName))
					{
					// Record the file number and open a reader
					ids.put(fileName, idFileNumber);
					new File(fileName);
					BufferedReader reader = new BufferedReader(new FileReader(fileName));
					
					// Save number of lines read in file
					int lineNumber = 1;
	
					String line = reader.readLine();
					while (line != null)
						{
						if (rc != null)
							{
							break;
							}

						if (line.startsWith(skip))
							{
							format.parseLine(table, line, 0);

							// Save the file number and line number for each row in a new column
							int row = table.row_count() - 1;
							table.putInt(row, fileNameColumn, idFileNumber);
							table.putInt(row, lineNumberColumn, lineNumber);
							}
						
						line = reader.readLine();
						lineNumber++;
						}
					
					// Close reader
					reader.close();
					idFileNumber++;
					}
				}
	
			// Used to verify parser loaded correctly
			System.out.println(String.format(strings[10], name, table.row_count()));
			return table;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		
		return null;
	}
	
	
	/**
	 * Convert the selected coordinate and elevation scaling modes to actual multipliers
	 */
	protected void updateScales()
	{
		try
			{
			// coordinate and elevation modes
			int coordinateMode = project.getParameters().int_get(strings[4], 0);
			int elevationMode = project.getParameters().int_get(strings[41], 0);

			// 4 possible modes:
			// 0. 1.0 and scalar 0
			// 1. 10.0 and scalar -10
			// 2. 100.0 and scalar -100
			// 3. 1000.0 and scalar -1000
			this.elevScale = 1.0;
			this.elevOffset = 0;

			// Scaled by factor of 10
			if (elevationMode == 1)
				{
				this.elevScale = 10.0;
				this.elevOffset = -10;
				}
			
			// Scaled by factor of 100
			if (elevationMode == 2)
				{
				this.elevScale = 100.0;
				this.elevOffset = -100;
				}
	
			// Scaled by factor of 1000
			if (elevationMode == 3)
				{
				this.elevScale = 1000.0;
				this.elevOffset = -1000;
				}
			
			// Same 4 modes for the coordinates
			this.coordScale = 1.0;
			this.coordOffset = 0;

			// Scaled by factor of 10
			if (coordinateMode == 1)
				{
				this.coordScale = 10.0;
				this.coordOffset = -10;
				}

			// Scaled by factor of 100
			if (coordinateMode == 2)
				{
				this.coordScale = 100.0;
				this.coordOffset = -100;
				}

			// Scaled by factor of 1000
			if (coordinateMode == 3)
				{
				this.coordScale = 1000.0;
				this.coordOffset = -1000;
				}
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}
	
	
	/**
	 * Match the geometry and write the updated SEG-Y output file
	 */
	protected void runProcessing()
	{
		RefractionContext[] rc = ColumnTableWidget.getContext();
		
		try
			{
			// Reset the status label, highlight table pane
			statusLabel.setText(" ");
			summaryLabel.setText(" ");
			sourceTablePanel.getTable().setModel(new DefaultTableModel());
			receiverTablePanel.getTable().setModel(new DefaultTableModel());
			auxTablePanel.getTable().setModel(new DefaultTableModel());
			sourceMatchPanel.getTable().setModel(new DefaultTableModel());
			receiverMatchPanel.getTable().setModel(new DefaultTableModel());
			traceHeaderPanel.getTable().setModel(new DefaultTableModel());
			
			// Write to parameter tree
			String outputFileName = outputPathField.getText();
			project.getParameters().string_put(strings[30], outputFileName);
			project.save();
	
			// Load source, receiver, and auxiliary station data into a table
			sourceTable = loadTable(GeometryDataLoader.sourceTableName, strings[46], "", sourceIds);
			receiverTable = loadTable(GeometryDataLoader.receiverTableName, strings[15], "", receiverIds);
			auxTable = loadTable(GeometryDataLoader.auxTableName, strings[22], "", auxIds);
	
			// Add data to each table, include index column in both panels
			sourceTablePanel.getTable().setModel(new TableModelAdapter(sourceTable));
			receiverTablePanel.getTable().setModel(new TableModelAdapter(receiverTable));
			auxTablePanel.getTable().setModel(new TableModelAdapter(auxTable));
	
			////////////////////
			// Match Sources	
			////////////////////
	
			// Match grouped sources to aux table
			sourceMatcher = new GeometryTableBuilder(sourceTable, auxTable, sourceIds);

			// Add matched sources to table panel
			sourceMatchPanel.getTable().setModel(new TableModelAdapter(sourceMatcher.getResultTable()));
	
			// If we have not built our table, return now
			if (!sourceMatcher.isBuilt())
				{
				statusLabel.setText(strings[40] + sourceMatcher.getErrorMessage());
				statusLabel.setForeground(Color.red);
				return;
				}
			
			//////////////////////
			// Match Receivers
			//////////////////////
	
			// Match grouped receivers to aux table
			receiverMatcher = new ReceiverMatcher(receiverTable, auxTable, receiverIds);
			
			// Add matched receivers to table pane
			receiverMatchPanel.getTable().setModel(new TableModelAdapter(receiverMatcher.getResultTable()));
			
			// Stop if the receivers could not be matched
			if (!receiverMatcher.isValid())
				{
				statusLabel.setText(strings[20] + receiverMatcher.getErrorMessage());
				statusLabel.setForeground(Color.red);
				return;
				}
			
			////////////////////////////////////////
			// Setup Error Table and SEG-Y details
			////////////////////////////////////////

			// Create a table to track errors in
			errorTable = new Table_Memory();
			errorTable.setName(strings[23]);
			errorKeyColumn = errorTable.column_append(strings[38], DataType.Int);
			errorSubkeyColumn = errorTable.column_append(strings[17], DataType.Int);
			errorFileNameColumn = errorTable.column_append(strings[36], DataType.Text);
			errorTraceNoColumn = errorTable.column_append(strings[28], DataType.Int);

			// Get scales from the elevation box to create actual scaling factors
			updateScales();

			////////////////////////////////
			// Read SEG-Y and write output
			////////////////////////////////
		
			// Retrieve the formats for reading both the source and receiver ASCII files
			sourceFormat = project.getAsciiFile(strings[0]);
			receiverFormat = project.getAsciiFile(strings[33]);
			sourceFormat.bindTable(sourceTable);
			receiverFormat.bindTable(receiverTable);

			// Get specified SEG-Y filenames
			ArrayList<String> segyFiles = project.getParameters().stringList_get(strings[47]);
		
			// Initialize a list of segy files to retrieve
			ArrayList<Segy> segyList = new ArrayList<Segy>();
		
			// Total number of traces in all SEG-Y files
			int totalTraceCount = 0;
		
			// Cycle through all the SEG-Y files and retrieve the trace count
			for (String file : segyFiles)
				{
				// Create instance of segy
				Segy segyFile = new Segy();
				segyFile.setFileName(file);
	
				if (rc != null)
					{
					return;
					}
	
				// Skip SEG-Y files that cannot be loaded
				if (!segyFile.isFileOK())
					{
					continue;
					}
			
				// Increment the total count of traces
				segyList.add(segyFile);
				totalTraceCount = (int)(totalTraceCount + segyFile.traceCount());
				}
		
			// Open the output file
			RandomAccessFile outputFile = new RandomAccessFile(outputFileName, strings[1]);
		
			if (outputFile == null)
				{
				return;
				}
		
			// Declare global variables
			int samplesPerTrace = 0;
			int bytesPerTrace = 0;
			ByteBuffer traceHeader = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer fullTrace = null;
			int segySkipSize = 2000;
			byte[] headerArray = null;
			byte[] dataArray = null;
			boolean firstFile = true;
			int totalTracesRead = 0;
			
			// Set initial progress bar parameters
			progressBar.setMaximum(totalTraceCount);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			
			// Reset number of missing station counts
			missingSourceCount = 0;
			missingTotal = 0;
			missingReceiverCount = 0;
		
			// Print number of traces read and written to file
			int tracesRead = 0;
			int tracesWritten = 0;
		
			// Cycle through all the SEG-Y files and read in portions of 2000 traces at a time
			for (Segy segyFile : segyList)
				{
				if (rc != null)
					{
					break;
					}
			
				// Write first SEG-Y header only
				if (firstFile)
					{
					// Setup segy globals
					byte[] ebcdicBytes = segyFile.ebcdicBytes();
					byte[] segyBytes = segyFile.headerBytes();
					outputFile.write(ebcdicBytes, 0, 3200);
					outputFile.write(segyBytes, 0, 400);
					samplesPerTrace = segyFile.samplesPerTrace();
				
					// Calculate the number of bytes per trace
					bytesPerTrace = segyFile.bytesPerTrace();
				
					// Create buffer to read a maximum of 2,000 traces per segment
					int bufferSize = bytesPerTrace * segySkipSize;
					traceHeader = ByteBuffer_Shared.buffer(0, bufferSize);
					traceHeader.order(segyFile.binaryHeader().b);
					headerArray = traceHeader.array();
				
					// Buffer to hold a full trace
					fullTrace = ByteBuffer.allocate(bufferSize);
					fullTrace.order(segyFile.binaryHeader().b);
					dataArray = fullTrace.array();
					}
			
				// Skip files whose bytes per trace do not match the first file
				else if (segyFile.bytesPerTrace() != bytesPerTrace)
					{
					continue;
					}
			
				/////////////////////////////////////////////
				// Insert new info into segy headers
				/////////////////////////////////////////////
			
				// Remember the file name for error messages
				currentFileName = segyFile.fileName();
			
				// Read in the Segy file
				RandomAccessFile inputFile = new RandomAccessFile(segyFile.fileName(), strings[26]);
			
				// Skip the 3600 bytes of file headers
				inputFile.read(traceHeader.array(), 0, 3600);
				int currentIndex = 0;
			
				// Begin processing traceHeaders
				while (currentIndex < segyFile.traceCount())
					{
					int keptTraces = 0;
				
					// Skip corresponding to current index
					int endLength = currentIndex + segySkipSize -1;
					endLength = Math.min(endLength, (int)segyFile.traceCount()-1);
				
					// Calculate end number of traces in buffer
					int numberTraces = endLength - currentIndex + 1;
					
					// Increment number of traces read
					totalTracesRead += numberTraces;
					
					// Fill a buffer that reads at most 2,000 traces
					int numberBytes = numberTraces * (bytesPerTrace - 0);
					inputFile.read(traceHeader.array(), 0, numberBytes);
				
					// Begin parsing each individual trace header
					for (int traceIndex = 0; traceIndex < numberTraces; traceIndex++)
						{
						tracesRead++;
						
						//////////////////////////////////////
						// Update error file with missing records
						//////////////////////////////////////
	
						// Update current trace index for error message output
						currentTraceIndex = traceIndex + currentIndex;
					
						// Calculate next offset
						int currentOffset = traceIndex * bytesPerTrace;
					
						// Get the source and receiver keys
						int sourceKey = traceHeader.getInt(currentOffset + 8);
						int channelKey = traceHeader.getInt(currentOffset + 12);
					
						// Declare a KeepTrace boolean
						boolean keepTrace;
					
						// Match the keys and write the geometry into the trace header
						keepTrace = processTrace(sourceKey, channelKey, traceHeader, currentOffset);
					
						// Skip traces whose keys could not be matched
						if (!keepTrace)
							{
							continue;
							}
					
						/////////////////////////////////////////////
						// Copy Trace to Output buffer
						/////////////////////////////////////////////
					
						// Offset of the trace in the output buffer
						int destinationOffset = keptTraces * bytesPerTrace;
					
						// Fill the full trace with header info + trace data
						for (int byteIndex = 0; byteIndex < bytesPerTrace; byteIndex++)
							{
						
							// Fill in header and trace information for full trace
							dataArray[byteIndex + destinationOffset] = headerArray[byteIndex + currentOffset];
							}
					
						// Increment trace writes and trace count for reading
						keptTraces++;
						tracesWritten++;
						}
					
					// Update progress bar
					progressBar.setValue(totalTracesRead);
					progressBar.paintImmediately(0, 0, 400, 30);
					
					currentIndex += segySkipSize;
	
					//////////////////////////////////////
					// Write all traces to output file
					//////////////////////////////////////
	
					// Write data to outputFile only if keepTrace
					if (keptTraces <= 0)
						{
						continue;
						}
				
					// Write the entire keeper data array as byte array
					outputFile.write(fullTrace.array(), 0, keptTraces * bytesPerTrace);
					}
				
				inputFile.close();
				firstFile = false;
				}

			outputFile.close();

			// Reset progress bar after ending
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
				
			// Add error messages to table widget
	        traceHeaderPanel.getTable().setModel(new TableModelAdapter(errorTable));
	
	        // Add statistics about total number of traces read and number of missing sources/receivers
	        String results = "";
			String fullMessage = String.format(strings[16], tracesRead, tracesWritten);
			
			summaryLabel.setForeground(Color.blue);
			if (missingTotal >= 1)
				{
				results = String.format(strings[44],  missingSourceCount, missingReceiverCount);
				summaryLabel.setForeground(Color.red);
				}
			
	        // Write summary to status window, highlight display
	        summaryLabel.setText(fullMessage + results);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}


	/**
	 * Write source and receiver fields to binary byte buffer
	 * 
	 * @param format file format
	 * @param table data for writing
	 * @param tableRowIndex index for row of interest
	 * @param traceHeader buffer for writing
	 * @param currentOffset current offset of table header
	 * @return true if the fields were written
	 */
	protected boolean writeFields(AsciiDataFile format, Table_Abstract table, int tableRowIndex, ByteBuffer traceHeader, int currentOffset)
	{
		RefractionContext[] rc = ColumnTableWidget.getContext();
		
		try
			{
			// Cycle through all columns
			for (AsciiDataFile.AsciiColumn column : format.getColumns())
				{
				if (rc != null)
					{
					return ((column.tableColumn & 1) != 0);
					}
	
				// If table column has a valid number
				if (column.tableColumn < 0)
					{
					continue;
					}
			
				// Input data is short type
				if (column.dataType == DataType.Short)
					{
					short value = (short)table.getInt(tableRowIndex, column.tableColumn);
				
					// Apply the coordinate or elevation multiplier
					if (column.coordScaled)
						{
						value = (short)(coordScale * table.getDouble(tableRowIndex, column.tableColumn));
						}
				
					if (column.elevScaled)
						{
						value = (short)(elevScale * table.getDouble(tableRowIndex, column.tableColumn));
						}

					// Write short to the byte buffer
					int byteIndex = currentOffset + column.bytePosition - 1;
					traceHeader.putShort(byteIndex, value);
					}
			
				// Input data is float type
				if (column.dataType == DataType.Float)
					{
					float value = table.getFloat(tableRowIndex, column.tableColumn);

					// Apply the coordinate or elevation multiplier
					if (column.coordScaled)
						{
						value = (float)(coordScale * table.getDouble(tableRowIndex, column.tableColumn));
						}

					if (column.elevScaled)
						{
						value = (float)(elevScale * table.getDouble(tableRowIndex, column.tableColumn));
						}

					// Write float to the byte buffer
					int byteIndex = currentOffset + column.bytePosition - 1;
					traceHeader.putFloat(byteIndex, value);
					}
			
				// Input data is integer type
				if (column.dataType == DataType.Int)
					{
					int value = table.getInt(tableRowIndex, column.tableColumn);

					// Apply the coordinate or elevation multiplier
					if (column.coordScaled)
						{
						value = (int)(coordScale * table.getDouble(tableRowIndex, column.tableColumn));
						}

					if (column.elevScaled)
						{
						value = (int)(elevScale * table.getDouble(tableRowIndex, column.tableColumn));
						}

					// Write int to the byte buffer
					int byteIndex = currentOffset + column.bytePosition - 1;
					traceHeader.putInt(byteIndex, value);
					}
				}
	
			return true;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		
		return false;
	}


	/**
	 * Process SEG-Y source and receiver keys
	 * 
	 * @param sourceKey key for source
	 * @param receiverKey key for receiver
	 * @param traceHeader buffer containing trace header data
	 * @param currentOffset offset for current trace header
	 * @return true if matching
	 */
	protected boolean processTrace(int sourceKey, int receiverKey, ByteBuffer traceHeader, int currentOffset)
	{
		try
			{
			// Source key not found
			if (!sourceMatcher.getGroups().containsKey(sourceKey))
				{
				missingTotal++;
				missingSourceCount++;
	
				// Limit error table to no more than 10,000 rows
				if (errorTable.row_count() >= 10000)
					{
					return false;
					}
	
				// Append error message to logger
				int index = errorTable.row_increment();
				errorTable.putString(index, errorFileNameColumn, currentFileName);
				errorTable.putInt(index, errorTraceNoColumn, currentTraceIndex + 1);
				errorTable.putInt(index, errorKeyColumn, sourceKey);
				errorTable.putInt(index, errorSubkeyColumn, receiverKey);
	
				return false;
				}
	
			// Look up the source group and match the receiver within it
			GeometryTableBuilder.RowGroup group = sourceMatcher.getGroups().get(sourceKey);
			int rowIndex = receiverMatcher.match(group.rows, receiverKey);
	
			// No matching receiver found
			if (rowIndex < 0)
				{
				missingTotal++;
				missingReceiverCount++;
	
				// Limit error table to no more than 10,000 rows
				if (errorTable.row_count() >= 10000)
					{
					return false;
					}
	
				// Append error message to logger
				int index = errorTable.row_increment();
				errorTable.putString(index, errorFileNameColumn, currentFileName);
				errorTable.putInt(index, errorTraceNoColumn, currentTraceIndex + 1);
				errorTable.putInt(index, errorKeyColumn, sourceKey);
				errorTable.putInt(index, errorSubkeyColumn, receiverKey);
	
				return false;
				}
	
			// Write source fields into the trace header
			writeFields(sourceFormat, sourceTable, group.index, traceHeader, currentOffset);

			// Write receiver fields into the trace header
			writeFields(receiverFormat, receiverTable, rowIndex, traceHeader, currentOffset);
	
			// Write the coordinate and elevation scalars
			traceHeader.putShort(currentOffset + coordOutputPos, coordOffset);
			traceHeader.putShort(currentOffset + elevOutputPos, elevOffset);
	
			return true;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		
		return false;
	}


	private static final String[] strings;

	// Decodes the string table
	static
	{
		String[] result = new String[48];
		int count = 0;
		String list = "";
		int len = list.length();
		char separator = (char) 4;
		int index = -1;
		outer:
		while (true)
			{
			int key = 75;
			index++;
			String part = list.substring(index, index + separator);
			int state = -1;
			while (true)
				{
				char[] chars = part.toCharArray();
				for (int i = 0; i < chars.length; i++)
					{
					int mask;
					switch (i % 7)
						{
						case 0:
							mask = 54;
							break;
						case 1:
							mask = 41;
							break;
						case 2:
							mask = 49;
							break;
						case 3:
							mask = 56;
							break;
						case 4:
							mask = 10;
							break;
						case 5:
							mask = 7;
							break;
						default:
							mask = 95;
							break;
						}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
					}
				String arg = new String(chars).intern();
				switch (state)
					{
					case 0:
						result[count++] = arg;
						if ((index += separator) < len)
							{
							separator = list.charAt(index);
							break;
							}
						break outer;
					default:
						result[count++] = arg;
						if ((index += separator) < len)
							{
							separator = list.charAt(index);
							continue outer;
							}
						list = "";
						len = list.length();
						separator = (char) 15;
						index = -1;
						break;
					}
				key = 64;
				index++;
				part = list.substring(index, index + separator);
				state = 0;
				}
			}
		strings = result;
	}
}
