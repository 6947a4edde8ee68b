/*
 * Keeps a combo box of RefractionData constant names in two-way sync with the mode held by the
 * RefractionManager singleton. A user selection sets the manager's mode. A notification from the
 * manager, honoured only once its loaded flag is set, reselects the manager's current mode and
 * rebroadcasts to this box's own listeners. The public updating flag stops the box's own item
 * events from writing back to the manager during these programmatic changes.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class RefractionModeComboBox extends JComboBox<String> implements ItemListener, GenericObjectListener.Listener {
    protected GenericObjectListener listeners = new GenericObjectListener();
    /**
     * Starts true so the item events fired while items are added and the initial mode is selected
     * never reach setMode.
     */
    public boolean updating = true;

    public GenericObjectListener getListeners() {
        return listeners;
    }

    public RefractionModeComboBox() {
        super();
        RefractionProject[] prjs = RefractionListeners.getProjects();
        try {
            setEditable(false);
            for (RefractionData mode : RefractionData.values()) {
                try {
                    addItem(mode.name());
                    if (prjs == null)
                        return;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }
            // Item text equals the constant name, so selecting by the mode's name picks the
            // matching entry.
            setSelectedItem(RefractionManager.getInstance().getMode().name());
            addItemListener(this);
            // Subscribing here routes mode changes made elsewhere into
            // handleGenericObjectListener.
            RefractionManager.getInstance().getListeners().addListener(this);
            updating = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object parm) {
        try {
            if (!RefractionManager.getInstance().loaded)
                return;
            // Raised so the item event caused by the next line does not call setMode back on the
            // manager.
            updating = true;
            setSelectedItem(RefractionManager.getInstance().getMode().name());
            listeners.broadcast(this, null);
            updating = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            if (updating)
                return;
            RefractionData[] mode = RefractionData.values();
            // Items were added from values() in order, so the selected index is the mode's
            // ordinal; Swing calls this for both the deselection and the selection, and each call
            // reads the current selected index.
            int idx = getSelectedIndex();
            RefractionManager.getInstance().setMode(mode[idx]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
