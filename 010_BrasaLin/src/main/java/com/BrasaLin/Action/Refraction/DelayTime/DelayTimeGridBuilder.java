/*
 * Builds a grid for one chosen line from first-arrival picks in the shared trace table, then loads
 * that grid into two shared models and logs the run in the project history. A pick is kept only if
 * it is not deleted, is on the requested line, has time in [0.1, 6000) and offset of at least 10,
 * and has an apparent velocity inside a unit-dependent band. Kept picks are added to
 * DelayTimeData.grid, which is interpolated, smoothed, converted to 1000 over the fitted values,
 * and optionally filtered and clipped. The trace table, grid, line count and both models are
 * static state in DelayTimeData, so they must be populated before execute runs.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.RefractionModel;

public class DelayTimeGridBuilder extends ActionBase
{
     private static final String[] labelStrings;

     // Decodes the label strings
     static {
         // Each chunk's length comes from the character after the previous chunk, and each
         // character is XORed with key^mask, where the mask cycles through seven values by
         // position; once the first data string is used up, a second pass runs with a new key and
         // first length, and then the loop stops.
         String[] decoded = new String[7];
         int count = 0;
         String data = "";
         int dataLength = data.length();
         char chunkLength = '\f';
         int key = 70;
         boolean lastPart = false;
         int pos = -1;
         while (true) {
             pos++;
             char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
             for (int i = 0; i < chars.length; i++) {
                 int mask;
                 switch (i % 7) {
                     case 0:
                         mask = 74;
                         break;
                     case 1:
                         mask = 40;
                         break;
                     case 2:
                         mask = 3;
                         break;
                     case 3:
                         mask = 38;
                         break;
                     case 4:
                         mask = 57;
                         break;
                     case 5:
                         mask = 76;
                         break;
                     default:
                         mask = 108;
                         break;
                 }
                 chars[i] = (char) (chars[i] ^ (key ^ mask));
             }
             decoded[count++] = new String(chars).intern();
             if ((pos += chunkLength) < dataLength) {
                 chunkLength = data.charAt(pos);
                 continue;
             }
             if (lastPart) {
                 break;
             }
             data = "";
             dataLength = data.length();
             chunkLength = '=';
             key = 14;
             pos = -1;
             lastPart = true;
         }
         labelStrings = decoded;
     }
    
    /**
     * Public settings read by execute; autoApply selects the fixed smoothing path and bypasses
     * smoothingPasses.
     */
    public boolean autoApply = true;
    public int smoothingPasses = 1;
    public boolean invertValues = false;
    public double filterWidth = 2;
    public boolean clipToPolygon = false;
    public double clipMin = 30;
    public double clipMax = 30000;
    
    public DelayTimeGridBuilder() {
        // Title comes from entry 4 of the label table; the other assignments set ActionBase
        // fields.
        title = labelStrings[4];
        usesParameters = true;
        enabled = true;
        flags = 512;
        reportsProgress = false;
        updatesModel = true;
    }
    
    @Override
    public boolean execute(IProgressMonitor monitor) 
    {   
        try
        {
            RefractionModel model = RefractionModel.getInstance();
            
            // Band limits are in feet; in other units both are divided by 3.1, giving about 9354.8
            // and 129.0.
            double velocityTop = 29000;
            double velocityBottom = 400;
            if (!model.units_feet()) {
                velocityTop /= 3.1;
                velocityBottom /= 3.1;
            }
            
            TraceTable_Huge traceTable = DelayTimeData.traceTable;
            
            parameters.string_get(labelStrings[2], labelStrings[1]);
            // The line number defaults to 1 when the parameter is absent.
            int lineNumToBuild = parameters.int_get(labelStrings[3], 1);
            
            // Valid line numbers run from 1 to DelayTimeData.lineCount inclusive; anything else
            // fails before the shared grid is touched.
            if (lineNumToBuild < 1 || lineNumToBuild > DelayTimeData.lineCount)
            {
                errorMessage = labelStrings[6];
                failed = true;
                return false;
            }
            
            InterpolationGrid pickGrid = DelayTimeData.grid;
            // Clears the shared grid so that points from an earlier run are not mixed into this
            // line.
            pickGrid.clear();
            
            int nFirstArrivals = 0;
            for (long iTrace = 0; iTrace < traceTable.rowCount(); iTrace++) {
                int tableLineNum = traceTable.getInt(iTrace, DelayTimeData.colLine);
                float currentTime = traceTable.getFloat(iTrace, DelayTimeData.colTime);
                float currentOffset = traceTable.getFloat(iTrace, DelayTimeData.colOffset);
                int deleteFlag = traceTable.getInt(iTrace, DelayTimeData.colDeleted);
                if (deleteFlag == 0)
                {
                    if (lineNumToBuild == tableLineNum)
                    {
                        // The negated comparisons also reject NaN times and offsets, since every
                        // comparison with NaN is false.
                        if (!(currentTime >= 0.1f)) continue;
                        if (!(currentTime < 6000)) continue;
                        if (!(currentOffset >= 10)) continue;
                        // Time is scaled by 1000 before dividing; for example, offset 500 and time
                        // 250 give 2000, which is inside the feet band of 400 to 29000.
                        double apparentVelocity = 1000.0 * currentOffset / currentTime;
                        if (apparentVelocity >= velocityBottom && apparentVelocity <= velocityTop)
                        {
                            int iInline = traceTable.getInt(iTrace, DelayTimeData.colInline);
                            int iCrossline = traceTable.getInt(iTrace, DelayTimeData.colCrossline);
                            
                            pickGrid.addPoint(iInline, iCrossline, currentOffset, currentTime, 1);
                        }
                        else
                        {
                            // counts picks outside the velocity range
                            nFirstArrivals++;
                        }
                    }
                }
            }
            
            System.out.println(labelStrings[0] + nFirstArrivals);
            
            // With autoApply set, interpolation uses 7.0 with 5 smoothing passes; otherwise it
            // uses 2.0 with the user's smoothingPasses.
            boolean defaultSmoothing = autoApply;
            
            if (defaultSmoothing) {
                pickGrid.interpolate(7.0, true);
                pickGrid.smooth(5);
            } else {
                pickGrid.interpolate(2.0, true);
                pickGrid.smooth(smoothingPasses);
            }
            
            float[][] timeValues = pickGrid.values();
            float[][] velocityValues = pickGrid.fitValues;
            
            int numInlines = pickGrid.numInline();
            int numCrosslines = pickGrid.numCrossline();
            
            for (int inl = 0; inl < numInlines; inl++) {
                for (int xl = 0; xl < numCrosslines; xl++) {
                    // Writes 1000 divided by each fitted value into the array from values(); a
                    // fitted value of 2000 gives 0.5, and a zero gives infinity under float
                    // division.
                    timeValues[inl][xl] = 1000.0f / velocityValues[inl][xl];
                }
            }
            
            if (invertValues) {
                // The filter step runs only when invertValues is set, using filterWidth.
                pickGrid.filter(filterWidth);
            }
            
            if (clipToPolygon) {
                // Clips to the range clipMin to clipMax with no polygon applied.
                pickGrid.clip((float)clipMin, (float)clipMax, PolygonUsage.NotUsed, null);
            }
            
            // Both models receive the same grid for this line and are then updated and rebuilt, in
            // that order, before the project refresh.
            DelayTimeData.firstModel.setLine(pickGrid, lineNumToBuild);
            DelayTimeData.secondModel.setLine(pickGrid, lineNumToBuild);
            
            DelayTimeData.firstModel.update();
            DelayTimeData.secondModel.update();
            
            DelayTimeData.firstModel.rebuild();
            DelayTimeData.secondModel.rebuild();
            
            model.project().refresh();
            
            DelayTimeData.firstModel.modified = true;
            DelayTimeData.secondModel.modified = true;
            
            History history = model.project().history();
            String historyString = Integer.toString(lineNumToBuild);
            // The history entry is a label plus the line number, and the history is saved right
            // away.
            history.addWithTime(labelStrings[5] + historyString);
            history.save();
            
            return true;
        }
        
        catch (Exception ex)
        {
            // Any exception is logged, its message becomes errorMessage, and the action reports
            // failure.
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
}
