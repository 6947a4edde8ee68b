package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceDecimator extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null ;
	
	// user editor
	
	protected LinearLayoutWidget layout ;
	
	protected JTextField valueField ;
	
	// decoded string table
	
	private static final String[] TEXTS ;
	
	static
	{
		String[] texts = new String[10] ;
		
		int count = decodeTexts( "" , '\u0007' , 111 , texts , 0 ) ;
		
		decodeTexts( "" , '\u000f' , 22 , texts , count ) ;
		
		TEXTS = texts ;
	}
	
	// every chunk after the first one is preceded by its length character
	
	private static int decodeTexts( String data , int length , int seed , String[] texts , int count )
	{
		int pos = 0 ;
		
		while( true )
		{
			char[] chars = data.substring( pos , pos + length ).toCharArray() ;
			
			for( int k=0 ; k<chars.length ; k++ )
			{
				int mask ;
				
				switch( k % 7 )
				{
					case 0 : mask = 115 ; break ;
					case 1 : mask = 92 ; break ;
					case 2 : mask = 100 ; break ;
					case 3 : mask = 104 ; break ;
					case 4 : mask = 87 ; break ;
					case 5 : mask = 27 ; break ;
					default : mask = 117 ; break ;
				}
				
				chars[k] = (char)( chars[k] ^ ( seed ^ mask ) ) ;
			}
			
			texts[count++] = new String( chars ).intern() ;
			
			pos += length ;
			
			if( pos >= data.length() )
				return count ;
			
			length = data.charAt( pos ) ;
			
			pos++ ;
		}
	}
	
	@Override
	public String uniqueID()
	{
		return TEXTS[6] ;
	}
	
	public TraceDecimator()
	{
		try
		{
			displayName = TEXTS[4] ;
			category = TEXTS[7] ;
			description = TEXTS[8] ;
			
			toggleable = false ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	// IParameterWidgetListener implementation
	// part 1 : gathering parameters from the widget
	
	public void handleParameterWidgetChanged( Object source ) 
	{
		try
		{
			applyParameters( true ) ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	protected void applyParameters( boolean fire_change )
	{
		try
		{
			parameters.int_put( TEXTS[5] , Tools_Widget.extractInteger( valueField , 1 , 1 , 100 ) ) ;
			
			if( fire_change )
				broadcast( this , TEXTS[9] ) ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	public void handleGenericObjectListener(Object src, Object obj) 
	{

		
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) 
	{
		try
		{
			applyParameters( true ) ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
		
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try
		{
			applyParameters( true ) ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if( layout == null )
				return ;
			
			applyParameters( false ) ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true ;
	}
	
	// editorWidget : returns an editor widget
	// the editorWidget function creates the editor once and for all
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if( layout == null )
			{
				// must create the component
				
				layout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical , 0 , null ) ;
				
				// edit parameters
				
				{
					String value = parameters.string_get( TEXTS[2] , TEXTS[3] ) ;
					
					valueField = new JTextField( value ) ;
					
					valueField.addActionListener( this ) ;
					
					GridLayoutWidget dialogLayout = layout.createGridLayoutWidget( 3 , 0 ) ;
					
					dialogLayout.addSimple( 0 , new JLabel( TEXTS[5] ) , valueField ) ;										
				}				
				
				// add final stretch
			
				layout.addStretch( 10 ) ;
				
				Tools_FontChanger.changeSizeOfFont( layout , -2 , null , true ) ;
			}
			
			return layout ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
			throw e ;
		}
	}
	
	public void reloadEditorWidgetFromParams() 
	{
		
	}
	
	// the worker
	
	protected void work( Ensemble input ) throws Exception
	{
		boolean process = ProcessingGate.isOpen() ;
		
		try
		{
			ensemble = input ;
			
			int step = parameters.int_get( TEXTS[5] , 10 ) ;
			
			for( int t=ensemble.traceCount()-1 ; t>=0 && process ; t-- )
			{
				boolean remove = (( (t) % step ) != 0 ) ;
				
				if( remove )
					ensemble.removeTrace( t ) ;
				
			}
		}
		catch( Exception err )
		{
			ExceptionMonitor.add(err) ;
			
			workSucceeded = false ;
			
			workError = err.getMessage() ;
		}
	}
	
	// output functions
	
	public int outputCount() 
	{
		return 1 ;
	}
	
	public boolean outputValid( int i ) throws Exception 
	{
		if( i != 0 )
			return false ;
		
		return ensemble != null ;	
	}
	
	public String outputName( int i ) throws Exception 
	{
		if( i == 0 )
			return TEXTS[0] ;
		
		return TEXTS[1] ;
	}	
	
	@Override
	public Ensemble output( int i ) throws Exception 
	{		
		if( i == 0 )
			return ensemble ;
		
		return null ;		
	}
}
