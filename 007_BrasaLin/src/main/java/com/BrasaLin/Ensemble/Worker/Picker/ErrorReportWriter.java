/*
 * A pipeline worker that writes a summary of pick differences to a text file. The editor takes a
 * destination path and two column names, and saveToParams stores them in params. work reads these
 * back, finds header indices in the ensemble dictionary and walks the traces, skipping any that
 * carry one of three flags. For the rest it collects the absolute difference between the two float
 * columns as a minimum, maximum and sum. When the loop runs to the end, one formatted line with
 * min, max and average is written, overwriting the file, but only if at least one trace was
 * counted. Failures in work are reported and mark the run unsuccessful with the error's message.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ErrorReportWriter extends EnsembleWorker_Base implements IParameterWidgetListener,
               ActionListener, ItemListener, GenericObjectListener.Listener
{
   /**
    * Both automatic flags are cleared and the editor is left unbuilt until editorWidget is called.
    */
   public ErrorReportWriter()
   {
          int hash = PickingEnsembleWorker.variantCode();
         editorLayout = null;
       autoUpdate = false;
       autoRun = false;
       
       workerCategory = strings[7];
       workerName = strings[14];
       workerDescription = strings[17];
       
       editable = true;
       
       // A nonzero variant code also calls RefractionProject.initialize with a new two-element
       // array.
       if(hash != 0) RefractionProject.initialize(new String[2]);
   }
   
   public String uniqueID()
   {
       return strings[23];
   }

   public boolean hasEditorWidget()
   {
       return true;
   }

   public JComponent editorWidget()
       throws Exception
   {
       // The grid is built on the first call only, and later calls return the same layout.
       if(editorLayout == null)
       {
           // Each row is a label in column 0 and a field in column 1, with the browse button in
           // column 2 of row 0 and the action button alone in row 3.
           editorLayout = new GridLayoutWidget(3);
           
           pathLabel = editorLayout.createLabel(strings[13], 0, 0);
           pathField = editorLayout.createTextField("", 0, 1, 1.0D, 1.0D, 1, 1);
           browseButton = editorLayout.createButton(strings[26], this, 0, 2);

           firstLabel = editorLayout.createLabel(strings[29], 1, 0);
           firstField = editorLayout.createTextField(strings[9], 1, 1, 1.0D, 1.0D, 1, 1);
           
           secondLabel = editorLayout.createLabel(strings[22], 2, 0);
           secondField = editorLayout.createTextField(strings[16], 2, 1, 1.0D, 1.0D, 1, 1);

           actionButton = editorLayout.createButton(strings[11], this, 3, 0); 
           
           // The default destination joins a system property value with a fixed suffix, and it is
           // saved at once without broadcasting, so params hold a path before the user edits
           // anything.
           String homePath = System.getProperty(strings[24]);
           String fullDestinationPath = homePath + strings[25];
           
           pathField.setText(fullDestinationPath );
           
           saveToParams(false);
       }
       return editorLayout;
   }

   protected void saveToParams(boolean validate)
   {
       
       // Before editorWidget runs the fields are null, so the getText call throws and the error is
       // only reported.
       try {
           String destination = pathField.getText();
         params.string_put(strings[27], destination);
  
           String firstColumn = firstField.getText();
         params.string_put(strings[19], firstColumn);
         
           String secondColumn = secondField.getText();
         params.string_put(strings[15], secondColumn);
                 
         if(validate) broadcast(this, strings[2]);
       }
       catch(Exception error) {
           ExceptionMonitor.add(error);
       }
   }
   
   public void getParametersFromWidget()
   {
       try 
       {
           // Before the editor exists there is nothing to read, so nothing is saved.
           if(editorLayout == null) return;

           boolean validate = false;
           saveToParams(validate);
       }
       catch(Exception error) {
           ExceptionMonitor.add(error);
       }
   }
   
   protected void work(Ensemble ensemble)
       throws Exception
   {
          int hash = PickingEnsembleWorker.variantCode();
         
         try {
            EnsembleHeaderDictionary headers = ensemble.dictionary();
            int acceptIndex = headers.getEntryIndex(strings[6], strings[3]);
            
            int rejectIndex = ensemble.dictionary().getEntryIndex(strings[12], strings[4]);
            int errorIndex = ensemble.dictionary().getEntryIndex(strings[1], strings[4]);
            
            // Parameters are read at run time, so edits saved from the editor take effect on the
            // next run.
            String pickedKey = params.string_get(firstColumnKey);
            String expectedKey = params.string_get(secondColumnKey);
            String destinationPath = params.string_get(outputPathKey);
            
               int pickedIndex = ensemble.dictionary().getEntryIndex(strings[5], pickedKey);
            int expectedIndex = ensemble.dictionary().getEntryIndex(strings[5], expectedKey);
            
            // min starts at Float.MAX_VALUE and max at -Float.MAX_VALUE so the first counted
            // distance sets both. For distances 2 and 5: min 2, max 5, sum 7, count 2, average
            // 3.5.
            double sum = 0;
            double count = 0;
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            
            boolean stoppedEarly = false;
            boolean writeReport = false;
            for(int traceIndex = 0, traceCount = ensemble.traceCount(); traceIndex < traceCount;
                 traceIndex++)
            {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                Column_Abstract columnData = trace.header();
            
                boolean accepted = columnData.getBool(acceptIndex);
                boolean rejected = columnData.getBool(rejectIndex);
                boolean hasError = columnData.getBool(errorIndex);
                if(hash != 0) { stoppedEarly = true; writeReport = accepted; break; }
                   // A trace with any of the accept, reject or error flags set is left out of the
                   // statistics.
                   boolean ignored = accepted | rejected | hasError;
                
                if(ignored) continue;
                
                float pickedValue = columnData.getFloat(pickedIndex);
                float expectedValue = columnData.getFloat(expectedIndex);
                
                // For example, picked 103.5 against expected 100 gives a distance of 3.5; the sign
                // of the difference is dropped.
                float difference = pickedValue - expectedValue;
                float distance = Math.abs(difference);
                
                if(distance < min) min = distance;
                if(distance > max) max = distance;
                sum += distance;
                ++count;
            }
            if(!stoppedEarly) writeReport = count > 0;
            
            if(writeReport)
            {
                // Sum and count are doubles, so the average is not cut down to an integer.
                double average = sum / count;
                
                // The false flag makes FileWriter truncate any existing file instead of appending
                // to it.
                FileWriter fileWriter = new FileWriter(destinationPath, false);
                PrintWriter out = new PrintWriter(fileWriter);
                
                // The table's format string receives the float min and max and the double average
                // in that order.
                out.printf(strings[18], min, max, average);
                
                out.close();
                fileWriter.close();
            }
         } catch(Exception error) { ExceptionMonitor.add(error); workSucceeded = false; workMessage = error.getMessage(); }
   }

   public int outputCount()
   {
       return 1;
   }

   /**
    * Only index 0 can be valid, and only when outputEnsemble is set.
    */
   public boolean outputValid(int index)
       throws Exception
   {
       if(index != 0)
           return false;
       else
           return outputEnsemble != null;
   }

   public String outputName(int index)
       throws Exception
   {
       // Index 0 gets one name from the table, and any other index gets another.
       return index != 0 ? strings[10] : strings[20];
   }

   public Ensemble output(int index)
       throws Exception
   {
       return index != 0 ? null : outputEnsemble;
   }
   
   public void reloadEditorWidgetFromParams()
   {
   }
   
   public void handleGenericObjectListener(Object sender, Object args)
   {
   }
   
   
   /**
    * Left empty: field edits are saved only by the browse button or when parameters are pulled
    * from the widget.
    */
   public void handleParameterWidgetChanged(Object args)
   {    
   }

   public void actionPerformed(ActionEvent event)
   {
       try 
       {
           // The browse button opens a save dialog, puts the chosen path in the field and saves
           // with a broadcast.
           if(event.getSource() == browseButton)
           {
               String text = strings[0];
               String destination = Tools_Chooser.getSaveFileName(text);

                  pathField.setText(destination);
               boolean validate = true;
               saveToParams(validate);

           }

           // The action button has no effect.
           if(event.getSource() == actionButton)
           {
                                      
           }
       }
       catch(Exception error) {
           ExceptionMonitor.add(error);
       }
   }
  
    public void itemStateChanged(ItemEvent arg0)
    {
    }
   
   Ensemble outputEnsemble;
   JLabel pathLabel;
   
   JTextField pathField;
   JButton browseButton;
   JButton actionButton;
   
   JLabel firstLabel;
   JLabel secondLabel;

   JTextField firstField;
   JTextField secondField;
 
   GridLayoutWidget editorLayout;

   /**
    * Assigned in the static block after the table is built, since their values are read from it.
    */
   static final String outputPathKey;
   static final String firstColumnKey;
   static final String secondColumnKey;
   
   private static final String[] strings;
   
 static
 {
        // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks.
        String[] decoded = new String[30];
        // count is the next free slot in decoded; each chunk of input fills one slot.
        int count = 0;
        String data = "";
        int length = data.length();
        int chunkLength = 4;
        int position = -1;
        int key = 44;
        int mode = -1;
        while(true)
        {
           // The increment skips the length character that follows the previous chunk; on the
           // first pass it moves position from -1 to 0.
           position++;
           char[] chars = data.substring(position, position + chunkLength).toCharArray();
           // Each character is XORed with key ^ mask(i), where i restarts at 0 for each chunk.
           for(int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
           decoded[count++] = new String(chars).intern();
           position += chunkLength;
           // Any character left after a chunk is read as the next chunk's length.
           if(position < length)
           {
              chunkLength = data.charAt(position);
              continue;
           }
           // Mode -1 marks the first block; at its end the loop loads the second block with its
           // own key and first length, and once mode is 0 the next block end stops the loop.
           if(mode == 0) break;
           data = "";
           length = data.length();
           chunkLength = 10;
           position = -1;
           key = 65;
           mode = 0;
        }
        strings = decoded;
        secondColumnKey = strings[8];
        firstColumnKey = strings[21];
        outputPathKey = strings[28];
 }
 /**
  * Returns one of seven constants, cycling by index mod 7; index 9 gives 9 % 7 = 2 and so 23.
  */
 private static int mask(int index)
 {
        switch(index % 7)
        {
           case 0: return 86;
           case 1: return 52;
           case 2: return 23;
           case 3: return 77;
           case 4: return 94;
           case 5: return 123;
           default: return 63;
        }
 }
}
