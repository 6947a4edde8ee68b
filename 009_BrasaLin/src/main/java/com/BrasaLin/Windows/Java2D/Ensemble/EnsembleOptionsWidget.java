/*
 * Builds a vertical Swing options panel for an ensemble display and copies its choices into an
 * EnsemblePaintable. The constructor lays out check boxes, two color buttons, min/max and count
 * text fields and a two-option radio group, passing itself as the action listener of each, then
 * binds the check boxes and text fields to a WidgetSettings store. loadSettings fills that store
 * from a ParameterTree subtree and persistSettings saves it. User actions reach actionPerformed,
 * which may open a color chooser and then broadcasts through changeListener, while applyTo reads
 * every control into the paintable's fields.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.WidgetSettings;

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

public class EnsembleOptionsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
	
	/**
	 * Holds 27 entries filled once by the static initializer; the constructor, loadSettings and
	 * actionPerformed index it for labels, titles and settings keys.
	 */
	private static final String[] stringTable;
	protected WidgetSettings settingsStore;
	protected JCheckBox primaryCheck;
	protected JButton fillColorButton;
	/**
	 * Kept outside any component and outside settingsStore, so it changes only through the chooser
	 * or setColors and is not saved by persistSettings; strokeColor behaves the same way.
	 */
	protected Color fillColor;
	protected JCheckBox secondaryCheck;
	protected JButton strokeColorButton;
	protected Color strokeColor;
	protected JCheckBox visibleCheck;
	protected JCheckBox roundCheck;
	protected JTextField minValueField;
	protected JTextField maxValueField;
	/**
	 * actionPerformed broadcasts on it with this widget as publisher and null event info;
	 * getChangeListener exposes it so others can subscribe.
	 */
	protected GenericObjectListener changeListener;
	protected JCheckBox reverseCheck;
	protected JRadioButton linearRadio;
	protected JRadioButton customRadio;
	protected ButtonGroup radioGroup;
	protected JTextField countField;
	
	public GenericObjectListener getChangeListener() {
		return this.changeListener;
	}
	
	/**
	 * Writes each value with Double.toString, so 0.5 and 20 appear as "0.5" and "20.0"; these
	 * setters do not broadcast a change.
	 */
	public void setMinMaxText(final double minText, final double maxText) {
		try {
			this.minValueField.setText(Double.toString(minText));
			this.maxValueField.setText(Double.toString(maxText));
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public EnsembleOptionsWidget(final String headerText) {
		super(LinearLayoutWidget.Direction.Vertical, 0, EnsembleOptionsWidget.stringTable[2]);
		this.primaryCheck = new JCheckBox(EnsembleOptionsWidget.stringTable[1]);
		this.fillColor = Color.BLACK;
		this.secondaryCheck = new JCheckBox(EnsembleOptionsWidget.stringTable[12]);
		this.strokeColor = Color.RED;
		this.visibleCheck = new JCheckBox(EnsembleOptionsWidget.stringTable[23]);
		this.roundCheck = new JCheckBox(EnsembleOptionsWidget.stringTable[11]);
		this.minValueField = new JTextField("");
		this.maxValueField = new JTextField("");
		this.changeListener = new GenericObjectListener();
		this.reverseCheck = new JCheckBox(EnsembleOptionsWidget.stringTable[18]);
		this.linearRadio = new JRadioButton(EnsembleOptionsWidget.stringTable[15]);
		this.customRadio = new JRadioButton(EnsembleOptionsWidget.stringTable[10]);
		this.radioGroup = new ButtonGroup();
		this.countField = new JTextField("");
		this.settingsStore = new WidgetSettings();
		try {
			// Top row: primary check box and fill button on the left, a stretch, then secondary
			// check box and stroke button.
			final LinearLayoutWidget colorRow = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			colorRow.addComponent(this.primaryCheck, 0);
			this.primaryCheck.setSelected(true);
			this.primaryCheck.addActionListener(this);
			this.fillColorButton = ButtonFactory.createButton(colorRow, ViewType.Color, EnsembleOptionsWidget.stringTable[17], this);
			colorRow.addStretch(10);
			colorRow.addComponent(this.secondaryCheck, 0);
			this.secondaryCheck.setSelected(false);
			this.secondaryCheck.addActionListener(this);
			this.strokeColorButton = ButtonFactory.createButton(colorRow, ViewType.Color, EnsembleOptionsWidget.stringTable[4], this);
			// Second row: labelled min and max fields followed by the round check box.
			LinearLayoutWidget layout = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			layout.addComponent(new JLabel(EnsembleOptionsWidget.stringTable[24]), 0);
			layout.addComponent(this.minValueField, 10);
			layout.addComponent(new JLabel(EnsembleOptionsWidget.stringTable[19]), 0);
			layout.addComponent(this.maxValueField, 10);
			layout.addComponent(this.roundCheck, 0);
			this.maxValueField.addActionListener(this);
			this.minValueField.addActionListener(this);
			this.roundCheck.addActionListener(this);
			this.roundCheck.setSelected(true);
			this.addComponent(this.visibleCheck, 0);
			this.visibleCheck.addActionListener(this);
			this.visibleCheck.setSelected(true);
			this.addComponent(this.reverseCheck, 0);
			this.reverseCheck.addActionListener(this);
			this.reverseCheck.setSelected(false);
			// The radio group and count field go in their own titled vertical section.
			layout = this.createVertical(0, EnsembleOptionsWidget.stringTable[13], 0);
			try {
				layout.addComponent(this.linearRadio, 0);
				layout.addComponent(this.customRadio, 0);
				this.linearRadio.addActionListener(this);
				// Adding both radios to radioGroup keeps exactly one selected once linearRadio is
				// set, so selecting customRadio elsewhere clears linearRadio.
				this.radioGroup.add(this.linearRadio);
				this.customRadio.addActionListener(this);
				this.radioGroup.add(this.customRadio);
				this.linearRadio.setSelected(true);
				layout.addHorzPair(new JLabel(EnsembleOptionsWidget.stringTable[9]), 0, this.countField, 10);
				this.countField.addActionListener(this);
				// With linearRadio selected this disables the count field; actionPerformed and
				// enableCustomRadio keep it in step with customRadio afterwards.
				this.countField.setEnabled(this.customRadio.isSelected());
				if (headerText == null) {
					this.addStretch(10);
				}
			}
			catch (Exception inner) {
				// wrapException returns the same exception, so a failure here skips the font
				// change and all bindings and is reported by the outer catch.
				throw wrapException(inner);
			}
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			// Each binding's default matches the selection set above: visible true, secondary
			// false, primary true, round true, reverse false.
			this.settingsStore.bindCheckBox(EnsembleOptionsWidget.stringTable[8], this.visibleCheck, true);
			this.settingsStore.bindCheckBox(EnsembleOptionsWidget.stringTable[7], this.secondaryCheck, false);
			this.settingsStore.bindCheckBox(EnsembleOptionsWidget.stringTable[5], this.primaryCheck, true);
			this.settingsStore.bindCheckBox(EnsembleOptionsWidget.stringTable[26], this.roundCheck, true);
			this.settingsStore.bindCheckBox(EnsembleOptionsWidget.stringTable[3], this.reverseCheck, false);
			this.settingsStore.bindTextField(EnsembleOptionsWidget.stringTable[20], this.countField, "");
			this.settingsStore.bindTextField(EnsembleOptionsWidget.stringTable[22], this.minValueField, EnsembleOptionsWidget.stringTable[6]);
			this.settingsStore.bindTextField(EnsembleOptionsWidget.stringTable[21], this.maxValueField, EnsembleOptionsWidget.stringTable[14]);
		}
		catch (Exception e) {
			// A failure leaves the widget partly built instead of failing construction.
			ExceptionMonitor.add(e);
		}
	}
	
	public void setVisibleSelected(final boolean selectedState) {
		try {
			this.visibleCheck.setSelected(selectedState);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadSettings(final ParameterTree settingsTree) {
		try {
			// Only the subtree under the table's key is handed to settingsStore, which applies it
			// to the bound controls.
			this.settingsStore.load(settingsTree.ParameterTree_get(EnsembleOptionsWidget.stringTable[25]));
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void persistSettings() {
		try {
			this.settingsStore.save();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Enables the count field directly, since selecting the radio from code does not pass through
	 * actionPerformed.
	 */
	public void enableCustomRadio() {
		try {
			this.customRadio.setSelected(true);
			this.countField.setEnabled(true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The first argument goes to secondaryCheck and the second to primaryCheck; unlike the other
	 * setters this one has no try/catch, so exceptions reach the caller.
	 */
	public void setSelectionStates(final boolean value1, final boolean value2) {
		this.secondaryCheck.setSelected(value1);
		this.primaryCheck.setSelected(value2);
	}
	
	public void handleGenericObjectListener(final Object publisher, final Object eventInfo) {
	}
	
	public void setRoundSelected(final boolean isSelected) {
		try {
			this.roundCheck.setSelected(isSelected);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Copies every control into the paintable in one pass; an exception stops the copy part-way
	 * and leaves the earlier fields already assigned.
	 */
	public void applyTo(final EnsemblePaintable paintable) {
		try {
			paintable.roundEnabled = this.roundCheck.isSelected();
			// The text is parsed by Tools_Widget.extractDouble with the given numbers; the min
			// field uses 0.5 where the max field uses 1.0.
			paintable.maxValue = (float)Tools_Widget.extractDouble(this.maxValueField, 1.2, 1.0, 20.0);
			paintable.minValue = (float)Tools_Widget.extractDouble(this.minValueField, 1.2, 0.5, 20.0);
			paintable.visible = this.visibleCheck.isSelected();
			paintable.primaryEnabled = this.primaryCheck.isSelected();
			paintable.fillColor = this.fillColor;
			paintable.secondaryEnabled = this.secondaryCheck.isSelected();
			paintable.strokeColor = this.strokeColor;
			paintable.reversed = this.reverseCheck.isSelected();
			paintable.linearMode = this.linearRadio.isSelected();
			// The count is read even when linear mode is selected and the field is disabled.
			paintable.count = Tools_Widget.extractInteger(this.countField, 5, 2, 20);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The first argument becomes the fill color and the second the stroke color; the buttons
	 * themselves are not touched.
	 */
	public void setColors(final Color value1, final Color value2) {
		try {
			this.strokeColor = value2;
			this.fillColor = value1;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(final ActionEvent cmd) {
		try {
			if (cmd.getSource() == this.strokeColorButton) {
				final Color chosenStroke;
				// A cancelled dialog returns null, which ends the method before the broadcast, so
				// the stroke color keeps its old value and listeners hear nothing.
				if ((chosenStroke = JColorChooser.showDialog(this, EnsembleOptionsWidget.stringTable[16], this.strokeColor)) == null) {
					return;
				}
				this.strokeColor = chosenStroke;
			}
			if (cmd.getSource() == this.fillColorButton) {
				final Color chosenFill;
				if ((chosenFill = JColorChooser.showDialog(this, EnsembleOptionsWidget.stringTable[0], this.fillColor)) == null) {
					return;
				}
				this.fillColor = chosenFill;
			}
			// Every other event, including radio clicks and Enter in a text field, reaches this
			// line and re-syncs the count field before listeners are told of the change.
			this.countField.setEnabled(this.customRadio.isSelected());
			this.changeListener.broadcast(this, null);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Returns its argument unchanged so the inner catch can rethrow it as is.
	 */
	private static Exception wrapException(final Exception ex) {
		return ex;
	}
	
	// Decodes the string table from two length-prefixed encoded blocks.
	static {
		// Sized for the 27 entries read by the rest of the class; count is the next slot to fill.
		final String[] table = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Length of the first segment; later segment lengths are read from the encoded text
		// itself.
		char segmentLength = '\u0015';
		// Starts at -1 because each pass increments pos first, stepping past the length character
		// that precedes a segment.
		int pos = -1;
		int key = 112;
		boolean secondBlock = false;
		while (true) {
			pos++;
			final char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				// The mask cycles with the character's index mod 7, and each character is XORed
				// with key XOR mask.
				switch (idx % 7) {
					case 0:
						mask = 91;
						break;
					case 1:
						mask = 48;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 32;
						break;
					case 4:
						mask = 86;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 72;
						break;
				}
				chars[idx] = (char)(chars[idx] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			// After a segment pos lands on the next length character; reading it and looping makes
			// the next pos++ skip it.
			if ((pos += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// When the first block runs out, the state resets to a second block with its own first
			// segment length and key; the loop ends after that block.
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\r';
			pos = -1;
			key = 5;
			secondBlock = true;
		}
		stringTable = table;
	}
}
