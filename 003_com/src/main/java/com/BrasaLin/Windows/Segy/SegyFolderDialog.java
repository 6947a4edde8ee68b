package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class SegyFolderDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected JButton okButton, cancelButton;
    protected FileChooser pathWidget;
    public String selectedPath;
    public boolean confirmed;

    public SegyFolderDialog() {

        this.okButton = new JButton(strings[0]);
        this.cancelButton = new JButton(strings[1]);

        confirmed = false;

        try {

            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);


            //Path widget
            pathWidget = new FileChooser(false, 3, strings[5], this);
            pathWidget.required = true;
            layout.addComponent(pathWidget, 0);


            LinearLayoutWidget hw_bottomButtons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            hw_bottomButtons.addComponent(okButton, 0);
            hw_bottomButtons.addComponent(cancelButton, 0);
            hw_bottomButtons.addStretch(10);

            this.getContentPane().add(layout, strings[2]);
            this.getContentPane().add(hw_bottomButtons, strings[4]);


            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setSize(new Dimension(300, 200));
            this.setTitle(strings[3]);
            this.setLocationRelativeTo(null);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void showDialog() {
        try {
            confirmed = false;
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    public void handleGenericObjectListener(Object objectSegy, Object eventObject) {
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            //Synchronous ActionEvents
            if (e.getSource() == this.okButton) {
                if (pathWidget.getPath() == null) {
                    confirmed = false;
                    return;
                }
                selectedPath = pathWidget.getPath();
                confirmed = true;
                this.dispose();
                return;
            }


            if (e.getSource() == this.cancelButton) {

                this.dispose();
                return;
            }

        } catch (Exception ee) {
            ExceptionMonitor.add(ee);
        }
    }

    private static final String[] strings;

    // Decodes the dialog's texts from two encoded blocks of length-prefixed chunks
    static {
        String data = "";
        int dataLength = data.length();
        String[] decoded = new String[6];
        int count = 0;
        char chunkLength = '\u0004';
        int key = 67;
        int position = -1;
        boolean lastBlock = false;

        while (true) {
            ++position;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) break;

            data = "";
            dataLength = ""
                .length();
            chunkLength = '\u0005';
            key = 108;
            position = -1;
            lastBlock = true;
        }

        strings = decoded;
    }

}
