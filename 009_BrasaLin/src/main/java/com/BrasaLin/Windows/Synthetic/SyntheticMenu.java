package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

// ------------------------------------------------------------------------------------------
//   SYNTHETIC TOOL MENU
// ------------------------------------------------------------------------------------------

public class SyntheticMenu implements ActionListener
    {
    // -- GLOBALS

    protected JMenu fileMenu;
    protected JMenuItem openItem;
    protected JMenu helpMenu;

    // -- CONSTRUCTOR

    public SyntheticMenu(JMenuBar menubar)
        {
        fileMenu = new JMenu(strings[0]);
        helpMenu = new JMenu(strings[2]);

        try
            {
            menubar.add(fileMenu);

            openItem = addMenuItem(fileMenu, strings[1]);
            }

        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    // -- UTILITIES
    
    protected JMenuItem addMenuItem(JMenu menu, String label)
        {
        try
            {
            JMenuItem result = new JMenuItem(label);

            menu.add(result);
            
            result.addActionListener(this);
            
            return result;
            }

        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        
        return null;
        }
    
    protected void raiseError() throws Exception
        {
        try
            {
            throw new Exception(strings[3]);
            }
        
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }
    
    // -- EVENT HANDLER
 
    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            // -- OPEN ITEM? SHOW DIALOG
    
            if (e.getSource() == openItem)
                {
                SyntheticExportDialog dialog = new SyntheticExportDialog();
                }
            }
        
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
        
    // -- CONSTANTS

    private   static final String[]  strings                = init();

    // -- DECODE STRING TABLE (TWO BLOCKS OF LENGTH-PREFIXED XOR-ENCODED PARTS)

	private static String[] init()
        {
        int[] table      = new int[] {14, 49, 56, 14, 85, 87, 65};
        String[] result  = new String[4];
        int count        = 0;
        String data      = "";
        int length       = data.length();
        int partLength   = '\t';
        int pos          = -1;
        int key          = 36;
        boolean second   = false;

        while (true)
            {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();

            for (int j = 0; j < chars.length; j++)
                {
                chars[j] = (char) (chars[j] ^ (key ^ table[j % 7]));
                }

            result[count++] = new String(chars).intern();

            pos += partLength;

            if (pos < length)
                {
                partLength = data.charAt(pos);
                continue;
                }

            if (second)
                {
                return result;
                }

            data       = "";
            length     = data.length();
            partLength = '\u0004';
            pos        = -1;
            key        = 118;
            second     = true;
            }
        }
    }
