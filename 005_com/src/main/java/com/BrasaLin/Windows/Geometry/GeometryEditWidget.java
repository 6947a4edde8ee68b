package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryRangeIndex;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiFile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GeometryEditWidget extends LinearLayoutWidget implements ItemListener, ActionListener
{
	// Properties and Attributes ======================================================================================

	// Main Interface Widgets

	protected GeometryRangeIndex geometry;

	protected Color selectedColor = new Color(200, 255, 200);
	protected Color unselectedColor = new Color(255, 255, 200);

	protected ArrayList<EntryRow> primaryRows = new ArrayList<>();
	protected ArrayList<EntryRow> secondaryRows = new ArrayList<>();

	protected JComboBox primaryCombo = new JComboBox();
	protected JComboBox secondaryCombo = new JComboBox();

	protected JButton reloadButton;
	protected JButton ignoreButton;
	protected JButton resetButton;
	protected JButton clearButton;

	// Internal

	protected boolean initializing = false;
	protected boolean updating = false;

	// ================================================================================================================

	// Construction and linkage

	public GeometryEditWidget(GeometryRangeIndex geometry)
	{
		super(Direction.Vertical, 0, null);
		try {
			// store the geometry

			this.geometry = geometry;

			// main layout

			LinearLayoutWidget rootLayout = this.createHorizontal(2, null, 0);
			LinearLayoutWidget buttonLayout = rootLayout.createVertical(5, null, 0);
			reloadButton = buttonLayout.createButton(strings[25], this, 0);
			ignoreButton = buttonLayout.createButton(strings[21], this, 0);
			rootLayout.createGapLabel(20);

			buttonLayout = rootLayout.createVertical(5, null, 0);
			resetButton = buttonLayout.createButton(strings[24], this, 0);
			clearButton = buttonLayout.createButton(strings[23], this, 0);

			rootLayout.createGapLabel(20);

			secondaryCombo.addItem(strings[5]);
			secondaryCombo.addItem(strings[13]);
			secondaryCombo.addItem(strings[0]);
			secondaryCombo.addItem(strings[3]);

			primaryCombo.addItem(strings[27]);
			primaryCombo.addItem(strings[4]);
			primaryCombo.addItem(strings[19]);
			primaryCombo.addItem(strings[20]);

			GridLayoutWidget dropdownGrid = rootLayout.createGridLayoutWidget(2, 2);
			dropdownGrid.addSimple(0, new JLabel(strings[26]), primaryCombo);
			dropdownGrid.addSimple(1, new JLabel(strings[16]), secondaryCombo);

			primaryCombo.addItemListener(this);
			secondaryCombo.addItemListener(this);

			initializing = true;

			int initialIndex = geometry.getParameters().int_get(strings[1], 1);
			initialIndex = Math.max(initialIndex, 0);
			initialIndex = Math.min(initialIndex, 3);
			secondaryCombo.setSelectedIndex(initialIndex);

			initialIndex = geometry.getParameters().int_get(strings[6], 1);
			initialIndex = Math.max(initialIndex, 0);
			initialIndex = Math.min(initialIndex, 3);
			primaryCombo.setSelectedIndex(initialIndex);

			rootLayout.addStretch(10);

			// table panel

			LinearLayoutWidget tableLayout = this.createHorizontal(0, null, 10);

			LinearLayoutWidget column1 = vert(0, null);
			LinearLayoutWidget column2 = vert(0, null);

			GridLayoutWidget grid1 = column1.createGridLayoutWidget(0, strings[11], 0);
			GridLayoutWidget grid2 = column2.createGridLayoutWidget(0, strings[14], 0);

			column1.addStretch(10);
			column2.addStretch(10);

			tableLayout.addComponent(column1, 10);
			tableLayout.addComponent(column2, 10);

			// create rows

			buildRows(grid1, primaryRows);
			buildRows(grid2, secondaryRows);

			// load data

			reloadTables();
			saveToTree();


		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}

		// finish up

		initializing = false;
	}


	// Combo Box events

	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try {
			if (initializing) return;

			// save to tree

			saveToTree();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}


	// Save contents

	protected void saveToTree()
	{
		try {
			// exit if we are updating

			if (updating) return;

			// save dropdown data

			ParameterTree tree = geometry.getParameters();

			tree.int_put(strings[18], primaryCombo.getSelectedIndex());
			geometry.getParameters().int_put(strings[2], secondaryCombo.getSelectedIndex());

			// now save each row

			for (EntryRow row : primaryRows) {
				row.apply();
			}

			for (EntryRow row : secondaryRows) {
				row.apply();
			}

			// flush the files

			geometry.flushFiles();
			geometry.saveSettings();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}


	// Action Events

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try {
			// always perform an apply first

			saveToTree();

			// check for clear button

			if (event.getSource() == clearButton) {
				geometry.getAsciiFile(strings[22]).clear();
				reloadTables();
				saveToTree();
				return;
			}

			// check for reset button

			if (event.getSource() == resetButton) {
				geometry.getAsciiFile(strings[15]).reset();
				reloadTables();
				saveToTree();
				return;
			}

			// check for ignore button
			// (nothing to do beyond the apply above)

			if (event.getSource() == ignoreButton) {
				return;
			}

			// check for the reload button

			if (event.getSource() == reloadButton) {
				reloadTables();
				return;
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}


	// Load contents

	protected void reloadTables()
	{
		try {
			updating = true;

			loadRows(primaryRows, geometry.getAsciiFile(strings[17]), strings[17]);
			loadRows(secondaryRows, geometry.getAsciiFile(strings[8]), strings[8]);

			updating = false;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		updating = false;
	}


	// Load rows for one file

	protected void loadRows(ArrayList<EntryRow> rows, AsciiFile file, String stringId)
	{
		try {
			ArrayList<AsciiFile.Entry> entries = file.getEntries();
			int row = 0;

			for (row = 0; row < entries.size(); ++row) {
				AsciiFile.Entry entry = entries.get(row);
				rows.get(row).bind(stringId, entry);
			}

			// unbind and hide the remaining rows

			for (; row < rows.size(); ++row) {
				rows.get(row).bind(stringId, null);
				rows.get(row).setRowVisible(false);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}


	// Build table rows

	protected void buildRows(GridLayoutWidget grid, ArrayList<EntryRow> rows)
	{
		try {
			int rowPos = 0;

			grid.addComponent(new JLabel(" "), rowPos, 0, 0.0, 1.0);
			grid.addComponent(new JLabel(strings[9]), rowPos, 1, 0.0, 1.0);
			grid.addComponent(new JLabel(strings[10]), rowPos, 2, 0.0, 1.0);
			grid.addComponent(new JLabel(strings[7]), rowPos, 3, 0.0, 2.0);
			grid.addComponent(new JLabel(strings[28]), rowPos, 4, 0.0, 1.0);
			grid.addComponent(new JLabel(strings[12]), rowPos, 5, 0.0, 1.0);

			++rowPos;

			for (int entry = 0; entry < 40; ++entry) {
				EntryRow row = new EntryRow();

				rows.add(row);

				grid.addComponent(row.numberLabel, rowPos, 0, 0.0, 1.0);
				grid.addComponent(row.enabledBox, rowPos, 1, 0.0, 1.0);
				grid.addComponent(row.typeCombo, rowPos, 2, 0.0, 1.0);
				grid.addComponent(row.valueField, rowPos, 3, 0.0, 2.0);
				grid.addComponent(row.flagBox, rowPos, 4, 0.0, 1.0);
				grid.addComponent(row.extraBox, rowPos, 5, 0.0, 1.0);

				row.valueField.addActionListener(this);
				row.enabledBox.addActionListener(this);
				row.flagBox.addActionListener(this);
				row.extraBox.addActionListener(this);
				row.typeCombo.addItemListener(this);

				++rowPos;
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}


	// ================================================================================================================

	// Entry Row

	protected class EntryRow
	{
		// Properties and Attributes ------------------------------------------------------------------------------------

		public JLabel numberLabel = new JLabel("", JLabel.LEFT);
		public JTextField valueField = new JTextField();
		public JComboBox typeCombo = new JComboBox();

		public JCheckBox enabledBox = new JCheckBox(" ");
		public JCheckBox flagBox = new JCheckBox(" ");
		public JCheckBox extraBox = new JCheckBox(" ");

		public AsciiFile.Entry entry = null;

		private static final String[] typeLabels;

		// Encoded string table

		static {
			String[] decoded = new String[3];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\t';
			int position = -1;
			nextChunk:
			while (true) {
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				int charCount = chars.length;
				int key = 30;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						decoded[count++] = value;
						if ((position += chunkLength) < dataLength) {
							chunkLength = data.charAt(position);
							break;
						}
						typeLabels = decoded;
						break nextChunk;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 49;
							break;
						case 1:
							mask = 44;
							break;
						case 2:
							mask = 82;
							break;
						case 3:
							mask = 42;
							break;
						case 4:
							mask = 3;
							break;
						case 5:
							mask = 21;
							break;
						default:
							mask = 107;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}

		// ================================================================================================================

		// Construction and linkage -------------------------------------------------------------------------------------

		public EntryRow()
		{
			try {
				numberLabel.setOpaque(true);
				enabledBox.setOpaque(true);

				// type combo

				typeCombo.addItem(typeLabels[2]);
				typeCombo.addItem(typeLabels[1]);
				typeCombo.addItem(typeLabels[0]);

				// hide the row until it is bound

				setRowVisible(false);
			}
			catch (Exception error) {
				ExceptionMonitor.add(error);
			}
		}


		// User interface functions -------------------------------------------------------------------------------------

		// Save values

		public void apply()
		{
			try {
				// check for a valid row

				if (this.entry == null) return;

				// copy widget values into the entry

				this.entry.number = Tools_Widget.extractInteger(valueField, 1, 1, 239);
				this.entry.enabled = this.enabledBox.isSelected();
				this.entry.flag = this.flagBox.isSelected();
				this.entry.extra = this.extraBox.isSelected();

				this.entry.dataType = DataType.Int;

				if (this.typeCombo.getSelectedIndex() == 0) this.entry.dataType = DataType.Int;
				if (this.typeCombo.getSelectedIndex() == 1) this.entry.dataType = DataType.Short;
				if (this.typeCombo.getSelectedIndex() == 2) this.entry.dataType = DataType.FloatIBM;

				// update the enabled box color

				if (this.enabledBox.isSelected())
					this.enabledBox.setBackground(selectedColor);
				else
					this.enabledBox.setBackground(unselectedColor);
			}
			catch (Exception error) {
				ExceptionMonitor.add(error);
			}
		}


		// Load values

		public void bind(String type, AsciiFile.Entry theEntry)
		{
			try {
				// store the entry and check for a valid row

				this.entry = theEntry;

				if (this.entry == null) {
					numberLabel.setText("");
					return;
				}

				// load data

				setRowVisible(true);
				numberLabel.setText(this.entry.name);
				this.valueField.setText(Integer.toString(this.entry.number));
				this.enabledBox.setSelected(this.entry.enabled);
				this.flagBox.setSelected(this.entry.flag);
				this.extraBox.setSelected(this.entry.extra);

				this.typeCombo.setSelectedIndex(0);
				if (this.entry.dataType == DataType.Int) this.typeCombo.setSelectedIndex(0);
				if (this.entry.dataType == DataType.Short) this.typeCombo.setSelectedIndex(1);
				if (this.entry.dataType == DataType.FloatIBM) this.typeCombo.setSelectedIndex(2);
			}
			catch (Exception error) {
				ExceptionMonitor.add(error);
			}
		}


		// Visibility state

		public void setRowVisible(boolean state)
		{
			try {
				this.numberLabel.setVisible(state);
				this.valueField.setVisible(state);
				this.typeCombo.setVisible(state);

				this.flagBox.setVisible(state);
				this.extraBox.setVisible(state);
				this.enabledBox.setVisible(state);

				// set entry to null when hidden

				if (!state) this.entry = null;
			}
			catch (Exception error) {
				ExceptionMonitor.add(error);
			}
		}
	}


	// ================================================================================================================

	// Encoded string table

	private static RefractionContext[] sharedArgs;
	public static void setSharedArgs(RefractionContext[] args) {sharedArgs = args;}
	public static RefractionContext[] getSharedArgs() {return sharedArgs;}

	private static final String[] strings;

	static {
		String[] decoded = new String[29];
		RefractionContext[] initialArgs = new RefractionContext[2];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u000f';
		int position = -1;
		setSharedArgs(initialArgs);
		nextChunk:
		while (true) {
			int key = 93;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength) {
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break nextChunk;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength) {
									chunkLength = data.charAt(position);
									continue nextChunk;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0004';
								position = -1;
								break;
						}
						key = 65;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 65;
							break;
						case 1:
							mask = 73;
							break;
						case 2:
							mask = 55;
							break;
						case 3:
							mask = 93;
							break;
						case 4:
							mask = 77;
							break;
						case 5:
							mask = 44;
							break;
						default:
							mask = 66;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
