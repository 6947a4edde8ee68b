package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.InterruptCheck;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Stack.RunState;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Stack.VersionStack;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.CmpGeometry;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CustomHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;
import com.BrasaLin.Windows.Shared.CardPanel;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Panel for interactive stacking.
 *
 * <p>This panel provides a split-pane interface with controls on the left
 * and the stack view on the right.  It integrates with the
 * {@link VersionStack} system to manage the run state of the current
 * stack version.</p>
 *
 */
public class RefractionStackPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, VersionStack.VersionListener, TabDescriptor
{
    // ====================================================================
    // Instance fields
    // ====================================================================

    /** Tabbed container holding the left-side panels. */
    protected CardPanel tabPanel = new CardPanel();

    /** The sequence widget for managing the processing pipeline. */
    protected SequenceWidget sequenceWidget;

    /** Button to run the processing sequence. */
    protected JButton stackButton;

    /** Widget holding the paintable display options. */
    protected PaintableOptionsWidget ensembleSelector;

    /** The sequence worker that processes ensembles through the pipeline. */
    protected EnsembleWorker_Sequence sequenceWorker;

    /** Checkbox to toggle trace display. */
    protected JCheckBox traceCheckBox;

    /** Checkbox to toggle grid display. */
    protected JCheckBox gridCheckBox;

    /** Parameter tree for persisting panel settings. */
    protected ParameterTree parameters = new ParameterTree();

    /** File path for parameter persistence. */
    protected String parameterFilePath;

    /** Event hub for binding text fields to persistent parameters. */
    protected EventHub fieldBinder = new EventHub();

    /** Grid layout widget. */
    protected GridLayoutWidget gridLayout;

    /** Minimum velocity input field. */
    protected JTextField velocityMinField;    // min velocity

    /** Maximum velocity input field. */
    protected JTextField velocityMaxField;    // max velocity

    /** Number of velocity samples input field. */
    protected JTextField sampleCountField;    // velocity samples

    /** Lower offset limit input field. */
    protected JTextField offsetMinField;

    /** Upper offset limit input field. */
    protected JTextField offsetMaxField;

    /** Bin size input field. */
    protected JTextField binSizeField;

    /** Offset window minimum input field. */
    protected JTextField minOffsetField;

    /** Offset window maximum input field. */
    protected JTextField maxOffsetField;

    /** Offset step input field. */
    protected JTextField stepField;

    /** Lock-to-pick checkbox. */
    protected JCheckBox lockCheckBox;

    /** Stack view panel shown on the right side. */
    protected StackViewPanel seismicView;

    /** Canvas holder for the plot display. */
    protected CanvasHolder plotPanel;

    /** Apply button. */
    protected JButton applyButton;

    /** Button that refreshes the plot display. */
    protected JButton resetButton;

    /** Combo box selecting the binning range. */
    protected JComboBox<String> binCountCombo;

    /** Checkbox to toggle paintable display on the plot panel. */
    protected JCheckBox paintableCheckBox;

    /** Load button for loading stack data. */
    protected JButton loadButton;

    /** Selector for the stack version key. */
    protected VersionSelectorWidget sourceSelector;

    /** Range control. */
    protected RangeControl leftPlot;

    /** Range control. */
    protected RangeControl rightPlot;

    /** Input ensemble filled by binning or CMP selection. */
    protected Ensemble inputEnsemble;

    /** Working copy of the input ensemble used for sequence processing. */
    protected Ensemble workingEnsemble;

    /** Output ensemble produced by the processing sequence. */
    protected Ensemble outputEnsemble;

    /** Current version key identifying which stack state is being edited. */
    protected String currentKey;

    /** Manager for versioned run states. */
    protected VersionStack stackManager;

    /** Mouse tracker for detecting click events on the plot. */
    protected MouseTracker pickHandler;

    /** Handler for key events on the plot. */
    protected CustomHandler dragHandler;

    /** True when the sparse CMP paintable is shown on the plot. */
    protected boolean paintablesReady;

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[64];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0005';
        int position = -1;
        outer: while (true) {
            int key = 14;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int xorKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\f';
                                position = -1;
                                break;
                        }
                        key = 25;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 37;
                            break;
                        case 3:
                            mask = 9;
                            break;
                        case 4:
                            mask = 38;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 67;
                            break;
                    }
                    chars[index] = (char) (current ^ (xorKey ^ mask));
                    index++;
                }
            }
        }
    }


    /**
     * Returns the sequence worker managed by this stack panel.
     *
     * @return the sequence worker
     */
    public EnsembleWorker_Sequence getSequenceWorker() { return sequenceWorker; }


    // ====================================================================
    // TabDescriptor implementation
    // ====================================================================
    /**
     * Returns the display title for this tab.
     *
     * @return the tab title
     */
    @Override
    public String getTitle() { return strings[0x3]; }

    /**
     * Returns the display subtitle for this tab.
     *
     * @return the tab subtitle
     */
    @Override
    public String getSubtitle() { return strings[31]; }

    /**
     * Returns the tooltip text for this tab.
     *
     * @return the tab tooltip
     */
    @Override
    public String getTooltip() { return strings[30]; }


    /**
     * Returns {@code true}, allowing the tab to be closed by the user.
     *
     * @return {@code true}
     */
    @Override
    public boolean isCloseable() { return true; }



    /**
     * Constructs the stack panel with input controls, sequence panel,
     * and stack view.
     */
    public RefractionStackPanel()  {
        super(JSplitPane.HORIZONTAL_SPLIT);
        velocityMinField = new JTextField(strings[22]);
        velocityMaxField = new JTextField(strings[0]);
        sampleCountField = new JTextField(strings[8]);
        offsetMinField = new JTextField("");
        offsetMaxField = new JTextField(strings[21]);
        binSizeField = new JTextField("");
        minOffsetField = new JTextField(strings[10]);
        maxOffsetField = new JTextField(strings[1]);
        stepField = new JTextField(strings[50]);
        lockCheckBox = new JCheckBox(strings[49]);
        plotPanel = new CanvasHolder(false);
        binCountCombo = new JComboBox<String>();
        paintableCheckBox = new JCheckBox(strings[16]);
        inputEnsemble = new Ensemble();
        workingEnsemble = new Ensemble();
        pickHandler = new MouseTracker(1);
        dragHandler = new CustomHandler();
        paintablesReady = false;
    try {

        RefractionProject pp = RefractionProject.getInstance();
        stackManager = RefractionProject.getInstance().getVersionStack();
        stackManager.addVersionListener(this);
        // --- Left panel ---
        JComponent main = createMainPanel();
        setLeftComponent(main);

        // --- Right panel ---
        JComponent view = createViewPanel();
        setRightComponent(view);

        parameterFilePath = pp.getProjectDirectory() + "" +
                strings[52];
        parameters.read(parameterFilePath);

        fieldBinder.bind(strings[2], velocityMinField, strings[25]);
        fieldBinder.bind(strings[51], velocityMaxField, strings[35]);
        fieldBinder.bind(strings[26], sampleCountField, strings[37]);
        fieldBinder.bind(strings[4], offsetMinField, "");
        fieldBinder.bind(strings[45], offsetMaxField, strings[53]);
        fieldBinder.bind(strings[57], binSizeField, "");
        fieldBinder.bind(strings[11], minOffsetField, strings[36]);
        fieldBinder.bind(strings[5], maxOffsetField, strings[48]);
        fieldBinder.bind(strings[43], stepField, strings[32]);

        fieldBinder.attach(parameters.ParameterTree_get(strings[24]));
        ensembleSelector.readParameters(parameters);
        Messenger.singleton().addListener(this);
        refreshDisplay();



    } catch (Exception e) {
        ExceptionMonitor.add(e);
    }

    }

    // ====================================================================
    // Persistence
    // ====================================================================

    /**
     * Saves all panel settings to the parameter file.
     */
    public void saveSettings() {
        try {
            fieldBinder.store();
            ensembleSelector.writeParameters();
            parameters.save(parameterFilePath);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    /**
     * Called when a stack version's state changes. Does nothing here.
     *
     * @param key   the version key that changed
     * @param type  the type of VersionEvent
     */
    @Override
    public void onStackUpdate(String key, VersionStack.VersionEvent type) {
    }


    // ====================================================================
    // UI construction methods
    // ====================================================================
    /**
     * Creates the right-side view panel containing the StackViewPanel.
     * Initializes the stack view and attaches it to this panel.
     *
     * @return the constructed view panel (or null on failure)
     */
    protected JComponent createViewPanel()
    {
        try {
            seismicView = new StackViewPanel(this);
            seismicView.setVersionKey(sourceSelector.getSelectedVersion());
            System.out.println(strings[42] + sourceSelector.getSelectedVersion());
            seismicView.setPaintableOptions(ensembleSelector);
            return seismicView;
        }catch (Exception e){ExceptionMonitor.add(e);}
        return null;
    }

    /**
     * Creates the panel containing the input parameter controls.
     * Builds a grid layout with labeled fields and registers this panel
     * as action listener of the fields and the lock checkbox.
     *
     * @return the constructed input panel (or null on failure)
     */
    protected JComponent createInputPanel() {
        try {
            // ---- build grid ----
            String[] s = strings;
            GridLayoutWidget grid = new GridLayoutWidget(0, s[12]);
            int row = 0;
            grid.addSimple(row++, new JLabel(s[14]), velocityMinField);
            grid.addSimple(row++, new JLabel(s[29]), velocityMaxField);
            grid.addSimple(row++, new JLabel(s[18]), sampleCountField);
            grid.addSimple(row++, new JLabel(s[62]), offsetMinField);
            grid.addSimple(row++, new JLabel(s[41]), offsetMaxField);

            grid.addSimple(row++, new JLabel(s[38]), binSizeField);

            grid.addSimple(row++, new JLabel(s[47]), stepField);

            grid.addSimple(row++, new JLabel(s[39]), minOffsetField);
            grid.addSimple(row++, new JLabel(s[20]), maxOffsetField);

            // ---- wire listeners ----
            lockCheckBox.addActionListener(this);
            velocityMinField.addActionListener(this);
            velocityMaxField.addActionListener(this);
            sampleCountField.addActionListener(this);
            offsetMinField.addActionListener(this);
            offsetMaxField.addActionListener(this);
            binSizeField.addActionListener(this);
            minOffsetField.addActionListener(this);
            maxOffsetField.addActionListener(this);
            stepField.addActionListener(this);

            return grid;
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    /**
     * Creates the source panel with the version selector, input fields,
     * binning choice, plot and buttons.
     *
     * @return the constructed panel (or null on failure)
     */
    protected JComponent createControlPanel(){
        try {
            String[] s = strings;

            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            sourceSelector = new VersionSelectorWidget(this);

            panel.addComponent(sourceSelector, 0);

            currentKey = sourceSelector.getSelectedVersion();

            panel.addComponent(createInputPanel(), 0);
            loadButton = panel.createButton(s[15], this, 0);

            panel.addComponent(paintableCheckBox, 0);
            paintableCheckBox.addActionListener(this);

            LinearLayoutWidget baseRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, s[40], 0);

            binCountCombo.addItem(new String(s[9]));
            if (RefractionProject.getInstance().is3D()) {
                for (int b = 1; b <= 3; b++) {
                    int m = 2 * b + 1;
                    String i = String.format(s[46], m, m);
                    binCountCombo.addItem(i);
                }
            }else{
                for (int b = 1; b <= 3; b++) {
                    int m = 2 * b + 1;
                    String i = String.format(s[13], m);
                    binCountCombo.addItem(i);
                }
            }
            binCountCombo.setSelectedIndex(0);
            baseRow.addComponent(binCountCombo, 10);



            String dLabel = s[54];

            panel.addComponent(new JLabel(dLabel), 0);

            plotPanel.configureControls(false, false);
            plotPanel.setControlsVisible(false);
            panel.addComponent(plotPanel, 10);

            pickHandler.addListener(this);
            dragHandler.addListener(this);

            LinearLayoutWidget row = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            applyButton = row.createButton(s[23], this, 0);
            resetButton = row.createButton(s[56], this, 0);
            row.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
            return panel;
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    /**
     * Creates the view options panel with the trace and grid toggles
     * and the paintable options widget.
     *
     * @return the constructed panel (or null on failure)
     */
    protected JComponent createTracePanel() {
        try {
            LinearLayoutWidget trackPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            String[] s = strings;

            traceCheckBox = new JCheckBox(s[19]);
            gridCheckBox = new JCheckBox(s[44]);

            traceCheckBox.setSelected(true);
            gridCheckBox.setSelected(false);

            traceCheckBox.addActionListener(this);
            gridCheckBox.addActionListener(this);


            trackPanel.addComponent(traceCheckBox, 0);
            trackPanel.addComponent(gridCheckBox, 0);

            trackPanel.createGapLabel(20);

            ensembleSelector = new PaintableOptionsWidget(s[34]);

            trackPanel.addComponent(ensembleSelector, 0);

            trackPanel.addStretch(10);


            return trackPanel;
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    /**
     * Creates the left-side main panel: a tab container holding the
     * source panel, the sequence panel and the view options panel.
     *
     * @return the constructed panel containing controls (or null on failure)
     */
    protected JComponent createMainPanel() {
        try {
            RefractionProject gp = RefractionProject.getInstance();

            // make the sequence panel
            String sequenceName = gp.getProjectDirectory() + "" + strings[58] + strings[55];
            LinearLayoutWidget sequencePanel = LinearLayoutWidget.vert(3, null);
            {
                stackButton = sequencePanel.createButton(strings[17], this, 0);

                sequenceWidget = new SequenceWidget(strings[60], EnsembleWorker_Sequence.SequenceType.Interactive);

                sequenceWidget.loadSequence(sequenceName);

                sequencePanel.addComponent(sequenceWidget, 10);


                sequenceWorker = sequenceWidget.getSequenceWorker();
                sequenceWorker.addListener(this);
                if (sequenceWorker.size() < 1) {
                    sequenceWorker.add(new AmplitudeWorker());
                    sequenceWorker.add(new InterruptCheck());
                }
            }
            tabPanel.addCard( ButtonIcon.Basemap,createControlPanel(), strings[27]);
            tabPanel.addCard( ButtonIcon.Sequence,sequencePanel, strings[33]);
            tabPanel.addCard( ButtonIcon.Wiggle,createTracePanel(), strings[7]);
            tabPanel.setPreferredSize(new Dimension(300,500));
            Tools_FontChanger.changeSizeOfFont(stackButton,2);
            return tabPanel;

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    // ====================================================================
    // Core business logic
    // ====================================================================
    /**
     * Applies parameter values from all input fields to the stack parameters
     * and saves the settings.
     * Validates text field inputs and falls back to defaults on error.
     */
    protected void applyParameters() {
        try{
            StackParameters st = seismicView.getStackParameters();
            st.lockToPick = lockCheckBox.isSelected();
            double minOfsReal = Tools_Widget.extractDouble(minOffsetField, 0, 0, 25000);

            double maxOfsReal = Tools_Widget.extractDouble(maxOffsetField, 0, minOfsReal + 100, 30000);
            st.setOffsetWindow(minOfsReal, maxOfsReal);
            seismicView.setOffsetWindow(minOfsReal, maxOfsReal);

            double velMin = Tools_Widget.extractDouble(velocityMinField, 1000, 10, 25000);

            double velMax = Tools_Widget.extractDouble(velocityMaxField, 7000, velMin+100, 30000);

            int velocitySamples = Tools_Widget.extractInteger(sampleCountField, 50, 20, 200);
            st.setVelocityRange(velMin, velMax);
            st.setVelocityCount(velocitySamples);

            double offMinNat = Tools_Widget.extractDouble(offsetMinField, 100, 0, 3000);
            double offMaxNat = Tools_Widget.extractDouble(offsetMaxField, 2000, offMinNat + 100, 100000);

            double binSize = Tools_Widget.extractDouble(binSizeField, 8, 1, 32);

            st.setOffsetLimits(offMinNat, offMaxNat);
            st.setBinSize(binSize);

            double step = Tools_Widget.extractDouble(stepField, 25, 5, 200);
            st.setOffsetStep(step);

            saveSettings();

        }catch (Exception e) {ExceptionMonitor.add(e);}
    }

    /**
     * Rebuilds the plot: clears existing paintables, adds the column
     * paintables, optionally the sparse CMP paintable, and the current
     * run state, then re-attaches the event handlers.
     */
    protected void refreshDisplay() {
        try{

            RefractionProject hp = RefractionProject.getInstance();
            PlotCanvas canvas = plotPanel.getCanvas();
            canvas.clearPaintables();
            canvas.resetView();
            canvas.addPaintable(ColumnNames.forName(strings[61]), -9999);
            canvas.addPaintable(ColumnNames.forName(strings[28]), -9999);

            RunState st = stackManager.getRunState(currentKey);

            paintablesReady = false;
            if (paintableCheckBox.isSelected()) {
                SparseCmpGatherManager gd = RefractionProject.getInstance().getSparseCmpGatherManager();
                if (gd.size() > 0) {
                    SparseCmpPaintable p = new SparseCmpPaintable(gd);
                    canvas.addPaintable(p, -9999);
                    paintablesReady = true;
                }
            }
            canvas.addPaintable(st, -9999);

            canvas.getAxisOrientation().setDirection(AxisOrientation.AxisDirection.Basemap);
            canvas.fitToData();
            canvas.resetView();
            canvas.updateLayout();

            canvas.addEventHandler(pickHandler);
            canvas.addEventHandler(dragHandler);
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    /**
     * Handles messenger messages (currently unused).
     *
     * @param key     the message key
     * @param message a secondary message object
     * @param data    optional payload data
     */
    public void handleMessenger(Messenger.Message key, Object message, Object data) {
        try{
        }catch(Exception e){ExceptionMonitor.add(e);}
    }


    /**
     * Returns the database connection from the current project.
     *
     * @return the Database, or null if unavailable
     */
    protected Database getDatabase() {
        try {
            return RefractionProject.getInstance().getDatabase();
        } catch (Exception e) {ExceptionMonitor.add(e); return null;}
    }

    @Override
    public void itemStateChanged(ItemEvent e){

    }

    /**
     * Loads a stack data file into the active run state.
     * Asks for a file name, loads it, notifies the version stack and
     * refreshes the display.
     */
    protected void loadStackFile(){
        try{
            String filename = Tools_Chooser.getFileName();
            if(filename.length() < 3){ return; }

            RunState st = stackManager.getRunState(currentKey);
            st.load(filename);

            // Notify listeners
            stackManager.versionLoaded(currentKey);
            refreshDisplay();

        }catch(Exception e) {ExceptionMonitor.add(e);}

    }
    /**
     * Handles action events from all buttons and checkboxes.
     * Dispatches to the appropriate handler method based on the source component.
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e)  {
        try {
            if (e.getSource() == loadButton)         { loadStackFile(); return; }
            if (e.getSource() == paintableCheckBox)  { refreshDisplay(); return; }
            if (e.getSource() == stackButton) {
                stackButton.setForeground(Color.BLACK);
                runSequence(false);
            }

            if (e.getSource() == traceCheckBox) { seismicView.setTracesVisible(traceCheckBox.isSelected()); return; }
            if (e.getSource() == gridCheckBox)  { seismicView.setGridVisible(gridCheckBox.isSelected()); return; }

            // === Parameter fields: apply and restack ===
            if (e.getSource() == velocityMinField ||
                    e.getSource() == velocityMaxField  ||
                    e.getSource() == sampleCountField  ||
                    e.getSource() == offsetMinField    ||
                    e.getSource() == offsetMaxField    ||
                    e.getSource() == minOffsetField    ||
                    e.getSource() == maxOffsetField    ||
                    e.getSource() == binSizeField      ||
                    e.getSource() == stepField) {
                applyParameters();
                seismicView.restack();
                seismicView.updatePlots();
                seismicView.repaintPlots();
                return;
            }

            if (e.getSource() == lockCheckBox) { }

            if (e.getSource() == resetButton) { refreshDisplay(); return; }

        } catch(Exception ex)  {ExceptionMonitor.add(ex);}
    }

    /**
     * Handles mouse-click picking on the plot.
     * With the sparse CMP paintable shown, selects the nearest CMP, reads
     * its gather and runs the sequence; otherwise moves the pick and
     * rebins when it changed.
     *
     */
    public void pickNearestCmp() {
        try{
            RunState st = stackManager.getRunState(currentKey);
            boolean changed;
            if (paintablesReady) {
                RefractionProject hp = RefractionProject.getInstance();
                SparseCmpGatherManager gd = hp.getSparseCmpGatherManager();
                gd.selectNearestCMP(pickHandler.worldX, pickHandler.worldY, inputEnsemble);
                hp.getTraceData().traceTable().fillEnsembleHeaders(inputEnsemble);
                hp.loadEnsembleTraces(inputEnsemble, true, true);
                hp.prepareEnsemble(inputEnsemble);

                int x = plotPanel.worldToPixelX(gd.l);
                int y = plotPanel.worldToPixelY(gd.m);

                changed = st.pickAt(x, y);
                runSequence(true);
            }else{
                changed = st.pickAt(pickHandler.pixelX, pickHandler.pixelY);
                if(changed)binEnsemble();
            }
            PlotCanvas c = plotPanel.getCanvas();
            c.refreshImage();
            c.repaint();
        } catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    /**
     * Runs the processing sequence on a copy of the input ensemble
     * and shows the result in the stack view.
     *
     */
    protected void runSequence(boolean load){
        try {
            if (inputEnsemble == null) {
                outputEnsemble = null;
            } else {
                inputEnsemble.copyToOtherEnsemble(workingEnsemble);
                outputEnsemble = sequenceWorker.work(workingEnsemble);
            }
            applyParameters();
            seismicView.setEnsemble(outputEnsemble);
            long startTime = System.currentTimeMillis();
            seismicView.restack();
            long endTime = System.currentTimeMillis();
            long runtime = endTime - startTime;
            System.out.println(strings[6] + runtime + strings[63] + outputEnsemble.traceCount());

            seismicView.updatePlots();
            seismicView.repaintPlots();
            stackButton.setForeground(Color.BLACK);
            stackButton.repaint();
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    /**
     * Bins traces around the current pick into the input ensemble and runs
     * the sequence. Uses 3D binning for 3D projects, otherwise 2D CMP binning.
     */
    public void binEnsemble(){
        try {
            clearState();
            RunState st = stackManager.getRunState(currentKey);

             if (RefractionProject.getInstance().is3D()) {
                Grid3D_Conversion grid = RefractionProject.getInstance().getGrid3D();
                 int rangeDepth = binCountCombo.getSelectedIndex();
                 grid.setWorldLocation(st.pick.x, st.pick.y);

                 inputEnsemble.clearTraces(false);
                 RefractionProject.getInstance().ensemble_Bin3D(inputEnsemble, grid.P, grid.Q, rangeDepth, true);
            } else {
                CmpGeometry geom = RefractionProject.getInstance().getCmpGeometry();
                int rangeDepth = binCountCombo.getSelectedIndex();
                int virtualcmp = geom.cmpAt(st.pick.x, st.pick.y);
                 inputEnsemble.clearTraces(false);
                 RefractionProject.getInstance().ensemble_Bin2D(inputEnsemble, virtualcmp, rangeDepth, true);
            }
            runSequence(true);
        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }

    // ====================================================================
    // State management
    // ====================================================================
    /**
     * Hook called before binning and when the pick is removed.
     * Does nothing here.
     */
    public void clearState(){
    }


    /**
     * Handles events from observed components: version selection,
     * the 'R' key on the plot, sequence changes and plot clicks.
     *
     */
    public void handleGenericObjectListener(Object source, Object data)  {

    try {
        if(source == seismicView){
        }
        if(source == sourceSelector){
            System.out.println(strings[59]);
            currentKey = sourceSelector.getSelectedVersion();
            seismicView.setVersionKey(currentKey);
            seismicView.setEnsemble((Ensemble)null);
            refreshDisplay();
            return;
        }
        if(source == dragHandler) {
            if(dragHandler.keyCode != KeyEvent.VK_R) return;
            RunState st = stackManager.getRunState(currentKey);
            st.removePickAt(dragHandler.x, dragHandler.y);
            if(st.pick == null){
                clearState();
            }
            stackManager.versionChanged(currentKey);
            PlotCanvas c = plotPanel.getCanvas();
            c.repaint();
            return;
        }
        else if(source == sequenceWorker) {
            stackButton.setForeground(Color.red);
            return;
        }
        else if(source == pickHandler) { pickNearestCmp(); }
    } catch (Exception e) {ExceptionMonitor.add(e);}
    }
}
