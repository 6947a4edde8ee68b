/*
 * Builds a velocity grid for one selected line from first-break picks in the refraction trace
 * table. execute reads the line number from the action parameters, drops picks by reject flag,
 * line, time and offset, and adds those whose apparent velocity lies in a unit-dependent range to
 * the grid's fit accumulators at their inline and crossline cells. The grid is then fitted and
 * smoothed, and each cell's X slope is turned into a velocity. Optional post-processing and
 * clipping follow, then both plots receive the grid and a history entry is saved. The public
 * fields, set before execute runs, choose the fit, smoothing and clipping behaviour.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeVelocityGrid extends BaseAction {
    public DelayTimeVelocityGrid() {
        enabled = true;
        title = STRINGS[3];
        modifiesGrid = true;
        actionFlags = 512;
        showProgress = false;
        refreshAfterRun = true;
    }


    /**
     * When true, the fit uses the fixed value 7.0 and smoothing width 5; when false, it uses 2.0
     * and smoothWidth.
     */
    public boolean fillGaps = true;
    public int smoothWidth = 1;
    public boolean invertVelocity = false;
    /**
     * Read only when invertVelocity is set, as the argument to standardize.
     */
    public double smoothSigma = 2;
    /**
     * clipMin and clipMax are applied only when this flag is true.
     */
    public boolean clipEnabled = false;
    public double clipMin = 30;
    public double clipMax = 30000;

    private static final String[] STRINGS;

    //* decode the string table: two packed runs of length-prefixed entries, each masked with its own key
    static {
        String[] packed = {"", ""};
        char[] firstLengths = {'=', '\f'};
        int[] keys = {2, 120};
        int[] mask = {112, 121, 44, 54, 52, 45, 29};
        String[] decoded = new String[7];
        int count = 0;
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int length = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + length).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    // The XOR key depends on the part's key and on the character's position within
                    // its entry (k mod 7), so each entry restarts the mask; after each entry the
                    // next source character gives the following entry's length.
                    chars[k] = (char) (chars[k] ^ (keys[part] ^ mask[k % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += length;
                if (pos >= source.length())
                    break;
                length = source.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
    }

    @Override
    public boolean execute(IProgressMonitor progress) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // With feet units the limits stay at 400 and 29000; otherwise both are divided by 3.1,
            // giving about 129 and 9355.
            double maxVelocity = 29000;
            double minVelocity = 400;
            if (!project.units_feet()) {
                maxVelocity /= 3.1;
                minVelocity /= 3.1;
            }


            TraceTable_Huge traceTable = refraction.traceTable;


            parameters.string_get(STRINGS[6], STRINGS[1]);
            int selectedLine = parameters.int_get(STRINGS[4], 1);
            // Line numbers are 1-based; an out-of-range value fails the action before the grid is
            // touched.
            if (selectedLine < 1 || selectedLine > refraction.lineCount) {
                errorMessage = STRINGS[2];
                failed = true;
                return false;
            }


            //* number of picks whose apparent velocity falls outside the accepted range
            int count = 0;

            SurfaceGrid grid = refraction.velocityGrid;
            // The fit arrays must exist before the accumulateFitAt calls in the loop below.
            grid.allocateFitArrays();
            float dt;
            float xo;
            int line;
            for (long i = 0; i < traceTable.rowCount(); i++) {
                line = traceTable.getInt(i, refraction.colLine);
                dt = traceTable.getFloat(i, refraction.colTime);
                xo = traceTable.getFloat(i, refraction.colOffset);

                int pickRejectFlag = traceTable.getInt(i, refraction.colReject);
                //* skip rejected picks, picks from other lines and unusable times or offsets
                if (pickRejectFlag != 0 || selectedLine != line || !(dt >= 0.1f) || !(dt < 6000) || !(xo >= 10))
                    continue;

                //* apparent velocity from offset and time
                double V = 1000.0 * xo / dt;
                // Example: offset 1500 and time 500 give V = 3000, inside the feet range, so the
                // pick is accumulated; offset 1500 and time 3 give 500000 and are counted instead.
                if (V >= minVelocity && V <= maxVelocity) {
                    int lineIdx = traceTable.getInt(i, refraction.colInlineIndex);
                    int stationIdx = traceTable.getInt(i, refraction.colCrosslineIndex);
                    // Offset and time go to the pick's cell with weight 1, so each cell fits time
                    // against offset.
                    grid.accumulateFitAt(lineIdx, stationIdx, xo, dt, 1);
                } else {
                    count++;
                }

            }
            // Reports how many picks fell outside the velocity range.
            System.out.println(STRINGS[5] + count);


            if (fillGaps) {
                grid.computeFit(7.0, true);
                grid.smooth(5);
            } else {
                grid.computeFit(2.0, true);
                grid.smooth(smoothWidth);
            }


            float[][] data = grid.getValues();
            float[][] slopeX = grid.slopeX;

            int inlineCount = grid.numInline();
            int xlineCount = grid.numCrossline();

            //* convert the fitted slope to velocity
            for (int il = 0; il < inlineCount; il++) {
                for (int xl = 0; xl < xlineCount; xl++) {

                    // A fitted slope of 0.5 gives a cell velocity of 2000.
                    data[il][xl] = 1000.0f / slopeX[il][xl];
                }

            }

            if (invertVelocity) {
                grid.standardize(smoothSigma);

            }

            // The clamp is applied to the whole grid, with no polygon.
            if (clipEnabled)
                grid.clampToRegion((float) clipMin,(float) clipMax, PolygonUsage.NotUsed,null);


            refraction.contourPlot.setGrid(grid, selectedLine);
            refraction.surfacePlot.setGrid(grid, selectedLine);
            refraction.contourPlot.refresh();
            refraction.surfacePlot.refresh();

            // Both plots are flagged for repaint after being refreshed.
            refraction.contourPlot.needsRepaint = true;
            refraction.surfacePlot.needsRepaint = true;
            History history = project.session().history();
            // The history entry ends with the selected line number and is saved at once.
            history.addWithTime(STRINGS[0] + Integer.toString(selectedLine));
            history.save();

        } catch (Exception err) {
            // Any exception is recorded, its message becomes errorMessage, and the action reports
            // failure.
            ExceptionMonitor.add(err);
            errorMessage = err.getMessage();
            failed = true;
            return false;
        }
        return true;
    }
}
