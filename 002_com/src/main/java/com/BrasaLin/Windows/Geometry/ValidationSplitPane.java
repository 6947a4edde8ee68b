package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionStats;
import com.BrasaLin.Windows.ASCII.EntryTableModel;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ValidationSplitPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener {
    // Field declarations
    protected GeometryIndex context;
    protected JButton actionButton;
    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;
    protected ChoiceWidget2 firstSection;
    protected ChoiceWidget2 secondSection;
    protected Color okColor = new Color(200, 255, 200);
    protected Color errorColor = new Color(255, 200, 200);
    protected Color neutralColor = Color.LIGHT_GRAY;
    protected ArrayList<StatusRow> rows = new ArrayList<StatusRow>();

    public ValidationSplitPane(GeometryIndex context) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            this.context = context;

            // Create panel layouts
            leftPanel = LinearLayoutWidget.vert(3, null);
            rightPanel = LinearLayoutWidget.vert(3, null);
            buildLayout();
            setLeftComponent(leftPanel);
            setRightComponent(rightPanel);

            // Perform initial validation
            validateLeft();
            validateRight();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildLayout() {
        try {
            // Create top button
            actionButton = leftPanel.createButton(strings[1], this, 0);

            // Create first section
            buildFirstSection();

            // Create second section
            buildSecondSection();

            // Create rows
            buildRows();
            leftPanel.addStretch(11);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildFirstSection() {
        try {
            firstSection = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, strings[42], strings[38], strings[27], strings[12]);
            firstSection.getChangeNotifier().addListener(this);
            leftPanel.addComponent(firstSection, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildSecondSection() {
        try {
            secondSection = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, strings[46], strings[43], strings[34], strings[19]);
            secondSection.getChangeNotifier().addListener(this);
            leftPanel.addComponent(secondSection, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildRows() {
        try {
            EntryTableModel item1 = context.getTable(GeometryIndex.SHARED_TABLE);
            EntryTableModel item2 = context.getTable(GeometryIndex.FIRST_TABLE);
            EntryTableModel item3 = context.getTable(GeometryIndex.SECOND_TABLE);
            GridLayoutWidget grid;
            int y;
            StatusRow row;

            grid = leftPanel.createGridLayoutWidget(0, strings[44], 0);
            y = 0;
            grid.addSimple(y++, new JLabel(" "), new JLabel(strings[29], 0), new JLabel(strings[31], 0));
            row = new StatusRow(item2, strings[24], strings[23], grid, y++, rows);
            row = new StatusRow(item2, strings[45], strings[12], grid, y++, rows);
            row = new StatusRow(item2, strings[45], strings[8], grid, y++, rows);

            grid = leftPanel.createGridLayoutWidget(0, strings[32], 0);
            y = 0;
            grid.addSimple(y++, new JLabel(" "), new JLabel(strings[35], 0), new JLabel(strings[3], 0));
            row = new StatusRow(item3, strings[9], strings[20], grid, y++, rows);
            row = new StatusRow(item3, strings[39], strings[12], grid, y++, rows);
            row = new StatusRow(item3, strings[39], strings[47], grid, y++, rows);

            grid = leftPanel.createGridLayoutWidget(0, strings[22], 0);
            y = 0;
            grid.addSimple(y++, new JLabel(" "), new JLabel(strings[35], 0), new JLabel(strings[3], 0));
            row = new StatusRow(item1, strings[5], strings[30], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[6], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[40], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[2], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[41], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[14], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[10], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[0], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[7], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[36], grid, y++, rows);
            row = new StatusRow(item1, strings[13], strings[25], grid, y++, rows);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createSplitPane() {
        JSplitPane result = null;
        try {
            result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    protected JComponent createSpacer(LinearLayoutWidget panel) {
        JComponent result = null;
        try {
            result = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget adapter = (LinearLayoutWidget) result;
            adapter.addStretch(10);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    public void handleGenericObjectListener(Object sender, Object eventData) {
        try {
            validateLeft();
            validateRight();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Validate and report
            validateLeft();
            validateRight();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected StatusRow findRow(String sectionName, String title) {
        StatusRow result = null;
        // The search stops after the first row only while this guard value is non-zero
        int guardFlag = GeometryPanel.getGuardFlag();
        try {
            // Look in each row
            Iterator<StatusRow> iterator = rows.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                StatusRow current = iterator.next();
                if (current.section.equalsIgnoreCase(sectionName) && current.title.equalsIgnoreCase(title)) {
                    result = current;
                    break;
                }
            } while (guardFlag == 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    protected boolean validateLeft() {
        int errorCount = 0;
        try {
            // Apply validation logic and local variables
            boolean roofTrue = firstSection.getSelectedIndex() == 0;
            boolean gable = firstSection.getSelectedIndex() == 0 || firstSection.getSelectedIndex() == 1;
            if (!findRow(strings[45], strings[12]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[24], strings[23]).refresh(gable)) {
                errorCount++;
            }
            if (!findRow(strings[45], strings[8]).refresh(roofTrue)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[40]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[5], strings[30]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[6]).refresh(gable)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[2]).refresh(roofTrue)) {
                errorCount++;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return errorCount == 0;
    }

    protected boolean validateRight() {
        int errorCount = 0;
        try {
            // Apply validation logic and local variables
            boolean roofTrue = secondSection.getSelectedIndex() == 0;
            boolean gable = secondSection.getSelectedIndex() == 0 || secondSection.getSelectedIndex() == 1;
            if (!findRow(strings[39], strings[12]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[9], strings[20]).refresh(gable)) {
                errorCount++;
            }
            if (!findRow(strings[39], strings[47]).refresh(roofTrue)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[41]).refresh(gable)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[0]).refresh(roofTrue)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[14]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[10]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[7]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[36]).refresh(true)) {
                errorCount++;
            }
            if (!findRow(strings[13], strings[25]).refresh(true)) {
                errorCount++;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return errorCount == 0;
    }

    protected class StatusRow {
        // Field declarations
        public JLabel nameLabel;
        public JLabel statusLabel;
        public String section;
        public String title;
        public EntryTableModel item;

        public StatusRow(EntryTableModel item, String section, String title, GridLayoutWidget grid, int y, ArrayList<StatusRow> rows) {
            int guardOffset = GeometryPanel.getGuardOffset();
            this.item = item;
            this.section = section;
            this.title = title;
            nameLabel = new JLabel("", 0);
            statusLabel = new JLabel("", 0);
            statusLabel.setOpaque(true);
            JLabel label = new JLabel(this.title, 4);
            grid.addSimple(y, label, nameLabel, statusLabel);
            rows.add(this);
            // Bumps a shared counter whenever the guard value is set
            if (guardOffset != 0) {
                int count = RefractionStats.getCount();
                count++;
                RefractionStats.setCount(count);
            }
        }

        public boolean refresh(boolean required) {
            try {
                if (!required) {
                    nameLabel.setText(statusTexts[3]);
                    statusLabel.setText("");
                    statusLabel.setBackground(neutralColor);
                    return true;
                }
                nameLabel.setText(statusTexts[0]);
                if (item.hasEntry(title)) {
                    statusLabel.setText(statusTexts[2]);
                    statusLabel.setBackground(okColor);
                    return true;
                } else {
                    statusLabel.setText(statusTexts[1]);
                    statusLabel.setBackground(errorColor);
                    return false;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }

        // Static fields
        private static final String[] statusTexts;

        static {
            // Decode strings
            String[] decoded = new String[4];
            int count = 0;
            String source = "";
            int sourceLength = "".length();
            char chunkLength = '\u0003';
            int position = -1;
            outer:
            while (true) {
                int key = 84;
                position++;
                String chunk = source.substring(position, position + chunkLength);
                int mode = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int salt;
                        switch (index % 7) {
                            case 0:
                                salt = 86;
                                break;
                            case 1:
                                salt = 32;
                                break;
                            case 2:
                                salt = 123;
                                break;
                            case 3:
                                salt = 69;
                                break;
                            case 4:
                                salt = 81;
                                break;
                            case 5:
                                salt = 78;
                                break;
                            default:
                                salt = 10;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ salt));
                    }
                    String value = new String(chars).intern();
                    switch (mode) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < sourceLength) {
                                chunkLength = source.charAt(position);
                                break;
                            }
                            statusTexts = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < sourceLength) {
                                chunkLength = source.charAt(position);
                                continue outer;
                            }
                            source = "";
                            sourceLength = "".length();
                            chunkLength = '\u0002';
                            position = -1;
                            break;
                    }
                    key = 48;
                    position++;
                    chunk = source.substring(position, position + chunkLength);
                    mode = 0;
                }
            }
        }
    }

    // Static fields
    private static final String[] strings;

    static {
        // Decode strings
        String[] decoded = new String[48];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0012';
        int position = -1;
        outer:
        while (true) {
            int key = 34;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int salt;
                    switch (index % 7) {
                        case 0:
                            salt = 1;
                            break;
                        case 1:
                            salt = 125;
                            break;
                        case 2:
                            salt = 4;
                            break;
                        case 3:
                            salt = 96;
                            break;
                        case 4:
                            salt = 89;
                            break;
                        case 5:
                            salt = 50;
                            break;
                        default:
                            salt = 69;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ salt));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u001b';
                        position = -1;
                        break;
                }
                key = 112;
                position++;
                chunk = source.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
