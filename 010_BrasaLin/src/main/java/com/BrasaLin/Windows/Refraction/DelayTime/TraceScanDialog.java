/*
 * Shows a modal dialog with four checkboxes that choose which options a TraceScanTask uses over
 * the model's trace table. The Start button is enabled only while at least one checkbox is ticked.
 * Pressing Start runs the task synchronously with this dialog as its progress monitor, prints the
 * result count, sets completed and closes the dialog. The Pick button opens the shared PickDialog
 * and leaves this dialog open. A separate path, runScan, walks the DelayTimeData entries when the
 * scanner raises a listener event.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceScanTask;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Refraction.Picking.PickDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class TraceScanDialog extends JDialog implements ActionListener,
        GenericObjectListener.Listener, ITraceTableScannerMonitor {

    protected RefractionModel app;
    protected DelayTimeSession session;
    protected DelayTimeData scanner;

    /**
     * Each checkbox maps to the task flag of the same ordinal, useFirst to useFourth. The Fourth
     * box is added to the layout before the Third.
     */
    protected JCheckBox checkFirst;
    protected JProgressBar progressBar = new JProgressBar();

    protected JCheckBox checkSecond;
    // -----------------------------------
    protected JCheckBox checkFourth;
    protected JCheckBox checkThird;
    // -----------------------------------
    protected JButton startButton ;
    protected JButton cancelButton ;
    protected JButton pickButton ;

    /**
     * Only the Start path of actionPerformed sets this to true. It stays false after Cancel, Pick,
     * a closed window or an exception.
     */
    public boolean completed ;   // True when we "successfully" dismiss the dialog

    private static final String[] strings;

    // Decodes the dialog's text table
    static {
        // Same scheme as the other dialogs: a 12-entry table is decoded in two passes. Each
        // character is XORed with key ^ mask, where the mask is chosen by the index modulo 7, and
        // the character after each segment gives the next segment's length.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = 19;
        int position = -1;
        int key = 110;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 83;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    case 4:
                        mask = 53;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = 21;
            position = -1;
            key = 33;
            secondPart = true;
        }
        strings = decoded;
    }

    public TraceScanDialog() {

        // The buttons are created outside the try, so actionPerformed can compare against them
        // even if the model lookup below throws.
        startButton = new JButton(strings[5]);
        cancelButton = new JButton(strings[3]);
        pickButton = new JButton(strings[10]);
        completed = false;

        try {
            this.app = RefractionModel.getInstance();
            session = app.getDelayTimeSession();
            scanner = session.getDelayTimeData() ;

            getContentPane().setLayout(new BorderLayout());

            // ---------------------------------------------
            // --------- Create the checkbox array -----------
            // ---------------------------------------------

            LinearLayoutWidget burstLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null) ;

            // First checkbox
            checkFirst = new JCheckBox(strings[11]);
            burstLayout.addComponent(checkFirst, 0);

            // Second checkbox
            checkSecond = new JCheckBox(strings[9]);
            burstLayout.addComponent(checkSecond, 0);

            // Fourth checkbox
            checkFourth = new JCheckBox(strings[4]);
            burstLayout.addComponent(checkFourth, 0);

            // Third checkbox
            checkThird = new JCheckBox(strings[8]);
            burstLayout.addComponent(checkThird, 0);

            // Set action listeners for array checkboxes (primarily to enable/disable start button)

            checkFirst.addActionListener(this);
            checkSecond.addActionListener(this);
            checkFourth.addActionListener(this);
            checkThird.addActionListener(this);


            // ---------------------------------------------
            // ---------- Create the button array --------------
            // ---------------------------------------------

            LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null) ;

            buttonRow.addComponent(cancelButton, 0);
            buttonRow.addComponent(startButton, 0);
            // The stretch pushes the Pick button to the far end of the row, away from Cancel and
            // Start.
            buttonRow.addStretch(10) ;
            buttonRow.addComponent(pickButton, 0);

            // A maximum of 1000 matches the tenth-of-a-percent scale used by setPercentDone, so
            // 42.5 percent is shown as 425 of 1000.
            progressBar.setMaximum(1000) ;

            // Set the action listeners for the button widget
            startButton.addActionListener(this);
            cancelButton.addActionListener(this) ;
            pickButton.addActionListener(this) ;


            // Start stays disabled until a checkbox action enables it.
            startButton.setEnabled(false);

            burstLayout.addComponent(progressBar,0) ;

            // Create the frame and add the button row and checkbox array
            getContentPane().add(burstLayout, strings[2]);
            getContentPane().add(buttonRow, strings[1]);
            setModalityType(ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            pack();
            setTitle(strings[6]);
            setLocationRelativeTo(null);
            // Because the dialog is modal, this call blocks until dispose() runs.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e) ;
        }
    }


    /**
     * Returns true only if the loop finishes or a stop request ends it after a successful entry.
     * It returns false when there are no entries, when an entry fails, or when an exception
     * occurs. The Start button is re-enabled only when the loop runs to the end.
     */
    protected boolean runScan() {

        // The stop request is read once before the loop, so a request made during the scan is not
        // seen.
        String stopScanning = ScanControl.stopRequest(); 

        try {
            boolean doIt ;

            startButton.setEnabled(false) ;
            int nSelected = scanner.size() ;
            // With zero entries the method returns false and Start stays disabled. With exactly
            // one entry the loop does not run, and Start is re-enabled with a true result.
            if ( nSelected < 1 ) return false ;

            // Process every entry after the first, stopping at the first failure
            for (int i =1; i <nSelected; i++) {

                try {
                    doIt = scanner.process(i);
                    if (doIt) {
                        // If a stop request was pending, the scan ends right after the first
                        // successful entry, which is index 1. For example, with 5 entries only
                        // entry 1 is processed.
                        if (stopScanning == null) {
                            continue;
                        } else {
                            return doIt;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e ) { throw e ; }
            }

            startButton.setEnabled(true) ;
            return true;

        } catch (Exception e) {
            ExceptionMonitor.add(e) ;
            return false ;
        }
    }
 
    // From ITraceTableScannerMonitor
    @Override
    public void setPercentDone(double percent) {
        try {
            percent = Math.max(percent,0.0) ;
            percent = Math.min(percent,99.99) ;
            progressBar.setValue((int)(10.*percent));
            progressBar.paintImmediately(0,0,500,30);
        } catch (Exception e) {
            ExceptionMonitor.add(e) ;
        }
    }

    // Messages are ignored
    public void setMessage(String message) {
    }

    // Rescans when the scanner reports an event
    public void handleGenericObjectListener(Object source, Object what) {
        try {
            // Events from any source other than the scanner are ignored.
            if ( source != scanner ) return ;
            runScan() ;
        } catch (Exception e) {
            ExceptionMonitor.add(e) ;
        }
    }

    @Override
    public void actionPerformed(ActionEvent a) {

        try {

            // Enable the start button when a checkbox is selected
            startButton.setEnabled(checkSecond.isSelected() || checkFirst.isSelected() || checkThird.isSelected() || checkFourth.isSelected());

            // Pick returns early, so the dialog stays open and completed is unchanged.
            if (a.getSource() == pickButton) {
                PickDialog d = PickDialog.getInstance();
                d.showDialog(null);
                return;
            }

            if (a.getSource() == startButton) {
                ITraceTable traceTable_ = RefractionModel.getInstance().getTraceData().traceTable() ;
                // The task is labelled with an entry from the strings table. Its four flags are
                // copied from the checkboxes just before it runs.
                TraceScanTask work = new TraceScanTask(traceTable_,strings[7]) ;

                work.useSecond = checkSecond.isSelected();
                work.useFirst = checkFirst.isSelected();
                work.useThird = checkThird.isSelected();
                work.useFourth = checkFourth.isSelected();

                // Runs on the event thread with this dialog as monitor. setPercentDone paints the
                // bar immediately so progress shows during the run.
                work.run(traceTable_,this) ;
                System.out.println(strings[0] + work.resultCount) ;

                completed = true ;
                dispose();
            }

            if (a.getSource() == cancelButton) {

                dispose() ;
            }
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e) ;
        }
    }


}
