/*
 * Gathers per-shot and per-receiver offset statistics from the trace table and stores them as new
 * columns in the shot and receiver tables. computeOffsets walks every trace row, uses the
 * context's id-to-row index maps to find the trace's shot and receiver rows, and accumulates an
 * OffsetStats object per id in two instance maps. writeStats then copies each table's entries into
 * four appended columns, row by row, and pushes named columns to the context's database
 * connection. Both maps are fields, so statistics from earlier runs on the same instance remain in
 * them.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

public class TraceOffsetAction extends ActionBase {

    /**
     * Running totals for one shot or receiver id. count grows for every trace whose shot and
     * receiver are both known, hits only for qualifying traces, and the offset bounds only for
     * traces whose shot and receiver are not skipped.
     */
    protected class OffsetStats {
        public int hits = 0;
        public int count; // Number of times this ID was found together with a known shot and receiver
        public int key;
        public double maxOffset;
        public double minOffset;

        public OffsetStats(int ID)
        {
            count = 0;
            maxOffset = 0.0;
            // Starting far above any real offset lets the first addOffset replace it; if addOffset
            // is never called for this id, 1.0e20 stays and writeStats writes it as the minimum.
            minOffset = 1.0e20;
            key = ID;
            if (RefractionContext.currentContext() != null){
                setTag("");
            }
        }

        /**
         * Widens the range independently on each side, so a single offset sets both bounds: a
         * first offset of 250.0 gives min 250.0 (below 1.0e20) and max 250.0 (above 0.0).
         */
        public void addOffset(double offset) {
            if (offset < minOffset) {
                minOffset = offset;
            }
            if (offset > maxOffset) {
                maxOffset = offset;
            }
        }

        public void recordHit() {
            hits++;
        }
    }
    // statistics on number times each shot is found in the trace table (to check for missing traces)
    protected HashMap_Integers<OffsetStats> shotStats = new HashMap_Integers<OffsetStats>();

    /**
     * Same kind of statistics as shotStats, keyed by receiver id.
     */
    protected HashMap_Integers<OffsetStats> receiverStats = new HashMap_Integers<OffsetStats>();

    /**
     * Fills the statistics for one table, matching each row's id against the map keys. Any
     * exception is passed to ExceptionMonitor and swallowed, so the caller cannot tell that
     * writing failed.
     */
    protected void writeStats(HashMap_Integers<OffsetStats> stats,Table_Abstract table) {
        String currentTag = getTag();
        try {
            // create new columns
            int keyCol = table.column_indexOfColumn(table.name() + columnNames[8]);
            int hitsCol = table.column_append(columnNames[11], DataType.Int);
            int countCol = table.column_append(columnNames[23], DataType.Int);
            int minOffsetCol = table.column_append(columnNames[3], DataType.Double);
            int maxOffsetCol = table.column_append(columnNames[24], DataType.Double);

            // fill in the values
            int key;
            // Rows whose id has no entry in stats get 0 hits, 0 count and 0.0 for both offsets, so
            // every row is written.
            for (int row = 0; row < table.row_count(); ++row) {
                key = table.getInt(row, keyCol);
                int hits = 0;
                int count = 0;
                double minOffset = 0;
                double maxOffset = 0;
                if (currentTag == null) {
                    return;
                }
                if (stats.containsKey(key)) {
                    hits = stats.get(key).hits;
                    count = stats.get(key).count;
                    minOffset = stats.get(key).minOffset;
                    maxOffset = stats.get(key).maxOffset;
                }
                table.putInt(row, hitsCol, hits);
                table.putInt(row, countCol, count);
                table.putDouble(row, minOffsetCol, minOffset);
                table.putDouble(row, maxOffsetCol, maxOffset);
                if (currentTag == null) {
                    break;
                }
            }

            // The four appended columns are written to the table in memory first; these calls then
            // send columns to the database by name.
            RefractionContext refractionContext = RefractionContext.getInstance();
            refractionContext.getDatabaseConnection().updateColumn(
                table,
                columnNames[20]);
            refractionContext.getDatabaseConnection().updateColumn(
                table,
                columnNames[13]);
            refractionContext.getDatabaseConnection().updateColumn(
                table,
                columnNames[2]);
            refractionContext.getDatabaseConnection().updateColumn(
                table,
                columnNames[25]);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // COMPUTE OFFSET HITS
    // collects offset ranges and hit counts per shot and receiver and writes them into the shot and receiver tables
    @Override
    public boolean computeOffsets(IProgressMonitor pm) {
        // Returns true once both tables are written, or false with errorMessage and failed set if
        // an exception escapes the trace loop.
        String currentTag = getTag();
        try {
            RefractionContext refractionContext = RefractionContext.getInstance();
            ITraceTable_Wrapper traces = refractionContext.traceTableWrapper();
            ITraceTable trace_table = traces.traceTable();

            // get required indices for the different tables
            int trace_shot_ids = -9999;
            // An id column index stays at -9999 when its column is absent, and that index is then
            // used for every trace read.
            if (trace_table.column_exists(columnNames[15])) {
                trace_shot_ids = trace_table.column_indexOfColumn(columnNames[14]);
            }
            int trace_recv_ids = -9999;
            if (trace_table.column_exists(columnNames[19])) {
                trace_recv_ids = trace_table.column_indexOfColumn(columnNames[6]);
            }
            // Besides the ids, each trace's stored offset and its flags are read; they decide
            // hits, while the geometric offset is computed from coordinates.
            int trace_offsets = trace_table.column_indexOfColumn(columnNames[10]);
            int trace_flags = trace_table.column_indexOfColumn(columnNames[5]);


            Table_Abstract shot_table = refractionContext.shotTable();
            HashMap_Integer shot_position = refractionContext.shotIndexMap(); // hash map for shots
            int shot_x_index = shot_table.column_indexOfColumn(columnNames[16]);
            int shot_y_index = shot_table.column_indexOfColumn(columnNames[18]);
            int shot_id = shot_table.column_indexOfColumn(columnNames[21]);
            int shot_skip = shot_table.column_indexOfColumn(columnNames[9]);
            int shot_disable = -9999;
            if (shot_table.column_exists(columnNames[22])) {
                shot_disable = shot_table.column_indexOfColumn(columnNames[17]);
            }

            Table_Abstract receiver_table = refractionContext.receiverTable();
            HashMap_Integer receiver_position = refractionContext.receiverIndexMap(); // hash map for receivers
            int receiver_x_index = receiver_table.column_indexOfColumn(columnNames[7]);
            int receiver_y_index = receiver_table.column_indexOfColumn(columnNames[1]);
            int receiver_id = receiver_table.column_indexOfColumn(columnNames[12]);
            int receiver_skip = receiver_table.column_indexOfColumn(columnNames[9]);

            // loop over traces, looking up the shot and receiver rows of each trace
            int trace_shot_id = 0;
            int trace_recv_id = 0;

            pm.setMessage_Level1(columnNames[0]);

            // Trace rows are indexed with a long, while shot and receiver rows come from int index
            // maps.
            for (long trow = 0; trow < trace_table.rowCount(); ++trow) {

                trace_shot_id = trace_table.getInt(trow, trace_shot_ids);
                trace_recv_id = trace_table.getInt(trow, trace_recv_ids);

                boolean shotFound = shot_position.containsKey(trace_shot_id);
                if (currentTag == null) {
                    return shotFound;
                }

                if (shotFound && receiver_position.containsKey(trace_recv_id)) {
                    // we have shot and receiver hash. Lets setup the OffsetStats
                    if(!receiverStats.containsKey(trace_recv_id)) receiverStats.put(new OffsetStats(trace_recv_id),trace_recv_id);
                    if(!shotStats.containsKey(trace_shot_id)) shotStats.put(new OffsetStats(trace_shot_id),trace_shot_id);

                    // count is raised before the skip test, so it includes traces whose shot or
                    // receiver is marked to skip.
                    shotStats.get(trace_shot_id).count++;
                    receiverStats.get(trace_recv_id).count++;

                    int trace_shot_pos = shot_position.get(trace_shot_id);
                    int trace_recv_pos = receiver_position.get(trace_recv_id);

                    //determines our dx and dy for this shot/receiver pair.
                    double sx = shot_table.getDouble(trace_shot_pos, shot_x_index);
                    double sy = shot_table.getDouble(trace_shot_pos, shot_y_index);
                    double rx = receiver_table.getDouble(trace_recv_pos, receiver_x_index);
                    double ry = receiver_table.getDouble(trace_recv_pos, receiver_y_index);

                    double dx = rx-sx;
                    double dy = ry-sy;

                    // Straight-line distance between the shot and receiver coordinates, for
                    // example shot (0,0) and receiver (30,40) give dx 30, dy 40 and offset 50.
                    double offset = Math.sqrt((dx*dx) + (dy*dy));

                    // This is the offset stored with the trace, which can differ from the distance
                    // computed above; it is used only in the hit test.
                    float traceOffset = trace_table.getFloat(trow, trace_offsets);
                    int traceFlags = trace_table.getInt(trow, trace_flags);

                    // verify the shot and receiver aren't marked to skip
                    if (!shot_table.getBool(trace_shot_pos, shot_skip) && !receiver_table.getBool(trace_recv_pos, receiver_skip)) {

                        // Offset bounds reflect only pairs where neither end is skipped; a trace
                        // with stored offset 0.5 or any flag bit set still widens the range but is
                        // not a hit.
                        shotStats.get(trace_shot_id).addOffset(offset);
                        receiverStats.get(trace_recv_id).addOffset(offset);

                        // only a trace with an offset of at least 1 and no flags set counts as a hit
                        if (traceOffset >= 1 && traceFlags == 0) {
                            shotStats.get(trace_shot_id).recordHit();
                            receiverStats.get(trace_recv_id).recordHit();
                        }
                    }

                }

                // Progress is reported every 50000 rows and scaled to reach only about 50 percent,
                // for example row 100000 of 200000 gives 100.0 * 100000 / 400000 = 25.0; the 100.0
                // factor keeps the division in floating point.
                if (trow % 50000 == 0) {
                    pm.setPercentDone(100.0 * trow / (2*trace_table.rowCount()));
                }
                if (currentTag == null) {
                    break;
                }
            }

            // write the statistics into the receiver and shot tables
            writeStats(receiverStats,refractionContext.receiverTable());
            writeStats(shotStats, refractionContext.shotTable());

            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }



    }
    /**
     * Static, so one value is shared by every instance and by OffsetStats constructors, which can
     * reset it.
     */
    private static String tag;
    public static void setTag(String s){
        tag = s;
    }
    public static String getTag(){
        return tag;
    }
    static{
        setTag("");
    }
    /**
     * Sets the inherited action settings; the title comes from the columnNames table, which the
     * static initializer below fills when the class is loaded.
     */
    public TraceOffsetAction(){
        super();
        String currentTag = getTag();
        flags = 512;
        enabled = true;
        title = columnNames[4];
        showProgress = true;
        requiresInput = false;

        if(currentTag == null){
            RefractionContext.setContexts(new RefractionContext[3]);
        }
    }
    /**
     * Holds 26 strings built once when the class is loaded, indexed by position throughout the
     * class for column names, the title and progress text.
     */
    private static final String columnNames[];
    static{
        // Entries are filled in order across both blocks, so index counts up from 0 through every
        // decoded entry.
        String as[] = new String[26];
        int index = 0;
        // two encoded blocks; every entry after the first is preceded by a char holding its length
        String[] blocks = {"", ""};
        int[] firstLengths = {10, 9};
        int[] keys = {21, 48};
        int[] mask = {90, 107, 17, 81, 3, 104, 11};
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int length = firstLengths[block];
            int pos = 0;
            while (true) {
                char[] chars = encoded.substring(pos, pos + length).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    // Each char is combined by XOR with its block's key and the mask entry at
                    // position k modulo 7, so the mask repeats every seven characters within one
                    // entry.
                    chars[k] = (char) (chars[k] ^ (keys[block] ^ mask[k % 7]));
                }
                as[index++] = new String(chars).intern();
                pos += length;
                if (pos >= encoded.length()) {
                    break;
                }
                length = encoded.charAt(pos);
                pos++;
            }
        }
        columnNames = as;
    }
}
