/*
 * Adjusts a refraction project's per-layer delay-time data. It copies one layer's columns onto
 * another, scores each pick's misfit, and estimates shot or receiver delay times from an ensemble
 * of traces. A single shared instance holds three ten-slot accumulator arrays that both solvers
 * reset and fill. Each method reads the project through RefractionProject.getInstance() and uses
 * the project's delay-time model, receiver and shot tables and change log. Header entries are
 * located by looking up pairs of strings from the static messages table in the ensemble's
 * dictionary. Exceptions are passed to ExceptionMonitor rather than thrown to callers.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JOptionPane;

/**
 * Holds the per-layer accumulators used by the two solvers; callers reach it only through
 * getInstance().
 */
public class DelayTimeAdjuster {

    // member variables
    protected static DelayTimeAdjuster instance = null;

    /**
     * Per-layer sum of |residual| times weight, indexed directly by layer number; slot 0 is never
     * added to because traces with layer below 1 are skipped.
     */
    protected double[] weightedAbsError = new double[10];

    /**
     * Per-layer sum of the clamped non-negative delay estimate times weight, indexed like
     * weightedAbsError.
     */
    protected double[] weightedPositiveError = new double[10];

    /**
     * Per-layer sum of weights, seeded with 1.0E-40 so the divisions in the solvers never divide
     * by exactly zero.
     */
    protected double[] weightSums = new double[10];

    /**
     * Protected so that outside this package and subclasses instances come only from
     * getInstance().
     */
    protected DelayTimeAdjuster() {
    }

    /**
     * Builds the instance on the first call and returns the same object afterwards; if
     * construction throws, the exception is recorded and null is returned.
     */
    public static DelayTimeAdjuster getInstance() {
        try {
            if (instance == null) {
                instance = new DelayTimeAdjuster();
            }
            return instance;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Copies layer fromLayer onto layer toLayer after the user confirms. It copies the layer
     * definition in the model, then the six per-layer columns in both tables. When the source was
     * the highest-numbered layer, the change log is also asked to remove that layer's columns
     * under two message keys. Returns without changes if either number is outside 1..layerCount,
     * if both are equal, or if the user does not answer Yes.
     */
    public void swapColumns(final int fromLayer, final int toLayer) {
        while (true) {
            try {
                final RefractionProject project = RefractionProject.getInstance();
                final DelayTimeModel model = project.getDelayTimeModel();
                final LayerSet layers = model.getLayers();
                final int layerCount = layers.getLayerCount();
                // Layers are numbered from 1, so for 3 layers only 1, 2 and 3 pass both range
                // checks.
                if (toLayer < 1 || toLayer > layerCount) {
                    return;
                }
                if (fromLayer < 1 || fromLayer > layerCount) {
                    return;
                }
                if (toLayer == fromLayer) {
                    return;
                }
                // The messages[17] format takes toLayer first and fromLayer second, and
                // messages[14] is appended as the rest of the prompt.
                String text = String.format(DelayTimeAdjuster.messages[17], toLayer, fromLayer);
                final String prompt = text + DelayTimeAdjuster.messages[14];
                text = DelayTimeAdjuster.messages[24];
                // Any answer other than Yes, including closing the dialog, leaves the model and
                // tables untouched.
                if (JOptionPane.showConfirmDialog(null, prompt, text, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                // Recorded before copyLayer and layersChanged run, so the test uses the layer
                // count the user confirmed against.
                boolean wasLastLayer = false;
                if (fromLayer == layerCount) {
                    wasLastLayer = true;
                }
                // The model is updated first; the table columns are copied afterwards, and
                // layersChanged notifies the model of the new layer contents.
                layers.copyLayer(fromLayer, toLayer);
                model.layersChanged();
                try {
                    while (true) {
                        // Each call handles one column kind in both tables. A failure inside one
                        // call is recorded there and does not stop the remaining kinds.
                        copyColumnValues(Pecos.getColNameDT(fromLayer), Pecos.getColNameDT(toLayer));
                        copyColumnValues(Pecos.getColNameDtAnisAz(fromLayer), Pecos.getColNameDtAnisAz(toLayer));
                        copyColumnValues(Pecos.getColNameDtAnisMag(fromLayer), Pecos.getColNameDtAnisMag(toLayer));
                        copyColumnValues(Pecos.getColNameElev(fromLayer), Pecos.getColNameElev(toLayer));
                        copyColumnValues(Pecos.getColNameError(fromLayer), Pecos.getColNameError(toLayer));
                        copyColumnValues(Pecos.getColNameVel(fromLayer), Pecos.getColNameVel(toLayer));
                        // the last layer's columns are dropped once it has been copied
                        if (wasLastLayer) {
                            // Only reached when fromLayer was the last layer, e.g. copying 3 onto
                            // 1 with 3 layers; the same six column names are sent once with
                            // messages[15] and once with messages[19].
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameDT(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameDtAnisAz(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameDtAnisMag(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameElev(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameError(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[15], Pecos.getColNameVel(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameDT(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameDtAnisAz(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameDtAnisMag(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameElev(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameError(fromLayer));
                            project.getChangeLog().removeColumn(DelayTimeAdjuster.messages[19], Pecos.getColNameVel(fromLayer));
                        }
                        break;
                    }
                } catch (Exception ex) {
                    throw ex;
                }
                // Runs only after every copy and removal request, so listeners are told about the
                // data and column change once.
                project.dataChanged();
                Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return;
            }
            break;
        }
    }

    /**
     * Copies sourceColumn onto targetColumn as doubles, first in the receiver table and then in
     * the shot table. Each table is handled only if it has the source column, and each copy is
     * reported to the change log under the target name. Any exception is recorded, and the call
     * returns normally.
     */
    protected void copyColumnValues(String sourceColumn, String targetColumn) {
        try {
            // Writes a progress line to standard output joining the source and target names with
            // messages[13] and messages[2].
            System.out.println(DelayTimeAdjuster.messages[13] + sourceColumn + DelayTimeAdjuster.messages[2] + targetColumn);
            RefractionProject project = RefractionProject.getInstance();
            try {
                if (project.receiverTable().column_exists(sourceColumn)) {
                    project.receiverTable().column_copy_double(sourceColumn, targetColumn);
                    project.getChangeLog().columnChanged(project.receiverTable(), targetColumn);
                }
            } catch (Exception ex) {
                throw ex;
            }
            // Any exception in the receiver-table step is rethrown to the outer handler, so it
            // also skips this shot-table step for the same column.
            try {
                if (project.shotTable().column_exists(sourceColumn)) {
                    project.shotTable().column_copy_double(sourceColumn, targetColumn);
                    project.getChangeLog().columnChanged(project.shotTable(), targetColumn);
                }
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Recomputes the absolute pick misfit for each trace of the ensemble and stores it in the
     * trace's DelayTimePickError record. The misfit is the corrected pick time minus predicted
     * travel time, shot delay and receiver delay. Nothing is changed if the ensemble is null or
     * the model has no layers.
     */
    public void updatePickErrors(Ensemble ensemble) {
        while (true) {
            try {
                final RefractionProject project = RefractionProject.getInstance();
                final DelayTimeModel model = project.getDelayTimeModel();
                if (ensemble == null) {
                    return;
                }
                if (model.getLayers().getLayerCount() < 1) {
                    return;
                }
                // The two prepare calls are made before the dictionary lookups that follow each of
                // them, and prepDelayTimeAnalysisIndices is called before the loop reads the
                // ensemble's per-layer index arrays.
                EchosSurveyCatalog.getInstance().prepare(ensemble);
                final int firstCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[26]);
                DelayTimeHeaders.getInstance().prepare(ensemble);
                final int secondCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[12]);
                final int layerIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[0]);
                final int pickIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[22]);
                final int startXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[11]);
                final int startYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[18]);
                final int endXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], DelayTimeAdjuster.messages[11]);
                final int endYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], DelayTimeAdjuster.messages[18]);
                ensemble.prepDelayTimeAnalysisIndices();
                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                    final Column_Abstract header = ensemble.trace(traceIndex).header();
                    final EnsembleTrace.DelayTimePickError pickError = ensemble.trace(traceIndex).delayTimePickErrorData();
                    // The layer is stored and the error set to the -9999.0 sentinel before any
                    // skip test, so traces that are skipped keep the sentinel rather than a stale
                    // error.
                    pickError.layer = header.getInt(layerIndex);
                    pickError.error = -9999.0f;
                    float pickTime = header.getFloat(pickIndex);
                    // Traces are scored only when the layer is at least 1, the pick is above 0.1
                    // and the trace is not excluded; a pick of 0 or a negative value counts as no
                    // pick.
                    if (pickError.layer < 1) {
                        continue;
                    }
                    if (!(pickTime > 0.1f)) {
                        continue;
                    }
                    if (ensemble.trace(traceIndex).excluded) {
                        continue;
                    }
                    final double startX = header.getDouble(startXIndex);
                    final double startY = header.getDouble(startYIndex);
                    final double endX = header.getDouble(endXIndex);
                    final double endY = header.getDouble(endYIndex);
                    final double dx = endX - startX;
                    final double dy = endY - startY;
                    // The 1.0E-40 term keeps the square-root argument above zero when the start
                    // and end points coincide.
                    final float distance = (float)Math.sqrt(dx * dx + dy * dy + 1.0E-40);
                    // Velocity is the mean of the two per-layer velocities, e.g. (2000 + 3000) / 2
                    // = 2500.
                    final float firstVelocity = header.getFloat(ensemble.firstVelocityIndices[pickError.layer]);
                    final float secondVelocity = header.getFloat(ensemble.secondVelocityIndices[pickError.layer]);
                    final float velocity = 0.5f * (firstVelocity + secondVelocity);
                    // Travel time is distance over velocity scaled by 1000, e.g. 1000 * 500 / 2500
                    // = 200.
                    final float travelTime = 1000.0f * distance / velocity;
                    final float shotDelay = (float)header.getDouble(ensemble.shotDelayIndices[pickError.layer]);
                    final float receiverDelay = (float)header.getDouble(ensemble.receiverDelayIndices[pickError.layer]);
                    final float secondCorrection = header.getFloat(secondCorrectionIndex);
                    final float firstCorrection = header.getFloat(firstCorrectionIndex);
                    // Both correction entries are added to the raw pick before comparing it with
                    // the model.
                    pickTime = pickTime + secondCorrection + firstCorrection;
                    // Example: corrected pick 250, travel 200, shot delay 30 and receiver delay 15
                    // give a residual of 5.
                    final float residual = pickTime - (travelTime + shotDelay + receiverDelay);
                    pickError.error = Math.abs(residual);
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
            break;
        }
    }

    /**
     * Estimates the receiver delay time and its error for each layer from a receiver ensemble. For
     * every usable trace it accumulates a weighted non-negative delay and weighted |residual|. For
     * each layer with enough total weight it writes the weighted means into every trace header
     * and, when updateTables is true, into the receiver table row. Returns true if at least one
     * layer was written, and false for a null ensemble, no layers, a non-receiver ensemble or an
     * exception.
     */
    public boolean solveReceiverDelayTimes(Ensemble ensemble, boolean updateTables) {
        try {
            final RefractionProject project = RefractionProject.getInstance();
            final DelayTimeModel model = project.getDelayTimeModel();
            if (ensemble == null) {
                return false;
            }
            if (model.getLayers().getLayerCount() < 1) {
                return false;
            }
            // A value of 1 or more counts as a receiver ensemble; that value is also the key for
            // receiverRowIndex and is used in the change-log messages.
            final int receiverEnsemble = Tools_Ensemble.isReceiverEnsemble(ensemble);
            if (receiverEnsemble < 1) {
                return false;
            }
            // The accumulators are instance fields shared with solveShotDelayTimes, so they are
            // cleared at the start of each solve.
            for (int layer = 0; layer < weightedPositiveError.length; ++layer) {
                weightedAbsError[layer] = 0.0;
                weightedPositiveError[layer] = 0.0;
                weightSums[layer] = 1.0E-40;
            }
            EchosSurveyCatalog.getInstance().prepare(ensemble);
            final int firstCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[9], DelayTimeAdjuster.messages[20]);
            DelayTimeHeaders.getInstance().prepare(ensemble);
            final int secondCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[21], DelayTimeAdjuster.messages[16]);
            final int layerIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[1]);
            final int pickIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[5]);
            final int startXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[8]);
            final int startYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[10]);
            final int endXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[25], DelayTimeAdjuster.messages[11]);
            final int endYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], DelayTimeAdjuster.messages[18]);
            // The layer read from each header indexes both the ensemble's per-layer index arrays
            // and the ten-slot accumulators directly.
            ensemble.prepDelayTimeAnalysisIndices();
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                final Column_Abstract header = ensemble.trace(traceIndex).header();
                final int layer = header.getInt(layerIndex);
                float pickTime = header.getFloat(pickIndex);
                // Traces are skipped under the same conditions as in updatePickErrors: layer below
                // 1, pick not above 0.1, or excluded.
                if (layer < 1) {
                    continue;
                }
                if (!(pickTime > 0.1f)) {
                    continue;
                }
                if (ensemble.trace(traceIndex).excluded) {
                    continue;
                }
                final double startX = header.getDouble(startXIndex);
                final double startY = header.getDouble(startYIndex);
                final double endX = header.getDouble(endXIndex);
                final double endY = header.getDouble(endYIndex);
                final double dx = endX - startX;
                final double dy = endY - startY;
                final float distance = (float)Math.sqrt(dx * dx + dy * dy + 1.0E-40);
                final float firstVelocity = header.getFloat(ensemble.firstVelocityIndices[layer]);
                final float secondVelocity = header.getFloat(ensemble.secondVelocityIndices[layer]);
                final float velocity = 0.5f * (firstVelocity + secondVelocity);
                final float travelTime = 1000.0f * distance / velocity;
                final float shotDelay = (float)header.getDouble(ensemble.shotDelayIndices[layer]);
                final float receiverDelay = (float)header.getDouble(ensemble.receiverDelayIndices[layer]);
                final float secondCorrection = header.getFloat(secondCorrectionIndex);
                final float firstCorrection = header.getFloat(firstCorrectionIndex);
                pickTime = pickTime + secondCorrection + firstCorrection;
                final float residual = pickTime - (travelTime + shotDelay + receiverDelay);
                // large residuals get a smaller weight
                final float scaledResidual = Math.abs(residual) / 20.0f;
                // Example: |residual| 20 gives scaledResidual 1 and weight 0.5, |residual| 40
                // gives 0.2, and a residual of 0 gives 1.
                final double weight = 1.0 / (1.0 + scaledResidual * scaledResidual);
                // The receiver's own delay is left out here, so this is what the pick implies for
                // it. For example, 250 - 200 - 30 = 20; a negative result is clamped to 0.
                float positiveDelay = pickTime - travelTime - shotDelay;
                positiveDelay = Math.max(positiveDelay, 0.0f);
                // The weighted |residual| includes the receiver delay already in the header, so it
                // measures the misfit of the model before this solve.
                weightedAbsError[layer] += Math.abs(residual) * weight;
                weightedPositiveError[layer] += positiveDelay * weight;
                weightSums[layer] += weight;
            }
            boolean updated = false;
            for (int layer = 0; layer < weightedPositiveError.length; ++layer) {
                // A layer is written only when its weights sum above 0.5. For example, one trace
                // with |residual| under 20 is enough, but one trace with |residual| 40 (weight
                // 0.2) is not. Slot 0 keeps only its 1.0E-40 seed and is never written.
                if (weightSums[layer] > 0.5) {
                    updated = true;
                    // Weighted means: two traces with delays 20 and 30 and weights 1 and 0.5 give
                    // (20 + 15) / 1.5 ≈ 23.3.
                    final double delayTime = weightedPositiveError[layer] / weightSums[layer];
                    final double delayError = weightedAbsError[layer] / weightSums[layer];
                    final int errorIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], Pecos.getColNameError(layer));
                    // Every trace in the ensemble gets the new values, including traces skipped
                    // during accumulation.
                    for (int j = 0; j < ensemble.traceCount(); ++j) {
                        final Column_Abstract traceHeader = ensemble.trace(j).header();
                        traceHeader.putDouble(ensemble.receiverDelayIndices[layer], delayTime);
                        traceHeader.putDouble(errorIndex, delayError);
                    }
                    // With updateTables false, only the ensemble headers change and nothing is
                    // logged.
                    if (!updateTables) {
                        continue;
                    }
                    final String dtColumn = Pecos.getColNameDT(layer);
                    // The receiver table row is found by the receiver number returned by
                    // isReceiverEnsemble.
                    final int row = project.receiverRowIndex().get(receiverEnsemble);
                    final int dtColumnIndex = project.receiverTable().column_indexOfColumn(dtColumn);
                    project.receiverTable().putDouble(row, dtColumnIndex, delayTime);
                    // The messages[4] and messages[23] formats take the column name, the value and
                    // the receiver number, in that order.
                    String message = DelayTimeAdjuster.messages[4];
                    message = String.format(message, dtColumn, delayTime, receiverEnsemble);
                    project.getChangeLog().addMessage(message);
                    final String errorColumn = Pecos.getColNameError(layer);
                    final int errorColumnIndex = project.receiverTable().column_indexOfColumn(errorColumn);
                    project.receiverTable().putDouble(row, errorColumnIndex, delayError);
                    message = DelayTimeAdjuster.messages[23];
                    message = String.format(message, errorColumn, delayError, receiverEnsemble);
                    project.getChangeLog().addMessage(message);
                }
            }
            return updated;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Mirrors solveReceiverDelayTimes for a shot ensemble. It solves for the shot delay with a
     * wider weighting scale and writes the results to shot delay entries and the shot table.
     * Returns true if any layer was written.
     */
    public boolean solveShotDelayTimes(Ensemble ensemble, boolean updateTables) {
        try {
            final RefractionProject project = RefractionProject.getInstance();
            final DelayTimeModel model = project.getDelayTimeModel();
            if (ensemble == null) {
                return false;
            }
            if (model.getLayers().getLayerCount() < 1) {
                return false;
            }
            // A value of 1 or more counts as a shot ensemble and is used as the shotRowIndex key
            // and in log messages.
            final int shotEnsemble = Tools_Ensemble.isShotEnsemble(ensemble);
            if (shotEnsemble < 1) {
                return false;
            }
            // Clears the same shared accumulators that the receiver solver uses.
            for (int layer = 0; layer < weightedPositiveError.length; ++layer) {
                weightedAbsError[layer] = 0.0;
                weightedPositiveError[layer] = 0.0;
                weightSums[layer] = 1.0E-40;
            }
            EchosSurveyCatalog.getInstance().prepare(ensemble);
            final int firstCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[26]);
            DelayTimeHeaders.getInstance().prepare(ensemble);
            final int secondCorrectionIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[12]);
            final int layerIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[0]);
            final int pickIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[7], DelayTimeAdjuster.messages[22]);
            final int startXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[11]);
            final int startYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], DelayTimeAdjuster.messages[18]);
            final int endXIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], DelayTimeAdjuster.messages[11]);
            final int endYIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[15], DelayTimeAdjuster.messages[18]);
            ensemble.prepDelayTimeAnalysisIndices();
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                final Column_Abstract header = ensemble.trace(traceIndex).header();
                final int layer = header.getInt(layerIndex);
                float pickTime = header.getFloat(pickIndex);
                if (layer < 1) {
                    continue;
                }
                if (!(pickTime > 0.1f)) {
                    continue;
                }
                if (ensemble.trace(traceIndex).excluded) {
                    continue;
                }
                final double startX = header.getDouble(startXIndex);
                final double startY = header.getDouble(startYIndex);
                final double endX = header.getDouble(endXIndex);
                final double endY = header.getDouble(endYIndex);
                final double dx = endX - startX;
                final double dy = endY - startY;
                final float distance = (float)Math.sqrt(dx * dx + dy * dy + 1.0E-40);
                final float firstVelocity = header.getFloat(ensemble.firstVelocityIndices[layer]);
                final float secondVelocity = header.getFloat(ensemble.secondVelocityIndices[layer]);
                final float velocity = 0.5f * (firstVelocity + secondVelocity);
                final float travelTime = 1000.0f * distance / velocity;
                final float shotDelay = (float)header.getDouble(ensemble.shotDelayIndices[layer]);
                final float receiverDelay = (float)header.getDouble(ensemble.receiverDelayIndices[layer]);
                final float secondCorrection = header.getFloat(secondCorrectionIndex);
                final float firstCorrection = header.getFloat(firstCorrectionIndex);
                pickTime = pickTime + secondCorrection + firstCorrection;
                final float residual = pickTime - (travelTime + shotDelay + receiverDelay);
                // large residuals get a smaller weight
                final float scaledResidual = Math.abs(residual) / 60.0f;
                // With a scale of 60, |residual| 60 gives weight 0.5 and |residual| 120 gives 0.2,
                // so larger misfits are down-weighted less sharply than in the receiver solve.
                final double weight = 1.0 / (1.0 + scaledResidual * scaledResidual);
                // The receiver delay is subtracted here, so the estimate is for the shot's delay;
                // e.g. 250 - 200 - 15 = 35, and negative values clamp to 0.
                float positiveDelay = pickTime - travelTime - receiverDelay;
                positiveDelay = Math.max(positiveDelay, 0.0f);
                weightedAbsError[layer] += Math.abs(residual) * weight;
                weightedPositiveError[layer] += positiveDelay * weight;
                weightSums[layer] += weight;
            }
            boolean updated = false;
            for (int layer = 0; layer < weightedPositiveError.length; ++layer) {
                // Same threshold and averaging as the receiver solve; layers with weights summing
                // to 0.5 or less keep their existing values.
                if (weightSums[layer] > 0.5) {
                    updated = true;
                    final double delayTime = weightedPositiveError[layer] / weightSums[layer];
                    final double delayError = weightedAbsError[layer] / weightSums[layer];
                    // The error entry is looked up under messages[19], while the receiver solve
                    // uses messages[15].
                    final int errorIndex = ensemble.dictionary().getEntryIndex(DelayTimeAdjuster.messages[19], Pecos.getColNameError(layer));
                    for (int j = 0; j < ensemble.traceCount(); ++j) {
                        final Column_Abstract traceHeader = ensemble.trace(j).header();
                        traceHeader.putDouble(ensemble.shotDelayIndices[layer], delayTime);
                        traceHeader.putDouble(errorIndex, delayError);
                    }
                    if (!updateTables) {
                        continue;
                    }
                    final String dtColumn = Pecos.getColNameDT(layer);
                    // The shot table row is found by the shot number returned by isShotEnsemble,
                    // and the messages[3] and messages[6] formats take the column, the value and
                    // the shot number.
                    final int row = project.shotRowIndex().get(shotEnsemble);
                    final int dtColumnIndex = project.shotTable().column_indexOfColumn(dtColumn);
                    project.shotTable().putDouble(row, dtColumnIndex, delayTime);
                    String message = DelayTimeAdjuster.messages[3];
                    message = String.format(message, dtColumn, delayTime, shotEnsemble);
                    project.getChangeLog().addMessage(message);
                    final String errorColumn = Pecos.getColNameError(layer);
                    final int errorColumnIndex = project.shotTable().column_indexOfColumn(errorColumn);
                    project.shotTable().putDouble(row, errorColumnIndex, delayError);
                    message = DelayTimeAdjuster.messages[6];
                    message = String.format(message, errorColumn, delayError, shotEnsemble);
                    project.getChangeLog().addMessage(message);
                }
            }
            return updated;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Text table of 27 entries filled by the static initializer and used by every method for
     * dialog text, log formats and dictionary lookup keys.
     */
    private static final String[] messages;

    static {
        // Entries from both blocks are stored in order in one array, so the first block's entries
        // come before the second block's.
        final String[] decoded = new String[27];
        int count = 0;
        // two encoded blocks; each entry is followed by the length of the next one
        final String[] blocks = { "", "" };
        // Length of the first entry in each block; later lengths are read from the character that
        // follows each entry.
        final char[] firstLengths = { '\u0010', '\b' };
        // One key per block, combined with the position mask for every character of that block.
        final int[] blockKeys = { 76, 121 };
        // Cycled by character position within an entry, so index k uses mask[k % 7].
        final int[] mask = { 112, 114, 69, 76, 95, 57, 28 };
        for (int block = 0; block < blocks.length; block++) {
            final String data = blocks[block];
            final int length = data.length();
            char entryLength = firstLengths[block];
            int pos = -1;
            while (true) {
                pos++;
                // The loop starts pos at -1 and increments it first, so each entry is read
                // starting just after its length character; the first entry starts at index 0.
                final char[] chars = data.substring(pos, pos + entryLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    // Each character is XORed with the block key XORed with the mask value for its
                    // position.
                    chars[k] = (char) (chars[k] ^ (blockKeys[block] ^ mask[k % 7]));
                }
                // Interned so that equal entries share one String instance.
                decoded[count++] = new String(chars).intern();
                pos += entryLength;
                if (pos >= length) {
                    break;
                }
                // When data remains after an entry, the character at pos gives the length of the
                // next entry.
                entryLength = data.charAt(pos);
            }
        }
        messages = decoded;
        // The instance field is reset here, so the first getInstance() call creates the object.
        DelayTimeAdjuster.instance = null;
    }
}
