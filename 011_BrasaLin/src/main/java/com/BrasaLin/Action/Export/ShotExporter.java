/*
 * Exports refraction shots and their picked traces to a text file at filePath. exportShots walks
 * the context's shot table and skips rows whose boolean column is set or that fall outside
 * rangeGate. For each remaining row it loads the shot's ensemble and, when correctMoveout is set,
 * lets applyMoveout write a per-trace time into a header. It then writes one shot line followed by
 * one line for each trace with a positive pick. Column names, header names and line prefixes all
 * come from the strings table, which the static initializer fills once when the class loads.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel2;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExporter extends ActionBase {
    //////////////////////////////////////////////////////////////////////////
    //      Public Properties
    //////////////////////////////////////////////////////////////////////////
    public String filePath;
    /**
     * Acts as the gate switch: shots and traces are tested against rangeGate only when this is
     * true and rangeGate is non-null.
     */
    public boolean stopped = false;
    public CurvePaintable rangeGate = null;

    public boolean correctMoveout = false;
    /**
     * These three values are copied into both delay models as layer velocities and also divide the
     * pick time in applyMoveout.
     */
    public double nearOffset = 3000;
    public double midOffset = 6000;
    public double farOffset = 8000;

    /**
     * These two values set the layer thicknesses in applyMoveout; with the defaults the second
     * layer is -100 - (-800) = 700 thick.
     */
    public double windowStart = -100;
    public double windowEnd = -800;

    /**
     * Both models are reused for every trace, and each applyMoveout call overwrites their layer
     * count, velocities and thicknesses before calling delay.
     */
    protected DelayTimeModel2 delayModelA = new DelayTimeModel2();
    protected DelayTimeModel2 delayModelB = new DelayTimeModel2();

    /**
     * Indexed by number throughout the class for column names, header entries and output prefixes.
     */
    private static final String[] strings;

    static {
        // The table holds 29 slots, and count advances by one for each decoded part.
        String[] strs = new String[29];
        int count = 0;

        String packed = "";
        int packedLength = packed.length();
        int partLength = 4;
        int position = -1;
        int key = 98;
        boolean secondBlock = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                // Each character is XORed with key ^ mask, where the mask repeats with a period of
                // seven positions within the part.
                switch (n % 7) {
                    case 0: mask = 97; break;
                    case 1: mask = 90; break;
                    case 2: mask = 106; break;
                    case 3: mask = 97; break;
                    case 4: mask = 33; break;
                    case 5: mask = 28; break;
                    default: mask = 8; break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            strs[count++] = new String(chars).intern();

            // This skips past the part just decoded so that position lands on the next length
            // character, or on the end of the block.
            position += partLength;
            if (position < packedLength)
            {
                // The next character holds the length of the following part
                partLength = packed.charAt(position);
                continue;
            }
            // After the first block runs out, the loop restarts once on a second block with its
            // own key and first part length, and it stops when that block also runs out.
            if (secondBlock)
                break;

            packed = "";
            packedLength = packed.length();
            partLength = 5;
            position = -1;
            key = 115;
            secondBlock = true;
        }
        strings = strs;
    }


    public ShotExporter()
    {
        super();

        enabled = true;
        // The title comes from the decoded table, so this class must have loaded before the
        // constructor can run.
        title = strings[15];
        // Setting this to false lets the action run without any selection.
        requiresSelection = false;
        category = 512;
    }


    //////////////////////////////////////////////////////////////////////////
    //		Protected Functions
    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void initialize()
    {
    }


    //////////////////////////////////////////////////////////////////////////
    //		Public Overridden Functions
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean exportShots(IProgressMonitor pm)
    {
        // Read once here; a null value ends the export at the first shot row.
        int[] guard = FlowState.flags();
        try
        {
            parameters.string_get(strings[0], strings[27]);
            RefractionContext refrContext = RefractionContext.instance();

            // Get Shot columns
            Table_Abstract shotTable = refrContext.shotTable();
            int iShot = shotTable.column_indexOfColumn(strings[13]);
            int iLoadDate = shotTable.column_indexOfColumn(strings[20]);
            int iEast = shotTable.column_indexOfColumn(strings[26]);
            int iNorth = shotTable.column_indexOfColumn(strings[5]);
            int iElev = shotTable.column_indexOfColumn(strings[16]);
            // A value of -9999 marks an optional column as absent, so the later >= 0 tests write
            // the placeholder strings instead.
            int iCrew=-9999;int iReplay=-9999;
            if (shotTable.column_exists(strings[28]))
                iCrew = shotTable.column_indexOfColumn(strings[14]);

            String[] crossRefs = strings;
            if (shotTable.column_exists(crossRefs[1]))
                iReplay = shotTable.column_indexOfColumn(crossRefs[12]);

            double north = 0;
            double east = 0;

            Ensemble shotEnsemble = new Ensemble();
            // FileWriter creates the file or overwrites an existing one.
            BufferedWriter shotFile = new BufferedWriter(new FileWriter(filePath));

            int i;
            int k;
            double shotNorth;
            double shotEast;
            boolean keepGoing = true;
            for (i = 0; i < shotTable.row_count(); i++)
            {
                // Only these two values are passed to rangeGate.contains, as its first and second
                // arguments.
                shotNorth = shotTable.getDouble(i, iEast);
                shotEast = shotTable.getDouble(i, iNorth);

                keepGoing = true;
                // Without guard state the export ends here with the stop flag as result
                if (guard == null)
                    return stopped;
                if(stopped && rangeGate != null)
                    keepGoing = rangeGate.contains(shotNorth, shotEast);

                // Rows whose boolean column is true are skipped, but progress is still reported
                // for them.
                if (keepGoing&&!shotTable.getBool(i, iLoadDate))
                {
                    keepGoing = true;

                    k = shotTable.getInt(i, iShot);

                    // The same ensemble object is reused across rows, so it is cleared before the
                    // next shot's traces are loaded into it.
                    shotEnsemble.clearTraces(false);
                    refrContext.ensemble_Shot(shotEnsemble, k, false);
                    if(correctMoveout)
                        applyMoveout(shotEnsemble);
                    // Write the shot columns
                    shotFile.write(strings[9]);
                    shotFile.write(Integer.toString(k) + " ");
                    shotFile.write(shotTable.getString(i, iEast) + " ");
                    shotFile.write(shotTable.getString(i, iNorth) + " " );
                    shotFile.write(shotTable.getString(i, iElev) + " " );

                    if (iCrew >= 0)
                    {
                        shotFile.write(shotTable.getString(i, iCrew) + " ");
                    }
                    else
                        shotFile.write(strings[3]);

                    if (iReplay >= 0)
                    {
                        shotFile.write(shotTable.getString(i, iReplay) + " ");
                    }
                    else
                        shotFile.write(strings[24]);

                    // Write the offset columns
                    shotFile.newLine();

                    // Header indices are looked up again for every shot from the dictionary of the
                    // ensemble just loaded.
                    int iPointA =       shotEnsemble.dictionary().getEntryIndex(strings[4], strings[11]);
                    int iReplayA =      shotEnsemble.dictionary().getEntryIndex(strings[22], strings[7]);
                    int iOffsetA =      shotEnsemble.dictionary().getEntryIndex(strings[22], strings[8]);
                    int iEastA =        shotEnsemble.dictionary().getEntryIndex(strings[22], strings[6]);
                    int iNorthA =       shotEnsemble.dictionary().getEntryIndex(strings[22], strings[18]);
                    int iPickT =        shotEnsemble.dictionary().getEntryIndex(strings[17], strings[21]);

                    EnsembleTrace curTrace;
                    for (int j = 0; j < shotEnsemble.traceCount(); j++)
                    {
                        curTrace = shotEnsemble.trace(j);
                        float pickTime = curTrace.header().getFloat(iPickT);

                        double offset_A = curTrace.header().getDouble(iOffsetA);
                        double offset_T = curTrace.header().getFloat(iEastA);
                        keepGoing = true;
                        if(stopped && rangeGate != null)
                            keepGoing = rangeGate.contains(offset_A, offset_T);

                        // Traces with a pick time of zero or less are never written.
                        if (keepGoing && pickTime > 0)
                        {
                            // Write the geophone and trace columns
                            shotFile.write(strings[19]);

                            // k is reused here, so it now holds this trace's header value and not
                            // the shot number.
                            k = curTrace.header().getInt(iReplayA);

                            shotFile.write(Integer.toString(k) + " ");
                            shotFile.write(curTrace.header().getString(iOffsetA) + " ");
                            shotFile.write(curTrace.header().getString(iEastA) + " ");
                            shotFile.write(curTrace.header().getString(iNorthA) + " ");
                            shotFile.write(curTrace.header().getString(iPickT) + " ");
                            shotFile.newLine();
                        }
                    }
                }

                // The value is computed before i increments; with 20 rows, row 5 reports 100 * 5 /
                // 20 = 25 and the last row reports 95.
                pm.setPercentDone(100.0 * i / shotTable.row_count());
                if (cancelled)
                    i = 100000000;
            }

            shotFile.close();
        }
        catch (Exception ex)
        {
            // Any I/O or lookup error is logged, its message is kept in errorMessage and the
            // action is marked failed.
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Writes to the iApplied header of each trace the smallest of three candidate times, built
     * from the pick time and the delays of the two two-layer models.
     */
    protected void applyMoveout(Ensemble shotEnsemble){int[] guard = FlowState.flags();
        try{
            // Initialize
            delayModelA.layerCount = 2;
            delayModelA.velocities[0] = nearOffset;
            delayModelA.velocities[1] = midOffset;
            delayModelA.velocities[2] = farOffset;

            delayModelB.layerCount = 2;
            delayModelB.velocities[0] = nearOffset;
            delayModelB.velocities[1] = midOffset;
            delayModelB.velocities[2] = farOffset;

            // Only iOffsetB, iNorth, iApplied and iTT are read below.
            int iOffsetA =          shotEnsemble.dictionary().getEntryIndex(strings[22], strings[11]);
            int iOffsetB =          shotEnsemble.dictionary().getEntryIndex(strings[22], strings[18]);

            int iEast =             shotEnsemble.dictionary().getEntryIndex(strings[25], strings[11]);
            int iNorth =            shotEnsemble.dictionary().getEntryIndex(strings[10], strings[18]);

            int iApplied =          shotEnsemble.dictionary().getEntryIndex(strings[17], strings[23]);
            int iTT =               shotEnsemble.dictionary().getEntryIndex(strings[17], strings[2]);

            // For each trace, calculate delay
            for(int i=0;i<shotEnsemble.traceCount();i++)
            {
                Column_Abstract newHeader = shotEnsemble.trace(i).header();
                // The pick time is read as a double and narrowed to float, so every later step
                // works in float precision.
                float originalT = (float)newHeader.getDouble(iTT);

                // The first layer runs from the trace's header value down to windowStart; a header
                // value of 50 gives 50 - (-100) = 150.
                delayModelA.thicknesses[0] = newHeader.getDouble(iNorth) - windowStart;
                delayModelA.thicknesses[1] = windowStart - windowEnd;
                float delayA1 = (float)delayModelA.delay(1);
                float delayA2 = (float)delayModelA.delay(2);

                delayModelB.thicknesses[0] = newHeader.getDouble(iOffsetB) - windowStart;
                delayModelB.thicknesses[1] = windowStart - windowEnd;
                float delayB1 = (float)delayModelB.delay(1);
                float delayB2 = (float)delayModelB.delay(2);

                // For example, with originalT = 0.5 and nearOffset = 3000, start is 500 / 3000 ≈
                // 0.167, while mid begins at 500 / 6000 ≈ 0.083 before the delays are added.
                float start=(1000*originalT)/(float)nearOffset;
                float mid=(1000*(originalT))/(float)midOffset+(float)delayA1+(float)delayB1;
                float end=(1000*(originalT))/(float)farOffset+(float)delayA2+(float)delayB2;
                // Taking the minimum in two steps keeps the smallest of start, mid and end.
                start=Math.min(start,mid);
                start=Math.min(start,end);

                newHeader.putFloat(iApplied, start);
                // Without guard state, only the first trace is corrected.
                if(guard==null)break;
            }
        }catch(Exception e) {
            // Errors are logged but not rethrown, so exportShots goes on writing the shot, and
            // traces handled before the error keep their new values.
            ExceptionMonitor.add(e);
        }
    }
}
