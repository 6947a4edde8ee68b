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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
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

public class TraceTableExportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor
{
	protected JButton addButton;

	protected JButton saveButton;

	protected JButton openButton;

	protected JButton saveAsButton;

	protected JTextField pathField;

	protected FileChooserWidget pathChooser;

	protected JButton exportButton;

	protected JButton cancelButton;

	public ArrayList<ColumnDefinition> columns;

	protected ArrayList<ColumnRow> rows;

	protected ArrayList<String> viewNames;

	protected ArrayList<String> tableNames;

	protected ArrayList<String> columnNames;

	protected RefractionProject refraction;

	private static final String[] strings;

	// Decodes the obfuscated string table (two encoded segments).
	static
	{
		String[] decoded = new String[34];
		int count = 0;
		String encoded = "";
		int length = "".length();
		int chunkLength = '\u0006';
		int key = 90;
		int position = -1;
		boolean lastSegment = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 41;
					break;
				case 3:
					mask = 102;
					break;
				case 4:
					mask = 116;
					break;
				case 5:
					mask = 91;
					break;
				default:
					mask = 88;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length)
			{
				chunkLength = encoded.charAt(position);
			}
			else if (lastSegment)
			{
				break;
			}
			else
			{
				encoded = "";
				length = "".length();
				chunkLength = '\f';
				key = 84;
				position = -1;
				lastSegment = true;
			}
		}
		strings = decoded;
	}

	public TraceTableExportDialog()
	{
		super();
		this.columns = new ArrayList<ColumnDefinition>();
		this.rows = new ArrayList<ColumnRow>();
		this.pathField = new JTextField("");
		this.addButton = new JButton(strings[16]);
		this.cancelButton = new JButton(strings[1]);
		this.exportButton = new JButton(strings[13]);

		try
		{
			this.refraction = RefractionProject.getInstance();

			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget verticlLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);
			this.pathChooser = new FileChooserWidget(true, false, 0, strings[27],
					this);
			verticlLayout.addComponent(this.pathChooser, 0);
			LinearLayoutWidget horizontalLayout = verticlLayout
					.createHorizontal(0, strings[31], 0);

			horizontalLayout.addComponent(this.pathField, 10);
			this.pathField.setEditable(false);
			this.saveButton = horizontalLayout.createButton(strings[17], this, 0);
			this.saveAsButton = horizontalLayout.createButton(strings[33], this, 0);
			this.openButton = horizontalLayout.createButton(strings[7], this, 0);
			String defaultPath = SharedApplicationData.singleton()
					.homeDirectory() + "" + strings[8];
			defaultPath = SharedApplicationData.singleton().getParameterTree()
					.string_get(strings[12], defaultPath);

			this.pathField.setText(defaultPath);
			defaultPath = "";
			defaultPath = SharedApplicationData.singleton().getParameterTree()
					.string_get(strings[28], defaultPath);
			this.pathChooser.setPath(defaultPath);

			horizontalLayout = verticlLayout.createHorizontal(3, null, 0);
			this.addButton = horizontalLayout.createButton(strings[9], this, 0);
			horizontalLayout.addStretch(10);
			this.cancelButton = horizontalLayout.createButton(strings[14], this, 0);
			this.exportButton = horizontalLayout.createButton(strings[32], this, 0);

			GridLayoutWidget grid = verticlLayout.createGridLayoutWidget(0, "", 0);

			int row = 0;

			ArrayList<String> availableTypes = new ArrayList<String>();
			availableTypes.add(DataType.Int.Description);
			availableTypes.add(DataType.Short.Description);
			availableTypes.add(DataType.Float.Description);

			ArrayList<String> sourceTypes = new ArrayList<String>();
			sourceTypes.add(strings[30]);
			sourceTypes.add(strings[18]);
			sourceTypes.add(strings[5]);

			grid.addComponent(new JLabel(" "), row, 0, 0.0D, 0.0D);
			grid.addComponent(new JLabel(strings[23]), row, 1, 0.0D, 1.0D);
			grid.addComponent(new JLabel(strings[0]), row, 2, 0.0D, 3.0D);
			grid.addComponent(new JLabel(strings[26]), row, 3, 0.0D, 1.0D);
			grid.addComponent(new JLabel(strings[4]), row, 4, 0.0D, 1.0D);
			row++;

			for (int i = 0; i < 25; i++)
			{
				ColumnRow newRow = new ColumnRow();
				this.rows.add(newRow);

				grid.addComponent(newRow.removeButton, row, 0, 0.0D, 0.0D);
				grid.addComponent(newRow.sourceCombo, row, 1, 0.0D, 1.0D);
				grid.addComponent(newRow.columnCombo, row, 2, 0.0D, 3.0D);
				grid.addComponent(newRow.lengthField, row, 3, 0.0D, 1.0D);
				grid.addComponent(newRow.typeCombo, row, 4, 0.0D, 1.0D);
				newRow.lengthField.addActionListener(this);
				newRow.removeButton.addActionListener(this);
				newRow.sourceCombo.listener().addListener(this);
				newRow.columnCombo.listener().addListener(this);
				newRow.typeCombo.listener().addListener(this);
				newRow.sourceCombo.setStringArray(sourceTypes);
				newRow.typeCombo.setStringArray(availableTypes);

				row++;
			}

			horizontalLayout = verticlLayout.createVertical(3, null, 10);
			this.getContentPane().add(verticlLayout, strings[10]);

			Tools_FontChanger.changeSizeOfFont(verticlLayout, -2, null, true);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(1);
			this.pack();
			this.setSize(this.getWidth() + 300, 600);
			this.setTitle(strings[29]);
			this.setLocationRelativeTo(null);

			this.loadColumns();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void open()
	{
		try
		{
			this.refraction = RefractionProject.getInstance();
			if (!this.refraction.checkDatabase(
					strings[2]))
			{
				JOptionPane.showMessageDialog(null,
						strings[6], "",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			this.viewNames = this.getDatabase().listNames(
					strings[11]);
			this.tableNames = this.getDatabase().listNames(
					strings[21]);
			this.columnNames = this.refraction.getTraceData().traceTable().columns();

			this.refreshCombos();
			this.populateRows();
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void setPercentDone(double percent)
	{
		try
		{
			System.out.println(strings[24] + percent);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void setMessage(String message)
	{
	}

	public void updateRowsEnabled()
	{

		try
		{
			int enabledRows = this.columns.size();

			for (int i = 0; i < this.rows.size(); i++)
			{
				ColumnRow row = this.rows.get(i);

				row.setRowVisible(i < enabledRows);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void refreshCombos()
	{

		try
		{
			for (ColumnRow row : this.rows)
			{
				populateSecondCombo(row.sourceCombo, row.columnCombo);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void populateSecondCombo(ComboStringListWrapper combo1, ComboStringListWrapper combo2)
	{

		try
		{
			String selected = combo1.getSelectedString();
			if (selected.equalsIgnoreCase(
					strings[21]))
			{
				combo2.setStringArray(this.tableNames);
			}
			else if (selected.equalsIgnoreCase(
					strings[11]))
			{
				combo2.setStringArray(this.viewNames);
			}
			else
			{
				combo2.setStringArray(this.columnNames);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected DatabaseConnection getDatabase()
	{

		try
		{
			RefractionProject project = RefractionProject.getInstance();
			DatabaseConnection database = project.getConnection();
			return database;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return null;
	}

	protected void collectColumns()
	{

		try
		{
			for (int i = 0; i < this.columns.size(); i++)
			{
				ColumnRow row = this.rows.get(i);
				ColumnDefinition column = this.columns.get(i);

				column.source = row.sourceCombo.getSelectedString();
				column.column = row.columnCombo.getSelectedString();
				try
				{
					column.length = Integer.parseInt(row.lengthField.getText());
				}
				catch (Exception e)
				{
					column.length = -9999;
				}
				column.dataType = DataType.typeFromDescription(row.typeCombo.getSelectedString());
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void populateRows()
	{

		try
		{
			for (int i = 0; i < this.columns.size(); i++)
			{
				ColumnRow row = this.rows.get(i);

				row.sourceCombo.setPreferredSelected(this.columns.get(i).source);
				populateSecondCombo(row.sourceCombo, row.columnCombo);
				row.columnCombo.setPreferredSelected(this.columns.get(i).column);
				row.typeCombo.setPreferredSelected(this.columns.get(i).dataType.Description);
				row.lengthField.setText(Integer.toString(this.columns.get(i).length));
			}

			this.updateRowsEnabled();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void saveColumns()
	{

		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(
					this.pathField.getText()));

			String line = String.format(
					strings[20],
					new Object[] { Integer.valueOf(this.columns.size()), Integer.valueOf(4) });
			writer.write(line);
			writer.newLine();
			for (int i = 0; i < this.columns.size(); i++)
			{
				ColumnDefinition column = this.columns.get(i);

				line = String.format(strings[25], column.source, column.column,
						Integer.valueOf(column.length), column.dataType.Description);

				writer.write(line);
				writer.newLine();
			}
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void loadColumns()
	{

		try
		{
			this.columns.clear();
			if (!Tools_FileSystem.exists_file(this.pathField.getText()))
			{
				this.populateRows();
				this.saveColumns();
				return;
			}

			BufferedReader reader = new BufferedReader(new FileReader(
					this.pathField.getText()));

			String line = reader.readLine();
			ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
			int count = Integer.parseInt(tokens.get(0));
			int version = Integer.parseInt(tokens.get(1));
			for (int i = 0; i < count; i++)
			{
				line = reader.readLine();
				tokens = Tools_Strings.tokenizer_improved(line, ',');
				ColumnDefinition newColumn = new ColumnDefinition();
				newColumn.source = tokens.get(0);
				newColumn.column = tokens.get(1);
				newColumn.length = Integer.parseInt(tokens.get(2));
				newColumn.dataType = DataType.typeFromDescription(tokens.get(3));

				this.columns.add(newColumn);
			}
			reader.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		try
		{
			this.populateRows();
			this.saveColumns();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void exportTraceTable()
	{

		try
		{
			String path = this.pathChooser.getPath();

			if (!Tools_FileSystem.exists_path(path))
			{
				JOptionPane.showMessageDialog(null,
						strings[22], "",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			SharedApplicationData.singleton().getParameterTree()
					.string_put(
							strings[19], path);
			SharedApplicationData.singleton().saveParameterTree();

			TraceTableExporter exporter = new TraceTableExporter(path, this.columns);

			exporter.export(this.refraction.getTraceData().traceTable(), this);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleGenericObjectListener(Object sender, Object args)
	{
		
		try
		{

			for (int i = 0; i < this.rows.size(); i++)
			{
				ColumnRow row = this.rows.get(i);
				if (sender == row.sourceCombo)
				{
					populateSecondCombo(row.sourceCombo, row.columnCombo);
					this.columns.get(i).source = row.sourceCombo.getSelectedString();
					this.columns.get(i).column = row.columnCombo.getSelectedString();
				}

				if (sender == row.columnCombo)
				{
					this.columns.get(i).column = row.columnCombo.getSelectedString();
				}
				if (sender == row.typeCombo)
				{
					this.columns.get(i).dataType = DataType.typeFromDescription(row.typeCombo.getSelectedString());
				}
			}

			this.saveColumns();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == this.saveButton)
			{
				this.saveColumns();
				return;
			}
			if (event.getSource() == this.saveAsButton)
			{
				String newFile = Tools_Chooser.getSaveFileName(strings[3]);
				if (newFile == null)
				{
					return;
				}

				this.pathField.setText(newFile);
				this.saveColumns();
				SharedApplicationData.singleton().getParameterTree()
						.string_put(
								strings[15], newFile);
				SharedApplicationData.singleton().saveParameterTree();
			}

			if (event.getSource() == this.openButton)
			{
				String newFile = Tools_Chooser.getFileName();
				if (newFile == null)
				{
					return;
				}

				this.pathField.setText(newFile);
				this.loadColumns();
				SharedApplicationData.singleton().getParameterTree()
						.string_put(
								strings[15], newFile);
				SharedApplicationData.singleton().saveParameterTree();
			}

			for (int i = 0; i < this.rows.size(); i++)
			{
				ColumnRow row = this.rows.get(i);

				if (event.getSource() == row.removeButton)
				{
					this.columns.remove(i);
					this.saveColumns();
					this.populateRows();
				}

				if (event.getSource() == row.lengthField)
				{
					this.columns.get(i).length = Integer.parseInt(row.lengthField.getText());
					this.saveColumns();
					return;
				}
			}

			if (event.getSource() == this.addButton)
			{
				this.columns.add(new ColumnDefinition());
				this.saveColumns();
				this.populateRows();
			}
			else if (event.getSource() == this.exportButton)
			{
				this.exportTraceTable();
				this.dispose();
			}
			else if (event.getSource() == this.cancelButton)
			{
				this.dispose();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected class ColumnRow
	{
		public JButton removeButton;

		public ComboStringListWrapper sourceCombo;

		public ComboStringListWrapper columnCombo;

		public JTextField lengthField;

		public ComboStringListWrapper typeCombo;

		private static final String[] strings;

		// Decodes the obfuscated string table.
		static
		{
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int length = "".length();
			int chunkLength = '\u0006';
			int position = -1;
			while (true)
			{
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int key = 91;
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
					case 0:
						mask = 101;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 109;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 54;
						break;
					default:
						mask = 7;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < length)
				{
					chunkLength = encoded.charAt(position);
					continue;
				}
				break;
			}
			strings = decoded;
		}

		protected ColumnRow()
		{
			this.removeButton = new JButton(strings[0]);
			this.sourceCombo = new ComboStringListWrapper(strings[1]);
			this.columnCombo = new ComboStringListWrapper();
			this.lengthField = new JTextField("");
			this.typeCombo = new ComboStringListWrapper();
			if (RefractionProject.getGuard() == null)
			{
				ColumnDefinition.setGuard(new int[3]);
			}
		}

		public void setRowVisible(boolean visible)
		{
			this.removeButton.setVisible(visible);
			this.sourceCombo.setVisible(visible);
			this.columnCombo.setVisible(visible);
			this.lengthField.setVisible(visible);
			this.typeCombo.setVisible(visible);
		}
	}

	public static class ColumnDefinition
	{
		public String source;
		public String column;
		public int length;
		public DataType dataType;
		public boolean isPrimaryKey;
		public boolean isNullable;
		public boolean isAutoIncrement;
		public boolean isIndexed;
		public int sortOrder;
		public DataType targetType;
		public boolean isEnabled;
		public boolean isSelected;

		private static int[] guard;
		private static final String[] strings;

		// Decodes the obfuscated string table.
		static
		{
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int length = "".length();
			guard = new int[4];
			int chunkLength = '\u0007';
			int position = -1;
			while (true)
			{
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int key = 112;
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
					case 0:
						mask = 12;
						break;
					case 1:
						mask = 104;
						break;
					case 2:
						mask = 6;
						break;
					case 3:
						mask = 123;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 97;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < length)
				{
					chunkLength = encoded.charAt(position);
					continue;
				}
				break;
			}
			strings = decoded;
		}

		public ColumnDefinition()
		{
			int[] currentGuard = getGuard();
			this.source = strings[1];
			this.column = strings[0];
			this.length = 73;
			this.dataType = DataType.Int;
			this.isPrimaryKey = false;
			this.isNullable = false;
			this.isAutoIncrement = false;
			this.isIndexed = false;
			this.targetType = DataType.Int;
			this.isEnabled = false;
			this.isSelected = false;
			if (currentGuard == null)
			{
				RefractionProject.setGuard(new RefractionProject[2]);
			}
		}

		public static void setGuard(int[] guard)
		{
			ColumnDefinition.guard = guard;
		}

		public static int[] getGuard()
		{
			return guard;
		}
	}
}
