package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.ModePanel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.Picking.RefractionModeCombo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PeakPickerWorker extends EnsembleWorker_Base implements
        IParameterWidgetListener, ActionListener, ItemListener,
        GenericObjectListener.Listener {

    // Ensemble exposed as output 0.
    protected Ensemble pickedEnsemble = null;

    protected float[] sampleBuffer = null;

    // Multi-tab editor widget containing all picker UI sections.
    protected JTabbedPane tabs;

    // Relative amplitude threshold used during pick evaluation.
    protected SliderWidget thresholdSlider;

    // Pick name field (shown disabled).
    protected JTextField pickNameField;

    // Refraction/Mode panel selector.
    protected RefractionModeCombo pickWidget;

    // Button that requests a pick run.
    protected JButton actionButton;

    // Option checkbox, stored in the parameters.
    protected JCheckBox optionCheckBox;

    // Peak-pick controls.
    protected JCheckBox peakCheckBox;
    protected JTextField peakWidthField;

    // Range limit controls.
    protected JCheckBox rangeCheckBox;
    protected JTextField rangeField;

    // Trace filter controls.
    protected JCheckBox overrideCheckBox;
    protected JTextField lowerBoundField;
    protected JTextField upperBoundField;

    // Cleared when the action button is pressed.
    public boolean pickRequested = false;

    // Human-readable component name.
    protected String displayName;

    public PeakPickerWorker(){
        // Human-readable component display name.
        displayName = strings[49];
        try{
            // Worker configuration.
            overlayPaintable = true;
            cursorTracker = true;
            workerTitle = strings[36];
            EchoPanel = strings[42];
            pickX = strings[46];
            resetButton = true;
        }catch(Exception e){ ExceptionMonitor.add(e); }
    }
    public String uniqueID(){
    	try{ return strings[5];
        } catch(Exception e){ ExceptionMonitor.add(e); return ""; }
    }

    /*
     * Update parameters with the query widget (if any); inform about change
     */
    public void handleParameterWidgetChanged( Object caller ) {
        try{
            saveParameters( true );
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }

    /*
     * Update parameters with the query widget (if any); don't inform about change
     */
    public void getParametersFromWidget() {
        try{
            if (tabs == null)
                return;

            saveParameters( false );
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }



    @Override
    public boolean hasEditorWidget() { return true; }

    public void reloadEditorWidgetFromParams() { }

    /**
     * Build or return the cached editor widget for this component.
     * This UI exposes threshold controls, output mode selection,
     * and additional options based on whether refraction mode is active.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {

            if( tabs == null ) {
                RefractionProject project = RefractionProject.getInstance();

                boolean is_refraction = project.isRefractionMode();

                tabs = new JTabbedPane();

                LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
                tabs.addTab(strings[7], layout);

                double threshold_value = topStatusPanel.double_get(strings[51], 0.80);
                thresholdSlider =

                		new SliderWidget(this, null, strings[51], 0,
                				threshold_value, 0.01, 1.0);

                thresholdSlider.setRangeLocked(false);

                Tools_FontChanger.changeSizeOfFont(thresholdSlider, -1, null, true);

                layout.addComponent(thresholdSlider, 0);

                pickNameField = new JTextField(strings[12]);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);

                pickWidget = new RefractionModeCombo();
                pickWidget.getListener().addListener(this);

                LinearLayoutWidget tool_bar_widget = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[4], 0);

                LinearLayoutWidget action_line = tool_bar_widget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                action_line.addComponent(new JLabel(strings[39]), 0);
                action_line.addComponent(pickNameField, 10);
                action_line.addComponent(new JLabel(strings[8]), 0);

                action_line.addComponent(pickWidget, 0);

                String action_text = "";
                if(is_refraction){
                	action_text = strings[18];
                    if(getStringsCache() == null)
                        action_text = PeakPickerWorker.strings[33];
                }else
                    action_text = PeakPickerWorker.strings[33];

                actionButton = layout.createButton(action_text, this, 0);

                layout.addStretch(10);

                // The peak picking tab is only shown for Refraction.
                if(is_refraction){
                    LinearLayoutWidget pick_layout = LinearLayoutWidget.vert(3, null);
                    tabs.addTab(strings[29], pick_layout);


                    peakCheckBox = new JCheckBox(strings[40]);
                    boolean peak_pick_enabled = topStatusPanel.bool_get(strings[6], false);
                    peakCheckBox.setSelected(peak_pick_enabled);
                    peakCheckBox.addActionListener(this);

                    double peakWidth = topStatusPanel.double_get(strings[50], 200.0);
                    peakWidthField = new JTextField(Double.toString(peakWidth));
                    peakWidthField.addActionListener(this);

                    tool_bar_widget = pick_layout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, strings[52], 0);
                    tool_bar_widget.addComponent(new JLabel(strings[57]), 0);
                    tool_bar_widget.addComponent(peakWidthField, 10);
                    tool_bar_widget.addComponent(peakCheckBox, 0);

                    rangeCheckBox = new JCheckBox(strings[56]);
                    rangeCheckBox.addActionListener(this);
                    boolean range_enabled = topStatusPanel.bool_get(strings[9], false);
                    rangeCheckBox.setSelected(range_enabled);

                    rangeField = new JTextField();
                    rangeField.addActionListener(this);
                    rangeField.setText(strings[48]);
                    if( topStatusPanel.double_exists( strings[10] )){
                        double range_value = topStatusPanel.double_get(strings[10], 100.0);
                        rangeField.setText(Double.toString(range_value));
                    }

                    tool_bar_widget = pick_layout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, strings[25], 0);
                    tool_bar_widget.addComponent(rangeCheckBox, 0);
                    tool_bar_widget.addComponent(rangeField, 10);
                    rangeField.setEditable(rangeCheckBox.isSelected());
                    rangeField.setEnabled(rangeCheckBox.isSelected());

                    LinearLayoutWidget option_layout = pick_layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[2], 0);

                    optionCheckBox = new JCheckBox(strings[11]);
                    boolean option_enable = topStatusPanel.bool_get(strings[41], false);
                    optionCheckBox.setSelected(option_enable);
                    optionCheckBox.addActionListener(this);

                    option_layout.addComponent(optionCheckBox, 0);

                    option_layout.addComponent(new JLabel(strings[34]), 0);

                    pick_layout.addStretch(10);
                }

                layout = LinearLayoutWidget.vert(3, null);
                tabs.addTab(strings[19], layout);

                GridLayoutWidget pick_offset_layout = layout.createGridLayoutWidget(0, strings[22], 0);

                int on = 0;

                overrideCheckBox = new JCheckBox(strings[58]);
                overrideCheckBox.setSelected( topStatusPanel.bool_get(strings[35], false) );

                pick_offset_layout.addComponent(overrideCheckBox, on, 1, 1.0, 10.0);
                on++;

                lowerBoundField = new JTextField(topStatusPanel.string_get(strings[45], ""));
                upperBoundField = new JTextField(topStatusPanel.string_get(strings[0], strings[28]));

                pick_offset_layout.addSimple(on++, new JLabel(strings[44]), lowerBoundField);
                pick_offset_layout.addSimple(on++, new JLabel(strings[38]), upperBoundField);

                layout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
            }
            return tabs;
        } catch(Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Set a signal refresh ('pick') flag.
     */
    public void markPickNeeded() {
        try{
            topStatusPanel.bool_put(strings[3], true);
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }

    /*
     * When a refraction or mode panel is changed the pick type should
     * be updated.
     */
    public void handleGenericObjectListener(Object handler, Object caller) {
        try {
            if (handler != pickWidget)
                return;

            if (ModePanel.getInstance().pickingActive)
                broadcast(this, strings[31]);
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }

    /**
     * Persist current widget selections into ParameterTree values.
     * When state changed, broadcast is used to notify UI/consumers.
     */
    protected void saveParameters(boolean fireHasChanged) {
    	try {
            try{
                topStatusPanel.double_put(strings[53], thresholdSlider.getDoubleValue());
                topStatusPanel.string_put(strings[43], pickNameField.getText());
                topStatusPanel.bool_put(strings[17], overrideCheckBox.isSelected());

                topStatusPanel.double_put(strings[16], Tools_Widget.extractDouble(lowerBoundField, 0.0, 0.0, 1000000.0));
                topStatusPanel.double_put(strings[21], Tools_Widget.extractDouble(upperBoundField, 0.0, 0.0, 1000000.0));

                if(optionCheckBox != null)
                    topStatusPanel.bool_put(strings[1], optionCheckBox.isSelected());
            }catch(Exception e){ throw e; }

            try{
                if(peakCheckBox != null){
                    topStatusPanel.bool_put(strings[14], peakCheckBox.isSelected());
                }
            }catch(Exception e){ throw e; }

            try{
                if(peakWidthField != null)
                    topStatusPanel.double_put(strings[47], Tools_Widget.extractDouble(peakWidthField, 200.0, 1.0, 1000.0));
            }catch(Exception e){ throw e; }

            try{
                if (rangeCheckBox != null) {
                    topStatusPanel.bool_put(strings[20], (rangeCheckBox.isSelected()));
                    topStatusPanel.double_put(strings[32], (Tools_Widget.extractDouble(rangeField, 100.0, 0.0, 200000.0)));
                    rangeField.setEditable(rangeCheckBox.isSelected());
                    rangeField.setEnabled(rangeCheckBox.isSelected());
                }
            }catch(Exception e){ throw e; }

            try{
                if (fireHasChanged)
                    broadcast(this, strings[55]);
            } catch(Exception e){ throw e; }
    	} catch(Exception e){ ExceptionMonitor.add(e); }
    }


    /*
     * Return the column name where the pick should be stored
     */
    public String getColumnName() {
        try{
            return strings[26];
        } catch(Exception e){ ExceptionMonitor.add(e); return ""; }
    }

    /*
     * Save parameters and inform about the change.
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent evt) {
        try{
            saveParameters( true );
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }



    public void actionPerformed(ActionEvent evt) {
        try {
            if (actionButton == evt.getSource()) {

                pickRequested = false;
                saveParameters(false);
                broadcast(this, strings[30]);
                return;
            }

            /*
             * Update parameters when the user hits return in an editable
             * field or when a checkbox is changed.
             */
            saveParameters(true);
        } catch(Exception e){ ExceptionMonitor.add(e); }
    }



    /**
     * Core picking workflow: optionally filter traces, pick events with
     * the user's threshold, optionally limit the range and register the pick.
     */
    protected void work(Ensemble ensemble) throws Exception {
    try {
        boolean filter_enable = false;
        double filter_min = 0;
        double filter_max = 100000;

        boolean is_geo_spark = getIsRunningInGeoSpark();

        // Optional trace filter.
        if (keyHandler != null && keyHandler.active) {

            try{
            filter_enable = topStatusPanel.bool_get(strings[35], false);
            filter_min = topStatusPanel.double_get(strings[45], 0.0);
            filter_max = topStatusPanel.double_get(strings[0], 0.0);
            if (filter_enable){
                ensemble.filter(strings[37], strings[27], filter_min, filter_max);
            }
        } catch(Exception e){ throw e; }
        }

        // Refraction mode decides whether a default plot style is added.
        boolean is_refraction = false;
        if (!is_geo_spark) {
            RefractionProject project = RefractionProject.getInstance();
            is_refraction = project.isRefractionMode();
        }


        pickedEnsemble = ensemble;
        boolean save_rest = topStatusPanel.bool_get(strings[41], false);
        double threshold_relative =
                topStatusPanel.double_get(strings[51], 0.80);

        // Clamp the threshold to [0.01, 0.99].
        threshold_relative = Math.max(threshold_relative, 0.01);
        threshold_relative = Math.min(threshold_relative, 0.99);

        String pickName = strings[26];

        topStatusPanel.string_get(strings[15], EventType.Peak.name());
        topStatusPanel.bool_get(strings[13], false);
        boolean doPeakPick = topStatusPanel.bool_get(strings[6], false);
        float window = 0f;
        double doubleWindow = topStatusPanel.double_get(strings[50], 200.0);
        EventType am = ModePanel.getInstance().getEventType();

        try {
        EnsembleEvents.pickEvents(ensemble, pickName, am, (float)threshold_relative, doPeakPick, window, (float)doubleWindow, filter_enable, filter_min, filter_max);

        if (save_rest)
            EnsembleEvents.saveRest(ensemble, pickName, am);
        }catch(Exception e){ throw e; }

        boolean override_range = topStatusPanel.bool_get(strings[9], false);
        if (override_range) {
            double range = topStatusPanel.double_get(strings[10], 100.0);
            EnsembleEvents.limitRange(ensemble, pickName, 0f, (float) range);
        }
        // Register the pick; outside refraction mode also add a plot style.
        try{
        ensemble.pickPlotData().addRequiredPick( pickName );

        if( !is_refraction ) {
            ensemble.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
        }
        } catch(Exception e){ throw e; }

        shiftSlider = true;
        hoverLayer = pickName;
        } catch(Exception e){ ExceptionMonitor.add(e); bottomStatusPanel = false; sectionPlot = e.getMessage(); }
    }

    /*
     * Manage component outputs
     */
    // Number of selectable outputs exposed by this worker.
    public int outputCount() {
        return 1;
    }

    public String outputName(int output) throws Exception {
        try{
            switch (output) {
                case 0:
                    return strings[24];
            }
        } catch(Exception e){ throw e; }
        return strings[23];
    }

    // Return the ensemble currently exposed by the requested output index.
    public Ensemble output(int output) throws Exception {
        try{
            switch (output) {
                case 0:
                    return pickedEnsemble;
            }
        } catch(Exception e){ throw e; }
        return null;
    }

    /**
     * Output 0 is valid once an ensemble has been picked; other outputs are invalid.
     */
    public boolean outputValid(int output) throws Exception {
        try{
            switch (output) {
                case 0:
                    return pickedEnsemble != null;
            }
        } catch(Exception e){ throw e; }
        return false;
    }

    private static String[] stringsCache;

    public static void setStringsCache(String[] strings) {
        stringsCache = strings;
    }

    public static String[] getStringsCache() {
        return stringsCache;
    }

    private static final String[] strings;
    static {
        String[] decoded = new String[59];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;

        setStringsCache(new String[2]);

        int key = 79;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Switch to the second encoded block.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 48;
            secondPart = true;
        }
        strings = decoded;
    }
}
