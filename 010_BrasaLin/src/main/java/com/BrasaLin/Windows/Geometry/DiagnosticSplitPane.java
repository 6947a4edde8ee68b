package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProjectLoader;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class DiagnosticSplitPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener {

    protected GeometryProjectLoader model;

    protected JButton refreshButton;
    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;
    protected ChoiceGroupWidget primaryCheck;
    protected ChoiceGroupWidget secondaryCheck;

    protected Color okColor = new Color(200, 255, 200);
    protected Color errorColor = new Color(255, 200, 200);
    protected Color neutralColor = Color.LIGHT_GRAY;

    protected ArrayList<CheckRow> rows = new ArrayList<CheckRow>();

    private static final String[] TEXT;

    // Decodes the packed, XOR-masked table of labels and row keys.
    static {
        String[] table = new String[48];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0012';
        int pos = -1;
        int key = 3;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 124;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001a';
            pos = -1;
            key = 58;
            lastPart = true;
        }
        TEXT = table;
    }

    public DiagnosticSplitPane(GeometryProjectLoader model) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            this.model = model;
            this.leftPanel = LinearLayoutWidget.vert(3, null);
            this.rightPanel = LinearLayoutWidget.vert(3, null);
            this.buildLayout();
            this.setLeftComponent(leftPanel);
            this.setRightComponent(rightPanel);

            this.checkPrimary();
            this.checkSecondary();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createSpacer(LinearLayoutWidget panel) {
        try {
            LinearLayoutWidget result = LinearLayoutWidget.vert(0, null);
            result.addStretch(10);
            return result;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected CheckRow findRow(String category, String item) {
        // when set, only the first row is examined
        boolean singlePass = ControlFlags.isSinglePass();
        try {
            for (CheckRow row : this.rows) {
                try {
                    if (row.category.equalsIgnoreCase(category) && row.item.equalsIgnoreCase(item))
                        return row;
                } catch (Exception e) {
                    throw e;
                }
                if (singlePass) break;
            }
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void addPrimaryCheck() {
        try {
            this.primaryCheck = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, TEXT[34], TEXT[45], TEXT[46], TEXT[32]);
            this.primaryCheck.getModel().addListener(this);
            this.leftPanel.addComponent(this.primaryCheck, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void addSecondaryCheck() {
        try {
            this.secondaryCheck = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, TEXT[3], TEXT[9], TEXT[12], TEXT[15]);
            this.secondaryCheck.getModel().addListener(this);
            this.leftPanel.addComponent(this.secondaryCheck, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildRows() {
        try {
            AsciiFormat fmtC1 = this.model.getAsciiFormat(GeometryProjectLoader.THIRD_FORMAT);
            AsciiFormat fmtC2 = this.model.getAsciiFormat(GeometryProjectLoader.FIRST_FORMAT);
            AsciiFormat fmtC3 = this.model.getAsciiFormat(GeometryProjectLoader.SECOND_FORMAT);
            GridLayoutWidget rl = this.leftPanel.createGridLayoutWidget(0, TEXT[44], 0);
            CheckRow rowLeft;
            int rn = 0;
            rl.addSimple(rn++, new JLabel(" "), new JLabel(TEXT[2], JLabel.CENTER), new JLabel(TEXT[6], JLabel.CENTER));
            rowLeft = new CheckRow(fmtC2, TEXT[26], TEXT[36], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC2, TEXT[26], TEXT[15], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC2, TEXT[26], TEXT[22], rl, rn++, this.rows);
            rl = this.leftPanel.createGridLayoutWidget(0, TEXT[23], 0);
            rn = 0;
            rl.addSimple(rn++, new JLabel(" "), new JLabel(TEXT[1], JLabel.CENTER), new JLabel(TEXT[16], JLabel.CENTER));
            rowLeft = new CheckRow(fmtC3, TEXT[43], TEXT[36], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC3, TEXT[43], TEXT[15], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC3, TEXT[43], TEXT[22], rl, rn++, this.rows);
            rl = this.leftPanel.createGridLayoutWidget(0, TEXT[21], 0);
            rn = 0;
            rl.addSimple(rn++, new JLabel(" "), new JLabel(TEXT[1], JLabel.CENTER), new JLabel(TEXT[16], JLabel.CENTER));
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[17], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[42], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[35], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[24], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[39], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[41], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[37], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[0], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[14], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[8], rl, rn++, this.rows);
            rowLeft = new CheckRow(fmtC1, TEXT[27], TEXT[13], rl, rn++, this.rows);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean checkSecondary() {
        try {
            boolean anyFailure = false;
            boolean includeA = false;
            boolean includeB = false;
            try {
                includeB = this.secondaryCheck.getSelectedChoice() == 0 || this.secondaryCheck.getSelectedChoice() == 1;
            } catch (Exception e) {
                throw e;
            }
            try {
                includeA = this.secondaryCheck.getSelectedChoice() == 0;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[43], TEXT[15]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[43], TEXT[36]).update(includeB))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[43], TEXT[22]).update(includeA))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[39]).update(includeB))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[0]).update(includeA))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[41]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[37]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[14]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[8]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[13]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            return !anyFailure;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected boolean checkPrimary() {
        try {
            boolean anyFailure = false;
            boolean includeC1 = false;
            boolean includeC2 = false;
            try {
                includeC2 = this.primaryCheck.getSelectedChoice() == 0 || this.primaryCheck.getSelectedChoice() == 1;
            } catch (Exception e) {
                throw e;
            }
            try {
                includeC1 = this.primaryCheck.getSelectedChoice() == 0;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[26], TEXT[15]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[26], TEXT[36]).update(includeC2))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[26], TEXT[22]).update(includeC1))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[35]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[17]).update(true))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[42]).update(includeC2))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            try {
                if (!this.findRow(TEXT[27], TEXT[24]).update(includeC1))
                    anyFailure = true;
            } catch (Exception e) {
                throw e;
            }
            return !anyFailure;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void buildLayout() {
        try {
            this.refreshButton = leftPanel.createButton(TEXT[40], this, 0);
            this.addPrimaryCheck();
            this.addSecondaryCheck();
            this.buildRows();
            this.leftPanel.addStretch(11);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createSplitPane() {
        try {
            JSplitPane result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            return result;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            this.checkPrimary();
            this.checkSecondary();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected class CheckRow {

        public AsciiFormat source;
        public JLabel statusLabel;
        public JLabel valueLabel;
        public String category;
        public String item;

        private static final String[] STATUS_TEXT;

        // Decodes the packed, XOR-masked table of status texts.
        static {
            String[] table = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '\u0003';
            int pos = -1;
            int key = 77;
            boolean lastPart = false;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 75;
                            break;
                        case 1:
                            mask = 10;
                            break;
                        case 2:
                            mask = 127;
                            break;
                        case 3:
                            mask = 86;
                            break;
                        case 4:
                            mask = 25;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 24;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mask));
                }
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos < packedLength) {
                    chunkLength = packed.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                packed = "";
                packedLength = packed.length();
                chunkLength = '\t';
                pos = -1;
                key = 44;
                lastPart = true;
            }
            STATUS_TEXT = table;
        }

        public CheckRow(AsciiFormat source, String category, String item, GridLayoutWidget parent, int row, ArrayList<CheckRow> list) {
            boolean countingDisabled = ControlFlags.isCountingDisabled();
            this.source = source;
            this.category = category;
            this.item = item;
            this.statusLabel = new JLabel("", JLabel.CENTER);
            this.valueLabel = new JLabel("", JLabel.CENTER);
            this.valueLabel.setOpaque(true);
            JLabel itemLabel = new JLabel(this.item, JLabel.RIGHT);
            parent.addSimple(row, itemLabel, this.statusLabel, this.valueLabel);
            list.add(this);
            if (!countingDisabled) {
                int counter = RefractionModel.getCounter();
                counter++;
                RefractionModel.setCounter(counter);
            }
        }

        public boolean update(boolean required) {
            try {
                if (required) {
                    this.statusLabel.setText(STATUS_TEXT[0]);
                    if (this.source.isValid(this.item)) {
                        this.valueLabel.setText(STATUS_TEXT[3]);
                        this.valueLabel.setBackground(DiagnosticSplitPane.this.okColor);
                        return true;
                    } else {
                        this.valueLabel.setText(STATUS_TEXT[2]);
                        this.valueLabel.setBackground(DiagnosticSplitPane.this.errorColor);
                        return false;
                    }
                } else {
                    this.statusLabel.setText(STATUS_TEXT[1]);
                    this.valueLabel.setText("");
                    this.valueLabel.setBackground(DiagnosticSplitPane.this.neutralColor);
                    return true;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.checkPrimary();
            this.checkSecondary();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
