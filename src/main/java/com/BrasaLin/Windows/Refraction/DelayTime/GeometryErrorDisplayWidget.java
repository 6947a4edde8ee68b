/*
 * Panel that draws the geometry error of each trace in the current ensemble as a black stick from
 * the centre, and the ensemble's predicted net shift as a thicker red stick, over a grid.
 * paintComponent calls drawShot or drawRec only when the ensemble type matches the pick plane.
 * Those methods set m_maxShift and m_scale, which drawScale reads afterwards. Each stick's tip
 * pixel is stored in the trace's error data. A click (handleKill) and ESC (handleESC) search these
 * stored tips, so they act on the layout from the last paint. Both handlers report through the
 * listener with null data.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class GeometryErrorDisplayWidget extends JPanel implements MouseListener,MouseMotionListener,KeyListener {

	// fields
	protected Ensemble m_ensemble;
	protected PickPlaneEnum m_pickPlane;
	/**
	 * Half-width of the plot in data units; both fields are written by drawShot and drawRec and
	 * read by drawScale, and hold 1.0 until one of those first runs.
	 */
	protected double m_maxShift = 1.0;
	protected double m_scale = 1.0;
	/**
	 * When true, setEnsemble derives the plane from the ensemble; receiver is tested second, so it
	 * wins if both tests match.
	 */
	public boolean SetPickPlaneUsingEnsemble = false;

	// callback
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener () {
		return m_listener;
	}

	// constructor
	public GeometryErrorDisplayWidget
	(
	)
	{
		m_pickPlane = PickPlaneEnum.Shot;

		try {
			// listeners
			addMouseListener(this);
			// Key events arrive only while the panel has focus, which mouseEntered requests.
			addKeyListener(this);
			addMouseMotionListener(this);

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// pick plane
	public void setPickPlane(PickPlaneEnum pp) {

		m_pickPlane = pp;
		repaint();
	}

	// ensemble
	public void setEnsemble(Ensemble ensemble) {

		try {
			// change ensemble
			m_ensemble = ensemble;
			// set pick plane
			if (SetPickPlaneUsingEnsemble) {
				if (Tools_Ensemble.isShotEnsemble(m_ensemble) >= 1) m_pickPlane = PickPlaneEnum.Shot;
				if (Tools_Ensemble.isReceiverEnsemble(m_ensemble) >= 1) m_pickPlane = PickPlaneEnum.Receiver;
			}
			// show it
			repaint();

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// paintComponent
	public void paintComponent(Graphics g) {

		try {

			// setup rectangle
			Dimension	size = getSize();
			Graphics2D	g2d = (Graphics2D)g;
			// fill whole thing
			g2d.setColor(Color.white);
			// The background is cleared even when there is nothing to plot.
			g2d.fillRect(0,0,size.width,size.height);
			// validate
			if (m_ensemble == null) return;
			if (m_ensemble.traceCount() < 1) return;

			// stretch to fit
			if (Tools_Ensemble.isReceiverEnsemble(m_ensemble) >= 1) {
				// If the ensemble type and the pick plane do not match, no sticks are drawn and
				// only the grid below is painted.
				if (m_pickPlane == PickPlaneEnum.Receiver) drawRec(g2d);
			}
			if (Tools_Ensemble.isShotEnsemble(m_ensemble) >= 1) {
				if (m_pickPlane == PickPlaneEnum.Shot) drawShot(g2d);
			}
			
			// Runs after the stick drawing so it uses the shift and scale just computed; if
			// nothing was drawn it reuses the values from an earlier paint.
			drawScale(g2d);
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// drawScale
	protected void drawScale
	(
		Graphics2D	g2d
	)
	{
		try {

			double	tick = 2 * Tools_Plot.tickMarkInterval(m_maxShift,2);

			// fonts etc
			g2d.setFont(Tools_FontLibrary.AxisFont);
			int	h1 = g2d.getFontMetrics().getHeight();
			int	w = getSize().width;
			int	h = getSize().height;
			g2d.setColor(Color.lightGray);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);

			// vertical lines
			int	lastRight = -9999;
			double	x;
			// Steps down from 0 until the magnitude reaches m_maxShift; with m_maxShift 55 and
			// tick 20 it stops at -60, and the loop below draws -60, -40, … 40.
			for (x=0;Math.abs(x)<m_maxShift;x-=tick);
			// Data value 0 maps to the horizontal centre of the panel.
			int	ix = (int)(m_scale*x + w/2);
			while (x < m_maxShift) {
				// Y grid line
				g2d.drawLine(ix,0,ix,h);
				// string it
				String	s = Integer.toString((int)Math.round(x));
				int	stringWidth = g2d.getFontMetrics().stringWidth(s);
				int	left = ix - stringWidth/2;
				// draw label?
				if (left > lastRight) {
					g2d.drawString(s,left,h - 10);
					lastRight = left + stringWidth + 7;
				}
				// next
				x += tick;
				ix = (int)(m_scale*x + w/2);
			}

			// horizontal lines
			double	y;
			for (y=0;Math.abs(y)<m_maxShift;y-=tick);
			// Negated so that positive values plot upward from the vertical centre.
			int	iy = (int)(-m_scale*y + h/2);
			while (y < m_maxShift) {
				// gridline
				g2d.drawLine(0,iy,w,iy);
				// string it
				String	s = Integer.toString((int)Math.round(y));
				int	stringWidth = g2d.getFontMetrics().stringWidth(s);
				int	left = w - stringWidth - 2;
				// Labels are right-aligned against the panel edge, with the baseline 4 pixels
				// below the grid line.
				g2d.drawString(s,w - stringWidth - 2,iy+4);
				// next
				y += tick;
				iy = (int)(-m_scale*y + h/2);
			}
					
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// drawShot
	protected void drawShot
	(
		Graphics2D	g2d
	)
	{
		try {
			// get max deviation
			Ensemble.PredictedCoordinates	pred = m_ensemble.predictedCoordinates();
			// The range starts from the net shift and widens to cover every trace's shot delta,
			// including traces off any branch.
			m_maxShift = Math.max(Math.abs(pred.ShiftX),Math.abs(pred.ShiftY));
			for (int n=0;n<m_ensemble.traceCount();n++) {
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				m_maxShift = Math.max(m_maxShift,Math.abs(errorData.InitialShotDeltaX));
				m_maxShift = Math.max(m_maxShift,Math.abs(errorData.InitialShotDeltaY));
			}
			// A floor of 20, then a 10% margin: a largest value of 100 gives 110, and small errors
			// give 22.
			m_maxShift = Math.max(m_maxShift,20);
			m_maxShift *= 1.1;

			// setup rectangle
			int	w = getSize().width;
			int	h = getSize().height;
			m_scale = 1.0;
			double	shiftX = w/2;
			double	shiftY = h/2;
			// Uses the smaller dimension so one scale serves both axes; a 400×300 panel with
			// m_maxShift 110 gives 300/220 ≈ 1.36 pixels per unit.
			if (h < w) {
				m_scale = h/(2 * m_maxShift);
			}else {
				m_scale = w/(2 * m_maxShift);
			}

			// draw individual error sticks
			g2d.setColor(Color.black);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
			int	h2 = 5;
			int	s2 = h2/2;
			for (int n=0;n<m_ensemble.traceCount();n++) {
				// geometry error
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				// Reset first, so a trace skipped below keeps a tip far outside the 500-pixel
				// search radius of handleKill and handleESC.
				errorData.ErrorStickPixelX = -9999;
				errorData.ErrorStickPixelY = -9999;
				// on branch?
				if (errorData.Branch < 1) continue;
				// unskew
				int	ix = (int)(m_scale*errorData.InitialShotDeltaX + shiftX);
				// Y is negated so that positive deltas point upward.
				int	iy = (int)(-m_scale*errorData.InitialShotDeltaY + shiftY);
				// save pixel coordinates
				errorData.ErrorStickPixelX = ix;
				errorData.ErrorStickPixelY = iy;
				// draw the stick
				g2d.drawLine(w/2,h/2,ix,iy);
			}

			// net error stick
			g2d.setColor(Color.red);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
			// Net predicted shift drawn last, so it sits on top of the per-trace sticks.
			int	ix = (int)(m_scale*pred.ShiftX + shiftX);
			int	iy = (int)(-m_scale*pred.ShiftY + shiftY);
			g2d.drawLine(w/2,h/2,ix,iy);
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// drawRec
	protected void drawRec
	(
		Graphics2D	g2d
	)
	{
		try {
			// get max deviation
			Ensemble.PredictedCoordinates	pred = m_ensemble.predictedCoordinates();
			// Same steps as drawShot, but using the receiver deltas of each trace.
			m_maxShift = Math.max(Math.abs(pred.ShiftX),Math.abs(pred.ShiftY));
			for (int n=0;n<m_ensemble.traceCount();n++) {
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				m_maxShift = Math.max(m_maxShift,Math.abs(errorData.InitialReceiverDeltaX));
				m_maxShift = Math.max(m_maxShift,Math.abs(errorData.InitialReceiverDeltaY));
			}
			m_maxShift = Math.max(m_maxShift,20);
			m_maxShift *= 1.1;

			// setup rectangle
			int	w = getSize().width;
			int	h = getSize().height;
			m_scale = 1.0;
			double	shiftX = w/2;
			double	shiftY = h/2;
			if (h < w) {
				m_scale = h/(2 * m_maxShift);
			}else {
				m_scale = w/(2 * m_maxShift);
			}

			// draw individual error sticks
			g2d.setColor(Color.black);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
			for (int n=0;n<m_ensemble.traceCount();n++) {
				// geometry error
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				// Cleared as in drawShot, so off-branch traces cannot be hit by the search.
				errorData.ErrorStickPixelX = -9999;
				errorData.ErrorStickPixelY = -9999;
				// on branch?
				if (errorData.Branch < 1) continue;
				// unskew
				int	ix = (int)(m_scale*errorData.InitialReceiverDeltaX + shiftX);
				int	iy = (int)(-m_scale*errorData.InitialReceiverDeltaY + shiftY);
				// save pixel coordinates
				errorData.ErrorStickPixelX = ix;
				errorData.ErrorStickPixelY = iy;
				// draw the stick
				g2d.drawLine(w/2,h/2,ix,iy);
			}

			// net error stick
			g2d.setColor(Color.red);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
			int	ix = (int)(m_scale*pred.ShiftX + shiftX);
			int	iy = (int)(-m_scale*pred.ShiftY + shiftY);
			g2d.drawLine(w/2,h/2,ix,iy);
				
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// mouseX, Y
	protected int m_mouseX,m_mouseY;

	// handleESC
	protected void handleESC
	(
		int	x,
		int	y
	)
	{
		try {
			//---  Validate  ---
			if (m_ensemble == null) return;

			//---  Find closest  ---
			int	nearest = -1;
			int	dist;
			// Only a tip within 500 pixels of Manhattan distance can match; for a click at
			// (100,100) and a tip at (130,80) the distance is 50. Ties keep the earlier trace.
			int	minDist = 500;
			for (int n=0;n<m_ensemble.traceCount();n++) {
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				dist = Math.abs(x - errorData.ErrorStickPixelX) + Math.abs(y - errorData.ErrorStickPixelY);
				if (dist < minDist) {
					minDist = dist;
					nearest = n;
				}
			}
			// No tip lay within range, so nothing is selected.
			if (nearest < 0) return;

			//---  Select trace  ---
			int	 indexShotID = m_ensemble.dictionary().getEntryIndex("Trace","ShotID");
			int 	indexRecID = m_ensemble.dictionary().getEntryIndex("Trace","ReceiverID");
			int	shotID = m_ensemble.trace(nearest).header().getInt(indexShotID);
			int	recID = m_ensemble.trace(nearest).header().getInt(indexRecID);
			// The selection is identified by the nearest trace's shot and receiver IDs, read from
			// its header.
			Messenger.broadcastTraceSelected(null,shotID,recID,-9999,-9999);
			m_listener.broadcast(this,null);
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// handleKill
	protected void handleKill
	(
		int	x,
		int	y
	)
	{
		try {
			//---  Validate  ---
			if (m_ensemble == null) return;

			//---  Find closest  ---
			int	nearest = -1;
			int	dist;
			// Uses the same nearest-tip search as handleESC.
			int	minDist = 500;
			for (int n=0;n<m_ensemble.traceCount();n++) {
				EnsembleTrace.GeometryError	errorData = m_ensemble.trace(n).geometryErrorData();
				dist = Math.abs(x - errorData.ErrorStickPixelX) + Math.abs(y - errorData.ErrorStickPixelY);
				if (dist < minDist) {
					minDist = dist;
					nearest = n;
				}
			}
			if (nearest < 0) return;

			//---  Handle pick kill  ---
			int	index = m_ensemble.dictionary().getEntryIndex("Trace","FBP_User");
			// Blanks only this one trace's pick, in both the ensemble header and the trace-table
			// row below, then saves.
			m_ensemble.trace(nearest).header().putFloat(index,-9999);
			int	traceIndex = m_ensemble.dictionary().getEntryIndex("Trace","TraceIndex");
			long			traceRow = m_ensemble.trace(nearest).header().getLong(traceIndex);
			RefractionStaticsProject	p = RefractionStaticsProject.singleton();
			int	colPick = p.traceTableWrapper().traceTable().column_indexOfColumn("FBP_User");
			p.traceTableWrapper().traceTable().putFloat(traceRow,colPick,-9999);
			p.traceTableWrapper().traceTable().saveCurrentSection();
			// No repaint happens here; subscribers are told to refresh.
			m_listener.broadcast(this,null);
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// mouseClicked
	public void mouseClicked(MouseEvent event) {

		try {
			// mouseClicked fires for any button, so any click near a tip blanks that trace's pick.
			handleKill(event.getX(),event.getY());

		} catch(Exception error) {

			ExceptionMonitor.add(error);

		}
	}

	// mouseMoved
	public void mouseMoved(MouseEvent event) {

		try {
			m_mouseX = event.getX();
			m_mouseY = event.getY();
			
		} catch(Exception error) {

			ExceptionMonitor.add(error);

		}
	}

	// mouseDragged
	public void mouseDragged(MouseEvent event) {

	}

	// mousePressed
	public void mousePressed(MouseEvent event) {

	}

	// mouseReleased
	public void mouseReleased(MouseEvent event) {

	}

	// mouseEntered
	public void mouseEntered(MouseEvent event) {

		try {
			// Takes focus so that ESC pressed over the plot reaches keyPressed.
			requestFocus();

		} catch(Exception error) {

			ExceptionMonitor.add(error);

		}
	}

	// mouseExited
	public void mouseExited(MouseEvent event) {

	}

	// keyPressed
	public void keyPressed(KeyEvent event) {

		try {
			// Every key other than ESC is ignored.
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) handleESC(m_mouseX,m_mouseY);

		} catch(Exception error) {

			ExceptionMonitor.add(error);

		}
	}

	// keyTyped
	public void keyTyped(KeyEvent event) {

	}

	// keyReleased
	public void keyReleased(KeyEvent event) {

	}

}
