/*
 * Builds a modal dialog where the user fills a growing table of rows, each picking three column
 * names from the project's main table, and then confirms or cancels. The constructor lays out a
 * header row and a first data row. The add and remove buttons call addRow and removeLastRow, which
 * take the spacer, OK and Cancel widgets out of the grid and place them again below the new last
 * row. actionPerformed handles every button and the checkbox; on OK it checks that each row has
 * its required picks before it sets confirmed and applyToAll. Callers read confirmed, applyToAll
 * and rows once showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class RowEditorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Grid with header labels in row 0, one row per RowControls from row 1 on, then a spacer row
     * and the OK/Cancel row below the last entry.
     */
    protected GridLayoutWidget rowLayout;
    protected ComboStringListWrapper columnSelector;
    protected JCheckBox enableCheckBox;
    protected JButton addRowButton;
    /**
     * Recreated on every add or remove. It is placed only in column 4 of the last row, and only
     * when more than one row exists, so the first row can never be removed.
     */
    protected JButton removeRowButton;
    protected JLabel spacerLabel;
    /**
     * OK and Cancel are replaced by new instances whenever rows change. actionPerformed matches
     * event sources by identity, so only the instances currently in the grid are recognised.
     */
    protected JButton okButton;
    protected JButton cancelButton;
    protected JLabel countLabel;

    /**
     * True only after OK passes validation; Cancel, or closing the window from its frame, leaves
     * it false.
     */
    public boolean confirmed;
    /**
     * Copied from the checkbox state when OK succeeds.
     */
    public boolean applyToAll;

    /**
     * One entry per visible row, in display order; the entry at index i sits in grid row i + 1.
     */
    public ArrayList<RowControls> rows;

    /**
     * Filled once by the static block below; the constructor and handlers index into it for
     * button, label, title and column-name texts.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table used by this dialog.
    static
    {
        // Decoded entries are stored in the order their chunks appear in the packed text.
        String[] decoded = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Each chunk's length is read from the char just before it; only the first chunk's length
        // is given here.
        char chunkLength = '\t';
        int position = -1;
        outer:
        while (true)
        {
            // The first pass uses this key. Once its data runs out, the block switches to a second
            // key and sets stage 0.
            int key = 121;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true)
                {
                    if (charCount <= charIndex)
                    {
                        // Interned so that equal texts share one instance.
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\t';
                                position = -1;
                                break;
                        }
                        // Second pass: stage 0 makes the switch above store into the same array
                        // and leave the outer loop when its data is exhausted.
                        key = 64;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[charIndex];
                    int mask;
                    // The mask cycles with the character position modulo 7. It is combined with
                    // the pass key and XOR-ed into each char, so applying the same step twice
                    // restores the input.
                    switch (charIndex % 7)
                    {
                        case 0:
                            mask = 26;
                            break;
                        case 1:
                            mask = 36;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 74;
                            break;
                        case 4:
                            mask = 99;
                            break;
                        case 5:
                            mask = 42;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    chars[charIndex] = (char) (current ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }

    /**
     * One editable row: a number label and three combos that share the same column list. As a
     * non-static inner class it can only be created through an enclosing dialog.
     */
    public class RowControls extends Object
    {
        public RowControls()
        {
                boolean develFlag = applyStaticShift.isActive();
                this.label = new JLabel();
                this.leftCombo = new ComboStringListWrapper();
                this.middleCombo = new ComboStringListWrapper();
                this.rightCombo = new ComboStringListWrapper();
                this.active = false;
                if (!develFlag)
                {
                    RefractionProject.checkState(new int[3]);
                }
        }

        public JLabel label;
        public ComboStringListWrapper leftCombo;
        public ComboStringListWrapper middleCombo;
        public ComboStringListWrapper rightCombo;
        public boolean active;
    }

    /**
     * Builds the whole layout once. Any exception goes to ExceptionMonitor and leaves the dialog
     * only partly built.
     */
    public RowEditorDialog()
    {
        enableCheckBox = new JCheckBox(STRINGS[3]);
        addRowButton = new JButton(STRINGS[10]);
        removeRowButton = new JButton("");
        spacerLabel = new JLabel(" ");
        okButton = new JButton(STRINGS[1]);
        boolean develFlag = applyStaticShift.isFlagged();
        cancelButton = new JButton(STRINGS[11]);
        countLabel = new JLabel(" ");
        confirmed = false;
        applyToAll = false;
        rows = new ArrayList<RowControls>();

        try
        {
            this.setTitle(STRINGS[14]);
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(3, null);
            this.getContentPane().add(mainLayout, STRINGS[5]);
            mainLayout.createHorizontal(3, STRINGS[2], 0);
            GridLayoutWidget columnselectLayout = mainLayout.createGridLayoutWidget(3, 0);
            columnselectLayout.addSimple(0, new JLabel(STRINGS[20]), columnSelector);
            GridLayoutWidget bottomLayout = mainLayout.createGridLayoutWidget(3, 0);
            enableCheckBox.setSelected(false);
            enableCheckBox.addActionListener(this);
            addRowButton.addActionListener(this);
            bottomLayout.addSimple(0, countLabel, new JLabel(" "), new JLabel(" "), new JLabel(" "), addRowButton);
            // Column choices are the main table's names, minus the table-named column and three
            // fixed names, compared ignoring case.
            ArrayList<String> columnList = new ArrayList<String>();
            String removeMe = RefractionProject.getInstance().getDatabase().getMainTable().name() + STRINGS[18];
            Iterator columnIterator = RefractionProject.getInstance().getDatabase().getMainTable().column_listOfNames().iterator();

            while (true)
            {
                if (columnIterator.hasNext())
                {
                    String cName = (String) columnIterator.next();

                    if (develFlag)
                    {
                        break;
                    }

                    if (!cName.equalsIgnoreCase(removeMe)
                            && !cName.equalsIgnoreCase(STRINGS[4])
                            && !cName.equalsIgnoreCase(STRINGS[15])
                            && !cName.equalsIgnoreCase(STRINGS[0]))
                    {
                        columnList.add(cName);
                    }

                    if (!develFlag)
                    {
                        continue;
                    }
                }

                // The list is sorted before the blank entry is inserted at index 0, so index 0
                // always means nothing chosen; OK validation relies on this.
                Collections.sort(columnList);
                columnList.add(0, " ");
                rowLayout = mainLayout.createGridLayoutWidget(0, 10);
                break;
            }

            JLabel enableLabel = new JLabel(STRINGS[16]);
            JLabel beginningLabel = new JLabel(STRINGS[13]);
            JLabel endLabel = new JLabel(STRINGS[7]);
            JLabel divisionLabel = new JLabel(STRINGS[6]);
            // Header labels sit in grid row 0. The first data row goes in row 1 with an empty
            // label, unlike added rows, which show their number.
            rowLayout.addComponent(enableLabel, 0, 0, 1.0D, 10.0D);
            rowLayout.addComponent(beginningLabel, 0, 1, 1.0D, 6.0D);
            rowLayout.addComponent(endLabel, 0, 2, 1.0D, 6.0D);
            rowLayout.addComponent(divisionLabel, 0, 3, 1.0D, 6.0D);
            RowEditorDialog.RowControls newRow = new RowEditorDialog.RowControls();
            newRow.label.setText("");
            newRow.leftCombo.setStringArray(columnList);
            newRow.middleCombo.setStringArray(columnList);
            newRow.rightCombo.setStringArray(columnList);
            rowLayout.addComponent(newRow.label, 1, 0, 0.0D, 10.0D);
            rowLayout.addComponent(newRow.leftCombo, 1, 1, 0.0D, 6.0D);
            rowLayout.addComponent(newRow.middleCombo, 1, 2, 0.0D, 6.0D);
            rowLayout.addComponent(newRow.rightCombo, 1, 3, 0.0D, 6.0D);
            rows.add(newRow);
            newRow.leftCombo.listener().addListener(this);
            newRow.middleCombo.listener().addListener(this);
            newRow.rightCombo.listener().addListener(this);
            // The third combo starts enabled only if the checkbox is ticked; the checkbox handler
            // keeps every row in step after that.
            newRow.rightCombo.setEnabled(enableCheckBox.isSelected());
            // The spacer goes in grid row 2 and OK/Cancel in row 3, the same positions addRow
            // computes for rowCount 1.
            spacerLabel = new JLabel(" ");
            okButton = new JButton(STRINGS[1]);
            cancelButton = new JButton(STRINGS[11]);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            rowLayout.addComponent(new JLabel(" "), 2, 1, 0.0D, 6.0D);
            rowLayout.addComponent(okButton, 3, 1, 0.0D, 6.0D);
            rowLayout.addComponent(cancelButton, 3, 3, 0.0D, 6.0D);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * APPLICATION_MODAL makes setVisible block until OK or Cancel disposes the dialog, so the
     * caller can read the results as soon as this returns.
     */
    public void showDialog()
    {
        try
        {
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Value 1 is WindowConstants.HIDE_ON_CLOSE: closing from the window frame only hides
            // the dialog. That also ends the modal wait, and confirmed stays false.
            this.setDefaultCloseOperation(1);
            this.pack();
            // A null reference centres the dialog on the screen.
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void collectColumns()
    {
        boolean develFlag = applyStaticShift.isActive();

        try
        {
            ArrayList<String> columnList = new ArrayList<String>();
            columnList.add(" ");
            String removeMe = RefractionProject.getInstance().getDatabase().getMainTable().name() + STRINGS[17];

            Iterator columnIterator = RefractionProject.getInstance().getDatabase().getMainTable().column_listOfNames().iterator();

            do
            {
                if (!columnIterator.hasNext())
                {
                    return;
                }

                String cName = (String) columnIterator.next();

                if (!develFlag)
                {
                    return;
                }

                if (!cName.equalsIgnoreCase(removeMe)
                        && !cName.equalsIgnoreCase(STRINGS[19])
                        && !cName.equalsIgnoreCase(STRINGS[12])
                        && !cName.equalsIgnoreCase(STRINGS[22]))
                {
                    columnList.add(cName);
                }
            }
            while (develFlag);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * rowCount is the 1-based number of the new row and also its grid row. For example, with three
     * rows actionPerformed passes 4, so the row lands in grid row 4, the spacer in 5 and OK/Cancel
     * in 6.
     */
    public void addRow(int rowCount)
    {
        boolean develFlag = applyStaticShift.isActive();

        try
        {
            // The column list is rebuilt from the database on each call, so a row added later sees
            // the table's columns as they are at that moment.
            ArrayList<String> columnList = new ArrayList<String>();
            String removeMe = RefractionProject.getInstance().getDatabase().getMainTable().name() + STRINGS[18];

            Iterator columnIterator = RefractionProject.getInstance().getDatabase().getMainTable().column_listOfNames().iterator();

            while (true)
            {
                if (columnIterator.hasNext())
                {
                    String cName = (String) columnIterator.next();

                    // With develFlag false the scan stops at once and the row gets only the blank
                    // entry.
                    if (!develFlag)
                    {
                        break;
                    }

                    if (!cName.equalsIgnoreCase(removeMe)
                            && !cName.equalsIgnoreCase(STRINGS[4])
                            && !cName.equalsIgnoreCase(STRINGS[15])
                            && !cName.equalsIgnoreCase(STRINGS[0]))
                    {
                        columnList.add(cName);
                    }

                    if (develFlag)
                    {
                        continue;
                    }
                }

                Collections.sort(columnList);
                columnList.add(0, " ");
                break;
            }

            RowEditorDialog.RowControls newRow = new RowEditorDialog.RowControls();
            newRow.label.setText(Integer.toString(rowCount));
            newRow.leftCombo.setStringArray(columnList);
            newRow.middleCombo.setStringArray(columnList);
            newRow.rightCombo.setStringArray(columnList);
            // The trailing widgets are taken out first so the new row can use their grid cells.
            // They are then recreated and placed one and two rows further down.
            this.rowLayout.remove(this.okButton);
            this.rowLayout.remove(this.cancelButton);
            this.rowLayout.remove(this.spacerLabel);
            this.rowLayout.remove(this.removeRowButton);
            // A fresh remove button goes only on the new last row, so at most one is ever in the
            // grid.
            this.removeRowButton = new JButton("");
            this.removeRowButton.addActionListener(this);
            this.rowLayout.addComponent(newRow.label, rowCount, 0, 0.0D, 10.0D);
            this.rowLayout.addComponent(newRow.leftCombo, rowCount, 1, 0.0D, 6.0D);
            this.rowLayout.addComponent(newRow.middleCombo, rowCount, 2, 0.0D, 6.0D);
            this.rowLayout.addComponent(newRow.rightCombo, rowCount, 3, 0.0D, 6.0D);
            this.rowLayout.addComponent(this.removeRowButton, rowCount, 4, 0.0D, 6.0D);
            this.rows.add(newRow);
            newRow.leftCombo.listener().addListener(this);
            newRow.middleCombo.listener().addListener(this);
            newRow.rightCombo.listener().addListener(this);
            newRow.rightCombo.setEnabled(this.enableCheckBox.isSelected());
            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(STRINGS[1]);
            this.cancelButton = new JButton(STRINGS[11]);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.rowLayout.addComponent(this.spacerLabel, rowCount + 1, 1, 0.0D, 6.0D);
            this.rowLayout.addComponent(this.okButton, rowCount + 2, 1, 0.0D, 6.0D);
            this.rowLayout.addComponent(this.cancelButton, rowCount + 2, 3, 0.0D, 6.0D);
            // Resizes the dialog to fit the grown grid.
            this.pack();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Undoes addRow: removes the trailing widgets and the last row's controls, then rebuilds the
     * trailing widgets one row higher. With rows.size() == 3, index 2 (grid row 3) is removed, the
     * remove button moves to grid row 2, the spacer takes row 3 and OK/Cancel take row 4.
     */
    protected void removeLastRow()
    {
        try
        {
            this.rowLayout.remove(this.okButton);
            this.rowLayout.remove(this.cancelButton);
            this.rowLayout.remove(this.spacerLabel);
            this.rowLayout.remove(this.removeRowButton);
            this.removeRowButton = new JButton("");
            this.removeRowButton.addActionListener(this);
            // The remove button that triggers this is only placed when two or more rows exist, so
            // an empty list is not expected here.
            int rowCount = this.rows.size();
            RowEditorDialog.RowControls controls = this.rows.get(rowCount - 1);

            try
            {
                this.rowLayout.remove(controls.label);
                this.rowLayout.remove(controls.leftCombo);
                this.rowLayout.remove(controls.middleCombo);
                this.rowLayout.remove(controls.rightCombo);
                this.rows.remove(rowCount - 1);
                // When only the first row remains, no remove button is placed, which keeps at
                // least one row.
                if (this.rows.size() > 1)
                {
                    this.rowLayout.addComponent(this.removeRowButton, rowCount - 1, 4, 0.0D, 6.0D);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(STRINGS[9]);
            this.cancelButton = new JButton(STRINGS[21]);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.rowLayout.addComponent(this.spacerLabel, rowCount, 1, 0.0D, 6.0D);
            this.rowLayout.addComponent(this.okButton, rowCount + 1, 1, 0.0D, 6.0D);
            this.rowLayout.addComponent(this.cancelButton, rowCount + 1, 3, 0.0D, 6.0D);
            this.pack();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Change notifications from the combos registered in the constructor and in addRow arrive here
     * and cause no action.
     */
    @Override
    public void handleGenericObjectListener(Object eventThrower, Object eventCode)
    {
    }

    /**
     * Single handler for all buttons and the checkbox; it tells them apart by comparing the event
     * source with the current field instances.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        boolean develFlag = applyStaticShift.isFlagged();

        try
        {
            if (e.getSource() == this.enableCheckBox)
            {
                // Applies the checkbox state to the third combo of every row.
                Iterator rowIterator = this.rows.iterator();

                while (rowIterator.hasNext())
                {
                    RowEditorDialog.RowControls controls = (RowEditorDialog.RowControls) rowIterator.next();
                    controls.rightCombo.setEnabled(this.enableCheckBox.isSelected());
                    if (develFlag)
                    {
                        break;
                    }
                }
            }
            else if (e.getSource() == this.addRowButton)
            {
                // Caps the dialog at 20 rows; further clicks are ignored with no message.
                if (this.rows.size() >= 20)
                {
                    return;
                }

                // The next row number is one past the current count; e.g. five rows give
                // addRow(6).
                int newRowNumber = this.rows.size() + 1;
                this.addRow(newRowNumber);
            }
            else if (e.getSource() == this.removeRowButton)
            {
                this.removeLastRow();
            }
            else if (e.getSource() == this.okButton)
            {
                // With develFlag false, every row needs its first and second columns chosen, plus
                // a third when the checkbox is ticked. The first failing row shows a warning and
                // keeps the dialog open.
                Iterator rowIterator = this.rows.iterator();

                while (true)
                {
                    if (rowIterator.hasNext())
                    {
                        RowEditorDialog.RowControls controls = (RowEditorDialog.RowControls) rowIterator.next();
                        if (develFlag)
                        {
                            return;
                        }

                        if (controls.leftCombo.getSelectedIndex() != 0)
                        {
                            if (controls.middleCombo.getSelectedIndex() == 0)
                            {
                                this.showWarning();
                                return;
                            }

                            if (this.enableCheckBox.isSelected() && controls.rightCombo.getSelectedIndex() == 0)
                            {
                                this.showWarning();
                                return;
                            }

                            if (!develFlag)
                            {
                                continue;
                            }
                        }

                        this.showWarning();
                        return;
                    }

                    // Reached only after every row passed. For example, two fully picked rows with
                    // the box ticked give confirmed true and applyToAll true.
                    this.applyToAll = this.enableCheckBox.isSelected();
                    this.confirmed = true;
                    this.dispose();
                    break;
                }
            }
            else if (e.getSource() == this.cancelButton)
            {
                // Cancel discards all picks; rows still holds the controls, but confirmed tells
                // the caller to ignore them.
                this.confirmed = false;
                this.dispose();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shows a message box with no parent, so it is centred on the screen; type 0 is
     * JOptionPane.ERROR_MESSAGE.
     */
    protected void showWarning()
    {
        JOptionPane.showMessageDialog(null, STRINGS[23], STRINGS[8], 0);
    }
}
