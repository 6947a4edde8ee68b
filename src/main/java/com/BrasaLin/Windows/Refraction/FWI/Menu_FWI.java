/*
 * Adds an "FWI" menu to a given menu bar and opens application components when its items are
 * chosen. The constructor attaches the menu and creates its item through addMenuItem, which also
 * registers this object as the item's action listener. There, actionPerformed compares the event
 * source by identity with the stored item fields to pick the component that the shared component
 * manager shows. Exceptions go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.SolutionStacksWidget_Tomo3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

//====================================================================================================
//====================================================================================================
public class Menu_FWI implements ActionListener
{

    protected JMenu        m_menu = new JMenu("FWI");
    /**
     * Item references are kept so that actionPerformed can match the event source by identity.
     */
    protected JMenuItem m_menuItem_FWI, m_menuItem_StacksWindow;

//====================================================================================================
// Ctor
//====================================================================================================
public Menu_FWI(JMenuBar menuBar)
{
    try {
        // The menu is attached before its item is created, so the bar shows the "FWI" entry even
        // if item creation fails.
        menuBar.add(m_menu);
        m_menuItem_FWI = addMenuItem(m_menu, "3D Full waveform inversion");
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected JMenuItem addMenuItem(JMenu menu, String text)
{
    try {
        JMenuItem mi = new JMenuItem(text);
        menu.add(mi);
        // Without this registration the item would still show, but clicks would never reach
        // actionPerformed.
        mi.addActionListener(this);
        return mi;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }

    // Reached only when creating or adding the item threw, so the caller then holds null for that
    // item.
    return null;
}

//====================================================================================================
//====================================================================================================
@Override
public void actionPerformed(ActionEvent e)
{
    try {
        IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

        // The FWI item opens the component keyed by Fwi3DWidget's class name, passing true as the
        // last argument.
        if (e.getSource() == m_menuItem_FWI) cm.showComponent(Fwi3DWidget.class.getName(), "FWI3D", "FWI3D", true);
        else
        if (e.getSource() == m_menuItem_StacksWindow)
        {
            cm.showComponent(SolutionStacksWidget_Tomo3D.class.getName(), "Tomo Shot/rec stacks", "Tomo residuals picker", true);
        }
    }
    catch (Exception ex)   { ExceptionMonitor.add(ex); }
}
}
