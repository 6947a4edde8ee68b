/*
 * Computes, for each shot and receiver, how many traces reference it, how many pass an amplitude
 * and flag test, and the smallest and largest straight-line source-to-receiver distance, then
 * stores these as new table columns. computeOffsets walks every trace row, finds the matching shot
 * and receiver rows through the engine's index maps, and accumulates into per-key NodeStats held
 * in two maps. writeStats then copies each map into its table and asks the database to write
 * columns. A static stopped flag, read once per method into a local, decides whether work
 * continues, and the static TEXTS array supplies every column name and message.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel2;

public class TraceOffsetAction extends ActionBase
{
    /**
     * Per-shot accumulators keyed by the shot key read from the trace table; filled by
     * computeOffsets and read by writeStats, and never cleared, so a second run on the same
     * instance adds to the first.
     */
    protected HashMap_Integers<NodeStats> shotStats;
    protected HashMap_Integers<NodeStats> receiverStats;
    /**
     * Shared by all instances; true means work should stop. The static initializer sets it to
     * false, so a freshly loaded class starts in the running state.
     */
    private static boolean stopped;
    private static final String[] TEXTS;

    // Decodes the encoded string table: two blocks, each a run of length-prefixed segments
    static {
        // Sized for 26 entries, matching the highest index 25 read elsewhere in the class.
        final String[] decoded = new String[26];
        int count = 0;
        setStopped(false);
        String data = "";
        int dataLength = "".length();
        int segmentLength = 9;
        int pos = -1;
        int key = 114;
        boolean secondBlock = false;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 10;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // After a segment, any remaining character at pos gives the next segment length; when
            // the first block runs out, data, length and key are reset for the second block, and
            // the end of the second block ends the loop.
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = 9;
            pos = -1;
            key = 18;
            secondBlock = true;
        }
        TEXTS = decoded;
    }
    
    public TraceOffsetAction() {
        // The shared flag is read before any field is set; prepare runs only when the class was
        // already stopped at construction time.
        boolean wasStopped = isStopped();

        this.shotStats = new HashMap_Integers<NodeStats>();
        this.receiverStats = new HashMap_Integers<NodeStats>();
        runsInBackground = true;
        boolean shouldPrepare = wasStopped;
        title = TEXTS[23];
        needsConfirmation = false;
        categoryFlags = 512;
        refreshesTables = true;
        if (shouldPrepare)
            RefractionModel2.prepare(new int[5]);
    }
    
    @Override
    public boolean computeOffsets(final IProgressMonitor progressMonitor) {
        // Snapshot of the shared flag taken once; the loop checks this local, so a setStopped call
        // after this point does not end the current run.
        final boolean running = isRunning();
        try {
            final RefractionModel2 engine = RefractionModel2.getInstance();
            final ITraceTable traces = engine.traceTableWrapper().traceTable();
            // -9999 marks that the optional trace column was not found, and the index then stays
            // at this value.
            int iShotTrace = -9999;
            if (traces.column_exists(TEXTS[18])) {
                iShotTrace = traces.column_indexOfColumn(TEXTS[6]);
            }
            int iRecTrace = -9999;
            if (traces.column_exists(TEXTS[19])) {
                iRecTrace = traces.column_indexOfColumn(TEXTS[10]);
            }
            final int iAmp = traces.column_indexOfColumn(TEXTS[13]);
            final int iUse = traces.column_indexOfColumn(TEXTS[22]);
            final Table_Abstract shots = engine.shotTable();
            final HashMap_Integer shotIndex = engine.shotIndexMap();
            final int iShotX = shots.column_indexOfColumn(TEXTS[14]);
            final int iShotY = shots.column_indexOfColumn(TEXTS[17]);
            shots.column_indexOfColumn(TEXTS[4]);
            final int iSUse = shots.column_indexOfColumn(TEXTS[9]);
            int iSHold = -9999;
            if (shots.column_exists(TEXTS[7])) {
                iSHold = shots.column_indexOfColumn(TEXTS[16]);
            }
            final Table_Abstract rx = engine.receiverTable();
            final HashMap_Integer rxIndex = engine.receiverIndexMap();
            final int iRecX = rx.column_indexOfColumn(TEXTS[21]);
            final int iRecY = rx.column_indexOfColumn(TEXTS[25]);
            rx.column_indexOfColumn(TEXTS[12]);
            final int iRUse = rx.column_indexOfColumn(TEXTS[9]);
            progressMonitor.setMessage_Level1(TEXTS[2]);
            long i = 0L;
            while (i < traces.rowCount()) {
                final int shotIndexValue = traces.getInt(i, iShotTrace);
                final int recIndexValue = traces.getInt(i, iRecTrace);
                final boolean hasShot = shotIndex.containsKey(shotIndexValue);
                if (!running) {
                    return hasShot;
                }
                // A trace counts only when both its shot key and its receiver key have rows in the
                // engine index maps; traces with an unknown key add nothing.
                if (hasShot && rxIndex.containsKey(recIndexValue)) {
                    // NodeStats is created the first time a key is seen; put takes the value first
                    // and the key second.
                    if (!this.receiverStats.containsKey(recIndexValue)) {
                        this.receiverStats.put(new NodeStats(recIndexValue), recIndexValue);
                    }
                    if (!this.shotStats.containsKey(shotIndexValue)) {
                        this.shotStats.put(new NodeStats(shotIndexValue), shotIndexValue);
                    }
                    // traceCount grows for every matched trace, whatever the flags and amplitude.
                    this.shotStats.get(shotIndexValue).traceCount++;
                    this.receiverStats.get(recIndexValue).traceCount++;
                    final int shotRow = shotIndex.get(shotIndexValue);
                    final int recRow = rxIndex.get(recIndexValue);
                    final double sx = shots.getDouble(shotRow, iShotX);
                    final double sy = shots.getDouble(shotRow, iShotY);
                    final double rxx = rx.getDouble(recRow, iRecX);
                    final double rxy = rx.getDouble(recRow, iRecY);
                    final double dx = rxx - sx;
                    final double dy = rxy - sy;
                    // Plain 2D Euclidean distance in the tables' coordinate units, e.g. shot (0,0)
                    // and receiver (3,4) give 5.
                    final double dist = Math.sqrt(dx * dx + dy * dy);
                    final float amp = traces.getFloat(i, iAmp);
                    final int use = traces.getInt(i, iUse);
                    // Distances are recorded only when both the shot and receiver boolean columns
                    // read false; count also needs amplitude of at least 1.0 and a trace integer
                    // of 0, so count never exceeds traceCount.
                    if (!shots.getBool(shotRow, iSUse) && !rx.getBool(recRow, iRUse)) {
                        this.shotStats.get(shotIndexValue).recordDistance(dist);
                        this.receiverStats.get(recIndexValue).recordDistance(dist);
                        if (amp >= 1.0f && use == 0) {
                            this.shotStats.get(shotIndexValue).increment();
                            this.receiverStats.get(recIndexValue).increment();
                        }
                    }
                }
                // Progress updates every 50000 rows; dividing by twice the row count puts the end
                // of this loop at 50 percent, e.g. row 100000 of 200000 reports 25.
                if (i % 50000L == 0L) {
                    final double pr = 100.0 * i / (2L * traces.rowCount());
                    progressMonitor.setPercentDone(pr);
                }
                ++i;
                if (!running) {
                    break;
                }
            }
            // Receivers are written before shots, and each call appends its own four columns.
            this.writeStats(this.receiverStats, engine.receiverTable());
            this.writeStats(this.shotStats, engine.shotTable());
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }
    }
    
    protected void writeStats(final HashMap_Integers<NodeStats> stats, final Table_Abstract table) {
        final boolean running = isRunning();
        try {
            // The key column name is the table's own name followed by a fixed suffix, so the same
            // method serves both shot and receiver tables.
            final String keyColumnName = table.name() + TEXTS[1];
            final int keyCol = table.column_indexOfColumn(keyColumnName);
            // Columns are appended on every call, and the returned indexes are where each row's
            // values go.
            final int countCol = table.column_append(TEXTS[15], DataType.Int);
            final int recCountCol = table.column_append(TEXTS[20], DataType.Int);
            final int minOffsetCol = table.column_append(TEXTS[24], DataType.Double);
            final int maxOffsetCol = table.column_append(TEXTS[0], DataType.Double);
            int i = 0;
            while (i < table.row_count()) {
                final int key = table.getInt(i, keyCol);
                int count = 0;
                int rusd = 0;
                // Rows whose key has no NodeStats get 0 in all four columns.
                double minOffset = 0.0;
                double maxOffset = 0.0;
                if (!running) {
                    return;
                }
                if (stats.containsKey(key)) {
                    count = stats.get(key).count;
                    rusd = stats.get(key).traceCount;
                    // A key with matched traces but no recorded distance still holds the initial
                    // 1.0E20 minimum and 0.0 maximum, and these are written as they are.
                    minOffset = stats.get(key).minDistance;
                    maxOffset = stats.get(key).maxDistance;
                }
                table.putInt(i, countCol, count);
                table.putInt(i, recCountCol, rusd);
                table.putDouble(i, minOffsetCol, minOffset);
                table.putDouble(i, maxOffsetCol, maxOffset);
                ++i;
                if (!running) {
                    break;
                }
            }
            final RefractionModel2 engine = RefractionModel2.getInstance();
            // Four columns are passed to the database by name only after all rows are filled; when
            // the snapshot said stopped, the method has already returned.
            engine.database().writeColumn(table, TEXTS[5]);
            engine.database().writeColumn(table, TEXTS[8]);
            engine.database().writeColumn(table, TEXTS[11]);
            engine.database().writeColumn(table, TEXTS[3]);
        }
        catch (Exception e) {
            // Errors here are only logged, and the caller's return value is unaffected.
            ExceptionMonitor.add(e);
        }
    }
    
    public static void setStopped(final boolean stopped) {
        TraceOffsetAction.stopped = stopped;
    }
    
    public static boolean isStopped() {
        return TraceOffsetAction.stopped;
    }
    
    /**
     * Plain negation of the shared flag; callers read it once and keep the result.
     */
    public static boolean isRunning() {
        return !isStopped();
    }
    
    /**
     * Accumulator for one shot or receiver key; as an inner class it reaches the static flag
     * helpers directly.
     */
    protected class NodeStats
    {
        public int count;
        public int traceCount;
        public int key;
        public double maxDistance;
        public double minDistance;
        
        public NodeStats(final int key) {
            this.count = 0;
            this.traceCount = 0;
            this.maxDistance = 0.0;
            final boolean running = isRunning();
            // Starts far above any expected distance so the first recordDistance call replaces it.
            this.minDistance = 1.0E20;
            this.key = key;
            if (RefractionModel2.getActiveModel() != null) {
                setStopped(!running);
            }
        }
        
        /**
         * Both bounds are checked independently, so the first recorded distance sets both min and
         * max to that same value.
         */
        public void recordDistance(final double dist) {
            if (dist < this.minDistance) {
                this.minDistance = dist;
            }
            if (dist > this.maxDistance) {
                this.maxDistance = dist;
            }
        }
        
        /**
         * Counts only traces that passed the amplitude and flag test in computeOffsets.
         */
        public void increment() {
            ++this.count;
        }
    }

}
