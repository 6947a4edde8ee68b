/*
 * Builds a Swing split pane for working with the project's current 3D eikonal tomography velocity
 * model. The left tabs choose, create, smooth, resample and batch-update models, and compute
 * statics and SEG-Y exports; the right tabs show a map view and a velocity profile. Every
 * operation reads or replaces the model held by the RefractionStaticsProject singleton, and
 * handleNewModel is the shared routine that refreshes labels, both map widgets, history and the
 * profile after a swap. The profile line drawn on the small map lives in m_profileLineUEC and is
 * copied into m_selectedProfileInfo by loadModel so it survives a model change. Code that changes
 * the model combo sets m_ignoreModelCombo around the change so the model is not loaded a second
 * time, and reloadUEH swaps the small map's mouse handlers to match the selected right-hand tab.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Tomography.Action_Eikonal3D_ExportSegy;
import com.BrasaLin.Action.Tomography.Action_Eikonal3D_NewThreadModel_Disk;
import com.BrasaLin.Action.Tomography.Action_Eikonal_DiskBased;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_TomoSynth;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.InversePowerInterpolator;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D_Polygon;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D_XtGeoConnection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseoverInfo;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Top-level tab component, and the listener for its own widgets. It receives button and radio
 * actions through actionPerformed, and combo and mouse-consumer notifications through
 * handleGenericObjectListener. Project-wide model changes arrive through handleMessenger, and
 * right-tab switches through stateChanged.
 */
public class TomoEikonal3DWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener,
        Messenger.Listener, PopupMenuButton.Listener, ISaveableFrame, ChangeListener
{
    /**
     * These four overrides give the saveable-frame tab its identity: a fully qualified key, a
     * short label, the same short text as its description, and a uniqueness flag that is set to
     * true.
     */
    @Override public String TAB_NAME() { return "com.BrasaLin.Windows.Refraction.Tomography.TomoEikonal3DWidget"; }
    @Override public String TAB_LABEL() { return "Tomo3D"; }
    @Override public String TAB_DESCRIPTION() { return "Tomo3D"; }
    @Override public boolean TAB_UNIQUE() { return true; }

    /**
     * Plain holder for a profile line's end points in both pixel and world coordinates. loadModel
     * fills it from m_profileLineUEC before swapping models, and handleNewModel copies it back
     * afterwards.
     */
    public class SelectedProfileInfo
    {
        /**
         * Screen positions on the small map, kept with the world positions so the line consumer
         * can be restored exactly as it was drawn.
         */
        protected int StartPixelX, StartPixelY, EndPixelX, EndPixelY;
        /**
         * Map coordinates of the profile ends. A value of 0 in any of the four is treated as "no
         * profile" by handleNewModel and loadMapProfile.
         */
        protected double StartWorldX, StartWorldY, EndWorldX, EndWorldY;
    }

    /**
     * Stays null until the first loadModel call; once created it is reused and overwritten on
     * every later load.
     */
    protected SelectedProfileInfo m_selectedProfileInfo;

    /**
     * Map panel with an attribute selector, elevation and depth inputs, overlay toggles and a
     * zoomable basemap plot. Two instances exist: the small one in the Model tab draws the profile
     * line, and the big one in the right-hand Map view tab draws the polygon instead.
     */
    protected class MapWidget extends LinearLayoutWidget implements ActionListener, ItemListener
    {
        /**
         * Plot area; the outer class reaches its main widget to install mouse consumers and to
         * convert world coordinates to pixels.
         */
        public Java2D_SimpleComposite CompositeWidget;
        /**
         * The item order matters: reloadPlot and itemStateChanged branch on indices 0 to 6, so
         * inserting or reordering items means updating those index tests as well.
         */
        public JComboBox<String> ComboAttribute = new JComboBox<String>();
        /**
         * Filled by handleNewModel with one entry per vertical node, lowest first, so the selected
         * index is also the model's vertical node index.
         */
        public JComboBox<String> ComboElevation = new JComboBox<String>();
        /**
         * Used only by attributes 3 and 4. Non-numeric or out-of-range text is handled by
         * Tools_Widget.extractDouble when the plot is rebuilt.
         */
        public JTextField m_txtDepth = new JTextField("0");
        public JCheckBox m_chkShowShots = new JCheckBox("Show shots");
        public JCheckBox m_chkShowReceivers = new JCheckBox("Show receivers");
        public JButton m_btnReload;
        /**
         * While true, itemStateChanged returns at once, skipping both the enable-state update and
         * the replot.
         */
        public boolean m_ignoreCombo = false;
        /**
         * Profile line overlay. handleNewModel marks it invalid, and the outer loadMapProfile sets
         * its ends and validity once a full set of non-zero coordinates exists.
         */
        public Java2D_Paintable_LineSegment LineSegment = new Java2D_Paintable_LineSegment();
        /**
         * Set by the outer class to the shared m_polygon, or to null when cleared; it is painted
         * whenever it is non-null.
         */
        public Java2D_Polygon Polygon;
        /**
         * Chooses between the two overlays: when true the line segment is never added to the plot.
         */
        protected boolean m_usePolygon = false;
        /**
         * Kept public so the outer class can append the polygon buttons to the big map's bottom
         * row.
         */
        public LinearLayoutWidget Bottom;

        /**
         * The layout is vertical: the control row first, then the bottom row of toggles, then the
         * plot. The plot gets weight 10 against 0 for the rows. Any exception while building is
         * reported to ExceptionMonitor, leaving a partly built panel.
         */
        public MapWidget(boolean tinyWidth, boolean usePolygon)
        {
            super(Direction.Vertical, 0, null);
            try
            {
                m_usePolygon = usePolygon;

                // Attribute, elevation and depth controls share one horizontal row.
                LinearLayoutWidget top = this.createHorizontal(0, null, 0);
                top.addComponent(ComboAttribute, 0);
                top.addComponent(new JLabel("Elevation:"), 0);
                top.addComponent(ComboElevation, 2);
                top.addComponent(new JLabel("Depth:"), 0);
                top.addComponent(m_txtDepth, 2);

                // Item index 0 to 6 in this order: surface elevation, velocity at elevation,
                // weight at elevation, velocity at depth, hit count at depth, maximum valid depth,
                // minimum valid elevation.
                ComboAttribute.addItem("Surface elevation");
                ComboAttribute.addItem("Velocity at fixed elevation");
                ComboAttribute.addItem("Statistical weight at elevation");
                ComboAttribute.addItem("Velocity at fixed depth");
                ComboAttribute.addItem("Node hit count at depth");
                ComboAttribute.addItem("Maximum valid depth");
                ComboAttribute.addItem("Minimum valid elevation");
                ComboAttribute.setSelectedIndex(0);
                // Listeners are attached only after the items exist and index 0 is selected.
                // Filling the combo therefore cannot trigger reloadPlot before the plot widget
                // below has been created.
                ComboAttribute.addItemListener(this);
                ComboElevation.addItemListener(this);

                m_txtDepth.addActionListener(this);
                // Initial enable state uses the same rules as itemStateChanged: depth is editable
                // for indices 3 and 4, elevation for 1 and 2. With index 0 selected, both start
                // disabled.
                int index = ComboAttribute.getSelectedIndex();
                m_txtDepth.setEnabled(index == 3 || index == 4);
                ComboElevation.setEnabled( ComboAttribute.getSelectedIndex() == 1 || ComboAttribute.getSelectedIndex() == 2);

                this.Bottom = this.createHorizontal(0, null, 0);
                Bottom.addComponent(m_chkShowReceivers, 0);
                m_chkShowReceivers.addActionListener(this);
                Bottom.addComponent(m_chkShowShots, 0);
                m_chkShowShots.addActionListener(this);
                // The reload button, both checkboxes and Enter in the depth field all reach this
                // panel's actionPerformed, which rebuilds the plot.
                m_btnReload = Bottom.createButton("Reload plot", this, 0);
                this.Bottom.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
                Tools_FontChanger.changeSizeOfFont(this.Bottom, -2, null, true);

                // The composite is created with axes and both scroll bars visible, and its main
                // widget gets a zoomer before any outer consumers are installed.
                CompositeWidget = new Java2D_SimpleComposite(true);
                CompositeWidget.setAxesVisible(true, true);
                CompositeWidget.setScrollVisible(true, true);
                CompositeWidget.mainWidget().addZoomer();
                this.addComponent(CompositeWidget, 10);
            }
            catch(Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Rebuilds the elevation list for the project's current model. For example, originZ 100,
         * binSizeVert 25 and numZ 4 give the entries 100.0, 125.0, 150.0 and 175.0 at indices 0 to
         * 3. The plot itself is not redrawn here; the outer handleNewModel calls reloadPlot
         * afterwards.
         */
        public void handleNewModel()
        {
            try
            {
                // load the combo with elevations
                TomoEikonal3D model = RefractionStaticsProject.singleton().getEikonal3D();
                // Items are removed before the null check, so a missing model leaves the list
                // empty rather than showing the previous model's levels.
                ComboElevation.removeAllItems();

                // The profile line is hidden for the new model until loadMapProfile validates it
                // again.
                LineSegment.Valid = false;

                if (model == null) return;
                for(int z=0; z<model.numZ(); z++)
                {
                    double elev = model.originZ() + z * model.binSizeVert();
                    ComboElevation.addItem(Double.toString(elev));
                }
                // Starts on the lowest level. With zero vertical nodes the list is empty, and
                // setSelectedIndex(0) throws IllegalArgumentException, which ends up in
                // ExceptionMonitor.
                ComboElevation.setSelectedIndex(0);
            }
            catch(Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Rebuilds the plot from scratch. It clears all paintables, adds one grid chosen by the
         * attribute index, then the optional shot and receiver geometry, the polygon and, on the
         * small map only, the profile line. Finally it switches to the basemap transform and calls
         * mooz.
         */
        public void reloadPlot()
        {
            try
            {
                TomoEikonal3D tomo = RefractionStaticsProject.singleton().getEikonal3D();
                Java2D_Widget w = CompositeWidget.mainWidget();
                w.clearPaintableList();

                // With no model loaded the plot is left empty and mooz is still called.
                if (tomo == null)
                {
                    w.mooz();
                    return;
                }

                // The index tests are independent and at most one matches. An index outside 0 to 6
                // leaves grid null, and only the overlays are drawn.
                Grid3D grid = null;
                if (ComboAttribute.getSelectedIndex() == 0) grid = tomo.getSurfaceGrid3D();
                if (ComboAttribute.getSelectedIndex() == 1)
                {
                    // getSelectedIndex returns -1 when the elevation list is empty, and that value
                    // is passed on to the model as is.
                    int index = ComboElevation.getSelectedIndex();
                    grid = tomo.getVelocityAtElevationGrid3D(index);
                }
                if (ComboAttribute.getSelectedIndex() == 2)
                {
                    int index = ComboElevation.getSelectedIndex();
                    grid = tomo.getWeightAtElevationGrid3D(index);
                }
                if (ComboAttribute.getSelectedIndex() == 3)
                {
                    // The depth text is read with 0 as the fallback and clamped to the range 0 to
                    // 100000 before being narrowed to float. Index 4 below reads it the same way.
                    float depth = (float) Tools_Widget.extractDouble(m_txtDepth, 0, 0, 100000);
                    grid = tomo.getVelocityAtDepthGrid3D(depth);
                }
                if (ComboAttribute.getSelectedIndex() == 4)
                {
                    float depth = (float) Tools_Widget.extractDouble(m_txtDepth, 0, 0, 100000);
                    grid = tomo.getCountAtDepthGrid3D(depth);
                }
                if (ComboAttribute.getSelectedIndex() == 5) grid = tomo.getValidDepthGrid3D();
                if (ComboAttribute.getSelectedIndex() == 6) grid = tomo.getMinValidElevationGrid3D();


                // A null grid, for example from an unmatched index, simply adds no grid layer. The
                // plot then still shows any overlays.
                if (grid != null)
                {
                    grid.ArrayDirty = true;
                    w.addPaintable(grid, 0);
                }

                // Each geometry overlay has its own try block. A failure to load shots is printed
                // and does not stop receivers, the polygon or the line from being drawn.
                if (m_chkShowShots.isSelected())
                {
                    try { w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot"), 0); }
                    catch (Exception error) { error.printStackTrace();}
                }
                if (m_chkShowReceivers.isSelected())
                {
                    try { w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), 0); }
                    catch (Exception error) { error.printStackTrace();}
                }

                // The polygon is shared by both map instances, so a polygon drawn on the big map
                // also appears on the small one.
                if (Polygon != null) w.addPaintable(Polygon, 0);
                if (!m_usePolygon) w.addPaintable(LineSegment, 0);

                // The transform technique is set after all paintables are in place, and mooz is
                // the last step.
                w.transform().setTechnique( Java2D_Transform.Technique.Basemap );
                w.mooz();
            }
            catch(Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Refreshes which inputs are enabled, then replots for a change in either combo. Swing
         * delivers a DESELECTED and a SELECTED event for one selection change, so the plot is
         * rebuilt for each.
         */
        public void itemStateChanged(ItemEvent e)
        {
            try
            {
                if (m_ignoreCombo) return;

                int index = ComboAttribute.getSelectedIndex();
                m_txtDepth.setEnabled(index == 3 || index == 4);

                ComboElevation.setEnabled( ComboAttribute.getSelectedIndex() == 1 || ComboAttribute.getSelectedIndex() == 2);

                if (e.getSource() == ComboAttribute) reloadPlot();
                if (e.getSource() == ComboElevation) reloadPlot();
            }
            catch(Exception error) { ExceptionMonitor.add(error); }
        }

        /**
         * One shared handler: the depth field, both checkboxes and the reload button all lead to a
         * full reloadPlot.
         */
        public void actionPerformed(ActionEvent e)
        {
            try{reloadPlot();}
            catch(Exception ex) { ExceptionMonitor.add(ex); }
        }
    }

    /**
     * Small map shown in the Model tab; the false argument leaves its profile line overlay active.
     */
    protected MapWidget m_smallMapWidget = new MapWidget(true, false);
    /**
     * Big map shown in the right-hand Map view tab; the true argument suppresses the line overlay
     * so it serves polygon drawing.
     */
    protected MapWidget m_bigMapWidget = new MapWidget(false, true);
    /**
     * Two stacked plots: index 0 receives the velocity layer and index 1 the weight or hit-count
     * layer chosen by m_radWhichLowerPlot.
     */
    protected Java2D_VerticalStackWidget m_profileDisplayWidget;

    /**
     * Line-drawing consumer. reloadUEH installs it on the small map only while right-hand tab 1
     * (Profile) is selected. It reports drags and releases to handleGenericObjectListener, and its
     * world coordinates are the source for every profile plot.
     */
    protected Java2D_UserEventConsumer_Line m_profileLineUEC = new Java2D_UserEventConsumer_Line();
    /**
     * Left-button consumer. Its listener is registered in createModelTab, and reloadUEH adds it to
     * the small map when the right-hand tab index is 2.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);

    /**
     * Polygon-drawing consumer installed permanently on the big map in createRight; a completed
     * polygon with at least three points becomes m_polygon.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEH = new Java2D_UserEventConsumer_MultiLineSegments();
    protected JButton m_btnClearPolygon, m_btnCutInside, m_btnSaveModel;

    protected JButton m_btnCreateNew, m_btnReload;
    /**
     * Lists the model subdirectories. Its selection drives loadModel through
     * handleGenericObjectListener.
     */
    protected ComboStringListWrapper m_modelCombo = new ComboStringListWrapper();
    /**
     * Starts true so selection notifications during construction are ignored. reloadModelCombo
     * clears it, and the constructor then calls loadModel itself.
     */
    protected boolean m_ignoreModelCombo = true;

    /**
     * Model description labels, filled by handleNewModel and blanked when no model is loaded.
     */
    protected JLabel m_lblSizeX = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblSizeZ = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblNumInline = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblNumCrossline = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblNumZ = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblMemory = new JLabel("", SwingConstants.RIGHT);

    /**
     * Index 0 selects the statistical weight layer for the lower profile plot, and index 1 the
     * node hit count; createModelTab selects 1.
     */
    protected RadioPanel m_radWhichLowerPlot;

    /**
     * Profile end labels show whole-number coordinates after a mouse release or model reload, and
     * full decimals after manual entry.
     */
    protected JLabel m_lblProfileStartX = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblProfileStartY = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblProfileEndX = new JLabel("", SwingConstants.RIGHT);
    protected JLabel m_lblProfileEndY = new JLabel("", SwingConstants.RIGHT);
    protected JButton m_btnSetProfile = new JButton("Set profile manually");

    /**
     * Batch update inputs. Their text is only parsed when one of the two update buttons is
     * pressed, each with its own fallback and range.
     */
    protected JTextField m_txtMinOffset = new JTextField("200");
    protected JTextField m_txtMaxOffset = new JTextField("6000");
    protected JTextField m_txtNumIter = new JTextField("10");
    protected JTextField m_txtOffsetCorner = new JTextField("75");
    protected JTextField m_txtSmoothRadius = new JTextField("2");
    protected JTextField m_txtNumThreads = new JTextField("2");
    /**
     * Two launch buttons: one builds Action_Eikonal_DiskBased and the other
     * Action_Eikonal3D_NewThreadModel_Disk, from the same fields but with slightly different
     * limits.
     */
    protected JButton m_btnUpdateThreads, m_btnUpdateThreadsNC;

    /**
     * Built by createPickCombo; its selected string becomes the action's PickVersion.
     */
    protected ComboStringListWrapper m_pickVersionCombo;
    protected JTextField m_txtPickShift = new JTextField("0");
    /**
     * Entered in degrees and converted to radians when an update starts; for example 45 becomes
     * about 0.785.
     */
    protected JTextField m_txtAzimuthCenter = new JTextField("45");
    protected JTextField m_txtAzimuthRadius = new JTextField("45");
    protected JCheckBox m_chkApplyAzimuth = new JCheckBox("Apply azimuth restrictions");

    /**
     * Hybrid options are copied to the update action as a checkbox state and two clamped numbers.
     */
    protected JTextField m_txtHybridVel = new JTextField("5000");
    protected JTextField m_txtHybridTimeShift = new JTextField("200");
    protected JCheckBox m_chkHybridCompute = new JCheckBox("Compute hybrid time errors");

    /**
     * Decimation is clamped to 1 to 20 at launch and applied only when the checkbox is ticked.
     */
    protected JTextField m_txtDecimation = new JTextField("1");
    protected JCheckBox m_chkDecimatePick = new JCheckBox("Decimate picks ");

    /**
     * Uphole options. The table combo drives the four column combos through reloadListOfColumns.
     * At launch the lock is switched off if the chosen table no longer exists in the import
     * database.
     */
    protected JCheckBox m_chkApplyUphole = new JCheckBox("Lock shallow velocity using uphole survey");
    protected ComboStringListWrapper m_comboUpholeTable = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboUpholeX = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboUpholeY = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboUpholeZ = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboUpholeV = new ComboStringListWrapper();
    protected JButton m_btnComboReloadTables = new JButton("Reload list of tables");

    /**
     * The model object is reused: reloadHistory clears and refills it, then sets it on the list.
     */
    protected DefaultListModel<String> m_historyListModel = new DefaultListModel<String>();
    protected JList<String> m_historyList = new JList<String>();
    protected JButton m_btnReloadHistory;

    /**
     * Depth passed to computeWeatheringVelocity, clamped to 1 to 1000 with 100 as fallback.
     */
    protected JTextField m_txtWeatheringVelocityDepth = new JTextField("100");
    protected JButton m_btnSetWeatheringVelocity;
    protected JCheckBox m_chkComputeRefractorElevation = new JCheckBox("Use the new weathering velocity to update the first refractor elevation");

    /**
     * Inputs for smoothModel; horizontal radius is clamped to 1 to 20 and vertical to 0 to 5.
     */
    protected JButton m_btnSmoothModel = new JButton("Create smoothed model");
    protected JTextField m_txtSmoothHorz = new JTextField("3");
    protected JTextField m_txtSmoothVert = new JTextField("0");
    protected JTextField m_txtSmoothNewModelName = new JTextField("");

    /**
     * Inputs for resampleModel; the name field is checked by newFileName before any work starts.
     */
    protected JButton m_btnResample = new JButton("Create resampled model");
    protected JTextField m_txtResampleMaxDepth = new JTextField("400");
    protected JTextField m_txtResampleHorzSpacing = new JTextField("50");
    protected JTextField m_txtResampleVertSpacing = new JTextField("30");
    protected JTextField m_txtResampleNewModelName = new JTextField("");

    protected JButton m_btnStaticsReloadColumns;
    protected JButton m_btnStatics;

    /**
     * Intermediate datum choice. Exactly one radio is selected, and computeStatics maps it onto
     * IntDatumEnum, with Elevation as the starting value.
     */
    protected ButtonGroup m_intGroup = new ButtonGroup();
    protected JRadioButton m_radIntElev = new JRadioButton("Fixed elevation");
    protected JRadioButton m_radIntDepth = new JRadioButton("Fixed depth");
    protected JRadioButton m_radIntVel = new JRadioButton("Fixed velocity");
    protected JRadioButton m_radIntCol = new JRadioButton("Database column");
    protected ComboStringListWrapper m_comboIntCol = new ComboStringListWrapper();

    protected JLabel m_lblStaticsResult = new JLabel(" ");
    /**
     * Base name for the statics columns; after cleaning it needs at least two characters or the
     * statics run stops silently.
     */
    protected JTextField m_txtStaticsName = new JTextField("Tomo3D");
    protected JTextField m_txtIntDatumDepth = new JTextField("400");
    protected JTextField m_txtIntDatumVelocity = new JTextField("5000");
    protected JTextField m_txtIntDatumElev = new JTextField("-200");
    /**
     * When ticked, each station's residual from the model's hash, scaled by the multiplier, is
     * added to its statics.
     */
    protected JCheckBox m_chkApplyResidual = new JCheckBox("Apply residual correction");
    protected JTextField m_txtResidCorrMult = new JTextField("1");

    /**
     * Final datum choice: a single elevation for all stations, or a per-row value read from a
     * database column.
     */
    protected ButtonGroup m_finalGroup = new ButtonGroup();
    protected JRadioButton m_radFinalElev = new JRadioButton("Fixed elevation");
    protected JRadioButton m_radFinalCol = new JRadioButton("Database column");
    protected ComboStringListWrapper m_comboFinalCol = new ComboStringListWrapper();
    protected JTextField m_txtFinalDatumElev = new JTextField("2000");
    protected JTextField m_txtRepVel = new JTextField("10000");

    /**
     * Bulk shift applied after both tables are written: none, zero mean, or tied to the average of
     * another column.
     */
    protected ButtonGroup m_shiftGroup = new ButtonGroup();
    protected JRadioButton m_radShiftNone = new JRadioButton("Do not modify the statics");
    protected JRadioButton m_radShiftZero = new JRadioButton("Convert the statics to zero mean");
    protected JRadioButton m_radShiftTie = new JRadioButton("Tie the statics to another column");
    protected ComboStringListWrapper m_comboShiftCol = new ComboStringListWrapper();

    /**
     * Right-hand tabs; their selected index decides which consumers reloadUEH installs on the
     * small map.
     */
    protected JTabbedPane m_topTabs;

    /**
     * Construction order matters. The left side is built first and registers most listeners while
     * m_topTabs is still null, which is why reloadUEH checks for null. The right side follows,
     * then the model list is filled, the selected model is loaded, and the mouse handlers and
     * uphole lists are set up.
     */
    public TomoEikonal3DWidget()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            this.setLeftComponent(createLeft());
            this.setRightComponent(createRight());
            // Registration makes handleMessenger receive project-wide notices such as
            // EikonalModelChanged.
            Messenger.singleton().addListener(this);

            // Filling the combo first lets loadModel read a selected name; reloadModelCombo also
            // clears m_ignoreModelCombo.
            reloadModelCombo();
            loadModel();
            // Runs after createRight, so m_topTabs exists; with tab 0 selected the small map gets
            // only its zoomer.
            reloadUEH();

            reloadListOfTable();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Builds the pick version combo from trace-table columns returned for the prefix FBP_. Any
     * exception, such as a missing trace table, is reported and null is returned instead of a
     * combo.
     */
    protected ComboStringListWrapper createPickCombo()
    {
        try
        {
            // FBP_User is given to the wrapper's constructor before the column list is set.
            ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");

            ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            ArrayList<String> pickCols = traceTable.columns("FBP_");
            combo.setStringArray( pickCols );
            // Selection changes reach handleGenericObjectListener, which has no branch for this
            // combo and returns at the model-combo test.
            combo.listener().addListener(this);
            return combo;
        }
        catch(Exception ex) {ExceptionMonitor.add(ex);}
        return null;
    }

    /**
     * Builds the right-hand tabs. The Map view polygon consumer and buttons go on the big map, and
     * the two-plot profile display follows. The tab change listener is added last.
     */
    protected JComponent createRight()
    {
        try
        {
            m_topTabs = new JTabbedPane();
            m_topTabs.addTab("Map view", m_bigMapWidget);
            // Adding the consumer to the big map's main widget is what lets mouse clicks there
            // build a polygon.
            m_bigMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_polygonUEH);
            m_polygonUEH.addListener(this);
            // Puts the multi-segment consumer into polygon mode, so finishing closes a polygon
            // instead of leaving an open line.
            m_polygonUEH.DefiningPolygon = true;
            // The three polygon buttons are appended to the big map's bottom row and report to
            // this widget's actionPerformed, not to MapWidget's.
            m_btnClearPolygon = m_bigMapWidget.Bottom.createButton("Clear polygon", this, 0);
            m_btnCutInside = m_bigMapWidget.Bottom.createButton("Interpolate inside polygon", this, 0);
            m_btnSaveModel = m_bigMapWidget.Bottom.createButton("Save model", this, 0);

            m_profileDisplayWidget = new Java2D_VerticalStackWidget(2);
            m_topTabs.addTab("Profile", m_profileDisplayWidget);
            // Any switch between Map view and Profile calls reloadUEH, swapping the small map's
            // mouse consumers.
            m_topTabs.addChangeListener(this);

            return m_topTabs;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Assembles the left-hand tabs in a fixed order. Each tab builder returns null on an
     * exception, and that null is then passed to addTab.
     */
    protected JComponent createLeft()
    {
        try
        {
            JTabbedPane topTabs = new JTabbedPane();
            topTabs.addTab("Model", createModelTab());
            topTabs.addTab("Update", createUpdateTab());
            topTabs.addTab("Mod", createModTab());
            topTabs.addTab("Statics", createStaticsTab());
            topTabs.addTab("Extra", createExtraTab());
            topTabs.addTab("History", createHistoryTab());
            // The Synthetics tab, with its velocity editing, synthetics and export tools, is only
            // added when allowTestCode returns true.
            if (SharedApplicationData.allowTestCode()) topTabs.addTab("Synthetics", createSynthTab());
            return topTabs;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Any failure here is printed to the console rather than sent to ExceptionMonitor.
     */
    public void stateChanged(ChangeEvent e)
    {
        try{reloadUEH();}
        catch(Exception error) { error.printStackTrace(); }
    }

    /**
     * Smooths the current model in place with radius 1 in both directions and saves it under its
     * existing name.
     */
    protected void smoothVel()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();

            model.smooth_external(1, 1);
            model.save( model.name() );
        }
        catch(Exception ex) { }
    }

    /**
     * Sets a velocity layer between two control points. Both elevations are bounded by the model's
     * vertical extent, and the change is limited to the project polygon when the checkbox is
     * ticked. The model is then saved under its own name.
     */
    protected void setSynthVel()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Java2D_Polygon poly = null;
            TomoEikonal3D model = p.getEikonal3D();

            // Vertical extent of the nodes. For example, originZ 0, binSizeVert 10 and numZ 51
            // give min 0 and max 500.
            double min = model.originZ();
            double max = min + model.binSizeVert() * (model.numZ()-1);

            // first point
            double z1 = Tools_Widget.extractDouble(m_txtMod_MinElev, min - 1, min - 1, max - 1);
            // Both velocities fall back to 3000 and are clamped to 500 to 20000.
            double v1 = Tools_Widget.extractDouble(m_txtMod_MinVel, 3000, 500, 20000);

            // second point
            double z2 = Tools_Widget.extractDouble(m_txtMod_MaxElev, z1 + 200, z1 + 10, max + 1);
            // The upper elevation must stay at least 10 above the lower one. With z1 = -1 and max
            // 500 from the example, the default is 199 and the range is 9 to 501.
            double v2 = Tools_Widget.extractDouble(m_txtMod_MaxVel, 3000, 500, 20000);

            // The project's polygon is used here, not this widget's m_polygon from the big map.
            if (m_chkInsidePolygon.isSelected()) poly = p.polygon();
            model.setLayerVel(z1, v1, z2, v2, poly);

            model.save( model.name() );
        }
        catch(Exception ex) { }
    }

    /**
     * Shows the model's vertical range and prefills the top and bottom elevation fields one unit
     * outside it, so by default setSynthVel covers every node level. With min 0 and max 500 the
     * fields become 501.0 and -1.0.
     */
    protected void refreshModelInfo()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();

            // Same extent formula as setSynthVel, so the prefilled values fall inside that
            // method's bounds.
            double min = model.originZ();
            double max = min + model.binSizeVert() * (model.numZ()-1);

            m_lblMaxElev.setText( Double.toString( max ) );
            m_lblMinElev.setText( Double.toString( min ) );
            m_txtMod_MaxElev.setText( Double.toString( max + 1 ) );
            m_txtMod_MinElev.setText( Double.toString( min - 1 ) );
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Runs TraceTable_Scanner_TomoSynth over the whole project trace table, passing null as the
     * second scan argument.
     */
    protected void createSynth()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.getEikonal3D();

            TraceTable_Scanner_TomoSynth scanner = new TraceTable_Scanner_TomoSynth();
            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

            scanner.scan(table, null);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Inputs for the Synthetics tab only; this tab is built only when test code is allowed.
     */
    protected JTextField m_txtMPIPath = new JTextField("/Users/analyst/Data/MPI");
    protected JLabel m_lblMaxElev = new JLabel("");
    protected JLabel m_lblMinElev = new JLabel("");
    protected JButton m_btnRefreshInfo = new JButton("Reload model info");
    protected JTextField m_txtMod_MaxElev = new JTextField("");
    protected JTextField m_txtMod_MaxVel = new JTextField("");
    protected JTextField m_txtMod_MinElev = new JTextField("");
    protected JTextField m_txtMod_MinVel = new JTextField("");
    protected JButton m_btnSetVel = new JButton("Set velocity");
    protected JCheckBox m_chkInsidePolygon = new JCheckBox("Only inside polygon");
    protected JButton m_btnSmooth, m_btnCreateSynth, m_btnExportMPI;
    protected JProgressBar m_progress = new JProgressBar();

    /**
     * Lays out the Synthetics tab: a model-info grid, a two-point velocity editor, smoothing and
     * synthetics buttons, a progress bar and the export path.
     */
    protected JComponent createSynthTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            GridLayoutWidget grid = main.createGridLayoutWidget(5, "Model info", 0);

            int m = 0;
            grid.addSimple(m++, new JLabel("Maximum elevation"), m_lblMaxElev);
            grid.addSimple(m++, new JLabel("Minimum elevation"), m_lblMinElev);
            // The refresh button fills both labels and the four edit fields through
            // refreshModelInfo.
            grid.addSimple(m++, new JLabel(" "), m_btnRefreshInfo);
            m_btnRefreshInfo.addActionListener(this);

            grid = main.createGridLayoutWidget(0, "Model mod", 0);
            m = 0;
            grid.addSimple(m++, new JLabel("Top elevation"), m_txtMod_MaxElev);
            grid.addSimple(m++, new JLabel("Top velocity"), m_txtMod_MaxVel);
            grid.addSimple(m++, new JLabel("Bottom elevation"), m_txtMod_MinElev);
            grid.addSimple(m++, new JLabel("Bottom velocity"), m_txtMod_MinVel);
            grid.addSimple(m++, new JLabel(" "), m_chkInsidePolygon);
            grid.addSimple(m++, new JLabel(" "), m_btnSetVel);
            m_btnSetVel.addActionListener(this);

            m_btnSmooth = main.createButton("Smooth current velocity field", this, 0);
            m_btnCreateSynth = main.createButton("Create synthetics", this, 0);
            main.addComponent(m_progress, 0);
            main.addStretch(5);

            // Text used by exportMPI as the directory for tomo.data.
            main.addHorzPair(new JLabel("MPI export path"), 0, m_txtMPIPath, 9);
            m_btnExportMPI = main.createButton("Export data for MPI test", this, 0);
            main.addStretch(10);

            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex);}
        return null;
    }

    /**
     * Builds the Mod tab with two independent groups, resampling and smoothing. Each group writes
     * a new model under its own name field.
     */
    protected JComponent createModTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Modify node spacing", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Horizontal node size"), m_txtResampleHorzSpacing);
            grid.addSimple(row++, new JLabel("Vertical node size"), m_txtResampleVertSpacing);
            grid.addSimple(row++, new JLabel("Maximum depth"), m_txtResampleMaxDepth);
            grid.addSimple(row++, new JLabel("New model name"), m_txtResampleNewModelName);
            grid.addSimple(row++, new JLabel(" "), m_btnResample);
            m_btnResample.addActionListener(this);

            grid = main.createGridLayoutWidget(0, "Model smoothing", 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Horizontal smoothing (nodes)"), m_txtSmoothHorz);
            grid.addSimple(row++, new JLabel("Vertical smoothing (nodes)"), m_txtSmoothVert);
            grid.addSimple(row++, new JLabel("New model name"), m_txtSmoothNewModelName);
            grid.addSimple(row++, new JLabel(" "), m_btnSmoothModel);
            m_btnSmoothModel.addActionListener(this);


            main.addStretch(10);
            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * History tab: a reload button above a scrolling list of the current model's history entries.
     */
    protected JComponent createHistoryTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
            m_btnReloadHistory = main.createButton("Reload history", this, 0);
            main.addComponent(new JScrollPane(m_historyList), 10);
            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Refills the history list from the current model. The list is cleared first, so with no model
     * it ends up empty instead of showing the previous model's entries.
     */
    protected void reloadHistory()
    {
        try
        {
            m_historyListModel.clear();
            TomoEikonal3D tomo = RefractionStaticsProject.singleton().getEikonal3D();
            if (tomo != null)
            {
                History h = tomo.getHistory();
                h.fillDefaultListModel(m_historyListModel);
            }
            // The same model object is set each time, after it has been refilled.
            m_historyList.setModel(m_historyListModel);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Builds the Statics tab with radio groups for the intermediate datum, final datum and bulk
     * shift, plus residual options and the launch button. Radios report to actionPerformed, whose
     * first step re-derives every enable state, so clicking a radio enables only its matching
     * input.
     */
    protected JComponent createStaticsTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            // Refills the three column combos from the shot and receiver column intersection, as
            // done once at the end of this method.
            m_btnStaticsReloadColumns = main.createButton("Reload list of database columns", this, 0);

            // Intermediate statics datum
            m_intGroup.add(m_radIntElev);
            m_intGroup.add(m_radIntDepth);
            m_intGroup.add(m_radIntVel);
            m_intGroup.add(m_radIntCol);
            // Fixed elevation is the default intermediate datum, so only its text field starts
            // enabled.
            m_radIntElev.setSelected(true);
            m_radIntElev.addActionListener(this);
            m_radIntDepth.addActionListener(this);
            m_radIntVel.addActionListener(this);
            m_radIntCol.addActionListener(this);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Intermediate datum options", 0);
            int row = 0;
            grid.addSimple(row++, m_radIntElev, m_txtIntDatumElev);
            grid.addSimple(row++, m_radIntDepth, m_txtIntDatumDepth);
            grid.addSimple(row++, m_radIntVel, m_txtIntDatumVelocity);
            grid.addSimple(row++, m_radIntCol, m_comboIntCol);

            // Initial enable states use the same rule that actionPerformed reapplies on every
            // action event.
            m_txtIntDatumElev.setEnabled( m_radIntElev.isSelected() );
            m_txtIntDatumDepth.setEnabled( m_radIntDepth.isSelected() );
            m_txtIntDatumVelocity.setEnabled( m_radIntVel.isSelected() );
            m_comboIntCol.setEnabled( m_radIntCol.isSelected() );

            // Final datum
            m_finalGroup.add(m_radFinalElev);
            m_finalGroup.add(m_radFinalCol);
            m_radFinalElev.setSelected(true);
            m_radFinalElev.addActionListener(this);
            m_radFinalCol.addActionListener(this);
            // Final datum defaults to a fixed elevation, so the column combo starts disabled.
            m_txtFinalDatumElev.setEnabled( m_radFinalElev.isSelected() );
            m_comboFinalCol.setEnabled( m_radFinalCol.isSelected() );

            grid = main.createGridLayoutWidget(0, "Final datum options", 0);
            row = 0;
            grid.addSimple(row++, m_radFinalElev, m_txtFinalDatumElev);
            grid.addSimple(row++, m_radFinalCol, m_comboFinalCol);
            grid.addSimple(row++, new JLabel("Replacement velocity"), m_txtRepVel);

            // residual correction
            String s = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
            LinearLayoutWidget res = main.createVertical(0, "Residual correction options", 0);
            res.addComponent(new JLabel(s, SwingConstants.CENTER), 0);
            res.addComponent(m_chkApplyResidual, 0);
            // Residual correction starts ticked; the multiplier field is read with a fallback of 1
            // and a range of -10 to 10.
            m_chkApplyResidual.setSelected(true);
            res.addHorzPair(new JLabel("Residual multiplier"), 0, m_txtResidCorrMult, 10);

            // bulk shift
            s = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";

            // No shift is the default bulk shift, so the tie column combo starts disabled.
            m_shiftGroup.add(m_radShiftNone);
            m_shiftGroup.add(m_radShiftZero);
            m_shiftGroup.add(m_radShiftTie);
            m_radShiftNone.setSelected(true);
            m_radShiftNone.addActionListener(this);
            m_radShiftZero.addActionListener(this);
            m_radShiftTie.addActionListener(this);

            LinearLayoutWidget shift = main.createVertical(0, "Bulk shift options", 0);
            shift.addComponent(m_radShiftNone, 0);
            shift.addComponent(m_radShiftZero, 0);
            shift.addComponent(m_radShiftTie, 0);
            shift.addComponent(m_comboShiftCol, 0);
            m_comboShiftCol.setEnabled( m_radShiftTie.isSelected() );

            // The statics name entered here becomes the suffix of the STATICS_, DatumInt_ and
            // DatumFinal_ columns.
            main.addHorzPair(new JLabel("Statics name"), 0, m_txtStaticsName, 10);
            m_btnStatics = main.createButton("Compute statics", this, 0);
            main.addComponent(m_lblStaticsResult, 0);
            main.addStretch(10);

            // All controls in this tab get a smaller font, applied after every child has been
            // added.
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            // The same column list fills all three column combos, so intermediate, final and tie
            // choices come from one set.
            ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
            m_comboIntCol.setStringArray(cols);
            m_comboFinalCol.setStringArray(cols);

            m_comboShiftCol.setStringArray(cols);

            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Builds the Update tab: shared batch parameters in a grid, sub-tabs for azimuth, hybrid,
     * decimation and uphole options, and the two launch buttons. A warning is added on machines
     * with two or fewer cores.
     */
    protected JComponent createUpdateTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            // Created before the grid that shows it; a null result from createPickCombo is placed
            // in the grid as is.
            m_pickVersionCombo = createPickCombo();

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Batch update options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Minimum offset"), m_txtMinOffset);
            grid.addSimple(row++, new JLabel("Maximum offset"), m_txtMaxOffset);
            grid.addSimple(row++, new JLabel("Number of iterations"), m_txtNumIter);
            grid.addSimple(row++, new JLabel("Offset weight corner"), m_txtOffsetCorner);
            grid.addSimple(row++, new JLabel("Smooth radius (nodes)"), m_txtSmoothRadius);
            grid.addSimple(row++, new JLabel("Pick version"), m_pickVersionCombo);
            grid.addSimple(row++, new JLabel("Pick shift (ms)"), m_txtPickShift);
            grid.addSimple(row++, new JLabel("Number of threads"), m_txtNumThreads);

            // Optional restrictions are grouped in sub-tabs, and their values are read only at
            // launch time.
            JTabbedPane tabs = new JTabbedPane();

            LinearLayoutWidget sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkApplyAzimuth);
            grid.addSimple(row++, new JLabel("Center azimuth"), m_txtAzimuthCenter);
            grid.addSimple(row++, new JLabel("Azimuth radius"), m_txtAzimuthRadius);
            sub.addStretch(10);
            tabs.addTab("Azimuth", sub);

            String s = "<html>The hybrid picks time will be stored in FBP_Back3.<br><html>FBP_Back3 = Error + (Time shift) + Offset / Velocity<br>"
                    + "<html>You must run the multithreaded update routine</html>";

            // The HTML text spans both grid columns in row 0 of the Hybrid sub-tab.
            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addComponent(new JLabel(s), row++, 0, 1.0, 1.0, 1, 2);

            grid.addSimple(row++, new JLabel(" "), m_chkHybridCompute);
            grid.addSimple(row++, new JLabel("LMO velocity"), m_txtHybridVel);
            grid.addSimple(row++, new JLabel("Time shift"), m_txtHybridTimeShift);
            sub.addStretch(10);
            tabs.addTab("Hybrid", sub);

            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkDecimatePick);
            grid.addSimple(row++, new JLabel("Decimation ( >= 1 ) "), m_txtDecimation);
            sub.addStretch(10);
            tabs.addTab("Decimation", sub);

            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkApplyUphole);
            grid.addSimple(row++, new JLabel("Database table"), m_comboUpholeTable);
            grid.addSimple(row++, new JLabel(" "), m_btnComboReloadTables);
            grid.addSimple(row++, new JLabel("Easting"), m_comboUpholeX);
            grid.addSimple(row++, new JLabel("Northing"), m_comboUpholeY);
            grid.addSimple(row++, new JLabel("Elevation"), m_comboUpholeZ);
            grid.addSimple(row++, new JLabel("Velocity"), m_comboUpholeV);
            // Reloading tables cascades to the column combos, and a change of table selection
            // arrives in handleGenericObjectListener, which reloads only the columns.
            m_btnComboReloadTables.addActionListener(this);
            m_comboUpholeTable.listener().addListener(this);
            sub.addStretch(10);
            tabs.addTab("Uphole survey", sub);

            main.addComponent(tabs, 0);

            // Gap labels of height 12 separate the two launch buttons and the end of the tab.
            main.createGapLabel(12);
            m_btnUpdateThreads = main.createButton("Start batch update - multiple threads", this, 0);

            main.createGapLabel(12);
            main.addComponent(new JLabel("This routine can handle much  larger surveys..."), 0);
            m_btnUpdateThreadsNC = main.createButton("Start batch update", this, 0);

            main.createGapLabel(12);
            // With two or fewer processors the multithreaded button and thread count are disabled.
            // The multithreaded launch also clamps the thread count to at least 2 and at most the
            // processor count.
            int np = Runtime.getRuntime().availableProcessors();
            if (np <= 2)
            {
                m_btnUpdateThreads.setEnabled(false);
                m_txtNumThreads.setEnabled(false);

                JLabel lbl = new JLabel("Must have more than two cores to run multithreaded");
                lbl.setForeground(Color.red);
                // grid still refers to the Uphole survey sub-tab's grid at this point, so the
                // warning lands there, in the row after the velocity combo.
                grid.addComponent(lbl, row++, 0, 1.0, 1.0, 1, 2);
            }

            main.addStretch(10);

            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * SEG-Y export inputs shared by all four export buttons; units follow the project, in feet or
     * metres.
     */
    protected JTextField m_txtSegyDatumTop = new JTextField("2000");
    protected JTextField m_txtSegySampleSize = new JTextField("50");
    protected JTextField m_txtSegyDatumBottom = new JTextField("0");
    protected JButton m_btnSegyExport, m_btnSegyExportCount;
    protected JButton m_btnSegyExport_Grid, m_btnSegyExportCount_Grid;
    protected FileWidget m_segyFileWidget;

    /**
     * Builds the Extra tab: the weathering velocity controls, SEG-Y datum and sample inputs, an
     * output file chooser, and two pairs of export buttons, one pair using the tomography grid and
     * one the project grid.
     */
    protected JComponent createExtraTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

            LinearLayoutWidget sub = main.createVertical(0, "Weathering velocity for delay time model", 0);

            // The red note refers to the branch check in computeV0, which refuses to run with no
            // branches assigned.
            JLabel lbl = new JLabel("You must assign branches first!", SwingConstants.CENTER);
            lbl.setForeground(Color.red);
            sub.addComponent(lbl, 0);

            // Updating the first refractor elevation is on by default; its state is passed as the
            // updateZ flag of computeWeatheringVelocity.
            sub.addHorzPair(new JLabel("Depth at which to compute weathering velocity"), 0, m_txtWeatheringVelocityDepth, 10);
            sub.addComponent(m_chkComputeRefractorElevation, 0);
            m_chkComputeRefractorElevation.setSelected(true);
            m_btnSetWeatheringVelocity = sub.createButton("Set weathering velocity", this, 0);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "SEG-Y model export options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Top datum (ft/m)"), m_txtSegyDatumTop);
            grid.addSimple(row++, new JLabel("Bottom datum (ft/m)"), m_txtSegyDatumBottom);
            grid.addSimple(row++, new JLabel("Sample size (ft/m)"), m_txtSegySampleSize);

            // The chosen path becomes FileName on each export action.
            m_segyFileWidget = new FileWidget(false, 0, "Select output SEG-Y file", null);
            main.addComponent(m_segyFileWidget, 0);

            // Buttons in this group leave UseProjectGrid unset on the action, while the group
            // below sets it to true.
            LinearLayoutWidget sub1 = main.createVertical(0, "These export options use the tomography grid", 0);
            m_btnSegyExport = sub1.createButton("Export velocity field to SEG-Y", this, 0);
            m_btnSegyExportCount = sub1.createButton("Export node counts to SEG-Y", this, 0);

            sub1 = main.createVertical(0, "These export options use the project grid", 0);
            m_btnSegyExport_Grid = sub1.createButton("Export velocity field to SEG-Y", this, 0);
            m_btnSegyExportCount_Grid = sub1.createButton("Export node counts to SEG-Y", this, 0);

            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            main.addStretch(10);

            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Rewritten by both computeStatics methods to STATICS_ followed by the cleaned name, so it
     * holds the last column name produced.
     */
    protected String m_staticsColName;
    /**
     * Profile object reused across loadMapProfile calls. It is set to null on every model load or
     * change so it is rebuilt for the new model's grid.
     */
    TomoEikonal3DProfile m_profile;

    /**
     * Builds the Model tab: the model selector with reload and create buttons, the model
     * description grid, the lower-plot choice, profile info with manual entry, and the small map.
     * The two small-map consumers get their listeners here, but reloadUEH decides when they are
     * active.
     */
    protected JComponent createModelTab()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            // the models are stored as subdirectories of the project's Eikonal 3D directory,
            // each directory is one model

            LinearLayoutWidget sub = main.createHorizontal(0, "Select model", 0);
            sub.addComponent(m_modelCombo, 10);
            // Selection changes reach handleGenericObjectListener, whose final branch calls
            // loadModel unless m_ignoreModelCombo is set.
            m_modelCombo.listener().addListener(this);
            m_btnReload = sub.createButton("Reload list", this, 0);
            m_btnCreateNew = sub.createButton("New model", this, 0);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Model description", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Horizontal node spacing"), m_lblSizeX);
            grid.addSimple(row++, new JLabel("Vertical node spacing"), m_lblSizeZ);
            grid.addSimple(row++, new JLabel("Inline node count"), m_lblNumInline);
            grid.addSimple(row++, new JLabel("Crossline node count"), m_lblNumCrossline);
            grid.addSimple(row++, new JLabel("Vertical node count"), m_lblNumZ);
            grid.addSimple(row++, new JLabel("Total model memory (MB)"), m_lblMemory);

            // Choosing an option does not replot by itself; the choice is read the next time
            // loadMapProfile runs.
            m_radWhichLowerPlot = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Select lower profile plot",
                    "Display statistical weight", "Display approximate node hit count");
            main.addComponent(m_radWhichLowerPlot, 0);
            m_radWhichLowerPlot.setSelectedIndex(1);

            // Hint for the profile line consumer, which is active only while the right-hand
            // Profile tab is selected.
            JLabel lbl = new JLabel("Left-click and drag to display profiles", SwingConstants.CENTER);
            lbl.setForeground(Color.blue);
            lbl.setBorder(BorderFactory.createRaisedBevelBorder());
            main.addComponent(lbl, 0);

            GridLayoutWidget profileGrid = main.createGridLayoutWidget(0, "Profile info", 0);
            int profileRow = 0;
            profileGrid.addSimple(profileRow++, new JLabel("Start: "), m_lblProfileStartX, m_lblProfileStartY);
            profileGrid.addSimple(profileRow++, new JLabel("End: "), m_lblProfileEndX, m_lblProfileEndY);
            m_btnSetProfile.addActionListener(this);
            profileGrid.addComponent(m_btnSetProfile, profileRow++, 0);

            // Weight 11 lets the small map take the remaining height of the tab.
            main.addComponent(m_smallMapWidget, 11);

            // Listener registration is separate from installation: events arrive only while
            // reloadUEH has added the consumer to the map.
            m_profileLineUEC.addListener(this);
            m_leftClickUEC.addListener(this);

            return main;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Resets the small map's mouse handling to match the right-hand tab. For example, on Map view
     * (index 0) only the zoomer remains, and on Profile (index 1) the line consumer is added as
     * well.
     */
    protected void reloadUEH()
    {
        try
        {
            // Clearing first stops consumers from piling up on repeated tab switches, which is why
            // the zoomer must be added again right after.
            m_smallMapWidget.CompositeWidget.mainWidget().clearEventConsumerList();
            m_smallMapWidget.CompositeWidget.mainWidget().addZoomer();
            // m_topTabs is still null when the constructor path runs before createRight; in that
            // case only the zoomer is installed.
            if (m_topTabs != null)
            {
                if (m_topTabs.getSelectedIndex() == 1)
                {
                    m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_profileLineUEC);
                }
                if (m_topTabs.getSelectedIndex() == 2)
                {
                    m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_leftClickUEC);
                }
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Fills the uphole table combo from the import database, then reloads the column combos for
     * whichever table is now selected.
     */
    protected void reloadListOfTable()
    {
        try
        {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();

            m_comboUpholeTable.setStringArray( tables );
            reloadListOfColumns();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Fills the four uphole column combos with the columns of the selected table. When the
     * database has no tables, all four are emptied instead.
     */
    protected void reloadListOfColumns()
    {
        try
        {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();

            // The table check asks the database again rather than reading the combo, so an empty
            // database always clears the columns.
            if (tables.size() < 1)
            {
                m_comboUpholeX.setStringArray( new ArrayList<String>() );
                m_comboUpholeY.setStringArray( new ArrayList<String>() );
                m_comboUpholeZ.setStringArray( new ArrayList<String>() );
                m_comboUpholeV.setStringArray( new ArrayList<String>() );
                return;
            }

            // get the list of columns in this table, if the table is valid
            String tableName = m_comboUpholeTable.getSelectedString();
            // The same column list goes into all four combos, and each keeps its own selection.
            ArrayList<String> cols = database.listOfColumnNames(tableName);

            m_comboUpholeX.setStringArray( cols );
            m_comboUpholeY.setStringArray( cols );
            m_comboUpholeZ.setStringArray( cols );
            m_comboUpholeV.setStringArray( cols );
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Lists each subdirectory of the project's eikonal 3D folder as a model, except ShotRecStacks
     * in any letter case.
     */
    protected void reloadModelCombo()
    {
        try
        {
            // The guard is raised so that refilling the combo does not trigger loadModel. If
            // listing throws, the flag is left true, so model-combo events are ignored until a
            // later call succeeds.
            m_ignoreModelCombo = true;

            String tomoPath = RefractionStaticsProject.singleton().eikonal3DProjectsPath();

            ArrayList<String> subdirs = Tools_FileSystem.subdirectories(tomoPath, false);
            ArrayList<String> models = new ArrayList<String>();
            for(String s : subdirs)
            {
                // The same reserved name is refused by newFileName, so a model can never be
                // created under it.
                if (! s.equalsIgnoreCase("ShotRecStacks")) models.add(s);
            }
            m_modelCombo.setStringArray( models );
            m_ignoreModelCombo = false;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Brings the whole widget in line with the project's current model. It drops the old profile
     * object, rebuilds both maps' elevation lists and the history, and fills or blanks the
     * description labels. It then replots both maps and, if a profile snapshot exists, restores
     * the line and redraws the profile.
     */
    protected void handleNewModel()
    {
        try
        {
            // Profile objects are tied to the model they were created from, so the next
            // loadMapProfile builds a fresh one.
            m_profile = null;
            TomoEikonal3D model = RefractionStaticsProject.singleton().getEikonal3D();
            m_smallMapWidget.handleNewModel();
            m_bigMapWidget.handleNewModel();
            reloadHistory();

            // With no model the labels are blanked and the method returns before replotting, so
            // the maps keep whatever they last drew.
            if (model == null)
            {
                m_lblSizeX.setText("");
                m_lblSizeZ.setText("");
                m_lblNumInline.setText("");
                m_lblNumCrossline.setText("");
                m_lblNumZ.setText("");
                m_lblMemory.setText("");
                return;
            }

            // The snapshot is null only before loadModel has ever run; in that case the profile
            // labels start empty.
            if (m_selectedProfileInfo == null)
            {
                m_lblProfileStartX.setText("");
                m_lblProfileStartY.setText("");
                m_lblProfileEndX.setText("");
                m_lblProfileEndY.setText("");
            }

            m_lblSizeX.setText( Double.toString(model.binSizeHorz()));
            m_lblSizeZ.setText( Double.toString(model.binSizeVert()));
            m_lblNumInline.setText( Integer.toString(model.numX()));
            m_lblNumCrossline.setText( Integer.toString(model.numY()));
            m_lblNumZ.setText( Integer.toString(model.numZ()));

            // Rough memory estimate at 8 bytes per node, rounded up to whole megabytes. For
            // example, 100 × 80 × 20 = 160000 nodes give 1.28 MB, shown as 2. The product is
            // computed in double so large grids cannot overflow int.
            double numNodes = (double) model.numX() * (double) model.numY() * (double) model.numZ();
            double mem = 8.0 * numNodes;
            mem *= 1.0E-6;
            int mb = 1 + (int) mem;
            m_lblMemory.setText( Integer.toString( mb ) );

            // Both maps are replotted after their elevation lists were rebuilt, so the elevation
            // attributes use valid indices.
            m_smallMapWidget.reloadPlot();
            m_bigMapWidget.reloadPlot();

            // loadMapProfile runs whenever a snapshot exists, but the line consumer and labels are
            // restored only when all four world coordinates are non-zero.
            if (m_selectedProfileInfo != null)
            {
                if (m_selectedProfileInfo.StartWorldX != 0 && m_selectedProfileInfo.StartWorldY != 0
                        && m_selectedProfileInfo.EndWorldX != 0 && m_selectedProfileInfo.EndWorldY != 0)
                {
                    m_profileLineUEC.StartPixelX = m_selectedProfileInfo.StartPixelX;
                    m_profileLineUEC.StartPixelY = m_selectedProfileInfo.StartPixelY;
                    m_profileLineUEC.EndPixelX = m_selectedProfileInfo.EndPixelX;
                    m_profileLineUEC.EndPixelY = m_selectedProfileInfo.EndPixelY;
                    m_profileLineUEC.StartWorldX = m_selectedProfileInfo.StartWorldX;
                    m_profileLineUEC.StartWorldY = m_selectedProfileInfo.StartWorldY;
                    m_profileLineUEC.EndWorldX = m_selectedProfileInfo.EndWorldX;
                    m_profileLineUEC.EndWorldY = m_selectedProfileInfo.EndWorldY;

                    m_lblProfileStartX.setText(Integer.toString( (int) m_profileLineUEC.StartWorldX));
                    m_lblProfileStartY.setText(Integer.toString( (int) m_profileLineUEC.StartWorldY));
                    m_lblProfileEndX.setText(Integer.toString( (int) m_profileLineUEC.EndWorldX));
                    m_lblProfileEndY.setText(Integer.toString( (int) m_profileLineUEC.EndWorldY));
                }
                loadMapProfile();
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Loads the model named in the combo and makes it the project's current model. The profile
     * line is saved into m_selectedProfileInfo first so handleNewModel can restore it. An empty or
     * missing name returns after the snapshot without touching the current model.
     */
    protected void loadModel()
    {
        try
        {
            // The snapshot is taken before the name checks, so it is refreshed even when no model
            // gets loaded.
            if (m_selectedProfileInfo == null) m_selectedProfileInfo = new SelectedProfileInfo();
            m_selectedProfileInfo.StartPixelX = m_profileLineUEC.StartPixelX;
            m_selectedProfileInfo.StartPixelY = m_profileLineUEC.StartPixelY;
            m_selectedProfileInfo.EndPixelX = m_profileLineUEC.EndPixelX;
            m_selectedProfileInfo.EndPixelY = m_profileLineUEC.EndPixelY;
            m_selectedProfileInfo.StartWorldX = m_profileLineUEC.StartWorldX;
            m_selectedProfileInfo.StartWorldY = m_profileLineUEC.StartWorldY;
            m_selectedProfileInfo.EndWorldX = m_profileLineUEC.EndWorldX;
            m_selectedProfileInfo.EndWorldY = m_profileLineUEC.EndWorldY;


            m_profile = null;

            String name = m_modelCombo.getSelectedString();
            if (name == null) return;
            if (name.length() < 1) return;

            // A new TomoEikonal3D is built from the name on each call; the previous object is
            // replaced in the project and not reused.
            TomoEikonal3D model = new TomoEikonal3D(name);
            RefractionStaticsProject.singleton().setEikonal3D(model);

            handleNewModel();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Checks the text in a name field for a new model and returns the cleaned name, or null after
     * showing an error dialog. It rejects names under two characters after cleaning, names whose
     * directory already exists, and the reserved ShotRecStacks.
     */
    protected String newFileName(JTextField txt)
    {
        try
        {
            String name = txt.getText();
            if (name == null)
            {
                JOptionPane.showMessageDialog(null, "Please enter a name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            // The cleaned text is written back to the field, so the user sees the name that will
            // actually be used.
            name = Tools_Strings.removeCrap(name, true);
            txt.setText(name);

            if (name.length() < 2)
            {
                JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            // Existence is checked on the path under the eikonal 3D folder, the same place
            // reloadModelCombo lists.
            String path = RefractionStaticsProject.singleton().eikonal3DProjectsPath() + "/" + name;
            if (Tools_FileSystem.exists_path(path))
            {
                JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            // This test runs after the existence test, so an existing ShotRecStacks folder gives
            // the "already exists" message instead.
            if (name.equalsIgnoreCase("ShotRecStacks"))
            {
                JOptionPane.showMessageDialog(null, "Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            return name;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Writes a smoothed copy of the current model under a new name. The smoothing runs on the
     * loaded model object, history lines are added, and the result is saved under the new name.
     * The combo and widget are then refreshed. Nothing happens without a loaded model or a valid
     * new name.
     */
    protected void smoothModel()
    {
        try
        {
            TomoEikonal3D model = RefractionStaticsProject.singleton().getEikonal3D();
            if (model == null) return;

            String name = newFileName(m_txtSmoothNewModelName);
            if (name == null) return;

            // Horizontal radius falls back to 1 within 1 to 20, and vertical falls back to 0
            // within 0 to 5, both counted in nodes.
            int h = Tools_Widget.extractInteger(m_txtSmoothHorz, 1, 1, 20);
            int v = Tools_Widget.extractInteger(m_txtSmoothVert, 0, 0, 5);

            // The wait cursor is set only after validation. Early returns therefore leave the
            // cursor alone, and both the success and failure paths restore it.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            model.smooth_external(h, v);

            // History lines are added before save, so they are written with the new model.
            History hist = model.getHistory();
            hist.addWithTime("Smoothed version created from model " + model.name());
            hist.add("Horizontal smooth radius = " + Integer.toString(h));
            hist.add("Vertical smooth radius = " + Integer.toString(v));
            model.save(name);

            // The list is reloaded first so the new directory exists as an item before the
            // preferred selection is set under the guard.
            reloadModelCombo();
            m_ignoreModelCombo = true;
            m_modelCombo.setPreferredSelected( model.name() );
            m_ignoreModelCombo = false;
            handleNewModel();

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
    }

    /**
     * Builds a new model with different node spacing and maximum depth, keeping the current
     * model's inline angle, marine flag and water velocity. Each new node gets the slowness
     * sampled from the old model at the node's world position. The new model is saved, selected
     * and made the project's current model.
     */
    protected void resampleModel()
    {
        try
        {
            TomoEikonal3D model = RefractionStaticsProject.singleton().getEikonal3D();
            if (model == null) return;

            String name = newFileName(m_txtResampleNewModelName);
            if (name == null) return;

            // Vertical spacing falls back to 50, although its field starts at 30; both spacings
            // are clamped to 5 to 1000.
            double h = Tools_Widget.extractDouble(m_txtResampleHorzSpacing, 50, 5, 1000);
            double v = Tools_Widget.extractDouble(m_txtResampleVertSpacing, 50, 5, 1000);
            // Maximum depth must cover at least four vertical nodes. With v = 30 the lower bound
            // is 120, and the default 400 is kept.
            double depth = Tools_Widget.extractDouble(m_txtResampleMaxDepth, 400, (4.0 * v), 8000);

            double angle = model.inlineAngle();
            double waterVelocity = model.waterVelocity();
            boolean forceMarine = model.forceMarineSurvey();
            // The constructor receives angle, depth, both spacings, a true flag, the marine flag
            // and the water velocity, in that order.
            TomoEikonal3D newModel = new TomoEikonal3D(angle, depth, h, v, true, forceMarine, waterVelocity);

            // now fill the velocity field
            float[][][] slow = newModel.slowness();
            // The cost is nx × ny × nz samples of the old model, so fine spacing over a large
            // survey can take a while.
            int nx = newModel.numX();
            int ny = newModel.numY();
            int nz = newModel.numZ();

            for(int ix=0; ix<nx; ix++)
            {
                for(int iy=0; iy<ny; iy++)
                {
                    for(int iz=0; iz<nz; iz++)
                    {
                        // setGridLocation fills newModel.WorldX, WorldY and WorldZ for this node.
                        // The old model's setWorldLocation then puts its value in SlownessAtWorld,
                        // so the two calls must stay in this order.
                        newModel.setGridLocation(ix, iy, iz);
                        model.setWorldLocation(newModel.WorldX, newModel.WorldY, newModel.WorldZ, true, true);
                        // Values are written straight into the array returned by slowness(), so
                        // they become part of newModel before it is saved.
                        slow[ix][iy][iz] = (float) model.SlownessAtWorld;
                    }
                }
            }

            newModel.save(name);

            History hist = newModel.getHistory();
            hist.addWithTime("Resampled version created from model " + model.name());
            hist.add("Horizontal node size = " + Double.toString(h));
            hist.add("Vertical node size = " + Double.toString(v));

            reloadModelCombo();
            m_ignoreModelCombo = true;
            m_modelCombo.setPreferredSelected( newModel.name() );
            m_ignoreModelCombo = false;
            // Unlike smoothModel, the resampled object itself becomes the project's model, so
            // handleNewModel displays the new grid.
            RefractionStaticsProject.singleton().setEikonal3D(newModel);
            handleNewModel();

            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Created lazily and reused, so its fields keep their values between uses.
     */
    protected TomoLayerNewModelDialog m_newDlg;

    /**
     * Shows the new-model dialog and, after OK, reloads the list and selects the project's current
     * model under the guard, then refreshes the widget. Cancel changes nothing here.
     */
    protected void createNewModel()
    {
        try
        {
            if (m_newDlg == null) m_newDlg = new TomoLayerNewModelDialog(TomoLayerNewModelDialog.ModelType.Eikonal3D, TomoLayerNewModelDialog.InitialVelocitySource.Linear);
            m_newDlg.showDialog();
            // The current model is read from the project after the dialog closes.
            if (m_newDlg.OK)
            {
                reloadModelCombo();
                TomoEikonal3D model = RefractionStaticsProject.singleton().getEikonal3D();
                if (model != null)
                {
                    m_ignoreModelCombo = true;
                    m_modelCombo.setPreferredSelected( model.name() );
                    m_ignoreModelCombo = false;
                }
                handleNewModel();
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Computes the weathering velocity at a chosen depth and can update the first refractor
     * elevation. It refuses with an error dialog when there is no model or when no branch number
     * of 1 or more has been assigned.
     */
    protected void computeV0()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();
            if (model == null)
            {
                JOptionPane.showMessageDialog(null, "Tomo model not valid","Cannot compute V0", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // maxBranch below 1 means no branches assigned, the case the red note in the Extra tab
            // warns about.
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
            if (maxBranch < 1)
            {
                JOptionPane.showMessageDialog(null, "Must assign branches first","Cannot compute V0", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Depth falls back to 100 within 1 to 1000 and is narrowed to float for the model
            // call.
            double depth = Tools_Widget.extractDouble(m_txtWeatheringVelocityDepth, 100, 1, 1000);
            boolean updateZ = m_chkComputeRefractorElevation.isSelected();

            model.computeWeatheringVelocity( (float) depth, updateZ);

            reloadHistory();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Intermediate datum modes handled per row in computeStatics; Velocity also adds a gridding
     * pass before the per-table runs.
     */
    protected enum IntDatumEnum { Depth, Elevation, Column, Velocity }
    protected enum FinalDatumEnum { Elevation, Column }

    /**
     * Runs a full statics job. It checks the name, appends three Double columns to the shot and
     * receiver tables, and in velocity mode grids an intermediate datum. It then computes statics
     * for shots and receivers, applies the bulk shift and reloads project data. For example, the
     * name Tomo3D gives STATICS_Tomo3D, DatumInt_Tomo3D and DatumFinal_Tomo3D.
     */
    protected void computeStatics()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();
            if (model == null) return;

            // Cleaning runs on the raw field text; a result under two characters makes the whole
            // job return without any message.
            m_staticsColName = m_txtStaticsName.getText();
            m_staticsColName = Tools_Strings.removeCrap(m_staticsColName, true);
            if (m_staticsColName.length() < 2) return;

            // The cleaned base name is kept separately because m_staticsColName is replaced by its
            // prefixed form on the next line.
            String statColName = m_staticsColName;
            m_staticsColName = "STATICS_" + statColName;

            String datumIntColName = "DatumInt_" + statColName;
            String datumFinalColName = "DatumFinal_" + statColName;

            // Columns are appended to both tables before any values are written, since the
            // per-table passes look up their indices by name.
            p.shotTable().column_append(m_staticsColName, DataType.Double);
            p.shotTable().column_append(datumIntColName, DataType.Double);
            p.shotTable().column_append(datumFinalColName, DataType.Double);
            p.receiverTable().column_append(m_staticsColName, DataType.Double);
            p.receiverTable().column_append(datumIntColName, DataType.Double);
            p.receiverTable().column_append(datumFinalColName, DataType.Double);

            // In velocity mode each live station gets the elevation where the model reaches the
            // datum velocity. Those points go into an inverse-power interpolator, which is then
            // evaluated back at every live station and stored in DatumInt_.
            if (m_radIntVel.isSelected())
            {
                double datumVelocity = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000, 100, 100000);
                // The interpolator is given 400.0 and a size of numX × numY nodes.
                int total = model.numX() * model.numY();
                InversePowerInterpolator interp = new InversePowerInterpolator(400.0, total);

                // feed in the input data
                for(int iter=0; iter<=1; iter++)
                {
                    // iter 0 handles shots and iter 1 receivers, so both tables feed one
                    // interpolator.
                    Table_Abstract table = p.shotTable();
                    if (iter == 1) table = p.receiverTable();

                    int indexX = table.column_indexOfColumn("Easting");
                    int indexY = table.column_indexOfColumn("Northing");
                    int indexKilled = table.column_indexOfColumn("Killed");

                    for(int n=0; n<table.row_count(); n++)
                    {
                        // Killed rows neither feed the interpolator nor receive a gridded value.
                        if ( table.getBool(n, indexKilled) ) continue;
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);
                        // The elevation at the datum velocity comes from the model at the
                        // station's easting and northing; station elevation is not used here.
                        double z = model.getElevationAtVelocity(x, y, datumVelocity);
                        interp.add(x, y, z, 1.0);
                    }
                }

                // grid the data
                for(int iter=0; iter<=1; iter++)
                {
                    Table_Abstract table = p.shotTable();
                    if (iter == 1) table = p.receiverTable();

                    int indexX = table.column_indexOfColumn("Easting");
                    int indexY = table.column_indexOfColumn("Northing");
                    int indexKilled = table.column_indexOfColumn("Killed");
                    int indexColIntDatum = table.column_indexOfColumn(datumIntColName);

                    for(int n=0; n<table.row_count(); n++)
                    {
                        if ( table.getBool(n, indexKilled) ) continue;
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);
                        // Evaluated at the same station positions that fed the interpolator, so
                        // each stored value is a weighted blend of neighbouring stations.
                        double z = interp.getInverseSquare(x, y);
                        table.putDouble(n, indexColIntDatum, z);
                    }
                }
            }

            // Shots go first with history off, then receivers with history on, so the history gets
            // one block per job.
            computeStatics(model.SourceHash, p.shotTable(), "ShotID", false);
            computeStatics(model.ReceiverHash, p.receiverTable(), "ReceiverID", true);

            // special case for zero mean
            if (m_radShiftZero.isSelected()) Tools_RefractionStaticsProject.convertToZeroMean(m_staticsColName);

            // special case for tie to column
            if (m_radShiftTie.isSelected())
            {
                // The tie uses the chosen reference column and the new statics column, with fixed
                // limits of -9900 and 9900.
                String column = m_comboShiftCol.getSelectedString();
                Tools_RefractionStaticsProject.tieColumnAverage(column, m_staticsColName, -9900.0, 9900.0);
            }

            // Project data is reloaded after all columns are written and shifted, so other views
            // see the final statics.
            RefractionStaticsProject.singleton().reloadAllData();
            reloadHistory();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Computes statics for each row of one table and writes the STATICS_, DatumInt_ and
     * DatumFinal_ columns to the table and the geometry database. The intermediate and final
     * datums are chosen per row from the radio settings. A residual term from hash is added when
     * requested, and the history is written when updateHistory is true.
     */
    protected void computeStatics(HashMap_Integers<TomoEikonal3D.Element> hash, Table_Abstract table, String idname, boolean updateHistory)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();
            if (model == null) return;

            // The name is cleaned and prefixed again here, so this method depends only on the text
            // field, not on a value left by the caller.
            m_staticsColName = m_txtStaticsName.getText();
            m_staticsColName = Tools_Strings.removeCrap(m_staticsColName, true);
            if (m_staticsColName.length() < 2) return;

            String statColName = m_staticsColName;
            m_staticsColName = "STATICS_" + statColName;

            String datumIntColName = "DatumInt_" + statColName;
            String datumFinalColName = "DatumFinal_" + statColName;

            table.column_indexOfColumn(datumIntColName);


            // Multiplier falls back to 1 within -10 to 10; a negative value subtracts the
            // residual.
            double residualScalar = Tools_Widget.extractDouble(m_txtResidCorrMult, 1.0, -10.0, 10.0);
            boolean includeResidual = m_chkApplyResidual.isSelected();


            // Defaults are Elevation for both datums. Any selected radio overrides them, so at
            // most one override applies per group.
            FinalDatumEnum finalDatum = FinalDatumEnum.Elevation;
            IntDatumEnum intDatum = IntDatumEnum.Elevation;
            if (m_radFinalCol.isSelected()) finalDatum = FinalDatumEnum.Column;
            if (m_radIntDepth.isSelected()) intDatum = IntDatumEnum.Depth;
            if (m_radIntVel.isSelected()) intDatum = IntDatumEnum.Velocity;
            if (m_radIntCol.isSelected()) intDatum = IntDatumEnum.Column;
            // Read in every mode, but used only in velocity mode.
            double datumVelocity = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000, 100, 100000);

            // Both column names are looked up even when column modes are not selected; the indices
            // are used only in those modes.
            String columnIntDatumName = m_comboIntCol.getSelectedString();
            String columnFinalDatumName = m_comboFinalCol.getSelectedString();

            // Fixed elevations fall back to 0 within ±30000, depth to 100 within 1 to 30000, and
            // replacement velocity to 1000 within 100 to 30000.
            double fixedIntElev = Tools_Widget.extractDouble(m_txtIntDatumElev, 0, -30000, 30000);
            double depth =  Tools_Widget.extractDouble(m_txtIntDatumDepth, 100, 1, 30000);
            double finalDatumElevation =  Tools_Widget.extractDouble(m_txtFinalDatumElev, 0, -30000, 30000);
            double repVel =  Tools_Widget.extractDouble(m_txtRepVel, 1000, 100, 30000);

            int indexStatics = table.column_indexOfColumn(m_staticsColName);
            int indexDatInt = table.column_indexOfColumn(datumIntColName);
            int indexDatFin = table.column_indexOfColumn(datumFinalColName);
            int indexID = table.column_indexOfColumn(idname);

            table.column_indexOfColumn("Tomo3D_StackPickTime");

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexZ = table.column_indexOfColumn("Elevation");
            // -9999 marks a table without a PointDepth column; then d stays 0 and the station's
            // own elevation is used.
            int indexD = -9999;
            if ( table.column_exists("PointDepth") ) indexD = table.column_indexOfColumn("PointDepth");
            int indexColIntDatum = table.column_indexOfColumn(columnIntDatumName);
            int indexColFinalDatum = table.column_indexOfColumn(columnFinalDatumName);

            // Unlike the velocity gridding pass, this loop visits killed rows as well.
            for(int n=0; n<table.row_count(); n++)
            {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);
                double z = table.getDouble(n, indexZ);
                double d = 0;
                // Subtracting PointDepth from elevation gives the source depth below the surface.
                // For example, z 1250 with depth 12 passes 1238 to the model.
                if (indexD >= 0) d = table.getDouble(n, indexD);

                int id = table.getInt(n, indexID);

                // pick the int datum
                double intDatumZ = z - 10;
                // The datum is kept at least one unit below the station. With fixed -200, z 1250
                // gives -200, while z -250 gives min(-251, -200) = -251.
                if (intDatum == IntDatumEnum.Elevation) intDatumZ = Math.min(z - 1, fixedIntElev);
                // Depth mode follows the surface: z 1250 with depth 400 gives 850.
                if (intDatum == IntDatumEnum.Depth) intDatumZ = z - depth;
                // Column mode uses the same one-unit-below-surface cap as fixed elevation, but
                // with the row's column value.
                if (intDatum == IntDatumEnum.Column)
                {
                    double colDatum = table.getDouble(n, indexColIntDatum);
                    intDatumZ = Math.min(z - 1, colDatum);
                }

                // pick the final datum
                if (finalDatum == FinalDatumEnum.Column)
                {
                    // Column mode overwrites finalDatumElevation on every row, so its value after
                    // the loop is the last row's, and the history records only the column name in
                    // that mode.
                    finalDatumElevation = table.getDouble(n, indexColFinalDatum);
                }

                // In velocity mode the model computes the intermediate datum from datumVelocity
                // itself; every other mode passes the intermediate datum chosen above.
                if (intDatum == IntDatumEnum.Velocity)
                {
                    model.computeStatics_ComputeIntDatum(x, y, z - d, datumVelocity, finalDatumElevation, repVel);
                }
                else
                {
                    model.computeStatics(x, y, z - d, intDatumZ, finalDatumElevation, repVel);
                }
                double statics = model.Statics;
                // A station missing from hash keeps the plain model statics. For example, 12.5
                // with residual -3.2 and multiplier 1.0 gives 9.3.
                if (includeResidual && hash.containsKey(id))
                {
                    TomoEikonal3D.Element e = hash.get(id);
                    statics += residualScalar * e.Residual;
                }

                // Every row gets a statics value, killed or not.
                table.putDouble(n, indexStatics, statics);
                // Velocity mode keeps the datum gridded into the column before this pass.
                if (intDatum != IntDatumEnum.Velocity) table.putDouble(n, indexDatInt, intDatumZ);
                // The final datum used for this row is stored so the column mode stays traceable
                // per station.
                table.putDouble(n, indexDatFin, finalDatumElevation);
            }

            // Only these three columns are written back to the geometry database, one call per
            // column.
            p.geometryDatabase().writeColumnContentsToDatabase(table, m_staticsColName);
            p.geometryDatabase().writeColumnContentsToDatabase(table, datumFinalColName);
            p.geometryDatabase().writeColumnContentsToDatabase(table, datumIntColName);

            // History failures are printed but do not undo the statics already written.
            if (updateHistory)
            {
                try
                {
                    model.getHistory().addWithTime("Compute statics:");
                    model.getHistory().add("Column name = " + m_staticsColName);

                    if (includeResidual) model.getHistory().add("Residual term included, scalar = " + Double.toString(residualScalar));

                    if (m_radShiftZero.isSelected()) model.getHistory().add("Converted to zero mean");
                    if (m_radShiftTie.isSelected()) model.getHistory().add("Statics tied to column " + m_comboShiftCol.getSelectedString());

                    if (intDatum == IntDatumEnum.Velocity) model.getHistory().add("Intermediate at velocity = " + Double.toString(datumVelocity));
                    if (intDatum == IntDatumEnum.Elevation) model.getHistory().add("Flat intermediate datum, elevation = " + Double.toString(fixedIntElev));
                    if (intDatum == IntDatumEnum.Depth) model.getHistory().add("Intermediate datum at depth = " + Double.toString(depth));
                    if (intDatum == IntDatumEnum.Column) model.getHistory().add("Intermediate datum at column = " + columnIntDatumName);

                    if (finalDatum == FinalDatumEnum.Elevation) model.getHistory().add("Final datum = " + Double.toString(finalDatumElevation));
                    if (finalDatum == FinalDatumEnum.Column) model.getHistory().add("Final datum set using column " + columnFinalDatumName);

                    model.getHistory().add("Replacment velocity = " + Double.toString(repVel));
                    model.getHistory().save();
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Replaces the velocities inside m_polygon by interpolation, after a confirmation dialog. The
     * change stays in memory until Save model is pressed, and both maps are replotted to show it.
     */
    protected void cutInside()
    {
        try
        {
            // Without a polygon, or on cancel, the method returns before the wait cursor is set,
            // so the cursor restore further down is not needed in those cases.
            if (m_polygon == null) return;
            int res = JOptionPane.showConfirmDialog(null, "Okay to cut inside polygon and interpolate new velocities?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.OK_OPTION) return;

            TomoEikonal3D_Polygon p = new TomoEikonal3D_Polygon();
            try
            {
                // The cursor belongs to the application frame, not this widget, and setting it has
                // its own try so failure does not stop the work.
                if (SharedApplicationData.singleton().appFrame() != null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            catch(Exception error) { error.printStackTrace(); }
            // TomoEikonal3D_Polygon.work receives the polygon and the project's current model, and
            // the model object is modified directly.
            p.work(m_polygon, RefractionStaticsProject.singleton().getEikonal3D());

            // The save reminder shows before the replot, so the maps update after the dialog is
            // dismissed.
            JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
            m_smallMapWidget.reloadPlot();
            m_bigMapWidget.reloadPlot();
         }
        catch(Exception ex) { ExceptionMonitor.add(ex); }

        // The cursor restore sits outside the main try, so it runs after both success and an
        // exception in the work.
        try
        {
            if (SharedApplicationData.singleton().appFrame() != null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch(Exception error) { error.printStackTrace(); }

    }

    /**
     * Central action handler. It returns at once for an invalid project, reapplies every
     * radio-driven enable state, then dispatches on the event source. Most branches return after
     * handling; Clear polygon, Reload list and New model fall through the remaining tests, none of
     * which match their source.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (! p.valid()) return;

            // Running this on every action event is what makes radio clicks enable and disable
            // their inputs, since the radios have no separate handler.
            m_comboShiftCol.setEnabled( m_radShiftTie.isSelected() );
            m_txtFinalDatumElev.setEnabled( m_radFinalElev.isSelected() );
            m_comboFinalCol.setEnabled( m_radFinalCol.isSelected() );
            m_txtIntDatumElev.setEnabled( m_radIntElev.isSelected() );
            m_txtIntDatumDepth.setEnabled( m_radIntDepth.isSelected() );
            m_txtIntDatumVelocity.setEnabled( m_radIntVel.isSelected() );
            m_comboIntCol.setEnabled( m_radIntCol.isSelected() );

            if (e.getSource() == m_btnSmoothModel){ smoothModel(); return; }
            if (e.getSource() == m_btnResample){ resampleModel(); return; }

            if (e.getSource() == m_btnSaveModel) { p.getEikonal3D().save( p.getEikonal3D().name() ); return; }
            if (e.getSource() == m_btnCutInside) { cutInside(); return; }
            // Clearing sets both maps' Polygon to null and replots, so the grey fill disappears
            // from both views.
            if (e.getSource() == m_btnClearPolygon)
            {
                m_polygon = null;
                m_smallMapWidget.Polygon = m_polygon;
                m_smallMapWidget.reloadPlot();
                m_bigMapWidget.Polygon = m_polygon;
                m_bigMapWidget.reloadPlot();
            }

            if (e.getSource() == m_btnSmooth) { smoothVel(); return; }
            if (e.getSource() == m_btnCreateSynth) { createSynth(); return; }
            if (e.getSource() == m_btnSetVel) { setSynthVel(); return; }
            if (e.getSource() == m_btnRefreshInfo) { refreshModelInfo(); return; }

            // Refreshes the three statics column combos from the current column intersection
            // without touching their enable states.
            if (e.getSource() == m_btnStaticsReloadColumns)
            {
                ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
                m_comboIntCol.setStringArray(cols);
                m_comboFinalCol.setStringArray(cols);
                m_comboShiftCol.setStringArray(cols);
                return;
            }

            // Four SEG-Y export branches differ only in UseProjectGrid and in ExportVelocity
            // versus ExportCounts. Each does nothing without a model.
            if (m_btnSegyExport_Grid == e.getSource())
            {
                if (p.getEikonal3D() == null) return;
                Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
                action.UseProjectGrid = true;
                action.ExportVelocity = true;
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000, -10000, 30000);
                // Bottom datum is clamped relative to the top: top 2000 gives a fallback of 1000
                // and a range of -48000 to 1990, so the bottom stays at least 10 below the top.
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000, action.TopDatum - 50000, action.TopDatum - 10);
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50, 1, 1000);
                action.FileName = m_segyFileWidget.getText();
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
            }

            // Tomography-grid velocity export: same datum and sample rules as above, with
            // UseProjectGrid left unset.
            if (m_btnSegyExport == e.getSource())
            {
                if (p.getEikonal3D() == null) return;
                Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
                action.ExportVelocity = true;
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000, -10000, 30000);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000, action.TopDatum - 50000, action.TopDatum - 10);
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50, 1, 1000);
                action.FileName = m_segyFileWidget.getText();
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
            }

            // Project-grid node count export.
            if (m_btnSegyExportCount_Grid == e.getSource())
            {
                if (p.getEikonal3D() == null) return;
                Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
                action.ExportCounts = true;
                action.UseProjectGrid = true;
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000, -10000, 30000);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000, action.TopDatum - 50000, action.TopDatum - 10);
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50, 1, 1000);
                action.FileName = m_segyFileWidget.getText();
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
            }

            // Tomography-grid node count export.
            if (m_btnSegyExportCount == e.getSource())
            {
                if (p.getEikonal3D() == null) return;
                Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
                action.ExportCounts = true;
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000, -10000, 30000);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000, action.TopDatum - 50000, action.TopDatum - 10);
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50, 1, 1000);
                action.FileName = m_segyFileWidget.getText();
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
            }

            if (e.getSource() == m_btnComboReloadTables) { reloadListOfTable(); return; }
            if (e.getSource() == m_btnReloadHistory) { reloadHistory(); return; }
            if (e.getSource() == m_btnSetWeatheringVelocity) { computeV0(); return; }

            if (e.getSource() == m_btnStatics) { computeStatics(); return; }

            // Reload list only rebuilds the combo; the loaded model does not change.
            if (e.getSource() == m_btnReload) reloadModelCombo();
            if (e.getSource() == m_btnCreateNew) createNewModel();

            // Writes the current model to tomo.data in the path from the Synthetics tab, and only
            // when a model is loaded.
            if (e.getSource() == m_btnExportMPI)
            {
                if (p.getEikonal3D() == null) return;
                exportMPI();
                return;
            }

            // Builds and runs the multithreaded Action_Eikonal_DiskBased from the Update tab
            // fields. The offset limits depend on each other and the thread count is capped by the
            // processor count.
            if (e.getSource() == m_btnUpdateThreads)
            {
                if (p.getEikonal3D() == null) return;

                Action_Eikonal_DiskBased action = new Action_Eikonal_DiskBased();

                // The uphole lock is switched off again when the named table is not in the import
                // database, so the action never receives column names for a missing table.
                action.Uphole_LockShallow = m_chkApplyUphole.isSelected();
                if (action.Uphole_LockShallow)
                {
                    action.Uphole_Table = m_comboUpholeTable.getSelectedString();
                    if (p.importDatabase().tableExists(action.Uphole_Table))
                    {
                        action.Uphole_X = m_comboUpholeX.getSelectedString();
                        action.Uphole_Y = m_comboUpholeY.getSelectedString();
                        action.Uphole_Z = m_comboUpholeZ.getSelectedString();
                        action.Uphole_V = m_comboUpholeV.getSelectedString();
                    }
                    else action.Uphole_LockShallow = false;
                }

                // Decimation is clamped to 1 to 20 even when its checkbox is off.
                action.Decimation = Tools_Widget.extractInteger(m_txtDecimation, 1, 1, 20);
                action.ApplyDecimation = m_chkDecimatePick.isSelected();

                action.PickShift = Tools_Widget.extractDouble(m_txtPickShift, 0, -500, 500);

                action.ComputeHybridTimeShifts = m_chkHybridCompute.isSelected();
                action.HybridLMOVelocity = Tools_Widget.extractDouble(m_txtHybridVel, 2000, 500, 20000);
                action.HybridTimeShifts = Tools_Widget.extractDouble(m_txtHybridTimeShift, 200, 100, 20000);

                action.ApplyAzimuthLimits = m_chkApplyAzimuth.isSelected();
                // Center falls back to 0 within ±180 degrees and radius to 0 within 0 to 90, both
                // converted to radians.
                action.AzimuthCenter = Tools_Widget.extractDouble(m_txtAzimuthCenter, 0, -180, 180) * Math.PI / 180.0;
                action.AzimuthRadius = Tools_Widget.extractDouble(m_txtAzimuthRadius, 0, 0, 90) * Math.PI / 180.0;

                action.Model = p.getEikonal3D();
                action.NumIter = Tools_Widget.extractInteger(m_txtNumIter, 10, 1, 100);
                action.SmoothRadius = Tools_Widget.extractInteger(m_txtSmoothRadius, 3, 0, 10);
                action.OffsetCorner = Tools_Widget.extractDouble(m_txtOffsetCorner, 1000, 10, 20000);
                action.MinOffset = Tools_Widget.extractDouble(m_txtMinOffset, 0, 0, 10000);
                // Max offset must exceed min offset by at least 10. With min 200 the fallback is
                // 1200 and the range is 210 to 30000.
                action.MaxOffset = Tools_Widget.extractDouble(m_txtMaxOffset, action.MinOffset + 1000, action.MinOffset + 10, 30000);
                action.PickVersion = m_pickVersionCombo.getSelectedString();
                int np = Runtime.getRuntime().availableProcessors();
                // At least 2 threads; on a 2-core machine the range is 2 to 2, matching the
                // disabled thread field.
                action.NumThreads = Tools_Widget.extractInteger(m_txtNumThreads, 2, 2, np);
                p.executeSingleAction(action);
            }

            // Same setup as the multithreaded branch, but for
            // Action_Eikonal3D_NewThreadModel_Disk, with a few different limits shown below.
            if (e.getSource() == m_btnUpdateThreadsNC)
            {
                if (p.getEikonal3D() == null) return;

                Action_Eikonal3D_NewThreadModel_Disk action = new Action_Eikonal3D_NewThreadModel_Disk();

                action.Uphole_LockShallow = m_chkApplyUphole.isSelected();
                if (action.Uphole_LockShallow)
                {
                    action.Uphole_Table = m_comboUpholeTable.getSelectedString();
                    if (p.importDatabase().tableExists(action.Uphole_Table))
                    {
                        action.Uphole_X = m_comboUpholeX.getSelectedString();
                        action.Uphole_Y = m_comboUpholeY.getSelectedString();
                        action.Uphole_Z = m_comboUpholeZ.getSelectedString();
                        action.Uphole_V = m_comboUpholeV.getSelectedString();
                    }
                    else action.Uphole_LockShallow = false;
                }

                action.Decimation = Tools_Widget.extractInteger(m_txtDecimation, 1, 1, 20);
                action.ApplyDecimation = m_chkDecimatePick.isSelected();

                action.PickShift = Tools_Widget.extractDouble(m_txtPickShift, 0, -500, 500);

                action.ComputeHybridTimeShifts = m_chkHybridCompute.isSelected();
                action.HybridLMOVelocity = Tools_Widget.extractDouble(m_txtHybridVel, 2000, 500, 20000);
                action.HybridTimeShifts = Tools_Widget.extractDouble(m_txtHybridTimeShift, 200, 100, 20000);

                action.ApplyAzimuthLimits = m_chkApplyAzimuth.isSelected();
                action.AzimuthCenter = Tools_Widget.extractDouble(m_txtAzimuthCenter, 0, -180, 180) * Math.PI / 180.0;
                action.AzimuthRadius = Tools_Widget.extractDouble(m_txtAzimuthRadius, 0, 0, 90) * Math.PI / 180.0;

                action.Model = p.getEikonal3D();
                action.NumIter = Tools_Widget.extractInteger(m_txtNumIter, 10, 1, 100);
                // Smooth radius must be at least 1 here, against 0 in the multithreaded branch.
                action.SmoothRadius = Tools_Widget.extractInteger(m_txtSmoothRadius, 3, 1, 10);
                action.OffsetCorner = Tools_Widget.extractDouble(m_txtOffsetCorner, 1000, 10, 20000);
                action.MinOffset = Tools_Widget.extractDouble(m_txtMinOffset, 0, 0, 10000);
                // The gap is wider here: max offset must exceed min offset by 500. With min 200
                // the range is 700 to 30000 and the fallback is 1200.
                action.MaxOffset = Tools_Widget.extractDouble(m_txtMaxOffset, action.MinOffset + 1000, action.MinOffset + 500, 30000);
                action.PickVersion = m_pickVersionCombo.getSelectedString();
                int np = Runtime.getRuntime().availableProcessors();
                // One thread is allowed here, so this button still works on machines with two or
                // fewer cores.
                action.NumThreads = Tools_Widget.extractInteger(m_txtNumThreads, 2, 1, np);
                p.executeSingleAction(action);
            }

            // Manual profile entry. The four world coordinates are taken from a dialog and
            // converted to small-map pixels so a later snapshot in loadModel stays consistent.
            // Labels and the profile are refreshed only when the dialog returns OK.
            if (e.getSource() == m_btnSetProfile)
            {
                MultiTextDialog dlg = new MultiTextDialog(null, "Manually set profile", "Start X: ", "Start Y: ", "End X: ", "End Y: ");
                dlg.showDialog("Set profile");
                if (dlg.OK)
                {
                    // Each coordinate is read with 0 as fallback and lower limit; a 0 left in any
                    // of them hides the line overlay in loadMapProfile.
                    m_profileLineUEC.StartWorldX = dlg.getDouble(0, 0, 0, Double.MAX_VALUE);
                    m_profileLineUEC.StartWorldY = dlg.getDouble(1, 0, 0, Double.MAX_VALUE);
                    m_profileLineUEC.EndWorldX = dlg.getDouble(2, 0, 0, Double.MAX_VALUE);
                    m_profileLineUEC.EndWorldY = dlg.getDouble(3, 0, 0, Double.MAX_VALUE);

                    // Pixel positions come from the small map's current view, so they match only
                    // while that view is unchanged.
                    m_profileLineUEC.StartPixelX = m_smallMapWidget.CompositeWidget.getPixelX(m_profileLineUEC.StartWorldX);
                    m_profileLineUEC.StartPixelY = m_smallMapWidget.CompositeWidget.getPixelY(m_profileLineUEC.StartWorldY);
                    m_profileLineUEC.EndPixelX = m_smallMapWidget.CompositeWidget.getPixelX(m_profileLineUEC.EndWorldX);
                    m_profileLineUEC.EndPixelY = m_smallMapWidget.CompositeWidget.getPixelY(m_profileLineUEC.EndWorldY);

                    // Manual entries are shown with their decimals, unlike the whole numbers shown
                    // after a mouse drag.
                    m_lblProfileStartX.setText(Double.toString(m_profileLineUEC.StartWorldX));
                    m_lblProfileStartY.setText(Double.toString(m_profileLineUEC.StartWorldY));
                    m_lblProfileEndX.setText(Double.toString(m_profileLineUEC.EndWorldX));
                    m_lblProfileEndY.setText(Double.toString(m_profileLineUEC.EndWorldY));

                    // The profile is drawn before mooz on the small map, so the map is redrawn
                    // with the updated line segment.
                    loadMapProfile();
                    m_smallMapWidget.CompositeWidget.mainWidget().mooz();
                }
                return;
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Writes the current model with TomoEikonal3D_XtGeoConnection.saveTomoEikonal3D to tomo.data
     * inside the directory typed in the MPI path field.
     */
    protected void exportMPI()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            String path = m_txtMPIPath.getText();
            // The path is joined with a forward slash, and the text is used as typed.
            String fileName = path + "/tomo.data";

            TomoEikonal3D_XtGeoConnection.saveTomoEikonal3D(p.getEikonal3D(), fileName);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Empty handler required by PopupMenuButton.Listener.
     */
    public void handlePopupMenuButton(PopupMenuButton button, String text)
    {
    }

    /**
     * Empty handler required by ItemListener; combo item events in this class are handled inside
     * MapWidget.
     */
    public void itemStateChanged(ItemEvent e)
    {
    }

    /**
     * Reacts to EikonalModelChanged by reloading the model list and selecting the item passed as
     * data. Other messages are ignored.
     */
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            if (message == Messenger.Message.EikonalModelChanged)
            {
                reloadModelCombo();
                // reloadModelCombo leaves m_ignoreModelCombo false, so if this selection notifies
                // the combo's listener, handleGenericObjectListener goes on to loadModel.
                m_modelCombo.setSelectedItem(data);
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Redraws the profile display for the line held in m_profileLineUEC. It updates the small
     * map's line overlay, and builds the profile object once per model. The profile is filled
     * between the line ends, traced from a shot at the start elevation to a receiver at the end
     * elevation, and placed in both stacked plots. The display is cleared first, so with no model
     * it is left empty.
     */
    protected void loadMapProfile()
    {
        try
        {
            m_profileDisplayWidget.clear();

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            TomoEikonal3D model = p.getEikonal3D();
            // Returning after the clear means an unloaded model leaves a blank profile rather than
            // a stale one.
            if (model == null) return;

            double x1 = m_profileLineUEC.StartWorldX;
            double y1 = m_profileLineUEC.StartWorldY;

            double x2 = m_profileLineUEC.EndWorldX;
            double y2 = m_profileLineUEC.EndWorldY;


            // A zero in any coordinate counts as unset, so the overlay keeps whatever state it
            // had, which after a model change is invalid.
            if (m_profileLineUEC.StartWorldX != 0 && m_profileLineUEC.StartWorldY != 0
                && m_profileLineUEC.EndWorldX != 0 && m_profileLineUEC.EndWorldY != 0)
            {
                m_smallMapWidget.LineSegment.Valid = true;
                m_smallMapWidget.LineSegment.DrawSymbols = false;
                m_smallMapWidget.LineSegment.X1 = x1;
                m_smallMapWidget.LineSegment.Y1 = y1;
                m_smallMapWidget.LineSegment.X2 = x2;
                m_smallMapWidget.LineSegment.Y2 = y2;
                m_smallMapWidget.LineSegment.LineColor = Color.WHITE;
            }

            // setWorldLocation overwrites InterpolatedElevation, so each end's elevation must be
            // read right after its own call.
            model.setWorldLocation(x1, y1, true, true);
            double z1 = model.InterpolatedElevation;

            model.setWorldLocation(x2, y2, true, true);
            double z2 = model.InterpolatedElevation;

            // The profile is reused while dragging, so moving the line only repopulates it; a
            // model change forces a new one through m_profile = null.
            if (m_profile == null)
            {
                System.out.println("Recreate profile object");
                m_profile = model.createNewProfile();
            }

            // Populated before firing, so the shot and receiver use the new line's samples.
            model.populateProfile(m_profile, x1, y1, x2, y2);

            // The shot starts at the start point's surface elevation, and the receiver is placed
            // at the end point's elevation together with the value 1000.
            m_profile.fireShot( (float) z1 );
            m_profile.accuratePath_SetReceiver( (float) z2, (float) 1000);

            // upper plot shows velocity, lower plot statistical weight or node hit count
            m_profileDisplayWidget.mainWidget(0).addPaintable(m_profile, 1000);

            // Index 0 of the lower-plot radio adds layer 1002 and index 1 adds layer 1003, in the
            // order of its weight and hit-count labels.
            if (m_radWhichLowerPlot.getSelectedIndex() == 0)
                m_profileDisplayWidget.mainWidget(1).addPaintable(m_profile, 1002);
            else
                m_profileDisplayWidget.mainWidget(1).addPaintable(m_profile, 1003);

            // Color scale captions for the two plots; the lower caption is the same for either
            // layer choice.
            m_profileDisplayWidget.setColorLabel(0, "Velocity");
            m_profileDisplayWidget.setColorLabel(1, "Node sampling");

            // The profile uses the Normal transform, not the basemap transform of the maps, and is
            // unzoomed on every redraw.
            m_profileDisplayWidget.setTransform( Java2D_Transform.Technique.Normal );
            m_profileDisplayWidget.unzoom();

            // The mouseover panel is rebuilt for the current profile object, so it reads values
            // from the freshly populated profile.
            m_profileDisplayWidget.initializeMouseoverPanel(m_profile, Java2D_UserEventConsumer_MouseoverInfo.ModelType.Tomo3D);
            // The small map is repainted rather than replotted, so only the changed line segment
            // is redrawn.
            m_smallMapWidget.CompositeWidget.mainWidget().repaint();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Single polygon shared by both maps and used by cutInside; Clear polygon sets it back to
     * null.
     */
    protected Java2D_Polygon m_polygon = null;

    /**
     * Dispatches notifications from the polygon consumer, the uphole table combo, the profile line
     * consumer and the model combo. The tests are checked one after another rather than as
     * alternatives. Anything that is not the model combo returns at the last test.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // A polygon is built only after drawing has stopped, the consumer reports Finished,
            // and at least three points exist. A new polygon replaces any earlier one.
            if (sender == m_polygonUEH)
            {
                if (m_polygonUEH.Dragging) return;
                if (! m_polygonUEH.Finished) return;
                int num = m_polygonUEH.numPoints();
                if (m_polygonUEH.numPoints() < 3) return;

                // create the polygon

                m_polygon = new Java2D_Polygon();
                // Light grey fill with alpha 192 of 255, so the map underneath stays partly
                // visible.
                m_polygon.FillColor = new Color(192,192,192,192);
                m_polygon.X = new double[num];
                m_polygon.Y = new double[num];

                // Vertices are copied into new arrays, so later edits in the consumer do not
                // change this polygon.
                for(int n=0; n<num; n++)
                {
                    m_polygon.X[n] = m_polygonUEH.getX(n);
                    m_polygon.Y[n] = m_polygonUEH.getY(n);
                }

                // Both maps get the same polygon object and are replotted so it shows in both.
                m_smallMapWidget.Polygon = m_polygon;
                m_smallMapWidget.reloadPlot();

                m_bigMapWidget.Polygon = m_polygon;
                m_bigMapWidget.reloadPlot();
            }

            // A change of uphole table reloads only its column combos, not the table list.
            if (sender == m_comboUpholeTable)
            {
                reloadListOfColumns();
            }

            // While the line is being dragged the profile is recomputed on each notification. On
            // release the small map calls mooz and the labels show whole-number coordinates.
            if (sender == m_profileLineUEC)
            {
                if (m_profileLineUEC.Dragging)
                {
                    loadMapProfile();
                }
                else
                {
                    // Console trace of the release case; the lines below refresh the map and
                    // labels.
                    System.out.println("handleGenericObjectListener m_profileLineUEC.Dragging == false");
                    m_smallMapWidget.CompositeWidget.mainWidget().mooz();
                    m_lblProfileStartX.setText(Integer.toString( (int) m_profileLineUEC.StartWorldX));
                    m_lblProfileStartY.setText(Integer.toString( (int) m_profileLineUEC.StartWorldY));
                    m_lblProfileEndX.setText(Integer.toString( (int) m_profileLineUEC.EndWorldX));
                    m_lblProfileEndY.setText(Integer.toString( (int) m_profileLineUEC.EndWorldY));
                }
            }

            // Only the model combo gets past this test, and it loads a model only while
            // m_ignoreModelCombo is false.
            if (sender != m_modelCombo) return;
            if (! m_ignoreModelCombo) loadModel();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }



}
