package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProjectLoader;
import com.BrasaLin.Windows.ASCII.AsciiFormat;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * GUI panel that edits two ASCII field tables of the geometry model.
 *
 * Each table shows the fields of one AsciiFormat as rows with a name,
 * an enabled box, a data type, a value and two further flags.
 * Two combo boxes hold selections that are stored in the model's parameters.
 */
public class AsciiFormWidget extends LinearLayoutWidget implements ItemListener, ActionListener
{
	// GeometryProjectLoader that holds the data being edited
	protected GeometryProjectLoader model;

	// Color used to highlight the enabled box
	protected Color highlightColor = new Color(200, 255, 200);
	protected Color plainColor = new Color(255, 255, 200);

	// Rows of the two tables
	protected ArrayList<FieldRow> primaryRows   = new ArrayList<FieldRow>();
	protected ArrayList<FieldRow> secondaryRows = new ArrayList<FieldRow>();

	// Combo boxes for format selection
	protected JComboBox firstCombo  = new JComboBox();
	protected JComboBox secondCombo = new JComboBox();

	// Widgets
	protected JButton refreshButton;
	protected JButton resetButton;
	protected JButton addButton;
	protected JButton removeButton;

	// Guard flags
	protected boolean initializing = false;
	protected boolean updating = false;

	/**
	 * Constructor.
	 *
	 * @param model GeometryProjectLoader that holds ASCII form data
	 */
	public AsciiFormWidget(GeometryProjectLoader model)
	{
		super(Direction.Vertical, 0, null);

		try
		{
			// Save local copy
			this.model = model;

			LinearLayoutWidget horizPanel = createHorizontal(2, null, 0);
			LinearLayoutWidget buttonPanel = horizPanel.createVertical(5, null, 0);

			refreshButton = buttonPanel.createButton(stringTable[0], this, 0);
			resetButton = buttonPanel.createButton(stringTable[23], this, 0);

			horizPanel.createGapLabel(20);
			buttonPanel = horizPanel.createVertical(5, null, 0);

			addButton = buttonPanel.createButton(stringTable[7], this, 0);
			removeButton = buttonPanel.createButton(stringTable[8], this, 0);

			horizPanel.createGapLabel(20);

			// Set items in secondCombo
			secondCombo.addItem(stringTable[26]);
			secondCombo.addItem(stringTable[12]);
			secondCombo.addItem(stringTable[5]);
			secondCombo.addItem(stringTable[9]);

			// Set items in firstCombo
			firstCombo.addItem(stringTable[3]);
			firstCombo.addItem(stringTable[21]);
			firstCombo.addItem(stringTable[4]);
			firstCombo.addItem(stringTable[16]);

			GridLayoutWidget gridPanel = horizPanel.createGridLayoutWidget(2, 2);
			gridPanel.addSimple(0, new JLabel(stringTable[14]), firstCombo);
			gridPanel.addSimple(1, new JLabel(stringTable[13]), secondCombo);

			// Set listeners
			firstCombo.addItemListener(this);
			secondCombo.addItemListener(this);

			// Ignore item events while the saved selections are restored
			initializing = true;
			// Recall secondCombo
			int value = model.getParameters().int_get(stringTable[2], 1);

			// Protect against bad data
			value = Math.max(value, 0);
			value = Math.min(value, 3);

			secondCombo.setSelectedIndex(value);

			// Recall firstCombo
			value = model.getParameters().int_get(stringTable[17],1);

			// Protect against bad data
			value = Math.max(value, 0);
			value = Math.min(value, 3);

			firstCombo.setSelectedIndex(value);

			horizPanel.addStretch(10);

			// Construct the table
			horizPanel = createHorizontal(0, null, 10);
			LinearLayoutWidget primary = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget secondary = LinearLayoutWidget.vert(0, null);

			GridLayoutWidget primaryGrid = primary.createGridLayoutWidget(0, stringTable[24], 0);
			GridLayoutWidget secondaryGrid = secondary.createGridLayoutWidget(0, stringTable[1], 0);

			primary.addStretch(10);
			secondary.addStretch(10);

			horizPanel.addComponent(primary, 10);
			horizPanel.addComponent(secondary, 10);

			// Fill with boxes and populate
			buildRowGrid(primaryGrid, primaryRows);
			buildRowGrid(secondaryGrid, secondaryRows);

			// Load model into the grids
			loadFromModel();

			// Write the current state back to the model
			apply();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
        initializing = false;
	}

	/**
	 * Re-apply the settings when a combo box changes,
	 * except while the widget is being constructed.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt)
	{
		try
		{
			// Do nothing during initialization
			if (initializing)
				return;

			// Apply data to widget
			apply();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Store the combo selections and the row edits in the model
	 */
	protected void apply()
	{
		boolean trace = RuntimeFlags.isTracing();

		try
		{
			if (updating)
				return;

			// Save to project
			model.getParameters().int_put(stringTable[6], firstCombo.getSelectedIndex());
			model.getParameters().int_put(stringTable[20], secondCombo.getSelectedIndex());

			// Write the rows of both tables back to their entries
			Iterator<FieldRow> iterator = primaryRows.iterator();
			while (true)
			{
				if (iterator.hasNext())
				{
					FieldRow row = iterator.next();
					try
					{
						row.applyToEntry();
						if (!trace) break;
						continue;
					}
					catch (Exception p_e)
					{
						throw p_e;
					}
				}
				iterator = secondaryRows.iterator();
				break;
			}

			while (iterator.hasNext())
			{
				FieldRow row = iterator.next();
				try
				{
					row.applyToEntry();
					if (!trace) return;
				}
				catch (Exception p_e)
				{
					throw p_e;
				}
			}

			// Update the project
			model.refreshGroups();
			model.refreshTraces();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Process button pushes
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			apply();
			AsciiFormat form;

			// Process remove
			if(evt.getSource() == removeButton)
			{
				form = model.getAsciiFormat(stringTable[28]);
				form.removeField();

				// Reload the table
				loadFromModel();

				// Apply the changes to the project
				apply();
				return;
			}

			// Process add
			if(evt.getSource() == addButton)
			{
				form = model.getAsciiFormat(stringTable[27]);
				form.addField();

				loadFromModel();

				// Apply the changes to the project
				apply();
				return;
			}

			// Process reset
			if (evt.getSource() == resetButton)
			{
				return;
			}

			// Process refresh
			if (evt.getSource() == refreshButton)
			{
				loadFromModel();
				return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Load data from geometry model into widget
	 */
	protected void loadFromModel()
	{
		try
		{
			// Copy entries from AsciiFormat into both GUI tables
			updating = true;

			fillRows(primaryRows, model.getAsciiFormat(stringTable[10]), stringTable[10]);
			fillRows(secondaryRows, model.getAsciiFormat(stringTable[18]), stringTable[18]);

			updating = false;
		}
		catch (Exception p_e)
		{
			ExceptionMonitor.add(p_e);
		}

		updating = false;
	}

	/**
	 * Internal routine to populate the rows with the fields of the form
	 * and hide the remaining rows
	 */
	protected void fillRows(ArrayList<FieldRow> rows, AsciiFormat form, String name)
	{
		boolean trace = RuntimeFlags.isTracing();

		try
		{
			// Fill out the rows that agree with the form
			int i = 0;
			ArrayList<AsciiFormat.AsciiField> enties = form.getFields();
				while (i < enties.size())
				{
					AsciiFormat.AsciiField entry = enties.get(i);
					try
					{
						rows.get(i).loadEntry(name, entry);
						i++;
						if (!trace) break;
					}
					catch (Exception exc)
					{
						throw exc;
					}
				}

				// Hide rows that do not agree with the form
				try
				{
					while (i < rows.size())
					{
						rows.get(i).loadEntry(name, null);
						rows.get(i).setRowVisible(false);

						i++;
						if (!trace) break;
					}
				}
				catch (Exception exc)
				{
					throw exc;
				}

		}
		catch (Exception p_e)
		{
			ExceptionMonitor.add(p_e);
		}
	}

	/**
	 * Build up the display table
	 */
	protected void buildRowGrid(GridLayoutWidget grid, ArrayList<FieldRow> rows)
	{
		boolean verbose = RuntimeFlags.isVerbose();

		try
		{
			// Set the titles
			int j = 0;
			grid.addComponent(new JLabel(" "), j, 0, 0.0, 1.0);
			grid.addComponent(new JLabel(stringTable[25]), j, 1, 0.0, 1.0);
			grid.addComponent(new JLabel(stringTable[15]), j, 2, 0.0, 1.0);
			grid.addComponent(new JLabel(stringTable[19]), j, 3, 0.0, 2.0);
			grid.addComponent(new JLabel(stringTable[11]), j, 4, 0.0, 1.0);
			grid.addComponent(new JLabel(stringTable[22]), j, 5, 0.0, 1.0);

			j++;

			int i = 0;
			for (i = 0;i < 40;i++)
			{
				// Create a field row
				FieldRow row = new FieldRow();

				// Add the row to array
				rows.add(row);

				// Insert row
				grid.addComponent(row.label, j, 0, 0.0, 1.0);
				grid.addComponent(row.enabledBox, j, 1, 0.0, 1.0);
				grid.addComponent(row.typeCombo, j, 2, 0.0, 1.0);
				grid.addComponent(row.valueField, j, 3, 0.0, 2.0);
				grid.addComponent(row.extraFlagBox, j, 4, 0.0, 1.0);
				grid.addComponent(row.fixedFlagBox, j, 5, 0.0, 1.0);

				// Set its callbacks
				row.valueField.addActionListener(this);
				row.enabledBox.addActionListener(this);
				row.extraFlagBox.addActionListener(this);
				row.fixedFlagBox.addActionListener(this);
				row.typeCombo.addItemListener(this);

				j++;

				if (verbose) break; if (verbose) continue;
			}
		}
		catch (Exception p_e)
		{
			ExceptionMonitor.add(p_e);
			return;
		}
	}

	/**
	 * Represents a single row of the ASCII format table
	 *
	 * Each FieldRow holds a reference to an AsciiField entry,
	 * displays its properties, and can write user modifications
	 * back to the entry. Rows are hidden when they have no entry
	 * (see fillRows).
	 *
	 * Note this is an inner class of AsciiFormWidget
	 * and cannot be instantiated without an outer
	 * instance.
	 */
	protected class FieldRow 
	{
		// GUI controls for each field within the row
		public JLabel label = new JLabel("", SwingConstants.LEFT);
		public JTextField valueField = new JTextField();
		public JComboBox typeCombo = new JComboBox();
		public JCheckBox enabledBox = new JCheckBox(" ");
		public JCheckBox extraFlagBox = new JCheckBox(" ");
		public JCheckBox fixedFlagBox = new JCheckBox(" ");

		// AsciiField that backs the row
		public AsciiFormat.AsciiField boundEntry = null;

		// Encoded row strings, decoded when the class is loaded
		private static final String[] rowStrings;
		static
		{
			String[] table = new String[3];
			int index = 0;
			String data = "";
			int dataLength = data.length();
			int segmentLength = 10;
			int pos = -1;

			while (true)
			{
				pos++;
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				for (int m = 0; m < chars.length; m++)
				{
					int encryptionKey;
					switch (m % 7)
					{
					case 0:
						encryptionKey = 93;
						break;
					case 1:
						encryptionKey = 123;
						break;
					case 2:
						encryptionKey = 33;
						break;
					case 3:
						encryptionKey = 126;
						break;
					case 4:
						encryptionKey = 62;
						break;
					case 5:
						encryptionKey = 82;
						break;
					default:
						encryptionKey = 75;
					}
					chars[m] = (char) (chars[m] ^ (34 ^ encryptionKey));
				}
				table[index++] = new String(chars).intern();

				// Each further segment is prefixed by its length
				if ((pos += segmentLength) < dataLength)
				{
					segmentLength = data.charAt(pos);
					continue;
				}
				break;
			}
			rowStrings = table;
		}

		/**
		 * Constructor. Sets label opacity and items
		 * for the data type combo box.
		 */
		public FieldRow()
		{
			try
			{
				label.setOpaque(true);
				enabledBox.setOpaque(true);

				typeCombo.addItem(rowStrings[0]);
				typeCombo.addItem(rowStrings[1]);
				typeCombo.addItem(rowStrings[2]);

				// Set the whole row invisible intitally
				setRowVisible(false);
			}
			catch (Exception p_e)
			{
				ExceptionMonitor.add(p_e);
			}
		}

		/**
		 * Writes the row's controls back to the bound entry
		 */
		public void applyToEntry()
		{
			boolean verbose = RuntimeFlags.isVerbose();

			try
			{
				if (boundEntry == null)
					return;

				try
				{
					boundEntry.value = Tools_Widget.extractInteger(valueField, 1, 1, 239);
					boundEntry.enabled = enabledBox.isSelected();
					boundEntry.extra = extraFlagBox.isSelected();
					boundEntry.fixed = fixedFlagBox.isSelected();

					// Update type variable
					boundEntry.type = DataType.Int;

					// Set the type based on type combo box
					if (typeCombo.getSelectedIndex() == 0) 
						boundEntry.type = DataType.Int;
				}
				catch (Exception p_e)
				{
					throw p_e;
				}

				try
				{
					if (typeCombo.getSelectedIndex() == 1)
						boundEntry.type = DataType.Short;
				}
				catch (Exception p_e)
				{
					throw p_e;
				}

				try
				{
					if (typeCombo.getSelectedIndex() == 2)
						boundEntry.type = DataType.FloatIBM;
				}
				catch (Exception p_e)
				{
					throw p_e;
				}

				try
				{
					// Update highlight status
					if (enabledBox.isSelected())
					{
						try
						{
							enabledBox.setBackground(highlightColor);
							if (!verbose) return;
						}
						catch (Exception p_e)
						{
							throw p_e;
						}
					}
					try
					{
						enabledBox.setBackground(plainColor);
					}
					catch (Exception p_e)
					{
						throw p_e;
					}
				}
				catch (Exception p_e)
				{
					throw p_e;
				}
			}
			catch (Exception p_e)
			{
				ExceptionMonitor.add(p_e);
			}
		}

		/**
		 * Bind the row to an entry and show its values;
		 * a null entry clears the label
		 */
		public void loadEntry(String name, AsciiFormat.AsciiField entry)
		{
			try
			{
				boundEntry = entry;

				if (boundEntry == null)
				{
					label.setText("");
					return;
				}

				try
				{
					setRowVisible(true); 
					label.setText(boundEntry.name);
					valueField.setText(Integer.toString(boundEntry.value));
					enabledBox.setSelected(boundEntry.enabled);
					extraFlagBox.setSelected(boundEntry.extra);
					fixedFlagBox.setSelected(boundEntry.fixed);

					// Default to the first type
					typeCombo.setSelectedIndex(0);

					if (boundEntry.type == DataType.Int)
						typeCombo.setSelectedIndex(0);
				}
				catch (Exception p_e)
				{
					throw p_e;
				}

				try
				{
					if (boundEntry.type == DataType.Short)
						typeCombo.setSelectedIndex(1);
				}
				catch (Exception p_e)
				{
					throw p_e;
				}

				try
				{
					if (boundEntry.type == DataType.FloatIBM)
						typeCombo.setSelectedIndex(2);
				}
				catch (Exception p_e)
				{
					throw p_e;
				}
			}
			catch (Exception p_e)
			{
				ExceptionMonitor.add(p_e);
			}
		}

		/**
		 * Show/Hide the row
		 */
		public void setRowVisible(boolean v)
		{
			try
			{ 
				label.setVisible(v);
				valueField.setVisible(v);
				typeCombo.setVisible(v);
				extraFlagBox.setVisible(v);
				fixedFlagBox.setVisible(v);
				enabledBox.setVisible(v);

				// Clear boundEntry
				if( ! v )
					boundEntry = null;
			}
			catch (Exception p_e)
			{
				ExceptionMonitor.add(p_e);
			}
		}

	}

	// Encoded UI strings, decoded when the class is loaded
	private static final String[] stringTable;
	static 
	{
		String[] table = new String[29];
		int index = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 11;
		int pos = -1;
		int seed = 10;
		boolean lastPart = false;

		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int m = 0; m < chars.length; m++)
			{
				int encryptionKey;
				switch (m % 7)
				{
				case 0:
					encryptionKey = 101;
					break;
				case 1:
					encryptionKey = 121;
					break;
				case 2:
					encryptionKey = 6;
					break;
				case 3:
					encryptionKey = 92;
					break;
				case 4:
					encryptionKey = 10;
					break;
				case 5:
					encryptionKey = 19;
					break;
				default:
					encryptionKey = 10;
				}
				chars[m] = (char) (chars[m] ^ (seed ^ encryptionKey));
			}
			table[index++] = new String(chars).intern();

			// Each further segment is prefixed by its length
			if ((pos += segmentLength) < dataLength)
			{
				segmentLength = data.charAt(pos);
				continue;
			}

			// have we processed them all?
			if (lastPart)
				break;

			// Switch to the second block of encoded data
			data = "";
			dataLength = data.length();
			segmentLength = 4;
			pos = -1;
			seed = 70;
			lastPart = true;
		}
		stringTable = table;
	}
}
