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
import com.BrasaLin.Ensemble.EnsemblePlotHelper;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.RefractionHost;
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

/**
 *
 * <p/> Ensemble worker that picks events on an ensemble and offers editor widgets for its settings
 */
public class PickingEnsembleWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    //
    // output
    //
    protected Ensemble outputEnsemble = null;
    protected float[] floatValues = null;

    //
    // widget controls
    //
    protected JTabbedPane tabbedPane;

    protected SliderWidget fractionSlider;
    protected JTextField pickNameField;
    protected PickingWidget pickingWidget;
    protected JButton pickButton;

    // refining
    protected JCheckBox optionCheckBox;
    protected JCheckBox smoothCheckBox;
    protected JTextField smoothWidthField;
    protected JCheckBox limitCheckBox;
    protected JTextField limitField;

    //
    // filtering
    //
    protected JCheckBox filterCheckBox;
    protected JTextField filterLowField;
    protected JTextField filterHighField;

    // internal
    public boolean outputPending = false;

    protected String title = PickingEnsembleWorker.strings[26];

    //
    // constructor
    //
    public PickingEnsembleWorker() {
        try {
            OkForCommandLine = true;
            OkForGUI = true;
            ShortDescription = strings[13];
            ImageFilename = strings[12];
            uniqueID = strings[20];

            ControlsAreNewForPECOS472 = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * unique identifier of this worker type
     */
    @Override
    public String uniqueID() {
        return strings[21];
    }

    /**
     * notification that one of the contained controls was changed by the user
     */
    public void handleParameterWidgetChanged(Object source) {
        try {
            storeWidgetValues(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * retrieve parameters from widgets
     */
    @Override
    public void getParametersFromWidget() {
        try {

            //
            // if we have never created a GUI, the widgets won't contain anything (just use existing parameters)
            //
            if (tabbedPane == null) {
                return;
            }

            storeWidgetValues(false);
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

        int currentVariant = PickingEnsembleWorker.getVariant();

        try {

            //
            // need to create new editor?
            //
            if (tabbedPane == null) {

                boolean ready = RefractionProject.current().isEditing();

                //
                // create layout
                //
                tabbedPane = new JTabbedPane();
                LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
                tabbedPane.addTab(strings[15], layout);

                //
                // pick box
                //
                double defaughlt = parameters.double_get(PickingEnsembleWorker.strings[50], 0.8d);
                fractionSlider = new SliderWidget(this, null, strings[31], 0, defaughlt, 0.01d, 1.0d);
                fractionSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(fractionSlider, -1, null, true);
                layout.addComponent(fractionSlider, 0);

                //
                // pick name field
                //
                pickNameField = new JTextField(strings[51]);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);

                //
                // add pick widget
                //
                pickingWidget = new PickingWidget();
                pickingWidget.listeners().addListener(this);

                //
                // add inputs and button
                //
                LinearLayoutWidget cluster = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, PickingEnsembleWorker.strings[2], 0);
                LinearLayoutWidget hh = cluster.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                hh.addComponent(new JLabel(strings[48]), 0);
                hh.addComponent(pickNameField, 10);
                hh.addComponent(new JLabel(strings[8]), 0);
                hh.addComponent(pickingWidget, 0);

                String buttonName;
                if (ready) {
                    buttonName = strings[1];
                    if (currentVariant == 0) {
                        buttonName = PickingEnsembleWorker.strings[38];
                    }
                } else {
                    buttonName = PickingEnsembleWorker.strings[38];
                }

                pickButton = layout.createButton(buttonName, this, 0);

                //
                // done
                //
                layout.addStretch(10);

                if (ready) {

                    //
                    // create layout
                    //
                    layout = LinearLayoutWidget.vert(3, null);
                    tabbedPane.addTab(strings[22], layout);

                    //
                    // filter
                    //
                    smoothCheckBox = new JCheckBox(strings[19]);
                    boolean smooth = parameters.bool_get(PickingEnsembleWorker.strings[34], false);
                    smoothCheckBox.setSelected(smooth);
                    smoothCheckBox.addActionListener(this);

                    double smoothWidth = parameters.double_get(PickingEnsembleWorker.strings[44], 200);
                    smoothWidthField = new JTextField(Double.toString(smoothWidth));
                    smoothWidthField.addActionListener(this);

                    //
                    // done
                    //
                    hh = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, PickingEnsembleWorker.strings[28], 0);
                    hh.addComponent(new JLabel(PickingEnsembleWorker.strings[5]), 0);
                    hh.addComponent(smoothWidthField, 10);
                    hh.addComponent(smoothCheckBox, 0);

                    //
                    // limit
                    //
                    limitCheckBox = new JCheckBox(strings[17]);
                    limitCheckBox.addActionListener(this);
                    boolean value = parameters.bool_get(strings[6], false);
                    limitCheckBox.setSelected(value);
                    limitField = new JTextField();
                    limitField.addActionListener(this);
                    limitField.setText(PickingEnsembleWorker.strings[52]);
                    if (parameters.double_exists(strings[36])) {
                        double limitValue = parameters.double_get(PickingEnsembleWorker.strings[41], 100);
                        limitField.setText(Double.toString(limitValue));
                    }

                    //
                    // done
                    //
                    hh = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[25], 0);
                    hh.addComponent(limitCheckBox, 0);
                    hh.addComponent(limitField, 10);

                    limitField.setEditable(limitCheckBox.isSelected());
                    limitField.setEnabled(limitCheckBox.isSelected());
                    //
                    // options
                    //
                    cluster = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[43], 0);
                    optionCheckBox = new JCheckBox(PickingEnsembleWorker.strings[49]);
                    boolean foo = parameters.bool_get(PickingEnsembleWorker.strings[23], false);
                    optionCheckBox.setSelected(foo);
                    optionCheckBox.addActionListener(this);
                    cluster.addComponent(optionCheckBox, 0);
                    cluster.addComponent(new JLabel(PickingEnsembleWorker.strings[30]), 0);

                    layout.addStretch(10);
                }
                layout = LinearLayoutWidget.vert(3, null);
                tabbedPane.addTab(strings[27], layout);
                GridLayoutWidget grid = layout.createGridLayoutWidget(0, PickingEnsembleWorker.strings[40], 0);
                int row = 0;

                //
                // filtering
                //
                filterCheckBox = new JCheckBox(PickingEnsembleWorker.strings[37]);
                filterCheckBox.setSelected(parameters.bool_get(PickingEnsembleWorker.strings[56], false));
                grid.addComponent(filterCheckBox, row++, 1, 1.0d, 10.0d);

                filterLowField = new JTextField(parameters.string_get(PickingEnsembleWorker.strings[10], ""));
                filterHighField = new JTextField(parameters.string_get(PickingEnsembleWorker.strings[47], PickingEnsembleWorker.strings[57]));
                grid.addSimple(row++, new JLabel(PickingEnsembleWorker.strings[0]), filterLowField);
                grid.addSimple(row++, new JLabel(PickingEnsembleWorker.strings[14]), filterHighField);
                layout.addStretch(10);

                //
                // finish layout
                //
                Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
            }

            return tabbedPane;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * set a flag in the parameter tree
     */
    public void markParametersChanged() {
        try {
            parameters.bool_put(strings[54], true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object sender, Object info) {
        try {
            if (sender != pickingWidget) {
                return;
            }
            if (RefractionHost.current().ready) {
                super.broadcast(this, strings[16]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * store widget values (if any) to parameter tree
     *
     * @param markChanged True if listeners should be notified of the change
     */
    protected void storeWidgetValues(boolean markChanged) {
        try {

            try {
                parameters.double_put(strings[31], fractionSlider.getDoubleValue());
                parameters.string_put(strings[24], pickNameField.getText());

                parameters.bool_put(strings[18], filterCheckBox.isSelected());

                double low = Tools_Widget.extractDouble(filterLowField, 0, 0, 1e6);
                parameters.double_put(PickingEnsembleWorker.strings[32], low);

                double high = Tools_Widget.extractDouble(filterHighField, 0, 0, 1e6);
                parameters.double_put(PickingEnsembleWorker.strings[55], high);

                if (optionCheckBox != null) {
                    parameters.bool_put(PickingEnsembleWorker.strings[11], optionCheckBox.isSelected());
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }


            //
            // smooth data
            //
            try {
                if (smoothCheckBox != null) {
                    parameters.bool_put(strings[39], smoothCheckBox.isSelected());
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // width
            //
            try {
                if (smoothWidthField != null) {
                    double value = Tools_Widget.extractDouble(smoothWidthField, 200, 1, 1000);
                    parameters.double_put(PickingEnsembleWorker.strings[7], value);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // limit value
            //
            try {
                if (limitCheckBox != null) {

                    //
                    // check box
                    //
                    boolean newValue = limitCheckBox.isSelected();
                    parameters.bool_put(strings[58], newValue);

                    //
                    // numeric field
                    //
                    double limitValue = Tools_Widget.extractDouble(limitField, 100, 0, 200000);
                    parameters.double_put(PickingEnsembleWorker.strings[41], limitValue);

                    limitField.setEditable(limitCheckBox.isSelected());
                    limitField.setEnabled(limitCheckBox.isSelected());
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // notify listeners if requested
            //
            try {
                if (markChanged) {
                    super.broadcast(this, strings[46]);
                }

            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return strings[53];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }

    /**
     * notification that an item was selected/unselected via a checkbox
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            storeWidgetValues(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * notification that a button, checkbox or text field was activated
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (pickButton == e.getSource()) {
                outputPending = false;
                storeWidgetValues(false);
                super.broadcast(this, strings[3]);
                return;
            }
            //
            // toggle?
            //
            storeWidgetValues(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * run this worker
     */
    protected void work(Ensemble ensemble) throws Exception {
        try {

            //
            // filtering
            //
            boolean filter = false;
            double filterMin = 0;
            double filterMax = 100000;
            boolean geoSparkErrors = this.getIsRunningInGeoSpark();
            try {
                if (runOptions != null && runOptions.filteringEnabled == true) {
                    filter = parameters.bool_get(PickingEnsembleWorker.strings[18], false);
                    filterMin = parameters.double_get(PickingEnsembleWorker.strings[32], 0);
                    filterMax = parameters.double_get(PickingEnsembleWorker.strings[55], 0);

                    if (filter) {
                        ensemble.filter(PickingEnsembleWorker.strings[33], strings[45], filterMin, filterMax);
                    }
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // are we in editing mode?
            //
            boolean editingValues = false;
            if (!geoSparkErrors) {
                editingValues = RefractionProject.current().isEditing();
            }

            //
            // set ensemble
            //
            outputEnsemble = ensemble;

            //
            // show markers
            //
            boolean showMarkers = parameters.bool_get(PickingEnsembleWorker.strings[11], false);

            //
            // get slider value, clamped to 0.01..0.99
            //
            double sliderValue = parameters.double_get(PickingEnsembleWorker.strings[31], 0.8d);
            sliderValue = Math.max(sliderValue, 0.01d);
            sliderValue = Math.min(sliderValue, 0.99d);

            //
            // plot ensemble
            //
            String name = strings[53];
            parameters.string_get(PickingEnsembleWorker.strings[42], EventType.Peak.name());

            parameters.bool_get(PickingEnsembleWorker.strings[29], false);
            boolean smooth = parameters.bool_get(PickingEnsembleWorker.strings[39], false);
            double smoothWidth = parameters.double_get(PickingEnsembleWorker.strings[7], 200);

            EventType eventType = RefractionHost.current().eventType();

            try {

                double limitValue = 0;

                EnsemblePlotHelper.plot(ensemble, name, eventType, (float) sliderValue, smooth, (float) limitValue, (float) smoothWidth, filter, filterMin, filterMax);

                if (showMarkers) {
                    EnsemblePlotHelper.plotMarkers(ensemble, name, eventType);
                }

            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // limit value?
            //
            boolean foo = parameters.bool_get(PickingEnsembleWorker.strings[58], false);
            if (foo) {
                double limitValue = parameters.double_get(PickingEnsembleWorker.strings[41], 100);
                EnsemblePlotHelper.plotLevel(ensemble, name, 0, (float) limitValue);
            }

            try {
                ensemble.pickPlotData().addRequiredPick(name);

                if (editingValues == false) {
                    ensemble.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);
                }

            } catch (Exception ex) {
                throw wrapException(ex);
            }

            //
            // record the created value column
            //
            createdValueColumn = true;
            valueColumnName = name;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workErrorMessage = ex.getMessage();
        }
    }

    //
    // output interface
    //
    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return outputEnsemble != null;
            }
            return false;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public String outputName(int i) throws Exception {
        try {
            if (i == 0) {
                return strings[4];
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
        return strings[9];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return outputEnsemble;
            }
            return null;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static int variant = 66;

    public static void setVariant(int var) {
        PickingEnsembleWorker.variant = var;
    }

    public static int getVariant() {
        return PickingEnsembleWorker.variant;
    }

    public static int variantCode() {
        return getVariant() == 0 ? 115 : 0;
    }

    private static Exception wrapException(Exception ex) {
        return ex;
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[59];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\n';
        int position = -1;
        outer:
        while (true) {
            int salt = 120;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int mode = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                segmentLength = '\u0006';
                                position = -1;
                                break;
                        }
                        salt = 19;
                        position++;
                        segment = encoded.substring(position, position + segmentLength);
                        mode = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 124;
                            break;
                        case 1:
                            key = 5;
                            break;
                        case 2:
                            key = 21;
                            break;
                        case 3:
                            key = 119;
                            break;
                        case 4:
                            key = 36;
                            break;
                        case 5:
                            key = 16;
                            break;
                        default:
                            key = 45;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (salt ^ key));
                    index++;
                }
            }
        }
    }
}
