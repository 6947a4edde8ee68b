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
import com.BrasaLin.Data.ProjectTableModel;
import com.BrasaLin.Geometry.RangeIndex;
import com.BrasaLin.Geometry.SecondGeometryBuilder;
import com.BrasaLin.Geometry.TableJoiner;
import com.BrasaLin.Windows.ASCII.AsciiValidator;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.GridPanel;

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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class SegyExportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
	private static final String[] strings;

	// Decodes the packed string table used by this panel.
	static
	{
		String[] decoded = new String[48];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;

		outer:
		while(true)
		{
			int key = 56;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int phase = -1;

			while(true)
			{
				char[] chars = chunk.toCharArray();

				for(int ii = 0; ii < chars.length; ii++)
				{
					int mask;

					switch(ii % 7)
					{
						case 0:
							mask = 4;
							break;
						case 1:
							mask = 14;
							break;
						case 2:
							mask = 109;
							break;
						case 3:
							mask = 56;
							break;
						case 4:
							mask = 22;
							break;
						case 5:
							mask = 5;
							break;
						default:
							mask = 98;
							break;
					}

					chars[ii] = (char)(chars[ii] ^ (key ^ mask));
				}

				String value = new String(chars).intern();

				switch(phase)
				{
					case 0:
						decoded[count++] = value;

						if((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							break;
						}

						strings = decoded;
						break outer;

					default:
						decoded[count++] = value;

						if((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							continue outer;
						}

						packed = "";
						packedLength = "".length();
						chunkLength = '\u000f';
						position = -1;
						break;
				}

				key = 32;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				phase = 0;
			}
		}
	}

	protected RangeIndex project;
	protected FileListPanel segyFilesPanel;
	protected FileListPanel shotFilesPanel;
	protected FileListPanel receiverFilesPanel;
	protected FileListPanel geometryFilesPanel;
	protected GridPanel firstTableView;
	protected GridPanel secondTableView;
	protected GridPanel thirdTableView;
	protected GridPanel firstCheckView;
	protected GridPanel secondCheckView;
	protected GridPanel outputView;
	protected LinearLayoutWidget leftLayout;
	protected LinearLayoutWidget rightLayout;
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton;
	protected JProgressBar progressBar = new JProgressBar();
	protected JButton runButton = new JButton(strings[10]);
	protected JLabel statusLabel = new JLabel(strings[39]);
	protected JLabel summaryLabel = new JLabel(strings[45]);
	public String message = "";
	protected Table_Abstract firstTable;
	protected Table_Abstract secondTable;
	protected Table_Abstract thirdTable;
	protected TableJoiner firstGeometry;
	protected SecondGeometryBuilder secondGeometry;
	protected HashMap_Integers<String> firstTableIds = new HashMap_Integers<String>();
	protected HashMap_Integers<String> secondTableIds = new HashMap_Integers<String>();
	protected HashMap_Integers<String> thirdTableIds = new HashMap_Integers<String>();
	protected double scaleA = 1.0;
	protected short shiftA = 0;
	protected int headerOffsetA = 70;
	protected double scaleB = 1.0;
	protected short shiftB = 0;
	protected int headerOffsetB = 68;
	protected AsciiValidator firstAsciiWriter = null;
	protected AsciiValidator secondAsciiWriter = null;
	protected Table_Abstract outputTable;
	protected int fileNameColumn;
	protected int lineNumberColumn;
	protected int firstKeyColumn;
	protected int secondKeyColumn;
	protected String currentFileName = "";
	protected int currentTraceIndex = 0;
	protected int missingCount = 0;
	protected int firstMissingCount = 0;
	protected int secondMissingCount = 0;


	public SegyExportPanel(RangeIndex project)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			this.project = project;

			this.leftLayout = LinearLayoutWidget.vert(3, null);
			this.rightLayout = LinearLayoutWidget.vert(3, null);

			this.buildLeftPanel();
			this.buildRightPanel();

			this.setLeftComponent(this.leftLayout);
			this.setRightComponent(this.rightLayout);
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected void buildRightPanel()
	{
		try
		{
			LinearLayoutWidget layout = this.rightLayout;
			LinearLayoutWidget widget = layout.createVertical(3, this.strings[7], 0);
			layout = widget;
			widget.createLabel(this.strings[40], SwingConstants.LEFT, 0);
			widget = layout.createHorizontal(0, null, 0);
			widget.addComponent(new JLabel(this.strings[29]), 0);
			widget.addComponent(this.outputPathField, 10);
			this.browseButton = widget.createButton(this.strings[5], this, 0);
			String text = this.project.getSettings().string_get(this.strings[3], "");
			this.outputPathField.setText(text);
			GridLayoutWidget grid = layout.createGridLayoutWidget(0, 0);
			grid.addSimple(0, this.runButton, this.progressBar);
			grid.addSimple(1, new JLabel(" "), this.statusLabel);
			grid.addSimple(2, new JLabel(" "), this.summaryLabel);
			this.runButton.addActionListener(this);

			JTabbedPane tabs = new JTabbedPane();
			this.firstTableView = new GridPanel();
			this.secondTableView = new GridPanel();
			this.thirdTableView = new GridPanel();
			this.firstCheckView = new GridPanel();
			this.secondCheckView = new GridPanel();
			this.outputView = new GridPanel();
			tabs.addTab(this.strings[27], this.firstTableView);
			tabs.addTab(this.strings[43], this.secondTableView);
			tabs.addTab(this.strings[37], this.thirdTableView);
			tabs.addTab(this.strings[1], this.firstCheckView);
			tabs.addTab(this.strings[2], this.secondCheckView);
			tabs.addTab(this.strings[23], this.outputView);

			this.rightLayout.addComponent(tabs, 11);
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected void buildLeftPanel()
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();

			this.segyFilesPanel = new FileListPanel(this.strings[31]);
			this.segyFilesPanel.getChangeBroadcaster().addListener(this);
			this.segyFilesPanel.allowMultiple = true;
			this.segyFilesPanel.allowDrop = false;
			ArrayList<String> list = this.project.getSettings().stringList_get(this.strings[13]);
			this.segyFilesPanel.setFiles(list, false);
			tabs.addTab(this.strings[32], this.segyFilesPanel);

			this.shotFilesPanel = new FileListPanel(this.strings[6]);
			this.shotFilesPanel.getChangeBroadcaster().addListener(this);
			this.shotFilesPanel.allowMultiple = false;
			this.shotFilesPanel.allowDrop = false;
			list = this.project.getSettings().stringList_get(this.strings[46]);
			this.shotFilesPanel.setFiles(list, false);
			tabs.addTab(this.strings[27], this.shotFilesPanel);

			this.receiverFilesPanel = new FileListPanel(this.strings[36]);
			this.receiverFilesPanel.getChangeBroadcaster().addListener(this);
			this.receiverFilesPanel.allowMultiple = false;
			this.receiverFilesPanel.allowDrop = false;
			list = this.project.getSettings().stringList_get(this.strings[20]);
			this.receiverFilesPanel.setFiles(list, false);
			tabs.addTab(this.strings[43], this.receiverFilesPanel);

			this.geometryFilesPanel = new FileListPanel(this.strings[12]);
			this.geometryFilesPanel.getChangeBroadcaster().addListener(this);
			this.geometryFilesPanel.allowMultiple = false;
			this.geometryFilesPanel.allowDrop = false;
			list = this.project.getSettings().stringList_get(this.strings[24]);
			this.geometryFilesPanel.setFiles(list, false);
			tabs.addTab(this.strings[4], this.geometryFilesPanel);

			this.leftLayout.addComponent(tabs, 10);
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	public void handleGenericObjectListener(Object sender, Object userData)
	{
		try
		{
			this.project.getSettings().stringList_put(this.strings[26], this.segyFilesPanel.getFiles());
			this.project.getSettings().stringList_put(this.strings[11], this.shotFilesPanel.getFiles());
			this.project.getSettings().stringList_put(this.strings[8], this.receiverFilesPanel.getFiles());
			this.project.getSettings().stringList_put(this.strings[16], this.geometryFilesPanel.getFiles());
			this.project.saveSettings();
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == this.browseButton)
			{
				String fileName = Tools_Chooser.getSaveFileName(this.strings[30]);

				if(fileName != null)
				{
					outputPathField.setText(fileName);
				}
			}

			if(e.getSource() == runButton)
			{
				this.run();
			}
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected Table_Abstract loadTable(String tableName, String fileNameList, String headerKey, HashMap_Integers<String> idList)
	{
		int stopFlag = RunControl.getStopFlag();

		try
		{
			Table_Abstract table = new Table_Memory();
			table.setName(tableName);

			AsciiValidator parser = this.project.getDocument(tableName);
			parser.bindTable(table);

			int ii = table.column_append(this.strings[0], DataType.Int);
			int lineIndex = table.column_append(this.strings[21], DataType.Int);
			int fileId = 1;

			ArrayList<String> fileList = this.project.getSettings().stringList_get(fileNameList);

			for(String fileName: fileList)
			{
				if(stopFlag == 0)
				{
					return table;
				}

				if( ! Tools_FileSystem.exists_file(fileName))
				{
					continue;
				}

				idList.put(fileName, fileId);

				File file = new File(fileName);
				BufferedReader reader = new BufferedReader(new FileReader(fileName));

				int lineNumber = 1;
				String line = reader.readLine();

				while(line != null)
				{
					boolean eolFlag = line.startsWith(headerKey);

					if(stopFlag == 0)
					{
						break;
					}

					if(eolFlag)
					{
						parser.parseLine(table, line, 0);
						int rr = table.row_count();
						table.putInt(rr - 1, ii, fileId);
						table.putInt(rr - 1, lineIndex, lineNumber);
					}

					line = reader.readLine();
					lineNumber++;

					if(stopFlag == 0)
					{
						break;
					}
				}

				reader.close();
				fileId++;
			}

			System.out.println(String.format(this.strings[25], tableName, table.row_count()));
			return table;
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}

		return null;
	}

	protected void applyScaling()
	{
		try
		{
			int codeA = this.project.getSettings().int_get(this.strings[41], 0);
			int codeB = this.project.getSettings().int_get(this.strings[47], 0);

			this.scaleB = 1.0;
			this.shiftB = 0;

			if(codeB==1)
				{
				this.scaleB = 10.0;
				this.shiftB = -10;
				}

			if(codeB==2)
				{
				this.scaleB = 100.0;
				this.shiftB = -100;
				}

			if(codeB==3)
				{
				this.scaleB = 1000.0;
				this.shiftB = -1000;
				}

			this.scaleA = 1.0;
			this.shiftA = 0;

			if(codeA==1)
				{
				this.scaleA = 10.0;
				this.shiftA = -10;
				}

			if(codeA==2)
				{
				this.scaleA = 100.0;
				this.shiftA = -100;
				}

			if(codeA==3)
				{
				this.scaleA = 1000.0;
				this.shiftA = -1000;
				}
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected void run()
	{
		int runFlag = RunControl.getRunFlag();

		try
		{
			this.statusLabel.setText(" ");
			this.summaryLabel.setText(" ");
			this.firstTableView.getTable().setModel(new DefaultTableModel());
			this.secondTableView.getTable().setModel(new DefaultTableModel());
			this.thirdTableView.getTable().setModel(new DefaultTableModel());
			this.firstCheckView.getTable().setModel(new DefaultTableModel());
			this.secondCheckView.getTable().setModel(new DefaultTableModel());
			this.outputView.getTable().setModel(new DefaultTableModel());

			String outputPath = this.outputPathField.getText();
			this.project.getSettings().string_put(this.strings[17], outputPath);
			this.project.saveSettings();

			this.firstTable = this.loadTable(RangeIndex.PRIMARY_TABLE, this.strings[46], "", this.firstTableIds);
			this.secondTable = this.loadTable(RangeIndex.SECONDARY_TABLE, this.strings[20], "", this.secondTableIds);
			this.thirdTable = this.loadTable(RangeIndex.TERTIARY_TABLE, this.strings[24], "", this.thirdTableIds);

			this.firstTableView.getTable().setModel(new ProjectTableModel(this.firstTable));
			this.secondTableView.getTable().setModel(new ProjectTableModel(this.secondTable));
			this.thirdTableView.getTable().setModel(new ProjectTableModel(this.thirdTable));

			this.firstGeometry = new TableJoiner(this.firstTable, this.thirdTable, this.firstTableIds);
			this.firstCheckView.getTable().setModel(new ProjectTableModel(this.firstGeometry.getResultTable()));

			if( ! this.firstGeometry.isBuilt())
			{
				this.statusLabel.setText(this.strings[33] + this.firstGeometry.getErrorMessage());
				this.statusLabel.setForeground(Color.RED);
				return;
			}

			this.secondGeometry = new SecondGeometryBuilder(this.secondTable, this.thirdTable, this.secondTableIds);
			this.secondCheckView.getTable().setModel(new ProjectTableModel(this.secondGeometry.getResultTable()));

			if( ! this.secondGeometry.isBuilt())
			{
				this.statusLabel.setText(this.strings[18] + this.secondGeometry.getErrorMessage());
				this.statusLabel.setForeground(Color.RED);
				return;
			}

			this.outputTable = new Table_Memory();
			this.outputTable.setName(this.strings[42]);
			this.firstKeyColumn = this.outputTable.column_append(this.strings[44], DataType.Int);
			this.secondKeyColumn = this.outputTable.column_append(this.strings[15], DataType.Int);
			this.fileNameColumn = this.outputTable.column_append(this.strings[9], DataType.Text);
			this.lineNumberColumn = this.outputTable.column_append(this.strings[34], DataType.Int);

			this.applyScaling();
			this.firstAsciiWriter = this.project.getDocument(this.strings[28]);
			this.secondAsciiWriter = this.project.getDocument(this.strings[22]);
			this.firstAsciiWriter.mapColumns(this.firstTable);
			this.secondAsciiWriter.mapColumns(this.secondTable);

			ArrayList<String> segyFileList = this.project.getSettings().stringList_get(this.strings[13]);

			ArrayList<Segy> ffList = new ArrayList<Segy>();
			int totalTraces = 0;

			for(String segyFileName: segyFileList)
			{
				Segy ff = new Segy();
				ff.setFileName(segyFileName);

				if(runFlag != 0)
				{
					return;
				}

				if(ff.isFileOK())
				{
					ffList.add(ff);
					totalTraces += ff.traceCount();
				}

				if(runFlag != 0)
				{
					break;
				}
			}

			RandomAccessFile stream = new RandomAccessFile(outputPath, this.strings[14]);

			if(stream == null)
			{
				return;
			}

			ByteBuffer inBuffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer outBuffer = null;
			int blockRows = 2000;

			byte[] inArray = null;
			byte[] outArray = null;

			boolean firstFlag = true;
			int tracesRead = 0;

			this.progressBar.setMaximum(totalTraces);
			this.progressBar.setMinimum(0);
			this.progressBar.setValue(0);
			this.progressBar.paintImmediately(0, 0, 400, 30);

			this.firstMissingCount = 0;
			this.missingCount = 0;
			this.secondMissingCount = 0;

			int tracesMatched = 0;
			int tracesWritten = 0;

			int sourceBytesPerTrace = 0;
			int sourceTracesPerBlock = 0;
			int sourceTraceCount = 0;
			int sourceSamplesPerTrace = 0;
			int rowsInBuffer = 0;

			for(Segy ff: ffList)
			{
				if(runFlag != 0)
				{
					break;
				}

				if(firstFlag)
				{
					byte[] ebcdicHeader = ff.ebcdicBytes();
					byte[] binaryHeader = ff.headerBytes();
					stream.write(ebcdicHeader, 0, 3200);
					stream.write(binaryHeader, 0, 400);

					sourceSamplesPerTrace = ff.samplesPerTrace();
					sourceBytesPerTrace = ff.bytesPerTrace();

					sourceTracesPerBlock = sourceBytesPerTrace * blockRows;
					inBuffer = ByteBuffer_Shared.buffer(0, sourceTracesPerBlock);
					inBuffer.order(ff.binaryHeader().b);
					inArray = inBuffer.array();

					outBuffer = ByteBuffer.allocate(sourceTracesPerBlock);
					outBuffer.order(ff.binaryHeader().b);
					outArray = outBuffer.array();
				}

				boolean okFlag = true;

				// Later files must share the trace length of the first one.
				if( ! firstFlag && ff.bytesPerTrace() != sourceBytesPerTrace)
				{
					okFlag = false;
				}

				if(okFlag)
				{
					this.currentFileName = ff.fileName();
					RandomAccessFile inStream = new RandomAccessFile(ff.fileName(), this.strings[38]);
					inStream.read(inBuffer.array(), 0, 3600);

					int blockStart = 0;

					while(blockStart < ff.traceCount())
					{
						int blockEnd = blockStart + blockRows - 1;
						blockEnd = Math.min(blockEnd, (int)(ff.traceCount() - 1));
						rowsInBuffer = blockEnd - blockStart + 1;
						tracesRead += rowsInBuffer;
						sourceTraceCount = rowsInBuffer * sourceBytesPerTrace;
						inStream.read(inBuffer.array(), 0, sourceTraceCount);

						int rowID = 0;
						int ii = 0;

						if(runFlag != 0)
						{
							break;
						}

						while(ii < rowsInBuffer)
						{
							tracesMatched++;
							this.currentTraceIndex = ii + blockStart;
							int traceStart = ii * sourceBytesPerTrace;
							int shotKey = inBuffer.getInt(traceStart + 8);
							int receiverKey = inBuffer.getInt(traceStart + 12);

							if(this.processTrace(shotKey, receiverKey, inBuffer, traceStart))
							{
								int startS = rowID * sourceBytesPerTrace;

								for(int jj = 0; jj < sourceBytesPerTrace; jj++)
								{
									outArray[jj + startS] = inArray[jj + traceStart];

									if(runFlag != 0)
									{
										break;
									}
								}

								tracesWritten++;
								rowID++;
							}

							ii++;
						}

						this.progressBar.setValue(tracesRead);
						this.progressBar.paintImmediately(0, 0, 400, 30);
						blockStart += blockRows;

						if(rowID > 0)
						{
							stream.write(outBuffer.array(), 0, rowID * sourceBytesPerTrace);
						}

						if(runFlag != 0)
						{
							break;
						}
					}

					inStream.close();
				}

				firstFlag = false;

				if(runFlag != 0)
				{
					break;
				}
			}

			stream.close();

			this.progressBar.setValue(0);
			this.progressBar.paintImmediately(0, 0, 400, 30);
			this.outputView.getTable().setModel(new ProjectTableModel(this.outputTable));
			String str = String.format(this.strings[19], tracesMatched, tracesWritten);
			String str2 = "";

			this.summaryLabel.setForeground(Color.BLUE);

			if(this.missingCount >= 1)
			{
				str2 = String.format(this.strings[35], this.firstMissingCount, this.secondMissingCount);
				this.summaryLabel.setForeground(Color.RED);
			}

			this.summaryLabel.setText(str + str2);
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
		}
	}

	protected boolean writeFields(AsciiValidator asciiWriter, Table_Abstract table, int rr, ByteBuffer buffer, int traceStart)
	{
		int runFlag = RunControl.getRunFlag();

		try
		{
			for(AsciiValidator.AsciiField field: asciiWriter.getFields())
			{
				if(runFlag != 0)
				{
					return (field.column & 1) != 0;
				}

				if(field.column < 0)
				{
					continue;
				}

				if(field.dataType == DataType.Short)
				{
					short vv = (short)(table.getInt(rr, field.column));

					if(field.usesScaleA)
					{
						vv = (short)(this.scaleA * table.getDouble(rr, field.column));;
					}

					if(field.usesScaleB)
					{
						vv = (short)(this.scaleB * table.getDouble(rr, field.column));;
					}

					buffer.putShort(traceStart + field.position - 1, vv);
				}

				if(field.dataType == DataType.Float)
				{
					float vv = table.getFloat(rr, field.column);

					if(field.usesScaleA)
					{
						vv = (float)(this.scaleA * table.getDouble(rr, field.column));;
					}

					if(field.usesScaleB)
					{
						vv = (float)(this.scaleB * table.getDouble(rr, field.column));;
					}

					buffer.putFloat(traceStart + field.position - 1, vv);
				}

				if(field.dataType == DataType.Int)
				{
					int vv = table.getInt(rr, field.column);

					if(field.usesScaleA)
					{
						vv = (int)(this.scaleA * table.getDouble(rr, field.column));;
					}

					if(field.usesScaleB)
					{
						vv = (int)(this.scaleB * table.getDouble(rr, field.column));;
					}

					buffer.putInt(traceStart + field.position - 1, vv);
				}
			}
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
			return false;
		}

		return true;
	}

	protected boolean processTrace(int shotKey, int receiverKey, ByteBuffer buffer, int traceStart)
	{
		try
		{
			if( ! this.firstGeometry.getGroupMap().containsKey(shotKey))
			{
				this.missingCount++;
				this.firstMissingCount++;

				if(this.outputTable.row_count() >= 10000)
				{
					return false;
				}

				int ii = this.outputTable.row_increment();
				this.outputTable.putString(ii, this.fileNameColumn, this.currentFileName);
				this.outputTable.putInt(ii, this.lineNumberColumn, this.currentTraceIndex + 1);
				this.outputTable.putInt(ii, this.firstKeyColumn, shotKey);
				this.outputTable.putInt(ii, this.secondKeyColumn, receiverKey);

				return false;
			}

			TableJoiner.RowGroup group = (TableJoiner.RowGroup) this.firstGeometry.getGroupMap().get(shotKey);
			int match = this.secondGeometry.findMatch(group.rowIndices, receiverKey);

			if(match < 0)
			{
				this.missingCount++;
				this.secondMissingCount++;

				if(this.outputTable.row_count() >= 10000)
				{
					return false;
				}

				int ii = this.outputTable.row_increment();
				this.outputTable.putString(ii, this.fileNameColumn, this.currentFileName);
				this.outputTable.putInt(ii, this.lineNumberColumn, this.currentTraceIndex + 1);
				this.outputTable.putInt(ii, this.firstKeyColumn, shotKey);
				this.outputTable.putInt(ii, this.secondKeyColumn, receiverKey);

				return false;
			}

			this.writeFields(this.firstAsciiWriter, this.firstTable, group.matchRow, buffer, traceStart);
			this.writeFields(this.secondAsciiWriter, this.secondTable, match, buffer, traceStart);

			buffer.putShort(traceStart + this.headerOffsetA, this.shiftA);
			buffer.putShort(traceStart + this.headerOffsetB, this.shiftB);
		}
		catch(Exception ee)
		{
			ExceptionMonitor.add(ee);
			return false;
		}

		return true;
	}
}
