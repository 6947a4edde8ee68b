/*
 * A modal Swing dialog that lets the user build between 1 and 20 rows, each picking three columns
 * from the current refraction model's table. The third combo in every row is enabled only while
 * the select-all checkbox is ticked. Adding or removing a row lifts the OK, Cancel and spacer
 * controls out of the grid, then rebuilds them below the new last row and repacks the window. OK
 * checks every row, records the checkbox state and sets confirmed before disposing; Cancel clears
 * confirmed. Because the dialog is modal, callers read rows, confirmed and selectAllChecked once
 * showDialog returns, and every exception goes to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Grid row 0 holds the headers, rows 1..n hold the column rows, and the spacer and OK/Cancel
     * controls sit below the last row.
     */
    protected GridLayoutWidget grid;
    protected ComboStringListWrapper filterCombo;
    protected JCheckBox selectAllBox;
    protected JButton addButton;
    protected JButton removeButton;
    protected JLabel spacerLabel;
    protected JButton okButton;
    protected JButton cancelButton;
    protected JLabel statusLabel;

    /**
     * Set to true only by OK after every row passes validation; Cancel sets it to false.
     */
    public boolean confirmed;
    /**
     * A copy of the checkbox state taken when OK succeeds, so callers can tell whether the third
     * column of each row was required.
     */
    public boolean selectAllChecked;

    /**
     * One grid line; all three combos are filled from the same blank-first column list, so index 0
     * means nothing was chosen.
     */
    public class ColumnRow
    {
        public JLabel indexLabel;
        public ComboStringListWrapper firstColumnCombo;
        public ComboStringListWrapper secondColumnCombo;
        public ComboStringListWrapper thirdColumnCombo;
        public boolean active;

        public ColumnRow()
        {
            this.indexLabel = new JLabel();
            this.firstColumnCombo = new ComboStringListWrapper();
            this.secondColumnCombo = new ComboStringListWrapper();
            this.thirdColumnCombo = new ComboStringListWrapper();
            this.active = false;
        }
    }

    /**
     * Kept in grid order: the entry at list index i sits in grid row i + 1, which is what
     * removeLastRow relies on.
     */
    public ArrayList<ColumnRow> rows;

    public ColumnFilterDialog()
    {
        super();

        this.selectAllBox = new JCheckBox(strings[11]);
        this.addButton = new JButton(strings[15]);
        this.removeButton = new JButton("");
        this.spacerLabel = new JLabel(" ");
        this.okButton = new JButton(strings[12]);
        this.cancelButton = new JButton(strings[17]);
        this.statusLabel = new JLabel(" ");
        this.confirmed = false;
        this.selectAllChecked = false;
        this.rows = new ArrayList<ColumnRow>();

        try
        {
            this.setTitle(strings[4]);
            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layoutWidget = LinearLayoutWidget.vert(3, null);
            this.getContentPane().add(layoutWidget, strings[13]);

            layoutWidget.createHorizontal(3, strings[9], 0);
            GridLayoutWidget filterWidget = layoutWidget.createGridLayoutWidget(3, 0);

            filterWidget.addSimple(0,
                new JLabel(strings[16]),
                this.filterCombo);

            GridLayoutWidget filterFloatLayout = layoutWidget.createGridLayoutWidget(3, 0);

            this.selectAllBox.setSelected(false);
            this.selectAllBox.addActionListener(this);
            this.addButton.addActionListener(this);

            filterFloatLayout.addSimple(0,
                this.statusLabel,
                new JLabel(" "),
                new JLabel(" "),
                new JLabel(" "),
                this.addButton);


            // Collects the table's column names, skipping case-insensitively the table's own name
            // plus a suffix and three fixed names from the string table.
            ArrayList<String> combo_allColumns = new ArrayList<String>();
            String ownColumnName = RefractionContext.getInstance().getModel().getTable().name() + strings[19];
            for(String col_name : RefractionContext.getInstance().getModel().getTable().column_listOfNames())
            {
                if(col_name.equalsIgnoreCase(ownColumnName)) continue;
                if(col_name.equalsIgnoreCase(strings[3])) continue;
                if(col_name.equalsIgnoreCase(strings[14])) continue;
                if(col_name.equalsIgnoreCase(strings[8])) continue;
                combo_allColumns.add(col_name);
            }
            // Sorting happens before the blank is inserted, so the blank stays at index 0; for
            // example, columns "b" and "a" become [" ", "a", "b"].
            Collections.sort(combo_allColumns);
            combo_allColumns.add(0, " "); // add first blank for combo-box
            this.grid = layoutWidget.createGridLayoutWidget(0, 10);

            JLabel header_label = new JLabel(strings[6]);
            JLabel header_combo1 = new JLabel(strings[18]);
            JLabel header_combo2 = new JLabel(strings[2]);
            JLabel header_combo3 = new JLabel(strings[10]);

            // Headers fill row 0 at columns 0 to 3, above the combos they label.
            this.grid.addComponent(header_label, 0, 0, 1.0, 10.0);
            this.grid.addComponent(header_combo1, 0, 1, 1.0, 6.0);
            this.grid.addComponent(header_combo2, 0, 2, 1.0, 6.0);
            this.grid.addComponent(header_combo3, 0, 3, 1.0, 6.0);

            // The first row goes in grid row 1 with an empty label and no remove button, so the UI
            // offers no way to remove it.
            ColumnRow columnRow = new ColumnRow();
            columnRow.indexLabel.setText("");
            columnRow.firstColumnCombo.setStringArray(combo_allColumns);
            columnRow.secondColumnCombo.setStringArray(combo_allColumns);
            columnRow.thirdColumnCombo.setStringArray(combo_allColumns);

            this.grid.addComponent(columnRow.indexLabel, 1, 0, 0.0, 10.0);
            this.grid.addComponent(columnRow.firstColumnCombo, 1, 1, 0.0, 6.0);
            this.grid.addComponent(columnRow.secondColumnCombo, 1, 2, 0.0, 6.0);
            this.grid.addComponent(columnRow.thirdColumnCombo, 1, 3, 0.0, 6.0);
            this.rows.add(columnRow);

            columnRow.firstColumnCombo.listener().addListener(this);
            columnRow.secondColumnCombo.listener().addListener(this);
            columnRow.thirdColumnCombo.listener().addListener(this);
            // The checkbox starts unticked, so the first row's third combo starts disabled.
            columnRow.thirdColumnCombo.setEnabled(this.selectAllBox.isSelected());

            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(strings[23]);
            this.cancelButton = new JButton(strings[20]);

            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            // OK and Cancel go in grid row 3, below a blank row 2, in the same columns as the
            // first and third combos.
            this.grid.addComponent(new JLabel(" "), 2, 1, 0.0, 6.0);
            this.grid.addComponent(this.okButton, 3, 1, 0.0, 6.0);
            this.grid.addComponent(this.cancelButton, 3, 3, 0.0, 6.0);
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    /**
     * Application modality makes setVisible(true) block until OK or Cancel disposes the dialog or
     * the frame hides it. Closing the frame therefore leaves confirmed unchanged.
     */
    public void showDialog()
    {
        try
        {
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    /**
     * Builds a blank-first, unsorted list of column names using the same string-table filter
     * entries as addRow; the list is local to this method.
     */
    protected void loadColumnNames()
    {
        try
        {
            ArrayList<String> combo_allColumns = new ArrayList<String>();
            combo_allColumns.add(" "); // add first blank for combo-box
            String ownColumnName = RefractionContext.getInstance().getModel().getTable().name() + strings[22];
            for(String col_name : RefractionContext.getInstance().getModel().getTable().column_listOfNames())
            {
                if(col_name.equalsIgnoreCase(ownColumnName)) continue;
                if(col_name.equalsIgnoreCase(strings[5])) continue;
                if(col_name.equalsIgnoreCase(strings[7])) continue;
                if(col_name.equalsIgnoreCase(strings[0])) continue;
                combo_allColumns.add(col_name);
            }
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    /**
     * rowNum is both the grid row and the label text. actionPerformed passes rows.size() + 1, so
     * the k-th row is labelled "k". For example, adding to one existing row places the new row at
     * grid row 2, the spacer at 3 and OK/Cancel at 4.
     */
    public void addRow(int rowNum)
    {
        try
        {
            ArrayList<String> combo_allColumns = new ArrayList<String>();
            String ownColumnName = RefractionContext.getInstance().getModel().getTable().name() + strings[22];
            for(String col_name : RefractionContext.getInstance().getModel().getTable().column_listOfNames())
            {
                if(col_name.equalsIgnoreCase(ownColumnName)) continue;
                if(col_name.equalsIgnoreCase(strings[5])) continue;
                if(col_name.equalsIgnoreCase(strings[7])) continue;
                if(col_name.equalsIgnoreCase(strings[0])) continue;
                combo_allColumns.add(col_name);
            }
            Collections.sort(combo_allColumns);
            combo_allColumns.add(0, " "); // add first blank for combo-box

            ColumnRow columnRow = new ColumnRow();
            columnRow.indexLabel.setText(Integer.toString(rowNum));
            columnRow.firstColumnCombo.setStringArray(combo_allColumns);
            columnRow.secondColumnCombo.setStringArray(combo_allColumns);
            columnRow.thirdColumnCombo.setStringArray(combo_allColumns);

            // The trailing controls and the old remove button are taken out first, so that only
            // the newest row carries a remove button.
            this.grid.remove(this.okButton);
            this.grid.remove(this.cancelButton);
            this.grid.remove(this.spacerLabel);
            this.grid.remove(this.removeButton);

            // A fresh remove button replaces the old one, and actionPerformed compares against
            // this field. Only the button on the last row therefore triggers removal.
            this.removeButton = new JButton("");
            this.removeButton.addActionListener(this);

            this.grid.addComponent(columnRow.indexLabel, rowNum, 0, 0.0, 10.0);
            this.grid.addComponent(columnRow.firstColumnCombo, rowNum, 1, 0.0, 6.0);
            this.grid.addComponent(columnRow.secondColumnCombo, rowNum, 2, 0.0, 6.0);
            this.grid.addComponent(columnRow.thirdColumnCombo, rowNum, 3, 0.0, 6.0);
            this.grid.addComponent(this.removeButton, rowNum, 4, 0.0, 6.0);
            this.rows.add(columnRow);

            columnRow.firstColumnCombo.listener().addListener(this);
            columnRow.secondColumnCombo.listener().addListener(this);
            columnRow.thirdColumnCombo.listener().addListener(this);
            columnRow.thirdColumnCombo.setEnabled(this.selectAllBox.isSelected());

            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(strings[23]);
            this.cancelButton = new JButton(strings[20]);

            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.grid.addComponent(this.spacerLabel, rowNum + 1, 1, 0.0, 6.0);
            this.grid.addComponent(this.okButton, rowNum + 2, 1, 0.0, 6.0);
            this.grid.addComponent(this.cancelButton, rowNum + 2, 3, 0.0, 6.0);
            // Repacking grows the window to fit the added row.
            this.pack();
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    /**
     * Expects at least one row. The remove button exists only when two or more rows do, so the UI
     * never calls this with a single row.
     */
    protected void removeLastRow()
    {
        try
        {
            this.grid.remove(this.okButton);
            this.grid.remove(this.cancelButton);
            this.grid.remove(this.spacerLabel);
            this.grid.remove(this.removeButton);

            this.removeButton = new JButton("");
            this.removeButton.addActionListener(this);

            // lastIndex equals both the grid row of the last data row and the row count. For
            // example, with 3 rows it removes list index 2 (grid row 3) and then rebuilds the
            // remove button on grid row 2, the spacer on row 3 and OK/Cancel on row 4.
            int lastIndex = this.rows.size();
            ColumnRow columnRow = this.rows.get(lastIndex - 1);
            this.grid.remove(columnRow.indexLabel);
            this.grid.remove(columnRow.firstColumnCombo);
            this.grid.remove(columnRow.secondColumnCombo);
            this.grid.remove(columnRow.thirdColumnCombo);
            this.rows.remove(lastIndex - 1);

            // When only the first row is left, no remove button is placed, so that row can't be
            // removed.
            if(this.rows.size() > 1)
                this.grid.addComponent(this.removeButton, lastIndex - 1, 4, 0.0, 6.0);

            this.spacerLabel = new JLabel(" ");
            this.okButton = new JButton(strings[23]);
            this.cancelButton = new JButton(strings[20]);

            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.grid.addComponent(this.spacerLabel, lastIndex, 1, 0.0, 6.0);
            this.grid.addComponent(this.okButton, lastIndex + 1, 1, 0.0, 6.0);
            this.grid.addComponent(this.cancelButton, lastIndex + 1, 3, 0.0, 6.0);
            // Repacking shrinks the window after the row is gone.
            this.pack();
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Dispatch compares the source to the current field values; the buttons rebuilt by
            // addRow and removeLastRow are always reassigned to these fields.
            if(event.getSource() == this.selectAllBox)
            {
                // Ticking or unticking the box enables or disables the third combo on every
                // existing row; addRow applies the same state to new rows.
                for(ColumnRow columnRow : this.rows)
                    columnRow.thirdColumnCombo.setEnabled(this.selectAllBox.isSelected());
            }
            else if(event.getSource() == this.addButton) // add col to grid
            {
                // Rows are capped at 20, so grid rows 1 to 20 hold data and the controls go no
                // lower than rows 21 and 22.
                if(this.rows.size() >= 20) return;
                int rowNum =  this.rows.size() + 1;
                this.addRow(rowNum);
            }
            else if(event.getSource() == this.removeButton) // remove col
            {
                this.removeLastRow();
            }
            else if(event.getSource() == this.okButton)
            {
                // verify
                for(ColumnRow columnRow : this.rows)
                {
                    // Index 0 is the blank entry. A blank first or second combo, or a blank third
                    // combo while the box is ticked, shows the warning and keeps the dialog open
                    // without changing confirmed.
                    if(columnRow.firstColumnCombo.getSelectedIndex() == 0)
                    {
                        this.showWarning();
                        return;
                    }
                    if(columnRow.secondColumnCombo.getSelectedIndex() == 0)
                    {
                        this.showWarning();
                        return;
                    }
                    if(this.selectAllBox.isSelected())
                    {
                        if(columnRow.thirdColumnCombo.getSelectedIndex() == 0)
                        {
                            this.showWarning();
                            return;
                        }
                    }
                }
                // The checkbox state is stored before dispose so it is still readable after
                // showDialog returns.
                this.selectAllChecked = this.selectAllBox.isSelected();
                this.confirmed = true;
                this.dispose();
            }
            else if(event.getSource() == this.cancelButton)
            {
                // Cancel skips validation entirely.
                this.confirmed = false;
                this.dispose();
            }
        }
        catch(Exception excp)
        {
            ExceptionMonitor.add(excp);
        }
    }

    protected void showWarning()
    {
        // Shows an error-type message box with no parent component; its text and title come from
        // the string table.
        JOptionPane.showMessageDialog(null, strings[1], strings[21],  JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Combo change notifications are accepted but ignored; the selections are read only when OK is
     * pressed.
     */
    public void handleGenericObjectListener(Object caster, Object listenerCall) {}
    /**
     * Indexed by the dialog for every label, title, filter name and layout constraint, and filled
     * once by the static block below.
     */
    private static final String strings[];
    /**
     * Reads segments from a source string, where each segment's length is the char that comes
     * before it. Every char in a segment is XORed with key ^ mask, with the mask picked by
     * position mod 7, and each result is interned and stored in order in ss.
     */
    static // decodes the string table
    {
        String ss[] = new String[24];
        int count = 0;
        String s = "";
        int length = s.length();
        char segmentLength = '\t';
        int pos = -1;
        outer:
        while(true)
        {
            // The first source uses key 101. At position 0 the mask is 3, so a char is XORed with
            // 101 ^ 3 = 102.
            int key = 101;
            pos++;
            String segment = s.substring(pos, pos + segmentLength);
            int mode = -1;
            while(true)
            {
                char chars[] = segment.toCharArray();
                for(int n = 0; n < chars.length; n++)
                {
                    int mask;
                    switch(n % 7)
                    {
                    case 0:
                        mask = 3;
                        break;

                    case 1:
                        mask = 102;
                        break;

                    case 2:
                        mask = 111;
                        break;

                    case 3:
                        mask = 87;
                        break;

                    case 4:
                        mask = 63;
                        break;

                    case 5:
                        mask = 92;
                        break;

                    default:
                        mask = 108;
                        break;
                    }
                    chars[n] = (char)(chars[n] ^ (key ^ mask));
                }
                String decoded = (new String(chars)).intern();
                // Mode -1 marks the first source. When it runs out, the default branch switches to
                // the second source with a segment length of 2, and the lines after the switch
                // start it with key 65.
                switch(mode)
                {
                case 0:
                    ss[count++] = decoded;
                    pos += segmentLength;
                    if(pos < length)
                    {
                        segmentLength = s.charAt(pos);
                        break;
                    }
                    // Mode 0 marks the second source; using up its text ends both loops.
                    break outer;

                default:
                    ss[count++] = decoded;
                    pos += segmentLength;
                    if(pos < length)
                    {
                        segmentLength = s.charAt(pos);
                        continue outer;
                    }
                    s = "";
                    length = s.length();
                    segmentLength = 2;
                    pos = -1;
                    break;
                }
                // For the second source, position 0 XORs with 65 ^ 3 = 66.
                key = 65;
                pos++;
                segment = s.substring(pos, pos + segmentLength);
                mode = 0;
            }
        }
        strings = ss;
    }
}
