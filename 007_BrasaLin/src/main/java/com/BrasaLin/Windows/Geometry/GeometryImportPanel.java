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
import com.BrasaLin.Geometry.OffsetIndex;
import com.BrasaLin.Geometry.TableJoiner;
import com.BrasaLin.Windows.ASCII.AsciiField;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Shared.TableWidget;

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

public class GeometryImportPanel extends JSplitPane  implements GenericObjectListener.Listener, ActionListener
{

	// define some variables
	protected GeometryIndex project;
	protected ListEditorPanel segyPanel, sourcePanel, receiverPanel, crossPanel;
	protected TableWidget sourceTableView, receiverTableView, crossTableView, binningView, offsetView, traceView;
	protected LinearLayoutWidget leftPanel, rightPanel;
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton;
	protected JProgressBar progressBar = new JProgressBar();
	protected JButton runButton = new JButton(strings[6]);
	protected JLabel statusLabel = new JLabel(strings[39]), detailLabel = new JLabel(strings[19]);
	public String label = "";
	protected Table_Abstract sourceTable, receiverTable, crossTable;
	protected TableJoiner sourceReceiverIndex;
	protected OffsetIndex offsetIndex;
	protected HashMap_Integers<String> sourceFileIds = new HashMap_Integers<String>(), receiverFileIds = new HashMap_Integers<String>(), crossFileIds = new HashMap_Integers<String>();
	protected double coordScaleFactor = 1.0;
	protected short coordScaleOffset = 0; // scalar written to the trace header
	protected int coordScalarPos = 70;
	protected double elevScaleFactor = 1.0;
	protected short elevScaleOffset = 0; // scalar written to the trace header
	protected int elevScalarPos = 68;
	protected AsciiField sourceFormat = null;
	protected AsciiField receiverFormat = null;
	protected Table_Abstract outputTable;
	protected int fileNameColumn, traceNumberColumn, shotColumn, channelColumn;
	protected String currentFileName = "";
	protected int currentTrace = 0;
	protected int unmatchedCount = 0;
	protected int unmatchedSourceCount = 0;
	protected int unmatchedReceiverCount = 0;



	//
	// class creation
	//
	public GeometryImportPanel(GeometryIndex project)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			////
			//// save the project
			////
			this.project = project;
			////
			//// create the split pane widgets
			////
			leftPanel = LinearLayoutWidget.vert( 3,  null );
			rightPanel = LinearLayoutWidget.vert( 3,  null );
			////
			//// build the panels
			////
			buildInputPanel();
			buildOutputPanel();
			////
			//// assemble the project panel
			////
			setLeftComponent( leftPanel );
			setRightComponent( rightPanel );
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}




	protected void buildOutputPanel()
	{
		try
		{
			// output column
			LinearLayoutWidget columnLayout = rightPanel.createVertical(3, strings[43], 0);
			// section label
			columnLayout.createLabel(strings[31], 2, 0);
			//
			// Output file
			LinearLayoutWidget rowLayout = columnLayout.createHorizontal(0, null, 0);
			rowLayout.addComponent(new JLabel(strings[9]), 0);
			rowLayout.addComponent(outputPathField, 10);
			browseButton = rowLayout.createButton(strings[37], this, 0);
			String tempString = project.getSettings().string_get(strings[11], "");
			outputPathField.setText(tempString);
			//
			// create the buttons
			GridLayoutWidget gridLayout = columnLayout.createGridLayoutWidget(0, 0);
			gridLayout.addSimple( 0,  runButton, progressBar );
			gridLayout.addSimple( 1,  new JLabel(" "), statusLabel );
			gridLayout.addSimple( 2,  new JLabel(" "), detailLabel );
			runButton.addActionListener(this);
			//
			// add the table tabs
			JTabbedPane tabbedPane = new JTabbedPane();
			sourceTableView = new TableWidget();
			receiverTableView = new TableWidget();
			crossTableView = new TableWidget();
			binningView = new TableWidget();
			offsetView = new TableWidget();
			traceView = new TableWidget();
			tabbedPane.addTab(strings[32], sourceTableView);
			tabbedPane.addTab(strings[41], receiverTableView);
			tabbedPane.addTab(strings[15], crossTableView);
			tabbedPane.addTab(strings[30], binningView);
			tabbedPane.addTab(strings[20], offsetView);
			tabbedPane.addTab(strings[25], traceView);
			rightPanel.addComponent( tabbedPane, 11 );
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	


	protected void buildInputPanel()
	{
		try
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			//
			// the SEGY panel
			segyPanel = new ListEditorPanel(strings[0]);
			segyPanel.getEvents().addListener(this);
			segyPanel.allowEdit = true;
			segyPanel.allowSort = false;
			ArrayList<String> segyList = project.getSettings().stringList_get(strings[18]);
			segyPanel.setItems(segyList, false);
			tabbedPane.addTab(strings[23], segyPanel);
			//
			// the sources panel
			sourcePanel = new ListEditorPanel(strings[24]);
			sourcePanel.getEvents().addListener(this);
			sourcePanel.allowEdit = false;
			sourcePanel.allowSort = false;
			ArrayList<String> sourceList0 = project.getSettings().stringList_get(strings[14]);
			sourcePanel.setItems(sourceList0, false);
			tabbedPane.addTab(strings[2], sourcePanel);
			//
			// the receiver panel
			receiverPanel = new ListEditorPanel(strings[22]);
			receiverPanel.getEvents().addListener(this);
			receiverPanel.allowEdit = false;
			receiverPanel.allowSort = false;
			ArrayList<String> receiverList = project.getSettings().stringList_get(strings[34]);
			receiverPanel.setItems(receiverList, false);
			tabbedPane.addTab(strings[10], receiverPanel);
			//
			// the cross panel
			crossPanel = new ListEditorPanel(strings[27]);
			crossPanel.getEvents().addListener(this);
			crossPanel.allowEdit = false;
			crossPanel.allowSort = false;
			ArrayList<String> crossList = project.getSettings().stringList_get(strings[45]);
			crossPanel.setItems(crossList, false);
			tabbedPane.addTab(strings[29], crossPanel);
			leftPanel.addComponent(tabbedPane, 10);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}




	// save the edited lists to the project settings
	public void handleGenericObjectListener(Object object, Object item)
	{
		try
		{
			project.getSettings().stringList_put(strings[35], segyPanel.getValues() );
			project.getSettings().stringList_put(strings[28], sourcePanel.getValues() );
			project.getSettings().stringList_put(strings[44], receiverPanel.getValues() );
			project.getSettings().stringList_put(strings[26], crossPanel.getValues() );
			project.save();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	

	// handle the browse and run buttons
	@Override
	public void actionPerformed( ActionEvent e )
	{
		try
		{
			if (e.getSource() == browseButton)
			{
				String tempString = Tools_Chooser.getSaveFileName(strings[46]);
				if (tempString != null) outputPathField.setText(tempString);
			}
			if (e.getSource() != runButton) return;

			runConversion();

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	//
	// load table
	//
	protected Table_Abstract loadTable(String what, String whatList, String whatCode, HashMap_Integers<String> fileMap)
	{
		try
		{
			//
			// create the table
			Table_Abstract table = new Table_Memory();
			table.setName(what);
			// get format
			AsciiField format =  project.getAsciiField(what);
			format.prepareTable(table);
			// add filenumber and line columns
			int fileNumberColumn = table.column_append(strings[16], DataType.Int);
			int lineColumn = table.column_append(strings[33], DataType.Int);
			ArrayList<String> fileList = project.getSettings().stringList_get(whatList);
			int fileNumber = 1;
			for ( String fileName : fileList )
			{
				if ( !Tools_FileSystem.exists_file(fileName)) continue;
				// add to the file HashMap
				fileMap.put(fileName, fileNumber);
				// open file for reading
				BufferedReader bufferedReader = new BufferedReader( new FileReader( new File(fileName) ) );
				//
				// read the lines
				int lineNumber = 1;
				String lineString = bufferedReader.readLine();
				while (lineString != null)
				{
					// skip if it doesn't start with a flag
					if ( lineString.startsWith(whatCode))
					{
						format.parseLine( table, lineString, 0);
						// set the filenumber for this row
						int row = table.row_count();
						table.putInt(row - 1, fileNumberColumn, fileNumber);
						table.putInt(row - 1, lineColumn, lineNumber);
					}
					lineString = bufferedReader.readLine();
					// increment
					lineNumber = lineNumber + 1;
				}
				bufferedReader.close();
				fileNumber = fileNumber + 1;
			}
			//
			// Table is all loaded
			System.out.println(String.format(strings[21], what, table.row_count()) );
			return table;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}



	protected void loadScaleFactors()
	{
		////
		//// assign scale factors
		////
		try
		{
			int coordScale = project.getSettings().int_get(strings[13], 0);
			int elevScale = project.getSettings().int_get(strings[47], 0);
			// elev scale factor
			elevScaleFactor = 1.0;
			elevScaleOffset = 0;
			if (elevScale == 1) { elevScaleFactor = 10.0D; elevScaleOffset = -10;}
			if (elevScale == 2) { elevScaleFactor = 100.0D; elevScaleOffset = -100;}
			if (elevScale == 3) { elevScaleFactor = 1000.0D; elevScaleOffset = -1000; }
			// coordinate scale factor
			coordScaleFactor = 1.0D; coordScaleOffset = 0; if (coordScale == 1) { coordScaleFactor = 10.0D; coordScaleOffset = -10; }
			if (coordScale == 2) { coordScaleFactor = 100.0D; coordScaleOffset = -100; }
			if (coordScale == 3) { coordScaleFactor = 1000.0D; coordScaleOffset = -1000; }
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	













	protected void runConversion()
	{
		try
		{
			// get the output file name
			String outputFile =  outputPathField.getText();
			statusLabel.setText(" ");
			detailLabel.setText(" ");
			sourceTableView.getTable().setModel(new DefaultTableModel());
			receiverTableView.getTable().setModel(new DefaultTableModel());
			crossTableView.getTable().setModel(new DefaultTableModel());
			binningView.getTable().setModel(new DefaultTableModel()); 
			offsetView.getTable().setModel(new DefaultTableModel());
			traceView.getTable().setModel(new DefaultTableModel()); 
			project.getSettings().string_put(strings[12], outputFile);
			project.save();
			// load the three lists into tables
			sourceTable = loadTable( GeometryIndex.primaryKeyColumn, strings[28], "", sourceFileIds);
			receiverTable = loadTable( GeometryIndex.secondaryColumn, strings[44], "", receiverFileIds);
			crossTable = loadTable( GeometryIndex.thirdColumn, strings[26], "", crossFileIds);

			sourceTableView.getTable().setModel(new TableModelAdapter(sourceTable));
			receiverTableView.getTable().setModel(new TableModelAdapter(receiverTable));
			crossTableView.getTable().setModel(new TableModelAdapter(crossTable));
			// produce the binning table
			sourceReceiverIndex = new TableJoiner(sourceTable, crossTable, sourceFileIds);
			binningView.getTable().setModel( new TableModelAdapter(sourceReceiverIndex.getResultTable())); 
			if (!sourceReceiverIndex.isReady() )
			{
				// source table join failed
				statusLabel.setText(strings[8] + sourceReceiverIndex.getErrorMessage() );
				statusLabel.setForeground(Color.RED);
				return;
			}
			// produce the offset table
			offsetIndex = new OffsetIndex(receiverTable, crossTable, receiverFileIds);

			offsetView.getTable().setModel( new TableModelAdapter(offsetIndex.getResultTable())); 
			if (!offsetIndex.isReady() )
			{
				// receiver table join failed
				statusLabel.setText(strings[1] + offsetIndex.getErrorMessage() );
				statusLabel.setForeground(Color.RED);
				return;
			}
			//
			// create the unmatched trace table and add needed columns
			outputTable = new Table_Memory();
			outputTable.setName(strings[36]);
			shotColumn = outputTable.column_append(strings[5], DataType.Int);
			channelColumn = outputTable.column_append(strings[42], DataType.Int);
			fileNameColumn = outputTable.column_append(strings[17], DataType.Text);
			traceNumberColumn = outputTable.column_append(strings[3], DataType.Int);
			// set the scale factors
			loadScaleFactors();
			// prepare both formats
			sourceFormat = project.getAsciiField(strings[32]);
			receiverFormat = project.getAsciiField(strings[41]);
			sourceFormat.bindTable(sourceTable);
			receiverFormat.bindTable(receiverTable);
			ArrayList<String> segyList0 = project.getSettings().stringList_get(strings[35]);
			ArrayList<Segy> segyList = new ArrayList<Segy>();
			// preflight
			int approxTraceCount = 0;
			for (String segyName : segyList0)
			{
				// create the SEGY object
				Segy segyObject = new Segy();
				segyObject.setFileName(segyName);
				// add segy determine if it is okay
				if (!segyObject.isFileOK()) continue;
				segyList.add(segyObject);
				approxTraceCount = approxTraceCount + ((int) segyObject.traceCount());
			}
			//
			// create a modified SEGY
			// open the output file
			RandomAccessFile extractFile = new RandomAccessFile(outputFile, strings[38]);
			if (extractFile == null) return;
			//
			// process the files
			boolean canWriteAgain = true;
			int samplesPerTrace = 0;
			int bytesPerTrace = 0;
			ByteBuffer sourceBuffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer destBuffer = null;
			int traceGroup = 2000;
			byte[] sourceBytes = null;
			byte[] destBytes = null;
			boolean sameTraceSize = true;
			int outputTraceCount = 0;
			int inputTraceCount = 0;

			////
			//// progress bar
			////
			progressBar.setMaximum(approxTraceCount);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.paintImmediately(0,0,400,30);
			unmatchedSourceCount = 0;
			unmatchedCount = 0;
			unmatchedReceiverCount = 0;
			int traceCount = 0;
			for (Segy segyObject: segyList)
			{
				// determine if the same trace size
				sameTraceSize = true;
				if (canWriteAgain)
				{
					// copy the EBCDIC 3200 byte headers
					byte[] tempArray1 = segyObject.ebcdicBytes();
					byte[] tempArray2 = segyObject.headerBytes();
					extractFile.write(tempArray1, 0, 3200);
					extractFile.write(tempArray2, 0, 400);
					// determine the samples per file
					samplesPerTrace = segyObject.samplesPerTrace();
					bytesPerTrace = segyObject.bytesPerTrace();
					// create the array
					sourceBuffer = ByteBuffer_Shared.buffer(0, bytesPerTrace * traceGroup);
					sourceBuffer.order(segyObject.binaryHeader().byteOrder);
					sourceBytes = sourceBuffer.array();
					destBuffer = ByteBuffer.allocate( bytesPerTrace * traceGroup);
					destBuffer.order(segyObject.binaryHeader().byteOrder);
					destBytes = destBuffer.array();
				}
				// ensure trace length matches first file
				else if (segyObject.bytesPerTrace() != bytesPerTrace)
				{
					sameTraceSize = false;
				}
				//
				// Copy records in batches
				//
				if (sameTraceSize)
				{
					currentFileName = segyObject.fileName();
					RandomAccessFile traceFile =  new RandomAccessFile(segyObject.fileName(), strings[7]);
					// read past the file header
					traceFile.read(sourceBuffer.array(), 0, 3600);  			
					// iterate in batches of traceGroups
					for (int traceBase = 0; traceBase < segyObject.traceCount(); traceBase += traceGroup)
					{
						int lastTrace = traceBase + traceGroup - 1;
						if (lastTrace >= segyObject.traceCount()) lastTrace = (int) (segyObject.traceCount() - 1);
						int traceCount0 = lastTrace - traceBase + 1;
						inputTraceCount = inputTraceCount + traceCount0;
						int bytesToRead = (int) traceCount0 * bytesPerTrace;
						traceFile.read(sourceBuffer.array(), 0, bytesToRead);
						// write the matching traces into the output buffer
						int outTraceCount = 0;
						// loop over each trace
						for (int traceOffset = 0; traceOffset < traceCount0; ++traceOffset)
						{
							traceCount++;
							// process the trace
							currentTrace = traceBase + traceOffset;
							int fileOffset = traceOffset * bytesPerTrace;
							int shotNumber0 = sourceBuffer.getInt(fileOffset + 8);
							int channelNumber0 = sourceBuffer.getInt(fileOffset + 12);
							// test for valid trace to see if we can write it
							boolean writeTrace = processTrace(shotNumber0, channelNumber0, sourceBuffer, fileOffset);
							if (writeTrace)
							{
								// copy the trace bytes
								int outputOffset = outTraceCount * bytesPerTrace;
								for (int ii = 0; ii < bytesPerTrace; ++ii)
								{
									destBytes[ii + outputOffset] = sourceBytes[ii + fileOffset];
								}
								outputTraceCount = outputTraceCount + 1;
								// increment counting info
								outTraceCount = outTraceCount + 1;
							}
						}
						progressBar.setValue(traceCount);
						progressBar.paintImmediately(0,0,400,30);
						//
						// write the output trace bytes to disk
						if (outTraceCount > 0 ) extractFile.write(destBuffer.array(), 0, outTraceCount * bytesPerTrace );
						// reset traceGroup output count
						outTraceCount = 0;
					}
					traceFile.close();
				}	
				// only the first file supplies the file headers
				canWriteAgain = false;
			}
			extractFile.close();
			progressBar.setValue(0);
			progressBar.paintImmediately(0,0,400,30);
			// display the unmatched trace table
			traceView.getTable().setModel( new TableModelAdapter( outputTable) );
			// provide trace count info
			String status = String.format(strings[4], inputTraceCount, outputTraceCount);
			String detail = "";
			detailLabel.setForeground(Color.BLUE);
			if (unmatchedCount >= 1) 
			{
				detail = String.format(strings[40], unmatchedSourceCount, unmatchedReceiverCount);
				detailLabel.setForeground(Color.RED);
			}
			detailLabel.setText(status + detail);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}






	//
	// write the bound table fields of one row into a trace header
	//
	protected boolean writeHeaderFields(AsciiField targetFormat, Table_Abstract targetTable, int row, ByteBuffer byteBuffer, int headerOffset)
	{
		try
		{
			////
			//// for each field
			////
			for ( AsciiField.Field field: targetFormat.getFields() )
			{
				// skip if field is not bound to a table
				if (field.columnIndex < 0 ) continue;
				// process a short
				if ( field.dataType == DataType.Short )
				{
					// assign the value
					short fieldValue = (short) targetTable.getInt(row, field.columnIndex);
					if ( field.scaleCoord ) fieldValue = (short) (coordScaleFactor * targetTable.getDouble(row, field.columnIndex));
					if ( field.scaleElev ) fieldValue = (short) (elevScaleFactor * targetTable.getDouble(row, field.columnIndex));
					byteBuffer.putShort(headerOffset + field.position - 1, fieldValue);
				}
				// process a float
				if ( field.dataType == DataType.Float )
				{
					// assign the value
					float fieldValue = targetTable.getFloat(row, field.columnIndex);
					if ( field.scaleCoord ) fieldValue = (float) (coordScaleFactor * targetTable.getDouble(row, field.columnIndex));
					if ( field.scaleElev ) fieldValue = (float) (elevScaleFactor * targetTable.getDouble(row, field.columnIndex));
					byteBuffer.putFloat(headerOffset + field.position - 1, fieldValue);
				}
				// process an int
				if ( field.dataType == DataType.Int )
				{
					// assign the value
					int fieldValue = targetTable.getInt(row, field.columnIndex);
					if ( field.scaleCoord ) fieldValue = (int) (coordScaleFactor * targetTable.getDouble(row, field.columnIndex));
					if ( field.scaleElev ) fieldValue = (int) (elevScaleFactor * targetTable.getDouble(row, field.columnIndex));
					byteBuffer.putInt(headerOffset + field.position - 1, fieldValue);
				}
			}
			////
			//// return
			////
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return false;
	}
	//
	// match a trace to its source and receiver rows and update its header
	//
	protected boolean processTrace(int shotNumber0, int channelNumber0, ByteBuffer byteBuffer, int headerOffset)
	{
		try
		{
			// match shot to the source matching row
			boolean matchOK = sourceReceiverIndex.getGroups().containsKey(shotNumber0);
			if ( !matchOK )
			{
				unmatchedCount++;
				unmatchedSourceCount++;
				// add the shot number to the output table
				if ( outputTable.row_count() >= 10000 ) return false;
				int row1 = outputTable.row_increment();
				outputTable.putString(row1, fileNameColumn, currentFileName);
				outputTable.putInt(row1, traceNumberColumn, currentTrace + 1);
				outputTable.putInt(row1, shotColumn, shotNumber0);
				outputTable.putInt(row1, channelColumn, channelNumber0);
				return false; // no shot match 
			}
			// get the row group
			TableJoiner.RowGroup rowGroup = (TableJoiner.RowGroup) sourceReceiverIndex.getGroups().get(shotNumber0);
			// determine the offset row
			int offsetRow = offsetIndex.findOffsetRow(rowGroup.rows, channelNumber0);
			// verify an offset was found
			matchOK = (offsetRow >= 0);
			if ( !matchOK )
			{
				unmatchedCount++;
				unmatchedReceiverCount++;
				// add the shot number to the output table
				if ( outputTable.row_count() >= 10000 ) return false; 
				int row1 = outputTable.row_increment();
				outputTable.putString(row1, fileNameColumn, currentFileName);
				outputTable.putInt(row1, traceNumberColumn, currentTrace + 1);
				outputTable.putInt(row1, shotColumn, shotNumber0);
				outputTable.putInt(row1, channelColumn, channelNumber0);
				return false; // no match 
			}
			//
			// got here with shot match and channel match
			//
			writeHeaderFields(sourceFormat, sourceTable, rowGroup.matchRow, byteBuffer, headerOffset);
			writeHeaderFields(receiverFormat, receiverTable, offsetRow, byteBuffer, headerOffset);
			// add additional header changes - scalars
			byteBuffer.putShort( headerOffset + coordScalarPos, coordScaleOffset);
			byteBuffer.putShort( headerOffset + elevScalarPos, elevScaleOffset);
			// return
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return false;
	}

	private static final String strings[];
	static
	{
		// decode the packed string table
		String[] decoded = new String[48];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000b';
		int pos = -1;
		outer:
		while (true)
		{
			int xorKey = 45;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int mask;
					switch (index % 7) 
					{
					case 0: mask = 16; break;
					case 1: mask = 114; break;
					case 2: mask = 124; break;
					case 3: mask = 86; break;
					case 4: mask = 7; break;
					case 5: mask = 26; break;
					default: mask = 107; break;
					}
					chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (mode == 0)
				{
					if (pos >= packedLength) break outer;
					chunkLength = packed.charAt(pos);
				}
				else
				{
					if (pos < packedLength)
					{
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					// switch to the second packed table
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0003';
					pos = -1;
				}
				xorKey = 67;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				mode = 0;
			}
		}
		strings = decoded;
	}
}
