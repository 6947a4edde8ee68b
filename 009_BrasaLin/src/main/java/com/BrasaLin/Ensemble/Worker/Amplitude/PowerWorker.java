package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class PowerWorker 
           extends EnsembleWorker_Base 
                implements IParameterWidgetListener {

    //=================================================
    // Strings 
    //=================================================
    private static final String[] STRINGS;

    // The string table is stored encoded and decoded once when the class loads
    static {
        String[] strings = new String[9];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstLengths = { '\u0005', '\b' };
        int[] keys = { 112, 57 };
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int sourceLength = source.length();
            char length = firstLengths[part];
            int position = -1;
            while (true) {
                position++;
                strings[count++] = decode(source.substring(position, position + length), keys[part]);
                position += length;
                if (position >= sourceLength) break;
                length = source.charAt(position);
            }
        }
        STRINGS = strings;
    }

    private static String decode(String text, int key) {
        int[] masks = { 57, 97, 123, 60, 120, 31, 74 };
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
        }
        return new String(chars).intern();
    }

    public PowerWorker() {

        try {
            this.workerName = STRINGS[7];
            this.workerGroup = STRINGS[4];
            this.workerDescription = STRINGS[8];
            this.resetButton = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {return STRINGS[1];}

    public void setExponent(double exponent) {
        try {
            exponent = Math.max(0.1, exponent);
            this.topStatusPanel.double_put(STRINGS[0], exponent);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleParameterWidgetChanged(Object source) {
        try {
            this.getParametersFromWidget();
            this.broadcast(this, STRINGS[6]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true;}

    protected LinearLayoutWidget layout;
    protected SliderWidget exponentSlider;

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (this.layout == null) {

                this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double exponent = this.topStatusPanel.double_get(STRINGS[0], 1.0);
                this.exponentSlider = new SliderWidget(this, null, STRINGS[0], 0, exponent, 0.1, 10.0);
                this.exponentSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(this.exponentSlider, -1, null, true);
                this.layout.addComponent(this.exponentSlider,   0);
                this.layout.addStretch(10);
            }
            return this.layout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
             throw e;
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.layout == null) return;
            this.topStatusPanel.double_put(STRINGS[3], this.exponentSlider.getDoubleValue());

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //=================================================
    // Processing
    //=================================================
    protected Ensemble ensemble = null;

    protected float [] samples = null;

    protected void work(Ensemble input) throws Exception {
        try {
            this.ensemble = input;  // the traces are processed in place, so this is also the output
            double exponent = this.topStatusPanel.double_get(STRINGS[0], 1.0);

            // Begin the loop through the traces
            for (int iTrace = 0; iTrace < input.traceCount(); iTrace++) {
                EnsembleTrace trace = input.trace(iTrace);

                // Exclude empty traces, and then get ready to compute.
                if (!trace.hasData()) continue;
                FloatArrayWrapper timeSeriesArrayWrapper = trace.data();
                if (this.samples == null) {
                    this.samples = new float[timeSeriesArrayWrapper.length()];
                } 
                if (this.samples.length != timeSeriesArrayWrapper.length()) {
                    this.samples = new float[timeSeriesArrayWrapper.length()];
                }
                timeSeriesArrayWrapper.copyToArray(this.samples);  // now this.samples[] contains a copy of the trace data

                // Raise each magnitude to the exponent and keep its sign; zeros stay zero.
                for (int index = 0; index < this.samples.length; index++) {
                    float value = this.samples[index];
                    if (value > 0) value = (float) Math.exp(exponent * Math.log((float) value));
                    if (value < 0) value = 0.0F - (float) Math.exp(exponent * Math.log((float) (-value)));
                    this.samples[index] = value;
                }
                timeSeriesArrayWrapper.insertArray(this.samples, this.samples.length);
            }  // end of traces
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.EchoPanel = false;
            this.sectionPlot = e.getMessage();
        }
    }

    //=================================================
    // Output Ensembles
    //=================================================
    public int outputCount() { return 1;}

    public boolean outputValid(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return this.ensemble != null;
            }
        } catch(Exception e) {
            throw e;
        }
        return false;
    }

    public String outputName(int i) throws Exception {
            try {
            switch (i) {
                case 0:
                    return STRINGS[5];
                         }
        } catch(Exception e) {
            throw e;
        }
        return STRINGS[2];

    }

    @Override
    public Ensemble output(int i) throws Exception {
            try {
            switch (i) {
                case 0:
                    return this.ensemble;
                         }
        } catch(Exception e) {
            throw e;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {}
}
