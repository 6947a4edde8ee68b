/*
 * Builds a gridded value map for one line from picked traces and hands it to the two display
 * panels. execute reads the line number from the column map, clears the shared grid held by
 * plotHolder, adds one sample per accepted trace, fills gaps by interpolation and passes, and
 * converts each raw cell to 1000 divided by its value. It then optionally smooths and clips the
 * result. The public option fields must be set before execute runs. After display, the grid group
 * is saved and a history entry naming the line is recorded.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeGridBuilder extends ActionBase
{
    
    /**
     * When true, gap filling uses a fixed interpolation setting of 7.0 and five passes, and
     * passCount is ignored; when false, it uses 2.0 and passCount passes.
     */
    public boolean fillGaps = true;
    public int passCount = 1;
    public boolean applySmoothing = false;
    public double smoothRadius = 2.0;
    public boolean clipValues = false;
    public double minValue = 30.0;
    public double maxValue = 30000.0;

    /**
     * Entries are read by fixed index: 5 in the constructor, and 0 to 4 and 6 in execute for the
     * error text, the history prefix, the column keys and the rejected-pick log prefix.
     */
    private static final String[] STRINGS;

    // Unmasks the string table when the class is loaded
    static {
        String[] table = new String[7];
        int count = 0;
        String[] packedParts = { "", "" };
        char[] firstLengths = { '\u0017', '"' };
        int[] keys = { 98, 120 };
        int[] mask = { 68, 65, 98, 1, 20, 39, 53 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    chars[n] = (char) (chars[n] ^ (keys[part] ^ mask[n % 7]));
                }
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        STRINGS = table;
    }

    
    public DelayTimeGridBuilder()
    {
        pickX = true;
        rawTraces = STRINGS[5];
        showPicks = true;
        sectionEndField = 512;
        ModePanel = false;
        basemapPaintable = true;
    }
    

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        try
        {
            RefractionProject project = RefractionProject.getInstance();
            
            
            // Both bounds are given in feet; for metric projects each is divided by 3.1, giving
            // about 9354.8 and 129.0.
            double velMax = 29000.0;
            double velMin = 400.0;
            if (!project.units_feet()) {
                velMax /= 3.1;
                velMin /= 3.1;
            }
            
            
            TraceTable_Huge trTab = plotHolder.traceTable;
            

            columnMap.string_get(STRINGS[3], STRINGS[6]);
            
            // The line defaults to 1 when the column map has no value. An out-of-range line fails
            // before the grid is touched, so the previous grid stays in place.
            int line = columnMap.int_get(STRINGS[2], 1);
            
            if ((line < 1) || (line > plotHolder.maxLine))
            {
                errorMessage = STRINGS[0];
                failed = true;
                return false;
            }

            // Clear the existing, old values
            BinGrid grid = plotHolder.grid;
            // Clearing first keeps samples from an earlier run, or from another line, out of this
            // grid.
            grid.clear();

            // Fill the grid
            int count = 0;
            for (long trno = 0 ; trno < trTab.rowCount(); trno++)
            {
                int lno = trTab.getInt(trno, plotHolder.lineField);
                float snum = trTab.getFloat(trno, plotHolder.offsetField);
                float offs = trTab.getFloat(trno, plotHolder.pickX);
                int flag = trTab.getInt(trno, plotHolder.flagField);
                
                // A trace is kept only if its flag is 0, it belongs to the requested line, its
                // offset-field value lies in [0.1, 6000) and its pick value is at least 10. The
                // 0.1 lower bound also keeps the division below away from zero.
                if ((flag == 0) && (line == lno) && (snum >= 0.1f) && (snum < 6000.0f) && (offs >= 10f))
                {
                    // If we are here, we believe this is a good trace
                    
                    double timeMs = 1000.0 * (double) offs / (double) snum;
                    // Example: a pick of 2000 with an offset-field value of 500 gives
                    // 1000*2000/500 = 4000, which is inside 400..29000 in feet units, so the
                    // sample is added. A ratio outside the bounds is only counted.
                    if ((timeMs >= velMin) && (timeMs <= velMax))
                    {
                        int inln = trTab.getInt(trno, plotHolder.xField);
                        int crln = trTab.getInt(trno, plotHolder.yField);
                        
                        grid.addSample(inln, crln, offs, snum, 1.0f);
                    }
                    else
                    {
                        // count the picks outside the accepted range
                        count++;
                    }
                }
            }// end for trno
                
            // Reports how many otherwise valid traces were rejected by the ratio bounds.
            System.out.println(STRINGS[4] + count);
            
            // Fill the gaps
            if (fillGaps)
            {
                grid.interpolate(7.0, true);
                grid.runPasses(5);
            }
            else
            {
                grid.interpolate(2.0, true);
                grid.runPasses(passCount);
            }
            
            
            // Each displayed cell becomes 1000 divided by its raw value, so raw 2.5 gives 400; a
            // raw zero gives Infinity under float division instead of an exception. Smoothing and
            // clipping run after this conversion, so minValue and maxValue bound the converted
            // values, not the raw samples.
            float[][] fTarget = grid.values();
            float[][] fSource = grid.rawValues;
            
            int numInl = grid.numInline();
            int numCrl = grid.numCrossline();
            
            for (int i = 0 ;  i < numInl ; i++)
            {
                for (int j = 0 ; j < numCrl ; j++)
                    fTarget[i][j] = 1000.0f / fSource[i][j];
            }
            

            
            // Run a smoothing value at the end, if requested
            if (applySmoothing)
                grid.smooth(smoothRadius);
            
            // Clip values if requested
            if (clipValues)
                grid.clip((float) minValue, (float) maxValue, PolygonUsage.NotUsed, null);
            
            // Display
            plotHolder.sequencePanel.setGrid(grid, line);
            plotHolder.wigglePanel.setGrid(grid, line);
            
            // Both panels hold the same grid object and are reset and refreshed together.
            plotHolder.sequencePanel.resetView();
            plotHolder.wigglePanel.resetView();
            
            plotHolder.sequencePanel.refresh();
            plotHolder.wigglePanel.refresh();

            // Saves the whole grid group after the panels are updated and before the history entry
            // is written.
            project.gridGroup().saveAll();
            
            plotHolder.sequencePanel.needsRedraw = true;
            plotHolder.wigglePanel.needsRedraw = true;
            
            
            // Add project history
            History hist = project.gridGroup().history();
            hist.addWithTime(STRINGS[1] + Integer.toString(line));
            hist.save();
            
            return true;
        }
        catch (Exception ex)
        {
            // Any exception aborts the run after it is recorded. errorMessage takes the exception
            // message and the method returns false, the same result as an invalid line.
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
        }
        return false;
    }// end of execute(IProgressMonitor progressMonitor)
}// end of class DelayTimeGridBuilder
