/*
 * Builds a velocity grid for one refraction layer from picked first-break times. runAction takes
 * the layer number from the parameters and filters the shared trace table by status, layer, time,
 * offset and apparent velocity. It then accumulates offset and time into refraction.velocityGrid
 * cells. After a fit and smoothing pass, each cell's slope is inverted into a velocity. The result
 * is optionally scaled and clamped, loaded into both views and redrawn, and the store and a
 * history entry are saved.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;

public class VelocityGridCreator extends AbstractAction
{
    /**
     * When true and the scan completes, the wide fit (radius 7, five smoothing passes) is used
     * instead of the narrow one.
     */
    public boolean includeAll = true;
    public int bandwidth = 1; // Smoothing passes used when includeAll is off
    public boolean applyScale = false; // Apply scale factor
    /**
     * Passed to scaleAboutMean when applyScale is set.
     */
    public double scaleFactor = 2.0;
    public boolean clipToPolygon = false;
    /**
     * Lower and upper bounds passed to clampToPolygon when clipToPolygon is set.
     */
    public double clipMinValue = 30.0;
    public double clipMaxValue = 30000.0;
    private static final String[] STRINGS;

    static
    {
        String[] decoded = new String[7];
        // The second block continues at the index returned by the first, so both fill one
        // seven-entry table.
        int count = decodeBlock(decoded, 0, "", 23, 53);
        decodeBlock(decoded, count, "", 11, 24);
        STRINGS = decoded;
    }

    // Unpacks length-prefixed, XOR-masked strings from one packed block into target.
    private static int decodeBlock(String[] target, int count, String packed, int firstLength, int key)
    {
        int length = firstLength;
        int pos = 0;
        while (true)
        {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; ++k)
            {
                chars[k] = (char)(chars[k] ^ (key ^ maskAt(k)));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) return count;
            length = packed.charAt(pos);
            ++pos;
        }
    }

    private static int maskAt(int index)
    {
        switch (index % 7)
        {
            case 0: return 126;
            case 1: return 47;
            case 2: return 107;
            case 3: return 59;
            case 4: return 25;
            case 5: return 4;
            default: return 13;
        }
    }

    /**
     * Base-class settings: the action starts dirty, disabled and closed, with reporting on and a
     * limit of 512.
     */
    public VelocityGridCreator()
    {
        this.reportEnabled = true;
        this.name = STRINGS[1];
        this.dirty = true;
        this.limit = 512;
        this.enabled = false;
        this.closed = true;
    }

    @Override
    public boolean runAction(IProgressMonitor monitor)
    {
        int[] abort = ActionFlags.abortFlags();
        try
        {
            RefractionContext context = RefractionContext.getInstance();
            // The limits are in feet per second by default and are divided by 3.1 for metric
            // projects, giving about 9355 and 129.
            double maxVelocity = 29000.0;
            double minVelocity = 400.0;
            if (!context.units_feet())
            {
                maxVelocity /= 3.1;
                minVelocity /= 3.1;
            }
            TraceTable_Huge traces = refraction.traceTable;
            this.parameters.string_get(STRINGS[5], STRINGS[4]);
            // Layer numbers are 1-based; anything outside 1 to refraction.layerCount fails the
            // action before the grid is touched.
            int layer = this.parameters.int_get(STRINGS[3], 1) ;
            if (layer < 1 || layer > refraction.layerCount)
            {
                this.failureReason = STRINGS[0];
                this.failed = true;
                return false;
            }
            ContourGrid grid = refraction.velocityGrid;
            // Statistics are allocated before any accumulateCell call.
            grid.allocateStatistics();
            int rejectedCount = 0;
            boolean scanned = true;
            int firstStatus = 0;
            for (long row = 0L; row < traces.rowCount(); ++row)
            {
                int rowLayer = traces.getInt(row, refraction.layerColumn);
                float time = traces.getFloat(row, refraction.timeColumn) ;
                float offset = traces.getFloat(row, refraction.offsetColumn) ;
                int status = traces.getInt(row, refraction.statusColumn);
                // A set abort flag stops the scan; the first row's status then picks the fit
                if (abort != null)
                {
                    firstStatus = status;
                    scanned = false;
                    break;
                }
                // Only rows with status 0 on the chosen layer, time in [0.1, 6000) and offset of
                // at least 10 are used.
                if (status == 0 && layer == rowLayer && time >= 0.1F && time < 6000.0F && offset >= 10.0F)
                {
                    // For example, an offset of 500 and a time of 250 give 1000 × 500 / 250 =
                    // 2000. This lies inside both the feet and metric limits, so the row's offset
                    // and time go to its cell with weight 1.
                    double velocity = 1000.0 * (double) offset / (double) time;
                    if (velocity >= minVelocity && velocity <= maxVelocity)
                    {
                        int inline = traces.getInt(row, refraction.inlineColumn);
                        int crossline = traces.getInt(row, refraction.crosslineColumn);
                        grid.accumulateCell(inline, crossline, offset, time, 1.0f);
                    }
                    else
                    {
                        ++rejectedCount;
                    }
                }
            }
            boolean wideFit;
            if (scanned)
            {
                // The count of in-window rows rejected for apparent velocity is printed to
                // standard output.
                System.out.println(STRINGS[6] + rejectedCount);
                wideFit = this.includeAll;
            }
            else
            {
                wideFit = firstStatus != 0;
            }
            // When the wide fit runs and the abort flags are also set, the narrow fit is run after
            // it as well.
            if (wideFit)
            {
                grid.computeFit(7.0, true);
                grid.smooth(5);
            }
            if (!wideFit || abort != null)
            {
                grid.computeFit(2.0, true);
                grid.smooth(this.bandwidth);
            }
            float[][] values = grid.getValues();
            float[][] slopes = grid.slopeX;
            int inlineCount = grid.numInline();
            int crosslineCount = grid.numCrossline();
            boolean inverted = true;
            for (int i = 0; i < inlineCount; ++i)
            {
                if (abort != null)
                {
                    inverted = false;
                    break;
                }
                for (int j = 0; j < crosslineCount; ++j)
                {
                    // Each cell's fitted slope is inverted into a velocity, for example 1000 / 0.5
                    // = 2000; a zero slope yields float Infinity.
                    values[i][j] = 1000.0f / slopes[i][j];
                }
            }
            // Scaling is applied only when the inversion loop completed.
            if (inverted && this.applyScale) grid.scaleAboutMean(this.scaleFactor);
            if (this.clipToPolygon)grid.clampToPolygon((float)this.clipMinValue, (float)this.clipMaxValue, PolygonUsage.NotUsed, null);
            // Both views receive the same grid for this layer and are recomputed before they
            // redraw.
            refraction.primaryView.loadGrid(grid, layer);
            refraction.secondaryView.loadGrid(grid, layer);
            refraction.primaryView.recompute();
            refraction.secondaryView.recompute();
            refraction.primaryView.redraw();
            refraction.secondaryView.redraw();
            // The store is saved before the views are marked changed and the history entry is
            // written.
            context.getStore().save();
            refraction.primaryView.changed = true;
            refraction.secondaryView.changed = true;
            History history = context.getStore().getHistory();
            // The history entry ends with the layer number, and the history is saved at once.
            history.addWithTime(STRINGS[2] + Integer.toString(layer));
            history.save();
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
    }

}
