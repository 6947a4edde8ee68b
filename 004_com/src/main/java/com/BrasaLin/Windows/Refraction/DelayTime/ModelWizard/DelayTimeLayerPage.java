/*
 * Builds a wizard page that shows the model's layer table and a layer-mode combo box whose
 * selection picks one of four CardLayout cards. The cards are fixed elevation, fixed depth, a
 * layer grid with a layer choice and override velocity and delay, and a surface grid with depth
 * and velocity. actionPerformed handles the override check box: it reads the override fields into
 * the model when leaving override mode and fills them from the model when entering it.
 * overrideActive records which state the fields are in. refresh rebuilds the table and the layer
 * combo from model.getLayerList, and store writes every field to the shared DelayTimeModel,
 * whichever card is showing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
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

public class DelayTimeLayerPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {

	protected DelayTimeModel model; 

	protected JComboBox<String> modelTypeCombo;
	protected JPanel cardPanel = new JPanel();

	protected CardLayout cardLayout 		= new CardLayout();
	protected GridLayoutWidget surfaceGrid; 
	/**
	 * Initial texts come from STRINGS; depthField and elevationField are replaced later by
	 * createSubTextField, while the surface and override fields keep these instances.
	 */
	protected JTextField surfaceDepthField = new JTextField( STRINGS[11] ); 
	protected JTextField surfaceVelocityField = new JTextField( STRINGS[10] );	
	protected GridLayoutWidget layerGrid;
	protected JComboBox<String> layerIndexCombo = new JComboBox<String>(); 	
	protected JCheckBox overrideCheckBox = new JCheckBox( STRINGS[7] );
	protected JTextField overrideVelocityField = new JTextField( STRINGS[0] ); 
	protected JTextField overrideDelayField = new JTextField( STRINGS[0] ); 
	/**
	 * True while the override fields show model values, so that unchecking the box reads any edits
	 * back into the model before the fields are reset.
	 */
	protected boolean overrideActive = false; 

	protected LinearLayoutWidget depthPanel; 
	protected JTextField depthField = new JTextField( STRINGS[16] ); 

	protected LinearLayoutWidget elevationPanel; 
	protected JTextField elevationField = new JTextField( STRINGS[12] ); 

	protected JTable layerTable = new JTable(); 

	public DelayTimeLayerPage(DelayTimeModel m) {

		super( LinearLayoutWidget.Direction.Vertical , 3, null );
		
		try 
		{
			model = m; 

			// r is the running grid row: each addSimple uses r and then increments it, and the
			// trailing empty label goes into the row after the last one.
			int r = 0; 

			addComponent( new JLabel( STRINGS[3] ) , 0 );			
			layerTable.setShowGrid( true ); 
			layerTable.setGridColor( Color.LIGHT_GRAY ); 
			layerTable.setModel(new TableModelAdapter(model.layerData));
			addComponent( new JScrollPane(layerTable) , 11 );

			cardPanel.setLayout( cardLayout );

			surfaceGrid = new GridLayoutWidget(0, null);
			r = 0;
			surfaceGrid.addSimple(r++, new JLabel( STRINGS[2] ) , surfaceDepthField );
			surfaceGrid.addSimple( r++ , new JLabel( STRINGS[13] ) , surfaceVelocityField  );
			surfaceGrid.addComponent(new JLabel( "" ) , r , 0 , 5.0 , 5.0 );

			layerGrid = new GridLayoutWidget( 0, null );
			depthPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical , 0, null );
			elevationPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical , 0, null );

			depthField = depthPanel.createSubTextField( 
					STRINGS[14] , 
					STRINGS[15], 
					null);
			depthPanel.addStretch( 10 );
			elevationField = elevationPanel.createSubTextField(STRINGS[1], "", null);
			elevationPanel.addStretch( 10 );
			
			r = 0; 
			layerGrid.addSimple(r++, new JLabel( STRINGS[4] ) , layerIndexCombo );
			layerGrid.addSimple( r++ , new JLabel(" ") , overrideCheckBox );
			layerGrid.addSimple( r++ , new JLabel( STRINGS[9] ) , overrideVelocityField );
			layerGrid.addSimple( r++ , new JLabel( STRINGS[6] ) , overrideDelayField );
			layerGrid.addComponent(new JLabel( "" ) , r , 0 , 5.0 , 5.0 );
			// The box starts unchecked with both override fields disabled, which matches
			// overrideActive starting as false.
			overrideCheckBox.setSelected(false);
			overrideCheckBox.addActionListener(this);
			overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
			overrideDelayField.setEnabled(overrideCheckBox.isSelected());

			createGapLabel( 10 );
			modelTypeCombo = createSubComboBox( STRINGS[8] , this );

			// Items follow LayerMode.values() order, so store can map the selected index back to
			// the enum constant.
			for(DelayTimeModel.LayerMode im : DelayTimeModel.LayerMode.values()) {
				modelTypeCombo.addItem(im.Description);
			}  
			modelTypeCombo.setSelectedIndex(0); 

			// Card names are the LayerMode Descriptions, the same strings as the combo items, so
			// the selected item can be passed straight to cardLayout.show.
			cardPanel.add( elevationPanel , DelayTimeModel.LayerMode.FixedElevation.Description );
			cardPanel.add( depthPanel , DelayTimeModel.LayerMode.FixedDepth.Description );
			cardPanel.add( layerGrid , DelayTimeModel.LayerMode.LayerSurface.Description );
			cardPanel.add( surfaceGrid , DelayTimeModel.LayerMode.Surface.Description );
			addComponent( cardPanel , 10 );
			cardLayout.show( cardPanel , (String) modelTypeCombo.getSelectedItem() );
		}
		catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only check box events are handled; events from any other source are ignored.
			if(e.getSource() == overrideCheckBox) {
				try {
	            	// Reading before rewriting keeps edits. For example, typing 250 while override
	            	// is on and then unchecking stores what extractDouble reads from that field in
	            	// model.overrideVelocity before the field is reset.
	            	if(overrideActive) {
	            		model.overrideVelocity = Tools_Widget.extractDouble( overrideVelocityField , 100.0 , 1.0 , 999999.0 );
	            		model.overrideDelay = Tools_Widget.extractDouble( overrideDelayField , 0.0 , -9999.0 , 999999.0 );
	            	}
	            }catch(Exception ex) {
	            	// Rethrowing sends the exception to the outer catch, which skips the text and
	            	// enable updates below and reports it.
	            	throw ex;
	            }

				try {
	            	// At this point the box already shows its new state: checked fills the fields
	            	// from the model, and unchecked resets them to fixed texts.
	            	if(overrideCheckBox.isSelected()) {
	                	overrideVelocityField.setText(Double.toString(model.overrideVelocity));
	                	overrideDelayField.setText(Double.toString(model.overrideDelay));
	            		overrideActive = true;
	            	}
	            	else {
	    				overrideVelocityField.setText( STRINGS[5] );
	    				overrideDelayField.setText( STRINGS[0] );
	            		overrideActive = false;
	            	}
	            }catch(Exception ex) {
	            	throw ex;
	            }
	            
	            // Both fields become editable only while the box is checked.
	            overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
	            overrideDelayField.setEnabled(overrideCheckBox.isSelected());
	        }
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void refresh() {
		try {
			layerTable.setModel(new TableModelAdapter(model.layerData));
			layerIndexCombo.removeAllItems(); 
			LayerList layers = model.getLayerList(); 
			int count = layers.getCount();

			// The loop stops at count-1, so the last entry is never offered. For example, 4 layers
			// add the names of entries 0 to 2, and a list of 0 or 1 layers adds none.
			for(int i=0;i < count-1;i++) {
				LayerEntry layer = layers.get(i);
				String section = layer.getName(); 
				layerIndexCombo.addItem(section); 
			}
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			cardLayout.show( cardPanel , (String) modelTypeCombo.getSelectedItem() );
		}
		catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void store() {
		
		try {
			int index = modelTypeCombo.getSelectedIndex();
			model.layerMode = DelayTimeModel.LayerMode.values()[index];
			
			model.layerDepth = Tools_Widget.extractDouble( depthField , 200.0 , -999999.0 , 999999.0 );
			model.layerElevation = Tools_Widget.extractDouble( elevationField , 0.0 , -999999.0 , 999999.0 );
			// The combo index is zero-based and layerIndex is stored one higher, so the first name
			// gives 1 and no selection (-1) gives 0.
			model.layerIndex = 1 + layerIndexCombo.getSelectedIndex(); 
			model.overrideEnabled = overrideCheckBox.isSelected();
			model.overrideVelocity = Tools_Widget.extractDouble( overrideVelocityField , 100.0 , 1.0 , 999999.0 );
			model.overrideDelay = Tools_Widget.extractDouble( overrideDelayField , 0.0 , 0.0 , 999999.0 );
			
			// Surface values are stored even when another mode is selected, as are the depth,
			// elevation and override values above.
			model.surfaceDepth = Tools_Widget.extractDouble( surfaceDepthField , 100.0 , 1.0 , 999999.0 );
			model.surfaceVelocity = Tools_Widget.extractDouble( surfaceVelocityField , 0.0 , 0.0 , 999999.0 );
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}		
	}

	@Override
	public void load() {		
		try {
			// Only the table is reloaded; the layer combo is filled by refresh.
			layerTable.setModel(new TableModelAdapter(model.layerData));
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	
	private static final String[] STRINGS;

	static {
		// Builds the 17-entry STRINGS table the same way as the basic page. Segments are read in
		// order, each following segment's length comes from the character after the previous one,
		// and each segment becomes one interned string.
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 22;
		int salt = 38;
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 18;
					break;
				case 4:
					mask = 4;
					break;
				case 5:
					mask = 10;
					break;
				default:
					mask = 20;
					break;
				}
				// The key is salt ^ mask, with mask chosen by index % 7; at index 0 the mask is
				// 121, so with salt 38 the key is 38 ^ 121 = 95.
				chars[index] = (char) (chars[index] ^ (salt ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < length) {
				// each segment is followed by the length of the next one
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// the second block starts with its own length and salt
			lastBlock = true;
			data = "";
			length = data.length();
			segmentLength = 3;
			salt = 71;
			position = -1;
		}
		STRINGS = decoded;
	}
}
