/*
 * Adds one constant time shift, entered in milliseconds on a slider, to the first-sample
 * coordinate of traces. The slider value is stored as "Shift". When the worker belongs to an input
 * sequence, three selector tabs, each tied to its own subtree "TraceFlagger1" to "TraceFlagger3",
 * can restrict which traces move. work clears the trace flags and lets each enabled selector flag
 * traces. It then shifts only the flagged traces if any selector is on, and every trace with data
 * if none is. The ensemble is modified in place and returned as the only output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleFlagWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class EnsembleWorker_TimeShift 
	extends EnsembleWorker_Base
	implements 
	GenericObjectListener.Listener, 
	ActionListener,
	Messenger.Listener,
	IParameterWidgetListener
{
	/**
	 * Set by work and returned as output 0, so the output counts as valid only after work has run.
	 */
	protected Ensemble		m_inputEnsemble		= null;
	
	protected LinearLayoutWidget	m_mainWidget;
	protected SliderWidget							m_editor;
	protected EnsembleFlagWidget					m_ensembleFlagWidget1;
	protected EnsembleFlagWidget					m_ensembleFlagWidget2;
	protected EnsembleFlagWidget					m_ensembleFlagWidget3;

	public EnsembleWorker_TimeShift()
	{
		try {
			Abbreviation 				= "Bulk shift";
			ShortDescription 			= "Shift T0 by constant value";
			WorkerType 					= "Shift T0";
			InteractiveFlowsOkay 		= true;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override public String uniqueID() { return "EnsembleWorker_TimeShift"; }
	/**
	 * Slider edits are copied into the parameter tree before the broadcast, so listeners read
	 * current values.
	 */
	@Override public void handleParameterWidgetChanged(Object sender)
	{
		try {
			getParametersFromWidget();
			broadcast(this,"Modified");
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * No messages are handled, so this worker ignores project or column changes.
	 */
	@Override public void handleMessenger(Messenger.Message message, Object sender, Object data) {}		
	@Override public void handleGenericObjectListener(Object sender, Object data) 
	{
		try {
			getParametersFromWidget();
			broadcast(this,"Modified");
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}			
	}		
	@Override public void actionPerformed(ActionEvent e) 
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
			// Each flag widget writes its own subtree; the fields stay null when the selector tabs
			// were never built.
			m_parameterTree.double_put("Shift", m_editor.getDoubleValue());	
			if (m_ensembleFlagWidget1!=null) m_ensembleFlagWidget1.getParameters();		
			if (m_ensembleFlagWidget2!=null) m_ensembleFlagWidget2.getParameters();	
			if (m_ensembleFlagWidget3!=null) m_ensembleFlagWidget3.getParameters();							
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
				double shift = m_parameterTree.double_get("Shift", 0.0);
				// The slider starts at the stored "Shift" (default 0) and is limited to the range
				// -2000 to 2000, with that range locked.
				m_editor = new SliderWidget(this, null, "Time shift, milliseconds", 0, shift, -2000.0, 2000.0);				
				m_editor.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);
				m_mainWidget.addComponent(m_editor, 0);
			
				// Selector tabs exist only for input-sequence workers, matching the check in work.
				if (BelongsToInputSequence) {	
					m_mainWidget.createGapLabel(20);
					m_mainWidget.addComponent(new JLabel("Rotation only applied to the following traces"), 0);
					JTabbedPane tabs = new JTabbedPane();

					// Each selector edits the same subtree that work later passes to
					// handleFlagger.
					m_ensembleFlagWidget1 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger1"));
					tabs.addTab("Selector #1", m_ensembleFlagWidget1);

					m_ensembleFlagWidget2 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger2"));
					tabs.addTab("Selector #2", m_ensembleFlagWidget2);
					
					m_ensembleFlagWidget3 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger3"));
					tabs.addTab("Selector #3", m_ensembleFlagWidget3);				
										
					m_mainWidget.addComponent(tabs, 0);
				}
								
				m_mainWidget.addStretch(10);				
			}
			return m_mainWidget;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	@Override public boolean requiresTraceTableColumns() { return false; }
	
	/**
	 * Returns true only when the subtree's "On" is true. In that case it passes table, column and
	 * bounds to Tools_Ensemble.flagTracesForInputEnsemble. An exception returns false, so a
	 * failing selector counts as off.
	 */
	protected boolean handleFlagger(Ensemble ensemble, ParameterTree pt)					
	{
		try {
			if (pt.bool_get("On", false)==true) {
				String table 	= pt.string_get("Table", "Error");
				String column 	= pt.string_get("Column", "Error");
				double min 		= pt.double_get("Minimum", -1e20);
				double max 		= pt.double_get("Maximum", -1e20);
				Tools_Ensemble.flagTracesForInputEnsemble(ensemble, table, column, min, max);
				return true;
			}
			return false;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	
	@Override
	protected void work(Ensemble ensemble) throws Exception 
	{
		try {
			m_inputEnsemble = ensemble;
			
			boolean	selectorOn	= false;
			boolean	selector1	= false;
			boolean	selector2	= false;
			boolean	selector3	= false;
												
			// Flags are cleared before any selector runs, so the flagged-only filter below
			// reflects only this pass.
			Tools_Ensemble.clearFlagTracesForInputEnsemble(ensemble);
								
			if (BelongsToInputSequence) {
				ParameterTree pt;
				pt = m_parameterTree.ParameterTree_get("TraceFlagger1");
				selector1 = handleFlagger(ensemble, pt);
				pt = m_parameterTree.ParameterTree_get("TraceFlagger2");
				selector2 = handleFlagger(ensemble, pt);
				pt = m_parameterTree.ParameterTree_get("TraceFlagger3");
				selector3 = handleFlagger(ensemble, pt);
			}			
						
			// Any enabled selector switches to flagged-only mode, e.g. with only selector 2 on,
			// only traces whose FlaggedForInputEnsemble is set are shifted.
			selectorOn = (selector1 || selector2 || selector3);
		
			double shift = m_parameterTree.double_get("Shift", 0.0);

			for(int n=0;n<ensemble.traceCount();n++) {
				EnsembleTrace trace = ensemble.trace(n);
				
				boolean okay;
				
				if (selectorOn==true) {
					okay = trace.FlaggedForInputEnsemble;
				}
				else 
					okay = true;
				
				if (okay) {
					// Traces without data are skipped. With "Shift" 25, each selected trace's
					// first-sample coordinate gets 25.0f added.
					if (trace.hasData()) {
						FloatArrayWrapper data = trace.data();
						data.addShiftToFirstSampleCoord((float)shift);
					}
				}
			}
		}
		catch(Exception error) {
			// Failures are reported through Success and Reason; m_inputEnsemble is already set, so
			// output 0 still reports valid.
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
	 * Does nothing, so widgets are not refreshed from changed parameters here.
	 */
	@Override public void reloadEditorWidgetFromParams() {}
}
