/*
 * Refines one ensemble's shot or receiver position by alternating between delay-time averaging and
 * position shifting. calculateDelayTimes copies header coordinates, traveltimes and up to ten
 * per-layer delays into each trace's GeometryError record, then runs the shot and/or receiver pass
 * that the ensemble type selects. Each pass loops up to six times: computeWeightedAverages turns
 * weighted traveltime residuals into per-layer delays written on every trace, and
 * computeTraceOffsets turns the remaining residuals into per-trace XY shifts along the azimuth.
 * The mean of those shifts moves the position until the mean is 0.5 or smaller. The resulting
 * offset from the header position is then written as a distance and azimuth into headers and
 * tables.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.EnsembleHeaderIndices;
import com.BrasaLin.Refraction.RefractionContext;

/**
 * Computes delay times from the geometry model; iteratively corrects shot and receiver positions
 * using weighted averages of the time residuals.
 */
public class DelayTimeCalculator {

    /**
     * Singleton instance
     */
    protected static DelayTimeCalculator instance = null;
    
    /**
     * Weighted residual sums per layer
     */
    protected double[] sumWeights;
    
    /**
     * Weight totals per layer
     */
    protected double[] countWeights;
    
    /**
     * Scale factor for weighting
     */
    protected float weightScale;
    
    /**
     * Header indices
     */
    protected EnsembleHeaderIndices headerIndices;
    
    
    /**
     * Default constructor
     */
    protected DelayTimeCalculator() {
        
        // Ten slots, matching the ten layer delays read in calculateDelayTimes; a trace's layer
        // number indexes these arrays directly, so layers must stay below 10.
        this.sumWeights = new double[10];
        this.countWeights = new double[10];
        // Residual size at which a trace's weight halves: a residual of 50 gives weight 1/(1+1) =
        // 0.5, and 100 gives 1/(1+4) = 0.2.
        this.weightScale = 50.0f;
        // Empty until prepare is called in calculateDelayTimes; the compute methods read these
        // indices, so they rely on that call having run first.
        this.headerIndices = new EnsembleHeaderIndices();
    }
    
    
    /**
     * Singleton get instance method.
     */
    public static DelayTimeCalculator getInstance() {
        
        // Lazily creates the single instance on first use; any exception is passed to
        // ExceptionMonitor and the caller gets null.
        try {
            
            if (instance == null) {
                instance = new DelayTimeCalculator();
            }
            
            return instance;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    
    /**
     * Compute receiver positions and delay times based on current model and ensemble data
     * @param updateTable whether to update the receiver table
     * @param updateHeader whether to update the receiver trace header values
     * @param receiverEnsemble current receiver ensemble
     */
    protected void computeReceiverDelays(boolean updateTable, boolean updateHeader, Ensemble receiverEnsemble) {
        try {
            
            RefractionContext refCon = RefractionContext.getInstance();
            DelayTimeModel model = refCon.getModel();
            // Hard cap on correction passes, so the loop ends even if the mean shift never falls
            // to the 0.5 threshold.
            int maxIterations = 6;
            boolean doTheCorrections = true;
            EnsembleTrace trace;
            EnsembleTrace.GeometryError g;
            EnsembleTrace.GeometryError g1;
            double avgReceiverShiftX, avgReceiverShiftY, avgReceiverShiftMag;
            double dummyDist, dummyAz;
            
            // The ensemble's coordinate record is reset to invalid up front, so an early failure
            // leaves it marked invalid. The receiver ensemble key becomes the row key for the
            // delay table and receiver index below.
            Ensemble.PredictedCoordinates coords = receiverEnsemble.predictedCoordinates();
            coords.valid = false;
            coords.ensembleKey = Tools_Ensemble.isReceiverEnsemble(receiverEnsemble);
            // Repeat until the mean receiver shift becomes small
            for (int jj = 0; doTheCorrections && jj < maxIterations; ++jj) {
                
                // The trace source is loaded on the first pass only, unless forceReload asks for a
                // load before every pass.
                if (jj == 0 || refCon.forceReload) {
                    model.getTraceSource().load(receiverEnsemble);
                }
                // Weighted averages of the residuals into the receiver delays
                this.computeWeightedAverages(receiverEnsemble, false, true);

                // Per-trace position shifts from the current delays
                this.computeTraceOffsets(receiverEnsemble, (jj == 0));

                // minor adjustment to receiver xy locations
                avgReceiverShiftX = avgReceiverShiftY = 0.0;
                // Starting at 1e-20 rather than 0 keeps the divisions below finite. With no usable
                // trace, the mean shift is 0/1e-20 = 0, and valid stays false because 1e-20 < 0.5.
                double accum = 1e-20;
                for (int tt = 0; tt < receiverEnsemble.traceCount(); ++tt) {
                    trace = receiverEnsemble.trace(tt);
                    g = trace.geometryErrorData();
                    // Only traces flagged okay and assigned a refracting layer contribute to the
                    // mean shift.
                    if (trace.traceOkay() && g.layer >= 1) {
                        accum += 1.0;
                        avgReceiverShiftX += g.receiverShiftX;
                        avgReceiverShiftY += g.receiverShiftY;
                    }
                }

                coords.valid = accum > 0.5;
                avgReceiverShiftX /= accum;
                avgReceiverShiftY /= accum;
                avgReceiverShiftMag = Math.sqrt(avgReceiverShiftX * avgReceiverShiftX + avgReceiverShiftY * avgReceiverShiftY);
                // The loop stops once the mean shift is 0.5 or less. For example, a mean of (0.3,
                // 0.4) has magnitude 0.5 and ends the iteration.
                doTheCorrections = avgReceiverShiftMag > 0.5;
                // Every trace's receiver position moves by the same mean shift, and this happens
                // after the convergence test. The final small shift is therefore still applied on
                // the pass that ends the loop.
                for (int tt = 0; tt < receiverEnsemble.traceCount(); ++tt) {
                    g1 = receiverEnsemble.trace(tt).geometryErrorData();
                    g1.receiverX += avgReceiverShiftX;
                    g1.receiverY += avgReceiverShiftY;
                }
            }

            // Now get the results and plop 'em where they're needed!
            g = receiverEnsemble.trace(0).geometryErrorData();
            // Origin comes from the first trace's header and delta from its corrected position, so
            // the ensemble needs at least one trace. The delta is kept in coords even when the
            // result turns out invalid.
            coords.originX = receiverEnsemble.trace(0).header().getDouble(headerIndices.recvXIndex);
            coords.originY = receiverEnsemble.trace(0).header().getDouble(headerIndices.recvYIndex);
            coords.deltaX = g.receiverX - coords.originX;
            coords.deltaY = g.receiverY - coords.originY;
            // With no usable traces, nothing is written to headers or tables.
            if (!coords.valid) {
                return;
            }
            // The 0.01 term keeps the distance at least 0.1. For example, a delta of (3, 4) gives
            // sqrt(25.01) ≈ 5.001. The azimuth is in radians, measured from the +X axis by atan2.
            dummyDist = Math.sqrt(coords.deltaX * coords.deltaX + coords.deltaY * coords.deltaY + 0.01);
            dummyAz = Math.atan2(coords.deltaY, coords.deltaX);
            if (updateHeader) {
                // Writes the distance and azimuth as float header values across the receiver
                // ensemble.
                Tools_Ensemble.setHeaderFloat(receiverEnsemble, lookupStrings[2], lookupStrings[11], (float) dummyDist);
                Tools_Ensemble.setHeaderFloat(receiverEnsemble, lookupStrings[9], lookupStrings[6], (float) dummyAz);
            }
            // Header output and table output are independent; the table step runs only when
            // updateTable is true.
            if (!updateTable) {
                return;
            }
            Table_Abstract recvTab = refCon.receiverTable();
            // Initialize default distance and azimuth values
            refCon.getDelayTable().initValue(lookupStrings[9], lookupStrings[11], 0.0);
            refCon.getDelayTable().initValue(lookupStrings[9], lookupStrings[6], 0.0);

            dummyDist = Math.sqrt(coords.deltaX * coords.deltaX + coords.deltaY * coords.deltaY + 0.01);
            dummyAz = Math.atan2(coords.deltaY, coords.deltaX);

            // Set current receiver distance and azimuth, and guarantee columns there
            refCon.getDelayTable().setValue(lookupStrings[9], lookupStrings[11], coords.ensembleKey, dummyDist);
            refCon.getDelayTable().setValue(lookupStrings[9], lookupStrings[6], coords.ensembleKey, dummyAz);

            // Missing receiver-table columns are appended before their indices are looked up.
            // Otherwise column_indexOfColumn would have no column to find.
            if (!recvTab.column_exists(lookupStrings[11])) {
                recvTab.column_append(lookupStrings[11], DataType.Double);
            }
            if (!recvTab.column_exists(lookupStrings[6])) {
                recvTab.column_append(lookupStrings[6], DataType.Double);
            }
            int indexElevation = recvTab.column_indexOfColumn(lookupStrings[11]);
            int indexAzimuth = recvTab.column_indexOfColumn(lookupStrings[6]);
            int rowIndex = refCon.getReceiverIndex().get(coords.ensembleKey);
            // Same pair as the delay table: the azimuth goes in the lookupStrings[6] column and
            // the distance in the lookupStrings[11] column, in this receiver's row.
            recvTab.putDouble(rowIndex, indexAzimuth, dummyAz);
            recvTab.putDouble(rowIndex, indexElevation, dummyDist);
        }
        catch (Exception e) {
            // All failures, including index lookups, are swallowed after being reported, so the
            // caller gets no signal beyond ExceptionMonitor.
            ExceptionMonitor.add(e);
        }
    }

    
    /**
     * Computes the per-trace shot and receiver position shifts from the time residuals.
     * @return the number of traces used
     */
    protected int computeTraceOffsets(Ensemble ensemble, boolean updateShots) {
        try {
            
            RefractionContext refCon = RefractionContext.getInstance();
            DelayTimeModel model = refCon.getModel();
            
            // Returns 0 without touching any trace when there is no ensemble or the trace source
            // is empty.
            if (ensemble == null || model.getTraceSource().count() < 1) {
				return 0;
			}

            // Get delay time header field index
            DelayTimeMode.getInstance().prepare(ensemble);
            // Each prepare call runs before its dictionary lookup so that the entries exist. These
            // entries differ from the ones computeWeightedAverages reads for the same roles.
            int delayTimeIndex = ensemble.dictionary().getEntryIndex(lookupStrings[8], lookupStrings[12]);
            EnsemblePreparer.getInstance().prepare(ensemble);
            int surfaceIndex = ensemble.dictionary().getEntryIndex(lookupStrings[13], lookupStrings[7]);
            // Sets up the velocity index arrays used per layer below.
            ensemble.prepDelayTimeAnalysisIndices(); // Make sure we have indices for any new headers that need filling

            int count = 0;
            
            for (int ii = 0; ii < ensemble.traceCount(); ++ii) {
                EnsembleTrace trace = ensemble.trace(ii);
                Column_Abstract header = trace.header();
                EnsembleTrace.GeometryError G = trace.geometryErrorData();
                // When this is the first pass, the initial shifts are zeroed here. Skipped traces
                // therefore keep zero initial shifts.
                G.clear();
                if (updateShots) {
                    G.initialShotShiftX = 0.0;
                    G.initialShotShiftY = 0.0;
                    G.initialReceiverShiftX = 0.0;
                    G.initialReceiverShiftY = 0.0;
                }
                int layer = G.layer;

                float traveltime = G.traveltime;
                // Skips traces without a refracting layer, or with a traveltime not above 0.1. The
                // negated form also skips NaN traveltimes.
                if (layer < 1 || !(traveltime > 0.1f)) {
					continue;
				}
                
                
                // compute the distance offsets
                double shotX = G.shotX;
                double shotY = G.shotY;
                double recX = G.receiverX;
                double recY = G.receiverY;
                double dx = recX - shotX;
                double dy = recY - shotY;
                // The distance uses the current, possibly already shifted, positions, so each pass
                // sees the previous passes' corrections.
                float distance = (float)Math.sqrt(dx*dx + dy*dy + 1e-40);
                
                // compute the first order traveltime
                float v1 = header.getFloat(ensemble.receiverVelocityIndices[layer]);
                float v2 = header.getFloat(ensemble.shotVelocityIndices[layer]);
                float vaverage = 0.5f * (v1 + v2);
                // Straight-line estimate at the mean of receiver-side and shot-side velocities,
                // scaled by 1000. For example, a distance of 1000 with both velocities 2000 gives
                // 1000 * 1000 / 2000 = 500.
                float timeEst = 1000.0f * distance / vaverage;
                
                // include the delay times from the model
                float shotDelay = G.shotDelays[layer];
                
                float recDelay = G.receiverDelays[layer];
                
                // check the first break time versus the predicted traveltime
                float timeObs = trace.header().getFloat(delayTimeIndex);
                float surfaceDelay = trace.header().getFloat(surfaceIndex);
                // The observed total adds the header delay and surface delay to the picked
                // traveltime.
                traveltime = traveltime + timeObs + surfaceDelay;
                // The residual is what the delays do not explain. For example, a total of 520
                // against an estimate of 500 plus delays of 5 + 5 gives 10.
                float deltatd = traveltime - (timeEst + shotDelay + recDelay);
                // Used as radians by cos and sin below.
                float calcAzimuth = header.getFloat(headerIndices.azimuthIndex);
                
                // Position shifts from the time residual along the azimuth
                double tcorr = 0.001 * deltatd * v2;
                double angle = calcAzimuth;
                G.shotShiftX = 0.0 - tcorr * Math.cos(angle);
                G.shotShiftY = 0.0 - tcorr * Math.sin(angle);
                tcorr = 0.001 * deltatd * v1;
                G.receiverShiftX = tcorr * Math.cos(angle);
                G.receiverShiftY = tcorr * Math.sin(angle);
                
                // Only the first pass stores its shifts as the initial ones, keeping a record of
                // the uncorrected geometry.
                if (updateShots) {
                    G.initialShotShiftX = G.shotShiftX;
                    G.initialShotShiftY = G.shotShiftY;
                    G.initialReceiverShiftX = G.receiverShiftX;
                    G.initialReceiverShiftY = G.receiverShiftY;
                }
                // Counts only traces that produced shifts.
                ++count;
            }
            return count;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }
    
    
    /**
     * Computes weighted per-layer averages of the time residuals and stores them
     * as shot delays (shot pass) or receiver delays on every trace.
     */
    protected int computeWeightedAverages(Ensemble ensemble, boolean shotPass, boolean receiverPass) {
        try {
            
            // A shot pass takes precedence over the receiver flag.
            if (shotPass) {
				receiverPass = false;
			}
            
            
            RefractionContext refCon = RefractionContext.getInstance();
            DelayTimeModel model = refCon.getModel();
            
            int count = 0;
            if (ensemble == null || model.getTraceSource().count() < 1) {
				return count;
			}

            // Sums for weighted averages
            for (int jj = 0; jj < this .sumWeights.length; ++jj) {
                this .sumWeights[jj] = 0.0;
                this .countWeights[jj] = 1e-40;
            }

            // make sure time delay fields are set up for the current ensemble
            DelayTimeMode.getInstance().prepare(ensemble);
            int delayTimeIndex = ensemble.dictionary().getEntryIndex(lookupStrings[5], lookupStrings[10]);
            EnsemblePreparer.getInstance().prepare(ensemble);
            int surfaceIndex = ensemble.dictionary().getEntryIndex(lookupStrings[13], lookupStrings[0]);
            // All residuals in the first loop use the delays as they stood before this call. The
            // averages are written only in the second loop.
            ensemble.prepDelayTimeAnalysisIndices(); // Make sure we have indices for any new headers that need filling
            
            for (int ii = 0; ii < ensemble.traceCount(); ++ii) {
                EnsembleTrace.GeometryError G = ensemble.trace(ii).geometryErrorData();
                Column_Abstract header = ensemble.trace(ii).header();
                int layer = G.layer;
                float traveltime = G.traveltime;
                // Same trace filter as computeTraceOffsets, so both methods work on the same set
                // of traces.
                if (layer < 1 || !(traveltime > 0.1f)) {
					continue;
				}

                double shotX = G .shotX;
                double shotY = G .shotY;
                double recX = G .receiverX;
                double recY = G .receiverY;
                double dx = recX - shotX;
                double dy = recY - shotY;
                float distance = (float)Math.sqrt(dx * dx + dy * dy + 1e-40);

                // compute the first order traveltime
                float v1 = header.getFloat(ensemble.receiverVelocityIndices[layer]);
                float v2 = header.getFloat(ensemble.shotVelocityIndices[layer]);
                float timeEst = 1000.0f * distance / (0.5f * (v1 + v2));

                // include the delay times from the model
                float shotDelay = G.shotDelays[layer];
                float recDelay = G .receiverDelays[layer];

                // check the first break time versus the predicted traveltime
                float surfaceDelay = ensemble.trace(ii).header().getFloat(surfaceIndex);
                float timeObs = ensemble.trace(ii).header().getFloat(delayTimeIndex);
                traveltime = traveltime + timeObs + surfaceDelay;
                float deltatd = traveltime - (timeEst + shotDelay + recDelay);
                // Outliers are damped with 1/(1+(|residual|/weightScale)^2). Residuals of 0, 50
                // and 150 get weights 1, 0.5 and 0.1.
                float factor = Math.abs(deltatd) / weightScale;
                double weightFactor = 1.0 / (1.0 + factor * factor);
                float timeRes;
                // The shot pass removes the receiver delay to isolate the shot-side time; the
                // receiver pass removes the shot delay.
                if (shotPass) {
                    timeRes = traveltime - timeEst - recDelay;
                } else {
                    timeRes = traveltime - timeEst - shotDelay;
                }
                // Negative delay contributions are clipped to zero before accumulating.
                timeRes = Math.max(timeRes, 0.0f);
                // Example for one layer: residuals 10 at weight 1 and 30 at weight 0.5 give (10 +
                // 15) / (1 + 0.5) ≈ 16.67.
                this .sumWeights[layer] = this .sumWeights[layer] + timeRes * weightFactor;
                this .countWeights[layer] = this .countWeights[layer] + weightFactor;
            }
            
            // Store the averages on every trace
            for (int ii = 0; ii < ensemble.traceCount(); ++ii) {
                EnsembleTrace.GeometryError G = ensemble.trace(ii).geometryErrorData();
                if (shotPass) {
                    for (int jj = 0; jj < this .sumWeights.length; ++jj) {
                    	G.shotDelays[jj] = (float)(this .sumWeights[jj] / this .countWeights[jj]);
                        G.shotDelays[jj] = Math.max(G.shotDelays[jj], 0.0f);
                    }
                } else {
                    for (int jj = 0; jj < this .sumWeights.length; ++jj) {
                    	G.receiverDelays[jj] = (float) (this.sumWeights[jj] / this.countWeights[jj]);
                    	G.receiverDelays[jj] = Math.max(G.receiverDelays[jj], 0.0f);
                    }
                }
            }
            return count;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
        
    }
    

    /**
     * Compute shot and receiver positions and delay times based on current model and ensemble data
     * @param updateReceivers whether to update the shot and receiver tables
     * @param updateShots whether to update the trace header values
     * @param shotEnsemble current ensemble
     * @param opName name of the dictionary entry holding the traveltimes
     */    
    public void calculateDelayTimes(boolean updateReceivers, boolean updateShots, Ensemble shotEnsemble, String opName) {
        
        try {
            long startTime = System.currentTimeMillis();
            
            // first prepare header indices
            this.headerIndices.prepare(shotEnsemble);
    
            // Without the dictionary entry named opName, the method returns before touching any
            // trace.
            boolean stableNetwork = shotEnsemble.dictionary().containsEntry(lookupStrings[4], opName);
            if (!stableNetwork) {
                return;
            }
            // The traveltime column is chosen per call from opName, overriding whatever prepare
            // set.
            this.headerIndices.traveltimeIndex = shotEnsemble.dictionary().getEntryIndex(lookupStrings[13], opName);
    
            // Reference Points
            for (int tt = 0; tt < shotEnsemble.traceCount(); ++tt) {
                int srmeIndex;
                Column_Abstract h = shotEnsemble.trace(tt).header();
                EnsembleTrace.GeometryError g = shotEnsemble.trace(tt).geometryErrorData();
                // Positions are reloaded from headers on each call, so corrections from earlier
                // calls do not accumulate.
                g.clear();
                g.shotX = h.getDouble(headerIndices.shotXIndex);
                g.shotY = h.getDouble(headerIndices.shotYIndex);
                g.receiverX = h.getDouble(headerIndices.recvXIndex);
                g.receiverY = h.getDouble(headerIndices.recvYIndex);
    
                g.traveltime = h.getFloat(headerIndices.traveltimeIndex);
    
                // Ten layer slots. A negative header index means the delay field is absent, and
                // that layer's delay becomes 0.
                for (int ii = 0; ii < 10; ++ii) {
                    srmeIndex = headerIndices.receiverDelayIndices[ii];
                    if (srmeIndex >= 0) {
                        g.receiverDelays[ii] = h.getFloat(headerIndices.receiverDelayIndices[ii]);
                    } else {
                        g.receiverDelays[ii] = 0.0f;
                    }
                    srmeIndex = headerIndices.shotDelayIndices[ii];
                    if (srmeIndex < 0) {
                        g.shotDelays[ii] = 0.0f;
                        continue;
                    }
                    g.shotDelays[ii] = h.getFloat(headerIndices.shotDelayIndices[ii]);
                }
    
                g.prepOffAz();
            }
    
            // Shot delay calculations
            if (Tools_Ensemble.isShotEnsemble(shotEnsemble) >= 1) {
                this.computeShotDelays(updateReceivers, updateShots, shotEnsemble);
            }

            // Receiver delay calculations
            if (Tools_Ensemble.isReceiverEnsemble(shotEnsemble) >= 1) {
                this.computeReceiverDelays(updateReceivers, updateShots, shotEnsemble);
            }

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    
    /**
     * Compute shot positions and delay times based on current model and ensemble data
     * @param updateTable whether to update the shot table
     * @param updateHeader whether to update the shot trace header values
     * @param shotEnsemble current shot ensemble
     */
    protected void computeShotDelays(boolean updateTable, boolean updateHeader, Ensemble shotEnsemble) {

        try {
            
            RefractionContext refCon = RefractionContext.getInstance();
            DelayTimeModel model = refCon.getModel();
            int maxIterations = 6;
            // Continuation flag: it stays true while the mean shot shift exceeds 0.5.
            boolean u = true;
            
            double avgShotShiftX;
            double avgShotShiftY;
            double avgShotShiftMag;
            double dummyDist;
            double dummyAz;
            
            Ensemble.PredictedCoordinates coords = shotEnsemble.predictedCoordinates();
            coords.valid = false;
            // The shot ensemble key is the row key for the delay table and the shot index below.
            coords.ensembleKey = Tools_Ensemble.isShotEnsemble(shotEnsemble);

            int jj = 0;
            while (u && (jj < maxIterations)) {
                if (jj == 0 || refCon.forceReload) {
                    // Loaded on the first pass, or on every pass when forceReload is set.
                    model.getTraceSource().load(shotEnsemble);
                }
                // Weighted averages of the residuals into the shot delays
                this.computeWeightedAverages(shotEnsemble, true, false);

                // Per-trace position shifts from the current delays
                this.computeTraceOffsets(shotEnsemble, jj == 0);

                // minor adjustment to shot xy locations
                avgShotShiftX = 0.0;
                avgShotShiftY = 0.0;
                // Same guard as the receiver pass: with no usable trace the mean shift is 0 and
                // valid stays false.
                double accum = 1e-20;
                for (int tt = 0; tt < shotEnsemble.traceCount(); ++tt) {
                    EnsembleTrace trace = shotEnsemble.trace(tt);
                    EnsembleTrace.GeometryError g = trace.geometryErrorData();
                    if (trace.traceOkay() && g.layer >= 1) {
                        accum += 1.0;
                        avgShotShiftX += g.shotShiftX;
                        avgShotShiftY += g.shotShiftY;
                    }
                }
                coords.valid = accum > 0.5;
                avgShotShiftX /= accum;
                avgShotShiftY /= accum;
                avgShotShiftMag = Math.sqrt(avgShotShiftX * avgShotShiftX + avgShotShiftY * avgShotShiftY);
                // Ends iteration once the mean shot shift magnitude is 0.5 or less.
                u = avgShotShiftMag > 0.5;

                for (int tt = 0; tt < shotEnsemble.traceCount(); ++tt) {
                    EnsembleTrace.GeometryError g1 = shotEnsemble.trace(tt).geometryErrorData();
                    // Every trace's shot position moves by the mean shift, including on the pass
                    // that ends the loop.
                    g1.shotX += avgShotShiftX;
                    g1.shotY += avgShotShiftY;
                }
                ++jj;
            }

            // now get the results and plop 'em where they're needed!
            EnsembleTrace trace = shotEnsemble.trace(0);
            EnsembleTrace.GeometryError g = trace.geometryErrorData();
            // Origin comes from the first trace's shot header coordinates, and delta from its
            // corrected shot position.
            coords.originX = shotEnsemble.trace(0).header().getDouble(headerIndices.shotXIndex);
            coords.originY = shotEnsemble.trace(0).header().getDouble(headerIndices.shotYIndex);
            coords.deltaX = g.shotX - coords.originX;
            coords.deltaY = g.shotY - coords.originY;
            if (!coords.valid) {
                return;
            }
            // At least 0.1 because of the 0.01 term; the azimuth is in radians from +X.
            dummyDist = Math.sqrt(coords.deltaX * coords.deltaX + coords
                    .deltaY * coords.deltaY + 0.01);
            dummyAz = Math.atan2(coords.deltaY, coords.deltaX);
            if (updateHeader) {
                // Header output uses different dictionary entries from the receiver pass, while
                // the table columns below are the same two names.
                Tools_Ensemble.setHeaderFloat(shotEnsemble, lookupStrings[5], lookupStrings[3], (float) dummyDist);
                Tools_Ensemble.setHeaderFloat(shotEnsemble, lookupStrings[5], lookupStrings[1], (float) dummyAz);
            }
            if (!updateTable) {
                return;
            }
            Table_Abstract shotTab = refCon.shotTable();
            // Initialize default distance and azimuth values
            refCon.getDelayTable().initValue(lookupStrings[5], lookupStrings[11], 0.0);
            refCon.getDelayTable().initValue(lookupStrings[5], lookupStrings[6], 0.0);

            // Set current shot distance and azimuth, and guarantee columns there
            refCon.getDelayTable().setValue(lookupStrings[5], lookupStrings[11], coords.ensembleKey, dummyDist);
            refCon.getDelayTable().setValue(lookupStrings[5], lookupStrings[6], coords.ensembleKey, dummyAz);

            // Columns are appended when missing so the index lookups below find them.
            if (!shotTab.column_exists(lookupStrings[11])) {
                shotTab.column_append(lookupStrings[11], DataType.Double);
            }
            if (!shotTab.column_exists(lookupStrings[6])) {
                shotTab .column_append(lookupStrings[6], DataType.Double);
            }
            int indexElevation = shotTab.column_indexOfColumn(lookupStrings[11]);
            int indexAzimuth = shotTab.column_indexOfColumn(lookupStrings[6]);
            int rowIndex = refCon.getShotIndex().get(coords.ensembleKey);
            // The azimuth and distance go into this shot's row, found through the shot index by
            // ensemble key.
            shotTab.putDouble(rowIndex, indexAzimuth, dummyAz);
            shotTab.putDouble(rowIndex, indexElevation, dummyDist);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        
    }


    
    
    
    
    /**
     * Fourteen lookup names, filled once by the static initializer below before any instance
     * exists.
     */
    private static final String[] lookupStrings;
    static {
        // The initializer reads packed data as a series of chunks, each preceded by one char
        // holding the chunk's length. The first chunk's length is given directly.
        String[] decoded = new String[14];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0015';
        int position = -1;
        decode: while (true) {
            int seed = 9;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    // Each char is XORed with seed ^ mask. The mask cycles through seven constants
                    // by char position modulo 7, and the seed depends on which block is being
                    // read.
                    switch (k % 7) {
                        case 0:
                            mask = 29;
                            break;
                        case 1:
                            mask = 47;
                            break;
                        case 2:
                            mask = 118;
                            break;
                        case 3:
                            mask = 65;
                            break;
                        case 4:
                            mask = 54;
                            break;
                        case 5:
                            mask = 18;
                            break;
                        default:
                            mask = 63;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (seed ^ mask));
                }
                // Interned so that equal names share one String instance.
                String value = new String(chars).intern();
                decoded[index++] = value;
                // Stage -1 reads the first block and stage 0 the second. When the first block runs
                // out, the reader switches to new packed data with a fixed first chunk length and
                // seed 20.
                if (stage == 0) {
                    if ((position += chunkLength) >= packedLength) {
                        lookupStrings = decoded;
                        // Class initialization ends with no instance, so getInstance creates it on
                        // first call.
                        instance = null;
                        break decode;
                    }
                    chunkLength = packed.charAt(position);
                } else {
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue decode;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0010';
                    position = -1;
                }
                seed = 20;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

}
