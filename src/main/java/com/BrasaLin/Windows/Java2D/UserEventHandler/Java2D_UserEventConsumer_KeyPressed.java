/*
 * Records keyboard and mouse state from incoming user events into public fields for clients to
 * read, and paints nothing. The modifier flags are refreshed on every event. A mouse move only
 * updates the pixel and world position and does not broadcast. A key press stores the key char and
 * code, sets EscapePressed and then broadcasts this consumer so listeners can read the fields.
 * Events of any other origin stop after the modifier flags.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

/**
 *
 * This is just an event consumer.  It does not actually paint or modify anything.   
 * 
 */
public class Java2D_UserEventConsumer_KeyPressed extends  Java2D_UserEventConsumerBase
{       
        
    public  int      PixelX;
    public  int      PixelY;    
    public  double   WorldX;
    public  double   WorldY;
    public  boolean  ShiftDown;
    public  boolean  AltDown;
    public  boolean  ControlDown;
      
    public  boolean  EscapePressed;
    public  char     KeyChar;
    public  int      KeyCode;
    
    public enum PickerMode
    {
        Trace, Stack    
    }

    
    // This is read from client(s)    
    protected PickerMode m_pickerMode;
      
    public boolean pickerModeIsStack() { return m_pickerMode == PickerMode.Stack; }   
    public boolean pickerModeIsTrace() { return m_pickerMode == PickerMode.Trace; }   

 
    public Java2D_UserEventConsumer_KeyPressed()
    {
    }

 
    
    
    @Override
    public void paint(Java2D_PaintParameter paintParameter)
    {

         
    }

    @Override
    public void handleImageJustPainted()
    {
         
    }
    
    @Override 
    public void handleUserEvent(Java2D_UserEventDataWrapper eventData)
    {
        try
        {         
 
            // The modifier flags are copied before the origin checks, so they follow the latest
            // event of any kind, including events that are ignored below.
            ShiftDown   = eventData.IsShiftDown;
            AltDown     = eventData.IsAltDown;
            ControlDown = eventData.IsControlDown;
    
            if ( eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseMoved)
            {
                PixelX = eventData.PixelX;
                PixelY = eventData.PixelY;    
                // The pixel position is converted to world coordinates through the event's
                // transform. Because it is kept between events, a later key press can be related
                // to where the pointer last was.
                WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
                WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
                return;
            }
            
            if ( eventData.UserEventOrigin != Java2D_UserEventOrigin.KeyPressed)
            {
                return;
            }
            
            KeyChar = eventData.InputKeyEvent.getKeyChar();
            KeyCode = eventData.InputKeyEvent.getKeyCode();
            
            // 27 is the AWT key code for Escape (KeyEvent.VK_ESCAPE). The flag is recomputed on
            // every key press, so it goes back to false on the next other key.
            EscapePressed = ( KeyCode == 27);
            
           // Only key presses reach this broadcast; mouse moves return earlier without notifying
           // anyone.
           broadcast(this,null);                        
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
