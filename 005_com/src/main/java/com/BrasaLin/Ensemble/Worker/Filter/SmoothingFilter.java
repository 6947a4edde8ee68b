package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.BandFilter;
import com.BrasaLin.Math.Filter.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SmoothingFilter extends EnsembleWorker_Base
        implements
        IParameterWidgetListener,
        ActionListener {

    protected BandFilter bandFilter = new BandFilter();
    protected FilterSettings settings = new FilterSettings();
    protected Ensemble ensemble = null;
    protected float[] buffer = null;
    protected LinearLayoutWidget layout;
    protected SliderWidget frequencySlider;
    protected SliderWidget slopeSlider;
    protected JTextField textField;

    public SmoothingFilter() {
        super();
        try {
            workerName = strings[7];
            workerGroup = strings[3];
            workerDescription = strings[11];
            bandFilter.setSettings(settings);
            configurable = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return strings[14];
    }

    public void handleParameterWidgetChanged(Object obj) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getSource() == textField) {
                storeParameters(true);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void storeParameters(boolean notify) {
        try {
            int filterLength = Tools_Widget.extractInteger(
                    textField, 41, 11, 121);
            try {
                parameters.int_put(strings[15], filterLength);
                parameters.double_put(strings[5], frequencySlider.getDoubleValue());
                parameters.double_put(strings[10], slopeSlider.getDoubleValue());
                if (notify) {
                    broadcast(this, strings[9]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null) {
                return;
            }
            storeParameters(false);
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
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);
                double frequency = parameters.double_get(
                        strings[8], 60.0);
                frequencySlider = new SliderWidget(
                        this, null, strings[12], 0, frequency, 1.0, 120.0);
                frequencySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(frequencySlider, -1, null, true);
                layout.addComponent(frequencySlider, 0);
                double slope = parameters.double_get(
                        strings[2], 2.0);
                slopeSlider = new SliderWidget(
                        this, null, strings[4], 0, slope, 1.0, 20.0);
                slopeSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slopeSlider, -1, null, true);
                layout.addComponent(slopeSlider, 0);
                GridLayoutWidget gridLayoutWidget
                        = layout.createGridLayoutWidget(3, 0);
                int filterLength = parameters.int_get(
                        strings[0], 41);
                textField = new JTextField(Integer.toString(filterLength));
                textField.addActionListener(this);
                gridLayoutWidget.addSimple(0, new JLabel(strings[6]), textField);
                layout.addStretch(10);
            }
            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void work(Ensemble newEnsemble) throws Exception {
        // A non-null message means processing must stop.
        String abortMessage = RunStatus.abortMessage();
        try {
            //
            // Store the ensemble for access.
            //
            ensemble = newEnsemble;
            int filterLength = parameters.int_get(
                    strings[15], 41);
            double frequency = parameters.double_get(
                    strings[5], 60.0);
            double slope = parameters.double_get(
                    strings[10], 2.0);
            settings.setFrequency((float) frequency);
            settings.setSlope((float) slope);
            bandFilter.setLength(filterLength);
            for (int index = 0; index < ensemble.traceCount(); ++index) {
                EnsembleTrace trace = ensemble.trace(index);
                if (abortMessage != null) {
                    break;
                }
                //
                // Filter the trace, if it has data.
                //
                if (trace.hasData()) {
                    //
                    // Get the data from the trace.
                    //
                    FloatArrayWrapper data = trace.data();
                    try {
                        if (buffer == null) {
                            buffer = new float[data.length()];
                        }
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    try {
                        if (buffer.length != data.length()) {
                            buffer = new float[data.length()];
                        }
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    data.copyToArray(buffer);
                    bandFilter.setSampleInterval(data.getSampleInterval());
                    bandFilter.apply(buffer, buffer.length);
                    data.insertArray(buffer, buffer.length);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            //
            // Return error information.
            //
            success = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputIndex)
            throws Exception {
        try {
            if (outputIndex != 0) {
                return false;
            }
            return ensemble != null;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public String outputName(int outputIndex)
            throws Exception {
        try {
            if (outputIndex == 0) {
                return strings[1];
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
        return strings[13];
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception {
        try {
            if (outputIndex == 0) {
                return ensemble;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception exception) {
        return exception;
    }

    private static final String[] strings;

    // Decodes the string table from its two packed parts.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0006';
        int position = -1;
        int key = 119;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\u001a';
            position = -1;
            key = 14;
            lastPart = true;
        }
        strings = decoded;
    }
}
