/*
 * Runs a modal dialog for creating a GLI model. The user picks locations on a basemap, sees the
 * processed gather at each location as wiggles, and shapes a velocity-depth model for that
 * location interactively. A left-click on the map goes through handleMapClick, which gathers
 * traces from bins or from a sparse CMP gather. processEnsemble then runs those traces through the
 * interactive processing sequence and the optional linear-moveout shift, and reloadWiggle draws
 * the result with the current pick's model overlaid. Mouse events on the wiggles reach
 * handleGenericObjectListener, which redraws the velocity-depth plot through reloadModelPlot and
 * saves the pick collection after each final click. That pick collection is owned by the
 * RefractionStaticsProject singleton and shared by the map, the wiggle view and the model plot.
 * Every method with a body catches its exceptions and hands them to ExceptionMonitor instead of
 * throwing.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.GLI.GliInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.GLI.GliInteractiveModel_SingleLocation;
import com.BrasaLin.Refraction.GLI.GliModel;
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
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_GliInteractiveModel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Acts as the listener for its own widgets. Swing actions arrive in actionPerformed. The
 * user-event consumers, the axis lockers and the processing sequence all arrive in
 * handleGenericObjectListener. The linear-moveout slider arrives in handleParameterWidgetChanged.
 */
public class GliNewModelDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
    /**
     * Reset to false at the start of every showDialog call.
     */
    public boolean OK;
    protected Java2D_SimpleComposite m_widget;
    protected RadioPanel m_radioMethod;
    protected ComboStringListWrapper m_versionCombo;
    protected JLabel m_lblStatusVersion;
    protected JLabel m_lblStatus;
    protected JLabel m_lblNumInline;
    protected JLabel m_lblNumCrossline;
    protected JLabel m_lblNumZ;
    protected JLabel m_lblMemory;
    protected JLabel m_lblLayer;
    protected JTextField m_txtAngle;
    protected JTextField m_txtElevationSize;
    protected JTextField m_txtVelocitySize;
    protected JTextField m_txtName;
    protected JTextField m_txtMaxOffset;
    protected JButton m_btnCreateGli;
    protected JButton m_btnCancel;
    protected JButton m_clearButton;
    protected JCheckBox m_checkUseSparseGathers;

    protected JComboBox<String> m_radiusCombo;

    protected Java2D_UserEventConsumer_Line m_lineUEC;
    protected Java2D_UserEventConsumer_GliInteractiveModel m_gliModelUEC;
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
    protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;

    protected Java2D_AxisLocker m_axisLockerTime;
    protected Java2D_AxisLocker m_axisLockerDepth;
    protected Java2D_AxisLocker m_axisLockerVelocity;
    protected SliderWidget m_lmoSlider;

    protected Java2D_VertStackedEnsembleDisplayWidget m_wiggleWidget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected Sequence_MainWidget m_workerWidget;

    protected EnsembleWorker_Sequence m_sequence;

    /**
     * Created when the object is built, so createMapWidget and createModelComponent can lay them
     * out directly. The model composite shows velocity across and depth down, as titled in
     * reloadModelPlot.
     */
    protected Java2D_SimpleComposite m_basemapWidget = new Java2D_SimpleComposite(false);
    protected Java2D_SimpleComposite m_modelWidget = new Java2D_SimpleComposite(false);

    /**
     * Filled by reloadShotRecData. If loading fails they stay null, and reloadMapPlot then skips
     * them.
     */
    protected Java2D_Paintable_Table m_shotPainTable = null;
    protected Java2D_Paintable_Table m_receiverPainTable = null;

    /**
     * Location of the last map click after any snapping. Sparse-CMP picks and 2D picks are moved
     * to the selected CMP or bin centre. 3D picks keep the raw click position. The Z value is
     * interpolated by getElevation.
     */
    protected double m_worldX;
    protected double m_worldY;
    protected double m_worldZ;

    protected Ensemble m_inputEnsemble = new Ensemble(); // not a copy
    /**
     * Receives a fresh copy of m_inputEnsemble before each sequence run, so processing never
     * alters the gathered traces. This lets the same input be reprocessed whenever the sequence or
     * the moveout velocity changes.
     */
    protected Ensemble m_inputEnsembleCopy = new Ensemble(); // a copy
    /**
     * Output of the sequence with the moveout shift applied; this is the ensemble the wiggle
     * display shows. It is set to null when m_inputEnsemble is null.
     */
    protected Ensemble m_processedEnsemble = new Ensemble();

    /**
     * Temporary model drawn while the mouse moves over the wiggles. The constructor marks it as
     * not permanent.
     */
    protected GliInteractiveModel_SingleLocation m_gliModel = new GliInteractiveModel_SingleLocation();
    /**
     * Remembers the pick-collection entry last drawn in the model plot. reloadModelPlot uses it to
     * recompute that entry's model only when the current entry changes or a recompute is forced.
     */
    protected GliInteractiveModel_SingleLocation m_hack = null;

    /**
     * Passed to every computeGliModel call. It is cleared at the start of each event from
     * m_gliModelUEC and set to true only by a final click, so it stays true for later reloads
     * until the next such event.
     */
    protected boolean m_debug;

    public GliNewModelDialog()
    {
        OK = false;
        m_versionCombo = new ComboStringListWrapper();
        m_lblStatusVersion = new JLabel("okay");
        m_lblStatus = new JLabel("");
        m_lblNumInline = new JLabel("",SwingConstants.RIGHT);
        m_lblNumCrossline = new JLabel("",SwingConstants.RIGHT);
        m_lblNumZ = new JLabel("",SwingConstants.RIGHT);
        m_lblMemory = new JLabel("",SwingConstants.RIGHT);
        m_lblLayer = new JLabel("",SwingConstants.RIGHT);
        m_txtAngle = new JTextField("0");
        m_txtElevationSize = new JTextField("300");
        m_txtVelocitySize = new JTextField("500");
        m_txtName = new JTextField("");
        m_txtMaxOffset = new JTextField("10000");
        m_checkUseSparseGathers = null;
        m_radiusCombo = new JComboBox<String>();
        m_lineUEC = new Java2D_UserEventConsumer_Line();
        m_gliModelUEC = new Java2D_UserEventConsumer_GliInteractiveModel();
        m_leftClickUEC = null;
        m_mapKeyUEC = null;
        m_axisLockerTime = null;
        m_axisLockerDepth = null;
        m_axisLockerVelocity = null;
        m_lmoSlider = null;
        m_wiggleWidget = null;
        m_wiggleOptionsWidget = null;
        m_workerWidget = null;
        m_sequence = null;
        m_debug = false;


        try
        {
            // The parts depend on their build order. createLeft must run first because it creates
            // m_wiggleOptionsWidget, the sparse-gather checkbox and the map click and key
            // consumers. createRightParent then attaches that options widget to the new wiggle
            // widget.
            this.getContentPane().setLayout(new BorderLayout());

            m_gliModel.Permanent = false;

            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createLeft());
            splitter.setRightComponent(createRightParent());

            // The shot and receiver paintables must exist before the first reloadMapPlot, or the
            // initial map would lack them.
            reloadShotRecData();
            reloadMapPlot();

            this.getContentPane().add(splitter,BorderLayout.CENTER);


            // Because the dialog is application-modal, setVisible(true) in showDialog blocks until
            // the dialog is hidden or disposed. HIDE_ON_CLOSE keeps the instance so it can be
            // shown again.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.setSize(950,750);
            this.setTitle("Create new GLI model");
            this.setLocationRelativeTo(null);
        }
        catch (Exception error)
        {
            // On failure the dialog keeps whatever parts were already built.
            ExceptionMonitor.add(error);
        }
        
    }

    /**
     * Fills the version combo from the project's version list.
     */
    protected void reloadVersions()
    {
        try
        {
            ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
            m_versionCombo.setStringArray(versionList);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rebuilds all three plots before showing the dialog. Because the dialog is modal,
     * requestFocus only runs after the dialog has been closed.
     */
    public void showDialog()
    {
        try
        {
            OK = false;

            reload();
            this.setVisible(true);
            requestFocus();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
    }

    protected boolean m_versionOkay = false;

    protected JComponent createLeft()
    {
        try
        {
            // The sequence runs interactively under the name LinearTrend. Registering this dialog
            // as its listener lets edits to the sequence trigger reprocessing.
            m_workerWidget = new Sequence_MainWidget("LinearTrend",EnsembleWorker_Sequence.SequenceType.Interactive);
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);

            // Vertical panel holding the wiggle display options: a filled side, clipping on and no
            // trace overlap. Its fonts are shrunk by two points.
            LinearLayoutWidget mainDisplay = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget(null);
            m_wiggleOptionsWidget.setFill(false, true);
            m_wiggleOptionsWidget.setClippingState(true);
            m_wiggleOptionsWidget.setNoOverlap();
            mainDisplay.addComponent(m_wiggleOptionsWidget, 0);
            mainDisplay.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(mainDisplay, -2, null, true);

            // Three cards share the left side: the basemap with its controls, the processing
            // sequence, and the wiggle options.
            BitmapCardWidget bitmapCardWidget = new BitmapCardWidget();
            bitmapCardWidget.addComponent(BitmapEnum.Basemap, createMapWidget(), "Basemap");
            bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
            bitmapCardWidget.addComponent(BitmapEnum.Wiggle, mainDisplay, "Wiggle display options");


            return bitmapCardWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
        
    }

    protected JComponent createRightParent()
    {
        try
        {
            // Wiggles go on the left of the right-hand splitter and the velocity-depth plot on the
            // right.
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createWiggleComponent());
            splitter.setRightComponent(createModelComponent());
            return splitter;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createWiggleComponent()
    {
        try
        {
            LinearLayoutWidget topLevel = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget topBar = topLevel.createHorizontal(0, null, 0);
            m_axisLockerTime = new Java2D_AxisLocker("Lock time", "Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            topBar.addComponent(m_axisLockerTime, 2);

            // The slider's change events come back through handleParameterWidgetChanged. Its
            // checkbox turns the moveout on or off, and its value is the velocity that shiftTraces
            // divides offsets by.
            m_lmoSlider = new SliderWidget(this, "Apply linear moveout", "Linear moveout correction", 0, 3000.0, 1000.0, 22000.0);
            topBar.addComponent(m_lmoSlider, 3);

            m_wiggleWidget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            m_wiggleWidget.setHeaderPlotVisibleCount(0, 0);
            m_wiggleWidget.HeaderTextRowCount = 0;
            // The X axis is the Trace/Offset header, so the max-offset lock in reloadWiggle is in
            // offset units.
            m_wiggleWidget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            m_wiggleWidget.setAxisTableColumn("Trace", "Offset");

            m_wiggleWidget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            topLevel.addComponent(m_lblStatus,0);
            topLevel.addComponent(m_wiggleWidget,10);
            m_wiggleWidget.addZoomer();

            // The GLI consumer receives mouse events on the wiggle display, and its events drive
            // the interactive model through handleGenericObjectListener.
            m_wiggleWidget.addEventConsumer(0, m_gliModelUEC);
            m_gliModelUEC.addListener(this);

            return topLevel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createModelComponent()
    {
        try
        {
            LinearLayoutWidget topLevel = LinearLayoutWidget.vert(0, null);

            LinearLayoutWidget topbar = topLevel.createHorizontal(0, null, 0);
            // The depth locker later limits the model plot's Y axis, and the velocity locker its X
            // axis.
            m_axisLockerDepth = new Java2D_AxisLocker("Lock depth", "Lock axis ");
            m_axisLockerDepth.listener().addListener(this);
            topbar.addComponent(m_axisLockerDepth, 2);


            m_axisLockerVelocity = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
            m_axisLockerVelocity.listener().addListener(this);
            topbar.addComponent(m_axisLockerVelocity, 2);

            m_modelWidget.setColorScaleVisible(false);

            topLevel.addComponent(m_modelWidget, 10);

            return topLevel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }

    }

    protected JComponent createMapWidget()
    {
        try
        {
            LinearLayoutWidget mapWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

            // In 2D projects the box stays unchecked and disabled, so handleMapClick always
            // gathers bins there. In 3D projects it starts checked and enabled only when the
            // project's sparse CMP gathers are valid.
            m_checkUseSparseGathers = new JCheckBox("Use precomputed CMP gathers"); // defaultChecked: false

            if (RefractionStaticsProject.singleton().dim3D())
            {
                LinearLayoutWidget widget = mapWidget.createVertical(3,"Sparse CMP gathers",0);

                widget.addComponent(m_checkUseSparseGathers,0);
                widget.createLabel("Sparse CMP gathers computed under the Sort menu",0,0);

                SparseCmpGatherManager cmpManager = RefractionStaticsProject.singleton().sparseCmpGathers();
                m_checkUseSparseGathers.setSelected(cmpManager.valid());
                m_checkUseSparseGathers.setEnabled(cmpManager.valid());
                m_checkUseSparseGathers.addActionListener(this);
            }
            else
            {
                m_checkUseSparseGathers.setSelected(false);
                m_checkUseSparseGathers.setEnabled(false);
            }


            m_btnCreateGli = new JButton("Create new GLI model");
            m_btnCreateGli.addActionListener(this);


            m_txtMaxOffset.addActionListener(this);
            m_txtName.addActionListener(this);

            GridLayoutWidget grid = mapWidget.createGridLayoutWidget(0,"Model, Offset",0);
            grid.addSimple(0,new JLabel("Model name"),m_txtName);
            grid.addSimple(1,new JLabel("Max offset"),m_txtMaxOffset);
            grid.addSimple(2,new JLabel(" "),m_btnCreateGli);



            LinearLayoutWidget binWidget = mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,"Number of bins",0);
            // The combo index is passed straight to the binning call as the radius. Index 0 reads
            // "1 bin", and index i≥1 reads 2i+1 bins. For example, index 3 reads "7 x 7 bins" in
            // 3D and "7 bins" in 2D.
            m_radiusCombo.addItem("1 bin");
            if (RefractionStaticsProject.singleton().dim3D())
            {
                for (int i=1; i<11; i++)
                {
                    int num = 2*i + 1;
                    String entry = String.format("%d x %d bins",num, num);
                    m_radiusCombo.addItem(entry);
                }
            }
            else
            {
                for (int i=1; i<11; i++)
                {
                    int num = 2*i + 1;
                    String entry = String.format("%d bins",num);
                    m_radiusCombo.addItem(entry);
                }
            }
            // Defaults to radius 1, which is 3 bins in 2D or 3 x 3 in 3D.
            m_radiusCombo.setSelectedIndex(1);
            binWidget.addComponent(m_radiusCombo,10);

            mapWidget.createLabel("Left-click to add/select location",2,0);
            mapWidget.createLabel("Press \"r\" to remove nearest location",2,0);


            m_basemapWidget.setAxesVisible(false,false);
            m_basemapWidget.setColorScaleVisible(true);
            mapWidget.addComponent(m_basemapWidget,10);

            LinearLayoutWidget bottom =  mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
            m_clearButton = bottom.createButton("Remove all",this,0);
            bottom.addStretch(10);


            // Both consumers are only created here. They are registered on the map widget by
            // reloadMapPlot.
            m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
            m_leftClickUEC.addListener(this);


            m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
            m_mapKeyUEC.addListener(this);




            return mapWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Builds a black plus-symbol point layer of live rows from a geometry table. For table "Shot"
     * the query also selects ShotID, and the row count is capped at Pecos.MaxQueryRowCount.
     * Returns null on failure.
     */
    protected Java2D_Paintable_Table createPT(String tableName, String colX, String colY)
    {
        try
        {
            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();

            String colID = tableName + "ID";
            String query = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE",colX, colY, colID, tableName);
            Table_Abstract table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
            painter.setTable(table);

            painter.UseColorScale = false;
            painter.FixedColor = Color.BLACK;
            painter.Symbol = Java2D_PointSymbol.Plus;
            painter.DrawMoveVectors = false;

            painter.Size_UsePixel = true;
            painter.Size_Pixel = 3;

            painter.setAxisX(colX);
            painter.setAxisY(colY);

            return painter;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
        
    }

    /**
     * Returns the project's geometry database, or null after logging a failure.
     */
    protected IDatabaseConnection database()
    {
        try
        {
            return RefractionStaticsProject.singleton().geometryDatabase();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Runs the checks in order and shows an error box at the first one that fails, returning
     * false. The checks are a missing text, a cleaned name shorter than two characters, an
     * existing folder of that name, and the reserved name.
     */
    protected boolean nameOkay()
    {
        try
        {
            String name = m_txtName.getText();
            if (name == null)
            {
                JOptionPane.showMessageDialog(null,"Please enter a name","Cannot create model",JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // The cleaned name is written back to the field, so createNew reads the same text that
            // was checked.
            name = Tools_Strings.removeCrap(name, true);
            m_txtName.setText(name);
            if (name.length() < 2)
            {
                JOptionPane.showMessageDialog(null,"The name must have at least two characters","Cannot create model",JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A model is a folder under the project's GLI path, so an existing folder marks a
            // duplicate name.
            String path = RefractionStaticsProject.singleton().gliProjectsPath() + "/" + name;
            if (Tools_FileSystem.exists_path(path))
            {
                JOptionPane.showMessageDialog(null,"Model with that name already exists","Cannot create model",JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // The comparison ignores case, so "shotrecstacks" is rejected as well.
            if (name.equalsIgnoreCase("ShotRecStacks"))
            {
                JOptionPane.showMessageDialog(null,"Invalid name","Cannot create model",JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Builds a GliModel prepared for interactive use under the checked name and installs it as the
     * project's model. Disposing the dialog then ends the blocked showDialog call.
     */
    protected void createNew()
    {
        try
        {
            if (!nameOkay())
            {
                return;
            }

            String name = m_txtName.getText();

            GliModel gliModel = new GliModel();
            gliModel.prepInteractiveModel(name);
            RefractionStaticsProject.singleton().setGliModel(gliModel);
            this.dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * True only when both WaterDepth and PointDepth columns exist. A table with WaterDepth alone
     * gives false.
     */
    protected boolean marineTableOkay(Table_Abstract tbl)
    {
        try
        {
            if (!tbl.column_exists("WaterDepth"))
            {
                return false;
            }
            if (tbl.column_exists("PointDepth"))
            {
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Both the shot table and the receiver table must pass the marine column check.
     */
    protected boolean checkMarineOkay()
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            Table_Abstract shotTable = project.shotTable();
            Table_Abstract recTable = project.receiverTable();

            return (marineTableOkay(shotTable) && marineTableOkay(recTable));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Rebuilds the map, then the wiggles, then the model plot. The model plot is called with both
     * flags false, so it recomputes only if the current pick has changed.
     */
    protected void reload()
    {
        try
        {
            reloadMapPlot();
            reloadWiggle();
            reloadModelPlot(false,false);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
    }

    /**
     * Rebuilds the basemap from scratch. It draws the shot and receiver layers, the sparse CMP
     * points when the box is checked and points exist, and the shared pick collection, all at the
     * same priority. It then refits the view.
     */
    public void reloadMapPlot()
    {
        try
        {
            Java2D_Widget widget = m_basemapWidget.mainWidget();
            widget.clearPaintableList();
            widget.clearEventConsumerList();

            if (m_shotPainTable != null)
            {
                widget.addPaintable(m_shotPainTable, -9999);
            }

            if (m_receiverPainTable != null)
            {
                widget.addPaintable(m_receiverPainTable, -9999);
            }

            // The null guard covers calls made before createMapWidget has created the checkbox.
            if (m_checkUseSparseGathers != null)
            {
                if (m_checkUseSparseGathers.isSelected())
                {
                    SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
                    if (sparse.size() > 0)
                    {
                        Java2D_PaintablePointArray array = new Java2D_PaintablePointArray(sparse);
                        widget.addPaintable(array, -9999);
                    }
                }
            }

            // The pick collection belongs to the project, so picks persist across reloads and
            // dialog showings.
            GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
            widget.addPaintable(pickCollection, -9999);

            widget.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            widget.mooz();
            // Consumers are cleared again just before being re-added, so repeated reloads never
            // register the zoomer or the click and key consumers twice.
            widget.clearEventConsumerList();
            widget.addZoomer();

            widget.addEventConsumer(m_leftClickUEC);
            widget.addEventConsumer(m_mapKeyUEC);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }

    /**
     * loadTemp adds the temporary model built from the wiggle consumer's state. reloadCurrent
     * forces the current pick's model to be recomputed even when the pick has not changed.
     */
    public void reloadModelPlot(boolean loadTemp, boolean reloadCurrent)
    {
        try
        {
            GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
            Java2D_Widget widget = m_modelWidget.mainWidget();

            m_modelWidget.setHorizontalTitle("Velocity");
            m_modelWidget.setVerticalTitle("Depth");

            Java2D_Paintable_AxisLines lines = new Java2D_Paintable_AxisLines();
            lines.DrawHorizontalLines = true;
            lines.DrawVerticalLines = true;

            widget.clearPaintableList();
            widget.addPaintable(lines, 2000);

            // Recomputes only when forced or when the project's current pick differs from the one
            // last drawn, which avoids work on every mouse move.
            if (reloadCurrent || m_hack != pickCollection.current())
            {
                m_hack = pickCollection.current();

                int q =0;
                if (m_debug)
                {
                    q = 0;
                }

                if (m_hack != null)
                {
                    m_hack.computeGliModel(m_debug);
                    // Only a current pick whose model is valid is switched to a red line.
                    if (m_hack.modelValid())
                    {
                        m_hack.LineColor = Color.RED;
                    }
                }
            }
            if (m_hack != null)
            {
                widget.addPaintable(m_hack, 2001);
            }

            // The temporary model is refilled from the consumer on each mouse move and drawn only
            // if the computed model is valid.
            if (loadTemp)
            {
                m_gliModelUEC.prepGliModel(m_gliModel,true);
                m_gliModel.computeGliModel(m_debug);
                if (m_gliModel.modelValid())
                {
                    widget.addPaintable(m_gliModel, 2000);
                }
            }

            // Sets the Inverted transform technique, then mooz refits the plot to the paintables
            // just added.
            widget.transform().setTechnique( Java2D_Transform.Technique.Inverted);
            widget.mooz();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }

    /**
     * Gathers traces for the clicked point, makes that point the current pick, and refreshes the
     * wiggles and the map. Which gathering path runs depends on the sparse-gather checkbox and on
     * whether the project is 3D.
     */
    public void handleMapClick()
    {
        try
        {
            m_worldX = m_leftClickUEC.WorldX;
            m_worldY = m_leftClickUEC.WorldY;

            if (!m_checkUseSparseGathers.isSelected())
            {
                if (RefractionStaticsProject.singleton().dim3D())
                {
                    Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
                    grid3D.setWorldLocation(m_leftClickUEC.WorldX,m_leftClickUEC.WorldY);

                    // The combo index doubles as the bin radius, as described in createMapWidget.
                    int radius = m_radiusCombo.getSelectedIndex();

                    m_inputEnsemble.clearTraces(false);
                    RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble,grid3D.Inline,grid3D.Crossline,radius,true);
                }
                else
                {
                    IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
                    int bin = grid2D.getBin(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
                    int radius = m_radiusCombo.getSelectedIndex();

                    // In 2D the stored location moves to the centre of the clicked bin.
                    m_worldX = grid2D.getX(bin);
                    m_worldY = grid2D.getY(bin);

                    m_inputEnsemble.clearTraces(false);
                    RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, bin, radius, true);
                }
            }
            else
            {
                SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
                // Picks the sparse CMP gather nearest the click into m_inputEnsemble. The stored
                // location becomes that gather's position.
                sparse.selectNearestCMP(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, m_inputEnsemble);
                m_worldX = sparse.SelectedX;
                m_worldY = sparse.SelectedY;

                // Sparse gathers get geometry headers and a run of the project's input-data
                // processor here before processing. The bin paths do not call these.
                RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble, true, true);
                RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
            }

            GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
            // Search distance passed to setCurrent: 300 normally, or 1000 when the project uses
            // feet.
            double minDistance = 300.0;
            if (RefractionStaticsProject.singleton().units_feet()) {minDistance = 1000.0;}
            // Elevation is interpolated at the stored location, which may have been snapped.
            m_worldZ = getElevation(m_worldX,m_worldY);

            int pause =0;
            pickCollection.setCurrent(m_worldX, m_worldY, m_worldZ,minDistance);

            pause = 0;
            if (pickCollection.current() != null)
            {
                // The current pick takes the slider's moveout settings, so its model matches the
                // shifted wiggles.
                pickCollection.current().ApplyLMO = m_lmoSlider.isCheckSelected();
                pickCollection.current().VelocityLMO = m_lmoSlider.getDoubleValue();
            }

            // Passing true reloads and unzooms the wiggle view for the new gather. The map image
            // is then forced to repaint so the new pick shows.
            processEnsemble(true);
            Java2D_Widget widget = m_basemapWidget.mainWidget();
            widget.forceImageRepaint();
            widget.repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // inverse-distance weighted elevation from live shots and receivers
    protected double getElevation(double x, double y)
    {
        try
        {
            // sum2 starts just above zero. If every row is killed or the tables are empty, the
            // result is 0/1e-50, which is 0, not NaN.
            double sum1 = 0.0;
            double sum2 = 1.0e-50;

            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract receiverTable = RefractionStaticsProject.singleton().receiverTable();

            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexShotZ = shotTable.column_indexOfColumn("Elevation");

            int indexReceiverX = receiverTable.column_indexOfColumn("Easting");
            int indexReceiverY = receiverTable.column_indexOfColumn("Northing");
            int indexReceiverZ = receiverTable.column_indexOfColumn("Elevation");

            int indexShotKilled = shotTable.column_indexOfColumn("Killed");
            int indexReceiverKilled = receiverTable.column_indexOfColumn("Killed");

            for (int shot=0; shot<shotTable.row_count(); shot++)
            {
                boolean shotKilled = shotTable.getBool(shot, indexShotKilled);
                if (shotKilled) {continue;}

                double shotX = shotTable.getDouble(shot, indexShotX);
                double shotY = shotTable.getDouble(shot, indexShotY);
                double shotZ = shotTable.getDouble(shot, indexShotZ);

                double dx = x - shotX;
                double dy = y - shotY;
                double dSq = dx*dx + dy*dy;

                // Weight falls with the fourth power of distance. At dx=3, dy=4, dSq=25 and
                // weight=1/626. At distance 10, weight≈1e-8, so the nearest stations dominate, and
                // a station exactly at (x,y) has weight 1.
                double weight = 1.0/(1.0 + dSq*dSq);

                sum1 += weight * shotZ;
                sum2 += weight;
            }


            // Receivers feed the same two sums, so the result is one average over live shots and
            // receivers together.
            for (int receiver=0; receiver<receiverTable.row_count(); receiver++)
            {
                boolean receiverKilled = receiverTable.getBool(receiver, indexReceiverKilled);
                if (receiverKilled) {continue;}

                double receiverX = receiverTable.getDouble(receiver, indexReceiverX);
                double receiverY = receiverTable.getDouble(receiver, indexReceiverY);
                double receiverZ = receiverTable.getDouble(receiver, indexReceiverZ);

                double dx = x - receiverX;
                double dy = y - receiverY;
                double dSq = dx*dx + dy*dy;

                double weight = 1.0/(1.0 + dSq*dSq);

                sum1 += weight * receiverZ;
                sum2 += weight;
            }


            return sum1/sum2;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    /**
     * Reprocesses the current input through the sequence and reapplies the moveout shift. Passing
     * true reloads the wiggle view and resets its zoom. Passing false only repaints it, keeping
     * the current zoom for sequence and slider edits.
     */
    protected void processEnsemble(boolean mooz)
    {
        try
        {
            if (m_inputEnsemble == null)
            {
                m_processedEnsemble = null;
            }
            else
            {
                // Copying first keeps m_inputEnsemble unchanged, so each run starts from the
                // original traces.
                m_inputEnsemble.copyToOtherEnsemble(m_inputEnsembleCopy) ;

                m_processedEnsemble =  m_sequence.work(m_inputEnsembleCopy);
            }

            shiftTraces(); //this shift is temporary - visual only

            if (mooz)
            {
                reloadWiggle();
            }
            else
            {
                m_wiggleWidget.forcePaintAll();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Leaves the ensemble as it is when it is null, when it has no Trace/Offset header, or when
     * the slider's checkbox is off.
     */
    protected void shiftTraces()
    {
        try
        {
            if (m_processedEnsemble == null)
            {
                return;
            }

            if (!m_processedEnsemble.dictionary().containsEntry("Trace","Offset"))
            {
                return;
            }

            int indexOffset = m_processedEnsemble.dictionary().getEntryIndex("Trace","Offset");

            if (m_lmoSlider.isCheckSelected())
            {
                double vel = m_lmoSlider.getDoubleValue();
                for (int t=0; t<m_processedEnsemble.traceCount(); t++)
                {
                    FloatArrayWrapper wrapper = m_processedEnsemble.trace(t).data();
                    double offset = m_processedEnsemble.trace(t).header().getDouble(indexOffset);
                    // For example, offset 2000 at velocity 4000 gives 1000·2000/4000 = 500.
                    // Applying −500 moves that trace 500 earlier, so an arrival at exactly that
                    // velocity lines up flat. Since processEnsemble rebuilds from the unshifted
                    // input, a new velocity replaces the old shift instead of adding to it.
                    float shift = (float) (1000.0*(offset/vel));

                    wrapper.addShiftToFirstSampleCoord(0.0f - shift);

                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reloads the processed ensemble with the X axis locked from 0 to the max-offset field. It
     * overlays the current pick's freshly computed model at priority 1000 and then unzooms.
     */
    public void reloadWiggle()
    {
        try
        {
            // The max offset is read from its text field through Tools_Widget.extractDouble.
            double maxOffset = Tools_Widget.extractDouble(m_txtMaxOffset,2000.0,10.0,22000.0);
            m_wiggleWidget.setAxisLocked_X(true, 0.0,maxOffset);
            m_wiggleWidget.setEnsemble(0, m_processedEnsemble);
            m_wiggleWidget.setRangeExpander(0, true, 0.0, 0.0, true, 0.0, 0.0);
            m_wiggleWidget.clearAndLoadWigglePaintables();

            GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
            if (pickCollection.current() != null)
            {
                pickCollection.current().computeGliModel(m_debug);
                m_wiggleWidget.addPaintable(0, pickCollection.current(),1000);

            }

            m_wiggleWidget.unzoom();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void reloadShotRecData()
    {
        try
        {
            // Both layers are loaded with the Elevation column, which basemap draws with its
            // colour scale.
            m_shotPainTable = Tools_RefractionStaticsProject.loadGeomPO("Shot","Elevation");
            m_receiverPainTable = Tools_RefractionStaticsProject.loadGeomPO("Receiver","Elevation");


        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Dispatches by sender. The branches for the GLI consumer, the line consumer and the key
     * consumer do not return, so they fall through to the final guard, which lets only the
     * left-click consumer reach handleMapClick.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();

            if (sender == m_gliModelUEC)
            {
                m_lblStatus.setText(" ");
                m_debug = false;
                // On a mouse move the status line turns red with the reason when the model is
                // invalid, or blue with the velocity. The model plot then adds the temporary
                // model.
                if (m_gliModelUEC.IsMouseMoveEvent)
                {
                    if (!m_gliModelUEC.currentValid())
                    {
                        m_lblStatus.setForeground(Color.RED);
                        m_lblStatus.setText(m_gliModelUEC.reasonNotValid());
                    }
                    else
                    {
                        m_lblStatus.setForeground(Color.BLUE);

                        // The velocity is truncated, not rounded: 2487.9 shows as 2487.
                        String s = String.format("Current velocity = %d",(int) m_gliModelUEC.currentVelocity());
                        m_lblStatus.setText(s);
                    }

                    reloadModelPlot(true,false);
                }

                // A final click copies the consumer's model into the current pick and saves the
                // whole pick collection. It then forces the model plot to recompute and redraws
                // the wiggle overlay.
                if (m_gliModelUEC.IsFinalClickEvent)
                {
                    m_debug = true;
                    if (pickCollection.current() != null)
                    {
                        m_gliModelUEC.prepGliModel(pickCollection.current(),false );
                        m_gliModelUEC.handleImageJustPainted();
                        pickCollection.save();
                    }
                    reloadModelPlot(false,true);
                    reloadWiggle();
                }
            }


            if (sender == m_versionCombo)
            {
                return;
            }

            if (sender == m_lineUEC)
            {
                // The line azimuth is converted from radians to degrees for the angle field.
                double angle = 180 * m_lineUEC.Azimuth / Math.PI;
                // For example, an azimuth of π/4 gives 45.0. reload() then rebuilds all three
                // plots.
                m_txtAngle.setText(Double.toString(angle));
                reload();
            }

            if (sender == m_axisLockerDepth)
            {
                // The lock, min and max come from the depth locker's own fields, and mooz refits
                // the plot within them.
                m_modelWidget.mainWidget().transform().setAxisLockedY(m_axisLockerDepth.locked(), m_axisLockerDepth.min(),m_axisLockerDepth.max());
                m_modelWidget.mainWidget().mooz();
                return;
            }

            if (sender == m_axisLockerVelocity)
            {
                m_modelWidget.mainWidget().transform().setAxisLockedX(m_axisLockerVelocity.locked(), m_axisLockerVelocity.min(),m_axisLockerVelocity.max());
                m_modelWidget.mainWidget().mooz();
                return;
            }

            if (sender == m_axisLockerTime)
            {
                // The time lock applies only to the wiggle display.
                m_wiggleWidget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }

            if (sender == m_sequence)
            {
                // Other sequence messages are ignored. Edits reprocess without resetting the zoom.
                if (m_sequence.MessageData.SequenceModified)
                {
                    processEnsemble(false);
                }
                return;
            }

            if (sender == m_mapKeyUEC)
            {
                // The R key rebuilds and repaints the map, so its pick-collection layer shows the
                // current picks.
                if (m_mapKeyUEC.KeyCode == KeyEvent.VK_R)
                {
                    reloadMapPlot();

                    m_basemapWidget.mainWidget().repaint();
                }
            }

            if (sender != m_leftClickUEC)
            {
                return;
            }


            handleMapClick();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
    }

    /**
     * A slider change is pushed to both the wiggle consumer and the current pick, so the temporary
     * model and the stored pick use the same moveout. The gather is then reprocessed with the new
     * shift.
     */
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            if (sender == m_lmoSlider)
            {
                m_gliModelUEC.ApplyLMO = m_lmoSlider.isCheckSelected();
                m_gliModelUEC.VelocityLMO = m_lmoSlider.getDoubleValue();
                GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
                if (pickCollection.current() != null)
                {
                    pickCollection.current().ApplyLMO = m_lmoSlider.isCheckSelected();
                    pickCollection.current().VelocityLMO = m_lmoSlider.getDoubleValue();
                }
                processEnsemble(false);
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Edits to the angle, elevation-size and velocity-size fields each rebuild all three
            // plots.
            if (e.getSource() == m_txtAngle)
            {
                reload();
                return;
            }
            if (e.getSource() == m_txtElevationSize)
            {
                reload();
                return;
            }
            if (e.getSource() == m_txtVelocitySize)
            {
                reload();
                return;
            }
            if (e.getSource() == m_btnCancel)
            {
                this.dispose();
                return;
            }
            // Creation goes through nameOkay first, so a rejected name leaves the dialog open.
            if (e.getSource() == m_btnCreateGli)
            {
                createNew();
                return;
            }
            if (e.getSource() == m_clearButton)
            {
                // Removing all picks also empties the input traces. processEnsemble(true) then
                // shows the empty gather and reloadMapPlot drops the pick markers.
                GliInteractiveModel_PickCollection pickCollection = RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection();
                pickCollection.clear();

                m_inputEnsemble.clearTraces(true);
                processEnsemble(true);
                reloadMapPlot();
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
    }

}
