/*
 * Shows a modal dialog for setting the project's shot header setup type and its numeric delay
 * value. showDialog fills the text field and radio group from the shared RefractionProject,
 * skipping any control whose value cannot be read, then blocks until the dialog closes. OK first
 * stores the selected setup type, then parses the field through Tools_Widget.extractDouble and
 * stores the delay value, and only then sets confirmed and disposes. Cancel or closing the window
 * changes nothing. Labels, the initial field text and the layout positions all come from the
 * strings table built once in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.ShotHeaderSetup;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayValueDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected RefractionProject model;
    protected RadioGroupWidget choiceGroup;
    /**
     * Starts with a text from the strings table, which showDialog replaces with the model's delay
     * value when that can be read.
     */
    protected JTextField valueField = new JTextField(strings[1]);

    protected JButton okButton = new JButton(strings[3]);
    protected JButton cancelButton = new JButton(strings[4]);
    /**
     * Set true only when both model writes on OK succeed, and reset at each showDialog.
     */
    public boolean confirmed = false;

    public DelayValueDialog() {
        try {
            model = RefractionProject.getInstance();
            this.getContentPane().setLayout(new BorderLayout());

            // Create each axillary layout object for the window.

            LinearLayoutWidget contentLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // The radio order matches ShotHeaderSetupType.values(), which is why indexOf and
            // fromIndex can map in both directions.
            choiceGroup = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[2],
                    ShotHeaderSetup.ShotHeaderSetupType.values()[0].Description,
                    ShotHeaderSetup.ShotHeaderSetupType.values()[1].Description,
                    ShotHeaderSetup.ShotHeaderSetupType.values()[2].Description);
            contentLayout.addComponent(choiceGroup, 0);
            contentLayout.addHorzPair(new JLabel(strings[7]), 0, valueField, 11);
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);

            // Add event listener to the two action buttons.

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Add the two layouts to the content pane.

            this.getContentPane().add(contentLayout, strings[0]);
            this.getContentPane().add(buttonLayout, strings[5]);

            // Modal, so setVisible in showDialog blocks until dispose runs or the window is
            // hidden.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[6]);
            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog() {
        try {
            confirmed = false;

            // Attempt to set the model's values in the controls.

            try {
                // Each control has its own try, so if the delay value fails to load, the setup
                // type is still loaded.
                double value = model.getDelayValue();
                // Double.toString always writes a decimal form, so a value of 5000 shows as
                // 5000.0.
                valueField.setText(Double.toString(value));
            } catch (Exception ex) {

            }

            try {
                ShotHeaderSetup.ShotHeaderSetupType method = model.getShotHeaderSetupType();
                int index = ShotHeaderSetup.indexOf(method);
                choiceGroup.setSelectedIndex(index);
            } catch (Exception ex) {

            }

            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object source, Object data) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) {
                // Get the current button selection in the radio list

                int index = choiceGroup.getSelectedIndex();
                // The setup type is written before the value is parsed. If parsing throws, the
                // model already holds the new type but the old delay value, and the dialog stays
                // open with confirmed false.
                ShotHeaderSetup.ShotHeaderSetupType selected = ShotHeaderSetup.fromIndex(index);
                model.setShotHeaderSetupType(selected);

                // Get the entered value from its text field.

                double value = Tools_Widget.extractDouble(valueField, 5000.0, 100.0, 12000.0);
                model.setDelayValue(value);
                confirmed = true;
                dispose();
            }

            // Cancel disposes without any model write, so confirmed stays false.
            if (e.getSource() == cancelButton) {
                dispose();
            }
        } catch (Exception ex) {
            // Any failure on OK is only reported, leaving the dialog open for another try.
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;
    static {
        // Eight slots, filled in order as chunks are decoded. The count increases once per chunk
        // across both sources.
        String[] decoded = new String[8];
        int count = 0;
        String source = ""; int sourceLength = source.length();
        int chunkLength = 6;
        int key = 127;
        boolean secondSource = false;
        // Starting at -1 lets the pre-increment begin the first six-char chunk at 0. Each later
        // chunk begins one past its length char.
        int position = -1;

        // Each chunk is prefixed by its length; chunks are XOR-decoded with a key and a rolling table.
        while (true) {
            position++;
            char[] chunk = source.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chunk.length; n++) {
                int mask;
                // The mask cycles with period seven over the chunk, and it is combined with the
                // source's key before the XOR.
                switch (n % 7) {
                    case 0: mask = 9; break;
                    case 1: mask = 29; break;
                    case 2: mask = 110; break;
                    case 3: mask = 47; break;
                    case 4: mask = 32; break;
                    case 5: mask = 37; break;
                    default: mask = 98; break;
                }
                chunk[n] = (char)(chunk[n] ^ (key ^ mask));
            }
            // Decoded entries are interned, so equal texts share one String instance.
            decoded[count++] = new String(chunk).intern();
            if ((position += chunkLength) < sourceLength) {
                // The char right after a chunk is read as a number, and that number is the next
                // chunk's length.
                chunkLength = source.charAt(position);
                continue;
            }
            if (secondSource) {
                break;
            }
            // The second source starts with a chunk length of 36 and key 56, and the loop stops
            // when this source runs out.
            source = ""; sourceLength = ("").length(); chunkLength = 36; position = -1;
            key = 56;
            secondSource = true;
        }

        strings = decoded;
    }
}
