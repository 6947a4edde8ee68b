package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods.DelayTimeMethod;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DelayTimeDialog extends JDialog
      implements ActionListener, GenericObjectListener.Listener
{
   private static final String[] STRINGS;

   // Decodes the dialog's texts from two packed blocks of length-prefixed chunks
   static
   {
      String[] decoded = new String[48];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0016';
      int position = -1;
      int key = 59;
      boolean secondBlock = false;

      while (true)
      {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();

         for (int index = 0; index < chars.length; index++)
         {
            int mask;

            switch (index % 7)
            {
               case 0:
                  mask = 117;
                  break;
               case 1:
                  mask = 91;
                  break;
               case 2:
                  mask = 66;
                  break;
               case 3:
                  mask = 86;
                  break;
               case 4:
                  mask = 59;
                  break;
               case 5:
                  mask = 97;
                  break;
               default:
                  mask = 107;
                  break;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
         }

         decoded[count++] = new String(chars).intern();

         position += chunkLength;

         if (position < packedLength)
         {
            chunkLength = packed.charAt(position);
            continue;
         }

         if (secondBlock)
         {
            break;
         }

         secondBlock = true;
         packed = "";
         packedLength = "".length();
         chunkLength = '\u0006';
         position = -1;
         key = 51;
      }

      STRINGS = decoded;
   }

   public boolean accepted;
   
   protected RefractionSession refractionModel;   
   protected DelayModel delayTimeModel;
   protected DelayTimeConfig delayTimeSettings;
   protected JTextField replacementVelocityField = new JTextField(STRINGS[24]);
   protected JTextField upholeDepthField = new JTextField(STRINGS[44]);
   protected int pairCount = 6;
   protected ArrayList<JCheckBox> enabledChecks = new ArrayList<>();
   protected ArrayList<JTextField> firstTimeFields = new ArrayList<>();
   protected ArrayList<JTextField> secondTimeFields = new ArrayList<>();
   protected JCheckBox upholeCheck = new JCheckBox(STRINGS[10]);
   protected JTextField depthPaddingField = new JTextField(STRINGS[9]);
   protected JTextField velocityLimitField = new JTextField(STRINGS[26]);
   protected JTextField gridSpacingField = new JTextField(STRINGS[47]);
   protected JCheckBox applyCheck = new JCheckBox(STRINGS[7]);
   protected JCheckBox autoPickCheck = new JCheckBox(STRINGS[27]);
   protected JTextField resultField = new JTextField("");

   protected JCheckBox weatheringCheck = new JCheckBox(STRINGS[13]);
   protected JTextField weatheringDepthField = new JTextField(STRINGS[35]);
   protected ChoiceWidget2 delayTimeOptions;
   protected ChoiceWidget2 upholeOptions;
   protected JRadioButton upholeRadio = new JRadioButton(STRINGS[42]);
   protected JRadioButton softwareRadio = new JRadioButton(STRINGS[2]);
   protected ButtonGroup radioGroup = new ButtonGroup();
   protected JTextField smoothingField = new JTextField(STRINGS[34]);
   protected JCheckBox firstBreakCheck = new JCheckBox(STRINGS[37]);
   protected JCheckBox refractorCheck = new JCheckBox(STRINGS[23]);
   protected JCheckBox secondBreakCheck = new JCheckBox(STRINGS[43]);
   protected JButton okButton = new JButton(STRINGS[18]);
   protected JButton cancelButton = new JButton(STRINGS[46]);
   
   public boolean isApplyChecked()
   {
      return applyCheck.isSelected();
   }

   public double getGridSpacing()
   {
      return Tools_Widget.extractDouble(gridSpacingField, 2.0, 1.0, 100.0);
   }
   
   public boolean isPairEnabled(int pairNumber)
   {
      pairNumber--;
      pairNumber = Math.max(0, pairNumber);
      pairNumber = Math.min(pairCount-1, pairNumber);
      
      return enabledChecks.get(pairNumber).isSelected();
   }     

   public double getFirstTime(int pairNumber)
   {
      pairNumber--;
      pairNumber = Math.max(0, pairNumber);
      pairNumber = Math.min(pairCount-1, pairNumber);
      
      return Tools_Widget.extractDouble(firstTimeFields.get(pairNumber), 
         1000.0, 10.0, 30000.0);
   } 
   
   public double getSecondTime(int pairNumber)
   {
      pairNumber--;
      pairNumber = Math.max(0, pairNumber);
      pairNumber = Math.min(pairCount-1, pairNumber);
      
      return Tools_Widget.extractDouble(secondTimeFields.get(pairNumber), 
         1000.0, 10.0, 30000.0);
   }           
   
   public Hashtable<Integer, Boolean> getEnabledPairs()
   {
      Hashtable<Integer, Boolean> result = new Hashtable<>();
      
      for (int pairNumber=0; pairNumber<pairCount; pairNumber++)
      {
         result.put(pairNumber+1, enabledChecks.get(pairNumber).isSelected());
      }
      
      return result;
   } 

   public Hashtable<Integer, Double> getFirstTimes()
   {
      Hashtable<Integer, Double> result = new Hashtable<>();
      
      for (int pairNumber=0; pairNumber<pairCount; pairNumber++)
      {
         result.put(pairNumber+1, getFirstTime(pairNumber+1));
      }
      
      return result;
   } 

   public Hashtable<Integer, Double> getSecondTimes()
   {
      Hashtable<Integer, Double> result = new Hashtable<>();
      
      for (int pairNumber=0; pairNumber<pairCount; pairNumber++)
      {
         result.put(pairNumber+1, getSecondTime(pairNumber+1));
      }
      
      return result;
   } 

   public boolean isFirstBreakChecked()
   {
      return firstBreakCheck.isSelected();
   }
   
   public boolean isSecondBreakChecked()
   {
      return secondBreakCheck.isSelected();
   }
   
   public boolean isRefractorChecked()
   {
      return refractorCheck.isSelected();
   }
   
   public boolean isUpholeSelected()
   {
      return upholeRadio.isSelected();
   }
   
   public double getSmoothing()
   {
      return Tools_Widget.extractDouble(smoothingField, 20, 1, 1000);
   }
   
   public boolean isWeatheringChecked()
   {
      return weatheringCheck.isSelected();
   }
   
   public double getWeatheringDepth()
   {
      return Tools_Widget.extractDouble(weatheringDepthField, 30.0, 5.0, 1000.0);
   }
   
   public boolean isAutoPickChecked()
   {
      return autoPickCheck.isSelected();
   }
   
   public double getReplacementVelocity()
   {
      return Tools_Widget.extractDouble(replacementVelocityField, 1000.0, 1.0, 20000.0);
   }

   public double getUpholeDepth()
   {
      return Tools_Widget.extractDouble(upholeDepthField, 30.0, 1.0, 100.0);
   }
   
   public double getVelocityLimit()
   {
      return Tools_Widget.extractDouble(velocityLimitField, 1000.0, 100.0, 8000.0);
   }
   
   public double getDepthPadding()
   {
      return Tools_Widget.extractDouble(depthPaddingField, 0.0, 0.0, 500.0);
   }

   public boolean isUpholeCheckSelected()
   {
      return upholeCheck.isSelected();
   }
   
   public DelayTimeMethod getDelayTimeMethod()
   {
      if (delayTimeOptions.getSelectedIndex() == 1)
      {
         return DelayTimeMethod.JustUseUpholeTime;
      }
      
      if (delayTimeOptions.getSelectedIndex() == 2)
      {
         return DelayTimeMethod.None;
      }
      
      return DelayTimeMethod.SoftwareDeterminesBest;
   }

   public boolean isUpholeOptionSelected()
   {
      try
      {
         return (upholeOptions.getSelectedIndex() == 1);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   
      return false;
   }

   
   public DelayTimeDialog(boolean isUpholeEnabled, boolean isLinearPredictionEnabled,
      boolean isWeatheringEnabled)
   {
      try
      {
         accepted = false;

         JTabbedPane tabs = new JTabbedPane();

         refractionModel = RefractionSession.getCurrent();
         delayTimeModel = refractionModel.getDelayTimeModel();
         delayTimeSettings = delayTimeModel.getSettings();


         this.getContentPane().setLayout(new BorderLayout());

         // --- First tab: setup values and delay time pairs ---
         LinearLayoutWidget linearLayout = new LinearLayoutWidget(Direction.Vertical, 0, null);
         GridLayoutWidget gridLayout = linearLayout.createGridLayoutWidget(0, 
            STRINGS[16], 0);
         
         int row = 0;

         gridLayout.addSimple(row++, new JLabel(STRINGS[20]), 
            replacementVelocityField);  
         gridLayout.addSimple(row++, new JLabel(STRINGS[5]), 
            upholeDepthField);  
         gridLayout.addSimple(row++, new JLabel(""), 
            applyCheck);           
         gridLayout.addSimple(row++, new JLabel(STRINGS[19]), 
            gridSpacingField);  
         
         gridLayout = linearLayout.createGridLayoutWidget(0, STRINGS[28], 0);
         gridLayout.createLabel(STRINGS[45], 0, 1);
         gridLayout.createLabel(STRINGS[12], 0, 2);
         
         row = 1;
         
         for (int i=0; i<pairCount; i++)
         {
            String pairName = STRINGS[29] + (i+1);

            JCheckBox check = new JCheckBox(pairName);
            JTextField firstTimeField = new JTextField(
               STRINGS[26]);
            JTextField secondTimeField = new JTextField(
               STRINGS[39]);            
            
            enabledChecks.add(check);
            firstTimeFields.add(firstTimeField);
            secondTimeFields.add(secondTimeField);
            
            gridLayout.addComponent(check, row, 0);
            gridLayout.addComponent(firstTimeField, row, 1);
            gridLayout.addComponent(secondTimeField, row, 2);
            
            row++;
         }

         linearLayout.addStretch(10);

         tabs.addTab(STRINGS[21], linearLayout);        


         // --- Second tab: picking and method options ---
         linearLayout = new LinearLayoutWidget(Direction.Vertical, 0, null);
         LinearLayoutWidget linearLayout2 = linearLayout.createVertical(0, 
            STRINGS[4], 0);
         
         linearLayout2.addComponent(firstBreakCheck, 0);
         linearLayout2.addComponent(refractorCheck, 0);
         linearLayout2.addComponent(secondBreakCheck, 0);
         
         firstBreakCheck.setSelected(true);
         refractorCheck.setSelected(true);
         secondBreakCheck.setSelected(true);
         
         gridLayout = linearLayout.createGridLayoutWidget(0, 
            STRINGS[31], 0);
         
         row = 0;
         gridLayout.addSimple(row++, new JLabel(""), upholeCheck);            
         gridLayout.addSimple(row++, new JLabel(STRINGS[38]), 
            depthPaddingField);
         gridLayout.addSimple(row++, new JLabel(STRINGS[8]), 
            velocityLimitField);
         
         linearLayout.addComponent(autoPickCheck, 0);                  
         autoPickCheck.setSelected(true);
                     
         String title = STRINGS[40];
         
         delayTimeOptions = new ChoiceWidget2(Direction.Vertical, 
            title, DelayTimeMethod.values()[0].Description, 
            DelayTimeMethod.values()[1].Description, DelayTimeMethod.values()[2].Description);         

         linearLayout.addComponent(delayTimeOptions, 0);         
         
         title = STRINGS[3];
         upholeOptions = new ChoiceWidget2(Direction.Vertical, title, 
            STRINGS[15],
            STRINGS[36]);

         linearLayout.addComponent(upholeOptions, 0);         
           
         JLabel explanationLabel = new JLabel(
            STRINGS[1]);
         
         LinearLayoutWidget vertLayout = 
            linearLayout.createVertical(0, STRINGS[30], 0);
         
         vertLayout.addComponent(explanationLabel, 0);
         vertLayout.addHorzPair(new JLabel(STRINGS[17]), 
            0, resultField, 8);
                 
         explanationLabel = new JLabel(STRINGS[32]);
         
         vertLayout = linearLayout.createVertical(0, 
            STRINGS[14], 0);
                 
         vertLayout.addComponent(weatheringCheck, 0);
         vertLayout.addComponent(explanationLabel, 0);
         vertLayout.addHorzPair(new JLabel(STRINGS[22]), 
            0, weatheringDepthField, 8);
                 
         vertLayout = linearLayout.createVertical(0, 
            STRINGS[0], 0);         
         
         vertLayout.addComponent(softwareRadio, 0);
         vertLayout.addComponent(upholeRadio, 0);
         vertLayout.addHorzPair(new JLabel(STRINGS[11]), 0, 
            smoothingField, 5);         
         
         radioGroup.add(upholeRadio);
         radioGroup.add(softwareRadio);
                          
         softwareRadio.setSelected(true);
         
         softwareRadio.addActionListener(this);
         upholeRadio.addActionListener(this);
         
         smoothingField.setEnabled(upholeRadio.isSelected());
         
         linearLayout.addStretch(10);
         tabs.addTab(STRINGS[6], linearLayout);
         
         // --- Button Panel ---
         linearLayout2 = new LinearLayoutWidget(Direction.Horizontal, 3, null);

         linearLayout2.addComponent(okButton, 0);
         linearLayout2.addComponent(cancelButton, 0);
         linearLayout2.addStretch(10);

         okButton.addActionListener(this);
         cancelButton.addActionListener(this);
         
         this.getContentPane().add(tabs, STRINGS[41]);
         this.getContentPane().add(linearLayout2, STRINGS[33]);

         // --- Window ---

         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         this.pack();
         this.setTitle(STRINGS[25]);
         this.setLocationRelativeTo(null);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   public void display()
   {
      try
      {
         accepted = false;
      
         DelayTimeMethod method = refractionModel.getDelayTimeMethod();
         int index = DelayTimeMethods.toIndex(method);
         
         delayTimeOptions.setSelectedIndex(index);
         resultField.setText(Integer.toString(refractionModel.getResultCount()));
         
         this.setVisible(true);         
         this.requestFocus();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   @Override
   public void handleGenericObjectListener(Object sender, Object creationKey)
   {
   }
   
   @Override
   public void actionPerformed(ActionEvent ev)
   {
      try
      {
         smoothingField.setEnabled(upholeRadio.isSelected());
      
         if (ev.getSource() == okButton)
         {
            int index = delayTimeOptions.getSelectedIndex();
            DelayTimeMethod method = DelayTimeMethods.fromIndex(index);
            
            refractionModel.setDelayTimeMethod(method);
            
            int resultCount = Tools_Widget.extractInteger(resultField, 4, 1, 11);
            
            refractionModel.setDelayTimeCount(resultCount);
            
            accepted = true;
            this.dispose();
         }

         if (ev.getSource() == cancelButton)
         {
            this.dispose();
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }      
   }
}
