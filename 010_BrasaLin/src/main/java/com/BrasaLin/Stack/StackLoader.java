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
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackLoader
{

    public boolean isLoaded()
    {
        return loaded;
    }

    public void load(String _path)
    {
        try
        {
            loaded = false;
            path = _path;
            String _folder = path + strings[20];
            folder = _folder;

            String _bpath = _path + strings[6];
            bounds = new InterpolationGrid(_bpath);

            String _gpath = _path + strings[2];
            geometry = new InterpolationGrid(_gpath);

            String _ppath = _path + strings[13];
            params.read(_ppath);

            firstSampleCoord = (float) params.double_get(strings[5]);
            sampleInterval = (float) params.double_get(strings[22]);
            traceCount = params.int_get(strings[3]);
            outputSamples = params.int_get(strings[7]);
            sampleStride = params.int_get(strings[8]);
            loaded = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public int accumulateSlice(int _adj, InterpolationGrid _grid, int _inline)
    {
        try
        {
            if (!loaded)
            {
                return 0;
            }

            String _path = folder + "" + Integer.toString(_inline) + strings[16];
            if (!Tools_FileSystem.exists_file(_path))
            {
                return 0;
            }

            int cnt = traceCount * 4 * sampleStride;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, cnt);
            RandomAccessFile raf = new RandomAccessFile(_path, strings[10]);
            raf.read(buffer.array(), 0, cnt);
            raf.close();
            int accumCount = 0;

            for (int t = 0; t < traceCount; t++)
            {
                int handle = 2 + _adj; //skip the two leading header values
                int offset = (t * 4) * sampleStride;
                offset += (4 * handle);
                double x = geometry.getWorldX(_inline, t + crosslineMin());
                double y = geometry.getWorldY(_inline, t + crosslineMin());
                float v = buffer.getFloat(offset);
                if (v > 1)
                {
                    _grid.addPoint(x, y, v, 1);
                    accumCount++;
                }
            }
            return accumCount;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return 0;
    }

    public InterpolationGrid stackTraces(int _adj)
    {
        try
        {
            RefractionModel rfmodel = RefractionModel.getInstance();
            InterpolationGrid rfgrid = rfmodel.createGrid();
            rfgrid.clear();

            int accum = 0;
            for (int i = inlineMin(); i <= inlineMax(); i++)
            {
                accum += accumulateSlice(_adj, rfgrid, i);
            }
            if (accum < 1)
            {
                return null;
            }

            rfgrid.smooth(4);
            rfgrid.normalize();
            return rfgrid;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    public void fillEnsemble(Ensemble ensemble, int _inline)
    {
        try
        {
            if (!loaded)
            {
                return;
            }

            String _path = folder + "" + Integer.toString(_inline) + strings[16];
            if (!Tools_FileSystem.exists_file(_path))
            {
                return;
            }

            int cnt = traceCount * 4 * sampleStride;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, cnt);
            RandomAccessFile raf = new RandomAccessFile(_path, strings[10]);
            raf.read(buffer.array(), 0, cnt);
            raf.close();

            int cnf = 4;
            int handle;
            int[] used = new int[2 + cnf];
            used[0] = ensemble.dictionary().addEntry(strings[12], strings[15], DataType.Double);
            used[1] = ensemble.dictionary().addEntry(strings[12], strings[17], DataType.Double);

            for (int i = 0; i < cnf; i++)
            {
                String cname = Pecos.getColNameHorizon(1 + i);
                handle = ensemble.dictionary().addEntry(strings[12], cname, DataType.Double);
                used[i + 2] = handle;
            }

            for (int i = 0; i < traceCount; i++)
            {
                EnsembleTrace trace = ensemble.trace(i);
                Column_Abstract hdr = trace.header();

                int offset = (i * 4) * sampleStride;
                for (int h = 2; h < used.length; h++)
                {
                    float v = hdr.getFloat(used[h]);
                    buffer.putFloat((4 * h) + offset, v);
                }
            }
            raf = new RandomAccessFile(_path, strings[10]);
            raf.write(buffer.array(), 0, cnt);
            raf.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public float meanAbs(float[] values)
    {
        try
        {
            float accum = 0;
            for (int i = 0; i < values.length; i++)
            {
                accum += Math.abs(values[i]);
            }
            accum /= values.length;
            return accum;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return 0;
    }

    public void maskInlines(int _adj)
    {
        try
        {
            for (int i = inlineMin(); i <= inlineMax(); i++)
            {
                maskInline(_adj, i);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void maskInline(int _adj, int _inline)
    {
        try
        {
            if (!loaded)
            {
                return;
            }

            String _path = folder + "" + Integer.toString(_inline) + strings[16];
            if (!Tools_FileSystem.exists_file(_path))
            {
                return;
            }

            int cnt = traceCount * 4 * sampleStride;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, cnt);
            RandomAccessFile raf = new RandomAccessFile(_path, strings[10]);
            raf.read(buffer.array(), 0, cnt);
            raf.close();

            for (int t = 0; t < traceCount; t++)
            {
                int handle = 2 + _adj; //skip the two leading header values
                int offset = (t * 4) * sampleStride;
                offset += (4 * handle);
                buffer.putFloat(offset, -9999);
            }

            raf = new RandomAccessFile(_path, strings[10]);
            raf.write(buffer.array(), 0, cnt);
            raf.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public Ensemble toEnsemble(int _inline)
    {
        try
        {
            Ensemble ensemble = new Ensemble();
            if (!loaded)
            {
                return ensemble;
            }

            String _path = folder + "" + Integer.toString(_inline) + strings[11];
            String _hdrpath = folder + "" + Integer.toString(_inline) + strings[14];
            if (!Tools_FileSystem.exists_file(_path))
            {
                return ensemble;
            }
            if (!Tools_FileSystem.exists_file(_hdrpath))
            {
                return ensemble;
            }

            int cnt = traceCount * 4 * outputSamples;
            int hcnt = traceCount * 4 * sampleStride;

            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, cnt);
            ByteBuffer hbuffer = ByteBuffer_Shared.buffer(1, hcnt);
            RandomAccessFile raf = new RandomAccessFile(_path, strings[0]);
            raf.read(buffer.array(), 0, cnt);
            raf.close();

            raf = new RandomAccessFile(_hdrpath, strings[10]);
            raf.read(hbuffer.array(), 0, hcnt);
            raf.close();

            float[] values = new float[outputSamples];
            int ilkey = ensemble.dictionary().addEntry(strings[9], strings[18], DataType.Int);
            int xlkey = ensemble.dictionary().addEntry(strings[12], strings[21], DataType.Int);
            int ckey = ensemble.dictionary().addEntry(strings[12], strings[19], DataType.Double);
            int rkey = ensemble.dictionary().addEntry(strings[12], strings[1], DataType.Double);

            float minValue = Float.MAX_VALUE;
            float maxValue = Float.MIN_VALUE;
            int[] used = new int[2 + 4];
            used[0] = ensemble.dictionary().addEntry(strings[12], strings[4], DataType.Double);
            used[1] = ensemble.dictionary().addEntry(strings[12], strings[23], DataType.Double);

            for (int i = 0; i < 4; i++)
            {
                String cname = Pecos.getColNameHorizon(1 + i);
                int handle = ensemble.dictionary().addEntry(strings[12], cname, DataType.Double);
                used[i + 2] = handle;
            }

            for (int i = 0; i < traceCount; i++)
            {
                EnsembleTrace trace = ensemble.addTrace();
                Column_Abstract hdr = trace.header();
                hdr.putInt(ilkey, _inline);
                hdr.putInt(xlkey, i + crosslineMin());
                double x = geometry.getWorldX(_inline, i + crosslineMin());
                double y = geometry.getWorldY(_inline, i + crosslineMin());
                hdr.putDouble(ckey, x);
                hdr.putDouble(rkey, y);

                int offset = (i * 4) * outputSamples;
                for (int k = 0; k < outputSamples; k++)
                {
                    float v = buffer.getFloat(offset + (k * 4));
                    values[k] = v;
                }

                offset = (i * 4) * sampleStride;
                for (int k = 0; k < used.length; k++)
                {
                    float v = hbuffer.getFloat(offset + (k * 4));
                    hdr.putDouble(used[k], v);
                }
                float mav = meanAbs(values);
                minValue = Math.min(minValue, mav);
                maxValue = Math.max(maxValue, mav);
                trace.data().insertArray(values, outputSamples);
                trace.data().setFirstSampleCoord(firstSampleCoord);
                trace.data().setSampleInterval(sampleInterval);
            }

            ensemble.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);

            return ensemble;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    public int crosslineMin()
    {
        return geometry.crosslineMin();
    }

    public int inlineMin()
    {
        return geometry.inlineMin();
    }

    public int inlineMax()
    {
        return geometry.inlineMax();
    }

    public InterpolationGrid getGeometry()
    {
        return geometry;
    }

    protected boolean loaded = false;
    protected String path;
    protected InterpolationGrid bounds;
    protected InterpolationGrid geometry;
    protected String folder;

    protected ParameterTree params = new ParameterTree();
    protected int traceCount;
    protected int outputSamples;
    protected int sampleStride;
    protected float sampleInterval;
    protected float firstSampleCoord;
    private final static java.lang.String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0002';
        int pos = -1;
        outer:
        while (true)
        {
            int key = 124;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true)
            {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                for (int index = 0; index < charCount; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 67;
                            break;
                        case 1:
                            mask = 13;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 27;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 120;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (currentMode == 0)
                {
                    decoded[count++] = value;
                    if ((pos += chunkLength) >= dataLength)
                    {
                        strings = decoded;
                        break outer;
                    }
                    chunkLength = data.charAt(pos);
                }
                else
                {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength)
                    {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0004';
                    pos = -1;
                }
                key = 45;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }
}
