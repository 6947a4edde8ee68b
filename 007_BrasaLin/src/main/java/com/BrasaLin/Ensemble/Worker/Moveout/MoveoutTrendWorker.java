/*
 * Records the ensemble it is given, asks the session's ensemble manager to show it, and hands that
 * same ensemble on as its only output. A messenger listener rebroadcasts moveout-trend changes so
 * that later steps rerun. A checkbox handler copies the checkbox state into PARAMETERS before it
 * broadcasts. The editor panel is built once and then reused. The output methods need work to have
 * run first, because workingEnsemble stays null until then.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {
   protected Ensemble workingEnsemble = null;
   protected float[] values = null;
   
   //WIDGETS
   protected LinearLayoutWidget editorLayout;
   protected JCheckBox enabledBox;
   
   protected SliderWidget slider;
   
   /**
    * An exception from these assignments goes to ExceptionMonitor instead of escaping the
    * constructor.
    */
   public MoveoutTrendWorker() {
      try {
      
         LABEL = STRINGS[5];
         MENU = STRINGS[1];
         CATEGORY = STRINGS[7];
         ENABLED = true;
         DRAW = true;
         
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   @Override
   public String uniqueID() { return STRINGS[0]; }
  
   //MESSENGER LISTENER
   public void handleMessenger(Messenger.Message message, Object sender, Object params) {
      try {
      
         //MODIFIED MOVEOUT
         if (message == Messenger.Message.MoveoutTrendModified) {
            broadcast(this, STRINGS[4]);
         }
      
      } catch (Exception e) { ExceptionMonitor.add(e); }
   } 
   
   //========================================================
   //                      W I D G E T
   //========================================================
   public void handleParameterWidgetChanged(Object sender) { 
     
   }
   
   
   //JCheckBox
   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         // Events from any other source are ignored. The parameter is stored before the broadcast,
         // so listeners that read PARAMETERS see the new checkbox state.
         if (event.getSource() == enabledBox) {
            getParametersFromWidget(); broadcast(this, STRINGS[8]);
         }
         
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   @Override
   public void getParametersFromWidget() {
      try {
         // Until editorWidget has built the layout there is no widget state to copy, so PARAMETERS
         // stays unchanged. The separate enabledBox check is needed because the layout can exist
         // without that checkbox.
         if (editorLayout == null) { return; }
      
         if (enabledBox != null) {
            PARAMETERS.bool_put(STRINGS[9], enabledBox.isSelected());
         }
         
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   //EDITOR WIDGET
   @Override
   public boolean hasEditorWidget() { return true; }
   
   @Override
   public JComponent editorWidget() throws Exception {
      try {
      
         //LAYOUT        
         if (editorLayout == null) {
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            editorLayout.addStretch(10);
         }
        
         return editorLayout;
         
      } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
   }      
   
   
  
   //RECALCULATE
   public void reloadEditorWidgetFromParams() {
     
   }
      
   
   //WORKER
   protected void work(Ensemble ensemble) throws Exception {
      try {
         // The ensemble is stored before it is shown, so output still returns it if the show call
         // throws. Such a failure is recorded in SUCCESS and MESSAGE instead of being thrown.
         workingEnsemble = ensemble;
         
         PARAMETERS.bool_get(STRINGS[2], false);
         RefractionProject.getSession().getEnsembleManager().showEnsemble(workingEnsemble, true);
         
      } catch (Exception e) { ExceptionMonitor.add(e); SUCCESS = false; MESSAGE = e.getMessage(); }
   } 
   
   
   //OUTPUT
   public int outputCount() { return 1; }
   
   public boolean outputValid(int index) throws Exception {
      try {
      
         // Only index 0 is valid, and only after work has stored an ensemble.
         if (index != 0) { return false; }
         if (workingEnsemble == null) { return false; }
         return true;
         
      } catch (Exception e) { throw unwrap(e); } 
   }
      
   public String outputName(int index) throws Exception {
      try {

         if (index == 0) { return STRINGS[3]; }
         // Any index other than 0 gets this second label.
         return STRINGS[6];
         
      } catch (Exception e) { throw unwrap(e); }
   }
   
   @Override
   public Ensemble output(int index) throws Exception {
      try {
      
         // Returns the same reference that was passed to work, not a copy.
         if (index == 0) { return workingEnsemble; } 
         return null;
         
      } catch (Exception e) { throw unwrap(e); } 
   }
   
   /**
    * Returns its argument unchanged, so each catch block rethrows the original exception.
    */
   private static Exception unwrap(Exception e) { return e; }

   
   //STRINGS 
   private static final String[] STRINGS;
   
   //decodes the obfuscated string table in two parts, each split into length-prefixed chunks
   static {
      String[] decoded = new String[10];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '$';
      int position = -1;
      int key = 41;
      boolean secondPart = false;
      // Each pass takes chunkLength characters and XORs each one with the key combined with a mask
      // picked by the character's position modulo 7, then stores the interned result. The
      // character right after a chunk gives the next chunk's length. When the first part runs out,
      // the loop restarts on the second part with its own first length and key, and it stops once
      // that part is used up.
      while (true) {
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         char[] chars = chunk.toCharArray();
         for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
               case 0: mask = 22; break;
               case 1: mask = 27; break;
               case 2: mask = 105; break;
               case 3: mask = 6; break;
               case 4: mask = 76; break;
               case 5: mask = 66; break;
               default: mask = 40; break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         position += chunkLength;
         if (position < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (secondPart) { break; }
         encoded = "";
         encodedLength = "".length();
         chunkLength = '\b';
         position = -1;
         key = 72;
         secondPart = true;
      }
      STRINGS = decoded;
   }
}
