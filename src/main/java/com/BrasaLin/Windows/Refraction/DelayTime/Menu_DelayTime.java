/*
 * Builds a "DelayTime" menu on the given menu bar and carries out its item clicks. The constructor
 * adds each item in display order through the add helpers, which register this object as the
 * listener, so each click reaches actionPerformed. That method picks the action by comparing the
 * event source to the stored item fields. A click either opens a dialog, asks the shared component
 * manager to show a widget by class name, toggles the shared expert-mode flag, or calls a tool
 * directly. Analysis items live in a separate Menu_DelayTimeAnalysis object that attaches its own
 * submenu and handles its own clicks.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public
class		Menu_DelayTime
extends		Object
implements		ActionListener
{
	/**
	 * Created at field initialisation so the constructor can attach it to the bar before filling
	 * it.
	 */
	protected		JMenu		m_menu = new JMenu( "DelayTime" );

	// Branch assignment and corrections.
	protected	JMenuItem			m_menuItem_UpholeMethod;
	protected	JMenuItem			m_menuItem_WaterBottomMethod;
	protected	JMenuItem			m_menuItem_Branch_Picks;
	protected	JMenuItem			m_menuItem_Branch_Traces;

	// Submenu methods that speed up branch assignment.
	protected		JMenu		m_menu_BranchShortcuts				= new JMenu( "Branch assignment shortcuts" );
	protected	JMenuItem			m_menuItem_Branch_AssignTwoToOne;

	// Still general stuff.
	protected	JMenuItem			m_menuItem_PickHistogram;
	protected	JMenuItem			m_menuItem_ImportOtherProject;
	protected	JMenuItem			m_menuItem_StacksWindow;
	protected	JMenuItem			m_menuItem_ModelWindow;
	protected	JMenuItem			m_menuItem_ModelProfileWindow;
	protected	JMenuItem			m_menuItem_WeatheringWindow;
	protected	JMenuItem			m_menuItem_InteractiveModelWindow;

	/**
	 * Its check state and label are set from SharedApplicationData.ExpertMode after each click on
	 * it.
	 */
	protected		JCheckBoxMenuItem		m_menuItem_ShowOptions;

	/**
	 * Builds and listens to the Analysis submenu, so clicks on those items never reach this
	 * class's actionPerformed.
	 */
	protected Menu_DelayTimeAnalysis	m_menuAnalysis;

	public
	Menu_DelayTime( JMenuBar a_menuBar )
	{
		// An exception while building stops the remaining items from being added, leaving a
		// partial menu, and is reported to ExceptionMonitor.
		try {
			a_menuBar.add( m_menu );
	
			// Branch assignment.
			m_menuItem_Branch_Picks					= addMenuItem( m_menu, "Branch assignment - use picks" );
			m_menuItem_Branch_Traces				= addMenuItem( m_menu, "Branch assignment - use traces" );
			m_menu.addSeparator();
	
			m_menuItem_ImportOtherProject				= addMenuItem( m_menu, "Import delay time data from another project" );
			m_menu.addSeparator();

			m_menuItem_UpholeMethod						= addMenuItem( m_menu, "Select uphole correction method" );
			m_menuItem_WaterBottomMethod				= addMenuItem( m_menu, "Select water bottom correction method" );
			m_menu.addSeparator();
	
			// Extra branch shortcuts.
			m_menu.add( m_menu_BranchShortcuts );
			m_menuItem_Branch_AssignTwoToOne		= addMenuItem( m_menu_BranchShortcuts, "Clear first branch, assign second to first" );
			m_menu.addSeparator();
	
			m_menuItem_StacksWindow						= addMenuItem( m_menu, "Shot/receiver stack picker" );
			m_menuItem_PickHistogram					= addMenuItem( m_menu, "Pick error histogram display" );
			m_menu.addSeparator();

			// Advanced analysis options toggle.
			m_menuItem_ShowOptions					= addCheckMenuItem( m_menu, "Show advanced options for analysis (currently OFF)" );

			// Handle sequence and single-execution analysis nearly independently.
			m_menuAnalysis = new Menu_DelayTimeAnalysis( m_menu );
			m_menu.addSeparator();
	
			// Menu_DelayTimeAnalysis appends its Analysis submenu to m_menu when constructed, so
			// that submenu sits between the options toggle and these model windows.
			m_menuItem_ModelWindow						= addMenuItem( m_menu, "Model building window" );
			m_menuItem_InteractiveModelWindow			= addMenuItem( m_menu, "Imported layer model building window" );
			m_menuItem_ModelProfileWindow				= addMenuItem( m_menu, "Model profile display window" );
			m_menuItem_WeatheringWindow					= addMenuItem( m_menu, "Define weathering velocity" );

		} catch (Exception e) {
			ExceptionMonitor.add( e );
		}
	}
	
	/**
	 * Creates a check box item, appends it to m and registers this object as its listener; on any
	 * exception it reports to ExceptionMonitor and returns null, so the caller's field stays null
	 * and no click source can match it.
	 */
	protected
	JCheckBoxMenuItem			addCheckMenuItem( JMenu m, String menuItemText )
	{
		try {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem( menuItemText );
			m.add( item );
			item.addActionListener( this );
	
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add( e );
		}
		return null;
	}
	
	/**
	 * Same pattern as addCheckMenuItem for plain items, including the null return after a reported
	 * exception.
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
	
	/**
	 * Created on first use and reused afterwards, unlike the correction dialogs below, which are
	 * built fresh on each click.
	 */
	protected		ImportOtherProjectDelayTimeDialog		m_importDialog = null;
	
	public
	void		actionPerformed( ActionEvent a_event )
	{
		try {
			// Fetched up front for the widget branches, each of which passes the widget class
			// name, two labels and true to showComponent.
			IComponentManager		cm = SharedApplicationData.singleton().getComponentManager();

			// Items are matched by reference against the event source, so each branch fires only
			// for the exact item object stored in its field.
			if( a_event.getSource() == m_menuItem_ImportOtherProject ) {
				if( m_importDialog == null ) {
					m_importDialog = new ImportOtherProjectDelayTimeDialog( false );
				}
				m_importDialog.showDialog();
			} else if( a_event.getSource() == m_menuItem_InteractiveModelWindow ) {
				cm.showComponent( LayerModelWidget.class.getName(), "IMBW", "IMBW", true );	
			} else if( a_event.getSource() == m_menuItem_WaterBottomMethod ) {
				WaterBottomCorrectionDialog dlg = new WaterBottomCorrectionDialog();
				dlg.showDialog();
			} else if( a_event.getSource() == m_menuItem_UpholeMethod ) {
				UpholeCorrectionDialog dlg = new UpholeCorrectionDialog();
				dlg.showDialog();
			} else if( a_event.getSource() == m_menuItem_ShowOptions ) {
				// Flips the shared flag itself rather than reading the check box, then sets the
				// box state and label from the flag so the three stay in step.
				SharedApplicationData.ExpertMode = ! SharedApplicationData.ExpertMode;
				m_menuItem_ShowOptions.setState( SharedApplicationData.ExpertMode );
				if( SharedApplicationData.ExpertMode ) {
					m_menuItem_ShowOptions.setText( "Show advanced options for analysis (currently ON)" );
				} else {
					m_menuItem_ShowOptions.setText( "Show advanced options for analysis (currently OFF)" );
				}
			} else if( a_event.getSource() == m_menuItem_PickHistogram ) {
				cm.showComponent( PickHistogramWidget.class.getName(), "Pick histogram", "Pick error histogram", true );	
			} else if( a_event.getSource() == m_menuItem_Branch_AssignTwoToOne ) {
				// Runs immediately with branch numbers 2 and 1 and no confirmation dialog.
				Tools_DelayTime.singleton().copyBranchData( 2, 1 );
			} else if( a_event.getSource() == m_menuItem_StacksWindow ) {
				cm.showComponent( SolutionStacksWidget_DelayTime.class.getName(), "DT Shot/rec stacks", "Delay time picker", true );
			} else if( a_event.getSource() == m_menuItem_Branch_Traces ) {
				// The dialog is constructed with the plot type and not stored; nothing in this
				// class refers to it again.
				new BranchAssignmentDialog( BranchAssignmentWidget.PlotType.Traces, false );
			} else if( a_event.getSource() == m_menuItem_Branch_Picks ) {
				new BranchAssignmentDialog( BranchAssignmentWidget.PlotType.Picks, false );
			} else if( a_event.getSource() == m_menuItem_ModelProfileWindow ) {
				cm.showComponent( DelayTimeModelProfileWidget.class.getName(), "DT model profiles", "Delay time model profiles", true );	
			} else if( a_event.getSource() == m_menuItem_ModelWindow ) {
				cm.showComponent( DelayTimeModelWidget.class.getName(), "Model", "Delay time model", true );	
			} else if( a_event.getSource() == m_menuItem_WeatheringWindow ) {
				cm.showComponent( WeatherVelocity_DefineUsingSliceWidget.class.getName(), "V0", "Define weathering velocity", true );	
			}

		} catch (Exception e) {
			// Exceptions from any handler are reported to ExceptionMonitor instead of propagating
			// to the Swing event thread.
			ExceptionMonitor.add( e );
		}
	}
}
