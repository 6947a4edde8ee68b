package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryDocument;
import com.BrasaLin.Windows.ASCII.AsciiHeaderWriter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Widget that edits the field entries of two header writers of a geometry document.
 */
public class GeometryEditor  extends LinearLayoutWidget implements  ItemListener, ActionListener {
    protected GeometryDocument document;

    protected Color selectedColor = new Color(200, 255, 200);
    protected Color unselectedColor = new Color(255, 255, 200);

    protected ArrayList<Row> primaryRows = new ArrayList<Row>();
    protected ArrayList<Row> secondaryRows = new ArrayList<Row>();

    protected JComboBox firstCombo = new JComboBox();
    protected JComboBox secondCombo = new JComboBox();

    protected JButton refreshButton;
    protected JButton okButton;
    protected JButton resetButton;
    protected JButton applyButton;

    protected boolean suppressEvents = false;
    protected boolean updating = false;

    public GeometryEditor(GeometryDocument document) {
        super(Direction.Vertical, 0, null);

        try {
            this.document = document;

            LinearLayoutWidget w = createHorizontal(2, null, 0);
            LinearLayoutWidget wy = w.createVertical(5, null, 0);
            refreshButton = wy.createButton(strings[8], this, 0);
            okButton = wy.createButton(strings[27], this, 0);
            w.createGapLabel(20);
            LinearLayoutWidget wx = w.createVertical(5, null, 0);
            resetButton = wx.createButton(strings[22], this, 0);
            applyButton = wx.createButton(strings[10], this, 0);
            w.createGapLabel(20);

            secondCombo.addItem(strings[0]);
            secondCombo.addItem(strings[19]);
            secondCombo.addItem(strings[5]);
            secondCombo.addItem(strings[1]);


            firstCombo.addItem(strings[26]);
            firstCombo.addItem(strings[25]);
            firstCombo.addItem(strings[6]);
            firstCombo.addItem(strings[4]);

            GridLayoutWidget wGrid = w.createGridLayoutWidget(2, 2);
            wGrid.addSimple(0, new JLabel(strings[2]), firstCombo);
            wGrid.addSimple(1, new JLabel(strings[24]), secondCombo);

            firstCombo.addItemListener(this);
            secondCombo.addItemListener(this);

            suppressEvents = true;

            int n;

            n = document.getParameters().int_get(strings[16], 1);
            n = Math.max(n, 0);
            n = Math.min(n, 3);
            secondCombo.setSelectedIndex(n);

            n = document.getParameters().int_get(strings[3], 1);
            n = Math.max(n, 0);
            n = Math.min(n, 3);
            firstCombo.setSelectedIndex(n);

            w.addStretch(10);
            w = createHorizontal(0, null, 10);

            LinearLayoutWidget wLeft = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget wRight = LinearLayoutWidget.vert(0, null);

            GridLayoutWidget wPrimaryGrid = wLeft.createGridLayoutWidget(0, strings[17], 0);
            GridLayoutWidget wSecondaryGrid = wRight.createGridLayoutWidget(0, strings[12], 0);

            wLeft.addStretch(10);
            wRight.addStretch(10);

            w.addComponent(wLeft, 10);
            w.addComponent(wRight, 10);


            buildRows(wPrimaryGrid, primaryRows);
            buildRows(wSecondaryGrid, secondaryRows);

            reloadRows();

            applyChanges();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        suppressEvents = false;
    }

    @Override
    public void itemStateChanged(ItemEvent e){
        try {
            if (this.suppressEvents) {
                return;
            }

            applyChanges();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applyChanges() {
        try {
            if (this.updating) {
                return;
            }

            document.getParameters().int_put(strings[20], firstCombo.getSelectedIndex());
            document.getParameters().int_put(strings[7], secondCombo.getSelectedIndex());

            for (Row handler : primaryRows) {
                handler.saveRow();
            }

            for (Row handler : secondaryRows) {
                handler.saveRow();
            }

            document.recalculate();
            document.redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){
        try {
            applyChanges();

            if (e.getSource() == applyButton) {
                document.getWriter(strings[18]).apply();
                reloadRows();
                applyChanges();
                return;
            }

            if (e.getSource() == resetButton) {
                document.getWriter(strings[23]).reset();
                reloadRows();
                applyChanges();
                return;
            }

            if (e.getSource() == okButton) {
                return;
            }

            if (e.getSource() == refreshButton) {
                reloadRows();
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void reloadRows() {
        try {
            this.updating = true;

            bindRows(this.primaryRows, document.getWriter(strings[15]), strings[23]);
            bindRows(this.secondaryRows, document.getWriter(strings[13]), strings[18]);

            this.updating = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        this.updating = false;
    }

    protected void bindRows(ArrayList<Row> rows, AsciiHeaderWriter writer, String itemName) {
        int i;

        try {
            ArrayList<AsciiHeaderWriter.FieldEntry> entries = writer.getEntries();

            for (i = 0; i < entries.size(); i++) {
                AsciiHeaderWriter.FieldEntry e = entries.get(i);
                rows.get(i).loadRow(itemName, e);
            }

            for (i = entries.size(); i < rows.size(); i++) {
                rows.get(i).loadRow(itemName, null);
                rows.get(i).setRowVisible(false);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void buildRows(GridLayoutWidget w, ArrayList<Row> rows) {
        try {
            int i, j = 0;

            w.addComponent(new JLabel(" "), j, 0, 0.0, 1.0);
            w.addComponent(new JLabel(strings[11]), j, 1, 0.0, 1.0);
            w.addComponent(new JLabel(strings[9]), j, 2, 0.0, 1.0);
            w.addComponent(new JLabel(strings[21]), j, 3, 0.0, 2.0);
            w.addComponent(new JLabel(strings[14]), j, 4, 0.0, 1.0);
            w.addComponent(new JLabel(strings[28]), j, 5, 0.0, 1.0);

            j++;

            for (i = 0; i < 40; i++, j++) {
                Row r = new Row();
                rows.add(r);

                w.addComponent(r.indexLabel, j, 0, 0.0, 1.0);
                w.addComponent(r.firstCheck, j, 1, 0.0, 1.0);
                w.addComponent(r.typeCombo, j, 2, 0.0, 1.0);
                w.addComponent(r.valueField, j, 3, 0.0, 2.0);
                w.addComponent(r.secondCheck, j, 4, 0.0, 1.0);
                w.addComponent(r.thirdCheck, j, 5, 0.0, 1.0);

                r.valueField.addActionListener(this);
                r.firstCheck.addActionListener(this);
                r.secondCheck.addActionListener(this);
                r.thirdCheck.addActionListener(this);
                r.typeCombo.addItemListener(this);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected class Row {
        public JLabel indexLabel = new JLabel("", JLabel.LEFT);

        public JTextField valueField = new JTextField();

        public JComboBox typeCombo = new JComboBox();

        public JCheckBox firstCheck = new JCheckBox(" ");

        public JCheckBox secondCheck = new JCheckBox(" ");

        public JCheckBox thirdCheck = new JCheckBox(" ");

        public AsciiHeaderWriter.FieldEntry entry = null;

        private static final String[] rowStrings;

        // Decodes the row's string table.
        static {
            String[] decoded = new String[3];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\n';
            int position = -1;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 70;
                            break;
                        case 2:
                            mask = 119;
                            break;
                        case 3:
                            mask = 59;
                            break;
                        case 4:
                            mask = 29;
                            break;
                        case 5:
                            mask = 123;
                            break;
                        default:
                            mask = 89;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (71 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                break;
            }
            rowStrings = decoded;
        }

        public Row() {
            try {
                this.indexLabel.setOpaque(true);
                this.firstCheck.setOpaque(true);

                typeCombo.addItem(rowStrings[0]);
                typeCombo.addItem(rowStrings[2]);
                typeCombo.addItem(rowStrings[1]);

                setRowVisible(false);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public void saveRow() {
            try {
                if (entry == null) {
                    return;
                }

                entry.value = Tools_Widget.extractInteger(valueField, 1, 1, 239);
                entry.firstFlag = firstCheck.isSelected();
                entry.secondFlag = secondCheck.isSelected();
                entry.thirdFlag = thirdCheck.isSelected();

                entry.dataType = DataType.Int;
                if (typeCombo.getSelectedIndex() == 0) {
                    entry.dataType = DataType.Int;
                }

                if (typeCombo.getSelectedIndex() == 1) {
                    entry.dataType = DataType.Short;
                }

                if (typeCombo.getSelectedIndex() == 2) {
                    entry.dataType = DataType.FloatIBM;
                }

                if (firstCheck.isSelected()) {
                    firstCheck.setBackground(selectedColor);
                } else {
                    firstCheck.setBackground(unselectedColor);
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public void loadRow(String name, AsciiHeaderWriter.FieldEntry entry) {
            try {
                this.entry = entry;

                if (entry == null) {
                    indexLabel.setText("");
                    return;
                }

                setRowVisible(true);
                indexLabel.setText(entry.name);

                valueField.setText(Integer.toString(entry.value));
                firstCheck.setSelected(entry.firstFlag);
                secondCheck.setSelected(entry.secondFlag);
                thirdCheck.setSelected(entry.thirdFlag);

                typeCombo.setSelectedIndex(0);
                if (entry.dataType == DataType.Int) {
                    typeCombo.setSelectedIndex(0);
                }

                if (entry.dataType == DataType.Short) {
                    typeCombo.setSelectedIndex(1);
                }

                if (entry.dataType == DataType.FloatIBM) {
                    typeCombo.setSelectedIndex(2);
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        public void setRowVisible(boolean makeVisible) {
            try {
                indexLabel.setVisible(makeVisible);
                valueField.setVisible(makeVisible);
                typeCombo.setVisible(makeVisible);
                secondCheck.setVisible(makeVisible);
                thirdCheck.setVisible(makeVisible);
                firstCheck.setVisible(makeVisible);

                if (!makeVisible) {
                    entry = null;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }

    private static final String[] strings;

    // Decodes the editor's string table in two parts.
    static {
        String[] decoded = new String[29];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 11;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\b';
            position = -1;
            key = 116;
            lastPart = true;
        }
        strings = decoded;
    }
}
