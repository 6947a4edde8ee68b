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
import com.BrasaLin.Math.Filter.FilterEngine;
import com.BrasaLin.Math.Filter.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FilterEnsembleWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener {
    protected FilterEngine filter = new FilterEngine();
    protected FilterSettings filterSettings = new FilterSettings();
    protected Ensemble outputEnsemble = null;
    protected float[] sampleBuffer = null;
    protected LinearLayoutWidget layout;
    protected SliderWidget windowSlider;
    protected SliderWidget smoothingSlider;
    protected JTextField valueField;

    public FilterEnsembleWorker() {
        try {
            this.name = FilterEnsembleWorker.strings[5];
            this.category = FilterEnsembleWorker.strings[15];
            this.description = FilterEnsembleWorker.strings[1];
            this.filter.setSettings(this.filterSettings);
            this.enabled = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return FilterEnsembleWorker.strings[7];
    }

    @Override
    public void handleParameterWidgetChanged(Object sender) {
        try {
            this.storeParameters(true);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.valueField) {
                this.storeParameters(true);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void storeParameters(boolean notifyChange) {
        try {
            int percent = Tools_Widget.extractInteger(this.valueField, 41, 11, 121);
            try {
                this.params.int_put(FilterEnsembleWorker.strings[6], percent);
                this.params.double_put(FilterEnsembleWorker.strings[4], this.windowSlider.getDoubleValue());
                this.params.double_put(FilterEnsembleWorker.strings[14], this.smoothingSlider.getDoubleValue());
                if (notifyChange) {
                    this.broadcast(this, FilterEnsembleWorker.strings[9]);
                }
            }
            catch (Exception ex) {
                throw FilterEnsembleWorker.passThrough(ex);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.layout == null) {
                return;
            }
            this.storeParameters(false);
        }
        catch (Exception e) {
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
            if (this.layout == null) {
                GridLayoutWidget grid;
                this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double d = this.params.double_get(FilterEnsembleWorker.strings[13], 60.0);
                this.windowSlider = new SliderWidget(this, null, FilterEnsembleWorker.strings[0], 0, d, 1.0, 120.0);
                this.windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.windowSlider, -1, null, true);
                this.layout.addComponent(this.windowSlider, 0);
                d = this.params.double_get(FilterEnsembleWorker.strings[12], 2.0);
                this.smoothingSlider = new SliderWidget(this, null, FilterEnsembleWorker.strings[11], 0, d, 1.0, 20.0);
                this.smoothingSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.smoothingSlider, -1, null, true);
                this.layout.addComponent(this.smoothingSlider, 0);
                grid = this.layout.createGridLayoutWidget(3, 0);
                int percent = this.params.int_get(FilterEnsembleWorker.strings[10], 41);
                this.valueField = new JTextField(Integer.toString(percent));
                this.valueField.addActionListener(this);
                grid.addSimple(0, new JLabel(FilterEnsembleWorker.strings[3]), this.valueField);
                this.layout.addStretch(10);
            }
            return this.layout;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    @Override
    protected void work(Ensemble ensemble) throws Exception {
        String s = WorkCheck.message();
        try {
            this.outputEnsemble = ensemble;
            int percent = this.params.int_get(FilterEnsembleWorker.strings[10], 41);
            double window = this.params.double_get(FilterEnsembleWorker.strings[13], 60.0);
            double smoothing = this.params.double_get(FilterEnsembleWorker.strings[12], 2.0);
            this.filterSettings.setWindow((float)window);
            this.filterSettings.setSmoothing((float)smoothing);
            this.filter.setLength(percent);
            for (int i = 0; i < ensemble.traceCount(); ++i) {
                EnsembleTrace trace = ensemble.trace(i);
                try {
                    if (s != null) return;
                    if (!trace.hasData()) continue;
                }
                catch (Exception ex) {
                    throw FilterEnsembleWorker.passThrough(ex);
                }
                FloatArrayWrapper floatData = trace.data();
                try {
                    if (this.sampleBuffer == null) {
                        this.sampleBuffer = new float[floatData.length()];
                    }
                }
                catch (Exception ex) {
                    throw FilterEnsembleWorker.passThrough(ex);
                }
                try {
                    if (this.sampleBuffer.length != floatData.length()) {
                        this.sampleBuffer = new float[floatData.length()];
                    }
                }
                catch (Exception ex) {
                    throw FilterEnsembleWorker.passThrough(ex);
                }
                floatData.copyToArray(this.sampleBuffer);
                this.filter.setSampleInterval(floatData.getSampleInterval());
                this.filter.apply(this.sampleBuffer, this.sampleBuffer.length);
                floatData.insertArray(this.sampleBuffer, this.sampleBuffer.length);
                if (s != null) break;
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
            return this.outputEnsemble != null;
        }
        catch (Exception ex) {
            throw FilterEnsembleWorker.passThrough(ex);
        }
    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return FilterEnsembleWorker.strings[2];
            }
        }
        catch (Exception ex) {
            throw FilterEnsembleWorker.passThrough(ex);
        }
        return FilterEnsembleWorker.strings[8];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return this.outputEnsemble;
            }
        }
        catch (Exception ex) {
            throw FilterEnsembleWorker.passThrough(ex);
        }
        return null;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }
    private static final String[] strings;
    // Decodes the packed string table: each chunk is XORed with a seed and a 7-entry key cycle.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0010';
        int offset = -1;
        outer:
        while (true) {
            int seed = 90;
            String chunk = packed.substring(++offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 4;
                            break;
                        case 1:
                            key = 20;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 113;
                            break;
                        case 4:
                            key = 67;
                            break;
                        case 5:
                            key = 38;
                            break;
                        default:
                            key = 69;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seed ^ key));
                }
                decoded[count++] = new String(chars).intern();
                if (phase == 0) {
                    if ((offset += chunkLength) >= packedLength) {
                        break outer;
                    }
                    chunkLength = packed.charAt(offset);
                } else {
                    if ((offset += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(offset);
                        continue outer;
                    }
                    // switch to the second packed block
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0005';
                    offset = -1;
                }
                seed = 74;
                chunk = packed.substring(++offset, offset + chunkLength);
                phase = 0;
            }
        }
        strings = decoded;
    }
}
