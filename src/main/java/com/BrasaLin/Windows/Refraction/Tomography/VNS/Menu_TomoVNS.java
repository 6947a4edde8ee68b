package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TomoInteractiveModelWidget_DT;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu for options related to tomography using variable node spacing (VNS)
 */
public class Menu_TomoVNS implements ActionListener
{

   /**
    * Main menu
    */
   protected JMenu m_menu;

   /**
    * Menu item for the Tomo VNS window
    */
   protected JMenuItem m_menuItem_VNS;

   /**
    * Menu item for interactive model building
    */
   protected JMenuItem m_menuItem_ModelTomo;

   /**
    * Menu item for the VNS Stacks window
    */
   protected JMenuItem m_menuItem_StacksWindow;


   /**
    * Constructor
    *
    * @param menuBar Frame's menu bar
    */
   public Menu_TomoVNS(JMenuBar menuBar)
   {
      // The menu is created outside the try, so m_menu is never null even if adding it to the bar
      // fails.
      this.m_menu = new JMenu("TomoVNS");

      try
      {
         menuBar.add(this.m_menu);

         // Items appear in the order they are added here. The separator sets interactive model
         // building apart from the two VNS windows.
         this.m_menuItem_VNS = this.addMenuItem(this.m_menu, "Variable node spacing (VNS) tomography");
         this.m_menuItem_StacksWindow = this.addMenuItem(this.m_menu, "Shot and receiver stacks using TomoVNS solution");
         this.m_menu.addSeparator();
         this.m_menuItem_ModelTomo = this.addMenuItem(this.m_menu, "Interactive model building");

      } catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }


   /**
    * Adds a menu item to a JMenu
    *
    * @param menu The menu to add to
    * @param text The menu item's text
    * @return The menu item, if successful; otherwise null
    */
   protected JMenuItem addMenuItem(JMenu menu, String text)
   {
      // Returns null on failure. actionPerformed compares event sources by identity, so a null
      // item simply never matches.
      try
      {
         JMenuItem mi = new JMenuItem(text);

         menu.add(mi);
         mi.addActionListener(this);

         return mi;
      } catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }

      return null;
   }

   //region ActionListener implementation

   /**
    * Invoked when an action occurs.
    *
    * @param e Event data
    */
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

         // Dispatch is by reference equality against the stored items. Any other source falls
         // through and does nothing.
         if (e.getSource() == this.m_menuItem_VNS)
         {
            cm.showComponent(TomoVNSWidget.class.getName(),
                    "TomoVNS",
                    "TomoVNS",
                    true);
            return;
         } else if (e.getSource() == this.m_menuItem_ModelTomo) {
            cm.showComponent(TomoInteractiveModelWidget_DT.class.getName(),
                    "Tomo IMB",
                    "Tomo IMB",
                    true);
            return;
         } else if (e.getSource() == this.m_menuItem_StacksWindow) {
            // The label and description match TAB_LABEL and TAB_DESCRIPTION in
            // SolutionStacksWidget_TomoVNS.
            cm.showComponent(SolutionStacksWidget_TomoVNS.class.getName(),
                    "VNS Shot/rec stacks",
                    "VNS residuals picker",
                    true);
            return;
         }
      } catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   //endregion

}
