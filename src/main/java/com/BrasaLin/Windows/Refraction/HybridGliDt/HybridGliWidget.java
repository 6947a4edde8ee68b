/*
 * Builds a split pane that lets the user pick, create and recompute hybrid GLI models and plot
 * their grids on a basemap, with optional shot and receiver positions. The left side holds tabs
 * for the model and display controls and for a HybridStaticsWidget, and the right side is a
 * Java2D_SimpleComposite plot. Model names come from the subdirectories of the project's hybrid
 * projects path. Grid names and grids come from the HybridGliData held by the
 * RefractionStaticsProject singleton. Choosing a model refreshes the grid list, and choosing a
 * grid redraws the plot. Clicks arrive in actionPerformed and combo changes arrive in
 * handleGenericObjectListener.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.HybridGliDt.Action_HybridGliDt_CreateModel;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

//====================================================================================================
// HybridGliWidget::
//====================================================================================================
public class HybridGliWidget extends JSplitPane implements ActionListener,
                                                           GenericObjectListener.Listener
{
    /**
     * Lists the model directory names, and a selection here sets the shared model's name.
     */
    protected ComboStringListWrapper m_nameCombo;
    protected JButton m_btnNewModel;
    protected JButton m_btnComputeModel;
    protected JButton m_btnReloadList;

    /**
     * Created in createRight; every plotting method draws into it.
     */
    protected Java2D_SimpleComposite m_plotWidget;
    protected ComboStringListWrapper m_gridCombo;
    protected JButton m_btnReloadGridList;
    protected JCheckBox m_chkShowSrc = new JCheckBox("Show sources");
    protected JCheckBox m_chkShowRec = new JCheckBox("Show receivers");

    protected JButton m_btnReloadPlot;

    protected HybridStaticsWidget m_staticsWidget = new HybridStaticsWidget();

    /**
     * Created on first use in newModel and reused on later calls.
     */
    protected MultiTextDialog m_dlg;

//====================================================================================================
//====================================================================================================
public HybridGliWidget()
{
    super(JSplitPane.HORIZONTAL_SPLIT);

    try {
        // The left side is built first because it creates m_nameCombo and m_gridCombo, which the
        // reload calls below fill.
        setLeftComponent (createLeft());
        setRightComponent (createRight());

        reloadModelList();      // Creates the list of model names (in the left panel)

        RefractionStaticsProject project = RefractionStaticsProject.singleton();
        // Selection is tried only after the list is filled, so the shared model's current name can
        // be matched against the loaded entries.
        m_nameCombo.setPreferredSelected(project.hybridGliData().name());

        // Grid names depend on the current model, so they are loaded after the model name has been
        // selected.
        reloadGridList();   // Fills the combo with the grids available in the model
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected JComponent createLeft()
{
    try {
        JTabbedPane tabs = new JTabbedPane();

        tabs.addTab("Model", createModelLeft());
        tabs.addTab("Statics", m_staticsWidget);

        return tabs;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }

    return null;
}

//====================================================================================================
//====================================================================================================
protected JComponent createModelLeft()
{
    try {
        LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

        LinearLayoutWidget sub = main.createVertical(0, "Hybrid model selection", 0);
        {
            m_nameCombo = new ComboStringListWrapper();
            sub.addComponent(m_nameCombo, 0);
            m_nameCombo.listener().addListener(this);

            m_btnComputeModel = sub.createButton("Recompute current model", this, 0);
            m_btnReloadList = sub.createButton("Reload list of models", this, 0);

            m_btnNewModel = sub.createButton("Create a new model", this, 0);
        }

        sub = main.createVertical(0, "Display options", 0);
        {
            m_gridCombo = new ComboStringListWrapper();

            sub.addHorzPair(new JLabel("Select grid"), 0, m_gridCombo, 10);
            m_gridCombo.listener().addListener(this);

            m_btnReloadGridList = sub.createButton("Reload list of model grids", this, 0);

            sub.addHorzPair(m_chkShowSrc, 10, m_chkShowRec, 10);
            m_chkShowSrc.addActionListener(this);
            m_chkShowRec.addActionListener(this);

            m_btnReloadPlot = sub.createButton("Reload plot", this, 0);

            // Both boxes start ticked, so the first plot shows shots and receivers. setSelected
            // fires no action event, so no plot is drawn at this point.
            m_chkShowSrc.setSelected(true);
            m_chkShowRec.setSelected(true);
        }

        main.addStretch(10);
        Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
        return main;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }

    return null;
}

//====================================================================================================
//====================================================================================================
protected JComponent createRight()
{
    try {
        m_plotWidget = new Java2D_SimpleComposite(true);
        return m_plotWidget;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }

    return null;
}

//====================================================================================================
//====================================================================================================
public void handleGenericObjectListener(Object sender, Object data)
{
    try {
        String msg = null;
        // The instanceof test alone already excludes null; a payload that is not a String leaves
        // msg null.
        if (data != null && data instanceof String)
            msg = (String)data;

        HybridGliData model =RefractionStaticsProject.singleton().hybridGliData();

        if (sender == m_nameCombo)
        {
            // Changing the model name changes which grids exist, so the grid list is rebuilt right
            // after.
            model.setModelName(m_nameCombo.getSelectedString(), -9999.0);
            reloadGridList();
            return;
        }

        if (sender == m_gridCombo)
        {
            // Redraws the plot with the newly selected grid.
            reloadPlot();
            return;
        }

        // These are notifications from the shared model itself. Only a "GridAdded" message,
        // matched ignoring case, is acted on: it refreshes the grid list so the new grid becomes
        // selectable.
        if (sender == model)
        {
            if (msg != null && msg.equalsIgnoreCase("GridAdded"))
            {
                reloadGridList();
                return;
            }
        }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
@Override
public void actionPerformed(ActionEvent e)
{
    try {
        IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

        // Any display toggle or "Reload plot" rebuilds the whole plot rather than adding or
        // removing single layers.
        if (e.getSource() == m_chkShowSrc || e.getSource() == m_chkShowRec || e.getSource() == m_btnReloadPlot)
            reloadPlot();
        else
        if (e.getSource() == m_btnReloadGridList)
            reloadGridList();
        else
        if (e.getSource() == m_btnReloadList)
        {
            // The model list is reloaded first, then the grid list, since the grids shown belong
            // to the current model.
            reloadModelList();
            reloadGridList();
        }
        else
        if (e.getSource() == m_btnComputeModel) recompute();
        else
        if (e.getSource() == m_btnNewModel) newModel();

    } catch (Exception ex)   { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void loadSrcRec()
{
    // Each checkbox adds its geometry layer on its own, loaded through loadGeomPO in light gray.
    // With both boxes off, only the grid is plotted.
    try {
        if (m_chkShowSrc.isSelected())
            m_plotWidget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot", 3, Color.LIGHT_GRAY), -9999);
        if (m_chkShowRec.isSelected())
            m_plotWidget.mainWidget().addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver", 3, Color.LIGHT_GRAY), -9999);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void testGrid() {
    try {
        // Follows the same drawing sequence as reloadPlot, but the grid is an "Elevation" grid
        // from getInterpolatedGrid instead of one from the hybrid model. The title still comes
        // from the grid combo's selection.
        m_plotWidget.mainWidget().clearPaintableList();

        Grid3D grid = Tools_RefractionStaticsProject.getInterpolatedGrid(50.0, 50.0, "Elevation", true);
        if (grid != null)
            m_plotWidget.mainWidget().addPaintable(grid, 0);

        loadSrcRec();

        m_plotWidget.setColorTitle( m_gridCombo.getSelectedString());
        m_plotWidget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
        m_plotWidget.mainWidget().mooz();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void reloadPlot()
{
    try {
        // Clearing first keeps repeated reloads from stacking duplicate layers.
        m_plotWidget.mainWidget().clearPaintableList();

        //------ Add grid
        HybridGliData model = RefractionStaticsProject.singleton().hybridGliData();
        // When getGrid returns null, the plot shows only the shot and receiver layers.
        Grid3D grid = model.getGrid( m_gridCombo.getSelectedString());
        if (grid != null)
            m_plotWidget.mainWidget().addPaintable(grid, 0);

        //------ Add src/rec
        loadSrcRec();

        //------ Final plotting steps
        m_plotWidget.setColorTitle( m_gridCombo.getSelectedString());
        // The basemap technique is set on every reload, before mooz is called on the view.
        m_plotWidget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
        m_plotWidget.mainWidget().mooz();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void reloadGridList() {
    try {
        HybridGliData model = RefractionStaticsProject.singleton().hybridGliData();

        // Replaces the combo's contents with the current model's grid names.
        m_gridCombo.setStringArray(model.getListOfGridNames());
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void reloadModelList() {
    try {
        String path = RefractionStaticsProject.singleton().hybridProjectsPath();
        // Each subdirectory under the hybrid projects path counts as one model name.
        ArrayList<String> names = Tools_FileSystem.subdirectories(path, false);

        m_nameCombo.setStringArray(names);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void recompute()
{
    try {
        Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel();
        // The flags UseDelayTimeAnis and ComputeAnis are both put as false, and newModel submits
        // the action with the same pair. No model name is passed; this method only builds the
        // action and submits it through the project singleton.
        action.Hasher.bool_put("UseDelayTimeAnis", false);
        action.Hasher.bool_put("ComputeAnis", false);

        RefractionStaticsProject.singleton().executeSingleAction(action);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
protected void newModel()
{
    try {
        // The dialog is created once and reused on later calls.
        if (m_dlg == null)
            m_dlg = new MultiTextDialog(null, "Hybrid model parameters", "Model name", "Weathering velocity");

        m_dlg.showDialog();
        String name = m_dlg.getText(0);
        // Both values are read only after showDialog returns.
        double v0   = m_dlg.getDouble(1, 3000.0, 500.0, 20000.0);

        // A null or empty name stops here. After Tools_Strings.removeSpace the result must still
        // have at least two characters, so an input of "a" is rejected.
        if (name == null) return;
        if (name.length() < 1) return;
        name = Tools_Strings.removeSpace(name);
        if (name.length() < 2) return;

        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        String fullPath = p.hybridProjectsPath() + "/" + name;
        // This is the same location that reloadModelList scans. A model whose directory already
        // exists is refused with an error message and is left untouched.
        if (Tools_FileSystem.exists_path(fullPath))
        {
            JOptionPane.showMessageDialog(null, "Hybrid model already exists", "Hybrid model already exists", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The name and v0 are stored on the shared model before the action is created and
        // submitted.
        RefractionStaticsProject.singleton().hybridGliData().setModelName(name, v0);

        Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel();
        action.Hasher.bool_put("UseDelayTimeAnis", false);
        action.Hasher.bool_put("ComputeAnis", false);

        // The model list is not reloaded here, so the new name appears in the name combo only
        // after "Reload list of models".
        RefractionStaticsProject.singleton().executeSingleAction(action);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

}
