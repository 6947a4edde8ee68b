/*
 * A modal dialog copies one numeric column from a source table into a column of a destination
 * table, matching rows by an integer key column. The first table and column combos pick the source
 * and the second pair picks the destination. Changing a table combo or either option checkbox
 * reloads the column lists. Apply runs mergeColumn once for each ticked option, and each run reads
 * both tables through their JdbcSession, rewrites the destination column in memory and writes it
 * back. All visible text comes from messageLabels, which the static block fills when the class
 * loads.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class MergeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Builds the widgets, lays out a top panel (two table/column grids plus the option checkboxes)
     * and a bottom button row, then sizes and centres the dialog. Any exception is handed to
     * ExceptionMonitor, so a failure can leave a partly built dialog rather than throwing to the
     * caller.
     */
    public MergeDialog(String defaultString)
    {
        applyButton = new JButton(messageLabels[14]);
        cancelButton = new JButton(messageLabels[21]);

        firstColumnCombo = new ComboStringListWrapper();
        firstTableCombo = new ComboStringListWrapper();
        secondColumnCombo = new ComboStringListWrapper();
        secondTableCombo = new ComboStringListWrapper();
        optionACheckBox = new JCheckBox(messageLabels[13]);
        optionBCheckBox = new JCheckBox(messageLabels[18]);

        try
        {
            getContentPane().setLayout(new BorderLayout());

            // Create panel layout
            LinearLayoutWidget top = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget topGrid = top.createGridLayoutWidget(3, messageLabels[26], 0);
            topGrid.addSimple(0, new JLabel(messageLabels[6]), firstTableCombo);
            topGrid.addSimple(1, new JLabel(messageLabels[11]), firstColumnCombo);


            topGrid = top.createGridLayoutWidget(3, messageLabels[24], 0);
            topGrid.addSimple(0, new JLabel(messageLabels[10]), secondTableCombo);
            topGrid.addSimple(1, new JLabel(messageLabels[16]), secondColumnCombo);

            // Only the table combos report to handleGenericObjectListener; the column combos have
            // no listener, so picking a column triggers nothing.
            firstTableCombo.listener().addListener(this);
            secondTableCombo.listener().addListener(this);

            // Both combos receive the same preferred entry, so source and destination start out
            // naming the same table.
            firstTableCombo.setPreferredSelected(defaultString);
            secondTableCombo.setPreferredSelected(defaultString);

            // Fill in items
            ArrayList<String> modelNames =
                RefractionModel.getInstance().getModelNames();
            // The same model-name list fills both sides, so any table can be the source or the
            // destination.
            firstTableCombo.setStringArray(modelNames);
            secondTableCombo.setStringArray(modelNames);

            LinearLayoutWidget box = top.createHorizontal(3, messageLabels[12], 0);

            box.addComponent(optionACheckBox, 0);
            box.addComponent(optionBCheckBox, 0);
            // Both options start ticked, so the first column lists come from getCombinedNames.
            optionACheckBox.setSelected(true);
            optionBCheckBox.setSelected(true);
            optionACheckBox.addActionListener(this);
            optionBCheckBox.addActionListener(this);


            // Create buttons along bottom
            LinearLayoutWidget bottom = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(applyButton, 0);
            bottom.addComponent(cancelButton, 0);
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            bottom.addStretch(10);

            this.getContentPane().add(top, messageLabels[8]);
            this.getContentPane().add(bottom, messageLabels[15]);

            // With APPLICATION_MODAL, setVisible(true) in showDialog blocks until the dialog is
            // hidden or disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);


            pack();

            // pack() fits the content exactly, and the extra 100 pixels of width give the combos
            // room for longer names.
            this.setSize(getSize().width + 100, getSize().height);
            this.setTitle(messageLabels[3]);
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * A change of table selection reloads only the column list on that side. Other senders are
     * ignored.
     */
    public void handleGenericObjectListener(Object _sender, Object _data)
    {
        try
        {
            if (_sender == secondTableCombo) this.updateSecondColumn();
            else if (_sender == firstTableCombo) this.updateFirstColumn();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Reloads both table lists from the model in the same way the constructor first fills them.
     */
    protected void refreshLists()
    {
        try
        {
            ArrayList<String> modelNames =
                RefractionModel.getInstance().getModelNames();
            firstTableCombo.setStringArray(modelNames);
            secondTableCombo.setStringArray(modelNames);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Rebuilds the source column list from the ticked options: both ticked gives
     * getCombinedNames(dbName, true), A only gives getOptionANames, and B only gives
     * getOptionBNames. With neither ticked, names stays null and the combo is left empty.
     */
    protected void updateFirstColumn()
    {
        try
        {
            firstColumnCombo.removeAllItems();

            String dbName = firstTableCombo.getSelectedString();
            ArrayList<String> names = null;

            if (optionACheckBox.isSelected() && optionBCheckBox.isSelected())
            {
                names =
                    RefractionModel.getInstance().getCombinedNames(dbName, true);
            }
            else if (optionACheckBox.isSelected() && !optionBCheckBox.isSelected())
            {
                names = RefractionModel.getInstance().getOptionANames(dbName);
            }
            else if (!optionACheckBox.isSelected() && optionBCheckBox.isSelected())
            {
                names = RefractionModel.getInstance().getOptionBNames(dbName);
            }

            if (names != null)
            {
                firstColumnCombo.setStringArray(names);
            }

            // This is the only place that sets Apply's enabled state. It is enabled only while at
            // least one option is ticked, so updateFirstColumn must run after every option change.
            applyButton.setEnabled(optionACheckBox.isSelected()
                || optionBCheckBox.isSelected());
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Builds the destination column list with the same three-way choice as updateFirstColumn, but
     * leaves the Apply button's state alone.
     */
    protected void updateSecondColumn()
    {
        try
        {
            secondColumnCombo.removeAllItems();

            String dbName = secondTableCombo.getSelectedString();
            ArrayList<String> names = null;

            if (optionACheckBox.isSelected() && optionBCheckBox.isSelected())
            {
                names =
                    RefractionModel.getInstance().getCombinedNames(dbName, true);
            }
            else if (optionACheckBox.isSelected() && !optionBCheckBox.isSelected())
            {
                names = RefractionModel.getInstance().getOptionANames(dbName);
            }
            else if (!optionACheckBox.isSelected() && optionBCheckBox.isSelected())
            {
                names = RefractionModel.getInstance().getOptionBNames(dbName);
            }


            if (names != null)
            {
                secondColumnCombo.setStringArray(names);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void prepare()
    {
    }

    /**
     * Fills both column lists before the dialog is shown, because the combos only reload on later
     * selection changes. The call to requestFocus runs only after the modal dialog closes.
     */
    public void showDialog()
    {
        try
        {
            prepare();
            updateFirstColumn();
            updateSecondColumn();
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Copies the selected source column into the selected destination column for the table group
     * named _dbName. The destination table (second combo) is queried first, and a map is built
     * from its key column (_dbName plus label 22) to row index. The source table (first combo) is
     * then queried, and each source row's value is written into the destination row with the same
     * key (_dbName plus label 23). Finally updateColumn writes back only the changed column.
     */
    protected void mergeColumn(String _dbName)
    {
        // a non-null value stops the copy loops early
        String merge = LoopGuard.abortReason();
        try
        {
            String columnName = secondColumnCombo.getSelectedString();
            String sourceColumnName = firstColumnCombo.getSelectedString();
            String destTab = secondTableCombo.getSelectedString();
            String sourceTab = firstTableCombo.getSelectedString();

            JdbcSession destSession =
                RefractionModel.getInstance().getSession(destTab);
            JdbcSession sourceSession =
                RefractionModel.getInstance().getSession(sourceTab);

            // The format string takes _dbName, the column name and _dbName again, in that order,
            // and the source query below is built the same way.
            String destCommand =
                String.format(messageLabels[17], _dbName, columnName, _dbName);

            Table_Abstract destTable =
                destSession.query(_dbName, destCommand, 10000000);

            int index = destTable.column_indexOfColumn(_dbName + messageLabels[22]);
            int destIndex = destTable.column_indexOfColumn(columnName);

            HashMap_Integer map = new HashMap_Integer();
            for (int i = 0; i < destTable.row_count(); i++)
            {
                map.put(destTable.getInt(i, index), i);
                // An early return here or in the copy loop skips updateColumn, so nothing is
                // written back to the destination.
                if (merge != null) return;
            }

            String sourceCommand =
                String.format(messageLabels[5], _dbName, sourceColumnName,
                    _dbName);

            Table_Abstract sourceTable =
                sourceSession.query(_dbName, sourceCommand, 10000000);

            index = sourceTable.column_indexOfColumn(_dbName + messageLabels[23]);
            int srcIndex = sourceTable.column_indexOfColumn(sourceColumnName);

            for (int row = 0; row < sourceTable.row_count(); row++)
            {
                int key = sourceTable.getInt(row, index);
                // The destination row is looked up by the source row's key value, not by its
                // position, so the two tables may list their rows in different orders.
                int toRow = map.get(key);


                double value = sourceTable.getDouble(row, srcIndex);
                destTable.putDouble(toRow, destIndex, value);
                if (merge != null) return;
            }


            destSession.updateColumn(destTable, columnName);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Option checkboxes refresh both column lists. Apply checks the destination column, asks for
     * confirmation, then merges once per ticked option, each time with a different label as
     * _dbName. Cancel disposes the dialog.
     */
    @Override public void actionPerformed(ActionEvent arg0)
    {
        try
        {
            if (arg0.getSource() == optionACheckBox || arg0.getSource() == optionBCheckBox)
            {
                updateFirstColumn();
                updateSecondColumn();
            }
            else
            {
                if (arg0.getSource() == applyButton)
                {
                    String columnName = secondColumnCombo.getSelectedString();

                    // Two destination column names, compared without regard to case, are refused
                    // with an error message before anything is changed.
                    if (columnName.equalsIgnoreCase(messageLabels[4]) || columnName.equalsIgnoreCase(messageLabels[9]))
                    {
                        JOptionPane.showMessageDialog(null, messageLabels[0],
                            messageLabels[25], JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    int opt =
                        JOptionPane.showConfirmDialog(null, messageLabels[2] + columnName,
                            "", JOptionPane.YES_NO_OPTION);

                    // JOptionPane.OK_OPTION has the same value as YES_OPTION, so only a Yes answer
                    // lets the merge go on.
                    if (opt != JOptionPane.OK_OPTION)
                        return;

                    if (this.optionACheckBox.isSelected()) this.mergeColumn(messageLabels[19]);
                    if (this.optionBCheckBox.isSelected()) this.mergeColumn(messageLabels[1]);

                    // mergeColumn catches its own exceptions, so this completion message appears
                    // even when a merge fails partway.
                    JOptionPane.showMessageDialog(null, messageLabels[20],
                        messageLabels[7],
                        JOptionPane.INFORMATION_MESSAGE);

                }

                if (arg0.getSource() == cancelButton)
                {
                    this.dispose();
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The first* combos choose the source of the copy and the second* combos choose the
     * destination, as mergeColumn reads them.
     */
    protected ComboStringListWrapper firstColumnCombo;
    protected ComboStringListWrapper firstTableCombo;
    protected ComboStringListWrapper secondColumnCombo;
    protected ComboStringListWrapper secondTableCombo;


    protected JCheckBox optionACheckBox;
    protected JCheckBox optionBCheckBox;

    protected JButton applyButton;
    protected JButton cancelButton;
    protected JButton resetButton;
    protected JButton previewButton;

    private static final String[] messageLabels;

    // decodes the message table
    static
    {
        String[] decoded = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = ' ';
        int position = -1;
        outer: while (true)
        {
            int seed = 45;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                int currentPass = pass;
                int unusedPass = pass;
                char[] source = chunk.toCharArray();
                int charCount = source.length;
                char[] chars = source;
                int key = seed;
                int index = 0;
                while (true)
                {
                    int remaining = charCount;
                    char[] unusedChars = chars;
                    int unusedKey = key;
                    charCount = remaining;
                    if (remaining <= index)
                    {
                        String text = new String(chars).intern();
                        int unusedCount = charCount;
                        // On the first pass, currentPass is -1 and takes the default branch. After
                        // the switch to the second source, pass is set to 0, so case 0 handles
                        // every later run.
                        switch (currentPass)
                        {
                            case 0:
                                decoded[count++] = text;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                messageLabels = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\u0013';
                                position = -1;
                                break;
                        }
                        seed = 21;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char[] target = chars;
                    int activeKey = key;
                    int slot = index;
                    char current = target[slot];
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 11;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 41;
                            break;
                        case 3:
                            mask = 33;
                            break;
                        case 4:
                            mask = 50;
                            break;
                        case 5:
                            mask = 74;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    target[slot] = (char) (current ^ (activeKey ^ mask));
                    index++;
                }
            }
        }
    }
}
