/*
 * Provides a pipeline worker that computes a named pick on each ensemble passed to it, together
 * with a tabbed Swing editor for its settings. The editor controls write their values into the
 * shared params store through storeParameters, which may also broadcast a change message. Later,
 * work reads those params back, optionally filters the traces, computes the picks through
 * EnsembleHelper, and may refine them or limit their range before registering the pick for
 * plotting. The ensemble that work last handled is kept in currentEnsemble and exposed as the
 * single output. editorWidget must run before storeParameters can read any widget, because every
 * control stays null until then.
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
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionHub;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.RefractionSource;
import com.BrasaLin.Windows.Refraction.Picking.PickingWidget;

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

public class PeakPickerWorker extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    /**
     * Set by work before any picks are computed. It is returned by output(0), and outputValid
     * reports false until work has run once.
     */
    protected Ensemble currentEnsemble = null;
    protected float[] samples = null;
    /**
     * Null until editorWidget first runs. It also marks whether the widget fields exist, which is
     * why getParametersFromWidget checks it.
     */
    protected JTabbedPane tabs;
    protected SliderWidget thresholdSlider;
    protected JTextField pickNameField;
    protected PickingWidget pickWidget;
    protected JButton runButton;
    /**
     * This field and the range and distance controls below are created only when the refraction
     * model is modelled. Otherwise they stay null, and storeParameters checks for that.
     */
    protected JCheckBox extraCheckBox;
    protected JCheckBox secondCheckBox;
    protected JTextField distanceField;
    protected JCheckBox rangeCheckBox;
    protected JTextField rangeField;
    protected JCheckBox filterCheckBox;
    protected JTextField lowField;
    protected JTextField highField;
    /**
     * Cleared when the run button is pressed.
     */
    public boolean runRequested = false;
    protected String displayName;
    /**
     * Table of labels and parameter keys, read by index throughout the class. It is filled once in
     * the static initializer.
     */
    private static final String[] strings;
    /**
     * A five-element array set in the static initializer. editorWidget checks whether it is null
     * to choose the run button label.
     */
    private static int[] decodeBuffer;

    static {
        // Decodes the obfuscated string table: two encoded blocks, each chunk prefixed by its length.
        String[] _stack = new String[59];
        int idx = 0;
        setDecodeBuffer(new int[5]);
        String s = "";
        int n = "".length();
        int blockSize = 27;
        int i = -1;
        int key = 99;
        boolean secondBlock = false;
        while (true) {
            i++;
            String block = s.substring(i, i + blockSize);
            char[] chars = block.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask = switch (k % 7) { case 0 -> 126; case 1 -> 93; case 2 -> 90; case 3 -> 125; case 4 -> 89; case 5 -> 95; default -> 110; };
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            String token = new String(chars).intern();
            _stack[idx++] = token;
            i += blockSize;
            // When characters remain, the next character gives the length of the following chunk.
            // When they run out, the loop makes a second pass with key 60 and then stops.
            if (i < n) {
                blockSize = s.charAt(i);
                continue;
            }
            if (secondBlock) break;
            s = "";
            n = "".length();
            blockSize = '\n';
            i = -1;
            key = 60;
            secondBlock = true;
        }
        strings = _stack;
    }

    /**
     * Fills in the worker's metadata. Any exception is logged to ExceptionMonitor and is not
     * rethrown, so construction always completes.
     */
    public PeakPickerWorker() {
        displayName = strings[45];

        try {
            enabled = true;
            visible = true;
            title = strings[19];
            category = strings[8];
            description = strings[14];
            selectable = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[27];
    }

    /**
     * Slider callback. It stores every parameter and broadcasts the change.
     */
    public void handleParameterWidgetChanged(Object source) //IParameterWidgetListener
    {
        try {
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Before the editor is built, the widget fields are null, so storeParameters would
            // raise and log a NullPointerException.
            if (null == tabs) return;
            storeParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try {
            int idx1 = 0;
            // Widgets are built only once. Later calls return the same pane.
            if (null == tabs) {
                RefractionModel2 m = RefractionModel2.getInstance();
                // Decides whether the Picking tab is built and which label the run button gets.
                boolean isModelled = m.isModelled();

                tabs = new JTabbedPane();

                LinearLayoutWidget layout0 = LinearLayoutWidget.vert(3, null);
                LinearLayoutWidget layout1 = null;
                GridLayoutWidget gridLayout = null;

                tabs.addTab(strings[10], layout0);

                { //- Parameters
                    //- Threshold
                    double tValue = params.double_get(strings[51], 0.8);
                    // This worker is passed as the listener, so slider moves reach
                    // handleParameterWidgetChanged.
                    thresholdSlider = new SliderWidget(this, null, strings[51], 0, tValue, .01, 1.0);
                    thresholdSlider.setRangeLocked(false);

                    Tools_FontChanger.changeSizeOfFont(thresholdSlider, -1, null, true);

                    layout0.addComponent(thresholdSlider, 0);

                    //- Name and create pick
                    pickNameField = new JTextField(strings[13]);
                    pickNameField.addActionListener(this);
                    // The field is disabled because work always uses strings[13] as the pick name,
                    // whatever the field holds.
                    pickNameField.setEnabled(false);

                    pickWidget = new PickingWidget();
                    // Changes in the picking widget reach handleGenericObjectListener.
                    pickWidget.getChangeListener().addListener(this);

                    layout1 = layout0.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[42], 0);
                    {
                        LinearLayoutWidget layout2 = layout1.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                        layout2.addComponent(new JLabel(strings[17]), 0);
                        layout2.addComponent(pickNameField, 10);

                        layout2.addComponent(new JLabel(strings[31]), 0);
                        layout2.addComponent(pickWidget, 0);
                    }

                    String buttonName = "";
                    // The label is strings[56] only when the model is modelled and the decode
                    // buffer is non-null. Every other case gets strings[15].
                    if (isModelled) {
                        buttonName = strings[56];
                        if (null == getDecodeBuffer()) {
                            buttonName = strings[15];
                        }
                    } else {
                        buttonName = strings[15];
                    }

                    runButton = layout0.createButton(buttonName, this, 0);
                    layout0.addStretch(10);
                }

                // The Picking tab exists only for a modelled model, and its controls stay null
                // otherwise.
                if (isModelled) { //- Picking
                    layout0 = LinearLayoutWidget.vert(3, null);

                    tabs.addTab(strings[12], layout0);

                    secondCheckBox = new JCheckBox(strings[20]);
                    boolean secondPickEnabled = params.bool_get(strings[57], false);
                    secondCheckBox.setSelected(secondPickEnabled);
                    secondCheckBox.addActionListener(this);

                    // A default of 200 appears as the text "200.0" when no value is stored.
                    double maximumSecondPickDistanceMillisecond = params.double_get(strings[30], 200);
                    distanceField = new JTextField(Double.toString(maximumSecondPickDistanceMillisecond));
                    distanceField.addActionListener(this);

                    layout1 = layout0.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[53], 0);
                    layout1.addComponent(new JLabel(strings[54]), 0);
                    layout1.addComponent(distanceField, 10);

                    layout1.addComponent(secondCheckBox, 0);

                    rangeCheckBox = new JCheckBox(strings[0]);
                    rangeCheckBox.addActionListener(this);
                    boolean stretchEnabled = params.bool_get(strings[39], false);
                    rangeCheckBox.setSelected(stretchEnabled);

                    rangeField = new JTextField();
                    rangeField.addActionListener(this);
                    // The placeholder text is replaced only when a stored value exists for
                    // strings[26].
                    rangeField.setText(strings[58]);
                    if (params.double_exists(strings[26])) {
                        double stretchMax = params.double_get(strings[26], 100.0);
                        rangeField.setText(Double.toString(stretchMax));
                    }

                    layout1 = layout0.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[40], 0);
                    layout1.addComponent(rangeCheckBox, 0);
                    layout1.addComponent(rangeField, 10);

                    // The range field is usable only while its checkbox is selected.
                    // storeParameters keeps this in sync afterwards.
                    rangeField.setEditable(rangeCheckBox.isSelected());
                    rangeField.setEnabled(rangeCheckBox.isSelected());

                    layout1 = layout0.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[22], 0);
                    extraCheckBox = new JCheckBox(strings[11]);
                    boolean keepMemory = params.bool_get(strings[48], false);
                    extraCheckBox.setSelected(keepMemory);
                    extraCheckBox.addActionListener(this);

                    layout1.addComponent(extraCheckBox, 0);
                    layout1.addComponent(new JLabel(strings[21]), 0);
                    layout0.addStretch(10);
                }

                { //- Plot
                    layout0 = LinearLayoutWidget.vert(3, null);

                    tabs.addTab(strings[32], layout0);

                    gridLayout = layout0.createGridLayoutWidget(0, strings[1], 0);
                    {
                        idx1 = 0;

                        // No listener is attached to this checkbox or to the low and high fields.
                        // Their values reach params only when another control or
                        // getParametersFromWidget calls storeParameters.
                        filterCheckBox = new JCheckBox(strings[5]);
                        filterCheckBox.setSelected(params.bool_get(strings[29], false));
                        gridLayout.addComponent(filterCheckBox, idx1++, 1, 1.0, 10.0);

                        // The low bound defaults to empty text, and the high bound defaults to
                        // strings[44].
                        lowField = new JTextField(params.string_get(strings[34], ""));
                        highField = new JTextField(params.string_get(strings[50], strings[44]));

                        gridLayout.addSimple(idx1++, new JLabel(strings[38]), lowField);
                        gridLayout.addSimple(idx1++, new JLabel(strings[6]), highField);
                    }
                    layout0.addStretch(10);
                }

                //-- Adjust fonts
                Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
            }
            return null == tabs ? tabs : tabs;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // The exception is logged and then rethrown, so the caller also sees that building the
            // editor failed.
            throw e;
        }
    }

    public void markConfigured() {
        try {
            // Records in params that the worker has been configured.
            params.bool_put(strings[7], true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object source, Object data) //GenericObjectListener.Listener
    {
        try {
            // Events from any other source are ignored. Picking-widget changes are broadcast only
            // while the hub's autoUpdate is on.
            if (source != pickWidget) return;
            RefractionHub h = RefractionHub.getInstance();
            if (h.autoUpdate) {
                broadcast(this, strings[46]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Copies the widget values into params, converting text fields with
     * Tools_Widget.extractDouble. Each inner catch only rethrows, so the first failure skips every
     * later step, including the broadcast, and is logged once by the outer catch.
     */
    protected void storeParameters(boolean doBroadcast) {
        try {
            try {
                params.double_put(strings[9], thresholdSlider.getDoubleValue());
                params.string_put(strings[2], pickNameField.getText());

                //- Rendering

                params.bool_put(strings[55], filterCheckBox.isSelected());
                params.double_put(strings[41], Tools_Widget.extractDouble(lowField, 0, 0, 1e6));
                params.double_put(strings[4], Tools_Widget.extractDouble(highField, 0, 0, 1e6));

                // Null for an unmodelled model, because the Picking tab was never built.
                if (null != extraCheckBox) {
                    params.bool_put(strings[16], extraCheckBox.isSelected());
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (null != secondCheckBox) params.bool_put(strings[43], secondCheckBox.isSelected());
            } catch (Exception e) {
                throw e;
            }

            try {
                if (null != distanceField) params.double_put(strings[35], Tools_Widget.extractDouble(distanceField, 200, 1, 1000));
            } catch (Exception e) {
                throw e;
            }

            try {
                if (null != rangeCheckBox) {
                    params.bool_put(strings[23], rangeCheckBox.isSelected());
                    params.double_put(strings[36], Tools_Widget.extractDouble(rangeField, 100, 0, 200000));

                    // Re-syncs the range field's enabled state each time the checkbox may have
                    // changed.
                    rangeField.setEditable(rangeCheckBox.isSelected());
                    rangeField.setEnabled(rangeCheckBox.isSelected());
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                // Callers pass false from getParametersFromWidget and from the run button, which
                // sends its own message instead.
                if (doBroadcast) {
                    broadcast(this, strings[47]);
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName()
    {
        try {
            return strings[49];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return "";
    }

    @Override
    public void itemStateChanged(ItemEvent e) //ItemListener
    {
        try {
            // Item changes store the parameters and broadcast, just as slider changes do.
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) //ActionListener
    {
        try {
            // The run button stores without broadcasting and then sends strings[52]. That way one
            // press yields exactly one broadcast.
            if (runButton == e.getSource()) {
                runRequested = false;
                storeParameters(false);
                broadcast(this, strings[52]);
            } else storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reads its settings from params rather than from the widgets, so it depends only on what
     * storeParameters last wrote. Any failure is logged and marks the work as failed instead of
     * being thrown.
     */
    protected void work(Ensemble e2) throws Exception {
        try {
            boolean filter = false;
            double lowFind = 0;
            double highFind = 0.1e6;

            Ensemble e = e2;
            boolean isGeoSparkMode = this.getIsRunningInGeoSpark();

            try {
                // Filtering runs only when a run context exists, it enables trace filtering, and
                // the stored filter flag is true. Otherwise computePicks gets filter=false with
                // low 0 and high 0.1e6 (100000).
                if (null != runContext && runContext.filterTraces) {
                    filter = params.bool_get(strings[29], false);
                    lowFind = params.double_get(strings[34], 0);
                    highFind = params.double_get(strings[50], 0);
                    if (filter) {
                        e.filter(strings[33], strings[25], lowFind, highFind);
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }

            boolean isModelled = false;
            // In GeoSpark mode the model is not queried, so isModelled stays false and the plot
            // symbol below is always added.
            if (!isGeoSparkMode) {
                RefractionModel2 m = RefractionModel2.getInstance();
                isModelled = m.isModelled();
            }

            // Assigned before picking, so output(0) returns this ensemble even when the picking
            // steps that follow throw.
            currentEnsemble = e;

            boolean keepMemory = params.bool_get(strings[48], false);

            double threshold = params.double_get(strings[51], 0.8);
            // The threshold is clamped to 0.01–0.99. A stored 1.0 becomes 0.99, and a stored 0
            // becomes 0.01.
            threshold = Math.max(threshold, 0.01);
            threshold = Math.min(threshold, 0.99);

            String pickName = strings[13];
            String pickSource = params.string_get(strings[28], RefractionSource.Peak.name());

            boolean isStretchMute = params.bool_get(strings[37], false);

            boolean addSecondPick = params.bool_get(strings[57], false);
            double maximumOffsetFirst = params.double_get(strings[30], 200.0);

            // The source comes from the hub's current pick source, not from a stored parameter.
            RefractionSource source = RefractionHub.getInstance().getPickSource();

            try {
                // Passes the clamped threshold as a float, the second-pick flag, 0.0F, and the
                // stored maximum (default 200) as the first pick's range, plus the filter
                // settings.
                EnsembleHelper.computePicks(e, pickName, source, (float) threshold, addSecondPick, 0.0F, (float) maximumOffsetFirst, filter, lowFind, highFind);
                // Refinement runs only when the keep-memory flag (strings[48]) is set.
                if (keepMemory)
                    EnsembleHelper.refinePicks(e, pickName, source);
            } catch (Exception ex) {
                throw ex;
            }

            boolean stretchMute = params.bool_get(strings[39], false);

            // When enabled, picks are limited to the range 0 to the stored maximum, which defaults
            // to 100.
            if (stretchMute) {
                double maximumOffsetSecond = params.double_get(strings[26], 100.0);
                EnsembleHelper.limitPickRange(e, pickName, 0.0F, (float) maximumOffsetSecond);
            }

            try {
                //--- Make sure the pick has been calculated
                e.pickPlotData().addRequiredPick(pickName);

                // Without a model, the pick is drawn as a red filled oval of size 9.
                if (!isModelled) {
                    e.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }
            } catch (Exception ex) {
                throw ex;
            }

            // Reached only when every earlier step succeeded, so a failed run leaves these unset
            // by this call.
            pickCreated = true;
            outputPickName = pickName;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workMessage = ex.getMessage();
        }
    }

    /**
     * Exactly one output, at index 0.
     */
    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            // Any index other than 0 is invalid. Index 0 becomes valid once work has assigned an
            // ensemble.
            if (0 != i) return false;

            return null != currentEnsemble;
        } catch (Exception e) {
            throw e;
        }
    }

    public String outputName(int i) throws Exception {
        try {
            // Index 0 has its own name, and every other index gets strings[18].
            if (0 == i) return strings[24];
        } catch (Exception e) {
            throw e;
        }
        return strings[18];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            // Index 0 yields the ensemble last handled by work, and any other index yields null.
            if (i == 0) return currentEnsemble;
            return null;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Does nothing, so existing widgets are not refreshed when params change.
     */
    public void reloadEditorWidgetFromParams() {
    }

    public static void setDecodeBuffer(final int[] a) {
        decodeBuffer = a;
    }

    public static int[] getDecodeBuffer() {
        return decodeBuffer;
    }
}
