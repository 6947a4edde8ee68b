package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableAbstractModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

public class JavaSeisInfoPane extends JTabbedPane implements ItemListener, GenericObjectListener.Listener, ApplicationPanel {

   protected FileChooser fileChooser;
   protected JTable      tracePropertiesTable = new JTable();
   protected JTable      summaryTable         = new JTable();
   protected JTable      axisTable            = new JTable();
   protected JTable      rawHeaderTable       = new JTable();

   protected JLabel      axis4Label           = new JLabel(STRINGS[39], JLabel.RIGHT);
   protected JLabel      axis3Label           = new JLabel(STRINGS[30], JLabel.RIGHT);
   protected JLabel      axis2Label           = new JLabel(STRINGS[30], JLabel.RIGHT);

   protected JComboBox<String> axis4Combo           = new JComboBox<>();
   protected JComboBox<String> axis3Combo           = new JComboBox<>();
   protected JComboBox<String> axis2Combo           = new JComboBox<>();

   protected JavaSeisWrapper seisWrapper          = new JavaSeisWrapper();
   protected boolean         suppressEvents       = true;

   private static int mode;
   private static final String[] STRINGS;

   // Decodes the packed string table
   static {
      String[] decoded = new String[41];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      setMode(62);
      char chunkLength = '#';
      int position = -1;
      outer:
      while (true) {
         int key = 27;
         position++;
         String chunk = packed.substring(position, position + chunkLength);
         int stage = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            int charIndex = 0;
            while (true) {
               if (chars.length <= charIndex) {
                  String value = new String(chars).intern();
                  switch (stage) {
                     case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(position);
                           break;
                        }
                        STRINGS = decoded;
                        break outer;
                     default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(position);
                           continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0002';
                        position = -1;
                        break;
                  }
                  key = 121;
                  position++;
                  chunk = packed.substring(position, position + chunkLength);
                  stage = 0;
                  break;
               }
               int mask;
               switch (charIndex % 7) {
                  case 0:
                     mask = 31;
                     break;
                  case 1:
                     mask = 32;
                     break;
                  case 2:
                     mask = 122;
                     break;
                  case 3:
                     mask = 93;
                     break;
                  case 4:
                     mask = 94;
                     break;
                  case 5:
                     mask = 67;
                     break;
                  default:
                     mask = 14;
                     break;
               }
               chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
               charIndex++;
            }
         }
      }
   }

   public JavaSeisInfoPane() {
      try {
         addTab(STRINGS[38], createInfoPanel());
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected JComponent createInfoPanel() {
      try {
         JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

         LinearLayoutWidget leftColumn = LinearLayoutWidget.vert(0, null);
         splitPane.setLeftComponent(leftColumn);

         fileChooser = new FileChooser(true, false, 0, STRINGS[28], this);
         leftColumn.addComponent(fileChooser, 0);

         JTabbedPane tabbedPane = new JTabbedPane();
         leftColumn.addComponent(tabbedPane, 10);

         tabbedPane.addTab(STRINGS[29], createTablesPanel());

         JScrollPane scrollPane = new JScrollPane(tracePropertiesTable);
         tabbedPane.addTab(STRINGS[17], scrollPane);

         JComponent infoPanel = createHeaderPanel();
         splitPane.setRightComponent(infoPanel);

         return splitPane;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
      return null;
   }

   protected JComponent createHeaderPanel() {
      try {
         LinearLayoutWidget panel = LinearLayoutWidget.vert(5, null);

         LinearLayoutWidget row = panel.createHorizontal(3, null, 0);

         LinearLayoutWidget horizontal = row.createHorizontal(3, STRINGS[8], 10);
         horizontal.addComponent(axis4Label, 0);
         horizontal.addComponent(axis4Combo, 4);

         horizontal = row.createHorizontal(3, STRINGS[16], 10);
         horizontal.addComponent(axis3Label, 0);
         horizontal.addComponent(axis3Combo, 4);

         horizontal = row.createHorizontal(3, STRINGS[11], 10);
         horizontal.addComponent(axis2Label, 0);
         horizontal.addComponent(axis2Combo, 4);

         axis4Combo.addItemListener(this);
         axis3Combo.addItemListener(this);
         axis2Combo.addItemListener(this);

         JScrollPane scrollPane = new JScrollPane(rawHeaderTable);
         panel.addComponent(scrollPane, 10);

         return panel;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
      return null;
   }

   protected JComponent createTablesPanel() {
      try {
         LinearLayoutWidget panel = LinearLayoutWidget.vert(5, null);

         JScrollPane scrollPane = new JScrollPane(summaryTable);
         panel.addComponent(scrollPane, 10);

         scrollPane = new JScrollPane(axisTable);
         panel.addComponent(scrollPane, 10);

         return panel;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
      return null;
   }

   protected void loadFileInfo() {
      int runMode = getMode();
      try {
         clearSummary();

         if (!Seisio.isJavaSeis(fileChooser.getSelectedPath())) return;

         Seisio seisio = new Seisio(fileChooser.getSelectedPath());
         seisio.open("");

         GridDefinition grid = seisio.getGridDefinition();
         DataDefinition dataDef = seisio.getDataDefinition();

         long nDims = grid.getNumDimensions();

         Table_Abstract table = new Table_Memory();
         int column1 = table.column_append(STRINGS[19], DataType.Text);
         int column2 = table.column_append(STRINGS[1], DataType.Text);
         int row;

         if (nDims >= 4) {
            row = table.row_increment();
            table.putString(row, column1, STRINGS[13]);
            table.putString(row, column2, Long.toString(grid.getNumVolumesPerHypercube()));
         }

         row = table.row_increment();
         table.putString(row, column1, STRINGS[22]);
         table.putString(row, column2, Long.toString(grid.getNumFramesPerVolume()));

         row = table.row_increment();
         table.putString(row, column1, STRINGS[40]);
         table.putString(row, column2, Long.toString(grid.getNumTracesPerFrame()));

         row = table.row_increment();
         table.putString(row, column1, STRINGS[25]);
         table.putString(row, column2, Long.toString(grid.getNumSamplesPerTrace()));

         row = table.row_increment();
         table.putString(row, column1, STRINGS[14]);
         table.putString(row, column2, Long.toString(grid.getNumDimensions()));

         row = table.row_increment();
         table.putString(row, column1, STRINGS[33]);
         table.putString(row, column2, dataDef.getByteOrderString());

         row = table.row_increment();
         table.putString(row, column1, STRINGS[21]);
         table.putString(row, column2, dataDef.getDataTypeString());

         row = table.row_increment();
         table.putString(row, column1, STRINGS[2]);
         table.putString(row, column2, dataDef.getTraceFormatString());

         summaryTable.setModel(new TableAbstractModel(table));

         table = new Table_Memory();
         column1 = table.column_append(STRINGS[31], DataType.Text);
         int columnN[] = new int[(int) nDims];

         // A mode of zero ends each of the following loops after its first pass and skips what follows it
         columns: {
            for (int i = 0; i < (int) nDims; i++) {
               String s = Integer.toString(i);
               columnN[i] = table.column_append(STRINGS[35] + s, DataType.Text);
               if (runMode == 0) break columns;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[3]);
         }

         domains: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], grid.getAxisDomainString(i));

               if (runMode == 0) break domains;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[15]);
         }

         labels: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], grid.getAxisLabelString(i));

               if (runMode == 0) break labels;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[9]);
         }

         units: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], grid.getAxisUnitsString(i));

               if (runMode == 0) break units;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[4]);
         }

         lengths: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], Long.toString(grid.getAxisLength(i)));

               if (runMode == 0) break lengths;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[23]);
         }

         logicalDeltas: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], Long.toString(grid.getAxisLogicalDelta(i)));

               if (runMode == 0) break logicalDeltas;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[27]);
         }

         logicalOrigins: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], Long.toString(grid.getAxisLogicalOrigin(i)));

               if (runMode == 0) break logicalOrigins;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[37]);
         }

         physicalDeltas: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], Double.toString(grid.getAxisPhysicalDelta(i)));

               if (runMode == 0) break physicalDeltas;
            }

            row = table.row_increment();
            table.putString(row, column1, STRINGS[6]);
         }

         physicalOrigins: {
            for (int i = 0; i < (int) nDims; i++) {
               table.putString(row, columnN[i], Double.toString(grid.getAxisPhysicalOrigin(i)));

               if (runMode == 0) break physicalOrigins;
            }

            axisTable.setModel(new TableAbstractModel(table));

            suppressEvents = true;

            axis4Combo.removeAllItems();
            axis3Combo.removeAllItems();
            axis2Combo.removeAllItems();
         }

         if (nDims < 5) {
            axis4Label.setText(STRINGS[18]);
            axis4Combo.setEnabled(false);
         }
         if (nDims >= 5 || runMode == 0) {
            AxisDefinition axis = grid.getAxis(4);

            axis4Items: {
               for (long i = 0; i < axis.getLength(); i++) {
                  long logical = axis.getLogicalOrigin() + i * axis.getLogicalDelta();
                  double physical = axis.getPhysicalOrigin() + i * axis.getPhysicalDelta();

                  String s = String.format(STRINGS[7], (int) logical, (float) physical);
                  axis4Combo.addItem(s);

                  if (runMode == 0) break axis4Items;
               }

               axis4Combo.setSelectedIndex(0);
               axis4Label.setText(grid.getAxisLabelString(4));
            }
            axis4Combo.setEnabled(true);
         }

         if (nDims < 4) {
            axis3Label.setText(STRINGS[10]);
            axis3Combo.setEnabled(false);
         }
         if (nDims >= 4 || runMode == 0) {
            AxisDefinition axis = grid.getAxis(3);

            axis3Items: {
               for (long i = 0; i < axis.getLength(); i++) {
                  long logical = axis.getLogicalOrigin() + i * axis.getLogicalDelta();
                  double physical = axis.getPhysicalOrigin() + i * axis.getPhysicalDelta();

                  String s = String.format(STRINGS[26], (int) logical, (float) physical);
                  axis3Combo.addItem(s);

                  if (runMode == 0) break axis3Items;
               }

               axis3Combo.setSelectedIndex(0);
               axis3Label.setText(grid.getAxisLabelString(3));
            }
            axis3Combo.setEnabled(true);
         }

         if (nDims < 3) {
            axis2Label.setText(STRINGS[10]);
            axis2Combo.setEnabled(false);
         }
         if (nDims >= 3 || runMode == 0) {
            AxisDefinition axis = grid.getAxis(2);

            axis2Items: {
               for (long i = 0; i < axis.getLength(); i++) {
                  long logical = axis.getLogicalOrigin() + i * axis.getLogicalDelta();
                  double physical = axis.getPhysicalOrigin() + i * axis.getPhysicalDelta();

                  String s = String.format(STRINGS[26], (int) logical, (float) physical);
                  axis2Combo.addItem(s);

                  if (runMode == 0) break axis2Items;
               }

               axis2Combo.setSelectedIndex(0);
               axis2Label.setText(grid.getAxisLabelString(2));
            }
            axis2Combo.setEnabled(true);
         }

         suppressEvents = false;

         TraceProperties traceProperties = seisio.getTraceProperties();
         PropertyDescription[] propertyDescription = traceProperties.getTraceProperties();

         table = new Table_Memory();
         column1 = table.column_append(STRINGS[24], DataType.Text);
         column2 = table.column_append(STRINGS[20], DataType.Text);
         int column3 = table.column_append(STRINGS[5], DataType.Text);
         int column4 = table.column_append(STRINGS[32], DataType.Text);
         int column5 = table.column_append(STRINGS[12], DataType.Text);

         for (int i = 0; i < propertyDescription.length; i++) {
            row = table.row_increment();
            table.putInt(row, column1, propertyDescription[i].getCount());
            table.putString(row, column2, propertyDescription[i].getDescription());
            table.putString(row, column3, propertyDescription[i].getFormatString());
            table.putString(row, column4, propertyDescription[i].getLabel());
            table.putInt(row, column5, propertyDescription[i].getOffset());

            if (runMode == 0) return;
         }

         tracePropertiesTable.setModel(new TableAbstractModel(table));

         seisio.close();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void loadRawHeaders() {
      try {
         rawHeaderTable.setModel(new DefaultTableModel());
         seisWrapper.setJavaSeisPath(fileChooser.getSelectedPath());
         if (!seisWrapper.valid()) return;

         if (seisWrapper.numDimensions() == 5) {
            int Cube = axis4Combo.getSelectedIndex();
            int Volume = axis3Combo.getSelectedIndex();
            int Frame = axis2Combo.getSelectedIndex();

            seisWrapper.load_Cube_Volume_Frame(Cube, Volume, Frame);
            rawHeaderTable.setModel(new TableAbstractModel(seisWrapper.rawHeaderTable()));
         }
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void itemStateChanged(ItemEvent itemEvent) {
      try {
         if (suppressEvents) return;

         loadRawHeaders();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void clearSummary() {
      try {
         summaryTable.setModel(new DefaultTableModel());
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void handleGenericObjectListener(Object source, Object obj) {
      try {
         if (source != fileChooser) return;

         loadFileInfo();
         loadRawHeaders();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public String getTitle() {
      return STRINGS[0];
   }

   @Override
   public String getDescription2() {
      return STRINGS[36];
   }

   @Override
   public String getPanelName() {
      return STRINGS[34];
   }

   @Override
   public boolean isRetained() {
      return true;
   }

   public static void setMode(int mo) { mode = mo; }
   public static int getMode() { return mode; }
   public static int getModeCode() {
      if(getMode() == 0) return 46;
      return 0;
   }


 }
