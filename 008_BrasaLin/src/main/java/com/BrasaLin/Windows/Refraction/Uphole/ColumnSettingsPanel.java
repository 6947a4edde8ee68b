/*
 * Builds a vertical wizard page with a checkbox above a ten-row grid, backed by an in-memory table
 * that has an integer row-id column and three text columns. Each text column is edited through one
 * shared drop-down whose choices come from the item list of the ItemSource. When the page starts,
 * updateRowLabels rewrites matching entries of that shared list into row-based labels. When it
 * finishes, refreshChoices rebuilds the model and drop-downs from the updated list. The checkbox
 * controls only whether the last column can be edited, and the find helpers look up list entries
 * by a marker and a number.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.SettingsTableModel;
import com.BrasaLin.Refraction.Uphole.ItemSource;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

public class ColumnSettingsPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {
    /**
     * Shared with the caller: updateRowLabels replaces entries in source.items in place, so other
     * holders of the same list see the new labels.
     */
    protected ItemSource source;

    protected ArrayList<String> leftItems = new ArrayList<String>();
    protected ArrayList<String> rightItems = new ArrayList<String>();
    protected ArrayList<String> rowKeys = new ArrayList<String>();

    protected TableWidget table = new TableWidget();
    /**
     * Backing store for the grid; refreshChoices wraps this same table in a new model, so cell
     * values survive a rebuild.
     */
    protected Table_Memory memoryTable = new Table_Memory();
    protected SettingsTableModel tableModel;
    protected JCheckBox toggleBox;

    /**
     * Indexes returned by column_append; the code also uses them as JTable column indexes for
     * editors, renderers and widths.
     */
    protected int rowIdColumn;
    protected int firstTextColumn;
    protected int secondTextColumn;
    protected int checkColumn;

    /**
     * Filled once by the static block; every other member reads it only at fixed positions.
     */
    private static final String[] decodedStrings;

    static {
        // Each part is a run of XOR-encoded chunks; the first chunk is 5 long,
        // every later chunk is preceded by a char holding its length.
        String[] strArr = new String[20];
        int decodedStringCount = 0;
        String[] encodedParts = {"", ""};
        int[] partKeys = {75, 66};
        for (int part = 0; part < encodedParts.length; part++) {
            String data = encodedParts[part];
            int dataLen = data.length();
            int blockSize = 5;
            int index = -1;
            while (true) {
                index++;
                char[] toDecode = data.substring(index, index + blockSize).toCharArray();
                for (int i = 0; i < toDecode.length; i++) {
                    int c2;
                    switch (i % 7) {
                        case 0:
                            c2 = 111;
                            break;
                        case 1:
                            c2 = 52;
                            break;
                        case 2:
                            c2 = 66;
                            break;
                        case 3:
                            c2 = 31;
                            break;
                        case 4:
                            c2 = 116;
                            break;
                        case 5:
                            c2 = 25;
                            break;
                        default:
                            c2 = 82;
                            break;
                    }
                    // The mask depends on the part and on the position within the chunk modulo 7;
                    // for part 0 at position 0 it is 75 ^ 111 = 36, and position 7 reuses that
                    // same mask.
                    toDecode[i] = (char) (toDecode[i] ^ (partKeys[part] ^ c2));
                }
                // Results from both parts go into one 20-slot array in order, so the indexes used
                // later depend on the chunk order across both parts.
                strArr[decodedStringCount++] = new String(toDecode).intern();
                index += blockSize;
                if (index >= dataLen) {
                    break;
                }
                // The char after a chunk holds the next chunk's length, and index then moves past
                // that length char at the top of the loop.
                blockSize = data.charAt(index);
            }
        }
        decodedStrings = strArr;
    }

    public ColumnSettingsPanel(final ItemSource itemSource) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        toggleBox = new JCheckBox(decodedStrings[12]);
        try {
            source = itemSource;

            addComponent(toggleBox, 0);
            // Starting unselected keeps the check column read-only until the user ticks the box
            // (see actionPerformed).
            toggleBox.setSelected(false);
            toggleBox.addActionListener(this);

            table.getTable().setGridColor(Color.black);
            table.getTable().setShowGrid(true);
            addComponent(table, 10);

            table.getTable().setModel(new DefaultTableModel());
            memoryTable.setName(decodedStrings[19]);
            rowIdColumn = memoryTable.column_append(decodedStrings[0], DataType.Int);
            firstTextColumn = memoryTable.column_append(decodedStrings[15], DataType.Text);
            secondTextColumn = memoryTable.column_append(decodedStrings[18], DataType.Text);
            checkColumn = memoryTable.column_append(decodedStrings[13], DataType.Text);

            ArrayList<String> choices = new ArrayList<String>();
            // The blank entry comes first; updateRowLabels treats a cell holding exactly " " as
            // empty and skips it.
            choices.add(" ");
            Iterator it = source.items.iterator();
            while (it.hasNext()) {
                String item = (String) it.next();
                // Three specific items are kept out of the drop-down; the test ignores case.
                if (!item.equalsIgnoreCase(decodedStrings[16]) && !item.equalsIgnoreCase(decodedStrings[8])) {
                    if (!item.equalsIgnoreCase(decodedStrings[6])) {
                        choices.add(item);
                    }
                }
            }

            // Each new row stores its own index as its id, so the ids run 0 to 9.
            for (int row = 0; row < 10; row++) {
                int rowIndex = memoryTable.row_increment();
                memoryTable.putInt(rowIndex, rowIdColumn, rowIndex);
            }
            tableModel = new SettingsTableModel(memoryTable);
            table.getTable().setModel(tableModel);


            // A single editor and a single renderer instance are shared by all three text columns,
            // so all three offer the same choices.
            SettingsTableModel.ChoiceCellEditor cellEditor = tableModel.createChoiceEditor(choices);
            SettingsTableModel.ChoiceCellRenderer cellRenderer = tableModel.createChoiceRenderer();

            table.getTable().getColumnModel().getColumn(firstTextColumn).setCellEditor(cellEditor);
            table.getTable().getColumnModel().getColumn(firstTextColumn).setCellRenderer(cellRenderer);

            table.getTable().getColumnModel().getColumn(secondTextColumn).setCellEditor(cellEditor);
            table.getTable().getColumnModel().getColumn(secondTextColumn).setCellRenderer(cellRenderer);

            table.getTable().getColumnModel().getColumn(checkColumn).setCellEditor(cellEditor);
            table.getTable().getColumnModel().getColumn(checkColumn).setCellRenderer(cellRenderer);

            tableModel.setColumnEditable(rowIdColumn, false);
            tableModel.setColumnEditable(firstTextColumn, true);
            tableModel.setColumnEditable(secondTextColumn, true);
            // Editability of the check column follows the checkbox state at build time.
            tableModel.setColumnEditable(checkColumn, toggleBox.isSelected());

            table.setColumnWidth(rowIdColumn, 200);
            table.setColumnWidth(firstTextColumn, 200);
            table.setColumnWidth(secondTextColumn, 200);
            table.setColumnWidth(checkColumn, 200);
        } catch (Exception e) {
            // Any failure is only reported, so the panel can be left partly built, for example
            // without a tableModel.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns the first item that contains the marker (ignoring case) and that equals the number
     * once the pattern is removed, or null when none matches or an error occurs.
     */
    protected String findLabelByNumber(int number) {
        String flagResult = Flags.get();
        try {
            String marker = decodedStrings[11];
            Iterator it = source.items.iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }
                String item = (String) it.next();
                // replaceAll treats decodedStrings[2] as a regular expression, so an item matches
                // number 3 only if everything matching that pattern strips away and leaves text
                // equal to "3".
                if (item.toLowerCase().contains(marker.toLowerCase()) && Integer.toString(number).equalsIgnoreCase(item.replaceAll(decodedStrings[2], ""))) {
                    return item;
                }
            } while (flagResult == null);
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Same search as findLabelByNumber but with its own marker and strip pattern; the result is
     * null on no match, on a non-null flag, or on an error.
     */
    protected String findValueByNumber(int number) {
        String flagResult = Flags.get();
        try {
            String marker = decodedStrings[17];
            Iterator it = source.items.iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }
                String item = (String) it.next();
                if (item.toLowerCase().contains(marker.toLowerCase()) && Integer.toString(number).equalsIgnoreCase(item.replaceAll(decodedStrings[7], ""))) {
                    return item;
                }
            } while (flagResult == null);
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Uses the same strip pattern as findValueByNumber but a different marker, so the two can
     * match different items for the same number.
     */
    protected String findNoteByNumber(int number) {
        String flagResult = Flags.get();
        try {
            String marker = decodedStrings[10];
            Iterator it = source.items.iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }
                String item = (String) it.next();
                if (item.toLowerCase().contains(marker.toLowerCase()) && Integer.toString(number).equalsIgnoreCase(item.replaceAll(decodedStrings[7], ""))) {
                    return item;
                }
            } while (flagResult == null);
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * For every non-blank cell outside the row-id column, each source item equal to the cell text
     * (ignoring case) is replaced by a label built from the column's prefix and the row index.
     */
    protected void updateRowLabels() {
        String flagResult = Flags.get();
        try {
            Table_Abstract t = tableModel.getTable();
            // A non-null flag stops the pass before any row is processed.
            for (int i = 0; i < t.row_count() && flagResult == null; i++) {
                for (int j = 0; j < t.column_count(); j++) {
                    if (j == rowIdColumn) {
                        continue;
                    }
                    String colString = t.getString(i, j);
                    if (colString == null || colString.equalsIgnoreCase(" ")) {
                        continue;
                    }
                    // Replace every item matching the cell text with a label built from the row index
                    Iterator it = source.items.iterator();
                    while (it.hasNext()) {
                        String item = (String) it.next();
                        if (item.equalsIgnoreCase(colString)) {
                            String label = "";
                            if (j == firstTextColumn) {
                                // The first and second text columns append the decimal row index,
                                // so row 5 gives prefix + "5".
                                label = decodedStrings[9] + Integer.toString(i);
                            } else if (j == secondTextColumn) {
                                label = decodedStrings[1] + Integer.toString(i);
                            } else if (j == checkColumn) {
                                // The check column appends the index in binary, so row 5 gives
                                // prefix + "101", and row 2 gives prefix + "10".
                                label = decodedStrings[4] + Integer.toBinaryString(i);
                            }
                            if (label.length() > 0) {
                                // indexOf finds the first entry equal to this item, so when there
                                // are duplicates the earliest one not yet replaced is rewritten.
                                source.items.set(source.items.indexOf(item), label);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Rebuilds the choice list from the current items, skipping three excluded entries, and then
     * rewires a fresh model and editors over the same memoryTable.
     */
    protected void refreshChoices() {
        String flagResult = Flags.get();
        try {
            ArrayList<String> choices = new ArrayList<String>();
            choices.add(" ");
            Iterator it = source.items.iterator();
            while (true) {
                if (it.hasNext()) {
                    String text = (String) it.next();
                    // With a non-null flag the loop exits before a new model is built, and the
                    // editors are then attached to the existing tableModel with a one-entry choice
                    // list.
                    if (flagResult != null) {
                        break;
                    }
                    if (!text.equalsIgnoreCase(decodedStrings[3]) && !text.equalsIgnoreCase(decodedStrings[5]) && !text.equalsIgnoreCase(decodedStrings[14])) {
                        choices.add(text);
                    }
                    continue;
                }
                // A new model replaces the old one in the JTable, so the editors and renderers of
                // the old model are lost and must be set again below.
                tableModel = new SettingsTableModel(memoryTable);
                table.getTable().setModel(tableModel);
                break;
            }

            SettingsTableModel.ChoiceCellEditor choiceCellEditor = tableModel.createChoiceEditor(choices);
            SettingsTableModel.ChoiceCellRenderer choiceCellRenderer = tableModel.createChoiceRenderer();

            table.getTable().getColumnModel().getColumn(firstTextColumn).setCellEditor(choiceCellEditor);
            table.getTable().getColumnModel().getColumn(firstTextColumn).setCellRenderer(choiceCellRenderer);

            table.getTable().getColumnModel().getColumn(secondTextColumn).setCellEditor(choiceCellEditor);
            table.getTable().getColumnModel().getColumn(secondTextColumn).setCellRenderer(choiceCellRenderer);

            table.getTable().getColumnModel().getColumn(checkColumn).setCellEditor(choiceCellEditor);
            table.getTable().getColumnModel().getColumn(checkColumn).setCellRenderer(choiceCellRenderer);

            tableModel.setColumnEditable(rowIdColumn, false);
            tableModel.setColumnEditable(firstTextColumn, true);
            tableModel.setColumnEditable(secondTextColumn, true);
            // The editable flags belong to the new model, so they are applied again here, with the
            // check column following the current checkbox state.
            tableModel.setColumnEditable(checkColumn, toggleBox.isSelected());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Empty: this panel does not react to generic object notifications.
     */
    public void handleGenericObjectListener(Object sender, Object parameters) {
    }

    @Override
    public void onStart() {
        // Runs updateRowLabels when the page is entered, so choices picked earlier become row
        // labels in the shared list before the user continues.
        try {
            updateRowLabels();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onFinish() {
        // Rebuilds the drop-downs when the page is left, so they show the labels written by
        // updateRowLabels.
        refreshChoices();
    }

    @Override
    public void onReset() {
    }

    @Override
    public boolean isPageValid() {
        // The page never blocks the wizard, whatever the grid holds.
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == toggleBox) {
                // Only the check column's editability tracks the checkbox; the other columns keep
                // their fixed settings.
                tableModel.setColumnEditable(checkColumn, toggleBox.isSelected());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getListener() {
        // Returns null, so callers get no listener from this page.
        return null;
    }
}
