/*
 * Collects QC thresholds and an optional extra value in a modal dialog, and submit() packs them
 * into a QcAction that runs on the shared RefractionModel. The static initializer decodes every
 * label into a static array before any instance builds its widgets. actionPerformed keeps each
 * text field enabled only while its check box is ticked. It also sets confirmed and closes the
 * dialog when OK fires. showDialog clears confirmed before showing, so after the modal setVisible
 * call returns, confirmed tells whether OK closed the dialog.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcAction;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * QC settings dialog.
 */
public class QcSettingsDialog extends JDialog implements ActionListener {
    protected JButton okButton;
    protected JButton cancelButton;
    protected JTextField primaryField;
    protected JTextField secondaryField;
    protected JCheckBox secondaryCheckBox;
    protected JCheckBox extraCheckBox;
    protected JTextField extraField;
    public boolean confirmed;
    /**
     * Filled once by the static initializer, and read only by index; both on-screen texts and
     * parameter keys come from it.
     */
    private static final String[] labels;

    static {
        String[] decoded = new String[22];
        // The two packed strings fill consecutive slots: the first call returns the next free
        // index, and the second call starts writing there.
        int count = unpack("", 3, 80, decoded, 0);
        unpack("", 9, 27, decoded, count);
        labels = decoded;
    }

    /**
     * Decode the length-prefixed strings packed into the data
     *
     * @return The index after the last stored string
     */
    private static int unpack(String data, int firstLength, int key, String[] target, int start) {
        // Each char is XORed with key ^ mask[k % 7], so the mask repeats every seven chars; with
        // key 80 and k = 8, the char is XORed with 80 ^ 104 = 56.
        int[] mask = {7, 104, 100, 62, 47, 74, 16};
        int count = start;
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            // There is no terminator, so the data must end exactly on a chunk boundary, and target
            // must have a slot for every chunk.
            if (pos >= data.length()) {
                return count;
            }
            // Each following chunk is preceded by its length
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Constructor
     */
    public QcSettingsDialog() {
        // These buttons are replaced by the ones createButton returns below, and actionPerformed
        // compares event sources against those replacements.
        this.okButton = new JButton(labels[12]);
        this.cancelButton = new JButton(labels[9]);

        // Primary threshold
        this.primaryField = new JTextField(labels[0]);

        // Secondary threshold
        this.secondaryField = new JTextField("");
        this.secondaryCheckBox = new JCheckBox(labels[2]);

        // Extra value
        this.extraCheckBox = new JCheckBox(labels[18]);
        this.extraField = new JTextField(labels[17]);

        // Set defaults
        this.confirmed = false;

        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            mainPanel.createLabel(labels[7], 0, 0);
            // Three rows (0 to 2): primary threshold, the secondary check box, and the secondary
            // threshold.
            GridLayoutWidget grid = mainPanel.createGridLayoutWidget(3, labels[8], 0);
            grid.addSimple(0, new JLabel(labels[3]), this.primaryField);
            grid.addSimple(1, new JLabel(""), this.secondaryCheckBox);
            grid.addSimple(2, new JLabel(labels[15]), this.secondaryField);

            this.secondaryCheckBox.setSelected(false);
            this.secondaryCheckBox.addActionListener(this);
            // The secondary field starts disabled to match the unticked box; actionPerformed keeps
            // the two in step after each click.
            this.secondaryField.setEnabled(this.secondaryCheckBox.isSelected());

            grid = mainPanel.createGridLayoutWidget(3, labels[6], 0);
            grid.addSimple(0, new JLabel(""), this.extraCheckBox);
            grid.addSimple(1, new JLabel(labels[1]), this.extraField);

            this.extraCheckBox.addActionListener(this);
            this.extraField.setEnabled(this.extraCheckBox.isSelected());

            mainPanel.addStretch(10);

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            this.cancelButton = buttonPanel.createButton(labels[10], this, 0);
            this.okButton = buttonPanel.createButton(labels[16], this, 0);

            buttonPanel.addStretch(10);

            // labels[13] and labels[19] are passed as the BorderLayout constraint strings for the
            // two panels.
            getContentPane().add(mainPanel, labels[13]);
            getContentPane().add(buttonPanel, labels[19]);

            // Block the rest of the application while open
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            // Set defaults
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            // Widens the packed size by 100 pixels and keeps the packed height.
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(labels[14]);
            this.setLocationRelativeTo(null);
        } catch (Exception e) {
            // Layout failures are reported rather than thrown, so the constructor still returns a
            // dialog, possibly only partly built.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Show the dialog
     */
    public void showDialog() {
        try {
            // Clears a confirmation left from an earlier showing; the modal setVisible blocks
            // until the dialog is disposed or hidden.
            this.confirmed = false;

            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Test if the data is good
     *
     * @return If the data is good
     */
    protected boolean allowsSubmit() {
        return true;
    }

    /**
     * Submit the data
     */
    public void submit() {
        try {
            // Thresholds
            double primaryThreshold = Tools_Widget.extractDouble(this.primaryField, 100.0, 20.0, 1000.0);
            double secondaryThreshold = Tools_Widget.extractDouble(this.secondaryField, 5.0, 1.0, 50.0);

            // Apply

            var action = new QcAction();

            // extraValue is read whatever the box state, and the box state travels separately in
            // extraEnabled.
            action.extraEnabled = this.extraCheckBox.isSelected();
            action.extraValue = Tools_Widget.extractDouble(this.extraField, 150.0, 50, 2000);

            // Store values
            action.parameters.double_put(labels[5], primaryThreshold);
            action.parameters.double_put(labels[20], secondaryThreshold);
            action.parameters.bool_put(labels[21], this.secondaryCheckBox.isSelected());

            RefractionModel.getInstance().runAction(action);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Enable the fields according to their check boxes
            this.secondaryField.setEnabled(this.secondaryCheckBox.isSelected());
            this.extraField.setEnabled(this.extraCheckBox.isSelected());
            // OK button text switches between two labels as the secondary box is ticked or
            // cleared.
            if (event.getSource() == this.secondaryCheckBox) {
                // Rename the OK button
                if (this.secondaryCheckBox.isSelected()) {
                    this.okButton.setText(labels[4]);
                }
                else {
                    this.okButton.setText(labels[11]);
                }
            }
            if (event.getSource() == this.okButton) {
                // Confirm
                this.confirmed = true;
                // Disposing releases the blocked setVisible call in showDialog, with confirmed
                // already true.
                this.dispose();
            }
            if (event.getSource() == this.cancelButton) {
                // Cancel leaves confirmed false.
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
