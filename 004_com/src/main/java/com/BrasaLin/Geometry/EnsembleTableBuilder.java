/*
 * Builds a lookup table in a destination table with one row per distinct reference id found in an
 * ensemble's trace headers. The constructor adds two int columns for the parent and child values.
 * buildColumns first appends one table column for each header entry in a chosen group. It then
 * walks the traces: it gives each trace an id, adds a row the first time that id appears, and
 * writes the resulting parent value back into the trace header. Ids, rows and the next id persist
 * in fields, so repeated calls on the same instance reuse them, and SettingsManager's shared mode
 * decides whether the loops run.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Build a reference table to the ensemble headers
 * 
 */
public class EnsembleTableBuilder {

    /**
     * Destination table; the constructor appends the parent and child int columns to it, and every
     * row that is built lands here.
     */
    public Table_Abstract table;
    /**
     * Incremented once for each row buildColumns adds, starting from 1000; the row index itself
     * comes from row_increment instead.
     */
    public int rowCounter = 1000;
    public int parentColumn;
    public int childColumn;
    /**
     * Maps a reference id to the table row made for it, so each id gets at most one row across all
     * calls.
     */
    protected HashMap_Integers<Integer> rowByKey = new HashMap_Integers<Integer>(); // Row by Parent Key
    protected HashKey_Integer lookupKey = new HashKey_Integer(1);
    protected HashMap_Integer idByKey = new HashMap_Integer();
    /**
     * When true, ids are read from an existing header entry instead of being assigned from pairs
     * of coordinate values.
     */
    protected boolean forceRebuild;
    /**
     * Maps a pair of header values to its assigned id; with nextId starting at 1, traces whose
     * pairs are (10,20), (10,20) and (11,20) get ids 1, 1 and 2.
     */
    protected HashMap_Integers<Integer> idByPair = new HashMap_Integers<Integer>(); // Id by EnsembleKey &
    // ReferencedKey
    protected int nextId = 1;
    /**
     * These three arrays run in parallel: slot n holds a table column, the header entry it is read
     * from, and that entry's type. They start with 60 slots and are regrown in buildColumns.
     */
    protected int[] targetColumns = new int[60];
    protected int[] sourceEntries = new int[60];
    protected DataType[] targetTypes = new DataType[60];
    /**
     * When true, every trace may add a row, not only those whose designator header value is 1.
     */
    public boolean keepAll = false;

    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[12];
        int i = 0;
        String string = "";
        int length = "".length();
        // Length of the first chunk; each later chunk's length is read from the character that
        // follows the previous chunk.
        char heading = 9;
        int offset = -1;

        outer: while (true) {

            int shift = 44;
            offset++;

            String sub = string.substring(offset, offset + heading);
            int modeKey = -1;

            while (true) {

                int p = modeKey;

                char[] chars = sub.toCharArray();
                int charsLength = chars.length;

                int index = 0;
                while (true) {
                    if (charsLength <= index)
                        break;
                    char charTemp = chars[index];

                    int rows = 1;
                    switch (index % 7) {

                    case 0:
                        rows = 13;
                        break;

                    case 1:
                        rows = 28;
                        break;

                    case 2:
                        rows = 58;
                        break;

                    case 3:
                        rows = 59;
                        break;

                    case 4:
                        rows = 9;
                        break;

                    case 5:
                        rows = 73;
                        break;

                    default:
                        break;
                    }

                    // Each character's key mixes the pass key with a value that cycles every seven
                    // positions.
                    chars[index] = (char) (charTemp ^ (shift ^ rows));
                    index++;
                }
                String value = new String(chars).intern();

                switch (p) {

                default:

                    decoded[i++] = value;

                    if ((offset += heading) < length) {
                        heading = string.charAt(offset);
                        continue outer;
                    }

                    string = "";
                    length = "".length();
                    heading = 5;
                    offset = -1;

                    break;

                case 0:
                    decoded[i++] = value;

                    if ((offset += heading) < length) {
                        heading = string.charAt(offset);
                        break;
                    }
                    // The table is published only after the final chunk of the second pass has
                    // been stored.
                    strings = decoded;
                    break outer;
                }

                // later chunks are decoded with a different key
                shift = 27;
                offset++;
                sub = string.substring(offset, offset + heading);
                modeKey = 0;
            }
        }
    }

    /**
     * Initializes a new instance of the EnsembleTableBuilder class.
     */
    public EnsembleTableBuilder(Table_Abstract destination, boolean forceRebuild) {
        try {
            this.forceRebuild = forceRebuild;

            this.table = destination;

            // A failure here is reported to ExceptionMonitor rather than thrown, so any column
            // index not yet assigned stays at 0.
            this.parentColumn = table.column_append(strings[6], DataType.Int);
            this.childColumn = table.column_append(strings[7], DataType.Int);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Build the necessary columns and fill their rows from the trace headers
     * 
     * @param ensemble the ensemble whose trace headers are read and updated
     */
    public void buildColumns(Ensemble ensemble) {
        // The shared mode gates both loops below. At 0 they run in full; otherwise the column loop
        // stops at the first entry and the trace loop returns before any trace header is changed.
        int displayIn = SettingsManager.getMode();
        try {

            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            // -9999 marks a header index that was not looked up; only the id-assigning branch
            // reads these two.
            int ensembleX = -9999;
            int ensembleY = -9999;
            // With forceRebuild set, the method does nothing unless the dictionary already holds
            // the checked entry.
            if (forceRebuild) {
                if (!dictionary.containsEntry(strings[1], strings[7])) {
                    return;
                }
            } else {
                ensembleX = dictionary.getEntryIndex(strings[7], strings[3]);
                ensembleY = dictionary.getEntryIndex(strings[7], strings[4]);
            }
            dictionary.getEntryIndex(strings[2], strings[11]);
            dictionary.getEntryIndex(strings[10], strings[5]);
            int userDefined = -9999;
            // Without this entry the designator stays 1, so every trace is treated as selected.
            if (ensemble.dictionary().containsEntry(strings[10], strings[9])) {
                userDefined = ensemble.dictionary().getEntryIndex(strings[10], strings[0]);
            }
            // Indexes of the header entries that receive, for each trace, its reference id and the
            // parent value, which is written into two entries.
            int referenceIndexEntry = dictionary.addEntry(strings[7], strings[7], DataType.Int);

            int childIndexEntry = dictionary.addEntry(strings[7], strings[8], DataType.Int);

            int ensembleIndexEntry = dictionary.addEntry(strings[10], strings[6], DataType.Int);

            // Regrown arrays need not keep their old contents, because j restarts at 0 and refills
            // them on every call.
            if (targetColumns.length < dictionary.size()) {
                targetColumns = new int[dictionary.size() + 10];
                sourceEntries = new int[dictionary.size() + 10];
                targetTypes = new DataType[dictionary.size() + 10];
            }
            int j = 0;
            int k = displayIn;
            int ax = 0;
            int fx = 0;
            do {
                if (ax >= dictionary.size()) {
                    break;
                }
                EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(ax);
                // Only entries in this one group get table columns, and j counts how many were
                // added.
                boolean constantDepth = entry.group.equalsIgnoreCase(strings[7]);
                if (k != 0) {
                    fx = constantDepth ? 1 : 0;
                    break;
                }
                if (constantDepth) {

                    sourceEntries[j] = entry.index;
                    targetTypes[j] = entry.type;
                    targetColumns[j] = table.column_append(entry.name, entry.type);
                    j++;
                }
                ax++;
            } while (k == 0);

            do {
                if (fx >= ensemble.traceCount()) {
                    return;
                }
                Column_Abstract traceHeader = ensemble.trace(fx).header();

                int id = -9999;

                if (k != 0) {
                    return;
                }

                // The id is either taken from the stored entry or assigned once per distinct pair
                // of header values. It is then written back so later calls see the same id.
                if (forceRebuild) {
                    id = traceHeader.getInt(referenceIndexEntry);
                } else {
                    int keyX = traceHeader.getInt(ensembleX);
                    int keyY = traceHeader.getInt(ensembleY);
                    if (idByPair.containsKey(keyX, keyY)) {
                        id = idByPair.get(keyX, keyY);
                    } else {
                        id = nextId;
                        idByPair.put(new Integer(id), keyX, keyY);
                        nextId++;
                    }
                    traceHeader.putInt(referenceIndexEntry, id);
                }

                int designator = 1;
                // The designator decides whether this trace may add or read a row; a trace that is
                // not selected ends with -9999 in both target entries.
                if (userDefined >= 0) {
                    designator = traceHeader.getInt(userDefined);
                }

                int fxc1 = -9999;
                if (keepAll || designator == 1) {
                    // The first trace with a new id adds a row that copies the selected header
                    // values. Later traces with that id only read the parent value back from the
                    // stored row.
                    if (!rowByKey.containsKey(id)) {
                        // A new row's parent column holds the same id as its child column.
                        fxc1 = id;
                        int row = table.row_increment();
                        int fxc = 0;

                        while (true) {

                            if (fxc >= j) {
                                break;
                            }
                            DataType type = targetTypes[fxc];

                            // The test groups as (mode 0 and Int) or Short. In mode 0, Int and
                            // Short values are copied as ints and every other type is copied as a
                            // double.
                            if (k == 0 && (type == DataType.Int) || type == DataType.Short) {

                                int iTemp = traceHeader.getInt(sourceEntries[fxc]);
                                table.putInt(row, targetColumns[fxc], iTemp);

                            } else {

                                double dTemp = traceHeader.getDouble(sourceEntries[fxc]);
                                table.putDouble(row, targetColumns[fxc], dTemp);
                            }
                            fxc++;

                            if (k != 0) {
                                break;
                            }
                        }

                        table.putInt(row, parentColumn, fxc1);
                        table.putInt(row, childColumn, id);

                        // Recorded so the branch below can find this row for later traces that
                        // share the id.
                        rowByKey.put(new Integer(row), id);

                        rowCounter++;

                        if (k != 0) {
                            break;
                        }
                    } else {

                        int row = rowByKey.get(id);

                        fxc1 = table.getInt(row, parentColumn);
                        traceHeader.putInt(ensembleIndexEntry, fxc1);
                    }
                }
                // Written for every trace, so a trace that added no row still gets its id's parent
                // value, or -9999 when it is not selected.
                traceHeader.putInt(ensembleIndexEntry, fxc1);

                // The child entry receives the parent value, not the trace's own id.
                traceHeader.putInt(childIndexEntry, fxc1);
                fx++;
            } while (k == 0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
