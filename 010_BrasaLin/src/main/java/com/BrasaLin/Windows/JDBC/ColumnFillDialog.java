/*
 * Builds a modal dialog that fills one column of the project's shot or receiver table with values
 * from another database table, matching each target row to the source row whose key, or pair of
 * keys, lies closest. The constructor picks the target table from the type string and lays out the
 * combos. showDialog and the table combo's listener reload the source column lists. Apply goes
 * through applyFill, which picks one of three nearest-match fills from the checkbox and the two
 * single-value flags. Each fill edits the in-memory table and then writes the changed column
 * through the project connection, and errors are handed to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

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

public class ColumnFillDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected String tableType;
	protected com.BrasaLin.Refraction.RefractionProject project;
	protected Table_Abstract table;
	/**
	 * Set in the constructor from whether the target table's column strings[17] holds a single
	 * value. When true, the second-key row is left out of the grid, and together with
	 * receiverSingleValue it decides which fill applyFill runs.
	 */
	protected boolean sourceSingleValue;
	protected int rowIndex, columnIndex;
	/**
	 * Same test on column strings[24]. When true, the optional-key row and checkbox are not added,
	 * and applyFill treats the case as if the checkbox were ticked.
	 */
	protected boolean receiverSingleValue;
	
	/**
	 * The static initializer has filled strings before any instance exists, so these field
	 * initializers can read their labels from it.
	 */
	protected JButton closeButton = new JButton(strings[21]);
	protected JButton applyButton = new JButton(strings[23]);
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper keyColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondKeyCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper optionalKeyCombo = new ComboStringListWrapper();
	protected JCheckBox optionalKeyCheckBox = new JCheckBox(strings[16]);
	protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();

	
	
	public ColumnFillDialog(String tableType)
	{
		try 
		{
			this.tableType=tableType;
		
			project = com.BrasaLin.Refraction.RefractionProject.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget layout = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Vertical, 3, null);
	
			// The two type checks are independent and compare ignoring case; table is whichever
			// one matched.
			if (this.tableType.equalsIgnoreCase(strings[2]))
				table=project.shotTable();
		
			if (this.tableType.equalsIgnoreCase(strings[4]))
				table=project.receiverTable();
		
		
			LinearLayoutWidget targetLayout = layout.createLinearLayoutWidget(
				LinearLayoutWidget.Direction.Vertical, 3, strings[25], 0);
			targetLayout.addComponent(targetColumnCombo, 0);
			// The target combo lists the columns of the target table itself, while the other
			// combos list columns of the chosen source table.
			targetColumnCombo.setStringArray(table.column_listOfNames());
		
			receiverSingleValue=table.columnHasSingleValue(strings[24]);
			sourceSingleValue=table.columnHasSingleValue(strings[17]);
		
			GridLayoutWidget gl =layout.createGridLayoutWidget(3, strings[12], 0);
		
			// ll is the next free grid row and is bumped only when a row is added, so rows left
			// out leave no gaps.
			int ll = 0;
		
			gl.addSimple(ll++, new JLabel(strings[22]), tableCombo);
		
			gl.addSimple(ll++, new JLabel(strings[7]), keyColumnCombo);
		
		
			if (!sourceSingleValue)
				gl.addSimple(ll++, new JLabel(strings[11]), secondKeyCombo);
		
			if (!receiverSingleValue)
			{
				gl.addSimple(ll++, new JLabel(strings[10]), optionalKeyCombo);
				gl.addSimple(ll++, new JLabel(" "), optionalKeyCheckBox);
				optionalKeyCheckBox.addActionListener(this);
			}
		
			gl.addSimple(ll++, new JLabel(strings[5]), valueColumnCombo);
		
			// The listener is registered before the table list is set, so any change notice raised
			// by setStringArray reaches refreshColumnLists.
			tableCombo.listener().addListener(this);
			tableCombo.setStringArray(project.getDatabase().getTableNames());
			String tableName = tableCombo.getSelectedString();
			project.getDatabase().getColumnNames(tableName);
		
		
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(applyButton, 0);
			buttonLayout.addComponent(closeButton, 0);
			buttonLayout.addStretch(10);
		
			applyButton.addActionListener(this);
			closeButton.addActionListener(this);
			
			
			getContentPane().add(layout, strings[13]);
			getContentPane().add(buttonLayout, strings[20]);
			// Application-modal, so setVisible in showDialog blocks until the dialog is disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			// The dialog is widened by 200 pixels after pack, keeping the packed height.
			setSize(getSize().width + 200, getSize().height);
			setTitle(strings[14]);
			setLocationRelativeTo(null);
			
		}catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
		
		
	/**
	 * The reload sits in its own try so that a database failure is recorded and the dialog is
	 * still shown.
	 */
	public void showDialog() 
	{
		try {
			try 
			{
				tableCombo.setStringArray(project.getDatabase().getTableNames());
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
	 * All four source-side combos get the same column list of the selected table; the target combo
	 * is left as it is.
	 */
	protected void refreshColumnLists() 
	{
		try {
			String selectedTableName = tableCombo.getSelectedString();
			ArrayList<String> columns = project.getDatabase().getColumnNames(selectedTableName);
			valueColumnCombo.setStringArray(columns);
			secondKeyCombo.setStringArray(columns);
			keyColumnCombo.setStringArray(columns);
			optionalKeyCombo.setStringArray(columns);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	/**
	 * Returns null after recording the exception if the project connection cannot be obtained.
	 */
	protected com.BrasaLin.JDBC.JdbcConnection getJdbcConnection() 
	{
		try {
			return com.BrasaLin.Refraction.RefractionProject.getInstance().getConnection();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * Only events from the table combo cause a refresh; other sources are ignored.
	 */
	public void handleGenericObjectListener(Object source, Object data) 
	{
		try {
			if (source == tableCombo)
				refreshColumnLists();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}



	/**
	 * For each target row, takes the key from column strings[8] and scans every source row,
	 * keeping the value of the row with the smallest key distance strictly under 0.5. Because the
	 * test is strict, ties keep the earlier source row. For example, with key 10.0 and source keys
	 * 9.7 (value 1) and 10.2 (value 2), 9.7 gives 0.3, then 10.2 gives 0.2, so 2 is written. Cost
	 * grows as target rows times source rows.
	 */
	protected boolean fillNearestValue() 
	{
		try 
		{
			String targetColumnName = targetColumnCombo.getSelectedString();
			String sourceTableName = tableCombo.getSelectedString();
			String sourceKeyColumnName = keyColumnCombo.getSelectedString();
			String sourceValueColumnName = valueColumnCombo.getSelectedString();

			// Query text comes from the format strings[0] filled with key column, value column and
			// table name, in that order.
			String c = String.format(strings[0], sourceKeyColumnName,
				sourceValueColumnName, sourceTableName);
			Table_Abstract sourceTable = project.getDatabase().query(sourceTableName, c,
				Pecos.B);

			int sourceKeyColumnIndex = sourceTable.column_indexOfColumn(sourceKeyColumnName);
			int sourceValueColumnIndex = sourceTable.column_indexOfColumn(sourceValueColumnName);
		
			int targetKey = table.column_indexOfColumn(strings[8]);
			int targetColumnIndex = table.column_indexOfColumn(targetColumnName);

			for (int r = 0; r < table.row_count(); r++) 
			{
				// The start value 0.5 acts as the match cutoff and then shrinks to the best
				// distance found so far.
				double separation = 0.5;
				double value = 0;
				boolean change = false;
				double key = table.getDouble(r, targetKey);
				
				for (int s = 0; s < sourceTable.row_count(); s++) 
				{
					double diff = key - sourceTable.getDouble(s, sourceKeyColumnIndex);
					double absdiff = Math.abs(diff);

					if (absdiff < separation) 
					{
						separation = absdiff;
						value = sourceTable.getDouble(s, sourceValueColumnIndex);
						
						change = true;
					}
					
				}
				// Rows with no source key within the cutoff keep their old value instead of
				// getting 0.
				if (change)
					table.putDouble(r, targetColumnIndex, value);
			}

			// The whole target column is written once, after every row has been updated in memory.
			project.getConnection().writeColumn(table, targetColumnName);

			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}



	/**
	 * Same scan as fillNearestValue, but the distance is the sum of absolute differences on two
	 * keys: target columns strings[15] and strings[24] against the source key and optional-key
	 * columns. With target (100, 5.2), a source row (100, 5) gives 0.2 and matches, while (99.8,
	 * 5.4) gives 0.4 and would not replace it.
	 */
	protected boolean fillNearestWithOptionalKey() 
	{
		try 
		{
			String targetColumnName = targetColumnCombo.getSelectedString();
			String sourceTableName = tableCombo.getSelectedString();
			String sourceKeyColumnName = keyColumnCombo.getSelectedString();
			String sourceOptionalKeyColumnName = optionalKeyCombo.getSelectedString();
			String sourceValueColumnName = valueColumnCombo.getSelectedString();

			String c = String.format(strings[26], sourceKeyColumnName,
				sourceOptionalKeyColumnName, sourceValueColumnName, sourceTableName);
			Table_Abstract sourceTable = project.getDatabase().query(sourceTableName, c,
				Pecos.B);

			int sourceKeyColumnIndex = sourceTable.column_indexOfColumn(sourceKeyColumnName);
			int sourceOptionalKeyColumnIndex = sourceTable.column_indexOfColumn(sourceOptionalKeyColumnName);
			int sourceValueColumnIndex = sourceTable.column_indexOfColumn(sourceValueColumnName);
		
			int targetKeyColumnIndex = table.column_indexOfColumn(strings[15]);
			int targetOptionalKeyColumnIndex = table.column_indexOfColumn(strings[24]);
			int targetColumnIndex = table.column_indexOfColumn(targetColumnName);

			for (int r = 0; r < table.row_count(); r++) 
			{
				double separation = 0.5;
				double value = 0;
				boolean change = false;
				double key = table.getDouble(r, targetKeyColumnIndex);
				double optionalKey = table.getDouble(r, targetOptionalKeyColumnIndex);
				
				for (int s = 0; s < sourceTable.row_count(); s++) 
				{
					double diffka = key - sourceTable.getDouble(s, sourceKeyColumnIndex);
					double diffkb = optionalKey - sourceTable.getDouble(s, sourceOptionalKeyColumnIndex);
					double dif = Math.abs(diffkb)+ Math.abs(diffka);

					if (dif < separation) 
					{
						separation = dif;
						value = sourceTable.getDouble(s, sourceValueColumnIndex);
						
						change = true;
					}
					
				}
				if (change)
					table.putDouble(r, targetColumnIndex, value);
			}


			project.getConnection().writeColumn(table, targetColumnName);

			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * Same two-key sum as fillNearestWithOptionalKey, but the second source key comes from
	 * secondKeyCombo and is compared with target column strings[3].
	 */
	protected boolean fillNearestWithKeyM() 
	{
		try 
		{
			String targetColumnName = targetColumnCombo.getSelectedString();
			String sourceTableName = tableCombo.getSelectedString();
			String sourceKeyColumnName = keyColumnCombo.getSelectedString();
			String sourceMColumnName = secondKeyCombo.getSelectedString();
			String sourceValueColumnName = valueColumnCombo.getSelectedString();

			String c = String.format(strings[9], sourceKeyColumnName,
				sourceMColumnName, sourceValueColumnName, sourceTableName);
			Table_Abstract sourceTable = project.getDatabase().query(sourceTableName, c,
				Pecos.B);

			int sourceKeyColumnIndex = sourceTable.column_indexOfColumn(sourceKeyColumnName);
			int sourceMColumnIndex = sourceTable.column_indexOfColumn(sourceMColumnName);
			int sourceValueColumnIndex = sourceTable.column_indexOfColumn(sourceValueColumnName);
		
			int targetKeyColumnIndex = table.column_indexOfColumn(strings[15]);
			int targetMIndex = table.column_indexOfColumn(strings[3]);
			int targetColumnIndex = table.column_indexOfColumn(targetColumnName);

			for (int r = 0; r < table.row_count(); r++) 
			{
				double separation = 0.5;
				double value = 0;
				boolean change = false;
				double key = table.getDouble(r, targetKeyColumnIndex);
				double m = table.getDouble(r, targetMIndex);
				
				for (int s = 0; s < sourceTable.row_count(); s++) 
				{
					double diffka = key - sourceTable.getDouble(s, sourceKeyColumnIndex);
					double diffkb = m - sourceTable.getDouble(s, sourceMColumnIndex);
					double dif = Math.abs(diffka)+ Math.abs(diffkb);

					if (dif < separation) 
					{
						separation = dif;
						value = sourceTable.getDouble(s, sourceValueColumnIndex);
						
						change = true;
					}
					
				}
				if (change)
					table.putDouble(r, targetColumnIndex, value);
			}

			project.getConnection().writeColumn(table, targetColumnName);

			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}


	/**
	 * Refuses a target whose name matches, ignoring case, any of strings[17], strings[15],
	 * strings[6], strings[18] or strings[1], and shows the error text strings[19]. Otherwise it
	 * dispatches on the flags. useOptionalKey with sourceSingleValue runs fillNearestValue;
	 * sourceSingleValue alone runs fillNearestWithOptionalKey; useOptionalKey alone runs
	 * fillNearestWithKeyM. When both are false it returns false and nothing is filled.
	 */
	protected boolean applyFill() 
	{
		
		try
		{
			String targetColumnName = targetColumnCombo.getSelectedString();
		
			boolean rvColumns = false;
			if (targetColumnName.equalsIgnoreCase(strings[17])||targetColumnName.equalsIgnoreCase(strings[15])||	targetColumnName.equalsIgnoreCase(strings[6])|| targetColumnName.equalsIgnoreCase(strings[18]) || targetColumnName.equalsIgnoreCase(strings[1]))
				rvColumns=true;
		
			if (rvColumns)
			{
				JOptionPane.showMessageDialog(null, strings[19], " ", JOptionPane.ERROR_MESSAGE);
				return false;	
			}
		
	        boolean useOptionalKey = false;
		
	        // The flag is set when the checkbox is ticked or when the receiver column strings[24]
	        // holds a single value.
	        if (optionalKeyCheckBox.isSelected()||receiverSingleValue)
	            useOptionalKey = true;
				
			if (useOptionalKey && sourceSingleValue)
			{
				return fillNearestValue();
			}
				
			if (!useOptionalKey && sourceSingleValue)
			{
				return fillNearestWithOptionalKey();
			}
			
			if (useOptionalKey && !sourceSingleValue)
			{
				return fillNearestWithKeyM(); 
			}
				
			return false;
					
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}



	public void actionPerformed(ActionEvent evt) 
	{
		try {
			
			if (evt.getSource() == applyButton) 
			{
				// The dialog closes only on a true result, so a refused or failed fill leaves it
				// open for another try.
				if (applyFill() == true)
					dispose();
				return;
			}
			if (evt.getSource() == optionalKeyCheckBox)
			{
				// Ticking the checkbox disables the optional-key combo, and unticking enables it
				// again.
				optionalKeyCombo.setEnabled(!optionalKeyCheckBox.isSelected());
				return;
			}
			
			if (evt.getSource() == closeButton) 
			{
				dispose();
				return;
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Seven mask values, cycled by character position k % 7 in decodeStrings.
	 */
	private static final int[] STRING_MASK = {119, 48, 127, 85, 86, 101, 90};

	/**
	 * Holds 27 entries, filled once by the static block; labels, query formats and column names
	 * all index into it.
	 */
	private static final String strings[];

	static
	{
		String[] decoded = new String[27];
		// The second call starts at the count returned by the first, so its blocks go into the
		// slots right after the first call's.
		int count = decodeStrings(decoded, 0, "", 21, 33);
		decodeStrings(decoded, count, "", 23, 75);
		strings = decoded;
	}

	// Each block is length-prefixed; the first block's length is given by the caller.
	private static int decodeStrings(String[] target, int count, String data, int length, int key)
	{
		// Each character is XORed with key ^ STRING_MASK[k % 7], with k restarting at zero for
		// every block, and the results are interned. The return value is the next free slot in
		// target, which lets calls be chained.
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++)
				chars[k] = (char) (chars[k] ^ (key ^ STRING_MASK[k % 7]));
			target[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length())
				return count;
			length = data.charAt(pos);
			pos++;
		}
	}
}
