package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import javax.swing.JComponent;

public class AgcWorker 
           extends EnsembleWorker_Base 
                implements IParameterWidgetListener,
                           GenericObjectListener.Listener {

    //=================================================
    // Strings 
    //=================================================
    private static final String[] STRINGS;

    // The string table is stored encoded and decoded once when the class loads
    static {
        String[] strings = new String[20];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstLengths = { '\u001a', '\u0003' };
        int[] keys = { 38, 72 };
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
        int[] masks = { 103, 112, 110, 43, 121, 39, 75 };
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
        }
        return new String(chars).intern();
    }

    public AgcWorker() {

        try {
            this.workerName = STRINGS[18];
            this.workerGroup = STRINGS[6];
            this.workerDescription = STRINGS[19];
            this.resetButton = true;

            this.topStatusPanel.double_put(STRINGS[14], 400.0);
            this.topStatusPanel.double_put(STRINGS[10], 0.0);
            this.topStatusPanel.double_get(STRINGS[9], 200.0);
            float windowLength = (float) this.topStatusPanel.double_get(STRINGS[7], 0.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() { return STRINGS[16];}

    public void setWindowLength(double windowMilliseconds) {
        try {
            windowMilliseconds = Math.max(20.0, windowMilliseconds);
            this.topStatusPanel.double_put(STRINGS[9], windowMilliseconds);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleParameterWidgetChanged(Object source) {
        try {
            this.getParametersFromWidget();
            this.broadcast(this, STRINGS[11]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true;}

    public void handleGenericObjectListener(Object source, Object value) {
        try {
            this.getParametersFromWidget();
            this.broadcast(this, STRINGS[3]);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected LinearLayoutWidget layout;
    protected SliderWidget windowSlider;
    protected SliderWidget levelSlider;
    protected ModeSelectorWidget modeSelector;

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (this.layout == null) {
                this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double windowMilliseconds = this.topStatusPanel.double_get(STRINGS[9], 200.0);
                this.windowSlider = new SliderWidget(this, null, STRINGS[4], 0, windowMilliseconds, 12.0, 2000.0);
                this.windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.windowSlider, -1, null, true);

                double levelPercent = this.topStatusPanel.double_get(STRINGS[7], 0.0);
                this.levelSlider = new SliderWidget(this, null, STRINGS[0], 0, levelPercent, 0.0, 100.0);
                this.levelSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.levelSlider, -1, null, true);

                this.modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[15], STRINGS[12], STRINGS[13]);
                int i = this.topStatusPanel.int_get(STRINGS[2], 0);
                if (i == 0) this.modeSelector.setSelectedIndex(0); else this.modeSelector.setSelectedIndex(1);
                this.modeSelector.selectionListener().addListener(this);

                this.layout.addComponent(this.windowSlider,   0);
                this.layout.addComponent(this.levelSlider,   0);
                this.layout.addComponent(this.modeSelector,   0);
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
            
            this.topStatusPanel.double_put(STRINGS[7], this.levelSlider.getDoubleValue());
            this.topStatusPanel.double_put(STRINGS[9], this.windowSlider.getDoubleValue());
            this.topStatusPanel.int_put(STRINGS[2], this.modeSelector.getSelectedIndex());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //=================================================
    // Processing
    //=================================================
    protected Ensemble ensembleToFFT = null;
    protected ArrayRenormalization normalizer = new ArrayRenormalization();
    protected float [] samples = null;  //   samples[] is a working copy of the data

    protected void work(Ensemble ensemble) throws Exception {
            

        try {
            this.ensembleToFFT = ensemble;  // the traces are processed in place, so this is also the output
    
            double windowMilliseconds = this.topStatusPanel.double_get(STRINGS[9], 200.0);
            float levelPercent = (float) this.topStatusPanel.double_get(STRINGS[7], 0.0);
            if (Math.abs(windowMilliseconds) < 4.0) {
                this.EchoPanel = false;
                this.sectionPlot = STRINGS[8];
                return;
            }

            int modeFromTopPanel = this.topStatusPanel.int_get(STRINGS[5], 0);

            ArrayRenormalization.AgcMethod mode = ArrayRenormalization.AgcMethod.Center;
            if (modeFromTopPanel == 1) {
                mode = ArrayRenormalization.AgcMethod.Bottom;
            }

            // Begin the loop through the traces
            for (int iTrace = 0; iTrace < ensemble.traceCount(); iTrace++) {
                EnsembleTrace trace = ensemble.trace(iTrace);

                // Exclude empty traces
                if (!trace.hasData()) continue;

                // Get ready to compute. Instantiate the samples[] working array and copy the imported time series into it.
                FloatArrayWrapper timeSeriesArrayWrapper = trace.data();
                if (this.samples == null) {
                    this.samples = new float[timeSeriesArrayWrapper.length()];
                } 
                if (this.samples.length != timeSeriesArrayWrapper.length()) {
                    this.samples = new float[timeSeriesArrayWrapper.length()];
                }
                timeSeriesArrayWrapper.copyToArray(this.samples); // now samples[] contains a copy of the trace data
                
                // Perform the agc
                int windowSamples = (int) (windowMilliseconds / timeSeriesArrayWrapper.getSampleInterval());
                this.normalizer.applyAGC(this.samples, levelPercent, windowSamples, mode);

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
                    return this.ensembleToFFT != null;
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
                    return STRINGS[1];
                         }
        } catch(Exception e) {
            throw e;
        }
        return STRINGS[17];

    }

    @Override
    public Ensemble output(int i) throws Exception {
            try {
            switch (i) {
                case 0:
                    return this.ensembleToFFT;
                         }
        } catch(Exception e) {
            throw e;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {}
}
