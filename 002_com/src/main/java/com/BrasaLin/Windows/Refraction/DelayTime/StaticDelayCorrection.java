/*
 * Turns per-trace delay times into corrected static values and writes them to the current
 * refraction session's shot or receiver table, one row per trace's station. Both apply methods
 * follow the same path. They look up header field indices in the ensemble dictionary and scale a
 * number parsed from the command-line text by 0.01 into a moveout factor. Then, for each trace
 * whose delay time lies strictly inside (-300, 300), they store the static plus factor times delay
 * time, floored at zero, in the column named for delayTimeId and record the change in the edit
 * log. Menu label, help text and category come from the strings table, which is filled once when
 * the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;

public class StaticDelayCorrection extends ProcessingUtils implements FrameContent {

   /**
    * Filled once by the static initializer; the accessors and the header lookups index into it by
    * position, so its order matters.
    */
   private static final String[] strings;

   // Decodes the two length-prefixed string blocks; each char is XORed with a block key and a 7-step mask.
   static
   {
      String[] decoded = new String[15];
      int count = 0;
      String data = "";
      int length = data.length();
      char partLength = '\b';
      int blockKey = 63;
      int pos = -1;
      boolean secondBlock = false;
      while (true)
      {
         // The increment skips the length char that preceded this part; starting at -1 makes the
         // first part begin at index zero.
         pos++;
         char[] chars = data.substring(pos, pos + partLength).toCharArray();
         for (int i = 0; i < chars.length; i++)
         {
            int mask;
            switch (i % 7)
            {
               case 0: mask = 85; break;
               case 1: mask = 46; break;
               case 2: mask = 58; break;
               case 3: mask = 91; break;
               case 4: mask = 112; break;
               case 5: mask = 108; break;
               default: mask = 6; break;
            }
            chars[i] = (char) (chars[i] ^ (blockKey ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         // pos now points at the char after the part; that char gives the next part's length, and
         // reaching the end of the data ends the block.
         if ((pos += partLength) < length)
         {
            partLength = data.charAt(pos);
            continue;
         }
         if (secondBlock)
         {
            break;
         }
         // The second block restarts the scan with its own first-part length and key; finishing it
         // ends the loop.
         secondBlock = true;
         data = "";
         length = data.length();
         partLength = '\t';
         blockKey = 53;
         pos = -1;
      }
      strings = decoded;
   }

   public StaticDelayCorrection() {
      super(1000);
   }

   @Override
   public String getMenuLabel() {
      return strings[3];
   }

   @Override
   public String getHelpText() {
      return strings[4];
   }

   @Override
   public String getCategory() {
      return strings[7];
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public void applyShotDelays() {
      try {
         // An empty ensemble returns before any session or table lookup is made.
         if(ensemble.traceCount() < 1) return;
         final RefractionSession session = RefractionSession.current();
         final String columnName = Pecos.getColNameDT(delayTimeId);
         final EnsembleHeaderDictionary eed = ensemble.dictionary();
         final int ensembleFieldIndex = eed.getEntryIndex(strings[1], strings[8]);
         final int tableFieldIndex = eed.getEntryIndex(strings[9], strings[6]);
         final int tableFieldIndexSourceStatic = eed.getEntryIndex(strings[5], strings[13]);
         final HashMap_Integer shotTableRowIndexMap = session.shotRowIndexMap();
         final Table_Abstract shotTable = session.shotTable();
         final String moveoutVelocitieInCommandLine = commandLineText;
         // For example, a parsed 50 gives a factor of 0.5.
         final double moveout = 0.01 * Tools_Widget.extractDouble(moveoutVelocitieInCommandLine, 50, 10, 100);
         final int columnIndex = shotTable.column_indexOfColumn(columnName);
         for(int i      = 0; i<ensemble.traceCount(); i++) {
            EnsembleTrace et = ensemble.trace(i);
            // The trace's station id selects the table row, so traces sharing a station write the
            // same cell and the last one wins.
            final int rowIndex  = shotTableRowIndexMap.get(et.stationId);
            final double dval        = et.header().getDouble(tableFieldIndex);
            final double value  = et.header().getDouble(tableFieldIndexSourceStatic);
            // Delay times at or beyond ±300 leave the row unchanged and unlogged.
            if(dval > -300 && dval < 300) {
               // Example: static 12, factor 0.5 and delay 8 give 16; static 2 with delay -10 gives
               // -3, which the next line raises to 0.
               double correctedStatic = value + moveout * dval;
               correctedStatic = Math.max(correctedStatic, 0);
               shotTable.putDouble(rowIndex, columnIndex, correctedStatic);
                      editLog().recordChange(strings[5], columnName, et.stationId, correctedStatic);
            }
         }
      }
      catch(Exception ex) {
         // Any exception ends the loop; cells written before it stay written and logged.
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Same steps as applyShotDelays, but rows come from the receiver map and values go to the
    * receiver table; ensIndDTim holds the delay time and ensIndStaic the starting static.
    */
   @Override
   public void applyReceiverDelays() {
      try {
         if(ensemble.traceCount() < 1) return;

         final RefractionSession session = RefractionSession.current();
         final String columnName = Pecos.getColNameDT(delayTimeId);
         final EnsembleHeaderDictionary eed = ensemble.dictionary();
         final int ensIndGroup = eed.getEntryIndex(strings[0], strings[14]);
         final int ensIndDTim = eed.getEntryIndex(strings[10], strings[11]);
         final int ensIndStaic = eed.getEntryIndex(strings[12], strings[2]);
         final String moveoutVelocitieInCommandLine = commandLineText;
         final double moveout = 0.01 * Tools_Widget.extractDouble(moveoutVelocitieInCommandLine, 50, 10, 100);
         final HashMap_Integer recvTableRowIndexMap = session.receiverRowIndexMap();
         final Table_Abstract recvTable = session.receiverTable();

         final int columnIndex = recvTable.column_indexOfColumn(columnName);
         for(int i      = 0; i<ensemble.traceCount(); i++) {
            EnsembleTrace et = ensemble.trace(i);
            final int rowIndex         = recvTableRowIndexMap.get(et.stationId);
            final double dTime       = et.header().getDouble(ensIndDTim);
            final double staticValue = et.header().getDouble(ensIndStaic);

            if(dTime > -300 && dTime < 300) {
               double correctedStatic = staticValue + moveout * dTime;
               correctedStatic = Math.max(correctedStatic, 0);
               recvTable.putDouble(rowIndex, columnIndex, correctedStatic);
                      editLog().recordChange(strings[12], columnName, et.stationId, correctedStatic);
            }
         }
      }
      catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }
}
