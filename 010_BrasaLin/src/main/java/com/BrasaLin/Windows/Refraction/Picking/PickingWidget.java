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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.Overlay;
import com.BrasaLin.Windows.Java2D.OverlayEntry;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintState;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherLayer;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointInputHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;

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

public class PickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener,
                                                          ItemListener, Messenger.Listener
{
    // pick object
    public static interface PickListener
    {
        public void ensembleSelected(Ensemble ens);
        public void binSelected(int cmp);
        public void bin3DSelected(int binX, int binY);
        public void shotSelected(int shot);
        public void traceSelected(int shot,int trace);
        public void shotPressed(double worldX,double worldY);
        public void shotReleased(double worldX,double worldY);
        public void receiverSelected(int rec);
        public void receiverPressed(double worldX,double worldY);
        public void receiverReleased(double worldX,double worldY);
    }

    public Ensemble getEnsemble()
    {
        return selectedEnsemble;
    }

    public PickingWidget(PickListener listener)
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        listeners = new ArrayList<WeakReference<PickListener>>();
        pickPlane = PickPlaneEnum.Shot;
        pickGatherList = new ComboStringListWrapper(STRINGS[7]);
        gatherNames = null;
        labelsCheckBox = new JCheckBox(STRINGS[13]);
        dataCheckBox = new JCheckBox(STRINGS[33]);
        flagCheckBox = new JCheckBox(STRINGS[19]);
        sourceCheckBox = new JCheckBox(STRINGS[32]);
        autoSelectCheckBox = new JCheckBox(STRINGS[27]);
        modeCombo = new JComboBox<String>();
        updating = true;
        sparseCheckPaintable = null;
        sparseCheckPaintable2 = null;
        hasPickData = false;
        eventHandler = null;
        paintState = new PaintState();
        selectedEnsemble = new Ensemble();
        overlays = new ArrayList<OverlayEntry>();

        try
        {
            listeners.add(new WeakReference<PickListener>(listener));

            // controls for what to plot in subplot
            LinearLayoutWidget bottomSub = horz(0, null);
            bottomSub.addComponent(labelsCheckBox,0);
            bottomSub.addComponent(dataCheckBox,0);
            bottomSub.addComponent(sourceCheckBox,0);
            bottomSub.addComponent(flagCheckBox,10);
            sourceCheckBox.setSelected(true);
            sourceCheckBox.addActionListener(this);
            labelsCheckBox.setSelected(true);
            labelsCheckBox.addActionListener(this);
            dataCheckBox.setSelected(true);
            dataCheckBox.addActionListener(this);
            flagCheckBox.setSelected(true);
            flagCheckBox.addActionListener(this);

            // page widgets

            int row = 0;
            int col = 0;
            GridLayoutWidget w = createGridLayoutWidget(0, 0);

            refreshButton = w.createButton(STRINGS[21],this,row,col);
            w.addComponent(bottomSub,row,col+1,0.0,0.0);
            row++;

            // gather selection list
            reloadButton = w.createButton(STRINGS[28],this,row,col);
            w.addComponent(pickGatherList,row,col+1,0.0,10.0,1,2);
            row++;
            pickGatherList.listener().addListener(this);

            // mode combo
            applyButton = w.createButton(STRINGS[40],this,row,col);
            w.addComponent(modeCombo,row,col+1,0.0,10.0,1,2);
            row++;
            modeCombo.addItem(STRINGS[23]);
            modeCombo.addItem(STRINGS[12]);
            modeCombo.setSelectedIndex(0);
            modeCombo.addItemListener(this);



            // now actual plot panel

            // bottom panel for plotting
            plotPanel = new Canvas2D(true);
            plotPanel.setAxesVisible(false, false);
            plotPanel.setZoomEnabled(true,true);

            autoSelectCheckBox.setSelected(false);
            autoSelectCheckBox.addActionListener(this);
            addComponent(autoSelectCheckBox,0);

            // shrink the font of all the controls
            Tools_FontChanger.changeSizeOfFont(this, -2, null,true);

            // the plot gets added last, it will grow
            addComponent(plotPanel,10);

            // fill with data
            reloadPickList();

            // style the plot and paint
            rebuildPlot(true);

            // append the user selection event handlers
            updateEventHandlers();

            // listen for project changes
            Messenger.singleton().addListener(this);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void setEventHandler(KeyHandler handler)
    {
        try
        {
            eventHandler = handler;
            updateEventHandlers();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void setPaintEnabled(boolean state)
    {
        try
        {
            paintState.paintEnabled = state;
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void handleMessenger(Messenger.Message msg, Object sender, Object data)
    {
        try
        {
            boolean doRebuild =
                    msg == Messenger.Message.ProjectPolygonModified ||
                    msg == Messenger.Message.ProjectVersionChanged ||
                    msg == Messenger.Message.ReceiverGeometryChanged ||
                    msg == Messenger.Message.ShotGeometryChanged ||
                    msg == Messenger.Message.ShotKilled ||
                    msg == Messenger.Message.ReceiverKilled;

            if(doRebuild)
                rebuildPlot(false);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void clearPlot()
    {
        try
        {
            getPlot().clear();
        }
        catch(Exception e) {}
    }
    
    public void refreshPlot()
    {
        try
        {
            getPlot().refresh();
        }
        catch(Exception e) {}
    }

    public void addPickListener(PickListener listener)
    {
        try
        {
            if(listener != null)
                listeners.add(new WeakReference<PickListener>(listener));
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    protected JdbcSession getDatabase()
    {
        try
        {
            return RefractionModel.instance().getDatabase();
        }
        catch(Exception e) {ExceptionMonitor.add(e); return null;}
    }

    protected TableLayer createPickPaintable(
            String tableName,
            String popX,
            String popY,
            String query)
    {
        try
        {
            // create a table layer for the picks
            TableLayer fb = new TableLayer();

            // create table layer
            String keyName = tableName + STRINGS[10];
            fb.reset();
            fb.useFlag = false;

            boolean hasSourceFlag = false;

            // check the table for a flag column
            RefractionModel project = RefractionModel.instance();
            if(tableName.equalsIgnoreCase(STRINGS[38]))
                hasSourceFlag = project.shotTable().column_exists(STRINGS[41]);

            if(tableName.equalsIgnoreCase(STRINGS[25]))
                hasSourceFlag = project.receiverTable().column_exists(STRINGS[42]);
            
            
            // get the table
            if(query != null)
            {
                fb.useFlag = (hasSourceFlag && sourceCheckBox.isSelected());
                String source2 = "";
                if(!fb.useFlag)
                    source2 = String.format(STRINGS[2], STRINGS[9], STRINGS[1], popX, popY, query, keyName, tableName);
                else
                    source2 = String.format(STRINGS[4], STRINGS[6], STRINGS[31], STRINGS[42], STRINGS[36], popX, popY, query, keyName, tableName);

                // run query to get data
                Table_Abstract model2 = getDatabase().query(tableName,source2,Pecos.B);
                fb.setTable(model2);

                fb.setSelection(query);
                fb.highlighted = true;
                fb.symbol = Java2D_PointSymbol.FilledSquare;
                fb.showLabels = flagCheckBox.isSelected();
                fb.setXLabel(popX);
                fb.setYLabel(popY);
            }
            else
            {
                // get data with no subselection
                String source = String.format(STRINGS[8], popX, popY, keyName, tableName);
                Table_Abstract model2 = getDatabase().query(tableName,source,Pecos.B);
                fb.setTable(model2);
                fb.highlighted = false;
                fb.color = Color.LIGHT_GRAY;
                fb.symbol = Java2D_PointSymbol.Plus;
                fb.showLabels = false;
                fb.setXLabel(popX);
                fb.setYLabel(popY);
            }

            // return
            return fb;
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
        return null;
    }

    public void setCursorLocation(int x,int y)
    {
        try
        {
            paintState.cursorY = y;
            paintState.cursorX = x;
            plotPanel.repaint();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void setDisplayEnsemble(Ensemble data)
    {
        try
        {
            // don't update while a click is being held
            if(clickHandler != null && clickHandler.active && clickHandler.pressed)
                return;

            paintState.ensemble = data;
            plotPanel.repaint();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public Canvas2D getPlot()
    {
        return plotPanel;
    }

    public void updateGatherSelection()
    {
        try
        {
            if(gatherNames == null)
                return;

            // rebuild when the selected entry matches one of the special names
            String gatherName = pickGatherList.getSelectedString();
            boolean doRebuild =
                    gatherName.equalsIgnoreCase(STRINGS[42]) ||
                    gatherName.equalsIgnoreCase(STRINGS[26]) ||
                    gatherName.startsWith(STRINGS[43]) ||
                    gatherName.startsWith(STRINGS[5]);
            if(doRebuild)
                rebuildPlot(false);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void clearOverlays()
    {
        overlays.clear();
    }

    public void addOverlay(Overlay layer, int zOrder)
    {
        try
        {
            if(layer == null) return;
            OverlayEntry e = new OverlayEntry();
            e.overlay = layer;
            e.zOrder = zOrder;
            overlays.add(e);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void setShowSelection(boolean state)
    {
        try
        {
            paintState.showSelection = state;
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void rebuildPlot(boolean hasSelection)
    {
        try
        {
            // rebuild all the styles for the paintables

            paintState.cursorY = -9999;
            paintState.cursorX = -9999;
            if(!hasSelection)
                getPlot().clear();

            GraphView graph = plotPanel.getGraph();
            graph.clearLayers();

            // add overlays
            for(OverlayEntry o : overlays)
                graph.addLayer(o.overlay, o.zOrder);

            // setup visual render layers

            String xHeader = STRINGS[22];
            String yHeader = STRINGS[17];
            String gatherQuery = STRINGS[18];
            if(gatherNames != null)
                gatherQuery = pickGatherList.getSelectedString();

            paintState.xHeader = xHeader;
            paintState.yHeader = yHeader;

            hasPickData = false;
            if(xHeader.equalsIgnoreCase(STRINGS[37]))
                if(yHeader.equalsIgnoreCase(STRINGS[15]))
                    hasPickData = true;

            // if we have the data, add
            if(hasPickData)
            {
                CurvePaintable picks = RefractionModel.instance().getPolygon();
                if(picks.isValid())
                    graph.addLayer(picks,-9999);
            }

            // sparse
            sparseCheckPaintable = null;
            sparseCheckPaintable2 = null;
            if(pickPlane == PickPlaneEnum.Sparse)
            {
                // create a paintable which will show the source pick plane
                // and another for the receivers
                sparseCheckPaintable = createPickPaintable(STRINGS[38], xHeader, yHeader, null);
                graph.addLayer(sparseCheckPaintable,-9999);
                sparseCheckPaintable2 = createPickPaintable(STRINGS[25], xHeader, yHeader, null);
                graph.addLayer(sparseCheckPaintable2,-9999);

                // add sparse cmp trace data
                SparseCmpGatherManager gathers = RefractionModel.instance().getSparseGathers();
                if(gathers.size() > 0)
                {
                    SparseGatherLayer layer = new SparseGatherLayer(gathers);
                    graph.addLayer(layer,-9999);
                }
            }

            // bin
            if(pickPlane == PickPlaneEnum.Bin)
            {
                // create a paintable which will show the source pick plane
                // and another for the receivers
                sparseCheckPaintable = createPickPaintable(STRINGS[38], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable,-9999);
                sparseCheckPaintable2 = createPickPaintable(STRINGS[25], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable2,-9999);
            }

            // sources
            if(pickPlane == PickPlaneEnum.Shot)
            {
                // add data if we have it
                if(hasPickData && dataCheckBox.isSelected())
                {
                    sparseCheckPaintable2 = createPickPaintable(STRINGS[25], xHeader, yHeader, null);
                    graph.addLayer(sparseCheckPaintable2,-9999);
                }

                // allways add shots
                sparseCheckPaintable = createPickPaintable(STRINGS[38], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable,-9999);
            }

            // receivers
            if(pickPlane == PickPlaneEnum.Receiver)
            {
                // add data if we have it
                if(hasPickData && dataCheckBox.isSelected())
                {
                    sparseCheckPaintable = createPickPaintable(STRINGS[38], xHeader, yHeader, null);
                    graph.addLayer(sparseCheckPaintable,-9999);
                }

                // allways add receivers
                sparseCheckPaintable2 = createPickPaintable(STRINGS[25], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable2,-9999);
            }

            // offset
            if(pickPlane == PickPlaneEnum.Offset)
            {
                // create a paintable which will show the source pick plane
                // and another for the receivers
                sparseCheckPaintable = createPickPaintable(STRINGS[38], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable,-9999);
                sparseCheckPaintable2 = createPickPaintable(STRINGS[25], xHeader, yHeader, gatherQuery);
                graph.addLayer(sparseCheckPaintable2,-9999);
            }

            // styling based on view mode
            paintState.pickPlane = pickPlane;
            graph.addLayer(paintState,-9999);
            if(hasPickData)
                graph.getRenderMode().setLayerType(RenderMode.PlotLayerType.Basemap);
            else
                graph.getRenderMode().setLayerType(RenderMode.PlotLayerType.Normal);

            // update string flags
            plotPanel.setXHeader(xHeader);
            plotPanel.setYHeader(yHeader);
            plotPanel.setGatherQuery(gatherQuery);

            // render all layers
            graph.render();

            // update the pick documents
            updateEventHandlers();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}

        // refresh paint
        try
        {
            getPlot().refresh();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    protected void updateEventHandlers()
    {
        try
        {
            GraphView g = plotPanel.getGraph();

            // remove handlers
            g.removeMouseHandlers();
            g.removeKeyHandlers();

            // the key handler is always added back
            if(eventHandler != null)
                 g.addHandler(eventHandler);

            //add pick document
            if(clickHandler == null) {clickHandler = new ClickHandler(); clickHandler.addListener(this);}
            if(dragHandler == null) {dragHandler = new DragHandler(g); dragHandler.addListener(this);}
            dragHandler.autoSelect = autoSelectCheckBox.isSelected();
            if(pickHandler == null) {pickHandler = new PointPicker(1); pickHandler.addListener(this);}

            // selection defines state of pick panel
            if(modeCombo.getSelectedIndex() == 2)
            {
                // normal selection
                clickHandler.active = false;

                // edit shots
                if(pickPlane == PickPlaneEnum.Shot)
                    clickHandler.setTarget(paintState.ensemble, STRINGS[38]);
                if(pickPlane == PickPlaneEnum.Receiver)
                    clickHandler.setTarget(paintState.ensemble, STRINGS[25]);


                if(clickHandler.active)
                    g.addHandler(clickHandler);
                else
                    System.err.println(STRINGS[20]);

            }
            else
            if(modeCombo.getSelectedIndex() == 0)
            {              
                // if we are adding/editing sparse or bin picks
                if(pickPlane == PickPlaneEnum.Bin || pickPlane == PickPlaneEnum.Sparse)
                {
                    g.addHandler(pickHandler);
                }
                else
                {
                    // drag handler on the matching layer
                    if(pickPlane == PickPlaneEnum.Receiver)
                    {
                        g.addHandler(dragHandler);
                        dragHandler.layer = sparseCheckPaintable2;
                    }
                    else
                    if(pickPlane == PickPlaneEnum.Shot)
                    {
                        g.addHandler(dragHandler);
                        dragHandler.layer = sparseCheckPaintable;
                    }
                }
            }
            else
            if(modeCombo.getSelectedIndex() == 1)
            {
                // bin polygon input
                if(polygonHandler == null) {polygonHandler = new PointInputHandler(); polygonHandler.addListener(this); polygonHandler.closedPolygon = true;}
                g.addHandler(polygonHandler);
            }
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void reloadPickList()
    {
        try
        {
            // fill the pick list box
            gatherNames = null;

            // shot
            if(pickPlane == PickPlaneEnum.Shot)
                gatherNames = getDatabase().getGatherNames(STRINGS[0]);

            // rec
            if(pickPlane == PickPlaneEnum.Receiver)
                gatherNames = getDatabase().getGatherNames(STRINGS[3]);

            // bin
            if(pickPlane == PickPlaneEnum.Bin)
                gatherNames = getDatabase().getCommonGatherNames(STRINGS[25],STRINGS[38]);

            // sparse
            if(pickPlane == PickPlaneEnum.Sparse)
                gatherNames = getDatabase().getCommonGatherNames(STRINGS[25],STRINGS[38]);

            // offset
            if(pickPlane == PickPlaneEnum.Offset)
                gatherNames = getDatabase().getCommonGatherNames(STRINGS[25],STRINGS[38]);


            // add the header names
            pickGatherList.removeAllItems();
            pickGatherList.setEnabled(gatherNames != null);
            if(gatherNames != null)
                pickGatherList.setStringArray(gatherNames);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public void setPickPlane(PickPlaneEnum pickType)
    {
        try
        {
                // update pick


                pickPlane = pickType;
                updating = true;
                
                // update combo box for input mode

                
                int index = modeCombo.getSelectedIndex();
                modeCombo.removeAllItems();
                if(pickPlane == PickPlaneEnum.Shot)
                    modeCombo.addItem(STRINGS[24]);
                if(pickPlane == PickPlaneEnum.Receiver)
                    modeCombo.addItem(STRINGS[34]);
                if(pickPlane == PickPlaneEnum.Bin)
                    modeCombo.addItem(STRINGS[11]);
                if(pickPlane == PickPlaneEnum.Sparse)
                    modeCombo.addItem(STRINGS[29]);

                if(pickPlane == PickPlaneEnum.Shot)
                    dataCheckBox.setText(STRINGS[14]);
                if(pickPlane == PickPlaneEnum.Receiver)
                    dataCheckBox.setText(STRINGS[35]);
                
                dataCheckBox.setVisible(pickPlane != PickPlaneEnum.Bin);

                modeCombo.addItem(STRINGS[30]);
                modeCombo.setSelectedIndex(index);
                
                if(pickPlane == PickPlaneEnum.Shot)
                    modeCombo.addItem(STRINGS[39]);
                if(pickPlane == PickPlaneEnum.Receiver)
                    modeCombo.addItem(STRINGS[16]);

                
                updating = false;
                
                // update combo box for cmp list

                reloadPickList();

                // update paint state for pick plane

                rebuildPlot(true);

                // update the pick document

                updateEventHandlers();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    protected JComponent createContentPanel()
    {
        try
        {
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            return panel;
        }
        catch(Exception e) {ExceptionMonitor.add(e); return null;}
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
        try
        {
            if(event.getSource() == modeCombo)
            {
                if(!updating)
                    updateEventHandlers();
            }
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            RefractionModel project = RefractionModel.instance();

            if(event.getSource() == dataCheckBox ||
               event.getSource() == flagCheckBox ||
               event.getSource() == sourceCheckBox)
            {
                rebuildPlot(false);
            }
            else
            if(event.getSource() == autoSelectCheckBox)
            {
                updateEventHandlers();
            }
            else
            if(event.getSource() == labelsCheckBox)
            {
                paintState.showLabels = labelsCheckBox.isSelected();
                plotPanel.repaint();
            }
            else
            if(event.getSource() == reloadButton)
            {
                reloadPickList();
            }
            else  
            if(event.getSource() == refreshButton)
            {
                rebuildPlot(false);
            }  
            else
            if(applyButton == event.getSource())
            {
                project.getPolygon().clear();
                project.polygonChanged();
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified,this,this);
            }
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    public int getClickX()
    {
        return pickHandler.screenX;
    }

    public int getClickY()
    {
        return pickHandler.screenY;
    }

    public double getClickWorldX()
    {
        return pickHandler.worldX;
    }

    public double getClickWorldY()
    {
        return pickHandler.worldY;
    }

    public void handleGenericObjectListener(Object sender,Object data)
    {
        try
        {
            if(sender == pickGatherList)
                rebuildPlot(false);
            else
            {
                RefractionModel project = RefractionModel.instance();

                // the user clicked on the plot
                if(sender == clickHandler)
                {
                    if(clickHandler.pressed)
                    {
                        for(WeakReference<PickListener> r : listeners)
                        {
                            PickListener o = r.get();
                            if(o != null)
                            {
                                if(pickPlane == PickPlaneEnum.Shot)
                                    o.shotPressed(clickHandler.worldX,clickHandler.worldY);
                                if(pickPlane == PickPlaneEnum.Receiver)
                                    o.receiverPressed(clickHandler.worldX,clickHandler.worldY);
                            }
                        }
                    }
                    else
                    if(clickHandler.released)
                    {
                        modeCombo.setSelectedIndex(0);

                        // event handlers
                        for(WeakReference<PickListener> r : listeners)
                        {
                            PickListener o = r.get();
                            if(o != null)
                            {
                                if(pickPlane == PickPlaneEnum.Receiver)
                                    o.receiverReleased(clickHandler.worldX,clickHandler.worldY);
                                if(pickPlane == PickPlaneEnum.Shot)
                                    o.shotReleased(clickHandler.worldX,clickHandler.worldY);
                            }
                        }
                    }
                }
                else
                // edit the polygon
                if(sender == polygonHandler)
                {
                    if(polygonHandler.cancelled)
                        ;
                    else
                    if(polygonHandler.finished)
                    {
                        int count = polygonHandler.getPointCount();
                        if(polygonHandler.getPointCount() >= 3)
                        {
                            CurvePaintable paint = project.getPolygon();
                            paint.x = new double[count];
                            paint.y = new double[count];
                            for(int i = 0; i < count; i++)
                            {
                                paint.x[i] = polygonHandler.getX(i);
                                paint.y[i] = polygonHandler.getY(i);
                            }
                            project.polygonChanged();
                            Messenger.broadcast(Messenger.Message.ProjectPolygonModified,sender,null);
                        }
                    }
                }
                else
                // drag events
                if(sender == dragHandler)
                {
                    // report receiver selection
                    if(pickPlane == PickPlaneEnum.Receiver)
                    {
                        // get the receiver
                        int cmp = dragHandler.index;
                        if(cmp < 0)
                            return;

                        // notify
                        for(WeakReference<PickListener> wr : listeners)
                        {
                            PickListener l = wr.get();
                            if(l != null && dragHandler.traceIndex < 0)
                                l.receiverSelected(cmp);
                        }
                    }
                    else
                    if(pickPlane == PickPlaneEnum.Shot)
                    {
                        // get the shot
                        int shot = dragHandler.index;
                        if(shot < 0)
                            return;

                        // notify
                        for(WeakReference<PickListener> wr : listeners)
                        {
                            PickListener l = wr.get();
                            if(l != null)
                                if(dragHandler.traceIndex >= 0)
                                    l.traceSelected(shot,dragHandler.traceIndex);
                                else
                                    l.shotSelected(shot);
                        }
                    }
                }
                else
                // the selection was points
                if(sender == pickHandler)
                {
                    // get cmp of selected point
                    {
                        if(
                            (pickPlane == PickPlaneEnum.Bin && hasPickData &&
                             project.hasCmpBinning()))
                        {
                            int cmp = project.getCmpBinning().findCmp(pickHandler.worldX, pickHandler.worldY);

                            // broadcast to the rest of the application, otherwise notify the listeners
                            if(pickHandler.broadcast)
                                Messenger.broadcastBin2DSelected(this,cmp);
                            else
                            {
                                // event handlers
                                for(WeakReference<PickListener> r : listeners)
                                {
                                    PickListener o = r.get();
                                    if(o != null)
                                        o.binSelected(cmp);
                                }
                            }
                        }

                        // if the bin is sparse, get a real selection
                        if(pickPlane == PickPlaneEnum.Sparse && hasPickData &&
                           project.hasBinGrid())
                        {
                            // find the cmp closest to this location
                            RefractionModel project2 = RefractionModel.instance();
                            SparseCmpGatherManager mgr = RefractionModel.instance().getSparseGathers();
                            mgr.selectNearestCMP(pickHandler.worldX,pickHandler.worldY,selectedEnsemble);

                            // fill in the ensemble headers from the trace table
                            project2.getSeismicData().traceTable().fillEnsembleHeaders(selectedEnsemble);

                            // correct all headers to the deployment geometry.
                            project2.correctHeaders(selectedEnsemble,true,true);

                            project2.selectEnsemble(selectedEnsemble);

                            // event handlers
                            for(WeakReference<PickListener> r : listeners)
                            {
                                PickListener o = r.get();
                                if(o != null)
                                    o.ensembleSelected(selectedEnsemble);
                            }

                        }
                        
                        // 3D bin selection
                        if(pickPlane == PickPlaneEnum.Bin && hasPickData &&
                           project.hasBinGrid())
                        {
                            int binX,binY;
                            double xCoord = pickHandler.worldX;
                            double yCoord = pickHandler.worldY;

                            // set the location and query to see what cmp we land in
                            RefractionModel refract = RefractionModel.instance();
                            refract.getBinGrid().setWorldLocation(xCoord,yCoord);
                            binX = refract.getBinGrid().binX;
                            binY = refract.getBinGrid().binY;

                            // broadcast to the rest of the application, otherwise notify the listeners
                            if(pickHandler.broadcast)
                                Messenger.broadcastBin3DSelected(this,binX,binY);
                            else
                            {
                                // notify bin selection
                                for(WeakReference<PickListener> r : listeners)
                                {
                                    PickListener o = r.get();
                                    if(o != null)
                                        o.bin3DSelected(binX,binY);
                                }
                            }
                        }

                        if(pickPlane == PickPlaneEnum.Shot)
                        {
                            int shot = sparseCheckPaintable.findPoint(pickHandler.screenX,pickHandler.screenY);
                            if(shot < 0) return;

                            // broadcast to the rest of the application, otherwise notify the listeners
                            if(pickHandler.broadcast)
                                Messenger.broadcastShotSelected(this,shot);
                            else
                            {
                                // notify shot selection
                                for(WeakReference<PickListener> r : listeners)
                                {
                                    PickListener o = r.get();
                                    if(o != null)
                                        o.shotSelected(shot);
                                }
                            }
                        }
                        if(pickPlane == PickPlaneEnum.Receiver)
                        {
                            int rec = sparseCheckPaintable2.findPoint(pickHandler.screenX,pickHandler.screenY);
                            if(rec < 0) return;

                            // broadcast to the rest of the application, otherwise notify the listeners
                            if(pickHandler.broadcast)
                                Messenger.broadcastReceiverSelected(this, rec);
                            else
                            {
                                // notify receiver selection
                                for(WeakReference<PickListener> r : listeners)
                                {
                                    PickListener o = r.get();
                                    if(o != null)
                                        o.receiverSelected(rec);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }

    protected TableLayer sparseCheckPaintable;
    protected TableLayer sparseCheckPaintable2;
    protected boolean hasPickData;
    protected Ensemble selectedEnsemble;
    protected ArrayList<WeakReference<PickListener>> listeners;
    protected Canvas2D plotPanel;
    protected PickPlaneEnum pickPlane;
    protected JButton reloadButton;
    protected ComboStringListWrapper pickGatherList;
    protected ArrayList<String> gatherNames;
    protected JCheckBox labelsCheckBox;
    protected JCheckBox dataCheckBox;
    protected JCheckBox flagCheckBox;
    protected JCheckBox sourceCheckBox;
    protected JCheckBox autoSelectCheckBox;
    protected JComboBox<String> modeCombo;
    protected boolean updating;
    protected JButton applyButton;
    protected JButton refreshButton;
    protected ClickHandler clickHandler;
    protected DragHandler dragHandler;
    protected PointPicker pickHandler;
    protected KeyHandler eventHandler;
    protected PointInputHandler polygonHandler;
    protected PaintState paintState;
    protected ArrayList<OverlayEntry> overlays;

	private static final String[] STRINGS;
	
	// decodes the string table
	static {
		String[] table = new String[44];
		int tableIndex = 0;
		String source = "";
		int sourceLength = "".length();
		char step = '\u0004';
		int pos = -1;
		decode:
		while (true) {
			int hash = 35;
			pos++;
			String chunk = source.substring(pos, pos + step);
			int mode = -1;
			while (true) {
				char[] characters = chunk.toCharArray();
				for (int index = 0; index < characters.length; index++) {
					int key;
					switch (index % 7) {
						case 0:
							key = 79;
							break;
						case 1:
							key = 116;
							break;
						case 2:
							key = 126;
							break;
						case 3:
							key = 102;
							break;
						case 4:
							key = 56;
							break;
						case 5:
							key = 18;
							break;
						default:
							key = 84;
							break;
					}
					characters[index] = (char) (characters[index] ^ (hash ^ key));
				}
				String decodedText = new String(characters).intern();
				table[tableIndex++] = decodedText;
				pos += step;
				if (pos < sourceLength) {
					step = source.charAt(pos);
					if (mode != 0)
						continue decode;
				} else if (mode == 0) {
					STRINGS = table;
					break decode;
				} else {
					source = "";
					sourceLength = "".length();
					step = '\f';
					pos = -1;
				}
				hash = 89;
				pos++;
				chunk = source.substring(pos, pos + step);
				mode = 0;
			}
		}
	}
}
