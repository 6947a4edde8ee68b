/*
 * Computes picks on an ensemble from the refraction model's delay-time session and passes that
 * ensemble on as its single output. work stores the ensemble, exits quietly until the model is
 * ready, fails when the session has no results, and otherwise calls computePicks with five boolean
 * options before registering pick plot entries. The options come from a lazily built panel of five
 * checkboxes; toggling any of them copies all five states into parameters and broadcasts a change.
 * All labels, names and parameter keys are read from a string table filled once by the static
 * initializer.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickerWorker3 extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener
{
   /**
    * Set by work and read by the output methods; it stays null until work has run, so outputValid
    * reports false before then.
    */
   protected Ensemble ensemble = null;

   protected float[] pickValues = null;

   /**
    * Null until editorWidget is first called; the checkbox fields are created in the same step, so
    * this field doubles as the guard that they exist.
    */
   protected LinearLayoutWidget layoutWidget;
   protected JCheckBox useDelayCheckBox;
   protected JCheckBox smoothCheckBox;
   protected JCheckBox altCheckBox;
   protected JCheckBox clipCheckBox;
   protected JCheckBox showPlotCheckBox;
   
   public PickerWorker3()
   {
      // Failures are recorded with ExceptionMonitor and not rethrown, so construction always
      // completes.
      try
      {
         name = STRINGS[6]; 
         category = STRINGS[12]; 
         description = STRINGS[2]; 
         enabled = true;
         visible = true;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   @Override
   public String uniqueID() { return STRINGS[19]; }
   
   @Override
   public void actionPerformed(ActionEvent e) 
   { 
      try
      { 
         // Each of the five checkboxes registers this listener, so any single toggle rereads all
         // five states before listeners are notified.
         getParametersFromWidget();
         broadcast(this,STRINGS[23]);
      }
      catch(Exception e2) { ExceptionMonitor.add(e2); }
   }

   @Override
   public void handleParameterWidgetChanged(Object source) 
   {
   }
   
   public void getParametersFromWidget()
   {
      try
      {
         // Without this return the checkbox fields below would be null and isSelected would throw.
         if(layoutWidget==null) return;
         parameters.bool_put(STRINGS[24],useDelayCheckBox.isSelected());
         parameters.bool_put(STRINGS[0],altCheckBox.isSelected());
         parameters.bool_put(STRINGS[4],smoothCheckBox.isSelected());
         parameters.bool_put(STRINGS[16],clipCheckBox.isSelected());
         parameters.bool_put(STRINGS[17],showPlotCheckBox.isSelected());
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); }
   }
   
   @Override
   public boolean hasEditorWidget() { return true; }
   
   @Override
   public JComponent editorWidget() throws Exception 
   {
      try
      {
         // The panel is built only once; later calls return the same instance, so checkbox states
         // persist between openings.
         if(layoutWidget==null)
         {
            layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
            
            String s = STRINGS[8]; 
            JLabel l = new JLabel(s);
            layoutWidget.addComponent(l,0); 
            layoutWidget.createGapLabel(15);
            s = STRINGS[11]; 
            l = new JLabel(s);
            layoutWidget.addComponent(l,0);
            layoutWidget.createGapLabel(15);
            // Each option defaults to true when its key is absent from parameters.
            boolean smooth = parameters.bool_get(STRINGS[10],true);
            boolean alt = parameters.bool_get(STRINGS[20],true);
            boolean useDelay = parameters.bool_get(STRINGS[9],true);
            boolean clip = parameters.bool_get(STRINGS[7],true);
            boolean showPlot = parameters.bool_get(STRINGS[1],true);
            
            useDelayCheckBox = new JCheckBox(STRINGS[5]);
            smoothCheckBox = new JCheckBox(STRINGS[22]);
            altCheckBox = new JCheckBox(STRINGS[26]);
            clipCheckBox = new JCheckBox(STRINGS[25]);
            showPlotCheckBox = new JCheckBox(STRINGS[21]);
            
            useDelayCheckBox.setSelected(useDelay);
            smoothCheckBox.setSelected(smooth);
            clipCheckBox.setSelected(clip);
            altCheckBox.setSelected(alt);
            showPlotCheckBox.setSelected(showPlot);
            
            layoutWidget.addComponent(useDelayCheckBox,0);
            layoutWidget.addComponent(smoothCheckBox,0);
            layoutWidget.addComponent(altCheckBox,0);
            layoutWidget.addComponent(clipCheckBox,0);
            layoutWidget.addComponent(showPlotCheckBox,0);
            
            // Listeners are attached after the initial setSelected calls; setSelected does not
            // fire action events in Swing, so only user clicks reach actionPerformed.
            useDelayCheckBox.addActionListener(this);
            smoothCheckBox.addActionListener(this);
            clipCheckBox.addActionListener(this);
            altCheckBox.addActionListener(this);
            showPlotCheckBox.addActionListener(this);
            
            layoutWidget.addStretch(10);
         }
         return layoutWidget;
      }
      catch(Exception e) 
      { 
         ExceptionMonitor.add(e); 
         // Unlike the other methods, this one rethrows after recording, so the caller sees that
         // the panel could not be built.
         throw e;
      }
   }
   
   @Override
   public void reloadEditorWidgetFromParams() 
   {
   }
   
   @Override
   protected void work(Ensemble ensemble) throws Exception 
   {
      try
      {
         // Stored before the readiness check, so the ensemble is still offered as output even when
         // no picks are computed.
         this.ensemble = ensemble;
         
         // A model that is not ready ends the run without touching success or errorMessage.
         if(!RefractionModel.state().isReady()) return;
         DelayTimeSession session = RefractionModel.delayTimeSession();
         
         int T_count = session.results().size();
         // A session with zero results marks the run as failed with a fixed message.
         if(T_count<1) 
         {
            success = false;
            errorMessage = STRINGS[18]; 
            return;
         }

         boolean smooth = parameters.bool_get(STRINGS[4],true);
         boolean useDelay = parameters.bool_get(STRINGS[24],true);
         boolean clip = parameters.bool_get(STRINGS[16],true);
         boolean alt = parameters.bool_get(STRINGS[0],true);
         boolean showPlot = parameters.bool_get(STRINGS[17],true);
         
         // The session computes the picks; afterwards the plot data is told which pick is required
         // and adds a blue X symbol of size 9.
         session.computePicks(ensemble,smooth,useDelay,clip,alt,showPlot);
         ensemble.pickPlotData().addRequiredPick(STRINGS[3]);
         ensemble.pickPlotData().add(STRINGS[15],Color.blue,9,Java2D_PointSymbol.X);
      }
      catch(Exception e) { ExceptionMonitor.add(e); success=false; errorMessage = e.getMessage(); }
   }
   
   @Override
   public int outputCount() { return 1; }

   @Override
   public boolean outputValid(int n) throws Exception 
   { 
      // Only index 0 exists, and only once work has stored an ensemble.
      return n==0 && ensemble!=null;
   }

   @Override
   public String outputName(int n) throws Exception 
   {
      if(n==0) { return STRINGS[14]; }
      return STRINGS[13];
   } 

   @Override
   public Ensemble output(int n) throws Exception 
   {
      if(n==0) { return ensemble; }
      return null;
   }

   private static final String[] STRINGS; 

   // Decodes the table of labels and parameter keys used by this worker.
   static
   {
      // Holds 27 entries, filled in two phases that differ only in the XOR base.
      String[] table = new String[27];
      int index = 0;
      String input = "";     
      int max = "".length();  
      char delta = '\u0018'; 
      int seed = -1;
   main_loop:
      while(true)
      {
         // Base for the first phase; segments stored through the default branch use it.
         int shift = 107;
         seed++;
         // Each segment's length is the char just before it; with seed -1 and delta 24, seed
         // becomes 0 and chars 0 to 23 form the first segment.
         String segment = input.substring(seed,seed+delta);
         int keyIndex = -1;
         while(true)
         { 
            int pass = keyIndex;
            char[] itemArray = segment.toCharArray();
            int itemLength = itemArray.length;
            int i1 = 0; 
            while(true)
            {
               if (itemLength <= i1)
               {
                  String str = new String(itemArray).intern();  
                  // Pass -1 belongs to the first phase and pass 0 to the second; the second phase
                  // ends the whole loop when its input runs out.
                  switch (pass) 
                  { 
                     case 0:  
                        table[index++] = str; 
                        // Advancing seed by delta lands on the char holding the next segment's
                        // length; seed 0 plus 24 reads the length at index 24, and the next
                        // segment starts at 25.
                        if((seed += delta) < max) 
                        { 
                           delta = input.charAt(seed);
                           break;  
                        } 
                        STRINGS = table;
                        break main_loop; 
                     default:
                        table[index++] = str;
                        if((seed += delta) < max)
                        { 
                           delta = input.charAt(seed);
                           continue main_loop;  
                        } 
                        // The first phase is exhausted, so the second input, its first length of
                        // 28 and a fresh seed are loaded before switching the base to 42.
                        input = "";
                        max = "".length();  
                        delta = '\u001c';
                        seed = -1; 
                        break;
                  } 
                  shift = 42;
                  seed++;
                  segment = input.substring(seed,seed+delta);
                  keyIndex = 0;
                  break;
               } 
               int m2;
               // The key cycles through seven values by position, so chars 0 and 7 share the value
               // 105.
               switch (i1 % 7) 
               {
                  case 0:  
                     m2 =  105; 
                     break;
                  case 1:  
                     m2 =  99; 
                     break;
                  case 2:  
                     m2 =  107; 
                     break;
                  case 3:  
                     m2 =  3; 
                     break;
                  case 4:  
                     m2 =  103; 
                     break;
                  case 5:  
                     m2 =  29; 
                     break;
                  default: 
                     m2 =  37;
                     break;
               }  
               // Each char is XORed with the base combined with the position key; at position 8 in
               // the first phase, 8 % 7 is 1, giving 107 ^ 99 = 8.
               itemArray[i1] = (char)(itemArray[i1] ^ (shift ^ m2));
               i1++;
            }
         }
      }
   }
}
