/*
 * A tabbed Swing viewer for JavaSeis datasets. When the file widget reports a new path, it opens
 * the dataset read-only and fills three tables: a grid and data definition summary, one column per
 * axis of the grid, and the trace property descriptions. It also rebuilds the hypercube, volume
 * and frame combo boxes from grid axes 4, 3 and 2. A change to any combo reloads the header table
 * for the selected frame through a separate JavaSeisWrapper. The m_ignoreCombo flag is shared
 * between the loader and the combo listener so that rebuilding the combos does not trigger header
 * loads.
 */
package com.BrasaLin.Windows.JavaSeis;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.JavaSeis.JavaSeisWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Shared.FileWidget;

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
 * View seismic data, including headers.
 */
public class JavaSeisViewerWidget extends JTabbedPane implements ItemListener, GenericObjectListener.Listener, ISaveableFrame
{
    /**
     * Return the internal type.
     */
  @Override
  public String TAB_NAME()
  {
      // The returned identifier is the fully qualified name of this class, written out as a
      // literal string.
      return "com.BrasaLin.Windows.JavaSeis.JavaSeisViewerWidget";
  }

  /**
   * Return the window title.
   */
  @Override
  public String TAB_LABEL()
  {
      return "JavaSeis";
  }

  /**
   * Return a description of the viewer.
   */
  @Override
  public String TAB_DESCRIPTION()
  {
      return "JavaSeis";
  }

  /**
   * If true, then only one instance of the widget.
   */
  @Override
  public boolean TAB_UNIQUE()
  {
      return true;
  }
  
  // A single file widget for main file.
    protected FileWidget m_fileWidget;
    
    // Trace properties.
    protected JTable m_tracePropsTable = new JTable();

    // Data definitions for main JavaSeis file.
    protected JTable m_gridTable = new JTable();
    /**
     * Filled in handleNewFile with one row per axis property and one column per grid dimension,
     * next to a leading Variable column.
     */
    protected JTable m_gridAxisTable = new JTable();
    
    // Raw header table for the selected frame.
    protected JTable m_headerTable = new JTable();

    /**
     * Hyper cube label.
     */
    protected JLabel       m_lblHyperCube = new JLabel("HC", SwingConstants.RIGHT);
    /**
     * Volume label.
     */
    protected JLabel       m_lblVolume    = new JLabel("HC", SwingConstants.RIGHT);
    /**
     * Frame label.
     */
    protected JLabel       m_lblFrame     = new JLabel("HC", SwingConstants.RIGHT);

    /**
     * Items are added in axis order starting at n = 0, so a combo's selected index is the
     * zero-based position along its axis; loadRawHeaders passes these indexes on unchanged.
     */
    protected JComboBox<String> m_cmbHyperCube = new JComboBox<String>();
    protected JComboBox<String> m_cmbVolume    = new JComboBox<String>();
    protected JComboBox<String> m_cmbFrame     = new JComboBox<String>();

    /**
     * Kept apart from the Seisio opened in handleNewFile; loadRawHeaders points it at the current
     * path again on every call.
     */
    protected JavaSeisWrapper m_wrapper = new JavaSeisWrapper();
    
    /**
     * Default constructor.
     */
    public JavaSeisViewerWidget()
    {
        try
        {
            // Building this tab also creates m_fileWidget, whose events drive all later loading.
            addTab("File selection", createFileWidget());
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Create the tabbed splitter widgets.
     */
    protected JComponent createFileWidget()
    {
        try
        {   
            JSplitPane topSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);
            topSplitter.setLeftComponent(left);
            
            // Passes this widget as the listener, so path changes arrive in
            // handleGenericObjectListener with m_fileWidget as sender.
            m_fileWidget = new FileWidget(true, false, 0, "Select JavaSeis path", this);
            left.addComponent(m_fileWidget,0);
    
            JTabbedPane tabs = new JTabbedPane(); 
            left.addComponent(tabs,10);
            tabs.addTab("Grid, data definition", createGridDefWidget());
            tabs.addTab("Trace properties", new JScrollPane(m_tracePropsTable));
           
            // The right side holds the hypercube, volume and frame selectors above the raw header
            // table.
            topSplitter.setRightComponent(createHeaderWidget());    
            return topSplitter;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Create the hypercube, volume and frame selectors above the header table.
     */
    protected JComponent createHeaderWidget()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(5, null);
            
            LinearLayoutWidget top  = main.createHorizontal(3, null, 0);
            
            LinearLayoutWidget sub  = top.createHorizontal(3,"Hypercube",10);
            sub.addComponent(m_lblHyperCube,0);
            sub.addComponent(m_cmbHyperCube,4);
            sub             = top.createHorizontal(3,"Volume",10);
            sub.addComponent(m_lblVolume,0);
            sub.addComponent(m_cmbVolume,4);
            sub             = top.createHorizontal(3,"Frame",10);
            sub.addComponent(m_lblFrame,0);
            sub.addComponent(m_cmbFrame,4);
            
            // These listeners are attached while m_ignoreCombo is still true, so item events fired
            // before the first file load do not start a header load.
            m_cmbHyperCube.addItemListener(this);
            m_cmbVolume.addItemListener(this);
            m_cmbFrame.addItemListener(this);
            
            main.addComponent(new JScrollPane(m_headerTable),10);
    
            return main;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * Create grid and axis tables.
     */
    protected JComponent createGridDefWidget()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(5, null);
            
            main.addComponent(new JScrollPane(m_gridTable),10);
            main.addComponent(new JScrollPane(m_gridAxisTable),10);
    
            return main;

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * Handle a new file.
     */
    protected void handleNewFile()
    {
        try
        {
            clearAll();
            // Only the grid table has been reset at this point. For a path that is not JavaSeis,
            // the axis table, trace-property table and combos keep whatever they showed before.
            if(!Seisio.isJavaSeis(m_fileWidget.getText()))
                return;
            // get a Seisio object for reading.
            Seisio sio = new Seisio(m_fileWidget.getText());
            // open the Seisio
            sio.open("r");

            // access the JavaSeis grid/data objects
            GridDefinition  gridDef  = sio.getGridDefinition();
            DataDefinition  dataDef  = sio.getDataDefinition();
            
            // Load properties to grid table.
            long numDim = gridDef.getNumDimensions();
            // Each row_increment call returns the index of the new row, which is then used to fill
            // both the Variable and Value cells.
            Table_Abstract table = new Table_Memory();
            int index1 = table.column_append("Variable", DataType.Text);
            int index2 = table.column_append("Value",    DataType.Text);
            // The volumes-per-hypercube row appears only for 4 or more dimensions. A 3-D grid gets
            // 7 rows in this table, and a 4-D or 5-D grid gets 8.
            if(numDim >= 4)
            {
                int x = table.row_increment();
                table.putString(x, index1, "NumVolumesPerHypercube");
                table.putString(x, index2, Long.toString(gridDef.getNumVolumesPerHypercube()));
            }
            int x = table.row_increment();
            table.putString(x, index1, "NumFramesPerVolume");
            table.putString(x, index2, Long.toString(gridDef.getNumFramesPerVolume()));
            x = table.row_increment();
            table.putString(x, index1, "NumTracesPerFrame");
            table.putString(x, index2, Long.toString(gridDef.getNumTracesPerFrame()));
            x = table.row_increment();
            table.putString(x, index1, "NumSamplesPerTrace");
            table.putString(x, index2, Long.toString(gridDef.getNumSamplesPerTrace()));
            x = table.row_increment();
            table.putString(x, index1, "NumDimensions");
            table.putString(x, index2, Long.toString(gridDef.getNumDimensions()));
            x = table.row_increment();
            table.putString(x, index1, "ByteOrder");
            table.putString(x, index2, dataDef.getByteOrderString());
            x = table.row_increment();
            table.putString(x, index1, "DataType");
            table.putString(x, index2, dataDef.getDataTypeString());
            x = table.row_increment();
            table.putString(x, index1, "TraceFormat");
            table.putString(x, index2, dataDef.getTraceFormatString());
            m_gridTable.setModel(new Table_SimpleModel(table));
  
            // Then deal with grid axis.
            table = new Table_Memory();
            index1 = table.column_append("Variable", DataType.Text);
            // One text column per dimension, built from numDim cast to int. For numDim = 5 the
            // columns are Variable and Axis 0 through Axis 4.
            int [] indexAxis = new int[(int) numDim];
            for(int n=0; n< (int)numDim; n++)
                indexAxis[n] = table.column_append("Axis " + Integer.toString(n), DataType.Text);

            // Each of the eight rows below names one axis property and fills that property across
            // every axis column by its axis index.
            x = table.row_increment();
            table.putString(x, index1, "AxisDomain");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], gridDef.getAxisDomainString(n));

            x = table.row_increment();
            table.putString(x, index1, "AxisLabel");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], gridDef.getAxisLabelString(n));
            x = table.row_increment();
            table.putString(x, index1, "AxisUnits");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], gridDef.getAxisUnitsString(n));
            x = table.row_increment();
            table.putString(x, index1, "AxisLength");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], Long.toString(gridDef.getAxisLength(n)));
            x = table.row_increment();
            table.putString(x, index1, "LogicalDelta");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], Long.toString(gridDef.getAxisLogicalDelta(n)));
            x = table.row_increment();
            table.putString(x, index1, "LogicalOrigin");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], Long.toString(gridDef.getAxisLogicalOrigin(n)));
            x = table.row_increment();
            table.putString(x, index1, "PhysicalDelta");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], Double.toString(gridDef.getAxisPhysicalDelta(n)));
            x = table.row_increment();
            table.putString(x, index1, "PhysicalOrigin");
            for(int n=0; n< (int)numDim; n++)
                table.putString(x, indexAxis[n], Double.toString(gridDef.getAxisPhysicalOrigin(n)));
            m_gridAxisTable.setModel(new Table_SimpleModel(table));
            
            
            //____________Combo boxes for header display.
            m_ignoreCombo = true;
            // removeAllItems and setSelectedIndex both fire item events. With m_ignoreCombo true,
            // those events return early instead of each calling loadRawHeaders while the combos
            // are half built.
            m_cmbHyperCube.removeAllItems();
            m_cmbVolume.removeAllItems();
            m_cmbFrame.removeAllItems();
            // The hypercube selector reads axis index 4, so it needs a 5-dimensional grid. Volume
            // needs 4 dimensions for axis 3, and frame needs 3 for axis 2.
            if(numDim < 5)
            {
                m_lblHyperCube.setText("Not valid!");
                m_cmbHyperCube.setEnabled(false);
            }
            else
            {
                AxisDefinition axis = gridDef.getAxis(4);
                for (long n = 0; n < axis.getLength(); n++)
                {
                    // Each item shows the logical value as an int and the physical value as a
                    // float with two decimals. For example, logical origin 1 and delta 2 with
                    // physical origin 0.0 and delta 12.5 give "7 (37.50)" at n = 3.
                    long  logical  = axis.getLogicalOrigin() + n * axis.getLogicalDelta();
                    double physical = axis.getPhysicalOrigin() + n * axis.getPhysicalDelta();
                    String s = String.format("%d (%.2f)", (int) logical, (float) physical);
                    m_cmbHyperCube.addItem(s);
                }
                m_cmbHyperCube.setSelectedIndex(0);
                // The axis label replaces the "HC" placeholder text once the axis is present.
                m_lblHyperCube.setText(gridDef.getAxisLabelString(4));
                m_cmbHyperCube.setEnabled(true);
            }
            
            if(numDim < 4)
            {
                m_lblVolume.setText("Not valid!");
                m_cmbVolume.setEnabled(false);
            }
            else
            {
                AxisDefinition axis = gridDef.getAxis(3);
                for (long n = 0; n < axis.getLength(); n++)
                {
                    // Same labelling as the hypercube items, applied to axis 3.
                    long  logical  = axis.getLogicalOrigin() + n * axis.getLogicalDelta();
                    double physical = axis.getPhysicalOrigin() + n * axis.getPhysicalDelta();
                    String s = String.format("%d (%.2f)", (int) logical, (float) physical);
                    m_cmbVolume.addItem(s);
                }
                m_cmbVolume.setSelectedIndex(0);
                m_lblVolume.setText(gridDef.getAxisLabelString(3));
                m_cmbVolume.setEnabled(true);
            }
            
            if(numDim < 3)
            {
                m_lblFrame.setText("Not valid!");
                m_cmbFrame.setEnabled(false);
            }
            else
            {
                AxisDefinition axis = gridDef.getAxis(2);
                for (long n = 0; n < axis.getLength(); n++)
                {
                    // Same labelling, applied to axis 2.
                    long  logical  = axis.getLogicalOrigin() + n * axis.getLogicalDelta();
                    double physical = axis.getPhysicalOrigin() + n * axis.getPhysicalDelta();
                    String s = String.format("%d (%.2f)", (int) logical, (float) physical);
                    m_cmbFrame.addItem(s);
                }
                m_cmbFrame.setSelectedIndex(0);
                m_lblFrame.setText(gridDef.getAxisLabelString(2));
                m_cmbFrame.setEnabled(true);
            }
            // Re-enabled only after all three combos are rebuilt. The caller,
            // handleGenericObjectListener, then loads the headers itself, based on the index-0
            // selections set above.
            m_ignoreCombo = false;

            
            // Read from the same open Seisio. Each PropertyDescription becomes one row, with Count
            // and Offset stored as ints and the other columns as text.
            TraceProperties tp = sio.getTraceProperties();
            PropertyDescription[] pd = tp.getTraceProperties();
            table = new Table_Memory();
            // Count                Description                 Format Label     Offset    
            index1 = table.column_append("Count",       DataType.Text);
            index2 = table.column_append("Description", DataType.Text);
            int index3 = table.column_append("Format",      DataType.Text);
            int index4 = table.column_append("Label",       DataType.Text);
            int index5 = table.column_append("Offset",      DataType.Text);
            for(int n=0; n< pd.length; n++)
            {
                x = table.row_increment();
                table.putInt(x,    index1, pd[n].getCount());
                table.putString(x, index2, pd[n].getDescription());
                table.putString(x, index3, pd[n].getFormatString());
                table.putString(x, index4, pd[n].getLabel());
                table.putInt(x,    index5, pd[n].getOffset());
            }
            m_tracePropsTable.setModel(new Table_SimpleModel(table));
            
            sio.close();
        }

        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Load headers for a single frame.
     */
    protected void loadRawHeaders()
    {
        try
        {
            // The header table is emptied first. If the path is not valid or the grid is not
            // 5-dimensional, it stays empty.
            m_headerTable.setModel(new DefaultTableModel());
            // See if we can load the frame.
            m_wrapper.setJavaSeisPath(m_fileWidget.getText());
            if(!m_wrapper.valid())
                return;
    
            
            // Only 5-D data is loaded here. The three combo indexes are passed as zero-based axis
            // positions, not as logical values, so picking the third frame item passes frame 2.
            if(m_wrapper.numDimensions() == 5)
            {
                int cube = m_cmbHyperCube.getSelectedIndex();
                int vol  = m_cmbVolume.getSelectedIndex();
                int frame  = m_cmbFrame.getSelectedIndex();
                m_wrapper.load_Cube_Volume_Frame(cube, vol, frame);
                m_headerTable.setModel(new Table_SimpleModel(m_wrapper.rawHeaderTable()));
            }
            
        
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Processing in progress.
     */
    protected boolean m_ignoreCombo = true;

    /**
     * Item changed in combo box
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            // True while handleNewFile rebuilds the combos, so the selection changes it makes
            // programmatically do not load headers.
            if(m_ignoreCombo)
                return;
            loadRawHeaders();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }        
    }
    
    /**
     * Clear the grid table.
     */
    protected void clearAll()
    {
        try
        {
            // Only the grid table's model is replaced here. The other tables and the combos are
            // reset or refilled later in handleNewFile.
            m_gridTable.setModel(new DefaultTableModel());
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }        
    }

  //_______________________________________________________________________
 // |                                                                       |
 // |                 GENERIC OBJECT LISTENER                              |
//_|                                                                    _|


    /**
     * Change of a file name or other type of event.
     * @param sender    Calling object.
     * @param data      Optional data to be passed.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {

            // Events from any sender other than this widget's own file widget are ignored.
            // handleNewFile must run first, because it refills the combos and sets their
            // selections that loadRawHeaders then reads.
            if(sender == m_fileWidget)
            {
                handleNewFile();
                loadRawHeaders();
                return;
            }

   

        }    
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
