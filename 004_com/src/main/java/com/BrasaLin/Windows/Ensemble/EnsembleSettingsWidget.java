package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
   protected GenericObjectListener objectListener = new GenericObjectListener();

   public GenericObjectListener getObjectListener() {
      return this.objectListener;
   }

   protected JTextField numberFieldOne = new JTextField("");
   protected JTextField numberFieldTwo = new JTextField("");
   protected ComboStringListWrapper typeCombo = new ComboStringListWrapper(STRINGS[10]);
   protected ComboStringListWrapper workerCombo = new ComboStringListWrapper(STRINGS[23]);
   protected JButton actionButton = new JButton(STRINGS[3]);
   protected JCheckBox enabledCheckBox;
   protected ParameterTree parameters;
   private static final String[] STRINGS;

   // Decodes the string table.
   static {
      String[] decoded = new String[25];
      int index = 0;
      String data = "";
      int dataLength = ""
            .length();
      char chunkLength = '\u0007';
      int offset = -1;
      outer: while (true) {
         int key = 101;
         offset++;
         String chunk = data.substring(offset, offset + chunkLength);
         int pass = -1;
         while (true) {
            int passState = pass;
            int passCopy = pass;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            char[] buffer = chars;
            int keyCopy = key;
            int position = 0;
            while (true) {
               int countCopy = charCount;
               char[] bufferCopy = buffer;
               int keyValue = keyCopy;
               charCount = countCopy;
               if (countCopy <= position) {
                  String text = new String(buffer).intern();
                  int remaining = charCount;
                  switch (passState) {
                     case 0:
                        decoded[index++] = text;
                        if ((offset += chunkLength) < dataLength) {
                           chunkLength = data.charAt(offset);
                           break;
                        }
                        STRINGS = decoded;
                        break outer;
                     default:
                        decoded[index++] = text;
                        if ((offset += chunkLength) < dataLength) {
                           chunkLength = data.charAt(offset);
                           continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\n';
                        offset = -1;
                        break;
                  }
                  key = 30;
                  offset++;
                  chunk = data.substring(offset, offset + chunkLength);
                  pass = 0;
                  break;
               }
               char[] target = buffer;
               int mixKey = keyCopy;
               int targetIndex = position;
               char original = target[targetIndex];
               int mask;
               switch (position % 7) {
                  case 0:
                     mask = 71;
                     break;
                  case 1:
                     mask = 105;
                     break;
                  case 2:
                     mask = 70;
                     break;
                  case 3:
                     mask = 79;
                     break;
                  case 4:
                     mask = 119;
                     break;
                  case 5:
                     mask = 101;
                     break;
                  default:
                     mask = 19;
                     break;
               }
               target[targetIndex] = (char) (original ^ (mixKey ^ mask));
               position++;
            }
         }
      }
   }

   public EnsembleSettingsWidget(int level, String id, ParameterTree data) {
      super(LinearLayoutWidget.Direction.Vertical, level, id);
      int isSetup = EnsembleKeySelector.addSecondPickItem();

      try {
         RefractionContext context = RefractionContext.getInstance();
         this.parameters = data;
         this.enabledCheckBox = new JCheckBox(STRINGS[13]);
         this.addComponent(this.enabledCheckBox, 0);
         GridLayoutWidget g = this.createGridLayoutWidget(level, 0);
         int row = 0;
         g.addSimple(row++, new JLabel(STRINGS[24]), this.typeCombo);
         g.addSimple(row++, new JLabel(STRINGS[0]), this.workerCombo);
         g.addSimple(row++, new JLabel(STRINGS[12]), this.numberFieldOne);
         g.addSimple(row++, new JLabel(STRINGS[17]), this.numberFieldTwo);
         g.addSimple(row++, new JLabel(" "), this.actionButton);
         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
         this.typeCombo.listener().addListener(this);
         this.workerCombo.listener().addListener(this);
         this.numberFieldOne.addActionListener(this);
         this.numberFieldTwo.addActionListener(this);
         this.enabledCheckBox.addActionListener(this);
         ArrayList<String> typeData = new ArrayList<>();
         typeData.add(STRINGS[6]);
         typeData.add(STRINGS[18]);
         typeData.add(STRINGS[20]);
         this.typeCombo.setStringArray(typeData);
         this.typeCombo.setPreferredSelected(this.parameters.string_get(STRINGS[4], STRINGS[16]));
         String selected = this.typeCombo.getSelectedString();
         ArrayList<String> workerSearch;
         if(selected.equalsIgnoreCase(STRINGS[20])) {
            workerSearch = context.getTraceData().traceTable().columns();
            if(isSetup == 0)
               workerSearch = context.getColumnSource().columnsForType(selected);
         } else {
            workerSearch = context.getColumnSource().columnsForType(selected);
         }

         this.workerCombo.setStringArray(workerSearch);
         this.workerCombo.setPreferredSelected(this.parameters.string_get(STRINGS[14], STRINGS[5]));
         this.numberFieldOne.setText(this.parameters.string_get(STRINGS[11], ""));
         this.numberFieldTwo.setText(this.parameters.string_get(STRINGS[2], STRINGS[21]));
         this.enabledCheckBox.setSelected(this.parameters.bool_get(STRINGS[9], false));
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   public void setEnabledChecked(boolean enabled) {
      try {
         this.enabledCheckBox.setSelected(enabled);
         this.parameters.bool_put(STRINGS[19], this.enabledCheckBox.isSelected());
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   public void saveSettings() {
      try {
         this.parameters.string_put(STRINGS[15], this.typeCombo.getSelectedString());
         this.parameters.string_put(STRINGS[1], this.workerCombo.getSelectedString());
         this.parameters.double_put(STRINGS[7], Tools_Widget.extractDouble(this.numberFieldOne, 0.0D, -1.0E20D, 1.0E20D));
         this.parameters.double_put(STRINGS[8], Tools_Widget.extractDouble(this.numberFieldTwo, 0.0D, -1.0E20D, 1.0E20D));
         this.parameters.bool_put(STRINGS[9], this.enabledCheckBox.isSelected());
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   protected void saveAndNotify() {
      try {
         this.saveSettings();
         this.objectListener.broadcast(this, null);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public void actionPerformed(ActionEvent e) {
      try {
         this.saveAndNotify();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }

   public void handleGenericObjectListener(Object w, Object data) {
      int isSetup = EnsembleKeySelector.getState();

      try {
         RefractionContext context = RefractionContext.getInstance();
         if(w == this.typeCombo) {
            String selected = this.typeCombo.getSelectedString();
            ArrayList<String> workerSearch;
            if(selected.equalsIgnoreCase(STRINGS[22])) {
               workerSearch = context.getTraceData().traceTable().columns();
               if(isSetup != 0)
                  workerSearch = context.getColumnSource().columnsForType(selected);
            } else {
               workerSearch = context.getColumnSource().columnsForType(selected);
            }

            this.workerCombo.setStringArray(workerSearch);
         }

         this.saveAndNotify();
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }
}
