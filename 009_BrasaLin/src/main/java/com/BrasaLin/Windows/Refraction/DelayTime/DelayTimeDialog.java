package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayModeOptions;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Modal dialog for refraction delay time settings.
 */
public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected RefractionProject refraction;
	protected DelayTimeModel delayTimeModel;
	protected DelayTimeConfig delayTimeConfig;

	// First tab controls
	protected JTextField spacingField = new JTextField(labelTexts[20]);
	protected JTextField thresholdField = new JTextField(labelTexts[28]);
	protected int sensorCount = 6;
	protected ArrayList<JCheckBox> sensorEnabledBoxes = new ArrayList<JCheckBox>();
	protected ArrayList<JTextField> sensorTimeFields = new ArrayList<JTextField>();
	protected ArrayList<JTextField> sensorSecondaryFields = new ArrayList<JTextField>();

	// Second tab controls
	protected JCheckBox gainBox = new JCheckBox(labelTexts[44]);
	protected JTextField offsetField = new JTextField(labelTexts[37]);
	protected JTextField velocityField = new JTextField(labelTexts[38]);

	protected JTextField multiplierField = new JTextField(labelTexts[40]);
	protected JCheckBox useUpholeBox = new JCheckBox(labelTexts[16]);
	protected JCheckBox bestFitBox = new JCheckBox(labelTexts[46]);
	protected JCheckBox firstBreakBox = new JCheckBox(labelTexts[17]);
	protected JTextField iterationField = new JTextField("");
	protected JCheckBox secondaryBox = new JCheckBox(labelTexts[11]);
	protected JTextField smoothingField = new JTextField(labelTexts[26]);

	protected ModeSelectorWidget methodSelector;
	protected ModeSelectorWidget modeSelector;

	// Residual
	protected JRadioButton manualRadio = new JRadioButton(labelTexts[33]);
	protected JRadioButton autoRadio = new JRadioButton(labelTexts[10]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField manualValueField = new JTextField(labelTexts[31]);

	// Corrections
	protected JCheckBox applyStaticBox = new JCheckBox(labelTexts[39]);
	protected JCheckBox applyResidualBox = new JCheckBox(labelTexts[41]);
	protected JCheckBox applyElevationBox = new JCheckBox(labelTexts[4]);

	// Buttons
	protected JButton okButton = new JButton(labelTexts[35]);
	protected JButton cancelButton = new JButton(labelTexts[5]);

	public boolean accepted = false;

	public void handleGenericObjectListener(Object sender, Object param) {}

	/**
	 * Get use uphole status
	 */
	public boolean isUseUphole() {
		return useUpholeBox.isSelected();
	}

	/**
	 * Get uphole multiplier
	 */
	public double getMultiplier() {
		return Tools_Widget.extractDouble(multiplierField, 2.0, 1.0, 100.0);
	}

	/**
	 * Get sensor enabled status
	 */
	public boolean isSensorEnabled(int sensor) {
		int idx = Math.max(0, sensor - 1);
		idx = Math.min(sensorCount - 1, idx);
		return sensorEnabledBoxes.get(idx).isSelected();
	}

	/**
	 * Get sensor delay time
	 */
	public double getSensorDelay(int sensor) {
		int idx = Math.max(0, sensor - 1);
		idx = Math.min(sensorCount - 1, idx);
		return Tools_Widget.extractDouble(sensorTimeFields.get(idx), 1000.0, 10.0, 30000.0);
	}

	/**
	 * Get sensor secondary delay time
	 */
	public double getSensorSecondaryDelay(int sensor) {
		int idx = Math.max(0, sensor - 1);
		idx = Math.min(sensorCount - 1, idx);
		return Tools_Widget.extractDouble(sensorSecondaryFields.get(idx), 1000.0, 10.0, 30000.0);
	}

	/**
	 * Get sensor enabled map
	 */
	public Hashtable<Integer, Boolean> getSensorEnabledMap() {
		Hashtable<Integer, Boolean> map = new Hashtable<Integer, Boolean>();
		for (int sensor = 0; sensor < sensorCount; sensor++) {
			map.put(sensor + 1, sensorEnabledBoxes.get(sensor).isSelected());
		}
		return map;
	}

	/**
	 * Get sensor delay time map
	 */
	public Hashtable<Integer, Double> getSensorDelays() {
		Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
		for (int sensor = 0; sensor < sensorCount; sensor++) {
			map.put(sensor + 1, getSensorDelay(sensor + 1));
		}
		return map;
	}

	/**
	 * Get sensor secondary delay time map
	 */
	public Hashtable<Integer, Double> getSensorSecondaryDelays() {
		Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
		for (int sensor = 0; sensor < sensorCount; sensor++) {
			map.put(sensor + 1, getSensorSecondaryDelay(sensor + 1));
		}
		return map;
	}

	/**
	 * Get best fit status
	 */
	public boolean isBestFit() {
		return bestFitBox.isSelected();
	}

	/**
	 * Get apply static correction status
	 */
	public boolean isApplyStatic() {
		return applyStaticBox.isSelected();
	}

	/**
	 * Get apply elevation correction status
	 */
	public boolean isApplyElevation() {
		return applyElevationBox.isSelected();
	}

	/**
	 * Get apply residual status
	 */
	public boolean isApplyResidual() {
		return applyResidualBox.isSelected();
	}

	/**
	 * Get whether manual is selected for residual
	 */
	public boolean isManualSelected() {
		return manualRadio.isSelected();
	}

	/**
	 * Get manual residual value
	 */
	public double getManualValue() {
		return Tools_Widget.extractDouble(manualValueField, 20.0, 1.0, 1000.0);
	}

	/**
	 * Get secondary status
	 */
	public boolean isSecondary() {
		return secondaryBox.isSelected();
	}

	/**
	 * Get smoothing value
	 */
	public double getSmoothing() {
		return Tools_Widget.extractDouble(smoothingField, 30.0, 5.0, 1000.0);
	}

	/**
	 * Get first break status
	 */
	public boolean isFirstBreak() {
		return firstBreakBox.isSelected();
	}

	/**
	 * Get spacing value
	 */
	public double getSpacing() {
		return Tools_Widget.extractDouble(spacingField, 1000.0, 1.0, 20000.0);
	}

	/**
	 * Get threshold value
	 */
	public double getThreshold() {
		return Tools_Widget.extractDouble(thresholdField, 30.0, 1.0, 100.0);
	}

	/**
	 * Get velocity value
	 */
	public double getVelocity() {
		return Tools_Widget.extractDouble(velocityField, 1000.0, 100.0, 8000.0);
	}

	/**
	 * Get offset value
	 */
	public double getOffset() {
		return Tools_Widget.extractDouble(offsetField, 0.0, 0.0, 500.0);
	}

	/**
	 * Get whether gain is enabled
	 */
	public boolean isGainEnabled() {
		return gainBox.isSelected();
	}

	/**
	 * Get delay time mode
	 */
	public DelayModeOptions.DelayMode getDelayTimeMode() {
		if (methodSelector.getSelectedIndex() == 1)
			return DelayModeOptions.DelayMode.JustUseUpholeTime;
		else if (methodSelector.getSelectedIndex() == 2)
			return DelayModeOptions.DelayMode.None;
		else
			return DelayModeOptions.DelayMode.SoftwareDeterminesBest;
	}

	/**
	 * Get auto mode status
	 */
	public boolean isAutoMode() {
		try {
			if (modeSelector.getSelectedIndex() == 1)
				return true;
			else
				return false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	public DelayTimeDialog(boolean first, boolean second, boolean third) {
		super();

		try {
			JTabbedPane tabbedPane = new JTabbedPane();
			refraction = RefractionProject.getInstance();
			delayTimeModel = refraction.getDelayTimeModel();
			delayTimeConfig = delayTimeModel.getConfig();

			getContentPane().setLayout(new BorderLayout());

			// ===== FIRST TAB =====
			LinearLayoutWidget gabTab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget gabGrid = gabTab.createGridLayoutWidget(0, labelTexts[19], 0);
			int gridY = 0;
			gabGrid.addSimple(gridY++, new JLabel(labelTexts[6]), spacingField);
			gabGrid.addSimple(gridY++, new JLabel(labelTexts[47]), thresholdField);
			gabGrid.addSimple(gridY++, new JLabel(""), useUpholeBox);
			gabGrid.addSimple(gridY++, new JLabel(labelTexts[45]), multiplierField);

			// Sensor panel: one row per sensor with checkbox, delay, secondary
			GridLayoutWidget sensorGrid = gabTab.createGridLayoutWidget(0, labelTexts[24], 0);
			sensorGrid.createLabel(labelTexts[34], 0, 1);
			sensorGrid.createLabel(labelTexts[21], 0, 2);
			gridY = 1;

			for (int sensor = 0; sensor < sensorCount; sensor++) {
				
				String sensorLabel = labelTexts[18] + (sensor + 1);
				JCheckBox sensorBox = new JCheckBox(sensorLabel);
				JTextField sensorTimeField = new JTextField(labelTexts[38]);
				JTextField sensorSecondaryField = new JTextField(labelTexts[22]);

				sensorEnabledBoxes.add(sensorBox);
				sensorTimeFields.add(sensorTimeField);
				sensorSecondaryFields.add(sensorSecondaryField);

				sensorGrid.addComponent(sensorBox, gridY, 0);
				sensorGrid.addComponent(sensorTimeField, gridY, 1);
				sensorGrid.addComponent(sensorSecondaryField, gridY, 2);

				gridY++;
			}

			// Best fit section
			gabGrid = gabTab.createGridLayoutWidget(0, labelTexts[23], 0);
			gridY = 0;
			gabGrid.addComponent(bestFitBox, gridY++, 0);
			bestFitBox.setSelected(true);

			gabTab.addStretch(10);
			tabbedPane.addTab(labelTexts[48], gabTab);

			// ===== SECOND TAB =====
			LinearLayoutWidget refDataTab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			// Corrections
			LinearLayoutWidget elevationVert = refDataTab.createVertical(0, labelTexts[7], 0);
			elevationVert.addComponent(applyStaticBox, 0);
			elevationVert.addComponent(applyResidualBox, 0);
			elevationVert.addComponent(applyElevationBox, 0);
			applyStaticBox.setSelected(true);
			applyResidualBox.setSelected(true);
			applyElevationBox.setSelected(true);

			GridLayoutWidget upholeGrid = refDataTab.createGridLayoutWidget(0, labelTexts[36], 0);
			upholeGrid.addSimple(0, new JLabel(""), gainBox);
			upholeGrid.addSimple(1, new JLabel(labelTexts[49]), offsetField);
			upholeGrid.addSimple(2, new JLabel(labelTexts[29]), velocityField);

			refDataTab.addComponent(firstBreakBox, 0);
			firstBreakBox.setSelected(true);

			// Method selector (one option per delay mode)
			methodSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, labelTexts[25],
					DelayModeOptions.DelayMode.values()[0].Description,
					DelayModeOptions.DelayMode.values()[1].Description,
					DelayModeOptions.DelayMode.values()[2].Description);
			refDataTab.addComponent(methodSelector, 0);

			// Mode selector (two options)
			modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, labelTexts[27], labelTexts[9], labelTexts[12]);
			refDataTab.addComponent(modeSelector, 0);

			// Iteration section
			JLabel methodLabel = new JLabel(labelTexts[3]);
			LinearLayoutWidget upholeVert = refDataTab.createVertical(0, labelTexts[14], 0);
			upholeVert.addComponent(methodLabel, 0);
			upholeVert.addHorzPair(new JLabel(labelTexts[8]), 0, iterationField, 8);

			// Secondary & Smoothing
			JLabel secondaryLabel = new JLabel(labelTexts[43]);
			LinearLayoutWidget secSmoothVert = refDataTab.createVertical(0, labelTexts[2], 0);
			secSmoothVert.addComponent(secondaryBox, 0);
			secSmoothVert.addComponent(secondaryLabel, 0);
			secSmoothVert.addHorzPair(new JLabel(labelTexts[30]), 0, smoothingField, 8);

			// Residual method section
			LinearLayoutWidget residualVert = refDataTab.createVertical(0, labelTexts[15], 0);
			residualVert.addComponent(autoRadio, 0);
			residualVert.addComponent(manualRadio, 0);
			residualVert.addHorzPair(new JLabel(labelTexts[1]), 0, manualValueField, 5);

			// Setup radio button group
			radioGroup.add(manualRadio);
			radioGroup.add(autoRadio);
			autoRadio.setSelected(true);
			autoRadio.addActionListener(this);
			manualRadio.addActionListener(this);
			manualValueField.setEnabled(manualRadio.isSelected());

			refDataTab.addStretch(10);
			tabbedPane.addTab(labelTexts[42], refDataTab);

			// ===== BUTTONS =====
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// Add components
			getContentPane().add(tabbedPane, labelTexts[13]);
			getContentPane().add(buttonPanel, labelTexts[0]);

			// Dialog settings
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setTitle(labelTexts[32]);
			setLocationRelativeTo(null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Show the dialog
	 */
	public void showDialog() {
		try {
			accepted = false;

			// Load current refraction settings
			DelayModeOptions.DelayMode delayMode = refraction.getDelayMode();
			int delayIndex = DelayModeOptions.toIndex(delayMode);
			methodSelector.setSelectedIndex(delayIndex);
			iterationField.setText(Integer.toString(refraction.getIterationCount()));

			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Handle action events
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// Update enabled state of manual field
			manualValueField.setEnabled(manualRadio.isSelected());

			if (event.getSource() == okButton) {
				// Save settings to refraction
				int delayIndex = methodSelector.getSelectedIndex();
				DelayModeOptions.DelayMode delayMode = DelayModeOptions.fromIndex(delayIndex);
				refraction.setDelayMode(delayMode);

				int iterations = Tools_Widget.extractInteger(iterationField, 4, 1, 11);
				refraction.setIterationCount(iterations);

				accepted = true;
				dispose();
			}
			else if (event.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// ==================== String Decryption ====================
	private static final String[] labelTexts;

	static {
		String[] decoded = new String[50];
		int count = 0;
		String enc = "";
		int encLength = "".length();
		char partLength = '\u0005';
		int offset = -1;
		int key = 16;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] chars = enc.substring(offset, offset + partLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 32;
						break;
					case 2:
						mask = 57;
						break;
					case 3:
						mask = 74;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 78;
						break;
					default:
						mask = 69;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < encLength) {
				// Each part is preceded by its length
				partLength = enc.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			enc = "";
			encLength = "".length();
			partLength = '$';
			offset = -1;
			key = 56;
			secondBlock = true;
		}
		labelTexts = decoded;
	}
}
