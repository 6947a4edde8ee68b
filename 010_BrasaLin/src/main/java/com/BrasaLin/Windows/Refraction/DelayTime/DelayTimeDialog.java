/*
 * Builds a modal, two-tab dialog for delay-time options and hands the user's entries back through
 * getters. The constructor gets the refraction model singleton and its delay-time session, then
 * lays out both tabs and a button row. The first tab holds the velocity and percent fields, the
 * enabled flag, the multiplier, per-layer check boxes with min and max fields, and the defaults
 * box. The second holds the estimation group, the shift settings, the method and quality choices,
 * the result multiplier, the time window and a radio pair with a duration field. showDialog copies
 * the model's current method and result multiplier into the widgets and shows the dialog, and OK
 * writes those two back to the model. Every other value stays in the widgets and is read through
 * the getters, which parse the text fields.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayOptionCodes;
import com.BrasaLin.Refraction.DelayTime.DelayOptionCodes.DelayOption;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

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
import javax.swing.WindowConstants;

////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Dialog that is used to configure the delay time options.
 */
public class DelayTimeDialog extends JDialog
	implements ActionListener, GenericObjectListener.Listener
	{
	/**
	 * Refraction model
	 */
	protected RefractionModel refraction;
		
	/**
	 * Delay time settings
	 */
	protected DelayTimeSession delayTimeSettings;

	/**
	 * Parameters used to compute the delay time.
	 */
	protected DelayTimeData delayTimeParameters;

	/**
	 * Default velocity to use. 
	 */
	protected JTextField velocityField = new JTextField( Strings[38] );
	
	/**
	 * Percent value. 
	 */
	protected JTextField percentField = new JTextField( Strings[44] );
	
	/**
	 * Number of layers
	 */
	protected int layerCount = 6;
	
	/**
	 * Check box for whether to estimate time for this layer.
	 */
	protected ArrayList<JCheckBox> layerCheckBoxes = new ArrayList<JCheckBox>();
	
	/**
	 * Min. estimate of the delay time.
	 */
	protected ArrayList<JTextField> layerMinFields = new ArrayList<JTextField>();
	
	/**
	 * Max. estimate of the delay time.
	 */
	protected ArrayList<JTextField> layerMaxFields = new ArrayList<JTextField>();
	
	/**
	 * Check box for whether to use the static flag
	 */
	protected JCheckBox useFlagCheckBox = new JCheckBox( Strings[29] );
		
	/**
	 * Static shift value
	 */
	protected JTextField shiftField = new JTextField( Strings[34] );
	
	/**
	 * Max. velocity value
	 */
	protected JTextField maxVelocityField = new JTextField( Strings[45] );
	
	/**
	 * Multiplier value.
	 */
	protected JTextField multiplierField = new JTextField( Strings[41] );	
	
	/**
	 * Check box for whether the delay time feature is enabled.
	 */
	protected JCheckBox enabledCheckBox = new JCheckBox( Strings[35] );

	/**
	 * Check box for whether to use defaults.
	 */
	protected JCheckBox defaultCheckBox = new JCheckBox( Strings[6] );
	
	/**
	 * Delay time option check box.
	 */
	protected JCheckBox delayTimeOptionCheckBox = new JCheckBox( Strings[19] );

	/**
	 * Check box shown with the time window field.
	 */
	protected JCheckBox timeWindowCheckBox = new JCheckBox( Strings[28] );
	
	/**
	 * Result multiplier
	 */
	protected JTextField resultField = new JTextField( "" );
	
	/**
	 * Time window
	 */
	protected JTextField timeWindowField = new JTextField( Strings[21] );
	
	/**
	 * Radio button that enables the duration field.
	 */
	protected JRadioButton firstRadio = new JRadioButton( Strings[7] );

	/**
	 * Radio button selected by default.
	 */
	protected JRadioButton secondRadio = new JRadioButton( Strings[1] );

	/**
	 * Button group for radio buttons
	 */
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	/**
	 * Duration
	 */
	protected JTextField durationField = new JTextField( Strings[42] );
	
	/**
	 * First check box of the estimation group.
	 */
	protected JCheckBox firstGroupCheckBox = new JCheckBox( Strings[46] );
	
	/**
	 * Second check box of the estimation group.
	 */
	protected JCheckBox secondGroupCheckBox = new JCheckBox( Strings[43] );

	/**
	 * Third check box of the estimation group.
	 */
	protected JCheckBox thirdGroupCheckBox = new JCheckBox( Strings[9] );
	
	/**
	 * Method used to estimate the delay time.
	 */
	protected ChoiceGroupWidget methodWidget;
	
	/**
	 * Quality selection
	 */
	protected ChoiceGroupWidget qualityWidget;

	/**
	 * Button used to activate processing
	 */
	protected JButton okButton = new JButton( Strings[14] );
	
	/**
	 * Button to cancel dialog
	 */
	protected JButton cancelButton = new JButton( Strings[33] );
	
	/**
	 * Says whether the dialog has been accepted by the user.
	 */
	public boolean accepted = false;
	
	/**
	 * Strings used by the dialog, decoded once when the class loads.
	 */
	private static final String[] Strings;
	
	/**
	 * Runs when the class loads, before any instance exists, so the field initializers above and
	 * the constructor can already index Strings.
	 */
	static
		{
		// Fifty slots; the highest index used anywhere in the class is 49.
		String[] table = new String[50];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first chunk has no length character in front of it, so its length comes from this
		// char literal, which is 32.
		int chunkLength = ' ';
		// Starts at -1 because each pass first increments position to step over a length
		// character; on the first pass that increment lands on 0.
		int position = -1;
		int key = 67;
		boolean lastPart = false;
		
		// Each chunk is preceded by its length; the chunk text is XOR-encoded.
		while( true )
			{
			position++;
			
			// Copies exactly chunkLength characters starting just after the length character.
			char[] chars = data.substring( position, position + chunkLength ).toCharArray();
			
			for( int index = 0; index < chars.length; index++ )
				{
				int mask;
				
				// The mask repeats with period 7 by position inside the chunk, so the characters
				// at index 1 and index 8 of a chunk use the same mask.
				switch( index % 7 )
					{
					case 0:
						mask = 122;
						break;
					case 1:
						mask = 61;
						break;
					case 2:
						mask = 30;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 2;
						break;
					}
				
				// Each character is XORed with the block key combined with the positional mask, so
				// the same character decodes differently in the two blocks.
				chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
				}
			
			// The count advances with each chunk, so chunks fill the table in the order they
			// appear. Interning lets equal strings share one instance.
			table[count++] = new String( chars ).intern();
			
			// After skipping the chunk, position points at the next chunk's length character, if
			// there is one.
			position += chunkLength;
			
			if( position < dataLength )
				{
				// The length is the numeric code of that character, not a digit.
				chunkLength = data.charAt( position );
				continue;
				}
			
			// The loop ends only after the second block is used up.
			if( lastPart )
				break;
			
			// Switch to the second encoded block, which uses its own key.
			lastPart = true;
			// Resets for the second block: new data, a first chunk length of 18, position back to
			// -1 and a new key. The count is not reset, so these strings follow those of the first
			// block.
			data = "";
			dataLength = data.length();
			chunkLength = '\u0012';
			position = -1;
			key = 54;
			}
		
		Strings = table;
		}
	
////////////////////////////////////////////////////////////////////////////////////////////

	public DelayTimeDialog( boolean useMicropile, boolean pickEnabled, boolean longOffset )
		{
		// Any exception while building is logged to ExceptionMonitor and swallowed, so the
		// constructor always returns, possibly with a partly built dialog.
		try
			{
			JTabbedPane tabs = new JTabbedPane();
			
			// showDialog and actionPerformed read and write the method and result multiplier
			// through this field.
			refraction = RefractionModel.getInstance();
			
			delayTimeSettings = refraction.getDelayTimeSession();
			
			delayTimeParameters = delayTimeSettings.getDelayTimeData();
			
			// BorderLayout is required for the region constraints used when the tabs and buttons
			// are added below.
			getContentPane().setLayout( new BorderLayout() );
					
			// Create a widget used to layout the options...
			
			LinearLayoutWidget widget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
			
			// Big grid...
			
			GridLayoutWidget gridWidget = widget.createGridLayoutWidget( 0, Strings[13], 0 );
			
			// Each addSimple call puts a label and its component on one row, so row is bumped
			// after every call.
			int row = 0;
			
			gridWidget.addSimple( row, new JLabel( Strings[16] ), velocityField ); row++;
			gridWidget.addSimple( row, new JLabel( Strings[36] ), percentField ); row++;
			gridWidget.addSimple( row, new JLabel( "" ), enabledCheckBox ); row++;
			gridWidget.addSimple( row, new JLabel( Strings[22] ), multiplierField ); row++;
			
			gridWidget = widget.createGridLayoutWidget( 0, Strings[15], 0 );
			
			// The column headings take row 0, columns 1 and 2, which is why layer rows start at
			// row 1.
			gridWidget.createLabel( Strings[12], 0, 1 );
			gridWidget.createLabel( Strings[4], 0, 2 );
			
			row = 1;
			
			// One row per layer, rows 1 to 6. The three lists are filled in the same order, so
			// index k in each belongs to layer k+1.
			for( int k = 0; k < layerCount; k++ )
				{
				String number = String.valueOf( k + 1 );
				
				// The check box label is a fixed prefix followed by the 1-based layer number.
				JCheckBox checkBox = new JCheckBox( Strings[17] + number );
				
				JTextField minField = new JTextField( Strings[45] );
				
				JTextField maxField = new JTextField( Strings[31] );
			
				layerCheckBoxes.add( checkBox );
				
				layerMinFields.add( minField );
				
				layerMaxFields.add( maxField );

				gridWidget.addComponent( checkBox, row, 0 );
				
				gridWidget.addComponent( minField, row, 1 );
				
				gridWidget.addComponent( maxField, row, 2 );
				
				row++;
				}
			
			gridWidget = widget.createGridLayoutWidget( 0, Strings[25], 0 );

			row = 0;
			
			gridWidget.addComponent( defaultCheckBox, row++, 0 );
			// Defaults start checked.
			defaultCheckBox.setSelected( true );
			
			widget.addStretch( 10 );
			
			tabs.addTab( Strings[24], widget );
			
			////////////////////////////////////////////////////////////////////
			
			LinearLayoutWidget delayTimeWidget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );

			LinearLayoutWidget verticalWidget = delayTimeWidget.createVertical( 0, Strings[30], 0 );
			
			verticalWidget.addComponent( firstGroupCheckBox, 0 );
			verticalWidget.addComponent( secondGroupCheckBox, 0 );
			verticalWidget.addComponent( thirdGroupCheckBox, 0 );
			
			// All three estimation options start checked.
			firstGroupCheckBox.setSelected( true );
			secondGroupCheckBox.setSelected( true );
			thirdGroupCheckBox.setSelected( true );
			
			// Values used to detect initial shifts...
			
			gridWidget = delayTimeWidget.createGridLayoutWidget( 0, Strings[37], 0 );
			
			gridWidget.addSimple( 0, new JLabel( "" ), useFlagCheckBox );
			gridWidget.addSimple( 1, new JLabel( Strings[26] ), shiftField );
			gridWidget.addSimple( 2, new JLabel( Strings[40] ), maxVelocityField );
			
			delayTimeWidget.addComponent( delayTimeOptionCheckBox, 0 );
			
			delayTimeOptionCheckBox.setSelected( true );
			
			// The choices follow DelayOption.values() order 0, 1, 2. showDialog and OK convert
			// between a DelayOption and this widget's index with DelayOptionCodes.
			methodWidget = new ChoiceGroupWidget(
					LinearLayoutWidget.Direction.Vertical,
					Strings[27],
					DelayOption.values()[0].Description,
					DelayOption.values()[1].Description,
					DelayOption.values()[2].Description );

			delayTimeWidget.addComponent( methodWidget, 0 );
			
			// Two quality choices; getQualityValue reports true only for the second one, index 1.
			qualityWidget = new ChoiceGroupWidget(
					LinearLayoutWidget.Direction.Vertical,
					Strings[20],
					Strings[0],
					Strings[8]
					);

			delayTimeWidget.addComponent( qualityWidget, 0 );

			JLabel resultLabel = new JLabel( Strings[47] );
			
			verticalWidget = delayTimeWidget.createVertical( 0, Strings[48], 0 );
			
			verticalWidget.addComponent( resultLabel, 0 );
			verticalWidget.addHorzPair( new JLabel( Strings[32] ), 0, resultField, 8 );
			
			// The variable is reused for a new label that goes in the time window group.
			resultLabel = new JLabel( Strings[11] );
			
			verticalWidget = delayTimeWidget.createVertical( 0, Strings[2], 0 );
			
			verticalWidget.addComponent( timeWindowCheckBox, 0 );
			verticalWidget.addComponent( resultLabel, 0 );
			verticalWidget.addHorzPair( new JLabel( Strings[3] ), 0, timeWindowField, 8 );

			verticalWidget = delayTimeWidget.createVertical( 0, Strings[39], 0 );
			
			// secondRadio is placed above firstRadio, and the duration field follows them.
			verticalWidget.addComponent( secondRadio, 0 );
			verticalWidget.addComponent( firstRadio, 0 );
			
			verticalWidget.addHorzPair( new JLabel( Strings[18] ), 0, durationField, 5 );

			// The group makes the two radios exclusive.
			radioGroup.add( firstRadio );
			radioGroup.add( secondRadio );

			// secondRadio starts selected, so the duration field below starts disabled.
			secondRadio.setSelected( true );
			
			// Both radios route to actionPerformed, which re-applies the duration field's enabled
			// state on every click.
			secondRadio.addActionListener( this );
			firstRadio.addActionListener( this );
			
			durationField.setEnabled( firstRadio.isSelected() );
			
			delayTimeWidget.addStretch( 10 );
			
			tabs.addTab( Strings[10], delayTimeWidget );
			
			//////////////////////////////////       end tabs...
			
			LinearLayoutWidget buttonWidget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
			
			buttonWidget.addComponent( okButton, 0 );
			buttonWidget.addComponent( cancelButton, 0 );
			
			buttonWidget.addStretch( 10 );
			
			okButton.addActionListener( this );
			cancelButton.addActionListener( this );
			
			// The second argument is a BorderLayout region name taken from the string table.
			getContentPane().add( tabs, Strings[5] );
			getContentPane().add( buttonWidget, Strings[49] );
			
			// Application-modal, so setVisible(true) in showDialog blocks until the dialog is
			// disposed or hidden.
			setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			
			// Closing the window only hides it and leaves accepted untouched, so it stays false
			// from showDialog.
			setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );
			
			// Packing first gives the dialog its size; setLocationRelativeTo(null) then centers it
			// on the screen.
			pack();
			
			setTitle( Strings[23] );
			
			setLocationRelativeTo( null );
			}
		catch( Exception e )
			{
			ExceptionMonitor.add( e );
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////

	public void showDialog()
		{
		try
			{
			// Cleared on every showing so that an OK from an earlier showing does not carry over.
			accepted = false;
			
			DelayOption method = refraction.getDelayTimeMethod();

			int methodCode = DelayOptionCodes.toCode( method );
			
			// The model's method is converted to a widget index by DelayOptionCodes;
			// actionPerformed converts it back with fromCode.
			methodWidget.setSelectedIndex( methodCode );
			
			// The model's result multiplier is shown as a plain integer.
			resultField.setText( Integer.toString( refraction.getResultMultiplier() ) );
			
			// This blocks because the dialog is modal; control returns after OK, Cancel or
			// closing.
			setVisible( true );
			
			requestFocus();
			}
		catch( Exception e )
			{
			ExceptionMonitor.add( e );
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isEnabledChecked()
		{
		return enabledCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getMultiplier()
		{
		return Tools_Widget.extractDouble( multiplierField, 2.0, 1.0, 100.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isLayerSelected( int layerNumber )
		{
		// Converts the 1-based layer number to a list index and clamps it to 0..5. For example,
		// layer 0 gives -1, clamped to 0 (layer 1), and layer 9 gives 8, clamped to 5 (layer 6).
		// Out-of-range numbers read the nearest end layer instead of throwing.
		int layerIndex = layerNumber - 1;
		
		layerIndex = Math.max( 0, layerIndex );
		layerIndex = Math.min( layerCount - 1, layerIndex );
		
		return layerCheckBoxes.get( layerIndex  ).isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getLayerMinDelay( int layerNumber )
		{
		// Same 1-based to clamped index conversion as in isLayerSelected.
		int layerIndex = layerNumber - 1;
		
		layerIndex = Math.max( 0, layerIndex );
		layerIndex = Math.min( layerCount - 1, layerIndex );
		
		return Tools_Widget.extractDouble( layerMinFields.get( layerIndex ), 1000.0, 10.0, 30000.0 );
		}

	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getLayerMaxDelay( int layerNumber )
		{
		// Same clamped index conversion; the max field is parsed with the same three bounds as the
		// min field.
		int layerIndex = layerNumber - 1;
		
		layerIndex = Math.max( 0, layerIndex );
		layerIndex = Math.min( layerCount - 1, layerIndex );
		
		return Tools_Widget.extractDouble( layerMaxFields.get( layerIndex ), 1000.0, 10.0, 30000.0 );
		}

	////////////////////////////////////////////////////////////////////////////////////////////
	
	public Hashtable<Integer,Boolean> getLayerSelections()
		{
		// Keys run from 1 to layerCount, the same numbering isLayerSelected uses. A new table is
		// built on each call from the current check box states.
		Hashtable<Integer,Boolean> table = new Hashtable<Integer,Boolean>();
		
		for( int k = 0; k < layerCount; k++ )
			{
			table.put( k + 1, layerCheckBoxes.get( k ).isSelected() );
			}
		
		return table;
		}

	////////////////////////////////////////////////////////////////////////////////////////////
	
	public Hashtable<Integer,Double> getLayerMinDelays()
		{
		Hashtable<Integer,Double> table = new Hashtable<Integer,Double>();
		
		for( int k = 0; k < layerCount; k++ )
			{
			// Goes through getLayerMinDelay, so each entry is parsed exactly as a single read
			// would be.
			table.put( k + 1, getLayerMinDelay( k + 1 ) );
			}
		
		return table;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public Hashtable<Integer,Double> getLayerMaxDelays()
		{
		Hashtable<Integer,Double> table = new Hashtable<Integer,Double>();
		
		for( int k = 0; k < layerCount; k++ )
			{
			// Goes through getLayerMaxDelay, so the per-layer parsing is shared.
			table.put( k + 1, getLayerMaxDelay( k + 1 ) );
			}
		
		return table;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public boolean getQualityValue()
		{
		try
			{
			// Index 1 gives true. Any other index, or an exception (which is logged), gives false.
			return qualityWidget.getSelectedIndex() == 1;
			}
		catch( Exception e )
			{
			ExceptionMonitor.add( e );
			}
		
		return false;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isDefaultSelected()
		{
		return defaultCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isFirstGroupChecked()
		{
		return firstGroupCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isThirdGroupChecked()
		{
		return thirdGroupCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isSecondGroupChecked()
		{
		return secondGroupCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isFirstRadioSelected()
		{
		return firstRadio.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getDuration()
		{
		return Tools_Widget.extractDouble( durationField, 20.0, 1.0, 1000.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isTimeWindowSelected()
		{
		return timeWindowCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getTimeWindow()
		{
		return Tools_Widget.extractDouble( timeWindowField, 30.0, 5.0, 1000.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isDelayTimeOptionSelected()
		{
		return delayTimeOptionCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getVelocity()
		{
		return Tools_Widget.extractDouble( velocityField, 1000.0, 1.0, 20000.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getPercent()
		{
		return Tools_Widget.extractDouble( percentField, 30.0, 1.0, 100.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getMaxVelocity()
		{
		return Tools_Widget.extractDouble( maxVelocityField, 1000.0, 100.0, 8000.0 );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getShift()
		{
		return Tools_Widget.extractDouble( shiftField, 0.0, 0.0, 500.0  );
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isUseFlagSelected()
		{
		return useFlagCheckBox.isSelected();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public DelayOption getDelayTimeMethod()
		{
		// Maps the widget index directly: 1 gives JustUseUpholeTime, 2 gives None, and any other
		// index, including 0, gives SoftwareDeterminesBest.
		if( methodWidget.getSelectedIndex() == 1 )
			return DelayOption.JustUseUpholeTime;
		
		else if( methodWidget.getSelectedIndex() == 2 )
			return DelayOption.None;
		
		else
			return DelayOption.SoftwareDeterminesBest;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////

	public void handleGenericObjectListener( Object object, Object arg1 )
		{
		
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
		
	@Override
	public void actionPerformed( ActionEvent e )
		{
		try
			{
			// Runs for every action, radios and buttons alike, so the duration field is enabled
			// exactly when firstRadio is selected.
			durationField.setEnabled( firstRadio.isSelected() );
			
			if( e.getSource() == okButton )
				{
				int code = methodWidget.getSelectedIndex();
				
				// Reverse of the toCode conversion in showDialog.
				DelayOption method = DelayOptionCodes.fromCode( code );
				
				refraction.setDelayTimeMethod( method );
				
				// The result field is read as an integer by Tools_Widget.extractInteger before
				// being stored in the model.
				int multiplier = Tools_Widget.extractInteger( resultField, 4, 1, 11 );
				
				refraction.setResultMultiplier( multiplier );
				
				// Set before dispose, so when the blocked setVisible call in showDialog returns,
				// the caller already sees true.
				accepted = true;
				
				dispose();
				}
			
			// Cancel disposes without touching the model, so accepted stays false.
			if( e.getSource() == cancelButton )
				{
				dispose();
				}
			}
		catch( Exception ex )
			{
			ExceptionMonitor.add( ex );
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////
