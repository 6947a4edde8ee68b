package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
{
    protected JMenu menu;
    protected JMenuItem modelItem;
    protected JMenuItem windowItem;
    protected JMenuItem updateItem;

    private static final String[] strings;

    static
    {
        // Decodes the packed string table segment by segment
        String[] decoded = new String[9];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u0007';
        int position = -1;
        outer:
        while (true)
        {
            int key = 16;
            position++;
            String segment = data.substring(position, position + segmentLength);
            int stage = -1;
            while (true)
            {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 124;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 18;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 56;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                position += segmentLength;
                if (stage == 0)
                {
                    if (position >= dataLength)
                    {
                        break outer;
                    }
                    segmentLength = data.charAt(position);
                }
                else
                {
                    if (position < dataLength)
                    {
                        segmentLength = data.charAt(position);
                        continue outer;
                    }
                    data = "";
                    dataLength = data.length();
                    segmentLength = '\u001a';
                    position = -1;
                }
                key = 122;
                position++;
                segment = data.substring(position, position + segmentLength);
                stage = 0;
            }
        }
        strings = decoded;
    }

    public TomographyMenu(JMenuBar menuBar)
    {
        menu = new JMenu(strings[0]);
        try
        {
            menuBar.add(menu);
            modelItem = createMenuItem(menu, strings[2]);
            updateItem = createMenuItem(menu, strings[3]);
            menu.addSeparator();
            windowItem = createMenuItem(menu, strings[7]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JMenuItem createMenuItem(JMenu menu, String title)
    {
        try
        {
            JMenuItem item = new JMenuItem(title);
            menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            if ( e.getSource() == modelItem )
            {
                componentManager.showComponent(StaticsEditor.class.getName(),
                                               strings[1],
                                               strings[0],
                                               true);
                return;
            }
            if ( e.getSource() == windowItem )
            {
                componentManager.showComponent(TomographyPanel.class.getName(),
                                               strings[4],
                                               strings[6],
                                               true);
                return;
            }
            if ( e.getSource() != updateItem )
            {
                return;
            }
            componentManager.showComponent(StaticsUpdater.class.getName(),
                                           strings[5],
                                           strings[8],
                                           true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
