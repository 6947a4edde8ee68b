/*
 * Shows shot and receiver positions on a map, lets the user reshape a working copy of the bin
 * grid, and then applies that grid to the refraction model. Box edits from the map reach
 * handleGenericObjectListener, which rebins the working copy and redraws through refreshLayers.
 * applyRebin copies the working grid into the model's own grid and walks every trace to assign
 * bins. On the way it counts fold and records offsets, then writes a statistics file and notifies
 * the listener. The working grid is shared with DebugFlags, and an optional timer runs applyRebin
 * without user input.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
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

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinIndexer2D;
import com.BrasaLin.Math.Overlay;
import com.BrasaLin.Math.RotatedGrid;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot.AxisDirection;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventBroadcaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class RefractionPanel2  extends JPanel 
    implements ActionListener, GenericObjectListener.Listener 
{
    protected CanvasPanel mapCanvas = new CanvasPanel(false);
    protected EventBroadcaster eventHandler = new EventBroadcaster();
    protected Paintable shotLayer = new Paintable();
    protected Paintable receiverLayer = new Paintable();
    protected JButton applyButton, cancelButton, updateButton, statsButton;
    protected JProgressBar progressBar = new JProgressBar();
    /**
     * When true, the cancel button is created and the apply button also broadcasts a Rebinned
     * message.
     */
    protected boolean broadcastRebin;
    /**
     * Read once at construction and used only by refreshLayers. The event handler and constructor
     * query the model again.
     */
    protected boolean hasBinning;

    /**
     * Working clone of the bin grid. Box edits change this copy, and the model's grid is untouched
     * until applyRebin copies the geometry across.
     */
    protected Grid3D_Conversion binGrid;
    /**
     * Clone of the model's bin indexer. applyRebin installs it into the model when the model uses
     * a bin index.
     */
    protected BinIndexer2D velocityModel;
    
    /**
     * Held weakly, so this panel does not keep its listener alive.
     */
    protected WeakReference<RefractionListener> listener;
    
    /**
     * Ticks every 300 ms into actionPerformed. The second tick stops it and applies the rebin.
     */
    protected Timer refreshTimer = new Timer(300, this);
    protected int tickCount = 0;

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[43];
        // The first call fills slots from 0, and its returned index is where the second call
        // starts appending.
        int count = decode("", 8, 2, decoded, 0);
        decode("", 10, 71, decoded, count);
        STRINGS = decoded;
    }

    // Every chunk after the first is preceded by its length character.
    private static int decode(String data, int length, int key, String[] out, int index) {
        // Each chunk is XORed character by character with key XOR a mask that cycles through seven
        // values by position. Each result is interned into the next slot of out, and the next free
        // index is returned.
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            out[index++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) return index;
            length = data.charAt(pos);
            pos++;
        }
    }
    
    /**
     * onApply is raised at the end of applyRebin and onCancel by the cancel button.
     */
    static public interface RefractionListener {
        void onCancel(RefractionPanel2 sender);
        void onApply(RefractionPanel2 sender);
    }
    
    /**
     * Rebuilds the layer list from scratch on each call. It adds the bin outline from the current
     * binGrid only when binning is present, then receivers, then shots.
     */
    protected void refreshLayers() {
        try {
            MapView view = mapCanvas.mapView();
            view.clearLayers();
    
            if (hasBinning) {
                Overlay ol = new Overlay(binGrid);
                ol.fillCells = false;
                ol.drawOutline = true;
                view.addLayer(ol, -9999);
            }
            
            view.addLayer(receiverLayer, -9999);
            view.addLayer(shotLayer, -9999);
            
            view.axes().setDirection(AxisDirection.Basemap);
            view.updateLayers();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }    
    //--------------------------------------------------------------------------
    
    
    public RefractionPanel2(boolean broadcast,
        RefractionListener listener, boolean startTimer) 
    {
        // Construction errors are logged rather than thrown, so a partly built panel can still be
        // returned.
        try {
            if (listener != null) this.listener = new WeakReference<>(listener);
            hasBinning = RefractionModel2.instance().hasBinning();
            
            broadcastRebin = broadcast;
            mapCanvas.setToolbarVisible(false);
    
            // The clone is registered back with DebugFlags, so the shared grid becomes this
            // panel's working copy.
            binGrid = DebugFlags.binGrid().clone();
            DebugFlags.setBinGrid(binGrid);
            velocityModel = RefractionModel2.instance().binIndexer().clone();
            
            LinearLayoutWidget buttons = 
                new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Created only when broadcasting, otherwise left null. Null buttons never match a real
            // event source in actionPerformed.
            if (broadcastRebin) cancelButton = buttons.createButton(STRINGS[39], this, 0);
            // Update and stats buttons exist only when the model has binning.
            if (RefractionModel2.instance().hasBinning()) {
                updateButton = buttons.createButton(STRINGS[29], this, 0);
                statsButton = buttons.createButton(STRINGS[2], this, 0);
            }
            applyButton = buttons.createButton(STRINGS[42], this, 0);
            buttons.addComponent(progressBar, 10);
    
            JLabel lbl = new JLabel(STRINGS[17], JLabel.CENTER);
            lbl.setBorder(BorderFactory.createRaisedBevelBorder());
            this.setLayout(new BorderLayout());
            this.add(lbl, STRINGS[4]);
            this.add(mapCanvas, STRINGS[19]);
            this.add(buttons, STRINGS[37]);
            
            RefractionModel2 m = RefractionModel2.instance();
            shotLayer.setTable(m.shotTable());
            shotLayer.drawLines = false;
            shotLayer.symbolSize = 3;
            shotLayer.color = Color.RED;
            shotLayer.symbol = Java2D_PointSymbol.X;
            shotLayer.setXColumn(STRINGS[18]);
            shotLayer.setYColumn(STRINGS[28]);
            
            receiverLayer.setTable(m.receiverTable());
            receiverLayer.drawLines = false;
            receiverLayer.symbolSize = 3;
            receiverLayer.color = Color.BLUE;
            receiverLayer.symbol = Java2D_PointSymbol.Plus;
            receiverLayer.setXColumn(STRINGS[18]);
            receiverLayer.setYColumn(STRINGS[28]);
            
            // Existing handlers are cleared so only this panel's broadcaster receives map events,
            // and it reports back to handleGenericObjectListener.
            mapCanvas.mapView().clearUserEventHandlers();
            mapCanvas.mapView().addUserEventHandler(eventHandler);
            eventHandler.addListener(this);
            refreshLayers();
            
            // With startTimer set, the panel applies the rebin on its own about 600 ms later.
            if (startTimer) refreshTimer.start();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    //--------------------------------------------------------------------------
    
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
        // Only events from this panel's own broadcaster are handled.
        if (sender != eventHandler) return;
        int size = (int)eventHandler.boxSize;
        // The box angle is converted from radians to degrees; for example, π/2 becomes 90.
        double angle = eventHandler.boxAngle*180.0/Math.PI;
        // Key presses return before any repaint.
        if (eventHandler.keyPressed) return;

        mapCanvas.mapView().repaint();
        // While the box is still being dragged, the map is only repainted. Rebinning waits for the
        // final event.
        if (eventHandler.adjusting) return;

        // Nothing is kept from the new rebinner object, so any change reaches the panel through
        // binGrid, which is then re-registered.
        if (RefractionModel2.instance().hasBinning()) {
            new BinRebinner(binGrid, angle, eventHandler.boxX, eventHandler.boxY);
            DebugFlags.setBinGrid(binGrid);
        } else if (velocityModel instanceof RotatedGrid)
            new RotatedRebinner(binGrid, (RotatedGrid)velocityModel, angle,
                eventHandler.boxX, eventHandler.boxY);
        
        refreshLayers();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    
    public void recomputeVelocity() {
        try {
            // Resets the working grid, re-registers it and redraws. A failure is logged and shown
            // as an error dialog, and a failure of the dialog itself is also logged.
            new BinReset(binGrid, true);
            DebugFlags.setBinGrid(binGrid);
            refreshLayers();
        } catch (Exception e) { try { ExceptionMonitor.add(e);
            JOptionPane.showMessageDialog(null, 
                STRINGS[22], STRINGS[33],
                JOptionPane.ERROR_MESSAGE);
            } catch (Exception e2) {ExceptionMonitor.add(e2);}
        }
    }
    //------------------------------------------------------------------------------
    
    
    public void applyRebin(boolean printStats) {
        try {
        RefractionModel2 md = RefractionModel2.instance(); 
        // The model is backed up before any of its state is changed.
        md.backup();
        
        boolean rb = md.usesBinIndex();
        BinIndexer2D iind = md.binIndexer();
        Grid3D_Conversion bind = md.binGrid();
        
        // After installing the panel's indexer copy, iind is re-read so the trace loop uses the
        // installed indexer.
        if (rb) { 
            md.setBinIndexer(velocityModel); 
            iind = md.binIndexer();
        }
        
        // pass new projection into permanent module
        bind.setBinSize(binGrid.inlineBinSize(), binGrid.crosslineBinSize());
        // Geometry is copied field by field into the model's existing grid object instead of
        // replacing it.
        bind.setOrigin(binGrid.originX(), binGrid.originY());
        bind.setInlineAngle(binGrid.inlineAngle());
        bind.setCrosslineAtOrigin(binGrid.crosslineAtOrigin());
        bind.setInlineAtOrigin(binGrid.inlineAtOrigin());
        
        // From here DebugFlags points at the model's grid, no longer the panel's working copy.
        DebugFlags.setBinGrid(bind);
        md.updateBinGrid();
        Overlay fold = md.foldOverlay(); // for computing fold
        // The fold overlay is zeroed, and its value array is then incremented directly per trace.
        fold.fill(0);
        float[][] count = fold.values();
        
        int countErrors = 0;
        
        ITraceTable table = md.traceData().traceTable();
        // The progress bar counts thousands of rows; for example, 2,500,000 traces gives a maximum
        // of 2500.
        progressBar.setMaximum((int)(table.rowCount()/1000));
        
        int inlineColumn = table.column_indexOfColumn(STRINGS[34]);
        int crosslineColumn = table.column_indexOfColumn(STRINGS[27]);
        int shotColumn = table.column_indexOfColumn(STRINGS[25]);
        int receiverColumn = table.column_indexOfColumn(STRINGS[23]);
        // Stays -9999 unless the model uses a bin index, in which case a new Int column is
        // appended for the per-trace bin index.
        int ib = -9999;
        if (rb) ib = table.column_append(STRINGS[8], DataType.Int);
        
        Table_Abstract stbl = md.shotTable();
        HashMap_Integer snem = md.shotIndex();
        int ssx = stbl.column_indexOfColumn(STRINGS[12]);
        int ssy = stbl.column_indexOfColumn(STRINGS[31]);
        int ssm = stbl.column_indexOfColumn(STRINGS[38]);

        Table_Abstract rtbl = md.receiverTable();
        HashMap_Integer rnem = md.receiverIndex();
        int rrx = rtbl.column_indexOfColumn(STRINGS[18]);
        int rry = rtbl.column_indexOfColumn(STRINGS[28]);
        int rrm = rtbl.column_indexOfColumn(STRINGS[9]);
        
        int maxOffset = 0;
        int minOffset = Integer.MAX_VALUE;
        for (long r = 0; r < table.rowCount(); r++) {
            int shotNum = table.getInt(r, shotColumn);
            int recvNum = table.getInt(r, receiverColumn);
            // Traces whose shot or receiver number is absent from the index maps are skipped, so
            // they keep their previous inline and crossline values.
            if (!(snem.containsKey(shotNum) && rnem.containsKey(recvNum))) continue;
            int si = snem.get(shotNum);
            int ri = rnem.get(recvNum);
            
            // xy values
            double sxp = stbl.getDouble(si, ssx);
            double syp = stbl.getDouble(si, ssy);
            boolean sm = stbl.getBool(si, ssm);
            
            double rxp = rtbl.getDouble(ri, rrx);
            double ryp = rtbl.getDouble(ri, rry);
            boolean rm = rtbl.getBool(ri, rrm);
            
            // Bins by common midpoint. For a shot at (0,0) and a receiver at (100,0), the midpoint
            // is (50,0) and the offset is 100.
            double xp = 0.5*(sxp + rxp);
            double yp = 0.5*(syp + ryp);
            double ddx = rxp - sxp;
            double ddy = ryp - syp;
            // The small 1e-3 term adds at most about 0.03 before truncation toward zero, so a
            // zero-length pair still gives offset 0.
            int offset = (int)Math.sqrt(1e-3 + ddx*ddx + ddy*ddy);
            maxOffset = Math.max(maxOffset, offset);
            minOffset = Math.min(minOffset, offset);
            
            // bin
            bind.setWorldLocation(xp, yp);
            // P and Q are read from the state left by setWorldLocation just above, so the two
            // calls must stay in this order.
            table.putInt(r, inlineColumn, bind.P);
            table.putInt(r, crosslineColumn, bind.Q);
            // A trace is left out of the fold count when either its shot or its receiver flag is
            // set.
            boolean m = sm || rm;
            if (!m) try {
                fold.setWorldLocation(xp, yp);
                count[fold.R][fold.S]++;
            } catch (Exception e) { if (++countErrors < 10) e.printStackTrace(); }
            
            if (rb) {
                int b = iind.binIndex(xp, yp);
                table.putInt(r, ib, b);
            }

            // Every 100,000 rows the bar is painted immediately, since the loop holds the calling
            // thread and a normal repaint would wait until it ends.
            if (r % 100000 == 0) {
                progressBar.setValue((int)(r/1000));
                progressBar.paintImmediately(0, 0, 1200, 25);
            }
        } // end loop over traces
        progressBar.setValue(0); 
        
        // Trace table changes are saved once, after the loop.
        table.saveCurrentSection();
        
        // save min/max offset
        ParameterTree pt = md.parameters();
        // If no trace matched, the stored maximum stays 0 and the minimum stays Integer.MAX_VALUE.
        pt.string_put(STRINGS[11], Integer.toString(maxOffset));
        md.parameters().string_put(STRINGS[15], Integer.toString(minOffset));
        md.saveParameters();

        // Statistics
        double binArea = bind.inlineBinSize()/1000.0 * (bind.crosslineBinSize()/1000.0);
        if (md.units_feet()) binArea = bind.inlineBinSize()/5280.0 
            * (bind.crosslineBinSize()/5280.0);
        String filePath = md.projectPath() + STRINGS[32];
        BufferedWriter bw = null;
        try {

            bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(STRINGS[6]);
            bw.write(Integer.toString(stbl.row_count()));
            bw.newLine();
            bw.write(STRINGS[10]);
            bw.write(Integer.toString(rtbl.row_count()));
            bw.newLine();
            bw.write(STRINGS[26]);
            bw.newLine();

            // Writes one line per fold level, counting the cells whose count exceeds fold2 - 0.5,
            // which for whole counts means at least fold2. With cell counts {1,2,2} the lines read
            // 3, 2 and 0. The loop stops after the first level with no cells, and that zero line
            // is still written.
            int fold2 = 1;
            boolean nonzero = true;
            while (nonzero) {
                int acc = 0;
                float threshold = fold2 - 0.5f;
                for (int x = 0; x < count.length; x++) {
                    for (int y = 0; y < count[x].length; y++) {
                        if (count[x][y] > threshold) acc++;
                    }
                }
                // print line
                double area = acc*binArea;
                String str = String.format(STRINGS[41], fold2, acc, 
                    (float)area);
                bw.write(str);
                bw.newLine();
                
                if (fold2 == 1) {
                    // store the area rounded down to three decimals
                    double roundedArea = (int)(1000*area)/1000.0;
                    md.parameters().string_put(STRINGS[7], Double.toString(roundedArea));
                    md.saveParameters();
                }
                
                nonzero = acc >= 1;
                fold2++;
            }

        } catch (Exception e) { e.printStackTrace(); }
        try {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
            
        // Finish up
        if (printStats) JOptionPane.showMessageDialog(null, 
            STRINGS[35], " ",
            JOptionPane.INFORMATION_MESSAGE);
        
        // The listener is cleared after onApply, so later applies or a cancel no longer notify it.
        if (listener != null) listener.get().onApply(this);
        listener = null;
        
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    protected void printVelocityStats() {
        try {
        DatabaseConnection conn = RefractionModel2.instance().database();
        // Averages per-index position steps between rows that share a key, then prints the
        // results. The steps are per row pairs whose index differs by 1 to 9 and that lie within
        // the next ten rows.
        Table_Abstract table = conn.loadTable(STRINGS[40], STRINGS[16], Pecos.C);
        PrintStream out = System.out;
        out.println(STRINGS[5] + table.row_count());
        
        int keyColumn = table.column_indexOfColumn(STRINGS[21]);
        int indexColumn = table.column_indexOfColumn(STRINGS[20]);
        int x = table.column_indexOfColumn(STRINGS[18]);
        int y = table.column_indexOfColumn(STRINGS[28]);
        
        // nrd starts at 1e-20 so that a table with no valid pairs gives 0 averages rather than
        // NaN.
        double vx = 0, vy = 0, nrd = 1e-20;
        for (int i = 0; i < table.row_count(); i++) {
            double x1 = table.getDouble(i, x);
            double y1 = table.getDouble(i, y);
            double key1 = table.getInt(i, keyColumn);
            int index1 = table.getInt(i, indexColumn);
            
            int maxline = Math.min(i + 10, table.row_count() - 1);
            for (int j = i + 1; j <= maxline; j++) {
                if (key1 != table.getInt(j, keyColumn)) continue;
                int index2 = table.getInt(j, indexColumn);
                if (index2 - index1 < 1 || index2 - index1 >= 10) continue;
                double x2 = table.getDouble(j, x);
                double y2 = table.getDouble(j, y);
                // Step per index unit; for example, (0,0) at index 3 and (30,40) at index 5 give
                // (15,20), magnitude 25.
                double nvx = (x2 - x1)/(index2 - index1);
                double nvy = (y2 - y1)/(index2 - index1);
                vx += nvx;
                vy += nvy;
                nrd++;
            }
        }
        // The counter is reset here for the filtered second pass.
        vx /= nrd; vy /= nrd; nrd = 1e-20;
        System.out.println(STRINGS[30] + vx);
        System.out.println(STRINGS[1] + vy);
        double magnitude1 = Math.sqrt(vx*vx + vy*vy);
        System.out.println(STRINGS[13] + magnitude1);

        // second pass keeps only steps within 20% of the first averages
        double meanX = vx, meanY = vy;
        // Tolerance bands are 20% of each first-pass component. A zero mean component gives a zero
        // band, which no step passes, so that average stays 0.
        double xe = 0.2*Math.abs(vx);
        double ye = 0.2*Math.abs(vy);
        vx = 0; vy = 0;
        for (int i = 0; i < table.row_count(); i++) {
            double x1 = table.getDouble(i, x);
            double y1 = table.getDouble(i, y);
            double key1 = table.getInt(i, keyColumn);
            int index1 = table.getInt(i, indexColumn);
            
            int maxline = Math.min(i + 10, table.row_count() - 1);
            for (int j = i + 1; j <= maxline; j++) {
                if (key1 != table.getInt(j, keyColumn)) continue;
                int index2 = table.getInt(j, indexColumn);
                if (index2 - index1 < 1 || index2 - index1 >= 10) continue;
                double x2 = table.getDouble(j, x);
                double y2 = table.getDouble(j, y);
                double nvx = (x2 - x1)/(index2 - index1);
                double nvy = (y2 - y1)/(index2 - index1);
                if (Math.abs(nvx - meanX) < xe && Math.abs(nvy - meanY) < ye) {
                    vx += nvx;
                    vy += nvy;
                    nrd++;
                }
            }
        }
        vx /= nrd; vy /= nrd;
        System.out.println(STRINGS[3] + vx);
        System.out.println(STRINGS[0] + vy);
        double magnitude = Math.sqrt(vx*vx + vy*vy);
        System.out.println(STRINGS[36] + magnitude);
        Math.atan2(vy, vx);
        
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    //------------------------------------------------------------------------------
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
        // Timer ticks print a line, and on the second tick the timer is stopped before applying so
        // no third tick can fire.
        if (e.getSource() == refreshTimer) {
            System.out.println(STRINGS[24]);
            tickCount++;
            if (tickCount == 2) {
                refreshTimer.stop();
                System.out.println(STRINGS[14]);
                applyRebin(false);
            }
            return;
        }
        if (e.getSource() == statsButton) {
            printVelocityStats();
            return;
        }
        if (e.getSource() == updateButton) {
            recomputeVelocity();
            return;
        }
        if (e.getSource() == applyButton) {
            // The Rebinned message is sent only after applyRebin has returned.
            applyRebin(true);
            if (broadcastRebin) Messenger.broadcast(Messenger.Message.Rebinned, 
                null, null);
            return;
        }
        if (e.getSource() == cancelButton) {
            // After an apply the listener reference is null, so cancel does nothing.
            if (listener != null) listener.get().onCancel(this);
            return;
        }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
}
