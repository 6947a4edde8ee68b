/*
 * Puts one menu on a given menu bar and acts on clicks of its items: open shows the panel through
 * the shared component manager, create asks for a name and runs a HybridGliAction in the
 * RefractionContext, and help shows a message dialog. The constructor adds the open item. All
 * labels and messages come from a static string table filled when the class loads. Each method
 * passes its exceptions to ExceptionMonitor instead of throwing them.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridGliMenu implements ActionListener
{
   /** GUI member data */
   protected JMenu      menu;
   protected JMenuItem newItem;
   protected JMenuItem openItem;
   protected JMenuItem helpItem;
   
   /** create menu and add it to the menuBar */
   public HybridGliMenu(JMenuBar menuBar)
   {
      menu = new JMenu(strings[7]);
      
      try
      {
         menuBar.add(menu);
         // Going through addMenuItem registers this object as the listener, so actionPerformed can
         // find the item by comparing the event source with this field.
         openItem = addMenuItem(menu,strings[4]);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }
   
   /** utility to add a menu item and set up "this" as its listener */
   protected JMenuItem addMenuItem(JMenu menu, String name) 
   {
      try
      {
         JMenuItem menuItem = new JMenuItem(name);
         menu.add(menuItem);
         menuItem.addActionListener(this);
         return menuItem;
      }
      catch(Exception e) 
      { 
         // Returning null leaves the field null, so its identity test in actionPerformed never
         // matches.
         ExceptionMonitor.add(e);
         return null;
      }
   }

   /** process menu actions */
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      try
      {
         IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
       
         if(e.getSource() == openItem) 
         {
            componentManager.showComponent(HybridGliPanel.class.getName(),
               strings[14],strings[8],true);
         }  
         else if(e.getSource() == newItem) 
         {
            createProject();
         }
         else if(e.getSource() == helpItem) 
         {
            showHelpDialog();
         }
      }
      catch(Exception err) { ExceptionMonitor.add(err); } 
   }

   /** createProject */
   protected void createProject()
   {
      try
      {
         // showInputDialog returns null on cancel, so a cancel ends here with no action.
         String newName = JOptionPane.showInputDialog(null,strings[9],strings[3],JOptionPane.PLAIN_MESSAGE);
         if(newName == null) return;
         if(newName.length() < 1) return;
         // The length is checked again after removeSpace, because that call may shorten the name.
         newName = Tools_Strings.removeSpace(newName);
         if(newName.length() < 1) return;
         
         RefractionContext refractionContext = RefractionContext.singleton();
         
         // No separator is added here, so the path is right only if getProjectDirectory ends with
         // one.
         String path = refractionContext.getProjectDirectory() + ""+newName;
         
         // If a file or folder of that name already exists, the user sees an error dialog and no
         // action runs.
         if(Tools_FileSystem.exists_path(path))
         {
            JOptionPane.showMessageDialog(null,strings[10],strings[0],JOptionPane.ERROR_MESSAGE);
            return;
         }
         
         HybridGliAction action = new HybridGliAction();
         // Both flags are set false, the cleaned name is passed as a string parameter, and the
         // context then runs the action.
         action.parameters.bool_put(strings[6],false);
         action.parameters.bool_put(strings[12],false);
         action.parameters.string_put(strings[13],newName);
         refractionContext.runAction(action);
      }
      catch(Exception err) { ExceptionMonitor.add(err); } 
   }

   /** show help dialog */
   protected void showHelpDialog()
   {
      try
      {
         String text = strings[5]+
            strings[11]+
            strings[1];
         
         final JOptionPane pane = new JOptionPane();
         pane.setMessage(text);
         pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
         // createDialog returns a modal dialog, so setVisible blocks until the user closes it.
         JDialog dialog = pane.createDialog(null,strings[2]);
         dialog.setVisible(true);
      }
      catch(Exception e) { ExceptionMonitor.add(e); } 
   }
   
   private static final String[] strings;
   
   static
   {
      // The second call starts at the index the first call returns, so its strings follow the
      // first set in the same table of 15.
      String[] decoded = new String[15];
      int count = decodeStrings("", 27, 43, decoded, 0);
      decodeStrings("", 4, 119, decoded, count);
      strings = decoded;
   }
   
   /** decode length-prefixed segments of data into out, starting at index; returns the next free index */
   private static int decodeStrings(String data, int firstLength, int key, String[] out, int index)
   {
      // Each char is XORed with key ^ mask[i % 7], and i starts again at 0 for each segment; for
      // example, with key 43 the first char of a segment is XORed with 43 ^ 53 = 30.
      int[] mask = {53,45,94,27,124,11,50};
      int pos = 0;
      int len = firstLength;
      while(true)
      {
         char[] chars = data.substring(pos, pos + len).toCharArray();
         for(int i = 0; i < chars.length; i++)
         {
            chars[i] = (char)(chars[i] ^ (key ^ mask[i % 7]));
         }
         // intern() makes equal decoded strings share one instance.
         out[index++] = new String(chars).intern();
         pos += len;
         // Once pos reaches the end of data the segment list is done. Otherwise the char at pos
         // gives the length of the next segment, and pos++ steps past that length char.
         if(pos >= data.length()) return index;
         len = data.charAt(pos);
         pos++;
      }
   }
} // HybridGliMenu
