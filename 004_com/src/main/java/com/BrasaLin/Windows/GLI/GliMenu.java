package com.BrasaLin.Windows.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.GLI.GliRefractionWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

@SuppressWarnings("javadoc")
public class GliMenu
    implements ActionListener
{
    protected JMenu       menu = new JMenu(GliMenu.strings[0]);
    protected JMenuItem   menuItem;
    
    protected boolean     enabled = true;
    
    private static int[] intCache;
    private static final String[] strings;
    
    // Decodes the class's string table.
    static
    {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0003';
        int position = -1;
        setIntCache(new int[3]);
        outer: while(true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int key = 123;
            for(int index = 0; index < chars.length; index++)
            {
                int mask;
                switch(index % 7)
                {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 75;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
            }
            
            decoded[count++] = new String(chars).intern();
            if((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue outer;
            }
            strings = decoded;
            break outer;
        }
    }
    
    public GliMenu(
        JMenuBar menuBar)
    {
        try
        {
            menuBar.add(menu);
            if(!enabled)
            {
                menu.setEnabled(false);
            }
            
            menuItem = createMenuItem(menu, strings[2]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected JMenuItem createMenuItem(
        JMenu     menu_in,
        String    caption_in)
    {
        try
        {
            JMenuItem result = new JMenuItem(caption_in);
            menu_in.add(result);
            result.addActionListener(this);
            
            return result;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            
            return null;
        }
    }
    
    @Override
    public void actionPerformed(
        ActionEvent  event_in)
    {
        try
        {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            if(event_in.getSource() == menuItem)
            {
                componentManager.showComponent(GliRefractionWindow.class.getName(), strings[1], strings[1], true);
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

	public static void setIntCache(int[] cache) { intCache = cache; }
	public static int[] getIntCache() { return intCache; }
}
