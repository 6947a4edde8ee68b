package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;

public class TraceDelayCorrection extends DelayTimeBase implements AppFrameComponent {


  public TraceDelayCorrection() {
    super(1000);
  }


  @Override
  public String getHeaderName() {
    return stringTable[11];
  }                   


  @Override
  public String getCategory() {
    return stringTable[7];
  }


  @Override
  public String getUnits() {
    return stringTable[5];
  }


  @Override
  public boolean isEnabled() {
    return true;
  }





  @Override
  public void correctShotTimes() {
    RefractionContext[] refContexts = getContexts();
    try {
   // nothing to do without traces
      if (ensemble.traceCount() < 1) return;

      RefractionContext refContext = RefractionContext.current();

      String colName = Pecos.getColNameDT(dataColumn);

      ensemble.dictionary().getEntryIndex(stringTable[6], stringTable[0]);
      int shotSWTidx          = ensemble.dictionary().getEntryIndex(stringTable[2], stringTable[12]);
      int shotEleIdx          = ensemble.dictionary().getEntryIndex(stringTable[13], stringTable[1]);

      HashMap_Integer shotMap = refContext.getShotIndexMap();
      Table_Abstract shotTable   = refContext.shotTable();

      double percent          = 0.01 * Tools_Widget.extractDouble(percentField, 50.0, 10.0, 100.0);

      int shotElevationsDfCol = shotTable.column_indexOfColumn(colName);

      for (int i=0; i<ensemble.traceCount(); i++) {
         EnsembleTrace trace = ensemble.trace(i);
            int shotindex = shotMap.get(trace.A);
            double shotSWT = trace.header().getDouble(shotSWTidx);
            double shotElevation = trace.header().getDouble(shotEleIdx);
            if(refContexts == null) break;
        // if swt not good, keep elevation as it was
            if (!(shotSWT > -300 && shotSWT < 300))
              continue;

        // calculate new elevastion
            double newElevation = shotElevation + (percent * shotSWT);
            newElevation =  Math.max(newElevation, 0);

            shotTable.putDouble(shotindex, shotElevationsDfCol, newElevation);
            getResultWriter().write(stringTable[13], colName, trace.A, newElevation);
      }
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }



  @Override
  public void correctReceiverTimes() {
      RefractionContext[] refContexts = getContexts();
      try {
         // nothing to do without traces
         if (ensemble.traceCount() < 1) return;

         RefractionContext refContext = RefractionContext.current();

         String colName = Pecos.getColNameDT(dataColumn);

         ensemble.dictionary().getEntryIndex(stringTable[8], stringTable[14]);
         int F  = ensemble.dictionary().getEntryIndex(stringTable[3], stringTable[10]);
         int sourceIndex = ensemble.dictionary().getEntryIndex(stringTable[4], stringTable[9]);

         double percent = 0.01 * Tools_Widget.extractDouble(percentField, 50.0, 10.0, 100.0);

         HashMap_Integer recordMap = refContext.getReceiverIndexMap();
         Table_Abstract recordTable = refContext.receiverTable();

         int recordDataColumn = recordTable.column_indexOfColumn(colName);

         for (int i=0; i<ensemble.traceCount(); i++) {
           EnsembleTrace trace = ensemble.trace(i);
            int recordIndex = recordMap.get(trace.A);
            double recordSWT = trace.header().getDouble(F);
            double recordElevation = trace.header().getDouble(sourceIndex);
            if(refContexts == null) break;
        // if rcv swt not good, put elevation as it was
            if (!(recordSWT > -300 && recordSWT < 300))
              continue;

        // calculate new elevastion
            double newElevation = recordElevation + (percent * recordSWT);
            newElevation =  Math.max(newElevation, 0);

            recordTable.putDouble(recordIndex, recordDataColumn, newElevation);
            getResultWriter().write(stringTable[4], colName, trace.A, newElevation);
        }
      }
      catch (Exception e) {
        ExceptionMonitor.add(e);
      }

  }
  private static final String[] stringTable;
static
         {
             String[] decoded = new String[15];
             int count = 0;
             String packed = "";
             int packedLength = "".length();
             char chunkLength = '\u0002';
             int pos = -1;
             outer: while (true) {
                 int key = 67;
                 pos++;
                 String chunk = packed.substring(pos, pos + chunkLength);
                 int pass = -1;
                 while (true) {
                     char[] chars = chunk.toCharArray();
                     int charCount = chars.length;
                     int index = 0;
                     while (true) {
                         if (charCount <= index) {
                             String value = new String(chars).intern();
                             switch (pass) {
                                 case 0:
                                     decoded[count++] = value;
                                     if ((pos += chunkLength) < packedLength) {
                                         chunkLength = packed.charAt(pos);
                                         break;
                                     }
                                     stringTable = decoded;
                                     break outer;
                                 default:
                                     decoded[count++] = value;
                                     if ((pos += chunkLength) < packedLength) {
                                         chunkLength = packed.charAt(pos);
                                         continue outer;
                                     }
                                     packed = "";
                                     packedLength = "".length();
                                     chunkLength = '\u0004';
                                     pos = -1;
                                     break;
                             }
                             key = 118;
                             pos++;
                             chunk = packed.substring(pos, pos + chunkLength);
                             pass = 0;
                             break;
                         }
                         int mask;
                         switch (index % 7) {
                             case 0:
                                 mask = 115;
                                 break;
                             case 1:
                                 mask = 90;
                                 break;
                             case 2:
                                 mask = 73;
                                 break;
                             case 3:
                                 mask = 67;
                                 break;
                             case 4:
                                 mask = 38;
                                 break;
                             case 5:
                                 mask = 127;
                                 break;
                             default:
                                 mask = 84;
                                 break;
                         }
                         chars[index] = (char) (chars[index] ^ (key ^ mask));
                         index++;
                     }
                 }
             }
          }

}
