/*
 * Tracks a rubber-band line dragged with a chosen mouse button and draws it while the drag lasts.
 * A press of MouseButton puts the start and end at the same point and sets Dragging. Each drag
 * updates the end point, TinyLine, Azimuth and Offset, and broadcasts only if
 * BroadcastWhenDragging is set. A release clears Dragging, recomputes the same values and always
 * broadcasts. paint draws only while Dragging is true, and handleImageJustPainted also clears
 * Dragging.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

public class Java2D_UserEventConsumer_Line extends Java2D_UserEventConsumerBase
{       
    public  boolean     DrawRectangle = false;
    public  Color       LineColor   = Color.MAGENTA;
    public  Stroke      LineStroke  = new BasicStroke(3.0f);
    public  boolean     SymmetricLine = false;
    
    // Intermediate output values used by clients
    public  boolean     Dragging;                    // True when we have a valid pick, set to false when done
    public  boolean     BroadcastWhenDragging = true;    
    public  int         MouseButton   = MouseEvent.BUTTON1;
    public  int         StartPixelX;
    public  int         StartPixelY;
    public  int         EndPixelX;
    public  int         EndPixelY;
    public  double      StartWorldX;
    public  double      StartWorldY;
    public  double      EndWorldX;
    public  double      EndWorldY;
    /**
     * True when the end lies within 2 pixels of the start on both axes; in that case Azimuth and
     * Offset are forced to zero.
     */
    public  boolean     TinyLine      = true;   
    /**
     * Angle in radians from Math.atan2 of the world deltas, in the range -pi to pi.
     */
    public  double      Azimuth       = 0.0;
    /**
     * Euclidean length of the line in world units.
     */
    public  double      Offset;
    
    public Java2D_UserEventConsumer_Line() {}

 
     
    @Override 
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {
            // While no drag is active, only a press of MouseButton starts one. Every other event
            // clears the repaint request and is ignored.
            if( !Dragging)
            {
                 NeedsToBePainted = false;
                 if ( eventData.UserEventOrigin != Java2D_UserEventOrigin.MousePressed)
                 {
                     return;
                 }
                 // With the default BUTTON1, presses of any other button leave the consumer idle.
                 if ( eventData.InputMouseEvent.getButton() != MouseButton) return;
                  
                 StartPixelX = eventData.PixelX;
                 StartPixelY = eventData.PixelY;
                 StartWorldX = eventData.Transform.getWorldFromPixel_X(StartPixelX);
                 StartWorldY = eventData.Transform.getWorldFromPixel_Y(StartPixelY);
                 
                 // The end is set equal to the start, so paint, or a release with no drag in
                 // between, sees a zero-length line.
                 EndPixelY = eventData.PixelY;
                 EndPixelX = eventData.PixelX;
                 EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
                 EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
                                  
                 Dragging = true;
                 return;
            }
            
            // Dragging case
            if ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseDragged)
            {
                NeedsToBePainted = true;                
                EndPixelY = eventData.PixelY;
                EndPixelX = eventData.PixelX;
                EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
                EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
                // The line counts as tiny when both pixel deltas are below 3. For example, start
                // (50,50) and end (52,48) give deltas of 2 and 2, so the line is tiny and Offset
                // and Azimuth become 0 instead of an angle taken from jittery points.
                TinyLine = ( Math.abs(EndPixelX-StartPixelX) < 3) && (Math.abs(EndPixelY-StartPixelY) < 3); 
                
                 
                 if ( TinyLine)
                 {
                     Offset = 0.0;
                     Azimuth = 0.0;
                 }
                 else
                 {
                     double dx = EndWorldX-StartWorldX;
                     double dy = EndWorldY-StartWorldY;
                     // Both values are computed in world units. For example, dx=3 and dy=4 give
                     // Azimuth ≈ 0.927 rad and Offset 5.
                     Azimuth = Math.atan2(dy,dx);
                     Offset = Math.sqrt(dx*dx+dy*dy);
                 }
                 
                 // When BroadcastWhenDragging is false, listeners hear only about the release.
                 if (this.BroadcastWhenDragging)
                 {
                    broadcast(this,null);
                 }
                 
                 return;
            }
            
            // A release ends the drag whatever button was released. Other events during a drag,
            // such as moves or further presses, fall through without changing anything.
            if ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseReleased)
            {
                // Dragging is cleared here, so the next paint draws nothing and no repaint is
                // requested.
                NeedsToBePainted = false;                
                Dragging = false;
                EndPixelY = eventData.PixelY;
                EndPixelX = eventData.PixelX;
                EndWorldX = eventData.Transform.getWorldFromPixel_X(EndPixelX);
                EndWorldY = eventData.Transform.getWorldFromPixel_Y(EndPixelY);
                TinyLine = ( Math.abs(EndPixelX-StartPixelX) < 3) && (Math.abs(EndPixelY-StartPixelY) < 3); 
                
                
                 if ( TinyLine)
                 {
                     Offset = 0.0;
                     Azimuth = 0.0;
                 }
                 else
                 {
                     double dx = EndWorldX-StartWorldX;
                     double dy = EndWorldY-StartWorldY;
                     
                     Azimuth = Math.atan2(dy,dx);
                     Offset = Math.sqrt(dx*dx+dy*dy);
                 }
                 System.out.println("Java2D_UserEventConsumer_Line eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseReleased");
                 // The release always broadcasts the final values, even when broadcasting during
                 // the drag is turned off.
                 broadcast(this,null);
                 return;
            }           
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
            // Nothing is drawn unless a drag is in progress.
            if ( !Dragging) return;
            Graphics2D g2        = paintParameter.G2D;
            g2.setStroke(LineStroke);
            g2.setColor(LineColor);  
            
 
            if( !SymmetricLine)
            {
                g2.drawLine(StartPixelX, StartPixelY, EndPixelX, EndPixelY);
            }
            else
            {
                int dx = EndPixelX-StartPixelX;
                int dy = EndPixelY-StartPixelY;
                // The segment is mirrored about the start point. For example, start (100,100) and
                // end (110,105) give dx=10 and dy=5, so the line runs from (90,95) to (110,105).
                g2.drawLine(StartPixelX-dx, StartPixelY-dy, StartPixelX+dx, StartPixelY+dy);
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
            // Once Dragging is cleared, later drag and release events go to the idle branch and
            // are ignored until a new press of MouseButton.
            Dragging         = false;
            NeedsToBePainted = false;
     
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
}
