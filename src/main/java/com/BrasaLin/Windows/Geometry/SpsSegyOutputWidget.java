/*
 * Merges several SEG-Y files into one output file and writes shot and receiver geometry from SPS
 * text files into each trace header. The left pane holds four file lists, which are saved to the
 * project's parameter tree whenever any of them changes. The right pane holds the output path, the
 * Start button, progress, and tabs of results. Start runs singleOut: it parses the SPS files into
 * tables through prepTable, builds shot and receiver lookups, and streams traces in chunks through
 * populateHeader. Traces whose FFID or channel cannot be matched are dropped and logged. Fields
 * carry shared state between these steps, so singleOut must set the tables, lookups, scalars and
 * error table before any header is populated.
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
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Geometry.GeometryReceiverTableWrapper;
import com.BrasaLin.Geometry.GeometryShotTableWrapper;
import com.BrasaLin.Windows.ASCII.AsciiImportData;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;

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
 * A horizontal split pane that listens both to its file-list widgets, for saving, and to its own
 * buttons, for selecting the output path and exporting.
 */
public class SpsSegyOutputWidget extends JSplitPane implements GenericObjectListener.Listener, ActionListener {

	/**
	 * Supplies the parameter tree that holds persisted settings, and the ASCII import definitions
	 * used to parse and export SPS columns.
	 */
	protected GeometryProject_SPS m_project;

	/**
	 * The contents of each list are mirrored in the parameter keys InputFiles_Segy,
	 * InputFiles_Shot, InputFiles_Receiver and InputFiles_Relation.
	 */
	protected MultipleFileSelectionWidget m_filesWidget_Segy;
	protected MultipleFileSelectionWidget m_filesWidget_Sht;
	protected MultipleFileSelectionWidget m_filesWidget_Rec;
	protected MultipleFileSelectionWidget m_filesWidget_Rel;

	public SpsSegyOutputWidget(GeometryProject_SPS project) {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			m_project = project;

			// Both containers must exist before createLeft and createRight run, because those
			// methods add their components into them.
			m_leftWidget = LinearLayoutWidget.vert(3, null);
			m_rightWidget = LinearLayoutWidget.vert(3, null);

			createLeft();
			createRight();

			setLeftComponent(m_leftWidget);
			setRightComponent(m_rightWidget);
		} catch (Exception ex) {
			// If construction throws, the error is reported and the panel stays partly built
			// rather than failing the caller.
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The text field, Start button, progress bar and labels used here are initialised at their
	 * declarations, so they already exist when this runs from the constructor.
	 */
	protected void createRight() {
		try {
			// Single file out
			LinearLayoutWidget single = m_rightWidget.createVertical(3, "Single file output", 0);
			single.createLabel("All input SEG-Y files combined into one output file", 2, 0);

			LinearLayoutWidget sub = single.createHorizontal(0, null, 0);

			sub.addComponent(new JLabel("Output:"), 0);
			sub.addComponent(m_txtFileName, 10);
			m_btnSingleOut = sub.createButton("Select", this, 0);
			// Restores the last output path, or an empty field if none was saved.
			String out = m_project.parameterTree().string_get("OutputFile", "");
			m_txtFileName.setText(out);

			GridLayoutWidget grid = single.createGridLayoutWidget(0, 0);
			grid.addSimple(0, m_btnSingleStart, m_progSingle);
			grid.addSimple(1, new JLabel(" "), m_lblSingleStatus);
			grid.addSimple(2, new JLabel(" "), m_lblComments);

			// The Select button gets this listener through createButton, while Start is created
			// bare and must be wired here.
			m_btnSingleStart.addActionListener(this);

			// singleOut fills every one of these tabs; they stay empty until an export runs.
			JTabbedPane tabs = new JTabbedPane();

			m_scrollTableShot = new ScrollTable();
			m_scrollTableRec = new ScrollTable();
			m_scrollTableRel = new ScrollTable();
			m_scrollTableDupShot = new ScrollTable();
			m_scrollTableDupRec = new ScrollTable();
			m_scrollTableError = new ScrollTable();

			tabs.addTab("Shot", m_scrollTableShot);
			tabs.addTab("Receiver", m_scrollTableRec);
			tabs.addTab("Relation", m_scrollTableRel);
			tabs.addTab("Duplicate shots", m_scrollTableDupShot);
			tabs.addTab("Duplicate receivers", m_scrollTableDupRec);
			tabs.addTab("Errors", m_scrollTableError);

			m_rightWidget.addComponent(tabs, 11);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Every list registers this panel as its listener, so any edit to any list triggers a save of
	 * all four.
	 */
	protected void createLeft() {
		try {
			// Create tab widget
			JTabbedPane tabs = new JTabbedPane();

			// input files
			m_filesWidget_Segy = new MultipleFileSelectionWidget("SEG-Y files");
			m_filesWidget_Segy.getListenerController().addListener(this);
			// Only the SEG-Y list insists on SEG-Y files; the SPS lists accept any file.
			m_filesWidget_Segy.RequireSegy = true;
			m_filesWidget_Segy.ShowSegyWarning = false;
			ArrayList<String> files = m_project.parameterTree().stringList_get("InputFiles_Segy");
			m_filesWidget_Segy.setFileList(files, false);
			tabs.addTab("SEG-Y", m_filesWidget_Segy);

			// Sht
			m_filesWidget_Sht = new MultipleFileSelectionWidget("Shot SPS files");
			m_filesWidget_Sht.getListenerController().addListener(this);
			m_filesWidget_Sht.RequireSegy = false;
			m_filesWidget_Sht.ShowSegyWarning = false;
			files = m_project.parameterTree().stringList_get("InputFiles_Shot");
			m_filesWidget_Sht.setFileList(files, false);
			tabs.addTab("Shot", m_filesWidget_Sht);

			// Rec
			m_filesWidget_Rec = new MultipleFileSelectionWidget("Receiver SPS files");
			m_filesWidget_Rec.getListenerController().addListener(this);
			m_filesWidget_Rec.RequireSegy = false;
			m_filesWidget_Rec.ShowSegyWarning = false;
			files = m_project.parameterTree().stringList_get("InputFiles_Receiver");
			m_filesWidget_Rec.setFileList(files, false);
			tabs.addTab("Receiver", m_filesWidget_Rec);

			// Rel
			m_filesWidget_Rel = new MultipleFileSelectionWidget("Relation SPS files");
			m_filesWidget_Rel.getListenerController().addListener(this);
			m_filesWidget_Rel.RequireSegy = false;
			m_filesWidget_Rel.ShowSegyWarning = false;
			files = m_project.parameterTree().stringList_get("InputFiles_Relation");
			m_filesWidget_Rel.setFileList(files, false);
			tabs.addTab("Relation", m_filesWidget_Rel);

			// add tab widget to left widget
			m_leftWidget.addComponent(tabs, 10);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Ignores which widget changed and rewrites all four lists before saving, so one notification
	 * persists the full state.
	 */
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			m_project.parameterTree().stringList_put("InputFiles_Segy", m_filesWidget_Segy.fileList());
			m_project.parameterTree().stringList_put("InputFiles_Shot", m_filesWidget_Sht.fileList());
			m_project.parameterTree().stringList_put("InputFiles_Receiver", m_filesWidget_Rec.fileList());
			m_project.parameterTree().stringList_put("InputFiles_Relation", m_filesWidget_Rel.fileList());
			m_project.saveParameters();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected LinearLayoutWidget m_leftWidget;
	protected LinearLayoutWidget m_rightWidget;

	// single file out
	protected JTextField m_txtFileName = new JTextField("");
	protected JButton m_btnSingleOut;
	protected JProgressBar m_progSingle = new JProgressBar();
	protected JButton m_btnSingleStart = new JButton("Start");
	protected JLabel m_lblSingleStatus = new JLabel("  ");
	protected JLabel m_lblComments = new JLabel("  ");

	protected ScrollTable m_scrollTableShot;
	protected ScrollTable m_scrollTableRec;
	protected ScrollTable m_scrollTableRel;
	protected ScrollTable m_scrollTableDupShot;
	protected ScrollTable m_scrollTableDupRec;
	protected ScrollTable m_scrollTableError;

	/**
	 * Select opens a save dialog filtered to "sgy". A cancelled dialog returns null and leaves the
	 * path unchanged. Any source other than Start stops here, and Start runs the whole export
	 * inside this handler.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_btnSingleOut) {
				String file = Tools_Chooser.getSaveFileName("sgy");
				if (file != null) {
					m_txtFileName.setText(file);
				}
			}
			if (e.getSource() != m_btnSingleStart)
				return;

			singleOut();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Parses, for the files listed under fileListKey, every line starting with prefix into an
	 * in-memory table. Files that do not exist are skipped without using up an ID. IDs count from
	 * 1 over the files that do exist, so a list [a, missing, c] gives a=1 and c=2, and
	 * fileNameHash records these IDs. Returns null if anything throws.
	 */
	protected Table_Abstract prepTable(String key, String fileListKey, String prefix,
			HashMap_Integers<String> fileNameHash) {
		try {

			// Create the output table
			Table_Abstract table = new Table_Memory();
			table.setName(key);

			// Adjust the table columns
			AsciiImportData aid = m_project.asciiImportData(key);
			// The import definition sets up the data columns first, so the two support columns
			// land after them.
			aid.prepTable(table);

			// Then add support columns
			int colFileID = table.column_append("FileID", DataType.Int);
			int colLineNumber = table.column_append("LineNumberInFile", DataType.Int);

			// For each input file
			int fileID = 1;
			ArrayList<String> fileNames = m_project.parameterTree().stringList_get(fileListKey);
			for (String fileName : fileNames) {
				if (!Tools_FileSystem.exists_file(fileName))
					continue;
				fileNameHash.put(fileName, fileID);
				File file = new File(fileName);

				// Open a reader
				BufferedReader br = new BufferedReader(new FileReader(fileName));

				// And go through the lines
				int lineNumber = 1; // lines start from 1
				String line = br.readLine();
				while (line != null) {
					if (line.startsWith(prefix)) {
						// addRow appends the parsed line as the last row, which is why rc - 1
						// addresses it below.
						aid.addRow(table, line, 0);
						// Set the file ID and line number
						int rc = table.row_count();
						table.putInt(rc - 1, colFileID, fileID);
						table.putInt(rc - 1, colLineNumber, lineNumber);
					}
					line = br.readLine();
					lineNumber++;
				}

				br.close();

				// prepare the next file ID;
				fileID++;

			}
			// Reports the parsed row count for each SPS type on standard output.
			System.out.println(String.format("Entries for %s = %d", key, table.row_count()));
			return table;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public String FailureReason = "";

	protected Table_Abstract m_shotTable;
	protected Table_Abstract m_recTable;
	protected Table_Abstract m_relationTable;

	/**
	 * The shot lookup maps an FFID to its shot row and relation row. The receiver lookup resolves
	 * a relation row and channel to a receiver row, returning a negative value when there is no
	 * match.
	 */
	protected GeometryShotTableWrapper m_geometryShotTableWrapper;
	protected GeometryReceiverTableWrapper m_geometryReceiverTableWrapper;

	/**
	 * Filled by prepTable with file name to file ID, and handed to the lookup wrappers.
	 */
	protected HashMap_Integers<String> m_shotFileHash = new HashMap_Integers<String>();
	protected HashMap_Integers<String> m_recFileHash = new HashMap_Integers<String>();
	protected HashMap_Integers<String> m_relFileHash = new HashMap_Integers<String>();

	/**
	 * Values multiplied by m_coordScalar are written with m_coordHeader as the SEG-Y coordinate
	 * scalar at 0-based trace offset 70 (bytes 71–72); a negative scalar there means divide.
	 */
	protected double m_coordScalar = 1;
	protected short m_coordHeader = 0;
	protected int m_coordScalarOffset = 70;

	/**
	 * Elevation counterpart, with the header scalar stored at 0-based offset 68 (bytes 69–70).
	 */
	protected double m_elevScalar = 1;
	protected short m_elevHeader = 0;
	protected int m_elevScalarOffset = 68;

	/**
	 * Maps the saved index 1, 2 or 3 to multipliers 10, 100 or 1000 and header scalars -10, -100
	 * or -1000. Any other index resets the multiplier to 1 and the header to 0. With index 2, the
	 * easting 512345.67 becomes 51234567, stored with scalar -100.
	 */
	protected void prepScalars() {
		try {
			int coordScalarIndex = m_project.parameterTree().int_get("CoordScalar", 0);
			int elevScalarIndex = m_project.parameterTree().int_get("ElevScalar", 0);

			m_elevScalar = 1;
			m_elevHeader = 0;
			if (elevScalarIndex == 1) {
				m_elevScalar = 10;
				m_elevHeader = -10;
			}
			if (elevScalarIndex == 2) {
				m_elevScalar = 100;
				m_elevHeader = -100;
			}
			if (elevScalarIndex == 3) {
				m_elevScalar = 1000;
				m_elevHeader = -1000;
			}

			m_coordScalar = 1;
			m_coordHeader = 0;
			if (coordScalarIndex == 1) {
				m_coordScalar = 10;
				m_coordHeader = -10;
			}
			if (coordScalarIndex == 2) {
				m_coordScalar = 100;
				m_coordHeader = -100;
			}
			if (coordScalarIndex == 3) {
				m_coordScalar = 1000;
				m_coordHeader = -1000;
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Runs the export. It clears the result tabs, saves the output path, parses the three SPS
	 * types, validates shots and then receivers, builds the error table, and streams every usable
	 * SEG-Y file into the output. A failed validation returns before the output file is opened.
	 */
	protected void singleOut() {
		try {
			m_lblSingleStatus.setText(" ");
			m_lblComments.setText(" ");
			m_scrollTableShot.table().setModel(new DefaultTableModel());
			m_scrollTableRec.table().setModel(new DefaultTableModel());
			m_scrollTableRel.table().setModel(new DefaultTableModel());
			m_scrollTableDupShot.table().setModel(new DefaultTableModel());
			m_scrollTableDupRec.table().setModel(new DefaultTableModel());
			m_scrollTableError.table().setModel(new DefaultTableModel());

			String outName = m_txtFileName.getText();
			m_project.parameterTree().string_put("OutputFile", outName);
			m_project.saveParameters();

			m_shotTable = prepTable(GeometryProject_SPS.Shot, "InputFiles_Shot", "S", m_shotFileHash);
			m_recTable = prepTable(GeometryProject_SPS.Receiver, "InputFiles_Receiver", "R", m_recFileHash);
			m_relationTable = prepTable(GeometryProject_SPS.Relation, "InputFiles_Relation", "X", m_relFileHash);

			m_scrollTableShot.table().setModel(new Table_SimpleModel(m_shotTable));
			m_scrollTableRec.table().setModel(new Table_SimpleModel(m_recTable));
			m_scrollTableRel.table().setModel(new Table_SimpleModel(m_relationTable));

			m_geometryShotTableWrapper = new GeometryShotTableWrapper(m_shotTable, m_relationTable, m_shotFileHash);
			m_scrollTableDupShot.table()
					.setModel(new Table_SimpleModel(m_geometryShotTableWrapper.duplicateTable()));
			// The duplicates table is shown before this check, so on failure the user can see
			// which entries caused it.
			if (!m_geometryShotTableWrapper.valid()) {
				m_lblSingleStatus.setText("Export failed: " + m_geometryShotTableWrapper.failureReason());
				m_lblSingleStatus.setForeground(Color.red);
				return;
			}

			m_geometryReceiverTableWrapper = new GeometryReceiverTableWrapper(m_recTable, m_relationTable,
					m_recFileHash);
			m_scrollTableDupRec.table()
					.setModel(new Table_SimpleModel(m_geometryReceiverTableWrapper.duplicateTable()));
			if (!m_geometryReceiverTableWrapper.valid()) {
				m_lblSingleStatus.setText("Export failed: " + m_geometryReceiverTableWrapper.failureReason());
				m_lblSingleStatus.setForeground(Color.red);
				return;
			}

			// Rebuilt on every run; populateHeader uses the stored column indices to fill rows.
			m_errorTable = new Table_Memory();
			m_errorTable.setName("Errors");
			m_errorIndexFFID = m_errorTable.column_append("FFID", DataType.Int);
			m_errorIndexChan = m_errorTable.column_append("CHAN", DataType.Int);
			m_errorIndexFileName = m_errorTable.column_append("Segy file name", DataType.Text);
			m_errorIndexIndex = m_errorTable.column_append("Index in file", DataType.Int);

			prepScalars();
			m_shotAID = m_project.asciiImportData("Shot");
			m_recAID = m_project.asciiImportData("Receiver");
			// Resolves the column positions against the freshly parsed tables once, before the
			// trace loop uses them through pop.
			m_shotAID.prepColumnIndices(m_shotTable);
			m_recAID.prepColumnIndices(m_recTable);
			ArrayList<String> fileNames = m_project.parameterTree().stringList_get("InputFiles_Segy");

			// Only files that pass isFileOK are exported, and only their trace counts set the
			// progress maximum.
			ArrayList<Segy> segys = new ArrayList<Segy>();
			int totalTraces = 0;
			for (String file : fileNames) {
				Segy segy = new Segy();
				segy.setFileName(file);
				if (segy.isFileOK()) {
					segys.add(segy);
					totalTraces += segy.traceCount();
				}
			}

			// Mode "rw" creates the file if needed, and setLength(0) discards any earlier
			// contents.
			RandomAccessFile out = new RandomAccessFile(outName, "rw");
			if (out == null)
				return;
			out.setLength(0);

			int samplesPerTrace = 0;
			int bytePerTrace = 0;
			// A placeholder; the first usable file replaces it with buffers sized for its trace
			// length.
			ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0, 111);
			ByteBuffer outputBuffer = null;
			// Each buffer holds 2000 traces. If bytesPerTrace is 4240, each one is 8,480,000
			// bytes.
			int tracesPerChunk = 2000;
			byte[] inputArray = null;
			byte[] outputArray = null;

			boolean first = true;
			int totalTracesRead = 0;
			m_progSingle.setMaximum(totalTraces);
			m_progSingle.setMinimum(0);
			m_progSingle.setValue(0);
			m_progSingle.paintImmediately(0, 0, 400, 30);

			m_numBadFFID = 0;
			m_numBadHeaders = 0;
			m_numBadChan = 0;
			int numTracesRead = 0;
			int numTracesOutput = 0;

			// The first file supplies the 3200-byte text header, the 400-byte binary header, the
			// trace length and the byte order. Later files with a different trace length are
			// skipped whole.
			for (Segy segy : segys) {
				boolean ok = true;
				if (first) {
					// write ebcdic and binary headers and prepare
					byte[] ebcdic = segy.ebcdicBytes();
					byte[] header = segy.headerBytes();

					out.write(ebcdic, 0, 3200);
					out.write(header, 0, 400);

					samplesPerTrace = segy.samplesPerTrace();
					bytePerTrace = segy.bytesPerTrace();
					int bytesPerChunk = bytePerTrace * tracesPerChunk;
					inputBuffer = ByteBuffer_Shared.buffer(0, bytesPerChunk);
					inputBuffer.order(segy.binaryHeader().FileByteOrder);
					inputArray = inputBuffer.array();

					outputBuffer = ByteBuffer.allocate(bytesPerChunk);
					outputBuffer.order(segy.binaryHeader().FileByteOrder);
					outputArray = outputBuffer.array();
				} else {
					if (segy.bytesPerTrace() != bytePerTrace)
						ok = false; // skip file
				}

				if (ok) {
					// read the segy file chunk by chunk
					m_currentSegyFileName = segy.fileName();
					RandomAccessFile input = new RandomAccessFile(segy.fileName(), "r");

					// Reading the 3600 header bytes moves the file pointer to the first trace; the
					// next read overwrites the buffer.
					input.read(inputBuffer.array(), 0, 3600);

					int startIndex = 0;
					// With 4500 traces, the chunks cover traces 0–1999, 2000–3999 and 4000–4499,
					// the last holding 500.
					while (startIndex < segy.traceCount()) {
						int lastIndex = startIndex + tracesPerChunk - 1;
						lastIndex = Math.min(lastIndex, (int) segy.traceCount() - 1);
						int numInChunk = (lastIndex - startIndex + 1);
						totalTracesRead += numInChunk;

						int numBytes = numInChunk * bytePerTrace;
						input.read(inputBuffer.array(), 0, numBytes);

						int numInOutputBuffer = 0;
						for (int n = 0; n < numInChunk; n++) {
							numTracesRead++;
							m_currentIndexInSegy = n + startIndex;
							int offset = n * bytePerTrace;
							// SEG-Y keeps the field record number at bytes 9–12 and the channel at
							// bytes 13–16 of each trace header, read here in the file's byte
							// order.
							int ffid = inputBuffer.getInt(offset + 8);
							int chan = inputBuffer.getInt(offset + 12);

							// adjust header
							if (populateHeader(ffid, chan, inputBuffer, offset)) {

								// populateHeader edits the header inside inputBuffer. Accepted
								// traces are packed into the next free output slot, so if trace 1
								// of 0–2 is rejected, trace 2 goes to slot 1 and no gap is
								// written.
								int outputOffset = numInOutputBuffer * bytePerTrace;

								// copy to output array
								for (int b = 0; b < bytePerTrace; b++) {
									outputArray[b + outputOffset] = inputArray[b + offset];
								}

								numTracesOutput++;
								numInOutputBuffer++;
							}

						}

						// Progress advances once per chunk; paintImmediately forces the repaint
						// while this loop occupies the thread.
						m_progSingle.setValue(totalTracesRead);
						m_progSingle.paintImmediately(0, 0, 400, 30);

						// Always a full chunk step; the clamp above keeps the last chunk inside
						// traceCount.
						startIndex += tracesPerChunk;
						// write the output
						if (numInOutputBuffer > 0)
							out.write(outputBuffer.array(), 0, numInOutputBuffer * bytePerTrace);
					}

					input.close();
				}
				// Cleared after the first file, so every later file is checked against its trace
				// length.
				first = false;
			}

			out.close();

			m_progSingle.setValue(0);
			m_progSingle.paintImmediately(0, 0, 400, 30);

			m_scrollTableError.table().setModel(new Table_SimpleModel(m_errorTable));

			String res = String.format("%d traces scanned, %d traces written", numTracesRead, numTracesOutput);
			String com1 = "";
			m_lblComments.setForeground(Color.blue);
			// m_numBadHeaders is the sum of both error counts, so any unmatched trace turns the
			// summary red.
			if (m_numBadHeaders >= 1) {
				com1 = String.format("  Errors: %d unrecognized FFID, %d unrecognized CHAN", m_numBadFFID,
						m_numBadChan);
				m_lblComments.setForeground(Color.red);
			}
			m_lblComments.setText(res + com1);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Set by the trace loop so that error rows can name the file and trace being processed.
	 */
	protected String m_currentSegyFileName = "";
	protected int m_currentIndexInSegy = 0;
	protected int m_numBadHeaders = 0;
	protected int m_numBadFFID = 0;
	protected int m_numBadChan = 0;

	protected AsciiImportData m_shotAID = null;
	protected AsciiImportData m_recAID = null;

	/**
	 * Writes each mapped column of one table row into the trace header at its 1-based Offset,
	 * hence the -1, converted to the column's export type. Flagged columns use the table's double
	 * times the scalar, cast with truncation, so 123.456 at scalar 100 becomes 12345. When both
	 * flags are set, the elevation scalar wins because it is applied last. The short cast wraps,
	 * so 40000 becomes -25536. Types other than Short, Float and Int are skipped. The result is
	 * false only if an exception is thrown.
	 */
	protected boolean pop(AsciiImportData aid, Table_Abstract table, int row, ByteBuffer buffer, int offset) {
		try {
			for (AsciiImportData.Column col : aid.columns()) {
				if (col.ColumnIndex < 0)
					continue;
				if (col.ExportType == DataType.Short) {
					short v = (short) table.getInt(row, col.ColumnIndex);
					if (col.ApplyCoordScalar)
						v = (short) (m_coordScalar * table.getDouble(row, col.ColumnIndex));
					if (col.ApplyElevScalar)
						v = (short) (m_elevScalar * table.getDouble(row, col.ColumnIndex));
					buffer.putShort(offset + col.Offset - 1, v);
				}
				if (col.ExportType == DataType.Float) {
					float v = table.getFloat(row, col.ColumnIndex);
					if (col.ApplyCoordScalar)
						v = (float) (m_coordScalar * table.getDouble(row, col.ColumnIndex));
					if (col.ApplyElevScalar)
						v = (float) (m_elevScalar * table.getDouble(row, col.ColumnIndex));
					buffer.putFloat(offset + col.Offset - 1, v);
				}
				if (col.ExportType == DataType.Int) {
					int v = table.getInt(row, col.ColumnIndex);
					if (col.ApplyCoordScalar)
						v = (int) (m_coordScalar * table.getDouble(row, col.ColumnIndex));
					if (col.ApplyElevScalar)
						v = (int) (m_elevScalar * table.getDouble(row, col.ColumnIndex));
					buffer.putInt(offset + col.Offset - 1, v);
				}
			}

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * Built in singleOut before the trace loop; populateHeader appends to it.
	 */
	protected Table_Abstract m_errorTable;
	protected int m_errorIndexFileName;
	protected int m_errorIndexIndex;
	protected int m_errorIndexFFID;
	protected int m_errorIndexChan;

	/**
	 * Returns false and logs the trace when its FFID is unknown or its channel has no receiver.
	 * Counters keep climbing after the table reaches its cap of 10000 rows. Stored trace indices
	 * are 1-based. On success, shot values are written and then receiver values, so the receiver
	 * wins where both map the same offset.
	 */
	protected boolean populateHeader(int ffid, int chan, ByteBuffer buffer, int offset) {
		try {
			if (!m_geometryShotTableWrapper.ffidHash().containsKey(ffid)) {
				// can't find FFID
				m_numBadHeaders++;
				m_numBadFFID++;
				if (m_errorTable.row_count() < 10000) { // limit the # of recorded errors to 10k
					int errorRow = m_errorTable.row_increment();
					m_errorTable.putString(errorRow, m_errorIndexFileName, m_currentSegyFileName);
					m_errorTable.putInt(errorRow, m_errorIndexIndex, m_currentIndexInSegy + 1);
					m_errorTable.putInt(errorRow, m_errorIndexFFID, ffid);
					m_errorTable.putInt(errorRow, m_errorIndexChan, chan);
				}
				return false;
			}

			GeometryShotTableWrapper.FFIDENTRY entry = m_geometryShotTableWrapper
					.ffidHash().get(ffid);
			// The shot's relation row limits the channel search to that shot's relation record.
			int receiverRow = m_geometryReceiverTableWrapper.findReceiverRowFromChan(entry.RelationRow, chan);
			if (receiverRow < 0) {
				m_numBadHeaders++;
				m_numBadChan++;
				if (m_errorTable.row_count() < 10000) { // limit the # of recorded errors to 10k
					int errorRow = m_errorTable.row_increment();
					m_errorTable.putString(errorRow, m_errorIndexFileName, m_currentSegyFileName);
					m_errorTable.putInt(errorRow, m_errorIndexIndex, m_currentIndexInSegy + 1);
					m_errorTable.putInt(errorRow, m_errorIndexFFID, ffid);
					m_errorTable.putInt(errorRow, m_errorIndexChan, chan);
				}
				return false;
			}

			pop(m_shotAID, m_shotTable, entry.ShotRow, buffer, offset);
			pop(m_recAID, m_recTable, receiverRow, buffer, offset);

			// adjust scalars
			buffer.putShort(offset + m_coordScalarOffset, m_coordHeader);
			buffer.putShort(offset + m_elevScalarOffset, m_elevHeader);

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

}
