/*
 * Edits and applies pick-filtering settings for an ensemble pipeline step. On first request,
 * editorWidget builds a tabbed editor with a main tab, a refraction tab that appears only when
 * RefractionModel reports refraction enabled, and a filter tab. Widget events flow into
 * saveParameters, which copies widget state into the shared parameters store and can broadcast a
 * change. work later reads those settings back, clamps the size, runs PickFilter over the ensemble
 * it is given and registers the pick for plotting. That same ensemble reference is then served as
 * the single output, and parameter keys, labels and messages are looked up in the strings table
 * filled by the static initializer.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.PickFilter;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

//**************************************************************
// PickerWorker
//**************************************************************

public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

    /**
     * Set by work to the ensemble it processed, and returned unchanged by output(0); while it is
     * null, outputValid reports no output.
     */
    protected Ensemble ensemble = null;
    protected float [] sampleData = null;
    protected JTabbedPane tabbedPane;
    protected SliderWidget sizeSlider;
    protected JTextField pickNameField;
    protected JButton pickButton;

    // refraction...
    protected JCheckBox flagCheckBox;
    protected JCheckBox selectedCheckBox;
    protected JTextField rangeField;
    protected JCheckBox enableCheckBox;
    protected JTextField enabledValueField;
    protected JCheckBox xCheckBox;
    protected JTextField yMinField;
    protected JTextField zMaxField;

    // parameters...
    public boolean xEnabled = false;
    public double yMin = 0.0;
    public double zMax = 0;

    /**
     * The static strings table is already filled here, because the static initializer runs before
     * any instance field initializer.
     */
    protected String label = strings[52];

    /**
     * Sets only the descriptive fields inherited from the base worker; widgets are built later in
     * editorWidget.
     */
    public PickerWorker() {
        try {
            active = true;
            title = strings[37];
            category = strings[15];
            description = strings[45];
            selectable = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //## ******************************************
    //## ******************************************
    //## methods
    //## ******************************************
    //## ******************************************

    /**
     Identifies the type of this worker.
     */
    @Override
    public String uniqueID() {
        return strings[34];
    }

    //## ******************************************
    //## overrides
    //## ******************************************

    public void handleParameterWidgetChanged(Object source) {
        // Called when the size slider reports a change, since the slider is built with this worker
        // as its listener, so every slider move saves and broadcasts.
        try {
            saveParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //## ******************************************
    //## public interface
    //## ******************************************

    @Override
    public void getParametersFromWidget() {
        // Saves without broadcasting, so the caller can collect widget values quietly; if the
        // editor was never built there is nothing to read.
        try {
            if (tabbedPane == null) return;
            saveParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        // Read before the try block, so an exception here propagates without being recorded in
        // ExceptionMonitor.
        String selectedTabTitle = PanelHelper4.getTabKey();
        try {
            // The editor is built only once; later calls skip this block and return the same
            // tabbed pane with its current widget state.
            if (tabbedPane == null) {

                // Refraction
                RefractionModel refractionModel = RefractionModel.getInstance();
                // Decides both whether the refraction tab exists and which pick button label is
                // used, so the refraction widgets below stay null when this is false.
                boolean refractionEnabled = refractionModel.isEnabled();

                tabbedPane = new JTabbedPane();

                // main tab *********
                LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
                tabbedPane.addTab(strings[50], layout);

                JLabel label = new JLabel(strings[1]);
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                layout.addComponent(label, 0);

                // The stored size defaults to 20 and is shown on a slider spanning 0.1 to 100 with
                // its range locked.
                double valDouble = parameters.double_get(strings[36], 20);
                sizeSlider = new SliderWidget(this, null, strings[29], 0, valDouble, 0.1, 100);
                sizeSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
                layout.addComponent(sizeSlider, 0);

                String valString = strings[5];
                pickNameField = new JTextField(valString);
                pickNameField.addActionListener(this);
                // The pick name is fixed to a table entry and only displayed, which matches work
                // always using that same entry as the pick name.
                pickNameField.setEnabled(false);

                LinearLayoutWidget v2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[14], 0);
                LinearLayoutWidget h2 = v2.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

                h2.addComponent(new JLabel(strings[6]), 0);
                h2.addComponent(pickNameField, 10);


                String labelString = "";
                // With refraction on, the button uses strings[27] unless PanelHelper4.getTabKey
                // returned non-null; with refraction off it always uses strings[53].
                if (refractionEnabled) {
                    labelString = strings[27];
                    if (selectedTabTitle != null) labelString = strings[53];

                } else {
                    labelString = strings[53];
                }
                pickButton = layout.createButton(labelString, this, 0);

                // refraction
                // new tab *********
                if (refractionEnabled) {
                    layout = LinearLayoutWidget.vert(3, null);
                    tabbedPane.addTab(strings[35], layout);

                    // This checkbox and the range field are written by saveParameters and read by
                    // work as the selected-only flag and the refraction range.
                    selectedCheckBox = new JCheckBox(strings[20]);
                    boolean valBool = parameters.bool_get(strings[33], false);
                    selectedCheckBox.setSelected(valBool);
                    selectedCheckBox.addActionListener(this);

                    // REFRACTION range field
                    double range = parameters.double_get(strings[42], 200.0);

                    valString = Double.toString(range);
                    rangeField = new JTextField(valString);
                    rangeField.addActionListener(this);

                    h2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[0], 0);
                    h2.addComponent(new JLabel(strings[26]), 0);
                    h2.addComponent(rangeField, 10);
                    h2.addComponent(selectedCheckBox, 0);

                    // Pick enabled....
                    enableCheckBox = new JCheckBox(strings[31]);
                    enableCheckBox.addActionListener(this);

                    valBool = parameters.bool_get(strings[9], false);
                    enableCheckBox.setSelected(valBool);

                    enabledValueField = new JTextField();
                    enabledValueField.addActionListener(this);

                    // The field starts with a table entry and is overwritten with the stored
                    // number only when one exists, for example 250.0 if that was saved earlier.
                    String enabledValueString = strings[7];
                    enabledValueField.setText(enabledValueString);
                    if (parameters.double_exists(strings[22])) {
                        double enabledValue = parameters.double_get(strings[22], 100);
                        enabledValueField.setText(Double.toString(enabledValue));
                    }

                    h2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[44], 0);
                    h2.addComponent(enableCheckBox, 0);
                    h2.addComponent(enabledValueField, 10);

                    // the value field is editable only while its checkbox is selected
                    enabledValueField.setEditable(enableCheckBox.isSelected());
                    enabledValueField.setEnabled(enableCheckBox.isSelected());


                    v2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[32], 0);

                    flagCheckBox = new JCheckBox(strings[23]);
                    boolean valBoolean2 = parameters.bool_get(strings[40], false);
                    flagCheckBox.setSelected(valBoolean2);
                    flagCheckBox.addActionListener(this);
                    v2.addComponent(flagCheckBox, 0);

                    label = new JLabel(strings[47]);
                    v2.addComponent(label, 0);
                }

                // Filter tab ************************************
                {
                    layout = LinearLayoutWidget.vert(3, null);
                    tabbedPane.addTab(strings[39], layout);

                    GridLayoutWidget grid = layout.createGridLayoutWidget(0, strings[30], 0);

                    {
                        // Tracks grid columns: the checkbox sits in column 0 and the two labeled
                        // fields in columns 1 and 2.
                        int columnCount = 0;

                        xCheckBox = new JCheckBox(strings[18]);
                        xCheckBox.setSelected(parameters.bool_get(strings[12], false));
                        grid.addComponent(xCheckBox, columnCount, 1, 1.0, 10.0);
                        columnCount++;

                        yMinField = new JTextField(parameters.string_get(strings[10], ""));

                        zMaxField = new JTextField(parameters.string_get(strings[13], strings[54]));

                        grid.addSimple(columnCount++, new JLabel(strings[24]), yMinField);
                        grid.addSimple(columnCount++, new JLabel(strings[2]), zMaxField);
                    }

                    // Stretch at the end pushes the filter grid to the top of the tab.
                    layout.addStretch(10);

                }
                Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);

            }

        } catch (Exception e) {
            // Logged and rethrown, so callers of editorWidget still see the failure.
            ExceptionMonitor.add(e);
            throw e;
        }
        return tabbedPane;
    }

    public void markChanged() {
        try {
            // Only sets a flag in parameters; it neither saves the widgets nor broadcasts.
            parameters.bool_put(strings[43], true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void saveParameters(boolean notifyParameterChange) {
        try {
            // Widgets are null until editorWidget has run, so there is nothing to save before
            // that.
            if (tabbedPane == null) return;
            double valDouble = 0;

            // Each inner block rethrows to the outer catch, so a failure in one step logs once and
            // skips every later step, including the broadcast.
            try {
                valDouble = sizeSlider.getDoubleValue();
                parameters.double_put(strings[48], valDouble);

                // The refraction widgets exist only when the refraction tab was built, so each one
                // is checked for null before use.
                if (flagCheckBox != null)
                    parameters.bool_put(strings[17], flagCheckBox.isSelected());
            } catch (Exception e) {
                throw e;
            }

            try {
                if (selectedCheckBox != null)
                    parameters.bool_put(strings[28], selectedCheckBox.isSelected());
            } catch (Exception e) {
                throw e;
            }

            try {
                if (rangeField != null) {
                    // The field text is parsed through Tools_Widget.extractDouble together with
                    // 200.0, 1.0 and 1000.0 before being stored.
                    valDouble = Tools_Widget.extractDouble(rangeField, 200.0, 1.0, 1000.0);
                    parameters.double_put(strings[41], valDouble);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (enableCheckBox != null) {
                    parameters.bool_put(strings[49], enableCheckBox.isSelected());

                    valDouble = Tools_Widget.extractDouble(enabledValueField, 100.0, 0.0, 200000.0);
                    parameters.double_put(strings[25], valDouble);

                    // Re-syncs the value field with its checkbox, so toggling the checkbox turns
                    // the field's editing on or off.
                    enabledValueField.setEditable(enableCheckBox.isSelected());
                    enabledValueField.setEnabled(enableCheckBox.isSelected());
                }
            } catch (Exception e) {
                throw e;
            }

            try {
// Filter Tab
                parameters.bool_put(strings[4], xCheckBox.isSelected());
                valDouble = Tools_Widget.extractDouble(yMinField, 0.0, 0.0, 1000000.0);
                parameters.double_put(strings[51], valDouble);
                valDouble = Tools_Widget.extractDouble(zMaxField, 0.0, 0.0, 1000000.0);
                parameters.double_put(strings[8], valDouble);

                // After the filter values are written, the public filter fields are refreshed from
                // parameters, falling back to false, 0.0 and 1000000.0 when a key is absent.
                xEnabled = parameters.bool_get(strings[12], false);
                yMin = parameters.double_get(strings[10], 0.0);
                zMax = parameters.double_get(strings[13], 1000000.0);

                // Broadcast happens only for user-driven saves; getParametersFromWidget passes
                // false to suppress it.
                if (notifyParameterChange)
                    broadcast(this, strings[16]);

            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }


    }

    @Override
    public String getColumnName() {
        try {
            return strings[38];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return "";
        }
    }

    //## ******************************************
    //## events
    //## ******************************************

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Saves and broadcasts exactly as a widget action does.
        try {
            saveParameters(true);
        } catch (Exception ev) {
            ExceptionMonitor.add(ev);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {


            // The pick button only broadcasts its own message and returns without saving; every
            // other action source saves and broadcasts.
            if (pickButton == e.getSource()) {
                broadcast(this, strings[46]);
                return;
            }

            saveParameters(true);

        } catch (Exception ev) {
            ExceptionMonitor.add(ev);
        }
    }

    //## ******************************************
    //## work
    //## ******************************************

    protected void work(Ensemble refractionEnsemble) throws Exception {
        try {

            RefractionModel refractionModel = RefractionModel.getInstance();
            boolean refractionEnabled = refractionModel.isEnabled();

            // Stored before any filtering, so output(0) returns this ensemble even if a later step
            // fails.
            ensemble = refractionEnsemble;

            Ensemble outputEnsemble = refractionEnsemble;

            parameters.bool_get(strings[40], false);

            // sizeSlider
            double valDouble = parameters.double_get(strings[36], 20);
            // Clamps the stored size into 0.1 to 100, the slider's span, so an out-of-range stored
            // value such as 150 becomes 100.
            valDouble = Math.max(valDouble, 0.1);
            valDouble = Math.min(valDouble, 100);

            // pickName
            String pickName = strings[5];

            parameters.bool_get(strings[21], false);

            boolean selectedOnly = parameters.bool_get(strings[33], false);
            double refractionRange = parameters.double_get(strings[42], 200.0);

            // To filter
            double valDouble2 = valDouble * 0.01f;
            try {
                PickFilter.filterPicks(outputEnsemble, pickName, (float) valDouble2, selectedOnly, 0.0f, (float) refractionRange);
                // The extra range filter runs only in selected-only mode, reusing the same
                // refraction range passed to filterPicks.
                if (selectedOnly) {
                    PickFilter.filterPicksByRange(outputEnsemble, pickName, (float) refractionRange);
                }

            } catch (Exception e) {
                throw e;
            }

            boolean reProcessValid = parameters.bool_get(strings[9], false);

            // When enabled, pick values are limited to between 0 and the stored upper value, which
            // defaults to 100.
            if (reProcessValid) {

                double reProcessValue = parameters.double_get(strings[22], 100.0);
                PickFilter.limitPickValues(outputEnsemble, pickName, 0.0f, (float) reProcessValue);

            }

            // register the pick for plotting
            try {
                outputEnsemble.pickPlotData().addRequiredPick(pickName);
                // The pick is always marked as required, but a red filled oval of size 9 is added
                // for it only when refraction is disabled.
                if (!refractionEnabled) {
                    outputEnsemble.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }

            } catch (Exception e) {
                throw e;
            }

            // Reached only when every step succeeded; on failure the catch records the error
            // instead and these fields are not set.
            hasOutputPick = true;
            outputPickName = pickName;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }

    //## ******************************************
    //## post output
    //## ******************************************

    /**
     Output methods.
     These methods provide the output of this EnsembleWorker.

     ensemble returned has not been copied, so watch out for changes to it after its returned
     */

    public int outputCount() {
        // Always exactly one output, index 0.
        return 1;
    }

    public boolean outputValid(int output) throws Exception {

        try {
            // Valid only for index 0, and only after work has stored an ensemble.
            if (output != 0) return false;

            if (ensemble == null) return false;

        } catch (final Exception e) {
            throw e;
        }

        return true;
    }

    public String outputName(int output) throws Exception {

        try {
            // Index 0 gets its own name; any other index falls through to a generic one.
            if (output == 0) return strings[11];

        } catch (final Exception e) {
            throw e;
        }

        return strings[3];
    }

    /**
     Accessor to the output of this EnsembleWorker.

     @see #work(Ensemble)
     */
    @Override
    public Ensemble output(int output) throws Exception {

        // Returns the stored ensemble for index 0 and null for every other index.
        if (output == 0) return ensemble;

        return null;

    }

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Filled once by the static initializer below; every label, parameter key and broadcast
     * message in this class is looked up here by index.
     */
    private static final String[] strings;

    static {
        // Holds the 55 decoded entries, stored in order as count advances.
        String[] decoded = new String[55];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // The first chunk's length comes from this initial value, 40; each later chunk's length is
        // read from the character just before it.
        char chunkLength = '(';
        int position = -1;
        outer:
        while (true) {
            int key = 101;
            // position first points at a chunk's length character and is advanced past it, so with
            // position at -1 the first chunk starts at index 0.
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The XOR mask cycles with the character index modulo 7; for example, index 9
                    // uses mask 57, so with key 101 that character is XORed with 101 ^ 57 = 92.
                    switch (index % 7) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 30;
                            break;
                        case 2:
                            mask = 57;
                            break;
                        case 3:
                            mask = 40;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 13;
                            break;
                        default:
                            mask = 11;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Interned so equal entries share one String instance.
                String value = new String(chars).intern();
                // Stage -1 decodes the first encoded string with key 101, and stage 0 decodes the
                // second with key 50.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        // After the last chunk of the second pass, the filled array is published
                        // and decoding stops; otherwise the next length character is read and the
                        // loop continues with key 50.
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        // When the first pass still has chunks, continue outer resets the key to
                        // 101 for the next one.
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        // The first pass is finished, so decoding switches to the second encoded
                        // string with a first-chunk length of 42, and execution falls through to
                        // key 50 and stage 0.
                        encoded = "";
                        length = "".length();
                        chunkLength = '*';
                        position = -1;
                        break;
                }
                key = 50;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

}
