/*
 * Validates a DelayCorrection parameter set and derives polygon flags from it. The constructor
 * rejects parameters whose valid flag is false or whose mode is not 0. Inside and outside are set
 * only when the session settings are active and the polygon usage matches. When the input and
 * output unit names are equal ignoring case, velocity column 0 is passed to
 * LoopControl.applyVelocity. Every failure is reported to ExceptionMonitor and rethrown.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeSetup 
{
  protected DelayCorrection params;
  protected DelayTimeCalc workspace = new DelayTimeCalc();
  /**
   * Both flags are false when session settings are inactive, and at most one is true because
   * polygonUsage can equal only one of the two values.
   */
  protected boolean inside;
  protected boolean outside;
  
  public DelayTimeSetup(DelayCorrection delayCorrectionParameters) throws Exception
  {
    try
    {
      RefractionSession refraction = RefractionSession.getInstance();
      
      //
      // Save the parameters structure.
      //
      
      try
      {
        params = delayCorrectionParameters;
        if ( !params.valid )
        {
          // Validity is checked before mode, so an invalid set reports messages[1] even if its
          // mode is also wrong.
          throw new Exception( messages[1] );
        }
      }
      catch ( Exception exception0 )
      {
        throw exception0;
      }
      
       //
       // Only mode 0 is supported.
       //
       
       try
       { 
         if ( params.mode != 0 )
         {        
           throw new Exception( messages[0] );
         }
       }
       catch ( Exception exception1 )
       {
         throw exception1;
       }
       
      //
      // Save the type of polygon usage.
      //

      try
      {
         inside = refraction.getSettings().isActive() && ( delayCorrectionParameters.polygonUsage == PolygonUsage.Inside );
         outside = refraction.getSettings().isActive() && ( delayCorrectionParameters.polygonUsage == PolygonUsage.Outside );
      }
      catch ( Exception exception5 )
      {
        throw exception5;
      }
       
       //
       // When both unit names match, pass the velocity column on.
       //
      
      try
      {
        // A null inputUnits raises NullPointerException here, which is reported and rethrown like
        // any other failure.
        if ( params.inputUnits.equalsIgnoreCase( params.outputUnits ) )
        {
          LoopControl.applyVelocity( Pecos.getColNameVel(0), params.polygon, delayCorrectionParameters.polygonUsage );
        }
      }
      catch ( Exception exception6 )
      {
        throw exception6;
      }
    } // try
    catch ( Exception exception7 )
    {
      ExceptionMonitor.add(exception7);
      throw exception7;
    }

  } // DelayTimeSetup
  
  
  private static final String[] messages;
    
  /**
   * Runs when the class is initialised, before any constructor call, so messages is ready for the
   * checks above even though it is declared later.
   */
  static
  {
    String[] strings = new String[2];
    int count = 0;
    String packed = "";
    char segmentLength = '\u0018';
    int position = -1;
    // The packed text holds length-prefixed segments, each decoded with the same key.
    while ( true )
    {
      position++;
      // Each segment is decoded with key 94, and the first segment is 24 characters long.
      strings[ count++ ] = decode( packed.substring( position, position + segmentLength ), 94 );
      if ( ( position += segmentLength ) >= packed.length() )
      {
        break;
      }
      segmentLength = packed.charAt( position );
    }
    messages = strings;
  }
    
  private static String decode( String cipherText, int key )
  {
    char[] chars = cipherText.toCharArray();
    for ( int idx = 0; idx < chars.length; idx++ )
    {
      chars[ idx ] ^= ( key ^ ( idx % 7 == 0 ?   4 :
                                idx % 7 == 1 ?  97 :
                                idx % 7 == 2 ? 108 :
                                idx % 7 == 3 ?  73 : 
                                idx % 7 == 4 ?  65 : 
                                idx % 7 == 5 ?  88 : 96 ) );
    }
    
    return ( new String( chars ) ).intern();
  }
  
} // DelayTimeSetup
