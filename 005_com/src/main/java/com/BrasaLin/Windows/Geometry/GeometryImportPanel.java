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
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Geometry.GeometryRangeIndex;
import com.BrasaLin.Geometry.OffsetJoiner;
import com.BrasaLin.Geometry.TableJoiner;
import com.BrasaLin.Windows.ASCII.AsciiFile;
import com.BrasaLin.Windows.Shared.FileListPanel;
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

/** Panel that matches geometry tables to SEGY traces and writes the matched traces to a new file. */
public class GeometryImportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener {
	protected GeometryRangeIndex project;
	protected FileListPanel sourceFilePane, receiverFilePane, shotFilePane, offsetFilePane;
	protected TableWidget sourceTablePane, receiverTablePane, shotTablePane, binningTablePane, offsetTablePane, resultTablePane;
	protected LinearLayoutWidget leftPanel, rightPanel;
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton;
	protected JProgressBar progressBar = new JProgressBar();
	protected JButton runButton = new JButton(STRINGS[7]);
	protected JLabel statusLabel = new JLabel(STRINGS[0]);
	protected JLabel summaryLabel = new JLabel(STRINGS[11]);
	public String note = "";
	protected Table_Abstract sourceTable, receiverTable, shotTable;
	protected TableJoiner binGeometry;
	protected OffsetJoiner offsetMatch;
	protected HashMap_Integers<String> sourceFileIds = new HashMap_Integers<String>();
	protected HashMap_Integers<String> receiverFileIds = new HashMap_Integers<String>();
	protected HashMap_Integers<String> shotFileIds = new HashMap_Integers<String>();
	protected double xScale = 1;
	protected short xShift = 0;
	protected int xFieldOffset = 70;	// scalco (Int16 at SEGY byte 71 → 0-based 70)
	protected double yScale = 1;
	protected short yShift = 0;
	protected int yFieldOffset = 68;	// scalel (Int16 at SEGY byte 69 → 0-based 68)
	protected AsciiFile sourceFormat = null;
	protected AsciiFile receiverFormat = null;
	protected Table_Abstract resultTable;
	protected int fileColumn, traceColumn, sourceIdColumn, channelColumn;
	protected String currentFileName = "";
	protected int currentTraceIndex = 0;
	protected int totalErrorCount = 0, sourceErrorCount = 0, receiverErrorCount = 0;
	private static final String[] STRINGS;

	// Decodes the packed string table used by this panel.
	static {
		String[] strings = new String[48];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0002';
		int position = -1;
		outer: while(true) {
			int key = 25;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while(true) {
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int index = 0;
				while(true) {
					int limit = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = limit;
					if(limit <= index) {
						String decoded = new String(buffer).intern();
						int countCopy = charCount;
						switch(currentMode) {
							case 0:
								strings[count++] = decoded;
								if((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = strings;
								break outer;
							default:
								strings[count++] = decoded;
								if((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0013';
								position = -1;
								break;
						}
						key = 41;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int keyValue = currentKey;
					int charIndex = index;
					char original = target[charIndex];
					int mask;
					switch(index % 7) {
						case 0:
							mask = 41;
							break;
						case 1:
							mask = 79;
							break;
						case 2:
							mask = 126;
							break;
						case 3:
							mask = 92;
							break;
						case 4:
							mask = 123;
							break;
						case 5:
							mask = 105;
							break;
						default:
							mask = 68;
							break;
					}
					target[charIndex] = (char)(original ^ (keyValue ^ mask));
					index++;
				}
			}
		}
	}

	/** Construct import panel for the specified project. */
	public GeometryImportPanel(GeometryRangeIndex project) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			this.project = project;
			leftPanel = LinearLayoutWidget.vert(3, null);
			rightPanel = LinearLayoutWidget.vert(3, null);
			buildLeftPanel();
			buildRightPanel();
			setLeftComponent(leftPanel);
			setRightComponent(rightPanel);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void buildRightPanel() {
		try {
			LinearLayoutWidget verticalPanel = rightPanel.createVertical(3, STRINGS[2], 0);
			verticalPanel.createLabel(STRINGS[31], 2, 0);
			LinearLayoutWidget row = verticalPanel.createHorizontal(0, null, 0);
			row.addComponent(new JLabel(STRINGS[40]), 0);
			row.addComponent(outputPathField, 10);
			browseButton = row.createButton(STRINGS[13], this, 0);
			String savedPath = project.getParameters().string_get(STRINGS[1], "");
			outputPathField.setText(savedPath);
			GridLayoutWidget grid = verticalPanel.createGridLayoutWidget(0, 0);
			grid.addSimple(0, runButton, progressBar);
			grid.addSimple(1, new JLabel(" "), statusLabel);
			grid.addSimple(2, new JLabel(" "), summaryLabel);
			runButton.addActionListener(this);
			JTabbedPane tabs = new JTabbedPane();
			sourceTablePane = new TableWidget();
			receiverTablePane = new TableWidget();
			shotTablePane = new TableWidget();
			binningTablePane = new TableWidget();
			offsetTablePane = new TableWidget();
			resultTablePane = new TableWidget();
			tabs.addTab(STRINGS[25], sourceTablePane);
			tabs.addTab(STRINGS[42], receiverTablePane);
			tabs.addTab(STRINGS[17], shotTablePane);
			tabs.addTab(STRINGS[4], binningTablePane);
			tabs.addTab(STRINGS[37], offsetTablePane);
			tabs.addTab(STRINGS[24], resultTablePane);
			rightPanel.addComponent(tabs, 11);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void buildLeftPanel() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			sourceFilePane = new FileListPanel(STRINGS[35]);
			sourceFilePane.getBroadcaster().addListener(this);
			sourceFilePane.required = true;
			sourceFilePane.multiple = false;
			ArrayList<String> list = project.getParameters().stringList_get(STRINGS[12]);
			sourceFilePane.setFiles(list, false);
			tabs.addTab(STRINGS[28], sourceFilePane);
			receiverFilePane = new FileListPanel(STRINGS[39]);
			receiverFilePane.getBroadcaster().addListener(this);
			receiverFilePane.required = false;
			receiverFilePane.multiple = false;
			list = project.getParameters().stringList_get(STRINGS[36]);
			receiverFilePane.setFiles(list, false);
			tabs.addTab(STRINGS[10], receiverFilePane);
			shotFilePane = new FileListPanel(STRINGS[32]);
			shotFilePane.getBroadcaster().addListener(this);
			shotFilePane.required = false;
			shotFilePane.multiple = false;
			list = project.getParameters().stringList_get(STRINGS[30]);
			shotFilePane.setFiles(list, false);
			tabs.addTab(STRINGS[43], shotFilePane);
			offsetFilePane = new FileListPanel(STRINGS[33]);
			offsetFilePane.getBroadcaster().addListener(this);
			offsetFilePane.required = false;
			offsetFilePane.multiple = false;
			list = project.getParameters().stringList_get(STRINGS[8]);
			offsetFilePane.setFiles(list, false);
			tabs.addTab(STRINGS[21], offsetFilePane);
			leftPanel.addComponent(tabs, 10);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Handle file-list changes from the file panels. */
	public void handleGenericObjectListener(Object source, Object event) {
		try {
			project.getParameters().stringList_put(STRINGS[12], sourceFilePane.getFiles());
			project.getParameters().stringList_put(STRINGS[36], receiverFilePane.getFiles());
			project.getParameters().stringList_put(STRINGS[30], shotFilePane.getFiles());
			project.getParameters().stringList_put(STRINGS[8], offsetFilePane.getFiles());
			project.saveSettings();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == browseButton) {
				String path = Tools_Chooser.getSaveFileName(STRINGS[47]);
				if(path != null) {
					outputPathField.setText(path);
				}
			}
			if(event.getSource() != runButton) {
				return;
			}
			runImport();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Load selected table files into an in-memory table. */
	protected Table_Abstract loadTable(String tableName, String fileListKey, String lineTag, HashMap_Integers<String> fileIds) {
		try {
			Table_Abstract table = new Table_Memory();
			table.setName(tableName);
			AsciiFile format = project.getAsciiFile(tableName);
			format.attachTable(table);
			int fileColumn = table.column_append(STRINGS[27], DataType.Int);
			int lineColumn = table.column_append(STRINGS[16], DataType.Int);
			ArrayList<String> files = project.getParameters().stringList_get(fileListKey);
			int fileIndex = 1;
			for(String fileName : files) {
				if(Tools_FileSystem.exists_file(fileName)) {
					fileIds.put(fileName, fileIndex);
					File file = new File(fileName);
					BufferedReader reader = new BufferedReader(new FileReader(fileName));
					int lineIndex = 1;
					String line = reader.readLine();
					while(line != null) {
						if(line.startsWith(lineTag)) {
							format.parseLine(table, line, 0);
							int row = table.row_count();
							table.putInt(row - 1, fileColumn, fileIndex);
							table.putInt(row - 1, lineColumn, lineIndex);
						}
						line = reader.readLine();
						lineIndex = lineIndex + 1;
					}
					reader.close();
					fileIndex = fileIndex + 1;
				}
			}
			System.out.println(String.format(STRINGS[23], tableName, table.row_count()));
			return table;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** Set the scale factors and header scalars from the saved parameters. */
	protected void applyScaleFactors() {
		try {
			int xMode = project.getParameters().int_get(STRINGS[45], 0);
			int yMode = project.getParameters().int_get(STRINGS[20], 0);
			xScale = 1;
			xShift = 0;
			yScale = 1;
			yShift = 0;
			if(yMode == 1) { yScale = 10.0; yShift = -10; }
			if(yMode == 2) { yScale = 100.0; yShift = -100; }
			if(yMode == 3) { yScale = 1000.0; yShift = -1000; }
			if(xMode == 1) { xScale = 10.0; xShift = -10; }
			if(xMode == 2) { xScale = 100.0; xShift = -100; }
			if(xMode == 3) { xScale = 1000.0; xShift = -1000; }
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Run the matching and copy selected SEGY traces to output. */
	protected void runImport() {
		try {
			statusLabel.setText(" ");
			summaryLabel.setText(" ");
			sourceTablePane.getTable().setModel(new DefaultTableModel());
			receiverTablePane.getTable().setModel(new DefaultTableModel());
			shotTablePane.getTable().setModel(new DefaultTableModel());
			binningTablePane.getTable().setModel(new DefaultTableModel());
			offsetTablePane.getTable().setModel(new DefaultTableModel());
			resultTablePane.getTable().setModel(new DefaultTableModel());
			String outputPath = outputPathField.getText();
			project.getParameters().string_put(STRINGS[3], outputPath);
			project.saveSettings();
			sourceTable = loadTable(GeometryRangeIndex.sourceTableName, STRINGS[5], "", sourceFileIds);
			receiverTable = loadTable(GeometryRangeIndex.receiverTableName, STRINGS[46], "", receiverFileIds);
			shotTable = loadTable(GeometryRangeIndex.shotTableName, STRINGS[18], "", shotFileIds);
			sourceTablePane.getTable().setModel(new DataTableModel(sourceTable));
			receiverTablePane.getTable().setModel(new DataTableModel(receiverTable));
			shotTablePane.getTable().setModel(new DataTableModel(shotTable));
			binGeometry = new TableJoiner(sourceTable, shotTable, sourceFileIds);
			binningTablePane.getTable().setModel(new DataTableModel(binGeometry.getResultTable()));
			if(!binGeometry.getReady()) {
				statusLabel.setText(STRINGS[41] + binGeometry.getErrorMessage());
				statusLabel.setForeground(Color.red);
				return;
			}
			offsetMatch = new OffsetJoiner(receiverTable, shotTable, receiverFileIds);
			offsetTablePane.getTable().setModel(new DataTableModel(offsetMatch.getResultTable()));
			if(!offsetMatch.getReady()) {
				statusLabel.setText(STRINGS[38] + offsetMatch.getErrorMessage());
				statusLabel.setForeground(Color.red);
				return;
			}
			resultTable = new Table_Memory();
			resultTable.setName(STRINGS[26]);
			sourceIdColumn = resultTable.column_append(STRINGS[14], DataType.Int);
			channelColumn = resultTable.column_append(STRINGS[9], DataType.Int);
			fileColumn = resultTable.column_append(STRINGS[29], DataType.Text);
			traceColumn = resultTable.column_append(STRINGS[6], DataType.Int);
			applyScaleFactors();
			sourceFormat = project.getAsciiFile(STRINGS[10]);
			receiverFormat = project.getAsciiFile(STRINGS[43]);
			sourceFormat.setTable(sourceTable);
			receiverFormat.setTable(receiverTable);
			ArrayList<String> segyPaths = project.getParameters().stringList_get(STRINGS[44]);
			ArrayList<Segy> segyFiles = new ArrayList<Segy>();
			int totalTraceCount = 0;
			for(String segyPath : segyPaths) {
				Segy segy = new Segy();
				segy.setFileName(segyPath);
				if(segy.isFileOK()) {
					segyFiles.add(segy);
					totalTraceCount = (int)(totalTraceCount + segy.traceCount());
				}
			}
			RandomAccessFile outputFile = new RandomAccessFile(outputPath, STRINGS[34]);
			if(outputFile == null) {
				return;
			}
			int samplesPerTrace = 0;
			int bytesPerTrace = 0;
			ByteBuffer traceBuffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer outputBuffer = null;
			int blockSize = 2000;
			byte[] traceBytes = null;
			byte[] outputBytes = null;
			boolean writeHeaders = true;
			int totalProcessed = 0;
			progressBar.setMaximum(totalTraceCount);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			sourceErrorCount = 0;
			totalErrorCount = 0;
			receiverErrorCount = 0;
			int currentIndex = 0;
			int copiedCount = 0;
			for(Segy segy : segyFiles) {
				boolean copyFile = true;
				if(writeHeaders) {
					byte[] ebcdicBytes = segy.ebcdicBytes();
					byte[] headerBytes = segy.headerBytes();
					outputFile.write(ebcdicBytes, 0, 3200);
					outputFile.write(headerBytes, 0, 400);
					samplesPerTrace = segy.samplesPerTrace();
					bytesPerTrace = segy.bytesPerTrace();
					traceBuffer = ByteBuffer_Shared.buffer(0, bytesPerTrace * blockSize);
					traceBuffer.order(segy.binaryHeader().b);
					traceBytes = traceBuffer.array();
					outputBuffer = ByteBuffer.allocate(bytesPerTrace * blockSize);
					outputBuffer.order(segy.binaryHeader().b);
					outputBytes = outputBuffer.array();
				} else if(segy.bytesPerTrace() != bytesPerTrace) {
					// files with a different trace length are skipped
					copyFile = false;
				}
				if(copyFile) {
					currentFileName = segy.fileName();
					RandomAccessFile inputFile = new RandomAccessFile(segy.fileName(), STRINGS[15]);
					inputFile.read(traceBuffer.array(), 0, 3600);
					int blockStart = 0;
					while(blockStart < segy.traceCount()) {
						int blockEnd = blockStart + blockSize - 1;
						blockEnd = Math.min(blockEnd, (int)segy.traceCount() - 1);
						int traceCount = blockEnd - blockStart + 1;
						totalProcessed += traceCount;
						int inputSize = traceCount * bytesPerTrace;
						inputFile.read(traceBuffer.array(), 0, inputSize);
						int bufferIndex = 0;
						for(int traceIndex = 0; traceIndex < traceCount; traceIndex = traceIndex + 1) {
							currentIndex = currentIndex + 1;
							currentTraceIndex = traceIndex + blockStart;
							int traceOffset = traceIndex * bytesPerTrace;
							int sourceId = traceBuffer.getInt(traceOffset + 8);
							int channelId = traceBuffer.getInt(traceOffset + 12);
							boolean copyTrace = processTrace(sourceId, channelId, traceBuffer, traceOffset);
							if(!copyTrace) {
								continue;
							}
							int outOffset = bufferIndex * bytesPerTrace;
							for(int outputIndex = 0; outputIndex < bytesPerTrace; outputIndex = outputIndex + 1) {
								outputBytes[outputIndex + outOffset] = traceBytes[outputIndex + traceOffset];
							}
							copiedCount = copiedCount + 1;
							bufferIndex = bufferIndex + 1;
						}
						progressBar.setValue(totalProcessed);
						progressBar.paintImmediately(0, 0, 400, 30);
						if(bufferIndex > 0) {
							outputFile.write(outputBuffer.array(), 0, bufferIndex * bytesPerTrace);
						}
						blockStart = blockStart + blockSize;
					}
					inputFile.close();
				}
				writeHeaders = false;
			}
			outputFile.close();
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			resultTablePane.getTable().setModel(new DataTableModel(resultTable));
			String summary = String.format(STRINGS[19], currentIndex, copiedCount);
			String errorMessage = "";
			summaryLabel.setForeground(Color.blue);
			if(totalErrorCount >= 1) {
				errorMessage = String.format(STRINGS[22], sourceErrorCount, receiverErrorCount);
				summaryLabel.setForeground(Color.red);
			}
			summaryLabel.setText(summary + errorMessage);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Write the configured fields from the matched table row into a trace buffer. */
	protected boolean writeFields(AsciiFile format, Table_Abstract table, int row, ByteBuffer buffer, int offset) {
		try {
			for(AsciiFile.Field field : format.getFields()) {
				int columnIndex = field.columnIndex;
				if(columnIndex < 0) {
					continue;
				}
				if(field.dataType == DataType.Short) {
					short value = (short)table.getInt(row, field.columnIndex);
					if(field.scaleByX) {
						value = (short)(xScale * table.getDouble(row, field.columnIndex));
					}
					if(field.scaleByY) {
						value = (short)(yScale * table.getDouble(row, field.columnIndex));
					}
					int bufferPosition = offset + field.position - 1;
					buffer.putShort(bufferPosition, value);
				}
				if(field.dataType == DataType.Float) {
					float value = table.getFloat(row, field.columnIndex);
					if(field.scaleByX) {
						value = (float)(xScale * table.getDouble(row, field.columnIndex));
					}
					if(field.scaleByY) {
						value = (float)(yScale * table.getDouble(row, field.columnIndex));
					}
					int bufferPosition = offset + field.position - 1;
					buffer.putFloat(bufferPosition, value);
				}
				if(field.dataType == DataType.Int) {
					int value = table.getInt(row, field.columnIndex);
					if(field.scaleByX) {
						value = (int)(xScale * table.getDouble(row, field.columnIndex));
					}
					if(field.scaleByY) {
						value = (int)(yScale * table.getDouble(row, field.columnIndex));
					}
					int bufferPosition = offset + field.position - 1;
					buffer.putInt(bufferPosition, value);
				}
			}
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** Match one trace header and write header fields if a source and a receiver row are found. */
	protected boolean processTrace(int sourceId, int channelId, ByteBuffer buffer, int offset) {
		try {
			if(!binGeometry.getGroups().containsKey(sourceId)) {
				totalErrorCount = totalErrorCount + 1;
				sourceErrorCount = sourceErrorCount + 1;
				if(resultTable.row_count() < 10000) {
					int row = resultTable.row_increment();
					resultTable.putString(row, fileColumn, currentFileName);
					resultTable.putInt(row, traceColumn, currentTraceIndex + 1);
					resultTable.putInt(row, sourceIdColumn, sourceId);
					resultTable.putInt(row, channelColumn, channelId);
				}
				return false;
			}
			TableJoiner.RowGroup group = (TableJoiner.RowGroup)binGeometry.getGroups().get(sourceId);
			int matchRow = offsetMatch.findRow(group.rowIndices, channelId);
			if(matchRow < 0) {
				totalErrorCount = totalErrorCount + 1;
				receiverErrorCount = receiverErrorCount + 1;
				if(resultTable.row_count() < 10000) {
					int row = resultTable.row_increment();
					resultTable.putString(row, fileColumn, currentFileName);
					resultTable.putInt(row, traceColumn, currentTraceIndex + 1);
					resultTable.putInt(row, sourceIdColumn, sourceId);
					resultTable.putInt(row, channelColumn, channelId);
				}
				return false;
			}
			writeFields(sourceFormat, sourceTable, group.matchRow, buffer, offset);
			writeFields(receiverFormat, receiverTable, matchRow, buffer, offset);
			buffer.putShort(offset + xFieldOffset, xShift);
			buffer.putShort(offset + yFieldOffset, yShift);
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

}
