/*
 * Generates synthetic 3D shot ensembles from a survey geometry and a layered velocity model, as an
 * input worker in an ensemble flow. A two-tab Swing editor holds the parameters, and getAll copies
 * them into m_parameterTree. After prepareSource resets the shot index, each hasMoreEnsembles call
 * fills the single shared m_ensemble with the next shot. nextEnsemble then returns that ensemble.
 * The geometry and velocity model are rebuilt from the parameter tree whenever the index is back
 * at zero.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as an ensemble source that is driven by index, and also as an item, action and document
 * listener whose callbacks all route widget values into the parameter tree.
 */
public class EnsembleWorker_CreateSynthetic3D extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
{
	protected JTabbedPane m_mainWidget = null;

	protected Ensemble m_inputEnsemble = null;

	/**
	 * The one Ensemble instance that is cleared and refilled for every shot, so a caller holding a
	 * reference sees its traces replaced on the next hasMoreEnsembles call.
	 */
	protected Ensemble m_ensemble = new Ensemble();

	protected JLabel m_shotCountLabel = new JLabel("Shot count");
	protected JLabel m_receiverCountLabel = new JLabel("Receiver count");
	protected JLabel m_shotFoldLabel = new JLabel("Shot fold");
	protected JLabel m_shotSpacingLabel = new JLabel("Shot spacing");
	protected JLabel m_shotLineSpacingLabel = new JLabel("Shot line spacing");
	protected JLabel m_receiverSpacingLabel = new JLabel("Receiver spacing");
	protected JLabel m_receiverLineSpacingLabel = new JLabel("Receiver line spacing");
	protected JLabel m_midpointXLabel = new JLabel("Survey midpoint X");
	protected JLabel m_midpointYLabel = new JLabel("Survey midpoint Y");

	protected JLabel m_h0Label = new JLabel("Weathering thickness");
	protected JLabel m_h1Label = new JLabel("Layer 1 thickness");
	protected JLabel m_h2Label = new JLabel("Layer 2 thickness");
	protected JLabel m_v0Label = new JLabel("Weathering velocity");
	protected JLabel m_v1Label = new JLabel("Refractor 1 velocity");
	protected JLabel m_v2Label = new JLabel("Refractor 2 velocity");
	protected JLabel m_v3Label = new JLabel("Refractor 3 velocity");

	protected JLabel m_labelSpace = new JLabel(" ");

	protected JTextField m_shotCountField = new JTextField(Integer.toString(1000));
	protected JTextField m_receiverCountField = new JTextField(Integer.toString(2000));
	protected JTextField m_shotFoldField = new JTextField(Integer.toString(500));
	protected JTextField m_shotSpacingField = new JTextField(Double.toString(100.0));
	protected JTextField m_shotLineSpacingField = new JTextField(Double.toString(800.0));
	protected JTextField m_receiverSpacingField = new JTextField(Double.toString(100.0));
	protected JTextField m_receiverLineSpacingField = new JTextField(Double.toString(800.0));
	protected JTextField m_midpointXField = new JTextField(Double.toString(100000.0));
	protected JTextField m_midpointYField = new JTextField(Double.toString(100000.0));

	protected JTextField m_h0Field = new JTextField(Double.toString(300.0));
	protected JTextField m_h1Field = new JTextField(Double.toString(300.0));
	protected JTextField m_h2Field = new JTextField(Double.toString(300.0));
	protected JTextField m_v0Field = new JTextField(Double.toString(3000.0));
	protected JTextField m_v1Field = new JTextField(Double.toString(5000.0));
	protected JTextField m_v2Field = new JTextField(Double.toString(7000.0));
	protected JTextField m_v3Field = new JTextField(Double.toString(9000.0));

	/**
	 * Created in editorWidget rather than at declaration because its initial text comes from the
	 * stored "Time" parameter, so it stays null until the editor is built.
	 */
	protected JTextField m_timeField;

	protected long m_totalRead;

	/**
	 * Zero-based index of the next shot to emit; a value of zero also triggers a rebuild of the
	 * geometry and velocity model.
	 */
	protected int m_nextIndex = 0;
	/**
	 * Its state is passed to createEnsemble for each shot and is stored under the "CreateData"
	 * key.
	 */
	protected JCheckBox m_chkCreateData = new JCheckBox();

	protected SyntheticCreator m_syntheticCreator;

	public EnsembleWorker_CreateSynthetic3D()
	{
		try
		{
			// Descriptive fields inherited from EnsembleWorker_Base; the try only routes any
			// exception to ExceptionMonitor so that construction does not throw.
			Abbreviation = "SYNTHFULL3D";
			ShortDescription = "Create 3D synthetic SEG-Y";
			WorkerType = "Input";
			InteractiveFlowsOkay = false;
			RequiresRefractionStaticsProject = false;
			EnsembleSource = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public String uniqueID()
	{
		return ("EnsembleWorker_CreateSynthetic3D");
	}

	public boolean prepareSource()
	{
		try
		{
			// Returning to index zero makes the next hasMoreEnsembles rebuild geometry and
			// velocity model from the current parameters, so a rerun starts at the first shot.
			m_nextIndex = 0;

			return (true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			return (false);
		}

	}

	public boolean hasMoreEnsembles()
	{
		try
		{
			// The creator is created lazily on first use and then kept across runs; only its
			// geometry and model are rebuilt.
			if (m_syntheticCreator == null)
			{
				m_syntheticCreator = new SyntheticCreator();
			}

			// Build the survey geometry and velocity model once, before the first shot
			if (m_nextIndex == 0)
			{
				m_syntheticCreator.createGeometry(m_parameterTree);

				m_syntheticCreator.setVelocityModel(m_parameterTree);
			}

			// shotCount is read after geometry creation; once every shot has been emitted this
			// returns false and leaves m_ensemble untouched.
			if (m_nextIndex >= m_syntheticCreator.shotCount())
			{
				return (false);
			}

			// Shot IDs are offset from the index, so index 0 gives shot 1000 and index 5 gives
			// shot 1005.
			int shotID = m_nextIndex + 1000;

			m_ensemble.clearTraces(false);

			// Refreshes the parameter tree from the widgets without broadcasting; it does nothing
			// if the editor widget was never built.
			getAll(false);

			m_syntheticCreator.createEnsemble(m_ensemble, shotID, m_chkCreateData.isSelected());

			// The index advances only after createEnsemble succeeds, so an exception leaves it
			// unchanged and the catch returns false.
			m_nextIndex++;

			return (true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			return (false);
		}

	}

	/**
	 * Returns the ensemble filled by the most recent successful hasMoreEnsembles call, so the two
	 * must be called in that order.
	 */
	public Ensemble nextEnsemble()
	{
		try
		{
			return (m_ensemble);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			return (null);
		}

	}

	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			getParametersFromWidget();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public boolean hasEditorWidget()
	{
		return (true);
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Each call pairs a widget with a parameter key and a default; these defaults match
			// the fields' initial text and the fallbacks used in getAll.
			m_parameterTree.int_get(m_shotCountField, "ShotCount", 1000);
			m_parameterTree.int_get(m_receiverCountField, "ReceiverCount", 2000);
			m_parameterTree.int_get(m_shotFoldField, "ShotFold", 500);
			m_parameterTree.double_get(m_shotSpacingField, "ShotSpacing", 100.0);
			m_parameterTree.double_get(m_shotLineSpacingField, "ShotLineSpacing", 800.0);
			m_parameterTree.double_get(m_receiverSpacingField, "ReceiverSpacing", 100.0);
			m_parameterTree.double_get(m_receiverLineSpacingField, "ReceiverLineSpacing", 800.0);

			m_parameterTree.double_get(m_midpointXField, "MidpointX", 100000.0);
			m_parameterTree.double_get(m_midpointYField, "MidpointY", 100000.0);

			m_parameterTree.double_get(m_h0Field, "H0", 300.0);
			m_parameterTree.double_get(m_h1Field, "H1", 300.0);
			m_parameterTree.double_get(m_h2Field, "H2", 300.0);

			m_parameterTree.double_get(m_v0Field, "V0", 3000.0);
			m_parameterTree.double_get(m_v1Field, "V1", 5000.0);
			m_parameterTree.double_get(m_v2Field, "V2", 7000.0);
			m_parameterTree.double_get(m_v3Field, "V3", 9000.0);

			// Assigning m_mainWidget here is what enables getAll, which returns early while it is
			// null.
			m_mainWidget = new JTabbedPane();

			GridLayoutWidget geom = new GridLayoutWidget(3, null);

			int row = 0;

			geom.addSimple(row++, m_shotCountLabel, m_shotCountField);
			geom.addSimple(row++, m_receiverCountLabel, m_receiverCountField);
			geom.addSimple(row++, m_shotFoldLabel, m_shotFoldField);
			geom.addSimple(row++, m_shotSpacingLabel, m_shotSpacingField);
			geom.addSimple(row++, m_shotLineSpacingLabel, m_shotLineSpacingField);
			geom.addSimple(row++, m_receiverSpacingLabel, m_receiverSpacingField);
			geom.addSimple(row++, m_receiverLineSpacingLabel, m_receiverLineSpacingField);

			// Using the spacer label in both cells gives a blank row between the spacing
			// parameters and the midpoint.
			geom.addSimple(row++, m_labelSpace, m_labelSpace);

			geom.addSimple(row++, m_midpointXLabel, m_midpointXField);
			geom.addSimple(row++, m_midpointYLabel, m_midpointYField);

			m_mainWidget.add(geom, "Geometry");

			LinearLayoutWidget layer = LinearLayoutWidget.vert(3, null);

			// The checkbox and the trace length are read directly from the tree instead of through
			// a widget-bound getter; the trace length defaults to 2000 ms.
			m_chkCreateData.setSelected(m_parameterTree.bool_get("CreateData"));
			double time = m_parameterTree.double_get("Time", 2000.0);

			m_timeField = new JTextField(Double.toString(time));
			// Pressing Enter in the trace-length field triggers actionPerformed, which stores all
			// parameters and broadcasts "Modified".
			m_timeField.addActionListener(this);

			layer.addHorzPair(m_chkCreateData, 0, new JLabel("Create trace data"), 10);
			layer.addHorzPair(new JLabel("Trace length (ms)"), 0, m_timeField, 10);

			GridLayoutWidget grid = layer.createGridLayoutWidget(0, null, 0);

			int row2 = 0;

			grid.addSimple(row2++, m_h0Label, m_h0Field);
			grid.addSimple(row2++, m_h1Label, m_h1Field);
			grid.addSimple(row2++, m_h2Label, m_h2Field);

			grid.addSimple(row2++, m_labelSpace, m_labelSpace);

			grid.addSimple(row2++, m_v0Label, m_v0Field);
			grid.addSimple(row2++, m_v1Label, m_v1Field);
			grid.addSimple(row2++, m_v2Label, m_v2Field);
			grid.addSimple(row2++, m_v3Label, m_v3Field);

			m_mainWidget.add(layer, "Layer");

			return (m_mainWidget);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			throw(ex);
		}

	}

	public void getParametersFromWidget()
	{
		try
		{
			getAll(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public double percentDone()
	{
		if (m_syntheticCreator != null)
		{
			// Adding 0.01 to the denominator avoids a division by zero when shotCount is 0; with
			// 250 of 1000 shots done the result is 100*250/1000.01, about 24.9998.
			return (100.0 * m_nextIndex / (0.01 + m_syntheticCreator.shotCount()));
		}

		return (0.0);
	}

	/**
	 * Only records the incoming ensemble, which output index 0 then hands back unchanged.
	 */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);

			Success = false;
			Reason = error.getMessage();
		}

	}

	public int outputCount()
	{
		return (1);
	}

	/**
	 * Output 0 becomes valid only after work has received a non-null ensemble.
	 */
	public boolean outputValid(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return (m_inputEnsemble != null);
		}

		return (false);
	}

	public String outputName(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return ("Default");
		}

		return ("ERROR");
	}

	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return (m_inputEnsemble);
		}

		return (null);
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * getParametersFromWidget calls getAll(false), so the "Modified" broadcast is sent explicitly
	 * here.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getParametersFromWidget();

			broadcast(this, "Modified");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Every text change rereads all fields, not only the edited one, and does not broadcast.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			getAll(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			getAll(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			getAll(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Reads every field, bounds each value, writes the results to the parameter tree and
	 * broadcasts only when asked; every caller in this class passes false.
	 */
	public void getAll(boolean broadcast)
	{
		try
		{
			// Nothing to read until the editor widget has been built
			if (m_mainWidget == null)
			{
				return;
			}

			// Each extract call takes the field, a default, and a lower and an upper bound, for
			// example shot count from 1 to 1000000 with 1000 as the default.
			int shotCount = Tools_Widget.extractInteger(m_shotCountField, 1000, 1, 1000000);
			int receiverCount = Tools_Widget.extractInteger(m_receiverCountField, 2000, 1, 3000000);
			int shotFold = Tools_Widget.extractInteger(m_shotFoldField, 500, 1, 10000000);
			double shotSpacing = Tools_Widget.extractDouble(m_shotSpacingField, 100.0, 1.0, 1000.0);
			double shotLineSpacing = Tools_Widget.extractDouble(m_shotLineSpacingField, 800.0, 1.0, 10000.0);
			double receiverSpacing = Tools_Widget.extractDouble(m_receiverSpacingField, 100.0, 1.0, 1000.0);
			double receiverLineSpacing = Tools_Widget.extractDouble(m_receiverLineSpacingField, 800.0, 1.0, 10000.0);
			double midpointX = Tools_Widget.extractDouble(m_midpointXField, 100000.0, 0.0, Double.MAX_VALUE);
			double midpointY = Tools_Widget.extractDouble(m_midpointYField, 100000.0, 0.0, Double.MAX_VALUE);
			double h0 = Tools_Widget.extractDouble(m_h0Field, 300.0, 1.0, 100000000.0);
			double h1 = Tools_Widget.extractDouble(m_h1Field, 300.0, 1.0, 100000000.0);
			double h2 = Tools_Widget.extractDouble(m_h2Field, 300.0, 1.0, 100000000.0);
			// Each refractor velocity must exceed the one above it
			double v0 = Tools_Widget.extractDouble(m_v0Field, 3000.0, 50.0, 1000000.0);
			// Each velocity's lower bound is derived from the value just read, so the order of
			// these reads matters: with v0 = 3000, v1 must be at least 3001, and v2 must then
			// exceed v1 by at least 1.
			double v1 = Tools_Widget.extractDouble(m_v1Field, 5000.0, v0 + 1.0, 1000000.0);
			double v2 = Tools_Widget.extractDouble(m_v2Field, 7000.0, v1 + 1.0, 1000000.0);
			double v3 = Tools_Widget.extractDouble(m_v3Field, 9000.0, v2 + 1.0, 1000000.0);

			m_parameterTree.int_put("ShotCount", shotCount);
			m_parameterTree.int_put("ReceiverCount", receiverCount);
			m_parameterTree.int_put("ShotFold", shotFold);
			m_parameterTree.double_put("ShotSpacing", shotSpacing);
			m_parameterTree.double_put("ShotLineSpacing", shotLineSpacing);
			m_parameterTree.double_put("ReceiverSpacing", receiverSpacing);
			m_parameterTree.double_put("ReceiverLineSpacing", receiverLineSpacing);

			m_parameterTree.double_put("MidpointX", midpointX);
			m_parameterTree.double_put("MidpointY", midpointY);

			boolean createData = m_chkCreateData.isSelected();
			m_parameterTree.bool_put("CreateData", createData);

			// The trace length is bounded to the range 0 to 20000 ms and is stored under "Time",
			// the same key editorWidget reads it from.
			double maxTime = Tools_Widget.extractDouble(m_timeField, 2000.0, 0.0, 20000.0);
			m_parameterTree.double_put("Time", maxTime);

			m_parameterTree.double_put("H0", h0);
			m_parameterTree.double_put("H1", h1);
			m_parameterTree.double_put("H2", h2);
			m_parameterTree.double_put("V0", v0);
			m_parameterTree.double_put("V1", v1);
			m_parameterTree.double_put("V2", v2);
			m_parameterTree.double_put("V3", v3);

			// Broadcasting is optional so that callers that fire on every edit, such as the
			// document listeners, do not announce each change.
			if (broadcast)
			{
				broadcast(this, "Modified");
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
}
