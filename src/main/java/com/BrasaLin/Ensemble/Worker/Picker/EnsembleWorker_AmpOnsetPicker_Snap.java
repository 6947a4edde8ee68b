/*
 * Snaps the picks already stored under an input pick name in each ensemble to the amplitude onset,
 * and writes the result under an output pick name. Settings live in m_parameterTree. editorWidget
 * builds the Swing editor once, and getAll copies its state back into the tree, broadcasting
 * "Modified" when a user edit triggers it. work passes the threshold and both pick names to
 * Tools_Picking and keeps the ensemble, which the output methods then return as the single output
 * 0.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_AmpOnsetPicker_Snap extends EnsembleWorker_Base implements IParameterWidgetListener,
		ActionListener, ItemListener
{
	/**
	 * Set by work. outputValid and output report and return it, so output 0 only becomes available
	 * after the first work call.
	 */
	protected Ensemble m_inputEnsemble = null;
	protected float[] m_tempArray = null;

	protected JTabbedPane m_editorWidget;
	protected SliderWidget m_editor;
	protected JTextField m_text_max_shift;
	protected JComboBox<String> m_combo_input, m_combo_output;
	protected JButton m_launchButton;
	protected JCheckBox m_checkOffsetLimit;
	protected JTextField m_textMinOffset, m_textMaxOffset;

	/**
	 * Sets the descriptive flags inherited from the base class. Any exception is handed to
	 * ExceptionMonitor instead of escaping the constructor.
	 */
	public EnsembleWorker_AmpOnsetPicker_Snap()
	{
		try
		{
			{
				FirstBreakAutoPicker = true;
				Abbreviation = "AMPPICKERSNAP";
				ShortDescription = "Amplitude onset picker - modify existing pick";
				WorkerType = "First break picking";
				InteractiveFlowsOkay = true;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID()
	{
		return "EnsembleWorker_AmpOnsetPicker_Snap";
	}

	/**
	 * Slider callback: saves every widget value and broadcasts the change.
	 */
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Does nothing until the editor exists. Otherwise it saves the widget values without
	 * broadcasting.
	 */
	public void getParametersFromWidget()
	{
		try
		{
			if (m_editorWidget == null)
			{
				return;
			}
			getAll(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEditorWidget()
	{
		return true;
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The editor is built on the first call and cached, so later calls return the same
			// tabbed pane with its current values.
			if (m_editorWidget == null)
			{
				// See if we've got a valid first break project
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				// Here projectOK only chooses the launch button's label.
				boolean projectOK = project.valid();

				//
				// Main tab
				//
				m_editorWidget = new JTabbedPane();
				LinearLayoutWidget page = LinearLayoutWidget.vert(3, null);
				m_editorWidget.addTab("Main", page);

				String s = "<HTML>NOTE!! The \"Compute amplitude envelope\" process should be called BEFORE calling this process</HTML>";
				JLabel lbl;
				lbl = new JLabel(s);
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				page.addComponent(lbl, 0);

				// Threshold is stored as a percent with a default of 20. work clamps it and turns
				// it into a fraction.
				double threshold = m_parameterTree.double_get("Threshold", 20);
				m_editor = new SliderWidget(this, null, "Amplitude percent", 0, threshold, 0.1, 100.0);
				m_editor.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);
				page.addComponent(m_editor, 0);

				{
					m_combo_input = new JComboBox<String>();
					m_combo_output = new JComboBox<String>();
					m_combo_input.addItem("FBP_AMP");
					m_combo_input.addItem("FBP_User");
					m_combo_input.addItem("FBP_TAP");
					m_combo_input.addItem("FBP_Back1");
					m_combo_input.addItem("FBP_Back2");
					m_combo_input.addItem("FBP_Back3");
					m_combo_output.addItem("FBP_AMP");
					m_combo_output.addItem("FBP_User");
					m_combo_output.addItem("FBP_TAP");
					m_combo_output.addItem("FBP_Back1");
					m_combo_output.addItem("FBP_Back2");
					m_combo_output.addItem("FBP_Back3");
					// Each combo starts from the stored names, defaulting to FBP_User for input
					// and FBP_AMP for output.
					String name_in = m_parameterTree.string_get("Input", "FBP_User");
					String name_out = m_parameterTree.string_get("Name", "FBP_AMP");
					m_combo_input.setSelectedItem(name_in);
					m_combo_output.setSelectedItem(name_out);
					// Listeners are attached only after the initial selection. If they were
					// attached first, a selection event would reach getAll while the offset
					// widgets are still null, and the exception would be logged by
					// ExceptionMonitor.
					m_combo_input.addActionListener(this);
					m_combo_output.addActionListener(this);

					LinearLayoutWidget sub = page.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,
							"Pick name, event", 0);
					LinearLayoutWidget sub2 = sub.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
					sub2.addComponent(new JLabel("Input pick name"), 0);
					sub2.addComponent(m_combo_input, 10);

					sub2 = sub.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
					sub2.addComponent(new JLabel("Output pick name"), 0);
					sub2.addComponent(m_combo_output, 10);

					String txt = "";
					if (projectOK)
					{
						txt = "Start batch picker, add entry to trace table";
					}
					else
					{
						txt = "Start batch picker, create ASCII pick file";
					}
					// The button uses this object as its listener. actionPerformed tells it apart
					// from the combos by the event source.
					m_launchButton = page.createButton(txt, this, 0);
				}

				// Offset tab
				page = LinearLayoutWidget.vert(3, null);
				m_editorWidget.addTab("Offset", page);
				{
					// The offset settings are only saved to the tree and copied into the public
					// fields by getAll. work in this class does not read them.
					GridLayoutWidget batchGrid = page.createGridLayoutWidget(0, "Offset limits (BATCH JOB ONLY!)", 0);
					int batchRow = 0;
					m_checkOffsetLimit = new JCheckBox("Apply offset limits");
					m_checkOffsetLimit.setSelected(m_parameterTree.bool_get("BatchApplyOffsetLimits", false));
					batchGrid.addComponent(m_checkOffsetLimit, batchRow, 1, 1.0, 10.0);
					batchRow += 1;
					m_textMinOffset = new JTextField(m_parameterTree.string_get("BatchMinOffset", "0"));
					m_textMaxOffset = new JTextField(m_parameterTree.string_get("BatchMaxOffset", "100000"));
					batchGrid.addSimple(batchRow++, new JLabel("Min offset"), m_textMinOffset);
					batchGrid.addSimple(batchRow++, new JLabel("Max offset"), m_textMaxOffset);
					page.addStretch(10);
				}

				Tools_FontChanger.changeSizeOfFont(m_editorWidget, -2, null, true);
			}
			return m_editorWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Records an Overwrite flag of true in the parameter tree.
	 */
	public void setOverwritePicks()
	{
		try
		{
			m_parameterTree.bool_put("Overwrite", true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// AutoparmKey:BatchApplyOffsetLimits
	public boolean ApplyOffsetLimits = false;
	// AutoparmKey:BatchMinOffset
	public double BatchMinOffset = 0;
	// AutoparmKey:BatchMaxOffset
	public double BatchMaxOffset = 0;

	/**
	 * Returns early before the editor is built, because every widget field would still be null.
	 * The tree is written first and the public fields are then read back from it, so they hold the
	 * stored values. For example, a Min offset text of 250 is stored and BatchMinOffset becomes
	 * 250.
	 */
	protected void getAll(boolean broadcast)
	{
		try
		{
			if (m_editorWidget == null)
			{
				return;
			}
			m_parameterTree.double_put("Threshold", m_editor.getDoubleValue());
			m_parameterTree.string_put("Input", m_combo_input.getSelectedItem().toString());
			m_parameterTree.string_put("Name", m_combo_output.getSelectedItem().toString());
			m_parameterTree.bool_put("BatchApplyOffsetLimits", m_checkOffsetLimit.isSelected());
			m_parameterTree.double_put("BatchMinOffset", Tools_Widget.extractDouble(m_textMinOffset, 0.0, 0.0, 1e6));
			m_parameterTree.double_put("BatchMaxOffset", Tools_Widget.extractDouble(m_textMaxOffset, 0.0, 0.0, 1e6));
			ApplyOffsetLimits = m_parameterTree.bool_get("BatchApplyOffsetLimits", false);
			BatchMinOffset = m_parameterTree.double_get("BatchMinOffset", 0.0);
			BatchMaxOffset = m_parameterTree.double_get("BatchMaxOffset", 1000000.0);

			// The broadcast flag is true for user edits and false for getParametersFromWidget.
			if (broadcast)
			{
				broadcast(this, "Modified");
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/** Get the name associated with the output of this autopicker. If it's
	 * flagged as readonly in the pick plot data, this name will determine the
	 * color and symbol type. Return an empty string if no special selection is
	 * desired.
	 * 
	 * @return Name of pick column */
	public String getColumnName()
	{
		try
		{
			// Uses the same default as the output combo, so the column name matches the output
			// pick name before any edit.
			return m_parameterTree.string_get("Name", "FBP_AMP");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return "";
		}
	}

	/** ItemListener */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// A launch click only broadcasts "SendMessageToOwner" and returns without saving the
			// widgets. Events from the combos save the values and broadcast "Modified".
			if (m_launchButton == e.getSource())
			{
				broadcast(this, "SendMessageToOwner");
				return;
			}
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	protected String m_existsString = "Pick with that name already exists";

	/** Snap the existing input picks of this ensemble to the amplitude onset
	 * and store them under the output pick name.
	 * 
	 * @param ensemble Ensemble to be processed in place.
	 * @throws Exception */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// See if we've got a valid first break project
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			boolean projectOK = project.valid();

			m_inputEnsemble = ensemble;

			// Clamping keeps the percent within 0.1 to 100 before it becomes a fraction. A stored
			// 150 gives 1.0, a stored 0 gives 0.001, and the default 20 gives 0.2.
			double threshold = m_parameterTree.double_get("Threshold", 20);
			threshold = Math.max(threshold, 0.1);
			threshold = Math.min(threshold, 100.0);
			String input = m_parameterTree.string_get("Input", "FBP_User");
			String name = m_parameterTree.string_get("Name", "FBP_AMP");
			m_parameterTree.bool_get("Overwrite", false);
			threshold *= (float) 0.01;

			// The picks are written into the ensemble in place. The same object is later returned
			// by output(0).
			Tools_Picking.makeAmplitudeOnsetPicks_Snap(ensemble, input, name, (float) threshold);

			// AutoPicker data
			m_inputEnsemble.pickPlotData().addRequiredPick(name);
			// Without a valid project, the output pick name is registered for display as a red
			// filled oval of size 9.
			if (!projectOK)
			{
				// AutoPicker data
				m_inputEnsemble
						.pickPlotData()
						.add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);
			}
			// These inherited fields mark this run as an autopicker whose picks are in the column
			// named by the output pick name.
			IasAutopicker = true;
			AutopickerColumnName = name;
		}
		catch (Exception error)
		{
			// A failure is not rethrown. It is reported through Success and Reason, and
			// m_inputEnsemble keeps whatever was assigned before the exception.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	/** Tell the master flow how many outputs we can provide
	 * 
	 * @return Number of outputs we can provide */
	public int outputCount()
	{
		// Exactly one output, index 0.
		return 1;
	}

	/** Are we currently able to provide output from the specified output
	 * location
	 * 
	 * @param outputIndex
	 * @return true if output available, false otherwise
	 * @throws Exception */
	public boolean outputValid(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			// False until work has stored an ensemble.
			return (m_inputEnsemble != null);
		}
		return false;
	}

	/** If more than one worker is connected to us, they'll probably want to
	 * know a name for each output...
	 * 
	 * @param outputIndex
	 * @return Name of the output
	 * @throws Exception */
	public String outputName(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return "Default";
		}
		// Any index other than 0 gets the name "ERROR".
		return "ERROR";
	}

	/** Get the specified output
	 * 
	 * @param outputIndex
	 * @return The ensemble, or null for an unknown index
	 * @throws Exception */
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return m_inputEnsemble;
		}
		// Any index other than 0 gets null.
		return null;
	}
}
