/*
 * Adds an Uphole menu with one item to the given menu bar; choosing that item asks the shared
 * component manager to show the UpholeWidgetV2 component, with "Uphole import" as both label and
 * description.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

///
/// Menu for uphole options
///
public class Menu_Uphole implements ActionListener
{
    public Menu_Uphole(JMenuBar menuBar)
    {
        this.m_menu = new JMenu("Uphole");
        // This call sits outside any try, so a null menu bar throws out of the constructor instead
        // of being logged.
        menuBar.add(this.m_menu);

        this.m_menuItemUpholeManager = this.addMenuItem(this.m_menu, "Uphole manager window");
    }

    protected JMenu m_menu;
    protected JMenuItem m_menuItemUpholeManager;

    protected JMenuItem addMenuItem(JMenu menu, String text)
    {
        try
        {
            JMenuItem menuItem = new JMenuItem(text);
            menu.add(menuItem);
            menuItem.addActionListener(this);
            return menuItem;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

            // If addMenuItem failed and returned null, this comparison never matches and the event
            // is ignored.
            if (e.getSource() == this.m_menuItemUpholeManager)
                componentManager.showComponent(UpholeWidgetV2.class.getName(),
                        "Uphole import",
                        "Uphole import",
                        true);
        }catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
