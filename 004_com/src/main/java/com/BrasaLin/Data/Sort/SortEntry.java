package com.BrasaLin.Data.Sort;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.RandomAccessFile;

public class SortEntry {
   protected int magic;
   public int firstTrace;
   public int lastTrace;
   public int sampleCount;
   public int ensembleNumber;
   public long byteOffset;
   private static final String[] messages;

   // Decodes the packed text table.
   static {
      String[] decoded = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\u000b';
      int position = -1;

      while(true) {
         position++;
         char[] chars = packed.substring(position, position + partLength).toCharArray();

         for(int index = 0; index < chars.length; index++) {
            int mask;
            switch(index % 7) {
               case 0:
                  mask = 20;
                  break;
               case 1:
                  mask = 25;
                  break;
               case 2:
                  mask = 99;
                  break;
               case 3:
                  mask = 75;
                  break;
               case 4:
                  mask = 92;
                  break;
               case 5:
                  mask = 108;
                  break;
               default:
                  mask = 23;
                  break;
            }

            chars[index] = (char)(chars[index] ^ (9 ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((position += partLength) < packedLength) {
            partLength = packed.charAt(position);
            continue;
         }

         break;
      }

      messages = decoded;
   }

   public SortEntry(int firstTrace, int lastTrace) {
      this.magic = 54564565;
      this.sampleCount = 0;
      this.ensembleNumber = -9999;
      this.byteOffset = -9999L;
      this.firstTrace = firstTrace;
      this.lastTrace = lastTrace;
   }

   public SortEntry(RandomAccessFile file) throws Exception {
      RefractionContext[] flags = SortFlags.getFlags();
      this.magic = 54564565;
      this.sampleCount = 0;
      this.ensembleNumber = -9999;
      this.byteOffset = -9999L;

      try {
         int storedMagic = file.readInt();
         if (storedMagic != this.magic) {
            throw new Exception(messages[1]);
         }

         int version = file.readInt();
         if (version == 1000) {
            this.firstTrace = file.readInt();
            this.lastTrace = file.readInt();
            this.sampleCount = file.readInt();
            this.ensembleNumber = file.readInt();
            this.byteOffset = file.readLong();
            if (flags != null) {
               return;
            }

            RefractionContext.require(!RefractionContext.needsReset());
         }

         throw new Exception(messages[0]);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public void writeTo(RandomAccessFile file) throws Exception {
      try {
         int version = 1000;
         file.writeInt(this.magic);
         file.writeInt(version);
         if (version == 1000) {
            file.writeInt(this.firstTrace);
            file.writeInt(this.lastTrace);
            file.writeInt(this.sampleCount);
            file.writeInt(this.ensembleNumber);
            file.writeLong(this.byteOffset);
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }
}
