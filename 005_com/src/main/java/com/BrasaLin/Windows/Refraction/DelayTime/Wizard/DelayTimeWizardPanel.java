/*
 * Builds a wizard page for choosing how a DelayCalculator gets its delay values. The page shows a
 * preview of settings.dataTable, a combo of DelayCalculator.Method descriptions, and a CardLayout
 * panel holding one input card per method. itemStateChanged switches cards using the selected
 * description as the card key. actionPerformed refreshes the database list or toggles the
 * velocity/delay override fields. applyValues copies every field into the shared settings object,
 * while updateVisibility and rebuildPages rebuild the preview from settings.dataTable.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Creates a source selection widget
 */
public class DelayTimeWizardPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {
	/**
	 * Source settings to build
	 */
	protected DelayCalculator settings;

	/**
	 * Items are added in DelayCalculator.Method.values() order, so the selected index maps
	 * straight back to a Method in applyValues.
	 */
	protected JComboBox<String> unitCombo;
	/**
	 * Cards are keyed by Method.Description, the same text shown in unitCombo, so the selected
	 * item string doubles as the card name.
	 */
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();

	protected GridLayoutWidget databasePanel;
	protected JComboBox<String> databaseCombo = new JComboBox<String>();
	protected JButton refreshButton = new JButton(strings[13]);

	protected GridLayoutWidget surfacePanel;
	protected JTextField surfaceField = new JTextField(strings[5]);
	protected JTextField depthField = new JTextField(strings[7]);

	protected GridLayoutWidget refractorPanel;
	protected JComboBox<String> layerCombo = new JComboBox<String>();
	protected JCheckBox overrideCheckBox = new JCheckBox(strings[10]);
	protected JTextField velocityField = new JTextField(strings[9]);
	protected JTextField delayField = new JTextField(strings[9]);
	/**
	 * True while the override fields hold user-entered values, so they can be saved into settings
	 * before the fields are reset.
	 */
	protected boolean overrideActive = false;

	protected LinearLayoutWidget fixedDepthPanel;
	protected JTextField fixedDepthField = new JTextField(strings[0]);

	protected LinearLayoutWidget fixedElevationPanel;
	protected JTextField fixedElevationField = new JTextField(strings[3]);

	protected JTable previewTable = new JTable();

	/**
	 * Creates a source selection widget
	 */
	public DelayTimeWizardPanel(DelayCalculator delayTime) {
		super(Direction.Vertical, 3, null);

		try {
			// Store settings
			settings = delayTime;

			// Add preview table
			addComponent(new JLabel(strings[18]), 0);
			previewTable.setShowGrid(true);
			previewTable.setGridColor(Color.LIGHT_GRAY);
			// Built once from the current settings; updateVisibility and rebuildPages replace the
			// model when settings.dataTable changes.
			previewTable.setModel(new DataTableModel(settings.dataTable));
			addComponent(new JScrollPane(previewTable), 11);

			// Create card panel
			cardPanel.setLayout(cardLayout);

			// Create database panel
			int row = 0;
			databasePanel = new GridLayoutWidget(0, null);
			databasePanel.addSimple(row++, new JLabel(strings[2]), databaseCombo);
			refreshButton.addActionListener(this);
			databasePanel.addComponent(refreshButton, row++, 1);
			databasePanel.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

			// Create surface panel
			row = 0;
			surfacePanel = new GridLayoutWidget(0, null);
			surfacePanel.addSimple(row++, new JLabel(strings[17]), surfaceField);
			surfacePanel.addSimple(row++, new JLabel(strings[12]), depthField);
			surfacePanel.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

			// Create refractor surface panel
			row = 0;
			refractorPanel = new GridLayoutWidget(0, null);
			refractorPanel.addSimple(row++, new JLabel(" "), overrideCheckBox);
			refractorPanel.addSimple(row++, new JLabel(strings[14]), velocityField);
			refractorPanel.addSimple(row++, new JLabel(strings[11]), delayField);
			refractorPanel.addComponent(new JLabel(""), row, 0, 5.0, 5.0);
			// The checkbox starts cleared, so both override fields start disabled, matching
			// overrideActive being false.
			overrideCheckBox.setSelected(false);
			// Registered as an ActionListener, so override toggles are handled in actionPerformed
			// rather than itemStateChanged.
			overrideCheckBox.addActionListener(this);
			velocityField.setEnabled(overrideCheckBox.isSelected());
			delayField.setEnabled(overrideCheckBox.isSelected());

			// Create fixed depth panel
			fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			// Replaces the field built by the initializer with the one placed inside
			// fixedDepthPanel; applyValues reads this one.
			fixedDepthField = fixedDepthPanel.createSubTextField(strings[1], strings[4], null);
			fixedDepthPanel.addStretch(10);

			// Create fixed elevation panel
			fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			fixedElevationField = fixedElevationPanel.createSubTextField(strings[16], "", null);
			fixedElevationPanel.addStretch(10);

			// Populate databases
			RefractionContext context = RefractionContext.getInstance();
			ArrayList<String> databases = context.listTables(context.getDatabasePath(), true);
			for (String database : databases) {
				databaseCombo.addItem(database);
			}

			// Create method combo
			createGapLabel(10);
			// This panel is passed as the listener, so selection changes reach itemStateChanged.
			unitCombo = createSubComboBox(strings[15], this);

			// Populate methods
			for (DelayCalculator.Method method : DelayCalculator.Method.values()) {
				unitCombo.addItem(method.Description);
			}
			unitCombo.setSelectedIndex(0);
			
			// Add widgets to map
			cardPanel.add(fixedElevationPanel, DelayCalculator.Method.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel, DelayCalculator.Method.FixedDepth.Description);
			cardPanel.add(refractorPanel, DelayCalculator.Method.RefractorSurface.Description);
			cardPanel.add(surfacePanel, DelayCalculator.Method.Surface.Description);
			cardPanel.add(databasePanel, DelayCalculator.Method.DatabaseColumn.Description);
			addComponent(cardPanel, 10);
			// The combo already selected its first item while the card panel was still empty, so
			// the matching card has to be shown explicitly here.
			cardLayout.show(cardPanel, (String) unitCombo.getSelectedItem());
		}
		catch (Exception error) {
			// A failure is logged and construction stops at that step, leaving later widgets
			// unbuilt.
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Repopulate database list
			if (event.getSource() == refreshButton) {
				// The list is cleared before refilling so repeated refreshes do not duplicate
				// entries.
				databaseCombo.removeAllItems();
				RefractionContext context = RefractionContext.getInstance();
				ArrayList<String> databases = context.listTables(context.getDatabasePath(), true);
				for (String database : databases) {
					databaseCombo.addItem(database);
				}
				return;
			}

			// Show hide override fields
			if (event.getSource() == overrideCheckBox) {
				// Save last override
				if (overrideActive) {
					// Values typed while the override was on are saved before the fields are
					// reset, using the same velocity bounds as applyValues.
					settings.velocity = Tools_Widget.extractDouble(velocityField, 100, 1, 999999);
					settings.delay = Tools_Widget.extractDouble(delayField, 0, -9999, 999999);
				}
				// Toggle override
				if (!overrideCheckBox.isSelected()) {
					// For example, check the box, type 250 and uncheck it. 250 is stored in
					// settings.velocity and the field is reset. Checking the box again shows
					// "250.0" via Double.toString.
					velocityField.setText(strings[6]);
					delayField.setText(strings[9]);
					overrideActive = false;
				}
				else {
					velocityField.setText(Double.toString(settings.velocity));
					delayField.setText(Double.toString(settings.delay));
					overrideActive = true;
				}
				// The fields are editable only while the override is checked.
				velocityField.setEnabled(overrideCheckBox.isSelected());
				delayField.setEnabled(overrideCheckBox.isSelected());
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Refreshes the page from the current settings
	 */
	@Override
	public void updateVisibility() {
		try {
			// Update preview table
			previewTable.setModel(new DataTableModel(settings.dataTable));

			// Update layer combo
			layerCombo.removeAllItems();
			// Entries are 1-based. With stageCount 3 the combo gets three entries formatted with
			// 1, 2 and 3, and with stageCount 0 it stays empty.
			for (int index = 1; index <= settings.stageCount; index++)
				layerCombo.addItem(String.format(strings[8], index));
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Called when the combo has changed
	 * 
	 * @param event Event arguments
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			// Deselect and select events both land here. Each call reads the current selection, so
			// the extra call is harmless.
			cardLayout.show(cardPanel, (String) unitCombo.getSelectedItem());
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Returns null since no pages are added
	 * 
	 * @return Listener that notifies of sub button clicks, null in this case
	 */
	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	/**
	 * Returns true
	 * 
	 * @return always true since this class has nothing to check
	 */
	@Override
	public boolean isPageValid() {
		return true;
	}

	/**
	 * Applies final field values to settings
	 */
	@Override
	public void applyValues() {
		try {
			// Extract setting
			int unitIndex = unitCombo.getSelectedIndex();

			// Save settings
			settings.databaseName = databaseCombo.getSelectedItem().toString();
			// Valid only because unitCombo was filled in values() order.
			settings.sourceType = DelayCalculator.Method.values()[unitIndex];
			settings.fixedDepth = Tools_Widget.extractDouble(fixedDepthField, 200, -999999, 999999);
			settings.fixedElevation = Tools_Widget.extractDouble(fixedElevationField, 0, -999999, 999999);
			// Converts the 0-based combo index to a 1-based layer. Index 0 gives layer 1, and an
			// empty combo (index -1) gives 0.
			settings.layer = 1 + layerCombo.getSelectedIndex();
			settings.overrideEnabled = overrideCheckBox.isSelected();
			// Velocity and delay are read from the fields whether or not the override is checked.
			// overrideEnabled records which case applies.
			settings.velocity = Tools_Widget.extractDouble(velocityField, 100, 1, 999999);
			settings.delay = Tools_Widget.extractDouble(delayField, 0, 0, 999999);
			settings.surfaceVelocity = Tools_Widget.extractDouble(surfaceField, 100, 1, 999999);
			settings.depth = Tools_Widget.extractDouble(depthField, 0, 0, 999999);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Rebuilds the preview table from the settings
	 */
	@Override
	public void rebuildPages() {
		try {
			// Only the preview is rebuilt. Field values are left as the user set them.
			previewTable.setModel(new DataTableModel(settings.dataTable));
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/** String constants */
	private static final String[] strings;
	
	/** Loads string constants */
	static {
		// The table is filled by slicing chunks from a packed string. The first chunk length is
		// preset, and each later length is the character that follows the previous chunk. Each
		// character is XORed with key ^ mix, where mix is chosen by offset % 7. A second packed
		// block with its own key and first length is then processed the same way.
		String[] result = new String[19];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 3;
		int position = -1;
		int key = 11;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
			for (int offset = 0; offset < chunk.length; offset++) {
				int mix;
				switch (offset % 7) {
				case 0:
					mix = 55;
					break;
				case 1:
					mix = 119;
					break;
				case 2:
					mix = 17;
					break;
				case 3:
					mix = 1;
					break;
				case 4:
					mix = 53;
					break;
				case 5:
					mix = 48;
					break;
				default:
					mix = 50;
					break;
				}
				chunk[offset] = (char) (chunk[offset] ^ (key ^ mix));
			}
			result[index++] = new String(chunk).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// Continue with the second packed block
			packed = "";
			packedLength = packed.length();
			chunkLength = 13;
			position = -1;
			key = 55;
			lastPart = true;
		}
		strings = result;
	}

}
