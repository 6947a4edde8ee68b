package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryRangeIndex;
import com.BrasaLin.Windows.ASCII.AsciiFile;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ShapeCheckPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener {

    protected GeometryRangeIndex model;
    protected JButton button;
    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;
    protected RadioButtonGroupWidget primarySelector;
    protected RadioButtonGroupWidget secondarySelector;
    protected Color okColor = new Color(200, 255, 200);
    protected Color failColor = new Color(255, 200, 200);
    protected Color neutralColor = Color.LIGHT_GRAY;
    protected ArrayList<CheckRow> rows = new ArrayList<>();
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[48];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u001a';
        int position = -1;
        decoding:
        while (true) {
            int key = 121;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 22;
                            break;
                        case 2:
                            mask = 20;
                            break;
                        case 3:
                            mask = 92;
                            break;
                        case 4:
                            mask = 118;
                            break;
                        case 5:
                            mask = 6;
                            break;
                        default:
                            mask = 29;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        STRINGS = decoded;
                        break decoding;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue decoding;
                        }
                        data = "";
                        dataLength = data.length();
                        chunkLength = '\u0015';
                        position = -1;
                        break;
                }
                key = 6;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public ShapeCheckPane(GeometryRangeIndex owner) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            model = owner;
            leftPanel = LinearLayoutWidget.vert(3, null);
            rightPanel = LinearLayoutWidget.vert(3, null);
            buildLayout();
            setLeftComponent(leftPanel);
            setRightComponent(rightPanel);
            validatePrimary();
            validateSecondary();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createSpacer(LinearLayoutWidget panel) {
        try {
            LinearLayoutWidget spacer = LinearLayoutWidget.vert(0, null);
            spacer.addStretch(10);
            return spacer;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected CheckRow findRow(String group, String caption) {
        try {
            for (CheckRow row : rows) {
                if (row.group.equalsIgnoreCase(group) && row.caption.equalsIgnoreCase(caption))
                    return row;
            }
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void createPrimarySelector() {
        try {
            primarySelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[29], STRINGS[34],
                    STRINGS[0], STRINGS[27]);
            primarySelector.getListener().addListener(this);
            leftPanel.addComponent(primarySelector, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void createSecondarySelector() {
        try {
            secondarySelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[5], STRINGS[11],
                    STRINGS[38], STRINGS[8]);
            secondarySelector.getListener().addListener(this);
            leftPanel.addComponent(secondarySelector, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void createRows() {
        try {
            AsciiFile xfile = model.getFile(GeometryRangeIndex.X_FILE);
            AsciiFile yfile = model.getFile(GeometryRangeIndex.Y_FILE);
            AsciiFile bfileia = model.getFile(GeometryRangeIndex.B_FILE);
            GridLayoutWidget grid = leftPanel.createGridLayoutWidget(0, STRINGS[20], 0);
            int row = 0;
            grid.addSimple(row++,
                    new JLabel(" "),
                    new JLabel(STRINGS[45], JLabel.CENTER),
                    new JLabel(STRINGS[40], JLabel.CENTER));
            CheckRow yRow = new CheckRow(yfile, STRINGS[1], STRINGS[39], grid, row++, rows);
            yRow = new CheckRow(yfile, STRINGS[1], STRINGS[27], grid, row++, rows);
            yRow = new CheckRow(yfile, STRINGS[1], STRINGS[37], grid, row++, rows);
            grid = leftPanel.createGridLayoutWidget(0, STRINGS[4], 0);
            row = 0;
            grid.addSimple(row++,
                    new JLabel(" "),
                    new JLabel(STRINGS[3], JLabel.CENTER),
                    new JLabel(STRINGS[15], JLabel.CENTER));
            CheckRow bRow = new CheckRow(bfileia, STRINGS[19], STRINGS[39], grid, row++, rows);
            bRow = new CheckRow(bfileia, STRINGS[19], STRINGS[27], grid, row++, rows);
            bRow = new CheckRow(bfileia, STRINGS[19], STRINGS[37], grid, row++, rows);
            grid = leftPanel.createGridLayoutWidget(0, STRINGS[2], 0);
            row = 0;
            grid.addSimple(row++,
                    new JLabel(" "),
                    new JLabel(STRINGS[3], JLabel.CENTER),
                    new JLabel(STRINGS[15], JLabel.CENTER));
            CheckRow xRow = new CheckRow(xfile, STRINGS[22], STRINGS[35], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[33], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[36], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[43], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[18], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[30], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[21], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[31], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[41], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[47], grid, row++, rows);
            xRow = new CheckRow(xfile, STRINGS[22], STRINGS[14], grid, row++, rows);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean validateSecondary() {
        try {
            int failCount = 0;
            boolean doleWork = secondarySelector.getSelectedIndex() == 0;
            boolean localwork = secondarySelector.getSelectedIndex() == 0
                    || secondarySelector.getSelectedIndex() == 1;
            if (!findRow(STRINGS[19], STRINGS[27]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[19], STRINGS[39]).applyResult(localwork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[19], STRINGS[37]).applyResult(doleWork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[18]).applyResult(localwork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[31]).applyResult(doleWork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[30]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[21]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[41]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[47]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[14]).applyResult(true)) {
                ++failCount;
            }
            return failCount == 0;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected boolean validatePrimary() {
        try {
            int failCount = 0;
            boolean doleWork = primarySelector.getSelectedIndex() == 0;
            boolean localwork = primarySelector.getSelectedIndex() == 0
                    || primarySelector.getSelectedIndex() == 1;
            if (!findRow(STRINGS[1], STRINGS[27]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[1], STRINGS[39]).applyResult(localwork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[1], STRINGS[37]).applyResult(doleWork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[36]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[35]).applyResult(true)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[33]).applyResult(localwork)) {
                ++failCount;
            }
            if (!findRow(STRINGS[22], STRINGS[43]).applyResult(doleWork)) {
                ++failCount;
            }
            return failCount == 0;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void buildLayout() {
        try {
            button = leftPanel.createButton(STRINGS[26], this, 0);
            createPrimarySelector();
            createSecondarySelector();
            createRows();
            leftPanel.addStretch(11);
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
    public void handleGenericObjectListener(Object sender, Object args) {
        try {
            validatePrimary();
            validateSecondary();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            validatePrimary();
            validateSecondary();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected class CheckRow {

        public AsciiFile source;
        public JLabel nameLabel;
        public JLabel resultLabel;
        public String group;
        public String caption;

        public CheckRow(AsciiFile source, String group, String caption,
                GridLayoutWidget grid, int row, ArrayList<CheckRow> rows
        ) {
            this.source = source;
            this.group = group;
            this.caption = caption;
            this.nameLabel = new JLabel("", JLabel.CENTER);
            this.resultLabel = new JLabel("", JLabel.CENTER);
            this.resultLabel.setOpaque(true);
            JLabel label = new JLabel(caption, JLabel.RIGHT);
            grid.addSimple(row, label, nameLabel, resultLabel);
            rows.add(this);
        }

        public boolean applyResult(boolean result) {
            try {
                if (result) {
                    nameLabel.setText(STATUS_TEXTS[2]);
                    if (source.contains(caption)) {
                        resultLabel.setText(STATUS_TEXTS[1]);
                        resultLabel.setBackground(okColor);
                        return true;
                    }
                    else {
                        resultLabel.setText(STATUS_TEXTS[3]);
                        resultLabel.setBackground(failColor);
                        return false;
                    }
                }
                else {
                    nameLabel.setText(STATUS_TEXTS[0]);
                    resultLabel.setText("");
                    resultLabel.setBackground(neutralColor);
                    return true;
                }
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }   // applyResult

        private static final String[] STATUS_TEXTS;

        // Decodes the string table.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = '\u0002';
            int position = -1;
            decoding:
            while (true) {
                int key = 41;
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 79;
                                break;
                            case 1:
                                mask = 18;
                                break;
                            case 2:
                                mask = 55;
                                break;
                            case 3:
                                mask = 88;
                                break;
                            case 4:
                                mask = 113;
                                break;
                            case 5:
                                mask = 15;
                                break;
                            default:
                                mask = 90;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            STATUS_TEXTS = decoded;
                            break decoding;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue decoding;
                            }
                            data = "";
                            dataLength = data.length();
                            chunkLength = '\u0003';
                            position = -1;
                            break;
                    }
                    key = 70;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        }

    } // CheckRow

}
