/*
 * A Swing panel that gathers rendering options (two color toggles with their colors, shadow, blur,
 * outline, a size range, and a two-way mode with a count) and copies them into an
 * EnsemblePaintable. The constructor lays out rows of controls and registers this widget as action
 * listener on its checkboxes, radio buttons and text fields. Most controls are bound to a
 * ComponentBinder, so loadSettings and saveSettings can restore and persist them. User actions
 * pass through actionPerformed, which updates colors, syncs the count field and broadcasts on
 * changeListener; callers then use applyTo to read the current state.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.ComponentBinder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TextEffectsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

	protected JCheckBox primaryCheck;
	protected JButton primaryColorButton;
	/**
	 * Colors are kept in fields because the color buttons do not hold them; they are not among the
	 * controls bound to settingsStore.
	 */
	protected Color primaryColor;
	protected JCheckBox secondaryCheck;
	protected JButton secondaryColorButton;
	protected Color secondaryColor;
	protected JCheckBox shadowCheck;
	protected JCheckBox blurCheck;
	protected JTextField minSizeField;
	protected JTextField maxSizeField;
	protected GenericObjectListener changeListener;
	protected JCheckBox outlineCheck;
	protected JRadioButton firstRadio;
	protected JRadioButton secondRadio;
	protected ButtonGroup radioGroup;
	protected JTextField countField;
	/**
	 * Holds the key-to-control bindings made at the end of the constructor; loadSettings and
	 * saveSettings only work on those bindings.
	 */
	protected ComponentBinder settingsStore;

	public GenericObjectListener getChangeListener() {
		return changeListener;
	}

	/**
	 * Writes both bounds as decimal text, for example 1.5 becomes "1.5"; setting text does not go
	 * through actionPerformed, so no change is broadcast.
	 */
	public void setSizeValues(double d, double e) {
		try {
			minSizeField.setText(Double.toString(d));
			maxSizeField.setText(Double.toString(e));
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	public TextEffectsWidget(String train) {
		super(LinearLayoutWidget.Direction.Vertical, 0, TextEffectsWidget.lookupStrings[10]);

		primaryCheck = new JCheckBox(TextEffectsWidget.lookupStrings[17]);
		primaryColor = Color.BLACK;
		secondaryCheck = new JCheckBox(TextEffectsWidget.lookupStrings[4]);
		secondaryColor = Color.RED;
		shadowCheck = new JCheckBox(TextEffectsWidget.lookupStrings[8]);
		blurCheck = new JCheckBox(TextEffectsWidget.lookupStrings[20]);
		minSizeField = new JTextField("");
		maxSizeField = new JTextField("");
		changeListener = new GenericObjectListener();
		outlineCheck = new JCheckBox(TextEffectsWidget.lookupStrings[23]);
		firstRadio = new JRadioButton(TextEffectsWidget.lookupStrings[16]);
		secondRadio = new JRadioButton(TextEffectsWidget.lookupStrings[12]);
		radioGroup = new ButtonGroup();
		countField = new JTextField("");
		settingsStore = new ComponentBinder();

		try {

			// The first row pairs each color checkbox with a color button; ButtonFactory gets this
			// widget as the button listener, and actionPerformed matches those buttons by
			// identity.
			LinearLayoutWidget row = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			row.addComponent(primaryCheck, 0);
			primaryCheck.setSelected(true);
			primaryCheck.addActionListener(this);
			primaryColorButton = ButtonFactory.createButton(row, IconType.Color, TextEffectsWidget.lookupStrings[26], this);
			row.addStretch(10);
			row.addComponent(secondaryCheck, 0);
			secondaryCheck.setSelected(false);
			secondaryCheck.addActionListener(this);
			secondaryColorButton = ButtonFactory.createButton(row, IconType.Color, TextEffectsWidget.lookupStrings[9], this);

			row = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			row.addComponent(new JLabel(TextEffectsWidget.lookupStrings[0]), 0);
			row.addComponent(minSizeField, 10);
			row.addComponent(new JLabel(TextEffectsWidget.lookupStrings[11]), 0);
			row.addComponent(maxSizeField, 10);
			row.addComponent(blurCheck, 0);
			
			maxSizeField.addActionListener(this);
			minSizeField.addActionListener(this);	
			blurCheck.addActionListener(this);
			blurCheck.setSelected(true);

			addComponent(shadowCheck, 0);
			shadowCheck.addActionListener(this);
			shadowCheck.setSelected(true);
			
			addComponent(outlineCheck, 0);
			outlineCheck.addActionListener(this);
			outlineCheck.setSelected(false);			

			LinearLayoutWidget column = createVertical(0, TextEffectsWidget.lookupStrings[13], 0);
			try {
				column.addComponent(firstRadio, 0);
				column.addComponent(secondRadio, 0);
				firstRadio.addActionListener(this);
				// Adding both radios to one ButtonGroup keeps exactly one selected; the first
				// starts selected, so the count field starts disabled.
				radioGroup.add(firstRadio);
				secondRadio.addActionListener(this);
				radioGroup.add(secondRadio);
				firstRadio.setSelected(true);
				column.addHorzPair(new JLabel(TextEffectsWidget.lookupStrings[3]), 0, countField, 10);
				countField.addActionListener(this);
				countField.setEnabled(secondRadio.isSelected());
				// The trailing stretch is added only when no argument is given.
				if (train == null) {
					addStretch(10);
				}
			} catch (Exception i) {
				throw wrapException(i);
			}

			// Shrinks the fonts by two steps once all controls exist, so every child added above
			// is covered.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// Bindings come after the defaults are set; each passes a lookup-table key, the
			// control and a default of the control's value type.
			settingsStore.bindCheckBox(TextEffectsWidget.lookupStrings[14], shadowCheck, true);
			settingsStore.bindCheckBox(TextEffectsWidget.lookupStrings[5], secondaryCheck, false);
			settingsStore.bindCheckBox(TextEffectsWidget.lookupStrings[15], primaryCheck, true);
			settingsStore.bindCheckBox(TextEffectsWidget.lookupStrings[2], blurCheck, true);
			settingsStore.bindCheckBox(TextEffectsWidget.lookupStrings[6], outlineCheck, false);
			settingsStore.bindTextField(TextEffectsWidget.lookupStrings[25], countField, "");			
			settingsStore.bindTextField(TextEffectsWidget.lookupStrings[18], minSizeField, TextEffectsWidget.lookupStrings[24]);
			settingsStore.bindTextField(TextEffectsWidget.lookupStrings[21], maxSizeField, TextEffectsWidget.lookupStrings[7]);

		} catch (Exception ix) {
			ExceptionMonitor.add(ix);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object parameter) {
		return;		
	}

	public void setShadowEnabled(boolean b) {
		try {
			shadowCheck.setSelected(b);
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	public void loadSettings(ParameterTree aa) {
		try {
			// Reads the subtree stored under a fixed key and hands it to the binder; a failure,
			// including a null tree, is only recorded.
			settingsStore.load(aa.ParameterTree_get(TextEffectsWidget.lookupStrings[1]));
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}

	public void saveSettings() {
		try {
			settingsStore.save();
		} catch (Exception z) {
			ExceptionMonitor.add(z);
		}
	}

	/**
	 * Selecting programmatically does not reach actionPerformed, so the count field is enabled
	 * here directly.
	 */
	public void selectSecondRadio() {
		try {
			secondRadio.setSelected(true);
			countField.setEnabled(true);
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	/**
	 * The first argument drives the secondary checkbox and the second drives the primary one.
	 */
	public void setCheckStates(boolean b, boolean c) {
		secondaryCheck.setSelected(b);
		primaryCheck.setSelected(c);
	}

	public void setBlurEnabled(boolean b) {
		try {
			blurCheck.setSelected(b);				
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	/**
	 * Copies the live state into the paintable; the size and count texts are converted with fixed
	 * numeric arguments, and the sizes are narrowed to float.
	 */
	public void applyTo(EnsemblePaintable panel) {
		try {
			panel.blur = blurCheck.isSelected();	
			panel.maxSize = (float) Tools_Widget.extractDouble(maxSizeField, 1.2, 1, 20);
			panel.minSize = (float) Tools_Widget.extractDouble(minSizeField, 1.2, 0.5, 20);
			panel.shadow = shadowCheck.isSelected();
			panel.primaryEnabled = primaryCheck.isSelected();
			panel.primaryColor = primaryColor;
			panel.secondaryEnabled = secondaryCheck.isSelected();
			panel.secondaryColor = secondaryColor;
			panel.outline = outlineCheck.isSelected();
			panel.firstMode = firstRadio.isSelected();
			panel.count = Tools_Widget.extractInteger(countField, 5, 2, 20);			
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	/**
	 * The first color becomes primary and the second secondary; like the other setters, this does
	 * not broadcast a change.
	 */
	public void setColors(Color b, Color c) {
		try {
			secondaryColor = c;	
			primaryColor = b;	
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// A cancelled color dialog returns null, and the early return skips the count-field
			// sync and the broadcast.
			if (e.getSource() == secondaryColorButton) {
				Color s = JColorChooser.showDialog(this, TextEffectsWidget.lookupStrings[22], secondaryColor);
				if (s == null) {
					return;
				}
				secondaryColor = s;	
			}			
			if (e.getSource() == primaryColorButton) {
				Color s = JColorChooser.showDialog(this, TextEffectsWidget.lookupStrings[19], primaryColor);
				if (s == null) {
					return;
				}
				primaryColor = s;	
			}
			// Every other event, such as a radio switch, re-syncs the count field with the second
			// radio and then notifies listeners, with this widget as sender and a null parameter.
			countField.setEnabled(secondRadio.isSelected());
			changeListener.broadcast(this, null);
		} catch (Exception a) {
			ExceptionMonitor.add(a);
		}
	}
	
	private static final java.lang.String lookupStrings[];

	/**
	 * Returns its argument unchanged so the constructor can rethrow it as an expression.
	 */
	private static Exception wrapException(Exception i) {
		return i;
	}

	// Decodes length-prefixed, XOR-masked chunks from two encoded blocks into the lookup table.
	static {
		// Sized for the 27 entries the class indexes, from 0 to 26.
		String ts[] = new String[27];
		int count = 0;
		String[] blocks = { "", "" };
		int[] keys = { 47, 14 };
		int[] firstLengths = { 7, 10 };
		for (int pass = 0; pass < blocks.length; pass++) {
			String s = blocks[pass];
			int pos = 0;
			int len = firstLengths[pass];
			while (true) {
				char c[] = s.substring(pos, pos + len).toCharArray();
				for (int i = 0; i < c.length; i++) {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 94;
						break;
					case 2:
						mask = 127;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 90;
						break;
					case 5:
						mask = 114;
						break;
					default:
						mask = 43;
						break;
					}
					// Each char is XORed with the pass key combined with a mask that cycles every
					// seven positions.
					c[i] = (char) (c[i] ^ (keys[pass] ^ mask));
				}
				ts[count++] = new String(c).intern();
				pos += len;
				if (pos >= s.length()) {
					break;
				}
				// After each chunk, the next char holds the length of the following chunk, and
				// decoding moves past it.
				len = s.charAt(pos);
				pos++;
			}
		}
		lookupStrings = ts;
	}

}
