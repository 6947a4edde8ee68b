/*
 * Rescales the samples of each trace in an ensemble through an ArrayRenormalization pass, driven
 * by a window length, a percentage and two flags kept in the parameter tree. A lazily built editor
 * with two sliders and two check boxes writes its state back into the tree through
 * getParametersFromWidget, which both listener callbacks call before broadcasting. work copies
 * each trace into a reused buffer, converts the window length into samples using the trace's
 * sample interval, renormalizes the buffer and writes it back into the same trace. The single
 * output is therefore the ensemble object passed to the last work call. Whether any trace is
 * processed depends on a bypass flag shared through RmsWorker, which work reads at entry and may
 * flip on exit.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AmplitudeNormalizationWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener
{
   public AmplitudeNormalizationWorker()
   {
      try {
         // The constructor only seeds defaults; if writing them fails, the exception goes to
         // ExceptionMonitor and the worker is still constructed.
         friendlyName           = STRINGS[11];
         friendlyTypeName       = STRINGS[12];
         uniqueID               = STRINGS[17];
         neverLogProcessingTime = true;
         
         // The percentage is stored as a whole number (default 2) and only scaled to a fraction
         // inside work.
         parameterTree.double_put( STRINGS[2]                        ,
                                   50.0                              );
         parameterTree.double_put( STRINGS[19]                       ,
                                   2.0                               );
         parameterTree.bool_put(   STRINGS[5]                        ,
                                   false                             );
         parameterTree.bool_put(   STRINGS[10]                       ,
                                   false                             );
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   /**
    * One renormalizer instance is reused for every trace and every call to work.
    */
   protected ArrayRenormalization
   renormalizer = new ArrayRenormalization();
   
   @Override
   public String
   uniqueID()
   {
      return STRINGS[3];
   }
   
   /**
    * Remembers the ensemble given to work; outputValid reports false until work has run once.
    */
   protected Ensemble
   sourceEnsemble = null;
   
   /**
    * Reused across traces and reallocated only when a trace's length differs, so equal-length
    * traces share one allocation.
    */
   protected float[]
   workBuffer = null;
   
   public void
   setWindowLength(double length)
   {
      try {
         // Clamps only the lower end: a request of 5 is stored as 20, while 1000 is stored
         // unchanged; the slider is not updated here.
         length = Math.max(20, length);
         parameterTree.double_put( STRINGS[2], length );
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   /////////// interface IParameterWidgetListener ///////
   
   public void
   handleParameterWidgetChanged(Object source)
   {
      try {
         // Widget values are copied into the tree before the broadcast so listeners reacting to it
         // read the new settings.
         getParametersFromWidget();
         broadcast( this, STRINGS[9] );
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   /////////////////// ActionListener /////////
   //
   @Override
   public void
   actionPerformed(ActionEvent event)
   {
      try {
         // don't care who send it, we go with the same actions
         //
         getParametersFromWidget();
         // Either check box ends here, and all four widget values are re-read, not just the
         // clicked one; the broadcast label differs from the slider path's.
         broadcast( this, STRINGS[6] );
      } catch (Exception e) {
         ExceptionMonitor.add(e);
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
   protected LinearLayoutWidget
   editorLayout;
   
   protected SliderWidget
   windowSlider;                      // slider for the window length
   
   protected SliderWidget
   percentSlider;                     // slider for the percentage
   
   protected JCheckBox
   enableCheckBox;
   
   protected JCheckBox
   invertCheckBox;
   
   @Override
   public
   JComponent
   editorWidget()
   throws Exception
   {
      try {
         // Widgets are created once and cached, so the widget fields stay null until the first
         // call and later calls return the same layout.
         if ( editorLayout == null )
         {
            // hier wird das Layout kreiert, das Aussehen und Anordnung der Widgets in einem GUI
            //
            editorLayout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 
                                                   0, 
                                                   null );
            
            // The window slider opens at the stored length, with a range of 12 to 400.
            double doubleValue = parameterTree.double_get( STRINGS[2], 50.0 );
            windowSlider = new SliderWidget( this,             // IParameterWidgetListener 
                                             null,             // checkBox
                                             STRINGS[18],
                                             0,
                                             doubleValue,      // initial
                                             12.0,            // minimum
                                             400.0            // maximum
                                             );
            windowSlider.setRangeLocked(false);
            
            Tools_FontChanger.changeSizeOfFont( windowSlider, -1, null, true );
            
            doubleValue = parameterTree.double_get( STRINGS[19], 2.0 );
            percentSlider = new SliderWidget( this,
                                              null,
                                              STRINGS[19],
                                              0,
                                              doubleValue,
                                              1.0,            // min
                                              50.0             // max
                                              );
            percentSlider.setRangeLocked(true);
            
            Tools_FontChanger.changeSizeOfFont( percentSlider, -1, null, true );
            
            enableCheckBox = new JCheckBox( STRINGS[16] );
            // Both check boxes report to actionPerformed.
            enableCheckBox.addActionListener( this );
            enableCheckBox.setSelected( parameterTree.bool_get( STRINGS[5], false )    );

            invertCheckBox = new JCheckBox( STRINGS[7] );
            invertCheckBox.addActionListener( this );
            invertCheckBox.setSelected( parameterTree.bool_get( STRINGS[10], false )   );
            
            editorLayout.addComponent( windowSlider,    0 );
            editorLayout.addComponent( percentSlider,   0 );
            editorLayout.addComponent( enableCheckBox,  0 );
            editorLayout.addComponent( invertCheckBox,  0 );
            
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
         // Before the editor exists there are no widgets to read, so the tree keeps whatever
         // values it already has.
         if ( editorLayout == null )
         {
            return;
         }
         parameterTree.double_put( STRINGS[15], windowSlider.getDoubleValue()   );
         parameterTree.double_put( STRINGS[14], percentSlider.getDoubleValue()  );
         parameterTree.bool_put( STRINGS[0], enableCheckBox.isSelected() );
         parameterTree.bool_put( STRINGS[8], invertCheckBox.isSelected() );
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
      // The bypass flag is read once, before processing; both the trace loop and the final toggle
      // use this snapshot.
      boolean fakeBypass = RmsWorker.isBypass();
      
      try { 
         sourceEnsemble = ensemble;
         
         // The fallback of 200 applies only when the entry is absent; the constructor seeds 50.
         double  windowLength = parameterTree.double_get(   STRINGS[2],    200.0      );
         float  percent = (float)parameterTree.double_get(   STRINGS[19],  2.0        );
         boolean enableNormalization = parameterTree.bool_get( STRINGS[5],  false      );
         boolean invert = parameterTree.bool_get(              STRINGS[10], false      );
         
         // Converts the whole-number percentage to a fraction: 2 becomes 0.02.
         percent *= 0.01f;
         
         boolean parametersOK = true;
         
         // Only the magnitude is checked, so a window of 3 is rejected but -10 passes.
         if ( Math.abs(windowLength) < 4.0 )
         {
            parametersOK = false;
         }

         if ( parametersOK )
         {
            // When the snapshot flag is false, the loop stops at the first trace and no trace is
            // changed.
            outerloop: for (int i=0; i<ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               
               // traces are only processed while the bypass flag is set
               if ( !fakeBypass ) break outerloop;
               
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
                  
                  // copy trace into working buffer
                  //
                  data.copyToArray( workBuffer );
                  
                  // Truncating division: a window of 50 with a sample interval of 4 gives 12
                  // samples.
                  int windowLenInSamples = (int)(windowLength / data.getSampleInterval());
                  
                  // The enable flag is passed negated, while the invert flag is passed as stored.
                  renormalizer.applyPrePost(  workBuffer, 
                                              percent,
                                              windowLenInSamples,
                                              !enableNormalization,
                                              invert );
                  
                  // Writes the processed buffer back into the trace, so the input ensemble is
                  // modified in place.
                  data.insertArray( workBuffer, workBuffer.length );
               }
            }
            
         } else {
            // A rejected window marks processing invalid and returns before the bypass step below,
            // leaving the shared flag untouched.
            processingValid = false;
            processingError = STRINGS[13];
            return;
         }
            
      } catch (Exception e0) {
         // An exception partway through leaves earlier traces already rewritten; execution then
         // still continues to the bypass step.
         ExceptionMonitor.add(e0);
         processingValid = false;
         processingError = e0.getMessage();
      }
      // While the refraction model's state is 0, the shared flag is left as it was.
      try { if ( RefractionModel.state() == 0 ) {return;} } catch (Exception e) {throw e;}
      
      // Otherwise the flag becomes the inverse of the snapshot, so, if nothing else sets it,
      // successive runs alternate between processing and skipping.
      RmsWorker.setBypass( !fakeBypass );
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
         // Only index 0 exists, and it counts as valid once work has stored an ensemble.
         if      (index == 0)
         {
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
               return STRINGS[4];
             default:
               break;
         }
      } catch (Exception e) {
         throw e;
      }
      
      // Any index other than 0 gets this fallback name.
      return STRINGS[1];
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
      // The second decode call starts at the index returned by the first, so together they fill
      // the table in order.
      String[] table = new String[20];
      int count = decodeStrings( table, 0, "", 8, 106 );
      decodeStrings( table, count, "", 27, 105 );
      STRINGS = table;
   } // static initializer
   
   // decodes length-prefixed, XOR-masked strings into the table, returns the next free index
   private static int
   decodeStrings(String[] table, int count, String encoded, int length, int key)
   {
      // Records lie back to back, each followed by one char giving the next record's length; the
      // first length comes as a parameter. Starting at -1 and incrementing first makes each later
      // pass step over that length char: with length 3, chars 0..2 are read, the next length is
      // taken from char 3, and the next record starts at 4.
      int pos = -1;
      while (true)
      {
         pos++;
         char[] chars = encoded.substring( pos, pos + length ).toCharArray();
         for (int j=0; j<chars.length; j++)
         {
            // Each char is XORed with the key combined with a mask picked by position modulo 7, so
            // the mask pattern repeats every seven characters.
            chars[j] = (char)(chars[j] ^ (key ^ mask( j % 7 )));
         }
         // Interning makes equal entries share one String instance.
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
      // Because callers pass j % 7, the default branch is reached only for index 6.
      switch( index )
      {
         case 0:  return 59;
         case 1:  return 66;
         case 2:  return 118;
         case 3:  return 19;
         case 4:  return 59;
         case 5:  return 114;
         default: return 103;
      }
   }
}
