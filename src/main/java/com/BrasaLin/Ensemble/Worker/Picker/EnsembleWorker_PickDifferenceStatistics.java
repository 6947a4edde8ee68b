/*
 * Measures how far two pick header columns differ over the live traces of an ensemble and writes
 * the minimum, maximum and average absolute difference to a text file. The editor holds the output
 * path and the two pick column names, which default to FBP_User and FBP_SC. getAll copies these
 * into the parameter tree, and work reads them back from there. Editor values therefore reach work
 * only after getAll has run, either from editorWidget, Browse or getParametersFromWidget. The
 * ensemble itself is passed through unchanged as the single "Default" output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_PickDifferenceStatistics extends
		EnsembleWorker_Base implements IParameterWidgetListener,
		ActionListener, ItemListener, GenericObjectListener.Listener {
	GridLayoutWidget m_mainWidget = null;
	Ensemble m_inputEnsemble;

	JLabel m_lblOutputFileDirectory;
	JTextField m_txtOutputFileDirectory;
	JButton m_btnBrowseOutputFileDirectory;
	JButton m_btnLaunchBatchProcess;
	JLabel m_lblPickVersion1;
	JLabel m_lblPickVersion2;
	JTextField m_txtPickVersion1;
	JTextField m_txtPickVersion2;
	/**
	 * Parameter-tree keys shared by getAll, which writes them, and work, which reads them.
	 */
	final static String OutputFile = "OutputFile";
	final static String PickVersion1 = "PickVersion1";
	final static String PickVersion2 = "PickVersion2";

	public EnsembleWorker_PickDifferenceStatistics() {
		FirstBreakAutoPicker = false;
		RequiresShotOrderedData = false;
		Abbreviation = "PDS";
		ShortDescription = "PickDifferenceStatistics";
		WorkerType = "First break picking";
		InteractiveFlowsOkay = true;
	}

	public String uniqueID() {
		return "EnsembleWorker_PickDifferenceStatistics";
	}

	public boolean hasEditorWidget() {
		return true;
	}

	public JComponent editorWidget() throws Exception {
		if (m_mainWidget == null) {
			// Three-column grid with rows 0 to 2 for the path and the two pick names, and row 3
			// for the batch button.
			m_mainWidget = new GridLayoutWidget(3);
			m_lblOutputFileDirectory = m_mainWidget.createLabel("output dir",
					0, 0);
			m_txtOutputFileDirectory = m_mainWidget.createTextField("", 0, 1,
					1.0, 1.0, 1, 1);
			m_btnBrowseOutputFileDirectory = m_mainWidget.createButton(
					"Browse..", this, 0, 2);

			m_lblPickVersion1 = m_mainWidget.createLabel("Pick Version 1", 1, 0);
			m_txtPickVersion1 = m_mainWidget.createTextField("FBP_User", 1, 1,
					1.0, 1.0, 1, 1);
			m_lblPickVersion2 = m_mainWidget.createLabel("Pick Version 2", 2, 0);
			m_txtPickVersion2 = m_mainWidget.createTextField("FBP_SC", 2, 1,
					1.0, 1.0, 1, 1);

			m_btnLaunchBatchProcess = m_mainWidget.createButton("Run Batch ",
					this, 3, 0);

			// Default output file in the user's home directory; Browse replaces it.
			String sHomeDir = System.getProperty("user.home");
			String sTestFile = sHomeDir + "/testpicks.txt";
			m_txtOutputFileDirectory.setText(sTestFile);

			// Stores the defaults in the tree without a broadcast, so work has values even if the
			// user never edits a field.
			getAll(false);
		}

		return m_mainWidget;
	}

	/**
	 * Has no null check of its own and reads the text fields directly, so it must only run after
	 * editorWidget. Before that, the resulting exception is caught and logged.
	 */
	protected void getAll(boolean broadcast) {
		try {
			m_parameterTree.string_put(OutputFile,
					m_txtOutputFileDirectory.getText());
			m_parameterTree.string_put(PickVersion1,
					m_txtPickVersion1.getText());
			m_parameterTree.string_put(PickVersion2,
					m_txtPickVersion2.getText());

			if (broadcast) {
				this.broadcast(this, "Modified");
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void handleParameterWidgetChanged(Object sender) {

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

	protected void work(Ensemble ensemble) throws Exception {
		m_inputEnsemble = ensemble;
		try {
			// Indexes are looked up per call because each ensemble carries its own header
			// dictionary.
			int iHeaderSourceDead = ensemble.dictionary().getEntryIndex(
					"Shot", "Killed");
			int iHeaderRecDead = ensemble.dictionary().getEntryIndex(
					"Receiver", "Killed");
			int iHeaderTraceDead = ensemble.dictionary().getEntryIndex("Trace",
					"Killed");

			String sPick1 = m_parameterTree.string_get(PickVersion1);
			String sPick2 = m_parameterTree.string_get(PickVersion2);
			String sOutputFile = m_parameterTree.string_get(OutputFile);

			int iHeaderPick1 = ensemble.dictionary().getEntryIndex("Trace",
					sPick1);
			int iHeaderPick2 = ensemble.dictionary().getEntryIndex("Trace",
					sPick2);

			double dSum = 0.0;
			double dCount = 0.0;
			float fMin = Float.MAX_VALUE;
			float fMax = Float.MIN_VALUE;
			int nTraces = ensemble.traceCount();
			for (int iTrace = 0; iTrace < nTraces; iTrace++) {
				EnsembleTrace trace = ensemble.trace(iTrace);
				Column_Abstract header = trace.header();

				boolean bShotDead = header.getBool(iHeaderSourceDead);
				boolean bRecDead = header.getBool(iHeaderRecDead);
				boolean bTraceDead = header.getBool(iHeaderTraceDead);
				// A trace counts only when its shot, receiver and trace are all live.
				bTraceDead = bShotDead || bRecDead || bTraceDead;
				if (!bTraceDead) {
					// Compute the stats
					float fPick1 = header.getFloat(iHeaderPick1);
					float fPick2 = header.getFloat(iHeaderPick2);
					// Picks of 105.0 and 100.0 give 5.0. Taking the absolute value makes the
					// statistics the same whichever version is listed first.
					float fDiff = fPick1 - fPick2;
					float fAbsDiff = Math.abs(fDiff);
					if (fAbsDiff < fMin)
						fMin = fAbsDiff;
					if (fAbsDiff > fMax)
						fMax = fAbsDiff;
					dSum += fAbsDiff;
					dCount++;
				}
			}
			// With no live traces nothing is written, and any earlier file is left as it was.
			if (dCount > 0.0) {
				double dAvg = (dSum / dCount);

				// Open the file
				FileWriter writer = new FileWriter(sOutputFile, false);
				PrintWriter lineWriter = new PrintWriter(writer);
				lineWriter.printf("min %5.2f max %5.2f avg %5.2f", fMin, fMax,
						dAvg);
				lineWriter.close();
				writer.close();
			}

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			// m_inputEnsemble is set before the try block, so the ensemble is still offered as
			// output after a failure.
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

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

	/**
	 * Browse takes a .txt save path from the chooser, writes it into the field, stores all fields
	 * and broadcasts.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_btnBrowseOutputFileDirectory) {
				String sFile = Tools_Chooser.getSaveFileName(".txt");
				m_txtOutputFileDirectory.setText(sFile);

				getAll(true);
			}

			if (e.getSource() == m_btnLaunchBatchProcess) {

			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data) {

	}
}
