/*
 * Worker that applies normal moveout with one constant velocity to an ensemble. Two sliders set
 * the velocity and a zero-offset time, and any slider change copies both values into the parameter
 * tree under "NMO" and "Time", then broadcasts "Modified". work reads those values back and passes
 * them to Tools_Ensemble.applyNormalMoveout. A near-zero velocity or a false return becomes
 * Success = false with a reason. The single output is the ensemble object given to work.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class EnsembleWorker_ApplySingleNMO extends EnsembleWorker_Base implements IParameterWidgetListener
{
    public EnsembleWorker_ApplySingleNMO()
    {
        try
        {
            Abbreviation = "NMO";
            ShortDescription = "Single-velocity NMO";
            WorkerType = "Moveout";
            InteractiveFlowsOkay = true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    public String uniqueID()
    {
        return "EnsembleWorker_ApplySingleNMO";
    }
    
    // DATA SPACE

    protected Ensemble  m_inputEnsemble = null;
    protected float [] m_tempArray = null;
    
    // UI SPACE: GENERAL

    protected LinearLayoutWidget m_mainWidget;

    protected SliderWidget m_editorVel;
    protected SliderWidget m_editorTime;

    // UI CALLBACKS


    public void handleParameterWidgetChanged(Object sender) 
    {
        try
        {
            // Both sliders report here, so both values are rewritten on every change before the
            // broadcast.
            getParametersFromWidget();
            broadcast(this, "Modified");
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void getParametersFromWidget()
    {
        try
        {
            // The sliders exist only after editorWidget runs; reading them earlier would hit null
            // fields.
            if (m_mainWidget == null) { return; }

            m_parameterTree.double_put("NMO", m_editorVel.getDoubleValue());
            m_parameterTree.double_put("Time", m_editorTime.getDoubleValue());
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }    

    // HAS_EDITOR_WIDGET
    public boolean hasEditorWidget()
    {
        return true;
    }
    
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                // The panel starts from the stored values, falling back to 2000 for each one.
                double velocity = m_parameterTree.double_get("NMO", 2000.);
                double time     = m_parameterTree.double_get("Time", 2000.);

                // The velocity slider spans 100 to 30000; the time slider below spans 0 to 10000.
                m_editorVel = new SliderWidget(this, null, "Normal moveout velocity", 0, velocity, 100., 30000.);
                m_editorTime = new SliderWidget(this, null, "Zero-offset time (ms)", 0, time, 0., 10000.);

                // Only the velocity slider has its range unlocked.
                m_editorVel.setRangeLocked(false);

                Tools_FontChanger.changeSizeOfFont(m_editorVel, -1, null, true);
                Tools_FontChanger.changeSizeOfFont(m_editorTime, -1, null, true);

                m_mainWidget.addComponent(m_editorVel, 0);
                m_mainWidget.addComponent(m_editorTime, 0);

                m_mainWidget.addStretch(10);
            }
            return m_mainWidget;
        }
        catch (Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;
            // Unlike in the editor, the fallback here is 0, so a tree with no "NMO" entry fails
            // the check below with "Velocity too small".
            double velocity = m_parameterTree.double_get("NMO", 0.);
            double time = m_parameterTree.double_get("Time", 2000.);
            // Rejects magnitudes below 0.001, such as 0.0005 or -0.0005, before the ensemble is
            // touched; negative velocities of larger magnitude pass through.
            if (Math.abs(velocity) < 0.001)
            {
                Success = false;
                Reason = "Velocity too small";
                return;
            }
            // The library call reports failure by returning false rather than throwing, and that
            // result is mapped to the offset-header reason.
            boolean ok = Tools_Ensemble.applyNormalMoveout(m_inputEnsemble, velocity, time);
            if (!ok)
            {
                Success = false;
                Reason = "Offset header value not valid";
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }
    public int outputCount() { return 1; }
    public boolean  outputValid(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
        {
            // True once work has run, even if that run failed.
            return (m_inputEnsemble != null);
        }
        return false;
    }
    public String   outputName(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
        {
            return "Default";
        }
        return "ERROR";
    }
    public Ensemble output(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
        {
            // No copy is made: downstream gets the same ensemble object.
            return m_inputEnsemble;
        }
        return null;
    }
    public void reloadEditorWidgetFromParams() { }
}
