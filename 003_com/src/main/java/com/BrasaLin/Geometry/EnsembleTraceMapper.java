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

public class EnsembleTraceMapper {
    public Table_Abstract table;
    public int rowCounter = 1000;
    public int keyColumn;
    public int parentColumn;

    protected HashMap_Integers<Integer> rowsByKey = new HashMap_Integers();
    protected HashKey_Integer hashKey;
    protected HashMap_Integer keyToIndex;
    protected boolean simpleMode;
    protected HashMap_Integers<Integer> pairToValue;
    protected int nextValue;
    protected int[] targetColumns;
    protected int[] sourceIndexes;
    protected DataType[] targetTypes;
    public boolean forceCopy;
    private static final String[] lookupStrings;

    public EnsembleTraceMapper(Table_Abstract table, boolean simpleMode) {
        this.hashKey = new HashKey_Integer(1);
        this.keyToIndex = new HashMap_Integer();
        this.pairToValue = new HashMap_Integers();
        this.nextValue = 1;
        this.targetColumns = new int[60];
        this.sourceIndexes = new int[60];
        this.targetTypes = new DataType[60];
        this.forceCopy = false;

        try {
            this.simpleMode = simpleMode;
            this.table = table;
            keyColumn = this.table.column_append(lookupStrings[0], DataType.Int);
            parentColumn = this.table.column_append(lookupStrings[7], DataType.Int);
            return;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void addEnsemble(Ensemble ensemble) {
        int mode = SettingsStore.getMode();

        try {
            boolean hasRequiredChannel = false;
            EnsembleHeaderDictionary dict = ensemble.dictionary();

            int xChannelIndex = -9999;
            int yChannelIndex = -9999;
            if (simpleMode) {
                hasRequiredChannel = dict.containsEntry(lookupStrings[2], lookupStrings[7]);
                if (!hasRequiredChannel) {
                    return;
                }
            } else {
                xChannelIndex = dict.getEntryIndex(lookupStrings[7],lookupStrings[1]);
                yChannelIndex = dict.getEntryIndex(lookupStrings[7],lookupStrings[6]);
            }

            dict.getEntryIndex(lookupStrings[5],lookupStrings[4]);
            dict.getEntryIndex(lookupStrings[10],lookupStrings[8]);

            int parentKeyChannelIndex = -9999;
            if (ensemble.dictionary().containsEntry(lookupStrings[10], lookupStrings[11])) {
                parentKeyChannelIndex = ensemble.dictionary().getEntryIndex(lookupStrings[10],lookupStrings[9]);
            }

            int targetKeyChannelIndex = dict.addEntry(lookupStrings[7], lookupStrings[7], DataType.Int);
            int targetParentKeyChannelIndex = dict.addEntry(lookupStrings[7], lookupStrings[3], DataType.Int);
            int traceKeyChannelIndex = dict.addEntry(lookupStrings[10], lookupStrings[0], DataType.Int);

            if (targetColumns.length < dict.size()) {
                targetColumns = new int[dict.size() + 10];
                sourceIndexes = new int[dict.size() + 10];
                targetTypes = new DataType[dict.size() + 10];
            }

            int channelCounter = 0;
            int firstTraceIndex = 0;
            int i = 0;
            while (i < dict.size()) {
                EnsembleHeaderDictionary.Entry entry = dict.getEntry(i);
                boolean channelFilter = entry.group.equalsIgnoreCase(lookupStrings[7]);
                if (mode != 0) {
                    firstTraceIndex = channelFilter ? 1 : 0;
                    break;
                }
                if (channelFilter) {
                    sourceIndexes[channelCounter] = entry.index;
                    targetTypes[channelCounter] = entry.type;
                    targetColumns[channelCounter] = table.column_append(entry.name, entry.type);
                    ++channelCounter;
                }
                i++;
            }

            int targetTraceKey;
            int defaultParentTrace = 1;

            for (int traceIndex = firstTraceIndex; traceIndex < ensemble.traceCount(); ++traceIndex) {
                Column_Abstract header = ensemble.trace((traceIndex)).header();
                if (mode != 0) {
                    break;
                }

                int intpair;
                if (simpleMode) {
                    intpair = header.getInt(targetKeyChannelIndex);
                } else {
                    int xValue = header.getInt(xChannelIndex);
                    int yValue = header.getInt(yChannelIndex);
                    if (!pairToValue.containsKey(xValue, yValue)) {
                        intpair = nextValue;
                        pairToValue.put(new Integer(intpair), xValue, yValue);
                        ++nextValue;
                    } else {
                        intpair = pairToValue.get(xValue, yValue);
                    }
                    header.putInt(targetKeyChannelIndex, intpair);
                }

                int parentTraceKey = defaultParentTrace;
                if (parentKeyChannelIndex >= 0) {
                    parentTraceKey = header.getInt(parentKeyChannelIndex);
                }

                targetTraceKey = -9999;
                if ((!forceCopy) && (parentTraceKey != defaultParentTrace)) {
                    targetTraceKey = -9999;
                } else {
                    int resultIndex;
                    if (!rowsByKey.containsKey(intpair)) {
                        targetTraceKey = intpair;
                        resultIndex = table.row_increment();
                        for (int k = 0; k < channelCounter; ++k) {
                            if (targetTypes[k] != DataType.Int && (mode != 0 || targetTypes[k] != DataType.Short)) {
                                double doubleValue = header.getDouble(sourceIndexes[k]);
                                table.putDouble(resultIndex, targetColumns[k], doubleValue);
                            } else {
                                int intValue = header.getInt(sourceIndexes[k]);
                                table.putInt(resultIndex, targetColumns[k], intValue);
                            }
                        }

                        table.putInt(resultIndex, keyColumn, targetTraceKey);
                        table.putInt(resultIndex, parentColumn, intpair);
                        rowsByKey.put(new Integer(resultIndex), intpair);
                        ++rowCounter;
                    } else {
                        resultIndex = rowsByKey.get(intpair);
                        targetTraceKey = table.getInt(resultIndex, keyColumn);
                        header.putInt(traceKeyChannelIndex, targetTraceKey);
                    }
                }

                header.putInt(traceKeyChannelIndex, targetTraceKey);
                header.putInt(targetParentKeyChannelIndex, targetTraceKey);
                if (mode != 0) {
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    static {
        String[] decoded = new String[12];
        int count = decodeChunks("", '\u0005', 40, decoded, 0);
        decodeChunks("", '\u0005', 108, decoded, count);
        lookupStrings = decoded;
    }

    // The first chunk has the given length; every later chunk is preceded by a char holding its length.
    // Each char is unmasked with the seed and a key rotating over seven values.
    private static int decodeChunks(String encoded, int firstLength, int seed, String[] target, int count) {
        int chunkLength = firstLength;
        int offset = 0;
        while (true) {
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 55;
                }

                chars[idx] = (char) (chars[idx] ^ (seed ^ mask));
            }

            target[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(offset);
            offset++;
        }
    }
}
