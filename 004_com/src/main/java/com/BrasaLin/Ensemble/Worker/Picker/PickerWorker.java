/*
 * Adds a pick to an ensemble and passes the ensemble on as its single output, with a two-tab Swing
 * editor for the pick settings. The editor is built lazily by editorWidget, and every other widget
 * handler does nothing until that has happened. Combo, slider and item events copy widget values
 * into the shared parameters and broadcast a change, while the button broadcasts a separate event.
 * work reads the parameters, clamps and scales the size, calls EnsembleHelper.addPick and keeps
 * the ensemble for output; output, outputValid and outputName expose it at index 0 only.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

	/**
	 * Assigned at the start of work and handed out by output; while it is still null, outputValid
	 * reports index 0 as invalid.
	 */
	protected Ensemble ensemble = null;
	protected float[] pickValues = null;

	// Editor Widget
	protected JTabbedPane tabbedPane;

	// Pick Tab
	protected SliderWidget sizeSlider;
	protected JTextField labelField;
	protected JComboBox<String> primaryCombo;
	protected JComboBox<String> secondaryCombo;
	protected JButton actionButton;

	protected JCheckBox checkBox;
	protected JTextField minValueField;
	protected JTextField maxValueField;

	/**
	 * Refreshed from the parameters on every applyParameters call, after the widget values have
	 * been stored.
	 */
	public boolean optionFlag = false;
	public double lowerBound = 0.0;
	public double upperBound = 0.0;

	/**
	 * STRINGS is filled by the static block before any instance field initializer runs, so this
	 * lookup always finds the table populated.
	 */
	protected String pickName = STRINGS[40];

	/**
	 * Holds the 49 entries built by the static block; every user-visible text and parameter key in
	 * this class is read from it by index.
	 */
	private static final String[] STRINGS;

	// decodes the string table from two length-prefixed segments
	static {
		String[] table = new String[49];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The first chunk length is the character code of the double quote, 34; each later length
		// is read from the data itself.
		int chunkLength = '"';
		int key = 97;
		boolean lastSegment = false;
		int position = -1;
		while (true) {
			position++;
			// Each entry is the chunkLength characters that follow the length character at
			// position.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles through seven values by character index within the entry, and
				// each character is XORed with key XOR mask, so the result depends on both the
				// segment key and the character's place.
				switch (i % 7) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 121;
					break;
				case 3:
					mask = 80;
					break;
				case 4:
					mask = 95;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 78;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			// Moves position onto the next length character; the increment at the top of the loop
			// then steps past it to the entry's first character.
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// When the first segment runs out, the second one is decoded with key 108 and a first
			// length of 8; lastSegment stops the loop once that segment is consumed too.
			if (lastSegment) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\b';
			key = 108;
			lastSegment = true;
			position = -1;
		}
		STRINGS = table;
	}

	/**
	 * Sets the inherited metadata; any failure is recorded rather than thrown, so construction
	 * always completes.
	 */
	public PickerWorker() {
		try {

			editorEnabled = true;
			title = STRINGS[9];
			category = STRINGS[14];
			description = STRINGS[44];
			visible = true;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return STRINGS[0];
	}

	/**
	 * Editor Widget handler methods
	 * 
	 * @param source
	 *            of event
	 */

	public void handleParameterWidgetChanged(Object source) {
		// Slider changes are stored and broadcast in the same way as combo and checkbox changes.
		try {
			applyParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * capture parameters from widget, and stores them into parameter
	 */

	@Override
	public void getParametersFromWidget() {
		try {
			if (tabbedPane == null)
				return;

			// notify is false here, so a host pulling values does not trigger another broadcast.
			applyParameters(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		final boolean editorMode = environment.isEditorMode();

		try {
			// The pane is built once and reused, so its widgets show parameter values only as they
			// were when it was first built.
			if (tabbedPane == null) {

				RefractionContext refractionContext = RefractionContext.getInstance();
				boolean firstPickMode = refractionContext.isActive();

				tabbedPane = new JTabbedPane();

				LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(STRINGS[10], layout);

				String message = STRINGS[41];
				JLabel messageLabel = new JLabel(message);
				messageLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(messageLabel, 0);

				double startingSize = parameters.double_get(STRINGS[38], 20.0);

				sizeSlider = new SliderWidget(this, null, STRINGS[24], 0, startingSize, 0.1, 100.0);
				sizeSlider.setRangeLocked(true); // can change value but not scaling
				Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
				layout.addComponent(sizeSlider, 0);

				primaryCombo = new JComboBox<String>();
				secondaryCombo = new JComboBox<String>();

				primaryCombo.addItem(STRINGS[23]);
				primaryCombo.addItem(STRINGS[43]);
				primaryCombo.addItem(STRINGS[1]);
				primaryCombo.addItem(STRINGS[30]);
				primaryCombo.addItem(STRINGS[37]);
				primaryCombo.addItem(STRINGS[13]);

				secondaryCombo.addItem(STRINGS[23]);
				secondaryCombo.addItem(STRINGS[43]);
				secondaryCombo.addItem(STRINGS[26]);
				secondaryCombo.addItem(STRINGS[45]);
				secondaryCombo.addItem(STRINGS[48]);
				secondaryCombo.addItem(STRINGS[31]);

				String buildOff = parameters.string_get(STRINGS[16], STRINGS[26]);
				String buildDefault = parameters.string_get(STRINGS[7], STRINGS[23]);

				// For a non-editable JComboBox, a stored value that is not among the items leaves
				// the first item selected.
				primaryCombo.setSelectedItem(buildOff);
				secondaryCombo.setSelectedItem(buildDefault);

				// Listeners are attached only after the initial selection, so filling the widgets
				// does not call applyParameters or broadcast.
				primaryCombo.addActionListener(this);
				secondaryCombo.addActionListener(this);

				LinearLayoutWidget level1 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[5], 0);

				LinearLayoutWidget level2 = null;

				level2 = level1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

				level2.addComponent(new JLabel(STRINGS[28]), 0);
				level2.addComponent(primaryCombo, 10);

				level2 = level1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

				level2.addComponent(new JLabel(STRINGS[4]), 0);
				level2.addComponent(secondaryCombo, 10);

				String buttonLabel = "";

				// STRINGS[11] is used only when the refraction context is active and the
				// environment is not in editor mode; every other case gets STRINGS[33].
				if (firstPickMode) {
					buttonLabel = STRINGS[11];
					if (editorMode)
						buttonLabel = STRINGS[33];
				} else
					buttonLabel = STRINGS[33];

				// The button reaches actionPerformed, which broadcasts STRINGS[32] instead of
				// storing parameters.
				actionButton = layout.createButton(buttonLabel, this, 0);

				layout = LinearLayoutWidget.vert(3, null);
				tabbedPane.addTab(STRINGS[21], layout);

				GridLayoutWidget gridLayout = layout.createGridLayoutWidget(0, STRINGS[34], 0);

				int row = 0;
				checkBox = new JCheckBox(STRINGS[2]);
				checkBox.setSelected(parameters.bool_get(STRINGS[36], false));
				// row++ places the checkbox, minimum and maximum in rows 0, 1 and 2.
				gridLayout.addComponent(checkBox, row++, 1, 1.0, 10.0);

				minValueField = new JTextField(parameters.string_get(STRINGS[3], ""));
				maxValueField = new JTextField(parameters.string_get(STRINGS[17], STRINGS[42]));

				gridLayout.addSimple(row++, new JLabel(STRINGS[15]), minValueField);
				gridLayout.addSimple(row++, new JLabel(STRINGS[46]), maxValueField);

				layout.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
			}

			return tabbedPane;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// Rethrown after logging, so the caller still sees that no editor could be built.
			throw e;
		}
	}

	/**
	 * Stores a true flag in the parameters.
	 */

	public void resetFlag() {

		try {
			parameters.bool_put(STRINGS[27], true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Copies the widget values into the parameters and optionally notifies listeners.
	 */

	protected void applyParameters(boolean notify) {
		try {
			if (tabbedPane == null)
				return;

			// Reads the widgets directly, which is why the method returns early while tabbedPane
			// is null.
			parameters.double_put(STRINGS[25], sizeSlider.getDoubleValue());
			parameters.string_put(STRINGS[19], primaryCombo.getSelectedItem().toString());
			parameters.string_put(STRINGS[7], secondaryCombo.getSelectedItem().toString());

			parameters.bool_put(STRINGS[6], checkBox.isSelected());

			parameters.double_put(STRINGS[8], Tools_Widget.extractDouble(minValueField, 0.0, 0.0, 1.0e6));
			parameters.double_put(STRINGS[20], Tools_Widget.extractDouble(maxValueField, 0.0, 0.0, 1.0e6));
			optionFlag = parameters.bool_get(STRINGS[36], false);
			lowerBound = parameters.double_get(STRINGS[3], 0.0);
			upperBound = parameters.double_get(STRINGS[17], 1.0e6);

			// notify is true for UI events and false when called from getParametersFromWidget.
			if (notify)
				broadcast(this, STRINGS[22]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() {
		try {
			return parameters.string_get(STRINGS[18], STRINGS[35]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// Returns an empty name instead of throwing when the parameter lookup fails.
			return "";
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			applyParameters(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The combos and the button share this listener, so the source decides between a pick
			// broadcast and a parameter update.
			if (actionButton == event.getSource()) {
				broadcast(this, STRINGS[32]);
			} else {
				applyParameters(true);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void work(Ensemble input) throws Exception {
		try {

			RefractionContext refractionContext = RefractionContext.getInstance();
			boolean firstPickMode = refractionContext.isActive();

			ensemble = input;

			// The size is clamped to 0.1 to 100, so a stored 250 becomes 100 and a stored 0
			// becomes 0.1.
			double size = parameters.double_get(STRINGS[38], 20.0);
			size = Math.max(size, 0.1);
			size = Math.min(size, 100.0);

			String buttonPrimary = parameters.string_get(STRINGS[16], STRINGS[47]);
			String buttonSecondary = parameters.string_get(STRINGS[7], STRINGS[23]);

			parameters.bool_get(STRINGS[39], false);

			// Turns the percentage into a fraction: the default 20 becomes about 0.2 before being
			// passed as a float.
			size = 0.01f * size;

			try {
				EnsembleHelper.addPick(input, buttonPrimary, buttonSecondary, (float) size);
				// The secondary selection names the pick that is created, registered as required,
				// and reported through createdPickName.
				input.pickPlotData().addRequiredPick(buttonSecondary);

				// A red filled-oval marker of size 9 is added only when the refraction context is
				// inactive.
				if (!firstPickMode) {
					input.pickPlotData().add(buttonSecondary, Color.red, 9, Java2D_PointSymbol.FilledOval);
				}

			} catch (Exception e) {
				// passThrough returns the same exception, so the outer catch logs it, sets success
				// to false and copies its message.
				throw passThrough(e);
			}

			// Reached only after addPick and the plot registration have both succeeded.
			pickCreated = true;
			createdPickName = buttonSecondary;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Index 0 is valid only after work has stored an ensemble; every other index is invalid.
	 */
	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;
			return ensemble != null;
		} catch (Exception e) {

			// Both throws rethrow the original exception unchanged.
			try {
				throw passThrough(e);
			} catch (Exception x) {

				throw passThrough(x);

			}

		}

	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0) {
				return STRINGS[12];
			}
		} catch (Exception e) {

			throw passThrough(e);
		}
		// Every index other than 0 gets this fallback name.
		return STRINGS[29];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			// Returns the ensemble that was passed into work, not a copy made here.
			if (index == 0)
				return ensemble;
			return null;
		} catch (Exception e) {
			throw passThrough(e);
		}
	}

	/**
	 * Empty, so existing widgets are not refreshed when the parameters change elsewhere.
	 */
	public void reloadEditorWidgetFromParams() {
	}

	/**
	 * Returns its argument unchanged, so each throw passThrough(e) rethrows e itself.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

}
