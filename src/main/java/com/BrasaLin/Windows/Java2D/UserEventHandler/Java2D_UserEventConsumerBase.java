/*
 * Abstract base for mouse-driven consumers on a Java2D view. A subclass takes each user event in
 * handleUserEvent and sets NeedsToBePainted when its overlay should be redrawn. It draws that
 * overlay in paint and resets its transient state in handleImageJustPainted once the image is
 * painted. Subclasses notify listeners through the broadcast they inherit from
 * GenericObjectListener.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

//=============================================================================================================
//=============================================================================================================
public abstract class Java2D_UserEventConsumerBase 
		extends GenericObjectListener
//=============================================================================================================
//=============================================================================================================
{

	//#####################################################################################
	//
	// Specifies that the consumer should be painted
	// when the current event is handled
	//
	public boolean NeedsToBePainted = false;

	/**
	 * Called once per user event; the implementation decides from the event origin whether it
	 * applies.
	 */
	public abstract void handleUserEvent ( Java2D_UserEventDataWrapper argJava2D_UserEventDataWrapper );

	//#####################################################################################
	//
	// Current viewport
	//
	public double Viewport_MinX = 0.0;
	public double Viewport_MaxX = 0.0;
	public double Viewport_MinY = 0.0;
	public double Viewport_MaxY = 0.0;

	public abstract void paint ( Java2D_PaintParameter argPainterParameter );

	public abstract void handleImageJustPainted ();

} // cc
