/*
 * Shows the structure of a JavaSeis dataset chosen with a path selector, spread over summary,
 * axis, trace-property and raw-header tables. When the selector reports a new path through
 * handleGenericObjectListener, updateFromFile opens the dataset with Seisio, fills the dimension,
 * axis and trace-property tables, and refills the three axis combo boxes. reloadRawHeader then
 * reads the selected combo indices and loads raw trace headers through a JavaSeisWrapper, but only
 * for five-dimensional data. The shared updating flag keeps combo events raised during refilling
 * from starting header reloads too early. Labels and tab titles come from a static string table
 * built once when the class loads.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableDataModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationTab;
import com.BrasaLin.Windows.Shared.PathSelector;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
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
 * This class displays the information for a JavaSeis dataset
 *
 */
public class JavaSeisInfoTabs extends JTabbedPane implements
    ItemListener,
    GenericObjectListener.Listener,
    ApplicationTab
{
    // *****************************************************************************
    // string table
    // *****************************************************************************

    private static final String[] strings;

    /**
     * Builds the label string table once, before any instance field that reads strings is set up.
     */
    static
    {
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = 6;

        // Stores 123 as the class decode key; getDecodeOffset reads this value later.
        setDecodeKey(123);

        int pos = -1;
        int key = 56;
        boolean lastBlock = false;

        // Each pass takes one segment, transforms it, and appends it to decoded. Passes continue
        // until the second block is used up.
        while (true)
        {
            pos++;
            // pos is incremented at the top of each pass, so the first segment starts at index 0
            // and each later one starts just after its length character.
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();

            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                // The mask cycles through seven values by character position within the segment
                // and is combined with the block key before the XOR.
                switch (i % 7)
                {
                    case 0:  mask = 8;   break;
                    case 1:  mask = 10;  break;
                    case 2:  mask = 13;  break;
                    case 3:  mask = 11;  break;
                    case 4:  mask = 57;  break;
                    case 5:  mask = 117; break;
                    default: mask = 55;  break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }

            // Strings are stored in the order they are produced, so each fixed index used by the
            // getters and labels depends on segment order.
            decoded[count++] = new String(chars).intern();

            // each following segment starts with its length
            pos += segmentLength;
            if (pos < dataLength)
            {
                // The character that follows a segment holds the length of the next segment.
                segmentLength = data.charAt(pos);
                continue;
            }

            // Stops after the second block. Otherwise the loop switches to the second block's
            // data, starting length and key.
            if (lastBlock) break;

            // the second block is decoded with another key
            data = "";
            dataLength = "".length();
            segmentLength = 9;
            pos = -1;
            key = 103;
            lastBlock = true;
        }

        strings = decoded;
    }

    /**
     * The title, description and help topic all come from fixed slots in the string table.
     */
    @Override
    public String getTitle() { return strings[18]; }

    @Override
    public String getDescription         ( ) { return strings[31]; } 

    @Override
    public String getHelpTopic           ( ) { return strings[12]; } 

    @Override
    public boolean isClosable            ( ) { return true; }

    // *****************************************************************************
    // members
    // *****************************************************************************

    protected PathSelector fileSelector;

    /**
     * Each table gets a new model on every update, and the JTable instances are reused for the
     * life of the panel.
     */
    protected JTable tracePropertiesTable = new JTable();

    protected JTable dimensionTable = new JTable();

    protected JTable axisTable = new JTable();

    protected JTable rawHeaderTable = new JTable();

    /**
     * The axis labels start with placeholder text and are replaced by the dataset's axis labels
     * once a file with enough dimensions is loaded.
     */
    protected JLabel axis4Label = new JLabel(strings[35], SwingConstants.RIGHT);

    protected JLabel axis3Label = new JLabel(strings[10], SwingConstants.RIGHT);

    protected JLabel axis2Label = new JLabel(strings[10], SwingConstants.RIGHT);

    protected JComboBox<String> axis4Combo = new JComboBox<String>();

    protected JComboBox<String> axis3Combo = new JComboBox<String>();

    protected JComboBox<String> axis2Combo = new JComboBox<String>();

    /**
     * This one wrapper is reused for every raw-header reload and is pointed at the current path
     * each time.
     */
    protected JavaSeisWrapper seisWrapper = new JavaSeisWrapper();

    /**
     * Starts true so that item events fired while the combos are built and wired cannot trigger a
     * header reload before any file is loaded.
     */
    protected boolean updating = true;
    
    // *****************************************************************************
    // constructor
    // *****************************************************************************

    public JavaSeisInfoTabs()
    {
        // Any failure while building the interface goes to ExceptionMonitor instead of propagating
        // out of the constructor.
        try
        {
            addTab(strings[16], createMainPanel());
        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    // *****************************************************************************
    // create GUI
    // *****************************************************************************

    protected JComponent createMainPanel()
    {
        try
        {
            // The left side stacks the file selector above inner tabs for the summary and trace
            // properties. The right side holds the axis selectors and the raw header table.
            JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(0, null);
            mainPanel.setLeftComponent(leftPanel);

            // Passing this registers the panel as the selector's listener, and
            // handleGenericObjectListener matches events against this field.
            fileSelector = new PathSelector(true, false, 0, strings[13], this);
            leftPanel.addComponent(fileSelector, 0);

            JTabbedPane tabs = new JTabbedPane();
            leftPanel.addComponent(tabs, 10);

            tabs.addTab(strings[8], createSummaryPanel());
            tabs.addTab(strings[5], new JScrollPane(tracePropertiesTable));

            mainPanel.setRightComponent(createAxisPanel());

            return mainPanel;
        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }

        // Reached only when building the panel failed and the exception was already reported.
        return null;
    }

    // *****************************************************************************
    // axis panel
    // *****************************************************************************

    protected JComponent createAxisPanel()
    {
        try
        {
            // Puts one horizontal row of three titled groups (a label and a combo each, for axes
            // 4, 3 and 2) above the raw header table.
            LinearLayoutWidget pan1 = LinearLayoutWidget.vert(5, null);

        LinearLayoutWidget pan2 = pan1.createHorizontal(3, null, 0);
        LinearLayoutWidget pan3 = pan2.createHorizontal(3, strings[29], 10);
        pan3.addComponent(axis4Label, 0);
        pan3.addComponent(axis4Combo, 4);

        pan3 = pan2.createHorizontal(3, strings[6], 10);
        pan3.addComponent(axis3Label, 0);
        pan3.addComponent(axis3Combo, 4);

        pan3 = pan2.createHorizontal(3, strings[33], 10);
        pan3.addComponent(axis2Label, 0);
        pan3.addComponent(axis2Combo, 4);

            pan1.addComponent(new JScrollPane(rawHeaderTable), 10);

            // Listeners are attached only after the combos are placed, and this one handler serves
            // all three combos.
            axis4Combo.addItemListener(this);
            axis3Combo.addItemListener(this);
            axis2Combo.addItemListener(this);
            
            return pan1;
        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }

        return null;
    }

    // *****************************************************************************
    // summary panel
    // *****************************************************************************

    protected JComponent createSummaryPanel()
    {
        try
        {
        // Stacks the dimension table above the axis table.
        LinearLayoutWidget pan1 = LinearLayoutWidget.vert(5, null);

        pan1.addComponent(new JScrollPane(dimensionTable), 10);

        pan1.addComponent(new JScrollPane(axisTable), 10);
        
            return pan1;
        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }

        return null;
    }

    // *****************************************************************************
    // update
    // *****************************************************************************

    protected void updateFromFile()
    {
        try
        {
            // Only the dimension table is cleared here. The other tables keep their models until
            // they are rebuilt further down.
            clearSummary();
            
            //-- check compatibility --

            if (!Seisio.isJavaSeis(fileSelector.getPath())) return;

        // The path is read again rather than cached, so the dataset opened is whatever the
        // selector holds at this moment.
        Seisio seisio = new Seisio(fileSelector.getPath());
        seisio.open("");

        GridDefinition gridDef = seisio.getGridDefinition();
        DataDefinition dataDef = seisio.getDataDefinition();

        long dimensions = gridDef.getNumDimensions();

        //-------- dimension table

        Table_Abstract table = new Table_Memory();
        
        int nameCol  = table.column_append(strings[11], DataType.Text);
        int valueCol = table.column_append(strings[19], DataType.Text);

        int row;

        // The volumes-per-hypercube row appears only from four dimensions up, so a 3D dataset
        // gives seven rows and a 4D one gives eight.
        if (dimensions >= 4)
        {
            row = table.row_increment();
            table.putString(row, nameCol,  strings[7]);
            table.putString(row, valueCol, Long.toString(gridDef.getNumVolumesPerHypercube  ()));
        }

        row = table.row_increment();
        table.putString(row, nameCol,  strings[25]);
        table.putString(row, valueCol, Long.toString(gridDef.getNumFramesPerVolume     ()));

        row = table.row_increment();
        table.putString(row, nameCol,  strings[34]);
        table.putString(row, valueCol, Long.toString(gridDef.getNumTracesPerFrame      ()));

        row = table.row_increment();
        table.putString(row, nameCol,  strings[36]);
        table.putString(row, valueCol, Long.toString(gridDef.getNumSamplesPerTrace     ()));

        row = table.row_increment();
        table.putString(row, nameCol,  strings[15]);
        table.putString(row, valueCol, Long.toString(gridDef.getNumDimensions          ()));

        row = table.row_increment();
        table.putString(row, nameCol,  strings[39]);
        table.putString(row, valueCol, dataDef.getByteOrderString());

        row = table.row_increment();
        table.putString(row, nameCol,  strings[28]);
        table.putString(row, valueCol, dataDef.getDataTypeString ());

        row = table.row_increment();
        table.putString(row, nameCol,  strings[3]);
        table.putString(row, valueCol, dataDef.getTraceFormatString());

        dimensionTable.setModel(new TableDataModel(table));

        //-------- axis table
        
        table = new Table_Memory();
        
        nameCol = table.column_append(strings[26], DataType.Text);
        // One text column per dimension, named with a fixed prefix plus the axis index. A 3D
        // dataset gets the name column plus columns 0, 1 and 2.
        int[] axisCols = new int[(int)dimensions];
        for (int i=0; i<(int)dimensions; i++) axisCols[i] = table.column_append(strings[4] + Integer.toString(i), DataType.Text);

        // Each row below lists one axis attribute across all dimensions: domain, label, units,
        // length, logical delta and origin, then physical delta and origin.
        row = table.row_increment();
        table.putString(row, nameCol, strings[24]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], gridDef.getAxisDomainString (i));

        row = table.row_increment();
        table.putString(row, nameCol, strings[17]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], gridDef.getAxisLabelString (i));

        row = table.row_increment();
        table.putString(row, nameCol, strings[40]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], gridDef.getAxisUnitsString (i));

        row = table.row_increment();
        table.putString(row, nameCol, strings[1]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], Long  .toString(gridDef.getAxisLength          (i)));

        row = table.row_increment();
        table.putString(row, nameCol, strings[14]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], Long  .toString(gridDef.getAxisLogicalDelta    (i)));

        row = table.row_increment();
        table.putString(row, nameCol, strings[20]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], Long  .toString(gridDef.getAxisLogicalOrigin   (i)));

        row = table.row_increment();
        table.putString(row, nameCol, strings[30]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], Double.toString(gridDef.getAxisPhysicalDelta   (i)));

        row = table.row_increment();
        table.putString(row, nameCol, strings[27]);
        for (int i=0; i<(int)dimensions; i++) table.putString(row, axisCols[i], Double.toString(gridDef.getAxisPhysicalOrigin  (i)));

        axisTable.setModel(new TableDataModel(table));

        //-------- axis lists
        
        updating = true;

        axis4Combo.removeAllItems();
        axis3Combo.removeAllItems();
        axis2Combo.removeAllItems();

        // Axis index 4 exists only for five or more dimensions, index 3 for four or more and index
        // 2 for three or more. When an axis is missing, its combo is disabled and left empty.
        if (dimensions < 5)
        {
            axis4Label.setText(strings[22]);
        axis4Combo.   setEnabled  (false);
        }
        else
        {
            AxisDefinition ax = gridDef.getAxis(4);

            for (long i=0; i<ax.getLength(); i++)
            {
                // Each entry is origin plus i times delta. For example, logical origin 1, delta 2
                // and length 3 give entries 1, 3 and 5. The physical value is computed the same
                // way from its own origin and delta.
                long l = ax.getLogicalOrigin () + i * ax.getLogicalDelta ();
                double d = ax.getPhysicalOrigin() + i * ax.getPhysicalDelta();

                // The logical value is cast to int and the physical value to float before they are
                // formatted into the entry text.
                axis4Combo.addItem(String.format(strings[32], (int)l, (float)d));
            }

            // Selecting the first entry gives reloadRawHeader a valid index to read, because its
            // event is ignored while updating is true.
            axis4Combo.setSelectedIndex(0);
            axis4Label.setText(gridDef.getAxisLabelString(4));

            axis4Combo.setEnabled(true);
        }

        if (dimensions < 4)
        {
            axis3Label.setText(strings[9]);
        axis3Combo.   setEnabled  (false);
        }
        else
        {
            AxisDefinition ax = gridDef.getAxis(3);

            for (long i=0; i<ax.getLength(); i++)
            {
                long l = ax.getLogicalOrigin () + i * ax.getLogicalDelta ();
                double d = ax.getPhysicalOrigin() + i * ax.getPhysicalDelta();

                axis3Combo.addItem(String.format(strings[37], (int)l, (float)d));
            }

            axis3Combo.setSelectedIndex(0);
            axis3Label.setText(gridDef.getAxisLabelString(3));

            axis3Combo.setEnabled(true);
        }

        if (dimensions < 3)
        {
            axis2Label.setText(strings[9]);
        axis2Combo.   setEnabled  (false);
        }
        else
        {
            AxisDefinition ax = gridDef.getAxis(2);

            for (long i=0; i<ax.getLength(); i++)
            {
                long l = ax.getLogicalOrigin () + i * ax.getLogicalDelta ();
                double d = ax.getPhysicalOrigin() + i * ax.getPhysicalDelta();

                axis2Combo.addItem(String.format(strings[37], (int)l, (float)d));
            }

            axis2Combo.setSelectedIndex(0);
            axis2Label.setText(gridDef.getAxisLabelString(2));

            axis2Combo.setEnabled(true);
        }
        
        // From here on, user changes to any combo trigger reloadRawHeader.
        updating = false;

        //-------- trace properties table
        
        TraceProperties traceProps = seisio.getTraceProperties();
        
        // One row is written per property description, filling five text columns in order: count,
        // description, format, label and byte offset.
        PropertyDescription[] props = traceProps.getTraceProperties();

        table = new Table_Memory();

        nameCol   = table.column_append(strings[38],  DataType.Text);
        valueCol  = table.column_append(strings[23],   DataType.Text);
        int formatCol = table.column_append(strings[21],   DataType.Text);
        int labelCol  = table.column_append(strings[2],    DataType.Text);
        int offsetCol = table.column_append(strings[0],  DataType.Text);
        
        for (int i=0; i<props.length; i++)
        {
            row = table.row_increment();

            // The count and offset are written with putInt even though every column was declared
            // as text.
            table.putInt    (row, nameCol,   props[i].getCount      ());
            table.putString (row, valueCol,  props[i].getDescription());
            table.putString (row, formatCol, props[i].getFormatString());
            table.putString (row, labelCol,  props[i].getLabel      ());
            table.putInt    (row, offsetCol, props[i].getOffset     ());
        }

        tracePropertiesTable.setModel(new TableDataModel(table));

        // Reached only when every step above succeeded.
        seisio.close         ();

        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    // *****************************************************************************
    // reload raw header
    // *****************************************************************************
    
    protected void reloadRawHeader()
    {
        try
        {
        // Emptied first so the table stays blank when the path is not usable or the data is not
        // five-dimensional.
        rawHeaderTable.setModel(new DefaultTableModel());

        seisWrapper.setJavaSeisPath(fileSelector.getPath());
        if (!seisWrapper.valid()) return;

        // Headers load only for exactly five dimensions, where all three combos are filled and
        // enabled.
        if (seisWrapper.numDimensions() == 5)
        {
            // The combo indices map to positions along axes 4, 3 and 2, which become the cube,
            // volume and frame passed to the wrapper.
            int cube   = axis4Combo.getSelectedIndex();
            int volume = axis3Combo.getSelectedIndex();
            int frame  = axis2Combo.getSelectedIndex();

            seisWrapper.load_Cube_Volume_Frame(cube, volume, frame);

            rawHeaderTable.setModel(new TableDataModel(seisWrapper.rawHeaderTable()));
        }

        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    // *****************************************************************************
    // events
    // *****************************************************************************

    @Override
    public void itemStateChanged (ItemEvent event)
    {
        try
        {
        // Ignores events raised while updateFromFile refills the combos or before the first file
        // is loaded.
        if (updating) return;

        reloadRawHeader();

        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    // *****************************************************************************
    // support functions
    // *****************************************************************************

    protected void clearSummary()
    {
        try
        {
        // Replaces the model with an empty DefaultTableModel, which removes all rows and columns.
        dimensionTable.setModel(new DefaultTableModel());

        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    // *********************************************************************
    // handle generic object listener events
    // *********************************************************************

    public void handleGenericObjectListener(Object source, Object e)
    {
        try
        {
        // Only path changes from this panel's own selector cause a reload.
        if (source != fileSelector) return;
        
        // Must run first, because it refills the combos and clears updating before reloadRawHeader
        // reads their selected indices.
        updateFromFile  ();
        reloadRawHeader ();
        }
        
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Set by the static initializer to 123 and read only by the accessors below.
     */
    private static int decodeKey;
    
    public static void setDecodeKey(int i) { decodeKey = i; }
    
    public static int getDecodeKey() { return decodeKey; }
    
    /**
     * Returns 104 when the decode key is zero and 0 otherwise. Once the static initializer has
     * run, the key is 123, so this returns 0.
     */
    public static int getDecodeOffset()
    {
        if (getDecodeKey() == 0) return 104;
        else return 0;
    }

}
