/*
 * Estimates how far a shot or receiver position is off by comparing picked arrival times with
 * times predicted from offset, refractor velocity and delay times, then moving working coordinates
 * until the mismatch settles. computeGeometryCorrection loads coordinates, picks and per-branch
 * delay times from each trace header into the trace's geometry error data, then runs the shot
 * pass, the receiver pass, or both. Each pass repeats four steps: assign branches, re-solve the
 * ensemble's shared delay time with updateDelayTime, turn each trace's time error into a
 * coordinate shift with computeGeometryErrorTerms, and move every trace by the average shift. The
 * final shift is stored on the ensemble's predicted coordinates and can be written as a distance
 * and azimuth to the geometry database and the cached table. One shared instance holds the header
 * indices and per-branch accumulators, and each call overwrites them, so calls for different
 * ensembles must not overlap.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.CommonHeaderIndexWrapper;
import com.BrasaLin.Refraction.RefractionStaticsProject;

/**
 * Callers get the single instance through singleton(); the protected constructor still lets
 * subclasses and same-package code create one.
 */
public class Tools_DelayTime_Geometry {
    /**
     * Created on the first singleton() call and reused afterwards.
     */
    protected static Tools_DelayTime_Geometry m_singleton = null;

    protected Tools_DelayTime_Geometry(){
    }

    /**
     * Returns the shared instance, creating it on the first call; if creation throws, the
     * exception goes to ExceptionMonitor and null is returned.
     */
    public static Tools_DelayTime_Geometry singleton(){
        try{
            if (m_singleton == null){
                m_singleton = new Tools_DelayTime_Geometry();
            }
            return m_singleton;
        }catch (Exception e){
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Weighted sum of predicted delay times per refractor branch, indexed by branch number 0 to 9;
     * reset and refilled on every updateDelayTime call.
     */
    protected double[] m_sumDelayTime = new double[10];
    /**
     * Matching weight totals per branch, reset to 1e-40 rather than 0 so that a branch with no
     * contributing trace divides to 0 instead of NaN.
     */
    protected double[] m_sumWeight = new double[10];
    /**
     * Error scale, in the picks' time units, for the robust weight 1/(1+(|error|/50)^2): an error
     * of 50 gives weight 0.5 and an error of 100 gives 0.2.
     */
    protected float m_errorScalar = 50.0f;
    /**
     * Header indices for coordinates, pick, azimuth and per-branch delay times; re-prepared for
     * each ensemble in computeGeometryCorrection and read by the passes.
     */
    protected CommonHeaderIndexWrapper m_indices = new CommonHeaderIndexWrapper();

    ////////////////////////////////////////////////////////////////
    protected void computeGeometryCorrection_Receiver(boolean writeToDatabase, Ensemble ensemble){
        // Moves the working receiver coordinates of a receiver ensemble for at most 6 loops and
        // records the total shift; it relies on computeGeometryCorrection having filled every
        // trace's error data first.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();

            boolean moved = true;
            int loop = 0;
            // pred starts invalid and only becomes valid once a loop finds a usable trace;
            // ElementID is the receiver ID returned by isReceiverEnsemble.
            Ensemble.PredictedCoordinates pred = ensemble.predictedCoordinates();
            pred.Valid = false;
            pred.ElementID = Tools_Ensemble.isReceiverEnsemble(ensemble);

            // move the coordinates until the error becomes small
            // if we don't get this done within 6 iterations just be on our way
            while (moved && loop < 6){
                // on the first loop, or whenever the project asks for it, refine the branch assignments
                if (loop == 0 || p.UpdateBranchDuringGeomCorr){
                    // Branches are reassigned from the geometry error data, which the coordinate
                    // moves below change between loops.
                    dtd.branchAssignment().assignBranch_UsingGeomErrorData(ensemble);
                }

                // this method updates the *receiver* delay time data
                updateDelayTime(ensemble, false, true);

                // this method updates the error terms
                computeGeometryErrorTerms(ensemble, loop == 0);

                // compute the correction by perturbing the current coordinates
                double sumDeltaX = 0;
                double sumDeltaY = 0;
                // Starting the count at 1e-20 keeps the division finite when no trace qualifies:
                // dx and dy become 0, Valid stays false, and moved becomes false, so the loop
                // ends.
                double sumCount = 1e-20;
                for (int n=0; n<ensemble.traceCount(); n++){
                    EnsembleTrace trace = ensemble.trace(n);
                    EnsembleTrace.GeometryError errorData = trace.geometryErrorData();
                    if (trace.traceOkay() && errorData.Branch >= 1){
                        sumCount += 1;
                        sumDeltaX += errorData.ReceiverDeltaX;
                        sumDeltaY += errorData.ReceiverDeltaY;
                    }
                }

                pred.Valid = (sumCount > 0.5);
                double dx = sumDeltaX / sumCount;
                double dy = sumDeltaY / sumCount;
                double dist = Math.sqrt(dx*dx + dy*dy);
                // The loop stops once the mean shift is 0.5 coordinate units or less; for example,
                // dx=0.3 and dy=0.4 give exactly 0.5, which ends it.
                moved = (dist > 0.5);

                // Every trace moves by the same amount, not only the counted ones, so the next
                // pass computes all offsets from the updated receiver position.
                for (int n=0; n<ensemble.traceCount(); n++){
                    EnsembleTrace.GeometryError errorData = ensemble.trace(n).geometryErrorData();
                    errorData.ReceiverX += dx;
                    errorData.ReceiverY += dy;
                }
                loop++;
            }

            // The shift is measured on trace 0: its moved working coordinates minus its header
            // coordinates, which the loop never changes.
            EnsembleTrace.GeometryError errorData = ensemble.trace(0).geometryErrorData();
            pred.CurrentX = ensemble.trace(0).header().getDouble(m_indices.IndexRecX);
            pred.CurrentY = ensemble.trace(0).header().getDouble(m_indices.IndexRecY);
            pred.ShiftX = errorData.ReceiverX - pred.CurrentX;
            pred.ShiftY = errorData.ReceiverY - pred.CurrentY;

            // udpate the database
            if (writeToDatabase && pred.Valid) {
                Table_Abstract table = p.receiverTable();
                // Adding 0.01 under the root keeps the stored distance above zero; a shift of (3,
                // 4) is stored as sqrt(25.01), about 5.001.
                double dist = Math.sqrt(pred.ShiftX * pred.ShiftX + pred.ShiftY * pred.ShiftY + 0.01);
                // Azimuth is in radians from the +X axis, in the range -pi to pi; a shift of (0,
                // 5) gives pi/2.
                double az = Math.atan2(pred.ShiftY, pred.ShiftX);

                // Columns are confirmed with a 0.0 default before the row for this receiver ID is
                // updated.
                p.geometryDatabase().confirmColumn_Double("Receiver", "GeomErr_Dist", 0.0);
                p.geometryDatabase().confirmColumn_Double("Receiver", "GeomErr_Az", 0.0);
                p.geometryDatabase().updateSingleRow_Double("Receiver", "GeomErr_Dist", pred.ElementID, dist);
                p.geometryDatabase().updateSingleRow_Double("Receiver", "GeomErr_Az", pred.ElementID, az);

                // udpate the cache table
                if (!table.column_exists("GeomErr_Dist")) {
                    table.column_append("GeomErr_Dist", DataType.Double);
                }
                if (!table.column_exists("GeomErr_Az")) {
                    table.column_append("GeomErr_Az", DataType.Double);
                }
                int colDist = table.column_indexOfColumn("GeomErr_Dist");
                int colAz = table.column_indexOfColumn("GeomErr_Az");

                // receiverMap turns the receiver ID into the cached table's row number.
                int row = p.receiverMap().get(pred.ElementID);
                table.putDouble(row, colAz, az);
                table.putDouble(row, colDist, dist);
            }

        } catch (Exception e) {
            // On any failure the exception is recorded, and pred keeps whatever values were set
            // before the failure.
            ExceptionMonitor.add(e);
        }
    }

    ////////////////////////////////////////////////////////////////
    protected void computeGeometryCorrection_Shot(boolean writeToDatabase, Ensemble ensemble){
        // Mirrors the receiver pass for a shot ensemble: it re-solves the shot delay time and
        // moves the working shot coordinates by the mean ShotDeltaX and ShotDeltaY.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();

            boolean moved = true;
            int loop = 0;
            Ensemble.PredictedCoordinates pred = ensemble.predictedCoordinates();
            pred.Valid = false;
            pred.ElementID = Tools_Ensemble.isShotEnsemble(ensemble);

            // move the coordinates until the error becomes small
            // if we don't get this done within 6 iterations just be on our way
            while (moved && loop < 6){
                // on the first loop, or whenever the project asks for it, refine the branch assignments
                if (loop == 0 || p.UpdateBranchDuringGeomCorr){
                    dtd.branchAssignment().assignBranch_UsingGeomErrorData(ensemble);
                }

                // updateShot=true makes updateDelayTime solve for the shared shot delay time while
                // receiver delay times stay fixed.
                updateDelayTime(ensemble, true, false);
                computeGeometryErrorTerms(ensemble, loop == 0);

                // compute the correction by perturbing the current coordinates
                double sumDeltaX = 0;
                double sumDeltaY = 0;
                double sumCount = 1e-20;
                for (int n=0; n<ensemble.traceCount(); n++){
                    EnsembleTrace trace = ensemble.trace(n);
                    EnsembleTrace.GeometryError errorData = trace.geometryErrorData();
                    if (trace.traceOkay() && errorData.Branch >= 1){
                        sumCount += 1;
                        // For the same time error, shot deltas have the opposite sign to receiver
                        // deltas, so shot and receiver are pushed in opposite directions along the
                        // azimuth.
                        sumDeltaX += errorData.ShotDeltaX;
                        sumDeltaY += errorData.ShotDeltaY;
                    }
                }

                pred.Valid = (sumCount > 0.5);
                double dx = sumDeltaX / sumCount;
                double dy = sumDeltaY / sumCount;
                double dist = Math.sqrt(dx*dx + dy*dy);
                moved = (dist > 0.5);
                for (int n=0; n<ensemble.traceCount(); n++){
                    EnsembleTrace.GeometryError errorData = ensemble.trace(n).geometryErrorData();
                    errorData.ShotX += dx;
                    errorData.ShotY += dy;
                }
                loop++;
            }

            // The shot shift is taken from trace 0 against its header shot coordinates.
            EnsembleTrace.GeometryError errorData = ensemble.trace(0).geometryErrorData();
            pred.CurrentX = ensemble.trace(0).header().getDouble(m_indices.IndexShotX);
            pred.CurrentY = ensemble.trace(0).header().getDouble(m_indices.IndexShotY);
            pred.ShiftX = errorData.ShotX - pred.CurrentX;
            pred.ShiftY = errorData.ShotY - pred.CurrentY;

            // udpate the database
            if (writeToDatabase && pred.Valid) {

                Table_Abstract table = p.shotTable();
                // Uses the same distance and azimuth encoding as the receiver pass, written to the
                // Shot table and the cached shot table.
                double dist = Math.sqrt(pred.ShiftX * pred.ShiftX + pred.ShiftY * pred.ShiftY + 0.01);
                double az = Math.atan2(pred.ShiftY, pred.ShiftX);
                p.geometryDatabase().confirmColumn_Double("Shot", "GeomErr_Dist", 0.0);
                p.geometryDatabase().confirmColumn_Double("Shot", "GeomErr_Az", 0.0);
                p.geometryDatabase().updateSingleRow_Double("Shot", "GeomErr_Dist", pred.ElementID, dist);
                p.geometryDatabase().updateSingleRow_Double("Shot", "GeomErr_Az", pred.ElementID, az);

                // udpate the cache table
                if (!table.column_exists("GeomErr_Dist")) {
                    table.column_append("GeomErr_Dist", DataType.Double);
                }
                if (!table.column_exists("GeomErr_Az")) {
                    table.column_append("GeomErr_Az", DataType.Double);
                }
                int colDist = table.column_indexOfColumn("GeomErr_Dist");
                int colAz = table.column_indexOfColumn("GeomErr_Az");

                // shotMap gives the cached table row for this shot ID.
                int row = p.shotMap().get(pred.ElementID);
                table.putDouble(row, colAz, az);
                table.putDouble(row, colDist, dist);


            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /////////////////////////////////////////////////////////////////
    public void computeGeometryCorrection(boolean writeToDatabase, Ensemble ensemble, String pickName){
        // This is the entry point, and it must run before the shot and receiver passes, because it
        // fills m_indices and every trace's error data, which those passes only read and update.
        try{
            long start = System.currentTimeMillis();

            m_indices.prep(ensemble);
            // Without the named pick entry there is nothing to compare, so every trace's error
            // data and the prediction are left untouched.
            if (!ensemble.dictionary().containsEntry("Trace", pickName)){
                return;
            }

            m_indices.IndexPick = ensemble.dictionary().getEntryIndex("Trace", pickName);

            for (int n=0; n<ensemble.traceCount(); n++){
                EnsembleTrace trace = ensemble.trace(n);
                Column_Abstract header = trace.header();
                EnsembleTrace.GeometryError errorData = trace.geometryErrorData();
                // Each trace's error data is cleared and reloaded from its header, so the working
                // coordinates start at the header positions.
                errorData.clear();

                errorData.ShotX = header.getDouble(m_indices.IndexShotX);
                errorData.ShotY = header.getDouble(m_indices.IndexShotY);

                errorData.ReceiverX = header.getDouble(m_indices.IndexRecX);
                errorData.ReceiverY = header.getDouble(m_indices.IndexRecY);

                errorData.Pick = header.getFloat(m_indices.IndexPick);

                // All 10 branch slots are filled; a branch whose delay-time header index is
                // negative gets 0.
                for (int b = 0; b < 10; b++) {
                    if (m_indices.IndexReceiverDelayTime[b] >= 0) {
                        errorData.ReceiverDelayTime[b] = header.getFloat(m_indices.IndexReceiverDelayTime[b]);
                    } else {
                        errorData.ReceiverDelayTime[b] = 0.0f;
                    }

                    if (m_indices.IndexShotDelayTime[b] >= 0) {
                        errorData.ShotDelayTime[b] = header.getFloat(m_indices.IndexShotDelayTime[b]);
                    } else {
                        errorData.ShotDelayTime[b] = 0.0f;
                    }
                }

                ///////////////////////
                // prep offset/azimuth information from the working coordinates; the coordinates of the
                // receivers and shots are modified here, so the trace header is left untouched.
                errorData.prepOffAz();
            }

            // A match returns an ID of 1 or more; if both tests match, the shot pass runs first,
            // and the receiver pass then works on error data the shot pass has already updated.
            if (Tools_Ensemble.isShotEnsemble(ensemble) >= 1){
                computeGeometryCorrection_Shot(writeToDatabase, ensemble);
            }

            if (Tools_Ensemble.isReceiverEnsemble(ensemble) >= 1){
                computeGeometryCorrection_Receiver(writeToDatabase, ensemble);
            }

            long l = System.currentTimeMillis() - start;

        }  catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /////////////////////////////////////////////////////////////////
    protected int computeGeometryErrorTerms(Ensemble ensemble, boolean firstPass){
        // Turns each trace's time misfit into suggested shifts for its shot and receiver and
        // returns how many traces had a branch of 1 or more and a pick above 0.1. It returns 0 for
        // a null ensemble, when no branch above 0 exists, or on failure.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();

            int numOkay = 0;

            if (ensemble == null) return numOkay;
            if (dtd.branchAssignment().maxBranch() < 1) return numOkay;

            // pre loop, gather uphole time
            UpholeCorrection.singleton().compute(ensemble);
            // The uphole and water-bottom corrections are computed into the headers before their
            // indices are looked up, so the per-trace reads below find current values.
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");

            // pre loop, gather wb correction
            WaterBottomCorrection.singleton().compute(ensemble);
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");

            // Sets the ensemble's per-branch header indices for the receiver and shot velocities
            // used below.
            ensemble.prepDelayTimeAnalysisIndices();

            for (int n=0; n<ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                Column_Abstract header = trace.header();
                EnsembleTrace.GeometryError errorData = trace.geometryErrorData();
                errorData.clear();

                // On the first pass the initial deltas are zeroed for every trace, so traces that
                // fail the test below keep zero initial terms.
                if (firstPass){
                    errorData.InitialShotDeltaX = 0;
                    errorData.InitialShotDeltaY = 0;
                    errorData.InitialReceiverDeltaX = 0;
                    errorData.InitialReceiverDeltaY = 0;
                }

                int branch = errorData.Branch;
                float pick = errorData.Pick;

                // Only traces with an assigned branch and a real pick are used; a pick of 0.1 or
                // less counts as no pick.
                if (branch >= 1 && pick > 0.1f){
                    double sx = errorData.ShotX;
                    double sy = errorData.ShotY;
                    double rx = errorData.ReceiverX;
                    double ry = errorData.ReceiverY;
                    double dx = rx - sx;
                    double dy = ry - sy;
                    // Offset comes from the working coordinates, so it changes as the passes move
                    // them.
                    float offset = (float) Math.sqrt(dx * dx + dy * dy + 1e-40);
                    float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[branch]);
                    float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[branch]);
                    float vel = 0.5f * (recVel + shotVel);
                    // Velocity is the mean of the shot-side and receiver-side refractor
                    // velocities, and the factor 1000 puts travel time on the picks' thousandths
                    // scale; an offset of 2000 at velocity 2000 gives 1000.
                    float travelTime = 1000.0f * offset / vel;

                    float shotDT = errorData.ShotDelayTime[branch];
                    float recDT = errorData.ReceiverDelayTime[branch];
                    float upholeCorrection = ensemble.trace(n).header().getFloat(indexUpholeCorr);
                    float wbCorrection = ensemble.trace(n).header().getFloat(indexWbCorr);
                    // The pick is adjusted by the uphole and water-bottom corrections before it is
                    // compared with travel time plus both delay times; a positive error means the
                    // arrival came later than predicted.
                    pick = pick + upholeCorrection + wbCorrection;
                    float error = pick - (travelTime + shotDT + recDT);

                    ///////////////////////////////////////////
                    float azimuth = header.getFloat(m_indices.IndexAzimuth);

                    // Time error times velocity gives a distance: an error of 10 at a shot
                    // velocity of 2000 gives 0.001*10*2000 = 20.
                    double shotDist = 0.001 * error * shotVel;// convert to meters
                    errorData.ShotDeltaX = 0 - (shotDist * Math.cos(azimuth));
                    errorData.ShotDeltaY = 0 - (shotDist * Math.sin(azimuth));

                    double recDist = 0.001 * error * recVel;// convert to meters
                    errorData.ReceiverDeltaX = recDist * Math.cos(azimuth);
                    errorData.ReceiverDeltaY = recDist * Math.sin(azimuth);

                    // if this is the first pass then save off the initial terms
                    if (firstPass){
                        errorData.InitialShotDeltaX = errorData.ShotDeltaX;
                        errorData.InitialShotDeltaY = errorData.ShotDeltaY;
                        errorData.InitialReceiverDeltaX = errorData.ReceiverDeltaX;
                        errorData.InitialReceiverDeltaY = errorData.ReceiverDeltaY;
                    }

                    // tally up the okay
                    numOkay++;
                }
            }
            return numOkay;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /////////////////////////////////////////////////////////////////
    protected int updateDelayTime(Ensemble ensemble, boolean updateShot, boolean updateRec){
        // Re-solves one delay time per branch for the whole ensemble as a robustly weighted
        // average over usable traces, then writes it to every trace's shot or receiver delay
        // times. Only updateShot decides which, because updateRec is overwritten here to be its
        // opposite.
        try{
            if (updateShot) {
                updateRec = false;
            } else {
                updateRec = true;
            }

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();

            int numOkay = 0;

            if (ensemble == null) return numOkay;
            if (dtd.branchAssignment().maxBranch() < 1) return numOkay;

            // initialize arrays
            for (int b=0; b<m_sumDelayTime.length; b++){
                m_sumDelayTime[b] = 0;
                m_sumWeight[b] = 1e-40;
            }

            // pre loop, gather uphole time
            UpholeCorrection.singleton().compute(ensemble);
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");

            // pre loop, gather wb correction
            WaterBottomCorrection.singleton().compute(ensemble);
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");

            // solve for the shot/receiver delay time
            ensemble.prepDelayTimeAnalysisIndices();

            // accumulate the solution
            for (int n=0; n<ensemble.traceCount(); n++) {
                EnsembleTrace.GeometryError errorData = ensemble.trace(n).geometryErrorData();
                Column_Abstract header = ensemble.trace(n).header();
                int branch = errorData.Branch;
                float pick = errorData.Pick;

                // Uses the same usable-trace test, pick corrections and error as
                // computeGeometryErrorTerms.
                if (branch >= 1 && pick > 0.1f){
                    double sx = errorData.ShotX;
                    double sy = errorData.ShotY;
                    double rx = errorData.ReceiverX;
                    double ry = errorData.ReceiverY;
                    double dx = rx - sx;
                    double dy = ry - sy;

                    // data from the header
                    float offset = (float) Math.sqrt(dx * dx + dy * dy + 1e-40);
                    float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[branch]);
                    float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[branch]);
                    float vel = 0.5f * (recVel + shotVel);

                    // compute the error
                    float travelTime = 1000.0f * offset / vel;

                    // old delay times
                    float shotDT = errorData.ShotDelayTime[branch];
                    float recDT = errorData.ReceiverDelayTime[branch];

                    // get the corrections
                    float wbCorrection = ensemble.trace(n).header().getFloat(indexWbCorr);
                    float upholeCorrection = ensemble.trace(n).header().getFloat(indexUpholeCorr);
                    pick = pick + upholeCorrection + wbCorrection;

                    float error = pick - (travelTime + shotDT + recDT);

                    // record the weight
                    float ratio = Math.abs(error) / m_errorScalar;
                    // Robust weight: an error of 0 gives 1, 50 gives 0.5 and 150 gives 0.1, so
                    // outlying picks count less.
                    double weight = 1.0 / (1.0 + ratio * ratio);

                    // compute the sum
                    float predictedDelayTime = 0.0f;
                    // The unknown end's delay time is what remains of the corrected pick after
                    // removing travel time and the other end's delay time.
                    if (updateShot) {
                        predictedDelayTime = pick - travelTime - recDT;
                    } else {
                        predictedDelayTime = pick - travelTime - shotDT;
                    }

                    // clamp negative delay times to zero
                    predictedDelayTime = Math.max(predictedDelayTime, 0.0f);

                    // accumulate
                    m_sumDelayTime[branch] += predictedDelayTime * weight;
                    // For example, two branch-1 traces predicting 20 at weight 1 and 30 at weight
                    // 0.5 give (20+15)/1.5, about 23.3.
                    m_sumWeight[branch] += weight;
                }
            }

            // implement the result
            for (int n=0; n<ensemble.traceCount(); n++){
                // Every trace receives the same average for all 10 branches; a branch with no
                // contributing trace gets 0, because its sum of 0 is divided by a weight of 1e-40.
                EnsembleTrace.GeometryError errorData = ensemble.trace(n).geometryErrorData();
                if (updateShot) {
                    for (int b=0; b<m_sumDelayTime.length; b++){
                        errorData.ShotDelayTime[b] = (float) (m_sumDelayTime[b] / m_sumWeight[b]);
                        errorData.ShotDelayTime[b] = Math.max(errorData.ShotDelayTime[b], 0.0f);
                    }
                } else {
                    for (int b=0; b<m_sumDelayTime.length; b++){
                        errorData.ReceiverDelayTime[b] = (float) (m_sumDelayTime[b] / m_sumWeight[b]);
                        errorData.ReceiverDelayTime[b] = Math.max(errorData.ReceiverDelayTime[b], 0.0f);
                    }
                }
            }
            return numOkay;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

}
