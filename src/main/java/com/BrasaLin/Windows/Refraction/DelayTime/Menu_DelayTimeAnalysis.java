/*
 * Builds the Analysis submenu for delay time work and turns each click into a run of the project's
 * shared action sequence. Two items hand off directly to DelayTimeModel's standard or gridded
 * sequence, and every other item needs at least one assigned branch. The handler clears the
 * project sequence, may prepend per-branch simple velocity analyses, then appends the step chosen
 * by the item with settings read from option dialogs. It adds a geometry error step after any
 * anisotropy, delay time or velocity update step, and executes the sequence only when it holds at
 * least one action. Cancelling a dialog returns with the sequence built so far left unexecuted.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeAnisotropy_Grid;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GeometryError;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PointVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SimpleVelocityAnalysis;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_VelocityGradient;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public
class		Menu_DelayTimeAnalysis
extends		Object
implements		ActionListener
{
	protected		JMenu		m_menuAnalysis = new JMenu( "Analysis" );
	protected	JMenuItem			m_menuItem_DefaultAnalysisSequence;
	protected	JMenuItem			m_menuItem_GriddedAnalysisSequence;

	protected	JMenuItem			m_menuItem_Dt_Analysis_NoAnis;
	protected	JMenuItem			m_menuItem_Dt_Analysis_WithAnis;
	protected	JMenuItem			m_menuItem_Dt_Anisotropy;
	protected	JMenuItem			m_menuItem_Dt_AnisotropyClear;

	protected	JMenuItem			m_menuItem_ComputeV0;

	protected	JMenuItem			m_menuItem_Vel_InterpolateFromBranch;
	protected	JMenuItem			m_menuItem_Vel_Update;
	protected	JMenuItem			m_menuItem_Vel_Slope;			
	protected	JMenuItem			m_menuItem_Vel_Const;			

	// Pop-up options dialogs for delay time and velocity analysis.
	protected		AdvancedDelayTimeOptionsDialog		m_dtOptionsDlg;
	/**
	 * Replaced by a new dialog on each click of either the gradient or the point velocity update
	 * item.
	 */
	protected		AdvancedDelayTimeOptionsDialog		m_velOptionsDlg;

	/**
	 * Built once on first use and reused, so values entered stay in place for later runs.
	 */
	protected		MultiTextDialog			m_dlgAnis;
	
	public
	Menu_DelayTimeAnalysis( JMenu m )
	{
		try {
			m.add( m_menuAnalysis );

			m_menuItem_DefaultAnalysisSequence		= addMenuItem( m_menuAnalysis, "Default analysis sequence" );
			m_menuItem_GriddedAnalysisSequence		= addMenuItem( m_menuAnalysis, "Gridded velocity analysis sequence" );
			m_menuAnalysis.addSeparator();

			// Velocity updates.
			m_menuItem_Vel_InterpolateFromBranch	= addMenuItem( m_menuAnalysis, "Velocity update: Linear least-squares fit, CMP based (Ignores delay times)" );
			m_menuItem_Vel_Update					= addMenuItem( m_menuAnalysis, "Velocity update: Use delay times" );
			m_menuItem_Vel_Slope					= addMenuItem( m_menuAnalysis, "Velocity update: Error gradient analysis" );
			m_menuItem_Vel_Const					= addMenuItem( m_menuAnalysis, "Velocity update: Set to constant" );
			m_menuAnalysis.addSeparator();

			// Delay time setup.
			m_menuItem_Dt_Analysis_NoAnis			= addMenuItem( m_menuAnalysis, "Delay time analysis - Do not use anisotropy" );
			m_menuItem_Dt_Analysis_WithAnis			= addMenuItem( m_menuAnalysis, "Delay time analysis - use anisotropy" );
			m_menuAnalysis.addSeparator();

			// Delay time anisotropy.
			m_menuItem_Dt_Anisotropy				= addMenuItem( m_menuAnalysis, "Delay time anisotropy - perform analysis" );
			m_menuItem_Dt_AnisotropyClear			= addMenuItem( m_menuAnalysis, "Delay time anisotropy - clear results" );
			m_menuAnalysis.addSeparator();
		} catch (Exception e) {
			ExceptionMonitor.add( e );
		}
	}
	
	/**
	 * Same pattern as the parent menu: appends the item, registers this object as listener, and
	 * returns null after reporting any exception.
	 */
	protected
	JMenuItem			addMenuItem( JMenu m, String menuItemText )
	{
		try {
			JMenuItem item = new JMenuItem( menuItemText );
			m.add( item );
			item.addActionListener( this );

			return item;
		} catch (Exception e) {
			ExceptionMonitor.add( e );
		}
		return null;
	}
	
	public
	void		actionPerformed( ActionEvent a_event )
	{
		try {
			RefractionStaticsProject		project = RefractionStaticsProject.singleton();

			// The two sequence items are handed to DelayTimeModel and return at once, skipping the
			// branch check and the shared action sequence below.
			if( a_event.getSource() == m_menuItem_DefaultAnalysisSequence ) {
				DelayTimeModel.singleton().launchStandardSequence();
				return;
			}
			if( a_event.getSource() == m_menuItem_GriddedAnalysisSequence ) {
				DelayTimeModel.singleton().launchGriddedSequence();
				return;
			}

			SharedApplicationData.singleton().getComponentManager();

			// A maxBranch below 1 means no branches are assigned; every remaining item, including
			// clearing anisotropy and setting a constant velocity, stops here with an error box.
			BranchAssignment		ba = RefractionStaticsProject.delayTimeData().branchAssignment();
			int						maxbranch = ba.maxBranch();
			if( maxbranch < 1 ) {
				JOptionPane.showMessageDialog( null, "Must assign branches first", 
						"Cannot perform analysis", JOptionPane.ERROR_MESSAGE );
				return;
			}
			if( a_event.getSource() == m_menuItem_Vel_Const ) {
				// Setting a constant velocity goes through its own dialog and builds no actions.
				new RefractorVelocityAssignmentDialog();
				return;
			}

			int		b;

			// Construct action sequence from menu options.
			Action_Sequence sequence = project.actionSequence();
			sequence.clear();

			// Whether a geometry error step must follow the added actions.
			boolean		needErrorStep = false;

			// Clearing anisotropy returns before anything is added, though the shared sequence has
			// already been emptied above.
			if( Menu_DelayTimeAnalysis.this.m_menuItem_Dt_AnisotropyClear == a_event.getSource() ) {
				RefractionStaticsProject.delayTimeData().clearDelayTimeAnisotropy();
				return;
			} else if( a_event.getSource() == m_menuItem_Vel_InterpolateFromBranch ) {
				for( b = 1; b <= maxbranch; ++b ) {
					Action_DelayTime_SimpleVelocityAnalysis		ac = new Action_DelayTime_SimpleVelocityAnalysis();
					ac.Hasher.int_put( "Branch", b );
					ac.Hasher.string_put( "PickVersion", "FBP_User" );

					sequence.addAction( ac );
				}
			} else {
				// For every other item, branches without a velocity column in the shot table get a
				// simple velocity analysis first; for example, with maxbranch 3 and only the
				// branch 1 column present, actions for branches 2 and 3 are prepended before the
				// chosen step.
				for( b = 1; b <= maxbranch; ++b ) {
					String		colName = Pecos.getColNameVel( b );
					if( ! project.shotTable().column_exists( colName ) ) {
						// For the branches that have no velocity column yet:
						Action_DelayTime_SimpleVelocityAnalysis		ac = new Action_DelayTime_SimpleVelocityAnalysis();
						ac.Hasher.int_put( "Branch", b );
						ac.Hasher.string_put( "PickVersion", "FBP_User" );

						sequence.addAction( ac );
					}
				}
			}

			// Adds one grid anisotropy action per branch, each with the same limit and grid size
			// from the dialog and 12 iterations.
			if( a_event.getSource() == m_menuItem_Dt_Anisotropy ) {
				if( m_dlgAnis == null ) {
					m_dlgAnis = new MultiTextDialog( null, "Anisotropy options", "Maximum allowed anisotropy (ms)", "Analysis grid size (ft/m)" );
					// Defaults are written only when the dialog is first created; later openings
					// show the last values entered.
					m_dlgAnis.setText( 0, "20" );
					m_dlgAnis.setText( 1, "1000" );
				}
				m_dlgAnis.showDialog( "OK" );
				if( ! m_dlgAnis.OK ) {
					return;
				}

				double maxAnis		= m_dlgAnis.getDouble( 0, 12, 0, 100 );
				double gridSize		= m_dlgAnis.getDouble( 1, 600, 100, 100000 );
				
				for( b = 1; b <= maxbranch; ++b ) {
					Action_DelayTime_DelayTimeAnisotropy_Grid		ac = new Action_DelayTime_DelayTimeAnisotropy_Grid();
					ac.Hasher.double_put( "MaxAnis", maxAnis );
					ac.Hasher.double_put( "GridSize", gridSize );
					ac.Hasher.int_put( "Branch", b );
					ac.Hasher.string_put( "PickVersion", "FBP_User" );
					ac.Hasher.int_put( "IterationCount", 12 );
					ac.Hasher.bool_put( "ResetDelayTimes", false );

					sequence.addAction( ac );
				}
				needErrorStep = true;
			}

			// Update delay time files.
			boolean DtNoAnis = a_event.getSource() == m_menuItem_Dt_Analysis_NoAnis;
			boolean DtUseAnis = a_event.getSource() == m_menuItem_Dt_Analysis_WithAnis;
			if( DtNoAnis || DtUseAnis ) {
				// A new dialog object is created on every click rather than reused like the
				// anisotropy dialog.
				m_dtOptionsDlg = new AdvancedDelayTimeOptionsDialog( true, false, false );
				m_dtOptionsDlg.showDialog();
				if( ! m_dtOptionsDlg.OK ) {
					// Cancelling leaves any prepended velocity analyses unexecuted; the clear on
					// the next click discards them.
					return;
				}

				boolean ensureNoBias				= m_dtOptionsDlg.ensureNoBias();
				boolean interpolateUsingInverseSquare = m_dtOptionsDlg.interpolateUsingInverseSquare();
				boolean forceSame					= m_dtOptionsDlg.forceTheSame();
				double sameDist						= m_dtOptionsDlg.nearbyDistance();

				Action_DelayTime_DelayTimeUpdate		ac = new Action_DelayTime_DelayTimeUpdate();
				ac.Hasher.string_put( "PickVersion", "FBP_User" );
				ac.Hasher.int_put( "IterationCount", 12 );
				ac.Hasher.bool_put( "ResetDelayTimes", false );
				ac.Hasher.bool_put( "UseAnisotropy", DtUseAnis );
				ac.Hasher.bool_put( "EnsureNoDCBias", ensureNoBias );
				// These three settings go into fields on the action, while the others go through
				// its Hasher.
				ac.InterpolateUsingInverseSquare	= interpolateUsingInverseSquare;
				ac.ForceNearbyToBeTheSame			= forceSame;
				ac.NearbyDistance					= sameDist;
				sequence.addAction( ac );
				needErrorStep = true;
			}

			// Add velocity updates after the delay time step.
			if( a_event.getSource() == m_menuItem_Vel_Slope ) {
				m_velOptionsDlg = new AdvancedDelayTimeOptionsDialog( false, true, false );
				m_velOptionsDlg.showDialog();
				if(! m_velOptionsDlg.OK) {
					return;
				}
				Action_DelayTime_VelocityGradient		actionVelSlope = new Action_DelayTime_VelocityGradient();
				actionVelSlope.Hasher.string_put( "PickVersion", "FBP_User" );
				sequence.addAction( actionVelSlope );
				actionVelSlope.ComputeSmoothRadius = false;
				actionVelSlope.SmoothRadiusWorld = m_velOptionsDlg.velSmoothRadius();
				needErrorStep = true;
			}

			if( a_event.getSource() == m_menuItem_Vel_Update ) {
				m_velOptionsDlg = new AdvancedDelayTimeOptionsDialog( false, true, false );
				m_velOptionsDlg.showDialog();
				if(! m_velOptionsDlg.OK) {
					return;
				}
				Action_DelayTime_PointVelocity		actionVelPoint = new Action_DelayTime_PointVelocity();
				actionVelPoint.Hasher.string_put( "PickVersion", "FBP_User" );
				// The dialog value is narrowed to float for MaxPercentVariation.
				actionVelPoint.MaxPercentVariation = (float) m_velOptionsDlg.velMaxPercentVariation();
				actionVelPoint.ComputeSmoothRadius = false;
				actionVelPoint.SmoothRadiusWorld = m_velOptionsDlg.velSmoothRadius();
				sequence.addAction( actionVelPoint );
				needErrorStep = true;
			}

			// Add error step if needed.
			if( needErrorStep ) {
				Action_DelayTime_GeometryError		action = new Action_DelayTime_GeometryError();
				sequence.addAction( action );
			}
			if( sequence.size() >= 1 ) {
				// Runs whatever the project's sequence now holds, which is the list built above in
				// order.
				project.executeActionSequence();
			}
			

		} catch (Exception e) {
			// Failures anywhere, including in dialogs or during execution, are reported to
			// ExceptionMonitor.
			ExceptionMonitor.add( e );
		}
	}
}
