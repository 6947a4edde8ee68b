/*
 * Generates synthetic refraction traces by overwriting the samples of each trace in an input
 * ensemble with four damped cosine wavelets. The wavelets sit at the direct-arrival time and at
 * three head-wave times computed from a model of four velocities and two layer thicknesses. Ten
 * Swing text fields hold the model; getParametersFromWidget reads them into the double fields and
 * the parameter store, and pressing Enter in a field rereads them and broadcasts. work refreshes
 * from the widget, reads the parameters back with defaults, writes source and receiver times into
 * each header, and stores samples at a fixed 4 ms interval. The modified input ensemble is the
 * single output, valid once work has run.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener {

    /**
     * Set by work and returned as output 0; while it is null, outputValid reports no valid output.
     */
    protected Ensemble inputEnsemble = null;
    protected Ensemble emptyEnsemble = new Ensemble();

    protected LinearLayoutWidget editorLayout = null;
    protected JTextField nearOffsetField;
    protected JTextField farOffsetField;
    protected JTextField velocity1Field;
    protected JTextField thickness2Field;
    protected JTextField velocity2Field;
    protected JTextField thickness3Field;
    protected JTextField velocity3Field;
    protected JTextField velocity4Field;
    protected JTextField recordLengthField;
    protected JTextField preTimeField;
    protected double nearOffset;
    protected double farOffset;
    protected double velocity1;
    protected double thickness2;
    protected double velocity2;
    protected double thickness3;
    protected double velocity3;
    protected double velocity4;
    protected double recordLength;
    protected double preTime;
    /**
     * Holds the 54 strings used as parameter keys, header entry names, labels and identifiers;
     * every use in this class reads it at a fixed index.
     */
    private static final String[] stringTable;

    static {
        String[] table = new String[54];
        int tableIndex = 0;
        String source = "";
        int sourceLength = source.length();
        char chunkLength = '\t';
        int offset = -1;
        int key = 117;
        boolean secondBlock = false;

        // Two encoded blocks: the first is decoded with key 117, the second with key 21.
        while (true) {
            offset++;
            // Each pass takes one chunk of the current source and XORs every character with key ^
            // mask, where mask cycles on the position within the chunk modulo 7; the result is
            // interned into the next table slot.
            char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
            for (int positionInChunk = 0; positionInChunk < chars.length; positionInChunk++) {
                int mask;
                switch (positionInChunk % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 57;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[positionInChunk] = (char) (chars[positionInChunk] ^ (key ^ mask));
            }

            table[tableIndex++] = new String(chars).intern();
            // The character right after a chunk gives the next chunk's length, and the offset++ at
            // the top of the loop steps past that length character before the next substring.
            if ((offset += chunkLength) < sourceLength) {
                chunkLength = source.charAt(offset);
                continue;
            }
            // Once the first source is used up, the loop restarts on the second source with a new
            // key and first chunk length; using up the second source ends the loop.
            if (secondBlock) {
                break;
            }
            source = "";
            sourceLength = source.length();
            chunkLength = '\u0013';
            offset = -1;
            key = 21;
            secondBlock = true;
        }

        stringTable = table;
    }

    public SyntheticTraceWorker() {
        try {
            // Sets the axis and channel names from the table and turns off broadcasting while a
            // slider is dragged and the display of input traces.
            xPosName = stringTable[6];
            yPosName = stringTable[24];
            channelName = stringTable[15];
            broadcastWhileDraggingSlider = false;
            showInputTraces = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public String uniqueID() {
        return stringTable[48];
    }

    @Override
    public boolean hasMoreEnsembles() {
        // The worker yields no ensembles through iteration; its result is reached through
        // output(0) after work has run.
        return false;
    }

    @Override
    public double percentDone() {
        return 0.0;
    }

    @Override
    public Ensemble nextEnsemble() {
        return null;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Without a built editor there are no fields to read, so the current values stay as
            // they are.
            if (this.editorLayout == null) {
                return;
            }

            this.nearOffset = Tools_Widget.extractDouble(this.nearOffsetField, 100.0, 10.0, 500.0);
            // Each bound depends on the value read just before it, so the order of reads matters:
            // with nearOffset 100, the farOffset call passes 200, 110 and 1100.
            this.farOffset = Tools_Widget.extractDouble(this.farOffsetField, this.nearOffset + 100.0, this.nearOffset + 10.0, this.nearOffset + 1000.0);
            this.parameters.double_put(stringTable[42], this.nearOffset);
            this.parameters.double_put(stringTable[21], this.farOffset);
            this.velocity1 = Tools_Widget.extractDouble(this.velocity1Field, 3000.0, 1000.0, 5000.0);
            this.parameters.double_put(stringTable[46], this.velocity1);
            // Velocities are chained the same way: with velocity1 3000 the velocity2 call passes
            // 5000, 3500 and 8000, and velocity3 and velocity4 build on the value before them.
            this.velocity2 = Tools_Widget.extractDouble(this.velocity2Field, this.velocity1 + 2000.0, this.velocity1 + 500.0, this.velocity1 + 5000.0);
            this.thickness2 = Tools_Widget.extractDouble(this.thickness2Field, 200.0, 100.0, 3000.0);
            this.parameters.double_put(stringTable[36], this.velocity2);
            this.parameters.double_put(stringTable[45], this.thickness2);
            this.velocity3 = Tools_Widget.extractDouble(this.velocity3Field, this.velocity2 + 2000.0, this.velocity2 + 500.0, this.velocity2 + 5000.0);
            this.thickness3 = Tools_Widget.extractDouble(this.thickness3Field, 200.0, 100.0, 3000.0);
            this.parameters.double_put(stringTable[50], this.velocity3);
            this.parameters.double_put(stringTable[53], this.thickness3);
            this.velocity4 = Tools_Widget.extractDouble(this.velocity4Field, this.velocity3 + 2000.0, this.velocity3 + 500.0, this.velocity3 + 5000.0);
            this.parameters.double_put(stringTable[13], this.velocity4);
            this.preTime = Tools_Widget.extractDouble(this.preTimeField, 1000.0, 300.0, 2000.0);
            this.recordLength = Tools_Widget.extractDouble(this.recordLengthField, 3000.0, 2000.0, 5000.0);
            this.parameters.double_put(stringTable[8], this.preTime);
            this.parameters.double_put(stringTable[10], this.recordLength);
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
            // The editor is built only once; later calls return the same layout with its existing
            // fields.
            if (this.editorLayout == null) {
                this.editorLayout = LinearLayoutWidget.vert(3, null);
                this.nearOffsetField = new JTextField(stringTable[16]);
                this.farOffsetField = new JTextField(stringTable[12]);
                this.velocity1Field = new JTextField(stringTable[2]);
                this.thickness2Field = new JTextField(stringTable[44]);
                this.velocity2Field = new JTextField(stringTable[37]);
                this.thickness3Field = new JTextField(stringTable[9]);
                this.velocity3Field = new JTextField(stringTable[32]);
                this.velocity4Field = new JTextField(stringTable[32]);
                this.recordLengthField = new JTextField(stringTable[32]);
                this.preTimeField = new JTextField(stringTable[32]);
                this.nearOffsetField.addActionListener(this);
                this.farOffsetField.addActionListener(this);
                this.velocity1Field.addActionListener(this);
                this.thickness2Field.addActionListener(this);
                this.velocity2Field.addActionListener(this);
                this.thickness3Field.addActionListener(this);
                this.velocity3Field.addActionListener(this);
                this.velocity4Field.addActionListener(this);
                this.recordLengthField.addActionListener(this);
                this.preTimeField.addActionListener(this);
                // Each field is paired with the parameter key that getParametersFromWidget writes
                // and with a default, such as 100 for the near offset and 10000 for velocity4.
                this.parameters.double_get(this.nearOffsetField, stringTable[42], 100.0);
                this.parameters.double_get(this.farOffsetField, stringTable[21], 400.0);
                this.parameters.double_get(this.recordLengthField, stringTable[10], 3000.0);
                this.parameters.double_get(this.preTimeField, stringTable[8], 1500.0);
                this.parameters.double_get(this.velocity1Field, stringTable[46], 3000.0);
                this.parameters.double_get(this.velocity2Field, stringTable[36], 5000.0);
                this.parameters.double_get(this.thickness2Field, stringTable[45], 500.0);
                this.parameters.double_get(this.velocity3Field, stringTable[50], 7000.0);
                this.parameters.double_get(this.thickness3Field, stringTable[53], 500.0);
                this.parameters.double_get(this.velocity4Field, stringTable[13], 10000.0);
                // Rows are added in a fixed order, each row pairing a label from the table with
                // its field.
                GridLayoutWidget g = this.editorLayout.createGridLayoutWidget(3, 0);
                int row = 0;
                g.addSimple(row++, new JLabel(stringTable[5]), this.nearOffsetField);
                g.addSimple(row++, new JLabel(stringTable[18]), this.farOffsetField);
                g.addSimple(row++, new JLabel(stringTable[52]), this.velocity1Field);
                g.addSimple(row++, new JLabel(stringTable[22]), this.thickness2Field);
                g.addSimple(row++, new JLabel(stringTable[28]), this.velocity2Field);
                g.addSimple(row++, new JLabel(stringTable[14]), this.thickness3Field);
                g.addSimple(row++, new JLabel(stringTable[19]), this.velocity3Field);
                g.addSimple(row++, new JLabel(stringTable[35]), this.velocity4Field);
                g.addSimple(row++, new JLabel(stringTable[17]), this.recordLengthField);
                g.addSimple(row++, new JLabel(stringTable[41]), this.preTimeField);
                this.editorLayout.addStretch(10);
                // editorLayout is assigned at the start of this block, so this call gets past the
                // early return in getParametersFromWidget and loads the freshly filled fields into
                // the double fields and the parameter store.
                this.getParametersFromWidget();
            }

            return this.editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // The exception is recorded and then rethrown, so the caller still sees the failure.
            throw ex;
        }
    }

    protected void work(Ensemble inputEnsemble) throws Exception {
        RefractionModel[] models = CallGuard.models();
        try {
            this.inputEnsemble = inputEnsemble;
            // The widget is read first so that any edits reach the parameter store. The values
            // below are then read back with their own defaults, so missing keys still give a
            // usable model.
            this.getParametersFromWidget();
            this.nearOffset = this.parameters.double_get(stringTable[20], 100.0);
            this.farOffset = this.parameters.double_get(stringTable[33], 400.0);
            this.recordLength = this.parameters.double_get(stringTable[38], 3000.0);
            this.preTime = this.parameters.double_get(stringTable[0], 1500.0);
            this.velocity1 = this.parameters.double_get(stringTable[40], 3000.0);
            this.velocity2 = this.parameters.double_get(stringTable[29], 5000.0);
            this.thickness2 = this.parameters.double_get(stringTable[3], 500.0);
            this.velocity3 = this.parameters.double_get(stringTable[43], 7000.0);
            this.thickness3 = this.parameters.double_get(stringTable[49], 500.0);
            this.velocity4 = this.parameters.double_get(stringTable[7], 10000.0);
            // Samples are 4 ms apart, and the count rounds the record length to the nearest
            // sample: 3000 ms gives 750.5, which truncates to 750 samples.
            double sampleInterval = 4.0;
            int sampleCount = (int) (0.5 + this.recordLength / sampleInterval);
            float[] data = new float[sampleCount];
            // Header entry indexes are looked up once per ensemble, each from a pair of names, and
            // reused for every trace.
            int sourceXIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[11], stringTable[30]);
            int sourceYIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[23], stringTable[4]);
            int sourceTimeIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[23], stringTable[25]);
            int recvXIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[47], stringTable[1]);
            int recvYIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[26], stringTable[34]);
            int recvTimeIndex = inputEnsemble.dictionary().getEntryIndex(stringTable[26], stringTable[31]);
            int i = 0;

            traceLoop:
            while (i < inputEnsemble.traceCount()) {
                EnsembleTrace inTrace = inputEnsemble.trace(i);
                // When models is null, work returns at the first trace and leaves the ensemble
                // unmodified.
                if (models == null) {
                    return;
                }

                int j = 0;
                // The buffer is shared across traces and addWavelet adds into it, so it must be
                // cleared before each trace or the previous trace's wavelets would remain.
                while (j < data.length) {
                    data[j] = 0.0F;
                    ++j;
                    if (models == null) {
                        continue traceLoop;
                    }

                    if (models == null) {
                        break;
                    }
                }

                double sourceX = inTrace.header().getDouble(sourceXIndex);
                double sourceY = inTrace.header().getDouble(sourceYIndex);
                double recvX = inTrace.header().getDouble(recvXIndex);
                double recvY = inTrace.header().getDouble(recvYIndex);
                double dx = recvX - sourceX;
                double dy = recvY - sourceY;
                // Offset is the straight-line distance from source to receiver; for example, dx
                // 300 and dy 0 give 300.
                double distance = Math.sqrt(dx * dx + dy * dy);
                // baseTime returns nearOffset whatever the coordinates are, so both ends get the
                // same delay thickness; it is then used as x in the layer delay methods.
                double t1 = this.baseTime(sourceX, sourceY);
                double t2 = this.baseTime(recvX, recvY);
                // The header times are the base times offset by 5000.
                inTrace.header().putDouble(sourceTimeIndex, 5000.0 + t1);
                inTrace.header().putDouble(recvTimeIndex, 5000.0 + t2);
                // direct arrival, then head waves along layers 2, 3 and 4
                this.addWavelet(data, (float) sampleInterval, (float) (1000.0 * distance / this.velocity1), 100.0F);
                // Each head wave arrives at the source-side delay plus the receiver-side delay
                // plus the offset divided by the refractor velocity. With t1 = t2 = 100, v1 3000
                // and v2 5000, each delay is 26.67 ms and the offset term is 60 ms, giving 113.3
                // ms.
                double sourceDelay = this.layer2Time(t1);
                double recvDelay = this.layer2Time(t2);
                this.addWavelet(data, (float) sampleInterval, (float) (sourceDelay + recvDelay + 1000.0 * distance / this.velocity2), 100.0F);
                sourceDelay = this.layer3Time(t1);
                recvDelay = this.layer3Time(t2);
                this.addWavelet(data, (float) sampleInterval, (float) (sourceDelay + recvDelay + 1000.0 * distance / this.velocity3), 100.0F);
                sourceDelay = this.layer4Time(t1);
                recvDelay = this.layer4Time(t2);
                this.addWavelet(data, (float) sampleInterval, (float) (sourceDelay + recvDelay + 1000.0 * distance / this.velocity4), 100.0F);
                // The first sample is at time 0 and the interval is 4 ms, so sample i lies at 4·i
                // ms, the same placement addWavelet used when building the samples.
                inTrace.data().insertArray(data, data.length);
                inTrace.data().setFirstSampleCoord(0.0F);
                inTrace.data().setSampleInterval((float) sampleInterval);
                ++i;
                if (models == null) {
                    return;
                }
            }
        } catch (Exception ex) {
            // Failures are not rethrown; they are recorded, and success and errorMessage report
            // them to the caller.
            ExceptionMonitor.add(ex);
            this.success = false;
            this.errorMessage = ex.getMessage();
        }
    }

    // Adds a damped cosine wavelet centred on midTime to the trace samples.
    protected void addWavelet(float[] data, float sampleInterval, float midTime, float amp) {
        RefractionModel[] models = CallGuard.models();
        try {
            int i = 0;

            while (i < data.length) {
                // midTime is in milliseconds and the product is in seconds, so the absolute value
                // makes the wavelet symmetric about midTime. At the centre sample time is 0 and
                // the value equals amp; one 4 ms sample away, cos(0.571)·exp(-0.333) ≈ 0.603, so
                // with amp 100 it adds about 60.3.
                float time = (float) Math.abs(0.001 * (midTime - i * sampleInterval));
                float wavelet = (float) (Math.cos(time / 0.007F) * Math.exp(0.0 - time / 0.012F));
                float value = amp * wavelet;
                // Values are added, not assigned, so the four arrivals add together where they
                // overlap.
                data[i] += value;
                ++i;
                // The loop goes on while models is non-null; if models is null, it returns after
                // the first sample.
                if (models != null) {
                    continue;
                }

                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected double baseTime(double x, double y) {
        try {
            // The x and y arguments are not used; the result is the near offset, and 400 is
            // returned only if an exception occurs.
            return this.nearOffset;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 400.0;
        }
    }

    protected double totalTravelTime(double x) {
        try {
            // Sums vertical one-way times through a top layer of thickness x and the two fixed
            // layers, in milliseconds. With x 200, velocities 3000, 5000 and 7000 and both
            // thicknesses 500, this gives 1000·(0.0667 + 0.1 + 0.0714) ≈ 238.1.
            return 1000.0 * (x / this.velocity1 + this.thickness2 / this.velocity2 + this.thickness3 / this.velocity3);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    protected double layer2Time(double x) {
        try {
            // This is the delay through a top layer of thickness x for a head wave travelling
            // along layer 2; with x 100, v1 3000 and v2 5000 it gives 1000·100·4000/15e6 ≈ 26.67
            // ms. If velocity2 is below velocity1, Math.sqrt gets a negative argument and yields
            // NaN without throwing, so the catch fallback does not apply.
            return 1000.0 * x * Math.sqrt(this.velocity2 * this.velocity2 - this.velocity1 * this.velocity1) / (this.velocity2 * this.velocity1);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 20.0;
        }
    }

    protected double layer3Time(double x) {
        try {
            // The top-layer term uses thickness x and the refractor velocity v3; with x 100, v1
            // 3000 and v3 7000 it gives about 30.12 ms.
            double term1 = 1000.0 * x * Math.sqrt(this.velocity3 * this.velocity3 - this.velocity1 * this.velocity1) / (this.velocity3 * this.velocity1);
            // The layer 2 thickness adds its own delay toward v3; with thickness2 500, v2 5000 and
            // v3 7000 it gives about 69.99 ms, for a total near 100.1 ms.
            double term2 = 1000.0 * this.thickness2 * Math.sqrt(this.velocity3 * this.velocity3 - this.velocity2 * this.velocity2) / (this.velocity3 * this.velocity2);
            return term1 + term2;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 20.0;
        }
    }

    protected double layer4Time(double x) {
        try {
            // Follows the same pattern as layer3Time with one more term, one per overlying layer,
            // each using that layer's velocity against velocity4.
            double term1 = 1000.0 * x * Math.sqrt(this.velocity4 * this.velocity4 - this.velocity1 * this.velocity1) / (this.velocity4 * this.velocity1);
            double term2 = 1000.0 * this.thickness2 * Math.sqrt(this.velocity4 * this.velocity4 - this.velocity2 * this.velocity2) / (this.velocity4 * this.velocity2);
            double term3 = 1000.0 * this.thickness3 * Math.sqrt(this.velocity4 * this.velocity4 - this.velocity3 * this.velocity3) / (this.velocity4 * this.velocity3);
            return term1 + term2 + term3;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 20.0;
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // A JTextField fires its action event when Enter is pressed, so edits take effect
            // then. The parameters are reread before the broadcast so listeners see the new
            // values.
            this.getParametersFromWidget();
            this.broadcast(this, stringTable[39]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            if (i != 0) {
                return false;
            } else {
                // Index 0 is the only output, and it becomes valid only after work has stored an
                // ensemble.
                return this.inputEnsemble != null;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String outputName(int i) throws Exception {
        try {
            if (i == 0) {
                // Index 0 has its own name; any other index gets the fallback name below.
                return stringTable[51];
            }
        } catch (Exception ex) {
            throw ex;
        }

        return stringTable[27];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            // Output 0 is the input ensemble itself, whose trace headers and samples work has
            // already rewritten.
            return i == 0 ? this.inputEnsemble : null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }
}
