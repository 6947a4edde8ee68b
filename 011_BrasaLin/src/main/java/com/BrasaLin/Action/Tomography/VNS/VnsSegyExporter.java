/*
 * Writes VNS tomography results to a SEG-Y file as traces of slowness, velocity or both, sampled
 * at times that step down from startTime. execute picks one of three layouts: the tomography
 * data's own lines and traces, every node of the context grid (doGrid), or a grid of points
 * spanned by three corner points (doRange). Each path sets up a Segy_Exporter with header entries
 * at fixed byte positions, builds one Ensemble per inline with its own header dictionary, fills
 * each trace by linear interpolation of a profile at the sample times, and appends the ensemble.
 * The tomography data object holds state: selectTrace or computeAt must run before its endpoint
 * and profile fields are read. Any failure is logged to ExceptionMonitor and reported as a false
 * return.
 */
package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.VNS.VnsTomographyData;

/**
 * Export settings are public fields that callers set before execute runs; progressPercent, title
 * and bufferSize come from ActionBase.
 */
public class VnsSegyExporter extends ActionBase {

    /**
     * Three corner points used only by doRange: index 0 is the origin, index 1 ends the crossline
     * direction and index 2 ends the inline direction.
     */
    public double[] endpointX = new double[3];
    public double[] endpointY = new double[3];
    /**
     * Only index 0 and index 2 are read, as the inclusive inline bounds of doRange.
     */
    public int[] lineIndices = new int[3];
    /**
     * Only index 0 and index 1 are read, as the crossline range of doRange, with the start
     * inclusive and the end exclusive.
     */
    public int[] crosslineIndices = new int[3];
    /**
     * Samples step down from startTime by sampleInterval toward endTime, so the sample count is
     * positive only when startTime is at least about endTime.
     */
    public double startTime = 0.0D;
    public double endTime = 0.0D;
    /**
     * Spacing between samples; it is also written, truncated to int, into every trace header.
     */
    public double sampleInterval = 25.0D;
    public String fileName = "";
    /**
     * Either flag, or both, chooses what trace data is written; with neither set, no samples are
     * inserted into the traces.
     */
    public boolean outputVelocity = false;
    public boolean outputSlowness = false;
    /**
     * gridByInline wins over gridByRange when both are set; with neither set, execute walks the
     * tomography data's own lines and traces.
     */
    public boolean gridByInline = false;
    public boolean gridByRange = false;
    /**
     * Filled once by the static initializer; its entries supply the title and the key pairs of
     * every header entry.
     */
    private static final String[] textTable; //string table

    static {
        // Parts are length-prefixed: key holds the length of the first part, and after each part
        // the next character gives the length of the following one.
        String appTexts = "";
        char key = 9; //length of the next part
        String[] parts = new String[19];
        int partsIndex = 0;
        int length = appTexts.length();
        int i = -1;
        // Each character is XORed with mask combined with a value that repeats every seven
        // positions, chosen by j % 7.
        int mask = 77;
        boolean lastTable = false;
        while (true) {
            i++; //skip the length prefix
            char[] s2 = appTexts.substring(i, i + key).toCharArray();
            for (int j = 0, end = s2.length; j < end; j++) {
                s2[j] ^= (mask ^ (j%7==0? 28 : j%7==1? 7 : j%7==2? 9 : j%7==3? 34 : j%7==4? 113 : j%7==5? 112 : 71));
            }
            // partsIndex is not reset between passes, so both passes fill slots of the same
            // 19-element array in turn.
            parts[partsIndex++] = new String(s2).intern();
            i += key;
            if (i < length) {
                key = appTexts.charAt(i);
                continue;
            }
            // textTable is assigned only after the second pass ends, so readers never see a
            // half-filled table.
            if (lastTable) {
                textTable = parts;
                break;
            }
            // the second table is decoded with another mask
            appTexts = "";
            i = -1;
            key = 9;
            length = "".length();
            mask = 79;
            lastTable = true;
        }
    }

    /**
     * Sets the inherited action properties; the title comes from the decoded table, which the
     * static initializer has already filled.
     */
    public VnsSegyExporter() {
        super();
        enabled = true;
        title = textTable[12];
        cancellable = false;
        bufferSize = (4 << 7); //512
    }

    @Override
    protected void initialize() {}

    @Override
    public boolean execute(IProgressMonitor monitor) {
        try {
            // The two grid modes return directly, so the per-trace export below runs only when
            // both flags are false.
            if (gridByInline) {
                return doGrid(monitor);
            }
            if (gridByRange) {
                return doRange(monitor);
            }

            int x,y,i,j;
            double time;

            RefractionContext context = RefractionContext.current();
            VnsTomographyData data = context.getTomographyData();

            // Counts samples inclusive of both ends and rounds: startTime 1000, endTime 0 and
            // interval 25 give (int)(1.5 + 40) = 41 samples at times 1000, 975, …, 0. If endTime
            // is far above startTime, ns goes negative and the buffer allocation throws, which the
            // outer catch logs and turns into false.
            int ns = (int) (1.5D + (startTime - endTime) / sampleInterval);

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(context.units_feet());
            exporter.c = fileName; //filename
            exporter.e = (float) sampleInterval;
            exporter.d = ns;
            exporter.f = 1.0F;

            // One buffer serves every trace and both output kinds; each sample loop overwrites it
            // in full before insertArray is called.
            float[] buffer = new float[ns];
            exporter.m = new Segy_Dictionary();

            // The ensemble dictionaries below register these same key pairs, so each trace header
            // value meets an export entry at the byte position given here.
            exporter.m.addEntry(textTable[1], textTable[13], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[17], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[2], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[18], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[0], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[5], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[8], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            // Called after all exporter settings and dictionary entries are in place, and before
            // any ensemble is appended.
            exporter.prepareFile();

            float[][][] velocityCube = data.getVelocityCube();
            float[][][] slownessCube = data.getSlownessCube();
            float[][] velocities = data.getVelocities();
            float[] offsets = data.getOffsets();
            int numOffsets = offsets.length;
            // Reused for every trace; the loop below rewrites all numOffsets entries before each
            // use.
            float[] offsetDistances = new float[numOffsets];

            for (x = 0; x < data.getLineCount(); x++) {
                // Progress reaches 100 * (lineCount - 1) / lineCount on the last line; with a line
                // count of zero the loop body never runs.
                progressPercent = 100.0 * x / data.getLineCount();

                // A fresh ensemble per line gets a fresh dictionary, so the header fields are
                // registered again for each line.
                Ensemble ensemble = new Ensemble();

                int inlineField = ensemble.dictionary().addEntry(textTable[1], textTable[13], DataType.Int);
                int crosslineField = ensemble.dictionary().addEntry(textTable[1], textTable[17], DataType.Int);
                int xField = ensemble.dictionary().addEntry(textTable[1], textTable[2], DataType.Int);
                int yField = ensemble.dictionary().addEntry(textTable[1], textTable[18], DataType.Int);
                int velocityField = ensemble.dictionary().addEntry(textTable[1], textTable[0], DataType.Float);
                int offsetField = ensemble.dictionary().addEntry(textTable[1], textTable[5], DataType.Short);
                int sampleCountField = ensemble.dictionary().addEntry(textTable[1], textTable[8], DataType.Short);

                for (y = 0; y < data.getTraceCount(); y++) {
                    EnsembleTrace trace = ensemble.addTrace();

                    // selectTrace sets data.endpointX and data.endpointY, which the grid lookup
                    // and the header writes below read, so it must run first.
                    data.selectTrace(x, y);
                    float velocity = velocities[x][y];
                    // Builds the interpolation axis by subtracting each offset from the trace
                    // velocity: velocity 2000 with offsets {100, 500} gives {1900, 1500}, which is
                    // descending as interpolate expects only when the offsets ascend.
                    for (i = 0; i < numOffsets; i++) {
                        offsetDistances[i] = velocity - offsets[i];
                    }

                    GridData grid = context.getGrid();

                    // Grid indices for the selected trace's endpoint, looked up through the
                    // context grid.
                    int inline = grid.inlineAt(data.endpointX, data.endpointY);
                    int crossline = grid.crosslineAt(data.endpointX, data.endpointY);

                    trace.header().putInt(inlineField, inline);
                    trace.header().putInt(crosslineField, crossline);
                    trace.header().putDouble(xField, data.endpointX);
                    trace.header().putDouble(yField, data.endpointY);
                    trace.header().putDouble(velocityField, velocity);
                    // The sample interval goes in truncated to int, so 25.0 is stored as 25.
                    trace.header().putInt(offsetField, (int) sampleInterval);
                    trace.header().putInt(sampleCountField, ns);

                    if (outputSlowness) {

                        float[] slowness = slownessCube[x][y];
                        for (j = 0; j < ns; j++) {
                            // Sample j sits at startTime - j * sampleInterval, so the times
                            // descend in the same direction as the interpolation axis.
                            time = (float) (startTime - j * sampleInterval);
                            try {
                                buffer[j] = interpolate(offsetDistances, slowness, (float) time);
                            } catch (Exception ex) {
                                // The rethrown exception leaves the line loop and reaches the
                                // outer catch, which logs it and returns false.
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, ns);
                    }

                    // When both flags are set, this block runs after the slowness block on the
                    // same trace and reuses the same buffer.
                    if (outputVelocity) {
                        float[] cubeVelocities = velocityCube[x][y];
                        for (int k = 0; k < ns; k++) {
                            time = (float) (startTime - k * sampleInterval);
                            try {
                                // Writes 1000 divided by the interpolated cube value; float
                                // division by zero gives infinity rather than throwing.
                                buffer[k] = 1000.0F / interpolate(offsetDistances, cubeVelocities, (float) time);
                            } catch (Exception ex) {
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, ns);
                    }
                }

                // Each ensemble is appended as soon as all of its traces are built, so lines reach
                // the file in loop order.
                exporter.appendEnsemble(ensemble, false);
            }
        }
        catch (Exception ex) {
            // Exceptions from any step, including rethrown interpolation errors, end the export
            // here with a logged error and a false result.
            ExceptionMonitor.add(ex);
            return false;
        }

        return true;
    }

    /**
     * Exports one trace per node of the context grid, evaluating the tomography model at each
     * node's world coordinates.
     */
    public boolean doGrid(IProgressMonitor monitor) {
        try {
            float[] velocities;
            double x;
            double y;
            float[] input;
            double time;

            RefractionContext context = RefractionContext.current();

            GridData grid = context.getGrid();
            // The strides are fixed at 1 but are kept as variables because the loops and the
            // ensemble index formula both use them.
            int lineStride = 1;
            int crosslineStride = 1;
            int inlineBase = grid.inlineMin();
            int crosslineBase = grid.crosslineMin();
            int numCrosslines = grid.numCrossline();

            VnsTomographyData data = context.getTomographyData();

            // Same inclusive, rounded sample count as execute: startTime 500, endTime 0 and
            // interval 25 give 21 samples.
            int numSamples = (int) (1.5D + (startTime - endTime) / sampleInterval);
            int ensembleIndex = 0;

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(context.units_feet());
            exporter.c = fileName;
            exporter.e = (float) sampleInterval;
            exporter.d = numSamples;
            exporter.f = 1.0F;

            float[] buffer = new float[numSamples];
            exporter.m = new Segy_Dictionary();

            exporter.m.addEntry(textTable[1], textTable[13], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[17], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            // Compared with execute, this adds an entry at byte position 20 whose key the ensemble
            // headers use for the running trace index.
            exporter.m.addEntry(textTable[1], textTable[9], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[2], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[18], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[0], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[5], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[8], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            exporter.prepareFile();

            float[] offsets = data.getOffsets();
            int numOffsets = offsets.length;
            float[] absoluteOffsets = new float[numOffsets];

            // Inlines run from inlineMin to inlineMax inclusive, one ensemble each.
            for (int inline = grid.inlineMin(); inline <= grid.inlineMax(); inline += lineStride) {
            	// Progress is measured from inlineMin against numInline, so it starts at 0 for the
            	// first inline.
            	progressPercent = 100.0 * (inline - grid.inlineMin()) / grid.numInline();

                Ensemble ensemble = new Ensemble();
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();

                int inlineField = dictionary.addEntry(textTable[1], textTable[13], DataType.Int);
                int crosslineField = ensemble.dictionary().addEntry(textTable[1], textTable[17], DataType.Int);
                int ensembleField = ensemble.dictionary().addEntry(textTable[1], textTable[9], DataType.Int);
                int xField = ensemble.dictionary().addEntry(textTable[1], textTable[2], DataType.Int);
                int yField = ensemble.dictionary().addEntry(textTable[1], textTable[18], DataType.Int);
                int velocityField = ensemble.dictionary().addEntry(textTable[1], textTable[0], DataType.Float);
                int offsetField = ensemble.dictionary().addEntry(textTable[1], textTable[5], DataType.Short);
                int sampleCountField = ensemble.dictionary().addEntry(textTable[1], textTable[8], DataType.Short);

                // Crosslines run from crosslineMin up to, but not including, crosslineMax.
                for (int crossline = grid.crosslineMin(); crossline < grid.crosslineMax(); crossline += crosslineStride) {
                    EnsembleTrace trace = ensemble.addTrace();
                    // Gives a 1-based index in row-major order: with inlineMin 10, crosslineMin 5
                    // and 20 crosslines, inline 12 and crossline 7 give 2 * 20 + 2 + 1 = 43.
                    ensembleIndex = (inline - inlineBase) / lineStride * numCrosslines + (crossline - crosslineBase) / crosslineStride + 1;

                    // Converts the node's grid indices to world coordinates for the model
                    // evaluation.
                    x = grid.getWorldX(inline, crossline);
                    y = grid.getWorldY(inline, crossline);

                    // computeAt fills endpointX, endpointY and the profile arrays read below, so
                    // every field read after it belongs to this node.
                    data.computeAt(x, y, true, true, true, true);
                    // The profile offsets serve as the descending interpolation axis, and their
                    // first element is also written into the header.
                    velocities = data.profileOffsets;

                    trace.header().putDouble(xField, data.endpointX);
                    trace.header().putDouble(yField, data.endpointY);
                    trace.header().putInt(inlineField, inline);
                    trace.header().putInt(crosslineField, crossline);
                    trace.header().putInt(ensembleField, ensembleIndex);
                    trace.header().putDouble(velocityField, velocities[0]);
                    trace.header().putInt(offsetField, (int) sampleInterval);
                    trace.header().putInt(sampleCountField, numSamples);

                    if (outputSlowness) {
                        input = data.profileSlowness;

                        for (int i = 0; i < numSamples; i++) {
                            time = (float) (startTime - i * sampleInterval);
                            try {
                                // Interpolates the slowness profile at each sample time against
                                // the profile offsets, clamping to the end values outside the
                                // axis.
                                buffer[i] = interpolate(velocities, input, (float) time);
                            } catch (Exception ex) {
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, numSamples);
                    }

                    if (outputVelocity) {
                        input = data.profileVelocity;
                        for (int j = 0; j < numSamples; j++) {
                            time = (float) (startTime - j * sampleInterval);
                            try {
                                // Writes 1000 divided by the interpolated velocity profile value
                                // at each sample time.
                                buffer[j] = 1000.0F / interpolate(velocities, input, (float) time);
                            } catch (Exception ex) {
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, numSamples);
                    }
                }

                // Each ensemble is appended once all crosslines of its inline are built.
                exporter.appendEnsemble(ensemble, false);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }

        return true;
    }

    /**
     * Exports a regular grid of points spanned by the three corner points, stepping evenly between
     * corners by index count.
     */
    public boolean doRange(IProgressMonitor monitor) {
        try {
            double x;
            double y;
            float[] input;
            double time;
            float[] velocities;

            RefractionContext context = RefractionContext.current();

            // The crossline span is counted from index 0 to index 1; a span of 1 or less returns
            // false before any exporter is created, so no file is written.
            int numCrosslines = crosslineIndices[1] - crosslineIndices[0];
            if (numCrosslines <= 1) {
                return false;
            }

            // Step per crossline: endpointX 0 to 100 over crosslines 10 to 20 gives a step of 10,
            // so crossline 13 sits 30 units past the origin.
            double deltaXCrossline = (endpointX[1] - endpointX[0]) / numCrosslines;
            double deltaYCrossline = (endpointY[1] - endpointY[0]) / numCrosslines;
            // The inline span uses index 2, so the inline direction runs from corner 0 toward
            // corner 2.
            int numInlines = lineIndices[2] - lineIndices[0];
            if (numInlines <= 1) {
                return false;
            }

            double deltaXInline = (endpointX[2] - endpointX[0]) / numInlines;
            double deltaYInline = (endpointY[2] - endpointY[0]) / numInlines;
            VnsTomographyData data = context.getTomographyData();

            // Same inclusive, rounded sample count as execute and doGrid.
            int numSamples = (int) (1.5D + (startTime - endTime) / sampleInterval);

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(context.units_feet());
            exporter.c = fileName;
            exporter.e = (float) sampleInterval;
            exporter.d = numSamples;
            exporter.f = 1.0F;

            float[] buffer = new float[numSamples];
            exporter.m = new Segy_Dictionary();

            // Byte positions match doGrid's, while the keys here come from other slots of the
            // table.
            exporter.m.addEntry(textTable[7], textTable[15], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[3], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[4], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[14], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[11], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[10], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[16], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(textTable[1], textTable[6], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            exporter.prepareFile();

            float[] offsets = data.getOffsets();
            int numOffsets = offsets.length;
            float[] absoluteOffsets = new float[numOffsets];

            // Inlines run inclusive of both bounds, so numInlines + 1 ensembles are written.
            for (int inline = lineIndices[0]; inline <= lineIndices[2]; inline++) {
                // Start of this inline's row: the origin moved along the inline direction by the
                // inline's distance from the first inline.
                double inlineX = endpointX[0] + (inline - lineIndices[0]) * deltaXInline;
                double inlineY = endpointY[0] + (inline - lineIndices[0]) * deltaYInline;
                
                // Reaches exactly 100 on the last inline, because that inline lies numInlines
                // steps past the first.
                progressPercent = 100.0 * (inline - lineIndices[0]) / numInlines;

                Ensemble ensemble = new Ensemble();
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();

                int inlineField = dictionary.addEntry(textTable[1], textTable[13], DataType.Int);
                int crosslineField = ensemble.dictionary().addEntry(textTable[1], textTable[17], DataType.Int);
                int ensembleField = ensemble.dictionary().addEntry(textTable[1], textTable[9], DataType.Int);
                int xField = ensemble.dictionary().addEntry(textTable[1], textTable[2], DataType.Int);
                int yField = ensemble.dictionary().addEntry(textTable[1], textTable[18], DataType.Int);
                int velocityField = ensemble.dictionary().addEntry(textTable[1], textTable[0], DataType.Float);
                int offsetField = ensemble.dictionary().addEntry(textTable[1], textTable[5], DataType.Short);
                int sampleCountField = ensemble.dictionary().addEntry(textTable[1], textTable[8], DataType.Short);

                // Crosslines stop before crosslineIndices[1], so each ensemble holds numCrosslines
                // traces.
                for (int crossline = crosslineIndices[0]; crossline < crosslineIndices[1]; crossline++) {
                    EnsembleTrace trace = ensemble.addTrace();
                    // Rows are counted numCrosslines + 1 wide and the index is 1-based: inline
                    // offset 2 and crossline offset 3 with numCrosslines 10 give 2 * 11 + 3 + 1 =
                    // 26.
                    int ensembleIndex = (inline - lineIndices[0]) * (numCrosslines + 1) + (crossline - crosslineIndices[0]) + 1;

                    // Moves from the row start along the crossline direction, so each point is
                    // origin + inline steps + crossline steps.
                    x = inlineX + (crossline - crosslineIndices[0]) * deltaXCrossline;
                    y = inlineY + (crossline - crosslineIndices[0]) * deltaYCrossline;

                    // As in doGrid, computeAt must run before the endpoint and profile fields are
                    // read for this point.
                    data.computeAt(x, y, true, true, true, true);
                    velocities = data.profileOffsets;

                    trace.header().putDouble(xField, data.endpointX);
                    trace.header().putDouble(yField, data.endpointY);
                    trace.header().putInt(inlineField, inline);
                    trace.header().putInt(crosslineField, crossline);
                    trace.header().putInt(ensembleField, ensembleIndex);
                    trace.header().putDouble(velocityField, velocities[0]);
                    trace.header().putInt(offsetField, (int) sampleInterval);
                    trace.header().putInt(sampleCountField, numSamples);

                    if (outputSlowness) {
                        input = data.profileSlowness;
                        for (int i = 0; i < numSamples; i++) {
                            // Time is kept in double here and narrowed to float only at the call.
                            time = startTime - i * sampleInterval;
                            try {
                                buffer[i] = interpolate(velocities, input, (float) time);
                            } catch (Exception ex) {
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, numSamples);
                    }

                    if (outputVelocity) {
                        input = data.profileVelocity;
                        for (int j = 0; j < numSamples; j++) {
                            time = startTime - j * sampleInterval;
                            try {
                                // Writes 1000 divided by the interpolated velocity; a zero result
                                // from interpolate gives infinity, not an exception.
                                buffer[j] = 1000.0F / interpolate(velocities, input, (float) time);
                            } catch (Exception ex) {
                                throw wrapException(ex);
                            }
                        }

                        FloatArrayWrapper traceData = trace.data();
                        traceData.setSampleInterval((float) sampleInterval);
                        traceData.insertArray(buffer, numSamples);
                    }
                }

                // Appended in ascending inline order, one ensemble per inline.
                exporter.appendEnsemble(ensemble, false);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }

        return true;
    }

    // Linear interpolation over a descending axis; values outside the axis are clamped to the ends.
    protected float interpolate(float[] offsets, float[] velocities, float time) {
        // The axis is expected to run from its largest value at index 0 to its smallest at the
        // last index.
        try {
            int numOffsets = offsets.length;
            if (time >= offsets[0]) {
                return velocities[0];
            }
            if (time <= offsets[(numOffsets - 1)]) {
                return velocities[(numOffsets - 1)];
            }

            for (int i = 0; i < numOffsets - 1; i++) {
                // Skips every segment that does not bracket time, so the first segment with
                // offsets[i] >= time >= offsets[i + 1] is used.
                if (!(time <= offsets[i]) || !(time >= offsets[(i + 1)])) {
                    continue;
                }
                // Example: axis {300, 200, 100} with values {1, 2, 3} and time 250 uses segment 0;
                // the denominator is 100, weight1 is 50 and weight2 is 0.5, giving 0.5 * 1 + 0.5 *
                // 2 = 1.5.
                float denominator = offsets[i] - offsets[(i + 1)];
                float weight1 = offsets[i] - time;
                float weight2 = weight1 / denominator;
                float weight3 = 1.0F - weight2;
                return weight3 * velocities[i] + weight2 * velocities[(i + 1)];
            }

            // Reached only when no segment brackets time, as with a NaN time or an axis that is
            // not descending.
            return velocities[(numOffsets - 1)];
        } catch (Exception ex) {
            // An empty axis throws on offsets[0]; the exception is logged and the method falls
            // back to velocities[0].
            ExceptionMonitor.add(ex);
        }
        return velocities[0];
    }


    /**
     * Same clamped linear scheme as interpolate, on double arrays; the bracketed result is
     * narrowed to float before it is widened back to double, so it keeps only float precision.
     */
    protected double interpolateDouble(double[] offsets, double[] velocities, float time) {
        try {
            int numOffsets = offsets.length;
            if (time >= offsets[0]) {
                return velocities[0];
            }
            if (time <= offsets[(numOffsets - 1)]) {
                return velocities[(numOffsets - 1)];
            }

            // Segment search and weights match interpolate, computed in double.
            for (int i = 0; i < numOffsets - 1; i++) {
                if (!(time <= offsets[i]) || !(time >= offsets[(i + 1)])) {
                    continue;
                }
                double denominator = offsets[i] - offsets[(i + 1)];
                double weight1 = offsets[i] - time;
                double weight2 = weight1 / denominator;
                double weight3 = 1.0D - weight2;

                return (float) (weight3 * velocities[i] + weight2 * velocities[(i + 1)]);
            }

            return velocities[(numOffsets - 1)];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return velocities[0];
    }

    /**
     * Takes a float axis with double values; the weights are computed in float and promoted when
     * they multiply the double values.
     */
    protected double interpolateFloatToDouble(float[] offsets, double[] velocities, float time) {
        try {
            int numOffsets = offsets.length;
            if (time >= offsets[0]) {
                return velocities[0];
            }
            if (time <= offsets[(numOffsets - 1)]) {
                return velocities[(numOffsets - 1)];
            }

            for (int i = 0; i < numOffsets - 1; i++) {
                if (!(time <= offsets[i]) || !(time >= offsets[(i + 1)])) {
                    continue;
                }
                float denominator = offsets[i] - offsets[(i + 1)];
                float weight1 = offsets[i] - time;
                float weight2 = weight1 / denominator;
                float weight3 = 1.0F - weight2;

                // As in interpolateDouble, the blended value is narrowed to float before it is
                // returned.
                return (float) (weight3 * velocities[i] + weight2 * velocities[(i + 1)]);
            }

            return velocities[(numOffsets - 1)];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return velocities[0];
    }

    /**
     * Returns its argument unchanged; callers throw the result so that the outer catch of the
     * calling export method logs it.
     */
    private static Exception wrapException(Exception ex) {
        return ex;
    }
}
