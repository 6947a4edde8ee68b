/*
 * Keeps refraction delay times in step with first-break picks, one refractor branch at a time, and
 * copies a branch's data to another branch. copyBranchData asks the user before copying. It copies
 * the branch assignment and then six per-branch columns in the receiver and shot tables, and it
 * drops the source columns when the source is the highest branch. computeCurrentPickErrors and the
 * two update methods share one per-trace model: a pick, corrected for uphole and water-bottom
 * terms, compared with a straight-ray travel time plus shot and receiver delay times. The update
 * methods build robust weighted averages in member arrays that each call resets, store them in
 * every trace header, and can also write them to the project tables and database.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import java.util.Locale;

public class Tools_DelayTime
{
    // ----------------------------------------------------------------
    //                            Singleton
    // ----------------------------------------------------------------
    protected Tools_DelayTime() {}
    protected static Tools_DelayTime m_singleton = null;
    /**
     * Creates the instance on the first call and returns that same instance afterwards; returns
     * null only if creation throws.
     */
    public static Tools_DelayTime singleton()
    {
        try
        {
            if (m_singleton == null)
            {
                m_singleton = new Tools_DelayTime();
            }

            return m_singleton;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
        
    /**
     * Per-branch accumulators indexed by branch number 0 through 9, shared by updateDelayTime_Rec
     * and updateDelayTime_Shot; each call resets them, so they only hold the totals of the latest
     * call.
     */
    protected double [] m_sumError = new double [10];
    protected double [] m_sumDelayTime = new double [10];
    protected double [] m_sumWeight = new double [10];    
    
    // ----------------------------------------------------------------
    //                             copyBranchData
    // ----------------------------------------------------------------
    public void copyBranchData(int fromBranch, int toBranch)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();
            BranchAssignment branchAss = dtd.branchAssignment();
            
            // Both branches must lie in 1..maxBranch and differ; any other input returns without
            // asking the user or changing anything.
            int maxBranch = branchAss.maxBranch();
            if (toBranch < 1 || toBranch > maxBranch)
            {
                return;
            }
            if (fromBranch < 1 || fromBranch > maxBranch)
            {
                return;
            }
            if (toBranch == fromBranch)
            {
                return;
            }
            
            String s = String.format("Do you want to overwrite refractor %d data with refractor %d data?", toBranch, fromBranch);
            s += "\nTHIS ACTION CANNOT BE UNDONE!!!!";        
            // JOptionPane returns 0 (YES_OPTION) only for Yes; No, or closing the dialog, returns
            // here with nothing changed.
            int res = javax.swing.JOptionPane.showConfirmDialog(null, s, "THIS ACTION CANNOT BE UNDONE!!!!", javax.swing.JOptionPane.YES_NO_OPTION);
            if (res != 0)
            {
                return;
            }
            
            // --------------------------------------
            // Copy the branch assignment table entries
            // --------------------------------------
            boolean delete = (fromBranch == maxBranch);
            // Whether to drop the source columns was decided from maxBranch as read before this
            // copy. The assignment table is copied and saved before any column data is touched.
            branchAss.copy(fromBranch, toBranch);
            dtd.saveBranchAssignment();
            
            // --------------------------------------
            // Copy all the columns
            // --------------------------------------
            copyColumn(Pecos.getColNameDT(fromBranch),       Pecos.getColNameDT(toBranch));
            copyColumn(Pecos.getColNameDtAnisAz(fromBranch), Pecos.getColNameDtAnisAz(toBranch));
            copyColumn(Pecos.getColNameDtAnisMag(fromBranch),Pecos.getColNameDtAnisMag(toBranch));
            copyColumn(Pecos.getColNameElev(fromBranch),     Pecos.getColNameElev(toBranch));
            copyColumn(Pecos.getColNameError(fromBranch),    Pecos.getColNameError(toBranch));
            copyColumn(Pecos.getColNameVel(fromBranch),      Pecos.getColNameVel(toBranch));
            
            // When the source is the highest branch, its six columns are dropped from both the
            // Receiver and Shot database tables after being copied, so they exist only under the
            // target branch names.
            if (delete)
            {
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDT(fromBranch));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDtAnisAz(fromBranch));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDtAnisMag(fromBranch));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameElev(fromBranch));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameError(fromBranch));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameVel(fromBranch));
                
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDT(fromBranch));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDtAnisAz(fromBranch));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDtAnisMag(fromBranch));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameElev(fromBranch));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameError(fromBranch));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameVel(fromBranch));
            }
            
            // Update data model
            p.reloadAllData();
            
            // Listeners are notified only after the reload, so they see the copied data.
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }        
    /**
     * Copies colFrom into colTo in whichever of the receiver and shot tables has colFrom, then
     * writes colTo of that table to the database; a table without colFrom is skipped silently.
     */
    protected void copyColumn(String colFrom, String colTo)
    {
        try
        {
            System.out.println("copyColumn " + colFrom + " to " + colTo);
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            
            if (p.receiverTable().column_exists(colFrom))
            {
                p.receiverTable().column_copy_double(colFrom, colTo);
                p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), colTo);
            }
            
            if (p.shotTable().column_exists(colFrom))
            {
                p.shotTable().column_copy_double(colFrom, colTo);
                p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(),colTo);
            }
             
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    // ----------------------------------------------------------------
    //                    computeCurrentPickErrors
    // ----------------------------------------------------------------
    public void computeCurrentPickErrors(Ensemble ensemble)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();
            
            // -----------------------------------
            // Error checking
            // -----------------------------------
            int numOkay = 0;
            // A null ensemble, or a project with no branches, returns before any trace is changed.
            if (ensemble == null)
                return;
            if (dtd.branchAssignment().maxBranch() < 1)
                return;
            
            // Make sure the water bottom correction is up to date
            WaterBottomCorrection.singleton().compute(ensemble);
            // Both corrections are recomputed into the ensemble first, because the loop reads them
            // from each header to correct the pick.
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");
            UpholeCorrection.singleton().compute(ensemble);
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");

            // -----------------------------------
            // Get all header indices that we'll need
            // -----------------------------------
            int indexBranch = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
            int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            
            // -----------------------------------
            // Loop over traces
            // -----------------------------------
            ensemble.prepDelayTimeAnalysisIndices();
            // prepDelayTimeAnalysisIndices runs before this loop, which indexes the ensemble's
            // HeaderIndex_* arrays by branch number.
            for (int n=0; n<ensemble.traceCount(); ++n)
            {
                Column_Abstract header = ensemble.trace(n).header();
                EnsembleTrace.DelayTimePickError pickErrorData = ensemble.trace(n).delayTimePickErrorData();
                
                pickErrorData.Branch = header.getInt(indexBranch);
                // -9999 stays on traces skipped below: those with no branch (below 1), a pick of
                // 0.1 or less, or a killed trace.
                pickErrorData.PickError = -9999.0f;
                
                float pick = header.getFloat(indexPick);
                if (pickErrorData.Branch >= 1 && pick > 0.1f && !ensemble.trace(n).TraceKilled)
                {
                    // compute the travel time
                    double sx = header.getDouble(indexShotX);
                    double sy = header.getDouble(indexShotY);
                    double rx = header.getDouble(indexRecX);
                    double ry = header.getDouble(indexRecY);
                    double dx = rx - sx;
                    double dy = ry - sy;
                    // Adding 1e-40 keeps the square-root argument above zero when shot and
                    // receiver coincide.
                    float offset = (float) Math.sqrt((dx*dx + dy*dy + 1.0e-40));
                    
                    float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[pickErrorData.Branch]);
                    float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[pickErrorData.Branch]);

                    float vel = 0.5f * (recVel + shotVel);
                    // Straight-ray time from the mean of the two branch velocities: offset 1500
                    // with velocities 2000 and 4000 gives vel 3000 and travelTime 1000*1500/3000 =
                    // 500.
                    float travelTime = 1000 * offset / vel;

                    float shotDT = (float) header.getDouble(ensemble.HeaderIndex_ShotDT[pickErrorData.Branch]);
                    float recDT  = (float) header.getDouble(ensemble.HeaderIndex_RecDT[pickErrorData.Branch]);
                    
                    float upholeCorrection = header.getFloat(indexUpholeCorr);
                    float wbCorrection = header.getFloat(indexWbCorr);
                    pick = pick + upholeCorrection + wbCorrection;
                    // Misfit of the corrected pick against the model: pick 560, travel 500, shotDT
                    // 30 and recDT 20 give error 10, stored as PickError 10 (absolute value).
                    float error = pick - (travelTime + shotDT + recDT);
                    pickErrorData.PickError = Math.abs(error);
                }
            }  
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // ----------------------------------------------------------------
    //                            updateDelayTime_Rec
    // ----------------------------------------------------------------
    public boolean updateDelayTime_Rec(Ensemble ensemble, boolean writeToDatabase)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();
            
            // -----------------------------------
            // Error checking
            // -----------------------------------
            int numOkay = 0;
            // Returns false with nothing changed unless the ensemble exists, at least one branch
            // exists, and isReceiverEnsemble gives a receiver ID of 1 or more.
            if (ensemble == null)
                return false;
            if (dtd.branchAssignment().maxBranch() < 1)
                return false;        
            int recID = Tools_Ensemble.isReceiverEnsemble(ensemble);
            if (recID < 1)
                return false;        

            // ---------------------------------------
            // initialize
            // ---------------------------------------
            for (int b=0; b<m_sumDelayTime.length; ++b)
            {
                // Weights start at 1e-40, not 0, so the later division never divides by zero; a
                // branch with no contributing traces keeps this tiny weight and fails the 0.5
                // test.
                m_sumError[b] = 0;
                m_sumDelayTime[b] = 0;
                m_sumWeight[b] = 1.0e-40;        
            }

            // Make sure the water bottom correction is up to date
            WaterBottomCorrection.singleton().compute(ensemble);
            // Corrections are refreshed before the loop reads them from the headers, as in
            // computeCurrentPickErrors.
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");
            UpholeCorrection.singleton().compute(ensemble);
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");

            // -----------------------------------
            // Get all header indices that we'll need
            // -----------------------------------
            int indexBranch = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
            int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");

            // -----------------------------------
            // Loop over traces
            // -----------------------------------
            ensemble.prepDelayTimeAnalysisIndices();
            for (int n=0; n<ensemble.traceCount(); ++n)
            {
                Column_Abstract header = ensemble.trace(n).header();
                int branch = header.getInt(indexBranch);
                float pick = header.getFloat(indexPick);
                // Only traces with a branch of 1 or more, a pick above 0.1 and no kill flag
                // contribute to the averages.
                if (branch >= 1 && pick > 0.1f && !ensemble.trace(n).TraceKilled)
                {                    
                    // compute the travel time
                    double sx = header.getDouble(indexShotX);
                    double sy = header.getDouble(indexShotY);
                    double rx = header.getDouble(indexRecX);
                    double ry = header.getDouble(indexRecY);
                    double dx = rx - sx;
                    double dy = ry - sy;
                    float offset = (float) Math.sqrt((dx*dx + dy*dy + 1.0e-40));

                    float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[branch]);
                    float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[branch]);

                    float vel = 0.5f * (recVel + shotVel);
                    float travelTime = 1000 * offset / vel;

                    float shotDT = (float) header.getDouble(ensemble.HeaderIndex_ShotDT[branch]);
                    float recDT  = (float) header.getDouble(ensemble.HeaderIndex_RecDT[branch]);
                    
                    float upholeCorrection = header.getFloat(indexUpholeCorr);
                    float wbCorrection = header.getFloat(indexWbCorr);
                    pick = pick + upholeCorrection + wbCorrection;
                    
                    float error = pick - (travelTime + shotDT + recDT);
                    // Weight falls with the misfit on a scale of 20: error 0 gives 1, error 20
                    // gives ratio 1 and weight 0.5, and error 40 gives 0.2, so large misfits pull
                    // the averages less.
                    float ratio = Math.abs(error)/ 20.0f;
                    double weight = 1.0 / (1.0 + ratio*ratio);

                    // The receiver delay implied by this trace is what is left of the corrected
                    // pick after travel time and the shot delay, clamped at 0. For example, pick
                    // 560, travel 500 and shotDT 30 give 30.
                    float predictedDelayTime = pick - travelTime - shotDT;
                    predictedDelayTime = Math.max(predictedDelayTime, 0);
                    
                    // Running weighted sums per branch of |error| and of implied delay time, later
                    // divided by the weight sum.
                    m_sumError[branch] += Math.abs(error) * weight;
                    m_sumDelayTime[branch] += predictedDelayTime * weight;
                    m_sumWeight[branch] += weight;
                }
            }        

            // ---------------------------------------
            // compute delay times and store them.
            // If the weight is big enough, then set it.
            // ---------------------------------------
            boolean modified = false;
            for (int b=0; b<m_sumDelayTime.length; ++b)
            {
                // Branch 0 never accumulates and so never passes. One trace passes only if its
                // |error| is below 20, because error 20 gives weight exactly 0.5 and 0.5 plus
                // 1e-40 is still 0.5 in double.
                if (m_sumWeight[b] > 0.5)
                {
                    modified = true;
                    // Weighted means: implied delays 30 and 40 with weights 1 and 0.5 give dt =
                    // (30 + 20) / 1.5 = 33.33.
                    double dt = m_sumDelayTime[b] / m_sumWeight[b];
                    double err = m_sumError[b] / m_sumWeight[b];
                    
                    // The error column for branch b is looked up in the Receiver group of the
                    // ensemble dictionary.
                    int errIndex = ensemble.dictionary().getEntryIndex("Receiver", Pecos.getColNameError(b));

                    // Every trace in the ensemble receives the new delay time and error, including
                    // traces that were filtered out of the average.
                    for (int n=0; n<ensemble.traceCount(); ++n)
                    {
                        Column_Abstract header = ensemble.trace(n).header();
                        header.putDouble(ensemble.HeaderIndex_RecDT[b], dt);
                        header.putDouble(errIndex, err);
                    }
                    
                    // The in-memory receiver table row, found through receiverMap from the
                    // ensemble's receiver ID, is updated and the same value is written by SQL.
                    // Locale.ROOT keeps a '.' decimal separator, and %f rounds to six decimals.
                    if (writeToDatabase)
                    {
                        String colName = Pecos.getColNameDT(b);
                        int recRow = p.receiverMap().get(recID);
                        int col = p.receiverTable().column_indexOfColumn(colName);
                        p.receiverTable().putDouble(recRow, col, dt);

                        String sql = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f WHERE RECEIVERID = %d", colName, dt, recID);
                        p.geometryDatabase().executeUpdateStatement(sql);

                        // The error column is stored in the table and the database the same way as
                        // the delay time.
                        colName = Pecos.getColNameError(b);
                        col = p.receiverTable().column_indexOfColumn(colName);
                        p.receiverTable().putDouble(recRow, col, err);

                        sql = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f WHERE RECEIVERID = %d", colName, err, recID);
                        p.geometryDatabase().executeUpdateStatement(sql);
                    }
                }
            }

            // True when at least one branch passed the weight test, whether or not anything was
            // written to the database.
            return modified;            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    
    // ----------------------------------------------------------------
    //                            updateDelayTime_Shot
    // ----------------------------------------------------------------
    public boolean updateDelayTime_Shot(Ensemble ensemble, boolean writeToDatabase)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            DelayTimeData dtd = p.getDelayTimeData();
            
            // -----------------------------------
            // Error checking
            // -----------------------------------
            int numOkay = 0;
            if (ensemble == null)
                return false;
            if (dtd.branchAssignment().maxBranch() < 1)
                return false;        
            // A shot ID below 1 means this is not a shot ensemble, so nothing is computed.
            int shotID = Tools_Ensemble.isShotEnsemble(ensemble);
            if (shotID < 1)
                return false;        

            // ---------------------------------------
            // initialize
            // ---------------------------------------
            for (int b=0; b<m_sumDelayTime.length; ++b)
            {
                // Same reset as the receiver update: sums at 0 and weights at 1e-40 to keep the
                // division defined.
                m_sumError[b] = 0;
                m_sumDelayTime[b] = 0;
                m_sumWeight[b] = 1.0e-40;        
            }

            // Make sure the water bottom correction is up to date
            WaterBottomCorrection.singleton().compute(ensemble);
            // Corrections are refreshed before the loop reads them from each header.
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");
            UpholeCorrection.singleton().compute(ensemble);
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");

            // -----------------------------------
            // Get all header indices that we'll need
            // -----------------------------------
            int indexBranch = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
            int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            
            // -----------------------------------
            // Loop over traces
            // -----------------------------------
            ensemble.prepDelayTimeAnalysisIndices();
            for (int n=0; n<ensemble.traceCount(); ++n)
            {
                Column_Abstract header = ensemble.trace(n).header();
                int branch = header.getInt(indexBranch);
                float pick = header.getFloat(indexPick);
                // Same trace filter as the receiver update: branch of 1 or more, pick above 0.1,
                // not killed.
                if (branch >= 1 && pick > 0.1f && !ensemble.trace(n).TraceKilled)
                {
                    // compute the travel time
                    double sx = header.getDouble(indexShotX);
                    double sy = header.getDouble(indexShotY);
                    double rx = header.getDouble(indexRecX);
                    double ry = header.getDouble(indexRecY);
                    double dx = rx - sx;
                    double dy = ry - sy;
                    float offset = (float) Math.sqrt((dx*dx + dy*dy + 1.0e-40));

                    float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[branch]);
                    float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[branch]);

                    float vel = 0.5f * (recVel + shotVel);
                    float travelTime = 1000 * offset / vel;

                    float shotDT = (float) header.getDouble(ensemble.HeaderIndex_ShotDT[branch]);
                    float recDT  = (float) header.getDouble(ensemble.HeaderIndex_RecDT[branch]);
                    
                    float upholeCorrection = header.getFloat(indexUpholeCorr);
                    float wbCorrection = header.getFloat(indexWbCorr);
                    pick = pick + upholeCorrection + wbCorrection;
                    float error = pick - (travelTime + shotDT + recDT);
                    // The scale is 60 here instead of 20, so shot traces are down-weighted more
                    // slowly: error 60 gives weight 0.5, and error 120 gives 0.2.
                    float ratio = Math.abs(error)/ 60.0f;
                    double weight = 1.0 / (1.0 + ratio*ratio);

                    // The shot's implied delay subtracts the receiver delay instead of the shot
                    // delay: pick 560, travel 500 and recDT 20 give 40, clamped at 0.
                    float predictedDelayTime = pick - travelTime - recDT;
                    predictedDelayTime = Math.max(predictedDelayTime, 0);
                    
                    m_sumError[branch] += Math.abs(error) * weight;
                    m_sumDelayTime[branch] += predictedDelayTime * weight;
                    m_sumWeight[branch] += weight;
                }
            }        

            // ---------------------------------------
            // compute delay times and store them.
            // If the weight is big enough, then set it.
            // ---------------------------------------
            boolean modified = false;
            for (int b=0; b<m_sumDelayTime.length; ++b)
            {
                // One trace alone passes only when its |error| is below 60; a branch with no
                // contributing traces never passes.
                if (m_sumWeight[b] > 0.5)
                {
                    modified = true;
                    double dt = m_sumDelayTime[b] / m_sumWeight[b];
                    double err = m_sumError[b] / m_sumWeight[b];
                    
                    // The error column for branch b is looked up in the Shot group of the ensemble
                    // dictionary.
                    int errIndex = ensemble.dictionary().getEntryIndex("Shot", Pecos.getColNameError(b));

                    for (int n=0; n<ensemble.traceCount(); ++n)
                    {
                        Column_Abstract header = ensemble.trace(n).header();
                        // Every trace in the shot ensemble gets the new shot delay time and error.
                        header.putDouble(ensemble.HeaderIndex_ShotDT[b], dt);
                        header.putDouble(errIndex, err);
                    }
                    
                    if (writeToDatabase)
                    {
                        String colName = Pecos.getColNameDT(b);
                        // The shot row is found through shotMap, and the table and database are
                        // updated together, as in the receiver version.
                        int shotRow = p.shotMap().get(shotID);
                        int col = p.shotTable().column_indexOfColumn(colName);
                        p.shotTable().putDouble(shotRow, col, dt);

                        String sql = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f WHERE SHOTID = %d", colName, dt, shotID);
                        p.geometryDatabase().executeUpdateStatement(sql);

                        colName = Pecos.getColNameError(b);
                        col = p.shotTable().column_indexOfColumn(colName);
                        p.shotTable().putDouble(shotRow, col, err);

                        sql = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f WHERE SHOTID = %d", colName, err, shotID);
                        p.geometryDatabase().executeUpdateStatement(sql);
                    }
                }
            }

            // True when any branch passed the weight test.
            return modified;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
}
