/*
 * Holds a grid of float samples indexed by position and time sample, each with its own validity
 * flag, and paints each valid sample as a colored rectangle through the viewer's world-to-pixel
 * transform. Callers fix the grid size in the constructor, set spacing with setTime and setX, then
 * fill cells with set or reset them with clear; each of these marks the contents dirty so the
 * viewer repaints. The value range is cached, recomputed lazily by max and min only after set or
 * clear has flagged it, and is reported as the color range.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Graphics2D;

/**
 * This class is designed to paint a time data matrix with Java2D as requested.
 */
public class Java2D_Paintable_TimeGrid implements Java2D_PaintableInterface {

	protected boolean m_bContentsChangedSinceLastPaint = true; //has data changed since last paint?
	 
	/**
	 * These counts fix the array sizes for the grid's lifetime; set with x outside 0..numX-1 or t
	 * outside 0..numTimes-1 throws inside its try and is only logged.
	 */
	protected int m_numTimes;
	public int numTimes() { return m_numTimes; }
	protected int m_numX;
	public int numX() { return m_numX; }
	/**
	 * Indexed [x][t]; a value counts only where the matching m_valid cell is true, so clear resets
	 * the flags and leaves old floats in place.
	 */
	protected float[][] m_data;
	protected boolean[][] m_valid;

	protected boolean m_rangeDirty=true;
	/**
	 * Starting inverted means any valid sample replaces both bounds; with no valid sample min
	 * stays above max, which Java2D_RangeColor tests for.
	 */
	protected float m_max=-Float.MAX_VALUE;
	protected float m_min=Float.MAX_VALUE;
	
	protected double m_time0 = 0;
	/**
	 * Sample t sits at time m_time0+t*m_digi, and position n sits at m_startX+n*m_deltaX.
	 */
	protected double m_digi = 4;
	protected double m_startX = 0;
	protected double m_deltaX = 1;
	
	/**
	 * constructor
	 */
	public Java2D_Paintable_TimeGrid(int numX,int numTimes) {
		try {
			
			m_numX=numX;
			m_numTimes=numTimes;
			m_data=new float[m_numX][m_numTimes];
			m_valid=new boolean[m_numX][m_numTimes];			
			for(int x=0;x<m_numX;x++) {
				for(int t=0;t<m_numTimes;t++) {
					m_valid[x][t]=false;
				}
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * set time parameters
	 */
	public void setTime(double time0,double digi) {
		try {
			m_bContentsChangedSinceLastPaint=true; 
			m_time0=time0;
			// Keeping the interval positive keeps painted rows advancing; a digi of 0 becomes
			// 0.001.
			m_digi=Math.max(digi, 0.001);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * set X parameters
	 */
	public void setX(double startX,double deltaX) {
		try {
			m_bContentsChangedSinceLastPaint=true; 
			m_startX=startX;
			// Same clamp for spacing, so a zero deltaX becomes 0.00001.
			m_deltaX=Math.max(deltaX, 0.00001);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * clear data for all points
	 */
	public void clear() {
		try {
			m_bContentsChangedSinceLastPaint=true; 
			m_rangeDirty=true;
			for(int x=0;x<m_numX;x++) {
				for(int t=0;t<m_numTimes;t++) {
					m_valid[x][t]=false;
				}
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * set data for point x,t.
	 */
	public void set(int x,int t,float v) {
		try {
			m_bContentsChangedSinceLastPaint=true; 
			// A new value can widen the range or replace an old extreme, so the next max or min
			// call recomputes it.
			m_rangeDirty=true;
			m_data[x][t]=v;
			m_valid[x][t]=true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Scans only cells flagged valid.
	 */
	public void computeRange() {
		try {
			m_rangeDirty=false;
	        m_min=Float.MAX_VALUE;
	        m_max=-Float.MAX_VALUE;
			for(int x=0;x<m_numX;x++) {
				for(int t=0;t<m_numTimes;t++) {
					if(!m_valid[x][t]) continue;
					m_min=Math.min(m_min, m_data[x][t]);
					m_max=Math.max(m_max, m_data[x][t]);
				}
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public float max() {
		try {
			if(m_rangeDirty) computeRange();
			return m_max;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return -Float.MAX_VALUE;
		}
	}

	public float min() {
		try {
			if(m_rangeDirty) computeRange();
			return m_min;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return Float.MAX_VALUE;
		}
	}
	
	/********************************
	 *		Paintable implementation
	 ********************************/

	@Override public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return m_bContentsChangedSinceLastPaint;
	}

	@Override public int Java2D_MaximumPaintLevel(int supplementalData) {
		return 0;
	}

	@Override public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {}
	
	@Override public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData) {
		try {
			Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
			Java2D_Transform transform=paintParameter.Transform;
            Graphics2D g2d=paintParameter.G2D;
            //get transform terms
			double scaleX=transform.scaleX();
			double shiftX=transform.shiftX();
			double scaleY=transform.scaleY();
			double shiftY=transform.shiftY();
			
			//compute pixel size in units consistent with scale
            int pixPerX=1+(int)(scaleX*m_deltaX);
            // The unrounded row height is accumulated into pixY so truncation does not drift over
            // many samples, while the drawn height is padded by one to cover gaps.
            float pixPerTime=(float)(scaleY*m_digi);
            int plotPixPerTime=1+(int)pixPerTime;
            
            //loop through time and X and draw
            for(int n=0;n<m_numX;n++) {
            	// Cells are centred on sample positions, so the left edge lies half a spacing
            	// before; startX 0, deltaX 1, n 0 gives -0.5.
            	double coord=m_startX+m_deltaX*((double)n-0.5);
            	int x=(int)(scaleX*coord+shiftX);            	
            	// Likewise the first row's edge lies half an interval before time0.
            	double time=m_time0-0.5*m_digi;
            	double pixY=scaleY*time+shiftY;
                for(int s=0;s<m_numTimes;s++) {
                	if(m_valid[n][s]) {
	                	double val=m_data[n][s];
	                	// Values the color wrapper rejects are left unpainted.
	                	if(colorWrapper.valueOK(val)) {
	                        g2d.setColor(colorWrapper.colorUsingValue(val));
	                        g2d.fillRect(x, (int)pixY, pixPerX, plotPixPerTime);
	                	}
                	}
					//advance one sample row even when the sample is not set
					pixY+=pixPerTime;
                    
                }
			}         
			
			//update paintable state again... to make sure is clean after internal changes during paint
			m_bContentsChangedSinceLastPaint=false; 
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	@Override public void Java2D_RangeWorld(Range_Double rangeX,Range_Double rangeY,int supplementalData) {
		try {
			//pass position range back for use in constructing image/viewer scales
			double x1=m_startX;
			// The range spans sample centres, so the outer half cells extend beyond it.
			double x2=m_startX+m_deltaX*(m_numX-1);
			double y1=m_time0;
			double y2=m_time0+m_digi*(m_numTimes-1);
			rangeX.expandRange(x1);
			rangeX.expandRange(x2);
			rangeY.expandRange(y1);
			rangeY.expandRange(y2);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	@Override public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
		try {
			
			//pass color range back for use in constructing image/viewer scales
			double max=max();
			double min=min();
			// True only when at least one sample is valid, so an empty grid adds nothing to the
			// color range.
			if(max>=min) {
				rangeC.expandRange(min);
				rangeC.expandRange(max);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
