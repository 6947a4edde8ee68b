package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Selects traces in range [min,max] by trace header in specified word.
 * Errors are reported through the valid flag and the error message.
 */
public class TraceRangeSelector extends EnsembleWorker_Base
   implements GenericObjectListener.Listener,
   ActionListener,
   IParameterWidgetListener,
   ItemListener
{

   // Result ensemble.
   protected Ensemble ensemble = null;

   // Editor layout, if any.
   protected LinearLayoutWidget editorLayout;

   // Two text fields for specifying header word.
   // First is instance name, second is key.
   protected JTextField firstTextField;
   protected JTextField secondTextField;

   // Text fields for min, max.
   protected JTextField minField;
   protected JTextField maxField;

   //==============================================================

   private static int[] intHolder;

   // String table, decoded once when the class is loaded.
   private static final String[] strings = decodeStrings();

   private static String[] decodeStrings() {
      String[] decoded = new String[22];
      int count = 0;
      String encoded = "";
      int encodedLength = ""
            .length();
      int[] holder = new int[1];
      char chunkLength = '\u000e';
      int position = -1;
      setIntHolder(holder);
      nextChunk:
      while (true) {
         int key = 27;
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         int mode = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            for (int k = 0; k < chars.length; k++) {
               int mask;
               switch (k % 7) {
                  case 0: mask = 48; break;
                  case 1: mask = 122; break;
                  case 2: mask = 127; break;
                  case 3: mask = 21; break;
                  case 4: mask = 82; break;
                  case 5: mask = 127; break;
                  default: mask = 53; break;
               }
               chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            switch (mode) {
               case 0:
                  decoded[count++] = value;
                  if ((position += chunkLength) < encodedLength) {
                     chunkLength = encoded.charAt(position);
                     break;
                  }
                  return decoded;
               default:
                  decoded[count++] = value;
                  if ((position += chunkLength) < encodedLength) {
                     chunkLength = encoded.charAt(position);
                     continue nextChunk;
                  }
                  // Switch to the second encoded block.
                  encoded = "";
                  encodedLength = ""
                        .length();
                  chunkLength = '!';
                  position = -1;
                  break;
            }
            key = 14;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
         }
      }
   }

   public static void setIntHolder(int[] holder) {
      intHolder = holder;
   }

   public static int[] getIntHolder() {
      return intHolder;
   }

   private static Exception backToRegularException(Exception e) {
      return e;
   }

   //==============================================================

   public TraceRangeSelector()
   {
      super();

      try {
         // UI hints.
         displayCategory = strings[21];
         displayName = strings[17];
         launch = strings[6];
         hintFlag = false;

      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public String uniqueID()
   {
     return strings[20];
   }

   //==============================================================

   // Note parameter handler.
   public void handleParameterWidgetChanged(Object src)
   {
      try {
         this.updateParameters(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   //==============================================================

   // Convert text field values into parameters.
   protected void updateParameters(boolean updateThePane)
   {
      try {
         double min =
            Tools_Widget.extractDouble(minField,
               0.0, -1e20, 1e20);

         double max =
            Tools_Widget.extractDouble(maxField,
               0.0, -1e20, 1e20);

         try {
            parameterTree.string_put(strings[10], firstTextField.getText());
            parameterTree.string_put(strings[12], secondTextField.getText());
            parameterTree.double_put(strings[16], min);
            parameterTree.double_put(strings[13], max);

            if (updateThePane)
               broadcast(this, strings[9]);

         } catch (Exception e) {
            throw backToRegularException(e);
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

@Override
public void handleGenericObjectListener(Object arg0, Object arg1) {
}

   //==============================================================
   // ItemListener
   //==============================================================

   @Override
   public void itemStateChanged(ItemEvent ie)
   {
      try {
         this.updateParameters(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   //==============================================================
   // ActionListener
   //==============================================================

   // Listener convert to parameters, then notfiy others.
   @Override
   public void actionPerformed(ActionEvent ae)
   {
      try {
         this.updateParameters(true);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   //==================== Editor Widget Support ===================

   /*
    * Copy the widget values into the parameters, if the editor
    * has been created.
    */
   @Override
   public void getParametersFromWidget()
   {
      try {
         if (editorLayout == null)
            return;

         updateParameters(false);

      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public boolean hasEditorWidget()
   {
      return true;
   }

   @Override
   public JComponent editorWidget() throws Exception
   {
      try {
         if (editorLayout == null) {
            editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // Fetch parameter value(s) from our parameter pane.
            String firstText =
               this.parameterTree.string_get(strings[10], "");
            String secondText =
               this.parameterTree.string_get(strings[12], "");
            double min =
               this.parameterTree.double_get(strings[16], 0.0);
            double max =
               this.parameterTree.double_get(strings[13], 1000.0);
            this.parameterTree.bool_get(strings[18], true);

            // Prepare text fields.
            this.firstTextField = new JTextField(firstText);
            this.secondTextField = new JTextField(secondText);
            this.firstTextField.addActionListener(this);
            this.secondTextField.addActionListener(this);
            this.minField = new JTextField(Double.toString(min));
            this.maxField = new JTextField(Double.toString(max));
            this.minField.addActionListener(this);
            this.maxField.addActionListener(this);

            final GridLayoutWidget gridLayout =
               editorLayout.createGridLayoutWidget(3, 0);

            // To keep things as clean as possible, should we hitch
            // the item change listeners to make this update on text
            // changes?
            gridLayout.addSimple(0, new JLabel(strings[11]), firstTextField);
            gridLayout.addSimple(1, new JLabel(strings[19]), secondTextField);
            gridLayout.addSimple(2, new JLabel (strings[7]), minField);
            gridLayout.addSimple(3, new JLabel (strings[0]), maxField);
            editorLayout.addStretch(10);

            // Set size of font.
            Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
         }

         return editorLayout;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * Nothing to reload; editorWidget reads the parameters when it
    * creates the widget.
    */
   @Override
   public void reloadEditorWidgetFromParams()
   {
   }

   //==============================================================

   protected void work(Ensemble ens_in) throws Exception
   {
      int[] iH = getIntHolder();
      try {

         this.ensemble = ens_in;

         String firstText =
            this.parameterTree.string_get(strings[15], "");
         String secondText =
            this.parameterTree.string_get(strings[8], "");
         double min =
            this.parameterTree.double_get(strings[1], 0.0);
         double max =
            this.parameterTree.double_get(strings[3], 1000.0);
         this.parameterTree.bool_get(strings[2], true);

         // Does instance-key parameter exist? Must exist in order
         // to access.
         if (! this.ensemble.dictionary().containsEntry(firstText, secondText)) {
            this.valid = false;
            this.errorMessage = strings[4];
            return;
         }

         // What is index for key in instance-key parameter?
         // Access through that index.
         int entry_index =
            this.ensemble.dictionary().getEntryIndex(firstText, secondText);

         // Walk traces from last to first, removing those whose header
         // value lies outside [min, max].
         for (int i = this.ensemble.traceCount()-1 ;; i--) {
          if (i < 0)
            return;
          try {
            double v = this.ensemble.trace(i).header().getDouble(entry_index);
            if (iH == null) 
              return;
            if ((v < min) ||
                (v > max))
              this.ensemble.removeTrace(i);
          } catch (Exception e) {
            throw backToRegularException(e);
          }

          if (iH == null)
              return;
         }

      } catch (Exception e) {
         ExceptionMonitor.add(e);
         this.valid = false;
         this.errorMessage = e.getMessage();
      }
   }

   public int outputCount()
   {
      return 1;
   }

   public boolean outputValid(int index) throws Exception
   {
      try {
        switch (index)
        {
          case 0:
            return (ensemble == null) ? false : true;
          default:
            return false;
        }
      } catch (Exception e) {
          throw backToRegularException(e);
      }
   }

   public String outputName(int index) throws Exception
   {
      try {
      switch (index)
      {
         case 0:
            return strings[5];
         default:
            return strings[14];
      }
      }catch (Exception e) {
          throw backToRegularException(e);
      }
   }

   // 0-th output is the result ensemble.
   @Override
   public Ensemble output(int index) throws Exception
   {
      try {

        switch (index)
        {
          case 0:
            return ensemble;
          default:
            return null;
        }
      } catch (Exception e) {
          throw backToRegularException(e);
      }
   }

}
