package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_DelayTime;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Picks build a polyline from the origin. Each segment's velocity must exceed the previous one,
 * and a double click hands the picks to listeners.
 */
public class Java2D_UserEventConsumer_DelayTimeModel
		extends Java2D_UserEventConsumerBase

//##################################################################################
//
// Draw a polyline on the display and report world coords of the ends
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
public Color LineColorOkay = Color.BLUE;
public Color LineColorBad = Color.RED;
public Stroke LineStroke = new BasicStroke ( 4.0f );




//#####################################################################################
//#####################################################################################
//
// Accessor methods
//
//#####################################################################################
//#####################################################################################
protected int m_numRefractors = 0;
public int numRefractors ( ) { return m_numRefractors; }

protected int m_numPoints = 0;
public int numPoints ( ) { return m_numPoints; }

/**
 * Room for 200 picks. Writing past that throws ArrayIndexOutOfBoundsException, which the catch
 * blocks report to ExceptionMonitor.
 */
protected float [ ] m_offset = new float [ 200 ];
protected float [ ] m_time = new float [ 200 ];
protected float [ ] m_velocity = new float [ 200 ];
protected float [ ] m_delaytime = new float [ 200 ];

/**
 * The cursor point, with the LMO reduction already applied when ApplyLMO is set.
 */
protected float m_currentOffset = 0.0f;
protected float m_currentTime = 0.0f;

protected float m_currentVelocity = 0.0f;
public float currentVelocity ( ) { return m_currentVelocity; }

protected boolean m_currentValid = false;
public boolean currentValid ( ) { return m_currentValid; }

protected String m_reasonNotValid = "";
public String reasonNotValid( ) { return m_reasonNotValid; }

public boolean IsMouseMoveEvent = false;

public boolean IsDoubleClickEvent = false;

// Correct data for a reduction velocity before computing model
public boolean ApplyLMO = false;
public double VelocityLMO = 5000.0;

/**
 * Replaces the model's picks with the accepted ones. With argAddCurrent, the cursor point is
 * appended whether or not it is valid.
 */
public void prepDelayTimeModel (
	TomoInteractiveModel_DelayTime argModel,
	boolean argAddCurrent )
//=========================================================================================
{ 
try {

	argModel.clearPicks();
	for ( int n = 0; n < m_numPoints; ++n )
		argModel.addPick( m_offset [ n ], m_time [ n ] );
	
	//
	// Optionally add the current point as an additional pick
	if ( argAddCurrent )
		argModel.addPick( m_currentOffset, m_currentTime );
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add( ex );
	}

} // ff

//#####################################################################################
//
// Handle a mouse move
//

protected void handleMouseMove ()
//=====================================================================================
{
try {

	//
	// Presume bad until prove otherwise
	m_currentValid = false;

	// With no picks yet, velocity is measured from the origin. Offset 1000 and time 400 give 2500.
	if ( m_numPoints == 0 )
	{
		//
		// First point
		//
		if ( ( m_currentOffset < 1.0f ) || ( m_currentTime < 1.0f ) )
		{
			m_reasonNotValid = "Offset and time must be greater than zero";
			return;
		}
		
		m_currentVelocity = 1000.0f * m_currentOffset / m_currentTime;
		
		m_numRefractors = 0;
		m_currentValid = true;
		
		return;		
	}
	
	//
	// Check for valid
	//
	float deltaOffset = m_currentOffset - m_offset [ m_numPoints-1 ];
	// Deltas are taken from the last accepted pick.
	float deltaTime = m_currentTime - m_time [ m_numPoints-1 ];
	
	//
	// Offset and time must both increase
	if ( ( deltaOffset < 1.0f ) || ( deltaTime < 1.0f ) )
	{
		m_reasonNotValid = "Offset and time must increase";
		return;
	}
	
	m_currentVelocity = ( 1000.0f * deltaOffset / deltaTime );

	// The new velocity must beat the last one by more than 0.1%. After 2000, it must exceed 2002.
	if ( m_currentVelocity <= ( 1.001f * m_velocity [ m_numPoints-1 ] ) )
	{
		m_reasonNotValid = "Velocity must increase";
		return;
	}

	//
	// Tentatively add pick
	// If the user clicks, it becomes permanent
	m_currentValid = true;
	// This writes into the next free slot without raising m_numPoints, so the next move or press
	// overwrites it.
	m_time [ m_numPoints ] = m_currentTime;
	m_offset [ m_numPoints ] = m_currentOffset;
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}
	
} // ff

//#####################################################################################
//
// Handle mouse moves, single clicks and double clicks
//
@Override
public void handleUserEvent ( Java2D_UserEventDataWrapper argJava2D_UserEventDataWrapper )
//=====================================================================================
{
try
	{	
		// Both flags describe only the current event, which lets listeners tell a move from a
		// double click.
		IsDoubleClickEvent = false;
		IsMouseMoveEvent = false;
		
	// Reduce with the LMO if we were told to
		float time = ( float ) argJava2D_UserEventDataWrapper.WorldY;
		float offset = ( float ) argJava2D_UserEventDataWrapper.WorldX;
		// The reduction is the same as the one Java2D_UserEventConsumer_Branch applies, done in
		// float.
		if ( ApplyLMO )
			time += 1000.0f * offset / ( float ) VelocityLMO;

	NeedsToBePainted = false;

	//
	// Handle mouse move
	// 
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin == Java2D_UserEventOrigin.MouseMoved )
	{
		m_currentOffset = offset;
		m_currentTime = time;
		// The broadcast happens even when the point is invalid, so the red line and reason can
		// still be shown.
		handleMouseMove( );
		NeedsToBePainted = true;
		
		IsMouseMoveEvent = true;
		
		//
		// Immediately broadcast so that image can be painted
		broadcast ( this, null );

		return;

	} // mouse move
	
	if ( argJava2D_UserEventDataWrapper.UserEventOrigin != Java2D_UserEventOrigin.MousePressed )
		return;
	

	
	// Presses that are not single clicks never add a pick. A double click only finishes the
	// polyline when the cursor point is valid.
	if ( argJava2D_UserEventDataWrapper.InputMouseEvent.getClickCount() != 1 )
	{
		
		//
		// Stuff that happens only on a double click
		// 
		if ( argJava2D_UserEventDataWrapper.InputMouseEvent.getClickCount() >= 2 )
		{
			// Listeners are told before m_numPoints is cleared, so prepDelayTimeModel still sees
			// the picks.
			if ( m_currentValid )
			{
				IsDoubleClickEvent = true;
				
				//
				// Tell the listener
				broadcast ( this, null );
				
				//
				// Clear internal data
				m_numPoints = 0;

				NeedsToBePainted = true;
			}
			
		} // double mouse click
		
		return;

	} // Not single-clicked
	

	
	//
	// Handle Mouse Press
	//
	if ( m_currentValid )
	{
		// A press is accepted only if the last move made the point valid.
		m_currentOffset = offset;
		m_currentTime = time;
		handleMouseMove( );
		if ( ! m_currentValid )
			return;
		
		//
		// Accept the point
		//
		m_time [ m_numPoints ] = time;
		m_offset [ m_numPoints ] = offset;
		++ m_numPoints;
	
		// Immediately compute the velocity to this point
		float doff = m_offset [ m_numPoints-1 ];
		float dt = m_time [ m_numPoints-1 ];
		if ( m_numPoints >= 2 )
		{
			doff = m_offset [ m_numPoints-1 ] - m_offset [ m_numPoints-2 ];
			dt = m_time [ m_numPoints-1 ] - m_time [ m_numPoints-2 ];
		}
		
		m_velocity [ m_numPoints-1 ] = 1000.0f * doff / dt;
		
		NeedsToBePainted = true;
	}

	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add(ex);
	}

	
} // ff

//#####################################################################################
protected void paintLine ( 
	Java2D_PaintParameter argPainterParameter,
	double argX1,
	double argT1,
	double argX2,
	double argT2,
	boolean argExtrapolate)
//=====================================================================
{
	try {
		
	//
	// Sometimes we don't want to draw a line but a 'ray'
	// This means we extend the segment far beyond its end point
	// in the direction from its start to its end
	
	Graphics2D g2d = argPainterParameter.G2D;
	Java2D_Transform transform = argPainterParameter.Transform;
	double scaleX = transform.scaleX();
	double shiftX = transform.shiftX();
	double scaleY = transform.scaleY();
	double shiftY = transform.shiftY();

	// Undo the LMO reduction for display if we were told to
	if ( ApplyLMO )
	{
		// Stored times carry the LMO reduction, so it is removed here to draw in raw time.
		argT1 -= (1000.0 * argX1 / VelocityLMO);
		argT2 -= (1000.0 * argX2 / VelocityLMO);
	}
	
	// Pixel = world*scale + shift, truncated toward zero.
	int ix1 = ( int ) ( ( argX1 * scaleX ) + shiftX );
	int iy1 = ( int ) ( ( argT1 * scaleY ) + shiftY );
	int ix2 = ( int ) ( ( argX2 * scaleX ) + shiftX );  
	int iy2 = ( int ) ( ( argT2 * scaleY ) + shiftY );
	
	if ( ! argExtrapolate )
	{
		g2d.drawLine ( ix1, iy1, ix2, iy2 );
		return;
	}


	// Segments under 4 pixels in both axes are not drawn. Otherwise the end moves to 300 times the
	// pixel delta, so dx 10 and dy 5 put it at +3000, +1500.
	double dx = ix2 - ix1;
	double dy = iy2 - iy1;

	if ( (Math.abs(dx) < 4) && (Math.abs(dy) < 4))
			return;
	double bigs = 300.;
	ix2 = ix1 + (int) (bigs * dx);
	iy2 = iy1 + (int) (bigs * dy);
	g2d.drawLine ( ix1, iy1, ix2, iy2 );
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}


} // paintLine


public void paint ( Java2D_PaintParameter argPainterParameter )
//=====================================================================================
{
try {

	Graphics2D g2d = argPainterParameter.G2D;
	
	// The colour shows whether the cursor point would be accepted.
	if ( m_currentValid )
		g2d.setColor ( LineColorOkay );
	else
		g2d.setColor ( LineColorBad );
		
	g2d.setStroke ( LineStroke );

	//
	// Draw first segment from the origin through the current point
	if ( m_numPoints <= 0 )
	{
		// With no picks, a ray runs from the origin through the cursor.
		paintLine( argPainterParameter, 0.0, 0.0, m_currentOffset, m_currentTime, true );
		return;
	}
	
	//
	// We have at least one point
	//
	paintLine( argPainterParameter, 0.0, 0.0, m_offset[0], m_time[0], false );
	for ( int n = 1; n < m_numPoints; ++ n )
		paintLine( argPainterParameter, m_offset[n-1], m_time[n-1], m_offset[n], m_time[n], false );

	//
	// Draw last segment as extension of last picked point to the current
	paintLine( argPainterParameter, m_offset[m_numPoints-1], m_time[m_numPoints-1], m_currentOffset, m_currentTime, true );
	
	} // try
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}



} // ff

/**
 * Accepted picks are discarded after each repaint.
 */
public void handleImageJustPainted ( )
//=====================================================================================
{
try
	{
		NeedsToBePainted = false;
		m_numPoints = 0;
	}
	catch ( Exception ex )
	{
		ExceptionMonitor.add ( ex );
	}

} // ff

} // cc
