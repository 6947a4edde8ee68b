/*
 * An application frame built on DelayTimeBase that turns header times of the current ensemble into
 * percent-scaled time shifts. For the shot side or the receiver side, each apply method reads two
 * header values per trace, scales one by the percent field and adds the other. It stores the sum
 * in a row of the matching RefractionProject table, found through a map, and also writes it
 * through the base class connection. Menu labels, header keys and column names all come from a
 * static string table built once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

/**
 * Applies scaled header time shifts to the shot and receiver tables.
 */
public class RefractionTimeShifter extends DelayTimeBase implements ApplicationFrame {
    /**
     * Passes 3000 to the base constructor and resets the two project entries named by the string
     * table to 0.0.
     */
    public RefractionTimeShifter() {
        super(3000);
        try {
            RefractionProject prj = RefractionProject.getInstance();
            prj.setDouble(strings[0], 0.0);
            prj.setValue(strings[11], 0.0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    @Override
    public String getMenuLabel() {
        return strings[1];
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void applyShotTimeShift() {
        RefractionProject[] allProjects = RefractionListeners.getProjects();
        try {
            // An empty ensemble leaves the table and the connection untouched.
            if (ensemble.traceCount() < 1)
                return;
            RefractionProject prj = RefractionProject.getInstance();
            prj.setDouble(strings[11], 0.0);
            prj.setValue(strings[11], 0.0);

// Get the header row index
            final int inputTimeIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[10]);
            final int rcvTimeShift = ensemble.dictionary().getEntryIndex(strings[5], strings[11]);

// Get the result table column
            HashMap_Integer traceMap = prj.getTraceMap();
            Table_Abstract table = prj.shotTable();
            final int outputTimeIndex = table.column_indexOfColumn(strings[11]);
            // Multiplying by 0.01 turns the percent value into a fraction, so a percent of 50
            // gives 0.5.
            final double POWER = 0.01 * Tools_Widget.extractDouble(percent, 50.0, 5.0, 100.0);

// Apply the time shift
            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                // traceMap turns the trace's A value into the row index of the shot table.
                int traceIndex = traceMap.get(trace.A);
                double inputTime = trace.header().getDouble(inputTimeIndex);
                double rcvTime = trace.header().getDouble(rcvTimeShift);
                if (allProjects == null)
                    return;
                // Only input times strictly inside (-3000, 3000) are shifted; anything else, NaN
                // included, is skipped and keeps its earlier table value.
                if (!((inputTime > -3000.0) && (inputTime < 3000.0)))
                    continue;
                // With rcvTime 12.0, inputTime 40.0 and POWER 0.5, the stored value is 12.0 + 20.0
                // = 32.0.
                inputTime = rcvTime + (inputTime * POWER);
                table.putDouble(traceIndex, outputTimeIndex, inputTime);
                // The same value goes through the connection, keyed by trace.A, so the connection
                // and the in-memory table hold matching results.
                getConnection().writeValue(strings[8], strings[11], trace.A, inputTime);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    @Override
    public void applyReceiverTimeShift() {
        RefractionProject[] allProjects = RefractionListeners.getProjects();
        try {
            if (ensemble.traceCount() < 1)
                return;
            RefractionProject prj = RefractionProject.getInstance();
            prj.setDouble(strings[11], 0.0);
            prj.setValue(strings[11], 0.0);

// Get the header row index
            final int inputTimeIndex = ensemble.dictionary().getEntryIndex(strings[6], strings[9]);
            final int srcTimeShift = ensemble.dictionary().getEntryIndex(strings[12], strings[11]);

// Get the result table column
            HashMap_Integer traceMap = prj.getReceiverMap();
            Table_Abstract table = prj.receiverTable();
            final int outputTimeIndex = table.column_indexOfColumn(strings[11]);
            final double POWER = 0.01 * Tools_Widget.extractDouble(percent, 50.0, 5.0, 100.0);

// Apply the time shift
            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                int traceIndex = traceMap.get(trace.A);
                double inputTime = trace.header().getDouble(inputTimeIndex);
                double srcTime = trace.header().getDouble(srcTimeShift);
                if (allProjects == null)
                    return;
                if (!((inputTime > -3000.0) && (inputTime < 3000.0)))
                    continue;
                // With srcTime -5.0, inputTime 100.0 and POWER 0.25, the stored value is -5.0 +
                // 25.0 = 20.0.
                inputTime = srcTime + (inputTime * POWER);
                table.putDouble(traceIndex, outputTimeIndex, inputTime);
                getConnection().writeValue(strings[2], strings[11], trace.A, inputTime);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    @Override
    public String getCategory() {
        return strings[3];
    }

    @Override
    public String getHelpText() {
        return strings[4];
    }

    /**
     * Filled once by the static initializer; indices 0 to 12 serve as labels, header keys and
     * column names.
     */
    private static final String[] strings;

    // Decodes the string table from two packed sources of length-prefixed segments
    static {
        // Thirteen slots, one per segment; s counts the segments written so far.
        String[] S = new String[13];
        int s = 0;
        String s0 = "";
        int slen0 = s0.length();
        int segLen = 14;
        int j = -1;
        int v = 84;
        boolean second = false;
        while (true) {
            j++;
            // j is pre-incremented so each later segment starts just past its length character;
            // the first segment of each source has a fixed length of 14 and no prefix.
            char[] ca = s0.substring(j, j + segLen).toCharArray();
            for (int k = 0; k < ca.length; k++) {
                int mask;
                // The mask cycles with period seven over the position within the segment and is
                // combined with the per-source value v; XOR undoes itself, so applying it restores
                // the text.
                switch (k % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 1;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                ca[k] = (char) (ca[k] ^ (v ^ mask));
            }
            // intern() makes each result share the pooled instance with any equal string literal.
            S[s++] = new String(ca).intern();
            // If characters remain, the character at j gives the length of the next segment.
            if ((j += segLen) < slen0) {
                segLen = s0.charAt(j);
                continue;
            }
            // After the first source runs out, the loop restarts on the second with v set to 48;
            // finishing the second ends the loop.
            if (second)
                break;
            s0 = "";
            slen0 = s0.length();
            segLen = 14;
            j = -1;
            v = 48;
            second = true;
        }
        strings = S;
    }
}
