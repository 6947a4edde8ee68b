package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticWorker extends EnsembleWorker_Base {
    protected Ensemble outputEnsemble = null;
    protected java.util.ArrayList<SamplePoint> coarseSamples = new java.util.ArrayList<>();
    protected java.util.ArrayList<SamplePoint> fineSamples = new java.util.ArrayList<>();
    protected int currentIndex = 0;
    protected Ensemble resultEnsemble = new Ensemble();

    protected LinearLayoutWidget layout = null;
    protected JTextField limitField, spacingField, lowFrequencyField, midFrequencyField, rangeField, radiusField, bandwidthField, offsetField;
    protected JTextField[] depthFields;
    protected JTextField[] valueFields;
    private static final String[] strings;

    // builds the string table used for parameter keys and labels
    static {
        String[] decoded = new String[58];
        int decodedIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\b';
        int readPos = -1;
        l1: while (true) {
            int xorSeed = 79;
            readPos++;
            String chunk = encoded.substring(readPos, readPos + chunkLength);
            int mode = -1;
            while (true) {
                int caseKey = mode;
                int copyMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] chars1 = chars;
                int key = xorSeed;
                int charIndex = 0;
                while (true) {
                    int charCount2 = charCount;
                    char[] chars2 = chars1;
                    int key2 = key;
                    charCount = charCount2;
                    if (charCount2 <= charIndex) {
                        String text = new String(chars1).intern();
                        int unusedLength = charCount;
                        switch (caseKey) {
                            case 0:
                                decoded[decodedIndex++] = text;
                                if ((readPos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(readPos);
                                    break;
                                } else {
                                    strings = decoded;
                                    break l1;
                                }
                            case -1:
                            default:
                                decoded[decodedIndex++] = text;
                                if ((readPos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(readPos);
                                    continue l1;
                                } else {
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0007';
                                    readPos = -1;
                                    break;
                                }
                        }
                        xorSeed = 41;
                        readPos++;
                        chunk = encoded.substring(readPos, readPos + chunkLength);
                        mode = 0;
                        break;
                    } else {
                        char[] chars3 = chars1;
                        int key3 = key;
                        int index2 = charIndex;
                        char ch = chars3[index2];
                        int mask;
                        switch (charIndex % 7) {
                            case 0:
                                mask = 56;
                                break;
                            case 1:
                                mask = 30;
                                break;
                            case 2:
                                mask = 61;
                                break;
                            case 3:
                                mask = 50;
                                break;
                            case 4:
                                mask = 87;
                                break;
                            case 5:
                                mask = 17;
                                break;
                            default:
                                mask = 16;
                                break;
                        }
                        chars3[index2] = (char) (ch ^ key3 ^ mask);
                        charIndex++;
                    }
                }
            }
        }
    }

    public SyntheticWorker() {
        try {
            displayName = strings[22];
            category = strings[43];
            description = strings[37];
            acceptsInput = false;
            acceptsMultipleInputs = false;
            generatesData = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[30];
    }

    // slow speed, ramping to fast between 5000 and 6000, held fast for fadeRange, then ramping back to slow over 1000
    public double taper(double position, double slow, double fast, double fadeRange) {
        try {
            double taperStart = 5000.0;
            double taperEnd = 6000.0;
            double recoveryStart = taperEnd + fadeRange;
            double recoveryEnd = recoveryStart + 1000.0;

            try {
                if (position >= taperStart && position <= taperEnd) {
                    return slow + (fast - slow) * (position - taperStart) / (taperEnd - taperStart);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                if (position >= recoveryStart && position <= recoveryEnd) {
                    return fast + (slow - fast) * (position - recoveryStart) / (recoveryEnd - recoveryStart);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                if (!(position >= taperEnd) || !(position <= recoveryStart)) {
                    return slow;
                }

                return fast;
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 1000.0;
        }
    }

    public double computeDelay(double velocity, double spacing) {
        return 1000.0 * spacing / velocity;
    }

    @Override
    public boolean prepareSource() {
        RefractionModel[] guards = CallGuard.acquire();
        try {
            getParametersFromWidget();
            coarseSamples.clear();
            fineSamples.clear();
            currentIndex = 0;

            double maxOffset = parameters.double_get(strings[46], 20000.0);
            double coarseDx = parameters.double_get(strings[49], 50.0);
            double fastVelocity = parameters.double_get(strings[31], 1300.0);
            double slowVelocity = parameters.double_get(strings[16], 1000.0);
            double fadeRange = parameters.double_get(strings[38], 8000.0);
            double hullRadius = parameters.double_get(strings[4], 2000.0);
            hullRadius = Math.max(hullRadius, fastVelocity + 200.0);
            parameters.double_put(strings[4], hullRadius);

            int index = 1000;

            for (double pos = 0.0; pos <= maxOffset; pos += 50.0) {
                SamplePoint sp = new SamplePoint();
                sp.index = index++;
                sp.position = pos;
                sp.speed = taper(pos, slowVelocity, fastVelocity, fadeRange);
                sp.delay = computeDelay(sp.speed, coarseDx);
                sp.slowness = coarseDx * Math.sqrt(hullRadius * hullRadius - sp.speed * sp.speed) / (hullRadius * sp.speed);
                coarseSamples.add(sp);

                try {
                    if (guards == null) break;
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }

            if (guards != null) index = 1000;

            for (double pos = 25.0; pos <= maxOffset; pos += 50.0) {
                SamplePoint sp = new SamplePoint();
                sp.index = index++;
                sp.position = pos;
                sp.speed = taper(pos, slowVelocity, fastVelocity, fadeRange);
                sp.delay = computeDelay(sp.speed, coarseDx);
                sp.slowness = coarseDx * Math.sqrt(hullRadius * hullRadius - sp.speed * sp.speed) / (hullRadius * sp.speed);
                fineSamples.add(sp);

                try {
                    if (guards == null) break;
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return true;
    }

    @Override
    public boolean hasMoreEnsembles() {
        RefractionModel[] guards = CallGuard.acquire();
        try {
            if (currentIndex >= fineSamples.size()) return false;

            try {
                if (currentIndex == fineSamples.size() / 2) {
                    System.out.println(strings[45]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            double maxOffset = parameters.double_get(strings[20], 3000.0);
            double dt = parameters.double_get(strings[11], 3000.0);

            SamplePoint source = fineSamples.get(currentIndex);

            resultEnsemble.clearTraces(false);
            int isect = resultEnsemble.dictionary().addEntry(strings[5], strings[12], DataType.Int);
            int srcIndex = resultEnsemble.dictionary().addEntry(strings[44], strings[18], DataType.Int);
            int srcX = resultEnsemble.dictionary().addEntry(strings[50], strings[15], DataType.Double);
            int srcY = resultEnsemble.dictionary().addEntry(strings[50], strings[3], DataType.Double);
            int srcZ = resultEnsemble.dictionary().addEntry(strings[50], strings[33], DataType.Double);
            int rcvIndex = resultEnsemble.dictionary().addEntry(strings[41], strings[6], DataType.Int);
            int rcvX = resultEnsemble.dictionary().addEntry(strings[17], strings[56], DataType.Double);
            int rcvY = resultEnsemble.dictionary().addEntry(strings[17], strings[0], DataType.Double);
            int rcvZ = resultEnsemble.dictionary().addEntry(strings[17], strings[42], DataType.Double);

            double[] depths = new double[depthFields.length];
            double[] velocities = new double[depthFields.length];

            int k = 0;
            while (k < depthFields.length) {
                velocities[k] = parameters.double_get(strings[40] + Integer.toString(k), 500 + k * 200);
                depths[k] = parameters.double_get(strings[21] + Integer.toString(k), 2000 + k * 200);
                k++;
                if (guards == null) break;
            }

            final float SAMPLE_INTERVAL = 4.0f;
            final float COSX = 3.0f;
            final float COSDOM = 0.007f;
            final float COSDEC = 0.012f;
            final float RNOISE = 0.5f;

            int nt = (int) (dt / SAMPLE_INTERVAL);
            float[] data = new float[nt];

            double stackVelocity = parameters.double_get(strings[51], 2000.0);

            for (SamplePoint receiver : coarseSamples) {
                double offsetdiff = Math.abs(receiver.position - source.position);

                try {
                    if (guards == null) return offsetdiff != maxOffset;
                    if (!(offsetdiff <= maxOffset)) continue;
                } catch (Exception e) {
                    throw wrapException(e);
                }

                EnsembleTrace trace = resultEnsemble.addTrace();
                trace.header().putInt(isect, 1);
                trace.header().putInt(srcIndex, source.index);
                trace.header().putDouble(srcX, source.position);
                trace.header().putDouble(srcY, 0.0);
                trace.header().putDouble(srcZ, 1000.0);
                trace.header().putInt(rcvIndex, receiver.index);
                trace.header().putDouble(rcvX, receiver.position);
                trace.header().putDouble(rcvY, 0.0);
                trace.header().putDouble(rcvZ, 1000.0);

                int iLayer;
                for (iLayer = 0; iLayer < nt; ++iLayer) {
                    try {
                        data[iLayer] = 0.0f;
                        if (guards == null) break;
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                }

                for (iLayer = 0; iLayer < velocities.length; ++iLayer) {
                    double t1 = 0.001F * velocities[iLayer];
                    double t0 = offsetdiff / depths[iLayer];

                    double t = Math.sqrt(t1 * t1 + t0 * t0);
                    t += 0.001 * (source.delay + receiver.delay);

                    int i1 = 0;
                    if (guards == null) {
                        ++currentIndex;
                        return true;
                    }

                    while (i1 < nt) {
                        float x = (float) Math.abs(t - i1 * 0.001 * SAMPLE_INTERVAL);
                        float y = (float) (Math.cos(x / COSDOM) * Math.exp(-x / COSDEC));
                        float z = RNOISE * (0.5f - (float) Math.random());
                        float v = COSX * y + z;
                        data[i1] += v;
                        ++i1;
                        try {
                            if (guards == null) break;
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    }

                    try {
                        if (guards == null) break;
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                }

                double t1 = source.slowness + receiver.slowness + offsetdiff / stackVelocity;
                double medx = 0.5 * (receiver.speed + source.speed);
                double s2 = offsetdiff / medx;
                double t = Math.min(s2, t1);

                int i1 = 0;
                while (i1 < nt) {
                    float x = (float) Math.abs(t - i1 * 0.001 * SAMPLE_INTERVAL);
                    float y = (float) (Math.cos(x / COSDOM) * Math.exp(-x / COSDEC));
                    float v = COSX * y;
                    data[i1] += v;
                    ++i1;
                    try {
                        if (guards != null) continue;
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                    break;
                }

                trace.data().insertArray(data, nt);
                trace.data().setSampleInterval(SAMPLE_INTERVAL);
                trace.data().setFirstSampleCoord(0.0f);

                if (guards == null) break;
            }
            ++currentIndex;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }

    @Override
    public double percentDone() {
        return 100.0 * currentIndex / (0.01 + fineSamples.size());
    }

    @Override
    public Ensemble nextEnsemble() {
        return resultEnsemble;
    }

    @Override
    public void getParametersFromWidget() {
        RefractionModel[] guards = CallGuard.acquire();
        try {
            if (layout == null) return;

            int index = 0;
            while (index < depthFields.length) {
                try {
                    parameters.double_put(strings[40] + Integer.toString(index),
                            Tools_Widget.extractDouble(depthFields[index], 500.0, 100.0, 3000.0));

                    parameters.double_put(strings[8] + Integer.toString(index),
                            Tools_Widget.extractDouble(valueFields[index], 2000.0, 500.0, 100000.0));
                    ++index;
                    if (guards == null) return;
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }

            parameters.double_put(strings[52],
                    Tools_Widget.extractDouble(spacingField, 50.0, 10.0, 200.0));

            parameters.double_put(strings[55],
                    Tools_Widget.extractDouble(lowFrequencyField, 1000.0, 800.0, 3000.0));

            parameters.double_put(strings[32],
                    Tools_Widget.extractDouble(midFrequencyField, 1500.0, 1000.0, 4000.0));

            parameters.double_put(strings[2],
                    Tools_Widget.extractDouble(rangeField, 8000.0, 2000.0, 20000.0));

            parameters.double_put(strings[4],
                    Tools_Widget.extractDouble(radiusField, 2000.0, 4000.0, 5000.0));

            parameters.double_put(strings[34],
                    Tools_Widget.extractDouble(limitField, 40000.0, 10000.0, 100000.0));

            parameters.double_put(strings[48],
                    Tools_Widget.extractDouble(bandwidthField, 3000.0, 500.0, 6000.0));

            parameters.double_put(strings[40],
                    Tools_Widget.extractDouble(offsetField, 3000.0, 1000.0, 10000.0));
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
        RefractionModel[] guards = CallGuard.acquire();
        try {
            if (layout == null) {
                layout = LinearLayoutWidget.vert(3, null);

                spacingField = new JTextField(strings[47]);
                lowFrequencyField = new JTextField(strings[10]);
                midFrequencyField = new JTextField(strings[26]);
                rangeField = new JTextField(strings[36]);
                radiusField = new JTextField(strings[35]);
                limitField = new JTextField(strings[53]);
                bandwidthField = new JTextField(strings[23]);
                offsetField = new JTextField(strings[28]);

                depthFields = new JTextField[5];
                valueFields = new JTextField[5];

                GridLayoutWidget paramGrid = layout.createGridLayoutWidget(3, strings[54], 0);
                int row = 0;
                paramGrid.addSimple(row++, new JLabel(strings[25]), limitField);
                paramGrid.addSimple(row++, new JLabel(strings[13]), spacingField);
                paramGrid.addSimple(row++, new JLabel(strings[1]), lowFrequencyField);
                paramGrid.addSimple(row++, new JLabel(strings[14]), midFrequencyField);
                paramGrid.addSimple(row++, new JLabel(strings[29]), rangeField);
                paramGrid.addSimple(row++, new JLabel(strings[24]), radiusField);
                paramGrid.addSimple(row++, new JLabel(strings[9]), bandwidthField);
                paramGrid.addSimple(row++, new JLabel(strings[27]), offsetField);

                paramGrid = layout.createGridLayoutWidget(3, strings[7], 0);
                row = 0;
                while (true) {
                    try {
                        if (row >= depthFields.length) {
                            layout.addStretch(10);
                            break;
                        }

                        depthFields[row] = new JTextField(Integer.toString(500 + 500 * row));
                        valueFields[row] = new JTextField(Integer.toString(2000 + 200 * row));
                        paramGrid.addSimple(row, new JLabel(strings[19]),
                                depthFields[row],
                                valueFields[row]);
                    } catch (Exception e) {
                        throw wrapException(e);
                    }

                    ++row;
                    if (guards == null) break;
                }

                getParametersFromWidget();
            }
            return layout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    protected class SamplePoint {
        public int index;
        public double position;
        public double speed;
        public double delay;
        public double slowness;
    }

    protected void work(Ensemble e) throws Exception {
        try {
            outputEnsemble = e;
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
            success = false;
            errorMessage = e2.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return outputEnsemble != null;

                default:
                    return false;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public String outputName(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return strings[39];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return strings[57];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            switch (i) {
                case 0:
                    return outputEnsemble;

                default:
                    return null;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    private static Exception wrapException(Exception original) {
        return original;
    }
}
