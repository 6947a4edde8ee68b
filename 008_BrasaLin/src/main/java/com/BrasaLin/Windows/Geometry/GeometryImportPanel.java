/*
 * A Swing split panel that merges source, receiver and line geometry from ASCII tables into SEG-Y
 * trace headers. The left side keeps four file lists, and every change to them is saved to the
 * project parameters. The right side holds the output path, the run controls and tabs that show
 * each loaded table. A run loads the three tables and builds a source lookup and a receiver
 * lookup. It then copies the traces of the listed SEG-Y files in blocks, writing geometry fields
 * into each matched trace header. Only matched traces go to the output file, and each miss is
 * logged into a result table.
 */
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
import com.BrasaLin.Geometry.ReceiverLookup;
import com.BrasaLin.Geometry.TableJoiner;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.DataTableModel;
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

public class GeometryImportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener {
	/*===================================================================================================================*/
	private static final String[] STRINGS;

	static {
		// Fills the 48-entry STRINGS table once, when the class loads. Labels, tab titles,
		// parameter keys, format names, file modes and format patterns in the rest of the class
		// are all taken from it by index.
		String[] decoded = new String[48];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 10;
		int position = -1;
		int key = 67;
		boolean secondPart = false;

		// after the first chunk, each chunk is preceded by its length; the text is stored in two parts with different keys
		while (true) {
			// The position starts at -1, so this increment lands on 0 for the first chunk. For
			// later chunks it steps past the length character that was just read. With a first
			// chunk of 10, characters 0 to 9 are used, the length sits at index 10, and the next
			// chunk starts at 11.
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 83;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 108;
						break;
					case 4:
						mask = 63;
						break;
					case 5:
						mask = 84;
						break;
					default:
						mask = 20;
						break;
				}
				// Each character is XORed with the key combined with a mask that cycles every
				// seven characters. The same character value therefore maps differently at
				// positions 0 and 7 only if the key differs, not the position.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();
			position += chunkLength;

			// While text remains, the character at the current position gives the length of the
			// next chunk. Once the first text is used up, the loop falls through to switch to the
			// second text.
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}

			if (secondPart) break;

			// This starts the second pass with its own text, its own initial chunk length and its
			// own key. The secondPart flag ends the loop after this pass is used up.
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 11;
			position = -1;
			key = 125;
		}

		STRINGS = decoded;
	}

	/*===================================================================================================================*/
	protected GeometryIndex project;
	/*===================================================================================================================*/
	protected FileListPanel segyFilesPanel;
	protected FileListPanel sourceFilesPanel;
	protected FileListPanel receiverFilesPanel;
	protected FileListPanel lineFilesPanel;

	/**
	 * These are the result tabs. runProcessing resets each one to an empty model before a run,
	 * then fills it as its table or lookup becomes ready.
	 */
	protected TableWidget sourceTableView;
	protected TableWidget receiverTableView;
	protected TableWidget lineTableView;
	protected TableWidget shotMatchView;
	protected TableWidget receiverMatchView;
	protected TableWidget resultView;

	protected LinearLayoutWidget leftPanel;
	protected LinearLayoutWidget rightPanel;

	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton;

	protected JProgressBar progressBar = new JProgressBar();
	protected JButton runButton = new JButton(STRINGS[17]);
	protected JLabel errorLabel = new JLabel(STRINGS[15]);
	protected JLabel summaryLabel = new JLabel(STRINGS[8]);
	public String statusText = "";

	/**
	 * These are loaded by loadTable on each run. Each table gets two extra int columns, holding
	 * the 1-based file index and the 1-based line number of each row.
	 */
	protected Table_Abstract sourceTable;
	protected Table_Abstract receiverTable;
	protected Table_Abstract lineTable;

	/**
	 * These are built from the loaded tables on each run. matchTrace needs both to be present and
	 * built, which runProcessing checks before any trace is read.
	 */
	protected TableJoiner sourceLookup;
	protected ReceiverLookup receiverLookup;

	/**
	 * These map each existing input file path to its 1-based index within its list. loadTable
	 * fills them, and the lookups receive them.
	 */
	protected HashMap_Integers<String> sourceIds = new HashMap_Integers<>();
	protected HashMap_Integers<String> receiverIds = new HashMap_Integers<>();
	protected HashMap_Integers<String> lineIds = new HashMap_Integers<>();

	/**
	 * The multiplier is applied to elevation values before they are stored in headers. The scalar
	 * is its negative counterpart, written into every matched trace header. applyScalars sets both
	 * from a parameter before traces are processed.
	 */
	protected double elevationMultiplier = 1d;
	protected short elevationScalar = 0;
	/**
	 * These are the byte offsets, from the start of a trace header, where matchTrace writes the
	 * elevation scalar and the coordinate scalar as shorts.
	 */
	protected int elevationScalarOffset = 70;

	protected double coordinateMultiplier = 1d;
	protected short coordinateScalar = 0;
	protected int coordinateScalarOffset = 68;

	protected DataTableModel sourceFormat = null;
	protected DataTableModel receiverFormat = null;

	/**
	 * This table collects the traces that found no match. Its column indices are set when
	 * runProcessing creates it, and matchTrace writes to them.
	 */
	protected Table_Abstract resultTable;
	protected int fileNameColumn;
	protected int traceNumberColumn;
	protected int sourceIdColumn;
	protected int receiverIdColumn;

	/**
	 * matchTrace reads these per-trace values while runProcessing advances them. They are used to
	 * label rows in the result table and to count misses for the summary.
	 */
	protected String currentFileName = "";
	protected int currentTraceIndex = 0;
	protected int missingCount = 0;
	protected int missingSourceCount = 0;
	protected int missingReceiverCount = 0;

	/*===================================================================================================================*/
	public GeometryImportPanel(GeometryIndex projectNew) {
		// The panel is built left side first, then right. Any exception is passed to
		// ExceptionMonitor, so a failure can leave a panel that is only partly built.
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			project = projectNew;

			leftPanel = LinearLayoutWidget.vert(3, null);
			rightPanel = LinearLayoutWidget.vert(3, null);

			buildLeftPanel();
			buildRightPanel();

			this.setLeftComponent(leftPanel);
			this.setRightComponent(rightPanel);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*===================================================================================================================*/
	protected void buildRightPanel() {
		try {
			// Persisted parameters restore the output path, so it survives between sessions.
			LinearLayoutWidget layout = rightPanel.createVertical(3, STRINGS[13], 0);
			layout.createLabel(STRINGS[31], 2, 0);

			LinearLayoutWidget layout2 = layout.createHorizontal(0, null, 0);
			layout2.addComponent(new JLabel(STRINGS[23]), 0);
			layout2.addComponent(outputPathField, 10);
			browseButton = layout2.createButton(STRINGS[37], this, 0);

			outputPathField.setText(project.getParameters().string_get(STRINGS[45], ""));

			GridLayoutWidget grid = layout.createGridLayoutWidget(0, 0);
			grid.addSimple(0, runButton, progressBar);
			grid.addSimple(1, new JLabel(" "), errorLabel);
			grid.addSimple(2, new JLabel(" "), summaryLabel);

			// The panel is itself the listener for both buttons. actionPerformed tells them apart
			// by the event source.
			runButton.addActionListener(this);

			JTabbedPane tabs = new JTabbedPane();

			sourceTableView = new TableWidget();
			receiverTableView = new TableWidget();
			lineTableView = new TableWidget();
			shotMatchView = new TableWidget();
			receiverMatchView = new TableWidget();
			resultView = new TableWidget();

			tabs.addTab(STRINGS[26], sourceTableView);
			tabs.addTab(STRINGS[32], receiverTableView);
			tabs.addTab(STRINGS[9], lineTableView);
			tabs.addTab(STRINGS[3], shotMatchView);
			tabs.addTab(STRINGS[14], receiverMatchView);
			tabs.addTab(STRINGS[4], resultView);
			rightPanel.addComponent(tabs, 11);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*===================================================================================================================*/
	protected void buildLeftPanel() {
		try {
			JTabbedPane tabs = new JTabbedPane();

			// The SEG-Y list allows selecting several files. The three ASCII lists below each
			// allow one. Every list reports changes back to this panel through
			// handleGenericObjectListener.
			segyFilesPanel = new FileListPanel(STRINGS[46]);
			segyFilesPanel.getWidget().addListener(this);
			segyFilesPanel.multiSelect = true;
			segyFilesPanel.folderMode = false;
			ArrayList<String> fileList = project.getParameters().stringList_get(STRINGS[10]);
			segyFilesPanel.setFiles(fileList, false);
			tabs.addTab(STRINGS[6], segyFilesPanel);

			sourceFilesPanel = new FileListPanel(STRINGS[19]);
			sourceFilesPanel.getWidget().addListener(this);
			sourceFilesPanel.multiSelect = false;
			sourceFilesPanel.folderMode = false;
			fileList = project.getParameters().stringList_get(STRINGS[16]);
			sourceFilesPanel.setFiles(fileList, false);
			tabs.addTab(STRINGS[25], sourceFilesPanel);

			receiverFilesPanel = new FileListPanel(STRINGS[44]);
			receiverFilesPanel.getWidget().addListener(this);
			receiverFilesPanel.multiSelect = false;
			receiverFilesPanel.folderMode = false;
			fileList = project.getParameters().stringList_get(STRINGS[20]);
			receiverFilesPanel.setFiles(fileList, false);
			tabs.addTab(STRINGS[7], receiverFilesPanel);

			lineFilesPanel = new FileListPanel(STRINGS[27]);
			lineFilesPanel.getWidget().addListener(this);
			lineFilesPanel.multiSelect = false;
			lineFilesPanel.folderMode = false;
			fileList = project.getParameters().stringList_get(STRINGS[5]);
			lineFilesPanel.setFiles(fileList, false);
			tabs.addTab(STRINGS[42], lineFilesPanel);

			leftPanel.addComponent(tabs, 10);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*===================================================================================================================*/
	public void handleGenericObjectListener(Object sender, Object je) {
		try {
			// Every change in any list saves all four lists, not only the list that changed.
			project.getParameters().stringList_put(STRINGS[11], segyFilesPanel.getFiles());
			project.getParameters().stringList_put(STRINGS[21], sourceFilesPanel.getFiles());
			project.getParameters().stringList_put(STRINGS[38], receiverFilesPanel.getFiles());
			project.getParameters().stringList_put(STRINGS[2], lineFilesPanel.getFiles());
			project.saveParameters();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*===================================================================================================================*/
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == browseButton) {
				// A null result from the chooser leaves the current path unchanged.
				String fileName = Tools_Chooser.getSaveFileName(STRINGS[29]);
				if (fileName != null) {
					outputPathField.setText(fileName);
				}
			}

			if (e.getSource() == runButton) {
				// This runs synchronously inside the button event, so the whole merge happens on
				// the thread that delivers Swing events.
				runProcessing();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/*===================================================================================================================*/
	protected Table_Abstract loadTable(String name, String parameterName, String prefix, HashMap_Integers<String> map) {
		// A non-null result here makes the loop below stop early and return the rows gathered so
		// far.
		RefractionProject[] e = ExecutionException.getHandles();

		try {
			Table_Abstract table = new Table_Memory();
			table.setName(name);

			// The row layout comes from the project format registered under the table's name. The
			// two bookkeeping columns are appended after the format's own columns.
			DataTableModel format = project.getAsciiFile(name);
			format.attachTable(table);

			int fileIndexColumn = table.column_append(STRINGS[33], DataType.Int);
			int lineNumberColumn = table.column_append(STRINGS[1], DataType.Int);

			ArrayList<String> fileList = project.getParameters().stringList_get(parameterName);
			int fileIndex = 1;

			// A file that does not exist is skipped without taking an index. With three listed
			// paths where the second is missing, the two that exist get indices 1 and 2.
			for (String file : fileList) {
				if (e != null) return table;

				if (Tools_FileSystem.exists_file(file)) {
					map.put(file, fileIndex);
					new File(file);

					BufferedReader reader = new BufferedReader(new FileReader(file));
					int line = 1;
					String one = reader.readLine();

					while (one != null) {
						if (e != null) break;

						// Only lines that start with the prefix are parsed. Their row is then
						// tagged on the table's last row with the file index and the 1-based line
						// number, which counts every line read, skipped or not.
						if (one.startsWith(prefix)) {
							format.parseLine(table, one, 0);

							int row = table.row_count();
							table.putInt(row - 1, fileIndexColumn, fileIndex);
							table.putInt(row - 1, lineNumberColumn, line);
						}

						one = reader.readLine();
						line++;
					}

					reader.close();
					fileIndex++;
				}

				if (e != null) break;
			}

			System.out.println(String.format(STRINGS[24], name, table.row_count()));
			return table;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		// A null return means loading failed, and the exception has already been reported.
		return null;
	}

	/*===================================================================================================================*/
	protected void applyScalars() {
		try {
			// Each selection of 1, 2 or 3 gives a multiplier of 10, 100 or 1000 and a negative
			// scalar of the same size. Any other value resets to a multiplier of 1 and a scalar of
			// 0. For example, a selection of 2 turns a coordinate of 1234.56 into 123456, with
			// scalar -100.
			int selectedElevationScalar = project.getParameters().int_get(STRINGS[40], 0);
			int selectedCoordinateScalar = project.getParameters().int_get(STRINGS[0], 0);

			coordinateMultiplier = 1d;
			coordinateScalar = 0;
			if (selectedCoordinateScalar == 1) {
				coordinateMultiplier = 10d;
				coordinateScalar = -10;
			}

			if (selectedCoordinateScalar == 2) {
				coordinateMultiplier = 100d;
				coordinateScalar = -100;
			}

			if (selectedCoordinateScalar == 3) {
				coordinateMultiplier = 1000d;
				coordinateScalar = -1000;
			}

			elevationMultiplier = 1d;
			elevationScalar = 0;
			if (selectedElevationScalar == 1) {
				elevationMultiplier = 10d;
				elevationScalar = -10;
			}

			if (selectedElevationScalar == 2) {
				elevationMultiplier = 100d;
				elevationScalar = -100;
			}

			if (selectedElevationScalar == 3) {
				elevationMultiplier = 1000d;
				elevationScalar = -1000;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*===================================================================================================================*/
	protected void runProcessing() {
		RefractionProject[] e = ExecutionException.getHandles();

		try {
			errorLabel.setText(" ");
			summaryLabel.setText(" ");

			// Each view is cleared first, so a run that stops early shows only what it got
			// through.
			sourceTableView.getTable().setModel(new DefaultTableModel());
			receiverTableView.getTable().setModel(new DefaultTableModel());
			lineTableView.getTable().setModel(new DefaultTableModel());
			shotMatchView.getTable().setModel(new DefaultTableModel());
			receiverMatchView.getTable().setModel(new DefaultTableModel());
			resultView.getTable().setModel(new DefaultTableModel());

			String outputPath = outputPathField.getText();
			project.getParameters().string_put(STRINGS[12], outputPath);
			project.saveParameters();

			// Each load uses the same parameter key that handleGenericObjectListener stores for
			// that list. This also refreshes the maps from file path to file index.
			sourceTable = loadTable(GeometryIndex.SOURCE_TABLE, STRINGS[21], "", sourceIds);
			receiverTable = loadTable(GeometryIndex.RECEIVER_TABLE, STRINGS[38], "", receiverIds);
			lineTable = loadTable(GeometryIndex.LINE_TABLE, STRINGS[2], "", lineIds);

			sourceTableView.getTable().setModel(new TableModelAdapter(sourceTable));
			receiverTableView.getTable().setModel(new TableModelAdapter(receiverTable));
			lineTableView.getTable().setModel(new TableModelAdapter(lineTable));

			sourceLookup = new TableJoiner(sourceTable, lineTable, sourceIds);
			shotMatchView.getTable().setModel(new TableModelAdapter(sourceLookup.getResult()));

			// When either lookup fails to build, its error is shown in red and the run stops
			// before the output file is opened.
			if (!sourceLookup.isBuilt()) {
				errorLabel.setText(STRINGS[18] + sourceLookup.getError());
				errorLabel.setForeground(Color.red);
				return;
			}

			receiverLookup = new ReceiverLookup(receiverTable, lineTable, receiverIds);
			receiverMatchView.getTable().setModel(new TableModelAdapter(receiverLookup.getResult()));

			if (!receiverLookup.isBuilt()) {
				errorLabel.setText(STRINGS[28] + receiverLookup.getError());
				errorLabel.setForeground(Color.red);
				return;
			}

			resultTable = new Table_Memory();
			resultTable.setName(STRINGS[30]);
			sourceIdColumn = resultTable.column_append(STRINGS[41], DataType.Int);
			receiverIdColumn = resultTable.column_append(STRINGS[34], DataType.Int);
			fileNameColumn = resultTable.column_append(STRINGS[35], DataType.Text);
			traceNumberColumn = resultTable.column_append(STRINGS[47], DataType.Int);

			applyScalars();

			// The source and receiver formats are fetched by the same strings used as the source
			// and receiver tab titles. They are then bound to the loaded tables that writeFields
			// reads from.
			sourceFormat = project.getAsciiFile(STRINGS[25]);
			receiverFormat = project.getAsciiFile(STRINGS[7]);

			sourceFormat.setTable(sourceTable);
			receiverFormat.setTable(receiverTable);

			ArrayList<String> fileList = project.getParameters().stringList_get(STRINGS[11]);
			ArrayList<Segy> segyList = new ArrayList<>();
			int totalTraces = 0;

			// Files that fail isFileOK are dropped. The trace counts of the files that pass are
			// summed to set the maximum of the progress bar.
			for (String fileName : fileList) {
				Segy item = new Segy();
				item.setFileName(fileName);

				if (e != null) return;

				if (item.isFileOK()) {
					segyList.add(item);
					totalTraces += item.traceCount();
				}

				if (e != null) break;
			}

			RandomAccessFile writer = new RandomAccessFile(outputPath, STRINGS[39]);
			if (writer == null) return;

			int samplesPerTrace = 0;
			int bytesPerTrace = 0;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer output = null;
			// Traces are read and written 2000 at a time. Both buffers are sized from the first
			// file's bytes per trace and use that file's byte order.
			int traceBlockSize = 2000;
			byte[] bufferBlock = null;
			byte[] outputBlock = null;
			boolean rebuildBuffer = true;
			int traceCount = 0;

			progressBar.setMaximum(totalTraces);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			// paintImmediately forces a redraw of the bar, because the work runs inside the event
			// handler and would otherwise block repainting.
			progressBar.paintImmediately(0, 0, 400, 30);

			missingSourceCount = 0;
			missingCount = 0;
			missingReceiverCount = 0;

			int foundCount = 0;
			int outputCount = 0;

			for (Segy one : segyList) {

				if (e != null) break;

				boolean sameTraceSize = true;

				// Only the first kept file writes the 3200-byte text header and the 400-byte
				// binary header to the output, and only it sets the trace size. A later file whose
				// bytes per trace differ is skipped entirely.
				if (rebuildBuffer) {
					byte[] ebcdicBlock = one.ebcdicBytes();
					byte[] headerBlock = one.headerBytes();
					writer.write(ebcdicBlock, 0, 3200);
					writer.write(headerBlock, 0, 400);

					samplesPerTrace = one.samplesPerTrace();
					bytesPerTrace = one.bytesPerTrace();
					int size = bytesPerTrace * traceBlockSize;

					buffer = ByteBuffer_Shared.buffer(0, size);
					buffer.order(one.binaryHeader().byteOrder);
					bufferBlock = buffer.array();

					output = ByteBuffer.allocate(size);
					output.order(one.binaryHeader().byteOrder);
					outputBlock = output.array();
				}
				else if (one.bytesPerTrace() != bytesPerTrace) {
					sameTraceSize = false;
				}

				// only files with the trace size of the first file are copied
				if (sameTraceSize) {

					currentFileName = one.fileName();

					RandomAccessFile reader = new RandomAccessFile(one.fileName(), STRINGS[22]);

					// Reading the 3600 header bytes moves the file position to the first trace.
					// Their contents are overwritten by the first block.
					reader.read(buffer.array(), 0, 3600);

					int blockIndex = 0;

					while (blockIndex < one.traceCount()) {
						// The last block is cut to the traces that remain. With 4500 traces, the
						// blocks start at 0, 2000 and 4000, and the last one holds 4000 to 4499,
						// which is 500 traces.
						int maxIndex = blockIndex + traceBlockSize - 1;
						maxIndex = Math.min(maxIndex, (int) one.traceCount() - 1);
						int traceCountInBlock = maxIndex - blockIndex + 1;

						traceCount += traceCountInBlock;
						int size = traceCountInBlock * bytesPerTrace;
						reader.read(buffer.array(), 0, size);

						int outputTraceCount = 0;

						if (e != null) break;

						for (int traceIndex = 0; traceIndex < traceCountInBlock; traceIndex++) {
							foundCount++;
							currentTraceIndex = blockIndex + traceIndex;

							int index = traceIndex * bytesPerTrace;
							// The source and receiver ids are read as 4-byte ints at offsets 8 and
							// 12 of each trace header, in the file's byte order.
							int sourceId = buffer.getInt(index + 8);
							int receiverId = buffer.getInt(index + 12);

							// matchTrace writes geometry into this trace's header in the input
							// buffer. The copy below therefore carries the updated header.
							boolean found = matchTrace(sourceId, receiverId, buffer, index);

							if (e != null) break;

							if (found) {
								// Matched traces are packed one after another into the output
								// block. The unmatched ones leave no gap, so only outputTraceCount
								// traces are written for the block.
								int outputIndex = outputTraceCount * bytesPerTrace;

								for (int i = 0; i < bytesPerTrace; i++) {
									if (e != null) break;
									outputBlock[i + outputIndex] = bufferBlock[i + index];
								}

								outputCount++;
								outputTraceCount++;
							}
						}

						progressBar.setValue(traceCount);
						progressBar.paintImmediately(0, 0, 400, 30);

						// The counter advances by the full block size. Because the loop test uses
						// the file's trace count, the shorter last block still ends the loop.
						blockIndex += traceBlockSize;

						if (outputTraceCount > 0) {
							int size2 = outputTraceCount * bytesPerTrace;
							writer.write(output.array(), 0, size2);
						}

						if (e != null) break;
					}

					reader.close();
				}

				rebuildBuffer = false;

				if (e != null) break;
			}

			writer.close();

			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 30);
			resultView.getTable().setModel(new TableModelAdapter(resultTable));

			// foundCount is every trace examined, and outputCount is the traces written. Misses
			// switch the summary to red and append the source and receiver miss counts.
			String staus = String.format(STRINGS[36], foundCount, outputCount);
			String error = "";

			summaryLabel.setForeground(Color.blue);

			if (missingCount >= 1) {
				error = String.format(STRINGS[43], missingSourceCount, missingReceiverCount);
				summaryLabel.setForeground(Color.red);
			}

			summaryLabel.setText(staus + error);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/*===================================================================================================================*/
	protected boolean writeFields(DataTableModel model, Table_Abstract table, int row, ByteBuffer buffer, int headerIndex) {
		// Each field with a column of zero or more is written from the given table row into the
		// buffer. The position is 1-based, so a field at position 73 lands at byte 72 after the
		// header start.
		RefractionProject[] e = ExecutionException.getHandles();

		try {
			for (DataTableModel.FieldDefinition field : model.getFields()) {
				if (e != null) return (field.column & 1) != 0;

				if (field.column >= 0) {
					if (field.type == DataType.Short) {
						short value = (short) table.getInt(row, field.column);
						// When a scale flag is set, the value is recomputed from the double. The
						// coordinate flag, applied second, wins if both are set. Java narrowing
						// from double goes through int, so 400.0 times 100 becomes 40000 and then
						// the short -25536.
						if (field.scaleWithElevation) value = (short) (elevationMultiplier * table.getDouble(row, field.column));
						if (field.scaleWithCoordinate) value = (short) (coordinateMultiplier * table.getDouble(row, field.column));
						buffer.putShort(headerIndex + field.position - 1, value);
					}

					if (field.type == DataType.Float) {
						float value = table.getFloat(row, field.column);
						if (field.scaleWithElevation) value = (float) (elevationMultiplier * table.getDouble(row, field.column));
						if (field.scaleWithCoordinate) value = (float) (coordinateMultiplier * table.getDouble(row, field.column));
						buffer.putFloat(headerIndex + field.position - 1, value);
					}

					if (field.type == DataType.Int) {
						int value = table.getInt(row, field.column);
						if (field.scaleWithElevation) value = (int) (elevationMultiplier * table.getDouble(row, field.column));
						if (field.scaleWithCoordinate) value = (int) (coordinateMultiplier * table.getDouble(row, field.column));
						buffer.putInt(headerIndex + field.position - 1, value);
					}
				}

				if (e != null) break;
			}

			// The result is true once all fields are written, and false only when an exception was
			// reported.
			return true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	/*===================================================================================================================*/
	protected boolean matchTrace(int sourceId, int receiverId, ByteBuffer buffer, int index) {
		try {
			// A source id with no group in the source lookup counts as a source miss. A source id
			// that has a group but no matching receiver among that group's rows counts as a
			// receiver miss.
			if (!sourceLookup.getGroups().containsKey(sourceId)) {
				missingCount++;
				missingSourceCount++;

				// Logging stops at 10000 result rows, but the miss counters keep counting. The
				// trace number is stored 1-based.
				if (resultTable.row_count() < 10000) {
					int row = resultTable.row_increment();
					resultTable.putString(row, fileNameColumn, currentFileName);
					resultTable.putInt(row, traceNumberColumn, currentTraceIndex + 1);
					resultTable.putInt(row, sourceIdColumn, sourceId);
					resultTable.putInt(row, receiverIdColumn, receiverId);
				}

				return false;
			}

			TableJoiner.RowGroup group = sourceLookup.getGroups().get(sourceId);

			int receiverRow = receiverLookup.find(group.rows, receiverId);

			if (receiverRow < 0) {
				missingCount++;
				missingReceiverCount++;

				if (resultTable.row_count() < 10000) {
					int row = resultTable.row_increment();
					resultTable.putString(row, fileNameColumn, currentFileName);
					resultTable.putInt(row, traceNumberColumn, currentTraceIndex + 1);
					resultTable.putInt(row, sourceIdColumn, sourceId);
					resultTable.putInt(row, receiverIdColumn, receiverId);
				}

				return false;
			}

			// On a match, the source row comes from the group's index and the receiver row from
			// the lookup. Both scalars are then stamped, so every written trace carries the
			// scalars of this run.
			writeFields(sourceFormat, sourceTable, group.index, buffer, index);
			writeFields(receiverFormat, receiverTable, receiverRow, buffer, index);

			buffer.putShort(index + elevationScalarOffset, elevationScalar);
			buffer.putShort(index + coordinateScalarOffset, coordinateScalar);
			return true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	/*===================================================================================================================*/

}
