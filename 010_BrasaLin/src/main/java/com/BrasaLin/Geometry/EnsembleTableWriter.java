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

public class EnsembleTableWriter {

    public Table_Abstract table;
    public int recordCount;

    public int keyColumn;
    public int traceColumn;

    protected HashMap_Integers<Integer> rowByKey;

    protected HashKey_Integer keyHolder;
    protected HashMap_Integer lookupMap;

    protected boolean inlineMode;

    protected HashMap_Integers<Integer> idByPair;
    protected int nextId;

    protected int[] targetColumns;
    protected int[] sourceIndices;
    protected DataType[] sourceTypes;

    public boolean allTraces;

    public EnsembleTableWriter(Table_Abstract tableArg, boolean inline) {
        this.recordCount = 1000;
        this.rowByKey = new HashMap_Integers();
        this.keyHolder = new HashKey_Integer(1);
        this.lookupMap = new HashMap_Integer();
        this.idByPair = new HashMap_Integers();
        this.nextId = 1;
        this.targetColumns = new int[60];
        this.sourceIndices = new int[60];
        this.sourceTypes = new DataType[60];
        this.allTraces = false;
        try {
            this.inlineMode = inline;
            this.table = tableArg;
            this.keyColumn = this.table.column_append(keys[4], DataType.Int);
            this.traceColumn = this.table.column_append(keys[3], DataType.Int);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void appendEnsemble(Ensemble ensemble) {
        int j = BuildMode.current();
        try {
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            int simIdx = -9999;
            int runIdx = -9999;
            try {
                if (this.inlineMode) {
                    // Inline mode requires the id entry to be present already.
                    if (!dict.containsEntry(keys[1], keys[1])) {
                        return;
                    }
                } else {
                    simIdx = dict.getEntryIndex(keys[1], keys[7]);
                    runIdx = dict.getEntryIndex(keys[1], keys[0]);
                }
            } catch (Exception ex) {
                throw unwrap(ex);
            }
            String str = keys[6];
            String str2 = keys[9];
            dict.getEntryIndex(str, str2);
            str = keys[11];
            str2 = keys[2];
            dict.getEntryIndex(str, str2);
            int primIdx = -9999;
            str = keys[11];
            str2 = keys[5];
            if (ensemble.dictionary().containsEntry(str, str2)) {
                primIdx = ensemble.dictionary().getEntryIndex(keys[11], keys[8]);
            }
            String str3 = keys[1];
            str2 = keys[1];
            int idIdx = dict.addEntry(str3, str2, DataType.Int);
            str2 = keys[1];
            str = keys[10];
            int simIdIdx = dict.addEntry(str2, str, DataType.Int);
            str = keys[11];
            str2 = keys[10];
            int modelIdIdx = dict.addEntry(str, str2, DataType.Int);
            if (this.targetColumns.length < dict.size()) {
                this.targetColumns = new int[dict.size() + 10];
                this.sourceIndices = new int[dict.size() + 10];
                this.sourceTypes = new DataType[dict.size() + 10];
            }
            int count = 0;
            int n = 0;
            int i = 0;
            while (i < dict.size()) {
                EnsembleHeaderDictionary.Entry entry = dict.getEntry(i);
                str = entry.category;
                str2 = keys[1];
                boolean validSource = str.equalsIgnoreCase(str2);
                if (j != 0) {
                    // With the mode flag set, the first match decides the starting trace.
                    n = validSource ? 1 : 0;
                    break;
                }
                if (validSource) {
                    this.sourceIndices[count] = entry.index;
                    this.sourceTypes[count] = entry.type;
                    this.targetColumns[count] = this.table.column_append(entry.name, entry.type);
                    ++count;
                }
                ++i;
            }
            while (n < ensemble.traceCount()) {
                Column_Abstract headerArg = ensemble.trace(n).header();
                if (j != 0) {
                    return;
                }
                int entityId = -9999;
                if (this.inlineMode) {
                    entityId = headerArg.getInt(idIdx);
                } else {
                    int simValue = headerArg.getInt(simIdx);
                    int runValue = headerArg.getInt(runIdx);
                    if (this.idByPair.containsKey(simValue, runValue)) {
                        entityId = (Integer) this.idByPair.get(simValue, runValue);
                    } else {
                        entityId = this.nextId;
                        this.idByPair.put(new Integer(entityId), simValue, runValue);
                        ++this.nextId;
                    }
                    headerArg.putInt(idIdx, entityId);
                }
                int primValue = 1;
                if (primIdx >= 0) {
                    primValue = headerArg.getInt(primIdx);
                }
                int parentId = -9999;
                if (this.allTraces || primValue == 1) {
                    if (!this.rowByKey.containsKey(entityId)) {
                        parentId = entityId;
                        int newRow = this.table.row_increment();
                        int iw = 0;
                        while (iw < count) {
                            if (this.sourceTypes[iw] == DataType.Int || this.sourceTypes[iw] == DataType.Short) {
                                int intValue = headerArg.getInt(this.sourceIndices[iw]);
                                this.table.putInt(newRow, this.targetColumns[iw], intValue);
                            } else {
                                double dValue = headerArg.getDouble(this.sourceIndices[iw]);
                                this.table.putDouble(newRow, this.targetColumns[iw], dValue);
                            }
                            ++iw;
                        }
                        this.table.putInt(newRow, this.keyColumn, parentId);
                        this.table.putInt(newRow, this.traceColumn, entityId);
                        this.rowByKey.put(new Integer(newRow), entityId);
                        ++this.recordCount;
                    } else {
                        int rowFound = (Integer) this.rowByKey.get(entityId);
                        parentId = this.table.getInt(rowFound, this.keyColumn);
                        headerArg.putInt(modelIdIdx, parentId);
                    }
                }
                headerArg.putInt(modelIdIdx, parentId);
                headerArg.putInt(simIdIdx, parentId);
                ++n;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static Exception unwrap(Exception ex) {
        return ex;
    }

    private static final String[] keys;

    // Decodes the obfuscated key strings.
    static {
        String[] result = new String[12];
        int index = 0;
        String source = "";
        int sourceLength = "".length();
        char step = '\t';
        int pos = -1;
        label80:
        while (true) {
            int key = 79;
            pos++;
            String chunk = source.substring(pos, pos + step);
            int sw = -1;
            while (true) {
                int mode = sw;
                int unusedIndex = sw;
                char[] chars = chunk.toCharArray();
                int len = chars.length;
                char[] chars2 = chars;
                int key2 = key;
                int charIndex = 0;
                while (true) {
                    int len2 = len;
                    char[] chars3 = chars2;
                    int key3 = key2;
                    len = len2;
                    if (len2 <= charIndex) {
                        String decoded = new String(chars2).intern();
                        int shift = len;
                        switch (mode) {
                            case 0:
                                result[index++] = decoded;
                                if ((pos += step) < sourceLength) {
                                    step = source.charAt(pos);
                                    break;
                                }
                                keys = result;
                                break label80;
                            default:
                                result[index++] = decoded;
                                if ((pos += step) < sourceLength) {
                                    step = source.charAt(pos);
                                    continue label80;
                                }
                                source = "";
                                sourceLength = "".length();
                                step = '\u0005';
                                pos = -1;
                                break;
                        }
                        key = 110;
                        pos++;
                        chunk = source.substring(pos, pos + step);
                        sw = 0;
                        break;
                    }
                    char[] chars4 = chars2;
                    int shift2 = key2;
                    int idx = charIndex;
                    char ch = chars4[idx];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 85;
                            break;
                        case 4:
                            mask = 58;
                            break;
                        case 5:
                            mask = 110;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    chars4[idx] = (char) (ch ^ (shift2 ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
