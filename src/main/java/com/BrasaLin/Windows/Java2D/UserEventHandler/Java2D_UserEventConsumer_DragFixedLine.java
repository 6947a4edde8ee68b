/*
 * Draws a rubber-band line from a fixed start point to the mouse while a button is dragged.
 * setEnsemble takes the start point from the Easting and Northing header values of the first
 * trace. handleUserEvent follows the press, drag and release cycle, broadcasts on release and, if
 * BroadcastWhenDragging is set, on every drag step. Listeners can tell a release broadcast by
 * JustReleased. Valid starts true, so before setEnsemble succeeds, events are handled with the
 * start at its default of 0, 0.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

public class Java2D_UserEventConsumer_DragFixedLine
		extends Java2D_UserEventConsumerBase

//##################################################################################
//
// Draw a line on the display and report world coords of the ends
//
{
	
	//#####################################################################################
	//#####################################################################################
	//
	// User set
	//
	//#####################################################################################
	//#####################################################################################
	
	
	public boolean DrawRectangle = false;
	public Color LineColor = Color.BLUE;
	public Stroke LineStroke = new BasicStroke ( 3.0f );

	
	public boolean Dragging = false;
	
	public boolean JustReleased = false;
	
	public boolean BroadcastWhenDragging = true;
	
	public int MouseButton = MouseEvent.BUTTON1;
	
	public double StartWorldX;
	public double StartWorldY;
	public double EndWorldX;
	public double EndWorldY;
	
	public boolean Valid = true;

/**
 * All three flags are reset first, so a null ensemble, an ensemble with no traces, or a missing
 * header entry leaves Valid false, and every later event is ignored.
 */
public void setEnsemble (
	Ensemble argEnsemble,
	String argTable )
//=========================================================================================
{
try
	{
		Valid = false;
		Dragging = false;
		JustReleased = false;
		
		if ( argEnsemble == null )
			return;
		
		if ( argEnsemble.traceCount() < 1 )
			return;

		int indexX = argEnsemble.dictionary().getEntryIndex_ReturnInvalid ( argTable, "Easting" );
		int indexY = argEnsemble.dictionary().getEntryIndex_ReturnInvalid( argTable, "Northing" );

		// A negative index from the dictionary lookup is taken to mean the entry is absent.
		if ( ( indexX < 0 ) || ( indexY < 0 ) )
			return;
		
		// Only trace 0 sets the start point.
		StartWorldX = argEnsemble.trace( 0 ).header().getDouble( indexX );
		StartWorldY = argEnsemble.trace( 0 ).header().getDouble( indexY );
		
		Valid = true;
	}
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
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
		// Nothing happens until a successful setEnsemble or the default Valid state allows it.
		if ( ! Valid ) return;
		
	if ( ! Dragging )
	{
		// JustReleased stays true only until the next event that arrives outside a drag.
		JustReleased = false;
		NeedsToBePainted = false;
		
		if ( argJava2D_UserEventDataWrapper.UserEventOrigin != Java2D_UserEventOrigin.MousePressed )
			return;
		if ( argJava2D_UserEventDataWrapper.InputMouseEvent.getButton() != MouseButton )
			return;

		//	
		// Store end point and turn drag on
		EndWorldX = argJava2D_UserEventDataWrapper.WorldX;
		EndWorldY = argJava2D_UserEventDataWrapper.WorldY;
		Dragging = true;

		return;

	}

	//
	// Handle drag with message
	//
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin == Java2D_UserEventOrigin.MouseDragged )
	{
		NeedsToBePainted = true;
		EndWorldX = argJava2D_UserEventDataWrapper.WorldX;
		EndWorldY = argJava2D_UserEventDataWrapper.WorldY;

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
	JustReleased = true;
	NeedsToBePainted = false;
	Dragging = false;
	EndWorldX = argJava2D_UserEventDataWrapper.WorldX;
	EndWorldY = argJava2D_UserEventDataWrapper.WorldY;
	
	//
	// Send news to listeners
	broadcast ( this, null );
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add(ex);
	}


	
} // ff

//#####################################################################################
public void paint ( Java2D_PaintParameter argPainterParameter )
//=====================================================================
{
try {

	//
	// Nothing to draw unless dragging
	if ( ! Dragging )
		return;
	
	double scaleX = argPainterParameter.Transform.scaleX();
	double shiftX = argPainterParameter.Transform.shiftX();
	double scaleY = argPainterParameter.Transform.scaleY();
	double shiftY = argPainterParameter.Transform.shiftY();
	
	Graphics2D g2d = argPainterParameter.G2D;
	g2d.setColor ( LineColor );
	g2d.setStroke ( LineStroke );
	
	// Pixel = scale*world + shift, truncated toward zero; for example, scale 0.5, shift 10 and
	// world 100 give pixel 60.
	int x1 = ( int ) ( scaleX * StartWorldX + shiftX );
	int y1 = ( int ) ( scaleY * StartWorldY + shiftY );
	int x2 = ( int ) ( scaleX * EndWorldX + shiftX );
	int y2 = ( int ) ( scaleY * EndWorldY + shiftY );
		
	g2d.drawLine ( x1, y1, x2, y2 );

	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}


} // ff

public void handleImageJustPainted ()
//=====================================================================================
{
try
	{
		// Clearing Dragging here means further drag and release events are ignored until the next
		// press.
		Dragging = false;
		NeedsToBePainted = false;
	}
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}

} // ff

} // cc
