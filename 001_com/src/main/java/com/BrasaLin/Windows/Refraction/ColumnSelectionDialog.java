package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.OffsetSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnSelectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected JButton confirmButton = new JButton(STRINGS[11]);
    protected JButton cancelButton = new JButton(STRINGS[9]);
    protected JCheckBox optionCheckBox = new JCheckBox(STRINGS[0]);
    protected JCheckBox globalOptionCheckBox = new JCheckBox(STRINGS[12]);
    protected RefractionProjectListWidget columnPicker;
    protected boolean restricted = false;
    public OffsetSelector statusWidget;
    public boolean confirmed = false;
    public boolean optionChecked = false;
    public String selectedName = "";
    public ArrayList<String> selectedColumns = new ArrayList<>();
    private static final String[] STRINGS;

    // Decodes the string table used by this dialog.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        char chunkLength = '\u000f';
        int position = -1;
        outer: while (true) {
            int key = 107;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = source.length();
                                chunkLength = '\u001b';
                                position = -1;
                                break;
                        }
                        key = 80;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 91;
                            break;
                        case 1:
                            mask = 79;
                            break;
                        case 2:
                            mask = 68;
                            break;
                        case 3:
                            mask = 51;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 49;
                            break;
                        default:
                            mask = 56;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public ColumnSelectionDialog(boolean showOffsetSelector, boolean restricted) {
        try {
            this.getContentPane().setLayout(new BorderLayout());
            this.columnPicker = new RefractionProjectListWidget();
            this.restricted = restricted;
            LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonBar.addComponent(this.confirmButton, 0);
            buttonBar.addComponent(this.cancelButton, 0);
            if (!this.restricted) {
                buttonBar.addComponent(this.optionCheckBox, 0);
            }

            buttonBar.addComponent(this.globalOptionCheckBox, 0);
            this.globalOptionCheckBox.setSelected(false);
            this.confirmButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            buttonBar.addStretch(10);
            this.statusWidget = new OffsetSelector(LinearLayoutWidget.Direction.Horizontal, null, STRINGS[1], STRINGS[4]);
            if (showOffsetSelector) {
                buttonBar.addComponent(this.statusWidget, 0);
            }

            this.statusWidget.setValue(0);
            if (this.restricted) {
                JLabel warningLabel = new JLabel(STRINGS[14]);
                warningLabel.setForeground(Color.red);
                Font labelFont = warningLabel.getFont();
                warningLabel.setFont(new Font(STRINGS[5], 1, labelFont.getSize() + 3));
                this.getContentPane().add(warningLabel, STRINGS[15]);
                this.confirmButton.setText(STRINGS[13]);
            }

            this.getContentPane().add(this.columnPicker, STRINGS[6]);
            this.getContentPane().add(buttonBar, STRINGS[8]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(2);
            this.pack();
            this.setSize(1200, 500);
            if (this.restricted) {
                this.setTitle(STRINGS[2]);
            } else {
                this.setTitle(STRINGS[7]);
            }

            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.confirmButton) {
                if (!this.columnPicker.hasSelection()) {
                    JOptionPane.showMessageDialog(null, STRINGS[10], "", 0);
                    return;
                }

                if (this.restricted) {
                    this.selectedColumns = this.columnPicker.getSelectedNames();
                } else {
                    HashMap<String, String> settings = SharedApplicationData.singleton().w;
                    String name = this.columnPicker.getSelectedName();
                    settings.put(STRINGS[3], name);
                    this.selectedName = name;
                }

                this.confirmed = true;
                Pecos.B = this.globalOptionCheckBox.isSelected();
                this.optionChecked = this.optionCheckBox.isSelected();
                this.dispose();
            }

            if (event.getSource() != this.cancelButton) {
                return;
            }

            this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void handleGenericObjectListener(Object source, Object value) {
    }
}
