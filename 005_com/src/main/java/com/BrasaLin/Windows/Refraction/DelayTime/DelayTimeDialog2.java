/*
 * Modal dialog that asks for a delay, a width, a series name and a trace-table column, and on OK
 * builds a DelayTimeTraceJob over the session's trace table and runs it with the dialog as its
 * progress monitor. The constructor takes its inputs from the shared RefractionContext, fills the
 * column combo from the trace table and lays out the fields above a row holding the buttons and
 * the progress bar. It then shows the dialog modally, so the constructor does not return until the
 * dialog is hidden or disposed. actionPerformed sends OK through applySettings before setting
 * confirmed and disposing, and Cancel only disposes. setPercentDone turns the job's progress
 * reports into progress bar updates.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.DelayTimeTraceJob;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionContext;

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
import javax.swing.WindowConstants;

/**
 * Dialog used to set delay time from trace files
 */
public class DelayTimeDialog2 extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {

    // input data
    protected RefractionContext session;
    /**
     * Both are fetched once in the constructor from the session's delay-time model and are not
     * refreshed afterwards.
     */
    protected DelayTimeModel delayTimeData;
    protected DelayTimeData delayTimeSeries;
    // parameters
    protected JProgressBar progressBar = new JProgressBar();
    /**
     * These initializers can index STRINGS because the static block below fills the array before
     * any instance field is initialised.
     */
    protected JTextField delayField = new JTextField(STRINGS[9]);
    protected JTextField widthField = new JTextField(STRINGS[8]);
    protected JTextField nameField = new JTextField(STRINGS[10]);
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JButton okButton = new JButton(STRINGS[12]);
    protected JButton cancelButton = new JButton(STRINGS[1]);
    // outputs
    public boolean confirmed = false;
    private static final String[] STRINGS;

    // decodes the dialog's strings
    static {
        // Fills STRINGS by walking length-prefixed chunks of encoded text: each chunk's characters
        // are XORed with the current key combined with a mask that cycles through seven values by
        // position, and each result is interned and stored in the next slot.
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0012';
        int index = -1;
        outer:
        while (true) {
            int key = 65;
            index++;
            // index starts at -1 and is incremented, so the first chunk starts at offset 0; later,
            // index lands on the character holding the next chunk's length, and that character is
            // skipped when index is incremented again.
            String chunk = data.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 6;
                            break;
                        case 1:
                            mask = 56;
                            break;
                        case 2:
                            mask = 94;
                            break;
                        case 3:
                            mask = 71;
                            break;
                        case 4:
                            mask = 106;
                            break;
                        case 5:
                            mask = 15;
                            break;
                        default:
                            mask = 58;
                            break;
                    }
                    // XOR is its own inverse, so applying key ^ mask a second time would give back
                    // the encoded character.
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        // In the second block (stage 0), a leftover chunk only breaks out of the
                        // switch, so the inner loop decodes it with key 5; when the block is used
                        // up, the whole loop ends.
                        if ((index += chunkLength) < dataLength) {
                            chunkLength = data.charAt(index);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        // While the first block still has chunks, continue outer restarts with key
                        // 65; once it is exhausted, data, length and index are reset for the
                        // second block and decoding moves to stage 0.
                        if ((index += chunkLength) < dataLength) {
                            chunkLength = data.charAt(index);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\f';
                        index = -1;
                        break;
                }
                key = 5;
                index++;
                chunk = data.substring(index, index + chunkLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    public DelayTimeDialog2() {

        // Any failure while fetching the session or building the UI goes to ExceptionMonitor, so
        // the dialog may end up partly built or never shown.
        try {

            session = RefractionContext.getInstance();
            delayTimeData = session.getDelayTimeModel();
            delayTimeSeries = delayTimeData.getDelayTimeData();

            getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget controlPanel = new GridLayoutWidget(3, null);

            int y = 0;

            // y counts rows, so the column, delay, width and name rows appear in that order.
            controlPanel.addSimple(y++, new JLabel(STRINGS[11]), columnCombo);

            controlPanel.addSimple(y++, new JLabel(STRINGS[4]), delayField);
            controlPanel.addSimple(y++, new JLabel(STRINGS[0]), widthField);
            controlPanel.addSimple(y++, new JLabel(STRINGS[3]), nameField);

            // The combo is filled before the dialog is shown, and its selected entry becomes the
            // header name passed to the job in applySettings.
            ArrayList<String> list = session.getDatabase().traceTable().columns(STRINGS[6]);
            columnCombo.setStringArray(list);

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttons.addComponent(okButton, 0);
            buttons.addComponent(cancelButton, 0);

            // The progress bar gets a weight of 10 while each button gets 0.
            buttons.addComponent(progressBar, 10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(controlPanel, STRINGS[5]);
            getContentPane().add(buttons, STRINGS[7]);

            // Because the dialog is application-modal, the setVisible(true) call below blocks
            // until the dialog is hidden or disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(STRINGS[2]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void setPercentDone(double percentDone) {
        try {
            // The value is clamped to 0..99.99 and then scaled by ten, so 42.5 becomes 425, and
            // 150 is first cut to 99.99 and becomes 999.
            percentDone = Math.max(percentDone, 0);
            percentDone = Math.min(percentDone, 99.99);

            progressBar.setValue((int) (percentDone * 10));
            // paintImmediately redraws the bar at once instead of queuing a repaint, so progress
            // is visible while the event handler that started the job is still busy.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Needed to satisfy the monitor interface; messages from the job are ignored.
     */
    public void setMessage(String message) {
    }

    /**
     * The listener interface is satisfied, but notifications are ignored.
     */
    public void handleGenericObjectListener(Object sender, Object userData) {
    }

    protected void applySettings() {
        try {
            // The numeric arguments are passed to Tools_Widget.extractDouble as they stand, and
            // the width it returns is also given three times to calcSmoothing.
            double width = Tools_Widget.extractDouble(widthField, 500, 100, 2000);
            double initialDelay = Tools_Widget.extractDouble(delayField, 140, 1, 2000);
            String series = nameField.getText();
            String headerName = columnCombo.getSelectedString();
            // The job gets the trace table, the chosen header, the series name, the delay, the
            // width and the smoothing, and it runs with this dialog as its monitor so its progress
            // reaches setPercentDone.
            DelayTimeTraceJob job = new DelayTimeTraceJob(session.getDatabase().traceTable(), headerName, series, initialDelay, width, session.calcSmoothing(width, width, width));
            job.run(session.getDatabase().traceTable(), this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // applySettings runs before dispose, so the job works while the dialog and its
            // progress bar are still on screen.
            if (e.getSource() == okButton) {
                applySettings();
                confirmed = true;
                this.dispose();
            }
            // After the OK branch the source is not Cancel, so the method returns here, which
            // keeps OK from disposing twice.
            if (e.getSource() != cancelButton) {
                return;
            }

            this.dispose();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
