/*
 * Shows a modal dialog for picking one of the first three delay time method types, and stores the
 * choice in the shared RefractionProject. showDialog pre-selects the radio button for the
 * project's current method and then blocks until the dialog closes. OK maps the selected index
 * back to a method type, writes it to the project, sets confirmed and disposes. Cancel and the
 * window close box leave the project unchanged and confirmed false. All visible text comes from
 * the strings table, which the static initializer fills once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethod;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DelayModeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected RefractionProject model;
    protected RadioGroupWidget choiceGroup;
    /**
     * The static initializer runs when the class loads, before any instance field initializer, so
     * strings is already filled when these buttons are built.
     */
    protected JButton okButton = new JButton(strings[4]);
    protected JButton cancelButton = new JButton(strings[5]);
    /**
     * Reset on every showDialog and set true only after OK has written the model, so the caller
     * reads it once the modal showDialog returns.
     */
    public boolean confirmed = false;

    public DelayModeDialog() {
        try {
            model = RefractionProject.getInstance();
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget contentLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // Radio positions follow the order of values(), so position 0 is values()[0]; indexOf
            // and fromIndex must use the same order for the selection to round-trip.
            choiceGroup = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[1],
                    DelayTimeMethod.DelayTimeMethodType.values()[0].Description,
                    DelayTimeMethod.DelayTimeMethodType.values()[1].Description,
                    DelayTimeMethod.DelayTimeMethodType.values()[2].Description);
            contentLayout.addComponent(choiceGroup, 0);
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            // The strings entries passed here serve as BorderLayout constraints, which decide
            // where each layout sits in the content pane.
            this.getContentPane().add(contentLayout, strings[2]);
            this.getContentPane().add(buttonLayout, strings[0]);

            // Application modality makes setVisible in showDialog block until the dialog is
            // disposed or hidden.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it without touching the model, so the result is the
            // same as Cancel.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[3]);
            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            // A failure while building is only reported, so the dialog can end up partly built yet
            // still be returned.
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog() {
        try {
            // Without this reset, an OK from an earlier showing would still read as confirmed.
            confirmed = false;

            // Attempt to set the model's values in the controls.

            try {
                DelayTimeMethod.DelayTimeMethodType method = model.getDelayTimeMethod();
                int index = DelayTimeMethod.indexOf(method);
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
                // An index outside the three offered choices depends on what fromIndex does with
                // it.
                DelayTimeMethod.DelayTimeMethodType selected = DelayTimeMethod.fromIndex(index);
                model.setDelayTimeMethod(selected);
                confirmed = true;
                dispose();
            }

            // Cancel disposes without writing the model, so confirmed stays false.
            if (e.getSource() == cancelButton) {
                dispose();
            }
        } catch (Exception ex) {
            // If the model update throws, the dialog stays open and confirmed is not set.
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;
    static {
        String[] decoded = new String[6];
        int count = 0;
        String source = ""; int sourceLength = source.length();
        int chunkLength = 5;
        int key = 55;
        boolean secondSource = false;
        // Position starts at -1 because each pass pre-increments it. The first chunk is therefore
        // source[0..4] for length 5, and the char at 5 gives the next length, so the next chunk
        // starts at 6.
        int position = -1;

        // Each chunk is prefixed by its length; chunks are XOR-decoded with a key and a rolling table.
        while (true) {
            position++;
            char[] chunk = source.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chunk.length; n++) {
                int mask;
                // The mask repeats every seven chars, and each char is XORed with key ^ mask.
                switch (n % 7) {
                    case 0: mask = 88; break;
                    case 1: mask = 63; break;
                    case 2: mask = 72; break;
                    case 3: mask = 119; break;
                    case 4: mask = 13; break;
                    case 5: mask = 103; break;
                    default: mask = 42; break;
                }
                chunk[n] = (char)(chunk[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chunk).intern();
            // Position now sits on the char after the chunk, which holds the next chunk's length.
            if ((position += chunkLength) < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }
            if (secondSource) {
                break;
            }
            // After the first source runs out, decoding moves on to a second source with its own
            // first length and key. The loop ends when that source also runs out.
            source = ""; sourceLength = ("").length(); chunkLength = 4; position = -1;
            key = 34;
            secondSource = true;
        }

        strings = decoded;
    }
}
