/*
 * Shows two side-by-side grids of up to 40 editable rows, each bound to one entry of a table taken
 * from the GeometryIndex owner, above buttons and two four-choice combo boxes whose selections are
 * kept in the owner's parameters. Data flows from table entries into the row widgets through
 * reloadRows, fillRows and bindEntry, and back through saveSettings and writeToEntry, which then
 * asks the owner to validate and apply the changes. The combos and each row's widgets report to
 * this panel as listeners, so most edits end in saveSettings. The initializing and updating flags
 * stop that write-back while the constructor or a reload sets widgets from code. The label texts
 * come from static string tables built when the class loads.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Windows.ASCII.EntryTableModel;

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

/**
 * Panel for editing the entries of two tables of a geometry index.
 */
public class GeometryPanel extends LinearLayoutWidget implements ItemListener, ActionListener {

	protected GeometryIndex owner;

	protected Color selectedColor = new Color(200, 255, 200);
	protected Color unselectedColor = new Color(255, 255, 200);

	/**
	 * Each list is filled with exactly 40 rows by buildTable, so a table can show at most 40
	 * entries.
	 */
	protected ArrayList<EntryRow> primaryRows = new ArrayList<EntryRow>();
	protected ArrayList<EntryRow> secondaryRows = new ArrayList<EntryRow>();

	protected JComboBox firstCombo = new JComboBox();
	protected JComboBox secondCombo = new JComboBox();
	protected JButton refreshButton;
	protected JButton closeButton;
	protected JButton resetButton;
	protected JButton applyButton;

	/**
	 * While true, itemStateChanged ignores combo events so that selections made by the constructor
	 * do not trigger a save.
	 */
	protected boolean initializing = false;
	/**
	 * While true, saveSettings returns at once, so rows that are only partly bound during a reload
	 * are not written back to their entries.
	 */
	protected boolean updating = false;

	/**
	 * Instantiates a new geometry panel.
	 *
	 * @param owner the owner
	 */
	public GeometryPanel(GeometryIndex owner) {
		super(Direction.Vertical, 0, null);

		try {

			this.owner = owner;

			LinearLayoutWidget top = this.createHorizontal(2, null, 0);

			LinearLayoutWidget button_panel = top.createVertical(5, null, 0);

			refreshButton = button_panel.createButton(((textKeys[6])), this, 0);
			closeButton = button_panel.createButton(((textKeys[1])), this, 0);

			top.createGapLabel(20);

			button_panel = top.createVertical(5, null, 0);

			resetButton = button_panel.createButton(((textKeys[2])), this, 0);
			applyButton = button_panel.createButton(((textKeys[16])), this, 0);

			top.createGapLabel(20);

			secondCombo.addItem(((textKeys[23])));
			secondCombo.addItem(((textKeys[7])));
			secondCombo.addItem(((textKeys[11])));
			secondCombo.addItem(((textKeys[25])));

			firstCombo.addItem(((textKeys[27])));
			firstCombo.addItem(((textKeys[19])));
			firstCombo.addItem(((textKeys[9])));
			firstCombo.addItem(((textKeys[21])));

			GridLayoutWidget combo_panel = top.createGridLayoutWidget(2, 2);

			combo_panel.addSimple(0, new JLabel(((textKeys[22]))), firstCombo);
			combo_panel.addSimple(1, new JLabel(((textKeys[26]))), secondCombo);

			firstCombo.addItemListener(this);
			secondCombo.addItemListener(this);

            // Set only after the listeners are attached, so that the setSelectedIndex calls below
            // are the events being suppressed.
            this.initializing = true;

			int selected = owner.getParameters().int_get((textKeys[20]), 1);
			// Clamps the stored index into 0..3, the range of the four combo items; for example a
			// stored 7 becomes 3 and a stored -2 becomes 0, which avoids an out-of-range exception
			// from setSelectedIndex.
			selected = Math.max(selected, 0);
			selected = Math.min(selected, 3);
			secondCombo.setSelectedIndex(selected);

			selected = owner.getParameters().int_get((textKeys[17]), 1);
			selected = Math.max(selected, 0);
			selected = Math.min(selected, 3);
			firstCombo.setSelectedIndex(selected);

			top.addStretch(10);

			LinearLayoutWidget panel_1 = this.createHorizontal(0, null, 10);

			LinearLayoutWidget panel_2 = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget panel_3 = LinearLayoutWidget.vert(0, null);

			GridLayoutWidget primary = panel_2.createGridLayoutWidget(0, (textKeys[4]), 0);
			GridLayoutWidget secondary = panel_3.createGridLayoutWidget(0, (textKeys[13]), 0);

			panel_2.addStretch(10);
			panel_3.addStretch(10);

			panel_1.addComponent(panel_2, 10);
			panel_1.addComponent(panel_3, 10);

			// The rows must exist before reloadRows binds entries to them by index.
			buildTable(primary, primaryRows);
			buildTable(secondary, secondaryRows);

			reloadRows();
			// Writes the clamped combo choices and the freshly bound rows back to the owner once,
			// with initializing still set.
			saveSettings();
		}
		catch(Exception e_0) {
			ExceptionMonitor.add(e_0);
		}

		// Cleared outside the try, so combo events are handled again even if construction failed
		// part way.
		this.initializing = false;
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {

		try {

			if(initializing) { return; }

			saveSettings();
		}
		catch(Exception e_1) {
			ExceptionMonitor.add(e_1);
		}
	}

	/**
	 * Stores both combo indices, copies every row's widgets into its bound entry (primary rows
	 * first, then secondary), then has the owner validate and apply the changes.
	 */
	protected void saveSettings() {
		// guardFlag is set to a nonzero value by decodeTextKeys during class initialization, so
		// neither loop below stops early and every row is written.
		int guard = guardFlag;
		try {

			if(updating) { return ; }

			owner.getParameters().int_put((textKeys[24]), firstCombo.getSelectedIndex());
			owner.getParameters().int_put((textKeys[15]), secondCombo.getSelectedIndex());

			// with a zero guard the second loop keeps walking the primary rows
			Iterator<EntryRow> iterator = primaryRows.iterator();
			while(true) {
				if(iterator.hasNext()) {
					EntryRow row = iterator.next();
					try {
						row.writeToEntry();

						if(guard == 0) { break; }
						continue;
					}
					catch(Exception e_2) {
						// wrapException returns the same exception, so a failing row is rethrown
						// to the outer catch and logged, skipping the remaining rows and the
						// validate and apply calls.
						throw wrapException(e_2);
					}
				}
				iterator = secondaryRows.iterator();
				break;
			}

			while(iterator.hasNext()) {
				EntryRow row = iterator.next();
				try {
					row.writeToEntry();

					if(guard == 0) { return; }
				}
				catch(Exception e_3) {
					throw wrapException(e_3);
				}
			}

			owner.validateIndex();
			owner.applyChanges();
		}
		catch(Exception e_4) {
			ExceptionMonitor.add(e_4);
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		try {

			// Saving first keeps the user's current edits from being lost by the reload or clear
			// below; row widgets that are not buttons end here after this save.
			this.saveSettings();

			if(arg0.getSource() == applyButton) {
				// Reloads the table, rebinds the rows to its new contents and saves again so that
				// the owner sees the reloaded values.
				owner.getTable(textKeys[14]).reload();
				reloadRows();
				this.saveSettings();
				return ;
			}

			if(arg0.getSource() == resetButton) {
				// Empties the table; the rebinding that follows hides all rows of that grid.
				owner.getTable(textKeys[8]).clear();
				reloadRows();
				this.saveSettings();
				return ;
			}

			if(arg0.getSource() == closeButton) {
				// Does nothing beyond the save made above.
				return ;
			}

			if(arg0.getSource() == refreshButton) {
				reloadRows();
				return ;
			}
		}
		catch(Exception e_5) {
			ExceptionMonitor.add(e_5);
		}
	}

	protected void reloadRows() {

		try {

			// Item events fired by typeCombo.setSelectedIndex in bindEntry would otherwise call
			// saveSettings on rows still holding old widget values.
			updating = true;

			fillRows(primaryRows, owner.getTable(textKeys[28]), textKeys[8]);
			fillRows(secondaryRows, owner.getTable(textKeys[5]), textKeys[14]);

			updating = false;
		}
		catch(Exception e_6) {
			ExceptionMonitor.add(e_6);
		}
		// Repeated after the catch so that a failed reload does not leave saves disabled for good.
		updating = false;
	}

	/**
	 * Binds the table's entries to rows in order, then unbinds and hides every row left over; an
	 * entry beyond the 40th makes rows.get throw, which is logged and leaves the leftover rows
	 * untouched.
	 */
	protected void fillRows(ArrayList<EntryRow> rows, EntryTableModel table, String prefix) {
		// getGuardOffset yields 0 once guardFlag is nonzero, so neither loop breaks after its
		// first row.
		int guard = getGuardOffset();
		try {

			ArrayList<EntryTableModel.Entry> entries = table.getEntries();

			int row_index = 0;

			for( ; row_index < entries.size(); row_index++){
				try {
					EntryTableModel.Entry entry = entries.get(row_index);

					rows.get(row_index).bindEntry(prefix, entry);

					if(guard != 0) { row_index++; break; }
				}
				catch(Exception e_7) {
					throw wrapException(e_7);
				}
			}

			// rows without an entry are cleared and hidden
			for( ; row_index < rows.size(); row_index++){
				try {
					rows.get(row_index).bindEntry(prefix, null);

					rows.get(row_index).setRowVisible(false);

					if(guard != 0) { break; }
				}
				catch(Exception e_8) {
					throw wrapException(e_8);
				}
			}
		}
		catch(Exception e_9) {
			ExceptionMonitor.add(e_9);
		}
	}

	/**
	 * Adds a header in grid row 0 and then 40 entry rows in grid rows 1 to 40, giving the value
	 * column weight 2.0 against 1.0 for the others.
	 */
	protected void buildTable(GridLayoutWidget gl_panel, ArrayList<EntryRow> rows) {
		int guard = guardFlag;
		try {

			int row = 0;

			gl_panel.addComponent(new JLabel(" "), row, 0, 0.0, 1.0);
			gl_panel.addComponent(new JLabel(((textKeys[10]))), row, 1, 0.0, 1.0);
			gl_panel.addComponent(new JLabel(((textKeys[0]))), row, 2, 0.0, 1.0);
			gl_panel.addComponent(new JLabel(((textKeys[12]))), row, 3, 0.0, 2.0);
			gl_panel.addComponent(new JLabel(((textKeys[18]))), row, 4, 0.0, 1.0);
			gl_panel.addComponent(new JLabel(((textKeys[3]))), row, 5, 0.0, 1.0);

			row++;

			for(int i_1 = 0; i_1 < 40; i_1++){
				EntryRow entry = new EntryRow();
				try {
					rows.add(entry);

					gl_panel.addComponent(entry.label, row, 0, 0.0, 1.0);
					gl_panel.addComponent(entry.highlightBox, row, 1, 0.0, 1.0);
					gl_panel.addComponent(entry.typeCombo, row, 2, 0.0, 1.0);
					gl_panel.addComponent(entry.valueField, row, 3, 0.0, 2.0);
					gl_panel.addComponent(entry.secondBox, row, 4, 0.0, 1.0);
					gl_panel.addComponent(entry.thirdBox, row, 5, 0.0, 1.0);

					// The value field reports on Enter and the check boxes on click, so either one
					// leads to a save through actionPerformed.
					entry.valueField.addActionListener(this);
					entry.highlightBox.addActionListener(this);
					entry.secondBox.addActionListener(this);
					entry.thirdBox.addActionListener(this);
					entry.typeCombo.addItemListener(this);

					row++;

					if(guard == 0) { break; }
				}
				catch(Exception e_10) {
					throw wrapException(e_10);
				}
			}
		}
		catch(Exception e_11) {
			ExceptionMonitor.add(e_11);
		}
	}

	protected class EntryRow {

		/**
		 * Alignment 2 is SwingConstants.LEFT.
		 */
		public JLabel label = new JLabel("", 2);
		public JTextField valueField = new JTextField();

		public JComboBox typeCombo = new JComboBox();
		public JCheckBox highlightBox = new JCheckBox(" ");
		public JCheckBox secondBox = new JCheckBox(" ");
		public JCheckBox thirdBox = new JCheckBox(" ");

		public EntryTableModel.Entry entry = null;

		public EntryRow() {

			try {
				label.setOpaque(true);
				highlightBox.setOpaque(true);

				typeCombo.addItem(((keys[1])));
				typeCombo.addItem(((keys[0])));
				typeCombo.addItem(((keys[2])));

				// Rows start hidden and with no entry until fillRows binds one.
				setRowVisible(false);
			}
			catch(Exception e_12) {
				ExceptionMonitor.add(e_12);
			}
		}

		/**
		 * Copies the widget state into the bound entry and colours the highlight box to match it;
		 * a row without an entry is left unchanged.
		 */
		public void writeToEntry() {
			int guard = getGuardOffset();
			try {

				if(entry == null) { return; }

				try {
					entry.value = Tools_Widget.extractInteger(valueField, 1, 1, 239);
					entry.highlighted = highlightBox.isSelected();
					entry.secondFlag = secondBox.isSelected();
					entry.thirdFlag = thirdBox.isSelected();

					// Int is the default, so a combo index other than 1 or 2, including -1 for no
					// selection, stores Int.
					entry.type = DataType.Int;

					if(typeCombo.getSelectedIndex() == 0) {
						entry.type = DataType.Int;
					}
				}
				catch(Exception e_13) {
					throw wrapException(e_13);
				}

				try {
					if(typeCombo.getSelectedIndex() == 1) {
						entry.type = DataType.Short;
					}
				}
				catch(Exception e_14) {
					throw wrapException(e_14);
				}

				try {
					if(typeCombo.getSelectedIndex() == 2) {
						entry.type = DataType.FloatIBM;
					}
				}
				catch(Exception e_15) {
					throw wrapException(e_15);
				}

				try {
					if(highlightBox.isSelected()) {
						highlightBox.setBackground(selectedColor);

						// With the offset at 0 this returns, so a selected box keeps selectedColor
						// and only unselected boxes reach the line below.
						if(guard == 0) { return; }
					}
				}
				catch(Exception e_16) {
					throw wrapException(e_16);
				}

				highlightBox.setBackground(unselectedColor);
			}
			catch(Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * Shows the entry's values in the widgets, or with null clears the label and drops the
		 * entry; the prefix argument is not used.
		 */
		public void bindEntry(String prefix, EntryTableModel.Entry entry) {

			try {

				this.entry = entry;

				if(entry == null) {
					label.setText("");
					return ;
				}

				try {
					setRowVisible(true);
					label.setText(entry.name);
					valueField.setText(Integer.toString(entry.value));
					highlightBox.setSelected(entry.highlighted);
					secondBox.setSelected(entry.secondFlag);
					thirdBox.setSelected(entry.thirdFlag);

					// Reset to index 0 first, so a type other than Short or FloatIBM shows as the
					// first item, matching the Int default in writeToEntry.
					typeCombo.setSelectedIndex(0);

					if(entry.type == DataType.Int) {
						typeCombo.setSelectedIndex(0);
					}
				}
				catch(Exception e_17) {
					throw wrapException(e_17);
				}

				try {
					if(entry.type == DataType.Short) {
						typeCombo.setSelectedIndex(1);
					}
				}
				catch(Exception e_18) {
					throw wrapException(e_18);
				}

				try {
					if(entry.type == DataType.FloatIBM) {
						typeCombo.setSelectedIndex(2);
					}
				}
				catch(Exception e_19) {
					throw wrapException(e_19);
				}
			}
			catch(Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public void setRowVisible(boolean visible) {

			try {
				label.setVisible(visible);
				valueField.setVisible(visible);
				typeCombo.setVisible(visible);
				secondBox.setVisible(visible);
				thirdBox.setVisible(visible);
				highlightBox.setVisible(visible);

				// Hiding also unbinds, so writeToEntry leaves hidden rows alone.
				if(!visible) { entry = null; }
			}
			catch(Exception e) {
				ExceptionMonitor.add(e);
			}
		}

	}

	/**
	 * Has no initializer, so the value stored during the static initialization of textKeys below
	 * is kept.
	 */
	private static int guardFlag;

	public static void setGuardFlag(int value) { guardFlag = value; }

	public static int getGuardFlag() { return guardFlag; }

	/**
	 * Returns 23 only while guardFlag is still 0, otherwise 0.
	 */
	public static int getGuardOffset() { return (getGuardFlag() == 0 ? 23 : 0); }

	private static Exception wrapException(Exception e) {
		return e;
	}

	private static final String[] textKeys = decodeTextKeys();

	private static final String[] keys = decodeRowKeys();

	/**
	 * Decodes the panel texts. The data consists of two parts, each a sequence of
	 * length-prefixed segments, decoded with different pads.
	 */
	private static String[] decodeTextKeys() {

		// Holds 29 texts, indexed as textKeys[0] to textKeys[28] throughout the panel.
		String[] decoded = new String[29];

		int key_index = 0;

		String encodedLine = "";
		int length = encodedLine.length();

		setGuardFlag(86);

		int segmentLength = 11;
		int position = -1;
		int pad = 56;

		boolean secondPart = false;

		while(true) {
			position++;

			// position is advanced past the length character first; each segment is decoded and
			// then the character after it gives the next segment's length.
			decoded[key_index++] = decodeTextSegment(encodedLine.substring(position, position + segmentLength), pad);

			position += segmentLength;

			if(position < length) {
				segmentLength = encodedLine.charAt(position);
				continue;
			}

			// After the first part runs out, the loop restarts once on the second part with its
			// own start length and pad, then stops.
			if(secondPart) {
				break;
			}

			encodedLine = "";
			length = encodedLine.length();
			segmentLength = 4;
			position = -1;
			pad = 41;
			secondPart = true;
		}

		return decoded;
	}

	private static String decodeTextSegment(String segment, int pad) {

		char[] encoded_chars = segment.toCharArray();

		for(int index = 0; index < encoded_chars.length; index++) {
			int key_char;
			switch(index % 7) {
			case 0: key_char = 28; break;
			case 1: key_char = 70; break;
			case 2: key_char = 10; break;
			case 3: key_char = 110; break;
			case 4: key_char = 114; break;
			case 5: key_char = 56; break;
			default: key_char = 15; break;
			}

			// Each character is XORed with the pad combined with a key that repeats every 7
			// characters; as XOR undoes itself, applying the same step again gives back the input.
			encoded_chars[index] = (char) (encoded_chars[index] ^ (pad ^ key_char));
		}

		// Interning returns the shared canonical instance of each text.
		return new String(encoded_chars).intern();
	}

	/**
	 * Decodes the entries of the type combo box from length-prefixed segments.
	 */
	private static String[] decodeRowKeys() {

		// Holds the three items of each row's type combo, read as keys[0] to keys[2].
		String[] decoded = new String[3];

		int key_index = 0;

		String encodedLine = "";
		int length = encodedLine.length();

		int segmentLength = 10;
		int position = -1;

		while(true) {
			position++;

			decoded[key_index++] = decodeRowSegment(encodedLine.substring(position, position + segmentLength));

			position += segmentLength;

			// Unlike decodeTextKeys there is only one part, so the loop ends when the data runs
			// out.
			if(position >= length) {
				break;
			}

			segmentLength = encodedLine.charAt(position);
		}

		return decoded;
	}

	private static String decodeRowSegment(String segment) {

		char[] encoded_chars = segment.toCharArray();

		for(int index = 0; index < encoded_chars.length; index++) {
			int key_char;
			switch(index % 7) {
			case 0: key_char = 122; break;
			case 1: key_char = 79; break;
			case 2: key_char = 29; break;
			case 3: key_char = 70; break;
			case 4: key_char = 110; break;
			case 5: key_char = 106; break;
			default: key_char = 104; break;
			}

			// Uses a fixed pad of 63 with its own 7-character key cycle, otherwise matching
			// decodeTextSegment.
			encoded_chars[index] = (char) (encoded_chars[index] ^ (63 ^ key_char));
		}

		return new String(encoded_chars).intern();
	}

}
