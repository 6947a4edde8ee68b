/*
 * Adds a first-break auto-picker worker that calls Tools_Picking.pickEventNearestTime to fill a
 * named pick column for the pick event currently held by the PickerGizmo singleton. An editor
 * panel, built once, mirrors its settings into the parameter tree through getAll, and work then
 * reads only that tree plus the PickerGizmo event. In batch runs the ensemble can first be
 * filtered by offset, and after picking, picks outside a time window can be removed. The
 * m_bReloadingPicks flag blocks listener callbacks while reload_picks refills the output-pick
 * combo from trace-table columns.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Picking.PickEventCombo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_NearestTimePicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
    protected Ensemble 					m_inputEnsemble = null;
    protected float[]                   m_tempArray = null;

    /**
     * Besides the descriptive fields, FirstBreakAutoPicker is set here; work later also sets
     * IasAutopicker and AutopickerColumnName.
     */
    public EnsembleWorker_NearestTimePicker()
    {
        try
        {
            FirstBreakAutoPicker    = true;
            Abbreviation		    = "PickT";
            ShortDescription	    = "Pick event nearest time";
            WorkerType			    = "First break picking";
            InteractiveFlowsOkay    = true;
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public String uniqueID() { return "EnsembleWorker_NearestTimePicker"; }

    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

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
     * Builds the panel once and returns the same instance on later calls. Each widget is created
     * and then filled from the parameter tree. reload_picks runs last, after m_outputPick and all
     * other widgets exist, so any event it lets through would find a complete panel.
     */
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if(m_mainWidget == null)
            {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                boolean projectOK = p.valid();

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                String				info;
                JLabel 				lbl;


                info	= "<HTML>You can use the function to, for example, create picks based on the current delay time analysis.</HTML>";
                lbl		= new JLabel(info);
                lbl.setBorder(BorderFactory.createRaisedBevelBorder());

                m_outputPick = new JComboBox<>();
                m_outputPick.addItemListener(this);

                // Time is shown with Double.toString, so a stored 0.0 appears as "0.0".
                double time = m_parameterTree.double_get("Time", 0.0);
                m_timeText  = new JTextField(Double.toString(time));
                m_timeText.addActionListener(this);

                m_eventCombo = new PickEventCombo();
                m_eventCombo.listener().addListener(this);

                m_branchLimitCheck	= new JCheckBox("Only pick traces assigned to branch");
                m_branchLimitCheck.addActionListener(this);
                m_branchCombo       = new JComboBox<String>();
                m_branchCombo.addItem("All branchs");
                // Index 0 means all branches and indexes 1 to 9 are Branch 1 to Branch 9, so the
                // stored WhichBranch is simply the combo index.
                for(int b=1;b<10;b++) m_branchCombo.addItem(String.format("Branch %d", b));
                int whichBranch = m_parameterTree.int_get("WhichBranch", 0);
                whichBranch     = Math.max(whichBranch, 0);
                // Clamps the stored index to the ten items: 12 becomes 9 and -3 becomes 0, so
                // setSelectedIndex never gets an out-of-range value.
                whichBranch     = Math.min(whichBranch, m_branchCombo.getItemCount() - 1);
                m_branchCombo.setSelectedIndex(whichBranch);
                m_branchCombo.addItemListener(this);
                boolean limit       = m_parameterTree.bool_get("BranchLimit", false);
                m_branchLimitCheck.setSelected(limit);

                m_windowLimitCheck	= new JCheckBox("Kill picks outside window: ");
                m_windowLimitCheck.addActionListener(this);
                boolean windowLimit = m_parameterTree.bool_get("WindowLimit", false);
                m_windowLimitCheck.setSelected(windowLimit);
                m_windowLimitText   = new JTextField();
                m_windowLimitText.addActionListener(this);
                m_windowLimitText.setText("100");
                // The text stays "100" unless a WindowLimitTime double was saved; a saved 250.0,
                // for example, is shown as "250.0".
                if(m_parameterTree.double_exists("WindowLimitTime"))
                {
                    double windowLimitTime = m_parameterTree.double_get("WindowLimitTime", 100.0);
                    m_windowLimitText.setText(Double.toString(windowLimitTime));
                }

                GridLayoutWidget	grid;
                grid = m_mainWidget.createGridLayoutWidget(3, 0);
                int		py = 0;

                grid.addSimple(py, new JLabel("Output pick name"), m_outputPick);
                // The reload button shares the first row with the output pick combo, and py is
                // advanced only here.
                m_btnReload = grid.createButton("Reload pick info", this, py++, 2);

                grid.addSimple(py++, new JLabel("Event"), m_eventCombo);
                grid.addSimple(py++, new JLabel("Pick time"), m_timeText);

                boolean snap      = m_parameterTree.bool_get("Snap", true);
                m_checkSnap	= new JCheckBox("Snap pick to nearest event");
                m_mainWidget.addComponent(m_checkSnap, 0);
                m_checkSnap.setSelected(snap);
                m_checkSnap.addActionListener(this);
                m_mainWidget.addHorzPair(m_branchLimitCheck, 0, m_branchCombo, 10);
                // These enabled and editable states follow the check boxes now and are synced
                // again in getAll after each change.
                m_branchCombo.setEnabled(m_branchLimitCheck.isSelected());
                m_mainWidget.addHorzPair(m_windowLimitCheck, 0, m_windowLimitText, 10);
                m_windowLimitText.setEditable(m_windowLimitCheck.isSelected());
                m_windowLimitText.setEnabled(m_windowLimitCheck.isSelected());

                m_mainWidget.createGapLabel(20);
                // The offset check box and fields get no listeners, so their values are written
                // only when some other event or getParametersFromWidget calls getAll.
                GridLayoutWidget	batchGrid   = m_mainWidget.createGridLayoutWidget(0, "Offset limits (BATCH JOB ONLY!)", 0);
                int batchRow = 0;
                m_checkOffsetLimit = new JCheckBox("Apply offset limits");
                m_checkOffsetLimit.setSelected(m_parameterTree.bool_get("BatchApplyOffsetLimits", false));
                batchGrid.addComponent(m_checkOffsetLimit, batchRow, 1, 1.0, 10.0);
                batchRow++;
                m_textMinOffset = new JTextField(m_parameterTree.string_get("BatchMinOffset", "0"));
                m_textMaxOffset = new JTextField(m_parameterTree.string_get("BatchMaxOffset", "100000"));
                batchGrid.addSimple(batchRow++, new JLabel("Min offset"), m_textMinOffset);
                batchGrid.addSimple(batchRow++, new JLabel("Max offset"), m_textMaxOffset);

                String	txt = "";
                // The button text depends on whether the project is valid, which is the same test
                // work uses to decide whether to add a plot style.
                if(projectOK) txt = "Start batch picker, add entry to trace table";
                else          txt = "Start batch picker, create ASCII pick file";
                m_launchButton = m_mainWidget.createButton(txt, this, 0);
                m_mainWidget.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);

                reload_picks();
            }
            return m_mainWidget;
        }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    /**
     * True only while reload_picks is refilling the combo; itemStateChanged and actionPerformed
     * return early while it is set.
     */
    protected boolean m_bReloadingPicks = false;
    /**
     * Refills the output pick combo from the trace-table columns returned for "FBP" and selects
     * the saved name again. The saved name is read before removeAllItems, because clearing and
     * refilling fire item events. Matching ignores case, so a saved "fbp_pickt" selects
     * "FBP_PickT"; with no match, index 0 is chosen. With an empty list, setSelectedIndex(0)
     * throws and the catch records the error.
     */
    protected void reload_picks()
    {
        try
        {
            m_bReloadingPicks = true;

            String s1 = m_parameterTree.string_get("m_outputPick", "FBP_PickT");

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            m_stringList = p.traceTableWrapper().traceTable().columns("FBP");

            m_outputPick.removeAllItems();
            int index = 0;
            int sel   = 0;
            for(String s : m_stringList)
            {
                m_outputPick.addItem(s);
                if(s.equalsIgnoreCase(s1)) sel = index;
                index++;
            }
            m_outputPick.setSelectedIndex(sel);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
        // Cleared after the try, so an exception cannot leave listener events blocked.
        m_bReloadingPicks = false;
    }

    /**
     * Reacts only to the event combo, and broadcasts only when PickerGizmo reports that the pick
     * event has just changed. Nothing is written to the tree, because work takes the event from
     * PickerGizmo directly.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            if(sender != m_eventCombo) return;

            if(PickerGizmo.singleton().PickEventJustChanged)
                broadcast(this, "Modified");
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public void setOverwritePicks()
    {
        try
        {
            m_parameterTree.bool_put("Overwrite", true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    /**
     * Copies each widget into the parameter tree, then syncs the branch combo and the window field
     * with their check boxes, and broadcasts "Modified" when asked. Returns early before the panel
     * exists, since the widgets are still null then.
     */
    protected void getAll(boolean broadcast)
    {
        try
        {
            if(m_mainWidget == null) return;

            // With an empty combo getSelectedItem returns null and the stored output pick name is
            // kept.
            Object selected = m_outputPick.getSelectedItem();
            if(selected != null) m_parameterTree.string_put("m_outputPick", selected.toString());

            double newTime = Tools_Widget.extractDouble(m_timeText, 0.0, -200000.0, 200000.0);
            m_parameterTree.double_put("Time", newTime);

            m_parameterTree.bool_put("Snap", m_checkSnap.isSelected());
            m_parameterTree.bool_put("BranchLimit", m_branchLimitCheck.isSelected());
            m_parameterTree.int_put("WhichBranch", m_branchCombo.getSelectedIndex());
            m_branchCombo.setEnabled(m_branchLimitCheck.isSelected());

            // Read regardless of the check box, so the typed limit is kept even while window
            // limiting is off.
            double windowLimitTime = Tools_Widget.extractDouble(m_windowLimitText, 100.0, 0.0, 200000.0);
            m_parameterTree.bool_put("WindowLimit", m_windowLimitCheck.isSelected());
            m_parameterTree.double_put("WindowLimitTime", windowLimitTime);
            m_windowLimitText.setEditable(m_windowLimitCheck.isSelected());
            m_windowLimitText.setEnabled(m_windowLimitCheck.isSelected());

            m_parameterTree.bool_put("BatchApplyOffsetLimits", m_checkOffsetLimit.isSelected());
            m_parameterTree.double_put("BatchMinOffset", Tools_Widget.extractDouble(m_textMinOffset, 0.0, 0.0, 1000000.0));
            m_parameterTree.double_put("BatchMaxOffset", Tools_Widget.extractDouble(m_textMaxOffset, 0.0, 0.0, 1000000.0));

            if(broadcast) broadcast(this, "Modified");
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    /**
     * Returns the saved output pick name, which is the column work picks into, or an empty string
     * if reading the tree throws.
     */
    public String getColumnName()
    {
        try
        {
            return m_parameterTree.string_get("m_outputPick", "FBP_PickT");
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
        return "";
    }
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            // Ignores the item events fired while reload_picks clears and refills the combo; these
            // would otherwise rewrite the saved name and broadcast.
            if(m_bReloadingPicks) return;

            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(m_bReloadingPicks) return;

            // The reload and launch buttons are handled first and return. Every other source, such
            // as the check boxes or Enter in a text field, falls through to getAll(true).
            if(e.getSource() == m_btnReload)
            {
                reload_picks();
                return;
            }

            if(m_launchButton == e.getSource())
            {
                broadcast(this, "SendMessageToOwner");
                return;
            }

            getAll(true);
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    protected JComboBox 			m_outputPick;
    protected JTextField            m_timeText;
    protected PickEventCombo        m_eventCombo;
    protected JButton               m_btnReload;
    protected JCheckBox             m_branchLimitCheck;
    protected JComboBox<String>		m_branchCombo;
    protected JTextField			m_windowLimitText;
    protected JCheckBox             m_windowLimitCheck;
    protected JButton               m_launchButton;
    protected JCheckBox             m_checkSnap;
    protected JCheckBox             m_checkOffsetLimit;
    protected JTextField	        m_textMinOffset;
    protected JTextField	        m_textMaxOffset;
    protected ArrayList<String>     m_stringList;

    protected LinearLayoutWidget    m_mainWidget;

    protected String m_existsString = "Pick with that name already exists";
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            boolean applyOffsetLimits   = false;
            double minOffset            = 0.0;
            double maxOffset            = 1e5;
            // Offset limits apply only when SharedData.Batch is set; interactive runs ignore the
            // saved batch settings.
            if(SharedData.Batch)
            {
                applyOffsetLimits = m_parameterTree.bool_get("BatchApplyOffsetLimits", false);
                minOffset = m_parameterTree.double_get("BatchMinOffset", 0.0);
                maxOffset = m_parameterTree.double_get("BatchMaxOffset", 0.0);
                // The filter is called on the input ensemble itself before picking, limiting it to
                // traces whose Offset lies between the saved minimum and maximum.
                if(applyOffsetLimits) ensemble.filter("Trace", "Offset", minOffset, maxOffset);
            }

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            boolean projectOK = p.valid();

            // Stored before picking, so the ensemble is still passed on as output if a later step
            // throws.
            m_inputEnsemble = ensemble;

            double 	time  = m_parameterTree.double_get("Time", 0.0);
            // Without a saved selection, picks go to the default column name "FBP_PickT".
            String 	name  = m_parameterTree.string_get("m_outputPick", "FBP_PickT");

            m_parameterTree.bool_get("Overwrite", false);
            boolean branchLimit = m_parameterTree.bool_get("BranchLimit", false);
            int whichBranch     = m_parameterTree.int_get("WhichBranch", 0);
            boolean snap        = m_parameterTree.bool_get("Snap", true);

            // The event comes from the PickerGizmo singleton, not from the parameter tree, so the
            // selection current at run time is used.
            PickEvent pe = PickerGizmo.singleton().pickEvent();

            Tools_Picking.pickEventNearestTime(ensemble, name, pe, (float) time, branchLimit, whichBranch, snap);

            boolean windowLimit = m_parameterTree.bool_get("WindowLimit", false);
            // Runs after picking, so it acts on the picks just written to name, using the same
            // Time and the saved WindowLimitTime.
            if(windowLimit)
            {
                double window = m_parameterTree.double_get("WindowLimitTime", 100.0);
                Tools_Picking.killPicksOutsideTimeWindow(ensemble, name, (float) time, (float) window);
            }

            // The pick is always registered as required for plotting; a red filled-oval style of
            // size 9 is added only when the project is not valid.
            ensemble.pickPlotData().addRequiredPick(name);
            if(!projectOK)
                ensemble.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);

            // Marks this run as an auto-picker and records which column holds its picks.
            IasAutopicker = true;
            AutopickerColumnName = name;
        }
        catch(Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); }
    }

    //******************************** Output ***************************

    public int				outputCount() { return 1; }
    /**
     * Index 0 is the only output and is valid once work has stored an ensemble; other indexes give
     * false, "ERROR" or null in these three methods.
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
    public void reloadEditorWidgetFromParams() {}
}
