/*
 * Computes and shows a horizontal velocity analysis along the profile at the pick times stored on
 * the current stack. compute reads the FBP_User pick header from the shared stack ensemble,
 * interpolates it into one time per trace, and plots those times in the top section. It then asks
 * for velocity, offset and mute limits, configures a semblance action to extract velocities at
 * those times, and runs it through the project. The result comes back as a HvaComputed message and
 * is drawn as a grid in the bottom section.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.Action_ComputeProfileSemblance;
import com.BrasaLin.Math.RectangularGrid;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Tools.Tools_Math;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class LwrsHvaWidget extends LinearLayoutWidget implements ActionListener, Messenger.Listener {
    protected LwrsWidget.SharedData m_sharedData;
    protected JButton m_btnRecompute;
    protected JProgressBar m_progress = new JProgressBar();
    protected JLabel m_label = new JLabel("");
    protected SeismicProfile m_profile;
    protected EnsembleWorker_Sequence m_sequence;
    protected Java2D_VerticalStackWidget m_widget;
    /**
     * One action instance is reused for every run; its identity is how handleMessenger recognizes
     * results that belong to this widget.
     */
    protected Action_ComputeProfileSemblance m_action = new Action_ComputeProfileSemblance();

    public LwrsHvaWidget(LwrsWidget.SharedData sharedData, GenericObjectListener.Listener listener, EnsembleWorker_Sequence sequence) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            m_sharedData = sharedData;
            m_sequence = sequence;
            LinearLayoutWidget top = createHorizontal(3, null, 0);
            m_btnRecompute = top.createButton("Compute", this, 0);
            top.addComponent(m_progress, 10);
            top.addComponent(m_label, 10);

            // Three sections: section 0 gets the pick-time points and section 2, weighted double,
            // gets the velocity grid.
            m_widget = new Java2D_VerticalStackWidget(3);
            m_widget.setColorVisible(0, false);
            m_widget.setColorVisible(1, false);
            m_widget.setSectionWeight(2, 2);
            addComponent(m_widget, 10);
            Messenger.singleton().addListener(this);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        try {
            // Messages from other senders are ignored, even if they are HvaComputed.
            if (message == Messenger.Message.HvaComputed && sender == m_action) {
                float[][] hva = m_action.hva();
                double minVel = m_action.m_semblance.minVel();
                double maxVel = m_action.m_semblance.maxVel();
                int numVel = m_action.m_semblance.numVels();
                // Velocity step between grid rows, for example (9000 - 3000) / (100 - 1) ≈ 60.6.
                double dv = (maxVel - minVel) / (numVel - 1);
                int numBins = hva.length;
                RectangularGrid grid = new RectangularGrid(hva);
                // Places the grid so its first axis starts at 0 in steps of 1 and its second
                // starts at minVel in steps of dv.
                grid.setOrigin(0, minVel);
                grid.setSize(1, dv);
                m_widget.mainWidget(2).addPaintable(grid, 1000);
                m_widget.unzoom();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only stores the profile and clears the plots; nothing is computed until compute runs.
     */
    public void setSeismicProfile(SeismicProfile profile) {
        try {
            m_profile = profile;
            m_widget.clear();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }

    protected boolean m_timeValid = false;
    /**
     * One pick time per stack trace, read from FBP_User and interpolated; it is also handed to the
     * action as the HVA times.
     */
    protected double[] m_pickTime;
    protected boolean m_velValid = false;
    protected double[] m_pickVel;

    /**
     * Both flags are reset up front, so any early return leaves m_timeValid false and compute
     * stops.
     */
    protected void prepTime() {
        try {
            m_timeValid = false;
            m_velValid = false;
            if (m_profile == null)
                return;

            Ensemble e = m_sharedData.StackEnsemble;
            if (e == null)
                return;
            int minValidIndex = Integer.MAX_VALUE;
            int maxValidIndex = Integer.MIN_VALUE;
            m_pickTime = new double[e.traceCount()];
            // FBP_User is the pick header that the stack-creation widget adds to the stack
            // ensemble.
            int indexPick = e.dictionary().getEntryIndex("Trace", "FBP_User");
            for (int n = 0; n < e.traceCount(); n++)
                m_pickTime[n] = e.trace(n).header().getFloat(indexPick);

            // On failure m_timeValid stays false and nothing is plotted.
            if (!Tools_Math.singleton().interpolateArray(m_pickTime, 0, 200000))
                return;
            m_timeValid = true;
            Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray();
            pa.setLength(m_pickTime.length);
            for (int n = 0; n < e.traceCount(); n++) {
                // x is the trace index and y the interpolated pick time.
                pa.setX(n, n);
                pa.setY(n, m_pickTime[n]);
            }
            pa.UseColorScale = false;
            m_widget.mainWidget(0).addPaintable(pa, 1000);
            m_widget.unzoom();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected MultiTextDialog m_dlg;

    /**
     * Clears the display, rebuilds the pick times, asks for parameters, then starts the semblance
     * action; the result is drawn later by handleMessenger.
     */
    public void compute() {
        try {
            m_widget.clear();
            prepTime();
            if (!m_timeValid)
                return;

            // The dialog is built once with default texts and reused on later runs.
            if (m_dlg == null) {
                m_dlg = new MultiTextDialog(null, "HVA parameters", "Min velocity", "Max velocity", "Min offset", "Max offset", "Stretch mute");
                m_dlg.setText(0, "3000");
                m_dlg.setText(1, "9000");
                m_dlg.setText(2, "0");
                m_dlg.setText(3, "20000");
                m_dlg.setText(4, "25");
            }
            m_dlg.showDialog();
            if (!m_dlg.OK)
                return;
            double minv = m_dlg.getDouble(0, 3000, 500, 15000);
            // The bounds passed for maximum velocity follow the minimum just read; for example,
            // minv 3000 gives arguments 4000, 3010 and 23000.
            double maxv = m_dlg.getDouble(1, minv + 1000, minv + 10, minv + 20000);
            double minoff = m_dlg.getDouble(2, 0, 0, 15000);
            double maxoff = m_dlg.getDouble(3, minoff + 1000, minoff + 10, minoff + 20000);
            double mute = m_dlg.getDouble(4, 25, 5, 50);

            // Configures the action to extract velocities at the pick times instead of storing a
            // profile volume, using 100 velocities over times 0 to 3000 with digi 8.
            m_action.m_semblance.ExtraWaveletShaping = false;
            m_action.ExtractHVA = true;
            m_action.SaveInProfileVolume = false;
            m_action.m_profile = m_profile;
            m_action.HvaTimes = m_pickTime;
            m_action.m_semblance.setOffsetRange(minoff, maxoff);
            m_action.m_semblance.setVelocityRange(minv, maxv);
            m_action.m_semblance.setNumVelocities(100);
            m_action.m_semblance.setTimeRange(0, 3000);
            m_action.m_semblance.setDigi(8);
            m_action.m_semblance.setStretchMutePercent(mute);
            // The sequence picks up its current parameters from its widgets before the action
            // receives it.
            m_sequence.getParametersFromWidgets();
            m_action.m_sequence = m_sequence;
            RefractionStaticsProject.singleton().executeSingleAction(m_action);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_btnRecompute)
                compute();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

}
