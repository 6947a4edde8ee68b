/*
 * Modal dialog that edits the project's input processing settings: an on/off switch, offset
 * limits, azimuth limits, and the input data sequence shown through a splitter widget. The
 * constructor loads each value from the project singleton, converting azimuths from radians to
 * degrees, and blocks in setVisible until the dialog closes. Pressing Close writes the switch,
 * offset limits and azimuth limits back, converting degrees to radians, then disposes the dialog.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_SplitterWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class InputDataProcessingDialog extends JDialog implements ActionListener {
    //==================================================== Class locals =======================================================
    protected Sequence_SplitterWidget m_splitter;
    protected JCheckBox m_chkOff;
    protected JTextField m_txtMinOff;
    protected JTextField m_txtMaxOff;

    protected JCheckBox m_chkAz;
    protected JTextField m_txtAzDir;
    protected JTextField m_txtAzAngle;

    protected JCheckBox m_chkOn;

    protected JButton m_btnCancel;

    protected Timer m_timer;


    //====================================================== Constructor ======================================================
    public InputDataProcessingDialog() {
        m_chkOff = new JCheckBox("Apply offset limits");
        m_txtMinOff = new JTextField("0");
        // Starting texts only; the constructor replaces them with the project's stored values.
        m_txtMaxOff = new JTextField("100000");

        m_chkAz = new JCheckBox("Apply azimuth limits");
        m_txtAzDir = new JTextField("90");
        m_txtAzAngle = new JTextField("45");

        m_chkOn = new JCheckBox("Apply input processing options");

        // Fires every 1000 ms with this dialog as its listener; actionPerformed tells its events
        // from the Close button by source.
        m_timer = new Timer(1000, this);

        try {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            LinearLayoutWidget main = LinearLayoutWidget.vert(5, null);
            getContentPane().setLayout(new BorderLayout());

            EnsembleWorker_Sequence sequence = RefractionStaticsProject.singleton().inputDataSequence();
            // Any listeners already registered on the shared sequence are removed before a new
            // splitter is built over it, and the first step is then selected.
            sequence.removeAllListeners();
            m_splitter = new Sequence_SplitterWidget(sequence);
            sequence.setSelectedIndex(0);

            m_chkOn.setSelected(p.inputDataSequenceOn());
            main.addComponent(m_chkOn, 0);

            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Offset limits", 0);
            grid.addSimple(0, new JLabel(""), m_chkOff);
            grid.addSimple(1, new JLabel("Minimum offset"), m_txtMinOff);
            grid.addSimple(2, new JLabel("Maximum offset"), m_txtMaxOff);
            m_chkOff.setSelected(p.inputDataSequence_ApplyOffsetLimits());
            // Offsets are shown as Double.toString text, so a stored 100000 appears as "100000.0".
            m_txtMinOff.setText(Double.toString(p.inputDataSequence_MinOffset()));
            m_txtMaxOff.setText(Double.toString(p.inputDataSequence_MaxOffset()));


            grid =  main.createGridLayoutWidget(0, "Azimuth limits", 0);
            grid.addSimple(0, new JLabel(""), m_chkAz);
            grid.addSimple(1, new JLabel("Direction"), m_txtAzDir);
            grid.addSimple(2, new JLabel("Acceptance angle"), m_txtAzAngle);
            m_chkAz.setSelected(p.inputDataSequence_ApplyAzimuthLimits());
            // Stored azimuths are radians; 180 × value / π turns π/2 into 90.0 for display.
            m_txtAzDir.setText(Double.toString(180.0 * p.inputDataSequence_AzDir() / Math.PI));
            m_txtAzAngle.setText(Double.toString(180.0 * p.inputDataSequence_AzAngle() / Math.PI));

            main.addComponent(m_splitter, 10);
            m_splitter.setBorder(BorderFactory.createLineBorder(Color.black));

            getContentPane().add(main, BorderLayout.CENTER);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Stretches on both sides centre the Close button.
            bottom.addStretch(10);
            m_btnCancel = bottom.createButton("Close", this, 0);
            bottom.addStretch(10);

            getContentPane().add(bottom, BorderLayout.SOUTH);


            // Final steps
            this.setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // pack computes the preferred size, which is then enlarged by 190 in width and 500 in
            // height.
            setSize(getSize().width + 190, getSize().height + 500);
            this.setTitle("Define input processing sequence");
            this.setLocationRelativeTo(null);
            m_timer.start();
            // For a modal dialog setVisible does not return until the dialog is hidden or
            // disposed, so the lines after it run only after it closes.
            this.setVisible(true);
            requestFocus();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    //======================================================= Listeners ======================================================
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (e.getSource() == m_btnCancel) {
                // Values are written back only from the Close button; closing through the window
                // frame disposes without writing them.
                p.inputDataSequenceOn_Set(m_chkOn.isSelected());
                p.inputDataProcessor_Save();

                p.setInputDataSequence_ApplyOffsetLimits(m_chkOff.isSelected());
                double min = Tools_Widget.extractDouble(m_txtMinOff, 0, 0, 30000);
                // The maximum's lower arguments follow the minimum just read: a minimum of 500
                // passes 600, 600 and 30000.
                double max = Tools_Widget.extractDouble(m_txtMaxOff, min + 100, min + 100, 30000);
                p.setInputDataSequence_MinOffset(min);
                p.setInputDataSequence_MaxOffset(max);

                // Degrees from the fields become radians: a direction of 90 gives π/2 ≈ 1.5708,
                // and an angle of 45 gives π/4 ≈ 0.7854.
                double dir = Math.PI * Tools_Widget.extractDouble(m_txtAzDir, 0, -360, 360)/ 180;
                double angle = Math.PI * Tools_Widget.extractDouble(m_txtAzAngle, 45, 2, 90) / 180;
                p.setInputDataSequence_ApplyAzimuthLimits(m_chkAz.isSelected());
                p.setInputDataSequence_AzDir(dir);
                p.setInputDataSequence_AzAngle(angle);

                this.dispose();
            }
            if (e.getSource() != m_timer) return;

        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
}
