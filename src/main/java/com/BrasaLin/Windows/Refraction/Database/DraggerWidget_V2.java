/*
 * Lets a user move one shot or receiver to a new map position and see the wiggle display of its
 * ensemble update as it moves. dragShot or dragReceiver checks the ID, clones the given ensemble
 * and records the element's starting coordinates from the first trace header. processEnsemble then
 * runs the interactive sequence on a copy, and moveElement writes the current coordinates into
 * every processed trace header and recomputes azimuth and offset. Mouse drags on the basemap,
 * Enter in the coordinate fields and sequence edits all go through moveElement, while acceptMove
 * writes the final position into the project singleton.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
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
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_LineSegment;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_DragFixedLine;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class DraggerWidget_V2 extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
  /**
   * Basemap that shows shot and receiver positions and takes the drag gestures through m_dragUEC.
   */
  protected Java2D_SimpleComposite                 m_mapWidget;
  protected JLabel m_selLabel = new JLabel(" ",JLabel.CENTER);
  
  protected Ensemble                               m_inputEnsemble                                          = new Ensemble();
  /**
   * Scratch target that the input is copied into before each sequence run, so m_inputEnsemble
   * stays unprocessed and a rerun after a sequence edit starts from the original traces.
   */
  protected Ensemble                               m_inputEnsemble_Copy                                     = new Ensemble();
  /**
   * Result of the sequence; moveElement edits its headers in place, and it is null when there is
   * no input ensemble.
   */
  protected Ensemble                               m_processedEnsemble                                      = new Ensemble();
  
  protected Java2D_VertStackedEnsembleDisplayWidget  m_widget;
  protected Java2D_EnsembleDisplayOptionsWidget       m_wiggleOptionsWidget;

  protected Sequence_MainWidget m_workerWidget;
  protected EnsembleWorker_Sequence m_sequence;

  protected Java2D_AxisLocker m_axisLockerOffset;
  protected Java2D_AxisLocker m_axisLockerTime;
  
  protected JTextField m_textStartX = new JTextField();
  protected JTextField m_textStartY = new JTextField();
  protected JTextField m_textMoveX = new JTextField();
  protected JTextField m_textMoveY = new JTextField();
  protected JTextField m_textMoveDistance = new JTextField();
  
  /**
   * Fires handleGenericObjectListener during a drag; its StartWorldX/StartWorldY are set to the
   * element's initial position in dragShot and dragReceiver.
   */
  protected Java2D_UserEventConsumer_DragFixedLine m_dragUEC = new Java2D_UserEventConsumer_DragFixedLine();
  
  /**
   * None means no valid element is selected, and moveElement and acceptMove then return without
   * doing anything.
   */
  protected enum Plane {Shot,Receiver,None};
  protected Plane m_plane = Plane.None; 
  protected int m_elementID;
  protected double m_worldX;
  protected double m_worldY;
  protected int m_indexOtherX;
  protected int m_indexOtherY;
  /**
   * Header indices of the dragged element's easting and northing, looked up again on each dragShot
   * or dragReceiver call.
   */
  protected int m_indexX;
  protected int m_indexY;
  protected int m_indexOffset;

  protected Java2D_Paintable_Table m_shotPO;
  protected Java2D_Paintable_Table m_recPO;
  /**
   * Line on the basemap from the starting position (X1,Y1) to the current position (X2,Y2).
   */
  protected Java2D_Paintable_LineSegment m_lineSegment = new Java2D_Paintable_LineSegment();
  
  public DraggerWidget_V2() {
    super(JSplitPane.HORIZONTAL_SPLIT);
    try {
      // createLeft must run first because it builds m_wiggleOptionsWidget, which createRightPlot
      // passes to m_widget.
      setLeftComponent(createLeft());
      setRightComponent(createRightParent());
    }// try
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }// catch
  }// constructor

  /**
   * Builds the basemap tab: a selection label, help text, a coordinate grid and the map itself.
   */
  protected JComponent createMapWidget() {
    try {
      LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
      m_mapWidget = new Java2D_SimpleComposite(false);
      m_mapWidget.setAxesVisible(true,true);
      m_mapWidget.setColorScaleVisible(false);
      Tools_FontChanger.changeSizeOfFont(m_selLabel, 1);
      m_selLabel.setForeground(Color.blue);
      m_selLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      main.addComponent(m_selLabel,0);
      String s = "<HTML>Left-click and drag to move the shot or receiver to a new location. It may help to zoom in first. " +
                 "If no traces are visible make sure the axis locks are turned off. You may directly type in the new coordinates - be sure to press \"Enter\".</HTML>";
      JLabel lbl = new JLabel(s);
      lbl.setBorder(BorderFactory.createRaisedBevelBorder());
      main.addComponent(lbl,0);
      GridLayoutWidget grid = main.createGridLayoutWidget(0, "Coordinate info", 0);
      int row = 0;
      grid.addSimple(row++, new JLabel("Initial X"), m_textStartX);
      grid.addSimple(row++, new JLabel("Initial Y"), m_textStartY);
      // Initial X/Y and Distance are shown for reading only; only the Current fields can be
      // edited, and pressing Enter in them reaches actionPerformed.
      m_textStartX.setEnabled(false);
      m_textStartY.setEnabled(false);
      grid.addSimple(row++, new JLabel("Current X"), m_textMoveX);
      grid.addSimple(row++, new JLabel("Current Y"), m_textMoveY);
      m_textMoveX.addActionListener(this);
      m_textMoveY.addActionListener(this);
      grid.addSimple(row++, new JLabel("Distance"), m_textMoveDistance);
      m_textMoveDistance.setEnabled(false);

      Tools_FontChanger.changeSizeOfFont(main,-2,null,true);
      main.addComponent(m_mapWidget,10);
      // Registers this widget so that each drag event reaches handleGenericObjectListener.
      m_dragUEC.addListener(this);
      m_mapWidget.mainWidget().addZoomer();
      m_mapWidget.mainWidget().addEventConsumer(m_dragUEC);

      return main;
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }// catch
  }// createMapWidget

  protected JComponent createLeft() {
    try {
      // The sequence's listener hookup lets edits to the processing flow rerun processEnsemble
      // through handleGenericObjectListener.
      m_workerWidget = new Sequence_MainWidget("Dragger",EnsembleWorker_Sequence.SequenceType.Interactive);
      m_sequence = m_workerWidget.sequence();
      m_sequence.addListener(this);
      // ---------------------------------
      m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget(null);
      m_wiggleOptionsWidget.setFill(false,true);
      m_wiggleOptionsWidget.setClippingState(true);
      
      BitmapCardWidget bmc = new BitmapCardWidget();
      bmc.addComponent(BitmapEnum.Basemap, createMapWidget(),           "Basemap");
      bmc.addComponent(BitmapEnum.Sequence,m_workerWidget,              "Ensemble processing sequence");
      bmc.addComponent(BitmapEnum.Wiggle,  m_wiggleOptionsWidget,       "Wiggle display options");
      return bmc;
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }// catch
  }// createLeft

  protected JComponent createRightPlot() {
    try {
      LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
      // Single-panel wiggle plot whose horizontal axis is the Trace/Offset header, so it changes
      // as moveElement recomputes offsets.
      m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
      m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
      m_widget.setAxisTableColumn("Trace","Offset");
      m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
      // ---------------------------------

      main.addComponent(m_widget, 10);
      m_widget.addZoomer();
      return main;
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }// catch
  }// createRightPlot

  protected JComponent createRightRight() {
    try {
      LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
      // Each lock reports changes to handleGenericObjectListener, which forwards the locked state
      // and the min/max range to m_widget.
      m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock","Lock axis ");
      m_axisLockerOffset.listener().addListener(this);
      m_axisLockerTime = new Java2D_AxisLocker("Time lock","Lock axis ");
      m_axisLockerTime.listener().addListener(this);     
      main.addComponent(m_axisLockerOffset,0);
      main.addComponent(m_axisLockerTime,0);
      main.addStretch(10);
      Tools_FontChanger.changeSizeOfFont(main,-1,null,true);
      return main;
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }// catch
  }// createRightRight

  protected JComponent createRightParent() {
    try {
      JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      splitter.setLeftComponent(createRightPlot());
      splitter.setRightComponent(createRightRight());
      splitter.setOneTouchExpandable(true);
      // A weight of 1 gives all extra width to the wiggle plot and keeps the lock panel at its
      // preferred size.
      splitter.setResizeWeight(1);
      return splitter;
    }// try
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }// catch
  }// createRightParent

  /**
   * Enter in either Current field moves the element to the typed coordinates without unzooming the
   * plot.
   */
  public void actionPerformed(ActionEvent e) {
    try {
      if(e.getSource() == m_textMoveX) {
        moveElement(false);
        return;
      }// if
      if(e.getSource() == m_textMoveY) {
        moveElement(false);
        return;
      }// if
    }// try
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }// catch
  }// actionPerformed

  // N O T E : This function must only be called if a new ensemble was actually loaded, or processed ensemble is null.
  public void reloadWiggle() {
    try {
      // Replaces the plotted ensemble and resets the zoom; moveElement calls it only when unzoom
      // is true, which happens only on the first load from dragShot or dragReceiver.
      m_widget.setEnsemble(0,m_processedEnsemble);
      m_widget.clearAndLoadWigglePaintables();
      m_widget.unzoom();
    }// try
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }// catch
  }// reloadWiggle
  
  protected void processEnsemble(boolean unzoom)
  {
    try
    {
      if(m_inputEnsemble == null) {
        m_processedEnsemble = null;
      }// if
      else {        
        // The sequence works on the copy rather than on m_inputEnsemble, so each run starts from
        // the same unprocessed traces.
        m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy);
        m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
      }// else
      // The processed traces come out with the headers the sequence gave them, so the current
      // dragged position is written back into them here.
      moveElement(unzoom);

    }// try
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }// catch
  }// processEnsemble

  @Override
  public void handleGenericObjectListener(Object Sender, Object param) {
    try {
      // Drag path: the end point is formatted into the Current text fields, and moveElement then
      // parses it from them, so those fields always hold the current position. This branch does
      // not return, but the checks after it cannot match this sender.
      if(Sender == m_dragUEC) {
        m_textMoveX.setText(Tools_Strings.doubleToString(m_dragUEC.EndWorldX,111));
        m_textMoveY.setText(Tools_Strings.doubleToString(m_dragUEC.EndWorldY,111));
        moveElement(false);
        // On release the line segment is marked dirty and the map image is repainted so the final
        // line appears.
        if(m_dragUEC.JustReleased == true) {
          m_lineSegment.Dirty = true;
          m_mapWidget.mainWidget().forceImageRepaint();
        }// if
      }// if 
      if(Sender == m_axisLockerTime){
        m_widget.setAxisLocked_Time(m_axisLockerTime.locked(),m_axisLockerTime.min(),m_axisLockerTime.max());
        return;
      }// if
      if(Sender == m_axisLockerOffset){
        m_widget.setAxisLocked_X(m_axisLockerOffset.locked(),m_axisLockerOffset.min(),m_axisLockerOffset.max());
        return;
      }// if
      if(Sender == m_sequence) {
        // Only a change to the sequence itself reprocesses the ensemble; the zoom is kept (unzoom
        // false).
        if(m_sequence.MessageData.SequenceModified) {
          processEnsemble(false);
        }// if
        return;
      }// if
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }// catch
  }// handleGenericObjectListener

  /**
   * Writes the current position into the project as the new location of the selected shot or
   * receiver. It reads the text fields rather than the drag state, so a typed coordinate is
   * committed even if Enter was not pressed.
   */
  public void acceptMove() {
    try {
      if(m_plane == Plane.None) {
        return;
      }// if
      // The helper gets the starting coordinate and a ±1.0e20 range along with the field text.
      double x = Tools_Widget.extractDouble(m_textMoveX,m_worldX,-1.0e20,1.0e20);
      double y = Tools_Widget.extractDouble(m_textMoveY,m_worldY,-1.0e20,1.0e20);
      if(m_plane == Plane.Shot) {
        RefractionStaticsProject.singleton().moveShot(m_elementID,x,y);
      }// if
      if(m_plane == Plane.Receiver) {
        RefractionStaticsProject.singleton().moveReceiver(m_elementID,x,y);
      }// if
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }// catch
  }// acceptMove

  /**
   * Moves the element to the coordinates in the Current fields. It updates the line end, the
   * distance field and the coordinate headers of every processed trace, then recomputes azimuth
   * and offset. With unzoom it reloads the wiggle plot; otherwise it only repaints it.
   */
  protected void moveElement(boolean unzoom)
  {
    try {
      if(m_plane == Plane.None) {
        return;
      }// if      
      double x = Tools_Widget.extractDouble(m_textMoveX,m_worldX,-1.0e20,1.0e20);
      double y = Tools_Widget.extractDouble(m_textMoveY,m_worldY,-1.0e20,1.0e20);
      //----------------------------
      m_lineSegment.X2 = x;
      m_lineSegment.Y2 = y;
      m_lineSegment.Valid = true;
      //----------------------------
      double dx = (x - m_worldX);
      double dy = (y - m_worldY);
      // The 1.0e-20 term keeps the root strictly positive, so an unmoved element shows about
      // 1.0e-10 and not 0. For example, dx = 3 and dy = 4 give 5.
      double dist = Math.sqrt((dx * dx) + (dy * dy) + 1.0e-20);
      m_textMoveDistance.setText(Tools_Strings.doubleToString(dist,111));
      // Every trace gets the same coordinates because the dragged element is shared by the whole
      // ensemble: one shot for a shot gather, one receiver for a receiver gather.
      for(int n = 0; n < m_processedEnsemble.traceCount();n++) {
        m_processedEnsemble.trace(n).header().putDouble(m_indexX, x);
        m_processedEnsemble.trace(n).header().putDouble(m_indexY, y);
      }// for    
      // Offsets are recomputed from the edited coordinates, so the Trace/Offset axis of the plot
      // shifts with the drag.
      Tools_Ensemble.computeAzimuthAndOffset(m_processedEnsemble);
      // do we have to unzoom?
      if(unzoom == true) {
        reloadWiggle();        
      }// if
      else {
        m_widget.forcePaintAll();
      }// else
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }// catch
  }// moveElement

  /**
   * Rebuilds the basemap layers from scratch. With no selection the map is left empty; otherwise
   * it shows the shot and receiver tables plus the drag line in basemap mode.
   */
  protected void reloadMapPlot()
  {
    try {
      Java2D_Widget w = m_mapWidget.mainWidget();
      w.clearPaintableList();
      if(m_plane == Plane.None) {
        w.mooz();
        return;
      }// if
    
      w.addPaintable(m_shotPO,-9999);
      w.addPaintable(m_recPO,-9999);
      w.addPaintable(m_lineSegment,-9999);
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
      w.mooz();
    }// try
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }// catch
  }// reloadMapPlot

  /**
   * Selects a receiver for dragging. An unknown ID, a null ensemble or an ensemble with no traces
   * sets the ID to -9999 and the plane to None, then clears both plots. Otherwise the ensemble is
   * cloned and its first trace supplies the start position.
   */
  public void dragReceiver(Ensemble ensemble,int recID)
  {
    try
    {
      // initially we assume the given receiver ID is invalid
      m_selLabel.setText("");

      m_plane = Plane.None;
      m_elementID = recID;
      RefractionStaticsProject.singleton().receiverTable();
      HashMap_Integer map = RefractionStaticsProject.singleton().receiverMap();
      if(map.containsKey(m_elementID) == false || ensemble == null) {
        m_elementID = -9999;
        m_widget.setEnsemble(0,null);
        m_widget.clearAndLoadWigglePaintables();
        m_widget.unzoom();
        reloadMapPlot();
        return;
      }// if

      // The clone keeps the header edits made here and in moveElement off the caller's ensemble.
      m_inputEnsemble = ensemble.clone();      
      if(m_inputEnsemble.traceCount() < 1) {
        m_elementID = -9999;
        m_widget.setEnsemble(0,null);
        m_widget.clearAndLoadWigglePaintables();
        m_widget.unzoom();
        reloadMapPlot();
        return;
      }// if
      
      // create the shot and receiver paintables
      m_shotPO = Tools_RefractionStaticsProject.loadGeomPO("Shot");
      m_shotPO.FixedColor = Color.LIGHT_GRAY;

      m_recPO = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
      m_recPO.FixedColor = Color.LIGHT_GRAY;

      // well, we passed a valid receiver ID
      m_plane = Plane.Receiver;
      m_selLabel.setText("Dragging receiver " + Integer.toString(m_elementID));
      
      // Offsets are computed on the input before the indices and the start position are read, so
      // processing starts from consistent geometry.
      Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
      // dictionary is looked up each time - since it could have changed since last load
      m_indexX = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Easting");
      m_indexY = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Northing");
      m_indexOtherX = m_inputEnsemble.dictionary().getEntryIndex("Shot","Easting");
      m_indexOtherY = m_inputEnsemble.dictionary().getEntryIndex("Shot","Northing");      
      m_indexOffset = m_inputEnsemble.dictionary().getEntryIndex("Trace","Offset");
      
      // The first trace is used for the start position because every trace of a receiver gather
      // shares that receiver's coordinates.
      m_worldX = m_inputEnsemble.trace(0).header().getDouble(m_indexX);
      m_worldY = m_inputEnsemble.trace(0).header().getDouble(m_indexY);
      m_dragUEC.StartWorldX = m_worldX;
      m_dragUEC.StartWorldY = m_worldY;
      
      m_lineSegment.X1 = m_worldX;
      m_lineSegment.Y1 = m_worldY;
      m_lineSegment.X2 = m_worldX;
      m_lineSegment.Y2 = m_worldY;
      m_lineSegment.Valid = true;
      
      m_textStartX.setText(Tools_Strings.doubleToString(m_worldX,111));
      m_textStartY.setText(Tools_Strings.doubleToString(m_worldY,111));
      // The Current fields start equal to the Initial ones, so the first moveElement gives a
      // distance of about 1.0e-10 and leaves the coordinates unchanged.
      m_textMoveX.setText(m_textStartX.getText());
      m_textMoveY.setText(m_textStartY.getText());

      // Passing true reloads the wiggle plot and resets its zoom for the new ensemble; the map is
      // rebuilt after that with the plane already set.
      processEnsemble(true);
      reloadMapPlot();
    }// try
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }// catch
  }// dragReceiver

  /**
   * Mirror of dragReceiver for a shot: the ID is checked against the shot map and the Shot easting
   * and northing become the dragged coordinates. Invalid input gives the same -9999 and cleared
   * plots.
   */
  public void dragShot(Ensemble ensemble,int shotID)
  {
    try
    {
      // initially we assume the given shot ID is invalid
      m_selLabel.setText("");
      
      m_plane = Plane.None;
      m_elementID = shotID;
      RefractionStaticsProject.singleton().shotTable();
      HashMap_Integer map = RefractionStaticsProject.singleton().shotMap();
      if(map.containsKey(m_elementID) == false || ensemble == null) {
        m_elementID = -9999;
        m_widget.setEnsemble(0,null);
        m_widget.clearAndLoadWigglePaintables();
        m_widget.unzoom();
        reloadMapPlot();
        return;
      }// if

      m_inputEnsemble = ensemble.clone();
      if(m_inputEnsemble.traceCount() < 1) {
        m_elementID = -9999;
        m_widget.setEnsemble(0,null);
        m_widget.clearAndLoadWigglePaintables();
        m_widget.unzoom();
        reloadMapPlot();
        return;
      }// if
      
      // create the shot and receiver paintable
      m_shotPO = Tools_RefractionStaticsProject.loadGeomPO("Shot");
      m_shotPO.FixedColor = Color.LIGHT_GRAY;

      m_recPO = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
      m_recPO.FixedColor = Color.LIGHT_GRAY;

      // well, we passed a valid shot ID
      m_plane = Plane.Shot;
      m_selLabel.setText("Dragging shot " + Integer.toString(m_elementID));      

      Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
      // dictionary is looked up each time - since it could have changed since last load
      m_indexX = m_inputEnsemble.dictionary().getEntryIndex("Shot","Easting");
      m_indexY = m_inputEnsemble.dictionary().getEntryIndex("Shot","Northing");
      m_indexOtherX = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Easting");
      m_indexOtherY = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Northing");      
      m_indexOffset = m_inputEnsemble.dictionary().getEntryIndex("Trace","Offset");
      
      m_worldX = m_inputEnsemble.trace(0).header().getDouble(m_indexX);
      m_worldY = m_inputEnsemble.trace(0).header().getDouble(m_indexY);
      m_dragUEC.StartWorldX = m_worldX;
      m_dragUEC.StartWorldY = m_worldY;
      
      m_lineSegment.X1 = m_worldX;
      m_lineSegment.Y1 = m_worldY;
      m_lineSegment.X2 = m_worldX;
      m_lineSegment.Y2 = m_worldY;
      m_lineSegment.Valid = true;

      m_textStartX.setText(Tools_Strings.doubleToString(m_worldX,111));
      m_textStartY.setText(Tools_Strings.doubleToString(m_worldY,111));
      m_textMoveX.setText(m_textStartX.getText());
      m_textMoveY.setText(m_textStartY.getText());
      
      // The sequence runs before the map is rebuilt, so the wiggle plot already shows the shot at
      // its start position.
      processEnsemble(true);
      reloadMapPlot();
    }// try
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }// catch
  }// dragShot

}// DraggerWidget_V2
