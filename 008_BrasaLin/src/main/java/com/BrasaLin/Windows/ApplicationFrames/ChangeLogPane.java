package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.ChangeListPanel;
import com.BrasaLin.Windows.Shared.ChangeLogPanel;
import com.BrasaLin.Windows.Shared.ChangeNotesPanel;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Shows the program's change log.
 *
 */
public class ChangeLogPane
extends JTabbedPane
implements ApplicationFrame
{
 private static final String[] labels;
 static
  {
   //Decode the labels from two length-prefixed data strings
   String[] decoded = new String[7];
   int count = 0;
   String data = "";
   int dataLength = data.length();
   char chunkLength = '\u0016';
   int offset = -1;
   int key = 33;
   boolean secondPart = false;

   while(true)
    {
     offset++;
     char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
     for(int index = 0; index < chars.length; index++)
      {
       int mask;
       switch(index % 7)
        {
         case 0: mask = 38; break;
         case 1: mask = 21; break;
         case 2: mask = 14; break;
         case 3: mask = 57; break;
         case 4: mask = 99; break;
         case 5: mask = 74; break;
         default: mask = 115; break;
        }
       chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
     decoded[count++] = new String(chars).intern();

     if((offset += chunkLength) < dataLength)
      {
       chunkLength = data.charAt(offset);
       continue;
      }
     if(secondPart) break;

     secondPart = true;
     data = "";
     dataLength = data.length();
     chunkLength = ',';
     offset = -1;
     key = 62;
    }

   labels = decoded;
  }

 /**Returns the default title for the first time the frame is shown.
  * @return the default title for the first time the frame is shown
  */
 @Override
 public String getTitle() { return labels[5]; }

 /**Returns an identification <code>String</code> tha must be unique to the
  * <code>ApplicationPane</code>.
  * @return an identification <code>String</code> tha must be unique to the
  * <code>ApplicationPane</code>
  */
 @Override
 public String getIdentifier() { return labels[1]; }

 /**Returns the description of the window frame.
  * @return the description of the window frame
  */
 @Override
 public String getDescription() { return labels[6]; }//end getDescription()

 /**Returns true if the panel is available to the application.
  * @return true if the panel is available to the application
  */
 @Override
 public boolean isAvailable() { return true; }//end isAvailable()

 /**Creates a new <code>ChangeLogPane</code>.
  */
 public ChangeLogPane()
  {
   super();

   try
    {
     addTab(labels[0], new ChangeLogPanel());
     addTab(labels[3], new ChangeListPanel());
     addTab(labels[4], new ChangeNotesPanel());
     JList<String> v = new JList<>();
     v.setModel(ChangeLog_Qualavo.singleton().getListModel());
     JScrollPane scroll = new JScrollPane();
     scroll.getViewport().setView(v);
     addTab(labels[2], scroll);
    }
   catch(Exception e) { e.printStackTrace(); }
  }//end ChangeLogPane()
 }//end ChangeLogPane
