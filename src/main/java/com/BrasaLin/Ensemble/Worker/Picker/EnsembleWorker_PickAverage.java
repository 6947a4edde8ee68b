/*
 * Provides an editor for a first-break-picking worker that lists FBP pick columns from the
 * project's trace table and records the user's choices in the parameter tree. Those choices are a
 * maximum standard deviation, an output pick name and a multi-selection of input picks. Ensembles
 * handed to work are kept by reference and returned unchanged as the single "Default" output.
 * getAll stores nothing until editorWidget has built the panel, because it returns early while
 * m_mainWidget is null. reload_picks fills the combo box and the list from the same column list,
 * so both always offer the same names.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class EnsembleWorker_PickAverage extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener {

	protected Ensemble m_inputEnsemble = null;

	protected LinearLayoutWidget m_mainWidget;

	protected JList m_pickList;

	protected JComboBox m_outputPick;

	protected JTextField m_maxStdDev;

	protected JButton m_btnReload;
	protected JButton m_btnApply;

	protected ArrayList<String> m_stringList;

	/**
	 * Sets only the descriptive fields inherited from EnsembleWorker_Base; any exception is logged
	 * rather than thrown, so construction always completes.
	 */
	public EnsembleWorker_PickAverage() {
		try {
			Abbreviation = "PICKAVG";
			ShortDescription = "Pick average";
			WorkerType = "First break picking";
			InteractiveFlowsOkay = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	public String uniqueID() {
		return "EnsembleWorker_PickAverage";
	}

	public void handleParameterWidgetChanged(Object sender) {
		try {
			getAll(true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Apply and pressing Enter in the standard deviation field both store and broadcast. Reload
	 * only refreshes the pick names and stores nothing. Events from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_btnApply) {
				getAll(true);
				return;
			} else if (e.getSource() == m_btnReload) {
				reload_picks();
				return;
			} else if (e.getSource() != m_maxStdDev) {
				return;
			}
			getAll(true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * broadcast is false when called from getParametersFromWidget, so pulling parameters does not
	 * notify listeners, and true for user actions.
	 */
	protected void getAll(boolean broadcast) {
		try {
			if (m_mainWidget == null) {
				return;
			}
			double maxStdDev = Tools_Widget.extractDouble(m_maxStdDev, 12, 6,
					1000);
			m_parameterTree.double_put("m_maxStdDev", maxStdDev);

			// With no FBP columns the combo box is empty, getSelectedItem returns null and
			// toString throws. The error is logged with m_maxStdDev already stored, and no
			// broadcast happens.
			String outputPick = m_outputPick.getSelectedItem().toString();
			m_parameterTree.string_put("m_outputPick", outputPick);

			m_pickList.getSelectedIndices();

			if (broadcast) {
				broadcast(this, "Modified");
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void getParametersFromWidget() {
		try {
			if (m_mainWidget == null) {
				return;
			}

			getAll(false);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Builds the panel once and returns the same instance on later calls. A failure is logged and
	 * rethrown so the caller sees it.
	 */
	public JComponent editorWidget() throws Exception {
		try {
			if (m_mainWidget == null) {
				m_mainWidget = new LinearLayoutWidget(
						LinearLayoutWidget.Direction.Vertical, 0, null);

				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3,
						0);
				int row = 0;

				m_btnReload = grid.createButton("Reload pick info", this,
						row++, 1);

				// Falls back to 10 when the tree holds no stored value, so a new worker shows 10.0
				// in the field.
				double maxstd = m_parameterTree.double_get("m_maxStdDev", 10);
				m_maxStdDev = new JTextField(Double.toString(maxstd));
				m_maxStdDev.addActionListener(this);
				grid.addSimple(row++, new JLabel("Maximum standard deviation"),
						m_maxStdDev);

				m_outputPick = new JComboBox();
				grid.addSimple(row++, new JLabel("Output pick name"),
						m_outputPick);

				m_mainWidget.createGapLabel(20);
				m_mainWidget.createLabel("Select one or more input picks", 2, 0);
				m_pickList = new JList();
				m_pickList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				m_mainWidget.addComponent(new JScrollPane(m_pickList), 10);
				m_btnApply = m_mainWidget.createButton("Apply options", this, 0);
				m_mainWidget.addStretch(10);

				// Must run after m_outputPick and m_pickList exist, because reload_picks fills
				// both of them.
				reload_picks();
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Reads the column names returned for "FBP" from the project singleton's trace table and
	 * replaces the contents of both widgets. If the project lookup throws, the error is logged and
	 * the widgets keep their previous items.
	 */
	protected void reload_picks() {
		try {
			RefractionStaticsProject project = RefractionStaticsProject
					.singleton();
			m_stringList = project.traceTableWrapper().traceTable()
					.columns("FBP");
			m_outputPick.removeAllItems();
			m_pickList.removeAll();
			// setListData replaces the list model with the new names. Any previous selection
			// indices refer to the old list and are not carried over.
			m_pickList.setListData(m_stringList.toArray());
			for (String s : m_stringList) {
				m_outputPick.addItem(s);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Keeps only a reference to the ensemble; output(0) returns this same object.
	 */
	protected void work(Ensemble ensemble) throws Exception {
		try {
			m_inputEnsemble = ensemble;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Index 0 becomes valid only after work has run at least once.
	 */
	public boolean outputValid(int outputIndex) throws Exception {
		if (outputIndex == 0) {
			return m_inputEnsemble != null;
		}
		return false;
	}

	public String outputName(int outputIndex) throws Exception {
		if (outputIndex == 0) {
			return "Default";
		}
		return "ERROR";
	}

	public Ensemble output(int outputIndex) throws Exception {
		if (outputIndex == 0) {
			return m_inputEnsemble;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}
}
