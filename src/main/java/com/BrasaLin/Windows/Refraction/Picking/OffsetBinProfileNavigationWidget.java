/*
 * Shows the offset gathers of the profile chosen in a ProfileSelectorWidget and lets listeners
 * step through them by row. A profile from the selector is version-checked, labelled and rebinned
 * with the project's offset bin size; a Messenger bin-size change rebins the current profile too.
 * Rebinning builds gathers only when the profile reports it needs them, then swaps the table model
 * and resets the row. Selection and navigation only move m_selectedRow and broadcast. Listeners
 * then call populateEnsemble, which clamps the row and loads, prepares and processes that gather's
 * traces.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Similar to profile navigation widget, but this uses the concept of offset
 * bins instead of common group stations, i.e. this used the offset table
 * attached to the profile in order to determine the navigation.
 *
 */
public class OffsetBinProfileNavigationWidget extends LinearLayoutWidget implements ActionListener, ListSelectionListener, GenericObjectListener.Listener, Messenger.Listener {

    /**
     * Receivers get this widget with null data after each row or profile change; they must call
     * populateEnsemble to get traces.
     */
    protected GenericObjectListener m_listener = new GenericObjectListener();

    public GenericObjectListener listener() {
        return m_listener;
    }
    protected JLabel m_profileLabel = new JLabel("No profile selected", JLabel.CENTER);
    protected JTable m_table = new JTable();
    protected JProgressBar m_progress = new JProgressBar();
    /**
     * Built, laid out and exposed through its getter; nothing else in this class reads it.
     */
    protected AzimuthSelectorWidget m_azimuthSelectorWidget;
    /**
     * Null when no profile is chosen or the chosen one was rejected as too old, which leaves an
     * empty table on rebin.
     */
    protected SeismicProfile m_selectedProfile;

    public AzimuthSelectorWidget azimuthSelectorWidget() {
        return m_azimuthSelectorWidget;
    }

    public OffsetBinProfileNavigationWidget() {
        super(Direction.Vertical, 0, null);
        try {
            m_profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            addComponent(m_profileLabel, 0);
            m_azimuthSelectorWidget = new AzimuthSelectorWidget();

            LinearLayoutWidget sub = createVertical(0, "Binning progress", 0);
            sub.addComponent(m_progress, 0);

            addComponent(new JScrollPane(m_table), 10);

            // The list of offset gathers
            m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_table.getSelectionModel().addListSelectionListener(this);

            addComponent(m_azimuthSelectorWidget, 0);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Runs before any profile is set, so the table starts with an empty model.
            updateStuff();
            // Registers for application-wide messages so a bin-size change rebins the current
            // profile.
            Messenger.singleton().addListener(this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        try {
            if (message == Messenger.Message.OffsetBinSizeChanged) {
                bin();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The table is backed directly by the profile's offset gather model. Resetting m_selectedRow
     * to 0 makes every rebin or new profile restart at the first gather, and listeners are told.
     */
    protected void updateStuff() {
        try {
            if (m_selectedProfile != null) {
                m_table.setModel(m_selectedProfile.offsetGathers());
            } else {
                m_table.setModel(new DefaultTableModel());
            }
            m_selectedRow = 0;
            m_listener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The bin size comes from the project, not from this widget. createOffsetGathers reports its
     * progress through m_progress.
     */
    protected void bin() {
        try {
            if (m_selectedProfile == null) {
                m_table.setModel(new DefaultTableModel());
                return;
            }
            int bin = RefractionStaticsProject.singleton().offsetBinSize();
            if (m_selectedProfile.needToCreateGathers(bin)) {
                m_selectedProfile.createOffsetGathers(bin, m_progress);
            }
            updateStuff();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only ProfileSelectorWidget senders are handled. A profile with a version below 1001 is
     * rejected and m_selectedProfile cleared, so bin() shows an empty table.
     */
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (sender == null) {
                return;
            }
            if (sender instanceof ProfileSelectorWidget psw) {

                m_selectedProfile = psw.selectedProfile();
                if (m_selectedProfile.version() < 1001) {
                    m_profileLabel.setText("Invalid profile, created with older version of Qualavo");
                    m_profileLabel.setForeground(Color.red);
                    m_selectedProfile = null;
                } else {
                    m_profileLabel.setText(m_selectedProfile.name());
                    m_profileLabel.setForeground(Color.blue);
                }
                bin();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Always clears the ensemble first, so a missing profile or invalid gathers broadcast an empty
     * ensemble when emitSignal is set.
     */
    public void populateEnsemble(Ensemble ensemble, boolean emitSignal) {
        try {
            ensemble.clearTraces(false);
            if (m_selectedProfile == null) {
                if (emitSignal) {
                    m_listener.broadcast(this, null);
                }
                return;
            }

            // Do some basic validations
            if (!m_selectedProfile.offsetGathers().valid()) {
                if (emitSignal) {
                    m_listener.broadcast(this, null);
                }
                return;
            }
            // Clamps a row moved out of range by navigation or a cleared selection: -1 becomes 0,
            // and with 5 gathers a row of 7 becomes 4.
            m_selectedRow = Math.max(m_selectedRow, 0);
            m_selectedRow = Math.min(m_selectedRow, m_selectedProfile.offsetGathers().size() - 1);
            // The cursor calls have their own try blocks, so a cursor failure only prints a trace
            // and does not stop the load.
            try {
                if (SharedApplicationData.singleton().appFrame() != null) {
                    SharedApplicationData.singleton().appFrame().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // The four steps run in this sequence on the same ensemble: the gather's rows, the
            // trace-table fill by trace index, geometry headers, then the project's input data
            // processor.
            m_selectedProfile.offsetGathers().populateEnsemble(m_selectedRow, ensemble, false);
            RefractionStaticsProject.singleton().traceTableWrapper().traceTable().populateEnsembleUsingTraceIndex(ensemble);
            RefractionStaticsProject.singleton().prepGeometryHeaders(ensemble, true, true);
            RefractionStaticsProject.singleton().inputDataProcessor_Run(ensemble);
            try {
                if (SharedApplicationData.singleton().appFrame() != null) {
                    SharedApplicationData.singleton().appFrame().setCursor(java.awt.Cursor.getDefaultCursor());
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            if (emitSignal) {
                m_listener.broadcast(this, null);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Can go out of range through goToNext/goToPrev or a cleared table selection; populateEnsemble
     * clamps it. Navigation does not move the table selection.
     */
    protected int m_selectedRow = 0;

    /**
     * Only decrements and broadcasts; from row 0 this gives -1, which populateEnsemble loads as
     * row 0.
     */
    public void goToPrev() {
        try {
            if (m_selectedProfile == null) {
                return;
            }
            m_selectedRow--;
            m_listener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void goToNext() {
        try {
            if (m_selectedProfile == null) {
                return;
            }
            m_selectedRow++;
            m_listener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * getSelectedRow returns -1 when the selection is cleared; that value is also clamped later.
     */
    public void valueChanged(ListSelectionEvent e) {
        try {
            if (e.getSource() == m_table.getSelectionModel()) {
                m_selectedRow = m_table.getSelectedRow();
                m_listener.broadcast(this, null);
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void actionPerformed(ActionEvent e) {
    }
}
