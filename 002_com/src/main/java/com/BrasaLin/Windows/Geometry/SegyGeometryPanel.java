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
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Geometry.GeometryTableJoin;
import com.BrasaLin.Geometry.OffsetTableJoin;
import com.BrasaLin.Windows.ASCII.EntryTableModel;
import com.BrasaLin.Windows.Shared.EditableTable;
import com.BrasaLin.Windows.Shared.DisplayModes;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class SegyGeometryPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{

	//===============================  Variables  =====================================
	protected GeometryIndex			geometryProject;	//Project from which information is drawn

	//Completed at left of GUI
	protected DisplayModes			fileListPane;		//SEGY files to use when building the output
	protected DisplayModes			sourceListPane;		//Source geometry ASCII file names
	protected DisplayModes			receiverListPane;	//Receiver geometry ASCII file names
	protected DisplayModes			auxListPane;		//Aux geometry ASCII file names

	//Tables for preview at right of GUI
	protected EditableTable			sourceView;			//Source table as parsed from listed ASCII files
	protected EditableTable			receiverView;		//Receiver table as parsed from listed ASCII files
	protected EditableTable			auxView;			//Aux table, used to join source and receiver
	protected EditableTable			binView;			//Source joined with aux
	protected EditableTable			offsetView;			//Receiver joined with aux
	protected EditableTable			traceView;			//Traces not matched with geometry

	//To place components in the tabbed panes
	protected LinearLayoutWidget	leftPanel;			//Panel for left of split pane
	protected LinearLayoutWidget	rightPanel;			//Panel for right of split pane

	//List elements
	protected JTextField			outputPathField = new JTextField("");	//Path of output file
	protected JButton				browseButton;		//To pick output file
	protected JProgressBar			progressBar = new JProgressBar();		//enables graphical progression
	protected JButton				runButton = new JButton(STRINGS[34]);
	protected JLabel				errorLabel = new JLabel(STRINGS[39]);
	protected JLabel				summaryLabel = new JLabel(STRINGS[22]);

	//Status text
	public String statusText = "";

	//Current tables
	protected Table_Abstract		sourceTable;
	protected Table_Abstract		receiverTable;
	protected Table_Abstract		auxTable;

	//Join tables
	protected GeometryTableJoin		binGeometry;
	protected OffsetTableJoin		offsetGeometry;

	//Building bins
	protected HashMap_Integers<String>	sourceIdMap		= new HashMap_Integers<String>();
	protected HashMap_Integers<String>	receiverIdMap	= new HashMap_Integers<String>();
	protected HashMap_Integers<String>	auxIdMap		= new HashMap_Integers<String>();

	//Scale and offset values for Segy headers
	protected double				primaryScale = 1;
	protected short					primaryOffset = 0;
	protected int					primaryBytePos = 70;
	protected double				secondaryScale = 1;
	protected short					secondaryOffset = 0;
	protected int					secondaryBytePos = 68;

	//Mapping of ASCII columns to Segy headers
	protected EntryTableModel			sourceLayout = null;
	protected EntryTableModel			receiverLayout = null;

	//Unmatched traces: first id, second id, file name and trace number per row
	protected Table_Abstract		traceTable;
	protected int					fileNameColumn;
	protected int					traceNumberColumn;
	protected int					firstIdColumn;
	protected int					secondIdColumn;
	protected String				currentFileName = "";
	protected int					currentTraceIndex = 0;

	//Counts of unmatched traces
	protected int					unmatchedTotal = 0;
	protected int					unmatchedSourceCount = 0;
	protected int					unmatchedReceiverCount = 0;

	private static final String[]	STRINGS;

	static
	{
		String[] decoded = new String[48];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer: while (true)
		{
			int key = 69;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				int mode = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] work = chars;
				int keyCopy = key;
				int index = 0;
				while (true)
				{
					int limit = charCount;
					charCount = limit;
					if (limit <= index)
					{
						String value = new String(work).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						key = 125;
						position++;
						chunk = source.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char[] target = work;
					int keyValue = keyCopy;
					int charIndex = index;
					char current = target[charIndex];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 18;
							break;
						case 1:
							mask = 121;
							break;
						case 2:
							mask = 86;
							break;
						case 3:
							mask = 61;
							break;
						case 4:
							mask = 29;
							break;
						case 5:
							mask = 74;
							break;
						default:
							mask = 24;
							break;
					}
					target[charIndex] = (char) (current ^ (keyValue ^ mask));
					index++;
				}
			}
		}
	}


	//================================  Methods  ======================================
	public SegyGeometryPanel(GeometryIndex geoProject)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			geometryProject = geoProject;
			leftPanel = LinearLayoutWidget.vert(3, null);
			rightPanel = LinearLayoutWidget.vert(3, null);
			buildLeftPanel();
			buildRightPanel();
			setLeftComponent(leftPanel);
			setRightComponent(rightPanel);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Build right panel
	 */
	protected void buildRightPanel()
	{
		try
		{
			LinearLayoutWidget			holder;
			LinearLayoutWidget			outLevel;
			GridLayoutWidget			gridLayout;
			JTabbedPane					buildTabs;

			//list output file names
			outLevel = rightPanel.createVertical(3, STRINGS[19], 0);
			outLevel.createLabel(STRINGS[13], 2, 0);
			holder = outLevel.createHorizontal(0, null, 0);
			holder.addComponent(new JLabel(STRINGS[42]), 0);
			holder.addComponent(outputPathField, 10);
			browseButton = holder.createButton(STRINGS[38], this, 0);

			String outPathOld = geometryProject.parameters().string_get(STRINGS[21], "");
			outputPathField.setText(outPathOld);

			//set up grid layout and build run button and associated labels
			gridLayout = outLevel.createGridLayoutWidget(0, 0);
			gridLayout.addSimple(0, runButton, progressBar);
			gridLayout.addSimple(1, new JLabel(" "), errorLabel);
			gridLayout.addSimple(2, new JLabel(" "), summaryLabel);
			runButton.addActionListener(this);

			//make a tab pane with preview tables
			buildTabs = new JTabbedPane();
			sourceView = new EditableTable();
			receiverView = new EditableTable();
			auxView = new EditableTable();
			binView = new EditableTable();
			offsetView = new EditableTable();
			traceView = new EditableTable();
			buildTabs.addTab(STRINGS[31], sourceView);
			buildTabs.addTab(STRINGS[30], receiverView);
			buildTabs.addTab(STRINGS[14], auxView);
			buildTabs.addTab(STRINGS[44], binView);
			buildTabs.addTab(STRINGS[12], offsetView);
			buildTabs.addTab(STRINGS[45], traceView);

			//Add buildTabs to rightPanel
			rightPanel.addComponent(buildTabs, 11);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Build left panel
	 */
	protected void buildLeftPanel()
	{
		try
		{
			JTabbedPane						listTabs;
			ArrayList<String>				nameList;

			listTabs = new JTabbedPane();

			//File list
			fileListPane = new DisplayModes(STRINGS[26]);
			fileListPane.changeNotifier().addListener(this);
			fileListPane.allowWildcards = true;
			fileListPane.allowDuplicates = false;
			nameList = geometryProject.parameters().stringList_get(STRINGS[37]);
			fileListPane.setItems(nameList, false);
			listTabs.addTab(STRINGS[25], fileListPane);

			//Source file name list
			sourceListPane = new DisplayModes(STRINGS[40]);
			sourceListPane.changeNotifier().addListener(this);
			sourceListPane.allowWildcards = false;
			sourceListPane.allowDuplicates = false;
			nameList = geometryProject.parameters().stringList_get(STRINGS[8]);
			sourceListPane.setItems(nameList, false);
			listTabs.addTab(STRINGS[11], sourceListPane);

			//Receiver file name list
			receiverListPane = new DisplayModes(STRINGS[5]);
			receiverListPane.changeNotifier().addListener(this);
			receiverListPane.allowWildcards = false;
			receiverListPane.allowDuplicates = false;
			nameList = geometryProject.parameters().stringList_get(STRINGS[35]);
			receiverListPane.setItems(nameList, false);
			listTabs.addTab(STRINGS[7], receiverListPane);

			//Auxiliary file name list
			auxListPane = new DisplayModes(STRINGS[15]);
			auxListPane.changeNotifier().addListener(this);
			auxListPane.allowWildcards = false;
			auxListPane.allowDuplicates = false;
			nameList = geometryProject.parameters().stringList_get(STRINGS[28]);
			auxListPane.setItems(nameList, false);
			listTabs.addTab(STRINGS[0], auxListPane);

			leftPanel.addComponent(listTabs, 10);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}



	@Override
	public void handleGenericObjectListener(Object trigger, Object reason)
	{
		try
		{
			//=========  save all strings to parameter tree  ============

			//File name list
			geometryProject.parameters().stringList_put(STRINGS[6], fileListPane.items());

			//Source file name list
			geometryProject.parameters().stringList_put(STRINGS[4], sourceListPane.items());

			//Receiver file name list
			geometryProject.parameters().stringList_put(STRINGS[36], receiverListPane.items());

			//Auxiliary file name list
			geometryProject.parameters().stringList_put(STRINGS[32], auxListPane.items());

			//Save to file
			geometryProject.saveParameters();

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			//Browse file
			if (ae.getSource() == browseButton)
			{
				String				fileName;

				fileName = Tools_Chooser.getSaveFileName(STRINGS[9]);
				try
				{
					if (fileName != null)
					{
						outputPathField.setText(fileName);
					}
				}
				catch (Exception ex)
				{
					throw rethrown(ex);
				}
			}

			//Run
			if (ae.getSource() == runButton)
			{
				runConversion();
			}

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * Parse each listed ASCII file and store its lines in one table
	 * @param tableName			Name of table, such as source
	 * @param listKey			Parameter tree key of the file list
	 * @param comment			Only lines starting with this prefix are read
	 * @param idMap				ID map to fill
	 */
	protected Table_Abstract loadTable(String tableName, String listKey, String comment, HashMap_Integers<String> idMap)
	{
		int					stopFlag = FlowFlags.stopFlag();

		try
		{
			String							currentLine;
			EntryTableModel					layoutModel;
			ArrayList<String>				fileNameList;
			int								fileID = 1;
			int								lineNumber;
			int								setIndex;
			int								setColumn;
			BufferedReader 					br;

			//Output table
			Table_Abstract table = new Table_Memory();
			table.setName(tableName);

			//layout
			layoutModel = geometryProject.layout(tableName);
			layoutModel.defineColumns(table);

			//build extra fields
			setColumn = table.column_append(STRINGS[46], DataType.Int);
			setIndex = table.column_append(STRINGS[16], DataType.Int);

			//read each file
			fileNameList = geometryProject.parameters().stringList_get(listKey);
			for (String oneFile: fileNameList)
			{
				try
				{
					if (stopFlag != 0)
						return table;
					if (Tools_FileSystem.exists_file(oneFile))
					{
						//associate with ID
						idMap.put(oneFile, fileID);

						//read lines
						File datFile = new File(oneFile);
						br = new BufferedReader(new FileReader(oneFile));
						lineNumber = 1;
						currentLine = br.readLine();
						while (currentLine != null)
						{
							if (stopFlag != 0)
								break;

							//put valid line to table
							if (currentLine.startsWith(comment))
							{
								//parse line and add to existing table
								layoutModel.parseLine(table, currentLine, 0);
								table.putInt(table.row_count() - 1, setColumn, fileID);
								table.putInt(table.row_count() - 1, setIndex, lineNumber);
							}

							//read next line
							currentLine = br.readLine();
							lineNumber++;
						}
						br.close();
						fileID++;
					}
				}
				catch (Exception ex)
				{
					throw rethrown(ex);
				}

				if (stopFlag != 0)
					break;
			}

			//Completed
			System.out.println(String.format(STRINGS[27], tableName, table.row_count()));

			return table;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	

	/**
	 * Determine scaling of coordinates based on tags chosen in parameter tree
	 */
	protected void applyScales()
	{
		try
		{
			int				primaryChoice = geometryProject.parameters().int_get(STRINGS[41], 0);
			int				secondChoice = geometryProject.parameters().int_get(STRINGS[17], 0);

			//Secondary
			secondaryScale = 1.0;
			secondaryOffset = 0;
			try
			{
				if (secondChoice == 1)
				{
					secondaryScale = 10.0;
					secondaryOffset = -10;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}
			try
			{
				if (secondChoice == 2)
				{
					secondaryScale = 100.0;
					secondaryOffset = -100;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}
			try
			{
				if (secondChoice == 3)
				{
					secondaryScale = 1000.0;
					secondaryOffset = -1000;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}

			//Primary
			primaryScale = 1.0;
			primaryOffset = 0;
			try
			{
				if (primaryChoice == 1)
				{
					primaryScale = 10.0;
					primaryOffset = -10;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}
			try
			{
				if (primaryChoice == 2)
				{
					primaryScale = 100.0;
					primaryOffset = -100;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}
			try
			{
				if (primaryChoice == 3)
				{
					primaryScale = 1000.0;
					primaryOffset = -1000;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Pull trace info from SEGY files and put correct info to new output SEGY file
	 */
	protected void runConversion()
	{
		int					continueFlag = FlowFlags.continueFlag();

		try
		{
			String						outputFileName;
			ArrayList<String>			sgyFileNames;
			Iterator<Segy>				segyIt;
			ArrayList<Segy>				segyList;							//Going to hang onto information about files until done
			RandomAccessFile			segyWriter;
			Segy						oneFile;
			ByteBuffer					oneFileImage;
			ByteBuffer					writeBuffer = null;
			RandomAccessFile			workFile;							//Input SEGY file being read
			int							tracesChecked;
			int							tracesRead;
			int							tracesWritten;
			int							bufferedTraces;
			int							tempInt;
			int							samplesPerTrace = 0;
			int							bytesPerTrace = 0;
			int							readTrace0 = 0;
			int							readTraceN = 0;
			int							maxTraceCount = 2000;				//maximum number of traces to buffer from SEGY input file at once
			int							traceCount;
			boolean						goodSegyFile;
			boolean						firstFile = true;
			byte[]						writeBytes = null;
			byte[]						readBytes = null;
			int							workingTraceCount;
			int							traceNumber;

			//clear the tables from last try
			errorLabel.setText(" ");
			summaryLabel.setText(" ");
			sourceView.table().setModel(new DefaultTableModel());
			receiverView.table().setModel(new DefaultTableModel());
			auxView.table().setModel(new DefaultTableModel());
			binView.table().setModel(new DefaultTableModel());
			offsetView.table().setModel(new DefaultTableModel());
			traceView.table().setModel(new DefaultTableModel());

			//what output file
			outputFileName = outputPathField.getText();
			geometryProject.parameters().string_put(STRINGS[20], outputFileName);
			geometryProject.saveParameters();

			//load tables
			sourceTable = loadTable(GeometryIndex.sourceKeyColumn, STRINGS[4], "", sourceIdMap);
			receiverTable = loadTable(GeometryIndex.sourceOptionalColumnB, STRINGS[36], "", receiverIdMap);
			auxTable = loadTable(GeometryIndex.sourceOptionalColumnA, STRINGS[32], "", auxIdMap);

			//Table views
			sourceView.table().setModel(new TableModelAdapter(sourceTable));
			receiverView.table().setModel(new TableModelAdapter(receiverTable));
			auxView.table().setModel(new TableModelAdapter(auxTable));

			//Join source - aux, check integrity
			binGeometry = new GeometryTableJoin(sourceTable, auxTable, sourceIdMap);
			binView.table().setModel(new TableModelAdapter(binGeometry.table()));
			if (binGeometry.isValid() == false)
			{
				//Error joining geometry
				errorLabel.setText(STRINGS[47] + binGeometry.errorMessage());
				errorLabel.setForeground(Color.red);
				return;
			}

			//Join receiver - aux, check integrity
			offsetGeometry = new OffsetTableJoin(receiverTable, auxTable, receiverIdMap);
			offsetView.table().setModel(new TableModelAdapter(offsetGeometry.table()));
			if (offsetGeometry.isValid() == false)
			{
				//Error joining geometry
				errorLabel.setText(STRINGS[24] + offsetGeometry.errorMessage());
				errorLabel.setForeground(Color.red);
				return;
			}

			//Other tables
			traceTable = new Table_Memory();
			traceTable.setName(STRINGS[2]);
			firstIdColumn = traceTable.column_append(STRINGS[43], DataType.Int);
			secondIdColumn = traceTable.column_append(STRINGS[29], DataType.Int);
			fileNameColumn = traceTable.column_append(STRINGS[3], DataType.Text);
			traceNumberColumn = traceTable.column_append(STRINGS[10], DataType.Int);

			//build up header mapping, primary/secondary coordinate scales
			applyScales();
			sourceLayout = geometryProject.layout(STRINGS[31]);
			receiverLayout = geometryProject.layout(STRINGS[30]);
			sourceLayout.attachTable(sourceTable);
			receiverLayout.attachTable(receiverTable);
			

			//collect the readable SEGY files of the project
			sgyFileNames = geometryProject.parameters().stringList_get(STRINGS[6]);
			segyList = new ArrayList<Segy>();
			traceCount = 0;
			for (String sgyListItem: sgyFileNames)
			{
				goodSegyFile = true;
				oneFile = new Segy();
				try
				{
					oneFile.setFileName (sgyListItem);
					if (continueFlag == 0)
						return;
					if (! oneFile.isFileOK())
						goodSegyFile = false;
				}
				catch (Exception ex)
				{
					throw rethrown(ex);
				}

				if (goodSegyFile)
				{
					segyList.add(oneFile);
					traceCount += oneFile.traceCount();
				}

				if (continueFlag == 0)
					break;
			}

			//Start the output file
			segyWriter = new RandomAccessFile(outputFileName, STRINGS[33]);
			if (segyWriter == null)
				return;

			//Traverse all traces in the SEGY file(s)
			oneFileImage = ByteBuffer_Shared.buffer(0, 111);
			tracesRead = 0;
			tracesChecked = 0;
			tracesWritten = 0;
			progressBar.setMaximum(traceCount);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			unmatchedTotal = 0;
			unmatchedSourceCount = 0;
			unmatchedReceiverCount = 0;
			segyIt = segyList.iterator();
			while(segyIt.hasNext())
			{
				oneFile = segyIt.next();
				goodSegyFile = true;

				//On first file, write the headers of the output file
				try
				{
					if (continueFlag == 0)
						break;

					if (firstFile)
					{
						byte[]			oldEbcdicBytes;
						byte[]			oldHeaderBytes;

						//put header info of the first SEGY file to output file
						oldEbcdicBytes = oneFile.ebcdicBytes();
						oldHeaderBytes = oneFile.headerBytes();
						segyWriter.write(oldEbcdicBytes, 0, 3200);
						segyWriter.write(oldHeaderBytes, 0, 400);

						//initialize the buffer that will hold trace header + samples
						samplesPerTrace = oneFile.samplesPerTrace();
						bytesPerTrace = oneFile.bytesPerTrace();
						tempInt = bytesPerTrace * maxTraceCount;
						oneFileImage = ByteBuffer_Shared.buffer(0, tempInt);
						oneFileImage.order(oneFile.binaryHeader().byteOrder);
						readBytes = oneFileImage.array();


						writeBuffer = ByteBuffer.allocate(tempInt);
						writeBuffer.order(oneFile.binaryHeader().byteOrder);
						writeBytes = writeBuffer.array();

						//Ready to start reading traces from SEGY input file(s)
						firstFile = false;
					}
					else
					{
						//Skip files whose bytesPerTrace differs from the first file
						if (oneFile.bytesPerTrace() != bytesPerTrace)
						{
							goodSegyFile = false;
						}
					}
				}
				catch (Exception ex)
				{
					throw rethrown(ex);
				}

				if (goodSegyFile)
				{
					//go through the one SEGY file
					currentFileName = oneFile.fileName();
					workFile = new RandomAccessFile(oneFile.fileName(), STRINGS[1]);

					//skip the file headers
					workFile.read(oneFileImage.array(), 0, 3600);

					//traverse SEGY trace headers/samples
					for (readTrace0=0; readTrace0 < oneFile.traceCount(); readTrace0 += maxTraceCount)
					{
						//only read up until number of traces
						readTraceN = readTrace0 + maxTraceCount - 1;
						readTraceN = Math.min(readTraceN, (int) oneFile.traceCount() - 1);

						//read a chunk of traces from SEGY
						workingTraceCount = readTraceN - readTrace0 + 1;
						tracesRead += workingTraceCount;
						tempInt = workingTraceCount * bytesPerTrace;
						workFile.read(oneFileImage.array(), 0, tempInt);

						//build up a buffer to write in one shot
						bufferedTraces = 0;
						if (continueFlag == 0)
							break;

						for (traceNumber = 0; traceNumber < workingTraceCount; traceNumber++)
						{
							tracesChecked++;
							currentTraceIndex = traceNumber + readTrace0;

							tempInt = traceNumber * bytesPerTrace;
							int firstID = oneFileImage.getInt(tempInt + 8);
							int secondID = oneFileImage.getInt(tempInt + 12);

							try
							{
								//skip trace if receiver/source not found in geometry
								boolean matched = matchTrace(firstID, secondID, oneFileImage, tempInt);
								if (continueFlag == 0)
									break;

								if (matched)
								{
									int writeStart = bufferedTraces * bytesPerTrace;

									//Copy the trace from readBytes to writeBytes to write out
									for (int i = 0; i < bytesPerTrace; i++)
									{
										writeBytes[i+writeStart] = readBytes[i+tempInt];
									}

									tracesWritten++;
									bufferedTraces++;
								}
							}
							catch (Exception ex)
							{
								throw rethrown(ex);
							}
						}

						//update progress bar
						progressBar.setValue(tracesRead);
						progressBar.paintImmediately(0, 0, 400, 30);

						//write out a chunk of traces
						try
						{
							if (bufferedTraces > 0)
							{
								segyWriter.write(writeBuffer.array(), 0, bufferedTraces * bytesPerTrace);
							}
						}
						catch (Exception ex)
						{
							throw rethrown(ex);
						}

						if (continueFlag == 0)
							break;
					}

					workFile.close();
				}
			}

			segyWriter.close();

			//Reset progress bar
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);

			//Show traces
			traceView.table().setModel(new TableModelAdapter(traceTable));

			//Summarize results
			String message1 = String.format(STRINGS[23], tracesChecked, tracesWritten);
			String message2 = "";
			summaryLabel.setForeground(Color.blue);
			if (unmatchedTotal >= 1)
			{
				message2 = String.format(STRINGS[18], unmatchedSourceCount, unmatchedReceiverCount);
				summaryLabel.setForeground(Color.red);
			}
			summaryLabel.setText(message1 + message2);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Write header fields listed in model from the values in the table at row
	 * @return					true when completed, false on error
	 */
	protected boolean fillHeaderFields(EntryTableModel model, Table_Abstract table, int row, ByteBuffer buffer, int startByte)
	{
		int					continueFlag = FlowFlags.continueFlag();

		try
		{
			for (EntryTableModel.Field oneField: model.fields())
			{
				try
				{
					if (continueFlag == 0)
						return (oneField.column & 1) != 0;

					if (oneField.column >= 0)
					{
						if (oneField.dataType == DataType.Short)
						{
							short				val;

							val = (short) table.getInt(row, oneField.column);
							if (oneField.primaryScaled == true)
								val = (short) (primaryScale * table.getDouble(row, oneField.column));
							if (oneField.secondaryScaled == true)
								val = (short) (secondaryScale * table.getDouble(row, oneField.column));
							buffer.putShort(startByte + oneField.bytePosition - 1, val);
						}
						if (oneField.dataType == DataType.Float)
						{
							float				val;

							val = table.getFloat(row, oneField.column);
							if (oneField.primaryScaled == true)
								val = (float) (primaryScale * table.getDouble(row, oneField.column));
							if (oneField.secondaryScaled == true)
								val = (float) (secondaryScale * table.getDouble(row, oneField.column));
							buffer.putFloat(startByte + oneField.bytePosition - 1, val);
						}
						if (oneField.dataType == DataType.Int)
						{
							int				val;

							val = table.getInt(row, oneField.column);
							if (oneField.primaryScaled == true)
								val = (int) (primaryScale * table.getDouble(row, oneField.column));
							if (oneField.secondaryScaled == true)
								val = (int) (secondaryScale * table.getDouble(row, oneField.column));
							buffer.putInt(startByte + oneField.bytePosition - 1, val);
						}
					}
				}
				catch (Exception ex)
				{
					throw rethrown(ex);
				}

				if (continueFlag == 0)
					break;
			}

			//Completed
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	/**
	 * Check if SEGY trace exists in both source and receiver table
	 * @param firstID			First point of trace, likely shot
	 * @param secondID			Second point of trace, likely channel
	 * @param buffer			Buffer holding the trace headers
	 * @param startByte			Start of trace header
	 * @return					true if trace is allowed to be written out
	 */
	protected boolean matchTrace(int firstID, int secondID, ByteBuffer buffer, int startByte)
	{
		try
		{
			GeometryTableJoin.RowGroup			matchSource;
			int									receiverRow;
			int									newRow;

			//Does source exist?
			try
			{
				if (binGeometry.sourceMap().containsKey(firstID) == false)
				{
					unmatchedTotal++;
					unmatchedSourceCount++;

					//Limit the number of reported rows
					if (traceTable.row_count() >= 10000)
						return false;

					newRow = traceTable.row_increment();
					traceTable.putString(newRow, fileNameColumn, currentFileName);
					traceTable.putInt(newRow, traceNumberColumn, currentTraceIndex + 1);
					traceTable.putInt(newRow, firstIdColumn, firstID);
					traceTable.putInt(newRow, secondIdColumn, secondID);
					return false;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}

			//source has match
			matchSource = binGeometry.sourceMap().get(firstID);

			//Does receiver exist?
			receiverRow = offsetGeometry.findRow(matchSource.groupKey, secondID);
			try
			{
				if (receiverRow < 0)
				{
					unmatchedTotal++;
					unmatchedReceiverCount++;

					//Limit the number of reported rows
					if (traceTable.row_count() >= 10000)
						return false;

					newRow = traceTable.row_increment();
					traceTable.putString(newRow, fileNameColumn, currentFileName);
					traceTable.putInt(newRow, traceNumberColumn, currentTraceIndex + 1);
					traceTable.putInt(newRow, firstIdColumn, firstID);
					traceTable.putInt(newRow, secondIdColumn, secondID);
					return false;
				}
			}
			catch (Exception ex)
			{
				throw rethrown(ex);
			}

			//receiver has match, can write out
			//Source
			fillHeaderFields(sourceLayout, sourceTable, matchSource.row, buffer, startByte);

			//Receiver
			fillHeaderFields(receiverLayout, receiverTable, receiverRow, buffer, startByte);

			//Coordinates
			buffer.putShort(startByte + primaryBytePos, primaryOffset);
			buffer.putShort(startByte + secondaryBytePos, secondaryOffset);

			//Completed, allow trace to be written to the output file
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		//Trace rejected after an error
		return false;
	}

	/**
	 * Hands back the given exception so that it can be thrown again
	 */
	private static Exception rethrown(Exception ex)
	{
		return ex;
	}



}
