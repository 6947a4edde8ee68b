/*
 * Draws shot and receiver positions from the project database on a zoomable canvas, and turns
 * mouse input on it into selections that are passed to registered listeners or broadcast through
 * Messenger. The pick plane set by setPickPlane decides which tables reloadStringList and
 * refreshDisplay read, and which input handler updateHandlers installs. The type combo switches
 * between point or trace picking (index 0), polygon drawing (index 1) and event picking (index 2).
 * Each handler calls back into handleGenericObjectListener, which turns the pick into listener
 * callbacks. refreshDisplay writes the paintables and dataLoaded that the handler code later
 * reads, so it must run before updateHandlers. Labels and SQL templates come from a static string
 * table that is built when the class loads.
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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PlotAxes.AxisDirection;
import com.BrasaLin.Windows.Java2D.PlotItem;
import com.BrasaLin.Windows.Java2D.PlotItemEntry;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.Paintables.PickMarkerPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventPickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointInputHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TracePickHandler;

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

/**
 * One object takes four kinds of events: button and checkbox actions, combo item changes, handler
 * callbacks and messenger notifications. Each callback dispatches by comparing the event source
 * against the fields below.
 */
public class PickPlaneWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener
{
    /**
     * Returns the widget's own ensemble, which is created once in the constructor. Sparse-plane
     * picks refill this same instance rather than replacing it.
     */
    public Ensemble getEnsemble()
    {
        return ensemble;
    }

    /**
     * Every field is assigned before the try block, so a failure while the layout is built still
     * leaves later methods with non-null members. The parent is registered as the first listener
     * through a weak reference. The plane starts as Shot, but the combo gets only two fixed
     * entries here, so combo index 2 does not exist until setPickPlane rebuilds the list.
     */
    public PickPlaneWidget(PickPlaneListener parent_)
    {
        super(Direction.Vertical,0,null);

        listeners=new ArrayList<WeakReference<PickPlaneListener>>();
        pickPlane=PickPlaneEnum.Shot;
        stringList=new ComboStringListWrapper(strings[19]);
        stringItems=null;
        overlayCheckBox=new JCheckBox(strings[20]);
        pickCheckBox=new JCheckBox(strings[32]);
        filterCheckBox=new JCheckBox(strings[40]);
        highlightCheckBox=new JCheckBox(strings[11]);
        enableCheckBox=new JCheckBox(strings[0]);
        typeCombo=new JComboBox<String>();
        // updating stays true until setPickPlane clears it, so itemStateChanged ignores combo
        // changes until setPickPlane has run at least once.
        updating=true;
        shotPaintable=null;
        receiverPaintable=null;
        dataLoaded=false;
        eventHandler=null;
        pickPaintable=new PickMarkerPaintable();
        ensemble=new Ensemble();
        pickedItems=new ArrayList<PlotItemEntry>();

        try {
            listeners.add(new WeakReference<PickPlaneListener>(parent_));

            LinearLayoutWidget panel=LinearLayoutWidget.horz(0,null);
            panel.addComponent(overlayCheckBox,0);
            panel.addComponent(pickCheckBox,0);
            panel.addComponent(highlightCheckBox, 0);
            panel.addComponent(filterCheckBox,10);

            // All four checkboxes start selected, so highlighting, overlay, background picks and
            // the pickable filter are all on by default.
            highlightCheckBox.setSelected(true);
            highlightCheckBox.addActionListener(this);

            overlayCheckBox.setSelected(true);
            overlayCheckBox.addActionListener(this);

            pickCheckBox.setSelected(true);
            pickCheckBox.addActionListener(this);

            filterCheckBox.setSelected(true);
            filterCheckBox.addActionListener(this);

            // Grid rows are filled top to bottom: row 0 holds the refresh button and the checkbox
            // panel, row 1 the load button and the column list, and row 2 the apply button and the
            // type combo.
            GridLayoutWidget grid = createGridLayoutWidget(0,0);
            int row=0;
            {
                refreshButton=grid.createButton(strings[16], this, row,0);

                grid.addComponent(panel,row,1,0,0);
                row++;
            }

            {
                loadButton=grid.createButton(strings[17], this, row,0);

                grid.addComponent(stringList,row,1,0,10,1,2);
                row++;

                // Any selection in the column list reaches handleGenericObjectListener, which
                // rebuilds the display for the newly chosen colour column.
                stringList.listener().addListener(this);
            }
            {
                applyButton=grid.createButton(strings[5], this, row,0);

                grid.addComponent(typeCombo,row,1,0,10,1,2);
                row++;

                typeCombo.addItem(strings[8]);
                typeCombo.addItem(strings[35]);
                typeCombo.setSelectedIndex(0);
                // The item listener is attached after the initial setSelectedIndex, so choosing
                // the first entry does not trigger a handler update.
                typeCombo.addItemListener(this);
            }
            {
                plot=new CanvasPanel(true);
                plot.setAxesVisible(false,false);
                plot.setZoomable(true,true);
                {
                    // The enable checkbox starts cleared, so the trace handler is installed but
                    // disabled until the user ticks it.
                    enableCheckBox.setSelected(false);
                    enableCheckBox.addActionListener(this);
                    addComponent(enableCheckBox,     0);

                    // The font is shrunk before the plot is added, so this call runs on the
                    // components added so far.
                    Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
                }
                addComponent(plot,10);
            }

            // The column list is loaded first so that refreshDisplay can read the selected colour
            // column. refreshDisplay then creates the paintables that updateHandlers hands to the
            // trace handler.
            reloadStringList();
            refreshDisplay(true);
            updateHandlers();

            Messenger.singleton().addListener(this);

        } catch(Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Stores the drag handler and reinstalls all handlers at once. Passing null means no drag
     * handler is added on this or any later update.
     */
    public void setEventHandler(DragHandler handler_)
    {
        try {
            eventHandler=handler_;
            updateHandlers();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Only sets the marker's flag. No repaint is requested, so the change appears on the next
     * paint.
     */
    public void setPaintFlag(boolean flag_)
    {
        try {
            pickPaintable.paintFlag = flag_;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Of the messages received, only the six polygon, version, geometry and kill messages trigger
     * a rebuild. The rebuild runs with reset false, so the plot is cleared first.
     */
    public void handleMessenger(Messenger.Message type_,Object sender_,Object object_)
    {
        try {
            boolean refresh_=
                    type_== Messenger.Message.ProjectPolygonModified||
                            type_== Messenger.Message.ProjectVersionChanged ||
                            type_== Messenger.Message.ReceiverGeometryChanged ||
                            type_== Messenger.Message.ShotGeometryChanged ||
                            type_== Messenger.Message.ShotKilled ||
                            type_== Messenger.Message.ReceiverKilled;

            if (refresh_) refreshDisplay(false);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Any exception here is ignored without reporting, unlike most methods in this class.
     */
    public void clearPlot()
    {
        try {
            getPlot().clear();
        }
        catch (Exception e) {}
    }
    public void refreshPlot()
    {
        try {getPlot().refresh();}

        catch (Exception e) {}
    }
    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice receives every
     * callback twice.
     */
    public void addListener2(PickPlaneListener listener_)
    {
        try {
            if(listener_!=null) listeners.add(new WeakReference<PickPlaneListener>(listener_));
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Returns null if the project lookup throws. A caller that then dereferences the result fails
     * inside its own try block.
     */
    protected DatabaseConnection                 getDatabase()
    {
        try {return RefractionModel2.getInstance().getDatabase();}
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    /**
     * Builds one point layer for a table in one of two styles. With a colour column the points are
     * filled squares coloured by that column, and their pickable flag follows the filter checkbox.
     * The query also switches to the bin-filter template when the table has the column named by
     * entry 43 and highlighting is checked. Without a colour column the points are light-grey plus
     * signs whose pickable flag is false. Returns null after any exception.
     */
    protected Paintable createPickPaintable(String tableName_,String axis1_,String axis2_,String colorCol_)
    {
        RefractionModel2[] models = PickingRegistry.getModels();
        try {
            Paintable paintable=new Paintable();
            // The label is the table name plus entry 33, and it is passed into each SQL template
            // as its second-to-last argument.
            String label=tableName_+strings[33];

            paintable.reset();

            paintable.useBinFilter=false;

            RefractionModel2 project=RefractionModel2.getInstance();

            // The bin-column check runs only for the two table names that map to shotTable and
            // receiverTable. Any other table keeps binExists false, which turns the bin filter
            // off.
            boolean binExists=false;
            if(tableName_.equalsIgnoreCase(strings[21]))
                binExists=project.shotTable().column_exists(strings[43]);

            if(tableName_.equalsIgnoreCase(strings[34]))
                binExists=project.receiverTable().column_exists(strings[43]);

            if(colorCol_!=null)
            {
                paintable.useBinFilter=binExists&&highlightCheckBox.isSelected();

                {
                    String sql="";
                    // The bin-filter template takes nine format arguments and the plain coloured
                    // template takes seven. Both end with the label and the table name.
                    if(paintable.useBinFilter)
                    {
                        sql= String.format(strings[41],
                                strings[3],
                                strings[4],
                                strings[43],

                                strings[13],axis1_,axis2_,colorCol_,

                                label, tableName_);
                    }
                    else
                    {
                        sql=String.format(strings[25],strings[10],strings[23],axis1_, axis2_, colorCol_, label, tableName_);
                    }
                    // The queried rows become the layer's data, and the columns named by axis1_
                    // and axis2_ become its X and Y below.
                    Table_Abstract table=getDatabase().query(tableName_,sql,Pecos.C);
                    paintable.setTable(table);
                    paintable.setColorColumn(colorCol_);
                }

                paintable.useColorColumn=true;
                paintable.symbol=Java2D_PointSymbol.FilledSquare;
                paintable.pickable=filterCheckBox.isSelected();

                {
                    paintable.setXColumn(axis1_);
                    paintable.setYColumn(axis2_);
                    return paintable;
                }
            }

            // Uncoloured branch: this template takes only the two axis columns, the label and the
            // table name.
            String sql=String.format(strings[36],axis1_,axis2_,label,tableName_);
            Table_Abstract table=getDatabase().query(tableName_,sql,Pecos.C);
            paintable.setTable(table);

            paintable.useColorColumn=false;
            paintable.color=Color.LIGHT_GRAY;
            paintable.symbol=Java2D_PointSymbol.Plus;
            paintable.pickable=false;

            paintable.setXColumn(axis1_);
            paintable.setYColumn(axis2_);

            return paintable;
        }

        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    /**
     * Stores the marker position and repaints at once. refreshDisplay moves the marker back to
     * -9999, -9999.
     */
    public void setPickLocation(int x_,int y_)
    {
        try {
            pickPaintable.pickY=y_;
            pickPaintable.pickX=x_;

            plot.repaint();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * While the event-pick handler is supported and reports a pending change, the incoming
     * ensemble is dropped and the marker keeps its current one.
     */
    public void setEnsemble(Ensemble ensemble_)
    {
        try {
            if(clickHandler!=null && clickHandler.supported) if(clickHandler.changed) return;
            pickPaintable.ensemble=ensemble_;
            plot.repaint();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    public CanvasPanel getPlot()
    {
        return plot;
    }
    /**
     * Does nothing when no column list is loaded. Only labels equal to entries 7 or 2, or starting
     * with entries 24 or 12, cause a rebuild. Any other selection is ignored here.
     */
    public void onStringSelected()
    {
        try {
            if(stringItems==null) return;
            {
                String label=stringList.getSelectedString();

                boolean refresh=false;
                {
                    if(label.equalsIgnoreCase(strings[7]))       refresh =true;
                    else if(label.equalsIgnoreCase(strings[2]))  refresh =true;

                    else if(label.startsWith(strings[24]))  refresh =true;
                    else if(label.startsWith(strings[12]))  refresh =true;
                }
                if(refresh) refreshDisplay(false);
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Only empties the list. Entries already in the view stay visible until refreshDisplay
     * rebuilds it.
     */
    public void clearPicks()
    {
        pickedItems.clear();
    }
    /**
     * Null points are ignored. A stored pick appears only after the next refreshDisplay, which
     * adds picked items to the view before any other layer.
     */
    public void addPick(PlotItem point_,int trace_)
    {
        try {
            if(point_==null) return;

            PlotItemEntry picked=new PlotItemEntry();
            picked.item=point_;
            picked.index=trace_;

            pickedItems.add(picked);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Sets the flag only. The change appears on the next repaint.
     */
    public void setLabelVisible(boolean visible_)
    {
        try {pickPaintable.labelVisible=visible_;}
        catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Rebuilds the whole view. It moves the marker off-screen, clears the plot unless reset_ is
     * true, removes all items, then adds the stored picks, the polygon, the layers for the current
     * plane and finally the marker. Axes, plot columns and handlers are updated last. reset_ is
     * true only on construction and plane changes.
     */
    public void refreshDisplay(boolean reset_)
    {
        RefractionModel2[] models = PickingRegistry.getModels();

        try {
            pickPaintable.pickY=-9999;
            pickPaintable.pickX=-9999;

            if(!reset_) getPlot().clear();

            PlotView view=plot.getView();
            view.removeAllItems();
            {
                for(PlotItemEntry picked:pickedItems) {
                    view.addItem(picked.item, picked.index);
                }

                // Both values come from fixed table entries, so dataLoaded, which compares them
                // with entries 28 and 14, gets the same result on every call.
                String plotType=strings[30];
                String plotMode=strings[22];

                String colorColumn=strings[1];
                // The colour column defaults to entry 1 and follows the list selection once
                // reloadStringList has filled the list.
                if(stringItems!=null) colorColumn=stringList.getSelectedString();

                {
                    pickPaintable.xColumn=plotType;
                    pickPaintable.yColumn=plotMode;

                    dataLoaded=plotType.equalsIgnoreCase(strings[28]) && plotMode.equalsIgnoreCase(strings[14]);
                }
                if(dataLoaded)
                {
                    CurvePaintable polygon=RefractionModel2.getInstance().getPolygon();

                    // An empty polygon is skipped. Every layer other than stored picks is added
                    // with index -9999.
                    if(polygon.hasPoints()) view.addItem(polygon,-9999);
                }
                // Both layers are nulled before the rebuild, so a layer the current plane does not
                // create stays null. For example, on the Shot plane with the pick checkbox
                // cleared, receiverPaintable is null.
                receiverPaintable=null;
                shotPaintable=null;
                {
                    // Sparse shows both tables uncoloured, plus a gather layer when the sparse
                    // gather manager holds at least one gather.
                    if(pickPlane==PickPlaneEnum.Sparse)
                    {
                        shotPaintable =createPickPaintable(strings[21],plotType,plotMode,null);
                        view.addItem(shotPaintable,-9999);

                        receiverPaintable=createPickPaintable(strings[34],plotType,plotMode,null);
                        view.addItem(receiverPaintable,-9999);

                        SparseCmpGatherManager gathers=RefractionModel2.getInstance().getSparseGathers();
                        if(gathers.size()>0) {
                            GatherPaintable paintable=new GatherPaintable(gathers);
                            view.addItem(paintable,-9999);
                        }
                    }

                    if(pickPlane==PickPlaneEnum.Bin)
                    {
                        {
                            shotPaintable=createPickPaintable(strings[21],plotType,plotMode,colorColumn);
                            view.addItem(shotPaintable,-9999);
                        }

                        {
                            receiverPaintable=createPickPaintable(strings[34],plotType,plotMode,colorColumn);
                            view.addItem(receiverPaintable,-9999);
                        }
                    }

                    // On the Shot plane, receivers are added first as an uncoloured layer, and
                    // only when dataLoaded and the pick checkbox are both true. Shots are then
                    // coloured by the selected column. The Receiver block below mirrors this with
                    // the roles swapped.
                    if(pickPlane==PickPlaneEnum.Shot)
                    {
                        {
                            if(dataLoaded&&pickCheckBox.isSelected())
                            {
                                receiverPaintable=createPickPaintable(strings[34],plotType,plotMode,null);
                                view.addItem(receiverPaintable,-9999);
                            }

                            shotPaintable=createPickPaintable(strings[21],plotType,plotMode,colorColumn);
                            view.addItem(shotPaintable,-9999);
                        }
                    }

                    if(pickPlane==PickPlaneEnum.Receiver)
                    {
                        {
                            if(dataLoaded&&pickCheckBox.isSelected())
                            {
                                shotPaintable=createPickPaintable(strings[21],plotType,plotMode,null);
                                view.addItem(shotPaintable,-9999);
                            }

                            receiverPaintable=createPickPaintable(strings[34],plotType,plotMode,colorColumn);
                            view.addItem(receiverPaintable,-9999);
                        }
                    }

                    // Offset colours both tables. updateHandlers installs no point or trace
                    // handler for this plane.
                    if(pickPlane==PickPlaneEnum.Offset)
                    {
                        {
                            shotPaintable=createPickPaintable(strings[21],plotType,plotMode,colorColumn);
                            view.addItem(shotPaintable,-9999);

                            receiverPaintable=createPickPaintable(strings[34],plotType,plotMode,colorColumn);
                            view.addItem(receiverPaintable,-9999);
                        }
                    }
                }

                {
                    // The marker is re-added on every rebuild and carries the current plane so it
                    // can draw accordingly.
                    pickPaintable.pickPlane=pickPlane;
                    view.addItem(pickPaintable,-9999);
                }

                // dataLoaded switches the axes to the basemap direction. Otherwise they use the
                // normal direction.
                if (dataLoaded) {
                    view.getAxes().setDirection(AxisDirection.Basemap);

                } else {
                    view.getAxes().setDirection(AxisDirection.Normal);
                }
                plot.setXColumn(plotType);
                plot.setYColumn(plotMode);
                plot.setColorColumn(colorColumn);

                view.update();

                // Handlers are reinstalled here because the trace handler must point at the layers
                // just created, not at the ones removed above.
                updateHandlers();
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
        // The refresh has its own try block so it still runs when the rebuild above throws.
        try                  {getPlot().refresh();}
        catch (Exception e)  {ExceptionMonitor.add(e);}
    }
    /**
     * Removes all handlers and re-adds the drag handler first. The click, trace and point handlers
     * are created once and reused, so each registers this widget as its listener only once. Combo
     * index 2 installs event picking only when configure marks it supported; otherwise a message
     * is printed and nothing else is added. Index 0 installs the point handler for Bin and Sparse
     * and the trace handler for Shot and Receiver. Index 1 installs a closed polygon-input
     * handler.
     */
    protected void updateHandlers()
    {
        RefractionModel2[] models = PickingRegistry.getModels();
        try {
            PlotView view=plot.getView();
            {
                view.removeHandlers();
                view.resetHandlers();

                if(eventHandler!=null) view.addHandler(eventHandler);

                if(clickHandler==null) {
                    clickHandler=new EventPickHandler();
                    clickHandler.addListener(this);
                }
                if(traceHandler==null) {
                    traceHandler=new TracePickHandler(view);
                    traceHandler.addListener(this);
                }
                {
                    // The trace handler's enabled flag is copied from the checkbox on every call,
                    // which is why toggling that checkbox calls this method.
                    traceHandler.enabled=enableCheckBox.isSelected();

                    if(pointHandler==null) {
                        pointHandler=new ClickHandler(1);
                        pointHandler.addListener(this);
                    }
                }
                // supported is cleared before configure, so planes other than Shot and Receiver,
                // which never call configure, always fall through to the printed message.
                if(typeCombo.getSelectedIndex()==2) {
                    clickHandler.supported=false;
                    if(pickPlane==PickPlaneEnum.Shot) clickHandler.configure(pickPaintable.ensemble,strings[18]);
                    if(pickPlane==PickPlaneEnum.Receiver) clickHandler.configure(pickPaintable.ensemble,strings[42]);

                    if(clickHandler.supported) {
                        view.addHandler(clickHandler);
                        return;
                    }
                    System.err.println(strings[27]);
                }
                else if(typeCombo.getSelectedIndex()==0)
                {
                    if(pickPlane==PickPlaneEnum.Bin ||
                            pickPlane==PickPlaneEnum.Sparse) view.addHandler(pointHandler);

                    if(pickPlane==PickPlaneEnum.Receiver)
                    {
                        view.addHandler(traceHandler);
                        // The trace handler tracks the layer for the current plane. That layer is
                        // null if refreshDisplay failed to build it.
                        traceHandler.paintable=receiverPaintable;
                    }
                    if(pickPlane==PickPlaneEnum.Shot)
                    {
                        view.addHandler(traceHandler);
                        traceHandler.paintable=shotPaintable;
                    }
                }
                else if(typeCombo.getSelectedIndex()==1)
                {
                    if(polygonHandler==null)
                    {
                        polygonHandler=new PointInputHandler();
                        polygonHandler.addListener(this);
                        polygonHandler.closed=true;
                    }
                    view.addHandler(polygonHandler);
                }
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Shot and Receiver list their own table's columns. Bin, Sparse and Offset list only the
     * columns the two tables share. When no plane matches, or a lookup fails, the list is left
     * disabled. A null stringItems also makes refreshDisplay fall back to its default colour
     * column.
     */
    public void reloadStringList()
    {
        try {
            stringItems=null;
            {
                if(pickPlane==PickPlaneEnum.Shot)
                    stringItems=getDatabase().getColumnNames(strings[21]);

                if(pickPlane==PickPlaneEnum.Receiver)
                    stringItems=getDatabase().getColumnNames(strings[34]);

                if(pickPlane==PickPlaneEnum.Bin)
                    stringItems=getDatabase().getSharedColumnNames(strings[34],strings[21]);

                if(pickPlane==PickPlaneEnum.Sparse)
                    stringItems=getDatabase().getSharedColumnNames(strings[34],strings[21]);

                if(pickPlane==PickPlaneEnum.Offset)
                    stringItems=getDatabase().getSharedColumnNames(strings[34],strings[21]);
            }

            {
                stringList.removeAllItems();
                stringList.setEnabled(stringItems!=null);
                {
                    if(stringItems!=null) stringList.setStringArray(stringItems);
                }
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Switches planes and rebuilds the combo while updating is true, so the item events fired by
     * removeAllItems and setSelectedIndex are ignored. Shot and Receiver get three entries, Bin
     * and Sparse two, and Offset one. The previous index is kept when it still fits: index 2 on
     * Shot becomes index 0 after switching to Bin, which has two entries.
     */
    public void setPickPlane(PickPlaneEnum type_)
    {
        try {
            pickPlane=type_;
            {
                updating=true;
                {
                    int prevSelected=typeCombo.getSelectedIndex();
                    {
                        typeCombo.removeAllItems();

                        if(pickPlane==PickPlaneEnum.Shot)
                        {
                            typeCombo.addItem(strings[15]);
                        }

                        if(pickPlane==PickPlaneEnum.Receiver)
                        {
                            typeCombo.addItem(strings[37]);
                        }

                        if(pickPlane==PickPlaneEnum.Bin)
                        {
                            typeCombo.addItem(strings[38]);
                        }

                        if(pickPlane==PickPlaneEnum.Sparse)
                        {
                            typeCombo.addItem(strings[9]);
                        }
                        if(pickPlane==PickPlaneEnum.Shot)
                            pickCheckBox.setText(strings[6]);
                        if(pickPlane==PickPlaneEnum.Receiver)
                            pickCheckBox.setText(strings[29]);

                        {
                            // The pick checkbox is hidden only for Bin. Its text is set only for
                            // Shot and Receiver, so the other planes keep whatever text it had
                            // last.
                            pickCheckBox.setVisible(pickPlane!=PickPlaneEnum.Bin);

                            typeCombo.addItem(strings[31]);

                            if(pickPlane==PickPlaneEnum.Shot)
                            {
                                typeCombo.addItem(strings[26]);
                            }

                            if(pickPlane==PickPlaneEnum.Receiver)
                            {
                                typeCombo.addItem(strings[39]);
                            }

                            typeCombo.setSelectedIndex(prevSelected<typeCombo.getItemCount() ? prevSelected : 0);
                        }
                    }
                }
                updating=false;
            }
            // After the combo settles, the column list, display and handlers are rebuilt in that
            // order.
            reloadStringList();

            refreshDisplay(true);
            updateHandlers();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Returns a new empty vertical panel on each call, or null if construction throws.
     */
    protected JComponent createContent()
    {
        try {
            LinearLayoutWidget panel=new LinearLayoutWidget(Direction.Vertical,0,null);
            return panel;
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return null;
    }
    /**
     * Reacts only to the type combo, and only when setPickPlane is not rebuilding it. A Swing
     * combo change fires both a deselect and a select event, so handlers may be reinstalled twice
     * per change.
     */
    @Override
    public void itemStateChanged(ItemEvent event_)
    {
        try {
            if(event_.getSource()==typeCombo)
            {
                if(!updating) {
                    updateHandlers();
                }
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    /**
     * Checkboxes that change how layers are built trigger a full rebuild. The enable checkbox only
     * reinstalls handlers, and the overlay checkbox only updates the marker flag and repaints.
     * Load refreshes the column list without redrawing. Apply commits and saves the project
     * polygon, then broadcasts a polygon-modified message.
     */
    @Override
    public void actionPerformed(ActionEvent event_)
    {
        try {
            RefractionModel2 model = RefractionModel2.getInstance();

            if(event_.getSource()== pickCheckBox ||
                    event_.getSource()==filterCheckBox ||
                    event_.getSource()== highlightCheckBox)
            {   refreshDisplay(false); return;}

            if(event_.getSource()==enableCheckBox) {
                updateHandlers(); return;
            }

            // other handlers
            if(event_.getSource()==overlayCheckBox) {
                pickPaintable.overlayVisible=overlayCheckBox.isSelected();
                plot.repaint();
                return;

            } else if(event_.getSource()==loadButton)    {
                reloadStringList();
                return;

            } else if(event_.getSource()==refreshButton)  { // refresh plot
                refreshDisplay(false);
                return;

            } else if(applyButton==event_.getSource()){
                model.getPolygon().commit();
                model.savePolygon();
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified,this,this);
                return;
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    /**
     * These four getters read the point handler's last position, in pixels or in world units. The
     * handler exists once updateHandlers has completed at least once.
     */
    public int getPickX()
    {
        return pointHandler.pixelX;
    }
    public int getPickY()
    {
        return pointHandler.pixelY;
    }
    public double getPickWorldX()
    {
        return pointHandler.worldX;
    }
    public double getPickWorldY()
    {
        return pointHandler.worldY;
    }
    /**
     * Dispatches handler callbacks by source. Several branches use return to leave early, which
     * also skips every branch after them.
     */
    public void handleGenericObjectListener(Object source_,Object object_)
    {
        RefractionModel2[] models = PickingRegistry.getModels();
        try {
            if(source_==stringList) {
                refreshDisplay(false); return;
            }

            RefractionModel2 model = RefractionModel2.getInstance();

            // While an event pick is in progress, listeners get live position updates. On finish
            // the combo is reset to index 0, which leaves event mode through itemStateChanged, and
            // listeners get the final position. The Shot plane uses the Location callbacks and the
            // Receiver plane uses the Point callbacks.
            if(source_==clickHandler)
            {
                if(clickHandler.changed)
                    for(WeakReference<PickPlaneListener> ref:listeners)
                    {
                        PickPlaneListener listener =ref.get();
                        if(listener!=null)
                        {
                            if(pickPlane==PickPlaneEnum.Shot)
                                listener.onWorldLocationChanged(clickHandler.x, clickHandler.y);

                            if(pickPlane==PickPlaneEnum.Receiver)
                                listener.onWorldPointChanged(clickHandler.x, clickHandler.y);
                        }
                    }

                else if(clickHandler.finished)
                {
                    typeCombo.setSelectedIndex(0);
                    for(WeakReference<PickPlaneListener> ref:listeners)
                    {
                        PickPlaneListener listener =ref.get();
                        if(listener!=null)
                        {
                            if(pickPlane==PickPlaneEnum.Receiver)
                                listener.onWorldPointPicked(clickHandler.x, clickHandler.y);

                            if(pickPlane==PickPlaneEnum.Shot)
                                listener.onWorldLocationPicked(clickHandler.x, clickHandler.y);
                        }
                    }
                }

            }

            else if(source_==polygonHandler) {
                // Waits until the polygon input is idle and complete, and ignores shapes with
                // fewer than three points. The project polygon's coordinate arrays are replaced by
                // new copies before saving. The broadcast uses a message type that handleMessenger
                // treats as a refresh trigger.
                if(polygonHandler.busy) return;
                if(!polygonHandler.complete) return;

                int points=polygonHandler.getPointCount();
                if(polygonHandler.getPointCount()<3) return;
                {
                    CurvePaintable polygon=RefractionModel2.getInstance().getPolygon();
                    {
                        polygon.x=new double[points];
                        polygon.y=new double[points];

                        for(int point=0;point<points;point++)
                        {
                            polygon.x[point]=polygonHandler.getX(point);
                            polygon.y[point]=polygonHandler.getY(point);
                        }
                    }
                    RefractionModel2.getInstance().savePolygon();
                    Messenger.broadcast(Messenger.Message.ProjectPolygonModified,source_,null);
                }
            }

            else if(source_==traceHandler) {
                // On the Receiver plane, a negative pick index returns at once. Listeners are
                // notified only when no trace was hit, that is, when pickTrace is negative.
                if(pickPlane==PickPlaneEnum.Receiver)
                {
                    int listenerIndex= traceHandler.pickIndex;{
                        if(listenerIndex<0) return;

                        for(WeakReference<PickPlaneListener> ref:listeners)
                        {
                            PickPlaneListener listener=ref.get();

                            if(listener!=null && traceHandler.pickTrace < 0)
                                listener.onIndexSelected(listenerIndex);
                        }
                    }
                }
                // On the Shot plane, a hit trace (pickTrace 0 or more) reports onBinSelected with
                // the index and the trace. Otherwise it reports onReceiverSelected with the index
                // alone.
                if(pickPlane==PickPlaneEnum.Shot)
                {
                    int listenerIndex= traceHandler.pickIndex;{
                        if(listenerIndex<0) return;

                        for(WeakReference<PickPlaneListener> ref:listeners)
                        {
                            PickPlaneListener listener=ref.get();

                            if(listener!=null)
                            {
                                if(traceHandler.pickTrace>=0)
                                {
                                    listener.onBinSelected(listenerIndex, traceHandler.pickTrace);
                                }
                                else listener.onReceiverSelected(listenerIndex);
                            }
                        }
                    }
                }
            }

            else if(source_==pointHandler) {
                // The broadcast flag chooses between a Messenger broadcast and direct listener
                // calls. The Bin plane is handled twice, once for the 2D grid here and once for
                // the 3D grid below, so a project with both grids produces both notifications for
                // one click.
                if(pickPlane==PickPlaneEnum.Bin)
                {
                    if(dataLoaded && model.hasBinGrid2D())
                    {
                        int binIndex=model.getBinGrid2D().binAt(pointHandler.worldX, pointHandler.worldY);
                        {
                            if(pointHandler.broadcast) {
                                Messenger.broadcastBin2DSelected(this,binIndex);
                            }
                            if(!pointHandler.broadcast) {
                                for(WeakReference<PickPlaneListener> ref:listeners)
                                {
                                    PickPlaneListener listener=ref.get();

                                    if(listener!=null)  listener.onTraceSelected(binIndex);
                                }
                            }
                        }
                    }
                }
                // Sparse picks fill the shared ensemble with the nearest CMP gather, fill its
                // trace headers, load it and update it. Every listener then receives that same
                // ensemble instance.
                if(pickPlane==PickPlaneEnum.Sparse)
                {
                    if(dataLoaded && model.hasBinGrid3D())
                    {
                        RefractionModel2 project=RefractionModel2.getInstance();

                        SparseCmpGatherManager gathers=RefractionModel2.getInstance().getSparseGathers();

                        // loading gathers
                        {
                            gathers.selectNearestCMP(pointHandler.worldX, pointHandler.worldY, ensemble);
                            project.getSeismicData().traceTable().fillEnsembleHeaders(ensemble);
                            project.loadEnsemble(ensemble,true,true);
                            project.updateEnsemble(ensemble);
                        }


                        for(WeakReference<PickPlaneListener> ref:listeners)
                        {
                            PickPlaneListener listener=ref.get();

                            if(listener!=null) listener.onEnsembleChanged(ensemble);
                        }
                    }
                }

                if(pickPlane==PickPlaneEnum.Bin)
                {
                    if(dataLoaded && model.hasBinGrid3D())
                    {
                        // Setting the world location updates the grid's binI and binJ, which are
                        // read right after.
                        model.getBinGrid3D().setWorldLocation(pointHandler.worldX, pointHandler.worldY);

                        int i=model.getBinGrid3D().binI;
                        int j=model.getBinGrid3D().binJ;
                        {
                            if(pointHandler.broadcast) {
                                Messenger.broadcastBin3DSelected(this,i,j);
                            } else {
                                for(WeakReference<PickPlaneListener> ref:listeners)
                                {
                                    PickPlaneListener listener=ref.get();

                                    if(listener!=null) listener.onLocationChanged(i, j);
                                }
                            }
                        }
                    }
                }

                // Hit-tests the shot layer at the clicked pixel, and a negative index means no
                // shot was hit. A hit is reported through onReceiverSelected unless the broadcast
                // flag is set.
                if(pickPlane==PickPlaneEnum.Shot)
                {
                    int shotIndex=shotPaintable.indexAt(pointHandler.pixelX, pointHandler.pixelY);
                    if(shotIndex<0) return;
                    {
                        if(pointHandler.broadcast) {
                            Messenger.broadcastShotSelected(this,shotIndex);
                        }
                        if(!pointHandler.broadcast) {
                            for(WeakReference<PickPlaneListener> ref:listeners)
                            {
                                PickPlaneListener listener=ref.get();

                                if(listener!=null) listener.onReceiverSelected(shotIndex);
                            }
                        }
                    }
                }

                // Same hit test on the receiver layer. A hit is reported through onIndexSelected
                // unless the broadcast flag is set.
                if(pickPlane==PickPlaneEnum.Receiver)
                {
                    int receiverIndex=receiverPaintable.indexAt(pointHandler.pixelX, pointHandler.pixelY);
                    if(receiverIndex<0) return;
                    {
                        if(pointHandler.broadcast) {
                            Messenger.broadcastReceiverSelected(this,receiverIndex);

                        } else {
                            for(WeakReference<PickPlaneListener> ref:listeners)
                            {
                                PickPlaneListener listener=ref.get();

                                if(listener!=null) listener.onIndexSelected(receiverIndex);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    // member interfaces
    public interface PickPlaneListener
    {
        /**
         * Receives the widget's own ensemble, which the next Sparse pick refills in place.
         */
        void onEnsembleChanged(Ensemble ensemble_);

        /**
         * Here trace_ carries a 2D bin index from a Bin-plane click.
         */
        void onTraceSelected(int trace_);
        /**
         * index_ and sample_ receive the 3D grid's binI and binJ.
         */
        void onLocationChanged(int index_,int sample_);

        /**
         * Called for Shot-plane picks, from both the trace handler and the point handler.
         */
        void onReceiverSelected(int index_);
        /**
         * Called for Shot-plane trace picks that hit a trace, with that trace as bin_.
         */
        void onBinSelected(int index_, int bin_);

        /**
         * Live and final world positions from event picking on the Shot plane.
         */
        void onWorldLocationChanged(double x, double y);
        void onWorldLocationPicked(double x, double y);

        /**
         * Called for Receiver-plane picks, from both the trace handler and the point handler.
         */
        void onIndexSelected(int index_);

        /**
         * Live and final world positions from event picking on the Receiver plane.
         */
        void onWorldPointChanged(double x, double y);
        void onWorldPointPicked(double x, double y);
    }

    // member definitions
    protected JButton              refreshButton;

    /**
     * Weak references, so this widget does not keep listeners alive. Cleared references are
     * skipped during dispatch but never removed from the list.
     */
    protected ArrayList<WeakReference<PickPlaneListener>> listeners;

    protected CanvasPanel          plot;
    protected PickPlaneEnum      pickPlane;
    protected JButton              loadButton;
    protected ComboStringListWrapper stringList;
    /**
     * Null whenever no column list is loaded. refreshDisplay and onStringSelected both branch on
     * this.
     */
    protected ArrayList<String>    stringItems;
    protected JCheckBox            overlayCheckBox;
    protected JCheckBox            pickCheckBox;
    protected JCheckBox            filterCheckBox;
    protected JCheckBox            highlightCheckBox;
    protected JCheckBox            enableCheckBox;
    protected JComboBox<String>        typeCombo;
    /**
     * True while setPickPlane rebuilds the combo, and also from construction until the first
     * setPickPlane.
     */
    protected boolean              updating;
    protected JButton              applyButton;
    /**
     * Both layers are recreated on every refreshDisplay and may be null for planes or options that
     * do not create them.
     */
    protected Paintable            shotPaintable;
    protected Paintable            receiverPaintable;

    /**
     * Set by refreshDisplay. It gates the polygon, the background layers, the axis direction and
     * the grid-based point picks.
     */
    protected boolean           dataLoaded;

    /**
     * The point, trace, polygon and event-pick handlers are created lazily in updateHandlers. The
     * drag handler comes only from setEventHandler.
     */
    protected ClickHandler         pointHandler;
    protected TracePickHandler     traceHandler;
    protected PointInputHandler    polygonHandler;
    protected EventPickHandler     clickHandler;
    protected DragHandler          eventHandler;
    /**
     * Created once and re-added to the view on every rebuild, so its flags and position outlive
     * refreshDisplay.
     */
    protected PickMarkerPaintable  pickPaintable;

    protected Ensemble             ensemble;
    /**
     * Kept across rebuilds and added to the view first each time.
     */
    protected ArrayList<PlotItemEntry> pickedItems;

    // string table, decoded chunk by chunk from two packed literals
    private static final String[] strings;
    static {
        // Builds the 44-entry table in order, one chunk per entry, from two packed literals.
        String[] strings_=new String[44];
        int index=0;
        String packed="";
        int packedLength="".length();
        // The first chunk length comes from this character. Each later length is read from the
        // character that follows the previous chunk.
        char chunkLength=')';
        int position=-1;
        // The key mixes with one of seven masks, chosen by each character's position in its chunk
        // modulo seven.
        int key=40;
        boolean secondPart=false;
        while(true)
        {
            // position starts one before the chunk and is stepped here, so it skips over the
            // length character that precedes each chunk after the first.
            position++;
            char[] chars=packed.substring(position,position+chunkLength).toCharArray();
            for(int i=0;i<chars.length;i++)
            {
                int mask;
                switch(i%7)
                {
                    case 0: mask=100; break;
                    case 1: mask=60; break;
                    case 2: mask=117; break;
                    case 3: mask=54; break;
                    case 4: mask=110; break;
                    case 5: mask=25; break;
                    default: mask=119; break;
                }
                // Each character is XORed with key^mask. Because XOR undoes itself, applying the
                // same key and mask reverses the step.
                chars[i]=(char)(chars[i]^(key^mask));
            }
            strings_[index++]=new String(chars).intern();

            // Moves past the chunk. If still inside the literal, the character there gives the
            // next chunk's length.
            if((position+=chunkLength)<packedLength)
            {
                chunkLength=packed.charAt(position);
                continue;
            }
            // The loop ends only after the second literal is used up.
            if(secondPart) break;

            // The second literal starts with its own key and initial chunk length, and the entry
            // index continues from the first pass.
            secondPart=true;
            packed="";
            packedLength="".length();
            chunkLength='\b';
            position=-1;
            key=122;
        }
        strings=strings_;
    }
}
