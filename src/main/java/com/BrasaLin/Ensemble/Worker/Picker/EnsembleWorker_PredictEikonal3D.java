/*
 * Predicts first-break travel times for each trace from the project's 3D eikonal tomography model.
 * The results are written into the trace header column FBP_PredEikonalTomo, which is then
 * registered for pick plotting. For each trace it reads shot and receiver coordinates and uses a
 * straight-ray time at short offsets and an eikonal profile time otherwise. It can then subtract
 * per-receiver and per-shot residuals looked up in the model's hash tables. The one parameter,
 * "Residual", is written by the checkbox, setResidual and getParametersFromWidget, and read by
 * work with a default of true.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_PredictEikonal3D extends EnsembleWorker_Base
		implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener {

	protected Ensemble m_inputEnsemble = null;
	protected float[] m_tempArray = null;

	protected LinearLayoutWidget m_mainWidget;

	protected JCheckBox m_chkResidual;

	public EnsembleWorker_PredictEikonal3D() {
		try {
			RequiresShotOrderedData = true;

			Abbreviation = "DT";
			ShortDescription = "Predict Eikonal tomography time shifts";
			WorkerType = "First break picking";
			InteractiveFlowsOkay = true;
			RequiresRefractionStaticsProject = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void handleMessenger(Messenger.Message message, Object sender, Object data) {

	}

	public void handleGenericObjectListener(Object sender, Object data) {

	}

	public String uniqueID() {
		return "EnsembleWorker_PredictEikonal3D";
	}

	/**
	 * Only the residual checkbox registers this listener, so any action copies its state into the
	 * tree and broadcasts.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			getParametersFromWidget();
			broadcast(this, "Modified");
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

			m_parameterTree.bool_put("Residual", m_chkResidual.isSelected());
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Updates both the checkbox, when it has been built, and the tree, so a value set in code
	 * takes effect even without the editor.
	 */
	public void setResidual(boolean on) {
		try {
			if (m_chkResidual != null) {
				m_chkResidual.setSelected(on);
			}
			m_parameterTree.bool_put("Residual", on);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Built once. The worker registers with the Messenger singleton only on that first build.
	 */
	public JComponent editorWidget() throws Exception {
		try {
			if (m_mainWidget == null) {
				m_mainWidget = new LinearLayoutWidget(
						LinearLayoutWidget.Direction.Vertical, 0, null);

				String note = "<HTML><font color=\"blue\">3D tomography models are created in a separate window! Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>";
				JLabel lbl = new JLabel(note);
				m_mainWidget.addComponent(lbl, 0);
				m_mainWidget.createGapLabel(15);

				m_chkResidual = new JCheckBox("Include residual error term");
				m_chkResidual.addActionListener(this);
				m_chkResidual.setSelected(m_parameterTree.bool_get("Residual",
						true));
				m_mainWidget.addComponent(m_chkResidual, 0);

				m_mainWidget.addStretch(10);

				Messenger.singleton().addListener(this);
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	protected int m_currentID = -9999;

	protected void work(Ensemble ensemble) throws Exception {
		try {
			m_inputEnsemble = ensemble;

			// An empty ensemble returns early with Success untouched and no pick column added.
			if (m_inputEnsemble.traceCount() < 1) {
				return;
			}

			// An invalid project also returns without setting Success or Reason.
			if (!RefractionStaticsProject.singleton().valid()) {
				return;
			}

			TomoEikonal3D tomo = RefractionStaticsProject.singleton()
					.getEikonal3D();

			boolean residual = m_parameterTree.bool_get("Residual", true);

			if (tomo == null) {
				Reason = "Tomo model not selected";
				Success = false;
				return;
			}

			int indexShotX = m_inputEnsemble.dictionary().getEntryIndex(
					"Shot", "Easting");
			int indexShotY = m_inputEnsemble.dictionary().getEntryIndex(
					"Shot", "Northing");
			int indexShotZ = m_inputEnsemble.dictionary().getEntryIndex(
					"Shot", "Elevation");
			int indexShotKilled = m_inputEnsemble.dictionary().getEntryIndex(
					"Shot", "Killed");
			// -9999 marks an optional column that is absent. Each later use checks for an index of
			// at least zero before reading.
			int indexShotD = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Shot", "PointDepth")) {
				indexShotD = m_inputEnsemble.dictionary().getEntryIndex("Shot",
						"PointDepth");
			}
			int indexShotID = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID")) {
				indexShotID = m_inputEnsemble.dictionary().getEntryIndex(
						"Shot", "ShotID");
			}

			int indexRecX = m_inputEnsemble.dictionary().getEntryIndex(
					"Receiver", "Easting");
			int indexRecY = m_inputEnsemble.dictionary().getEntryIndex(
					"Receiver", "Northing");
			int indexRecZ = m_inputEnsemble.dictionary().getEntryIndex(
					"Receiver", "Elevation");
			int indexRecKilled = m_inputEnsemble.dictionary().getEntryIndex(
					"Receiver", "Killed");
			int indexRecID = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Receiver",
					"ReceiverID")) {
				indexRecID = m_inputEnsemble.dictionary().getEntryIndex(
						"Receiver", "ReceiverID");
			}

			m_inputEnsemble.dictionary().addEntry("Trace", "TomoTime",
					DataType.Double);
			// addEntry returns the column index that the loop writes the prediction into.
			int indexPick = m_inputEnsemble.dictionary().addEntry("Trace",
					"FBP_PredEikonalTomo", DataType.Double);

			int numBad = 0;

			TomoEikonal3DProfile profile = tomo.createNewProfile();

			// The crossover is 2.5 vertical bins. With binSizeVert 4 it is 10, so offsets under 10
			// use the straight ray.
			double offsetCrossover = 2.5 * tomo.binSizeVert();

			int crap = 0;
			for (int n = 0; n < m_inputEnsemble.traceCount(); n++) {
				EnsembleTrace trace = m_inputEnsemble.trace(n);

				// The prediction is preset to -9999, so a trace whose header read throws before
				// the final putDouble keeps that marker.
				trace.header().putDouble(indexPick, -9999);

				double sx = trace.header().getDouble(indexShotX);
				double sy = trace.header().getDouble(indexShotY);
				double sz = trace.header().getDouble(indexShotZ);
				// Without a PointDepth column the depth is 0. The source is placed at sz - depth,
				// so elevation 100 with depth 5 fires from 95.
				double depth = 0;
				if (indexShotD >= 0) {
					depth = trace.header().getDouble(indexShotD);
				}

				double rx, ry, rz;
				rx = trace.header().getDouble(indexRecX);
				ry = trace.header().getDouble(indexRecY);
				rz = trace.header().getDouble(indexRecZ);

				double dx = rx - sx;
				double dy = ry - sy;

				// Offset is horizontal distance only. The 1e-10 term keeps it above zero when shot
				// and receiver coincide.
				double offset = Math.sqrt(1e-10 + dx * dx + dy * dy);

				boolean killed = trace.header().getBool(indexShotKilled)
						|| trace.header().getBool(indexRecKilled);

				// Killed traces, and traces whose ray tracing throws, get 0 here rather than
				// -9999. The residual terms below are skipped for killed traces.
				double travelTime = 0;
				if (!killed) {
					try {
						// short offsets use a straight ray, longer ones the eikonal profile
						if (offset < offsetCrossover) {
							tomo.fireStraightLine(sx, sy, sz - depth, rx, ry,
									rz);
							travelTime = tomo.StraightLineTotalTime;
						} else {
							if (offset < offsetCrossover + 200) {
								crap = 1;
							}

							// The profile must be populated from the map positions, then fired
							// from the source elevation, and then given the receiver elevation
							// before ReceiverTime is read.
							tomo.populateProfile(profile, sx, sy, rx, ry);
							profile.fireShot((float) (sz - depth));
							profile.setReceiver((float) rz, 0);
							travelTime = profile.ReceiverTime;
						}
					} catch (Exception exx) {
						travelTime = 0.0;
					}
				}
				// Residuals are applied only when both ID columns exist; an ID missing from its
				// hash skips just that term. A time of 120 with a receiver residual of 3 and a
				// shot residual of -2 becomes 119.
				if (!killed && residual && indexShotID >= 0 && indexRecID >= 0) {
					int shotID = trace.header().getInt(indexShotID);
					int recID = trace.header().getInt(indexRecID);

					if (tomo.ReceiverHash.containsKey(recID)) {
						TomoEikonal3D.Element element = tomo.ReceiverHash
								.get(recID);
						travelTime -= element.Residual;
					}
					if (tomo.SourceHash.containsKey(shotID)) {
						TomoEikonal3D.Element element = tomo.SourceHash
								.get(shotID);
						travelTime -= element.Residual;
					}
				}

				trace.header().putDouble(indexPick, travelTime);
			}
			// Registers the new column as a required pick and plots it as blue X symbols of size
			// 9.
			ensemble.pickPlotData().addRequiredPick("FBP_PredEikonalTomo");
			ensemble.pickPlotData().add("FBP_PredEikonalTomo", Color.blue, 9,
					Java2D_PointSymbol.X);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			// Failure is reported through Success and Reason. The ensemble is still returned as
			// output because m_inputEnsemble was set first.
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
}
