/*
 * Integer counterpart of the double field. checkText validates the text against an optional
 * inclusive range and sets the colour and reason. getInt returns a usable int, substituting the
 * caller's default for bad text or clamping to the nearer bound and rewriting the text. Here
 * setRange is public and re-checks the current text at once, and getInt runs checkText before
 * reading m_ok.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

public class TextFieldInt extends TextFieldBase
{
	protected int m_min =0 ;
	protected int m_max =0 ;
	protected boolean m_rangeSet = false ;  
    
  public void setRange( int min, int max )
  {
  	m_min = min ;
  	m_max = max ;
  	m_rangeSet = true ;
  	checkText( );
  }

	public int rangeMax( ) {
  	return m_max ;
  }
	public int rangeMin( ) {
  	return m_min ;
  }

  
  public boolean rangeSet( )
  {
  	return m_rangeSet ;
  }

  /**
   * Bounds are kept, so rangeMin and rangeMax still report them.
   */
  public void clearRange( )
  {
  	m_rangeSet = false ;
  }

  public TextFieldInt( )
	{
  	super( DataType.Int ) ;

		try
	  {
		  setText( "0" ) ;
	  }
	  catch( Exception error )
	  {
	  	ExceptionMonitor.add( error ) ;
	  }
	}
	
	public int getInt( int defaultValue )
	{
		try
    {
			// Re-evaluates the text first, so the colour and reason are current when m_ok is read.
			checkText( ) ;
			if( !m_ok )
			{
				m_ignoreDoc = true ;
				setText( Integer.toString( defaultValue ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
	  		return defaultValue ;
			}
			int v = Integer.parseInt( getText( ) ) ;
			if( !m_rangeSet )
				return v ;
			
			// Example with range 1 to 5: text 9 becomes 5 and 5 is returned; text 0 becomes 1.
			if( v < m_min )
			{
				m_ignoreDoc = true ;
				setText( Integer.toString( m_min ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
	  		return m_min ;
			}
			else if( v > m_max )
			{
				m_ignoreDoc = true ;
				setText( Integer.toString( m_max ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
	  		return m_max ;
			}
			return v ;
    }
    catch( Exception error )
    {
    	// Any failure is logged and the default returned, leaving the text unchanged.
    	ExceptionMonitor.add( error ) ;
    	return defaultValue ;
    }
  }

	public boolean checkText( )
  {
		int v = 0 ;
		try
    {
			// Text such as 3.5, or a number past the int range, fails here and turns the field
			// red.
			v = Integer.parseInt( getText( ) ) ;
    }
    catch( Exception error )
    {
    	m_badnessReason = "Failed to parse integer" ;
    	setForeground( Color.red ) ;
	    return false ;
    }

		if( !m_rangeSet )
		{
    	setForeground( Color.black ) ;
	    return true ;
		}
		
		if( v < m_min || v > m_max )
		{
    	setForeground( Color.red ) ;
    	m_badnessReason = "Outside of range" ;
	    return false ;
		}
  	setForeground( Color.black ) ;
	  return true ;
  }
}
