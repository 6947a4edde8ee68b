/*
 * Shows the metadata of a JavaSeis dataset picked with a file selector, inside a Swing tab. When
 * the selector notifies this object, refreshDataset opens the dataset with Seisio. It fills the
 * summary, axis and trace-property tables and refills three combos with positions along the fifth,
 * fourth and third axes. refreshRawHeaders then asks a JavaSeisWrapper for the frame those combos
 * select and shows its raw headers. The shared updating flag keeps combo events fired during a
 * refill from loading headers, and every method reports exceptions to ExceptionMonitor instead of
 * throwing them.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

/**
 * Listens to the axis combos as an ItemListener, supplies title, help key and description as
 * FrameContent, and receives file-selector notifications as a GenericObjectListener.Listener.
 */
public class JavaSeisInfoTab extends JTabbedPane
   implements ItemListener, FrameContent, GenericObjectListener.Listener {
   /**
    * Built in createMainPanel with this object as its listener, so it stays null until the
    * constructor has run that method.
    */
   protected FileSelectWidget fileSelector;
   /**
    * Each of these four tables gets a new model on every refresh instead of being edited in place.
    */
   protected JTable           traceTable   = new JTable();
   protected JTable           summaryTable = new JTable();
   protected JTable           axisTable    = new JTable();
   protected JTable           rawHeaderTable = new JTable();
   /**
    * The texts given here are only initial values; refreshDataset replaces them with the axis
    * label or with a placeholder, depending on the dimension count.
    */
   protected JLabel           axis5Label   = new JLabel(decodedStrings[14], SwingConstants.RIGHT);
   protected JLabel           axis4Label   = new JLabel(decodedStrings[18], SwingConstants.RIGHT);
   protected JLabel           axis3Label   = new JLabel(decodedStrings[18], SwingConstants.RIGHT);
   /**
    * Each combo holds one entry per step along its axis, and its selected index goes unchanged to
    * the wrapper in refreshRawHeaders.
    */
   protected JComboBox<String> axis5Combo  = new JComboBox<String>();
   protected JComboBox<String> axis4Combo  = new JComboBox<String>();
   protected JComboBox<String> axis3Combo  = new JComboBox<String>();

   /**
    * A single wrapper is reused, and refreshRawHeaders points it at the current path before each
    * load.
    */
   protected JavaSeisWrapper  seisWrapper = new JavaSeisWrapper();
   /**
    * Starts true, so combo events fired before the first successful refreshDataset never load
    * headers; only the end of a full refill sets it false.
    */
   protected boolean           updating   = true;

   @Override


   public String   getTitle()        { return decodedStrings[4]; }



   @Override


   public String   getHelpKey()      { return decodedStrings[28]; }



   @Override
   public String   getDescription2() { return decodedStrings[39]; }

   @Override
   public boolean  isAvailable()      { return true; }

   /**
    * The whole UI lives in one tab of this tabbed pane, and a failure while building it is
    * reported rather than thrown.
    */
   public JavaSeisInfoTab() {
      try {
         addTab(decodedStrings[19], createMainPanel());
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * The left side stacks the file selector above a tabbed pane holding the summary panel and the
    * trace table, and the right side holds the axis panel; null is returned if building fails.
    */
   protected JComponent createMainPanel() {
      try {
         JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

         LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
         splitPane.setLeftComponent(panel);

         // Passing this routes the selector's notifications to handleGenericObjectListener, and
         // FILES_ONLY stops directories from being chosen.
         fileSelector = new FileSelectWidget(true, false, JFileChooser.FILES_ONLY, decodedStrings[30], this);
         panel.addComponent(fileSelector,    0);

         JTabbedPane leftTabs = new JTabbedPane();
         panel.addComponent(leftTabs, 10);

         leftTabs.addTab(decodedStrings[7], createSummaryPanel());
         leftTabs.addTab(decodedStrings[8],   new JScrollPane(traceTable));

         splitPane.setRightComponent(createAxisPanel());

         return splitPane;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return(null);
      }
   }

   /**
    * Builds three titled horizontal groups, each pairing an axis label with its combo, above a
    * scrolling raw-header table.
    */
   protected JComponent createAxisPanel() {
      try {
         LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(5, null);
         LinearLayoutWidget horiz     = leftPanel.createHorizontal(3, null, 0);

         LinearLayoutWidget temp;
         temp = horiz.createHorizontal(3, decodedStrings[26], 10);
         temp.addComponent(axis5Label, 0);
         temp.addComponent(axis5Combo, 4);

         temp = horiz.createHorizontal(3, decodedStrings[15], 10);
         temp.addComponent(axis4Label, 0);
         temp.addComponent(axis4Combo, 4);

         temp = horiz.createHorizontal(3, decodedStrings[13], 10);
         temp.addComponent(axis3Label, 0);
         temp.addComponent(axis3Combo, 4);


         // Registering here means every selection change, including ones made by refreshDataset,
         // reaches itemStateChanged, which the updating flag filters.
         axis5Combo.addItemListener(this);
         axis4Combo.addItemListener(this);
         axis3Combo.addItemListener(this);

         JScrollPane rawPane = new JScrollPane(rawHeaderTable);
         leftPanel.addComponent(rawPane, 10);

         return leftPanel;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return(null);
      }
   }

   /**
    * Stacks the summary table above the per-axis table in one vertical panel.
    */
   protected JComponent createSummaryPanel() {
      try {
         LinearLayoutWidget bothPanel  = LinearLayoutWidget.vert(5, null);

         JScrollPane summaryPane = new JScrollPane(summaryTable);
         bothPanel.addComponent(summaryPane,  10);

         JScrollPane axisPane = new JScrollPane(axisTable);
         bothPanel.addComponent(axisPane,  10);

         return bothPanel;
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return(null);
      }
   }



   /**
    * Only the summary is reset before the JavaSeis check, so when the path is rejected the axis,
    * trace and raw-header tables keep their previous models.
    */
   protected void refreshDataset() {
      try {
         clearSummary();
         if (!Seisio.isJavaSeis(fileSelector.getPath())) {
            return;
         }

         Seisio seisio = new Seisio(fileSelector.getPath());
         seisio.open("");

         GridDefinition   grid  = seisio.getGridDefinition();
         DataDefinition   data  = seisio.getDataDefinition();
         // Kept as a long but cast to int wherever it sizes an array or bounds a loop.
         long            dimCount = grid.getNumDimensions();

         Table_Abstract table = new Table_Memory();

         int nameColumn = table.column_append(decodedStrings[1], DataType.Text);
         int valueColumn = table.column_append(decodedStrings[6],DataType.Text);
         int newRow;

         // The volumes-per-hypercube row is added only for four or more dimensions, so a 3D
         // dataset's summary has seven rows and a 4D one has eight.
         if (dimCount >= 4) {
            newRow = table.row_increment();
            table.putString(newRow, nameColumn, decodedStrings[0]);
            table.putString(newRow, valueColumn, Long.toString(grid.getNumVolumesPerHypercube()));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[9]);
         table.putString(newRow, valueColumn, Long.toString(grid.getNumFramesPerVolume()));

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[5]);
         table.putString(newRow, valueColumn, Long.toString(grid.getNumTracesPerFrame()));

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[20]);
         table.putString(newRow, valueColumn, Long.toString(grid.getNumSamplesPerTrace()));

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[36]);
         table.putString(newRow, valueColumn, Long.toString(grid.getNumDimensions()));

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[23]);
         table.putString(newRow, valueColumn, data.getByteOrderString());

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[17]);
         table.putString(newRow, valueColumn, data.getDataTypeString());

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[37]);
         table.putString(newRow, valueColumn, data.getTraceFormatString());

         // The summary model is installed before the axis table is built, so a later exception
         // leaves the summary showing.
         summaryTable.setModel(new DataTableModel(table));

         // The axis table has a name column plus one column per dimension, each header suffixed
         // with its zero-based index; a 3D dataset gives four columns, suffixed 0, 1 and 2.
         table = new Table_Memory();
         nameColumn = table.column_append(decodedStrings[11], DataType.Text);
         int[] dimColumn  = new int[(int)dimCount];
         int i;
         for (i=0; i<(int)dimCount; ++i) {
            dimColumn[i] = table.column_append(decodedStrings[29] + Integer.toString(i), DataType.Text);
         }

         // Each row below holds one axis property, read for every dimension in index order.
         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[2]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], grid.getAxisDomainString(i));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[25]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], grid.getAxisLabelString(i));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[40]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], grid.getAxisUnitsString(i));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[16]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], Long.toString(grid.getAxisLength(i)));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[31]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], Long.toString(grid.getAxisLogicalDelta(i)));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[10]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], Long.toString(grid.getAxisLogicalOrigin(i)));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[12]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], Double.toString(grid.getAxisPhysicalDelta(i)));
         }

         newRow  =  table.row_increment();
         table.putString(newRow, nameColumn, decodedStrings[33]);
         for (i=0; i<(int)dimCount; ++i) {
            table.putString(newRow, dimColumn[i], Double.toString(grid.getAxisPhysicalOrigin(i)));
         }

         axisTable.setModel(new DataTableModel(table));

         // Combo selection events are ignored while the combos are refilled
         updating = true;

         // The combos are emptied while updating is true, so the removal events are ignored.
         axis5Combo.removeAllItems();
         axis4Combo.removeAllItems();
         axis3Combo.removeAllItems();

         // The labelled block lets break skip the fill when the dataset has too few dimensions,
         // leaving the combo empty and disabled; getAxis(4) is the fifth, zero-based axis.
         axis5Block: {
            if (dimCount < 5) {
               axis5Label.setText(decodedStrings[21]);
               axis5Combo.setEnabled(false);
               break axis5Block;
            }
            AxisDefinition axis5 = grid.getAxis(4);
            for (long step=0; step < axis5.getLength(); ++step) {
               // Each entry is origin plus step times delta; for example, logical origin 1, delta
               // 2 and length 3 give logical values 1, 3 and 5. The physical value is worked out
               // the same way in double and narrowed to float before formatting.
               long logical = axis5.getLogicalOrigin() + step * axis5.getLogicalDelta();
               double physical = axis5.getPhysicalOrigin() + step * axis5.getPhysicalDelta();
               float f = (float)physical;

               String text = String.format(decodedStrings[35], (int)logical, f);
               axis5Combo.addItem(text);
            }

            // Selecting the first entry fires an item event, which is suppressed because updating
            // is still true.
            axis5Combo.setSelectedIndex(0);
            axis5Label.setText(grid.getAxisLabelString(4));
            axis5Combo.setEnabled(true);
         }

         axis4Block: {
            // Same fill as the fifth axis, using zero-based axis 3 and disabling the combo for
            // datasets with fewer than four dimensions.
            if (dimCount < 4) {
               axis4Label.setText(decodedStrings[27]);
               axis4Combo.setEnabled(false);
               break axis4Block;
            }
            AxisDefinition axis4 = grid.getAxis(3);
            for (long step=0; step < axis4.getLength(); ++step) {
               long logical = axis4.getLogicalOrigin() + step * axis4.getLogicalDelta();
               double physical = axis4.getPhysicalOrigin() + step * axis4.getPhysicalDelta();
               float f4 = (float)physical;

               String text = String.format(decodedStrings[24], (int)logical, f4);
               axis4Combo.addItem(text);
            }
            axis4Combo.setSelectedIndex(0);
            axis4Label.setText(grid.getAxisLabelString(3));
            axis4Combo.setEnabled(true);
         }

         axis3Block: {
            // Same fill again for zero-based axis 2, disabled below three dimensions.
            if (dimCount < 3) {
               axis3Label.setText(decodedStrings[27]);
               axis3Combo.setEnabled(false);
               break axis3Block;
            }
            AxisDefinition axis3 = grid.getAxis(2);
            for (long step=0; step < axis3.getLength(); ++step) {
               long logical = axis3.getLogicalOrigin() + step * axis3.getLogicalDelta();
               double physical = axis3.getPhysicalOrigin() + step * axis3.getPhysicalDelta();
               float f4 = (float)physical;

               String text = String.format(decodedStrings[24], (int)logical, f4);
               axis3Combo.addItem(text);
            }

            axis3Combo.setSelectedIndex(0);
            axis3Label.setText(grid.getAxisLabelString(2));
            axis3Combo.setEnabled(true);
         }

         // Events are re-enabled only after all three combos have been refilled consistently, so
         // user changes from now on reload the raw headers.
         updating = false;

         // The trace table gets one row per property description, with the count and byte offset
         // stored as ints and the other fields as text.
         TraceProperties traceProperties = seisio.getTraceProperties();
         PropertyDescription[] propertyDescriptions = traceProperties.getTraceProperties();
         table = new Table_Memory();

         nameColumn = table.column_append(decodedStrings[3], DataType.Text);
         valueColumn = table.column_append(decodedStrings[34], DataType.Text);

         int formatColumn = table.column_append(decodedStrings[38], DataType.Text);
         int labelColumn = table.column_append(decodedStrings[22], DataType.Text);

         int byteOffsetColumn = table.column_append(decodedStrings[32], DataType.Text);

         for (i=0; i< propertyDescriptions.length; ++i) {
            newRow  =  table.row_increment();
            table.putInt(newRow,    nameColumn,      propertyDescriptions[i].getCount());
            table.putString(newRow, valueColumn,     propertyDescriptions[i].getDescription());
            table.putString(newRow, formatColumn,    propertyDescriptions[i].getFormatString());
            table.putString(newRow, labelColumn,     propertyDescriptions[i].getLabel());
            table.putInt(newRow,    byteOffsetColumn, propertyDescriptions[i].getOffset());
         }

         traceTable.setModel(new DataTableModel(table));

         // Reached only when every table has been built; the dataset is closed after the last read
         // from it.
         seisio.close();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Clears the raw-header table first, so an invalid path or a dataset with fewer than five
    * dimensions leaves it empty.
    */
   protected void refreshRawHeaders() {
      try {
         rawHeaderTable.setModel(new DefaultTableModel());

         seisWrapper.setJavaSeisPath(fileSelector.getPath());
         if (!seisWrapper.valid()) {
            return;
         }

         // A frame is loaded only for exactly five dimensions; the three combo indices are passed
         // in the order fifth, fourth, third axis.
         if (seisWrapper.numDimensions() == 5) {
            int index5 = axis5Combo.getSelectedIndex();
            int index4 = axis4Combo.getSelectedIndex();
            int index3 = axis3Combo.getSelectedIndex();

            seisWrapper.load_Cube_Volume_Frame(index5, index4, index3);
            rawHeaderTable.setModel(new DataTableModel(seisWrapper.rawHeaderTable()));
         }
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * A change of selection in a JComboBox fires a deselect event and a select event, so one user
    * change can call refreshRawHeaders twice.
    */
   @Override
   public void itemStateChanged(ItemEvent event) {
      try {
         if (updating) {
            return;
         }

         refreshRawHeaders();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Swaps in an empty DefaultTableModel, which shows no rows and no columns.
    */
   protected void clearSummary() {
      try {
         summaryTable.setModel(new DefaultTableModel());
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Notifications from any sender other than the file selector are ignored.
    */
   @Override
   public void handleGenericObjectListener(Object sender, Object args) {
      try {
         if (sender != fileSelector) {
            return;
         }

         // refreshDataset must run first, because it refills the combos and resets their
         // selections to index 0, and refreshRawHeaders reads those indices.
         refreshDataset();
         refreshRawHeaders();

      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Set only through setStrings; static initialization gives it a one-element array.
    */
   private static String[] pendingStrings;

   /**
    * Holds the 41 texts used for tab titles, labels, column headers and formats across this class.
    */
   private static final String[] decodedStrings;

   // Decodes the string table from two encoded blocks of length-prefixed chunks
   static {
      // Sized for 41 entries, and count moves forward by one for each chunk read.
      String[] strings = new String[41];
      int count = 0;
      String encoded = "";
      int length = encoded.length();
      char chunkLength = '\u0016';
      // pos starts one before the block because it is incremented before each chunk is read,
      // skipping the character that held the chunk's length.
      int pos = -1;
      setStrings(new String[1]);
      int key = 88;
      boolean secondBlock = false;
      while (true) {
         pos++;
         String chunk = encoded.substring(pos, pos + chunkLength);
         char[] chars = chunk.toCharArray();
         for (int index = 0; index < chars.length; ++index) {
            int mask;
            // Every character is XORed with key XOR a mask chosen by its position modulo 7, and
            // XOR with the same value again would restore it.
            switch (index % 7) {
               case 0:  mask = 25;  break;
               case 1:  mask = 89;  break;
               case 2:  mask = 108; break;
               case 3:  mask = 102; break;
               case 4:  mask = 91;  break;
               case 5:  mask = 33;  break;
               default: mask = 30;  break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
         }
         // Interning makes equal decoded texts share one String instance.
         strings[count++] = new String(chars).intern();
         // When data remains, the character just after the chunk gives the next chunk's length and
         // the loop continues.
         if ((pos += chunkLength) < length) {
            chunkLength = encoded.charAt(pos);
            continue;
         }
         // The end of the second block ends decoding; the end of the first resets the input,
         // length, position and key for the second block.
         if (secondBlock) {
            break;
         }
         encoded = "";
         length = encoded.length();
         chunkLength = '\b';
         pos = -1;
         key = 35;
         secondBlock = true;
      }
      decodedStrings = strings;
   }

   /**
    * Replaces the array returned by getStrings; it has no effect on decodedStrings.
    */
   public static void setStrings(String[] value) {
      pendingStrings = value;
   }

   public static String[] getStrings() {
      return pendingStrings;
   }

}
