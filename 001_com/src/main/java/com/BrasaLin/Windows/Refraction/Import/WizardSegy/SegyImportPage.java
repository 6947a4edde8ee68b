package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Windows.Wizard.WizardPage;

public class SegyImportPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {
    protected JCheckBox enableCheckBox = new JCheckBox(labels[14]);
    protected JTextField speedField = new JTextField(labels[8]);
    protected JTextField sigmaField = new JTextField("");
    protected ImportSettings settings;
    protected JCheckBox rangeCheckBox = new JCheckBox(labels[29]);
    protected JTextField offsetField = new JTextField("");
    protected JTextField lengthField = new JTextField(labels[39]);
    protected JCheckBox clipCheckBox = new JCheckBox(labels[15]);
    protected JTextField clipMinField = new JTextField("");
    protected JTextField clipMaxField = new JTextField("");
    protected JCheckBox filterCheckBox = new JCheckBox(labels[10]);
    protected JCheckBox filterInvertCheckBox = new JCheckBox(labels[17]);
    protected JTextField filterOrderField = new JTextField("");
    protected JCheckBox mirrorCheckBox = new JCheckBox(labels[7]);
    protected JTextField mirrorStartField = new JTextField(labels[0]);
    protected JTextField mirrorEndField = new JTextField(labels[6]);
    protected JCheckBox gainCheckBox = new JCheckBox(labels[35]);
    protected JTextField gainMinField = new JTextField(labels[36]);
    protected JTextField gainMaxField = new JTextField(labels[22]);
    protected JCheckBox[] rowEnableBoxes;
    protected JComboBox[] rowUnitCombos;
    protected JTextField[] rowFieldOne;
    protected JTextField[] rowFieldTwo;
    protected JTextField[] rowFieldThree;
    protected GridLayoutWidget rowGridWidget;
    protected int rowCount = 3;
    private static final String[] labels;

    static {
        // The label table is stored as two encoded blocks of length-prefixed chunks.
        String[] decoded = new String[40];
        int count = 0;
        count = decodeChunks(decoded, count, "", '\u0004', 125);
        decodeChunks(decoded, count, "", '\u0007', 62);
        labels = decoded;
    }

    private static int decodeChunks(String[] target, int count, String data, int firstLength, int key) {
        int pos = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    public SegyImportPage(ImportSettings settings) {
        super(Direction.Vertical, 3, null);
        try {
            this.settings = settings;
            this.addComponent(this.createMainPanel(), 0);
            this.addComponent(this.createHeaderPanel(), 0);
            this.addComponent(this.createSecondaryPanel(), 0);
            this.addStretch(10);
        } catch (Exception object) {
            ExceptionMonitor.add(object);
        }
    }

    @Override
    public void handleGenericObjectListener(Object object, Object object2) {
        try {
            this.updateEnabledStates();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void updateEnabledStates() {
        try {
            boolean bl = this.settings.notes.equalsIgnoreCase(labels[30]);
            boolean bl2 = this.enableCheckBox.isSelected();
            for (int i = 0; i < this.rowCount; ++i) {
                this.rowEnableBoxes[i].setEnabled(this.enableCheckBox.isSelected());
                this.rowUnitCombos[i].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldOne[i].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldTwo[i].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldThree[i].setEnabled(this.enableCheckBox.isSelected());
            }
            this.speedField.setEnabled(this.enableCheckBox.isSelected());
            this.sigmaField.setEnabled(this.enableCheckBox.isSelected());
            this.filterOrderField.setEnabled(this.filterCheckBox.isSelected());
            this.filterInvertCheckBox.setEnabled(this.filterCheckBox.isSelected());
            this.clipMinField.setEnabled(this.clipCheckBox.isSelected() && this.enableCheckBox.isSelected());
            this.clipMaxField.setEnabled(this.clipCheckBox.isSelected() && this.enableCheckBox.isSelected());
            this.offsetField.setEnabled(this.rangeCheckBox.isSelected() && this.enableCheckBox.isSelected());
            this.lengthField.setEnabled(this.rangeCheckBox.isSelected() && this.enableCheckBox.isSelected());
            if (bl && bl2) {
                this.mirrorCheckBox.setEnabled(true);
            } else {
                this.mirrorCheckBox.setSelected(false);
                this.mirrorCheckBox.setEnabled(false);
            }
            this.mirrorStartField.setEnabled(bl && this.mirrorCheckBox.isSelected());
            this.mirrorEndField.setEnabled(bl && this.mirrorCheckBox.isSelected());
            this.gainCheckBox.setEnabled(bl2);
            if (!bl2) {
                this.gainCheckBox.setSelected(false);
            }
            this.gainMaxField.setEnabled(this.gainCheckBox.isSelected());
            this.gainMinField.setEnabled(this.gainCheckBox.isSelected());
            ArrayList<float[]> arrayList = new ArrayList<float[]>();
            int n = 0;
            while (n < arrayList.size()) {
                float[] arrf = arrayList.get(n);
                n++;
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            this.handleGenericObjectListener(null, null);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void onShow() {
        try {
            try {
                this.settings.filterLow.clear();
                if (this.enableCheckBox.isSelected()) {
                    for (int i = 0; i < this.rowCount; ++i) {
                        if (this.rowEnableBoxes[i].isSelected()) {
                            ImportSettings.TraceHeader traceHeader = new ImportSettings.TraceHeader();
                            traceHeader.mode = this.rowUnitCombos[i].getSelectedIndex();
                            traceHeader.headerNumber = Tools_Widget.extractInteger(this.rowFieldOne[i], 1, 1, 237);
                            traceHeader.minValue = Tools_Widget.extractInteger(this.rowFieldTwo[i], 1, -999999999, 999999999);
                            traceHeader.maxValue = Tools_Widget.extractInteger(this.rowFieldThree[i], 1, -999999999, 999999999);
                            this.settings.filterLow.add(traceHeader);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            this.settings.checkHeaders = this.filterCheckBox.isSelected();
            this.settings.autoScan = this.filterInvertCheckBox.isSelected();
            this.settings.fold = Tools_Widget.extractInteger(this.filterOrderField, 2, 2, 50);
            this.settings.useFirstBreaks = this.enableCheckBox.isSelected();
            this.settings.minOffset = (float)Tools_Widget.extractDouble(this.speedField, 2000.0, 200.0, 10000.0);
            this.settings.offsetStep = (float)Tools_Widget.extractDouble(this.sigmaField, 4.0, 2.0, 8.0);
            this.settings.useGain = this.clipCheckBox.isSelected();
            this.settings.gainType = Tools_Widget.extractInteger(this.clipMinField, 0, 0, 50000);
            this.settings.maxTraces = Tools_Widget.extractInteger(this.clipMaxField, 0, 0, 510000);
            this.settings.useStack = this.rangeCheckBox.isSelected();
            this.settings.startTime = (float)Tools_Widget.extractDouble(this.offsetField, 0.0, 0.0, 50000.0);
            this.settings.endTime = (float)Tools_Widget.extractDouble(this.lengthField, 20000.0, 0.0, 510000.0);
            this.settings.useDatum = this.mirrorCheckBox.isSelected();
            this.settings.minVelocity = 0.5f * (float)Tools_Widget.extractDouble(this.mirrorEndField, 200.0, 40.0, 1000.0);
            this.settings.maxOffset = (float)Tools_Widget.extractDouble(this.mirrorStartField, 5000.0, 800.0, 10000.0);
            this.settings.useMute = this.gainCheckBox.isSelected();
            this.settings.muteStart = (float)Tools_Widget.extractDouble(this.gainMinField, 100.0, 40.0, 1000.0);
            this.settings.muteEnd = (float)Tools_Widget.extractDouble(this.gainMaxField, 10.0, 1.0, 99.0);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void refresh() {
        try {
            this.updateEnabledStates();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public GenericObjectListener getListener() {
        return null;
    }

    @Override
    public boolean isPageValid() {
        return true;
    }

    protected JComponent createSecondaryPanel() {
        try {
            JLabel jLabel = new JLabel(labels[13]);
            jLabel.setForeground(Color.red);
            LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(3, labels[37]);
            linearLayoutWidget.addComponent(jLabel, 0);
            linearLayoutWidget.addComponent(this.gainCheckBox, 0);
            linearLayoutWidget.addHorzPair(new JLabel(labels[3]), 0, this.gainMinField, 10);
            linearLayoutWidget.addHorzPair(new JLabel(labels[24]), 0, this.gainMaxField, 10);
            this.gainMinField.setEnabled(false);
            this.gainMaxField.setEnabled(false);
            this.gainCheckBox.addActionListener(this);
            this.gainCheckBox.setEnabled(false);
            return linearLayoutWidget;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected JComponent createHeaderPanel() {
        try {
            JLabel jLabel = new JLabel(labels[33]);
            jLabel.setForeground(Color.red);
            LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(3, labels[32]);
            linearLayoutWidget.addComponent(jLabel, 0);
            linearLayoutWidget.addComponent(new JLabel(labels[2]), 0);
            linearLayoutWidget.addComponent(this.mirrorCheckBox, 0);
            linearLayoutWidget.addHorzPair(new JLabel(labels[26]), 0, this.mirrorStartField, 10);
            linearLayoutWidget.addHorzPair(new JLabel(labels[25]), 0, this.mirrorEndField, 10);
            this.mirrorStartField.setEnabled(false);
            this.mirrorEndField.setEnabled(false);
            this.mirrorCheckBox.addActionListener(this);
            this.mirrorCheckBox.setEnabled(false);
            return linearLayoutWidget;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected JComponent createMainPanel() {
        try {
            LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(3, labels[12]);
            linearLayoutWidget.addComponent(new JLabel(labels[9]), 0);
            linearLayoutWidget.addComponent(this.enableCheckBox, 0);
            GridLayoutWidget gridLayoutWidget = linearLayoutWidget.createGridLayoutWidget(0, 0);
            int n = 0;
            gridLayoutWidget.addSimple(n++, new JLabel(labels[27]), this.speedField);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[16]), this.sigmaField);
            gridLayoutWidget.addSimple(n++, new JLabel(" "), this.rangeCheckBox);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[11]), this.offsetField);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[4]), this.lengthField);
            gridLayoutWidget.addSimple(n++, new JLabel(" "), this.clipCheckBox);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[18]), this.clipMinField);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[21]), this.clipMaxField);
            gridLayoutWidget.addSimple(n++, new JLabel(" "), this.filterCheckBox);
            gridLayoutWidget.addSimple(n++, new JLabel(labels[20]), this.filterOrderField);
            gridLayoutWidget.addSimple(n++, new JLabel(" "), this.filterInvertCheckBox);
            this.filterInvertCheckBox.setSelected(true);
            this.filterOrderField.setEnabled(this.filterCheckBox.isSelected());
            this.filterInvertCheckBox.setEnabled(this.filterCheckBox.isSelected());
            this.speedField.setEnabled(false);
            this.sigmaField.setEnabled(false);
            this.offsetField.setEnabled(false);
            this.lengthField.setEnabled(false);
            this.filterCheckBox.addActionListener(this);
            this.enableCheckBox.addActionListener(this);
            this.rangeCheckBox.addActionListener(this);
            this.clipCheckBox.addActionListener(this);
            this.rowEnableBoxes = new JCheckBox[this.rowCount];
            this.rowUnitCombos = new JComboBox[this.rowCount];
            this.rowFieldOne = new JTextField[this.rowCount];
            this.rowFieldTwo = new JTextField[this.rowCount];
            this.rowFieldThree = new JTextField[this.rowCount];
            this.rowGridWidget = linearLayoutWidget.createGridLayoutWidget(0, labels[34], 0);
            int n2 = 0;
            this.rowGridWidget.addSimple(n2++, new JLabel(""), new JLabel(labels[5]), new JLabel(labels[19]), new JLabel(labels[31]), new JLabel(labels[38]), 0, 1, 2, 2, 2);
            for (int n3 = 0; n3 < this.rowCount; ++n3) {
                this.rowEnableBoxes[n3] = new JCheckBox(labels[28]);
                this.rowUnitCombos[n3] = new JComboBox();
                this.rowUnitCombos[n3].addItem(labels[23]);
                this.rowUnitCombos[n3].addItem(labels[1]);
                this.rowFieldOne[n3] = new JTextField("");
                this.rowFieldTwo[n3] = new JTextField("");
                this.rowFieldThree[n3] = new JTextField("");
                this.rowGridWidget.addSimple(n2++, this.rowEnableBoxes[n3], this.rowFieldOne[n3], this.rowUnitCombos[n3], this.rowFieldTwo[n3], this.rowFieldThree[n3], 0, 1, 2, 2, 2);
            }
            int n4 = 0;
            while (n4 < this.rowCount) {
                this.rowEnableBoxes[n4].setEnabled(this.enableCheckBox.isSelected());
                this.rowUnitCombos[n4].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldOne[n4].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldTwo[n4].setEnabled(this.enableCheckBox.isSelected());
                this.rowFieldThree[n4].setEnabled(this.enableCheckBox.isSelected());
                ++n4;
            }
            return linearLayoutWidget;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }
}
