/*
 * Builds an initial near-surface refraction model, made of surface elevation, refractor velocity,
 * refractor elevation and weathering thickness grids, from delay-time data. The model is then
 * refined against first-break picks, and per-shot and per-receiver residual tables are written.
 * work drives everything in order: it prepares the grids, calls computeElevation to grid station
 * elevations and refractor velocities, and seeds the refractor surface from single-layer
 * delay-time depths. It then runs three passes that feed updateRefractorElevation with desired
 * delay times, and finally accumulates residuals into Element maps that createTable writes out.
 * Grids must go through interp_Prep, then interp_Add calls, then interp_Finish, in that order.
 */
package com.BrasaLin.Action.Refraction.HybridGliDt;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_TableDataV2;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMath;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_HybridGliDt_CreateModel extends Action_Base {    
    /**
     * Model container from the project; work fetches and resets it, and it supplies the database
     * connection, the grids and the model delay times.
     */
    protected HybridGliData m_data;

    protected Grid3D RefractorElevationGrid;
    protected Grid3D SurfaceElevationGrid;
    protected Grid3D WeatheringVelocityGrid;
    protected Grid3D RefractorVelocityGrid;
    protected Grid3D WeatheringThicknessGrid;
    
    /**
     * Flags this action as needing a refraction statics project and delay-time data before work
     * may run.
     */
    public Action_HybridGliDt_CreateModel() {
        RequiresRefractionStaticsProject = true;
        Description = "Create hybrid GLI - DT model";
        RequiresDelayTimeData = true;
        MemoryRequired = 512;
    }
    
    /**
     * Running residual total for one shot or receiver ID; Count starts at 1e-20 so SumError/Count
     * never divides by zero, and with four errors added it is about 4.0.
     */
    protected class Element {
        public int ID;
        public int Row;
        public double SumError = 0.0;
        public double Count = 1e-20;
        public double AverageError = 0.0;
        
        public Element(int row, int id) {
            Row = row;
            ID = id;
        }
        
        /**
         * Errors are signed, so +3 and -1 from two traces average to about 1 ms.
         */
        public void addError(float error) {
            SumError += (double)error;
            Count++;
        }        
    }
    
    /**
     * Residual accumulators keyed by station ID, filled in the final pass of work and written by
     * createTable.
     */
    protected HashMap_Integers<Element> m_shotHash = new HashMap_Integers<>();
    protected HashMap_Integers<Element> m_recHash = new HashMap_Integers<>();
    
    /**
     * Returns the shot Element for id, creating it on first sight; row is kept only from that
     * first call. Returns null if the map throws.
     */
    protected Element getShotElement(int row, int id) {
        try {
            if(m_shotHash.containsKey(id) == false) {
                m_shotHash.put(new Element(row, id), id);
            }
            
            return m_shotHash.get(id);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    
    /**
     * Same lazy lookup as getShotElement but over the receiver map.
     */
    protected Element getRecElement(int row, int id) {
        try {
            if(m_recHash.containsKey(id) == false) {
                m_recHash.put(new Element(row, id), id);
            }
            
            return m_recHash.get(id);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    
    /**
     * Replaces any database table named tableName with one row per Element holding ID, average
     * residual and trace count; row order follows the map's iteration order.
     */
    protected void createTable(String tableName, HashMap_Integers<Element> hash) {
        try {
            IDatabaseConnection db = m_data.databaseConnection();
            
            // Dropping first lets createDatabaseTable build a fresh table on each run.
            db.dropTable(tableName);
            Table_Abstract table = new Table_Memory();
            table.setName(tableName);
            
            int indexID = table.column_append("ID", DataType.Int);
            int indexError = table.column_append("Residual", DataType.Double);
            int indexCount = table.column_append("TraceCount", DataType.Double);
            
            for(Element e : hash.getValues()) {
                int row = table.row_increment();
                
                table.putInt(row, indexID, e.ID);
                table.putDouble(row, indexError, e.AverageError);
                // TraceCount keeps the 1e-20 seed, so it is stored as a double, not an integer.
                table.putDouble(row, indexCount, e.Count);
            }
            
            db.createDatabaseTable(table);
            db.appendTable(table, 0);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    
    /**
     * Weathering (first-layer) velocity used in every thickness calculation; work sets
     * m_preferredV0 from the V0 parameter before computeElevation copies it here.
     */
    protected double m_averageV0 = 2000.0;
    protected double m_preferredV0 = 2000.0;
    
    
    // Compute the elevation grid (surface)
    protected void computeElevation() {
        // Requires that work has already called interp_Prep on SurfaceElevationGrid and
        // RefractorVelocityGrid.
        try {    
            // Find the average 2nd layer velocity found at all receivers and shots
            double sumV1 = 0;
            // Seeded at 1e-20 so avgV1 is 0, not NaN, when no station is alive.
            double count = 1e-20;
            
            Action_TableDataV2 table = DelayTimeData.Shot;

            for(int row = 0; row < table.X.length; row++) {
                // Dead stations add nothing to the grids or to the average.
                if(table.Alive[row]) {
                    double v0 = table.getVelocity(0, row); // 1st layer
                    double v1 = table.getVelocity(1, row); // 2nd layer

                    double z = table.Z[row];

                    // Each live station adds one point with weight 1 to the surface and
                    // refractor-velocity grids.
                    SurfaceElevationGrid.interp_Add(table.X[row], table.Y[row], (float)z, 1.0f);
                    RefractorVelocityGrid.interp_Add(table.X[row], table.Y[row], (float)v1, 1.0f);
                    
                    sumV1 += v1;
                    count++;
                }
            }
            
            // Receivers are gathered into the same grids and sums as shots.
            table = DelayTimeData.Receiver;

            for(int row = 0; row < table.X.length; row++) {
                if(table.Alive[row]) {
                    double v0 = table.getVelocity(0, row); // 1st layer
                    double v1 = table.getVelocity(1, row); // 2nd layer

                    double z = table.Z[row];

                    SurfaceElevationGrid.interp_Add(table.X[row], table.Y[row], (float)z, 1.0f);
                    RefractorVelocityGrid.interp_Add(table.X[row], table.Y[row], (float)v1, 1.0f);
                    
                    sumV1 += v1;
                    count++;
                }
            }
            
            double avgV1 = sumV1/count;
            
            // Clamp parameter V0 to between 0.2*avgV1 and 0.8*avgV1; the parameter V0
            // is then used unchanged.
            m_averageV0 = m_preferredV0;
            m_averageV0 = Math.max(m_averageV0, 0.2*avgV1);
            m_averageV0 = Math.min(m_averageV0, 0.8*avgV1);
            m_averageV0 = m_preferredV0;
            
            // Fills the whole weathering-velocity grid with the single value m_averageV0.
            WeatheringVelocityGrid.setValue((float)m_averageV0);
            
            // Create function of surface elevation
            SurfaceElevationGrid.interp_Finish(13);
            RefractorVelocityGrid.interp_Finish(13);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    

    // Update the refractor elevation
    public void updateRefractorElevation(float weight, double delayTime, double surfaceX, double surfaceY, double surfaceZ, double azimuth) {
        try {
            // Refractor velocity comes from the gridded value nearest the surface point, not from
            // the station's own estimate.
            float refractorVel = RefractorVelocityGrid.getNearestValue(surfaceX, surfaceY);
            float averageV0 = (float)m_averageV0;
            
            double sin = Math.sin(azimuth);
            double cos = Math.cos(azimuth);
            
            // Delays below 2 ms are raised to 2 ms, then converted from ms to seconds.
            delayTime = Math.max(delayTime, 2.0); // min delay time of 2 ms
            delayTime *= 0.001;
                
            // Single-layer depth h = t*V1*V0/sqrt(V1^2-V0^2); for a finite result V1 must exceed
            // V0. Example: t=0.01 s, V0=2000, V1=4000 gives 80000/3464.1, about 23.09 m.
            double predictedThickness = (delayTime*(refractorVel*averageV0)) / Math.sqrt(refractorVel*refractorVel-averageV0*averageV0);
            // Critical angle asin(V0/V1), 30 degrees in the example above.
            double theta = Math.asin(averageV0/refractorVel);
            // Horizontal offset of the refractor point from the surface point: 23.09*tan(30
            // degrees), about 13.33 m.
            double r = predictedThickness*Math.tan(theta);

            // The point moves along the azimuth; callers pass azimuth+pi for receivers so the move
            // is back toward the shot.
            double refractorX = surfaceX + r*cos;
            double refractorY = surfaceY + r*sin;
            double refractorZ = surfaceZ-predictedThickness;

            // Add the point to the interpolation function
           RefractorElevationGrid.interp_Add(refractorX, refractorY, (float)refractorZ, weight);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
        
    // Create initial model
    @Override
    public boolean work(IProgressMonitor messageServer) {
        try {
            // With no progress monitor the action does nothing and reports failure.
            if(messageServer == null) return false;
        
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // Get and reset the hybrid GLI data object
            m_data = project.hybridGliData();
            m_data.reset();
            // V0 parameter, default 3000, becomes the weathering velocity in computeElevation.
            m_preferredV0 = m_data.parameters().double_get("V0", 3000.0);
            
            TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
            
            // Save and read branch assignment
            project.getDelayTimeData().branchAssignment().save(m_data.branchAssignmentFileName());
            m_data.branchAssignment().read(m_data.branchAssignmentFileName());
            
            SurfaceElevationGrid = m_data.getGrid("SurfaceElevation");
            RefractorElevationGrid = m_data.getGrid("FirstRefractorElevation");
            WeatheringVelocityGrid = m_data.getGrid("WeatheringVelocity");
            RefractorVelocityGrid = m_data.getGrid("FirstRefractorVelocity");
            WeatheringThicknessGrid = m_data.getGrid("WeatheringThickness");
            
            // Prep before computeElevation and the seeding loop, which add points to these three
            // grids.
            SurfaceElevationGrid.interp_Prep();
            RefractorElevationGrid.interp_Prep();
            RefractorVelocityGrid.interp_Prep();
            
            DelayTimeMath dtm = new DelayTimeMath();
            
            // Compute the elevation grid
            computeElevation();
            // Error scale for weighting: an error of 75 ms gives a raw weight of 75/150 = 0.5.
            float weightScalar = 75.0f;
            
            
             // Create the initial model
            float pi = 3.14159265f;

            messageServer.setMessage_Level1("Create initial model");
                
            UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
            // Fills Shot.UpholeCorrectionTime, which all three trace loops below read per shot row
            // and branch.
            DelayTimeData.Shot.computeUpholeCorrections(method);

            // Compute the error between delay times and traveltimes at all traces assuming a single layer
            for(long row = 0; row < sharedTraceTable.rowCount(); row++) {
                float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
                float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
                float userPick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                // Only live traces picked on branch 1 with picks between 4.1 and 6000.1 seed the
                // model.
                if(killed == 0 && branch == 1 && userPick >= 4.1f && userPick <= 6000.1f) {
                    int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                    int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                    double sx = DelayTimeData.Shot.X[shotRow];
                    double sy = DelayTimeData.Shot.Y[shotRow];
                    double sz = DelayTimeData.Shot.Z[shotRow];
                    
                    double rx = DelayTimeData.Receiver.X[recRow];
                    double ry = DelayTimeData.Receiver.Y[recRow];
                    double rz = DelayTimeData.Receiver.Z[recRow];

                    // Seeding uses each station's own branch velocity; the averaged pair sets a
                    // straight-path travel time.
                    float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
                    float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
                    float averageVel = 0.5f*(shotVel+recVel);
                    
                    // Calculate the traveltime given the offset and the average velocity
                    float travelTime = 1000.0f*offset/averageVel;

                    float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow);
                    // Negative delay times are clipped to 0 so they cannot raise the refractor
                    // above the station.
                    shotDT = Math.max(shotDT, 0.0f);
                    
                    float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow);
                    recDT = Math.max(recDT, 0.0f);
                    
                    float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
                    userPick += upholeCorrection;
                    
                    // Error 25 gives 75/100 = 0.75, then 1+100*0.5625 = 57.25; zero error gives
                    // 101, large errors approach 1.
                    float error = Math.abs(userPick - recDT - shotDT - travelTime); // the error between the pick and the delay times plus traveltime
                    float weight =  weightScalar/(weightScalar+error); // a weighting function
                    weight = 1+100*weight*weight;
                    
                    // Given the receiver delay time and the 2nd layer velocity, what is the 1st layer thickness and horizontal?
                    dtm.setSingleLayerDT(recDT, m_averageV0, recVel);
                    
                    // Calculate the refractor elevation beneath the receiver and then beneath the shot
                    // using the 1 layer thickness value.
                    double rrx = rx - dtm.OneLayerHorizontal*Math.cos(azimuth);
                    double rry = ry - dtm.OneLayerHorizontal*Math.sin(azimuth);
                    double rz1 = rz - dtm.OneLayerThickness;

                    RefractorElevationGrid.interp_Add(rrx, rry, (float)rz1, weight);

                    // The shot's refractor point sits forward along the azimuth, toward the
                    // receiver.
                    dtm.setSingleLayerDT(shotDT, m_averageV0, shotVel);
                    double srx = sx + dtm.OneLayerHorizontal*Math.cos(azimuth);
                    double sry = sy + dtm.OneLayerHorizontal*Math.sin(azimuth);
                    double sz1 = sz - dtm.OneLayerThickness;

                    RefractorElevationGrid.interp_Add(srx, sry, (float)sz1, weight);
                }

                // Progress updates every 50000 rows to keep monitor calls rare.
                if(row % 50000 == 0) {
                    messageServer.setPercentDone(100.0*row/sharedTraceTable.rowCount());
                }
            }
          
            // Create the refractor elevation grid
            RefractorElevationGrid.interp_Finish(5);
            
            // These arrays are read when weathering thickness is computed after the iterations.
            float[][] thick = WeatheringThicknessGrid.data();
            float[][] z1 = RefractorElevationGrid.data();
            float[][] z0 = SurfaceElevationGrid.data();
            
           
            // Now go through and update the refractor elevation using the model
            messageServer.setMessage_Level1("Update the refractor elevation");
                
            int niter = 3;
            // Progress over all passes: each of the three passes scans every trace row.
            double totalScan = (double)niter*sharedTraceTable.rowCount();
            double numScan = 0;
            
            // Copy of the seeded grid that holds the previous pass's surface for blending.
            Grid3D tempElevGrid = new Grid3D(RefractorElevationGrid);
                
            for(int iter = 0; iter < niter; iter++) {
                double totalError = 0;
                // Tiny seed keeps the average error finite before any trace is counted.
                double errorTraceCount = 0.0001;

                // Gets the refractor grid ready to gather this pass's points.
                RefractorElevationGrid.interp_Prep(0);

                for(long row = 0; row < sharedTraceTable.rowCount(); row++) {
                    float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
                    float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
                    float userPick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                    int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                    int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                    // Lower pick limit here is 0.1 rather than the seeding pass's 4.1.
                    if(killed == 0 && branch == 1 && userPick >= 0.1f && userPick <= 6000.1f) {
                        int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                        int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                        double sx = DelayTimeData.Shot.X[shotRow];
                        double sy = DelayTimeData.Shot.Y[shotRow];
                        double sz = DelayTimeData.Shot.Z[shotRow];
                        
                        double rx = DelayTimeData.Receiver.X[recRow];
                        double ry = DelayTimeData.Receiver.Y[recRow];
                        double rz = DelayTimeData.Receiver.Z[recRow];

                        WeatheringVelocityGrid.getNearestValue(sx, sy);
                        WeatheringVelocityGrid.getNearestValue(rx, ry);
                        // Velocities now come from the gridded refractor velocity, not the station
                        // table.
                        float shotVel = RefractorVelocityGrid.getNearestValue(sx, sy);
                        float recVel = RefractorVelocityGrid.getNearestValue(rx, ry);
                        float averageVel = 0.5f*(shotVel+recVel);
                        
                        // Model delay times from m_data's current grids; the receiver uses the
                        // reverse azimuth, azimuth+pi.
                        float currentShotDT = (float)m_data.computeDelayTime(sx, sy, sz, azimuth);
                        float currentRecDT = (float)m_data.computeDelayTime(rx, ry, rz, azimuth+pi);
                        
                        float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
                        userPick += upholeCorrection;

                        float travelTime = 1000.0f*offset/averageVel;
                        float currentError = Math.abs(userPick - currentShotDT - currentRecDT - travelTime);
                        
                        totalError += currentError;
                        errorTraceCount++;
                    
                        // Raw weight only, in (0,1]: error 0 gives 1, error 75 gives 0.5.
                        float weight =  weightScalar/(weightScalar+currentError);
                    
                        // Shot delay that would fit the pick given the current receiver delay,
                        // e.g. 450-20-400 = 30 ms, floored at 2 ms.
                        float desiredDelayTimeAtShot = userPick - currentRecDT - travelTime;
                        desiredDelayTimeAtShot = Math.max(desiredDelayTimeAtShot, 2.0f);
                        updateRefractorElevation(weight, desiredDelayTimeAtShot, sx, sy, sz, azimuth);

                        // Receiver delay that would fit the pick given the current shot delay,
                        // same floor.
                        float desiredDelayTimeAtRec = userPick - currentShotDT - travelTime;
                        desiredDelayTimeAtRec = Math.max(desiredDelayTimeAtRec, 2.0f);
                        updateRefractorElevation(weight, desiredDelayTimeAtRec, rx, ry, rz, azimuth+pi);
                    }

                    if(row % 50000 == 0) {
                        // Running mean of absolute error so far in this pass, shown with the pass
                        // number.
                        double avgError = totalError/errorTraceCount;
                        String msg = String.format("Iteration %d of %d,   Average error = %f", iter+1, niter, (float)avgError);
                        messageServer.setMessage_Level2(msg);
                        messageServer.setPercentDone(100.0*numScan/totalScan);
                    }
                    
                    numScan++;
                }

                RefractorElevationGrid.interp_Finish(5, false);
                
                float[][] g1 = RefractorElevationGrid.data();
                float[][] g2 = tempElevGrid.data();
                float[][] surface = SurfaceElevationGrid.data();

                // Only 60% of each pass's change is kept: old 100 and new 110 give 106.
                float fracChange = 0.6f;

                for(int x = 0; x < g1.length; x++) {
                    for(int y = 0; y < g1[x].length; y++) {
                        float change = g1[x][y] - g2[x][y];
                        g1[x][y] = g2[x][y] + fracChange*change; // the change is a combination of the new change and the old
                        // The refractor may not rise above the surface; with a surface of 104, 106
                        // becomes 104.
                        g1[x][y] = Math.min(g1[x][y], surface[x][y]);
                    }
                }
                
                // Smooths the blended refractor elevation grid.
                RefractorElevationGrid.smooth(5);

                // Copies g1 into tempElevGrid's array so the next pass blends against this result.
                for(int x = 0; x < g1.length; x++) {
                    for(int y = 0; y < g1[x].length; y++) {
                        g2[x][y] = g1[x][y];
                    }
                }
            }   
            
            // Compute the residuals
            for(long row = 0; row < sharedTraceTable.rowCount(); row++) {
                float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
                float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
                float userPick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                // Same trace filter as the iterative passes, so residuals cover the traces used to
                // fit.
                if(killed == 0 && branch == 1 && userPick >= 0.1f && userPick <= 6000.1f) {
                    int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                    int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                    int shotID = DelayTimeData.Shot.ID[shotRow];
                    int recID = DelayTimeData.Receiver.ID[recRow];

                    // Each trace adds its residual to both its receiver and its shot accumulator.
                    Element recElem = getRecElement(recRow, recID);
                    Element shotElem = getShotElement(shotRow, shotID);

                    double sx = DelayTimeData.Shot.X[shotRow];
                    double sy = DelayTimeData.Shot.Y[shotRow];
                    double sz = DelayTimeData.Shot.Z[shotRow];

                    double rx = DelayTimeData.Receiver.X[recRow];
                    double ry = DelayTimeData.Receiver.Y[recRow];
                    double rz = DelayTimeData.Receiver.Z[recRow];

                    float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
                    float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
                    float averageVel = 0.5f*(shotVel+recVel);

                    float currentShotDT = (float)m_data.computeDelayTime(sx, sy, sz, azimuth);
                    float currentRecDT = (float)m_data.computeDelayTime(rx, ry, rz, azimuth+pi);

                    float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
                    userPick += upholeCorrection;

                    float travelTime = 1000.0f*offset/averageVel;
                    // Signed residual, unlike the absolute error used for weighting.
                    float currentError = userPick - currentShotDT - currentRecDT - travelTime;

                    recElem.addError(currentError);
                    shotElem.addError(currentError);
                }

                if(row % 50000 == 0) {
                    messageServer.setPercentDone(100.0*row/sharedTraceTable.rowCount());
                }
            }    
            
            // Averages are set before createTable reads AverageError.
            for(Element e : m_recHash.getValues()) {
                    e.AverageError = e.SumError/e.Count;
            }

            for(Element e : m_shotHash.getValues()) {
                e.AverageError = e.SumError/e.Count;
            }

            // Create the shot and receiver residual tables
            createTable("Shot", m_shotHash);
            createTable("Receiver", m_recHash);
            
            m_data.reloadTable();
                 
            // Weathering thickness is surface minus refractor elevation, e.g. 350-320 = 30,
            // written into the array from WeatheringThicknessGrid.data().
            float[][] changeInLayerThickness = thick;
            
            for(int x = 0; x < changeInLayerThickness.length; x++) { 
                for(int y = 0; y < changeInLayerThickness[x].length; y++) {
                    changeInLayerThickness[x][y] = z0[x][y] - z1[x][y];
                }
            }
                
            m_data.computeElevationChange();
            m_data.saveGrids();
            
            // Interpolation state is released only after the grids have been saved.
            SurfaceElevationGrid.interp_Free();
            RefractorElevationGrid.interp_Free();
            WeatheringVelocityGrid.interp_Free();
            RefractorVelocityGrid.interp_Free();
            WeatheringThicknessGrid.interp_Free();
            
            m_data.reloadModelRangeTable();
            
            System.gc();
            System.gc();
            System.gc();
            
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
