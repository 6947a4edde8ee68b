/*
 * Shifts the first-break user picks of an ensemble by a set time and snaps them to a chosen event.
 * When run, work reads a shift time and an event name from the parameter tree and passes them to
 * Tools_Picking.shiftUserPicks. It first fails the run when the trace dictionary has no FBP_User
 * entry. An editor panel with a millisecond slider and an event combo writes back into the same
 * tree through getAll, which every widget callback calls. The launch button broadcasts
 * SendMessageToOwner instead, and the single output is the ensemble last passed to work.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

////////////////////////////////////////////////////////////////////////////
//		Shifts the user picks by a given time and snaps them to an event
public class EnsembleWorker_ShiftUserPicks
                extends EnsembleWorker_Base
                implements IParameterWidgetListener,
                ActionListener,
                ItemListener
	{

	/**
	 * Set by work and returned as output 0; it is null until work runs, which makes outputValid(0)
	 * false.
	 */
	protected Ensemble					m_inputEnsemble				= null;
	protected float[]					m_tempArray					= null;

	/**
	 * Built lazily by editorWidget, and getParametersFromWidget uses its null state to tell
	 * whether the widgets exist yet.
	 */
	protected LinearLayoutWidget		m_mainWidget				;
	protected SliderWidget				m_windowEditor				;
	protected JComboBox< String >		m_combo						;
	protected JButton					m_launchButton				;

	//	----------------------------------------------------------------------------
	//			constructor
	//	----------------------------------------------------------------------------
	public EnsembleWorker_ShiftUserPicks
		(
		)
		{
		try
			{
			FirstBreakAutoPicker = true; 
			Abbreviation  = "PickT";
			ShortDescription  = "Shift user picks";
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
		return "EnsembleWorker_ShiftUserPicks";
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
			// Each slider change is copied into the parameter tree and announced to listeners as
			// Modified.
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
			// Before the editor is built the slider and combo are null, so getAll would only hit
			// exceptions; the tree keeps its stored values instead.
			if( m_mainWidget == null ) return;

			// false pulls the values silently, with no Modified broadcast.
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
			// The panel is built once; later calls return the same instance, so the tree values
			// loaded below are those present at the first call.
			if( m_mainWidget == null )
				{
				RefractionStaticsProject	project		= RefractionStaticsProject.singleton();
				boolean projectOK = project.valid();



				m_mainWidget = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
				String info = "<HTML>Shifts the user picks (FPP_USER) by a given amount and snaps to the nearest event</HTML>";
				JLabel lbl = new JLabel( info );
				lbl.setBorder( BorderFactory.createRaisedBevelBorder() );
				m_mainWidget.addComponent( lbl, 0 );

				// Defaults when nothing is stored: event Peak and a shift of zero.
				String		event		= m_parameterTree.string_get( "Event", PickEvent.Peak.name() );
				double		time		= m_parameterTree.double_get( "Time", 0.0f );	

				// The slider spans -200 to 200 milliseconds and starts at the stored time.
				m_windowEditor = new SliderWidget( this, null, "Shift time, milliseconds", 0, time, -200f, 200f );
				m_windowEditor.setRangeLocked( false );
				Tools_FontChanger.changeSizeOfFont( m_windowEditor, -1, null, true );
				m_mainWidget.addComponent( m_windowEditor, 0 );

				m_combo = new JComboBox< String >();
				m_combo.addItem( PickEvent.Peak.name() );
				m_combo.addItem( PickEvent.Trough.name() );
				m_combo.addItem( PickEvent.NoEvent.name() );

				// The match ignores case, and any other stored name, for example "Flat", selects
				// index 2, which is NoEvent.
				if( event.equalsIgnoreCase( PickEvent.Peak.name() ) ) m_combo.setSelectedIndex( 0 );
				else if( event.equalsIgnoreCase( PickEvent.Trough.name() ) ) m_combo.setSelectedIndex( 1 );
				else m_combo.setSelectedIndex( 2 );
				// The listener is attached after the initial selection, so setting the index above
				// does not fire itemStateChanged and broadcast Modified while the panel is still
				// being built.
				m_combo.addItemListener( this );

				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget( 3, 0 );
				int			row			= 0;
				grid.addSimple( row++, new JLabel( "Event" ), m_combo );

				m_mainWidget.createGapLabel( 20 );

				String		txt			= "";
				// Only the button label depends on the project state; a click is handled the same
				// way in either case.
				if( projectOK ) txt = "Start batch picker, modify user picks";
				else  txt = "Start batch picker, create ASCII pick file";
				m_launchButton = m_mainWidget.createButton( txt, this, 0 );

				m_mainWidget.addStretch( 10 );

				Tools_FontChanger.changeSizeOfFont( m_mainWidget, -2, null, true );
				}
			return m_mainWidget;
			}
		catch( Exception error )
			{
			ExceptionMonitor.add( error );
			throw error;
			}
		}

	public void setOverwritePicks()
		{
		}

	//	--------------------------------------------------------------------------
	//			getAll
	//	--------------------------------------------------------------------------
	protected void getAll
		(
		boolean broadcast
		)
		{
		// Copies the slider value under Time and the combo selection under Event, so the slider
		// and the combo must already exist.
		try
			{ 
			//	need to pull parameters from editor
			m_parameterTree.double_put( "Time", m_windowEditor.getDoubleValue() );
			// The cast holds because the combo only ever holds the three PickEvent names added in
			// editorWidget.
			m_parameterTree.string_put( "Event", (String) m_combo.getSelectedItem() );

			//	after all the work is done broadcast change to attached listeners
			if( broadcast ) broadcast( this, "Modified" );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		}

	//	--------------------------------------------------------------------------
	//			getColumnName, takes the name and prepends it with "FBP_"
	//	--------------------------------------------------------------------------
	@Override
	public String getColumnName()
		{
		try
			{ 
			// Prefixes the stored Name, so a Name of "User" gives "FBP_User"; with no Name stored,
			// only the prefix is returned.
			return "FBP_" + m_parameterTree.string_get( "Name", "" );
			}
		catch( Exception error ) { ExceptionMonitor.add( error ); }
		// Reached only when reading the tree throws.
		return "";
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
			// The launch button only notifies the owner and does not call getAll first, so the
			// tree holds whatever the last widget callback stored.
			if( m_launchButton == e.getSource() )
				{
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
			RefractionStaticsProject	project		= RefractionStaticsProject.singleton();
			project.valid();

			// The ensemble is stored before the FBP_User check, so output 0 reports valid even
			// when that check fails the run.
			m_inputEnsemble = ensemble;

			double		time		= m_parameterTree.double_get( "Time", 0.0 );
			String		event		= m_parameterTree.string_get( "Event", PickEvent.Peak.name() );

			//	this editor can only be used on User picks
			if( ! m_inputEnsemble.dictionary().containsEntry( "Trace", "FBP_User" ) ) 
				{
				// Success and Reason carry the failure out, because the method returns normally.
				Success = false;
				Reason = "User picks do not exist";
				return;
				}

			// Unrecognised names fall back to Peak here, while editorWidget displays them as
			// NoEvent.
			PickEvent pe = PickEvent.Peak;
			if( event.equalsIgnoreCase( PickEvent.Trough.name() ) ) pe = PickEvent.Trough;
			else if( event.equalsIgnoreCase( PickEvent.NoEvent.name() ) ) pe = PickEvent.NoEvent;

			// The time is in milliseconds, as the slider label says, and is narrowed to float for
			// the call.
			Tools_Picking.shiftUserPicks( ensemble, pe, (float) time );
			}
		catch( Exception error )
			{
			// Errors are logged and turned into a failed result rather than rethrown.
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
