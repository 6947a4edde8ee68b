/*
 * Predicts a first-break travel time for every trace of a shot-ordered ensemble from the project's
 * VNS tomography model and stores it in trace headers. work reads shot and receiver coordinates
 * and optional point depths from the headers. It fires a straight ray for short offsets or a
 * profile ray for longer ones, optionally subtracts per-receiver and per-source residuals, and
 * writes the result to the TomoTime and FBP_PredTomoVNS headers. The single Residual option lives
 * in the parameter tree: the editor checkbox, setResidual and getParametersFromWidget all write it
 * there, and work reads only the tree. The ensemble is changed in place and passed through as the
 * only output.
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
import com.BrasaLin.Refraction.Tomography.VNS.TomoProfileV2_VNS;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

//======================================================================================================================

public class EnsembleWorker_PredictTomoVNS extends EnsembleWorker_Base
		implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener {

    /**
     * Ensemble last handed to work. It is set before any early return, so outputValid turns true
     * after the first call even if nothing was predicted.
     */
    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;
    protected LinearLayoutWidget m_mainWidget;
    protected JButton m_btnRun;
    /**
     * Built lazily by editorWidget, so it is null until the editor is shown;
     * getParametersFromWidget and setResidual both guard for that.
     */
    protected JCheckBox m_chkResidual;

//----------------------------------------------------------------------------------------------------------------------

    public EnsembleWorker_PredictTomoVNS() {
        try {

            // Declares that this worker needs shot-ordered input and a refraction statics project,
            // and that it may run in interactive flows.
            RequiresShotOrderedData = true;
            Abbreviation = "DT";
            ShortDescription = "Predict VNS tomography picks";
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

//----------------------------------------------------------------------------------------------------------------------

    public String uniqueID() {
        return "EnsembleWorker_PredictTomoVNS";
    }

//----------------------------------------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        try {

            // Reached from both the Apply button and the residual checkbox, each created with this
            // worker as listener. Copies the checkbox state into the parameter tree, then
            // announces the change with a Modified broadcast.
            getParametersFromWidget();
            broadcast(this, "Modified");

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void handleParameterWidgetChanged(Object sender) {
    }


//----------------------------------------------------------------------------------------------------------------------

    public void getParametersFromWidget() {
        try {

            // The checkbox exists only after editorWidget has run; without this check, isSelected
            // would be called on null.
            if (m_mainWidget == null) {
                return;
            }

            m_parameterTree.bool_put("Residual", m_chkResidual.isSelected());

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Sets the residual option from code. It updates the checkbox when the editor exists and
     * always updates the parameter tree, which is what work reads.
     */
    public void setResidual(boolean on)
    {
        try {
            if (m_chkResidual != null) {
                m_chkResidual.setSelected(on);
            }
            m_parameterTree.bool_put("Residual", on);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    public boolean hasEditorWidget() {
        return true;
    }

//----------------------------------------------------------------------------------------------------------------------

    public JComponent editorWidget() throws Exception {
        try {

            // Built once and cached, so later calls return the same widget and the listeners and
            // Messenger registration happen only a single time.
            if (m_mainWidget == null) {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                String s = "<HTML><font color=\"blue\">3D tomography models are created in a separate window! Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>";
                JLabel lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl, 0);
                m_mainWidget.createGapLabel(15);

                m_btnRun = m_mainWidget.createButton("Apply", this, 0);
                m_chkResidual = new JCheckBox("Include residual error term");
                m_chkResidual.addActionListener(this);
                // The default of true matches the default used in work, so an unset parameter
                // behaves as checked in both places.
                m_chkResidual.setSelected(m_parameterTree.bool_get("Residual", true));
                m_mainWidget.addComponent(m_chkResidual, 0);

                m_mainWidget.addStretch(10);
                // Registers for Messenger notifications, which are delivered to handleMessenger.
                Messenger.singleton().addListener(this);

            }

            return m_mainWidget;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    protected int m_currentID = -9999;

    protected void work(Ensemble ensemble) throws Exception {
        try {

            m_inputEnsemble = ensemble;
            // Empty ensembles are passed through untouched, with Success left as it was.
            if (m_inputEnsemble.traceCount() < 1) {
                return;
            }

            if (!RefractionStaticsProject.singleton().valid()) {
                return;
            }

            Tomo_VNS tomo = RefractionStaticsProject.singleton().getTomo_VNS();
            boolean residual = m_parameterTree.bool_get("Residual", true);

            // Without a selected model nothing can be predicted, so the worker reports failure
            // with a reason.
            if (tomo == null) {
                Reason = "Tomo model not selected";
                Success = false;
                return;
            }

            int indexShotX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexShotZ = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Elevation");
            int indexShotKilled = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Killed");
            // -9999 marks an optional header that is absent. The loop checks index >= 0 and
            // otherwise treats the point depth as 0.
            int indexShotD = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Shot", "PointDepth")) {
                indexShotD = m_inputEnsemble.dictionary().getEntryIndex("Shot", "PointDepth");
            }
            // Shot and receiver IDs are needed only for the residual lookup; if either header is
            // missing, residuals are skipped for every trace.
            int indexShotID = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID")) {
                indexShotID = m_inputEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
            }
            int indexRecX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
            int indexRecZ = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Elevation");
            int indexRecKilled = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Killed");
            int indexRecD = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Receiver", "PointDepth")) {
                indexRecD = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "PointDepth");
            }

            int indexRecID = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Receiver", "ReceiverID")) {
                indexRecID = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
            }

            // Output headers are added to the dictionary before the loop so each trace can store
            // into them. TomoTime and FBP_PredTomoVNS receive the same value.
            int indexShift = m_inputEnsemble.dictionary().addEntry("Trace", "TomoTime", DataType.Double);
            int indexMaxDepth = m_inputEnsemble.dictionary().addEntry("Trace", "MaxRayDepth", DataType.Double);
            int indexPick = m_inputEnsemble.dictionary().addEntry("Trace", "FBP_PredTomoVNS", DataType.Double);

            int indexWaterTime = -9999;
            // Water travel time is recorded only when the model forces a marine survey; otherwise
            // indexWaterTime stays negative and that header is not written.
            if(tomo.forceMarineSurvey()) {
                indexWaterTime = m_inputEnsemble.dictionary().addEntry("Trace", "WaterTravelTime", DataType.Double);
            }

            int numBad = 0;

            // One profile object is created up front and refilled by populateProfileV2 for each
            // long-offset trace.
            TomoProfileV2_VNS profile = tomo.createNewProfileV2(3);
            // Offsets below 2.5 times profile.SizeX use a straight ray. For example, with SizeX of
            // 10, offsets under 25 take the straight path and offsets of 25 or more go through the
            // profile.
            double offsetCrossover = 2.5*profile.SizeX;

            //walk the traces and predict a travel time for each one
            int crap = 0;
            for (int n = 0; n < m_inputEnsemble.traceCount(); n++) {
                EnsembleTrace trace = m_inputEnsemble.trace(n);

                double sx = trace.header().getDouble(indexShotX);
                double sy = trace.header().getDouble(indexShotY);
                double sz = trace.header().getDouble(indexShotZ);

                double shotDepth = 0;
                if (indexShotD >= 0) {
                    shotDepth = trace.header().getDouble(indexShotD);
                }

                double rx = trace.header().getDouble(indexRecX);
                double ry = trace.header().getDouble(indexRecY);
                double rz = trace.header().getDouble(indexRecZ);

                double recDepth = 0;
                if (indexRecD >= 0) {
                    recDepth = trace.header().getDouble(indexRecD);
                }

                double dx = rx - sx;
                double dy = ry - sy;

                // The tiny constant keeps the offset above zero when shot and receiver coincide;
                // such a trace gets an offset of about 1e-5 and takes the straight-ray branch.
                double offset = Math.sqrt(0.0000000001 + dx * dx + dy * dy);
                // A trace is skipped if either its shot or its receiver is flagged killed, and it
                // keeps travel time, water time and max depth of 0.
                boolean killed = trace.header().getBool(indexShotKilled) || trace.header().getBool(indexRecKilled);
                double travelTime = 0.0;
                double waterTime = 0.0;
                double maxDepth = 0;

                if (!killed) {
                    try {
                        // Both branches place the ray ends at elevation minus point depth. Only
                        // the profile branch also yields the deepest ray point and the water
                        // travel time.
                        if (offset < offsetCrossover) {
                            //fire straight line
                            tomo.fireStraightLine(sx, sy, sz - shotDepth, rx, ry, rz - recDepth);
                            travelTime = tomo.StraightLineTotalTime;
                        } else {
                            if(offset < offsetCrossover + 200)
                            {
                                crap = 1;
                            }
                            // The calls run in the order populate along the shot-receiver line,
                            // fire the shot, set the receiver, then read ReceiverTime and the
                            // other results from the profile.
                            tomo.populateProfileV2(profile, sx, sy, rx, ry, false);
                            profile.fireShot((float) (sz - shotDepth));
                            profile.setReceiver((float) (rz - recDepth), 0.0f);
                            travelTime = profile.ReceiverTime;
                            maxDepth = profile.MaxDepth;

                            waterTime = profile.WaterTravelTime;
                        }
                    } catch (Exception exx) {
                        // A failed ray sets this trace's travel time to 0 instead of aborting the
                        // whole ensemble.
                        travelTime = 0.0;
                    }
                }

                // Residuals from the model's receiver and source tables are subtracted when
                // present, and an ID absent from a table contributes nothing. Each residual is
                // cast to float before the subtraction.
                if (!killed && residual && indexShotID >= 0 && indexRecID >= 0) {
                    int shotID = trace.header().getInt(indexShotID);
                    int recID = trace.header().getInt(indexRecID);
                    if (tomo.ReceiverHash.containsKey(recID)) {
                        Tomo_VNS.Element element = tomo.ReceiverHash.get(recID);
                        travelTime -= (float)element.Residual;
                    }
                    if (tomo.SourceHash.containsKey(shotID)) {
                        Tomo_VNS.Element element = tomo.SourceHash.get(shotID);
                        travelTime -= (float)element.Residual;
                    }
                }

                if(indexWaterTime>=0) {
                    trace.header().putDouble(indexWaterTime, waterTime);
                }
                trace.header().putDouble(indexPick, travelTime);
                trace.header().putDouble(indexShift, travelTime);
                trace.header().putDouble(indexMaxDepth, maxDepth);
            }

            // Marks the predicted pick as required for display and draws it as blue X symbols of
            // size 9.
            ensemble.pickPlotData().addRequiredPick("FBP_PredTomoVNS");
            ensemble.pickPlotData().add("FBP_PredTomoVNS", Color.blue, 9, Java2D_PointSymbol.X);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    public int outputCount() {
        return 1;
    }

//----------------------------------------------------------------------------------------------------------------------

    public boolean outputValid(int outputIndex)
            throws Exception {
        if (outputIndex == 0) {
            // True once work has been called at least once, whether or not any picks were written.
            return m_inputEnsemble != null;
        }
        return false;
    }

//----------------------------------------------------------------------------------------------------------------------

    public String outputName(int outputIndex)
            throws Exception {
        if (outputIndex == 0) {
            return "Default";
        }
        return "ERROR";
    }


//----------------------------------------------------------------------------------------------------------------------

    public Ensemble output(int outputIndex)
            throws Exception {
        if (outputIndex == 0) {
            // Returns the input ensemble itself, now carrying the headers written by work.
            return m_inputEnsemble;
        }
        return null;
    }

//----------------------------------------------------------------------------------------------------------------------

    public void reloadEditorWidgetFromParams() {
    }
}

//======================================================================================================================
