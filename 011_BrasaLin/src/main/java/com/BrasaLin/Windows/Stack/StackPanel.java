/*
 * Builds a split-pane window with three tabs on the left and a WiggleViewer on the right. The tabs
 * hold a basemap control panel, a processing-sequence editor and wiggle display options. A pick or
 * drag on the basemap canvas sets a selection in the stack manager's DebugFlags for the current
 * stack key. The panel then fills an ensemble around that selection, either by binning or from the
 * nearest CMP gather when gathers are shown. It runs the sequence on a copy of that ensemble and
 * hands the result to the viewer. Text fields feed StackSettings through applyParameters, which
 * also writes the parameter file.
 */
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
import com.BrasaLin.Stack.DebugFlags;
import com.BrasaLin.Stack.StackManager;
import com.BrasaLin.Stack.StackSettings;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceChooser;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Shared.MultiPanelLayout;
import com.BrasaLin.Windows.Shared.ParameterSet;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeAgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizeWorker;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.GridIndexer;
import com.BrasaLin.Tools.ButtonKind;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Registers itself as listener on its own buttons, fields and checkboxes, the pick and drag
 * handlers, the sequence worker, the source selector, the messenger and the stack manager. Each
 * callback routes work by comparing the event source with these fields.
 */
public class StackPanel extends JSplitPane implements ActionListener,
        GenericObjectListener.Listener, ItemListener, Messenger.Listener, StackManager.StackListener,
        AppFrameComponent {

    // -----------------------------------------------------
    // member variables.
    // -----------------------------------------------------
    protected MultiPanelLayout tabs = new MultiPanelLayout();
    protected SequenceChooser sequenceWidget;
    protected JButton applyButton;
    protected EnsembleOptionsWidget ensembleWidget;
    /**
     * Taken from sequenceWidget in createLeftPanel. runSequence feeds it a copy of the ensemble,
     * and its change events turn the apply button red.
     */
    protected EnsembleWorker_Sequence sequenceWorker;
    protected JCheckBox wiggleCheckBox;
    protected JCheckBox altCheckBox;
    /**
     * Read from parameterFile in the constructor and written back by saveSettings. The settings
     * set is bound to one node of it, and the ensemble options widget loads from it.
     */
    protected ParameterTree parameters = new ParameterTree();
    protected String parameterFile;
    /**
     * Pairs each parameter text field with a key and a default string, so store and bind can move
     * values between the fields and the parameter tree.
     */
    protected ParameterSet settings = new ParameterSet();
    protected GridLayoutWidget gridWidget;
    protected JTextField vMinField;
    protected JTextField vMaxField;
    protected JTextField traceCountField;
    protected JTextField offsetMinField;
    protected JTextField offsetMaxField;
    protected JTextField stepField;
    protected JTextField distMinField;
    protected JTextField distMaxField;
    protected JTextField thresholdField;
    protected JCheckBox smoothCheckBox;
    protected WiggleViewer viewer;
    protected CanvasWidget canvas;
    protected JButton helpButton;
    protected JButton refreshButton;
    protected JComboBox<String> sizeCombo;
    protected JCheckBox gatherCheckBox;
    protected JButton chooseFileButton;
    protected SourceSelector sourceSelector;
    protected PlotView leftPlot;
    protected PlotView rightPlot;
    /**
     * Filled by rebinEnsemble or by the nearest CMP gather in updateSelectedTrace. The sequence
     * never runs on it directly; runSequence copies it first.
     */
    protected Ensemble ensemble;
    /**
     * Receives a copy of ensemble before each sequence run, so repeated runs, such as pressing
     * apply twice, start from the same unprocessed traces.
     */
    protected Ensemble copyEnsemble;
    /**
     * Output of the last sequence run, or null when ensemble is null. This is what the viewer is
     * given to plot.
     */
    protected Ensemble resultEnsemble;
    /**
     * Key of the source chosen in sourceSelector. It is used to look up DebugFlags and to save or
     * announce changes to that stack.
     */
    protected String stackKey;
    protected StackManager stackManager;
    protected CursorHandler pickHandler;
    protected DragHandler dragHandler;
    /**
     * Set to true by refreshStack only when the gather layer was actually added.
     * updateSelectedTrace uses it to choose between gather selection and binning.
     */
    protected boolean gatherSelected;
    /**
     * Filled once by the static initializer below and indexed by every title, label, key and
     * format string in the class.
     */
    private static final String[] STRINGS;

    // string table, decoded when the class is loaded.
    static {
        // Sized for 63 entries; count advances by one for each chunk decoded, across both
        // segments.
        String[] decoded = new String[63];
        int count = 0;
        String[] blobs = { "", "" };
        // Gives the length of the first chunk of each segment. Every later chunk length is read
        // from the blob itself.
        char[] firstLengths = { '\f', ' ' };
        int[] keys = { 72, 93 };

        // Each segment is one blob split into consecutive chunks, and every chunk becomes one
        // table entry.
        for (int segment = 0; segment < blobs.length; segment++) {
            String blob = blobs[segment];
            int length = blob.length();
            char chunkLength = firstLengths[segment];
            int index = -1;

            while (true) {
                // index starts at -1 so that the first increment lands on 0. The first chunk has
                // no length character in front of it, because its length comes from firstLengths.
                index++;
                char[] chars = blob.substring(index, index + chunkLength).toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    // The mask cycles through seven values by a character's position in its chunk.
                    // Each character is XORed with its segment key combined with that mask, and
                    // applying the same XOR again gives back the input.
                    switch (i % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 91;
                            break;
                        case 2:
                            mask = 94;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 63;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (keys[segment] ^ mask));
                }

                // Interning makes equal entries share one String instance.
                decoded[count++] = new String(chars).intern();

                // The loop ends once the position after the chunk reaches the blob length;
                // otherwise that position holds the next chunk's length.
                if ((index += chunkLength) >= length) {
                    break;
                }
                // Reads the length character that follows the chunk just consumed. The index++ at
                // the top of the loop then steps past it to the chunk's first character.
                chunkLength = blob.charAt(index);
            }
        }
        STRINGS = decoded;
    }

    // -----------------------------------------------------
    // implementations of methods.
    // -----------------------------------------------------
    public EnsembleWorker_Sequence getSequenceWorker()
    {
        // Returns null if createLeftPanel failed before it assigned the worker.
        return this.sequenceWorker;
    }

    /**
     * The frame title, icon name and description all come from the string table, so changing them
     * means changing STRINGS entries.
     */
    @Override
    public String getFrameTitle()
    {
        return STRINGS[61];
    }

    @Override
    public String getIconName()
    {
        return STRINGS[9];
    }

    @Override
    public String getDescription()
    {
        return STRINGS[53];
    }

    @Override
    public boolean isClosable()
    {
        return true;
    }

    // -----------------------------------------------------
    // constructors.
    // -----------------------------------------------------
    public StackPanel()
    {
        // The horizontal split places the tab panel on the left and the viewer on the right.
        super(JSplitPane.HORIZONTAL_SPLIT);

        // initializations.
        this.vMinField = new JTextField(STRINGS[12]);
        // All the fields that the panel builders wire listeners to are created before the try
        // block. This covers the text fields, canvas, size combo, gather checkbox, handlers and
        // ensembles. Otherwise createParameterGrid and createControlPanel would dereference null.
        this.vMaxField = new JTextField(STRINGS[54]);
        this.traceCountField = new JTextField(STRINGS[11]);
        this.offsetMinField = new JTextField("");
        this.offsetMaxField = new JTextField(STRINGS[48]);
        this.stepField = new JTextField("");
        this.distMinField = new JTextField(STRINGS[23]);
        this.distMaxField = new JTextField(STRINGS[47]);
        this.thresholdField = new JTextField(STRINGS[46]);
        this.smoothCheckBox = new JCheckBox(STRINGS[57]);
        this.canvas = new CanvasWidget(false);
        this.sizeCombo = new JComboBox<String>();
        this.gatherCheckBox = new JCheckBox(STRINGS[49]);
        this.ensemble = new Ensemble();
        this.copyEnsemble = new Ensemble();
        this.pickHandler = new CursorHandler(1);
        this.dragHandler = new DragHandler();
        this.gatherSelected = (false);

        // Any failure while wiring, reading the file or doing the first refresh is reported to
        // ExceptionMonitor. The panel is then left partly built rather than failing construction.
        try {
            RefractionContext context = RefractionContext.getInstance();
            this.stackManager = RefractionContext.getInstance().getStackManager();
            this.stackManager.addStackListener(this);

            // The left panel must be built first, because it creates sourceSelector and
            // ensembleWidget and createViewPane dereferences both. In the other order
            // createViewPane would catch the failure and return null.
            this.setLeftComponent(this.createLeftPanel());
            this.setRightComponent(this.createViewPane());

            // load parameters.
            this.parameterFile = context.getProjectDirectory() + STRINGS[10];
            // The file is read before bind and loadSettings so that both see the stored values
            // rather than the field defaults.
            this.parameters.read(this.parameterFile);
            this.settings.addField(STRINGS[58], this.vMinField, STRINGS[4]);
            this.settings.addField(STRINGS[34], this.vMaxField, STRINGS[29]);
            this.settings.addField(STRINGS[18], this.traceCountField, STRINGS[27]);
            this.settings.addField(STRINGS[50], this.offsetMinField, "");
            this.settings.addField(STRINGS[7], this.offsetMaxField, STRINGS[30]);
            this.settings.addField(STRINGS[3], this.stepField, "");
            this.settings.addField(STRINGS[35], this.distMinField, STRINGS[8]);
            this.settings.addField(STRINGS[0], this.distMaxField, STRINGS[5]);
            this.settings.addField(STRINGS[42], this.thresholdField, STRINGS[22]);
            // bind runs only after all nine addField calls, so the bound node covers every
            // registered field.
            this.settings.bind(this.parameters.ParameterTree_get(STRINGS[52]));
            this.ensembleWidget.loadSettings(this.parameters);

            // listen for messages.
            Messenger.singleton().addListener(this);
            // The first refresh draws the basemap for the stack key that createControlPanel took
            // from the selector.
            refreshStack();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // methods.
    // -----------------------------------------------------
    public void saveSettings()
    {
        // store runs first and parameters.save runs last, so whatever store and the options widget
        // put into the tree reaches the file. applyParameters calls this on every apply.
        try {
            this.settings.store();
            this.ensembleWidget.saveSettings();
            this.parameters.save(this.parameterFile);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void onStackChanged(String stackName, StackManager.StackEvent event)
    {

    }

    // -----------------------------------------------------
    // createViewPane method.
    // -----------------------------------------------------
    protected JComponent createViewPane()
    {
        try {
            // Needs sourceSelector and ensembleWidget to be non-null, which holds only after
            // createLeftPanel has run.
            this.viewer = new WiggleViewer(this);
            this.viewer.setSource(this.sourceSelector.getSelectedSource());
            System.out.println(STRINGS[36] + this.sourceSelector.getSelectedSource());
            this.viewer.setOptionsWidget(this.ensembleWidget);

            return this.viewer;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        // On failure the constructor passes this null to setRightComponent.
        return null;
    }

    // -----------------------------------------------------
    // createParameterGrid method.
    // -----------------------------------------------------
    protected JComponent createParameterGrid()
    {
        try {
            // Rows are numbered by the post-increment, so the labels appear in the order listed.
            // Moving a line moves its row.
            GridLayoutWidget grid = new GridLayoutWidget(0, STRINGS[6]);
            int row = 0;
            grid.addSimple(row++, new JLabel(STRINGS[56]), this.vMinField);
            grid.addSimple(row++, new JLabel(STRINGS[21]), this.vMaxField);
            grid.addSimple(row++, new JLabel(STRINGS[55]), this.traceCountField);
            grid.addSimple(row++, new JLabel(STRINGS[20]), this.offsetMinField);
            grid.addSimple(row++, new JLabel(STRINGS[37]), this.offsetMaxField);
            grid.addSimple(row++, new JLabel(STRINGS[15]), this.stepField);
            grid.addSimple(row++, new JLabel(STRINGS[31]), this.thresholdField);
            grid.addSimple(row++, new JLabel(STRINGS[45]), this.distMinField);
            grid.addSimple(row++, new JLabel(STRINGS[33]), this.distMaxField);
            // Pressing Enter in any of the nine fields reaches actionPerformed. There all
            // parameters are reapplied and the viewer replots without rerunning the sequence.
            this.smoothCheckBox.addActionListener(this);
            this.vMinField.addActionListener(this);
            this.vMaxField.addActionListener(this);
            this.traceCountField.addActionListener(this);
            this.offsetMinField.addActionListener(this);
            this.offsetMaxField.addActionListener(this);
            this.stepField.addActionListener(this);
            this.distMinField.addActionListener(this);
            this.distMaxField.addActionListener(this);
            this.thresholdField.addActionListener(this);

            return grid;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // -----------------------------------------------------
    // createControlPanel method.
    // -----------------------------------------------------
    protected JComponent createControlPanel()
    {
        try {
            LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            // The selector is created here, and stackKey is taken from its initial choice before
            // refreshStack first reads it.
            this.sourceSelector = new SourceSelector(this);
            layoutWidget.addComponent(this.sourceSelector, 0);
            this.stackKey = this.sourceSelector.getSelectedSource();
            layoutWidget.addComponent(this.createParameterGrid(), 0);

            this.chooseFileButton = layoutWidget.createButton(STRINGS[62], this, 0);
            layoutWidget.addComponent(this.gatherCheckBox, 0);
            this.gatherCheckBox.addActionListener(this);

            LinearLayoutWidget linearLayoutWidget = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[24], 0);
            // Index 0 is a fixed first entry, and three sized entries follow it. rebinEnsemble
            // passes the selected index, not a size, to the binning call.
            this.sizeCombo.addItem(STRINGS[51]);
            JComboBox<String> combo = this.sizeCombo;
            if (RefractionContext.getInstance().is3D()) {
                // grid
                for (int i = 1; i <= 3; ++i) {
                    // For i = 1, 2, 3 the size is 3, 5, 7, so index 2 is the entry built from size
                    // 5. The 3D format receives the size twice and the line format receives it
                    // once.
                    int size = 2 * i + 1;
                    String s = String.format(STRINGS[59], size, size);
                    combo.addItem(s);
                }
            } else {
                // line
                for (int i = 1; i <= 3; ++i) {
                    int size = 2 * i + 1;
                    String s = String.format(STRINGS[44], size);
                    combo.addItem(s);
                }
            }
            // Each panel starts on the fixed first entry.
            this.sizeCombo.setSelectedIndex(0);
            linearLayoutWidget.addComponent(this.sizeCombo, 10);

            String title = STRINGS[1];
            JLabel displayTitleCard = new JLabel(title);

            layoutWidget.addComponent(displayTitleCard, 0);

            // The canvas shows no axes and no toolbar. The pick and drag handlers report to this
            // panel, and refreshStack attaches them to the canvas renderer.
            this.canvas.setAxesVisible(false, false);
            this.canvas.setToolBarVisible(false);
            layoutWidget.addComponent(this.canvas, 10);
            this.pickHandler.addListener(this);
            this.dragHandler.addListener(this);

            LinearLayoutWidget linearLayoutWidget1 = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            this.helpButton = linearLayoutWidget1.createButton(STRINGS[17], this, 0);
            this.refreshButton = linearLayoutWidget1.createButton(STRINGS[14], this, 0);
            linearLayoutWidget1.addStretch(10);
            // Applies a -2 font change across the whole control panel tree; createLeftPanel
            // separately changes the apply button by +2.
            Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
            return layoutWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // -----------------------------------------------------
    // createOptionsPanel method.
    // -----------------------------------------------------
    protected JComponent createOptionsPanel()
    {
        try {
            LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.wiggleCheckBox = new JCheckBox(STRINGS[19]);
            this.altCheckBox = new JCheckBox(STRINGS[60]);
            // Wiggle display starts on and alternate display off. Toggling either one calls the
            // matching viewer setter immediately in actionPerformed.
            this.wiggleCheckBox.setSelected(true);
            this.altCheckBox.setSelected(false);
            this.wiggleCheckBox.addActionListener(this);
            this.altCheckBox.addActionListener(this);

            layoutWidget.addComponent(this.wiggleCheckBox, 0);
            layoutWidget.addComponent(this.altCheckBox, 0);
            layoutWidget.createGapLabel(20);
            final String TITLE = STRINGS[43];
            // Loaded from the parameter tree by the constructor and attached to the viewer by
            // createViewPane.
            this.ensembleWidget = new EnsembleOptionsWidget(TITLE);
            layoutWidget.addComponent(this.ensembleWidget, 0);
            layoutWidget.addStretch(10);
            return layoutWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // -----------------------------------------------------
    // createLeftPanel method.
    // -----------------------------------------------------
    protected JComponent createLeftPanel()
    {
        try {
            RefractionContext context = RefractionContext.getInstance();
            // Sequence definitions are loaded from a folder under the project directory.
            String dir = context.getProjectDirectory() + STRINGS[13];
            LinearLayoutWidget sequencePanel = LinearLayoutWidget.vert(3, null);

            try {
                this.applyButton = sequencePanel.createButton(STRINGS[32], this, 0);
                this.sequenceWidget = new SequenceChooser(STRINGS[39], EnsembleWorker_Sequence.SequenceType.Interactive);
                this.sequenceWidget.load(dir);
                sequencePanel.addComponent(this.sequenceWidget, 10);
                // The worker is fetched after load, so it holds whatever sequence the chooser
                // loaded.
                this.sequenceWorker = this.sequenceWidget.getSequenceWorker();
                this.sequenceWorker.addListener(this);

                // When the loaded sequence has no workers, an AGC worker and then an RMS normalise
                // worker are added, in that order.
                if (this.sequenceWorker.size() < 1) {
                    this.sequenceWorker.add(new AmplitudeAgcWorker());
                    this.sequenceWorker.add(new RmsNormalizeWorker());
                }

                // add tabs.
                this.tabs.addPanel(ButtonKind.Basemap, this.createControlPanel(), STRINGS[2]);
                this.tabs.addPanel(ButtonKind.Sequence, sequencePanel, STRINGS[28]);
                this.tabs.addPanel(ButtonKind.Wiggle, this.createOptionsPanel(), STRINGS[26]);
                this.tabs.setPreferredSize(new Dimension(300, 500));
            } catch (Exception e1) {
                throw e1;
            }

            // Runs after the tabs are built, so applyButton already exists.
            Tools_FontChanger.changeSizeOfFont(this.applyButton, 2);
            return this.tabs;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // -----------------------------------------------------
    // applyParameters method.
    // -----------------------------------------------------
    protected void applyParameters()
    {
        try {
            // All values are written into the StackSettings object the viewer returns, so the next
            // plot uses them.
            StackSettings settings = this.viewer.getSettings();
            settings.smooth = this.smoothCheckBox.isSelected();
            // Each minimum is read before its maximum because the maximum's third argument is
            // derived from it. For example, a distance minimum of 500 gives 600 as that argument.
            double distMin = Tools_Widget.extractDouble(this.distMinField, 0, 0.0, 25000.0);
            double distMax = Tools_Widget.extractDouble(this.distMaxField, 0, distMin + 100, 30000.0);
            settings.setDistanceRange(distMin, distMax);
            this.viewer.setDistanceRange(distMin, distMax);

            // Same pattern for velocity: with a minimum of 1000 the maximum read receives 1100 as
            // its third argument.
            double vMin = Tools_Widget.extractDouble(this.vMinField, 1000, 10.0, 25000.0);
            double vMax = Tools_Widget.extractDouble(this.vMaxField, 7000, vMin + 100.0, 30000.0);
            // The trace count is read as an integer, unlike the other fields.
            int traceCount = Tools_Widget.extractInteger(this.traceCountField, 50, 20, 200);
            settings.setVelocityRange(vMin, vMax);
            settings.setTraceCount(traceCount);

            // The offset maximum's third argument is likewise the offset minimum plus 100.
            double offsetMin = Tools_Widget.extractDouble(this.offsetMinField, 100, 0.0, 3000.0);
            double offsetMax = Tools_Widget.extractDouble(this.offsetMaxField, 2000, offsetMin + 100, 100000.0);
            double step = Tools_Widget.extractDouble(this.stepField, 8, 1.0, 32.0);
            settings.setOffsetRange(offsetMin, offsetMax);
            settings.setStep(step);

            double threshold = Tools_Widget.extractDouble(this.thresholdField, 25, 5.0, 200.0);
            settings.setThreshold(threshold);
            // Every apply also writes the parameter file, including applies triggered by
            // runSequence.
            this.saveSettings();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // refreshStack method.
    // -----------------------------------------------------
    protected void refreshStack()
    {
        try {
            RefractionContext.getInstance();
            // All layers are cleared and re-added so that repeated refreshes do not pile up copies
            // of the same layers.
            CanvasRenderer renderer = this.canvas.getRenderer();
            renderer.clearLayers();
            renderer.resetExtent();
            renderer.addLayer(GraphicsUtils.createAxisLabel(STRINGS[40]), -9999);
            renderer.addLayer(GraphicsUtils.createAxisLabel(STRINGS[41]), -9999);
            // Looked up before the gather branch so that its layer can be added after any gather
            // layer.
            DebugFlags debugFlags = this.stackManager.getDebugFlags(this.stackKey);
            // Reset on every refresh, so unchecking the gather box switches picks back to binning.
            this.gatherSelected = false;

            // The gather layer is added only when the checkbox is on and the manager holds at
            // least one gather. Otherwise gatherSelected stays false.
            if (this.gatherCheckBox.isSelected()) {
                SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getSparseCmpGatherManager();

                if (gatherManager.size() > 0) {
                    GatherPaintable gatherPaintable = new GatherPaintable(gatherManager);
                    renderer.addLayer(gatherPaintable, -9999);
                    this.gatherSelected = true;
                }
            }

            renderer.addLayer(debugFlags, -9999);
            renderer.getAxisSettings().setDisplayMode(AxisSettings.MapDisplayMode.Basemap);
            // The extent is computed from the layers just added, and only then is the image
            // rebuilt.
            renderer.computeExtent();
            renderer.resetExtent();
            renderer.rebuildImage();
            // The handlers are attached to the renderer on every refresh.
            renderer.addEventHandler(this.pickHandler);
            renderer.addEventHandler(this.dragHandler);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // getDatabaseConnection method.
    // -----------------------------------------------------
    protected DatabaseConnection getDatabaseConnection()
    {
        try {
            // Reports any failure and returns null instead of throwing.
            return RefractionContext.getInstance().getDatabaseConnection();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    // -----------------------------------------------------
    // loadChosenFile method.
    // -----------------------------------------------------
    protected void loadChosenFile()
    {
        try {
            String fileName = Tools_Chooser.getFileName();

            // Names shorter than three characters, including an empty name, return without
            // touching the stack.
            if (fileName.length() < 3) {
                return;
            }

            DebugFlags debugFlags = this.stackManager.getDebugFlags(this.stackKey);
            // The file is loaded into the current stack's flags, the stack is saved under
            // stackKey, and the basemap is redrawn.
            debugFlags.loadFile(fileName);
            this.stackManager.saveStack(this.stackKey);
            this.refreshStack();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // actionPerformed method.
    // -----------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {
            // Branches compare the event source with each field. Checkbox, file, refresh and
            // parameter events return early; the apply and smooth branches fall through to the
            // end.
            if (event.getSource() == this.chooseFileButton) {
                this.loadChosenFile();
                return;
            } else if (event.getSource() == this.gatherCheckBox) {
                this.refreshStack();
                return;
            } else if (event.getSource() == this.applyButton) {
                // Clears the red pending-change colour set in handleGenericObjectListener, then
                // reruns the sequence on the current ensemble.
                this.applyButton.setForeground(Color.BLACK);
                this.runSequence(false);
            } else if (event.getSource() == this.wiggleCheckBox) {
                this.viewer.setWiggle(this.wiggleCheckBox.isSelected());
                return;
            } else if (event.getSource() == this.altCheckBox) {
                this.viewer.setAlternate(this.altCheckBox.isSelected());
                return;
            } else if (event.getSource() == this.vMinField || event.getSource() == this.vMaxField
                    || event.getSource() == this.traceCountField || event.getSource() == this.offsetMinField
                    || event.getSource() == this.offsetMaxField || event.getSource() == this.distMinField
                    || event.getSource() == this.distMaxField || event.getSource() == this.stepField
                    || event.getSource() == this.thresholdField) {
                // Parameter edits only replot the ensemble the viewer already holds. The sequence
                // is not rerun, so the traces are not reprocessed.
                this.applyParameters();
                this.viewer.plot();
                this.viewer.updateLayout();
                this.viewer.redraw();
                return;
            } else if (event.getSource() == this.smoothCheckBox) {
                // the smooth option is read the next time the parameters are applied.
            } else if (event.getSource() == this.refreshButton) {
                this.refreshStack();
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // updateSelectedTrace method.
    // -----------------------------------------------------
    public void updateSelectedTrace()
    {
        try {
            // Fetched first because both branches update the selection in it.
            DebugFlags debugFlags = this.stackManager.getDebugFlags(this.stackKey);

            // true only when refreshStack drew the gather layer.
            if (this.gatherSelected) {
                RefractionContext context = RefractionContext.getInstance();
                SparseCmpGatherManager gatherManager = context.getSparseCmpGatherManager();
                // The CMP nearest the pick's world coordinates is loaded into this.ensemble.
                // Headers, processing and completion follow, in that order.
                gatherManager.selectNearestCMP(this.pickHandler.worldX, this.pickHandler.worldY, this.ensemble);
                context.getTraceDatabase().traceTable().fillEnsembleHeaders(this.ensemble);
                context.processEnsemble(this.ensemble, true, true);
                context.completeEnsemble(this.ensemble);
                // The gather's l and m are converted to canvas column and row so that the basemap
                // selection matches the chosen gather.
                int column = this.canvas.toColumn(gatherManager.l);
                int row = this.canvas.toRow(gatherManager.m);
                debugFlags.selectCell(column, row);
                this.runSequence(true);
            } else if (debugFlags.selectCell(this.pickHandler.column, this.pickHandler.row)) {
                this.rebinEnsemble();
            }

            CanvasRenderer renderer = this.canvas.getRenderer();
            // Marking the renderer dirty before repaint makes the new selection show.
            renderer.markDirty();
            renderer.repaint();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // runSequence method.
    // -----------------------------------------------------
    protected void runSequence(boolean fromPick)
    {
        try {
            // A null ensemble yields a null result rather than running the sequence.
            if (this.ensemble == null) {
                this.resultEnsemble = null;
            } else {
                // The sequence modifies copyEnsemble only, which keeps this.ensemble intact for
                // later runs.
                this.ensemble.copyToOtherEnsemble(this.copyEnsemble);
                this.resultEnsemble = this.sequenceWorker.work(this.copyEnsemble);
            }

            // Parameters are applied before plotting so that the plot uses the current field
            // values. This also saves the parameter file.
            this.applyParameters();
            this.viewer.setEnsemble(this.resultEnsemble);
            // The plot time in milliseconds is printed together with the result's trace count.
            long startTime = System.currentTimeMillis();
            this.viewer.plot();
            long dt = System.currentTimeMillis() - startTime;
            System.out.println(STRINGS[38] + dt + STRINGS[16] + this.resultEnsemble.traceCount());
            this.viewer.updateLayout();
            this.viewer.redraw();
            // Black clears the red marker that sequence-worker changes set.
            this.applyButton.setForeground(Color.BLACK);
            this.applyButton.repaint();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // rebinEnsemble method.
    // -----------------------------------------------------
    public void rebinEnsemble()
    {

        try {
            // Runs before the selection is read.
            this.prepareEnsemble();
            DebugFlags debugFlags = this.stackManager.getDebugFlags(this.stackKey);

            if (RefractionContext.getInstance().is3D()) {
                // grid binning.
                Grid3D_Conversion grid3D_Conversion = RefractionContext.getInstance().getGrid3DConversion();
                int selectedIndex = this.sizeCombo.getSelectedIndex();
                // P and Q are read after setWorldLocation, so the selection must be set first.
                grid3D_Conversion.setWorldLocation(debugFlags.selection.x, debugFlags.selection.y);
                // Traces are cleared before binning, so the ensemble holds only the new bin.
                ensemble.clearTraces(false);
                RefractionContext.getInstance().ensemble_Bin3D(this.ensemble, grid3D_Conversion.P, grid3D_Conversion.Q,
                        selectedIndex, true);
            } else {
                // line binning.
                GridIndexer gridIndexer;
                gridIndexer = RefractionContext.getInstance().getGridIndexer();

                int selectedIndex = this.sizeCombo.getSelectedIndex();
                // The selection coordinates are mapped to an index, which is passed with the
                // size-combo index to 2D binning.
                int traceIndex = gridIndexer.indexOf(debugFlags.selection.x, debugFlags.selection.y);
                ensemble.clearTraces(false);
                RefractionContext.getInstance().ensemble_Bin2D(this.ensemble, traceIndex, selectedIndex, true);
            }

            // Both binning branches then process and plot through the same sequence run.
            this.runSequence(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // prepareEnsemble method.
    // -----------------------------------------------------
    public void prepareEnsemble()
    {
    }

    // -----------------------------------------------------
    // handleGenericObjectListener method.
    // -----------------------------------------------------
    @Override
    public void handleGenericObjectListener(Object source, Object newValue)
    {
        try {
            if (source == this.viewer) {
            }

            // A new source changes the stack key and the viewer's source and empties the viewer.
            // The basemap is then redrawn for the new stack.
            if (source == this.sourceSelector) {
                System.out.println(STRINGS[25]);
                this.stackKey = this.sourceSelector.getSelectedSource();
                this.viewer.setSource(this.stackKey);
                this.viewer.setEnsemble((Ensemble) null);
                this.refreshStack();
                return;
            }

            if (source == this.dragHandler) {
                // Drag events are acted on only when the handler's action equals 82; all others
                // are ignored.
                if (this.dragHandler.action != 82) {
                    return;
                }

                DebugFlags debugFlags = this.stackManager.getDebugFlags(this.stackKey);
                // The pick updates the stored selection. If no selection remains, prepareEnsemble
                // runs. Listeners of the stack are then notified and the canvas redraws.
                debugFlags.pick(this.dragHandler.x, this.dragHandler.y);

                if (debugFlags.selection == null) {
                    this.prepareEnsemble();
                }

                this.stackManager.fireStackChanged(this.stackKey);
                this.canvas.getRenderer().repaint();
                return;
            }

            if (source == this.sequenceWorker) {
                // Red marks that the sequence changed since the last run; the apply branch and
                // runSequence set it back to black.
                this.applyButton.setForeground(Color.red);
                return;
            }

            if (source == this.pickHandler) {
                // A canvas click leads to gather selection or binning, then a sequence run, in
                // updateSelectedTrace.
                this.updateSelectedTrace();
                return;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // -----------------------------------------------------
    // handleMessenger method.
    // -----------------------------------------------------
    @Override
    public void handleMessenger(Messenger.Message message, Object derivative, Object someObject)
    {
        try {
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }
}
