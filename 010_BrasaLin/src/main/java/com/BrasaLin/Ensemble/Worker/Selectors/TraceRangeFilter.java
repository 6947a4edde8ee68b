package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TraceRangeFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null ;
	
	// user editor
	
	protected LinearLayoutWidget layout ;
	
	protected JCheckBox firstCheckBox ;
	protected JCheckBox secondCheckBox ;
	protected JCheckBox thirdCheckBox ;
	
	// decoded string table
	
	private static final String[] TEXTS ;
	
	static
	{
		String[] texts = new String[20] ;
		
		int count = decodeTexts( "" , '\u000f' , 93 , texts , 0 ) ;
		
		decodeTexts( "" , '\b' , 87 , texts , count ) ;
		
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
					case 0 : mask = 11 ; break ;
					case 1 : mask = 44 ; break ;
					case 2 : mask = 65 ; break ;
					case 3 : mask = 36 ; break ;
					case 4 : mask = 80 ; break ;
					case 5 : mask = 10 ; break ;
					default : mask = 65 ; break ;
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
	
	public TraceRangeFilter()
	{
		try
		{
			displayName = TEXTS[7] ;
			category = TEXTS[5] ;
			description = TEXTS[0] ;
			
			toggleable = false ;
		}
		catch( Exception e )
		{
			ExceptionMonitor.add(e) ;	
		}
	}
	
	@Override
	public String uniqueID()
	{
		return TEXTS[9] ;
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
			parameters.bool_put( TEXTS[4] , firstCheckBox.isSelected() ) ;
			parameters.bool_put( TEXTS[3] , secondCheckBox.isSelected() ) ;
			parameters.bool_put( TEXTS[1] , thirdCheckBox.isSelected() ) ;
			
			if( fire_change )
				broadcast( this , TEXTS[17] ) ;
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
				
				firstCheckBox = new JCheckBox( TEXTS[10] ) ;
				secondCheckBox = new JCheckBox( TEXTS[15] ) ;
				thirdCheckBox = new JCheckBox( TEXTS[11] ) ;
				firstCheckBox.setSelected( parameters.bool_get( TEXTS[4] , false ) ) ;
				secondCheckBox.setSelected( parameters.bool_get( TEXTS[3] , false ) ) ;
				thirdCheckBox.setSelected( parameters.bool_get( TEXTS[1] , false ) ) ;
				
				firstCheckBox.addActionListener( this ) ;
				secondCheckBox.addActionListener( this ) ;					
				thirdCheckBox.addActionListener( this ) ;

				layout.addComponent( firstCheckBox , 0 ) ;
				layout.addComponent( secondCheckBox , 0 ) ;
				layout.addComponent( thirdCheckBox , 0 ) ;
				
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
			
			boolean with_first = parameters.bool_get( TEXTS[19] , false ) ;
			boolean with_second = parameters.bool_get( TEXTS[8] , false ) ;
			boolean with_third = parameters.bool_get( TEXTS[2] , false ) ;
			
			CurvePaintable curve = RefractionModel.instance().curve() ;
			
			if( curve == null )
				return ;
			
			EnsembleHeaderDictionary dict = ensemble.dictionary() ;
			
			int sx_index = dict.getEntryIndex( TEXTS[19] , TEXTS[13] ) ;
			int sy_index = ensemble.dictionary().getEntryIndex( TEXTS[19] , TEXTS[18] ) ;
			
			int rx_index = ensemble.dictionary().getEntryIndex( TEXTS[8] , TEXTS[12] ) ;
			int ry_index = ensemble.dictionary().getEntryIndex( TEXTS[8] , TEXTS[6] ) ;
			
			for( int t=ensemble.traceCount()-1 ; t>=0 ; t-- )
			{
				double sx = ensemble.trace( t ).header().getDouble( sx_index ) ;
				double sy = ensemble.trace( t ).header().getDouble( sy_index ) ;
				double rx = ensemble.trace( t ).header().getDouble( rx_index ) ;
				double ry = ensemble.trace( t ).header().getDouble( ry_index ) ;
				
				double mx = 0.5 * ( sx + rx ) ;
				double my = 0.5 * ( sy + ry ) ;
				
				boolean sOk = curve.contains( sx , sy ) ;
				boolean rOk = curve.contains( rx , ry ) ;
				boolean mOk = curve.contains( mx , my ) ;
				
				if( !process )
					break ;
				
				boolean ok = true ;
				
				if( with_first )
					ok = ok && sOk ;
				
				if( with_second )
					ok = ok && rOk ;
				
				if( with_third )
					ok = ok && mOk ;
				
				if( !ok )
				{
					ensemble.removeTrace( t ) ;
				}
			}
		}
		catch( Exception err )
		{
			ExceptionMonitor.add(err) ;
			
			workSucceeded = false ;
			
			workError = err.getMessage() ;
		}

		if( RefractionModel.state() != 0 )
		{
			ProcessingGate.setOpen( !process ) ;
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
			return TEXTS[14] ;
		
		return TEXTS[16] ;
	}	
	
	@Override
	public Ensemble output( int i ) throws Exception 
	{		
		if( i == 0 )
			return ensemble ;
		
		return null ;		
	}
}
