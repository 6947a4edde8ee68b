/*
 * Builds a menu on the given menu bar and sends clicks on its items to one handler. The
 * constructor creates the menu and adds items through addItem, which registers this controller as
 * each item's action listener. actionPerformed compares the event source with the stored item
 * fields to choose between opening a closeable panel through the shared component manager,
 * prompting for and registering a new action, or showing an information dialog. All labels,
 * messages and parameter keys come from the static texts array, which is filled once when the
 * class loads. Exceptions are passed to ExceptionMonitor rather than thrown to the caller.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliDtAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridMenuController
implements ActionListener
{
    /**
     * The item fields are matched by identity against the event source in actionPerformed, so a
     * click is handled only if its item is stored in one of them.
     */
    protected JMenu      menu;
    protected JMenuItem  createItem;
    protected JMenuItem  openItem;
    protected JMenuItem  aboutItem;
    
    
    public HybridMenuController(JMenuBar menubar)
    {
        // The menu is created outside the try block, so a failure here reaches the caller, while
        // adding it to the bar is guarded.
        menu = new JMenu(texts[0]);
        
        try
        {
            menubar.add(menu);
            
            // the order will be the order in the menu
            {
                // Items appear in the menu in the order addItem is called; if addItem fails it
                // returns null and openItem stays null.
                openItem = addItem(menu, texts[2]);
            }
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    /**
     * Creates the item, appends it to the parent and listens to it; on any exception the error is
     * logged and null is returned instead of a half-registered item.
     */
    protected JMenuItem addItem(JMenu parent, String text)
    {
        try
        {
            JMenuItem item = new JMenuItem(text);
            parent.add(item);
            item.addActionListener(this);
            return item;
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
        
        return null;
    }
    
    
    // contract ActionListener
    // -------------------------------------------------------------------
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
            
            if( e.getSource() == openItem )
            {
                String className  = HybridGliDtPanel.class.getName();
                String uniqueName = texts[14];
                String title      = texts[5];
                boolean closeable = true;
                
                // The class name, unique name, title and closeable flag are handed to the
                // component manager, which decides how the panel is shown.
                cm.showComponent(className, uniqueName, title, closeable);
                // Each branch returns, so at most one action runs per event.
                return;
            }
            
            if( e.getSource() == createItem )
            {
                promptNewAction(); return;
            }
            
            if( e.getSource() != aboutItem ) return;
            
            showAbout();
            
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    protected void promptNewAction()
    {
        try
        {
            String message     = texts[3];
            String title       = texts[9];
            
            // A null result means the user cancelled the input dialog.
            String actionName = JOptionPane.showInputDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
            
            if( actionName == null ) return;
            
            {
                if( actionName.length() < 1 ) return;
                actionName = Tools_Strings.removeSpace(actionName);
                // The second check catches input that becomes empty after removeSpace, such as a
                // name made only of spaces.
                if( actionName.length() < 1 ) return;
            }
            
            
            
            RefractionSession dbs = RefractionSession.getInstance();
            
            String path = dbs.getActionDirectory();
            
            // Appending the empty literal adds nothing; the name is joined to the directory with
            // no separator inserted.
            path += "" + actionName;
            
            // An existing path means the name is already taken, so an error is shown and no action
            // is created.
            if( Tools_FileSystem.exists_path(path) )
            {
                message = texts[1];
                title   = texts[11];
                int messageType = JOptionPane.ERROR_MESSAGE;
                JOptionPane.showMessageDialog(null, message, title, messageType);
                return;
            }
            
            
            HybridGliDtAction action = new HybridGliDtAction();
            
            // Both boolean parameters start false and the name is stored before the action is
            // passed to addAction.
            action.parameters.bool_put( texts[7], false);
            action.parameters.bool_put( texts[8], false);
            action.parameters.string_put(texts[6], actionName);
            
            dbs.addAction(action);
            
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    protected void showAbout()
    {
        try
        {
            String title      = texts[10];
            String message    = texts[12];
            // The about message is joined from three texts in a fixed order.
            message          += texts[13];
            message          += texts[4];
            
            JOptionPane optionPane = new JOptionPane();
            
            optionPane.setMessage(message);
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            optionPane.setMessageType(messageType);
            
            Component parentComponent = null;
            // The dialog from createDialog is modal, so setVisible blocks until the user closes
            // it.
            JDialog dialog = optionPane.createDialog(parentComponent, title);
            
            dialog.setVisible(true);
            
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    
    
    // --- static ---
    // -------------------------------------------------------------
    
    private static final String[] texts;
    
    static
    {
        // Fills a fixed array of 15 entries; count rises by one per chunk, so more chunks than
        // that would throw when the class loads.
        String[] decoded = new String[15];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '\t';
        int pos = -1;
        int seed = 86;
        boolean lastBlob = false;
        
        // each blob holds length-prefixed chunks, every chunk is XOR-scrambled
        while (true)
        {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:  mask = 83; break;
                    case 1:  mask = 69; break;
                    case 2:  mask = 74; break;
                    case 3:  mask = 51; break;
                    case 4:  mask = 96; break;
                    case 5:  mask = 22; break;
                    default: mask = 89; break;
                }
                // Each character is XORed with the current seed combined with a mask chosen by its
                // position modulo 7.
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            
            pos += chunkLength;
            if (pos < blobLength)
            {
                // The character after a chunk gives the length of the next chunk in the same blob.
                chunkLength = blob.charAt(pos);
                continue;
            }
            
            // lastBlob lets the loop switch blobs once, with a new seed and first length, then
            // stop at the end of the second.
            if (lastBlob) break;
            
            blob = "";
            blobLength = blob.length();
            chunkLength = '4';
            pos = -1;
            seed = 58;
            lastBlob = true;
        }
        
        texts = decoded;
    }
}
