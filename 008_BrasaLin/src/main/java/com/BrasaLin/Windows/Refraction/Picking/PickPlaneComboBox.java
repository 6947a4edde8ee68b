/*
 * A non-editable Swing combo box listing the Description of the first three or four PickPlaneEnum
 * constants, in enum order, so a selected index maps straight back to a constant by ordinal. User
 * selections are relayed to the registered GenericObjectListener listeners. Changes made through
 * setPlane raise the updating flag so itemStateChanged stays quiet, and broadcast only when asked.
 * Exceptions during construction and in the handlers are handed to ExceptionMonitor rather than
 * thrown.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class PickPlaneComboBox extends JComboBox<String> implements ItemListener {
    protected GenericObjectListener listeners = new GenericObjectListener();
    /**
     * True only while setPlane changes the selection, so the item event that change fires is not
     * broadcast a second time.
     */
    protected boolean updating = false;

    /**
     * ext asks for four plane entries instead of the usual three; a non-null parent is registered
     * as a listener.
     */
    public PickPlaneComboBox(GenericObjectListener.Listener parent, boolean ext) {
        super();
        RefractionProject[] prjs = RefractionListeners.getProjects();
        try {
            if (ext) {
                addPlaneItems(parent, 4);
                if (prjs != null)
                    return;
            }
            addPlaneItems(parent, 3);
            return;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    public PickPlaneComboBox(GenericObjectListener.Listener parent) {
        super();
        try {
            addPlaneItems(parent, 3);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    /**
     * Items are added in enum order, so item index equals ordinal, which getPlane and setPlane
     * rely on; an n larger than the number of constants makes the array access throw, and that is
     * reported to ExceptionMonitor.
     */
    protected void addPlaneItems(GenericObjectListener.Listener parent, int n) {
        RefractionProject[] prjs = RefractionListeners.getProjects();
        try {
            if (parent != null)
                listeners.addListener(parent);
            PickPlaneEnum[] planes = PickPlaneEnum.values();
            for (int i = 0; i < n; i++) {
                try {
                    addItem(planes[i].Description);
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
                if (prjs == null)
                    return;
            }
            // The item listener is attached only after the first entry is selected, so building
            // the list broadcasts nothing.
            setSelectedIndex(0);
            setEditable(false);
            addItemListener(this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    /**
     * updating is cleared before the broadcast, and cleared again after the catch so a failed
     * selection cannot leave it set.
     */
    public void setPlane(PickPlaneEnum plane, boolean broadcast) {
        try {
            updating = true;
            // The ordinal must be below the item count (3 or 4); otherwise setSelectedIndex throws
            // IllegalArgumentException, which is reported.
            setSelectedIndex(plane.ordinal());
            updating = false;
            if (broadcast)
                listeners.broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        updating = false;
        return;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            if (updating)
                return;
            listeners.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return;
    }

    public GenericObjectListener getListeners() {
        return listeners;
    }

    public PickPlaneEnum getPlane() {
        // With nothing selected the index is -1 and this lookup throws
        // ArrayIndexOutOfBoundsException.
        return PickPlaneEnum.values()[getSelectedIndex()];
    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
