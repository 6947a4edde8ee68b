package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.ProjectGeometryLoader;
import com.BrasaLin.Geometry.ProjectGeometryStore;
import com.BrasaLin.Windows.Refraction.DataFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings({"rawtypes", "unchecked"})
public class GeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected DataFlags ensembleSelector = new DataFlags(3, DataFlags.FlagSet.Geometry);
    protected JButton okButton;
    protected JButton cancelButton;
    protected FilePicker firstPicker;
    protected FilePicker secondPicker;
    protected JLabel statusLabel = new JLabel(strings[10], SwingConstants.CENTER);
    public boolean accepted = false;
    public String selectedEnsemble;
    private static final String[] strings;

    // Decodes the packed string table: two blocks, each with its own first chunk length and key.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int position = -1;
        int key = 37;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 100;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0006';
            position = -1;
            key = 41;
            lastBlock = true;
        }
        strings = decoded;
    }

    public GeometryDialog(Frame owner) {
        super(owner, strings[4], true);
        try {
            LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);
            mainPanel.addComponent(this.ensembleSelector, 0);
            this.ensembleSelector.kind = DataFlags.FlagSet.Geometry;
            this.ensembleSelector.getListeners().addListener(this);
            GridLayoutWidget filesGrid = mainPanel.createGridLayoutWidget(3, strings[9], 0);
            this.firstPicker = new FilePicker(filesGrid, 0, strings[0], this);
            this.secondPicker = new FilePicker(filesGrid, 1, strings[6], this);

            LinearLayoutWidget buttonsPanel = mainPanel.createHorizontal(0, null, 0);
            this.okButton = buttonsPanel.createButton(strings[2], this, 0);
            this.cancelButton = buttonsPanel.createButton(strings[1], this, 0);
            buttonsPanel.addComponent(this.statusLabel, 10);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(mainPanel, strings[12]);

            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            this.setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void updateState() {
        try {
            this.statusLabel.setForeground(Color.red);
            this.okButton.setEnabled(false);
            if (!this.ensembleSelector.isSelected()) {
                this.statusLabel.setText(strings[5]);
                return;
            }
            if (!this.firstPicker.fileExists()) {
                this.statusLabel.setText(strings[11]);
                return;
            }
            if (!this.secondPicker.fileExists()) {
                this.statusLabel.setText(strings[3]);
                return;
            }
            this.statusLabel.setText(strings[7]);
            this.statusLabel.setForeground(Color.blue);
            this.okButton.setEnabled(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog() {
        try {
            updateState();
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object parameters) {
        try {
            updateState();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void onItemChanged(ItemEvent e) {
        try {
            updateState();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applySettings() {
        try {
            this.selectedEnsemble = this.ensembleSelector.getSelection();
            ProjectGeometryLoader loader = new ProjectGeometryLoader(this.selectedEnsemble);
            loader.getParameters().string_put(strings[13], Pecos.E);
            loader.getParameters().string_put(strings[8], new Date().toString());
            loader.putStringValue(ProjectGeometryStore.valueKeyTail, this.firstPicker.pathField.getText());
            loader.putStringValue(ProjectGeometryStore.fileNameSuffix, this.secondPicker.pathField.getText());
            loader.getPage(ProjectGeometryStore.valueKeyTail).loadFirstFile();
            loader.getPage(ProjectGeometryStore.fileNameSuffix).loadSecondFile();
            loader.saveParameters();
            loader.savePages();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.updateState();
            if (e.getSource() == this.okButton) {
                this.applySettings();
                this.accepted = true;
                this.dispose();
                return;
            } else if (e.getSource() == this.cancelButton) {
                this.accepted = false;
                this.dispose();
                return;
            } else return;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected class FilePicker implements DocumentListener, ActionListener {

        protected GenericObjectListener listeners = new GenericObjectListener();
        public JTextField pathField = new JTextField();
        public JLabel label = new JLabel();
        public JButton browseButton = new JButton(browseLabel);
        public boolean validating = true;
        protected Color invalidColor = new Color(255, 200, 200);

        public FilePicker(GridLayoutWidget layout, int row, String labelCaption, GenericObjectListener.Listener listener) {
            try {
                this.label.setText(labelCaption);
                layout.addSimple(row, this.label, this.pathField, this.browseButton, 0, 10, 0);
                this.pathField.getDocument().addDocumentListener(this);
                this.browseButton.addActionListener(this);
                this.listeners.addListener(listener);
                updateBackground();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public GenericObjectListener getListeners() {
            return this.listeners;
        }

        public boolean fileExists() {
            try {
                return Tools_FileSystem.exists_file(this.pathField.getText());
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (e.getSource() == this.browseButton) {
                    String nowPath = Tools_Chooser.getFileName();
                    if (nowPath != null) this.pathField.setText(nowPath);
                    return;
                } else return;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        protected void updateBackground() {
            try {
                if (!this.validating) {
                    this.pathField.setBackground(Color.white);
                    return;
                }
                if (!fileExists()) this.pathField.setBackground(this.invalidColor);
                else this.pathField.setBackground(Color.white);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            try {
                updateBackground();
                this.listeners.broadcast(this, null);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            try {
                updateBackground();
                this.listeners.broadcast(this, null);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            try {
                updateBackground();
                this.listeners.broadcast(this, null);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        private static final String browseLabel;

        // Decodes the browse button caption.
        static {
            char[] chars = "".toCharArray();
            int key = 5;
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            browseLabel = new String(chars).intern();
        }
    }
}
