/*
 * Applies the refraction statics project's interactive moveout trend to each ensemble, in place,
 * and hands that ensemble back as the single "Default" output. When the messenger reports
 * MoveoutTrendModified, the worker rebroadcasts itself as "Modified". Its editor widget is a
 * vertical layout containing only a stretch.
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

public  class EnsembleWorker_ApplyInteractiveTrend  extends  EnsembleWorker_Base
    implements IParameterWidgetListener, Messenger.Listener, ActionListener
{
    //------------------------------------------------------------------------------------------
    //---------------------------------------MEMBER DATA----------------------------------------
    //------------------------------------------------------------------------------------------

    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;

    /**
     * Created lazily by editorWidget; getParametersFromWidget does nothing while it is null.
     */
    protected LinearLayoutWidget m_mainWidget;


    protected JCheckBox m_endpointCheck;
    protected SliderWidget m_editor;


    //------------------------------------------------------------------------------------------
    //----------------------------------------CONSTRUCTOR---------------------------------------
    //------------------------------------------------------------------------------------------

    public EnsembleWorker_ApplyInteractiveTrend()
    {
        try
        {
            // Project required because work takes the moveout trend from the
            // RefractionStaticsProject singleton.
            Abbreviation = "IMT";
            ShortDescription = "Apply interactive moveout trend";
            WorkerType = "Moveout";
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
    public String uniqueID()
    {
        // Fixed identifier string for this worker type.
        return "EnsembleWorker_ApplyInteractiveTrend";
    }


    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            // Every other message is ignored; only a trend change is turned into this worker's own
            // "Modified" broadcast.
            if (message == Messenger.Message.MoveoutTrendModified)
            {
                broadcast(this, "Modified");
            }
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
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Events from any other source are ignored.
            if (e.getSource() == m_endpointCheck)
            {
                getParametersFromWidget();
                broadcast(this, "Modified");
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Before the editor exists, the stored parameter stays as it is.
            if (m_mainWidget == null)
                return;

            // Writes "Endpoint" only when the checkbox exists; otherwise the tree keeps its
            // previous value or the default used in work.
            if (m_endpointCheck != null)
                m_parameterTree.bool_put("Endpoint", m_endpointCheck.isSelected());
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
            // Built once; later calls return the same instance.
            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                m_mainWidget.addStretch(10);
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

    @Override
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            // Stored first so output(0) returns this ensemble even when applyShifts throws.
            m_inputEnsemble = ensemble;
            
            boolean isEndpoint = m_parameterTree.bool_get("Endpoint", false);

            // The shifts come entirely from the project's interactive trend object, which receives
            // the ensemble and a true flag and alters it in place.
            RefractionStaticsProject.singleton().getInteractiveMoveoutTrend().applyShifts(m_inputEnsemble, true);
        }
        catch(Exception error)
        {
            // Failure is reported through Success and Reason instead of being rethrown to the
            // caller.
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
        // True once work has run at least once, regardless of whether it succeeded.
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
        // Returns the same ensemble that was passed to work, not a copy.
        if (outputIndex == 0)
            return m_inputEnsemble;
    
        return null;
    }

    /**
     * No-op; the editor holds no parameter controls to reload.
     */
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }
}
