package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton browseButton;
    protected JLabel bufferSizeLabel;
    protected JLabel queueSizeLabel;
    protected JLabel pageSizeLabel;
    protected JLabel minWidthLabel;
    protected JLabel maxWidthLabel;
    protected JLabel minHeightLabel;
    protected JLabel maxHeightLabel;
    protected JLabel minAreaLabel;
    protected JLabel maxAreaLabel;
    protected JLabel depthLabel;
    protected JLabel spacingLabel;
    protected JLabel marginLabel;
    protected JLabel widthLimitLabel;
    protected JLabel heightLimitLabel;
    protected JLabel scaleLimitLabel;
    protected JLabel lengthLimitLabel;
    protected JLabel spacerLabel;
    protected JTextField bufferSizeField;
    protected JTextField queueSizeField;
    protected JTextField pageSizeField;
    protected JTextField minWidthField;
    protected JTextField maxWidthField;
    protected JTextField minHeightField;
    protected JTextField maxHeightField;
    protected JTextField minAreaField;
    protected JTextField maxAreaField;
    protected JTextField depthField;
    protected JTextField spacingField;
    protected JTextField marginField;
    protected JTextField widthLimitField;
    protected JTextField heightLimitField;
    protected JTextField scaleLimitField;
    protected JTextField lengthLimitField;
    protected JTextField ratioField;
    protected JLabel statusLabel;
    protected String directory;
    protected ParameterTree settings;
    public boolean accepted;
    private static final String[] stringTable;
    
    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[58];
        int index = 0;
        String data = "";
        int length = data.length();
        char segmentLength = '\u0014';
        int position = -1;
        int key = 66;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += segmentLength) < length) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            data = "";
            length = data.length();
            segmentLength = '\u0004';
            position = -1;
            key = 56;
            secondPass = true;
        }
        stringTable = decoded;
    }
    
    public SettingsDialog() {
        this.okButton = new JButton(SettingsDialog.stringTable[56]);
        this.cancelButton = new JButton(SettingsDialog.stringTable[25]);
        this.browseButton = new JButton(SettingsDialog.stringTable[50]);
        this.bufferSizeLabel = new JLabel(SettingsDialog.stringTable[8]);
        this.queueSizeLabel = new JLabel(SettingsDialog.stringTable[55]);
        this.pageSizeLabel = new JLabel(SettingsDialog.stringTable[37]);
        this.minWidthLabel = new JLabel(SettingsDialog.stringTable[27]);
        this.maxWidthLabel = new JLabel(SettingsDialog.stringTable[41]);
        this.minHeightLabel = new JLabel(SettingsDialog.stringTable[44]);
        this.maxHeightLabel = new JLabel(SettingsDialog.stringTable[14]);
        this.minAreaLabel = new JLabel(SettingsDialog.stringTable[29]);
        this.maxAreaLabel = new JLabel(SettingsDialog.stringTable[38]);
        this.depthLabel = new JLabel(SettingsDialog.stringTable[20]);
        this.spacingLabel = new JLabel(SettingsDialog.stringTable[46]);
        this.marginLabel = new JLabel(SettingsDialog.stringTable[36]);
        this.widthLimitLabel = new JLabel(SettingsDialog.stringTable[52]);
        this.heightLimitLabel = new JLabel(SettingsDialog.stringTable[0]);
        this.scaleLimitLabel = new JLabel(SettingsDialog.stringTable[51]);
        this.lengthLimitLabel = new JLabel(SettingsDialog.stringTable[39]);
        this.spacerLabel = new JLabel(" ");
        this.bufferSizeField = new JTextField(Integer.toString(1000));
        this.queueSizeField = new JTextField(Integer.toString(2000));
        this.pageSizeField = new JTextField(Integer.toString(500));
        this.minWidthField = new JTextField(Double.toString(100.0));
        this.maxWidthField = new JTextField(Double.toString(800.0));
        this.minHeightField = new JTextField(Double.toString(100.0));
        this.maxHeightField = new JTextField(Double.toString(800.0));
        this.minAreaField = new JTextField(Double.toString(100000.0));
        this.maxAreaField = new JTextField(Double.toString(100000.0));
        this.depthField = new JTextField(Double.toString(300.0));
        this.spacingField = new JTextField(Double.toString(300.0));
        this.marginField = new JTextField(Double.toString(300.0));
        this.widthLimitField = new JTextField(Double.toString(3000.0));
        this.heightLimitField = new JTextField(Double.toString(5000.0));
        this.scaleLimitField = new JTextField(Double.toString(7000.0));
        this.lengthLimitField = new JTextField(Double.toString(9000.0));
        this.ratioField = new JTextField(Double.toString(2000.0));
        this.statusLabel = new JLabel("");
        this.directory = "";
        this.settings = new ParameterTree();
        this.accepted = false;
        try {
            this.getContentPane().setLayout(new BorderLayout());
            final LinearLayoutWidget headerPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            headerPanel.addComponent(this.statusLabel, 30);
            this.statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            this.statusLabel.setText(this.directory);
            this.browseButton = headerPanel.createButton(SettingsDialog.stringTable[30], this, 0);
            this.settings.int_get(this.bufferSizeField, SettingsDialog.stringTable[19], 1000);
            this.settings.int_get(this.queueSizeField, SettingsDialog.stringTable[3], 2000);
            this.settings.int_get(this.pageSizeField, SettingsDialog.stringTable[22], 500);
            this.settings.double_get(this.minWidthField, SettingsDialog.stringTable[53], 100.0);
            this.settings.double_get(this.maxWidthField, SettingsDialog.stringTable[47], 800.0);
            this.settings.double_get(this.minHeightField, SettingsDialog.stringTable[57], 100.0);
            this.settings.double_get(this.maxHeightField, SettingsDialog.stringTable[4], 800.0);
            this.settings.double_get(this.minAreaField, SettingsDialog.stringTable[54], 100000.0);
            this.settings.double_get(this.maxAreaField, SettingsDialog.stringTable[48], 100000.0);
            this.settings.double_get(this.depthField, SettingsDialog.stringTable[11], 300.0);
            this.settings.double_get(this.spacingField, SettingsDialog.stringTable[32], 300.0);
            this.settings.double_get(this.marginField, SettingsDialog.stringTable[23], 300.0);
            this.settings.double_get(this.widthLimitField, SettingsDialog.stringTable[2], 3000.0);
            this.settings.double_get(this.heightLimitField, SettingsDialog.stringTable[40], 5000.0);
            this.settings.double_get(this.scaleLimitField, SettingsDialog.stringTable[42], 7000.0);
            this.settings.double_get(this.lengthLimitField, SettingsDialog.stringTable[45], 9000.0);
            final GridLayoutWidget fieldGrid = new GridLayoutWidget(3, null);
            int row = 0;
            fieldGrid.addSimple(row++, this.bufferSizeLabel, this.bufferSizeField);
            fieldGrid.addSimple(row++, this.queueSizeLabel, this.queueSizeField);
            fieldGrid.addSimple(row++, this.pageSizeLabel, this.pageSizeField);
            fieldGrid.addSimple(row++, this.minWidthLabel, this.minWidthField);
            fieldGrid.addSimple(row++, this.maxWidthLabel, this.maxWidthField);
            fieldGrid.addSimple(row++, this.minHeightLabel, this.minHeightField);
            fieldGrid.addSimple(row++, this.maxHeightLabel, this.maxHeightField);
            fieldGrid.addSimple(row++, this.spacerLabel, this.spacerLabel);
            fieldGrid.addSimple(row++, this.minAreaLabel, this.minAreaField);
            fieldGrid.addSimple(row++, this.maxAreaLabel, this.maxAreaField);
            fieldGrid.addSimple(row++, this.spacerLabel, this.spacerLabel);
            fieldGrid.addSimple(row++, this.depthLabel, this.depthField);
            fieldGrid.addSimple(row++, this.spacingLabel, this.spacingField);
            fieldGrid.addSimple(row++, this.marginLabel, this.marginField);
            fieldGrid.addSimple(row++, this.spacerLabel, this.spacerLabel);
            fieldGrid.addSimple(row++, this.widthLimitLabel, this.widthLimitField);
            fieldGrid.addSimple(row++, this.heightLimitLabel, this.heightLimitField);
            fieldGrid.addSimple(row++, this.scaleLimitLabel, this.scaleLimitField);
            fieldGrid.addSimple(row++, this.lengthLimitLabel, this.lengthLimitField);
            final LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addComponent(this.okButton, 0);
            buttonPanel.addComponent(this.cancelButton, 0);
            buttonPanel.addStretch(10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.getContentPane().add(headerPanel, SettingsDialog.stringTable[49]);
            this.getContentPane().add(fieldGrid, SettingsDialog.stringTable[9]);
            this.getContentPane().add(buttonPanel, SettingsDialog.stringTable[28]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setSize(new Dimension(350, 600));
            this.setTitle(SettingsDialog.stringTable[18]);
            this.setLocationRelativeTo(null);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void showDialog() {
        try {
            this.accepted = false;
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void saveSettings() {
        try {
            final int bufferSize = Tools_Widget.extractInteger(this.bufferSizeField, 1000, 1, 1000000);
            final int queueSize = Tools_Widget.extractInteger(this.queueSizeField, 2000, 1, 3000000);
            final int pageSize = Tools_Widget.extractInteger(this.pageSizeField, 500, 1, 10000000);
            final double minWidth = Tools_Widget.extractDouble(this.minWidthField, 100.0, 1.0, 1000.0);
            final double maxWidth = Tools_Widget.extractDouble(this.maxWidthField, 800.0, 1.0, 10000.0);
            final double minHeight = Tools_Widget.extractDouble(this.minHeightField, 100.0, 1.0, 1000.0);
            final double maxHeight = Tools_Widget.extractDouble(this.maxHeightField, 800.0, 1.0, 10000.0);
            final double minArea = Tools_Widget.extractDouble(this.minAreaField, 100000.0, 0.0, Double.MAX_VALUE);
            final double maxArea = Tools_Widget.extractDouble(this.maxAreaField, 100000.0, 0.0, Double.MAX_VALUE);
            final double depth = Tools_Widget.extractDouble(this.depthField, 300.0, 1.0, 1.0E8);
            final double spacing = Tools_Widget.extractDouble(this.spacingField, 300.0, 1.0, 1.0E8);
            final double margin = Tools_Widget.extractDouble(this.marginField, 300.0, 1.0, 1.0E8);
            final double widthLimit = Tools_Widget.extractDouble(this.widthLimitField, 3000.0, 50.0, 1000000.0);
            final double heightLimit = Tools_Widget.extractDouble(this.heightLimitField, 5000.0, widthLimit + 1.0, 1000000.0);
            final double scaleLimit = Tools_Widget.extractDouble(this.scaleLimitField, 7000.0, heightLimit + 1.0, 1000000.0);
            final double lengthLimit = Tools_Widget.extractDouble(this.lengthLimitField, 9000.0, scaleLimit + 1.0, 1000000.0);
            this.settings.int_put(SettingsDialog.stringTable[21], bufferSize);
            this.settings.int_put(SettingsDialog.stringTable[17], queueSize);
            this.settings.int_put(SettingsDialog.stringTable[26], pageSize);
            this.settings.double_put(SettingsDialog.stringTable[16], minWidth);
            this.settings.double_put(SettingsDialog.stringTable[6], maxWidth);
            this.settings.double_put(SettingsDialog.stringTable[31], minHeight);
            this.settings.double_put(SettingsDialog.stringTable[35], maxHeight);
            this.settings.double_put(SettingsDialog.stringTable[12], minArea);
            this.settings.double_put(SettingsDialog.stringTable[15], maxArea);
            this.settings.double_put(SettingsDialog.stringTable[43], depth);
            this.settings.double_put(SettingsDialog.stringTable[33], spacing);
            this.settings.double_put(SettingsDialog.stringTable[1], margin);
            this.settings.double_put(SettingsDialog.stringTable[7], widthLimit);
            this.settings.double_put(SettingsDialog.stringTable[24], heightLimit);
            this.settings.double_put(SettingsDialog.stringTable[34], scaleLimit);
            this.settings.double_put(SettingsDialog.stringTable[13], lengthLimit);
            final double ratio = Tools_Widget.extractDouble(this.ratioField, 2000.0, 0.0, 20000.0);
            this.settings.double_put(SettingsDialog.stringTable[5], ratio);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == this.okButton) {
                this.saveSettings();
                if (this.directory != null && !this.directory.isEmpty()) {
                    this.accepted = true;
                    this.dispose();
                    return;
                }
                this.accepted = false;
                return;
            }
            if (actionEvent.getSource() == this.cancelButton) {
                this.dispose();
                return;
            }
            if (actionEvent.getSource() == this.browseButton) {
                this.directory = Tools_Chooser.getDirectory(SettingsDialog.stringTable[10]);
                if (Tools_FileSystem.exists_path(this.directory)) {
                    this.statusLabel.setText(this.directory);
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void handleGenericObjectListener(final Object source, final Object value) {
        try {
            this.saveSettings();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public String getDirectory() {
        return this.directory;
    }
    
    public ParameterTree getSettings() {
        return this.settings;
    }
}
