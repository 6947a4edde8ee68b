/*
 * A wizard page that collects the option values for a SEG-Y import and writes them into a shared
 * SegyImportSettings object. The constructor stacks three sub-panels vertically, adds a four-row
 * grid holding a checkbox, a text field, a six-entry combo box and a count field, and registers
 * the page with the format selector's listener. validateInput defers entirely to the flags panel,
 * and applyToOptions copies every control's current value into the settings. Each method catches
 * its exceptions and hands them to ExceptionMonitor instead of propagating them.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.DataFlags;
import com.BrasaLin.Windows.Shared.FormatSelectWidget;
import com.BrasaLin.Windows.Shared.NumericWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	// data members
	protected SegyImportSettings options;
	protected DataFlags geometryPanel = new DataFlags( 3, DataFlags.FlagSet.Statics );
	protected FormatSelectWidget inputPanel = new FormatSelectWidget( 3, STRINGS[1] );
	protected NumericWidget formatPanel = new NumericWidget( 3 );
	/**
	 * Starts unselected, and its state is stored as reverseOrder when options are applied.
	 */
	protected JCheckBox enabledCheckBox = new JCheckBox( STRINGS[15] );
	/**
	 * Its text is parsed as a number only in applyToOptions, so invalid text is not noticed while
	 * the user types.
	 */
	protected JTextField paramField = new JTextField( STRINGS[9] );
	/**
	 * Filled with six fixed entries in the constructor; its selected position is stored with an
	 * offset of one.
	 */
	protected JComboBox<String> choiceCombo = new JComboBox<String>();
	protected JTextField countField = new JTextField( STRINGS[7] );

	public ImportOptionsPage( SegyImportSettings settings )
	{
		super( Direction.Vertical, 3, null );
		try
		{
			// The reference is kept, not copied, so later edits by this page land in the caller's
			// object.
			options = settings;
			addComponent( geometryPanel, 0 );
			addComponent( inputPanel, 0 );
			addComponent( formatPanel, 0 );
			enabledCheckBox.setSelected( false );
			// Each grid row holds a leading label, the control, and a trailing label.
			GridLayoutWidget gp = createGridLayoutWidget( 0 , STRINGS[10], 0 );
			JLabel label = new JLabel( " " );
			int row = 0;
			gp.addSimple( row ++, label, enabledCheckBox, new JLabel( " " ) );
			label = new JLabel( STRINGS[2] );
			gp.addSimple( row ++, label, paramField, new JLabel( " " ) );
			label = new JLabel( STRINGS[13] );
			gp.addSimple( row ++, label, choiceCombo, new JLabel( STRINGS[4] ) );
			label = new JLabel( STRINGS[11] );
			gp.addSimple( row ++, label, countField, new JLabel( STRINGS[0], JLabel.LEFT ) );
			choiceCombo.addItem( STRINGS[6] );
			choiceCombo.addItem( STRINGS[12] );
			choiceCombo.addItem( STRINGS[5] );
			choiceCombo.addItem( STRINGS[3] );
			choiceCombo.addItem( STRINGS[8] );
			choiceCombo.addItem( STRINGS[14] );
			addStretch( 10 );
			// Registering here links this page to format changes made in the selector panel.
			inputPanel.getFormatListener().addListener( this );

		}
		catch ( Exception ex )
		{
			// A failure here leaves the page partly built, because the layout steps after the
			// failing one are skipped.
			ExceptionMonitor.add( ex );

		}

	}

	// implement WizardPage methods
	@Override
	public GenericObjectListener getListener() { return null; }
	@Override
	public void onPageShow() {}
	@Override
	public void onPageHide() {}

	// implement ActionListener methods
	@Override
	public void actionPerformed( ActionEvent e )
	{
		try
		{
			handleGenericObjectListener( null, null );

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );

		}

	}

	// implement Listener methods
	public void handleGenericObjectListener( Object sender, Object data )
	{

	}

	// implemente WizardPage methods
	@Override
	public boolean validateInput()
	{
		try
		{
			// Only the flags panel decides validity; the text, combo and count fields are not
			// checked until applyToOptions parses them.
			return geometryPanel.isSelectionValid();

		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			// Any exception during the check counts as invalid input, so the wizard cannot proceed
			// on an error.
			return false;

		}

	}

	@Override
	public void applyToOptions()
	{
		try
		{
			options.yUnits = inputPanel.getSelectedFormat();
			options.title = geometryPanel.getSelectedFlags();
			options.xUnits = formatPanel.getNumericValue();
			// The parsed double is narrowed to float before it is stored in spacing.
			options.spacing = (float) Tools_Widget.extractDouble( paramField, 25.0, 10.0, 200.0 );
			options.reverseOrder = enabledCheckBox.isSelected();
			// Maps combo positions 0 to 5 onto 1 to 6, so the third entry (index 2) stores 3; with
			// no selection, getSelectedIndex returns -1 and 0 is stored.
			options.offsetIndex = 1 + choiceCombo.getSelectedIndex();
			// The count text is read as an integer through the same helper, with the bounds 0 and
			// 100000 passed alongside the field.
			options.shotIndex = Tools_Widget.extractInteger( countField, 0, 0, 100000 );

		}
		catch ( Exception ex )
		{
			// Fields assigned before the failing step keep their new values, so the settings may
			// be only partly updated.
			ExceptionMonitor.add( ex );

		}

	}

	// private static data members
	private static final String[] STRINGS;
	// decode the string table
	static {
		// Fills STRINGS once, at class initialization; this finishes before any constructor runs,
		// so the field initializers above can index the table safely.
		String[] decoded = new String[16];
		int count = 0;
		String s = "";
		int length = "".length();
		char key = (char) 15;
		int pos = -1;
		outer:
		while ( true ) {
			int seed = 105;
			pos++;
			String string = s.substring( pos, pos + key );
			int mode = -1;
			while ( true ) {
				char[] cArray = string.toCharArray();
				for ( int j = 0; j < cArray.length; j++ ) {
					int mask;
					switch ( j % 7 ) {
					case 0:
						mask = 19;
						break;
					case 1:
						mask = 127;
						break;
					case 2:
						mask = 75;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 114;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 73;
						break;
					}
					// Each character is XORed with the current seed combined with one of seven
					// masks, chosen by the character's position modulo 7.
					cArray[j] = (char) ( cArray[j] ^ ( seed ^ mask ) );
				}
				string = new String( cArray ).intern();
				switch ( mode ) {
				case 0:
					decoded[count ++] = string;
					if ( ( pos += key ) < length ) {
						key = s.charAt( pos );
						break;
					}
					break outer;
				default:
					decoded[count ++] = string;
					if ( ( pos += key ) < length ) {
						key = s.charAt( pos );
						continue outer;
					}
					s = "";
					length = "".length();
					key = (char) 30;
					pos = -1;
					break;
				}
				seed = 83;
				pos++;
				string = s.substring( pos, pos + key );
				mode = 0;
			}

		}
		STRINGS = decoded;

	}

}
