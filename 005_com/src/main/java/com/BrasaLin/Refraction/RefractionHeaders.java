/*
 * Fills trace headers of an ensemble with derived values: x and y coordinates taken either from a
 * bin grid or from an inline/crossline conversion, midpoints of source and receiver positions, and
 * a combined scaling factor that also sets trace polarity. All methods are static and read shared
 * settings and lookup structures from the RefractionContext singleton, so that context must
 * already hold the bin grid, grid conversion, tables and ID maps. Header entries are named by
 * pairs of strings from headerKeys, a table built once in the static initializer. The worker
 * methods check their required header entries first and return without changing anything when one
 * is missing, and every method records exceptions in ExceptionMonitor.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.BinGrid;

public class RefractionHeaders {
    private static final String[] headerKeys;

    // Decodes the header key table from two encoded blobs of length-prefixed segments

    static {
        String[] decoded = new String[30];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        int segmentLength = 9;
        int position = -1;
        int key = 98;
        boolean secondBlob = false;
        // Each pass decodes one segment: position is first advanced past the length character (or
        // from -1 to 0 at the start), the segment is decoded, and the character right after it
        // supplies the next segment's length.
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 18;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                // Each character is XORed with the blob's key combined with a mask chosen by the
                // character's position modulo 7, so the mask cycle restarts with every segment.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            // The loop ends only after the second blob is used up; the first time through, the
            // state is reset below so the second blob is read with its own key and starting
            // length.
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = 7;
            position = -1;
            key = 123;
            secondBlob = true;
        }
        headerKeys = decoded;
    }

    /**
     * Chooses the coordinate source from the context's bin-lookup setting and returns whatever the
     * chosen method returns, or false if reading the context throws.
     */
    public static boolean setCoordinates(Ensemble ensemble) {

        boolean result = false;

        try {

            boolean binLookup = RefractionContext.getInstance().isBinLookup();

            if (binLookup) {

                result = setCoordinatesFromLookup(ensemble);

            } else {

                result = setCoordinatesFromInlineCrossline(ensemble);

            }

        } catch (Exception e) {

            ExceptionMonitor.add(e);

            result = false;

        }

        return result;

    }

    /**
     * Writes x and y header values for every trace by looking up the trace's bin ID in the
     * context's BinGrid; returns false for a null ensemble or a missing required entry, and true
     * once all traces are written.
     */
    public static boolean setCoordinatesFromLookup(Ensemble ensemble) {

        boolean result = false;

        try {

            RefractionContext refractionContext = RefractionContext.getInstance();

            // Check ensemble

            if (ensemble == null) {

                return result;

            }

            // Check header keys

            if (!ensemble.dictionary().containsEntry(headerKeys[23], headerKeys[3])) {

                return result;

            }

            // Initialize the header keys of the x and y coordinates.

            int xIndex = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[12], DataType.Double);
            int yIndex = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[11], DataType.Double);

            // Header key whose value is used as the bin ID

            int qualityIndex = ensemble.dictionary().getEntryIndex(headerKeys[23], headerKeys[22]);

            BinGrid binGrid = refractionContext.getBinGrid();

            // Loop over traces in ensemble

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                // Get the trace

                EnsembleTrace trace = ensemble.trace(traceIndex);

                // Get the bin ID

                int binId = trace.header().getInt(qualityIndex);

                // An exception from any lookup ends the loop at that trace, so earlier traces keep
                // their new coordinates while the method returns false.
                double x = binGrid.getX(binId);
                double y = binGrid.getY(binId);

                trace.header().putDouble(xIndex, x);
                trace.header().putDouble(yIndex, y);

            }

            // Return true

            result = true;

        } catch (Exception e) {

            ExceptionMonitor.add(e);

            result = false;

        }

        return result;

    }

    /**
     * Converts each trace's inline and crossline numbers to x and y through the context's shared
     * Grid3D_Conversion; returns false for a null ensemble or when either required entry is
     * missing.
     */
    public static boolean setCoordinatesFromInlineCrossline(Ensemble ensemble) {

        boolean result = false;

        try {

            RefractionContext refractionContext = RefractionContext.getInstance();

            // Check ensemble

            if (ensemble == null) {

                return result;

            }

            // Check header keys

            if (!ensemble.dictionary().containsEntry(headerKeys[23], headerKeys[9])) {

                return result;

            }

            if (!ensemble.dictionary().containsEntry(headerKeys[23], headerKeys[0])) {

                return result;

            }

            // Add two further double header entries

            ensemble.dictionary().addEntry(headerKeys[23], headerKeys[5], DataType.Double);
            // These two entries are only registered in the dictionary here; this method never
            // writes values into them.
            ensemble.dictionary().addEntry(headerKeys[23], headerKeys[21], DataType.Double);

            // Initialize the header keys of the x and y coordinates.

            int xIndex = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[1], DataType.Double);
            int yIndex = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[27], DataType.Double);

            // Header keys of the inline and crossline

            int inlineIndex = ensemble.dictionary().getEntryIndex(headerKeys[23], headerKeys[7]);

            int crosslineIndex = ensemble.dictionary().getEntryIndex(headerKeys[23], headerKeys[18]);

            // Get the grid transformation

            Grid3D_Conversion gridTransformation = refractionContext.getGridConversion();

            // Loop over traces in ensemble

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                // Get the trace

                EnsembleTrace trace = ensemble.trace(traceIndex);

                // Get the inline and crossline

                int inline = trace.header().getInt(inlineIndex);
                int crossline = trace.header().getInt(crosslineIndex);

                // Compute the x,y-coordinates of this point

                gridTransformation.setInlineCrossline(inline, crossline);

                double x = gridTransformation.J;
                double y = gridTransformation.K;

                trace.header().putDouble(xIndex, x);
                trace.header().putDouble(yIndex, y);

            }

            // Return true

            result = true;

        } catch (Exception e) {

            ExceptionMonitor.add(e);

            result = false;

        }

        return result;

    }

    /**
     * Stores in each trace the midpoint of its source and receiver positions read from four double
     * header entries; for example, source x 100.0 and receiver x 300.0 give 0.5 * 400.0 = 200.0.
     * Returns false for a null ensemble or a missing required entry.
     */
    public static boolean setMidpointCoordinates(Ensemble ensemble) {

        boolean result = false;

        try {

            RefractionContext refractionContext = RefractionContext.getInstance();

            // Check ensemble

            if (ensemble == null) {

                return result;

            }

            // Check header keys

            if (!ensemble.dictionary().containsEntry(headerKeys[4], headerKeys[6])) {

                return result;

            }

            if (!ensemble.dictionary().containsEntry(headerKeys[14], headerKeys[2])) {

                return result;

            }

            if (!ensemble.dictionary().containsEntry(headerKeys[17], headerKeys[28])) {

                return result;

            }

            if (!ensemble.dictionary().containsEntry(headerKeys[24], headerKeys[29])) {

                return result;

            }

            // Initialize the header keys of the midpoint coordinates

            int xIndex = ensemble.dictionary().addEntry(headerKeys[10], headerKeys[20], DataType.Double);
            int yIndex = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[26], DataType.Double);

            // Initialize header keys

            int sourceXIndex = ensemble.dictionary().getEntryIndex(headerKeys[14], headerKeys[28]);
            int sourceYIndex = ensemble.dictionary().getEntryIndex(headerKeys[14], headerKeys[29]);
            int receiverXIndex = ensemble.dictionary().getEntryIndex(headerKeys[24], headerKeys[28]);
            int receiverYIndex = ensemble.dictionary().getEntryIndex(headerKeys[24], headerKeys[29]);

            refractionContext.getGridConversion();

            // Loop over traces in ensemble

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                // Get the trace

                EnsembleTrace trace = ensemble.trace(traceIndex);

                // Compute the midpoint

                double x = 0.5 * (trace.header().getDouble(sourceXIndex) + trace.header().getDouble(receiverXIndex));
                double y = 0.5 * (trace.header().getDouble(sourceYIndex) + trace.header().getDouble(receiverYIndex));

                trace.header().putDouble(xIndex, x);
                trace.header().putDouble(yIndex, y);

            }

            // Return true.

            result = true;

        } catch (Exception e) {

            ExceptionMonitor.add(e);

            result = false;

        }

        return result;

    }

    /**
     * Combines the source and receiver scalars into one factor per trace, optionally refreshing
     * the scalars from the shot and receiver tables first, and sets trace polarity from the
     * factor's sign. Unlike the other methods it rethrows after recording the exception, and it
     * returns silently when scaling is disabled, the ensemble is null or a required entry is
     * missing.
     */
    public static void applyScalingFactors(Ensemble ensemble, boolean lookup) throws Exception {
        try {
            int sourceScalar, receiverScalar;
            int receiverId;
            int sourceId;
            double sf;

            RefractionContext refractionContext = RefractionContext.getInstance();
            if (!refractionContext.isScalingEnabled())
                return;

            if (ensemble == null)
                return;

            // Check header keys

            if (!ensemble.dictionary().containsEntry(headerKeys[14], headerKeys[13])) {
                return;
            }

            if (!ensemble.dictionary().containsEntry(headerKeys[24], headerKeys[8])) {
                return;
            }

            // The source and receiver scalar indices in the header

            sourceScalar = ensemble.dictionary().getEntryIndex(headerKeys[14], headerKeys[8]);
            receiverScalar = ensemble.dictionary().getEntryIndex(headerKeys[24], headerKeys[8]);

            // Polarity reversal

            int polarityIndex = -9999;

            // polarityIndex stays at the negative sentinel -9999 unless this entry exists, and the
            // trace loop tests it with >= 0, so without the entry no trace has its sign flipped.
            if (ensemble.dictionary().containsEntry(headerKeys[23], headerKeys[19])) {

                polarityIndex = ensemble.dictionary().getEntryIndex(headerKeys[23], headerKeys[16]);

            }

            // The combined factor goes into a Float entry whose index, returned by addEntry, is
            // used in the final loop.
            int k = ensemble.dictionary().addEntry(headerKeys[23], headerKeys[8], DataType.Float);

            // With lookup set, each trace's shot and receiver IDs are mapped to table rows and the
            // table scalars are written into the header; the final loop then reads these updated
            // values.
            if (lookup) {

                Table_Abstract shotTable = refractionContext.shotTable();
                HashMap_Integer shotKeyId = refractionContext.getShotIdMap();
                int shotKeyColumn = ensemble.dictionary().getEntryIndex(headerKeys[14], headerKeys[15]);
                int shotScalarColumn = shotTable.column_indexOfColumn(headerKeys[8]);

                Table_Abstract receiverTable = refractionContext.receiverTable();
                HashMap_Integer receiverKeyId = refractionContext.getReceiverIdMap();
                int receiverKeyColumn = ensemble.dictionary().getEntryIndex(headerKeys[24], headerKeys[25]);
                int receiverScalarColumn = receiverTable.column_indexOfColumn(headerKeys[8]);

                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                    EnsembleTrace trace = ensemble.trace(traceIndex);

                    sourceId = trace.header().getInt(shotKeyColumn);
                    receiverId = trace.header().getInt(receiverKeyColumn);

                    // A trace whose shot or receiver ID is absent from its map is skipped here and
                    // keeps its existing header scalars, which the final loop still uses.
                    if (!shotKeyId.containsKey(sourceId)) {

                        continue;

                    }

                    if (!receiverKeyId.containsKey(receiverId)) {

                        continue;

                    }

                    int shotRow = shotKeyId.get(sourceId);
                    int receiverRow = receiverKeyId.get(receiverId);

                    sf = shotTable.getDouble(shotRow, shotScalarColumn);
                    trace.header().putDouble(sourceScalar, sf);

                    sf = receiverTable.getDouble(receiverRow, receiverScalarColumn);
                    trace.header().putDouble(receiverScalar, sf);

                }

            }

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                EnsembleTrace trace = ensemble.trace(traceIndex);

                // Polarity reversal change sign

                boolean signChange = false;

                if (polarityIndex >= 0) {

                    if (Tools_Ensemble.getFlag(trace, polarityIndex, 1)) {

                        signChange = true;

                    } else {

                        signChange = false;

                    }

                }

                // sourceId and receiverId are reused here to hold the two scalars, read as ints,
                // not IDs.
                sourceId = trace.header().getInt(sourceScalar);
                receiverId = trace.header().getInt(receiverScalar);

                // Example: scalars 2 and -3 give -6 and polarity -1; with the polarity flag set
                // the sign flips to 6 and polarity becomes 1.
                sf = sourceId * receiverId;

                if (signChange)
                    sf = -sf;

                // A zero factor, as when either scalar is zero, falls to the else branch and sets
                // polarity -1.
                if (sf > 0) {

                    trace.data().setPolarity(1);

                } else {

                    trace.data().setPolarity(-1);

                }

                trace.header().putDouble(k, sf);

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);

            throw e;
        }

    }

}
