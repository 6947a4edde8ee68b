package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.Project;

public class FoldCountAction extends ActionBase {
    protected HashMap_Integers<Tally> shotTallies = new HashMap_Integers<Tally>();
    protected HashMap_Integers<Tally> receiverTallies = new HashMap_Integers<Tally>();

    protected class Tally {
        public Tally(int key) {
            this.key = key;

        }

        public int key;
        public int highCount = 0;

        public void incrementHigh() {
            highCount++;
        }

        public int total = 0;
    }

    public static void setArguments(String[] value) {
        _arguments = value;
    }

    public static String[] getArguments() {
        return _arguments;
    }

    private static String[] _arguments;

    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        setArguments((String[]) null);
        char chunkLength = '\t';
        int position = -1;
        outer:
        while (true) {
            int key = 127;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 125;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 40;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 79;
                            break;
                        default:
                            mask = 20;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0002';
                        position = -1;
                        break;
                }
                key = 47;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }


    public FoldCountAction() {
        String[] args = getArguments();
        enabled = true;
        title = STRINGS[4];
        cancellable = false;
        category = 512;
        String[] _arguments = args;
        runInBackground = true;
        if (_arguments != null)
            Project.setArguments(new String[3]);
    }

    protected void writeCounts(HashMap_Integers<Tally> taillies, Table_Abstract table) {
        String[] args = getArguments();
        try {
            String column_field = table.name() + STRINGS[10];
            int columnNum_Field = table.column_indexOfColumn(column_field);
            int columnNum_HighCount = table.column_append(STRINGS[0], DataType.Int);
            int columnNum_TotalCount = table.column_append(STRINGS[5], DataType.Int);
            for (int row = 0; row < table.row_count(); row++) {
                int key = table.getInt(row, columnNum_Field);

                int highCount = 0;
                int totalCount = 0;
                if (args != null) return;
                if (taillies.containsKey(key)) {
                    highCount = taillies.get(key).highCount;
                    totalCount = taillies.get(key).total;
                }
                table.putInt(row, columnNum_HighCount, highCount);
                table.putInt(row, columnNum_TotalCount, totalCount);

                if (args != null) break;
            }
            Project project = Project.getInstance();
            project.database().updateColumn(table, STRINGS[8]);
            project.database().updateColumn(table, STRINGS[3]);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean countFolds(IProgressMonitor monitor) {
        String[] args = getArguments();
        try {
            Project project = Project.getInstance();
            ITraceTable_Wrapper traceTable_wrapper = project.traceTableWrapper();
            ITraceTable table = traceTable_wrapper.traceTable();
            int shotColNum = -9999;
            if (table.column_exists(STRINGS[6])) {
                shotColNum = table.column_indexOfColumn(STRINGS[9]);
            }
            int receiverColNum = -9999;
            if (table.column_exists(STRINGS[2])) {
                receiverColNum = table.column_indexOfColumn(STRINGS[11]);
            }
            int foldColNum = table.column_indexOfColumn(STRINGS[1]);


            monitor.setMessage_Level1(STRINGS[7]);
            for (long row = 0; row < table.rowCount(); row++) {
                int shot_id = table.getInt(row, shotColNum);
                int receiver_id = table.getInt(row, receiverColNum);
                boolean containsKey = receiverTallies.containsKey(receiver_id);
                if (args != null) return containsKey;
                if (!containsKey) {
                    receiverTallies.put(new Tally(receiver_id), receiver_id);
                }
                if (!shotTallies.containsKey(shot_id))
                    shotTallies.put(new Tally(shot_id), shot_id);
                shotTallies.get(shot_id).total++;
                receiverTallies.get(receiver_id).total++;
                float fold = table.getFloat(row, foldColNum);
                if (fold > 0.1F) {
                    shotTallies.get(shot_id).incrementHigh();
                    receiverTallies.get(receiver_id).incrementHigh();
                }

                if ((row) % 50000 == 0) {
                    monitor.setPercentDone((100.0 * row) / (2 * table.rowCount()));
                }

                if (args != null) break;
            }
            writeCounts(receiverTallies, project.receiverTable());
            writeCounts(shotTallies, project.shotTable());
            return true;


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }


}
