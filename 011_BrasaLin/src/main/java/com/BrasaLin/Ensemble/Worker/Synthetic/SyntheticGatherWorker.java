/*
 * Builds a layered-velocity synthetic gather: for each trace of an input ensemble it takes the
 * horizontal shot-receiver distance from header coordinates, writes shot and receiver depth
 * headers, and replaces the samples with four summed wavelets whose arrival times come from a
 * two-layer-plus-basement velocity model. Model values are typed into a Swing editor, read into
 * double fields and stored in params by getParametersFromWidget, and work reloads them from params
 * before modeling. Pressing Enter in any field re-reads every value and broadcasts a change. The
 * processed input ensemble itself is the single output.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**********************************************************************************************************
 Ensemble Worker: SyntheticGatherWorker
 This worker transforms an input ensemble according to worker parameters.
 ***********************************************************************************************************/

public class SyntheticGatherWorker extends EnsembleWorker_Base implements ActionListener {
    /**
     * Set by work and returned by output; outputValid stays false until work has run at least
     * once.
     */
    protected Ensemble inputEnsemble = null;
    protected Ensemble outputEnsemble = new Ensemble();
    protected LinearLayoutWidget editorPanel = null;
    protected JTextField nearOffsetField;
    protected JTextField farOffsetField;
    protected JTextField velocity1Field;
    protected JTextField thickness1Field;
    protected JTextField velocity2Field;
    protected JTextField thickness2Field;
    protected JTextField velocity3Field;
    protected JTextField velocity4Field;
    protected JTextField recordLengthField;
    protected JTextField timeStepField;

    /**
     * Velocities are divided into distances and scaled by 1000, so every computed time is in
     * milliseconds when distance and velocity use the same length unit per second.
     */
    protected double nearOffset;
    protected double farOffset;
    protected double velocity1;
    protected double thickness1;
    protected double velocity2;
    protected double thickness2;
    protected double velocity3;
    protected double velocity4;
    protected double recordLength;
    protected double timeStep;

    private static final String[] strings;

    // Decodes the string table used by this worker.
    static {
        String[] decoded = new String[54];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        char chunkLength = '\u0018';
        int position = -1;
        chunks:
        while (true) {
            // Each chunk is XORed character by character with key ^ mask, where key is 97 on the
            // first pass and 50 on the second and mask cycles through seven values by index % 7;
            // the character after each chunk holds the next chunk length, and mode -1 marks the
            // first pass, whose end switches to the second blob with mode 0, whose end assigns
            // strings.
            int key = 97;
            position++;
            String chunk = blob.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < blobLength) {
                                    chunkLength = blob.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break chunks;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < blobLength) {
                                    chunkLength = blob.charAt(position);
                                    continue chunks;
                                }
                                blob = "";
                                blobLength = "".length();
                                chunkLength = '\f';
                                position = -1;
                                break;
                        }
                        key = 50;
                        position++;
                        chunk = blob.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 45;
                            break;
                        case 2:
                            mask = 16;
                            break;
                        case 3:
                            mask = 21;
                            break;
                        case 4:
                            mask = 27;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 127;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public SyntheticGatherWorker() {
        try {
            workerName = strings[31];
            workerGroup = strings[12];
            workerDescription = strings[36];
            autoRun = false;
            reportsProgress = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[22];
    }

    @Override
    public boolean hasMoreEnsembles() {
        return false;
    }

    @Override
    public double percentDone() {
        return 0;
    }

    @Override
    public Ensemble nextEnsemble() {
        return null;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Until editorWidget has built the text fields there is nothing to read, so the values
            // from the last successful call are kept.
            if (editorPanel == null) return;
            // Each extractDouble call gets a fallback and a lower and upper bound; the bounds for
            // farOffset and each deeper velocity are built from the value just read, so these
            // reads must stay in this order, e.g. velocity1 = 3000 gives velocity2 a range of 3500
            // to 8000.
            nearOffset = Tools_Widget.extractDouble(nearOffsetField, 100, 10, 500);
            farOffset = Tools_Widget.extractDouble(farOffsetField, nearOffset + 100, nearOffset + 10, nearOffset + 1000);

            params.double_put(strings[3], nearOffset);
            params.double_put(strings[5], farOffset);

            velocity1 = Tools_Widget.extractDouble(velocity1Field, 3000, 1000, 5000);
            params.double_put(strings[29], velocity1);

            velocity2 = Tools_Widget.extractDouble(velocity2Field, velocity1 + 2000, velocity1 + 500, velocity1 + 5000);
            thickness1 = Tools_Widget.extractDouble(thickness1Field, 200, 100, 3000);
            params.double_put(strings[9], velocity2);
            params.double_put(strings[19], thickness1);

            velocity3 = Tools_Widget.extractDouble(velocity3Field, velocity2 + 2000, velocity2 + 500, velocity2 + 5000);
            thickness2 = Tools_Widget.extractDouble(thickness2Field, 200, 100, 3000);
            params.double_put(strings[17], velocity3);
            params.double_put(strings[6], thickness2);

            velocity4 = Tools_Widget.extractDouble(velocity4Field, velocity3 + 2000, velocity3 + 500, velocity3 + 5000);
            params.double_put(strings[35], velocity4);

            timeStep = Tools_Widget.extractDouble(timeStepField, 1000, 300, 2000);
            recordLength = Tools_Widget.extractDouble(recordLengthField, 3000, 2000, 5000);
            params.double_put(strings[33], timeStep);
            params.double_put(strings[15], recordLength);
        } catch (Exception e) {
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
            // The panel is built once and cached; later calls return the same instance with
            // whatever the fields currently hold.
            if (editorPanel == null) {
                editorPanel = LinearLayoutWidget.vert(3, null);

                nearOffsetField = new JTextField(strings[27]);
                farOffsetField = new JTextField(strings[26]);
                velocity1Field = new JTextField(strings[2]);
                thickness1Field = new JTextField(strings[4]);
                velocity2Field = new JTextField(strings[43]);
                thickness2Field = new JTextField(strings[48]);
                velocity3Field = new JTextField(strings[23]);
                velocity4Field = new JTextField(strings[23]);
                recordLengthField = new JTextField(strings[23]);
                timeStepField = new JTextField(strings[23]);

                nearOffsetField.addActionListener(this);
                farOffsetField.addActionListener(this);
                velocity1Field.addActionListener(this);
                thickness1Field.addActionListener(this);
                velocity2Field.addActionListener(this);
                thickness2Field.addActionListener(this);
                velocity3Field.addActionListener(this);
                velocity4Field.addActionListener(this);
                recordLengthField.addActionListener(this);
                timeStepField.addActionListener(this);

                // Each call pairs a field with its params key and a default; the keys are the same
                // ones getParametersFromWidget writes, so stored values and edits share one slot.
                params.double_get(nearOffsetField, strings[3], 100);
                params.double_get(farOffsetField, strings[5], 400);
                params.double_get(recordLengthField, strings[15], 3000);
                params.double_get(timeStepField, strings[33], 1500);

                params.double_get(velocity1Field, strings[29], 3000);
                params.double_get(velocity2Field, strings[9], 5000);
                params.double_get(thickness1Field, strings[19], 500);

                params.double_get(velocity3Field, strings[17], 7000);
                params.double_get(thickness2Field, strings[6], 500);
                params.double_get(velocity4Field, strings[35], 10000);

                GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, 0);
                int i = 0;
                grid.addSimple(i++, new JLabel(strings[51]), nearOffsetField);
                grid.addSimple(i++, new JLabel(strings[13]), farOffsetField);
                grid.addSimple(i++, new JLabel(strings[38]), velocity1Field);
                grid.addSimple(i++, new JLabel(strings[18]), thickness1Field);
                grid.addSimple(i++, new JLabel(strings[0]), velocity2Field);
                grid.addSimple(i++, new JLabel(strings[44]), thickness2Field);
                grid.addSimple(i++, new JLabel(strings[21]), velocity3Field);
                grid.addSimple(i++, new JLabel(strings[49]), velocity4Field);
                grid.addSimple(i++, new JLabel(strings[41]), recordLengthField);
                grid.addSimple(i++, new JLabel(strings[28]), timeStepField);

                editorPanel.addStretch(10);

                // Reading back at once pushes the loaded field values through the same bounds into
                // the double fields and params.
                getParametersFromWidget();
            }
            return editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    protected void work(Ensemble inputEnsemble) throws Exception {
        RefractionContext[] contexts = SyntheticContextHolder.contexts();
        try {
            this.inputEnsemble = inputEnsemble;
            // Widget values are stored first, then each model value is read back from params with
            // its own default.
            getParametersFromWidget();
            nearOffset = params.double_get(strings[52], 100);
            farOffset = params.double_get(strings[16], 400);
            recordLength = params.double_get(strings[24], 3000);
            timeStep = params.double_get(strings[50], 1500);
            velocity1 = params.double_get(strings[45], 3000);
            velocity2 = params.double_get(strings[14], 5000);
            thickness1 = params.double_get(strings[7], 500);
            velocity3 = params.double_get(strings[1], 7000);
            thickness2 = params.double_get(strings[42], 500);
            velocity4 = params.double_get(strings[30], 10000);

            double sampleInterval = 4; // ms
            // Adding 0.5 before the cast rounds to the nearest sample, e.g. 3000 ms at 4 ms gives
            // 750 samples.
            int recordSamples = (int) (0.5 + recordLength / sampleInterval);
            // One buffer serves every trace; it is cleared, filled and passed to insertArray for
            // each trace in turn.
            float[] data = new float[recordSamples];

            // Header indices are looked up once by two keys each and reused for every trace.
            int hdr_shot_x = inputEnsemble.dictionary().getEntryIndex(strings[53], strings[11]);
            int hdr_shot_y = inputEnsemble.dictionary().getEntryIndex(strings[8], strings[25]);
            int hdr_shot_depth = inputEnsemble.dictionary().getEntryIndex(strings[8], strings[34]);

            int hdr_receiver_x = inputEnsemble.dictionary().getEntryIndex(strings[20], strings[39]);
            int hdr_receiver_y = inputEnsemble.dictionary().getEntryIndex(strings[40], strings[47]);

            int hdr_receiver_depth = inputEnsemble.dictionary().getEntryIndex(strings[40], strings[32]);

            int i = 0;
            traces:
            while (i < inputEnsemble.traceCount()) {
                EnsembleTrace trace = inputEnsemble.trace(i);
                // A non-null context array from SyntheticContextHolder ends the method here,
                // before this trace is changed.
                if (contexts != null) return;

                int j = 0;
                // Zeroing is required because addWavelet adds into the buffer, so the previous
                // trace's wavelets would otherwise remain.
                while (j < data.length) {
                    data[j] = 0;
                    j++;
                    if (contexts != null) continue traces;
                    if (contexts != null) break;
                }

                double shotx = trace.header().getDouble(hdr_shot_x);
                double shoty = trace.header().getDouble(hdr_shot_y);
                double recx = trace.header().getDouble(hdr_receiver_x);
                double recy = trace.header().getDouble(hdr_receiver_y);
                double dx = recx - shotx;
                double dy = recy - shoty;
                // Only x and y enter the distance; depths play no part in it.
                double rawSeparation = Math.sqrt(dx * dx + dy * dy);

                // baseOffset ignores the coordinates, so shot and receiver get the same value,
                // nearOffset.
                double shotOffset = baseOffset(shotx, shoty);
                double recOffset = baseOffset(recx, recy);

                // With nearOffset 100 both depth headers become 5100.
                trace.header().putDouble(hdr_shot_depth, 5000 + shotOffset);
                trace.header().putDouble(hdr_receiver_depth, 5000 + recOffset);

                // Direct arrival at velocity1, e.g. 200 units at 3000 gives 66.7 ms.
                float time = (float) (1000 * rawSeparation / velocity1);
                addWavelet(data, (float) sampleInterval, time, 100);

                // Each deeper arrival adds a delay at the shot end and at the receiver end to the
                // time along the interface at that layer's velocity; with default values, offset
                // 100 and distance 200 this is 26.7 + 26.7 + 40 = 93.3 ms.
                time = (float) (secondLayerTime(shotOffset) + secondLayerTime(recOffset) + 1000 * rawSeparation / velocity2);
                addWavelet(data, (float) sampleInterval, time, 100);

                time = (float) (thirdLayerTime(shotOffset) + thirdLayerTime(recOffset) + 1000 * rawSeparation / velocity3);
                addWavelet(data, (float) sampleInterval, time, 100);

                time = (float) (fourthLayerTime(shotOffset) + fourthLayerTime(recOffset) + 1000 * rawSeparation / velocity4);
                addWavelet(data, (float) sampleInterval, time, 100);

                // First sample at 0 and interval 4 place sample i at i × 4 ms, matching the times
                // used to build the buffer.
                trace.data().insertArray(data, data.length);
                trace.data().setFirstSampleCoord(0);
                trace.data().setSampleInterval((float) sampleInterval);
                i++;
                if (contexts != null) return;
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // Failure is reported through success and errorMessage rather than thrown to the
            // caller.
            success = false;
            errorMessage = e.getMessage();
        }
    }

    /**
     * Adds amplitude times a damped cosine centered on time to every sample; mst is the distance
     * from the center in seconds, so the pulse is symmetric and equals amplitude exactly at time,
     * and 4 ms away cos(0.004/0.007) ≈ 0.841 and exp(-0.004/0.012) ≈ 0.717 give about 60 for
     * amplitude 100.
     */
    protected void addWavelet(float[] data, float sampleInterval, float time, float amplitude) {
        RefractionContext[] contexts = SyntheticContextHolder.contexts();
        try {
            for (int i = 0; i < data.length; i++) {
                float mst = (float) Math.abs(0.001 * (time - i * sampleInterval));
                float wavelet = (float) (Math.cos(mst / 0.007f) * Math.exp(0.0 - mst / 0.012f));
                data[i] += amplitude * wavelet;
                if (contexts != null) break;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * x and y are not used; the result is nearOffset, and the catch path returns 400.
     */
    protected double baseOffset(double x, double y) {
        try {
            return nearOffset;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 400;
        }
    }

    /**
     * Sums vertical times in ms through a thickness off at velocity1 and the two layers at
     * velocity2 and velocity3; with off 100 and defaults this is 33.3 + 100 + 71.4 = 204.8 ms.
     */
    protected double layerTravelTime(double off) {
        try {
            double vert = 1000 *(off / velocity1 + thickness1 / velocity2 + thickness2 / velocity3);
            return vert;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Delay in ms at one end for the second arrival, 1000·h·√(v2²−v1²)/(v1·v2) with h = offset; v1
     * 3000, v2 5000, h 100 gives 1000·100·4000/15e6 = 26.7 ms, and the widget bounds keep
     * velocity2 at least 500 above velocity1 so the root is real.
     */
    protected double secondLayerTime(double offset) {
        try {
            double t = 1000 * offset * Math.sqrt(velocity2 * velocity2 - velocity1 * velocity1) / (velocity2 * velocity1);
            return t;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 20;
        }
    }

    /**
     * Same delay pattern for velocity3, with one term per layer above it; offset 100 with defaults
     * gives 30.1 ms through the top layer plus 70.0 ms through thickness1, 100.1 ms in all.
     */
    protected double thirdLayerTime(double offset) {
        try {
            double t = 1000 * offset * Math.sqrt(velocity3 * velocity3 - velocity1 * velocity1) / (velocity3 * velocity1);
            t += 1000 * thickness1 * Math.sqrt(velocity3 * velocity3 - velocity2 * velocity2) / (velocity3 * velocity2);
            return t;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 20;
        }
    }

    /**
     * Three terms, one for each layer above the velocity4 layer, each using that layer's thickness
     * and velocity against velocity4.
     */
    protected double fourthLayerTime(double offset) {
        try {
            double t = 1000 * offset * Math.sqrt(velocity4 * velocity4 - velocity1 * velocity1) / (velocity4 * velocity1);
            double t2 = 1000 * thickness1 * Math.sqrt(velocity4 * velocity4 - velocity2 * velocity2) / (velocity4 * velocity2);
            double t3 = 1000 * thickness2 * Math.sqrt(velocity4 * velocity4 - velocity3 * velocity3) / (velocity4 * velocity3);
            return t + t2 + t3;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 20;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[10]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 exists, and it is valid only after work has stored an input ensemble.
     */
    public boolean outputValid(int index) throws Exception {
            if (index != 0) return false;
            return (inputEnsemble != null);
    }

    public String outputName(int index) throws Exception {
        if (index == 0)
            return strings[46];
        return strings[37];
    }

    @Override
    public Ensemble output(int index) throws Exception {
            if (index == 0) {
                return inputEnsemble;
            }
            return null;
    }
}
