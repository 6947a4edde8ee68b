package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePlotHelper;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.RefractionState;
import com.BrasaLin.Windows.Refraction.Picking.PickingWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker2 extends EnsembleWorker_Base implements
        IParameterWidgetListener, ActionListener, ItemListener,
        GenericObjectListener.Listener {

    // output
    protected Ensemble outputEnsemble = null;

    protected float[] values = null;

    // editor part
    protected LinearLayoutWidget layout;

    protected JTextField valueField;

    protected JTextField pickField;

    protected PickingWidget pickWidget;

    protected JCheckBox enabledBox;

    protected JComboBox<String> indexCombo;

    protected JCheckBox rangeCheck;

    protected JTextField rangeField;

    protected JButton actionButton;

    protected JCheckBox optionCheck;

    protected JCheckBox secondaryCheck;

    protected JTextField lowField;

    protected JTextField highField;

    protected String name;

    public PickerWorker2() {
        { // name
            name = strings[6];
        }
        try {
            // add access to parameters
            {
                selectable = true;
                category = strings[42];
                title = strings[18];
                description = strings[12];
                configurable = true;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return strings[3];
    }

    // IParameterWidgetListener

    public void handleParameterWidgetChanged(Object source) {
        try {
            updateParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // widget

    /**
     * Gets the work parameters from the widget if one is available.
     */
    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null)
                return;
            updateParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        int variant = PickingEnsembleWorker.getVariant();
        try {
            if (layout == null) {
                // get batchMode flag
                RefractionProject project = RefractionProject.getInstance();
                boolean batchMode = project.isBatchMode();

                // vertical layout
                layout = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);
                {
                    String name = strings[25];
                    JLabel label = new JLabel(name);
                    label.setBorder(BorderFactory.createRaisedBevelBorder());

                    double pickValue = parameters.double_get(strings[49], 0);

                    // shown for information only
                    pickField = new JTextField(strings[0]);
                    pickField.addActionListener(this);
                    pickField.setEnabled(false);

                    // create fields
                    valueField = new JTextField(Double.toString(pickValue));
                    valueField.addActionListener(this);

                    pickWidget = new PickingWidget();
                    pickWidget.getEventSource().addListener(this);

                    enabledBox = new JCheckBox(strings[15]);
                    enabledBox.addActionListener(this);

                    indexCombo = new JComboBox<String>();
                    indexCombo.addItem(strings[9]);
                    for (int index = 1; index < 10; index++) {
                        try {
                            indexCombo.addItem(String.format(strings[45],
                                    index));
                            if (variant == 0)
                                break;
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    }
                    if (variant != 0) {
                        int defaultIndex = parameters.int_get(strings[2], 0);
                        defaultIndex = Math.max(defaultIndex, 0);
                        defaultIndex = Math.min(defaultIndex, 6);
                        indexCombo.setSelectedIndex(defaultIndex);
                        indexCombo.addItemListener(this);
                    }

                    {
                        boolean selected = parameters.bool_get(strings[8], false);
                        enabledBox.setSelected(selected);
                    }

                    rangeCheck = new JCheckBox(strings[46]);
                    rangeCheck.addActionListener(this);
                    {
                        boolean selected = parameters.bool_get(strings[47], false);
                        rangeCheck.setSelected(selected);
                    }
                    rangeField = new JTextField();
                    rangeField.addActionListener(this);
                    rangeField.setText(strings[20]);
                    double rangeDouble = 100;
                    if (parameters.double_exists(strings[34])) {
                        rangeDouble = parameters.double_get(strings[34], 100);
                        rangeField.setText(Double.toString(rangeDouble));
                    }

                    // grid layout
                    int column, columnCount = 3;
                    {
                        GridLayoutWidget grid = layout.createGridLayoutWidget(
                                columnCount, 0);
                        column = 0;
                        grid.addSimple(column++, new JLabel(strings[26]),
                                pickField);
                        grid.addSimple(column++, new JLabel(strings[48]),
                                pickWidget);
                        grid.addSimple(column++, new JLabel(strings[10]),
                                valueField);

                        // read option flags
                        boolean optionFlag = parameters.bool_get(strings[27], true);
                        optionCheck = new JCheckBox(strings[28]);
                        layout.addComponent(optionCheck, 0);
                        optionCheck.setSelected(optionFlag);
                        optionCheck.addActionListener(this);

                        // enabled option
                        layout.addHorzPair(enabledBox, 0, indexCombo, 10);
                        indexCombo.setEnabled(enabledBox.isSelected());

                        // range options
                        layout.addHorzPair(rangeCheck, 0, rangeField, 10);
                        rangeField.setEditable(rangeCheck.isSelected());
                        rangeField.setEnabled(rangeCheck.isSelected());

                        layout.createGapLabel(20);
                        // filter options
                        GridLayoutWidget grid2 = layout.createGridLayoutWidget(
                                0, strings[38], 0);
                        int row = 0;
                        secondaryCheck = new JCheckBox(strings[35]);
                        secondaryCheck
                                .setSelected(parameters.bool_get(strings[1], false));
                        grid2.addComponent(secondaryCheck, row++, 1, 1.0, 10.0);

                        lowField = new JTextField(parameters.string_get(strings[4], ""));
                        highField = new JTextField(parameters.string_get(strings[11],
                                strings[37]));
                        int row2 = row;
                        grid2.addSimple(row2++, new JLabel(strings[24]),
                                lowField);
                        grid2.addSimple(row2++, new JLabel(strings[17]),
                                highField);
                    }
                }
                String buttonText = "";
                if (batchMode) {
                    buttonText = strings[21];
                    if (variant == 0) {
                        buttonText = strings[51];
                    }
                } else {
                    buttonText = strings[51];
                }
                actionButton = layout.createButton(buttonText, this, 0);

                layout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return layout;
    }

    // GenericObjectListener

    public void handleGenericObjectListener(Object source, Object arg) {
        try {
            // source
            if (source != pickWidget)
                return;
            // only respond when the state is dirty
            RefractionState state = RefractionState.getInstance();
            if (state.dirty == true) {
                broadcast(this, strings[31]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // methods

    public void requestRefresh() {
        try {
            parameters.bool_put(strings[40], true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Stores the values of the parameter fields and updates the field states.
     */
    protected void updateParameters(boolean forceDataReload) {
        try {
            // safety
            if (layout == null)
                return;

            // value and target key
            double doubleValue = Tools_Widget.extractDouble(valueField,
                    0, -200000, 200000);
            {
                parameters.double_put(strings[41], doubleValue);
                parameters.string_put(strings[44], pickField.getText());
            }
            // read option flags
            {
                String name;
                boolean optionFlag = optionCheck.isSelected();
                name = strings[50];
                parameters.bool_put(name, optionFlag);
            }

            // check option
            {
                String name;
                boolean enabledFlag = enabledBox.isSelected();
                name = strings[43];
                parameters.bool_put(name, enabledFlag);
                name = strings[30];
                parameters.int_put(name, indexCombo.getSelectedIndex());
                // configure the fields to match the present state.
                indexCombo.setEnabled(enabledBox.isSelected());
            }

            // search range option
            double rangeDouble = Tools_Widget.extractDouble(rangeField,
                    100, 0, 200000);
            try {
                {
                    parameters.bool_put(strings[7], rangeCheck.isSelected());
                    parameters.double_put(strings[13], rangeDouble);
                    rangeField.setEditable(rangeCheck.isSelected());
                    rangeField.setEnabled(rangeCheck.isSelected());
                }
                {
                    parameters.bool_put(strings[14], secondaryCheck.isSelected());
                    parameters.double_put(strings[19], Tools_Widget
                            .extractDouble(lowField, 0, 0, 1e6));
                    parameters.double_put(strings[33], Tools_Widget.extractDouble(
                            highField, 0, 0, 1e6));
                }

                if (forceDataReload) {
                    broadcast(this, strings[39]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the column name of this result
     */
    @Override
    public String getColumnName() {
        try {
            return strings[5];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return "";
        }
    }

    // ItemListener

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            updateParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ActionListener

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (actionButton == event.getSource()) {
                broadcast(this, strings[23]);
            } else {
                updateParameters(true);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ensemble worker

    protected void work(Ensemble ensemble) throws Exception {
        try {
            if (PickerOptions.filterAvailable) {
                boolean f = parameters.bool_get(strings[1], false);
                double f_low = parameters.double_get(strings[4], 0);
                double f_high = parameters.double_get(strings[11], 0);
                try {
                    if (f == true) {
                        ensemble.filter(strings[22], strings[36], f_low,
                                f_high);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }

            // get batchMode flag
            RefractionProject project = RefractionProject.getInstance();
            boolean batchMode = project.isBatchMode();

            // the input ensemble is the output
            outputEnsemble = ensemble;

            double pickValueDouble = parameters.double_get(strings[49], 0);

            String pickName = strings[5];
            parameters.bool_get(strings[29], false);

            // add some plot info
            {
                boolean isEnabled;
                {
                    String name;
                    name = strings[8];
                    isEnabled = parameters.bool_get(name, false);
                }
                int indexToChoose;
                {
                    String name;
                    name = strings[2];
                    indexToChoose = parameters.int_get(name, 0);
                }
                boolean addComment;
                {
                    String name;
                    name = strings[27];
                    addComment = parameters.bool_get(name, true);
                }
                EventType eventType = RefractionState.getInstance()
                        .getEventType();
                EnsemblePlotHelper.addPlot(ensemble, pickName, eventType,
                        (float) pickValueDouble, isEnabled, indexToChoose,
                        addComment);

                boolean doRangeCheck;
                {
                    String name;
                    name = strings[47];
                    doRangeCheck = parameters.bool_get(name, false);
                }
                if (doRangeCheck) {
                    double rangeDouble;
                    {
                        String name;
                        name = strings[34];
                        rangeDouble = parameters.double_get(name, 100);
                    }
                    EnsemblePlotHelper.addRangeMarker(ensemble, pickName,
                            (float) pickValueDouble, (float) rangeDouble);

                }
            }

            try {
                {
                    ensemble.pickPlotData().addRequiredPick(pickName);

                    // target
                    if (batchMode == false) {
                        ensemble.pickPlotData().add(pickName, Color.red, 9,
                                Java2D_PointSymbol.FilledOval);
                    }
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            // outputs
            hasPickOutput = true;
            pickOutputName = pickName;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false; // error
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index == 0) {
                return outputEnsemble != null;
            }
            return false;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return strings[32];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return strings[16];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return outputEnsemble;
            }
            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    public void reloadEditorWidgetFromParams() {
    }

    // decoded string table
    private static final String[] strings;
    static {
        String[] decoded = new String[52];
        int count = 0;
        // each block holds its parts back to back; the first part length is
        // given, every later part is preceded by its length char
        String[] blocks = { "", "" };
        char[] firstLengths = { '\t', '\u0004' };
        int[] keys = { 33, 91 };
        for (int b = 0; b < blocks.length; b++) {
            String block = blocks[b];
            int key = keys[b];
            char partLength = firstLengths[b];
            int pos = 0;
            while (true) {
                char[] c = block.substring(pos, pos + partLength).toCharArray();
                for (int j = 0; j < c.length; j++) {
                    switch (j % 7) {
                    case 0:
                        c[j] ^= key ^ 116;
                        break;
                    case 1:
                        c[j] ^= key ^ 89;
                        break;
                    case 2:
                        c[j] ^= key ^ 41;
                        break;
                    case 3:
                        c[j] ^= key ^ 59;
                        break;
                    case 4:
                        c[j] ^= key ^ 104;
                        break;
                    case 5:
                        c[j] ^= key ^ 39;
                        break;
                    default:
                        c[j] ^= key ^ 123;
                        break;
                    }
                }
                decoded[count++] = new String(c).intern();
                pos += partLength;
                if (pos >= block.length()) {
                    break;
                }
                partLength = block.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
    }
}
