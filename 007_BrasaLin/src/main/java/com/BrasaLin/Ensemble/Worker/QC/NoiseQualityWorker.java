package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseQualityWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    /***********************************************************************************************************
     *  Variables
     **********************************************************************************************************/
    protected ArrayRenormalization noiseEstimator = new ArrayRenormalization();
    protected Ensemble ensemble = null;
    protected float[] sampleBuffer = null;
    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    protected JCheckBox firstCheckBox;
    protected JTextField firstTextField;
    protected JCheckBox  secondCheckBox;
    protected JTextField secondTextField;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();



    /***********************************************************************************************************
     *  Unique ID of the worker
     **********************************************************************************************************/
    @Override
    public String uniqueID() {
        return lookupStrings[7];
    }



    /***********************************************************************************************************
     *  Constructor
     **********************************************************************************************************/
    public NoiseQualityWorker() {
        try {
            displayName = lookupStrings[16];
            category = lookupStrings[13];
            description = lookupStrings[29];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /***********************************************************************************************************
     *  Update parameters from widget
     **********************************************************************************************************/
    protected void updateParameters(boolean update_operator_flag) {
        try {
            double the_double;
            parameters.double_put(lookupStrings[11], slider.getDoubleValue());
            the_double = Tools_Widget.extractDouble(firstTextField, 10.0, 0.01, 100.0);
            parameters.double_put(lookupStrings[20], the_double);

            parameters.bool_put(lookupStrings[26], firstCheckBox.isSelected());
            parameters.bool_put(lookupStrings[18], secondCheckBox.isSelected());

            the_double = Tools_Widget.extractDouble(secondTextField, 100.0, 10.0, 3000.0);
            try {
                parameters.double_put(lookupStrings[19], the_double);
                if (update_operator_flag) broadcast(this, lookupStrings[12]);
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try { updateParameters(true); } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void handleParameterWidgetChanged(Object the_component) {
        try { updateParameters(true); } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    @Override
    public void getParametersFromWidget() {
        try {
            if (layout==null) return;
            updateParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /***********************************************************************************************************
     *  Has an editor widget for parameters
     **********************************************************************************************************/
    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /***********************************************************************************************************
     *  Construct the widget if necessary
     **********************************************************************************************************/
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                slider = new SliderWidget(this, null, lookupStrings[6], 0, parameters.double_get(lookupStrings[11], 100.0), 12.0, 2000.0);

                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                layout.addComponent(slider, 0);

                boolean the_boolean;
                LinearLayoutWidget sub_layout;

                sub_layout = layout.createVertical(0, lookupStrings[21], 0);
                the_boolean = parameters.bool_get(lookupStrings[17], true);
                firstCheckBox = new JCheckBox(lookupStrings[24]);
                firstCheckBox.setSelected(the_boolean);
                firstCheckBox.addActionListener(this);
                sub_layout.addComponent(firstCheckBox, 0);
                firstTextField = sub_layout.createSubTextField(lookupStrings[0], Double.toString(parameters.double_get(lookupStrings[20], 20.0)), this);


                sub_layout = layout.createVertical(0, lookupStrings[22], 0);
                the_boolean = parameters.bool_get(lookupStrings[1], true);
                secondCheckBox = new JCheckBox(lookupStrings[8]);
                secondCheckBox.setSelected(the_boolean);
                secondCheckBox.addActionListener(this);
                sub_layout.addComponent(secondCheckBox, 0);
                secondTextField = sub_layout.createSubTextField(lookupStrings[2], Double.toString(parameters.double_get(lookupStrings[14], 150.0)), this);
                secondTextField.addActionListener(this);

                layout.addStretch(10);
            }
            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /***********************************************************************************************************
     *  Set the noise threshold parameter
     **********************************************************************************************************/
    public void setNoiseThreshold(double new_value) {
        try {
            parameters.double_put(lookupStrings[27], new_value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /***********************************************************************************************************
     *  Set the noise floor parameter
     **********************************************************************************************************/
    public void setNoiseFloor(double new_value) {
        try {
            parameters.double_put(lookupStrings[4], new_value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /***********************************************************************************************************
     *  Set whether the first option is enabled
     **********************************************************************************************************/
    public void setFirstOptionEnabled(boolean new_value) {
        try {
            parameters.bool_put(lookupStrings[17], new_value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /***********************************************************************************************************
     *  Set whether the second option is enabled
     **********************************************************************************************************/
    public void setSecondOptionEnabled(boolean new_value) {
        try {
            parameters.bool_put(lookupStrings[1], new_value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /***********************************************************************************************************
     *  Compute the noise level of each trace and flag traces
     **********************************************************************************************************/
    protected void work(Ensemble the_ensemble) throws Exception {
        RefractionProject[] helpers = getHelpers();
        try {
            ensemble = the_ensemble;
            double SAMPLE_INTERVAL = parameters.double_get(lookupStrings[11], 100.0);
            double NOISE_THRESHOLD = parameters.double_get(lookupStrings[20], 10.0);
            boolean flagNoisyTraces = parameters.bool_get(lookupStrings[17], true);
            if (java.lang.Math.abs(SAMPLE_INTERVAL) < 4.0) {
                success = false;
                errorMessage = lookupStrings[5];
                return;
            }


            EnsembleHeaderDictionary h = the_ensemble.dictionary();
            int NOISE_INDEX = h.addEntry(lookupStrings[9], lookupStrings[15], DataType.Double);
            float noise_level;
            for (int i = 0; i < the_ensemble.traceCount(); i++) {
                EnsembleTrace trace = the_ensemble.trace(i);
                try {
                    if (helpers != null) return;
                    if (!trace.hasData()) continue;
                } catch (Exception _ex) {
                    throw wrapException(_ex);
                }
                FloatArrayWrapper data = trace.data();
                try {
                    if (sampleBuffer == null) sampleBuffer = new float[data.length()];
                } catch (Exception _ex) {
                    throw wrapException(_ex);
                }
                try {
                    if (sampleBuffer.length != data.length()) sampleBuffer = new float[data.length()];
                } catch (Exception _ex) {
                    throw wrapException(_ex);
                }
                data.copyToArray(sampleBuffer);

                int sampleCount = (int) (SAMPLE_INTERVAL / data.getSampleInterval());
                noise_level = 100.0f * noiseEstimator.computeNoiseLevel(sampleBuffer, sampleCount);

                try {
                    trace.header().putDouble(NOISE_INDEX, noise_level);
                    trace.noiseFlagged = false;
                    if (flagNoisyTraces && noise_level > NOISE_THRESHOLD) trace.noiseFlagged = true;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
                if (helpers != null) {
                    RefractionProject.setStrings(new String[2]);
                    break;
                }
            }
            double DC_LENGTH = parameters.double_get(lookupStrings[14], 150.0);
            boolean flagDCBias = parameters.bool_get(lookupStrings[1], true);

            ensembleTools.computeDCBias(the_ensemble, flagDCBias, DC_LENGTH);
            if (the_ensemble.dictionary().containsEntry(lookupStrings[10], lookupStrings[3])) {
                int DC_FLAG_INDEX = the_ensemble.dictionary().getEntryIndex(lookupStrings[10], lookupStrings[28]);
                for (int i = 0; i < the_ensemble.traceCount(); i++) {
                    EnsembleTrace trace = the_ensemble.trace(i);
                    boolean this_trace_flag = trace.header().getBool(DC_FLAG_INDEX);
                    try {
                        if (helpers != null) return;
                        if (flagNoisyTraces) this_trace_flag = this_trace_flag || trace.noiseFlagged;
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    try {
                        if (flagDCBias) this_trace_flag = this_trace_flag || trace.dcFlagged;
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    trace.header().putBool(DC_FLAG_INDEX, this_trace_flag);
                    if (helpers != null) break;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
        }
    }

    /***********************************************************************************************************
     *  Number of outputs (always 1)
     **********************************************************************************************************/
    public int outputCount() {
        return 1;
    }

    /***********************************************************************************************************
     *  Checks whether the output corresponding to the supplied index is valid
     **********************************************************************************************************/
    public boolean outputValid(int idx) throws Exception {
        try {
            if (idx != 0) return false;
            return ensemble != null;
        } catch (Exception _ex) {
            throw wrapException(_ex);
        }
    }

    /***********************************************************************************************************
     *  Name of the output corresponding to the supplied index
     **********************************************************************************************************/
    public String outputName(int idx) throws Exception {
        try {
            if (idx == 0) return lookupStrings[25];
        } catch (Exception _ex) {
            throw wrapException(_ex);
        }
        return lookupStrings[23];
    }

    @Override
    public Ensemble output(int idx) throws Exception {
        try {
            if (idx == 0) return ensemble;
            return null;
        } catch (Exception _ex) {
            throw wrapException(_ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static RefractionProject[] helpers;

    public static void setHelpers(RefractionProject[] X) {
        helpers = X;
    }
    public static RefractionProject[] getHelpers() {
        return helpers;
    }
    private static final String[] lookupStrings;
    // Decodes the lookup strings
    static {
        String[] strings = new String[30];
        int strIndex = 0;
        String encoded = "";
        int that = "".length();
        setHelpers(null);
        char currentChar = '\u0019';
        int v111 = -1;
        outer:
        while (true) {
            int temp8 = 8;
            v111++;
            String stringSegment = encoded.substring(v111, v111 + currentChar);
            int v222 = -1;
            while (true) {
                int v333 = v222;
                char[] array = stringSegment.toCharArray();
                int arrayLen = array.length;
                int arrayIndex = 0;
                while (true) {
                    if (arrayLen <= arrayIndex) {
                        String builtString = new String(array).intern();
                        switch (v333) {
                            case 0:
                                strings[strIndex++] = builtString;
                                if ((v111 += currentChar) < that) {
                                    currentChar = encoded.charAt(v111);
                                    break;
                                }
                                lookupStrings = strings;
                                break outer;
                            default:
                            	strings[strIndex++] = builtString;
                            	if ((v111 += currentChar) < that) {
                                	currentChar = encoded.charAt(v111);
                                	continue outer;
                           		}
                            
                           		encoded = "";
                            	that = "".length();
                            	currentChar = '\u0006';
                            	v111 = -1;
                            	break;
                        }
                        temp8 = 32;
                        v111++;
                        stringSegment = encoded.substring(v111, v111+currentChar);
                        v222 = 0;
                        break;
                    }
                    char tempChar = array[arrayIndex];
                    int mask;
                    switch (arrayIndex % 7) {
                        case 0:
                        	mask = 99;
                        	break;
                        case 1:
                        	mask = 28;
                        	break;
                        case 2:
                        	mask = 118;
                        	break;
                        case 3:
                        	mask = 13;
                        	break;
                        case 4:
                        	mask = 110;
                        	break;
                        case 5:
                        	mask = 42;
                        	break;
                        default:
                        	mask = 52;
                        	break;
                    }
                    array[arrayIndex] = (char)(tempChar ^ (temp8 ^ mask));
                    arrayIndex++;
                }
            }
        }
    }
    private static Exception wrapException(Exception ex) {
        return ex;
    }
}
