/*
 * Shows a modal Swing dialog that fills one column of a table taken from RefractionContext with
 * values copied from a table in the lookup database, matching rows by the nearest numeric key. The
 * constructor chooses the table from tableType, reads which of its key columns hold more than one
 * value, and shows only the key selectors that those columns need. Changing tableCombo calls
 * handleGenericObjectListener, which refreshes the column lists. The OK button calls
 * applySelection, which picks one of three nearest-match routines; each one writes matched values
 * into the table and saves that column. The dialog closes only when the apply step returns true,
 * and exceptions are reported to ExceptionMonitor instead of being thrown.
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
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Listens to tableCombo through GenericObjectListener and to the OK, Cancel and checkbox controls
 * through ActionListener, and reacts to each source in turn.
 */
public class TableLookupDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	/**
	 * Compared case-insensitively in the constructor against labels[16] and labels[5] to choose
	 * which RefractionContext table is edited.
	 */
	protected String tableType;
     
    /**
     * Shared singleton that provides the edited table, the lookup database used for queries, and
     * the database that receives saved columns.
     */
    protected RefractionContext refractionModel;

    /**
     * The table whose destination column is filled; all three apply methods read its key columns
     * by name and write back into it.
     */
    protected Table_Abstract table;
    
    /**
     * True when the table's labels[0] column holds a single value; in that case the second key row
     * is hidden and that column cannot be used as a key.
     */
    protected boolean sourceSingleValue;
    
    protected int reservedInt;
    
    /**
     * True when the table's labels[21] column holds a single value; in that case the third key row
     * and the checkbox are hidden, and applySelection treats the match as one-key.
     */
    protected boolean receiverSingleValue;
    
    protected int reservedIndex;

    protected JButton cancelButton = new JButton(labels[8]);

    protected JButton okButton = new JButton(labels[26]);
    
    /**
     * Lists the lookup database's tables; the selected name is used both as the query target and
     * as the source of the column lists.
     */
    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
    
    /**
     * Lookup column whose value is copied into the destination column when a row matches.
     */
    protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();
    
    /**
     * Lookup column compared against the table's labels[14] column; every apply method uses it as
     * the primary key.
     */
    protected ComboStringListWrapper keyColumnCombo = new ComboStringListWrapper();
    
    /**
     * Lookup column compared against the table's labels[0] column, used only by
     * applyNearestAbsSumReversed.
     */
    protected ComboStringListWrapper secondKeyCombo = new ComboStringListWrapper();
    
    /**
     * Lookup column compared against the table's labels[21] column, used only by
     * applyNearestAbsSum.
     */
    protected ComboStringListWrapper thirdKeyCombo = new ComboStringListWrapper();
    
    /**
     * When checked, applySelection drops the third key, and actionPerformed greys out
     * thirdKeyCombo to show this.
     */
    protected JCheckBox disableCheckBox = new JCheckBox(labels[24]);

    /**
     * Destination column in the edited table; it is filled with the columns of that table, not
     * with lookup columns.
     */
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();

    /************************************************************************************************/
    /** Creates the lookup dialog for the given table type */
    public TableLookupDialog(String tableType)
    {
        try
        {
            // The tableType field has to be set before anything else, because the table choice
            // below depends on it.
            this.tableType = tableType;
            
            refractionModel = RefractionContext.getInstance();
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget m = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // If tableType matches both labels, the later assignment wins, because the two tests
            // are independent.
            if (tableType.equalsIgnoreCase(labels[16])) table = refractionModel.shotTable();
            if (tableType.equalsIgnoreCase(labels[5])) table = refractionModel.receiverTable();

            {
            	LinearLayoutWidget m2 = m.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[18], 0);
                
                m2.addComponent(columnCombo, 0);
                // Each single-value flag is computed here, once per dialog, so the set of key rows
                // stays fixed while the dialog is open.
                columnCombo.setStringArray(table.column_listOfNames());
                
                receiverSingleValue = table.columnHasSingleValue(labels[21]);

                sourceSingleValue =  table.columnHasSingleValue(labels[0]);            
            }
            
            GridLayoutWidget l = m.createGridLayoutWidget(3, labels[12], 0);
            {
                // row is advanced only for rows that are actually added, so the grid has no gaps
                // when optional key rows are skipped.
                int row = 0;
                l.addSimple(row++, new JLabel(labels[10]), tableCombo);
                l.addSimple(row++, new JLabel(labels[4]), keyColumnCombo);
                // The second key is needed only when the labels[0] column varies between rows.
                if (sourceSingleValue == false)
                	l.addSimple(row++, new JLabel(labels[6]), secondKeyCombo);
                // The third key and its disable checkbox both appear only when the labels[21]
                // column varies between rows.
                if (receiverSingleValue == false)
                {
                	l.addSimple(row++, new JLabel(labels[3]), thirdKeyCombo);
                	l.addSimple(row++, new JLabel(" "), disableCheckBox);
                	disableCheckBox.addActionListener(this);
                }
                l.addSimple(row++, new JLabel(labels[1]), targetColumnCombo);
                
                // The listener is registered here so that every later selection change in
                // tableCombo calls refreshColumnCombos.
                tableCombo.listener().addListener(this);
                tableCombo.setStringArray(refractionModel.getLookupDatabase().getTableNames());
                String item = tableCombo.getSelectedString();
                refractionModel.getLookupDatabase().getColumnNames(item);
            }
            
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            getContentPane().add(m, labels[25]);
            getContentPane().add(buttonLayout, labels[17]);
            
            // Because the dialog is application-modal, the setVisible(true) call in showDialog
            // blocks until dispose is called.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            pack();

            // Adds 200 pixels to the packed width and keeps the packed height.
            setSize(getSize().width + 200, getSize().height);

            setTitle(labels[13]);
            setLocationRelativeTo(null); /* because null is the center of the screen :-) */
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /************************************************************************************************/
    /** Show the dialog. */
    public void showDialog()
    {
        try
        {
            try
            {
                // Table names are reloaded every time the dialog is shown, so the list matches the
                // lookup database at that moment, and the column lists are rebuilt for the current
                // selection.
                tableCombo.setStringArray(refractionModel.getLookupDatabase().getTableNames());
                
                refreshColumnCombos();
            }
            catch (Exception e)
            {
                // A failure while loading the lists is reported, and the dialog is still shown.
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

    /************************************************************************************************/
    /** Refresh the column combo lists */
    protected void refreshColumnCombos()
    {
        try
        {
            // All four lookup combos get the same column list from the selected table, so any
            // lookup column can be chosen as a key or as the target.
            String tableName = tableCombo.getSelectedString();

            ArrayList<String> columnList = refractionModel.getLookupDatabase().getColumnNames(tableName);

            targetColumnCombo.setStringArray(columnList);
            secondKeyCombo.setStringArray(columnList);
            keyColumnCombo.setStringArray(columnList);
            thirdKeyCombo.setStringArray(columnList);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /************************************************************************************************/
    /** Get a reference to the open database from the Refraction Model. */
    protected DatabaseConnection getDatabase()
    {
        try
        {
            // This local variable hides the field; the method returns null if getting the database
            // throws.
            RefractionContext refractionModel = RefractionContext.getInstance();
            {
                return refractionModel.getDatabase();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return null;
    }

    /** Handle table selection change */
    public void handleGenericObjectListener(Object source, Object subject)
    {
        try
        {
            // Events from any other source are ignored.
            if (source == tableCombo)
            {
                refreshColumnCombos();
                return;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /************************************************************************************************/
    /** Apply a single key for nearest source */
    protected boolean applyNearestSingleKey()
    {
        try
        {
            // The four selections are read once at the start, so each query and each index lookup
            // uses a consistent set of names.
            String destinationColumnName = columnCombo.getSelectedString();
            String lookupTableName = tableCombo.getSelectedString();
            String sourceColumnName = keyColumnCombo.getSelectedString();
            String lookupColumnName = targetColumnCombo.getSelectedString();
                        
            /* --- (1) Get the lookup table according to the source and lookup columns */
            String queryString = String.format(labels[22], sourceColumnName, lookupColumnName, lookupTableName);
            
            // The query text comes from the labels[22] template, filled with the key column, the
            // target column and the table name, in that order.
            Table_Abstract lookupTable = refractionModel.getLookupDatabase().query(lookupTableName, queryString, Pecos.B);

            /* --- (2) Get the column index for the keys and the destination column */
            int lookupSourceIndex      =  lookupTable.column_indexOfColumn(sourceColumnName);
            int lookupLookupIndex      =  lookupTable.column_indexOfColumn(lookupColumnName);

            // The table's labels[14] column is the key that is compared against the lookup's key
            // column.
            int sourceIndex        =    table.column_indexOfColumn(labels[14]);
            int destinationIndex   =    table.column_indexOfColumn(destinationColumnName);

            /* --- (3) Copy the value of the nearest lookup row closer than 0.5 */
            for (int i=0; i < table.row_count(); i++)
            {
                // The 0.5 limit is reset for each table row and shrinks as closer lookup rows are
                // found. For example, with a source value of 10.2 and lookup keys 10.0 and 10.4,
                // both differences are 0.2: the first row sets the limit to 0.2, and the second
                // does not pass the strict test, so on a tie the earlier lookup row wins.
                double closestDelta = 0.5;
                double closestValue = 0.0;
                boolean found = false;
                double sourceValue = table.getDouble(i,sourceIndex);
                for (int k=0; k < lookupTable.row_count(); k++)
                {
                    double sDiff = sourceValue - lookupTable.getDouble(k,lookupSourceIndex);
                    double abs = Math.abs(sDiff);
                    if (abs < closestDelta)
                    {
                        closestDelta = abs;
                        closestValue = lookupTable.getDouble(k,lookupLookupIndex);
                        found = true;
                    }
                }

                // A table row with no lookup key within 0.5 keeps its existing destination value.
                if (found)
                {
                    // Only the in-memory table is changed inside the loop; the whole destination
                    // column is saved afterwards through getDatabase rather than through the
                    // lookup database.
                    table.putDouble(i,destinationIndex,closestValue);
                }
            }

            /* --- (4) Save the destination column to the database */
            this.refractionModel.getDatabase().saveColumn(table, destinationColumnName);
        }
        catch (Exception e)
        {
            // Any failure, including a missing column or a failed query or save, returns false, so
            // actionPerformed leaves the dialog open.
            ExceptionMonitor.add(e);
            return false;
        }
        
        return true;
    }
    
    /************************************************************************************************/
    /** Apply the nearest for two key columns */
    protected boolean applyNearestAbsSum()
    {
        try
        {
            String destinationColumnName = columnCombo.getSelectedString();
            String lookupTableName = tableCombo.getSelectedString();
            String sourceColumnName = keyColumnCombo.getSelectedString();
            // The third key is paired with the table's labels[21] column, the same column that
            // decides receiverSingleValue.
            String lookupSourceName = thirdKeyCombo.getSelectedString();
            String lookupColumnName = targetColumnCombo.getSelectedString();
            
            /* --- (1) Get the lookup table according to the source and lookup columns */
            String queryString = String.format(labels[11], sourceColumnName, lookupSourceName, lookupColumnName, lookupTableName);
            
            Table_Abstract lookupTable = refractionModel.getLookupDatabase().query(lookupTableName, queryString, Pecos.B);

            /* --- (2) Get the column index for the keys and the destination column */
            int lookupSourceIndex      =  lookupTable.column_indexOfColumn(sourceColumnName);
            int lookupLookupSrcIndex   =  lookupTable.column_indexOfColumn(lookupSourceName);
            int lookupLookupIndex      =  lookupTable.column_indexOfColumn(lookupColumnName);

            int sourceIndex        =    table.column_indexOfColumn(labels[14]);
            // The second key value for each row comes from labels[21], so this path applies only
            // when that column varies.
            int sourceSrcIndex     =    table.column_indexOfColumn(labels[21]);
            int destinationIndex   =    table.column_indexOfColumn(destinationColumnName);

            /* --- (3) Copy the value of the lookup row with the smallest summed key offset below 0.5 */
            for (int i=0; i < table.row_count(); i++)
            {
                double closestDelta = 0.5;
                double closestValue = 0.0;
                boolean found = false;
                double sourceValue = table.getDouble(i,sourceIndex);
                double sourceValue2 = table.getDouble(i,sourceSrcIndex);
                for (int k=0; k < lookupTable.row_count(); k++)
                {
                    // The distance is the sum of the two absolute key differences. For example,
                    // table keys (10, 3) against lookup keys (10.1, 3.3) give 0.1 + 0.3 = 0.4,
                    // which matches; lookup keys (10.3, 3.3) give 0.6, which does not.
                    double sDiff = (sourceValue - lookupTable.getDouble(k,lookupSourceIndex));
                    double lDiff = (sourceValue2 - lookupTable.getDouble(k,lookupLookupSrcIndex));
                    double abs = Math.abs(lDiff);
                    abs += Math.abs(sDiff);
                    if (abs < closestDelta)
                    {
                        closestDelta = abs;
                        closestValue = lookupTable.getDouble(k,lookupLookupIndex);
                        found = true;
                    }
                }

                // Rows with no lookup row whose summed distance is below 0.5 are left unchanged.
                if (found)
                {
                    table.putDouble(i,destinationIndex,closestValue);
                }
            }

            /* --- (4) Save the destination column to the database */
            this.refractionModel.getDatabase().saveColumn(table, destinationColumnName);
        }

        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // Returning false keeps the dialog open after a failure.
            return false;
        }
                
        return true;
    }

    /************************************************************************************************/
    /** Apply the nearest for two key columns */
    protected boolean applyNearestAbsSumReversed()
    {
        try
        {
            String destinationColumnName = columnCombo.getSelectedString();
            String lookupTableName = tableCombo.getSelectedString();
            String sourceColumnName = keyColumnCombo.getSelectedString();
            // Matches applyNearestAbsSum, except that the second key comes from secondKeyCombo and
            // is compared with the table's labels[0] column.
            String lookupSourceName = secondKeyCombo.getSelectedString();
            String lookupColumnName = targetColumnCombo.getSelectedString();
            
            /* --- (1) Get the lookup table according to the source and lookup columns */
            String queryString = String.format(labels[20], sourceColumnName, lookupSourceName, lookupColumnName, lookupTableName);
            
            Table_Abstract lookupTable = refractionModel.getLookupDatabase().query(lookupTableName, queryString, Pecos.B);

            /* --- (2) Get the column index for the keys and the destination column */
            int lookupSourceIndex      =  lookupTable.column_indexOfColumn(sourceColumnName);
            int lookupLookupSrcIndex   =  lookupTable.column_indexOfColumn(lookupSourceName);
            int lookupLookupIndex      =  lookupTable.column_indexOfColumn(lookupColumnName);

            int sourceIndex        =    table.column_indexOfColumn(labels[14]);
            // This is the same column whose single-value test decides sourceSingleValue, so this
            // path runs only when that column varies.
            int sourceSrcIndex     =    table.column_indexOfColumn(labels[0]);
            int destinationIndex   =    table.column_indexOfColumn(destinationColumnName);

            /* --- (3) Copy the value of the lookup row with the smallest summed key offset below 0.5 */
            for (int i=0; i < table.row_count(); i++)
            {
                // The same 0.5 summed-distance limit applies; for example, differences of 0.25 and
                // 0.2 sum to 0.45 and match.
                double closestDelta = 0.5;
                double closestValue = 0.0;
                boolean found = false;
                double sourceValue = table.getDouble(i,sourceIndex);
                double sourceValue2 = table.getDouble(i,sourceSrcIndex);
                for (int k=0; k < lookupTable.row_count(); k++)
                {
                    double sDiff = (sourceValue - lookupTable.getDouble(k,lookupSourceIndex));
                    double lDiff = (sourceValue2 - lookupTable.getDouble(k,lookupLookupSrcIndex));
                    double abs = Math.abs(lDiff);
                    abs += Math.abs(sDiff);
                    if (abs < closestDelta)
                    {
                        closestDelta = abs;
                        closestValue = lookupTable.getDouble(k,lookupLookupIndex);
                        found = true;
                    }
                }

                // Rows with no match keep their previous destination value.
                if (found)
                {
                    table.putDouble(i,destinationIndex,closestValue);
                }
            }

            /* --- (4) Save the destination column to the database */
            this.refractionModel.getDatabase().saveColumn(table, destinationColumnName);
        }

        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // Returning false keeps the dialog open after a failure.
            return false;
        }
                
        return true;
    }

    /************************************************************************************************/
    /** Apply the dialog selection to the table. */
    protected boolean applySelection()
    {
        try
        {
            // The chosen destination column is checked against five names from labels before
            // anything is queried or written.
            String destinationColumnName = columnCombo.getSelectedString();
            boolean unsupportedColumn = false;

            /* --- Do not allow writing into these protected columns */
            if (destinationColumnName.equalsIgnoreCase(labels[19]) ||
                    destinationColumnName.equalsIgnoreCase(labels[15]) ||
                    destinationColumnName.equalsIgnoreCase(labels[23]) ||
                    destinationColumnName.equalsIgnoreCase(labels[7]) ||
                    destinationColumnName.equalsIgnoreCase(labels[2]))
                unsupportedColumn = true;
            
            if (unsupportedColumn)
            {
                // The error message is shown with no parent window, and false is returned, so the
                // dialog stays open for another choice.
                JOptionPane.showMessageDialog(null, labels[9], " ", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // Checking the box counts as one-key even when the labels[21] column varies, which
            // switches the match from the three-column sum to a single key.
            boolean oneKey = disableCheckBox.isSelected() || receiverSingleValue;

            /* --- Case (1) Nearest single key */
            if (oneKey && sourceSingleValue) return applyNearestSingleKey();
            
            /* --- Case (2) Nearest match on the key and the third key */
            if (!oneKey && sourceSingleValue) return applyNearestAbsSum();
            
            /* --- Case (3) Nearest match on the key and the second key */
            if (oneKey && !sourceSingleValue) return applyNearestAbsSumReversed();            
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }

        // Reached when both key columns vary and the checkbox is unchecked; nothing is written,
        // and false keeps the dialog open.
        return false;
    }

	@Override
	public void actionPerformed(ActionEvent e)
	{
        try
        {
            // The dialog closes after OK only when applySelection returns true, so the user can
            // correct an invalid or failed selection.
            if (e.getSource() == okButton)
            {
                if (!applySelection()) return;
                dispose();
                return;
            }

            if (e.getSource() == disableCheckBox)
            {
                // Only the combo's enabled state changes here; applySelection reads the checkbox
                // itself when deciding whether the third key is used.
                thirdKeyCombo.setEnabled(!disableCheckBox.isSelected());
                return;
            }

            if (e.getSource() == cancelButton)
            {
                // Cancel closes the dialog without writing anything.
                dispose();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
	}
    
    /**
     * Filled once by the static block when the class loads; it supplies every caption, layout
     * constraint, column name and query template used above.
     */
    private static final String[] labels;
	
	/* Decodes the label strings: each entry is a length char followed by that many xor-encoded chars */
	static
	{
		String data = "";	
		// Sized for 27 entries, which covers every index from labels[0] to labels[26] used in this
		// class.
		String[] result = new String[27];
		
		{
			// position starts at -1 because the loop increments it before each read, so each
			// segment begins one character after its length character.
			int resultIndex = 0, dataLength = data.length(), position = -1, key = 48;
			char offset = 10;
			boolean secondBlock = false;
	
			while (true)
			{
				position++;
				String temp = data.substring(position, position + offset);
				
				char chars[] = temp.toCharArray();
				
				for (int i=0; i < chars.length; i++)
				{
					// Each character is xored with key combined with one of seven constants,
					// chosen by the character's position modulo 7 within its segment.
					chars[i] ^= key ^ (i % 7 == 0 ? 60    : 
									   i % 7 == 1 ? 8     : 
								   	   i % 7 == 2 ? 24    :
								       i % 7 == 3 ? 121   : 
							           i % 7 == 4 ? 76    :
								       i % 7 == 5 ? 89    : 83);
				}
	
				// Each decoded segment is interned and stored in the next slot of result, in
				// order.
				String s = new String(chars).intern();
				result[resultIndex++] = s;
				
				// After a segment, the character that follows it gives the length of the next
				// segment, and decoding continues while data has characters left.
				if ((position += offset) < dataLength)
				{
					offset = data.charAt(position);
					continue;
				}

				// The loop ends when the second block has no characters left.
				if (secondBlock) break;

				// The second block restarts at position -1 with a fixed first length of 6 and key
				// 121, and keeps adding to the same result array.
				data = "";
				dataLength = data.length();
				offset = (char) 6;
				position = -1;
				key = 121;
				secondBlock = true;
			}
	
			labels = result;
		}	
	}

}
