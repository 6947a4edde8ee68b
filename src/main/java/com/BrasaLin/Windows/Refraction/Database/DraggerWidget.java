/*
 * Builds the split-pane editor where a shot's position is dragged on a basemap while a trace
 * display shows the effect on its ensemble. The left side is a card stack with the map, the
 * coordinate fields, a processing sequence and wiggle options. The right side is the trace plot
 * plus two axis lockers. dragShot loads the shot's traces into m_inputEnsemble and records the
 * start coordinates and header indexes. It then runs processEnsemble, which copies the input, runs
 * the sequence and passes the result to moveElement. Every drag, Enter in a coordinate field or
 * sequence change redraws through moveElement, and only acceptMove writes the position back to the
 * project.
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

public class DraggerWidget extends JSplitPane implements GenericObjectListener.Listener, ActionListener {

    // general stuff
    protected Java2D_SimpleComposite m_mapWidget;
    /**
     * Shows which shot is being dragged. It is cleared while no valid element is loaded.
     */
    protected JLabel m_selLabel = new JLabel(" ", JLabel.CENTER);

    // ensemble stuff
    protected Ensemble m_inputEnsemble = new Ensemble();
    protected Ensemble m_inputEnsemble_Copy = new Ensemble();
    /**
     * Holds the sequence's output. It is replaced on each processEnsemble call, and moveElement
     * edits its trace headers in place.
     */
    protected Ensemble m_processedEnsemble = new Ensemble();

    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;

    // quik-wiggle stuff
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;

    // worker ensenmble stuff
    protected Sequence_MainWidget m_workerWidget;
    protected EnsembleWorker_Sequence m_sequence;

    protected Java2D_AxisLocker m_axisLockerOffset;
    protected Java2D_AxisLocker m_axisLockerTime;

    // map coord stuff
    protected JTextField m_textStartX = new JTextField();
    protected JTextField m_textStartY = new JTextField();
    protected JTextField m_textMoveX = new JTextField();
    protected JTextField m_textMoveY = new JTextField();
    protected JTextField m_textMoveDistance = new JTextField();
    /**
     * Map mouse handler that reports drag end points to handleGenericObjectListener. Its start
     * point is set from the loaded shot position.
     */
    protected Java2D_UserEventConsumer_DragFixedLine m_dragUEC = new Java2D_UserEventConsumer_DragFixedLine();

    /**
     * ID of the loaded element, set to -9999 after a failed load.
     */
    protected int m_elementID;

    protected enum Plane {Shot, Receiver, None};
    /**
     * Stays None until a load succeeds. While it is None, moveElement and acceptMove return at
     * once and reloadMapPlot leaves the map empty.
     */
    protected Plane m_plane = Plane.None;

    /**
     * Start position of the element, read from the first trace header at load time. The distance
     * and the line segment's start are measured from it.
     */
    protected double m_worldX;
    protected double m_worldY;
    protected int m_indexOtherX;
    protected int m_indexOtherY;
    /**
     * Header entry indexes for the moved element's Easting and Northing. They are looked up in the
     * input ensemble's dictionary and applied to the processed ensemble's traces.
     */
    protected int m_indexX;
    protected int m_indexY;
    protected int m_indexOffset;

    // plots
    protected Java2D_Paintable_Table m_shotPO;
    protected Java2D_Paintable_Table m_recPO;
    /**
     * Line drawn on the map from the start position to the current position.
     */
    protected Java2D_Paintable_LineSegment m_lineSegment = new Java2D_Paintable_LineSegment();


    //******************************************************************
    // Constructor
    //******************************************************************
    public DraggerWidget() {

        super(JSplitPane.HORIZONTAL_SPLIT);

        try {

            // split pane with map to the left and ensemble display to the right
            setLeftComponent(createLeft());
            setRightComponent(createRightParent());


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createMapWidget() {

        try {

            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);


            m_mapWidget = new Java2D_SimpleComposite(false);
            m_mapWidget.setAxesVisible(true, true);
            m_mapWidget.setColorScaleVisible(false);

            Tools_FontChanger.changeSizeOfFont(m_selLabel, 1);
            m_selLabel.setForeground(Color.blue);
            m_selLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            main.addComponent(m_selLabel, 0);

            String s = "<HTML>Left-click and drag to move the shot or receiver to a new location. " +
                    "It may help to zoom in first. If no traces are visible make sure the axis locks are turned off. " +
                    "You may directly type in the new coordinates - be sure to press \"Enter\".</HTML>";
            JLabel lbl = new JLabel(s);
            lbl.setBorder(BorderFactory.createRaisedBevelBorder());
            main.addComponent(lbl, 0);


            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Coordinate info", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Initial X"), m_textStartX);
            grid.addSimple(row++, new JLabel("Initial Y"), m_textStartY);
            // The start coordinates are display-only; only the Current fields accept input.
            m_textStartX.setEnabled(false);
            m_textStartY.setEnabled(false);

            grid.addSimple(row++, new JLabel("Current X"), m_textMoveX);
            grid.addSimple(row++, new JLabel("Current Y"), m_textMoveY);
            // A JTextField fires an action when Enter is pressed, and actionPerformed turns that
            // into a redraw at the typed position.
            m_textMoveX.addActionListener(this);
            m_textMoveY.addActionListener(this);

            grid.addSimple(row++, new JLabel("Distance"), m_textMoveDistance);
            m_textMoveDistance.setEnabled(false);

            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            main.addComponent(m_mapWidget, 10);
            // Registering this widget sends each drag update from the map handler into
            // handleGenericObjectListener.
            m_dragUEC.addListener(this);
            m_mapWidget.mainWidget().addZoomer();
            m_mapWidget.mainWidget().addEventConsumer(m_dragUEC);

            return main;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createLeft() {

        try {
            // Note: on main class
            // m_inputEnsemble - used for original input ensemble prior to worker processing
            // m_inputEnsemble_Copy - used to copy m_inputEnsemble for use by the sequence without modifying m_inputEnsemble
            // m_processedEnsemble - used as the output from the sequence

            // ************** Ensemble processing sequence widget
            m_workerWidget = new Sequence_MainWidget("Dragger", EnsembleWorker_Sequence.SequenceType.Interactive);
            // The sequence is taken from its own widget, so edits made there notify this class,
            // which then reprocesses the ensemble.
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);


            // Wiggle widget
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget(null);
            m_wiggleOptionsWidget.setFill(false, true);
            m_wiggleOptionsWidget.setClippingState(true);

            BitmapCardWidget bmc = new BitmapCardWidget();
            // createMapWidget is called here, so the map, the coordinate fields and the drag
            // handler all exist once createLeft returns.
            bmc.addComponent(BitmapEnum.Basemap, createMapWidget(), "Basemap");
            bmc.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
            bmc.addComponent(BitmapEnum.Wiggle, m_wiggleOptionsWidget, "Wiggle display options");

            return bmc;


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //***********************************************************************
    // Create the Java2D ensemble display plot
    //***********************************************************************
    protected JComponent createRightPlot() {

        try {

            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);

            m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            // The horizontal axis is the Trace/Offset header, which moveElement causes to be
            // recomputed after it rewrites the coordinates.
            m_widget.setAxisTableColumn("Trace", "Offset");


            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            main.addComponent(m_widget, 10);
            m_widget.addZoomer();

            return main;


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //***********************************************************************
    // Right side of right-split panel
    //***********************************************************************
    protected JComponent createRightRight() {

        try {

            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);


            m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            // Each locker notifies this class, and handleGenericObjectListener forwards the
            // locker's locked flag and min/max to the trace display.
            m_axisLockerOffset.listener().addListener(this);

            m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            main.addComponent(m_axisLockerOffset, 0);
            main.addComponent(m_axisLockerTime, 0);

            main.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(main, -1, null, true);

            return main;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //***********************************************************************
    // Parent right component consisting of ensemble display plus right-right
    //***********************************************************************
    protected JComponent createRightParent() {

        try {

            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            splitter.setLeftComponent(createRightPlot());
            splitter.setRightComponent(createRightRight());
            splitter.setOneTouchExpandable(true);
            // A resize weight of 1.0 gives all extra width to the trace plot, while the locker
            // column keeps its size.
            splitter.setResizeWeight(1.0);

            return splitter;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //******************************************************************
    // ActionListener required method
    //******************************************************************
    public void actionPerformed(ActionEvent e) {

        try {

            // Both coordinate fields trigger the same redraw and keep the current zoom.
            if (e.getSource() == m_textMoveX) {
                moveElement(false);
                return;
            }

            if (e.getSource() == m_textMoveY) {
                moveElement(false);
                return;

            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void reloadWiggle() {

        try {

            // Puts the processed ensemble into display slot 0 and rebuilds the wiggle paintables
            // before resetting the zoom, so a newly loaded shot is shown in full.
            m_widget.setEnsemble(0, m_processedEnsemble);
            m_widget.clearAndLoadWigglePaintables();
            m_widget.unzoom();


        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void processEnsemble(boolean unzoom) {

        try {
            // A null input leaves m_processedEnsemble null.
            if (m_inputEnsemble == null) {
                m_processedEnsemble = null;
            } else {
                // Copying again on every call means each rerun of the sequence starts from the
                // unprocessed traces, not from the previous output.
                m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy);
                m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
            }


            // move the element
            moveElement(unzoom);


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //******************************************************************
    // GenericObjectListener.Listener required method
    //******************************************************************
    public void handleGenericObjectListener(Object sender, Object data) {

        try {

            if (sender == m_dragUEC) {
                // The drag end point is written into the Current fields first, because moveElement
                // reads the position from those fields, not from the drag handler.
                m_textMoveX.setText(Tools_Strings.doubleToString(m_dragUEC.EndWorldX, 111.0));
                m_textMoveY.setText(Tools_Strings.doubleToString(m_dragUEC.EndWorldY, 111.0));

                moveElement(false);

                // On release, the line segment is marked dirty and the map image is redrawn so the
                // final line is shown.
                if (m_dragUEC.JustReleased) {
                    m_lineSegment.Dirty = true;
                    m_mapWidget.mainWidget().forceImageRepaint();
                }

            }

            // The drag branch above does not return, so execution falls through to these checks,
            // and the sender comparisons keep them from acting.
            if (sender == m_axisLockerTime) {
                m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }

            if (sender == m_axisLockerOffset) {
                m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
                return;
            }

            if (sender == m_sequence) {
                // The ensemble is reprocessed only for sequence changes, and passing false keeps
                // the current zoom.
                if (m_sequence.MessageData.SequenceModified) {
                    processEnsemble(false);
                }

                return;
            }


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void acceptMove() {

        try {

            // Nothing is written when no element has been loaded.
            if (m_plane == Plane.None) {
                return;
            }

            // The position comes from the Current text fields, so typed and dragged values are
            // committed the same way. m_worldX/Y and the ±1e20 limits are passed to extractDouble
            // as extra arguments.
            double x = Tools_Widget.extractDouble(m_textMoveX, m_worldX, -1e20, 1e20);
            double y = Tools_Widget.extractDouble(m_textMoveY, m_worldY, -1e20, 1e20);

            if (m_plane == Plane.Shot) {
                // The project receives the element ID and the new X/Y, and this is the only call
                // that moves the element outside this widget.
                RefractionStaticsProject.singleton().moveShot(m_elementID, x, y);
            }

            if (m_plane == Plane.Receiver) {
                RefractionStaticsProject.singleton().moveReceiver(m_elementID, x, y);
            }


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected void moveElement(boolean unzoom) {

        try {

            if (m_plane == Plane.None) {
                return;
            }

            double x = Tools_Widget.extractDouble(m_textMoveX, m_worldX, -1e20, 1e20);
            double y = Tools_Widget.extractDouble(m_textMoveY, m_worldY, -1e20, 1e20);

            // The segment's end follows the current position, while its start stays at the load
            // position.
            m_lineSegment.X2 = x;
            m_lineSegment.Y2 = y;
            m_lineSegment.Valid = true;

            double dx = x - m_worldX;
            double dy = y - m_worldY;
            // The 1e-20 keeps the square-root argument above zero when nothing has moved. For dx
            // 30 and dy 40, the distance shown is sqrt(900+1600), which is 50.
            double dist = Math.sqrt(dx * dx + dy * dy + 1e-20);
            m_textMoveDistance.setText(Tools_Strings.doubleToString(dist, 111.0));


            // Each processed trace gets the same new X/Y, and only the header entries at m_indexX
            // and m_indexY are changed.
            for (int n = 0; n < m_processedEnsemble.traceCount(); n++) {
                m_processedEnsemble.trace(n).header().putDouble(m_indexX, x);
                m_processedEnsemble.trace(n).header().putDouble(m_indexY, y);
            }

            // This runs after the header rewrite so that the azimuth and offset values come from
            // the new coordinates, not the old ones.
            Tools_Ensemble.computeAzimuthAndOffset(m_processedEnsemble);


            // unzoom is true only for a fresh load through dragShot. Drags, Enter and sequence
            // edits repaint at the current zoom.
            if (unzoom) {
                reloadWiggle();
            } else {
                m_widget.forcePaintAll();
            }


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void reloadMapPlot() {

        try {

            Java2D_Widget w = m_mapWidget.mainWidget();
            w.clearPaintableList();

            // With nothing loaded, the map is left empty after the clear above.
            if (m_plane == Plane.None) {
                w.mooz();
                return;
            }

            // The geometry tables and the drag line are added again on every reload, because the
            // paintable list was cleared above.
            w.addPaintable(m_shotPO, -9999);
            w.addPaintable(m_recPO, -9999);
            w.addPaintable(m_lineSegment, -9999);
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //******************************************************************
    // Load a shot for dragging
    //******************************************************************
    public void dragShot(int shotID) {

        try {

            m_selLabel.setText("");
            // Setting the plane to None first means any early return below leaves moving and
            // accepting disabled.
            m_plane = Plane.None;
            m_elementID = shotID;


            // check for valid shot number
            RefractionStaticsProject.singleton().shotTable();
            HashMap_Integer map = RefractionStaticsProject.singleton().shotMap();
            if (map.containsKey(m_elementID) == false) {
                // An unknown ID clears the trace display and the map and marks the element as
                // -9999.
                m_elementID = -9999;
                m_widget.setEnsemble(0, null);
                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();
                reloadMapPlot();
                return;
            }


            // get the ensemble
            m_inputEnsemble.clearTraces(false);
            RefractionStaticsProject.singleton().ensemble_Shot(m_inputEnsemble, m_elementID, true);

            // A shot with no traces is handled like an unknown ID, since the start position is
            // read from trace 0.
            if (m_inputEnsemble.traceCount() < 1) {
                m_elementID = -9999;
                m_widget.setEnsemble(0, null);
                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();
                reloadMapPlot();
                return;
            }


            // Both geometry tables are reloaded on each call and drawn in light gray behind the
            // drag line.
            m_shotPO = Tools_RefractionStaticsProject.loadGeomPO("Shot");
            m_shotPO.FixedColor = Color.LIGHT_GRAY;

            m_recPO = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
            m_recPO.FixedColor = Color.LIGHT_GRAY;


            // continue
            m_plane = Plane.Shot;
            m_selLabel.setText("Dragging shot " + Integer.toString(m_elementID));


            Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
            // The shot's Easting and Northing entries are the ones rewritten during a drag. The
            // receiver and offset indexes are looked up as well.
            m_indexX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
            m_indexY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
            m_indexOtherX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
            m_indexOtherY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");

            m_indexOffset = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Offset");


            // The start point is taken from the first trace only.
            m_worldX = m_inputEnsemble.trace(0).header().getDouble(m_indexX);
            m_worldY = m_inputEnsemble.trace(0).header().getDouble(m_indexY);

            // The drag handler starts from the shot position, and the line segment collapses to
            // that point until the first move.
            m_dragUEC.StartWorldX = m_worldX;
            m_dragUEC.StartWorldY = m_worldY;

            m_lineSegment.X1 = m_worldX;
            m_lineSegment.Y1 = m_worldY;
            m_lineSegment.X2 = m_worldX;
            m_lineSegment.Y2 = m_worldY;
            m_lineSegment.Valid = true;

            m_textStartX.setText(Tools_Strings.doubleToString(m_worldX, 111.0));
            m_textStartY.setText(Tools_Strings.doubleToString(m_worldY, 111.0));

            // The Current fields start equal to the start fields, so the distance shown is near
            // zero until the user moves the element.
            m_textMoveX.setText(m_textStartX.getText());
            m_textMoveY.setText(m_textStartY.getText());

            // Processing runs before the map reload, with unzoom set so the display fits the new
            // shot. The moveElement call inside sees Plane.Shot and sets the line's end point.
            processEnsemble(true);
            reloadMapPlot();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

}
