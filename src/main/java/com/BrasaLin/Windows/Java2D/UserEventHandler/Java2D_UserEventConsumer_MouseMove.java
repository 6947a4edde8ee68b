/*
 * Tracks the pointer on mouse moves, storing its pixel position and its world position (through
 * the event's transform), then broadcasts so listeners can read the four fields. Other events are
 * ignored, and the consumer paints nothing.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

/**
 *
 * Client would add as an event consumer to the image panel and listen for 
 * broadcast messages.
 */
public class Java2D_UserEventConsumer_MouseMove extends  Java2D_UserEventConsumerBase
{
    
    public  int      PixelX;
    public  int      PixelY;    
    public  double   WorldX;
    public  double   WorldY;
      
    public Java2D_UserEventConsumer_MouseMove() {}

    @Override 
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {
            // Only mouse moves are handled; drags and other events leave the last stored position
            // unchanged.
            if ( eventData.UserEventOrigin != Java2D_UserEventOrigin.MouseMoved) return;
            
            PixelX = eventData.PixelX;
            PixelY = eventData.PixelY;    
            WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
            WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
            
            // The broadcast comes after all four fields are set, so listeners see a consistent
            // position.
            broadcast(this,null);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
       @Override
    public void paint(Java2D_PaintParameter paintParameter)
    {

        
    }

    @Override
    public void handleImageJustPainted() {}

 
}
