/*
 * Builds a menu on the given menu bar and routes each click to a dialog, a panel shown through the
 * shared component manager, a calculation, or a toggle of the shared advanced-mode flag. The
 * constructor creates each item through createItem or createCheckItem, which register this object
 * as the listener, so actionPerformed tells commands apart by comparing the event source with the
 * stored fields. All labels and panel titles come from a static string table decoded once at class
 * initialization, before any constructor runs. Failures go to ExceptionMonitor instead of being
 * thrown.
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

/**
 * The Class DelayTimeMenu.
 */
public class DelayTimeMenu implements ActionListener {
    
    /** The menu. */
    protected JMenu menu;
    
    /** The mode item. */
    protected JMenuItem modeItem;
    /** The value item. */
    protected JMenuItem valueItem;
    /** The picks item. */
    protected JMenuItem picksItem;
    /** The traces item. */
    protected JMenuItem tracesItem;
    
    /** The sub menu. */
    protected JMenu subMenu;
    
    /** The sub menu item. */
    protected JMenuItem subMenuItem;
    
    
    /** The panel item. */
    protected JMenuItem panelItem;
    /** The dialog item. */
    protected JMenuItem dialogItem;
    /** The report item. */
    protected JMenuItem reportItem;
    /** The table item. */
    protected JMenuItem table;
    
    /** The series item. */
    protected JMenuItem seriesItem;
    /** The settings item. */
    protected JMenuItem settingsItem;
    /** The panel 2 item. */
    protected JMenuItem panel2;
    /** The advanced item. */
    protected JCheckBoxMenuItem advance;
    /** The options menu. */
    protected DelayTimeOptionsMenu optionsMenu;
    
    /** The dialog. */
    protected DelayTimeDialog2 dialog = null;
    
	/**
	 * Instantiates a new delay time menu.
	 *
	 * @param menuBar the menu bar
	 */
	public DelayTimeMenu(JMenuBar menuBar) {

		menu = new JMenu(strings[0]);
        subMenu = new JMenu(strings[19]);
        
        // One try covers every step, so an exception midway leaves the later fields null and the
        // menu partly built; a null field never matches an event source in actionPerformed.
        try {
            menuBar.add(menu);
            // Items are added in the order the user sees them, with separators grouping them;
            // subMenuItem is placed inside subMenu, not directly in menu.
            picksItem = createItem(menu, strings[22]);
            tracesItem = createItem(menu, strings[11]);
            menu.addSeparator();
            dialogItem = createItem(menu, strings[15]);
            menu.addSeparator();
            modeItem = createItem(menu, strings[6]);
            valueItem = createItem(menu, strings[3]);
            menu.addSeparator();
            menu.add(subMenu);
            subMenuItem = createItem(subMenu, strings[12]);
            menu.addSeparator();
            reportItem = createItem(menu, strings[20]);
            panelItem = createItem(menu, strings[8]);
            menu.addSeparator();
            advance = createCheckItem(menu, strings[9]);
            // The options menu adds its own entries to menu, so its place between the check item
            // and the next separator follows from this call order.
            optionsMenu = new DelayTimeOptionsMenu(menu);
            menu.addSeparator();
            table = createItem(menu, strings[25]);
            panel2 = createItem(menu, strings[26]);
            seriesItem = createItem(menu, strings[23]);
            settingsItem = createItem(menu, strings[7]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
	}
 
	

    
	/**
	 * Creates the check item.
	 *
	 * @param menu the menu
	 * @param name the name
	 * @return the j check box menu item
	 */
	protected JCheckBoxMenuItem createCheckItem(JMenu menu, String name) {
		try 
	    {
	        JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
	        menu.add(item);
	        // Registering this object is what routes the click to actionPerformed; if anything
	        // here fails, null is returned and the caller stores null.
	        item.addActionListener(this);
	        return item;
	    }
	    catch(Exception e)
	    {
	    	ExceptionMonitor.add(e);
	        return null;
	    }
	}
	
	/**
	 * Creates the item.
	 *
	 * @param menu the menu
	 * @param name the name
	 * @return the j menu item
	 */
	protected JMenuItem createItem(JMenu menu, String name) {
		try 
	    {
	        JMenuItem item = new JMenuItem(name);
	        menu.add(item);
	        // Same registration as in createCheckItem; the returned reference is what
	        // actionPerformed compares against the event source.
	        item.addActionListener(this);
	        return item;
	    }
	    catch(Exception e)
	    {
	    	ExceptionMonitor.add(e);
	        return null;
	    }
	}
	
	

   
    @Override
	public void actionPerformed(ActionEvent arg0) {
    	
        // Only the advanced-mode branch uses this status; it is read before the try, so an
        // exception here does not reach ExceptionMonitor.
        String status = DelayTimeBase.getCurrentStatus();

        try
        {  	
        	
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();            
            if (arg0.getSource() == this.dialogItem)
            {
                // The dialog is created on the first click and reused afterwards, unlike the value
                // and mode dialogs, which are new on each click.
                if (dialog == null) dialog = new DelayTimeDialog2(false);                   
                dialog.showDialog();
            }
            else if (arg0.getSource() == this.panel2) {
                // Each panel branch passes a class name and two string-table entries to
                // showComponent, with true as the last argument.
                componentManager.showComponent(DelayTimePanel2.class.getName(),   strings[14], strings[24], true);
            }
            else if (arg0.getSource() == this.valueItem) {
                // This local shadows the dialog field, so the cached dialog is left untouched.
                DelayValueDialog dialog = new DelayValueDialog();
                dialog.showDialog();
            }
            else if (arg0.getSource() == this.modeItem) {
            	DelayModeDialog dialog = new DelayModeDialog();
                dialog.showDialog();
            }
            else if (arg0.getSource() == this.advance) {
                // The shared flag is flipped and copied into the check state, so the check mark
                // follows the flag rather than the item's own toggle.
                SharedApplicationData.advancedMode = !SharedApplicationData.advancedMode;
                this.advance.setState( SharedApplicationData.advancedMode);

                // When the flag turns on and a status was read, the label from entry 18 stays;
                // otherwise execution falls through and entry 13 is set.
                if (SharedApplicationData.advancedMode) {
                    this.advance.setText(strings[18]);
                    if (status != null) return;
                }
                this.advance.setText(strings[13]);
            }
            else if (arg0.getSource() == this.panelItem) {
                componentManager.showComponent(DelayTimePanel.class.getName(),strings[17], strings[28], true);
            }
            else if (arg0.getSource() == this.subMenuItem) {
            	// Runs the calculation on the event thread with the fixed arguments 2 and 1.
            	com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.getInstance().calculate(2, 1);
            }
            else if (arg0.getSource() == this.reportItem) {
                componentManager.showComponent(DelayTimeReportPanel.class.getName(),strings[21], strings[4], true);
            }
            else if (arg0.getSource() == this.tracesItem) {
                // The dialog instance is not kept; the Kind value is the only difference from the
                // picks branch.
                new DelayTimeDataDialog(DelayTimeMode.Kind.Traces, false);
            }
            else if (arg0.getSource() == this.picksItem) {
                new DelayTimeDataDialog(DelayTimeMode.Kind.Picks, false);
            }
            else if (arg0.getSource() == this.seriesItem) {
                componentManager.showComponent(DelayTimeSeriesPanel.class.getName(),strings[5], strings[16], true);            
            }
            else if (arg0.getSource() == this.table) {
                componentManager.showComponent(DelayTimeTablePanel.class.getName(),strings[10], strings[2], true);            
            }
            else if (arg0.getSource() == this.settingsItem) {
                componentManager.showComponent(DelayTimeSettingsPanel.class.getName(),strings[1], strings[27], true);            
            }
            
        } 
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
    }  


    
    /** The Constant strings. */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Twenty-nine slots, matching the highest index, 28, used above.
        String[] result = new String[29];
        int resultIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        outer:
        while (true) {
            // Every chunk from the first source is decoded with key 102; the second source
            // switches to 84.
            int key = 102;
            position++;
            // The first chunk's length is fixed in code as 9; each later length is read from the
            // character just before its chunk.
            String chunk = encoded.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int salt;
                    // The salt repeats every seven characters, so characters 0 and 7 of a chunk
                    // share salt 96.
                    switch (index % 7) {
                        case 0:
                            salt = 96;
                            break;
                        case 1:
                            salt = 115;
                            break;
                        case 2:
                            salt = 91;
                            break;
                        case 3:
                            salt = 2;
                            break;
                        case 4:
                            salt = 87;
                            break;
                        case 5:
                            salt = 94;
                            break;
                        default:
                            salt = 76;
                            break;
                    }
                    // Each character is XORed with key ^ salt; for character 0 with key 102 that
                    // is 102 ^ 96 = 6, and with key 84 it is 84 ^ 96 = 52.
                    chars[index] = (char) (chars[index] ^ (key ^ salt));
                }
                String value = new String(chars).intern();
                // Phase -1 means the first source is being read and phase 0 the second; both store
                // the decoded value before checking for more input.
                switch (phase) {
                    case 0:
                        result[resultIndex++] = value;
                        // More input means the next length character is read and the inner loop
                        // decodes the next chunk with key 84.
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        // The final field is assigned only here, after the second source is used
                        // up.
                        strings = result;
                        break outer;
                    default:
                        result[resultIndex++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            // Restarting outer resets the key to 102 and skips past the length
                            // character.
                            continue outer;
                        }
                        // When the first source is used up, decoding switches to the second
                        // source, whose first chunk length is fixed as 26.
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u001a';
                        position = -1;
                        break;
                }
                key = 84;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                phase = 0;
            }
        }
    }

}
