/*
 * Shows three check boxes and, when includeRadio is true, two mutually exclusive radio buttons in
 * a modal dialog. Callers read the public fields after showDialog returns. In the radio layout,
 * the constructor swaps in check boxes with different labels before placing them. The only path
 * that sets confirmed is the close button.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Selection dialog.
 */
public class SelectionDialog extends JDialog implements ActionListener {
    protected JButton closeButton;
    /**
     * Public so callers can read each choice after the dialog closes.
     */
    public JCheckBox firstCheckBox;
    public JCheckBox secondCheckBox;
    public JCheckBox thirdCheckBox;
    public JRadioButton firstRadio;
    public JRadioButton secondRadio;
    /**
     * Groups the two radios, so selecting one clears the other.
     */
    protected ButtonGroup radioGroup;
    public boolean confirmed;
    private static final String[] labels;

    static {
        String[] decoded = new String[14];
        // Two packed strings fill the 14 slots in a row; the second call starts at the index the
        // first returns.
        int count = unpack("", 37, 99, decoded, 0);
        unpack("", 8, 23, decoded, count);
        labels = decoded;
    }

    /**
     * Decode the length-prefixed strings packed into the data
     *
     * @return The index after the last stored string
     */
    private static int unpack(String data, int firstLength, int key, String[] target, int start) {
        // Same length-prefixed XOR decoding as in QcSettingsDialog, but with its own seven-entry
        // mask.
        int[] mask = {97, 124, 23, 87, 85, 99, 80};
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
    public SelectionDialog(boolean includeRadio) {
        // Replaced by the button createButton returns below; actionPerformed compares against that
        // one.
        this.closeButton = new JButton(labels[7]);

        // Checks
        this.firstCheckBox = new JCheckBox(labels[10]);
        this.secondCheckBox = new JCheckBox(labels[0]);
        this.thirdCheckBox = new JCheckBox(labels[1]);

        // Radios
        this.firstRadio = new JRadioButton(labels[8]);
        this.secondRadio = new JRadioButton(labels[4]);
        this.radioGroup = new ButtonGroup();

        // Set defaults
        this.confirmed = false;

        try {
            getContentPane().setLayout(new BorderLayout());

            // Create the radio box
            if (includeRadio) {
                LinearLayoutWidget radioPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
                radioPanel.addComponent(this.firstRadio, 0);
                radioPanel.addComponent(this.secondRadio, 0);
                // A blank label adds space under the radios.
                radioPanel.addComponent(new JLabel(" "), 0);
                this.radioGroup.add(this.firstRadio);
                this.radioGroup.add(this.secondRadio);

                // Starts the group with the first radio chosen, so one option is always selected.
                this.firstRadio.setSelected(true);

                // The check boxes are swapped before checkPanel is built, so the radio layout
                // shows labels 2, 6 and 9 instead of 10, 0 and 1.
                this.firstCheckBox = new JCheckBox(labels[2]);
                this.secondCheckBox = new JCheckBox(labels[6]);
                this.thirdCheckBox = new JCheckBox(labels[9]);
                // The radio panel is placed only in this branch, under labels[5] as its
                // BorderLayout constraint.
                getContentPane().add(radioPanel, labels[5]);
            }

            // Create the check box
            LinearLayoutWidget checkPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            checkPanel.addComponent(this.firstCheckBox, 0);
            checkPanel.addComponent(this.secondCheckBox, 0);
            checkPanel.addComponent(this.thirdCheckBox, 0);

            // Create the buttons
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            this.closeButton = buttonPanel.createButton(labels[12], this, 0);

            buttonPanel.addStretch(10);

            getContentPane().add(checkPanel, labels[3]);
            getContentPane().add(buttonPanel, labels[11]);

            // Set defaults
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing from the window frame only hides the dialog, and confirmed stays false.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            // Keeps the packed size as is.
            this.pack();
            this.setTitle(labels[13]);
            this.setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Show the dialog
     */
    public void showDialog() {
        try {
            // Clears any earlier confirmation; the modal setVisible blocks until the dialog is
            // closed.
            this.confirmed = false;

            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Close is the only source that sets confirmed to true.
            if (event.getSource() == this.closeButton) {
                confirmed = true;
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
