package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.Overlay;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackVolume {
    protected boolean loaded = false;
    protected String name;
    protected Overlay referenceGrid;
    protected Overlay survey;
    
    protected String filePrefix;

    protected ParameterTree parameters = new ParameterTree();

    protected int traceCount;
    protected int stackSamples;
    protected int sampleCount;
    protected float sampleInterval;
    protected float firstSample;

    private static final String[] STRINGS;

    // Decodes the string table from two encoded blocks of length-prefixed segments.
    static {
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u0007';
        int position = -1;
        int key = 120;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondBlock)
                break;
            secondBlock = true;
            data = "";
            dataLength = "".length();
            segmentLength = '\u0005';
            position = -1;
            key = 51;
        }
        STRINGS = decoded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(String Name) {
        try {
            loaded = false;

            name = Name;
            filePrefix = name + STRINGS[17];
            referenceGrid = new Overlay(Name + STRINGS[13]);
            survey = new Overlay(Name + STRINGS[23]);
            
            parameters.read(Name + STRINGS[2]);
            firstSample = (float) parameters.double_get(STRINGS[0]);
            sampleInterval = (float) parameters.double_get(STRINGS[7]);

            traceCount = parameters.int_get(STRINGS[11]);
            stackSamples = parameters.int_get(STRINGS[4]);
            sampleCount = parameters.int_get(STRINGS[9]);

            loaded = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public int readTraceSamples(int sample, Overlay grid, int inline) {
        try {
            if (!loaded)
                return 0;

            int count = 0;
            String traceFile = filePrefix + "" + Integer.toString(inline) + STRINGS[19];

            if (!Tools_FileSystem.exists_file(traceFile))
                return 0;

            int size = traceCount * 4 * sampleCount;
            ByteBuffer trace = ByteBuffer_Shared.buffer(1, size);

            RandomAccessFile file = new RandomAccessFile(traceFile, STRINGS[16]);
            file.read(trace.array(), 0, size);
            file.close();

            for (int cl = 0; cl < traceCount; cl++) {
                // Each record starts with two coordinate values before the horizon values.
                int index = 4 * cl * sampleCount;
                index += 4 * (2 + sample);

                double x = survey.getWorldX(inline, cl + getCrosslineMin());
                double y = survey.getWorldY(inline, cl + getCrosslineMin());

                float slice = trace.getFloat(index);
                if (slice > 1) {
                    grid.addPoint(x, y, slice, 1.0f);
                    count++;
                }
            }
            return count;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    public Overlay buildStackGrid(int sample) {
        try {
            Overlay grid = null;
            RefractionModel2 model = RefractionModel2.getInstance();
            grid = model.createGrid();
            grid.reset();

            int count = 0;

            for (int inl = getInlineMin(); inl <= getInlineMax(); inl++) {
                count += readTraceSamples(sample, grid, inl);
            }
            if (count < 1)
                return null;

            grid.smooth(4);
            grid.update();

            return grid;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public void saveEnsembleTrace(Ensemble ens, int inline) {
        try {
            if (!loaded)
                return;

            String traceFile = filePrefix + "" + Integer.toString(inline) + STRINGS[19];

            if (!Tools_FileSystem.exists_file(traceFile))
                return;

            int size = traceCount * 4 * sampleCount;

            ByteBuffer array = ByteBuffer_Shared.buffer(0, size);

            RandomAccessFile file = new RandomAccessFile(traceFile, STRINGS[16]);
            file.read(array.array(), 0, size);
            file.close();

            int horizonCount = 4;
            int dicID[] = new int[2 + horizonCount];

            dicID[0] = ens.dictionary().addEntry(STRINGS[10], STRINGS[22], DataType.Double);
            dicID[1] = ens.dictionary().addEntry(STRINGS[10], STRINGS[14], DataType.Double);

            for (int u = 0; u < horizonCount; u++) {
                dicID[u + 2] = ens.dictionary().addEntry(STRINGS[10], Pecos.getColNameHorizon(u + 1), DataType.Double);
            }

            for (int x = 0; x < traceCount; x++) {
                EnsembleTrace trace = ens.trace(x);
                Column_Abstract header = trace.header();

                int offset = x * 4 * sampleCount;

                for (int u = 2; u < dicID.length; u++) {
                    float v = header.getFloat(dicID[u]);
                    array.putFloat(offset + u * 4, v);

                }
            }

            file = new RandomAccessFile(traceFile, STRINGS[16]);
            file.write(array.array(), 0, size);
            file.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public float meanAbsolute(float[] v) {
        try {
            float sum = 0;
            for (int i = 0; i < v.length; i++) {
                sum += Math.abs(v[i]);
            }
            return sum / v.length;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0f;
        }
    }

    public void markInlineMissing(int sample) {
        try {
            for (int inl = getInlineMin(); inl <= getInlineMax(); inl++) {
                markTraceMissing(sample, inl);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void markTraceMissing(int sample, int inline) {
        try {
            if (!loaded)
                return;

            String traceFile = filePrefix + "" + Integer.toString(inline) + STRINGS[19];

            if (!Tools_FileSystem.exists_file(traceFile))
                return;

            int size = traceCount * 4 * sampleCount;
            ByteBuffer trace = ByteBuffer_Shared.buffer(1, size);

            RandomAccessFile file = new RandomAccessFile(traceFile, STRINGS[16]);
            file.read(trace.array(), 0, size);
            file.close();

            for (int cl = 0; cl < traceCount; cl++) {
                int index = 4 * cl * sampleCount;
                index += 4 * (2 + sample);

                trace.putFloat(index, -9999.0f);
            }

            file = new RandomAccessFile(traceFile, STRINGS[16]);
            file.write(trace.array(), 0, size);
            file.close();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public Ensemble loadEnsemble(int inline) {
        try {
            Ensemble ens = new Ensemble();

            if (!loaded)
                return ens;

            String traceFile = filePrefix + "" + Integer.toString(inline) + STRINGS[18];
            String horizonFile = filePrefix + "" + Integer.toString(inline) + STRINGS[15];

            if (!Tools_FileSystem.exists_file(traceFile))
                return ens;
            if (!Tools_FileSystem.exists_file(horizonFile))
                return ens;

            int traceSize = traceCount * 4 * stackSamples;
            int horizonSize = traceCount * 4 * sampleCount;

            ByteBuffer arrayTrace = ByteBuffer_Shared.buffer(0, traceSize);
            ByteBuffer arrayHorizon = ByteBuffer_Shared.buffer(1, horizonSize);

            RandomAccessFile file = new RandomAccessFile(traceFile, STRINGS[3]);
            file.read(arrayTrace.array(), 0, traceSize);
            file.close();

            file = new RandomAccessFile(horizonFile, STRINGS[16]);
            file.read(arrayHorizon.array(), 0, horizonSize);
            file.close();

            float sliceData[] = new float[stackSamples];

            int iUnitCode = ens.dictionary().addEntry(STRINGS[21], STRINGS[1], DataType.Int);
            int iTraceIndex = ens.dictionary().addEntry(STRINGS[10], STRINGS[20], DataType.Int);
            int dXCoord = ens.dictionary().addEntry(STRINGS[10], STRINGS[12], DataType.Double);
            int dYCoord = ens.dictionary().addEntry(STRINGS[10], STRINGS[6], DataType.Double);
            int horizonCount = 4;
            int dicID[] = new int[2 + horizonCount];

            dicID[0] = ens.dictionary().addEntry(STRINGS[10], STRINGS[8], DataType.Double);
            dicID[1] = ens.dictionary().addEntry(STRINGS[10], STRINGS[5], DataType.Double);

            for (int u = 0; u < horizonCount; u++) {
                dicID[u + 2] = ens.dictionary().addEntry(STRINGS[10], Pecos.getColNameHorizon(u + 1), DataType.Double);
            }

            float vmin = Float.MAX_VALUE;
            float vmax = Float.MIN_VALUE;
            
            for (int x = 0; x < traceCount; x++) {
                EnsembleTrace trace = ens.addTrace();

                Column_Abstract header = trace.header();
                header.putInt(iUnitCode, inline);
                header.putInt(iTraceIndex, x + getCrosslineMin());

                double xcoord = survey.getWorldX(inline, x + getCrosslineMin());
                double ycoord = survey.getWorldY(inline, x + getCrosslineMin());
                header.putDouble(dXCoord, xcoord);
                header.putDouble(dYCoord, ycoord);

                int offsetTrace = x * 4 * stackSamples;

                for (int z = 0; z < stackSamples; z++) {
                    float value = arrayTrace.getFloat(offsetTrace + z * 4);
                    sliceData[z] = value;
                }

                int offsetHorizon = x * 4 * sampleCount;

                for (int u = 0; u < dicID.length; u++) {
                    float v = arrayHorizon.getFloat(offsetHorizon + u * 4);
                    header.putDouble(dicID[u], v);
                }

                float mean = meanAbsolute(sliceData);
                vmin = Math.min(vmin, mean);
                vmax = Math.max(vmax, mean);
                
                trace.data().insertArray(sliceData, stackSamples);
                trace.data().setFirstSampleCoord(firstSample);
                trace.data().setSampleInterval(sampleInterval);
            }
            
            ens.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
            ens.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
            ens.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
            ens.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);
            
            return ens;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public int getCrosslineMin() {
        return survey.crosslineMin();
    }

    public int getInlineMin() {
        return survey.inlineMin();
    }

    public int getInlineMax() {
        return survey.inlineMax();
    }

    public Overlay getSurvey() {
        return survey;
    }

}
