/*
 * Panel that places child components on a GridBagLayout grid addressed by row and column. Every
 * helper ends in the seven-argument addComponent, which builds constraints that fill the cell,
 * clamp weights and spans, and apply the same inset on all sides. The create methods build a
 * label, text field or button, place it and return it so the caller keeps a reference. The
 * addSimple overloads fill one row left to right from column 0. Create and addComponent methods
 * log and rethrow failures, while addSimple only logs them.
 */
package com.SoldeBex.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GridLayoutWidget extends JPanel
{
	/**
	 * Gap in pixels applied to every side of each cell; the constructors clamp negative values to
	 * 0.
	 */
	protected int m_insets = 2 ;
	/**
	 * The same instance is installed on the panel and given each child's constraints, so both must
	 * stay this one object.
	 */
	protected GridBagLayout m_layout = new GridBagLayout( ) ;
	
	public GridLayoutWidget( int insets, String borderLabel )
	{
		try
    {
			m_insets = Math.max( 0, insets ) ;
			// A null label gives a raised bevel border instead of a titled one.
			if( borderLabel != null )
				this.setBorder( BorderFactory.createTitledBorder( borderLabel ));
			else
			  this.setBorder( BorderFactory.createRaisedBevelBorder( )) ;
			setLayout( m_layout ) ;
    }
    catch( Exception ex )
    {
    	ExceptionMonitor.add( ex ) ;
    }
	}
	
	/**
	 * Leaves the panel's default border in place.
	 */
	public GridLayoutWidget( int insets )
	{
		try
    {
			m_insets = Math.max( 0, insets ) ;
			setLayout( m_layout ) ;
    }
    catch( Exception ex )
    {
    	ExceptionMonitor.add( ex ) ;
    }
		
	}
	
  public JLabel createLabel( String lbl, int row, int col ) throws Exception
  {
	  try
    {
	    // Failures are logged at each level they pass through, so one error here reaches
	    // ExceptionMonitor three times: in addComponent, in the seven-argument createLabel and
	    // here.
	    return createLabel( lbl, row, col, 0.0, 0.0, 1, 1 );
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    	throw ex ;
    }
  }

  
  public JLabel		createLabel( String lbl, int row, int col, 
  		                           double rowWeight, double colWeight, int rowSpan, int colSpan )
			           		throws Exception
    {
    try
    {
      JLabel  w = new JLabel( lbl ) ;
      addComponent( w, row, col, rowWeight, colWeight, rowSpan, colSpan ) ;
      return w ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  }
  
  public JLabel		createLabel(	String lbl, int row, int col, int sizeChange, int position )
  							throws Exception
    {
    try
    {
      // position is passed to JLabel as its horizontal alignment, such as a SwingConstants value.
      JLabel w = new JLabel( lbl, position ) ;
      addComponent( w, row, col, 0.0, 0.0, 1, 1 ) ;
      return w ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  }
  
  public JTextField createTextField( String lbl, int row, int col, 
  		                               double rowWeight, double colWeight, int rowSpan, int colSpan )
		   		throws Exception
    {
    try
    {
      // lbl becomes the field's initial text, not a caption.
      JTextField w = new JTextField( lbl ) ;
      addComponent( w, row, col, rowWeight, colWeight, rowSpan, colSpan ) ;
      return w ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  } 

  
  public JButton		createButton( String lbl, ActionListener listener,
  			                            int row, int col ) throws Exception
    {
    try
    {
      JButton w = new JButton( lbl ) ;
      // A null listener is allowed; the button is then added without one.
      if( listener != null )
      	w.addActionListener( listener ) ;
      // Placed with zero weights and a single cell.
      addComponent( w, row, col ) ;
      return w ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  }

  public void addComponent( Component child, int row, int col )
					throws Exception
  {
	  try
    {
			addComponent( child, row, col, 0.0, 0.0, 1, 1 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    	throw ex ;
    }
  }

  public void addSimple( int row, Component c1, Component c2 )
  {
  	try
    {
      // Column 0 weighs 0 and column 1 weighs 9, so extra width goes to c2; GridBagLayout takes
      // each column's weight as the largest among its components, so another row can change this.
      addComponent( c1, row, 0, 0.0, 0.0 ) ;
      addComponent( c2, row, 1, 0.0, 9.0 ) ;
    }
    catch( Exception ex )
    {
      // The failure is only logged, and components after the failing one are not added.
      ExceptionMonitor.add( ex ) ;
    }
  }
  
  public void addSimple( int row, Component c1, Component c2, Component c3 )
  {
  	try
    {
      addComponent( c1, row, 0, 0.0, 0.0 ) ;
      // c2 and c3 both weigh 9, so they split extra width evenly while c1 keeps its preferred
      // width.
      addComponent( c2, row, 1, 0.0, 9.0 ) ;
      addComponent( c3, row, 2, 0.0, 9.0 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }
  
  public void addSimple( int row, Component c1, Component c2, Component c3,
  												int stretch1, int stretch2, int stretch3 )
  {
  	try
    {
      // Each stretch becomes its column's weight: for 1, 2 and 1, an extra 100 pixels splits 25,
      // 50 and 25 if no other row sets larger weights there. Negative stretches become 0 in
      // addComponent.
      addComponent( c1, row, 0, 0.0, stretch1 ) ;
      addComponent( c2, row, 1, 0.0, stretch2 ) ;
      addComponent( c3, row, 2, 0.0, stretch3 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }
  
  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4 )
  {
  	try
    {
      // Unlike the two- and three-component forms, the first column also weighs 9, so all four
      // share extra width equally.
      addComponent( c1, row, 0, 0.0, 9.0 ) ;
      addComponent( c2, row, 1, 0.0, 9.0 ) ;
      addComponent( c3, row, 2, 0.0, 9.0 ) ;
      addComponent( c4, row, 3, 0.0, 9.0 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }
  
  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4, Component c5 )
  {
  	try
    {
      // All five columns weigh 9 and share extra width equally.
      addComponent( c1, row, 0, 0.0, 9.0 ) ;
      addComponent( c2, row, 1, 0.0, 9.0 ) ;
      addComponent( c3, row, 2, 0.0, 9.0 ) ;
      addComponent( c4, row, 3, 0.0, 9.0 ) ;
      addComponent( c5, row, 4, 0.0, 9.0 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }
  
  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4,
  												int stretch1, int stretch2, int stretch3, int stretch4 )
  {
  	try
    {
      // Stretches act as column weights, as in the three-column form.
      addComponent( c1, row, 0, 0.0, stretch1 ) ;
      addComponent( c2, row, 1, 0.0, stretch2 ) ;
      addComponent( c3, row, 2, 0.0, stretch3 ) ;
      addComponent( c4, row, 3, 0.0, stretch4 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }

  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4, Component c5,
  											 int stretch1, int stretch2, int stretch3, int stretch4, int stretch5 )
  {
  	try
    {
      // Same rule with five columns; a stretch of 0 keeps that column at its preferred width.
      addComponent( c1, row, 0, 0.0, stretch1 ) ;
      addComponent( c2, row, 1, 0.0, stretch2 ) ;
      addComponent( c3, row, 2, 0.0, stretch3 ) ;
      addComponent( c4, row, 3, 0.0, stretch4 ) ;
      addComponent( c5, row, 4, 0.0, stretch5 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }

  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4, Component c5, Component c6 )
  {
  	try
    {
      // All six columns weigh 9 and share extra width equally.
      addComponent( c1, row, 0, 0.0, 9.0 ) ;
      addComponent( c2, row, 1, 0.0, 9.0 ) ;
      addComponent( c3, row, 2, 0.0, 9.0 ) ;
      addComponent( c4, row, 3, 0.0, 9.0 ) ;
      addComponent( c5, row, 4, 0.0, 9.0 ) ;
      addComponent( c6, row, 5, 0.0, 9.0 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }

  public void addSimple( int row, Component c1, Component c2, Component c3, Component c4, Component c5, Component c6,
													int stretch1, int stretch2, int stretch3, int stretch4, int stretch5, int stretch6 )
  {
  	try
    {
      // Stretches act as column weights; row weight stays 0 as in every addSimple form, so rows
      // keep their preferred height.
      addComponent( c1, row, 0, 0.0, stretch1 ) ;
      addComponent( c2, row, 1, 0.0, stretch2 ) ;
      addComponent( c3, row, 2, 0.0, stretch3 ) ;
      addComponent( c4, row, 3, 0.0, stretch4 ) ;
      addComponent( c5, row, 4, 0.0, stretch5 ) ;
      addComponent( c6, row, 5, 0.0, stretch6 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
    }
  }

	public void addComponent( Component child, int row, int col,
	                         double rowWeight, double colWeight )
	          		throws Exception
  {
	  try
    {
			// Occupies a single cell.
			addComponent( child, row, col, rowWeight, colWeight, 1, 1 ) ;
    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  }
	
	public void addComponent( Component child, int row, int col,
	                         double rowWeight, double colWeight,
	                         int rowSpan, int colSpan )
	          		throws Exception
  {
	  try
    {
	    GridBagConstraints gbcon = new GridBagConstraints( ) ;
  
      gbcon.gridx = col ;
      gbcon.gridy = row ;
      // Negative weights count as 0, and spans below 1 as one cell, so a colSpan of 0 takes one
      // column.
      gbcon.weightx = Math.max( colWeight, 0.0 ) ;
      gbcon.weighty = Math.max( rowWeight, 0.0 ) ;
      gbcon.anchor = GridBagConstraints.CENTER ;
      // BOTH stretches the child over its whole cell area, including any span.
      gbcon.fill = GridBagConstraints.BOTH ;
      gbcon.gridheight = Math.max( rowSpan, 1 ) ;
      gbcon.gridwidth = Math.max( colSpan, 1 ) ;
      
      // Clamped again because the protected field can be changed after construction.
      int inset = Math.max( m_insets, 0 ) ;
      gbcon.insets = new Insets( inset, inset, inset, inset ) ;
      
      // Constraints are registered before add, which then places the child by them; GridBagLayout
      // keeps its own copy, so gbcon is not shared between children.
      m_layout.setConstraints( child, gbcon ) ;  
      add( child ) ;

    }
    catch( Exception ex )
    {
      ExceptionMonitor.add( ex ) ;
      throw ex ;
    }
  }

}
