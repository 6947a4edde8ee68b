/*
 * Numeric text field for double values with an optional inclusive range. checkText parses the text
 * and colours it red with a reason when parsing fails or the value is outside the range, black
 * otherwise. getDouble gives callers a usable number and repairs the field: a bad state is
 * replaced by the caller's default, and an out-of-range value is clamped to the nearer bound with
 * the text rewritten to match. Both methods consult the range fields only while m_rangeSet is
 * true.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

public class TextFieldDouble extends TextFieldBase
{
	protected double m_min =0 ;
	protected double m_max =0 ;
	protected boolean m_rangeSet = false ;  
    
  /**
   * Only stores the bounds; the current text is not re-checked here.
   */
  protected void setRange( double min, double max )
  {
  	m_min = min ;
  	m_max = max ;
  	m_rangeSet = true ;
  }

	public double rangeMax( ) {
  	return m_max ;
  }
	public double rangeMin( ) {
  	return m_min ;
  }

  
  public boolean rangeSet( )
  {
  	return m_rangeSet ;
  }

  /**
   * Keeps m_min and m_max, so rangeMin and rangeMax still return the last bounds.
   */
  public void clearRange( )
  {
  	m_rangeSet = false ;
  }

  public TextFieldDouble( )
	{
  	// Starts the field at 0; a failure is logged rather than thrown.
  	super( DataType.Double ) ;

		try
	  {
		  setText( "0" ) ;
	  }
	  catch( Exception error )
	  {
	  	ExceptionMonitor.add( error ) ;
	  }
	}
	
	public double getDouble( double defaultValue )
	{
		try
    {
			// Reads the inherited m_ok flag without re-checking first; when false, the default
			// replaces the text and the field is marked good.
			if( !m_ok )
			{
				m_ignoreDoc = true ;
				setText( Double.toString( defaultValue ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
				return defaultValue ;
			}
			double v = Double.parseDouble( getText( ) ) ;
			if( !m_rangeSet )
				return v ;
			
			// Example with range 0 to 10: text 12.5 becomes 10.0 and 10.0 is returned; -3 becomes
			// 0.0.
			if( v < m_min )
			{
				m_ignoreDoc = true ;
				setText( Double.toString( m_min ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
	  		return m_min ;
			}
			else if( v > m_max )
			{
				m_ignoreDoc = true ;
				setText( Double.toString( m_max ) ) ;
	  		m_ok = true ;
	  		setForeground( Color.black ) ;
	  		m_ignoreDoc = false ;
	  		return m_max ;
			}
			return v ;
    }
    catch( Exception error )
    {
    	// Reached when the text fails to parse while m_ok is true; the default is returned and the
    	// text is left as it was.
    	ExceptionMonitor.add(error) ;
    	return defaultValue ;
    }
  }

	public boolean checkText( )
  {
		double v = 0 ;
		try
    {
			v = Double.parseDouble( getText( ) ) ;
    }
    catch( Exception error )
    {
    	m_badnessReason = "Failed to parse double" ;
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
