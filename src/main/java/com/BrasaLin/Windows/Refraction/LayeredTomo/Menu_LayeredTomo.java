/*
 * Adds a "LayeredTomo" menu with three items and a separator to the given menu bar, and receives
 * their clicks in actionPerformed. Each item is matched to its event by reference equality against
 * the stored field. Every matched branch returns at once, so choosing an item does nothing beyond
 * the getComponentManager call.
 */
package com.BrasaLin.Windows.Refraction.LayeredTomo;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_LayeredTomo implements ActionListener {
    protected JMenu m_menu = new JMenu("LayeredTomo");

    protected JMenuItem m_menuItem_LayeredTomo;
    protected JMenuItem m_menuItem_StacksWindow;
    protected JMenuItem m_menuItem_ModelTomo;

    public Menu_LayeredTomo(JMenuBar menuBar) {
        super();
        try {
            // build GUI
            menuBar.add(m_menu);
            m_menuItem_LayeredTomo = addMenuItem(m_menu, "Layered tomography");
            m_menuItem_StacksWindow = addMenuItem(m_menu, "Shot and receiver stacks using layered tomography solution");
            m_menu.addSeparator();
            m_menuItem_ModelTomo = addMenuItem(m_menu, "Interactive model building");

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Registers this object as the item's listener, so clicks reach actionPerformed. On failure it
     * returns null, which leaves the field null so it never matches an event source.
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

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            // Runs before the source checks, so it happens for every item chosen.
            SharedApplicationData.singleton().getComponentManager();
            if (e.getSource() == m_menuItem_ModelTomo) {
                return;
            }
            if (e.getSource() == m_menuItem_LayeredTomo) {
                return;
            }
            if (e.getSource() == m_menuItem_StacksWindow) {
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
