/*
 * Provides the Swing panel for working with one 3D tomography velocity model: choosing, creating,
 * cloning, smoothing, importing, editing and exporting it, running iterative updates, and
 * computing shot and receiver statics from it. The current model lives in the project singleton,
 * so nearly every action fetches it with getTomo_VNS, changes its arrays or saves it under a name,
 * then refreshes the screen through handleNewModel, the map widgets' reloadPlot or loadMapProfile.
 * Buttons, text fields and a half-second timer all reach actionPerformed, while combo wrappers and
 * mouse consumers on the two maps reach handleGenericObjectListener. The constructor must build
 * both sides of the split pane before the first model is loaded, because loading fills combos,
 * labels and plots that those sides create.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Column_Double;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Action_Thread;
import com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_ExportSegy;
import com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_NewThreadModel_Disk;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.Interpolator_EmptyGrid;
import com.BrasaLin.Math.InversePowerInterpolator;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.TomoProfileV2_VNS;
import com.BrasaLin.Refraction.Tomography.VNS.TomoVNS_PolygonEdit;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;
import com.BrasaLin.Refraction.Uphole.UpholeSimple_Location;
import com.BrasaLin.Tools.Tools_Math;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintableDatabaseProfile;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseoverInfo;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Refraction.DefineGridThreeCornerDialog;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The split pane holds a tab set of controls on the left and a map and profile view on the right.
 * It listens for button and timer actions, item changes, generic object notifications from combo
 * wrappers and map mouse consumers, project messages, and tab changes on the right side.
 */
public class TomoVNSWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, PopupMenuButton.Listener, ISaveableFrame, ChangeListener
  {

    /**
     * Fixed identity strings for the saveable-tab interface: the full class path serves as the
     * name, and one short label serves as both label and description.
     */
    @Override public String  TAB_NAME        ()  {return "com.BrasaLin.Windows.Refraction.Tomography.VNS.TomoVNSWidget";}
    @Override public String  TAB_LABEL       ()  {return "TomoVNS"; }
    @Override public String  TAB_DESCRIPTION ()  {return "TomoVNS"; }
    @Override public boolean TAB_UNIQUE      ()  {return true; }


//----------------------------------------------------------------------------
//                M A P   W I D G E T

    protected class MapWidget extends LinearLayoutWidget implements ActionListener, ItemListener
      {

        /**
         * The composite plot with both axes, both scroll bars and a zoomer; reloadPlot empties its
         * main widget's paintable list and rebuilds it from the current model each time.
         */
        public Java2D_SimpleComposite CompositeWidget;

        /**
         * Lays out a top row of attribute selector, depth selector, elevation field and thread
         * status label, a bottom row of overlay check boxes and a reload button, and the plot
         * below them. The component fields used here are declared further down but carry
         * initializers, and Java runs field initializers after the superclass constructor returns
         * and before the rest of this body, so they already exist. Any failure is reported to
         * ExceptionMonitor and leaves a partly built widget.
         */
        public MapWidget(boolean tinyWidth, boolean usePolygon)
          {
            super(LinearLayoutWidget.Direction.Vertical, 0, null);
            try
              {
                // Field initializers run before this line, so this assignment overrides the false
                // default; reloadPlot reads the flag to decide whether the profile line segment is
                // drawn.
                m_usePolygon = usePolygon;
                LinearLayoutWidget top = createHorizontal(0, null, 0);
                top.addComponent(ComboAttribute, 2);
                top.addComponent(new JLabel("Depth:"), 0);
                top.addComponent(ComboDepth, 2);
                top.addComponent(new JLabel("Elevation:"), 0);
                top.addComponent(m_txtZ, 2);
                m_txtZ.addActionListener(this);
                top.addComponent(ThreadStatusLabel, 5);                
                // The order of these six entries is a contract: reloadPlot and itemStateChanged
                // test the selected index against 0 to 5, so inserting or reordering an entry
                // changes which grid is drawn.
                ComboAttribute.addItem("Surface elevation");
                ComboAttribute.addItem("Velocity at fixed depth");
                ComboAttribute.addItem("Node hit count at depth");
                ComboAttribute.addItem("Maximum valid depth");
                ComboAttribute.addItem("Statistical error at depth");
                ComboAttribute.addItem("Velocity at fixed elevation");                
                // The selection is set before this widget registers as item listener, so building
                // the widget does not trigger a plot reload.
                ComboAttribute.setSelectedIndex(0);
                ComboAttribute.addItemListener(this);
                ComboDepth.addItemListener(this);
                int index = ComboAttribute.getSelectedIndex();
                // At construction index 0 is selected, so both the depth selector and the
                // elevation field start disabled; later enabling is done by itemStateChanged,
                // which also enables depth for index 4.
                ComboDepth.setEnabled(index == 1 || index == 2);
                m_txtZ.setEnabled(index == 5);
                Bottom = createHorizontal(0, null, 0);
                Bottom.addComponent(m_chkShowReceivers, 0);
                m_chkShowReceivers.addActionListener(this);
                Bottom.addComponent(m_chkShowShots, 0);
                m_chkShowShots.addActionListener(this);
                Bottom.addComponent(m_chkShowWholeGrid, 0);
                m_chkShowWholeGrid.addActionListener(this);
                // Bottom stays public because the outer panel appends its own controls to the big
                // map's bottom row after construction, such as the mouse-action selector and the
                // polygon buttons.
                m_btnReload = Bottom.createButton("Reload plot", this, 0);
                Bottom.addStretch(10);
                // Both rows are made one step smaller, while the status label is made three steps
                // larger so progress text from the update thread stands out.
                Tools_FontChanger.changeSizeOfFont(top, -1, null, true);
                Tools_FontChanger.changeSizeOfFont(Bottom, -1, null, true);
                Tools_FontChanger.changeSizeOfFont(ThreadStatusLabel, 3, null, false);
                CompositeWidget = new Java2D_SimpleComposite(true);
                CompositeWidget.setAxesVisible(true, true);
                CompositeWidget.setScrollVisible(true, true);
                CompositeWidget.mainWidget().addZoomer();
                addComponent(CompositeWidget, 10);
              }
            catch (Exception ex) {ExceptionMonitor.add(ex);}
          }

        /**
         * Index meaning: 0 surface elevation, 1 velocity at the selected depth, 2 hit count at
         * that depth, 3 maximum valid depth, 4 error at that depth, 5 velocity at the elevation
         * typed in m_txtZ.
         */
        public JComboBox<String> ComboAttribute   = new JComboBox<String>();
        /**
         * Filled by handleNewModel with one entry per model node depth, so its selected index is
         * used directly as an index into nodeDepth.
         */
        public JComboBox<String> ComboDepth       = new JComboBox<String>();
        /**
         * Elevation for attribute 5; pressing Enter fires actionPerformed, which rebuilds the
         * plot.
         */
        public JTextField m_txtZ               = new JTextField("0");
        public JCheckBox m_chkShowShots        = new JCheckBox("Show shots");
        public JCheckBox m_chkShowReceivers    = new JCheckBox("Show receivers");
        public JButton m_btnReload;
        /**
         * When true, itemStateChanged returns before touching enable states or reloading.
         */
        public boolean m_ignoreCombo = false;
        public JCheckBox m_chkShowWholeGrid       = new JCheckBox("Show entire grid");
        /**
         * The profile line drawn on the small map; loadMapProfile fills its end points and marks
         * it valid, and handleNewModel marks it invalid so a new model starts without a stale
         * line.
         */
        public Java2D_Paintable_LineSegment LineSegment = new Java2D_Paintable_LineSegment();
        /**
         * Set by the outer panel when a polygon is finished or cleared; reloadPlot draws it
         * whenever it is non-null.
         */
        public Java2D_Polygon Polygon;
        /**
         * The shot overlay from the last reload, or null when shots are hidden, no model is
         * loaded, or loading the overlay failed; reloadPlot resets it to null first.
         */
        protected Java2D_Paintable_Table m_shotPaintable = null;
        public LinearLayoutWidget Bottom;
        /**
         * The outer panel's timer writes update progress here, on the big map's instance only.
         */
        public JLabel ThreadStatusLabel   = new JLabel();

        public Java2D_Paintable_Table shotPaintable() {return m_shotPaintable;}

        protected boolean m_usePolygon = false;

        /**
         * Prepares the widget for the project's current model: hides the old profile line and
         * refills the depth selector with the model's node depths. It does not redraw; the outer
         * handleNewModel calls reloadPlot afterwards.
         */
        public void handleNewModel()
          {
            try
              {
                Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
                LineSegment.Valid = false;
                // With no model the depth selector keeps its previous entries; only the profile
                // line is hidden.
                if (model == null) return;
                ComboDepth.removeAllItems();
                float[] nodeDepth = model.nodeDepth();
                for (int n=0; n<nodeDepth.length; n++)
                  {
                    // Entry n is the one-decimal text of nodeDepth[n], and reloadPlot maps the
                    // chosen entry back by its index, not by parsing the text.
                    String s = Tools_Strings.getString(nodeDepth[n], 1);
                    ComboDepth.addItem(s);
                  }

              }
            catch (Exception ex) {ExceptionMonitor.add(ex);}
          }

        /**
         * Rebuilds the plot from nothing on every call: it clears the paintable list, selects a
         * grid for the chosen attribute, optionally masks it to ray coverage, then adds shot and
         * receiver overlays, the polygon and the profile line before switching to basemap view and
         * calling mooz. Errors go to ExceptionMonitor, leaving whatever was added so far.
         */
        public void reloadPlot()
          {
            try
              {
                m_shotPaintable = null;
                Tomo_VNS tomo = RefractionStaticsProject.singleton().getTomo_VNS();
                Java2D_Widget w = CompositeWidget.mainWidget();
                w.clearPaintableList();
                // With no model the cleared plot is left empty.
                if (tomo == null) {w.mooz(); return;}
                Grid3D grid = null;

                // Surface elevation needs no depth, so it is fetched before the depth lookup.
                if (ComboAttribute.getSelectedIndex() == 0) 
                  grid = tomo.getSurfaceGrid3D();

                int index = ComboDepth.getSelectedIndex();
                // Every attribute, surface elevation included, stops here when the depth selector
                // is empty, so the cleared plot gets no grid, overlays or view reset.
                if (index < 0) return;
                // The selector index picks the depth; with depths 0, 10 and 20 and the third entry
                // chosen, depth is 20.
                float depth = tomo.nodeDepth()[index];

                if (ComboAttribute.getSelectedIndex() == 1) 
                  grid = tomo.getVelocityAtDepthGrid3D(depth);
                if (ComboAttribute.getSelectedIndex() == 2) 
                  grid = tomo.getCountAtDepthGrid3D(depth);
                if (ComboAttribute.getSelectedIndex() == 3) 
                  {
                    // Besides drawing, this attribute samples the maximum-valid-depth grid at
                    // every shot and receiver and writes it to the geometry database as
                    // TOMOVNS_MAXDEPTH, each time the plot is reloaded with it selected.
                    grid = tomo.getValidDepthGrid3D();
                    RefractionStaticsProject p = RefractionStaticsProject.singleton();
                    saveGridToTable(grid, p.shotTable(), "TOMOVNS_MAXDEPTH");
                    saveGridToTable(grid, p.receiverTable(), "TOMOVNS_MAXDEPTH");
                  }
                if (ComboAttribute.getSelectedIndex() == 4) 
                    grid = tomo.getErrorAtDepthGrid3D(depth);
                if (ComboAttribute.getSelectedIndex() == 5) 
                  {
                    // The typed elevation is read with 0.0 as fallback and plus or minus 100000 as
                    // limits before asking the model for velocities at that elevation.
                    double z = Tools_Widget.extractDouble(m_txtZ, 0.0, -100000.0, 100000.0);
                    grid = tomo.getVelocityAtElevationGrid3D(z);
                  }

                if (grid != null)
                  {
                    // Unless the whole grid is requested, the grid's valid-data marker is replaced
                    // by the model's ray coverage, restricting the shown values to covered cells.
                    if (m_chkShowWholeGrid.isSelected() == false) grid.DataValid = tomo.ray_coverage();
                    // Marked dirty after DataValid may have changed, before the grid is handed to
                    // the widget.
                    grid.ArrayDirty = true;
                    w.addPaintable(grid, 0);
                  }

                // Overlay loading failures are printed and skip only that overlay, so the grid and
                // the other overlays are still shown.
                if (m_chkShowShots.isSelected())
                  try
                    {
                      m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
                      w.addPaintable(m_shotPaintable, 0);
                    }
                  catch (Exception error) {error.printStackTrace();}
                if (m_chkShowReceivers.isSelected())
                  try
                    {
                      w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), 0);
                    }
                  catch (Exception error) {error.printStackTrace();}
                if (Polygon != null) w.addPaintable(Polygon, 0);
                // Only the small map, built with m_usePolygon false, shows the profile line; the
                // big map shows the polygon alone.
                if (!m_usePolygon) w.addPaintable(LineSegment, 0);
                // The basemap technique is set before mooz so the view is reset with the map
                // transform.
                w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
                w.mooz();                
              }
            catch (Exception ex) {ExceptionMonitor.add(ex);}
          }
          
          /**
           * Stores one grid value per table row: it appends a Double column with the given name,
           * takes each row's Easting and Northing, writes the grid's nearest value for that point,
           * and then writes the whole column to the geometry database. A row at (1000, 2000)
           * receives grid.getNearestValue(1000, 2000). The table must have Easting and Northing
           * columns; any failure is reported and the database write is skipped.
           */
          protected void saveGridToTable(Grid3D grid, Table_Abstract table, String name)
            {
                try
                  {
                    RefractionStaticsProject p = RefractionStaticsProject.singleton();
                    int col = table.column_append(name, DataType.Double);                    
                    int colx = table.column_indexOfColumn("Easting");
                    int coly = table.column_indexOfColumn("Northing");
                    for (int r=0; r<table.row_count(); r++)
                      {
                        double x = table.getDouble(r, colx);
                        double y = table.getDouble(r, coly);
                        float v = grid.getNearestValue(x, y);
                        table.putDouble(r, col, v);
                      }
                      
                    p.geometryDatabase().writeColumnContentsToDatabase(table, name);
                    }
              catch (Exception ex) {ExceptionMonitor.add(ex);}
          }

        /**
         * Keeps the depth selector enabled for attributes 1, 2 and 4 and the elevation field for
         * attribute 5, then rebuilds the plot when either selector changed. Swing sends one event
         * for the deselected item and one for the selected item and this handler does not check
         * getStateChange, so a selection change reloads the plot twice.
         */
        @Override public void itemStateChanged(ItemEvent e)
          {
            try
              {
                if (m_ignoreCombo) return;
                int index = ComboAttribute.getSelectedIndex();
                m_txtZ.setEnabled(index == 5);
                ComboDepth.setEnabled(index == 1 || index == 2 || index == 4);
                if (e.getSource() == ComboDepth) reloadPlot();
                if (e.getSource() == ComboAttribute) reloadPlot();
              }
            catch (Exception error) {ExceptionMonitor.add(error);}
          }
        /**
         * Reached from the elevation field, the three overlay check boxes and the reload button;
         * each simply rebuilds the plot with the current settings.
         */
        @Override public void actionPerformed(ActionEvent e)
          {
            try
              {
                reloadPlot();
              }
            catch (Exception ex) {ExceptionMonitor.add(ex);}
          }
          
      }


//----------------------------------------------------------------------------
//                M A I N   C O N S T R U C T O R

    protected MapWidget m_smallMapWidget = new MapWidget(true, false);
    /**
     * Two independent map widgets: the small one on the Model tab draws the profile line with
     * polygon mode off, the big one on the right-hand Map view draws and edits the polygon. Both
     * read the same model through the project singleton and are refreshed together by
     * handleNewModel.
     */
    protected MapWidget m_bigMapWidget   = new MapWidget(false, true);
    /**
     * Two stacked plots created in createRight; loadMapProfile puts velocity in panel 0 and either
     * node counts or the constraint function in panel 1.
     */
    protected Java2D_VerticalStackWidget m_profileDisplayWidget;
    /**
     * Index 0 shows node counts and index 1 the constraint function in the lower profile plot.
     */
    protected JComboBox m_cmbProfileLowerPlot          = new JComboBox();
    protected JCheckBox m_chkShowDelayTimeModelOnProfile       = new JCheckBox("Show DelayTime model on profile");
    /**
     * Left-button consumer for the small map, attached by reloadSmallMapUIH for the right-hand tab
     * at index 2.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC  = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
    /**
     * Records the start and end of a dragged line on the small map in pixel and world units;
     * loadMapProfile reads the world end points, and it is attached only while the right-hand
     * Profile tab is selected.
     */
    protected Java2D_UserEventConsumer_Line m_profileLineUEC         = new Java2D_UserEventConsumer_Line();
    /**
     * Collects polygon vertices clicked on the big map; when it reports a finished shape of at
     * least three points, handleGenericObjectListener copies them into m_polygon.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEH = new Java2D_UserEventConsumer_MultiLineSegments();
    /**
     * Left-button consumer for the big map, attached instead of the polygon consumer when the
     * mouse action is set to select a location; each click fills the location fields and the
     * detail table.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickMainUEC  = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
    protected JButton                   m_btnClearPolygon;
    protected JButton                   m_btnCutInside;
    protected JButton                   m_btnCutOutside;
    protected JButton                   m_btnSaveModel;
    protected JButton                   m_btnClone;
    protected JButton                   m_btnCreateNew;
    protected JButton                   m_btnReload;
    /**
     * Lists the model directories under the tomography project path; a user selection reaches
     * handleGenericObjectListener and loads that model unless m_ignoreModelCombo is set.
     */
    protected ComboStringListWrapper    m_modelCombo             = new ComboStringListWrapper();
    /**
     * Guards programmatic changes of the model selector: callers set it, change the list or
     * selection, clear it, and then call handleNewModel themselves, so the model is not loaded a
     * second time by the selector's own event. It starts true so nothing is loaded while the panel
     * is being built.
     */
    protected boolean                   m_ignoreModelCombo       = true;
    protected JLabel                           m_lblSizeX             = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblSizeZ             = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblNumInline         = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblNumCrossline      = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblNumZ              = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblMemory            = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblAngle             = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblVtiConstant       = new JLabel("", JLabel.RIGHT);

    /**
     * Shows the model's constant VTI setting: empty with no model, "Not used" when constant VTI is
     * off, otherwise delta and epsilon formatted by doubleToString. start_job calls it after a
     * blocking update because that run changes the model's VTI choice.
     */
    void vti_update_label()
      {
        try
          {
            m_lblVtiConstant.setText("");
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            if (model == null) return;
            if (model.vti_constant_apply() == false)
              {
                m_lblVtiConstant.setText("Not used");
                return;
              }
            String s = "Delta = " + Tools_Strings.doubleToString(model.vti_constant_delta(), 2.0) + 
                            " epsilon = " + Tools_Strings.doubleToString(model.vti_constant_epsilon(), 2.0);
              m_lblVtiConstant.setText(s);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * The four profile labels show the profile end points in world units; drags and model reloads
     * write them truncated to integers, while the manual dialog writes the full doubles.
     */
    protected JLabel                           m_lblProfileStartX       = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblProfileStartY       = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblProfileEndX         = new JLabel("", JLabel.RIGHT);
    protected JLabel                           m_lblProfileEndY         = new JLabel("", JLabel.RIGHT);
    protected JButton                   m_btnSetProfile                   = new JButton("Set profile manually");
    /**
     * VTI delta and epsilon; start_job reads them only when m_chkVtiApply is ticked, limiting both
     * to -0.3 to 0.4 with fallbacks 0.0 and 0.1.
     */
    protected JTextField                m_txtVtiDelta             = new JTextField("0.0");
    protected JTextField                m_txtVtiEps               = new JTextField("0.1");
    protected JCheckBox                   m_chkVtiApply        = new JCheckBox("Apply constant VTI");
    protected JCheckBox                   m_chkApplyBlend        = new JCheckBox("Apply constraint function");
    /**
     * Velocity limits for the update; start_job reads them with range 10 to 40000, falling back to
     * 2000 and 20000.
     */
    protected JTextField m_txtMinVel            = new JTextField("800");
    protected JTextField m_txtMaxVel            = new JTextField("21000");
    protected JCheckBox                   m_chkLimitVel        = new JCheckBox("Limit velocity range");
    /**
     * Offset window for the update. start_job reads the minimum with range 0 to 10000 and then
     * bounds the maximum relative to it: with a minimum of 100 the maximum is limited to 110
     * through 100000, with 1100 as fallback.
     */
    protected JTextField                 m_txtMinOffset             = new JTextField("100");
    protected JTextField m_txtMaxOffset            = new JTextField("16000");
    /**
     * Iteration count, read by start_job with range 1 to 100 and fallback 10.
     */
    protected JTextField                  m_txtNumIter                 = new JTextField("13");
    protected JTextField                  m_txtSmoothRadiusH        = new JTextField("1");
    protected JTextField                  m_txtSmoothDecay        = new JTextField("0.2");
    protected JTextField                  m_txtSmoothRadiusZ        = new JTextField("0");
    /**
     * Requested update threads; start_job limits it to between 2 and the machine's available
     * processor count.
     */
    protected JTextField m_txtNumThreads           = new JTextField("16");
    protected JButton m_btnUpdateMPI;
    protected JButton                   m_btnUpdateThreadsNC;
    protected JButton                   m_btnUpdateThreadsNC_Thread;
    /**
     * Built by createPickCombo while the Update tab is created; its selected string becomes the
     * update action's pick version.
     */
    protected ComboStringListWrapper    m_pickVersionCombo;
    protected JTextField                m_txtPickShift     = new JTextField("0");
    protected JCheckBox                   m_chkAllowInversions    = new JCheckBox("Allow velocity inversions");
    protected JCheckBox                   m_chkUseNewInterpolation = new JCheckBox("Use improved model update code");
    protected JTextField                    m_txtAzimuthCenter      = new JTextField("45");
    protected JTextField                    m_txtAzimuthRadius      = new JTextField("45");
    protected JCheckBox                   m_chkApplyAzimuth        = new JCheckBox("Apply azimuth restrictions");
    protected JTextField                   m_txtHybridVel         = new JTextField("5000");
    protected JTextField                   m_txtHybridTimeShift   = new JTextField("200");
    protected JCheckBox                   m_chkHybridCompute      = new JCheckBox("Compute hybrid time errors");
    /**
     * When ticked, start_job asks the update action to store predicted travel times in the column
     * chosen in m_predictedPickVersionCombo.
     */
    protected JCheckBox                   m_chkPrediction = new JCheckBox("Save predicted travels times");
    protected ComboStringListWrapper    m_predictedPickVersionCombo = new ComboStringListWrapper();
    protected JTextField                 m_txtDecimation = new JTextField("1");
    protected JCheckBox                  m_chkDecimatePick = new JCheckBox("Decimate picks ");
    /**
     * Read by start_job as an integer from 2 to 5, matching the "Accuracy (2 - 5)" label.
     */
    protected JTextField                m_txtSubSample              = new JTextField("2");
    protected JTextField                    m_txtForceDepth = new JTextField("100");
    protected JTextField                    m_txtForceVelocity = new JTextField("3000");
    protected JCheckBox                   m_chkForceShallow       = new JCheckBox("Lock shallow velocity");
    protected JCheckBox                   m_chkApplyUphole      = new JCheckBox("Lock shallow velocity using simple uphole survey");
    /**
     * Uphole table and its four column selectors; changing the table through its listener reloads
     * the column lists, and start_job copies the four column names only when the table exists in
     * the import database.
     */
    protected ComboStringListWrapper    m_comboUpholeTable       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboUpholeX       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboUpholeY       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboUpholeZ = new ComboStringListWrapper();   
    protected ComboStringListWrapper    m_comboUpholeV = new ComboStringListWrapper();   
    protected JButton                   m_btnComboReloadTables = new JButton("Reload list of tables");
    protected JCheckBox                   m_chkApplyUpholeModel      = new JCheckBox("Lock shallow velocity using uphole survey");
    protected ComboStringListWrapper    m_comboUpholeSurvey       = new ComboStringListWrapper();
    protected JButton                   m_btnComboReloadUpholeSurveys = new JButton("Reload list of uphole surveys");
    /**
     * Three mutually exclusive weighting choices grouped in createUpdateTab; start_job passes only
     * the two depth choices, so the offset choice is the case where both flags are false.
     */
    protected JRadioButton              m_radRaypathOffsetWeight = new JRadioButton("Use standard offset weighting approach");
    protected JRadioButton              m_radRaypathDepthWeight = new JRadioButton("Use maximum raypath depth weighting approach");
    protected JRadioButton              m_radRaypathDepthWeightSq = new JRadioButton("Use squared depth weighting scheme");
    /**
     * Residual table selectors on the Mod tab; picking a table reloads the three column lists
     * through reloadListOfResidualColumns.
     */
    protected ComboStringListWrapper    m_comboResidualTable       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboResidualX       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboResidualY       = new ComboStringListWrapper();
    protected ComboStringListWrapper    m_comboResidualT       = new ComboStringListWrapper();
    protected JTextField                m_txtResidualNewModelFileName = new JTextField("");
    protected JButton                   m_btnComboReloadResidualTables = new JButton("Reload list of tables");
    protected JButton                   m_btnNewResidualModel = new JButton("Create new model");
    protected JTextField                m_txtResidualModDepth = new JTextField("50");
    /**
     * Backing list for the History tab, refilled from the model's history by reloadHistory.
     */
    protected DefaultListModel<String>  m_historyListModel = new DefaultListModel<String>();
    protected JList<String>             m_historyList      = new JList<String>();
    protected JButton                   m_btnReloadHistory;
    /**
     * Depth for computeV0, read with range 1 to 1000 and fallback 100.
     */
    protected JTextField                m_txtWeatheringVelocityDepth = new JTextField("100");
    protected JButton                   m_btnSetWeatheringVelocity;
    protected JCheckBox                 m_chkComputeRefractorElevation = new JCheckBox("Use the new weathering velocity to update the first refractor elevation");
    /**
     * Location entered on the Detail tab or filled by a big-map click; the elevation field is
     * display only and receives the surface elevation of the chosen node.
     */
    protected JTextField                m_txtLocationX       = new JTextField("");
    protected JTextField                m_txtLocationY       = new JTextField("");
    protected JTextField                m_txtLocationZ       = new JTextField("");
    protected JTable                    m_tblLocation = new JTable();
    protected JButton                   m_btnSmoothModel = new JButton("Create smoothed model");
    protected JTextField                m_txtSmoothHorz = new JTextField("3");
    protected JTextField                m_txtSmoothVert = new JTextField("0");
    protected JTextField                m_txtSmoothNewModelName = new JTextField("");
    protected JButton                   m_btnResample = new JButton("Create resampled model");
    protected JTextField                m_txtResampleMaxDepth = new JTextField("400");
    protected JTextField                m_txtResampleHorzSpacing = new JTextField("50");
    protected JTextField                m_txtResampleVertSpacing = new JTextField("30");
    protected JTextField                m_txtResampleNewModelName = new JTextField("");
    protected JButton                   m_btnStaticsReloadColumns;
    protected JButton                   m_btnStatics;
    /**
     * Intermediate datum choice shared by computeStatics and the profile display; each radio
     * button also updates the profile's datum mode through actionPerformed.
     */
    protected ButtonGroup               m_intGroup                      = new ButtonGroup();
    protected JRadioButton              m_radIntElev                   = new JRadioButton("Fixed elevation");
    protected JRadioButton              m_radIntDepth                   = new JRadioButton("Fixed depth");
    protected JRadioButton              m_radIntVel                     = new JRadioButton("Fixed velocity");
    protected JRadioButton              m_radIntCol                     = new JRadioButton("Database column");
    protected ComboStringListWrapper    m_comboIntCol                = new ComboStringListWrapper();
    protected JLabel                     m_lblStaticsResult = new JLabel(" ");
    /**
     * Base name of the statics result; computeStatics cleans it and writes three columns per
     * table, e.g. "TomoVNS" gives STATICS_TomoVNS, DatumInt_TomoVNS and DatumFinal_TomoVNS.
     */
    protected JTextField                 m_txtStaticsName = new JTextField("TomoVNS");
    protected JTextField                 m_txtIntDatumDepth  = new JTextField("400");
    protected JTextField                 m_txtIntDatumVelocity  = new JTextField("5000");
    protected JTextField                 m_txtIntDatumElev = new JTextField("-200");
    /**
     * When ticked, each point's residual from the model, scaled by m_txtResidCorrMult, is added to
     * its static.
     */
    protected JCheckBox                  m_chkApplyResidual   = new JCheckBox("Apply residual correction");
    protected JTextField                 m_txtResidCorrMult  = new JTextField("1");
    /**
     * Final datum choice: a fixed elevation from m_txtFinalDatumElev or a per-row value from the
     * column selected in m_comboFinalCol.
     */
    protected ButtonGroup               m_finalGroup                      = new ButtonGroup();
    protected JRadioButton              m_radFinalElev                  = new JRadioButton("Fixed elevation");
    protected JRadioButton              m_radFinalCol                    = new JRadioButton("Database column");
    protected ComboStringListWrapper    m_comboFinalCol                = new ComboStringListWrapper();
    protected JTextField                 m_txtFinalDatumElev = new JTextField("2000");
    protected JTextField                 m_txtRepVel  = new JTextField("10000");
    /**
     * Bulk shift applied after both tables are computed: none, zero mean over the statics column,
     * or tie to another column's average.
     */
    protected ButtonGroup               m_shiftGroup                      = new ButtonGroup();
    protected JRadioButton              m_radShiftNone                  = new JRadioButton("Do not modify the statics");
    protected JRadioButton              m_radShiftZero                 = new JRadioButton("Convert the statics to zero mean");
    protected JRadioButton              m_radShiftTie                 = new JRadioButton("Tie the statics to another column");
    protected ComboStringListWrapper    m_comboShiftCol                  = new ComboStringListWrapper();
    /**
     * Sets the profile's PaintDatum flag, both when toggled and every time loadMapProfile runs.
     */
    protected JCheckBox                 m_chkHighlightIntermediate      = new JCheckBox("Highlight intermediate datum");

    /**
     * The background runner for updates; the constructor creates an idle one so the timer can
     * query isAlive from the start, and each independent-thread run replaces it with a fresh
     * instance.
     */
    protected Action_Thread m_thread;
    /**
     * Its ticks arrive in actionPerformed on the Swing event thread; it is started only at the end
     * of the constructor, after m_thread exists.
     */
    protected Timer m_timer = new Timer(500, this); // half second tick
    /**
     * Holds isAlive from the previous tick; comparing it with the current value tells the timer
     * whether an update has just started, is still running, or has just ended.
     */
    protected boolean m_thread_alive_during_prior_time = false; // used to monitor kill events
    protected JLabel    m_label_thread_status  = new JLabel();
    protected JButton   m_btn_thread_halt      = new JButton("Stop");
    /**
     * Set only when an update is started in its own thread; the timer reads Iter, NumIter and
     * AverageError from it while that thread is alive.
     */
    protected Action_TomoVNS_NewThreadModel_Disk m_update_action; // gives access to progress of the running update


    /**
     * Builds the left tabs before the right tabs, subscribes to project messages, fills the model
     * selector and loads its selected model, fills the table and uphole survey lists, then creates
     * the idle update runner and starts the status timer. The timer starts last because its
     * handler reads m_thread and the update buttons created above.
     */
    public TomoVNSWidget()
      {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
          {
            setLeftComponent(createLeft());
            setRightComponent(createRight());
            Messenger.singleton().addListener(this);
            reloadModelCombo();
            loadModel();
            reloadListOfTable();
            reloadListOfUpholeSurveys();
            m_thread = new Action_Thread();
            m_timer.start();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }


    /**
     * Builds the pick-version selector from the trace table columns returned for the "FBP_"
     * prefix, with "FBP_User" passed to the wrapper's constructor, and registers this panel as its
     * listener; handleGenericObjectListener takes no action for it. Returns null if the trace
     * table cannot be read.
     */
    protected ComboStringListWrapper createPickCombo()
      {
        try
          {
            ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");
            ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            ArrayList<String> pickCols = traceTable.columns("FBP_");
            combo.setStringArray(pickCols);
            combo.listener().addListener(this);
            return combo;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Rewires the small map's mouse handling to match the selected right-hand tab: the list is
     * cleared, the zoomer re-added, then the profile line consumer is added for tab 1. During
     * construction createModelTab calls this before createRight has replaced m_mainRightTabs, so
     * the placeholder pane reports -1 and only the zoomer is attached.
     */
    protected void reloadSmallMapUIH()
      {
        try
          {
            m_smallMapWidget.CompositeWidget.mainWidget().clearEventConsumerList();
            m_smallMapWidget.CompositeWidget.mainWidget().addZoomer();
            if (m_mainRightTabs.getSelectedIndex() == 1) m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_profileLineUEC);
            if (m_mainRightTabs.getSelectedIndex() == 2) m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_leftClickUEC);
          }
        catch (Exception error) {error.printStackTrace();}
      }

    /**
     * Placeholder tab pane so reloadSmallMapUIH can run before createRight builds the real one and
     * assigns it here.
     */
    protected JTabbedPane             m_mainRightTabs     = new JTabbedPane();
    /**
     * Only tab changes on the right-hand pane matter; they decide which consumer the small map
     * gets.
     */
    @Override public void stateChanged(ChangeEvent e)
      {
        try
          {
            if (e.getSource() == m_mainRightTabs) reloadSmallMapUIH();
          }
        catch (Exception error) {error.printStackTrace();}
      }

    /**
     * Index 0 makes the big map define a polygon and index 1 makes it select a location; see
     * itemStateChanged.
     */
    protected JComboBox m_comboMouseAction = new JComboBox();
    protected JButton m_btnExportMPI;

    /**
     * Builds the right-hand tabs: the big map with polygon editing and the polygon and save
     * buttons appended to its bottom row, and the profile view with its lower-plot selector. The
     * change listener is added after both tabs exist, so the selection change Swing reports when
     * the first tab is inserted does not reach stateChanged.
     */
    protected JComponent createRight()
      {
        try
          {
            m_mainRightTabs = new JTabbedPane();
            m_mainRightTabs.addTab("Map view", m_bigMapWidget);
            m_bigMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_polygonUEH);
            m_polygonUEH.addListener(this);
            // Puts the polygon consumer into polygon mode before any mouse input arrives.
            m_polygonUEH.DefiningPolygon = true;
            // Registered now, but attached to the big map only when the mouse action switches to
            // location selection.
            m_leftClickMainUEC.addListener(this);
            m_comboMouseAction.addItem("Define polygon");
            m_comboMouseAction.addItem("Select location");    
            m_bigMapWidget.Bottom.addComponent(m_comboMouseAction, 0);
            m_comboMouseAction.addItemListener(this);
            m_btnClearPolygon = m_bigMapWidget.Bottom.createButton("Clear polygon", this, 0);
            m_btnCutInside = m_bigMapWidget.Bottom.createButton("Interpolate inside", this, 0);
            m_btnCutOutside = m_bigMapWidget.Bottom.createButton("Extrapolate outside", this, 0);  
            m_btnSaveModel = m_bigMapWidget.Bottom.createButton("Save model", this, 0);

            LinearLayoutWidget main1 = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget top = LinearLayoutWidget.horz(0, null);
            top.addComponent(new JLabel("Select lower plot:"), 0);
            m_cmbProfileLowerPlot.addItem("Show inversion node counts");
            m_cmbProfileLowerPlot.addItem("Show inversion constraint function");
            top.addComponent(m_cmbProfileLowerPlot, 1);
            m_cmbProfileLowerPlot.addActionListener(this);
            top.addComponent(m_chkShowDelayTimeModelOnProfile, 1);
            m_chkShowDelayTimeModelOnProfile.addActionListener(this);
            top.addStretch(10);
            // Two stacked panels: index 0 for velocity, index 1 for the lower plot.
            m_profileDisplayWidget = new Java2D_VerticalStackWidget(2);
            main1.addComponent(top, 0);
            main1.addComponent(m_profileDisplayWidget, 10);
            m_mainRightTabs.addTab("Profile", main1);
            m_mainRightTabs.addChangeListener(this);
            return m_mainRightTabs;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

      
    /**
     * Builds the left tab set in a fixed order. createUpdateTab reads the trace table for pick
     * columns and createModelTab embeds the small map, so both read project data while the panel
     * is being constructed.
     */
    protected JComponent createLeft()
      {
        try
          {
            JTabbedPane topTabs = new JTabbedPane();
            topTabs.addTab("Model", createModelTab());
            topTabs.addTab("Update", createUpdateTab());
            topTabs.addTab("Statics", createStaticsTab());
            topTabs.addTab("Export", createExtraTab());
            topTabs.addTab("Import", createImportTab());
            topTabs.addTab("Constraint", createBlendTab());
            topTabs.addTab("Mod", createModTab());            
            topTabs.addTab("History", createHistoryTab());
            topTabs.addTab("Detail", createDetailTab());
            return topTabs;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Saves the current model under its own name. Any failure, including the absence of a model,
     * is discarded without a report.
     */
    protected void smoothVel()
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tomo_VNS model = p.getTomo_VNS();
            model.save(model.name());
          }
        catch (Exception e){}
      }

    protected void setSynthVel(){
    }

    protected void refreshModelInfo()
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.getTomo_VNS();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

      
    protected void createSynth()
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.getTomo_VNS();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    protected JTextField                m_txtMPIPath       = new JTextField("/Users/someone/Data/MPI");
    protected JLabel m_lblMaxElev  = new JLabel("");
    protected JLabel m_lblMinElev  = new JLabel("");
    protected JButton m_btnRefreshInfo = new JButton("Reload model info");
    protected JTextField         m_txtMod_MaxElev = new JTextField("");
    protected JTextField         m_txtMod_MaxVel  = new JTextField("");
    protected JTextField         m_txtMod_MinElev = new JTextField("");
    protected JTextField         m_txtMod_MinVel  = new JTextField("");
    protected JButton    m_btnSetVel       = new JButton("Set velocity");
    protected JCheckBox                   m_chkInsidePolygon        = new JCheckBox("Only inside polygon");
    protected JButton                   m_btnSmooth;
    protected JButton                   m_btnCreateSynth;
    protected JProgressBar              m_progress = new JProgressBar();
    /**
     * File choosers for SEG-Y import, read by importSegy when the import button is pressed.
     */
    protected FileWidget                m_importSegyFileWidget;
    protected FileWidget                m_importDictionaryFileWidget;

    /**
     * Builds a tab of model info, a velocity modification grid, smoothing and synthetic buttons, a
     * progress bar and an export path field; its buttons are routed through actionPerformed.
     */
    protected JComponent createSynthTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
            GridLayoutWidget grid = main.createGridLayoutWidget(5, "Model info", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Maximum elevation"), m_lblMaxElev);
            grid.addSimple(row++, new JLabel("Minimum elevation"), m_lblMinElev); 
            grid.addSimple(row++, new JLabel(" "), m_btnRefreshInfo);
            m_btnRefreshInfo.addActionListener(this);

            grid = main.createGridLayoutWidget(0, "Model mod", 0);
            row = 0;          
            grid.addSimple(row++, new JLabel("Top elevation"), m_txtMod_MaxElev);
            grid.addSimple(row++, new JLabel("Top velocity"), m_txtMod_MaxVel);
            grid.addSimple(row++, new JLabel("Bottom elevation"), m_txtMod_MinElev);
            grid.addSimple(row++, new JLabel("Bottom velocity"), m_txtMod_MinVel);
            grid.addSimple(row++, new JLabel(" "), m_chkInsidePolygon);          
            grid.addSimple(row++, new JLabel(" "), m_btnSetVel);

            m_btnSetVel.addActionListener(this);
            m_btnSmooth = main.createButton("Smooth current velocity field", this, 0);
            m_btnCreateSynth = main.createButton("Create synthetics", this, 0);

            main.addComponent(m_progress, 0);

            main.addStretch(5);
            main.addHorzPair(new JLabel("MPI export path"), 0, m_txtMPIPath, 9);
            m_btnExportMPI = main.createButton("Export data for MPI test", this, 0);
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Imports a velocity volume from a SEG-Y file into the current model: the top datum is read
     * with fallback 100 and range plus or minus 100000, the sample size with fallback 10 and range
     * 0.1 to 10000, and a dictionary and reader are set up from the two chosen file names before
     * the model's importSegy is called. Errors, including a missing model, go to ExceptionMonitor.
     */
    protected void importSegy()
      {
        try
          {
            double datum = Tools_Widget.extractDouble(m_txtImportSegyDatumTop, 100.0, -100000.0, 100000.0);
            double spacing = Tools_Widget.extractDouble(m_txtImportSegySampleSize, 10.0, 0.1, 10000.0);
            String segyFile = m_importSegyFileWidget.getText();
            String dictFile = m_importDictionaryFileWidget.getText();
            Segy_Dictionary dict = new Segy_Dictionary();
            dict.setOpenFileName(dictFile);
            Segy segy = new Segy();
            segy.setSegyDictionary(dict);
            segy.setFileName(segyFile);
            RefractionStaticsProject.singleton().getTomo_VNS().importSegy(segy, datum, spacing);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
    /**
     * Smooths the model's slowness with radii read from the Mod tab, each 0 to 50 nodes, with
     * fallbacks 1 horizontal and 0 vertical.
     */
    protected void smooth_velocity()
      {
        try
          {
            int radh = Tools_Widget.extractInteger(m_txtModSmooth_RadH, 1, 0, 50);
            int radz = Tools_Widget.extractInteger(m_txtModSmooth_RadZ, 0, 0, 50);
            smooth(true, radh, radz);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
    /**
     * Same as smooth_velocity but applied to the constraint array, using the Constraint tab's
     * radii.
     */
    protected void smooth_blend()
      {
        try
          {
            int radh = Tools_Widget.extractInteger(m_txtModSmoothBlend_RadH, 1, 0, 50);
            int radz = Tools_Widget.extractInteger(m_txtModSmoothBlend_RadZ, 0, 0, 50);
            smooth(false, radh, radz);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }      
      
      
    /**
     * Sets the constraint to one value for every node column over an inclusive range of layers
     * chosen by index: with layers 2 and 4 and value 0.5, layers 2, 3 and 4 become 0.5 everywhere.
     * If the first layer index is greater than the second nothing changes. The value is limited to
     * 0 to 1, the model is saved under its own name, and the profile is redrawn so a constraint
     * lower plot shows the change.
     */
    protected void layers_blend()
      {
        try
          {
          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          float[][][] array = vns.blend();
          int layer1 = m_combo_blend_layer1.getSelectedIndex();
          int layer2 = m_combo_blend_layer2.getSelectedIndex();     
          double con = Tools_Widget.extractDouble(m_txt_constraint_layer_value, 0.0, 0.0, 1.0);
          for (int x=0; x<vns.numX(); x++)
            for (int y=0; y<vns.numY(); y++)
              for (int z=layer1; z<=layer2; z++)
                array[x][y][z] = (float)con;


          p.getTomo_VNS().save(vns.name());
          loadMapProfile();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
    /**
     * Zeroes every entry of the constraint array, saves the model under its own name and redraws
     * the profile.
     */
    protected void reset_blend()
      {
        try
          {
          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          float[][][] array = vns.blend();
          for (int x=0; x<vns.numX(); x++)
            for (int y=0; y<vns.numY(); y++)
              for (int z=0; z<vns.numZ(); z++)
                array[x][y][z] = 0.0f;


          p.getTomo_VNS().save(vns.name());
          loadMapProfile();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }      
    
    /**
     * Smooths the slowness array when vel is true, otherwise the constraint array, then saves.
     * When "Create new model" is ticked the result is saved under the new name instead, which must
     * have at least two characters and must not already exist as a directory under the tomography
     * path; the selector is then refreshed and pointed at the new name with the guard flag set,
     * and handleNewModel refreshes the screen.
     */
    protected void smooth(boolean vel, int radh, int radz)
      {
        try
          {
          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          String name = vns.name();
          if (m_chkModSmooth_NewModel.isSelected())
            {
              name = m_txtModSmooth_NewName.getText();
              if (name.length() < 2) 
                {
                  JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                  return;
                }
              String path = RefractionStaticsProject.singleton().tomoVNSProjectsPath() + "/" + name;
              if (Tools_FileSystem.exists_path(path))
                {
                  JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                  return;
                }
            }
            
          // The slowness array is the default target; the blend array replaces it only for
          // constraint smoothing.
          float[][][] array = vns.getSlowness();
          if (vel == false) array = vns.blend();
          Tools_Math.smooth_3d(array, radh, radz);


          p.getTomo_VNS().save(name);

          // Selection is changed with m_ignoreModelCombo set so the selector's event does not
          // reload the model from disk; handleNewModel refreshes the screen instead.
          if (m_chkModSmooth_NewModel.isSelected())
            {
              reloadModelCombo();
              m_ignoreModelCombo = true;
              m_modelCombo.setPreferredSelected(name);
              m_ignoreModelCombo = false;
              handleNewModel();
            }

          // The profile is redrawn in both cases so smoothed values appear along the current
          // profile line.
          loadMapProfile();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }      
      

    protected JTextField               m_txtImportSegyDatumTop   = new JTextField("0");
    protected JTextField               m_txtImportSegySampleSize = new JTextField("20");
    protected JButton                  m_btnImportSegyModel = new JButton("Import SEG-Y file");
    protected JCheckBox                 m_chkModSmooth_NewModel  = new JCheckBox("Create new model");
    protected JTextField                m_txtModSmooth_NewName = new JTextField("");
    protected JTextField                 m_txtModSmooth_RadH        = new JTextField("3");
    protected JTextField                  m_txtModSmooth_RadZ          = new JTextField("1");            
    protected JButton                   m_btnModSmooth_Velocity   = new JButton("Smooth velocity");
    
    /**
     * Builds the Mod tab: slowness smoothing options and the residual-table selectors with their
     * reload and create buttons.
     */
    protected JComponent createModTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
            GridLayoutWidget grid;            
            int row;
            
            grid = main.createGridLayoutWidget(0, "Smoothing options", 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkModSmooth_NewModel);
            grid.addSimple(row++, new JLabel("New model name"), m_txtModSmooth_NewName);
            grid.addSimple(row++, new JLabel("Horizontal smoothing radius, nodes"), m_txtModSmooth_RadH);
            grid.addSimple(row++, new JLabel("Vertical smoothing radius, nodes"), m_txtModSmooth_RadZ);          
            grid.addSimple(row++, new JLabel(" "), m_btnModSmooth_Velocity);          
            m_btnModSmooth_Velocity.addActionListener(this);          
            
            
            grid = main.createGridLayoutWidget(0, "Modify node spacing", 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Import table name"), m_comboResidualTable);
            grid.addSimple(row++, new JLabel("Easting column"), m_comboResidualX);
            grid.addSimple(row++, new JLabel("Northing column"), m_comboResidualY);
            grid.addSimple(row++, new JLabel("Residual column"), m_comboResidualT);
            grid.addSimple(row++, new JLabel("New model name"), m_txtResidualNewModelFileName);
            grid.addSimple(row++, new JLabel("Modification depth"), m_txtResidualModDepth);
            grid.addSimple(row++, new JLabel(" "), m_btnComboReloadResidualTables);
            grid.addSimple(row++, new JLabel(" "), m_btnNewResidualModel);
            // Selecting a residual table notifies handleGenericObjectListener, which reloads that
            // table's column lists.
            m_comboResidualTable.listener().addListener(this);
            m_btnComboReloadResidualTables.addActionListener(this);
            m_btnNewResidualModel.addActionListener(this);
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }
      
    /**
     * Builds the Detail tab: Enter in the Easting or Northing field calls loadLocationDetails, the
     * elevation field is disabled because it only shows the node's surface elevation, and the
     * table below lists the node's vertical profile.
     */
    protected JComponent createDetailTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(6, null);
            main.createLabel("Type the location then press Enter", 0, 0);
            GridLayoutWidget grid = main.createGridLayoutWidget(3, 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Easting"), m_txtLocationX);
            grid.addSimple(row++, new JLabel("Northing"), m_txtLocationY);
            grid.addSimple(row++, new JLabel("Elevation"), m_txtLocationZ);

            m_txtLocationX.addActionListener(this);
            m_txtLocationY.addActionListener(this);
            m_txtLocationZ.setEnabled(false);


            main.addComponent(new JScrollPane(m_tblLocation), 10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

      
    /**
     * Fills the detail table with the vertical profile of the grid column containing the typed
     * location. setLowerIndices stores the column indices in the model, locations outside the grid
     * leave an empty table, and each node depth gives a row of depth, elevation and velocity. With
     * surface elevation 1500, depths 0 and 20 and slowness 0.5 and 0.4, the rows are (0, 1500,
     * 2000) and (20, 1480, 2500).
     */
    protected void loadLocationDetails()
      {
        try
          {
            // The table is emptied first so an early return never leaves the previous location's
            // values on screen.
            m_tblLocation.setModel(new Table_SimpleModel(new Table_Memory()));
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            if (model == null) return;
            double x = Tools_Widget.extractDouble(m_txtLocationX, 0.0, -1.0e20, 1.0e20);
            double y = Tools_Widget.extractDouble(m_txtLocationY, 0.0, -1.0e20, 1.0e20);
            model.setLowerIndices(x, y);
            int ix = model.LowerIndexX;
            int iy = model.LowerIndexY;
            if (ix < 0 || iy < 0 || ix >= model.numX() || iy >= model.numY()) return;
            // The surface elevation is truncated to a whole number before use, so 1500.7 gives
            // 1500 in both the field and the elevation column.
            double z = (int)model.surfaceElevation()[ix][iy];
            m_txtLocationZ.setText(Double.toString(z));
            float[] d = model.nodeDepth();
            float[] s = model.slowness()[ix][iy];
            Table_Memory table = new Table_Memory();
            int colD = table.column_append("Depth", DataType.Double);
            int colZ = table.column_append("Elevation", DataType.Double);
            int colV = table.column_append("Velocity", DataType.Double);
            for (int n=0; n<model.numZ(); n++)
              {
                int r = table.row_increment();
                table.putDouble(r, colD, d[n]);
                table.putDouble(r, colZ, z - d[n]);
                // Velocity is 1000 divided by slowness, done in floating point, so a zero slowness
                // gives Infinity rather than an exception.
                double v = 1000.0 / s[n];
                table.putDouble(r, colV, v);
              }
            m_tblLocation.setModel(new Table_SimpleModel(table));
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      

    /**
     * Builds the History tab: a reload button above the list of history entries.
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
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }


    /**
     * Refills the history list from the current model; with no model the list is left empty.
     */
    protected void reloadHistory()
      {
        try
          {
            m_historyListModel.clear();
            Tomo_VNS tomo = RefractionStaticsProject.singleton().getTomo_VNS();
            if (tomo != null)
              {
                History h = tomo.getHistory();
                h.fillDefaultListModel(m_historyListModel);
              }
            m_historyList.setModel(m_historyListModel);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }



    /**
     * Builds the Statics tab: intermediate datum choices, final datum choices, residual options,
     * bulk shift choices, the result name and the compute button. Every radio button and datum
     * field reports to actionPerformed, which keeps enable states in step and, once a profile
     * exists, updates its datum mode. The three column selectors are filled from
     * getColumnList_Intersection.
     */
    protected JComponent createStaticsTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            m_btnStaticsReloadColumns = main.createButton("Reload list of database columns", this, 0);

            m_intGroup.add(m_radIntElev);
            m_intGroup.add(m_radIntDepth);
            m_intGroup.add(m_radIntVel);
            m_intGroup.add(m_radIntCol);
            m_radIntElev.setSelected(true);
            m_radIntElev.addActionListener(this);
            m_radIntDepth.addActionListener(this);
            m_radIntVel.addActionListener(this);
            m_radIntCol.addActionListener(this);
            m_txtIntDatumElev.addActionListener(this);
            m_txtIntDatumDepth.addActionListener(this);
            m_txtIntDatumVelocity.addActionListener(this);
            m_comboIntCol.addActionListener(this);
            m_chkHighlightIntermediate.addActionListener(this);
            m_chkHighlightIntermediate.setSelected(false);


            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Intermediate datum options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkHighlightIntermediate, new JLabel(" "));
            grid.addSimple(row++, m_radIntElev, m_txtIntDatumElev);
            grid.addSimple(row++, m_radIntDepth, m_txtIntDatumDepth);
            grid.addSimple(row++, m_radIntVel, m_txtIntDatumVelocity);
            grid.addSimple(row++, m_radIntCol, m_comboIntCol);

            // Initial enable states match the default selections; actionPerformed repeats this on
            // every later event.
            m_txtIntDatumElev.setEnabled(m_radIntElev.isSelected());
            m_txtIntDatumDepth.setEnabled(m_radIntDepth.isSelected());
            m_txtIntDatumVelocity.setEnabled(m_radIntVel.isSelected());
            m_comboIntCol.setEnabled(m_radIntCol.isSelected());


            m_finalGroup.add(m_radFinalElev);
            m_finalGroup.add(m_radFinalCol);
            m_radFinalElev.setSelected(true);
            m_radFinalElev.addActionListener(this);
            m_radFinalCol.addActionListener(this);
            m_txtFinalDatumElev.setEnabled(m_radFinalElev.isSelected());
            m_comboFinalCol.setEnabled(m_radFinalCol.isSelected());


            grid = main.createGridLayoutWidget(0, "Final datum options", 0);
            row = 0;
            grid.addSimple(row++, m_radFinalElev, m_txtFinalDatumElev);
            grid.addSimple(row++, m_radFinalCol, m_comboFinalCol);
            grid.addSimple(row++, new JLabel("Replacement velocity"), m_txtRepVel);

            String s = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
            LinearLayoutWidget res = main.createVertical(0, "Residual correction options", 0);
            res.addComponent(new JLabel(s, JLabel.CENTER), 0);
            res.addComponent(m_chkApplyResidual, 0);
            m_chkApplyResidual.setSelected(true);
            res.addHorzPair(new JLabel("Residual multiplier"), 0, m_txtResidCorrMult, 10);


            s = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";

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
            m_comboShiftCol.setEnabled(m_radShiftTie.isSelected());

            main.addHorzPair(new JLabel("Statics name"), 0, m_txtStaticsName, 10);
            m_btnStatics = main.createButton("Compute statics", this, 0);
            main.addComponent(m_lblStaticsResult, 0);
            main.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            // The same column list feeds all three column selectors; the reload button refreshes
            // them together.
            ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
            m_comboIntCol.setStringArray(cols);
            m_comboFinalCol.setStringArray(cols);
            m_comboShiftCol.setStringArray(cols);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Builds the Update tab: core batch options, sub-tabs for VTI, azimuth limits, hybrid times,
     * predicted times, decimation, shallow lock, two uphole locks and raypath weighting, and the
     * three start buttons with a halt button. The timer enables the start buttons only while no
     * update thread is alive and the halt button only while one is.
     */
    protected JComponent createUpdateTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            m_pickVersionCombo = createPickCombo();
            
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Batch update options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Minimum offset"), m_txtMinOffset);
            grid.addSimple(row++, new JLabel("Maximum offset"), m_txtMaxOffset);
            grid.addSimple(row++, new JLabel("Number of iterations"), m_txtNumIter);
            grid.addSimple(row++, new JLabel("Horizontal smooth radius (nodes)"), m_txtSmoothRadiusH);          
            grid.addSimple(row++, new JLabel("Weight at max radius ( <= 1 )"), m_txtSmoothDecay);
            grid.addSimple(row++, new JLabel("Vertical smooth radius (nodes)"), m_txtSmoothRadiusZ);          
            grid.addSimple(row++, new JLabel("Pick version"), m_pickVersionCombo);
            grid.addSimple(row++, new JLabel("Pick shift (ms)"), m_txtPickShift);
            grid.addSimple(row++, new JLabel(" "), new JLabel(" "));
            grid.addSimple(row++, new JLabel("Accuracy (2 - 5)"), m_txtSubSample);
            grid.addSimple(row++, new JLabel("Number of threads"), m_txtNumThreads);
            grid.addSimple(row++, new JLabel(" "), m_chkAllowInversions);
            grid.addSimple(row++, new JLabel(" "), m_chkUseNewInterpolation);
            grid.addSimple(row++, new JLabel(" "), m_chkLimitVel);          
            grid.addSimple(row++, new JLabel("Minimum allowed velocity"), m_txtMinVel);
            grid.addSimple(row++, new JLabel("Maximum allowed velocity"), m_txtMaxVel);
            grid.addSimple(row++, new JLabel(" "), m_chkApplyBlend);          

            m_chkAllowInversions.setSelected(false);
            m_chkUseNewInterpolation.setSelected(true);
            m_chkLimitVel.setSelected(true);

            JTabbedPane tabs = new JTabbedPane();

            LinearLayoutWidget sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkVtiApply);         
            grid.addSimple(row++, new JLabel("Thomsen parameter - delta"), m_txtVtiDelta);
            grid.addSimple(row++, new JLabel("Thomsen parameter - epsilon"), m_txtVtiEps);
            sub.addStretch(10);
            tabs.addTab("VTI", sub);

            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkApplyAzimuth);
            grid.addSimple(row++, new JLabel("Center azimuth"), m_txtAzimuthCenter);
            grid.addSimple(row++, new JLabel("Azimuth radius"), m_txtAzimuthRadius);
            sub.addStretch(10);
            tabs.addTab("Azimuth", sub);

            String s = "<html>The hybrid picks time will be stored in FBP_Back3.<br>"
                    + "<html>FBP_Back3 = Error + (Time shift) + Offset / Velocity<br>"
                    + "<html>You must run the multithreaded update routine</html>";
            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addComponent(new JLabel(s), row++, 0, 1.0, 1.0, 1, 2);
            grid.addSimple(row++, new JLabel(" "), m_chkHybridCompute);
            grid.addSimple(row++, new JLabel("LMO velocity"), m_txtHybridVel);
            grid.addSimple(row++, new JLabel("Time shift"), m_txtHybridTimeShift);
            sub.addStretch(10);
            tabs.addTab("Hybrid", sub);


            s = "<html>The predicted travel times will be stored in the selected column<br> Residual error terms NOT included</html>";
            sub = LinearLayoutWidget.vert(0, null);

            // Predicted times default to FBP_PickPredVNS when the trace table already has it,
            // compared without regard to case, and prediction is then ticked; otherwise FBP_Back2
            // is preselected and prediction stays off.
            ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            ArrayList<String> pickCols = traceTable.columns("FBP_");
            m_predictedPickVersionCombo.setStringArray(pickCols);
            boolean haspredcol = false;
            for (String col : pickCols) haspredcol = haspredcol || col.equalsIgnoreCase("FBP_PickPredVNS");
            if (haspredcol)
              m_predictedPickVersionCombo.setPreferredSelected("FBP_PickPredVNS");
            else
              m_predictedPickVersionCombo.setPreferredSelected("FBP_Back2");

            sub.addComponent(new JLabel(s), 0);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Predicted pick version"), m_predictedPickVersionCombo);
            grid.addSimple(row++, new JLabel(" "), m_chkPrediction);
            m_chkPrediction.setSelected(haspredcol);
            sub.addStretch(10);
            tabs.addTab("Predicted", sub);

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
            grid.addSimple(row++, new JLabel(" "), m_chkForceShallow);
            grid.addSimple(row++, new JLabel("Depth"), m_txtForceDepth);
            grid.addSimple(row++, new JLabel("Velocity"), m_txtForceVelocity);
            sub.addStretch(10);
            tabs.addTab("Shallow velocity lock", sub);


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
            m_btnComboReloadTables.addActionListener(this);          
            m_comboUpholeTable.listener().addListener(this);
            sub.addStretch(10);
          tabs.addTab("Simple Uphole survey", sub);
            
            sub = LinearLayoutWidget.vert(0, null);
            grid = sub.createGridLayoutWidget(0, null, 0);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkApplyUpholeModel);
            grid.addSimple(row++, new JLabel("Uphole Survey"), m_comboUpholeSurvey);
            grid.addSimple(row++, new JLabel(" "), m_btnComboReloadUpholeSurveys);
            m_btnComboReloadUpholeSurveys.addActionListener(this);          
            m_comboUpholeSurvey.listener().addListener(this);
            sub.addStretch(10);
            tabs.addTab("Uphole survey", sub);
            
            
            sub = LinearLayoutWidget.vert(0, null);
            sub.addComponent(m_radRaypathOffsetWeight, 0);
            sub.addComponent(m_radRaypathDepthWeight, 0);
            sub.addComponent(m_radRaypathDepthWeightSq, 0);
            // A local group is enough because only the selection states are read later; offset
            // weighting is the initial choice.
            ButtonGroup btg = new ButtonGroup();
            btg.add(m_radRaypathOffsetWeight);
            btg.add(m_radRaypathDepthWeight);
            btg.add(m_radRaypathDepthWeightSq);
            m_radRaypathOffsetWeight.setSelected(true);            
            sub.addStretch(10);
            tabs.addTab("Raypath depth weighting", sub);
            main.addComponent(tabs, 0);


            // The standard button runs the update through executeSingleAction on the Swing thread,
            // so the window does not respond until it returns; the thread button runs it in
            // m_thread and the MPI button hands it to an external script.
            m_btnUpdateThreadsNC = main.createButton("Start batch update - standard, locks screen", this, 0);
            m_btnUpdateMPI = main.createButton("Start batch update - run on cluster using MPI", this, 0);

            LinearLayoutWidget sub4 = main.createHorizontal(0, null, 0);
            m_btnUpdateThreadsNC_Thread =  sub4.createButton("Start batch update - run in independent thread", this, 10);
            // This replaces the halt button created by the field initializer, so only the button
            // in this row is compared in actionPerformed.
            m_btn_thread_halt = sub4.createButton("Halt", this, 0);
            
            main.createGapLabel(12);
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }
      
    /**
     * Creates a new model whose shallow layers come from the simple uphole survey. The name must
     * have two or more characters and not exist yet, a model must be loaded and the survey must
     * have at least one location. For every node depth from the top through the selected maximum
     * layer, each location's velocity at that depth is placed at its grid column, the interpolator
     * fills the rest, and slowness becomes 1000 divided by the result, e.g. 1600 gives 0.625. The
     * model is saved under the new name and selected.
     */
    protected void importUphole()
      {
        try
          {
          String name = m_txtImportUphole_NewModelName.getText();
          if (name.length() < 2) 
            {
              JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
              return;
            }
          String path = RefractionStaticsProject.singleton().tomoVNSProjectsPath() + "/" + name;
          if (Tools_FileSystem.exists_path(path))
            {
              JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
              return;
            }

          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          UpholeSimple uphole = p.uphole_simple_get();
          if (uphole.List.size() < 1)
            {
              JOptionPane.showMessageDialog(null, "Must import an uphole survey first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          
          // The selector index is the deepest layer changed, inclusive; with no entries it is -1
          // and no layer is changed.
          int max_depth = m_combo_import_uphole.getSelectedIndex();

          int nx = vns.numX();
          int ny = vns.numY();
          Interpolator_EmptyGrid interp = new Interpolator_EmptyGrid(nx, ny, vns.binSizeHorz());
          float[][][] slowness = vns.getSlowness();
          float[] nodeDepth = vns.nodeDepth();
          for (int n=0; n<=max_depth; n++)
            {
              // The interpolator is cleared for each layer so values from the layer above do not
              // mix in.
              interp.clear();
              for (UpholeSimple_Location loc : uphole.List)
                {
                  // setLowerIndices converts the location to the grid column stored in LowerIndexX
                  // and LowerIndexY; every location contributes with weight 1.0.
                  vns.setLowerIndices(loc.Easting, loc.Northing);
                  double v = loc.velocity_at_depth_using_array(nodeDepth[n]);
                  interp.add(vns.LowerIndexX, vns.LowerIndexY, v, 1.0);
                }
              interp.finish(20);
              for (int x=0; x<nx; x++)
                for (int y=0; y<ny; y++)
                  slowness[x][y][n] = 1000.0f / (float)interp.value[x][y];
            }
            
            
          p.getTomo_VNS().save(name);
          reloadModelCombo();
          m_ignoreModelCombo = true;
          m_modelCombo.setPreferredSelected(name);
          m_ignoreModelCombo = false;
          handleNewModel();
            
              
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }   

   /**
    * Fills the constraint array from the delay-time model so each node gets the constraint value
    * of the layer it lies in. Interpolated grids are built for surface elevation and every
    * refractor elevation column that exists, counting up from refractor 1. A node takes the value
    * of the first refractor it lies above; one below every refractor takes the deepest value. With
    * refractors at 980 and 900, a node at 990 gets the weathering value, one at 950 the refractor
    * 1 value, one at 850 the refractor 2 value. The model is saved under its own name.
    */
   protected void blendDelayTime()
      {
        try
          {
          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }

          // The weathering velocity column must exist before any constraint is built.
          if (Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(0), true, true) == false)
            {
              JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }




          ArrayList<Interpolator_EmptyGrid> listz = new ArrayList<>();
          double[] array_v = new double[30];
          double[] array_z = new double[30];
          
          double bin_size = vns.binSizeHorz();
          listz.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid("Elevation", bin_size));


          int max_branch = 1;
          boolean has_z = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameElev(max_branch), true, true);
          // Counts refractors by probing column names until one is missing: with columns for
          // refractors 1, 2 and 3 the loop ends at 4 and the decrement below leaves max_branch at
          // 3.
          while (has_z == true)
            {
              listz.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid(Pecos.getColNameElev(max_branch), bin_size));
              ++max_branch;
              has_z = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameElev(max_branch), true, true);
            }

          --max_branch;
          // Without any refractor elevation column nothing is changed or saved.
          if (max_branch < 1) return;
          // con[0] is the weathering value and con[b] the value for the layer below refractor b,
          // one entry per text field on the Constraint tab, each limited to 0 to 1.
          int nc = m_list_txt_dt_constraint.size();
          float[] con = new float[nc];
          for (int n=0; n<nc; n++) con[n] = (float)Tools_Widget.extractDouble(m_list_txt_dt_constraint.get(n), 0.0, 0.0, 1.0);

          float[][] elev = vns.surfaceElevation();
          float[] depth = vns.nodeDepth();
          float[][][] blend = vns.blend();
          for (int x=0; x<vns.numX(); x++)
            for (int y=0; y<vns.numY(); y++)
              {
                // setGridLocation yields the node's world position in WorldX and WorldY, where
                // every refractor grid is sampled.
                vns.setGridLocation(x, y);
                for (int b=0; b<=max_branch; b++) array_z[b] = listz.get(b).get_world(vns.WorldX, vns.WorldY);

                for (int n=0; n<depth.length; n++)
                  {
                    // Node elevation is the surface elevation minus the node depth, e.g. 1000
                    // minus 50 gives 950.
                    double z = elev[x][y] - depth[n];
                    boolean ok = false;
                    for (int b=1; b<=max_branch && ok == false; b++)
                      if (z >= array_z[b])
                        {
                          blend[x][y][n] = con[b-1];
                          ok = true;
                        }
                    // Below every refractor, the deepest layer's value applies.
                    if (ok == false) blend[x][y][n] = con[max_branch];
                  }

              }
          p.getTomo_VNS().save(vns.name());
          loadMapProfile();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }          
              
        
    /**
     * Creates a new model whose slowness comes from the delay-time layer model, each node taking
     * the velocity of the layer it sits in. A refractor counts only when both its velocity and
     * elevation columns exist; index 0 of each list holds the weathering velocity and surface
     * elevation. With weathering 800, refractor 1 at 980 with velocity 2000 and no refractor 2, a
     * node at 990 gets slowness 1000/800 = 1.25 and one at 950 gets 1000/2000 = 0.5. The result is
     * saved under the new name and selected.
     */
    protected void importDelayTime()
      {
        try
          {
          String name = m_txtImportDT_NewModelName.getText();
          if (name.length() < 2) 
            {
              JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
              return;
            }
          String path = RefractionStaticsProject.singleton().tomoVNSProjectsPath() + "/" + name;
          if (Tools_FileSystem.exists_path(path))
            {
              JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
              return;
            }

          RefractionStaticsProject p = RefractionStaticsProject.singleton();
          Tomo_VNS vns = p.getTomo_VNS();
          if (p.getTomo_VNS() == null)
            {
              JOptionPane.showMessageDialog(null, "Must define tomo model first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }

          if (Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(0), true, true) == false)
            {
              JOptionPane.showMessageDialog(null, "Must define the weathering velocity field first", " ", JOptionPane.INFORMATION_MESSAGE);
              return;
            }




          ArrayList<Interpolator_EmptyGrid> listz = new ArrayList<>();
          ArrayList<Interpolator_EmptyGrid> listv = new ArrayList<>();
          double[] array_v = new double[30];
          double[] array_z = new double[30];

          double bin_size = vns.binSizeHorz();
          listz.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid("Elevation", bin_size));
          listv.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid(Pecos.getColNameVel(0), bin_size));


          int max_branch = 1;
          boolean has_vel = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(max_branch), true, true);
          boolean has_z = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameElev(max_branch), true, true);
          // The branch list stops at the first refractor lacking either column, so refractors
          // after a gap are ignored.
          while (has_vel == true && has_z == true)
            {
              listz.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid(Pecos.getColNameElev(max_branch), bin_size));
              listv.add(Tools_RefractionStaticsProject.getInterpolator_EmptyGrid(Pecos.getColNameVel(max_branch), bin_size));
              ++max_branch;
              has_vel = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(max_branch), true, true);
              has_z = Tools_RefractionStaticsProject.columnExists(Pecos.getColNameElev(max_branch), true, true);
            }

          --max_branch;
          // Without a refractor having both columns nothing is changed or saved.
          if (max_branch < 1) return;
          float[][] elev = vns.surfaceElevation();
          float[] depth = vns.nodeDepth();
          float[][][] slow = vns.getSlowness();
          for (int x=0; x<vns.numX(); x++)
            for (int y=0; y<vns.numY(); y++)
              {
                vns.setGridLocation(x, y);
                for (int b=0; b<=max_branch; b++)
                  {
                    array_v[b] = listv.get(b).get_world(vns.WorldX, vns.WorldY);
                    array_z[b] = listz.get(b).get_world(vns.WorldX, vns.WorldY);
                  }
                for (int n=0; n<depth.length; n++)
                  {
                    double z = elev[x][y] - depth[n];
                    boolean ok = false;
                    for (int b=1; b<=max_branch && ok == false; b++)
                      if (z >= array_z[b])
                        {
                          // A node above refractor b lies in the layer over it and takes that
                          // layer's velocity, index b-1.
                          slow[x][y][n] = 1000.0f / (float)array_v[b-1];
                          ok = true;
                        }
                    if (ok == false) slow[x][y][n] = 1000.0f / (float)array_v[max_branch];
                  }

              }
          p.getTomo_VNS().save(name);

          reloadModelCombo();
          m_ignoreModelCombo = true;
          m_modelCombo.setPreferredSelected(name);
          m_ignoreModelCombo = false;
          handleNewModel();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

      
    protected JButton                   m_btnBlendReset = new JButton("Reset constraint function to 0 (no constraint)");
    /**
     * Six constraint fields in order: index 0 for the weathering layer, starting at "0", and
     * indices 1 to 5 for refractors 1 to 5, starting at "0.2"; blendDelayTime reads them by branch
     * number.
     */
    protected ArrayList<JTextField>     m_list_txt_dt_constraint  = new ArrayList<>();
    protected JButton                   m_btnBlendDT = new JButton("Create constraint using delay time model");
    /**
     * Layer selectors filled by handleNewModel with node depths, so each selected index is a layer
     * index for layers_blend.
     */
    protected JComboBox                 m_combo_blend_layer1 = new JComboBox();
    protected JComboBox                 m_combo_blend_layer2 = new JComboBox();
    protected JButton                   m_btnBlendLayers = new JButton("Set selected layers to constraint value");  
    protected JTextField                m_txt_constraint_layer_value = new JTextField("0.5");    
    protected JTextField                m_txtModSmoothBlend_RadH        = new JTextField("3");
    protected JTextField                m_txtModSmoothBlend_RadZ          = new JTextField("1");            
    protected JButton                   m_btnModSmooth_Blend   = new JButton("Smooth constraint");
    
    /**
     * Builds the Constraint tab: reset button, layer-range setter, delay-time constraint fields
     * and constraint smoothing.
     */
    protected JComponent createBlendTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

            main.addComponent(m_btnBlendReset, 0);
            m_btnBlendReset.addActionListener(this);
            
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Define constraint using layers", 0);            
            int row = 0;
            grid.addSimple(row++, new JLabel("First layer"), m_combo_blend_layer1);
            grid.addSimple(row++, new JLabel("Second layer"), m_combo_blend_layer2);
            grid.addSimple(row++, new JLabel("Constraint value (between 0 and 1)"), m_txt_constraint_layer_value);
            grid.addComponent(m_btnBlendLayers, row++, 1);
            m_btnBlendLayers.addActionListener(this);

            grid = main.createGridLayoutWidget(0, "Define constraint using delay time model", 0);            
            row = 0;
            // The weathering field is added before the loop so that list indices match branch
            // numbers.
            JTextField txt = new JTextField("0");
            grid.addSimple(row++, new JLabel("Weathering layer constraint"), txt);
            m_list_txt_dt_constraint.add(txt);
            for (int b=1; b<=5; b++)
              {
                txt = new JTextField("0.2");
                String s = "Refractor " + Integer.toString(b) + " constraint";
                grid.addSimple(row++, new JLabel(s), txt);
                m_list_txt_dt_constraint.add(txt);
              }
            grid.addSimple(row++, new JLabel(""), m_btnBlendDT);
            m_btnBlendDT.addActionListener(this);
            

            grid = main.createGridLayoutWidget(0, "Smoothing options", 0);            
            row = 0;
            grid.addSimple(row++, new JLabel("Horizontal smoothing radius, nodes"), m_txtModSmoothBlend_RadH);
            grid.addSimple(row++, new JLabel("Vertical smoothing radius, nodes"), m_txtModSmoothBlend_RadZ);          
            grid.addSimple(row++, new JLabel(" "), m_btnModSmooth_Blend);          
            m_btnModSmooth_Blend.addActionListener(this);            
         
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

      
    protected JTextField                 m_txtImportDT_NewModelName = new JTextField("");
    protected JButton                  m_btnImportDelayTime = new JButton("Import delay time model");
    /**
     * Filled by handleNewModel with node depths; importUphole uses the selected index as the
     * deepest layer to replace.
     */
    protected JComboBox                 m_combo_import_uphole = new JComboBox();
    protected JButton                   m_btnImportUphole = new JButton("Import uphole model");
    protected JTextField                 m_txtImportUphole_NewModelName = new JTextField("");    
    /**
     * Builds the Import tab with delay-time, uphole and SEG-Y import sections; each button reports
     * to actionPerformed.
     */
    protected JComponent createImportTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Delay time model import options", 0);            
            int row = 0;
            grid.addSimple(row++, new JLabel("New model name"), m_txtImportDT_NewModelName);
            grid.addComponent(m_btnImportDelayTime, row++, 1);
            m_btnImportDelayTime.addActionListener(this);
            

            grid = main.createGridLayoutWidget(0, "Uphole survey import options", 0);            
            row = 0;
            grid.addSimple(row++, new JLabel("New model name"), m_txtImportUphole_NewModelName);
            grid.addSimple(row++, new JLabel("Maximum depth to modify"), m_combo_import_uphole);
            grid.addComponent(m_btnImportUphole, row++, 1);
            m_btnImportUphole.addActionListener(this);
            
            
            main.addStretch(2);

            grid = main.createGridLayoutWidget(0, "SEG-Y model import options", 0);            
            row = 0;
            grid.addSimple(row++, new JLabel("Top datum (ft/m)"), m_txtImportSegyDatumTop);
            grid.addSimple(row++, new JLabel("Sample size (ft/m)"), m_txtImportSegySampleSize);          
            m_importSegyFileWidget = new FileWidget(false, 0, "Select input SEG-Y file", null);
            main.addComponent(m_importSegyFileWidget, 0);

            m_importDictionaryFileWidget = new FileWidget(false, 0, "Select input SEG-Y dictionary", null);
            main.addComponent(m_importDictionaryFileWidget, 0);

            main.addComponent(m_btnImportSegyModel, 0);
            m_btnImportSegyModel.addActionListener(this);
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }


    /**
     * SEG-Y export settings shared by all six export buttons: sample size, top and bottom datum,
     * and output file.
     */
    protected JTextField               m_txtSegySampleSize   = new JTextField("20");
    protected JTextField               m_txtSegyDatumBottom   = new JTextField("0");
    protected JTextField               m_txtSegyDatumTop         = new JTextField("2000");
    /**
     * The six export buttons come in velocity and node-count pairs for the tomography grid, the
     * project grid and a grid defined by three corners.
     */
    protected JButton m_btnSegyExport;
    protected JButton m_btnSegyExportCount;
    protected JButton m_btnSegyExport_Grid;
    protected JButton m_btnSegyExportCount_Grid;
    protected JButton m_btnSegyExport_UserGrid;
    protected JButton m_btnSegyExportCount_UserGrid;
    protected FileWidget                    m_segyFileWidget;

    protected JButton                   m_importTriconFile;
    /**
     * Created on first use and reused, so its fields keep the last entries between new-model
     * requests.
     */
    protected NewTomoVNSDialog m_newDlg;
    /**
     * Shared by both computeStatics methods; each rebuilds it from the name field and leaves it as
     * "STATICS_" followed by the cleaned name.
     */
    protected String m_staticsColName;


    /**
     * Builds the Export tab: an optional text-file import section, the weathering velocity
     * calculation and the SEG-Y export controls. The import section exists only when the shared
     * application data's flag check passes; otherwise its button field stays null and never
     * matches an event source.
     */
    protected JComponent createExtraTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
            if (SharedApplicationData.singleton().isTricon())
              {
                LinearLayoutWidget subt = main.createVertical(0, "Partner-specific code for Example project", 0);
                m_importTriconFile = subt.createButton("Import text file", this, 0);
              }

            LinearLayoutWidget            sub = main.createVertical(0, "Weathering velocity for delay time model", 0);

            JLabel lbl = new JLabel("You must assign branches first!", JLabel.CENTER);
            lbl.setForeground(Color.red);
            sub.addComponent(lbl, 0);


            // Depth and refractor-elevation option for computeV0; the red label warns that
            // branches must be assigned first, which computeV0 also checks.
            sub.addHorzPair(new JLabel("Depth at which to compute weathering velocity"), 0, m_txtWeatheringVelocityDepth, 10);
            sub.addComponent(m_chkComputeRefractorElevation, 0);
            m_chkComputeRefractorElevation.setSelected(true);
            m_btnSetWeatheringVelocity = sub.createButton("Set weathering velocity", this, 0);


            GridLayoutWidget grid = main.createGridLayoutWidget(0, "SEG-Y model export options", 0);
            
            int row = 0;            
            grid.addSimple(row++, new JLabel("Top datum (ft/m)"), m_txtSegyDatumTop);
            grid.addSimple(row++, new JLabel("Bottom datum (ft/m)"), m_txtSegyDatumBottom);
            grid.addSimple(row++, new JLabel("Sample size (ft/m)"), m_txtSegySampleSize);


            m_segyFileWidget = new FileWidget(false, 0, "Select output SEG-Y file", null);
            main.addComponent(m_segyFileWidget, 0);
            LinearLayoutWidget            sub1 = main.createVertical(0, "These export options use the tomography grid", 0);
            m_btnSegyExport = sub1.createButton("Export velocity field to SEG-Y", this, 0);  
            m_btnSegyExportCount = sub1.createButton("Export node counts to SEG-Y", this, 0);  
            sub1 = main.createVertical(0, "These export options use the project grid", 0);
            m_btnSegyExport_Grid = sub1.createButton("Export velocity field to SEG-Y", this, 0);  
            m_btnSegyExportCount_Grid = sub1.createButton("Export node counts to SEG-Y", this, 0);  
            sub1 = main.createVertical(0, "These export options use a user-defined grid", 0);
            m_btnSegyExport_UserGrid = sub1.createButton("Export velocity field to SEG-Y", this, 0);  
            m_btnSegyExportCount_UserGrid = sub1.createButton("Export node counts to SEG-Y", this, 0);  


            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            main.addStretch(10);
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Builds the Model tab: the model selector with reload, new and clone buttons, the VTI label,
     * the model description labels, the profile end points with a manual setter, and the small
     * map. The profile and click consumers are registered here, but reloadSmallMapUIH decides
     * which of them are attached.
     */
    protected JComponent createModelTab()
      {
        try
          {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget sub = main.createHorizontal(0, "Select model", 0);
            sub.addComponent(m_modelCombo, 10);
            m_modelCombo.listener().addListener(this);
            m_btnReload = sub.createButton("Reload", this, 0);
            m_btnCreateNew = sub.createButton("New", this, 0);
            m_btnClone = sub.createButton("Clone", this, 0);

            GridLayoutWidget gridvti = main.createGridLayoutWidget(0, "VTI options", 0);
            int row = 0;
            gridvti.addSimple(row++, new JLabel("Constant VTI"), m_lblVtiConstant);
            
            
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Model description", 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Grid angle"), m_lblAngle);
            grid.addSimple(row++, new JLabel("Horizontal node spacing"), m_lblSizeX);
            grid.addSimple(row++, new JLabel("Inline node count"), m_lblNumInline);
            grid.addSimple(row++, new JLabel("Crossline node count"), m_lblNumCrossline);
            grid.addSimple(row++, new JLabel("Vertical node count"), m_lblNumZ);
            grid.addSimple(row++, new JLabel("Total model memory (MB)"), m_lblMemory);

            JLabel lbl = new JLabel("Left-click and drag to display profiles", JLabel.CENTER);
            lbl.setForeground(Color.blue);
            lbl.setBorder(BorderFactory.createRaisedBevelBorder());
            main.addComponent(lbl, 0);

            GridLayoutWidget profileGrid = main.createGridLayoutWidget(0, "Profile info", 0);
            int profileRow = 0;
            profileGrid.addSimple(profileRow++, new JLabel("Start: "), m_lblProfileStartX, m_lblProfileStartY);
            profileGrid.addSimple(profileRow++, new JLabel("End: "), m_lblProfileEndX, m_lblProfileEndY);
            m_btnSetProfile.addActionListener(this);
            profileGrid.addComponent(m_btnSetProfile, profileRow++, 0);

            main.addComponent(m_smallMapWidget, 11);
            m_profileLineUEC.addListener(this);
            m_leftClickUEC.addListener(this);
            reloadSmallMapUIH();
            return main;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }

    /**
     * Refreshes the table lists of both the uphole and residual selectors from the import
     * database, then reloads the column lists for each selected table.
     */
    protected void reloadListOfTable()
      {
        try
          {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();
            m_comboUpholeTable.setStringArray(tables);
            m_comboResidualTable.setStringArray(tables);
            reloadListOfColumns();
            reloadListOfResidualColumns();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Refreshes the uphole survey selector from the project's survey list.
     */
    protected void reloadListOfUpholeSurveys()
      {
        try
          {
            ArrayList<String> upholeSurveyList = RefractionStaticsProject.singleton().getListOfUpholeSurveys();
            m_comboUpholeSurvey.setStringArray(upholeSurveyList);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
    /**
     * Refills the three residual column selectors with the selected table's columns, or empties
     * them when the import database has no tables.
     */
    protected void reloadListOfResidualColumns()
      {
        try
          {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();
            if (tables.size() < 1)
              {
                m_comboResidualX.setStringArray(new ArrayList<String>());
                m_comboResidualY.setStringArray(new ArrayList<String>());
                m_comboResidualT.setStringArray(new ArrayList<String>());
                return;
              }
            String tableName = m_comboResidualTable.getSelectedString();
            ArrayList<String> cols = database.listOfColumnNames(tableName);

            m_comboResidualX.setStringArray(cols);
            m_comboResidualY.setStringArray(cols);
            m_comboResidualT.setStringArray(cols);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Same as reloadListOfResidualColumns for the four uphole column selectors.
     */
    protected void reloadListOfColumns()
      {
        try
          {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();
            if (tables.size() < 1)
              {
                m_comboUpholeX.setStringArray(new ArrayList<String>());
                m_comboUpholeY.setStringArray(new ArrayList<String>());
                m_comboUpholeZ.setStringArray(new ArrayList<String>());
                m_comboUpholeV.setStringArray(new ArrayList<String>());
                return;
              }
            String tableName = m_comboUpholeTable.getSelectedString();
            ArrayList<String> cols = database.listOfColumnNames(tableName);

            m_comboUpholeX.setStringArray(cols);
            m_comboUpholeY.setStringArray(cols);
            m_comboUpholeZ.setStringArray(cols);
            m_comboUpholeV.setStringArray(cols);
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }


      
    /**
     * Lists each subdirectory of the tomography project path as a model, leaving out ShotRecStacks
     * in any letter case. The guard flag is held during the list change so the selector's events
     * do not load a model; it is cleared on success.
     */
    protected void reloadModelCombo()
      {
        try
          {
            m_ignoreModelCombo = true;
            String tomoPath = RefractionStaticsProject.singleton().tomoVNSProjectsPath();
            ArrayList<String> subdirs = Tools_FileSystem.subdirectories(tomoPath, false);
            ArrayList<String> models = new ArrayList<>();
            for (String s : subdirs)
              if (s.equalsIgnoreCase("ShotRecStacks") == false) 
                models.add(s);
            m_modelCombo.setStringArray(models);
            m_ignoreModelCombo = false;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Refreshes everything that depends on the current model. The cached profile is dropped so the
     * next draw builds a new one, and the depth-based selectors, both maps, history and VTI label
     * are reset. With no model the description labels are blanked; otherwise the selectors get one
     * entry per node depth, the labels and memory estimate are filled, both maps are redrawn, and
     * a profile line saved by loadModel is restored and drawn.
     */
    protected void handleNewModel()
      {
        try
          {
            m_profile = null;
            m_combo_import_uphole.removeAllItems();
            m_combo_blend_layer1.removeAllItems();
            m_combo_blend_layer2.removeAllItems();
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            m_smallMapWidget.handleNewModel();
            m_bigMapWidget.handleNewModel();
            reloadHistory();
            vti_update_label();
            
            if (model == null)
              {
                m_lblAngle.setText("");
                m_lblSizeX.setText("");
                m_lblSizeZ.setText("");
                m_lblNumInline.setText("");
                m_lblNumCrossline.setText("");
                m_lblNumZ.setText("");
                m_lblMemory.setText("");
                return;
              }

            if (m_selectedProfileInfo == null)
              {
                m_lblProfileStartX.setText("");
                m_lblProfileStartY.setText("");
                m_lblProfileEndX.setText("");
                m_lblProfileEndY.setText("");
              }
            float[] nodeDepth = model.nodeDepth();
            for (int n=0; n<nodeDepth.length; n++)
              {
                String s = Tools_Strings.getString(nodeDepth[n], 1);
                m_combo_import_uphole.addItem(s);
                m_combo_blend_layer1.addItem(s);
                m_combo_blend_layer2.addItem(s);
              }

            // The inline angle is stored in radians; 0.5236 shows as about 30 degrees.
            double angleDegrees = model.inlineAngle() * 180.0 / Math.PI;
            m_lblAngle.setText(Double.toString(angleDegrees));
            m_lblSizeX.setText(Double.toString(model.binSizeHorz()));
            m_lblNumInline.setText(Integer.toString(model.numX()));
            m_lblNumCrossline.setText(Integer.toString(model.numY()));
            m_lblNumZ.setText(Integer.toString(model.numZ()));
            // The cast makes the product a double before it can overflow an int. The estimate is 8
            // bytes per node, scaled to megabytes, truncated, plus one: 100 by 200 by 50 nodes
            // give 8.0 and show 9.
            double numNodes = model.numX() * (double)model.numY() * model.numZ();
            double mem = 8.0 * numNodes;
            mem *= 1.0e-6;
            int mb = 1 + (int)mem;
            m_lblMemory.setText(Integer.toString(mb));

            m_smallMapWidget.reloadPlot();
            m_bigMapWidget.reloadPlot();

            if (m_selectedProfileInfo != null)
              {
                // A zero coordinate is treated as no profile, so the line is restored only when
                // all four world coordinates are nonzero.
                if (m_selectedProfileInfo.StartWorldX != 0.0 && m_selectedProfileInfo.StartWorldY != 0.0 &&
                    m_selectedProfileInfo.EndWorldX != 0.0 && m_selectedProfileInfo.EndWorldY != 0.0)
                  {
                    m_profileLineUEC.StartPixelX = m_selectedProfileInfo.StartPixelX;
                    m_profileLineUEC.StartPixelY = m_selectedProfileInfo.StartPixelY;
                    m_profileLineUEC.EndPixelX = m_selectedProfileInfo.EndPixelX;
                    m_profileLineUEC.EndPixelY = m_selectedProfileInfo.EndPixelY;
                    m_profileLineUEC.StartWorldX = m_selectedProfileInfo.StartWorldX;
                    m_profileLineUEC.StartWorldY = m_selectedProfileInfo.StartWorldY;
                    m_profileLineUEC.EndWorldX = m_selectedProfileInfo.EndWorldX;
                    m_profileLineUEC.EndWorldY = m_selectedProfileInfo.EndWorldY;
                    m_lblProfileStartX.setText(Integer.toString((int)m_profileLineUEC.StartWorldX));
                    m_lblProfileStartY.setText(Integer.toString((int)m_profileLineUEC.StartWorldY));
                    m_lblProfileEndX.setText(Integer.toString((int)m_profileLineUEC.EndWorldX));
                    m_lblProfileEndY.setText(Integer.toString((int)m_profileLineUEC.EndWorldY));
                  }
                // The profile view is redrawn whenever a saved line record exists, even if the
                // line was not restored above.
                loadMapProfile();
              }
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Snapshot of the profile line in pixel and world units, so the line survives a model switch:
     * loadModel fills it and handleNewModel writes it back.
     */
    public class SelectedProfileInfo
      {
        protected int StartPixelX;
        protected int StartPixelY;
        protected int EndPixelX;
        protected int EndPixelY;
        protected double StartWorldX;
        protected double StartWorldY;
        protected double EndWorldX;
        protected double EndWorldY;
      }

    protected SelectedProfileInfo m_selectedProfileInfo;

    /**
     * Switches to the model named in the selector: the current profile line is saved first, the
     * cached profile is dropped, and an empty or missing name ends the call before a model is
     * built. The new model is installed in the project singleton, then handleNewModel refreshes
     * the screen.
     */
    protected void loadModel()
      {
        try
          {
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
            Tomo_VNS model = new Tomo_VNS(name);
            RefractionStaticsProject.singleton().setTomo_VNS(model);
            handleNewModel();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Validates a proposed name from a text field: it is cleaned by removeCrap and written back,
     * must have at least two characters, must not exist as a directory under eikonal3DProjectsPath
     * and may not be ShotRecStacks. Each failure shows a message and returns null; otherwise the
     * cleaned name is returned.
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
            name = Tools_Strings.removeCrap(name, true);
            
            txt.setText(name);
            
            
            if (name.length() < 2) 
              {
                JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
              }
            String path = RefractionStaticsProject.singleton().eikonal3DProjectsPath() + "/" + name;
            if (Tools_FileSystem.exists_path(path))
              {
                JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
              }
            if (name.equalsIgnoreCase("ShotRecStacks"))
              {
                JOptionPane.showMessageDialog(null, "Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return null;
              }
            return name;
          }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
      }
      
      
    protected void smoothModel()
      {
      }
      
    protected void resampleModel()
      {
      }      

    /**
     * Saves a copy of the current model under a name the user types, then selects it. Without a
     * model, or when the dialog is cancelled, nothing happens; names shorter than two characters
     * or already present under the tomography path are refused.
     */
    protected void cloneModel()
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (p.getTomo_VNS() == null) return;
            String name = JOptionPane.showInputDialog(null, "Name of the new model", "VNS name ", JOptionPane.PLAIN_MESSAGE);
            if (name == null) return;
            if (name.length() < 2) 
              {
                JOptionPane.showMessageDialog(null, "The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return;
              }
            String path = RefractionStaticsProject.singleton().tomoVNSProjectsPath() + "/" + name;
            if (Tools_FileSystem.exists_path(path))
              {
                JOptionPane.showMessageDialog(null, "Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);
                return;
              }
            p.getTomo_VNS().save(name);
            reloadModelCombo();
            m_ignoreModelCombo = true;
            m_modelCombo.setPreferredSelected(name);
            m_ignoreModelCombo = false;
            handleNewModel();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Shows the new-model dialog, created once with a linear initial velocity. On OK the selector
     * is refreshed and pointed at the model now held by the project, then handleNewModel refreshes
     * the screen.
     */
    protected void createNewModel()
      {
        try
          {
            if (m_newDlg == null) m_newDlg = new NewTomoVNSDialog(NewTomoVNSDialog.InitialVelocitySource.Linear);
            m_newDlg.showDialog();
            if (m_newDlg.OK)
              {
                reloadModelCombo();
                Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
                if (model != null)
                  {
                    m_ignoreModelCombo = true;
                    m_modelCombo.setPreferredSelected(model.name());
                    m_ignoreModelCombo = false;
                  }
                handleNewModel();
              }
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Asks the model to compute the weathering velocity at the typed depth, 1 to 1000 with
     * fallback 100, optionally updating the first refractor elevation. It refuses to run without a
     * model or while the delay-time maximum branch is below 1, and reloads the history afterwards.
     */
    protected void computeV0()
      {
        try
          {
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            RefractionStaticsProject.singleton();
            if (model == null)
              {
                JOptionPane.showMessageDialog(null, "Tomo model not valid", "Cannot compute V0", JOptionPane.ERROR_MESSAGE);
                return;
              }
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();              
            if (maxBranch < 1) 
              {
                JOptionPane.showMessageDialog(null, "Must assign branches first", "Cannot compute V0", JOptionPane.ERROR_MESSAGE);
                return;
              }

            double depth = Tools_Widget.extractDouble(m_txtWeatheringVelocityDepth, 100.0, 1.0, 1000.0);
            boolean updateZ = m_chkComputeRefractorElevation.isSelected();
            model.computeWeatheringVelocity((float)depth, updateZ);
            reloadHistory();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Computes statics for every shot and receiver and stores them in three new columns per table.
     * With a velocity intermediate datum it first builds that datum: each live shot and receiver
     * position gets the model elevation at the datum velocity, all go into one inverse-power
     * interpolator, and the interpolated value is written to the DatumInt_ column. It then
     * computes statics per table, applies any bulk shift and reloads the project data. A name
     * shorter than two characters after cleaning stops the whole process.
     */
    protected void computeStatics()
      {
        try
          {
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (model == null) return;


            m_staticsColName = m_txtStaticsName.getText();
            m_staticsColName = Tools_Strings.removeCrap(m_staticsColName, true);
            if (m_staticsColName.length() < 2) return;
            String statColName = m_staticsColName;


            m_staticsColName = "STATICS_" + statColName; 
            String datumIntColName = "DatumInt_" + statColName;
            String datumFinalColName = "DatumFinal_" + statColName;



            // The columns must exist before the per-table pass looks them up by name.
            p.shotTable().column_append(m_staticsColName, DataType.Double);
            p.shotTable().column_append(datumIntColName, DataType.Double);
            p.shotTable().column_append(datumFinalColName, DataType.Double);
            p.receiverTable().column_append(m_staticsColName, DataType.Double);
            p.receiverTable().column_append(datumIntColName, DataType.Double);
            p.receiverTable().column_append(datumFinalColName, DataType.Double);


            if (m_radIntVel.isSelected())
              {
                double datumVelocity = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000.0, 100.0, 100000.0);
              int total = model.numX() * model.numY();
              InversePowerInterpolator interp = new InversePowerInterpolator(400.0, total);
              // Shots and receivers feed the same interpolator, so each point's datum is smoothed
              // together with nearby shots and receivers alike.
              for (int iter=0; iter<=1; iter++)
                 {
                    Table_Abstract table = p.shotTable();
                    if (iter == 1) table = p.receiverTable();
                    int indexX = table.column_indexOfColumn("Easting");
                    int indexY = table.column_indexOfColumn("Northing");
                    int indexKilled = table.column_indexOfColumn("Killed");
                    // Rows flagged Killed are skipped in both passes, so their DatumInt_ cells are
                    // not written here.
                    for (int n=0; n<table.row_count(); n++)
                      if (table.getBool(n, indexKilled) == false)
                        {
                          double x = table.getDouble(n, indexX);
                          double y = table.getDouble(n, indexY);
                          double z = model.getElevationAtVelocity(x, y, datumVelocity);
                          interp.add(x, y, z, 1.0);
                        }
                    }
                  for (int iter=0; iter<=1; iter++)
                 {
                    Table_Abstract table = p.shotTable();
                    if (iter == 1) table = p.receiverTable();
                    int indexX = table.column_indexOfColumn("Easting");
                    int indexY = table.column_indexOfColumn("Northing");
                    int indexKilled = table.column_indexOfColumn("Killed");
                    int indexColIntDatum = table.column_indexOfColumn(datumIntColName);
                    for (int n=0; n<table.row_count(); n++)
                      if (table.getBool(n, indexKilled) == false)
                        {
                          double x = table.getDouble(n, indexX);
                          double y = table.getDouble(n, indexY);
                          double z = interp.getInverseSquare(x, y);
                          table.putDouble(n, indexColIntDatum, z);
                        }
                    }
              }


            // Receivers pass true so the history entry is written once, after both tables are
            // done.
            computeStatics(model.SourceHash, p.shotTable(), "ShotID", false);
            computeStatics(model.ReceiverHash, p.receiverTable(), "ReceiverID", true);

            // Bulk shifts act on the finished column across both tables, which is why they follow
            // both passes.
            if (m_radShiftZero.isSelected()) Tools_RefractionStaticsProject.convertToZeroMean(m_staticsColName);
            if (m_radShiftTie.isSelected()) 
              {
                String column = m_comboShiftCol.getSelectedString();
                Tools_RefractionStaticsProject.tieColumnAverage(column, m_staticsColName, -9900.0, 9900.0);
              }

            RefractionStaticsProject.singleton().reloadAllData();
            reloadHistory();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Intermediate datum modes read from the Statics tab radio buttons.
     */
    protected enum IntDatumEnum            {Depth, Elevation, Column, Velocity};
    protected enum FinalDatumEnum          {Elevation, Column};

    /**
     * Fills the statics, intermediate datum and final datum columns of one table, row by row, and
     * writes them to the geometry database. Each row's intermediate datum is chosen by mode, the
     * model's computeStaticsV2 runs for the point at its elevation minus any PointDepth, and when
     * residuals are included the row's residual times the multiplier is added. Rows are matched to
     * residuals through the id column named by idname. With updateHistory true the settings are
     * appended to the model history.
     */
    protected void computeStatics(HashMap_Integers<Tomo_VNS.Element> hash, Table_Abstract table, String idname, boolean updateHistory)
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tomo_VNS model = RefractionStaticsProject.singleton().getTomo_VNS();
            if (model == null) return;


            m_staticsColName = m_txtStaticsName.getText();
            m_staticsColName = Tools_Strings.removeCrap(m_staticsColName, true);
            if (m_staticsColName.length() < 2) return;
            String statColName = m_staticsColName;


            m_staticsColName = "STATICS_" + statColName; 
            String datumIntColName = "DatumInt_" + statColName;
            String datumFinalColName = "DatumFinal_" + statColName;



            int colIntDatum = table.column_indexOfColumn(datumIntColName);
            
            // The multiplier lies between -10 and 10: a static of 12.0 with residual 2.5 and
            // multiplier 1 becomes 14.5.
            double residualScalar = Tools_Widget.extractDouble(m_txtResidCorrMult, 1.0, -10.0, 10.0);
            boolean includeResidual = m_chkApplyResidual.isSelected();
            FinalDatumEnum finalDatum = FinalDatumEnum.Elevation;
            IntDatumEnum intDatum = IntDatumEnum.Elevation;
            if (m_radFinalCol.isSelected()) finalDatum = FinalDatumEnum.Column;
            if (m_radIntDepth.isSelected()) intDatum = IntDatumEnum.Depth;
            if (m_radIntVel.isSelected()) intDatum = IntDatumEnum.Velocity;
            if (m_radIntCol.isSelected()) intDatum = IntDatumEnum.Column;
            double datumVelocity = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000.0, 100.0, 100000.0);
            String columnIntDatumName = m_comboIntCol.getSelectedString();
            String columnFinalDatumName = m_comboFinalCol.getSelectedString();
            double fixedIntElev = Tools_Widget.extractDouble(m_txtIntDatumElev, 0.0, -30000.0, 30000.0);
            double depth = Tools_Widget.extractDouble(m_txtIntDatumDepth, 100.0, 1.0, 30000.0);
            double finalDatumElevation = Tools_Widget.extractDouble(m_txtFinalDatumElev, 0.0, -30000.0, 30000.0);
            double repVel = Tools_Widget.extractDouble(m_txtRepVel, 1000.0, 100.0, 30000.0);


            int indexStatics = table.column_indexOfColumn(m_staticsColName);
            int indexDatInt = table.column_indexOfColumn(datumIntColName);
            int indexDatFin = table.column_indexOfColumn(datumFinalColName);
            int indexID = table.column_indexOfColumn(idname);
            table.column_indexOfColumn("TomoVNS_StackPickTime");
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexZ = table.column_indexOfColumn("Elevation");
            // -9999 marks a table with no PointDepth column, in which case every point keeps depth
            // 0.
            int indexD = -9999;
            if (table.column_exists("PointDepth"))
                indexD = table.column_indexOfColumn("PointDepth");
            int indexColIntDatum = table.column_indexOfColumn(columnIntDatumName);
            int indexColFinalDatum = table.column_indexOfColumn(columnFinalDatumName);
            for (int n=0; n<table.row_count(); n++)
              {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);
                double z = table.getDouble(n, indexZ);
                double d = 0.0;
                if (indexD >= 0)
                    d = table.getDouble(n, indexD);
                int id = table.getInt(n, indexID);
                double intDatumZ = z - 10.0;


                // A fixed elevation is kept at least one unit below the surface: with surface 1200
                // and datum -200 the datum is -200, with datum 1500 it becomes 1199.
                if (intDatum == IntDatumEnum.Elevation) intDatumZ = Math.min(z - 1.0, fixedIntElev);
                // Depth mode hangs the datum below the local surface, e.g. 1200 minus 400 gives
                // 800.
                if (intDatum == IntDatumEnum.Depth) intDatumZ = z - depth;       
                if (intDatum == IntDatumEnum.Column)
                  {
                    double colDatum = table.getDouble(n, indexColIntDatum);
                    // Same one-unit rule as fixed elevation, using the row's value from the chosen
                    // column.
                    intDatumZ = Math.min(z - 1.0, colDatum);
                  }
                // In column mode the final datum is replaced row by row; in elevation mode it
                // keeps the typed value for every row.
                if (finalDatum == FinalDatumEnum.Column) finalDatumElevation = table.getDouble(n, indexColFinalDatum);


                // Velocity mode uses the value the caller already wrote into the DatumInt_ column.
                if (intDatum == IntDatumEnum.Velocity) intDatumZ = table.getDouble(n, colIntDatum);


                // The point elevation is reduced by its depth, e.g. surface 1200 with PointDepth
                // 10 gives 1190; results are read from the model's Statics, IntermediateDatum and
                // FinalDatum fields.
                model.computeStaticsV2(x, y, z-d, intDatumZ, finalDatumElevation, repVel);
                double statics = model.Statics;
                if (includeResidual && hash.containsKey(id))
                  {
                    Tomo_VNS.Element e = hash.get(id);                    
                    statics += residualScalar * e.Residual;
                  }
                table.putDouble(n, indexStatics, statics);
                table.putDouble(n, indexDatInt, model.IntermediateDatum);
                table.putDouble(n, indexDatFin, model.FinalDatum);
              }

            // All three columns are written to the geometry database once every row is filled.
            p.geometryDatabase().writeColumnContentsToDatabase(table, m_staticsColName);
            p.geometryDatabase().writeColumnContentsToDatabase(table, datumFinalColName);
            p.geometryDatabase().writeColumnContentsToDatabase(table, datumIntColName);
            

            // The history is written in its own try so a failure there is only printed and does
            // not hide a completed statics calculation.
            if (updateHistory) try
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
            catch (Exception ex) {ex.printStackTrace();}
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
    /**
     * Cached profile object; null forces loadMapProfile to build a new one with the current datum
     * settings, which is why loading or switching a model resets it.
     */
    TomoProfileV2_VNS m_profile;


    /**
     * The last polygon finished on the big map, shared by both maps for drawing and by the cut
     * actions; null means no polygon is defined.
     */
    protected Java2D_Polygon m_polygon = null;
    /**
     * Replaces the model's slowness inside the polygon with values interpolated from outside it,
     * after confirmation. The change stays in memory until "Save model" is pressed, as the message
     * says, and both maps are redrawn. Both early returns happen before the wait cursor is set,
     * and later failures are caught by the outer catch, so the cursor restore below runs whenever
     * the wait cursor was set.
     */
    protected void cutInside()
      {
        try
          {
            if (m_polygon == null) 
              {
                JOptionPane.showMessageDialog(null, "Define a polygon first");
                return;
              }
            int res = JOptionPane.showConfirmDialog(null, "Okay to cut inside polygon and interpolate new velocities?",
          "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.OK_OPTION) return;
            try
              {
                if (SharedApplicationData.singleton().appFrame() != null)
                  SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              }
            catch (Exception error) {error.printStackTrace();}
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tomo_VNS tomo = p.getTomo_VNS();
            TomoVNS_PolygonEdit editor = new TomoVNS_PolygonEdit();
            editor.prepare(m_polygon, tomo);
            editor.interpolate_inside(tomo.slowness());
            JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
            
            m_smallMapWidget.reloadPlot();
            m_bigMapWidget.reloadPlot();            
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
        try
          {
            if (SharedApplicationData.singleton().appFrame() != null)
              SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        catch (Exception error) {error.printStackTrace();}          
      }
      
    /**
     * Mirror of cutInside: keeps the slowness inside the polygon and extrapolates new values
     * outside it, again only in memory until the model is saved.
     */
    protected void cutOutside()
      {
        try
          {
            if (m_polygon == null)
              {
                JOptionPane.showMessageDialog(null, "Define a polygon first");
                return;
              }
            int res = JOptionPane.showConfirmDialog(null, "Okay to cut outside polygon and extrapolate new velocities?",
          "Confirm delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.OK_OPTION) return;
            try
              {
                if (SharedApplicationData.singleton().appFrame() != null)
                  SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              }
            catch (Exception error) {error.printStackTrace();}
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tomo_VNS tomo = p.getTomo_VNS();
            TomoVNS_PolygonEdit editor = new TomoVNS_PolygonEdit();
            editor.prepare(m_polygon, tomo);
            editor.extrapolate_outside(tomo.slowness());
            JOptionPane.showMessageDialog(null, "You must select \"Save model\" to save changes", " ", JOptionPane.INFORMATION_MESSAGE);
            
            m_smallMapWidget.reloadPlot();
            m_bigMapWidget.reloadPlot();            
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
        try
          {
            if (SharedApplicationData.singleton().appFrame() != null)
              SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        catch (Exception error) {error.printStackTrace();}          
      }      

    /**
     * Imports a velocity section from a text file chosen by the user. Only lines with exactly
     * three space-separated numbers are kept, read as position, depth and velocity and each
     * multiplied by 1000, so "1.5 0.02 1.8" becomes 1500, 20 and 1800. Velocities below the
     * smallest velocity above 500 are raised to it, and files with fewer than ten kept lines are
     * ignored before the model's import is called.
     */
    protected void importTriconFile()
      {
        try
          {
            String fileName = Tools_Chooser.getFileName();
            if (fileName == null) return;
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            String line = br.readLine();
            Column_Double colX = new Column_Double("W", 100);
            Column_Double colD = new Column_Double("W", 100);
            Column_Double colV = new Column_Double("W", 100);
            int num = 0;
            double minV = 1.0e8;
            int numInner = 0;
            while (line != null)
              {
                ArrayList<String> tokens = Tools_Strings.tokenizer_space(line, false);
                if (tokens.size() == 3)
                  {
                    double x = 1000.0 * Double.parseDouble(tokens.get(0));
                    double depth = 1000.0 * Double.parseDouble(tokens.get(1));
                    double v = 1000.0 * Double.parseDouble(tokens.get(2));
                    // Velocities of 500 or less are left out of the minimum, so such values are
                    // raised to the smallest larger velocity in the loop below.
                    if (v > 500.0) minV = Math.min(minV, v);
                    if (v > 500.0 && v < 2500.0) 
                      {
                        System.out.println("x = " + x + " v = " + v);
                        ++numInner;
                      }
                    colX.putDouble(num, x);
                    colD.putDouble(num, depth);
                    colV.putDouble(num, v);
                    ++num;
                  }
                line = br.readLine();
              }
              
              
            for (int n=0; n<num; n++)
              {
                double v = colV.getDouble(n);
                if (v < minV) colV.putDouble(n, minV);
              }
              
              
            if (num < 10) return;
            System.out.println("numInner = " + numInner);
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.getTomo_VNS().importTricon(num, colX, colD, colV);
          }
        catch (Exception error) {error.printStackTrace();}
      }

    /**
     * Central handler for buttons, text fields, selectors and the status timer. Nothing happens
     * while the project is invalid. The timer branch and the enable-state sync run for every
     * event; the remaining checks compare the event source in turn, most ending with return.
     * Profile datum settings at the end apply only once a profile object exists.
     */
    @Override public void actionPerformed(ActionEvent e)
      {
        try
          {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // This also stops timer ticks from toggling buttons while the project is invalid.
            if (p.valid() == false) return;
            // Halting only acts on a running thread; execution continues, but no later check
            // matches the halt button.
            if (e.getSource() == m_btn_thread_halt && m_thread.isAlive()) 
              m_thread.stopAllActions();

            // Each tick compares the thread state with the previous tick. A continuing run shows
            // progress, e.g. "UPDATE 3 of 13   Error = 0.012000"; a run that just started turns
            // the status label red; a run that just ended broadcasts a reload of all gathers,
            // clears the label and redraws the big map and history. m_update_action is set by the
            // only path that starts m_thread, so it is present whenever progress is shown.
            if (e.getSource() == m_timer) 
              {
                boolean is_alive = m_thread.isAlive();
                // While an update runs, only halting is allowed: the three start buttons, the
                // model management buttons and the model selector are disabled.
                m_btn_thread_halt.setEnabled(is_alive);
                m_btnUpdateMPI.setEnabled(is_alive == false);
                m_btnUpdateThreadsNC.setEnabled(is_alive == false);
                m_btnUpdateThreadsNC_Thread.setEnabled(is_alive == false);
                m_btnClone.setEnabled(is_alive == false);
                m_btnCreateNew.setEnabled(is_alive == false);
                m_btnReload.setEnabled(is_alive == false);
                m_modelCombo.setEnabled(is_alive == false);

                if (is_alive && m_thread_alive_during_prior_time == true)
                  {
                    String s = String.format("UPDATE %d of %d   Error = %f", m_update_action.Iter, m_update_action.NumIter, m_update_action.AverageError);
                    m_bigMapWidget.ThreadStatusLabel.setText(s);
                  }
                if (is_alive && m_thread_alive_during_prior_time == false) 
                  {
                    m_bigMapWidget.ThreadStatusLabel.setForeground(Color.red);
                    m_bigMapWidget.ThreadStatusLabel.setText("Update running");
                  }
                if (is_alive == false && m_thread_alive_during_prior_time == true) 
                  {
                    Messenger.broadcastReloadAllGathers(this);
                    m_bigMapWidget.ThreadStatusLabel.setText(" ");
                    m_bigMapWidget.reloadPlot();
                    reloadHistory();
                  }
                m_thread_alive_during_prior_time = is_alive;

              }



            // Enable states follow the radio buttons here on every event, so a datum field is
            // usable exactly when its mode is chosen.
            m_comboShiftCol.setEnabled(m_radShiftTie.isSelected());
            m_txtFinalDatumElev.setEnabled(m_radFinalElev.isSelected());
            m_comboFinalCol.setEnabled(m_radFinalCol.isSelected());
            m_txtIntDatumElev.setEnabled(m_radIntElev.isSelected());
            m_txtIntDatumDepth.setEnabled(m_radIntDepth.isSelected());
            m_txtIntDatumVelocity.setEnabled(m_radIntVel.isSelected());
            m_comboIntCol.setEnabled(m_radIntCol.isSelected());
            
            // Enter in the Easting or Northing field shows the details for the typed location.
            if (e.getSource() == m_txtLocationX || e.getSource() == m_txtLocationY)
              {
                loadLocationDetails();
                return;
              }

            if (e.getSource() == m_cmbProfileLowerPlot || e.getSource() == m_chkShowDelayTimeModelOnProfile)
              {
                loadMapProfile();
                return;
              }
              
            if (e.getSource() == m_btnModSmooth_Velocity)
              {
                smooth_velocity();
                return;
              }              

            if (e.getSource() == m_btnBlendLayers)
              {
                layers_blend();
                return;
              }              
            if (e.getSource() == m_btnBlendReset)
              {
                reset_blend();
                return;
              }                
            if (e.getSource() == m_btnModSmooth_Blend)
              {
                smooth_blend();
                return;
              } 
            if (e.getSource() == m_btnImportUphole)
              {
                importUphole();
                return;
              }              
            if (e.getSource() == m_btnBlendDT)
              {
                blendDelayTime();
                return;
              }              
            if (e.getSource() == m_btnImportDelayTime)
              {
                importDelayTime();
                return;
              }
            if (e.getSource() == m_btnImportSegyModel)
              {
                importSegy();
                return;
              }
            if (e.getSource() == m_importTriconFile)
              {
                importTriconFile();
                return;
              }                
              
            if (e.getSource() == m_btnSmoothModel)
              {
                smoothModel();
                return;
              }
              
            if (e.getSource() == m_btnResample)
              {
                resampleModel();
                return;
              }
              
            // Writes the in-memory model, including polygon edits, under its current name.
            if (e.getSource() == m_btnSaveModel)
              {
                p.getTomo_VNS().save(p.getTomo_VNS().name());
                return;
              }
            if (e.getSource() == m_btnCutInside)
              {
                cutInside();
                return;
              }              
            if (e.getSource() == m_btnCutOutside)
              {
                cutOutside();
                return;
              }              
            // Clearing the polygon redraws both maps without it; this branch does not return, but
            // no later check matches the clear button.
            if (e.getSource() == m_btnClearPolygon)
              {
                m_polygon = null;
                m_smallMapWidget.Polygon = m_polygon;
                m_smallMapWidget.reloadPlot();
                m_bigMapWidget.Polygon = m_polygon;
                m_bigMapWidget.reloadPlot();            
              }                
            if (e.getSource() == m_btnSmooth)
              {
                smoothVel();
                return;
              }              
            if (e.getSource() == m_btnCreateSynth)
              {
                createSynth();
                return;
              }                            
            if (e.getSource() == m_btnSetVel)
              {
                setSynthVel();
                return;
              }                          
            if (e.getSource() == m_btnRefreshInfo)
              {
                refreshModelInfo();
                return;
              }                                                        
            
              
            // Refreshes the three statics column selectors from the same list used when the tab
            // was built.
            if (e.getSource() == m_btnStaticsReloadColumns)
              {
                ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
                m_comboIntCol.setStringArray(cols);
                m_comboFinalCol.setStringArray(cols);
                m_comboShiftCol.setStringArray(cols);
                return;
              } 
              
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // Six export branches follow; each refuses to run while an update thread is alive,
            // needs a model, and runs the export synchronously through executeSingleAction. Sample
            // size is 1 to 1000 with fallback 50, top datum -10000 to 30000 with fallback 2000,
            // and the bottom datum is bounded relative to the top: with top 2000 it lies between
            // -48000 and 1990, falling back to 1000. This branch writes node counts on a grid
            // defined by three corners.
            if (m_btnSegyExportCount_UserGrid == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;
                // The dialog result is read right after it is built; if it was not accepted
                // nothing is exported.
                DefineGridThreeCornerDialog dlg = new DefineGridThreeCornerDialog(project.getEmptyGrid3D(), false);
                if (dlg.OK == false) return;
                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
                // Three corners are copied: world X and Y plus inline and crossline numbers for
                // each.
                System.arraycopy(dlg.X, 0, action.X, 0, 3);
                System.arraycopy(dlg.Y, 0, action.Y, 0, 3);
                System.arraycopy(dlg.Inline, 0, action.Inline, 0, 3);
                System.arraycopy(dlg.Crossline, 0, action.Crossline, 0, 3);

                action.ExportCounts = true;
                action.ExportVelocity = false;
                action.UseProjectGrid = false;
                action.UseUserGrid = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }           
            // Velocity export on a grid defined by three corners; same checks and datum bounds as
            // the count export above.
            if (m_btnSegyExport_UserGrid == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;
                DefineGridThreeCornerDialog dlg = new DefineGridThreeCornerDialog(project.getEmptyGrid3D(), false);
                if (dlg.OK == false) return;
                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
                System.arraycopy(dlg.X, 0, action.X, 0, 3);
                System.arraycopy(dlg.Y, 0, action.Y, 0, 3);
                System.arraycopy(dlg.Inline, 0, action.Inline, 0, 3);
                System.arraycopy(dlg.Crossline, 0, action.Crossline, 0, 3);

                action.ExportVelocity = true;
                action.UseProjectGrid = false;
                action.UseUserGrid = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }

            // Velocity export on the project grid.
            if (m_btnSegyExport_Grid == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;

                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();

                action.ExportVelocity = true;
                action.UseProjectGrid = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }

            // Velocity export on the tomography grid; neither grid flag is set, so the action's
            // own defaults decide the grid.
            if (m_btnSegyExport == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;

                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();

                action.ExportVelocity = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }
              
              
              
            // Node-count export on the project grid.
            if (m_btnSegyExportCount_Grid == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;

                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();

                action.ExportCounts = true;
                action.UseProjectGrid = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }
            // Node-count export on the tomography grid.
            if (m_btnSegyExportCount == e.getSource())
              {
                if (m_thread.isAlive())
                  {
                    JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                if (p.getTomo_VNS() == null) return;
                Action_TomoVNS_ExportSegy action = new Action_TomoVNS_ExportSegy();
                action.ExportCounts = true;
                action.Size = Tools_Widget.extractDouble(m_txtSegySampleSize, 50.0, 1.0, 1000.0);
                action.TopDatum = Tools_Widget.extractDouble(m_txtSegyDatumTop, 2000.0, -10000.0, 30000.0);
                action.BottomDatum = Tools_Widget.extractDouble(m_txtSegyDatumBottom, action.TopDatum - 1000.0, action.TopDatum - 50000.0, action.TopDatum - 10.0);
                action.FileName = m_segyFileWidget.getText();                
                RefractionStaticsProject.singleton().executeSingleAction(action);
                return;
              }
              
            if (e.getSource() == m_btnComboReloadTables) {reloadListOfTable(); return;}
            if (e.getSource() == m_btnComboReloadUpholeSurveys) {reloadListOfUpholeSurveys(); return;}
            // The residual reload button also uses reloadListOfTable, which refreshes the table
            // and column lists of both the uphole and residual selectors.
            if (e.getSource() == m_btnComboReloadResidualTables) {reloadListOfTable(); return;}
            if (e.getSource() == m_btnReloadHistory) {reloadHistory(); return;}
            if (e.getSource() == m_btnSetWeatheringVelocity) {computeV0(); return;}
            if (e.getSource() == m_btnStatics) {computeStatics(); return;}
            // These checks do not return, but at most one matches because each tests a different
            // source.
            if (e.getSource() == m_btnReload) reloadModelCombo();
            if (e.getSource() == m_btnClone) cloneModel();
            if (e.getSource() == m_btnCreateNew) createNewModel();
            if (e.getSource() == m_btnExportMPI){return;}
            if (e.getSource() == m_btnUpdateMPI) start_job_mpi(false);
              


            // The thread button passes false and the standard button true; see start_job.
            if (e.getSource() == m_btnUpdateThreadsNC_Thread) start_job(false);
            if (e.getSource() == m_btnUpdateThreadsNC) start_job(true);
            
            // Lets the user type the profile end points, each read as a double from 0 to
            // Double.MAX_VALUE with fallback 0. Pixel positions are derived from the small map so
            // the drag consumer matches the typed line, the labels show full values, and the
            // profile and small map are redrawn.
            if (e.getSource() == m_btnSetProfile)
              {
                MultiTextDialog dlg = new MultiTextDialog(null, "Manually set profile", "Start X: ", "Start Y: ", "End X: ", "End Y: ");
                dlg.showDialog("Set profile");
                if (dlg.OK == false) return;
                m_profileLineUEC.StartWorldX = dlg.getDouble(0, 0.0, 0.0, Double.MAX_VALUE);
                m_profileLineUEC.StartWorldY = dlg.getDouble(1, 0.0, 0.0, Double.MAX_VALUE);
                m_profileLineUEC.EndWorldX = dlg.getDouble(2, 0.0, 0.0, Double.MAX_VALUE);
                m_profileLineUEC.EndWorldY = dlg.getDouble(3, 0.0, 0.0, Double.MAX_VALUE);
                m_profileLineUEC.StartPixelX = m_smallMapWidget.CompositeWidget.getPixelX(m_profileLineUEC.StartWorldX);
                m_profileLineUEC.StartPixelY = m_smallMapWidget.CompositeWidget.getPixelY(m_profileLineUEC.StartWorldY);
                m_profileLineUEC.EndPixelX = m_smallMapWidget.CompositeWidget.getPixelX(m_profileLineUEC.EndWorldX);
                m_profileLineUEC.EndPixelY = m_smallMapWidget.CompositeWidget.getPixelY(m_profileLineUEC.EndWorldY);
                m_lblProfileStartX.setText(Double.toString(m_profileLineUEC.StartWorldX));
                m_lblProfileStartY.setText(Double.toString(m_profileLineUEC.StartWorldY));
                m_lblProfileEndX.setText(Double.toString(m_profileLineUEC.EndWorldX));
                m_lblProfileEndY.setText(Double.toString(m_profileLineUEC.EndWorldY));
                loadMapProfile();
                m_smallMapWidget.CompositeWidget.mainWidget().mooz();
              }
              
            // The remaining branches change the cached profile, so they need one to exist; before
            // any profile has been drawn these controls only affect enable states and the statics
            // settings.
            if (m_profile == null) return;
            
            if (e.getSource() == m_chkHighlightIntermediate)
              {
                m_profile.PaintDatum = m_chkHighlightIntermediate.isSelected();
                loadMapProfile();
              }              
              
              
            // A radio button switches the profile's datum mode and reads that mode's value; the
            // text fields and column selector below only change a value, so editing the depth
            // field while elevation mode is selected stores the depth but the profile keeps
            // elevation mode.
            if (e.getSource() == m_radIntElev)
              {
                m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeElevation;
                m_profile.IntDatumElev = Tools_Widget.extractDouble(m_txtIntDatumElev, 0.0, -30000.0, 30000.0);
                loadMapProfile();
              }

            if (e.getSource() == m_radIntVel)
              {
                m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeVelocity;
                m_profile.IntDatumVel = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000.0, 100.0, 100000.0);
                loadMapProfile();
              }


            if (e.getSource() == m_radIntDepth)
              {
                m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeDepth;
                m_profile.IntDatumDepth = Tools_Widget.extractDouble(m_txtIntDatumDepth, 100.0, 1.0, 30000.0);
                loadMapProfile();
              }

            if (e.getSource() == m_radIntCol)
              {
                m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeColumn;
                m_profile.IntDatumColumn = m_comboIntCol.getSelectedString();
                loadMapProfile();
              }

            if (e.getSource() == m_txtIntDatumElev)
              {
                m_profile.IntDatumElev = Tools_Widget.extractDouble(m_txtIntDatumElev, 0.0, -30000.0, 30000.0);
                loadMapProfile();
              }

            if (e.getSource() == m_txtIntDatumVelocity)
              {
                m_profile.IntDatumVel = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000.0, 100.0, 100000.0);
                loadMapProfile();
              }

            if (e.getSource() == m_txtIntDatumDepth)
              {
                m_profile.IntDatumDepth = Tools_Widget.extractDouble(m_txtIntDatumDepth, 100.0, 1.0, 30000.0);
                loadMapProfile();
              }

            if (e.getSource() == m_comboIntCol)
              {
                m_profile.IntDatumColumn = m_comboIntCol.getSelectedString();
                loadMapProfile();
              }            
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
        /**
         * Runs the update on a cluster through a shell script chosen by the user. The chooser
         * opens at the last remembered script, read from the parameter tree; after approval an
         * existing file is remembered, a start file listing the home directory, project, version
         * and model name is written next to it, and the script is launched. If the chosen file
         * does not exist an error is shown instead.
         */
        protected void start_job_mpi(boolean standard)
      {
        try
          {
          String file_mpi = "";
          ParameterTree tree = SharedApplicationData.singleton().getParameterTree();
          if (tree.string_exists("FileQualavoTomography"))
              file_mpi = tree.string_get("FileQualavoTomography");
           
          JFileChooser chooser = new JFileChooser();
         
           // JFileChooser uses the parent directory when given a file that is not a directory, so
           // the chooser opens in the script's folder.
           if(Tools_FileSystem.exists_file(file_mpi))
             {
               File f = new File(file_mpi);
               String p = f.getCanonicalPath();
               chooser.setCurrentDirectory(
                  new File(p)
               );
             }
           chooser.setDialogTitle("Select \"QualavoTomography.sh\" shell script");
           chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
           if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
     
           file_mpi = chooser.getSelectedFile().getAbsolutePath();
           
           if(Tools_FileSystem.exists_file(file_mpi))
             {
               tree.string_put("FileQualavoTomography", file_mpi);
               SharedApplicationData.singleton().saveParameterTree();
               
              String vns = RefractionStaticsProject.singleton().getTomo_VNS().name();
              String project = RefractionStaticsProject.singleton().projectName();
              String version = RefractionStaticsProject.singleton().versionName();
              String canon = SharedApplicationData.singleton().homeDirectory();
    
              ArrayList<String> list = new ArrayList<>();
              list.add(canon);
              list.add(project);
              list.add(version);
              list.add(vns);
              
              File fm = new File(file_mpi);
              String path_mpi = fm.getParent();
              
              // start file next to the script: home directory, project, version, model name
              String file_start =  path_mpi +"/ft.txt";
              
              Tools_FileSystem.saveAscii(file_start, list);

             // The process is started and left running; its output is not read and its exit is not
             // waited on.
             ProcessBuilder pb = new ProcessBuilder(file_mpi); 
             pb.start();
             return;
             }
             
          JOptionPane.showMessageDialog(null, "Must select QualavoTomography.sh shell script", "Cannot run MPI", JOptionPane.ERROR_MESSAGE);
          return;
          }
           catch (Exception ex) {ExceptionMonitor.add(ex);}
      } 
      
      
      
      
      
    /**
     * Builds an update action from every Update-tab control and runs it. A running update blocks a
     * new one, and nothing happens without a model. With standard true the action runs
     * synchronously through the project and the VTI label is refreshed; otherwise a new runner
     * thread gets a one-action sequence and m_update_action is kept so the timer can report
     * progress.
     */
    protected void start_job(boolean standard)
      {
        try
          {
            if (m_thread.isAlive())
              {
                JOptionPane.showMessageDialog(null, "Cannot perform action", "Update currently running", JOptionPane.ERROR_MESSAGE);
                return;
              }
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (p.getTomo_VNS() == null) return;
            Action_TomoVNS_NewThreadModel_Disk action = new Action_TomoVNS_NewThreadModel_Disk();
            action.Uphole_LockShallow = m_chkApplyUphole.isSelected();
            // A simple uphole lock needs a table that exists in the import database; otherwise the
            // lock is turned off rather than run without columns.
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
                else
                  action.Uphole_LockShallow = false;
              }

            action.UpholeModel_LockShallow = m_chkApplyUpholeModel.isSelected();
            if (action.UpholeModel_LockShallow)
              {
                action.Uphole_ModelName = m_comboUpholeSurvey.getSelectedString();
              }
              
              
              
            // The VTI choice is applied directly to the model before the run starts, so it takes
            // effect even if the update is later halted.
            if (m_chkVtiApply.isSelected())
              {
                double vti_e = Tools_Widget.extractDouble(m_txtVtiEps, 0.1, -0.3, 0.4);
                double vti_d = Tools_Widget.extractDouble(m_txtVtiDelta, 0.0, -0.3, 0.4);
                p.getTomo_VNS().vti_constant_select(vti_d, vti_e);
              }
            else
              p.getTomo_VNS().vti_constant_off();
            action.ApplyConstraint = m_chkApplyBlend.isSelected();
            
            action.RaypathDepthWeight = m_radRaypathDepthWeight.isSelected();
            action.RaypathDepthWeightSq = m_radRaypathDepthWeightSq.isSelected();
            action.AllowInversions = m_chkAllowInversions.isSelected();
            action.UseNewInterpolation = m_chkUseNewInterpolation.isSelected();
            action.LimitVel = m_chkLimitVel.isSelected();
            action.LockShallowVelocity = m_chkForceShallow.isSelected();
            action.LockDepth = Tools_Widget.extractDouble(m_txtForceDepth, 0.0, 0.0, 5000.0);
            action.LockVelocity = Tools_Widget.extractDouble(m_txtForceVelocity, 3000.0, 10.0, 50000.0);
            action.SubSample = Tools_Widget.extractInteger(m_txtSubSample, 2, 2, 5);
            action.Decimation = Tools_Widget.extractInteger(m_txtDecimation, 1, 1, 20);
            
            action.ApplyDecimation = m_chkDecimatePick.isSelected();
            action.PickShift = Tools_Widget.extractDouble(m_txtPickShift, 0.0, -500.0, 500.0);
            action.PredictTravelTimes = m_chkPrediction.isSelected();
            action.PredictedPickColumn = m_predictedPickVersionCombo.getSelectedString();
            
            
            action.ComputeHybridTimeShifts = m_chkHybridCompute.isSelected();
            action.HybridLMOVelocity = Tools_Widget.extractDouble(m_txtHybridVel, 2000.0, 500.0, 20000.0);
            action.HybridTimeShifts = Tools_Widget.extractDouble(m_txtHybridTimeShift, 200.0, 100.0, 20000.0);
            
            action.ApplyAzimuthLimits = m_chkApplyAzimuth.isSelected();
            // Azimuths are entered in degrees and passed in radians: 45 gives about 0.7854. The
            // center is limited to -180 to 180 and the radius to 0 to 90 degrees.
            action.AzimuthCenter = Tools_Widget.extractDouble(m_txtAzimuthCenter, 0.0, -180.0, 180.0) * Math.PI / 180.0;
            action.AzimuthRadius = Tools_Widget.extractDouble(m_txtAzimuthRadius, 0.0, 0.0, 90.0) * Math.PI / 180.0;
            action.Model = p.getTomo_VNS();
            action.NumIter = Tools_Widget.extractInteger(m_txtNumIter, 10, 1, 100);
            action.SmoothRadiusZ = Tools_Widget.extractInteger(m_txtSmoothRadiusZ, 0, 0, 5);
            action.SmoothRadiusH = Tools_Widget.extractInteger(m_txtSmoothRadiusH, 3, 0, 100);
            action.SmoothDecay = Tools_Widget.extractDouble(m_txtSmoothDecay, 0.2, 0.01, 1.0);                        
            action.OffsetCorner = 25.0;
            action.MinOffset = Tools_Widget.extractDouble(m_txtMinOffset, 0.0, 0.0, 10000.0);
            // The maximum offset's fallback and lower limit follow the minimum: with minimum 100
            // the fallback is 1100 and the limits become 110 through 100000.
            action.MaxOffset = Tools_Widget.extractDouble(m_txtMaxOffset, action.MinOffset + 1000.0, action.MinOffset + 10.0, 100000.0);
            action.MinAllowedVel = Tools_Widget.extractDouble(m_txtMinVel, 2000.0, 10.0, 40000.0);
            action.MaxAllowedVel = Tools_Widget.extractDouble(m_txtMaxVel, 20000.0, 10.0, 40000.0);
            action.PickVersion = m_pickVersionCombo.getSelectedString();
            int np = Runtime.getRuntime().availableProcessors();
            // The upper limit is the processor count, so on an 8-processor machine 16 requested
            // threads fall within 2 to 8.
            action.NumThreads = Tools_Widget.extractInteger(m_txtNumThreads, 2, 2, np);
            
            if (standard) 
              {
                p.executeSingleAction(action); 
                vti_update_label();                
              }
             else
              {
                // A fresh runner is created for each run, replacing the previous one, so the halt
                // button and timer always track the latest update.
                m_thread = new Action_Thread();
                m_update_action = action;
                Action_Sequence seq = new Action_Sequence();
                seq.addAction(action);

                m_thread.setSequence(seq);
                m_thread.startThread();                
              }
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }
      
      
    protected void exportMPI()
      {
      }


    @Override public void handlePopupMenuButton(PopupMenuButton button, String text)
      {
      }

    /**
     * Swaps the big map's mouse consumer when the mouse action changes: index 0 attaches the
     * polygon consumer, any other index the location consumer. The list is cleared first, so the
     * deselect and select events for one change leave a single consumer.
     */
    @Override public void itemStateChanged(ItemEvent e)
      {
        try
          {
            if (e.getSource() == m_comboMouseAction)
              {
                m_bigMapWidget.CompositeWidget.mainWidget().clearEventConsumerList();    
                if (m_comboMouseAction.getSelectedIndex() == 0)
                  m_bigMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_polygonUEH);
                else
                  m_bigMapWidget.CompositeWidget.mainWidget().addEventConsumer(m_leftClickMainUEC);
              }
          }
        catch (Exception error)
          {
            ExceptionMonitor.add(error);
          }
      }


  /**
   * When another part of the program reports a changed model, the selector list is rebuilt and the
   * item passed as data is selected. Unlike the other call sites, the guard flag is not set around
   * this selection.
   */
  public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
      try
        {
          if (message == Messenger.Message.TomoVNSModelChanged)
            {
              reloadModelCombo();
              m_modelCombo.setSelectedItem(data);
            }
        }
      catch (Exception ex) {ExceptionMonitor.add(ex);}
    }
    
    
    /**
     * Redraws the profile along the current line: the stack is cleared, the line is drawn on the
     * small map when all four end points are nonzero, and the model's interpolated surface
     * elevation is taken at both ends. The cached profile is built on first use with the selected
     * datum mode, filled between the end points, and placed in the upper panel and, with node
     * counts or constraint, the lower panel. Refractor elevations can be overlaid, then the view
     * is unzoomed and the mouseover panel set up.
     */
    protected void loadMapProfile()
      {
        try
          {
            m_profileDisplayWidget.clear();
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tomo_VNS model = p.getTomo_VNS();
            if (model == null) return;


            double x1 = m_profileLineUEC.StartWorldX;
            double y1 = m_profileLineUEC.StartWorldY;
            double x2 = m_profileLineUEC.EndWorldX;
            double y2 = m_profileLineUEC.EndWorldY;

	    // A zero coordinate counts as unset, so a line touching a zero axis is not drawn on the
	    // map, though the profile is still computed.
	    if (m_profileLineUEC.StartWorldX != 0.0 &&  m_profileLineUEC.StartWorldY != 0.0 
                && m_profileLineUEC.EndWorldX != 0.0 &&  m_profileLineUEC.EndWorldY != 0.0)
              {
                m_smallMapWidget.LineSegment.Valid = true;
                m_smallMapWidget.LineSegment.DrawSymbols = false;
                m_smallMapWidget.LineSegment.X1 = x1;
                m_smallMapWidget.LineSegment.Y1 = y1;
                m_smallMapWidget.LineSegment.X2 = x2;
                m_smallMapWidget.LineSegment.Y2 = y2;
                m_smallMapWidget.LineSegment.LineColor = Color.WHITE;
	      }

            // Each setWorldLocation call updates InterpolatedElevation, so it is read right after
            // each call, start before end.
            model.setWorldLocation(x1, y1, true, true, true, true);
            double z1 = model.InterpolatedElevation;

            model.setWorldLocation(x2, y2, true, true, true, true);
            double z2 = model.InterpolatedElevation;


            // The profile object is built once with the current datum settings; later datum
            // changes are applied to it by actionPerformed rather than by rebuilding.
            if (m_profile == null)
              {
                System.out.println("Recreate profile object");
                m_profile = model.createNewProfileV2(5);

                if (m_radIntElev.isSelected())
                  {
                    m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeElevation;
                    m_profile.IntDatumElev = Tools_Widget.extractDouble(m_txtIntDatumElev, 0.0, -30000.0, 30000.0);
                  }
                else if (m_radIntVel.isSelected())
                  {
                    m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeVelocity;
                    m_profile.IntDatumVel = Tools_Widget.extractDouble(m_txtIntDatumVelocity, 4000.0, 100.0, 100000.0);
                  }
                else if (m_radIntDepth.isSelected())
                  {
                    m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeDepth;
                    m_profile.IntDatumDepth = Tools_Widget.extractDouble(m_txtIntDatumDepth, 100.0, 1.0, 30000.0);
                  }
                else if (m_radIntCol.isSelected())
                  {
                    m_profile.IntDatumEnum = TomoProfileV2_VNS.ProfileIntDatumEnum.IntDatumTypeColumn;
                    m_profile.IntDatumColumn = m_comboIntCol.getSelectedString();
                  }
              }
              
            // The profile is filled between the two end points before the shot and receiver
            // elevations are set on it.
            model.populateProfileV2(m_profile, x1, y1, x2, y2, true);
            m_profile.fireShot((float)z1);
            m_profile.setReceiver((float)z2, 1000.0f);
            m_profile.PaintDatum = m_chkHighlightIntermediate.isSelected();
            
            // The upper panel shows the profile; the lower panel's content follows
            // m_cmbProfileLowerPlot.
            m_profileDisplayWidget.mainWidget(0).addPaintable(m_profile, 1000);
            if (m_cmbProfileLowerPlot.getSelectedIndex() == 0)
              {
                m_profileDisplayWidget.mainWidget(1).addPaintable(m_profile, 1003);
                m_profileDisplayWidget.setColorLabel(1, "Node sampling");
              }
            if (m_cmbProfileLowerPlot.getSelectedIndex() == 1)              
              {
                m_profileDisplayWidget.mainWidget(1).addPaintable(m_profile, 1004);
                m_profileDisplayWidget.setColorLabel(1, "Constraint");
              }
            m_profileDisplayWidget.setColorLabel(0, "Velocity");

            if (m_chkShowDelayTimeModelOnProfile.isSelected())
              {
                // Refractors 1 to 4 are checked, and each one whose elevation column exists in the
                // shot table is drawn on both panels.
                for (int b=1; b<5; b++)
                  {
                    String col = Pecos.getColNameElev(b);
                    if (p.shotTable().column_exists(col))
                      {
                        Java2D_PaintableDatabaseProfile pr = new Java2D_PaintableDatabaseProfile(col, x1, y1, x2, y2, 100);
                        m_profileDisplayWidget.mainWidget(0).addPaintable(pr, 1000);
                        m_profileDisplayWidget.mainWidget(1).addPaintable(pr, 1000);
                      }
                  }
              }
            m_profileDisplayWidget.setTransform(Java2D_Transform.Technique.Normal);

            m_profileDisplayWidget.unzoom();
            m_profileDisplayWidget.initializeMouseoverPanel(m_profile, Java2D_UserEventConsumer_MouseoverInfo.ModelType.TomoVNS);
            m_smallMapWidget.CompositeWidget.mainWidget().repaint();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

    /**
     * Dispatches notifications from map consumers and combo wrappers. A big-map click fills the
     * location fields; a finished polygon of three or more points becomes m_polygon and is drawn
     * on both maps; table selectors reload their columns; the profile line redraws the profile
     * while dragging and updates the labels on release; a model selector change loads that model
     * unless the guard flag is set.
     */
    public void handleGenericObjectListener(Object sender, Object data)
      {
        try
          {
            if (sender == m_leftClickMainUEC)
              {
                m_txtLocationX.setText(Double.toString(m_leftClickMainUEC.WorldX));
                m_txtLocationY.setText(Double.toString(m_leftClickMainUEC.WorldY));
                loadLocationDetails();
                return;
              }
            if (sender == m_polygonUEH)
              {
                // Intermediate notifications during a drag or before the shape is closed are
                // ignored, and fewer than three points do not form a polygon.
                if (m_polygonUEH.Dragging) return;
                if (m_polygonUEH.Finished == false) return;
                int num = m_polygonUEH.numPoints();
                if (m_polygonUEH.numPoints() < 3) return;
                m_polygon = new Java2D_Polygon();
                // Translucent light grey fill: 192 for red, green, blue and alpha, so the map
                // shows through.
                m_polygon.FillColor = new Color(192, 192, 192, 192);
                m_polygon.X = new double[num];
                m_polygon.Y = new double[num];
                for (int n=0; n<num; n++)
                  {
                    m_polygon.X[n] = m_polygonUEH.getX(n);
                    m_polygon.Y[n] = m_polygonUEH.getY(n);
                  }
                m_smallMapWidget.Polygon = m_polygon;
                m_smallMapWidget.reloadPlot();
                m_bigMapWidget.Polygon = m_polygon;
                m_bigMapWidget.reloadPlot();
              }
            if (sender == m_leftClickUEC)
              {
              }
            if (sender == m_comboResidualTable) reloadListOfResidualColumns();
            if (sender == m_comboUpholeTable) reloadListOfColumns();
            if (sender == m_profileLineUEC)
              {
                // While dragging, the profile follows the mouse; on release the end points are
                // shown truncated to integers, e.g. 1234.9 shows as 1234.
                if (m_profileLineUEC.Dragging) loadMapProfile();
                else
            	  {
                    System.out.println("handleGenericObjectListener m_profileLineUEC.Dragging == false");
                    m_smallMapWidget.CompositeWidget.mainWidget().mooz();
                    m_lblProfileStartX.setText(Integer.toString((int)m_profileLineUEC.StartWorldX));
                    m_lblProfileStartY.setText(Integer.toString((int)m_profileLineUEC.StartWorldY));
                    m_lblProfileEndX.setText(Integer.toString((int)m_profileLineUEC.EndWorldX));
                    m_lblProfileEndY.setText(Integer.toString((int)m_profileLineUEC.EndWorldY));
                  }
               }
            // Every other sender stops here; only the model selector can load a model.
            if (sender != m_modelCombo) return;
            if (m_ignoreModelCombo == false) loadModel();
          }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
      }

  }
