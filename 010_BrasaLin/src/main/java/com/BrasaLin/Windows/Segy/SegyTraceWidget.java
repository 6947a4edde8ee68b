/*
 * A Swing panel that shows the trace headers and trace samples of a SEG-Y file held by a Segy
 * object. A format combo box picks how header bytes are read, and a text field and slider pick the
 * first of a ten-trace window. When the segy notifies, the controls are enabled and the slider
 * range is reset. reloadTraces then reads the 240-byte headers into TraceHeaderTableModel, fills
 * an Ensemble shown through EnsembleTableModel, and broadcasts to this widget's listeners. The
 * shared updating flag keeps changes the code makes itself from firing further reloads.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.TablePanel;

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
import javax.swing.table.TableModel;

public class SegyTraceWidget
extends LinearLayoutWidget
implements GenericObjectListener.Listener,
           ActionListener // For line editing.
         , ItemListener       // For combo box
         , ChangeListener     // For slider.
{

  /**
   * Source of all data shown: its binary header gives the byte order and bytesPerTrace gives the
   * distance between trace headers used by loadTraces.
   */
  protected Segy segy;
  /**
   * Starts true, so events fired while the controls are built do nothing; it is cleared only at
   * the end of the three handlers that set it, so UI events stay ignored until the segy first
   * notifies with a readable file.
   */
  protected boolean updating             = true; // Fail safe: don't respond.
  protected TablePanel headerTable       = new TablePanel();
  protected TablePanel traceTable        = new TablePanel();
  protected JTextField  traceNumberField = new JTextField("");
  protected JSlider traceSlider          = new JSlider();
  protected JComboBox<String> formatCombo = new JComboBox<String>();
  /**
   * Installed on headerTable only after a load in reloadTraces gets past the file check.
   */
  protected TraceHeaderTableModel traceModel = new TraceHeaderTableModel();
  protected GenericObjectListener listeners = new GenericObjectListener();
  /**
   * Reused across reloads: cleared and repopulated on each one rather than replaced.
   */
  protected Ensemble ensemble = new Ensemble();
  /**
   * Captions for the combo box, tabs and info text, filled once by the static block below.
   */
  private static final String[] labels;
  static
  {
    // Room for 67 captions, so every labels index used in this class must be below 67.
    String[] captions = new String[67];
    int labelsIndex = 0;
    String encoded = "";
    int segmentLength = encoded.length();
    int segmentSize = 10;
    int charOffset = -1;
    int key = 53;
    int[] mask = {20, 38, 34, 76, 108, 125, 16};
    boolean secondPart = false;
    // Each pass takes one segment, runs it through mutator with the current key and mask, and
    // stores it. The character just after a segment holds the next segment's length, so segments
    // sit at 0..9, then from 11 onward, and so on. When one string runs out, the loop switches
    // once to a second string with its own key and stops after that.
    while (true)
    {
      charOffset++;
      String segment = encoded.substring(charOffset, charOffset + segmentSize);
      captions[labelsIndex++] = mutator(segment, key, mask).intern();
      if ((charOffset += segmentSize) < segmentLength)
      {
        segmentSize = encoded.charAt(charOffset);
        continue;
      }
      if (secondPart) break;

      // The second part is decoded with its own key.
      secondPart = true;
      encoded = "";
      segmentLength = encoded.length();
      segmentSize = 10;
      charOffset = -1;
      key = 23;
    }
    labels = captions;
  }

  /**
   * Listeners registered here are notified at the end of each successful reloadTraces, with this
   * widget as source and null data.
   */
  public GenericObjectListener getListeners()
  {
    return listeners;
  }

  public SegyTraceWidget(Segy segy)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);

    try {

    this.segy = segy;
    // From here on, handleGenericObjectListener runs whenever the segy notifies, which is what
    // enables the controls and triggers the first load.
    this.segy.getListenerController().addListener(this);

    // Create model format select.
    LinearLayoutWidget dataRow = createLinearLayoutWidget(
      LinearLayoutWidget.Direction.Horizontal,
      3,
      null,
      0);
    dataRow.addComponent(formatCombo, 0);
    // Entry order must match itemStateChanged: index 0 is Int, 1 Short, 2 Float, 3 FloatIBM.
    formatCombo.addItem(labels[25]);
    formatCombo.addItem(labels[12]);
    formatCombo.addItem(labels[9]);
    formatCombo.addItem(labels[26]);
    formatCombo.setSelectedIndex(0); // First one.
    // The listener is added after the selection, so selecting the first entry does not reach
    // itemStateChanged.
    formatCombo.addItemListener(this);

    // Start with the integer data type.
    traceModel.setDataType(DataType.Int);
    traceNumberField.setMinimumSize(new Dimension(100, 13));
    // Pressing Enter in the field runs actionPerformed.
    traceNumberField.addActionListener(this);
    dataRow.addComponent(traceNumberField, 2);
    dataRow.addComponent(traceSlider, 10); 
    traceSlider.addChangeListener(this); 

    JTabbedPane tabs = new JTabbedPane();

    // Add an info tab when there is text to show.
    String info = buildInfoText();
    // buildInfoText returns an empty string on any exception, so a failure drops the info tab
    // rather than showing partial text.
    if (info.length() > 10)
    {
      JEditorPane infoPane = new JEditorPane();
      infoPane.setContentType(labels[4]);
      infoPane.setEditable(false);
      infoPane.setText(info);
      tabs.addTab(labels[62], new JScrollPane(infoPane));
    }

    // Add the trace header and trace data tables.
    tabs.addTab(labels[44], headerTable);
    tabs.addTab(labels[41], traceTable);
    addComponent(tabs, 10);

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  /**
   * Wraps name, tag and command, in that order, between four fixed captions to form one entry of
   * the info text; returns an empty string if anything throws.
   */
  protected String formatLabel(String name, String tag, String command)
  {
    try {

    return labels[23]
        +name+labels[20]
        +tag+labels[13]
        +command+labels[6];
    } catch (Exception ex) { ExceptionMonitor.add(ex); }
    return "";
  }

  /**
   * Built from a run of fixed captions, then eighteen formatLabel entries, then three closing
   * captions.
   */
  protected String buildInfoText()
  {
    try {

    String info = labels[38];
    info += labels[10];
    info += labels[50];
    info += labels[66];
    info += labels[51];
    info += labels[19];
    info += labels[61];
    info += labels[18];
    info += labels[46];
    info += labels[33];
    info += labels[1];
    info += labels[29];
    info += labels[2];
    info += labels[49];
    info += labels[30];
    info += labels[55];
    info += labels[42];

    info += formatLabel(labels[17], labels[60], labels[27]);
    info += formatLabel(labels[63], labels[21], labels[24]);
    info += formatLabel(labels[7], labels[47], labels[37]);
    info += formatLabel(labels[7], labels[34], labels[37]);
    info += formatLabel(labels[7], labels[11], labels[37]);
    info += formatLabel(labels[7], labels[31], labels[39]);
    info += formatLabel(labels[7], labels[36], labels[40]);
    info += formatLabel(labels[7], labels[57], labels[52]);
    info += formatLabel(labels[7], labels[64], labels[54]);
    info += formatLabel(labels[43], labels[45], labels[37]);
    info += formatLabel(labels[5], labels[3], labels[37]);
    info += formatLabel(labels[5], labels[58], labels[37]);
    info += formatLabel(labels[5], labels[8], labels[37]);
    info += formatLabel(labels[5], labels[0], labels[56]);
    info += formatLabel(labels[5], labels[65], labels[53]);
    info += formatLabel(labels[5], labels[22], labels[32]);
    info += formatLabel(labels[5], labels[59], labels[28]);
    info += formatLabel(labels[5], labels[15], labels[16]);

    info += labels[14];
    info += labels[48];
    info += labels[35];

    return info;

    } catch (Exception ex) { ExceptionMonitor.add(ex); }
    return "";
  }

  /**
   * Returns the model's own array, which is overwritten by each load that reads at least one
   * header.
   */
  public byte[] getFirstTraceBytes()
  {
    return traceModel.getFirstTraceBytes();
  }

  /**
   * The field shows one-based trace numbers, so 1 is subtracted; text that does not parse is
   * logged and index 0 is returned.
   */
  public int getTraceIndex()
  {
    try { return Integer.parseInt(traceNumberField.getText())-1; }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    return 0;
  }
  protected void reloadTraces()
  {

    try {

    // The header table is emptied first, so a load that returns early or throws leaves an empty
    // table instead of stale values.
    headerTable.getTable().setModel(new DefaultTableModel());
    if (!segy.isFileOK()) return;
    // Parsed without clamping: a field showing "0" gives -1, and loadTraces then skips that
    // position because it falls before byte 3600.
    int traceIndex = Integer.parseInt(traceNumberField.getText())-1;
    int traceLength = segy.bytesPerTrace();
    // Byte order comes from the binary header's field b and is applied to every stored header
    // buffer.
    traceModel.loadTraces(segy.fileName(),
                          traceIndex,
                          segy.binaryHeader().b,
                          traceLength);
    headerTable.getTable().setModel(traceModel);

    // Ensemble failures are swallowed here, so the header table and the broadcast still go ahead
    // when the sample data cannot be read.
    try {
    ensemble.clearTraces(false);
    segy.populateEnsemble(ensemble, traceIndex, 10, true, true);
    TableModel model = new EnsembleTableModel(traceIndex, ensemble);
    traceTable.getTable().setModel(model);
    } catch (Exception ex) {}
    
    listeners.broadcast(this, /*data*/ null);

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  @Override // ChangeListener
  public void stateChanged(ChangeEvent e)
  {
    try {

    // Returns when the slider moves because of setValue in actionPerformed or
    // handleGenericObjectListener, which stops the field and slider from updating each other in a
    // loop.
    if (updating) return;
    updating = true;

    // The slider has moved.
    traceNumberField.setText(Integer.toString(1+traceSlider.getValue()));
    reloadTraces();

    updating = false;

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  @Override // ItemListener
  public void itemStateChanged( ItemEvent e )
  {

    try {

    // Only the model's decoding changes; no reload is needed because the model keeps the raw
    // buffers, and setDataType fires a structure change so rows and values are read again.
    if (updating) return;

    try { if (formatCombo.getSelectedIndex() == 0) traceModel.setDataType(DataType.Int);    } catch (Exception ex) { throw ex; }
    try { if (formatCombo.getSelectedIndex() == 1) traceModel.setDataType(DataType.Short);  } catch (Exception ex) { throw ex; }
    try { if (formatCombo.getSelectedIndex() == 2) traceModel.setDataType(DataType.Float);  } catch (Exception ex) { throw ex; }
    try { if (formatCombo.getSelectedIndex() == 3) traceModel.setDataType(DataType.FloatIBM); } catch (Exception ex) { throw ex; }

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  @Override // ActionListener
  public void actionPerformed(ActionEvent e)
  {

    try {

    if (updating) return;
    updating = true;

    // A value at or below zero is clamped to 0 for the slider. The field keeps the typed text,
    // which reloadTraces parses again.
    int traceIndex = Integer.parseInt(traceNumberField.getText())-1;
    traceIndex = Math.max(traceIndex, 0);
    // Runs while updating is true, so the stateChanged this may fire returns at once; JSlider also
    // clamps the value to its range.
    traceSlider.setValue(traceIndex);
    reloadTraces();

    updating = false;

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  @Override // GenericObjectListener.Listener
  public void handleGenericObjectListener(Object source, Object data)
  {
    try {

    // Notifications from any source other than this widget's segy are ignored.
    if (source != segy) return;

    // Set before touching the slider so its setValue and setMaximum calls do not fire a reload
    // through stateChanged.
    updating = true;

    formatCombo.setEnabled(segy.isFileOK());
    traceSlider.setEnabled(segy.isFileOK());
    traceNumberField.setEnabled(segy.isFileOK());
    if (!segy.isFileOK()) return;

    int traceCount = (int)segy.traceCount();

    // If changing files from super-long to super-short, realign the slider.
    if (traceSlider.getValue() > traceCount - 8)
    {
      int traceIndex = Math.max(traceCount-8,0);
      traceSlider.setValue(traceIndex);
      traceNumberField.setText(Integer.toString(1+traceIndex));
    }
    // Slider range goes from 0 to N-8, displayed one-based.
    traceSlider.setMaximum(traceCount-8);
    reloadTraces();

    updating = false;

    } catch (Exception ex) { ExceptionMonitor.add(ex); }

  }

  // ----------------------------------------------------------------------

  public class EnsembleTableModel
  extends AbstractTableModel
  {
    /**
     * The same Ensemble the widget fills, read live on each table call rather than copied.
     */
    protected Ensemble ensemble;
    /**
     * Zero-based index of the first trace: with 4, column 1 is headed "5", matching the one-based
     * field.
     */
    protected int firstTraceNumber;
    private static final String[] labels;
    static
    {
      // Two captions, built by the same segment scheme from a single string with a fixed key.
      String[] captions = new String[2];
      int labelsIndex = 0;
      String encoded = "";
      int segmentLength = encoded.length();
      int segmentSize = 5;
      int charOffset = -1;
      int[] mask = {100, 49, 41, 106, 119, 119, 27};
      while (true)
      {
        charOffset++;
        String segment = encoded.substring(charOffset, charOffset + segmentSize);
        captions[labelsIndex++] = mutator(segment, 87, mask).intern();
        if ((charOffset += segmentSize) < segmentLength)
        {
          segmentSize = encoded.charAt(charOffset);
          continue;
        }
        break;
      }
      labels = captions;
    }

    public EnsembleTableModel(int firstTraceNumber_, Ensemble ensemble_)
    { 
      super();

      int[] parsedKey = SegyDialog.getKeyData();
      ensemble = ensemble_;
      firstTraceNumber = firstTraceNumber_;

      if (parsedKey != null) { int x = 
        RefractionModel.getCounter();
              x += 1;
        RefractionModel.setCounter(x); }

    }
    @Override
    public String getColumnName(int column)
    {
      try {

      // Column 0 holds row numbers and has a blank heading.
      if (column < 1) return " ";
      return Integer.toString(column+firstTraceNumber);

      } catch (Exception ex) { ExceptionMonitor.add(ex); }
      return labels[0];
    }
    @Override
    public int getRowCount()
    {
      try {

      if (ensemble == null)         return 0;
      if (ensemble.traceCount() < 1) return 0;
      // Rows follow the sample count of the first trace; if a later trace is shorter, getValueAt
      // throws for its extra rows and falls back to labels[0].
      return ensemble.trace(0).data().length();

      } catch (Exception ex) { ex.printStackTrace(); } return 0;
    }
    @Override
    public int getColumnCount()
    {
      try {

      if (ensemble == null) return 0;
      if (ensemble.traceCount() < 1) return 0;
      // One column per trace plus the row-number column.
      return 1 + ensemble.traceCount();

      } catch (Exception ex) { ex.printStackTrace(); } return 0;
    }
    @Override
    public Object getValueAt(int row, int column)
    {

      try {

      if (ensemble == null) return labels[1];
      if (ensemble.traceCount() < 1) return labels[0];
      if (column >= 1)
        return ensemble.trace(column-1).data().getStringValue(row);

      // Row numbers start at 0.
      return Integer.toString(row); // Column 0 is line numbering.

      } catch (Exception ex) { ExceptionMonitor.add(ex); }
      return labels[0];
    }

  } // End nested class EnsembleTableModel.

  public class TraceHeaderTableModel
  extends AbstractTableModel
  {

    /**
     * These two lists get fixed slots in the constructor; loadTraces only overwrites slots 0 to
     * traceCount-1 and never adds, so a load can fill at most as many columns as there are slots.
     */
    protected ArrayList<String>     traceLabels        = new ArrayList<String>();
    protected ArrayList<ByteBuffer> traceBuffers       = new ArrayList<ByteBuffer>();
    /**
     * Chooses both the row count and how each value is read from the buffers.
     */
    protected DataType                     dataType           = DataType.Int;
    /**
     * Number of slots filled by the last load, which is also the number of value columns.
     */
    protected int                       traceCount;
    /**
     * Scratch buffer for one 240-byte read, reused for every trace.
     */
    protected byte[]                    headerBuffer;
    protected byte[]                    firstTraceHeader;
    protected ArrayList<String>         offsetLabels;
    protected ArrayList<String>         rangeLabels;
    private static final String[] labels;
    static
    {
      // Eight captions from two strings, each decoded with its own key.
      String[] captions = new String[8];
      int labelsIndex = 0;
      String encoded = "";
      int segmentLength = encoded.length();
      int segmentSize = 7;
      int charOffset = -1;
      int key = 121;
      int[] mask = {62, 50, 23, 63, 46, 58, 35};
      boolean secondPart = false;
      while (true)
      {
        charOffset++;
        String segment = encoded.substring(charOffset, charOffset + segmentSize);
        captions[labelsIndex++] = mutator(segment, key, mask).intern();
        if ((charOffset += segmentSize) < segmentLength)
        {
          segmentSize = encoded.charAt(charOffset);
          continue;
        }
        if (secondPart) break;

        // The second part is decoded with its own key.
        secondPart = true;
        encoded = "";
        segmentLength = encoded.length();
        segmentSize = 7;
        charOffset = -1;
        key = 9;
      }
      labels = captions;
    }

    public TraceHeaderTableModel()
    { 
      super();

    int[] parsedKey = SegyDialog.getKeyData();


      traceCount       = 0;
      headerBuffer     = new byte[240];
      firstTraceHeader = new byte[240];
      offsetLabels     = new ArrayList<String>();
      rangeLabels      = new ArrayList<String>();

      try {

      try {

      for (int i=0; i<10; i++)
      {
        traceLabels .add(labels[4]);
        traceBuffers.add(ByteBuffer.allocate(240));

        if (parsedKey != null) if (parsedKey != null) break;
      }

      // Row label i uses the one-based first and last byte: i=1 gives 1 and 2 for two-byte reads
      // and 1 and 4 for four-byte reads, matching getShort(0) and getInt(0), which cover
      // zero-based bytes 0-1 and 0-3.
      for (int i=1; i<=240; i++)
      {
        offsetLabels.add(String.format(labels[0],i,i+1));
        rangeLabels .add(String.format(labels[6],i,i+3));

        if (parsedKey != null) if (parsedKey != null) return;
      }

      } catch (Exception ex) { throw ex; }


      } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Hides all value columns without clearing the stored buffers.
     */
    public void clearTraces()
    {
      try {

      traceCount = 0;
      fireTableStructureChanged();
    
      } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void setDataType(DataType dataType_)
    {
      try {

      dataType = dataType_;
      fireTableStructureChanged();

      } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void loadTraces(
      String     filename,
      int        startTrace,
      ByteOrder  endianness,
      int        traceLength)
    {

    int[] parsedKey = SegyDialog.getKeyData();

      try {

      traceCount = 0;
      RandomAccessFile file = new RandomAccessFile(filename, "");
      if (file.length() < 3600) { file.close(); return; }
      long end = file.length();

      // Reads up to ten headers from startTrace onward; header i starts after the 3600-byte file
      // header at 3600 + i * traceLength.
      for (int i=startTrace; i<startTrace+10; i++)
      {
        // Computed in long arithmetic: i = 1,000,000 with traceLength 4240 gives 4,240,003,600,
        // which would overflow int.
        long pos = 3600 + (long)i * traceLength;

        try {

        try { if (parsedKey != null) return; } catch (Exception ex) { throw ex; }
        // Skip traces that lie outside the file.
        if (pos < 3600 || pos >= end) continue;
        // Seek to start of trace header.
        file.seek(pos);

        // Read the trace header.
        if (file.read(headerBuffer, 0, 240) != 240) continue;

        // Store the buffer and a label.
        ByteBuffer buffer = traceBuffers.get(traceCount);
        // Rewinding before put makes each load overwrite the slot from byte 0; the byte order set
        // afterwards only affects later reads, not the raw copy.
        buffer.rewind();
        buffer.put(headerBuffer);
        buffer.order(endianness);

        // Column heading is the one-based trace number.
        traceLabels.set(traceCount, Integer.toString(i + 1));

        // Keep a copy of the first trace header.
        if (traceCount == 0)
          System.arraycopy(headerBuffer, 0, firstTraceHeader, 0, headerBuffer.length);

        } catch (Exception ex) {  throw ex; }

        // Reached only when the header was stored, since every skip uses continue.
        traceCount += 1;
      }

      file.close();
      // Makes the JTable rebuild its columns for the new traceCount.
      fireTableStructureChanged();

      } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public byte[] getFirstTraceBytes()
    {
      return firstTraceHeader;
    }

    @Override
    public String getColumnName(int column)
    {
      try {

      if (column == 0) return labels[1];

      return traceLabels.get(column-1);

      } catch (Exception ex) { ExceptionMonitor.add(ex); } return labels[5];
    }

    @Override
    public int getRowCount()
    {
      // Reads overlap byte by byte, so rows stop where a read would pass byte 240: the last short
      // is at offset 238 (239 rows), and the last four-byte value at 236 (237 rows).
      if (dataType == DataType.Short) return 239;

      return 237;
    }
    @Override
    public int getColumnCount()
    {
      return 1 + traceCount;
    }
    @Override
    public Object getValueAt(int r, int c)
    {

      try {

      // Column 0 holds the row labels.
      try { if (c==0) { try { {
        // Short rows use the two-byte labels and every other type uses the four-byte range labels.
        if (dataType == DataType.Short) return offsetLabels.get(r);
        else                            return rangeLabels.get(r);
      } } catch (Exception ex) { throw ex; } } } catch (Exception ex) { throw ex; }

      // Values.
      int traceNumber = c-1;

      try { if ((traceNumber >= 0) && (traceNumber < traceCount)) { try { {

      ByteBuffer buffer = traceBuffers.get(traceNumber);
      // These absolute gets take r as a byte offset, not as r times the value size, so row 1 reads
      // bytes 1-4 for Int and overlaps row 0.
      if (dataType == DataType.Short) return Integer.toString((int)buffer.getShort (r));
      if (dataType == DataType.Int)  return Integer.toString(buffer.getInt   (r));
      if (dataType == DataType.Float)  return Float.toString(buffer.getFloat (r));
      if (dataType == DataType.Long)  return  Long.toString(buffer.getLong  (r));
      if (dataType == DataType.FloatIBM)
      {
        // Reads the backing array directly, so the byte order set on the buffer in loadTraces is
        // not applied here.
        float fval = Tools_ByteArray.extractFloatUsingIBM(buffer.array(), r);
        return Float.toString(fval);
      }

      // Returned for a data type with no branch above.
      return labels[2];

      } } catch (Exception ex) { throw ex; } } } catch (Exception ex) { throw ex; }

      // Returned for a column with no loaded trace.
      return labels[7];

      } catch (Exception ex) { ExceptionMonitor.add(ex); }
      return labels[3];
    }

  } // End nested class TraceHeaderTableModel.

	/**
	 * XORs each character with i XOR mask[n % mask.length], cycling through the mask: with a
	 * seven-entry mask, character 7 uses mask[0] again. Running the result through again with the
	 * same key and mask gives back the input.
	 */
	private static String mutator(String s, int i, int[] mask) 
	{
		char[] c = s.toCharArray();
		int len = c.length;
		for(int n = 0; n < len; n++) 
		{
			int t = i ^ mask[n % mask.length];
			c[n] = (char)(c[n] ^ t);
		}
		return new String(c);
	}
}
