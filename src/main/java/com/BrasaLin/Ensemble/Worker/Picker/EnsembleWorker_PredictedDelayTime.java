/*
 * Predicts first-break picks for an ensemble by delegating to the project's delay-time data, then
 * registers the FBP_PredDelayTime pick for plotting. Five on/off terms are kept in the parameter
 * tree, each defaulting to true: refractor travel time, delay times, delay-time anisotropy, uphole
 * and water-bottom corrections. The editor shows them as checkboxes, and each checkbox change
 * copies all five into the tree and broadcasts Modified. work reads them from the tree and passes
 * them to predictPicks. The ensemble is modified in place and returned as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

//======================================================================================================================

public class EnsembleWorker_PredictedDelayTime extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener
{

    /**
     * Set at the start of work, so the output exists after any call, even one that returned early.
     */
    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;
    protected LinearLayoutWidget m_mainWidget;

    /**
     * All five checkboxes are created by editorWidget and stay null until then.
     */
    protected JCheckBox m_velCheck;
    protected JCheckBox m_dtCheck;
    protected JCheckBox m_dtAnisCheck;
    protected JCheckBox m_upCheck;
    protected JCheckBox m_wbCheck;

//----------------------------------------------------------------------------------------------------------------------

    public EnsembleWorker_PredictedDelayTime()
    {
        try
        {

            // Declares that this worker needs a refraction statics project and may run in
            // interactive flows. Unlike the tomography worker, it does not set
            // RequiresShotOrderedData.
            Abbreviation = "DT";
            ShortDescription = "Predict delay time picks";
            WorkerType = "First break picking";
            InteractiveFlowsOkay = true;
            RequiresRefractionStaticsProject = true;

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    public String uniqueID()
    {
        return "EnsembleWorker_PredictedDelayTime";
    }

//----------------------------------------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        try
        {

            // Every checkbox shares this handler, which rereads all five states into the tree
            // before broadcasting Modified.
            getParametersFromWidget();
            broadcast(this, "Modified");

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void handleParameterWidgetChanged(Object sender)
    {
    }

//----------------------------------------------------------------------------------------------------------------------

    public void getParametersFromWidget()
    {
        try
        {

            // The checkboxes exist only after editorWidget has run; without this check, isSelected
            // would be called on null.
            if (m_mainWidget == null)
            {
                return;
            }

            // These keys must match those read in editorWidget and work; a mismatched key would be
            // read back with its default of true.
            m_parameterTree.bool_put("ApplyVelocities", m_velCheck.isSelected());
            m_parameterTree.bool_put("ApplyDelayTimeAnisotropy", m_dtAnisCheck.isSelected());
            m_parameterTree.bool_put("ApplyDelayTimes", m_dtCheck.isSelected());
            m_parameterTree.bool_put("ApplyUphole", m_upCheck.isSelected());
            m_parameterTree.bool_put("ApplyWaterBottom", m_wbCheck.isSelected());
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    public boolean hasEditorWidget()
    {
        return true;
    }

//----------------------------------------------------------------------------------------------------------------------

    public JComponent editorWidget() throws Exception
    {
        try
        {

            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                String s = "<HTML>Traces not assigned to a branch will NOT have a predicted pick</HTML>";
                JLabel lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl, 0);
                m_mainWidget.createGapLabel(15);

                s = "<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch then no picks will be predicted. </font></HTML>";
                lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl, 0);
                m_mainWidget.createGapLabel(15);

                // Initial checkbox states come from the stored parameters, each defaulting to true
                // when unset, which matches the defaults in work.
                boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes", true);
                boolean applyDelayTimeAnis = m_parameterTree.bool_get("ApplyDelayTimeAnisotropy", true);
                boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities", true);
                boolean applyUphole = m_parameterTree.bool_get("ApplyUphole", true);
                boolean applyWB = m_parameterTree.bool_get("ApplyWaterBottom", true);

                m_velCheck = new JCheckBox("Apply refractor travel time");
                m_dtCheck = new JCheckBox("Apply delay times");
                m_dtAnisCheck = new JCheckBox("Apply delay time anisotropy");
                m_upCheck = new JCheckBox("Apply uphole correction term");
                m_wbCheck = new JCheckBox("Apply water bottom correction term");

                m_velCheck.setSelected(applyVelocities);
                m_dtCheck.setSelected(applyDelayTimes);
                m_upCheck.setSelected(applyUphole);
                m_dtAnisCheck.setSelected(applyDelayTimeAnis);
                m_wbCheck.setSelected(applyWB);

                m_mainWidget.addComponent(m_velCheck, 0);
                m_mainWidget.addComponent(m_dtCheck, 0);
                m_mainWidget.addComponent(m_dtAnisCheck, 0);
                m_mainWidget.addComponent(m_upCheck, 0);
                m_mainWidget.addComponent(m_wbCheck, 0);

                m_velCheck.addActionListener(this);
                m_dtCheck.addActionListener(this);
                m_upCheck.addActionListener(this);
                m_dtAnisCheck.addActionListener(this);
                m_wbCheck.addActionListener(this);

                m_mainWidget.addStretch(10);
            }

            return m_mainWidget;

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;

            // Without a valid project there is nothing to predict from, and the ensemble passes
            // through with Success unchanged.
            if (!RefractionStaticsProject.singleton().valid())
            {
                return;
            }

            DelayTimeData dtd = RefractionStaticsProject.delayTimeData();

            // A maximum branch below 1 is treated as no branch assignment, so no pick can be
            // predicted and the worker fails with a reason.
            if (dtd.branchAssignment().maxBranch() < 1)
            {
                Success = false;
                Reason = "Branch no valid";
                return;
            }

            boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes",true);
            boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities",true);
            boolean applyUphole = m_parameterTree.bool_get("ApplyUphole",true);
            boolean applyDelayTimeAnis = m_parameterTree.bool_get("ApplyDelayTimeAnisotropy",true);
            boolean applyWB = m_parameterTree.bool_get("ApplyWaterBottom", true);

            // All prediction happens inside predictPicks. The flags go in the order delay times,
            // velocities, uphole, anisotropy, water bottom, which differs from both the read order
            // above and the checkbox order.
            dtd.predictPicks(ensemble, applyDelayTimes, applyVelocities, applyUphole, applyDelayTimeAnis, applyWB);

            // Marks the predicted pick as required for display and draws it as blue X symbols of
            // size 9.
            ensemble.pickPlotData().addRequiredPick("FBP_PredDelayTime");
            ensemble.pickPlotData().add("FBP_PredDelayTime", Color.blue, 9, Java2D_PointSymbol.X);

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    public int outputCount()
    {
        return 1;
    }

//----------------------------------------------------------------------------------------------------------------------

    public boolean outputValid(int outputIndex)
            throws Exception
    {
        if (outputIndex == 0)
        {
            // True once work has been called at least once, even if it stopped at the project or
            // branch check.
            return m_inputEnsemble != null;
        }
        return false;
    }

//----------------------------------------------------------------------------------------------------------------------

    public String outputName(int outputIndex)
            throws Exception
    {
        if (outputIndex == 0)
        {
            return "Default";
        }
        return "ERROR";
    }


//----------------------------------------------------------------------------------------------------------------------

    public Ensemble output(int outputIndex)
            throws Exception
    {
        if (outputIndex == 0)
        {
            // Returns the same ensemble given to work, modified in place.
            return m_inputEnsemble;
        }
        return null;
    }

//----------------------------------------------------------------------------------------------------------------------

    public void reloadEditorWidgetFromParams()
    {
    }
}

//======================================================================================================================
