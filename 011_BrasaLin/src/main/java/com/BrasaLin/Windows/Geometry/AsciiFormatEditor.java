/*
 * Swing panel for editing the column layout of an ASCII format held by a RangeIndex model. The
 * constructor builds a button row, two settings combos and two grids of 40 reusable FieldRow
 * widgets. It then loads the fields of two validators from the model into those rows and saves
 * once. Every button press, checkbox click, Enter in a text field and combo change leads to
 * applySettings, which copies the combo indices and each bound row back into the model, then
 * commits and saves. Two flags stop programmatic selection changes from writing: suppressEvents
 * during construction and updating while rows reload.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.RangeIndex;
import com.BrasaLin.Windows.ASCII.AsciiValidator;
import com.BrasaLin.Windows.ASCII.AsciiValidator.AsciiField;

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

/**
 * Acts as the single listener for its own buttons and combos and for every widget inside every
 * FieldRow.
 */
public class AsciiFormatEditor extends LinearLayoutWidget implements ItemListener, ActionListener {
	protected RangeIndex					model;
	
	/**
	 * Backgrounds that writeBack gives a row's enabled checkbox: okColor when it is ticked,
	 * warnColor when it is not.
	 */
	protected Color					okColor = new Color(200, 255, 200);
	protected Color					warnColor = new Color(255, 255, 200);
	
	/**
	 * Each list holds the 40 rows created by buildGrid; row i shows field i of its validator, and
	 * rows beyond the field count are hidden.
	 */
	protected ArrayList<FieldRow>	primaryRows = new ArrayList<FieldRow>();
	protected ArrayList<FieldRow>	secondaryRows = new ArrayList<FieldRow>();
	
	protected JComboBox				modeCombo = new JComboBox();
	protected JComboBox				formatCombo = new JComboBox();
	
	protected JButton				refreshButton;
	protected JButton				cancelButton;
	protected JButton				clearButton;
	protected JButton				resetButton;
	
	/**
	 * Set only while the constructor selects the combos' initial values, so the ItemEvents this
	 * fires do not reach applySettings.
	 */
	protected boolean				suppressEvents = false;
	/**
	 * True while reloadRows runs, because bindField changes each typeCombo's selection, and that
	 * ItemEvent would otherwise write half-loaded rows back into the model.
	 */
	protected boolean				updating = false;
	

	
	/***********************************************************
	 * Constructor
	 ***********************************************************/
	public AsciiFormatEditor(RangeIndex model) {
		super (Direction.Vertical, 0, null);
		
		// Exceptions are logged through ExceptionMonitor, so a failure leaves a partly built panel
		// instead of throwing to the caller.
		try {
			// init
			this.model = model;
			
			// row of buttons
			LinearLayoutWidget row = this.createHorizontal(2, null, 0);
			
			// refresh/cancel buttons
			LinearLayoutWidget vert = row.createVertical(5, null, 0);
			// Buttons are told apart in actionPerformed by comparing the event source with these
			// fields.
			this.refreshButton = vert.createButton(stringTable[26], this, 0);
			this.cancelButton = vert.createButton(stringTable[10], this, 0);
			
			// gap
			row.createGapLabel(20);
			
			// clear/reset buttons
			vert = row.createVertical(5, null, 0);
			this.clearButton = vert.createButton(stringTable[17], this, 0);
			this.resetButton = vert.createButton(stringTable[2], this, 0);
			
			// gap
			row.createGapLabel(20);
			
			// combo boxes
			this.formatCombo.addItem(stringTable[1]);
			this.formatCombo.addItem(stringTable[23]);
			this.formatCombo.addItem(stringTable[15]);
			this.formatCombo.addItem(stringTable[27]);
			
			this.modeCombo.addItem(stringTable[13]);
			this.modeCombo.addItem(stringTable[4]);
			this.modeCombo.addItem(stringTable[16]);
			this.modeCombo.addItem(stringTable[11]);
			
			// grid layout for combo boxes
			GridLayoutWidget grid = row.createGridLayoutWidget(2, 2);
			grid.addSimple(0, new JLabel(stringTable[28]), this.modeCombo);
			grid.addSimple(1, new JLabel(stringTable[24]), this.formatCombo);
			
			// listen for changes in combo boxes
			this.modeCombo.addItemListener(this);
			this.formatCombo.addItemListener(this);
			
			// initialize combo boxes
			this.suppressEvents = true;

			// Stored indices are clamped into 0..3 because each combo has four items; for example
			// a stored 7 selects index 3 and -2 selects index 0, and 1 is passed as the fallback
			// value.
			int val = model.getParameters().int_get(stringTable[22], 1);
			val = Math.max(val, 0);
			val = Math.min(val, 3);
			formatCombo.setSelectedIndex(val);
			
			val = model.getParameters().int_get(stringTable[3], 1);
			val = Math.max(val, 0);
			val = Math.min(val, 3);
			modeCombo.setSelectedIndex(val);
			
			// stretch row
			row.addStretch(10);
			
			// input fields
			LinearLayoutWidget columns = this.createHorizontal(0, null, 10);

			LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget right = LinearLayoutWidget.vert(0, null);
			
			GridLayoutWidget leftGrid = left.createGridLayoutWidget(0, stringTable[21], 0);
			GridLayoutWidget rightGrid = right.createGridLayoutWidget(0, stringTable[8], 0);
			
			left.addStretch(10);
			right.addStretch(10);
			
			columns.addComponent(left, 10);
			columns.addComponent(right, 10);
			
			// The row lists must be filled here before reloadRows, because populateRows indexes
			// into them by position.
			buildGrid(leftGrid, primaryRows);
			buildGrid(rightGrid, secondaryRows);
			
			this.reloadRows();
			
			// Runs with updating false, so the initial combo values and the loaded rows are
			// written back and saved once.
			applySettings();
		} catch (Exception e) {ExceptionMonitor.add(e);}
		// Kept outside the try so events are re-enabled even when construction fails part-way.
		this.suppressEvents = false;
	}
		

	
	@Override
	public void itemStateChanged(ItemEvent e) {try {
		// init
		if (this.suppressEvents) return;
		
		// Reached from the mode and format combos and also from every row's typeCombo, so a type
		// change in any row is saved at once.
		applySettings();
	} catch (Exception ex) {ExceptionMonitor.add(ex);}}
		

	
	protected void applySettings() {try {
		// ignore while rows are being reloaded
		if (this.updating) return;
		
		// write to index
		this.model.getParameters().int_put(stringTable[20], this.modeCombo.getSelectedIndex());
		this.model.getParameters().int_put(stringTable[19], this.formatCombo.getSelectedIndex());
		
		// Rows with no bound field return without writing, so hidden rows are skipped.
		for (FieldRow row : this.primaryRows) row.writeBack();
		for (FieldRow row : this.secondaryRows) row.writeBack();
		
		// save fields
		this.model.commitChanges();
		this.model.saveParameters();
	} catch (Exception ex) {ExceptionMonitor.add(ex);}}
		

	
	@Override
	public void actionPerformed(ActionEvent e) {try {
		// init
		applySettings();
		
		// reset button was pressed
		if (e.getSource() == this.resetButton) {
			// The rows are reloaded after the validator changes so they show its new fields, then
			// saved again so the new state is stored.
			this.model.getValidator(stringTable[25]).reset();
			this.reloadRows();
			applySettings();
			return;
		}
		
		// clear button
		if (e.getSource() == this.clearButton) {
			this.model.getValidator(stringTable[14]).clear();
			this.reloadRows();
			applySettings();
			return;
		}
		
		// cancel button
		if (e.getSource() == this.cancelButton) {
			// Cancel only keeps the save done above; it changes nothing else.
			return;
		}
		
		// refresh button
		if (e.getSource() != this.refreshButton) return;
		
		// reload rows
		this.reloadRows();
		return;
	} catch (Exception ex) {ExceptionMonitor.add(ex);}}
	
	
	
	protected void reloadRows() {try {
		this.updating = true;
		this.populateRows(this.primaryRows, this.model.getValidator(stringTable[5]), stringTable[14]);
		this.populateRows(this.secondaryRows, this.model.getValidator(stringTable[7]), stringTable[25]);
		this.updating = false;
	} catch (Exception e) {ExceptionMonitor.add(e);}this.updating = false;}
	
	
	
	protected void populateRows(ArrayList<FieldRow> rows, AsciiValidator validator, String propName) {try {
		ArrayList<AsciiField> fields = validator.getFields();
		int i;
		
		// update rows
		for (i=0 ; i<fields.size() ; i++) {
			AsciiField field = fields.get(i);
			rows.get(i).bindField(propName, field);
		}
		
		// hide unused rows
		while (i < rows.size()) {
			rows.get(i).bindField(propName, null);
			rows.get(i).setRowVisible(false);
			i++;
		}
	} catch (Exception e) {ExceptionMonitor.add(e);}}
		
	
	
	protected void buildGrid(GridLayoutWidget grid, ArrayList<FieldRow> rows) {try {
		// init
		int row = 0;
		int i;
		
		// headers
		grid.addComponent(new JLabel(" "), row, 0, 0.0, 1.0);
		grid.addComponent(new JLabel(stringTable[6]), row, 1, 0.0, 1.0);
		grid.addComponent(new JLabel(stringTable[0]), row, 2, 0.0, 1.0);
		grid.addComponent(new JLabel(stringTable[9]), row, 3, 0.0, 2.0);
		grid.addComponent(new JLabel(stringTable[12]), row, 4, 0.0, 1.0);
		grid.addComponent(new JLabel(stringTable[18]), row, 5, 0.0, 1.0);
		
		row++;
		
		// create rows
		for (i=0 ; i<40 ; i++) {
			FieldRow fieldRow = new FieldRow();
			rows.add(fieldRow);
			grid.addComponent(fieldRow.label, row, 0, 0.0, 1.0);
			grid.addComponent(fieldRow.enabledBox, row, 1, 0.0, 1.0);
			grid.addComponent(fieldRow.typeCombo, row, 2, 0.0, 1.0);
			grid.addComponent(fieldRow.valueField, row, 3, 0.0, 2.0);
			grid.addComponent(fieldRow.reversedBox, row, 4, 0.0, 1.0);
			grid.addComponent(fieldRow.requiredBox, row, 5, 0.0, 1.0);
			// Routing every row widget to this editor makes any edit trigger applySettings, which
			// writes all rows back together.
			fieldRow.valueField.addActionListener(this);
			fieldRow.enabledBox.addActionListener(this);
			fieldRow.reversedBox.addActionListener(this);
			fieldRow.requiredBox.addActionListener(this);
			fieldRow.typeCombo.addItemListener(this);
			
			row++;
		}
	} catch (Exception e) {ExceptionMonitor.add(e);}}
	
	
	
	/***********************************************************
	 * One editable row bound to an ASCII field
	 ***********************************************************/
	protected class FieldRow {
		public JLabel			label = new JLabel("", JLabel.LEFT);
		public JTextField		valueField = new JTextField();
		public JComboBox		typeCombo = new JComboBox();
		public JCheckBox		enabledBox = new JCheckBox(" ");
		public JCheckBox		reversedBox = new JCheckBox(" ");
		public JCheckBox		requiredBox = new JCheckBox(" ");
		public AsciiField		field = null;
		
		
		/**
		 * Rows start hidden and only appear once bindField gives them a field.
		 */
		public FieldRow() {
			try {
				// config label
				this.label.setOpaque(true);
				this.enabledBox.setOpaque(true);
				
				// config combo box
				this.typeCombo.addItem(rowStringTable[0]);
				this.typeCombo.addItem(rowStringTable[2]);
				this.typeCombo.addItem(rowStringTable[1]);
				
				// set initial visibility
				this.setRowVisible(false);
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
		


		public void writeBack() {try {
			// check
			if (this.field == null) return;
			
			// update field
			this.field.position = Tools_Widget.extractInteger(this.valueField, 1, 1, 239);
			this.field.enabled = this.enabledBox.isSelected();
			this.field.reversed = this.reversedBox.isSelected();
			this.field.required = this.requiredBox.isSelected();
			// Int is set first, so a typeCombo index outside 0..2 still leaves the field with a
			// data type.
			this.field.dataType = DataType.Int;
			if (this.typeCombo.getSelectedIndex() == 0) this.field.dataType = DataType.Int;
			if (this.typeCombo.getSelectedIndex() == 1) this.field.dataType = DataType.Short;
			if (this.typeCombo.getSelectedIndex() == 2) this.field.dataType = DataType.FloatIBM;
			
			// config background
			if (this.enabledBox.isSelected()) this.enabledBox.setBackground(AsciiFormatEditor.this.okColor);
			else this.enabledBox.setBackground(AsciiFormatEditor.this.warnColor);
		} catch (Exception e) {ExceptionMonitor.add(e);}}
			
		
		
		/**
		 * Copies one field's values into the row's widgets; a null field clears only the label,
		 * and populateRows then hides that row.
		 */
		public void bindField(String propName, AsciiField field) {try {
			// config this field
			this.field = field;
			
			// validate
			if (this.field == null) {
				this.label.setText("");
				return;
			}
			
			// make row visible
			this.setRowVisible(true);
			
			this.label.setText(this.field.name);
			this.valueField.setText(Integer.toString(this.field.position));
			this.enabledBox.setSelected(this.field.enabled);
			this.reversedBox.setSelected(this.field.reversed);
			this.requiredBox.setSelected(this.field.required);
			// Index 0 is selected first, so a data type other than Int, Short or FloatIBM shows as
			// the first item.
			this.typeCombo.setSelectedIndex(0);
			if (this.field.dataType == DataType.Int) this.typeCombo.setSelectedIndex(0);
			if (this.field.dataType == DataType.Short) this.typeCombo.setSelectedIndex(1);
			if (this.field.dataType == DataType.FloatIBM) this.typeCombo.setSelectedIndex(2);
		} catch (Exception e) {ExceptionMonitor.add(e);}}
			
		
		
		/**
		 * Shows or hides every widget in the row together.
		 */
		public void setRowVisible(boolean visible) {try {
			// config row components
			this.label.setVisible(visible);
			this.valueField.setVisible(visible);
			this.typeCombo.setVisible(visible);
			this.reversedBox.setVisible(visible);
			this.requiredBox.setVisible(visible);
			this.enabledBox.setVisible(visible);
			
			// disassociate field if visible is false
			if ( visible == false ) this.field = null;
		} catch (Exception e) {ExceptionMonitor.add(e);}}
	}

	/**
	 * Holds the labels, combo items, parameter keys and validator names used above; it is built
	 * once when the class loads.
	 */
	private static final String[] stringTable;
	static {
		String[] stringArray = new String[29];
		int stringIndex = 0;
		String stringHunk = "";
		int stringHunkSize = stringHunk.length();
		char stringBreakSize = 11;
		int stringMeta = -1;
		int stringSalt = 53;
		boolean lastHunk = false;
		// Each pass takes the next piece of the hunk, whose length comes from the char just before
		// it; stringMeta starts at -1 and is incremented first so that this length char is
		// skipped.
		while (true) {
			stringMeta++;
			char[] rchars = stringHunk.substring(stringMeta, stringMeta + stringBreakSize).toCharArray();
			for (int rcharIndex=0; rcharIndex<rchars.length; rcharIndex++) {
				int key;
				switch (rcharIndex%7) {
					case 0: key = 28; break;
					case 1: key = 22; break;
					case 2: key = 33; break;
					case 3: key = 56; break;
					case 4: key = 4; break;
					case 5: key = 99; break;
					default: key = 52; break;
				}
				// Each char is XORed with the salt combined with a key chosen by the char's
				// position modulo 7.
				rchars[rcharIndex] = (char)(rchars[rcharIndex] ^ (stringSalt ^ key));
			}
			stringArray[stringIndex++] = new String(rchars).intern();
			stringMeta += stringBreakSize;
			// A position still inside the hunk holds the length of the next piece, so the loop
			// continues with it.
			if (stringMeta < stringHunkSize) {
				stringBreakSize = stringHunk.charAt(stringMeta);
				continue;
			}
			if (lastHunk) break;
			// switch to the second hunk
			stringHunk = "";
			stringHunkSize = stringHunk.length();
			stringBreakSize = 16;
			stringMeta = -1;
			stringSalt = 46;
			lastHunk = true;
		}
		stringTable = stringArray;
	}

	/**
	 * Built the same way as stringTable, from a single hunk with a fixed XOR value of 98, and
	 * gives the three items of each row's typeCombo.
	 */
	private static final String[] rowStringTable;
	static {
		String[] stringArray = new String[3];
		int stringIndex = 0;
		String stringHunk = "";
		int stringHunkSize = stringHunk.length();
		char stringBreakSize = 10;
		int stringMeta = -1;
		while (true) {
			stringMeta++;
			char[] rchars = stringHunk.substring(stringMeta, stringMeta + stringBreakSize).toCharArray();
			for (int rcharIndex=0; rcharIndex<rchars.length; rcharIndex++) {
				int key;
				switch (rcharIndex%7) {
					case 0: key = 90; break;
					case 1: key = 105; break;
					case 2: key = 24; break;
					case 3: key = 110; break;
					case 4: key = 112; break;
					case 5: key = 122; break;
					default: key = 110; break;
				}
				rchars[rcharIndex] = (char)(rchars[rcharIndex] ^ (98 ^ key));
			}
			stringArray[stringIndex++] = new String(rchars).intern();
			stringMeta += stringBreakSize;
			if (stringMeta < stringHunkSize) {
				stringBreakSize = stringHunk.charAt(stringMeta);
				continue;
			}
			break;
		}
		rowStringTable = stringArray;
	}
}
