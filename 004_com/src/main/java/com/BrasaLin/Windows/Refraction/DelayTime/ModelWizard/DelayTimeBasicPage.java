/*
 * Builds a wizard page that shows the model's layer and velocity tables, lets the user pick a
 * basic mode, and takes thickness, depth, depth offset and elevation values. The mode combo box
 * drives a CardLayout: each card is registered under a BasicMode Description, the same text placed
 * in the combo, so the selected item names the card to show. store copies the combo index and the
 * parsed field values into the shared DelayTimeModel. load and refresh rebuild table models from
 * the model's current data, and all label and default texts come from the STRINGS table built in
 * the static initializer.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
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

public class DelayTimeBasicPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {

	protected DelayTimeModel model; 
	protected JComboBox<String> modelTypeCombo;
	/**
	 * cardPanel holds one panel per mode that has a card, and cardLayout switches which of them is
	 * visible.
	 */
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout(); 

	protected JTextField thicknessField; 

	protected LinearLayoutWidget depthPanel; 
	protected JTextField depthField; 
	protected JTextField depthOffsetField; 

	protected LinearLayoutWidget elevationPanel; 
	protected JTextField elevationField; 

	protected JTable layerTable;
	protected JTable velocityTable;

	public DelayTimeBasicPage(DelayTimeModel m) {

		super( LinearLayoutWidget.Direction.Vertical , 0, null );
		
		// These instances exist before the try block so the fields are not null if construction
		// fails partway; the createSubTextField calls below replace depthField, depthOffsetField
		// and elevationField.
		depthField = new JTextField(STRINGS[2]); 
		depthOffsetField = new JTextField(""); 
		elevationField = new JTextField(STRINGS[0]); 
		layerTable = new JTable(); 
		velocityTable = new JTable(); 
		
		try {
			
			model = m; 
			addComponent( new JLabel(STRINGS[9]) , 0 );
			
			layerTable.setShowGrid( true ); 
			layerTable.setGridColor( Color.LIGHT_GRAY ); 
			layerTable.setModel(new TableModelAdapter(model.layerData));
			addComponent( new JScrollPane(layerTable) , 11 );

			addComponent( new JLabel(STRINGS[7]) , 0 );
			
			velocityTable.setShowGrid( true ); 
			velocityTable.setGridColor( Color.LIGHT_GRAY ); 
			velocityTable.setModel(new TableModelAdapter(model.velocityData));
			addComponent( new JScrollPane(velocityTable) , 11 );

			cardPanel.setLayout( cardLayout );

			depthPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical , 0, null );
			elevationPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical , 0, null );

			depthField = depthPanel.createSubTextField(STRINGS[5], STRINGS[3], null);
			depthOffsetField = depthPanel.createSubTextField( STRINGS[8] , "" , null);
			depthPanel.addStretch( 10 );

			elevationField = elevationPanel.createSubTextField(STRINGS[11], "", null);
			elevationPanel.addStretch( 10 );

			createGapLabel( 14 );
			modelTypeCombo = createSubComboBox( STRINGS[4] , this );			
			// Items are added in BasicMode.values() order, so a combo index maps straight back to
			// the enum constant in store.
			for(DelayTimeModel.BasicMode im : DelayTimeModel.BasicMode.values()) {
				modelTypeCombo.addItem(im.Description);
			}  
			modelTypeCombo.setSelectedIndex(0); 
			// Only FixedElevation and FixedDepth get cards; CardLayout.show does nothing for a
			// name with no card, so choosing any other mode leaves the current card visible.
			cardPanel.add( elevationPanel , DelayTimeModel.BasicMode.FixedElevation.Description );
			cardPanel.add( depthPanel , DelayTimeModel.BasicMode.FixedDepth.Description );

			addComponent( cardPanel , 10 );
			thicknessField = createSubTextField( STRINGS[1] , STRINGS[6] , null );
			createGapLabel( 14 );

			RefractionContext.initialize();
			
			// The first item was selected before any card was added, so the visible card is set
			// here explicitly to match the combo.
			cardLayout.show( cardPanel , (String) modelTypeCombo.getSelectedItem() );
			
		}
		catch( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void refresh(){
		try {
			// Only the layer table is rebuilt here; the velocity table is refreshed by load.
			layerTable.setModel(new TableModelAdapter(model.layerData));
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	protected void applyAndRecalculate() {
				
		try {		
			// Storing first means the limits are applied after the model holds the values now in
			// the fields.
			store();
			ExecutionFlags.applyLimits( model.delayData , -888.0 , 888.0 );			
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
			
			// If nothing is selected the index is -1, the array access throws, and the exception
			// is reported, so none of the values below are stored.
			model.basicMode = DelayTimeModel.BasicMode.values()[index];
			
			// SurfaceThickness
			model.surfaceThickness = Tools_Widget.extractDouble( thicknessField , 200.0 , 10.0 , 999999.0 );

			// DepthValue
			model.depth = Tools_Widget.extractDouble( depthField , 200.0 , -999999.0 , 999999.0 );
		
			// DepthOffset
			model.depthOffset = Tools_Widget.extractDouble( depthOffsetField , 0.0 , 0.0 , 999999.0 );

			// ElevationValue
			model.elevation = Tools_Widget.extractDouble( elevationField , 0.0 , -999999.0 , 999999.0 );	

		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void load() {
		try {
			// A new adapter is built each time, so the tables show whatever lists the model holds
			// now.
			layerTable.setModel(new TableModelAdapter(model.layerData));
			velocityTable.setModel(new TableModelAdapter(model.velocityData));
			
			ArrayList<String> velocityList = ExecutionFlags.listEntries( STRINGS[10] );			
			Collections.sort(velocityList); 
		} catch( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	
	private static final String[] STRINGS;

	static {
		// Fills STRINGS from one data string after another, read as segments whose length comes
		// from the character right after the previous segment; each segment becomes one interned
		// string in order.
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 4;
		int salt = 102;
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 118;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 29;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 88;
					break;
				}
				// Each char is XORed with salt ^ mask, where mask cycles through seven constants
				// by index % 7; for example, index 8 gives 8 % 7 = 1, mask 87, and with salt 102 a
				// key of 102 ^ 87 = 49.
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
			segmentLength = 8;
			salt = 106;
			position = -1;
		}
		STRINGS = decoded;
	}
}
