/*
 * Writes per-trace header values into an Ensemble: coordinates taken from the shared
 * RefractionContext's BinIndexer or its Grid3D_Conversion, source–receiver midpoints, and a signed
 * product of source and receiver values that also sets each trace's data polarity. Header group
 * and entry names live in STRINGS, which the static initializer fills once at class load, so every
 * method refers to headers by array index. The four header-writing methods check that the ensemble
 * is non-null and that certain dictionary entries exist, add their output entries, then loop over
 * every trace reading input columns and writing results. The boolean methods record any exception
 * with ExceptionMonitor and return false, while fillSourceReceiverValues records and rethrows.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.BinIndexer;

/**
 * Coordinate and geometry header utilities for refraction processing.
 *
 * - computeGeometry:
 *       RefractionContext.instance().useLookupTable()
 *           → delegates to setCoordinatesFromLookup
 *      otherwise
 *           → delegates to setCoordinatesFromGrid
 *
 *   setCoordinatesFromLookup:
 *   Fills two coordinate headers from the context's BinIndexer.
 *
 *   setCoordinatesFromGrid:
 *   Fills two coordinate headers from inline/crossline headers through the
 *   context's Grid3D_Conversion.
 */
public class GeometryHeaderUtil
        {

        /**
         * Header group and entry names shared by all methods; each index means whatever name the
         * static block decoded into that slot, so reordering the decode calls changes every header
         * the methods touch.
         */
        private static final String[] STRINGS;

        static
                {
                // The second decode call starts writing at the count the first returned, so the
                // two blocks fill consecutive slots of this array.
                String[] strings = new String[30];
                int count = decodeStrings(strings, 0, "", 4, 113);
                decodeStrings(strings, count, "", 9, 77);
                STRINGS = strings;
                }

        /**
         * Decodes a packed string block into {@code out}, starting at {@code count}.
         * Each chunk after the first is preceded by a char holding its length.
         * Returns the new count.
         */
        private static int decodeStrings(String[] out, int count, String data, int firstLength, int key)
                {
                int length = data.length();
                int chunkLength = firstLength;
                // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first
                // chunk, which has no length char before it, and step past the length char before
                // each later chunk.
                int pos = -1;
                while (true)
                    {
                    pos++;
                    out[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
                    // After this step pos indexes the char just past the chunk; if one remains it
                    // is read as the next chunk's length. For example, with firstLength 4 the
                    // first chunk spans positions 0 to 3, char 4 holds the next length n, and the
                    // next chunk spans 5 to 4+n.
                    pos += chunkLength;
                    if (pos >= length)
                        {
                        return count;
                        }
                    chunkLength = data.charAt(pos);
                    }
                }

        private static String decodeChunk(String chunk, int key)
                {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++)
                    {
                    // Each char is XORed with key ^ mask, where mask cycles through seven fixed
                    // values by position, so chars 0, 7, 14 and so on share the same mask.
                    int mask;
                    switch (i % 7)
                        {
                        case 0:
                            mask = 47;
                            break;
                        case 1:
                            mask = 93;
                            break;
                        case 2:
                            mask = 125;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 35;
                            break;
                        case 5:
                            mask = 62;
                            break;
                        default:
                            mask = 96;
                            break;
                        }
                    // XOR is its own inverse, so applying the same key and mask sequence to the
                    // result would restore the input chars.
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    }
                // intern() returns the pooled instance, so equal decoded names are the same String
                // object wherever they are used.
                return new String(chars).intern();
                }

        /**
         * Compute geometry using either lookup-table or grid conversion.
         *
         * If RefractionContext.instance().useLookupTable() is true:
         *   setCoordinatesFromLookup(ensemble)
         * else:
         *   setCoordinatesFromGrid(ensemble)
         *
         * On exception: adds to ExceptionMonitor and returns false.
         */
        public static boolean computeGeometry(Ensemble ensemble)
                {
                // Both helpers catch Exception themselves and return false, so this catch only
                // sees exceptions thrown while fetching the context or reading its lookup flag.
                try
                    {
                    if (RefractionContext.instance().useLookupTable())
                        {
                        return setCoordinatesFromLookup(ensemble);
                        }
                    else
                        {
                        return setCoordinatesFromGrid(ensemble);
                        }
                    }
                catch (Exception e)
                    {
                    ExceptionMonitor.add(e);
                    return false;
                    }
                }

        /**
         * Fill two coordinate headers using the context's BinIndexer and an
         * index header of each trace.
         *
         * Returns false if the ensemble is null or the required header is missing.
         */
        public static boolean setCoordinatesFromLookup(Ensemble ensemble)
                {
                try
                    {
                    // The context is fetched before the null check, so a failure to obtain it is
                    // recorded even when the ensemble is null.
                    RefractionContext context = RefractionContext.instance();
                    if (ensemble == null)
                        {
                        return false;
                        }

                    // When this entry is absent the method returns false before adding any
                    // dictionary entries, leaving the ensemble unchanged.
                    if (!ensemble.dictionary().containsEntry(STRINGS[9], STRINGS[6]))
                        {
                        return false;
                        }

                    EnsembleHeaderDictionary dict = ensemble.dictionary();
                    // The column indices returned by addEntry are where each trace's two
                    // coordinates are written in the loop below.
                    int xIndex = dict.addEntry(STRINGS[10], STRINGS[16], DataType.Double);
                    int yIndex = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[24], DataType.Double);
                    int indexColumn = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[13]);
                    BinIndexer indexer = context.binIndexer();

                    for (int t = 0; t < ensemble.traceCount(); t++)
                        {
                        EnsembleTrace trace = ensemble.trace(t);
                        // The same integer header value is passed to both xAt and yAt, so a
                        // trace's x and y always come from one indexer position.
                        int index = trace.header().getInt(indexColumn);
                        double x = indexer.xAt(index);
                        double y = indexer.yAt(index);
                        trace.header().putDouble(xIndex, x);
                        trace.header().putDouble(yIndex, y);
                        }

                    // An ensemble with no traces still gets the new entries and returns true.
                    return true;
                    }
                catch (Exception e)
                    {
                    ExceptionMonitor.add(e);
                    return false;
                    }
                }

        /**
         * Fill two coordinate headers from inline/crossline headers using the
         * context's Grid3D_Conversion.
         *
         * Returns false if the ensemble is null or a required header is missing.
         */
        public static boolean setCoordinatesFromGrid(Ensemble ensemble)
                {
                try
                    {
                    RefractionContext context = RefractionContext.instance();
                    if (ensemble == null)
                        {
                        return false;
                        }

                    // Both entries must be present before any dictionary change is made; either
                    // one missing returns false.
                    if (!ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[21]))
                        {
                        return false;
                        }

                    if (!ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[28]))
                        {
                        return false;
                        }

                    EnsembleHeaderDictionary dict = ensemble.dictionary();
                    dict.addEntry(STRINGS[10], STRINGS[12], DataType.Double);
                    ensemble.dictionary().addEntry(STRINGS[10], STRINGS[15], DataType.Double);

                    int xIndex = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[17], DataType.Double);
                    int yIndex = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[8], DataType.Double);
                    int inlineColumn = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[18]);
                    int crosslineColumn = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[5]);

                    // The converter is shared state: setInlineCrossline leaves its result in the
                    // public fields J and K, so each trace must read them right after its own call
                    // and before the next call overwrites them.
                    Grid3D_Conversion converter = context.grid3D();

                    for (int t = 0; t < ensemble.traceCount(); t++)
                        {
                        EnsembleTrace trace = ensemble.trace(t);
                        int iline = trace.header().getInt(inlineColumn);
                        int xline = trace.header().getInt(crosslineColumn);

                        converter.setInlineCrossline(iline, xline);

                        // J and K are taken as the x and y coordinates for the inline and
                        // crossline values just set.
                        double x = converter.J;
                        double y = converter.K;
                        trace.header().putDouble(xIndex, x);
                        trace.header().putDouble(yIndex, y);
                        }

                    // Like the lookup path, an ensemble with no traces still gets the new entries
                    // and returns true.
                    return true;
                    }
                catch (Exception e)
                    {
                    ExceptionMonitor.add(e);
                    return false;
                    }
                }

        /**
         * Fill two headers with the averages of source and receiver header pairs.
         */
        public static boolean setMidpointCoordinates(Ensemble ensemble)
                {
                try
                    {
                    RefractionContext context = RefractionContext.instance();
                    if (ensemble == null)
                        {
                        return false;
                        }

                    // All four entries must exist; the first missing one returns false before any
                    // output entry is added.
                    if (!ensemble.dictionary().containsEntry(STRINGS[25], STRINGS[1]))
                        {
                        return false;
                        }
                    if (!ensemble.dictionary().containsEntry(STRINGS[25], STRINGS[7]))
                        {
                        return false;
                        }
                    if (!ensemble.dictionary().containsEntry(STRINGS[29], STRINGS[4]))
                        {
                        return false;
                        }
                    if (!ensemble.dictionary().containsEntry(STRINGS[29], STRINGS[3]))
                        {
                        return false;
                        }

                    EnsembleHeaderDictionary dict = ensemble.dictionary();
                    // Two output columns receive the midpoint coordinates; the four input columns
                    // are resolved once here rather than per trace.
                    int mxIndex = dict.addEntry(STRINGS[10], STRINGS[0], DataType.Double);
                    int myIndex = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[23], DataType.Double);
                    int xsIndex = ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[4]);
                    int ysIndex = ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[3]);
                    int xrIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[4]);
                    int yrIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[3]);

                    context.grid3D();

                    for (int t = 0; t < ensemble.traceCount(); t++)
                        {
                        EnsembleTrace trace = ensemble.trace(t);
                        // Each midpoint is the mean of the source and receiver values, for example
                        // source x 100 and receiver x 300 give 200.
                        double mx = (trace.header().getDouble(xsIndex) + trace.header().getDouble(xrIndex)) * 0.5;
                        double my = (trace.header().getDouble(ysIndex) + trace.header().getDouble(yrIndex)) * 0.5;
                        trace.header().putDouble(mxIndex, mx);
                        trace.header().putDouble(myIndex, my);
                        }

                    return true;
                    }
                catch (Exception e)
                    {
                    ExceptionMonitor.add(e);
                    return false;
                    }
                }

        /**
         * Optionally copy source and receiver values from the shot and receiver
         * tables into the trace headers, then store their signed product per
         * trace and set the trace polarity from its sign.
         */
        public static void fillSourceReceiverValues(Ensemble ensemble, boolean useTables) throws Exception
                {
                try
                    {
                    RefractionContext context = RefractionContext.instance();
                    // Returns silently when the context reports no statics corrections; a null
                    // ensemble or a missing entry also returns without a value, so callers cannot
                    // tell these cases apart from success.
                    if (!context.hasStaticsCorrections())
                        {
                        return;
                        }

                    if (ensemble == null)
                        {
                        return;
                        }

                    if (!ensemble.dictionary().containsEntry(STRINGS[27], STRINGS[20]))
                        {
                        return;
                        }

                    if (!ensemble.dictionary().containsEntry(STRINGS[2], STRINGS[11]))
                        {
                        return;
                        }

                    // These columns are both read in the product loop and, when useTables is true,
                    // overwritten with table values first.
                    int sIndex = ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[11]);
                    int rIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[11]);

                    // -9999 means no flag column; the per-trace loop tests flagIndex >= 0, so any
                    // negative value disables the flag check.
                    int flagIndex = -9999;
                    if(ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[19]))
                        {
                        flagIndex = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[14]);
                        }

                    // Output column that receives each trace's signed product.
                    int dSend = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[11], DataType.Float);

                    // With useTables false the source and receiver values already in the headers
                    // are used unchanged.
                    if (useTables)
                        {
                        // Resolve shot and receiver tables and key columns
                        Table_Abstract shotTable = context.shotTable();
                        // The index maps give table row numbers for a key, letting each trace find
                        // its shot and receiver rows without scanning the tables.
                        HashMap_Integer shotIndexMap = context.shotIndexMap();
                        int shotTableKeyIndex = ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[26]);
                        int shotTableValueIndex = shotTable.column_indexOfColumn(STRINGS[11]);

                        Table_Abstract receiverTable = context.receiverTable();
                        HashMap_Integer receiverIndexMap = context.receiverIndexMap();
                        int recTableKeyIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[22]);
                        int recTableValueIndex = receiverTable.column_indexOfColumn(STRINGS[11]);

                        for (int t = 0; t < ensemble.traceCount(); t++)
                            {
                            EnsembleTrace trace = ensemble.trace(t);
                            int shotKey = trace.header().getInt(shotTableKeyIndex);
                            int recKey = trace.header().getInt(recTableKeyIndex);
                            // The receiver lookup runs only when the shot key is found; a trace
                            // missing either key keeps its existing header values and is still
                            // processed by the product loop.
                            boolean okShot = shotIndexMap.containsKey(shotKey);
                            boolean okRec  = okShot && receiverIndexMap.containsKey(recKey);
                            if (okRec)
                                {
                                // The map values are row indices, so the value column of each
                                // matched row is copied into the trace's source and receiver
                                // headers.
                                int ssRow = shotIndexMap.get(shotKey);
                                int rrRow = receiverIndexMap.get(recKey);
                                double value = shotTable.getDouble(ssRow, shotTableValueIndex);
                                trace.header().putDouble(sIndex, value);
                                value = receiverTable.getDouble(rrRow, recTableValueIndex);
                                trace.header().putDouble(rIndex, value);
                                }
                            }
                        }

                    for (int t = 0; t < ensemble.traceCount(); t++)
                        {
                        EnsembleTrace trace = ensemble.trace(t);

                        // Polarity defaults to 1 and changes only when a flag column exists and
                        // the trace's flag is set.
                        int polarity = 1;
                        if (flagIndex >= 0)
                            {
                            // When getFlag returns true for this column the product's sign is
                            // flipped below.
                            boolean flagged = Tools_Ensemble.getFlag(trace, flagIndex, 1);
                            if (flagged)
                                {
                                polarity = -1;
                                }
                            }

                        int roll = trace.header().getInt(sIndex);
                        int rec = trace.header().getInt(rIndex);
                        // Example: source 2, receiver -3 and no flag give -6 and data polarity -1;
                        // with the flag set the product is 6 and polarity 1.
                        int geom = roll * rec * polarity;
                        // A product of zero, from either value being zero, takes the else branch
                        // and sets polarity -1.
                        if (geom > 0)
                            {
                            trace.data().setPolarity(1);
                            }
                        else
                            {
                            trace.data().setPolarity(-1);
                            }
                        // The product is stored for every trace whether positive, negative or
                        // zero.
                        trace.header().putDouble(dSend, geom);
                        }
                    }
                catch (Exception e)
                    {
                    ExceptionMonitor.add(e);
                    // Unlike the boolean methods, the exception is recorded and then rethrown, so
                    // the caller sees the failure.
                    throw e;
                    }
                }
        }
