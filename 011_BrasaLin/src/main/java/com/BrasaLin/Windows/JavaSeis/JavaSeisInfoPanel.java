/*
 * Shows the layout and headers of a JavaSeis dataset picked through a path selector, as a tabbed
 * panel that acts as an application frame component. When the selector reports a change,
 * loadSeisFile opens the dataset with Seisio and fills the grid, axis and trace-property tables,
 * plus one combo box for each of axes 2 to 4. updateRawHeaders then loads the raw trace headers
 * for the selected cube, volume and frame through a JavaSeisWrapper. Later combo changes reload
 * only the raw headers, and the shared updating flag keeps them from doing so while loadSeisFile
 * is refilling the combos. A static initializer builds the label table used for every visible
 * caption.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.ProjectTableModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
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
import javax.swing.table.DefaultTableModel;

import org.javaseis.grid.GridDefinition;
import org.javaseis.io.Seisio;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;

/**
 * Panel class. It implements ItemListener for the three dimension combos and
 * GenericObjectListener.Listener so the path selector can notify it.
 */
public class JavaSeisInfoPanel
    extends JTabbedPane
    implements ItemListener, GenericObjectListener.Listener, AppFrameComponent
{

    /**
     * Created in createMainPanel with this panel as its listener. Its path is read again on every
     * load, so the value shown is always the one used.
     */
    protected PathSelector pathSelector;
    /**
     * Filled by loadSeisFile with one row per trace property described in the dataset.
     */
    protected JTable tracePropertiesTable = new JTable();
    /**
     * Holds the grid summary. clearGridTable resets it at the start of every load.
     */
    protected JTable gridInfoTable = new JTable();
    protected JTable axisInfoTable = new JTable();
    protected JTable rawHeaderTable = new JTable();

    /**
     * These initializers read the static strings table. That is safe because class initialization,
     * including the static block, finishes before any instance is built.
     */
    protected JLabel dim4Label = new JLabel(strings[40],JLabel.RIGHT);
    protected JLabel dim3Label = new JLabel(strings[11],JLabel.RIGHT);
    protected JLabel dim2Label = new JLabel(strings[11],JLabel.RIGHT);
    /**
     * Entries are generated from axes 4, 3 and 2 in loadSeisFile. Their selected indices are
     * passed directly to load_Cube_Volume_Frame.
     */
    protected JComboBox<String> dim4Combo = new JComboBox<String>();
    protected JComboBox<String> dim3Combo = new JComboBox<String>();
    protected JComboBox<String> dim2Combo = new JComboBox<String>();

    /**
     * Reused for every raw-header load. It is re-pointed at the current path each time rather than
     * recreated.
     */
    protected JavaSeisWrapper wrapper = new JavaSeisWrapper();

    /**
     * Starts true so combo events fired during construction or before the first load are ignored.
     * Only loadSeisFile clears it, after all three combos are filled. If it throws before then,
     * the flag stays true until a later load completes.
     */
    protected boolean updating = true;

    /**
     * Static, so the array is shared by all instances. It is set and read only through the two
     * accessors below.
     */
    private static RefractionContext[] sharedItems = null;
    private static final String[] strings;

    @Override
    public String getTitle() {
        return strings[8];
    }

    @Override
    public String getSubtitle() {
        return strings[29];
    }

    @Override
    public String getIconName() {
        return strings[5];
    }

    @Override
    public boolean isActive() {
        // Always reports the component as active, whatever the panel's state.
        return true;
    }


    /**
     * Builds the whole UI in a single tab. Any failure is passed to ExceptionMonitor rather than
     * thrown, so construction itself never fails.
     */
    public JavaSeisInfoPanel()
    {
        try
        {
            addTab(strings[32],createMainPanel());
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createMainPanel()
    {
        try
        {
            // The left side holds the path selector and the metadata tabs, and the right side
            // holds the combos and the raw-header table.
            JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            LinearLayoutWidget l = LinearLayoutWidget.vert(0,null);
            mainPanel.setLeftComponent(l);

            pathSelector = new PathSelector(true, false, 0
                                            ,strings[39]
                                            ,this);

            // The weight 0 keeps the selector at its natural size, while the tabbed pane's weight
            // 10 takes up the remaining vertical space.
            l.addComponent(pathSelector,0);

            JTabbedPane tp = new JTabbedPane();
            l.addComponent(tp,10);

            tp.addTab(strings[6],createGridTablesPanel());
            tp.addTab(strings[37],new JScrollPane(tracePropertiesTable));

            mainPanel.setRightComponent(createRightPanel());

            return mainPanel;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }

    }

    /**
     * Builds the three labelled dimension selectors in one row above the raw-header table. Like
     * the other builders, it returns null after logging if something fails.
     */
    protected JComponent createRightPanel()
    {
        try
        {
            LinearLayoutWidget l = LinearLayoutWidget.vert(5,null);

            // combo boxes

            LinearLayoutWidget row = l.createHorizontal(3,null,0);

                LinearLayoutWidget lx = row.createHorizontal(3, strings[17], 10);
                lx.addComponent(dim4Label, 0);
                lx.addComponent(dim4Combo, 4);
                lx = row.createHorizontal(3,strings[7], 10);
                lx.addComponent(dim3Label, 0);
                lx.addComponent(dim3Combo, 4);
                lx = row.createHorizontal(3,strings[0], 10);
                lx.addComponent(dim2Label,0);
                lx.addComponent(dim2Combo,4);

                // Registering the panel on all three combos means a change to any one of them
                // leads to updateRawHeaders through itemStateChanged.
                dim4Combo.addItemListener(this);
                dim3Combo.addItemListener(this);
                dim2Combo.addItemListener(this);

            l.addComponent(new JScrollPane(rawHeaderTable),10);

            return l;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }


    }

    protected JComponent createGridTablesPanel()
    {
        try
        {
            LinearLayoutWidget l = LinearLayoutWidget.vert(5,null);

            l.addComponent(new JScrollPane(gridInfoTable),10);
            l.addComponent(new JScrollPane(axisInfoTable),10);

            return l;

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }


    }


    /**
     * Reads the dataset at the selected path and rebuilds every metadata view. Nothing beyond the
     * grid table reset happens when the path is not a JavaSeis dataset, so the axis and trace
     * tables and the combos keep their earlier content. Exceptions from any step, including those
     * rethrown by inner blocks, end up in the outer catch and are logged.
     */
    protected void loadSeisFile()
    {try{

        // grid table

        clearGridTable();

        if(Seisio.isJavaSeis(pathSelector.getPath()))
        {
            Seisio file = new Seisio(pathSelector.getPath());
            file.open("");

            GridDefinition gridDef     = file.getGridDefinition();
            DataDefinition dataDef     = file.getDataDefinition();

            // The dimension count drives how many grid rows, axis columns and enabled combos
            // appear.
            long numAxisDims = gridDef.getNumDimensions();

            Table_Abstract t = new Table_Memory();
            int colNames = t.column_append(strings[16], DataType.Text);
            int colValues = t.column_append(strings[1], DataType.Text);

            // The volumes-per-hypercube row is added only for grids with at least four dimensions.
            // The frame, trace, sample, dimension, byte-order, data-type and format rows follow
            // unconditionally.
            if(numAxisDims >= 4L)
            {
                int r = t.row_increment();
                t.putString(r, colNames, strings[13]);
                t.putString(r, colValues, Long.toString(gridDef.getNumVolumesPerHypercube()));
            }

            int r = t.row_increment();
            t.putString(r,colNames,strings[28]);
            t.putString(r,colValues,Long.toString(gridDef.getNumFramesPerVolume()));

            r = t.row_increment();
            t.putString(r,colNames,strings[9]);
            t.putString(r,colValues,Long.toString(gridDef.getNumTracesPerFrame()));

            r = t.row_increment();
            t.putString(r,colNames,strings[23]);
            t.putString(r,colValues,Long.toString(gridDef.getNumSamplesPerTrace()));

            r = t.row_increment();
            t.putString(r,colNames,strings[35]);
            t.putString(r,colValues,Long.toString(gridDef.getNumDimensions()));

            r = t.row_increment();
            t.putString(r,colNames,strings[22]);
            t.putString(r,colValues,dataDef.getByteOrderString());

            r = t.row_increment();
            t.putString(r,colNames,strings[18]);
            t.putString(r,colValues,dataDef.getDataTypeString());

            r = t.row_increment();
            t.putString(r,colNames,strings[30]);
            t.putString(r,colValues,dataDef.getTraceFormatString());

            gridInfoTable.setModel(new ProjectTableModel(t));

            // axis attributes table

            t = new Table_Memory();
            colNames = t.column_append(strings[15],DataType.Text);
            // The long count is cast to int to size the array. It matches the loop bounds below,
            // which also run from 0 to numAxisDims.
            int[] colAxes = new int[(int)numAxisDims];
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    String b = Integer.toString(i);
                    colAxes[i] = t.column_append(strings[26] + b,DataType.Text);
                }
                catch (Exception e)
                {
                    // wrapException returns the same exception, so this rethrow just passes the
                    // failure to the method's outer catch.
                    throw wrapException(e);
                }

            }

            r = t.row_increment();
            t.putString(r,colNames,strings[3]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], gridDef.getAxisDomainString(i));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[34]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], gridDef.getAxisLabelString(i));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[12]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], gridDef.getAxisUnitsString(i));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[36]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], Long.toString(gridDef.getAxisLength(i)));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }


            r = t.row_increment();
            t.putString(r,colNames,strings[24]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], Long.toString(gridDef.getAxisLogicalDelta(i)));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[20]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], Long.toString(gridDef.getAxisLogicalOrigin(i)));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[25]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], Double.toString(gridDef.getAxisPhysicalDelta(i)));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            r = t.row_increment();
            t.putString(r,colNames,strings[10]);
            for(int i = 0; i < numAxisDims; i++)
            {
                try
                {
                    t.putString(r, colAxes[i], Double.toString(gridDef.getAxisPhysicalOrigin(i)));
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            axisInfoTable.setModel(new ProjectTableModel(t));

            // combo boxes
            updating = true;

            dim4Combo.removeAllItems();
            dim3Combo.removeAllItems();
            dim2Combo.removeAllItems();

            // dimension 4

            try
            {
                // Axis 4 exists only when there are at least five dimensions. Otherwise its combo
                // is disabled and given a placeholder label. Axes 3 and 2 follow the same rule
                // with thresholds of 4 and 3.
                if(numAxisDims < 5)
                {
                    dim4Label.setText(strings[27]);
                    dim4Combo.setEnabled(false);
                }
                else
                {
                    AxisDefinition p = gridDef.getAxis(4);

                    for(long i = 0L; i < p.getLength(); i++)
                    {
                        // Each entry pairs the logical and physical coordinate of index i. For
                        // example, a logical origin of 1 and delta of 2 give 7 at i = 3, and a
                        // physical origin of 100.0 and delta of 12.5 give 137.5.
                        long l = p.getLogicalOrigin() + i * p.getLogicalDelta();
                        double d = p.getPhysicalOrigin() + i * p.getPhysicalDelta();
                        String s = String.format(strings[38], (int)l, (float)d);
                        dim4Combo.addItem(s);
                    }

                    // Selecting index 0 keeps the selection aligned with the first cube.
                    // updateRawHeaders relies on this when called straight after loading.
                    dim4Combo.setSelectedIndex(0);
                    dim4Label.setText(gridDef.getAxisLabelString(4));
                    dim4Combo.setEnabled(true);
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }

            // dimension 3

            try
            {
                if(numAxisDims < 4)
                {
                    dim3Label.setText(strings[31]);
                    dim3Combo.setEnabled(false);
                }
                else
                {
                    AxisDefinition p = gridDef.getAxis(3);

                    for(long i = 0L; i < p.getLength(); i++)
                    {
                        long l = p.getLogicalOrigin() + i * p.getLogicalDelta();
                        double d = p.getPhysicalOrigin() + i * p.getPhysicalDelta();
                        String s = String.format(strings[4], (int)l, (float)d);
                        dim3Combo.addItem(s);
                    }

                    dim3Combo.setSelectedIndex(0);
                    dim3Label.setText(gridDef.getAxisLabelString(3));
                    dim3Combo.setEnabled(true);
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }

            // dimension 2

            try
            {
                if(numAxisDims < 3)
                {
                    dim2Label.setText(strings[31]);
                    dim2Combo.setEnabled(false);
                }
                else
                {
                    AxisDefinition p = gridDef.getAxis(2);

                    for(long i = 0L; i < p.getLength(); i++)
                    {
                        long l = p.getLogicalOrigin() + i * p.getLogicalDelta();
                        double d = p.getPhysicalOrigin() + i * p.getPhysicalDelta();
                        String s = String.format(strings[4], (int)l, (float)d);
                        dim2Combo.addItem(s);
                    }

                    dim2Combo.setSelectedIndex(0);
                    dim2Label.setText(gridDef.getAxisLabelString(2));
                    dim2Combo.setEnabled(true);
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }

            // From here on, user changes to the combos trigger raw-header reloads.
            updating = false;


            TraceProperties traceProperties   = file.getTraceProperties();
            PropertyDescription[] properties  = traceProperties.getTraceProperties();

            t = new Table_Memory();
            colNames = t.column_append(strings[14],DataType.Text);
            colValues = t.column_append(strings[19],DataType.Text);
            int colFormat = t.column_append(strings[33],DataType.Text);
            int colLabel = t.column_append(strings[2],DataType.Text);
            int colOffsets = t.column_append(strings[21],DataType.Text);

            // Each property becomes one row. Its count and offset are stored as ints, and its
            // description, format and label as text.
            for(int i = 0; i < properties.length; i++)
            {
                int row = t.row_increment();
                try
                {
                    t.putInt(row,colNames,properties[i].getCount());
                    t.putString(row,colValues,properties[i].getDescription());
                    t.putString(row,colFormat,properties[i].getFormatString());
                    t.putString(row,colLabel,properties[i].getLabel());
                    t.putInt(row,colOffsets,properties[i].getOffset());
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            tracePropertiesTable.setModel(new ProjectTableModel(t));

            // end of read

            file.close();

        }

    }catch(Exception e)
    {
        ExceptionMonitor.add(e);
    }

    }

    /**
     * Replaces the raw-header view for the current path and combo selection. The table is emptied
     * first, so an invalid path, a non-five-dimensional dataset or a failure leaves it blank
     * rather than showing stale headers.
     */
    protected void updateRawHeaders()
    {
        try
        {
            rawHeaderTable.setModel(new DefaultTableModel());

            wrapper.setJavaSeisPath(pathSelector.getPath());

            if(!wrapper.valid())
            {
                return;
            }


            // Only five-dimensional datasets are loaded here, because the call needs all three
            // combo indices, and the combos supply indices for axes 4, 3 and 2.
            if(wrapper.numDimensions() == 5)
            {
                int i = dim4Combo.getSelectedIndex();
                int j = dim3Combo.getSelectedIndex();
                int k = dim2Combo.getSelectedIndex();

                wrapper.load_Cube_Volume_Frame(i,j,k);

                rawHeaderTable.setModel(
                        new ProjectTableModel(wrapper.rawHeaderTable())
                );
            }


        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }


    @Override
    public void itemStateChanged(ItemEvent ie)
    {
        try
        {
            // Skips the events fired while loadSeisFile rebuilds the combos. Otherwise each
            // removal and selection would trigger a header load.
            if(updating)
            {
                return;
            }

            updateRawHeaders();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void clearGridTable()
    {
        try
        {
            // An empty DefaultTableModel shows no rows or columns until the new grid model is set.
            gridInfoTable.setModel(new DefaultTableModel());
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source,Object flag)
    {
        try
        {
            // Events from other sources are ignored. For the path selector, the metadata load must
            // come first because it resets the combos to index 0 before the raw headers are read.
            if(source != pathSelector)
            {
                return;
            }

            loadSeisFile();
            updateRawHeaders();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public static void setSharedItems(RefractionContext[] items)
    {
        sharedItems = items;
    }

    public static RefractionContext[] getSharedItems()
    {
        return sharedItems;
    }

    /**
     * Returns its argument unchanged. Callers throw the result so the exception reaches the
     * nearest enclosing catch.
     */
    private static Exception wrapException(Exception e)
    {
        return e;
    }

    // builds the string table from two length-prefixed, XOR-masked blocks
    static
    {
        // Holds 41 entries, enough for every index used in this class, the highest being 40.
        final String[] stringsx = new String[41];
        int count = 0;

        String encoded = "";
        int length = encoded.length();
        int chunkLength = 5;
        int key = 113;
        int ind = -1;
        boolean secondBlock = false;

        while(true)
        {
            ind++;
            // Each pass takes chunkLength characters starting at ind. For the first chunk, ind is
            // 0 and the length is 5, covering characters 0 to 4.
            char[] chars = encoded.substring(ind,ind+chunkLength).toCharArray();

            for(int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                // The mask cycles with the character's position in the chunk modulo 7 and is
                // combined with the block key, so the same character value is transformed
                // differently at different positions.
                switch(pos % 7)
                {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ (key ^ mask));
            }

            // Entries are stored in the order their chunks appear, so an entry's index in strings
            // is its chunk's position across both blocks.
            stringsx[count++] = new String(chars).intern();
            // After this step ind points at the length character of the next chunk. With a first
            // chunk of 5, it lands on character 5, and the next loop step moves ind past that
            // length character.
            ind += chunkLength;

            if(ind < length)
            {
                chunkLength = encoded.charAt(ind);
                continue;
            }

            // The loop runs through the first block and then the second. It stops once the second
            // block's data is used up.
            if(secondBlock)
            {
                break;
            }

            // The second block uses its own key and its own first chunk length. ind is reset to -1
            // so the next pass starts at index 0.
            secondBlock = true;
            encoded = "";
            length = encoded.length();
            chunkLength = 20;
            key = 37;
            ind = -1;
        }

        strings = stringsx;
    }

}
