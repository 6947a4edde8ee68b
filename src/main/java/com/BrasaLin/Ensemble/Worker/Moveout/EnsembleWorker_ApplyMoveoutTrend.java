/*
 * Worker that applies the project-wide moveout trend to each ensemble passing through a flow. work
 * passes the ensemble and the stored "Endpoint" flag to the moveout trend data of the
 * RefractionStaticsProject singleton, then exposes that same ensemble object as its single output.
 * The worker listens on the Messenger for moveout-trend changes and re-broadcasts them as
 * "Modified". getParametersFromWidget copies the checkbox state into the parameter tree that work
 * reads.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnsembleWorker_ApplyMoveoutTrend extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{
    public EnsembleWorker_ApplyMoveoutTrend()
    {
        try
        {
            Abbreviation = "MOT";
            ShortDescription = "Apply moveout trend";
            WorkerType = "Moveout";
            InteractiveFlowsOkay = true;
            // Set because work fetches the moveout trend from
            // RefractionStaticsProject.singleton().
            RequiresRefractionStaticsProject = true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    public String uniqueID()
    {
        return "EnsembleWorker_ApplyMoveoutTrend";
    }
    
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            // Only trend edits matter here; every other message is ignored.
            if (message == Messenger.Message.MoveoutTrendModified)
            {
                // Re-announces the change as this worker's own "Modified" event, so listeners of
                // the worker learn that the trend it applies has changed.
                broadcast(this, "Modified");
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // DATA SPACE

    protected Ensemble  m_inputEnsemble = null;
    protected float [] m_tempArray = null;
    
    // UI SPACE: GENERAL

    protected LinearLayoutWidget m_mainWidget;

    protected JCheckBox m_endpointCheck;

    protected SliderWidget      m_editor;

    // UI CALLBACKS


    public void handleParameterWidgetChanged(Object sender)
    {
    }
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only the endpoint checkbox is handled; events from any other source are dropped.
            if (e.getSource() == m_endpointCheck)
            {
                // The new state is stored first, so anything reacting to "Modified" already sees
                // the updated "Endpoint" value.
                getParametersFromWidget();
                broadcast(this, "Modified");
            }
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
            // Until editorWidget has built the panel there is nothing to read, so the parameter
            // tree is left unchanged.
            if (m_mainWidget == null) { return; }

            if (m_endpointCheck != null)
            {
                m_parameterTree.bool_put("Endpoint", m_endpointCheck.isSelected());
            }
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

            // Falls back to false when the flag was never stored.
            boolean endpoint = m_parameterTree.bool_get("Endpoint", false);

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            // The shifts come from the project's shared trend data, not from this worker's
            // parameters; only the endpoint flag is local.
            project.moveoutTrendData().applyShifts(m_inputEnsemble, endpoint);
        }
        catch (Exception error)
        {
            // Failures are logged and reported through Success and Reason instead of propagating
            // to the flow.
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
            // True once work has been called, even if that run failed, because m_inputEnsemble is
            // assigned before anything can throw.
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
            // No copy is made: the output is the same ensemble object that was passed to work.
            return m_inputEnsemble;
        }
        return null;
    }
    public void reloadEditorWidgetFromParams() { }

}
