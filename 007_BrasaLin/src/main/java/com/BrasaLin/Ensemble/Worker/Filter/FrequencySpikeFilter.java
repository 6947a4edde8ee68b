package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FrequencySpikeFilter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    private static final String[] strings;

    // unpack the encoded string table
    static {
        String[] table = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0006';
        int pos = -1;
        int key = 22;
        boolean lastBlock = false;
        while (true) {
            pos++;
            table[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0007';
            pos = -1;
            key = 72;
        }
        strings = table;
    }

    // decodes one chunk of the packed string table
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 62;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 67;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    protected Ensemble ensemble = null;
    protected float[] traceBuffer = null;
    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(32);


    public FrequencySpikeFilter() {
        try {
            workerName = strings[3];
            workerGroup = strings[9];
            workerDescription = strings[0];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // parameter widget

    @Override
    public String uniqueID() {
        return strings[6];
    }

    @Override
    public void handleParameterWidgetChanged(Object originator) {
        try {
            applyThreshold(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected LinearLayoutWidget editorLayout;
    protected JTextField frequencyField;

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            applyThreshold(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void applyThreshold(boolean broadcast) {
        try {
            if ( editorLayout==null ) {
                return;
            }
            float f = (float) Tools_Widget.extractDouble(frequencyField, 20.0, 10.0, 200.0);
            try {
                parameters.double_put(strings[2], f);
                if ( broadcast )  {
                    broadcast(this, strings[4]);
                }
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if ( editorLayout==null ) {
                return;
            }
            applyThreshold(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
        return;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if ( editorLayout==null ) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                float f = (float) parameters.double_get(strings[5], 20.0);
                frequencyField = new JTextField(Float.toString(f));
                frequencyField.addActionListener(this);

                editorLayout.addComponent(new JLabel(strings[7]), 0);
                editorLayout.addComponent(frequencyField, 0);
                editorLayout.addStretch(10);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return editorLayout;
    }

    // worker function

    @Override
    protected void work(Ensemble input) throws Exception {
        String message = AbortMonitor.message();
        try {
            ensemble = input;

            float threshold = (float) parameters.double_get(strings[5], 20.0);

            for (int iTrace=0; iTrace< input.traceCount(); iTrace++) { // trace loop

                // stop if requested
                EnsembleTrace trace = input.trace(iTrace);
                if (message != null) {
                    break;
                }
                if ( !trace.hasData() ) {
                    continue;
                }

                // retrieve data
                FloatArrayWrapper data = trace.data();

                if ( traceBuffer==null ) {
                    traceBuffer = new float[data.length()];
                }
                if ( traceBuffer.length != data.length() ) {
                    traceBuffer = new float[data.length()];
                }

                data.copyToArray(traceBuffer);
                fft.removeFrequencySpikes(traceBuffer, threshold);
                data.insertArray(traceBuffer, traceBuffer.length);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded=false;
            workError=ex.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        try {
            if (index==0) {
                return ensemble!=null;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return false;
    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if ( index==0 ) {
                return strings[8];
            }
        } catch (Exception ex) {
            throw ex;
        }
        return strings[1];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return ensemble;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }
}
