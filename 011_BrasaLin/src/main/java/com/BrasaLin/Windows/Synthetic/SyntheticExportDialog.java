package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotExporter;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Windows.Shared.PathSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Dialog that configures and starts a synthetic shot export.
 * 
 * Configures export parameters including:
 * - Near/mid/far offsets for shot gather traces
 * - Time window parameters (start and end times)
 * - Output file path
 * 
 * Validates input parameters and ensures reasonable values before export.
 */
public class SyntheticExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected JButton okButton, cancelButton;
    protected JTextField bValueField; // Near offset
    protected JTextField dValueField; // Far offset  
    protected JTextField eValueField; // Start of window
    protected JTextField fValueField; // End of window
    protected JTextField cValueField; // Middle offset
    protected JTextField filePathField; // Output file path
    protected PathSelector sharedState;
    protected JButton browseButton;
    protected Range_Double rangeLimits;

    private static final String[] labelTexts;

    /**
     * Constructor. Creates export dialog and configures fields.
     */
    public SyntheticExportDialog()
    {
        this.okButton = new JButton(labelTexts[14]);
        this.cancelButton = new JButton(labelTexts[17]);
        this.bValueField = new JTextField(labelTexts[3]);
        this.cValueField = new JTextField(labelTexts[20]);
        this.dValueField = new JTextField(labelTexts[12]);
        this.eValueField = new JTextField(labelTexts[9]);
        this.fValueField = new JTextField(labelTexts[1]);
        this.filePathField = new JTextField("");
        try
        {
            // Configure panel.
            getContentPane().setLayout(new BorderLayout());

            // Get the range limits.
            this.rangeLimits = GraphicsUtils.getRange(labelTexts[11], true, true);

            // Default the e value field contents.
            double minRangeValue = this.rangeLimits.rangeMin();

            // Create the range text.
            String minRangeString = Integer.toString((int)this.rangeLimits.rangeMin());
            String maxRangeString = Integer.toString((int)this.rangeLimits.rangeMax());
            String rangeText = minRangeString + labelTexts[19] + maxRangeString;

            // Create the panel showing all of the parameters.
            LinearLayoutWidget vcParaWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            JLabel paraLabel = vcParaWidget.createLabel(labelTexts[8], 0, 0);
            paraLabel.setForeground(Color.blue);

            // Create grid layout parameter panel.
            GridLayoutWidget paraPanel = vcParaWidget.createGridLayoutWidget(3, labelTexts[4], 0);
            int className = 0;

            // Configure the panel.
            paraPanel.addSimple(className++, new JLabel(labelTexts[21]), this.bValueField);
            paraPanel.addSimple(className++, new JLabel(labelTexts[18]), new JLabel(rangeText));
            paraPanel.addSimple(className++, new JLabel(labelTexts[5]), this.eValueField);
            paraPanel.addSimple(className++, new JLabel(labelTexts[10]), this.cValueField);
            paraPanel.addSimple(className++, new JLabel(labelTexts[16]), this.fValueField);
            paraPanel.addSimple(className++, new JLabel(labelTexts[22]), this.dValueField);

            // Default the text boxes.
            this.eValueField.setText(Double.toString(minRangeValue - 200));
            this.fValueField.setText(Double.toString(minRangeValue - 800));

            // Configure the side file path selector.
            LinearLayoutWidget filePathPanel = vcParaWidget.createHorizontal(3, labelTexts[0], 0);
            filePathPanel.addComponent(this.filePathField, 10);
            this.filePathField.setEnabled(false);

            // Provide a browse file button.
            this.browseButton = filePathPanel.createButton(labelTexts[13], this, 0);

            // Configure the panel containing the buttons.
            LinearLayoutWidget hbControlWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            hbControlWidget.addComponent(this.okButton, 0);
            hbControlWidget.addComponent(this.cancelButton, 0);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            // Add stretchable empty space.
            hbControlWidget.addStretch(10);

            // Layout the dialog.
            getContentPane().add(vcParaWidget, labelTexts[15]);
            getContentPane().add(hbControlWidget, labelTexts[2]);
            Tools_FontChanger.changeSizeOfFont(hbControlWidget, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(vcParaWidget, -2, null, true);

            // Configure the dialog.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(
                    WindowConstants.DISPOSE_ON_CLOSE);
            pack();

            // Show the dialog.
            setSize(400, getSize().height);
            setTitle(labelTexts[6]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs any tests to ensure the action can proceed.
     * @return true if it is ok to proceed.
     */
    protected boolean canProceed()
    {
        return true;
    }

    /**
     * Ignores generic object notifications.
     *
     * @param notifier the notifying object
     * @param message the message object
     */
    @Override
    public void handleGenericObjectListener(Object notifier, Object message)
    {

    }

    /**
     * Handles button click events.
     *
     * @param event The ActionEvent containing information about which
     * button was clicked.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Browse button pressed?
            if (event.getSource() == this.browseButton) {
                // Prompt the user for a save file location.
                String filePath = Tools_Chooser.getSaveFileName(labelTexts[7]);

                // Clicked Cancel?
                if (filePath == null) {
                    // Get out.
                    return;
                }

                // Set the field for display.
                this.filePathField.setText(filePath);

                // Get out.
                return;
            }

            // Okay button pressed?
            if (event.getSource() == this.okButton) {
                // Get the refraction context.
                RefractionContext vcContext = RefractionContext.getInstance();

                // Get the lower range limit.
                double minRange = this.rangeLimits.rangeMin();

                // Get the exporter ready.
                ShotExporter exporter = new ShotExporter();

                // Obtain the data from the fields.
                exporter.nearOffset = com.SoldeBex.Tools.Tools_Widget.extractDouble(this.bValueField, 3000, 300, 10000);
                exporter.midOffset = com.SoldeBex.Tools.Tools_Widget.extractDouble(this.cValueField, 6000, exporter.nearOffset + 300, exporter.nearOffset + 10000);
                exporter.farOffset = com.SoldeBex.Tools.Tools_Widget.extractDouble(this.dValueField, 8000, exporter.midOffset + 300, exporter.midOffset + 10000);
                exporter.windowStart = com.SoldeBex.Tools.Tools_Widget.extractDouble(this.eValueField, -2000, minRange - 2000, minRange - 100);
                exporter.windowEnd = com.SoldeBex.Tools.Tools_Widget.extractDouble(this.fValueField, -4000, exporter.windowStart - 2000, exporter.windowStart - 100);
                exporter.filePath = this.filePathField.getText();

                // No file chosen?
                if (exporter.filePath.isEmpty()) {
                    // Get out.
                    return;
                }

                // Kick off the action.
                vcContext.execute(exporter);

                // Dismiss the dialog.
                dispose();
            }

            // Cancel button pressed?
            if (event.getSource() == this.cancelButton) {
                // Close this dialog.
                dispose();

                // Get out.
                return;
            }
        } catch (Exception ex) {
            // Show the error.
            ExceptionMonitor.add(ex);
        }
    }

    static {
        String[] texts = new String[23];
        int count = 0;
        // Two packed literals, each a run of length-prefixed chunks.
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u0010';
        int seed = 45;
        int pos = -1;
        boolean secondPart = false;

        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 57;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ mask));
            }

            texts[count++] = new String(chars).intern();

            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }

            if (secondPart) {
                break;
            }

            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0013';
            pos = -1;
            seed = 74;
            secondPart = true;
        }

        labelTexts = texts;
    }
}
