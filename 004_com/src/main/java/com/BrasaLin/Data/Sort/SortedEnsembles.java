package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortedEnsembles {
   protected String basePath = "";
   protected String segyPath = "";
   protected String indexPath = "";
   protected String dataPath = "";
   protected boolean loaded = false;
   protected Segy segy = new Segy();
   protected long[] traceOffsets = new long[200];
   protected HashMap_Integers<SortEntry> entries;
   protected ArrayList<SortEntry> entryList;
   private static final String[] strings;

   // Decodes the packed text table, which is stored in two parts.
   static {
      String[] decoded = new String[7];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\u0002';
      int position = -1;
      int key = 6;
      boolean secondPart = false;

      while(true) {
         position++;
         char[] chars = packed.substring(position, position + partLength).toCharArray();

         for(int index = 0; index < chars.length; index++) {
            int mask;
            switch(index % 7) {
               case 0:
                  mask = 72;
                  break;
               case 1:
                  mask = 85;
                  break;
               case 2:
                  mask = 25;
                  break;
               case 3:
                  mask = 60;
                  break;
               case 4:
                  mask = 54;
                  break;
               case 5:
                  mask = 27;
                  break;
               default:
                  mask = 57;
                  break;
            }

            chars[index] = (char)(chars[index] ^ (key ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((position += partLength) < packedLength) {
            partLength = packed.charAt(position);
            continue;
         }

         if (secondPart) {
            break;
         }

         packed = "";
         packedLength = "".length();
         partLength = '\b';
         position = -1;
         key = 78;
         secondPart = true;
      }

      strings = decoded;
   }

   public boolean isLoaded() {
      return this.loaded;
   }

   public SortedEnsembles(String basePath) {
      RefractionContext[] flags = SortFlags.getFlags();
      this.entries = new HashMap_Integers();
      this.entryList = new ArrayList<>();

      try {
         this.basePath = basePath;
         this.segyPath = this.basePath + "" + strings[1];
         this.indexPath = this.basePath + "" + strings[5];
         this.dataPath = this.basePath + "" + strings[2];
         if (!Tools_FileSystem.exists_file(this.segyPath)) {
            return;
         }

         if (!Tools_FileSystem.exists_file(this.indexPath)) {
            return;
         }

         if (!Tools_FileSystem.exists_file(this.dataPath)) {
            return;
         }

         this.segy.setFileName(this.segyPath);
         if (!this.segy.isFileOK()) {
            return;
         }

         RandomAccessFile indexFile = new RandomAccessFile(this.indexPath, strings[6]);
         int version = indexFile.readInt();
         if (version == 1000) {
            int entryCount = indexFile.readInt();
            int index = 0;

            while(true) {
               if (index < entryCount) {
                  this.entryList.add(new SortEntry(indexFile));
                  ++index;
                  if (flags != null) {
                     continue;
                  }
               } else {
                  if (flags == null) {
                     break;
                  }

                  indexFile.close();
               }

               for (SortEntry entry : this.entryList) {
                  this.entries.put(entry, entry.firstTrace, entry.lastTrace);
                  if (flags == null) {
                     return;
                  }
               }

               this.loaded = true;
               return;
            }
         }

         indexFile.close();
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   public void loadEnsemble(Ensemble ensemble, int firstKey, int secondKey) {
      RefractionContext[] flags = SortFlags.getFlags();

      try {
         if (!this.hasEntry(firstKey, secondKey)) {
            return;
         }

         SortEntry entry = (SortEntry)this.entries.get(firstKey, secondKey);
         if (this.traceOffsets.length < entry.sampleCount) {
            this.traceOffsets = new long[entry.sampleCount + 100];
         }

         int offsetIndex = 0;

         while(true) {
            if (offsetIndex < entry.sampleCount) {
               this.traceOffsets[offsetIndex] = (long)(offsetIndex + entry.ensembleNumber);
               ++offsetIndex;
               if (flags == null) {
                  break;
               }

               continue;
            }

            this.segy.populateEnsemble(ensemble, this.traceOffsets, entry.sampleCount, false, true);
            break;
         }

         ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 1000 + 4 * entry.sampleCount);
         RandomAccessFile dataFile = new RandomAccessFile(this.dataPath, strings[0]);
         dataFile.seek((long)(entry.ensembleNumber * 4));
         dataFile.read(buffer.array(), 0, 4 * entry.sampleCount);
         dataFile.close();
         int headerIndex = ensemble.dictionary().addEntry(strings[4], strings[3], DataType.Int);
         int traceIndex = 0;

         while(traceIndex < ensemble.traceCount()) {
            int value = buffer.getInt(traceIndex * 4);
            ensemble.trace(traceIndex).header().putLong(headerIndex, (long)value);
            ++traceIndex;
            if (flags == null) {
               return;
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   public boolean hasEntry(int firstKey, int secondKey) {
      try {
         return this.entries.containsKey(firstKey, secondKey);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return false;
      }
   }
}
