/*
 * Modal dialog that collects a trace table column, velocity, trace spacing, name, datum and
 * thickness, then builds a depth grid from the project's trace table. The constructor lays out and
 * shows the dialog. Because it is application-modal, the constructor blocks until the dialog is
 * disposed. Pressing OK runs applyCorrection, which scans the trace table with a
 * RefractionTraceScanner and uses this dialog as its progress monitor. It then rescales every grid
 * value around the datum, clamps it and finishes the scanner. Labels, button texts and layout
 * constraints all come from the decoded static string table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.RefractionTraceScanner;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.RefractionProject;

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

public class DelayTimeInputDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor {

    /**
     * Fetched once in the constructor and reused by applyCorrection for the trace table, the
     * velocity estimate and the scan.
     */
    protected RefractionProject refraction;
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();
    protected JTextField velocityField;
    protected JTextField spacingField;
    protected JTextField nameField;
    protected JTextField datumField;
    protected JTextField thicknessField;
    protected JButton okButton, cancelButton;
    /**
     * Set to true only on the OK path, after applyCorrection returns. applyCorrection catches its
     * own exceptions, so the flag is also true when the correction failed partway; cancel or
     * closing the window leaves it false.
     */
    public boolean accepted = false;

    public DelayTimeInputDialog() {
        velocityField = new JTextField(strings[5]);
        spacingField = new JTextField(strings[9]);
        nameField = new JTextField(strings[15]);
        datumField = new JTextField(strings[1]);
        thicknessField = new JTextField(strings[2]);

        okButton = new JButton(strings[8]);
        cancelButton = new JButton(strings[11]);

        try {
            this.refraction = RefractionProject.getInstance();

            this.getContentPane().setLayout(new BorderLayout());

            GridLayoutWidget grid = new GridLayoutWidget(3, null);

            int row = 0;
            // The row++ order fixes each label and field pair to consecutive grid rows, so
            // inserting a field here shifts every row below it.
            grid.addSimple(row++, new JLabel(strings[3]), columnCombo);
            grid.addSimple(row++, new JLabel(strings[12]), velocityField);
            grid.addSimple(row++, new JLabel(strings[4]), spacingField);
            grid.addSimple(row++, new JLabel(strings[13]), nameField);
            grid.addSimple(row++, new JLabel(strings[0]), datumField);
            grid.addSimple(row++, new JLabel(strings[7]), thicknessField);

            // The combo lists the trace table's column names; the selected entry is the column
            // handed to the scanner in applyCorrection.
            ArrayList<String> columns = refraction.getProjectData().traceTable().columns();
            columnCombo.setStringArray(columns);

            LinearLayoutWidget buttons = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(okButton, 0);
            buttons.addComponent(cancelButton, 0);
            // Weight 10 against 0 for the buttons lets the progress bar take the spare horizontal
            // space.
            buttons.addComponent(progressBar, 10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            this.getContentPane().add(grid, strings[14]);
            this.getContentPane().add(buttons, strings[6]);

            // With application modality, setVisible(true) below does not return until the dialog
            // is disposed, so requestFocus only runs after the dialog has closed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[10]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            // Any failure while building the dialog is only reported, leaving a partially built
            // dialog.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Implements the ITraceTableScannerMonitor interface
     */
    @Override
    public void setPercentDone(double percent) {
        try {
            // The percent is clamped to 0..99.99 and scaled by 10, so 42.5 becomes bar value 425
            // and -3 becomes 0.
            percent = Math.max(percent, 0);
            percent = Math.min(percent, 99.99);
            progressBar.setValue((int) (10 * percent));
            // The scan runs inside actionPerformed on the event dispatch thread, so a normal
            // repaint request would wait until the scan ended; painting immediately shows progress
            // while it runs.
            progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Implements the ITraceTableScannerMonitor interface
     */
    public void setMessage(String message) {
    }

    /**
     * Implements the GenericObjectListener interface
     */
    public void handleGenericObjectListener(Object sender, Object data) {
    }

    protected void applyCorrection() {
        // When the token is null, the rescaling loop returns at the first row, which also skips
        // scanner.finish().
        String token = DelayTimeBase.getToken();

        try {
            // Each field is parsed by Tools_Widget.extractDouble with its own three numeric
            // arguments, and the spacing value is reused for the velocity estimate.
            double traceInterval = Tools_Widget.extractDouble(spacingField, 500, 100, 2000);
            double velocity = Tools_Widget.extractDouble(velocityField, 140, 1, 5000);
            double datum = Tools_Widget.extractDouble(datumField, 3000, 300, 19000);
            double thickness = Tools_Widget.extractDouble(thicknessField, 100, 1, 2000);

            String name = nameField.getText();

            String column = columnCombo.getSelectedString();

            // The scanner reads the same trace table that is scanned below; estimateVelocity
            // receives the trace spacing in all three arguments.
            RefractionTraceScanner scanner = new RefractionTraceScanner(
                    this.refraction.getProjectData().traceTable(), column,
                    name, velocity, traceInterval,
                    this.refraction.estimateVelocity(traceInterval,
                            traceInterval, traceInterval));

            // Passing this as the monitor is what routes scan progress to setPercentDone.
            scanner.scan(this.refraction.getProjectData().traceTable(), this, true);

            SurfaceGrid grid = scanner.getGrid();

            // Grid values are rescaled around the datum and clamped to two thicknesses either side
            double datumDepth = datum;
            double s = thickness;
            // For datum 3000 and thickness 100, the allowed range is 2800..3200.
            double minDepth = datumDepth - 2 * s;
            double maxDepth = datumDepth + 2 * s;

            // Both statistics are read before the loop, so values rewritten during the loop do not
            // change them.
            float averageDepth = grid.meanAbsDeviation();
            float cacheDepth = grid.averageDeviation;
            float[][] gridValues = grid.getValues();

                for (int i = 0; i < grid.numInline(); i++) {
                    if (token == null) return;
                    for (int j = 0; j < grid.numCrossline(); j++) {
                        float depth = gridValues[i][j];
                        // Worked example: depth 12, mean absolute deviation 10 and
                        // averageDeviation 4 give reduced 2, so the scaled value is 3000 + 100 * 2
                        // / 4 = 3050.
                        float reducedDepth = depth - averageDepth;

                        double scaledDepth = datumDepth + s * reducedDepth / cacheDepth;

                        // A reduced value of 10 in the same example gives 3250, which is clamped
                        // to 3200.
                        scaledDepth = Math.min(scaledDepth, maxDepth);
                        scaledDepth = Math.max(scaledDepth, minDepth);


                            gridValues[i][j] = (float) scaledDepth;


                    }
                }


            // Called only after every cell has been rescaled.
            scanner.finish();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Implements the ActionListener interface
     *
     * @param event The received event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == okButton) {
                // The correction runs before accepted is set and the dialog is disposed, so
                // callers reading accepted after the constructor returns see the final state.
                this.applyCorrection();
                this.accepted = true;
                this.dispose();
            }

            if (event.getSource() == cancelButton) {
                // Cancel only disposes and leaves accepted false.
                this.dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    // Encoded string table of this class

    private static final String[] strings = description();

    /**
     * Decodes the string table: a first block with key 44, then a second block with key 69.
     */
    private static String[] description() {
        // Sixteen slots: one for each decoded entry across both blocks.
        String[] strings = new String[16];
        int stringsIndex = 0;
        String currentString = "";
        int currentStringLength = currentString.length();
        // The first entry of the first block takes 21 characters; every later length is read from
        // the character that follows an entry.
        char keyChar = (char) 21;
        int stringIndex = -1;
        int xorKey = 44;
        int phase = -1;
        while (true) {
            stringIndex++;
            char[] currentStringChars = currentString.substring(stringIndex, stringIndex
                    + keyChar).toCharArray();
            int stringLength = currentStringChars.length;
            for (int currentCharIndex = 0; currentCharIndex < stringLength; currentCharIndex++) {
                char currentChar = currentStringChars[currentCharIndex];
                int currentCharExtendedValue;
                // Each character is XORed with one of seven fixed values, chosen by its position
                // modulo 7. For example, position 9 uses the case-2 value.
                switch (currentCharIndex % 7) {
                    case 0: {
                        currentCharExtendedValue = 72;
                        break;
                    }
                    case 1: {
                        currentCharExtendedValue = 52;
                        break;
                    }
                    case 2: {
                        currentCharExtendedValue = 78;
                        break;
                    }
                    case 3: {
                        currentCharExtendedValue = 2;
                        break;
                    }
                    case 4: {
                        currentCharExtendedValue = 81;
                        break;
                    }
                    case 5: {
                        currentCharExtendedValue = 99;
                        break;
                    }
                    default: {
                        currentCharExtendedValue = 111;
                    }
                }
                // The cycle value is combined with the block key, 44 in the first block and 69 in
                // the second.
                currentCharExtendedValue ^= xorKey;
                currentStringChars[currentCharIndex] = (char) (currentChar ^ currentCharExtendedValue);
            }
            // Decoded entries are interned before being stored in order.
            String decryptedMessage = new String(currentStringChars).intern();
            strings[stringsIndex++] = decryptedMessage;
            // This skips past the entry just read, so the next character is the length of the
            // following entry.
            stringIndex += keyChar;
            if (stringIndex < currentStringLength) {
                keyChar = currentString.charAt(stringIndex);
            } else if (phase == 0) {
                // Once the second block is exhausted the table is complete and returned.
                return strings;
            } else {
                // When the first block is exhausted, decoding restarts on the second block with
                // length 6 and key 69.
                currentString = "";
                currentStringLength = currentString.length();
                keyChar = (char) 6;
                stringIndex = -1;
                xorKey = 69;
                phase = 0;
            }
        }
    }
}
