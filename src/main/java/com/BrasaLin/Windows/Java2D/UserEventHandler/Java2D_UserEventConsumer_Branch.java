/*
 * Tracks a press, drag and release of one mouse button and keeps both end points in pixel and
 * world coordinates. From these, computeStuff derives a velocity and a delay time for the dragged
 * line. handleUserEvent moves the state through Dragging and calls computeStuff after each change.
 * While a drag is live, paint draws the line, an optional band of plus or minus KillRadius in
 * world Y, and a text label. Listeners are told on release and, when BroadcastWhenDragging is set,
 * on every drag step; they read the public fields.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchColors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class Java2D_UserEventConsumer_Branch
		extends Java2D_UserEventConsumerBase

//##################################################################################
//
// Draw a line on the display and report world coords of the ends
// along with the velocity and delay time of the line
//
{

//
// Used to lay the kill band, if told to
public double KillRadius = 30.0;
public boolean ShowKillRadius = true;

//
// LMO apply to slope data
public boolean ApplyLMO = false;
public double VelLMO = 100.0;

public int Refractor = 1;

public boolean Dragging = false;
public boolean BroadcastWhenDragging = true;

public int MouseButton = MouseEvent.BUTTON1;

//
// Mouse position at drag start and when still doing it
public int StartPixelX;
public int StartPixelY;
public int EndPixelX;
public int EndPixelY;
public double StartWorldX;
public double StartWorldY;
public double EndWorldX;
public double EndWorldY;

public double MinOff;
public double MaxOff;
public double MinTime;
public double MaxTime;
public boolean StuffOK = false;
public double Velocity = 0.0;
public double DelayTime = 0.0;

/**
 * Orders the two ends by pixel X so that MinOff and MinTime come from the left end, then fits a
 * line through them; for example, start (200, 150) and end (600, 350) give Velocity = 1000*400/200
 * = 2000 and DelayTime = 0.5*(150 - 1000*200/2000) = 25.
 */
protected void computeStuff ()
//==========================================================================================
{
	try
	{
		// Cleared first so that every early return below leaves the result marked unusable.
		StuffOK = false;
		if ( StartPixelX <= EndPixelX )
		{
			MinOff = StartWorldX;
			MaxOff = EndWorldX;
			MinTime = StartWorldY;
			MaxTime = EndWorldY;
		}
		else
		{
			MaxOff = StartWorldX;
			MinOff = EndWorldX;
			MaxTime = StartWorldY;
			MinTime = EndWorldY;
		}

		// Adds 1000*offset/VelLMO to each time; with VelLMO 100 an offset of 200 adds 2000.
		if ( ApplyLMO )
		{
			MinTime += 1000.0 * MinOff / VelLMO;
			MaxTime += 1000.0 * MaxOff / VelLMO;
		}

		// Ends fewer than 4 pixels apart across leave StuffOK false, and Velocity and DelayTime
		// keep their previous values.
		if ( Math.abs ( EndPixelX - StartPixelX ) < 4 )
			return;
		// Keeps the velocity division from dividing by a zero or near-zero time span.
		if ( Math.abs ( MaxTime - MinTime ) < 0.000001 )
			return;

		Velocity = 1000.0 * ( MaxOff - MinOff ) / ( MaxTime - MinTime );
		// Half of the line's time intercept at zero offset.
		DelayTime = 0.5 * ( MinTime - 1000.0 * MinOff / Velocity );

		StuffOK = true;
	}
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
		StuffOK = false;
	}
	
} // ff

//#####################################################################################
//
// Track press, drag and release of the mouse
//
@Override
public void handleUserEvent ( Java2D_UserEventDataWrapper argJava2D_UserEventDataWrapper )
//=====================================================================================
{
	try
	{	
	// Outside a drag, only a press of MouseButton counts, and it starts a new drag.
	if ( ! Dragging )
	{
		NeedsToBePainted = false;
		
		if ( argJava2D_UserEventDataWrapper.UserEventOrigin != Java2D_UserEventOrigin.MousePressed )
			return;
		if ( argJava2D_UserEventDataWrapper.InputMouseEvent.getButton() != MouseButton )
			return;

		//	
		// Store first drag point and turn drag on
		StartPixelX = argJava2D_UserEventDataWrapper.PixelX;
		StartPixelY = argJava2D_UserEventDataWrapper.PixelY;
		StartWorldX = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_X ( StartPixelX );
		StartWorldY = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_Y ( StartPixelY );
		// Insure that the end point also reflects button press
		EndPixelY = argJava2D_UserEventDataWrapper.PixelY;
		EndPixelX = argJava2D_UserEventDataWrapper.PixelX;
		EndWorldX = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_X ( EndPixelX );
		EndWorldY = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_Y ( EndPixelY );
		
		Dragging = true;
		
		computeStuff();

		return;

	}

	//
	// Handle drag with message
	//
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin == Java2D_UserEventOrigin.MouseDragged )
	{
		NeedsToBePainted = true;
		EndPixelY = argJava2D_UserEventDataWrapper.PixelY;
		EndPixelX = argJava2D_UserEventDataWrapper.PixelX;
		EndWorldX = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_X ( EndPixelX );
		EndWorldY = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_Y ( EndPixelY );

		computeStuff();
		
		//
		// Broadcast during the drag only if asked to
		if ( BroadcastWhenDragging )
			broadcast ( this, null );

		return;

	} // drag event
	
	// During a drag, events other than drag or release are ignored.
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin != Java2D_UserEventOrigin.MouseReleased )
		return;
	
	//
	// Drag End
	//
	NeedsToBePainted = false;
	// A release ends the drag, takes the final point, recomputes, and always broadcasts.
	Dragging = false;

	EndPixelY = argJava2D_UserEventDataWrapper.PixelY;
	EndPixelX = argJava2D_UserEventDataWrapper.PixelX;
	EndWorldX = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_X ( EndPixelX );
	EndWorldY = argJava2D_UserEventDataWrapper.Transform.getWorldFromPixel_Y ( EndPixelY );

	
	computeStuff();

	//
	// Send news to listeners
	//
	broadcast ( this, null );

	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add(ex);
	}


	
} // ff

//#####################################################################################
protected Color m_killColor = new Color ( 255, 200, 200, 200 );
protected int [  ] m_polyX = new int [ 4 ];
protected int [  ] m_polyY = new int [ 4 ];

public void paint ( Java2D_PaintParameter argPainterParameter )
//=====================================================================
{
try {

	//
	// If we're not dragging, there's nothing to paint
	if ( ! Dragging ) return;

	//
	// Refresh velocity and delay time for the current line
	computeStuff();
	  
	Graphics2D g2d = argPainterParameter.G2D;
	Java2D_Transform transform = argPainterParameter.Transform;
	
	//
	// Draw band of kill radius around the line
	//
	if ( ShowKillRadius )
	{
		// The four corners sit at each end's pixel X, at that end's world Y shifted by KillRadius
		// and then converted to pixels, so the band follows the line with a constant half-width in
		// world units.
		m_polyX [ 0 ] = EndPixelX;
		m_polyY [ 0 ] = transform.getPixelFromWorld_Y(EndWorldY + KillRadius);
		
		m_polyX [ 1 ] = EndPixelX;
		m_polyY [ 1 ] = transform.getPixelFromWorld_Y(EndWorldY - KillRadius);

		m_polyX [ 2 ] = StartPixelX;
		m_polyY [ 2 ] = transform.getPixelFromWorld_Y(StartWorldY - KillRadius);

		m_polyX [ 3 ] = StartPixelX;
		m_polyY [ 3 ] = transform.getPixelFromWorld_Y(StartWorldY + KillRadius);

		g2d.setColor(m_killColor);
		g2d.fillPolygon(m_polyX, m_polyY, 4);
	}
	  
	//
	// Draw our line
	//
	g2d.setColor ( BranchColors.solidColor ( Refractor ) );
	g2d.setStroke ( Tools_GraphicalObjectLibrary.Stroke_3 );
	g2d.setFont ( Tools_FontLibrary.Font16 );
	g2d.drawLine ( EndPixelX, EndPixelY, StartPixelX, StartPixelY );

		
	if ( StuffOK )
	{
		// The label shows world X truncated to int, and the delay time rounded by adding 0.5
		// before truncation.
		int minOff = ( int ) Math.min ( StartWorldX, EndWorldX );
		int maxOff = ( int ) Math.max( StartWorldX, EndWorldX );
		int left = Math.min(EndPixelX, StartPixelX) ;
		// Text is drawn 5 pixels above the higher of the two ends.
		int top = Math.min(EndPixelY, StartPixelY) - 5;
	
		g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_1 );
		String s = String.format( "V=%d  DT=%d Min=%d  Max=%d",
								  ( int ) Velocity,
								  ( int ) ( 0.5 + DelayTime ),
								  minOff, maxOff);
		g2d.drawString ( s, left, top );
	}
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}


} // ff

/**
 * Clearing Dragging here means later drag and release events are ignored until the next press.
 */
public void handleImageJustPainted ()
//=====================================================================================
{
try
	{
		Dragging = false;
		NeedsToBePainted = false;
	}
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}

} // ff

} // cc
