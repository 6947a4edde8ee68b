/*
 * Lets the user fill one column of the project's shot or receiver table with values from a table
 * in the lookup database, by nearest-position matching. The constructor picks the target table
 * from the kind string and checks which of two position columns hold a single value. That check
 * decides which picker combos are shown. Choosing a lookup table reloads the column pickers
 * through the listener callback. Pressing OK runs applyFill, which rejects five reserved output
 * column names and hands off to one of three fill methods. Each fill method queries the lookup
 * table, writes the closest match within 0.5 into each row that has one, then saves that column;
 * all labels, queries and column names come from lookupStrings, built in the static initializer.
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

// Fills a column of the shot or receiver table with the value of the nearest matching row of a database table
@SuppressWarnings("serial")
public class NearestLookupDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    /**
     * Compared case-insensitively against two entries of lookupStrings to choose between the shot
     * table and the receiver table.
     */
    protected String tableKind;
    protected RefractionProject dataSource;
    protected Table_Abstract table;
    /**
     * Set from Table_Abstract.columnHasSingleValue on two position columns; they decide which
     * combos appear and which fill method applyFill runs.
     */
    protected boolean receiverSingleValue, shotSingleValue;
    protected int counter, padding;
    /**
     * Static initialization finishes before any instance field initializer runs, so lookupStrings
     * is already filled when these buttons and the checkbox get their labels.
     */
    protected JButton cancelButton = new JButton(lookupStrings[6]), okButton = new JButton(lookupStrings[9]);
    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper(), valueCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper(), yColumnCombo = new ComboStringListWrapper(), optionalColumnCombo = new ComboStringListWrapper();
    protected JCheckBox optionalColumnCheckBox = new JCheckBox(lookupStrings[7]);
    protected ComboStringListWrapper outputColumnCombo = new ComboStringListWrapper();
    
    public NearestLookupDialog(String newTableKind)
    {
        try
        {
            tableKind = newTableKind;
            dataSource = RefractionProject.getInstance();
            
            // Set up the dialog
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget displayLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            // Pick the shot or receiver table
            if (tableKind.equalsIgnoreCase(lookupStrings[10])) table = dataSource.shotTable();
            // tableKind must match one of the two strings. Otherwise table stays null, setup stops
            // at its first use, and the exception goes to ExceptionMonitor.
            if (tableKind.equalsIgnoreCase(lookupStrings[18])) table = dataSource.receiverTable();
            
            LinearLayoutWidget lookupLayout = displayLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, lookupStrings[26], 0);
            
            lookupLayout.addComponent(outputColumnCombo, 0);
            outputColumnCombo.setStringArray(table.column_listOfNames());
            
            // A single-valued column carries no position information, so its matching combo is
            // hidden below and the fill logic does without it.
            shotSingleValue = table.columnHasSingleValue(lookupStrings[15]);
            receiverSingleValue = table.columnHasSingleValue(lookupStrings[12]);
            
            GridLayoutWidget gridLayout = displayLayout.createGridLayoutWidget(3, lookupStrings[16], 0);
            int column = 0;
            
            gridLayout.addSimple(column++, new JLabel(lookupStrings[23]), tableCombo);
            gridLayout.addSimple(column++, new JLabel(lookupStrings[19]), xColumnCombo);
            
            // The Y column picker is only needed when the column tested into receiverSingleValue
            // varies; fillFromNearest2DAlt is the only reader of yColumnCombo.
            if (!receiverSingleValue)
            {
                gridLayout.addSimple(column++, new JLabel(lookupStrings[0]), yColumnCombo);
            }
            
            // The optional column and its checkbox only appear when the column tested into
            // shotSingleValue varies; ticking the box switches matching away from that column.
            if (!shotSingleValue)
            {
                gridLayout.addSimple(column++, new JLabel(lookupStrings[13]), optionalColumnCombo);
                gridLayout.addSimple(column++, new JLabel(" "), optionalColumnCheckBox);
                
                optionalColumnCheckBox.addActionListener(this);
            }
            
            gridLayout.addSimple(column++, new JLabel(lookupStrings[17]), valueCombo);
            
            // Registered before the table list is filled, so later selection changes reach
            // handleGenericObjectListener and refresh the column pickers.
            tableCombo.listener().addListener(this);
            
            tableCombo.setStringArray(dataSource.getLookupDatabase().getTableNames());
            String thisTableName = tableCombo.getSelectedString();
            dataSource.getLookupDatabase().getColumnNames(thisTableName);
            
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            getContentPane().add(displayLayout, lookupStrings[11]);
            getContentPane().add(buttonLayout, lookupStrings[20]);
            
            // With application modality, setVisible(true) in showDialog blocks until the dialog is
            // disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            
            this.pack();
            // Widens the packed size by 200 pixels and keeps its height.
            this.setSize(this.getSize().width + 200, this.getSize().height);
            
            this.setTitle(lookupStrings[4]);
            
            this.setLocationRelativeTo(null);
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    public void showDialog()
    {
        try
        {
            try
            {
                // Reloads the table names on every showing, so tables added to the lookup database
                // since construction appear, then syncs the column pickers to the selection.
                tableCombo.setStringArray(dataSource.getLookupDatabase().getTableNames());
                refreshColumnLists();
            }
            
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
            
            setVisible(true);
            requestFocus();
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void refreshColumnLists()
    {
        try
        {
            // All four column pickers get the same list, taken from whichever lookup table is
            // currently selected.
            String selectedTable = tableCombo.getSelectedString();
            ArrayList<String> columnArray = dataSource.getLookupDatabase().getColumnNames(selectedTable);
            valueCombo.setStringArray(columnArray);
            yColumnCombo.setStringArray(columnArray);
            xColumnCombo.setStringArray(columnArray);
            optionalColumnCombo.setStringArray(columnArray);
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected DatabaseConnection getDatabase()
    {
        try
        {
            // Returns null instead of throwing when the project cannot supply a connection, after
            // logging to ExceptionMonitor.
            return RefractionProject.getInstance().getDatabaseConnection();
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object objectFrom, Object extra)
    {
        try
        {
            // Only tableCombo registers this listener, so any other source is ignored.
            if (objectFrom == tableCombo)
            {
                refreshColumnLists();
            }
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Matches on X alone: for each target row, finds the lookup row whose X is closest and within
     * 0.5, and copies its value column into the output column.
     */
    protected boolean fillFromNearest1D()
    {
        // Read once before the loop. If set, the method returns false at the first row before
        // writing anything, so no save happens; an empty target table skips the check and still
        // saves.
        boolean active = DatabaseTabs.isActive();
        
        try
        {
            String outputColumn = outputColumnCombo.getSelectedString();
            String tableName = tableCombo.getSelectedString();
            
            String xColumn = xColumnCombo.getSelectedString();
            String valueColumn = valueCombo.getSelectedString();
            
            // Column and table names from the combos are inserted into the query template by
            // String.format; the result set is read back by those same names below.
            String query = String.format(lookupStrings[1], xColumn, valueColumn, tableName);
            
            Table_Abstract lookupTable = dataSource.getLookupDatabase().queryTable(tableName, query, Pecos.B);
            
            int lookupX = lookupTable.column_indexOfColumn(xColumn);
            int lookupValue = lookupTable.column_indexOfColumn(valueColumn);
            
            // The target table's X column is fixed by lookupStrings, not chosen by the user.
            int tableX = table.column_indexOfColumn(lookupStrings[21]);
            
            int tableOutput = table.column_indexOfColumn(outputColumn);
            
            int thisRow = 0;
            while (thisRow < table.row_count())
            {
                // The limit is reset per row and tightens as closer rows are found. With thisX
                // 10.0 and lookup X values 10.3 then 9.8, the first gives 0.3 and is taken, then
                // 0.2 beats it and its value wins.
                double nearestDistance = 0.5; // Only rows closer than this count as a match
                double foundValue = 0.0;
                boolean foundReal = false;
                
                double thisX = table.getDouble(thisRow, tableX);
                
                if (active)
                {
                    return false;
                }
                
                // Only a strictly smaller distance replaces the current match, so on a tie the
                // earlier lookup row is kept.
                for (int k = 0; k < lookupTable.row_count(); k++)
                {
                    double thisDistance = thisX - lookupTable.getDouble(k, lookupX);
                    double absoluteDistance = Math.abs(thisDistance);
                    
                    if (absoluteDistance < nearestDistance)
                    {
                        nearestDistance = absoluteDistance;
                        foundValue = lookupTable.getDouble(k, lookupValue);
                        foundReal = true;
                    }
                }
                
                // Rows with no lookup row within 0.5 keep their existing output value.
                if (foundReal) table.putDouble(thisRow, tableOutput, foundValue);
                
                thisRow++;
            }
            
            // Only the output column is written back, once, after every row has been processed.
            dataSource.getDatabaseConnection().saveColumn(table, outputColumn);
            
            return true;
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
        return false;
    }
    
    /**
     * Matches on X plus the optional column, scoring each lookup row by the sum of absolute
     * differences.
     */
    protected boolean fillFromNearest2DSum()
    {
        // The inverse of the other two methods: this one returns false at the first row when the
        // flag is not set.
        boolean suppressed = DatabaseTabs.isSuppressed();
        
        try
        {
            String outputColumn = outputColumnCombo.getSelectedString();
            String tableName = tableCombo.getSelectedString();
            
            String xColumn = xColumnCombo.getSelectedString(), optionalColumn = optionalColumnCombo.getSelectedString();
            String valueColumn = valueCombo.getSelectedString();
            
            String query = String.format(lookupStrings[25], xColumn, optionalColumn, valueColumn, tableName);
            
            Table_Abstract lookupTable = dataSource.getLookupDatabase().queryTable(tableName, query, Pecos.B);
            
            int lookupX = lookupTable.column_indexOfColumn(xColumn), lookupY = lookupTable.column_indexOfColumn(optionalColumn);
            int lookupValue = lookupTable.column_indexOfColumn(valueColumn);
            
            int tableX = table.column_indexOfColumn(lookupStrings[21]);
            
            // The target's second position column is the one tested into shotSingleValue, so this
            // path only runs when that column varies.
            int tableY = table.column_indexOfColumn(lookupStrings[15]);
            
            int tableOutput = table.column_indexOfColumn(outputColumn);
            
            int thisRow = 0;
            
            while (thisRow < table.row_count())
            {
                double nearestDistance = 0.5; // Only rows closer than this count as a match
                double foundValue = 0.0;
                boolean foundReal = false;
                
                double thisX = table.getDouble(thisRow, tableX), thisY = table.getDouble(thisRow, tableY);
                
                if (!suppressed)
                {
                    return false;
                }
                
                int k = 0;
                while (k < lookupTable.row_count())
                {
                    // Sum of absolute differences. With target (X 100.0, Y 5.0), lookup (100.2,
                    // 5.1) scores 0.3 and matches; a later (100.0, 5.4) scores 0.4, is not
                    // smaller, and is skipped.
                    double absoluteDistance = Math.abs(thisY - lookupTable.getDouble(k, lookupY))
                            + Math.abs(thisX - lookupTable.getDouble(k, lookupX));
                    
                    if (absoluteDistance < nearestDistance)
                    {
                        nearestDistance = absoluteDistance;
                        foundValue = lookupTable.getDouble(k, lookupValue);
                        foundReal = true;
                    }
                    
                    k++;
                }
                
                if (foundReal) table.putDouble(thisRow, tableOutput, foundValue);
                
                thisRow++;
            }
            
            dataSource.getDatabaseConnection().saveColumn(table, outputColumn);
            
            return true;
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
        return false;
    }
    
    /**
     * Matches on X plus the Y column picker, paired with the target column tested into
     * receiverSingleValue, using the same summed distance and 0.5 limit.
     */
    protected boolean fillFromNearest2DAlt()
    {
        boolean active = DatabaseTabs.isActive();
        
        try
        {
            String outputColumn = outputColumnCombo.getSelectedString();
            String tableName = tableCombo.getSelectedString();
            
            String xColumn = xColumnCombo.getSelectedString(), yColumn = yColumnCombo.getSelectedString();
            String valueColumn = valueCombo.getSelectedString();
            
            String query = String.format(lookupStrings[14], xColumn, yColumn, valueColumn, tableName);
            
            Table_Abstract lookupTable = dataSource.getLookupDatabase().queryTable(tableName, query, Pecos.B);
            
            int lookupX = lookupTable.column_indexOfColumn(xColumn), lookupY = lookupTable.column_indexOfColumn(yColumn);
            int lookupValue = lookupTable.column_indexOfColumn(valueColumn);
            
            int tableX = table.column_indexOfColumn(lookupStrings[21]);
            
            int tableY = table.column_indexOfColumn(lookupStrings[12]);
            
            int tableOutput = table.column_indexOfColumn(outputColumn);
            
            int thisRow = 0;
            while (thisRow < table.row_count())
            {
                double nearestDistance = 0.5; // Only rows closer than this count as a match
                double foundValue = 0.0;
                boolean foundReal = false;
                
                double thisX = table.getDouble(thisRow, tableX), thisY = table.getDouble(thisRow, tableY);
                
                // As in fillFromNearest1D, a set flag stops the method at the first row with
                // nothing written or saved.
                if (active)
                {
                    return false;
                }
                
                for (int k = 0; k < lookupTable.row_count(); k++)
                {
                    double absoluteDistance = Math.abs(thisX - lookupTable.getDouble(k, lookupX))
                            + Math.abs(thisY - lookupTable.getDouble(k, lookupY));
                    
                    if (absoluteDistance < nearestDistance)
                    {
                        nearestDistance = absoluteDistance;
                        foundValue = lookupTable.getDouble(k, lookupValue);
                        foundReal = true;
                    }
                }
                
                if (foundReal) table.putDouble(thisRow, tableOutput, foundValue);
                
                thisRow++;
            }
            
            dataSource.getDatabaseConnection().saveColumn(table, outputColumn);
            
            return true;
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
        return false;
    }
    
    protected boolean applyFill()
    {
        try
        {
            String outputtedColumn = outputColumnCombo.getSelectedString();
            
            // Output columns matching any of these five names are refused with an error message,
            // and the dialog stays open.
            boolean reservedColumn = outputtedColumn.equalsIgnoreCase(lookupStrings[22]) || outputtedColumn.equalsIgnoreCase(lookupStrings[24])
                    || outputtedColumn.equalsIgnoreCase(lookupStrings[5]) || outputtedColumn.equalsIgnoreCase(lookupStrings[3])
                    || outputtedColumn.equalsIgnoreCase(lookupStrings[2]);
            
            if (reservedColumn)
            {
                JOptionPane.showMessageDialog(null, lookupStrings[8], " ", JOptionPane.ERROR_MESSAGE);
                
                return false;
            }
            
            // A ticked checkbox or a single-valued shot column means the optional column is not
            // used for matching.
            boolean optionalIsActive = optionalColumnCheckBox.isSelected() || shotSingleValue;
            
            // 1D when both extra columns are out of play, 2DSum when only the optional column
            // applies, 2DAlt when only the Y column applies. When both apply, none matches and
            // false is returned.
            if (optionalIsActive && receiverSingleValue) return fillFromNearest1D();
            
            if (!optionalIsActive && receiverSingleValue) return fillFromNearest2DSum();
            
            if (optionalIsActive && !receiverSingleValue) return fillFromNearest2DAlt();
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
        return false;
    }
    
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            if (evt.getSource() == okButton)
            {
                // The dialog closes only after a fill reports success; a refusal, a stop or an
                // exception keeps it open for another try.
                if (!applyFill()) return;
                
                this.dispose();
                
                return;
            }
            
            if (evt.getSource() == optionalColumnCheckBox)
            {
                // A ticked box disables the optional picker, since the fill paths chosen in that
                // case never read it.
                optionalColumnCombo.setEnabled(!optionalColumnCheckBox.isSelected());
                
                return;
            }
            
            if (evt.getSource() == cancelButton)
            {
                this.dispose();
                
                return;
            }
        }
        
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Filled once at class load and read by index throughout; the index meanings are fixed only by
     * how each entry is used above.
     */
    private static final String[] lookupStrings;
    
    static
    {
        // Entries are decoded in order into consecutive slots across two encoded blocks.
        String[] decoded = new String[27];
        int offset = 0;
        String data = "";
        int length = data.length();
        int[] keys = { 109, 119, 112, 17, 119, 82, 127 };
        int base = 84;
        char k2 = '\u0011';
        int index = -1;
        boolean secondBlock = false;
        while (true)
        {
            index++;
            
            String enc3 = data.substring(index, index + k2);
            
            char[] ec = enc3.toCharArray();
            // Each char is XORed with base XOR keys[ii % 7], so the key cycles every seven chars
            // and base differs per block.
            for (int ii = 0, n = ec.length; ii < n; ii++)
                ec[ii] = (char) (ec[ii] ^ (base ^ keys[ii % keys.length]));
            
            decoded[offset++] = (new String(ec)).intern();
            
            // After a chunk, index points at the char holding the next chunk's length; running
            // past the end finishes the block.
            index += k2;
            if (index < length)
            {
                // The character after each chunk holds the length of the next chunk
                k2 = data.charAt(index);
                
                continue;
            }
            
            // The second block is processed with its own base and first chunk length; after it
            // ends, the loop exits and the array is published.
            if (secondBlock) break;
            
            // Switch to the second encoded block
            secondBlock = true;
            data = "";
            length = data.length();
            base = 15;
            k2 = '\u0019';
            index = -1;
        }
        
        lookupStrings = decoded;
    }
}
