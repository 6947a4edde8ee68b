/*
 * Shows shot and receiver positions on a map, lets the user reshape a private copy of the bin grid
 * by picking on that map, and then rebins every trace of the model's geometry table against it.
 * The constructor clones the registry's bin grid and the model's section geometry and registers
 * the clone. Map picks arrive through handleGenericObjectListener, which opens a geometry dialog
 * on the clone and then redraws with updateMap. Buttons and an optional start-up timer are routed
 * through actionPerformed. rebin copies the clone's parameters into the model's own grid, writes
 * bin indexes, density counts and statistics, and then notifies the weakly held Callback once.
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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.GeometryModel;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Math.SectionGeometry;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;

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
 * Acts both as the button and timer ActionListener and as the listener for map pick events.
 */
public class RefractionPanel2 extends JPanel implements ActionListener, GenericObjectListener.Listener {
    protected Canvas2D mapPanel = new Canvas2D(false);
    /**
     * Map pick handler: supplies a selected index, an angle in radians, a world point and
     * dragging/cancelled flags; it is the only event handler the map keeps.
     */
    protected AngleWidget eventHandler = new AngleWidget();

    /**
     * Draws shot positions as red X symbols, with no connecting lines.
     */
    protected TableLayer shotPaintable = new TableLayer();
    /**
     * Draws receiver positions as blue plus symbols, using the same X/Y column names as the shots.
     */
    protected TableLayer receiverPaintable = new TableLayer();

    /**
     * acceptButton exists only in interactive mode, and calcButton and statsButton only in grid
     * mode, so any of them may be null; a null button never matches an event source in
     * actionPerformed.
     */
    protected JButton rebinButton, acceptButton, calcButton, statsButton;
    protected JProgressBar progressBar = new JProgressBar();

    /**
     * Gates creation of the accept button and the broadcast after a button-driven rebin; rebin's
     * own parameter of the same name shadows it.
     */
    protected boolean interactive;
    /**
     * Read once from grid mode at construction; decides whether updateMap also draws the bin grid
     * outline.
     */
    protected boolean showLayer;

    /**
     * Working copy of the registry's bin grid; dialogs and GeometryResetter receive this object,
     * and rebin copies its bin size, origin, angle and origin line numbers into the model's grid.
     */
    protected Grid3D_Conversion binGrid;
    /**
     * Clone of the model's section geometry; rebin installs it into the model when layers are
     * used, and picks outside grid mode pass it to the single-bin dialog when it is a
     * GeometryModel.
     */
    protected SectionGeometry velocityModel;

    /**
     * Held weakly so the panel does not keep the listener alive; rebin sets it to null after
     * notifying, so later rebins and accepts notify nobody.
     */
    protected WeakReference<Callback> listenerRef;

    /**
     * Fires every 300 ms into actionPerformed; it is started only when the constructor's autoRebin
     * is true.
     */
    protected Timer timer = new Timer(300, this);
    /**
     * Counts timer firings; the automatic rebin runs on the second one, about 600 ms after start.
     */
    protected int tickCount = 0;

    /**
     * Filled by the static block; every label, column name, layout position and message is looked
     * up here by index.
     */
    private static final String[] strings;

    /**
     * Receives the finished rebin and the user's acceptance, each with this panel as argument.
     */
    public interface Callback {
        void onRebinned(RefractionPanel2 panel);
        void onAccepted(RefractionPanel2 panel);
    }

    /**
     * Any exception is only recorded in ExceptionMonitor, so a failure part-way leaves a panel
     * with fewer components or settings.
     */
    public RefractionPanel2(boolean interactive, Callback listener, boolean autoRebin) {
        try {
            if (listener != null)
                this.listenerRef = new WeakReference<>(listener);

            this.showLayer = RefractionModel.instance().isGridMode();
            this.interactive = interactive;

            this.mapPanel.setShowControls(false);
            Grid3D_Conversion src = ContextRegistry.binGrid();
            // Clones before registering, so dialogs change this panel's copy while the original
            // the registry held stays untouched.
            binGrid = src.clone();
            ContextRegistry.setBinGrid(binGrid);

            // A separate copy, so this panel's geometry reaches the model only when rebin installs
            // it.
            velocityModel = RefractionModel.instance().sectionGeometry().clone();

            // Control panel
            LinearLayoutWidget controlPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            if (interactive) acceptButton = controlPanel.createButton(strings[38], this, 0);

            // The calc and stats buttons are grid-mode only, matching the grid-mode branch in the
            // pick handler.
            if (RefractionModel.instance().isGridMode()) {
                calcButton = controlPanel.createButton(strings[1], this, 0);
                statsButton = controlPanel.createButton(strings[7], this, 0);
            }

            rebinButton = controlPanel.createButton(strings[37], this, 0);
            controlPanel.addComponent(progressBar, 10);

            // Main panel
            JLabel title = new JLabel(strings[4], JLabel.CENTER);
            title.setBorder(BorderFactory.createRaisedBevelBorder());

            this.setLayout(new BorderLayout());
            // Title, map and controls go to three BorderLayout positions whose names come from the
            // string table.
            this.add(title, strings[28]);
            this.add(mapPanel, strings[20]);
            this.add(controlPanel, strings[27]);

            // Set up map
            RefractionModel model = RefractionModel.instance();

            shotPaintable.setTable(model.shotTable());
            shotPaintable.drawLines = false;
            shotPaintable.symbolSize = 3;
            shotPaintable.color = Color.red;
            shotPaintable.symbol = Java2D_PointSymbol.X;
            shotPaintable.setXColumn(strings[35]);
            shotPaintable.setYColumn(strings[39]);

            receiverPaintable.setTable(model.receiverTable());
            receiverPaintable.drawLines = false;
            receiverPaintable.symbolSize = 3;
            receiverPaintable.color = Color.blue;
            receiverPaintable.symbol = Java2D_PointSymbol.Plus;
            receiverPaintable.setXColumn(strings[35]);
            receiverPaintable.setYColumn(strings[39]);

            // Clearing first leaves eventHandler as the only handler receiving the map's mouse
            // input.
            mapPanel.graphView().clearEventHandlers();
            mapPanel.graphView().addEventHandler(eventHandler);
            eventHandler.addListener(this);

            // Draws the initial map; with autoRebin the timer later rebins without user
            // interaction.
            updateMap();
            if (autoRebin) {
                timer.start();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rebuilds the map each call: all paintables are cleared and re-added, so repeated calls do
     * not stack layers. The grid paintable is rebuilt from binGrid each time, so dialog edits to
     * the grid appear after the next call.
     */
    protected void updateMap() {
        try {
            GraphView g = mapPanel.graphView();
            g.clearPaintables();

            if (showLayer) {
                InterpolationGrid grid = new InterpolationGrid(binGrid);
                grid.fillCells = false;
                grid.drawOutline = true;
                g.addPaintable(grid, -9999); // Bin grid
            }

            g.addPaintable(receiverPaintable, -9999);
            g.addPaintable(shotPaintable, -9999);
            g.renderMode().setLayerType(RenderMode.PlotLayerType.Basemap);
            g.refresh();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Events from sources other than eventHandler are ignored, and events during a drag only
     * return. After the drag ends the map is repainted and, unless the pick was cancelled, a
     * dialog opens for the picked angle and point. For example a pick angle of π/2 radians is
     * passed on as 90 degrees.
     */
    public void handleGenericObjectListener(Object source, Object type) {
        try {
            if (source != eventHandler) return;

            int panelId = (int) eventHandler.selectedIndex;
            double pickedAngle = eventHandler.angle * 180.0 / Math.PI;

            // Returning here means no dialog opens until the drag is finished.
            if (eventHandler.dragging) return;
            mapPanel.graphView().repaint();

            if (!eventHandler.cancelled) {
                if (RefractionModel.instance().isGridMode()) {
                    // The dialog receives binGrid itself, and the registry is set again so it
                    // holds this panel's grid.
                    new GridGeometryDialog(binGrid, pickedAngle, eventHandler.worldX, eventHandler.worldY);
                    ContextRegistry.setBinGrid(binGrid);
                } else if (velocityModel instanceof GeometryModel) {
                    // Outside grid mode a dialog opens only when velocityModel is a GeometryModel;
                    // otherwise the map is still redrawn.
                    new SingleBinGeometryDialog(binGrid, (GeometryModel) velocityModel, pickedAngle, eventHandler.worldX, eventHandler.worldY);
                }

                updateMap();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs GeometryResetter on the working grid, re-registers it and redraws; on failure the
     * exception is recorded and an error dialog shown (message type 0 is
     * JOptionPane.ERROR_MESSAGE).
     */
    public void computeStatics() {
        try {
            new GeometryResetter(binGrid, true);
            ContextRegistry.setBinGrid(binGrid);
            updateMap();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, strings[30], strings[34], 0);
            } catch (Exception ex2) {
                ExceptionMonitor.add(ex2);
            }
        }
    }

    /**
     * For each geometry trace: look up shot and receiver positions, take their midpoint and
     * offset, store the bin indexes of the midpoint and optionally its layer, and count
     * non-skipped traces in a density grid. Then it saves the table and the offset range, writes
     * coverage statistics to a file and notifies the listener. Every step up to the listener call
     * runs inside one try, so an exception stops the remaining steps.
     */
    public void rebin(boolean interactive) {
        try {
            RefractionModel model = RefractionModel.instance();
            model.beginRebin();

            boolean bUseLayer = model.useLayers();
            SectionGeometry layerModel = model.sectionGeometry();
            Grid3D_Conversion rebinGrid = model.binGrid();

            // Installs the panel's geometry and reads it back from the model, so layerAt below
            // uses the model's stored instance.
            if (bUseLayer) {
                model.setSectionGeometry(velocityModel);
                layerModel = model.sectionGeometry();
            }

            // The model's grid takes over all of the working grid's parameters, and from here the
            // registry points at the model's grid, not at binGrid.
            rebinGrid.setBinSize(binGrid.inlineBinSize(), binGrid.crosslineBinSize());
            rebinGrid.setOrigin(binGrid.originX(), binGrid.originY());
            rebinGrid.setInlineAngle(binGrid.inlineAngle());
            rebinGrid.setCrosslineAtOrigin(binGrid.crosslineAtOrigin());
            rebinGrid.setInlineAtOrigin(binGrid.inlineAtOrigin());
            ContextRegistry.setBinGrid(rebinGrid);

            // Density of final bins
            model.resetDensityGrid();
            InterpolationGrid densityGrid = model.densityGrid();
            // Zeroing first means each cell ends up holding only this run's trace count;
            // densityRef is the grid's value array, incremented below and scanned later for
            // statistics.
            densityGrid.fill(0.0f);
            float[][] densityRef = densityGrid.values();

            // Limits printed stack traces from density updates to nine: ++logged < 10 holds for
            // logged 1 through 9.
            int logged = 0;
            ITraceTable geometryPart = model.geometry().traceTable();
            // The progress bar counts in thousands of rows, e.g. 2,500,000 rows give a maximum of
            // 2500.
            progressBar.setMaximum((int)(geometryPart.rowCount()/1000));

            int binIxCol = geometryPart.column_indexOfColumn(strings[18]);
            int binIyCol = geometryPart.column_indexOfColumn(strings[26]);
            int shotCol = geometryPart.column_indexOfColumn(strings[32]);
            int recCol = geometryPart.column_indexOfColumn(strings[42]);

            // The layer column is appended only when layers are used, and the -9999 value is never
            // written to.
            int layerCol = -9999;
            if (bUseLayer)
                layerCol = geometryPart.column_append(strings[29], DataType.Int);

            Table_Abstract shotTab = model.shotTable();
            HashMap_Integer shotMap = model.shotIndex();

            int shotXCol = shotTab.column_indexOfColumn(strings[8]);
            int shotYCol = shotTab.column_indexOfColumn(strings[24]);
            int shotSkipFlag = shotTab.column_indexOfColumn(strings[21]);

            Table_Abstract recTab = model.receiverTable();
            HashMap_Integer recMap = model.receiverIndex();

            int recXCol = recTab.column_indexOfColumn(strings[35]);
            int recYCol = recTab.column_indexOfColumn(strings[39]);
            int recSkipFlag = recTab.column_indexOfColumn(strings[12]);

            double cx, cy, ux, uy;
            // minOffset starts at Integer.MAX_VALUE, so if no trace matches both indexes the saved
            // minimum stays Integer.MAX_VALUE and the maximum stays 0.
            int minOffset = Integer.MAX_VALUE, maxOffset = 0;
            double sx, sy, rx, ry;
            int dist;
            boolean bSkip, recSkip;

            for (long row = 0; row < geometryPart.rowCount(); row++) {
                int shot = geometryPart.getInt(row, shotCol);
                int rec = geometryPart.getInt(row, recCol);

                // A trace whose shot or receiver ID is missing from its index is skipped entirely:
                // no bin indexes are written, no density is counted and no offset is measured.
                if (!shotMap.containsKey(shot) || !recMap.containsKey(rec)) continue;

                int shotRow = shotMap.get(shot);
                int recRow = recMap.get(rec);

                sx = shotTab.getDouble(shotRow, shotXCol);
                sy = shotTab.getDouble(shotRow, shotYCol);
                bSkip = shotTab.getBool(shotRow, shotSkipFlag);

                rx = recTab.getDouble(recRow, recXCol);
                ry = recTab.getDouble(recRow, recYCol);
                recSkip = recTab.getBool(recRow, recSkipFlag);

                // Example: shot (0,0) and receiver (300,400) give midpoint (150,200) and an offset
                // of sqrt(0.001 + 250000), which the int cast truncates to 500.
                cx = 0.5 * (sx + rx);
                cy = 0.5 * (sy + ry);

                ux = rx - sx;
                uy = ry - sy;

                dist = (int) Math.sqrt(0.001 + ux * ux + uy * uy);
                maxOffset = Math.max(maxOffset, dist);
                minOffset = Math.min(minOffset, dist);

                // Bin trace and write results
                rebinGrid.setWorldLocation(cx, cy);
                geometryPart.putInt(row, binIxCol, rebinGrid.binX);
                geometryPart.putInt(row, binIyCol, rebinGrid.binY);
                // A trace flagged as skipped on either its shot or its receiver is still binned
                // but does not add to the density.
                bSkip = bSkip || recSkip;

                if (!bSkip) {
                    try {
                        // A midpoint whose cell lies outside the density array throws here; the
                        // trace keeps its bin indexes and only the density count is lost.
                        densityGrid.setWorldLocation(cx, cy);
                        densityRef[densityGrid.cellX][densityGrid.cellY] += 1;
                    } catch (Exception ex) {
                        if (++logged < 10) ex.printStackTrace();
                    }
                }

                if (bUseLayer) {
                    int layerID = layerModel.layerAt(cx, cy);
                    geometryPart.putInt(row, layerCol, layerID);
                }

                // Updates every 100,000 rows; paintImmediately draws right away, because this loop
                // runs on the Swing event thread when called from a button or the timer and holds
                // up normal repaints.
                if (row % 100000 == 0) {
                    progressBar.setValue((int)(row/1000));
                    progressBar.paintImmediately(0,0,1200,25);
                }
            }

            progressBar.setValue(0);
            // Writes the bin, and optionally layer, columns filled above back to storage.
            geometryPart.saveCurrentSection();
            model.parameters().string_put(strings[17], Integer.toString(maxOffset));
            model.parameters().string_put(strings[13], Integer.toString(minOffset));
            model.saveParameters();

            // Write rebin statistics
            double binSize = rebinGrid.inlineBinSize() / 1000.0 * (rebinGrid.crosslineBinSize() / 1000.0);
            if (model.units_feet()) {
                binSize = rebinGrid.inlineBinSize() / 5280.0 * (rebinGrid.crosslineBinSize() / 5280.0);
            }

            String rebinPath = model.projectPath() + strings[6];

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(rebinPath));
                writer.write(strings[0]); writer.write(Integer.toString(shotTab.row_count())); writer.newLine();
                writer.write(strings[5]); writer.write(Integer.toString(recTab.row_count())); writer.newLine();
                writer.write(strings[16]); writer.newLine();
                boolean more = true;
                int ct = 1;
                // For ct = 1, 2, … counts cells holding at least ct traces (the counts are whole
                // numbers, so > ct − 0.5 means ≥ ct) and writes one line per ct. The line for the
                // first empty ct is still written, and then the loop stops. Example: cell counts
                // {0, 1, 3} give 2, 1, 1 and then 0.
                while (more) {
                    int count = 0;
                    float thresh = (float)ct-0.5f;

                    for (int k=0;k < densityRef.length; k++)
                        for (int m=0;m < densityRef[k].length; m++)
                            if (densityRef[k][m] > thresh) count++;

                    double area = count * binSize;
                    String line = String.format(strings[22], ct, count, (float) area);
                    writer.write(line);
                    writer.newLine();
                    // The ct = 1 area is the total covered area, stored truncated to three
                    // decimals, e.g. 12.34567 becomes 12.345.
                    if (ct == 1) {
                        model.parameters().string_put(strings[40], Double.toString(((int)(1000*area))/1000.0));
                        model.saveParameters();
                    }
                    ct++;
                    more = count >= 1;
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            // writer stays null if the file could not be opened, and then there is nothing to
            // close.
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }

            // Uses the method's parameter, so a timer-driven rebin shows no dialog even on an
            // interactive panel.
            if (interactive) JOptionPane.showMessageDialog(null, strings[41], " ", JOptionPane.INFORMATION_MESSAGE);
            // Notifies once and drops the reference, so only the first rebin reaches the listener.
            if (listenerRef != null) listenerRef.get().onRebinned(this);
            listenerRef = null;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    ////////////////////////
    // Debugging methods  //
    ////////////////////////

    protected void computeResiduals() {
        // Estimates the average position step per channel between nearby entries on the same line,
        // printed to standard output. The first pass averages all pairs found; the second keeps
        // pairs whose step is close to that first mean.
        try {
            JdbcSession dbConn = RefractionModel.instance().database();
            Table_Abstract sortTab = dbConn.query(strings[36], strings[33], Pecos.queryOption);
            System.out.println(strings[19] + sortTab.row_count());

            int lineCol = sortTab.column_indexOfColumn(strings[10]);
            int channelCol = sortTab.column_indexOfColumn(strings[23]);
            int xCol = sortTab.column_indexOfColumn(strings[35]);
            int yCol = sortTab.column_indexOfColumn(strings[39]);

            // ctr starts at 1e-20 instead of 0, so with no pairs found the averages come out 0 and
            // not NaN; with n pairs the divisor is effectively n.
            double avgUx = 0, avgUy = 0, ctr = 1e-20, ux, uy;
            for (int row=0; row < sortTab.row_count(); row++) {
                double sx = sortTab.getDouble(row, xCol);
                double sy = sortTab.getDouble(row, yCol);

                double sLine = sortTab.getInt(row, lineCol);
                int sChan = sortTab.getInt(row, channelCol);

                // Looks at up to ten following rows, clamped to the last row, pairing only rows on
                // the same line whose channel is 1 to 9 higher. Example: channels 5 and 7 with x
                // 100 and 150 give a step of 25 per channel.
                for (int k=row+1; k <= Math.min(row+10, sortTab.row_count()-1); k++) {
                    double rLine = sortTab.getInt(k, lineCol);
                    if (sLine == rLine) {
                        int rChan = sortTab.getInt(k, channelCol);
                        int dRec2 = rChan-sChan;
                        if (dRec2 >= 1 && dRec2 < 10) {
                            double rx = sortTab.getDouble(k, xCol);
                            double ry = sortTab.getDouble(k, yCol);
                            ux = (rx-sx)/(rChan-sChan);
                            uy = (ry-sy)/(rChan-sChan);
                            avgUx += ux;
                            avgUy += uy;
                            ctr++;
                        }
                    }
                }
            }

            avgUx /= ctr;
            avgUy /= ctr;

            System.out.println(strings[31] + avgUx);
            System.out.println(strings[15] + avgUy);
            System.out.println(strings[25] + Math.sqrt(avgUx*avgUx + avgUy*avgUy));

            // The tolerance is 20% of each mean component, e.g. a mean of 25 keeps steps strictly
            // between 20 and 30.
            double maxDiffX = 0.2 * Math.abs(avgUx);
            double maxDiffY = 0.2 * Math.abs(avgUy);

            // Second pass keeps only steps close to the first-pass mean
            double meanUx = avgUx, meanUy = avgUy;
            avgUx = 0; avgUy = 0; ctr = 1e-20;
            for (int row=0; row < sortTab.row_count(); row++) {
                double sx = sortTab.getDouble(row, xCol);
                double sy = sortTab.getDouble(row, yCol);

                double sLine = sortTab.getInt(row, lineCol);
                int sChan = sortTab.getInt(row, channelCol);

                for (int k=row+1; k <= Math.min(row+10, sortTab.row_count()-1); k++) {
                    double rLine = sortTab.getInt(k, lineCol);
                    if (sLine == rLine) {
                        int rChan = sortTab.getInt(k, channelCol);
                        int dRec2 = rChan-sChan;
                        if (dRec2 >= 1 && dRec2 < 10) {
                            double rx = sortTab.getDouble(k, xCol);
                            double ry = sortTab.getDouble(k, yCol);
                            ux = (rx-sx)/(rChan-sChan);
                            uy = (ry-sy)/(rChan-sChan);
                            if (Math.abs(ux-meanUx) < maxDiffX && Math.abs(uy-meanUy) < maxDiffY) {
                                avgUx += ux;
                                avgUy += uy;
                                ctr++;
                            }
                        }
                    }
                }
            }

            avgUx /= ctr;
            avgUy /= ctr;

            System.out.println(strings[11] + avgUx);
            System.out.println(strings[2] + avgUy);
            System.out.println(strings[9] + Math.sqrt(avgUx*avgUx + avgUy*avgUy));

            double phi = Math.atan2(avgUy, avgUx);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == timer) {
                System.out.println(strings[14]);
                tickCount++;
                // Stopping on the second tick makes the automatic rebin run once.
                if (tickCount == 2) {
                    timer.stop();
                    System.out.println(strings[3]);
                    rebin(false);
                }
            }

            if (e.getSource() == statsButton) {
                computeResiduals();
            } else if (e.getSource() == calcButton) {
                computeStatics();
            } else if (e.getSource() == rebinButton) {
                // The panel's interactive field, separately from rebin's parameter, decides
                // whether the rebinned message is broadcast.
                rebin(true);
                if (interactive) Messenger.broadcast(Messenger.Message.Rebinned, null, null);
            } else if (e.getSource() == acceptButton) {
                // Notifies only while the listener reference is still held, which is no longer the
                // case after a rebin.
                if (listenerRef != null) listenerRef.get().onAccepted(this);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // Decodes the string table; the second block uses its own key
    static {
        // Each packed block is read in sequence: the first entry's length comes from the initial
        // strChar, and every later entry is preceded by a single character giving its length.
        String str = "";
        String[] strs = new String[43];
        int strsPointer = 0;
        int length = str.length();
        int strIterator = -1;
        char strChar = 13;
        int key = 101;
        boolean lastBlock = false;
        while (true) {
            strIterator++;
            // strIterator is incremented first, so after the loop's +strChar it skips past the
            // length character that was just read.
            char[] chars = str.substring(strIterator, strIterator + strChar).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int varStr;
                // The XOR value cycles with the character's position in the entry, with a period
                // of seven, and is combined with the block's key.
                switch (i % 7) {
                    case 0 :
                        varStr = 70;
                        break;
                    case 1 :
                        varStr = 57;
                        break;
                    case 2 :
                        varStr = 106;
                        break;
                    case 3 :
                        varStr = 81;
                        break;
                    case 4 :
                        varStr = 123;
                        break;
                    case 5 :
                        varStr = 29;
                        break;
                    default :
                        varStr = 121;
                }
                // XOR with the same value restores the text, so one routine works both ways.
                chars[i] = (char) (chars[i] ^ (key ^ varStr));
            }
            // Entries fill strs in order, so the first block takes the lowest indexes and the
            // second continues after it.
            strs[strsPointer++] = new String(chars).intern();
            strIterator += strChar;
            if (strIterator < length) {
                strChar = str.charAt(strIterator);
                continue;
            }
            // After the second block is used up the loop ends; otherwise it switches to the second
            // block with its own starting length and key.
            if (lastBlock) break;
            str = "";
            length = str.length();
            strChar = 42;
            strIterator = -1;
            key = 29;
            lastBlock = true;
        }
        strings = strs;
    }
}
