/*
 * Scales each trace of an ensemble by a gain computed from a trailing moving sum of absolute
 * amplitudes divided by the running total of all absolute amplitudes so far. That ratio is raised
 * to an integer exponent and floored at 0.2. The editor offers a window-length slider and an
 * exponent text field, and applyParameters copies both into the parameter tree; the two listener
 * callbacks route through it with broadcasting, getParametersFromWidget without. work rewrites
 * each trace in place using two reused buffers, and the single output is the ensemble passed to
 * the last call. A halt flag read from RmsWorker at the start of work can stop all trace
 * processing.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnvelopeNormalizationWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener
{
   public
   EnvelopeNormalizationWorker()
   {
      try {
         friendlyName           = STRINGS[4];
         friendlyTypeName       = STRINGS[9];
         uniqueID               = STRINGS[7];
         // The constructor writes no parameter defaults here, so the getters' fallback values
         // apply until the editor stores something.
         neverLogProcessingTime = true;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   @Override
   public String
   uniqueID()
   {
      return STRINGS[3];
   }
   
   protected Ensemble
   sourceEnsemble = null;
   
   /**
    * Holds a copy of the current trace that is scaled and then written back; it is reallocated
    * only when the trace length changes.
    */
   protected float[]
   workBuffer = null;
   
   /**
    * Holds the absolute values that feed both moving sums; it is kept the same length as
    * workBuffer.
    */
   protected float[]
   scratchBuffer = null;
   
   /////////////////////////////
   //
   // interface IParameterWidgetListener
   
   public void
   handleParameterWidgetChanged(Object source)
   {
      try {
         // Slider changes are stored and broadcast immediately.
         applyParameters( true );
      } catch (Exception e) {
         ExceptionMonitor.add( e );
      }
   }
   
   // interface ActionListener
      
   @Override
   public void
   actionPerformed(ActionEvent event)
   {
      try {
        // Only an Enter action from the exponent field is handled; actions from any other source
        // are ignored.
        if ( event.getSource() == orderField ) {
           applyParameters( true );
        }
      } catch (Exception e) {
         ExceptionMonitor.add( e );
      }
   }
   
   protected void
   applyParameters( boolean broadcastChange )
   {
      try {
         if ( editorLayout == null )
         {
            return;
         }
         
         // exponent
         int exponentVal = Tools_Widget.extractInteger( orderField, 2, 1, 20 );

         try {
            parameterTree.int_put(    STRINGS[1], exponentVal );
            
            parameterTree.double_put( STRINGS[12], 
                          windowSlider.getDoubleValue()   );
            
            // getParametersFromWidget passes false, so polling the editor stores values without
            // notifying listeners.
            if ( broadcastChange )
            {
               broadcast( this, STRINGS[11] );
            }
         } catch (Exception e) {
            throw e;
         }
      } catch (Exception e) {
        ExceptionMonitor.add( e );
      }
   }
   
   //////////////// EnsembleWorker ////////////
   //
   @Override
   public boolean
   hasEditorWidget()
   {
      return true;   
   }
   
   // EnsembleWorker interface
   protected LinearLayoutWidget editorLayout;
   protected SliderWidget windowSlider;                  // slider for just window length
   protected JTextField orderField;                      // default 2; exponent applied to the envelope ratio
   
   @Override
   public
   JComponent
   editorWidget()
   throws Exception
   {
      try {
         // Widgets are built once and cached; the fields stay null until the first call.
         if ( editorLayout == null )
         {
            // hier wird das Layout kreiert, das Aussehen und Anordnung der Widgets in einem GUI
            //
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 
                                                  0, 
                                                  null );
            
            // The slider opens at the stored window length, with a range of 1 to 500.
            double doubleValue = parameterTree.double_get( STRINGS[12], 50.0 );
            
            windowSlider = new SliderWidget( this,             // IParameterWidgetListener
                                             null,             // checkBox
                                             STRINGS[10],
                                             0,
                                             doubleValue,      // initial
                                             1.0,              // minimum
                                             500.0             // maximum
                                             );
            windowSlider.setRangeLocked( false );
            
            Tools_FontChanger.changeSizeOfFont( windowSlider, -1, null, true );
            
            editorLayout.addComponent( windowSlider, 0 );

            GridLayoutWidget gridWidget = editorLayout.createGridLayoutWidget( 3, 0 );
            
            int order;
            
            // exponent
            //
            try {
               order = parameterTree.int_get( STRINGS[1], 2 );
            } catch ( Exception e ) {
               throw e;
            }
            
            // The field shows the stored exponent, and its value is stored only when Enter is
            // pressed in it.
            orderField = new JTextField("" + Integer.toString(order) );
            orderField.addActionListener(this);
            
            gridWidget.addSimple( 1, new JLabel(STRINGS[8]), orderField );
            
            editorLayout.addStretch( 10 );
         }
         
         return editorLayout;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }
   
   
   @Override
   public void
   getParametersFromWidget()
   {
      try {
         if ( editorLayout == null )
         {
            return;
         }
         applyParameters( false );
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   public void
   reloadEditorWidgetFromParams()
   {
   }
   
   
   /////////////////////////////
   //
   // EnsembleWorker_Base
      
   protected void
   work(Ensemble ensemble)
   throws Exception
   {
      // The halt flag is read once; if it is set, the loop exits before the first trace, yet
      // sourceEnsemble is still replaced.
      boolean halted = RmsWorker.isHalted();
      
      try {  
         sourceEnsemble = ensemble;
         
         int exp = parameterTree.int_get( STRINGS[2], 2 );
         
         double windowLength = parameterTree.double_get( STRINGS[0], 50.0 );
         
         // loop over traces in ensemble
         //
         outerloop: for (int i=0; i<ensemble.traceCount(); i++)
         {
            EnsembleTrace trace = ensemble.trace(i);
            
            if ( halted ) break outerloop;
            
            if ( trace.hasData() )
            {
               FloatArrayWrapper  data = trace.data();
               
               if ( workBuffer == null )
               {
                  workBuffer = new float[ data.length() ];
               }
               
               if ( workBuffer.length != data.length() )
               {
                  workBuffer = new float[ data.length() ];
               }
               
               // working buffer for abs of data
               if ( scratchBuffer == null )
               {
                  scratchBuffer = new float[ data.length() ];
               }
               
               if ( scratchBuffer.length != data.length() )
               {
                  scratchBuffer = new float[ data.length() ];
               }
               
               // copy trace into working buffer
               //
               data.copyToArray( workBuffer );
               
               {
                  // Truncated, then raised to at least 2: a window of 50 with interval 4 gives 12,
                  // while 3 with interval 4 gives 0, which becomes 2.
                  int windowLengthInSamples = (int)(windowLength / data.getSampleInterval());
                  windowLengthInSamples = Math.max( 2, windowLengthInSamples );
                  
                  // Zeroing the first two windows means samples in [w, 2w) see winSum 0, hence
                  // ratio 0 and the floor gain of 0.2; samples before w are never scaled.
                  final int DOUBLEWINDOWLENGTHINSAMPLES = 2 * windowLengthInSamples;
                  
                  // zeros for the first two windows, absolute values after them
                  for (int j0=0; j0<DOUBLEWINDOWLENGTHINSAMPLES;j0++)
                  {
                     scratchBuffer[j0] = 0.0f;
                  }
                  for (int j0=DOUBLEWINDOWLENGTHINSAMPLES; j0<workBuffer.length;j0++)
                  {
                     scratchBuffer[j0] = Math.abs(workBuffer[j0]);
                  }

                  // moving window sum over scratchBuffer
                  {
                     // winSum is the trailing-window total; sum is the cumulative total from the
                     // start, and because of its tiny seed the ratio stays defined while all
                     // values so far are zero.
                     double    winSum = 0.0;
                     // small number to avoid divison by zero
                     double    sum = 1.0e-40;
                     
                     // initialize filter (= shift window in [0..windowLengthInSamples-1]
                     for (int j0=0; j0<windowLengthInSamples;j0++)
                     {
                        winSum += scratchBuffer[j0];
                        sum += scratchBuffer[j0];
                     }
                     
                     // Each step drops the oldest sample and adds the newest, so every sample
                     // costs constant work.
                     for (int j0=windowLengthInSamples; j0<workBuffer.length;j0++)
                     {
                        winSum -= scratchBuffer[j0 - windowLengthInSamples];
                        winSum += scratchBuffer[j0];
                        sum += scratchBuffer[j0];
                        // All inputs are non-negative and the window is part of the cumulative
                        // total, so the ratio is below 1. For example, winSum 6 and sum 24 give
                        // 0.25; with exponent 2 that becomes 0.0625, and the floor then lifts it
                        // to 0.2.
                        double dSum = winSum / sum;
                        dSum = Math.pow( dSum, exp );
                        dSum = Math.max( dSum, 0.2 );
                        
                        workBuffer[j0] *= (float)dSum;
                     }
                  }
               }
               
               // Writes the scaled buffer back, so the input ensemble is changed in place.
               data.insertArray( workBuffer, workBuffer.length );
               
            } // if ( trace.hasData() )
         } // for (int i=0; i<ensemble.traceCount(); i++)
         
      } catch (Exception e0) {
         // An exception leaves earlier traces already rewritten and marks processing invalid with
         // the exception's message.
         ExceptionMonitor.add(e0);
         
         processingValid = false;
         processingError = e0.getMessage();
      }
   }
    
   //////////////////////////////
   // multi output 
   
   public int
   outputCount()
   {
      return 1;
   }
   
   
   public boolean
   outputValid(int index)
   throws Exception
   {
      try {
         if      (index == 0)
         {
            // Only index 0 exists, and it counts as valid once work has stored an ensemble.
            return ( sourceEnsemble != null );
         }
         
         return false;
      } catch (Exception e) {
         throw e;
      }
   }

   
   public String
   outputName(int index)
   throws Exception
   {
      try {
         switch( index )
         {
            case 0:
               return STRINGS[5];
             default:
               break;
         }
      } catch (Exception e) {
         throw e;
      }
      
      // Any index other than 0 gets this fallback name.
      return STRINGS[6];
   }

   @Override
   public Ensemble
   output(int index)
   throws Exception
   {
      try {
         switch( index )
         {
            case 0:
               return sourceEnsemble;
             default:
               break;
         }
      } catch (Exception e) {
         throw e;
      }
      
      // Indices other than 0 yield null.
      return null;
   }
    
   private static final String[]
   STRINGS;

   /////////////////////////////    
   static
   {
      String[] table = new String[13];
      // The second decode call continues at the index returned by the first.
      int count = decodeStrings( table, 0, "", 6, 109 );
      decodeStrings( table, count, "", 8, 101 );
      STRINGS = table;
   } // static initializer
   
   // decodes length-prefixed, XOR-masked strings into the table, returns the next free index
   private static int
   decodeStrings(String[] table, int count, String encoded, int length, int key)
   {
      // Records lie back to back, each followed by one char giving the next record's length.
      // Starting at -1 and incrementing first makes each later pass skip that length char.
      int pos = -1;
      while (true)
      {
         pos++;
         char[] chars = encoded.substring( pos, pos + length ).toCharArray();
         for (int j=0; j<chars.length; j++)
         {
            // Each char is XORed with the key combined with a mask chosen by position modulo 7.
            chars[j] = (char)(chars[j] ^ (key ^ mask( j % 7 )));
         }
         table[count++] = new String( chars ).intern();
         pos += length;
         if ( pos >= encoded.length() )
         {
            return count;
         }
         length = encoded.charAt( pos );
      }
   }
   
   private static int
   mask(int index)
   {
      // Callers pass j % 7, so the default branch is reached only for index 6.
      switch( index )
      {
         case 0:  return 116;
         case 1:  return 8;
         case 2:  return 123;
         case 3:  return 45;
         case 4:  return 125;
         case 5:  return 3;
         default: return 25;
      }
   }
}
