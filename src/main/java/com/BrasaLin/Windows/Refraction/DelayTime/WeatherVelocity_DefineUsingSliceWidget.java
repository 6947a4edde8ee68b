/*
 * Lets the user place profile locations on a basemap, set a weathering velocity (V0) for the
 * selected location with a slider, and see the effect at once. The left pane holds the slider, the
 * map coloring options, the export button and the basemap. The right pane stacks table plots of
 * elevations computed from delay times above an ensemble of nearby traces, which are marked with
 * linear-moveout picks at V0. Map drags and key presses, slider moves, and combo or button events
 * all feed three routines: prepTable recomputes thicknesses and elevations into the profiler's
 * current table and refreshes the plots, loadEnsemble gathers traces around the current location,
 * and reloadMap rebuilds the map layers. The WeatherVelocityProfiler taken from the project
 * singleton holds the locations, the current location and its table, and every step shares it.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMath;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.DelayTime.WeatherVelocityProfiler;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_StrangeEnsembles;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.TablePlot.Java2D_TablePlotWidget_Stacked;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class WeatherVelocity_DefineUsingSliceWidget extends JSplitPane
    implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener,
    ItemListener, Java2D_VertStackedEnsembleDisplayWidget.Listener, ISaveableFrame
{
    //-------------------------------------------------------------------------------
    // The left pane shows the basemap

    protected Java2D_SimpleComposite m_widgetBasemap;

    //-------------------------------------------------------------------------------
    // The right pane shows a stacked table plot widget on the top, and on the bottom
    // an ensemble with linear-moveout picks for the current weathering velocity.

    protected Java2D_TablePlotWidget_Stacked m_stackWidget = new Java2D_TablePlotWidget_Stacked();
    /**
     * Stacked-plot row that shows surface and computed elevations; it stays -999 until the
     * constructor assigns row 0.
     */
    protected int m_elevationRow = -999;

    //-------------------------------------------------------------------------------
    // The model is a set of locations with V0 values

    protected WeatherVelocityProfiler m_weatherVelocityProfiler;

    //-------------------------------------------------------------------------------
    // TAB_NAME() is the identifier, the fully qualified java name of the class.
    // TAB_LABEL() is the short human-friendly label for the tab.
    // TAB_DESCRIPTION() is for the command tree right-click help description.
    // TAB_UNIQUE() is true for frame windows with unique content.
    
    @Override
    public String TAB_NAME() { return "com.BrasaLin.Windows.Refraction.DelayTime.WeatherVelocity_DefineUsingSliceWidget"; }
    @Override
    public String TAB_LABEL() { return "V0"; }
    @Override
    public String TAB_DESCRIPTION() { return "Define weathering velocity"; }
    @Override
    public boolean TAB_UNIQUE() { return true; }
    
    //------------------------------------------------------------------

    public WeatherVelocity_DefineUsingSliceWidget()
    {
        // The horizontal split puts the controls and basemap on the left and the plots and
        // ensemble on the right.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            // Set before createLeft and createRight run, because both build the gravity slider and
            // combo only when this flag is true; with it false no gravity row, slider or combo is
            // created.
            m_gravityOkay = false;
            // Fetched before the panes are built, because reloadMap and prepTable below read the
            // profiler's locations and current table.
            m_weatherVelocityProfiler = RefractionStaticsProject.singleton().getWeatherVelocityProfiler();
            // createLeft creates the basemap that reloadMap and the event-consumer wiring below
            // need; createRight creates the ensemble widget and time-axis locker that the
            // listeners and loadEnsemble rely on.
            setLeftComponent(createLeft());
            setRightComponent(createRight());

            // Stacked-plot rows are handed out in order: elevation at row 0, then gravity if
            // enabled, then the remaining plots; with gravity off, row 1 shows branch-1 delay
            // time, row 2 the thickness of layer 0, and row ends at 3.
            int row = 0;
            m_stackWidget.setBackgroundColor(row, new Color(255,255,240));
            m_stackWidget.setColumnsUserSelectable(row, false);
            m_elevationRow = row++;
            if (m_gravityOkay)
            {
                m_stackWidget.setBackgroundColor(row, new Color(255,255,240));
                m_stackWidget.setColumnsUserSelectable(row, false);
                m_stackWidget.clearColumnNames(row);
                m_stackWidget.addColumnName(row, "GravityResidual");
                m_gravityRow = row++;
            }
            // Each call uses the current row and then advances it, so the delay-time and thickness
            // plots always follow the elevation and optional gravity rows.
            m_stackWidget.addColumnName(row++, Pecos.getColNameDT(1));
            m_stackWidget.addColumnName(row++, WeatherVelocityProfiler.getComputedThickness(0));

            // A provisional count; prepTable at the end replaces it with the count chosen in the
            // plot-count combo, which is 4 by default.
            m_stackWidget.setNumVisible(row);

            // The column lists are loaded before reloadMap, which reads the selected column when
            // the database-value radio is chosen.
            reloadCombo();
            reloadMap();

            // Key presses and line drags on the map are both reported to
            // handleGenericObjectListener on this object.
            m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
            m_mapKeyUEC.addListener(this);
            m_lineUEC = new Java2D_UserEventConsumer_Line();
            m_lineUEC.SymmetricLine = true;
            m_lineUEC.addListener(this);
            m_widgetBasemap.mainWidget().addEventConsumer(m_lineUEC);
            m_widgetBasemap.mainWidget().addEventConsumer(m_mapKeyUEC);
            m_widgetBasemap.mainWidget().addZoomer();

            // Runs last because it needs the stacked rows, the ensemble widget and the profiler's
            // current table in place; it also fills the computed columns for the first display.
            prepTable();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    // V0 slider and ensemble display controls

    protected SliderWidget m_slider;
    /**
     * Items run from "1 plots visible" to "10 plots visible", so the selected index plus one is
     * the number of stacked plots shown.
     */
    protected JComboBox<String> m_plotCountCombo = new JComboBox<>();
    protected JCheckBox m_useEnsembleCheck = new JCheckBox("Use ensemble");
    /**
     * Starting text for the trace count and search radius; loadEnsemble reads both fields again on
     * every reload.
     */
    protected JTextField m_traceCountText = new JTextField("20");
    protected JTextField m_searchRadiusText = new JTextField("500");
    /**
     * Created inside the ensemble-pane builder; createRight subscribes to it afterwards, so it
     * must exist before that wiring runs.
     */
    protected Java2D_AxisLocker m_axisLockerTime;
    protected Java2D_VertStackedEnsembleDisplayWidget m_ensembleWidget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    /**
     * One ensemble object is reused: loadEnsemble clears and refills it, and the map overlay is
     * pointed at it once the ensemble has painted.
     */
    protected Ensemble m_ensemble = new Ensemble();
    protected Java2D_Paintable_EnsembleOverlay m_overlay = new Java2D_Paintable_EnsembleOverlay();

    // Include gravity field front and center?

    protected SliderWidget m_sliderGravityFudge; // scales the computed gravity
    /**
     * Gates every gravity feature; the constructor forces it false before any pane is built.
     */
    protected boolean m_gravityOkay = false;
    /**
     * Stacked-plot row for the gravity curves, left at -999 unless gravity is enabled.
     */
    protected int m_gravityRow = -999;
    protected ComboStringListWrapper m_gravityCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_gravityVel0Combo = new ComboStringListWrapper();
    protected JCheckBox m_computeGravityCheck = new JCheckBox("Compute gravity with this field");

    /**
     * Column picked in the gravity combo; computeGravity uses its average to anchor the computed
     * curves.
     */
    protected String m_measuredGravityColumn;
    protected boolean m_measuredGravityOkay = false;

    //------------------------------------------------------------------

    protected String m_computedGravityColumn = "COMPUTED_GRAVITY";
    protected boolean m_computedGravityOkay = false;

    //------------------------------------------------------------------

    protected String m_diffGravityColumn = "GRAVITY_DIFFERENCE";

    //------------------------------------------------------------------

    protected JRadioButton m_blackRadio = new JRadioButton("No colors");
    /**
     * The radios choose how reloadMap colors shot and receiver points; m_plotGroup keeps exactly
     * one selected, starting with "No colors".
     */
    protected JRadioButton m_v0Radio = new JRadioButton("Interpolated weathering velocity");
    protected JRadioButton m_tableRadio = new JRadioButton("Use database value");
    protected ButtonGroup m_plotGroup = new ButtonGroup();

    /**
     * Database column used for coloring; it is enabled only while the database-value radio is
     * selected.
     */
    protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper();
    protected JButton m_reloadComboButton;
    protected JButton m_reloadPlotButton;

    /**
     * Replaced in createLeft by a button that has this object as its action listener.
     */
    protected JButton m_exportButton = new JButton("Export velocity field");

    protected Java2D_UserEventConsumer_Line m_lineUEC;
    protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;

    /**
     * Column indices per refraction branch, filled by computeElevations for branches 1 to 9.
     * Velocity, delay-time and elevation arrays are indexed by branch number and thickness arrays
     * by branch minus one, so thickness index 0 is the weathering layer; 20 slots cover both.
     */
    protected int[] m_indexVelocity = new int[20];
    protected int[] m_indexDelayTime = new int[20];
    protected int[] m_indexThickness = new int[20];
    protected int[] m_indexElevation = new int[20];
    protected int[] m_indexInterpThickness = new int[20];
    protected int[] m_indexInterpElevation = new int[20];
    /**
     * Shared calculator: computeElevations loads it row by row, and computeGravity and prepTable
     * read its MaxBranch.
     */
    protected DelayTimeMath m_math = new DelayTimeMath();



    /**
     * Builds the left pane as a vertical stack: sliders, plot options, the export button, a usage
     * hint and the basemap.
     */
    protected JComponent createLeft()
    {
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // The slider range depends on project units: 1200 to 10000 when units are feet, 360 to
            // 3000 otherwise.
            double minVel = 1200.0;
            double maxVel = 10000.0;
            if (!RefractionStaticsProject.singleton().units_feet())
            {
                minVel = 360.0;
                maxVel = 3000.0;
            }
            // Passing this registers the window for slider changes, which arrive in
            // handleParameterWidgetChanged.
            m_slider = new SliderWidget(this, null, "Weathering velocity", 3, 2000.0, minVel, maxVel);

            w.addComponent(m_slider, 0);
            if (m_gravityOkay)
            {
                // The factor runs from -2 to 2 and multiplies every layer's gravity contribution
                // in computeGravity.
                m_sliderGravityFudge = new SliderWidget(this, null,
                    "Regional gravity correction factor", 0, 0.5, -2.0, 2.0);
                w.addComponent(m_sliderGravityFudge, 0);
            }

            LinearLayoutWidget sub = w.createVertical(0, "Plot options", 0);
            sub.addComponent(m_blackRadio, 0);
            sub.addComponent(m_v0Radio, 0);
            sub.addComponent(m_tableRadio, 0);

            sub.addComponent(m_columnCombo, 0);
            m_reloadComboButton = sub.createButton("Reload database column list", this, 0);
            m_reloadPlotButton = sub.createButton("Reload the plot", this, 0);

            // "Elevation" is preselected, and the combo stays disabled until the database-value
            // radio is chosen.
            m_columnCombo.setPreferredSelected("Elevation");
            m_columnCombo.setEnabled(false);
            m_columnCombo.listener().addListener(this);

            // Grouping makes the radios exclusive; each radio click reaches actionPerformed, which
            // enables or disables the column combo and calls reloadMap.
            m_plotGroup.add(m_blackRadio);
            m_plotGroup.add(m_v0Radio);
            m_plotGroup.add(m_tableRadio);
            m_blackRadio.setSelected(true);
            m_blackRadio.addActionListener(this);
            m_v0Radio.addActionListener(this);
            m_tableRadio.addActionListener(this);

            m_exportButton = w.createButton("Export velocity field ", this, 0);

            String s = "<HTML>Left-click and drag to select profile. " +
                "Press \"s\" to select existing location, " +
                "\"r\" to delete</HTML>";
            w.addComponent(new JLabel(s), 0);
            // Applied before the basemap is added, so only the controls above it get the smaller
            // font.
            Tools_FontChanger.changeSizeOfFont(w, -2, null, true);

            // The basemap is drawn without axes; reloadMap fills its main widget with layers and
            // the constructor attaches the line and key consumers.
            m_widgetBasemap = new Java2D_SimpleComposite(true);
            m_widgetBasemap.setAxesVisible(false, false);
            w.addComponent(m_widgetBasemap, 10);

            return w;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }

    //------------------------------------------------------------------

    protected JComponent createRight()
    {
        // m_ensembleWidget and m_axisLockerTime are created inside the ensemble-pane builders, so
        // the listener wiring below must follow the splitter build.
        try
        {
            // The split is vertical, so the else branch runs: table plots on top, ensemble below.
            int split = JSplitPane.VERTICAL_SPLIT;
            JSplitPane splitter = new JSplitPane(split);
            if (split == JSplitPane.HORIZONTAL_SPLIT)
            {
                splitter.setLeftComponent(createRightPlot());
                splitter.setRightComponent(createRightEnsembleForHorzSplit());
                splitter.setDividerLocation(200);
            }
            else
            {
                splitter.setTopComponent(createRightPlot());
                splitter.setBottomComponent(createRightEnsembleForVertSplit());
                splitter.setDividerLocation(200);
            }

            // The trace display options are attached to the ensemble widget and report their
            // changes to this object.
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            m_wiggleOptionsWidget.listener().addListener(this);
            m_ensembleWidget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            m_ensembleWidget.addListener(this);
            m_ensembleWidget.addZoomer();

            // The map overlay draws a line for the ensemble it is given in
            // handleEnsembleWidgetPaintEvent.
            m_overlay.DrawLine = true;
            m_axisLockerTime.listener().addListener(this);

            // The check box and both text fields all lead to loadEnsemble through actionPerformed;
            // a Swing text field fires its action event when Enter is pressed.
            m_useEnsembleCheck.addActionListener(this);
            m_traceCountText.addActionListener(this);
            m_searchRadiusText.addActionListener(this);

            return splitter;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }

    //------------------------------------------------------------------

    protected JComponent createRightEnsembleForVertSplit()
    {
        // Lays out the ensemble controls in a column to the left of the ensemble display.
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            LinearLayoutWidget left = w.createVertical(0, null, 0);

            left.addComponent(m_useEnsembleCheck, 0);
            left.addComponent(new JLabel("Number of traces:"), 0);
            left.addComponent(m_traceCountText, 0);
            left.addComponent(new JLabel("Search radius (ft/m)"), 0);
            left.addComponent(m_searchRadiusText, 0);

            // Lock events from this widget reach handleGenericObjectListener, which locks the
            // ensemble time axis to the chosen range.
            m_axisLockerTime = new Java2D_AxisLocker("Lock time axis", "Time range");
            left.addComponent(m_axisLockerTime, 0);
            left.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(left, -2, null, true);

            // loadEnsemble and the paint-event handler use index 0 of this widget.
            m_ensembleWidget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            w.addComponent(m_ensembleWidget, 10);

            return w;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }

    //------------------------------------------------------------------

    protected JComponent createRightEnsembleForHorzSplit()
    {
        // Same controls as the vertical-split builder, but placed in a row above the ensemble;
        // each builder creates new objects for m_axisLockerTime and m_ensembleWidget.
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget top = w.createHorizontal(3, null, 0);
            LinearLayoutWidget sub = top.createVertical(2, "", 0);

            sub.addComponent(m_useEnsembleCheck, 0);
            sub.addComponent(new JLabel("Number of traces:"), 0);
            sub.addComponent(m_traceCountText, 0);
            sub.addComponent(new JLabel("Search radius (ft/m)"), 0);
            sub.addComponent(m_searchRadiusText, 0);

            sub.addStretch(10);


            m_axisLockerTime = new Java2D_AxisLocker("Lock time axis", "Time range");
            top.addComponent(m_axisLockerTime, 0);

            top.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(top, -2, null, true);

            m_ensembleWidget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            w.addComponent(m_ensembleWidget, 10);

            return w;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }

    //------------------------------------------------------------------

    protected JComponent createRightPlot()
    {
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget top = w.createHorizontal(3, null, 0);

            // The loop adds counts 1 to 10 and breaks once n passes 10.
            for (int n=1; ; n++)
            {
                if (n > 10)
                    break;
                String s = String.format("%d plots visible", n);
                m_plotCountCombo.addItem(s);
            }
            // Index 3 selects "4 plots visible"; it is set before the item listener is attached,
            // so building the combo does not call prepTable.
            m_plotCountCombo.setSelectedIndex(3);
            top.addComponent(m_plotCountCombo, 0);
            m_plotCountCombo.addItemListener(this);

            top.addStretch(10);

            if (m_gravityOkay)
            {
                top.createLabel("Measured gravity", 2, 0);
                top.addComponent(m_gravityCombo, 1);
                // "GravityResidual" is preferred so the measured curve is picked automatically
                // when the table has that column.
                m_gravityCombo.setPreferredSelected("GravityResidual");
                m_gravityCombo.listener().addListener(this);
            }

            Tools_FontChanger.changeSizeOfFont(top, -2, null, true);

            w.addComponent(m_stackWidget, 10);

            return w;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }

    //------------------------------------------------------------------

    protected void loadEnsemble()
    {
        // Rebuilds the trace ensemble around the current location; it runs after a location is
        // added, selected or deleted and when the ensemble controls change.
        try
        {
            // Clearing first means that turning off the check box or having no current location
            // leaves an empty display instead of stale traces.
            m_ensemble.clearTraces(false);

            if (!m_useEnsembleCheck.isSelected() || m_weatherVelocityProfiler.currentLocation() == null)
            {
                m_ensembleWidget.setEnsemble(0, m_ensemble);
                m_ensembleWidget.unzoom();
                return;
            }

            // Both values are read from the text fields on each call, so edits take effect on the
            // next Enter or location change.
            double radius = Tools_Widget.extractDouble(m_searchRadiusText, 200.0, 100.0, 5000.0);
            int count = Tools_Widget.extractInteger(m_traceCountText, 20, 5, 200);
            double x = m_weatherVelocityProfiler.currentLocation().CenterX;
            double y = m_weatherVelocityProfiler.currentLocation().CenterY;

            // Fills the ensemble with traces near the profile center, then sorts them by offset so
            // the moveout picks form a line across the uniformly spaced traces.
            Tools_StrangeEnsembles.innerOffsetsWithinRadius(m_ensemble, x, y, radius, count);
            m_ensemble.sortDouble(0, "Trace", "Offset");
            m_ensembleWidget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            m_ensembleWidget.setEnsemble(0, m_ensemble);
            // Picks are written before the wiggle paintables are loaded so the first paint shows
            // them; false skips a repaint because the reload and unzoom follow.
            loadEnsemblePicks(false);
            m_ensembleWidget.clearAndLoadWigglePaintables();
            m_ensembleWidget.unzoom();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    /**
     * Redraw the ensemble overlay on the map once the first ensemble image
     * has been painted.
     */
    @Override
    public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget widget, int widgetIndex, boolean imagePainted)
    {
        try
        {
            // Only the finished image of panel 0 updates the map overlay, so the map shows the
            // ensemble that is on screen.
            if (imagePainted && widgetIndex == 0)
            {
                m_overlay.m_ensemble = m_ensemble;
                m_widgetBasemap.mainWidget().repaint();
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    protected void loadEnsemblePicks(boolean repaintAll)
    {
        // Writes a linear-moveout time into each trace header from the current location's V0 and
        // registers it for plotting; loadEnsemble calls it without a repaint and prepTable with
        // one.
        try
        {
            // With no current location or no traces there is nothing to pick.
            if (m_weatherVelocityProfiler.currentLocation() == null)
                return;

            if (m_ensemble.traceCount() < 1)
                return;

            //---------------------------------------------------------------------------
            // Time_ms = 1000.0 * Offset / Velocity.

            double v = m_weatherVelocityProfiler.currentLocation().V0;
            // addEntry supplies the header indices used below for reading Offset and writing
            // PickLMO as doubles.
            int indexOff = m_ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
            int indexPick = m_ensemble.dictionary().addEntry("Trace", "PickLMO", DataType.Double);
            for (int n=0; n<m_ensemble.traceCount(); ++n)
            {
                double off = m_ensemble.trace(n).header().getDouble(indexOff);
                // Example: offset 1000 at V0 2000 gives 500 ms; raising V0 to 2500 moves it to 400
                // ms and flattens the pick line.
                double pick = 1000.0 * off / v;
                m_ensemble.trace(n).header().putDouble(indexPick, pick);
            }

            //------------------------------------------------------------------
            // Plot the linear-moveout times as picks

            EnsembleFirstBreakPickPlotData ppd = m_ensemble.pickPlotData();
            // Clearing first leaves PickLMO as the only plotted pick set, shown as red hollow
            // ovals of size 13.
            ppd.clear();
            ppd.add("PickLMO", Color.red, 13, Java2D_PointSymbol.HollowOval);

            if (repaintAll)
                m_ensembleWidget.repaintAll();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // The plot-count combo and the gravity velocity combo both lead to prepTable; any other
        // source is ignored.
        try
        {
            if (e.getSource() == m_gravityVel0Combo)
            {
                prepTable();
                return;
            }

            if (e.getSource() != m_plotCountCombo)
                return;

            prepTable();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    //------------------------------------------------------------------

    public void handleParameterWidgetChanged(Object sender)
    {
        // Called by the V0 slider and, when gravity is enabled, by the gravity factor slider;
        // either way the V0 slider's value is written to the current location, saved, and
        // prepTable recomputes elevations, gravity and picks. Without a current location the
        // slider moves without changing the model.
        try
        {
            if (m_weatherVelocityProfiler.currentLocation() == null)
                return;

            m_weatherVelocityProfiler.currentLocation().V0 = m_slider.getDoubleValue();
            m_weatherVelocityProfiler.save();
            prepTable();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    protected void reloadCombo()
    {
        try
        {
            // The same column list is given to all three combos, so a reload resets their choices
            // together.
            ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
            m_columnCombo.setStringArray(cols);

            if (m_gravityCombo != null)
                m_gravityCombo.setStringArray(cols);

            if (m_gravityVel0Combo != null)
                m_gravityVel0Combo.setStringArray(cols);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Sources are checked in order and each branch returns, so the radios and the reload-plot
        // button reach the last branch only.
        try
        {
            if (e.getSource() == m_computeGravityCheck)
            {
                prepTable();
                return;
            }

            if ( e.getSource() == m_useEnsembleCheck ||
                e.getSource() == m_traceCountText ||
                e.getSource() == m_searchRadiusText)
            {
                loadEnsemble();
                return;
            }

            if (e.getSource() == m_exportButton)
            {
                // Cancelling the first dialog exports nothing and changes nothing.
                int res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of DTA_Velocity_0?",
                    "Confirm export", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (res != JOptionPane.OK_OPTION)
                    return;

                // Writes the profiler's velocity field out; the dialog above warns that
                // DTA_Velocity_0 is overwritten.
                m_weatherVelocityProfiler.export();

                //-------------------------------------------------------------------
                // Give an option to overwrite elevations

                res = JOptionPane.showConfirmDialog(this, "Update the refractor elevations now?",
                    "Confirm export", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                // Declining here keeps the exported velocities but leaves the refractor elevations
                // unchanged.
                if (res != JOptionPane.OK_OPTION)
                    return;

                RefractionStaticsProject.singleton();
                // The request modifies velocity for refractor 0 with Mod_None as its method, and
                // its follow-up option below makes the delay-time model adjust elevations rather
                // than thicknesses.
                DelayTimeModel_ModInfo modInfo = new DelayTimeModel_ModInfo();
                modInfo.ModificationMethod = modInfo.Mod_None;
                modInfo.ModifyVelocity = true;
                modInfo.Refractor = 0;

                // Modify elevations, not thicknesses

                modInfo.Follow = DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations;
                DelayTimeModel.singleton().performRequestedMods(modInfo);
                return;
            }

            if (e.getSource() == m_reloadComboButton)
            {
                reloadCombo();
                return;
            }
            if (m_blackRadio == e.getSource() ||
                m_v0Radio == e.getSource() ||
                m_tableRadio == e.getSource() ||
                m_reloadPlotButton == e.getSource())
            {
                // The column combo is usable only while the database-value radio is selected, and
                // the map is rebuilt on every radio click or reload-plot press.
                m_columnCombo.setEnabled(m_tableRadio.isSelected());
                reloadMap();
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //-------------------------------------------------------------------------------
    // Reminder, the tableStack plot contains the original elevation and delay-times
    // and also the computed elevations

    protected void computeElevations()
    {
        // For each row of the profiler's current table, turns delay times and refractor velocities
        // into layer thicknesses and refractor elevations using the current V0 and writes them to
        // appended columns. When the gravity check is selected it repeats the work with a per-row
        // velocity taken from a table column and writes the results to the "Interpolated_"
        // columns.
        try
        {
            Table_Abstract table = m_weatherVelocityProfiler.currentTable();
            if (table == null)
                return;

            //--------------------------------------------------------------------
            // Does the table contain delay-time and velocity columns? How many
            // branches?

            int maxBranch = 0;
            // Branches 1 to 9 are checked; a branch counts only when both its delay-time and
            // velocity columns exist, and maxBranch ends as the highest such branch number.
            for (int n=1; n<10; ++n)
            {
                if ( table.column_exists(Pecos.getColNameDT(n)) &&
                    table.column_exists(Pecos.getColNameVel(n)))
                {
                    m_indexVelocity[n] = table.column_indexOfColumn(Pecos.getColNameVel(n));
                    m_indexDelayTime[n] = table.column_indexOfColumn(Pecos.getColNameDT(n));
                    String s = WeatherVelocityProfiler.getComputedThickness(n-1);
                    // Thickness columns use n-1, so the layer above branch 1 is thickness 0 while
                    // elevations keep the branch number.
                    m_indexThickness[n-1] = table.column_append(s, DataType.Double);
                    s = WeatherVelocityProfiler.getComputedElevation(n);
                    m_indexElevation[n] = table.column_append(s, DataType.Double);

                    s = String.format("Interpolated_Thickness_%d", n-1);
                    m_indexInterpThickness[n-1] = table.column_append(s, DataType.Double);
                    s = String.format("Interpolated_Elevation_%d", n);
                    m_indexInterpElevation[n] = table.column_append(s, DataType.Double);

                    maxBranch = n;
                }
            }
            // With no usable branch, nothing is computed or written to the table.
            if (maxBranch < 1)
                return;
            m_math.MaxBranch = maxBranch;

            int indexElev = table.column_indexOfColumn("Elevation");
            // The -9999 sentinel keeps the interpolated pass off; only a non-negative index from
            // the selected column turns it on.
            int indexVelField = -9999;
            if (m_computeGravityCheck.isSelected())
            {
                String velField = m_gravityVel0Combo.getSelectedString();
                indexVelField = table.column_indexOfColumn(velField);
            }

            //--------------------------------------------------------------------
            // Compute

            for (int row=0; row<table.row_count(); ++row)
            {
                // Elevation, column 0
                m_math.Elevation[0] = table.getDouble(row, indexElev);

                // Velocity, column 0 is the weathering velocity of the current
                // location. Ensure that each refractor is faster than what's above it

                m_math.Velocity[0] = m_weatherVelocityProfiler.currentLocation().V0;
                for (int b=1; b<=maxBranch; ++b)
                {
                    m_math.DelayTime[b] = table.getDouble(row, m_indexDelayTime[b]);
                    m_math.Velocity[b] = table.getDouble(row, m_indexVelocity[b]);
                    // Example: V0 2000 with branch-1 velocity 1800 gives min(2000, 1764) = 1764;
                    // with a branch velocity of 3000 the cap is 2940 and V0 stays 2000.
                    m_math.Velocity[0] = Math.min(m_math.Velocity[0], 0.98*m_math.Velocity[b]);
                }
                // Results are read back from Thickness[b-1] and Elevation[b] for each branch.
                m_math.computeElevations();

                // These are model generated layers

                for (int b=1; b<=maxBranch; ++b)
                {
                    table.putDouble(row, m_indexThickness[b-1], m_math.Thickness[b-1]);
                    table.putDouble(row, m_indexElevation[b], m_math.Elevation[b]);
                }

                //------------------------------------------------------------------
                // Interpolated

                if (indexVelField >= 0)
                {
                    // The per-row field velocity is floored at 100 and then gets the same 98% cap;
                    // for example a value of 40 becomes 100 before capping.
                    m_math.Velocity[0] = table.getDouble(row, indexVelField);
                    m_math.Velocity[0] = Math.max(m_math.Velocity[0], 100.0);
                    for (int b=1; b<=maxBranch; ++b)
                        m_math.Velocity[0] = Math.min(m_math.Velocity[0], 0.98*m_math.Velocity[b]);
                    m_math.computeElevations();

                    // These are the interpolated layers

                    for (int b=1; b<=maxBranch; ++b)
                    {
                        table.putDouble(row, m_indexInterpThickness[b-1], m_math.Thickness[b-1]);
                        table.putDouble(row, m_indexInterpElevation[b], m_math.Elevation[b]);
                    }
                }
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //-------------------------------------------------------------------------------
    // Estimate the gravity effect of the layer thicknesses, using densities
    // derived from the layer velocities.

    protected void computeGravity()
    {
        // Runs only from prepTable when gravity is enabled; it resets both flags and the gravity
        // row's curve names, then rebuilds them.
        try
        {
            m_computedGravityOkay = false;
            m_measuredGravityOkay = false;
            m_stackWidget.clearColumnNames(m_gravityRow);
            Table_Abstract table = m_weatherVelocityProfiler.currentTable();
            if (table == null)
                return;

            // The measured-gravity column is whichever column the gravity combo currently shows.
            m_measuredGravityColumn = m_gravityCombo.getSelectedString();

            //----------------------------------------------------------------------
            // Average of the measured gravity, if the table contains that column

            double v0 = m_weatherVelocityProfiler.currentLocation().V0;
            double averageMeasured = 0.0;
            if (table.column_exists(m_measuredGravityColumn))
            {
                m_stackWidget.addColumnName(m_gravityRow, m_measuredGravityColumn);
                double sum1 = 0.0;
                int indexMeasured = table.column_indexOfColumn(m_measuredGravityColumn);
                for (int row=0; row<table.row_count(); ++row)
                    sum1 += table.getDouble(row, indexMeasured);
                // The 1e-6 keeps the division finite for an empty table; for example three rows
                // summing to 6 give an average of about 2.0.
                averageMeasured = sum1 / (1.0E-6+table.row_count());
                m_measuredGravityOkay = true;
            }

            //----------------------------------------------------------------------
            // density = 0.23 * sqrt(sqrt(velocity))

            double hack = m_sliderGravityFudge.getDoubleValue();
            // Each row gets the sum of one contribution per layer, based on the layer thicknesses
            // written by computeElevations.
            int indexComputed = table.column_append(m_computedGravityColumn, DataType.Double);
            m_stackWidget.addColumnName(m_gravityRow, m_computedGravityColumn);
            double sum1 = 0.0;
            for (int row=0; row<table.row_count(); ++row)
            {
                //--------------------------------------------------------------------
                // Sum the contribution of each layer

                double computed = 0.0;
                // Every layer is compared against the deepest branch velocity, not the branch
                // directly below it.
                double refractorVelocity = table.getDouble(row, m_indexVelocity[m_math.MaxBranch]);
                for (int branch=1; branch<=m_math.MaxBranch; ++branch)
                {
                    double velAboveRefractor = v0;
                    // The layer above branch 1 uses V0, and deeper layers use the velocity of the
                    // branch above them.
                    if (branch >= 2)
                        velAboveRefractor = table.getDouble(row, m_indexVelocity[branch-1]);
                    double thicknessAboveRefractor = table.getDouble(row, m_indexThickness[branch-1]);

                    double densityDeepest = 0.23 * Math.sqrt(Math.sqrt(refractorVelocity));
                    double densityLayer = 0.23 * Math.sqrt(Math.sqrt(velAboveRefractor));
                    // Example: refractor 10000 gives density 0.23*10 = 2.3, V0 2000 gives about
                    // 1.538; with thickness 50 the term is -0.01277*50*0.762, about -0.487, and a
                    // factor of 0.5 gives about -0.243.
                    double layerGravity = hack *
                        (0.0 - 0.01277 * thicknessAboveRefractor * (densityDeepest-densityLayer));
                    computed += layerGravity;
                }

                table.putDouble(row, indexComputed, computed);
                sum1 += computed;
            }

            //----------------------------------------------------------------------
            // Shift the computed values so their average matches the measured average

            double averageComputed = sum1 / table.row_count();
            // Example: measured average 1.2 and computed average -0.3 give a shift of 1.5; without
            // a measured column averageMeasured stays 0, so the computed curve is centered on
            // zero.
            double shift = averageMeasured - averageComputed;
            for (int row=0; row<table.row_count(); ++row)
            {
                double computed = table.getDouble(row, indexComputed);
                table.putDouble(row, indexComputed, computed + shift);
            }

            //----------------------------------------------------------------------
            // Optionally compute gravity using the selected velocity field

            if (m_computeGravityCheck.isSelected())
            {
                // This pass uses the per-row velocity column for the top layer and the
                // interpolated thicknesses, which computeElevations writes only when the same
                // check box is selected.
                String colName = m_gravityVel0Combo.getSelectedString();
                int indexField = table.column_indexOfColumn(colName);
                String colNameInterp = "Comp_Using_Field";
                indexComputed = table.column_append(colNameInterp, DataType.Double);
                m_stackWidget.addColumnName(m_gravityRow, colNameInterp);

                sum1 = 0.0;
                for (int row=0; row<table.row_count(); ++row)
                {
                    double computed = 0.0;
                    double refractorVelocity = table.getDouble(row, m_indexVelocity[m_math.MaxBranch]);
                    for (int branch=1; branch<=m_math.MaxBranch; ++branch)
                    {
                        double velAboveRefractor = table.getDouble(row, indexField);
                        if (branch >= 2)
                            velAboveRefractor = table.getDouble(row, m_indexVelocity[branch-1]);
                        double thicknessAboveRefractor = table.getDouble(row, m_indexInterpThickness[branch-1]);

                        double densityDeepest = 0.23 * Math.sqrt(Math.sqrt(refractorVelocity));
                        double densityLayer = 0.23 * Math.sqrt(Math.sqrt(velAboveRefractor));
                        double layerGravity = hack *
                            (0.0 - 0.01277 * thicknessAboveRefractor * (densityDeepest-densityLayer));
                        computed += layerGravity;
                    }

                    table.putDouble(row, indexComputed, computed);
                    sum1 += computed;
                }

                averageComputed = sum1 / table.row_count();
                shift = averageMeasured - averageComputed;
                for (int row=0; row<table.row_count(); ++row)
                {
                    double computed = table.getDouble(row, indexComputed);
                    table.putDouble(row, indexComputed, computed + shift);
                }
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    protected void prepTable()
    {
        // Central refresh, called from the constructor, slider changes, combo changes and location
        // edits: it sets the plot count, recomputes elevations, resets the elevation curves,
        // optionally computes gravity, hands the table to the plots and updates the picks.
        try
        {
            // Combo index 3 gives 4 visible plots.
            m_stackWidget.setNumVisible(1+m_plotCountCombo.getSelectedIndex());

            computeElevations();
            // The elevation row shows the surface elevation plus one computed elevation per
            // branch; with MaxBranch 2 that is three curves.
            m_stackWidget.clearColumnNames(m_elevationRow);
            m_stackWidget.addColumnName(m_elevationRow, "Elevation");
            for (int b=1; b<=m_math.MaxBranch; ++b)
                m_stackWidget.addColumnName(m_elevationRow, WeatherVelocityProfiler.getComputedElevation(b));

            //-----------------------------------------------------------------------
            // Reload gravity column list

            if (m_gravityOkay && m_weatherVelocityProfiler.currentTable() != null)
                m_gravityCombo.setStringArray(m_weatherVelocityProfiler.currentTable().column_listOfNames());
            if (m_gravityOkay)
                computeGravity();

            // The table is passed after the computations so the plots show the newly written
            // columns.
            m_stackWidget.setTable(m_weatherVelocityProfiler.currentTable());
            m_stackWidget.repaint();
            // true repaints the ensemble so the moved picks appear.
            loadEnsemblePicks(true);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    /**
     * Handles combo, axis locker and map events. Dragging a line on the map adds a
     * location, "s" selects the nearest location, "r" or "d" deletes it.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        // Senders are tested in turn; the combo and axis-locker branches return, while line events
        // fall through to the key-consumer test below.
        try
        {
            if (sender == m_gravityCombo)
            {
                prepTable();
                return;
            }

            if (sender == m_columnCombo)
            {
                reloadMap();
                return;
            }

            if (sender == m_axisLockerTime)
            {
                m_ensembleWidget.setAxisLocked_Time(m_axisLockerTime.locked(),
                    m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }

            // The line consumer also reports during a drag; only the release adds a location.
            if (sender == m_lineUEC)
            {
                // Only add location on drag release

                if (m_lineUEC.Dragging)
                    return;

                // The drag start and its vector go to addLocation, and the slider is then set to
                // the new current location's V0.
                double dx = m_lineUEC.EndWorldX - m_lineUEC.StartWorldX;
                double dy = m_lineUEC.EndWorldY - m_lineUEC.StartWorldY;
                m_weatherVelocityProfiler.addLocation(m_lineUEC.StartWorldX,
                    m_lineUEC.StartWorldY, dx, dy);

                // Otherwise don't disturb slider value

                if (m_weatherVelocityProfiler.currentLocation() != null)
                {
                    double v0 = m_weatherVelocityProfiler.currentLocation().V0;
                    m_slider.setDoubleValue(v0);
                }

                // prepTable runs before loadEnsemble, and the basemap is repainted to show the
                // changed locations.
                prepTable();
                loadEnsemble();
                m_widgetBasemap.mainWidget().repaint();
            }

            // Line events end here because their sender is not the key consumer.
            if (sender != m_mapKeyUEC)
                return;

            if (m_mapKeyUEC.KeyCode == KeyEvent.VK_S)
            {
                // Selection uses the pixel position of the key press; the slider then follows the
                // selected location's V0.
                m_weatherVelocityProfiler.selectLocation(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);

                if (m_weatherVelocityProfiler.currentLocation() != null)
                {
                    double v0 = m_weatherVelocityProfiler.currentLocation().V0;
                    m_slider.setDoubleValue(v0);
                }
                loadEnsemble();
                m_widgetBasemap.mainWidget().repaint();
                prepTable();
            }

            // Both r and d delete the location at the key position; the slider then follows
            // whatever location the profiler leaves current.
            if (m_mapKeyUEC.KeyCode == KeyEvent.VK_R || m_mapKeyUEC.KeyCode == KeyEvent.VK_D)
            {
                m_weatherVelocityProfiler.deleteLocation(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);

                if (m_weatherVelocityProfiler.currentLocation() != null)
                {
                    double v0 = m_weatherVelocityProfiler.currentLocation().V0;
                    m_slider.setDoubleValue(v0);
                }
                loadEnsemble();
                m_widgetBasemap.mainWidget().repaint();
                prepTable();
            }

        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    protected void reloadMap()
    {
        // Rebuilds every map layer from scratch: geometry colored by the chosen radio, then the
        // profiler itself, then the ensemble overlay.
        try
        {
            System.out.println("reloadMap()");
            Java2D_Widget w = m_widgetBasemap.mainWidget();
            m_widgetBasemap.setColorTitle("");
            w.clearPaintableList();

            Java2D_Paintable_Table po = null;
            // With no colors, shots and receivers are drawn as plain filled squares.
            if (m_blackRadio.isSelected())
            {
                po = Tools_RefractionStaticsProject.loadGeomPO("Shot");
                po.Symbol = Java2D_PointSymbol.FilledSquare;
                w.addPaintable(po, -9999);

                po = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
                po.Symbol = Java2D_PointSymbol.FilledSquare;
                w.addPaintable(po, -9999);
            }

            if (m_tableRadio.isSelected())
            {
                String col = m_columnCombo.getSelectedString();
                m_widgetBasemap.setColorTitle(col);

                // Shots and receivers are colored by the selected database column, whose name
                // becomes the color title.
                po = Tools_RefractionStaticsProject.loadGeomPO("Shot", col);
                w.addPaintable(po, -9999);

                po = Tools_RefractionStaticsProject.loadGeomPO("Receiver", col);
                w.addPaintable(po, -9999);
            }

            if (m_v0Radio.isSelected())
            {
                m_widgetBasemap.setColorTitle("Interpolated weather velocity");
                // Plain geometry is loaded, then interpolate adds a V0 column and turns on the
                // color scale.
                po = Tools_RefractionStaticsProject.loadGeomPO("Shot");
                interpolate(po);
                w.addPaintable(po, -9999);

                po = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
                interpolate(po);
                w.addPaintable(po, -9999);
            }

            // The profiler itself is a paintable layer on the map.
            w.addPaintable(m_weatherVelocityProfiler, -9999);

            // Overlay the current ensemble on the map

            m_overlay.ColumnX = "Easting";
            m_overlay.ColumnY = "Northing";
            w.addPaintable(m_overlay, -9999);

            // The basemap transform technique is set before mooz is called.
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //------------------------------------------------------------------

    /**
     * Color the points by the interpolated weathering velocity.
     */
    protected void interpolate(Java2D_Paintable_Table po)
    {
        try
        {

            // With no locations there is nothing to interpolate, so the points keep their default
            // drawing with no color scale.
            if (m_weatherVelocityProfiler.size() < 1)
                return;

            Table_Abstract table = po.getTable();
            // A V0 column is appended to this paintable's table, and each row gets the profiler's
            // interpolated velocity at its Easting and Northing.
            int index = table.column_append("V0", DataType.Double);
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");

            for (int row=0; row<table.row_count(); ++row)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);

                double v = m_weatherVelocityProfiler.getInterpolatedVelocity(x, y);
                table.putDouble(row, index, v);
            }

            po.setAxisC("V0");
            po.UseColorScale = true;
            po.Symbol = Java2D_PointSymbol.FilledSquare;
            // Symbol size is in world units, 80 when units are feet and 25 otherwise, so the
            // squares scale with the map zoom.
            po.Size_UsePixel = false;
            if (RefractionStaticsProject.singleton().units_feet())
                po.Size_World = 80.0;
            else
                po.Size_World = 25.0;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
}
