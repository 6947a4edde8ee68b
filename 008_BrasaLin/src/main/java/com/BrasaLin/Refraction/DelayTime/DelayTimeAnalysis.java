/*
 * Maintains per-layer refraction delay-time and velocity columns for a refraction project's shot
 * and receiver tables, and applies the resulting time corrections to trace gathers. Table methods
 * read the layer count from the DelayTimeSettings in settings and build column names through
 * Pecos. They write to the in-memory tables first and then to the project database. Gather methods
 * look up header entries by pairs of strings from the static labels table, then either write
 * computed values into trace headers or shift trace samples. The constructor must complete before
 * anything else is used, because it creates the settings, the output path and the history.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

import java.lang.ref.WeakReference;

/**
 * One instance serves one analysis path. The delay accumulators are instance state that each call
 * to updateAverageDelayTimes overwrites.
 */
public class DelayTimeAnalysis {

    /**
     * Supplies the layer count, layer existence checks and per-location layer values. The
     * constructor creates a fresh one, and setSettings replaces it.
     */
    protected DelayTimeSettings settings = null;
    /**
     * Held weakly so this object does not keep the project alive. get() returns null once the
     * project has been collected, and every project.get() call below relies on it still being
     * reachable.
     */
    protected WeakReference<RefractionProject> project = null;
    /**
     * Created at historyPath as the constructor's last step, so it is null until the constructor
     * finishes. setSettings hands it to each new settings object.
     */
    protected History history = null;
    protected String historyPath = null;
    /**
     * Must exist when the constructor runs. Both outputPath and historyPath are built by appending
     * a label to it.
     */
    protected String filePath = null;
    protected String outputPath = null;
    /**
     * Per-layer running sums for updateAverageDelayTimes, indexed directly by layer number, so
     * slot 0 is unused. With 20 slots, a layer count above 19 makes the index fail, and that
     * method's catch reports the exception.
     */
    protected double[] delaySums = new double[20];
    /**
     * Per-layer counts seeded with 1.0E-50, so a layer with no traces divides to an average of 0
     * instead of 0/0 = NaN.
     */
    protected double[] delayWeights = new double[20];
    /**
     * The constructor overwrites this with 100.0, or with 300.0 when the project uses feet.
     */
    protected double depthScale = 300.0; // default
    /**
     * Only the layer-0 velocity cap in enforceVelocityColumns sets this to true.
     * enforceTableLimits clears it first, so after that call it tells whether any cap was applied.
     */
    public boolean modified = false; 
    
    public History getHistory() { return history; }
    
    
    /**
     * Runs the velocity pass on the shot table and then on the receiver table, and returns true if
     * either pass changed a cell. An exception while fetching the tables is reported and gives
     * false.
     */
    public boolean enforceTableLimits() {
        //for shots and receivers, keeps each layer velocity consistent with the layer next to it
        boolean success1 = false;
        boolean success2 = false;
        modified = false;
        try {
            Table_Abstract shots = RefractionProject.getCurrent().shotTable();
            Table_Abstract recs = RefractionProject.getCurrent().receiverTable();
            // Both results are computed before they are combined, so a change in the shot table
            // never skips the receiver table.
            success1 = enforceVelocityColumns(shots);
            success2 = enforceVelocityColumns(recs);
        }
        catch (Exception ex) {
           ExceptionMonitor.add(ex);
           return false;
        }
        return success1 || success2;
    }

    /**
     * Edits velocity columns in place in two passes. First, layer 0 is capped at 80% of layer 1:
     * with layer 1 at 1500 and layer 0 at 1300, layer 0 becomes 1200. Then each layer from 2 to
     * layCount is raised to at least the layer above plus 1.0, working downward so a raise carries
     * on: layers 1, 2, 3 at 1200, 1150, 1190 become 1200, 1201, 1202. Returns true if any cell
     * changed. A missing column skips that pair, and a layer count below 1 changes nothing.
     */
    public boolean enforceVelocityColumns(Table_Abstract table) {
        try {
            boolean checkCell = false;
            final double eps = 1.0;
            int layCount = settings.getLayerCount();
            if (layCount < 1) return checkCell;

            String aboveColName = Pecos.getColNameVel(0);
            String origColName = Pecos.getColNameVel(1);

            if (table.column_exists(origColName) && table.column_exists(aboveColName)) {
                int aboveCol = table.column_indexOfColumn(aboveColName);
                int origCol = table.column_indexOfColumn(origColName);
                for (int row = 0; row < table.row_count(); ++row) {
                    double aboveV = table.getDouble(row, aboveCol); //get above value
                    double origV = table.getDouble(row, origCol); //get first layer value
                    // Only this cap sets modified. The layer-order pass below changes cells
                    // without touching it.
                    if (aboveV > origV*.8) { //above exceeds 80% of the first layer
                        modified = true;
                        checkCell = true;
                        table.putDouble(row, aboveCol, origV*.8); // Set the replacement velocity
                    }
                }
            }
            for (int col = 2; col <= layCount; ++col) {
                aboveColName = Pecos.getColNameVel(col - 1);
                origColName = Pecos.getColNameVel(col);
                if (table.column_exists(origColName) && table.column_exists(aboveColName)) {
                    int aboveCol = table.column_indexOfColumn(aboveColName);
                    int origCol = table.column_indexOfColumn(origColName);
                    for (int row = 0; row < table.row_count(); ++row) {
                        double aboveV = table.getDouble(row, aboveCol);
                        double origV = table.getDouble(row, origCol);
                        // Equal values are raised too, because a layer equal to the one above
                        // fails the strict test against aboveV + 1.0.
                        if (origV < (aboveV + eps)) { // for below a specific number
                            checkCell = true;
                            table.putDouble(row, origCol, aboveV + eps);
                        }
                    }
                }
            }
            return checkCell;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }
    public boolean enforceDelayTimeTables() { //it enforces all the delay time tables. just calls the function below
        try {
            Table_Abstract shots = RefractionProject.getCurrent().shotTable();
            Table_Abstract recs = RefractionProject.getCurrent().receiverTable();
            boolean success1 = enforceDelayTimeColumns(shots);
            boolean success2 = enforceDelayTimeColumns(recs);
            // True if either table had a delay-time cell raised. An exception while fetching the
            // tables is reported and gives false.
            return success1 || success2;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    public boolean enforceDelayTimeColumns(Table_Abstract table) { // just loops through all the layers to fix the delay time column limits, will take in the value of Pecos.getColNameDT(layer) and use that
        try {
            boolean checkCell = false;
            // Minimum step between consecutive layer delay times: with layer 1 at 12.0 and layer 2
            // at 11.5, layer 2 becomes 12.1. There is no layer-0 cap here, and the loop starts at
            // layer 2, so layer 1 is never changed.
            final double eps = 0.1;
            int layCount = settings.getLayerCount();
            for (int col = 2; col <= layCount; ++col) {
                String aboveColName = Pecos.getColNameDT(col - 1);
                String origColName = Pecos.getColNameDT(col);
                if (table.column_exists(origColName) && table.column_exists(aboveColName)) {
                    int aboveCol = table.column_indexOfColumn(aboveColName);
                    int origCol = table.column_indexOfColumn(origColName);
                    for (int row = 0; row < table.row_count(); ++row) {
                        double aboveV = table.getDouble(row, aboveCol);
                        double origV = table.getDouble(row, origCol);
                        if (origV < (aboveV + eps)) {
                            checkCell = true;
                            table.putDouble(row, origCol, aboveV + eps);
                        }
                    }
                }
            }
            return checkCell;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * For each layer, computes the mean non-negative delay of the gather's traces assigned to that
     * layer. It then writes that mean into every trace header at the column gather.z gives for the
     * layer. Returns without changes if the gather lacks the reference entry. Any exception,
     * including the inner rethrows, is reported to ExceptionMonitor and can leave headers partly
     * written.
     */
    public void updateAverageDelayTimes(Ensemble gather) {
        try {
            EnsembleHeaderDictionary dict = gather.dictionary();
            if (!dict.containsEntry(labels[28], labels[17])) {
                return;
            }
            int refCol = gather.dictionary().getEntryIndex(labels[28], labels[17]);
            // The statics and elevation entries are looked up only after the matching apply call
            // has run on the gather.
            DelayTimeMethod.getInstance().apply(gather);
            int staticsCol = gather.dictionary().getEntryIndex(labels[26], labels[22]);
            ShotHeaderSetup.getInstance().apply(gather);
            int rCol = gather.dictionary().getEntryIndex(labels[28], labels[7]);
            //for each layer, clear out the delay sum and weights
            int maxLayCount = getSettings().getLayerCount();
            // Resets the accumulators from layer 1 up. Slot 0 is never read, because traces with a
            // layer below 1 are skipped.
            for (int layer = 1; layer <= maxLayCount; ++layer) {
                try {
                    delaySums[layer] = 0.0;
                    delayWeights[layer] = 1.0E-50;
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            //next, make sure the layer column work tables is set up
            getSettings().addLayerColumn(gather, labels[24]);
            gather.prepDelayTimeAnalysisIndices();
            int lCol = gather.dictionary().getEntryIndex(labels[28], labels[24]);
            int tCol = gather.dictionary().getEntryIndex(labels[28], labels[23]);
            for (int t = 0; t < gather.traceCount(); ++t) {
                Column_Abstract h = gather.trace(t).header();
                int layer = h.getInt(lCol);
                // Traces with no layer add nothing to any sum or count.
                if (layer < 1) {
                    continue;
                }
                try {
                    float travelTime = (float)h.getDouble(tCol);
                    float Ve = (float)h.getDouble(gather.E[layer]);
                    float Va = (float)h.getDouble(gather.A[layer]);
                    // Travel time divided by the mean of Ve and Va, scaled by 1000. For example,
                    // travelTime 0.3 with Ve 2000 and Va 1000 gives 1000 * 0.3 / 1500 = 0.2.
                    float ProjTime = 1000.0f * travelTime / (0.5f * (Ve + Va));
                    double dDelay = h.getDouble(gather.D[layer]);
                    double staticsDelay = h.getDouble(staticsCol);
                    double elevCorr = h.getDouble(rCol);
                    double refDelay = h.getDouble(refCol);
                    // The reference, statics and elevation terms add; the projected time and the
                    // stored per-layer delay subtract. Negative results are still counted but
                    // clamped to 0, so delays 4, -2 and 6 give a sum of 10 over 3 traces and an
                    // average of about 3.33.
                    double delay = refDelay + staticsDelay + elevCorr - (double)ProjTime - dDelay;
                    delaySums[layer] = delaySums[layer] + Math.max(delay, 0.0);
                    int n = layer;
                    delayWeights[n] = delayWeights[n] + 1.0;
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            //for each layer
            for (int minLayer = 1, maxLayer = maxLayCount, i = minLayer; i <= maxLayer; ++i) {
                // A layer with no traces gives 0 / 1.0E-50 = 0.
                double avg = delaySums[i] / delayWeights[i];
                int deltaCol = gather.z[i];
                //for each gather tract
                for (int t = 0; t < gather.traceCount(); ++t) {
                    Column_Abstract h = gather.trace(t).header();
                    try {
                        h.getDouble(deltaCol);
                        h.putDouble(deltaCol, avg);
                    }
                    catch (Exception i_ex) {
                        throw i_ex;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public double getDepthScale() {
        return depthScale;
    }
  
    //Adds the first, second, etc, layer velocities to the ensemble tract headers. Specifically modifies the gather ensemble.
    public void addLayerVelocities(Ensemble gather) {
        try {
            gather.prepDelayTimeAnalysisIndices();
            EnsembleHeaderDictionary dict = gather.dictionary();
            int tCol = dict.getEntryIndex(labels[28], labels[23]);
            // For each layer, appends a Double header entry named labels[6] plus the layer number.
            // It fills that entry for every trace, layered or not, with 1000 * travelTime / ((Ve +
            // Va) / 2), the same ratio updateAverageDelayTimes uses as ProjTime.
            for (int layer = 1; layer <= getSettings().getLayerCount(); ++layer) {
                String colName = labels[6] + Integer.toString(layer);
                int vCol = gather.dictionary().addEntry(labels[28], colName, DataType.Double);
                for (int t = 0; t < gather.traceCount(); ++t) {
                    Column_Abstract h = gather.trace(t).header();
                    float travelTime = h.getFloat(tCol);
                    float Ve = h.getFloat(gather.E[layer]);
                    float Va = h.getFloat(gather.A[layer]);
                    float v_vProjTime = (0.5f * (Ve + Va));
                    float vel = 1000.0f * travelTime / v_vProjTime;
                    try {
                        h.putFloat(vCol, vel);
                    }
                    catch (Exception ex) {
                        throw ex;
                    }
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Full correction path with the elevation shift always on.
     */
    public void applyStaticCorrections(Ensemble gather,
                                   boolean bApplyDelay,
                                   boolean bApplyVelocity,
                                   boolean bApplyStatic,
                                   boolean bApplyAniso) throws Exception {        
        applyStaticCorrectionsFull(gather, bApplyDelay, bApplyVelocity, bApplyStatic, bApplyAniso, true);
    }
    
    /**
     * Computes the combined correction for each trace without moving any samples, and stores it as
     * a Float header entry named by labels[28] and labels[13]. Elevation, static and the two
     * anisotropy terms subtract; the velocity and delay terms add. For example, elevation 2,
     * static 3, velocity 10, delay 1 + 0.5 and anisotropy 0.4 give -2 - 3 + 10 + 1.5 - 0.4 = 6.1.
     * Errors are reported and rethrown.
     */
    public void applyCorrections(Ensemble gather,
                                   boolean bApplyDelay,
                                   boolean bApplyVelocity,
                                   boolean bApplyStatic,
                                   boolean bApplyAniso,
                                   boolean bApplyElev) throws Exception {
        try {
            int maxLay = settings.getLayerCount();
            if (maxLay < 1) return; //don't add a layer since there are no layers to apply deltas for

            // -9999 marks an index that was not looked up. It is read only under the same flag
            // that sets it.
            int staticsCol = -9999;
            if (bApplyStatic) {
                DelayTimeMethod.getInstance().apply(gather);
                staticsCol = gather.dictionary().getEntryIndex(labels[26], labels[22]);
            }

            int rCol = -9999;
            if (bApplyElev) {
                ShotHeaderSetup.getInstance().apply(gather);
                rCol = gather.dictionary().getEntryIndex(labels[28], labels[7]);
            }

            if (!settings.hasLayer(1)) {
                return; //no first layer, nothing to compute
            }

            // fill in azimuth and offset for every trace
            Tools_Ensemble.computeAzimuthAndOffset(gather);
            // Without the layer entry no trace can be matched to a layer, so the method returns
            // before the output entry is added.
            if (!gather.dictionary().containsEntry(labels[28], labels[24])) {
                return;
            }

            int lCol = gather.dictionary().getEntryIndex(labels[28], labels[24]);
            int tCol = gather.dictionary().getEntryIndex(labels[28], labels[23]);
            int aCol = gather.dictionary().getEntryIndex(labels[28], labels[11]);
            int dtCol = gather.dictionary().addEntry(labels[28], labels[13], DataType.Float);

            gather.prepDelayTimeAnalysisIndices();

            for (int t = 0; t < gather.traceCount(); ++t) {
                EnsembleTrace trace = gather.trace(t);
                trace.B = false;
                Column_Abstract h = trace.header();
                // Written before the layer test, so traces skipped below keep -9999.0 as their
                // marker.
                h.putFloat(dtCol, -9999.0f);
                int layer = h.getInt(lCol);
                float travelTime = h.getFloat(tCol);
                float azimuth = h.getFloat(aCol);

                if (layer < 1) continue;
                float correction = 0.0f;

                float Vf = 0.0f;
                if (bApplyStatic && staticsCol >= 0) {
                    Vf = (float)h.getFloat(staticsCol);
                }
                float Ve= h.getFloat(gather.F[layer]);
                float dev= h.getFloat(gather.z[layer]);
                float dJ= h.getFloat(gather.D [layer]);
                float xJ= h.getFloat(gather.x [layer]);
                float wJ= h.getFloat(gather.y [layer]);
                // cos(2 * (azimuth - xJ)) repeats every half turn, so two azimuths 180 degrees
                // apart get the same term. Math.cos takes radians, so azimuth and xJ are combined
                // in radians.
                float one = wJ * (float)Math.cos(2 * ( azimuth - xJ ));
                float vJ= h.getFloat(gather.B [layer]);
                float fJ= h.getFloat(gather.C [layer]);
                float two = fJ * (float)Math.cos(2 * ( azimuth - vJ ));

                if (bApplyElev) {
                    float Pf = h.getFloat(rCol);
                    correction -= Pf;
                }
                if (bApplyStatic) {
                    correction -= Vf;
                }
                if (bApplyVelocity) {
                    correction += Ve;
                }
                if (bApplyDelay) {
                    correction += dev + dJ;
                }
                if (bApplyAniso) {
                    correction -= one + two;
                }
                h.putFloat(dtCol, correction);
            }
       }
       catch (Exception ex) {
           ExceptionMonitor.add(ex);
           throw ex;
       }
    }
    
    /**
     * Shifts each layered trace's samples by the corrections its layer calls for and records a
     * residual. Then it fills the other traces from layered neighbours. With one layer it hands
     * off to applySingleLayerCorrections; with none it does nothing. Pass one handles layered
     * traces and remembers the first and last such index. Passes two and three give traces before
     * the first and after the last the values of that trace. Pass four interpolates linearly by
     * trace index between the nearest layered traces. Errors are reported and rethrown.
     */
    public void applyStaticCorrectionsFull(Ensemble gather,
                                   boolean bApplyDelay,
                                   boolean bApplyVelocity,
                                   boolean bApplyStatic,
                                   boolean bApplyAniso,
                                   boolean bApplyElev) throws Exception {
        try {
            int maxLay = settings.getLayerCount();
            if (maxLay < 1) return; //don't add a layer since there are no layers to apply deltas for
            if (maxLay == 1) { // use simplified algorithm for single layer
                applySingleLayerCorrections(gather, bApplyDelay, bApplyVelocity, bApplyStatic, bApplyAniso, bApplyElev);
                return;
            }

            int staticsCol = -9999;
            if (bApplyStatic) {
                DelayTimeMethod.getInstance().apply(gather);
                staticsCol = gather.dictionary().getEntryIndex(labels[26], labels[22]);
            }

            int rCol = -9999;
            if (bApplyElev) {
                ShotHeaderSetup.getInstance().apply(gather);
                rCol = gather.dictionary().getEntryIndex(labels[28], labels[7]);
            }

            if (!settings.hasLayer(1)) {
                return; //no first layer, nothing to compute
            }

            // fill in azimuth and offset for every trace
            Tools_Ensemble.computeAzimuthAndOffset(gather);
            if (!gather.dictionary().containsEntry(labels[28], labels[24])) {
                return;
            }

            int lCol = gather.dictionary().getEntryIndex(labels[28], labels[24]);
            int tCol = gather.dictionary().getEntryIndex(labels[28], labels[23]);
            int aCol = gather.dictionary().getEntryIndex(labels[28], labels[11]);
            int refCol = gather.dictionary().getEntryIndex(labels[28], labels[17]);
            // Created here and zeroed for each trace at the top of the loop, so unlayered traces
            // end with 0.
            int rsCol = gather.dictionary().addEntry(labels[28], labels[25], DataType.Float);
            // Residuals with a magnitude of 400 or more are not stored, so those traces keep the 0
            // written at the top of the loop.
            float maxResid = 400.0f;

            gather.prepDelayTimeAnalysisIndices();

            // Starting at the largest int and at 0 means that when no trace has a layer, start
            // ends greater than stop and the fill-in passes are skipped.
            int traceStart = Integer.MAX_VALUE;
            int traceStop = 0;
            for (int t = 0; t < gather.traceCount(); ++t) {
                EnsembleTrace trace = gather.trace(t);
                trace.B = false;
                Column_Abstract h = trace.header();
                h.putFloat(rsCol, 0);
                int layer = h.getInt(lCol);
                float travelTime = h.getFloat(tCol);
                float azimuth = h.getFloat(aCol);

                if (layer < 1) continue;
                // The interpolation pass skips traces flagged here and searches outward for them
                // as neighbours.
                trace.B = true;
                traceStart = Math.min(t, traceStart);
                traceStop = t;

                float delay = 0.0f;              // measured delay
                delay = h.getFloat(refCol);

                float predicted = 0.0f;            // delay predicted by the layer model
                float Vf = 0.0f;
                if (bApplyStatic && staticsCol >= 0) {
                    Vf = h.getFloat(staticsCol);
                }
                float Ve= h.getFloat(gather.F[layer]);
                float dev= h.getFloat(gather.z[layer]);
                float dJ= h.getFloat(gather.D [layer]);
                float xJ= h.getFloat(gather.x [layer]);
                float wJ= h.getFloat(gather.y [layer]);
                float one = wJ * (float)Math.cos(2 * ( azimuth - xJ ));
                float vJ= h.getFloat(gather.B [layer]);
                float fJ= h.getFloat(gather.C [layer]);
                float two = fJ * (float)Math.cos(2 * ( azimuth - vJ ));
                // The velocity, delay and anisotropy parts enter the prediction whether or not
                // their flags are set. Only Vf drops to 0 when statics are off or unavailable.
                predicted = Ve + dJ + dev + two + one - Vf;
                if (bApplyElev) {
                    float Pf = h.getFloat(rCol);
                    // Elevation and statics are added to the first-sample coordinate, while
                    // velocity, delay and anisotropy values are subtracted.
                    trace.data().addShiftToFirstSampleCoord(Pf);
                }
                try {
                    if (bApplyStatic) {
                        trace.F = Vf;
                        trace.data().addShiftToFirstSampleCoord(Vf);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyVelocity) {
                        trace.D = Ve;
                        trace.data().addShiftToFirstSampleCoord(-trace.D);
                        // Stored for reuse by unlayered traces. For example, travelTime 0.5 and Ve
                        // 10 give C = 50, and a neighbour with travelTime 0.4 then gets a shift of
                        // -(1000 * 0.4 / 50) = -8.
                        trace.C = 1000.0f * travelTime / (float) trace.D;
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyDelay) {
                        trace.E = dev + dJ;
                        trace.data().addShiftToFirstSampleCoord(-trace.E);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyAniso) {
                        trace.data().addShiftToFirstSampleCoord(-one);
                        trace.data().addShiftToFirstSampleCoord(-two);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    float residual = delay - predicted;
                    if (Math.abs(residual) < maxResid) {
                        h.putFloat(rsCol, delay - predicted);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
            }

            // No trace had a layer, so there are no stored values to copy from.
            if (traceStart > traceStop) return;
            EnsembleTrace firstLayerTrace = gather.trace(traceStart);

            // adjust traces before first layer to first layer corrections (constant shift; no residual correction)
            for (int t = 0; t < traceStart; ++t) {
                EnsembleTrace trc = gather.trace(t);
                try {
                    if (bApplyStatic) {
                        trc.data().addShiftToFirstSampleCoord(firstLayerTrace.F);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                // The velocity shift is rescaled by each trace's own travel time through the first
                // layered trace's C rather than copied. Elevation and anisotropy shifts are not
                // carried to these traces.
                if (bApplyVelocity) {
                    float travelTime = trc.header().getFloat(tCol);
                    float V = 1000.0f * travelTime / firstLayerTrace.C;
                    trc.data().addShiftToFirstSampleCoord(-V);
                }
                try {
                    if (bApplyDelay) {
                        trc.data().addShiftToFirstSampleCoord(-firstLayerTrace.E);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            EnsembleTrace lastLayerTrace = gather.trace(traceStop);
            // adjust traces after last layer to last layer corrections (constant shift; no residual correction)
            for (int t = traceStop + 1; t < gather.traceCount(); ++t) {
                EnsembleTrace lastLayer = gather.trace(t);
                try {
                    if (bApplyStatic) {
                        lastLayer.data().addShiftToFirstSampleCoord(lastLayerTrace.F);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                if (bApplyVelocity) {
                    float travelTime = lastLayer.header().getFloat(tCol);
                    float V = 1000.0f * travelTime / lastLayerTrace.C;
                    lastLayer.data().addShiftToFirstSampleCoord(-V);
                }
                try {
                    if (bApplyDelay) {
                        lastLayer.data().addShiftToFirstSampleCoord(-lastLayerTrace.E);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
           }
            // adjust all traces between first and last layers to interpolated corrections (linear in trace index)
            for (int t = traceStart + 1; t < traceStop; ++t) {
                EnsembleTrace trc = gather.trace(t);
                if (trc.B) { // trace already has its own layer corrections
                    continue;
                }
                int lowerTrace = t - 1;
                EnsembleTrace lowerLayerTrace = gather.trace(lowerTrace);
                // These searches always stop, because traces traceStart and traceStop are both
                // flagged and t lies strictly between them.
                while (!lowerLayerTrace.B) {
                    lowerLayerTrace = gather.trace(--lowerTrace);
                }
                int upperTrace = t + 1;
                EnsembleTrace upperLayerTrace = gather.trace(upperTrace);
                while (!upperLayerTrace.B) {
                    upperLayerTrace = gather.trace(++upperTrace);
                }
                // Fraction of the way from the lower flagged trace to the upper one. For example,
                // lower 3, upper 7 and t = 4 give 0.25, so the lower trace's values weigh 0.75 and
                // the upper trace's 0.25.
                float distance = (float) (t - lowerTrace) / (upperTrace - lowerTrace);
                float normalLower = 1.0f - distance;
                float normalUpper = distance;

                if (bApplyVelocity) {
                    float fZhi = lowerLayerTrace.C;
                    float fZlo = upperLayerTrace.C;
                    // Interpolates C rather than the shift itself, then applies this trace's own
                    // travel time to the result.
                    float Z = normalLower * fZhi + normalUpper * fZlo;
                    float travelTime = trc.header().getFloat(tCol);
                    float V = 1000.0f * travelTime / Z;
                    trc.data().addShiftToFirstSampleCoord(-V);
                }
                if (bApplyStatic) {
                    float V = normalLower * lowerLayerTrace.F + normalUpper * upperLayerTrace.F;
                    trc.data().addShiftToFirstSampleCoord(V);
                }
                if (bApplyDelay) {
                    float P = normalLower * lowerLayerTrace.E + normalUpper * upperLayerTrace.E;
                    trc.data().addShiftToFirstSampleCoord(-P);
                }
            }
        
        }
        catch (Exception ex) {
           ExceptionMonitor.add(ex);
           throw ex;
        }
    }
 
    //Applies the corrections for the single-layer case.
    protected void applySingleLayerCorrections(Ensemble gather,
                   boolean bApplyDelay,
                   boolean bApplyVelocity,
                   boolean bApplyStatic,
                   boolean bApplyAniso,
                   boolean bApplyElev) throws Exception {
        try {
            // With layer fixed at 1, the layer test below never skips, so every trace is flagged
            // and processed and no fill-in passes are needed. Header entries here are looked up
            // under different label pairs than in the multi-layer method.
            final int layer = 1; // pre-condition
            int staticsCol = -9999;
            if (bApplyStatic) {
                DelayTimeMethod.getInstance().apply(gather);
                staticsCol = gather.dictionary().getEntryIndex(labels[4], labels[20]);
            }
            int rCol = -9999;
            if (bApplyElev) {
                ShotHeaderSetup.getInstance().apply(gather);
                rCol = gather.dictionary().getEntryIndex(labels[9], labels[12]);
            }

            if (!settings.hasLayer(layer)) {
                return; //no first layer, nothing to compute
            }

            // fill in azimuth and offset for every trace
            Tools_Ensemble.computeAzimuthAndOffset(gather);
            // When this entry is missing, the method returns before the residual entry is added.
            if (!gather.dictionary().containsEntry(labels[28], labels[8])) {
                return;
            }

            gather.dictionary().getEntryIndex(labels[28], labels[24]);
            int tCol = gather.dictionary().getEntryIndex(labels[28], labels[19]);
            int aCol = gather.dictionary().getEntryIndex(labels[28], labels[1]);
            int refCol = gather.dictionary().getEntryIndex(labels[28], labels[16]);
            int rsCol = gather.dictionary().addEntry(labels[28], labels[21], DataType.Float);
            // Same 400 cutoff as the multi-layer path. Larger residuals leave the 0 written at the
            // top of the loop.
            float maxResid = 400.0f;

            gather.prepDelayTimeAnalysisIndices();

            int traceStart = Integer.MAX_VALUE;
            int traceStop = 0;

            for (int t = 0; t < gather.traceCount(); ++t) {
                EnsembleTrace trace = gather.trace(t);
                trace.B = false;
                Column_Abstract h = trace.header();
                h.putFloat(rsCol, 0);
                float travelTime = h.getFloat(tCol);
                float azimuth = h.getFloat(aCol);

                if (layer < 1) continue;

                trace.B = true;
                traceStart = Math.min(t, traceStart);
                traceStop = t;

                float delay = 0.0f;              // measured delay
                delay = h.getFloat(refCol);

                float predicted = 0.0f;            // delay predicted by the layer model
                float Vf = 0.0f;
                if (bApplyStatic && staticsCol >= 0) {
                    Vf = h.getFloat(staticsCol);
                }
                float Ve= h.getFloat(gather.F[layer]);
                float dev= h.getFloat(gather.z[layer]);
                float dJ= h.getFloat(gather.D [layer]);
                float xJ= h.getFloat(gather.x [layer]);
                float wJ= h.getFloat(gather.y [layer]);
                float one = wJ * (float)Math.cos(2 * ( azimuth - xJ ));
                float vJ= h.getFloat(gather.B [layer]);
                float fJ= h.getFloat(gather.C [layer]);
                float two = fJ * (float)Math.cos(2 * ( azimuth - vJ ));
                predicted = Ve + dJ + dev + two + one - Vf;
                if (bApplyElev) {
                    float Pf = h.getFloat(rCol);
                    trace.data().addShiftToFirstSampleCoord(Pf);
                }
                try {
                    if (bApplyStatic) {
                        trace.F = Vf;
                        trace.data().addShiftToFirstSampleCoord(Vf);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyVelocity) {
                        trace.D = Ve;
                        trace.data().addShiftToFirstSampleCoord(-trace.D);
                        trace.C = 1000.0f * travelTime / (float) trace.D;
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyDelay) {
                        trace.E = dev + dJ;
                        trace.data().addShiftToFirstSampleCoord(-trace.E);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    if (bApplyAniso) {
                        trace.data().addShiftToFirstSampleCoord(-one);
                        trace.data().addShiftToFirstSampleCoord(-two);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                try {
                    float residual = delay - predicted;
                    if (Math.abs(residual) < maxResid) {
                        h.putFloat(rsCol, delay - predicted);
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            return;
       }
       catch (Exception ex) {
           ExceptionMonitor.add(ex);
           throw ex;
       }
    }

    public String getFilePath() { return filePath; }
    
    /**
     * Adds the delay-time, velocity, count and error columns for one layer to a table, fills them
     * row by row from settings, then mirrors them in the project database. A false result from
     * computeLayer at (0, 0) skips the layer entirely. Exceptions are reported, not rethrown, so a
     * failure part way through can leave columns added in memory but not in the database.
     */
    public void addDelayTimeColumns(Table_Abstract table, int layNo) {
        try {
            if (!settings.computeLayer(layNo, 0.0, 0.0)) {
                return;
            }
            
            String errName = Pecos.getColNameError(layNo);
            String countName = Pecos.getColNameCount(layNo);
            String layName = Pecos.getColNameDT(layNo);
            String velName = Pecos.getColNameVel(layNo);
            int layCol = table.column_append(layName, DataType.Double);
            int velCol = table.column_append(velName, DataType.Double);
            int countCol = table.column_append(countName, DataType.Double);
            int errorCol = table.column_append(errName, DataType.Double);

            int xCol = table.column_indexOfColumn(labels[2]);
            int yCol = table.column_indexOfColumn(labels[3]);
            for (int row = 0; row < table.row_count(); ++row) {
                double x = table.getDouble(row, xCol);
                double y = table.getDouble(row, yCol);
                try {
                    // computeLayer leaves its results in settings.delayTime and settings.velocity,
                    // so both reads must follow the call for the same row. Its return value is not
                    // checked per row.
                    settings.computeLayer(layNo, x, y);
                    table.putDouble(row, layCol, settings.delayTime);
                    table.putDouble(row, velCol, settings.velocity);
                    table.putDouble(row, countCol, 0.0);
                    table.putDouble(row, errorCol, 0.0);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            // The columns are added to the database before syncColumn and the SQL statements name
            // them. Count and error are set through SQL formatted from labels[15] and labels[0]
            // with the table and column names, while the delay-time and velocity columns are
            // synced from the table.
            DatabaseConnection db = project.get().getDatabase();
            db.addColumn(table.name(), layName, DataType.Double);
            db.addColumn(table.name(), velName, DataType.Double);
            db.addColumn(table.name(), errName, DataType.Double);
            db.addColumn(table.name(), countName, DataType.Double);
            db.syncColumn(table, layName);
            db.syncColumn(table, velName);
            String sql = String.format(labels[15], table.name(), errName);
            db.execute(sql);
            sql = String.format(labels[0], table.name(), countName);
            db.execute(sql);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Adds layer columns only where they are missing. If either table lacks either the delay-time
     * or the velocity column for a layer, both tables get all four columns for that layer. Tables
     * are refreshed once at the end.
     */
    public void rebuildLayers() {
        try {
            int maxLay = settings.getLayerCount(); 
            Table_Abstract receivers = (Table_Abstract) project.get().receiverTable();
            Table_Abstract shots = (Table_Abstract) project.get().shotTable();
            for (int iL = 1; iL <= maxLay; ++iL) {
                String layName = Pecos.getColNameDT(iL);
                String velName = Pecos.getColNameVel(iL);
                if (!receivers.column_exists(layName) || !receivers.column_exists(velName) ||
                    !shots.column_exists(layName) || !shots.column_exists(velName)) {
                    addDelayTimeColumns(receivers, iL);
                    addDelayTimeColumns(shots, iL);
                }
            }
            project.get().refreshTables();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    // rebuild all delay time tables (receivers and shots)
    public void rebuildTables(){
        try {
            // Links the database columns for layers 1 through 6 first. Then it appends the four
            // layer columns for every layer to both tables, whether or not they already exist.
            initializeLayers();
            int iMaxLayer = settings.getLayerCount(); 
            Table_Abstract receivers = (Table_Abstract) project.get().receiverTable();
            Table_Abstract shots = (Table_Abstract) project.get().shotTable();

            for (int iL = 1; iL<=iMaxLayer; ++iL){
                try {
                    addDelayTimeColumns(receivers, iL);
                    addDelayTimeColumns(shots, iL);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            project.get().refreshTables();

         }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Sets the anisotropy azimuth and magnitude values to 0 for every layer through the project's
     * initValue and then setValue. Only project values are touched; clearAnisotropyColumns also
     * zeroes the table columns.
     */
    public void resetAnisotropyColumns() {
        try {
            int maxLay = settings.getLayerCount();
            project.get().getDatabase();
            for (int iL = 1; iL <= maxLay; ++iL) {
                String aiName = Pecos.getColNameDtAnisAz(iL);
                String amName = Pecos.getColNameDtAnisMag(iL);
                try {
                    project.get().initValue(amName, 0.0);
                    project.get().initValue(aiName, (double)0);
                    project.get().setValue(amName, 0.0);
                    project.get().setValue(aiName, (double)0);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Resets the project values first. Then, for each layer, it zeroes both anisotropy columns in
     * the shot and receiver tables and syncs all four columns to the database.
     */
    public void clearAnisotropyColumns() {
        try {
            resetAnisotropyColumns(); 
            int maxLay = settings.getLayerCount();
            DatabaseConnection db = project.get().getDatabase();
            Table_Abstract shots = (Table_Abstract) project.get().shotTable();
            Table_Abstract receivers = (Table_Abstract) project.get().receiverTable();
            for (int iL = 1; iL <= maxLay; ++iL) {
                String aiName = Pecos.getColNameDtAnisAz(iL);
                String amName = Pecos.getColNameDtAnisMag(iL);
                int amCol = shots.column_indexOfColumn(amName);
                shots.column_setToValue(amCol, (double)0);
                int aiCol = shots.column_indexOfColumn(aiName);
                shots.column_setToValue(aiCol, (double)0);
                int recCol = receivers.column_indexOfColumn(amName);
                receivers.column_setToValue(recCol, (double)0);
                int recCol2 = receivers.column_indexOfColumn(aiName);
                try {
                    receivers.column_setToValue(recCol2, (double)0);
                    db.syncColumn(receivers, aiName);
                    db.syncColumn(receivers, amName);
                    db.syncColumn(shots, aiName);
                    db.syncColumn(shots, amName);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Links the layer columns for every layer from 1 up to 6.
     */
    public void initializeLayers() {
        try {
           this.addLayerColumns(1);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Links columns for the layer after the current last one and for each layer above it up to 6;
     * with 2 layers this covers layers 3 to 6.
     */
    public void addExtraLayer() {
        try {
            int maxLay = settings.getLayerCount();
            addLayerColumns(maxLay + 1);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * For each layer from start through 6, links seven per-layer column names into two database
     * tables; it then links the max-offset column from start - 1 through 6. With start 1 that
     * covers layers 0 to 6. With start 7 the first loop does nothing, but the second still links
     * layer 6. The anisotropy-azimuth name goes to labels[26] and labels[14]; all other names go
     * to labels[26] and labels[5]. Errors are reported, not thrown.
     */
    public void addLayerColumns(int start) {
        try {
            settings.getLayerCount(); 
            DatabaseConnection db = project.get().getDatabase();
            for (int iL = start; iL <= 6; ++iL) {
                String layName = Pecos.getColNameDT(iL);
                String velName = Pecos.getColNameVel(iL);
                String errName = Pecos.getColNameError(iL);
                String countName = Pecos.getColNameCount(iL);
                String aElvName = Pecos.getColNameElev(iL);
                String aiName = Pecos.getColNameDtAnisAz(iL);
                String amName = Pecos.getColNameDtAnisMag(iL);
                try {
                   db.linkColumn(labels[26], aiName);
                   db.linkColumn(labels[14], aiName);
                   db.linkColumn(labels[26], amName);
                   db.linkColumn(labels[5], amName);
                   db.linkColumn(labels[26], aElvName);
                   db.linkColumn(labels[5], aElvName);
                   db.linkColumn(labels[26], countName);
                   db.linkColumn(labels[5], countName);
                   db.linkColumn(labels[26], errName); 
                   db.linkColumn(labels[5], errName);
                   db.linkColumn(labels[26], layName);
                   db.linkColumn(labels[5], layName);
                   db.linkColumn(labels[26], velName);
                   db.linkColumn(labels[5], velName);
                }
                catch (Exception ex){
                    throw ex;
                }
            }
            
            for (int iL = start - 1; iL <= 6; ++iL) {
                // Skips layer -1, which a start of 0 would otherwise request.
                if (iL >= 0) {
                    String amName = Pecos.getColNameMaxOff(iL);
                    db.linkColumn(labels[26], amName);
                    db.linkColumn(labels[5], amName);
                }
            }
            project.get().refreshTables();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public String getOutputPath() { return outputPath; }
    
    public DelayTimeSettings getSettings() { return settings; }
    
    /**
     * A null argument is ignored and keeps the current settings. The new settings are stored
     * before the save, so if the save throws the object still holds them without history attached.
     * History is attached only after a successful save.
     */
    public void setSettings(DelayTimeSettings val) throws Exception {
        try {
            if (val == null) return;
            this.settings = val;

            saveSettings();
            this.settings.setHistory(this.history);
        }
        catch (Exception ex) {
           ExceptionMonitor.add(ex);
           throw ex;
        }
    }
   
    /**
     * Writes the settings to outputPath. Exceptions are reported and rethrown.
     */
    public void saveSettings() throws Exception  {
        try {
            this.settings.saveToFile(outputPath);
        }
        catch (Exception ex) {
           ExceptionMonitor.add(ex);
           throw ex;
        }
    }
    
    /**
     * Builds a ready analysis in a fixed order. It checks the path, sets depthScale from the
     * project's units, and creates default settings pointed at outputPath. It then links layer
     * columns from one past the current layer count, zeroes the anisotropy values, and opens the
     * history last. A missing path throws with message labels[18]; all errors are reported and
     * rethrown.
     */
    public DelayTimeAnalysis(String filePath, RefractionProject project) throws Exception {
        try {
            this.project = new WeakReference<RefractionProject>(project);

            if (!Tools_FileSystem.exists_path(filePath)) throw new Exception(DelayTimeAnalysis.labels[18]);
            try {
               this.filePath = filePath;
               depthScale = 100.0;
               // The parameter still holds a strong reference here, so get() cannot return null
               // while the constructor runs.
               if (this.project.get().units_feet()) {
                   depthScale = 300.0;
               }
            }
            catch (Exception ex) {
               throw ex;
            }
            this.settings = new DelayTimeSettings();
            this.outputPath = this.filePath + DelayTimeAnalysis.labels[27];
            this.settings.setFilePath(this.outputPath);
            // Runs with the fresh settings' layer count, and resetAnisotropyColumns then reads
            // that same count.
            addExtraLayer();

            this.resetAnisotropyColumns();

            this.historyPath = this.filePath + DelayTimeAnalysis.labels[10];

            this.history = new History(this.historyPath);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * 29 strings filled once by the static initializer. Code refers to them only by index, as
     * header entry names, table names, path suffixes, SQL format strings and an exception message.
     */
    private static final String[] labels;
    
    // decodes the label table; two encoded blocks with different keys
    static {
        // Each pass reads length-prefixed segments. charAtIndex holds the current segment's
        // length, and after a segment the character just past it gives the next length. Every
        // character is XORed with correctionValue ^ mask, where mask cycles through seven values
        // by position within the segment. When a pass reaches the end of its string, the second
        // pass restarts with its own content, first length and key, and the loop ends after that
        // pass.
        final String[] buffer = new String[29];
        int index = 0;
        String content = "";
        int length = content.length();
        char charAtIndex = '\u0016';
        int index2 = -1;
        int correctionValue = 108;
        boolean secondPart = false;
        while (true) {
            ++index2;
            final char[] array = content.substring(index2, index2 + charAtIndex).toCharArray();
            for (int n5 = 0; n5 < array.length; ++n5) {
                int mask;
                switch (n5 % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                array[n5] = (char) (array[n5] ^ (correctionValue ^ mask));
            }
            // Entries from both passes go into one buffer in order, and interning makes equal
            // entries share one String instance.
            buffer[index++] = new String(array).intern();
            index2 += charAtIndex;
            if (index2 < length) {
                charAtIndex = content.charAt(index2);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            content = "";
            length = content.length();
            charAtIndex = '\n';
            index2 = -1;
            correctionValue = 66;
        }
        labels = buffer;
    }
}
