package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalysis;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MainMenu implements ActionListener
{
  protected JMenu           rootMenu;
  protected JMenuItem       optionsItem;
  protected JMenuItem       configItem;
  protected JMenuItem       picksItem;
  protected JMenuItem       tracesItem;
  protected JMenu           subMenu;
  protected JMenuItem       runItem;
  protected JMenuItem       viewerItem;
  protected JMenuItem       traceControlItem;
  protected JMenuItem       settingsItem;
  protected JMenuItem       reportItem;
  protected JMenuItem       infoItem;
  protected JMenuItem       helpItem;
  protected JMenuItem       showItem;
  protected JCheckBoxMenuItem toggleItem;
  protected PanelMenu       panelMenu;
  protected DelayTimeDialog2 traceController;

  private   static final String[] labels;

  static
  {
    // decodes the packed label table in two passes, each with its own key
    String[] table = new String[29];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u001c';
    int pos = -1;
    decode:
    while (true)
    {
      int key = 39;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int pass = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int index = 0;
        while (true)
        {
          if (chars.length <= index)
          {
            String decoded = new String(chars).intern();
            switch (pass)
            {
              case 0:
                table[count++] = decoded;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  break;
                }
                labels = table;
                break decode;
              default:
                table[count++] = decoded;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  continue decode;
                }
                packed = "";
                packedLength = ""
                    .length();
                chunkLength = '\u0004';
                pos = -1;
                break;
            }
            key = 38;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            pass = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 52;
              break;
            case 1:
              mask = 64;
              break;
            case 2:
              mask = 62;
              break;
            case 3:
              mask = 92;
              break;
            case 4:
              mask = 35;
              break;
            case 5:
              mask = 80;
              break;
            default:
              mask = 122;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }

  public MainMenu(JMenuBar menuBar)
  {
    rootMenu = new JMenu(labels[21]);
    subMenu = new JMenu(labels[25]);
    traceController = null;
    try
    {
      menuBar.add(rootMenu);
      picksItem = addMenuItem(rootMenu,labels[6]);
      tracesItem = addMenuItem(rootMenu,labels[13]);
      rootMenu.addSeparator();
      traceControlItem = addMenuItem(rootMenu,labels[24]);
      rootMenu.addSeparator();
      optionsItem = addMenuItem(rootMenu,labels[22]);
      configItem = addMenuItem(rootMenu,labels[8]);
      rootMenu.addSeparator();
      rootMenu.add(subMenu);
      runItem = addMenuItem(subMenu,labels[28]);
      rootMenu.addSeparator();
      settingsItem = addMenuItem(rootMenu,labels[3]);
      viewerItem = addMenuItem(rootMenu,labels[26]);
      rootMenu.addSeparator();
      toggleItem = addCheckBoxItem(rootMenu,labels[19]);
      panelMenu = new PanelMenu(rootMenu);
      rootMenu.addSeparator();
      reportItem = addMenuItem(rootMenu,labels[7]);
      showItem = addMenuItem(rootMenu,labels[1]);
      infoItem = addMenuItem(rootMenu,labels[0]);
      helpItem = addMenuItem(rootMenu,labels[15]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected JCheckBoxMenuItem addCheckBoxItem(JMenu menu,String title)
  {
    try
    {
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(title);
      menu.add(item);
      item.addActionListener(this);
      return item;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  protected JMenuItem addMenuItem(JMenu menu,String title)
  {
    try
    {
      JMenuItem item = new JMenuItem(title);
      menu.add(item);
      item.addActionListener(this);
      return item;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

      if (e.getSource() == traceControlItem)
      {
        if (traceController == null) traceController = new DelayTimeDialog2(false);
        traceController.showDialog();
      }
      else
      if (e.getSource() == showItem)
      {
        componentManager.showComponent(DelayTimePanel.class.getName(),labels[27],labels[9],true);
      }
      else
      if (e.getSource() == configItem)
      {
        DelayValueDialog dialog = new DelayValueDialog();
        dialog.open();
      }
      else if (e.getSource() == optionsItem)
      {
        DelayModeDialog dialog = new DelayModeDialog();
        dialog.open();
      }
      else if (e.getSource() == toggleItem)
      {
        SharedApplicationData.j = (!SharedApplicationData.j);
        toggleItem.setState(SharedApplicationData.j);
        if (SharedApplicationData.j)
             toggleItem.setText(labels[12]);
        else toggleItem.setText(labels[10]);
      }
      else if (e.getSource() == viewerItem)
      {
        componentManager.showComponent(ViewerPanel.class.getName(),labels[16],labels[5],true);
      }
      else if (e.getSource() == runItem)
      {
        DelayTimeAnalysis.getInstance().swapColumns(2,1);
      }
      else if (e.getSource() == settingsItem)
      {
        componentManager.showComponent(GainByDelayTime.class.getName(),labels[17],labels[4],true);
      }
      else if (e.getSource() == this.tracesItem) new DataFrame(DataType2.DataKind.Traces,false);
      else if (e.getSource() == this.picksItem)  new DataFrame(DataType2.DataKind.Picks,false);
      else if (e.getSource() == infoItem)
      {
        componentManager.showComponent(InfoPanel.class.getName(),labels[2],labels[18],true);
      }
      else if (e.getSource() == reportItem)
      {
        componentManager.showComponent(ReportPanel.class.getName(),labels[11],labels[20],true);
      }
      else if (e.getSource() == helpItem)
      {
        componentManager.showComponent(HelpPanel.class.getName(),labels[14],labels[23],true);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }

}
