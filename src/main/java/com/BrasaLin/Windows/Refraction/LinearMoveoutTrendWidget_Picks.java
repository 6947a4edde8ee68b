/*
 * A Swing split pane for building linear moveout trends at map locations and, from them, killing
 * first-break picks or precomputing pick gathers. A left click on the basemap selects or adds a
 * location in the shared MoveoutTrendData, loads a shot, CMP bin or precomputed gather into
 * m_ensemble, and redraws the pick crossplot. Picking on that crossplot goes through m_moveoutUEC:
 * while the mouse moves, the delay-time model plot is rebuilt, and when a pick is committed the
 * points are stored in the trend data and interpolated. The trend data object is drawn on both the
 * map and the crossplot, and it also feeds the two display tabs. The constructor reads the trend
 * file and builds both sides before it loads the geometry and draws the map, because the map plot
 * needs the event consumers and paintables that those steps create.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_BranchPickLocations;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_KillPicksUsingTrends;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_DelayTime;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleHeaderCrossplot;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_RangeExpander;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MoveoutTrend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Acts as the target for its own widgets' events: GenericObjectListener for event consumers,
 * combos and axis lockers; ActionListener for buttons, radios, the check box and the text field;
 * ITraceTableScannerMonitor for scan progress. handleParameterWidgetChanged and setMessage are
 * empty.
 */
public class LinearMoveoutTrendWidget_Picks extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener, ActionListener, ITraceTableScannerMonitor {

      /**
       * Holds the shot/receiver/location map that handleMapClick responds to; reloadMapPlot
       * rebuilds its paintables and consumers.
       */
      protected Java2D_SimpleComposite m_basemapWidget = new Java2D_SimpleComposite(false);
      /**
       * Holds the offset-versus-pick crossplot; reloadBranchPlot replaces its paintables and
       * consumers each time.
       */
      protected Java2D_SimpleComposite m_branchWidget = new Java2D_SimpleComposite(false);
      /**
       * Offset and time lockers are applied to the crossplot transform in reloadBranchPlot, and
       * any change to either one triggers that reload.
       */
      protected Java2D_AxisLocker m_axisLockerOffset;
      protected Java2D_AxisLocker m_axisLockerTime;
      protected JButton m_clearButton;
      protected JTabbedPane m_rightTabs = new JTabbedPane();
      /**
       * Fed in reloadModelPlot with the committed trend points plus the point under the cursor,
       * then drawn in m_modelWidget.
       */
      protected TomoInteractiveModel_DelayTime m_model = new TomoInteractiveModel_DelayTime();
      /**
       * Created only in 3D projects, so it stays null in 2D.
       */
      protected LinearLayoutWidget m_leftLayPre;
      /**
       * Enabled only while precomputed gathers are not selected, because its radius and
       * pick-version settings apply only to CMP and shot gathers.
       */
      protected GridLayoutWidget m_leftLayNormal;
      /**
       * Default spacing and radius text; precompute parses both with its own fallbacks and bounds.
       */
      protected JTextField m_textPrecomputeSpacing = new JTextField("5000");
      protected JTextField m_textPrecomputeRadius = new JTextField("300");

      protected JButton m_btnPrecompute;
      protected JButton m_btnPrecomputeClear;
      protected JProgressBar m_progressPrecompute = new JProgressBar();
      /**
       * The three gather radios are joined in m_group so only one is selected; handleMapClick
       * branches on which one it is.
       */
      protected JRadioButton m_rad_sparse = new JRadioButton("Use precomputed pick gathers");
      protected JRadioButton m_rad_cmp = new JRadioButton("Use standard CMP gathers");
      protected JRadioButton m_rad_shot = new JRadioButton("Use shot gathers");
      protected ButtonGroup m_group = new ButtonGroup();
      /**
       * The check box and text field are copied into m_moveoutTrendData.DrawAcceptanceZone and
       * AcceptZoneRadius before the crossplot is drawn.
       */
      protected JCheckBox m_chkDrawAcceptZone = new JCheckBox("Draw pick acceptance zone");
      protected JTextField m_txtAcceptZone = new JTextField("80");
      protected JButton m_btnKillPicks;
      /**
       * Chooses the pick column that kill() edits, independent of the column shown on the
       * crossplot.
       */
      protected ComboStringListWrapper m_killVersionCombo;
      protected JProgressBar m_progressKill = new JProgressBar();
      /**
       * Points at m_progressKill or m_progressPrecompute only while a scan runs and is null
       * otherwise, so setPercentDone can tell which bar to move.
       */
      protected JProgressBar m_progressTemp;// temporary for precompute/kill

      /**
       * The selected index is passed directly as the bin radius, so entry n (n ≥ 1) is labelled
       * with 2n+1 bins.
       */
      protected JComboBox<String> m_radiusCombo = new JComboBox<String>();
      /**
       * Selects the trace header column used for the crossplot's Y values (m_pickName).
       */
      protected ComboStringListWrapper m_pickVersionCombo;

      // data to plot for shot/receiver maps:

      protected Java2D_Paintable_Table m_shotPaintable = null;
      /**
       * Both geometry paintables stay null until reloadShotRecData succeeds; reloadMapPlot leaves
       * out any that are null.
       */
      protected Java2D_Paintable_Table m_receiverPaintable = null;
      /**
       * Left-button consumer and key consumer for the basemap, created in createMapWidget and
       * attached in reloadMapPlot.
       */
      protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
      protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;
      /**
       * Header column plotted against offset on the crossplot; its start value matches the combo
       * default "FBP_User".
       */
      protected String m_pickName = "";
      /**
       * Traces for the current map selection; it is cleared before each load, and an empty
       * ensemble makes reloadBranchPlot draw nothing.
       */
      protected Ensemble m_ensemble = new Ensemble();
      /**
       * Crossplots m_ensemble's Offset header against the m_pickName header; reloadBranchPlot
       * reconfigures it on every redraw.
       */
      protected Java2D_Paintable_EnsembleHeaderCrossplot m_paintable = new Java2D_Paintable_EnsembleHeaderCrossplot();
      protected Java2D_Paintable_RangeExpander m_pickExpander = new Java2D_Paintable_RangeExpander();
      /**
       * Collects trend points on the crossplot; its broadcasts drive both the model preview and
       * the committed trend.
       */
      protected Java2D_UserEventConsumer_MoveoutTrend m_moveoutUEC = new Java2D_UserEventConsumer_MoveoutTrend();


      /**
       * A single instance shared by the map plot, the crossplot and both display tabs, so an edit
       * here is seen by all of them. It is separate from the project's own trend data until
       * copyCurrentToProject writes it out.
       */
      protected MoveoutTrendData m_moveoutTrendData = new MoveoutTrendData();

      /**
       * World position of the last map click; in shot mode it is replaced by the selected
       * location's coordinates.
       */
      protected double m_worldX, m_worldY;
      /**
       * Lockers for the model plot: velocity locks the X axis and depth locks the Y axis.
       */
      protected Java2D_AxisLocker m_axisLockerVelocity;
      protected Java2D_AxisLocker m_axisLockerDepth;

      /**
       * Builds both halves inside one try block; any failure is reported to ExceptionMonitor and
       * leaves a partly built widget.
       */
      public LinearMoveoutTrendWidget_Picks() {
            super(JSplitPane.HORIZONTAL_SPLIT);
            try {

                  RefractionStaticsProject project = RefractionStaticsProject.singleton();
                  // Reads the saved trends before the right side is built, so the display tabs
                  // receive an object that is already filled.
                  m_moveoutTrendData.read(project.moveoutTrendFileName());
                  m_pickName = "FBP_User";

                  // Both builders must run before the reload calls, because reloadMapPlot attaches
                  // m_leftClickUEC and m_mapKeyUEC from createMapWidget, and reloadBranchPlot
                  // reads the offset and time lockers from createRightWidget.
                  setRightComponent(createSplitRightWidget());
                  setLeftComponent(createLeftWidget());

                  // Geometry is loaded before the first map draw so shots and receivers appear
                  // from the start.
                  reloadShotRecData();
                  reloadMapPlot();
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }


      /**
       * Puts the tabbed pick view on the left and the model view on the right of a
       * one-touch-expandable split; returns null on failure.
       */
      protected JComponent createSplitRightWidget() {
            try {
                  JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                  split.setLeftComponent(createRightWidget());
                  split.setRightComponent(createModelComponent());
                  split.setOneTouchExpandable(true);
                  return split;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      protected Java2D_SimpleComposite m_modelWidget = new Java2D_SimpleComposite(false);



      /**
       * Places the depth and velocity lockers above m_modelWidget. Their changes reach
       * handleGenericObjectListener, which locks the model plot's Y or X axis.
       */
      protected JComponent createModelComponent() {
            try {

                  LinearLayoutWidget topLevel = LinearLayoutWidget.vert(0, null);
                  LinearLayoutWidget topbar = topLevel.createHorizontal(0, null, 0);

                  m_axisLockerDepth = new Java2D_AxisLocker("Lock depth", "Lock axis ");
                  m_axisLockerDepth.listener().addListener(this);
                  topbar.addComponent(m_axisLockerDepth, 2);
                  m_axisLockerVelocity = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
                  m_axisLockerVelocity.listener().addListener(this);
                  topbar.addComponent(m_axisLockerVelocity, 2);

                  m_modelWidget.setColorScaleVisible(false);
                  topLevel.addComponent(m_modelWidget, 10);

                  return topLevel;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Builds the Picks tab with the crossplot, axis lockers, acceptance-zone controls and kill
       * controls, and adds the velocity and time display tabs; returns the tab pane, or null on
       * failure.
       */
      protected JComponent createRightWidget() {
            try {

                  LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


                  LinearLayoutWidget top = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

                  // Registering this as listener makes any locker change reach
                  // handleGenericObjectListener, which reloads the crossplot.
                  m_axisLockerOffset = new Java2D_AxisLocker("Lock offset axis", "Lock offset axis");
                  m_axisLockerOffset.listener().addListener(this);
                  m_axisLockerTime = new Java2D_AxisLocker("Lock time axis", "Lock time axis");
                  m_axisLockerTime.listener().addListener(this);
                  top.addComponent(m_axisLockerOffset, 0);
                  top.addComponent(m_axisLockerTime, 0);

                  LinearLayoutWidget temp = top.createVertical(0, "Pick acceptance zone", 0);
                  temp.addComponent(m_chkDrawAcceptZone, 0);
                  temp.addHorzPair(new JLabel("Acceptance zone(ms)"), 0, m_txtAcceptZone, 10);
                  temp.addStretch(10);

                  // Toggling the check box or pressing Enter in the text field calls
                  // actionPerformed, which copies both values into the trend data and redraws the
                  // crossplot.
                  m_chkDrawAcceptZone.addActionListener(this);
                  m_txtAcceptZone.addActionListener(this);
                  
                  temp = top.createVertical(0, "Kill picks", 0);
                  m_btnKillPicks = temp.createButton("Kill picks outside acceptance zone", this, 0);
                  // Gets its own combo from createPickCombo, so the kill target can differ from
                  // the column on display.
                  m_killVersionCombo = createPickCombo();
                  temp.addHorzPair(new JLabel("Pick version"), 0, m_killVersionCombo, 10);
                  temp.addComponent(m_progressKill, 0);
                  // The 0..1000 range matches setPercentDone, which scales percent by 10.
                  m_progressKill.setMaximum(1000);
                  m_progressKill.setMinimum(0);

                  temp.addStretch(10);
                  
                  top.addStretch(10);

                  // Shrinks the fonts of the whole top bar by 2, recursively.
                  Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
                  m_branchWidget.setAxesVisible(true, true);
                  m_branchWidget.setColorScaleVisible(false);
                  // With BroadCastWhenMouseMoves on, this receives events during mouse motion as
                  // well as on commits. The consumer is attached to the crossplot only in
                  // reloadBranchPlot, and only when the ensemble has traces.
                  m_moveoutUEC.addListener(this);
                  m_moveoutUEC.BroadCastWhenMouseMoves = true;

                  main.addComponent(m_branchWidget, 10);


                  m_rightTabs.addTab("Picks", main);
                  // Both display widgets get the same m_moveoutTrendData object that this widget
                  // edits.
                  m_rightTabs.addTab("Velocity at offset", new LinearMoveoutTrend_DisplayWidget(m_moveoutTrendData, LinearMoveoutTrend_DisplayWidget.Display.Velocity));
                  m_rightTabs.addTab("Time at offset", new LinearMoveoutTrend_DisplayWidget(m_moveoutTrendData, LinearMoveoutTrend_DisplayWidget.Display.Time));

                  return m_rightTabs;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Stacks the gather-type options above the basemap with a fixed 300x300 minimum and
       * preferred size; returns null on failure.
       */
      protected JComponent createLeftWidget() {
            try {

                  JSplitPane leftSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                  leftSplitter.setMinimumSize(new Dimension(300, 300));
                  leftSplitter.setPreferredSize(new Dimension(300, 300));

                  leftSplitter.setTopComponent(createPickWidget());
                  leftSplitter.setBottomComponent(createMapWidget());

                  return leftSplitter;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }


      /**
       * Shows the basemap with its usage hints and a Remove all button. The click and key
       * consumers are made here but only attached to the map when reloadMapPlot runs.
       */
      protected JComponent createMapWidget() {
            try {

                  LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                  main.createLabel("Left-click to add/select location", 2, 0);
                  main.createLabel("Press \"r\" to remove nearest location", 2, 0);
                  m_basemapWidget.setAxesVisible(false, false);
                  m_basemapWidget.setColorScaleVisible(false);
                  main.addComponent(m_basemapWidget, 10);

                  LinearLayoutWidget bottom = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                  m_clearButton = bottom.createButton("Remove all", this, 0);
                  bottom.addStretch(10);
                  // BUTTON1 limits the consumer to the primary (left) mouse button, matching the
                  // label above.
                  m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
                  m_leftClickUEC.addListener(this);

                  m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
                  m_mapKeyUEC.addListener(this);

                  return main;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Returns an empty vertical layout, or null after reporting a failure.
       */
      protected JComponent createInterpWidget() {
            try {
                  LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                  return main;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Builds the gather-type radios, the 3D-only precompute controls and the radius and
       * pick-version settings, and picks the starting gather type from the state of the
       * precomputed collection.
       */
      protected JComponent createPickWidget() {
            try {

                  LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                  LinearLayoutWidget w = main.createVertical(3, "Select type of gather", 0);
                  w.addComponent(m_rad_sparse, 0);
                  w.addComponent(m_rad_cmp, 0);
                  w.addComponent(m_rad_shot, 0);

                  // The collection is read from storage first so that valid() reflects saved
                  // gathers.
                  pickCollection().read();
                  // Precomputed gathers are offered only in 3D with a valid collection; otherwise
                  // the sparse radio is disabled and shot gathers start selected, for example in
                  // every 2D project.
                  boolean sparse_ok = RefractionStaticsProject.singleton().dim3D() && pickCollection().valid();
                  m_rad_sparse.setEnabled(sparse_ok);
                  m_rad_sparse.setSelected(sparse_ok);
                  m_rad_shot.setSelected(!sparse_ok);
                  // In 2D the precompute controls are never created, so m_btnPrecompute,
                  // m_btnPrecomputeClear and m_leftLayPre stay null.
                  if (RefractionStaticsProject.singleton().dim3D()) {
                        m_leftLayPre = main.createVertical(0, "Precomputed pick gather options", 0);
                        GridLayoutWidget grid = m_leftLayPre.createGridLayoutWidget(3, 0);
                        grid.addSimple(0, new JLabel("Spacing (ft/m)"), m_textPrecomputeSpacing);
                        grid.addSimple(1, new JLabel("Radius (ft/m"), m_textPrecomputeRadius);
                        m_btnPrecompute = m_leftLayPre.createButton("Create precomputed pick gathers", this, 0);
                        m_btnPrecomputeClear = m_leftLayPre.createButton("Remove all precomputed pick gathers", this, 0);

                        m_leftLayPre.addComponent(m_progressPrecompute, 0);
                        m_progressPrecompute.setMaximum(1000);
                        m_progressPrecompute.setMinimum(0);
                  }

                  m_rad_sparse.addActionListener(this);
                  m_rad_cmp.addActionListener(this);
                  m_rad_shot.addActionListener(this);
                  m_group.add(m_rad_sparse);
                  m_group.add(m_rad_cmp);
                  m_group.add(m_rad_shot);

                  if (RefractionStaticsProject.singleton().dim3D()) {
                        m_leftLayNormal = main.createGridLayoutWidget(0, "If not using precomputed pick gathers", 0);
                  } else {
                        m_leftLayNormal = main.createGridLayoutWidget(0, 0);
                  }

                  // Fills 11 entries: "1 bin" at index 0, then for n = 1..10 the size 2n+1, so
                  // index 3 reads "7 x 7 bins" in 3D and "7 bins" in 2D.
                  m_radiusCombo.addItem("1 bin");
                  if (RefractionStaticsProject.singleton().dim3D()) {
                        for (int n = 1; n < 11; n++) {
                              int num = 2 * n + 1;
                              String s = String.format("%d x %d bins", num, num);

                              m_radiusCombo.addItem(s);
                        }
                  } else {
                        for (int n = 1; n < 11; n++) {
                              int num = 2 * n + 1;
                              String s = String.format("%d bins", num);
                              m_radiusCombo.addItem(s);
                        }
                  }
                  // Starts at index 2, which is "5 x 5 bins" or "5 bins", so handleMapClick passes
                  // radius 2.
                  m_radiusCombo.setSelectedIndex(2);
                  m_pickVersionCombo = createPickCombo();


                  m_leftLayNormal.addSimple(0, new JLabel("Bin radius (if using standard CMP"), m_radiusCombo);
                  m_leftLayNormal.addSimple(1, new JLabel("Pick version (CMP or shot)"), m_pickVersionCombo);

                  // Greys out the CMP/shot settings when precomputed gathers start selected.
                  Tools_Widget.setEnabled(m_leftLayNormal, !m_rad_sparse.isSelected(), true);
                  main.addStretch(10);
                  Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
                  return main;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Lists the trace table columns returned for "FBP_" with "FBP_User" as the initial choice,
       * and registers this as listener. Only m_pickVersionCombo events are acted on; the kill
       * combo is read when kill() runs.
       */
      protected ComboStringListWrapper createPickCombo() {
            try {

                  ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");
                  ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
                  ArrayList<String> pickCols = traceTable.columns("FBP_");
                  combo.setStringArray(pickCols);
                  combo.listener().addListener(this);
                  return combo;
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      /**
       * Returns the project's shared precomputed-gather collection, or null after reporting a
       * failure; reloadMapPlot checks for null before use.
       */
      protected Java2D_Paintable_BranchPickCollections pickCollection() {
            try {
                  return RefractionStaticsProject.singleton().preselectedPickLocations();
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
                  return null;
            }
      }

      /**
       * Writes the current trends to the given file; errors are reported, not thrown.
       */
      public void save_slb(String filename) {
            try {

                  m_moveoutTrendData.save_slb(filename);
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      /**
       * Same as save_slb, but in CSV form.
       */
      public void save_csv(String filename) {
            try {
                  m_moveoutTrendData.save_csv(filename);
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      /**
       * Writes this widget's trends to the project trend file, then rereads that file into the
       * project's own MoveoutTrendData, which is a separate object from m_moveoutTrendData.
       */
      public void copyCurrentToProject() {
            try {
                  RefractionStaticsProject project = RefractionStaticsProject.singleton();
                  m_moveoutTrendData.save(project.moveoutTrendFileName());
                  project.moveoutTrendData().read(project.moveoutTrendFileName());

            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }

      /**
       * Returns the project's geometry database, or null after reporting a failure.
       */
      protected IDatabaseConnection database() {
            try {
                  return RefractionStaticsProject.singleton().geometryDatabase();
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
                  return null;
            }
      }

      protected void precomputeClear() {
            try {

                  pickCollection().deleteCurrentLocations();
                  m_rad_sparse.setEnabled(false);
                  m_rad_sparse.setSelected(false);
                  Tools_Widget.setEnabled(m_leftLayNormal, !m_rad_sparse.isSelected(), true);
                  m_rad_shot.setSelected(true);
                  reloadMapPlot();
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      /**
       * Updates the active progress bar (range 0..1000) from a percentage.
       */
      @Override
      public void setPercentDone(double percent) {
            try {
                  if (m_progressTemp != null) {
                        System.out.println("setPercentDone = " + percent);
                        m_progressTemp.setValue((int) (10.0 * percent));
                        m_progressTemp.paintImmediately(0, 0, 777, 33);
                  }
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      @Override
      public void setMessage(String message) {
      }


      /**
       * Refuses to run unless at least one valid trend location exists, then asks for confirmation
       * before scanning the whole trace table.
       */
      protected void kill() {
            try {
                  
                  if (m_moveoutTrendData.numValidLocations(true)<1) {
                        JOptionPane.showMessageDialog(null,"Must define at least one trend curve","",JOptionPane.ERROR_MESSAGE);
                        return;
                  }

                  // The column to edit comes from the kill combo, not from the crossplot's
                  // m_pickName.
                  String pickVersion = m_killVersionCombo.getSelectedString();
                  String msg = "Okay to kill ( "+ pickVersion + " ) outside acceptance zone?";
                  int res = JOptionPane.showConfirmDialog(null, msg,"", JOptionPane.YES_NO_OPTION);
                  if  (res != JOptionPane.YES_OPTION) {
                        return;
                  }
                  
                  
                  // Routes scan progress to the kill bar; it is cleared and the bar reset after
                  // the scan returns.
                  m_progressTemp = m_progressKill;
                  
                  // Uses the same arguments (40, 5, 2000) as actionPerformed and reloadBranchPlot,
                  // so the kill zone matches the drawn zone.
                  float radius = (float) Tools_Widget.extractDouble(m_txtAcceptZone, 40, 5, 2000);
                  TraceTable_Scanner_KillPicksUsingTrends scanner = new TraceTable_Scanner_KillPicksUsingTrends(pickVersion,radius,m_moveoutTrendData);
                  ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
                  scanner.scan(table, this);
                  m_progressTemp = null;
                  m_progressKill.setValue(0);
                  // The ensemble on screen is not reloaded, so the killed picks still show until a
                  // new location is chosen.
                  JOptionPane.showMessageDialog(null,"Changes will not be visible until pick gather\n selection has been redone","",JOptionPane.INFORMATION_MESSAGE);

            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      /**
       * Rebuilds the precomputed gathers from scratch: clears the old ones, reads the spacing and
       * radius, scans the trace table into the collection, saves it, and re-enables the sparse
       * choice only if the result is valid.
       */
      protected void precompute() {
            try {
                  // precomputeClear already deletes the locations, deselects sparse and selects
                  // shot gathers; the next three lines repeat the deletion and deselection.
                  precomputeClear();
                  pickCollection().deleteCurrentLocations();
                  m_rad_sparse.setEnabled(false);
                  m_rad_sparse.setSelected(false);
                  Java2D_Paintable_BranchPickCollections coll = pickCollection();
                  // Spacing uses fallback 5000 within 1..20000 and radius uses 300 within
                  // 1..10000, as passed to extractDouble.
                  double spacing = Tools_Widget.extractDouble(m_textPrecomputeSpacing, 5000.0, 1, 20000);
                  double radius = Tools_Widget.extractDouble(m_textPrecomputeRadius, 300.0, 1, 10000);

                  // prep must run before the scan, and finishedScanning and save after it, in that
                  // order.
                  coll.prep(spacing, radius);
                  m_progressTemp = m_progressPrecompute;
                  TraceTable_Scanner_BranchPickLocations scanner = new TraceTable_Scanner_BranchPickLocations(coll);
                  ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
                  scanner.scan(table, this);
                  coll.finishedScanning();
                  coll.save();
                  m_progressTemp = null;
                  // If the scan gives no valid collection, the sparse radio stays off and shot
                  // gathers remain selected from precomputeClear.
                  m_rad_sparse.setEnabled(coll.valid());
                  m_rad_sparse.setSelected(coll.valid());
                  Tools_Widget.setEnabled(m_leftLayNormal, !m_rad_sparse.isSelected(), true);
                  reloadMapPlot();
                  m_progressPrecompute.setValue(0);
                  // The old ensemble came from the previous gathers, so it is emptied and the
                  // crossplot is cleared.
                  m_ensemble.clearTraces(false);
                  reloadBranchPlot();
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      

      /**
       * Dispatches on the event source. The first four branches return; the radio and clear
       * branches fall through, but the later checks cannot match the same source.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
            try {
                  if (e.getSource() == m_chkDrawAcceptZone || e.getSource() == m_txtAcceptZone) {
                        m_moveoutTrendData.AcceptZoneRadius =  Tools_Widget.extractDouble(m_txtAcceptZone, 40, 5, 2000);
                        m_moveoutTrendData.DrawAcceptanceZone = m_chkDrawAcceptZone.isSelected();
                        // Redraws the crossplot so the acceptance zone appears, disappears or
                        // resizes at once.
                        m_branchWidget.mainWidget().mooz();
                        return;
                  }
                  if (e.getSource() == m_btnKillPicks) {
                        kill();
                        return;
                  }
                  if (e.getSource() == m_btnPrecompute) {
                        precompute();
                        return;
                  }
                  // The clear button exists only in 3D, so it is null-checked before the
                  // comparison.
                  if (m_btnPrecomputeClear != null && e.getSource() == m_btnPrecomputeClear) {
                        precomputeClear();
                        return;
                  }
                  // Choosing precomputed gathers discards all trends through the same clear() that
                  // Remove all uses, and empties the crossplot.
                  if (e.getSource() == m_rad_sparse) {
                        Tools_Widget.setEnabled(m_leftLayNormal, !m_rad_sparse.isSelected(), true);
                        reloadMapPlot();
                        if (m_rad_sparse.isSelected()) {
                              m_moveoutTrendData.clear();
                              m_ensemble.clearTraces(false);
                              reloadBranchPlot();
                        }
                  }
                  // Switching between shot and CMP keeps the trends and only re-enables the
                  // settings and redraws the map.
                  if (e.getSource() == m_rad_shot || e.getSource() == m_rad_cmp) {
                        Tools_Widget.setEnabled(m_leftLayNormal, true, true);
                        reloadMapPlot();
                  }
                  // Removes every trend location, then redraws both plots.
                  if (e.getSource() == m_clearButton) {
                        m_moveoutTrendData.clear();
                        reloadBranchPlot();
                        reloadMapPlot();
                  }
            } catch (Exception error) {
                  ExceptionMonitor.add(error);
            }
      }

      @Override
      public void handleParameterWidgetChanged(Object sender) {
      }

      /**
       * Builds a preview model from the committed points 0..m_nextPointIndex-1 plus the cursor
       * point. Example: with two committed points the model gets three picks, the last one
       * following the mouse. Permanent is set to false for this preview.
       */
      protected void reloadModelPlot() {
            try {
                  m_model.clearPicks();
                  m_model.Permanent = false;
                  for (int n = 0; n < m_moveoutUEC.m_nextPointIndex; n++) {
                        m_model.addPick(m_moveoutUEC.m_offset[n], m_moveoutUEC.m_time[n]);
                  }
                  m_model.addPick(m_moveoutUEC.m_currentOffset, m_moveoutUEC.m_currentTime);
                  m_model.computeDelayTimeModel();


                  Java2D_Widget w = m_modelWidget.mainWidget();
                  m_modelWidget.setHorizontalTitle("Velocity");
                  m_modelWidget.setVerticalTitle("Depth");
                  Java2D_Paintable_AxisLines lines = new Java2D_Paintable_AxisLines();
                  lines.DrawHorizontalLines = true;
                  lines.DrawVerticalLines = true;

                  // The paintable list is rebuilt on each call, so the model and grid lines are
                  // never added twice.
                  w.clearPaintableList();
                  w.addPaintable(m_model, 2000);
                  w.addPaintable(lines, 2000);
                  w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
                  w.mooz();
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }

      /**
       * Routes broadcasts from the event consumers, axis lockers and pick combo; a sender that
       * matches no branch is ignored.
       */
      @Override
      public void handleGenericObjectListener(Object sender, Object data) {
            try {
                  // During mouse motion only the model preview is rebuilt; the trend data is not
                  // touched.
                  if (sender == m_moveoutUEC && m_moveoutUEC.MouseIsMoving) {
                        reloadModelPlot();
                        return;
                  }
                  // On commit, the consumer's points become the selected location's curve and are
                  // interpolated; there is no return, but no later check matches this sender.
                  if (sender == m_moveoutUEC && !m_moveoutUEC.MouseIsMoving) {
                        m_moveoutTrendData.setSelected(m_moveoutUEC.PointCount, m_moveoutUEC.Offset, m_moveoutUEC.Time);
                        m_moveoutTrendData.interpolate();
                        reloadBranchPlot();
                  }
                  // The depth locker sets the Y axis and the velocity locker sets the X axis of
                  // the model plot's transform.
                  if (sender == m_axisLockerDepth) {
                        m_modelWidget.mainWidget().transform().setAxisLockedY(m_axisLockerDepth.locked(), m_axisLockerDepth.min(), m_axisLockerDepth.max());
                        m_modelWidget.mainWidget().mooz();
                        return;
                  }
                  if (sender == m_axisLockerVelocity) {
                        m_modelWidget.mainWidget().transform().setAxisLockedX(
                                m_axisLockerVelocity.locked(), m_axisLockerVelocity.min(), m_axisLockerVelocity.max());
                        m_modelWidget.mainWidget().mooz();
                        return;
                  }
                  // Changing the displayed pick column redraws the crossplot from the same
                  // ensemble without reloading traces.
                  if (sender == m_pickVersionCombo) {
                        m_pickName = m_pickVersionCombo.getSelectedString();
                        reloadBranchPlot();
                  }
                  // Only the R key acts: it removes the location nearest the key press's pixel
                  // position. If no selection remains, the ensemble is emptied so the crossplot
                  // clears.
                  if (sender == m_mapKeyUEC) {
                        if (m_mapKeyUEC.KeyCode == KeyEvent.VK_R) {
                              m_moveoutTrendData.removeLocation(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);
                              reloadMapPlot();
                              m_basemapWidget.mainWidget().repaint();
                              if (m_moveoutTrendData.Selected == null) {
                                    m_ensemble.clearTraces(false);
                                    reloadBranchPlot();
                                    return;
                              }
                        }
                        return;
                  }
                  if (sender == m_leftClickUEC) {
                        handleMapClick();
                        return;
                  }
                  if (sender == m_axisLockerOffset || sender == m_axisLockerTime) {
                        reloadBranchPlot();
                        return;
                  }
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }

      }

      /**
       * Loads traces for the clicked map point and sets the trend location using one of four
       * paths: shot gathers, 3D precomputed gathers, 3D CMP bins, or 2D CMP bins. Each path calls
       * selectLocation and then interpolate, so the selected location always has an interpolated
       * curve before the crossplot is redrawn.
       */
      public void handleMapClick() {
            try {
                  
                  m_ensemble.clearTraces(false);

                  m_worldX = m_leftClickUEC.WorldX;
                  m_worldY = m_leftClickUEC.WorldY;

                  if (m_rad_shot.isSelected()) {
                        // In shot mode the world position is then replaced by the selected
                        // location's coordinates, so the nearest shot is found from that location
                        // rather than from the raw click.
                        m_moveoutTrendData.selectLocation(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY, m_worldX, m_worldY);
                        m_moveoutTrendData.interpolate();
                        m_worldX = m_moveoutTrendData.Selected.X;
                        m_worldY = m_moveoutTrendData.Selected.Y;
                        m_ensemble.clearTraces(true);
                        RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(m_worldX, m_worldY);

                        int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
                        RefractionStaticsProject.singleton().ensemble_Shot(m_ensemble, sid, false);
                  } else {

                        if (RefractionStaticsProject.singleton().dim3D()) {

                              if (m_rad_sparse.isSelected()) {
                                    // With precomputed gathers, the nearest gather fills
                                    // m_ensemble, and its pixel and world position become the
                                    // trend location, so trends sit on gather points.
                                    pickCollection().nearest(m_ensemble, m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);
                                    m_moveoutTrendData.selectLocation(
                                            pickCollection().SelectedPixelX,
                                            pickCollection().SelectedPixelY,
                                            pickCollection().SelectedX,
                                            pickCollection().SelectedY);
                                    m_moveoutTrendData.interpolate();
                              } else {
                                    m_moveoutTrendData.selectLocation(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY, m_worldX, m_worldY);
                                    m_moveoutTrendData.interpolate();
                                    // Converts the click to an inline/crossline bin; the combo
                                    // index is used as the radius, so index 2 gathers a 5 x 5 bin
                                    // block.
                                    Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
                                    grid3D.setWorldLocation(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
                                    int radius = m_radiusCombo.getSelectedIndex();
                                    RefractionStaticsProject.singleton().ensemble_Bin3D(m_ensemble, grid3D.Inline, grid3D.Crossline, radius, false);
                              }
                        } else {
                              m_moveoutTrendData.selectLocation(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY, m_worldX, m_worldY);
                              m_moveoutTrendData.interpolate();
                              IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
                              // In 2D the click maps to one bin number, and the combo index again
                              // gives the radius.
                              int bin = grid2D.getBin(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
                              int radius = m_radiusCombo.getSelectedIndex();
                              RefractionStaticsProject.singleton().ensemble_Bin2D(m_ensemble, bin, radius, false);
                        


                        }
                  }

                  reloadBranchPlot();
                  // forceImageRepaint is called before repaint so the map shows the new or changed
                  // selection.
                  Java2D_Widget w = m_basemapWidget.mainWidget();
                  w.forceImageRepaint();
                  w.repaint();
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }


      /**
       * Loads shot and receiver geometry as map paintables; after a failure the affected fields
       * keep their previous values.
       */
      protected void reloadShotRecData() {
            try {
                  m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
                  m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }

      /**
       * Rebuilds the crossplot from m_ensemble. With no traces it only calls mooz and returns
       * without attaching m_moveoutUEC, so trend picking is not possible until a gather is loaded.
       */
      protected void reloadBranchPlot() {
            try {
                  Java2D_Widget w = m_branchWidget.mainWidget();
                  w.clearPaintableList();
                  w.clearEventConsumerList();

                  if (m_ensemble.traceCount() < 1) {
                        w.mooz();
                        return;
                  }

                  m_paintable.setEnsemble(m_ensemble);
                  // X comes from the Offset header and Y from the m_pickName column, so changing
                  // the pick combo only changes the Y values.
                  m_paintable.setAxisX("Trace", "Offset");
                  m_paintable.setAxisY("Trace", m_pickName);
                  m_paintable.Size = 5;
                  m_paintable.FixedColor = Color.BLACK;
                  m_paintable.Symbol = Java2D_PointSymbol.Plus;
                  m_paintable.UseColorScale = false;
                  m_paintable.MinimumValidY = 0;      // ignore negative times
                  w.addPaintable(m_paintable, -9999);

                  // The expander is given fixed X bounds of -200..0 and Y bounds of -100..0.
                  m_pickExpander.ApplyX = true;
                  m_pickExpander.MinX = -200;
                  m_pickExpander.MaxX = 0;
                  m_pickExpander.ApplyY = true;
                  m_pickExpander.MinY = -100;
                  m_pickExpander.MaxY = 0;
                  w.addPaintable(m_pickExpander, -9999);

                  // Refreshes the zone settings from the controls, because the trend data draws
                  // the zone on this plot.
                  m_moveoutTrendData.AcceptZoneRadius = Tools_Widget.extractDouble(m_txtAcceptZone, 40, 5, 2000);
                  m_moveoutTrendData.DrawAcceptanceZone = m_chkDrawAcceptZone.isSelected();
                  
                  // The plot-type ordinal tells the shared trend object to draw its branch form
                  // here; reloadMapPlot passes the Map ordinal for the same object.
                  w.addPaintable(m_moveoutTrendData, MoveoutTrendData.PlotType.Branch.ordinal());
                  // The locks are applied before mooz so the view respects them.
                  w.transform().setAxisLockedX(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
                  w.transform().setAxisLockedY(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
                  w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
                  w.mooz();
                  // Consumers are cleared again after mooz, then the zoomer and m_moveoutUEC are
                  // attached, so exactly one of each is present.
                  w.clearEventConsumerList();
                  w.addZoomer();
                  w.addEventConsumer(m_moveoutUEC);


            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }

      /**
       * Layers shots, receivers, the precomputed locations when used, and the trend locations on
       * the basemap, then reattaches the zoomer, click and key consumers.
       */
      protected void reloadMapPlot() {
            try {
                  Java2D_Widget w = m_basemapWidget.mainWidget();
                  w.clearPaintableList();
                  w.clearEventConsumerList();
                  if (m_shotPaintable != null) {
                        w.addPaintable(m_shotPaintable, -9999);
                  }
                  if (m_receiverPaintable != null) {
                        w.addPaintable(m_receiverPaintable, -9999);
                  }
                  // The precomputed collection is drawn only while sparse gathers are selected and
                  // the collection is valid.
                  if (m_rad_sparse != null && pickCollection() != null && m_rad_sparse.isSelected() && pickCollection().valid()) {
                        w.addPaintable(pickCollection(), -9999);
                  }
                  w.addPaintable(m_moveoutTrendData, MoveoutTrendData.PlotType.Map.ordinal());

                  // The Basemap technique is used here, while the crossplot and model plot use the
                  // Inverted technique.
                  w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
                  w.mooz();
                  w.clearEventConsumerList();
                  w.addZoomer();
                  w.addEventConsumer(m_leftClickUEC);
                  w.addEventConsumer(m_mapKeyUEC);
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }

      /**
       * When a valid interpolated curve exists and the selected location has no offsets of its
       * own, the interpolated offsets and times are copied into it as its picks, and the trend is
       * then re-interpolated.
       */
      protected void acceptInterp() {
            try {
                  if (m_moveoutTrendData.InterpolatedValid && m_moveoutTrendData.Selected.Offset == null) {
                        m_moveoutTrendData.setSelected(
                                m_moveoutTrendData.m_interpOffset.length,
                                m_moveoutTrendData.m_interpOffset,
                                m_moveoutTrendData.m_interpTime);
                        m_moveoutTrendData.interpolate();
                  }
            } catch (Exception ex) {
                  ExceptionMonitor.add(ex);
            }
      }
}
