package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class SegyHeaderWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener //----This is visual code.
{
  // Encoded UI text, decoded once when the class is loaded.
  private static final String[] strings;

  static
    {
      String[] decoded = new String[67];
      int[] mask = {82, 55, 7, 123, 26, 48, 87};
      int next = decodeStrings(decoded, 0, "", 40, 87, mask);
      decodeStrings(decoded, next, "", 8, 72, mask);
      strings = decoded;
    }

  // Decodes length-prefixed entries from data into out, starting at index. The first length is given; each later one precedes its entry. Returns the next free index.
  private static int decodeStrings(String[] out, int index, String data, int length, int key, int[] mask)
    {
      int pos = 0;
      while (true)
        {
          char[] chars = data.substring(pos, pos + length).toCharArray();
          for (int k = 0; k < chars.length; k++) chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
          out[index++] = new String(chars).intern();
          pos += length;
          if (pos >= data.length()) return index;
          length = data.charAt(pos);
          pos++;
        }
    }

  // Backing variable(s) for property broadcaster.
  protected GenericObjectListener broadcaster = new GenericObjectListener();
  /** Returns an event listener for when the header has been updated. */
  public GenericObjectListener getBroadcaster() {return this.broadcaster;}

  // ##################################################### Private Members ##################################################

  protected Segy segy;
  protected boolean updating = true;

  // Table widgets to show binary header values and trace values...
  protected TableWidget binaryHeaderView = new TableWidget();
  protected TableWidget traceView = new TableWidget();

  protected JTextField traceNumberField = new JTextField("");
  protected JSlider traceSlider = new JSlider();
  protected JComboBox<String> formatCombo = new JComboBox<>();
  protected BinaryHeaderTableModel binaryHeaderModel = new BinaryHeaderTableModel();

  protected Ensemble ensemble = new Ensemble(); //----So we don't have to create and destroy the ensemble each time.

  // Construct an object to show file header information for the given {@link Segy} object, registering itself as its listener.
  public SegyHeaderWidget(Segy seg)
    {
      super(LinearLayoutWidget.Direction.Vertical, 3, null);
      try
        {
          segy = seg;
          segy.getListenerController().addListener(this);
          LinearLayoutWidget tempWidget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

          // Format combo box is used to select how header values are interpreted...
          tempWidget.addComponent(formatCombo, 0);
          formatCombo.addItem(strings[64]);
          formatCombo.addItem(strings[8]);
          formatCombo.addItem(strings[45]);
          formatCombo.addItem(strings[51]);
          formatCombo.setSelectedIndex(0); //----Defaults to integer.
          formatCombo.addItemListener(this);
          binaryHeaderModel.setDataType(DataType.Int);

          // Add widget to specify trace number...
          traceNumberField.setMinimumSize(new Dimension(100,13));
          traceNumberField.addActionListener(this);
          tempWidget.addComponent(traceNumberField, 2);

          // Add controls to show trace headers...
          tempWidget.addComponent(traceSlider, 10);
          traceSlider.addChangeListener(this); //----Call us for this.

          // Show files help...
          JTabbedPane tabs = new JTabbedPane();
          String str = buildHeaderHelp();
          if (str.length() > 10) {JEditorPane ed = new JEditorPane(); ed.setContentType(strings[5]); ed.setEditable(false); ed.setText(str); tabs.addTab(strings[57], new JScrollPane(ed));}

          // Layout group for trace and binary headers...
          tabs.addTab(strings[27], binaryHeaderView);
          tabs.addTab(strings[37], traceView);
          addComponent(tabs, 10);
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  // Format nice strings to show help info...
  protected String formatLine(String label, String value, String units)
    {
      try {return strings[29] + label + strings[31] + value + strings[43] + units + strings[11];}
      catch (Exception ex) {ExceptionMonitor.add(ex); return "";}
    }

  // Builds help to show in File Information regarding file.
  protected String buildHeaderHelp()
    {
      try
        {
          String ret = strings[7];

          ret += strings[17];
          ret += strings[19];
          ret += strings[44];
          ret += strings[47];
          ret += strings[39];
          ret += strings[33];
          ret += strings[28];
          ret += strings[20];
          ret += strings[62];
          ret += strings[55];
          ret += strings[40];
          ret += strings[63];
          ret += strings[10];
          ret += strings[24];
          ret += strings[21];
          ret += strings[15];
          ret += formatLine(strings[48], strings[1], strings[3]);
          ret += formatLine(strings[26], strings[30], strings[65]);
          ret += formatLine(strings[56], strings[59], strings[34]);
          ret += formatLine(strings[56], strings[13], strings[34]);
          ret += formatLine(strings[56], strings[41], strings[34]);
          ret += formatLine(strings[56], strings[38], strings[25]);
          ret += formatLine(strings[56], strings[12], strings[49]);
          ret += formatLine(strings[56], strings[9], strings[6]);
          ret += formatLine(strings[56], strings[52], strings[60]);
          ret += formatLine(strings[58], strings[16], strings[34]);
          ret += formatLine(strings[50], strings[35], strings[34]);
          ret += formatLine(strings[50], strings[23], strings[34]);
          ret += formatLine(strings[50], strings[36], strings[34]);
          ret += formatLine(strings[50], strings[14], strings[32]);
          ret += formatLine(strings[50], strings[42], strings[46]);
          ret += formatLine(strings[50], strings[61], strings[66]);
          ret += formatLine(strings[50], strings[2], strings[0]);
          ret += formatLine(strings[50], strings[54], strings[18]);
          ret += strings[22];
          ret += strings[4];
          ret += strings[53];

          return ret;
        }
      catch (Exception ex) {ExceptionMonitor.add(ex); return "";}
    }

  // Returns the header bytes of the first trace that was loaded.
  public byte[] getBinaryHeaderBytes() {return binaryHeaderModel.getFirstTraceHeader();}

  // Gets the number of the trace that is currently selected (0 based).
  public int getTraceIndex()
    {
      try {return Integer.parseInt(traceNumberField.getText()) - 1;}
      catch (Exception ex) {ExceptionMonitor.add(ex); return 0;}
    }

  // Loads headers from the file for the trace specified in {@link #traceNumberField}.
  protected void refreshData()
    {
      try
        {
          binaryHeaderView.getTable().setModel(new DefaultTableModel());
          if (!segy.isFileOK()) return;

          int trc = Integer.parseInt(traceNumberField.getText()); //----1 based.
          trc--;

          // Load the trace headers into the header table model...
          int len = segy.bytesPerTrace();
          binaryHeaderModel.loadTraces(segy.fileName(), trc, segy.binaryHeader().byteOrder, len);
          binaryHeaderView.getTable().setModel(binaryHeaderModel);

          // Load the trace data into the trace table model...
          try
            {
              ensemble.clearTraces(false);
              segy.populateEnsemble(ensemble, trc, 10, true, true);
              TraceTableModel m = new TraceTableModel(trc, ensemble);
              traceView.getTable().setModel(m);
            }
          catch (Exception ex) {}

          broadcaster.broadcast(this,null);
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  @Override //----ChangeListener
  public void stateChanged(ChangeEvent e)
    {
      try
        {
          if (updating) return; //----Kill re-entrancy.
          updating = true;

          traceNumberField.setText(Integer.toString(1 + traceSlider.getValue())); //----Set trace number.
          this.refreshData(); //----Refresh both...

          updating = false;
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  @Override //----ItemListener
  public void itemStateChanged(ItemEvent e)
    {
      try
        {
          if (updating) return; //----Kill re-entrancy.

          try {if (formatCombo.getSelectedIndex() == 0) binaryHeaderModel.setDataType(DataType.Int);}               catch (Exception ex) {throw ex;}
          try {if (formatCombo.getSelectedIndex() == 1) binaryHeaderModel.setDataType(DataType.Short);}             catch (Exception ex) {throw ex;}
          try {if (formatCombo.getSelectedIndex() == 2) binaryHeaderModel.setDataType(DataType.Float);}             catch (Exception ex) {throw ex;}
          try {if (formatCombo.getSelectedIndex() == 3) binaryHeaderModel.setDataType(DataType.FloatIBM);}          catch (Exception ex) {throw ex;}
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  @Override //----ActionListener
  public void actionPerformed(ActionEvent e)
    {
      try
        {
          if (updating) return; //----Kill re-entrancy.
          updating = true;

          // Change trace number...
          int trc = Integer.parseInt(traceNumberField.getText());
          trc--;
          trc = Math.max(trc, 0);
          traceSlider.setValue(trc);

          // Repopulate the headers...
          refreshData();

          updating = false;
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  @Override //----Listener
  public void handleGenericObjectListener(Object sender, Object e)
    {
      try
        {
          if (sender != segy) return;
          updating = true;

          formatCombo.setEnabled(segy.isFileOK());
          traceSlider.setEnabled(segy.isFileOK());
          traceNumberField.setEnabled(segy.isFileOK());

          if (!segy.isFileOK()) return;

          // Set slider param.
          int traces = (int) segy.traceCount();
          if (traceSlider.getValue() > traces - 8)
            {
              int i = traces - 8;
              i = Math.max(i, 0);
              traceSlider.setValue(i);
              traceNumberField.setText(Integer.toString(i + 1));
            }
          traceSlider.setMaximum(traces - 8);

          // Reload headers for the current trace...
          refreshData();
          updating = false;
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

  // Read-only table model for displaying values of the trace headers and first few bytes of each trace in the file.
  public class TraceTableModel extends AbstractTableModel
    {
      private static final String[] labels;

      static
        {
          String[] decoded = new String[2];
          decodeStrings(decoded, 0, "", 5, 127, new int[] {119, 69, 60, 54, 124, 107, 63});
          labels = decoded;
        }

      protected Ensemble ensemble;
      protected int firstTraceNumber;

      public TraceTableModel(int traceIndex, Ensemble ensemble)
        {
          super();
          this.ensemble = ensemble;
          this.firstTraceNumber = traceIndex;
        }

      @Override
      public String getColumnName(int column)
        {
          try
            {
              if (column < 1) return " ";
              return Integer.toString(column + firstTraceNumber);
            }
          catch (Exception ex) {ExceptionMonitor.add(ex); return labels[0];}
        }

      @Override
      public int getRowCount()
        {
          try
            {
              if (ensemble == null) return 0;
              if (ensemble.traceCount() < 1) return 0;
              return ensemble.trace(0).data().length();
            }
          catch (Exception ex) {ex.printStackTrace(); return 0;}
        }

      @Override
      public int getColumnCount()
        {
          try
            {
              if (ensemble == null) return 0;
              if (ensemble.traceCount() < 1) return 0;
              return 1 + ensemble.traceCount();
            }
          catch (Exception ex) {ex.printStackTrace(); return 0;}
        }

      @Override
      public Object getValueAt(int row, int column)
        {
          try
            {
              if (ensemble == null) return labels[1];
              if (ensemble.traceCount() < 1) return labels[0];

              if (column < 1) return Integer.toString(row);
              return ensemble.trace(column - 1).data().getStringValue(row);
            }
          catch (Exception ex) {ExceptionMonitor.add(ex); return labels[0];}
        }
    }

  // Creates an object to show trace headers in the visual component.
  public class BinaryHeaderTableModel extends AbstractTableModel
    {
      private static final String[] strings;

      static
        {
          String[] decoded = new String[8];
          int[] mask = {100, 35, 75, 26, 26, 122, 123};
          int next = decodeStrings(decoded, 0, "", 7, 43, mask);
          decodeStrings(decoded, next, "", 5, 68, mask);
          strings = decoded;
        }

      protected ArrayList<String> columnNames = new ArrayList<>();
      protected ArrayList<ByteBuffer> buffers = new ArrayList<>();
      protected DataType dataType = DataType.Int;
      protected int traceCount = 0;
      protected byte[] headerBuffer = new byte[240]; //----Just a temp buffer for holding extracted values.

      protected byte[] firstTraceHeader = new byte[240]; //----Copy of the first loaded trace header.

      protected ArrayList<String> labelsA = new ArrayList<>();
      protected ArrayList<String> labelsB = new ArrayList<>();

      public BinaryHeaderTableModel()
        {
          super();
          try
            {
              // Build column headers and internal data...
              for (int i=0;i<10;i++) {columnNames.add(strings[4]); buffers.add(ByteBuffer.allocate(240));}

              for (int i=1;i<=240;i++)
                {
                  labelsA.add(String.format(strings[1], i,i+1));
                  labelsB.add(String.format(strings[0], i,i+3));
                }
            }
          catch (Exception ex) {ExceptionMonitor.add(ex);}
        }

      // Reset the table to show no values.
      public void clear()
        {
          try {traceCount = 0; fireTableStructureChanged();}
          catch (Exception ex) {ExceptionMonitor.add(ex);}
        }

      // Set the data type used to interpret the header values.
      public void setDataType(DataType type)
        {
          try {dataType = type; fireTableStructureChanged();}
          catch (Exception ex) {ExceptionMonitor.add(ex);}
        }

      public void loadTraces(String fileName, int firstTraceIndex, ByteOrder bo, int traceLength)
        {
          try
            {
              // Outer loop iterates traces...
              traceCount = 0;
              RandomAccessFile raf = new RandomAccessFile(fileName,"");
              if (raf.length() < 3600L) {raf.close(); return;} //----File is too small to bother with.
              long fsize = raf.length();
              for (int trc=firstTraceIndex;trc<firstTraceIndex + 10;trc++)
                {
                  long position = 3600L + traceLength * ((long) trc);
                  if ( (position < 3600L) || (position >= fsize) ) continue; //----Skip traces outside the file.

                  // Extract from file and copy values from header into buffer...
                  raf.seek(position);
                  if (raf.read(headerBuffer,0,240) != 240) continue; //----Skip traces whose header couldn't be read completely.

                  ByteBuffer b = buffers.get(traceCount);
                  b.rewind(); //----Reset the ByteArray for write operations.
                  b.put(headerBuffer);
                  b.order(bo);

                  // Create header for new column...
                  columnNames.set(traceCount, Integer.toString(trc+1));

                  // Save off the first trace in the file (or ensemble)...
                  if (traceCount == 0) System.arraycopy(headerBuffer,0,firstTraceHeader,0, 240);

                  traceCount++;
                }
              raf.close();
              fireTableStructureChanged();
            }
          catch (Exception ex) {ExceptionMonitor.add(ex);}
        }


      public byte[] getFirstTraceHeader() {return firstTraceHeader;}

      @Override
      public String getColumnName(int column)
        {
          try
            {
              if (column == 0) return strings[6];
              return columnNames.get(column - 1);
            }
          catch (Exception ex) {ExceptionMonitor.add(ex); return strings[7];}
        }

      @Override
      public int getRowCount()
        {
          // Stop the rows before a value would run past the end of the 240 byte header...
          if (dataType == DataType.Short) return 239;
          return 237;
        }

      @Override
      public int getColumnCount() {return 1 + traceCount;}

      @Override
      public Object getValueAt(int row, int column)
        {
          try
            {
              // Row header logic...
              if (column == 0)
                {
                  if (dataType == DataType.Short) return labelsA.get(row);
                  return labelsB.get(row);
                }

              // Convert row and column to trace and offset...
              int index = column - 1;
              if ( (index < 0) || (index >= traceCount)) return strings[2];
              ByteBuffer b = buffers.get(index);

              if (dataType == DataType.Short) return Integer.toString(b.getShort(row));
              if (dataType == DataType.Int) return Integer.toString(b.getInt(row));
              if (dataType == DataType.Float) return Float.toString(b.getFloat(row));
              if (dataType == DataType.Long) return Long.toString(b.getLong(row));
              if (dataType == DataType.FloatIBM)
                {
                  float f = Tools_ByteArray.extractFloatUsingIBM(b.array(),row);
                  return Float.toString(f);
                }
              return strings[5];
            }
          catch (Exception ex) {ExceptionMonitor.add(ex); return strings[3];}
        }
    }
}
