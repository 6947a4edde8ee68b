package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.UndoManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ColumnFormulaDialog extends JDialog implements ActionListener,
        ITraceTableScannerMonitor {

    /**
     * Labels come from STRINGS, which the static initializer has filled before any instance fields
     * are set.
     */
    protected JButton applyButton = new JButton(STRINGS[15]);

    protected JButton cancelButton = new JButton(STRINGS[14]);

    /**
     * Starts with text from the string table. offsetField below starts empty.
     */
    protected JTextField scaleField = new JTextField(STRINGS[7]);
    protected JTextField offsetField = new JTextField("");

    // -------------------------------------------------------------
    // C0 = C1 + scale * C2
    // -------------------------------------------------------------
    protected ComboStringListWrapper firstColumnCombo = new ComboStringListWrapper();

    protected ComboStringListWrapper secondColumnCombo = new ComboStringListWrapper();

    /**
     * May be the same column as either source. The loop reads both source values for a row before
     * writing that row, so each result uses that row's old values.
     */
    protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();

    /**
     * The maximum is set to 1000 in the constructor, which is why setPercentDone scales percent by
     * 10.
     */
    protected JProgressBar progressBar = new JProgressBar();

    /**
     * Selected by default in the constructor.
     */
    protected JCheckBox positiveOnlyCheckBox = new JCheckBox(STRINGS[10]);

    public boolean running = false;
    /**
     * The shared instance handed out by getInstance.
     */
    protected static ColumnFormulaDialog instance = null;
    /**
     * Set after an Apply loop that is not aborted. Cancel reads it to decide whether to undo, and
     * showDialog clears it.
     */
    protected boolean computed = false;

    /**
     * Returns the same instance on every call after the first. If creation throws, the trace is
     * printed, null is returned and instance stays null, so a later call tries again.
     */
    public static ColumnFormulaDialog getInstance() {
        try {
            if (instance == null) {
                instance = new ColumnFormulaDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return instance;
    }

    /**
     * Protected so that callers go through getInstance. Exceptions are sent to ExceptionMonitor
     * and the partly built dialog is kept.
     */
    protected ColumnFormulaDialog() {
        try {
            // 设置主面板布局
            getContentPane().setLayout(new BorderLayout());

            // 创建主布局
            LinearLayoutWidget mainLayout = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 3, null);

            // 创建网格布局用于输入
            GridLayoutWidget gridWidget = mainLayout.createGridLayoutWidget(3,
                    STRINGS[2], 0);
            // Rows in order: first source, second source, scale, target, offset.
            int row = 0;
            gridWidget.addSimple(row++, new JLabel(STRINGS[18]), firstColumnCombo);
            gridWidget.addSimple(row++, new JLabel(STRINGS[13]), secondColumnCombo);
            gridWidget.addSimple(row++, new JLabel(STRINGS[5]), scaleField);
            gridWidget.addSimple(row++, new JLabel(STRINGS[9]), targetColumnCombo);
            gridWidget.addSimple(row++, new JLabel(STRINGS[0]), offsetField);

            // 复选框
            mainLayout.createLabel(STRINGS[8], 2, 0);
            mainLayout.addComponent(positiveOnlyCheckBox, 0);
            positiveOnlyCheckBox.setSelected(true);
            // 进度条
            progressBar.setMaximum(1000);
            mainLayout.addComponent(progressBar, 0);

            // 按钮布局
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(applyButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // 添加拉伸占位
            buttonLayout.addStretch(10);

            // 添加到内容面板
            getContentPane().add(mainLayout, STRINGS[3]);
            getContentPane().add(buttonLayout, STRINGS[6]);

            // 对话框设置
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL); // 模态对话框
            // The window close only hides the dialog, while the buttons dispose it.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // 调整大小
            setSize(getSize().width + 100, getSize().height);
            setTitle(STRINGS[11]);
            setLocationRelativeTo(null);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Read once per event. If it is false, Apply breaks on row 0 before any putFloat, so the
        // table is left unchanged and computed stays false.
        boolean flip = PickingFlags.isEnabled();
        try {
            // 处理取消按钮
            if (event.getSource() == cancelButton) {
                // Undoes only when an Apply loop in this showing ran to completion.
                if (computed) {
                    // 撤销操作
                    UndoManager.getInstance().undo();
                }
                computed = false;
                dispose();
                return;
            }

            // 获取系数
            float scaleFactor = (float) Tools_Widget.extractDouble(scaleField,
                    0.0, -20000000.0, 20000000.0);

            float addDistance = (float) Tools_Widget.extractDouble(offsetField,
                    0.0, -20000000.0, 20000000.0);

            // 处理应用按钮
            if (event.getSource() == applyButton) {
                boolean positiveOnly = positiveOnlyCheckBox.isSelected();

                // 获取拾取表
                ITraceTable traceTable = RefractionContext.getInstance().getPickingSession()
                        .traceTable();

                // 获取列名
                String firstColumnName = firstColumnCombo.getSelectedString();
                String secondColumnName = secondColumnCombo.getSelectedString();
                String targetColumnName = targetColumnCombo.getSelectedString();

                // 确认操作
                int result = JOptionPane.showConfirmDialog(
                        ColumnFormulaDialog.this, STRINGS[1]
                                + targetColumnName + "", STRINGS[4],
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

                if (result == JOptionPane.OK_OPTION) {
                    // 显示等待光标
                    ColumnFormulaDialog.this.setCursor(Cursor
                            .getPredefinedCursor(Cursor.WAIT_CURSOR));

                    // 获取列索引
                    int firstColumnIndex = traceTable
                            .column_indexOfColumn(firstColumnName);
                    int secondColumnIndex = traceTable
                            .column_indexOfColumn(secondColumnName);
                    int targetColumnIndex = traceTable
                            .column_indexOfColumn(targetColumnName);

                    // 计算0 = 1 + s * 2
                    boolean aborted = false;
                    // The index is a long and rowCount() is called again on every pass, so the
                    // loop follows the table's current size.
                    for (long i = 0; i < traceTable.rowCount(); i++) {
                        float firstValue = traceTable
                                .getFloat(i, firstColumnIndex);
                        float secondValue = traceTable.getFloat(i,
                                secondColumnIndex);

                        // 标志未设置时中止计算
                        if (!flip) {
                            aborted = true;
                            break;
                        }

                        // 勾选时仅在两列均为正时套用公式，否则写入默认值
                        float resultValue = addDistance;
                        if (!positiveOnly || (firstValue > 0 && secondValue > 0)) {
                            resultValue = firstValue + scaleFactor * secondValue;
                        }

                        traceTable.putFloat(i, targetColumnIndex, resultValue);

                        // 显示进度
                        if (i % 100000 == 0) {
                            double progress = 100.0 * i / traceTable.rowCount();
                            setPercentDone(progress);
                        }
                    }

                    // On abort computed stays false, so a following Cancel will not call undo.
                    if (!aborted) {
                        computed = true;

                        // 重置光标
                        ColumnFormulaDialog.this.setCursor(Cursor
                                .getDefaultCursor());
                        progressBar.setValue(0);
                    }

                    // Shown once the loop has ended, whether it completed or was aborted, and
                    // names the target column.
                    JOptionPane
                            .showMessageDialog(
                                    null, STRINGS[17]
                                            + targetColumnName, STRINGS[12],
                                    JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void setPercentDone(double percent) {
        try {
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);

            progressBar.setValue((int) (10 * percent));
            progressBar.paintImmediately(0, 0, 500, 30);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // 忽略状态消息
    public void setMessage(String message) {
    }

    // 刷新列列表
    protected void refreshColumnLists() {
        try {
            ITraceTable traceTable = RefractionContext.getInstance().getPickingSession()
                    .traceTable();
            // Passes a string from the table to columns, and all three combos share the resulting
            // list.
            ArrayList<String> columnNames = traceTable.columns(STRINGS[16]);

            firstColumnCombo.setStringArray(columnNames);
            secondColumnCombo.setStringArray(columnNames);
            targetColumnCombo.setStringArray(columnNames);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // 显示对话框并刷新列列表
    public void showDialog(String iconFileName) {
        try {
            // Clearing these flags first means Cancel can only undo work done during this showing.
            computed = false;
            running = false;
            refreshColumnLists();
            // Clears the bar left over from an earlier run before the dialog appears.
            progressBar.setValue(0);
            // Because the dialog is modal, this blocks until a button or the window close ends it.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Holds nineteen strings, indexed 0 to 18 by this class.
     */
    private static final String[] STRINGS;

    // 解码字符串表
    static {
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '+';
        int pos = -1;
        outer:
        while (true) {
            // The seed for the first source. The second source uses 98, set once stage becomes 0.
            int seed = 72;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        // Stage -1 continues outer for each next first-source chunk. Stage 0
                        // breaks to the code below for each next second-source chunk, and at the
                        // end of the second source assigns STRINGS and exits.
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = ""
                                        .length();
                                chunkLength = '\u0015';
                                pos = -1;
                                break;
                        }
                        seed = 98;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    // The seven keys repeat every seven chars, for example index 9 uses 9 % 7 = 2,
                    // the third key.
                    switch (index % 7) {
                        case 0:
                            key = 68;
                            break;
                        case 1:
                            key = 29;
                            break;
                        case 2:
                            key = 10;
                            break;
                        case 3:
                            key = 28;
                            break;
                        case 4:
                            key = 42;
                            break;
                        case 5:
                            key = 118;
                            break;
                        default:
                            key = 54;
                            break;
                    }
                    // XOR with seed ^ key is its own inverse, so the same mask reverses the
                    // encoding.
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
}
