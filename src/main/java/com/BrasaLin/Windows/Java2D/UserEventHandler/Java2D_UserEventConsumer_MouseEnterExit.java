/*
 * Reports when the pointer enters or leaves the panel. The matching flag is set from the event
 * origin, and the consumer broadcasts only when one of the two flags is true; it paints nothing.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

/**
 *
 * Just Here in order to notify client for MouseEnter and MouseExit
 */
public class Java2D_UserEventConsumer_MouseEnterExit extends  Java2D_UserEventConsumerBase
{
    public boolean MouseExit    = false;
    public boolean MouseEnter   = false;
        
    public Java2D_UserEventConsumer_MouseEnterExit() {}
    
    
     
     
    
    
     
    @Override
    public void handleImageJustPainted()
    {
         
    }
    
 
    
    
    @Override 
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {      
            
            // Both flags are recomputed on every event, so at most one is true and a stale value
            // is cleared. Events of any other origin set both flags to false and cause no
            // broadcast.
            MouseExit  = ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseExited);  
            MouseEnter = ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseEntered);
            if (MouseExit || MouseEnter)
            {
                broadcast(this, null);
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

        
    }
 
    
}
