/*
 * Applies or removes linear moveout on each ensemble, using a velocity, an undo flag, a zero-mean
 * flag and an optional on flag kept in the parameter tree. Either editor variant builds the Swing
 * controls once, and slider or checkbox events copy control state into the parameter tree and
 * broadcast Modified so the flow reruns. work() reads only the parameter tree, never the controls,
 * and passes the ensemble to Tools_Ensemble. The same ensemble object is then handed out as the
 * single output, changed in place.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Applies or removes linear moveout at a chosen velocity, with an option to force the result to
 * zero mean.
 */
public  class EnsembleWorker_ApplyLinearMoveout  extends  EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener
{
    //------------------------------------------------------------------------------------------
    //---------------------------------------MEMBER DATA----------------------------------------
    //------------------------------------------------------------------------------------------

    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;

    /**
     * Null until one of the two editorWidget variants runs. It doubles as the guard that tells
     * getParametersFromWidget whether any controls exist yet.
     */
    protected LinearLayoutWidget m_mainWidget;

    /**
     * Holds the moveout velocity, which getParametersFromWidget stores under the "LMO" key.
     */
    protected SliderWidget m_editor;

    /**
     * Created only by editorWidget(boolean). With the no-argument editor it stays null, so "On" is
     * never written from the controls and work() falls back to its default of true.
     */
    protected JCheckBox m_checkOn;
    /**
     * Both checkboxes are created by either editor variant, together with the slider, and are
     * stored under "Undo" and "ZeroMean".
     */
    protected JCheckBox m_checkUndo;
    protected JCheckBox m_checkZeroMean;

    //------------------------------------------------------------------------------------------
    //----------------------------------------CONSTRUCTOR---------------------------------------
    //------------------------------------------------------------------------------------------

    public EnsembleWorker_ApplyLinearMoveout()
    {
        try
        {
            Abbreviation = "LMO";
            ShortDescription = "Apply linear moveout";
            WorkerType = "Moveout";
            InteractiveFlowsOkay = true;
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
        return "EnsembleWorker_ApplyLinearMoveout";
    }


    /**
     * Slider changes re-read every parameter and broadcast Modified.
     */
    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            // Re-reads every control, not only the slider, so checkbox states are saved at the
            // same moment.
            getParametersFromWidget();

            broadcast(this, "Modified");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * An event from any other source matches neither test and does nothing. A single event can
     * match at most one test, so Modified is broadcast once.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The Undo, zero-mean and "Apply linear moveout" checkboxes each trigger a rerun.
            if (e.getSource() == m_checkUndo || (m_checkOn != null && e.getSource() == m_checkOn))
            {
                getParametersFromWidget();
                broadcast(this, "Modified");
            }

            if (e.getSource() == m_checkZeroMean)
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

    /**
     * Copies the current control states into the parameter tree, overwriting the stored LMO,
     * ZeroMean and Undo values. "On" is written only when its checkbox exists, so otherwise its
     * stored value is kept.
     */
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Before any editor is built, the call returns without changing any parameter.
            if (m_mainWidget == null)
                return;

            // Both editor variants create the slider together with the Undo and zero-mean
            // checkboxes. Once the slider exists, the checkbox reads below do not hit null.
            if (m_editor == null)
                return;

            m_parameterTree.double_put("LMO", m_editor.getDoubleValue());
            m_parameterTree.bool_put("ZeroMean", m_checkZeroMean.isSelected());
            m_parameterTree.bool_put("Undo", m_checkUndo.isSelected());
            if (m_checkOn != null)
                m_parameterTree.bool_put("On", m_checkOn.isSelected());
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

    /**
     * Builds the controls on the first call and returns the same widget afterwards. The order is
     * Undo checkbox, slider, gap, label, zero-mean checkbox, with no "Apply linear moveout"
     * checkbox.
     */
    @Override
    public JComponent editorWidget()throws Exception
    {
        try
        {
            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // The slider starts at the saved velocity, or 2000 if none is saved, and spans 100
                // to 30000.
                double velocity = m_parameterTree.double_get("LMO", 2000.0);
                boolean zeroMean = m_parameterTree.bool_get("ZeroMean", false);
                boolean undo = m_parameterTree.bool_get("Undo", false);

                m_editor = new SliderWidget(this, null, "Linear moveout velocity", 0, velocity, 100.0, 30000.0);
                m_editor.setRangeLocked(false);

                m_checkUndo = new JCheckBox("Undo linear moveout");
                m_checkUndo.setSelected(undo);
                m_checkUndo.addActionListener(this);
                m_mainWidget.addComponent(m_checkUndo, 0);


                Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);

                m_mainWidget.addComponent(m_editor, 0);

                m_mainWidget.createGapLabel(20);

                m_mainWidget.addComponent(new JLabel("The zero mean option is useful when viewing offset gathers"), 0);
                m_checkZeroMean = new JCheckBox("Force result to be zero mean");
                m_checkZeroMean.setSelected(zeroMean);
                m_checkZeroMean.addActionListener(this);
                m_mainWidget.addComponent(m_checkZeroMean, 0);

                m_mainWidget.addStretch(10);

            }
    
            return m_mainWidget;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            // The error is logged and rethrown. If it happens after m_mainWidget was assigned,
            // later calls return that partly built widget instead of retrying.
            throw error;
        }
    }

    /**
     * Builds the same controls plus an "Apply linear moveout" checkbox, placed first and starting
     * unchecked. Whichever variant runs first builds m_mainWidget, and the other then returns it
     * unchanged.
     */
    public JComponent editorWidget(boolean withCheckBox)throws Exception
    {
        try
        {
            if (m_mainWidget == null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double velocity = m_parameterTree.double_get("LMO", 2000.0);
                boolean zeroMean = m_parameterTree.bool_get("ZeroMean", false);
                boolean undo = m_parameterTree.bool_get("Undo", false);

                m_editor = new SliderWidget(this, null, "Linear moveout velocity", 0, velocity, 100.0, 30000.0);
                m_editor.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);

                m_checkOn = new JCheckBox("Apply linear moveout");
                // The checkbox starts unchecked whatever "On" holds. For example, a stored On of
                // true becomes false as soon as any control change runs getParametersFromWidget,
                // and work() then passes ensembles through unmoved.
                m_checkOn.setSelected(false);
                m_checkOn.addActionListener(this);

                m_checkUndo = new JCheckBox("Undo linear moveout");
                m_checkUndo.setSelected(undo);
                m_checkUndo.addActionListener(this);

                // Unlike the no-argument variant, this layout puts the slider right after the two
                // checkboxes with no gap label before the zero-mean note.
                m_mainWidget.addComponent(m_checkOn, 0);
                m_mainWidget.addComponent(m_checkUndo, 0);

                m_mainWidget.addComponent(m_editor, 0);

                m_mainWidget.addComponent(new JLabel("The zero mean option is useful when viewing offset gathers"), 0);
                m_checkZeroMean = new JCheckBox("Force result to be zero mean");
                m_checkZeroMean.setSelected(zeroMean);
                m_checkZeroMean.addActionListener(this);
                m_mainWidget.addComponent(m_checkZeroMean, 0);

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
            // Stored first, so outputValid() and output() report this ensemble even when the
            // method returns early or fails.
            m_inputEnsemble = ensemble;
            // The undo flag is read before the on check but is only used when moveout is applied.
            boolean undo = m_parameterTree.bool_get("Undo", false);
            // "On" defaults to true. When it is false the ensemble passes through unchanged with
            // Success untouched, and it is still returned because it was stored above.
            boolean on = m_parameterTree.bool_get("On", true);

            if (! on)
                return;

            // The default here is 0.0, not the editor's 2000. With no saved LMO value, work fails
            // with "Velocity too small".
            double velocity = m_parameterTree.double_get("LMO", 0.0);
            // Zero-mean defaults to off, which matches the checkbox default in both editors.
            boolean zeroMean = m_parameterTree.bool_get("ZeroMean", false);

            // Only magnitudes below 0.001 are rejected, so negative velocities beyond that still
            // reach the moveout tools.
            if (Math.abs(velocity) < 0.001)
            {
                Success = false;
                Reason = "Velocity too small";
                return;
            }

            // Starts false and is set only by whichever moveout call runs below.
            boolean ok = false;

            // The undo flag goes to whichever variant the zero-mean option selects.
            if (zeroMean)
                ok = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, velocity, undo);
            else
                ok = Tools_Ensemble.applyLinearMoveout(ensemble, velocity, undo);

            // A false return is reported as a bad offset header, and the ensemble is still offered
            // as output.
            if (! ok)
            {
                // Reason and Success are set only on failure here. A successful run leaves any
                // earlier values as they were.
                Success = false;
                Reason = "Offset header value not valid";
            }
        }
        catch(Exception error)
        {
            // Any exception marks the ensemble as failed with its message, and the ensemble,
            // possibly partly shifted, is still offered as output.
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }

    /**
     * There is always exactly one output, index 0.
     */
    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int outputIndex) throws Exception
    {
        // True once work() has run at least once. Before that, no output exists.
        if (outputIndex == 0)
            return m_inputEnsemble != null;
    
        return false;
    }

    @Override
    public String outputName(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
            return "Default";
    
        // Any index other than 0 gets the name "ERROR".
        return "ERROR";
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        // Returns the same ensemble object passed to work(), not a copy, so downstream workers see
        // the moveout applied in place.
        if (outputIndex == 0)
            return m_inputEnsemble;
    
        // Indexes other than 0 return null, which matches outputValid reporting false for them.
        return null;
    }

    /**
     * Does nothing, so controls that are already built keep their state when the parameter tree
     * changes elsewhere.
     */
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }
}
