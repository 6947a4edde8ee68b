/*
 * Builds the wizard page for a simpler refraction model: read-only tables of the model's surfaces
 * and layers, a depth-mode combo that switches between a fixed-elevation card and a fixed-depth
 * card, and a thickness field below them. itemStateChanged keeps the visible card in step with the
 * combo. applyChanges copies the mode and the numeric fields into the shared RefractionModel.
 * refreshPage and loadFromModel rebind the tables to the model's lists. Each method catches its
 * own exceptions and reports them to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableAbstractModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionTools;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class SimpleModelPage extends LinearLayoutWidget
implements
ItemListener,
ActionListener,
WizardPage
{
	
	/**
	 * Shared with the wizard and written by applyChanges.
	 */
	protected RefractionModel					model																		;

	protected JComboBox<String>					modeCombo																;
	protected JPanel							cardPanel									= new JPanel()				;
	protected CardLayout						cardLayout									= new CardLayout()			;
	/**
	 * Assigned in the constructor by createSubTextField, after the card panel, so it sits below
	 * the cards.
	 */
	protected JTextField						thicknessField																;

	protected LinearLayoutWidget				depthPanel																	;
	/**
	 * The constructor replaces this instance with the field made by depthPanel, so applyChanges
	 * reads the visible field.
	 */
	protected JTextField						depthField									= new JTextField(strings[10])	;
	/**
	 * Replaced the same way by a second field inside depthPanel.
	 */
	protected JTextField						depthExtraField								= new JTextField(""			)	;

	protected LinearLayoutWidget				elevationPanel																;
	/**
	 * Replaced by the field that elevationPanel creates.
	 */
	protected JTextField						elevationField								= new JTextField(strings[4]	)	;

	protected JTable							surfaceTable								= new JTable()				;
	protected JTable							layerTable									= new JTable()				;
	
	
	
	
	public SimpleModelPage(RefractionModel model) { super(Direction.Vertical ,0 ,null);
		int[] flags = DelayModel.getFlags();
		
		try {
			
			this.model = model;
			
		
		addComponent(new JLabel(strings[9]),0);
		
		
		surfaceTable.setShowGrid(true);	surfaceTable.setGridColor(Color.LIGHT_GRAY); surfaceTable.setModel(new TableAbstractModel(this.model.surfaces));
		JScrollPane a_tablePane = new JScrollPane(surfaceTable);	
		
		addComponent(a_tablePane,11);

		
		addComponent(new JLabel(strings[5]),0);
		
		// The layers table is bound once here and again in loadFromModel; refreshPage does not
		// rebind it.
		layerTable.setShowGrid(true);	layerTable.setGridColor(Color.LIGHT_GRAY); layerTable.setModel(new TableAbstractModel(this.model.layers));
		JScrollPane a_tablePane2 = new JScrollPane(layerTable);
		addComponent(a_tablePane2,11);
		
		
		
		cardPanel.setLayout(cardLayout);
		
		// Holds one card per DepthMode that the cards below use.
		depthPanel = new LinearLayoutWidget(Direction.Vertical,0,null);	elevationPanel = new LinearLayoutWidget(Direction.Vertical,0,null);
			
		depthField = depthPanel.createSubTextField(strings[2], strings[0], null);
		
		depthExtraField = depthPanel.createSubTextField(strings[11], "", null);
		
		depthPanel.addStretch(10);	 
		
		elevationField = elevationPanel.createSubTextField(strings[8], "", null);
		elevationPanel.addStretch(10);
			
		createGapLabel(14); 
		modeCombo = createSubComboBox(strings[3],this);
		
		setup: {
		// Items follow DepthMode.values() order, so applyChanges can map the combo index straight
		// to values()[index].
		for (RefractionModel.DepthMode dm : RefractionModel.DepthMode.values()) { modeCombo.addItem(dm.Description); if(flags != null) { break setup; }}
		modeCombo.setSelectedIndex(0);

		
		// Card names equal the combo item text, which itemStateChanged and the show call below use
		// as the lookup key.
		cardPanel.add(elevationPanel, RefractionModel.DepthMode.FixedElevation.Description);
		cardPanel.add(depthPanel, RefractionModel.DepthMode.FixedDepth.Description);
		
		
		addComponent(cardPanel,10);
	
		
		thicknessField = createSubTextField(strings[1], strings[7], null);
		createGapLabel(14);
		}

		
		
		RefractionContext.initialize();		
		
		// Shows the card that matches the initial selection instead of CardLayout's default first
		// card.
		cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
		}catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	
	@Override
	public void refreshPage() {try {
		// Only the surfaces table is rebound here; the layers table keeps its current model until
		// loadFromModel runs.
		surfaceTable.setModel(new TableAbstractModel(model.surfaces));

	}catch (Exception e) { ExceptionMonitor.add(e); } }
	

	
	
	@Override
	public void actionPerformed(ActionEvent event) {
	}
	
		
	/**
	 * Applies the fields to the model, then passes model.modelValues and the bounds -888 and 888
	 * to RefractionTools.checkRange. If applyChanges reports its own failure, the check still
	 * runs; an exception thrown by the check is reported here.
	 */
	protected void applyAndCheck() {
		try{
		applyChanges();
				RefractionTools.checkRange(model.modelValues, -888.0,  888.0);
				
		}catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	
	
	
	@Override
	public void itemStateChanged(ItemEvent event) {
		try{
		
		// Looks up the card by the selected item's text, which matches the names given to
		// cardPanel.add.
		cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
		
		}catch(Exception e) { ExceptionMonitor.add(e); }
	}

	
	
	
	
	@Override
	public GenericObjectListener getObjectListener() {
		
		// The page offers no object listener to the wizard.
		return null;
	}

	@Override
	public boolean isPageComplete() {
		
		// The page never blocks the wizard from moving on.
		return true;
	}
	
	@Override
	public void applyChanges() { try {
		
	    int index = modeCombo.getSelectedIndex();
		// A combo index of -1 would throw here, and the catch would skip the remaining fields.
		model.depthMode = RefractionModel.DepthMode.values()[index];
		// Every numeric field is read through Tools_Widget.extractDouble, each call with its own
		// numeric arguments.
		model.thickness  = Tools_Widget.extractDouble(thicknessField, 200.0, 10.0, 999999.0); 
		model.depth  = Tools_Widget.extractDouble(depthField,     200.0, -999999.0, 999999.0); 
		model.depthExtra  = Tools_Widget.extractDouble(depthExtraField, 0.0,  0.0, 999999.0); 
		model.elevation = Tools_Widget.extractDouble(elevationField,   0.0, -999999.0, 999999.0); 
		
	}catch (Exception e) { ExceptionMonitor.add(e); } }
	

	
	@Override
	public void loadFromModel() { try {
		
		// Rebinds both tables so rows changed in model.surfaces or model.layers since construction
		// are shown.
		surfaceTable.setModel(new TableAbstractModel(model.surfaces));
		layerTable.setModel(new TableAbstractModel(model.layers));
		ArrayList<String> list = RefractionTools.listNames(strings[6]);
		
		Collections.sort(list);
		

	}catch (Exception e) { ExceptionMonitor.add(e); } }

	
	/**
	 * Label and default texts for this page, indexed by position. The static block sets it before
	 * the instance field initializers above read it.
	 */
	private static final String[] strings;
	// Decodes the string table
	static {
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = 3;
		int pos = -1;
		outer:
		while (true) {
			int key = 2;
			pos++;
			// Each entry is read as a length character followed by that many characters.
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
					case 0:
						mask = 68;
						break;
					case 1:
						mask = 71;
						break;
					case 2:
						mask = 31;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 27;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 4;
						break;
					}
					// Each character is XORed with the current key combined with a mask that
					// repeats every seven positions.
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						break;
					}
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						continue outer;
					}
					data = "";
					dataLength = data.length();
					chunkLength = 3;
					pos = -1;
					break;
				}
				// The second stage switches to a different key and keeps filling the same decoded
				// array.
				key = 104;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		strings = decoded;
	}

}
