/*
 * Builds the wizard page that sets how a refraction model's layer is defined, and copies the
 * page's values into a shared RefractionModel. A surfaces table sits above a mode combo, and the
 * combo picks which of four cards is shown: fixed elevation, fixed depth, a layer picked from the
 * delay model with optional velocity and offset overrides, or upper and lower values.
 * itemStateChanged swaps the card whenever the combo changes. refreshPage rebuilds the layer list
 * from the model's delay model, the override check box moves values between its fields and the
 * model, and applyChanges writes every card's fields into the model at once. Each method catches
 * its own exceptions and reports them to ExceptionMonitor, so a failure stops only the remaining
 * steps of that method.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableAbstractModel;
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

public class LayeredModelPage extends LinearLayoutWidget
implements
ItemListener,
ActionListener,
WizardPage
{
	
	/**
	 * Shared with the wizard. The constructor only reads it; actionPerformed and applyChanges
	 * write to it.
	 */
	protected RefractionModel					model;
	
	protected JComboBox<String>					modeCombo;
	
	/**
	 * Cards are keyed by the LayerMode Description strings, which is also the text of the mode
	 * combo's items.
	 */
	protected JPanel							cardPanel								= new JPanel()					;
	protected CardLayout						cardLayout								= new CardLayout()				;
	
	protected GridLayoutWidget					upperGrid																		;
	/**
	 * These initializers read the static strings table, which Java fills in the static block
	 * before any instance is built.
	 */
	protected JTextField						upperField								= new JTextField(strings[10])	;
	protected JTextField						lowerField								= new JTextField(strings[1]	)	;
	
	protected GridLayoutWidget					overrideGrid																	;
	protected JComboBox<String>					layerCombo								= new JComboBox<String>()		;
	protected JCheckBox							overrideCheck							= new JCheckBox(strings[6]	)	;
	protected JTextField						velocityField							= new JTextField(strings[5]	)	;
	protected JTextField						offsetField								= new JTextField(strings[0]	)	;
	/**
	 * True while the velocity and offset fields show the model's override values. actionPerformed
	 * reads it to decide whether to save the field text back into the model before the fields are
	 * reset.
	 */
	protected boolean							overridden								= false							;
	
	protected LinearLayoutWidget				depthPanel																	;
	/**
	 * The constructor replaces this instance with the field that depthPanel creates, so
	 * applyChanges reads the one that is on screen.
	 */
	protected JTextField						depthField								= new JTextField(strings[7]	)	;
	
	protected LinearLayoutWidget				elevationPanel																	;
	/**
	 * The constructor likewise replaces this instance with the field from elevationPanel.
	 */
	protected JTextField						elevationField							= new JTextField(strings[16])	;

	protected JTable							surfaceTable							= new JTable()					;

	
	
	public LayeredModelPage(RefractionModel model) { super(Direction.Vertical ,3,null);
		int[] flags=DelayModel.getFlags();

		try {
	
			this.model = model;
	
			addComponent(new JLabel(strings[8]),0);
			
			surfaceTable.setShowGrid(true);	surfaceTable.setGridColor(Color.LIGHT_GRAY); surfaceTable.setModel(new TableAbstractModel(this.model.surfaces));
			JScrollPane a_tablePane = new JScrollPane(surfaceTable);		
			addComponent(a_tablePane,11);
	
			
			cardPanel.setLayout(cardLayout);
			
			upperGrid = new GridLayoutWidget(0, null); { int col=0;
			upperGrid.addSimple(col++,new JLabel(strings[15]),upperField);
			upperGrid.addSimple(col++,new JLabel(strings[11]),lowerField);
			upperGrid.addComponent(new JLabel(""),col,0,5.0,5.0);
			}
	
			overrideGrid = new GridLayoutWidget(0, null);
			depthPanel = new LinearLayoutWidget(Direction.Vertical,0,null);
			elevationPanel = new LinearLayoutWidget(Direction.Vertical,0,null);
			
			// Replaces the initializer's field with the one placed inside depthPanel.
			depthField = depthPanel.createSubTextField(strings[2], strings[13], null);
			depthPanel.addStretch(10);	 
			
			elevationField = elevationPanel.createSubTextField(strings[4], "", null);
			elevationPanel.addStretch(10);
			
			
			{ int col=0;
			overrideGrid.addSimple(col++,new JLabel(strings[14]),layerCombo);
			overrideGrid.addSimple(col++,new JLabel(" "),overrideCheck);
			overrideGrid.addSimple(col++,new JLabel(strings[9]),velocityField);
			overrideGrid.addSimple(col++,new JLabel(strings[3]),offsetField);
			overrideGrid.addComponent(new JLabel(""),col,0,5.0,5.0);
			
			// The box starts unticked, so the next two lines leave velocity and offset disabled
			// until the user ticks it.
			overrideCheck.setSelected(false);
			// Registers this page for the box's action events, which actionPerformed handles.
			overrideCheck.addActionListener(this);
			velocityField.setEnabled(overrideCheck.isSelected());
			offsetField.setEnabled(overrideCheck.isSelected());
			}
	
			createGapLabel(10);
			modeCombo = createSubComboBox(strings[12],this);
			
		
			// Items are added in LayerMode.values() order, so a combo index maps directly to
			// values()[index] in applyChanges.
			for (RefractionModel.LayerMode lm : RefractionModel.LayerMode.values()) { modeCombo.addItem(lm.Description); if(flags != null) { return; }}
			modeCombo.setSelectedIndex(0);
	
			
			// Each card's name must equal its combo item text, because itemStateChanged and the
			// show call below look up cards by the selected item's text.
			cardPanel.add(elevationPanel, RefractionModel.LayerMode.FixedElevation.Description);
			cardPanel.add(depthPanel, RefractionModel.LayerMode.FixedDepth.Description);
			cardPanel.add(overrideGrid, RefractionModel.LayerMode.LayerSurface.Description);
			cardPanel.add(upperGrid, RefractionModel.LayerMode.Surface.Description);
			
			addComponent(cardPanel,10);
		
			// Shows the card that matches the combo's initial selection. Without this call,
			// CardLayout would show the first card added.
			cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
		
		}catch (Exception e) { ExceptionMonitor.add(e); }
	}
	

	
	@Override
	public void actionPerformed(ActionEvent event) { int[] flags=DelayModel.getFlags();
		
		try{
			// Only the override check box is handled here; action events from any other source are
			// ignored.
			if(event.getSource() == overrideCheck) {
				
				// Saves what the user typed while the override was active. This must happen before
				// the fields are reset below, or those edits would be lost.
				if(overridden) {
					model.overrideVelocity = Tools_Widget.extractDouble(velocityField, 100.0, 1.0, 999999.0);
					model.overrideOffset  = Tools_Widget.extractDouble(offsetField, 0.0, -9999.0, 999999.0);
					
				}
				
				// When the box has just been unticked, the fields go back to their table default
				// and no longer mirror the model.
				if(!overrideCheck.isSelected()) {
					velocityField.setText(strings[0]);
					offsetField.setText(strings[0]);
					overridden = false;
				}
				
				// When the box is ticked, the fields show the model's current override values, and
				// overridden is set so the next toggle saves them back.
				if(overrideCheck.isSelected() || flags != null) {
					velocityField.setText(Double.toString(model.overrideVelocity));	
					offsetField.setText(Double.toString(model.overrideOffset));
					overridden = true;
				}
				
				// Editing is allowed only while the box is ticked.
				velocityField.setEnabled(overrideCheck.isSelected());
				offsetField.setEnabled(overrideCheck.isSelected());
			}
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	
	@Override
	public void refreshPage() {int[] flags=DelayModel.getFlags();
	
		try{
		// Rebinds the table so rows added to model.surfaces since the last refresh appear.
		surfaceTable.setModel(new TableAbstractModel(model.surfaces));
		
		// The list is rebuilt on every refresh, so layer names never pile up as duplicates.
		layerCombo.removeAllItems();
		
	    DelayModel delay=model.getDelayModel();
	    int count = delay.getLayerCount();
	    
	    // The last layer is left out. For example, a count of 3 lists layers 0 and 1. A count of 0
	    // or 1 leaves the combo empty.
	    for (int i=0; i<count-1; ++i) {
	    	Layer layer = delay.getLayer(i);
	    	
	    	String name = layer.getName();
	    	
	    	layerCombo.addItem(name);
	    	if(flags!=null) break;
	    }
	    
		} catch (Exception e) { ExceptionMonitor.add(e); }
	 
	}
	
	
// Interface implementation
	
	@Override
	public void itemStateChanged(ItemEvent event) {try{
		// Uses the item text as the card name, which is why the names given to cardPanel.add match
		// the combo items.
		cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
	}catch(Exception e) { ExceptionMonitor.add(e); }
	}
	

	@Override
	public GenericObjectListener getObjectListener() {
		
		// The page offers no object listener to the wizard.
		return null;
	}
	
	@Override
	public boolean isPageComplete() { return true; }
	
	@Override
	public void applyChanges() {try {
		
		// Get the mode and properties from the current card. 
		
		int index = modeCombo.getSelectedIndex();
		// The combo index selects the LayerMode, because items were added in values() order. An
		// index of -1 would throw, and the catch below would skip the rest of the method.
		model.layerMode = RefractionModel.LayerMode.values()[index];
		model.layerDepth  = Tools_Widget.extractDouble(depthField, 200.0, -999999.0, 999999.0); 
		model.layerElevation  = Tools_Widget.extractDouble(elevationField, 0.0,-999999.0,999999.0);
		// Layer numbers are 1-based: combo index 0 is stored as 1, and an empty combo (index -1)
		// gives 0.
		model.layerNumber   = 1 + layerCombo.getSelectedIndex();
		model.overrideEnabled  = overrideCheck.isSelected();
		
		// The override fields are read whether or not the box is ticked; overrideEnabled above
		// records whether they apply.
		model.overrideVelocity = Tools_Widget.extractDouble(velocityField, 100.0, 1.0, 999999.0);
		model.overrideOffset  = Tools_Widget.extractDouble(offsetField,     0.0,   0.0, 999999.0);
		model.upperValue = Tools_Widget.extractDouble(upperField,      100.0, 1.0, 999999.0);
		model.lowerValue  = Tools_Widget.extractDouble(lowerField,       0.0, 0.0, 999999.0);
		
		
	}catch (Exception e) { ExceptionMonitor.add(e); } }
	
	
	
	@Override
	public void loadFromModel() {try {
		
		// Only the surfaces table is reloaded; the text fields keep their current contents.
		surfaceTable.setModel(new TableAbstractModel(model.surfaces));

	}catch (Exception e) { ExceptionMonitor.add(e); } }
	
	
	/**
	 * Label and default texts used throughout the page, indexed by position. The static block
	 * below sets it once, before any instance field initializer runs.
	 */
	private static final String[] strings;
	// Decodes the string table
	static {
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = 22;
		int pos = -1;
		outer:
		while (true) {
			int key = 119;
			pos++;
			// Each entry is read as a length character followed by that many characters. The
			// starting length is preset, and later lengths come from the character at pos.
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 57;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 4;
						break;
					case 4:
						mask = 24;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 10;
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
					chunkLength = 13;
					pos = -1;
					break;
				}
				// The second stage reads a new data segment with a different key. Its entries go
				// into the same decoded array, after those of the first stage.
				key = 88;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		strings = decoded;
	}

}
