package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleBuilder;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

 														  public class PickerWorker3 extends EnsembleWorker_Base          implements         IParameterWidgetListener,      ActionListener, ItemListener
 {

	protected Ensemble 				ensemble  			= null; 
	protected float[]				values 				= null;

	protected LinearLayoutWidget 	layout;						
	protected SliderWidget          slider;
	protected JTextField 			firstField, secondField, thirdField;
	protected JButton 				actionButton;
	
	protected String				typeName			= strings[19];

	@Override
	public  String  uniqueID()
		{ 
		return strings[14]; 
		}

	public  	  void  	   handleParameterWidgetChanged( Object p1 ) 
		{
		try
		{
		storeParameters  (true);
		}
		catch( Exception e )                         
		{
		ExceptionMonitor.add( e );                                 
		}
		}

	@Override
	public  	  void                    getParametersFromWidget()                           
		{
		try 
		{
		if (layout == null)
			return;

		storeParameters(false);
		} catch( Exception e ) {ExceptionMonitor.add( e );}
		}

	@Override
	public boolean 						hasEditorWidget()                                
		{ 
		return true; 
		}

	@Override
	public  JComponent  	editorWidget()
		throws	Exception
		{
		try
		{
		if (layout == null)
			{
			RefractionContext.getInstance().init();
			
			layout  = 	new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);
			
			GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
			
			firstField = new JTextField("");
			secondField = new JTextField(strings[12]);
			thirdField = new JTextField(strings[10]);
			
			int i = 0;
			grid.addSimple(i++, new JLabel(strings[3]), firstField );
			grid.addSimple(i++, new JLabel(strings[9]), secondField );
			grid.addSimple(i++, new JLabel(strings[13]), thirdField );
			
			
			
			firstField.setText(params.string_get( strings[22], ""));
			secondField.setText(params.string_get( strings[1], strings[15]));
			thirdField.setText(params.string_get( strings[13], strings[10]));
			
			firstField.addActionListener(this);
			secondField.addActionListener(this);
			
			layout.createGapLabel( 20 );

			actionButton = layout.createButton(strings[23], this, 0);
			
			layout.addStretch( 10 );
	
			//	all text in this tree should be smallish
			Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);
			}									        	   	      	
		} catch( Exception e ) {ExceptionMonitor.add( e ); throw e;}

		return layout;
		}
	
	protected void storeParameters(final boolean broadCast)
		{
		try
		{
		if (layout == null)
			return;
		
		params.double_put( strings[16], Tools_Widget.extractDouble( firstField, 0d,  0d, 5000d));
		params.double_put( strings[5], Tools_Widget.extractDouble( secondField,  0d,  0d, 5000d));
		params.string_put( strings[2], thirdField.getText());

		if (broadCast)
			broadcast( this, strings[0]);
		} catch( Exception e ) {ExceptionMonitor.add( e );}
		}

	@Override
	public void itemStateChanged(ItemEvent p0) 
		{
		try
		{
		storeParameters(true);		
		} catch( Exception e ) {ExceptionMonitor.add( e );}
		}

	@Override
	public void actionPerformed(ActionEvent e) 
		{
		try
		{
		if (actionButton == e.getSource())
			broadcast( this, strings[8] );
		else
			storeParameters(true);
		} catch( Exception ex ) {ExceptionMonitor.add( ex );}			
		}


	@Override
		public  String  getColumnName()
		{
		try
		{
		return params.string_get( strings[13], strings[10]);
		} catch( Exception e ) {ExceptionMonitor.add( e ); return strings[10];}
		}
	
	protected void		     work( Ensemble ensemble )                   
		throws Exception
		{
		try
			{
			RefractionContext.getInstance().init();
			
			this.ensemble = ensemble;

			
			final double a =  params.double_get( strings[22],   0d);  // 0d for default value
			final double b =  params.double_get( strings[1],  50d);  // 50d for default value
			final String  start = params.string_get( strings[13], strings[20]);
			
			if (start.length() < 2)
				{
				success = false;
				errorMessage = strings[18];
				return;
				}
			
			if ( Tools_Strings.isAlphaNumeric( start, true, false) == false)
				{
				success = false;
				errorMessage = strings[21];
				return;
				}
			
			EnsembleBuilder.build(ensemble, start, (float) a, (float) b);
	
			} catch( Exception e ) {ExceptionMonitor.add( e ); success = false; errorMessage = e.getMessage();}
		}

	public int outputCount()
		{
		return 1;
		}
	
	public   boolean  outputValid( int index )                 
		throws Exception
		{
		try
			{
			if (index == 0)
				return ensemble != null;
			else
				return false;
			}
		catch( Exception e ) {throw unwrapException( unwrapException( e ) );}      
		}
 	
	public String 	 outputName( int index )           
		throws Exception
		{
		try
			{
			if ( index == 0 ) return strings[6];
			else              return strings[11];
			}
		catch( Exception e ) {throw unwrapException( e );}
		}
	
	@Override
	public  Ensemble  output( int index )                      
		throws Exception
		{
		try
			{
			if ( index == 0 )	return ensemble;
			else
				return null;
			}
		catch( Exception e ) {throw unwrapException( e );}
		}

	public  void  reloadEditorWidgetFromParams()
		{
		}

	private static Exception unwrapException( Exception e )
		{
		return e;
		}
	   



		private static final String [] strings;

  // decodes the string table, stored as two encoded parts with different keys
  static
  {
    String [] decoded = new String [24];
    int count = 0;
    String data = "";
    int length = ""
            .length();
    char chunkLength = '\b';
    int pos = -1;
    int key = 116;
    boolean lastPart = false;
    while (true)
    {
      pos++;
      char [] chars = data.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 7)
        {
          case 0:
            mask = 103; break;
          case 1:
            mask = 8; break;
          case 2:
            mask = 103; break;
          case 3:
            mask = 11; break;
          case 4:
            mask = 76; break;
          case 5:
            mask = 15; break;
          default:
            mask = 2; break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < length)
      {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (lastPart)
        break;
      lastPart = true;
      data = "";
      length = ""
              .length();
      chunkLength = '\u0007';
      pos = -1;
      key = 40;
    }
    strings = decoded;
  }
 


  public PickerWorker3()
   {
   try
     {
     title = strings[7];
     category = strings[4];
     description = strings[17];

     active = true;

     }
   catch( Exception e )
     {
     ExceptionMonitor.add( e );
     }
   }
  }
