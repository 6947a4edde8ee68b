/*
 * Wizard page that edits a DelayTimeSettings object: it shows settings.data in a table, fills a
 * combo with the computation methods, and shows a card of method-specific input fields for the
 * selected method. The constructor builds every widget and passes the panel itself as listener to
 * the method combo and the override checkbox. itemStateChanged switches the visible card, and
 * actionPerformed enables or disables the override depth and elevation fields. refresh and load
 * rebuild the table model from settings.data, and refresh also refills the layer combo from
 * settings.layerCount. apply copies the chosen method and the parsed field values back into
 * settings.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayTimePanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isComplete() {
		// Always reports complete, so the wizard never waits on input from this page.
		return true;
	}

	@Override
	public void apply() {
		try {
			int index = methodCombo.getSelectedIndex();
			// The combo was filled in Method.values() order by the constructor, so its index maps
			// straight back to the enum constant. An empty selection (-1) throws here, and the
			// catch below then leaves every later setting unassigned.
			settings.method = DelayTimeSettings.Method.values()[index];

			// In every extractDouble call the first number lies inside the range of the next two,
			// for example 200.0 within -999999..999999 and 100.0 within 1.0..999999. This is
			// consistent with a fallback value and lower and upper limits.
			settings.velocity = Tools_Widget.extractDouble(velocityField, 200.0, -999999.0, 999999.0); 
			settings.fixedElevation = Tools_Widget.extractDouble(fixedElevationField, 0.0, -999999.0, 999999.0);
			// Layers are 1-based: refresh fills the combo with entries for 1..layerCount, so index
			// 0 stores layer 1. With an empty combo the index is -1, and layer becomes 0.
			settings.layer = 1 + layerCombo.getSelectedIndex();
			settings.override = overrideCheck.isSelected();
			settings.depth = Tools_Widget.extractDouble(depthField, 100.0, 1.0, 999999.0);
			settings.overrideElevation = Tools_Widget.extractDouble(overrideElevationField, 0.0, 0.0, 999999.0);
			settings.primaryValue = Tools_Widget.extractDouble(primaryField, 100.0, 1.0, 999999.0);
			settings.secondaryValue = Tools_Widget.extractDouble(secondaryField, 0.0, 0.0, 999999.0);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void load() {
		try {
			// Only the table model is rebuilt here; unlike refresh, load leaves the layer combo
			// untouched.
			this.table.setModel(new TableModelAdapter(this.settings.data));

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected DelayTimeSettings settings;

	protected JComboBox<String> methodCombo;

	// Panel and panel card managing section of the panel
	protected JPanel cardPanel;
	protected CardLayout cardLayout;

	// Panels
	protected GridLayoutWidget surfacePanel;

	protected JTextField primaryField;
	protected JTextField secondaryField;

	protected GridLayoutWidget overridePanel;
	protected JComboBox<String> layerCombo;
	protected JCheckBox overrideCheck;
	protected JTextField depthField;
	protected JTextField overrideElevationField;
	/**
	 * Records whether the override fields were enabled before the latest checkbox click.
	 * actionPerformed uses it to save their text into settings only when they held user values.
	 */
	protected boolean overrideEnabled;

	protected LinearLayoutWidget fixedDepthPanel;
	protected JTextField velocityField;

	protected LinearLayoutWidget fixedElevationPanel;
	protected JTextField fixedElevationField;

	protected JTable table;

	public DelayTimePanel(DelayTimeSettings settings) {
		super(Direction.Vertical, 3, null);

		cardPanel = new JPanel();
		cardLayout = new CardLayout();

		primaryField = new JTextField(DelayTimePanel.strings[10]);
		secondaryField = new JTextField(DelayTimePanel.strings[14]);

		layerCombo = new JComboBox<String>();
		overrideCheck = new JCheckBox(DelayTimePanel.strings[6]);
		depthField = new JTextField(DelayTimePanel.strings[11]);
		overrideElevationField = new JTextField(DelayTimePanel.strings[11]);
		overrideEnabled = false;

		// These two instances are replaced later in the constructor by the fields that
		// createSubTextField returns, so only the later ones are laid out and read by apply.
		velocityField = new JTextField(DelayTimePanel.strings[4]);
		fixedElevationField = new JTextField(DelayTimePanel.strings[2]);

		table = new JTable();

		//--------------------------------------------------
		// Title Panel Section
		//--------------------------------------------------
		try {
			this.settings = settings;

			this.addComponent(new JLabel(DelayTimePanel.strings[8]), 0);

			this.table.setShowGrid(true);
			this.table.setGridColor(Color.LIGHT_GRAY);
			this.table.setModel(new TableModelAdapter(settings.data));
			this.addComponent(new JScrollPane(this.table), 11);

			//--------------------------------------------------
			// Card Panel of Options Section
			//--------------------------------------------------
			this.cardPanel.setLayout(this.cardLayout);

			// Surface Panel
			{
				this.surfacePanel = new GridLayoutWidget(0, null);
				int i = 0;
				// addSimple takes a row index. The i++ puts each label and field pair on its own
				// row and leaves i at the first free row for the empty filler label.
				this.surfacePanel.addSimple(i++, new JLabel(DelayTimePanel.strings[17]), this.primaryField);
				this.surfacePanel.addSimple(i++, new JLabel(DelayTimePanel.strings[1]), this.secondaryField);

				this.surfacePanel.addComponent(new JLabel(""), i, 0, 5.0D, 5.0D);
			}

			// Override Panel
			{
				this.overridePanel = new GridLayoutWidget(0, null);

				this.fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
				this.fixedElevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

				// velocityField becomes the sub text field created inside fixedDepthPanel, so the
				// FixedDepth card is the one that edits velocity.
				this.velocityField = this.fixedDepthPanel.createSubTextField(DelayTimePanel.strings[13], DelayTimePanel.strings[5], null);
				this.fixedDepthPanel.addStretch(10);

				this.fixedElevationField = this.fixedElevationPanel.createSubTextField(DelayTimePanel.strings[0], "", null);
				this.fixedElevationPanel.addStretch(10);

				int row = 0;
				this.overridePanel.addSimple(row++, new JLabel(DelayTimePanel.strings[16]), this.layerCombo);
				this.overridePanel.addSimple(row++, new JLabel(" "), this.overrideCheck);
				this.overridePanel.addSimple(row++, new JLabel(DelayTimePanel.strings[12]), this.depthField);
				this.overridePanel.addSimple(row++, new JLabel(DelayTimePanel.strings[3]), this.overrideElevationField);

				this.overridePanel.addComponent(new JLabel(""), row, 0, 5.0D, 5.0D);

				this.overrideCheck.setSelected(false);
				this.overrideCheck.addActionListener(this);

				// Both override fields start disabled to match the checkbox, which was just
				// cleared; actionPerformed keeps them in step afterwards.
				this.depthField.setEnabled(this.overrideCheck.isSelected());
				this.overrideElevationField.setEnabled(this.overrideCheck.isSelected());
			}

			//--------------------------------------------------
			// Method Combo Section
			//--------------------------------------------------
			this.createGapLabel(10);

			// The panel passes itself to createSubComboBox; itemStateChanged reads this combo's
			// selection to choose the card.
			this.methodCombo = createSubComboBox(DelayTimePanel.strings[9], this);

			for (DelayTimeSettings.Method method : DelayTimeSettings.Method.values()) {
				this.methodCombo.addItem(method.Description);
			}
			this.methodCombo.setSelectedIndex(0);

			//--------------------------------------------------
			// Card Combo Section
			//--------------------------------------------------
			this.cardPanel.add(this.fixedElevationPanel, DelayTimeSettings.Method.FixedElevation.Description);
			// Each card is keyed by its Method's Description, the same text added to the combo, so
			// the selected item can be passed directly to cardLayout.show. CardLayout ignores a
			// name it does not know, so a Method without a card here leaves the previous card
			// showing.
			this.cardPanel.add(this.fixedDepthPanel, DelayTimeSettings.Method.FixedDepth.Description);
			this.cardPanel.add(this.overridePanel, DelayTimeSettings.Method.RefractorSurface.Description);
			this.cardPanel.add(this.surfacePanel, DelayTimeSettings.Method.Surface.Description);

			this.addComponent(this.cardPanel, 10);

			// Shows the card for the method selected at index 0, now that all four cards exist.
			this.cardLayout.show(this.cardPanel, (String) this.methodCombo.getSelectedItem());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.overrideCheck) {

				// Values are saved only if the fields were enabled, meaning the box was ticked
				// before this click; otherwise the fields hold placeholder text.
				if (this.overrideEnabled) {
					this.settings.depth = Tools_Widget.extractDouble(this.depthField, 100.0D, 1.0D, 999999.0D);
					this.settings.overrideElevation = Tools_Widget.extractDouble(this.overrideElevationField, 0.0D, -9999.0D, 999999.0D);
				}

				// Unticking resets both fields to placeholder text. Ticking puts back the last
				// saved settings values, formatted by Double.toString, so a stored depth of 100
				// appears as "100.0".
				if (!this.overrideCheck.isSelected()) {
					this.depthField.setText(DelayTimePanel.strings[15]);
					this.overrideElevationField.setText(DelayTimePanel.strings[11]);
					this.overrideEnabled = false;
				} else {
					this.depthField.setText(Double.toString(this.settings.depth));
					this.overrideElevationField.setText(Double.toString(this.settings.overrideElevation));
					this.overrideEnabled = true;
				}

				this.depthField.setEnabled(this.overrideCheck.isSelected());
				this.overrideElevationField.setEnabled(this.overrideCheck.isSelected());
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void refresh() {
		try {
			this.table.setModel(new TableModelAdapter(this.settings.data));

			this.layerCombo.removeAllItems();
			// With layerCount 3 the combo holds three formatted entries, and apply maps index 2 to
			// layer 3. A count of zero or less leaves the combo empty.
			for (int i = 1; i <= this.settings.layerCount; i++) {
				this.layerCombo.addItem(String.format(DelayTimePanel.strings[7], i));
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Every item event from the combo, including the deselection of the previous item,
			// shows the card for the current selection, so handling the same change twice has no
			// further effect.
			this.cardLayout.show(this.cardPanel, (String) this.methodCombo.getSelectedItem());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Indexed texts used as labels, initial field contents and a format pattern; the static
	 * initializer below fills the table once.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table from two chunked sources
	static {
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0016';
		int pos = -1;
		int key = 45;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 7;
						break;
					case 1:
						mask = 81;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 112;
						break;
					case 4:
						mask = 40;
						break;
					case 5:
						mask = 60;
						break;
					default:
						mask = 5;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\u0010';
			pos = -1;
			key = 71;
			lastPart = true;
		}
		strings = decoded;
	}

}
