/*
 * Copies elevation values from trace headers into the project's shot table and receiver table, as
 * a frame content window built on DelayTimeBase. Both apply methods take the same path. They walk
 * the traces held by ColumnMap and find each trace's table row through the project's shot or
 * receiver index map by its ensemble key. They then write the header elevation into the table's
 * elevation column, record each write with the status recorder, and tell the velocity volume that
 * shots or receivers are finished. Titles, header names and column names come from a static string
 * table filled once at class load.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.VNS.VelocityVolume;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;

/**
 *
 * <b>Description:</b> Copies elevations from the trace headers into the shot and receiver tables
 *
 */
public class ElevationUpdater extends DelayTimeBase implements FrameContent {

    /*
    =============================================================================
    member variables
     */
    private static final String[] strings;

    // Decodes the packed string table
    static {
        // Room for eleven entries. The getters and both apply methods read them by fixed index,
        // and together they use every index from 0 to 10, so the order must stay as it is.
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first segment length is this char's code. After each segment, the char that follows
        // it gives the next length, so the packed text mixes length chars with payload.
        char segmentLength = 'K';
        int position = -1;
        int key = 90;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each char is XORed with key XOR a mask picked by its position modulo 7, so the
                // mask pattern repeats every seven chars within a segment.
                switch (index % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned, so equal text shares one instance with other interned strings.
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // When the first packed text is used up, the loop resets with a second text, key and
            // first length. It stops once that second text is also used up.
            packed = "";
            packedLength = "".length();
            segmentLength = '\b';
            position = -1;
            key = 16;
            secondPart = true;
        }
        strings = decoded;
    }

    /*
    =============================================================================
    implementations
     */
    @Override
    public String getTitle() {
        return ElevationUpdater.strings[0];
    }

    @Override
    public String getShortName() {
        return ElevationUpdater.strings[6];
    }

    @Override
    public String getLabel() {
        return ElevationUpdater.strings[10];
    }

    @Override
    public boolean isAvailable() {
        // Always returns true; no project or trace state is checked here.
        return true;
    }

    /*
    =============================================================================
    constructors
     */
    /**
     *
     * Constructor
     */
    public ElevationUpdater() {
        super(4000);
    }

    /*
    =============================================================================
    public methods
     */
    @Override
    public void applyShotElevations() {
        // Fetched only for the null check inside the loop. If it is null, the method returns at
        // the first trace, before any table write and without calling finishShots.
        String[] strings = VnsModelPanel.getStrings();
        try {
            // With no traces nothing is written and the velocity volume is not finished.
            if (ColumnMap.traceCount() < 1) return;
            RefractionProject refractionProject = RefractionProject.getInstance();
            VelocityVolume velocityVolume = refractionProject.getVelocityVolume();
            if (velocityVolume == null) return;
            HashMap_Integers<VelocityVolume.VolumeEntry> shotValues = velocityVolume.shotValues;
            EnsembleHeaderDictionary headerDictionary = ColumnMap.dictionary();
            String[] strings2 = ElevationUpdater.strings;
            // The header entry index is looked up once from two names and reused for every trace.
            int elevationIndex = headerDictionary.getEntryIndex(strings2[8], strings2[9]);
            HashMap_Integer shotIndexMap = refractionProject.getShotIndexMap();
            Table_Abstract shotTable = refractionProject.shotTable();
            int elevationColumn = shotTable.column_indexOfColumn(strings2[2]);
            // traceCount is read again on each pass, so the loop bound follows whatever ColumnMap
            // reports at each step.
            for (int traceNumber = 0; traceNumber < ColumnMap.traceCount(); ++traceNumber) {
                EnsembleTrace trace = ColumnMap.trace(traceNumber);
                int tableIndex = shotIndexMap.get(trace.ensembleKey);
                double elevation = trace.header().getDouble(elevationIndex);
                if (strings == null) return;
                // Keeps only values strictly between -3000 and 3000. For example, 2999.5 is
                // written, while 3000.0 and -3000.0 are skipped. NaN fails both comparisons and is
                // skipped too.
                if (!(elevation > -3000.0 && elevation < 3000.0)) continue;
                // Traces that share an ensemble key write the same row, so the last accepted trace
                // for that key decides the stored value.
                shotTable.putDouble(tableIndex, elevationColumn, elevation);
                this.getStatusRecorder().record(strings2[1], strings2[2], trace.ensembleKey, elevation);
            }
            // Reached only when the whole loop completes; an exception inside the loop jumps to
            // the catch and skips this call.
            velocityVolume.finishShots();
        } catch (Exception exception) {
            // Failures go to ExceptionMonitor instead of being thrown, so callers see no error and
            // the table may be left partly updated.
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void applyReceiverElevations() {
        // Same early-return rule as in applyShotElevations: a null result stops the method at the
        // first trace, before any write and before finishReceivers.
        String[] strings = VnsModelPanel.getStrings();
        try {
            if (ColumnMap.traceCount() < 1) return;
            RefractionProject refractionProject = RefractionProject.getInstance();
            VelocityVolume velocityVolume = refractionProject.getVelocityVolume();
            if (velocityVolume == null) return;
            HashMap_Integers<VelocityVolume.VolumeEntry> receiverValues = velocityVolume.receiverValues;
            EnsembleHeaderDictionary headerDictionary = ColumnMap.dictionary();
            String[] strings2 = ElevationUpdater.strings;
            // Uses its own pair of header names, different from the shot method's, to find the
            // receiver elevation entry.
            int elevationIndex = headerDictionary.getEntryIndex(strings2[3], strings2[7]);
            HashMap_Integer receiverIndexMap = refractionProject.getReceiverIndexMap();
            Table_Abstract receiverTable = refractionProject.receiverTable();
            int elevationColumn = receiverTable.column_indexOfColumn(strings2[4]);
            for (int traceNumber = 0; traceNumber < ColumnMap.traceCount(); ++traceNumber) {
                EnsembleTrace trace = ColumnMap.trace(traceNumber);
                // The row comes from the receiver index map, but it is still keyed by the trace's
                // ensemble key, the same field the shot method uses.
                int tableIndex = receiverIndexMap.get(trace.ensembleKey);
                double elevation = trace.header().getDouble(elevationIndex);
                if (strings == null) return;
                // Same strict range as for shots: values at or beyond ±3000, and NaN, leave the
                // row unchanged.
                if (!(elevation > -3000.0 && elevation < 3000.0)) continue;
                receiverTable.putDouble(tableIndex, elevationColumn, elevation);
                // Records with a different first string from the shot method but the same second
                // string.
                this.getStatusRecorder().record(strings2[5], strings2[2], trace.ensembleKey, elevation);
            }
            // Called only after every trace has been processed without an exception.
            velocityVolume.finishReceivers();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }
}
