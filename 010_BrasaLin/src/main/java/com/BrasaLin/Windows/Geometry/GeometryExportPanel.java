/*
 * Builds a horizontal split pane that exports SEG-Y traces with geometry taken from ASCII tables.
 * The left side edits four file lists (SEG-Y, source, receiver, bin) stored in the project
 * parameters; the right side holds the output path, run controls and tabs that show the loaded and
 * linked tables. A run parses the ASCII lists into memory tables, links sources and receivers to
 * bins, then reads every trace of every usable SEG-Y file in batches. Each trace's two header keys
 * are looked up, and for a match the source and receiver values are written into its header before
 * it is appended to a single output file. runExport sets the tables, indexes, formats, scale
 * fields and current file and trace position that exportTrace and writeRow read, so those two only
 * work inside a run.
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
import com.BrasaLin.Geometry.GeometryLinkTable;
import com.BrasaLin.Geometry.GeometryProjectLoader;
import com.BrasaLin.Geometry.LineIndex;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Shared.TablePanel;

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
 * Acts as the GenericObjectListener for all four file lists and as the ActionListener for the
 * browse and run buttons.
 */
public class GeometryExportPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
    protected GeometryProjectLoader project;
    protected ListEditorPanel segyFilesPanel, sourceFilesPanel, receiverFilesPanel, binFilesPanel;
    protected TablePanel sourceTablePanel, receiverTablePanel, binTablePanel, sourceMatchPanel, receiverMatchPanel, resultPanel;
    protected LinearLayoutWidget leftLayout, rightLayout;
    protected JTextField outputPathField = new JTextField("");
    protected JButton browseButton, runButton = new JButton(STRINGS[33]);
    protected JProgressBar progressBar = new JProgressBar();
    protected JLabel statusLabel = new JLabel(STRINGS[34]), summaryLabel = new JLabel(STRINGS[39]);
    public String statusText = "";
    protected Table_Abstract sourceTable, receiverTable, binTable;
    /**
     * Built per run from the source and bin tables; exportTrace uses its groups, keyed by the
     * first trace key, to find a source row.
     */
    protected GeometryLinkTable sourceIndex;
    /**
     * Built per run from the receiver and bin tables; exportTrace searches it with a source
     * group's rows and the second trace key.
     */
    protected LineIndex receiverIndex;
    /**
     * File path to 1-based file id, filled by loadTable and passed to the link builders; each map
     * is reused across runs, not cleared.
     */
    protected HashMap_Integers<String> sourceFileIds = new HashMap_Integers<String>(), receiverFileIds = new HashMap_Integers<String>(), binFileIds = new HashMap_Integers<String>();
    /**
     * Multipliers applied by writeRow to fields flagged for source or receiver scaling; set by
     * applyScaling to 1, 10, 100 or 1000.
     */
    protected double sourceScaleFactor = 1.0, receiverScaleFactor = 1.0;
    /**
     * Scalars written into every exported trace header, 0 or the negated factor, e.g. -100 when
     * values are stored in hundredths.
     */
    protected short sourceScaleOffset = 0, receiverScaleOffset = 0;
    /**
     * Zero-based header offsets of the two scalar shorts, converted from 1-based byte positions 71
     * and 69.
     */
    protected int sourceScalarPos = 71 - 1, receiverScalarPos = 69 - 1;
    protected AsciiFormat sourceFormat = null, receiverFormat = null;
    protected Table_Abstract resultTable;
    /**
     * Column indexes in resultTable, assigned in runExport and used by exportTrace when it logs an
     * unmatched trace.
     */
    protected int fileNameColumn, traceColumn, firstKeyColumn, secondKeyColumn;
    /**
     * File and zero-based trace position of the trace being processed, set in the export loop so
     * exportTrace can log them.
     */
    protected String currentFile = "";
    protected int currentTraceIndex = 0;
    /**
     * Reset at the start of each export; missingCount is the sum of the other two and keeps
     * counting after the result table is full.
     */
    protected int missingCount = 0, missingSourceCount = 0, missingReceiverCount = 0;
    private static final String[] STRINGS;

    // decodes the encoded string table
    static
    {
        // Splits a string into chunks whose lengths come from the character just before each
        // chunk. Every character is XORed with a key combined with one of seven masks chosen by
        // its position modulo 7, and the decoded values are stored in order. Two passes run, with
        // keys 113 and 50, and the table is published once the second pass reaches the end of its
        // data.
        String[] decoded = new String[48];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0013';
        int position = -1;
        outer:
        while (true)
        {
            // Key for the first pass; after a pass ends, the decoder switches to the second data
            // set and key 50.
            int key = 113;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (pass)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0012';
                                position = -1;
                                break;
                        }
                        key = 50;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles with period 7 over the position inside the chunk, so equal
                    // characters at different positions decode differently.
                    switch (index % 7)
                    {
                        case 0:
                            mask = 111;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 3;
                            break;
                        case 3:
                            mask = 15;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 45;
                            break;
                    }
                    // Applies the combined key and mask; XOR is its own inverse, so the same step
                    // both encodes and decodes.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Builds the left and right layouts and then attaches them; any failure goes to
     * ExceptionMonitor, leaving a partly built pane rather than throwing.
     */
    public GeometryExportPanel(GeometryProjectLoader proj)
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            this.project = proj;
            leftLayout = LinearLayoutWidget.vert(3, null);
            rightLayout = LinearLayoutWidget.vert(3, null);

            buildLeftPanel();
            buildExportControls();

            setLeftComponent(leftLayout);
            setRightComponent(rightLayout);
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    /**
     * Lays out the output file row, the run, progress and status grid, and six table tabs;
     * runExport later resets and fills those tabs.
     */
    protected void buildExportControls()
    {
        try
        {
            LinearLayoutWidget llw = rightLayout.createVertical(3, STRINGS[4], 0);
            llw.createLabel(STRINGS[5], 2, 0);
            LinearLayoutWidget fileRow = llw.createHorizontal(0, null, 0);
            fileRow.addComponent(new JLabel(STRINGS[10]), 0);
            fileRow.addComponent(outputPathField, 10);
            browseButton = fileRow.createButton(STRINGS[44], this, 0);
            // Restores the last output path from the project parameters, defaulting to an empty
            // field.
            String path = project.getParameters().string_get(STRINGS[6], "");
            outputPathField.setText(path);

            GridLayoutWidget gridLayout = llw.createGridLayoutWidget(0, 0);
            gridLayout.addSimple(0, runButton, progressBar);
            gridLayout.addSimple(1, new JLabel(" "),statusLabel);
            gridLayout.addSimple(2, new JLabel(" "), summaryLabel);
            runButton.addActionListener(this);

            JTabbedPane tabs = new JTabbedPane();
            sourceTablePanel = new TablePanel();
            receiverTablePanel = new TablePanel();
            binTablePanel = new TablePanel();
            sourceMatchPanel = new TablePanel();
            receiverMatchPanel = new TablePanel();
            resultPanel = new TablePanel();
            tabs.addTab(STRINGS[14], sourceTablePanel);
            tabs.addTab(STRINGS[38], receiverTablePanel);
            tabs.addTab(STRINGS[45], binTablePanel);
            tabs.addTab(STRINGS[18], sourceMatchPanel);
            tabs.addTab(STRINGS[12], receiverMatchPanel);
            tabs.addTab(STRINGS[35], resultPanel);
            rightLayout.addComponent(tabs, 11);
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    /**
     * Creates one tab per file list, each loaded from the project parameters and watched by this
     * panel so edits are saved.
     */
    protected void buildLeftPanel()
    {
        try
        {
            JTabbedPane tabs = new JTabbedPane();

            // SEGY Files
            segyFilesPanel = new ListEditorPanel(STRINGS[7]);
            // Registering the panel on the list model makes any change call
            // handleGenericObjectListener, which writes the lists back.
            segyFilesPanel.getListModel().addListener(this);
            segyFilesPanel.allowAdd = true;
            // Only the SEG-Y list allows adding; none of the lists allow removal from this panel.
            segyFilesPanel.allowRemove = false;
            ArrayList<String> files = project.getParameters().stringList_get(STRINGS[37]);
            segyFilesPanel.setItems(files, false);
            tabs.addTab(STRINGS[41], segyFilesPanel);

            // ASCII Source Files
            sourceFilesPanel = new ListEditorPanel(STRINGS[16]);
            sourceFilesPanel.getListModel().addListener(this);
            sourceFilesPanel.allowAdd = false;
            sourceFilesPanel.allowRemove = false;
            files = project.getParameters().stringList_get(STRINGS[21]);
            sourceFilesPanel.setItems(files, false);
            tabs.addTab(STRINGS[14], sourceFilesPanel);

            // ASCII Receiver Files
            receiverFilesPanel = new ListEditorPanel(STRINGS[42]);
            receiverFilesPanel.getListModel().addListener(this);
            receiverFilesPanel.allowAdd = false;
            receiverFilesPanel.allowRemove = false;
            files = project.getParameters().stringList_get(STRINGS[29]);
            receiverFilesPanel.setItems(files, false);
            tabs.addTab(STRINGS[38], receiverFilesPanel);

            // Bin Files
            binFilesPanel = new ListEditorPanel(STRINGS[46]);
            binFilesPanel.getListModel().addListener(this);
            binFilesPanel.allowAdd = false;
            binFilesPanel.allowRemove = false;
            files = project.getParameters().stringList_get(STRINGS[0]);
            binFilesPanel.setItems(files, false);
            tabs.addTab(STRINGS[22], binFilesPanel);

            leftLayout.addComponent(tabs, 10);
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    /**
     * Runs on any change to any of the four list models and writes all four lists back to the
     * parameters, then saves, regardless of which list changed.
     */
    public void handleGenericObjectListener(Object sender, Object object)
    {
        try
        {
            project.getParameters().stringList_put(STRINGS[1], segyFilesPanel.getItems());
            project.getParameters().stringList_put(STRINGS[8], sourceFilesPanel.getItems());
            project.getParameters().stringList_put(STRINGS[9], receiverFilesPanel.getItems());
            project.getParameters().stringList_put(STRINGS[23], binFilesPanel.getItems());
            project.saveParameters();
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    /**
     * The browse button only fills the output path field; the export starts only for the run
     * button, and every other source returns early.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Select Output Path
            if (e.getSource() == browseButton)
            {
                // A null result means the chooser was closed without a choice, so the current path
                // is kept.
                String filePath = Tools_Chooser.getSaveFileName(STRINGS[36]);
                try
                {
                    if (filePath != null)
                    {
                        outputPathField.setText(filePath);
                    }
                }
                catch (Exception ex)
                {throw ex;}
            }

            // Run Tilt Correction
            if (e.getSource() != runButton) return;
            runExport();
        }
        catch (Exception ex)
        {ExceptionMonitor.add(ex);}
    }

    /**
     * Reads every existing file in the named parameter list into a new memory table laid out by
     * the table's ASCII format, adding a file id and a 1-based line number column to each parsed
     * row. Only lines starting with linePrefix are parsed; runExport passes an empty prefix, which
     * every line starts with. Returns null if any step throws.
     */
    protected Table_Abstract loadTable(String tableName, String fileListParam, String linePrefix, HashMap_Integers<String> fileIds)
    {
        // The cancel flag is read once here, so a cancel raised while files are being read is not
        // seen by this call.
        boolean cancelled = RuntimeFlags.isCancelled();
        try
        {
            Table_Abstract table = new Table_Memory();
            table.setName(tableName);
            AsciiFormat format = project.getFormat(tableName);
            format.initTable(table);
            int fileIdCol = table.column_append(STRINGS[19], DataType.Int), lineNumberCol = table.column_append(STRINGS[40], DataType.Int);

            ArrayList<String> files = project.getParameters().stringList_get(fileListParam);
            // Ids start at 1 and only advance after a file is read, so a missing file does not use
            // up an id: files A, missing, B get ids 1 and 2.
            int fileId = 1;
            for (String fileName : files)
            {
                if (cancelled) return table;
                if (!Tools_FileSystem.exists_file(fileName)) continue;
                // The id is recorded before the file is read, so the link builders can turn a file
                // id in a row back into its path.
                fileIds.put(fileName, fileId);
                File f = new File(fileName);
                BufferedReader br = new BufferedReader(new FileReader(fileName));
                String line = br.readLine();
                int lineNumber = 1;
                while (line != null)
                {
                    if (cancelled) break;
                    if (line.startsWith(linePrefix))
                    {
                        format.parseLine(table, line, 0);
                        // The parsed values land in the last row, so the file id and line number
                        // are written to row count minus one.
                        int row = table.row_count();
                        table.putInt(row - 1, fileIdCol, fileId);
                        table.putInt(row - 1, lineNumberCol, lineNumber);
                    }
                    line = br.readLine();
                    lineNumber ++;
                }
                br.close();

                if (cancelled) break;
                // The line number keeps counting skipped lines, so it matches the line's real
                // position in its file.
                fileId ++;
            }
            System.out.println(String.format(STRINGS[43], tableName, table.row_count()));
            return table;
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
        // Reached only after an exception; callers then receive null instead of a table.
        return null;
    }

    // setup scaling factors
    protected void applyScaling()
    {
        // Maps each stored scale choice (0 none, 1 tenths, 2 hundredths, 3 thousandths) to a
        // multiplier and a negative scalar. Any other value keeps factor 1 and scalar 0. Example:
        // choice 2 turns 12.34 into 1234 with scalar -100.
        try
        {
            int sourceScale = project.getParameters().int_get(STRINGS[15], 0);
            int receiverScale = project.getParameters().int_get(STRINGS[28], 0);

            // receivers
            receiverScaleFactor = 1.0;
            receiverScaleOffset = 0;
            try
            {
                if (receiverScale == 1)
                {
                    // tenths
                    receiverScaleFactor = 10.0;
                    receiverScaleOffset = -10;
                }
            }
            catch (Exception ex)
            {throw ex;}
            try
            {
                if (receiverScale == 2)
                {
                    // hundredths
                    receiverScaleFactor = 100.0;
                    receiverScaleOffset = -100;
                }
            }
            catch (Exception ex)
            {throw ex;}
            try
            {
                if (receiverScale == 3)
                {
                    // thousandths
                    receiverScaleFactor = 1000.0;
                    receiverScaleOffset = -1000;
                }
            }
            catch (Exception ex)
            {throw ex;}

            // sources
            sourceScaleFactor = 1.0;
            sourceScaleOffset = 0;
            try
            {
                if (sourceScale == 1)
                {
                    // tenths
                    sourceScaleFactor = 10.0;
                    sourceScaleOffset = -10;
                }
            }
            catch (Exception ex)
            {throw ex;}
            try
            {
                if (sourceScale == 2)
                {
                    // hundredths
                    sourceScaleFactor = 100.0;
                    sourceScaleOffset = -100;
                }
            }
            catch (Exception ex)
            {throw ex;}
            try
            {
                if (sourceScale == 3)
                {
                    // thousandths
                    sourceScaleFactor = 1000.0;
                    sourceScaleOffset = -1000;
                }
            }
            catch (Exception ex)
            {throw ex;}

        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    // export process
    protected void runExport()
    {
        // The running flag is read once at the start, so the checks inside the export loop compare
        // against that one snapshot.
        boolean running = RuntimeFlags.isRunning();
        try
        {
            statusLabel.setText(" ");
            summaryLabel.setText(" ");
            // Old models are cleared first so that, if linking fails, no tab shows data from an
            // earlier run.
            sourceTablePanel.getTable().setModel(new DefaultTableModel());
            receiverTablePanel.getTable().setModel(new DefaultTableModel());
            binTablePanel.getTable().setModel(new DefaultTableModel());
            sourceMatchPanel.getTable().setModel(new DefaultTableModel());
            receiverMatchPanel.getTable().setModel(new DefaultTableModel());
            resultPanel.getTable().setModel(new DefaultTableModel());

            String outPath = this.outputPathField.getText();
            project.getParameters().string_put(STRINGS[25], outPath);
            project.saveParameters();

            // The three tables are rebuilt on every run from the current file lists.
            sourceTable = loadTable(GeometryProjectLoader.SOURCE_TABLE_NAME, STRINGS[21], "", sourceFileIds);
            receiverTable = loadTable(GeometryProjectLoader.RECEIVER_TABLE_NAME, STRINGS[29], "", receiverFileIds);
            binTable = loadTable(GeometryProjectLoader.BIN_TABLE_NAME, STRINGS[0], "", binFileIds);
            sourceTablePanel.getTable().setModel(new TableModelAdapter(sourceTable));
            receiverTablePanel.getTable().setModel(new TableModelAdapter(receiverTable));
            binTablePanel.getTable().setModel(new TableModelAdapter(binTable));

            // link source and bin tables
            sourceIndex = new GeometryLinkTable(sourceTable, binTable, sourceFileIds);
            // The link result is shown even on failure, so the rows that blocked the link can be
            // inspected.
            sourceMatchPanel.getTable().setModel(new TableModelAdapter(sourceIndex.getResultTable()));
            // Without a ready source link, no trace could be matched, so the run stops with the
            // error text in red.
            if (!sourceIndex.isReady())
            {
                statusLabel.setText(STRINGS[24] + sourceIndex.getErrorMessage());
                statusLabel.setForeground(Color.red);
                return;
            }

            // link receiver and bin tables
            receiverIndex = new LineIndex(receiverTable, binTable, receiverFileIds);
            receiverMatchPanel.getTable().setModel(new TableModelAdapter(receiverIndex.getResultTable()));
            // Same rule for the receiver link; the export file is not opened until both links are
            // ready.
            if (!receiverIndex.isReady())
            {
                statusLabel.setText(STRINGS[13] + receiverIndex.getErrorMessage());
                statusLabel.setForeground(Color.red);
                return;
            }

            // setup result table
            resultTable = new Table_Memory();
            resultTable.setName(STRINGS[47]);
            // Each unmatched trace is logged as its two header keys, its file and its 1-based
            // trace number.
            firstKeyColumn = resultTable.column_append(STRINGS[17], DataType.Int);
            secondKeyColumn = resultTable.column_append(STRINGS[27], DataType.Int);
            fileNameColumn = resultTable.column_append(STRINGS[11], DataType.Text);
            traceColumn = resultTable.column_append(STRINGS[30], DataType.Int);

            // Must run before any trace is exported, because writeRow and exportTrace read the
            // factors and scalars it sets.
            applyScaling();

            // get format for source and receiver tables - needed by writeRow() in export loop
            sourceFormat = project.getFormat(STRINGS[3]);
            receiverFormat = project.getFormat(STRINGS[20]);
            // Binds each format to its loaded table before writeRow walks the format's fields
            // against that table.
            sourceFormat.setTable(sourceTable);
            receiverFormat.setTable(receiverTable);

            // get count of all segy traces
            ArrayList<String> files = project.getParameters().stringList_get(STRINGS[37]);
            ArrayList<Segy> sgFiles = new ArrayList<Segy>();
            long traceCount = 0;
            // Keeps only files that Segy reports as usable and sums their trace counts to set the
            // progress bar maximum.
            for (String file : files)
            {
                Segy sg = new Segy();
                try
                {
                    sg.setFileName(file);
                    if (!running) return;
                    if (sg.isFileOK())
                    {
                        sgFiles.add(sg);
                        traceCount += sg.traceCount();
                    }
                }
                catch (Exception ex)
                {throw ex;}
            }

            // The output is opened once and receives traces from every accepted input file in list
            // order.
            RandomAccessFile ras = new RandomAccessFile(outPath, STRINGS[2]);
            if (ras == null) return;

            // variables used for export processing step

            int s = 0, traceLength = 0;
            int recordLength = 0;
            // A placeholder buffer; it is replaced when the first file sets the real record
            // length.
            ByteBuffer bb = ByteBuffer_Shared.buffer(0, 111);
            ByteBuffer copyBB = null;
            int batchSize = 2000; // number of traces to process at once
            byte[] bbb = null, copybbb = null;
            boolean newfile = true;
            // sri counts every trace examined and tracesRead counts traces read so far, which
            // drives the progress bar.
            int sri = 0, tracesRead = 0;

            progressBar.setMaximum((int) traceCount);
            progressBar.setMinimum(0);
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);
            missingSourceCount = 0;
            missingCount = 0;
            missingReceiverCount = 0;
            int sourceTotal = 0, diff = 0;
            boolean match;

            // export process
            for (Segy sg : sgFiles)
            {
                try
                {
                    match = true;
                    if (!running) break;
                    else

                    //  if new file write EBCDIC and header and buffer
                    if (newfile == true)
                    {
                        // Only the first accepted file's 3200-byte text header and 400-byte binary
                        // header go to the output. Later files must have the same bytes per trace
                        // or they are skipped whole, because their records would not fit the
                        // buffers sized from the first file.
                        byte[] ebcdict = sg.ebcdicBytes();
                        byte[] header = sg.headerBytes();
                        ras.write(ebcdict, 0, 3200);
                        ras.write(header, 0, 400);
                        traceLength = sg.samplesPerTrace();
                        recordLength = sg.bytesPerTrace();
                        // Example: 240-byte headers plus 1000 four-byte samples give 4240 bytes
                        // per trace, so each buffer holds 2000 × 4240 = 8,480,000 bytes.
                        s = recordLength * batchSize; //holds batchSize number of trace records of this file
                        bb = ByteBuffer_Shared.buffer(0, s);
                        bb.order(sg.binaryHeader().b);
                        bbb = bb.array();
                        // copyBB collects only the matched traces of a batch, packed end to end,
                        // so one write can append them all.
                        copyBB = ByteBuffer.allocate(s);
                        copyBB.order(sg.binaryHeader().b);
                        copybbb = copyBB.array();
                    }
                    else

                    // compare to existing - must be same
                    if (sg.bytesPerTrace() != recordLength) match = false;
                    else

                    // trace lengths match
                    {
                        match = true;
                    }

                    // check for match
                    if (match)
                    {
                        // Set before the batch loop so exportTrace can name this file when it logs
                        // a missing trace.
                        currentFile = sg.fileName();
                        RandomAccessFile ni = new RandomAccessFile(sg.fileName(), STRINGS[31]);
                        // Reads past the 3600 header bytes so the next read starts at the first
                        // trace; those bytes in bb are overwritten by trace data.
                        ni.read(bb.array(), 0, 3600); // read ebcdict and header bytes

                        // process one batch of traces at a time
                        int start = 0;
                        while (start < sg.traceCount())
                        {
                            // Batches cover traces start to end inclusive, cut off at the last
                            // trace: 4500 traces give batches of 2000, 2000 and 500.
                            int end = start + batchSize - 1;
                            end = Math.min(end, (int) sg.traceCount() - 1);
                            int count = end - start + 1;
                            // Counts the whole batch before it is processed, so the progress value
                            // is always a batch boundary.
                            tracesRead += count;
                            int s2 = recordLength * count;
                            // The batch's records are read contiguously into bb, so trace z starts
                            // at z × recordLength.
                            ni.read(bb.array(), 0, s2);

                            // check each trace for match with table
                            sourceTotal = 0;
                            // sourceTotal was reset to 0 just above, so packing in copybbb
                            // restarts at the front for each batch.
                            for (int z = 0; z < count; z++)
                            {
                                if (!running) return;
                                else
                                {
                                    sri ++;
                                    currentTraceIndex = z + start;
                                    // The byte offset of this trace in bb; exportTrace receives it
                                    // as its recordLength argument and writes header fields
                                    // relative to it.
                                    int sourceIndex = z * recordLength;
                                    // The two keys are 4-byte ints at 1-based header bytes 9 and
                                    // 13, read in the byte order taken from the binary header.
                                    int key1 = bb.getInt(sourceIndex + 9 - 1);
                                    int key2 = bb.getInt(sourceIndex + 13 - 1);

                                    // A match means the header in bb has already been updated, so
                                    // the copied record carries the new geometry values.
                                    match = exportTrace(key1, key2, bb, sourceIndex);
                                    if (!running) return;
                                    if (match)
                                    {
                                        // Matched traces are packed at sourceTotal × recordLength,
                                        // so unmatched ones leave no gap in the output.
                                        int targetIndex = sourceTotal * recordLength;
                                        for (int j = 0; j < recordLength; j++)
                                        {
                                            copybbb[targetIndex + j] = bbb[j + sourceIndex];
                                        }
                                        diff ++;
                                        sourceTotal ++;
                                    }
                                }
                            }
                            progressBar.setValue(tracesRead);
                            progressBar.paintImmediately(0, 0, 400, 30);
                            start += batchSize;
                            // Only the packed matched bytes are written; a batch with no matches
                            // writes nothing.
                            if (sourceTotal > 0) ras.write(copybbb, 0, sourceTotal * recordLength); // write matched traces
                            if (!running) return;
                        }
                        ni.close();
                    }
                    // Set after the first file, even if it was skipped, so later files are checked
                    // against its record length instead of writing headers again.
                    newfile = false;
                }
                catch (Exception ex)
                {throw ex;}
            }
            ras.close();
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);

            // report processing results on the screen
            resultPanel.getTable().setModel(new TableModelAdapter(resultTable));       // show all unmatched traces
            // Reports traces examined against traces written; the counts of missing sources and
            // receivers are appended only when something was missing.
            String message = String.format(STRINGS[26], sri, diff), message2 = "";
            summaryLabel.setForeground(Color.blue);
            // Red marks a run where at least one trace had no source or no receiver match.
            if (missingCount >= 1)
            {
                message2 = String.format(STRINGS[32], missingSourceCount, missingReceiverCount);
                summaryLabel.setForeground(Color.red);
            }
            summaryLabel.setText(message + message2);
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
    }

    /**
     * Writes one table row into a trace header at offset recordLength, walking the format's fields
     * and storing shorts, floats or ints at each field's 1-based byte position. Scaled fields read
     * the value as a double, multiply it and cast, so fractions are cut toward zero: 12.345 in
     * hundredths gives (int) 1234.5 = 1234. Returns false only if an exception is caught.
     */
    protected boolean writeRow(AsciiFormat format, Table_Abstract table, int row, ByteBuffer bb, int recordLength)
    {
        boolean cancelled = RuntimeFlags.isCancelled();
        try
        {
            for (AsciiFormat.AsciiField field : format.getFields())
            {
                if (cancelled) return (field.column & 1) != 0;
                // Fields with a negative column have no table column, so nothing is written for
                // them.
                if (field.column < 0) continue;
                if (field.dataType == DataType.Short)
                {
                    short n = (short) table.getInt(row, field.column);
                    // If both scale flags are set, the receiver factor wins because it is applied
                    // last; a result out of short range wraps when cast.
                    if (field.scaleBySource) n = (short) (sourceScaleFactor * table.getDouble(row, field.column));
                    if (field.scaleByReceiver) n = (short) (receiverScaleFactor * table.getDouble(row, field.column));
                    // Puts use bb's byte order, which runExport sets from the SEG-Y binary header,
                    // so output values match the input's byte order.
                    bb.putShort(recordLength + field.position - 1, n);
                }
                if (field.dataType == DataType.Float)
                {
                    float n = table.getFloat(row, field.column);
                    if (field.scaleBySource) n = (float) (sourceScaleFactor * table.getDouble(row, field.column));
                    if (field.scaleByReceiver) n = (float) (receiverScaleFactor * table.getDouble(row, field.column));
                    bb.putFloat(recordLength + field.position - 1, n);
                }
                if (field.dataType == DataType.Int)
                {
                    int n = table.getInt(row, field.column);
                    if (field.scaleBySource) n = (int) (sourceScaleFactor * table.getDouble(row, field.column));
                    if (field.scaleByReceiver) n = (int) (receiverScaleFactor * table.getDouble(row, field.column));
                    bb.putInt(recordLength + field.position - 1, n);
                }
                if (cancelled) break;
            }
            return true;
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
        return false;
    }

    // export trace - return true if record exists, and if so, also add source and receiver tables to bb
    protected boolean exportTrace(int key1, int key2, ByteBuffer bb, int recordLength)
    {
        // Looks up the trace's first key among the source groups and then the second key through
        // the receiver index, limited to that group's rows. On success it writes the linked source
        // row, the matched receiver row and both scalars into the header at offset recordLength
        // and returns true. On either miss it counts the miss, logs the trace to resultTable and
        // returns false, so the trace is dropped from the output.
        try
        {
            // get source record from table
            if (!sourceIndex.getGroups().containsKey(key1))
            {
                missingCount ++;
                missingSourceCount ++;
                // The logged list stops at 10000 rows, but the miss counters above still count
                // every missing trace for the summary.
                if (resultTable.row_count() >= 10000)
                {
                    return false;
                }
                // The trace number is stored 1-based, so the first trace of a file is logged as
                // trace 1.
                int row = resultTable.row_increment();
                resultTable.putString(row, fileNameColumn, currentFile);
                resultTable.putInt(row, traceColumn, currentTraceIndex + 1);
                resultTable.putInt(row, firstKeyColumn, key1);
                resultTable.putInt(row, secondKeyColumn, key2);
                return false;
            }

            // find record in receiver file
            GeometryLinkTable.RowGroup rowGroup = (GeometryLinkTable.RowGroup) sourceIndex.getGroups().get(key1);
            // A negative result means no receiver in the source group's rows has the second key.
            int receiverRow = receiverIndex.findLine(rowGroup.rows, key2);
            if (receiverRow < 0)
            {
                missingCount ++;
                missingReceiverCount ++;
                if (resultTable.row_count() >= 10000)
                {
                    return false;
                }
                int row = resultTable.row_increment();
                resultTable.putString(row, fileNameColumn, currentFile);
                resultTable.putInt(row, traceColumn, currentTraceIndex + 1);
                resultTable.putInt(row, firstKeyColumn, key1);
                resultTable.putInt(row, secondKeyColumn, key2);
                return false;
            }

            // write source and receiver data into segy header
            writeRow(sourceFormat, sourceTable, rowGroup.linkedRow, bb, recordLength);
            writeRow(receiverFormat, receiverTable, receiverRow, bb, recordLength);

            // write scaling factors / multipliers into segy header
            bb.putShort(recordLength + sourceScalarPos, sourceScaleOffset);
            // Both scalars are written after the field values, so they overwrite any format field
            // placed at the same header bytes.
            bb.putShort(recordLength + receiverScalarPos, receiverScaleOffset);

            return true;
        }
        catch (Exception e)
        {ExceptionMonitor.add(e);}
        return false;
    }
}
