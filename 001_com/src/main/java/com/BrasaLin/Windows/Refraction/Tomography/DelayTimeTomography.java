/*
 * Copies per-trace delay values from the headers of this holder's ensemble into the shared
 * refraction model's shot or receiver table, then has the tomography model recompute. Both apply
 * methods take the same path: load settings, stop if the ensemble is empty or no tomography model
 * exists, resolve a header entry and a table column once, then walk every trace, map its id to a
 * table row and write the value if it is in range. The compute call runs only after the whole loop
 * finishes. All labels, names and keys come from the string table built in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.Refraction.DelayTime.ComponentHolder;

public class DelayTimeTomography extends ComponentHolder implements ApplicationFrame2 {
    public DelayTimeTomography() {
        super(2000);
    }

    /**
     * The title, description and help key are fixed entries of the decoded string table, so
     * changing them means changing the table.
     */
    @Override
    public String getTitle() {
        return STRINGS[8];
    }

    @Override
    public String getDescription() {
        return STRINGS[0];
    }

    @Override
    public String getHelpKey() {
        return STRINGS[6];
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Writes shot delays. Control goes from the ensemble, through the shot index map, into the
     * shot table, and ends in TomographyModel.computeShots.
     */
    @Override
    public void applyDelayToShots() {
        // This call is outside the try block, so an exception thrown here reaches the caller
        // instead of ExceptionMonitor.
        String[] strings = TomographyComponent.loadSettings();
        try {
            // An empty ensemble writes nothing and skips the recompute.
            if (this.ensemble.traceCount() < 1) {
            } else {
                RefractionModel2 refractionModel2 = RefractionModel2.getInstance();
                TomographyModel tomographyModel = refractionModel2.getTomography();
                if (tomographyModel == null) {
                } else {
                    HashMap_Integers<TomographyModel.Entry> hashMap_Integers = tomographyModel.shotEntries;
                    // The header entry index and the table column are resolved once, before the
                    // loop, and reused for every trace.
                    int n = this.ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[2]);
                    HashMap_Integer hashMap_Integer = refractionModel2.getShotIndexMap();
                    Table_Abstract table_Abstract = refractionModel2.shotTable();
                    int n2 = table_Abstract.column_indexOfColumn(STRINGS[4]);
                    for (int i = 0; i < this.ensemble.traceCount(); ++i) {
                        EnsembleTrace ensembleTrace = this.ensemble.trace(i);
                        // The trace id selects the table row. For example, a trace whose id maps
                        // to 12 writes to row 12 of the shot table.
                        int n3 = hashMap_Integer.get(ensembleTrace.id);
                        double d = ensembleTrace.header().getDouble(n);
                        // Null settings end the method on the first trace, before any write, so
                        // computeShots is not reached either.
                        if (strings == null) {
                            return;
                        }
                        // The range is open at both ends: 2999.5 is written, while exactly 3000.0
                        // or -3000.0 is skipped. NaN fails both comparisons and is also skipped.
                        if (d > -3000.0 && d < 3000.0) {
                            table_Abstract.putDouble(n3, n2, d);
                            this.getLogger().record(STRINGS[7], STRINGS[9], ensembleTrace.id, d);
                        }
                    }
                    // The recompute runs only after all rows are written, so it sees every
                    // accepted value together.
                    tomographyModel.computeShots();
                }
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Mirrors applyDelayToShots, but uses the receiver entries, receiver index map, receiver table
     * and computeReceivers. The null-settings and range rules are the same.
     */
    @Override
    public void applyDelayToReceivers() {
        String[] strings = TomographyComponent.loadSettings();
        try {
            if (this.ensemble.traceCount() < 1) {
            } else {
                RefractionModel2 refractionModel2 = RefractionModel2.getInstance();
                TomographyModel tomographyModel = refractionModel2.getTomography();
                if (tomographyModel == null) {
                } else {
                    HashMap_Integers<TomographyModel.Entry> hashMap_Integers = tomographyModel.receiverEntries;
                    int n = this.ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[5]);
                    HashMap_Integer hashMap_Integer = refractionModel2.getReceiverIndexMap();
                    Table_Abstract table_Abstract = refractionModel2.receiverTable();
                    int n2 = table_Abstract.column_indexOfColumn(STRINGS[9]);
                    for (int i = 0; i < this.ensemble.traceCount(); ++i) {
                        EnsembleTrace ensembleTrace = this.ensemble.trace(i);
                        int n3 = hashMap_Integer.get(ensembleTrace.id);
                        double d = ensembleTrace.header().getDouble(n);
                        if (strings == null) {
                            return;
                        }
                        if (d > -3000.0 && d < 3000.0) {
                            table_Abstract.putDouble(n3, n2, d);
                            this.getLogger().record(STRINGS[3], STRINGS[9], ensembleTrace.id, d);
                        }
                    }
                    tomographyModel.computeReceivers();
                }
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    static {
        // Decodes the string table from two packed sources, each read in length-prefixed chunks.
        String[] strings = new String[11];
        // Counts the strings stored so far; it is also the next free slot in the table.
        int n = 0;
        String string = "";
        int string_Len = string.length();
        // The first chunk has a fixed length of 20. Each later length is read from the character
        // that follows the previous chunk.
        int CURRENT_OFFSET_AMOUNT = 20;
        // Starts at -1 because it is incremented before each read. After a chunk it points at the
        // length character, and the next increment steps past that character.
        int CURRENT_OFFSET_POINTER = -1;
        int STRINGMANIP_DECODE_KEY = 116;
        int DECODE_STATE_TRACKER = -1;
        while (true) {
            CURRENT_OFFSET_POINTER++;
            String CURRENT_SUBSTRING = string.substring(CURRENT_OFFSET_POINTER, CURRENT_OFFSET_POINTER + CURRENT_OFFSET_AMOUNT);
            char[] dataInput = CURRENT_SUBSTRING.toCharArray();
            int dataInputLen = dataInput.length;
            for (int loopIndex = 0; loopIndex < dataInputLen; loopIndex++) {
                // Each character is XORed with the current key combined with a mask that repeats
                // every 7 positions, so position 7 uses the same mask as position 0.
                dataInput[loopIndex] = (char) (dataInput[loopIndex] ^ (STRINGMANIP_DECODE_KEY ^ switch (loopIndex % 7) {
                    case 0 ->
                        80;
                    case 1 ->
                        88;
                    case 2 ->
                        8;
                    case 3 ->
                        99;
                    case 4 ->
                        62;
                    case 5 ->
                        13;
                    default ->
                        98;
                }));
            }
            // Interning makes equal strings share one instance.
            strings[n++] = new String(dataInput).intern();
            CURRENT_OFFSET_POINTER += CURRENT_OFFSET_AMOUNT;
            if (CURRENT_OFFSET_POINTER < string_Len) {
                CURRENT_OFFSET_AMOUNT = string.charAt(CURRENT_OFFSET_POINTER);
                continue;
            }
            // The tracker is -1 while the first source is read and 0 during the second, so the
            // loop ends once the second source is used up.
            if (DECODE_STATE_TRACKER == 0) {
                break;
            }
            // Switch over to the second source with its own key.
            string = "";
            string_Len = string.length();
            CURRENT_OFFSET_AMOUNT = 20;
            CURRENT_OFFSET_POINTER = -1;
            STRINGMANIP_DECODE_KEY = 77;
            DECODE_STATE_TRACKER = 0;
        }
        STRINGS = strings;
    }
    private static final String[] STRINGS;
}
