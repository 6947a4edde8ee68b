package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import com.BrasaLin.Data.TraceTable.TraceTableInterpolator;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.RefractionContext;

public class DelayTimeApplyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {

    protected RefractionContext refraction;
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();

    protected JTextField velocityField;
    protected JTextField radiusField;
    protected JTextField filterField;
    protected JTextField datumElevationField;
    protected JTextField toleranceField;

    protected JButton applyButton;
    protected JButton cancelButton;
    public boolean applied;
    private static final String[] labels;

    static {
        String[] decoded = new String[16];
        int count = decodeLabels("", '\u0006', 37, decoded, 0);
        decodeLabels("", '\u0012', 65, decoded, count);
        labels = decoded;
    }

    // Labels are stored XOR-encoded in length-prefixed chunks
    private static int decodeLabels(String packed, char firstLength, int key, String[] out, int count) {
        final int[] xorTable = {40, 121, 80, 91, 51, 79, 6};
        int position = -1;
        int chunkLength = firstLength;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ xorTable[index % 7]));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
        }
    }

    public DelayTimeApplyDialog() {

        velocityField = new JTextField(labels[15]);
        radiusField = new JTextField(labels[4]);
        filterField = new JTextField(labels[8]);
        datumElevationField = new JTextField(labels[2]);
        toleranceField = new JTextField(labels[10]);
        applyButton = new JButton(labels[9]);
        cancelButton = new JButton(labels[0]);
        applied = false;

        try {
            refraction = RefractionContext.getInstance();

            getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget grid = new GridLayoutWidget(3, null);
            int row = 0;
            grid.addSimple(row++, new JLabel(labels[3]), columnCombo);
            grid.addSimple(row++, new JLabel(labels[1]), velocityField);
            grid.addSimple(row++, new JLabel(labels[13]), radiusField);
            grid.addSimple(row++, new JLabel(labels[12]), filterField);
            grid.addSimple(row++, new JLabel(labels[6]), datumElevationField);
            grid.addSimple(row++, new JLabel(labels[14]), toleranceField);

            ArrayList<String> columns = refraction.getDatabase().traceTable().columns();
            columnCombo.setStringArray(columns);

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(applyButton, 0);
            buttons.addComponent(cancelButton, 0);
            buttons.addComponent(progressBar, 10);

            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(grid, labels[11]);
            getContentPane().add(buttons, labels[7]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(labels[5]);

            // Center

            setLocationRelativeTo(null);
            setVisible(true);

            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void setPercentDone(double percentDone) {
        try {
            percentDone = Math.max(percentDone, 0); //Only non-negative values
            percentDone = Math.min(percentDone, 99.99); //Stay below 100
            progressBar.setValue((int) (10 * percentDone));
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setMessage(String message) {
    }

    public void handleGenericObjectListener(Object arg0, Object arg1) {
        //Not Required for DelayTimeApply (Do Nothing)
    }

    // callback

    protected void applyDelayTime() {
        final String[] l = StringTable.getLabels();

        try {

            // collect

            double radius = Tools_Widget.extractDouble(radiusField, 500.0d, 100.0d, 2000.0d);
            double velocity = Tools_Widget.extractDouble(velocityField, 140.0d, 1.0d, 5000.0d);
            double datumElevation = Tools_Widget.extractDouble(datumElevationField, 3000.0d, 300.0d, 19000.0d);
            double tolerance = Tools_Widget.extractDouble(toleranceField, 100.0d, 1.0d, 2000.0d);
            String filter = filterField.getText();
            String column = columnCombo.getSelectedString();

            // basis

            TraceTableInterpolator interpolator;
            interpolator = new TraceTableInterpolator(refraction.getDatabase().traceTable(), column, filter, velocity, radius,
                    refraction.getGrid(radius, radius, radius));
            interpolator.start(refraction.getDatabase().traceTable(), this, true);

            Geometry geometry = interpolator.getGeometry();

            // process

            double minimumAcceptableTime = datumElevation - 2 * tolerance;
            double maximumAcceptableTime = datumElevation + 2 * tolerance;
            float origin = geometry.getOrigin();
            float baseline = geometry.spacing;

            float[][] values = geometry.getValues();

            for (int iInline = 0; iInline < geometry.numInline(); iInline++) {

                if (l != null) {
                    return;
                }

                for (int iCrossline = 0; iCrossline < geometry.numCrossline(); iCrossline++) {

                    float msTwt = values[iInline][iCrossline];
                    float delta = msTwt - origin;
                    double time = datumElevation + (tolerance * delta / baseline);

                    time = Math.min(time, maximumAcceptableTime);
                    time = Math.max(time, minimumAcceptableTime);

                    values[iInline][iCrossline] = (float) time;

                }

            }

            // basis

            interpolator.finish();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    //  Event handlers
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            if (e.getSource() == applyButton) {
                applyDelayTime();
                applied = true;
                this.dispose();
            }

            if (e.getSource() == cancelButton) {
                this.dispose();
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
