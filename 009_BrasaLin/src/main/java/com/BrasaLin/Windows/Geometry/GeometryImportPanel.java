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
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Geometry.ReceiverGeometryIndex;
import com.BrasaLin.Geometry.TableJoin;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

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
import javax.swing.table.TableModel;

public class GeometryImportPanel
   extends JSplitPane
   implements GenericObjectListener.Listener, ActionListener
{
   protected GeometryLoader workspace;

   protected FileListPanel segyFileList;
   protected FileListPanel sourceList;
   protected FileListPanel receiverList;
   protected FileListPanel auxList;

   protected RefractionChartPanel sourceTablePanel;
   protected RefractionChartPanel receiverTablePanel;
   protected RefractionChartPanel auxTablePanel;
   protected RefractionChartPanel geometryTablePanel;
   protected RefractionChartPanel offsetTablePanel;
   protected RefractionChartPanel traceTablePanel;

   protected LinearLayoutWidget leftColumn;
   protected LinearLayoutWidget rightColumn;
   protected JTextField outputPathField;
   protected JButton browseButton;
   protected JProgressBar progressBar;
   protected JButton runButton;
   protected JLabel errorLabel;
   protected JLabel summaryLabel;

   public String label;
   
   protected Table_Abstract sourceTable;
   protected Table_Abstract receiverTable;
   protected Table_Abstract auxTable;

   protected TableJoin sourceGeometry;
   protected ReceiverGeometryIndex receiverGeometry;

   protected HashMap_Integers<String> sourceFileIds;
   protected HashMap_Integers<String> receiverFileIds;
   protected HashMap_Integers<String> auxFileIds;

   protected double sourceScale;
   protected short sourceScaleExponent;
   protected int sourceScaleByteOffset;
   protected double receiverScale;
   protected short receiverScaleExponent;
   protected int receiverScaleByteOffset;

   protected AsciiFieldMap sourceWriter;
   protected AsciiFieldMap receiverWriter;
   protected Table_Abstract rejectedTable;
   protected int rejectedFileColumn;
   protected int rejectedTraceColumn;
   protected int rejectedSourceIdColumn;
   protected int rejectedChannelColumn;
   protected String currentFileName;
   protected int currentTraceIndex;

   protected int missingCount;
   protected int missingSourceCount;
   protected int missingReceiverCount;

   public GeometryImportPanel(GeometryLoader workspace)
   {
      super(JSplitPane.HORIZONTAL_SPLIT);
      outputPathField = new JTextField("");
      progressBar = new JProgressBar();
      runButton = new JButton(strings[21]);
      errorLabel = new JLabel(strings[38]);
      summaryLabel = new JLabel(strings[5]);

      this.label = "";

      this.sourceFileIds = new HashMap_Integers<String>();
      this.receiverFileIds = new HashMap_Integers<String>();
      this.auxFileIds = new HashMap_Integers<String>();

      this.sourceScale = 1.0;
      this.sourceScaleExponent = 0;
      this.sourceScaleByteOffset = 70;
      this.receiverScale = 1.0;
      this.receiverScaleExponent = 0;
      this.receiverScaleByteOffset = 68;

      this.sourceWriter = null;
      this.receiverWriter = null;

      this.currentFileName = "";
      this.currentTraceIndex = 0;

      this.missingCount = 0;
      this.missingSourceCount = 0;
      this.missingReceiverCount = 0;

      try
      {
         this.workspace = workspace;

         // Build the layout column widgets
         this.leftColumn = LinearLayoutWidget.vert(3, null);
         this.rightColumn = LinearLayoutWidget.vert(3, null);

         buildFileListsPanel();
         buildTablesPanel();

         this.setLeftComponent(leftColumn);
         this.setRightComponent(rightColumn);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);                     
      }
   } // end GeometryImportPanel

   protected void buildTablesPanel()
   {
      try
      {
         LinearLayoutWidget section = rightColumn.createVertical(
            3, strings[14],  0);
         section.createLabel(strings[24], 2,  0);

         LinearLayoutWidget row = section.createHorizontal(0, null,  0);
         row.addComponent(new JLabel(strings[47]), 0);
         row.addComponent(outputPathField, 10);
         browseButton = row.createButton(strings[11], this,  0);

         String outputPath = this.workspace.getParameters().string_get(
            strings[29], "");
         outputPathField.setText(outputPath);

         GridLayoutWidget grid = section.createGridLayoutWidget(0, 0);
         grid.addSimple(0, runButton, progressBar);
         grid.addSimple(1, new JLabel(" "), errorLabel);
         grid.addSimple(2, new JLabel(" "), summaryLabel);
         runButton.addActionListener(this);
         
         JTabbedPane tabs = new JTabbedPane();
         sourceTablePanel = new RefractionChartPanel();
         receiverTablePanel = new RefractionChartPanel();
         auxTablePanel = new RefractionChartPanel();
         geometryTablePanel = new RefractionChartPanel();
         offsetTablePanel = new RefractionChartPanel();
         traceTablePanel = new RefractionChartPanel();

         tabs.addTab(strings[34], sourceTablePanel);
         tabs.addTab(strings[20], receiverTablePanel);
         tabs.addTab(strings[31], auxTablePanel);
         tabs.addTab(strings[42], geometryTablePanel);
         tabs.addTab(strings[3], offsetTablePanel);
         tabs.addTab(strings[37], traceTablePanel);

         rightColumn.addComponent(tabs, 11);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void buildFileListsPanel()
   {
      try
      {
         JTabbedPane tabs = new JTabbedPane();

         segyFileList = new FileListPanel(strings[22]);
         segyFileList.getListWidget().addListener(this);
         segyFileList.multiSelect = true;
         segyFileList.editable = false;
         ArrayList<String> files = this.workspace.getParameters()
            .stringList_get(strings[35]);
         segyFileList.setItems(files, false);
         tabs.addTab(strings[15], segyFileList);

         sourceList = new FileListPanel(strings[7]);
         sourceList.getListWidget().addListener(this);
         sourceList.multiSelect = false;
         sourceList.editable = false;
         files = this.workspace.getParameters().stringList_get(strings[10]);
         sourceList.setItems(files, false);
         
         tabs.addTab(strings[34], sourceList);
         
         receiverList = new FileListPanel(strings[27]);
         receiverList.getListWidget().addListener(this);
         receiverList.multiSelect = false;
         receiverList.editable = false;
         files = this.workspace.getParameters().stringList_get(strings[12]);
         receiverList.setItems(files, false);
         
         tabs.addTab(strings[20], receiverList);
         
         auxList = new FileListPanel(strings[13]);
         auxList.getListWidget().addListener(this);
         auxList.multiSelect = false;
         auxList.editable = false;
         files = this.workspace.getParameters().stringList_get(strings[1]);
         auxList.setItems(files, false);
         
         tabs.addTab(strings[0], auxList);
         
         leftColumn.addComponent(tabs, 10);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   } // end buildFileListsPanel

   // ---------------------------------------------------------------------------
   // GenericObjectListener.Listener overridden methods
   // ---------------------------------------------------------------------------
   // handleGenericObjectListener
   //   - handler for GenericListener
   // ---------------------------------------------------------------------------

   public void handleGenericObjectListener(Object source, Object eventType)
   {
      try
      {
         this.workspace.getParameters().stringList_put(strings[45],
            this.segyFileList.getItems());
         this.workspace.getParameters().stringList_put(strings[9],
            this.sourceList.getItems());
         this.workspace.getParameters().stringList_put(strings[28],
            this.receiverList.getItems());
         this.workspace.getParameters().stringList_put(strings[39],
            this.auxList.getItems());
         this.workspace.saveParameters();   
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);                     
      }
   }

   // ---------------------------------------------------------------------------
   // ActionListener overridden methods
   // ---------------------------------------------------------------------------
   // actionPerformed
   //   - handler for ActionListener
   // ---------------------------------------------------------------------------

   @Override
   public void actionPerformed(ActionEvent event)
   {
      try
      {
         if (event.getSource() == browseButton)
         {
            String fileName = Tools_Chooser.getSaveFileName(strings[6]);
            if (fileName != null)
            {
               this.outputPathField.setText(fileName);
            }
         }

         if (event.getSource() != this.runButton)
         {
            return;
         }

         runImport();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected Table_Abstract loadTable(String tableName, String parameterName,
      String flag, HashMap_Integers<String> table)
   {
      RefractionProject[] hooks = FieldDefinitionWidget.getCallbackHooks();
      try
      {
         Table_Abstract inputTable = new Table_Memory();
         inputTable.setName(tableName);
         AsciiFieldMap widget = this.workspace.getPage(tableName);
         widget.initTable(inputTable);

         int lineColumn = 0;
         int fileColumn = 0;

         fileColumn = inputTable.column_append(strings[19], DataType.Int);
         lineColumn = inputTable.column_append(strings[25], DataType.Int);

         ArrayList<String> fileList = this.workspace.getParameters()
         .stringList_get(parameterName);

         int fileId = 1;
         for (String fileName : fileList)
         {
            if (hooks == null)
            {
               return inputTable;
            }

            if ( Tools_FileSystem.exists_file(fileName))
            {
               table.put(fileName, fileId);
               File file = new File(fileName);
               BufferedReader reader = new BufferedReader(new FileReader(fileName));
               int lineCount = 1;

               String line = reader.readLine();
               while (line != null)
               {
                  if (line.startsWith(flag))
                  {
                     widget.parseLine(inputTable, line, 0);
                     int row = inputTable.row_count();
                     inputTable.putInt(row - 1, fileColumn, fileId);
                     inputTable.putInt(row - 1, lineColumn, lineCount);
                  }

                  line = reader.readLine();
                  ++lineCount;
               }

               reader.close();

               ++fileId;
            }
         }

         String message = String.format(strings[36], tableName,
            inputTable.row_count());
         System.out.println(message);

         return inputTable;
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
         return null;
      }
   }

   protected void readScaleFactors()
   {
      try
      {
         int sourceIndex = this.workspace.getParameters().int_get(strings[46], 0);
         int receiverIndex = this.workspace.getParameters().int_get(strings[8], 0);

         this.receiverScale = 1.0;
         this.receiverScaleExponent = 0;
         if (receiverIndex == 1)
         {
            this.receiverScale = 10.0;
            this.receiverScaleExponent = -10;
         }
         if (receiverIndex == 2)
         {
            this.receiverScale = 100.0;
            this.receiverScaleExponent = -100;
         }
         if (receiverIndex == 3)
         {
            this.receiverScale = 1000.0;
            this.receiverScaleExponent = -1000;
         }

         this.sourceScale = 1.0;
         this.sourceScaleExponent = 0;
         if (sourceIndex == 1)
         {
            this.sourceScale = 10.0;
            this.sourceScaleExponent = -10;
         }
         if (sourceIndex == 2)
         {
            this.sourceScale = 100.0;
            this.sourceScaleExponent = -100;
         }
         if (sourceIndex == 3)
         {
            this.sourceScale = 1000.0;
            this.sourceScaleExponent = -1000;
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void runImport()
   {
      RefractionProject[] hooks = FieldDefinitionWidget.getCallbackHooks();
      try
      {
         TableModel model;

         this.errorLabel.setText(" ");
         this.summaryLabel.setText(" ");
         this.sourceTablePanel.getTable().setModel(new DefaultTableModel());
         this.receiverTablePanel.getTable().setModel(new DefaultTableModel());
         this.auxTablePanel.getTable().setModel(new DefaultTableModel());
         this.geometryTablePanel.getTable().setModel(new DefaultTableModel());
         this.offsetTablePanel.getTable().setModel(new DefaultTableModel());
         this.traceTablePanel.getTable().setModel(new DefaultTableModel());

         String outputPath = this.outputPathField.getText();
         this.workspace.getParameters().string_put(strings[43], outputPath);
         this.workspace.saveParameters();

         { // Load source table

            sourceTable = loadTable(GeometryLoader.keyColumnSource, strings[10], "",
               sourceFileIds);
         }

         { // Load receiver table

            receiverTable = loadTable(GeometryLoader.optionalKeyColumnSource,
               strings[12], "", receiverFileIds);
         }

         { // Load auxiliary table

            auxTable = loadTable(GeometryLoader.optionalColumnA, strings[1], "",
               auxFileIds);
         }

         sourceTablePanel.getTable().setModel(
            new TableModelAdapter(sourceTable));
         receiverTablePanel.getTable().setModel(
            new TableModelAdapter(receiverTable));
         auxTablePanel.getTable().setModel(
            new TableModelAdapter(auxTable));

         sourceGeometry = new TableJoin(sourceTable, auxTable, sourceFileIds);

         model = new TableModelAdapter(sourceGeometry.getResultTable());
         this.geometryTablePanel.getTable().setModel(model);

         if (sourceGeometry.isReady() == false)
         {
            this.errorLabel.setText(strings[30] +
               this.sourceGeometry.getErrorMessage());
            this.errorLabel.setForeground(Color.red);
            return;
         }

         this.receiverGeometry = new ReceiverGeometryIndex(receiverTable, auxTable,
            receiverFileIds);

         model = new TableModelAdapter(this.receiverGeometry.getResultTable());
         this.offsetTablePanel.getTable().setModel(model);

         if (this.receiverGeometry.isReady() == false)
         {
            this.errorLabel.setText(strings[17] +
               this.receiverGeometry.getErrorMessage());
            this.errorLabel.setForeground(Color.red);
            return;
         }

         this.rejectedTable = new Table_Memory();
         this.rejectedTable.setName(strings[23]);
         this.rejectedSourceIdColumn = this.rejectedTable.column_append(
            strings[26], DataType.Int);
         this.rejectedChannelColumn = this.rejectedTable.column_append(
            strings[33], DataType.Int);
         this.rejectedFileColumn = this.rejectedTable.column_append(
            strings[41], DataType.Text);
         this.rejectedTraceColumn = this.rejectedTable.column_append(
            strings[32], DataType.Int);

         this.readScaleFactors();

         this.sourceWriter = this.workspace.getPage(strings[2]);
         this.receiverWriter = this.workspace.getPage(strings[16]);

         this.sourceWriter.bindTable(this.sourceTable);
         this.receiverWriter.bindTable(this.receiverTable);

         // ---------------------------------------------------------------------------
         // Open SEG-Y input files
         // ---------------------------------------------------------------------------

         ArrayList<String> fileNames = this.workspace.getParameters()
         .stringList_get(strings[35]);

         ArrayList<Segy> inputFiles = new ArrayList<Segy>();
         int traceCount = 0;

         for (String fileName : fileNames)
         {
            Segy segy = new Segy();
            segy.setFileName(fileName);
            if (hooks == null)
            {
               return;
            }

            if (segy.isFileOK())
            {
               inputFiles.add(segy);
               traceCount += segy.traceCount();
            }
         }

         RandomAccessFile randomAccessFile = new RandomAccessFile(outputPath,
            strings[44]);

         @SuppressWarnings("unused")
         int bytesPerSample = 0;
         int bytesPerTrace = 0;
         int headerTraces;
         int tracesToRead;
         int tracesRead;
         int readIndex;
         int writeIndex;
         ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 111);

         ByteBuffer targetBuffer = null;
         headerTraces = 2000;
         byte[] source = null;
         byte[] target = null;

         boolean ignoreBytes = true;
         int tracesReadTotal = 0;

         this.progressBar.setMaximum(traceCount);
         this.progressBar.setMinimum(0);
         this.progressBar.setValue(0);
         this.progressBar.paintImmediately(0, 0, 400, 30);

         this.missingSourceCount = 0;
         this.missingCount = 0;
         this.missingReceiverCount = 0;

         int processedCount = 0;
         int writtenCount = 0;
         int sourceId;
         int receiverId;

         for (Segy segy : inputFiles)
         {
            boolean writeOK = true;

            if (ignoreBytes == true)
            {
               // The output takes its text and binary headers from the first file
               byte[] ebcdic = segy.ebcdicBytes();
               byte[] binaryHeader = segy.headerBytes();

               randomAccessFile.write(ebcdic, 0, 3200);
               randomAccessFile.write(binaryHeader, 0, 400);

               bytesPerSample = segy.samplesPerTrace();
               bytesPerTrace = segy.bytesPerTrace();

               buffer = ByteBuffer_Shared.buffer(0, bytesPerTrace *
                  headerTraces);
               buffer.order(segy.binaryHeader().byteOrder);
               source = buffer.array();

               targetBuffer = ByteBuffer.allocate(bytesPerTrace * headerTraces);
               targetBuffer.order(segy.binaryHeader().byteOrder);
               target = targetBuffer.array();
            }
            else if (segy.bytesPerTrace() != bytesPerTrace)
            {
               writeOK = false;
            }

            if (writeOK) {

               this.currentFileName = segy.fileName();

               RandomAccessFile sourceFile = new RandomAccessFile(segy.fileName(),
                  strings[18]);

               sourceFile.read(buffer.array(), 0, 3600);

               tracesRead = 0;
               while (tracesRead < segy.traceCount())
               {
                  readIndex = tracesRead + headerTraces;
                  readIndex = Math.min(readIndex - 1, (int) segy.traceCount() - 1);
                  readIndex++;

                  tracesToRead = readIndex - tracesRead;
                  tracesReadTotal += tracesToRead;

                  tracesToRead *= bytesPerTrace;
                  sourceFile.read(buffer.array(), 0, tracesToRead);

                  tracesToRead /= bytesPerTrace;
                  writeIndex = 0;
                  for (readIndex = 0; readIndex < tracesToRead; readIndex++)
                  {
                     ++processedCount;

                     this.currentTraceIndex = readIndex + tracesRead;
                     int treadOffset = readIndex * bytesPerTrace;
                     sourceId = buffer.getInt(treadOffset + 8);
                     receiverId = buffer.getInt(treadOffset + 12);

                     boolean accepted = this.processTrace(sourceId, receiverId,
                        buffer, treadOffset);

                     if (accepted) {

                        int writeOffset = writeIndex * bytesPerTrace;

                        for (int i = 0; i < bytesPerTrace; i++)
                        {
                           target[i + writeOffset] = source[i + treadOffset];
                        }

                        ++writtenCount;

                        ++writeIndex;
                     }
                  }

                  progressBar.setValue(tracesReadTotal);
                  this.progressBar.paintImmediately(0, 0, 400, 30);

                  tracesRead += headerTraces;

                  if (writeIndex > 0) {

                     tracesToRead = writeIndex * bytesPerTrace;
                     randomAccessFile.write(targetBuffer.array(), 0, tracesToRead);
                  }
               }
            }

            // Headers are copied only from the first file
            ignoreBytes = false;
         }

         progressBar.setValue(0);
         this.progressBar.paintImmediately(0, 0, 400, 30);

         model = new TableModelAdapter(rejectedTable);
         this.traceTablePanel.getTable().setModel(model);

         String message = String.format(strings[4], processedCount,
            writtenCount);

         String warning = "";
         this.summaryLabel.setForeground(Color.blue);
         if (this.missingCount >= 1)
         {
            warning = String.format(strings[40], missingSourceCount,
               missingReceiverCount);
            this.summaryLabel.setForeground(Color.red);
         }

         this.summaryLabel.setText(message + warning);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   } // end runImport

   protected boolean writeFields(AsciiFieldMap ascii, Table_Abstract table, int row,
      ByteBuffer target, int targetOffset)
   {
      RefractionProject[] hooks = FieldDefinitionWidget.getCallbackHooks();
      try
      {
         int targetIndex;

         for (AsciiFieldMap.AsciiField field : ascii.getFields())
         {
            if (hooks == null)
               return (field.column & 1) != 0;

            if (field.column < 0)
               continue;

            if (field.dataType == DataType.Short)
            {
               short value = (short) table.getInt(row, field.column);

               if (field.applySourceScale)
               {
                  value = (short) (table.getDouble(row, field.column) *
                     sourceScale);
               }

               if (field.applyReceiverScale)
               {
                  value = (short) (table.getDouble(row, field.column) *
                     receiverScale);
               }

               targetIndex = targetOffset + (field.bytePosition - 1);
               target.putShort(targetIndex, value);
            }

            if (field.dataType == DataType.Float)
            {
               float value = table.getFloat(row, field.column);

               if (field.applySourceScale)
               {
                  value = (float) (table.getDouble(row, field.column) *
                     sourceScale);
               }

               if (field.applyReceiverScale)
               {
                  value = (float) (table.getDouble(row, field.column) *
                     receiverScale);
               }

               targetIndex = targetOffset + (field.bytePosition - 1);
               target.putFloat(targetIndex, value);
            }

            if (field.dataType == DataType.Int)
            {
               int value = table.getInt(row, field.column);

               if (field.applySourceScale)
               {
                  value = (int) (table.getDouble(row, field.column) *
                     sourceScale);
               }

               if (field.applyReceiverScale)
               {
                  value = (int) (table.getDouble(row, field.column) *
                     receiverScale);
               }

               targetIndex = targetOffset + (field.bytePosition - 1);
               target.putInt(targetIndex, value);
            }
         }

         return true;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         return false;
      }
   } // end writeFields

   protected boolean processTrace(int sourceKey, int receiverKey, ByteBuffer buffer,
      int treadOffset)
   {
      try
      {
         if (this.sourceGeometry.getGroupsById().containsKey(sourceKey) == false)
         {
            ++this.missingCount;
            ++this.missingSourceCount;

            if (this.rejectedTable.row_count() < 10000)
            {
               int row = this.rejectedTable.row_increment();
               this.rejectedTable.putString(row, this.rejectedFileColumn,
                  this.currentFileName);
               this.rejectedTable.putInt(row, this.rejectedTraceColumn,
                  this.currentTraceIndex + 1);
               this.rejectedTable.putInt(row, this.rejectedSourceIdColumn,
                  sourceKey);
               this.rejectedTable.putInt(row, this.rejectedChannelColumn,
                  receiverKey);
            }

            return false;
         }

         TableJoin.KeyGroup sourceGroup = (TableJoin.KeyGroup)
            this.sourceGeometry.getGroupsById().get(sourceKey);

         int recordIndex = this.receiverGeometry.findMatch(sourceGroup.rowIndices,
            receiverKey);
         if (recordIndex < 0)
         {
            ++this.missingCount;
            ++this.missingReceiverCount;

            if (this.rejectedTable.row_count() < 10000)
            {
               int row = this.rejectedTable.row_increment();
               this.rejectedTable.putString(row, this.rejectedFileColumn,
                  this.currentFileName);
               this.rejectedTable.putInt(row, this.rejectedTraceColumn,
                  this.currentTraceIndex + 1);
               this.rejectedTable.putInt(row, this.rejectedSourceIdColumn,
                  sourceKey);
               this.rejectedTable.putInt(row, this.rejectedChannelColumn,
                  receiverKey);
            }

            return false;
         }

         writeFields(this.sourceWriter, this.sourceTable, sourceGroup.matchRow,
            buffer, treadOffset);
         writeFields(this.receiverWriter, this.receiverTable, recordIndex,
            buffer, treadOffset);

         buffer.putShort(treadOffset + this.sourceScaleByteOffset,
            this.sourceScaleExponent);
         buffer.putShort(treadOffset + this.receiverScaleByteOffset,
            this.receiverScaleExponent);

         return true;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
         return false;
      }
   } // end processTrace

   private final static String[] strings;
   static
   {
      // Unpacks two length-prefixed, XOR-encoded blocks of strings
      String[] decoded = new String[48];
      int decodedIndex = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\b';
      int position = -1;
      int key = 26;
      boolean secondBlock = false;
      while (true)
      {
         ++position;
         char[] chars = packed.substring(position, position + chunkLength)
            .toCharArray();
         for (int charIndex = 0; charIndex < chars.length; charIndex++)
         {
            int mask;
            switch (charIndex % 7)
            {
               case 0:
                  mask = 118;
                  break;
               case 1:
                  mask = 109;
                  break;
               case 2:
                  mask = 117;
                  break;
               case 3:
                  mask = 11;
                  break;
               case 4:
                  mask = 4;
                  break;
               case 5:
                  mask = 39;
                  break;
               default:
                  mask = 124;
                  break;
            }
            chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
         }
         decoded[decodedIndex++] = new String(chars).intern();

         position += chunkLength;
         if (position < packedLength)
         {
            chunkLength = packed.charAt(position);
            continue;
         }

         if (secondBlock)
         {
            break;
         }

         secondBlock = true;
         packed = "";
         packedLength = "".length();
         chunkLength = '\u000b';
         position = -1;
         key = 54;
      }
      strings = decoded;
   }
}
