/*
 * Delay-time tool that turns per-trace header values into a shifted correction for shots or
 * receivers. Each result is stored both in the project's in-memory table and through the database
 * connection. Both apply methods follow the same path: ensure the target columns exist, look up
 * two header entries in the ensemble dictionary, scale the first by a percentage taken from
 * xSamples, add the second, and write the sum for the trace's key trace.A. Traces whose first
 * header value lies outside the open range -3000 to 3000 are skipped.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class TimeShiftCorrection extends DelayTimeBase implements FrameContent
{
   
   /**
    * Thirteen entries filled by the static initializer; they serve both as frame texts and as
    * column, header and table names.
    */
   private static final String[] labelTable;
   
   
   @Override public String getTitle() {return labelTable[2];}
   @Override public String getMenuText() {return labelTable[11];}
   @Override public String getDescription() {return labelTable[3];}
   
   
   @Override public boolean isAvailable() {return true;}
   
   
   public TimeShiftCorrection()
   {
      super(3000);
      try
      {
         RefractionProject project = RefractionProject.getInstance();
         
         // Makes sure the project tables have these columns, defaulting to 0.0, before any apply
         // method runs.
         project.ensureShotColumn(labelTable[7], 0.0);
         project.ensureReceiverColumn(labelTable[1], 0.0);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   @Override public void applyToShots()
   {
      try
      {
         // An empty ensemble returns early without touching the project or the database.
         if (ensemble.traceCount() < 1) return;
         RefractionProject project = RefractionProject.getInstance();
         
         project.ensureShotColumn(labelTable[1], 0.0);
         project.ensureReceiverColumn(labelTable[1], 0.0);
         
         // vIndex selects the header value that is range-checked and scaled; sIndex selects the
         // base value the scaled amount is added to.
         int vIndex = ensemble.dictionary().getEntryIndex(labelTable[9], labelTable[4]);
         int sIndex = ensemble.dictionary().getEntryIndex(labelTable[10], labelTable[1]);
         
         HashMap_Integer offsetMap = project.shotIndexMap();
         Table_Abstract table = project.shotTable();
         int sTableIndex = table.column_indexOfColumn(labelTable[1]);
         // extractDouble's result from xSamples, called with 50, 5 and 100, is treated as a
         // percentage: 50 yields a factor of 0.5.
         double vShiftFactor = 0.01D*Tools_Widget.extractDouble(xSamples, 50.0D, 5D, 100D);
         for (int i=0; i<ensemble.traceCount(); i++)
         {
            EnsembleTrace trace = ensemble.trace(i);
            // trace.A is the key for both the table row lookup and the database update.
            int offsetIndex = offsetMap.get(trace.A);
            
            double offset = trace.header().getDouble(vIndex);
            double sValue = trace.header().getDouble(sIndex);
            // The test is written as a negated open range, so a NaN header value is skipped as
            // well.
            if (!(offset > -3000.0 && offset < 3000.0)) continue;
            // Example: header value 200, base 10 and factor 0.5 give 10 + 200 * 0.5 = 110.
            offset = sValue + (offset * vShiftFactor);   
            // The in-memory table and the database receive the same value, one trace at a time.
            table.putDouble(offsetIndex, sTableIndex, offset);
            
            DatabaseConnection conn = getConnection();
            
            conn.updateValue(labelTable[8], labelTable[1], trace.A, offset);
         }
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }

   /**
    * Same steps as applyToShots, but reads a different pair of header entries and writes to the
    * receiver table and its database table.
    */
   @Override public void applyToReceivers()
   {
      try
      {
         if (ensemble.traceCount() < 1) return;
         
         RefractionProject project = RefractionProject.getInstance();
         
         project.ensureShotColumn(labelTable[1], 0.0);
         project.ensureReceiverColumn(labelTable[1], 0.0);
         int vIndex = ensemble.dictionary().getEntryIndex(labelTable[5], labelTable[6]);
         int sIndex = ensemble.dictionary().getEntryIndex(labelTable[12], labelTable[1]);
         
         HashMap_Integer offsetMap = project.receiverIndexMap();
         Table_Abstract table = project.receiverTable();
         int sTableIndex = table.column_indexOfColumn(labelTable[1]);
         
         double vShiftFactor = 0.01D*Tools_Widget.extractDouble(xSamples, 50.0D, 5D, 100D);
         
         for (int i=0; i<ensemble.traceCount(); i++)
         {
            EnsembleTrace trace = ensemble.trace(i);
            
            int offsetIndex = offsetMap.get(trace.A);
            
            
            double offset = trace.header().getDouble(vIndex);
            
            double sValue = trace.header().getDouble(sIndex);
            
            if (!(offset > -3000.0 && offset < 3000.0)) continue;
            
            offset = sValue + (offset * vShiftFactor);   
            
            table.putDouble(offsetIndex, sTableIndex, offset);
            
            
            DatabaseConnection conn = getConnection();
            
            conn.updateValue(labelTable[0], labelTable[1], trace.A, offset);
         }         
      
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }

   // Decodes the label strings from two length-prefixed encoded parts.
   static
   {
      // Works like the panel's decoder: each chunk's characters are XORed with salt combined with
      // a mask that repeats every seven positions. The two parts together must yield exactly
      // thirteen chunks to fill temp.
      String[] temp = new String[13];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int length = 8;
      int pos = -1;
      int salt = 51;
      boolean lastPart = false;
      while (true)
      {
         pos++;
         char[] chars = encoded.substring(pos, pos + length).toCharArray();
         for (int charIndex = 0; charIndex < chars.length; charIndex++)
         {
            int mask;
            switch (charIndex % 7)
            {
               case 0:
                  mask = 0x23;
                  break;
               case 1:
                  mask = 0x48;
                  break;
               case 2:
                  mask = 0x60;
                  break;
               case 3:
                  mask = 0x70;
                  break;
               case 4:
                  mask = 0x6b;
                  break;
               case 5:
                  mask = 0x47;
                  break;
               default:
                  mask = 0x4a;
                  break;
            }
            chars[charIndex] = (char) (chars[charIndex] ^ (salt ^ mask));
         }
         temp[index++] = new String(chars).intern();
         // The character after a chunk holds the next chunk's length, and the pos++ at the top of
         // the loop skips over it.
         if ((pos += length) < encodedLength)
         {
            length = encoded.charAt(pos);
            continue;
         }
         // Ending the first part switches to the second part with a fresh length and salt; ending
         // the second part exits the loop.
         if (lastPart)
            break;
         encoded = "";
         encodedLength = encoded.length();
         length = 23;
         pos = -1;
         salt = 56;
         lastPart = true;
      }
      labelTable = temp;
   }
   
}
