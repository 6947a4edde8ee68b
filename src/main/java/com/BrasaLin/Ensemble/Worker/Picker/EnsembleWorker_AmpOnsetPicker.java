/*
 * Runs an amplitude-onset first-break picker on each ensemble and writes the picks to the fixed
 * column "FBP_AMP". The tabbed editor's controls feed the parameter tree through getAll. work
 * reads those parameters back and calls Tools_Picking to make the picks. It then optionally
 * removes picks using linear-moveout trend lines or a time window, registers the pick for plotting
 * and flags itself as an autopicker. The Limits tab exists only when a refraction statics project
 * is valid. The launch button broadcasts "SendMessageToOwner" to start batch picking, and the
 * ensemble is passed through as output 0.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_AmpOnsetPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
	// Members
	protected Ensemble m_inputEnsemble = null;
	protected float[] m_tempArray = null;	

	/**
	 * Null until editorWidget is first called; getAll and getParametersFromWidget return early
	 * while it is null.
	 */
	protected JTabbedPane m_editorWidget;
	protected SliderWidget m_editor;
	protected JTextField m_nameText;
	protected JButton m_launchButton;
	protected JCheckBox m_deviationCheck;
	/**
	 * These Limits-tab controls are created only when the project is valid and stay null
	 * otherwise, which is why getAll checks each one.
	 */
	protected JCheckBox m_applyTrendCheck;
	protected JTextField m_trendShiftText;
	protected JCheckBox m_windowLimitCheck;
	protected JTextField m_windowLimitText;

	protected JCheckBox m_checkOffsetLimit;
	protected JTextField m_textMinOffset;
	protected JTextField m_textMaxOffset;

	public EnsembleWorker_AmpOnsetPicker(){
		try{
			FirstBreakAutoPicker = true;
			Abbreviation="AMPPICKER";
			ShortDescription="Amplitude onset picker";		
			WorkerType="First break picking";
			InteractiveFlowsOkay=true;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return "EnsembleWorker_AmpOnsetPicker";
	}

	/**
	 * A slider change copies every control into the parameter tree and broadcasts "Modified".
	 */
	public void handleParameterWidgetChanged(Object sender) {
		try{
			getAll(true);
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Copies the widget values without broadcasting, unlike the listener paths.
	 */
	public void getParametersFromWidget() {
		try{
			if(m_editorWidget==null) return;
			getAll(false);
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Built once and cached, so later calls return the same panel; errors are logged and rethrown
	 * to the caller.
	 */
	public JComponent editorWidget() throws Exception{
		try{
			if(m_editorWidget==null){
				RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
				boolean projectOK = rsp.valid();

				m_editorWidget = new JTabbedPane();

				// Main tab
				LinearLayoutWidget vl = LinearLayoutWidget.vert(3, null);
				m_editorWidget.addTab("Main", vl);

				String s = "<HTML>NOTE!! The \"Compute amplitude envelope\" process should be called BEFORE calling this process</HTML>";  
				JLabel lbl = new JLabel(s);
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				vl.addComponent(lbl, 0);

				double threshold = m_parameterTree.double_get("Threshold", 20.0);
				// The slider shows Threshold as a percent (default 20) on a locked range of 0.1 to
				// 100; work converts it to a fraction.
				m_editor = new SliderWidget(this, null, "Amplitude percent", 0, threshold, 0.1, 100.0);
				m_editor.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);
				vl.addComponent(m_editor, 0);

				LinearLayoutWidget h;

				// The field is disabled and fixed to "FBP_AMP", the same constant used by
				// getColumnName and work.
				String name = "FBP_AMP";
				m_nameText = new JTextField(name);
				m_nameText.addActionListener(this);
				m_nameText.setEnabled(false);

				LinearLayoutWidget g = vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Pick name, event", 0);
				h = g.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				h.addComponent(new JLabel("Pick name"), 0);
				h.addComponent(m_nameText, 10);

				String s2="";
				// The label reflects where batch picks end up: a trace-table entry when the
				// project is valid, otherwise an ASCII pick file.
				if(projectOK) s2 = "Start batch picker, add entry to trace table";
				else s2 = "Start batch picker, create ASCII pick file";
				m_launchButton = vl.createButton(s2, this, 0);				

				if(projectOK){
					vl = LinearLayoutWidget.vert(3, null);
					m_editorWidget.addTab("Limits", vl);

					m_applyTrendCheck = new JCheckBox("Apply");
					boolean trend = m_parameterTree.bool_get("ApplyTrend", false);
					m_applyTrendCheck.setSelected(trend);
					m_applyTrendCheck.addActionListener(this);
					double maxShift = m_parameterTree.double_get("TrendError", 200.0);
					m_trendShiftText = new JTextField(Double.toString(maxShift));
					m_trendShiftText.addActionListener(this);

					g = vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Limits picks using linear moveout curves", 0);
					g.addComponent(new JLabel("Max error"), 0);
					g.addComponent(m_trendShiftText, 10);
					g.addComponent(m_applyTrendCheck, 0);

					m_windowLimitCheck = new JCheckBox("Kill picks outside window: ");
					m_windowLimitCheck.addActionListener(this);
					boolean windowLimit = m_parameterTree.bool_get("WindowLimit", false);
					m_windowLimitCheck.setSelected(windowLimit);
					m_windowLimitText = new JTextField();
					m_windowLimitText.addActionListener(this);
					m_windowLimitText.setText("100");
					// The window time falls back to the text "100" unless a WindowLimitTime
					// parameter already exists.
					if(m_parameterTree.double_exists("WindowLimitTime")){
						double windowLimitTime = m_parameterTree.double_get("WindowLimitTime", 100.0);
						m_windowLimitText.setText(Double.toString(windowLimitTime));
					}
					g = vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Limits picks outside of time window (centered on zero)", 0);
					g.addComponent(m_windowLimitCheck, 0);
					g.addComponent(m_windowLimitText, 10);
					// The time field is usable only while the checkbox is selected; getAll keeps
					// this in step on later changes.
					m_windowLimitText.setEditable(m_windowLimitCheck.isSelected());
					m_windowLimitText.setEnabled(m_windowLimitCheck.isSelected());

					g = vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Minimize deviations (shot gathers only!)", 0);
					m_deviationCheck = new JCheckBox("Minimize trace-to-trace pick deviations");
					boolean deviants = m_parameterTree.bool_get("Deviation", false);
					m_deviationCheck.setSelected(deviants);
					m_deviationCheck.addActionListener(this);
					g.addComponent(m_deviationCheck, 0);
					g.addComponent(new JLabel("     Requires linear moveout trend curves "), 0);
				}

				// Offset Limits
				vl = LinearLayoutWidget.vert(3, null);
				m_editorWidget.addTab("Offset", vl);

				GridLayoutWidget g2;
				// The offset limits are loaded as strings with defaults "0" and "100000" and
				// written back by getAll as doubles.
				g2 = vl.createGridLayoutWidget(0, "Offset limits (BATCH JOB ONLY!)", 0);
				int batchRow = 0;
				m_checkOffsetLimit = new JCheckBox("Apply offset limits");    		
				// Neither this checkbox nor the offset fields register a listener, so their values
				// reach the tree only when getAll runs from another control or from
				// getParametersFromWidget.
				m_checkOffsetLimit.setSelected(m_parameterTree.bool_get("BatchApplyOffsetLimits", false));
				g2.addComponent(m_checkOffsetLimit, batchRow++, 1, 1.0, 10.0);
				m_textMinOffset = new JTextField(m_parameterTree.string_get("BatchMinOffset", "0"));
				m_textMaxOffset = new JTextField(m_parameterTree.string_get("BatchMaxOffset", "100000"));		
				g2.addSimple(batchRow++, new JLabel("Min offset"), m_textMinOffset);
				g2.addSimple(batchRow++, new JLabel("Max offset"), m_textMaxOffset);
				vl.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(m_editorWidget, -2, null, true);
			}
			return m_editorWidget;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	public void setOverwritePicks(){
		try{
			m_parameterTree.bool_put("Overwrite", true);
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * These public fields mirror the offset-limit parameters after each getAll, so callers can
	 * read them without the parameter tree.
	 */
	public boolean ApplyOffsetLimits = false;
	public double BatchMinOffset = 0.0;
	public double BatchMaxOffset = 0.0;
	/**
	 * Copies every existing control into the parameter tree. Listener callers pass doBroadcast
	 * true so that owners hear "Modified".
	 */
	protected void getAll(boolean doBroadcast){
		try{
			if(m_editorWidget==null) return;

			m_parameterTree.double_put("Threshold", m_editor.getDoubleValue());

			if(m_deviationCheck!=null) m_parameterTree.bool_put("Deviation", m_deviationCheck.isSelected());
			if(m_applyTrendCheck!=null) m_parameterTree.bool_put("ApplyTrend", m_applyTrendCheck.isSelected());				
			// extractDouble gets a fallback of 200 and a range of 1 to 1000 for the trend error.
			if(m_trendShiftText!=null) m_parameterTree.double_put("TrendError", Tools_Widget.extractDouble(m_trendShiftText, 200.0, 1.0, 1000.0));
			if(m_windowLimitCheck!=null){
				m_parameterTree.bool_put("WindowLimit", m_windowLimitCheck.isSelected());
				m_parameterTree.double_put("WindowLimitTime", Tools_Widget.extractDouble(m_windowLimitText, 100.0, 0.0, 200000.0));
				m_windowLimitText.setEditable(m_windowLimitCheck.isSelected());
				m_windowLimitText.setEnabled(m_windowLimitCheck.isSelected());
			}

			// Offset limits
			m_parameterTree.bool_put("BatchApplyOffsetLimits",m_checkOffsetLimit.isSelected());		
			m_parameterTree.double_put("BatchMinOffset", Tools_Widget.extractDouble(m_textMinOffset, 0.0, 0.0, 1e6));
			m_parameterTree.double_put("BatchMaxOffset", Tools_Widget.extractDouble(m_textMaxOffset, 0.0, 0.0, 1e6));			

			// The public fields are read back from the values just stored, so they match the tree.
			ApplyOffsetLimits = m_parameterTree.bool_get("BatchApplyOffsetLimits", false);
			BatchMinOffset = m_parameterTree.double_get("BatchMinOffset", 0.0);
			BatchMaxOffset = m_parameterTree.double_get("BatchMaxOffset", 1e6);

			if(doBroadcast) broadcast(this, "Modified");
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	public String getColumnName(){
		return "FBP_AMP";
	}

	public void itemStateChanged(ItemEvent e) {
		try{
			getAll(true);
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The launch button only broadcasts and returns without reading the widgets. Any other source
	 * (text fields, checkboxes) triggers getAll(true).
	 */
	public void actionPerformed(ActionEvent e) {
		try{
			if(m_launchButton==e.getSource()){
				broadcast(this, "SendMessageToOwner");
				return;
			}

			getAll(true);			
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}	
	}

	protected String m_existsString = "Pick with that name already exists";
	@Override
	protected void work(Ensemble ee) throws Exception {
		try{
			RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
			boolean projectOK = rsp.valid();

			m_inputEnsemble = ee;			
			m_parameterTree.bool_get("Deviation", false);
			double threshold = m_parameterTree.double_get("Threshold", 20.0);
			// The threshold is clamped to 0.1 to 100 and then turned into a fraction: 20 becomes
			// 0.2, while 150 is clamped to 100 and becomes 1.0.
			threshold = Math.max(threshold, 0.1);
			threshold = Math.min(threshold, 100.0);
			String name = "FBP_AMP";
			m_parameterTree.bool_get("Overwrite", false);

			boolean applyTrend = m_parameterTree.bool_get("ApplyTrend", false);
			double maxShift = m_parameterTree.double_get("TrendError", 200.0);
			threshold = (1.0f/100.0f) * threshold;

			// Picks go into column name, with the trend flag and maximum shift also passed to the
			// picker.
			Tools_Picking.makeAmplitudeOnsetPicks(ee, name, (float)threshold, applyTrend, 0.0f, (float)maxShift);

			if(applyTrend){
				// The trend-line kill runs after picking and uses the same maxShift as the picker
				// call.
				Tools_Picking.killPicksUsingTrendLines(ee, name, (float)maxShift);
			}

			boolean limitToWindow = m_parameterTree.bool_get("WindowLimit", false);
			if(limitToWindow){
				double windowTime = m_parameterTree.double_get("WindowLimitTime", 100.0); 
				// Picks outside the window from 0 to windowTime are killed, for example 0 to 100
				// with the default.
				Tools_Picking.killPicksOutsideTimeWindow(ee, name, 0.0f, (float)windowTime);
			}

			// The pick is always registered as required; without a valid project it is also drawn
			// as a red filled oval of size 9.
			ee.pickPlotData().addRequiredPick(name);
			if(!projectOK) ee.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);

			// These flags tell the flow that this worker produced autopicks and which column holds
			// them.
			IasAutopicker=true;
			AutopickerColumnName = name;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
			Success = false;
			Reason = e.getMessage();
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int outputIndex) throws Exception {
		if(outputIndex==0){
			return(m_inputEnsemble!=null);
		}
		return false;
	}

	@Override
	public String outputName(int outputIndex) throws Exception {
		if(outputIndex==0) return "Default";
		return "ERROR";
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		if(outputIndex==0) return m_inputEnsemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams() {

	}

}
