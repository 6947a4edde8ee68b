/*
 * A Swing panel that plots shot and receiver positions on a map and lets the user adjust a private
 * copy of the bin grid. It can then re-bin every trace from that grid. The constructor copies the
 * active bin grid and velocity model from the shared RefractionContext, builds the map and
 * buttons, and draws the view. A finished angle drag on the map opens a bin-grid dialog and
 * redraws. The buttons, or an optional auto-start timer, run migration, velocity estimation or
 * rebinning. Rebinning pushes the edited grid back into the context, writes per-trace results and
 * a fold report, then tells the listener and drops it.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class RebinPanel extends JPanel implements java.awt.event.ActionListener, com.SoldeBex.Shared.GenericObjectListener.Listener 
{
    /**
     * Callbacks to the panel's owner: onCancel comes from the cancel button, and onComplete comes
     * at the end of a rebin run.
     */
    public interface Listener
    {
        void onCancel (RebinPanel sender);
        void onComplete (RebinPanel sender);
    }
    
    
    /**
     * The map is set non-interactive in the constructor, so user input arrives only through
     * eventHandler.
     */
    protected com.BrasaLin.Windows.Java2D.CanvasWidget mapView = new com.BrasaLin.Windows.Java2D.CanvasWidget(false);
    /**
     * Reports the angle, distance and origin of a drag on the map; handleGenericObjectListener
     * reads these once the drag ends.
     */
    protected com.BrasaLin.Windows.Java2D.UserEventHandler.AngleHandler eventHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.AngleHandler();
    
    /**
     * Each layer draws one table from the RefractionContext: shots as red X symbols and receivers
     * as blue plus signs.
     */
    protected com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer shotLayer = new com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer();
    protected com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer receiverLayer = new com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer();
    
    protected JButton rebinButton;
    protected JButton cancelButton;
    protected JButton migrationButton;
    protected JButton velocityButton;
    protected JProgressBar progressBar = new JProgressBar();
    
    /**
     * Set from the constructor; it decides whether a cancel button exists and whether a finished
     * rebin is broadcast.
     */
    protected boolean broadcastEnabled;
    /**
     * Read once at construction; refreshView uses it to decide whether the grid template is drawn.
     */
    protected boolean refractionEnabled;
    
    /**
     * A clone of the active bin grid, so dialogs and migration edit it without touching the
     * context's grid until rebinTraces copies its settings across.
     */
    protected Grid3D_Conversion binGrid;
    /**
     * A clone of the context's velocity model, handed back to the context only when rebinTraces
     * finds the velocity flagged as changed.
     */
    protected com.BrasaLin.Math.GridIndexer velocityModel;
    
    /**
     * Held weakly so the panel does not keep its owner alive; it is set to null after a completed
     * rebin.
     */
    protected WeakReference<Listener> listenerRef;
    
    /**
     * Fires every 300 ms into actionPerformed; it is only started when the constructor is asked to
     * auto-close.
     */
    protected javax.swing.Timer timer = new javax.swing.Timer(300, this);
    /**
     * Counts timer ticks, so the automatic rebin runs on the second tick, about 600 ms after
     * start.
     */
    protected int tickCount = 0;

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] STRINGS;

    /**
     * Fills the 43-entry table by walking two encoded segments in turn, each with its own key and
     * starting chunk length.
     */
    static
    {
        String[] decoded = new String[43];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 5;
        int position = -1;
        int key = 32;
        boolean secondSegment = false;

        while (true)
        {
            position++;
            // One position is skipped before each chunk, because the chunk-length character read
            // at the end of the last step still sits at the current position.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                // Each character is XORed with the segment key combined with one of seven masks,
                // chosen by the character's index mod 7.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            // The character just past a chunk holds the length of the next chunk; the loop
            // continues until the segment's data runs out.
            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }

            // When the first segment is exhausted, the state is reset for the second segment; the
            // loop leaves only after the second one ends.
            if (secondSegment)
                break;

            data = "";
            dataLength = "".length();
            chunkLength = 7;
            position = -1;
            key = 23;
            secondSegment = true;
        }

        STRINGS = decoded;
    }

    /**
     * Any failure while building is passed to ExceptionMonitor instead of being thrown, so a
     * caller may get a partly built panel.
     */
    public RebinPanel(boolean broadcast, Listener l, boolean autoClose) 
    {
        try
        {            
            if (l != null) listenerRef = new WeakReference<>(l);

            // Get the current bin grid and velocity model.
            refractionEnabled = RefractionContext.getInstance().isRefractionEnabled();
            broadcastEnabled = broadcast;

            mapView.setInteractive(false);
            
            // The clone is applied through GraphicsUtils at once, so the view starts from the grid
            // the user will edit.
            binGrid = GraphicsUtils.getActiveBinGrid().clone();
            GraphicsUtils.applyBinGrid(binGrid);

            velocityModel = RefractionContext.getInstance().getVelocityModel().clone();

            LinearLayoutWidget panel2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

                // The buttons are created only under these conditions. So cancelButton,
                // migrationButton and velocityButton can stay null; actionPerformed only compares
                // the event source against them.
                if (broadcastEnabled)
                    cancelButton = panel2.createButton(STRINGS[22], this, 0);

                if (RefractionContext.getInstance().isRefractionEnabled() == true)
                {
                    migrationButton = panel2.createButton(STRINGS[7], this, 0);
                    velocityButton = panel2.createButton(STRINGS[37], this, 0);
                }

                rebinButton = panel2.createButton(STRINGS[40], this, 0);

                panel2.addComponent(progressBar, 10);
                
                String title = STRINGS[10];
                
                JLabel lbl = new JLabel(title, SwingConstants.CENTER);
                lbl.setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());

                // A title label, the map and the button row are placed in three BorderLayout
                // regions, named by entries of the string table.
                this.setLayout(new BorderLayout());
                this.add(lbl, STRINGS[21]);
                this.add(mapView, STRINGS[5]);
                this.add(panel2, STRINGS[29]);
            
            // Wrap table for each layer.
            Table_Abstract layerData;

            RefractionContext rc = RefractionContext.getInstance();
            layerData =  rc.shotTable();
            
            // Labels are hidden and the symbols are small, so dense surveys stay readable as point
            // clouds.
            shotLayer.setTable(layerData);
            shotLayer.labelsVisible = false;
            shotLayer.symbolSize = 3;
            shotLayer.color = Color.RED;
            shotLayer.symbol = Java2D_PointSymbol.X;
            shotLayer.setTitle(STRINGS[27]);
            shotLayer.setLegend(STRINGS[16]);

            layerData = rc.receiverTable();
            
            receiverLayer.setTable(layerData);
            receiverLayer.labelsVisible = false;
            receiverLayer.symbolSize = 3;
            receiverLayer.color = Color.BLUE;
            receiverLayer.symbol = Java2D_PointSymbol.Plus;
            receiverLayer.setTitle(STRINGS[41]);
            receiverLayer.setLegend(STRINGS[34]);

            mapView.getRenderer().clear();
            
            // The panel is registered as a listener on the handler, so drag results reach
            // handleGenericObjectListener.
            mapView.getRenderer().setEventHandler(eventHandler);
            eventHandler.addListener(this);

            // Display the location map.
            this.refreshView();
            
            // With autoClose set, the timer starts a rebin without any button press; see
            // actionPerformed.
            if (autoClose) this.timer.start();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Draw an updated view of current bin grid and data.
    protected void refreshView ()
    {
        try
        {
            CanvasRenderer map = mapView.getRenderer();

            // The layer changes are made between beginUpdate and endUpdate, so the renderer sees
            // the whole set together.
            map.beginUpdate();

            // Draw grid lines and tick marks showing the rebinned size.
            if (refractionEnabled==true)
            {
                // The grid template is built from binGrid and set filled but not visible; it is
                // added only when refraction is enabled.
                com.BrasaLin.Math.GridData gridTemplate = new com.BrasaLin.Math.GridData (binGrid);
                gridTemplate.visible = false;
                gridTemplate.filled = true;
                map.addLayer(gridTemplate, -9999);
            }

            map.addLayer(receiverLayer, -9999);
            map.addLayer(shotLayer, -9999);

            // The map is drawn in basemap mode each time the view refreshes.
            map.getAxisSettings().setDisplayMode(AxisSettings.MapDisplayMode.Basemap);

            map.endUpdate();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // AngleHandler events from the map view will happen here.
    @Override
    public void handleGenericObjectListener (Object sender, Object event)
    {
        try
        {
            // Events from any other source are ignored, because the fields read below belong to
            // eventHandler.
            if (sender != eventHandler)
                return;

            int x = (int) eventHandler.distance;
            // The angle comes in radians and is converted to degrees for the dialogs; for example,
            // π/2 becomes 90.
            double y = eventHandler.angle * 180/Math.PI;

            if (eventHandler.dragging) return;  // User has not finished moving yet.

            // The repaint happens before the Alt check, so a drag with Alt held only repaints.
            mapView.getRenderer().repaint();

            // Respond differently based on the alt state.
            if (eventHandler.altDown == false)  // Alt not pressed means do single or dual
            {
                if (RefractionContext.getInstance().isRefractionEnabled())
                {
                    // With refraction enabled, the dual dialog gets binGrid, the angle in degrees
                    // and the drag origin. The grid is then applied again so the renderer uses the
                    // edited values.
                    new DualBinGridDialog(binGrid, y, eventHandler.originX, eventHandler.originY);
                    GraphicsUtils.applyBinGrid(binGrid);
                }
                else
                {
                    // Without refraction, the single dialog opens only when the velocity model is
                    // a GridTransform; for any other model the drag just refreshes the view.
                    if (velocityModel instanceof com.BrasaLin.Math.GridTransform)
                    {
                        new SingleBinGridDialog(binGrid, 
                            (com.BrasaLin.Math.GridTransform)velocityModel, y, eventHandler.originX, eventHandler.originY);
                    }

                }
                this.refreshView();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Runs BinGridMigration on the panel's grid, applies the result and redraws.
     */
    public void migrate ()
    {
        try
        {
            new BinGridMigration(binGrid, true);
            GraphicsUtils.applyBinGrid(binGrid);
            refreshView();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            
            // The error dialog has its own try, so a failure while showing it is logged rather
            // than thrown.
            try
            {
                JOptionPane.showMessageDialog(null, STRINGS[4],
                        STRINGS[28], JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception ex1)
            {
                ExceptionMonitor.add(ex1);
            }
        }
    }
    
    // Recomputes the bin coordinates of every trace, counts the fold in each cell
    // and writes a fold area report to the project folder.
    public void rebinTraces (boolean showParamsWindow)
    {
        try
        {
            int maxOffset = 0;      // Track min and max offsets.
            int minOffset = Integer.MAX_VALUE;
            
            // Get the refraction parameters and the trace table to process.
            RefractionContext rc = RefractionContext.getInstance();
            // prepare is called before reading the velocity flag, model, grid and tables below.
            rc.prepare();
            
            boolean modelChanged = rc.isVelocityChanged();
            com.BrasaLin.Math.GridIndexer binModel = rc.getVelocityModel();
            Grid3D_Conversion currentBinGrid = rc.getBinGrid();

            // When the velocity is flagged as changed, the cloned model is installed first;
            // binModel is then read back from the context, so later indexAt calls use the
            // installed model.
            if (modelChanged == true)
            {
                rc.setVelocityModel(velocityModel);
                binModel = rc.getVelocityModel();
            }

            // The edited settings are copied field by field into the context's own grid object:
            // bin size, origin, angle and origin line numbers. Then the grid is applied and the
            // context's grids are refreshed.
            currentBinGrid.setBinSize(binGrid.inlineBinSize(), binGrid.crosslineBinSize());
            currentBinGrid.setOrigin(binGrid.originX(), binGrid.originY());
            currentBinGrid.setInlineAngle(binGrid.inlineAngle());
            currentBinGrid.setCrosslineAtOrigin(binGrid.crosslineAtOrigin());
            currentBinGrid.setInlineAtOrigin(binGrid.inlineAtOrigin());
            
            GraphicsUtils.applyBinGrid(currentBinGrid);
            
            rc.refreshGrids();

            // Begin counting data fold in each cell.
            com.BrasaLin.Math.GridData gd = rc.getCountGrid();
            // Counts are stored as floats in a 2-D array taken from the count grid, and are
            // incremented in place during the trace loop.
            gd.fill(0);  // Zero this out.
            float []cp[] = gd.getValues();

            int exceptionCount = 0;

            // Get database for the current refraction project and table indices of the traces to process.
            ITraceTable traces = rc.getTraceSource().traceTable();
            
            // The progress scale is in thousands of rows; a table with fewer than 1000 rows gives
            // a maximum of 0.
            progressBar.setMaximum((int)(traces.rowCount()/1000));  // Update progress bar.

            int xo = traces.column_indexOfColumn(STRINGS[38]);
            int yo = traces.column_indexOfColumn(STRINGS[17]);
            int scol = traces.column_indexOfColumn(STRINGS[25]);
            int rcol = traces.column_indexOfColumn(STRINGS[23]);
            int bin = -9999;
            // The bin-index column is appended only when the model changed; otherwise bin stays
            // -9999 and is never used.
            if (modelChanged == true)
                bin = traces.column_append(STRINGS[0], DataType.Int);

            // Need an index allowing lookup in shot table for a given shotId.
            Table_Abstract shots = rc.shotTable();
            HashMap_Integer shotIndex = rc.getShotIndex();
            int sx = shots.column_indexOfColumn(STRINGS[41]);
            int sy = shots.column_indexOfColumn(STRINGS[34]);
            int stcol = shots.column_indexOfColumn(STRINGS[20]);

            // Need an index allowing to lookup in receiver table for a given receiverId.
            Table_Abstract receivers = rc.receiverTable();
            HashMap_Integer receiverIndex = rc.getReceiverIndex();
            int rx = receivers.column_indexOfColumn(STRINGS[41]);
            int ry = receivers.column_indexOfColumn(STRINGS[34]);
            int rtcol = receivers.column_indexOfColumn(STRINGS[18]);

            for (long n = 0; n < traces.rowCount(); n++)  // process each row in the database table
            {
                int shotId = traces.getInt(n,scol);
                int receiverId = traces.getInt(n, rcol);

                // A trace is skipped when its shot or receiver id is missing from the lookup maps.
                // Such traces get no bin coordinates, no fold count and no offset update.
                if (shotIndex.containsKey(shotId)==false || receiverIndex.containsKey(receiverId) == false) continue;

                int sr = shotIndex.get(shotId);
                int rr = receiverIndex.get(receiverId);

                double sX, sY;
                boolean sT;
                sX = shots.getDouble(sr, sx);
                sY = shots.getDouble(sr, sy);
                sT = shots.getBool(sr, stcol);
                double rX, rY;
                boolean rT;
                rX = receivers.getDouble(rr, rx);
                rY = receivers.getDouble(rr, ry);
                rT = receivers.getBool(rr, rtcol);

                double X = 0.5*(sX + rX);  // compute bin center location
                double Y = 0.5*(sY + rY);
                
                double dX = rX - sX;
                double dY = rY - sY;
                // For example, dX = 3 and dY = 4 give sqrt(25.001) ≈ 5.0001, which truncates to 5.
                int offset = (int)Math.sqrt(0.001 + dX*dX + dY*dY);  // int rounds down, plus a little to compensate slightly
                maxOffset = Math.max(maxOffset, offset);
                minOffset = Math.min(minOffset, offset);

                // The midpoint between shot and receiver is located on the grid, and the two
                // integer grid coordinates it reports are written into the trace's columns.
                currentBinGrid.setWorldLocation(X, Y);
                traces.putInt(n, xo, currentBinGrid.P);  // Store the bin grid coordinates to the table.
                traces.putInt(n, yo, currentBinGrid.Q);

                // A true flag on either the shot or the receiver row keeps the trace out of the
                // fold count, but its bin coordinates are still written.
                boolean doNotUse = sT || rT;
                
                if (!doNotUse)
                {
                    try
                    {
                        gd.setWorldLocation(X, Y);
                        // The array entry is picked from gd after it locates the midpoint; a point
                        // outside the array makes this throw, and it is counted below.
                        cp[gd.R][gd.S] = cp[gd.R][gd.S] + 1;  // Add one to count.
                    }
                    catch (Exception ex)
                    {
                        exceptionCount++;
                        // Only failures 1 through 9 print a stack trace; later failures are just
                        // counted.
                        if (exceptionCount < 10)
                            ex.printStackTrace();
                        // Limit the number of stack traces printed.
                    }
                }

                // Is the velocity model changing?
                if (modelChanged == true)  // Need to write these new indices out to the table.
                {
                    // The model's index for the midpoint is stored in the appended column, giving
                    // each trace its velocity cell.
                    int index = binModel.indexAt(X, Y);
                    traces.putInt(n, bin, index);
                }

                // This loop runs on the Swing event thread when started from a button or the
                // timer. paintImmediately forces the bar to redraw every 100000 rows, because a
                // normal repaint would wait until the method returns.
                if (n % 100000 == 0)
                {
                    progressBar.setValue((int)(n/1000));
                    progressBar.paintImmediately(0, 0, 1200, 25);
                }
            }
            
            progressBar.setValue(0);
            // The trace edits are saved once, after the loop.
            traces.saveCurrentSection();  // Write the updated indices.
            
            // The offset range is stored in the project parameters. If no trace matched, minOffset
            // stays at Integer.MAX_VALUE and maxOffset at 0.
            rc.getParameters().string_put(STRINGS[6], Integer.toString(maxOffset));
            rc.getParameters().string_put(STRINGS[19], Integer.toString(minOffset));
            
            rc.save();

            // Area per cell: for example, 25 by 25 metre bins give 0.025 × 0.025 = 0.000625 square
            // km.
            double area = currentBinGrid.inlineBinSize()/1000.0 * (currentBinGrid.crosslineBinSize()/1000.0);  // Square km.
            if (rc.units_feet())
                area = currentBinGrid.inlineBinSize()/5280.0 * (currentBinGrid.crosslineBinSize()/5280.0);  // square miles

            BufferedWriter out = null;

            String fname = rc.projectPath() + STRINGS[8];

            try
            {
                out = new BufferedWriter(new FileWriter(fname));
                out.write(STRINGS[3] + shots.row_count());
                out.newLine();
                out.write(STRINGS[13] +receivers.row_count());
                out.newLine();
                out.write(STRINGS[36]);
                out.newLine();

                // Fold level f counts the cells holding more than f − 0.5, which for whole counts
                // means at least f. For example, cells {0, 1, 3} give 2, 1, 1 and then 0 for f = 1
                // to 4. The line with 0 is still written before the loop stops.
                for (int f = 1; true; f++)
                {
                    int n = 0;
                    float fold = f-0.5f;

                    for (int r = 0; r < cp.length; r++)
                        for (int c = 0; c < cp[r].length; c++)
                            if (cp[r][c] > fold) n++;
                    double foldArea = n*area;

                    String msg = String.format(STRINGS[11], f, n, (float)foldArea);
                    out.write(msg);
                    out.newLine();
                    // Only the one-fold area is saved to the parameters, as it is the area with
                    // any coverage at all.
                    if (f == 1)  // Save the area for one-fold.
                    {
                        // Round off the area to three decimals.
                        foldArea = (int)(1000*foldArea) / 1000.0;
                        rc.getParameters().string_put(STRINGS[12], Double.toString(foldArea));
                        rc.save();
                    }

                    if (n < 1) break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // This runs after the catch, so the writer is still flushed and closed when writing
            // fails partway through.
            try
            {
                if (out != null)
                {
                    out.flush();
                    out.close();
                }
            }
            catch (Exception e3)
            {
                ExceptionMonitor.add(e3);
            }

            // The auto-run from the timer passes false, so no dialog interrupts it.
            if (showParamsWindow)
                JOptionPane.showMessageDialog(null, STRINGS[30], " ", JOptionPane.INFORMATION_MESSAGE); 
            
            // Notify the owner of the dialog that we are finished and it can take away this panel.
            if (listenerRef != null)
                listenerRef.get().onComplete(this);
            
            // The reference is cleared after onComplete, so later cancel clicks or rebins do not
            // notify the owner again.
            listenerRef = null;  // Don't hold onto the panel we just deleted.
        }
        catch (Exception ex)
        { 
            ExceptionMonitor.add(ex); 
        }
    }

    // Estimates the average velocity components from nearby rows sharing the same offset,
    // then repeats the estimate using only values within 20% of the first one.
    protected void computeVelocities ()
    {
        try
        {
            DatabaseConnection db = RefractionContext.getInstance().getDatabaseConnection();
            
            Table_Abstract traces = db.query(STRINGS[1], STRINGS[15], Pecos.B);
            
            System.out.println(STRINGS[24]+traces.row_count());

            int oo = traces.column_indexOfColumn(STRINGS[26]);
            int tt = traces.column_indexOfColumn(STRINGS[32]);
            int xx = traces.column_indexOfColumn(STRINGS[41]);
            int yy = traces.column_indexOfColumn(STRINGS[34]);

            double u = 0;
            double v = 0;
            // n starts at a tiny value rather than zero, so the division gives 0 instead of NaN
            // when no pair qualifies.
            double n = 1.0e-20;

            for (int s = 0; s < traces.row_count(); s++)
            {
                double x0 = traces.getDouble(s,xx);
                double y0 = traces.getDouble(s,yy);
                double o0 = traces.getInt(s,oo);
                double t0 = traces.getInt(s,tt);

                // Each row is paired only with the next ten rows, stopping at the last row.
                for (int s1 = s+1; s1 <= Math.min(s+10,traces.row_count()-1); s1++)
                {
                    double o1 = traces.getInt(s1,oo);

                    if (o0 != o1) 
                        continue;
 
                    double t1 = traces.getInt(s1,tt);

                    // A pair counts only when the time difference is at least 1 and below 10; the
                    // velocity is displacement over that difference. For example, x 100 to 130
                    // over times 5 to 8 gives 10.
                    if (t1 - t0 >= 1  && t1 - t0 < 10)
                    {
                        double x1 = traces.getDouble(s1,xx);
                        double y1 = traces.getDouble(s1,yy);

                        double uu = (x1 - x0)/(t1 - t0);
                        double vv = (y1 - y0)/(t1 - t0);

                        u += uu;
                        v += vv;
                        n += 1;
                    }
                }
            }

            u = u/n;  // Average velocity along x or Inline.
            v = v/n;  // Average velocity along y or Crossline.

            System.out.println(STRINGS[2]+u);
            System.out.println(STRINGS[42]+v);

            double speed = Math.sqrt(u*u + v*v);

            System.out.println(STRINGS[35] +speed);

            // The tolerance is 20% of each first-pass mean. A mean u of 10 accepts u values
            // strictly between 8 and 12. A mean of exactly 0 gives a tolerance of 0, so nothing is
            // accepted.
            double epsu = 0.2*Math.abs(u);
            double epsv = 0.2*Math.abs(v);
            double meanU = u;
            double meanV = v;

            u = 0;
            v = 0;
            n = 1.0e-20;

            for (int s = 0; s < traces.row_count(); s++)
            {
                double x0 = traces.getDouble(s,xx);
                double y0 = traces.getDouble(s,yy);
                
                double o0 = traces.getInt(s,oo);
                double t0 = traces.getInt(s,tt);

                for (int s1 = s+1; s1 <= Math.min(s+10, traces.row_count()-1); s1++)
                {
                    double o1 = traces.getInt(s1,oo);

                    if (o0 != o1) 
                        continue;

                    double t1 = traces.getInt(s1,tt);

                    if (t1 - t0 >= 1  &&  t1 - t0 < 10)
                    {
                        double x1 = traces.getDouble(s1,xx);
                        double y1 = traces.getDouble(s1,yy);

                        double uu = (x1 - x0)/(t1 - t0);
                        double vv = (y1 - y0)/(t1 - t0);

                        // Both components must lie inside their tolerance for the pair to be used.
                        if (Math.abs(uu - meanU) < epsu  &&  Math.abs(vv - meanV) < epsv)
                        {
                            u = u + uu;
                            v = v + vv;
                            n++;
                        }
                    }
                }
            }

            // The refined averages and speed are only printed; nothing is stored.
            u = u/n;
            v = v/n;

            System.out.println(STRINGS[14]+u);
            System.out.println(STRINGS[33]+v);

            speed = Math.sqrt(u*u + v*v);

            System.out.println(STRINGS[9]+speed);
            
            Math.atan2(v,u);
          }
          catch (Exception ex)
          {
              ExceptionMonitor.add(ex);
          }
    }

    /**
     * Handles the timer and all four buttons. Each branch compares the event source by identity,
     * so a button that was never created never matches.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            if (e.getSource() == timer)  // Perform the rebin by default after a short delay.
            {
                System.out.println(STRINGS[31]);
                tickCount++;
                // The timer stops on the second tick and runs the rebin without the summary
                // dialog. Since the timer is not a button, it falls through the button checks
                // below.
                if (tickCount == 2)
                {
                    timer.stop();
                    System.out.println(STRINGS[39]);
                    rebinTraces(false);
                }
            }
            
            if (e.getSource() == velocityButton)
                computeVelocities();
            else if (e.getSource() == migrationButton)
                migrate();
            else if (e.getSource() == rebinButton)
            {
                rebinTraces(true);
                // The Rebinned broadcast goes out only for a button-started rebin with broadcast
                // on; the timer path never broadcasts.
                if (broadcastEnabled == true)  // Notify concerned apps.
                    com.SoldeBex.Shared.Messenger.broadcast(Messenger.Message.Rebinned, null, null);
            }
            else if(e.getSource() == cancelButton)
            {
                // The cancel button exists only when broadcast is on; the owner is told only while
                // the listener reference is still set.
                if (listenerRef != null)
                    listenerRef.get().onCancel(this);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
