/*
 * Builds the delay-time screen of the refraction tool: a horizontal split with a model tree, model
 * buttons and a section plot on the left, and a model plot plus a list of calculation windows on
 * the right. The model name combo, the New button and the edit wizard each pick or rebuild a
 * DelayModelFile, and setModelFile pushes that file into the tree and both graph panels. Pointer
 * selections on the section plot drive advanceShot, which fills the calculation windows in turn.
 * Polygon broadcasts, model-change callbacks and tree clicks keep the plots, tree and windows in
 * step, and every handler catches exceptions and hands them to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeRecord;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.ASCII.AsciiImportPanel;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayCalculator;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelFile;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.GraphPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Layer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerGeometryPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelChangeListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelGeometryPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLeafNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNamePage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSummaryPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NewModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.InfoDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.PointEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.PointKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.WindowListPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

//=================================================================================================================
//
/**
 * Handles the model-based delay time processing.
 */
//
//=================================================================================================================
public class DelayTimePanel2
        extends JSplitPane
        implements
        com.BrasaLin.Windows.ApplicationFrames.FrameContent,
        ActionListener,
        Messenger.Listener,
        GenericObjectListener.Listener,
        ItemListener,
        ChangeListener,
        MouseListener,
        ModelChangeListener

{
    /**
     * The title, description and help text are entries of the strings table, which the class's
     * static initializer fills before any instance exists.
     */
    @Override
    public String getTitle()
    {
        return strings[34];
    } // getTitle

    @Override
    public String getDescription()
    {
        return strings[36];
    } // getDescription

    @Override
    public String getHelpText()
    {
        return strings[11];
    } // getHelpText

    /**
     * Returns false for every instance, so the frame hosting this content is always reported as
     * not closeable.
     */
    @Override
    public boolean isCloseable()
    {
        return false;
    } // isCloseable

    /**
     * The model being edited by the wizard; it is built lazily in editModel and cleared by
     * setModelFile so that a new file gets a new model.
     */
    DelayModel delayModel;

    /**
     * The wizard for the current model file, built on first edit and reused for later edits until
     * setModelFile sets it back to null.
     */
    WizardDialog wizard;

    protected PlotPanel upperPlot;

    protected PlotPanel lowerPlot;

    protected JTree modelTree;

    /**
     * The left-hand section plot; its view receives pointerState as an input handler, so
     * selections made on it feed advanceShot.
     */
    protected GraphPanel sectionPanel = new GraphPanel(true, false);

    /**
     * The right-hand model plot, given the same DelayModelFile as sectionPanel whenever the model
     * changes.
     */
    protected GraphPanel plotPanel = new GraphPanel(false, true);

    /**
     * Shared between the section view, which updates it, and this panel, which listens to it; its
     * x1, y1, x2 and y2 are the inputs advanceShot passes to the current calculator.
     */
    protected PointerState pointerState = new PointerState();

    /**
     * This three-window instance is replaced by a four-window one in createRightComponent, which
     * the constructor runs before anything reads listPanel.
     */
    protected WindowListPanel listPanel = new WindowListPanel(3);

    /**
     * The model file in use, null until loadSelectedModel or createNewModel supplies one; the
     * methods that calculate, edit or rename read it directly.
     */
    DelayModelFile modelFile;

    /**
     * Tree model of the current file, created in setModelFile and set on the tree again by
     * onModelChanged; the empty tree built in createTreePanel uses a separate local instance.
     */
    ModelTreeModel treeModel;

    protected JButton newButton;

    protected ComboStringListWrapper modelNameList = new ComboStringListWrapper();

    /**
     * True while the combo's contents or selection are being set from code, so
     * handleGenericObjectListener ignores the resulting selection events; it starts true and is
     * first cleared at the end of reloadModelNames.
     */
    protected boolean suppressEvents = true;

    JScrollPane treeScroll;

    JButton importButton;

    JButton editButton;

    JButton renameButton;

    JButton clearButton;

    protected JButton processButton;

    protected ButtonGroup methodGroup = new ButtonGroup();

    protected JRadioButton radioFirst = new JRadioButton(strings[12]);

    protected JRadioButton radioSecond = new JRadioButton(strings[14]);

    protected JRadioButton radioThird = new JRadioButton(strings[50]);

    protected JLabel messageLabel = new JLabel(" ");

    protected JTextField velocityField = new JTextField(strings[24]);

    protected JTextField radioFirstField = new JTextField(strings[4]);

    protected JTextField radioSecondField = new JTextField(strings[19]);

    protected JTextField radioThirdField = new JTextField(strings[26]);

    protected JTextField primaryField = new JTextField(strings[21]);

    protected JTextField secondaryField = new JTextField(strings[59]);

    protected JCheckBox firstCheck = new JCheckBox(strings[60]);

    protected JCheckBox firstGroupCheck = new JCheckBox(strings[28]);

    protected JTextField firstGroupField = new JTextField("");

    protected JCheckBox secondGroupCheck = new JCheckBox(strings[1]);

    protected JTextField secondGroupField = new JTextField(strings[22]);

    protected JRadioButton shotModeRadio = new JRadioButton(strings[15]);

    protected JRadioButton uniformRadio = new JRadioButton(strings[2]);

    protected ButtonGroup modeGroup = new ButtonGroup();

    protected JTextField radiusField = new JTextField(strings[13]);

    /**
     * Number of entries created in countCombo: with 4, the combo holds four choices, whose indices
     * 0 to 3 mean one to four windows.
     */
    protected int itemCount = 4;

    /**
     * Index of the window that the next pointer selection fills; advanceShot raises it after each
     * fill and wraps it to 0 past the last chosen window, and itemStateChanged resets it.
     */
    protected int currentIndex = 0;

    /**
     * The selected index plus one is the number of active windows, as used by the constructor,
     * itemStateChanged, advanceShot and updateSelection.
     */
    protected JComboBox<String> countCombo = new JComboBox<String>();

    protected JCheckBox autoCheck = new JCheckBox(strings[42]);

    //-----------------------------------------------------------------------------------------------------------------
    //
    /** 
     * Default constructor for the DelayTimePanel2 class. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    public DelayTimePanel2()
    {
        // The right side is built before the left so that listPanel already holds its four-window
        // instance, and the left before the model load because createTreePanel creates modelTree
        // and fills countCombo, which setModelFile and the window-count line below use.
        super(HORIZONTAL_SPLIT);

        try
        {
            //
            // Create the interface.
            //
            setRightComponent(createRightComponent());
            setLeftComponent(createLeftComponent());
                       
            //
            // Listen for polygon modifications.
            //
            Messenger.singleton().addListener(this);
            
            //
            // Load the model.
            //
            reloadModelNames();
            // Registers for Messenger broadcasts, fills the name combo, loads whichever name it
            // selects, then sizes the window list from the combo; with the default index 2 this
            // gives three windows.
            loadSelectedModel();
            
            //
            // Set the default window count.
            //
            listPanel.setWindowCount(countCombo.getSelectedIndex() + 1);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }// constructor
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /** Open the import window.  */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void openImport() throws Exception
    {
        try
        {
            // Asks the shared component manager to show the ASCII import panel, identified by its
            // class name, with two entries of the strings table as the remaining text arguments.
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
            String name = AsciiImportPanel.class.getName();
            manager.showComponent(name, strings[37], strings[9], false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // openImport
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Loads the selected model from disk. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void loadSelectedModel()
    {
        try
        {
            // A null or empty selection leaves the current model untouched; otherwise a
            // DelayModelFile is opened by that name and installed through setModelFile.
            String name = modelNameList.getSelectedString();

            if (name == null)
                return;

            if (name.length() < 1)
                return;

            DelayModelFile modelFile = new DelayModelFile(name);
            setModelFile(modelFile);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // loadSelectedModel
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Recalculates the delays in every window.
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void applyDelays()
    {
        // Reruns each window's calculator on the current model file using the values each
        // calculator already stores, not the pointer selection, then redraws that window's view;
        // uniformRadio selects the mode flag passed with the radius.
        RefractionProject[] projects = DelayTimeProjects.getProjects();

        try
        {
            int n = listPanel.calculators.size();
            // The radius is read once for all windows, so every calculator in this pass gets the
            // same value from radiusField.
            double radius = Tools_Widget.extractDouble(radiusField, 100.0, 1.0, 10000.0);

            for (int i = 0; i < n; ++i)
            {
                DelayCalculator calc = listPanel.calculators.get(i);

                calc.calculate(
                                modelFile,
                                calc.firstValue,
                                calc.secondValue,
                                calc.thirdValue,
                                calc.fourthValue,
                                uniformRadio.isSelected(),
                                radius);
                listPanel.panels.get(i).getView().redraw();

                // When DelayTimeProjects.getProjects() returns null, the method returns after the
                // first window has been recalculated.
                if (projects == null)
                {
                    return;
                }

            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // applyDelays
    
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Calculates the delays of the current window from the pointer selection and moves on to the next window. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void advanceShot()
    {
        // The loop only normalises currentIndex: a negative value is stepped up towards 0, and a
        // value past the last active window wraps to 0. Example: with "3" windows chosen (index 2)
        // and currentIndex at 3, it becomes 0, so the next selection refills the first window.
        RefractionProject[] projects = DelayTimeProjects.getProjects();

        try
        {

            while (true)
            {
                if (currentIndex < 0)
                {
                    ++currentIndex;

                    if (projects == null)
                        break;

                    continue;
                }

                if (currentIndex > countCombo.getSelectedIndex())
                {
                    currentIndex = 0;
                }

                break;
            }

            // The chosen window's calculator is fed the pointer's two corner points, the shared
            // mode flag and the radius; its view is redrawn and the section panel gets the active
            // calculators before the index moves on.
            DelayCalculator calc = listPanel.calculators.get(currentIndex);

            double radius = Tools_Widget.extractDouble(radiusField, 100.0, 1.0, 10000.0);
            calc.calculate(
                            modelFile,
                            pointerState.x1,
                            pointerState.y1,
                            pointerState.x2,
                            pointerState.y2,
                            uniformRadio.isSelected(),
                            radius);
            listPanel.panels.get(currentIndex).getView().redraw();

            updateSelection();
            ++currentIndex;

            // Repainting the section view afterwards shows the calculators handed over by
            // updateSelection.
            sectionPanel.view.getView().repaint();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // advanceShot
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Responds to changes of the model name list and of the pointer state. 
     * @param source The object that generated the event.
     * @param info Additional event information. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    public void handleGenericObjectListener(Object source, Object info) 
    {
        try
        {
            // Combo changes made by code are skipped while suppressEvents is true; a user
            // selection loads that model.
            if (source == modelNameList)
            {
                if (suppressEvents)
                    return;
                
                loadSelectedModel();
            }
            else if (source == pointerState)
            {
                // Pointer updates are acted on only once a drag has ended and was not cancelled,
                // so each finished selection fills exactly one window.
                if (pointerState.dragging)
                    return;
                
                if (pointerState.cancelled)
                    return;
                
                advanceShot();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // handleGenericObjectListener
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Loads the last model from disk. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    void loadLastModel()
    {
        try
        {
            // Shows an info dialog first, then loads the remembered model name from the shared
            // application data only if DelayModelFile.isValidFile accepts it.
            new InfoDialog(null, strings[29]);
            String lastModel = SharedApplicationData.singleton().lastDelayModel;

            if (DelayModelFile.isValidFile(lastModel))
            {
                DelayModelFile modelFile = new DelayModelFile(lastModel);
                setModelFile(modelFile);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Sets the current model file.
     * @param f Model file to be loaded. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void setModelFile(DelayModelFile f)
    {
        try
        {
            // Installing the file already in use is a no-op, which also avoids reloading its
            // tables and discarding the wizard for nothing.
            if (f == modelFile)
                return;

            // The outgoing file reloads its tables before being dropped.
            if (modelFile != null)
                modelFile.reloadTables();

            // Clearing the wizard and model forces editModel to build both afresh for the new
            // file.
            wizard = null;
            delayModel = null;
            modelFile = f;
            treeModel = new ModelTreeModel(modelFile);
            modelFile.setFlag(0, Boolean.valueOf(true));

            // Registering here makes onModelChanged run when this file reports changes; it comes
            // after treeModel is assigned, which onModelChanged relies on.
            modelFile.addListener(this);

            // The tree, section plot and model plot all switch to the same file so that they show
            // one model.
            modelTree.setModel(treeModel);
            sectionPanel.setModel(f);
            plotPanel.setModel(f);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // setModelFile

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates a new model. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void createNewModel()
    {
        try
        {
            // Only an accepted dialog creates a file, so cancelling leaves the current model and
            // combo unchanged.
            NewModelDialog dialog = new NewModelDialog();
            dialog.showDialog();

            if (dialog.isAccepted())
            {
                DelayModelFile modelFile = new DelayModelFile(dialog.getModelName());
                // The name list is refreshed so the new name is present; reloadModelNames clears
                // suppressEvents itself, so it is set again around the preferred selection to stop
                // that selection from loading a second copy of the file through loadSelectedModel.
                reloadModelNames();
                suppressEvents = true;
                modelNameList.setPreferredSelected(modelFile.getName());
                suppressEvents = false;
                setModelFile(modelFile);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // createNewModel

    /**
     * Change events are received but not acted on.
     */
    @Override
    public void stateChanged(ChangeEvent e)
    {
    }

    /**
     * Gathers the calculators of windows 0 through the combo's selected index, so "2" windows
     * gives indices 0 and 1, and hands that list to the section panel.
     */
    protected void updateSelection()
    {
        RefractionProject[] projects = DelayTimeProjects.getProjects();
        try
        {
            ArrayList<DelayCalculator> c = new ArrayList<DelayCalculator>();

            for (int i = 0; i <= countCombo.getSelectedIndex(); ++i)
            {
                DelayCalculator calc = listPanel.calculators.get(i);

                c.add(calc);

                // When getProjects() returns null, the method returns after the first calculator
                // and sectionPanel keeps its previous list.
                if (projects == null)
                    return;
            }

            sectionPanel.setCalculators(c);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // updateSelection

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            // Only the window-count combo is handled; the new count restarts filling at the first
            // window and resizes the list panel before the section panel's calculators are
            // refreshed.
            if (e.getSource() != countCombo)
                return;

            currentIndex = 0;
            listPanel.setWindowCount(countCombo.getSelectedIndex() + 1);
            updateSelection();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // itemStateChanged
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Gets the current database connection.  
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected com.BrasaLin.JDBC.DatabaseConnection getConnection()
    {
        try
        {
            // Returns the project's database connection, or null after logging if getting it
            // throws.
            return RefractionProject.getInstance().getDatabaseConnection();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // getConnection

    @Override
    public void handleMessenger(Messenger.Message msg, Object source, Object info)
    {
        try
        {
            // Only polygon changes matter here; both graph panels refresh, including when this
            // panel's own Clear button sent the broadcast.
            if (msg == Messenger.Message.ProjectPolygonModified)
            {
                sectionPanel.refresh();
                plotPanel.refresh();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // handleMessenger

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Responds to button clicks on the panel. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The New button returns at once; the other sources are tested one after another, and
            // each event matches at most one of them.
            if (newButton == e.getSource())
            {
                createNewModel();
                return;
            }
            
            if (e.getSource() == importButton)
            {
                openImport();
            }
           
            if (e.getSource() == editButton)
            {
                editModel();
            }
            
            if (e.getSource() == clearButton)
            {
                // Clearing empties the project's polygon list, refreshes the project and
                // broadcasts ProjectPolygonModified, which reaches handleMessenger here and
                // redraws both plots.
                RefractionProject.getInstance().getPolygons().clear();
                RefractionProject.getInstance().refreshProject();
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
            }
            
            // The auto checkbox switches the window list's auto mode to match its own state.
            if (e.getSource() == autoCheck)
            {
                listPanel.setAutoMode(autoCheck.isSelected());
            }
            
            if (e.getSource() == renameButton)
            {
                // The rename dialog works on the current model file, and the file is renamed only
                // when the dialog is accepted, from the old name to the new one it reports.
                RenameDialog dialog = new RenameDialog(modelFile);
                dialog.showDialog();
                
                if (dialog.isAccepted())
                {
                    String oldName = dialog.getOldName();
                    String newName = dialog.getNewName();
                    modelFile.rename(oldName, newName);
                }
            }
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // actionPerformed
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates the panel on the left side. 
     * @return Component in the left panel.
     */
    //
    ///-----------------------------------------------------------------------------------------------------------------
    protected JComponent createLeftComponent()
    {
        try
        {
            // Two tabs: the model tree with the section plot, and the window-count and mode
            // controls.
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(strings[57], createTreePanel());
            tabs.addTab(strings[47], createCountPanel());
            return tabs;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // createLeftComponent
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates the panel on the right side. 
     * @return Component in the right panel.
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected JComponent createRightComponent()
    {
        try
        {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(strings[17], plotPanel);
            // The plot view is initialised once it is in its tab.
            plotPanel.view.getView().init();
            
            // Replaces the field's three-window instance with a four-window list, matching the
            // four choices that createCountPanel puts in countCombo.
            listPanel = new WindowListPanel(4);
            tabs.addTab(strings[32], listPanel);
            return tabs;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // createRightComponent
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates the control panel. 
     * @return Component in the control panel.
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected JComponent createControlPanel()
    {
        try
        {
            LinearLayoutWidget widget = LinearLayoutWidget.vert(0, null);

            // The three method radios share one group, so exactly one is selected, starting with
            // radioFirst.
            methodGroup.add(radioFirst);
            methodGroup.add(radioSecond);
            methodGroup.add(radioThird);

            radioFirst.setSelected(true);
            radioFirst.addActionListener(this);
            radioSecond.addActionListener(this);
            radioThird.addActionListener(this);

            GridLayoutWidget grid = widget.createGridLayoutWidget(3, strings[38], 0);
            int row = 0;
            // Each radio is laid out beside a text field: radioFirst with radioThirdField,
            // radioSecond with radioFirstField, radioThird with radioSecondField.
            grid.addSimple(row++, radioFirst, radioThirdField);
            grid.addSimple(row++, radioSecond, radioFirstField);
            grid.addSimple(row++, radioThird, radioSecondField);

            // Each field's enabled state copies its paired radio when the panel is built, so with
            // radioFirst selected only radioThirdField starts enabled.
            radioThirdField.setEnabled(radioFirst.isSelected());
            radioFirstField.setEnabled(radioSecond.isSelected());
            radioSecondField.setEnabled(radioThird.isSelected());

            grid = widget.createGridLayoutWidget(0, strings[20], 0);
            row = 0;
            grid.addSimple(row++, new JLabel(strings[55]), primaryField);
            grid.addSimple(row++, new JLabel(strings[52]), secondaryField);

            // Two titled vertical groups follow, each with a centred label, a checkbox and a
            // labelled field; the first group's checkbox starts selected and the second's cleared.
            String border = strings[6];
            LinearLayoutWidget vert = widget.createVertical(0, strings[23], 0);
            vert.addComponent(new JLabel(border, JLabel.CENTER), 0);
            vert.addComponent(firstGroupCheck, 0);
            firstGroupCheck.setSelected(true);
            vert.addHorzPair(new JLabel(strings[18]), 0, firstGroupField, 10);

            border = strings[46];
            vert = widget.createVertical(0, strings[41], 0);
            vert.addComponent(new JLabel(border, JLabel.CENTER), 0);
            vert.addComponent(secondGroupCheck, 0);
            secondGroupCheck.setSelected(false);
            vert.addHorzPair(new JLabel(strings[31]), 0, secondGroupField, 10);

            // The velocity field, the checkbox, the process button wired to actionPerformed and
            // the message label are stacked last, with a stretch taking the remaining height.
            widget.addHorzPair(new JLabel(strings[48]), 0, velocityField, 10);
            widget.addComponent(firstCheck, 0);
            processButton = widget.createButton(strings[16], this, 0);

            widget.addComponent(messageLabel, 0);

            widget.addStretch(10);
            return widget;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // createControlPanel

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates the count panel on the left side. 
     * @return Component in the count panel.
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected JComponent createCountPanel()
    {
        RefractionProject[] projects = DelayTimeProjects.getProjects();
        try
        {
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());

            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // Adds entries "1" to itemCount, each followed by the same table suffix; the selection
            // is set to index 2 before the item listener is attached, so this default does not
            // call itemStateChanged.
            int i = 1;
            while (true)
            {
                if (i <= itemCount)
                {
                    String s = Integer.toString(i) + strings[62];
                    countCombo.addItem(s);
                    ++i;

                    // When getProjects() returns null, the loop ends after the first entry and the
                    // default selection and autoCheck setup below are skipped.
                    if (projects == null)
                        break;

                    continue;
                }

                countCombo.setSelectedIndex(2);
                countCombo.addItemListener(this);

                widget.addComponent(countCombo, 0);
                widget.addComponent(autoCheck, 0);
                // autoCheck starts selected, but its listener is attached afterwards, so
                // listPanel's auto mode is only changed by later clicks.
                autoCheck.setSelected(true);
                autoCheck.addActionListener(this);
                break;
            }
            
            GridLayoutWidget grid = widget.createGridLayoutWidget(3, strings[33], 0);
            int row = 0;
            grid.addSimple(row++, shotModeRadio, uniformRadio);
            grid.addSimple(row++, new JLabel(strings[61]), radiusField);

            // Shot mode and uniform mode share a group; uniform mode starts selected, and every
            // calculation reads it through uniformRadio.isSelected().
            modeGroup.add(shotModeRadio);
            modeGroup.add(uniformRadio);

            uniformRadio.setSelected(true);

            // The whole control column is set in a font two steps smaller and placed in the main
            // panel under a layout key from the table.
            Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);
            mainPanel.add(widget, strings[7]);
            return mainPanel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // createCountPanel
    
    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Creates the tree panel on the left side.
     * @return Component with the model tree and the section plot.
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected JComponent createTreePanel()
    {
        try
        {
            // Top half: the model name combo with the New button, a row of action buttons, two
            // blue labels and the model tree; bottom half: the section plot.
            JSplitPane p = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            LinearLayoutWidget modelWidget = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget horz = modelWidget.createHorizontal(0, strings[45], 0);
            horz.addComponent(modelNameList, 10);
            // This panel listens to the combo so user selections load a model through
            // handleGenericObjectListener.
            modelNameList.listener().addListener(this);
            newButton = horz.createButton(strings[51], this, 0);

            LinearLayoutWidget widget = LinearLayoutWidget.horz(0, null);
            importButton = widget.createButton(strings[0], this, 1);
            editButton = widget.createButton(strings[53], this, 1);
            renameButton = widget.createButton(strings[54], this, 1);
            clearButton = widget.createButton(strings[3], this, 0);
            modelWidget.addComponent(widget, 0);

            JLabel label = new JLabel(strings[58], JLabel.LEFT);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            modelWidget.addComponent(label, 0);

            label = new JLabel(strings[10], JLabel.LEFT);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            modelWidget.addComponent(label, 0);

            // The tree first shows a model built on an empty DelayModelFile; setModelFile later
            // swaps in the real file's tree model.
            DelayModelFile root = new DelayModelFile();
            ModelTreeModel treeModel = new ModelTreeModel(root);
            modelTree = new JTree();
            modelTree.setModel(treeModel);
            // Clicks on tree rows reach mouseClicked, where point values can be edited.
            modelTree.addMouseListener(this);

            treeScroll = new JScrollPane(modelTree);
            modelWidget.addComponent(treeScroll, 10);
            p.setTopComponent(modelWidget);
            
            p.setBottomComponent(sectionPanel);
            
            p.setOneTouchExpandable(true);
            p.setDividerLocation(0.5);

            // The section view is initialised, pointerState is attached as its input handler, and
            // this panel subscribes to pointerState, completing the path from a selection on the
            // plot to advanceShot.
            sectionPanel.view.getView().init();
            sectionPanel.view.getView().addHandler(pointerState);
            pointerState.addListener(this);
            
            return p;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    } // createTreePanel

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Loads the list of model names in a combo box. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void reloadModelNames()
    {
        try
        {
            // Replacing the combo's entries can change its selection; suppressEvents keeps that
            // from loading a model, and the caller decides whether to load one afterwards.
            suppressEvents = true;
            ArrayList<String> names = DelayModelFile.getModelNames();
            modelNameList.setStringArray(names);
            suppressEvents = false;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // reloadModelNames

    //-----------------------------------------------------------------------------------------------------------------
    //
    /**
     * Edits the selected model. 
     */
    //
    //-----------------------------------------------------------------------------------------------------------------
    protected void editModel()
    {
        RefractionProject[] projects = DelayTimeProjects.getProjects();
        try
        {
            // The labelled block lets a freshly built wizard skip the reset and show steps and go
            // straight to showWizard.
            prepare:
            {
                if (wizard == null)
                {
                    // A new DelayModel wraps the current file, and the same instance is shared by
                    // the four wizard pages: name, layer geometry, model geometry and summary.
                    delayModel = new DelayModel(modelFile);

                    ArrayList<WizardDialog.WizardPage> pageArray = new ArrayList<WizardDialog.WizardPage>();

                    ModelNamePage page1 = new ModelNamePage(delayModel);
                    LayerGeometryPage page2 = new LayerGeometryPage(delayModel);
                    ModelGeometryPage page3 = new ModelGeometryPage(delayModel);
                    ModelSummaryPage page4 = new ModelSummaryPage(delayModel);

                    pageArray.add(new WizardDialog.WizardPage(page1, strings[30], strings[5]));
                    pageArray.add(new WizardDialog.WizardPage(page2, strings[56], strings[27]));
                    pageArray.add(new WizardDialog.WizardPage(page3, strings[39], strings[40]));
                    pageArray.add(new WizardDialog.WizardPage(page4, strings[43], strings[25]));
                    // The wizard dialog gets the four pages, a title from the table and a 600 by
                    // 550 size.
                    wizard = new WizardDialog(pageArray, strings[49], 600, 550);

                    // A freshly created wizard is shown without resetting the model.
                    if (projects != null)
                        break prepare;
                }

                // A reused wizard is shown with its model reset and shown again first, so it
                // starts from the file's state rather than from the last edit.
                delayModel.reset();
                delayModel.show();
            }

            wizard.showWizard();

            // A cancelled wizard changes nothing; an accepted one recalculates the model, points
            // both plots at the file and renames the file with the model's own name as both old
            // and new name.
            if (!wizard.accepted)
                return;

            delayModel.calculate();

            plotPanel.setModel(modelFile);
            sectionPanel.setModel(modelFile);
            modelFile.rename(delayModel.modelName, delayModel.modelName);

            // The delay-time history gets a timestamped line with the model name, then its layer,
            // trace and base, plus one extra line for ZeroMean or TieToAnother mode, and is saved
            // only after all entries are added.
            RefractionProject.getInstance().getDelayTimeDatabase().getHistory()
                             .addWithTime(strings[8] + delayModel.modelName);
            RefractionProject.getInstance().getDelayTimeDatabase().getHistory().add(delayModel.getLayer());
            RefractionProject.getInstance().getDelayTimeDatabase().getHistory().add(delayModel.getTrace());
            RefractionProject.getInstance().getDelayTimeDatabase().getHistory().add(delayModel.getBase());

            if (delayModel.mode == DelayTimeSettings.DelayMode.ZeroMean)
            {
                RefractionProject.getInstance().getDelayTimeDatabase().getHistory().add(strings[35]);
            }

            if (delayModel.mode == DelayTimeSettings.DelayMode.TieToAnother)
            {
                RefractionProject.getInstance().getDelayTimeDatabase().getHistory().add(strings[44] + delayModel.tieTarget);
            }

            RefractionProject.getInstance().getDelayTimeDatabase().getHistory().save();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // editModel

    @Override
    public void mouseClicked(MouseEvent e)
    {
        try
        {
            Point p = e.getLocationOnScreen();
            p = e.getPoint();

            ModelNode node = null;

            // The click maps to the nearest tree row, and a leaf is resolved to its parent node so
            // that both row kinds edit the same point.
            TreePath path = modelTree.getClosestPathForLocation(p.x, p.y);
            Object obj = path.getLastPathComponent();

            if (obj == null)
                return;

            if (obj instanceof ModelNode)
                node = (ModelNode)obj;

            if (obj instanceof ModelLeafNode)
            {
                ModelLeafNode leaf = (ModelLeafNode)obj;
                node = leaf.getNode();
            }

            if (node == null)
                return;
            // Only elevation and velocity points open the edit dialog; clicks on rows of any other
            // kind do nothing.
            if (node.getPointKind() != PointKind.Elevation && node.getPointKind() != PointKind.Velocity)
                return;

            PointEditDialog dialog = new PointEditDialog(node, modelFile);
            dialog.showDialog();

            if (dialog.isAccepted())
            {
                // An accepted value is written into the file for the node's layer and the dialog's
                // record, both plots repaint, the windows are recalculated from their stored
                // values, and finally the file is updated under its own name with the flag true.
                double d = dialog.getValue();
                Layer layer = node.getLayer();
                DelayTimeRecord r = dialog.getRecord();
                modelFile.update(r, layer, node, d);

                plotPanel.view.repaint();
                sectionPanel.view.repaint();
                
                applyDelays();
                modelFile.update(modelFile.getName(), true);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only full clicks are used on the tree; press, release, enter and exit events are ignored.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Called by the current model file after changes: setting the same tree model again makes the
     * tree rebuild its rows from the updated file, and the rows present at that moment are then
     * expanded.
     */
    @Override
    public void onModelChanged(Object source, String modelName)
    {
        RefractionProject[] projects = DelayTimeProjects.getProjects();
        try
        {
            modelTree.setModel(treeModel);
            int n = modelTree.getRowCount();

            for (int i = 0; i < n; ++i)
            {
                modelTree.expandRow(i);

                // When getProjects() returns null, only the first row is expanded.
                if (projects == null)
                    break;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    } // onModelChanged

    /**
     * Filled once by the static initializer below, which Java runs before any instance field
     * initializer reads the table, so labels such as those of the radio buttons are ready when the
     * fields are created.
     */
    private final static String[] strings;

    // Decodes the string table.
    static
    {
        // The table holds 63 entries, indices 0 to 62, stored in the order the chunks are read.
        String[] table = new String[63];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Chunks sit back to back in the source text, each preceded by a character giving its
        // length, except the first, whose length of 12 is set here. Example: a first chunk at 0 to
        // 11 has its successor's length in character 12, so that chunk starts at 13.
        char chunkLength = '\f';
        int position = -1;
        outer:
        while (true)
        {
            // Each pass of the outer loop skips the length character, takes the next chunk and
            // decodes it in the inner loops; mode -1 marks the first source, whose chunks are
            // decoded with key 121.
            int key = 121;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int i = 0;
                while (true)
                {
                    if (charCount <= i)
                    {
                        String decoded = new String(chars).intern();
                        switch (mode)
                        {
                            // In mode 0, a chunk that reaches the end of the source publishes the
                            // table and ends the initializer; otherwise the next length is read
                            // and execution falls through to load the next chunk with key 8.
                            case 0:
                                table[count++] = decoded;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = table;
                                break outer;
                            // With the first source used up, the source text is replaced, the
                            // chunk length becomes 20 and the position is reset to -1, after which
                            // the lines below switch to key 8 and mode 0.
                            default:
                                table[count++] = decoded;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0014';
                                position = -1;
                                break;
                        }
                        // Shared by both modes: moves past the length character, cuts the next
                        // chunk and returns to the middle loop, which turns it into characters and
                        // decodes it.
                        key = 8;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles through seven constants by character index, so character 9
                    // uses 9 % 7 = 2, mask 27; with key 121 that character is XORed with 121 ^ 27
                    // = 98.
                    switch (i % 7)
                    {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 82;
                            break;
                        case 2:
                            mask = 27;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 53;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 43;
                            break;
                    }
                    // XOR with the same key ^ mask value is self-inverse, so decoding a character
                    // means applying the value its index selects once.
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    i++;
                }
            }
        }
    }
}
