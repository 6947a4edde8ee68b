/*
 * Holds a gather of traces in m_list. The first m_usedTraceCount entries are live, and any entries
 * past that count are spare trace objects that addTrace hands out again. Each trace's header row
 * is laid out by the EnsembleHeaderDictionary, so a column is found once with getEntryIndex and
 * then read or written by slot as double, int, long or bool. Filtering, decimation and kill
 * removal rearrange the list so that kept traces stay in order at the front and rejected ones move
 * past the used count, while sorting rewrites only a tail of the live range. Copy methods refill
 * another ensemble by clearing it, matching its dictionary and adding traces, and
 * readFromDatabaseBytes rebuilds this one from a big-endian byte layout.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;

import java.awt.Color;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A child ensemble, built by the three-argument constructor, shares its list and dictionary
 * objects with the caller and refuses addTrace, clearTraces and clearDictionary.
 */
public class Ensemble implements Serializable {
    /**
     * Must equal the first int of any buffer given to readFromDatabaseBytes, otherwise reading
     * stops with "Invalid magic".
     */
    public static final int Magic = 8899123;

    protected ParameterTree m_parameterTree = new ParameterTree();

    public ParameterTree parameterTree() {
        return m_parameterTree;
    }

    /**
     * Null is ignored, so m_parameterTree stays non-null and the cmp_ and copy methods use it
     * without checks.
     */
    public void setParameterTree(ParameterTree tree) {
        if (tree != null)
            m_parameterTree = tree;
    }

    /**
     * Records a two-dimensional CMP location: bin number, radius and world coordinates, with
     * CMP_Valid set. The three-dimensional keys are overwritten rather than left alone, so values
     * from an earlier cmp_SetThreeDim call don't survive. If any put fails, the error is logged
     * and the remaining keys are skipped.
     */
    public void cmp_SetTwoDim(double x, double y, int bin, int r) {
        try {
            m_parameterTree.bool_put("CMP_Valid", true);
            m_parameterTree.bool_put("CMP_TwoDim", true);

            m_parameterTree.bool_put("CMP_ThreeDim", false);
            m_parameterTree.int_put("CMP_Bin2D", bin);
            m_parameterTree.int_put("CMP_Inline", -999999);
            m_parameterTree.int_put("CMP_Crossline", -999999);

            m_parameterTree.int_put("CMP_Radius", r);
            m_parameterTree.double_put("CMP_WorldX", x);
            m_parameterTree.double_put("CMP_WorldY", y);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Three-dimensional counterpart of cmp_SetTwoDim. It stores inline i and crossline c, and
     * overwrites the 2D bin key with the same -999999 value that cmp_SetTwoDim writes into the
     * inline and crossline keys.
     */
    public void cmp_SetThreeDim(double x, double y, int i, int c, int r) {
        try {
            m_parameterTree.bool_put("CMP_Valid", true);
            m_parameterTree.bool_put("CMP_TwoDim", false);

            m_parameterTree.bool_put("CMP_ThreeDim", true);
            m_parameterTree.int_put("CMP_Bin2D", -999999);
            m_parameterTree.int_put("CMP_Inline", i);
            m_parameterTree.int_put("CMP_Crossline", c);

            m_parameterTree.int_put("CMP_Radius", r);
            m_parameterTree.double_put("CMP_WorldX", x);
            m_parameterTree.double_put("CMP_WorldY", y);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    //End of parameter tree

    protected ArrayList<EnsembleTrace> m_list = new ArrayList<>();
    /**
     * Number of live traces. m_list entries at or beyond this index are spares; trace() refuses
     * them, and both trace() and removeTrace reject any state where this count exceeds
     * m_list.size().
     */
    protected int m_usedTraceCount = 0;
    /**
     * The dictionary-taking constructors store the caller's object, not a copy, so an ensemble
     * built from another's dictionary sees the same entries; resetDictionary and
     * readFromDatabaseBytes replace it.
     */
    protected com.SoldeBex.Ensemble.EnsembleHeaderDictionary m_dictionary = new EnsembleHeaderDictionary();
    /**
     * Transient, so it is null after deserialization; pickPlotData recreates it on demand.
     */
    protected transient com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData m_fpbPlotData = null;
    /**
     * Set only by the three-argument constructor and cleared again by readFromDatabaseBytes.
     */
    protected boolean m_bChildEnsemble = false;

    /**
     * Cleared by every clearTraces call, even one that then fails on a child ensemble.
     */
    public boolean CrudePositionEstimateValid = false;
    public double CrudePositionEstimateX = 0;
    public double CrudePositionEstimateY = 0;
    public double CrudePositionEstimateDistance = 0;
    public double CrudePositionEstimateAzimuth = 0;

    public boolean ColorBackground = false;
    public Color BackColor = new Color(255, 255, 128);
    public String BackColorTable = "Receiver";
    public String BackColorColumn = "LineNumber";

    /**
     * Plain holder returned by predictedCoordinates; Valid starts false and ElementID at -9999
     * until a caller fills them in.
     */
    static public class PredictedCoordinates {
        public double CurrentX;
        public double ShiftX;
        public double CurrentY;
        public double ShiftY;

        public int ElementID = -9999;
        public boolean Valid = false;
    }

    protected PredictedCoordinates m_predictedCoordinates;

    /**
     * Created on first request, and the same object is returned afterwards, so callers edit it in
     * place.
     */
    public PredictedCoordinates predictedCoordinates() {
        if (m_predictedCoordinates == null)
            m_predictedCoordinates = new PredictedCoordinates();

        return m_predictedCoordinates;
    }

    public Ensemble() {
    }

    public Ensemble(EnsembleHeaderDictionary dict) {
        m_dictionary = dict;
    }

    /**
     * Every element of list counts as live. Because the list object is stored directly, filtering
     * or sorting this ensemble also reorders the caller's list.
     */
    public Ensemble(EnsembleHeaderDictionary dict, ArrayList<EnsembleTrace> list) {
        m_dictionary = dict;
        m_list = list;
        m_usedTraceCount = list.size();
        m_bChildEnsemble = true;
    }

    /**
     * Keeps live traces whose Trace.Azimuth value the selector accepts and moves the rest past the
     * used count, using the same backward remove-and-append scheme as filter. Without an Azimuth
     * column it does nothing.
     */
    public void filterAzimuth(AzimuthSelector as) {
        try {
            if (!m_dictionary.containsEntry("Trace", "Azimuth"))
                return;

            // Recorded so the final check can confirm that the remove-and-append steps neither
            // lost nor duplicated a trace object.
            int startListSize = m_list.size();

            int index = m_dictionary.getEntryIndex("Trace", "Azimuth");

            ArrayList<EnsembleTrace> deadList = new ArrayList<>();
            int numOkay = 0;

            // Walking from the top down means remove(n) only shifts entries above n, so the
            // indices still to be visited stay valid.
            for (int n = m_usedTraceCount - 1; n >= 0; n--) {
                EnsembleTrace trace = m_list.get(n);
                double az = m_list.get(n).header().getDouble(index);

                if (!as.accept(az)) {
                    deadList.add(trace);
                    m_list.remove(n);
                } else
                    ++numOkay;
            }

            m_usedTraceCount = numOkay;

            // Rejected traces go to the very end, after any existing spares, and become reusable
            // by addTrace; they are appended in the reverse of their original order.
            for (EnsembleTrace trace : deadList)
                m_list.add(trace);

            int endListSize = m_list.size();

            // A mismatch is only reported through ExceptionMonitor; the changes already made to
            // the list and the count are not undone.
            if (endListSize != startListSize)
                throw new Exception("endListSize != startListSize");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Keeps live traces whose value lies in the inclusive range [min, max] and moves the others
     * past the used count, with kept traces in their original relative order. Example: a used
     * count of 4 over [A,B,C,D,S], with B and D out of range, ends as [A,C,S,D,B] with a used
     * count of 2. A NaN value fails both comparisons and is kept; a missing column makes the call
     * a no-op.
     */
    public void filter(String table, String column, double min, double max) {
        try {
            if (!m_dictionary.containsEntry(table, column))
                return;

            int startListSize = m_list.size();

            int index = m_dictionary.getEntryIndex(table, column);

            ArrayList<EnsembleTrace> deadList = new ArrayList<>();
            int numOkay = 0;

            for (int n = m_usedTraceCount - 1; n >= 0; n--) {
                EnsembleTrace trace = m_list.get(n);
                double v = m_list.get(n).header().getDouble(index);

                if ((v < min) || (v > max)) {
                    deadList.add(trace);
                    m_list.remove(n);
                } else
                    ++numOkay;
            }

            m_usedTraceCount = numOkay;

            for (EnsembleTrace trace : deadList)
                m_list.add(trace);

            int endListSize = m_list.size();

            if (endListSize != startListSize)
                throw new Exception("endListSize != startListSize");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Opposite of filter: removes traces strictly inside (min, max), so values equal to either
     * bound, and NaN values, are kept. With min -10 and max 10, a value of 10 stays and 9.5 is
     * removed.
     */
    public void filter_inside(String table, String column, double min, double max) {
        try {
            if (!m_dictionary.containsEntry(table, column))
                return;

            int startListSize = m_list.size();

            int index = m_dictionary.getEntryIndex(table, column);

            ArrayList<EnsembleTrace> deadList = new ArrayList<>();
            int numOkay = 0;

            for (int n = m_usedTraceCount - 1; n >= 0; n--) {
                EnsembleTrace trace = m_list.get(n);
                double v = m_list.get(n).header().getDouble(index);

                if ((v > min) && (v < max)) {
                    deadList.add(trace);
                    m_list.remove(n);
                } else
                    ++numOkay;
            }

            m_usedTraceCount = numOkay;

            for (EnsembleTrace trace : deadList)
                m_list.add(trace);

            int endListSize = m_list.size();

            if (endListSize != startListSize)
                throw new Exception("endListSize != startListSize");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Runs filter_inside four times, so a trace is removed if any of its shot or receiver Easting
     * or Northing values lies strictly between -10 and 10. Each pass sees only the traces the
     * previous pass kept, and a missing column skips just that pass.
     */
    public void removeSmallCoordTraces(double max) {
        try {
            filter_inside("Shot", "Easting", -10, 10);
            filter_inside("Shot", "Northing", -10, 10);

            filter_inside("Receiver", "Easting", -10, 10);
            filter_inside("Receiver", "Northing", -10, 10);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Keeps every decimation-th live trace, counting back from the last one, and moves the kept
     * traces to the front in ascending order; all other trace objects become spares after them.
     * Example: 7 live traces with decimation 3 keep t6, t3 and t0, giving [t0, t3, t6, ...] and a
     * used count of 3. A decimation of 1 or less, above 10000, or an empty ensemble changes
     * nothing.
     */
    public void decimate(int decimation) {
        try {
            if (decimation <= 1)
                return;

            if (decimation > 10000)
                return;

            if (m_usedTraceCount < 1)
                return;

            ArrayList<EnsembleTrace> decList = new ArrayList<>();

            // Removing from the top down leaves lower indices in place, so n still addresses the
            // intended original trace at each step.
            for (int n = m_usedTraceCount - 1; n >= 0; n -= decimation) {
                EnsembleTrace trace = m_list.remove(n);
                decList.add(trace);
            }

            // decList was built highest index first; inserting each trace at index 0 turns that
            // back into ascending order.
            for (EnsembleTrace trace : decList)
                m_list.add(0, trace);

            m_usedTraceCount = decList.size();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Splits the live traces into consecutive chunks of decimation traces and keeps one per chunk:
     * the one whose receiver key (line, point, index) has the smallest count in fold_map. A
     * receiver missing from the map counts as zero. The chosen receiver's count is raised by one,
     * so the caller's map is updated and a later call with the same map sees the receivers already
     * chosen. Line and point index fall back to the supplied defaults when those columns are
     * absent.
     */
    public void decimate_using_receiver_counts(int decimation,
                                               HashMap_Integers<Integer> fold_map,
                                               int defaultLineNumber, int defaultPointIndex) {
        try {
            if (decimation <= 1)
                return;

            if (decimation > 10000)
                return;

            if (m_usedTraceCount < 1)
                return;

            int headerIndex_Point = m_dictionary.getEntryIndex("Receiver", "PointNumber");
            int headerIndex_Line = -9999;
            int headerIndex_Index = -9999;
            if (m_dictionary.containsEntry("Receiver", "LineNumber"))
                headerIndex_Line = m_dictionary.getEntryIndex("Receiver", "LineNumber");
            if (m_dictionary.containsEntry("Receiver", "PointIndex"))
                headerIndex_Index = m_dictionary.getEntryIndex("Receiver", "PointIndex");

            // One more than the number of full chunks, so a partial last chunk is covered; a chunk
            // past the end has start >= end and selects nothing. Example: 10 live traces with
            // decimation 4 give 3, so chunks 3, 2, 1 and 0 are visited, covering no traces, then
            // traces 8-9, 4-7 and 0-3.
            int num_chunks_to_check = 1 + m_usedTraceCount / decimation;

            ArrayList<EnsembleTrace> decList = new ArrayList<>();

            // from each chunk keep the trace whose receiver has the lowest fold so far
            for (int chunk = num_chunks_to_check; chunk >= 0; chunk--) {
                // Chunks are visited from the highest start downward. Removing the chosen trace
                // and decrementing the used count therefore only disturbs indices at or above
                // start, which belong to chunks already handled.
                int start = chunk * decimation;
                int end = Math.min(start + decimation, m_usedTraceCount);

                int min_fold = 10000000;
                int min_fold_line = start;
                int min_fold_point = start;
                int min_fold_index = start;
                int min_fold_n = start;
                boolean min_fold_found = false;

                for (int n = start; n < end; n++) {
                    EnsembleTrace trace = trace(n);
                    Column_Abstract header = trace.header();

                    int line = defaultLineNumber;
                    int index = defaultPointIndex;
                    int point = header.getInt(headerIndex_Point);
                    if (headerIndex_Line >= 0) line = header.getInt(headerIndex_Line);
                    if (headerIndex_Index >= 0) index = header.getInt(headerIndex_Index);

                    min_fold_found = true;

                    // An unseen receiver sets the minimum to zero unconditionally, so within a
                    // chunk the last unseen receiver wins, and a seen receiver can only replace it
                    // with a negative count.
                    if (fold_map.containsKey(line, point, index)) {
                        int fold = fold_map.get(line, point, index);
                        if (fold < min_fold) {
                            min_fold = fold;
                            min_fold_n = n;
                            min_fold_line = line;
                            min_fold_point = point;
                            min_fold_index = index;
                        }
                    } else {
                        min_fold = 0;
                        min_fold_n = n;
                        min_fold_line = line;
                        min_fold_point = point;
                        min_fold_index = index;
                    }
                }
                // The flag is true whenever the chunk held at least one trace, so every non-empty
                // chunk gives up exactly one trace.
                if (min_fold_found) {
                    EnsembleTrace trace = m_list.remove(min_fold_n);
                    m_usedTraceCount--;
                    decList.add(trace);

                    if (fold_map.containsKey(min_fold_line, min_fold_point, min_fold_index)) {
                        int fold = fold_map.get(min_fold_line, min_fold_point, min_fold_index);
                        fold_map.put(new Integer(fold + 1), min_fold_line, min_fold_point, min_fold_index);
                    } else {
                        fold_map.put(new Integer(1), min_fold_line, min_fold_point, min_fold_index);
                    }
                }
            }

            // The kept traces were collected highest chunk first; inserting each at the front
            // restores ascending order, and the traces left behind become spares after them.
            for (EnsembleTrace trace : decList)
                m_list.add(0, trace);

            m_usedTraceCount = decList.size();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Writes killed[n] into the Trace.Killed header of live trace n. The loop starts at the
     * highest index, so an array shorter than the used count fails on its first access before any
     * header is written; the exception is only logged.
     */
    public void setKilledFlag(boolean[] killed) {
        try {
            int index = m_dictionary.getEntryIndex("Trace", "Killed");

            for (int n = m_usedTraceCount - 1; n >= 0; n--) {
                EnsembleTrace trace = m_list.get(n);

                trace.header().putBool(index, killed[n]);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Uses the same backward remove-and-append scheme as filter, rejecting traces whose
     * Trace.Killed header reads true. It does nothing when the column is absent.
     */
    public void removeKilledTraces() {
        try {
            if (!m_dictionary.containsEntry("Trace", "Killed"))
                return;

            int startListSize = m_list.size();

            int index = m_dictionary.getEntryIndex("Trace", "Killed");

            ArrayList<EnsembleTrace> deadList = new ArrayList<>();
            int numOkay = 0;

            for (int n = m_usedTraceCount - 1; n >= 0; n--) {
                EnsembleTrace trace = m_list.get(n);
                boolean killed = trace.header().getBool(index);
                m_list.get(n).header().getDouble(index);

                if (killed) {
                    deadList.add(trace);
                    m_list.remove(n);
                } else
                    ++numOkay;
            }

            m_usedTraceCount = numOkay;

            for (EnsembleTrace trace : deadList)
                m_list.add(trace);

            int endListSize = m_list.size();

            if (endListSize != startListSize)
                throw new Exception("endListSize != startListSize");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Side outputs of getNearestTrace_Pixel; -9999 means no trace was found or the ID columns are
     * missing.
     */
    public int NearestShotID = -9999;
    public int NearestReceiverID = -9999;

    /**
     * Finds the visible live trace whose PixelX is closest to pixel, within 299 pixels. The strict
     * comparison sends ties to the lower index: for pixel 100, with trace 0 at 105 and trace 1 at
     * 95, trace 0 is returned. Both ID fields are reset first, so a null result never leaves IDs
     * from a previous call.
     */
    public EnsembleTrace getNearestTrace_Pixel(int pixel) {
        try {
            NearestReceiverID = -9999;
            NearestShotID = -9999;

            int minDist = 300;
            int nearest = -9999;

            for (int n = 0; n < m_usedTraceCount; n++) {
                if (trace(n).PlotData.Visible) {
                    int dist = Math.abs(trace(n).PlotData.PixelX - pixel);

                    if (dist < minDist) {
                        nearest = n;
                        minDist = dist;
                    }
                }
            }

            if (nearest < 0)
                return null;

            EnsembleTrace trace = trace(nearest);
            // The IDs are filled only when both columns exist; otherwise the trace is still
            // returned, with the IDs left at -9999.
            if (dictionary().containsEntry("Shot", "ShotID") &&
                    dictionary().containsEntry("Receiver", "ReceiverID")) {
                int indexShotID = dictionary().getEntryIndex("Shot", "ShotID");
                int indexReceiverID = dictionary().getEntryIndex("Receiver", "ReceiverID");

                NearestReceiverID = trace.header().getInt(indexReceiverID);
                NearestShotID = trace.header().getInt(indexShotID);
            }

            return trace(nearest);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Clears the DC-bias, pure-DC, noise and removed flags and re-accepts azimuth, on live traces
     * only. Spare traces keep their flags until addTrace reuses and resets them.
     */
    public void resetAllKillFlags() {
        try {
            killDcBiasFlags();
            killNoiseFlags();
            resetRemoveFlags();
            resetAzimuthFlag();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Unlike the flag resets, this walks the whole of m_list, spare traces included.
     */
    public void resetStartTimes() {
        try {
            for (EnsembleTrace trace : m_list)
                trace.data().resetFirstSampleCoord();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void resetAzimuthFlag() {
        try {
            for (int n = 0; n < m_usedTraceCount; n++)
                trace(n).AzimuthAccepted = true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void resetRemoveFlags() {
        try {
            for (int n = 0; n < m_usedTraceCount; n++)
                trace(n).Removed = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void killDcBiasFlags() {
        try {
            for (int n = 0; n < m_usedTraceCount; n++) {
                trace(n).DC_Biased = false;
                trace(n).PureDC = false;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void killNoiseFlags() {
        try {
            for (int n = 0; n < m_usedTraceCount; n++)
                trace(n).TooNoisy = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void setSelectedFlag(boolean flag) {
        try {
            for (int n = 0; n < m_usedTraceCount; n++)
                trace(n).SelectedFlag = flag;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Widens range to cover each live trace that has data, from its shifted first-sample time to
     * that time plus sample count times interval. Example: a start of 0.1 with 500 samples at
     * 0.002 expands the range to include 0.1 and 1.1. Traces without data are skipped, so range is
     * untouched when no trace has data.
     */
    public void expandTimeRange(Range_Double range) {
        try {
            for (int n = 0; n < m_usedTraceCount; n++) {
                EnsembleTrace trace = trace(n);

                if (trace.hasData()) {
                    double t1 = trace.data().getFirstSampleCoord_WithShifts();
                    double t2 = t1 + (trace.data().length() * trace.data().getSampleInterval());
                    range.expandRange(t1);
                    range.expandRange(t2);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Swaps only the reference and leaves trace headers alone, so header slots keep their old
     * layout until the caller rewrites them.
     */
    protected void resetDictionary(EnsembleHeaderDictionary dict) {
        m_dictionary = dict;
    }

    /**
     * Builds a new non-child ensemble and fills it through copyToOtherEnsemble with one copy of
     * each live trace. It returns null instead of throwing when the copy fails.
     */
    @Override
    public Ensemble clone() {
        try {
            Ensemble e = new Ensemble();

            copyToOtherEnsemble(e);

            return e;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Single-copy form of the duplicating overload; errors are logged here as well as in the
     * overload, then rethrown.
     */
    public void copyToOtherEnsemble(Ensemble otherEnsemble) throws Exception {
        try {
            copyToOtherEnsemble(otherEnsemble, 1);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Writes dDefaultValue into every header slot this ensemble's dictionary defines; slots beyond
     * the dictionary size are not touched.
     */
    public void setAllHeadersToDefaultValue(
            EnsembleTrace trace,
            double dDefaultValue) throws Exception {
        Column_Abstract thisHeader = trace.header();
        int numHeaders = m_dictionary.size();
        for (int h = 0; h < numHeaders; h++) {
            thisHeader.putDouble(h, dDefaultValue);
        }
    }

    /**
     * Copies the azimuth, removed, DC-bias, noise and kill flags and every header value by slot
     * position. The other trace's header must use this dictionary's column order for the values to
     * land in the right columns.
     */
    public void copyHeadersToOtherEnsemble(EnsembleTrace thisTrace, EnsembleTrace otherTrace)
            throws Exception {
        otherTrace.AzimuthAccepted = thisTrace.AzimuthAccepted;
        otherTrace.Removed = thisTrace.Removed;
        otherTrace.DC_Biased = thisTrace.DC_Biased;
        otherTrace.TooNoisy = thisTrace.TooNoisy;
        otherTrace.ShotKilled = thisTrace.ShotKilled;
        otherTrace.ReceiverKilled = thisTrace.ReceiverKilled;
        otherTrace.TraceKilled = thisTrace.TraceKilled;

        Column_Abstract thisHeader = thisTrace.header();
        Column_Abstract otherHeader = otherTrace.header();
        int numHeaders = m_dictionary.size();
        for (int h = 0; h < numHeaders; h++) {
            double v = thisHeader.getDouble(h);
            otherHeader.putDouble(h, v);
        }
    }

    /**
     * Leaves the other ensemble's dictionary alone when its leading entries match this
     * dictionary's table and column names in the same positions; otherwise replaces it with an
     * exact copy of this one. Example: this [Shot.Easting, Shot.Northing] against other
     * [Shot.Easting, Shot.Northing, Trace.Azimuth] is left alone, while the same two entries in
     * swapped order cause replacement. Data types are not compared, and replacement does not
     * rewrite the other ensemble's headers.
     */
    public void mergeDictionaryIntoOtherEnsemble(
            Ensemble otherEnsemble) throws Exception {
        try {
            int nThisDictionarySize = m_dictionary.size();
            int nOtherDictionarySize = otherEnsemble.m_dictionary.size();
            if (nOtherDictionarySize >= nThisDictionarySize) {
                boolean bOtherDictionaryContainsAllEntries = true;
                for (int i = 0; i < nThisDictionarySize; i++) {
                    EnsembleHeaderDictionary.Entry thisEntry = m_dictionary.getEntry(i);
                    EnsembleHeaderDictionary.Entry otherEntry = otherEnsemble.m_dictionary.getEntry(i);
                    if (!thisEntry.Table.equals(otherEntry.Table))
                        bOtherDictionaryContainsAllEntries = false;
                    if (!thisEntry.Column.equals(otherEntry.Column))
                        bOtherDictionaryContainsAllEntries = false;
                }
                if (bOtherDictionaryContainsAllEntries) {
                    // Destination already contains all of this Ensemble's dictionary entries
                    return;
                }
            }

            otherEnsemble.resetDictionary(m_dictionary.createExactCopy());
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Replaces the other ensemble's contents with numDupTraces consecutive copies of each live
     * trace, after clamping numDupTraces to 1..51. Example: three live traces with numDupTraces 2
     * give t0, t0, t1, t1, t2, t2. The parameter tree is copied exactly, and the dictionary is
     * copied only when compare reports a difference.
     */
    public void copyToOtherEnsemble(Ensemble otherEnsemble, int numDupTraces) throws Exception {
        try {
            numDupTraces = Math.max(numDupTraces, 1);
            numDupTraces = Math.min(numDupTraces, 51);

            otherEnsemble.setParameterTree(m_parameterTree.createExactCopy());
            // Passing false keeps the other ensemble's trace objects as spares, so addTrace below
            // reuses them before allocating. On a child ensemble this throws, and the copy stops
            // with the parameter tree already replaced.
            otherEnsemble.clearTraces(false);

            if (!m_dictionary.compare(otherEnsemble.dictionary()))
                otherEnsemble.resetDictionary(m_dictionary.createExactCopy());

            // Header values are copied by slot up to this dictionary's size, which relies on the
            // other dictionary now matching this one.
            int numHeaders = m_dictionary.size();
            for (int n = 0; n < m_usedTraceCount; n++) {
                EnsembleTrace trace = trace(n);

                for (int nd = 0; nd < numDupTraces; nd++) {
                    EnsembleTrace otherTrace = otherEnsemble.addTrace();

                    otherTrace.AzimuthAccepted = trace.AzimuthAccepted;
                    otherTrace.Removed = trace.Removed;
                    otherTrace.DC_Biased = trace.DC_Biased;
                    otherTrace.TooNoisy = trace.TooNoisy;
                    otherTrace.ShotKilled = trace.ShotKilled;
                    otherTrace.ReceiverKilled = trace.ReceiverKilled;
                    otherTrace.TraceKilled = trace.TraceKilled;

                    Column_Abstract header = trace.header();
                    Column_Abstract otherHeader = otherTrace.header();
                    for (int h = 0; h < numHeaders; h++) {
                        double v = header.getDouble(h);
                        otherHeader.putDouble(h, v);
                    }

                    FloatArrayWrapper data = trace.data();
                    FloatArrayWrapper otherData = otherTrace.data();

                    data.copyToFloatArrayWrapper(otherData);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Copies only the live traces whose two integer header values lie inside their inclusive
     * ranges; with min1 100 and max1 200, values 100 and 200 pass and 201 is skipped. If either
     * column is missing, it falls back to an unfiltered single copy. Each kept trace is copied
     * once, with the same flag and header-by-slot rules as copyToOtherEnsemble.
     */
    public void copyToOtherEnsemble_IntLimits(Ensemble otherEnsemble,
                                              String table1, String column1, int min1, int max1,
                                              String table2, String column2, int min2, int max2) throws Exception {
        try {
            otherEnsemble.setParameterTree(m_parameterTree.createExactCopy());

            boolean headerOkay =
                    m_dictionary.containsEntry(table1, column1) &&
                            m_dictionary.containsEntry(table2, column2);
            if (!headerOkay) {
                copyToOtherEnsemble(otherEnsemble);
                return;
            }

            int index1 = m_dictionary.getEntryIndex(table1, column1);
            int index2 = m_dictionary.getEntryIndex(table2, column2);

            otherEnsemble.clearTraces(false);

            if (!m_dictionary.compare(otherEnsemble.dictionary()))
                otherEnsemble.resetDictionary(m_dictionary.createExactCopy());

            int numHeaders = m_dictionary.size();
            for (int n = 0; n < m_usedTraceCount; n++) {
                EnsembleTrace trace = trace(n);

                int v1 = trace.header().getInt(index1);
                int v2 = trace.header().getInt(index2);
                if (v1 < min1 || v1 > max1 || v2 < min2 || v2 > max2) {
                    continue;
                }

                EnsembleTrace otherTrace = otherEnsemble.addTrace();

                otherTrace.AzimuthAccepted = trace.AzimuthAccepted;
                otherTrace.Removed = trace.Removed;
                otherTrace.DC_Biased = trace.DC_Biased;
                otherTrace.TooNoisy = trace.TooNoisy;
                otherTrace.ShotKilled = trace.ShotKilled;
                otherTrace.ReceiverKilled = trace.ReceiverKilled;
                otherTrace.TraceKilled = trace.TraceKilled;

                Column_Abstract header = trace.header();
                Column_Abstract otherHeader = otherTrace.header();
                for (int h = 0; h < numHeaders; h++) {
                    double v = header.getDouble(h);
                    otherHeader.putDouble(h, v);
                }

                FloatArrayWrapper data = trace.data();
                FloatArrayWrapper otherData = otherTrace.data();

                data.copyToFloatArrayWrapper(otherData);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * One-column form of the filtered copy, with the same inclusive bounds and the same fallback
     * to a full copy when the column is missing.
     */
    public void copyToOtherEnsemble_IntLimits(Ensemble otherEnsemble,
                                              String table1, String column1, int min1, int max1) throws Exception {
        try {
            otherEnsemble.setParameterTree(m_parameterTree.createExactCopy());

            boolean headerOkay =
                    m_dictionary.containsEntry(table1, column1);
            if (!headerOkay) {
                copyToOtherEnsemble(otherEnsemble);
                return;
            }

            int index1 = m_dictionary.getEntryIndex(table1, column1);

            otherEnsemble.clearTraces(false);

            if (!m_dictionary.compare(otherEnsemble.dictionary()))
                otherEnsemble.resetDictionary(m_dictionary.createExactCopy());

            int numHeaders = m_dictionary.size();
            for (int n = 0; n < m_usedTraceCount; n++) {
                EnsembleTrace trace = trace(n);

                int v1 = trace.header().getInt(index1);
                if (v1 < min1 || v1 > max1) {
                    continue;
                }

                EnsembleTrace otherTrace = otherEnsemble.addTrace();

                otherTrace.AzimuthAccepted = trace.AzimuthAccepted;
                otherTrace.Removed = trace.Removed;
                otherTrace.DC_Biased = trace.DC_Biased;
                otherTrace.TooNoisy = trace.TooNoisy;
                otherTrace.ShotKilled = trace.ShotKilled;
                otherTrace.ReceiverKilled = trace.ReceiverKilled;
                otherTrace.TraceKilled = trace.TraceKilled;

                Column_Abstract header = trace.header();
                Column_Abstract otherHeader = otherTrace.header();
                for (int h = 0; h < numHeaders; h++) {
                    double v = header.getDouble(h);
                    otherHeader.putDouble(h, v);
                }

                FloatArrayWrapper data = trace.data();
                FloatArrayWrapper otherData = otherTrace.data();

                data.copyToFloatArrayWrapper(otherData);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public boolean isChildEnsemble() {
        return m_bChildEnsemble;
    }

    /**
     * Orders traces ascending by one double header slot. A read failure is logged and treated as
     * equal so the sort keeps going, and a NaN value also compares equal to everything.
     */
    static public class TraceSorter_Double implements Comparator<EnsembleTrace>, Serializable {
        public int HeaderIndex = 0;

        @Override
        public int compare(EnsembleTrace t1, EnsembleTrace t2) {
            try {
                double h1 = t1.header().getDouble(HeaderIndex);
                double h2 = t2.header().getDouble(HeaderIndex);

                if (h1 > h2)
                    return 1;
                if (h1 < h2)
                    return -1;
                return 0;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }
    }

    /**
     * Cached between calls; sortDouble overwrites its HeaderIndex each time.
     */
    protected TraceSorter_Double m_sorterDouble = null;

    /**
     * Sorts the live traces from startIndex to the end of the live range, leaving earlier traces
     * and all spares in place. Collections.sort is stable, so traces with equal keys keep their
     * current order. A negative startIndex is treated as 0; fewer than two traces in range, or a
     * missing column, means no change.
     */
    public void sortDouble(int startIndex, String table, String column) {
        try {
            startIndex = Math.max(startIndex, 0);

            if (!m_dictionary.containsEntry(table, column))
                return;

            ArrayList<EnsembleTrace> tempList = new ArrayList<>();

            for (int n = startIndex; n < m_usedTraceCount; n++)
                tempList.add(m_list.get(n));

            if (tempList.size() <= 1)
                return;

            if (m_sorterDouble == null)
                m_sorterDouble = new Ensemble.TraceSorter_Double();

            m_sorterDouble.HeaderIndex = m_dictionary.getEntryIndex(table, column);

            int lenBefore = m_list.size();

            Collections.sort(tempList, m_sorterDouble);

            // Writing back with set keeps m_list's size and the spares' positions unchanged.
            for (int n = startIndex; n < m_usedTraceCount; n++)
                m_list.set(n, tempList.get(n - startIndex));

            int lenAfter = m_list.size();
            if (lenAfter != lenBefore)
                System.err.println("lenAfter != lenBefore");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Compares by the first long header slot and uses the second only when the first values are
     * equal. For keys (line, point), (5, 12) sorts before (5, 30), which sorts before (6, 1).
     */
    static public class TraceSorter_Long implements Comparator<EnsembleTrace>, Serializable {
        public int HeaderIndex1 = 0;
        public int HeaderIndex2 = 0;

        @Override
        public int compare(EnsembleTrace t1, EnsembleTrace t2) {
            try {
                long h1_1 = t1.header().getLong(HeaderIndex1);
                long h2_1 = t2.header().getLong(HeaderIndex1);

                if (h1_1 > h2_1)
                    return 1;
                if (h1_1 < h2_1)
                    return -1;

                long h1_2 = t1.header().getLong(HeaderIndex2);
                long h2_2 = t2.header().getLong(HeaderIndex2);

                if (h1_2 > h2_2)
                    return 1;
                if (h1_2 < h2_2)
                    return -1;

                return 0;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }
    }

    protected TraceSorter_Long m_sorterLong = null;

    /**
     * Two-key version of sortDouble using long reads; both columns must exist or nothing happens.
     */
    public void sortLong(int startIndex, String table1, String column1, String table2, String column2) {
        try {
            startIndex = Math.max(startIndex, 0);

            if (!m_dictionary.containsEntry(table1, column1))
                return;
            if (!m_dictionary.containsEntry(table2, column2))
                return;

            ArrayList<EnsembleTrace> tempList = new ArrayList<>();

            for (int n = startIndex; n < m_usedTraceCount; n++)
                tempList.add(m_list.get(n));

            if (tempList.size() <= 1)
                return;

            if (m_sorterLong == null)
                m_sorterLong = new Ensemble.TraceSorter_Long();

            m_sorterLong.HeaderIndex1 = m_dictionary.getEntryIndex(table1, column1);
            m_sorterLong.HeaderIndex2 = m_dictionary.getEntryIndex(table2, column2);

            int lenBefore = m_list.size();

            Collections.sort(tempList, m_sorterLong);

            for (int n = startIndex; n < m_usedTraceCount; n++)
                m_list.set(n, tempList.get(n - startIndex));

            int lenAfter = m_list.size();
            if (lenAfter != lenBefore)
                System.err.println("lenAfter != lenBefore");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Same two-key ordering as TraceSorter_Long, but the header slots are read as ints.
     */
    static public class TraceSorter_Int implements Comparator<EnsembleTrace>, Serializable {
        public int HeaderIndex1 = 0;
        public int HeaderIndex2 = 0;

        @Override
        public int compare(EnsembleTrace t1, EnsembleTrace t2) {
            try {
                int h1_1 = t1.header().getInt(HeaderIndex1);
                int h2_1 = t2.header().getInt(HeaderIndex1);

                if (h1_1 > h2_1)
                    return 1;
                if (h1_1 < h2_1)
                    return -1;

                int h1_2 = t1.header().getInt(HeaderIndex2);
                int h2_2 = t2.header().getInt(HeaderIndex2);

                if (h1_2 > h2_2)
                    return 1;
                if (h1_2 < h2_2)
                    return -1;

                return 0;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }
    }

    protected TraceSorter_Int m_sorterInt = null;

    /**
     * Same sub-range sort as sortLong, ordered by the int values of the two columns.
     */
    public void sortInt(int startIndex, String table1, String column1, String table2, String column2) {
        try {
            startIndex = Math.max(startIndex, 0);

            if (!m_dictionary.containsEntry(table1, column1))
                return;
            if (!m_dictionary.containsEntry(table2, column2))
                return;

            ArrayList<EnsembleTrace> tempList = new ArrayList<>();

            for (int n = startIndex; n < m_usedTraceCount; n++)
                tempList.add(m_list.get(n));

            if (tempList.size() <= 1)
                return;

            if (m_sorterInt == null)
                m_sorterInt = new Ensemble.TraceSorter_Int();

            m_sorterInt.HeaderIndex1 = m_dictionary.getEntryIndex(table1, column1);
            m_sorterInt.HeaderIndex2 = m_dictionary.getEntryIndex(table2, column2);

            int lenBefore = m_list.size();

            Collections.sort(tempList, m_sorterInt);

            for (int n = startIndex; n < m_usedTraceCount; n++)
                m_list.set(n, tempList.get(n - startIndex));

            int lenAfter = m_list.size();
            if (lenAfter != lenBefore)
                System.err.println("lenAfter != lenBefore");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Returns the next trace to fill. It reuses the first spare past the used count when one
     * exists and appends a new trace otherwise, so the live traces stay the first m_usedTraceCount
     * entries. Child ensembles are refused because their list was supplied from outside.
     */
    public EnsembleTrace addTrace() throws Exception {
        try {
            if (m_bChildEnsemble)
                throw new Exception("Cannot add to child ensemble");

            if (m_usedTraceCount < m_list.size()) {
                m_usedTraceCount++;

                EnsembleTrace trace = m_list.get(m_usedTraceCount - 1);

                // A reused trace may carry flags and samples from earlier use, so they are reset
                // here. Header values are not cleared, so the caller must overwrite them.
                trace.AzimuthAccepted = true;
                trace.Removed = false;
                trace.PureDC = false;
                trace.TooNoisy = false;
                trace.DC_Biased = false;
                trace.TraceKilled = false;
                trace.ShotKilled = false;
                trace.ReceiverKilled = false;
                trace.Marker = false;

                trace.data().resetPolarity();
                trace.data().clear();

                return trace;
            }

            // A new trace is sized from the dictionary in place at the time of the call;
            // readFromDatabaseBytes relies on this by installing its new dictionary before adding
            // traces.
            EnsembleTrace trace = new EnsembleTrace(m_dictionary.size() + 20);

            m_list.add(trace);
            m_usedTraceCount = m_list.size();

            return trace;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Moves live trace index past the used count instead of discarding it. Failures are logged but
     * not rethrown, so a bad index leaves the ensemble unchanged and the caller is not told.
     */
    public void removeTrace(int index) throws Exception {
        try {
            if ((index < 0) || (index >= m_usedTraceCount))
                throw new Exception("((index < 0) || (index >= m_usedTraceCount))");
            if (m_usedTraceCount > m_list.size())
                throw new Exception("m_usedTraceCount > m_list.size()");

            EnsembleTrace trace = m_list.remove(index);

            // put the trace at the end of the list so later additions will reuse it
            m_list.add(trace);

            --m_usedTraceCount;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Accepts live indices only, so spare traces can't be read through here; errors are logged and
     * rethrown.
     */
    public EnsembleTrace trace(int index) throws Exception {
        try {
            if ((index < 0) || (index >= m_usedTraceCount))
                throw new Exception("((index < 0) || (index >= m_usedTraceCount))");
            if (m_usedTraceCount > m_list.size())
                throw new Exception("m_usedTraceCount > m_list.size()");
            return m_list.get(index);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Refused on a child ensemble, whose dictionary object was passed in from outside.
     */
    public void clearDictionary() throws Exception {
        try {
            if (m_bChildEnsemble)
                throw new Exception("Cannot modify dict of child ensemble");

            m_dictionary.clear();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Turns every trace into a spare by zeroing the used count. With bClearArray true the trace
     * objects are dropped as well; otherwise addTrace reuses them. CrudePositionEstimateValid is
     * cleared before the child check, so even a refused call invalidates the estimate.
     */
    public void clearTraces(boolean bClearArray) throws Exception {
        try {
            CrudePositionEstimateValid = false;

            if (m_bChildEnsemble)
                throw new Exception("Cannot clear tracs of child ensemble");

            // Runs before the count is zeroed, because the flag resets loop only over live traces.
            resetAllKillFlags();

            m_usedTraceCount = 0;
            if (bClearArray) {
                m_list.clear();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public int traceCount() {
        return m_usedTraceCount;
    }

    /**
     * Counts live traces whose traceOkay() is true, and returns 0 if reading any trace fails.
     */
    public int traceCount_Okay() {
        try {
            int numOkay = 0;

            for (int n = 0; n < m_usedTraceCount; n++)
                if (m_list.get(n).traceOkay())
                    ++numOkay;

            return numOkay;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return 0;
        }
    }

    public EnsembleHeaderDictionary dictionary() {
        return m_dictionary;
    }

    /**
     * Created on first request; since the field is transient, a deserialized ensemble gets a new
     * empty instance here.
     */
    public EnsembleFirstBreakPickPlotData pickPlotData() throws Exception {
        try {
            if (m_fpbPlotData == null)
                m_fpbPlotData = new EnsembleFirstBreakPickPlotData();

            return m_fpbPlotData;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Read by the array initializers below in declaration order, so those arrays get 8 slots;
     * changing this value later does not resize them.
     */
    protected int m_maxBranchIndex = 8;

    public int[] HeaderIndex_ShotDTAnisAz = new int[m_maxBranchIndex];
    public int[] HeaderIndex_ShotDTAnisMag = new int[m_maxBranchIndex];
    public int[] HeaderIndex_ShotDT = new int[m_maxBranchIndex];
    public int[] HeaderIndex_ShotVel = new int[m_maxBranchIndex];
    public int HeaderIndex_ShotX;
    public int HeaderIndex_ShotY;

    public int[] HeaderIndex_RecDTAnisAz = new int[m_maxBranchIndex];
    public int[] HeaderIndex_RecDTAnisMag = new int[m_maxBranchIndex];
    public int[] HeaderIndex_RecDT = new int[m_maxBranchIndex];
    public int[] HeaderIndex_RecVel = new int[m_maxBranchIndex];
    public int HeaderIndex_RecX;
    public int HeaderIndex_RecY;

    public int[] HeaderIndex_TravelTime = new int[m_maxBranchIndex];

    /**
     * Caches header slot positions for delay-time work: shot and receiver coordinates, TravelTime0
     * to TravelTime7 from the Trace table, and per-branch velocity, delay and anisotropy columns
     * whose names come from Pecos. An absent per-branch column is stored as -9999, so readers test
     * for a negative index first. The cache is not refreshed automatically and goes stale if the
     * dictionary is later replaced.
     */
    public void prepDelayTimeAnalysisIndices() {
        try {
            HeaderIndex_ShotX = m_dictionary.getEntryIndex("Shot", "Easting");
            HeaderIndex_ShotY = m_dictionary.getEntryIndex("Shot", "Northing");

            HeaderIndex_RecX = m_dictionary.getEntryIndex("Receiver", "Easting");
            HeaderIndex_RecY = m_dictionary.getEntryIndex("Receiver", "Northing");

            for (int n = 0; n < m_maxBranchIndex; n++) {
                HeaderIndex_TravelTime[n] = -9999;
                String colName = "TravelTime" + Integer.toString(n);
                if (m_dictionary.containsEntry("Trace", colName))
                    HeaderIndex_TravelTime[n] = m_dictionary.getEntryIndex("Trace", colName);
            }

            // Branches start at 1, so slot 0 of the shot and receiver arrays is never assigned
            // here and keeps its previous value, which is 0 on a new ensemble.
            for (int b = 1; b < m_maxBranchIndex; b++) {
                HeaderIndex_ShotVel[b] = -9999;
                HeaderIndex_ShotDT[b] = -9999;

                HeaderIndex_ShotDTAnisAz[b] = -9999;
                HeaderIndex_ShotDTAnisMag[b] = -9999;

                HeaderIndex_RecVel[b] = -9999;
                HeaderIndex_RecDT[b] = -9999;

                HeaderIndex_RecDTAnisAz[b] = -9999;
                HeaderIndex_RecDTAnisMag[b] = -9999;

                String colNameDTAnisMag = Pecos.getColNameDtAnisMag(b);
                if (m_dictionary.containsEntry("Shot", colNameDTAnisMag))
                    HeaderIndex_ShotDTAnisMag[b] = m_dictionary.getEntryIndex("Shot", colNameDTAnisMag);
                if (m_dictionary.containsEntry("Receiver", colNameDTAnisMag))
                    HeaderIndex_RecDTAnisMag[b] = m_dictionary.getEntryIndex("Receiver", colNameDTAnisMag);

                String colNameDTAnisAz = Pecos.getColNameDtAnisAz(b);
                if (m_dictionary.containsEntry("Shot", colNameDTAnisAz))
                    HeaderIndex_ShotDTAnisAz[b] = m_dictionary.getEntryIndex("Shot", colNameDTAnisAz);
                if (m_dictionary.containsEntry("Receiver", colNameDTAnisAz))
                    HeaderIndex_RecDTAnisAz[b] = m_dictionary.getEntryIndex("Receiver", colNameDTAnisAz);

                String colNameDT = Pecos.getColNameDT(b);
                if (m_dictionary.containsEntry("Shot", colNameDT))
                    HeaderIndex_ShotDT[b] = m_dictionary.getEntryIndex("Shot", colNameDT);
                if (m_dictionary.containsEntry("Receiver", colNameDT))
                    HeaderIndex_RecDT[b] = m_dictionary.getEntryIndex("Receiver", colNameDT);

                String colNameVel = Pecos.getColNameVel(b);
                if (m_dictionary.containsEntry("Shot", colNameVel))
                    HeaderIndex_ShotVel[b] = m_dictionary.getEntryIndex("Shot", colNameVel);
                if (m_dictionary.containsEntry("Receiver", colNameVel))
                    HeaderIndex_RecVel[b] = m_dictionary.getEntryIndex("Receiver", colNameVel);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Rebuilds this ensemble from a big-endian buffer. The layout is magic, header count, trace
     * count, samples per trace and a double sample interval; then, per header, a type index and
     * UTF-16 table and column names, each preceded by a char count; then, per trace, its header
     * doubles, a sample count and that many floats. Existing traces are dropped first, so on
     * failure the ensemble is left empty, with a null dictionary if the failure came before the
     * dictionary was built. Errors are rethrown without logging.
     */
    public void readFromDatabaseBytes(byte[] bytes, boolean bIgnoreText) throws Exception {
        try {
            m_list.clear();
            m_dictionary = null;
            m_usedTraceCount = 0;
            m_bChildEnsemble = false;

            if (bytes == null) {
                throw new Exception("Null bytes");
            }

            EnsembleHeaderDictionary ensembleHeaderDictionary = new EnsembleHeaderDictionary();

            ByteBuffer buffer = ByteBuffer.wrap(bytes);

            int magic = buffer.getInt();

            if (magic != Magic)
                throw new Exception("Invalid magic");

            int nHeaders = buffer.getInt();
            int nTraces = buffer.getInt();
            int nSamplesPerTrace = buffer.getInt();
            // Stored in the buffer as a double, but narrowed to float for FloatArrayWrapper.
            float fSampleInterval = (float) buffer.getDouble();

            // Each header entry needs at least 12 bytes (the type plus two name lengths), so a
            // larger count can't fit in what remains and is rejected before looping.
            if (nHeaders < 0 || nHeaders > buffer.remaining() / 12)
                throw new Exception("Invalid header count");
            if (nSamplesPerTrace < 0)
                throw new Exception("Invalid samples per trace");

            List<DataType> dataTypes = new ArrayList<>();

            for (int iHeader = 0; iHeader < nHeaders; iHeader++) {
                int iDataType = buffer.getInt();
                int nTableNameLength = buffer.getInt();
                // Name characters take 2 bytes each, so a length above half the remaining bytes
                // can't be satisfied.
                if (nTableNameLength < 0 || nTableNameLength > buffer.remaining() / 2)
                    throw new Exception("Invalid table name length");
                DataType dataType = DataType.typeFromTypeIndex(iDataType);
                dataTypes.add(dataType);

                StringBuilder sb = new StringBuilder();
                for (int iChar = 0; iChar < nTableNameLength; iChar++) {
                    char c = buffer.getChar();
                    sb.append(c);
                }
                String sTableName = sb.toString();
                // Trimming drops leading and trailing whitespace, so names padded with spaces
                // still match lookups such as containsEntry("Shot", "Easting").
                sTableName = sTableName.trim();

                int nColumnNameLength = buffer.getInt();
                if (nColumnNameLength < 0 || nColumnNameLength > buffer.remaining() / 2)
                    throw new Exception("Invalid column name length");
                sb = new StringBuilder();
                for (int iChar = 0; iChar < nColumnNameLength; iChar++) {
                    char c = buffer.getChar();
                    sb.append(c);
                }
                String sColumnName = sb.toString();
                sColumnName = sColumnName.trim();

                ensembleHeaderDictionary.addEntry(sTableName, sColumnName, dataType);
            }

            // Installed before any addTrace call, so new traces are sized for this dictionary.
            m_dictionary = ensembleHeaderDictionary;

            // Every trace needs at least its header doubles plus the sample-count int; this is
            // computed as long so large header counts don't overflow. Example: 10 headers need 84
            // bytes, so 840 remaining bytes allow at most 10 traces.
            long minTraceBytes = 8L * nHeaders + 4L;
            if (nTraces < 0 || nTraces > buffer.remaining() / minTraceBytes)
                throw new Exception("Invalid trace count");

            // One buffer serves every trace, and none is allocated when there are no traces.
            float[] sampleArray = new float[nTraces > 0 ? nSamplesPerTrace : 0];

            for (int iTrace = 0; iTrace < nTraces; iTrace++) {
                // m_list was cleared above, so each call appends a new trace rather than reusing
                // one.
                EnsembleTrace trace = addTrace();

                Column_Abstract headers = trace.header();
                FloatArrayWrapper samples = trace.data();
                samples.setSampleInterval(fSampleInterval);

                for (int iHeader = 0; iHeader < nHeaders; iHeader++) {
                    ensembleHeaderDictionary.getEntry(iHeader);

                    double dVal = buffer.getDouble();
                    headers.putDouble(iHeader, dVal);
                }

                int nsamp = buffer.getInt();
                // A trace may hold fewer samples than nSamplesPerTrace but never more, and its
                // floats must fit in the remaining bytes.
                if (nsamp < 0 || nsamp > nSamplesPerTrace || nsamp > buffer.remaining() / 4)
                    throw new Exception("Invalid sample count");

                for (int iSample = 0; iSample < nsamp; iSample++) {
                    float fSample = buffer.getFloat();
                    sampleArray[iSample] = fSample;
                }
                // Pads short traces with zeros so samples from the previous trace don't carry
                // over: with 1000 samples per trace and nsamp 600, slots 600 to 999 become 0.
                Arrays.fill(sampleArray, nsamp, nSamplesPerTrace, 0f);

                samples.insertArray(sampleArray, nSamplesPerTrace);
            }
        } catch (Exception error) {
            throw error;
        }
    }
}
