/*
 * Records a sequence of picked points (offset on the world X axis, time on the world Y axis) in a
 * Java2D view, appended by the 'a' key or a single left click and finished by the 'f' key or a
 * left double-click. Points in progress sit in m_offset/m_time counted by m_nextPointIndex.
 * Finishing copies them into the public Offset/Time/PointCount result, optionally adds a linear
 * moveout and a trend time to each time, and rejects the result if offsets rise too little. It
 * calls broadcast only when a non-empty result survives. paint draws help text and a polyline from
 * the world origin through the pending points to the cursor.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class Java2D_UserEventConsumer_MoveoutTrend extends Java2D_UserEventConsumerBase
{
	public boolean   DrawRectangle=false;
	public Color     LineColor=Color.YELLOW;
	public Stroke    LineStroke=new BasicStroke(4);

	/**
	 * Pending points: m_nextPointIndex is both the count and the next free slot of
	 * m_offset/m_time, and the last mouse position is kept for the rubber-band segment.
	 */
	public int			 m_nextPointIndex=0;
	public float[]		 m_offset=new float[200];
	public float[]		 m_time  =new float[200];
	public float			m_currentOffset=0;
	public float			m_currentTime  =0;

	/**
	 * Finished result, rewritten on each finish; readers should use only the first PointCount
	 * entries.
	 */
	public  int				PointCount=0;
	public  float[]		Offset=new float[200];
	public  float[]		Time  =new float[200];

	public  boolean			ForceTimeIncrease=true;
	/**
	 * Used by checkPoints: offsets 100 then 140 give a change of 40, below 50, so the whole result
	 * is rejected.
	 */
	public  float				MinRequiredOffsetIncrease=50;

	/**
	 * On failure sets PointCount to 0 so the caller's PointCount>0 test skips broadcast, and shows
	 * an error dialog; points in the wrong order also fail because their change is negative.
	 */
	protected void checkPoints()
	{
		try{
		for (int n=1 ; n < PointCount ; n++)
		{
			float offsetChange=Offset[n] - Offset[n-1];
			if (offsetChange < MinRequiredOffsetIncrease)
			{
				PointCount=0;
				JOptionPane.showMessageDialog(null, "Sequential points must increase in time and offset","Cannot add trend", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	public MoveoutTrendData TrendData=null;
	public boolean			ForceIncreasingVelocity=false;

	/**
	 * m_priorClickTime starts at 0, so the first click's gap is huge and never counts as a custom
	 * double-click.
	 */
	protected long       m_currentClickTime=System.currentTimeMillis();
	protected long       m_priorClickTime=0;


	public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
		try{
		  // Both flags are cleared on every event and set again only by branches that change what
		  // is drawn.
		  NeedsToBePainted=false;
		  MouseIsMoving=false;
		if(eventData.UserEventOrigin==Java2D_UserEventOrigin.KeyPressed) {
				int keyCode=eventData.InputKeyEvent.getKeyCode();
			boolean add=false;
			boolean finish=false;
			if(keyCode==KeyEvent.VK_A) {
				add=true;
			}
			if(keyCode==KeyEvent.VK_F) {
				add=true;
				finish=true;
			}
			if(add) {
				m_offset[m_nextPointIndex]=(float)eventData.WorldX;
				m_time[m_nextPointIndex]=(float)eventData.WorldY;
				m_nextPointIndex++;
			NeedsToBePainted=true;
			}
			// 'f' has already appended the cursor point above, so it is the last point of the
			// result.
			if(finish) {
				PointCount=m_nextPointIndex;
				for(int n=0;n<PointCount;n++) {
					Offset[n]=m_offset[n];
					Time[n]=m_time[n];
					if(TrendData!=null) {
						if(TrendData.ApplyLMO) {
							// Linear moveout term: offset 2000 with LmoVel 4000 adds
							// 1000*2000/4000 = 500 to the time.
							Time[n]=Time[n] + (float)(1000.0*Offset[n]/TrendData.LmoVel);
						}
						// The trend time is taken at the selected X/Y location and added after any
						// moveout term.
						if(TrendData.ApplyTrendData) {
							double x=TrendData.Selected.X;
							double y=TrendData.Selected.Y;
							Time[n]=Time[n] + TrendData.getTime(x, y, Offset[n], true);
						}
					}
				}
				// Pending points are cleared before the check, so picking starts fresh even when
				// the result is rejected.
				m_nextPointIndex=0;
				checkPoints();
				if(PointCount>0) {
				 broadcast(this,null);
				}
			}
		} else if(eventData.UserEventOrigin==Java2D_UserEventOrigin.MousePressed) {
			if(eventData.InputMouseEvent.getButton()!=MouseEvent.BUTTON1) {
				return;
			}
				boolean useCustomClick=SharedApplicationData.singleton().getParameterTree().bool_get("UseCustomDoubleClick", false);
				long timeBetweenClicks=SharedApplicationData.singleton().getParameterTree().int_get("DoubleClickTime", 300);
				// Clamps the custom double-click window to 100..1000 ms; a setting of 50 becomes
				// 100, 5000 becomes 1000.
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
					// With AWT click counts, the first press of a double-click already took the
					// single-click branch and appended its point, so that point ends the result.
					isDoubleClick=eventData.InputMouseEvent.getClickCount()>=2;
				}
			if(isDoubleClick) {
					// A double-click with no pending points finishes nothing.
					if (m_nextPointIndex <= 0)
					{
						System.out.println("bizarre, m_nextPointIndex <= 0");
						return;
					}
				PointCount=m_nextPointIndex;
				for (int n=0 ; n < PointCount ; n++)
				{
					Offset[n]=m_offset[n];
					Time[n]  =m_time[n];
					if (TrendData!=null)
					{
						if (TrendData.ApplyLMO)
						{
							Time[n]=Time[n] + (float)(1000.0 * Offset[n]/TrendData.LmoVel);
						}
						if(TrendData.ApplyTrendData)
						{
								double x=TrendData.Selected.X;
								double y=TrendData.Selected.Y;
								Time[n]=Time[n] + TrendData.getTime(x, y, Offset[n], true);
						}
					}
				}
				m_nextPointIndex=0;
				checkPoints();
				if(PointCount>0) {
				 broadcast(this,null);
				}
			} else {
			System.out.println("m_nextPointIndex = " + m_nextPointIndex);
				m_offset[m_nextPointIndex]=(float)eventData.WorldX;
				m_time[m_nextPointIndex]=(float)eventData.WorldY;
				m_nextPointIndex++;
			NeedsToBePainted=true;
			}
		} else if(eventData.UserEventOrigin==Java2D_UserEventOrigin.MouseMoved) {
			// Cursor position for the rubber-band segment drawn from the last pending point.
			m_currentOffset=(float)eventData.WorldX;
			m_currentTime=(float)eventData.WorldY;
			NeedsToBePainted=true;
			MouseIsMoving=true;
			if(BroadCastWhenMouseMoves) {
				broadcast(this, null);
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
public boolean MouseIsMoving=false;
	public  boolean BroadCastWhenMouseMoves=false;

	/**
	 * Maps world to pixels as world*scale + shift per axis, truncating to int.
	 */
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
		  Graphics2D G2D=paintParameter.G2D;
		G2D.setColor(Color.blue);
		Java2D_Transform Transform=paintParameter.Transform;
		String		 fname="SansSerif";
		Font		 m_valueFont=new Font(fname,Font.PLAIN, 15);
		G2D.setFont(m_valueFont);
		String s="Click 'a' to add a control point";
		int    w=G2D.getFontMetrics().stringWidth(s);
		int    H=2+G2D.getFontMetrics().getHeight();
		// Both lines are right-aligned by the width of the first, longer string, 10 pixels from
		// the right edge.
		G2D.drawString(s,Transform.sizeX() - w-10,H);
		s="Click 'f' to finish";
		G2D.drawString(s,Transform.sizeX() - w-10,2*H);

		G2D.setStroke(LineStroke);
		G2D.setColor(LineColor);

		// With no pending points the line runs from the world origin (0,0) to the cursor.
		if(m_nextPointIndex<=0) {
			paintLine(paintParameter,0,0,m_currentOffset,m_currentTime);
		} else {
			paintLine(paintParameter,0,0,m_offset[0],m_time[0]);
			paintLine(paintParameter,m_offset[m_nextPointIndex-1],m_time[m_nextPointIndex-1],
						m_currentOffset,m_currentTime);
			for(int n=0;n<m_nextPointIndex-1;n++) {
				paintLine(paintParameter,m_offset[n],m_time[n],m_offset[n+1],m_time[n+1]);
			}
		}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	/**
	 * After each repaint the pending point count returns to zero as well as the repaint flag.
	 */
	public void handleImageJustPainted()
	{
		try{
		NeedsToBePainted=false;
		m_nextPointIndex=0;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
}
