/*
 * A Swing split pane that writes source and receiver geometry from ASCII tables into the trace
 * headers of SEG-Y files, producing one merged output file. The left side holds four file lists
 * (trace files, source, receiver, line). Each change to a list is saved into the project
 * parameters, which runImport later reads back. The Run button loads the three tables, builds
 * source and receiver geometry from them, then streams every readable SEG-Y file in chunks of 2000
 * traces. Each trace is matched by the two header ints at byte offsets 8 and 12; only matched
 * traces are rewritten and appended, and unmatched ones are counted and logged into a table shown
 * in the last tab.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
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
import com.BrasaLin.Geometry.GeometryDocument;
import com.BrasaLin.Geometry.ReceiverGeometry;
import com.BrasaLin.Geometry.TableMerger;
import com.BrasaLin.Windows.ASCII.AsciiHeaderWriter;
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
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class GeometryImportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener {
  protected GeometryDocument project;
  protected FileListPanel fileListPanel;
  protected FileListPanel sourceListPanel;
  protected FileListPanel receiverListPanel;
  protected FileListPanel lineListPanel;
  protected TableWidget sourceTableView;
  protected TableWidget receiverTableView;
  protected TableWidget lineTableView;
  protected TableWidget sourceGeometryView;
  protected TableWidget receiverGeometryView;
  protected TableWidget traceTableView;
  protected LinearLayoutWidget leftPanel;
  protected LinearLayoutWidget rightPanel;
  protected JTextField pathField;
  protected JButton browseButton;
  protected JProgressBar progressBar;
  protected JButton runButton;
  protected JLabel topStatusLabel;
  protected JLabel statusLabel;
  public String title;
  protected Table_Abstract sourceTable;
  protected Table_Abstract receiverTable;
  protected Table_Abstract lineTable;
  protected TableMerger sourceGeometry;
  protected ReceiverGeometry receiverGeometry;
  /**
   * Each map takes a table file path to the 1-based number that loadTable gave it; it is filled
   * while the tables load and handed to the geometry builders.
   */
  protected HashMap_Integers<String> sourceIndex;
  protected HashMap_Integers<String> receiverIndex;
  protected HashMap_Integers<String> lineIndex;
  /**
   * coordScale and elevScale multiply table values whose fields are flagged as scaled; coordShift
   * and elevShift are the 16-bit values stamped into every written trace header at coordOffset and
   * elevOffset.
   */
  protected double coordScale;
  protected short coordShift;
  protected int coordOffset;
  protected double elevScale;
  protected short elevShift;
  protected int elevOffset;
  protected AsciiHeaderWriter sourceWriter;
  protected AsciiHeaderWriter receiverWriter;
  protected Table_Abstract outputTable;
  /**
   * Column indexes in outputTable, assigned in runImport and used by writeTrace when logging
   * unmatched traces.
   */
  protected int fileNameColumn;
  protected int traceIndexColumn;
  protected int sourceIdColumn;
  protected int receiverIdColumn;
  /**
   * Position of the trace being processed, kept in fields so that writeTrace can log it without
   * extra parameters.
   */
  protected String currentFile;
  protected int currentTrace;
  /**
   * Reset at the start of each run; missingCount is always the sum of missingSourceCount and
   * missingReceiverCount, because each miss bumps both.
   */
  protected int missingCount;
  protected int missingSourceCount;
  protected int missingReceiverCount;

  public GeometryImportPanel(GeometryDocument document) {
    // Orientation 1 is JSplitPane.HORIZONTAL_SPLIT, so the file lists sit to the left of the
    // controls and result tabs.
    super(1);

    // Initialize fields
    this.pathField = new JTextField("");
    this.progressBar = new JProgressBar();
    this.runButton = new JButton(strings[22]);
    this.topStatusLabel = new JLabel(strings[19]);
    this.statusLabel = new JLabel(strings[11]);

    this.title = "";

    this.sourceIndex = new HashMap_Integers<String>();
    this.receiverIndex = new HashMap_Integers<String>();
    this.lineIndex = new HashMap_Integers<String>();

    this.coordScale = 1.0;
    this.coordShift = 0;
    // Zero-based offsets 70 and 68 are SEG-Y trace header bytes 71–72 and 69–70, the coordinate
    // and elevation scalars; the default 1.0 scale and shift of 0 leave values unscaled.
    this.coordOffset = 70;

    this.elevScale = 1.0;
    this.elevShift = 0;
    this.elevOffset = 68;

    this.sourceWriter = null;
    this.receiverWriter = null;
    this.currentFile = "";
    this.currentTrace = 0;
    this.missingCount = 0;
    this.missingSourceCount = 0;
    this.missingReceiverCount = 0;

    // project must be assigned before the panes are built, because both builders read saved
    // parameters from it.
    try {
      this.project = document;
      this.leftPanel = LinearLayoutWidget.vert(3, null);
      this.rightPanel = LinearLayoutWidget.vert(3, null);
      buildLeftPane();
      buildRightPane();
      setLeftComponent(leftPanel);
      setRightComponent(rightPanel);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  protected void buildRightPane() {
    try {
      LinearLayoutWidget vert = this.rightPanel.createVertical(3, strings[30], 0);
      vert.createLabel(strings[6], 2, 0);
      LinearLayoutWidget horiz = vert.createHorizontal(0, null, 0);
      horiz.addComponent(new JLabel(strings[3]), 0);
      horiz.addComponent(this.pathField, 10);
      this.browseButton = horiz.createButton(strings[2], this, 0);
      // The output path field is seeded from the saved parameters and falls back to an empty
      // string.
      String str = this.project.getParameters().string_get(strings[45], "");
      this.pathField.setText(str);
      GridLayoutWidget grid = vert.createGridLayoutWidget(0, 0);
      // Three grid rows: run button with progress bar, then the two status labels under it.
      grid.addSimple(0, this.runButton, this.progressBar);
      grid.addSimple(1, new JLabel(" "), this.topStatusLabel);
      grid.addSimple(2, new JLabel(" "), this.statusLabel);
      this.runButton.addActionListener(this);

      // The six result tabs stay empty until runImport installs table models in them.
      JTabbedPane tabs = new JTabbedPane();
      this.sourceTableView = new TableWidget();
      this.receiverTableView = new TableWidget();
      this.lineTableView = new TableWidget();
      this.sourceGeometryView = new TableWidget();
      this.receiverGeometryView = new TableWidget();
      this.traceTableView = new TableWidget();
      tabs.addTab(strings[28], this.sourceTableView);
      tabs.addTab(strings[12], this.receiverTableView);
      tabs.addTab(strings[33], this.lineTableView);
      tabs.addTab(strings[14], this.sourceGeometryView);
      tabs.addTab(strings[31], this.receiverGeometryView);
      tabs.addTab(strings[40], this.traceTableView);
      this.rightPanel.addComponent(tabs, 11);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Builds four list tabs, each registering this panel as its listener so that any edit ends up in
   * handleGenericObjectListener. Only the first list is in SEG-Y mode, and every list is loaded
   * from the project's saved parameters.
   */
  protected void buildLeftPane() {
    try {
      JTabbedPane tabs = new JTabbedPane();
      this.fileListPanel = new FileListPanel(strings[24]);
      this.fileListPanel.getListener().addListener(this);
      this.fileListPanel.segyMode = true;
      this.fileListPanel.editable = false;
      ArrayList<String> strList = this.project.getParameters().stringList_get(strings[34]);
      this.fileListPanel.setFiles(strList, false);
      tabs.addTab(strings[13], this.fileListPanel);

      this.sourceListPanel = new FileListPanel(strings[0]);
      this.sourceListPanel.getListener().addListener(this);
      this.sourceListPanel.segyMode = false;
      this.sourceListPanel.editable = false;
      strList = this.project.getParameters().stringList_get(strings[39]);
      this.sourceListPanel.setFiles(strList, false);
      tabs.addTab(strings[26], this.sourceListPanel);

      this.receiverListPanel = new FileListPanel(strings[15]);
      this.receiverListPanel.getListener().addListener(this);
      this.receiverListPanel.segyMode = false;
      this.receiverListPanel.editable = false;
      strList = this.project.getParameters().stringList_get(strings[23]);
      this.receiverListPanel.setFiles(strList, false);
      tabs.addTab(strings[43], this.receiverListPanel);

      this.lineListPanel = new FileListPanel(strings[21]);
      this.lineListPanel.getListener().addListener(this);
      this.lineListPanel.segyMode = false;
      this.lineListPanel.editable = false;
      strList = this.project.getParameters().stringList_get(strings[25]);
      this.lineListPanel.setFiles(strList, false);
      tabs.addTab(strings[47], this.lineListPanel);

      this.leftPanel.addComponent(tabs, 10);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * All four lists are written back on every event, whichever panel raised it, then the project is
   * saved. The keys written here are the same ones runImport and loadTable read, so the import
   * always uses the lists currently shown.
   */
  public void handleGenericObjectListener(Object eventSource, Object eventDetail) {
    try {
      ParameterTree tree = this.project.getParameters();
      tree.stringList_put(strings[29], this.fileListPanel.getFiles());
      this.project.getParameters().stringList_put(strings[7], this.sourceListPanel.getFiles());
      this.project.getParameters().stringList_put(strings[4], this.receiverListPanel.getFiles());
      this.project.getParameters().stringList_put(strings[38], this.lineListPanel.getFiles());
      this.project.save();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      String path;
      // Browse only fills the path field; since its source is not the run button, the check below
      // then returns.
      if (event.getSource() == this.browseButton) {
        path = Tools_Chooser.getSaveFileName(strings[8]);
        try {
          if (path != null) {
            this.pathField.setText(path);
          }
        } catch (Exception ex) {
          throw wrapException(ex);
        }
      }

      if (event.getSource() != this.runButton) {
        return;
      }
      // runImport runs directly on the Swing event thread, which is why it forces progress bar
      // repaints with paintImmediately.
      runImport();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Builds an in-memory table whose columns come from the project's header writer for tableName,
   * plus two Int columns for the source file number and line number. Files are numbered 1, 2, … in
   * list order, but a path that does not exist is skipped without using a number. With the empty
   * prefix that runImport passes, every line goes to appendLine. Returns null if anything throws.
   */
  protected Table_Abstract loadTable(String tableName, String listKey, String prefix, HashMap_Integers<String> indexMap) {
    int cancelToken = CancellationCheck.loadToken();
    try {
      Table_Abstract table = new Table_Memory();
      table.setName(tableName);
      AsciiHeaderWriter writer = this.project.getHeaderWriter(tableName);
      writer.createColumns(table);
      int fileIndexColumn = table.column_append(strings[44], DataType.Int);
      int lineNumberColumn = table.column_append(strings[41], DataType.Int);

      ArrayList<String> filePaths = this.project.getParameters().stringList_get(listKey);
      int fileNumber = 1;
      for (Iterator<String> it = filePaths.iterator(); it.hasNext(); ) {
        String path = it.next();
        try {
          if (cancelToken == 0) {
            return table;
          }
          if (!Tools_FileSystem.exists_file(path)) {
            continue;
          }
        } catch (Exception ex) {
          throw wrapException(ex);
        }
        // Recorded before reading, so the geometry builders can map a path to the file number
        // stamped on its rows.
        indexMap.put(path, Integer.valueOf(fileNumber));
        File file = new File(path);
        BufferedReader reader = new BufferedReader(new FileReader(path));
        int lineNumber = 1;
        String line = reader.readLine();
        while ((line != null) && (cancelToken != 0)) {
          if (line.startsWith(prefix)) {
            writer.appendLine(table, line, 0);
            int rowIdx = table.row_count();
            table.putInt(rowIdx - 1, fileIndexColumn, fileNumber);
            table.putInt(rowIdx - 1, lineNumberColumn, lineNumber);
          }
          line = reader.readLine();
          // Counted for every line, matched or not, so the stored number is the 1-based position
          // in the file.
          lineNumber++;
        }
        reader.close();
        fileNumber++;
      }
      System.out.println(String.format(strings[27], tableName, Integer.valueOf(table.row_count())));
      return table;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Maps each unit code to a multiplier and the matching negative SEG-Y scalar: 1 gives 10 and
   * −10, 2 gives 100 and −100, 3 gives 1000 and −1000. Any other code, including the default 0,
   * gives 1.0 and 0. For example, code 2 turns a table X of 512345.67 into the int 51234567 with
   * scalar −100, which tells a reader to divide by 100. Elevation and coordinates are set
   * independently.
   */
  protected void updateScaling() {
    try {
      int coordUnit = this.project.getParameters().int_get(strings[36], 0);
      int elevUnit = this.project.getParameters().int_get(strings[42], 0);

      try {
        this.elevScale = 1.0;
        this.elevShift = 0;
        if (elevUnit == 1) {
          this.elevScale = 10.0;
          this.elevShift = -10;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }

      try {
        if (elevUnit == 2) {
          this.elevScale = 100.0;
          this.elevShift = -100;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }

      try {
        if (elevUnit == 3) {
          this.elevScale = 1000.0;
          this.elevShift = -1000;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }

      try {
        this.coordScale = 1.0;
        this.coordShift = 0;
        if (coordUnit == 1) {
          this.coordScale = 10.0;
          this.coordShift = -10;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }

      try {
        if (coordUnit == 2) {
          this.coordScale = 100.0;
          this.coordShift = -100;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }

      try {
        if (coordUnit == 3) {
          this.coordScale = 1000.0;
          this.coordShift = -1000;
        }
      } catch (Exception ex) {
        throw wrapException(ex);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  protected void runImport() {
    int cancelToken = CancellationCheck.runToken();
    try {
      this.topStatusLabel.setText(" ");
      this.statusLabel.setText(" ");

      // Views are cleared first so that a run that stops early shows no results left over from an
      // earlier run.
      this.sourceTableView.getTable().setModel(new DefaultTableModel());
      this.receiverTableView.getTable().setModel(new DefaultTableModel());
      this.lineTableView.getTable().setModel(new DefaultTableModel());
      this.sourceGeometryView.getTable().setModel(new DefaultTableModel());
      this.receiverGeometryView.getTable().setModel(new DefaultTableModel());
      this.traceTableView.getTable().setModel(new DefaultTableModel());

      String output = this.pathField.getText();
      // The output path is saved before any work starts, so it survives a failed run.
      this.project.getParameters().string_put(strings[32], output);
      this.project.save();

      this.sourceTable = loadTable(GeometryDocument.SOURCE_TABLE, strings[7], "", this.sourceIndex);
      this.receiverTable = loadTable(GeometryDocument.RECEIVER_TABLE, strings[4], "", this.receiverIndex);
      this.lineTable = loadTable(GeometryDocument.LINE_TABLE, strings[38], "", this.lineIndex);

      this.sourceTableView.getTable().setModel(new TableModelAdapter(this.sourceTable));
      this.receiverTableView.getTable().setModel(new TableModelAdapter(this.receiverTable));
      this.lineTableView.getTable().setModel(new TableModelAdapter(this.lineTable));

      // Source geometry joins the source and line tables. If it fails, the run stops with a red
      // message before the receiver geometry or the output file is touched; the receiver step
      // below follows the same rule.
      this.sourceGeometry = new TableMerger(this.sourceTable, this.lineTable, this.sourceIndex);
      this.sourceGeometryView.getTable().setModel(new TableModelAdapter(this.sourceGeometry.getResultTable()));
      if (!this.sourceGeometry.isLoaded()) {
        this.topStatusLabel.setText(strings[20] + this.sourceGeometry.getErrorMessage());
        this.topStatusLabel.setForeground(Color.red);
        return;
      }

      this.receiverGeometry = new ReceiverGeometry(this.receiverTable, this.lineTable, this.receiverIndex);
      this.receiverGeometryView.getTable().setModel(new TableModelAdapter(this.receiverGeometry.getResultTable()));
      if (!this.receiverGeometry.isLoaded()) {
        this.topStatusLabel.setText(strings[35] + this.receiverGeometry.getErrorMessage());
        this.topStatusLabel.setForeground(Color.red);
        return;
      }

      // outputTable holds only the diagnostics for unmatched traces, not the written data.
      this.outputTable = new Table_Memory();
      this.outputTable.setName(strings[10]);
      this.sourceIdColumn = this.outputTable.column_append(strings[9], DataType.Int);
      this.receiverIdColumn = this.outputTable.column_append(strings[5], DataType.Int);
      this.fileNameColumn = this.outputTable.column_append(strings[17], DataType.Text);
      this.traceIndexColumn = this.outputTable.column_append(strings[37], DataType.Int);
      // Must run before the trace loop, because writeFields and writeTrace read the scale and
      // shift fields it sets.
      updateScaling();

      this.sourceWriter = this.project.getHeaderWriter(strings[28]);
      this.receiverWriter = this.project.getHeaderWriter(strings[12]);
      // Binding ties each writer's field column indexes to the table it will read rows from in
      // writeFields.
      this.sourceWriter.bindColumns(this.sourceTable);
      this.receiverWriter.bindColumns(this.receiverTable);

      ArrayList<String> traceFiles = this.project.getParameters().stringList_get(strings[29]);
      ArrayList<Segy> traceFilesSegy = new ArrayList<Segy>();
      int totalTraces = 0;
      // Only files that Segy accepts are kept, and their trace counts are summed to give the
      // progress bar's maximum.
      for (String file : traceFiles) {
        Segy segy = new Segy();
        try {
          segy.setFileName(file);
          if (cancelToken != 0) {
            return;
          }
          if (!segy.isFileOK()) {
            continue;
          }
        } catch (Exception ex) {
          throw wrapException(ex);
        }
        traceFilesSegy.add(segy);
        totalTraces = (int) (totalTraces + segy.traceCount());
      }

      RandomAccessFile outFile = new RandomAccessFile(output, strings[46]);
      if (outFile == null) {
        return;
      }

      int sampleCount = 0;
      int traceBlockSize = 0;
      // A placeholder buffer, replaced once the first kept file sets the trace size.
      ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 111);
      ByteBuffer outBuffer = null;
      // Traces are read, patched and written 2000 at a time. Both buffers hold traceBlockSize ×
      // 2000 bytes; for example, 4240 bytes per trace needs 8,480,000 bytes each.
      int outBlockSize = 2000;
      byte[] traceData = null;
      byte[] outData = null;
      boolean writeHeader = true;

      int n = 0;
      this.progressBar.setMaximum(totalTraces);
      this.progressBar.setMinimum(0);
      this.progressBar.setValue(0);
      this.progressBar.paintImmediately(0, 0, 400, 30);
      this.missingSourceCount = 0;
      this.missingCount = 0;
      this.missingReceiverCount = 0;
      int nTraces = 0;
      int nWrite = 0;

      for (Iterator<Segy> it = traceFilesSegy.iterator(); it.hasNext(); ) {
        Segy segy = it.next();
        boolean readFile = true;
        try {
          if (writeHeader) {
            // The first file supplies the textual and binary headers and the trace layout
            byte[] ebcdicHeader = segy.ebcdicBytes();
            byte[] traceHeader = segy.headerBytes();
            // The output starts with the first kept file's 3200-byte textual header and 400-byte
            // binary header. Both buffers take that file's byte order, so getInt and putInt read
            // and write header fields as the file stores them.
            outFile.write(ebcdicHeader, 0, 3200);
            outFile.write(traceHeader, 0, 400);
            sampleCount = segy.samplesPerTrace();
            traceBlockSize = segy.bytesPerTrace();
            buffer = ByteBuffer_Shared.buffer(0, traceBlockSize * outBlockSize);
            buffer.order(segy.binaryHeader().byteOrder);
            traceData = buffer.array();
            outBuffer = ByteBuffer.allocate(traceBlockSize * outBlockSize);
            outBuffer.order(segy.binaryHeader().byteOrder);
            outData = outBuffer.array();
          } else if (segy.bytesPerTrace() != traceBlockSize) {
            // Files with another trace length are skipped
            readFile = false;
          }
        } catch (Exception ex) {
          throw wrapException(ex);
        }

        if (readFile) {
          this.currentFile = segy.fileName();

          RandomAccessFile file = new RandomAccessFile(segy.fileName(), strings[16]);
          // Reads past the 3600 bytes of file headers; the buffer content is overwritten by the
          // first trace read.
          file.read(buffer.array(), 0, 3600);
          // Chunk bounds are inclusive. For example, 4500 traces give [0,1999], [2000,3999] and
          // [4000,4499], the last with nt = 500.
          for (int i1 = 0; i1 < segy.traceCount(); i1 += outBlockSize) {
            int i2 = i1 + outBlockSize - 1;
            i2 = Math.min(i2, (int) segy.traceCount() - 1);
            int nt = i2 - i1 + 1;
            n += nt;
            file.read(buffer.array(), 0, nt * traceBlockSize);
            int n2 = 0;
            for (int i4 = 0; i4 < nt; i4++) {
              nTraces++;
              this.currentTrace = (i4 + i1);
              int i5 = i4 * traceBlockSize;
              // i5 is the start of trace i4 in the buffer; the ints at header bytes 9–12 and 13–16
              // serve as the source and receiver keys.
              int iSourceXY = buffer.getInt(i5 + 8);
              int iReceiverXY = buffer.getInt(i5 + 12);
              boolean write = false;
              try {
                // On a match, writeTrace patches this trace's header in place inside buffer before
                // it is copied.
                write = writeTrace(iSourceXY, iReceiverXY, buffer, i5);
              } catch (Exception ex) {
                throw wrapException(ex);
              }
              // Matched traces are packed one after another at slot n2, so dropped traces leave no
              // gap. If trace 1 of three is dropped, trace 2 lands in slot 1.
              if (write) {
                for (int j = 0; j < traceBlockSize; j++) {
                  outData[(j + n2 * traceBlockSize)] = traceData[(j + i5)];
                }
                nWrite++;
                n2++;
              }
            }
            // Progress counts traces read, not traces written.
            this.progressBar.setValue(n);
            this.progressBar.paintImmediately(0, 0, 400, 30);
            try {
              if (n2 > 0) {
                outFile.write(outData, 0, n2 * traceBlockSize);
              }
            } catch (Exception ex) {
              throw wrapException(ex);
            }
          }
          file.close();
        }

        // Cleared after the first kept file, so every later file must match its trace size or be
        // skipped.
        writeHeader = false;
      }
      outFile.close();
      this.progressBar.setValue(0);
      this.progressBar.paintImmediately(0, 0, 400, 30);
      this.traceTableView.getTable().setModel(new TableModelAdapter(this.outputTable));
      // The summary reports traces read and traces written. Any unmatched trace adds the source
      // and receiver miss counts and turns the label red.
      String text = String.format(strings[1], Integer.valueOf(nTraces), Integer.valueOf(nWrite));
      String warnings = "";
      this.statusLabel.setForeground(Color.blue);
      if (this.missingCount >= 1) {
        warnings = String.format(strings[18], Integer.valueOf(this.missingSourceCount), Integer.valueOf(this.missingReceiverCount));
        this.statusLabel.setForeground(Color.red);
      }
      this.statusLabel.setText(text + warnings);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * For each bound field, reads the row's value from the table and writes it into the trace header
   * at offset + bytePosition − 1, since positions are 1-based. Short fields take 2 bytes; Float
   * and Int fields take 4. Fields with a negative column are ignored. For example, an Int
   * coordinate field at position 73 with coordScale 100 and value 512345.67 writes 51234567 at
   * offset + 72. Returns true after all fields and false on an exception.
   */
  protected boolean writeFields(AsciiHeaderWriter writer, Table_Abstract table, int row, ByteBuffer buffer, int offset) {
    int cancelToken = CancellationCheck.loadToken();
    try {
      for (AsciiHeaderWriter.FieldEntry field : writer.getFields()) {
        try {
          if (cancelToken == 0) {
            return (field.column & 1) != 0;
          }
          if (field.column < 0) continue;
          if (field.type == DataType.Short) {
            // Short values are truncated toward zero to an int, then cut to 16 bits, so values
            // outside ±32767 wrap around.
            short shortValue = (short)table.getInt(row, field.column);
            if (field.coordinateScaled) {
              shortValue = (short)(int)(this.coordScale * table.getDouble(row, field.column));
            }
            // Elevation scaling is applied after coordinate scaling, so it wins if a field has
            // both flags.
            if (field.elevationScaled) {
              shortValue = (short)(int)(this.elevScale * table.getDouble(row, field.column));
            }
            buffer.putShort(offset + field.bytePosition - 1, shortValue);
          }
          if (field.type == DataType.Float) {
            float floatValue = table.getFloat(row, field.column);
            if (field.coordinateScaled) {
              floatValue = (float)(this.coordScale * table.getDouble(row, field.column));
            }
            if (field.elevationScaled) {
              floatValue = (float)(this.elevScale * table.getDouble(row, field.column));
            }
            buffer.putFloat(offset + field.bytePosition - 1, floatValue);
          }
          if (field.type == DataType.Int) {
            int intValue = table.getInt(row, field.column);
            if (field.coordinateScaled) {
              intValue = (int)(this.coordScale * table.getDouble(row, field.column));
            }
            if (field.elevationScaled) {
              intValue = (int)(this.elevScale * table.getDouble(row, field.column));
            }
            buffer.putInt(offset + field.bytePosition - 1, intValue);
          }

          try
          {
            if (cancelToken == 0) break;
          } catch (Exception ex) {
            throw wrapException(ex);
          }
        }
        catch (Exception ex)
        {
          throw wrapException(ex);
        }
      }
      return true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    return false;
  }

  /**
   * Finds the source row group whose key matches the trace's source value, then the receiver among
   * that group's member rows. On success, the header gets the source fields from the group's
   * primary row, then the receiver fields, then the two scalars, and the method returns true. Each
   * miss is counted and returns false so that the caller drops the trace.
   */
  protected boolean writeTrace(int iSourceXY, int iReceiverXY, ByteBuffer buffer, int offset) {
    try {
      if (!this.sourceGeometry.getGroups().containsKey(Integer.valueOf(iSourceXY)) ) {
        this.missingCount++;
        this.missingSourceCount++;
        // Logging stops at 10000 rows to bound memory, while the miss counters keep rising.
        if (this.outputTable.row_count() < 10000) {
          int rowIdx = this.outputTable.row_increment();
          this.outputTable.putString(rowIdx, this.fileNameColumn, this.currentFile);
          // The trace index is stored 1-based for display.
          this.outputTable.putInt(rowIdx, this.traceIndexColumn, this.currentTrace + 1);
          this.outputTable.putInt(rowIdx, this.sourceIdColumn, iSourceXY);
          this.outputTable.putInt(rowIdx, this.receiverIdColumn, iReceiverXY);
        }
        return false;
      }

      TableMerger.RowGroup sourceRowGroup = (TableMerger.RowGroup)this.sourceGeometry.getGroups().get(Integer.valueOf(iSourceXY));
      int iReceiverRow = this.receiverGeometry.findRow(sourceRowGroup.memberRows, iReceiverXY);
      if (iReceiverRow < 0) {
        this.missingCount++;
        this.missingReceiverCount++;
        if (this.outputTable.row_count() < 10000) {
          int rowIdx = this.outputTable.row_increment();
          this.outputTable.putString(rowIdx, this.fileNameColumn, this.currentFile);
          this.outputTable.putInt(rowIdx, this.traceIndexColumn, this.currentTrace + 1);
          this.outputTable.putInt(rowIdx, this.sourceIdColumn, iSourceXY);
          this.outputTable.putInt(rowIdx, this.receiverIdColumn, iReceiverXY);
        }
        return false;
      }

      writeFields(this.sourceWriter, this.sourceTable, sourceRowGroup.primaryRow, buffer, offset);
      // Receiver fields are written after source fields, so at any shared byte position the
      // receiver value is what remains.
      writeFields(this.receiverWriter, this.receiverTable, iReceiverRow, buffer, offset);
      // The scalars are written last, overriding any field bound to bytes 69–72, so they always
      // match the scale used for the values.
      buffer.putShort(offset + this.coordOffset, this.coordShift);
      buffer.putShort(offset + this.elevOffset, this.elevShift);
      return true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    return false;
  }

  /**
   * Returns the same exception unchanged, so each rethrow reaches the method's outer catch and
   * ExceptionMonitor.
   */
  private static Exception wrapException(Exception ex) {
    return ex;
  }

  /**
   * 48 strings used by index throughout the class as labels, parameter keys, file modes and format
   * patterns, filled once by the static initializer below.
   */
  private static final String[] strings;
  static
  {
    // Decodes the string table
    String[] result = new String[48];
    int resultIdx = 0;
    String currentBlock = "";
    int blockEnd = "".length();
    // The first entry's length is given here; after that, each entry's length is read from the
    // character just before it.
    char chunkLength = '\016';
    int currentPos = -1;
    decode:
    while (true) {
      int xorKey = 77;
      currentPos++;
      String chunk = currentBlock.substring(currentPos, currentPos + chunkLength);
      int mode = -1;
      while (true) {
        char[] decryptedChars = chunk.toCharArray();
        for (int byteIdx = 0; byteIdx < decryptedChars.length; byteIdx++) {
          int cryptKey;
          // The per-character key repeats every 7 positions and is combined with xorKey, which
          // changes from 77 to 50 for the second block.
          switch (byteIdx % 7) {
          case 0:
            cryptKey = 122;
            break;
          case 1:
            cryptKey = 4;
            break;
          case 2:
            cryptKey = 26;
            break;
          case 3:
            cryptKey = 114;
            break;
          case 4:
            cryptKey = 41;
            break;
          case 5:
            cryptKey = 102;
            break;
          default:
            cryptKey = 93;
            break;
          }
          decryptedChars[byteIdx] = (char) (decryptedChars[byteIdx] ^ (xorKey ^ cryptKey));
        }
        String cipher = new String(decryptedChars).intern();
        switch (mode) {
        case 0:
          result[resultIdx++] = cipher;
          if ((currentPos += chunkLength) < blockEnd) {
            chunkLength = currentBlock.charAt(currentPos);
            break;
          }
          break decode;
        default:
          result[resultIdx++] = cipher;
          if ((currentPos += chunkLength) < blockEnd) {
            chunkLength = currentBlock.charAt(currentPos);
            continue decode;
          }
          currentBlock = "";
          blockEnd = "".length();
          chunkLength = '\002';
          currentPos = -1;
          break;
        }
        xorKey = 50;
        currentPos++;
        chunk = currentBlock.substring(currentPos, currentPos + chunkLength);
        mode = 0;
      }
    }
    strings = result;
  }
}
