/*
 * Makes threshold-based first-break picks on shot-ordered ensembles under the fixed column
 * FBP_TAP, using the pick event held by the PickerGizmo singleton. work reads the threshold,
 * trend, deviation and window settings from the parameter tree, and in batch runs it can first
 * filter traces by offset. It then calls Tools_Picking to pick, optionally to minimise
 * trace-to-trace deviation and to kill picks outside a time window, and finally registers the pick
 * for plotting and flags itself as an autopicker. A tabbed editor writes these settings into the
 * tree through getAll. The Limits tab is built only when the refraction statics project is valid,
 * so getAll must tolerate its widgets being null.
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
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Picking.PickEventCombo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////
//		Threshold based first break auto picker
public class EnsembleWorker_ThresholdPicker
                extends EnsembleWorker_Base
                implements IParameterWidgetListener,
                ActionListener,
                ItemListener,
                GenericObjectListener.Listener
	{

	/**
	 * Set by work and returned as output 0; it is null until work has run.
	 */
	protected Ensemble					m_inputEnsemble				= null;
	protected float[]					m_tempArray					= null;
		
	/**
	 * Built lazily by editorWidget; getParametersFromWidget skips reading while it is null.
	 */
	protected JTabbedPane				m_editorWidget					;
	protected SliderWidget				m_editor					;
	protected JTextField				m_nameText					;
	protected PickEventCombo			m_eventCombo				;
	protected JButton					m_launchButton				;
	protected JCheckBox					m_deviationCheck			;		 //	minimizes trace-to-trace pick deviations
	protected JCheckBox					m_applyTrendCheck			;		 //	limits picks using linear moveout curves
	/**
	 * Like the other Limits widgets, it is created only when the project is valid and stays null
	 * otherwise.
	 */
	protected JTextField				m_trendShiftText			;
	protected JCheckBox					m_windowLimitCheck			;		 //	kills picks outside the time window
	protected JTextField				m_windowLimitText			;
	/**
	 * These three offset widgets are always created, on the Offset tab, so getAll reads them
	 * without null checks.
	 */
	protected JCheckBox					m_checkOffsetLimit = null;
	protected JTextField				m_textMinOffset = null;
	protected JTextField				m_textMaxOffset = null;

	//	----------------------------------------------------------------------------
	//			constructor
	//	----------------------------------------------------------------------------
	public EnsembleWorker_ThresholdPicker
		(
		)
		{
		try
			{
			FirstBreakAutoPicker = true; 
			RequiresShotOrderedData = true;
			Abbreviation  = "TAP";
			ShortDescription  = "Threshold auto picker";
			WorkerType = "First break picking";
			InteractiveFlowsOkay = true;
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			uniqueID, returns the class name
	//	--------------------------------------------------------------------------
	@Override
	public String uniqueID()
		{
		return "EnsembleWorker_ThresholdPicker";
		}

	//	--------------------------------------------------------------------------
	//			handleParameterWidgetChanged
	//	--------------------------------------------------------------------------
	public void handleParameterWidgetChanged
		(
		Object sender
		)
		{
		try
			{
			// Slider changes are stored and broadcast as Modified.
			getAll( true );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			getParametersFromWidget
	//	--------------------------------------------------------------------------
	@Override
	public void getParametersFromWidget()
		{
		try
			{
			// Before the editor exists the widgets are null, so the tree keeps its stored values.
			if( m_editorWidget == null ) return;

			getAll( false );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			hasEditorWidget, returns true if this object has a GUI
	//	--------------------------------------------------------------------------
	@Override
	public boolean hasEditorWidget()
		{
		return true;
		}

	//	--------------------------------------------------------------------------
	//			editorWidget, creates GUI representing parameters
	//	--------------------------------------------------------------------------
	@Override
	public JComponent editorWidget()
				throws Exception
		{
		try
			{
			// The tabs are built once; the tree values read here are those present at the first
			// call.
			if( m_editorWidget == null )
				{
				RefractionStaticsProject	project		= RefractionStaticsProject.singleton();
				boolean projectOK = project.valid();


				m_editorWidget = new JTabbedPane();
				LinearLayoutWidget page;
				LinearLayoutWidget sub;
				LinearLayoutWidget sub2;

				page = LinearLayoutWidget.vert( 3, null );
				m_editorWidget.addTab( "Main", page );

				// The slider spans 0.01 to 1.0 with a default of 0.8, although work later caps the
				// value at 0.99.
				double		threshold		= m_parameterTree.double_get( "Threshold", 0.8 );

				m_editor = new SliderWidget( this, null, "Threshold", 0, threshold, 0.01, 1.0 );
				m_editor.setRangeLocked( false );
				Tools_FontChanger.changeSizeOfFont( m_editor, -1, null, true );
				page.addComponent( m_editor, 0 );

				// The field is disabled and fixed at FBP_TAP; getAll still stores its text under
				// Name, but work and getColumnName ignore Name and use FBP_TAP.
				m_nameText = new JTextField( "FBP_TAP" );
				m_nameText.addActionListener( this );
				m_nameText.setEnabled( false );

				m_eventCombo = new PickEventCombo();
				// Event changes arrive through this generic listener rather than through item
				// events, and handleGenericObjectListener handles them.
				m_eventCombo.listener().addListener( this );

				sub = page.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, "Pick name, event", 0 );
				sub2 = sub.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0 );
				sub2.addComponent( new JLabel( "Pick name" ), 0 );
				sub2.addComponent( m_nameText, 10 );
				sub2.addComponent( new JLabel( "Event" ), 0 );
				sub2.addComponent( m_eventCombo, 0 );

				String		txt			= "";
				// Only the button label depends on the project state.
				if( projectOK ) txt = "Start batch picker, add entry to trace table";
				else  txt = "Start batch picker, create ASCII pick file";
				m_launchButton = page.createButton( txt, this, 0 );

				page.addStretch( 10 );

				//	Refraction based settings, this requires an open project
				if( projectOK )
					{
					// Without a valid project this tab and all its widgets are skipped and stay
					// null.
					page = LinearLayoutWidget.vert( 3, null );
					m_editorWidget.addTab( "Limits", page );

					m_applyTrendCheck = new JCheckBox( "Apply" );
					boolean		trend		= m_parameterTree.bool_get( "ApplyTrend", false );
					m_applyTrendCheck.setSelected( trend );
					m_applyTrendCheck.addActionListener( this );

					// The default maximum trend error is 200 when none is stored.
					double		trendError	= m_parameterTree.double_get( "TrendError", 200.0 );
					m_trendShiftText = new JTextField( Double.toString( trendError ) );
					m_trendShiftText.addActionListener( this );
					sub = page.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, "Limits picks using linear moveout curves", 0 );
					sub.addComponent( new JLabel( "Max error" ), 0 );
					sub.addComponent( m_trendShiftText, 10 );
					sub.addComponent( m_applyTrendCheck, 0 );

					m_windowLimitCheck = new JCheckBox( "Kill picks outside window: " );
					m_windowLimitCheck.addActionListener( this );
					boolean		windowLimit		= m_parameterTree.bool_get( "WindowLimit", false );
					m_windowLimitCheck.setSelected( windowLimit );

					m_windowLimitText = new JTextField( );
					m_windowLimitText.addActionListener( this );
					// The text starts at 100 and is replaced only when a WindowLimitTime value
					// already exists in the tree.
					m_windowLimitText.setText( "100" );
					if( m_parameterTree.double_exists( "WindowLimitTime" ) )
						{
						double windowLimitTime = m_parameterTree.double_get( "WindowLimitTime", 100.0 );
						m_windowLimitText.setText( Double.toString( windowLimitTime ) );
						}
					sub = page.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, "Limits picks outside of time window (centered on zero)", 0 );
					sub.addComponent( m_windowLimitCheck, 0 );
					sub.addComponent( m_windowLimitText, 10 );
					// The field is locked unless the box is ticked; getAll repeats this on every
					// change, so ticking the box unlocks it.
					m_windowLimitText.setEditable( m_windowLimitCheck.isSelected() );
					m_windowLimitText.setEnabled( m_windowLimitCheck.isSelected() );

					sub = page.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, "Minimize deviations (shot gathers only!)", 0 );
					m_deviationCheck = new JCheckBox( "Minimize trace-to-trace pick deviations" );
					boolean		deviants		= m_parameterTree.bool_get( "Deviation", false );
					m_deviationCheck.setSelected( deviants );
					m_deviationCheck.addActionListener( this );
					sub.addComponent( m_deviationCheck, 0 );
					sub.addComponent( new JLabel( "     Requires linear moveout trend curves " ), 0 );

					page.addStretch( 10 );
					}

				page = LinearLayoutWidget.vert( 3, null );
				m_editorWidget.addTab( "Offset", page );

				// The offset limits are read by work only in batch runs, as the label warns.
				GridLayoutWidget batchGrid = page.createGridLayoutWidget( 0, "Offset limits (BATCH JOB ONLY!)", 0 );
				int batchRow = 0;
				m_checkOffsetLimit = new JCheckBox( "Apply offset limits" );
				m_checkOffsetLimit.setSelected( m_parameterTree.bool_get( "BatchApplyOffsetLimits", false ) );
				batchGrid.addComponent( m_checkOffsetLimit, batchRow, 1, 1.0, 10.0 );
				batchRow++;

				// The initial texts come from string_get with defaults of 0 and 100000.
				m_textMinOffset = new JTextField( m_parameterTree.string_get( "BatchMinOffset", "0" ) );
				m_textMaxOffset = new JTextField( m_parameterTree.string_get( "BatchMaxOffset", "100000" ) );
				batchGrid.addSimple( batchRow++, new JLabel( "Min offset" ), m_textMinOffset );
				batchGrid.addSimple( batchRow++, new JLabel( "Max offset" ), m_textMaxOffset );

				page.addStretch( 10 );

				Tools_FontChanger.changeSizeOfFont( m_editorWidget, -2, null, true );
				}
			return m_editorWidget;
			}
		catch( Exception error )
			{
			ExceptionMonitor.add( error );
			throw error;
			}
		}

	public void setOverwritePicks()
		{ 
		try
			{
			// Records Overwrite as true in the tree.
			m_parameterTree.bool_put( "Overwrite", true );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			handleGenericObjectListener
	//			broadcasts a modification when the pick event combo reports
	//			that the pick event has just changed
	//	--------------------------------------------------------------------------
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try
			{
			// Only the event combo is handled, and Modified is broadcast only when the gizmo
			// reports that the event has just changed.
			if( sender != m_eventCombo ) return;
			if( PickerGizmo.singleton().PickEventJustChanged ) broadcast( this, "Modified" );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			getAll
	//	--------------------------------------------------------------------------
	protected void getAll
		(
		boolean broadcast
		)
		{
		try
			{ 
			//	need to pull parameters from editor
			m_parameterTree.double_put( "Threshold", m_editor.getDoubleValue() );
			// Stores the text of the disabled name field, which is FBP_TAP unless it is changed
			// elsewhere.
			m_parameterTree.string_put( "Name", m_nameText.getText() );
			m_parameterTree.bool_put("BatchApplyOffsetLimits", m_checkOffsetLimit.isSelected());
			// The offset texts are stored as doubles even though editorWidget reads them back with
			// string_get.
			m_parameterTree.double_put("BatchMinOffset", Tools_Widget.extractDouble( m_textMinOffset, 0, 0, 1000000 ) );
			m_parameterTree.double_put("BatchMaxOffset", Tools_Widget.extractDouble(m_textMaxOffset, 0, 0, 1000000));

			// These checks cover the Limits widgets, which are missing without a valid project;
			// the previously stored values then remain untouched.
			if( m_deviationCheck != null ) 
				{
				m_parameterTree.bool_put( "Deviation", m_deviationCheck.isSelected() );	
				}
			if( m_applyTrendCheck != null ) 
				{	 
				m_parameterTree.bool_put( "ApplyTrend", m_applyTrendCheck.isSelected() );	
				}
			if( m_trendShiftText != null ) 
				{
				m_parameterTree.double_put( "TrendError", Tools_Widget.extractDouble( m_trendShiftText, 200, 1, 1000 ) );
				}
			if( m_windowLimitCheck != null ) 
				{ 
				m_parameterTree.bool_put( "WindowLimit", m_windowLimitCheck.isSelected() );
				m_parameterTree.double_put( "WindowLimitTime", Tools_Widget.extractDouble( m_windowLimitText, 100, 0, 200000 ) );
				// Keeps the window field usable only while its box is ticked.
				m_windowLimitText.setEditable( m_windowLimitCheck.isSelected() );
				m_windowLimitText.setEnabled( m_windowLimitCheck.isSelected() );
				}

			//	after all the work is done broadcast change to attached listeners
			if( broadcast ) broadcast( this, "Modified" );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			getColumnName returns this Gizmo's FBP name
	//	--------------------------------------------------------------------------
	@Override
	public String getColumnName()
		{
		// Fixed name, independent of the Name parameter.
		return "FBP_TAP";
		}

	//	--------------------------------------------------------------------------
	//			itemStateChanged
	//	--------------------------------------------------------------------------
	@Override
	public void itemStateChanged
		(
		ItemEvent e
		)
		{
		try
			{
			getAll( true );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	/**
	 * Reset to false whenever the launch button is pressed.
	 */
	public boolean LaunchThreaded = false;
	//	--------------------------------------------------------------------------
	//			actionPerformed
	//	--------------------------------------------------------------------------
	@Override
	public void actionPerformed
		(
		ActionEvent e
		)
		{
		try
			{
			// Launch pulls the current widget values silently before asking the owner to run, so
			// the run sees them without an extra Modified broadcast.
			if( m_launchButton == e.getSource() )
				{
				LaunchThreaded = false;
				getAll( false );
				broadcast( this, "SendMessageToOwner" );
				return;
				}
			getAll( true );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	protected String		m_existsString				= "Pick with that name already exists";

    //	----------------------------------------------------------------------------
	//			work
	//	----------------------------------------------------------------------------
	protected void work( Ensemble ensemble ) 
			throws Exception
		{
		try
			{
			//	in batch jobs, offsets are limited by filtering the ensemble
			boolean applyOffsetLimits = false;
			// Defaults used outside batch runs, where the offset settings are never read.
			double minOffset = 0.0f;
			double maxOffset = 100000.0f;
			// When this is true the project singleton is not consulted, and projectOK stays false.
			boolean bRunningInGeospark = getIsRunningInGeoSpark();
			// SharedData may be null; the offset settings are read only for batch runs.
			if ( SharedData != null && SharedData.Batch )
			{
				applyOffsetLimits = m_parameterTree.bool_get("BatchApplyOffsetLimits", false);
				minOffset = m_parameterTree.double_get("BatchMinOffset", 0);
				maxOffset = m_parameterTree.double_get("BatchMaxOffset", 0);
				if (applyOffsetLimits)
				{
					// The ensemble is filtered on trace Offset between the limits before picking,
					// and the same limits are also passed to makeThresholdPicks.
					ensemble.filter("Trace", "Offset", minOffset, maxOffset);
				}
			}

			boolean projectOK = false;
			if ( ! bRunningInGeospark)
			{
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				projectOK = project.valid();
			}

			// Stored before picking, so output 0 is valid even if a later step throws.
			m_inputEnsemble = ensemble;

			boolean		deviation		= m_parameterTree.bool_get( "Deviation", false );
			double		threshold		= m_parameterTree.double_get( "Threshold", 0.8 );
			// Clamps to 0.01 to 0.99: a slider value of 1.0 becomes 0.99 and a value of 0.005
			// becomes 0.01.
			threshold = Math.max( threshold, 0.01 );
			threshold = Math.min( threshold, 0.99 );
					
			String		name			= "FBP_TAP";
			m_parameterTree.string_get( "Event", PickEvent.Peak.name() );
			
			m_parameterTree.bool_get( "Overwrite", false );

			boolean		trend		= m_parameterTree.bool_get( "ApplyTrend", false );
			double		maxShift	= m_parameterTree.double_get( "TrendError", 200.0 );

			// The event comes from the gizmo singleton, not from the Event entry in the tree.
			PickEvent pe = PickerGizmo.singleton().pickEvent();
			Tools_Picking.makeThresholdPicks( ensemble, name, pe, (float) threshold, trend, 0, (float) maxShift, applyOffsetLimits, minOffset, maxOffset );
			// Deviation is minimised on the freshly made column, before the window kill.
			if( deviation ) Tools_Picking.minimizeDeviancy( ensemble, name, pe );

			boolean		windowLimit		= m_parameterTree.bool_get( "WindowLimit", false );
			// The window kill runs last, so it also removes picks moved by the deviation step;
			// with WindowLimitTime 100 the limits are 0 and 100.
			if( windowLimit )
				{
				double	window		= m_parameterTree.double_get( "WindowLimitTime", 100.0 );
				Tools_Picking.killPicksOutsideTimeWindow( ensemble, name, 0, (float) window  );
				}
			
			// The pick is always registered as required; without a valid project it is also added
			// to the plot as a red filled oval of size 9.
			ensemble.pickPlotData().addRequiredPick( name );
			if( ! projectOK ) ensemble.pickPlotData().add( name, Color.red, 9, Java2D_PointSymbol.FilledOval );

			// Marks this run as an autopicker whose result column is FBP_TAP.
			IasAutopicker = true;
			AutopickerColumnName = name;
			
			}
		catch( Exception error )
			{
			// Errors are logged and reported through Success and Reason rather than rethrown.
			ExceptionMonitor.add( error );
			Success = false;
			Reason = error.getMessage();
			}
		}

	public int outputCount()
		{
		return 1;
		}

	public boolean outputValid
		(
		int outputIndex
		)
			throws Exception
		{
		// Only index 0 exists, and it is valid once work has stored an ensemble.
		if( outputIndex == 0 ) return m_inputEnsemble != null;
		return false;
		}

	public String outputName
		(
		int outputIndex
		)
			throws Exception
		{
		// Indices other than 0 get the name "ERROR".
		if( outputIndex == 0 ) return "Default";
		return "ERROR";
		}

	@Override
	public Ensemble output
		(
		int outputIndex
		)
			throws Exception
		{
		// Indices other than 0 return null.
		if( outputIndex == 0 ) return m_inputEnsemble;
		return null;
		}

	public void reloadEditorWidgetFromParams(){}

	}
