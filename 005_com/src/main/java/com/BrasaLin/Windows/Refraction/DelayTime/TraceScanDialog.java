/*
 * Modal dialog with four option checkboxes that configures and runs a TraceTableScanJob over the
 * session's trace table. Start begins disabled, and every action event sets it enabled exactly
 * when at least one box is ticked. Pressing Start copies the four box states into the job, runs it
 * with the dialog as progress monitor, prints the job's result count, sets started and disposes.
 * Cancel opens the shared PickingDialog without closing this one, and Close disposes. scanAll
 * checks the validity of the delay-time layers and toggles Start; it is reached through
 * handleGenericObjectListener when the sender is the session's delay-time data.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanJob;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.Picking.PickingDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Dialog used to set options for scanning the trace table database
 */
public class TraceScanDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {

    // input data
    protected RefractionContext session;
    /**
     * Fetched once in the constructor; handleGenericObjectListener compares senders against
     * delayTimeSeries by identity.
     */
    protected DelayTimeModel delayTimeData;
    protected DelayTimeData delayTimeSeries;
    // parameters
    protected JCheckBox firstOptionBox;
    /**
     * Its maximum is set to 1000 in the constructor to match the scaling by ten in setPercentDone.
     */
    protected JProgressBar progressBar = new JProgressBar();
    protected JCheckBox secondOptionBox;
    protected JCheckBox thirdOptionBox;
    protected JCheckBox fourthOptionBox;
    /**
     * Each button's label is read from STRINGS, which the static block fills before these
     * initializers run.
     */
    protected JButton startButton = new JButton(STRINGS[2]);
    protected JButton closeButton = new JButton(STRINGS[5]);
    protected JButton cancelButton = new JButton(STRINGS[11]);
    // outputs
    public boolean started = false;
    private static final String[] STRINGS;

    // decodes the dialog's strings
    static {
        // Uses the same chunked decoding as the other dialog, with key 96 for the first block and
        // key 27 for the second, filling the twelve STRINGS slots in order.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = ' ';
        int index = -1;
        outer:
        while (true) {
            int key = 96;
            index++;
            String chunk = data.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 49;
                            break;
                        case 2:
                            mask = 41;
                            break;
                        case 3:
                            mask = 4;
                            break;
                        case 4:
                            mask = 91;
                            break;
                        case 5:
                            mask = 81;
                            break;
                        default:
                            mask = 69;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        // A stage-0 chunk that is not the last breaks only the switch, so the
                        // inner loop decodes it with key 27; after the last chunk the whole loop
                        // ends.
                        if ((index += chunkLength) < dataLength) {
                            chunkLength = data.charAt(index);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        // While the first block has chunks left, control returns to the outer loop
                        // with key 96; once it is used up, data, index and chunk length are reset
                        // for the second block.
                        if ((index += chunkLength) < dataLength) {
                            chunkLength = data.charAt(index);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0013';
                        index = -1;
                        break;
                }
                key = 27;
                index++;
                chunk = data.substring(index, index + chunkLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    public TraceScanDialog() {

        try {

            session = RefractionContext.getInstance();
            delayTimeData = session.getDelayTimeModel();
            delayTimeSeries = delayTimeData.getDelayTimeData();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget topLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            {
                firstOptionBox = new JCheckBox(STRINGS[9]);
                topLayout.addComponent(firstOptionBox, 0);
                secondOptionBox = new JCheckBox(STRINGS[0]);
                topLayout.addComponent(secondOptionBox, 0);
                thirdOptionBox = new JCheckBox(STRINGS[8]);
                topLayout.addComponent(thirdOptionBox, 0);
                fourthOptionBox = new JCheckBox(STRINGS[4]);
                topLayout.addComponent(fourthOptionBox, 0);

                // The checkboxes send events to actionPerformed so that Start's enabled state
                // follows them as they change.
                firstOptionBox.addActionListener(this);
                secondOptionBox.addActionListener(this);
                thirdOptionBox.addActionListener(this);
                fourthOptionBox.addActionListener(this);
            }

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            {
                buttons.addComponent(closeButton, 0);
                buttons.addComponent(startButton, 0);
                // The stretch sits between Start and Cancel, so Cancel stays apart from the other
                // two buttons.
                buttons.addStretch(10);
                buttons.addComponent(cancelButton, 0);
            }
            progressBar.setMaximum(1000);

            startButton.addActionListener(this);
            closeButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Start stays disabled until an action event finds a ticked box or scanAll completes
            // its loop.
            startButton.setEnabled(false);

            topLayout.addComponent(progressBar, 0);

            getContentPane().add(topLayout, STRINGS[3]);

            getContentPane().add(buttons, STRINGS[7]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(STRINGS[6]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean scanAll() {
        // This call sits outside the try block, so an exception from ScanLayers reaches the caller
        // instead of ExceptionMonitor.
        int scanLayers[] = ScanLayers.getScanLayers();

        try {

            // Start is disabled while checking and is only re-enabled when the loop runs to the
            // end; every early return leaves it disabled.
            startButton.setEnabled(false);

            int layerCount = delayTimeSeries.getLayerCount();

            if (layerCount < 1) {
                return false;
            }

            // Checking begins at layer 1, so layer 0 is never checked; with layerCount 3 layers 1
            // and 2 are checked, and with layerCount 1 the loop is skipped and Start is enabled.
            for (int layer = 1; layer < layerCount; layer++) {

                boolean error = !delayTimeSeries.isLayerValid(layer);
                // When scan layers are present, the first checked layer alone decides the result,
                // and the method returns before Start is re-enabled.
                if (scanLayers != null) {
                    return !error;
                }

                // The first invalid layer ends the check with false.
                if (error) {
                    return false;
                }
            }

            startButton.setEnabled(true);

            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    @Override
    public void setPercentDone(double percentDone) {
        try {
            // The value is clamped to 0..99.99 and scaled by ten onto the 0..1000 bar, so 42.5
            // gives 425 and any value over 100 gives 999.
            percentDone = Math.max(percentDone, 0);
            percentDone = Math.min(percentDone, 99.99);

            progressBar.setValue((int) (percentDone * 10));
            // The bar is drawn at once because the job runs inside the Start button's event
            // handler.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Required by the monitor interface; status messages are discarded.
     */
    public void setMessage(String message) {
    }

    public void handleGenericObjectListener(Object sender, Object userData) {
        try {

            // Only notifications from the session's delay-time data trigger a rescan; the result
            // of scanAll is discarded, and other senders are ignored.
            if (sender == delayTimeSeries) {
                scanAll();
                return;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // This runs before the source is checked, so every event, including checkbox clicks,
            // recomputes whether Start can be pressed.
            startButton.setEnabled(secondOptionBox.isSelected() || firstOptionBox.isSelected() || fourthOptionBox.isSelected() || thirdOptionBox.isSelected());
            if (e.getSource() == cancelButton) {
                // Cancel shows the shared PickingDialog and returns without disposing this dialog.
                PickingDialog dialog = PickingDialog.getInstance();
                dialog.showDialog(null);
                return;
            }
            if (e.getSource() == startButton) {
                ITraceTable table = RefractionContext.getInstance().getDatabase().traceTable();
                // All four option flags are copied into the job before run, which receives this
                // dialog as its progress monitor.
                TraceTableScanJob job = new TraceTableScanJob(table, STRINGS[1]);
                job.secondOption = secondOptionBox.isSelected();
                job.firstOption = firstOptionBox.isSelected();
                job.fourthOption = fourthOptionBox.isSelected();
                job.thirdOption = thirdOptionBox.isSelected();
                job.run(table, this);
                // The job's result count is printed to standard output, not shown in the dialog.
                System.out.println(STRINGS[10] + job.resultCount);
                started = true;
                dispose();
            }
            // After the Start branch the source is not Close, so the method returns here, which
            // keeps the dialog from being disposed twice.
            if (e.getSource() != closeButton) {
                return;
            }

            this.dispose();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
