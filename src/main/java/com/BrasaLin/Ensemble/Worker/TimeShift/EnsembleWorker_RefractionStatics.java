/*
 * Shifts each trace's first-sample time coordinate by a per-trace value read from a header column
 * the user picks. The editor's combo offers sorted columns matching "STATICS_", and the chosen
 * name is stored under "Column" in the parameter tree, which work reads back. work looks that
 * column up in both the "Receiver" and "Shot" dictionary sections and adds each value it finds, so
 * a column present in both contributes two shifts. The ensemble passed in is modified in place and
 * returned as the only output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_RefractionStatics 
	extends EnsembleWorker_Base
	implements 
	GenericObjectListener.Listener, 
	ActionListener,
	Messenger.Listener
{
	/**
	 * Set by work and returned as output 0, so the output counts as valid only after work has run,
	 * even when work failed.
	 */
	protected Ensemble		m_inputEnsemble		= null;
	
	protected LinearLayoutWidget	m_mainWidget;
	protected ComboStringListWrapper								m_combo;
	
	public EnsembleWorker_RefractionStatics()
	{
		try {
			Abbreviation 				= "Statics shift";
			ShortDescription 			= "Apply refraction statics";
			WorkerType 					= "Shift T0";
			InteractiveFlowsOkay 		= true;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override public String uniqueID() { return "EnsembleWorker_RefractionStatics"; }
	
	@Override public void handleMessenger(Messenger.Message message, Object sender, Object data) 
	{ 
		try { 
			// Either message can change which STATICS_ columns exist, so the combo list is
			// rebuilt.
			if ((message==Messenger.Message.ColumnsModified) || (message==Messenger.Message.ProjectVersionChanged)) {
				reloadCombo();
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}	
	}	
	@Override public void handleGenericObjectListener(Object sender, Object data) 
	{
		try {
			// The selection is written to the parameter tree before the broadcast, so listeners
			// see the updated column.
			String column = m_combo.getSelectedString();
			m_parameterTree.string_put("Column", column);
			broadcast(this,"Modified");
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
				
	}	
	@Override	public void actionPerformed(ActionEvent e) 
	{
		try {			
			broadcast(this,"Modified");
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	
	@Override public void getParametersFromWidget()
	{
		try {
			if (m_mainWidget==null) return;
			String column = m_combo.getSelectedString();
			m_parameterTree.string_put("Column", column);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override public boolean hasEditorWidget() { return true; }
	@Override public JComponent editorWidget() throws Exception
	{
		try {
			if (m_mainWidget==null) {
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// The stored column, or "NotSet" when none was saved, is passed as the preferred
				// selection before reloadCombo fills the list.
				String column = m_parameterTree.string_get("Column", "NotSet");
			
				m_combo = new ComboStringListWrapper();
				m_combo.listener().addListener(this);
				m_combo.setPreferredSelected(column);
				
				m_mainWidget.addComponent(new JLabel("Select statics column:"), 0);
				m_mainWidget.addComponent(m_combo, 0);
				
				reloadCombo();
				
				m_mainWidget.addStretch(10);	
				
				// Registration happens only on the first build, so messages reach this worker only
				// once an editor exists.
				Messenger.singleton().addListener(this);
			}
			return m_mainWidget;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	protected void reloadCombo()
	{
		try {
			RefractionStaticsProject.singleton();
			// Without the editor there is no combo to fill.
			if (m_mainWidget==null) return;
			ArrayList<String> intersection = new ArrayList<String>();
			// Only refraction apps fill the list; otherwise an empty list is set on the combo.
			if (AppType.isRefraction()) intersection = Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");
			if (AppType.isVelocity()) {}
			Collections.sort(intersection);
			m_combo.setStringArray(intersection); 	
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	protected void work(Ensemble ensemble) throws Exception
	{
		try {
			m_inputEnsemble = ensemble;
			// When the editor exists, the on-screen selection overrides the stored parameter, so a
			// run uses what the user sees.
			if (m_mainWidget!=null) {
				String column = m_combo.getSelectedString();
			
				m_parameterTree.string_put("Column", column);
			}
			String column = m_parameterTree.string_get("Column", "NotSet");
			
			// If the column is in neither section, no trace changes. Otherwise the header value at
			// the entry's index is added as a float, e.g. 12.5 moves the first-sample coordinate
			// by 12.5.
			if (m_inputEnsemble.dictionary().containsEntry("Receiver", column)==true) {
				int index = m_inputEnsemble.dictionary().getEntryIndex("Receiver", column);
				for(int k=0;k<m_inputEnsemble.traceCount();k++) {
					EnsembleTrace trace = m_inputEnsemble.trace(k);
					double shift = trace.header().getDouble(index);
					trace.data().addShiftToFirstSampleCoord((float)shift);
				}
			}			
			
			// This check is independent of the receiver one, e.g. a receiver value of 4 and a shot
			// value of 6 give a total shift of 10.
			if (m_inputEnsemble.dictionary().containsEntry("Shot", column)==true) {
				int index = m_inputEnsemble.dictionary().getEntryIndex("Shot", column);
				for(int k=0;k<m_inputEnsemble.traceCount();k++) {
					EnsembleTrace trace = m_inputEnsemble.trace(k);
					double shift = trace.header().getDouble(index);
					trace.data().addShiftToFirstSampleCoord((float)shift);
				}
			}
		}
		catch(Exception error) {
			// Failures are reported through Success and Reason instead of being thrown.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();			
		}
	}

	@Override public int outputCount() { return 1; }	
	@Override public boolean outputValid(int outputIndex) throws Exception
	{
		if (outputIndex==0) {
			return (m_inputEnsemble!=null);
		}		
		return false;
	}
	
	@Override public String outputName(int outputIndex) throws Exception 
	{
		if (outputIndex==0) return "Default";		
		return "ERROR";
	}
	
	@Override public Ensemble output(int outputIndex) throws Exception 
	{
		if (outputIndex==0) return m_inputEnsemble;
		return null;
	}
	/**
	 * Does nothing, so the combo is not refreshed from changed parameters here.
	 */
	@Override public void reloadEditorWidgetFromParams() {}	
}
