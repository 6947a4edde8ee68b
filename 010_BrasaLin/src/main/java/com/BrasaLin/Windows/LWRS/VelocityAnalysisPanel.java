/*
 * Builds a split-pane velocity analysis window: the left side stacks a profile widget, a parameter
 * form, a sequence viewer and pick controls, and the right side holds result tabs. The seismic
 * line always comes from the stack widget, and the panel gets notified of changes through listener
 * callbacks. A change from the stack widget or a semblance-recomputed message pushes the line into
 * every result tab. The compute button, or selecting the second tab, redraws the plot. A click on
 * the plot selects the nearest trace in the semblance tab, and the run button packages the form
 * values into a QC action for the refraction model.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QCAction;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Stack.ResampleStore;
import com.BrasaLin.Stack.ResampleTrace;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceViewer;
import com.BrasaLin.Windows.Java2D.Paintables.FloatGrid;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Refraction.Picking.LoopFlags;
import com.BrasaLin.Windows.Shared.LayerWidgetPanel;
import com.BrasaLin.Windows.Stack.StackWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Split panel with the profile, parameter and sequence widgets on the left
 * and the result tabs on the right.
 */
public class VelocityAnalysisPanel extends JSplitPane implements ItemListener, GenericObjectListener.Listener,
        Messenger.Listener, ActionListener, ChangeListener, ApplicationFrame {
    /**
     * One holder instance is handed to the gather panel and every analysis panel, so they all see
     * the same ensemble reference whenever its field is reassigned.
     */
    protected EnsembleHolder holder = new EnsembleHolder();

    protected StackWidget stackWidget;

    protected LayerWidgetPanel layoutContainer = new LayerWidgetPanel();
    protected SequenceViewer sequenceWidget;
    protected EnsembleWorker_Sequence sequenceWorker;
    protected GridLayoutWidget gridWidget;
    protected JTextField startVelocityField;
    protected JTextField endVelocityField;
    protected JTextField traceCountField;
    protected JTextField offsetMinField;
    protected JTextField offsetMaxField;
    protected JTextField smoothingField;
    protected JTextField firstVelocityField;
    protected JTextField lastVelocityField;
    protected JTextField timeStepField;
    /**
     * Fires launchQualityControl through actionPerformed.
     */
    protected JButton runButton;

    protected SemblancePanel semblancePanel;
    protected GatherPanel gatherPanel;
    /**
     * Replaced by a fresh list in createTabPane, which then fills it with three analysis panels.
     */
    protected ArrayList<AnalysisPanel> panels = new ArrayList<AnalysisPanel>();

    protected JTabbedPane tabs = new JTabbedPane();

    /**
     * Fires recompute through actionPerformed.
     */
    protected JButton computeButton;
    protected Canvas2D plotWidget;
    protected JLabel statusLabel = new JLabel("", SwingConstants.LEFT);
    protected LoopFlags pickControl;

    /**
     * Created lazily by the first recompute call; before that, selectClosestTrace cannot run
     * because no picker exists to send it events.
     */
    protected PointPicker userEventHandler;

    /**
     * Returns the stack widget's seismic data, or null if it could not be read.
     */
    public SeismicLine getSeismicData() {
        // Any failure while reading the line is printed and turned into null, so callers only need
        // a null check.
        try{
            SeismicLine t = stackWidget.getSeismicLine();
            return t;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public VelocityAnalysisPanel() {
        super(SwingConstants.VERTICAL);

        // The text fields must exist before the two sides are built, because createParameterForm
        // places these same instances into its grid.
        startVelocityField = new JTextField(strings[4]);
        endVelocityField = new JTextField(strings[25]);
        traceCountField = new JTextField(strings[0]);
        offsetMinField = new JTextField("");
        offsetMaxField = new JTextField(strings[33]);
        smoothingField = new JTextField("");
        firstVelocityField = new JTextField(strings[31]);
        lastVelocityField = new JTextField(strings[36]);
        timeStepField = new JTextField(strings[8]);

        try {
            // The left side must be built first: it creates sequenceWorker, which createTabPane
            // then passes to the gather and analysis panels; in the reverse order they would
            // receive null.
            this.setLeftComponent(this.createSequencePanel());
            this.setRightComponent(this.createTabPane());
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Utility to create the widgets for selecting Sequences
     */
    protected JComponent createSequencePanel()
    {
        try {
            // The stack widget is given this panel, and handleGenericObjectListener refreshes the
            // result tabs when this widget is the event source.
            this.stackWidget = new StackWidget(false, this, 0);
            this.layoutContainer.addWidget(ComponentKind.Profile, this.stackWidget,
                    strings[21]);

            this.sequenceWidget = new SequenceViewer(strings[5],
                    EnsembleWorker_Sequence.SequenceType.Interactive);
            this.sequenceWorker = this.sequenceWidget.getWorker();
            // Registers this panel for the worker's events.
            this.sequenceWorker.addListener(this);

            this.layoutContainer.addWidget(ComponentKind.Diagram, this.createDiagramPanel(),
                    strings[7]);
            this.layoutContainer.addWidget(ComponentKind.Sequence, this.sequenceWidget,
                    strings[1]);

            this.pickControl = new LoopFlags();
            this.layoutContainer.addWidget(ComponentKind.PickControl, this.pickControl,
                    strings[37]);

            return this.layoutContainer;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
        // Reached only when building one of the widgets failed; the constructor then installs null
        // as the left component.
        return null;
    }

    protected JComponent createTabPane() {
        try {
            // Tab order matters elsewhere: index 0 is the semblance panel and index 1 is the plot
            // tab that stateChanged and selectClosestTrace rely on.
            this.tabs.addChangeListener(this);

            this.semblancePanel = new SemblancePanel(null);
            this.tabs.addTab(strings[10], this.semblancePanel);

            LinearLayoutWidget vertical = LinearLayoutWidget.vert(3, null);
            {
                // Button and status label share one row above the plot canvas; the canvas gets
                // weight 10 so it takes the spare space.
                LinearLayoutWidget horizontal = vertical.createHorizontal(3, null, 0);
                this.computeButton = horizontal.createButton(strings[30], this, 0);
                horizontal.addComponent(this.statusLabel, 10);

                this.plotWidget = new Canvas2D(false);
                vertical.addComponent(this.plotWidget, 10);
            }
            this.tabs.addTab(strings[18], vertical);

            this.gatherPanel = new GatherPanel(this.holder,
                    null, this.sequenceWorker);
            this.tabs.addTab(strings[20], this.gatherPanel);

            this.panels = new ArrayList();
            // Three analysis panels, labelled with the same prefix plus 1, 2 and 3, all sharing
            // the holder and the sequence worker.
            for (int i=1; i<=3; ++i) {
                AnalysisPanel panel = new AnalysisPanel(this.holder,
                        null, this.sequenceWorker);
                this.panels.add(panel);
                this.tabs.addTab(strings[35] + Integer.toString(i), panel);
            }

            return this.tabs;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    /**
     * Utility to create the user interface with buttons and options
     */
    protected JComponent createDiagramPanel() {
        try {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(4, null);
            // Form, highlighted instructions and run button are stacked top to bottom, and the
            // final stretch keeps them packed at the top.
            layout.addComponent(this.createParameterForm(),0);
            {
                JLabel pickInstructions = new JLabel(strings[17]);
                pickInstructions.setBorder(BorderFactory.createRaisedBevelBorder());
                pickInstructions.setBackground(Color.yellow);
                layout.addComponent(pickInstructions, 0);
            }
            this.runButton = layout.createButton(strings[6], this, 0);
            layout.addStretch(10);

            return layout;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    protected JComponent createParameterForm() {
        try {
            GridLayoutWidget grid = new GridLayoutWidget(0, strings[2]);

            int l = 0;
            grid.addSimple(l++, new JLabel(strings[28]), this.startVelocityField);
            grid.addSimple(l++, new JLabel(strings[14]), this.endVelocityField);
            grid.addSimple(l++, new JLabel(strings[27]), this.traceCountField);
            grid.addSimple(l++, new JLabel(strings[19]), this.offsetMinField);
            grid.addSimple(l++, new JLabel(strings[23]), this.offsetMaxField);

            grid.addSimple(l++, new JLabel(strings[3]), this.smoothingField);

            grid.addSimple(l++, new JLabel(strings[34]), this.timeStepField);
            grid.addSimple(l++, new JLabel(strings[22]), this.firstVelocityField);
            grid.addSimple(l++, new JLabel(strings[29]), this.lastVelocityField);

            return grid;
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    /**
     * Copies the values of the parameter fields into the given stack parameters.
     */
    protected void applyParameters(StackParameters p) {
        try {
            // Turns automatic mode off so the explicit values below take effect.
            p.autoMode = false;

            double firstVMin = Tools_Widget.extractDouble(this.firstVelocityField, 0.0, 0.0, 25000.0);
            // The bound passed for each maximum is the minimum just read plus 100, so every
            // minimum must be extracted before its maximum; a first velocity of 1500, for example,
            // makes 1600 that bound.
            double firstVMax = Tools_Widget.extractDouble(this.lastVelocityField, 0.0, firstVMin + 100.0, 30000.0);
            p.setFirstVelocityRange(firstVMin, firstVMax);

            double vMin = Tools_Widget.extractDouble(this.startVelocityField, 1000.0, 10.0, 25000.0);
            double vMax = Tools_Widget.extractDouble(this.endVelocityField, 7000.0, vMin + 100.0, 30000.0);
            // The trace count is read as an integer with bounds 20 and 200, unlike the other
            // fields, which are read as doubles.
            int traceCount = Tools_Widget.extractInteger(this.traceCountField,50 , 20, 200);
            p.setVelocityRange(vMin, vMax);
            p.setTraceCount(traceCount);

            double offsetMin = Tools_Widget.extractDouble(this.offsetMinField, 100.0, 0.0, 3000.0);
            double offsetMax = Tools_Widget.extractDouble(this.offsetMaxField, 2000.0, offsetMin + 100.0, 100000.0);
            double smoothing = Tools_Widget.extractDouble(this.smoothingField, 8.0,  1.0, 32.0);
            p.setOffsetRange(offsetMin, offsetMax);
            p.setSmoothing(smoothing);

            double timeStep = Tools_Widget.extractDouble(this.timeStepField, 25.0, 5.0, 200.0);
            p.setTimeStep(timeStep);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        try {
            System.out.println(strings[24] + this.tabs.getSelectedIndex());
            // Switching to the plot tab redraws it from the current line; switching to any other
            // tab does nothing here.
            if (this.tabs.getSelectedIndex() == 1) {
                this.recompute();
            }
        }
        catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.runButton) {
                this.launchQualityControl();
                return;
            }
            // Events from any other source are ignored.
            if (e.getSource() != this.computeButton) return;

            this.recompute();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void recompute() {
        try {
            this.statusLabel.setText(" ");
            this.statusLabel.setForeground(Color.red);

            SeismicLine data = this.getSeismicData();
            this.plotWidget.setTitle(strings[12]);
            GraphView graph = this.plotWidget.getGraphView();
            // Layers, overlays and handlers are all cleared on every call, so the point picker is
            // re-attached only when usable data is drawn; otherwise the plot does not accept
            // picks.
            graph.clearLayers();
            graph.clearOverlays();
            graph.clearHandlers();

            if (this.userEventHandler == null) {
                this.userEventHandler = new PointPicker(1);
                this.userEventHandler.addListener(this);
            }

            // Checks run from most to least basic: no line, line not ready, then no usable traces.
            // Each failure leaves an empty plot with a red status message.
            if (data == null) {
                this.statusLabel.setText(strings[26]);
            } else if (!data.getState().isReady()) {
                this.statusLabel.setText(strings[16]);
            } else if (data.getTraces().getUsableCount() < 1) {
                this.statusLabel.setText(strings[15]);
            } else {
                FloatGrid map = data.getGrid();
                graph.addGrid(map, -9999);
                graph.addTraces(data.getTraces(), -9999);
                graph.addHandler(this.userEventHandler);
            }
            // Layer type and refresh run in every branch, so an empty plot is still redrawn.
            graph.getLayerSettings().setLayerType(RenderMode.PlotLayerType.Inverted);
            graph.refresh();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected void selectClosestTrace() {
        try {
            // Runs only after a pick, so the picker exists; a null line causes an exception here
            // that the catch block reports.
            ResampleStore traces = this.getSeismicData().getTraces();
            int index = this.userEventHandler.pickedIndex;

            // Finds the trace whose position is nearest the picked index. Traces with no samples
            // get 10 added, so they only win when nothing else is close. Example: with the pick at
            // 40, an empty trace at 41 scores 11 and a filled one at 45 scores 5, so the filled
            // one is chosen. Because of the strict less-than, the first trace wins ties.
            int smallestDistance = 100000;
            int smallestIndex = 0;
            for (int i = 0; i < traces.size(); ++i) {
                ResampleTrace t = traces.getTrace(i);
                int distance = Math.abs(t.position - index);
                if (t.getCount() < 1) { distance += 10; }
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    smallestIndex = i;
                }
            }

            this.semblancePanel.selectTrace(smallestIndex);
            // Moving to tab 0 shows the semblance panel; stateChanged only recomputes for tab 1,
            // so this triggers no redraw.
            this.tabs.setSelectedIndex(0);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Builds a QC action from the current data and parameters and hands it on for execution.
     */
    public void launchQualityControl() {
        try {
            QCAction action = new QCAction();

            action.seismicLine = this.getSeismicData();
            // Both checks stop with an error dialog before anything is sent to the model.
            if (action.seismicLine == null) {
                JOptionPane.showMessageDialog(null, strings[13],"", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (action.seismicLine.getTraceCount() < 1) {
                JOptionPane.showMessageDialog(null, strings[9],"", JOptionPane.ERROR_MESSAGE);
                return;
            }

            this.applyParameters(action.parameters);

            // The worker reads its widget values first, so the action carries the current sequence
            // settings along with the form parameters.
            this.sequenceWorker.getParametersFromWidgets();
            action.sequenceWorker = this.sequenceWorker;

            // Execution is handed to the shared model instance; this panel does not wait for a
            // result.
            RefractionModel.getInstance().execute(action);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void refreshPanels() {
        try {
            // Each panel calls getSeismicData itself, so the line is fetched once per tab (five
            // times in total).
            this.semblancePanel.setSeismicLine(this.getSeismicData());
            this.gatherPanel.setSeismicLine(this.getSeismicData());
            for (AnalysisPanel panel : this.panels) {
                panel.setSeismicLine(this.getSeismicData());
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void handleMessenger(Messenger.Message message, Object arg1, Object arg2) {
        try {
            // Other message types are ignored.
            if (message == Messenger.Message.ProfileSemblanceRecomputed) {
                this.refreshPanels();
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    public void handleGenericObjectListener(Object source, Object message) {
        try {
            // Pick events select a trace; stack widget events refresh the tabs; events from any
            // other source are dropped.
            if (source == this.userEventHandler) {
                this.selectClosestTrace();
                return;
            }
            if (source != this.stackWidget) return;
            this.refreshPanels();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String getFrameTitle() {
        return strings[11];
    }

    @Override
    public String getWindowKey() {
        return strings[32];
    }

    @Override
    public boolean allowsMultipleInstances() {
        // Returning true lets the application open several of these windows at once.
        return true;
    }

    @Override
    public String getIconName() {
        return strings[5];
    }

    /**
     * Mutable wrapper so several panels can share a replaceable ensemble reference.
     */
    public static class EnsembleHolder {
        public Ensemble ensemble;
    }

    /**
     * Set to an empty string when the class loads and changed only through the setter.
     */
    private static String logPrefix;
    /**
     * Filled once by the static initializer with 38 entries, which give every label, title and
     * message in the class.
     */
    private static final String[] strings;

    public static void setLogPrefix(String p) {
        logPrefix = p;
    }

    public static String getLogPrefix() {
        return logPrefix;
    }

    static {
        // Entries are filled in order across both blocks, so the second block continues at the
        // index where the first one stopped.
        setLogPrefix("");
        String[] table = new String[38];
        int count = 0;

        // two blocks of length-prefixed chunks; the length of each block's first chunk is not stored in it
        String[] blocks = { "", "" };

        for (int block = 0; block < blocks.length; block++) {
            String source = blocks[block];
            int length = source.length();
            // The first chunk of each block has a fixed length, 3 in the first block and 4 in the
            // second. After that, each chunk's length is the character that follows the previous
            // chunk.
            int chunkLength = block == 0 ? 3 : 4;
            int blockKey = block == 0 ? 3 : 35;
            // pos starts at -1 so the first increment lands on 0. After each chunk, pos moves onto
            // its length character, and the next increment steps past it. With a first length of
            // 3, characters 0 to 2 are read and character 3 gives the next length.
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    // Each character is XORed with the block key combined with a mask that repeats
                    // every seven characters within the chunk.
                    switch (n % 7) {
                        case 0: mask = 22; break;
                        case 1: mask = 64; break;
                        case 2: mask = 49; break;
                        case 3: mask = 2; break;
                        case 4: mask = 110; break;
                        case 5: mask = 105; break;
                        default: mask = 109; break;
                    }
                    chars[n] = (char) (chars[n] ^ (blockKey ^ mask));
                }
                // Each recovered chunk is interned and stored as the next table entry.
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                // The block ends when the position reaches the end of its source string.
                if (pos >= length) break;
                chunkLength = source.charAt(pos);
            }
        }

        strings = table;
    }

}
