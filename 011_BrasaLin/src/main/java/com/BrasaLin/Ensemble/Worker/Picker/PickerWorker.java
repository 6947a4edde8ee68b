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
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
   protected Ensemble outputEnsemble = null;
   protected float[] values = null;
   protected LinearLayoutWidget editorLayout;
   protected SliderWidget slider;
   protected String typeName;
   protected JTextField firstValueField;
   protected JTextField secondValueField;
   protected JTextField nameField;
   protected JButton broadcastButton;
   private static final String[] stringTable;

   // Decodes the string table: chunks are XOR-ed with a position mask and a per-pass key.
   static {
      String[] table = new String[24];
      int count = 0;
      String encoded = "";
      int length = "".length();
      char chunkLength = '\u0007';
      int position = -1;

      outer:
      while (true) {
         int key = 9;
         ++position;
         String chunk = encoded.substring(position, position + chunkLength);
         int mode = -1;

         while (true) {
            char[] chars = chunk.toCharArray();

            for (int i = 0; i < chars.length; ++i) {
               int mask;
               switch (i % 7) {
               case 0:
                  mask = 101;
                  break;
               case 1:
                  mask = 7;
                  break;
               case 2:
                  mask = 37;
                  break;
               case 3:
                  mask = 23;
                  break;
               case 4:
                  mask = 13;
                  break;
               case 5:
                  mask = 91;
                  break;
               default:
                  mask = 74;
                  break;
               }

               chars[i] = (char)(chars[i] ^ (key ^ mask));
            }

            String decoded = (new String(chars)).intern();
            switch (mode) {
            case 0:
               table[count++] = decoded;
               if ((position += chunkLength) < length) {
                  chunkLength = encoded.charAt(position);
                  break;
               }

               stringTable = table;
               break outer;
            default:
               table[count++] = decoded;
               if ((position += chunkLength) < length) {
                  chunkLength = encoded.charAt(position);
                  continue outer;
               }

               encoded = "";
               length = "".length();
               chunkLength = '\u000e';
               position = -1;
               break;
            }

            key = 5;
            ++position;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
         }
      }
   }

   public PickerWorker() {
      String[] strings = stringTable;
      this.typeName = strings[12];

      try {
         this.workerTitle = strings[22];
         this.workerCategory = strings[6];
         this.workerDescription = strings[3];
         this.workerEnabled = true;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public String uniqueID() {
      return stringTable[10];
   }

   public void handleParameterWidgetChanged(Object source) {
      try {
         this.writeWidgetsToParams(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public void getParametersFromWidget() {
      try {
         if (this.editorLayout == null) {
            return;
         }

         this.writeWidgetsToParams(false);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public boolean hasEditorWidget() {
      return true;
   }

   @Override
   public JComponent editorWidget() throws Exception {
      try {
         if (this.editorLayout == null) {
            RefractionContext context = RefractionContext.getInstance();
            context.checkState();
            this.editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget grid = this.editorLayout.createGridLayoutWidget(3, 0);
            this.firstValueField = new JTextField("");
            this.secondValueField = new JTextField(stringTable[21]);
            this.nameField = new JTextField(stringTable[7]);
            int row = 0;
            grid.addSimple(row++, new JLabel(stringTable[19]), this.firstValueField);
            grid.addSimple(row++, new JLabel(stringTable[2]), this.secondValueField);
            grid.addSimple(row++, new JLabel(stringTable[23]), this.nameField);
            this.firstValueField.setText(parameters.string_get(stringTable[0], ""));
            this.secondValueField.setText(parameters.string_get(stringTable[4], stringTable[11]));
            this.nameField.setText(parameters.string_get(stringTable[23], stringTable[7]));
            this.firstValueField.addActionListener(this);
            this.secondValueField.addActionListener(this);
            this.editorLayout.createGapLabel(20);
            this.broadcastButton = this.editorLayout.createButton(stringTable[5], this, 0);
            this.editorLayout.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(this.editorLayout, -2, null, true);
         }

         return this.editorLayout;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   protected void writeWidgetsToParams(boolean notify) {
      try {
         if (this.editorLayout == null) {
            return;
         }

         parameters.double_put(stringTable[8], Tools_Widget.extractDouble(this.firstValueField, 0.0D, 0.0D, 5000.0D));
         parameters.double_put(stringTable[14], Tools_Widget.extractDouble(this.secondValueField, 0.0D, 0.0D, 5000.0D));
         parameters.string_put(stringTable[13], this.nameField.getText());
         if (notify) {
            this.broadcast(this, stringTable[16]);
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public void itemStateChanged(ItemEvent event) {
      try {
         this.writeWidgetsToParams(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         if (this.broadcastButton == event.getSource()) {
            this.broadcast(this, stringTable[18]);
            return;
         }

         this.writeWidgetsToParams(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

   }

   @Override
   public String getColumnName() {
      try {
         return parameters.string_get(stringTable[23], stringTable[9]);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return stringTable[7];
      }
   }

   protected void work(Ensemble ensemble) throws Exception {
      try {
         RefractionContext context = RefractionContext.getInstance();
         context.checkState();
         this.outputEnsemble = ensemble;
         double firstValue = parameters.double_get(stringTable[0], 0.0D);
         double secondValue = parameters.double_get(stringTable[4], 50.0D);
         String name = parameters.string_get(stringTable[23], stringTable[7]);
         if (name.length() < 2) {
            this.success = false;
            this.errorMessage = stringTable[15];
            return;
         }

         if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
            this.success = false;
            this.errorMessage = stringTable[1];
            return;
         }

         EnsembleHelper.addColumn(ensemble, name, (float)firstValue, (float)secondValue);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         this.success = false;
         this.errorMessage = e.getMessage();
      }
   }

   public int outputCount() {
      return 1;
   }

   public boolean outputValid(int index) throws Exception {
      try {
         if (index != 0) {
            return false;
         } else {
            return this.outputEnsemble != null;
         }
      } catch (Exception e) {
         try {
            throw wrapException(e);
         } catch (Exception e1) {
            throw wrapException(e1);
         }
      }
   }

   public String outputName(int index) throws Exception {
      try {
         if (index == 0) {
            return stringTable[17];
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      return stringTable[20];
   }

   @Override
   public Ensemble output(int index) throws Exception {
      try {
         return index == 0 ? this.outputEnsemble : null;
      } catch (Exception e) {
         throw wrapException(e);
      }
   }

   public void reloadEditorWidgetFromParams() {
   }

   private static Exception wrapException(Exception e) {
      return e;
   }
}
