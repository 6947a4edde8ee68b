/*
 * Shows an application-modal dialog around a RefractionPanel2 table with a row of buttons, and
 * routes each click through actionPerformed to that panel. Apply broadcasts MoveoutTrendModified
 * and closes the dialog; save and export write to a chosen file; reset and cancel act on the panel
 * or the dialog; copy puts a screenshot of the dialog's screen area on the system clipboard. The
 * constructor builds the layout, calls the customize hook, then shows the dialog. Captions, layout
 * constraints and the title all come from the static labels array, and exceptions go to
 * ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Container;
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

public class ResizableExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner {
    protected RefractionProject refraction;
    protected RefractionPanel2 tablePanel;
    protected JLabel label = new JLabel("", SwingConstants.CENTER);
    /**
     * Caption indexes assume the static initializer has filled all 11 entries of labels; class
     * initialization completes before any instance field initializer runs, so the array is ready
     * here.
     */
    protected JButton applyButton = new JButton(labels[1]);
    protected JButton cancelButton = new JButton(labels[5]);
    protected JButton copyButton = new JButton(labels[10]);
    protected JButton resetButton = new JButton(labels[0]);
    protected JButton saveButton = new JButton(labels[3]);
    protected JButton exportButton = new JButton(labels[2]);

    /**
     * The wide flag picks both the RefractionPanel2 variant and the window width (1350 instead of
     * 1050); the height is 850 either way.
     */
    public ResizableExportDialog(boolean wide) {
        try {
            this.refraction = RefractionProject.getInstance();
            Container container = getContentPane();
            container.setLayout(new BorderLayout());
            this.tablePanel = new RefractionPanel2(wide);
            Tools_FontChanger.changeSizeOfFont(this.label, 2);
            LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            linearLayoutWidget.addComponent(this.applyButton, 0);
            linearLayoutWidget.addComponent(this.cancelButton, 0);
            // The label is the only component added with 10 rather than 0, so it is the one the
            // widget treats differently from the buttons.
            linearLayoutWidget.addComponent(this.label, 10);
            linearLayoutWidget.addComponent(this.exportButton, 0);
            linearLayoutWidget.addComponent(this.saveButton, 0);
            linearLayoutWidget.addComponent(this.resetButton, 0);
            linearLayoutWidget.addComponent(this.copyButton, 0);
            this.applyButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.copyButton.addActionListener(this);
            this.resetButton.addActionListener(this);
            this.saveButton.addActionListener(this);
            this.exportButton.addActionListener(this);
            // The BorderLayout constraints for the table and the button row are taken from
            // labels[9] and labels[7].
            container.add(this.tablePanel, labels[9]);
            container.add(linearLayoutWidget, labels[7]);
            // Runs after every component is added but before size, modality and visibility are
            // set, so an override can still change the components.
            customize();
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window disposes the dialog
            // just as Cancel does.
            setDefaultCloseOperation(2);
            if (wide) {
                setSize(1350, 850);
            } else {
                setSize(1050, 850);
            }
            setTitle(labels[4]);
            setLocationRelativeTo(null);
            // Because the dialog is application-modal, setVisible(true) blocks until the dialog is
            // closed, so the following call runs only after that.
            setVisible(true);
            requestFocus();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    // Hook for subclasses, called while the dialog is being built.
    protected boolean customize() {
        return true;
    }

    public void handleGenericObjectListener(Object object, Object object2) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // Each branch compares the event source by identity with one button; the apply branch
            // does not return, but no later check can match the same source.
            if (actionEvent.getSource() == this.applyButton) {
                this.tablePanel.apply();
                Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
                dispose();
            }
            if (actionEvent.getSource() == this.saveButton) {
                String string = Tools_Chooser.getSaveFileName(labels[6]);
                // A returned name shorter than three characters, such as "ab", is treated as no
                // choice and nothing is saved.
                if (string.length() < 3) {
                    return;
                }
                this.tablePanel.saveToFile(string);
                return;
            }
            if (actionEvent.getSource() == this.exportButton) {
                String string = Tools_Chooser.getSaveFileName(labels[8]);
                // Same three-character cut-off as for saving; the export goes through the panel's
                // own exportToFile.
                if (string.length() < 3) {
                    return;
                }
                this.tablePanel.exportToFile(string);
                return;
            }
            if (actionEvent.getSource() == this.cancelButton) {
                dispose();
                return;
            }
            if (actionEvent.getSource() == this.copyButton) {
                copyScreenshot();
                return;
            }
            if (actionEvent.getSource() == this.resetButton) {
                reset();
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void copyScreenshot() {
        try {
            // For a top-level dialog the bounds are in screen coordinates, so the capture covers
            // the window frame plus whatever is drawn on screen over it at that moment.
            Rectangle rectangle = getBounds();
            Robot robot = new Robot();
            BufferedImage bufferedImage = robot.createScreenCapture(rectangle);
            ImageTransferable imageTransferable = new ImageTransferable(bufferedImage);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The dialog registers itself as clipboard owner; lostOwnership does nothing when
            // another program replaces the contents.
            clipboard.setContents(imageTransferable, this);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void reset() {
        try {
            this.tablePanel.reset();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable transferable) {
    }

    /**
     * Wraps one image so the clipboard can offer it under DataFlavor.imageFlavor and no other
     * flavor.
     */
    private class ImageTransferable implements Transferable {
        Image image;

        public ImageTransferable(Image image) {
            this.image = image;
        }

        @Override
        public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
            // A null image is refused even for imageFlavor, so callers get
            // UnsupportedFlavorException rather than null.
            if (dataFlavor.equals(DataFlavor.imageFlavor) && this.image != null) {
                return this.image;
            }
            throw new UnsupportedFlavorException(dataFlavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // A new one-element array is built on each call, so a caller that changes it cannot
            // affect later calls.
            DataFlavor[] dataFlavorArray = new DataFlavor[1];
            dataFlavorArray[0] = DataFlavor.imageFlavor;
            return dataFlavorArray;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
            DataFlavor[] dataFlavorArray = getTransferDataFlavors();
            for (int i = 0; i < dataFlavorArray.length; ++i) {
                if (!dataFlavor.equals(dataFlavorArray[i])) continue;
                return true;
            }
            return false;
        }
    }
    private static final String[] labels;

    // Decodes the dialog's text constants.
    static {
        // The array holds exactly 11 strings, indexes 0 to 10, which the field initializers and
        // handlers read.
        String[] stringArray = new String[11];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk length is fixed at 25; each later length is read from the character that
        // follows the previous chunk.
        int chunkLength = 25;
        int position = -1;
        int key = 36;
        boolean secondPart = false;
        while (true) {
            // Advancing before the substring skips the length character, so the chunk starts at
            // the following character.
            ++position;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles every 7 characters and is combined with key; for example k = 8
                // gives k % 7 = 1, mask 4, and 36 ^ 4 = 32, so that character is XORed with 32.
                switch (k % 7) {
                    case 0: {
                        mask = 37;
                        break;
                    }
                    case 1: {
                        mask = 4;
                        break;
                    }
                    case 2: {
                        mask = 92;
                        break;
                    }
                    case 3: {
                        mask = 101;
                        break;
                    }
                    case 4: {
                        mask = 101;
                        break;
                    }
                    case 5: {
                        mask = 10;
                        break;
                    }
                    default: {
                        mask = 85;
                    }
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            stringArray[count++] = new String(chars).intern();
            position += chunkLength;
            // While characters remain, the character at position sets the next chunk length and
            // the loop continues with the same data and key.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the second block of data runs out the loop stops; after the first, it restarts
            // on new data with chunk length 6 and key 106.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 6;
            position = -1;
            key = 106;
            secondPart = true;
        }
        labels = stringArray;
    }
}
