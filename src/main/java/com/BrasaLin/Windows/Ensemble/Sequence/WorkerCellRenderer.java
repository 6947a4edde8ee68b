/*
 * Supplies list cells: a value that is not an EnsembleWorker_Base gets a JLabel holding
 * strings[1]. If rendering throws, the stack trace is printed and a JLabel holding strings[0] is
 * returned.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerCellRenderer implements ListCellRenderer
{

   @Override
   public Component getListCellRendererComponent(JList list, Object value,
         int index, boolean isSelected, boolean cellHasFocus)
   {
      try
      {
         if(!(value instanceof EnsembleWorker_Base))
            return new JLabel(strings[1]);
         
         return null;
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         return new JLabel(strings[0]);
      }
   }
   
   private static final String[] strings;

   static
   {
      // Room for two strings; the loop below runs only when the encoded text is not empty.
      String[] decoded = new String[2];
      String encoded = "";
      int encodedLength = encoded.length();
      
      int key=81;
      int index = -1;
      int stringIndex = 0;
      int blockSize = 5;
      char[] chars;
      String decodedString;
      
      // Unlike the loops in the other two classes, this one checks the encoded length before
      // reading the first block of 5 chars.
      while(encodedLength > 0)
      {
         index++;
         chars = encoded.substring(index, index+blockSize).toCharArray();
         for(int charIndex=0; charIndex < chars.length; charIndex++)
         {
            int mask;
            switch (charIndex % 7)
            {
            case 0:
               mask = 68;
               break;
            case 1:
               mask = 52;
               break;
            case 2:
               mask = 112;
               break;
            case 3:
               mask = 50;
               break;
            case 4:
               mask = 73;
               break;
            case 5:
               mask = 25;
               break;
            default:
               mask = 39;
            }
            // Position 0 uses mask 68, so that char is XORed with 81 ^ 68 = 21. The mask pattern
            // repeats every 7 chars.
            chars[charIndex] = (char)(chars[charIndex] ^ (key ^ mask));
         }
         decodedString = (new String(chars)).intern();
         decoded[stringIndex++] = decodedString;
         index += blockSize;
         // After each block, the char at index gives the next block's length, and the next pass
         // starts reading just past it.
         if(index >= encodedLength)
            break;
         // each following block is preceded by its length
         blockSize = encoded.charAt(index);
      }

      strings = decoded;
   }

}
