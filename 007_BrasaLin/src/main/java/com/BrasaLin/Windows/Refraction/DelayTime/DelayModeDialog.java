package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayMode;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DelayModeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected RefractionProject session;
    protected RadioButtonWidget choiceWidget;
    protected JButton okButton = new JButton(string(5));
    protected JButton cancelButton = new JButton(string(4));

    public boolean confirmed = false;

    public DelayModeDialog() {
        try {
            session = RefractionProject.getInstance();

            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget topLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null); // vertical layout manager
            choiceWidget = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical, string(0),
                    DelayMode.UpholeMode.values()[0].Description,
                    DelayMode.UpholeMode.values()[1].Description,
                    DelayMode.UpholeMode.values()[2].Description
            );
            topLayout.addComponent(choiceWidget, 0); // frame

            LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null); // horizontal layout manager
            bottomLayout.addComponent(okButton, 0); // button
            bottomLayout.addComponent(cancelButton, 0); // button
            bottomLayout.addStretch(10); // stretch

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            this.getContentPane().add(topLayout, string(2));
            this.getContentPane().add(bottomLayout, string(1));

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(string(3));
            this.setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void open() {
        try {
            confirmed = false;
            try {
                DelayMode.UpholeMode uholeMode = session.getUpholeMode();
                int choiceIndex = DelayMode.toIndex(uholeMode);
                choiceWidget.selectIndex(choiceIndex);
            } catch (Exception e) {}
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object message) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == okButton) {
                int choiceIndex = choiceWidget.getSelectedIndex();
                DelayMode.UpholeMode uholeMode = DelayMode.fromIndex(choiceIndex);
                session.setUpholeMode(uholeMode);
                confirmed = true;
                this.dispose();
            }
            if (e.getSource() == cancelButton) this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static String string(int index) {
        return strings[index];
    }

    private static final String[] strings;

    // decodes the dialog's text
    static {
        String[] array = new String[6];
        int index = 0;
        String temp = "";
        int strLength = "".length();
        char slice = '\u0018';
        int stringIndex = -1;
    out:
        while (true) {
            int cycle = 93;
            stringIndex++;
            String part = temp.substring(stringIndex, stringIndex + slice);
            int mode = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 40;
                            break;
                        case 1:
                            key = 64;
                            break;
                        case 2:
                            key = 124;
                            break;
                        case 3:
                            key = 31;
                            break;
                        case 4:
                            key = 94;
                            break;
                        case 5:
                            key = 107;
                            break;
                        default:
                            key = 58;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (cycle ^ key));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        array[index++] = value;
                        if ((stringIndex += slice) < strLength) {
                            slice = temp.charAt(stringIndex);
                            break;
                        }
                        strings = array;
                        break out;
                    default:
                        array[index++] = value;
                        if ((stringIndex += slice) < strLength) {
                            slice = temp.charAt(stringIndex);
                            continue out;
                        }
                        temp = "";
                        strLength = "".length();
                        slice = '\u0006';
                        stringIndex = -1;
                        break;
                }
                cycle = 111;
                stringIndex++;
                part = temp.substring(stringIndex, stringIndex + slice);
                mode = 0;
            }
        }
    }
}
