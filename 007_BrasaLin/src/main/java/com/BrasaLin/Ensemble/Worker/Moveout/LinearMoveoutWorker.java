package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
   protected Ensemble workingEnsemble = null;
   protected float[] values = null;
   
   //WIDGETS

   protected LinearLayoutWidget editorLayout;

   protected SliderWidget slider;

   protected JCheckBox zeroBox;
   protected JCheckBox invertBox;
   protected JCheckBox zeroMeanBox;

   public LinearMoveoutWorker() {
      try {
      
         LABEL = STRINGS[8];
         MENU = STRINGS[24];
         CATEGORY = STRINGS[3];
         ENABLED = true;
         
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   @Override
   public String uniqueID() { return STRINGS[16]; }
   
   //========================================================
   //                      W I D G E T
   //========================================================
   //PARAMETER WIDGET LISTENER
   public void handleParameterWidgetChanged(Object sender) { 
      try {
         getParametersFromWidget(); broadcast(this, STRINGS[15]); 

      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   //JCheckBox
   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         if (event.getSource() == invertBox) {
            getParametersFromWidget(); broadcast(this, STRINGS[17]);
         }
      
         if (event.getSource() == zeroMeanBox) {
            getParametersFromWidget(); broadcast(this, STRINGS[15]);
         } 
         
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
   @Override
   public void getParametersFromWidget() {
      try {
         if (editorLayout == null) { return; }
         if (slider == null) { return; }
         
         //MOVEOUT
         PARAMETERS.double_put(STRINGS[9], slider.getDoubleValue());
         
         //ZERO MEAN
         PARAMETERS.bool_put(STRINGS[1], zeroMeanBox.isSelected());
         
         // INVERT
         PARAMETERS.bool_put(STRINGS[2], invertBox.isSelected());
                  
      } catch (Exception e) { ExceptionMonitor.add(e); }
   }
   
 
   @Override
   public boolean hasEditorWidget() { return true; }
   
   @Override
   public JComponent editorWidget() throws Exception {
      try {
      
         //LAYOUT        
         if (editorLayout == null) {
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            //PARAMETERS
            double offset = PARAMETERS.double_get(STRINGS[8], 2000.0);
            
            boolean zeromean = PARAMETERS.bool_get(STRINGS[19], false);
            boolean invert = PARAMETERS.bool_get(STRINGS[18], false);
            
            //OFFSET
            slider = new SliderWidget(this, null, STRINGS[7], 0, offset, 100.0, 30000.0);
            slider.setRangeLocked(false);
            
            //INVERT
            invertBox = new JCheckBox(STRINGS[11]);
            invertBox.setSelected(invert);
            invertBox.addActionListener(this);
            editorLayout.addComponent(invertBox, 0);
            
            //SLIDER
            Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
            editorLayout.addComponent(slider, 0);
            
            editorLayout.createGapLabel(20);
            
            //ZERO MEAN
            editorLayout.addComponent( new JLabel(STRINGS[10]), 0);
            zeroMeanBox = new JCheckBox(STRINGS[4]);
            zeroMeanBox.setSelected(zeromean);
            zeroMeanBox.addActionListener(this);
            editorLayout.addComponent(zeroMeanBox, 0);
            
            
            editorLayout.addStretch(10);
         }
        
         return editorLayout;
         
      } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
   }      
   
   
   
   public JComponent buildAlternateEditorWidget(boolean noLabel) throws Exception {
      try {
      
         //LAYOUT        
         if (editorLayout == null) {
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            
            //PARAMETERS
            double offset = PARAMETERS.double_get(STRINGS[8], 2000.0);
            
            boolean zeromean = PARAMETERS.bool_get(STRINGS[19], false);
            boolean invert = PARAMETERS.bool_get(STRINGS[18], false);

            //OFFSET
            slider = new SliderWidget(this, null, STRINGS[20], 0, offset, 100.0, 30000.0);
            slider.setRangeLocked(false);
            
            Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
            
            
            zeroBox = new JCheckBox(STRINGS[14]);
            zeroBox.setSelected(false);
            zeroBox.addActionListener(this);

            //INVERT
            invertBox = new JCheckBox(STRINGS[23]);
            invertBox.setSelected(invert);
            invertBox.addActionListener(this);
           
            
            editorLayout.addComponent(zeroBox, 0);
            editorLayout.addComponent(invertBox, 0);
            editorLayout.addComponent(slider, 0);
               
            
            editorLayout.addComponent( new JLabel(STRINGS[21]), 0);
            
            //ZERO MEAN
            zeroMeanBox = new JCheckBox(STRINGS[6]);
            zeroMeanBox.setSelected(zeromean);
            zeroMeanBox.addActionListener(this);
            editorLayout.addComponent(zeroMeanBox, 0);
            
            
            editorLayout.addStretch(10);
         }
         
         return editorLayout;
         
      } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
   } 
   
   
   //WORKER
   protected void work(Ensemble ensemble) throws Exception {
      boolean isNested = ReentryGuard.enter();
      try {
         this.workingEnsemble = ensemble;
      
         //INVERT
         boolean invert = PARAMETERS.bool_get(STRINGS[18], false);
      
         //DISABLED
         boolean enabled = PARAMETERS.bool_get(STRINGS[12], true);
         
         if (enabled == false) { return; }
         
      
         //MOVEOUT VALUE
         double moveout = PARAMETERS.double_get(STRINGS[8], 0.0);
         
         //ALL TRACES ZERO MEAN
         boolean zeroMean = PARAMETERS.bool_get(STRINGS[19], false);
         
         //MOVEOUT ZERO
         if (Math.abs(moveout) < 0.001) {  
            this.SUCCESS = false; this.MESSAGE = STRINGS[13];
            return; 
         }
         
         boolean applied = false;
         
         
         //ZERO MEAN
         if (zeroMean) {
            applied = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, moveout, invert);
            
            if (isNested) {
               
             applied = Tools_Ensemble.applyLinearMoveout(ensemble, moveout, invert); 
               
            }
   
         //NO ZERO MEAN
         } else {
            applied = Tools_Ensemble.applyLinearMoveout(ensemble, moveout, invert);
         }
         
         if (applied == false) { this.SUCCESS = false; this.MESSAGE = STRINGS[5]; }
      } catch (Exception e) { ExceptionMonitor.add(e); SUCCESS = false; MESSAGE = e.getMessage(); }
      
      if (RefractionProject.getActiveEnsembleView() != null) { return; }
      
      ReentryGuard.leave(isNested == false); 
   } 
   
   
   //OUTPUT
   public int outputCount() { return 1; }
   
   public boolean outputValid(int index) throws Exception {
      try {
      
         if (index != 0) { return false; }
         if (workingEnsemble == null) { return false; }
         return true;
         
      } catch (Exception e) { throw unwrap(e); } 
   }
   
   public String outputName(int index) throws Exception {
      try {

         if (index == 0) { return STRINGS[22]; }
         return STRINGS[0];
         
      } catch (Exception e) { throw unwrap(e); }
   }
   
   @Override
   public Ensemble output(int index) throws Exception {
      try {
      
         if (index == 0) { return workingEnsemble; } 
         return null;
         
      } catch (Exception e) { throw unwrap(e); } 
   }
   

   public void reloadEditorWidgetFromParams() {}
   
   private static Exception unwrap(Exception e) { return e; }
   
   
   //STRINGS
   private static final String[] STRINGS;
   
   //decodes the obfuscated string table in two parts, each split into length-prefixed chunks
   static {
      String[] decoded = new String[25];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0005';
      int position = -1;
      int key = 109;
      boolean secondPart = false;
      while (true) {
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         char[] chars = chunk.toCharArray();
         for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
               case 0: mask = 46; break;
               case 1: mask = 15; break;
               case 2: mask = 1; break;
               case 3: mask = 114; break;
               case 4: mask = 127; break;
               case 5: mask = 122; break;
               default: mask = 112; break;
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
         chunkLength = '\u0013';
         position = -1;
         key = 39;
         secondPart = true;
      }
      STRINGS = decoded;
   }
}
