/*
 * Modal Swing dialog that lets the user pick one column of the current picking session's trace
 * table and pass its name to the session's exportColumn call. The constructor builds the layout
 * once. showDialog resets the exported flag, refills the combo from the table's column names, and
 * shows the dialog, which blocks the caller until the dialog closes because it is
 * application-modal. actionPerformed handles both buttons, and only an export that returns
 * normally sets exported, so a caller can read it once showDialog returns. Button labels, the
 * title and the BorderLayout constraints come from the STRINGS table that the static initializer
 * fills.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ColumnExportDialog extends JDialog implements ActionListener {

    /**
     * Reads STRINGS at field initialization, which is safe to do because the static initializer
     * has already run by the time any instance field is set.
     */
    protected JButton exportButton = new JButton(STRINGS[0]);

    protected JButton closeButton = new JButton(STRINGS[2]);

    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();

    /**
     * Becomes true only after exportColumn returns without throwing, and showDialog clears it on
     * every showing, so it reflects the latest showing only.
     */
    public boolean exported = false;

    /**
     * Any exception during construction goes to ExceptionMonitor instead of propagating, so the
     * caller still gets a dialog even if it was only partly built.
     */
    public ColumnExportDialog() {
        try {
            // 设置主面板布局
            getContentPane().setLayout(new BorderLayout());

            // 创建主布局
            LinearLayoutWidget mainLayout = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 3, null);

            // 创建网格布局用于输入
            GridLayoutWidget gridWidget = mainLayout
                    .createGridLayoutWidget(3, 0);
            int row = 0;
            gridWidget.addSimple(row++, new JLabel(STRINGS[3]),
                    columnCombo);
            // Called here, before showDialog has supplied any column names to the combo.
            columnCombo.setPreferredSelected(STRINGS[1]);

            // 添加拉伸占位
            mainLayout.addStretch(10);

            // 按钮布局
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(exportButton, 0);
            buttonLayout.addComponent(closeButton, 0);

            exportButton.addActionListener(this);
            closeButton.addActionListener(this);

            // 添加拉伸占位
            buttonLayout.addStretch(10);

            // 添加到内容面板
            getContentPane().add(mainLayout, STRINGS[6]);
            // Both panels are placed with BorderLayout constraint strings taken from the table.
            getContentPane().add(buttonLayout, STRINGS[4]);

            // 对话框设置
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL); // 模态对话框
            // Closing the window only hides it. The buttons call dispose instead.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Widens the packed size by 100 pixels and keeps the packed height.
            setSize(getSize().width + 100, getSize().height);
            setTitle(STRINGS[5]);
            setLocationRelativeTo(null);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog() {
        try {
            exported = false;
            ITraceTable traceTable = RefractionContext.getInstance().getPickingSession()
                    .traceTable();
            // Reads the column list fresh on every showing, so the combo matches the table as it
            // is now.
            ArrayList<String> columnNames = traceTable.columns();
            columnCombo.setStringArray(columnNames);
            // Because the dialog is modal, this call returns only after a button or the window
            // close has ended the dialog.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected boolean canExport() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == exportButton) {
                RefractionContext.getInstance().getPickingSession()
                        .traceTable();
                String columnName = columnCombo.getSelectedString();
                // The export runs on the event thread, so the wait cursor is the only feedback
                // while exportColumn works.
                ColumnExportDialog.this.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                boolean toAll = false;
                com.BrasaLin.Refraction.RefractionContext.getInstance().getPickingSession()
                        .exportColumn(columnName, toAll);
                ColumnExportDialog.this.setCursor(Cursor.getDefaultCursor());
                // Reached only if exportColumn did not throw. An exception jumps to the catch and
                // leaves exported false.
                exported = true;
                this.dispose();
            }
            if (event.getSource() == closeButton) {
                this.dispose();
            }
        } catch (Exception e) {
            // Restores the cursor in case the exception came after the wait cursor was set.
            ColumnExportDialog.this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Holds seven strings, indexed 0 to 6 by this class, and is assigned once by the static
     * initializer.
     */
    private static final String[] STRINGS;

    // 解码字符串表
    static {
        // Slots are filled in order by count, first from one data source and then from a second.
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // The length of the first chunk, held as a char whose code is 13. Each later chunk's
        // length is the char just before that chunk.
        char chunkLength = '\r';
        int pos = -1;
        outer:
        while (true) {
            // The seed for the first source. The second source uses 66, set after the first source
            // runs out.
            int seed = 110;
            pos++;
            // pos++ skips the length char, so the chunk starts on the next char and spans
            // chunkLength chars.
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        // Stage -1 means the first source and 0 the second. On the first source,
                        // each stored chunk either continues outer with the next length or, at the
                        // end, switches to the second source starting with a 25-char chunk. On the
                        // second, the end publishes STRINGS and leaves the loop.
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
                                dataLength = "".length();
                                chunkLength = '\u0019';
                                pos = -1;
                                break;
                        }
                        // Sets up the next second-source chunk. The break drops to the middle
                        // loop, which rereads chars from the new chunk.
                        seed = 66;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    // The key cycles with the position, for example index 8 uses 8 % 7 = 1, the
                    // second key.
                    switch (index % 7) {
                        case 0:
                            key = 99;
                            break;
                        case 1:
                            key = 9;
                            break;
                        case 2:
                            key = 85;
                            break;
                        case 3:
                            key = 74;
                            break;
                        case 4:
                            key = 47;
                            break;
                        case 5:
                            key = 116;
                            break;
                        default:
                            key = 62;
                            break;
                    }
                    // Each char is XORed with seed ^ key. XOR undoes itself, so the same mask
                    // reverses the encoding.
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
}
