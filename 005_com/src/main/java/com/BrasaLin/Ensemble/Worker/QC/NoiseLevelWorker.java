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
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Computes a per-trace noise level and stores it in a new trace header entry,
 * optionally flags traces above a threshold, computes the DC bias and merges
 * the flags into an existing boolean header entry.
 */
public class NoiseLevelWorker extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener {

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble outputEnsemble = null;
    protected float[] noiseBuffer = null;

    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget slider;
    protected JCheckBox enableCheckBox;
    protected JTextField thresholdField;
    protected JCheckBox flagCheckBox;
    protected JTextField rangeField;
    protected Tools_Ensemble tools = new Tools_Ensemble();

    public NoiseLevelWorker() {
        try {
            String[] ss = strings;
            workerName = ss[27];
            workerCategory = ss[20];
            workerDescription = ss[5];
            workerAvailable = true;
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[17];
    }

    private static final String[] strings;

    static {
        String[] cipher = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        setAborted( false);
        int pos = -1;
        int xorKey = 4;
        boolean secondBlock = false;

        for(;;) {
            pos++;
            char[] chars = packed.substring( pos, pos + chunkLength).toCharArray();

            for( int k = 0; k < chars.length; k++) {
                int mask;
                switch( k % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 123;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[ k] ^= xorKey ^ mask;
            }
            cipher[ count++] = new String( chars).intern();

            if( ( pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt( pos);
                continue;
            }
            if( secondBlock) {
                break;
            }
            // switch over to the second packed block
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            pos = -1;
            xorKey = 73;
            secondBlock = true;
        }
        strings = cipher;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if( layoutWidget == null) {
                return;
            }
            saveParameters(false);

        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleParameterWidgetChanged(Object sender) {
        try {
            saveParameters(true);
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveParameters(true);
        } catch( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void saveParameters(boolean broadcastChange) {
        try {
            parameters.double_put( strings[15], slider.getDoubleValue());

            double threshold = Tools_Widget.extractDouble(
                    thresholdField, 10.0, 0.01, 100.0);
            parameters.double_put( strings[6], threshold);

            parameters.bool_put( strings[4], enableCheckBox.isSelected());
            parameters.bool_put( strings[10], flagCheckBox.isSelected());

            double range = Tools_Widget.extractDouble(
                    rangeField, 100.0, 10.0, 3000.0);
            try {
                parameters.double_put( strings[14], range);

                if( broadcastChange) {
                    broadcast( this, strings[24]);
                }
            } catch( Exception e) {
                throw passException( e);
            }
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if( layoutWidget == null) {
                layoutWidget = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);

                double sliderValue = parameters.double_get( strings[15], 100.0);
                slider = new SliderWidget(this, null, strings[13], 0, sliderValue, 12.0, 2000.0);
                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                layoutWidget.addComponent(slider, 0);

                LinearLayoutWidget detection = layoutWidget.createVertical(0, strings[18], 0);

                boolean enabledVal = parameters.bool_get( strings[4], true);
                enableCheckBox = new JCheckBox(strings[26]);
                enableCheckBox.setSelected(enabledVal);
                enableCheckBox.addActionListener(this);
                detection.addComponent(enableCheckBox, 0);

                double thresholdVal = parameters.double_get( strings[6], 20.0);
                thresholdField = detection.createSubTextField(
                        strings[22], Double.toString(thresholdVal), this);

                LinearLayoutWidget action = layoutWidget.createVertical(0, strings[3], 0);

                boolean flagVal = parameters.bool_get( strings[10], true);
                flagCheckBox = new JCheckBox(strings[2]);
                flagCheckBox.setSelected(flagVal);
                flagCheckBox.addActionListener(this);
                action.addComponent(flagCheckBox, 0);

                double rangeVal = parameters.double_get( strings[14], 150.0);
                rangeField = action.createSubTextField(
                        strings[1], Double.toString(rangeVal), this);
                rangeField.addActionListener(this);

                layoutWidget.addStretch(10);
            }
            return layoutWidget;
        } catch( Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void setSliderValue(double value) {
        try {
            parameters.double_put( strings[15], value);
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void setThreshold(double value) {
        try {
            parameters.double_put( strings[6], value);
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void setEnabled(boolean value) {
        try {
            parameters.bool_put( strings[4], value);
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void setFlag(boolean value) {
        try {
            parameters.bool_put( strings[10], value);
        } catch( Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void work(Ensemble input) throws Exception {
        boolean quit = isAborted();
        try {
            outputEnsemble = input;

            double avgFreq = parameters.double_get( strings[29], 100.0),
                   threshold = parameters.double_get( strings[12], 10.0);
            boolean enabled = parameters.bool_get( strings[9], true);

            double daf = Math.abs( avgFreq);

            if( daf < 4.0) {
                workSucceeded = false;
                workMessage = strings[21];
                return;
            }

            EnsembleHeaderDictionary dict = input.dictionary();
            int ewId = dict.addEntry(
                    strings[28], strings[19], DataType.Double);

            processing:
            {
                for( int t = 0; t < input.traceCount(); t++) {
                    EnsembleTrace trace = input.trace(t);

                    try {
                        if( quit) {
                            break processing;
                        }
                        if( !trace.hasData()) {
                            continue;
                        }
                    } catch( Exception e) {
                        throw passException(e);
                    }

                    FloatArrayWrapper data = trace.data();

                    try {
                        if( noiseBuffer == null) {
                            noiseBuffer = new float[ data.length()];
                        }
                    } catch( Exception e) {
                        throw passException(e);
                    }

                    try {
                        if( noiseBuffer.length != data.length()) {
                            noiseBuffer = new float[ data.length()];
                        }
                    } catch( Exception e) {
                        throw passException(e);
                    }

                    data.copyToArray(noiseBuffer);

                    double dtSec = data.getSampleInterval();
                    int windowSamples = (int)(avgFreq / dtSec);

                    float noise = renormalizer.computeNoiseLevel( noiseBuffer, windowSamples);
                    noise *= 100.0f;

                    try {
                        trace.header().putDouble( ewId, noise);
                        trace.noiseFlagged = false;

                        if( enabled && noise > threshold) {
                            try {
                                trace.noiseFlagged = true;
                            } catch( Exception e) {
                                throw passException(e);
                            }
                        }
                    } catch( Exception e) {
                        throw passException(e);
                    }
                }

                double biasWindowMs = parameters.double_get( strings[7], 150.0);
                boolean removeDC = parameters.bool_get( strings[8], true);

                tools.computeDCBias( input, removeDC, biasWindowMs);

                if( input.dictionary().containsEntry( strings[25], strings[23])) {
                    int skipFlagId = input.dictionary().getEntryIndex(strings[25], strings[0]);

                    for( int s = 0; s < input.traceCount(); s++) {
                        EnsembleTrace tr = input.trace(s);
                        boolean skip = tr.header().getBool(skipFlagId);

                        try {
                            if( quit) {
                                break;
                            }
                        } catch( Exception e) {
                            throw passException(e);
                        }

                        try {
                            if( enabled) {
                                skip = skip || tr.noiseFlagged;
                            }
                        } catch( Exception e) {
                            throw passException(e);
                        }

                        try {
                            if( removeDC) {
                                skip = skip || tr.dcBiasFlagged;
                            }
                        } catch( Exception e) {
                            throw passException(e);
                        }

                        tr.header().putBool( skipFlagId, skip);
                    }
                }
            }
        } catch( Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            workMessage = e.getMessage();
        }

        try {
            if( RefractionContext.current() != null) {
                return;
            }
        } catch( Exception e) {
            throw passException(e);
        }
        setAborted(!quit);
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {
        try {
            if( index != 0) {
                return false;
            }
            return outputEnsemble != null;
        } catch( Exception e) {
            throw passException(e);
        }
    }

    public String outputName(int index) throws Exception {
        try {
            if( index == 0) {
                return strings[16];
            }
        } catch( Exception e) {
            throw passException(e);
        }
        return strings[11];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if( index == 0) {
                return outputEnsemble;
            }
            return null;
        } catch( Exception e) {
            throw passException(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    public static void setAborted(boolean b) {
        aborted = b;
    }

    public static boolean isAborted() {
        return aborted;
    }
    
    
    public static boolean isActive() {
        if ( !isAborted() ) {
            return true;
        }
        return false;
    }

    private static Exception passException(Exception e) {
        return e;
    }
    
    private static boolean aborted;
}
