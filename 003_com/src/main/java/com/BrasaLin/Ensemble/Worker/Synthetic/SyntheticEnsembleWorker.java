package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticEnsembleWorker extends EnsembleWorker_Base
{
    protected Ensemble inputEnsemble;
    protected ArrayList<Candidate> gridPoints;
    protected ArrayList<Candidate> offsetPoints;
    protected Ensemble generatedEnsemble;
    protected LinearLayoutWidget editorLayout;
    protected JTextField lineLengthField;
    protected JTextField thicknessField;
    protected JTextField baseVelocityField;
    protected JTextField anomalyVelocityField;
    protected JTextField anomalyWidthField;
    protected JTextField maxVelocityField;
    protected JTextField offsetRangeField;
    protected JTextField recordLengthField;
    protected JTextField[] reflectorTimeFields = new JTextField[5];
    protected JTextField[] reflectorVelocityFields;
    protected int currentIndex;
    private static final String[] strings;
    
    public SyntheticEnsembleWorker() {
        this.inputEnsemble = null;
        this.gridPoints = new ArrayList<SyntheticEnsembleWorker.Candidate>();
        this.offsetPoints = new ArrayList<SyntheticEnsembleWorker.Candidate>();
        this.currentIndex = 0;
        this.generatedEnsemble = new Ensemble();
        this.editorLayout = null;
        try {
            this.workerName = SyntheticEnsembleWorker.strings[4];
            this.workerCategory = SyntheticEnsembleWorker.strings[44];
            this.workerDescription = SyntheticEnsembleWorker.strings[51];
            this.needsInput = false;
            this.isSink = false;
            this.isSource = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public String uniqueID() {
        return SyntheticEnsembleWorker.strings[27];
    }
    
    // Ramps from the base value to the anomaly value between 5000 and 6000,
    // holds it over the anomaly width and ramps back over the next 1000.
    public double rampValue(final double position, final double baseValue, final double anomalyValue, final double anomalyWidth) {
        try {
            final double rampStart = 5000.0;
            final double rampEnd = 6000.0;
            final double plateauEnd = rampEnd + anomalyWidth;
            final double recoveryEnd = plateauEnd + 1000.0;
            if (position >= rampStart && position <= rampEnd) {
                return baseValue + (anomalyValue - baseValue) * (position - rampStart) / (rampEnd - rampStart);
            }
            if (position >= plateauEnd && position <= recoveryEnd) {
                return anomalyValue + (baseValue - anomalyValue) * (position - plateauEnd) / (recoveryEnd - plateauEnd);
            }
            if (position >= rampEnd && position <= plateauEnd) {
                return anomalyValue;
            }
            return baseValue;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 1000.0;
        }
    }
    
    public double scaleByFrequency(final double speed, final double thickness) {
        return 1000.0 * thickness / speed;
    }
    
    @Override
    public boolean prepareSource() {
        try {
            this.getParametersFromWidget();
            this.gridPoints.clear();
            this.offsetPoints.clear();
            this.currentIndex = 0;
            final double maxOffset = parameters.double_get(SyntheticEnsembleWorker.strings[8], 20000.0);
            final double thickness = parameters.double_get(SyntheticEnsembleWorker.strings[46], 50.0);
            final double anomalyVelocity = parameters.double_get(SyntheticEnsembleWorker.strings[49], 1300.0);
            final double baseVelocity = parameters.double_get(SyntheticEnsembleWorker.strings[29], 1000.0);
            final double anomalyWidth = parameters.double_get(SyntheticEnsembleWorker.strings[2], 8000.0);
            double maxVelocity = parameters.double_get(SyntheticEnsembleWorker.strings[34], 2000.0);
            maxVelocity = Math.max(maxVelocity, anomalyVelocity + 200.0);
            parameters.double_put(SyntheticEnsembleWorker.strings[34], maxVelocity);
            int gridIndex = 1000;
            for (double offset = 0.0; offset <= maxOffset; offset += 50.0, ++gridIndex) {
                final Candidate candidate = new Candidate();
                candidate.index = gridIndex;
                candidate.offset = offset;
                candidate.speed = this.rampValue(candidate.offset, baseVelocity, anomalyVelocity, anomalyWidth);
                candidate.delay = this.scaleByFrequency(candidate.speed, thickness);
                candidate.spread = thickness * Math.sqrt(maxVelocity * maxVelocity - candidate.speed * candidate.speed) / (maxVelocity * candidate.speed);
                this.gridPoints.add(candidate);
            }
            int offsetIndex = 1000;
            for (double offset = 25.0; offset <= maxOffset; offset += 50.0, ++offsetIndex) {
                final Candidate candidate = new Candidate();
                candidate.index = offsetIndex;
                candidate.offset = offset;
                candidate.speed = this.rampValue(candidate.offset, baseVelocity, anomalyVelocity, anomalyWidth);
                candidate.delay = this.scaleByFrequency(candidate.speed, thickness);
                candidate.spread = thickness * Math.sqrt(maxVelocity * maxVelocity - candidate.speed * candidate.speed) / (maxVelocity * candidate.speed);
                this.offsetPoints.add(candidate);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return true;
    }
    
    @Override
    public boolean hasMoreEnsembles() {
        try {
            if (this.currentIndex >= this.offsetPoints.size()) {
                return false;
            }
            if (this.currentIndex == this.offsetPoints.size() / 2) {
                System.out.println(SyntheticEnsembleWorker.strings[30]);
            }
            final double maxDistance = parameters.double_get(SyntheticEnsembleWorker.strings[40], 3000.0);
            final double recordLength = parameters.double_get(SyntheticEnsembleWorker.strings[11], 3000.0);
            final Candidate source = this.offsetPoints.get(this.currentIndex);
            this.generatedEnsemble.clearTraces(false);
            final int traceFlagKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[56], SyntheticEnsembleWorker.strings[18], DataType.Int);
            final int sourceIndexKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[39], SyntheticEnsembleWorker.strings[42], DataType.Int);
            final int sourceXKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[1], SyntheticEnsembleWorker.strings[52], DataType.Double);
            final int sourceYKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[1], SyntheticEnsembleWorker.strings[6], DataType.Double);
            final int sourceZKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[1], SyntheticEnsembleWorker.strings[3], DataType.Double);
            final int receiverIndexKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[48], SyntheticEnsembleWorker.strings[45], DataType.Int);
            final int receiverXKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[47], SyntheticEnsembleWorker.strings[37], DataType.Double);
            final int receiverYKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[47], SyntheticEnsembleWorker.strings[16], DataType.Double);
            final int receiverZKey = this.generatedEnsemble.dictionary().addEntry(SyntheticEnsembleWorker.strings[47], SyntheticEnsembleWorker.strings[50], DataType.Double);
            final double[] reflectorVelocities = new double[this.reflectorTimeFields.length];
            final double[] reflectorTimes = new double[this.reflectorTimeFields.length];
            for (int i = 0; i < this.reflectorTimeFields.length; ++i) {
                reflectorTimes[i] = parameters.double_get(SyntheticEnsembleWorker.strings[55] + Integer.toString(i), 500 + i * 200);
                reflectorVelocities[i] = parameters.double_get(SyntheticEnsembleWorker.strings[31] + Integer.toString(i), 2000 + i * 200);
            }
            final float sampleInterval = 4.0f;
            final int sampleCount = (int)(recordLength / sampleInterval);
            final float[] samples = new float[sampleCount];
            final double refractorVelocity = parameters.double_get(SyntheticEnsembleWorker.strings[15], 2000.0);
            for (final Candidate receiver : this.gridPoints) {
                final double distance = Math.abs(receiver.offset - source.offset);
                if (distance > maxDistance) {
                    continue;
                }
                final EnsembleTrace trace = this.generatedEnsemble.addTrace();
                trace.header().putInt(traceFlagKey, 1);
                trace.header().putInt(sourceIndexKey, source.index);
                trace.header().putDouble(sourceXKey, source.offset);
                trace.header().putDouble(sourceYKey, 0.0);
                trace.header().putDouble(sourceZKey, 1000.0);
                trace.header().putInt(receiverIndexKey, receiver.index);
                trace.header().putDouble(receiverXKey, receiver.offset);
                trace.header().putDouble(receiverYKey, 0.0);
                trace.header().putDouble(receiverZKey, 1000.0);
                for (int i = 0; i < sampleCount; ++i) {
                    samples[i] = 0.0f;
                }
                // reflections with random noise, hyperbolic moveout per reflector
                for (int j = 0; j < this.reflectorTimeFields.length; ++j) {
                    final double zeroOffsetTime = 0.0010000000474974513 * reflectorTimes[j];
                    final double moveout = distance / reflectorVelocities[j];
                    double travelTime = Math.sqrt(zeroOffsetTime * zeroOffsetTime + moveout * moveout);
                    travelTime += 0.001 * (source.delay + receiver.delay);
                    for (int k = 0; k < sampleCount; ++k) {
                        final float lag = (float)Math.abs(travelTime - k * 0.001 * sampleInterval);
                        final float wavelet = (float)(Math.cos(lag / 0.007F) * Math.exp(0.0 - lag / 0.012F));
                        final float noise = 0.5f * (0.5f - (float)Math.random());
                        samples[k] += 3.0f * wavelet + noise;
                    }
                }
                // first arrival: earlier of direct wave and refraction
                final double refractionTime = source.spread + receiver.spread + distance / refractorVelocity;
                final double averageSpeed = 0.5 * (receiver.speed + source.speed);
                final double directTime = distance / averageSpeed;
                final double firstArrival = Math.min(directTime, refractionTime);
                for (int l = 0; l < sampleCount; ++l) {
                    final float lag = (float)Math.abs(firstArrival - l * 0.001 * sampleInterval);
                    final float wavelet = (float)(Math.cos(lag / 0.007F) * Math.exp(0.0 - lag / 0.012F));
                    samples[l] += 3.0f * wavelet;
                }
                trace.data().insertArray(samples, sampleCount);
                trace.data().setSampleInterval(sampleInterval);
                trace.data().setFirstSampleCoord(0.0f);
            }
            ++this.currentIndex;
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    @Override
    public double percentDone() {
        return 100.0 * this.currentIndex / (0.01 + this.offsetPoints.size());
    }
    
    @Override
    public Ensemble nextEnsemble() {
        return this.generatedEnsemble;
    }
    
    @Override
    public void getParametersFromWidget() {
        try {
            if (this.editorLayout == null) {
                return;
            }
            for (int i = 0; i < this.reflectorTimeFields.length; ++i) {
                parameters.double_put(SyntheticEnsembleWorker.strings[55] + Integer.toString(i), Tools_Widget.extractDouble(this.reflectorTimeFields[i], 500.0, 100.0, 3000.0));
                parameters.double_put(SyntheticEnsembleWorker.strings[9] + Integer.toString(i), Tools_Widget.extractDouble(this.reflectorVelocityFields[i], 2000.0, 500.0, 100000.0));
            }
            parameters.double_put(SyntheticEnsembleWorker.strings[35], Tools_Widget.extractDouble(this.thicknessField, 50.0, 10.0, 200.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[20], Tools_Widget.extractDouble(this.baseVelocityField, 1000.0, 800.0, 3000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[24], Tools_Widget.extractDouble(this.anomalyVelocityField, 1500.0, 1000.0, 4000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[0], Tools_Widget.extractDouble(this.anomalyWidthField, 8000.0, 2000.0, 20000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[34], Tools_Widget.extractDouble(this.maxVelocityField, 2000.0, 4000.0, 5000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[33], Tools_Widget.extractDouble(this.lineLengthField, 40000.0, 10000.0, 100000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[13], Tools_Widget.extractDouble(this.offsetRangeField, 3000.0, 500.0, 6000.0));
            parameters.double_put(SyntheticEnsembleWorker.strings[55], Tools_Widget.extractDouble(this.recordLengthField, 3000.0, 1000.0, 10000.0));
        }
        catch (Exception ex) {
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
            if (this.editorLayout == null) {
                this.editorLayout = LinearLayoutWidget.vert(3, null);
                this.thicknessField = new JTextField(SyntheticEnsembleWorker.strings[32]);
                this.baseVelocityField = new JTextField(SyntheticEnsembleWorker.strings[17]);
                this.anomalyVelocityField = new JTextField(SyntheticEnsembleWorker.strings[28]);
                this.anomalyWidthField = new JTextField(SyntheticEnsembleWorker.strings[53]);
                this.maxVelocityField = new JTextField(SyntheticEnsembleWorker.strings[36]);
                this.lineLengthField = new JTextField(SyntheticEnsembleWorker.strings[23]);
                this.offsetRangeField = new JTextField(SyntheticEnsembleWorker.strings[43]);
                this.recordLengthField = new JTextField(SyntheticEnsembleWorker.strings[14]);
                this.reflectorTimeFields = new JTextField[5];
                this.reflectorVelocityFields = new JTextField[5];
                final GridLayoutWidget gridLayoutWidget = this.editorLayout.createGridLayoutWidget(3, SyntheticEnsembleWorker.strings[41], 0);
                int row = 0;
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[5]), this.lineLengthField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[57]), this.thicknessField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[25]), this.baseVelocityField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[21]), this.anomalyVelocityField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[7]), this.anomalyWidthField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[19]), this.maxVelocityField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[10]), this.offsetRangeField);
                gridLayoutWidget.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[12]), this.recordLengthField);
                final GridLayoutWidget gridLayoutWidget2 = this.editorLayout.createGridLayoutWidget(3, SyntheticEnsembleWorker.strings[54], 0);
                row = 0;
                for (int i = 0; i < this.reflectorTimeFields.length; ++i) {
                    this.reflectorTimeFields[i] = new JTextField(Integer.toString(500 + i * 500));
                    this.reflectorVelocityFields[i] = new JTextField(Integer.toString(2000 + i * 200));
                    gridLayoutWidget2.addSimple(row++, new JLabel(SyntheticEnsembleWorker.strings[26]), this.reflectorTimeFields[i], this.reflectorVelocityFields[i]);
                }
                this.editorLayout.addStretch(10);
                this.getParametersFromWidget();
            }
            return this.editorLayout;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    protected void work(final Ensemble inputEnsemble) throws Exception {
        try {
            this.inputEnsemble = inputEnsemble;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
        }
    }
    
    public int outputCount() {
        return 1;
    }
    
    public boolean outputValid(final int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
            return this.inputEnsemble != null;
        }
        catch (Exception ex) {
            try {
                throw passThrough(ex);
            }
            catch (Exception ex2) {
                throw passThrough(ex2);
            }
        }
    }
    
    public String outputName(final int index) throws Exception {
        try {
            if (index == 0) {
                return SyntheticEnsembleWorker.strings[38];
            }
        }
        catch (Exception ex2) {
            throw passThrough(ex2);
        }
        return SyntheticEnsembleWorker.strings[22];
    }
    
    @Override
    public Ensemble output(final int index) throws Exception {
        try {
            if (index == 0) {
                return this.inputEnsemble;
            }
            return null;
        }
        catch (Exception ex) {
            throw passThrough(ex);
        }
    }
    
    private static Exception passThrough(final Exception ex) {
        return ex;
    }
    
    public void reloadEditorWidgetFromParams() {
    }
    
    // Each packed block holds chunks, each followed by the length of the next one.
    static {
        final String[] array = new String[58];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\n';
        int position = -1;
        while (true) {
            ++position;
            array[count++] = decode(packed.substring(position, position + chunkLength), 108);
            position += chunkLength;
            if (position >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        packed = "";
        packedLength = "".length();
        chunkLength = '\u0005';
        position = -1;
        while (true) {
            ++position;
            array[count++] = decode(packed.substring(position, position + chunkLength), 52);
            position += chunkLength;
            if (position >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        strings = array;
    }
    
    private static String decode(final String chunk, final int key) {
        final char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            switch (i % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 21;
                    break;
                case 4:
                    mask = 74;
                    break;
                case 5:
                    mask = 23;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[i] ^= (char)(key ^ mask);
        }
        return new String(chars).intern();
    }
    
    protected class Candidate
    {
        public int index;
        public double offset;
        public double speed;
        public double delay;
        public double spread;
    }
}
