package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.VNS.VnsModel;

public class VnsSegyExporter extends ActionBase {
    public int[] lineRange = new int[3];
    public int[] traceRange = new int[3];
    public double maxDepth;
    public double minDepth;
    public double sampleInterval;
    public String fileName;
    public boolean convertToVelocity;
    public boolean outputTravelTime;


    public double[] x = new double[3];
    public double[] y = new double[3];

    public boolean gridMode;
    public boolean profileMode;

    public VnsSegyExporter() {
        maxDepth = 0.;
        minDepth = 0.;
        sampleInterval = 25.;
        fileName = "";
        convertToVelocity = false;
        outputTravelTime = false;

        gridMode = false;
        profileMode = false;

        enabled = true;
        label = stringTable[0];
        dirty = false;

        bufferSize = 512;
    }

    @Override
    protected void reset() {

    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        {
            try {
                if (gridMode)
                    return executeGrid(progressMonitor);

                if (profileMode)
                    return executeProfile(progressMonitor);

                RefractionSession session = RefractionSession.getInstance();
                VnsModel model = session.getModel();

                int numSample = (int) (1.5 + (maxDepth - minDepth) / sampleInterval);

                Segy_Exporter tracer = new Segy_Exporter();
                tracer.setUnits(session.units_feet());
                tracer.fileName = fileName;
                tracer.sampleInterval = (float) sampleInterval;
                tracer.sampleCount = numSample;
                tracer.scale = 1;
                float[] val = new float[numSample];

                tracer.dictionary = new Segy_Dictionary();
                tracer.dictionary.addEntry(stringTable[12], stringTable[9], DataType.Int,
                        DataType.Int, 208,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[4], DataType.Int,
                        DataType.Int, 212,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[1], DataType.Int,
                        DataType.Int, 200,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[6], DataType.Int,
                        DataType.Int, 204,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[18], DataType.Int,
                        DataType.Int, 228,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[3], DataType.Short,
                        DataType.Short, 116,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[15], DataType.Short,
                        DataType.Short, 114,
                        Segy_Dictionary.Modification.None, 1);

                tracer.prepareFile();

                float[][][] slowness = model.getSlowness();
                float[][][] travelTime = model.getTravelTimes();
                float[][] distance = model.getDistances();
                float[] depth = model.getDepths();

                int sz = depth.length;
                float[] depthString = new float[sz];

                for (int ll = 0; ll < model.getInlineCount(); ++ll) {
                    progress = 100. * ll / model.getInlineCount();

                    Ensemble e = new Ensemble();

                    int keyInline = e.dictionary().addEntry(stringTable[12], stringTable[9], DataType.Int);
                    int keyCrossline = e.dictionary().addEntry(stringTable[12], stringTable[4], DataType.Int);
                    int keyX = e.dictionary().addEntry(stringTable[12], stringTable[1], DataType.Int);
                    int keyY = e.dictionary().addEntry(stringTable[12], stringTable[6], DataType.Int);
                    int keyOffset = e.dictionary().addEntry(stringTable[12], stringTable[18], DataType.Float);
                    int keySampleRate = e.dictionary().addEntry(stringTable[12], stringTable[3], DataType.Short);
                    int keyNumSample = e.dictionary().addEntry(stringTable[12], stringTable[15], DataType.Short);

                    for (int mm = 0; mm < model.getCrosslineCount(); ++mm) {
                        EnsembleTrace tr = e.addTrace();

                        model.selectTrace(ll, mm);

                        float currOffset = distance[ll][mm];

                        for (int i = 0; i < sz; ++i)
                            depthString[i] = currOffset - depth[i];

                        int currentInline = session.getComputedField().inlineIndex(model.gridX, model.gridY);
                        int currentCrossline = session.getComputedField().crosslineIndex(model.gridX, model.gridY);

                        tr.header().putInt(keyInline, currentInline);
                        tr.header().putInt(keyCrossline, currentCrossline);
                        tr.header().putDouble(keyX, model.gridX);
                        tr.header().putDouble(keyY, model.gridY);
                        tr.header().putDouble(keyOffset, currOffset);
                        tr.header().putInt(keySampleRate, (int) sampleInterval);
                        tr.header().putInt(keyNumSample, numSample);

                        if (outputTravelTime) {
                            float[] t = travelTime[ll][mm];
                            for (int i = 0; i < numSample; ++i) {
                                float d = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = interpolateFloat(depthString, t, d);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }

                        if (convertToVelocity) {
                            float[] s = slowness[ll][mm];
                            for (int i = 0; i < numSample; ++i) {
                                float d = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = 1000.f / interpolateFloat(depthString, s, d);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }
                    }

                    tracer.appendEnsemble(e, false);
                }

                return true;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
                return false;
            }
        }
    }

    public boolean executeGrid(IProgressMonitor progressMonitor) {
        {
            try {
                RefractionSession session = RefractionSession.getInstance();
                ComputedField field = session.getComputedField();

                int inlineDelta = 1;
                int crosslineDelta = 1;

                int inlineStart = field.inlineMin();
                int crosslineStart = field.crosslineMin();

                int crosslineCount = field.numCrossline();

                VnsModel model = session.getModel();

                int numSample = (int) (1.5 + (maxDepth - minDepth) / sampleInterval);

                Segy_Exporter tracer = new Segy_Exporter();
                tracer.setUnits(session.units_feet());
                tracer.fileName = fileName;
                tracer.sampleInterval = (float) sampleInterval;
                tracer.sampleCount = numSample;
                tracer.scale = 1;
                float[] val = new float[numSample];

                tracer.dictionary = new Segy_Dictionary();
                tracer.dictionary.addEntry(stringTable[2], stringTable[8], DataType.Int,
                        DataType.Int, 208,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[16], DataType.Int,
                        DataType.Int, 212,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[13], DataType.Int,
                        DataType.Int, 20,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[7], DataType.Int,
                        DataType.Int, 200,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[10], DataType.Int,
                        DataType.Int, 204,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[5], DataType.Int,
                        DataType.Int, 228,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[17], DataType.Short,
                        DataType.Short, 116,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[11], DataType.Short,
                        DataType.Short, 114,
                        Segy_Dictionary.Modification.None, 1);


                tracer.prepareFile();

                float[] depth = model.getDepths();

                int sz = depth.length;
                float[] depthString = new float[sz];

                for (int inl = field.inlineMin(); inl <= field.inlineMax(); inl += inlineDelta) {
                    progress = 100. * (inl - field.inlineMin()) / field.numInline();

                    Ensemble e = new Ensemble();

                    int keyInline = e.dictionary().addEntry(stringTable[12], stringTable[9], DataType.Int);
                    int keyCrossline = e.dictionary().addEntry(stringTable[12], stringTable[4], DataType.Int);
                    int keyLine = e.dictionary().addEntry(stringTable[12], stringTable[14], DataType.Int);
                    int keyX = e.dictionary().addEntry(stringTable[12], stringTable[1], DataType.Int);
                    int keyY = e.dictionary().addEntry(stringTable[12], stringTable[6], DataType.Int);
                    int keyOffset = e.dictionary().addEntry(stringTable[12], stringTable[18], DataType.Float);
                    int keySampleRate = e.dictionary().addEntry(stringTable[12], stringTable[3], DataType.Short);
                    int keyNumSample = e.dictionary().addEntry(stringTable[12], stringTable[15], DataType.Short);

                    for (int crossline = field.crosslineMin(); crossline <= field.crosslineMax(); crossline += crosslineDelta) {
                        EnsembleTrace tr = e.addTrace();
                        int trn = (inl - inlineStart) / inlineDelta * crosslineCount + (crossline - crosslineStart) / crosslineDelta + 1;

                        double x = field.getWorldX(inl, crossline);
                        double y = field.getWorldY(inl, crossline);

                        model.compute(x, y, true, true, true, true);
                        depth = model.depthProfile;

                        tr.header().putDouble(keyX, model.gridX);
                        tr.header().putDouble(keyY, model.gridY);
                        tr.header().putInt(keyInline, inl);
                        tr.header().putInt(keyCrossline, crossline);
                        tr.header().putInt(keyLine, trn);

                        tr.header().putDouble(keyOffset, depth[0]);
                        tr.header().putInt(keySampleRate, (int) sampleInterval);
                        tr.header().putInt(keyNumSample, numSample);


                        if (outputTravelTime) {
                            float[] s = model.travelTimeProfile;
                            for (int i = 0; i < numSample; ++i) {
                                float d = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = interpolateFloat(depth, s, d);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }

                        if (convertToVelocity) {
                            float[] t = model.slownessProfile;
                            for (int i = 0; i < numSample; ++i) {
                                float d = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = 1000.f / interpolateFloat(depth, t, d);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }
                    }

                    tracer.appendEnsemble(e, false);
                }

                return true;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
                return false;
            }
        }
    }

    public boolean executeProfile(IProgressMonitor progressMonitor) {
        {
            try {
                RefractionSession session = RefractionSession.getInstance();
                int traceCount = traceRange[1] - traceRange[0];
                if (traceCount <= 1)
                    return false;

                double tx0 = (x[1] - x[0]) / traceCount;
                double ty0 = (y[1] - y[0]) / traceCount;

                int lineCount = lineRange[2] - lineRange[0];
                if (lineCount <= 1)
                    return false;

                double tx = (x[2] - x[0]) / lineCount;
                double ty = (y[2] - y[0]) / lineCount;

                VnsModel model = session.getModel();

                int numSample = (int) (1.5 + (maxDepth - minDepth) / sampleInterval);

                Segy_Exporter tracer = new Segy_Exporter();
                tracer.setUnits(session.units_feet());
                tracer.fileName = fileName;
                tracer.sampleInterval = (float) sampleInterval;
                tracer.sampleCount = numSample;
                tracer.scale = 1;
                float[] val = new float[numSample];

                tracer.dictionary = new Segy_Dictionary();
                tracer.dictionary.addEntry(stringTable[12], stringTable[9], DataType.Int,
                        DataType.Int, 208,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[4], DataType.Int,
                        DataType.Int, 212,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[14], DataType.Int,
                        DataType.Int, 20,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[1], DataType.Int,
                        DataType.Int, 200,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[6], DataType.Int,
                        DataType.Int, 204,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[18], DataType.Int,
                        DataType.Int, 228,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[3], DataType.Short,
                        DataType.Short, 116,
                        Segy_Dictionary.Modification.None, 1);
                tracer.dictionary.addEntry(stringTable[12], stringTable[15], DataType.Short,
                        DataType.Short, 114,
                        Segy_Dictionary.Modification.None, 1);

                tracer.prepareFile();

                float[] d = model.getDepths();

                int sz = d.length;
                float[] depthString = new float[sz];

                for (int ll = lineRange[0]; ll <= lineRange[2]; ++ll) {
                    double llX = x[0] + (ll - lineRange[0]) * tx;
                    double llY = y[0] + (ll - lineRange[0]) * ty;

                    progress = 100. * (ll - lineRange[0]) / lineCount;

                    Ensemble e = new Ensemble();

                    int keyInline = e.dictionary().addEntry(stringTable[12], stringTable[9], DataType.Int);
                    int keyCrossline = e.dictionary().addEntry(stringTable[12], stringTable[4], DataType.Int);
                    int keyLine = e.dictionary().addEntry(stringTable[12], stringTable[14], DataType.Int);
                    int keyX = e.dictionary().addEntry(stringTable[12], stringTable[1], DataType.Int);
                    int keyY = e.dictionary().addEntry(stringTable[12], stringTable[6], DataType.Int);
                    int keyOffset = e.dictionary().addEntry(stringTable[12], stringTable[18], DataType.Float);
                    int keySampleRate = e.dictionary().addEntry(stringTable[12], stringTable[3], DataType.Short);
                    int keyNumSample = e.dictionary().addEntry(stringTable[12], stringTable[15], DataType.Short);

                    for (int xl = traceRange[0]; xl <= traceRange[1]; ++xl) {
                        EnsembleTrace tr = e.addTrace();
                        int trn = (ll - lineRange[0]) * (1 + traceCount) + (xl - traceRange[0]) + 1;
                        double x = llX + (xl - traceRange[0]) * tx0;
                        double y = llY + (xl - traceRange[0]) * ty0;

                        model.compute(x, y, true, true, true, true);
                        d = model.depthProfile;

                        tr.header().putDouble(keyX, model.gridX);
                        tr.header().putDouble(keyY, model.gridY);
                        tr.header().putInt(keyInline, ll);
                        tr.header().putInt(keyCrossline, xl);
                        tr.header().putInt(keyLine, trn);

                        tr.header().putDouble(keyOffset, d[0]);
                        tr.header().putInt(keySampleRate, (int) sampleInterval);
                        tr.header().putInt(keyNumSample, numSample);


                        if (outputTravelTime) {
                            float[] s = model.travelTimeProfile;
                            for (int i = 0; i < numSample; ++i) {
                                float dd = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = interpolateFloat(d, s, dd);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }

                        if (convertToVelocity) {
                            float[] t = model.slownessProfile;
                            for (int i = 0; i < numSample; ++i) {
                                float dd = (float) (maxDepth - i * sampleInterval);
                                try {
                                    val[i] = 1000.f / interpolateFloat(d, t, dd);
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }

                            FloatArrayWrapper data = tr.data();
                            data.setSampleInterval((float) sampleInterval);
                            data.insertArray(val, numSample);
                        }
                    }

                    tracer.appendEnsemble(e, false);
                }

                return true;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
                return false;
            }
        }
    }

    protected float interpolateFloat(float s[], float t[], float depth) {
        try {
            int len = s.length;
            if (depth >= s[0])
                return t[0];
            if (depth <= s[len - 1])
                return t[len - 1];

            for (int i = 0; i < len - 1; ++i)
                if (depth <= s[i]) {
                    if (depth >= s[i + 1]) {
                        float h = (s[i] - depth) / (s[i] - s[i + 1]);
                        return (1 - h) * t[i] + h * t[i + 1];
                    }
                }

            return t[len - 1];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return t[0];
        }
    }

    protected double interpolateDouble(double s[], double t[], float depth) {
        try {
            int len = s.length;
            if (depth >= s[0])
                return t[0];
            if (depth <= s[len - 1])
                return t[len - 1];

            for (int i = 0; i < len - 1; ++i)
                if (depth <= s[i]) {
                    if (depth >= s[i + 1]) {
                        double h = (s[i] - depth) / (s[i] - s[i + 1]);
                        return (float) ((1 - h) * t[i] + h * t[i + 1]);
                    }
                }

            return t[len - 1];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return t[0];
        }
    }

    protected double interpolateMixed(float s[], double t[], float depth) {
        try {
            int len = s.length;
            if (depth >= s[0])
                return t[0];
            if (depth <= s[len - 1])
                return t[len - 1];

            for (int i = 0; i < len - 1; ++i)
                if (depth <= s[i]) {
                    if (depth >= s[i + 1]) {
                        float h = (s[i] - depth) / (s[i] - s[i + 1]);
                        return (float) ((1 - h) * t[i] + h * t[i + 1]);
                    }
                }

            return t[len - 1];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return t[0];
        }
    }

    private static final String[] stringTable;

    // Decodes the packed string table.
    static {
        String[] table = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0011';
        int offset = -1;
        DecoderLoop:
        while (true) {
            int key = 49;
            offset++;
            String part = packed.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = decoded;
                                if ((offset += partLength) < packedLength) {
                                    partLength = packed.charAt(offset);
                                    break;
                                }
                                break DecoderLoop;
                            default:
                                table[count++] = decoded;
                                if ((offset += partLength) < packedLength) {
                                    partLength = packed.charAt(offset);
                                    continue DecoderLoop;
                                }
                                packed = "";
                                packedLength = "".length();
                                partLength = '\u000e';
                                offset = -1;
                                break;
                        }
                        key = 33;
                        offset++;
                        part = packed.substring(offset, offset + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 111;
                            break;
                        case 1:
                            mask = 92;
                            break;
                        case 2:
                            mask = 77;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 36;
                            break;
                        case 5:
                            mask = 107;
                            break;
                        default:
                            mask = 127;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    pos++;
                }
            }
        }
        stringTable = table;
    }
}
