package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.GLI.GliInteractiveModel_SingleLocation;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 *
 * A class for building a GLI model from offset/time points picked by the user.   
 * 
 */
public class Java2D_UserEventConsumer_GliInteractiveModel extends  Java2D_UserEventConsumerBase
{    
    // These booleans are set prior to sending a broadcast event
    public  boolean   IsMouseMoveEvent = false;
    /**
     * Both flags are cleared at the start of every handleUserEvent, so listeners see only the
     * flags of the event being broadcast.
     */
    public  boolean   IsFinalClickEvent= false;
      
     
    // These are set by the client.  ApplyLMO applies a linear moveout with VelocityLMO while drawing the output line.
    public  boolean   ApplyLMO    = false;
    public  boolean   DrawRectangle = false;
    public  double    VelocityLMO = 5000.0;
    public  Color     LineColorOK = Color.BLUE;
    public  Color     LineColorBad= Color.RED;
    public  Stroke    LineStroke  = new BasicStroke(4.0f);

    // This is the current state for the image
    protected double m_offset[] = new double[200];  // Picked offsets
    protected double m_time[] = new double[200];    // Picked times
    protected double m_velocity[] = new double[200];
    protected double m_currentOffset = 0.0;         // Current offset
    protected double m_currentTime = 0.0;           // Current time
    protected double m_currentVelocity = 0.0;       // Current Velocity, can be < 0
    public double currentVelocity() {  return m_currentVelocity; }
    
    // Conditional flag indicating whether m_currentOffset and m_currentTime
    // can create the end of a valid new branch - which means that velocity is
    // increasing and time is increasing and offset is increasing
    // This is set in response to handleMouseMove
    protected boolean m_currentValid = false;            
    public boolean currentValid() { return m_currentValid; }
    
    // If m_currentValid is not true, then m_reasonNotValid is a string that
    // indicates why current point cannot be used to create a valid picked line
    protected String m_reasonNotValid = "";             
    public String reasonNotValid() { return m_reasonNotValid; }
    
    protected int m_pointCount = 0;                       // Does not include currently moused point    
    public int pointCount() { return m_pointCount; }

    /**
     * Builds a GLI model from offset/time points picked one click at a time, each new point
     * starting a segment from the previous one (the first from the origin).
     */
    public Java2D_UserEventConsumer_GliInteractiveModel() {}

      
    // Sends current model pick information to the passed model object.
    // If addCurrent is true, then the current mouse point is also added.
    public void prepGliModel(GliInteractiveModel_SingleLocation model, boolean addCurrent) 
    {
        try
        {
            model.clearPicks();
                        
            for (int n=0; n<m_pointCount; n++)
            {
                model.addPick(m_offset[n], m_time[n]);
            }
            if (addCurrent)
            {
                model.addPick(m_currentOffset, m_currentTime);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    // m_currentOffset and m_currentTime are set prior to calling this method
    public void handleMouseMove()
    {
        try
        {                
            m_currentValid = false;
            
            // If we don't have any points yet
            if ( m_pointCount == 0) 
            {
                // The first point is measured from the origin, so time and offset must each be at
                // least 1.
                if ( m_currentTime < 1.0 || m_currentOffset < 1.0)
                {
                    m_reasonNotValid = "Time and offset must be greater than zero";
                    return;
                }
                // For example, offset 1000 at time 400 gives 1000 * 1000 / 400 = 2500.
                m_currentVelocity = 1000.0 * ( m_currentOffset / m_currentTime);
                m_currentValid = true;
                return;
            }
            
            // If offset or time do not increase then current point is not valid
            double doffset = m_currentOffset - m_offset[m_pointCount-1];
            double dtime   = m_currentTime - m_time[m_pointCount-1];
            // Each step must advance by at least 1 in both offset and time.
            if (doffset < 1.0 || dtime < 1.0)
            {
                m_reasonNotValid = "Offset and time must increase";
                return;
            }
            
            m_currentVelocity = 1000.0 * ( doffset / dtime);
            // The new velocity must exceed the last stored segment velocity by more than 0.1
            // percent.
            if ( m_currentVelocity <= 1.001f*m_velocity[m_pointCount-1])
            {
                m_reasonNotValid = "Velocity must increase";
                return;
            }
                        
            m_currentValid = true;
            // This writes into the next free slot without advancing m_pointCount, so the point is
            // kept only when a mouse press follows.
            m_offset[m_pointCount] = m_currentOffset;
            m_time[m_pointCount]   = m_currentTime;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }
    
    
   
    /**
     * Draws one segment in pixels. With extrapolate, the segment is extended 300 times its length
     * beyond the first point.
     */
    protected void paintLine( Java2D_PaintParameter paintParameter, double offset1, double time1, double offset2, double time2, boolean extrapolate)
    {
        try
        {      
            Graphics2D g2 = paintParameter.G2D;
            Java2D_Transform transform = paintParameter.Transform;
            
            double scaleX = transform.scaleX();
            double scaleY = transform.scaleY();
            double shiftX = transform.shiftX();
            double shiftY = transform.shiftY();
 
            if ( ApplyLMO)
            {
                double timeLMO = 1000.0 * (offset1/VelocityLMO);
                time1 -= timeLMO;
                
                timeLMO = 1000.0 * (offset2/VelocityLMO);
                time2 -= timeLMO;
            }
            
            int pixelOffset1 = (int)( offset1 * scaleX + shiftX);
            int pixelTime1  = (int)( time1 *scaleY + shiftY);
            int pixelOffset2 = (int)(offset2*scaleX + shiftX);
            int pixelTime2  = (int)(time2*scaleY + shiftY);
            
            if ( !extrapolate)
            {
                g2.drawLine(pixelOffset1, pixelTime1, pixelOffset2, pixelTime2);
                
            }
            else
            {
                double dx = pixelOffset2 - pixelOffset1;
                double dt = pixelTime2 - pixelTime1;
                // Segments shorter than 4 pixels in both directions are skipped, since their
                // direction is unreliable.
                if ( ( Math.abs(dx) < 4.0) && (Math.abs(dt) <4.0) )
                {
                    return;
                }
              
                
                // For example, dx = 10 pixels puts the drawn end 3000 pixels from the first point.
                double scalar = 300.0;                                
                pixelTime2 = pixelTime1 + (int) (scalar*dt);
                pixelOffset2 = pixelOffset1 + (int) (scalar*dx);

                g2.drawLine(pixelOffset1, pixelTime1, pixelOffset2, pixelTime2);
            }
                      
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }
    
    
    
    
    
    
    
    
    
    @Override
    public void handleImageJustPainted()
    {
        try
        {
            NeedsToBePainted = false;
            // After a repaint the picks are dropped and picking restarts from the origin.
            m_pointCount = 0;
            System.out.println("Current Time: " + m_currentTime);
            System.out.println("Current Offset: " + m_currentOffset);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    
    @Override
    public void paint(Java2D_PaintParameter paintParameter)
    {
        try
        {
           
              
            Graphics2D g2        = paintParameter.G2D;

            // The colour shows whether the point under the mouse could be added.
            if (m_currentValid)
            {
                g2.setColor(LineColorOK);
            }
            else
            {
                g2.setColor(LineColorBad);
            }
            g2.setStroke(LineStroke);

            
            // Draws a polyline from the origin through every pick to the current mouse point,
            // giving the rubber-band line.
            if( m_pointCount < 1)
            {
                // Only draw moused point
                paintLine(paintParameter, 0.0, 0.0, m_currentOffset, m_currentTime, false);
                return;
                
            }
            
            paintLine(paintParameter, 0.0, 0.0, m_offset[0], m_time[0], false);
            
            for ( int n=1; n<m_pointCount; n++)
            {
                paintLine(paintParameter, m_offset[n-1], m_time[n-1], m_offset[n], m_time[n], false);
            }
            
            paintLine(paintParameter, m_offset[m_pointCount-1], m_time[m_pointCount-1], m_currentOffset, m_currentTime, false);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    

    
    
    @Override 
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {         
            IsMouseMoveEvent = false;
            IsFinalClickEvent= false;
            double time = eventData.WorldY;
            double offset = eventData.WorldX;
                      
                  
            // Adds back the LMO time removed when drawing. With VelocityLMO 5000 and offset 2500,
            // this adds 500.
            if ( ApplyLMO)
            {
                double timeLMO = 1000.0 * (offset/VelocityLMO);
                time += timeLMO;
            }
            
             
            // Only mouse moves and accepted presses request a repaint.
            NeedsToBePainted = false;

            // Mouse moved - modify current point so that we get a rubber band effect
            if ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseMoved)
            {
                m_currentOffset = offset;
                m_currentTime   = time;
                handleMouseMove();
                NeedsToBePainted = true;
                IsMouseMoveEvent = true;
                broadcast(this, null);
                
                return;
            }
            
            if ( eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed)
            {
                return;
            }
            
            // A press is accepted only when the last mouse move validated the point.
            if ( m_currentValid) // Current point is valid, so we want to use it
            {
                m_currentOffset = offset;
                m_currentTime   = time;
                m_offset[m_pointCount] = offset; 
                m_time[m_pointCount]   = time;
                m_pointCount++;
                m_currentValid = false;
            
                // Velocity of the newest segment: measured from the origin for
                // the first point, otherwise from the previous point.
                
                
                double doffset = m_offset[m_pointCount-1];
                double dtime   = m_time[m_pointCount-1]; 
                if ( m_pointCount >= 2)
                {
                    doffset = m_offset[ m_pointCount-1] - m_offset[m_pointCount-2];  
                    dtime   = m_time[ m_pointCount-1]   - m_time[m_pointCount-2];
                }
                // For example, a previous pick at (1000, 500) and a new one at (2000, 800) give
                // 1000 * 1000 / 300 = about 3333.3.
                m_velocity[m_pointCount-1] = 1000.0 * (doffset/dtime);
                

                // We are on final point, i.e. layer count + 1 points have been picked
                if (m_pointCount == RefractionStaticsProject.singleton().gliNewModelLayerCount() + 1 )
                {
                    // Listeners are told before m_pointCount is reset, so they can still read
                    // every pick through prepGliModel.
                    IsFinalClickEvent = true;
                    broadcast(this, null);
                    m_pointCount = 0; 
                }

                NeedsToBePainted = true;
 
            }
              
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
