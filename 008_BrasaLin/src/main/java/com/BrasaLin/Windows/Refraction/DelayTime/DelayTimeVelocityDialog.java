/*
 * Modal dialog with one row per geometry channel, each holding a label, a velocity text field and
 * a button. Pressing a row's button parses that row's velocity and writes two formatted log
 * entries. It then refreshes the project and records a timed history entry plus a column/velocity
 * line. The constructor builds and shows the dialog and, being application-modal, blocks until the
 * close button or window close disposes it. The button and field lists are index-aligned, so row
 * i's button always reads row i's field.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayTimeVelocityDialog extends JDialog implements ActionListener,
        GenericObjectListener.Listener {

    public DelayTimeVelocityDialog() {

        // When the token is null, the constructor returns after building the first row, before the
        // dialog is laid out or shown.
        String token = DelayTimeBase.getToken();
        velocityButtons = new ArrayList<>();
        velocityFields = new ArrayList<>();

        try {
            getContentPane().setLayout(new BorderLayout());

            RefractionProject.getInstance();

            // One row is created per channel reported by the project geometry; a count of zero
            // yields an empty grid with only the close button.
            int layers = RefractionProject.getSettings().getGeometry().getChannelCount();


            GridLayoutWidget velocityBox = new GridLayoutWidget(3);

            int row = 0;
            for (int layer = 1; layer <= layers; layer++) {
                // Layers are numbered from 1 in the labels, matching the index + 1 used for the
                // column name in actionPerformed.
                String message = String.format(strings[0], layer);
                JTextField velocityField = new JTextField(strings[9]);
                JButton button = new JButton(strings[7]);

                button.addActionListener(this);
                // Buttons and fields are added in the same order, so list position identifies the
                // row in actionPerformed.
                velocityButtons.add(button);
                velocityFields.add(velocityField);

                velocityBox.addComponent(new JLabel(message), row, 0, 1.0, 0.0);
                velocityBox.addComponent(velocityField, row, 1, 1.0, 2.0);
                velocityBox.addComponent(button, row, 2, 1.0, 0.0);

                row++;
                if (token == null) return;
            }

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addStretch(10);
            // closeButton is an instance field initializer, which runs before this constructor
            // body even though it appears later in the source.
            buttons.addComponent(closeButton, 0);
            buttons.addStretch(10);

            closeButton.addActionListener(this);

            this.getContentPane().add(velocityBox, strings[3]);
            this.getContentPane().add(buttons, strings[4]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            // The width is widened by 100 pixels beyond the packed size.
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(strings[8]);

            this.setLocationRelativeTo(null);
            // Because of application modality, this call blocks until the dialog is disposed.
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    // ~ Instance fields

    protected JButton closeButton = new JButton(strings[5]);
    protected ArrayList<JButton> velocityButtons;
    protected ArrayList<JTextField> velocityFields;

    /**
     * Implements the GenericObjectListener interface
     */
    public void handleGenericObjectListener(Object sender, Object data) {
    }

    /**
     * Implements the ActionListener interface
     *
     * @param event The received event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String token = DelayTimeBase.getToken();

        try {
            RefractionProject refraction = RefractionProject.getInstance();

            // Each row button is compared against the event source; the matching index selects
            // both the velocity field and the column.
            for (int index = 0; index < velocityButtons.size(); index++) {
                // A null token stops the row search, but the close button check below still runs.
                if (token == null) break;

                if (event.getSource() == velocityButtons.get(index)) {
                    double velocity = Tools_Widget.extractDouble(
                            velocityFields.get(index), 2000, 10, 50000);
                    // Row index 2 maps to column number 3, matching the third label.
                    String column = Pecos.getColNameVel(index + 1);
                    String message = String.format(strings[10], column, velocity);
                    // Two differently formatted messages go to the project log before refresh.
                    refraction.getLog().add(message);
                    message = String.format(strings[2], column, velocity);
                    refraction.getLog().add(message);
                    refraction.refresh();
                    History history = refraction.getHistoryManager()
                            .getHistory();
                    // A timed entry is written first, then the column name joined to the velocity.
                    history.addWithTime(strings[6]);
                    history.add(column + strings[1] + Double.toString(velocity));
                }
            }

            if (event.getSource() == closeButton) {
                // Closing only disposes; row actions already applied stay applied.
                this.dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    // Encoded string table of this class

    private static final String[] strings = description();

    /**
     * Decodes the string table: a first block with key 11, then a second block with key 20.
     */
    private static String[] description() {
        // Eleven slots, one for each decoded entry across both blocks.
        String[] strings = new String[11];
        int stringsIndex = 0;
        String currentString = "";
        int currentStringLength = currentString.length();
        // The first entry takes 12 characters; later lengths are read from the character after
        // each entry.
        char keyChar = (char) 12;
        int stringIndex = -1;
        int xorKey = 11;
        int phase = -1;
        while (true) {
            stringIndex++;
            char[] currentStringChars = currentString.substring(stringIndex, stringIndex
                    + keyChar).toCharArray();
            int stringLength = currentStringChars.length;
            for (int currentCharIndex = 0; currentCharIndex < stringLength; currentCharIndex++) {
                char currentChar = currentStringChars[currentCharIndex];
                int currentCharExtendedValue;
                // Each character is XORed with one of seven values, chosen by its position modulo
                // 7, combined with the block key.
                switch (currentCharIndex % 7) {
                    case 0: {
                        currentCharExtendedValue = 104;
                        break;
                    }
                    case 1: {
                        currentCharExtendedValue = 100;
                        break;
                    }
                    case 2: {
                        currentCharExtendedValue = 89;
                        break;
                    }
                    case 3: {
                        currentCharExtendedValue = 14;
                        break;
                    }
                    case 4: {
                        currentCharExtendedValue = 43;
                        break;
                    }
                    case 5: {
                        currentCharExtendedValue = 101;
                        break;
                    }
                    default: {
                        currentCharExtendedValue = 36;
                    }
                }
                // The block key is 11 in the first block and 20 in the second.
                currentCharExtendedValue ^= xorKey;
                currentStringChars[currentCharIndex] = (char) (currentChar ^ currentCharExtendedValue);
            }
            String decryptedMessage = new String(currentStringChars).intern();
            strings[stringsIndex++] = decryptedMessage;
            // This moves past the entry, so the next character gives the following entry's length.
            stringIndex += keyChar;
            if (stringIndex < currentStringLength) {
                keyChar = currentString.charAt(stringIndex);
            } else if (phase == 0) {
                return strings;
            } else {
                // After the first block, decoding restarts on the second block with length 7 and
                // key 20; the second block's end returns the table.
                currentString = "";
                currentStringLength = currentString.length();
                keyChar = (char) 7;
                stringIndex = -1;
                xorKey = 20;
                phase = 0;
            }
        }
    }
}
