/*
 * Adds an amplitude worker that checks a user-chosen column name and then passes the ensemble, the
 * name and a minimum and maximum time to Tools_Picking.energyInWindow. An editor panel, built once
 * on first request, holds three text fields. getAll copies these fields into the shared parameter
 * tree, and the widget and action callbacks call it with a "Modified" broadcast. work reads only
 * from the parameter tree. The ensemble given to work is kept and handed on unchanged as the
 * single output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_EnergyInWindow extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    protected Ensemble 					m_inputEnsemble = null;
    protected float[]                   m_tempArray = null;

    /**
     * Only assigns descriptive base-class fields; nothing is computed until work runs.
     */
    public EnsembleWorker_EnergyInWindow()
    {
        try
        {
            Abbreviation		= "EnergyInWindow";
            ShortDescription	= "Energy in time window";
            WorkerType			= "Amplitude";
            InteractiveFlowsOkay = true;
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public String uniqueID() { return "EnsembleWorker_EnergyInWindow"; }

    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Copies the widget values into the parameter tree without broadcasting, so parameters can be
     * synced silently. Before the editor exists there is nothing to copy, and the tree is left as
     * it is.
     */
    public void getParametersFromWidget()
    {
        try
        {
            if(m_mainWidget == null) return;

            getAll(false);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    public boolean hasEditorWidget() { return true; }
    /**
     * Builds the panel on the first call only and returns the same instance afterwards. Fields are
     * created with defaults and then overwritten from the parameter tree, so saved values win.
     * Only the two time fields get an action listener, so a changed name reaches the tree only
     * when another event or getParametersFromWidget calls getAll.
     */
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if(m_mainWidget == null)
            {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                p.valid();

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                GridLayoutWidget	grid;

                grid = m_mainWidget.createGridLayoutWidget(3, 0);

                m_minText	    = new JTextField("0");
                m_maxText	    = new JTextField("50");
                m_nameText      = new JTextField("Energy1");
                int gy = 0;
                grid.addSimple(gy++, new JLabel("Minimum time"), m_minText);
                grid.addSimple(gy++, new JLabel("Maximum time"), m_maxText);
                grid.addSimple(gy++, new JLabel("Name"), m_nameText);

                m_minText.setText(m_parameterTree.string_get("MinTime", "0"));
                m_maxText.setText(m_parameterTree.string_get("MaxTime", "50"));
                m_nameText.setText(m_parameterTree.string_get("Name", "Energy1"));

                m_minText.addActionListener(this);
                m_maxText.addActionListener(this);

                m_mainWidget.createGapLabel(20);

                String	txt = "Start batch analysis, add entry to trace table";
                // The launch button is routed to actionPerformed, which checks for it first, so
                // pressing it does not rewrite the parameters.
                m_launchButton = m_mainWidget.createButton(txt, this, 0);
                m_mainWidget.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
            }
            return m_mainWidget;
        }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }
    /**
     * Writes all three fields into the parameter tree and announces a change when broadcast is
     * true. Returns early while the panel has not been built, because the text fields are still
     * null then.
     */
    protected void getAll(boolean broadcast)
    {
        try
        {
            if(m_mainWidget == null) return;

            m_parameterTree.double_put("MinTime", Tools_Widget.extractDouble(m_minText, 0.0, 0.0, 5000.0));
            m_parameterTree.double_put("MaxTime", Tools_Widget.extractDouble(m_maxText, 0.0, 0.0, 5000.0));
            m_parameterTree.string_put("Name", m_nameText.getText());

            if(broadcast) broadcast(this, "Modified");
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The launch button is recognised by its source; pressing Enter in either time field
            // falls through to getAll(true).
            if(m_launchButton == e.getSource())
            {
                broadcast(this, "SendMessageToOwner");
                return;
            }

            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    /**
     * Returns the stored Name, which is the column name work passes on, or the default name if
     * reading the tree throws.
     */
    public String getColumnName()
    {
        try
        {
            return m_parameterTree.string_get("Name", "Energy1");
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
        return "Energy1";
    }
    public void reloadEditorWidgetFromParams()
    {
    }

    protected SliderWidget          m_editor;
    protected JTextField            m_minText;
    protected JTextField            m_maxText;
    protected JTextField            m_nameText;
    protected JButton               m_launchButton;
    protected LinearLayoutWidget    m_mainWidget;

    protected String m_existsString = "Pick with that name already exists";
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.valid();

            // Stored before validation, so outputValid reports true and the ensemble is passed on
            // even when a bad name stops the computation below.
            m_inputEnsemble = ensemble;

            double 	    min  = m_parameterTree.double_get("MinTime", 0.0);
            double 	    max  = m_parameterTree.double_get("MaxTime", 50.0);
            String 		name = m_parameterTree.string_get("Name", "Energy1");
            // Example: a stored name of "E" has length 1, so it is rejected here with Success
            // false and energyInWindow is never called.
            if(name.length() < 2)
            {
                Success = false;
                Reason	= "Name must have at least 2 characters";
                return;
            }

            // A name that fails the alphanumeric check stops here in the same way, with Reason set
            // for the caller.
            if(!Tools_Strings.isAlphaNumeric(name, true, false))
            {
                Success = false;
                Reason	= "Spaces and special characters not allowed";
                return;
            }
            // The time bounds are stored as doubles but narrowed to float for the picking call.
            Tools_Picking.energyInWindow(ensemble, name, (float) min, (float) max);
        }
        catch(Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); }
    }

    //******************************** Output ***************************

    public int				outputCount() { return 1; }
    /**
     * The only output is index 0, which is valid once work has stored an ensemble; any other index
     * gives false, "ERROR" or null in these three methods.
     */
    public boolean			outputValid(int outputIndex) throws Exception
    {
        if(outputIndex == 0) return (m_inputEnsemble != null);

        return false;
    }
    public String 			outputName(int outputIndex) throws Exception
    {
        if(outputIndex == 0) return "Default";

        return "ERROR";
    }
    public Ensemble			output(int outputIndex) throws Exception
    {
        if(outputIndex == 0) return m_inputEnsemble;

        return null;
    }
}
