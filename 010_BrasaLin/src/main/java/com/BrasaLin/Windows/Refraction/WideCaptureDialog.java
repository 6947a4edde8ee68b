package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WideCaptureDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner {
    protected RefractionModel owner;

    protected RefractionView mainPanel;
    protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);

    protected JButton confirmButton;
    protected JButton cancelButton;
    protected JButton copyButton;
    protected JButton resetButton;
    protected JButton loadButton;
    protected JButton saveButton;

    public WideCaptureDialog(boolean wide) {
        int flag = ControlFlags.Counter.getMode();
        confirmButton = new JButton(labels[6]);
        cancelButton = new JButton(labels[2]);
        copyButton = new JButton(labels[1]);
        resetButton = new JButton(labels[7]);
        loadButton = new JButton(labels[8]);
        saveButton = new JButton(labels[10]);
        try {
            owner = RefractionModel.getInstance();
            getContentPane().setLayout(new BorderLayout());
            mainPanel = new RefractionView(wide);
            Tools_FontChanger.changeSizeOfFont(statusLabel, 2);
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            layout.addComponent(confirmButton, 0);
            layout.addComponent(cancelButton, 0);
            layout.addComponent(statusLabel, 10);
            layout.addComponent(saveButton, 0);
            layout.addComponent(loadButton, 0);
            layout.addComponent(resetButton, 0);
            layout.addComponent(copyButton, 0);
            confirmButton.addActionListener(this);
            cancelButton.addActionListener(this);
            copyButton.addActionListener(this);
            resetButton.addActionListener(this);
            loadButton.addActionListener(this);
            saveButton.addActionListener(this);
            getContentPane().add(mainPanel, labels[5]);
            getContentPane().add(layout, labels[9]);
            isAvailable();
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            if (wide) {
                setSize(1350, 850);
                if (flag != 0) {
                    setSize(1050, 850);
                }
            } else {
                setSize(1050, 850);
            }
            setTitle(labels[0]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception w) {
            ExceptionMonitor.add(w);
        }
    }

    protected boolean isAvailable() {
        return true;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object object) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == confirmButton) {
                mainPanel.refreshModel();
                Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
                dispose();
            } else if (e.getSource() == loadButton) {
                String selected = Tools_Chooser.getSaveFileName(labels[3]);
                if (selected.length() < 3) {
                    return;
                }
                mainPanel.loadData(selected);
            } else if (e.getSource() == saveButton) {
                String selected = Tools_Chooser.getSaveFileName(labels[4]);
                if (selected.length() < 3) {
                    return;
                }
                mainPanel.loadGeometry(selected);
            } else if (e.getSource() == cancelButton) {
                dispose();
            } else if (e.getSource() == copyButton) {
                copyScreenToClipboard();
            } else if (e.getSource() == resetButton) {
                resetContent();
            }
        } catch (Exception w) {
            ExceptionMonitor.add(w);
        }
    }

    protected void copyScreenToClipboard() {
        try {
            Rectangle bounds = getBounds();
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(bounds);
            ImageTransferable imageTransferable = new ImageTransferable(image);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            clipboard.setContents(imageTransferable, this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void resetContent() {
        try {
            mainPanel.ensureModel();
        } catch (Exception w) {
            ExceptionMonitor.add(w);
        }
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    private class ImageTransferable implements Transferable {
        Image image;

        public ImageTransferable(Image image) {
            this.image = image;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
                return image;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            int flag = ControlFlags.Counter.getValue();
            DataFlavor[] flavors = getTransferDataFlavors();
            boolean retValue = false;
            for (int i = 0; i < flavors.length; i++) {
                retValue = flavor.equals(flavors[i]);
                if (flag == 0) {
                    break;
                }
                if (retValue) {
                    return true;
                }
            }
            int intValue = RefractionModel.readFlag();
            if (intValue != 0) {
                flag++;
                ControlFlags.Counter.setValue(flag);
            }
            return retValue;
        }
    }

    private static final String[] labels;
    static {
        String[] result = new String[11];
        int count = 0;
        String data = "";
        int end = data.length();
        char size = '\u0014';
        int pos = -1;
        int key = 32;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + size).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            result[count++] = new String(chars).intern();
            pos += size;
            if (pos < end) {
                size = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            end = data.length();
            size = '\u0005';
            pos = -1;
            key = 71;
            secondPart = true;
        }
        labels = result;
    }
}
