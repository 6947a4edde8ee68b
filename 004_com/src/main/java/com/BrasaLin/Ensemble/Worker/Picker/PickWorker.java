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
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionContext;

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

public class PickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
    protected Ensemble ensemble = null;
    protected float[] buffer = null;
    protected JTabbedPane tabs;
    protected SliderWidget sizeSlider;
    protected JTextField pickNameField;
    protected JButton runButton;
    protected JCheckBox extraCheck;
    protected JCheckBox enableCheck;
    protected JTextField thresholdField;
    protected JCheckBox valueCheck;
    protected JTextField valueField;
    protected JCheckBox rangeCheck;
    protected JTextField minField;
    protected JTextField maxField;
    public boolean rangeEnabled = false;
    public double minRange = 0.0;
    public double maxRange = 0.0;
    protected String settingsKey = strings[23];
    private static final String[] strings;

    //
    // Decodes the string table
    //
    static {
        String[] table = new String[55];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0013';
        int pos = -1;
        decode:
        while (true) {
            int key = 73;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String decoded = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                break decode;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u000f';
                                pos = -1;
                                break;
                        }
                        key = 66;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 20;
                            break;
                        case 1:
                            mask = 103;
                            break;
                        case 2:
                            mask = 38;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 84;
                            break;
                        case 5:
                            mask = 16;
                            break;
                        default:
                            mask = 40;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        strings = table;
    }

    public PickWorker() {
        try {
            visible = true;
            name = strings[42];
            category = strings[36];
            description = strings[38];
            enabled = true;
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[4];
    }

    public void handleParameterWidgetChanged(Object sender) {
        try {
            applyParameters(true);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (tabs == null)
                return;

            applyParameters(false);

        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception {
        boolean inStudio = environment.isStudio();

        try {
            if (tabs == null) {
                //
                // Create new layout
                //
                RefractionContext rc = RefractionContext.instance();
                boolean stats = rc.isStatsMode();

                tabs = new JTabbedPane();
                LinearLayoutWidget linear = LinearLayoutWidget.vert(3, null);
                tabs.addTab(strings[26], linear);

                // Label
                String text = strings[32];
                JLabel textLabel = new JLabel(text);
                textLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                linear.addComponent(textLabel, 0);

                //
                // Slider
                //
                double sliderDefault = params.double_get(strings[48], 20);
                double sliderLow = 0.1;
                double sliderHigh = 100.0;
                sizeSlider = new SliderWidget(this, null, strings[39], 0, sliderDefault, sliderLow, sliderHigh);
                sizeSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
                linear.addComponent(sizeSlider, 0);

                //
                // Name Text Field (read only)
                //
                String str = strings[33];
                pickNameField = new JTextField(str);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);

                LinearLayoutWidget strapIn = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[14], 0);
                LinearLayoutWidget layout = strapIn.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

                JLabel pickNameLabel = new JLabel(strings[49]);
                layout.addComponent(pickNameLabel, 0);
                layout.addComponent(pickNameField, 10);

                //
                // Button
                //
                String buttonName = "";
                if (stats) {
                    buttonName = strings[31];
                    if (!inStudio)
                        buttonName = strings[5];
                }
                else
                    buttonName = strings[5];

                runButton = linear.createButton(buttonName, this, 0);

                if (stats) {
                    //
                    // Create new tab
                    //
                    linear = LinearLayoutWidget.vert(3, null);
                    tabs.addTab(strings[18], linear);
                    //
                    // Enable Checkbox
                    //
                    enableCheck = new JCheckBox(strings[10]);
                    boolean isChecked = params.bool_get(strings[1], false);
                    enableCheck.setSelected(isChecked);
                    enableCheck.addActionListener(this);

                    //
                    // Edit Field
                    //
                    double def = params.double_get(strings[45], 200);
                    thresholdField = new JTextField(Double.toString(def));
                    thresholdField.addActionListener(this);
                    strapIn = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[50], 0);
                    strapIn.addComponent(new JLabel(strings[22]), 0);
                    strapIn.addComponent(thresholdField, 10);
                    strapIn.addComponent(enableCheck, 0);

                    //
                    // Value Checkbox
                    //
                    valueCheck = new JCheckBox(strings[15]);
                    valueCheck.addActionListener(this);
                    isChecked = params.bool_get(strings[40], false);
                    valueCheck.setSelected(isChecked);

                    //
                    // Value Edit Field
                    //
                    valueField = new JTextField();
                    valueField.addActionListener(this);
                    valueField.setText(strings[28]);
                    if (params.double_exists(strings[34])) {
                        double value = params.double_get(strings[34], 100.0);
                        valueField.setText(Double.toString(value));
                    }

                    strapIn = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[7], 0);
                    strapIn.addComponent(valueCheck, 0);
                    strapIn.addComponent(valueField, 10);
                    valueField.setEditable(valueCheck.isSelected());
                    valueField.setEnabled(valueCheck.isSelected());

                    //
                    // Extra
                    //
                    strapIn = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[46], 0);
                    extraCheck = new JCheckBox(strings[29]);
                    isChecked = params.bool_get(strings[44], false);
                    extraCheck.setSelected(isChecked);
                    extraCheck.addActionListener(this);
                    strapIn.addComponent(extraCheck, 0);
                    strapIn.addComponent(new JLabel(strings[27]), 0);
                }

                //
                // Range
                //
                linear = LinearLayoutWidget.vert(3, null);
                tabs.addTab(strings[47], linear);
                GridLayoutWidget grid = linear.createGridLayoutWidget(0, strings[19], 0);
                int cur = 0;
                rangeCheck = new JCheckBox(strings[0]);
                rangeCheck.setSelected(params.bool_get(strings[24], false));
                grid.addComponent(rangeCheck, cur, 1, 1.0, 10.0);

                cur++;
                minField = new JTextField(params.string_get(strings[21], ""));
                maxField = new JTextField(params.string_get(strings[25], strings[52]));
                grid.addSimple(cur++, new JLabel(strings[12]), minField);
                grid.addSimple(cur++, new JLabel(strings[3]), maxField);

                linear.addStretch(10);

                //
                // Finalize
                //
                Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
            }
            return tabs;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void requestRefresh() {
        try {
            params.bool_put(strings[11], true);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void applyParameters(boolean notify) {
        try {
            if (tabs == null)
                return;

            //
            // Slider
            //
            try {
                params.double_put(strings[48], sizeSlider.getDoubleValue());

                if (extraCheck != null)
                    params.bool_put(strings[44], extraCheck.isSelected());
            } catch (Exception e) {
                throw wrapException(e);
            }

            //
            // Enable
            //
            try {
                if (enableCheck != null)
                    params.bool_put(strings[1], enableCheck.isSelected());
            } catch (Exception throwable) {
                throw wrapException(throwable);
            }

            try {
                if (thresholdField != null)
                    params.double_put(strings[45], Tools_Widget.extractDouble(thresholdField, 200, 1, 1000));
            } catch (Exception throwable) {
                throw wrapException(throwable);
            }

            //
            // Value
            //
            try {
                if (valueCheck != null) {
                    params.bool_put(strings[40], valueCheck.isSelected());

                    double v = Tools_Widget.extractDouble(valueField, 100, 0, 200000);
                    params.double_put(strings[34], v);

                    valueField.setEditable(valueCheck.isSelected());
                    valueField.setEnabled(valueCheck.isSelected());
                }
            } catch (Exception throwable) {
                throw wrapException(throwable);
            }

            //
            // Range
            //
            try {
                params.bool_put(strings[6], rangeCheck.isSelected());
                params.double_put(strings[43], Tools_Widget.extractDouble(minField, 0, 0, 1000000));
                params.double_put(strings[51], Tools_Widget.extractDouble(maxField, 0, 0, 1000000));

                rangeEnabled = params.bool_get(strings[6], false);
                minRange = params.double_get(strings[43], 0);
                maxRange = params.double_get(strings[51], 1000000);

                //
                // Notify
                //
                if (notify) {
                    broadcast(this, strings[2]);
                }
            } catch (Exception throwable) {
                throw wrapException(throwable);
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return strings[41];
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
        return "";
    }

    //
    // ItemListener
    //
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            applyParameters(true);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //
    // ActionListener
    //
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            //
            // Button
            //
            if (runButton == e.getSource()) {
                broadcast(this, strings[8]);
                return;
            }

            //
            // Any other source updates the parameters
            //
            applyParameters(true);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble input) throws Exception {
        try {
            RefractionContext rc = RefractionContext.instance();
            boolean stats = rc.isStatsMode();

            ensemble = input;
            params.bool_get(strings[37], false);
            double sliderValue = params.double_get(strings[13], 20);
            sliderValue = Math.max(sliderValue, 0.1);
            sliderValue = Math.min(sliderValue, 100);

            String name = strings[33];
            params.bool_get(strings[35], false);
            boolean useValue = params.bool_get(strings[30], false);
            double value = params.double_get(strings[9], 200);

            double thres = 0.01f * sliderValue;
            try {
                EnsembleHelper.createPicks(input, name, (float)thres, useValue, 0.0f, (float)value);
                if (useValue)
                    EnsembleHelper.applyPickValue(input, name, (float)value);
            } catch (Exception e) {
                throw wrapException(e);
            }

            boolean chk = params.bool_get(strings[20], false);
            if (chk) {
                double maximum = params.double_get(strings[53], 100);
                EnsembleHelper.limitPicks(input, name, 0.0f, (float)maximum);
            }

            try {
                input.pickPlotData().addRequiredPick(name);
                if (!stats)
                    input.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);
            } catch (Exception e) {
                throw wrapException(e);
            }
            hasPick = true;
            pickName = name;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0)
                return false;

            return ensemble != null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public String outputName(int index) throws Exception {
        try {
            if (index == 0)
                return strings[54];
        } catch (Exception e) {
            throw wrapException(e);
        }
        return strings[16];
    }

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

    public void reloadEditorWidgetFromParams() {

    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
