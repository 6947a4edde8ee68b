/*
 * Draws one trace's amplitude against another's over the time window [m_t1, m_t2]. Trace A sets
 * the horizontal position and trace B the vertical position. setTraces prepares an interpolator
 * for each trace, and setTimes sets the window. Each call repaints, and paintComponent samples
 * both interpolators at steps of 1.0, scales the points to fit a centred square and joins them
 * with line segments.
 */
package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.EnsembleTrace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class HodorGramWidget extends JPanel
	{
	protected EnsembleTrace m_traceA = null;
	protected EnsembleTrace m_traceB = null;
	/**
	 * The window is inclusive at both ends. When m_t1 is greater than m_t2, both loops in
	 * paintComponent are skipped and only the white background is drawn.
	 */
	protected double        m_t1 = -100.0;
	protected double        m_t2 = -100.0;
	protected CubicTraceInterpolator m_ctiA = new CubicTraceInterpolator();
	protected CubicTraceInterpolator m_ctiB = new CubicTraceInterpolator();
	
	public void setTimes(double t1, double t2)
		{
		m_t1 = t1;
		m_t2 = t2;
		repaint();
		}
	
	public void setTraces(EnsembleTrace traceA, EnsembleTrace traceB)
		{
		try
			{
			m_traceA = traceA;
			m_traceB = traceB;
			// Each interpolator must be given its trace here before paintComponent calls
			// interpolate on it.
			m_ctiA.prepareInput(traceA);
			m_ctiB.prepareInput(traceB);
			
			repaint();
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	
	@Override
	public void paintComponent(Graphics g)
		{
		try
			{
			Graphics2D g2d = (Graphics2D) g;
			int w = getSize().width;
			int h = getSize().height;
			
			g2d.setColor(Color.white);
			g2d.fillRect(0,0,w,h);
			
			g2d.setColor(Color.lightGray);
			
			double digi = 1.0;
			double t;
			// The maximum starts at a tiny positive value so that alpha below never divides by
			// zero. For all-zero traces, alpha becomes huge, but every point still lands at the
			// centre because every sample is zero.
			double max = 1.0e-10;
			
			for (t=m_t1; t<=m_t2; t+=digi)
				{
				// The factor of 1000 is applied in both passes, so it cancels out in alpha times
				// amplitude. It only changes how the amplitudes compare with the 1.0e-10 floor.
				float da = m_ctiA.interpolate((float) t) * 1000f;
				float db = m_ctiB.interpolate((float) t) * 1000f;
				
				max = Math.max(max, Math.abs(da));
				max = Math.max(max, Math.abs(db));
				}
			
			int buff = 5;
			
			int midX = w / 2;
			int midY = h / 2;
			
			// A 5-pixel border is kept on every side. For example, at w=400 and h=300 the square
			// is min(390, 290) = 290 pixels, so half is 145.
			int square = Math.min(w-(2*buff), h-(2*buff));
			int half   = square / 2;
			
			// The largest absolute amplitude maps to half pixels from the centre, so the whole
			// curve stays inside the square.
			double alpha = (double) half / max;
			
			// The loop starts one step late so that each segment runs from the previous time to
			// the current one. For t1=10 and t2=12, it draws 10 to 11 and then 11 to 12.
			for (t=m_t1+digi; t<=m_t2; t+=digi)
				{
				float da1 = m_ctiA.interpolate((float) (t-digi)) * 1000f;
				float db1 = m_ctiB.interpolate((float) (t-digi)) * 1000f;
				
				float da2 = m_ctiA.interpolate((float) (t )) * 1000f;
				float db2 = m_ctiB.interpolate((float) (t )) * 1000f;
				
				int ix1 = midX + (int) (alpha*da1);
				// The y value is subtracted because screen y grows downward, so positive B
				// amplitudes plot above the centre.
				int iy1 = midY - (int) (alpha*db1);
				
				int ix2 = midX + (int) (alpha*da2);
				int iy2 = midY - (int) (alpha*db2);
				
				g2d.setColor(Color.black);
				
				g2d.drawLine(ix1,iy1,ix2,iy2);
				}
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}

	}
