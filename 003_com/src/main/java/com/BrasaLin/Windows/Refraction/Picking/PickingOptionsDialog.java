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

public class PickingOptionsDialog extends JDialog implements ActionListener {
    protected JButton okButton = new JButton(strings[2]);
    public JCheckBox firstCheckBox = new JCheckBox(strings[10]);
    public JCheckBox secondCheckBox = new JCheckBox(strings[0]);
    public JCheckBox thirdCheckBox = new JCheckBox(strings[6]);
    public JRadioButton firstRadio = new JRadioButton(strings[9]);
    public JRadioButton secondRadio = new JRadioButton(strings[1]);
    protected ButtonGroup radioGroup = new ButtonGroup();
    public boolean confirmed = false; // Set when the confirm button closed the dialog.


    //--------------------------
    public PickingOptionsDialog(boolean withRadios) {
        try {
            getContentPane().setLayout(new BorderLayout());

            if (withRadios) {
                // Create radio buttons.
                LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
                layout.addComponent(firstRadio, 0);
                layout.addComponent(secondRadio, 0);
                layout.addComponent(new JLabel(" "), 0);

                radioGroup.add(firstRadio);
                radioGroup.add(secondRadio);
                firstRadio.setSelected(true);

                // Replace the checkboxes with their alternative labels.
                firstCheckBox = new JCheckBox(strings[11]);
                secondCheckBox = new JCheckBox(strings[8]);
                thirdCheckBox = new JCheckBox(strings[3]);

                getContentPane().add(layout, strings[5]);
            }

            // Checkboxes.
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            layout.addComponent(firstCheckBox, 0);

            layout.addComponent(secondCheckBox, 0);
            layout.addComponent(thirdCheckBox, 0);

            // Confirm button.
            LinearLayoutWidget layout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okButton = layout2.createButton(strings[4], this, 0);
            layout2.addStretch(10);

            getContentPane().add(layout, strings[7]);
            getContentPane().add(layout2, strings[12]);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            pack();
            setTitle(strings[13]);
            setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------
    public void showDialog() {
        try {
            confirmed = false;
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------
    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            if (ev.getSource() == okButton) {
                // The selections are read from the dialog's public fields.
                confirmed = true;
                this.dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    
    // Encoded string constants.
    private final static String[] strings;

    static {
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '%';
        int pos = -1;
        outer: while (true) {
            int key = 36;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0005';
                                pos = -1;
                                break;
                        }
                        key = 38;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 38;
                            break;
                        case 1:
                            mask = 92;
                            break;
                        case 2:
                            mask = 105;
                            break;
                        case 3:
                            mask = 97;
                            break;
                        case 4:
                            mask = 27;
                            break;
                        case 5:
                            mask = 49;
                            break;
                        default:
                            mask = 43;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
