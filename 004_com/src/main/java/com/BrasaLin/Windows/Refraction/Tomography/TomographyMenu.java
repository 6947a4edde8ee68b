package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
{
    // Decodes the menu labels from two encoded segments
    static
    {
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        outer:
        while(true)
        {
            int key = 66;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int j = 0; j < chars.length; j++)
                {
                    int mask;
                    switch(j % 7)
                    {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 26;
                        break;
                    }
                    chars[j] = (char)(chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                if(mode == 0)
                {
                    if((pos += chunkLength) >= encodedLength)
                    {
                        menuLabels = decoded;
                        break outer;
                    }
                    chunkLength = encoded.charAt(pos);
                }
                else
                {
                    if((pos += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(pos);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\n';
                    pos = -1;
                }
                key = 45;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }

    private static final String[] menuLabels;
    
    protected JMenu menu;
    protected JMenuItem infoItem, runItem, closeItem, reportItem, settingsItem;

    protected JMenuItem createMenuItem(JMenu parent, String name)
    {
        try
        {
            JMenuItem item = new JMenuItem(name);
            parent.add(item);
            item.addActionListener(this);
            return item;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public TomographyMenu(JMenuBar mainMenu)
    {
        menu = new JMenu(menuLabels[8]);
        try
        {
            mainMenu.add(menu);
            runItem = createMenuItem(menu, menuLabels[4]);
            settingsItem = createMenuItem(menu, menuLabels[2]);
            menu.addSeparator();
            reportItem = createMenuItem(menu, menuLabels[6]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            if(e.getSource() == reportItem)
                componentManager.showComponent(TomographyPanel.class.getName(), menuLabels[1], menuLabels[9], true);
            else if(e.getSource() == runItem)
                componentManager.showComponent(ResultsView.class.getName(), menuLabels[0], menuLabels[5], true);
            else if(e.getSource() == settingsItem)
                componentManager.showComponent(ApplyDelayTimes.class.getName(), menuLabels[3], menuLabels[7], true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
