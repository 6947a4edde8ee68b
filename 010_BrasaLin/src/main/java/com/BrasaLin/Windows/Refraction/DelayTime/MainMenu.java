/*
 * Builds a Swing menu, adds it to the given menu bar, and routes every item's clicks back to this
 * object's actionPerformed. That method finds the clicked item by comparing the event source with
 * the stored item fields, then opens a dialog, asks the shared component manager to show a pane,
 * toggles a shared flag, or runs an action. All menu texts come from a static label table filled
 * once when the class loads and read through getLabel. The tool dialog is kept in a field and
 * reused, while the other dialogs are built anew on each click.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MainMenu implements ActionListener
{
protected JMenu menu,submenu;
protected JMenuItem optionItem,valueItem,pickItem,runItem,settingsItem,traceItem,toolItem;
protected JMenuItem modelItem,editItem,resultItem,wizardItem,exportItem;
protected JCheckBoxMenuItem checkItem;
protected ViewMenu viewMenu;
/**
 * Created on the first tool click and kept afterwards, so the same dialog instance and its state
 * are shown again on later clicks.
 */
protected DelayTimeDialog3 toolPanel=null;

public MainMenu(JMenuBar menuBar)
{
   menu=new JMenu(getLabel(19));
   submenu=new JMenu(getLabel(14));
   // The order of the add calls sets the on-screen layout. If one step throws, the exception is
   // reported and the items after it stay null, so they will never match an event source.
   try
   {
   menuBar.add(menu);
      pickItem=addMenuItem(menu,getLabel(1));
      traceItem=addMenuItem(menu,getLabel(23));
      
     menu.addSeparator();
   toolItem=addMenuItem(menu,getLabel(21));
     menu.addSeparator();
   optionItem=addMenuItem(menu,getLabel(6));
   valueItem=addMenuItem(menu,getLabel(7));
     menu.addSeparator();
      menu.add(submenu);
      runItem=addMenuItem(submenu,getLabel(12));
      
     menu.addSeparator();
   editItem=addMenuItem(menu,getLabel(22));
   settingsItem=addMenuItem(menu,getLabel(15));
     menu.addSeparator();
   checkItem=addCheckBoxItem(menu,getLabel(8));
   viewMenu=new ViewMenu(menu);
   menu.addSeparator();
   modelItem=addMenuItem(menu,getLabel(28));
   wizardItem=addMenuItem(menu,getLabel(0));
   resultItem=addMenuItem(menu,getLabel(2));
   exportItem=addMenuItem(menu,getLabel(3));
   }
   
   catch(Exception ex){ExceptionMonitor.add(ex);}
}

/**
 * Registers this object as the listener so that actionPerformed handles the toggle. Returns null
 * after reporting any failure.
 */
protected JCheckBoxMenuItem addCheckBoxItem(JMenu parent,String title)
{
try
   {
   JCheckBoxMenuItem menuItem=new JCheckBoxMenuItem(title);
   parent.add(menuItem);
   menuItem.addActionListener(this);
   return(menuItem);
   }
   
   catch(Exception ex){ExceptionMonitor.add(ex);}
   return(null);
}
    
protected JMenuItem addMenuItem(JMenu parent,String title)
{
try
   {
   JMenuItem menuItem=new JMenuItem(title);
   parent.add(menuItem);
   menuItem.addActionListener(this);
   
   return(menuItem);
   }
   
   catch(Exception ex){ExceptionMonitor.add(ex);}
   return(null);
}

@Override
public void actionPerformed(ActionEvent e) 
{
String version=ApplicationInfo.getVersion();

try
   {
   IComponentManager tManager=SharedApplicationData.singleton().getComponentManager();
   // Items are matched by reference, so only the exact instances stored by the constructor trigger
   // a branch.
   if(e.getSource()==toolItem)
      {
      if(toolPanel==null) toolPanel=new DelayTimeDialog3(false);
      toolPanel.showDialog();
      }
   
   else if(e.getSource()==wizardItem)
      {
      tManager.showComponent(DelayTimeWizardPane.class.getName(),getLabel(25),getLabel(4),true);
      }
   
   else if(e.getSource()==valueItem)
      {
      DelayValueDialog tDialog=new DelayValueDialog();
      tDialog.showDialog();
      }
      
   else if(e.getSource()==optionItem)
      {
      DelayOptionDialog tDialog=new DelayOptionDialog();
      tDialog.showDialog();
      }
   
   else if(e.getSource()==checkItem)
      {
      // Flips the static flag shared across the application, and the checkbox is set to mirror its
      // new value.
      SharedApplicationData.j=!SharedApplicationData.j;
      checkItem.setState(SharedApplicationData.j);
      
      if(SharedApplicationData.j)
         {
         checkItem.setText(getLabel(26));
         if(version==null) return;
         }
      
      checkItem.setText(getLabel(5));
      }
   else if(e.getSource()==settingsItem)
      {
      tManager.showComponent(SettingsComponent.class.getName(),getLabel(13),getLabel(24),true);
      }
   
   else if(e.getSource()==runItem)
      {
      com.BrasaLin.Refraction.DelayTime.DelayTimeAction.getInstance().execute(2,1);
      }
   
   else if(e.getSource()==editItem)
      {
      tManager.showComponent(DelayTimeEditPane.class.getName(),getLabel(18),getLabel(16),true);
      }
   
   else if(e.getSource()==traceItem)
      {
      // The same dialog class serves both trace and pick items, with the mode argument choosing
      // between them. The instance is not kept.
      new TraceDialog(DialogKind.Mode.Traces,false);
      }
   
   else if(e.getSource()==pickItem)
      {
      new TraceDialog(DialogKind.Mode.Picks,false);
      }
   
   else if(e.getSource()==resultItem)
      {
      tManager.showComponent(DelayTimeResultPane.class.getName(),getLabel(11),getLabel(10),true);
      }
      
   else if(e.getSource()==modelItem)
      {
      tManager.showComponent(DelayTimeModelPane.class.getName(),getLabel(20),getLabel(9),true);
      }
   
   else if(e.getSource()==exportItem)
      {
      tManager.showComponent(DelayTimeExportPane.class.getName(),getLabel(27),getLabel(17),true);
      }
   }

   catch(Exception ex){ExceptionMonitor.add(ex);}
}

/**
 * Filled once in the static initializer below. getLabel does no range check, so an index outside 0
 * to 28 throws ArrayIndexOutOfBoundsException.
 */
private static final String label[];
private static String getLabel(int index){return(label[index]);}
static
      {
      // Sized for 29 entries, matching the highest index used, 28.
      String[] decoded=new String[29];
      int count=0;
      String data="";
      int dataLength=data.length();
      char partLength=36;
      int key=5;
      boolean secondPart=false;
      int pos=-1;
      // each entry is prefixed by its length; the table is stored in two parts with different keys
      while(true)
         {
         // pos starts at -1 so the first entry begins at 0. For each later entry, this increment
         // steps past the length character read at the end of the previous pass. For example, with
         // the first length of 36, chars 0 to 35 are read, pos becomes 36, the length is read
         // there, and the next entry starts at 37.
         pos++;
         char[] chars=data.substring(pos,pos+partLength).toCharArray();
         for(int idx=0; idx<chars.length; idx++)
            {
            // Each character is XORed with the part's key and a mask that cycles every seven
            // positions. The cycle is indexed within the entry, so it restarts for each entry.
            chars[idx]^=key^(idx%7==0? 0x0055 : idx%7==1? 0x0025 : idx%7==2? 0x0034 : idx%7==3? 0x0065 : idx%7==4? 0x0046 : idx%7==5? 0x0031 : 0x006f);
            }
         decoded[count++]=new String(chars).intern();
         if((pos+=partLength)<dataLength)
            {
            partLength=data.charAt(pos);
            continue;
            }
         // Reaching the end of the second part stops the loop. Reaching the end of the first part
         // swaps in the second data string, a new key and a new first length, and sets pos back to
         // -1.
         if(secondPart) break;
         data="";
         dataLength=data.length();
         partLength=2;
         pos=-1;
         key=103;
         secondPart=true;
         }
      label=decoded;
      }
}
