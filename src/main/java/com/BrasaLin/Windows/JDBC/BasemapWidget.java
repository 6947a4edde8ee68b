/*
 * Builds a Swing basemap that plots shot and receiver positions from the project's geometry
 * database, together with the project polygon. Points can be coloured by a chosen column, by an
 * interpolated grid, by a fold map or by an imported table. Controls, option widgets and
 * project-wide Messenger broadcasts all lead to two methods. reloadColumns rebuilds the column
 * lists and row tables; reloadPlot clears and refills the plot's paintables, then reinstalls mouse
 * handlers through reloadMouse. Mouse event consumers report back through
 * handleGenericObjectListener, which updates the info label, selects the nearest shot, receiver or
 * bin, or stores a drawn polygon. Selections fill one shared Ensemble whose shot and receiver
 * crossplots are overlaid on the map. reloadPlot sets the fold grid and colour-scale state before
 * reloadTable reads them, so that order must hold.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_RowModel;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleHeaderCrossplot;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_TextTable;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ElementPlotOptionsWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * The left pane holds the plot and overlay options built by createMainWidget, and the right pane
 * holds the plot and card panel from centralWidget. This one instance listens to every control,
 * option widget and event consumer it owns, so each handler tells sources apart by comparing the
 * event source with these fields.
 */
public class BasemapWidget extends JSplitPane implements
    ActionListener,
    GenericObjectListener.Listener,
    Messenger.Listener,
    ItemListener,
    ISaveableFrame,
    Java2D_Widget.Listener
{
  
  //==================================================================================
  //==================================================================================
  //==================================================================================
  // ISaveableFrame Interface
  
  @Override public String TAB_NAME()        {return "com.BrasaLin.Windows.JDBC.BasemapWidget";}
  /**
   * TAB_LABEL and TAB_DESCRIPTION return the same text, and together with TAB_NAME they identify
   * this frame through ISaveableFrame; TAB_UNIQUE reports true.
   */
  @Override public String TAB_LABEL()       {return "Basemap";}
  @Override public String TAB_DESCRIPTION() {return "Basemap";}
  @Override public boolean TAB_UNIQUE()     {return true;}

  //==================================================================================
  //==================================================================================
  //==================================================================================
  // main plot widget
  
  protected ArrayList<String> m_shotColList = null;
  /**
   * Column names of the database's Shot and Receiver tables, refreshed by reloadColumns;
   * reloadTable checks the colour and text choices against these lists before it puts a column
   * name into a query.
   */
  protected ArrayList<String> m_recColList = null;

  /**
   * Rows and painters last stored by reloadTable. The non-grid path of reloadPlot sets them to
   * null first, so a hidden element stays null and the click and mouse-move handlers skip it.
   */
  protected Table_Abstract m_shotTable = null;
  protected Java2D_Paintable_Table m_shotPaintable = null;
  protected Table_Abstract m_receiverTable = null;
  protected Java2D_Paintable_Table m_receiverPaintable = null;
  /**
   * Filled by interpolation only on the grid path; the non-grid path of reloadPlot sets it back to
   * null.
   */
  protected Grid3D m_interpGrid;
  /**
   * Fold map taken from m_foldWidget. When it is non-null it takes over the colour role, so the
   * imported overlay is not added and reloadTable turns column colouring off.
   */
  protected Grid3D m_foldGrid;

  /**
   * Per-element display options such as visibility, symbol, size, colour and use of the colour
   * scale; each reports changes through its listener, and handleGenericObjectListener answers with
   * reloadPlot.
   */
  protected ElementPlotOptionsWidget m_shotOptions = new ElementPlotOptionsWidget("Shot");
  protected ElementPlotOptionsWidget m_receiverOptions = new ElementPlotOptionsWidget("Receiver");
  
  /**
   * The colour combo lists the union of shot and receiver columns. The text combo holds the same
   * list with "None" inserted at index 0, so index 0 there means no text labels.
   */
  protected ComboStringListWrapper m_cCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper m_textCombo = new ComboStringListWrapper();
  protected JButton m_reloadColumnsButton = new JButton("Reload list of columns");
  protected JButton m_reloadPlotButton = new JButton("Reload plot");
  /**
   * When checked, reloadPlot hands off to reloadPlot_ColorGrid. The smoothing combo and the two
   * source check boxes are enabled only while this box is checked.
   */
  protected JCheckBox m_chkGrid = new JCheckBox("Interpolate to grid");
  /**
   * Index 0 is "Do not smooth" and index n (1 to 20) is "n bins", so the selected index is used
   * directly as the radius.
   */
  protected JComboBox m_cmbSmoothRadius = new JComboBox();
  protected JCheckBox m_chkGridUseShots = new JCheckBox("Use shots to interpolate grid");
  protected JCheckBox m_chkGridUseRecs = new JCheckBox("Use receivers to interpolate grid");

  /**
   * The composite holds the main Java2D plot with scroll bars. The histogram is refreshed from the
   * plot's colour array after every paint.
   */
  protected Java2D_SimpleComposite m_plotWidget = new Java2D_SimpleComposite(true);
  protected Java2D_ColorHistogramWidget m_colorHistogram = new Java2D_ColorHistogramWidget(this);

  /**
   * Sub-widgets shown on the lower tabs; both notify through listeners that lead to reloadPlot.
   */
  protected ImportedTablePlotWidget m_importWidget;
  protected FoldMapWidget m_foldWidget;

  /**
   * State of the imported-table overlay, set by reloadPlot: whether it drives the colour scale,
   * its paintable for nearest-row lookup, and the row last shown in m_selTable, where -9999 marks
   * that no row has been shown yet.
   */
  protected boolean m_colorScaleInUse = false;
  protected Java2D_Paintable_TextTable m_textTablePO = null;
  protected int m_currentTableIndex = -9999;

  /**
   * Shows the single imported row nearest the cursor; handleMouseMoveUEC replaces its model when
   * the nearest row changes.
   */
  protected JTable m_selTable = new JTable();

  /**
   * Row view over the project's shot table; reloadColumns rebuilds the model, and hovering in
   * "select nothing" mode moves its selected row.
   */
  protected JTable m_shotRowTable = new JTable();
  protected Table_RowModel m_shotRowModel;


  /**
   * Receiver counterpart of the shot row table, rebuilt and driven the same way.
   */
  protected JTable m_recRowTable = new JTable();
  protected Table_RowModel m_recRowModel;

  /**
   * Right-hand card panel holding the mouse controls, the row tables, the imported-row table and
   * the polygon card.
   */
  protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();

  
  /**
   * Buttons that clear the project polygon or load it from a text file; both end by saving the
   * polygon and broadcasting ProjectPolygonModified.
   */
  protected JButton m_killPolygonButton;
  protected JButton m_importPolygonButton;

  /**
   * Lists polygon vertices as X and Y columns; reloadColumns refills it only while the project
   * polygon is valid.
   */
  protected JTable m_polygonTable = new JTable();
  protected JButton m_exportPolygonButton;

  /**
   * Items are the MouseMode descriptions in declaration order, so reloadMouse maps the selected
   * index straight to MouseMode.values().
   */
  protected JComboBox<String> m_mouseCombo = new JComboBox<>();
  /**
   * Exactly one hover behaviour is active. Shot or receiver asks the project to select on mouse
   * movement; "none" instead updates the row tables and the imported-row table locally. "None" is
   * the default.
   */
  protected ButtonGroup m_radioGroupMouseMove = new ButtonGroup();
  protected JRadioButton m_radioSelectShotMouseMove = new JRadioButton("Select shot on mouse movement");
  protected JRadioButton m_radioSelectReceiverMouseMove = new JRadioButton("Select receiver on mouse movement");
  protected JRadioButton m_radioSelectNoneMouseMove = new JRadioButton("Select nothing on mouse movement");
  /**
   * Overlay switches read by reloadTable and reloadPlot. The error vector is drawn only when both
   * GeomErr_Az and GeomErr_Dist columns exist, and the branch option adds the project's
   * branch-assignment paintable.
   */
  protected JCheckBox m_chkDrawMoves = new JCheckBox("Draw geometry correction vector");
  protected JCheckBox m_chkDrawError = new JCheckBox("Draw predicted error vector");
  protected JCheckBox m_chkDrawBranch = new JCheckBox("Draw branch assignment locations");
  protected JButton m_btnClearSelected;
  /**
   * Holds the HTML directions for the current mouse mode; the texts are assigned in centralWidget
   * and chosen by reloadMouse.
   */
  protected JLabel m_directionsLabel = new JLabel();
  protected String m_directionsSel;
  protected String m_directionsGrid3D;
  protected String m_directionsPolygon;

  /**
   * Shows cursor coordinates with inline and crossline, or the distance and azimuth of a dragged
   * line.
   */
  protected JLabel m_infoLabel = new JLabel("",SwingConstants.CENTER);

  /**
   * Declaration order must match the combo item order, because reloadMouse indexes values() with
   * the combo's selected index; reordering constants changes which mode each item selects.
   */
  protected enum MouseMode
  {
    Polygon("Define project polygon"),
    Shot("Select shot "),
    Receiver("Select receiver"),
    Midpoint("Select midpoint")
    ;

    public final String Description;
    private MouseMode(String desc){Description = desc;}
  }
  
  /**
   * Starts as Shot; reloadMouse overwrites it from the combo each time the plot or mode is
   * reloaded.
   */
  protected MouseMode m_mouseMode = MouseMode.Shot;
  /**
   * Created in the constructor with this widget as listener. reloadMouse always installs the move
   * consumer, plus either the click consumer or the polygon consumer depending on the mode.
   */
  protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
  protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC;
  protected Java2D_UserEventConsumer_Line m_lineUEC;
  protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEC;

  /**
   * One ensemble shared by both header crossplots. The loaders and clearSelected refill or empty
   * it, and PaintOK on each crossplot decides whether the overlay is drawn.
   */
  protected Ensemble m_ensemble = new Ensemble();
  protected Java2D_Paintable_EnsembleHeaderCrossplot m_paintableShot = new Java2D_Paintable_EnsembleHeaderCrossplot();
  protected Java2D_Paintable_EnsembleHeaderCrossplot m_paintableRec = new Java2D_Paintable_EnsembleHeaderCrossplot();

  //=========================================================================
  //=========================================================================
  //=========================================================================

  public BasemapWidget()
  {
    // Both panes are built before the event consumers exist. reloadColumns runs before reloadPlot
    // because reloadTable reads the column lists it fills, and reloadPlot ends with reloadMouse,
    // which installs the consumers.
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      setRightComponent(centralWidget());
      setLeftComponent(createMainWidget());
      
      // Every consumer reports to handleGenericObjectListener. DefiningPolygon is set on the
      // multi-segment consumer, whose finished point list is copied into the project polygon.
      m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
      m_mouseMoveUEC.addListener(this);
      m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
      m_leftClickUEC.addListener(this);
      m_lineUEC = new Java2D_UserEventConsumer_Line();
      m_lineUEC.addListener(this);
      m_polygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();
      m_polygonUEC.addListener(this);
      m_polygonUEC.DefiningPolygon = true;

      // shot data
      m_paintableShot.setEnsemble(m_ensemble);
      // The shot overlay plots the ensemble's shot Easting against Northing as size-9 filled ovals
      // in fixed blue, without the colour scale.
      m_paintableShot.setAxisX("Shot", "Easting");
      m_paintableShot.setAxisY("Shot", "Northing");
      m_paintableShot.Size = 9;
      m_paintableShot.FixedColor = new Color(0, 0, 255);
      m_paintableShot.Symbol = Java2D_PointSymbol.FilledOval;
      m_paintableShot.UseColorScale = false;

      // rec data
      m_paintableRec.setEnsemble(m_ensemble);
      // The receiver overlay is set up like the shot one, but reads receiver coordinates and uses
      // fixed red.
      m_paintableRec.setAxisX("Receiver", "Easting");
      m_paintableRec.setAxisY("Receiver", "Northing");
      m_paintableRec.Size = 9;
      m_paintableRec.FixedColor = new Color(255, 0, 0);
      m_paintableRec.Symbol = Java2D_PointSymbol.FilledOval;
      m_paintableRec.UseColorScale = false;

      // The first load runs before the Messenger subscription; after it, project broadcasts reach
      // handleMessenger.
      reloadColumns();
      reloadPlot();
      Messenger.singleton().addListener(this);
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Builds the right pane: an inner splitter with the plot on the left and the card panel on the
   * right. If construction throws, it reports to ExceptionMonitor and returns null.
   */
  protected JComponent centralWidget()
  {
    try
    {
      JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

      LinearLayoutWidget right = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      LinearLayoutWidget pwidge = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      // Five cards selected by bitmap: mouse controls, shot rows, receiver rows, imported row, and
      // the polygon table with its export button.
      m_bitmapCardWidget.addComponent(BitmapEnum.Mouse, right, "Mouse mode");
      m_bitmapCardWidget.addComponent(BitmapEnum.ShotTable, new JScrollPane(m_shotRowTable), "Shot table");
      m_bitmapCardWidget.addComponent(BitmapEnum.ReceiverTable, new JScrollPane(m_recRowTable), "Receiver table");
      m_bitmapCardWidget.addComponent(BitmapEnum.ImportedTable, new JScrollPane(m_selTable), "Imported data table");
      m_bitmapCardWidget.addComponent(BitmapEnum.PreviousPicks, pwidge, "Polygon");
      m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));

      // The export button reports to actionPerformed, which writes the project polygon to XML.
      pwidge.addComponent(new JScrollPane(m_polygonTable), 10);
      m_exportPolygonButton = pwidge.createButton("Export polygon", this, 0);

      m_shotRowTable.setGridColor(Color.LIGHT_GRAY);
      m_shotRowTable.setShowGrid(true);
      m_recRowTable.setGridColor(Color.LIGHT_GRAY);
      m_recRowTable.setShowGrid(true);
      m_selTable.setGridColor(Color.LIGHT_GRAY);
      m_selTable.setShowGrid(true);
      m_polygonTable.setGridColor(Color.LIGHT_GRAY);
      m_polygonTable.setShowGrid(true);

      // Caps the mouse-control column at 250 pixels wide; the info label sits at its top.
      right.setMaximumSize(new Dimension(250, 10000));
      m_infoLabel.setMinimumSize(new Dimension(200, 12));
      m_infoLabel.setForeground(Color.blue);
      right.addComponent(m_infoLabel, 0);

      // The mouse-mode controls go in a vertical group inside the right column, ahead of the
      // buttons and histogram.
      LinearLayoutWidget mouse = right.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Mouse mode", 0);;
      // The item listener is added before setSelectedIndex(1), so choosing Shot mode here goes
      // through itemStateChanged.
      for (MouseMode m: MouseMode.values()) m_mouseCombo.addItem(m.Description);
      m_mouseCombo.addItemListener(this);
      m_mouseCombo.setSelectedIndex(1);
      
      // Directions shown per mode, as HTML so the label wraps the long text.
      m_directionsGrid3D = "<HTML>Left-click and drag to define grid azimuth. Redefining the grid will invalidate the refractor velocity grids, so all analysis will  need to be redone.</HTML>";
      m_directionsPolygon = "<HTML>Left-click to add corners, double-click to finish</HTML>";
      m_directionsSel = "<HTML>Hold down CTRL to select in all open windows. Hold down SHIFT to open geometry correction dialog (requires delay time solution)</HTML>";
      
      // reloadMouse replaces this text with the one for the current mode at the end of every plot
      // reload.
      m_directionsLabel.setText(m_directionsPolygon);

      mouse.addComponent(m_mouseCombo, 0);
      mouse.addComponent(m_directionsLabel, 10);
      mouse.createGapLabel(20);
      mouse.addComponent(m_radioSelectShotMouseMove, 0);
      mouse.addComponent(m_radioSelectReceiverMouseMove, 0);
      mouse.addComponent(m_radioSelectNoneMouseMove, 0);
      m_radioGroupMouseMove.add(m_radioSelectShotMouseMove);
      m_radioGroupMouseMove.add(m_radioSelectReceiverMouseMove);
      m_radioGroupMouseMove.add(m_radioSelectNoneMouseMove);
      // "Select nothing" is preselected, so hovering starts by updating local row selection
      // instead of project-wide selection.
      m_radioSelectNoneMouseMove.setSelected(true);
      m_btnClearSelected = right.createButton("Clear overlay ensemble", this, 0);
      m_killPolygonButton = right.createButton("clear project polygon", this, 0);
      m_importPolygonButton = right.createButton("Import polygon", this, 0);
      right.addStretch(5);
      right.addComponent(m_colorHistogram, 10);

      // Shrinks fonts in the whole card panel by two points.
      Tools_FontChanger.changeSizeOfFont(m_bitmapCardWidget, -2, null, true);

      splitter.setRightComponent(m_bitmapCardWidget);
      splitter.setLeftComponent(m_plotWidget);
      m_plotWidget.setScrollVisible(true, true);
      m_plotWidget.setAllowRangeLocking(true);
      m_plotWidget.mainWidget().addListener(this);
      // Resize weight 1 gives all extra width to the plot, and the divider starts 600 pixels from
      // the left.
      splitter.setResizeWeight(1);
      splitter.setDividerLocation(600);
      return splitter;
    }
    catch(Exception ex){ExceptionMonitor.add(ex); return null;}
  }

  /**
   * Builds the left pane: element option tabs, the colour and grid settings, lower tabs for fold
   * map, imported data and extras, and a reload button. If construction throws, it reports to
   * ExceptionMonitor and returns null.
   */
  protected JComponent createMainWidget()
  {
    try
    {
      LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      JTabbedPane tabs = new JTabbedPane();
      // Both elements default to filled black squares, and each options widget reports changes to
      // handleGenericObjectListener.
      m_receiverOptions.setSelectedSymbol(Java2D_PointSymbol.FilledSquare);
      m_receiverOptions.setSymbolColor(Color.black);
      m_shotOptions.setSelectedSymbol(Java2D_PointSymbol.FilledSquare);
      m_shotOptions.setSymbolColor(Color.black);
      m_receiverOptions.listener().addListener(this);
      m_shotOptions.listener().addListener(this);
      tabs.addTab("Shot options", m_shotOptions);
      tabs.addTab("Receiver options", m_receiverOptions);
      main.addComponent(tabs, 0);

      // Items are added and index 2 ("2 bins") is chosen before the listener is attached, so this
      // setup does not trigger a reload.
      m_cmbSmoothRadius.addItem("Do not smooth");
      m_cmbSmoothRadius.setSelectedIndex(0);
      for (int n=1; n<=20; n++) m_cmbSmoothRadius.addItem(String.format("%d bins", n));
      m_cmbSmoothRadius.setSelectedIndex(2);
      m_cmbSmoothRadius.addItemListener(this);

      // Replaces the button created by the field initialiser; this new instance is the one placed
      // in the grid and given the action listener.
      m_reloadColumnsButton = new JButton("Reload list of columns");
      GridLayoutWidget grid = main.createGridLayoutWidget(0, "Color and text options", 0);
      int row = 0;
      grid.addSimple(row++, new JLabel("Color column:"), m_cCombo);
      grid.addSimple(row++, new JLabel(" "), m_chkGrid);
      grid.addSimple(row++, new JLabel("Grid smooth radius"), m_cmbSmoothRadius);
      grid.addSimple(row++, new JLabel(" "), m_chkGridUseShots);
      grid.addSimple(row++, new JLabel(" "), m_chkGridUseRecs);
      grid.addSimple(row++, new JLabel("Text column:"), m_textCombo);
      grid.addSimple(row++, new JLabel(" "), m_reloadColumnsButton);
      // Combos reload the plot through itemStateChanged; the check boxes and button go through
      // actionPerformed.
      m_cCombo.addItemListener(this);
      m_textCombo.addItemListener(this);
      m_reloadColumnsButton.addActionListener(this);
      m_chkGrid.addActionListener(this);
      m_chkGridUseShots.addActionListener(this);
      m_chkGridUseRecs.addActionListener(this);
      // m_chkGrid starts unchecked, so these grid controls start disabled; actionPerformed
      // re-syncs them on every action.
      m_cmbSmoothRadius.setEnabled(m_chkGrid.isSelected());
      m_chkGridUseShots.setEnabled(m_chkGrid.isSelected());
      m_chkGridUseRecs.setEnabled(m_chkGrid.isSelected());
      // By default both shots and receivers feed the grid interpolation.
      m_chkGridUseShots.setSelected(true);
      m_chkGridUseRecs.setSelected(true);

      JTabbedPane lowerTabs = new JTabbedPane();
      // Extras tab with the three overlay switches, each handled in actionPerformed.
      LinearLayoutWidget temp = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      temp.addComponent(m_chkDrawMoves, 0);
      temp.addComponent(m_chkDrawError, 0);
      temp.addComponent(m_chkDrawBranch, 0);
      temp.addStretch(7);
      m_chkDrawMoves.addActionListener(this);
      m_chkDrawError.addActionListener(this);
      m_chkDrawBranch.addActionListener(this);


      // Fold map and imported-data panels; their listeners lead to reloadPlot.
      m_importWidget = new ImportedTablePlotWidget();
      m_foldWidget = new FoldMapWidget();
      lowerTabs.addTab("Fold map", m_foldWidget);
      lowerTabs.addTab("Imported data", m_importWidget);
      lowerTabs.addTab("Extras", temp);
      m_foldWidget.listener().addListener(this);
      main.addComponent(lowerTabs, 0);
      
            
      m_importWidget.listener().addListener(this);
      // createButton registers this widget as the button's action listener.
      m_reloadPlotButton = main.createButton("Reload plot", this, 0);
      
      main.addStretch(10);

      Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
      
      return main;
    }
    catch(Exception ex){ExceptionMonitor.add(ex); return null;}
  }
  
  /**
   * Column refreshes come first, so a plot reload from the same message sees the new column lists.
   * Geometry, kill, polygon and version messages then reload the plot. After that, at most one
   * selection is loaded, because every selection branch returns.
   */
  @Override public void handleMessenger(Messenger.Message message, Object sender, Object data)
  {
    try
    {
      // ProjectVersionChanged also reloads columns before the plot reload below.
      if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged) reloadColumns();

      // ProjectPolygonModified is in this list, so the polygon broadcasts from this widget also
      // redraw its own map.
      boolean needReloadPlot =
        message == Messenger.Message.ProjectPolygonModified || 
        message == Messenger.Message.ProjectVersionChanged ||
        message == Messenger.Message.ReceiverGeometryChanged ||
        message == Messenger.Message.ShotGeometryChanged ||
        message == Messenger.Message.ShotKilled ||
        message == Messenger.Message.ReceiverKilled;

      // A geometry change reloads the plot and then, through the lines below, also reloads the
      // affected shot or receiver ensemble.
      if(needReloadPlot) reloadPlot();
      // Messenger holds the selected IDs; the message only says which one changed.
      if(message == Messenger.Message.ReceiverGeometryChanged || message == Messenger.Message.ReceiverSelected){loadReceiver(Messenger.receiverID()); return;}
      if(message == Messenger.Message.ShotGeometryChanged     || message == Messenger.Message.ShotSelected){loadShot(Messenger.shotID()); return;}
      // TraceSelected loads a shot or receiver only in the matching mouse mode; in Polygon or
      // Midpoint mode it loads nothing.
      if(m_mouseMode == MouseMode.Shot      && message == Messenger.Message.TraceSelected){loadShot(Messenger.shotID()); return;}
      if(m_mouseMode == MouseMode.Receiver  && message == Messenger.Message.TraceSelected){loadReceiver(Messenger.receiverID()); return;}
      // The 2D bin number or 3D inline and crossline also come from Messenger's stored selection.
      if(message == Messenger.Message.Bin2DSelected){loadBin2D(Messenger.bin2D()); return;}
      if(message == Messenger.Message.Bin3DSelected){loadBin3D(Messenger.inline(), Messenger.crossline()); return;}
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  /**
   * Rebuilds the event-consumer list from scratch on every call: zoomer, then the move consumer,
   * then the click or polygon consumer for the mode read from the combo. It also sets the
   * directions text for that mode.
   */
  protected void reloadMouse()
  {
    try
    {
      Java2D_Widget w = m_plotWidget.mainWidget();
      // Clearing first keeps consumers from piling up, since this runs after every plot reload.
      w.clearEventConsumerList();
      w.addZoomer();
      MouseMode[] arr = MouseMode.values();
      // Combo index 0 maps to Polygon, 1 to Shot, 2 to Receiver and 3 to Midpoint.
      m_mouseMode = arr[m_mouseCombo.getSelectedIndex()];
      w.addEventConsumer(m_mouseMoveUEC);
      if(m_mouseMode == MouseMode.Shot || m_mouseMode == MouseMode.Receiver || m_mouseMode == MouseMode.Midpoint)
      {
        w.addEventConsumer(m_leftClickUEC); m_directionsLabel.setText(m_directionsSel);
      }
      if(m_mouseMode == MouseMode.Polygon){ w.addEventConsumer(m_polygonUEC); m_directionsLabel.setText(m_directionsPolygon); }
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Grid variant of reloadPlot: it interpolates the chosen colour column onto an empty project
   * grid, optionally smooths it, then draws visible shots and receivers in fixed colour above it,
   * followed by the polygon and optional branch assignments.
   */
  protected void reloadPlot_ColorGrid()
  {
    try
    {
      Java2D_Widget w = m_plotWidget.mainWidget();
      w.clearPaintableList();

      String axisC = m_cCombo.getSelectedString();
      // The smoothing index is passed as the interpolation radius. For example, "3 bins" is index
      // 3, so interpolateGrid gets 3 and smooth(3) runs; index 0 skips smoothing.
      int rad = m_cmbSmoothRadius.getSelectedIndex();
      m_interpGrid = RefractionStaticsProject.singleton().getEmptyGrid3D();
      Tools_RefractionStaticsProject.interpolateGrid(m_interpGrid, axisC, rad, m_chkGridUseShots.isSelected(), m_chkGridUseRecs.isSelected());
      // The combo index is read again here and gives the same value as rad.
      if(m_cmbSmoothRadius.getSelectedIndex()>=1){int smooth=m_cmbSmoothRadius.getSelectedIndex(); m_interpGrid.smooth(smooth);}
      // The grid is added before the symbols, polygon and branch markers.
      w.addPaintable(m_interpGrid, -9999);

      if(m_shotOptions.display())
      {
        reloadTable("Shot", m_shotColList, m_shotOptions, true);
        if(m_shotPaintable != null) w.addPaintable(m_shotPaintable, -9999);
      }
      if(m_receiverOptions.display())
      {
        reloadTable("Receiver", m_recColList, m_receiverOptions, true);
        if(m_receiverPaintable != null) w.addPaintable(m_receiverPaintable, -9999);
      }

      // Title is the column name plus its project average. For example, "Elevation" with an
      // average of 812.6 gives "Elevation   (AVG = 812)".
      m_plotWidget.setColorTitle(axisC + setAverageValueString(axisC));
      Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
      w.addPaintable(p, -9999);
      
      if(m_chkDrawBranch.isSelected())
      {
        RefractionStaticsProject.singleton();
        // The branch paintable gets the Map plot type ordinal as its second argument, where the
        // other paintables pass -9999.
        BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
        w.addPaintable(ba, BranchAssignment.PlotType.Map.ordinal());
      }
      
      // Basemap transform, then mooz and reloadMouse, match those ending steps of reloadPlot.
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
      w.mooz();
      reloadMouse();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Main plot rebuild, reached from the controls, option widgets and Messenger. It resets the
   * overlay state, picks fold map or imported table as the colour source, reloads both element
   * tables, and stacks the paintables.
   */
  protected void reloadPlot()
  {
    try
    {
      // With interpolation checked, the grid variant does the whole rebuild.
      if(m_chkGrid.isSelected()){reloadPlot_ColorGrid(); return;}
      
      Java2D_Widget w = m_plotWidget.mainWidget();
      w.clearPaintableList();
      
      // State is reset before reloadTable runs, because reloadTable reads m_foldGrid and
      // m_colorScaleInUse and its title logic tests whether the tables are null.
      m_interpGrid = null;
      m_receiverPaintable = null; m_receiverTable = null;
      m_shotPaintable = null; m_shotTable = null;
      // May be null when no fold map is requested.
      m_foldGrid = m_foldWidget.getFoldMap();
      
      m_colorScaleInUse = false; m_textTablePO = null; m_currentTableIndex = -9999;

      // The imported overlay is used only without a fold map. If it drives the colour scale,
      // reloadTable draws shots and receivers in translucent black and turns off their own
      // colouring.
      if(m_foldGrid == null && m_importWidget.plotSelected())
      {
        m_colorScaleInUse = m_importWidget.plotColor();
        m_textTablePO = m_importWidget.getPaintable();
        w.addPaintable(m_textTablePO, -9999);
        if(m_colorScaleInUse) m_plotWidget.setColorTitle(m_importWidget.getColorAxis());
      }

      // The project polygon is always added; an empty polygon is still passed in.
      Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
      w.addPaintable(p, -9999);
      
      if(m_chkDrawBranch.isSelected())
      {
        RefractionStaticsProject.singleton();
        BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
        w.addPaintable(ba, BranchAssignment.PlotType.Map.ordinal());
      }
      
      // Shot loads before receiver. While shots load the receiver table is still null, so the
      // title is the bare column name; the receiver load then sees both tables and adds the
      // average.
      reloadTable("Shot", m_shotColList, m_shotOptions, false);
      reloadTable("Receiver", m_recColList, m_receiverOptions, false);

      // A fold map overrides the colour title with "Fold" plus its average string.
      if(m_foldGrid != null)
      {
        w.addPaintable(m_foldGrid, -9999);
        m_plotWidget.setColorTitle("Fold" + setAverageValueString("Fold"));
      }

      // Element symbols come after the backgrounds, and the two ensemble crossplots come last.
      if (m_shotPaintable     != null) w.addPaintable(m_shotPaintable, -9999);
      if (m_receiverPaintable != null) w.addPaintable(m_receiverPaintable, -9999);
      w.addPaintable(m_paintableShot, -9999);
      w.addPaintable(m_paintableRec, -9999);
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
      w.mooz();
      reloadMouse();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  /**
   * Loads the Shot or Receiver table from the geometry database with one of four SELECT shapes and
   * builds a point painter for it, then stores both in the matching fields. Returns with no change
   * when the element is hidden; failures are reported to ExceptionMonitor.
   */
  protected void reloadTable(String tableName, ArrayList<String> columnList, ElementPlotOptionsWidget options, boolean alwaysIgnoreColor)
  {
    try
    {
      if(options.display() == false) return;
      boolean init = true;
      Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
      Table_Abstract table = null;
      // For example, "Receiver" gives "ReceiverID", which every query selects.
      String colID = tableName + "ID";
      String axisC = m_cCombo.getSelectedString();
      // Colouring needs the element's options to ask for the colour scale and the chosen column to
      // be in this element's column list and database table. For example, a column that only
      // Receiver has colours receivers while shots keep their fixed colour.
      boolean colorOK = options.useColorScale() && Tools_Strings.listContainsString(columnList, axisC, true);
      colorOK = colorOK && database().columnExists(tableName, axisC);
      // The grid path passes true here because the grid itself carries the colour.
      if(alwaysIgnoreColor) colorOK = false;
      
      painter.FixedColor       = options.symbolColor();
      // The symbol size is requested with bounds 1 and 500.
      painter.Size_Pixel       = options.symbolSize(1, 500);
      painter.Symbol           = options.selectedSymbol();
      // Text combo index 0 is "None", so labels are drawn only for a real column.
      painter.DrawTextLabels   = m_textCombo.getSelectedIndex() >= 1;
      painter.TextLabelColumn  = m_textCombo.getSelectedString();
      
      // Text labels are used only when the chosen column exists in this element's list and
      // database table.
      boolean textOK = false;
      if(painter.DrawTextLabels && painter.TextLabelColumn != null)
      {
        textOK = Tools_Strings.listContainsString(columnList, painter.TextLabelColumn, true);
        textOK = textOK && database().columnExists(tableName, painter.TextLabelColumn);
      }
      
      // Alpha 64 makes the symbols faint so the imported colour overlay stays readable.
      if(m_colorScaleInUse) painter.FixedColor = new Color(0,0,0,64);
      
      // Final colour rule: no fold map, a valid column, and no imported colour scale.
      colorOK = m_foldGrid == null && colorOK && !m_colorScaleInUse;
      
      // Error vectors need the check box plus both GeomErr columns in this element's list.
      boolean errorOkay = m_chkDrawError.isSelected() &&
        Tools_Strings.listContainsString(columnList, "GeomErr_Az", true) &&
        Tools_Strings.listContainsString(columnList, "GeomErr_Dist", true);

      boolean loaded = false;
      String query;
      // Cleared here, then set by whichever branch loads the table.
      painter.DrawErrorVectors = false;
      if(colorOK && !textOK)
      {
        // Each query selects initial and current positions, the optional colour and text columns
        // and the ID, with GeomErr_Az and GeomErr_Dist in front when errors are drawn. Only rows
        // with KILLED false are read, up to Pecos.MaxQueryRowCount. For example, Receiver with
        // colour "Elevation" and no errors gives "SELECT InitialEasting, InitialNorthing, Easting,
        // Northing, Elevation, ReceiverID FROM Receiver WHERE KILLED = FALSE".
        query = "";
        if(errorOkay) query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", axisC, colID, tableName);
        else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", axisC, colID, tableName);
        table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        painter.setAxisC(axisC);
        painter.DrawErrorVectors = errorOkay;
        painter.UseColorScale = true;
        painter.DrawMoveVectors = m_chkDrawMoves.isSelected();
        
        // Both tables are non-null only if both were already stored when this call began. In that
        // case the averaged title is set here and init is cleared so it is not set again below.
        if(m_shotTable != null && m_receiverTable != null)
        {
          m_plotWidget.setColorTitle(axisC + setAverageValueString(axisC));
          init = false;
        }
        loaded = true;
      }

      // Same as the colour-only branch, with the text column added after the ID.
      if(colorOK && textOK)
      {
        query = "";
        if(errorOkay) query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s FROM %s WHERE KILLED = FALSE", axisC, colID, painter.TextLabelColumn, tableName);
        else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s FROM %s WHERE KILLED = FALSE", axisC, colID, painter.TextLabelColumn, tableName);
        table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        painter.setAxisC(axisC);
        painter.DrawErrorVectors = errorOkay;
        painter.UseColorScale = true;
        painter.DrawMoveVectors = m_chkDrawMoves.isSelected();
        
        if(m_shotTable != null && m_receiverTable != null)
        {
          m_plotWidget.setColorTitle(axisC + setAverageValueString(axisC));
          init = false;
        }
        loaded = true;
      }
      
      // Text labels without colour: the query has no colour column and the painter keeps its fixed
      // colour.
      if(!colorOK && textOK)
      {
        query = "";
        if(errorOkay) query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", colID, painter.TextLabelColumn, tableName);
        else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", colID, painter.TextLabelColumn, tableName);
        table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        painter.DrawErrorVectors = errorOkay;
        painter.UseColorScale = false;
        painter.DrawMoveVectors = m_chkDrawMoves.isSelected();
        loaded = true;
      }

      // Neither colour nor text applies: positions, ID and optional error columns only.
      if(!loaded)
      {
        query = "";
        if(errorOkay) query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, Easting, Northing, %s FROM %s WHERE KILLED = FALSE", colID, tableName);
        else query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s FROM %s WHERE KILLED = FALSE", colID, tableName);
        table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        painter.UseColorScale = false;
        painter.DrawErrorVectors = errorOkay;
        painter.DrawMoveVectors = m_chkDrawMoves.isSelected();
      }

      // Plot axes always use the current Easting and Northing columns.
      painter.setAxisX("Easting");
      painter.setAxisY("Northing");

      // The table name is matched ignoring case when storing results.
      if(tableName.equalsIgnoreCase("Shot")){m_shotTable = table; m_shotPaintable = painter;}
      if(tableName.equalsIgnoreCase("Receiver")){m_receiverTable = table; m_receiverPaintable = painter;}
      // Sets the title unless a branch above already did: with both tables stored it adds the
      // average, otherwise it shows the bare column name.
      if(init)
      {
        if(m_shotTable != null && m_receiverTable != null)
          m_plotWidget.setColorTitle(axisC + setAverageValueString(axisC));
        else
          m_plotWidget.setColorTitle(axisC);
      }
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Returns the project's geometry database. If that call throws, it reports and returns null, so
   * callers' own catch blocks then handle the failed call.
   */
  protected IDatabaseConnection database()
  {
    try{ return RefractionStaticsProject.singleton().geometryDatabase(); }
    catch(Exception ex){ ExceptionMonitor.add(ex); return null; }
  }
  
  /**
   * Rebuilds the colour and text combos from the Shot and Receiver column names, refreshes both
   * row tables and, when the polygon is valid, the polygon vertex table.
   */
  protected void reloadColumns()
  {
    try
    {
      m_cCombo.removeAllItems();
      // Receiver columns go in first; a shot column is added only if no name already present
      // matches it ignoring case. For example, receiver [Easting, Elevation] and shot [Depth,
      // EASTING] give [Depth, Easting, Elevation] after sorting.
      ArrayList<String> unionColList = new ArrayList();

      m_recColList = database().listOfColumnNames("Receiver");
      m_shotColList = database().listOfColumnNames("Shot");
      for(String s: m_recColList) unionColList.add(s);
      for(String s: m_shotColList)
      {
        boolean ok = false;
        for(String s2: unionColList) ok = ok || s2.equalsIgnoreCase(s);
        if(!ok) unionColList.add(s);
      }
      // Collections.sort uses String natural order, which is case-sensitive, so uppercase initials
      // sort before lowercase.
      Collections.sort(unionColList);
      m_cCombo.setStringArray(unionColList);
      
      // "None" goes in only after the colour combo is set, so it appears only in the text combo,
      // at index 0.
      unionColList.add(0, "None"); // add 'None' to the text combo box
      m_textCombo.setStringArray(unionColList);
      
      // Row models are rebuilt over the project's current shot and receiver tables.
      m_shotRowModel = new Table_RowModel(RefractionStaticsProject.singleton().shotTable());
      m_shotRowTable.setModel(m_shotRowModel);
      m_recRowModel = new Table_RowModel(RefractionStaticsProject.singleton().receiverTable());
      m_recRowTable.setModel(m_recRowModel);
      
      // With an invalid polygon the previous table model stays in place.
      Java2D_Polygon polygon = RefractionStaticsProject.singleton().polygon();
      if(polygon.valid())
      {
        Table_Memory polyTable = new Table_Memory();
        int indexX = polyTable.column_append("X", DataType.Double);
        int indexY = polyTable.column_append("Y", DataType.Double);
        for(int n=0;n<polygon.X.length; n++)
        {
          polyTable.row_increment();
          polyTable.putDouble(n, indexX, polygon.X[n]);
          polyTable.putDouble(n, indexY, polygon.Y[n]);
        }
        Table_SimpleModel polyModel = new Table_SimpleModel(polyTable);
        m_polygonTable.setModel(polyModel);
      }
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  /**
   * Reacts to the colour, text and smoothing combos and the mouse-mode combo; errors go to
   * ExceptionMonitor.
   */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      // Any change to colour, text or smoothing rebuilds the whole plot.
      if(e.getSource() == m_cCombo || e.getSource() == m_textCombo || e.getSource() == m_cmbSmoothRadius) reloadPlot();
      // A mode change hides both ensemble overlays, repaints, and installs the consumers for the
      // new mode.
      if(e.getSource() == m_mouseCombo)
      {
        m_paintableShot.PaintOK = false;
        m_paintableRec.PaintOK = false;
        m_plotWidget.mainWidget().repaint();
        reloadMouse();
      }
    }
    catch(Exception error){ExceptionMonitor.add(error);}
  }

  /**
   * Replaces the project polygon with vertices read from a chosen text file, one vertex per line
   * with X and Y as the first two tokens. It then saves the polygon and broadcasts
   * ProjectPolygonModified, which also redraws this map through handleMessenger.
   */
  protected void importPolygon()
  {
    try
    {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      String fileName = Tools_Chooser.getFileName();
      // An empty file name from the chooser leaves the polygon unchanged.
      if(fileName.isEmpty()) return;
      File polyfile = new File(fileName);
      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      ArrayList<String> tokens;
      // The polygon is cleared before parsing. If a line fails to parse, the exception is reported
      // and the cleared polygon is neither saved nor broadcast.
      project.polygon().clear();

      // Points go into 10000-slot buffers and are then copied into arrays sized to the count read.
      double[] arrx=new double[10000];
      double[] arry=new double[10000];
      int num = 0;

      while(line != null)
      {
        tokens = Tools_Strings.tokenizer(line);
        arrx[num] = Double.parseDouble(tokens.get(0));
        arry[num] = Double.parseDouble(tokens.get(1));
        num += 1;
        line = br.readLine();
      }

      // New arrays sized to the count replace the polygon's coordinates. For example, three lines
      // give three-element X and Y arrays.
      project.polygon().X = new double[num];
      project.polygon().Y = new double[num];
      for(int n=0; n<num; n++)
      {
        project.polygon().X[n] = arrx[n];
        project.polygon().Y[n] = arry[n];
      }
      
      // The polygon is saved before the broadcast, so listeners that reload see the stored
      // version.
      project.savePolygon();
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
    }
    catch(Exception error){ExceptionMonitor.add(error);}
  }
  

  //===================================================================================
  //===================================================================================
  //===================================================================================
  // ActionListener Interface

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Every action first syncs the grid controls with m_chkGrid, then dispatches by source. Each
    // branch returns, except export, which is the last check.
    try
    {
      // Runs for every action, not only for m_chkGrid, so these enable states always follow the
      // box.
      m_cmbSmoothRadius.setEnabled(m_chkGrid.isSelected());
      m_chkGridUseShots.setEnabled(m_chkGrid.isSelected());
      m_chkGridUseRecs.setEnabled(m_chkGrid.isSelected());
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      // Clearing, saving and broadcasting match importPolygon's ending, and the broadcast redraws
      // this map.
      if(m_killPolygonButton == e.getSource())
      {
        project.polygon().clear(); 
        project.savePolygon();
        Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
        return;
      }
      // The import, clear-overlay and reload-columns buttons each hand off to their own method and
      // stop.
      if(m_importPolygonButton == e.getSource()){importPolygon(); return;}
      if(e.getSource() == m_btnClearSelected){clearSelected(); return;}
      if(e.getSource() == m_reloadColumnsButton){reloadColumns(); return;}
      if(e.getSource() == m_chkDrawMoves || 
         e.getSource() == m_chkDrawError ||           
         e.getSource() == m_reloadPlotButton || 
         e.getSource() == m_chkDrawBranch ||
         e.getSource() == m_chkGrid ||
         e.getSource() == m_chkGridUseShots ||
         e.getSource() == m_chkGridUseRecs
         )
      {
        // Ensemble overlays are hidden before any overlay switch, grid setting or reload button
        // rebuilds the plot.
        m_paintableShot.PaintOK = false;
        m_paintableRec.PaintOK = false;
        reloadPlot();
        return;
      }
      // Writes the project polygon through its own writeToXML.
      if(e.getSource() == m_exportPolygonButton)
      {
        RefractionStaticsProject.singleton().polygon().writeToXML();
      }
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  /**
   * Prints "inside" to standard output when the last left-click position lies within the project
   * polygon.
   */
  protected void testPolygon()
  {
    try
    {
      Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
      double x = m_leftClickUEC.WorldX;
      double y = m_leftClickUEC.WorldY;
      if(p.contains(x, y)) System.out.println("inside");
    }
    catch(Exception ex) {ExceptionMonitor.add(ex);}
  }
  
  /**
   * Runs on each mouse move. It shows truncated world coordinates with inline and crossline, then
   * applies the hover behaviour chosen by the radio buttons. For example, X=1234.7 and Y=98.2 show
   * as "X=1234  Y=98".
   */
  protected void handleMouseMoveUEC()
  {
    try
    {
      Grid3D_Conversion grid = RefractionStaticsProject.singleton().getGrid3D_Conversion();
      // The inner try keeps a failed grid conversion from stopping the hover selection below.
      try
      {
        grid.setWorldLocation(m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
        String s = String.format("X=%d  Y=%d     I=%d  C=%d",
            (int)m_mouseMoveUEC.WorldX,
            (int)m_mouseMoveUEC.WorldY,
            grid.Inline,
            grid.Crossline);
        m_infoLabel.setText(s);
      }catch(Exception err){err.printStackTrace();}
      
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      // Shot or receiver hover delegates selection to the project and stops there.
      if(m_radioSelectShotMouseMove.isSelected())
      {
        project.selectShotOnMouseMove(this, m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
        return;
      }
      else if(m_radioSelectReceiverMouseMove.isSelected())
      {
        project.selectReceiverOnMouseMove(this, m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
        return;
      }
      else
      {
        // "Select nothing" mode updates only the local views: the nearest shot and receiver rows,
        // then the nearest imported row.
        int nearestIndex;
        
        // Row selection changes only when the table reports that the nearest point changed, not on
        // every pixel of movement.
        if(m_shotTable != null && m_shotRowModel != null)
        {
          project.shotTable().selectNearestSpatialPoint_MouseMove(m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
          if(project.shotTable().MouseMoveChanged) m_shotRowModel.setSelectedRow(project.shotTable().MouseMoveRow);
        }
        
        if(m_receiverTable != null && m_recRowModel != null)
        {
          project.receiverTable().selectNearestSpatialPoint_MouseMove(m_mouseMoveUEC.WorldX, m_mouseMoveUEC.WorldY);
          if(project.receiverTable().MouseMoveChanged) m_recRowModel.setSelectedRow(project.receiverTable().MouseMoveRow);;
        }
        
        // The imported lookup uses pixel coordinates, while the tables above use world
        // coordinates.
        if(m_textTablePO == null) return;
        nearestIndex = m_textTablePO.getNearestIndex(m_mouseMoveUEC.PixelX, m_mouseMoveUEC.PixelY);
        // The imported-row table is rebuilt only when the nearest row differs from the last one
        // shown.
        if(nearestIndex != m_currentTableIndex)
        {
          m_currentTableIndex = nearestIndex;
          m_textTablePO.selectRow(m_currentTableIndex);
          Table_Abstract table = m_textTablePO.getSelectedRowTable();
          m_selTable.setModel(new Table_SimpleModel(table));
        }
      }
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  //===================================================================================
  //===================================================================================
  //===================================================================================
  // Java2D listener interface

  @Override public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted)
  {
    // After each paint of the main plot, the histogram gets the plot's current colour array
    // wrapper.
    try
    {
      if(widget == m_plotWidget.mainWidget()) m_colorHistogram.setColorArrayWrapper(m_plotWidget.getColorArrayWrapper());
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }

  //===================================================================================
  //===================================================================================
  //===================================================================================
  // generic listener interface

  @Override
  public void handleGenericObjectListener(Object sender, Object data)
  {
    // Dispatches by sender. Option and sub-widget changes reload the plot. The polygon, move, line
    // and click consumers each get their own handling below; errors are reported.
    try
    {
      // Fold map, imported data and both element option widgets reload the plot and stop.
      if(sender == m_foldWidget){reloadPlot(); return;}
      if(sender == m_importWidget){reloadPlot(); return;}
      if(sender == m_shotOptions){reloadPlot(); return;}
      if(sender == m_receiverOptions){reloadPlot(); return;}
      // A finished polygon replaces the project polygon, is saved, and is broadcast with the
      // consumer as sender.
      if(sender == m_polygonUEC)
      {
        // Ignored while dragging or before finishing, so only the completed outline is stored.
        if(m_polygonUEC.Dragging) return;
        if(m_polygonUEC.Finished == false) return;
        int num = m_polygonUEC.numPoints();
        // Fewer than three corners cannot enclose an area, so such input is dropped.
        if(m_polygonUEC.numPoints() < 3) return;
        
        // New arrays sized to the point count replace the polygon's coordinates.
        Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();        
        p.X = new double[num];
        p.Y = new double[num];

        for(int n=0; n<num; n++) {p.X[n] = m_polygonUEC.getX(n); p.Y[n] = m_polygonUEC.getY(n);}
        RefractionStaticsProject.singleton().savePolygon();
        Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
      }
      // Mouse moves go to handleMouseMoveUEC.
      if(sender == m_mouseMoveUEC)
      {
        handleMouseMoveUEC();
        return;
      }
      // The line consumer reports the dragged distance and azimuth.
      if(sender == m_lineUEC)
      {
        int off = (int)m_lineUEC.Offset;
        // Azimuth is converted from radians to degrees. For example, PI/2 gives 90, and an offset
        // of 250.8 shows as 250.
        double az =  m_lineUEC.Azimuth*180/Math.PI;
        // While dragging, the label shows distance and azimuth. On release, the label is cleared
        // and the plot repainted, and a TinyLine stops there.
        if(m_lineUEC.Dragging)
        {
          String s = "Distance: " + Integer.toString(off) + " Azimuth: " + Tools_Strings.getString(az, 2);
          m_infoLabel.setText(s);
          return;
        }
        else
        {
          m_infoLabel.setText("");
          m_plotWidget.mainWidget().repaint();
          // A TinyLine release ends here after the clear and repaint.
          if(m_lineUEC.TinyLine) return;
        }
      }
      // Left click: Midpoint mode picks a 2D bin or 3D inline and crossline from the project grid,
      // and Receiver or Shot mode picks the nearest point. CTRL broadcasts the pick, SHIFT only
      // prints "SHIFT", and a plain click loads it here.
      if(sender == m_leftClickUEC)
      {
        double x = m_leftClickUEC.WorldX;
        double y = m_leftClickUEC.WorldY;

        // In a 2D project the click maps to one bin number through the project's 2D grid
        // conversion.
        if(m_mouseMode == MouseMode.Midpoint && RefractionStaticsProject.singleton().dim2D())
        {
          IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
          int bin = grid2D.getBin(x, y);
          // CTRL sends the pick through Messenger; otherwise only this map loads it.
          if(m_leftClickUEC.ControlDown)
            Messenger.broadcastBin2DSelected(this, bin);
          else
            loadBin2D(bin);
        }

        // In a 3D project the click maps to inline and crossline through the 3D grid conversion.
        if(m_mouseMode == MouseMode.Midpoint && RefractionStaticsProject.singleton().dim3D())
        {
          Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
          grid3D.setWorldLocation(x, y);
          int inline = grid3D.Inline;
          int crossline = grid3D.Crossline;
          if(m_leftClickUEC.ControlDown)
            Messenger.broadcastBin3DSelected(this, inline, crossline);
          else
            loadBin3D(inline, crossline);
        }
        
        // Only runs after reloadTable has stored the receiver table, so a hidden receiver table
        // never takes clicks.
        if(m_receiverTable != null && m_mouseMode == MouseMode.Receiver)
        {
          // When no nearest point is found, the overlay ensemble is emptied.
          if(m_receiverTable.selectNearestSpatialPoint(x, y))
          {
            if(m_leftClickUEC.ControlDown)
              Messenger.broadcastReceiverSelected(this, m_receiverTable.SelectedID);
            else if(m_leftClickUEC.ShiftDown)
              System.out.println("SHIFT");
            else
              loadReceiver(m_receiverTable.SelectedID);
          }
          else
          {
            clearSelected();
          }
        }           
        // Shot clicks follow the same rules as receiver clicks.
        if(m_shotTable != null && m_mouseMode == MouseMode.Shot)
        {
          if(m_shotTable.selectNearestSpatialPoint(x, y))
          {
            if(m_leftClickUEC.ControlDown)
              Messenger.broadcastShotSelected(this, m_shotTable.SelectedID);
            else if(m_leftClickUEC.ShiftDown)
              System.out.println("SHIFT");
            else
              loadShot(m_shotTable.SelectedID);
          }
          else
          {
            clearSelected();
          }              
        }
        // A click ends handling for this event here.
        return;
      }
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Refills the shared ensemble with the traces of one 2D bin, turns both overlays on, refreshes
   * their status and repaints.
   */
  protected void loadBin2D(int bin)
  {
    try
    {
      // Old traces are cleared first, so the overlay shows only the new selection.
      m_ensemble.clearTraces(false);
      
        RefractionStaticsProject.singleton().ensemble_Bin2D(m_ensemble, bin, 0, false);
      
      // PaintOK goes back to true here after a mode change or plot reload set it false, and
      // checkStatus runs after the ensemble is filled.
      m_paintableShot.PaintOK = true;
      m_paintableRec.PaintOK = true;
      m_paintableRec.checkStatus();
      m_paintableShot.checkStatus();
      m_plotWidget.mainWidget().repaint();
      prepErrorWidget();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Same sequence as loadBin2D, for one 3D bin given by inline and crossline.
   */
  protected void loadBin3D(int inline, int crossline)
  {
    try
    {
      m_ensemble.clearTraces(false);
      
        RefractionStaticsProject.singleton().ensemble_Bin3D(m_ensemble, inline, crossline, 0, false);
      
      m_paintableShot.PaintOK = true;
      m_paintableRec.PaintOK = true;
      m_paintableRec.checkStatus();
      m_paintableShot.checkStatus();
      m_plotWidget.mainWidget().repaint();
      prepErrorWidget();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Same sequence as loadBin2D, for the traces of one receiver ID.
   */
  protected void loadReceiver(int recID)
  {
    try
    {
      m_ensemble.clearTraces(false);
      
        RefractionStaticsProject.singleton().ensemble_Receiver(m_ensemble, recID, false);
      
      m_paintableShot.PaintOK = true;
      m_paintableRec.PaintOK = true;
      m_paintableRec.checkStatus();
      m_paintableShot.checkStatus();
      m_plotWidget.mainWidget().repaint();
      prepErrorWidget();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Same sequence as loadBin2D, for the traces of one shot ID.
   */
  protected void loadShot(int shotID)
  {
    try
    {
      m_ensemble.clearTraces(false);
      
        RefractionStaticsProject.singleton().ensemble_Shot(m_ensemble, shotID, false);
      
      m_paintableShot.PaintOK = true;
      m_paintableRec.PaintOK = true;
      m_paintableRec.checkStatus();
      m_paintableShot.checkStatus();
      m_plotWidget.mainWidget().repaint();
      prepErrorWidget();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  protected void prepErrorWidget()
  {
  }
  
  /**
   * Empties the ensemble but leaves both overlays enabled, so they repaint with nothing selected.
   */
  protected void clearSelected()
  {
    try
    {
      m_ensemble.clearTraces(false);
      // Both overlays stay enabled, unlike a mode change, which sets PaintOK false.
      m_paintableShot.PaintOK = true;
      m_paintableRec.PaintOK = true;
      m_paintableRec.checkStatus();
      m_paintableShot.checkStatus();
      m_plotWidget.mainWidget().repaint();
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}
  }
  
  /**
   * Returns "   (AVG = n)" with the project-wide average of the column truncated to an int.
   * Returns "" for an empty name, an identifier or flag column, a column in neither loaded table,
   * or any exception. For example, a Double average of -3.7 gives "   (AVG = -3)".
   */
  protected String setAverageValueString(String field)
  {
    try
    {
      // These identifier and flag columns get no average.
      if(field.length() == 0) return "";
      if        (field.equalsIgnoreCase("ShotID") ||
          field.equalsIgnoreCase("ReceiverID") ||
          field.equalsIgnoreCase("LineNumber") ||
          field.equalsIgnoreCase("PointNumber") ||
          field.equalsIgnoreCase("FFID") ||
          field.equalsIgnoreCase("Killed") ||
          field.equalsIgnoreCase("Polarity") ||
          field.equalsIgnoreCase("PointIndex") ||
          field.equalsIgnoreCase("Flag")) return "";
      int value=0;
      double avg;
      float favg;
      int iavg;
      int index;
      // The shot table is checked first; the receiver table is consulted only when the shot table
      // lacks the column.
      if(m_shotTable.column_exists(field)) 
      {
        index=m_shotTable.column_indexOfColumn(field);
        if(m_shotTable.column_type(index) == DataType.Double)
        {
          avg = RefractionStaticsProject.singleton().findAverageValue_Double(field);
          value = (int)avg;
        }
        if(m_shotTable.column_type(index) == DataType.Float)
        {
          favg = RefractionStaticsProject.singleton().findAverageValue_Float(field);
          value = (int)favg;
        }
        if(m_shotTable.column_type(index) == DataType.Int)
        {
          iavg = RefractionStaticsProject.singleton().findAverageValue_Int(field);
          value = iavg;
        }
      }
      else if(m_receiverTable.column_exists(field)) 
      {
        // The column type picks which project average finder runs; a type other than Double, Float
        // or Int leaves the value at 0.
        index=m_receiverTable.column_indexOfColumn(field);      
        if(m_receiverTable.column_type(index) == DataType.Double)
        {
          avg = RefractionStaticsProject.singleton().findAverageValue_Double(field);
          value = (int)avg;
        }
        if(m_receiverTable.column_type(index) == DataType.Float)
        {
          favg = RefractionStaticsProject.singleton().findAverageValue_Float(field);
          value = (int)favg;
        }
        if(m_receiverTable.column_type(index) == DataType.Int)
        {
          iavg = RefractionStaticsProject.singleton().findAverageValue_Int(field);
          value = iavg;
        }
      }
      else
      {
        return "";
      }
      // The leading spaces separate the average from the column name it is appended to.
      String display = "   (AVG = " + Integer.toString(value) + ")";
      return display;
    }
    catch(Exception ex){ExceptionMonitor.add(ex); return "";}
  }

}
