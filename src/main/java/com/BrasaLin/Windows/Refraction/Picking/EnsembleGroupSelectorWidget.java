/*
 * List panel that shows one line per group of a group manager and announces when the user picks a
 * different group. prep replaces the list model from the manager's Label and GroupList and can
 * keep the selected row index. selectGroupWithShot and selectGroupWithReceiver select the first
 * group that contains a given id and broadcast. The m_ignore flag silences broadcasts while the
 * code itself changes the list.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class EnsembleGroupSelectorWidget extends LinearLayoutWidget implements ListSelectionListener {
    protected JLabel m_label = new JLabel("lbl", SwingConstants.CENTER);
    protected JList<String> m_list = new JList<String>();
    /**
     * Starts true, so clicks made before the first prep completes produce no broadcast.
     */
    protected boolean m_ignore = true;

    protected GenericObjectListener m_listener = new GenericObjectListener();        
    
    public GenericObjectListener listener() {
        return m_listener;
    }
    
    /**
     * Set by prep; calling a select-with method before prep throws, which is logged, and nothing
     * is selected.
     */
    protected EnsembleGroupManager m_egm;

    public EnsembleGroupSelectorWidget() {
        super(Direction.Vertical, 3, "Groups");

        try {
            addComponent(m_label, 0);
            addComponent(new JScrollPane(m_list), 100);

            m_list.addListSelectionListener(this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setSelectedIndex(int index) {
        try {
            // An out-of-range index is ignored and the current selection stays.
            if (index < 0 || index >= m_list.getModel().getSize()) {
                return;
            }
            
            // The flag hides this change from valueChanged; afterwards it is left false whatever
            // it was before, and callers that need a notification broadcast themselves.
            m_ignore = true;
            
            m_list.setSelectedIndex(index);
            
            m_ignore = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public int getSelectedIndex() {
        try {
            // An empty list reports 0 rather than -1; a non-empty list with nothing selected
            // returns -1 from JList.
            if (m_list.getModel().getSize() < 1) {
                return 0;
            }
            
            return m_list.getSelectedIndex();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        
        return 0;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            if (m_ignore) {
                return;
            }

            // Skips intermediate events while a selection is still being dragged, so one completed
            // change gives one broadcast.
            if (e.getValueIsAdjusting()) {
                return;                
            }
            
            m_listener.broadcast(this, null);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void selectGroupWithShot(int id) {
        try {
            for (int n = 0; n < m_egm.GroupList.size(); n++) {
                EnsembleGroupManager.GroupInfo info = m_egm.GroupList.get(n);

                // The first group containing the id wins; when no group has it, nothing changes
                // and no broadcast is sent.
                if (Tools_Ensemble.hasShotID(info.GroupEnsemble, id)) {
                    setSelectedIndex(n);

                    m_listener.broadcast(this, null);

                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void selectGroupWithReceiver(int id) {
        try {
            for (int n = 0; n < m_egm.GroupList.size(); n++) {
                EnsembleGroupManager.GroupInfo info = m_egm.GroupList.get(n);

                if (Tools_Ensemble.hasReceiverID(info.GroupEnsemble, id)) {
                    setSelectedIndex(n);

                    m_listener.broadcast(this, null);

                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);            
        }
    }

    public void prep(EnsembleGroupManager egm, boolean preserveSelectedGroup) {
        try {
            m_egm = egm;
            
            m_ignore = true;
            
            // A sentinel meaning no row to restore; it fails the range check below.
            int currIndex = -9999;
            
            if (preserveSelectedGroup) {
                // Only the row index is kept, not the group itself: if row 3 was selected and the
                // new model has 2 rows, nothing is selected after the rebuild.
                if (m_list.getModel().getSize() >= 1) {
                    currIndex = m_list.getSelectedIndex();
                }
            }
            
            m_label.setText(egm.Label);
            
            DefaultListModel<String> model = new DefaultListModel<>();                

            for (int n = 0; n < egm.GroupList.size(); n++) {
                model.addElement(egm.description(n));
            }     

            // Replacing the model clears the selection; m_ignore is still true, so neither that
            // change nor the restored selection is broadcast.
            m_list.setModel(model);
            
            if (currIndex >= 0 && currIndex < m_list.getModel().getSize()) {
                m_list.setSelectedIndex(currIndex);
            }
            
            m_ignore = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
