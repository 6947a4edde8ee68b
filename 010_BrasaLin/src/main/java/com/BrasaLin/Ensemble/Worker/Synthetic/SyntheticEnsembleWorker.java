/*
 * Builds synthetic ensembles, one per shot, from numeric settings the user edits in a two-tab
 * Swing form. editorWidget fills the form from the shared parameter tree. Edits and events call
 * storeWidgetValues, which writes the form back into that tree. prepareSource resets the shot
 * counter. Each hasMoreEnsembles call then has the SyntheticCreator fill the single reused
 * shotEnsemble, which nextEnsemble returns. The shot counter, the creator, the parameter tree and
 * shotEnsemble are shared by these calls, so the order of calls matters.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An input worker that generates synthetic ensembles with a SyntheticCreator.
 */

public class SyntheticEnsembleWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
   {
	//////////////////////////////////////////////////////////////////
	// /// P U B L I C - M E T H O D S ///////////////////////////////
	//////////////////////////////////////////////////////////////////

	/////////////////////////
	// // Default constructor
	public SyntheticEnsembleWorker()
	   {
		try
		   {
			// Name, category and description all come from the decoded string table. The flags
			// mark this worker as a source that takes no input, so it is driven through
			// prepareSource, hasMoreEnsembles and nextEnsemble.
			workerName = strings[46];
			workerCategory = strings[47];
			workerDescription = strings[26];
			acceptsInput = false;
			isSink = false;
			isSource = true;
			}
		catch( Exception e )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			}
		}

	/////////////////////////
	// // Unique ID
	@Override
	public String uniqueID()
	   {
		// The ID comes from the same static table as every other string here, so it is fixed for
		// the class.
		return strings[14];
		}

	/////////////////////////
	// // Prepare to generate ensembles
	@Override
	public boolean prepareSource()
	   {
		try
		   {
			// Resetting to zero makes the next hasMoreEnsembles call rebuild the geometry and
			// velocity model from the current parameters before the first shot.
			shotIndex = 0;
			return true;
			}
		catch( Exception e )
			{
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			return false;
			}
		}

	/////////////////////////
	// // Are there more ensembles to generate?
	@Override
	public boolean hasMoreEnsembles()
	   {
		try
			{
			// The creator is made lazily on first use, so percentDone reports 0 until generation
			// has started.
			if( creator == null )
				creator = new SyntheticCreator();

			// Geometry and velocity model are built only for the first shot of a run, so parameter
			// edits made in mid-run do not change them until prepareSource resets the counter.
			if( shotIndex == 0 )
			   {
				creator.createGeometry( parameters );
				creator.setVelocityModel( parameters );
				}

			// Generation ends once the counter reaches the creator's shot count. With a count of
			// 3, calls with shotIndex 0, 1 and 2 return true and the fourth returns false.
			if( shotIndex >= creator.shotCount() )
				return false;

			// Shot numbers are offset from the index, so the first shot is 1000, the second 1001,
			// and so on.
			int shotNumber = shotIndex + 1000;

			// The same Ensemble object is emptied and refilled for every shot, so a caller must
			// finish with the one from nextEnsemble before calling this again.
			shotEnsemble.clearTraces( false );

			// Widget values are written to the parameter tree before each shot, so the checkbox
			// state read on the next line matches what is stored.
			storeWidgetValues( false );

			creator.createEnsemble( shotEnsemble, shotNumber, optionCheckBox.isSelected() );

			// The counter advances only after the ensemble is filled. An exception before this
			// point leaves it unchanged and returns false, which ends the run.
			shotIndex++;

			return true;
			}
		catch( Exception e )
			{
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			return false;
			}
		}

	/////////////////////////
	// // Get the next ensemble
	@Override
	public Ensemble nextEnsemble()
	   {
		try
			{
			// Returns the shared shotEnsemble filled by the last successful hasMoreEnsembles call,
			// not a copy.
			return shotEnsemble;
			}
		catch( Exception e )
			{
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			return null;
			}
		}

	//////////////////////////////////////////////////////////////////
	// /// P U B L I C - I N T E R F Ac E /////////////////////////////
	//////////////////////////////////////////////////////////////////

	/////////////////////////
	// // When an item state change event occurs
	@Override
	public void itemStateChanged( ItemEvent e )
	   {
		try
		   {
			// A checkbox toggle saves the form without broadcasting, unlike actionPerformed.
			getParametersFromWidget();
			}
		catch( Exception ex )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( ex );
			}
		}

	/////////////////////////
	// // Whether this worker provides an editor widget
	@Override
	public boolean hasEditorWidget()
	   {
		return true;
		}

	/////////////////////////
	// // Return widget to edit parameters
	@Override
	public JComponent editorWidget() throws Exception
	   {
		// The result of this call is kept until after the form is built, where a null result makes
		// the method raise RefractionModel's current count by one.
		RefractionModel[] models = CallGuard.models();
		try
		   {
			// Each field is loaded from the parameter tree under its key, passing the same default
			// that storeWidgetValues uses for that field.
			parameters.int_get( sampleCountField, strings[31], 1000 );
			parameters.int_get( traceCountField, strings[25], 2000 );
			parameters.int_get( shotIntervalField, strings[24], 500 );
			parameters.double_get( sourceSpacingMinField, strings[13], 100.0 );

			parameters.double_get( sourceSpacingMaxField, strings[20], 800.0 );
			parameters.double_get( receiverSpacingMinField, strings[44], 100.0 );
			parameters.double_get( receiverSpacingMaxField, strings[2], 800.0 );
			parameters.double_get( dataScaleXField, strings[15], 100000.0 );

			parameters.double_get( dataScaleYField, strings[40], 100000.0 );
			parameters.double_get( depthTopField, strings[51], 300.0 );
			parameters.double_get( depthMidField, strings[23], 300.0 );
			parameters.double_get( depthBottomField, strings[52], 300.0 );

			parameters.double_get( velocity1Field, strings[55], 3000.0 );
			parameters.double_get( velocity2Field, strings[5], 5000.0 );
			parameters.double_get( velocity3Field, strings[60], 7000.0 );
			parameters.double_get( velocity4Field, strings[21], 9000.0 );

			// A new tab pane is made on every call. editorTabs becoming non-null is also what lets
			// storeWidgetValues start writing values.
			editorTabs = new JTabbedPane();

			//////////////////////////////////////////////////////
			// Geometry fields

			GridLayoutWidget gridWidget = new GridLayoutWidget( 3, null );
			int row = 0;
			gridWidget.addSimple( row++, sampleCountLabel, sampleCountField );
			gridWidget.addSimple( row++, traceCountLabel, traceCountField );
			gridWidget.addSimple( row++, shotIntervalLabel, shotIntervalField );

			gridWidget.addSimple( row++, sourceSpacingMinLabel, sourceSpacingMinField );
			gridWidget.addSimple( row++, sourceSpacingMaxLabel, sourceSpacingMaxField );
			gridWidget.addSimple( row++, receiverSpacingMinLabel, receiverSpacingMinField );
			gridWidget.addSimple( row++, receiverSpacingMaxLabel, receiverSpacingMaxField );

			// The spacer label fills both columns of a row to leave a visual gap between groups.
			gridWidget.addSimple( row++, spacerLabel, spacerLabel );

			gridWidget.addSimple( row++, dataScaleXLabel, dataScaleXField );
			gridWidget.addSimple( row++, dataScaleYLabel, dataScaleYField );

			editorTabs.add( gridWidget, strings[56] );

			//////////////////////////////////////////////////////
			// Velocity model fields

			LinearLayoutWidget multiWidget = LinearLayoutWidget.vert( 3, null );

			// The checkbox and the time field live only on the second tab. The time field is
			// created here, so it stays null until this method has run.
			optionCheckBox.setSelected( parameters.bool_get( strings[33] ) );

			double startTime = parameters.double_get( strings[18], 2000.0 );
			timeStepField = new JTextField( Double.toString( startTime ) );
			// Pressing Enter in the time field reaches actionPerformed, which saves and
			// broadcasts.
			timeStepField.addActionListener( this );

			multiWidget.addHorzPair( optionCheckBox, 0, new JLabel( strings[34] ), 10 );
			multiWidget.addHorzPair( new JLabel( strings[32] ), 0, timeStepField, 10 );

			// The depth and velocity rows go into a grid nested inside the vertical layout, below
			// the checkbox and time rows.
			gridWidget = multiWidget.createGridLayoutWidget( 0, null, 0 );
			row = 0;

			gridWidget.addSimple( row++, depthTopLabel, depthTopField );
			gridWidget.addSimple( row++, depthMidLabel, depthMidField );
			gridWidget.addSimple( row++, depthBottomLabel, depthBottomField );

			gridWidget.addSimple( row++, spacerLabel, spacerLabel );

			gridWidget.addSimple( row++, velocity1Label, velocity1Field );
			gridWidget.addSimple( row++, velocity2Label, velocity2Field );
			gridWidget.addSimple( row++, velocity3Label, velocity3Field );
			gridWidget.addSimple( row++, velocity4Label, velocity4Field );

			//////////////////////////////////////////////////////

			editorTabs.add( multiWidget, strings[61] );
			}
		catch( Exception e )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			// Unlike the other methods, failures here are logged and also rethrown, so the caller
			// learns that no form was produced.
			throw e;
			}
		if( models == null )
			{
			RefractionModel.setCurrentCount( RefractionModel.currentCount() + 1 );
			}
		return editorTabs;
		}

	/////////////////////////
	// // reloadEditorWidgetFromParams
	public void reloadEditorWidgetFromParams()
	   {
		}

	/////////////////////////
	// // Set the parameters to the editor widgets' current values.
	@Override
	public void getParametersFromWidget()
	   {
		try
		   {
			// Saves without broadcasting, so callers that need listeners told must use
			// actionPerformed or storeWidgetValues(true).
			storeWidgetValues( false );
			}
		catch( Exception e )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			}
		}

	/////////////////////////
	// // actionPerformed
	@Override
	public void actionPerformed( ActionEvent e )
	   {
		try
		   {
			getParametersFromWidget();
			// Saving comes before the broadcast, so listeners see updated parameters.
			broadcast( this, strings[63] );
			}
		catch( Exception e2 )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e2 );
			}
		}

	/////////////////////////
	// // insertUpdate
	@Override
	public void insertUpdate( DocumentEvent e )
	   {
		try
		   {
			// All three document callbacks save quietly on every text change, without
			// broadcasting.
			storeWidgetValues( false );
			}
		catch( Exception e2 )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e2 );
			}
		}

	/////////////////////////
	// // removeUpdate
	@Override
	public void removeUpdate( DocumentEvent e )
	   {
		try
		   {
			storeWidgetValues( false );
			}
		catch( Exception e2 )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e2 );
			}
		}

	/////////////////////////
	// // changedUpdate
	@Override
	public void changedUpdate( DocumentEvent e )
	   {
		try
		   {
			storeWidgetValues( false );
			}
		catch( Exception e2 )
		   {
			com.SoldeBex.Shared.ExceptionMonitor.add( e2 );
			}
		}

	/////////////////////////
	// // Store the editor widgets' values into the parameter tree
	public void storeWidgetValues( boolean broadcastChange )
	   {
		try
		   {
			// Before editorWidget has run there is no form to read, so nothing is written and the
			// parameter tree keeps its values.
			if( editorTabs == null )
				return;  // editor widget not built yet

			// Each value is read with the same default as in editorWidget plus two more numeric
			// arguments; the first three give integers, the rest doubles.
			int int1 = Tools_Widget.extractInteger( sampleCountField, 1000, 1, 1000000 );
			int int2 = Tools_Widget.extractInteger( traceCountField, 2000, 1, 3000000 );
			int int3 = Tools_Widget.extractInteger( shotIntervalField, 500, 1, 10000000 );
			double double1 = Tools_Widget.extractDouble( sourceSpacingMinField, 100.0, 1.0, 1000.0 );

			double double2 = Tools_Widget.extractDouble( sourceSpacingMaxField, 800.0, 1.0, 10000.0 );
			double double3 = Tools_Widget.extractDouble( receiverSpacingMinField, 100.0, 1.0, 1000.0 );
			double double4 = Tools_Widget.extractDouble( receiverSpacingMaxField, 800.0, 1.0, 10000.0 );
			double double5 = Tools_Widget.extractDouble( dataScaleXField, 100000.0, 0.0, Double.MAX_VALUE );

			double double6 = Tools_Widget.extractDouble( dataScaleYField, 100000.0, 0.0, Double.MAX_VALUE );
			double double7 = Tools_Widget.extractDouble( depthTopField, 300.0, 1.0, 100000000.0 );
			double double8 = Tools_Widget.extractDouble( depthMidField, 300.0, 1.0, 100000000.0 );
			double double9 = Tools_Widget.extractDouble( depthBottomField, 300.0, 1.0, 100000000.0 );

			double double10 = Tools_Widget.extractDouble( velocity1Field, 3000.0, 50.0, 1000000.0 );
			// Each later velocity's third argument is the previous velocity plus one. For example,
			// velocity1 at 3000 gives 3001 for velocity2, and velocity2 at 5000 gives 5001 for
			// velocity3.
			double double11 = Tools_Widget.extractDouble( velocity2Field, 5000.0, double10 + 1.0, 1000000.0 );
			double double12 = Tools_Widget.extractDouble( velocity3Field, 7000.0, double11 + 1.0, 1000000.0 );
			double double13 = Tools_Widget.extractDouble( velocity4Field, 9000.0, double12 + 1.0, 1000000.0 );

			parameters.int_put( strings[37], int1 );
			parameters.int_put( strings[62], int2 );
			parameters.int_put( strings[45], int3 );
			parameters.double_put( strings[3], double1 );

			parameters.double_put( strings[27], double2 );
			parameters.double_put( strings[50], double3 );
			parameters.double_put( strings[9], double4 );
			parameters.double_put( strings[29], double5 );

			parameters.double_put( strings[30], double6 );

			// The checkbox state is stored with the other settings so the next hasMoreEnsembles
			// call and editorWidget see it.
			boolean optionChecked = optionCheckBox.isSelected();
			parameters.bool_put( strings[54], optionChecked );

			// The time field is read only here, after the checkbox. It exists because editorTabs
			// is set only by editorWidget, which creates it.
			double startTime = Tools_Widget.extractDouble( timeStepField, 2000.0, 0.0, 20000.0 );
			try
				{
				parameters.double_put( strings[39], startTime );
				parameters.double_put( strings[58], double7 );
				parameters.double_put( strings[0], double8 );
				parameters.double_put( strings[4], double9 );
				parameters.double_put( strings[57], double10 );
				parameters.double_put( strings[10], double11 );
				parameters.double_put( strings[41], double12 );
				parameters.double_put( strings[1], double13 );

				// Only callers passing true notify listeners. Every caller in this class passes
				// false.
				if( broadcastChange )
					broadcast( this, strings[16] );
			}
			catch( Exception rethrownException ) {
				// The inner block passes its exception to the outer catch, which logs it, so a
				// failed write stops the remaining writes and the broadcast.
				throw rethrow( rethrownException );
			}
		}
		catch( Exception e )
		{
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
		}
	}

	/////////////////////////
	// // Return the percent done
	@Override
	public double percentDone()
	   {
		// The 0.01 added to the shot count keeps the division defined when the count is zero and
		// keeps the result just under 100. For example, 5 of 10 shots gives 500 / 10.01, about
		// 49.95.
		if( creator != null )
			return( 100.0 * shotIndex ) / ( 0.01 + creator.shotCount() );
		return 0.0;
		}

	//////////////////////////////////////////////////////////////////
	// /// P R O T E C T E D - M E T H O D S //////////////////////////
	//////////////////////////////////////////////////////////////////

	/////////////////////////
	// // Do a bit of work
	protected void work(Ensemble ensemble2) throws Exception {
		try {
			// The given ensemble becomes output slot 0, which output and outputValid report.
			outputEnsemble = ensemble2;
		}
		catch( Exception e )
		{
			com.SoldeBex.Shared.ExceptionMonitor.add( e );
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}

	//////////////////////////////////////////////////////////////////
	// /// P U B L I C - I N T E R F Ac E /////////////////////////////
	//////////////////////////////////////////////////////////////////

	public int outputCount() {
		// One output slot, index 0.
		return 1;
	}

	public boolean outputValid(int o) throws Exception {
		try {
			switch (o) {
				case 0:
					// Slot 0 is valid once work has stored an ensemble. Any other index is never
					// valid.
					return outputEnsemble != null;
				default:
					return false;
			}
		}
		catch( Exception e ) {
			throw rethrow( e );
		}
	}

	public String outputName(int o) throws Exception {
		try {
			switch (o) {
				case 0:
					// Index 0 has its own name; every other index gets one shared name.
					return strings[12];
				default:
					return strings[28];
			}
		}
		catch( Exception e ) {
			throw rethrow( e );
		}
	}

	@Override
	public Ensemble output(int o) throws Exception {
		try {
			// Only index 0 returns an ensemble; any other index gets null.
			if (o == 0)
				return outputEnsemble;
			return null;
		}
		catch( Exception e ) {
			throw rethrow( e );
		}
	}

	//////////////////////////////////////////////////////////////////
	// /// M E M B E R S ///////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////

	protected JTabbedPane editorTabs = null;

	/**
	 * Set only by work, and separate from shotEnsemble, which hasMoreEnsembles fills.
	 */
	protected Ensemble outputEnsemble = null;

	/**
	 * A single instance reused for every generated shot.
	 */
	protected Ensemble shotEnsemble = new Ensemble();

	/**
	 * Label text comes from the static string table, which the static block fills when the class
	 * loads, before any instance field is set.
	 */
	protected JLabel sampleCountLabel = new JLabel( strings[17] );
	protected JLabel traceCountLabel = new JLabel( strings[38] );
	protected JLabel shotIntervalLabel = new JLabel( strings[35] );
	protected JLabel sourceSpacingMinLabel = new JLabel( strings[49] );
	protected JLabel sourceSpacingMaxLabel = new JLabel( strings[6] );
	protected JLabel receiverSpacingMinLabel = new JLabel( strings[42] );
	protected JLabel receiverSpacingMaxLabel = new JLabel( strings[22] );
	protected JLabel dataScaleXLabel = new JLabel( strings[8] );
	protected JLabel dataScaleYLabel = new JLabel( strings[19] );

	protected JLabel depthTopLabel = new JLabel( strings[53] );
	protected JLabel depthMidLabel = new JLabel( strings[7] );
	protected JLabel depthBottomLabel = new JLabel( strings[48] );
	protected JLabel velocity1Label = new JLabel( strings[36] );
	protected JLabel velocity2Label = new JLabel( strings[11] );
	protected JLabel velocity3Label = new JLabel( strings[43] );
	protected JLabel velocity4Label = new JLabel( strings[59] );

	protected JLabel spacerLabel = new JLabel( " " );

	/**
	 * The int constructor sets the column count, not the text, so these three fields start empty,
	 * unlike the double fields below that start with text.
	 */
	protected JTextField sampleCountField = new JTextField( 1000 );
	protected JTextField traceCountField = new JTextField( 2000 );
	protected JTextField shotIntervalField = new JTextField( 500 );
	protected JTextField sourceSpacingMinField = new JTextField( Double.toString( 100.0 ) );
	protected JTextField sourceSpacingMaxField = new JTextField( Double.toString( 800.0 ) );
	protected JTextField receiverSpacingMinField = new JTextField( Double.toString( 100.0 ) );
	protected JTextField receiverSpacingMaxField = new JTextField( Double.toString( 800.0 ) );
	protected JTextField dataScaleXField = new JTextField( Double.toString( 100000.0 ) );
	protected JTextField dataScaleYField = new JTextField( Double.toString( 100000.0 ) );

	protected JTextField depthTopField = new JTextField( Double.toString( 300.0 ) );
	protected JTextField depthMidField = new JTextField( Double.toString( 300.0 ) );
	protected JTextField depthBottomField = new JTextField( Double.toString( 300.0 ) );
	protected JTextField velocity1Field = new JTextField( Double.toString( 3000.0 ) );
	protected JTextField velocity2Field = new JTextField( Double.toString( 5000.0 ) );
	protected JTextField velocity3Field = new JTextField( Double.toString( 7000.0 ) );
	protected JTextField velocity4Field = new JTextField( Double.toString( 9000.0 ) );

	/**
	 * Created by editorWidget; null until then.
	 */
	protected JTextField timeStepField;

	protected long startTime;

	/**
	 * Counts the shots generated since the last prepareSource, from zero up to the creator's shot
	 * count.
	 */
	protected int shotIndex = 0;

	protected JCheckBox optionCheckBox = new JCheckBox();

	protected SyntheticCreator creator;

	/**
	 * Filled once by the static block below; every label, parameter key, output name and broadcast
	 * message in the class is an entry of it.
	 */
	private static final String[] strings;

	/** Returns the given exception so it can be rethrown. */
	private static Exception rethrow(Exception myException) {
		// The exception comes back unchanged, so catch blocks can write throw rethrow(e).
		return myException;
	}

	// Decode the string table
	static
		{
		// Fills the 64-entry table by reading the data in chunks. Each chunk's characters are
		// XORed with the key combined with a mask picked by the character's position modulo 7.
		// After the first block the loop switches once to a second block with its own key and
		// starting chunk length, then stops.
		String[] decoded = new String[64];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = 2;
		int position = -1;
		int key = 121;
		boolean secondPart = false;
		while( true )
			{
			position++;
			// The start position is incremented first, so each chunk begins just after the length
			// character that came before it.
			char[] chars = data.substring( position, position + chunkLength ).toCharArray();
			for( int k = 0; k < chars.length; k++ )
				{
				int mask;
				switch( k % 7 )
					{
					case 0:
						mask = 81;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 16;
						break;
					case 4:
						mask = 115;
						break;
					case 5:
						mask = 117;
						break;
					default:
						mask = 17;
						break;
					}
				chars[k] = (char) ( chars[k] ^ ( key ^ mask ) );
				}
			// Interning makes identical table strings share one instance.
			decoded[count++] = new String( chars ).intern();
			// Skipping past the chunk lands on the next length character; while that is still
			// inside the data, its character value becomes the next chunk length.
			if( ( position += chunkLength ) < dataLength )
				{
				chunkLength = data.charAt( position );
				continue;
				}
			// The flag lets the loop switch blocks only once: the end of the second block stops
			// decoding.
			if( secondPart )
				break;
			// switch to the second encoded block
			data = "";
			dataLength = data.length();
			chunkLength = 13;
			position = -1;
			key = 20;
			secondPart = true;
			}
		strings = decoded;
		}
	}
