package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerCellRenderer implements ListCellRenderer {
   private static final String[] STRINGS;

   // Decodes the string table.
   static {
      String[] decoded = new String[2];
      int index = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0005';
      int offset = -1;
      outer: while (true) {
         offset++;
         char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
         int charCount = chars.length;
         char[] buffer = chars;
         int key = 108;
         int position = 0;
         while (true) {
            int countCopy = charCount;
            char[] bufferCopy = buffer;
            int keyCopy = key;
            charCount = countCopy;
            if (countCopy <= position) {
               String text = new String(buffer).intern();
               int remaining = charCount;
               decoded[index++] = text;
               if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  break;
               }
               STRINGS = decoded;
               break outer;
            }
            char[] target = buffer;
            int mixKey = key;
            int targetIndex = position;
            char original = target[targetIndex];
            int mask;
            switch (position % 7) {
               case 0:
                  mask = 100;
                  break;
               case 1:
                  mask = 84;
                  break;
               case 2:
                  mask = 41;
                  break;
               case 3:
                  mask = 123;
                  break;
               case 4:
                  mask = 6;
                  break;
               case 5:
                  mask = 12;
                  break;
               default:
                  mask = 89;
                  break;
            }
            target[targetIndex] = (char) (original ^ (mixKey ^ mask));
            position++;
         }
      }
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      try {
         // Early exit for non-ensemble worker objects
         if(!(value instanceof EnsembleWorker_Base)) {
            return new JLabel(STRINGS[0]);
         }

         EnsembleWorker_Base worker = (EnsembleWorker_Base) value;
         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return new JLabel(STRINGS[1]);
      }
   }
}
