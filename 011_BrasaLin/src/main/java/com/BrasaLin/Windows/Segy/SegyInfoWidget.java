/*
 * Builds a Swing panel that inspects a Segy file: a format combo, a trace number field and a
 * slider select up to ten consecutive traces, whose 240-byte headers fill one table and whose
 * samples fill another. Events from the Segy listener controller enable the controls, bound the
 * slider and call reloadData, which re-reads the headers from the file, refills the ensemble and
 * broadcasts to this widget's own listeners. The shared ignoreEvents flag keeps the programmatic
 * updates between the field and the slider from re-entering the handlers. Display texts come from
 * XOR-decoded string tables built in static initialisers.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.GridPanel;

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

public class SegyInfoWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener
{
    /**
     * The Segy source whose listener controller this widget joins in the constructor; it supplies
     * the file name, byte order, trace size and trace count.
     */
    protected Segy          segy;
    /**
     * Starts true, so no control event is handled until a Segy notification with a usable file
     * clears it. Each handler also sets it while it changes the other control, so that the
     * resulting event is ignored.
     */
    protected boolean       ignoreEvents = true;
    
    /* GUI elements */
    protected GridPanel         binaryHeaderView = new GridPanel();
    protected GridPanel         ensembleView = new GridPanel();
    protected JTextField        traceField = new JTextField("");
    protected JSlider           traceSlider = new JSlider();
    protected JComboBox<String> formatCombo = new JComboBox<String>();
    /**
     * Kept for the widget's lifetime and set back into binaryHeaderView on each reload, so the
     * data type chosen in the combo survives reloads.
     */
    protected BinaryHeaderTableModel    binaryHeaderModel = new BinaryHeaderTableModel();
    
    /**
     * Receives a broadcast with this widget as sender at the end of each successful reload.
     */
    protected GenericObjectListener  listeners         = new GenericObjectListener();
    public GenericObjectListener getListener() {return listeners;}
    
    /**
     * Reused for every reload; it is cleared and refilled rather than replaced.
     */
    protected Ensemble ensemble = new Ensemble();
    
    /* Display texts, decoded once when the class loads */
    private static final String[] labels;
    
    static {
        // Each part's source is split into segments. The first has the length given in
        // firstLengths, and each later one starts with a char holding its length. Every char is
        // XORed with keys[part] ^ masks[k % 7], so segments from both parts land in one array in
        // order, and later code picks texts by these positions.
        String[] decoded = new String[67];
        int count = 0;
        String[] sources = {"", ""};
        int[] firstLengths = {33, 11};
        int[] keys = {121, 127};
        int[] masks = {98, 36, 22, 21, 50, 103, 65};
        for (int part = 0; part < sources.length; ++part) {
            String source = sources[part];
            int length = firstLengths[part];
            int position = 0;
            while (true) {
                char[] chars = source.substring(position, position + length).toCharArray();
                for (int k = 0; k < chars.length; ++k) {
                    chars[k] = (char) (chars[k] ^ (keys[part] ^ masks[k % 7]));
                }
                decoded[count++] = new String(chars).intern();
                position += length;
                if (position >= source.length()) break;
                /* Each following segment is prefixed by its length */
                length = source.charAt(position);
                ++position;
            }
        }
        labels = decoded;
    }
    
    public 
    SegyInfoWidget(Segy segy)
    {
        // Vertical layout with spacing 3, as for the horizontal combo group below.
        super(Direction.Vertical, 3, null);
        try {
            /* Copy params */
            this.segy = segy;
            // Registers for Segy notifications; handleGenericObjectListener then checks that the
            // sender is this same Segy object.
            this.segy.getListenerController().addListener(this);
            
            /* Create the combo group */
            LinearLayoutWidget comboGroup = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
            comboGroup.addComponent(formatCombo, 0);
            formatCombo.addItem(labels[41]);
            formatCombo.addItem(labels[58]);
            formatCombo.addItem(labels[24]);
            formatCombo.addItem(labels[52]);
            // Index 0 is selected before the item listener is attached, so this choice fires no
            // handler; the next line sets the matching Int type directly.
            formatCombo.setSelectedIndex(0);
            formatCombo.addItemListener(this);
            binaryHeaderModel.setDataType(DataType.Int);
            
            /* Create the trace selection and navigation elements */
            traceField.setMinimumSize(new Dimension(100, 13));
            traceField.addActionListener(this);
            comboGroup.addComponent(traceField, 2);
            comboGroup.addComponent(traceSlider, 10);
            traceSlider.addChangeListener(this);
            
            /* Create the tabs for the help text, the trace headers and the trace samples */
            JTabbedPane metaTab = new JTabbedPane();
            String helpString = buildHelpHtml();
            // The help tab is added only when buildHelpHtml returned more than ten characters. Its
            // failure result is the empty string, so a failed build leaves this tab out.
            if (helpString.length() > 10) {
                JEditorPane helpView = new JEditorPane();
                helpView.setContentType(labels[50]);
                helpView.setEditable(false);
                helpView.setText(helpString);
                metaTab.addTab(labels[57], new JScrollPane(helpView));
            }
            // The table views are created empty; their models are set only by reloadData.
            metaTab.addTab(labels[48], binaryHeaderView);
            metaTab.addTab(labels[29], ensembleView);
            this.addComponent(metaTab, 10);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /**
     *  Creates a single entry for the help HTML.
     * 
     * @param header
     * @param body
     * @param units
     * @return the formatted entry, or an empty string on failure
     */
    protected String
    formatEntry(String header, String body, String units)
    {
        // Wraps header, body and units between fixed texts from the label table. Any exception in
        // the concatenation is reported and yields an empty entry.
        try {return labels[42] + header + labels[63] + body + labels[38] + units + labels[6];}
        catch (Exception e) {ExceptionMonitor.add(e);}
        return "";
    }
    
    /**
     *  Builds the HTML text for the help tab.
     * 
     * @return the help text, or an empty string on failure
     */
    protected String
    buildHelpHtml()
    {
        try {
            // Concatenates a fixed opening, eighteen formatEntry rows and a fixed closing, all
            // taken from the decoded label table.
            String htmlText = labels[66];
            htmlText += labels[60];
            htmlText += labels[17];
            htmlText += labels[47];
            
            htmlText += labels[0];
            
            htmlText += labels[32];
            htmlText += labels[1];
            
            htmlText += labels[30];
            htmlText += labels[18];
            
            htmlText += labels[2];
            htmlText += labels[8];
            
            htmlText += labels[16];
            htmlText += labels[10];
            
            htmlText += labels[64];
            htmlText += labels[7];
            htmlText += labels[59];
            htmlText += labels[45];
            
            
            htmlText += formatEntry(labels[39], labels[31], labels[3]);
            htmlText += formatEntry(labels[33], labels[43], labels[15]);
            htmlText += formatEntry(labels[4], labels[19], labels[51]);
            htmlText += formatEntry(labels[4], labels[22], labels[51]);
            htmlText += formatEntry(labels[4], labels[37], labels[51]);
            htmlText += formatEntry(labels[4], labels[36], labels[12]);
            htmlText += formatEntry(labels[4], labels[13], labels[21]);
            htmlText += formatEntry(labels[4], labels[28], labels[26]);
            htmlText += formatEntry(labels[4], labels[11], labels[9]);
            htmlText += formatEntry(labels[44], labels[5], labels[51]);
            htmlText += formatEntry(labels[34], labels[23], labels[51]);
            htmlText += formatEntry(labels[34], labels[54], labels[51]);
            htmlText += formatEntry(labels[34], labels[65], labels[51]);
            htmlText += formatEntry(labels[34], labels[62], labels[49]);
            htmlText += formatEntry(labels[34], labels[55], labels[14]);
            htmlText += formatEntry(labels[34], labels[27], labels[20]);
            htmlText += formatEntry(labels[34], labels[35], labels[56]);
            htmlText += formatEntry(labels[34], labels[25], labels[53]);
            
            htmlText += labels[61];
            htmlText += labels[46];
            htmlText += labels[40];
            
            return htmlText;
            
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return "";
    }
    
    /**
     *  Retrieves the header bytes of the first loaded trace.
     * 
     * @return the 240 header bytes
     */
    public byte[]
    getBinaryHeader()
    {
        // Returns the model's own array, not a copy, so a later loadTraces overwrites what an
        // earlier caller holds.
        return binaryHeaderModel.getFirstTraceBytes();
    }
    
    /**
     *  Retrieves the zero-based index of the trace entered in the trace field.
     * 
     * @return the trace index, or 0 if the field cannot be parsed
     */
    public int
    getTraceIndex()
    {
        // The field shows a one-based number, so "5" gives index 4. Text that does not parse is
        // reported and gives 0.
        try {return Integer.parseInt(traceField.getText()) - 1;}
        catch (Exception e) {ExceptionMonitor.add(e);}
        return 0;
    }
    
    /**
     *  Reloads the data.
     */
    protected void
    reloadData()
    {
        try {
            // Shows an empty table first, so an early return or a failure below leaves no stale
            // rows visible.
            this.binaryHeaderView.getTable().setModel(new DefaultTableModel());
            if (segy.isFileOK() == false) return;
            // Despite its name this value is zero-based: the field text minus one, so field "5"
            // gives 4.
            int oneBasedIndex = Integer.parseInt(traceField.getText()) - 1;
            int bytes = segy.bytesPerTrace();
            // Headers are read straight from the file, using the byte order of the Segy binary
            // header.
            binaryHeaderModel.loadTraces(segy.fileName(), oneBasedIndex, segy.binaryHeader().b, bytes);
            this.binaryHeaderView.getTable().setModel(binaryHeaderModel);
            
            try {
                // Failures while filling the ensemble are swallowed here, so the header table and
                // the broadcast below still happen.
                ensemble.clearTraces(false);
                // Requests ten traces from the same start index as the header table, so the two
                // tabs show matching trace ranges.
                segy.populateEnsemble(ensemble, oneBasedIndex, 10, true, true);
                ensembleView.getTable().setModel(new EnsembleTableModel(oneBasedIndex, ensemble));
            } catch (Exception e) {}
            
            // Sent only when the reload got this far without an exception.
            this.listeners.broadcast(this, null);
            
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /**
     *  Reacts to a change in the trace slider.
     */
    @Override
    public void 
    stateChanged(ChangeEvent e)
    {
        try {
            // Skips events caused by the widget's own setValue calls and those before the first
            // usable Segy notification.
            if (ignoreEvents == true) return;
            ignoreEvents = true;
            // The slider holds a zero-based index, so slider value 4 writes "5", which reloadData
            // turns back into index 4.
            traceField.setText(Integer.toString(1 + traceSlider.getValue()));
            reloadData();
            // The flag is cleared only when the reload returned without an exception.
            ignoreEvents = false;
        } catch (Exception exc) {ExceptionMonitor.add(exc);}
    }
    
    /** 
     *  Reacts to changes in the combo box.
     */
    @Override
    public void 
    itemStateChanged(ItemEvent e)
    {
        try {
            if (ignoreEvents == true) return;
            /* Adjust */
            if (formatCombo.getSelectedIndex() == 0) binaryHeaderModel.setDataType(DataType.Int);
            if (formatCombo.getSelectedIndex() == 1) binaryHeaderModel.setDataType(DataType.Short);
            if (formatCombo.getSelectedIndex() == 2) binaryHeaderModel.setDataType(DataType.Float);
            if (formatCombo.getSelectedIndex() == 3) binaryHeaderModel.setDataType(DataType.FloatIBM);
        } catch (Exception exc) {ExceptionMonitor.add(exc);}
    }
    
    /**
     *  Reacts to a change in the trace field.
     */
    @Override
    public void 
    actionPerformed(ActionEvent e)
    {
        try {
            if (ignoreEvents == true) return;
            ignoreEvents = true;
            // Field "5" gives 4; the value is clamped at 0 only for the slider. reloadData
            // re-parses the raw text, so field "0" passes -1 to loadTraces, which skips that
            // negative position.
            int oneBasedIndex = Integer.parseInt(traceField.getText()) - 1;
            oneBasedIndex = Math.max(oneBasedIndex, 0);
            // This fires stateChanged, which returns early because ignoreEvents is already true.
            traceSlider.setValue(oneBasedIndex);
            reloadData();
            ignoreEvents = false;
        } catch (Exception exc) {ExceptionMonitor.add(exc);}
    }
    
    /**
     *  Reacts to triggers from the Segy component.
     */
    @Override
    public void 
    handleGenericObjectListener(Object receiver, Object info)
    {
        try {
            // Notifications from any other sender are ignored.
            if (receiver != segy) return;
            // Raised before the checks. If the file is not usable, the return below leaves it
            // raised, so the controls stay inert until a later notification finds a usable file.
            ignoreEvents = true;
            formatCombo.setEnabled(segy.isFileOK());
            traceSlider.setEnabled(segy.isFileOK());
            traceField.setEnabled(segy.isFileOK());
            if (segy.isFileOK() == false) return;
            
            int traces = (int) segy.traceCount();
            // Keeps eight traces in view: with 100 traces a slider at 95 is moved to 92 and the
            // field is set to "92". Fewer than eight traces clamp the value to 0.
            if (traceSlider.getValue() > (traces - 8)) {
                int value = traces - 8;
                value = Math.max(value, 0);
                traceSlider.setValue(value);
                traceField.setText(Integer.toString(value));
            }
            // The maximum is set after the value check; with 100 traces it becomes 92.
            traceSlider.setMaximum(traces - 8);
            reloadData();
            // Only a usable file with a finished reload reaches this point and enables control
            // events.
            ignoreEvents = false;
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Ensemble table model class                                          //
    /////////////////////////////////////////////////////////////////////////
    public class
    EnsembleTableModel extends AbstractTableModel
    {
        /**
         * Shared with the widget and refilled on each reload.
         */
        protected Ensemble ensemble;
        /**
         * Zero-based index of the first trace, used only to number the column headers.
         */
        protected int firstTrace;
        
        /* Display texts, decoded once when the class loads */
        private static final String[] cellTexts;
        
        static {
            // Same segment decoding as the widget's label table, with one fixed key of 68 and its
            // own masks, giving two texts.
            String[] decoded = new String[2];
            int count = 0;
            String source = "";
            int[] masks = {80, 98, 60, 110, 54, 55, 60};
            int length = 5;
            int position = 0;
            while (true) {
                char[] chars = source.substring(position, position + length).toCharArray();
                for (int k = 0; k < chars.length; ++k) {
                    chars[k] = (char) (chars[k] ^ (68 ^ masks[k % 7]));
                }
                decoded[count++] = new String(chars).intern();
                position += length;
                if (position >= source.length()) break;
                /* Each following segment is prefixed by its length */
                length = source.charAt(position);
                ++position;
            }
            cellTexts = decoded;
        }
        
        public 
        EnsembleTableModel(int firstTraceIndex, Ensemble ensemble)
        {
            super();
            this.ensemble = ensemble;
            this.firstTrace = firstTraceIndex;
        }

        @Override 
        public String getColumnName(int column)
        {
            try {
                // Column 0 is the sample-row column and gets a one-space header.
                if (column < 1) return " ";
                // With firstTrace 4, column 1 is titled "5", so headers show one-based trace
                // numbers.
                return Integer.toString(column + firstTrace);
            } catch (Exception e) {ExceptionMonitor.add(e);}
            return cellTexts[1];
        }
        
        @Override 
        public int getRowCount()
        {   
            try {
                // A null or empty ensemble gives an empty table.
                if (ensemble == null) return 0;
                if (ensemble.traceCount() < 1) return 0;
                // The row count is the sample count of the first trace; other traces are assumed
                // to have the same length.
                return ensemble.trace(0).data().length();
            } catch (Exception e) {e.printStackTrace();}
            return 0;
        }
        
        @Override 
        public int getColumnCount()
        {
            try {
                if (ensemble == null) return 0;
                if (ensemble.traceCount() < 1) return 0;
                // One index column plus one column per ensemble trace.
                return 1 + ensemble.traceCount();
            } catch (Exception e) {e.printStackTrace();}
            return 0;
        }
        
        @Override
        public Object getValueAt(int row, int column)
        {
            try {
                if (ensemble == null) return cellTexts[0];
                if (ensemble.traceCount() < 1) return cellTexts[0];
                // Column c shows trace c-1, row r its sample r as text.
                if (column >= 1) return ensemble.trace(column - 1).data().getStringValue(row);
                // Column 0 shows the zero-based sample row.
                return Integer.toString(row);
            } catch (Exception e) {ExceptionMonitor.add(e);}
            return cellTexts[0];
        }
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Binary header table model class                                     //
    /////////////////////////////////////////////////////////////////////////
    public class
    BinaryHeaderTableModel extends AbstractTableModel
    {
        /**
         * Column titles for up to ten header columns; slots past traceCount keep older values but
         * are not shown.
         */
        protected ArrayList<String> traceLabels = new ArrayList<String>();
        /**
         * Ten 240-byte buffers created once and overwritten by each load; traceCount says how many
         * hold current data.
         */
        protected ArrayList<ByteBuffer> traceBuffers = new ArrayList<ByteBuffer>();
        protected DataType dataType = DataType.Int;
        protected int traceCount = 0;
        /**
         * Scratch buffer for one header read from the file.
         */
        protected byte[] headerBuffer = new byte[240];
        /**
         * Copy of the first header read in the latest load; it keeps its old contents when a load
         * reads no headers.
         */
        protected byte[] firstTraceBytes = new byte[240];
        /**
         * Row labels for two-byte values; the list below holds four-byte labels.
         */
        protected ArrayList<String> shortByteLabels = new ArrayList<String>();
        protected ArrayList<String> floatByteLabels = new ArrayList<String>();
        
        /* Display texts, decoded once when the class loads */
        private static final String[] tableTexts;
        
        static {
            // Same two-part segment decoding as the widget's label table, giving eight texts used
            // for titles, row formats and fallback cells.
            String[] decoded = new String[8];
            int count = 0;
            String[] sources = {"", ""};
            int[] firstLengths = {7, 8};
            int[] keys = {15, 106};
            int[] masks = {120, 89, 50, 123, 26, 102, 76};
            for (int part = 0; part < sources.length; ++part) {
                String source = sources[part];
                int length = firstLengths[part];
                int position = 0;
                while (true) {
                    char[] chars = source.substring(position, position + length).toCharArray();
                    for (int k = 0; k < chars.length; ++k) {
                        chars[k] = (char) (chars[k] ^ (keys[part] ^ masks[k % 7]));
                    }
                    decoded[count++] = new String(chars).intern();
                    position += length;
                    if (position >= source.length()) break;
                    /* Each following segment is prefixed by its length */
                    length = source.charAt(position);
                    ++position;
                }
            }
            tableTexts = decoded;
        }
        
        public
        BinaryHeaderTableModel()
        {
            super();
            try {
                // Ten slots match the ten traces each loadTraces call tries to read.
                for (int i = 0; i < 10; ++i) {
                    traceLabels.add(tableTexts[0]);
                    traceBuffers.add(ByteBuffer.allocate(240));
                }
                for (int i = 1; i <= 240; ++i) {
                    // For i = 1 these format (1, 2) and (1, 4): the one-based first and last byte
                    // of a two- or four-byte value starting at row i-1.
                    shortByteLabels.add(String.format(tableTexts[5], i, 1 + i));
                    floatByteLabels.add(String.format(tableTexts[2], i, 3 + i));
                }
            } catch (Exception e) {ExceptionMonitor.add(e);}
        }
        
        /**
         *  Clears the list of traces.
         */
        public void
        resetColumns()
        {
            try {
                // Only hides the trace columns; the buffers keep their bytes.
                traceCount = 0;
                fireTableStructureChanged();
            } catch (Exception e) {ExceptionMonitor.add(e);}
        }
        
        /**
         *  Changes the data type.
         * 
         * @param type
         */
        public void
        setDataType(DataType type)
        {
            try {
                this.dataType = type;
                fireTableStructureChanged();
            } catch (Exception e) {ExceptionMonitor.add(e);}
        }
        
        /**
         *  Reads the headers of up to ten traces starting at the given trace index.
         * 
         * @param fileName
         * @param firstOneBasedTrace
         * @param endian
         * @param bytesPerTrace
         */
        public void
        loadTraces(String fileName, int firstOneBasedTrace, ByteOrder endian, int bytesPerTrace)
        {
            try {
                /* Open the file */
                traceCount = 0;
                RandomAccessFile aFile = new RandomAccessFile(fileName, "");
                if (aFile.length() < 3600) {aFile.close(); return;}
                long length = aFile.length();
                
                /* Read the traces */
                for (int i = firstOneBasedTrace; i < (firstOneBasedTrace + 10); ++i) {
                    long bytesToSeek = 3600 + ((long) i * bytesPerTrace);
                    // Negative indices give offsets before the 3600-byte file header and are
                    // skipped.
                    if (bytesToSeek < 3600) continue;
                    // Positions at or past the end of the file are skipped, so near the end fewer
                    // than ten columns appear.
                    if (bytesToSeek >= length) continue;
                    aFile.seek(bytesToSeek);
                    // A short read skips the trace without filling a slot, so columns stay packed
                    // left and labels keep the real trace numbers.
                    if (aFile.read(headerBuffer, 0, 240) != 240) continue;
                    // traceCount is at most 9 here because the loop runs at most ten times.
                    ByteBuffer aBuffer = this.traceBuffers.get(traceCount);
                    aBuffer.rewind();
                    aBuffer.put(headerBuffer);
                    // The byte order is set per buffer and used by the absolute getShort, getInt
                    // and getFloat calls in getValueAt.
                    aBuffer.order(endian);
                    // Column titles are one-based trace numbers: index 2 shows "3".
                    this.traceLabels.set(traceCount, Integer.toString(i + 1));
                    if (traceCount == 0) {
                        System.arraycopy(headerBuffer, 0, firstTraceBytes, 0, 240);
                    }
                    ++traceCount;
                }
                aFile.close();
                
                /* Update the widget */
                fireTableStructureChanged();
                
            } catch (Exception e) {ExceptionMonitor.add(e);}
        }
        
        /**
         *  Retrieves the first trace header.
         * 
         * @return the 240 header bytes
         */
        public byte[]
        getFirstTraceBytes()
        {return this.firstTraceBytes;}
        
        @Override 
        public String 
        getColumnName(int column)
        {
            try {
                // Column 0 holds the byte-range labels; column c shows the label of loaded trace
                // c-1.
                if (column == 0) return tableTexts[7];
                return this.traceLabels.get(column - 1);
            } catch (Exception e) {ExceptionMonitor.add(e);}
            return tableTexts[4];
        }
        
        @Override 
        public int 
        getRowCount()
        {
            // Each row starts at byte offset equal to its index, so rows overlap. Two-byte values
            // fit at offsets 0 to 238, giving 239 rows, and four-byte values at 0 to 236, giving
            // 237 rows.
            if (dataType == DataType.Short) return 239;
            return 237;
        }
        
        /**
         * One label column plus one per header read in the latest load.
         */
        @Override
        public int 
        getColumnCount()
        {return (1 + traceCount);}
        
        @Override
        public Object 
        getValueAt(int rowIndex, int columnIndex)
        {
            try {
                // The label list follows the width: two-byte labels for Short, four-byte labels
                // for every other type.
                if (columnIndex == 0) {
                    if (dataType == DataType.Short) return this.shortByteLabels.get(rowIndex);
                    return this.floatByteLabels.get(rowIndex);
                }
                int traceColumn = (columnIndex - 1);
                // Columns outside the loaded traces show a fixed fallback text.
                if ((traceColumn >= 0) && (traceColumn < traceCount)) {
                    ByteBuffer aBuffer = traceBuffers.get(traceColumn);
                    if (dataType == DataType.Short) return Integer.toString(aBuffer.getShort(rowIndex));
                    if (dataType == DataType.Int) return Integer.toString(aBuffer.getInt(rowIndex));
                    if (dataType == DataType.Float) return Float.toString(aBuffer.getFloat(rowIndex));
                    if (dataType == DataType.Long) return Long.toString(aBuffer.getLong(rowIndex));
                    // IBM floats are read from the backing array at the row offset, not through
                    // the buffer's byte order.
                    if (dataType == DataType.FloatIBM) {
                        byte[] bytes = aBuffer.array();
                        float fValue = Tools_ByteArray.extractFloatUsingIBM(bytes, rowIndex);
                        return Float.toString(fValue);
                    }
                    // Any other data type shows a fixed placeholder, and any read failure returns
                    // the text below.
                    return tableTexts[6];
                }
                return tableTexts[1];
            } catch (Exception e) {ExceptionMonitor.add(e);}
            return tableTexts[3];
        }       
    }

}
