/*
 * A wizard page that shows the data rows in a table and lets the user choose a delay model kind,
 * each kind with its own input panel. The combo box, the enum order and the card names are tied
 * together: items are added in ModelKind order and cards are keyed by each kind's Description, so
 * the selected item picks the card and its index picks the kind. onPageEntered refills the table
 * and the layer-count choices from the shared WizardState. storePage reads every field back into
 * that state, whichever card is showing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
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

public class DelayModelPage extends LinearLayoutWidget 
	implements ItemListener, ActionListener, WizardPage {

	protected JPanel cardPanel;
	protected CardLayout cardLayout;
	protected GridLayoutWidget surfaceGrid;
	protected GridLayoutWidget layerSurfaceGrid;
	protected LinearLayoutWidget depthPanel;
	protected LinearLayoutWidget elevationPanel;

	protected JComboBox<String> typeCombo;
	protected JTextField surfaceVelocityField;
	protected JTextField surfaceDepthField;
	protected JComboBox<String> layerCountCombo;
	protected JCheckBox overrideCheck;
	protected JTextField timeField;
	protected JTextField secondaryTimeField;
	/**
	 * Records whether the override was on after the last checkbox click, so actionPerformed knows
	 * whether the time fields currently hold values worth saving.
	 */
	protected boolean overrideEnabled;
	protected JTextField depthField;
	protected JTextField elevationField;

	protected JTable dataTable;
	
	protected WizardState model;

	private static final String[] TEXTS;

	// the texts are stored in two scrambled blocks, each chunk followed by the length of the next one
	static {
		String[] texts = new String[17];
		int count = 0;

		String packed = "";
		// The first chunk's length is given here; each later length is read from the single
		// character that follows the previous chunk.
		int chunkLength = '\r';
		int position = 0;
		while(true) {
			texts[count++] = unscramble(packed.substring(position, position + chunkLength), 57);
			position += chunkLength;
			if(position >= packed.length()) {
				break;
			}
			chunkLength = packed.charAt(position);
			position++;
		}

		packed = "";
		chunkLength = '\u0014';
		position = 0;
		while(true) {
			texts[count++] = unscramble(packed.substring(position, position + chunkLength), 7);
			position += chunkLength;
			if(position >= packed.length()) {
				break;
			}
			chunkLength = packed.charAt(position);
			position++;
		}

		TEXTS = texts;
	}

	/**
	 * Each character is XORed with the key combined with one of seven masks, chosen by the
	 * character's position modulo 7, and the result is interned.
	 */
	private static String unscramble(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			int mask;
			switch(index % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 37;
					break;
				case 2:
					mask = 63;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 73;
					break;
				case 5:
					mask = 12;
					break;
				default:
					mask = 24;
					break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
	
	public DelayModelPage(WizardState model) {
		super(Direction.Vertical, 3, null);

		this.cardPanel = new JPanel();
		this.cardLayout = new CardLayout();
		this.surfaceVelocityField = new JTextField(TEXTS[16]);
		this.surfaceDepthField = new JTextField(TEXTS[1]);
		this.layerCountCombo = new JComboBox<String>();
		this.overrideCheck = new JCheckBox(TEXTS[15]);
		this.timeField = new JTextField(TEXTS[12]);
		this.secondaryTimeField = new JTextField(TEXTS[3]);
		this.overrideEnabled = false;
		// Both this field and elevationField are replaced in the constructor by the text fields
		// that createSubTextField builds, and those are the ones storePage reads.
		this.depthField = new JTextField(TEXTS[8]);
		this.elevationField = new JTextField(TEXTS[14]);
		this.dataTable = new JTable();
		
		try {
			this.model = model;
			
			this.addComponent(new JLabel(TEXTS[13]), 0);
			this.dataTable.setShowGrid(true);
			this.dataTable.setGridColor(Color.LIGHT_GRAY);
			this.dataTable.setModel(new DataTableModel(model.dataRows));
			this.addComponent(new JScrollPane(this.dataTable), 11);

			this.cardPanel.setLayout(this.cardLayout);
			
			int index = 0;
			this.surfaceGrid = new GridLayoutWidget(0, null);
			this.surfaceGrid.addSimple(index++, new JLabel(TEXTS[6]) , this.surfaceVelocityField);
			this.surfaceGrid.addSimple(index++, new JLabel(TEXTS[5]), this.surfaceDepthField);
			// An empty label is placed in the row after the last label and field pair.
			this.surfaceGrid.addComponent(new JLabel(""), index, 0, 5.0, 5.0);
			
			index = 0;
			this.layerSurfaceGrid = new GridLayoutWidget(0, null);
			this.depthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			this.elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			// The returned field is kept in place of the one made above, so later reads go to the
			// field that is actually on screen.
			this.depthField = this.depthPanel.createSubTextField(TEXTS[11], TEXTS[4], null);
			this.depthPanel.addStretch(10);
			this.elevationField = this.elevationPanel.createSubTextField(TEXTS[7], "", null);
			this.elevationPanel.addStretch(10);

			this.layerSurfaceGrid.addSimple(index++, new JLabel(TEXTS[2]) , this.layerCountCombo);
			this.layerSurfaceGrid.addSimple(index++, new JLabel(" "), this.overrideCheck);
			this.layerSurfaceGrid.addSimple(index++, new JLabel(TEXTS[0]), this.timeField);
			this.layerSurfaceGrid.addSimple(index++, new JLabel(TEXTS[9]), this.secondaryTimeField);
			this.layerSurfaceGrid.addComponent(new JLabel(""), index, 0, 5.0, 5.0);
			
			this.overrideCheck.setSelected(false);
			this.overrideCheck.addActionListener(this);
			// The checkbox starts unselected, so both time fields start disabled.
			this.timeField.setEnabled(this.overrideCheck.isSelected());
			this.secondaryTimeField.setEnabled(this.overrideCheck.isSelected());

			this.createGapLabel(10);
			// This page is passed as the listener, and itemStateChanged switches the card to match
			// the selected kind.
			this.typeCombo = this.createSubComboBox(TEXTS[10], this);
			
			// Items follow the enum's declaration order, so index n in the combo is the kind at
			// ordinal n; storePage depends on this.
			for(WizardState.ModelKind thisKind: WizardState.ModelKind.values()) {
				this.typeCombo.addItem(thisKind.Description);
			}
			this.typeCombo.setSelectedIndex(0);

			// Each card's name is the same Description string used as a combo item, which lets the
			// selected item be passed straight to CardLayout.show.
			this.cardPanel.add(this.elevationPanel, WizardState.ModelKind.FixedElevation.Description);
			this.cardPanel.add(this.depthPanel, WizardState.ModelKind.FixedDepth.Description);
			this.cardPanel.add(this.layerSurfaceGrid, WizardState.ModelKind.LayerSurface.Description);
			this.cardPanel.add(this.surfaceGrid, WizardState.ModelKind.Surface.Description);
			this.addComponent(this.cardPanel, 10);
			// The cards are added after the selection was set, so the matching card is shown
			// explicitly here.
			this.cardLayout.show(this.cardPanel, (String)this.typeCombo.getSelectedItem());
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == this.overrideCheck) {
				// The values are read before the fields are cleared or refilled, so unticking
				// keeps the last typed times in the model and ticking again shows them.
				if(this.overrideEnabled) {
					try {
						this.model.time = Tools_Widget.extractDouble(this.timeField, 100.0, 1.0, 999999.0);
						this.model.secondaryTime = Tools_Widget.extractDouble(this.secondaryTimeField, 0.0, -9999.0, 999999.0);
					}
					catch(Exception e) {throw e;}
				}
				
				// When unticked, both fields get the same placeholder text as the secondary
				// field's starting text.
				if(!this.overrideCheck.isSelected()) {
					this.timeField.setText(TEXTS[3]);
					this.secondaryTimeField.setText(TEXTS[3]);
					this.overrideEnabled = false;
				}
				else {
					this.timeField.setText(Double.toString(this.model.time));
					this.secondaryTimeField.setText(Double.toString(this.model.secondaryTime));
					this.overrideEnabled = true;
				}
				
				this.timeField.setEnabled(this.overrideCheck.isSelected());
				this.secondaryTimeField.setEnabled(this.overrideCheck.isSelected());
			}
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	
	@Override
	public void refreshPage() {
		try {
			// A new table model is built from the current data rows rather than updating the old
			// one.
			this.dataTable.setModel(new DataTableModel(this.model.dataRows));
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onPageEntered() {
		try {
			this.dataTable.setModel(new DataTableModel(this.model.dataRows));

			// The items are cleared first, so entering the page again does not add them twice.
			this.layerCountCombo.removeAllItems();
			DelayModel model = this.model.getDelayModel();
			
			int tokenCount = model.getCount();
			// The loop stops one short of the count, so the last node gets no entry; with 4 nodes,
			// the labels of nodes 0, 1 and 2 are added.
			for(int index = 0; index < tokenCount - 1; index++) {
		        NodeValue token = model.get(index);
		        String tokenText = token.getLabel();
		        this.layerCountCombo.addItem(tokenText);
		    }
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isPageValid() {
		// This page never blocks the wizard; any bad numeric input is handled only when it is
		// read.
		return true;
	}

	@Override
	public void storePage() {
		try {
			int index = this.typeCombo.getSelectedIndex();
			// The combo index is used as the enum ordinal, which matches the order in which the
			// items were added.
			this.model.type = WizardState.ModelKind.values()[(int)index];
			this.model.depth = Tools_Widget.extractDouble(this.depthField, 200.0, -999999.0, 999999.0);
			this.model.elevation = Tools_Widget.extractDouble(this.elevationField, 0.0, -999999.0, 999999.0);
			// The index is turned into a 1-based count; selecting the second label (index 1) gives
			// a layer count of 2, and an empty combo (index -1) gives 0.
			this.model.layerCount = 1 + this.layerCountCombo.getSelectedIndex();
			this.model.overridden = this.overrideCheck.isSelected();
			this.model.time = Tools_Widget.extractDouble(this.timeField, 100.0, 1.0, 999999.0);
			this.model.secondaryTime = Tools_Widget.extractDouble(this.secondaryTimeField, 0.0, 0.0, 999999.0);
			this.model.surfaceVelocity = Tools_Widget.extractDouble(this.surfaceVelocityField, 100.0, 1.0, 999999.0);
			this.model.surfaceDepth = Tools_Widget.extractDouble(this.surfaceDepthField, 0.0, 0.0, 999999.0);
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			// Only the card is switched here; the chosen kind is written to the model in
			// storePage.
			this.cardLayout.show(this.cardPanel, (String)this.typeCombo.getSelectedItem());
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}
}
