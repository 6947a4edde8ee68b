package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel.LayerMode;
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

/**
 * Wizard page that chooses a layer mode and its settings: fixed elevation, fixed depth,
 * layer surface or surface.
 */
public class LayerModelPage extends LinearLayoutWidget implements
    ItemListener, ActionListener, WizardPage {
	protected DelayModel model;
	
	protected JComboBox<String> typeCombo;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();
	
	//Surface
	protected GridLayoutWidget surfaceGrid;
	protected JTextField surfaceThicknessField;
	protected JTextField surfaceVelocityField;
	
	//Layer surface
	protected GridLayoutWidget layerGrid;
	protected JComboBox<String> layerCountCombo;
	protected JCheckBox layerCheck;
	protected JTextField layerThicknessField;
	protected JTextField layerVelocityField;
	protected boolean layerEnabled;
	
	protected LinearLayoutWidget fixedDepthPanel;
	protected JTextField elevationField;
	
	protected LinearLayoutWidget fixedElevationPanel;
	protected JTextField depthField;

	protected JTable cellTable;
	
	public LayerModelPage(DelayModel delayModel) {
		super(Direction.Vertical, 3, null);
		surfaceThicknessField = new JTextField(STRINGS[4]);
		surfaceVelocityField = new JTextField(STRINGS[16]);
		layerCountCombo = new JComboBox<String>();
		layerCheck = new JCheckBox(STRINGS[8]);
		layerThicknessField = new JTextField(STRINGS[14]);
		layerVelocityField = new JTextField(STRINGS[11]);
		layerEnabled = false;
		elevationField = new JTextField(STRINGS[12]);
		depthField = new JTextField(STRINGS[9]);
		cellTable = new JTable();
		
		try {
			model = delayModel;

			addComponent(new JLabel(STRINGS[10]), 0);
			cellTable.setShowGrid(true);
			cellTable.setGridColor(Color.LIGHT_GRAY);
			cellTable.setModel(new TableModelAdapter(model.upperTableData));
			addComponent(new JScrollPane(cellTable), 11);
			
			// Add a card panel: no caption
			cardPanel.setLayout(cardLayout);
			
			//First card
			{
				surfaceGrid = new GridLayoutWidget(0, null);
				int slot2 = 0;
				surfaceGrid.addSimple(slot2++, 
						new JLabel(STRINGS[7]), surfaceThicknessField);
				surfaceGrid.addSimple(slot2++, 
						new JLabel(STRINGS[0]),surfaceVelocityField);
				surfaceGrid.addComponent(new JLabel(""), slot2, 0, 5.0, 5.0);
			}

			//Second card
			{
				layerGrid = new GridLayoutWidget(0, null);
				fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
				fixedElevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
				
				//Fixed depth card
				elevationField = fixedDepthPanel.createSubTextField(
						STRINGS[6], STRINGS[5], null);
				fixedDepthPanel.addStretch(10);
				
				//Fixed elevation card
				depthField = fixedElevationPanel.createSubTextField(
						STRINGS[3], "", null);
				fixedElevationPanel.addStretch(10);
					
				//Layer surface card
				int slot = 0;
				layerGrid.addSimple(slot++, 
						new JLabel(STRINGS[1]), layerCountCombo);
				layerGrid.addSimple(slot++, 
						new JLabel(" "), layerCheck);
				layerGrid.addSimple(slot++, 
						new JLabel(STRINGS[13]), layerThicknessField);
				layerGrid.addSimple(slot++, 
						new JLabel(STRINGS[2]), layerVelocityField);
				layerGrid.addComponent(new JLabel(""), slot, 0, 5.0, 5.0);

				layerCheck.setSelected(false);
				layerCheck.addActionListener(LayerModelPage.this);
				layerThicknessField.setEnabled(layerCheck.isSelected());
				layerVelocityField.setEnabled(layerCheck.isSelected());
				createGapLabel(10);
			}
					
			//Create a row for the combo box
			typeCombo = createSubComboBox(STRINGS[15], this);
			
			//Populate the layer modes into the combobox
			for (LayerMode mode :LayerMode.values()) {
				typeCombo.addItem(mode.Description);
			}

			typeCombo.setSelectedIndex(0);

			//Add the cards to the card panel
			cardPanel.add(fixedElevationPanel, LayerMode.FixedElevation.Description);
			cardPanel.add(fixedDepthPanel, LayerMode.FixedDepth.Description);
			cardPanel.add(layerGrid, LayerMode.LayerSurface.Description);
			cardPanel.add(surfaceGrid, LayerMode.Surface.Description);
			addComponent(cardPanel, 10);
			cardLayout.show(cardPanel, (String)typeCombo.getSelectedItem());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() != layerCheck)
				return;
			
			if (layerEnabled) {
				model.layerThickness = Tools_Widget.extractDouble(
					layerThicknessField, 100.0, 1.0, 999999.0);
				model.layerVelocity = Tools_Widget.extractDouble(
						layerVelocityField, 0.0, -9999.0, 999999.0);
			}
			
			if (layerCheck.isSelected()) {
				layerThicknessField.setText(Double.toString(model.layerThickness));
				layerVelocityField.setText(Double.toString(model.layerVelocity));
				layerEnabled = true;
			}
			else {
				layerThicknessField.setText(STRINGS[11]);
				layerVelocityField.setText(STRINGS[11]);
				layerEnabled = false;
			}
			
			layerThicknessField.setEnabled(layerCheck.isSelected());
			layerVelocityField.setEnabled(layerCheck.isSelected());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void refreshTable() {
		try {
			cellTable.setModel(new TableModelAdapter(model.upperTableData));
			layerCountCombo.removeAllItems();
			//Add the buffer labels, all but the last, to the layer pulldown
			EchosSampleOps sampleOps = model.getSampleOps();
			int count = sampleOps.getBufferCount();
			for (int x = 0; x < count - 1; ++x) {
				EchosSampleBuffer buffer = sampleOps.getBuffer(x);
				String lab = buffer.getLabel();
				layerCountCombo.addItem(lab);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			cardLayout.show(cardPanel, (String)typeCombo.getSelectedItem());
		}
		catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public void storeValues() {
		try {
			int item = typeCombo.getSelectedIndex();
			model.layerMode = LayerMode.values()[item];
			model.elevation = Tools_Widget.extractDouble(
					elevationField, 200.0, -999999.0, 999999.0);
			model.depth = Tools_Widget.extractDouble(
					depthField, 0.0, -999999.0, 999999.0);
			model.layerIndex = layerCountCombo.getSelectedIndex() + 1;
			model.useLayer = layerCheck.isSelected();
			model.layerThickness = Tools_Widget.extractDouble(
					layerThicknessField, 100.0, 1.0, 999999.0);
			model.layerVelocity = Tools_Widget.extractDouble(
					layerVelocityField, 0.0, 0.0, 999999.0);
			model.surfaceThickness = Tools_Widget.extractDouble(
					surfaceThicknessField, 100.0, 1.0, 999999.0);
			model.surfaceVelocity = Tools_Widget.extractDouble(
					surfaceVelocityField, 0.0, 0.0, 999999.0);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void reloadTables() {
		try {
			cellTable.setModel(new TableModelAdapter(model.upperTableData));
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] STRINGS;
	
	// Decodes the string table of this page
	static {
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int length = ""
				.length();
		char chunkLength = '\u000e';
		int position = -1;
		int key = 94;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 69;
					break;
				case 1:
					mask = 18;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 123;
					break;
				case 4:
					mask = 50;
					break;
				case 5:
					mask = 95;
					break;
				default:
					mask = 118;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < length) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			length = "".length();
			chunkLength = '\u0014';
			position = -1;
			key = 47;
			lastPart = true;
		}
		STRINGS = decoded;
	}
}
