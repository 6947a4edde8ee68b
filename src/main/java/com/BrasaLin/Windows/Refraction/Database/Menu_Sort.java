/*
 * Adds a Sort menu whose actions create or remove receiver sorts and, for 3D projects only, bin
 * sorts and sparse CMP gathers. Each item sends its events to actionPerformed, which picks a
 * branch by comparing the event source with the stored items. Sorting runs an external merge sort
 * through the project singleton's executeSingleAction and then reloads the sort managers. Removing
 * a sort calls the matching kill method on the project.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Action.Sort.Action_CreateSparseCmpGathers;
import com.BrasaLin.Action.Sort.Action_ExternalMergeSort;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Sort
        implements ActionListener {

    public Menu_Sort(JMenuBar menuBar) {
        try {

            menuBar.add(m_menu);

            // For 2D projects the bin and sparse items stay null, so their branches in
            // actionPerformed never match any event source.
            if(RefractionStaticsProject.singleton().dim3D())
            {
                m_menuItem_SortBin = addMenuItem(m_menu, "Create bin sort");
                m_menuItem_UnSortBin = addMenuItem(m_menu, "Remove bin sort");
                m_menu.addSeparator();

                m_menuItem_Sparse = addMenuItem(m_menu, "Create sparse CMP gathers");
                m_menu.addSeparator();
            }

            m_menuItem_SortReceiver = addMenuItem(m_menu, "Create receiver sort");
            m_menuItem_UnSortReceiver = addMenuItem(m_menu, "Remove receiver sort");
            m_menu.addSeparator();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Creates the item, appends it to the menu and registers this object as its listener. On
     * failure it returns null.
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

    protected JMenu m_menu = new JMenu("Sort");

    protected JMenuItem m_menuItem_Sparse;
    protected JMenuItem m_menuItem_SortBin;
    protected JMenuItem m_menuItem_UnSortBin;
    protected JMenuItem m_menuItem_SortReceiver;
    protected JMenuItem m_menuItem_UnSortReceiver;

    public void actionPerformed(ActionEvent e) {
        try {
            SharedApplicationData.singleton().getComponentManager();

            if(e.getSource() == m_menuItem_Sparse)
            {
                // The four labels define the text fields in order, so field index 0 is CMP spacing
                // and index 3 is maximum offset in the getDouble calls below.
                MultiTextDialog dlg = new MultiTextDialog(
                        null,
                        "Create sparse CMP gathers",
                        String.format("CMP spacing (ft/m)"),
                        String.format("Bin radius (ft/m)"),
                        String.format("Minimum offset"),
                        String.format("Maximum offset"));
                dlg.showDialog("Create CMP gathers");
                // Cancelling the dialog leaves the project untouched.
                if(!dlg.OK) return;

                Action_CreateSparseCmpGathers action = new Action_CreateSparseCmpGathers();
                // Each getDouble call reads the field at its first argument; the three numbers
                // after it are passed on to MultiTextDialog unchanged.
                action.Spacing = dlg.getDouble(0, 2000.0, 200.0, 12000.0);
                action.Radius = dlg.getDouble(1, 100.0, 25.0, 2000.0);
                action.MinOffset = dlg.getDouble(2, 0.0, 0.0, 50000.0);
                action.MaxOffset = dlg.getDouble(3, 20000.0, 0.0, 50000.0);

                // There is no return after this branch, but no later comparison can match the
                // sparse item, so nothing else runs.
                RefractionStaticsProject.singleton().executeSingleAction(action);
            }

            if(e.getSource() == m_menuItem_UnSortBin)
            {
                RefractionStaticsProject.singleton().killBinSort();
                return;
            }

            if(e.getSource() == m_menuItem_UnSortReceiver)
            {
                RefractionStaticsProject.singleton().killReceiverSort();
                return;
            }

            if(e.getSource() == m_menuItem_SortReceiver)
            {
                // The receiver sort uses the single key ReceiverID, with null for the second key.
                Action_ExternalMergeSort action = new Action_ExternalMergeSort("ReceiverID", null);
                RefractionStaticsProject.singleton().executeSingleAction(action);
                // Runs after the sort action completes, so the project rebuilds its sort managers
                // once the new sort exists.
                RefractionStaticsProject.singleton().reloadSortManagers();
                return;
            }

            if(e.getSource() == m_menuItem_SortBin)
            {
                // The bin sort orders by Inline and then by Crossline.
                Action_ExternalMergeSort action = new Action_ExternalMergeSort("Inline", "Crossline");
                RefractionStaticsProject.singleton().executeSingleAction(action);
                RefractionStaticsProject.singleton().reloadSortManagers();
                return;
            }

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
