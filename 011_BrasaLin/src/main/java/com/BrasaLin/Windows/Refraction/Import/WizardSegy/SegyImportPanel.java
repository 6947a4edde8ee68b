/*
 * Builds a wizard page of Swing controls in three stacked groups: general options with a grid of
 * source entry rows, a secondary option group and a limit option group. Every checkbox registers
 * this page as its action listener. Each toggle, and each refreshValidation call, runs
 * updateFieldStates, which enables or clears controls according to enableBox, the other boxes and
 * settings.description. When the page is hidden, onHide copies the controls into the shared
 * SegyImportSettings object, reading numbers through Tools_Widget. Display text comes from a
 * static label table built once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * <p> Title: SegyImportPanel </p>
 * <p> Description: Wizard page responsible for SEGY import. </p>
 */

public class SegyImportPanel extends LinearLayoutWidget implements WizardPage, ActionListener,
		GenericObjectListener.Listener{

	/**
	 * Table of display strings filled once by the static initializer; the constructor and panel
	 * builders read it by fixed positions up to 39, so the 40-slot array must hold every index
	 * used.
	 */
	static final private String[] labels;

	static {
		String[] decoded = new String[40];
		// The first call fills from index 0 and returns the next free index, so the second
		// sequence is appended right after it in the same array.
		int count = unpackLabels("", 7, 121, decoded, 0);
		unpackLabels("", 21, 41, decoded, count);
		labels = decoded;
	}

	/**
	 * Decodes a packed sequence of length-prefixed strings into the given array
	 * @param packed packed data; the first entry has the given length, every further entry is prefixed by its length
	 * @param length length of the first entry
	 * @param key key of this sequence
	 * @param target array receiving the decoded strings
	 * @param index first index to fill in the target array
	 * @return index after the last decoded string
	 */
	private static int unpackLabels(String packed, int length, int key, String[] target, int index) {
		// pos walks through packed: the first entry uses the length given by the caller, and every
		// later entry is preceded by one char whose code value is its length; a first length of 7
		// followed by a char of value 5 means the next entry is the 5 chars after that char.
		int pos = 0;
		while (true) {
			// Each char is XORed with the key combined with the mask for its position modulo 7, so
			// the seven masks repeat along every entry; applying the same XOR twice gives back the
			// input.
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++)
				chars[k] = (char) (chars[k] ^ (key ^ labelMask(k % 7)));
			// Strings are interned so equal labels share one instance, and the index advances
			// after each store.
			target[index++] = new String(chars).intern();
			pos += length;
			// Stops once pos reaches or passes the end and returns the next free index so calls
			// can be chained.
			if (pos >= packed.length())
				return index;
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Positions 0 to 5 each get their own constant; 6 and any other position fall to the default.
	 */
	private static int labelMask(int position) {
		switch (position) {
			case 0:
				return 117;
			case 1:
				return 38;
			case 2:
				return 10;
			case 3:
				return 111;
			case 4:
				return 31;
			case 5:
				return 103;
			default:
				return 95;
		}
	}

	/**
	 * Value specifying all import behaviors
	 **/
	protected SegyImportSettings settings;

	/**
	 * Fields specifying import parameters
	 **/
	protected JCheckBox enableBox, windowBox, rangeBox, pairBox, gapBox, secondaryBox, limitBox;
	protected JTextField velocityField, ratioField, windowStartField, windowEndField;
	protected JTextField startOffsetField, endOffsetField;
	protected JTextField pairCountField;
	protected JTextField secondaryLimitField, secondaryLengthField;
	protected JTextField limitLengthField, taperField;

	/**
	 * Rows of source entries, each with an enabled state, a mode and three integer fields
	 **/
	protected JCheckBox rowEnabled[];
	protected JComboBox rowMode[];
	protected JTextField rowFirstField[], rowSecondField[], rowThirdField[];

	/**
	 * Grid holding the source entry rows, and the number of those rows
	 **/
	protected GridLayoutWidget rowGrid;
	/**
	 * Sizes every row array in createMainPanel and bounds every loop over them; raising it after
	 * createMainPanel has run would index past the arrays.
	 */
	protected int rowCount=3;

	/**
	 * Constructs the import subwindow with all appropriate options organized into groups
	 * @param settings import settings
	 */
	public SegyImportPanel(SegyImportSettings settings){
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		// Controls are created before the group builders because those builders, updateFieldStates
		// and onHide all reference these fields; some text fields start with preset label text.
		enableBox = new JCheckBox(SegyImportPanel.labels[35]);
		velocityField = new JTextField(SegyImportPanel.labels[22]);
		ratioField = new JTextField("");
		windowBox = new JCheckBox(SegyImportPanel.labels[33]);
		windowStartField = new JTextField("");
		windowEndField = new JTextField(SegyImportPanel.labels[34]);
		rangeBox = new JCheckBox(SegyImportPanel.labels[6]);
		startOffsetField = new JTextField("");
		endOffsetField = new JTextField("");
		pairBox = new JCheckBox(SegyImportPanel.labels[38]);
		gapBox = new JCheckBox(SegyImportPanel.labels[1]);
		pairCountField = new JTextField("");
		secondaryBox = new JCheckBox(SegyImportPanel.labels[11]);
		secondaryLimitField = new JTextField(SegyImportPanel.labels[30]);
		secondaryLengthField = new JTextField(SegyImportPanel.labels[28]);
		limitBox = new JCheckBox(SegyImportPanel.labels[17]);
		limitLengthField = new JTextField(SegyImportPanel.labels[8]);
		taperField = new JTextField(SegyImportPanel.labels[25]);


		// Generate GUI
		try {
			// settings is assigned before the groups are built because updateFieldStates reads
			// settings.description; the groups are stacked main, offset, limit, followed by a
			// stretch.
			this.settings = settings;
			addComponent(createMainPanel(), 0);
			addComponent(createOffsetPanel(), 0);
			addComponent(createLimitPanel(), 0);
			addStretch(10);
		} catch (Exception e) {
			// A failure while building is logged and the constructor still returns, leaving
			// whatever groups were already added.
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Disables certain parameter options based on other selected options
	 */
	public void handleGenericObjectListener(Object source, Object arg){
		try{
			// source and arg are ignored; any notification simply recomputes all control states.
			updateFieldStates();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void updateFieldStates(){
		try {
			// True only when settings.description equals labels[7] ignoring case; it gates the
			// whole secondary group.
			boolean filterEnabled = settings.description.equalsIgnoreCase(SegyImportPanel.labels[7]);
			boolean importEnabled = enableBox.isSelected();

			// Enable/disable row components
			for(int i = 0; i < rowCount; i++) {
				rowEnabled[i].setEnabled(enableBox.isSelected());
				rowMode[i].setEnabled(enableBox.isSelected());
				rowFirstField[i].setEnabled(enableBox.isSelected());
				rowSecondField[i].setEnabled(enableBox.isSelected());
				rowThirdField[i].setEnabled(enableBox.isSelected());
			}

			// Enable/disable other dependent component entries
			velocityField.setEnabled(enableBox.isSelected());
			ratioField.setEnabled(enableBox.isSelected());
			// The range and window field pairs need both their own box and enableBox selected.
			startOffsetField.setEnabled(rangeBox.isSelected() && enableBox.isSelected());
			endOffsetField.setEnabled(rangeBox.isSelected() && enableBox.isSelected());
			windowStartField.setEnabled(windowBox.isSelected() && enableBox.isSelected());
			windowEndField.setEnabled(windowBox.isSelected() && enableBox.isSelected());

			// When disabled, secondaryBox is also unselected, so a hidden selection cannot reach
			// settings.useFilter in onHide.
			if (filterEnabled && importEnabled){
				secondaryBox.setEnabled(true);
			} else {
				secondaryBox.setSelected(false);
				secondaryBox.setEnabled(false);
			}
			// These two fields test secondaryBox rather than importEnabled, which works because
			// the branch above already cleared secondaryBox whenever import is off.
			secondaryLimitField.setEnabled(filterEnabled && secondaryBox.isSelected());
			secondaryLengthField.setEnabled(filterEnabled && secondaryBox.isSelected());

			limitBox.setEnabled(importEnabled);

			// Clearing limitBox when import is off makes the limit length and taper fields below
			// disable as well.
			if (! importEnabled)
				limitBox.setSelected(false);

			limitLengthField.setEnabled(limitBox.isSelected());
			taperField.setEnabled(limitBox.isSelected());

			// The pair count and gap box depend only on pairBox, independent of enableBox.
			pairCountField.setEnabled(pairBox.isSelected());
			gapBox.setEnabled(pairBox.isSelected());

			ArrayList<float[]> deformations=new ArrayList<float[]>();
			for (int i=0; i<deformations.size(); i++) {
				float[] deformation = deformations.get(i);

			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			// Every registered checkbox routes here, and the call is delegated with null source
			// and argument.
			handleGenericObjectListener(null, null);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Group with the limit option and its length and taper fields
	 * @return component holding the group, or null on failure
	 */
	protected JComponent createLimitPanel(){
		try {
			// The red heading label comes first; limitBox and both fields start disabled until
			// updateFieldStates sees enableBox selected.
			JLabel label = new JLabel(SegyImportPanel.labels[18]);
			label.setForeground(Color.red);

			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, SegyImportPanel.labels[20]);
			panel.addComponent(label, 0);
			panel.addComponent(limitBox, 0);
			panel.addHorzPair(new JLabel(SegyImportPanel.labels[12]), 0, limitLengthField, 10);
			panel.addHorzPair(new JLabel(SegyImportPanel.labels[16]), 0, taperField, 10);

			limitLengthField.setEnabled(false);
			taperField.setEnabled(false);

			// Registering this page makes toggling limitBox re-run updateFieldStates, which
			// enables or disables its two fields.
			limitBox.addActionListener(this);
			limitBox.setEnabled(false);

			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		// null is returned only after a logged failure, and the constructor passes it straight to
		// addComponent.
		return null;
	}

	/**
	 * Group with the secondary option and its two fields
	 * @return component holding the group, or null on failure
	 */
	protected JComponent createOffsetPanel(){
		try {
			// secondaryBox starts disabled, and only updateFieldStates enables it, when
			// filterEnabled and enableBox both hold.
			JLabel label1 = new JLabel(SegyImportPanel.labels[21]);
			label1.setForeground(Color.red);

			LinearLayoutWidget panel1 = LinearLayoutWidget.vert(3, SegyImportPanel.labels[15]);
			String str = SegyImportPanel.labels[31];
			panel1.addComponent(label1, 0);
			panel1.addComponent(new JLabel(str), 0);
			panel1.addComponent(secondaryBox, 0);
			panel1.addHorzPair(new JLabel(SegyImportPanel.labels[27]), 0, secondaryLimitField, 10);
			panel1.addHorzPair(new JLabel(SegyImportPanel.labels[4]), 0, secondaryLengthField, 10);

			secondaryLimitField.setEnabled(false);
			secondaryLengthField.setEnabled(false);

			secondaryBox.addActionListener(this);
			secondaryBox.setEnabled(false);

			return panel1;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * Main group with the general options and the source entry rows
	 * @return component holding the group, or null on failure
	 */
	protected JComponent createMainPanel(){
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, SegyImportPanel.labels[36]);
			panel.addComponent(new JLabel(SegyImportPanel.labels[32]), 0);
			panel.addComponent(enableBox, 0);

			// Rows are counted with row++ so each label and control pair lands on the next grid
			// row.
			GridLayoutWidget grid = panel.createGridLayoutWidget(0, 0);

			int row = 0;
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[19]), velocityField);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[3]), ratioField);
			grid.addSimple(row++, new JLabel(" "), windowBox);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[13]), windowStartField);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[37]), windowEndField);
			grid.addSimple(row++, new JLabel(" "), rangeBox);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[2]), startOffsetField);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[14]), endOffsetField);
			grid.addSimple(row++, new JLabel(" "), pairBox);
			grid.addSimple(row++, new JLabel(SegyImportPanel.labels[26]), pairCountField);
			grid.addSimple(row++, new JLabel(" "), gapBox);

			// gapBox starts selected, so autoSelect is true unless the user clears it; pairBox
			// starts unselected, so its two dependents start disabled.
			gapBox.setSelected(true);
			pairCountField.setEnabled(pairBox.isSelected());
			gapBox.setEnabled(pairBox.isSelected());
			velocityField.setEnabled(false);
			ratioField.setEnabled(false);
			windowStartField.setEnabled(false);
			windowEndField.setEnabled(false);

			// Toggling any of these four boxes re-runs updateFieldStates.
			pairBox.addActionListener(this);
			enableBox.addActionListener(this);
			windowBox.addActionListener(this);
			rangeBox.addActionListener(this);

			// Build the source entry rows
			rowEnabled = new JCheckBox[rowCount];
			rowMode = new JComboBox[rowCount];
			rowFirstField = new JTextField[rowCount];
			rowSecondField = new JTextField[rowCount];
			rowThirdField = new JTextField[rowCount];

			// Holds one header row followed by one row per source entry; each row passes the same
			// trailing numbers as the header so the columns line up.
			rowGrid = panel.createGridLayoutWidget(0, SegyImportPanel.labels[24], 0);
			row = 0;
			rowGrid.addSimple(row++,
					new JLabel(""),
					new JLabel(SegyImportPanel.labels[23]),
					new JLabel(SegyImportPanel.labels[5]),
					new JLabel(SegyImportPanel.labels[0]),
					new JLabel(SegyImportPanel.labels[29]),
					0, 1, 2, 2, 2);
			// Grid columns run checkbox, first field, mode combo, second field, third field; the
			// combo offers two items, and its selected index 0 or 1 later becomes entry.repeat.
			for (int i = 0; i < rowCount; i++) {
				rowEnabled[i] = new JCheckBox(SegyImportPanel.labels[39]);
				rowMode[i] = new JComboBox();
				rowMode[i].addItem(SegyImportPanel.labels[9]);
				rowMode[i].addItem(SegyImportPanel.labels[10]);
				rowFirstField[i] = new JTextField("");
				rowSecondField[i] = new JTextField("");
				rowThirdField[i] = new JTextField("");

				rowGrid.addSimple(row++,
						rowEnabled[i],
						rowFirstField[i],
						rowMode[i],
						rowSecondField[i],
						rowThirdField[i],
						0, 1, 2, 2, 2);
			}

			// The initial enabled state of each row mirrors enableBox, the same rule
			// updateFieldStates applies later.
			for(int i = 0; i < rowCount; i++){
				rowEnabled[i].setEnabled(enableBox.isSelected());
				rowMode[i].setEnabled(enableBox.isSelected());
				rowFirstField[i].setEnabled(enableBox.isSelected());
				rowSecondField[i].setEnabled(enableBox.isSelected());
				rowThirdField[i].setEnabled(enableBox.isSelected());
			}
			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	@Override
	public void onShow() {
	}

	@Override
	public GenericObjectListener getListener(){
		// Returns no listener, and isPageValid always returns true, so this page never blocks the
		// wizard.
		return null;
	}  

	@Override
	public boolean isPageValid(){
		return true;
	}

	/**
	 * Collects the values from options and saves them into a setting object
	 */
	@Override
	public void onHide() {
		try {
			// Collect the source entries
			try {
				// The list is cleared on every hide, so repeated hides replace the entries instead
				// of appending; entries come only from selected rows, and only while enableBox is
				// selected.
				settings.entries.clear();
				if(enableBox.isSelected()) {
					for (int i = 0; i < rowCount; i++) {
						if (rowEnabled[i].isSelected()) {
							SegyImportSettings.SourceItem entry = new SegyImportSettings.SourceItem();
							entry.repeat = rowMode[i].getSelectedIndex();
							entry.minIndex = Tools_Widget.extractInteger(rowFirstField[i], 1, 1, 237);
							entry.maxIndex = Tools_Widget.extractInteger(rowSecondField[i], 1, -999999999, 999999999);
							entry.stride = Tools_Widget.extractInteger(rowThirdField[i], 1, -999999999, 999999999);
							settings.entries.add(entry);
						}
					}
				}
			} catch (Exception e) {
				// A failure here is printed rather than logged and does not abort, so the settings
				// below are still written.
				e.printStackTrace();
			}

			// Each setting is copied from one control, going by control rather than by name, so
			// velocityField feeds maxOffset and ratioField feeds offsetStep.
			settings.verbose = pairBox.isSelected();
			settings.autoSelect = gapBox.isSelected();
			settings.passes = Tools_Widget.extractInteger(pairCountField, 2, 2, 50);
			settings.useOffsets = enableBox.isSelected();
			settings.maxOffset = (float) Tools_Widget.extractDouble(velocityField, 2000, 200, 10000);
			settings.offsetStep = (float) Tools_Widget.extractDouble(ratioField, 4, 2, 8);
			settings.useStatics = rangeBox.isSelected();
			settings.firstTrace = Tools_Widget.extractInteger(startOffsetField, 0, 0, 50000);
			settings.lastTrace = Tools_Widget.extractInteger(endOffsetField,0,0,510000);
			settings.useGain = windowBox.isSelected();
			settings.staticShift = (float) Tools_Widget.extractDouble(windowStartField,0,0,50000);
			settings.maxShift = (float) Tools_Widget.extractDouble(windowEndField, 20000, 0, 510000);
			settings.useFilter = secondaryBox.isSelected();
			// minVelocity receives half the number read from secondaryLengthField; a read value of
			// 200 gives 100.
			settings.minVelocity = 0.5f * (float) Tools_Widget.extractDouble(secondaryLengthField, 200, 40, 1000);
			settings.maxVelocity = (float) Tools_Widget.extractDouble(secondaryLimitField, 5000, 800, 10000);
			settings.useMute = limitBox.isSelected();
			settings.muteStart = (float) Tools_Widget.extractDouble(limitLengthField, 100, 40, 1000);
			settings.muteEnd = (float) Tools_Widget.extractDouble(taperField, 10, 1, 99);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void refreshValidation(){
		try  {
			// Re-runs the same state update so the controls reflect current selections whenever
			// the wizard requests validation.
			updateFieldStates();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
