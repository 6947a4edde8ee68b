/*
 * Builds a grid of semblance values over trial velocity and time from the traces held by a
 * StackGizmo, and paints that grid as colored cells. The setters adjust the sample interval and
 * the time, velocity and offset ranges, and most of them call prepStuff to resize the grids.
 * computeSemblance picks traces by offset bin, applies moveout to each at every trial velocity,
 * and sums samples per time inside the stretch-mute limits. It then forms a windowed semblance and
 * weights it by the number of contributing traces. The result in m_semblance is read by
 * extractFixedTime, handed to a SemblanceProfileVolume, and drawn through the
 * Java2D_PaintableInterface methods. Java2D_Paint and Java2D_RangeWorld do nothing until a
 * computation sets m_valid.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Graphics2D;

public class Semblance implements Java2D_PaintableInterface {
    /**
     * Passed to each trace's stretch-mute computation; setStretchMutePercent keeps it within 5 to
     * 100.
     */
    protected double m_stretchMutePercent = 25.0;
    protected double m_minimumVelocity = 1400.0;
    protected double m_maximumVelocity = 5700.0;
    /**
     * prepStuff replaces this starting value with the spacing between trial velocities; 1400 to
     * 5700 with 50 velocities gives 4300/49, about 87.76.
     */
    protected double m_velocityIncrement = 5700.0;
    /**
     * prepStuff clamps this to 50..200, so a request for 30 velocities becomes 50.
     */
    protected int m_numVelocities = 50;
    protected double m_minimumTime;
    protected double m_maximumTime;
    /**
     * Time step between grid rows; setDigi keeps it at 2 or more.
     */
    protected double m_digi;
    protected double m_minimumOffset = 0.0;
    protected double m_maximumOffset = 16000.0;
    protected int m_numTimes = 50;
    public boolean ExtraWaveletShaping = false;
    protected boolean m_dirty;
    /**
     * Indexed [velocity][time]; it holds raw semblance until the weighting pass at the end of
     * computeSemblance scales it.
     */
    protected float[][] m_semblance;
    /**
     * Number of traces that contributed to each cell, used to down-weight sparsely covered cells.
     */
    protected float[][] m_count;
    protected float m_semblanceMax;
    protected float m_countMax;
    /**
     * These three per-time accumulators (sum, sum of squares, trace count) are reused and reset
     * for each trial velocity.
     */
    protected float[] m_tempArray_Sum;
    protected float[] m_tempArray_SumSq;
    protected float[] m_tempArray_SumCount;
    /**
     * Set false at the start of computeSemblance and true only when it finishes.
     */
    protected boolean m_valid = false;
    protected StackGizmo m_stackGizmo;

    public Semblance(StackGizmo stackGizmo){
        m_stackGizmo = stackGizmo;
    }
    /**
     * Passes the current grid geometry and mute setting so the volume's arrays match this object's
     * grid; errors are logged, not rethrown.
     */
    public void prepSemblanceProfileVolume(int numBins,SemblanceProfileVolume spv){
        try {
            spv.prepArrays(numBins,m_minimumOffset,m_maximumOffset,m_minimumTime,m_maximumTime,m_numTimes,
                    m_minimumVelocity,m_maximumVelocity,m_numVelocities,m_stretchMutePercent);
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Hands the grid from the most recent computeSemblance to the volume for one bin, so it
     * belongs after that call.
     */
    public void setSemblanceProfileVolume(int bin,SemblanceProfileVolume spv){
        try {
           spv.setSemblanceAtBin(bin,m_semblance);
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }
    }

    public double minVel() {
        return m_minimumVelocity;
    }

    public double maxVel() {
        return m_maximumVelocity;
    }

    public double maxTime() {
        return m_maximumTime;
    }

    public double minTime() {
        return m_minimumTime;
    }
    /**
     * Reallocates any accumulator that is missing or not m_numTimes long; contents are not cleared
     * here because computeSemblance resets them for each velocity.
     */
    protected void prepTempArrays() throws Exception {
        try {
            if(m_tempArray_Sum == null){
                m_tempArray_Sum = new float[m_numTimes];
            }
            if(m_tempArray_Sum.length != m_numTimes){
                m_tempArray_Sum = new float[m_numTimes];
            }
            if(m_tempArray_SumSq == null){
                m_tempArray_SumSq = new float[m_numTimes];
            }
            if(m_tempArray_SumSq.length != m_numTimes){
                m_tempArray_SumSq = new float[m_numTimes];
            }
            if(m_tempArray_SumCount == null){
                m_tempArray_SumCount = new float[m_numTimes];
            }
            if(m_tempArray_SumCount.length != m_numTimes){
                m_tempArray_SumCount = new float[m_numTimes];
            }
        } catch(Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    public int numTimes(){
        return m_numTimes;
    }
    public int numVels(){
        return m_numVelocities;
    }
    /**
     * The time is turned into a row by truncation and clamped to the grid; with minTime 0 and digi
     * 4, time 10 gives row 2. array needs at least m_numVelocities entries.
     */
    public void extractFixedTime(double time,float[] array) throws Exception{
        try {
            int timeIndex = (int)((time - this.minTime())/this.digi());
            timeIndex = Math.max(0,timeIndex);
            timeIndex = Math.min(timeIndex,this.numTimes()-1);
            for(int n = 0; n < m_numVelocities; n++){
                array[n] = m_semblance[n][timeIndex];
            }
        } catch(Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Recomputes the grid dimensions and velocity spacing; the grids are reallocated, and so
     * zeroed, only when a dimension changes. Times 0..2000 at digi 4 give 1 + 500 = 501 rows,
     * while 0..20 gives 6 rows, which the clamp raises to 20.
     */
    protected void prepStuff(){
        try {
            m_numVelocities = Math.max(m_numVelocities,50);
            m_numVelocities = Math.min(m_numVelocities,200);
            m_numTimes = 1 + (int)((m_maximumTime - m_minimumTime)/ m_digi);
            m_numTimes = Math.max(m_numTimes,20);
            m_numTimes = Math.min(m_numTimes,2000);
            m_velocityIncrement = (m_maximumVelocity - m_minimumVelocity)/(m_numVelocities-1);
            if(m_semblance == null){
                m_semblance = new float[m_numVelocities][m_numTimes];
                m_count = new float[m_numVelocities][m_numTimes];
            }
            if(m_semblance.length != m_numVelocities){
                m_semblance = new float[m_numVelocities][m_numTimes];
                m_count = new float[m_numVelocities][m_numTimes];
            }
            // Only the first row is checked, since every row is allocated with the same length.
            if(m_semblance[0].length != m_numTimes){
                m_semblance = new float[m_numVelocities][m_numTimes];
                m_count = new float[m_numVelocities][m_numTimes];
            }
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }

    }

    /**
     * Count of traces accepted per offset bin; computeSemblance resizes it to the bin count in
     * use.
     */
    protected int[] m_tracesPerOffsetBin = new int[20];
    /**
     * If fewer than 4 traces are valid, this returns early with m_valid false, but the paint-dirty
     * flag is already set.
     */
    public void computeSemblance(int numOffsetBins,int maxTracesPerOffsetBin) throws Exception {
        try {
            m_bContentsChangedSinceLastPaint = true;
            m_valid = false;
            m_semblanceMax = 0f;
            m_countMax = 1f/(float)1e30;
            int numValidTraces = m_stackGizmo.getNumValidTraces();
            if(numValidTraces < 4){
                return;
            }
            this.prepStuff();
            // The caller's bin count is forced into 100..1000 whatever it asks for.
            numOffsetBins = Math.max(numOffsetBins,100);
            numOffsetBins = Math.min(numOffsetBins,1000);
            if(m_tracesPerOffsetBin.length != numOffsetBins){
                m_tracesPerOffsetBin = new int[numOffsetBins];
            }
            for(int n = 0; n < m_tracesPerOffsetBin.length; n++){
                m_tracesPerOffsetBin[n] = 0;
            }
            // Offsets 0 to 16000 in 100 bins give 160 per bin, so a trace at offset 5000 falls in
            // bin 31.
            double offsetPerBin = (m_maximumOffset - m_minimumOffset)/m_tracesPerOffsetBin.length;
            this.prepTempArrays();
            int numUsed = 0;
            for(int k = 0; k < numValidTraces; k++){
                StackGizmo.Trace trace = this.m_stackGizmo.getTrace(k);
                // InUse is cleared on every trace first, so a selection from an earlier call never
                // carries over.
                trace.InUse = false;
                // The tests are strict, so traces lying exactly at either end of the offset range
                // are left out.
                if((trace.offset() > m_minimumOffset) && (trace.offset() < m_maximumOffset)){
                    int offsetBin = (int)((trace.offset() - m_minimumOffset)/offsetPerBin);
                    offsetBin = Math.max(0,offsetBin);
                    offsetBin = Math.min(offsetBin,m_tracesPerOffsetBin.length-1);
                    // Within each bin, only the first maxTracesPerOffsetBin traces in getTrace
                    // order are kept.
                    if(m_tracesPerOffsetBin[offsetBin] < maxTracesPerOffsetBin){
                        trace.InUse = true;
                        m_tracesPerOffsetBin[offsetBin]++;
                        numUsed++;
                    }
                }
            }

            for(int n = 0; n < m_numVelocities; n++){
                // first move out the traces and compute stretch mute times
                double v = m_minimumVelocity + m_velocityIncrement*n;
                for(int k = 0; k < numValidTraces; k++){
                    StackGizmo.Trace trace = this.m_stackGizmo.getTrace(k);
                    if(trace.InUse){
                        // Each selected trace is resampled onto the grid times for constant
                        // velocity v, then gets its stretch-mute start time for that velocity.
                        trace.prepMoveoutArrays(m_numTimes);
                        trace.prepMoveout_ConstantVel(m_minimumTime,m_digi,v);
                        trace.computeStretchMuteTime0_ConstantVel(v, m_stretchMutePercent);
                        double tx = trace.MaxInputTraceTime;
                        double off = trace.offset();
                        // The zero-offset time of the last input sample follows the hyperbola
                        // sqrt(tx^2 - (1000*off/v)^2). With tx 2000, off 1000 and v 2000 the term
                        // is 500, giving about 1936.5. Values at or below 1 give 0, which shuts
                        // the trace out of every row.
                        double temp = 1000.0*off/v*(1000.0*off/v);
                        double temp2 = tx*tx - temp;
                        if(temp2 > 1){
                            trace.MaxZeroOffsetTime = Math.sqrt(temp2);
                        } else {
                            trace.MaxZeroOffsetTime = 0.0;
                        }
                    }
                }

                for(int s = 0; s < m_numTimes; s++){
                    // Small nonzero starting values avoid exact zeros; the later 0.5 and 1
                    // thresholds still treat these rows as empty.
                    m_tempArray_SumCount[s] = (float)(1.0/1e30);
                    m_tempArray_SumSq[s] = (float)(1.0/1e40);
                    m_tempArray_Sum[s] = 0f;
                }
                double time0 = m_minimumTime;
                // Totals contributions over all rows for this velocity; if nothing contributed,
                // the row stays at the zeros written below.
                float sumCount = (float)(1.0/1e40);
                for(int s = 0; s < m_numTimes; s++){
                    m_semblance[n][s] = 0f;
                    m_count[n][s] = 0f;
                    for(int k = 0; k < numValidTraces; k++){
                        StackGizmo.Trace trace = this.m_stackGizmo.getTrace(k);
                        // A moved-out sample is used only where the grid time lies strictly after
                        // the stretch-mute time and before MaxZeroOffsetTime; time0 advances with
                        // s so it is the time of row s.
                        if((trace.StretchMuteTime0 < time0) && (time0 < trace.MaxZeroOffsetTime)){
                            if(trace.InUse){
                                float sample = 10000f*trace.MoveoutValue[s];
                                sumCount += 1f;
                                m_tempArray_SumCount[s] += 1f;
                                m_tempArray_Sum[s] += sample;
                                m_tempArray_SumSq[s] += sample*sample;
                            }
                        }
                    }
                    time0 += m_digi;
                }
                if(sumCount > 0.5){
                    // Semblance per cell is the windowed sum of squared stack sums over up to 15
                    // rows (s-7 to s+7, clipped at the edges), divided by the windowed energy
                    // times the center row's trace count. Three traces all equal to a give 9a^2
                    // over 3a^2*3, which is 1.
                    for(int s = 0; s < m_numTimes; s++){
                        int start = s-7;
                        start = Math.max(start,0);
                        int end = s+7;
                        end = Math.min(end,m_numTimes-1);
                        float sumTop = 0f;
                        float sumBottom = 0f;
                        int count = 0;
                        for(int w = start; w <= end; w++){
                            if(m_tempArray_SumCount[w] > 0.5){
                                float top = m_tempArray_Sum[w]*m_tempArray_Sum[w];
                                sumTop += top;
                                sumBottom += m_tempArray_SumSq[w];
                            }
                        }
                        // A center row with no contributing trace scores 0 even if its neighbours
                        // have data.
                        if(m_tempArray_SumCount[s] < 1f){
                            m_semblance[n][s] = 0f;
                        } else {
                            // Guards the division when the window holds almost no energy.
                            if(sumBottom > (float)(1.0/1e20)){
                                m_semblance[n][s] = sumTop/(sumBottom* m_tempArray_SumCount[s]);
                            } else {
                                m_semblance[n][s] = 0f;
                            }
                        }
                        m_count[n][s] = m_tempArray_SumCount[s];
                        m_countMax = Math.max(m_countMax,m_tempArray_SumCount[s]);
                    }
                }
            }
            // Cells with fewer traces than the busiest cell are scaled by count/countMax and then
            // by 10000. A cell with 10 traces, a peak of 40 and semblance 0.8 becomes
            // 0.8*0.25*10000 = 2000.
            float cutoff = m_countMax;
            float scalar = 1/m_countMax;
            // A tiny positive floor keeps the color range non-empty when all values are zero.
            m_semblanceMax = (float)(1.0/1e14);
            for(int n = 0; n < m_numVelocities; n++){
                for(int s = 0; s < m_numTimes; s++){
                    float weight;
                    if(m_count[n][s] < cutoff){
                        weight = m_count[n][s]*scalar;
                    } else {
                        weight = 1f;
                    }
                    m_semblance[n][s] = 10000f*m_semblance[n][s]*weight;
                    m_semblanceMax = Math.max(m_semblanceMax,m_semblance[n][s]);
                }
            }

            System.out.println("m_semblanceMax " + m_semblanceMax + "   m_countMax " + m_countMax + "   numUsed " + numUsed);
            m_valid = true;

        } catch (Exception error){
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public float digi() {
        return (float)m_digi;
    }
    /**
     * Changes of 0.1 or less are ignored; a request of 1 stores 2.
     */
    public void setDigi(double digi){
        try {
            if(Math.abs(m_digi - digi) > 0.1){
                m_dirty = true;
                m_digi = Math.max(digi,2.0);
                this.prepStuff();
            }
        } catch(Exception error){
            ExceptionMonitor.add(error);
        }
    }

    /**
     * The minimum is kept at 0 or above and the maximum at least 10 past it, so (100, 50) becomes
     * 100..110.
     */
    public void setTimeRange(double minimumTime, double maximumTime){
        try {
            if( (Math.abs(m_minimumTime - minimumTime) > 0.1) ||
                (Math.abs(m_maximumTime - maximumTime) > 0.1)){
                m_dirty = true;
                m_minimumTime = Math.max(minimumTime,0.0);
                m_maximumTime = Math.max(m_minimumTime + 10.0,maximumTime);
                this.prepStuff();
            }
        } catch(Exception error){
            ExceptionMonitor.add(error);
        }
    }
    /**
     * The value is stored as given, but prepStuff then clamps it to 50..200.
     */
    public void setNumVelocities(int numVelocities){
        try {
            if(numVelocities != m_numVelocities){
                m_numVelocities = numVelocities;
                m_dirty = true;
                this.prepStuff();
            }
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Offsets do not change the grid size, so there is no prepStuff call; the offset bins are
     * recomputed in computeSemblance.
     */
    public void setOffsetRange(double minOff,double maxOff){
        try {
            if( ( Math.abs(m_minimumOffset - minOff) > 0.1) ||
                    (Math.abs(m_maximumOffset - maxOff) > 0.1)){
                m_dirty = true;
                m_minimumOffset = Math.max(minOff,0.0);
                m_maximumOffset = Math.max(m_minimumOffset + 10,maxOff);
            }
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }
    }
    /**
     * The minimum velocity is kept at 100 or above and the maximum at least 10 past it.
     */
    public void setVelocityRange(double minVel, double maxVel){
        try {
            if( (Math.abs(m_minimumVelocity - minVel) > 0.1) ||
                    (Math.abs(m_maximumVelocity - maxVel) > 0.1)){
                m_dirty = true;
                m_minimumVelocity = Math.max(minVel,100.0);
                m_maximumVelocity = Math.max(m_minimumVelocity + 10,maxVel);
                this.prepStuff();
            }
        } catch (Exception error){
            ExceptionMonitor.add(error);
        }
    }
    public void setStretchMutePercent(double stretchMutePercent){
        m_stretchMutePercent = Math.max(stretchMutePercent,5.0);
        m_stretchMutePercent = Math.min(m_stretchMutePercent,100.0);
    }
    public double getStretchMutePercent(){
        return m_stretchMutePercent;
    }

    /////////////  semblance painting stuff ////////////////////
    protected boolean m_bContentsChangedSinceLastPaint = true;
    protected ArrayRenormalization m_renorm = new ArrayRenormalization();
    /** Does the current image on the screen contain dirt?
     *  (An image used to paint to the screen is collected and saved so that when changes happen
     *  the image can changed more quickly.  When this routine returns true the image must be repainted)
     *
     *  Implements Java2D_PaintableInterface
     */
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData) {
        // computeSemblance sets this true, and it is cleared only at the end of a Java2D_Paint
        // that gets through every cell.
        return m_bContentsChangedSinceLastPaint;
    }

    /** On a scale of 0 to 3 (with 0 painting fastest), what is the maximum quality
     *  level the "Java2D_Paint" routine can deliver.  3 is fine detail.  0 is
     *  meant for paint-updating while the user is doing something like dragging.
     *
     *  Implements Java2D_PaintableInterface
     */
    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData) {
        return 0;
    }

    /** Painting code
     *
     * Implements Java2D_PaintableInterface
     */
    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
        // Each cell is drawn as one rectangle; the width is 1 + scaleX*increment so that
        // neighbouring cells leave no gaps, for example 1 + int(0.1*87.76) = 9 pixels.
        try {
            if(!m_valid){
                return;
            }
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            double scaleX =  transform.scaleX();
            double shiftX = transform.shiftX();
            double scaleY =  transform.scaleY();
            double shiftY = transform.shiftY();
            int pixPerVel = 1 + (int)(scaleX*m_velocityIncrement);
            float pixPerTime = (float)(scaleY* m_digi);
            int plotPixPerTime = 1 + (int)pixPerTime;
            for(int n = 0; n < m_numVelocities; n++){
                // Velocity and time start half a step back, so each rectangle is centered on its
                // grid point.
                double v = m_minimumVelocity + m_velocityIncrement*(n-0.5);
                int x = (int)(scaleX*v + shiftX);
                double time = m_minimumTime - 0.5*m_digi;
                double pixY = scaleY*time + shiftY;
                for(int s = 0; s < m_numTimes; s++){
                    double val = m_semblance[n][s];
                    // Cells whose value the color wrapper rejects are skipped and left unpainted.
                    if(colorWrapper.valueOK(val)){
                        g2d.setColor(colorWrapper.colorUsingValue(val));
                        g2d.fillRect(x,(int)pixY,pixPerVel,plotPixPerTime);
                    }
                    // Adding the fractional step keeps row positions from drifting through
                    // truncation, while the 1 + int height covers the rounding gap.
                    pixY += (double)pixPerTime;
                }
            }
            m_bContentsChangedSinceLastPaint = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /** What horizontal range (velocity here)
     *  and vertical range (time here) does this object want to use to be painted into?
     *
     *  Implements Java2D_PaintableInterface
     */
    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
        try {
            if(!m_valid){
                return;
            }
            rangeX.expandRange(m_minimumVelocity);
            rangeX.expandRange(m_maximumVelocity);
            rangeY.expandRange(m_minimumTime);
            rangeY.expandRange(m_maximumTime);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** What data range (e.g. min and max values) does this object want
     *  to be used when mapping data values to colors?
     *
     *  Implements Java2D_PaintableInterface
     */
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
        try {
            // This runs even when m_valid is false, so the color range always spans from 0 to the
            // current peak.
            rangeC.expandRange(0.0);
            rangeC.expandRange(m_semblanceMax);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** Paints nothing; no datum description is drawn for this object.
     *
     *  Implements Java2D_PaintableInterface
     */
    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
    }
}
