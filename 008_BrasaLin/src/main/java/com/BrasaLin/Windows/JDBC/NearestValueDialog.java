/*
 * A modal Swing dialog that fills one column of a project table with values taken from a table in
 * the JDBC database, matching rows by the nearest key. The constructor picks the destination table
 * from the project by a kind string and builds the combos. Changing the chosen database table
 * refreshes every column combo through the listener callback. OK checks the chosen column, then
 * runs one of three fill methods; each one queries the database table, scans it once per
 * destination row for the closest key within 0.5, writes the matches into the in-memory table and
 * stores that column through the project's data connection. Exceptions go to ExceptionMonitor
 * instead of being thrown.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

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

public class NearestValueDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    /**
     * Kind string from the caller; it chooses between the project's shot table and receiver table,
     * and it is only read in the constructor.
     */
    protected String tableKind;
    protected RefractionProject database;
    /**
     * Destination table that the fill methods read keys from and write results into, in memory and
     * then through updateColumn.
     */
    protected Table_Abstract table;
    /**
     * Set from columnHasSingleValue in the constructor. When true, the filter row is left out of
     * the grid, and validateAndApply treats the data as filtered, so it never calls
     * fillNearestByTwoKeys.
     */
    protected boolean firstColumnSingle;
    /**
     * When true, the second key combo is left out of the grid; validateAndApply uses it to choose
     * between the single-key and the two-key fills.
     */
    protected boolean secondColumnSingle;
    protected int secondColumnIndex;
    protected int firstColumnIndex;
    /**
     * These field initializers read the static labels array, which the static initializer has
     * already filled by the time any instance is built.
     */
    protected JButton okButton = new JButton(labels[5]);
    protected JCheckBox enableFilterCheckBox = new JCheckBox(labels[8]);
    protected JButton cancelButton = new JButton(labels[18]);
    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper keyColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper filterColumnCombo = new ComboStringListWrapper();
    /**
     * Lists the destination table's columns; the chosen name is both the column that gets written
     * and the column passed to updateColumn.
     */
    protected ComboStringListWrapper sourceColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper secondKeyCombo = new ComboStringListWrapper();

    public NearestValueDialog(String tableKindString) {
        try {
            this.tableKind = tableKindString;

            database = RefractionProject.getInstance();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget internalContentLayoutWidget;
            LinearLayoutWidget outerContentLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            if (this.tableKind.equalsIgnoreCase(labels[11]))
            {
                // The two kind checks are independent ifs, so if the kind matched both labels, the
                // receiver table would win.
                table = database.shotTable();
            }
            if (this.tableKind.equalsIgnoreCase(labels[23]))
            {
                table = database.receiverTable();
            }

            internalContentLayoutWidget = outerContentLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[15], 0);

            internalContentLayoutWidget.addComponent(sourceColumnCombo, 0);

            // The source combo is filled from the destination table, while the other combos are
            // filled from the chosen database table in refreshColumnLists.
            sourceColumnCombo.setStringArray(table.column_listOfNames());
            // These two flags must be read before the grid is built, because they decide which
            // rows the grid gets.
            firstColumnSingle = table.columnHasSingleValue(labels[0]);
            secondColumnSingle = table.columnHasSingleValue(labels[25]);

            GridLayoutWidget columnGrid = outerContentLayoutWidget.createGridLayoutWidget(3, labels[26], 0);

            int row = 0;

            columnGrid.addSimple(row++, new JLabel(labels[14]), tableCombo);
            columnGrid.addSimple(row++, new JLabel(labels[21]), keyColumnCombo);

            // Rows are added only when needed, and row++ keeps the grid rows contiguous whichever
            // rows are left out.
            if (!secondColumnSingle) {
                columnGrid.addSimple(row++, new JLabel(labels[7]), secondKeyCombo);
            }

            if (!firstColumnSingle) {
                columnGrid.addSimple(row++, new JLabel(labels[3]), filterColumnCombo);
                columnGrid.addSimple(row++, new JLabel(" "), enableFilterCheckBox);

                // Only the checkbox shown in the grid is wired; its events enable or disable the
                // filter combo in actionPerformed.
                enableFilterCheckBox.addActionListener(this);
            }

            columnGrid.addSimple(row++, new JLabel(labels[13]), targetColumnCombo);

            // The listener is registered before the combo is filled, so a selection event raised
            // by filling it can already reach handleGenericObjectListener and refresh the column
            // lists.
            tableCombo.listener().addListener(this);
            tableCombo.setStringArray(database.jdbcDatabase().tableNames());

            String tableName = tableCombo.getSelectedString();

            database.jdbcDatabase().columnNames(tableName);

            LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayoutWidget.addStretch(10);
            buttonLayoutWidget.addComponent(okButton, 0);
            buttonLayoutWidget.addComponent(cancelButton, 0);
            buttonLayoutWidget.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // The outer layout and the buttons go into two different BorderLayout regions, whose
            // names come from labels.
            getContentPane().add(outerContentLayoutWidget, labels[2]);
            getContentPane().add(buttonLayoutWidget, labels[19]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // The value 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window disposes it,
            // just as Cancel does.
            setDefaultCloseOperation(2);
            pack();
            // The width is widened by 200 pixels beyond the packed size so the combos have room
            // for long names; the height stays as packed.
            setSize(getSize().width + 200, getSize().height);
            setTitle(labels[9]);
            setLocationRelativeTo(null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Reloads the table names each time the dialog is shown, so tables created after construction
     * appear. Then it blocks, since the dialog is application-modal.
     */
    public void display() {
        try {
            // A failed reload is only logged here, so the dialog still opens with whatever lists
            // it already had.
            try {
                tableCombo.setStringArray(database.jdbcDatabase().tableNames());
                refreshColumnLists();
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }

            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Fills all four database-side combos from the same column list of the currently chosen table,
     * so they always name columns of one table.
     */
    protected void refreshColumnLists() {
        try {
            String tableName = tableCombo.getSelectedString();

            ArrayList<String> columnNames = database.jdbcDatabase().columnNames(tableName);

            targetColumnCombo.setStringArray(columnNames);
            secondKeyCombo.setStringArray(columnNames);
            keyColumnCombo.setStringArray(columnNames);
            filterColumnCombo.setStringArray(columnNames);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns the project's data connection, or null if getting it throws.
     */
    protected DatabaseConnection getDataAccess() {
        try {
            return RefractionProject.getInstance().dataConnection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return null;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object info) {
        try {
            // Only table selection changes matter; events from any other source are ignored.
            if (source == tableCombo) {
                refreshColumnLists();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // For each row, copies the value of the selected table's row whose key is nearest (closer than 0.5).
    protected boolean fillNearestByOneKey()
    {
        String[] tabStrings = TableTabs.getStrings();
        try {
            String sourceValueColumnName = sourceColumnCombo.getSelectedString();
            String selectedTableName = tableCombo.getSelectedString();
            String targetKeyColumnName = keyColumnCombo.getSelectedString();
            String selectedColumnName = targetColumnCombo.getSelectedString();
            // The query text is built by filling the key column, the value column and the table
            // name into a format string from labels.
            String commandString = String.format(labels[10],
                    targetKeyColumnName, selectedColumnName, selectedTableName);

            Table_Abstract nearestValueTable = database.jdbcDatabase().query(selectedTableName, commandString,
                    Pecos.B);

            // Indices are looked up by name in the query result, so they do not depend on column
            // order in the database.
            int targetKeyColumnIndex = nearestValueTable.column_indexOfColumn(targetKeyColumnName);
            int targetResultColumnIndex = nearestValueTable.column_indexOfColumn(selectedColumnName);

            // The key is always read from a fixed named column of the destination table, not from
            // a combo selection.
            int indexOffsetColumn = table.column_indexOfColumn(labels[24]);
            int destinationColumnIndex = table.column_indexOfColumn(sourceValueColumnName);

            for (int destinationRow = 0; destinationRow < table.row_count(); destinationRow++) {
                // Starting bestDiff at 0.5 with a strict comparison means only keys closer than
                // 0.5 count. For key 100.0, source keys 99.7 and 100.2 give differences 0.3 and
                // 0.2, so 100.2 is chosen; a key of exactly 100.5 is never chosen.
                double bestDiff = 0.5;
                double bestValue = 0;
                double key = table.getDouble(destinationRow, indexOffsetColumn);
                boolean bestDiffIsFound = false;

                if (tabStrings != null) {
                    return false;
                }

                for (int i = 0; i < nearestValueTable.row_count(); i++) {
                    double diff = key - nearestValueTable.getDouble(i, targetKeyColumnIndex);
                    double posDiff = Math.abs(diff);

                    // The comparison is strict, so when two source rows are equally close, the
                    // first one scanned is kept.
                    if (posDiff < bestDiff) {
                        bestDiff = posDiff;
                        bestValue = nearestValueTable.getDouble(i, targetResultColumnIndex);
                        bestDiffIsFound = true;
                    }
                }

                // A row with no match closer than 0.5 keeps its previous value, so the column is
                // only partly overwritten.
                if (bestDiffIsFound) {
                    table.putDouble(destinationRow, destinationColumnIndex, bestValue);
                }
            }

            // Only the filled column is written back, and only after every row has been updated in
            // memory; an exception before this point leaves the stored column as it was.
            database.dataConnection().updateColumn(table, sourceValueColumnName);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    // Like fillNearestByOneKey, but the distance is the sum of the distances of two keys.
    protected boolean fillNearestByTwoKeys()
    {
        String[] tabStrings = TableTabs.getStrings();
        try {
            String sourceValueColumnName = sourceColumnCombo.getSelectedString();
            String selectedTableName = tableCombo.getSelectedString();
            String keyString0 = keyColumnCombo.getSelectedString();
            String keyString1 = filterColumnCombo.getSelectedString();
            String selectedColumnName = targetColumnCombo.getSelectedString();
            String commandString = String.format(labels[12],
                    keyString0, keyString1, selectedColumnName, selectedTableName);

            Table_Abstract syncTable = database.jdbcDatabase().query(selectedTableName, commandString,
                    Pecos.B);

            // The second key comes from the filter combo; validateAndApply only calls this method
            // when the filter is shown and its checkbox is cleared.
            int indexColumn0 = syncTable.column_indexOfColumn(keyString0);
            int indexColumn1 = syncTable.column_indexOfColumn(keyString1);
            int indexColumnResult = syncTable.column_indexOfColumn(selectedColumnName);

            int shotPointColumnIndex = table.column_indexOfColumn(labels[24]);
            // The two keys are read from two fixed named destination columns and paired in order
            // with the two chosen database columns.
            int shotLineColumnIndex = table.column_indexOfColumn(labels[1]);

            int destinationColumnIndex = table.column_indexOfColumn(sourceValueColumnName);

            for (int destinationRow = 0; destinationRow < table.row_count(); destinationRow++) {
                double bestDiff = 0.5;
                double bestValue = 0;
                boolean bestDiffIsFound = false;
                double key0 = table.getDouble(destinationRow, shotPointColumnIndex);
                double key1 = table.getDouble(destinationRow, shotLineColumnIndex);

                if (tabStrings != null) {
                    return false;
                }

                for (int i = 0; i < syncTable.row_count(); i++) {
                    double diff0 = key0 - syncTable.getDouble(i, indexColumn0);
                    double diff1 = key1 - syncTable.getDouble(i, indexColumn1);
                    // The distance is the sum of the absolute key differences, so both keys share
                    // the 0.5 limit: differences of 0.2 and 0.3 add up to 0.5, which is rejected.
                    double diff = Math.abs(diff0) + Math.abs(diff1);

                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestValue = syncTable.getDouble(i, indexColumnResult);
                        bestDiffIsFound = true;
                    }
                }

                if (bestDiffIsFound) {
                    table.putDouble(destinationRow, destinationColumnIndex, bestValue);
                }
            }

            database.dataConnection().updateColumn(table, sourceValueColumnName);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    // Two-key match using the second key column selection.
    protected boolean fillNearestByTwoKeysAlt()
    {
        String[] tabStrings = TableTabs.getStrings();
        try {
            String sourceValueColumnName = sourceColumnCombo.getSelectedString();
            String selectedTableName = tableCombo.getSelectedString();
            String keyString0 = keyColumnCombo.getSelectedString();
            // The second database key comes from secondKeyCombo, which the grid shows only when
            // secondColumnSingle is false.
            String keyString1 = secondKeyCombo.getSelectedString();
            String selectedColumnName = targetColumnCombo.getSelectedString();
            String commandString = String.format(labels[17],
                    keyString0, keyString1, selectedColumnName, selectedTableName);

            Table_Abstract syncTable = database.jdbcDatabase().query(selectedTableName, commandString,
                    Pecos.B);

            int indexColumn0 = syncTable.column_indexOfColumn(keyString0);
            int keyReceiverColumnIndex = syncTable.column_indexOfColumn(keyString1);
            int targetColumnIndex = syncTable.column_indexOfColumn(selectedColumnName);

            int filterShotPointColumnIndex = table.column_indexOfColumn(labels[24]);
            // The second destination key is a fixed named column that is different from the one
            // fillNearestByTwoKeys uses.
            int filterReceiverColumnIndex = table.column_indexOfColumn(labels[22]);
            int destinationColumnIndex = table.column_indexOfColumn(sourceValueColumnName);

            for (int destinationRow = 0; destinationRow < table.row_count(); destinationRow++) {
                double bestDiff = 0.5;
                double bestValue = 0;
                boolean bestDiffIsFound = false;
                double key0 = table.getDouble(destinationRow, filterShotPointColumnIndex);
                double key1 = table.getDouble(destinationRow, filterReceiverColumnIndex);

                if (tabStrings != null) {
                    return false;
                }

                for (int i = 0; i < syncTable.row_count(); i++) {
                    double diff0 = key0 - syncTable.getDouble(i, indexColumn0);
                    double diff1 = key1 - syncTable.getDouble(i, keyReceiverColumnIndex);
                    // The same summed-distance rule as in fillNearestByTwoKeys applies, checked
                    // against the same 0.5 limit.
                    double diff = Math.abs(diff0) + Math.abs(diff1);

                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestValue = syncTable.getDouble(i, targetColumnIndex);
                        bestDiffIsFound = true;
                    }
                }

                if (bestDiffIsFound) {
                    table.putDouble(destinationRow, destinationColumnIndex, bestValue);
                }
            }

            database.dataConnection().updateColumn(table, sourceValueColumnName);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Returns true only when a fill method ran and returned true; actionPerformed closes the
     * dialog only in that case.
     */
    protected boolean validateAndApply() {
        try {
            boolean validateSucceeded;
            boolean fillSucceeded;
            String sourceColumnName = sourceColumnCombo.getSelectedString();

            // These columns may not be chosen as the column to fill.
            boolean isReservedColumn = sourceColumnName.equalsIgnoreCase(labels[22])
                    || sourceColumnName.equalsIgnoreCase(labels[20])
                    || sourceColumnName.equalsIgnoreCase(labels[1])
                    || sourceColumnName.equalsIgnoreCase(labels[4])
                    || sourceColumnName.equalsIgnoreCase(labels[6])
                    ;

            // A reserved choice shows an error dialog and returns false, so the dialog stays open
            // and the user can pick another column.
            if (isReservedColumn) {
                String message = labels[16];

                JOptionPane.showMessageDialog(null, message, " ", JOptionPane.ERROR_MESSAGE);

                validateSucceeded = false;
            } else {
                validateSucceeded = true;
            }

            if (validateSucceeded) {
                // The data counts as filtered when the user ticked the checkbox or the first
                // column holds a single value, which hides the checkbox.
                boolean filteredTable = enableFilterCheckBox.isSelected() || firstColumnSingle;

                // Dispatch: filtered with single second column uses one key; unfiltered with
                // single second column uses the filter combo as the second key; filtered with
                // several second values uses secondKeyCombo; unfiltered with several second values
                // runs no fill and returns false.
                if (filteredTable && secondColumnSingle) {
                    fillSucceeded = fillNearestByOneKey();
                }
                else if (!filteredTable && secondColumnSingle) {
                    fillSucceeded = fillNearestByTwoKeys();
                }
                else if (filteredTable && !secondColumnSingle) {
                    fillSucceeded = fillNearestByTwoKeysAlt();
                } else {
                    fillSucceeded = false;
                }
            } else {
                fillSucceeded = false;
            }

            return fillSucceeded;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // OK disposes the dialog only after a successful fill; a failure leaves it open with
            // the current selections.
            if (actionEvent.getSource() == okButton) {
                if (!validateAndApply()) {
                    return;
                }

                dispose();

                return;
            }

            if (actionEvent.getSource() == enableFilterCheckBox) {
                // Ticking the checkbox disables the filter combo, because a filtered run does not
                // read it.
                filterColumnCombo.setEnabled(!enableFilterCheckBox.isSelected());
            } else if (actionEvent.getSource() == cancelButton) {
                dispose();

                return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Texts used as captions, BorderLayout positions, column names and query formats, filled once
     * by the static initializer below.
     */
    private static final String[] labels;

    static {
        // The array holds 27 entries, and count advances by one for each chunk that is read.
        String[] decoded = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Each chunk's length is a char taken from the encoded text; after a chunk is read, the
        // char that follows it gives the next length.
        char chunkLength = '\n';
        int position = -1;
        nextChunk:
        while (true) {
            int key = 127;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask repeats every 7 characters and is combined with the current key;
                    // the first chunk uses key 127 and later chunks use 104.
                    switch (index % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 14;
                            break;
                        case 2:
                            mask = 91;
                            break;
                        case 3:
                            mask = 10;
                            break;
                        case 4:
                            mask = 1;
                            break;
                        case 5:
                            mask = 25;
                            break;
                        default:
                            mask = 54;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // A pass of -1 marks the first chunk; after it, pass becomes 0, and the outer loop
                // ends by assigning labels once no characters remain.
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        labels = decoded;
                        break nextChunk;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue nextChunk;
                        }
                        encoded = "";
                        encodedLength = ""
                                .length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                }
                key = 104;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }
}
