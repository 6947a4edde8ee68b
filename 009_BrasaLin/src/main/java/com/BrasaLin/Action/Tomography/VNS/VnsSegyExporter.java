/*
 * Writes the project's velocity volume to a SEGY file as ensembles of depth traces, each sampled
 * from startDepth downward in steps of sampleInterval. exportTraces is the entry point and hands
 * off to exportInlineTraces when useInlineScan is set, otherwise to exportRangeTraces when
 * useRangeScan is set; when neither is set it walks the volume's own ensemble and trace grid. All
 * three paths share one pattern: build a Segy_Dictionary, call prepareFile, then for each ensemble
 * register its header entries, fill each trace's headers and samples, and append it. The
 * depth-to-value lookup for every sample goes through interpolate, and STRINGS supplies every
 * header name used.
 */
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
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.VNS.VelocityVolume;

/**
 * Exports the VNS velocity grid ({@code project.velocityVolume()}) to a SEGY
 * file. The velocity / slowness series are written as seismic-shaped
 * traces.
 *
 * <p>Three modes are supported:</p>
 * <ul>
 *   <li>{@link #exportTraces}: export every ensemble in the current grid.</li>
 *   <li>{@link #exportInlineTraces}: export every inline of the project's
 *       bin grid.</li>
 *   <li>{@link #exportRangeTraces}: export the box region described by
 *       {@link #xCoords}, {@link #yCoords}, {@link #inlineRange} and
 *       {@link #crosslineRange}.</li>
 * </ul>
 *
 * Inherits from {@link com.BrasaLin.Action.ActionBase}.
 */
public class VnsSegyExporter extends ActionBase {

    /**
     * Creates a new exporter with the default depth sampling.
     */
    public VnsSegyExporter() {
        // Runs before the assignments below, so anything the base constructor sets in the
        // inherited fields is then overwritten here.
        super();
        xCoords = new double[3];
        yCoords = new double[3];
        inlineRange = new int[3];
        crosslineRange = new int[3];
        startDepth = 0.0;
        endDepth = 0.0;
        // With start and end depth both 0 and this interval, the sample count formula gives
        // int(1.5 + 0/25) = 1, so an unconfigured exporter writes one-sample traces.
        sampleInterval = 25.0;
        fileTitle = "";
        // Both output flags start false, so unless a caller sets one, traces get headers but no
        // sample data is inserted.
        outputSlowness = false;
        outputVelocity = false;
        useInlineScan = false;
        useRangeScan = false;
        pickX = true;

        // STRINGS is filled by the static initializer before any instance exists, so indexing it
        // here is already valid.
        rawTraces = STRINGS[13];
        resultFlag = false;
        sectionEndField = 512;
    }

    /**
     * Empty override: the exporter keeps no per-run state that needs clearing, because every
     * export method builds its exporter and buffers locally.
     */
    @Override
    protected void reset() {}

    /**
     * Exports every ensemble of the velocity volume, or delegates to the
     * inline or range export when one of those modes is selected.
     *
     * @param _prProgression progress monitor.
     * @return {@code true} on success, {@code false} if an exception was reported.
     */
    @Override
    public boolean exportTraces(IProgressMonitor _prProgression) {
        try {
            // Inline mode is checked before range mode, so if both flags are set only the inline
            // export runs.
            if (useInlineScan) {
                return exportInlineTraces(_prProgression);
            }

            if (useRangeScan) {
                return exportRangeTraces(_prProgression);
            }

            RefractionProject project = RefractionProject.getInstance();
            VelocityVolume velocity = project.velocityVolume();

            // Adding 1.5 before truncation counts both end depths and rounds the interval count;
            // for start 100, end 0 and interval 25 this gives int(5.5) = 5 samples at depths 100,
            // 75, 50, 25 and 0. The count depends on startDepth being above endDepth.
            int nSamples = (int) (1.5 + ((double) (startDepth - endDepth) / sampleInterval));

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());

            // The title, the sample interval as a float, the sample count and a constant 1.0 are
            // stored on the exporter before prepareFile is called.
            exporter.c = fileTitle;
            exporter.e = (float) sampleInterval;
            exporter.d = nSamples;
            exporter.f = 1.0F;

            float[] outputTrace = new float[nSamples];
            int i, j;

            // Each entry pairs a header name from STRINGS with a data type and an integer
            // position, with the last two entries typed Short rather than Int.
            exporter.m = new Segy_Dictionary();
            exporter.m.addEntry(STRINGS[14], STRINGS[16], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[0], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[8], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[15], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[4], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[6], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[1], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            // Called after the dictionary and exporter fields are set and before any ensemble is
            // appended.
            exporter.prepareFile();

            // The grids are indexed [ensemble][trace] and give one depth series per trace,
            // matching the i and j loops below.
            float[][][] slows = velocity.slownessGrid();
            float[][][] vels = velocity.velocityGrid();
            float[][] elevations = velocity.surfaceValues();
            float[] elevationPoints = velocity.depthSamples();

            // nTraceSurface is allocated once and overwritten for each trace, since every trace
            // uses the same number of depth samples.
            int nElevationPoints = elevationPoints.length;
            float[] nTraceSurface = new float[nElevationPoints];

            // One SEGY ensemble per ensemble of the volume; the progress percentage runs from 0 up
            // to just under 100, e.g. 3 of 4 ensembles gives 75.
            for (i = 0; i < velocity.ensembleCount(); i = i + 1) {
                resultTraces = (100.0d * i) / velocity.ensembleCount();
                Ensemble ensemble = new Ensemble();

                // The dictionary belongs to the new Ensemble, so the entries are registered again
                // for every ensemble; the returned indexes are what the trace header puts below
                // use.
                int inlineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[18], DataType.Int);
                int crosslineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[17], DataType.Int);
                int xHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[3], DataType.Int);
                int yHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[10], DataType.Int);
                int elevationIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[5], DataType.Float);
                int timeSampleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[7], DataType.Short);
                int tracesInEnsembleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[11], DataType.Short);

                // Every ensemble gets velocity.traceCount() traces, so the grids are expected to
                // be rectangular.
                for (j = 0; j < velocity.traceCount(); j = j + 1) {
                    EnsembleTrace trace = ensemble.addTrace();

                    // selectTrace is called before traceX and traceY are read, which are then used
                    // for the bin lookup and the coordinate headers.
                    velocity.selectTrace(i, j);
                    float elevation = elevations[i][j];

                    // Converts depth samples into elevations below this trace's surface; with
                    // surface 300 and depth samples 0, 10, 20 the knots become 300, 290, 280,
                    // which is the descending order interpolate needs.
                    for (int k = 0; k < nElevationPoints; k = k + 1) {
                        nTraceSurface[k] = elevation - elevationPoints[k];
                    }

                    // The inline and crossline headers come from the bin grid at the trace's world
                    // position, not from the loop indexes i and j.
                    BinGrid grid = project.binGrid();
                    int inline = grid.inlineOf(velocity.traceX, velocity.traceY);
                    int crossline = grid.crosslineOf(velocity.traceX, velocity.traceY);

                    trace.header().putInt(inlineHeaderIndex, inline);
                    trace.header().putInt(crosslineHeaderIndex, crossline);
                    trace.header().putDouble(xHeaderIndex, velocity.traceX);
                    trace.header().putDouble(yHeaderIndex, velocity.traceY);
                    trace.header().putDouble(elevationIndex, elevation);
                    // The sample interval is truncated to an int for the header, so 12.5 is
                    // written as 12 while the data keeps the float value.
                    trace.header().putInt(timeSampleIndex, (int) sampleInterval);
                    trace.header().putInt(tracesInEnsembleIndex, nSamples);

                    // Each sample depth z is looked up against the surface-relative knots; depths
                    // above the first knot take the top value and depths below the last take the
                    // bottom value.
                    if (outputVelocity) {
                        float[] velTrace = vels[i][j];

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            outputTrace[k] = interpolate(nTraceSurface, velTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }

                    // Writes 1000 divided by the interpolated slowness, so a slowness of 0.5
                    // becomes 2000; a zero slowness gives an infinite float sample rather than an
                    // exception.
                    if (outputSlowness) {
                        float[] slowTrace = slows[i][j];

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            outputTrace[k] = 1000.0F / interpolate(nTraceSurface, slowTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }
                }

                // The ensemble is appended only after all its traces are filled.
                exporter.appendEnsemble(ensemble, false);
            }

            // Any exception in the loops is sent to ExceptionMonitor and turned into false, so a
            // partly written file can remain when false is returned.
            return true;
        } catch (Exception _excError) {
            ExceptionMonitor.add(_excError);
            return false;
        }
    }

    /**
     * Exports one ensemble per inline of the project's bin grid, sampling the
     * velocity volume at the world position of each bin.
     */
    public boolean exportInlineTraces(IProgressMonitor _prProgression) {
        try {
            RefractionProject project = RefractionProject.getInstance();
            BinGrid grid = project.binGrid();

            // Both spacings are fixed at 1, so every inline and crossline is visited and the
            // divisions by spacing in the trace number leave the offsets unchanged.
            int xSpacing = 1;
            int ySpacing = 1;

            int xMin = grid.inlineMin();
            int yMin = grid.crosslineMin();
            int yCount = grid.numCrossline();

            VelocityVolume velocity = project.velocityVolume();

            // Same sample count rule as exportTraces, e.g. start 50, end 0, interval 10 gives
            // int(6.5) = 6 samples.
            int nSamples = (int) (1.5 + ((double) (startDepth - endDepth) / sampleInterval));

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());

            exporter.c = fileTitle;
            exporter.e = (float) sampleInterval;
            exporter.d = nSamples;
            exporter.f = 1.0F;

            float[] outputTrace = new float[nSamples];
            int i;

            exporter.m = new Segy_Dictionary();
            // This dictionary has one more entry than the default mode, at position 20, holding
            // the trace number computed in the loop.
            exporter.m.addEntry(STRINGS[9], STRINGS[18], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[17], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[2], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[3], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[10], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[5], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[7], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[11], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            exporter.prepareFile();

            float[] elevationPoints = velocity.depthSamples();

            int nElevationPoints = elevationPoints.length;
            float[] expandedIn = new float[nElevationPoints];

            // Inlines run from inlineMin to inlineMax inclusive; progress is the offset from
            // inlineMin over numInline, e.g. inline 15 of a grid starting at 10 with 20 inlines
            // gives 25.
            for (i = grid.inlineMin(); i <= grid.inlineMax(); i = i + xSpacing) {
                resultTraces = (100.0d * (i - grid.inlineMin())) / grid.numInline();

                Ensemble ensemble = new Ensemble();

                int inlineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[18], DataType.Int);
                int crosslineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[17], DataType.Int);
                int traceHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[2], DataType.Int);
                int xHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[3], DataType.Int);
                int yHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[10], DataType.Int);
                int elevationIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[5], DataType.Float);
                int timeSampleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[7], DataType.Short);
                int tracesInEnsembleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[11], DataType.Short);

                // Crosslines stop before crosslineMax, so each ensemble holds crosslineMax minus
                // crosslineMin traces.
                for (int j = grid.crosslineMin(); j < grid.crosslineMax(); j = j + ySpacing) {
                    EnsembleTrace trace = ensemble.addTrace();

                    int inline = i;
                    int crossline = j;
                    // Row-major trace number starting at 1; with xMin 10, yMin 100 and yCount 50,
                    // inline 12 and crossline 103 give 2 * 50 + 3 + 1 = 104.
                    int traceNo = (((i - xMin) / xSpacing) * yCount) + ((j - yMin) / ySpacing) + 1;

                    // Each bin's world position comes from the bin grid and is what the velocity
                    // volume is sampled at.
                    double xSeg = grid.getWorldX(inline, crossline);
                    double ySeg = grid.getWorldY(inline, crossline);

                    // locate sets traceX, traceY, results, velocityTrace and slownessTrace, which
                    // the lines below read, so it must run before any of them.
                    velocity.locate(xSeg, ySeg, true, true, true, true);
                    // expandedIn now refers to the volume's results array and serves as the knot
                    // list; its first value is written as the trace's elevation header.
                    expandedIn = velocity.results;

                    trace.header().putDouble(xHeaderIndex, velocity.traceX);
                    trace.header().putDouble(yHeaderIndex, velocity.traceY);
                    trace.header().putInt(inlineHeaderIndex, inline);
                    trace.header().putInt(crosslineHeaderIndex, crossline);
                    trace.header().putInt(traceHeaderIndex, traceNo);
                    trace.header().putDouble(elevationIndex, expandedIn[0]);
                    trace.header().putInt(timeSampleIndex, (int) sampleInterval);
                    trace.header().putInt(tracesInEnsembleIndex, nSamples);

                    if (outputVelocity) {
                        // Samples come from the volume's located trace rather than from grid
                        // indexes, with the same depth interpolation as the default mode.
                        float[] velTrace = velocity.velocityTrace;

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            outputTrace[k] = interpolate(expandedIn, velTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }

                    if (outputSlowness) {
                        float[] slowTrace = velocity.slownessTrace;

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            // As in the default mode, 1000 over the interpolated slowness is
                            // written, e.g. slowness 0.25 gives 4000.
                            outputTrace[k] = 1000.0F / interpolate(expandedIn, slowTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }
                }

                // One ensemble per inline is written, holding that inline's crossline traces.
                exporter.appendEnsemble(ensemble, false);
            }

            return true;
        } catch (Exception _excError) {
            ExceptionMonitor.add(_excError);
            return false;
        }
    }

    /**
     * Exports the region spanned by the corner coordinates in {@link #xCoords}
     * and {@link #yCoords}, with the inline and crossline limits taken from
     * {@link #inlineRange} and {@link #crosslineRange}. Returns {@code false}
     * if either range spans one step or less.
     */
    public boolean exportRangeTraces(IProgressMonitor _prProgression) {
        try {
            RefractionProject project = RefractionProject.getInstance();

            // The crossline extent is taken from indexes [0] and [1]; the column step splits the
            // origin-to-[1] corner vector into that many equal parts.
            int cols = crosslineRange[1] - crosslineRange[0];

            if (cols <= 1) {
                return false;
            }

            // With xCoords {0, 100, 0} and crosslines 0 to 4, cols is 4 and colStepX is 25, so
            // crossline 2 lies 50 units from the origin along that edge.
            double colStepX = (xCoords[1] - xCoords[0]) / cols;
            double colStepY = (yCoords[1] - yCoords[0]) / cols;

            // The inline extent uses indexes [0] and [2] of inlineRange, matching the corner at
            // index [2] of the coordinate arrays.
            int rows = inlineRange[2] - inlineRange[0];

            if (rows <= 1) {
                return false;
            }

            // The row step divides the origin-to-[2] corner vector by rows, e.g. yCoords {0, 0,
            // 300} over 3 rows gives 100 per inline.
            double rowStepX = (xCoords[2] - xCoords[0]) / rows;
            double rowStepY = (yCoords[2] - yCoords[0]) / rows;

            VelocityVolume velocity = project.velocityVolume();

            int nSamples = (int) (1.5 + ((double) (startDepth - endDepth) / sampleInterval));

            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());

            exporter.c = fileTitle;
            exporter.e = (float) sampleInterval;
            exporter.d = nSamples;
            exporter.f = 1.0F;

            float[] outputTrace = new float[nSamples];
            int i;

            exporter.m = new Segy_Dictionary();
            exporter.m.addEntry(STRINGS[9], STRINGS[18], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[17], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[12], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[3], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[10], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[5], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[7], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.m.addEntry(STRINGS[9], STRINGS[11], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            exporter.prepareFile();

            float[] elevationPoints = velocity.depthSamples();

            int nElevationPoints = elevationPoints.length;
            float[] expandedIn = new float[nElevationPoints];

            // Inlines are inclusive of inlineRange[2], so rows + 1 ensembles are written; the last
            // one has offset rows and reaches the [2] corner exactly.
            for (i = inlineRange[0]; i <= inlineRange[2]; i = i + 1) {
                // rowX and rowY locate the start of this inline by stepping from the origin along
                // the inline edge.
                double rowX = xCoords[0] + (i - inlineRange[0]) * rowStepX;
                double rowY = yCoords[0] + (i - inlineRange[0]) * rowStepY;

                // Progress reaches 100 on the last inline, e.g. 3 rows give 0, 33.3, 66.7 and 100.
                resultTraces = (100.0d * (i - inlineRange[0])) / rows;

                Ensemble ensemble = new Ensemble();

                int inlineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[18], DataType.Int);
                int crosslineHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[17], DataType.Int);
                int traceHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[2], DataType.Int);
                int xHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[3], DataType.Int);
                int yHeaderIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[10], DataType.Int);
                int elevationIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[5], DataType.Float);
                int timeSampleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[7], DataType.Short);
                int tracesInEnsembleIndex = ensemble.dictionary().addEntry(STRINGS[9], STRINGS[11], DataType.Short);

                // Crosslines stop before crosslineRange[1], so the column at the [1] corner is not
                // sampled.
                for (int j = crosslineRange[0]; j < crosslineRange[1]; j = j + 1) {
                    EnsembleTrace trace = ensemble.addTrace();

                    int inline = i;
                    int crossline = j;
                    // The row stride is cols + 1; with cols 4, inline offset 2 and crossline
                    // offset 3 the number is 2 * 5 + 3 + 1 = 14.
                    int traceNo = (((i - inlineRange[0]) * (cols + 1)) + (j - crosslineRange[0])) + 1;

                    // Each point is its row start plus the crossline offset times the column step,
                    // so rows are parallel copies of the origin-to-[1] edge.
                    double xSeg = rowX + ((j - crosslineRange[0]) * colStepX);
                    double ySeg = rowY + ((j - crosslineRange[0]) * colStepY);

                    // As in inline mode, locate fills the trace position and the arrays read below
                    // and must come first.
                    velocity.locate(xSeg, ySeg, true, true, true, true);
                    expandedIn = velocity.results;

                    trace.header().putDouble(xHeaderIndex, velocity.traceX);
                    trace.header().putDouble(yHeaderIndex, velocity.traceY);
                    trace.header().putInt(inlineHeaderIndex, inline);
                    trace.header().putInt(crosslineHeaderIndex, crossline);
                    trace.header().putInt(traceHeaderIndex, traceNo);
                    trace.header().putDouble(elevationIndex, expandedIn[0]);
                    trace.header().putInt(timeSampleIndex, (int) sampleInterval);
                    trace.header().putInt(tracesInEnsembleIndex, nSamples);

                    if (outputVelocity) {
                        float[] velTrace = velocity.velocityTrace;

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            outputTrace[k] = interpolate(expandedIn, velTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }

                    if (outputSlowness) {
                        float[] slowTrace = velocity.slownessTrace;

                        for (int k = 0; k < nSamples; k = k + 1) {
                            float z = (float) (startDepth - k * sampleInterval);
                            outputTrace[k] = 1000.0F / interpolate(expandedIn, slowTrace, z);
                        }

                        FloatArrayWrapper freshArray = trace.data();
                        freshArray.setSampleInterval((float) sampleInterval);
                        freshArray.insertArray(outputTrace, nSamples);
                    }
                }

                // The exporter receives one ensemble per inline in ascending inline order.
                exporter.appendEnsemble(ensemble, false);
            }

            return true;
        } catch (Exception _excError) {
            ExceptionMonitor.add(_excError);
            return false;
        }
    }

    /**
     * Piecewise-linear lookup over knots sorted in descending order, as the surface-relative depth
     * samples are; values runs in step with knots and must be at least as long.
     */
    protected float interpolate(float[] knots, float[] values, float number) {
        try {
            int count = knots.length;

            // At or above the top knot the first value is held, so depths above the surface repeat
            // the shallowest sample.
            if (number >= knots[0]) {
                return values[0];
            }

            // At or below the bottom knot the last value is held, extending the deepest sample
            // downward.
            if (number <= knots[count - 1]) {
                return values[count - 1];
            }

            // Linear search for the first pair of knots that brackets number; the bounds checks
            // above leave only numbers strictly between the first and last knot.
            for (int i = 0; i < count - 1; i = i + 1) {
                if (number <= knots[i] && number >= knots[i + 1]) {
                    // fraction is 0 at knots[i] and 1 at knots[i + 1]; with knots 300 and 290,
                    // values 1000 and 2000, number 297 gives fraction 0.3 and output 1300.
                    float fraction = (knots[i] - number) / (knots[i] - knots[i + 1]);
                    float output = ((1.0F - fraction) * values[i]) + (fraction * values[i + 1]);

                    return output;
                }
            }

            // Reached only if no pair brackets the number, e.g. when knots are not in descending
            // order, and then the last value is returned.
            return values[count - 1];
        } catch (Exception _excError) {
            // Any exception, such as one from a null or empty knots array, is reported and the
            // first value is returned, so the caller gets a number rather than an error.
            ExceptionMonitor.add(_excError);
            return values[0];
        }
    }

    /**
     * Same descending-knot lookup as interpolate, over double arrays.
     */
    protected double interpolateDoubles(double[] knots, double[] values, float number) {
        try {
            int count = knots.length;

            if (number >= knots[0]) {
                return values[0];
            }

            if (number <= knots[count - 1]) {
                return values[count - 1];
            }

            for (int i = 0; i < count - 1; i = i + 1) {
                if (number <= knots[i] && number >= knots[i + 1]) {
                    double fraction = (knots[i] - number) / (knots[i] - knots[i + 1]);
                    // The blend is cast to float before being returned as double, so the result
                    // has float precision.
                    float output = (float) (((1.0 - fraction) * values[i]) + (fraction * values[i + 1]));

                    return output;
                }
            }

            return values[count - 1];
        } catch (Exception _excError) {
            ExceptionMonitor.add(_excError);
            return values[0];
        }
    }

    /**
     * Same lookup with float knots and double values; the fraction is computed in float and the
     * output is rounded to float before widening.
     */
    protected double interpolateMixed(float[] knots, double[] values, float number) {
        try {
            int count = knots.length;

            if (number >= knots[0]) {
                return values[0];
            }

            if (number <= knots[count - 1]) {
                return values[count - 1];
            }

            for (int i = 0; i < count - 1; i = i + 1) {
                if (number <= knots[i] && number >= knots[i + 1]) {
                    float fraction = (knots[i] - number) / (knots[i] - knots[i + 1]);
                    float output = (float) (((1.0F - fraction) * values[i]) + (fraction * values[i + 1]));

                    return output;
                }
            }

            return values[count - 1];
        } catch (Exception _excError) {
            ExceptionMonitor.add(_excError);
            return values[0];
        }
    }

    /**
     * World coordinates of the range corners: [0] the origin, [1] the end of
     * the crossline direction, [2] the end of the inline direction.
     */
    public double[] xCoords;

    /**
     * Same corner layout as xCoords; with it, [1] minus [0] gives the crossline edge vector and
     * [2] minus [0] the inline edge vector.
     */
    public double[] yCoords;

    /**
     * Inline limits at [0] and [2]; crossline limits at [0] and [1].
     */
    public int[] inlineRange;

    /**
     * Only indexes [0] and [1] are read, as the crossline start and the exclusive crossline end.
     */
    public int[] crosslineRange;

    /**
     * Top and bottom depth and the depth sample interval.
     */
    public double startDepth;

    /**
     * endDepth is expected below startDepth, since samples are taken at startDepth minus k times
     * sampleInterval.
     */
    public double endDepth;
    public double sampleInterval;

    /**
     * Passed to the SEGY exporter.
     */
    public String fileTitle;

    /**
     * Output toggles.
     */
    public boolean outputSlowness;
    /**
     * When both flags are set, the slowness-derived samples are inserted after the velocity
     * samples into the same trace data.
     */
    public boolean outputVelocity;

    /**
     * Mode selectors.
     */
    public boolean useInlineScan;
    /**
     * Read only when useInlineScan is false.
     */
    public boolean useRangeScan;

    // Decoded string table
    private static final String[] STRINGS;

    static {
        // Holds nineteen entries, filled across two blocks; each header name and the constructor
        // default above index into it.
        String[] table = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first entry; after each entry the next length is read from the character
        // that follows it.
        char partLength = '\t';
        int position = -1;
        // XOR key for the first block; the second block switches to a different key.
        int key = 66;
        boolean lastBlock = false;

        // Each entry is preceded by its length; the table comes in two blocks with different keys.
        while (true) {
            // Steps past the length character so the substring starts at the entry's first
            // character; position starts at -1 so the first entry begins at 0.
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();

            for (int k = 0; k < chars.length; k++) {
                int mask;

                // The mask cycles through seven values by character position within the entry and
                // is combined with the block key.
                switch (k % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                // Each character is XORed with key ^ mask, which turns it back into the entry's
                // text.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }

            // Interning means equal names share one String instance.
            table[count++] = new String(chars).intern();

            // Moves position to the length character of the next entry; the loop increment then
            // skips over it.
            position += partLength;
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }

            // The loop ends only after the second block has been used up.
            if (lastBlock) {
                break;
            }

            // Resets the read state and changes the key so the same loop reads the second block
            // into the entries that follow.
            lastBlock = true;
            packed = "";
            packedLength = "".length();
            partLength = '\t';
            position = -1;
            key = 118;
        }

        // Assigned once, after both blocks have been read into the table.
        STRINGS = table;
    }
}
