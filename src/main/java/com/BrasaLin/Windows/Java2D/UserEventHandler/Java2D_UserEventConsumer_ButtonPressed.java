/*
 * Records the pixel position, world position and Shift, Alt and Control state of each press of one
 * chosen button, then broadcasts itself so listeners can read the public fields. paint and
 * handleImageJustPainted do nothing, so it draws no overlay.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.event.MouseEvent;

public class Java2D_UserEventConsumer_ButtonPressed
		extends Java2D_UserEventConsumerBase

//##################################################################################
//
// When button pressed, store that point and broadcast
//
// For a purely non-visual listener
//
{
	
/**
 * Java runs the MouseButton field initializer before this body, so argButton always overrides the
 * BUTTON1 default.
 */
public Java2D_UserEventConsumer_ButtonPressed (
	int argButton )
//=========================================================================================
{
	MouseButton = argButton;
	
} // ff

public int MouseButton = MouseEvent.BUTTON1;
	
//#####################################################################################
//
// Point and modifier keys of the last press
//
public int PixelX;
public int PixelY;
public double WorldX;
public double WorldY;
public boolean ShiftDown;
public boolean AltDown;
public boolean ControlDown;

@Override
public void handleUserEvent ( Java2D_UserEventDataWrapper argJava2D_UserEventDataWrapper )
//=====================================================================================
{
try
	{	
	// Other events and other buttons are ignored, and the fields keep the values of the last
	// matching press.
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin != Java2D_UserEventOrigin.MousePressed )
		return;
	if ( argJava2D_UserEventDataWrapper.InputMouseEvent.getButton() != MouseButton )
		return;

	//	
	// Store point
	PixelX = argJava2D_UserEventDataWrapper.PixelX;
	PixelY = argJava2D_UserEventDataWrapper.PixelY;
	// World coordinates come from converting the stored pixel through the event's Transform.
	WorldX = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_X ( PixelX );
	WorldY = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_Y ( PixelY );
	ShiftDown = argJava2D_UserEventDataWrapper.IsShiftDown;
	AltDown = argJava2D_UserEventDataWrapper.IsAltDown;
	ControlDown = argJava2D_UserEventDataWrapper.IsControlDown;
	
	broadcast ( this, null );
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add(ex);
	}
	
} // ff

public void paint ( Java2D_PaintParameter argPainterParameter )
//=====================================================================================
{
}

public void handleImageJustPainted ()
//=====================================================================================
{
}


} // cc
