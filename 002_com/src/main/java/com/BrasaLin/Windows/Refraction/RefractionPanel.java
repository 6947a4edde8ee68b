/*
 * Shows shot and receiver positions on a map, optionally over the bin grid, and lets the user edit
 * that grid and rebin the survey's traces. The panel keeps its own clones of the current grid
 * conversion and velocity model. Grid dialogs opened from box-select gestures or the fit button
 * edit the grid clone, which is then pushed through LoopControl.updateGrid. Rebinning copies the
 * edited geometry into the session's grid and assigns inline and crossline indices to every trace
 * from its shot–receiver midpoint. It also builds fold counts and the offset range, and writes a
 * fold-versus-area summary file before notifying the optional callback. With autoRefresh, a Swing
 * timer starts one rebin shortly after construction.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Math.RotatedGrid;
import com.BrasaLin.Math.Grid;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Acts as its own button and timer ActionListener, and as the listener for the box-select
 * handler's events.
 */
public class RefractionPanel extends JPanel implements ActionListener, GenericObjectListener.Listener {
    protected MapPanel canvas;
    /**
     * Its events reach handleGenericObjectListener, which opens the grid dialogs once a box
     * gesture ends.
     */
    protected BoxSelectHandler pointerHandler;
    protected PointLayer shotLayer;
    protected PointLayer receiverLayer;
    protected JButton rebinButton;
    protected JButton finishButton;
    protected JButton fitButton;
    protected JButton estimateButton;
    protected JProgressBar progressBar;
    /**
     * Fixed at construction; decides whether the finish button exists and whether a rebin from the
     * button broadcasts Messenger.Message.Rebinned.
     */
    protected boolean finishEnabled;
    /**
     * Copied from the session's gridEditingEnabled at construction; when true, redraw adds the
     * grid-line overlay.
     */
    protected boolean basemapEnabled;
    /**
     * The panel's working copy of the grid, edited by the dialogs; rebin copies its bin sizes,
     * origin, angle and origin indices into the session's grid.
     */
    protected Grid3D_Conversion gridConversion;
    /**
     * Clone of the session's velocity model; rebin installs it in the session only when the
     * session reports that a velocity remap is needed.
     */
    protected Grid velocityModel;
    /**
     * Weak reference, so the panel does not keep the callback alive; rebin clears it after the
     * first onRebinned notification.
     */
    protected WeakReference<PanelCallback> listenerRef;
    /**
     * Fires every 300 ms into actionPerformed while running; only started when autoRefresh is
     * requested.
     */
    protected Timer refreshTimer;
    /**
     * Counts timer ticks; the second tick stops the timer and triggers rebin(false).
     */
    protected int tickCount;
    /**
     * Holds the button captions, layout constraints, column names, parameter keys, file name and
     * messages, each looked up by a fixed index.
     */
    private static final String[] stringTable;

    static {
        // Holds 43 entries, and each decoded segment fills the next slot in order.
        final String[] strings = new String[43];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = '\n';
        int position = -1;
        int key = 105;
        boolean lastBlock = false;
        // Strings are stored as length-prefixed segments masked with a rotating XOR key.
        while (true) {
            ++position;
            final char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; ++index) {
                int mask;
                // The per-character mask repeats every seven characters and is combined with the
                // block's key before the XOR.
                switch (index % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                // After each segment, the next character gives the length of the following
                // segment.
                segmentLength = data.charAt(position);
                continue;
            }
            // Two data blocks are processed in turn, each with its own first length and key; the
            // loop ends only when the second block runs out.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\u0084';
            position = -1;
            key = 8;
            lastBlock = true;
        }
        stringTable = strings;
    }

    /**
     * Builds the controls, styles the point layers and installs the box-select handler. Any
     * failure is logged to ExceptionMonitor instead of thrown, so the panel can end up partly
     * built.
     */
    public RefractionPanel(boolean finishButtonEnabled, PanelCallback callback, boolean autoRefresh) {
        this.canvas = new MapPanel(false);
        this.pointerHandler = new BoxSelectHandler();
        this.shotLayer = new PointLayer();
        this.receiverLayer = new PointLayer();
        this.progressBar = new JProgressBar();
        // The timer uses this panel as its listener; actionPerformed tells its ticks apart from
        // button clicks by the event source.
        this.refreshTimer = new Timer(300, this);
        this.tickCount = 0;
        try {
            if (callback != null) {
                this.listenerRef = new WeakReference<PanelCallback>(callback);
            }
            RefractionSession session = RefractionSession.instance();
            this.basemapEnabled = session.gridEditingEnabled();
            this.finishEnabled = finishButtonEnabled;
            this.canvas.setInteractive(false);
            // The current grid is cloned so that dialog edits change the panel's copy; the clone
            // is then handed back through LoopControl.updateGrid.
            final Grid3D_Conversion conv = LoopControl.currentGrid();
            this.gridConversion = conv.clone();
            LoopControl.updateGrid(this.gridConversion);
            this.velocityModel = session.velocityModel().clone();
            final LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            try {
                if (this.finishEnabled) {
                    // The finish button is created only when enabled, and the fit and estimate
                    // buttons only when grid editing is enabled. The other button fields stay
                    // null, and their source comparisons in actionPerformed never match.
                    this.finishButton = controls.createButton(stringTable[1], this, 0);
                }
                if (session.gridEditingEnabled()) {
                    this.fitButton = controls.createButton(stringTable[9], this, 0);
                    this.estimateButton = controls.createButton(stringTable[26], this, 0);
                }
                this.rebinButton = controls.createButton(stringTable[20], this, 0);
                controls.addComponent(this.progressBar, 10);
                // Title label across the top, with the map in the centre and the button row below,
                // placed with BorderLayout constraints taken from the table.
                final JLabel label = new JLabel(stringTable[41], 0);
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                this.setLayout(new BorderLayout());
                this.add(label, stringTable[18]);
                this.add(this.canvas, stringTable[21]);
                this.add(controls, stringTable[13]);
                session = RefractionSession.instance();
                // Shots are drawn as red X symbols and receivers as blue plus symbols, both size 3
                // without labels. Both layers read the same X and Y column names from their
                // tables.
                this.shotLayer.setTable(session.shotTable());
                this.shotLayer.showLabels = false;
                this.shotLayer.symbolSize = 3;
                this.shotLayer.color = Color.red;
                this.shotLayer.symbol = Java2D_PointSymbol.X;
                this.shotLayer.setXColumn(stringTable[5]);
                this.shotLayer.setYColumn(stringTable[37]);
                this.receiverLayer.setTable(session.receiverTable());
                this.receiverLayer.showLabels = false;
                this.receiverLayer.symbolSize = 3;
                this.receiverLayer.color = Color.blue;
                this.receiverLayer.symbol = Java2D_PointSymbol.Plus;
                this.receiverLayer.setXColumn(stringTable[5]);
                this.receiverLayer.setYColumn(stringTable[37]);
                // Clears existing pointer handlers first, so the box-select handler is the only
                // one receiving gestures on this chart.
                this.canvas.chart().clearHandlers();
                this.canvas.chart().addHandler(this.pointerHandler);
                this.pointerHandler.addListener(this);
                this.redraw();
                // With autoRefresh, the second 300 ms tick (about 600 ms in) starts a rebin
                // without the completion dialog.
                if (autoRefresh) {
                    this.refreshTimer.start();
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clears every layer and adds them back, so repeated calls never stack duplicate layers. The
     * grid overlay is rebuilt from the current gridConversion on each call, so edits show up
     * immediately.
     */
    protected void redraw() {
        try {
            final Chart canvas = this.canvas.chart();
            canvas.clearLayers();
            if (this.basemapEnabled) {
                final ComputedField gridOverlay = new ComputedField(this.gridConversion);
                // The overlay draws only grid lines, without filled cells, so the points
                // underneath stay visible.
                gridOverlay.fillCells = false;
                gridOverlay.drawGridLines = true;
                canvas.addLayer(gridOverlay, -9999);
            }
            canvas.addLayer(this.receiverLayer, -9999);
            canvas.addLayer(this.shotLayer, -9999);
            canvas.chartLayout().setRenderMode(ChartLayout.RenderMode.Basemap);
            canvas.refresh();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(final Object sender, final Object data) {
        RefractionSession[] sess = ToolDialog.ArgumentSource.sessions();
        try {
            if (sender != this.pointerHandler) {
                return;
            }
            final int mouseButton = (int)this.pointerHandler.button;
            // Converts the handler's angle from radians to degrees for the dialogs; for example,
            // π/2 becomes 90.
            final double mouseAngle = this.pointerHandler.angle * 180.0 / 3.141592653589793;
            if (this.pointerHandler.dragging) {
                return;
            }
            this.canvas.chart().repaint();
            if (!this.pointerHandler.cancelled) {
                if (RefractionSession.instance().gridEditingEnabled()) {
                    // The dialog receives the grid conversion, the gesture angle and the gesture's
                    // world position. The grid is then pushed through LoopControl.updateGrid so
                    // other users of the loop see the edit.
                    final GridGeometryDialog gridDialog = new GridGeometryDialog(this.gridConversion, mouseAngle, this.pointerHandler.worldX, this.pointerHandler.worldY);
                    try {
                        LoopControl.updateGrid(this.gridConversion);
                        if (sess == null) {
                            this.redraw();
                            return;
                        }
                    }
                    catch (Exception e) {
                        throw e;
                    }
                }
                try {
                    // Only a RotatedGrid velocity model gets the refraction dialog, placed at the
                    // same angle and world position as the grid dialog.
                    if (this.velocityModel instanceof RotatedGrid) {
                        final RefractionDialog dlg = new RefractionDialog(this.gridConversion, (RotatedGrid)this.velocityModel, mouseAngle, this.pointerHandler.worldX, this.pointerHandler.worldY);
                    }
                }
                catch (Exception e2) {
                    throw e2;
                }
                this.redraw();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs the grid-fit dialog on the panel's grid, then pushes the result to LoopControl and
     * redraws. On failure it logs the exception and shows an error message box (message type 0).
     */
    public void runCorrection() {
        try {
            final GridFitDialog fit2d = new GridFitDialog(this.gridConversion, true);
            LoopControl.updateGrid(this.gridConversion);
            this.redraw();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, RefractionPanel.stringTable[14], RefractionPanel.stringTable[3], 0);
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }

    /**
     * Applies the panel's grid to the session and recomputes per-trace bin indices, fold counts
     * and the offset range. It saves the session parameters, writes the fold summary file and
     * notifies the callback once. completeWhenDone only controls the final information dialog.
     */
    public void rebin(final boolean completeWhenDone) {
        RefractionSession[] sess = ToolDialog.ArgumentSource.sessions();
        try {
            final RefractionSession session = RefractionSession.instance();
            session.prepareRebin();
            boolean remapVelocity = session.velocityRemapNeeded();
            Grid velGrid = session.velocityModel();
            final Grid3D_Conversion usg = session.gridConversion();
            // When a remap is needed, the panel's velocity clone replaces the session model and
            // velGrid is re-read, so later samples come from the installed model.
            if (remapVelocity) {
                session.setVelocityModel(this.velocityModel);
                velGrid = session.velocityModel();
            }
            // Copies the full geometry (bin sizes, origin, inline angle and origin indices) from
            // the panel's grid into the session's grid before it is pushed and used for binning.
            usg.setBinSize(this.gridConversion.inlineBinSize(), this.gridConversion.crosslineBinSize());
            usg.setOrigin(this.gridConversion.originX(), this.gridConversion.originY());
            usg.setInlineAngle(this.gridConversion.inlineAngle());
            usg.setCrosslineAtOrigin(this.gridConversion.crosslineAtOrigin());
            usg.setInlineAtOrigin(this.gridConversion.inlineAtOrigin());
            LoopControl.updateGrid(usg);
            // The fold grid is recomputed and then zeroed, so counts from an earlier rebin never
            // carry over; counts is indexed [binX][binY].
            session.updateFoldGrid();
            final ComputedField countTable = session.foldGrid();
            countTable.fill(0.0f);
            final float[][] counts = countTable.values();
            // Limits printed stack traces for failed fold-bin lookups: the pre-increment means at
            // most nine are printed, while later failures are still caught.
            int numShownExceptions = 0;
            final ITraceTable traceTable = session.traceData().traceTable();
            // The progress bar counts in thousands of rows; for example, 2,500,000 traces give a
            // maximum of 2500.
            this.progressBar.setMaximum((int)(traceTable.rowCount() / 1000L));
            final int traceInlineColumn = traceTable.column_indexOfColumn(RefractionPanel.stringTable[23]);
            final int traceCrosslineColumn = traceTable.column_indexOfColumn(RefractionPanel.stringTable[30]);
            final int traceShotColumn = traceTable.column_indexOfColumn(RefractionPanel.stringTable[25]);
            final int traceReceiverColumn = traceTable.column_indexOfColumn(RefractionPanel.stringTable[0]);
            // -9999 marks that no velocity column exists; a velocity column is appended and
            // written only when remapping.
            int traceVelocityColumn = -9999;
            if (remapVelocity) {
                traceVelocityColumn = traceTable.column_append(RefractionPanel.stringTable[4], DataType.Int);
            }
            final Table_Abstract shotTable = session.shotTable();
            final HashMap_Integer shotRowByKey = session.shotRowMap();
            final int shotXColumn = shotTable.column_indexOfColumn(RefractionPanel.stringTable[5]);
            final int shotYColumn = shotTable.column_indexOfColumn(RefractionPanel.stringTable[37]);
            final int shotDeadFlagColumn = shotTable.column_indexOfColumn(RefractionPanel.stringTable[28]);
            final Table_Abstract receiverTable = session.receiverTable();
            final HashMap_Integer receiverRowByKey = session.receiverRowMap();
            final int receiverXColumn = receiverTable.column_indexOfColumn(RefractionPanel.stringTable[5]);
            final int receiverYColumn = receiverTable.column_indexOfColumn(RefractionPanel.stringTable[37]);
            final int receiverDeadFlagColumn = receiverTable.column_indexOfColumn(RefractionPanel.stringTable[2]);
            int maxOffset = 0;
            // If no trace gets through the loop, minOffset stays Integer.MAX_VALUE and is saved as
            // that value.
            int minOffset = Integer.MAX_VALUE;
            // Each trace joins its shot and receiver rows through the session's key-to-row maps to
            // obtain both positions and dead flags.
            for (long i = 0L; i < traceTable.rowCount(); ++i) {
                final int shotKey = traceTable.getInt(i, traceShotColumn);
                final int revKey = traceTable.getInt(i, traceReceiverColumn);
                try {
                    if (sess == null && (!shotRowByKey.containsKey(shotKey) || !receiverRowByKey.containsKey(revKey))) {
                        continue;
                    }
                    final int shotRow = shotRowByKey.get(shotKey);
                    final int receiverRow = receiverRowByKey.get(revKey);
                    final double shotX = shotTable.getDouble(shotRow, shotXColumn);
                    final double shotY = shotTable.getDouble(shotRow, shotYColumn);
                    final boolean shotDead = shotTable.getBool(shotRow, shotDeadFlagColumn);
                    final double receiverX = receiverTable.getDouble(receiverRow, receiverXColumn);
                    final double receiverY = receiverTable.getDouble(receiverRow, receiverYColumn);
                    final boolean receiverDead = receiverTable.getBool(receiverRow, receiverDeadFlagColumn);
                    // Binning uses the shot–receiver midpoint. For shot (0,0) and receiver
                    // (100,50), the midpoint is (50,25) and the offset is sqrt(0.001+10000+2500) ≈
                    // 111.8, truncated to 111.
                    final double midX = 0.5 * (shotX + receiverX);
                    final double midY = 0.5 * (shotY + receiverY);
                    final double offX = receiverX - shotX;
                    final double offY = receiverY - shotY;
                    final int offset = (int)Math.sqrt(0.001 + offX * offX + offY * offY);
                    maxOffset = Math.max(maxOffset, offset);
                    minOffset = Math.min(minOffset, offset);
                    // A trace is dead if either its shot or its receiver is flagged. Dead traces
                    // still get inline and crossline indices but add nothing to the fold.
                    final boolean dead = shotDead || receiverDead;
                    try {
                        // setWorldLocation updates the grid's inlineIndex and crosslineIndex
                        // fields, which are read right after it, so these two steps must stay in
                        // this order.
                        usg.setWorldLocation(midX, midY);
                        traceTable.putInt(i, traceInlineColumn, usg.inlineIndex);
                        traceTable.putInt(i, traceCrosslineColumn, usg.crosslineIndex);
                        if (!dead) {
                            try {
                                // Locating the midpoint in the fold grid sets binX and binY. A
                                // lookup failure, for example an out-of-range index, is caught per
                                // trace so the rebin continues.
                                countTable.setWorldLocation(midX, midY);
                                final float[] array = counts[countTable.binX];
                                final int s = countTable.binY;
                                ++array[s];
                            }
                            catch (Exception e) {
                                if (++numShownExceptions < 10) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (remapVelocity) {
                            // When remapping, each trace stores the velocity sampled at its
                            // midpoint.
                            final int vel = velGrid.valueAt(midX, midY);
                            traceTable.putInt(i, traceVelocityColumn, vel);
                        }
                        // Progress is updated every 100,000 traces. paintImmediately is used
                        // because the loop runs on the calling thread, and a queued repaint would
                        // not be painted until the loop ends.
                        if (i % 100000L != 0L) {
                            continue;
                        }
                        this.progressBar.setValue((int)(i / 1000L));
                        this.progressBar.paintImmediately(0, 0, 1200, 25);
                    }
                    catch (Exception e2) {
                        throw e2;
                    }
                }
                catch (Exception e3) {
                    throw e3;
                }
            }
            this.progressBar.setValue(0);
            // Persists the index and velocity writes made to the trace table during the loop.
            traceTable.saveCurrentSection();
            session.parameters().string_put(RefractionPanel.stringTable[31], Integer.toString(maxOffset));
            session.parameters().string_put(RefractionPanel.stringTable[19], Integer.toString(minOffset));
            session.saveParameters();
            // Bin area is in square kilometres for metric units and square miles for feet. For
            // example, 25 m × 25 m bins give 0.025 × 0.025 = 0.000625.
            double binArea = usg.inlineBinSize() / 1000.0 * (usg.crosslineBinSize() / 1000.0);
            if (session.units_feet()) {
                binArea = usg.inlineBinSize() / 5280.0 * (usg.crosslineBinSize() / 5280.0);
            }
            final String stFile = session.projectPath() + RefractionPanel.stringTable[8];
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(stFile));
                writer.write(RefractionPanel.stringTable[24]);
                writer.write(Integer.toString(shotTable.row_count()));
                writer.newLine();
                writer.write(RefractionPanel.stringTable[10]);
                writer.write(Integer.toString(receiverTable.row_count()));
                writer.newLine();
                writer.write(RefractionPanel.stringTable[34]);
                writer.newLine();
                // For each fold level f, counts the bins whose count exceeds f−0.5, that is, bins
                // with at least f live traces. Counts {0,1,3} give 2, 1 and 1 bins for levels 1 to
                // 3, then 0 at level 4. The zero level is still written, and then the loop stops.
                boolean has = true;
                int fold = 1;
                while (has) {
                    int numPoints = 0;
                    final float fold2 = fold - 0.5f;
                    for (int x = 0; x < counts.length; ++x) {
                        for (int y = 0; y < counts[x].length; ++y) {
                            if (counts[x][y] > fold2) {
                                ++numPoints;
                            }
                        }
                    }
                    final double area = numPoints * binArea;
                    final String whichFold = String.format(RefractionPanel.stringTable[11], fold, numPoints, (float)area);
                    writer.write(whichFold);
                    writer.newLine();
                    // The level-1 area is the whole covered area; it is truncated to three
                    // decimals and saved as a parameter, for example 1.23456 becomes 1.234.
                    if (fold == 1) {
                        final int roundedArea = (int)(1000.0 * area);
                        final double area2 = roundedArea / 1000.0;
                        session.parameters().string_put(RefractionPanel.stringTable[38], Double.toString(area2));
                        session.saveParameters();
                    }
                    has = (numPoints >= 1);
                    ++fold;
                }
            }
            catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
            catch (Exception e5) {
                ExceptionMonitor.add(e5);
            }
            try {
                // Only the button path asks for this dialog; the timer-driven rebin completes
                // silently.
                if (completeWhenDone) {
                    JOptionPane.showMessageDialog(null, RefractionPanel.stringTable[36], " ", 1);
                }
            }
            catch (Exception e6) {
                throw e6;
            }
            try {
                // The callback hears about the rebin once, and the reference is then cleared.
                // After that, later rebins and the finish button no longer reach it.
                if (this.listenerRef != null) {
                    this.listenerRef.get().onRebinned(this);
                }
            }
            catch (Exception e7) {
                throw e7;
            }
            this.listenerRef = null;
        }
        catch (Exception e8) {
            ExceptionMonitor.add(e8);
        }
    }

    /**
     * Estimates a velocity vector from rows returned by a database query. Among rows with equal t
     * values, up to ten rows apart, it averages each pair's x and y change per unit change in c,
     * for c differences from 1 to 9. A second pass averages again, keeping only pairs close to the
     * first estimate, and the results go to standard output.
     */
    protected void estimateVelocity() {
        RefractionSession[] sess = ToolDialog.ArgumentSource.sessions();
        try {
            final DatabaseAccess dba = RefractionSession.instance().database();
            final String sql = RefractionPanel.stringTable[16];
            final Table_Abstract tFBs = dba.query(RefractionPanel.stringTable[33], sql, Pecos.queryMode);
            System.out.println(RefractionPanel.stringTable[22] + tFBs.row_count());
            final int tColumn = tFBs.column_indexOfColumn(RefractionPanel.stringTable[39]);
            final int cColumn = tFBs.column_indexOfColumn(RefractionPanel.stringTable[12]);
            final int xColumn = tFBs.column_indexOfColumn(RefractionPanel.stringTable[29]);
            final int yColumn = tFBs.column_indexOfColumn(RefractionPanel.stringTable[40]);
            double sx = 0.0;
            double sy = 0.0;
            // Starting the weight at 1e-20 avoids dividing by zero; with no qualifying pairs the
            // estimate is 0, otherwise the divisor is in effect the pair count.
            double wt = 1.0E-20;
            for (int i = 0; i < tFBs.row_count(); ++i) {
                final double x = tFBs.getDouble(i, xColumn);
                final double y = tFBs.getDouble(i, yColumn);
                final double t = tFBs.getInt(i, tColumn);
                final int c = tFBs.getInt(i, cColumn);
                // Each row is compared only with the next ten rows, clamped at the last row, so
                // matching rows must lie close together in the query result.
                final int lastj = Math.min(i + 10, tFBs.row_count() - 1);
                if (sess != null) {
                    return;
                }
                for (int j = i + 1; j <= lastj; ++j) {
                    if (t == tFBs.getInt(j, tColumn)) {
                        final int cj = tFBs.getInt(j, cColumn);
                        final int cdiff = cj - c;
                        if (cdiff >= 1 && cdiff < 10) {
                            // Dividing by the c difference gives a step per unit of c. For
                            // example, dx 30 over a c difference of 3 gives 10.
                            final double dx = (tFBs.getDouble(j, xColumn) - x) / (cj - c);
                            final double dy = (tFBs.getDouble(j, yColumn) - y) / (cj - c);
                            sx += dx;
                            sy += dy;
                            ++wt;
                        }
                    }
                }
            }
            double vx = sx / wt;
            double vy = sy / wt;
            System.out.println(RefractionPanel.stringTable[42] + vx);
            System.out.println(RefractionPanel.stringTable[17] + vy);
            double v = Math.sqrt(vx * vx + vy * vy);
            System.out.println(RefractionPanel.stringTable[6] + v);
            // The tolerance is 20% of each first-pass component. With vx = 10, a pair step of 11.5
            // is kept and 12.5 is rejected. A component of 0 gives a tolerance of 0, and the
            // strict comparison then rejects every pair.
            final double dvx = 0.2 * Math.abs(vx);
            final double dvy = 0.2 * Math.abs(vy);
            sx = 0.0;
            sy = 0.0;
            wt = 1.0E-20;
            // second pass keeps only pairs close to the first estimate
            for (int k = 0; k < tFBs.row_count(); ++k) {
                final double x2 = tFBs.getDouble(k, xColumn);
                final double y2 = tFBs.getDouble(k, yColumn);
                final double t2 = tFBs.getInt(k, tColumn);
                final int c2 = tFBs.getInt(k, cColumn);
                final int lastl = Math.min(k + 10, tFBs.row_count() - 1);
                if (sess != null) {
                    break;
                }
                for (int l2 = k + 1; l2 <= lastl; ++l2) {
                    if (t2 == tFBs.getInt(l2, tColumn)) {
                        final int c3 = tFBs.getInt(l2, cColumn);
                        final int cdiff2 = c3 - c2;
                        if (cdiff2 >= 1 && cdiff2 < 10) {
                            final double dx2 = (tFBs.getDouble(l2, xColumn) - x2) / (c3 - c2);
                            final double dy2 = (tFBs.getDouble(l2, yColumn) - y2) / (c3 - c2);
                            final double errvx = Math.abs(dx2 - vx);
                            final double errvy = Math.abs(dy2 - vy);
                            if (errvx < dvx && errvy < dvy) {
                                sx += dx2;
                                sy += dy2;
                                ++wt;
                            }
                        }
                    }
                }
            }
            vx = sx / wt;
            vy = sy / wt;
            System.out.println(RefractionPanel.stringTable[27] + vx);
            System.out.println(RefractionPanel.stringTable[7] + vy);
            v = Math.sqrt(vx * vx + vy * vy);
            System.out.println(RefractionPanel.stringTable[15] + v);
            // Direction of the refined vector in radians, between −π and π, measured from the x
            // axis.
            final double angle = Math.atan2(vy, vx);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            if (e.getSource() == this.refreshTimer) {
                System.out.println(RefractionPanel.stringTable[35]);
                ++this.tickCount;
                // The timer is stopped before the rebin starts, so the automatic rebin runs only
                // once per panel.
                if (this.tickCount == 2) {
                    this.refreshTimer.stop();
                    System.out.println(RefractionPanel.stringTable[32]);
                    this.rebin(false);
                }
            }
            else if (e.getSource() == this.estimateButton) {
                this.estimateVelocity();
            }
            else if (e.getSource() == this.fitButton) {
                this.runCorrection();
            }
            else if (e.getSource() == this.rebinButton) {
                // A button rebin shows the completion dialog; the Rebinned broadcast is sent only
                // on panels with the finish button enabled.
                this.rebin(true);
                if (this.finishEnabled) {
                    Messenger.broadcast(Messenger.Message.Rebinned, null, null);
                }
            }
            else {
                if (e.getSource() != this.finishButton) {
                    return;
                }
                // onFinish is reached only while the reference is still set, which means before
                // any rebin has notified and cleared it.
                if (this.listenerRef != null) {
                    this.listenerRef.get().onFinish(this);
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Implemented by the panel's owner: onFinish is called from the finish button, and onRebinned
     * after the first rebin while the callback is still registered.
     */
    public interface PanelCallback
    {
        void onFinish(final RefractionPanel panel);
        
        void onRebinned(final RefractionPanel panel);
    }
}
