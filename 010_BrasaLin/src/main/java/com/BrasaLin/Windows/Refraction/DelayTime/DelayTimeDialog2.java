/*
 * Shows a modal dialog that collects a trace-table column, a delay time, a width and a name, and
 * on OK builds a DelayTimeTask from them and runs it over the model's trace table. The constructor
 * looks up the RefractionModel singleton, builds the fields and buttons, and then shows the
 * dialog. Because the dialog is application modal, the constructor does not return until the
 * dialog is disposed. During the run the dialog is the task's progress monitor, and setPercentDone
 * drives the progress bar. The caller can read confirmed afterwards to learn whether OK was
 * pressed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.DelayTimeTask;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSession;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class DelayTimeDialog2
        extends JDialog
        implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {

    /**
     * These three references are set in the constructor in a fixed order: app comes from the
     * singleton, session comes from app, and scanner comes from session.
     */
    protected RefractionModel app;
    protected DelayTimeSession session;
    protected DelayTimeData scanner;

    protected JProgressBar progressBar = new JProgressBar();
    /**
     * The initial texts and the button captions come from the static strings table. That table is
     * built at class initialisation, so it is ready before any instance field initialiser runs.
     */
    protected JTextField delayField = new JTextField(strings[12]);
    protected JTextField widthField = new JTextField(strings[1]);
    protected JTextField nameField = new JTextField(strings[9]);
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JButton okButton = new JButton(strings[7]);
    protected JButton cancelButton = new JButton(strings[3]);

    /**
     * Set to true only on the OK path of actionPerformed. Cancel and the window close button leave
     * it false.
     */
    public boolean confirmed = false;

    private static final String[] strings;

    // Decodes the dialog's text table
    static {
        // Builds the 13-entry table in two passes. Each character of a segment is XORed with key ^
        // mask, where the mask is picked by the character's index modulo 7. The character that
        // follows a segment gives the next segment's length. When the data runs out, the second
        // pass restarts with a new key and start length, and the loop ends after that pass.
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int segmentLength = 5;
        int position = -1;
        int key = 122;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 43;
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
            segmentLength = 31;
            position = -1;
            key = 50;
            secondPart = true;
        }
        strings = decoded;
    }

    public DelayTimeDialog2() {

        try {

            this.app = RefractionModel.getInstance();
            session = app.getDelayTimeSession();
            scanner = session.getDelayTimeData();

            getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget fieldLayout = new GridLayoutWidget(3, null);
            // The row counter advances after each addSimple, so the four label/field pairs land in
            // rows 0 to 3 in the order written.
            int row = 0;

            // Label the column selector, then add the combo box
            JLabel dxLabel = new JLabel(strings[8]);
            fieldLayout.addSimple(row++, dxLabel, columnCombo);

            // Add the delay time field
            JLabel tLabel = new JLabel(strings[10]);
            fieldLayout.addSimple(row++, tLabel, delayField);

            // Add the width field
            JLabel wLabel = new JLabel(strings[6]);
            fieldLayout.addSimple(row++, wLabel, widthField);

            // Add the name field
            JLabel nLabel = new JLabel(strings[4]);
            fieldLayout.addSimple(row++, nLabel, nameField);

            // ---------------------------------------------
            // Fill the column combo box (columnCombo)
            // ---------------------------------------------

            ArrayList<String> list = app.getTraceData().traceTable().columns(strings[5]);
            // The combo offers the column names returned by the trace table. The selected name
            // becomes the Dx argument of the DelayTimeTask.
            columnCombo.setStringArray(list);

            // ---------------------------------------------
            // ---------- Create the button array --------------
            // ---------------------------------------------

            LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonRow.addComponent(okButton, 0);
            buttonRow.addComponent(cancelButton, 0);
            buttonRow.addComponent(progressBar, 10) ;

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Create the frame and add the parameter and button rows
            getContentPane().add(fieldLayout, strings[2]);
            getContentPane().add(buttonRow, strings[0]);
            // With application modality, setVisible(true) below blocks until dispose() is called
            // from actionPerformed or by the close button.
            setModalityType(ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            pack();
            setTitle(strings[11]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // From ITraceTableScannerMonitor
    @Override
    public void setPercentDone(double percent) {
        // The value is clamped to 0..99.99 and scaled by 10. For example, 42.5 becomes 425, and
        // 120 is clamped to 99.99, which gives 999.
        try {
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);
            progressBar.setValue((int) (10. * percent));
            // The task runs on the same thread as the button handler. An ordinary repaint would
            // wait until the handler returns, so the bar is painted right away.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Messages are ignored
    public void setMessage(String message) {
    }

    // No events are handled here
    public void handleGenericObjectListener(Object source, Object what) {
    }


    protected void createTable() {
        try {

            // Reads the width and delay through Tools_Widget using the constants shown. The name
            // and column are taken exactly as entered or selected.
            double spatialWidth = Tools_Widget.extractDouble(widthField, 500., 100., 2000.);
            double startingTime = Tools_Widget.extractDouble(delayField, 140., 1., 2000.);
            String columnName = nameField.getText();
            String Dx = columnCombo.getSelectedString();

            // The single width value is passed three times to createGeometry, along with being
            // passed as the task's width.
            DelayTimeTask task = new DelayTimeTask(app.getTraceData().traceTable(), Dx, columnName, startingTime, spatialWidth, app.createGeometry(spatialWidth, spatialWidth, spatialWidth));
            // Runs synchronously with this dialog as monitor, so actionPerformed does not continue
            // until the task finishes.
            task.run(app.getTraceData().traceTable(), this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent a) {

        try {
            // createTable reports its own exceptions, so confirmed is set and the dialog is closed
            // once it returns, whether or not the task succeeded.
            if (a.getSource() == okButton) {
                createTable();
                confirmed = true;
                dispose();
            }
            if (a.getSource() == cancelButton) {
                dispose();
            }
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
