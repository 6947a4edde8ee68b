/*
 * Runs a picking step on an ensemble of traces and provides a tabbed editor for its settings. The
 * editor is built once, from values in params. Control changes are copied back into params by
 * storeParameters, which may then broadcast a message to listeners. When work runs, it reads those
 * params and may filter the ensemble. It then calls EnsembleHelper to pick, optionally refines and
 * offset-limits the picks, and registers them for plotting. Afterwards the processed ensemble is
 * exposed as the single output through outputValid, outputName and output.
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
import com.BrasaLin.Refraction.PickType;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionContext2;
import com.BrasaLin.Windows.Refraction.Picking.PickSelectorWidget;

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

/**
 * Acts as the listener for its own slider, buttons, text fields, check boxes and pick selector, so
 * every UI callback lands in this class and is routed to storeParameters or broadcast.
 */
public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener,
        ItemListener, GenericObjectListener.Listener {

    /**
     * Assigned in work before picking starts and returned by output(0); while it is null,
     * outputValid reports no valid output.
     */
    protected Ensemble ensemble = null;
    protected float[] samples = null;

    // controls to edit parameters
    protected JTabbedPane tabPane;
    /**
     * All controls stay null until editorWidget first runs. The limit, range and extra controls
     * are created only when extra picking is enabled, which is why storeParameters null-checks
     * them.
     */
    protected SliderWidget fractionSlider;
    protected JTextField pickField;
    protected PickSelectorWidget pickWidget;
    protected JButton pickButton;
    protected JCheckBox extraCheck;
    protected JCheckBox limitCheck;
    protected JTextField limitField;
    protected JCheckBox rangeCheck;
    protected JTextField rangeField;
    protected JCheckBox filterCheck;
    protected JTextField filterMinField;
    protected JTextField filterMaxField;
    /**
     * Cleared when the pick button is pressed; storeParameters takes its own parameter of the same
     * name and does not read this field.
     */
    public boolean autoRun = false;

    /**
     * Initialised from table entry 48; editorWidget declares a local with the same name, so this
     * field is not touched there.
     */
    protected String label = stringTable[48];

    /**
     * Set to a new five-element array by the static initialiser; editorWidget only checks whether
     * it is null when choosing the pick button text.
     */
    private static int[] keyBuffer;
    private static final String[] stringTable;

    // decodes the string table used by this class
    static {
        String[] table = new String[59];
        int offset = 0;
        setKeyBuffer(new int[5]);
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = '\u001b';
        int position = -1;
        outer:
        while (true) {
            int key = 88;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 93;
                            break;
                        case 1:
                            mask = 95;
                            break;
                        case 2:
                            mask = 25;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 5;
                            break;
                        case 5:
                            mask = 43;
                            break;
                        default:
                            mask = 43;
                            break;
                    }
                    // Each character is XORed with key ^ mask, and the mask cycles with index % 7
                    // (cases 5 and 6 share 43). For example, at index 3 in the first pass the mask
                    // is 68, so the character is XORed with 88 ^ 68 = 28.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[offset++] = decoded;
                        // The second pass keeps reading its own data; once it is exhausted the
                        // filled table is published and the outer loop ends.
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        stringTable = table;
                        break outer;
                    default:
                        table[offset++] = decoded;
                        // The first pass restarts the outer loop with key 88 for each new chunk.
                        // When its data is exhausted, the loop switches to the second data with
                        // chunk length 9 and key 65.
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\t';
                        position = -1;
                        break;
                }
                key = 65;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Marks the worker as compressible, parallel-safe and enabled. Any failure while reading the
     * string table is logged instead of thrown.
     */
    public PickerWorker2() {
        try {
            compressible = true;
            parallelSafe = true;
            title = stringTable[54];
            category = stringTable[43];
            summary = stringTable[26];
            enabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return stringTable[46];
    }

    /**
     * Slider callback; stores every control value and broadcasts the auto-run message.
     */
    public void handleParameterWidgetChanged(Object host) {
        try {
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (tabPane == null) {
                // it is not created yet, so there is nothing there to extract
                return;
            }

            // store the current widget values without broadcasting
            storeParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /**
     * Builds the tabbed editor only on the first call; later calls return the same tabPane.
     * Failures are logged and then rethrown to the caller.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        // Read before the controls are built because it decides the pick button text further down.
        int[] buffer = getKeyBuffer();
        try {
            if (tabPane == null) {
                // Query the context to decide which controls to create.
                RefractionContext conext = RefractionContext.instance();
                // This flag decides whether the second tab and its limit, range and extra check
                // boxes exist at all.
                boolean enableExtraControls = conext.extraPickingEnabled();

                tabPane = new JTabbedPane();

                LinearLayoutWidget pickPanel = LinearLayoutWidget.vert(3, null);
                tabPane.addTab(stringTable[55], pickPanel);

                // Falls back to 0.80 when the key is missing, the same default work uses for its
                // fraction.
                double fraction = params.double_get(stringTable[50], 0.80);
                fractionSlider = new SliderWidget(this, null, stringTable[50], 0, fraction, .01, 1.0);
                fractionSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(fractionSlider, -1, null, true);
                pickPanel.addComponent(fractionSlider, 0);

                pickField = new JTextField(stringTable[10]);
                pickField.addActionListener(this);
                // Disabled so the user cannot type into it, though it still forwards actions to
                // this class.
                pickField.setEnabled(false);

                pickWidget = new PickSelectorWidget();
                // Selector changes arrive in handleGenericObjectListener, not in storeParameters.
                pickWidget.listeners().addListener(this);

                LinearLayoutWidget row = pickPanel.createLinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, stringTable[37], 0);

                LinearLayoutWidget line = row.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                line.addComponent(new JLabel(stringTable[31]), 0);
                line.addComponent(pickField, 10);
                line.addComponent(new JLabel(stringTable[3]), 0);
                line.addComponent(pickWidget, 0);

                String label = "";
                // The button gets entry 4 only when extra picking is enabled and keyBuffer is
                // non-null; in every other case it gets entry 21.
                if (enableExtraControls) {
                    label = stringTable[4];

                    if (buffer == null) {
                        label = stringTable[21];
                    }
                } else {
                    label = stringTable[21];
                }

                // Presses reach actionPerformed, which handles this button as an explicit run
                // request.
                pickButton = pickPanel.createButton(label, this, 0);

                pickPanel.addStretch(10);

                if (enableExtraControls) {
                    LinearLayoutWidget limitPanel = LinearLayoutWidget.vert(3, null);
                    tabPane.addTab(stringTable[24], limitPanel);

                    limitCheck = new JCheckBox(stringTable[39]);

                    boolean limit = params.bool_get(stringTable[53], false);
                    limitCheck.setSelected(limit);
                    limitCheck.addActionListener(this);

                    // The default of 200.0 matches the cutoff default in work and the fallback
                    // storeParameters passes for this field.
                    double val = params.double_get(stringTable[6], 200.0);
                    limitField = new JTextField(Double.toString(val));
                    limitField.addActionListener(this);

                    line = limitPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, stringTable[42], 0);
                    line.addComponent(new JLabel(stringTable[25]), 0);
                    line.addComponent(limitField, 10);
                    line.addComponent(limitCheck, 0);

                    rangeCheck = new JCheckBox(stringTable[0]);
                    rangeCheck.addActionListener(this);
                    boolean limitSrcRec = params.bool_get(stringTable[14], false);
                    rangeCheck.setSelected(limitSrcRec);
                    rangeField = new JTextField();
                    rangeField.addActionListener(this);
                    // Starts with fixed text and is replaced by the stored number only when that
                    // key exists, so the fallback of 100 on the next lines is not reached.
                    rangeField.setText(stringTable[23]);

                    if (params.double_exists(stringTable[45])) {
                        val = params.double_get(stringTable[45], 100);
                        rangeField.setText(Double.toString(val));
                    }

                    line = limitPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
                            stringTable[20], 0);
                    line.addComponent(rangeCheck, 0);
                    line.addComponent(rangeField, 10);
                    // The field is editable only while the check box is selected; storeParameters
                    // repeats this after every change to keep the two in step.
                    rangeField.setEditable(rangeCheck.isSelected());
                    rangeField.setEnabled(rangeCheck.isSelected());

                    row = limitPanel.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, stringTable[38], 0 );

                    extraCheck = new JCheckBox( stringTable[58] );
                    boolean select = params.bool_get( stringTable[57], false );
                    extraCheck.setSelected( select );
                    extraCheck.addActionListener( this );
                    row.addComponent( extraCheck, 0 );

                    row.addComponent( new JLabel( stringTable[7] ), 0 );
                    limitPanel.addStretch(10);
                }

                LinearLayoutWidget qcPanel = LinearLayoutWidget.vert(3, null);
                tabPane.addTab(stringTable[19], qcPanel);

                GridLayoutWidget grid = qcPanel.createGridLayoutWidget(0, stringTable[30], 0);
                int row2 = 0;

                filterCheck = new JCheckBox(stringTable[36]);
                // The filter controls get no listeners, so their values reach params only when
                // another control fires or getParametersFromWidget runs.
                filterCheck.setSelected(params.bool_get(stringTable[27],false));
                grid.addComponent(filterCheck, row2, 1, 1.0, 10.0);
                row2++;

                filterMinField = new JTextField(params.string_get(stringTable[41],""));
                filterMaxField = new JTextField(params.string_get(stringTable[16],stringTable[22]));

                grid.addSimple(row2++, new JLabel(stringTable[35]), filterMinField);
                grid.addSimple(row2++, new JLabel(stringTable[56]), filterMaxField);

                qcPanel.addStretch(10);

                // Shrinks the fonts of the whole editor once, after every tab has been added.
                Tools_FontChanger.changeSizeOfFont(tabPane, -2, null, true);

            }

            return tabPane;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Sets the change flag key to true; nothing in this class clears it.
     */
    public void markParamsChanged() {
        try {
            params.bool_put(stringTable[32], true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Ignores every source except the pick selector, and does nothing while RefractionContext2 is
     * inactive.
     */
    public void handleGenericObjectListener(Object host, Object fromWhom) {
        try {
            if (host != pickWidget) {
                return;
            }

            if (!RefractionContext2.instance().active) {
                return;
            }

            broadcast(this, stringTable[52]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Copies control values into params in groups. Each group rethrows through wrapException to
     * the outer catch, which logs, so the first failure skips all later groups, including the
     * broadcast. editorWidget must have run first, otherwise fractionSlider is null and the
     * failure is only logged.
     */
    protected void storeParameters(boolean autoRun) {
        try {
            try {
                double fraction = fractionSlider.getDoubleValue();
                params.double_put(stringTable[47], fraction);

                params.string_put(stringTable[18], pickField.getText());

                params.bool_put(stringTable[40], filterCheck.isSelected());
                params.double_put(stringTable[15], Tools_Widget.extractDouble(filterMinField, 0, 0, 1000000));
                params.double_put(stringTable[2], Tools_Widget.extractDouble(filterMaxField, 0, 0, 1000000));

                // The extra, limit and range controls exist only on the extra picking tab, so each
                // group is skipped when that tab was not built.
                if (extraCheck != null) {
                    params.bool_put(stringTable[9], extraCheck.isSelected());
                }

            } catch (Exception e) {
                throw wrapException( e );
            }

            try {
                if (limitCheck != null) {
                    params.bool_put(stringTable[11],
                            limitCheck.isSelected());
                }
            } catch (Exception e) {
                throw wrapException( e );
            }

            try {
                if (limitField != null) {
                    // Uses the same 200.0 fallback as the editor, with bounds of 1 to 1000.
                    double val = Tools_Widget.extractDouble(limitField,
                            200.0, 1, 1000);
                    params.double_put(stringTable[49], val);
                }
            } catch (Exception e) {
                throw wrapException( e );
            }

            try {
                if (rangeCheck != null) {
                    boolean select = rangeCheck.isSelected();
                    params.bool_put(stringTable[5], select);

                    double val = Tools_Widget.extractDouble(rangeField, 100, 0,
                            200000);
                    params.double_put(stringTable[33],
                            val);
                    rangeField.setEditable(select);
                    rangeField.setEnabled(select);
                }
            } catch (Exception e) {
                throw wrapException( e );
            }

            try {
                // Broadcasts only when the caller asks for it; the pick button path passes false
                // and sends its own message instead.
                if (autoRun){
                    broadcast(this, stringTable[8]);
                }
            } catch (Exception e) {
                throw wrapException( e );
            }


        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return stringTable[10];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return "";
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The pick button saves silently and sends the run message; any other action source saves and
     * sends the auto-run broadcast.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (pickButton == e.getSource()) {
                autoRun = false;
                storeParameters(false);
                broadcast(this, stringTable[29]);
                return;
            }

            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Optionally filters the ensemble, then picks, optionally refines and limits by offset, and
     * registers the pick for plotting. Any failure is logged and recorded in succeeded and
     * errorMessage instead of being thrown.
     */
    protected void work(Ensemble ens) throws Exception {
        try {
            boolean filter = false;
            double min = 0.0;
            double max = 100000.0;

            boolean GeoSpark = false;

            // When running in GeoSpark the RefractionContext is never queried, so
            // extraPickingOptionsEnabled stays false and the red marker below is always added.
            if (getIsRunningInGeoSpark()) {
                GeoSpark = true;
            }

            try {
                // Filtering depends on both settings.filterPicks and the stored flag. The max
                // fallback here is 0, which replaces the initial 100000 whenever this branch runs.
                if (settings != null && settings.filterPicks) {
                    filter = params.bool_get(stringTable[27], false);
                    min = params.double_get(stringTable[41], 0);
                    max = params.double_get(stringTable[16], 0);

                    if (filter) {
                        ens.filter(stringTable[34], stringTable[17], min, max);
                    }
                }
            } catch (Exception e) {
                throw wrapException( e );
            }

            boolean extraPickingOptionsEnabled = false;

            if (!GeoSpark) {
                RefractionContext c = RefractionContext.instance();
                extraPickingOptionsEnabled = c.extraPickingEnabled();
            }

            // Assigned before picking, so outputValid reports true even if a later step fails.
            ensemble = ens;

            boolean bUseBetweenFirstArrivals = params.bool_get(stringTable[57], false);
            double timesFromFirstArrivals = params.double_get(stringTable[50], 0.8);
            // Clamps the fraction into 0.01 to 0.99; a stored 1.0 becomes 0.99, 0.0 becomes 0.01,
            // and the default 0.8 passes unchanged.
            timesFromFirstArrivals = Math.max(timesFromFirstArrivals, 0.01);
            timesFromFirstArrivals = Math.min(timesFromFirstArrivals, 0.99);

            String type = stringTable[12];
            params.string_get(stringTable[13], PickType.Peak.name());

            params.bool_get(stringTable[1], false);
            boolean enableFinalLimit = params.bool_get(stringTable[53], false);
            double cutoffVelocity = params.double_get(stringTable[6], 200.0);
            // The pick type comes from the shared RefractionContext2, not from this worker's
            // params.
            PickType wb2Type = RefractionContext2.instance().pickType();

            try {
                // filter, min and max are passed along even when no filtering was done; in that
                // case filter stays false.
                EnsembleHelper.pick(ens, type, wb2Type, (float) timesFromFirstArrivals, enableFinalLimit, 0, (float) cutoffVelocity, filter, min, max);

                // Refinement runs only when the extra check box key is set, and it defaults to
                // false.
                if (bUseBetweenFirstArrivals) {
                    EnsembleHelper.refinePicks(ens, type, wb2Type);
                }

            } catch (Exception e) {
                throw wrapException( e );
            }

            boolean enableSrcRecVelLimit = params.bool_get(stringTable[14], false);

            // When enabled, picks are limited by offset, from 0 up to the stored offset, which
            // defaults to 100.
            if (enableSrcRecVelLimit) {
                double offset = params.double_get(stringTable[45], 100);
                EnsembleHelper.limitPicksByOffset(ens, type, 0, (float) offset);
            }

            try {
                ens.pickPlotData().addRequiredPick(type);

                // The red filled oval of size 9 is registered only when extra picking options are
                // off.
                if (!extraPickingOptionsEnabled) {
                    ens.pickPlotData().add(type, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }
            } catch (Exception e) {
                throw wrapException( e );
            }

            // Reached only when every step above succeeded; records that this worker produced the
            // pick named by type.
            producedPicks = true;
            producedPickName = type;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    /**
     * Exposes exactly one output, at index 0.
     */
    public int outputCount() {
        return 1;
    }

    /**
     * Index 0 is valid once work has assigned the ensemble; every other index is invalid.
     */
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
            return (ensemble != null);
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Index 0 gets its own name; every other index shares the fallback name.
     */
    public String outputName(int index) throws Exception {
        try {
            switch(index)
            {
                case 0:return stringTable[44];
                default:
                    return stringTable[28];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns the processed ensemble for index 0, and null for any other index or before work has
     * run.
     */
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return ensemble;
            }

            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Does nothing; controls keep whatever values they had when the editor was built.
     */
    public void reloadEditorWidgetFromParams() {}

    public static void setKeyBuffer( int[] var ) {
        keyBuffer = var;
    }

    public static int[] getKeyBuffer() {
        return keyBuffer;
    }

    /**
     * Returns the same exception, so every rethrow keeps its original type and stack trace.
     */
    private static Exception wrapException( Exception e ) {
        return e;
    }
}
