/*
 * Draws one ensemble's delay as a red vector from the panel centre, with grey range rings behind
 * it and the rounded vector length printed near the centre. The vector comes from the ensemble's
 * predicted coordinates: b is the horizontal component and d the vertical one. paintComponent
 * fills the background and then draws only if the ensemble's type matches pickPlane.
 * drawDelayVector sets range and pixelsPerUnit before calling drawRings, which reads them. Each
 * method sends exceptions to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Tools.FontStyles;
import com.BrasaLin.Tools.NumberTools;
import com.BrasaLin.Tools.StrokeStyles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class DelayTimePanel extends JPanel
{
	protected Ensemble ensemble;
	protected PickPlaneEnum pickPlane;
	/**
	 * range and pixelsPerUnit are written by drawDelayVector and read by drawRings, so the rings
	 * always use the scale of the current drawing.
	 */
	protected double range = 1;
	protected double pixelsPerUnit = 1;
	/**
	 * When true, setEnsemble makes pickPlane follow the ensemble's type; if both type checks pass,
	 * the receiver check runs last and wins.
	 */
	public boolean followPickPlane = false;
	protected Color background = new Color(255,255,222);

	public DelayTimePanel()
	{
		pickPlane = PickPlaneEnum.Shot;
	}

	public void setPickPlane(PickPlaneEnum plane)
	{
		pickPlane = plane;
		repaint();
	}

	public void setEnsemble(Ensemble newEnsemble)
	{
		try
		{
			ensemble = newEnsemble;
			if(followPickPlane)
			{
				if(Tools_Ensemble.isShotEnsemble(ensemble)>=1)
					pickPlane = PickPlaneEnum.Shot;
				if(Tools_Ensemble.isReceiverEnsemble(ensemble)>=1)
					pickPlane = PickPlaneEnum.Receiver;
			}
			repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void drawRings(Graphics2D g)
	{
try
{
		double step = NumberTools.gridStep(range,2);
		g.setColor(Color.LIGHT_GRAY);
		g.setStroke(StrokeStyles.standard);
		double ringRadius = step;
		Dimension d = getSize();
		double centerX = d.width / 2;
		double centerY = d.height / 2;
		// Rings are placed at multiples of the grid step up to range; each radius is rounded to
		// whole pixels and drawn as a centred square of side 2r+1.
		while(ringRadius <= range)
		{
			int ringPixels = (int)(.5 + pixelsPerUnit * ringRadius);
			g.drawOval(d.width/2 - ringPixels,d.height/2 - ringPixels,2*ringPixels+1, 2*ringPixels+1);
			ringRadius += step;
		}
}
catch (Exception ex)
{
	ExceptionMonitor.add(ex);
}
	}

	protected void drawDelayVector(Graphics2D g)
	{
try
{
		Ensemble.PredictedCoordinates coords = ensemble.predictedCoordinates();
		// The larger absolute component is used, with a floor of 20 and a 10% margin, e.g. b=30,
		// d=-50 gives 55, and a 400x300 panel gives 300/110, about 2.73 pixels per unit.
		range = Math.max(Math.abs(coords.b), Math.abs(coords.d));
		range = Math.max(range,20);
		range *= 1.1;
		Dimension d = getSize();
		pixelsPerUnit = 1;
		double centerX = d.width / 2;
		double centerY = d.height / 2;
		if (d.height < d.width)
			pixelsPerUnit = d.height / (2 * range);
		else
			pixelsPerUnit = d.width / (2 * range);
		drawRings(g);
		g.setColor(Color.red);
		g.setStroke(StrokeStyles.highlight);
		int tipX = (int)(centerX + pixelsPerUnit * coords.b);
		// d is negated because screen y grows downward, so positive d points up.
		int tipY = (int)(centerY + pixelsPerUnit * coords.d * -1);
		g.drawLine(d.width/2, d.height/2, tipX, tipY);
		g.setFont(FontStyles.label);
		FontMetrics fontMetrics = g.getFontMetrics();
		int textHeight = fontMetrics.getHeight();
		g.setColor(Color.black);
		g.setStroke(StrokeStyles.standard);
		// The 1e-6 keeps the square-root argument above zero; the length is rounded half up for
		// the label.
		double i = Math.sqrt(1e-6 + coords.b*coords.b + coords.d*coords.d);
		String delay = Integer.toString((int)(i + .5));
		int textWidth = fontMetrics.stringWidth(delay);
		// The label goes on the opposite side of the centre from the tip, so the line does not
		// cross the text.
		if(tipY>d.height/2)
			g.drawString(delay,d.width/2 - textWidth/2,d.height/2 - 3);
		else
			g.drawString(delay, d.width/2 - textWidth/2, d.height / 2 + textHeight + 3);
}
catch (Exception ex)
{
	ExceptionMonitor.add(ex);
}
	}

	@Override
	public void paintComponent(Graphics g)
	{
try
{
		Dimension d = getSize();
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(background);
		g2.fillRect(0,0,d.width,d.height);
		// The background is filled first, so a null or empty ensemble leaves a blank panel.
		if(ensemble==null)
			return;
		if(ensemble.traceCount()<1)
			return;
		if(Tools_Ensemble.isReceiverEnsemble(ensemble)>=1)
		{
			if(pickPlane==PickPlaneEnum.Receiver)
				drawDelayVector(g2);
		}
		if(Tools_Ensemble.isShotEnsemble(ensemble)>=1)
		{
			if(pickPlane==PickPlaneEnum.Shot)
				drawDelayVector(g2);
		}
}
catch (Exception ex)
{
	ExceptionMonitor.add(ex);
}
	}
}
