/*
 * Computes a travel time for each trace from the VNS tomography model of the refraction statics
 * project, writes it into the trace headers and shifts each trace's first sample coordinate by its
 * negative. The editor widget has an Apply button and a residual checkbox. Both route to
 * actionPerformed, which copies the checkbox into the "Residual" parameter and broadcasts
 * "Modified". work later reads that parameter and updates the given ensemble in place. The same
 * ensemble is then handed back as the single "Default" output.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.TomoProfileV2_VNS;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public  class EnsembleWorker_TomoVNS  extends  EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
    //------------------------------------------------------------------------------------------
    //---------------------------------------MEMBER DATA----------------------------------------
    //------------------------------------------------------------------------------------------

    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;
    /**
     * Built lazily by editorWidget; while it is null no editor exists, so getParametersFromWidget
     * leaves the parameter tree untouched.
     */
    protected LinearLayoutWidget m_mainWidget;
    
    /**
     * Clicking it only runs actionPerformed, which re-reads the parameters and broadcasts
     * "Modified"; it does not call work directly.
     */
    protected JButton m_btnRun;
    /**
     * Mirrors the "Residual" parameter; it is created in the same block as m_mainWidget, so it is
     * non-null whenever that widget is.
     */
    protected JCheckBox m_chkResidual;

    //------------------------------------------------------------------------------------------
    //---------------------------------------CONSTRUCTION---------------------------------------
    //------------------------------------------------------------------------------------------

    public EnsembleWorker_TomoVNS()
    {
        try
        {
            // Capability flags for the base class; the project is required because work reads the
            // tomography model from the RefractionStaticsProject singleton.
            RequiresShotOrderedData = true;
            Abbreviation = "DT";
            ShortDescription = "Apply VNS tomography time shifts";
            WorkerType = "Model/analysis time shifts";
            InteractiveFlowsOkay = true;

            RequiresRefractionStaticsProject = true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //---------------------------------EXTERNALLY USED FUNCTIONS--------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }

    @Override
    public String uniqueID()
    {
        // Fixed identifier string for this worker type.
        return "EnsembleWorker_TomoVNS";
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Both the Apply button and the residual checkbox register this listener and the event
        // source is not checked, so both lead to the same re-read and broadcast.
        try
        {
            getParametersFromWidget();
            broadcast(this, "Modified");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (m_mainWidget == null)
                return;

            // Default for this key is true both here and in work, so an unset parameter means
            // residuals are subtracted.
            m_parameterTree.bool_put("Residual", m_chkResidual.isSelected());
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Sets the parameter even before the editor exists. Swing's setSelected fires no ActionEvent,
     * so this does not trigger actionPerformed or a "Modified" broadcast.
     */
    public void setResidual(boolean on)
    {
        try
        {
            if (m_chkResidual != null)
                m_chkResidual.setSelected(on);

            m_parameterTree.bool_put("Residual", on);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget()throws Exception
    {
        try
        {
            // Builds the widget only on the first call; later calls return the same instance, so
            // the messenger listener below is added once.
            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                String s = "<HTML><font color=\"blue\">3D tomography models are created in a separate window! Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>";

                JLabel lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl, 0);

                m_mainWidget.createGapLabel(15);
    
                m_btnRun = m_mainWidget.createButton("Apply", this, 0);

                m_chkResidual = new JCheckBox("Include residual error term");
                m_chkResidual.addActionListener(this);
                // Initialises the checkbox from the stored parameter so a reopened editor shows
                // the saved state.
                m_chkResidual.setSelected(m_parameterTree.bool_get("Residual", true));
                m_mainWidget.addComponent(m_chkResidual, 0);

                m_mainWidget.addStretch(10);

                Messenger.singleton().addListener(this);
            }
    
            return m_mainWidget;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //-------------------------------INTERNALLY USED FUNCTIONS----------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    protected int m_currentID = -9999;
    @Override
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            // Kept as the output; traces are modified in place, and output(0) returns this
            // reference even after an early return.
            m_inputEnsemble = ensemble;
            // An empty ensemble returns without touching Success, so it passes through unchanged.
            if (m_inputEnsemble.traceCount() < 1)
                return;
            
            if (! RefractionStaticsProject.singleton().valid())
                return;

            Tomo_VNS tomo = RefractionStaticsProject.singleton().getTomo_VNS();
            boolean residual = m_parameterTree.bool_get("Residual", true);
            // A valid project with no VNS model is the one early exit that reports failure with a
            // reason.
            if (tomo == null)
            {
                Reason = "Tomo model not selected";
                Success = false;
                return;
            }

            m_inputEnsemble.sortDouble(0, "Trace", "Offset");

            // Shot and receiver coordinates and kill flags are required entries. PointDepth and
            // the ID entries are optional and keep the -9999 sentinel when absent, so the later
            // ">= 0" checks skip them.
            int indexShotX = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexShotZ = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Elevation");
            int indexShotKilled = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Killed");
            int indexShotD = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Shot", "PointDepth"))
                indexShotD = m_inputEnsemble.dictionary().getEntryIndex("Shot", "PointDepth");

            int indexShotID = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID"))
                indexShotID = m_inputEnsemble.dictionary().getEntryIndex("Shot", "ShotID");

            int indexRecX = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
            int indexRecZ = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Elevation");
            int indexRecKilled = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Killed");
            int indexRecD = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Receiver", "PointDepth"))
                indexRecD = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "PointDepth");

            int indexRecID = -9999;
            if (m_inputEnsemble.dictionary().containsEntry("Receiver", "ReceiverID"))
                indexRecID = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");


            // addEntry returns the column index of the new trace header, which is written for
            // every trace in the loop.
            int indexShift = m_inputEnsemble.dictionary().addEntry("Trace", "TomoTime", DataType.Double);
            int indexMaxDepth = m_inputEnsemble.dictionary().addEntry("Trace", "MaxRayDepth", DataType.Double);
            int indexWaterTime = -9999;
            // The water travel time column exists only for models with a forced marine survey, and
            // is written only then.
            if (tomo.forceMarineSurvey())
                indexWaterTime = m_inputEnsemble.dictionary().addEntry("Trace", "WaterTravelTime", DataType.Double);

            int numBad = 0;

            // One profile object is created per ensemble and refilled for each long-offset trace
            // by populateProfileV2.
            TomoProfileV2_VNS profile = tomo.createNewProfileV2(3);
            // Short offsets use a straight ray; longer ones are traced through the profile
            double offsetCrossover = 2.5 * profile.SizeX;
            int crap = 0;
            for(int n=0; n<m_inputEnsemble.traceCount(); n++)
            {
                EnsembleTrace trace = m_inputEnsemble.trace(n);
                
                double sx = trace.header().getDouble(indexShotX);
                double sy = trace.header().getDouble(indexShotY);
                double sz = trace.header().getDouble(indexShotZ);
                double shotDepth = 0.0;
                if (indexShotD >= 0)
                    shotDepth = trace.header().getDouble(indexShotD);

                double rx = trace.header().getDouble(indexRecX);
                double ry = trace.header().getDouble(indexRecY);
                double rz = trace.header().getDouble(indexRecZ);
                double recDepth = 0.0;
                if (indexRecD >= 0)
                    recDepth = trace.header().getDouble(indexRecD);
                
                double dx = rx - sx;
                double dy = ry - sy;
                // The tiny constant keeps the offset above zero when shot and receiver coincide;
                // dx = dy = 0 gives an offset of 1e-5.
                double offset = Math.sqrt(0.0000000001 + dx * dx + dy * dy);
                
                // A trace counts as killed if its shot or its receiver is killed. Killed traces
                // keep time, water time and depth at 0, and the residuals below are skipped.
                boolean killed = trace.header().getBool(indexShotKilled) || trace.header().getBool(indexRecKilled);

                double travelTime = 0.0;
                double waterTime = 0.0;
                double maxDepth = 0.0;

                if (! killed)
                {
                    try
                    {
                        if (offset < offsetCrossover)
                        {
                            // Depth is subtracted from elevation to fire from the buried point.
                            // The straight-line path yields only a time, so maxDepth and waterTime
                            // stay 0. Example: if profile.SizeX is 10, the crossover is 25, so an
                            // offset of 20 takes this branch and 30 takes the profile branch.
                            tomo.fireStraightLine(sx, sy, (sz-shotDepth), rx, ry, (rz - recDepth));
                            travelTime = tomo.StraightLineTotalTime;
                        }
                        else
                        {
                            if (offset < (offsetCrossover + 200))
                                crap = 1;
                            // Fills the profile along the shot-to-receiver line, fires from the
                            // source height and reads time, maximum ray depth and water time at
                            // the receiver height.
                            tomo.populateProfileV2(profile, sx, sy, rx, ry, false);
                            profile.fireShot((float)(sz-shotDepth));
                            profile.setReceiver((float)(rz - recDepth), 0.0f);
                            travelTime = profile.ReceiverTime;
                            maxDepth = profile.MaxDepth;
                            waterTime = profile.WaterTravelTime;
                        }
                    }
                    catch(Exception exx)
                    {
                        // A failing ray trace gives that trace a zero time instead of aborting the
                        // ensemble. maxDepth and waterTime are only assigned after the calls that
                        // can throw, so they also stay 0.
                        travelTime = 0.0;
                    }
                }

                // Residuals need both ID headers; a receiver or shot ID missing from its hash
                // contributes nothing. Example: time 0.250, receiver residual 0.004, source
                // residual -0.002 gives 0.250 - 0.004 + 0.002 = 0.248. Each residual is cast to
                // float before subtracting.
                if (!killed && residual && (indexShotID >= 0) && (indexRecID >= 0))
                {
                    int shotID = trace.header().getInt(indexShotID);
                    int recID = trace.header().getInt(indexRecID);
                    
                    if (tomo.ReceiverHash.containsKey(recID))
                    {
                        Tomo_VNS.Element element = tomo.ReceiverHash.get(recID);
                        travelTime -= (float)element.Residual;
                    }
                    
                    if (tomo.SourceHash.containsKey(shotID))
                    {
                        Tomo_VNS.Element element = tomo.SourceHash.get(shotID);
                        travelTime -= (float)element.Residual;
                    }
                }
                
                if (indexWaterTime >= 0)
                    trace.header().putDouble(indexWaterTime, waterTime);

                // Killed traces are written too, with time and depth 0, so every trace gets both
                // columns. The first sample coordinate moves by minus the time; 0.248 shifts it by
                // -0.248.
                trace.header().putDouble(indexShift, travelTime);
                trace.header().putDouble(indexMaxDepth, maxDepth);
                trace.data().addShiftToFirstSampleCoord(-(float)travelTime);
            }
        }
        catch(Exception error)
        {
            // Any exception outside the per-trace ray call fails the whole worker. Traces already
            // processed keep their headers and shifts.
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }

    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int outputIndex) throws Exception
    {
        // Valid once work has stored an ensemble, even if work returned early or failed.
        if (outputIndex == 0)
            return m_inputEnsemble != null;
    
        return false;
    }

    @Override
    public String outputName(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
            return "Default";
    
        return "ERROR";
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
            return m_inputEnsemble;
    
        return null;
    }

    /**
     * No-op; editorWidget reads the parameter only when it first builds the checkbox.
     */
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }
}
