/*
 * Estimates where the moving end of a shot or receiver gather sits, using a coarse-to-fine grid
 * search that maximises an offset-weighted sum of trace energy. work() computes offset and energy
 * headers and picks which coordinate pair to move. It then calls fitness() many times; each call
 * overwrites those coordinates in every trace header and recomputes offsets before scoring.
 * fitness() relies on the header indexes and decay that work() sets in shared fields. After the
 * search, the starting coordinates are written back and the result goes into the ensemble's
 * CrudePositionEstimate fields.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import javax.swing.JComponent;

public class EnsembleWorker_PositionPredictor extends EnsembleWorker_Base implements IParameterWidgetListener
{
    ////////////////////////////
    // Internal data
    ////////////////////////////
    
    protected Ensemble				m_inputEnsemble = null;
    
    /**
     * Header indexes of the position being searched: receiver coordinates for a receiver gather,
     * shot coordinates for a shot gather.
     */
    protected int m_indexX;
    protected int m_indexY;
    /**
     * Header indexes of the fixed opposite end, which fitness() reads to measure each trace's
     * offset from a candidate point.
     */
    protected int m_indexOtherX;
    protected int m_indexOtherY;
    /**
     * Position taken from trace 0 before the search and written back to all traces afterwards.
     */
    protected double m_startX;
    protected double m_startY;
    /**
     * Centre of the current search grid, moved to the best point after each pass.
     */
    protected double m_currentX;
    protected double m_currentY;
    /**
     * Best fitness so far. It is seeded with the score of the starting position, so the estimate
     * only moves when a candidate beats it.
     */
    protected double m_maximumEnergy;
    protected double m_startEnergy;
    
    ////////////////////////////
    // Constructor
    ////////////////////////////
    
    public EnsembleWorker_PositionPredictor() {
        try {
            Abbreviation = "POSEST";
            ShortDescription = "Crude position estimate";
            WorkerType = "Geometry";
            InteractiveFlowsOkay = true;
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    ////////////////////////////
    // Status / validity methods
    ////////////////////////////

    @Override    
    public String uniqueID() {
        return "EnsembleWorker_PositionPredictor";
    }
    
    ////////////////////////////
    // Parameter methods
    ////////////////////////////
    
    public void handleParameterWidgetChanged(Object sender) {
    }
    
    @Override    
    public void getParametersFromWidget() {
    }
    
    @Override    
    public boolean hasEditorWidget() {
        return false;
    }
    
    @Override    
    public JComponent editorWidget() throws Exception {
        try {
            throw new Exception("Does not have an editor");
        } catch (Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    ////////////////////////////
    // Scanning methods
    ////////////////////////////

    protected double m_decay = 100;
    /**
     * work() replaces decay and step size according to the project units before the grid search,
     * so these initial values are overwritten on every run that gets that far.
     */
    protected double m_stepSize = 1000;
    /**
     * Header column that the moveout trend writes shift times into during each fitness() call.
     */
    protected String m_colName = "TempShift";
    protected float m_window = 30;

    protected double m_minOffset = 0;
    protected double m_maxOffset = 3000;
    
    /**
     * Wraps work() for callers that want a boolean: returns Success, or false if work() throws.
     */
    public boolean doWork(Ensemble ensemble) {
        try {
            work(ensemble);
            return Success;
        } catch (Exception error) {
            return false;
        }
    }    
    
    protected void work(Ensemble ensemble) throws Exception {
        try {
            // The estimate flag is cleared first, so an early return leaves the ensemble marked as
            // having no valid estimate.
            Success = false;
            ensemble.CrudePositionEstimateValid = false;
            m_inputEnsemble = ensemble;
            if( m_inputEnsemble.traceCount() < 1 ) {
                Success = false;
                Reason  = "No traces in gather";
                return;
            }
            // The starting offsets must be valid. A false return stops the run before any
            // coordinate header is overwritten.
            boolean ok = Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
            if( !ok ) {
                Success = false;
                Reason  = "Shot/receiver coords not valid";
                return;
            }
            
            // Compute trace energy once; fitness() only reweights it
            float timeWindow = 200;
            Tools_Ensemble.computeEnergy(m_inputEnsemble, "Energy", timeWindow);
            
            int shotID = Tools_Ensemble.isShotEnsemble(m_inputEnsemble);
            int recID  = Tools_Ensemble.isReceiverEnsemble(m_inputEnsemble);
            // The receiver test comes first, so a gather that passes both tests is treated as a
            // receiver gather and its receiver position is searched.
            if(recID >= 0) {
                m_indexX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
                m_indexY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
                m_indexOtherX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
                m_indexOtherY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
            } else if(shotID >= 0) {
                m_indexOtherX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
                m_indexOtherY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
                m_indexX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
                m_indexY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
            } else {
                Success = false;
                Reason = "Must be a shot or receiver gather";
                return;
            }
            // Only trace 0 supplies the start point; the search then gives every trace the same
            // candidate coordinates.
            m_startX = m_inputEnsemble.trace(0).header().getDouble(m_indexX);
            m_startY = m_inputEnsemble.trace(0).header().getDouble(m_indexY);

            m_currentX = m_startX;
            m_currentY = m_startY;
            m_startEnergy = fitness(m_inputEnsemble, m_startX, m_startY);
            m_maximumEnergy = m_startEnergy;
            System.out.println("start m_maximumEnergy = " + Double.toString(m_maximumEnergy));
            
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            double searchDistance = 5000;
            // Metres use span 2000, step 100 and decay 10; feet use span 6000, step 400 and decay
            // 200. The 5000 default is always replaced.
            if(p.units_feet()) {
                searchDistance = 6000;
                m_decay = 200;
                m_stepSize = 400;
            } else {
                searchDistance = 2000;
                m_decay = 10;
                m_stepSize = 100;
            }
            // Grid half-width in steps, rounded. Metres give (int)(0.5 + 2000/100) = 20, so each
            // pass scores 41 x 41 = 1681 points; feet give 15, so 31 x 31 = 961.
            int rad = (int)(0.5 + searchDistance / m_stepSize);
            
            double bestX = m_currentX;
            double bestY = m_currentY;
            
            // Six passes use a fixed rad, but the step shrinks by 0.6 each time, so the covered
            // span narrows. In metres it runs ±2000, ±1200, ±720 and so on, and the last pass uses
            // a step of about 7.8.
            for(int loop=0; loop<6; loop++) {
                for(int ix=-rad; ix<=rad; ix++) {
                    for(int iy=-rad; iy<=rad; iy++) {
                        double x = m_currentX + ix * m_stepSize;
                        double y = m_currentY + iy * m_stepSize;
                        double energy = fitness(m_inputEnsemble, x, y);
                        // The comparison is strictly greater, so ties keep the earlier point, and
                        // the centre stays put when nothing improves.
                        if(energy > m_maximumEnergy) {
                            m_maximumEnergy = energy;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
                System.out.println(String.format("loop = %d  step = %f energy = %f", loop, (float)m_stepSize, (float)m_maximumEnergy));
                
                // Recentring waits until the full pass is done, so every point in a pass is
                // measured from the same centre.
                m_currentX = bestX;
                m_currentY = bestY;

                m_stepSize *= 0.6;
            }

            double movedX = m_currentX - m_startX;
            double movedY = m_currentY - m_startY;
            
            // The tiny constant keeps the square root away from zero, so no movement gives a
            // distance of 0.001.
            double dist = Math.sqrt(movedX*movedX + movedY*movedY + 0.000001);
            // Angle in radians, measured from the easting axis toward northing as atan2 returns
            // it, in the range -pi to pi.
            double az = Math.atan2(movedY, movedX);            

            System.err.println(String.format("Distance = %f", (float)dist));
            
            // restore the original coordinates in the headers
            for( int n=0; n<ensemble.traceCount(); n++ ) {                
                EnsembleTrace t = ensemble.trace(n);
                t.header().putDouble(m_indexX, m_startX);
                t.header().putDouble(m_indexY, m_startY);
            }
            // fitness() left the last candidate in every header. Recomputing here brings azimuth
            // and offset back in line with the restored starting coordinates.
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            // The estimate lives only on these ensemble fields; the headers keep the starting
            // position.
            ensemble.CrudePositionEstimateValid = true;
            ensemble.CrudePositionEstimateAzimuth = az;
            ensemble.CrudePositionEstimateDistance = dist;
            ensemble.CrudePositionEstimateX = m_currentX;
            ensemble.CrudePositionEstimateY = m_currentY;
            
            Success = true;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            Success = false;
            Reason  = error.getMessage();
        }
    }
    
    
    /**
     * Scores a candidate point. It writes (x, y) into every trace's searched coordinates,
     * recomputes offsets and refreshes the shift-time column. It then sums each live trace's
     * energy, weighted by m_decay / (m_decay + offset). With decay 10, a trace 90 away weighs
     * 10/100 = 0.1 and one at 0 weighs 1, so points near high-energy traces score higher. Any
     * exception is logged and scores 0, which never beats a positive maximum.
     */
    protected double fitness(Ensemble ensemble, double x, double y) {
        try {
            for( int n=0; n<ensemble.traceCount(); n++ ) {
                EnsembleTrace t = ensemble.trace(n);
                t.header().putDouble(m_indexX, x);
                t.header().putDouble(m_indexY, y);
            }            
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.moveoutTrendData().putShiftTimeInHeader(ensemble, m_colName, false);
            
            double sum = 0;
            
            int indexEnergy = ensemble.dictionary().addEntry("Trace", "Energy", DataType.Double);
            int indexTime = ensemble.dictionary().getEntryIndex("Trace", m_colName);
            int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            
            int indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed");
            int indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
            
            int indexTraceKilled = -9999;
            if( ensemble.dictionary().containsEntry("Trace", "Killed") ) {
                indexTraceKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
            }
            
            for( int n=0; n<ensemble.traceCount(); n++ ) {                
                EnsembleTrace t = ensemble.trace(n);
                
                // Removed, noisy and trace-killed traces add nothing to the sum, and neither do
                // traces whose shot or receiver is flagged killed.
                boolean killed = (t.Removed || t.TooNoisy || t.TraceKilled || t.header().getBool(indexShotKilled) || t.header().getBool(indexRecKilled));
                if( !killed ) {
                    double dx = x - t.header().getDouble(m_indexOtherX);
                    double dy = y - t.header().getDouble(m_indexOtherY);
                    // The small constant keeps the square root positive when the candidate sits
                    // exactly on the other end.
                    double off = Math.sqrt(0.0001 + dx*dx + dy*dy);

                    double w = m_decay / (m_decay + off);

                    double e = t.header().getDouble(indexEnergy);
                    sum += e * w;
                }
            }
            return sum;
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            return 0;
        }
    }
    
    ////////////////////////////
    // Output methods
    ////////////////////////////
    
    public int outputCount() {
        return 1;
    }
    
    public boolean outputValid(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return (m_inputEnsemble != null);
        } else {
            return false;
        }
    }
    
    public String outputName(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return "Default";
        } else {
            return "ERROR";
        }
    }

    /**
     * Hands back the input ensemble itself; the estimate is read from its CrudePositionEstimate
     * fields.
     */
    @Override    
    public Ensemble output(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return m_inputEnsemble;
        } else {
            return null;
        }
    }
    
    public void reloadEditorWidgetFromParams() {
    }
};
