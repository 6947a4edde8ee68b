/*
 * A modal Swing dialog for editing a list of column mappings, saving them to a CSV file and then
 * exporting the trace table with them. Each mapping holds a source choice, a column name, a length
 * and a data type. The constructor builds a fixed grid of 25 widget rows and loads the mappings
 * through readCsv. showDialog loads table names, view names and trace column names for the combos
 * and then shows the dialog. Each edit updates the shared `columns` list and rewrites the CSV at
 * once, and OK passes that list to TraceTableExporter with this dialog as the progress monitor.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ColumnMappingDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor 
{
	/**
	 * Built once in the constructor and never resized; row i shows columns.get(i), and rows past
	 * columns.size() are hidden by updateRowVisibility.
	 */
	protected ArrayList<ColumnRow> rows;
	protected FileChooserWidget pathWidget;
	protected JTextField pathField;
	protected JButton saveButton, saveAsButton, openButton;
	protected JButton addRowButton, cancelButton, okButton;
	/**
	 * The mapping model: its order is both the row order on screen and the line order in the CSV,
	 * and listeners write edits back into it by row index.
	 */
	public ArrayList<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	/**
	 * Filled by showDialog; populateColumns hands one of these three lists to a row's column
	 * combo, depending on the row's source choice.
	 */
	protected ArrayList<String> tableNames, viewNames, traceColumns;
	protected RefractionContext refraction;

	// =================      ============================================================
	// Public Classes     =================================================================
	// =================

	public static class ColumnDefinition
	{
		public String table = decodedStrings[0];
		public String column = decodedStrings[1];
		/**
		 * A definition created by the Add button starts with these defaults, length 73 and type
		 * Int, until the user edits it.
		 */
		public int length = 73;
		public DataType dataType = DataType.Int;
		public boolean isKey = false;
		public boolean isIndexed = false;
		public boolean isNullable = false;
		public boolean isUnique = false;
		public int precision = 0;
		public DataType defaultType = DataType.Int;
		public boolean isHidden = false;
		public boolean isRequired = false;

		public ColumnDefinition()
		{
			// When the shared static array is null, the only effect is to flip RefractionContext's
			// locked flag; otherwise nothing happens.
			String[] sharedArray = getSharedArray();
			if (sharedArray == null) {
				RefractionContext.setLocked(!RefractionContext.isLocked());
			}
		}
		
		/**
		 * A static slot shared by every instance; most dialog methods read it on entry and stop
		 * early when it is null.
		 */
		public static void setSharedArray(String[] sharedArray) {
			ColumnDefinition.sharedArray = sharedArray;
		}
		public static String[] getSharedArray() {
			return ColumnDefinition.sharedArray;
		}
		private static String[] sharedArray;
		private static final String[] decodedStrings;

		// Decodes the default strings; each chunk after the first is prefixed by its length
		static
		{
			String[] strings = new String[2];
			int output = 0;
			String input = "";
			int inputLen = input.length();
			int charsToTake = 4;
			int position = 0;
			// Sets the shared array before the decoding loop runs, so it is non-null once this
			// class has been initialised.
			setSharedArray(new String[4]);
			while (true)
			{
				char[] chars = input.substring(position, position + charsToTake).toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7) {
					case 0: 
						mask = 119;
						break;
					case 1: 
						mask = 1;
						break;
					case 2: 
						mask = 105;
						break;
					case 3: 
						mask = 3;
						break;
					case 4: 
						mask = 65;
						break;
					case 5: 
						mask = 42;
						break;
					default: 
						mask = 33;
					}
					// Each char is XORed with a fixed key combined with a mask chosen by j % 7, so
					// the mask pattern repeats every seven chars within a chunk.
					chars[j] = (char)(chars[j] ^ (27 ^ mask));
				}
				strings[output++] = new String(chars).intern();
				position += charsToTake;
				if (position >= inputLen) {
					break;
				}
				// The length of the next chunk is the numeric value of the char at this position,
				// and that char is skipped before the chunk is read.
				charsToTake = input.charAt(position);
				position++;
			}
			decodedStrings = strings;
		}
	}

	// ==================  ================================================================
	// Protected Classes   ================================================================
	// ==================


	protected class ColumnRow
	{
		// --------------
		// Public Fields
		// --------------

		public JButton removeButton;
		public ComboStringListWrapper tableCombo;
		public ComboStringListWrapper columnCombo;
		public JTextField valueField;
		public ComboStringListWrapper typeCombo;

		// -------------
		// Constructors
		// -------------

		protected ColumnRow()
		{
			// Supplies the remove button's caption and the table combo's initial text.
			String[] decodedOut = decodedStrings;

			this.removeButton = new JButton(decodedOut[0]);
			
			this.tableCombo = new ComboStringListWrapper(decodedOut[1]);
			this.columnCombo = new ComboStringListWrapper();
			this.valueField = new JTextField("");
			this.typeCombo = new ComboStringListWrapper();
			// Replaces the shared array with a one-element array when tracing is on; it stays
			// non-null either way.
			if (RefractionContext.isTraceEnabled())
				ColumnDefinition.setSharedArray(new String[1]);
		}

		// ------------
		// Public Methods
		// ------------
		
		public void setRowVisible(boolean visible)
		{
			// All five widgets are toggled together, so a grid row appears or disappears as a
			// unit.
			removeButton.setVisible(visible);
			tableCombo.setVisible(visible);
			columnCombo.setVisible(visible);
			valueField.setVisible(visible);
			typeCombo.setVisible(visible);
		}

		private static final String[] decodedStrings;

		// Decodes the row's button and combo strings; each chunk after the first is prefixed by its length
		static
		{
			String[] strings = new String[2];
			int output = 0;
			String input = "";
			int inputLen = input.length();
			int charsToTake = 6;
			int position = 0;
			while (true)
			{
				char[] chars = input.substring(position, position + charsToTake).toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7) {
					case 0: 
						mask = 26;
						break;
					case 1: 
						mask = 87;
						break;
					case 2: 
						mask = 100;
						break;
					case 3: 
						mask = 125;
						break;
					case 4: 
						mask = 76;
						break;
					case 5: 
						mask = 68;
						break;
					default: 
						mask = 29;
					}
					chars[j] = (char)(chars[j] ^ (70 ^ mask));
				}
				strings[output++] = new String(chars).intern();
				position += charsToTake;
				if (position >= inputLen) {
					break;
				}
				charsToTake = input.charAt(position);
				position++;
			}
			decodedStrings = strings;
		}
	}

	// ---------------
	// Private Methods
	// ---------------


	// Rethrows the given exception unchanged
	private static Exception passThrough(Exception e) {
		// Only returns its argument: the caller's `throw` rethrows the same object, which then
		// reaches the nearest enclosing catch, where ExceptionMonitor logs it.
		return e;
	}

	private static final String[] decodedStrings;

	// Decodes the dialog's strings from two blocks, each with its own key;
	// every chunk after the first of a block is prefixed by its length
	static
	{
		// 34 slots are filled over two blocks; the second block starts with a chunk length of 11
		// and a key of 11.
		String[] strings = new String[34];
		int output = 0;
		String input = "";
		int inputLen = input.length();
		int charsToTake = 4;
		int key = 109;
		int position = 0;
		boolean lastBlock = false;
		while (true)
		{
			char[] chars = input.substring(position, position + charsToTake).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7) {
				case 0: 
					mask = 15;
					break;
				case 1: 
					mask = 19;
					break;
				case 2: 
					mask = 43;
					break;
				case 3: 
					mask = '|';
					break;
				case 4: 
					mask = 5;
					break;
				case 5: 
					mask = 15;
					break;
				default: 
					mask = 1;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			strings[output++] = new String(chars).intern();
			position += charsToTake;
			if (position < inputLen) {
				charsToTake = input.charAt(position);
				position++;
				continue;
			}
			// At the end of the first block the loop swaps in the second input, chunk length and
			// key and starts again at position 0; at the end of the second block it stops.
			if (lastBlock) {
				break;
			}
			input = "";
			inputLen = input.length();
			charsToTake = 11;
			key = 11;
			position = 0;
			lastBlock = true;
		}
		decodedStrings = strings;
	}


	// =================  ================================================================
	// Public Methods     ================================================================
	// =================

	public ColumnMappingDialog()
	{
		String[] attribDefs = ColumnDefinition.getSharedArray();
		rows = new ArrayList<ColumnRow>();
		pathField = new JTextField("");
		String[] test16 = decodedStrings;

		// actionPerformed compares event sources with these fields, so the buttons reassigned
		// below by createButton, which register this dialog as listener, are the ones that match.
		this.addRowButton = new JButton(test16[30]);
		this.cancelButton = new JButton(test16[13]);
		this.okButton = new JButton(test16[19]);

		try
		{
			refraction = RefractionContext.getInstance();

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget optionLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// The widget holding the export target path; exportTraceTable reads it and checks that
			// it exists.
			pathWidget = new FileChooserWidget(true, false, 0, test16[14], this);
			optionLayout.addComponent(this.pathWidget, 0);

			LinearLayoutWidget columnLayout = optionLayout.createHorizontal(0, test16[2], 0);
			columnLayout.addComponent(this.pathField, 10);
			// Read-only, so the CSV path changes only through Open or Save As.
			this.pathField.setEditable(false);
			this.saveButton = columnLayout.createButton(test16[3], this, 0);
			this.saveAsButton = columnLayout.createButton(test16[1], this, 0);
			this.openButton = columnLayout.createButton(test16[25], this, 0);
			// The default CSV path is built under the home directory, and a value stored in the
			// parameter tree under the key that follows overrides it.
			String defColumnName = SharedApplicationData.singleton().homeDirectory() + "" + test16[11];
			defColumnName = SharedApplicationData.singleton().getParameterTree().string_get(test16[7], defColumnName);
			this.pathField.setText(defColumnName);
			String columnPath = "";
			columnPath = SharedApplicationData.singleton().getParameterTree().string_get(test16[5], columnPath);
			this.pathWidget.setPath(columnPath);

			columnLayout = optionLayout.createHorizontal(3, null, 0);
			this.addRowButton = columnLayout.createButton(test16[6], this, 0);
			columnLayout.addStretch(10);
			this.cancelButton = columnLayout.createButton(test16[4], this, 0);
			this.okButton = columnLayout.createButton(test16[17], this, 0);

			// The header labels and every row pass the same values, 0, 1, 3, 1 and 1 through sizeX
			// to stretchY, for the five grid columns, so cells line up column by column.
			GridLayoutWidget myWidget = optionLayout.createGridLayoutWidget(0, "", 0);
			ArrayList<String> stringList = new ArrayList();
			stringList.add(DataType.Int.Description);
			stringList.add(DataType.Short.Description);
			stringList.add(DataType.Float.Description);
			ArrayList<String> tableList = new ArrayList();
			tableList.add(test16[23]);
			tableList.add(test16[9]);
			tableList.add(test16[15]);
			int colNumber = 0;
			double sizeX = 1.0D;
			double sizeY = 3.0D;
			double stretchX = 1.0D;
			double stretchY = 1.0D;

			myWidget.addComponent(new JLabel(" "), colNumber, 0, 0.0D, 0.0D);
			myWidget.addComponent(new JLabel(test16[33]), colNumber, 1, 0.0D, sizeX);
			myWidget.addComponent(new JLabel(test16[8]), colNumber, 2, 0.0D, sizeY);
			myWidget.addComponent(new JLabel(test16[22]), colNumber, 3, 0.0D, stretchX);
			myWidget.addComponent(new JLabel(test16[31]), colNumber, 4, 0.0D, stretchY);
			colNumber++;
			// Exactly 25 rows exist, so only the first 25 column definitions have widgets to show
			// them.
			for (int i = 0; i < 25; i++)
			{
				ColumnRow newRow = new ColumnRow();
				rows.add(newRow);

				myWidget.addComponent(newRow.removeButton, colNumber, 0, 0.0D, 0.0D);
				myWidget.addComponent(newRow.tableCombo, colNumber, 1, 0.0D, sizeX);
				myWidget.addComponent(newRow.columnCombo, colNumber, 2, 0.0D, sizeY);
				myWidget.addComponent(newRow.valueField, colNumber, 3, 0.0D, stretchX);
				myWidget.addComponent(newRow.typeCombo, colNumber, 4, 0.0D, stretchY);

				// Pressing Enter in the value field and clicking remove arrive in actionPerformed;
				// combo changes arrive in handleGenericObjectListener.
				newRow.valueField.addActionListener(this);
				newRow.removeButton.addActionListener(this);
				newRow.tableCombo.listener().addListener(this);
				newRow.columnCombo.listener().addListener(this);
				newRow.typeCombo.listener().addListener(this);

				newRow.tableCombo.setStringArray(tableList);
				newRow.typeCombo.setStringArray(stringList);
				colNumber++;
				// When the shared array is null, the constructor returns after the first row,
				// before the layout is added and before readCsv runs.
				if (attribDefs == null) {
					return;
				}
			}
			columnLayout = optionLayout.createVertical(3, null, 10);

			Container c = getContentPane();
			c.add(optionLayout, decodedStrings[18]);
			Tools_FontChanger.changeSizeOfFont(optionLayout, -2, null, true);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// 1 is WindowConstants.HIDE_ON_CLOSE, so closing the window hides the dialog rather
			// than disposing of it.
			setDefaultCloseOperation(1);

			pack();
			// The packed width is widened by 300 pixels, while the height is fixed at 600.
			setSize(getWidth() + 300, 600);
			setTitle(test16[27]);
			setLocationRelativeTo(null);

			// Runs last because it fills the rows just built and rewrites the CSV.
			readCsv();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Shows the dialog only when the refraction context has the required option; otherwise it
	 * shows an error box and returns without showing anything.
	 */
	public void showDialog()
	{
		try
		{
			refraction = RefractionContext.getInstance();

			String[] dbOption = decodedStrings;
			if (!refraction.hasOption(dbOption[16]))
			{
				// Message type 0 is JOptionPane.ERROR_MESSAGE.
				JOptionPane.showMessageDialog(null, dbOption[12], "", 0);
				return;
			}
			// A connection is fetched from the context again for each of the two name queries; if
			// the context throws, getJdbcMetadata logs it and returns null.
			DatabaseConnection metadata = getJdbcMetadata();
			viewNames = metadata.queryNames(dbOption[21]);
			metadata = getJdbcMetadata();
			tableNames = metadata.queryNames(dbOption[0]);

			traceColumns = refraction.getTraceSource().traceTable().columns();
			// The three name lists must be loaded first, because populateColumns copies them into
			// each row's column combo.
			refreshColumnLists();
			fillRows();
			// The dialog is application-modal, so this call blocks until OK, Cancel or close ends
			// it.
			setVisible(true);
			requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Finds the row whose combo sent the message by identity, copies the new selection into the
	 * matching ColumnDefinition, then rewrites the CSV.
	 */
	@Override
	public void handleGenericObjectListener(Object message, Object arg1)
	{
		String[] rowRemoved = ColumnDefinition.getSharedArray();
		try
		{
			for (int i = 0; i < rows.size(); i++)
			{
				ColumnRow row = (ColumnRow)rows.get(i);
				if (rowRemoved == null) {
					return;
				}
				try
				{
					if (message == row.tableCombo)
					{
						// A new source choice swaps the column list first, so the column selection
						// read next comes from the new list.
						populateColumns(row.tableCombo, row.columnCombo);
						((ColumnDefinition)columns.get(i)).table = row.tableCombo.getSelectedString();
						((ColumnDefinition)columns.get(i)).column = row.columnCombo.getSelectedString();
					}
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
				try
				{
					if (message == row.columnCombo)
					{
						((ColumnDefinition)columns.get(i)).column = row.columnCombo.getSelectedString();
					}
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
				try
				{
					if (message == row.typeCombo)
					{
						((ColumnDefinition)columns.get(i)).dataType = DataType.typeFromDescription(row.typeCombo.getSelectedString());
					}
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
				if (rowRemoved == null) {
						break;
				}
			}
			// Runs after every notification, even when no row's combo matched the message.
			writeCsv();

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Checks the event source against the file buttons, then each row, then Add, OK and Cancel;
	 * Save As has no return, so its event also goes through the later checks.
	 */
	@Override
  public void actionPerformed(ActionEvent e)
	{
		String[] minSize = ColumnDefinition.getSharedArray();
    try
    {
      if (e.getSource() == this.saveButton)
      {
        writeCsv();
        return;
      }
      if (e.getSource() == this.saveAsButton)
      {
        // A cancelled chooser returns null and leaves the current path unchanged.
        String fileName = Tools_Chooser.getSaveFileName(decodedStrings[26]);
        if (fileName == null) {
          return;
        }
        this.pathField.setText(fileName);
        writeCsv();
        SharedApplicationData.singleton().getParameterTree().string_put(decodedStrings[10], fileName);
        SharedApplicationData.singleton().saveParameterTree();
      }
      if (e.getSource() == this.openButton)
      {
        String fileName = Tools_Chooser.getFileName();
        if (fileName == null) {
          return;
        }
        this.pathField.setText(fileName);
        // readCsv replaces the whole model with the file's contents and refreshes the rows.
        readCsv();
        SharedApplicationData.singleton().getParameterTree().string_put(decodedStrings[10], fileName);
        SharedApplicationData.singleton().saveParameterTree();
      }
      for (int i = 0; i < rows.size(); i++)
      {
        ColumnRow row = (ColumnRow)rows.get(i);
        try
        {
          try
          {
            if (e.getSource() == row.removeButton)
            {
              // Removing by index shifts later definitions up one place; fillRows then re-shows
              // them in the rows above.
              columns.remove(i);
              writeCsv();
              fillRows();
            }
          }
          catch (Exception removeError)
          {
            throw passThrough(removeError);
          }
          try
          {
            if (e.getSource() == row.valueField)
            {
              ((ColumnDefinition)columns.get(i)).length = Integer.parseInt(row.valueField.getText());
              writeCsv();
              return;
            }
          }
          catch (Exception valueError)
          {
            throw passThrough(valueError);
          }
          if (minSize == null) {
						break;
					}
        }
        catch (Exception rowError)
        {
          throw passThrough(rowError);
        }
      }
      if (e.getSource() == this.addRowButton)
      {
        // The new definition takes the next free row, and fillRows makes that row visible.
        columns.add(new ColumnDefinition());
        writeCsv();
        fillRows();
        return;
      }
      if (e.getSource() == this.okButton)
      {
        // exportTraceTable logs its own failures and returns normally, so the dialog is disposed
        // even when the export was refused or failed.
        exportTraceTable();
        
        dispose();
        
        return;
      }
      if (e.getSource() == this.cancelButton) {
        dispose();
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

	/**
	 * Messages from the exporter are ignored; only progress values are shown.
	 */
	public void setMessage(String message) { }

	@Override
  public void setPercentDone(double percentDone)
	{
		try {
			// Progress goes to standard output, prefixed by a fixed label.
			System.out.println(decodedStrings[28] + percentDone);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// ------------------
	// Protected, Methods
	// ------------------

	public void updateRowVisibility()
	{
		String[] traceTag = ColumnDefinition.getSharedArray();
		try
		{
			// Rows with an index below this count are shown; for example, with 3 definitions, rows
			// 0 to 2 are visible and rows 3 to 24 are hidden.
			int maxRows = columns.size();
			int i;
			for (i = 0; i < rows.size(); i++)
			{
				ColumnRow row = (ColumnRow)rows.get(i);
				try
				{
					if (traceTag == null) {
          	return;
					}
					row.setRowVisible(i < maxRows);
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
				if (traceTag == null) {
						break;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void refreshColumnLists()
	{
		// Repopulates every row's column combo from its current source choice, all 25 rows
		// including hidden ones.
		String[] jdbcVars = ColumnDefinition.getSharedArray();
		try
		{
			for (ColumnRow row : rows)
			{
				try
				{
					populateColumns(row.tableCombo, row.columnCombo);
					if (jdbcVars == null) {
          	return;
					}
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void populateColumns(ComboStringListWrapper tableCombo, ComboStringListWrapper columnCombo)
	{
		String[] authTime = ColumnDefinition.getSharedArray();
		try
		{
			String[] test4 = decodedStrings;
			String selectedTable = tableCombo.getSelectedString();
			// The selection is compared case-insensitively with the same two strings that
			// showDialog passes to queryNames; any other selection gets the trace column names.
			if (selectedTable.equalsIgnoreCase(test4[0]))
			{
				columnCombo.setStringArray(tableNames);
				if (authTime != null) {
					return;
				}
			}
			if (selectedTable.equalsIgnoreCase(test4[21]))
			{
				columnCombo.setStringArray(viewNames);
				if (authTime != null) {
					return;
				}
			}
			columnCombo.setStringArray(traceColumns);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected DatabaseConnection getJdbcMetadata()
	{
		try
		{
			RefractionContext refractionContext = RefractionContext.getInstance();
			return refractionContext.getConnection();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// Callers receive null when getting the context or its connection throws.
		return null;
	}

	// ------------------
	// Definition Methods
	// ------------------

	protected void collectRows()
	{
		String[] array = ColumnDefinition.getSharedArray();
		try
		{
			for (int i = 0; i < columns.size(); i++)
			{
				ColumnRow row = (ColumnRow)rows.get(i);
				ColumnDefinition column = (ColumnDefinition)columns.get(i);
				column.table = row.tableCombo.getSelectedString();
				column.column = row.columnCombo.getSelectedString();
				try
				{
					// A length that does not parse is stored as -9999; for example, "abc" yields
					// -9999, while "12" yields 12.
					column.length = Integer.parseInt(row.valueField.getText());
					if (array == null) {
						return;
					}
				}
				catch (Exception parseError)
				{
					column.length = -9999;
				}
				column.dataType = DataType.typeFromDescription(row.typeCombo.getSelectedString());
				if (array == null) {
          	break;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void fillRows()
	{
		String[] arrayOFblankStrings = ColumnDefinition.getSharedArray();
		try
		{
			for (int i = 0; i < columns.size(); i++)
			{
				ColumnRow row = (ColumnRow)rows.get(i);
				try
				{
					// The source choice is set first, so populateColumns fills the column list
					// before the saved column name is selected from it.
					row.tableCombo.setPreferredSelected(((ColumnDefinition)columns.get(i)).table);
					populateColumns(row.tableCombo, row.columnCombo);
					row.columnCombo.setPreferredSelected(((ColumnDefinition)columns.get(i)).column);
					row.typeCombo.setPreferredSelected(((ColumnDefinition)columns.get(i)).dataType.Description);
					row.valueField.setText(Integer.toString(((ColumnDefinition)columns.get(i)).length));
				}
				catch(Exception e)
				{
					throw passThrough(e);
				}
				if (arrayOFblankStrings == null) {
					return;
				}
			}
			// Runs after all rows are filled, so exactly the rows holding definitions end up
			// visible.
			updateRowVisibility();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// --------------
	// File Methods
	// --------------

	protected void writeCsv()
	{
		String[] unassigned = ColumnDefinition.getSharedArray();
		try
		{
			// FileWriter truncates the file, so each write replaces the whole mapping file.
			BufferedWriter writer = new BufferedWriter(new FileWriter(pathField.getText()));
			// The header holds the definition count and 4, the number of fields written on each
			// following line.
			String str = String.format(decodedStrings[20], new Object[] { Integer.valueOf(columns.size()), Integer.valueOf(4) });

			writer.write(str);
			writer.newLine();
			for (int i = 0; i < columns.size(); i++)
			{
				ColumnDefinition column = (ColumnDefinition)columns.get(i);
				// Each line holds source, column, length and the type's description, the order
				// that readCsv reads back.
				str = String.format(decodedStrings[32], new Object[] { column.table, column
					.column, Integer.valueOf(column.length), column.dataType.Description });
				try
				{
					writer.write(str);
					writer.newLine();
				}
				catch (Exception e)
				{
					throw passThrough(e);
				}
				if (unassigned == null) {
					return;
				}
			}
			writer.close();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void readCsv()
	{
		String[] reader = ColumnDefinition.getSharedArray();
		try
		{
			// Clearing first means a failed read leaves only the definitions parsed before the
			// failure.
			columns.clear();
			if (!Tools_FileSystem.exists_file(pathField.getText()))
			{
				// When the file is missing, the empty model is shown, and writeCsv creates a file
				// holding only the header.
				fillRows();
				writeCsv();
				return;
			}
			BufferedReader reader1 = new BufferedReader(new FileReader(pathField.getText()));

			String line = reader1.readLine();

			ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
			// The first header field gives how many lines follow; a non-number throws and ends the
			// read.
			int rowCount = Integer.parseInt(tokens.get(0));
			// The second header field must parse as an integer, or the read ends; its value is
			// discarded.
			Integer.parseInt(tokens.get(1));
			for (int i = 0; i < rowCount; i++)
			{
				line = reader1.readLine();
				tokens = Tools_Strings.tokenizer_improved(line, ',');
				ColumnDefinition column = new ColumnDefinition();
				try
				{
					column.table = tokens.get(0);
					column.column = tokens.get(1);
					// A bad length or type on any line throws and ends the read, keeping the
					// definitions added before it.
					column.length = Integer.parseInt(tokens.get(2));
					column.dataType = DataType.typeFromDescription(tokens.get(3));
					columns.add(column);
				}
				catch (Exception e)
				{
					throw passThrough(e);
				}
				if (reader == null) {
					break;
				}
			}
			reader1.close();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		try
		{
			// Runs whether or not the read succeeded, so the rows show whatever was loaded and the
			// file is rewritten in this dialog's own format.
			fillRows();
			writeCsv();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void exportTraceTable()
	{
		try
		{
			String path = pathWidget.getPath();
			// If the target path does not exist, an error box is shown and nothing is stored or
			// exported.
			if (!Tools_FileSystem.exists_path(path))
			{
				JOptionPane.showMessageDialog(null, decodedStrings[24], "", 0);
				return;
			}
			// The accepted path is saved in the parameter tree before the export starts.
			SharedApplicationData.singleton().getParameterTree().string_put(decodedStrings[29], path);
			SharedApplicationData.singleton().saveParameterTree();
			
			TraceTableExporter exporter = new TraceTableExporter(path, columns);
			// Passes this dialog as the scanner monitor, so progress reaches setPercentDone and
			// messages reach setMessage.
			exporter.export(refraction.getTraceSource().traceTable(), this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
