package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Draws the ensemble's predicted shift as a red line from the panel center, over concentric
 * distance rings, with the shift length printed near the center.
 */
public class SimpleErrorWidget extends JPanel {
	protected Ensemble       m_ensemble;
	protected PickPlaneEnum  m_pickPlane;

	protected double         m_maxShift = 1.0;    /**Maximum shift offset. This is the farthest displaced x/y distance of the picks from the center of the depiction.*/
	protected double         m_scale = 1.0;       // Scale for drawng offset
	public    boolean        SetPickPlaneUsingEnsemble = false; 
	
	protected Color		   m_color = new Color(255,255,222);


	// Constructor(s)
	public SimpleErrorWidget() {
		super();
		this.m_pickPlane = PickPlaneEnum.Shot;
	}
	
	public void setPickPlane(PickPlaneEnum pp) {
		this.m_pickPlane = pp;
		this.repaint();
	}
	
	public void setEnsemble(Ensemble ensemble) {
		try {
			this.m_ensemble = ensemble;
			if (SetPickPlaneUsingEnsemble) {
				// If an ensemble tests as both shot and receiver, Receiver wins because it is
				// assigned second.
				if (Tools_Ensemble.isShotEnsemble(this.m_ensemble) >= 1) {this.m_pickPlane = PickPlaneEnum.Shot;}
				if (Tools_Ensemble.isReceiverEnsemble(this.m_ensemble) >= 1) {this.m_pickPlane = PickPlaneEnum.Receiver;}
			}
			this.repaint();
		} catch (Exception error) {ExceptionMonitor.add(error);}
	}
	        
	protected void drawScale(Graphics2D g2d) {
		try {
	        // Relies on m_maxShift and m_scale, which draw() sets before it calls this method.
	        double tick  = Tools_Plot.tickMarkInterval(this.m_maxShift,2);
			g2d.setColor(Color.LIGHT_GRAY);
	        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
	        int w = this.getSize().width;
	        int h = this.getSize().height;
	        double shiftX = w / 2;
	        double shiftY = h / 2;
			double r = tick;
			// Rings sit at whole multiples of tick, out to m_maxShift, which already includes the
			// 10% border.
			while (r <= this.m_maxShift) {
				// Rounds the ring radius to whole pixels; a size of 2*s+1 puts s pixels on each
				// side of the center pixel.
				int s = (int)(0.5 + this.m_scale * r);
				g2d.drawOval(w/2 - s,h/2 - s, 2*s+1,2*s+1);
				r += tick;
			}

		} catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	protected void draw(Graphics2D g2d) {
        try {
			Ensemble.PredictedCoordinates pred = this.m_ensemble.predictedCoordinates();
			// Example: ShiftX=5, ShiftY=-12 gives 12, raised to the 20 minimum, then times 1.1
			// gives 22.
			this.m_maxShift   = Math.max(Math.abs(pred.ShiftX),Math.abs(pred.ShiftY));
			this.m_maxShift   = Math.max(this.m_maxShift,20.0);      // Minumum range, don't zoom in that far
			this.m_maxShift  *= 1.1;                          // 10% Border;  m_maxShift is used for the widget abstraction...we have an extra 10% margin

	        int w = this.getSize().width;
	        int h = this.getSize().height;
			this.m_scale = 1.0;   // Ramp units to pixel units
	        double shiftX = w / 2;
	        double shiftY = h / 2;
	        // Fits to the smaller dimension so the whole range stays visible. Example: 200x300
	        // panel with m_maxShift 22 gives scale 200/44, about 4.55 pixels per unit.
	        if (h < w) this.m_scale = h / (2.0*this.m_maxShift);
	        else       this.m_scale = w / (2.0*this.m_maxShift);

	        // Draw the concentric scale circles around the center
	        this.drawScale(g2d);
			
            // X at center, Y is up, X is draw to right
			g2d.setColor(Color.red);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
			int ix = (int)(this.m_scale * ( pred.ShiftX) + shiftX);         // X at center, Y is up
			// Negated because screen y grows downward while shift Y points up.
			int iy = (int)(this.m_scale * (-pred.ShiftY) + shiftY);         // X at center, Y is up
			g2d.drawLine(w/2,h/2, ix,iy);
			
			g2d.setFont(Tools_FontLibrary.AxisFont);
			int stringHeight = g2d.getFontMetrics().getHeight();
			g2d.setColor(Color.black);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
			
			// The 1e-06 keeps the argument of sqrt positive when both shifts are zero. Example:
			// shifts 3 and 4 give a label of "5".
			double dist = Math.sqrt(1e-06 + pred.ShiftX * pred.ShiftX + pred.ShiftY * pred.ShiftY);
			String s = Integer.toString((int)(0.5 + dist));
			int stringWidth = g2d.getFontMetrics().stringWidth(s);
			// Puts the label on the opposite side of the center from the line so the two do not
			// overlap.
			if (iy>h/2) {
				g2d.drawString(s, w/2-stringWidth/2, h/2-3);               // String is draw from lower left corner of string rectangle
			}
			else {
				g2d.drawString(s, w/2-stringWidth/2, h/2+stringHeight+3);  // String is draw from lower left corner of string rectangle
			}
			
        } catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
		

	@Override
	public void paintComponent(Graphics g) {
		try {

		  Dimension size = this.getSize();
		  Graphics2D g2d = (Graphics2D) g;

		  // Background
		  g2d.setColor(this.m_color);
		  g2d.fillRect(0, 0,  size.width, size.height);
		  
		  // The background is always painted, even when there is nothing to draw.
		  if (this.m_ensemble==null) return;
		  if (this.m_ensemble.traceCount()<1) return;
		  
		  // Update display for Shot/Receiver ensemble type/pick plane
		  if ( (Tools_Ensemble.isReceiverEnsemble(this.m_ensemble) >= 1) && (this.m_pickPlane == PickPlaneEnum.Receiver)) this.draw(g2d);
			
		  if ( (Tools_Ensemble.isShotEnsemble(this.m_ensemble) >= 1) && (this.m_pickPlane == PickPlaneEnum.Shot)) this.draw(g2d);

		  
	    } catch (Exception error) {ExceptionMonitor.add(error);}
	}
	 
	
}
