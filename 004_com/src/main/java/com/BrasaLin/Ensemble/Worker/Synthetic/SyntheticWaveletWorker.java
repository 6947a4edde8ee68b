package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticWaveletWorker extends EnsembleWorker_Base implements ActionListener
   {
   protected Ensemble ensemble = null;
   
   protected LinearLayoutWidget editorLayout = null;
   protected JTextField extraValueField;
   protected JTextField offsetField;
   protected JTextField firstVelocityField;
   protected JTextField secondVelocityField;

   public SyntheticWaveletWorker()
      {
      try
         {
         displayName = STRINGS[13];
         category = STRINGS[6];
         description = STRINGS[17];
         threadSafe = true;
         interactive = cacheable = false;
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

   @Override
   public String uniqueID()
      {
      return STRINGS[8];
      }

   @Override
   public void actionPerformed(ActionEvent e)
      {
      try
         {
         updateParameters(true);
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
         updateParameters(false);
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

   public void updateParameters(boolean broadcast)
      {
      try
         {
         if (editorLayout == null) return;
         params.double_put(STRINGS[18], Tools_Widget.extractDouble(offsetField, 50.0, -9000.0, 9000.0));
         params.double_put(STRINGS[4], Tools_Widget.extractDouble(firstVelocityField, 2500.0, 600.0, 9000.0));
         params.double_put(STRINGS[5], Tools_Widget.extractDouble(secondVelocityField, 6000.0, 1000.0, 25000.0));

         if (broadcast)
            this.broadcast(this, STRINGS[10]);
         }
      catch (Exception e)
         {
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
      try
         {
         if (editorLayout == null)
            {
            editorLayout = LinearLayoutWidget.vert(3, null);

            double firstVelocity = params.double_get(STRINGS[4], 2400.0);
            double secondVelocity = params.double_get(STRINGS[5], 6000.0);
            double offset = params.double_get(STRINGS[18], 0.0);

            offsetField = new JTextField(Double.toString(offset));
            firstVelocityField = new JTextField(Double.toString(firstVelocity));
            secondVelocityField = new JTextField(Double.toString(secondVelocity));
 
            offsetField.addActionListener(this);
            firstVelocityField.addActionListener(this);
            secondVelocityField.addActionListener(this);
 
            GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, STRINGS[2], 0);

            int rowNumber = 0;
 
            gridLayout.addSimple(rowNumber++, new JLabel(STRINGS[11]), offsetField);
            gridLayout.addSimple(rowNumber++, new JLabel(STRINGS[4]), firstVelocityField);
            gridLayout.addSimple(rowNumber++, new JLabel(STRINGS[5]), secondVelocityField);

            editorLayout.addStretch(10);

            getParametersFromWidget();
            }
         return editorLayout;
         }
      catch (Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   protected void work(Ensemble ensemble) throws Exception
      {      
      int[] blah = ControlFlags.current();
      
      try
         {
         this.ensemble = ensemble;

         if (ensemble.traceCount() < 1) return;

         updateParameters(false);

         double firstVelocity = params.double_get(STRINGS[0], 2400.0);
         double secondVelocity = params.double_get(STRINGS[7], 6000.0);
         double offset = params.double_get(STRINGS[3], 0.0);

         double fudgeFactor = Math.sqrt(secondVelocity * secondVelocity - firstVelocity * firstVelocity) / (secondVelocity * firstVelocity);

         int distanceIndex = ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[18]);
         int farIndex = ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[18]);
         int offsetIndex = ensemble.dictionary().getEntryIndex(STRINGS[12], STRINGS[1]);

         EnsembleTrace trace;
         double distance, farDistance;
         double position;
         double firstBreak, secondBreak;

         float[] samples = new float[400];
         float value;

         float si = 4.0f;
         int ns = 400;

         for (int traceNumber=0; traceNumber<ensemble.traceCount(); traceNumber++)
            {
            trace = ensemble.trace(traceNumber);

            distance = trace.header().getDouble(distanceIndex);
            farDistance = trace.header().getDouble(farIndex);
            position = trace.header().getDouble(offsetIndex);

            distance = Math.max(1, distance - offset);
            farDistance = Math.max(1, farDistance - offset);

            distance *= fudgeFactor;
            farDistance *= fudgeFactor;

            firstBreak = position / firstVelocity;
            secondBreak = distance + farDistance + position / secondVelocity;
            
            if (blah == null) break;

            for (int i=0; i<ns; i++)
               {
               samples[i] = 0.0f;

               // damped cosine wavelet centred on the first break
               float d = (float)Math.abs(firstBreak - i*0.001*si);
               value = 3.0f * (float)(Math.cos(d / 0.007f) * Math.exp(0.0 - d / 0.012f));

               samples[i] += value;

               if (secondBreak < firstBreak)
                  {
                  d = (float)Math.abs(secondBreak - i*0.001*si);
                  value = 3.0f * (float)(Math.cos(d / 0.007f) * Math.exp(0.0 - d / 0.012f));

                  samples[i] += value;
                  }
                  
               if (blah == null) break;
               }
            if (blah == null) break;

            trace.data().insertArray(samples, ns);
            trace.data().setFirstSampleCoord(0.0f);
            trace.data().setSampleInterval(si);
            }
         }
      catch (Exception e)
         {
         ExceptionMonitor.add(e);

         success = false;
         errorMessage = e.getMessage();
         }
      }

   public int outputCount()
      {
      return 1;
      }

   public boolean outputValid(int i) throws Exception
      {
      try
         {
         switch(i)
            {
            case 0: // ensemble output
               return ensemble != null;

            default:
               return false;
            }
         }
      catch (Exception e)
         {
         throw passThrough(e);
         }
      }

   public String outputName(int i) throws Exception
      {
      try
         {
         switch(i)
            {
            case 0: // ensemble
               return STRINGS[15];

            default:
               return STRINGS[9];
            }
         }
      catch (Exception e)
         {
         throw passThrough(e);
         }
      }

   @Override
   public Ensemble output(int i) throws Exception
      {
      try
         {
         switch(i)
            {
            case 0: // ensemble
               return ensemble;

            default:
               return null;
            }
         }
      catch (Exception e)
         {
         throw passThrough(e);
         }
      }

   public void reloadEditorWidgetFromParams()
      {
      }

   private static Exception passThrough(Exception e)
      {
      return e;
      }

   private static final String[] STRINGS;

   static
      {
      String[] decoded = new String[19];
      int count = 0;
      String source = "";
      int sourceLength = ""
            .length();
      char chunkLength = '\u0002';
      int position = -1;
      outer: while (true)
         {
         int key = 101;
         position++;
         String chunk = source.substring(position, position + chunkLength);
         int mode = -1;
         while (true)
            {
            int currentMode = mode;
            int unusedMode = mode;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            char[] buffer = chars;
            int currentKey = key;
            int index = 0;
            while (true)
               {
               int remaining = charCount;
               char[] bufferView = buffer;
               int keyCopy = currentKey;
               charCount = remaining;
               if (remaining <= index)
                  {
                  String value = new String(buffer).intern();
                  int lengthCopy = charCount;
                  switch (currentMode)
                     {
                     case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                           {
                           chunkLength = source.charAt(position);
                           break;
                           }
                        STRINGS = decoded;
                        break outer;
                     default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                           {
                           chunkLength = source.charAt(position);
                           continue outer;
                           }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\t';
                        position = -1;
                        break;
                     }
                  key = 59;
                  position++;
                  chunk = source.substring(position, position + chunkLength);
                  mode = 0;
                  break;
                  }
               char[] target = buffer;
               int mixKey = currentKey;
               int slot = index;
               char original = target[slot];
               int salt;
               switch (index % 7)
                  {
                  case 0:
                     salt = 33;
                     break;
                  case 1:
                     salt = 10;
                     break;
                  case 2:
                     salt = 76;
                     break;
                  case 3:
                     salt = 106;
                     break;
                  case 4:
                     salt = 107;
                     break;
                  case 5:
                     salt = 110;
                     break;
                  default:
                     salt = 82;
                     break;
                  }
               target[slot] = (char) (original ^ (mixKey ^ salt));
               index++;
               }
            }
         }
      }
   }
