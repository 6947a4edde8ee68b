/*
 * Adds a Help menu to a given menu bar with two items that share one listener. Either item turns
 * on the saved ShowSuggestions parameter, writes the parameter tree and sets the static
 * RefractionProjectSuggestions.On flag. The startup-options item also runs the first-time option
 * sequence. Items are matched by comparing the event source with the stored menu items.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Help
        implements ActionListener {

    public Menu_Help(JMenuBar menuBar) {
        try {
            // m_menu is already built here, because Java field initializers run before the
            // constructor body even though the field is declared below.
            menuBar.add(m_menu);
            m_menuItem_SuggestionsOn = addMenuItem(m_menu, "Show suggestions");
            m_menuItem_ShowStartupOptions = addMenuItem(m_menu, "Show initial set of options");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the new item, already registered with this listener, or null if creating it fails.
     */
    protected JMenuItem addMenuItem(JMenu menu, String text) {
        try {
            JMenuItem mi = new JMenuItem(text);
            menu.add(mi);
            mi.addActionListener(this);
            return mi;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JMenu m_menu = new JMenu("Help");

    protected JMenuItem m_menuItem_SuggestionsOn;
    protected JMenuItem m_menuItem_ShowStartupOptions;

    public void actionPerformed(ActionEvent e) {
        try {
            SharedApplicationData.singleton().getComponentManager();

            // The parameter is saved before the static flag is set, so the setting also holds on
            // later runs.
            if (e.getSource() == m_menuItem_SuggestionsOn ||
                    e.getSource() == m_menuItem_ShowStartupOptions) {

                SharedApplicationData.singleton().getParameterTree().bool_put("ShowSuggestions", true);
                SharedApplicationData.singleton().saveParameterTree();
                RefractionProjectSuggestions.singleton();
                RefractionProjectSuggestions.On = true;
            }

            // This is not an else branch: for this item the suggestions are switched on first and
            // then the startup options run.
            if (e.getSource() == m_menuItem_ShowStartupOptions) {
                RefractionProjectSuggestions.singleton().firstTimeSegyRun();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
