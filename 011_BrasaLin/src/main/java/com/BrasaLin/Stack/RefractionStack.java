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
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * RefractionStack provides disk-backed access to per-inline refraction horizon
 * data: reading horizon values into a grid, reading an inline as an Ensemble,
 * and writing header values or missing-value markers back to the inline files.
 */
public class RefractionStack
{
    protected boolean loaded = false;
    protected String basePath;
    protected GridData timeGrid, geometry;
    protected String dataDir;
    protected ParameterTree params = new ParameterTree();
    protected int traceCount, horizonCount, floatsPerTrace;
    protected float sampleInterval, firstSample;

    private static final String[] strings;
    static
    {
        // Decodes the class's string table
        String[] decoded = new String[24];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer:
        while (true)
        {
            int key = 115;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charIndex = 0;
                while (true)
                {
                    if (chars.length <= charIndex)
                    {
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[index++] = value;
                                if ((pos += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[index++] = value;
                                if ((pos += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                pos = -1;
                                break;
                        }
                        key = 27;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    char c = chars[charIndex];
                    int mask;
                    switch (charIndex % 7)
                    {
                        case 0:
                            mask = 67;
                            break;
                        case 1:
                            mask = 108;
                            break;
                        case 2:
                            mask = 58;
                            break;
                        case 3:
                            mask = 93;
                            break;
                        case 4:
                            mask = 19;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 103;
                            break;
                    }
                    chars[charIndex] = (char) (c ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }

    /**
     * @return true if load() has successfully initialized internal data specs.
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Initializes file system paths and loads geometry + metadata associated with
     * this refraction dataset.
     *
     * @param baseDirectory base path from which the grid, parameter and trace file paths are built
     */
    public void load(String baseDirectory)
    {
        try
        {
            loaded = false;

            basePath = baseDirectory;
            dataDir = basePath + strings[14];

            // Load time and geometry grids
            String timePath = basePath + strings[19];
            timeGrid = new GridData(timePath);

            String geoPath = basePath + strings[15];
            geometry = new GridData(geoPath);

            // Load project metadata
            String prmPath = basePath + strings[1];
            params.read(prmPath);

            firstSample = (float) params.double_get(strings[2]);
            sampleInterval = (float) params.double_get(strings[0]);
            traceCount = params.int_get(strings[16]);
            horizonCount = params.int_get(strings[17]);
            floatsPerTrace = params.int_get(strings[20]);

            loaded = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Reads the values of ONE horizon from the trace file of an inline and
     * inserts them into the provided GridData.
     *
     * fillSamples() handles:
     * <ul>
     * <li>Reading the binary trace file for a specific inline</li>
     * <li>Extracting the requested horizon value of each trace</li>
     * <li>Deriving world X/Y coordinates from the stored geometry grid</li>
     * <li>Inserting values greater than 1 into 'grid'</li>
     * </ul>
     *
     * @param horizonIndex horizon index [0–3]
     * @param grid Grid receiving the samples
     * @param inline Inline number whose trace file will be read
     * @return Number of traces inserted. Returns 0 if not loaded or file missing.
     */
    public int fillSamples(int horizonIndex, GridData grid, int inline)
    {
        try
        {
            if (!loaded)
                return 0;

            String path = dataDir + "" + Integer.toString(inline) + strings[3];

            if (!Tools_FileSystem.exists_file(path))
                return 0;

            // Allocate buffer for all traces in this inline
            int size = traceCount * 4 * floatsPerTrace;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, size);

            // Load binary floats
            RandomAccessFile file = new RandomAccessFile(path, strings[4]);
            file.read(buffer.array(), 0, size);
            file.close();

            // Insert to GridData one sample per trace
            int count = 0;
            for (int i = 0; i < traceCount; i++)
            {
                // Compute byte offset of this horizon's value inside the float array
                int offset = 4 * i * floatsPerTrace;

                offset += 4 * (2 + horizonIndex); // skip the first two values of the trace

                // Convert (inline, crossline) to world space using geometry grid
                double x = geometry.getWorldX(inline, i + getCrosslineMin());
                double y = geometry.getWorldY(inline, i + getCrosslineMin());

                // Extract sample
                float sample = buffer.getFloat(offset);

                // Only include samples greater than 1
                if (sample > 1.0F)
                {
                    grid.addSample(x, y, sample, 1.0F); // insert one sample into grid
                    count++;
                }
            }

            return count;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    //----------------------------------------------------------------------
    //  Build horizon grid
    //----------------------------------------------------------------------

    /**
     * Builds a grid for the requested horizon using fillSamples() across
     * all inlines.
     *
     * The grid is taken from the shared RefractionContext and cleared first.
     *
     * @param horizonIndex [0–3]
     * @return The filled grid or null if nothing valid was found
     */
    public GridData buildHorizonGrid(int horizonIndex)
    {
        try
        {
            RefractionContext context = RefractionContext.getInstance();
            GridData grid = context.getWorkGrid();
            grid.clear();

            int cnt = 0;

            // Iterate over full inline range
            for (int inline = getInlineMin(); inline <= getInlineMax(); inline++)
            {
                cnt += fillSamples(horizonIndex, grid, inline);
            }

            // Nothing was added
            if (cnt < 1)
                return null;

            grid.interpolate(4);
            grid.finish();

            return grid;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    //----------------------------------------------------------------------
    //  Write trace headers from Ensemble
    //----------------------------------------------------------------------

    /**
     * Writes per-trace horizon header values of an Ensemble to the inline's file.
     *
     * Writing requires a loaded dataset (isLoaded() == true).
     * Writing is skipped if the file does not exist.
     *
     * @param ensemble Ensemble containing trace headers
     * @param inline Inline number to update on disk
     */
    public void saveTraceHeaders(Ensemble ensemble, int inline)
    {
        try
        {
            if (!loaded)
                return;

            String path = dataDir + "" + Integer.toString(inline) + strings[6];

            if (!Tools_FileSystem.exists_file(path))
                return;

            int size = traceCount * 4 * floatsPerTrace;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, size);

            RandomAccessFile file = new RandomAccessFile(path, strings[23]);
            file.read(buffer.array(), 0, size);
            file.close();

            int count=4; // number of horizon columns
            int[] columns = new int[2+count];

            columns[0] = ensemble.dictionary().addEntry(strings[8], strings[12], DataType.Double);
            columns[1] = ensemble.dictionary().addEntry(strings[13], strings[18], DataType.Double);
            for(int i=0; i<count; i++)
            {
                String col = Pecos.getColNameHorizon(i + 1);
                columns[i + 2] = ensemble.dictionary().addEntry(strings[13], col, DataType.Double);
            }

            for (int i = 0; i < traceCount; i++)
            {
                // Map trace to correct header position
                EnsembleTrace trace = ensemble.trace(i);
                Column_Abstract header = trace.header();
                int start = i*4*floatsPerTrace;
                float v;

                for (int j = 2; j <2+count; j++)
                {
                    v = header.getFloat(columns[j]);
                    buffer.putFloat(start + j*4, v);
                }
            }

            // Write updated buffer back out
            file = new RandomAccessFile(path, strings[4]);
            file.write(buffer.array(), 0, size);
            file.close();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public float meanAbs(float[] vals)
    {
        try
        {
            float sum=0;
            for(int i=0; i<vals.length; i++)
                sum+=Math.abs(vals[i]);
            return sum/vals.length;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    //----------------------------------------------------------------------
    //  Mark missing horizon value (set to -9999)
    //----------------------------------------------------------------------

    /**
     * Marks every trace in the range of inlines as missing in the specified horizon.
     * @param horizonIndex
     */
    public void markMissingRange(int horizonIndex)
    {
        try
        {
            for (int i = getInlineMin(); i <= getInlineMax(); i++)
            {
                markMissing(horizonIndex, i);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Marks all traces for an inline as missing for the specified horizon.
     * A missing value is written as -9999.
     *
     * This action overwrites the inline's trace file on disk.
     *
     * @param horizonIndex horizon index [0–3]
     * @param inline inline whose values will be cleared
     */
    public void markMissing(int horizonIndex, int inline)
    {
        try
        {
            if (!loaded)
                return;

            // Resolve trace file
            String path = dataDir + "" + Integer.toString(inline) + strings[3];

            if (!Tools_FileSystem.exists_file(path))
                return; // nothing to modify

            int size = traceCount * 4 * floatsPerTrace;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, size);

            // Load existing binary data
            RandomAccessFile file = new RandomAccessFile(path, strings[4]);
            file.read(buffer.array(), 0, size);
            file.close();

            // Overwrite horizon values
            for (int i = 0; i < traceCount; i++)
            {
                // Offset of the horizon value for this trace
                int offset = 4 * i * floatsPerTrace;
                offset += 4 * (2 + horizonIndex); // skip the first two values of the trace

                buffer.putFloat(offset, -9999.0F); // missing-value sentinel
            }

            // Write modified buffer back to disk
            file = new RandomAccessFile(path, strings[4]);
            file.write(buffer.array(), 0, size);
            file.close();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //----------------------------------------------------------------------
    //  Read full Ensemble
    //----------------------------------------------------------------------

    /**
     * readEnsemble() builds an Ensemble in memory for this specific Inline value
     * including trace headers and horizon values.
     *
     * @param inline Inline number to read
     * @return Ensemble containing all traces with horizon information. Returns
     *         empty Ensemble if not loaded or files missing, null on error.
     */
    public Ensemble readEnsemble(int inline)
    {
        try
        {
            Ensemble ensemble = new Ensemble();

            if (!loaded)
                return ensemble;

            String headerPath = dataDir + "" + Integer.toString(inline) + strings[22];
            String tracePath = dataDir + "" + Integer.toString(inline) + strings[3];

            // verify all files exist
            if (!Tools_FileSystem.exists_file(headerPath))
                return ensemble;
            if (!Tools_FileSystem.exists_file(tracePath))
                return ensemble;

            int size = traceCount * 4 * horizonCount;
            int sizeTrace = traceCount * 4 * floatsPerTrace;
            ByteBuffer buffHead = ByteBuffer_Shared.buffer(0, size);
            ByteBuffer buffTrace = ByteBuffer_Shared.buffer(1, sizeTrace);

            RandomAccessFile file = new RandomAccessFile(headerPath, strings[4]);
            file.read(buffHead.array(), 0, size);
            file.close();

            file = new RandomAccessFile(tracePath, strings[4]);
            file.read(buffTrace.array(), 0, sizeTrace);
            file.close();

            float[] samples = new float[horizonCount];

            // create columns for ensemble headers
            int colInline = ensemble.dictionary().addEntry(strings[13], strings[5], DataType.Int);
            int colCrossline = ensemble.dictionary().addEntry(strings[13], strings[7], DataType.Int);
            int colX = ensemble.dictionary().addEntry(strings[13], strings[10], DataType.Double);
            int colY = ensemble.dictionary().addEntry(strings[13], strings[11], DataType.Double);

            int count=4; // number of horizon columns
            int[] columns = new int[2+count];

            columns[0] = ensemble.dictionary().addEntry(strings[13], strings[9], DataType.Double);
            columns[1] = ensemble.dictionary().addEntry(strings[13], strings[21], DataType.Double);
            for (int i = 0; i < count; i++)
            {
                String col = Pecos.getColNameHorizon(i + 1);
                columns[i + 2] = ensemble.dictionary().addEntry(strings[13], col, DataType.Double);
            }
            int start, startTrace;

            float minV = Float.MAX_VALUE, maxV = Float.MIN_VALUE;
            for (int i = 0; i < traceCount; i++)
            {
                EnsembleTrace trace = ensemble.addTrace();

                Column_Abstract header = trace.header();

                // inline, crossline and world coordinates
                header.putInt(colInline, inline);
                header.putInt(colCrossline, i + getCrosslineMin());
                double x = geometry.getWorldX(inline, i + getCrosslineMin());
                double y = geometry.getWorldY(inline, i + getCrosslineMin());
                header.putDouble(colX, x);
                header.putDouble(colY, y);

                start = i * 4 * horizonCount;
                for (int j = 0; j < horizonCount; j++)
                {
                    samples[j] = buffHead.getFloat(start + 4 * j);
                }

                // next, fill header values from the trace file
                startTrace = i * 4 * floatsPerTrace;
                for (int j = 0; j < columns.length; j++)
                {
                    float val = buffTrace.getFloat(startTrace + 4 * j);
                    header.putDouble(columns[j], val);
                }

                float pickColor = meanAbs(samples);
                minV = Math.min(minV, pickColor);
                maxV = Math.max(maxV, pickColor);

                trace.data().insertArray(samples, horizonCount);
                trace.data().setFirstSampleCoord(firstSample);
                trace.data().setSampleInterval(sampleInterval);
            }

            ensemble.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
            ensemble.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);

            return ensemble;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    //----------------------------------------------------------------------
    //  Geometry helpers
    //----------------------------------------------------------------------
    public int getCrosslineMin()
    {
        return geometry.crosslineMin();
    }

    public int getInlineMin()
    {
        return geometry.inlineMin();
    }

    public int getInlineMax()
    {
        return geometry.inlineMax();
    }

    public GridData getGeometry()
    {
        return geometry;
    }
}
