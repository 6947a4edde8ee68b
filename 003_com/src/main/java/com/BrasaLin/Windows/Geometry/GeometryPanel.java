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
import com.BrasaLin.Data.TableAbstractModel;
import com.BrasaLin.Geometry.GeometryIndexLoader;
import com.BrasaLin.Geometry.GeometryJoiner;
import com.BrasaLin.Geometry.ReceiverBinMatcher;
import com.BrasaLin.Windows.ASCII.AsciiLayout;
import com.BrasaLin.Windows.Shared.ChoiceWidget;
import com.BrasaLin.Windows.Shared.RefractionPanel;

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

public class GeometryPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
    protected GeometryIndexLoader project;

    protected RefractionPanel sourceSetup;

    protected RefractionPanel receiverSetup;

    protected RefractionPanel lineSetup;

    protected RefractionPanel binSetup;

    protected ChoiceWidget sourceTableView;

    protected ChoiceWidget receiverTableView;

    protected ChoiceWidget binTableView;

    protected ChoiceWidget sourceCheckView;

    protected ChoiceWidget receiverCheckView;

    protected ChoiceWidget traceIndexView;

    protected LinearLayoutWidget leftLayout;

    protected LinearLayoutWidget rightLayout;

    protected JTextField outputPathField = new JTextField("");

    protected JButton browseButton;


    protected JProgressBar progressBar = new JProgressBar();

    protected JButton runButton = new JButton(STRINGS[45]);

    protected JLabel statusLabel = new JLabel(STRINGS[36]);

    protected JLabel summaryLabel = new JLabel(STRINGS[38]);

    public String lastPath = "";

    protected Table_Abstract sourceTable;

    protected Table_Abstract receiverTable;

    protected Table_Abstract binTable;

    protected GeometryJoiner sourceMatcher;

    protected ReceiverBinMatcher receiverMatcher;

    protected HashMap_Integers<String> sourceFileIds = new HashMap_Integers<String>();

    protected HashMap_Integers<String> receiverFileIds = new HashMap_Integers<String>();

    protected HashMap_Integers<String> binFileIds = new HashMap_Integers<String>();

    protected double sourceScaleFactor = 1.0;

    protected short sourceScalar = 0;

    protected int sourceScalarPos = 70;

    protected double receiverScaleFactor = 1.0;

    protected short receiverScalar = 0;

    protected int receiverScalarPos = 68;

    protected AsciiLayout sourceAsciiLayout = null;

    protected AsciiLayout receiverAsciiLayout = null;

    protected Table_Abstract traceTable;

    protected int fileNameColumn;

    protected int traceNumberColumn;

    protected int primaryIdColumn;

    protected int secondaryIdColumn;

    protected String currentFileName = "";

    protected int traceIndex = 0;

    protected int missingCount = 0;

    protected int missingSourceCount = 0;

    protected int missingReceiverCount = 0;

    private static final String[] STRINGS;

    // Decodes the two XOR-masked string tables into STRINGS
    static
    {
        String[] decoded = new String[48];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\b';
        int position = -1;
        int key = 39;
        boolean lastTable = false;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 104;
                        break;
                    case 5:
                        mask = 55;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            position += segmentLength;
            if (position < encodedLength)
            {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastTable)
            {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u000b';
            position = -1;
            key = 70;
            lastTable = true;
        }
        STRINGS = decoded;
    }

    public GeometryPanel(GeometryIndexLoader initProject)
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        

        try
        {
            project = initProject;

            leftLayout = LinearLayoutWidget.vert(3, null);
            rightLayout = LinearLayoutWidget.vert(3, null);

            buildLeftPanel();
            buildRightPanel();

            setLeftComponent(leftLayout);
            setRightComponent(rightLayout);
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }

    protected void buildRightPanel()
    {
        

        try
        {
            LinearLayoutWidget inputLayout = rightLayout.createVertical(3, STRINGS[3], 0);
            inputLayout.createLabel(STRINGS[47], 2, 0);

            LinearLayoutWidget pathLayout = inputLayout.createHorizontal(0, null, 0);
            pathLayout.addComponent(new JLabel(STRINGS[32]), 0);
            pathLayout.addComponent(outputPathField, 10);

            browseButton = pathLayout.createButton(STRINGS[6], this, 0);

            String savedPath = project.parameters().string_get(STRINGS[13], "");
            outputPathField.setText(savedPath);

            GridLayoutWidget processLayout = inputLayout.createGridLayoutWidget(0, 0);
            processLayout.addSimple(0, runButton, progressBar);
            processLayout.addSimple(1, new JLabel(" "), statusLabel);
            processLayout.addSimple(2, new JLabel(" "), summaryLabel);

            runButton.addActionListener(this);

            JTabbedPane tablePane = new JTabbedPane();
            sourceTableView = new ChoiceWidget();
            receiverTableView = new ChoiceWidget();
            binTableView = new ChoiceWidget();
            sourceCheckView = new ChoiceWidget();
            receiverCheckView = new ChoiceWidget();
            traceIndexView = new ChoiceWidget();

            tablePane.addTab(STRINGS[16], sourceTableView);
            tablePane.addTab(STRINGS[8], receiverTableView);
            tablePane.addTab(STRINGS[0], binTableView);

            tablePane.addTab(STRINGS[1], sourceCheckView);
            tablePane.addTab(STRINGS[15], receiverCheckView);

            tablePane.addTab(STRINGS[14], traceIndexView);

            rightLayout.addComponent(tablePane, 11);
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void buildLeftPanel()
    {
        

        try
        {
            JTabbedPane tabPane = new JTabbedPane();

            sourceSetup = new RefractionPanel(STRINGS[46]);
            sourceSetup.changeListener().addListener(this);
            sourceSetup.segyMode = true;
            sourceSetup.editable = false;
            ArrayList<String> files = project.parameters().stringList_get(STRINGS[5]);
            sourceSetup.setFiles(files, false);
            tabPane.addTab(STRINGS[17], sourceSetup);

            receiverSetup = new RefractionPanel(STRINGS[19]);
            receiverSetup.changeListener().addListener(this);
            receiverSetup.segyMode = false;
            receiverSetup.editable = false;
            files = project.parameters().stringList_get(STRINGS[25]);
            receiverSetup.setFiles(files, false);
            tabPane.addTab(STRINGS[16], receiverSetup);

            lineSetup = new RefractionPanel(STRINGS[40]);
            lineSetup.changeListener().addListener(this);
            lineSetup.segyMode = false;
            lineSetup.editable = false;
            files = project.parameters().stringList_get(STRINGS[23]);
            lineSetup.setFiles(files, false);
            tabPane.addTab(STRINGS[8], lineSetup);

            binSetup = new RefractionPanel(STRINGS[41]);
            binSetup.changeListener().addListener(this);
            binSetup.segyMode = false;
            binSetup.editable = false;
            files = project.parameters().stringList_get(STRINGS[21]);
            binSetup.setFiles(files, false);
            tabPane.addTab(STRINGS[20], binSetup);

            leftLayout.addComponent(tabPane, 10);
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object msg, Object sender)
    {
        

        try
        {
            project.parameters().stringList_put(STRINGS[39], sourceSetup.getFiles());
            project.parameters().stringList_put(STRINGS[35], receiverSetup.getFiles());
            project.parameters().stringList_put(STRINGS[27], lineSetup.getFiles());
            project.parameters().stringList_put(STRINGS[37], binSetup.getFiles());

            project.saveParameters();
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        

        try
        {
            if (e.getSource() == browseButton)
            {
                String path = Tools_Chooser.getSaveFileName(STRINGS[34]);
                if (path != null)
                {
                    outputPathField.setText(path);
                }
            }

            if (e.getSource() != runButton)
            {
                return;
            }

            runImport();
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected Table_Abstract loadTable(String kind, String listKey, String expectedPrefix, HashMap_Integers<String> fileIds)
    {
        

        try
        {
            Table_Abstract table = new Table_Memory();
            table.setName(kind);

            AsciiLayout asciiLayout = project.asciiLayout(kind);
            asciiLayout.createColumns(table);

            int fileNumberColumn = table.column_append(STRINGS[29], DataType.Int);
            int lineNumberColumn = table.column_append(STRINGS[10], DataType.Int);

            ArrayList<String> files = project.parameters().stringList_get(listKey);
            int fileIndex = 1;
            for (String path : files)
            {
                if (!Tools_FileSystem.exists_file(path))
                {
                    continue;
                }

                fileIds.put(path, fileIndex);
                File file = new File(path);
                BufferedReader reader = new BufferedReader(new FileReader(path));

                int lineNumber = 1;
                String line = reader.readLine();
                while (line != null)
                {
                    if (line.startsWith(expectedPrefix))
                    {
                        asciiLayout.parseLine(table, line, 0);
                        int rowIndex = table.row_count() - 1;
                        table.putInt(rowIndex, fileNumberColumn, fileIndex);
                        table.putInt(rowIndex, lineNumberColumn, lineNumber);
                    }

                    line = reader.readLine();
                    lineNumber++;
                }

                reader.close();
                fileIndex++;
            }

            System.out.println(String.format(STRINGS[31], kind, table.row_count()));
            return table;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
        

        
    }

    protected void updateScales()
    {
        

        try
        {
            int sourceScalarCode = project.parameters().int_get(STRINGS[12], 0);
            int receiverScalarCode = project.parameters().int_get(STRINGS[43], 0);

            receiverScaleFactor = 1.0;
            receiverScalar = 0;
            if (receiverScalarCode == 1)
            {
                receiverScaleFactor = 10.0;
                receiverScalar = -10;
            }
            if (receiverScalarCode == 2)
            {
                receiverScaleFactor = 100.0;
                receiverScalar = -100;
            }
            if (receiverScalarCode == 3)
            {
                receiverScaleFactor = 1000.0;
                receiverScalar = -1000;
            }

            sourceScaleFactor = 1.0;
            sourceScalar = 0;
            if (sourceScalarCode == 1)
            {
                sourceScaleFactor = 10.0;
                sourceScalar = -10;
            }
            if (sourceScalarCode == 2)
            {
                sourceScaleFactor = 100.0;
                sourceScalar = -100;
            }
            if (sourceScalarCode == 3)
            {
                sourceScaleFactor = 1000.0;
                sourceScalar = -1000;
            }
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void runImport()
    {
        

        try
        {
            statusLabel.setText(" ");
            summaryLabel.setText(" ");
            sourceTableView.table().setModel(new DefaultTableModel());
            receiverTableView.table().setModel(new DefaultTableModel());
            binTableView.table().setModel(new DefaultTableModel());
            sourceCheckView.table().setModel(new DefaultTableModel());
            receiverCheckView.table().setModel(new DefaultTableModel());
            traceIndexView.table().setModel(new DefaultTableModel());

            String outputPath = outputPathField.getText();
            project.parameters().string_put(STRINGS[33], outputPath);
            project.saveParameters();

            sourceTable = loadTable(GeometryIndexLoader.SOURCE_NAME, STRINGS[25], "", sourceFileIds);
            receiverTable = loadTable(GeometryIndexLoader.RECEIVER_NAME, STRINGS[23], "", receiverFileIds);
            binTable = loadTable(GeometryIndexLoader.BIN_NAME, STRINGS[21], "", binFileIds);

            sourceTableView.table().setModel(new TableAbstractModel(sourceTable));
            receiverTableView.table().setModel(new TableAbstractModel(receiverTable));
            binTableView.table().setModel(new TableAbstractModel(binTable));

            sourceMatcher = new GeometryJoiner(sourceTable, binTable, sourceFileIds);
            sourceCheckView.table().setModel(new TableAbstractModel(sourceMatcher.checkTable()));
            if (!sourceMatcher.isValid())
            {
                String status = sourceMatcher.message();
                statusLabel.setText(STRINGS[30] + status);
                statusLabel.setForeground(Color.red);
                return;
            }

            receiverMatcher = new ReceiverBinMatcher(receiverTable, binTable, receiverFileIds);
            receiverCheckView.table().setModel(new TableAbstractModel(receiverMatcher.checkTable()));
            if (!receiverMatcher.isValid())
            {
                String status = receiverMatcher.message();
                statusLabel.setText(STRINGS[24] + status);
                statusLabel.setForeground(Color.red);
                return;
            }

            traceTable = new Table_Memory();
            traceTable.setName(STRINGS[2]);
            primaryIdColumn = traceTable.column_append(STRINGS[26], DataType.Int);
            secondaryIdColumn = traceTable.column_append(STRINGS[4], DataType.Int);
            fileNameColumn = traceTable.column_append(STRINGS[44], DataType.Text);
            traceNumberColumn = traceTable.column_append(STRINGS[9], DataType.Int);

            updateScales();

            sourceAsciiLayout = project.asciiLayout(STRINGS[22]);
            receiverAsciiLayout = project.asciiLayout(STRINGS[28]);
            sourceAsciiLayout.resolveColumns(sourceTable);
            receiverAsciiLayout.resolveColumns(receiverTable);

            ArrayList<String> sourceFiles = project.parameters().stringList_get(STRINGS[5]);
            ArrayList<Segy> sourceFileList = new ArrayList<Segy>();
            int totalTracesInput = 0;
            for (String sourcePath : sourceFiles)
            {
                Segy segyFile = new Segy();
                segyFile.setFileName(sourcePath);
                if (!segyFile.isFileOK())
                {
                    continue;
                }

                sourceFileList.add(segyFile);
                totalTracesInput = (int)(totalTracesInput + segyFile.traceCount());
            }

            RandomAccessFile outputFile = new RandomAccessFile(outputPath, STRINGS[18]);
            if (outputFile == null)
            {
                return;
            }

            int bytesPerTrace = 0;
            int samplesPerTrace = 0;
            ByteBuffer inputBuffer = ByteBuffer_Shared.buffer(0, 111);
            ByteBuffer outputBuffer = null;
            byte[] inputBytes = null;
            byte[] outputBytes = null;
            int chunkTraceCount = 2000;
            boolean firstFile = true;

            int tracesProcessed = 0;
            int tracesWritten = 0;

            progressBar.setMaximum(totalTracesInput);
            progressBar.setMinimum(0);
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);
            missingSourceCount = 0;
            missingCount = 0;
            missingReceiverCount = 0;

            for (Segy fileHandle : sourceFileList)
            {
                boolean sameTraceLayout = true;

                if (firstFile)
                {
                    byte[] binaryHeader = fileHandle.ebcdicBytes();
                    byte[] traceHeader = fileHandle.headerBytes();

                    outputFile.write(binaryHeader, 0, 3200);
                    outputFile.write(traceHeader, 0, 400);

                    samplesPerTrace = fileHandle.samplesPerTrace();
                    bytesPerTrace = fileHandle.bytesPerTrace();

                    int chunkBytes = bytesPerTrace * chunkTraceCount;
                    inputBuffer = ByteBuffer_Shared.buffer(0, chunkBytes);
                    inputBuffer.order(fileHandle.binaryHeader().byteOrder);
                    inputBytes = inputBuffer.array();

                    outputBuffer = ByteBuffer.allocate(chunkBytes);
                    outputBuffer.order(fileHandle.binaryHeader().byteOrder);
                    outputBytes = outputBuffer.array();
                }
                else
                {
                    if (fileHandle.bytesPerTrace() != bytesPerTrace)
                    {
                        sameTraceLayout = false;
                    }
                }

                if (sameTraceLayout)
                {
                    currentFileName = fileHandle.fileName();
                    RandomAccessFile inputFile = new RandomAccessFile(fileHandle.fileName(), STRINGS[7]);

                    inputFile.read(inputBuffer.array(), 0, 3600);
                    int blockStart = 0;
                    while (blockStart < fileHandle.traceCount())
                    {
                        int blockEnd = blockStart + chunkTraceCount - 1;
                        blockEnd = Math.min(blockEnd, (int)fileHandle.traceCount() - 1);
                        int blockCount = blockEnd - blockStart + 1;

                        tracesProcessed += blockCount;
                        int blockBytes = blockCount * bytesPerTrace;
                        inputFile.read(inputBuffer.array(), 0, blockBytes);

                        int outTraceIndex = 0;
                        for (int traceIndex = 0; traceIndex < blockCount; traceIndex++)
                        {
                            this.traceIndex = traceIndex + blockStart;
                            int traceByteOffset = traceIndex * bytesPerTrace;

                            int primaryId = inputBuffer.getInt(traceByteOffset + 8);
                            int secondaryId = inputBuffer.getInt(traceByteOffset + 12);

                            boolean matched = processTrace(primaryId, secondaryId, inputBuffer, traceByteOffset);
                            if (matched)
                            {
                                int outByteOffset = outTraceIndex * bytesPerTrace;
                                for (int i = 0; i < bytesPerTrace; i++)
                                {
                                    outputBytes[i + outByteOffset] = inputBytes[i + traceByteOffset];
                                }

                                tracesWritten++;
                                outTraceIndex++;
                            }
                        }

                        progressBar.setValue(tracesProcessed);
                        progressBar.paintImmediately(0, 0, 400, 30);

                        if (outTraceIndex > 0)
                        {
                            outputFile.write(outputBuffer.array(), 0, outTraceIndex * bytesPerTrace);
                        }

                        blockStart += chunkTraceCount;
                    }
                }

                firstFile = false;
            }

            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 30);
            traceIndexView.table().setModel(new TableAbstractModel(traceTable));

            String summaryText = String.format(STRINGS[11], tracesProcessed, tracesWritten);
            String tableSummary = /*$$(*/""/*)&&*/;
            summaryLabel.setForeground(Color.blue);
            if (missingCount >= 1)
            {
                tableSummary = String.format(STRINGS[42], missingSourceCount, missingReceiverCount);
                summaryLabel.setForeground(Color.red);
            }

            summaryLabel.setText(summaryText + tableSummary);
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean writeFields(AsciiLayout asciiLayout, Table_Abstract sourceTable, int sourceRowIndex, ByteBuffer outputBuffer, int traceByteOffset)
    {
        

        try
        {
            for (AsciiLayout.AsciiField field : asciiLayout.fields())
            {
                if (field.column >= 0)
                {
                    if (field.type == DataType.Short)
                    {
                        short shortValue = (short)sourceTable.getInt(sourceRowIndex, field.column);
                        if (field.useSourceScale)
                        {
                            shortValue = (short)(int)(sourceScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }
                        if (field.useReceiverScale)
                        {
                            shortValue = (short)(int)(receiverScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }

                        outputBuffer.putShort((traceByteOffset + field.bytePosition) - 1, shortValue);
                    }

                    if (field.type == DataType.Float)
                    {
                        float floatValue = sourceTable.getFloat(sourceRowIndex, field.column);
                        if (field.useSourceScale)
                        {
                            floatValue = (float)(sourceScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }
                        if (field.useReceiverScale)
                        {
                            floatValue = (float)(receiverScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }

                        outputBuffer.putFloat((traceByteOffset + field.bytePosition) - 1, floatValue);
                    }

                    if (field.type == DataType.Int)
                    {
                        int intValue = sourceTable.getInt(sourceRowIndex, field.column);
                        if (field.useSourceScale)
                        {
                            intValue = (int)(sourceScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }
                        if (field.useReceiverScale)
                        {
                            intValue = (int)(receiverScaleFactor * sourceTable.getDouble(sourceRowIndex, field.column));
                        }

                        outputBuffer.putInt((traceByteOffset + field.bytePosition) - 1, intValue);
                    }
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
        

        
    }

    protected boolean processTrace(int primaryId, int secondaryId, ByteBuffer inBuffer, int traceByteOffset)
    {
        

        try
        {
            if (!sourceMatcher.groups().containsKey(primaryId))
            {
                missingCount++;
                missingSourceCount++;

                if (traceTable.row_count() < 10000)
                {
                    int rowIndex = traceTable.row_increment();
                    traceTable.putString(rowIndex, fileNameColumn, currentFileName);
                    traceTable.putInt(rowIndex, traceNumberColumn, traceIndex + 1);
                    traceTable.putInt(rowIndex, primaryIdColumn, primaryId);
                    traceTable.putInt(rowIndex, secondaryIdColumn, secondaryId);
                }

                return false;
            }

            GeometryJoiner.KeyGroup sourceGroup = (GeometryJoiner.KeyGroup)sourceMatcher.groups().get(primaryId);
            int receiverRow = receiverMatcher.findRow(sourceGroup.key, secondaryId);
            if (receiverRow < 0)
            {
                missingCount++;
                missingReceiverCount++;

                if (traceTable.row_count() < 10000)
                {
                    int rowIndex = traceTable.row_increment();
                    traceTable.putString(rowIndex, fileNameColumn, currentFileName);
                    traceTable.putInt(rowIndex, traceNumberColumn, traceIndex + 1);
                    traceTable.putInt(rowIndex, primaryIdColumn, primaryId);
                    traceTable.putInt(rowIndex, secondaryIdColumn, secondaryId);
                }

                return false;
            }

            writeFields(sourceAsciiLayout, sourceTable, sourceGroup.row, inBuffer, traceByteOffset);
            writeFields(receiverAsciiLayout, receiverTable, receiverRow, inBuffer, traceByteOffset);

            inBuffer.putShort(traceByteOffset + sourceScalarPos, sourceScalar);
            inBuffer.putShort(traceByteOffset + receiverScalarPos, receiverScalar);

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
        

        
    }
}
