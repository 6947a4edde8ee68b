/*
 * Shows shot, receiver and CMP positions from the project geometry database as a scatter map, and
 * turns mouse actions on that map into selection, drag and polygon events. setPickPlane sets the
 * mode. It rebuilds the mouse-mode choices and the colour-column list, then calls reloadPlot,
 * which rebuilds the paintable list, and reloadMouse, which installs the event consumer that fits
 * the current plane and mouse mode. Clicks, drags and polygon edits come back through
 * handleGenericObjectListener, which tells the registered listeners or broadcasts through
 * Messenger. Geometry and polygon messages from Messenger trigger a plot reload.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableObjectData;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_DragFixedLine;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Selector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class PickerBasemapWidget extends LinearLayoutWidget implements
  ActionListener, GenericObjectListener.Listener, ItemListener,
  Messenger.Listener {

  // //////////////////////////////////////////////////////////////////////////
  // /////////// Listener 
  // //////////////////////////////////////////////////////////////////////////
  
  public interface Listener {
    /**
     * Sent after a left click in Sparse mode with the shared sparse ensemble, once it has been
     * filled, prepared and run through the input processor.
     */
    void handleBasemap_SparseCMPSelected(Ensemble ens);

    void handleBasemap_Bin2DSelected(int bin);

    void handleBasemap_Bin3DSelected(int inline, int crossline);

    void handleBasemap_ShotSelected(int id);

    /**
     * Used when the selector reports a non-negative plot index together with the shot ID.
     */
    void handleBasemap_ShotSelected(int id, int index);
    
    /**
     * Sent repeatedly while a shot drag is in progress, with the current end point of the drag
     * line in world coordinates.
     */
    void handleBasemap_ShotDrag(double wx, double wy);

    /**
     * Sent once when the drag is released, after the mouse mode has been reset to its first entry.
     */
    void handleBasemap_ShotDragFinish(double wx, double wy);

    void handleBasemap_ReceiverSelected(int id);

    void handleBasemap_ReceiverDrag(double wx, double wy);

    void handleBasemap_ReceiverDragFinish(double wx, double wy);
  }

  // //////////////////////////////////////////////////////////////////////////
  // /////////// Members
  // //////////////////////////////////////////////////////////////////////////
  
  protected JButton m_reloadButton;

  /**
   * Listeners are held weakly, so the widget does not keep them alive; cleared entries stay in the
   * list and are skipped on each notification.
   */
  protected ArrayList<WeakReference<Listener>> m_listeners= new ArrayList<WeakReference<Listener>>();

  protected Java2D_SimpleComposite m_widget;
  
  /**
   * Starts as Shot; setPickPlane changes it and rebuilds the combo, plot and mouse handling to
   * match.
   */
  protected PickPlaneEnum m_pickPlane = PickPlaneEnum.Shot;
  
  protected JButton m_reloadComboButton;
  
  /**
   * Lists the columns that can drive point colour; reloadCombo fills it from the database for the
   * current pick plane.
   */
  protected ComboStringListWrapper m_cCombo = new ComboStringListWrapper("Elevation");
  
  /**
   * Null means no column list could be loaded; reloadPlot then colours by "Elevation" and the
   * colour combo stays disabled.
   */
  protected ArrayList<String> m_colList = null;
  
  protected JCheckBox m_chkDrawOverlay = new JCheckBox("Overlay");

  protected JCheckBox m_chkDrawOther = new JCheckBox("Rec");
  
  protected JCheckBox m_chkDrawMove = new JCheckBox("Moved");
  
  protected JCheckBox m_chkDrawErr = new JCheckBox("Error");
  
  /**
   * Passed to the selector consumer as its MultiSelect flag each time reloadMouse runs.
   */
  protected JCheckBox m_chkMultiSelect = new JCheckBox(
    "Show popup list of nearby shots/receivers");
  
  /**
   * Index 0 is select and index 1 is polygon definition; index 2 exists only for Shot and Receiver
   * planes and means drag.
   */
  protected JComboBox<String> m_mouseModeCombo= new JComboBox<String>();

  /**
   * While true, mouse-mode combo item events are ignored. It starts true, so combo changes take no
   * effect until the first setPickPlane call clears it.
   */
  protected boolean m_ignoreCombo = true;
  
  protected JButton m_killPolygonButton;
  
  /**
   * Rebuilt on each reloadPlot; stays null when the current plane does not draw shots. Shot
   * selection and left clicks read it.
   */
  protected Java2D_Paintable_Table m_shotPaintable = null;
  
  protected Java2D_Paintable_Table m_receiverPaintable = null;
  
  protected boolean m_mapView = false;
  
  /**
   * Event consumers are created lazily in reloadMouse and reused afterwards; only the list of
   * active consumers is rebuilt.
   */
  protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
  
  protected Java2D_UserEventConsumer_Selector m_selectorUEC;
  
  protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEC;
  
  protected Java2D_UserEventConsumer_DragFixedLine m_dragUEC;

  protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = null;
  
  /**
   * Always added last by reloadPlot; it holds the ensemble, mouse IDs and pick plane used for the
   * overlay drawing.
   */
  protected Java2D_Paintable_EnsembleOverlay m_overlay = new Java2D_Paintable_EnsembleOverlay();
  
  /**
   * One ensemble object is reused for every sparse CMP click, so listeners receive the same
   * instance each time with new contents.
   */
  protected Ensemble m_sparseEnsemble = new Ensemble();

  public Ensemble sparseEnsemble() {
    return m_sparseEnsemble;
  }

  // //////////////////////////////////////////////////////////////////////////
  // /////////// Construction
  // //////////////////////////////////////////////////////////////////////////

  public PickerBasemapWidget(Listener listener) {
    // Builds the controls in this order: the checkbox row and reload buttons, the colour combo,
    // the polygon button and mouse-mode combo, then the multi-select box and the plot. It then
    // loads the combo, plot and mouse handlers, and registers with Messenger last.
    super(LinearLayoutWidget.Direction.Vertical, 0, null);
    try {
      // The listener is wrapped without a null check, unlike addListener; a null listener only
      // yields an entry that notification loops skip.
      m_listeners.add(new WeakReference<Listener>(listener));

      LinearLayoutWidget chks = LinearLayoutWidget.horz(0, null);
      chks.addComponent(m_chkDrawOverlay, 0);
      chks.addComponent(m_chkDrawOther, 0);
      chks.addComponent(m_chkDrawErr, 0);
      // Only the last checkbox gets the weight of 10, so it takes any spare width in the row.
      chks.addComponent(m_chkDrawMove, 10);
      
      m_chkDrawErr.setSelected(true);
      m_chkDrawErr.addActionListener(this);
      
      m_chkDrawOverlay.setSelected(true);
      m_chkDrawOverlay.addActionListener(this);
      
      m_chkDrawOther.setSelected(true);
      m_chkDrawOther.addActionListener(this);
      
      m_chkDrawMove.setSelected(true);
      m_chkDrawMove.addActionListener(this);
      
      GridLayoutWidget grid= createGridLayoutWidget(0, 0);
      int row = 0;
      // The grid has three rows: reload plot with checkboxes, reload combo with colour column,
      // clear polygon with mouse mode.
      m_reloadButton = grid.createButton("Reload plot", this, row, 0);
      grid.addComponent(chks, row, 1, 0.0, 0.0);
      
      row++;
      m_reloadComboButton = grid.createButton("Reload", this, row, 0);
      grid.addComponent(m_cCombo, row, 1, 0.0, 10.0, 1, 2);
      m_cCombo.listener().addListener(this);

      row++;
      m_killPolygonButton = grid.createButton("Clear polygon", this, row, 0);
      grid.addComponent(m_mouseModeCombo, row, 1, 0.0, 10.0, 1, 2);
      row++;
      m_mouseModeCombo.addItem("Select");
      m_mouseModeCombo.addItem("Define the polygon");
      m_mouseModeCombo.setSelectedIndex(0);
      // The listener is added after the initial selection, so setting index 0 here does not fire
      // itemStateChanged.
      m_mouseModeCombo.addItemListener(this);
      
      m_widget= new Java2D_SimpleComposite(true);
      m_widget.setAxesVisible(false, false);
      m_widget.setScrollVisible(true, true);

      m_chkMultiSelect.setSelected(false);
      m_chkMultiSelect.addActionListener(this);
      addComponent(m_chkMultiSelect, 0);
      
      // Shrinks the fonts of the controls added so far by two points before the plot widget is
      // added.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

      addComponent(m_widget, 10);
      // reloadCombo must come first because reloadPlot reads the selected colour column;
      // reloadMouse then needs the paintables that reloadPlot created.
      reloadCombo();
      reloadPlot(true);
      reloadMouse();
      Messenger.singleton().addListener(this);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  

  /**
   * Stores the key consumer and reinstalls the mouse handlers, since reloadMouse clears the
   * consumer list and only re-adds the key consumer from this field.
   */
  public void setKeyPressedUEC(Java2D_UserEventConsumer_KeyPressed uec) {
    try {
      m_keyUEC = uec;
      reloadMouse();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Only sets the overlay flag; the map is not repainted here, so the change shows on the next
   * repaint.
   */
  public void drawBFD(boolean draw) {
    try {
      m_overlay.DrawMassiveDot = draw;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void handleMessenger(Messenger.Message message, Object sender, Object data) {
    try {
      // Reloads while keeping the current zoom when the polygon, project version, shot or receiver
      // geometry changes, or when a shot or receiver is killed. This includes the polygon
      // broadcasts this widget sends itself.
      boolean needReloadPlot = message == Messenger.Message.ProjectPolygonModified || message == Messenger.Message.ProjectVersionChanged || message == Messenger.Message.ReceiverGeometryChanged || message == Messenger.Message.ShotGeometryChanged || message == Messenger.Message.ShotKilled || message == Messenger.Message.ReceiverKilled;
      if (needReloadPlot)
        reloadPlot(false);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void lockCurrentViewport() {
    try {
      widget().lockCurrentViewport();
    } catch (Exception e) {
      
    }
  }

  public void unlockCurrentViewport() {
    try {
      widget().unlockCurrentViewport();
    } catch (Exception e) {
      
    }
  }

  public void addListener(Listener listener) {
    try {
      // Null listeners are ignored, and duplicates are not checked, so a listener added twice is
      // notified twice.
      if (listener != null) m_listeners.add(new WeakReference<Listener>(listener));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  protected IDatabaseConnection database() {
    try {
      return RefractionStaticsProject.singleton().geometryDatabase();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }
  
  /**
   * Builds a table paintable from a query on tableName, excluding killed rows. The ID column name
   * is tableName plus "ID", for example "ShotID". With a colour column it draws coloured filled
   * squares, and may add error and move vectors. Without one it draws light-grey plus signs for
   * context. On any failure it returns null after reporting the exception.
   */
  protected Java2D_Paintable_Table createPT(String tableName, String colX, String colY, String colC) {
    try {
      Java2D_Paintable_Table painter = new Java2D_Paintable_Table();

      String colID = tableName + "ID";
      
      painter.setDefaultWorldSize();
      painter.DrawErrorVectors = false;
      
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      
      boolean hasError = false;
      // Error vectors need the GeomErr_Dist column, checked only on the Shot or Receiver table;
      // any other table name leaves hasError false.
      if (tableName.equalsIgnoreCase("Shot")) hasError = p.shotTable().column_exists("GeomErr_Dist");
      if (tableName.equalsIgnoreCase("Receiver")) hasError = p.receiverTable().column_exists("GeomErr_Dist");
      
      // if colC == null then user does not care about color
      if (colC != null) {
        painter.DrawErrorVectors = hasError && m_chkDrawErr.isSelected();
        
        String query = "";
        // The query includes the error distance and azimuth columns only when error vectors will
        // be drawn. In both forms InitialEasting and InitialNorthing come before the axis, colour
        // and ID columns.
        if (painter.DrawErrorVectors) {
          query = String.format("SELECT  %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE KILLED = FALSE", "InitialEasting", "InitialNorthing", "GeomErr_Dist", "GeomErr_Az", colX, colY, colC, colID, tableName);
        } else {
          query = String.format("SELECT  %s, %s, %s, %s, %s, %s FROM %s WHERE KILLED = FALSE", "InitialEasting", "InitialNorthing", colX, colY, colC, colID, tableName);
        }
        
        // Row count is capped by Pecos.MaxQueryRowCount; if database() returned null this throws
        // and the method returns null.
        Table_Abstract table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        
        painter.setAxisC(colC);
        painter.UseColorScale = true;
        painter.Symbol = Java2D_PointSymbol.FilledSquare;
        
        painter.DrawMoveVectors = m_chkDrawMove.isSelected();
        
      } else {
        
        // The uncoloured form fetches only the axis and ID columns, without the initial positions.
        String query = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", colX, colY, colID, tableName);
        Table_Abstract table = database().extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        painter.setTable(table);
        
        painter.UseColorScale = false;
        painter.FixedColor = Color.LIGHT_GRAY;
        painter.Symbol = Java2D_PointSymbol.Plus;
        painter.DrawMoveVectors = false;
      }
      painter.setAxisX(colX);
      painter.setAxisY(colY);
      
      return painter;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Stores the shot and receiver IDs in the overlay and repaints so the overlay can show them.
   */
  public void setMouseID(int shotID, int recID) {
    try {
      m_overlay.MouseReceiverID = recID;
      m_overlay.MouseShotID = shotID;
      m_widget.repaint();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void associatedEnsembleWidgetJustPainted(Ensemble ensemble) {
    try {
      // While a valid drag is in progress the overlay keeps its current ensemble, so repaints of
      // the ensemble view do not replace it mid-drag.
      if (m_dragUEC != null && m_dragUEC.Valid && m_dragUEC.Dragging) return;
      
      m_overlay.m_ensemble = ensemble;
      m_widget.repaint();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public Java2D_SimpleComposite widget() {
    return m_widget;
  }

  /**
   * Reloads the plot only when the selected colour column is a geometry-error column or a DTA_
   * column. Other selections are left as drawn. Does nothing when no column list is loaded.
   */
  public void reloadDelayTimePlot() {
    try {
      if (m_colList == null) return;
      
      String col = m_cCombo.getSelectedString();
      boolean ok = col.equalsIgnoreCase("GeomErr_Dist") || col.equalsIgnoreCase("GeomErr_Az") || col.startsWith("DTA_DelayTime_") || col.startsWith("DTA_");
      if (ok) reloadPlot(false);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Caller-supplied paintables added first on each reloadPlot; changes take effect only at the
   * next reload.
   */
  protected ArrayList<Java2D_PaintableObjectData> m_underlayList = new ArrayList<Java2D_PaintableObjectData>();
  
  public void clearUnderlayList() {
    m_underlayList.clear();
  }
  
  public void addUnderlay(Java2D_PaintableInterface p, int supplemental) {
    try {
      // Null paintables are dropped silently.
      if (p == null) return;
      
      Java2D_PaintableObjectData pod = new Java2D_PaintableObjectData();
      pod.Paintable = p;
      pod.Supplemental = supplemental;
      m_underlayList.add(pod);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void setForceDrawLines(boolean forceDrawLines) {
    try {
      m_overlay.ForceDrawLines = forceDrawLines;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Rebuilds the whole paintable list in this order: underlays, project polygon, shot and receiver
   * tables for the current plane, then the overlay. With unzoom false the viewport is locked first
   * so the rebuild keeps the current zoom. The unlock below runs in its own try, so it happens
   * even when the rebuild throws.
   */
  public void reloadPlot(boolean unzoom) {
    try {
      // Both mouse IDs are set to -9999 on every reload.
      m_overlay.MouseReceiverID = -9999;
      m_overlay.MouseShotID = -9999;
      
      if (!unzoom) widget().lockCurrentViewport();      
      
      Java2D_Widget w = m_widget.mainWidget();     
      w.clearPaintableList();
      
      for (Java2D_PaintableObjectData pod : m_underlayList)
        w.addPaintable(pod.Paintable, pod.Supplemental);
      
      // The axes are fixed to Easting and Northing, so m_mapView is always true here. That enables
      // the polygon, the context tables and the basemap transform.
      String colNameX = "Easting";
      String colNameY = "Northing";
      String colNameC = "Elevation";
      // The colour column comes from the combo only when a column list was loaded; otherwise it
      // stays "Elevation".
      if (m_colList != null) colNameC = m_cCombo.getSelectedString();

      m_overlay.ColumnX = colNameX;
      m_overlay.ColumnY = colNameY;
      
      m_mapView = colNameX.equalsIgnoreCase("Easting") && colNameY.equalsIgnoreCase("Northing");
      
      if (m_mapView) {
        Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();
        // The polygon is drawn only once it reports valid, for example after a polygon with at
        // least three points has been saved.
        if (poly.valid()) w.addPaintable(poly, -9999);
      }
      
      // Both paintables are cleared first so that the table fields match only what this reload
      // added. For example, in Bin mode the receiver and shot tables are both replaced; in Offset
      // mode the same happens.
      m_receiverPaintable = null;
      m_shotPaintable = null;
      
      // Sparse mode draws both tables uncoloured and adds the sparse CMP locations only when the
      // manager holds at least one gather.
      if (m_pickPlane == PickPlaneEnum.Sparse) {
        m_shotPaintable = createPT("Shot", colNameX, colNameY, null);
        w.addPaintable(m_shotPaintable, -9999);
        
        m_receiverPaintable = createPT("Receiver", colNameX, colNameY, null);
        w.addPaintable(m_receiverPaintable, -9999);
        
        SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
        
        if (sparse.size() > 0) {
          Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray(sparse);
          w.addPaintable(pa, -9999);
        }
      }

      if (m_pickPlane == PickPlaneEnum.Bin) {
        m_shotPaintable = createPT("Shot", colNameX, colNameY, colNameC);
        w.addPaintable(m_shotPaintable, -9999);
        
        m_receiverPaintable = createPT("Receiver", colNameX, colNameY, colNameC);
        w.addPaintable(m_receiverPaintable, -9999);
      }
      
      if (m_pickPlane == PickPlaneEnum.Shot) {
        // In Shot mode the receivers are an optional grey backdrop controlled by the Rec checkbox;
        // the shots are coloured by the selected column.
        if (m_mapView && m_chkDrawOther.isSelected()) {
          m_receiverPaintable = createPT("Receiver", colNameX, colNameY, null);
          w.addPaintable(m_receiverPaintable, -9999);
        }

        m_shotPaintable = createPT("Shot", colNameX, colNameY, colNameC);
        w.addPaintable(m_shotPaintable, -9999);
      }

      if (m_pickPlane == PickPlaneEnum.Receiver) {
       
        if (m_mapView && m_chkDrawOther.isSelected()) {
          m_shotPaintable = createPT("Shot", colNameX, colNameY, null);
          w.addPaintable(m_shotPaintable, -9999);
        }
        
        m_receiverPaintable = createPT("Receiver", colNameX, colNameY, colNameC);
        w.addPaintable(m_receiverPaintable, -9999);
      }
      
      if (m_pickPlane == PickPlaneEnum.Offset) {
        m_shotPaintable = createPT("Shot", colNameX, colNameY, colNameC);
        w.addPaintable(m_shotPaintable, -9999);
        
        m_receiverPaintable = createPT("Receiver", colNameX, colNameY, colNameC);
        w.addPaintable(m_receiverPaintable, -9999);      
      }

      m_overlay.PickPlane = m_pickPlane;
      // The overlay is added last and the pick plane is copied into it before adding.
      w.addPaintable(m_overlay, -9999);
      
      if (m_mapView)
        w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
      else
        w.transform().setTechnique(Java2D_Transform.Technique.Normal);
      
      m_widget.setHorizontalTitle(colNameX);
      m_widget.setVerticalTitle(colNameY);
      m_widget.setColorTitle(colNameC);
      
      // Rebuilds the mouse consumers last, because the selector must point at the paintable tables
      // this reload just created.
      w.mooz();
      reloadMouse();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    
    try {
      widget().unlockCurrentViewport();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Clears all event consumers, then adds the zoomer and the optional key consumer, and finally at
   * most one mode consumer chosen by the mouse-mode combo index and the pick plane. Offset in
   * select mode gets no mode consumer. The drag, selector and left-click consumers are created
   * once and reused.
   */
  protected void reloadMouse() {
    try {
      Java2D_Widget w = m_widget.mainWidget();
      w.clearEventConsumerList();
      w.addZoomer();
      
      if (m_keyUEC != null) w.addEventConsumer(m_keyUEC);
      
      if (m_dragUEC == null) {
        m_dragUEC= new Java2D_UserEventConsumer_DragFixedLine();
        m_dragUEC.addListener(this);
      }
      
      if (m_selectorUEC == null) {
        m_selectorUEC = new Java2D_UserEventConsumer_Selector(w);
        m_selectorUEC.addListener(this);
      }
      // The multi-select flag is refreshed on every call, which is how the checkbox takes effect.
      m_selectorUEC.MultiSelect = m_chkMultiSelect.isSelected();
      
      if (m_leftClickUEC == null) {
        m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
        m_leftClickUEC.addListener(this);
      }
      
      // drag mode
      if (m_mouseModeCombo.getSelectedIndex() == 2) {
        m_dragUEC.Valid = false;
        if (m_pickPlane == PickPlaneEnum.Shot) m_dragUEC.setEnsemble(m_overlay.m_ensemble, "Shot");
        if (m_pickPlane == PickPlaneEnum.Receiver) m_dragUEC.setEnsemble(m_overlay.m_ensemble, "Receiver");
        
        if (m_dragUEC.Valid) w.addEventConsumer(m_dragUEC);
        else System.err.println("reloadMouse: m_dragUEC.Valid = false;");
        return;
      }
      
      // select mode
      if (m_mouseModeCombo.getSelectedIndex() == 0) {
        
        // Bin and Sparse selection work from raw click coordinates, so they use the left-click
        // consumer rather than the table selector.
        if (m_pickPlane == PickPlaneEnum.Bin || m_pickPlane == PickPlaneEnum.Sparse) {
          w.addEventConsumer(m_leftClickUEC);
          return;
        }
        
        if (m_pickPlane == PickPlaneEnum.Receiver) {
          w.addEventConsumer(m_selectorUEC);
          // The selector searches whichever paintable the last reloadPlot created; if that was
          // null, the selector has no table.
          m_selectorUEC.PaintableTable = m_receiverPaintable;
          return;
        }
        
        if (m_pickPlane == PickPlaneEnum.Shot) {
          w.addEventConsumer(m_selectorUEC);
          m_selectorUEC.PaintableTable = m_shotPaintable;
          return;
        }
      }
      
      // polygon mode
      if (m_mouseModeCombo.getSelectedIndex() == 1) {
        
        // The polygon consumer is created once in polygon-defining mode and kept across mode
        // switches.
        if (m_polygonUEC == null) {
          m_polygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();
          m_polygonUEC.addListener(this);
          m_polygonUEC.DefiningPolygon = true;
        }
        
        w.addEventConsumer(m_polygonUEC);
        return;
      }
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads the colour-column names for the current plane. Shot and Receiver use their own table;
   * Bin, Sparse and Offset list columns from both Receiver and Shot. If the lookup yields null the
   * combo is emptied and disabled.
   */
  public void reloadCombo() {
    try {
      m_colList = null;
      
      if (m_pickPlane == PickPlaneEnum.Shot) m_colList = database().listOfColumnNames("Shot");
      if (m_pickPlane == PickPlaneEnum.Receiver) m_colList = database().listOfColumnNames("Receiver");
      if (m_pickPlane == PickPlaneEnum.Bin) m_colList = database().listOfColumnNames("Receiver", "Shot");
      if (m_pickPlane == PickPlaneEnum.Sparse) m_colList = database().listOfColumnNames("Receiver", "Shot");
      if (m_pickPlane == PickPlaneEnum.Offset) m_colList = database().listOfColumnNames("Receiver", "Shot");
      
      m_cCombo.removeAllItems();
      m_cCombo.setEnabled(m_colList != null);
      if (m_colList != null) m_cCombo.setStringArray(m_colList);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Switches the pick mode and rebuilds everything that depends on it. The mouse-mode combo is
   * refilled while m_ignoreCombo is true, so removeAllItems and addItem do not trigger reloadMouse
   * mid-rebuild.
   */
  public void setPickPlane(PickPlaneEnum pickPlane) {
    try {
      m_pickPlane = pickPlane;
      m_ignoreCombo = true;
      
      // The previous mode index is kept if it still exists. For example, leaving Shot with drag
      // (index 2) for Bin, which has only two entries, falls back to 0.
      int index = m_mouseModeCombo.getSelectedIndex();
      m_mouseModeCombo.removeAllItems();
      
      if (m_pickPlane == PickPlaneEnum.Shot) m_mouseModeCombo.addItem("Select a shot");
      if (m_pickPlane == PickPlaneEnum.Receiver) m_mouseModeCombo.addItem("Select a receiver");
      if (m_pickPlane == PickPlaneEnum.Bin) m_mouseModeCombo.addItem("Select a CMP");
      if (m_pickPlane == PickPlaneEnum.Sparse) m_mouseModeCombo.addItem("Select a Sparse CMP");
      if (m_pickPlane == PickPlaneEnum.Offset) m_mouseModeCombo.addItem("Select");

      if (m_pickPlane == PickPlaneEnum.Shot) m_chkDrawOther.setText("Rec");
      if (m_pickPlane == PickPlaneEnum.Receiver) m_chkDrawOther.setText("Src");
      // The Rec/Src checkbox is hidden only for Bin. Sparse and Offset keep whatever label was set
      // last, since only Shot and Receiver set the text.
      m_chkDrawOther.setVisible(m_pickPlane != PickPlaneEnum.Bin);

      m_mouseModeCombo.addItem("Define the polygon");
      
      if (m_pickPlane == PickPlaneEnum.Shot) m_mouseModeCombo.addItem("Drag the shot");
      if (m_pickPlane == PickPlaneEnum.Receiver) m_mouseModeCombo.addItem("Drag the receiver");
      m_mouseModeCombo.setSelectedIndex(index < m_mouseModeCombo.getItemCount() ? index : 0);
      m_ignoreCombo = false;
      // Same order as the constructor: column list, then plot, then mouse.
      reloadCombo();
      reloadPlot(true);
      reloadMouse();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  protected JComponent createTop() {
    try {
      LinearLayoutWidget main= new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      return main;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }
  
  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      // Only the mouse-mode combo is handled.
      if (e.getSource() != m_mouseModeCombo) return;

      if (m_ignoreCombo) return;

      reloadMouse();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();

      // The Rec, Moved and Error checkboxes change which columns and tables createPT uses, so they
      // need a full reload that keeps the current zoom.
      if (e.getSource() == m_chkDrawOther || e.getSource() == m_chkDrawMove || e.getSource() == m_chkDrawErr) {
        reloadPlot(false);
        return;
      }
      
      if (e.getSource() == m_chkMultiSelect) {
        reloadMouse();
        return;
      }
      
      // The overlay checkbox only toggles the overlay's Draw flag and repaints, without rebuilding
      // any tables.
      if (e.getSource() == m_chkDrawOverlay) {
        m_overlay.Draw = m_chkDrawOverlay.isSelected();
        m_widget.repaint();
        return;
      }
      
      if (e.getSource() == m_reloadComboButton) {
        reloadCombo();
        return;
      }
      
      if (e.getSource() == m_reloadButton) {
        reloadPlot(false);
        return;
      }

      // Any other source is ignored; only the clear-polygon button reaches the code below.
      if (m_killPolygonButton != e.getSource()) return;

      project.polygon().clear();
      project.savePolygon();
      // The broadcast comes back through handleMessenger, which reloads this plot and any other
      // listener's view.
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // ///////////////////////////////////////////////////////
  // Events
  // ///////////////////////////////////////////////////////

  public int getClickPixelX() {
    // These getters read the left-click consumer, which reloadMouse creates, and the constructor
    // calls reloadMouse. They return the coordinates of the last press that consumer recorded.
    return m_leftClickUEC.PixelX;
  }
  
  public int getClickPixelY() {
    return m_leftClickUEC.PixelY;
  }
  
  public double getClickWorldX() {
    return m_leftClickUEC.WorldX;
  }
 
  public double getClickWorldY() {
    return m_leftClickUEC.WorldY;
  }
  
  /**
   * Handles every event source the widget listens to, matched by sender identity: the colour
   * combo, the drag, polygon and selector consumers, and the left-click consumer. Each branch
   * returns once handled, except that left clicks may match several plane conditions in turn.
   */
  public void handleGenericObjectListener(Object sender, Object data) {
    try {
      
      if (sender == m_cCombo) {
        reloadPlot(false);
        return;
      }
      
      RefractionStaticsProject project = RefractionStaticsProject.singleton();

      if (sender == m_dragUEC) {

        // While the drag is active, the end point is forwarded to each live listener as a shot or
        // receiver drag, depending on the plane.
        if (m_dragUEC.Dragging) {
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) {
              if (m_pickPlane == PickPlaneEnum.Shot) l.handleBasemap_ShotDrag(m_dragUEC.EndWorldX, m_dragUEC.EndWorldY);
              if (m_pickPlane == PickPlaneEnum.Receiver) l.handleBasemap_ReceiverDrag(m_dragUEC.EndWorldX, m_dragUEC.EndWorldY);
            }
          }
          return;
        }

        if (m_dragUEC.JustReleased) {
          // Resetting the mode to select fires itemStateChanged, which reinstalls the select
          // handlers before listeners hear that the drag is finished.
          m_mouseModeCombo.setSelectedIndex(0);
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) {
              if (m_pickPlane == PickPlaneEnum.Receiver) l.handleBasemap_ReceiverDragFinish(m_dragUEC.EndWorldX, m_dragUEC.EndWorldY);
              if (m_pickPlane == PickPlaneEnum.Shot) l.handleBasemap_ShotDragFinish(m_dragUEC.EndWorldX, m_dragUEC.EndWorldY);
            }
          }
          return;
        }
      }

      if (sender == m_polygonUEC) {
        // The polygon is taken only once the consumer reports it finished, not dragging, and
        // holding at least three points. Smaller shapes are ignored.
        if (m_polygonUEC.Dragging) return;
        if (!m_polygonUEC.Finished) return;

        int num= m_polygonUEC.numPoints();
        if (m_polygonUEC.numPoints() < 3) return;

        Java2D_Polygon p= RefractionStaticsProject.singleton()
            .polygon();

        // The project polygon's coordinate arrays are replaced with fresh arrays copied point by
        // point, then saved and broadcast.
        p.X = new double[num];
        p.Y  = new double[num];

        for (int n= 0; n < num; n++) {
          p.X[n] = m_polygonUEC.getX(n);
          p.Y[n] = m_polygonUEC.getY(n);
        }

        RefractionStaticsProject.singleton().savePolygon();
        Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
        return;
      }
      
      if (sender == m_selectorUEC) {
        if (m_pickPlane == PickPlaneEnum.Receiver) {
          int id = m_selectorUEC.SelectedID;
          // A negative SelectedID means nothing was picked. Receiver listeners are told only when
          // PlotIndex is negative.
          if (id < 0) return;
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null && m_selectorUEC.PlotIndex < 0) l.handleBasemap_ReceiverSelected(id);
          }
        }
        if (m_pickPlane == PickPlaneEnum.Shot) {
          int id = m_selectorUEC.SelectedID;
          if (id < 0) return;
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) {
              // For shots, a non-negative PlotIndex is passed along through the two-argument
              // callback; otherwise the ID-only callback is used.
              if (m_selectorUEC.PlotIndex >= 0) l.handleBasemap_ShotSelected(id, m_selectorUEC.PlotIndex);
              else l.handleBasemap_ShotSelected(id);
            }
          }
        }
        return;
      }
      
      
      if (sender != m_leftClickUEC) return;

      // In a 2D project the clicked world point is turned into a bin number. Ctrl-click broadcasts
      // it through Messenger; a plain click notifies only this widget's listeners.
      if (m_pickPlane == PickPlaneEnum.Bin && m_mapView && project.dim2D()) {

        int bin = project.getGrid2D_Conversion().getBin(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
        if (m_leftClickUEC.ControlDown)
          Messenger.broadcastBin2DSelected(this, bin);
        else {
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) l.handleBasemap_Bin2DSelected(bin);
          }
        }
      }
      
      if (m_pickPlane == PickPlaneEnum.Sparse && m_mapView && project.dim3D()) {
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
        // Picks the sparse CMP nearest the click into the shared ensemble, then fills trace
        // headers, prepares geometry headers and runs the input processor. The ensemble is
        // complete before listeners receive it.
        sparse.selectNearestCMP(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, m_sparseEnsemble);
        p.traceTableWrapper().traceTable().fillEnsembleHeaders(m_sparseEnsemble);
        p.prepGeometryHeaders(m_sparseEnsemble, true, true);
        p.inputDataProcessor_Run(m_sparseEnsemble);

        for (WeakReference<Listener> weak : m_listeners) {
          Listener l= weak.get();
          if (l != null) l.handleBasemap_SparseCMPSelected(m_sparseEnsemble);
        }
      }

      if (m_pickPlane == PickPlaneEnum.Bin && m_mapView && project.dim3D()) {

        // The 3D grid conversion is given the world point and then read back for inline and
        // crossline, so these must be read right after the set call.
        project.getGrid3D_Conversion().setWorldLocation(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
        int inline= project.getGrid3D_Conversion().Inline;
        int crossline= project.getGrid3D_Conversion().Crossline;

        if (m_leftClickUEC.ControlDown)
          Messenger.broadcastBin3DSelected(this, inline, crossline);
        else {
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) l.handleBasemap_Bin3DSelected(inline, crossline);
          }
        }
      }

      if (m_pickPlane == PickPlaneEnum.Shot) {

        // The nearest shot is found in pixel space on the current shot paintable; a negative ID
        // means no shot was found and ends handling.
        int id = m_shotPaintable.getNearestID(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);
        if (id < 0) return;

        if (m_leftClickUEC.ControlDown)
          Messenger.broadcastShotSelected(this, id);
        else {
          for (WeakReference<Listener> weak : m_listeners) {
            Listener l= weak.get();
            if (l != null) l.handleBasemap_ShotSelected(id);
          }

        }
      }

      if (m_pickPlane == PickPlaneEnum.Receiver) {

        // Same as the shot case but for receivers, with the negative-ID check wrapping the
        // notification instead of returning.
        int id = m_receiverPaintable.getNearestID(m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);

        if (id >= 0) {
          if (m_leftClickUEC.ControlDown)
            Messenger.broadcastReceiverSelected(this, id);
          else {
            for (WeakReference<Listener> weak : m_listeners) {
              Listener l= weak.get();
              if (l != null) l.handleBasemap_ReceiverSelected(id);
            }
          }
        }
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
} // class
