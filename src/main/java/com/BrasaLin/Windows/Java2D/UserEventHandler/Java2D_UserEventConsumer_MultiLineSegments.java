/*
 * Builds a polyline of world points in a Java2D view, drawn with a rubber-band segment to the
 * cursor, in one of two modes. Mouse mode adds a vertex per left click and finishes on a
 * double-click. Picker-key mode uses PickerGizmo key actions to start, add, cancel and finish,
 * where the finishing key also records which action it requested in the public flags. Points are
 * Entry objects in m_list; mouse mode counts the used ones in m_numValid and reuses the rest,
 * while picker mode uses the list size. broadcast is called on added vertices, cursor moves while
 * dragging and finishing, and readers use numPoints, getX and getY.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class Java2D_UserEventConsumer_MultiLineSegments extends Java2D_UserEventConsumerBase implements GenericObjectListener.Listener
{
	protected boolean m_usePickerKeys=false;

	/**
	 * Switches to picker-key mode and registers for PickerGizmo notifications, which reset the
	 * line in handleGenericObjectListener.
	 */
	public void setUsePickerKeys()
	{
		try{
			m_usePickerKeys=true;
			PickerGizmo.singleton().listener().addListener(this);
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	/**
	 * Pixel coordinates are kept beside world ones for the near-duplicate tests done in pixels.
	 */
	protected class Entry
	{
		public double WorldX;
		public double WorldY;
		public  int    PixelX;
		public  int    PixelY;
	}

	public Java2D_UserEventConsumer_MultiLineSegments()
	{
	}

	public Java2D_UserEventConsumer_MultiLineSegments(boolean UsePickerKeys)
	{
		try{
			if (UsePickerKeys)
			{
				setUsePickerKeys();
			}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}


	public void handleGenericObjectListener(
		Object sender,
		Object data)
	{
		try{
			// Only PickerGizmo notifications in picker-key mode clear the line; other senders are
			// ignored.
			if (m_usePickerKeys && sender==PickerGizmo.singleton())
			{
				m_list.clear();
				Dragging =false;
				Finished =false;
			}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	public  Color      LineColor=Color.red;
	public  Stroke     LineStroke=new BasicStroke(2);

	/**
	 * In mouse mode entries past m_numValid belong to an earlier line and are overwritten before
	 * reuse.
	 */
	protected ArrayList<Entry>	m_list=new ArrayList<Entry>();
	protected int				 m_numValid=0;

	public  boolean			Finished=false;
	public  boolean			Dragging=false;
	public boolean		 DefiningPolygon=false;
	protected double     m_currentX;
	protected double     m_currentY;

	public int    numPoints()
	{
		if (m_usePickerKeys)
		{
			return m_list.size();
		}
		else
		{
			return m_numValid;
		}
	}

	/**
	 * Reads m_list directly; in mouse mode keep n below numPoints(), because entries beyond it are
	 * stale.
	 */
	public double getX(int n)
	{
		return m_list.get(n).WorldX;
	}
	public double getY(int n)
	{
		return m_list.get(n).WorldY;
	}

	// resets the point count so the object can be reused; in picker-key mode the stored points are dropped too
	public void clear()
	{
		m_numValid=0;
		if (m_usePickerKeys)
		{
			m_list.clear();
		}
	}
	/**
	 * In picker mode these are recomputed on every key pressed while dragging, so they describe
	 * the last key; the true ones tell listeners which action finished the line.
	 */
	public boolean   AddPicks_SnapToEvent=false;
	public boolean   AddPicks_PenMode=false;
	public boolean   KillPicks=false;
	public boolean   KillTraces=false;
	public boolean   FlipPolarity=false;

	protected void handleUserEvent_PickerGizmo(Java2D_UserEventDataWrapper eventData)
	{
		try{
		  NeedsToBePainted=false;
		if(eventData.UserEventOrigin==Java2D_UserEventOrigin.KeyPressed)
		{
				int keyCode=eventData.InputKeyEvent.getKeyCode();
				// Cancel drops all points and stops dragging.
				if (PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandCancel))
				{
					Dragging=false;
					Finished=false;
					m_list.clear();
					NeedsToBePainted=true;
					return;
				}
				else if (PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandStart))
				{
					Dragging=true;
					Finished=false;
					m_list.clear();
					m_list.add(new Entry());
					Entry e=m_list.get(0);
					e.WorldX=eventData.WorldX;
					e.WorldY=eventData.WorldY;
					e.PixelX=eventData.PixelX;
					e.PixelY=eventData.PixelY;
					return;
				}
				else if (m_list.size() >= 1 && Dragging)
				{
					AddPicks_SnapToEvent=PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandAddPicksSnapToEvent);
					AddPicks_PenMode=PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandAddPicksAtLine);
					KillPicks=PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandKillPicks);
					KillTraces=PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandKillTraces);
					FlipPolarity=PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandFlipPolarity);
					// Any finishing action also adds the cursor point before the line is marked
					// finished.
					boolean done=AddPicks_SnapToEvent || AddPicks_PenMode || KillPicks || KillTraces || FlipPolarity;
					boolean addPoint=done || PickerGizmo.singleton().isKeyCodeThisAction(keyCode, PickerGizmo.KeyActionEnum.RubberBandAddPoint);
					if (addPoint)
					{
						for(Entry e:m_list)
						{
							// Manhattan pixel distance: a key 1 pixel right and 1 down from a
							// point gives 2, below 3, so the key is ignored, including a finishing
							// key.
							int dist=Math.abs(eventData.PixelX - e.PixelX) + Math.abs(eventData.PixelY - e.PixelY);
							if(dist<3)
							{
								return;
							}
						}
						Entry e=new Entry();
						m_list.add(e);
						e.WorldX=eventData.WorldX;
						e.WorldY=eventData.WorldY;
						e.PixelX=eventData.PixelX;
						e.PixelY=eventData.PixelY;
						NeedsToBePainted=true;
						if (done)
						{
							Finished=true;
							Dragging=false;
							broadcast(this,null);
							NeedsToBePainted=true;
						}
					}
				}
		}
		else
		{
			if(eventData.UserEventOrigin==Java2D_UserEventOrigin.MouseMoved)
			{
				if(Dragging)
				{
					m_currentX=eventData.WorldX;
					m_currentY=eventData.WorldY;
					NeedsToBePainted=true;
					broadcast(this,null);
				}
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	protected long       m_currentClickTime=System.currentTimeMillis();
	protected long       m_priorClickTime=0;

	public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
	{
		try{
		// Picker-key mode handles all events itself and returns.
		if (m_usePickerKeys)
		{
			handleUserEvent_PickerGizmo(eventData);
			return;
		}
		  NeedsToBePainted=false;
		if(eventData.UserEventOrigin==Java2D_UserEventOrigin.MousePressed) {
			if(eventData.InputMouseEvent.getButton()!=MouseEvent.BUTTON1) {
				return;
			}
				boolean useCustomClick=SharedApplicationData.singleton().getParameterTree().bool_get("UseCustomDoubleClick", false);
				long timeBetweenClicks=SharedApplicationData.singleton().getParameterTree().int_get("DoubleClickTime", 300);
				// Clamps the custom double-click window to 100..1000 ms.
				timeBetweenClicks=Math.max(timeBetweenClicks,100);
				timeBetweenClicks=Math.min(timeBetweenClicks,1000);
			m_currentClickTime=System.currentTimeMillis();
			long timeSinceLast=(m_currentClickTime - m_priorClickTime);
			m_priorClickTime=m_currentClickTime;
				boolean isDoubleClick=false;
				if (useCustomClick)
				{
					isDoubleClick=(timeSinceLast < timeBetweenClicks);
				}
				else
				{
					isDoubleClick=eventData.InputMouseEvent.getClickCount()>=2;
				}
			// A finished line needs at least 2 points; with fewer, the count is reset and nothing
			// is broadcast.
			if(isDoubleClick) {
				Finished=true;
				Dragging=false;
					if(m_numValid<2) {
						Finished=false;
						m_numValid=0;
					}
					else {
				System.out.println("Java2D_UserEventConsumer_MultiLineSegments " + Integer.toString(m_numValid));
					broadcast(this,null);
					}
				NeedsToBePainted=true;
			} else {
				System.out.println("multi line left click, count = " + m_numValid);
				// The first click after a finished line starts a new one over the old entries.
				if(Finished) {
					m_numValid=0;
				}
				Finished=false;
				// Grows the list only when no leftover entry can be reused.
				while(m_numValid>=m_list.size())
						m_list.add(new Entry());
				Entry e=m_list.get(m_numValid);
				e.WorldX=eventData.WorldX;
				e.WorldY=eventData.WorldY;
				e.PixelX=eventData.PixelX;
				e.PixelY=eventData.PixelY;
				// A click within 8 pixels (Manhattan) of an existing point is dropped; its entry
				// was written but the count stays, so the slot is overwritten next time.
				for(int n=0;n<m_numValid;n++) {
						Entry et=m_list.get(n);
					int dist=Math.abs(e.PixelX-et.PixelX) + Math.abs(e.PixelY-et.PixelY);
					if(dist<8) {
						return;
					}
				}
				m_numValid++;
				Dragging=true;
				// The first point only starts dragging; broadcasting begins with the second.
				if(m_numValid<=1) {
					return;
				}
			NeedsToBePainted=true;
				broadcast(this,null);
			}
		} else if(eventData.UserEventOrigin==Java2D_UserEventOrigin.MouseMoved) {
			if(Dragging) {
			m_currentX=eventData.WorldX;
			m_currentY=eventData.WorldY;
			NeedsToBePainted=true;
				broadcast(this,null);
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	protected void paintLine(Java2D_PaintParameter paintParameter, double x1, double t1, double x2, double t2)
	{
		try{
		Graphics2D G2D=paintParameter.G2D;
		Java2D_Transform Transform=paintParameter.Transform;
		double sx=Transform.scaleX();
		double tx=Transform.shiftX();
		double sy=Transform.scaleY();
		double ty=Transform.shiftY();
		int    ix1=(int)(x1*sx + tx);
		int    iy1=(int)(t1*sy + ty);
		int    ix2=(int)(x2*sx + tx);
		int    iy2=(int)(t2*sy + ty);
		G2D.drawLine(ix1,iy1,ix2,iy2);
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	public void paint(Java2D_PaintParameter paintParameter)
	{
		try{
		// Nothing is drawn unless dragging, so a finished line is not painted here.
		if(!Dragging) {
			return;
		}
			if (m_usePickerKeys)
			{
				// Keeps m_numValid in step with the list in picker mode so the loops below work
				// for both modes.
				m_numValid=m_list.size();
			}
		if(m_numValid<1) {
			return;
		}
		Graphics2D G2D=paintParameter.G2D;
		G2D.setStroke(LineStroke);
		G2D.setColor(LineColor);
		if(m_numValid==1) {
				Entry e=m_list.get(0);
				paintLine(paintParameter,e.WorldX,e.WorldY,m_currentX,m_currentY);
		} else {
			Java2D_Transform Transform=paintParameter.Transform;
			for(int n=0;n<m_numValid-1;n++) {
					Entry e1=m_list.get(n);
					Entry e2=m_list.get(n+1);
					paintLine(paintParameter,e1.WorldX,e1.WorldY,e2.WorldX,e2.WorldY);
			}
				Entry e=m_list.get(m_numValid-1);
				paintLine(paintParameter,e.WorldX,e.WorldY,m_currentX,m_currentY);
			// For a polygon an extra segment closes the outline from the first point to the
			// cursor.
			if(DefiningPolygon) {
				e=m_list.get(0);
				paintLine(paintParameter,e.WorldX,e.WorldY,m_currentX,m_currentY);
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	public void handleImageJustPainted()
	{
		try{
		// Keeps requesting repaints while dragging so the rubber band follows the cursor.
		NeedsToBePainted=Dragging;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
}
