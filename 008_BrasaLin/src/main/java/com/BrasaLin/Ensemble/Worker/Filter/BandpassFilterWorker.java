package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Bandpass filter
public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

    // Filter
    protected com.BrasaLin.Math.Filter.FilterProcessor filterProcessor =
        new com.BrasaLin.Math.Filter.FilterProcessor();
    protected com.BrasaLin.Math.Filter.ButterworthBandpass bandpassFilter =
        new com.BrasaLin.Math.Filter.ButterworthBandpass();

    // Data
    protected Ensemble ensemble = null;
    protected float[] sampleBuffer = null;

    // Parameter handling
    protected LinearLayoutWidget editorPanel;
    protected JTextField lowStopField, lowPassField, highPassField, highStopField, taperField;

    // Encoded string table, decoded once at class load
    private static final String[] strings;

    static {
        String[] decoded = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer: while (true) {
            int key = 98;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int unusedMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= index) {
                        String value = new String(buffer).intern();
                        int lengthCopy = charCount;
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0013';
                                offset = -1;
                                break;
                        }
                        key = 99;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] target = buffer;
                    int keyValue = currentKey;
                    int position = index;
                    char original = target[position];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 113;
                            break;
                        case 2:
                            mask = 41;
                            break;
                        case 3:
                            mask = 56;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 80;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    target[position] = (char) (original ^ (keyValue ^ mask));
                    index++;
                }
            }
        }
    }

    // Constructor
    public BandpassFilterWorker() {
        try {
            name = strings[11];
            guid = strings[13];
            group = strings[17];

            // Attach the bandpass to the filter processor
            filterProcessor.setFilter(bandpassFilter);

            inlineEditable = true;
        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Override the worker unique ID function
    public String uniqueID() {
        return strings[6];
    }

    // Parameter tree update event
    @Override
    public void handleParameterWidgetChanged(Object src) {
        try {
            updateParameters(true);
        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Action event
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            updateParameters(true);
        } catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    // Get parameters from the widget
    protected void updateParameters(boolean send) {
        try {
            if (editorPanel == null) { return; }

            // Get the four frequency values and the taper length,
            // make sure each frequency is not below the last
            float lowStop = (float)Tools_Widget.extractDouble(lowStopField, 5.0, 0.0, 100.0);
            float lowPass = (float)Tools_Widget.extractDouble(lowPassField, 10.0, lowStop, 120.0);
            float highPass = (float)Tools_Widget.extractDouble(highPassField, 35.0, lowPass, 140.0);
            float highStop = (float)Tools_Widget.extractDouble(highStopField, 45.0, highPass, 200.0);
            parameters.double_put(strings[21], lowStop);
            parameters.double_put(strings[2], lowPass);
            parameters.double_put(strings[0], highPass);
            parameters.double_put(strings[3], highStop);

            int taperLength = Tools_Widget.extractInteger(taperField, 21, 11, 121);
            try { parameters.int_put(strings[18], taperLength); if (send) { broadcast(this, strings[4]); } } catch(Exception e) { throw passThrough(e); }
        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Override the editor widget get parameters function
    public void getParametersFromWidget() {
        try {
            if (editorPanel == null) { return; }
            updateParameters(false);
        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Override the editor widget functions
    public boolean hasEditorWidget() {
        return true;
    }
    public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, 0);

                int taper = parameters.int_get(strings[9], 21);
                float lowStop = (float)parameters.double_get(strings[16], 5.0);
                float lowPass = (float)parameters.double_get(strings[5], 10.0);
                float highPass = (float)parameters.double_get(strings[7], 35.0);
                float highStop = (float)parameters.double_get(strings[12], 45.0);

                taperField = new JTextField(Integer.toString(taper));
                lowStopField = new JTextField(Float.toString(lowStop));
                lowPassField = new JTextField(Float.toString(lowPass));
                highPassField = new JTextField(Float.toString(highPass));
                highStopField = new JTextField(Float.toString(highStop));

                taperField.addActionListener(this);
                lowStopField.addActionListener(this);
                lowPassField.addActionListener(this);
                highPassField.addActionListener(this);
                highStopField.addActionListener(this);

                grid.addSimple(0, new JLabel(strings[19]), taperField);
                grid.addSimple(1, new JLabel(strings[15]), lowStopField);
                grid.addSimple(2, new JLabel(strings[20]), lowPassField);
                grid.addSimple(3, new JLabel(strings[1]), highPassField);
                grid.addSimple(4, new JLabel(strings[10]), highStopField);

                editorPanel.addStretch(10);
            }
        } catch(Exception e) { ExceptionMonitor.add(e); throw e; }
        return editorPanel;
    }

    // Override the work function
    protected void work(Ensemble ensemble) throws Exception {
        int[] guard = FilterWorkerSupport.guard();
        try {
            this.ensemble = ensemble;

            // Get the taper length in samples
            int taperLength = parameters.int_get(strings[18], 21);

            // Config the filter
            float lowStop = (float)parameters.double_get(strings[21], 5.0);
            float lowPass = (float)parameters.double_get(strings[2], 10.0);
            float highPass = (float)parameters.double_get(strings[0], 35.0);
            float highStop = (float)parameters.double_get(strings[3], 45.0);
            bandpassFilter.setCorners(lowStop, lowPass, highPass, highStop);
            filterProcessor.setLength(taperLength);

            // Process
            for(int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace t = ensemble.trace(i);
                try {
                    if (guard == null) { return; }
                    if (t.hasData()) {
                        FloatArrayWrapper samples = t.data();
                        try {
                            if (sampleBuffer == null) { sampleBuffer = new float[samples.length()]; }
                        } catch(Exception e) { throw passThrough(e); }
                        try {
                            if (sampleBuffer.length != samples.length()) {
                                sampleBuffer = new float[samples.length()];
                            }
                        } catch(Exception e) { throw passThrough(e); }
                        samples.copyToArray(sampleBuffer);
                        filterProcessor.setSampleInterval(samples.getSampleInterval());
                        filterProcessor.apply(sampleBuffer, sampleBuffer.length);
                        samples.insertArray(sampleBuffer, sampleBuffer.length);
                    }
                } catch(Exception e) { throw passThrough(e); }
            }
        } catch(Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }
    }

    // Implement the output functions
    public int outputCount() {
        return 1;
    }
    public boolean outputValid(int index) throws Exception {
        try {
            switch(index) {
            default: return false;
            case 0: return ensemble != null;
            }
        } catch(Exception e) { throw passThrough(e); }
    }
    public String outputName(int index) throws Exception {
        try {
            switch(index) {
            default: return strings[14];
            case 0: return strings[8];
            }
        } catch(Exception e) { throw passThrough(e); }
    }
    public Ensemble output(int index) throws Exception {
        try {
            switch(index) {
            default: return null;
            case 0: return ensemble;
            }
        } catch(Exception e) { throw passThrough(e); }
    }

    // Override reload parameters to widget
    public void reloadEditorWidgetFromParams() {
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

}
