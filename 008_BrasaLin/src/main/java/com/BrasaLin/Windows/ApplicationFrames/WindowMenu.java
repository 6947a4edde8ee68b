package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * A menu for closing and arranging the windows.
 *
 */
public class WindowMenu
implements ActionListener
{
 //Fields
 /**The menu.*/
 protected JMenu menu;
 /**Used to store the first window layout.*/
 protected JMenuItem layoutOneItem;
 /**Used to store the second window layout.*/
 protected JMenuItem layoutTwoItem;
 /**Used to close all items including the selected one.*/
 protected JMenuItem closeAllItem;
 /**Used to close selected item not including all items.*/
 protected JMenuItem closeSelectedItem;
 /**Used to view change log changes.*/
 protected JMenuItem changeLogItem;
 /**Used to close left selected item not including all items.*/
 protected JMenuItem closeLeftItem;
 /**Used to close left all items including the selected one.*/
 protected JMenuItem closeAllLeftItem;
 /**Used to close right selected item not including all items.*/
 protected JMenuItem closeRightItem;
 /**Used to close right all items including the selected one.*/
 protected JMenuItem closeAllRightItem;
 /**Used to set the layout mode to 0.*/
 protected JMenuItem layoutAutoItem;
 /**Used to set the layout mode to -1.*/
 protected JMenuItem layoutModeOneItem;
 /**Used to set the layout mode to -2.*/
 protected JMenuItem layoutModeTwoItem;
 /**Used to toggle remembering the window state.*/
 protected JCheckBoxMenuItem rememberStateItem;

 private static final String[] labels;
 static
  {
   //Decode the menu labels from two length-prefixed data strings
   String[] decoded = new String[27];
   int count = 0;
   String data = "";
   int dataLength = data.length();
   char chunkLength = '\b';
   int offset = -1;
   int key = 18;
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
         case 0: mask = 51; break;
         case 1: mask = 53; break;
         case 2: mask = 53; break;
         case 3: mask = 70; break;
         case 4: mask = 63; break;
         case 5: mask = 107; break;
         default: mask = 110; break;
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
     chunkLength = '\u0006';
     offset = -1;
     key = 92;
    }

   labels = decoded;
  }

 //Methods
 /**Creates a new <code>WindowMenu</code>.
  * <br />This method adds the created menu as the last item of the specified
  * <code>JMenuBar</code>.
  * @param m the bar in which to add the created menu
  */
 public WindowMenu(JMenuBar m)
  {
   String windowSettings = WindowSettings.current();

   //Make the window menu
   menu = new JMenu(labels[11]);

   rememberStateItem =
   new JCheckBoxMenuItem(labels[1]);

   try
    {
     int layout = SharedApplicationData.singleton().windowLayout();

     m.add(menu);

     if(layout == SharedApplicationData.x)
      {
       closeSelectedItem = createItem (menu, labels[23]);
       closeAllItem      = createItem (menu, labels[21]);
       menu.addSeparator();
      }

     if((layout != SharedApplicationData.x || windowSettings == null)
     && layout == SharedApplicationData.z)
      {
       closeLeftItem         = createItem (menu, labels[3]);
       closeRightItem        = createItem (menu, labels[13]);
       closeAllLeftItem      = createItem (menu, labels[20]);
       closeAllRightItem     = createItem (menu, labels[8]);
      }

     changeLogItem = createItem (menu, labels[17]);
     menu.addSeparator();
     if(layout == SharedApplicationData.x)
      {
       layoutTwoItem = createItem (menu, labels[5]);
      }
     if(layout == SharedApplicationData.y)
      {
       layoutOneItem = createItem (menu, labels[19]);
       layoutTwoItem = createItem (menu, labels[26]);
      }
     if(layout == SharedApplicationData.z)
      {
       layoutOneItem = createItem (menu, labels[15]);
      }

     try
      {
       boolean remember =
       Preferences.userRoot().getBoolean
       (
        labels[16],
        true
       );

       menu.addSeparator();
       rememberStateItem.addActionListener(this);
       menu.add(rememberStateItem);
       rememberStateItem.setState(remember);
      }
     catch(Exception e) { e.printStackTrace(); }

     //Window layout menu items
     menu.addSeparator();
     layoutAutoItem = createItem (menu, labels[9]);
     layoutModeOneItem = createItem (menu,labels[18]);
     layoutModeTwoItem = createItem (menu,labels[2]);

     if(SharedApplicationData.singleton().p == 0)
      layoutAutoItem.setText(labels[24]);
     if(SharedApplicationData.singleton().p == -1)
      layoutModeOneItem.setText(labels[6]);
     if(SharedApplicationData.singleton().p == -2)
      layoutModeTwoItem.setText(labels[14]);
     layoutAutoItem.setSelected
     (
      SharedApplicationData
      .singleton().p == 0
     );
     layoutModeOneItem.setSelected
     (
      SharedApplicationData
      .singleton().p == -1
     );
     layoutModeTwoItem.setSelected
     (
      SharedApplicationData
      .singleton().p == -2
     );
    }
   catch(Exception e) { ExceptionMonitor.add(e); }
   }//end WindowMenu()

 /**Recieves notification that a <code>JMenuItem</code> has been clicked.
  * @param e the cause of the notification
  */
 @Override
 public void actionPerformed(ActionEvent e)
  {
   try
    {
     if(e.getSource() == rememberStateItem)
      {
       Preferences p = Preferences.userRoot();
       boolean remember = p.getBoolean
       (
        labels[12],
        true
       );
       p.putBoolean(labels[12], !remember);
       p.sync();
       rememberStateItem.setState(!remember);
       return;
      }//end if rem. state

     IComponentManager manager =
     SharedApplicationData.singleton().getComponentManager();

     Preferences p = Preferences.userRoot();
     if(e.getSource() == layoutOneItem)
      p.putInt(
       labels[4],
       SharedApplicationData.x
      );
     if(e.getSource() == layoutTwoItem)
      p.putInt(
       labels[10],
       SharedApplicationData.z
      );
     if(e.getSource() == layoutAutoItem)
      p.putInt(
       labels[7],
       0
      );
     if(e.getSource() == layoutModeOneItem)
      p.putInt(
       labels[0],
       -1
      );
     if(e.getSource() == layoutModeTwoItem)
      p.putInt(
       labels[0],
       -2
      );
     p.sync();
     p.flush();

     if(e.getSource() == closeSelectedItem)
      {
       manager.closeSelectedComponent();
       return;
      }
     if(e.getSource() == closeAllItem)
      {
       manager.closeAllComponents();
       return;
      }
     if(e.getSource() == closeLeftItem)
       manager.closeLeftSelectedComponent();
     if(e.getSource() == closeRightItem)
       manager.closeRightSelectedComponent();
     if(e.getSource() == closeAllLeftItem)
       manager.closeAllLeftComponents();
     if(e.getSource() == closeAllRightItem)
       manager.closeAllRightComponents();
     if(e.getSource() == changeLogItem)
      {
       manager.showComponent(
        ChangeLogPane.class.getName(),
        labels[25],
        labels[22],
        false
       );
      }
    }
   catch(Exception ex) { ExceptionMonitor.add(ex); }
  }//end actionPerformed(ActionEvent)

 /**Creates a <code>JMenuItem</code> with the specified label.
  * @param m the menu in which to place the item
  * @param label the label to use for the item
  * @return the created item
  */
 protected JMenuItem createItem(JMenu m, String label)
  {
   try
    {
     JMenuItem item =
     new JMenuItem(label);

     m.add(item);
     item.addActionListener(this);
     return item;
    }
   catch(Exception e) { ExceptionMonitor.add(e); }
   return null;
  }//end createItem(JMenu, String)
 }//end WindowMenu
