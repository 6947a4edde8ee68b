/*
 * Adds a "GLI" menu with one item that asks the application's component manager to show the
 * GliWidget component under the title "GLI".
 */
package com.BrasaLin.Windows.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.GLI.GliWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_GLI
    implements ActionListener
{

    //Attributes

    protected JMenu m_menu = new JMenu("GLI");
    protected JMenuItem m_openGLI;
    
    protected boolean gliTest = true;

    public Menu_GLI(JMenuBar menuBar)
    {
        try
        {
            menuBar.add(m_menu);
            
            // The flag is read only here in the constructor, so only its initialiser has any
            // effect; with it initialised to true, the menu stays enabled.
            if (!gliTest)
                m_menu.setEnabled(false);
            
            m_openGLI = addMenuItem(m_menu, "GLI Test: DO NOT USE");
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JMenuItem addMenuItem(
        JMenu menu,
        String text)
    {
        try
        {
            JMenuItem mi = new JMenuItem(text);
            menu.add(mi);
            mi.addActionListener(this);
            return mi;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    @Override
    public void actionPerformed(
        ActionEvent e)
    {
        try
        {
            // The component manager is fetched before the source test, so a failure here is logged
            // and nothing is shown.
            IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

            if (e.getSource() == m_openGLI)
            {
                // The widget is named by its fully qualified class name rather than passed as an
                // instance.
                cm.showComponent(GliWidget.class.getName(), "GLI", "GLI", true);
                return;
            }
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
