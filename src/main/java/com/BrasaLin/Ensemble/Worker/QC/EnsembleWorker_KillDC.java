/*
 * Flags DC-biased traces in an ensemble and can mark them killed, with all the measuring done by
 * Tools_Ensemble.computeDCBias. The editor holds a kill checkbox and a max-DC-length text field.
 * On each change, getAll copies their values into the parameter tree under "Kill" and "Window".
 * work reads those keys back, with defaults of true and 150 ms, checks the window and calls
 * computeDCBias. The single output is the same ensemble work received, so it is only available
 * after work has run.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Work:
 * 
 * Separate worker to handle measurement and kill of DC biased traces
 * 
 */
public class EnsembleWorker_KillDC extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
	// ----------------------------------------------------------------------------------------------
	// Members
	//
	protected ArrayRenormalization	m_renorm						= new ArrayRenormalization();
	
	/**
	 * Set at the start of work; outputValid reports false for index 0 until work has run at least
	 * once.
	 */
	protected Ensemble				m_inputEnsemble					= null;
	protected float[]				m_tempArray						= null;
	
	// Editor widget
	protected LinearLayoutWidget	m_mainWidget;
	protected JCheckBox				m_killCheck;
	protected JTextField			m_killWindowText;
	
	// ----------------------------------------------------------------------------------------------
	// Constructor
	//
	public EnsembleWorker_KillDC() {
		try {
			Abbreviation = "DCKILL";							// abbreviation
			ShortDescription = "DC measurement";					// short description
			WorkerType = "Trace noise measurement";				// grouping type
			InteractiveFlowsOkay = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Standard overrides
	//
	@Override
	public String uniqueID() {
		return "EnsembleWorker_KillDC";
	}
	
	// ----------------------------------------------------------------------------------------------
	// Helpers
	//
	/**
	 * Update all working parameters from the current widget configuration
	 */
	protected void getAll(boolean broadcast) {
		try {
			// The checkbox and text field only exist once editorWidget has built them, so before
			// that nothing is read and the parameter tree keeps its stored or default values.
			if (m_mainWidget == null)
				return;
			
			// Window (validated later)
			m_parameterTree.double_put("Window", Tools_Widget.extractDouble(m_killWindowText, 150.0, 50.0, 1.0e9));
			
			// Kill flag
			m_parameterTree.bool_put("Kill", m_killCheck.isSelected());
			
			// Listener paths pass true to announce the change; getParametersFromWidget passes
			// false, so pulling values before a run does not count as a modification.
			if (broadcast)
				broadcast(this, "Modified");
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * ActionListener : "Something changed."
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try { getAll(true); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * IParameterWidgetListener : "Something changed."
	 */
	public void handleParameterWidgetChanged(Object sender) {
		try { getAll(true); }
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	/**
	 * Overload
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (m_mainWidget == null)
				return;
			// Grab parameters from widget
			getAll(false);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Standard overload
	 */
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	/**
	 * Standard overload
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// Built once and reused. The initial widget states come from the parameter tree with
			// the same defaults work uses (Kill true, Window 150), so a fresh editor shows what an
			// unedited worker would run with.
			if (m_mainWidget == null) {
				// Main layout
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// DC bias window options
				boolean kill = m_parameterTree.bool_get("Kill", true);
				m_killCheck = new JCheckBox("Kill DC traces");
				m_killCheck.setSelected(kill);
				m_killCheck.addActionListener(this);
				m_mainWidget.addComponent(m_killCheck, 0);
			
				double window = m_parameterTree.double_get("Window", 150.0);
				m_killWindowText = m_mainWidget.createSubTextField("Max DC length (ms)", Double.toString(window), this);
				m_killWindowText.addActionListener(this);
				
				// Shove everything up
				m_mainWidget.addStretch(10);
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Parameter accessors
	
	protected Tools_Ensemble	m_tools	= new Tools_Ensemble();
	
	// ----------------------------------------------------------------------------------------------
	// Main threaded work call.
	//
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Keep reference to input
			m_inputEnsemble = ensemble;
			
			// Get DC window (ms)
			double window = m_parameterTree.double_get("Window", 150.0);
			// Read from the parameter tree, not the widgets, so the run uses whatever getAll last
			// stored, or the defaults if the editor was never opened.
			boolean kill = m_parameterTree.bool_get("Kill", true);
			
			// Sanity
			if (Math.abs(window) < 4.0) {
				// The check uses the magnitude, so a window of 3.0 stops here with "Window too
				// short" and computeDCBias is not called. m_inputEnsemble is already set, so
				// output 0 still passes the ensemble on unchanged.
				Success = false;
				Reason = "Window too short";
				return;
			}
		
			// Do work via object
			m_tools.computeDCBias(ensemble, kill, window);
		} catch (Exception error) {
			// Exceptions are recorded and not rethrown, so callers learn of a failure only through
			// Success and Reason.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Output traversal
	//
	public int outputCount() {
		return 1;
	}
	
	/**
	 * Is the given output valid?
	 */
	public boolean outputValid(int outputIndex) throws Exception {
		// Index 0 is the only output, matching outputCount of 1; any other index is invalid.
		if (outputIndex == 0)
			return m_inputEnsemble != null;
		return false;
	}
	
	/**
	 * Return the given output's name
	 */
	public String outputName(int outputIndex) throws Exception {
		if (outputIndex == 0)
			return "Default";
		return "ERROR";
	}

	/**
	 * Output access:
	 * @param 0 - Default output using same input ensemble
	 */
	@Override
	public Ensemble output(int outputIndex) throws Exception {
		// Returns the very object passed to work, not a new ensemble, so downstream workers see it
		// as computeDCBias left it.
		if (outputIndex == 0)
			return m_inputEnsemble;
		return null;
	}
	
	public void reloadEditorWidgetFromParams() {
		try {
			
			
			
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
}
