/*
 * A pipeline worker that takes one Ensemble, can filter it by a value range, applies a pick to it
 * through EnsembleHelper, and passes the same Ensemble on as its single output. The Swing editor
 * is built once, lazily, in editorWidget, and takes its starting state from params. Every later
 * edit goes through writeParamsFromWidget, which copies the widgets back into params and can
 * broadcast the change; work reads those params on the next run. Every label and parameter key
 * comes from the string table filled by the static block, so the editor and work only share a
 * setting when they use the same table entry.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.AppContext;
import com.BrasaLin.Refraction.ConfigSnapshot;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.Picking.PickPlotWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This instance registers itself as the listener for its own text fields, checkboxes, combo,
 * button and plot widget, so all widget events come back to the handlers below.
 */
public class PickerWorker3 extends EnsembleWorker_Base 
 implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

	//-------------------------------------------------------------------------------------------
	//	M e m b e r   V a r i a b l e s
	//-------------------------------------------------------------------------------------------

	//		O u t p u t s

	protected Ensemble result = null;
	/**
	 * Holds the Ensemble last handed to work. It is assigned before the pick steps run, so it
	 * stays set even when a later pick step fails.
	 */
	protected float[] pickBuffer = null;

	/**
	 * Stays null until editorWidget runs. The parameter-writing methods test it first, because
	 * none of the widget fields exist before then.
	 */
	protected LinearLayoutWidget editorLayout;

	//		W i d g e t s

	protected JTextField valueField;
	/**
	 * Created disabled, so the user cannot type into it, but its text is still written to params
	 * on each save.
	 */
	protected JTextField pickedField;
	protected PickPlotWidget picker;
	protected JCheckBox enableCheckBox;
	protected JCheckBox overrideCheckBox;
	protected JTextField overrideField;
	protected JButton actionButton;
	protected JCheckBox autoCheckBox;
	protected JCheckBox filterCheckBox;

	/**
	 * Lower and upper bounds for the optional range filter that work applies before picking.
	 */
	protected JTextField minField;
	protected JTextField maxField;
	protected String title;
	protected JComboBox<String> indexCombo;

	//		C o n s t a n t s

	private static final String[] strings;

	//================================================================================================
	//===  C l a s s   I n i t i a l i z a t i o n
	//================================================================================================

	// Decodes the string table
	static {
		// The table has room for 52 entries, and the code indexes them from 0 to 51.
		String[] _initdata = new String[52];
		int _index = 0;
		String _text = "";
		int _text_len = _text.length();
		// _sz is the length of the chunk to read next. After each chunk, the character that
		// follows it in the text gives the length of the following chunk.
		char _sz = 3;
		int _pos = -1;
		L8:
		for(;;)
		{
			int _s = 9;
			_pos++;
			String _text_s = _text.substring(_pos, _pos + _sz);
			int _w = -1;
			for(;;)
			{
				char[] _chrs = _text_s.toCharArray();
				int _len = _chrs.length;
				for ( int _i = 0; _len > _i; _i++ )
				{
					int _z = 0;
					switch ( _i % 7 )
					{
						case 0:
							_z = 0x3b;
							break;
						case 1:
							_z = 0x64;
							break;
						case 2:
							_z = 0x56;
							break;
						case 3:
							_z = 0x74;
							break;
						case 4:
							_z = 0x18;
							break;
						case 5:
							_z = 0x66;
							break;
						default:
							_z = 0x7a;
					}
					// Each character is XORed with the stage key _s combined with one of seven
					// keys chosen by its position modulo 7, so the key pattern repeats every seven
					// characters of a chunk.
					_chrs[ _i ] = (char)( _chrs[ _i ] ^ ( _s ^ _z ) );
				}
				switch ( _w )
				{
					case 0:
						_initdata[ _index++ ] = new String( _chrs ).intern();
						_pos += _sz;
						if ( _pos < _text_len )
						{
							_sz = _text.charAt( _pos );
							break;
						}
						break L8;
					default:
						_initdata[ _index++ ] = new String( _chrs ).intern();
						_pos += _sz;
						if ( _pos < _text_len )
						{
							_sz = _text.charAt( _pos );
							continue L8;
						}
						// When the first text runs out, the loop moves to a second text, starting
						// with a chunk length of 14 and key 105. In that stage (_w == 0), running
						// out of text leaves the whole loop through break L8.
						_text = "";
						_text_len = _text.length();
						_sz = 14;
						_pos = -1;
						break;
				}
				_s = 105;
				_pos++;
				_text_s = _text.substring(_pos, _pos + _sz);
				_w = 0;
			}
		}
		// The static final field is assigned only after the whole table is filled, so no instance
		// code can see a partial table.
		strings = _initdata;
	}

	//================================================================================================
	//===  C o n s t r u c t o r
	//================================================================================================

	//=========================
	public PickerWorker3()
	//=========================
	{
		// The worker metadata is set inside try so that a failure is recorded by ExceptionMonitor
		// instead of escaping the constructor.
		title = strings[46];

		try {
			acceptsInput = true;
			workerName = strings[19];
			workerCategory = strings[49];
			workerDescription = strings[20];
			producesOutput = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}//end PickerWorker3

	//=================================
	@Override
	public String uniqueID()
	//=================================
	{ return strings[2]; }

	//=======================================================================
	public void handleParameterWidgetChanged(Object value)
	//=======================================================================
	{try {
		// Runs with broadcast true, so a change made in a parameter widget also notifies
		// listeners.
		writeParamsFromWidget(true);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end handleParameterWidgetChanged

	//===============================================
	@Override
	public void getParametersFromWidget()
	//===============================================
	{try {
		// Before the editor exists there are no widget values to read. Unlike the event handlers,
		// this call saves without broadcasting.
		if (editorLayout == null) return;
		writeParamsFromWidget(false);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end getParametersFromWidget

	//====================================
	@Override
	public boolean hasEditorWidget() { return true; }
	//====================================

	//========================================================================================
	@Override
	public JComponent editorWidget() throws Exception
	//========================================================================================
	{
		// Read once, before the widgets are built, so the combo contents and the button label both
		// follow the active state at the time the editor is first requested.
		int activeFlag = editorState.isActive() ? 1 : 0;
		try {
			// The editor is built on the first call only; later calls return the same layout and
			// do not reload it from params.
			if ( editorLayout == null )
			{
				RefractionContext context = RefractionContext.instance();
				boolean user = context.isUserMode();
				editorLayout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
				String _text = strings[17];
				JLabel label = new JLabel( _text );
				label.setBorder( BorderFactory.createRaisedBevelBorder() );
				double dValue = params.double_get( strings[13], 0.0D );
				pickedField = new JTextField( strings[5] );
				pickedField.addActionListener( this );
				pickedField.setEnabled( false );
				valueField = new JTextField( Double.toString( dValue ) );
				valueField.addActionListener( this );
				picker = new PickPlotWidget();
				picker.changeNotifier().addListener( this );
				enableCheckBox = new JCheckBox( strings[32] );
				enableCheckBox.addActionListener( this );
				indexCombo = new JComboBox<>();
				indexCombo.addItem( strings[51] );
				int i = 1;
				// When active, the loop adds numbered entries for i = 1 through 9 after the first
				// entry, giving 10 items. It ends when i reaches 10 and then selects from params.
				while ( true )
				{
					if ( i < 10 )
					{
						try {
							String indexText = String.format( strings[29], i );
							indexCombo.addItem( indexText );
							i++;
							// When not active, only one numbered entry is added and the selection is left as is
							if ( activeFlag == 0 ) break;
							continue;
						} catch ( Exception e3 ) {
							throw passThroughException( e3 );
						}
					}
					// The stored index is clamped to 0..6 before it is selected. For example, a
					// saved 8 becomes 6 and a saved -3 becomes 0. The item listener is attached
					// only after this, so the initial selection does not trigger a save.
					int index = params.int_get( strings[1], 0 );
					index = Math.max( index, 0 );
					index = Math.min( index, 6 );
					indexCombo.setSelectedIndex( index );
					indexCombo.addItemListener( this );
					break;
				}
				boolean selected = params.bool_get( strings[35], false );
				enableCheckBox.setSelected( selected );
				overrideCheckBox = new JCheckBox( strings[41] );
				overrideCheckBox.addActionListener( this );
				boolean bOverride = params.bool_get( strings[33], false );
				overrideCheckBox.setSelected( bOverride );
				overrideField = new JTextField();
				overrideField.addActionListener( this );
				// The field shows the default text unless params holds a double under the tested
				// key; in that case it shows the stored value, or 100.0 when the read key has
				// none.
				overrideField.setText( strings[0] );
				if ( params.double_exists( strings[31] ) )
				{
					dValue = params.double_get( strings[12], 100.0D );
					overrideField.setText( Double.toString( dValue ) );
				}
				// Although the counter is named col, it is passed as the first argument of
				// addSimple for each of the three label and field pairs.
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget( 3, 0 );
				int col = 0;
				grid.addSimple( col++, new JLabel( strings[30] ), pickedField );
				grid.addSimple( col++, new JLabel( strings[9] ), picker );
				grid.addSimple( col++, new JLabel( strings[4] ), valueField );
				boolean autoSelect = params.bool_get( strings[48], true );
				autoCheckBox = new JCheckBox( strings[16] );
				editorLayout.addComponent( autoCheckBox, 0 );
				autoCheckBox.setSelected( autoSelect );
				autoCheckBox.addActionListener( this );
				editorLayout.addHorzPair( enableCheckBox, 0, indexCombo, 10 );
				// The combo's enabled state, and the override field's editable and enabled state,
				// start out matching their checkboxes; writeParamsFromWidget keeps them matched
				// after each change.
				indexCombo.setEnabled( enableCheckBox.isSelected() );
				editorLayout.addHorzPair( overrideCheckBox, 0, overrideField, 10 );
				overrideField.setEditable( overrideCheckBox.isSelected() );
				overrideField.setEnabled( overrideCheckBox.isSelected() );
				editorLayout.createGapLabel( 20 );
				GridLayoutWidget filterGrid = editorLayout.createGridLayoutWidget( 0, strings[42], 0 );
				int row = 0;
				filterCheckBox = new JCheckBox( strings[14] );
				filterCheckBox.setSelected( params.bool_get( strings[25], false ) );
				filterGrid.addComponent( filterCheckBox, row, 1, 1.0D, 10.0D );
				row++;
				minField = new JTextField( params.string_get( strings[15], "" ) );
				maxField = new JTextField( params.string_get( strings[50], strings[18] ) );
				filterGrid.addSimple( row++, new JLabel( strings[28] ), minField );
				filterGrid.addSimple( row++, new JLabel( strings[36] ), maxField );
				// The button label depends on the user mode and the active state
				String buttonText = "";
				// In user mode an active worker gets one label. An inactive worker, or any worker
				// outside user mode, gets the other label.
				if ( user )
				{
					buttonText = strings[47];
					if ( activeFlag == 0 )
						buttonText = strings[7];
				}
				else buttonText = strings[7];
				actionButton = editorLayout.createButton( buttonText, this, 0 );
				editorLayout.addStretch( 10 );
				// Shrinks the font by 2 across the whole editor after every widget has been added.
				Tools_FontChanger.changeSizeOfFont( editorLayout, -2, null, true );
			}
			return editorLayout;
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
			throw ex;
		}

	}//end editorWidget

	//======================================
	@Override
	public String getColumnName()
	//======================================
	{try {
		// Returns the same table entry that work uses as the pick header name.
		return strings[34];
	}
	catch (Exception ex) {ExceptionMonitor.add(ex); return "";}
	}//end getColumnName

	//========================================================================
	public void handleGenericObjectListener(Object source, Object param)
	//========================================================================
	{try {
		// Only changes from this worker's own plot widget count, and they are broadcast only while
		// the application-wide flag allows pick broadcasts.
		if (source != picker) return;
		if (AppContext.instance().broadcastPickChanges) broadcast(this, strings[8]);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end handleGenericObjectListener

	//==============================
	public void reloadEditorWidgetFromParams()
	//==============================
	{}//end reloadEditorWidgetFromParams

	//=============================
	public void markReloadNeeded()
	//=============================
	{try {
		// Sets a flag in params and leaves the widgets untouched.
		params.bool_put(strings[38], true);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}
	}//end markReloadNeeded

	//===================================================
	protected void writeParamsFromWidget(boolean broadcast)
	//===================================================
	{try {
		if (editorLayout == null) return;
		// Each field is read through Tools_Widget.extractDouble with a fallback value and a pair
		// of bounds. Here they are 0.0 and -200000 to 200000; the override field below uses 100.0
		// and 0 to 200000.
		double dval = Tools_Widget.extractDouble(valueField, 0.0, -200000.0, 200000.0);
		params.double_put(strings[11], dval);
		String text = pickedField.getText();
		params.string_put(strings[27], text);
		boolean check = autoCheckBox.isSelected();
		params.bool_put(strings[43], check);
		boolean ensembleFilter = enableCheckBox.isSelected();
		params.bool_put(strings[21], ensembleFilter);
		int combo = indexCombo.getSelectedIndex();
		params.int_put(strings[40], combo);
		// Refreshed on every save, so toggling the checkbox enables or disables the combo without
		// a separate handler.
		indexCombo.setEnabled(enableCheckBox.isSelected());
		double dForce = Tools_Widget.extractDouble(overrideField, 100.0, 0.0, 200000.0);
		try {
			check = overrideCheckBox.isSelected();
			params.bool_put(strings[37], check);
			params.double_put(strings[12], dForce);
			overrideField.setEditable(overrideCheckBox.isSelected());
			overrideField.setEnabled(overrideCheckBox.isSelected());
			boolean applyFilter = filterCheckBox.isSelected();
			params.bool_put(strings[10], applyFilter);
			dval = Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0);
			params.double_put(strings[45], dval);
			dval = Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0);
			params.double_put(strings[26], dval);
			// The broadcast comes last, after every param has been written, so listeners see a
			// complete set of values.
			if (broadcast) broadcast(this, strings[44]);
		}
		catch (Exception ex) {throw passThroughException(ex);}
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end writeParamsFromWidget

	//=========================================
	@Override
	public void itemStateChanged(ItemEvent e)
	//=========================================
	{try {
		// Fired by the index combo; it saves the new selection and broadcasts it.
		writeParamsFromWidget(true);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end itemStateChanged

	//====================================================
	@Override
	public void actionPerformed(ActionEvent a)
	//====================================================
	{try {
		// The button only broadcasts its own message without saving. Any other action source, such
		// as a text field or checkbox, saves and broadcasts.
		if (actionButton == a.getSource())
			broadcast(this, strings[24]);
		else
			writeParamsFromWidget(true);
	}
	catch (Exception ex) {ExceptionMonitor.add(ex);}

	}//end actionPerformed

	//==========================================================
	protected void work(Ensemble ensemble) throws Exception
	//==========================================================
	{

		try {
			double dmin = 0.0D;
			double dmax = 100000.0D;
			boolean applyFilter = false;
			// The range filter runs only while the worker is active and its checkbox param is set.
			// In that case both bounds come from params with a default of 0.0, which replaces the
			// 100000 upper bound set above.
			if (workState.active) {
				applyFilter = params.bool_get(strings[10], false);
				dmin = params.double_get(strings[45], 0.0);
				dmax = params.double_get(strings[26], 0.0);
				try {
					if (applyFilter)
						ensemble.filter(strings[22], strings[23], dmin, dmax);
				} catch (Exception ex) {
					throw passThroughException(ex);
				}
			}
			RefractionContext context = RefractionContext.instance();
			boolean user = context.isUserMode();
			result = ensemble;
			double dSelect = 0.0D;
			dSelect = params.double_get(strings[11], 0.0);
			String headerName = strings[34];
			boolean apply = params.bool_get(strings[39], false);
			boolean ensembleFilter = params.bool_get(strings[21], false);
			int filterIndex = params.int_get(strings[40], 0);
			boolean applyAuto = params.bool_get(strings[43], true);
			ConfigSnapshot cs = AppContext.instance().currentConfig();
			// The pick value, the ensemble filter flag with its index, and the auto flag all come
			// from params written by the editor, so the widgets change the result only after a
			// save.
			EnsembleHelper.applyPick(ensemble, headerName, cs, (float)dSelect, ensembleFilter, filterIndex, applyAuto);
			apply = params.bool_get(strings[37], false);
			// When override is on, a forced pick at the override value (default 100.0) is added
			// for the same header after the normal pick.
			if (apply) {
				double dForce = params.double_get(strings[12], 100.0);
				EnsembleHelper.forcePick(ensemble, headerName, (float)dSelect, (float)dForce);
			}//if apply
			try {
				ensemble.pickPlotData().addRequiredPick(headerName);
				// Every run registers the header as a required pick. Outside user mode it is also
				// drawn as a red filled oval of size 9.
				if ( !user )
					ensemble.pickPlotData().add(
					headerName,
					Color.red,
					9,
					Java2D_PointSymbol.FilledOval);
			} catch (Exception ex) {
				throw passThroughException(ex);
			}
			// Reached only when every step above succeeded. On failure the catch below records the
			// error and marks the work as failed instead of throwing.
			pickCreated = true;
			pickName = headerName;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			workErrorMessage = ex.getMessage();
		}

	}//end work

	//===================================================
	public int outputCount() { return 1; }
	//===================================================

	//===================================================
	public boolean outputValid(int outputToken) throws Exception
	//===================================================
	{
		try {
			// Only token 0 exists, and it counts as valid only after work has assigned an
			// ensemble.
			if (outputToken != 0) return false;
			return ( result != null );
		} catch (Exception ex) { throw passThroughException(ex); }
	}//end outputValid

	//===================================================
	public String outputName(int outputToken) throws Exception
	//===================================================
	{
		try {
			if (outputToken == 0) return strings[3];
		} catch (Exception ex) {	throw passThroughException(ex); }
		// Every token other than 0 gets the fallback name.
		return strings[6];
	}//end outputName

	//====================================================
	@Override
	public Ensemble output(int outputToken) throws Exception
	//====================================================
	{
		try {
			// Any token other than 0 yields null.
			if (outputToken == 0) return result;
		} catch (Exception ex) { throw passThroughException(ex); }
		return null;
	}//end output

	//====================================================
	//-----------------------------------------------------
	private static Exception passThroughException(Exception ex)
	//-----------------------------------------------------
	{
		// Returns the exception unchanged, so callers can write throw passThroughException(ex) and
		// rethrow the original exception.
		return ex;
	}

}//end PickerWorker3
