/*
 * Worker that applies normal moveout to each ensemble using a velocity field held by the
 * refraction statics project. work takes the first version name listed by the project's
 * VelocityManager and looks up that version's VelocityLocationCollection. It passes the collection
 * and the ensemble to a StackGizmo owned by the worker, then exposes the same ensemble as the
 * single output. It has no editable parameters: the editor panel is empty, and the message, action
 * and parameter-change callbacks do nothing.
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
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class EnsembleWorker_ApplyNMO extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{
    public EnsembleWorker_ApplyNMO()
    {
        try
        {
            Abbreviation = "NMO";
            ShortDescription = "Apply NMO";
            WorkerType = "Moveout";
            InteractiveFlowsOkay = true;
            // Required because work pulls the velocity manager from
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
        return "EnsembleWorker_ApplyNMO";
    }
    
    public void handleMessenger(Messenger.Message message, Object sender, Object data) 
    {
    }

    // DATA SPACE

    protected Ensemble  m_inputEnsemble = null;
    protected float [] m_tempArray = null;
    
    // UI SPACE: GENERAL

    protected LinearLayoutWidget m_mainWidget;

    protected SliderWidget      m_editor;

    // UI CALLBACKS


    public void handleParameterWidgetChanged(Object sender) 
    {
    }

    public void actionPerformed(ActionEvent e) 
    {
    }

    public void getParametersFromWidget()
    {
        try
        {
            if (m_mainWidget != null)
            {
                return;
            }
            return;        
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
                // Empty vertical panel; the stretch only fills the available space.
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                m_mainWidget.addStretch(10);
            }
            return m_mainWidget;
        }
        catch (Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    /**
     * One gizmo per worker, reused by every call to work.
     */
    protected StackGizmo m_stackerGizmo = new StackGizmo();

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;
            // An empty ensemble returns early with Success untouched, and it still counts as a
            // valid output because m_inputEnsemble is already set.
            if (m_inputEnsemble.traceCount() < 1) return;
            m_inputEnsemble.trace(0).data().length();

            VelocityManager velManager = RefractionStaticsProject.singleton().getVelocityManager();
            // Always uses the first version in the list; no parameter selects another one.
            String velname = velManager.getVersionList().get(0);

            VelocityLocationCollection velField = velManager.getVelocityLocationCollection(velname);
            // The last two arguments are fixed here and are not read from the parameter tree.
            m_stackerGizmo.applyMoveout(m_inputEnsemble, velField, 0.0F, 35.);
        }
        catch (Exception error)
        {
            // Any failure in the velocity lookup or in the moveout is logged and reported through
            // Success and Reason.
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
            // True as soon as work has been called, whatever the outcome.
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
            // The same ensemble object that was handed to work.
            return m_inputEnsemble;
        }
        return null;
    }
    public void reloadEditorWidgetFromParams() { }

}
