/*
 * Runs a 2D synthetic velocity-model editor. The left side holds two tabs of parameter grids and
 * buttons, and the right side holds a plot of the model. Each button click reaches
 * actionPerformed, which reads and clamps grid values, calls one operation on m_model and then
 * reloadPlot to repaint. Mouse edits from the polygon consumer arrive in
 * handleGenericObjectListener, which copies a finished outline into m_polygon. The two polygon
 * actions need m_polygon, and Clear polygon sets it back to null.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

//---------------------------------------------------------------------------------------------
public class Synthetic2DWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener
  {
  //=============================================================================================
  protected ParameterManager m_pm;
  /**
   * These names are used both to create each grid and to read it back in actionPerformed. Renaming
   * one side only breaks the lookups.
   */
  protected String m_paramNameInit = "Initial";
  /**
   * Its click reads the four Initial rows and rebuilds the model from them.
   */
  protected JButton m_btnInitial;
  
  /**
   * Each section has its own ParameterManager, so each editor shows and returns only its own grid,
   * looked up by the matching name field.
   */
  protected ParameterManager m_pmLayer;
  protected String m_paramNameLayer = "Layer";
  protected JButton m_btnLayer;

  /**
   * Holds the single Radius row that both smoothing buttons read.
   */
  protected ParameterManager m_pmSmooth;
  protected String m_paramNameSmooth = "Smooth";
  protected JButton m_btnSmoothAll;
  protected JButton m_btnSmoothInsidePolygon;
  protected JButton m_btnClearPolygon;
  protected JButton m_btnSetVelInsidePolygon;
  protected JButton m_btnOpen;
  protected JButton m_btnSave;

  /**
   * Holds Offset and Time, which are read only when m_btnShoot is clicked.
   */
  protected ParameterManager m_pmShoot;
  protected String m_paramNameShoot = "Shoot";
  protected JButton m_btnShoot;
  
  /**
   * Its mainWidget holds both the paint list rebuilt by reloadPlot and the event consumers
   * registered by reloadMouse.
   */
  protected Java2D_SimpleComposite m_widget;
  /**
   * Created up front, so reloadPlot can paint it before any model has been built.
   */
  protected SyntheticModel m_model = new SyntheticModel();
  /**
   * Collects polygon points from the mouse. Its Dragging and Finished flags decide when
   * handleGenericObjectListener copies the points.
   */
  protected Java2D_UserEventConsumer_MultiLineSegments m_polygonUEC;
  /**
   * Stays null until a finished outline of at least three points is copied, and is set back to
   * null by Clear polygon. The polygon actions check it for null before they run.
   */
  protected Java2D_Polygon m_polygon;

  //=============================================================================================
  public Synthetic2DWidget()
    {
    //---------------------------------------------------------------------------------------
    super(JSplitPane.HORIZONTAL_SPLIT);

    //---------------------------------------------------------------------------------------
    try 
      {
      //--------------------------------------------------------------------------------------
      JTabbedPane tabs = new JTabbedPane();
      
      //--------------------------------------------------------------------------------------
      LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);
      // The variable sub is reused for each titled section, and sections appear in the order they
      // are created.
      LinearLayoutWidget sub = left.createVertical(0, "Initial model", 0);
      m_pm = new ParameterManager(null);
      // In each row the first text is the key that actionPerformed reads back, the second is the
      // shown label and the third is the initial value.
      Parameter_Grid grid = m_pm.create_Parameter_Grid(m_paramNameInit, "Default");
      grid.addRow("Width", "Total width(m)", "10000");
      grid.addRow("Height", "Total height(m)", "4000");
      grid.addRow("v0", "Top velocity", "1500");
      grid.addRow("v1", "Bottom velocity", "6000");
      sub.addComponent(m_pm.editor(), 0);
      // Passing this as the listener sends the click to actionPerformed, where it is matched by
      // comparing the event source with the field.
      m_btnInitial = sub.createButton("Create initial model", this, 0);
      
      //--------------------------------------------------------------------------------------
      sub = left.createVertical(0, "Define rectangular layer", 0);
      m_pmLayer = new ParameterManager(null);
      grid = m_pmLayer.create_Parameter_Grid(m_paramNameLayer, "Default");
      // The shown labels West and East differ from the keys Left and Right, and actionPerformed
      // reads by key.
      grid.addRow("Top", "Top", "50");
      grid.addRow("Bottom", "Bottom", "100");
      grid.addRow("Left", "West", "0");
      grid.addRow("Right", "East", "10000");
      grid.addRow("Velocity", "Velocity", "2000");
      sub.addComponent(m_pmLayer.editor(), 0);
      m_btnLayer = sub.createButton("Set layer", this, 0);

      //--------------------------------------------------------------------------------------
      sub = left.createVertical(0, "Smooth model", 0);
      m_pmSmooth = new ParameterManager(null);
      grid = m_pmSmooth.create_Parameter_Grid(m_paramNameSmooth, "Default");
      // The value is read in metres and clamped when either smoothing button is pressed.
      grid.addRow("Radius", "Smooth radius(m)", "10");
      sub.addComponent(m_pmSmooth.editor(), 0);
      m_btnSmoothAll = sub.createButton("Smooth the entire model", this, 0);
      m_btnSmoothInsidePolygon = sub.createButton("Just smooth inside polygon", this, 0);
      
      //--------------------------------------------------------------------------------------
      m_btnSetVelInsidePolygon = left.createButton("Set velocity inside polygon", this, 0);
      m_btnClearPolygon = left.createButton("Clear polygon", this, 0);
      
      //--------------------------------------------------------------------------------------
      left.addStretch(10);
      // A stretch above and below these buttons separates them from the editing controls.
      m_btnOpen = left.createButton("Open model", this, 0);
      m_btnSave = left.createButton("Save model", this, 0);
      
      //--------------------------------------------------------------------------------------
      left.addStretch(10);
      
      //--------------------------------------------------------------------------------------
      tabs.addTab("Model", left);
      
      //--------------------------------------------------------------------------------------
      LinearLayoutWidget shoot = LinearLayoutWidget.vert(0, null);
      // A second tab keeps the shooting settings apart from the model editing.
      sub = shoot.createVertical(0, "Shooting options", 0);
      m_pmShoot = new ParameterManager(null);
      grid = m_pmShoot.create_Parameter_Grid(m_paramNameShoot, "Default");
      // Time is entered in milliseconds and converted to seconds in actionPerformed.
      grid.addRow("Offset", "Maximum offset(m)", "3000");
      grid.addRow("Time", "Time (ms)", "2000");
      sub.addComponent(m_pmShoot.editor(), 0);
      // This button is m_btnShoot, so its click writes a shot file rather than building a model.
      m_btnShoot = sub.createButton("Create model", this, 0);
      
      //--------------------------------------------------------------------------------------
      shoot.addStretch(10);
      tabs.addTab("Shoot", shoot);
      
      //--------------------------------------------------------------------------------------
      setLeftComponent(tabs);
      
      //---------------------------------------------------------------------------------------
      m_widget = new Java2D_SimpleComposite(false);
      // The model plot fills the right side of the split.
      setRightComponent(m_widget);

      //--------------------------------------------------------------------------------------
      m_polygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();
      // Point edits reach handleGenericObjectListener, which rebuilds m_polygon.
      m_polygonUEC.addListener(this);
      // Set before reloadMouse registers the consumer with the plot.
      m_polygonUEC.DefiningPolygon = true;
      
      //--------------------------------------------------------------------------------------
      reloadPlot();
      // Registers the zoomer and the polygon consumer on the plot that reloadPlot has just filled.
      reloadMouse();   
      
      //--------------------------------------------------------------------------------------
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      
      //--------------------------------------------------------------------------------------
      }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    //---------------------------------------------------------------------------------------
    }
  //=============================================================================================
  public void handleGenericObjectListener(Object sender, Object data)
    {
    //--------------------------------------------------------------------------------------------
    try
      {
      //-------------------------------------------------------------------------------------
      if (sender != m_polygonUEC) return;
      
      //-------------------------------------------------------------------------------------
      if (m_polygonUEC.Dragging) return;
      // Updates during a drag and before the outline is finished are ignored, so m_polygon is
      // rebuilt once per completed edit.
      if (!m_polygonUEC.Finished) return;
      // Read once so that the arrays and the copy loop use the same count.
      int num = m_polygonUEC.numPoints();
      // Fewer than three points enclose no area, so the old polygon is kept.
      if (m_polygonUEC.numPoints() < 3) return;
      
      //-------------------------------------------------------------------------------------
      m_polygon = new Java2D_Polygon();
      // A new polygon with new arrays replaces the old object rather than changing it, so the next
      // reloadPlot paints only the new outline.
      m_polygon.X = new double[num];
      m_polygon.Y = new double[num];
      // An alpha of 100 out of 255 leaves the model visible through the fill.
      m_polygon.FillColor = new Color(100, 100, 100, 100);
      // With four clicked points, X and Y each get four entries in click order.
      for (int n = 0; n < num; n++)
        {
        m_polygon.X[n] = m_polygonUEC.getX(n);
        m_polygon.Y[n] = m_polygonUEC.getY(n);
        }
      
      //-------------------------------------------------------------------------------------
      reloadPlot();
      
      //-------------------------------------------------------------------------------------
      }
    //--------------------------------------------------------------------------------------------
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    //--------------------------------------------------------------------------------------------
    }
   //=============================================================================================
  protected void reloadMouse()
    {
    //--------------------------------------------------------------------------------------------
    try
      {
      //-------------------------------------------------------------------------------------
      Java2D_Widget w = m_widget.mainWidget();
      // Clearing first stops repeated calls from registering the zoomer and the polygon consumer
      // twice.
      w.clearEventConsumerList();
      // The zoomer is registered before the polygon consumer, so it comes first in the consumer
      // list.
      w.addZoomer();
      w.addEventConsumer(m_polygonUEC);
      
      //-------------------------------------------------------------------------------------
      }
    //--------------------------------------------------------------------------------------------
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    //--------------------------------------------------------------------------------------------
    }  
  
  //=============================================================================================
  protected void reloadPlot()
    {
    //-------------------------------------------------------------------------------------
    try
      {
      //-------------------------------------------------------------------------------------
      Java2D_Widget w = m_widget.mainWidget();
      // Clearing first stops repeated reloads from stacking copies of the model and polygon.
      w.clearPaintableList();
      // The model is always added, even before any build, because m_model is created with the
      // field.
      w.addPaintable(m_model, -9999); 
      // The overlay is added only when a finished polygon exists.
      if (m_polygon != null)
        {
        w.addPaintable(m_polygon, -9999);
        }
      
      //-------------------------------------------------------------------------------------
      w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
      // Called only after the paint list has been rebuilt and the transform set.
      w.mooz();
      
      //-------------------------------------------------------------------------------------
      }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    //-------------------------------------------------------------------------------------
    }
  //=============================================================================================
  @Override
  public void actionPerformed(ActionEvent e) 
    {
    //-------------------------------------------------------------------------------------
    try
      {
      // Branches that do not return fall through to the later checks. Each check compares the
      // source, so only one of them runs.
      if (e.getSource() == m_btnOpen)
        {
        // This chooser is called with no extension, unlike the save choosers below.
        String fileName = Tools_Chooser.getFileName();
        if (fileName == null) return;
        // Reads into the existing m_model object, so the same reference stays in the plot and
        // reloadPlot repaints the loaded content.
        m_model.read(fileName);
        reloadPlot();
        }
      if (e.getSource() == m_btnSave)
        {
        // The chooser is asked for the 2dmodel extension.
        String fileName = Tools_Chooser.getSaveFileName("2dmodel");
        if (fileName == null) return;
        // A null name from either chooser cancels the action and leaves the model untouched.
        m_model.save(fileName);
        reloadPlot();
        }
      if (e.getSource() == m_btnSmoothInsidePolygon)
        {
        // Without a completed polygon, both polygon actions do nothing.
        if (m_polygon == null) return;
        // The radius is limited to 0 to 50 m, and the same limits are used when smoothing the
        // whole model.
        double rad = m_pmSmooth.getGridDouble(m_paramNameSmooth, "Radius", 0.0, 0.0, 50.0);
        // Uses the polygon as it was last copied, not any edit still in progress.
        m_model.smoothInsidePolygon(m_polygon, rad);
        reloadPlot();
        }
      if (e.getSource() == m_btnSmoothAll)
        {
        double rad = m_pmSmooth.getGridDouble(m_paramNameSmooth, "Radius", 0.0, 0.0, 50.0);
        // The same clamped radius from the Smooth grid is applied to the whole model.
        m_model.smooth(rad);
        reloadPlot();
        }
      if (e.getSource() == m_btnShoot)
        {
        // Offset and Time share the same limits of 500 to 5000, each with 2000 as the fallback.
        double off = m_pmShoot.getGridDouble(m_paramNameShoot, "Offset", 2000.0, 500.0, 5000.0);
        double time = m_pmShoot.getGridDouble(m_paramNameShoot, "Time", 2000.0, 500.0, 5000.0);
        // The file is chosen after the parameters are read, and a cancelled chooser writes
        // nothing.
        String segyFileName = Tools_Chooser.getSaveFileName("sgy");
        if (segyFileName == null) return;
        // This cap is passed to shoot together with the two fixed values 25.0 and 50.0.
        int maxShots = 1111;
        // Time is entered in milliseconds and passed on in seconds, so 2000 ms becomes 2.0.
        m_model.shoot(segyFileName, off, 0.001 * time, 25.0, 50.0, maxShots);
        // The plot is repainted after shooting like after every other model action.
        reloadPlot();
        }
      if (e.getSource() == m_btnSetVelInsidePolygon)
        {
        // A null m_polygon ends the action before the velocity prompt is shown.
        if (m_polygon == null) return;
        // Swing returns null when the user cancels, which ends the action without touching the
        // model.
        String newVel = JOptionPane.showInputDialog(null, "Velocity inside the polygon", "Velocity", JOptionPane.PLAIN_MESSAGE);
        if (newVel == null) return;
        // The typed value is limited to 1000 to 6000, with 2000 as the fallback.
        double v = Tools_Widget.extractDouble(newVel, 2000.0, 1000.0, 6000.0);
        // Applies the clamped velocity to the region inside the current polygon.
        m_model.setPolygon(m_polygon, v);
        reloadPlot();
        // Returning here skips the remaining source checks.
        return;
        }
      if (e.getSource() == m_btnClearPolygon)
        {
        // This only drops the selection overlay. Velocities already set inside the polygon stay in
        // the model.
        m_polygon = null;
        reloadPlot();
        return;
        }
      if (e.getSource() == m_btnLayer)
        {
        // Top must be read first because the bottom limits are derived from it.
        double t = m_pmLayer.getGridDouble(m_paramNameLayer, "Top", 0.0, 0.0, 20000.0);
        // Bottom stays at least 5 below the top. With Top = 50 its limits are 55 and 100050, with
        // 60 as the fallback.
        double b = m_pmLayer.getGridDouble(m_paramNameLayer, "Bottom", t + 10.0, t + 5.0, t + 100000.0);
        // West is limited to 0 to 6000, and East is read next because its limits are built from
        // it.
        double west = m_pmLayer.getGridDouble(m_paramNameLayer, "Left", 0.0, 0.0, 6000.0);
        // East stays at least 10 east of West. With West = 0 its lower limit and fallback are both
        // 10.
        double east = m_pmLayer.getGridDouble(m_paramNameLayer, "Right", west + 10.0, west + 10.0, 226000.0);
        // The layer velocity uses the same 1000 to 6000 limits as the polygon velocity.
        double v = m_pmLayer.getGridDouble(m_paramNameLayer, "Velocity", 2000.0, 1000.0, 6000.0);
        // Writes the rectangle bounded by the four clamped edges with velocity v into the model.
        m_model.setRectangle(t, b, west, east, v);
        reloadPlot();
        }
       if (e.getSource() == m_btnInitial)
        {
        // Width is limited to 1000 to 20000 and Height to 600 to 20000, so a blank Width falls
        // back to 5000 rather than the 10000 shown at start.
        double w = m_pm.getGridDouble(m_paramNameInit, "Width", 5000.0, 1000.0, 20000.0);
        double h = m_pm.getGridDouble(m_paramNameInit, "Height", 3000.0, 600.0, 20000.0);
        double v0 = m_pm.getGridDouble(m_paramNameInit, "v0", 1500.0, 1000.0, 5000.0);
        // v1 is clamped separately from v0, so nothing forces the bottom velocity above the top
        // one.
        double v1 = m_pm.getGridDouble(m_paramNameInit, "v1", 5000.0, 1000.0, 6000.0);
        // Rebuilds the model but leaves m_polygon in place, so an existing overlay is still
        // painted on the new model.
        m_model.createModel(w, h, v0, v1);
        reloadPlot();
        }
      }
    //-------------------------------------------------------------------------------------
    catch (Exception ex) { ExceptionMonitor.add(ex); }
    //-------------------------------------------------------------------------------------
    }
  //=============================================================================================
  }
