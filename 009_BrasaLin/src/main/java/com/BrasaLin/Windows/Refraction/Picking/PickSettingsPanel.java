/*
 * Vertical settings panel that stacks a four-option mode selector above two titled, initially
 * empty content areas, each titled by a blue label resized through Tools_FontChanger. Callers read
 * the chosen mode through isFirstMode and isSecondMode, and may hand over a trace, which is only
 * stored. All texts come from the static labels array, which the language guarantees is filled
 * before the constructor indexes it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PickSettingsPanel extends LinearLayoutWidget
{
   protected ContentPanel topPanel = new ContentPanel();
   protected ContentPanel bottomPanel = new ContentPanel();
   
   protected ModeSelectorWidget choicePanel;
   
   /**
    * Compares against the mode numbers returned by ModeSelectorWidget; any value other than 1 or 2
    * makes both checks false.
    */
   public boolean isFirstMode()
   {
      return choicePanel.getSelectedMode()==1;
   }
   
   
   public boolean isSecondMode()
   {
      return choicePanel.getSelectedMode()==2;
   }
   
   protected EnsembleTrace currentTrace;
   public void setTrace(EnsembleTrace trace)
   {
      try
      {
         currentTrace = trace;
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   
   
   
   
   
   public PickSettingsPanel()
   {
      super(Direction.Vertical, 0, null);
      
      try
      {
         // The labels are used out of order: entries 4, 0, 3 and 2 feed the selector, while 1 and
         // 5 title the top and bottom content panels.
         choicePanel = new ModeSelectorWidget(Direction.Vertical, labels[4], labels[0], labels[3], labels[2]);
         addComponent(choicePanel, 0);
         JLabel tempLabel;
         tempLabel = new JLabel(labels[1]);
         Tools_FontChanger.changeSizeOfFont(tempLabel, 3);
         tempLabel.setForeground(Color.blue);
         addComponent(tempLabel, 0);
         addComponent(topPanel, 10);
         tempLabel = new JLabel(labels[5]);
         Tools_FontChanger.changeSizeOfFont(tempLabel, 3);
         tempLabel.setForeground(Color.blue);
         addComponent(tempLabel, 0);
         addComponent(bottomPanel, 10);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   /**
    * Empty JPanel subclass that serves as the type of the top and bottom placeholders.
    */
   protected class ContentPanel extends JPanel
   {
      
   }
   
   
   /**
    * Six entries, filled once by the static initializer below.
    */
   private static final String[] labels;
   // Decodes the label strings from two length-prefixed encoded parts.
   static
   {
      // Each pass cuts one chunk of length characters, XORs every character with salt combined
      // with a mask that repeats every seven positions, and interns the result. The two parts
      // together must yield exactly six chunks: more overflows results, and fewer leaves null
      // entries.
      String[] results = new String[6];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int length = 29;
      int pos = -1;
      int salt = 64;
      boolean lastPart = false;
      while (true)
      {
         // pos starts at -1 so the first increment lands on 0; on later passes the increment steps
         // over the length character that preceded the chunk.
         pos++;
         char[] chars = encoded.substring(pos, pos + length).toCharArray();
         for (int charIndex = 0; charIndex < chars.length; charIndex++)
         {
            int mask;
            switch (charIndex % 7)
            {
               case 0:
                  mask = 0x6e;
                  break;
               case 1:
                  mask = 0x5f;
                  break;
               case 2:
                  mask = 0x6a;
                  break;
               case 3:
                  mask = 0x6b;
                  break;
               case 4:
                  mask = 0x21;
                  break;
               case 5:
                  mask = 0x29;
                  break;
               default:
                  mask = 0x74;
                  break;
            }
            chars[charIndex] = (char) (chars[charIndex] ^ (salt ^ mask));
         }
         results[index++] = new String(chars).intern();
         // The character right after a chunk gives the next chunk's length. Once a part is used
         // up, the second part is loaded with its own first length and salt, and the loop ends
         // after that part.
         if ((pos += length) < encodedLength)
         {
            length = encoded.charAt(pos);
            continue;
         }
         if (lastPart)
            break;
         encoded = "";
         encodedLength = encoded.length();
         length = 19;
         pos = -1;
         salt = 70;
         lastPart = true;
      }
      labels = results;
   }
}
