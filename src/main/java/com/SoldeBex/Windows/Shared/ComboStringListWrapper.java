/*
 * Non-editable string combo box that remembers a chosen string even before it has items, and tells
 * subscribers when the user changes the selection. setStringArray and setPreferredSelected change
 * items or selection while m_ignore is raised, so their own item events are not broadcast.
 * itemStateChanged forwards the remaining events through m_listener. m_selected is the shared
 * remembered choice: getSelectedString returns it while the box is empty, and setStringArray uses
 * it to reselect a matching item.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;

public class ComboStringListWrapper extends JComboBox<String>
                                    implements ItemListener
{
	protected String m_selected = "" ;
	/**
	 * Starts true, so nothing is broadcast until a non-empty list is loaded or a preference is
	 * applied to a populated box; loading a null or empty list leaves it true.
	 */
	protected boolean m_ignore = true ;
  protected GenericObjectListener m_listener = new GenericObjectListener( ) ;
  
  public GenericObjectListener listener( ) {
  	return m_listener ;
  }
  
	/**
	 * The given string acts as the preferred choice once items arrive.
	 */
	public ComboStringListWrapper( String selected )
	{
		try
		{
			m_selected = selected ;
			this.addItemListener( this ) ;
			this.setEditable( false ) ;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add(ex) ;
		}
	}

	public ComboStringListWrapper( )
	{
		try
		{
			this.addItemListener( this ) ;
			this.setEditable( false ) ;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add(ex) ;
		}
	}

	public String getSelectedString( ) throws Exception
	{
		try
    {
	    // With no items, the remembered string is returned instead of querying the box.
	    if( this.getItemCount( ) < 1 )
	    	return m_selected ;
	    
	    m_selected = (String)getSelectedItem( );
	    return m_selected ;
    }
    catch( Exception ex )
    {
    	ExceptionMonitor.add(ex) ;
    	throw ex ;
    }
  }

	public void setPreferredSelected( String pref )
	{
		try
		{
	    // On an empty box the preference is only stored, for setStringArray to apply later.
	    if( this.getItemCount( ) < 1 )
	    {
	    	m_selected = pref ;
	    	return ;
	    }
	    
	    m_ignore = true ;
	    
	    for( int n=0 ; n<this.getItemCount( ) ; n++ )
	    {
	    	String s = getItemAt( n );
	    	// Matching ignores case; with no match, the selection and m_selected stay as they
	    	// were.
	    	if( s.equalsIgnoreCase( pref ))
	    	{
	    		setSelectedIndex( n );
	    		// Stores pref's own casing, which may differ from the item's.
	    		m_selected = pref ;
	    		m_ignore = false ;
	    		return ;
	    	}
	    }
	    m_ignore = false ;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add(ex) ;
		}
  }
  
  public void setStringArray( ArrayList<String> list )
  {
  	try
    {
	    m_ignore = true ;
	    
	    this.removeAllItems( );
	    
	    if( list == null )
	    	return ;
	    
	    if( list.size( ) < 1 )
	    	return ;

	    int selIndex = -1 ;
	    // When several items match, the last wins: with m_selected b and items B, x, b, index 2 is
	    // chosen.
	    for( int n=0 ; n<list.size( ) ; n++ )
	    {
	    	String s = list.get( n ) ;
	    	if( s.equalsIgnoreCase( m_selected ))
	    		selIndex = n ;
	    	this.addItem( s );
	    }
	    
	    // Falls back to the first item when the remembered string is absent.
	    if( selIndex >= 0 )
	    	setSelectedIndex( selIndex );
	    else
	    	setSelectedIndex( 0 );
	    // m_selected now takes the casing of the list's item.
	    m_selected = (String)getSelectedItem( );
	    
	    m_ignore = false ;
    }
    catch( Exception ex )
    {
    	ExceptionMonitor.add(ex) ;
    }
    
  }

	@Override
  public void itemStateChanged( ItemEvent e )
  {
		try
    {
	    if( m_ignore )
	    	return ;

	    // Skips the DESELECTED event of the old item, so each change broadcasts once, with this
	    // combo as the source.
	    if( e.getStateChange( ) != ItemEvent.SELECTED )
	    	return ;

	    if( this.getItemCount( ) < 1 )
	    	return ;
					
	    System.out.println( "ComboStringListWrapper  itemStateChanged(ItemEvent e)" ) ;
	    m_selected = (String)getSelectedItem( ) ;
	    m_listener.broadcast( this, null );
    }
    catch( Exception ex )
    {
    	ExceptionMonitor.add(ex) ;
    }
	  
  }

}
