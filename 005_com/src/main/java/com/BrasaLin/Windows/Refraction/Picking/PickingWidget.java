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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PickMark;
import com.BrasaLin.Windows.Java2D.PickTarget;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;
import com.BrasaLin.Windows.Java2D.Paintables.DrawState;
import com.BrasaLin.Windows.Java2D.Paintables.GatherOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointCollector;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ShotSelectionHandler;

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

/***
 * Displays all picks in the project, and allows selecting bins, points, etc.
 */
public class PickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener {

    //references
    protected JButton refreshButton;
    protected ArrayList<WeakReference<PickingListener>> listeners;
    protected PlotPanel plotPanel;
    protected PickPlaneEnum pickPlane;
    protected JButton reloadButton;
    protected ComboStringListWrapper stringCombo;
    protected ArrayList<String> stringList;
    protected JCheckBox labelsCheckBox;
    protected JCheckBox optionCheckBox;
    protected JCheckBox secondCheckBox;
    protected JCheckBox firstCheckBox;
    protected JCheckBox toggleCheckBox;
    protected JComboBox<String> modeCombo;
    protected boolean updating;
    protected JButton applyButton;
    protected Paintable shotPaintable;
    protected Paintable receiverPaintable;
    protected boolean basemapEnabled;
    protected BinSelectionHandler binHandler;
    protected ShotSelectionHandler shotHandler;
    protected PointCollector polygonHandler;
    protected ClickHandler clickHandler;
    protected EventHandler eventHandler;
    protected DrawState drawState;
    protected Ensemble selectedEnsemble;
    protected ArrayList<PickMark> pickMarks;

    /***
     * Returns the selected ensemble.
     * The ensemble is filled in when a sparse gather location is selected.
     */
    public Ensemble getSelectedEnsemble() {
        return selectedEnsemble;
    }

    /***
     * Creates the pick plot.
     */
    public PickingWidget(PickingListener listener) {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        //initialize
        listeners = new ArrayList<WeakReference<PickingListener>>();
        pickPlane = PickPlaneEnum.Shot;
        stringCombo = new ComboStringListWrapper(strings[16]);
        stringList = null;
        labelsCheckBox = new JCheckBox(strings[9]);
        optionCheckBox = new JCheckBox(strings[14]);
        secondCheckBox = new JCheckBox(strings[23]);
        firstCheckBox = new JCheckBox(strings[8]);
        toggleCheckBox = new JCheckBox(strings[29]);
        modeCombo = new JComboBox<String>();
        updating = true;
        shotPaintable = null;
        receiverPaintable = null;
        basemapEnabled = false;
        eventHandler = null;
        drawState = new DrawState();
        selectedEnsemble = new Ensemble();
        pickMarks = new ArrayList<PickMark>();

        try {
            //initialize
            listeners.add(new WeakReference<PickingListener>(listener));

            //create checkbox widgwet
            LinearLayoutWidget checkBoxWidget = LinearLayoutWidget.horz(0, null);
            checkBoxWidget.addComponent(labelsCheckBox, 0);
            checkBoxWidget.addComponent(optionCheckBox, 0);
            checkBoxWidget.addComponent(firstCheckBox, 0);
            checkBoxWidget.addComponent(secondCheckBox, 10);
            firstCheckBox.setSelected(true);
            firstCheckBox.addActionListener(this);
            labelsCheckBox.setSelected(true);
            labelsCheckBox.addActionListener(this);
            optionCheckBox.setSelected(true);
            optionCheckBox.addActionListener(this);
            secondCheckBox.setSelected(true);
            secondCheckBox.addActionListener(this);

            //buttons widget
            GridLayoutWidget buttonsWidget = createGridLayoutWidget(0, 0);
            int row = 0;
            refreshButton = buttonsWidget.createButton(strings[43], this, row, 0);
            buttonsWidget.addComponent(checkBoxWidget, row, 1, 0.0, 0.0);
            row++;
            reloadButton = buttonsWidget.createButton(strings[27], this, row, 0);
            buttonsWidget.addComponent(stringCombo, row, 1, 0.0, 10.0, 1, 2);
            row++;
            stringCombo.listener().addListener(this);
            applyButton = buttonsWidget.createButton(strings[40], this, row, 0);

            //create mode
            buttonsWidget.addComponent(modeCombo, row, 1, 0.0, 10.0, 1, 2);
            row++;
            modeCombo.addItem(strings[34]);
            modeCombo.addItem(strings[39]);
            modeCombo.setSelectedIndex(0);
            modeCombo.addItemListener(this);

            //create plot panel
            plotPanel = new PlotPanel(true);
            plotPanel.showScrollBars(false, false);
            plotPanel.enableZoom(true, true);

            //add checkbox row
            toggleCheckBox.setSelected(false);
            toggleCheckBox.addActionListener(this);
            this.addComponent(toggleCheckBox, 0);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true); //allSubItems

            //add to self
            this.addComponent(plotPanel, 10);

            //instantiate items
            reloadComboItems();
            redraw(true);
            updateHandlers();

            //listen to messages
            Messenger.singleton().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Sets the event handler.
     */
    public void setEventHandler(EventHandler handler) {
        try {
            //store the handler
            eventHandler = handler;
            updateHandlers();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Sets the draw flag on the draw state object.
     */
    public void setDrawFlag(boolean set_flag) {
        try {
            //update the flag
            drawState.drawEnabled = set_flag;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Handles messages sent through a Messenger object
     */
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object args) {
        try {
            //if message is a change in data, redraw
            boolean redraw = (message == Messenger.Message.ProjectPolygonModified ||
                    message == Messenger.Message.ProjectVersionChanged ||
                    message == Messenger.Message.ReceiverGeometryChanged ||
                    message == Messenger.Message.ShotGeometryChanged ||
                    message == Messenger.Message.ShotKilled ||
                    message == Messenger.Message.ReceiverKilled
            );

            //if redrawing, redraw
            if (redraw)
                redraw(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Resets the view of the plot
     */
    public void clearView() {
        //nullsafe
        try {
            //reset
            getPlotPanel().resetView();
        } catch (Exception e) {}
    }

    /***
     * Refreshes the plot
     */
    public void refreshView() {
        //nullsafe
        try {
            //refresh
            getPlotPanel().refresh();
        } catch (Exception e) {}
    }

    /***
     * Adds an selection listener.
     */
    public void addListener2(PickingListener listener) {
        try {
            //nullsafe
            if (listener == null)
                return;

            //add the listener
            listeners.add(new WeakReference<PickingListener>(listener));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Gets the project database
     */
    protected Database getDataSource() {
        try {
            //get the data source
            return RefractionContext.instance().database();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /***
     * Creates a paintable for a pick table, where the column to use to determine the pick is specified.
     * If column is null, then all locations are drawn with light gray plus symbols.
     */
    protected Paintable createPickPaintable(String tbname, String xhdr, String yhdr, String pickhdr) {
        //get pick strings
        String[] ps = PickStrings.load();

        try {
            //instantiate the paintable
            Paintable paintable = new Paintable();

            //setup the query
            String from = tbname + strings[28];
            paintable.reset();
            paintable.filterByColumn = false;
            RefractionContext context = RefractionContext.instance();

            //determine whether the table can be filtered
            boolean canFilter = false;
            if (tbname.equalsIgnoreCase(strings[36]))
                canFilter = context.shotTable().column_exists(strings[21]);
            if (tbname.equalsIgnoreCase(strings[26]))
                canFilter = context.receiverTable().column_exists(strings[13]);

            //if a pickhdr is set
            String query = "";
            if (pickhdr != null) {
                //setup to filter the query
                paintable.filterByColumn = (canFilter && firstCheckBox.isSelected());
                if (paintable.filterByColumn) {
                    query = String.format(strings[24], strings[3], strings[19], strings[13], strings[15], xhdr, yhdr, pickhdr, from, tbname);
                    if (ps == null) {
                        query = String.format(strings[0], strings[22], strings[17], xhdr, yhdr, pickhdr, from, tbname);
                    }
                }
                else {
                    //setup the query to perform a full search
                    query = String.format(strings[0], strings[22], strings[17], xhdr, yhdr, pickhdr, from, tbname);
                }

                //query the data
                Table_Abstract table = getDataSource().query(tbname, query, Pecos.B);
                paintable.setTable(table);
                paintable.setValueField(pickhdr);

                //setup the symbol
                paintable.highlight = true;
                paintable.symbol = Java2D_PointSymbol.FilledSquare;
                paintable.showLabels = secondCheckBox.isSelected();

                //setup the x and y header objects
                if (ps != null) {
                    paintable.setXHeader(xhdr);
                    paintable.setYHeader(yhdr);
                    return paintable;
                }
            }

            //make the query to pick all locations
            query = String.format(strings[32], xhdr, yhdr, from, tbname);

            //query the data
            Table_Abstract table = getDataSource().query(tbname, query, Pecos.B);
            paintable.setTable(table);

            //setup the shape
            paintable.highlight = false;
            paintable.color = Color.LIGHT_GRAY;
            paintable.symbol = Java2D_PointSymbol.Plus;
            paintable.showLabels = false;

            //setup the x and y header objects
            paintable.setXHeader(xhdr);
            paintable.setYHeader(yhdr);

            //return paintable
            return paintable;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        //return null
        return null;
    }

    /***
     * Sets the current pick location.
     */
    public void setPickLocation(int drawPickX, int drawPickY) {
        try {
            //save the pick location
            drawState.pickY = drawPickY;
            drawState.pickX = drawPickX;

            //repaint
            plotPanel.repaint();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Can be called to send an ensemble to be highlighted.
     */
    public void showEnsemble(Ensemble ens) {
        try {
            //only redraw if we are not interacting with the click handler
            if (clickHandler != null)
                if (clickHandler.enabled && clickHandler.active)
                    return;

            //select the ensemble
            drawState.ensemble = ens;

            //repaint the plot
            plotPanel.repaint();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Gets the plot panel
     */
    public PlotPanel getPlotPanel() {
        return plotPanel;
    }

    /***
     * Called when the combo box changes
     */
    public void onComboChanged() {
        try {
            //nullsafe
            if (stringList == null)
                return;

            //get the string list
            String selectedString = stringCombo.getSelectedString();

            boolean redraw = false;

            //determine whether to redraw
            if (selectedString.equalsIgnoreCase(strings[13])
                    || selectedString.equalsIgnoreCase(strings[33])
                    || selectedString.startsWith(strings[4])
                    || selectedString.startsWith(strings[5])
            )
                redraw = true;

            //if redraw, refresh
            if (redraw)
                redraw(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Clears the pick marks
     */
    public void clearPickMarks() {
        pickMarks.clear();
    }

    /***
     * Adds a pick mark
     */
    public void addPickMark(PickTarget t, int i) {
        try {
            //nullsafe
            if (t == null)
                return;

            //create pickmark
            PickMark pm = new PickMark();
            pm.target = t;
            pm.priority = i;

            //add the pick mark
            pickMarks.add(pm);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Sets the outline flag
     */
    public void setOutlineFlag(boolean set_value) {
        try {
            //set the value
            drawState.outlineEnabled = set_value;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Reloads the entire plot
     *
     * @param keep_view  determines whether or not the previous view is retained, false tells the plot to reset itself
     */
    public void redraw(boolean keep_view) {
        //get pick strings
        String[] ps = PickStrings.load();

        try {
            //reset the cursor
            drawState.pickY = -9999;
            drawState.pickX = -9999;

            //reset the view of the plot panel
            if (!keep_view)
                getPlotPanel().resetView();

            //get the canvas
            PlotCanvas canvas = plotPanel.getCanvas();
            canvas.clear();

            //add pickmarks to the canvas, if they exist
            for (PickMark pm : pickMarks) {
                canvas.add(pm.target, pm.priority);
                if (ps == null)
                    return;
            }

            //set default column values
            String xhdr = strings[6];
            String yhdr = strings[18];
            String zhdr = strings[1];

            //if there is a combo, modify the header value
            if (stringList != null) zhdr = stringCombo.getSelectedString();

            //determine whether to use the basemap
            drawState.xHeader = xhdr;
            drawState.yHeader = yhdr;
            basemapEnabled = (xhdr.equalsIgnoreCase(strings[20])
                    && yhdr.equalsIgnoreCase(strings[12]));
            if (basemapEnabled) {
                //get the basemap
                BasemapData basemapData = RefractionContext.instance().basemapData();

                //if the basemap is loaded, plot it with priority -9999
                if (basemapData.isLoaded())
                    canvas.add(basemapData, -9999);
            }

            //create both paintables
            receiverPaintable = null;
            shotPaintable = null;

            if (pickPlane == PickPlaneEnum.Sparse) {
                //create the paintables
                shotPaintable = createPickPaintable(strings[11], xhdr, yhdr, null);
                canvas.add(shotPaintable, -9999);
                receiverPaintable = createPickPaintable(strings[42], xhdr, yhdr, null);
                canvas.add(receiverPaintable, -9999);

                //get the sparse cmp gather item
                SparseCmpGatherManager sparseCmpGatherManager = RefractionContext.instance().gatherManager();
                if (sparseCmpGatherManager.size() > 0) {
                    //create the gather paintable
                    GatherOverlay go = new GatherOverlay(sparseCmpGatherManager);

                    //add it to the canvas so it can be painted
                    canvas.add(go, -9999);
                }
            }

            if (pickPlane == PickPlaneEnum.Bin) {
                shotPaintable = createPickPaintable(strings[11], xhdr, yhdr, zhdr);
                canvas.add(shotPaintable, -9999);
                receiverPaintable = createPickPaintable(strings[42], xhdr, yhdr, zhdr);
                canvas.add(receiverPaintable, -9999);
            }

            if (pickPlane == PickPlaneEnum.Shot) {
                //if the basemap is used and the option box is selected, also show the receivers
                if (basemapEnabled) {
                    if (optionCheckBox.isSelected()) {
                        receiverPaintable = createPickPaintable(strings[42], xhdr, yhdr, null);
                        canvas.add(receiverPaintable, -9999);
                    }
                }

                //create shot paintable and add it
                shotPaintable = createPickPaintable(strings[11], xhdr, yhdr, zhdr);
                canvas.add(shotPaintable, -9999);
            }

            if (pickPlane == PickPlaneEnum.Receiver) {
                //if the basemap is used and the option box is selected, also show the shots
                if (basemapEnabled) {
                    if (optionCheckBox.isSelected()) {
                        shotPaintable = createPickPaintable(strings[11], xhdr, yhdr, null);
                        canvas.add(shotPaintable, -9999);
                    }
                }

                //create receiver paintable and add it
                receiverPaintable = createPickPaintable(strings[42], xhdr, yhdr, zhdr);
                canvas.add(receiverPaintable, -9999);
            }

            if (pickPlane == PickPlaneEnum.Offset) {
                //create shot paintable and add it
                shotPaintable = createPickPaintable(strings[11], xhdr, yhdr, zhdr);
                canvas.add(shotPaintable, -9999);

                //create receiver paintable and add it
                receiverPaintable = createPickPaintable(strings[42], xhdr, yhdr, zhdr);
                canvas.add(receiverPaintable, -9999);
            }

            //add the draw state object
            drawState.pickPlane = pickPlane;
            canvas.add(drawState, -9999);

            //set the blend direction of the canvas
            if (basemapEnabled)
                canvas.blend().setDirection(BlendSettings.AxisDirection.Basemap);
            if (!basemapEnabled || ps == null)
                canvas.blend().setDirection(BlendSettings.AxisDirection.Normal);

            //set the locations of things
            plotPanel.setXHeader(xhdr);
            plotPanel.setYHeader(yhdr);
            plotPanel.setTitle(zhdr);

            //update the canvas
            canvas.update();

            //update the handlers for this object if required
            updateHandlers();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        //update the plot panel
        try {
            getPlotPanel().refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Updates the event handlers for the pick plane
     */
    protected void updateHandlers() {
        //get pick strings
        String[] ps = PickStrings.load();

        try {
            //get the canvas
            PlotCanvas canvas = plotPanel.getCanvas();

            //clear the handlers
            canvas.clearHandlers();
            canvas.clearTargets();

            //add the external event handler into the canvas
            if (eventHandler != null)
                canvas.addHandler(eventHandler);

            //instantiate click handler if it is not already instantiated
            if (clickHandler == null) {
                clickHandler = new ClickHandler();
                clickHandler.addListener(this);
            }

            //instantiate shot selection handler
            if (shotHandler == null) {
                shotHandler = new ShotSelectionHandler(canvas);
                shotHandler.addListener(this);
            }

            //set the toggled flag
            shotHandler.toggled = toggleCheckBox.isSelected();

            //create the bin handler
            if (binHandler == null) {
                binHandler = new BinSelectionHandler(1);
                binHandler.addListener(this);
            }

            //based on the pick mode, determine which handler is assigned
            if (modeCombo.getSelectedIndex() == 2) {
                //reset the enabled flag
                clickHandler.enabled = false;

                //attempt to select the shot layer
                if (pickPlane == PickPlaneEnum.Shot)
                    clickHandler.start(drawState.ensemble, strings[11]);

                //attempt to select the receiver layer
                if (pickPlane == PickPlaneEnum.Receiver)
                    clickHandler.start(drawState.ensemble, strings[42]);

                //if the layer is enabled, enabled the handler; otherwise log error message
                if (clickHandler.enabled) {
                    canvas.addHandler(clickHandler);
                    if (ps != null)
                        return;
                }
                System.err.println(strings[2]);

                //return
                return;
            }

            if (modeCombo.getSelectedIndex() == 0) {
                //add a different handler based on the pick plane
                if (pickPlane == PickPlaneEnum.Bin || pickPlane == PickPlaneEnum.Sparse) {
                    //add the handler for bin paintable
                    canvas.addHandler(binHandler);

                    //don't handle other handlers
                    return;
                }

                if (pickPlane == PickPlaneEnum.Receiver) {
                    //add the handler
                    canvas.addHandler(shotHandler);

                    //update the handler and get out of here
                    shotHandler.paintable = receiverPaintable;
                    return;
                }

                if (pickPlane == PickPlaneEnum.Shot) {
                    //add the handler
                    canvas.addHandler(shotHandler);

                    //update the handler and get out of here
                    shotHandler.paintable = shotPaintable;
                    return;
                }
            }

            if (modeCombo.getSelectedIndex() == 1) {
                //create the polygon handler
                if (polygonHandler == null) {
                    polygonHandler = new PointCollector();
                    polygonHandler.addListener(this);
                    polygonHandler.broadcastOnComplete = true;
                }

                //add the handler to the canvas
                canvas.addHandler(polygonHandler);
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /***
     * Reloads the header list for the current pick plane from the database.
     */
    public void reloadComboItems() {
        try {
            //load the shot headers
            stringList = null;
            if (pickPlane == PickPlaneEnum.Shot)
                stringList = getDataSource().headerNames(strings[11]);

            //load the receiver headers
            if (pickPlane == PickPlaneEnum.Receiver)
                stringList = getDataSource().headerNames(strings[42]);

            if (pickPlane == PickPlaneEnum.Bin)
                stringList = getDataSource().headerNames(strings[42], strings[11]);

            if (pickPlane == PickPlaneEnum.Sparse)
                stringList = getDataSource().headerNames(strings[42], strings[11]);

            if (pickPlane == PickPlaneEnum.Offset)
                stringList = getDataSource().headerNames(strings[42], strings[11]);

            //empty the strings from the combo list items
            stringCombo.removeAllItems();
            stringCombo.setEnabled(stringList != null);

            //if the list exists, send the combo its string array
            if (stringList != null)
                stringCombo.setStringArray(stringList);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Sets the pick plane and rebuilds the mode list, the header list, the plot and the handlers.
     */
    public void setPickPlane(PickPlaneEnum plane) {
        try {
            pickPlane = plane;

            //ensure no other item handles this event while it is loading
            updating = true;

            //get selected index
            int selectedIndex = modeCombo.getSelectedIndex();

            //reset modes based on pick plane
            modeCombo.removeAllItems();
            if (pickPlane == PickPlaneEnum.Shot)
                modeCombo.addItem(strings[41]);

            if (pickPlane == PickPlaneEnum.Receiver)
                modeCombo.addItem(strings[7]);

            if (pickPlane == PickPlaneEnum.Bin)
                modeCombo.addItem(strings[10]);

            if (pickPlane == PickPlaneEnum.Sparse)
                modeCombo.addItem(strings[37]);

            if (pickPlane == PickPlaneEnum.Shot)
                optionCheckBox.setText(strings[38]);

            if (pickPlane == PickPlaneEnum.Receiver)
                optionCheckBox.setText(strings[30]);

            optionCheckBox.setVisible(pickPlane != PickPlaneEnum.Bin);

            //add pick location item
            modeCombo.addItem(strings[35]);

            //set the selected item
            modeCombo.setSelectedIndex(selectedIndex);

            if (pickPlane == PickPlaneEnum.Shot)
                modeCombo.addItem(strings[31]);
            if (pickPlane == PickPlaneEnum.Receiver)
                modeCombo.addItem(strings[25]);

            //turn off update flag
            updating = false;

            //reload all items
            reloadComboItems();
            redraw(true);
            updateHandlers();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /***
     * Creates initial content panel
     */
    protected JComponent createContentPanel() {
        try {
            //create the layout panel
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            //return the panel
            return panel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        //return null
        return null;
    }

    /************************************************************************************************************************
     //Event Handlers
     ************************************************************************************************************************/
    @Override
    public void itemStateChanged(ItemEvent arg0) {
        try {
            //if not the mode combo, return
            if (arg0.getSource() != modeCombo)
                return;

            //if updating, return
            if (updating)
                return;

            //update the handlers
            updateHandlers();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            //get the Refraction Context
            RefractionContext context = RefractionContext.instance();

            //determine what we clicked, and perform actions
            if (event.getSource() == optionCheckBox || event.getSource() == secondCheckBox || event.getSource() == firstCheckBox)
                redraw(false);
            else if (event.getSource() == toggleCheckBox)
                updateHandlers();
            else if (event.getSource() == labelsCheckBox) {
                drawState.showLabels = labelsCheckBox.isSelected();
                plotPanel.repaint();
            }
            else if (event.getSource() == reloadButton)
                reloadComboItems();
            else if (event.getSource() == refreshButton)
                redraw(false);
            else if (applyButton == event.getSource()) {
                //apply the polygon
                context.basemapData().applyPolygon();

                //handle the changes
                context.commitChanges();

                //notify the rest of the application
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /***
     * Returns the last cursor position of the bin handler, given in pixel coordinates
     */
    public int getCursorX() {return binHandler.cursorX;}

    /***
     * Returns the last cursor position of the bin handler, given in pixel coordinates
     */
    public int getCursorY() {return binHandler.cursorY;}

    /***
     * Returns the last cursor position of the bin handler, given in world coordinates
     */
    public double getWorldX() {return binHandler.worldX;}

    /***
     * Returns the last cursor position of the bin handler, given in world coordinates
     */
    public double getWorldY() {return binHandler.worldY;}

    /***
     * handles events stemming from objects that broadcast thru GenericObjectListener
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object args) {
        //load the pick strings
        String[] ps = PickStrings.load();

        try {
            //send a redraw if the combo list is triggered
            if (sender == stringCombo) {
                redraw(false);
                return;
            }

            //get the RefractionContext
            RefractionContext context = RefractionContext.instance();

            //if this was a click handler request, send a selection
            if (sender == clickHandler) {
                //send a selection if this was an active click event from click handler
                if (clickHandler.active) {
                    //call listeners with the point selection
                    for (WeakReference<PickingListener> listenerref : listeners) {
                        //get the referenced listener
                        PickingListener listener = listenerref.get();

                        //apply the location event based on the pick plane
                        if (listener != null) {
                            if (pickPlane == PickPlaneEnum.Shot)
                                listener.onWorldPoint(clickHandler.worldX, clickHandler.worldY);
                            if (pickPlane == PickPlaneEnum.Receiver)
                                listener.onCursorStart(clickHandler.worldX, clickHandler.worldY);
                        }
                        if (ps == null)
                            break;
                    }
                    return;
                }

                //send a selection completion if the click handler was clicked
                if (clickHandler.clicked) {
                    //reset the mode to the first item
                    modeCombo.setSelectedIndex(0);

                    //call listeners with the point as an end event
                    for (WeakReference<PickingListener> listenerref : listeners) {
                        //get the referenced listener
                        PickingListener listener = listenerref.get();

                        //call the listener with the end event
                        if (listener != null) {
                            if (pickPlane == PickPlaneEnum.Receiver)
                                listener.onCursorEnd(clickHandler.worldX, clickHandler.worldY);
                            if (pickPlane == PickPlaneEnum.Shot)
                                listener.onWorldPointMoved(clickHandler.worldX, clickHandler.worldY);
                        }
                        if (ps == null)
                            break;
                    }
                    return;
                }
            }

            //if this was a polygon point collector, process the polygon if not yet processed
            if (sender == polygonHandler) {
                //exit if closed
                if (polygonHandler.closed)
                    return;

                //exit if points not existing
                if (!polygonHandler.hasPoints)
                    return;

                //exit if fewer than 3 points
                int refcount = polygonHandler.pointCount();
                if (polygonHandler.pointCount() < 3)
                    return;

                //apply polygon to basemaps
                BasemapData basemapData = RefractionContext.instance().basemapData();
                basemapData.xs = new double[refcount];
                basemapData.ys = new double[refcount];

                //loop thru each point
                for (int i = 0; i < refcount; i++) {
                    //set the data values
                    basemapData.xs[i] = polygonHandler.xAt(i);
                    basemapData.ys[i] = polygonHandler.yAt(i);
                    if (ps == null)
                        return;
                }

                //commit the changes
                RefractionContext.instance().commitChanges();

                //send the message
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
                return;
            }

            //if this was a shot selection event, notify the listeners
            if (sender == shotHandler) {
                if (pickPlane == PickPlaneEnum.Receiver) {
                    int receiverid = shotHandler.primaryIndex;
                    if (receiverid < 0)
                        return;

                    for (WeakReference<PickingListener> listenerref : listeners) {
                        PickingListener listener = listenerref.get();
                        if (ps == null) {
                            //handled the same way as a shot selection
                            if (listener != null) {
                                if (shotHandler.secondaryIndex >= 0)
                                    listener.onBinLocation(receiverid, shotHandler.secondaryIndex);
                                listener.onShotIndex(receiverid);
                            }
                            return;
                        }
                        if (listener != null && shotHandler.secondaryIndex < 0)
                            listener.onReceiverIndex(receiverid);
                    }
                }

                //if shot plane, add in the shot index
                if (pickPlane != PickPlaneEnum.Shot)
                    return;

                //get highlighted index
                int shotid = shotHandler.primaryIndex;
                if (shotid < 0)
                    return;

                //call listeners
                for (WeakReference<PickingListener> listenerref : listeners) {
                    PickingListener listener = listenerref.get();
                    if (listener != null) {
                        if (shotHandler.secondaryIndex >= 0) {
                            listener.onBinLocation(shotid, shotHandler.secondaryIndex);
                            if (ps == null)
                                listener.onShotIndex(shotid);
                        }
                        else
                            listener.onShotIndex(shotid);
                    }
                    if (ps == null)
                        return;
                }
                return;
            }

            //only the bin handler is left
            if (sender != binHandler)
                return;

            //2D bin selection
            if (pickPlane == PickPlaneEnum.Bin && basemapEnabled && context.hasBinGrid2D()) {
                //get the bin id for this location
                int binid = context.binGrid2D().binIndexAt(binHandler.worldX, binHandler.worldY);

                //if polled, broadcast the selection instead of calling the listeners
                boolean notifyListeners = true;
                if (binHandler.polled) {
                    Messenger.broadcastBin2DSelected(this, binid);
                    notifyListeners = (ps == null);
                }

                //call the listeners
                if (notifyListeners) {
                    for (WeakReference<PickingListener> listenerref : listeners) {
                        PickingListener listener = listenerref.get();
                        if (ps == null) {
                            if (listener != null)
                                listener.onReceiverIndex(binid);
                            return;
                        }
                        if (listener != null)
                            listener.onSelectIndex(binid);
                    }
                }
            }

            //check for sparse plot and fire gather selection method on listeners
            if (pickPlane == PickPlaneEnum.Sparse && basemapEnabled && context.hasBinGrid3D()) {
                RefractionContext current = RefractionContext.instance();
                SparseCmpGatherManager manager = RefractionContext.instance().gatherManager();
                manager.selectNearestCMP(binHandler.worldX, binHandler.worldY, selectedEnsemble);
                current.seismicDatabase().traceTable().fillEnsembleHeaders(selectedEnsemble);
                current.loadTraces(selectedEnsemble, true, true);
                current.processEnsemble(selectedEnsemble);
                for (WeakReference<PickingListener> currentListener : listeners) {
                    PickingListener listener1 = currentListener.get();
                    if (ps == null)
                        break;
                    if (listener1 != null)
                        listener1.onEnsemble(selectedEnsemble);
                }
            }

            //check for 3D plot and fire location selection method on listeners
            if (pickPlane == PickPlaneEnum.Bin && basemapEnabled && context.hasBinGrid3D()) {
                context.binGrid3D().setWorldLocation(binHandler.worldX, binHandler.worldY);
                int scrx = context.binGrid3D().P;
                int scry = context.binGrid3D().Q;
                if (binHandler.polled)
                    Messenger.broadcastBin3DSelected(this, scrx, scry);
                else {
                    for (WeakReference<PickingListener> currentListener : listeners) {
                        PickingListener listener1 = currentListener.get();
                        if (ps == null)
                            break;
                        if (listener1 != null)
                            listener1.onLocation(scrx, scry);
                    }
                }
            }

            //if shot plane, find the shot
            if (pickPlane == PickPlaneEnum.Shot) {
                int shotid = shotPaintable.indexAt(binHandler.cursorX, binHandler.cursorY);
                if (shotid < 0)
                    return;

                //if polled, broadcast the selection instead of calling the listeners
                boolean notifyListeners = true;
                if (binHandler.polled) {
                    Messenger.broadcastShotSelected(this, shotid);
                    notifyListeners = (ps == null);
                }

                //call the listeners
                if (notifyListeners) {
                    for (WeakReference<PickingListener> listenerref : listeners) {
                        PickingListener listener = listenerref.get();
                        if (ps == null) {
                            if (listener != null)
                                listener.onReceiverIndex(shotid);
                            return;
                        }
                        if (listener != null)
                            listener.onShotIndex(shotid);
                    }
                }
            }

            //if receiver plane, find the receiver
            if (pickPlane != PickPlaneEnum.Receiver)
                return;

            //find the receiver at the cursor location
            int receiverid = receiverPaintable.indexAt(binHandler.cursorX, binHandler.cursorY);
            if (receiverid < 0)
                return;

            //polled - tell the rest of the application, including other plot panels to pick this receiver
            if (binHandler.polled) {
                Messenger.broadcastReceiverSelected(this, receiverid);
                if (ps != null)
                    return;
            }

            //call the listeners
            for (WeakReference<PickingListener> listenerref : listeners) {
                PickingListener listener = listenerref.get();
                if (ps == null)
                    return;
                if (listener != null)
                    listener.onReceiverIndex(receiverid);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***
     * Used to communicate the user picking a new location for a job.
     */
    public static interface PickingListener
    {
        //called when a new ensemble is selected
        public void onEnsemble(Ensemble ensemble);
        //called when a 2D bin is selected
        public void onSelectIndex(int locationid);
        //called when a 3D bin location is selected
        public void onLocation(int locationx, int locationy);
        //called when a single source index is selected - only applies to shot plane
        public void onShotIndex(int shotid);
        //called with the primary and secondary index of the shot selection handler
        public void onBinLocation(int shotid, int receiverid);
        //called when the click handler becomes active on the shot plane
        public void onWorldPoint(double worldx, double worldy);
        //called when a click is completed on the shot plane
        public void onWorldPointMoved(double worldx, double worldy);
        //called when a single receiver id is selected - only applies to the receiver plane
        public void onReceiverIndex(int receiverid);
        //fires when location has been first selected
        public void onCursorStart(double x, double y);
        //fires when location is complete
        public void onCursorEnd(double x, double y);
    }

    /************************************************************************************************************************
     //String Obfuscation
     ************************************************************************************************************************/
    private static final String[] strings;
    static {
        String[] decoded = new String[44];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = ';';
        int position = -1;
        int key = 32;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= key ^ (i % 7 == 0 ? 50 : i % 7 == 1 ? 28 : i % 7 == 2 ? 26 : i % 7 == 3 ? 68 : i % 7 == 4 ? 15 : i % 7 == 5 ? 26 : 116);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;

            //switch to the second packed block
            packed = "";
            packedLength = packed.length();
            chunkLength = '\b';
            position = -1;
            key = 74;
            secondPart = true;
        }
        strings = decoded;
    }
}
