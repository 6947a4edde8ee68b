/*
 * Writes a gain-adjusted delay time into the refraction shot or receiver table for each trace of
 * the current ensemble. Both apply methods take the same path: resolve the layer's column and two
 * trace header entries, find each trace's table row through the context's row map keyed by trace
 * id, then write a value and record it in the change tracker. Every key and header name comes from
 * the static lookupStrings array, which is filled once when the class loads. Exceptions are handed
 * to ExceptionMonitor, so a failing trace stops the rest of the loop without reaching the caller.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;

public class GainByDelayTime
        extends StringTable
        implements ApplicationPanel {

    /**
     * Fifteen entries filled by the static initializer; the key getters and both apply methods
     * read it by fixed index.
     */
    private static final String[] lookupStrings;

    @Override
    public String getOutputKey() {
        return lookupStrings[6];
    }

    @Override
    public String getInputKey() {
        return lookupStrings[14];
    }

    @Override
    public String getHeaderKey() {
        return lookupStrings[10];
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public GainByDelayTime() {
        super(1000);
    }

    /**
     * Shot side: header pairs at indexes 8/2 and 3/9, rows from the shot row map, values into the
     * shot table.
     */
    @Override
    public void applyShotGain() {
        // Read once before the loop; a non-null result makes the loop return at its first trace,
        // before any write.
        String[] flags = StringTable.controlFlags();

        try {
            // An empty ensemble returns here, before the context or dictionary are touched.
            if (ensemble.traceCount() < 1) {
                return;
            }

            final RefractionContext context = RefractionContext.getInstance();
            final String colName = Pecos.getColNameDT(layer);
            final EnsembleHeaderDictionary dictionary = ensemble.dictionary();

            String[] lookupStringsLocal = lookupStrings;
            @SuppressWarnings("unused")
            int elevationHeaderIndex = dictionary.getEntryIndex(
                    lookupStringsLocal[11],
                    lookupStringsLocal[4]);
            int offsetHeaderIndex = ensemble.dictionary().getEntryIndex(
                    lookupStringsLocal[8],
                    lookupStringsLocal[2]);
            int baseTimeHeaderIndex = ensemble.dictionary().getEntryIndex(
                    lookupStringsLocal[3],
                    lookupStringsLocal[9]);

            final HashMap_Integer map = context.shotRowMap();

            final Table_Abstract table = context.shotTable();
            // Scales the field's number by 0.01, so a field value of 50 gives a fraction of 0.5.
            final double gainPercentage = 0.01 * Tools_Widget.extractDouble(gainField, 50.0, 10.0, 100.0);

            // Resolved once per call from the layer's delay-time column name, then reused for
            // every row.
            final int column = table.column_indexOfColumn(colName);
            for (int i = 0; i < ensemble.traceCount(); i++) {
                final EnsembleTrace trace = ensemble.trace(i);
                // The row comes from the trace id, so a trace absent from the map cannot be placed
                // in the table.
                final int row = map.get(trace.traceId);

                final double tO = trace.header().getDouble(offsetHeaderIndex);
                final double bt = trace.header().getDouble(baseTimeHeaderIndex);

                if (flags != null) {
                    return;
                }

                // Bounds are strict, so offsets of exactly -300 or 300 are skipped. With bt = 120,
                // tO = 40 and fraction 0.5, 140 is written; with bt = 10, tO = -100 the sum is -40
                // and the clamp writes 0.
                if ((tO > -300) && (tO < 300)) {
                    // Only traces with an offset time inside (-300, 300) are used.
                    double gained = bt + gainPercentage * tO;

                    // don't allow negative times!
                    gained = Math.max(gained, 0);

                    table.putDouble(row, column, gained);
                    // Records the same value that went into the table, keyed by lookupStrings[3],
                    // the column name and the trace id.
                    getChangeTracker().recordValue(lookupStrings[3], colName, trace.traceId, gained);
                }
            }
        } catch (final Exception e) {
            // Traces already written keep their new values; the remaining traces are not
            // processed.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Receiver side: same formula, clamp and offset window, but with header pairs at indexes 0/7
     * and 12/1 and the receiver map and table.
     */
    @Override
    public void applyReceiverGain() {
        String[] flags = StringTable.controlFlags();

        try {
            if (ensemble.traceCount() < 1) {
                return;
            }

            final RefractionContext context = RefractionContext.getInstance();
            final String colName = Pecos.getColNameDT(layer);
            final EnsembleHeaderDictionary dictionary = ensemble.dictionary();

            String[] lookupStringsLocal = lookupStrings;
            @SuppressWarnings("unused")
            int elevationHeaderIndex = dictionary.getEntryIndex(
                    lookupStringsLocal[5],
                    lookupStringsLocal[13]);
            int offsetHeaderIndex = ensemble.dictionary().getEntryIndex(
                    lookupStringsLocal[0],
                    lookupStringsLocal[7]);
            int baseTimeHeaderIndex = ensemble.dictionary().getEntryIndex(
                    lookupStringsLocal[12],
                    lookupStringsLocal[1]);

            final double gainPercentage = 0.01 * Tools_Widget.extractDouble(gainField, 50.0, 10.0, 100.0);

            final HashMap_Integer map = context.receiverRowMap();

            final Table_Abstract table = context.receiverTable();

            final int column = table.column_indexOfColumn(colName);
            for (int i = 0; i < ensemble.traceCount(); i++) {
                final EnsembleTrace trace = ensemble.trace(i);
                final int row = map.get(trace.traceId);

                final double tO = trace.header().getDouble(offsetHeaderIndex);
                final double bt = trace.header().getDouble(baseTimeHeaderIndex);

                if (flags != null) {
                    return;
                }

                if ((tO > -300) && (tO < 300)) {
                    // Only traces with an offset time inside (-300, 300) are used.
                    double gained = bt + gainPercentage * tO;

                    // don't allow negative times!
                    gained = Math.max(gained, 0);

                    table.putDouble(row, column, gained);
                    // Unlike the shot side, this is keyed by lookupStrings[12].
                    getChangeTracker().recordValue(lookupStrings[12], colName, trace.traceId, gained);
                }
            }
        } catch (final Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    // Decodes the lookup strings.
    static {
        // Reads consecutive segments. The first segment's length is c's starting value, and each
        // later length is the character that follows the previous segment. Every character is
        // XORed with key ^ mask, and idx advances once per segment.
        String[] lookups = new String[15];
        int idx = 0;
        String encryptedString = "";
        int length = "".length();
        char c = 5;
        int offset = -1;

        decode:
        while (true) {
            int key = 82;
            offset++;
            // Increments offset past the length character, so that character is not part of the
            // segment.
            String ciphertext = encryptedString.substring(offset, offset + c);
            int mode = -1;

            while (true) {
                char[] modifiedChars = ciphertext.toCharArray();

                for (int i = 0; i < modifiedChars.length; i++) {
                    int mask;
                    // The mask depends on the character's position within the segment modulo 7, so
                    // the same character can change in different ways at different positions.
                    switch (i % 7) {
                        case 0:
                            mask = 44;
                            break;

                        case 1:
                            mask = 46;
                            break;

                        case 2:
                            mask = 11;
                            break;

                        case 3:
                            mask = 75;
                            break;

                        case 4:
                            mask = 60;
                            break;

                        case 5:
                            mask = 47;
                            break;

                        default:
                            mask = 49;
                            break;
                    }
                    modifiedChars[i] = (char) (modifiedChars[i] ^ (key ^ mask));
                }

                // Interned, so equal results share one instance with any matching literal.
                String decryptedString = new String(modifiedChars).intern();

                switch (mode) {
                    case 0:
                        lookups[idx++] = decryptedString;

                        // Second source exhausted: the array is published and both loops are left.
                        if ((offset += c) < length) {
                            c = encryptedString.charAt(offset);
                            break;
                        }
                        lookupStrings = lookups;
                        break decode;

                    default:
                        lookups[idx++] = decryptedString;

                        if ((offset += c) < length) {
                            c = encryptedString.charAt(offset);
                            continue decode;
                        }
                        // First source exhausted: switches to the second source, whose first
                        // segment length is 2, and then decodes it with key 26.
                        encryptedString = "";
                        length = "".length();
                        c = 2;
                        offset = -1;
                        break;
                }
                // Key 26 and mode 0 apply to every segment of the second source.
                key = 26;
                offset++;
                ciphertext = encryptedString.substring(offset, offset + c);
                mode = 0;
            }
        }
    }

}
