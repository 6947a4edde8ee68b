/*
 * Builds an application-modal dialog that collects three velocities, two depths and an output file
 * name, then passes them to the project's export. The constructor loads a depth range, fills the
 * depth fields with values below its minimum, lays out the widgets and shows itself. Because the
 * dialog is modal, the constructor does not return until the dialog is disposed. All user input
 * then arrives through actionPerformed, which handles the browse, export and cancel buttons.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ExportSettings;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Shows the export dialog.
 */
public class SyntheticExportDialog extends JDialog  implements ActionListener, GenericObjectListener.Listener {

    protected JButton exportButton;
    protected JButton cancelButton;
    protected JTextField velocity1Field;
    protected JTextField velocity2Field;
    protected JTextField velocity3Field;
    protected JTextField depth1Field;
    protected JTextField depth2Field;
    protected JTextField fileNameField;
    protected FileSelectWidget sharedWidget;
    protected JButton browseButton;
    /**
     * Loaded once in the constructor; the export handler reads its minimum again to set the bounds
     * for depth1.
     */
    protected Range_Double rangeField;

    public SyntheticExportDialog() {
         exportButton = new JButton(labels[20]);
         cancelButton = new JButton(labels[14]);
         velocity1Field = new JTextField(labels[5]);
         velocity2Field = new JTextField(labels[6]);
         velocity3Field = new JTextField(labels[11]);
         // The initial text of both depth fields is replaced further down, once the range minimum
         // is known.
         depth1Field = new JTextField(labels[13]);
         depth2Field = new JTextField(labels[15]);
         fileNameField = new JTextField("");

        try {
            getContentPane().setLayout(new BorderLayout());

            rangeField = DataRangeLoader.loadRange(labels[7], true, true);
            double depth = rangeField.rangeMin();
            // The casts truncate toward zero, so a range of 512.7 to 900.2 is shown as "512", then
            // labels[9], then "900".
            String depthRange = Integer.toString((int) rangeField.rangeMin()) + labels[9] + Integer.toString((int) rangeField.rangeMax());

            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            JLabel label = layout.createLabel(labels[12], 0, 0);
            label.setForeground(Color.blue);

            GridLayoutWidget detailLayout = layout.createGridLayoutWidget(3, labels[2], 0);
            int row = 0;

            detailLayout.addSimple(row++, new JLabel(labels[1]), velocity1Field);
            detailLayout.addSimple(row++, new JLabel(labels[0]), new JLabel(depthRange));
            detailLayout.addSimple(row++, new JLabel(labels[21]), depth1Field);

            detailLayout.addSimple(row++, new JLabel(labels[16]), velocity2Field);
            detailLayout.addSimple(row++, new JLabel(labels[3]), depth2Field);
            detailLayout.addSimple(row++, new JLabel(labels[4]), velocity3Field);

            // The defaults sit below the range minimum: a minimum of 1000 gives "800.0" for depth1
            // and "200.0" for depth2.
            depth1Field.setText(Double.toString(depth - 200));
            depth2Field.setText(Double.toString(depth - 800));

            LinearLayoutWidget linearLayout = layout.createHorizontal(3, labels[18], 0);
            linearLayout.addComponent(fileNameField, 10);
            // The field is read-only, so the file name can only come from the browse button's
            // chooser.
            fileNameField.setEnabled(false);
            browseButton = linearLayout.createButton(labels[17], this, 0);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(exportButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            exportButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addStretch(10);

            getContentPane().add(layout, labels[19]);
            getContentPane().add(buttonLayout, labels[22]);

            Tools_FontChanger.changeSizeOfFont(buttonLayout, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Keeps the height that pack computed but fixes the width at 400.
            setSize(400, getSize().height);
            setTitle(labels[10]);
            setLocationRelativeTo(null);
            // For a modal dialog this call blocks until the dialog is disposed, so the statements
            // after it run only once it has closed.
            setVisible(true);
            requestFocus();
        } catch(Exception e) {
            // Any failure while building the dialog is reported here instead of being thrown to
            // the caller.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Always true here; being protected, it can be overridden in a subclass.
     */
    protected boolean isAccepted() {
        return true;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object newData) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == browseButton) {
                // A null result, which is what the chooser returns when cancelled, leaves the
                // current file name unchanged.
                String fileName = Tools_Chooser.getSaveFileName(labels[8]);

                if (fileName == null)
                    return;

                fileNameField.setText(fileName);
                return;
            }

            if (actionEvent.getSource() == exportButton) {
                RefractionProject project = RefractionProject.getInstance();

                double minDepth = rangeField.rangeMin();
                ExportSettings settings = new ExportSettings();

                // Read the input fields within their allowed ranges.
                settings.velocity1 = Tools_Widget.extractDouble(velocity1Field, 3000, 300, 10000);
                // The bounds for each later velocity come from the value just read: with velocity1
                // = 3000 they are 3300 and 13000, and with velocity2 = 6000 the bounds for
                // velocity3 are 6300 and 16000.
                settings.velocity2 = Tools_Widget.extractDouble(velocity2Field, 6000, settings.velocity1 + 300, settings.velocity1 + 10000);
                settings.velocity3 = Tools_Widget.extractDouble(velocity3Field, 8000, settings.velocity2 + 300, settings.velocity2 + 10000);
                // The depth bounds are measured downward from the range minimum: a minimum of 1000
                // gives -1000 to 900 for depth1, and a depth1 of 800 gives -1200 to 700 for
                // depth2.
                settings.depth1 = Tools_Widget.extractDouble(depth1Field, -2000, minDepth - 2000, minDepth - 100);
                settings.depth2 = Tools_Widget.extractDouble(depth2Field, -4000, settings.depth1 - 2000, settings.depth1 - 100);
                settings.fileName = fileNameField.getText();

                // With no file chosen, export is skipped and the dialog stays open.
                if (settings.fileName.isEmpty())
                    return;

                project.export(settings);
                // The dialog closes only after export returns; if export throws, the catch below
                // reports the error and the dialog stays open.
                dispose();
            }

            if (actionEvent.getSource() == cancelButton) {
                dispose();
                return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The array has one entry for each index 0 to 22 used above, and it is filled once, when the
     * class loads.
     */
    private static final String[] labels = new String[23];
    // The labels are stored in two parts of length-prefixed, XOR-masked blocks.
    static {
        String encrypted = "";
        int encryptionSize = encrypted.length(), blockSize = 23, offset = -1;
        char encoded[] = null;
        int booleanKey = 0, intKey = 0;
        int decryptionCode = 111, decryptedIndex = 0;
        boolean secondPart = false;

        while (true) {
            // Pre-incrementing offset steps past the length character, so the first block starts
            // at 0 and each later block starts right after its length prefix.
            encoded = encrypted.substring(++offset, offset + blockSize).toCharArray();
            booleanKey = encoded.length;
            
            for (intKey = 0; intKey < booleanKey; intKey++) {
                // Each character is XORed with decryptionCode combined with one of seven
                // constants, chosen by the character's position in the block modulo 7.
                encoded[intKey] = (char) (encoded[intKey] ^ (decryptionCode ^ (intKey % 7 == 0 ? 0x7f : intKey % 7 == 1 ? 0x13 : intKey % 7 == 2 ? 0x5a : intKey % 7 == 3 ? 0x2c : intKey % 7 == 4 ? 0x3b : intKey % 7 == 5 ? 0x29 : 0x3a )));
            }

            labels[decryptedIndex++] = new String(encoded).intern();

            // offset now points at the next block's length character, which becomes the new block
            // size.
            if ((offset += blockSize) < encryptionSize) {
                blockSize = encrypted.charAt(offset);
                continue;
            }

            // This is reached the second time only after the second part runs out, which ends the
            // loop; the first time, it switches to the second part's data, starting size and code.
            if (secondPart)
                break;

            encrypted = "";
            encryptionSize = encrypted.length();
            blockSize = 25;
            offset = -1;
            decryptionCode = 123;
            secondPart = true;
        }
    } 
}
