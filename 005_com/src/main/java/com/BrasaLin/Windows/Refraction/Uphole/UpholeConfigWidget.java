/*
 * Shows a ten-row editable table for an UpholeData object inside a wizard and writes the user's
 * choices back into its entries list. Each row of an in-memory table holds a read-only index plus
 * name, value and flag cells, and each cell is picked from a drop-down of the object's entries.
 * The checkbox switches whether the flag column can be edited. enterPage rebuilds the table model
 * and drop-down around the same in-memory table, and applyPage replaces each chosen entry with a
 * prefixed row number.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.SelectableTableModel;
import com.BrasaLin.Refraction.Uphole.UpholeData;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

/**************************************************************************************************
 * Specialized widget for configuring an UpholeData object, implemented as a WizardPage.
 *
 **************************************************************************************************/
public class UpholeConfigWidget extends LinearLayoutWidget
        implements WizardPage, ActionListener, GenericObjectListener.Listener {

    /**
     * Object being configured; its entries list supplies the drop-down choices and is edited in
     * place by rewriteEntries.
     */
    protected UpholeData
            upholeSource;

    protected ArrayList<String>
            labels,
            values,
            options;

    protected TableWidget
            table;

    /**
     * Holds the cell values; it survives model rebuilds, so edits made before refreshFilteredModel
     * are kept.
     */
    protected Table_Memory
            memoryTable;

    /**
     * Replaced on each refreshFilteredModel call, so listeners must not keep an older instance.
     */
    protected SelectableTableModel
            tableModel;

    protected JCheckBox
            checkBox;

    /**
     * Positions returned by column_append, used both as table-model column indices and as cell
     * coordinates in memoryTable.
     */
    protected int
            indexColumn,
            nameColumn,
            valueColumn,
            flagColumn;

    /**
     * Filled once by the static block; indices used below run from 0 to 19, matching the 20 slots
     * allocated.
     */
    private static final String[] STRINGS;

 // Decodes the encoded string table

    static {
        String[] decoded = new String[20];
        int count = 0;
        // The second block continues filling from the count returned by the first, so both blocks
        // share one array.
        count = decodeBlock("", 5, 118, decoded, count);
        decodeBlock("", '\t', 31, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Splits data into chunks, the first of firstLength chars and each later one of the length
     * given by the char before it, XORs every char with key combined with a mask that cycles with
     * position modulo 7, and stores each chunk at out[count]. Returns the next free index.
     */
    private static int decodeBlock(String data, int firstLength, int key, String[] out, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                // The mask depends only on the position within the chunk, so each chunk restarts
                // the cycle at its own first char.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interned so the stored strings can be compared by identity as well as by equals.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
         // Each following chunk is prefixed by its length
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    public UpholeConfigWidget(UpholeData object) {

        super(Direction.Vertical, 3, null);

        labels = new ArrayList<String>();
        values = new ArrayList<String>();
        options = new ArrayList<String>();
        table = new TableWidget();
        memoryTable = new Table_Memory();
        checkBox = new JCheckBox(STRINGS[15]);

        try {

            upholeSource = object;

         // Set up the table widget and the checkbox that enables editing of the flag column

            addComponent(checkBox, 0);
            checkBox.setSelected(false);
            checkBox.addActionListener(this);

            table.getTable().setGridColor(Color.black);
            table.getTable().setShowGrid(true);

            addComponent(table, 10);

            table.getTable().setModel(new DefaultTableModel());

         // Build the Table Model and allow specific table components to be editable

            memoryTable.setName(STRINGS[2]);
            indexColumn = memoryTable.column_append(STRINGS[0], DataType.Int);
            nameColumn = memoryTable.column_append(STRINGS[17], DataType.Text);
            valueColumn = memoryTable.column_append(STRINGS[16], DataType.Text);
            flagColumn = memoryTable.column_append(STRINGS[7], DataType.Text);

         // Fill the list of string options which become available during editing.

            ArrayList<String> v = new ArrayList<String>();
            // A blank choice lets a cell be left unassigned; rewriteEntries skips cells holding
            // exactly this value.
            v.add(" ");

            // Entries equal to any of three table strings, ignoring case, are left out of the
            // choices.
            for(String item : upholeSource.entries) {
                if(!(item.equalsIgnoreCase(STRINGS[1]) ||
                        item.equalsIgnoreCase(STRINGS[8]) ||
                        item.equalsIgnoreCase(STRINGS[11]))) {
                    v.add(item);
                }
            }

            // Creates ten rows; row_increment returns the new row's number, which is also stored
            // as its visible index.
            for(int n=0; n<10; n++) {
                int r = memoryTable.row_increment();
                memoryTable.putInt(r, indexColumn, r);
            }

            // The model must be installed before the column model has columns to attach editors
            // and renderers to.
            tableModel = new SelectableTableModel(memoryTable);
            table.getTable().setModel(tableModel);

            // One editor and renderer are shared by all three editable columns, so they all offer
            // the same list of choices.
            SelectableTableModel.ListCellEditor e = tableModel.createCellEditor(v);
            SelectableTableModel.ListCellRenderer2 r = tableModel.createCellRenderer();

            table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(r);
            table.getTable().getColumnModel().getColumn(valueColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(valueColumn).setCellRenderer(r);
            table.getTable().getColumnModel().getColumn(flagColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(flagColumn).setCellRenderer(r);

            tableModel.setColumnEditable(indexColumn, false);
            tableModel.setColumnEditable(nameColumn, true);
            tableModel.setColumnEditable(valueColumn, true);
            // The flag column starts read-only because the checkbox is initially unselected.
            tableModel.setColumnEditable(flagColumn, checkBox.isSelected());

         // Set the column widths

            table.setColumnWidth(indexColumn, 200);
            table.setColumnWidth(nameColumn, 200);
            table.setColumnWidth(valueColumn, 200);
            table.setColumnWidth(flagColumn, 200);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the first entry that contains the match string, ignoring case, and equals the
     * decimal index once every regex match of a second string is removed. For index 3, a stripped
     * text of "3" matches. Errors are reported and null is returned.
     */
    protected String findEntryByIndex(int index) {
        try {
            String match = STRINGS[6];
            for(String item : upholeSource.entries) {
                if(item.toLowerCase().contains(match.toLowerCase())) {
                    String v = item.replaceAll(STRINGS[13], "");
                    if(Integer.toString(index).equalsIgnoreCase(v) == true) {
                        return item;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Same search as findEntryByIndex with a different match string and removal pattern.
     */
    protected String findLabelEntry(int index) {
        try {
            String match = STRINGS[9];
            for(String item : upholeSource.entries) {
                if(item.toLowerCase().contains(match.toLowerCase())) {
                    String v = item.replaceAll(STRINGS[5], "");
                    if(Integer.toString(index).equalsIgnoreCase(v) == true) {
                        return item;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Shares the removal pattern of findLabelEntry but matches on a different string.
     */
    protected String findDescriptionEntry(int index) {
        try {
            String match = STRINGS[19];
            for(String item : upholeSource.entries) {
                if(item.toLowerCase().contains(match.toLowerCase())) {
                    String v = item.replaceAll(STRINGS[5], "");
                    if(Integer.toString(index).equalsIgnoreCase(v) == true) {
                        return item;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * For every non-blank name, value or flag cell, finds entries equal to the cell text, ignoring
     * case, and replaces each one with a column-specific prefix plus the row number.
     */
    protected void rewriteEntries() {

        try {

            Table_Abstract t = tableModel.getTable();

            for(int r=0; r<t.row_count(); r++) {
                for(int c=0; c<t.column_count(); c++) {
                    if(c != indexColumn) {

                        String s = t.getString(r, c);
                        // A null or blank cell means no choice was made, so no entry is touched.
                        if(s != null && s.equalsIgnoreCase(" ") == false) {
                            String s_a = "";

                            for(String item : upholeSource.entries) {
                                // Matching ignores case, so every entry differing only in case
                                // from the cell is renamed too.
                                if(item.equalsIgnoreCase(s)) {

                                    if(c == nameColumn) {
                                        // Name and value columns append the decimal row number, so
                                        // row 5 gives the prefix followed by "5".
                                        s_a = STRINGS[12] + Integer.toString(r);
                                    } else if(c == valueColumn) {
                                        s_a = STRINGS[3] + Integer.toString(r);
                                    } else if(c == flagColumn) {
                                        // The flag column appends the row in binary, so row 5
                                        // gives the prefix followed by "101" and row 0 gives "0".
                                        s_a = STRINGS[4] + Integer.toBinaryString(r);
                                    }

                                    if(s_a.length() > 0) {
                                        // indexOf finds the first equal element, which with
                                        // duplicates can be an earlier copy than the one matched.
                                        upholeSource.entries.set(upholeSource.entries.indexOf(item), s_a);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rebuilds the choices from the current entries, which earlier applyPage calls may have
     * renamed, and wraps the existing memoryTable in a new model.
     */
    protected void refreshFilteredModel() {

        try {

         // Fill the list of string options which become available during editing.

            ArrayList<String> v = new ArrayList<String>();
            v.add(" ");

            for(String item : upholeSource.entries) {
                // The excluded strings here are different table entries from those used in the
                // constructor.
                if(!(item.equalsIgnoreCase(STRINGS[10]) ||
                        item.equalsIgnoreCase(STRINGS[14]) ||
                        item.equalsIgnoreCase(STRINGS[18]))) {
                    v.add(item);
                }
            }

            // A new model drops the editors and editable flags set on the previous one, so all of
            // them are applied again below.
            tableModel = new SelectableTableModel(memoryTable);
            table.getTable().setModel(tableModel);

            SelectableTableModel.ListCellEditor e = tableModel.createCellEditor(v);
            SelectableTableModel.ListCellRenderer2 r = tableModel.createCellRenderer();

            table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(r);
            table.getTable().getColumnModel().getColumn(valueColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(valueColumn).setCellRenderer(r);
            table.getTable().getColumnModel().getColumn(flagColumn).setCellEditor(e);
            table.getTable().getColumnModel().getColumn(flagColumn).setCellRenderer(r);

            tableModel.setColumnEditable(indexColumn, false);
            tableModel.setColumnEditable(nameColumn, true);
            tableModel.setColumnEditable(valueColumn, true);
            // Reads the checkbox so the flag column's editability survives the rebuild.
            tableModel.setColumnEditable(flagColumn, checkBox.isSelected());

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Commits the table choices to the UpholeData entries; failures are reported rather than
     * thrown.
     */
    @Override
    public void applyPage() {

        try {

            rewriteEntries();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public GenericObjectListener getListener() {
        // No listener is exposed to the wizard.
        return null;
    }

    @Override
    public boolean isPageValid() {
        // Any table state, including all blank cells, is accepted.
        return true;
    }

    @Override
    public void enterPage() {
        // Refreshing on entry makes the drop-down reflect entries changed since the page was last
        // shown.
        refreshFilteredModel();
    }

    /**
     * No state is saved on leaving; changes reach the data only through applyPage.
     */
    @Override
    public void leavePage() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        try {

            // Acts on the current tableModel; the value is also reapplied when the model is
            // rebuilt.
            if(e.getSource() == checkBox) {
                tableModel.setColumnEditable(flagColumn, checkBox.isSelected());
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Notifications are ignored.
     */
    public void handleGenericObjectListener(Object sender, Object value) {
    }
}
