package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ColumnFillDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener {
    protected JButton confirmButton = new JButton(STRINGS[8]);
    protected JButton cancelButton = new JButton(STRINGS[15]);
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected JTextField valueField = new JTextField("");
    protected JLabel statusLabel = new JLabel(" ");
    protected JProgressBar progressBar = new JProgressBar();
    public boolean done = false;
    private static final String[] STRINGS;

    // Decodes the string table used by this dialog.
    static {
        String[] decoded = new String[18];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        char chunkLength = '\r';
        int position = -1;
        outer: while (true) {
            int key = 67;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = source.length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 97;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 120;
                            break;
                        case 3:
                            mask = 120;
                            break;
                        case 4:
                            mask = 2;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 4;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public ColumnFillDialog() {
        try {
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget grid = content.createGridLayoutWidget(3, null, 0);
            grid.addSimple(0, new JLabel(STRINGS[0]), this.columnCombo);
            grid.addSimple(1, new JLabel(STRINGS[13]), this.valueField);
            this.columnCombo.setPreferredSelected(STRINGS[14]);
            this.columnCombo.listener().addListener(this);
            content.addComponent(this.statusLabel, 0);
            this.progressBar.setMaximum(1000);
            content.addComponent(this.progressBar, 0);
            content.addStretch(10);
            LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonBar.addComponent(this.confirmButton, 0);
            buttonBar.addComponent(this.cancelButton, 0);
            this.confirmButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            buttonBar.addStretch(10);
            this.getContentPane().add(content, STRINGS[16]);
            this.getContentPane().add(buttonBar, STRINGS[6]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setSize(this.getSize().width + 50, this.getSize().height);
            this.setTitle(STRINGS[7]);
            this.setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void setPercentDone(double percent) {
        try {
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);
            int progress = (int) (10.0 * percent);
            this.progressBar.setValue(progress);
            this.progressBar.paintImmediately(0, 0, 500, 30);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void setMessage(String message) {
    }

    protected DatabaseConnection currentConnection() {
        try {
            return RefractionModel2.instance().connection();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    protected void loadColumns() {
        try {
            ITraceTable table = RefractionModel2.instance().currentProject().traceTable();
            ArrayList<String> columns = table.columns();
            this.columnCombo.setStringArray(columns);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void open() {
        try {
            this.done = false;
            this.loadColumns();
            this.progressBar.setValue(0);
            this.validateSelection();
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected boolean validateSelection() {
        try {
            String column = this.columnCombo.getSelectedString();
            boolean reserved = column.equalsIgnoreCase(STRINGS[12]) || column.equalsIgnoreCase(STRINGS[17]) || column.equalsIgnoreCase(STRINGS[3]) || column.equalsIgnoreCase(STRINGS[1]) || column.equalsIgnoreCase(STRINGS[9]) || column.equalsIgnoreCase(STRINGS[4]);
            if (reserved) {
                this.confirmButton.setEnabled(false);
                this.statusLabel.setText(STRINGS[5]);
                this.statusLabel.setForeground(Color.red);
                return false;
            } else {
                this.statusLabel.setText(STRINGS[2]);
                this.confirmButton.setEnabled(true);
                return true;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public void handleGenericObjectListener(Object source, Object value) {
        try {
            this.validateSelection();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected void applyValue() {
        try {
            if (!this.validateSelection()) {
                return;
            }

            String column = this.columnCombo.getSelectedString();
            int answer = JOptionPane.showConfirmDialog(this, STRINGS[11] + column + "", STRINGS[10], 2, 2, null);
            if (answer != 0) {
                return;
            }

            this.setCursor(Cursor.getPredefinedCursor(3));
            ITraceTable table = RefractionModel2.instance().currentProject().traceTable();
            int columnIndex = table.column_indexOfColumn(column);
            DataType type = table.column_type(columnIndex);
            if (type == DataType.Int || type == DataType.Short) {
                int intValue = Tools_Widget.extractInteger(this.valueField, 0, -100000000, 100000000);

                for (long row = 0L; row < table.rowCount(); ++row) {
                    table.putInt(row, columnIndex, intValue);
                    if (row % 10000L == 0L) {
                        this.setPercentDone(100.0 * row / table.rowCount());
                    }
                }
            } else {
                float floatValue = (float) Tools_Widget.extractDouble(this.valueField, 0.0, -1.0E8, 1.0E8);

                for (long row = 0L; row < table.rowCount(); ++row) {
                    table.putFloat(row, columnIndex, floatValue);
                    if (row % 10000L == 0L) {
                        this.setPercentDone(100.0 * row / table.rowCount());
                    }
                }
            }

            table.saveCurrentSection();
            this.setCursor(Cursor.getDefaultCursor());
            this.progressBar.setValue(0);
            this.done = true;
            this.dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.confirmButton) {
                this.applyValue();
                return;
            }

            if (event.getSource() != this.cancelButton) {
                return;
            }

            this.dispose();
        } catch (Exception ex) {
            this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }

    }
}
