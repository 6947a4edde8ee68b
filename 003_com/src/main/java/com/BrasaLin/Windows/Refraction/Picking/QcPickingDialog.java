package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class QcPickingDialog extends JDialog implements ActionListener {
    protected JButton confirmButton = new JButton(strings[16]);
    protected JButton cancelButton = new JButton(strings[9]);
    protected JTextField valueField = new JTextField(strings[6]);
    protected JTextField limitField = new JTextField("");
    protected JCheckBox limitCheckBox = new JCheckBox(strings[21]);
    protected JCheckBox extraCheckBox = new JCheckBox(strings[8]);
    protected JTextField extraField = new JTextField(strings[11]);
    public boolean confirmed = false; // Set when the confirm button closed the dialog.

    //--------------------------
    public QcPickingDialog() {
        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget lo = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            lo.createLabel(strings[ 4], 0, 0);

            GridLayoutWidget group = lo.createGridLayoutWidget(3, strings[18], 0);
            group.addSimple(0, new JLabel(strings[5]), valueField);
            group.addSimple(1, new JLabel(""), limitCheckBox);
            group.addSimple(2, new JLabel(strings[3]), limitField);

            limitCheckBox.setSelected(false);
            limitCheckBox.addActionListener(this);
            limitField.setEnabled(limitCheckBox.isSelected());

            // Extra
            group = lo.createGridLayoutWidget(3, strings[19], 0);
            group.addSimple(0, new JLabel(""), extraCheckBox);
            group.addSimple(1, new JLabel(strings[0]), extraField);

            extraCheckBox.addActionListener(this);
            extraField.setEnabled(extraCheckBox.isSelected());

            // Confirm and cancel buttons.
            lo.addStretch(10);
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            cancelButton = layout.createButton(strings[7], this, 0);
            confirmButton = layout.createButton(strings[10], this, 0);
            layout.addStretch(10);

            getContentPane().add(lo, strings[1]);
            getContentPane().add(layout, strings[20]);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 100, getSize().height);
            setTitle(strings[2]);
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
    protected boolean canClose() {
        return true;
    }

    //--------------------------
    public void submit() {
        try {
            double dbmx = Tools_Widget.extractDouble(valueField, 100.0, 20.0, 1000.0);
            double ddx = Tools_Widget.extractDouble(limitField, 5.0, 1.0, 50.0);

            QcAction action = new QcAction();
            action.extraEnabled = extraCheckBox.isSelected();
            action.extraValue = Tools_Widget.extractDouble(extraField, 150.0, 50.0, 2000.0);

            action.parameters.double_put(strings[15], dbmx);
            action.parameters.double_put(strings[13], ddx);
            action.parameters.bool_put(strings[14], limitCheckBox.isSelected());

            RefractionContext.getInstance().execute(action);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------
    @Override
    public void actionPerformed(ActionEvent ev) {
        final boolean DEBUG_ON = PickingDebug.isEnabled();
        try {
            limitField.setEnabled(limitCheckBox.isSelected());
            extraField.setEnabled(extraCheckBox.isSelected());

            if (ev.getSource() == limitCheckBox) {
                if (limitCheckBox.isSelected()) {
                    confirmButton.setText(strings[12]);
                    if (DEBUG_ON) {
                        // With the flag set the confirm text is always reset.
                        confirmButton.setText(strings[17]);
                    }
                } else {
                    confirmButton.setText(strings[17]);
                }
            }

            if (ev.getSource() == confirmButton) {
                 confirmed = true;
                 this.dispose();
            }

            if (ev.getSource() == cancelButton) {
                 this.dispose();
           }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    
    // Encoded string constants.
    private final static String[] strings;

    static {
        String[] decoded = new String[22];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0016';
        int pos = -1;
        outer: while (true) {
            int key = 16;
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
                        key = 126;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 39;
                            break;
                        case 1:
                            mask = 68;
                            break;
                        case 2:
                            mask = 120;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 40;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 94;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
