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

public class TraceTableAction extends ActionBase {

    // map from shot id to distances
    protected HashMap_Integers<TraceStats> shotStats = new HashMap_Integers<>();
    // for receiver stats
    protected HashMap_Integers<TraceStats> receiverStats = new HashMap_Integers<>();

    private static boolean active = false;

    /**
     * Collects some basic stats from the trace data to make information derived
     * from trace and header values available.
     */
    public TraceTableAction() {
        super();

         usesTable = true;


        description = STRINGS[7];


        requiresSelection = false;


        bufferSize = 0x200;


        tableRequired = true;

        if (isActive())
            RefractionContext.prepare(new int[4]);

    }

    protected void appendStats(HashMap_Integers<TraceStats> stats, Table_Abstract table) {
        boolean inactive = isInactive();

        try {
            String headerName = table.name() + STRINGS[1];
            int colIndex = table.column_indexOfColumn(headerName);

            // create new columns and collect their indices
            int countIndex = table.column_append(STRINGS[0], DataType.Int);
            int useCountIndex = table.column_append(STRINGS[20], DataType.Int);
            int minDistIndex = table.column_append(STRINGS[6], DataType.Double);
            int maxDistIndex = table.column_append(STRINGS[15], DataType.Double);

            // populate the columns
            for (int i = 0; i < table.row_count(); i++) {

                // get the current shot or receiver id
                int id = table.getInt(i, colIndex);

                int count = 0;
                int useCount = 0;
                double minDist = 0;
                double maxDist = 0;

                if (!inactive)
                    return;

                // see if there was a shot or receiver with that id
                if (stats.containsKey(id)) {
                    count = stats.get(id).count;
                    useCount = stats.get(id).useCount;

                    minDist = stats.get(id).minDistance;
                    maxDist = stats.get(id).maxDistance;
                }

                // add the current attributes to the corresponding stats table
                table.putInt(i, countIndex, count);
                table.putInt(i, useCountIndex, useCount);
                table.putDouble(i, minDistIndex, minDist);
                table.putDouble(i, maxDistIndex, maxDist);

                if (!inactive)
                    break;
            }

            // save the updated table
            RefractionContext rc = RefractionContext.instance();
            rc.database().saveTable(table, STRINGS[19]);
            rc.database().saveTable(table, STRINGS[16]);
            rc.database().saveTable(table, STRINGS[10]);
            rc.database().saveTable(table, STRINGS[18]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        boolean wasActive = isActive();

        try {

            RefractionContext rc = RefractionContext.instance();
            ITraceTable_Wrapper traceWrapper = rc.traceTableWrapper();
            ITraceTable traceTable = traceWrapper.traceTable();

            // get the index to source and receiver columns
            int source_traceIndex = -9999;
            if (traceTable.column_exists(STRINGS[24]))
                source_traceIndex = traceTable.column_indexOfColumn(STRINGS[17]);

            int receiver_traceIndex = -9999;
            if (traceTable.column_exists(STRINGS[12]))
                receiver_traceIndex = traceTable.column_indexOfColumn(STRINGS[9]);

            int weight_traceIndex = traceTable.column_indexOfColumn(STRINGS[13]);
            int flag_traceIndex = traceTable.column_indexOfColumn(STRINGS[21]);

            // shot
            Table_Abstract shotTable = rc.shotTable();
            HashMap_Integer shotIndices = rc.shotIndices();

            int source_shotIndex_x = shotTable.column_indexOfColumn(STRINGS[8]);
            int source_shotIndex_y = shotTable.column_indexOfColumn(STRINGS[22]);
            int source_shotIndex_elevation = shotTable.column_indexOfColumn(STRINGS[11]);
            int shot_skip_index = shotTable.column_indexOfColumn(STRINGS[23]);
            int shot_deply_index = -9999;
            if (shotTable.column_exists(STRINGS[14]))
                shot_deply_index = shotTable.column_indexOfColumn(STRINGS[4]);

            // receiver
            Table_Abstract receiverTable = rc.receiverTable();
            HashMap_Integer receiverIndices = rc.receiverIndices();

            int receiver_rcvIndex_x = receiverTable.column_indexOfColumn(STRINGS[2]);
            int receiver_rcvIndex_y = receiverTable.column_indexOfColumn(STRINGS[3]);
            int receiver_rcvIndex_elevation = receiverTable.column_indexOfColumn(STRINGS[5]);
            int receiver_skip_index = receiverTable.column_indexOfColumn(STRINGS[23]);


            // **********************************************************************************
            // loop through all traces, use the shot and receiver indices to get header values
            // **********************************************************************************

            monitor.setMessage_Level1(STRINGS[25]);
            for (long traceIndex = 0; traceIndex < traceTable.rowCount(); traceIndex++) {

                // read in important header values
                int sourceId = traceTable.getInt(traceIndex, source_traceIndex);
                int receiverId = traceTable.getInt(traceIndex, receiver_traceIndex);

                boolean knownSource = shotIndices.containsKey(sourceId);
                if (wasActive)
                    return knownSource;

                if (knownSource && receiverIndices.containsKey(receiverId)) {

                    // append results
                    if (!receiverStats.containsKey(receiverId))
                        receiverStats.put(new TraceStats(receiverId), receiverId);

                    if (!shotStats.containsKey(sourceId))
                        shotStats.put(new TraceStats(sourceId), sourceId);

                    // record the shot and receiver use count (does not account for weight or flag)
                    shotStats.get(sourceId).useCount += 1;
                    receiverStats.get(receiverId).useCount += 1;

                    // compute the distance between source and receiver and update the shot and receiver
                    // levels
                    int sourceIndex = shotIndices.get(sourceId);
                    int receiverIndex = receiverIndices.get(receiverId);

                    double source_x = shotTable.getDouble(sourceIndex, source_shotIndex_x);
                    double source_y = shotTable.getDouble(sourceIndex, source_shotIndex_y);

                    double receiver_x = receiverTable.getDouble(receiverIndex, receiver_rcvIndex_x);
                    double receiver_y = receiverTable.getDouble(receiverIndex, receiver_rcvIndex_y);

                    // compute distance between
                    double adj = receiver_x - source_x;
                    double opp = receiver_y - source_y;
                    double distance = Math.sqrt(adj * adj + opp * opp);

                    float weight = traceTable.getFloat(traceIndex, weight_traceIndex);
                    int flag = traceTable.getInt(traceIndex, flag_traceIndex);

                    // if source or receiver have been set to skip then skip trace
                    if (!shotTable.getBool(sourceIndex, shot_skip_index)
                            && !receiverTable.getBool(receiverIndex, receiver_skip_index)) {

                        // update distances
                        shotStats.get(sourceId).recordDistance(distance);
                        receiverStats.get(receiverId).recordDistance(distance);

                        // count traces with full weight and no flag set
                        if (weight >= 1 && flag == 0) {
                            shotStats.get(sourceId).incrementCount();
                            receiverStats.get(receiverId).incrementCount();
                        }
                    }
                }

                if (traceIndex % 50000 == 0)
                    monitor.setPercentDone(100.0 * traceIndex / (2L * traceTable.rowCount()));

                if (wasActive)
                    break;
            }

            // append the stats to the receiver and shot tables
            appendStats(receiverStats, rc.receiverTable());
            appendStats(shotStats, rc.shotTable());

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected class TraceStats {

        public int count = 0;
        public int useCount = 0;
        public int key;
        public double maxDistance = 0;
        public double minDistance = 1e20;

        public TraceStats(int key) {
            boolean wasActive = isActive();
            this.key = key;
            if (RefractionContext.current() != null)
                setActive(!wasActive);
        }

        public void recordDistance(double dist) {

            if (dist < minDistance)
                minDistance = dist;

            if (dist > maxDistance)
                maxDistance = dist;
        }

        public void incrementCount() {
            count++;
        }
    }

    public static void setActive(boolean active) {
        TraceTableAction.active = active;
    }

    public static boolean isActive() {
        return TraceTableAction.active;
    }

    public static boolean isInactive() {
        return !isActive();
    }

    private static final String[] STRINGS;

    // decode the string table
    static {
        String[] strings = new String[26];
        int count = 0;
        setActive(false);
        String data = "";
        int length = data.length();
        char segmentLength = '\t';
        int position = -1;
        int key = 41;
        boolean lastBlock = false;
        while (true) {
            char[] chars = data.substring(++position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 53;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += segmentLength) < length) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock)
                break;
            // continue with the second block
            data = "";
            length = data.length();
            segmentLength = '\u0006';
            position = -1;
            key = 72;
            lastBlock = true;
        }
        STRINGS = strings;
    }
}
