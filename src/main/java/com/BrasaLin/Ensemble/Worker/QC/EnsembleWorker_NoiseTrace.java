package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Work:
 * 
 * Separate worker to handle measurement and kill of subjectively noisy traces:
 * - Noise level is measured over a window of given length (ms) for each trace
 * - For additional safety we double check for DC biased traces
 * 
 */
public class EnsembleWorker_NoiseTrace extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
	// ----------------------------------------------------------------------------------------------
	// Members
	//
	protected ArrayRenormalization	m_renorm						= new ArrayRenormalization();
	
	/**
	 * Set at the start of work(), before the window check, so output 0 is valid even after a
	 * failed run.
	 */
	protected Ensemble				m_inputEnsemble					= null;
	/**
	 * Scratch buffer shared by all traces; reallocated only when a trace's length differs from the
	 * previous one.
	 */
	protected float[]				m_tempArray						= null;
	
	// Editor widget
	protected LinearLayoutWidget	m_mainWidget;
	/**
	 * These controls are created only in editorWidget(); getAll() uses them without a check, so it
	 * must not run before the editor exists.
	 */
	protected SliderWidget			m_windowEditor;
	
	protected JCheckBox				m_killCheck;
	protected JTextField			m_killLevelText;
	
	protected JCheckBox				m_killCheckDC;
	protected JTextField			m_killWindowTextDC;
	
	// ----------------------------------------------------------------------------------------------
	// Constructor
	//
	public EnsembleWorker_NoiseTrace() {
		try {
			Abbreviation = "NOISE";							// abbreviation
			ShortDescription = "Trace noise level measure";	// short description
			WorkerType = "Trace noise measurement";			// grouping type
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
		return "EnsembleWorker_NoiseTrace";
	}
	
	// ----------------------------------------------------------------------------------------------
	// Helpers
	//
	/**
	 * Update all working parameters from the current widget configuration
	 */
	protected void getAll(boolean broadcast) {
		try {
			// Window (validated later)
			double value = m_windowEditor.getDoubleValue();
			m_parameterTree.double_put("Window", value);
			
			// Cutoff (we limit to [0...100] for usability)
			value = Tools_Widget.extractDouble(m_killLevelText, 10.0, 0.01, 100.0);
			// Cutoff text falls back to 10 and is held to 0.01..100, a percent like the measured
			// noise.
			m_parameterTree.double_put("CutOff", value);
			
			// Kill noisy traces
			m_parameterTree.bool_put("Kill", m_killCheck.isSelected());
			
			// Also second dc biased
			m_parameterTree.bool_put("KillDC", m_killCheckDC.isSelected());
			// DC window text falls back to 100 ms and is held to 10..3000 ms.
			value = Tools_Widget.extractDouble(m_killWindowTextDC, 100.0, 10.0, 3000.0);
			m_parameterTree.double_put("WindowDC", value);
			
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
			if (m_mainWidget == null) {
				// Main layout
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// Window length slider
				double window = m_parameterTree.double_get("Window", 100.0);
				// Slider spans 12..2000 ms; work() itself only rejects windows under 4 ms in
				// magnitude.
				m_windowEditor = new SliderWidget(this, null, "Window length, milliseconds", 0, window, 12.0, 2000.0);
				m_windowEditor.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(m_windowEditor, -1, null, true);
				m_mainWidget.addComponent(m_windowEditor, 0);
			
				// Cutoff options
				LinearLayoutWidget sub = m_mainWidget.createVertical(0, "Kill traces above threshold", 0);
				
				// Cutoff
				boolean kill = m_parameterTree.bool_get("Kill", true);
				m_killCheck = new JCheckBox("Kill noisy traces");
				m_killCheck.setSelected(kill);
				m_killCheck.addActionListener(this);
				sub.addComponent(m_killCheck, 0);
				
				double cutoff = m_parameterTree.double_get("CutOff", 20.0);
				m_killLevelText = sub.createSubTextField("Cutoff (0 < cutoff < 100)", Double.toString(cutoff), this);
				
				// DC bias window options
				LinearLayoutWidget subDC = m_mainWidget.createVertical(0, "Additional DC bias options", 0);
				
				boolean killDC = m_parameterTree.bool_get("KillDC", true);
				m_killCheckDC = new JCheckBox("Kill DC traces");
				m_killCheckDC.setSelected(killDC);
				m_killCheckDC.addActionListener(this);
				subDC.addComponent(m_killCheckDC, 0);
			
				double windowDC = m_parameterTree.double_get("WindowDC", 150.0);
				m_killWindowTextDC = subDC.createSubTextField("Max DC length (ms)", Double.toString(windowDC), this);
				m_killWindowTextDC.addActionListener(this);
				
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
	public void setWindow(double window) {
		// Setters write the parameter tree directly and skip the bounds getAll() applies; only the
		// window is checked later, in work().
		try {
			m_parameterTree.double_put("Window", window);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	public void setCutoff(double cut) {
		try {
			m_parameterTree.double_put("CutOff", cut);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	public void setKill(boolean kill) {
		try {
			m_parameterTree.bool_put("Kill", kill);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	public void setKillDC(boolean kill) {
		try {
			m_parameterTree.bool_put("KillDC", kill);
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	protected Tools_Ensemble	m_tools	= new Tools_Ensemble();
	
	// ----------------------------------------------------------------------------------------------
	// Main threaded work call.
	//
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Keep reference to input
			m_inputEnsemble = ensemble;
			
			// Get noise window (ms)
			double window = m_parameterTree.double_get("Window", 100.0);
			
			// Cutoff level
			double cutoff = m_parameterTree.double_get("CutOff", 10.0);
			boolean killNoisy = m_parameterTree.bool_get("Kill", true);
			
			// Sanity
			if (Math.abs(window) < 4.0) {
				// Fails before the NoiseLevel entry is added, so a rejected window leaves the
				// dictionary and trace flags untouched.
				Success = false;
				Reason = "Window too short";
				return;
			}
			
			// Add new dictionary item to store the noise levels:
			int indexNoise = ensemble.dictionary().addEntry("Trace", "NoiseLevel", DataType.Double);
			
			// For each trace:
			for (int n = 0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				
				// Traces without data get no NoiseLevel value and keep their previous TooNoisy
				// flag.
				if (trace.hasData()) {
					// The ms window becomes samples by truncation: 100 ms at a 2 ms interval gives
					// 50 samples, at 3 ms gives 33. The measure is scaled to a percent, so 0.12
					// becomes 12. TooNoisy is cleared, then set only when noise strictly exceeds
					// the cutoff: with cutoff 10, a noise of exactly 10 is kept.
					FloatArrayWrapper data = trace.data();
					
					// Alloc arrays as necessary
					if (m_tempArray == null)
						m_tempArray		= new float[data.length()];
					if (m_tempArray.length != data.length()) {
						m_tempArray		= new float[data.length()];
					}
					
					// Copy out of trace
					data.copyToArray(m_tempArray);
					
					// Convert ms to samples for window length
					int totalWindowLength = (int)(window / data.getSampleInterval());
					
					// Do measure, make it a percent
					float noise = 100.0f * m_renorm.computeNoiseLevel(m_tempArray, totalWindowLength);
					
					// Stuff into the trace's header:
					trace.header().putDouble(indexNoise, noise);
					
					// Also reset the "TooNoisy" flag:
					trace.TooNoisy = false;
					
					// Kill?
					if (killNoisy && noise > cutoff)
						trace.TooNoisy = true;
				}
			}
			
			// ----------------------------------------------------------------
			// Second dc bias measure
			double windowDC = m_parameterTree.double_get("WindowDC", 150.0);
			// The DC pass always runs after the noise loop, whatever Kill says; killDC is passed
			// on to computeDCBias.
			boolean killDC = m_parameterTree.bool_get("KillDC", true);
			m_tools.computeDCBias(ensemble, killDC, windowDC);
			
			// Build composite killed entry by adding DC and Noise outputs if they exist
			if (ensemble.dictionary().containsEntry("Trace", "Killed")) {
				// Combined only when the dictionary already has a Killed entry; otherwise TooNoisy
				// and DC_Biased are the only marks.
				int indexKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
				for (int n = 0; n < ensemble.traceCount(); n++) {
					EnsembleTrace trace = ensemble.trace(n);
					
					// Flags are only OR'd in, so a trace already killed stays killed; traces
					// without data are visited too.
					boolean killed = trace.header().getBool(indexKilled);
					
					// Each flag counts only when its kill option is on, so TooNoisy is ignored
					// when Kill is off.
					if (killNoisy)
						killed = killed || trace.TooNoisy;
					if (killDC)
						killed = killed || trace.DC_Biased;

					// Keep
					trace.header().putBool(indexKilled, killed);
				}
			}
			
		} catch (Exception error) {
			// Errors are logged and reported through Success and Reason, not thrown; traces
			// flagged before the failure keep their flags.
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
		// The input ensemble itself, changed in place.
		if (outputIndex == 0)
			return m_inputEnsemble;
		return null;
	}
	
	public void reloadEditorWidgetFromParams() {
		try {
			
			
			
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
}
