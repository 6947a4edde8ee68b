/*
 * Provides an interactive panel for picking moveout trend curves on seismic gathers chosen from a
 * map of shots, receivers and trend locations. A click on the basemap loads a sparse CMP, standard
 * CMP or shot gather into m_inputEnsemble, and processEnsemble runs it through the interactive
 * sequence, time-shifts the result by the selected moveout option and redraws the wiggle display.
 * Picks made on the wiggles go into the shared MoveoutTrendData, which the map, the wiggle overlay
 * and the velocity and time tabs all paint. The constructor has to build the left panel before the
 * right one, because the right plot reuses the wiggle options widget that the left panel creates.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MoveoutTrend;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class LinearMoveoutTrendWidget_Traces extends JSplitPane implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{
    //Data objects
    protected Ensemble                          m_inputEnsemble = new Ensemble();
    /**
     * Scratch ensemble refreshed from m_inputEnsemble before each sequence run, so repeated runs
     * and moveout shifts do not build on earlier results.
     */
    protected Ensemble                          m_inputEnsemble_Copy = new Ensemble();
    /**
     * Output of the sequence plus the moveout shift; this is what the wiggle widget displays, and
     * it is null only when the input is null.
     */
    protected Ensemble                          m_processedEnsemble = new Ensemble();
    
    //General
    protected JTabbedPane                       m_rightTabs = new JTabbedPane();
    /**
     * Entry k stands for a half-width of k bins, so "1 bin" is k=0 and "5 x 5 bins" is k=2;
     * handleMapClick passes the selected index straight through as the gather radius.
     */
    protected JComboBox<String>                 m_radiusCombo = new JComboBox<>();
    
    //Wiggle
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
   
    //Ensemble processor
    protected Sequence_MainWidget m_workerWidget;
    protected EnsembleWorker_Sequence            m_sequence;
   
    //Locker
    protected Java2D_AxisLocker                 m_axisLockerOffset;
    protected Java2D_AxisLocker                 m_axisLockerTime;
    
    //Tomo inversion
    protected Java2D_UserEventConsumer_MoveoutTrend m_moveoutUEC = new Java2D_UserEventConsumer_MoveoutTrend();
    /**
     * Trend picks and interpolation shared by the map, the wiggle overlay, the moveout UEC and
     * both trend display tabs.
     */
    protected MoveoutTrendData                  m_moveoutTrendData = new MoveoutTrendData();

    //Location
    protected double                            m_worldX;
    /**
     * Last clicked world position; the CMP and shot modes overwrite it with the selected trend
     * location's coordinates.
     */
    protected double                            m_worldY;
    
    //Basemap
    protected Java2D_SimpleComposite            m_basemapWidget = new Java2D_SimpleComposite(false);
    protected JButton                           m_clearButton;
    protected Java2D_Paintable_Table            m_shotPaintable = null;
    protected Java2D_Paintable_Table            m_receiverPaintable = null;
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
    /**
     * Both event consumers are created in createMapWidget but attached to the map only in
     * reloadMapPlot.
     */
    protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;
    
    //Scalar settings
    protected boolean                           m_testInteractiveModel;
    
    //Model exploration
    protected LinearLayoutWidget                m_modelContainer;
    protected ScrollTable                       m_modelTable, m_pickTable;
    protected Java2D_SimpleComposite            m_modelWidget = new Java2D_SimpleComposite(false);
    
    //Constructor
    public LinearMoveoutTrendWidget_Traces(boolean testInteractiveModel)
    {
        // When testInteractiveModel is true, the seismic plot sits inside a further split that
        // also holds the model controls and tables.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            //Testing
            m_testInteractiveModel = testInteractiveModel;
            
            //We get the moveout info
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // The trend file is read before the GUI is built, so the first paint of the map and of
            // the tabs already shows the saved picks.
            m_moveoutTrendData.read(project.moveoutTrendFileName());
            // Giving the UEC the same data object lets picks on the wiggle refer to the trend
            // being edited.
            m_moveoutUEC.TrendData = m_moveoutTrendData;
            
            //Build GUI
            setLeftComponent(createLeft());
            // createRightParent must run after createLeft, which creates m_wiggleOptionsWidget;
            // createRightTopPlot also calls prepMoveoutOptions, which reads the radio panel and
            // slider made just before it.
            setRightComponent(createRightParent());
            // The shot and receiver paintables must exist before reloadMapPlot adds them; the map
            // UECs were already created inside createLeft.
            reloadShotRecData();
            reloadMapPlot();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Saves the data as an ASCII file
     * @param filename 
     */
    public void save_csv(String filename)
    {
        try
        {
            // Writes only the trend data; the project's own trend copy is updated only by
            // copyCurrentToProject.
            m_moveoutTrendData.save_csv(filename);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Saves the data as an SLB file
     * @param filename 
     */
    public void save_slb(String filename)
    {
        try
        {
            m_moveoutTrendData.save_slb(filename);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Copies the current moveout data to the project object.
     * Doing this means we'll use the current moveout data as
     * the permanent moveout VFunc for the project.
     */
    public void copyCurrentToProject()
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // Saving to the project file before re-reading it is what moves these edits into the
            // project's trend object; swapping the two calls would reload the old file.
            m_moveoutTrendData.save(project.moveoutTrendFileName());
            project.moveoutTrendData().read(project.moveoutTrendFileName());
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    //--------------------------------------------------------
    //Left widget
    //--------------------------------------------------------
    protected JRadioButton              m_rad_sparse = new JRadioButton("Use precomputed sparse CMP gathers");
    protected JRadioButton              m_rad_cmp = new JRadioButton("Use standard CMP gathers");
    protected JRadioButton              m_rad_shot = new JRadioButton("Use shot gathers");
    protected ButtonGroup               m_group = new ButtonGroup();
    
    /**
     * Creates the map widget
     * @return 
     */
    protected JComponent createMapWidget()
    {
        // Any failure is reported to ExceptionMonitor and null is returned, so the caller then
        // adds a null card.
        try
        {
            SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
            LinearLayoutWidget mapWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            LinearLayoutWidget w = mapWidget.createVertical(3, "Select type of gather", 0);
            w.addComponent(m_rad_sparse, 0);
            w.addComponent(m_rad_cmp, 0);
            w.addComponent(m_rad_shot, 0);
            // Sparse gathers are offered only for 3D projects that hold valid sparse data;
            // otherwise shot gathers are the default, and standard CMP gathers are never
            // preselected.
            boolean sparse_ok = sparse.valid() && RefractionStaticsProject.singleton().dim3D();
            m_rad_sparse.setEnabled(sparse_ok);
            if(sparse_ok)
                m_rad_sparse.setSelected(true);
            else
                m_rad_shot.setSelected(true);
            // All three radios report to actionPerformed, which only reloads the map; the gather
            // type takes effect at the next map click.
            m_rad_sparse.addActionListener(this);
            m_rad_cmp.addActionListener(this);
            m_rad_shot.addActionListener(this);
            // The ButtonGroup keeps exactly one gather type selected, so the three branches of
            // handleMapClick never both run.
            m_group.add(m_rad_sparse);
            m_group.add(m_rad_cmp);
            m_group.add(m_rad_shot);
            
            LinearLayoutWidget temp = mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Number of bins for standard CMP gather", 0);
            m_radiusCombo.addItem("1 bin");
            if(RefractionStaticsProject.singleton().dim3D())
            {
                // n runs 1..10, giving num = 3, 5, ..., 21; with the leading "1 bin" entry the
                // combo holds 11 items, and the label shows 2k+1 for index k.
                for(int n=1; n<11; n++)
                {
                    int num = 2*n+1;
                    String s = String.format("%d x %d bins", num, num);
                    m_radiusCombo.addItem(s);
                }
            }
            else
            {
                for(int n=1; n<11; n++)
                {
                    int num = 2*n+1;
                    String s = String.format("%d bins", num);
                    m_radiusCombo.addItem(s);
                }
            }
            // Index 1 is the 3-bin (or 3 x 3) gather, that is, a radius of one bin around the
            // clicked bin.
            m_radiusCombo.setSelectedIndex(1);
            temp.addComponent(m_radiusCombo,10);

            //Map stuff
            mapWidget.createLabel("Left-click to add/select location", 2, 0);
            mapWidget.createLabel("Press \"r\" to remove nearest location", 2, 0);
            m_basemapWidget.setAxesVisible(false, false);
            m_basemapWidget.setColorScaleVisible(false);
            mapWidget.addComponent(m_basemapWidget, 10);
            
            //Clear button
            LinearLayoutWidget bottom = mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            // actionPerformed matches this button by reference to clear every pick and the gather.
            m_clearButton = bottom.createButton("Remove all", this, 0);
            bottom.addStretch(10);
            
            //Mouse event handler
            m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
            m_leftClickUEC.addListener(this);
            m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
            m_mapKeyUEC.addListener(this);
            return mapWidget;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }

    /**
     * Main wiggle panel
     * @return 
     */
    protected JComponent createLeft()
    {
        try
        {
            //Sequence
            m_workerWidget = new Sequence_MainWidget("LinearTrend", EnsembleWorker_Sequence.SequenceType.Interactive);
            // The sequence is owned by the processing widget; this panel only listens to it and
            // calls work on it in processEnsemble.
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);
            
            //Wiggle options
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget(null);
            // These display settings are applied before the options widget is handed to the wiggle
            // display in createRightPlot.
            m_wiggleOptionsWidget.setFill(false, true);
            m_wiggleOptionsWidget.setClippingState(true);
            m_wiggleOptionsWidget.setNoOverlap();
            
                        
            //All together now
            BitmapCardWidget bmc = new BitmapCardWidget();
            // Each card is built when the call runs, so createMapWidget creates the radio buttons
            // and map UECs here, inside the constructor's createLeft call.
            bmc.addComponent(BitmapEnum.Basemap, createMapWidget(), "Basemap");
            bmc.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
            bmc.addComponent(BitmapEnum.Wiggle, m_wiggleOptionsWidget, "Wiggle display options");
            return bmc;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }
    
    
    //--------------------------------------------------------
    //Right side stuff
    //--------------------------------------------------------
    
    /**
     * Top-side right panel
     * @return 
     */
    protected JComponent createRightParent()
    {
        try
        {
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            if(m_testInteractiveModel)
                splitter.setLeftComponent(createRightPlot_TestModel());
            else
                splitter.setLeftComponent(createRightPlot());
            splitter.setRightComponent(createRightRight());
            splitter.setOneTouchExpandable(true);
            // A weight of 1.0 gives all extra width to the seismic plot and keeps the locker
            // column at its preferred size.
            splitter.setResizeWeight(1.0);
            m_rightTabs.addTab("Seismic display", splitter);
            // Both trend tabs get the same MoveoutTrendData instance as the seismic tab, so picks
            // made here feed them without copying.
            m_rightTabs.addTab("Velocity at offset", new LinearMoveoutTrend_DisplayWidget(m_moveoutTrendData,LinearMoveoutTrend_DisplayWidget.Display.Velocity));
            m_rightTabs.addTab("Time at offset", new LinearMoveoutTrend_DisplayWidget(m_moveoutTrendData,LinearMoveoutTrend_DisplayWidget.Display.Time));

            return m_rightTabs;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }

    /**
     * Test model display
     * @return 
     */
    protected JTextField        m_txtModelDepth = new JTextField("500");
    /**
     * Default text values for the test model controls; they are plain strings and nothing in this
     * panel parses them.
     */
    protected JTextField        m_txtModelSize = new JTextField("10");
    protected JTextField        m_txtModelMaxOffset = new JTextField("5000");
    /**
     * Stays null unless the test layout is built; actionPerformed compares sources by reference,
     * so a null field never matches.
     */
    protected JButton           m_btnRecomputeModel;
    protected JComponent        createRightPlot_TestModel()
    {
        try
        {
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createRightPlot());
            
            //The new stuff
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget top = main.createHorizontal(0, null, 0);
            GridLayoutWidget grid = top.createGridLayoutWidget(0, 5);
            int row = 0;
            grid.addSimple(row++, new JLabel("Maximum offset"), m_txtModelMaxOffset);
            grid.addSimple(row++, new JLabel("Model depth"), m_txtModelDepth);
            grid.addSimple(row++, new JLabel("Model grid size"), m_txtModelSize);
            LinearLayoutWidget topright = top.createVertical(0, null, 5);
            m_btnRecomputeModel = topright.createButton("Recompute model", this, 0);
            topright.addStretch(10);
            
            //Plot
            JTabbedPane tabs = new JTabbedPane();
            m_modelTable = new ScrollTable();
            m_pickTable = new ScrollTable();
            tabs.addTab("Plot", m_modelWidget);
            tabs.addTab("Model", m_modelTable);
            tabs.addTab("Picks", m_pickTable);
            main.addComponent(tabs, 10);
            
            splitter.setRightComponent(main);
            return splitter;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }
    
    /**
     * Seismic wiggle display with moveout picking
     * @return
     */
    protected SliderWidget      m_lmoSlider;
    protected RadioPanel        m_radMoveout;
    protected JComponent createRightPlot()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            main.addComponent(createRightTopPlot(),0);
            
            // Axis labels come from the Trace/Offset header, so horizontal positions and picks are
            // in offset units.
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            m_widget.setAxisTableColumn("Trace","Offset");
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            main.addComponent(m_widget,10);
            m_widget.addZoomer();
            // The moveout picker sits in ensemble slot 0, the same slot that reloadWiggle fills
            // with the processed gather.
            m_widget.addEventConsumer(0,m_moveoutUEC);
            m_moveoutUEC.ForceIncreasingVelocity = true;        //Change to false (or comment out) if you want to allow decreasing velocity with depth
            // Each completed pick reaches handleGenericObjectListener, which copies the UEC's
            // PointCount, Offset and Time arrays into the trend data.
            m_moveoutUEC.addListener(this);
            return main;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }
    
    /**
     * Moveout options
     * @return 
     */
    protected JComponent createRightTopPlot()
    {
        try
        {
            //This panel
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            // The option order matters: shiftTraces and prepMoveoutOptions treat index 0 as no
            // moveout, 1 as linear moveout and 2 as trend curves.
            m_radMoveout = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Moveout options", "Do not apply moveout", "Apply linear moveout", "Moveout trend curves");
            m_radMoveout.listener().addListener(this);
            main.addComponent(m_radMoveout, 2);
            // Slider changes reach handleParameterWidgetChanged through the this argument.
            m_lmoSlider = new SliderWidget(this, null, "Linear moveout correction (if option selected)", 0, 3000.0, 1000.0, 22000.0);
            main.addComponent(m_lmoSlider, 3);
            if(!m_testInteractiveModel) 
                main.addStretch(4);
            // Pushes the initial radio and slider state into the trend data before anything is
            // drawn.
            prepMoveoutOptions();
            return main;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }
    
    /**
     * Right panel - right side
     * @return 
     */
    protected JComponent createRightRight()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // The lockers report to handleGenericObjectListener, which forwards locked state and
            // min/max to the wiggle widget's X and time axes.
            m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock","Lock axis ");
            m_axisLockerOffset.listener().addListener(this);
            m_axisLockerTime = new Java2D_AxisLocker("Time lock","Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            main.addComponent(m_axisLockerOffset,0);
            main.addComponent(m_axisLockerTime,0);
            
            main.addStretch(10);
            // Shrinks every font in the locker column by one step, including those of child
            // components.
            Tools_FontChanger.changeSizeOfFont(main, -1, null, true);
            return main;
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex); return null;}
    }
    
    /**
     * Makes sure we transfer the correct moveout options
     */
    protected void prepMoveoutOptions()
    {
        try
        {
            // At most one of ApplyLMO and ApplyTrendData can be true, since both come from the
            // same selected index; index 0 clears both.
            m_moveoutTrendData.ApplyLMO = (m_radMoveout.getSelectedIndex()==1);
            m_moveoutTrendData.ApplyTrendData = (m_radMoveout.getSelectedIndex()==2);
            // LmoVel is copied whatever option is chosen, so switching to linear moveout later
            // already has the current velocity.
            m_moveoutTrendData.LmoVel = m_lmoSlider.getDoubleValue();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            // Only the LMO slider is handled; the velocity is re-copied and the gather redrawn
            // without unzooming, keeping the current view.
            if(sender == m_lmoSlider)
            {
                prepMoveoutOptions();
                processEnsemble(false);
            }
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    //--------------------------------------------------------
    //Logic
    //--------------------------------------------------------
    
    /**
     * Loads the shot/rec data for the map plot
     */
    protected void reloadShotRecData()
    {
        try
        {
            // Either result may be null; reloadMapPlot skips a null paintable instead of failing.
            m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
            m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Reloads the map plot
     */
    protected void reloadMapPlot()
    {
        try
        {
            //Cleanup
            Java2D_Widget w = m_basemapWidget.mainWidget();
            // Clearing first keeps repeated reloads from stacking duplicate paintables on the map.
            w.clearPaintableList();
            w.clearEventConsumerList();

            //Shots/rec
            if(m_shotPaintable != null)
                w.addPaintable(m_shotPaintable,-9999);
            if(m_receiverPaintable != null)
                w.addPaintable(m_receiverPaintable,-9999);
            
            //Picking (selected)
            w.addPaintable(m_moveoutTrendData, MoveoutTrendData.PlotType.Map.ordinal());
            
            //Sparse
            if(m_rad_sparse != null && m_rad_sparse.isSelected())
            {
                SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
                if(sparse.size() > 0)
                {
                    Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray(sparse);
                    w.addPaintable(pa, -9999);
                }
            }

            //Spatial transforms etc.
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            // mooz is called after the basemap transform technique is set.
            w.mooz();

            //Add click events
            w.clearEventConsumerList();
            w.addZoomer();
            w.addEventConsumer(m_leftClickUEC);
            w.addEventConsumer(m_mapKeyUEC);
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            // Returns early so the recompute button does not fall through to the clear and radio
            // checks.
            if(e.getSource() == m_btnRecomputeModel)
            {
                recomputeTomoModel();
                return;
            }

            //Process event
            if(e.getSource() == m_clearButton)
            {
                // Clears picks and traces together, then unzooms on the empty gather and redraws
                // the map without the picked locations.
                m_moveoutTrendData.clear();
                m_inputEnsemble.clearTraces(true);
                processEnsemble(true);
                reloadMapPlot();
            }
            if(e.getSource() == m_rad_sparse || e.getSource() == m_rad_shot || e.getSource() == m_rad_cmp)
            {
                reloadMapPlot();
            }
        }
        catch(Exception error) 
        {ExceptionMonitor.add(error);}
    }
    
    /**
     * Reloads the wiggle
     */
    public void reloadWiggle()
    {
        try
        {
            // Slot 0 is also where createRightPlot attached the moveout picker.
            m_widget.setEnsemble(0, m_processedEnsemble);
            m_widget.setRangeExpander(0, true, 0.0, 0.0, true, 0.0, 0.0);
            m_widget.clearAndLoadWigglePaintables();
            // The trend branches are added after the wiggle paintables are reloaded, so the
            // overlay is redrawn on each full reload.
            m_widget.addPaintable(0,m_moveoutTrendData, MoveoutTrendData.PlotType.Branch.ordinal());
            // Unzooming fits the view to the new gather; callers that want to keep their zoom use
            // forcePaintAll via processEnsemble(false) instead.
            m_widget.unzoom();
        }
        catch(Exception error)
        {ExceptionMonitor.add(error);}
    }
    
    /**
     * All processing should bottleneck through this routine.  There
     * should not be any other calls to ensemble process directly.
     * @param unzoom 
     */
    protected void processEnsemble(boolean unzoom)
    {
        try
        {
            //Process
            if(m_inputEnsemble == null)
                m_processedEnsemble = null;
            else
            {
                // Each call refreshes the scratch copy from the input and the sequence works on
                // that copy, so changing sequence or moveout settings starts again from the loaded
                // traces instead of an already shifted result.
                m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy);
                m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
            }

            //Display
            shiftTraces();
            // true is used when the gather or moveout mode changes; false repaints in place after
            // a pick, slider move or sequence edit.
            if(unzoom)
                reloadWiggle();
            else
                m_widget.forcePaintAll();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Shifts the traces based on the current moveout option
     */
    protected void shiftTraces()
    {
        try
        {
            //No moveout?
            if(m_radMoveout.getSelectedIndex() == 0)
                return;
            if(m_processedEnsemble == null)
                return;

            //Trace header indices
            int indexOffset = m_processedEnsemble.dictionary().getEntryIndex("Trace","Offset");
            int indexShotX = m_processedEnsemble.dictionary().getEntryIndex("Shot","Easting");
            int indexShotY = m_processedEnsemble.dictionary().getEntryIndex("Shot","Northing");
            int indexRecX = m_processedEnsemble.dictionary().getEntryIndex("Receiver","Easting");
            int indexRecY = m_processedEnsemble.dictionary().getEntryIndex("Receiver","Northing");

            //LMO only?
            if(m_radMoveout.getSelectedIndex() == 1)
            {
                // The slider is read directly here instead of the copy held in
                // m_moveoutTrendData.LmoVel.
                double lmoVel = m_lmoSlider.getDoubleValue();
                for(int t=0; t<m_processedEnsemble.traceCount(); t++)
                {
                    FloatArrayWrapper wrapper = m_processedEnsemble.trace(t).data();
                    double offset = m_processedEnsemble.trace(t).header().getDouble(indexOffset);
                    // Example: offset 1500 and velocity 3000 give a shift of 1000*1500/3000 = 500,
                    // so the first-sample coordinate moves by -500 and an arrival at 500 lines up
                    // at zero, flattening events that travel at the slider velocity.
                    float shift = (float)(1000.0*offset/lmoVel);
                    wrapper.addShiftToFirstSampleCoord(0.0f-shift);
                }
                return;
            }

            //Moveout?
            if(m_radMoveout.getSelectedIndex() == 2)
            {
                for(int t=0; t<m_processedEnsemble.traceCount(); t++)
                {
                    EnsembleTrace trace = m_processedEnsemble.trace(t);
                    FloatArrayWrapper wrapper = trace.data();
                    double offset = trace.header().getDouble(indexOffset);
                    double sx = trace.header().getDouble(indexShotX);
                    double sy = trace.header().getDouble(indexShotY);
                    double rx = trace.header().getDouble(indexRecX);
                    double ry = trace.header().getDouble(indexRecY);
                    // The trend is evaluated at the shot-receiver midpoint; a shot at (1000, 2000)
                    // and a receiver at (3000, 2000) give the point (2000, 2000).
                    double x = 0.5*(sx+rx);     //cmp location
                    double y = 0.5*(sy+ry);     //cmp location
                    // Each trace gets its own shift from the trend time at its midpoint and
                    // offset, subtracted just as in the LMO branch.
                    float shift = m_moveoutTrendData.getTime(x, y, (float)offset, true);
                    wrapper.addShiftToFirstSampleCoord(0.0f-shift);
                }
                return;
            }
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Recomputes the tomo model
     */
    public void recomputeTomoModel()
    {
    }
    
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // Changing the moveout mode alters every trace's timing, so the view is unzoomed as
            // well as repainted.
            if(sender == m_radMoveout)
            {
                prepMoveoutOptions();
                processEnsemble(true);
                return;
            }
            
            if(sender == m_moveoutUEC)
            {
                // The UEC's current pick arrays replace the selected location's picks, and
                // interpolate is rerun so the shifts and trend tabs use the new values.
                m_moveoutTrendData.setSelected(m_moveoutUEC.PointCount, m_moveoutUEC.Offset, m_moveoutUEC.Time);
                m_moveoutTrendData.interpolate();
                // No return follows this block; the later sender tests fail for the UEC, and the
                // final check against m_leftClickUEC ends the method.
                processEnsemble(false);
                recomputeTomoModel();
            }
            
            //Axis lockers
            if(sender == m_axisLockerTime)
            {
                m_widget.setAxisLocked_Time(m_axisLockerTime.locked(),m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }
            if(sender == m_axisLockerOffset)
            {
                m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
                return;
            }

            //Sequence
            if(sender == m_sequence)
            {
                // Only changes flagged as sequence modifications trigger re-processing; other
                // sequence messages are ignored.
                if(m_sequence.MessageData.SequenceModified)
                    processEnsemble(false);
                return;
            }
            
            //Remove a location?
            if(sender == m_mapKeyUEC)
            {
                if(m_mapKeyUEC.KeyCode == KeyEvent.VK_R)
                {
                    // Removes the location nearest the key-press pixel, then redraws the map so
                    // the removed point disappears at once.
                    m_moveoutTrendData.removeLocation(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);
                    reloadMapPlot();
                    m_basemapWidget.mainWidget().repaint();
                    // If no location is selected after the removal, the gather is emptied and the
                    // display reset so wiggles are not left without a trend.
                    if(m_moveoutTrendData.Selected == null)
                    {
                        m_inputEnsemble.clearTraces(false);
                        processEnsemble(true);
                    }
                }
                return;
            }
            
            //Map click?
            if(sender != m_leftClickUEC) return;
            handleMapClick();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Called whenever the map is clicked
     */
    public void handleMapClick()
    {
        try
        {
            // The raw click position is kept first; the CMP and shot branches then replace it with
            // the coordinates of the location the trend data selected.
            m_worldX = m_leftClickUEC.WorldX;
            m_worldY = m_leftClickUEC.WorldY;
            
            //Standard CMP gather
            if(m_rad_cmp.isSelected())
            {
                //Model stuff
                m_moveoutTrendData.selectLocation(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY, m_worldX, m_worldY);
                m_moveoutTrendData.interpolate();
                m_worldX = m_moveoutTrendData.Selected.X;
                m_worldY = m_moveoutTrendData.Selected.Y;

                //Selection stuff
                if(RefractionStaticsProject.singleton().dim3D())
                {
                    // The world position is converted to inline and crossline, and the gather
                    // collects bins up to radius from that bin; radius 1 gives a 3 x 3 block.
                    Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
                    grid3D.setWorldLocation(m_worldX,m_worldY);
                    int radius = m_radiusCombo.getSelectedIndex();
                    m_inputEnsemble.clearTraces(false);
                    RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble, grid3D.Inline, grid3D.Crossline, radius, true);
                }
                else
                {
                    IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
                    // In 2D the location maps to a single bin index, and the radius counts bins on
                    // each side, so index 2 covers 5 bins.
                    int bin = grid2D.getBin(m_worldX, m_worldY);
                    int radius = m_radiusCombo.getSelectedIndex();
                    m_inputEnsemble.clearTraces(false);
                    RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, bin, radius, true);
                }
            }
            
            //Precomputed sparse CMP
            if(m_rad_sparse.isSelected())
            {
                SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();       
                // The nearest precomputed sparse CMP fills the input ensemble from the raw click
                // position; geometry headers and the project's input processing are then applied
                // to it.
                sparse.selectNearestCMP(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY,m_inputEnsemble);
                RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble,true,true);
                RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
                
                //Model stuff
                m_moveoutTrendData.selectLocation_Coords(sparse.SelectedX, sparse.SelectedY, 100.0);
            }
            
            //Shot gather
            if(m_rad_shot.isSelected())
            {
                //We need to move the mouse location over 
                m_moveoutTrendData.selectLocation(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY, m_worldX, m_worldY);
                m_moveoutTrendData.interpolate();
                m_worldX = m_moveoutTrendData.Selected.X;
                m_worldY = m_moveoutTrendData.Selected.Y;
                
                //Selection stuff
                m_inputEnsemble.clearTraces(true);
                // The nearest shot to the snapped location is chosen from the project's shot
                // table, and its SelectedID names the gather to load.
                RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(m_worldX, m_worldY);
                int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
                RefractionStaticsProject.singleton().ensemble_Shot(m_inputEnsemble, sid,true);
                RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
            }

            //Common processing
            processEnsemble(true);
            Java2D_Widget w = m_basemapWidget.mainWidget();
            w.forceImageRepaint();
            w.repaint();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Accepts the currently interpolated model as if a user explicitly
     * entered these points.
     */
    protected void acceptInterp()
    {
        try
        {
            // Interpolated values are promoted only when they are valid and the selected location
            // has no picks of its own, so user picks are never overwritten.
            if(!m_moveoutTrendData.InterpolatedValid) return;
            if(m_moveoutTrendData.Selected.Offset != null)  return; //Already have a user selection
            // The interpolated offset and time arrays become the selected location's picks, with
            // their length as the point count, and interpolate then rebuilds the trend with them
            // included.
            m_moveoutTrendData.setSelected(m_moveoutTrendData.m_interpOffset.length, m_moveoutTrendData.m_interpOffset,m_moveoutTrendData.m_interpTime);
            m_moveoutTrendData.interpolate();
        }
        catch(Exception ex)
        {ExceptionMonitor.add(ex);}
    }
    
}
