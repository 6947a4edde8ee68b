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

/*
   =======================================================================
   ===================  Trace Selection by Header Gate  ==================
   =======================================================================
 */

public class EchosValueType extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
   protected Ensemble ensemble = null;

   protected LinearLayoutWidget layoutWidget;   // Main layout widget, returned by editorWidget().
   protected JTextField nameField, valueField, minField, maxField;

   private static String[] flowTokens;
   private static final String[] STRINGS;

   // Decodes the string table used by this worker.
   static
   {
      String[] decoded = new String[22];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      setFlowTokens(null);
      char chunkLength = '\u0006';
      int position = -1;
      nextChunk:
      while (true)
      {
         int key = 64;
         position++;
         String chunk = data.substring(position, position + chunkLength);
         int phase = -1;
         while (true)
         {
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
               int mask;
               switch (i % 7)
               {
                  case 0:
                     mask = 55;
                     break;
                  case 1:
                     mask = 27;
                     break;
                  case 2:
                     mask = 13;
                     break;
                  case 3:
                     mask = 19;
                     break;
                  case 4:
                     mask = 97;
                     break;
                  case 5:
                     mask = 35;
                     break;
                  default:
                     mask = 88;
                     break;
               }
               chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            String text = new String(chars).intern();
            switch (phase)
            {
               case 0:
                  decoded[count++] = text;
                  if ((position += chunkLength) < dataLength)
                  {
                     chunkLength = data.charAt(position);
                     break;
                  }
                  STRINGS = decoded;
                  break nextChunk;
               default:
                  decoded[count++] = text;
                  if ((position += chunkLength) < dataLength)
                  {
                     chunkLength = data.charAt(position);
                     continue nextChunk;
                  }
                  data = "";
                  dataLength = "".length();
                  chunkLength = '\u0006';
                  position = -1;
                  break;
            }
            key = 92;
            position++;
            chunk = data.substring(position, position + chunkLength);
            phase = 0;
         }
      }
   }

   public EchosValueType()
   {
      try
      {
         workerName = STRINGS[14];
         workerGroup = STRINGS[4];
         workerDescription = STRINGS[17];
         workerFlag = false;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public String uniqueID()
   {
      return STRINGS[16];
   }

   /* ========================================================================
      =================== StorePECOSWidgetValuesInVariables ==================
      ========================================================================
      Copies the current widget values into the parameter tree, and
      broadcasts a change when asked to.
    */
   protected void storeWidgetValues(boolean broadcastChange)
   {
      try
      {
         double minVal = Tools_Widget.extractDouble(minField,  0.0,  -1e20, 1e20);
         double maxVal = Tools_Widget.extractDouble(maxField,  0.0,  -1e20, 1e20);
         try
         {
            parameters.string_put(STRINGS[15], nameField.getText());
            parameters.string_put(STRINGS[0], valueField.getText());
            parameters.double_put(STRINGS[12], minVal);
            parameters.double_put(STRINGS[5], maxVal);
            if (broadcastChange)
               broadcast(this, STRINGS[2]);
         }
         catch (Exception ex)
         {
            throw wrapException(ex);
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void handleGenericObjectListener(Object sender, Object inMessage)
   {
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      {
         storeWidgetValues(true);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         storeWidgetValues(true);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void handleParameterWidgetChanged(Object sender)
   {
      try
      {
         storeWidgetValues(true);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void getParametersFromWidget()
   {
      try
      {
         if (layoutWidget == null)
            return;

         // Store the widget values without broadcasting a change.
         storeWidgetValues(false);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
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
      try
      {
         if (layoutWidget == null)
         {
            layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            String nameStr       = parameters.string_get(STRINGS[15], "");
            String valStr        = parameters.string_get(STRINGS[0], "");
            double minV          = parameters.double_get(STRINGS[12], 0.0);
            double maxV          = parameters.double_get(STRINGS[5], 1000.0);
            parameters.bool_get(STRINGS[6], true);

            nameField = new JTextField(nameStr);
            valueField = new JTextField(valStr);
            nameField.addActionListener(this);
            valueField.addActionListener(this);

            minField = new JTextField(Double.toString(minV));
            maxField = new JTextField(Double.toString(maxV));
            minField.addActionListener(this);
            maxField.addActionListener(this);
            GridLayoutWidget grid = layoutWidget.createGridLayoutWidget(3, 0);
            grid.addSimple(0, new JLabel(STRINGS[20]), nameField);
            grid.addSimple(1, new JLabel(STRINGS[1]), valueField);
            grid.addSimple(2, new JLabel(STRINGS[7]), minField);
            grid.addSimple(3, new JLabel(STRINGS[8]), maxField);
            layoutWidget.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
         }
         return (layoutWidget);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public void reloadEditorWidgetFromParams()
   {
   }

   protected void work(Ensemble inEnsemble) throws Exception
   {
      String[] tokens = getFlowTokens();
      try
      {
         ensemble = inEnsemble;
         String valueName = parameters.string_get(STRINGS[13], "");
         String selvalStr = parameters.string_get(STRINGS[18], "");
         double minAllowed = parameters.double_get(STRINGS[10], 0.0);
         double maxAllowed = parameters.double_get(STRINGS[9], 1000.0);
         parameters.bool_get(STRINGS[3], true);

         // Is the echos value type even mentioned anywhere in the header?
         if (!ensemble.dictionary().containsEntry(valueName, selvalStr))
         {
            workSucceeded = false;
            errorMessage = STRINGS[21];
            return;
         }

         int vtypeIndex = ensemble.dictionary().getEntryIndex(valueName, selvalStr);

         // Scan the traces from the end and remove each one whose header value lies outside the allowed range.
         for (int traceIndex = ensemble.traceCount() - 1; traceIndex >= 0; traceIndex--)
         {
            double traceVal = ensemble.trace(traceIndex).header().getDouble(vtypeIndex);

            if (tokens != null)
               return;

            if ((traceVal < minAllowed) || (traceVal > maxAllowed))
            {
               ensemble.removeTrace(traceIndex);
            }
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         workSucceeded = false;
         errorMessage = ex.getMessage();
      }
   }

   /* ================== Provide output Information to Outside World ================== */
   public int outputCount()
   {
      return 1;
   }

   public boolean outputValid(int index) throws Exception
   {
      try
      {
         if (index != 0)
            return false;
         return ensemble != null;
      }
      catch (Exception ex)
      {
         throw wrapException(ex);
      }
   }

   public String outputName(int index) throws Exception
   {
      try
      {
         if (index == 0)
            return STRINGS[19];
         return STRINGS[11];
      }
      catch (Exception ex)
      {
         throw wrapException(ex);
      }
   }

   @Override
   public Ensemble output(int index) throws Exception
   {
      try
      {
         if (index == 0)
            return ensemble;
         return null;
      }
      catch (Exception ex)
      {
         throw wrapException(ex);
      }
   }

   // Sets the shared token array checked while working.
   public static void setFlowTokens(String[] tokens)
   {
      flowTokens = tokens;
   }

   public static String[] getFlowTokens()
   {
      return flowTokens;
   }

   private static Exception wrapException(Exception ex)
   {
      return ex;
   }

}
