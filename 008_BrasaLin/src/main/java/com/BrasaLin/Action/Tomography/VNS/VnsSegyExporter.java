/*
 * Exports the project's statics model to a SEG-Y file of depth-sampled traces, writing one
 * ensemble per line. Each trace can carry a travel-time profile, a velocity profile, or both,
 * resampled onto a regular depth axis. execute picks one of three layouts: the model's own line
 * and trace nodes, every cell of the project's surface grid (exportInlineGrid), or a parallelogram
 * of points spanned by three endpoints (exportPathGrid). Each layout fills a Segy_Exporter header
 * dictionary and calls prepareFile, then builds, fills and appends one Ensemble per line. Samples
 * come from interpolateFloats, and failures are logged to ExceptionMonitor and reported as false.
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
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.VNS.StaticsModel;

/**
 * All settings are public fields that must be set before execute runs; apart from the inherited
 * progress value, nothing is kept between exports.
 */
public class VnsSegyExporter extends BaseAction
{
    /**
     * Returns true once every line has been appended to the file, or false if any step threw; the
     * monitor argument is not read by any of the three export paths.
     */
    @Override
    public boolean execute(IProgressMonitor a_progressMonitor) {
        try {
            // The inline-grid flag is tested first, so it wins when both grid flags are set; with
            // neither set, the model's own node lattice is exported.
            if (this.useInlineGrid) {
                return this.exportInlineGrid(a_progressMonitor);
            }
            if (this.usePathGrid) {
                return this.exportPathGrid(a_progressMonitor);
            }
            final RefractionProject v_refractionProject = RefractionProject.getInstance();
            final StaticsModel v_staticsModel = v_refractionProject.getStaticsModel();
            // Number of output samples, counting both depth ends; the 1.5 adds the closing sample
            // and rounds to nearest. Example: start 500, end 0, step 25 gives (int)(1.5 + 20) = 21
            // samples at depths 500, 475, ..., 0. With the constructor defaults (both depths 0)
            // this gives one sample.
            final int v_numSamples = (int)(1.5 + (this.startDepth - this.endDepth) / this.depthStep);
            final Segy_Exporter v_exporter = new Segy_Exporter();
            v_exporter.setUnits(v_refractionProject.units_feet());
            v_exporter.fileName = this.lineName;
            v_exporter.sampleInterval = (float)this.depthStep;
            v_exporter.numSamples = v_numSamples;
            v_exporter.scaleFactor = 1.0f;
            // One scratch buffer of samples is refilled for every trace and for both output kinds.
            final float[] v_valuesIn = new float[v_numSamples];
            // The file dictionary is built completely before prepareFile, and each entry takes a
            // fixed numeric argument. The ensemble created for each line registers headers under
            // the same table names.
            v_exporter.dictionary = new Segy_Dictionary();
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[0], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[14], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[9], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[6], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[11], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[15], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[3], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            v_exporter.prepareFile();
            // The grids are indexed [line][trace], matching the two loops below, so getLineCount
            // and getTraceCount must agree with the grid sizes.
            final float[][][] v_slownessGrid = v_staticsModel.getSlownessGrid();
            final float[][][] v_travelTimeGrid = v_staticsModel.getTravelTimeGrid();
            final float[][] v_delayGrid = v_staticsModel.getDelayGrid();
            final float[] v_pathz = v_staticsModel.getPathDepths();
            final int v_numPathz = v_pathz.length;
            // Holds the interpolation axis for the current node and is overwritten for each trace.
            final float[] v_pathtt = new float[v_numPathz];
            for (int v_ixLine = 0; v_ixLine < v_staticsModel.getLineCount(); ++v_ixLine) {
                // Percentage of lines already written; it stays below 100 during the loop.
                this.progress = 100.0 * v_ixLine / v_staticsModel.getLineCount();
                // A fresh ensemble, with its own header dictionary, is built for each line and
                // handed to the exporter once all its traces are filled.
                final Ensemble v_ensemble = new Ensemble();
                final int v_locInlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[0], DataType.Int);
                final int v_locXlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[14], DataType.Int);
                final int v_locXHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[9], DataType.Int);
                final int v_locYHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[6], DataType.Int);
                final int v_locDataHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[11], DataType.Float);
                final int v_locDepthHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[15], DataType.Short);
                final int v_locSamplesHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[3], DataType.Short);
                for (int v_ixTrace = 0; v_ixTrace < v_staticsModel.getTraceCount(); ++v_ixTrace) {
                    final EnsembleTrace v_trace = v_ensemble.addTrace();
                    // selectNode must run before nodeX and nodeY are read below, since those
                    // fields describe the node it selects.
                    v_staticsModel.selectNode(v_ixLine, v_ixTrace);
                    final float v_tt = v_delayGrid[v_ixLine][v_ixTrace];
                    for (int v_ixOut = 0; v_ixOut < v_numPathz; ++v_ixOut) {
                        // Each axis value is the node's delay minus one path depth. Example: delay
                        // 40 with path depths 0, 10, 20 gives an axis of 40, 30, 20.
                        v_pathtt[v_ixOut] = v_tt - v_pathz[v_ixOut];
                    }
                    final SurfaceGrid v_surfaceGrid = v_refractionProject.getSurfaceGrid();
                    // Inline and crossline numbers are looked up from the node's world position on
                    // the surface grid, not taken from the loop indices.
                    final int v_lineNumber = v_surfaceGrid.inlineAt(v_staticsModel.nodeX, v_staticsModel.nodeY);
                    final int v_traceNumber = v_surfaceGrid.crosslineAt(v_staticsModel.nodeX, v_staticsModel.nodeY);
                    v_trace.header().putInt(v_locInlineHeader, v_lineNumber);
                    v_trace.header().putInt(v_locXlineHeader, v_traceNumber);
                    v_trace.header().putDouble(v_locXHeader, v_staticsModel.nodeX);
                    v_trace.header().putDouble(v_locYHeader, v_staticsModel.nodeY);
                    // The node's delay value is stored as a per-trace header alongside the
                    // position and numbering.
                    v_trace.header().putDouble(v_locDataHeader, v_tt);
                    v_trace.header().putInt(v_locDepthHeader, (int)this.depthStep);
                    v_trace.header().putInt(v_locSamplesHeader, v_numSamples);
                    // If both output flags are set, the travel-time samples are written first and
                    // the velocity block then writes into the same trace data. If neither is set,
                    // the trace gets headers only.
                    if (this.outputTravelTime) {
                        final float[] v_profileIn = v_travelTimeGrid[v_ixLine][v_ixTrace];
                        for (int v_ixSample = 0; v_ixSample < v_numSamples; ++v_ixSample) {
                            // Output depth falls from startDepth by depthStep per sample and is
                            // looked up on the path axis built above.
                            final float v_outputDepth = (float)(this.startDepth - v_ixSample * this.depthStep);
                            v_valuesIn[v_ixSample] = this.interpolateFloats(v_pathtt, v_profileIn, v_outputDepth);
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(v_valuesIn, v_numSamples);
                    }
                    if (this.outputVelocity) {
                        final float[] v_profileIn = v_slownessGrid[v_ixLine][v_ixTrace];
                        for (int v_ixSample = 0; v_ixSample < v_numSamples; ++v_ixSample) {
                            final float v_outputDepth = (float)(this.startDepth - v_ixSample * this.depthStep);
                            final float v_slow = this.interpolateFloats(v_pathtt, v_profileIn, v_outputDepth);
                            // Velocity is 1000 divided by the interpolated slowness. Float
                            // division by a zero slowness yields infinity rather than throwing.
                            v_valuesIn[v_ixSample] = 1000.0f / v_slow;
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(v_valuesIn, v_numSamples);
                    }
                }
                // Appending per line means an exception part way through leaves the lines already
                // appended in the file.
                v_exporter.appendEnsemble(v_ensemble, false);
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    /**
     * Writes one trace for each inline/crossline cell of the project's surface grid. The statics
     * model is evaluated at each cell's world position, so output does not depend on the model's
     * own node lattice.
     */
    public boolean exportInlineGrid(final IProgressMonitor a_progressMonitor) {
        try {
            final RefractionProject v_project = RefractionProject.getInstance();
            final SurfaceGrid v_grid = v_project.getSurfaceGrid();
            // Both start values are 1, so the divisions in the trace-number formula leave the
            // offsets unchanged.
            final int v_startInline = 1;
            final int v_startXline = 1;
            final int v_minInline = v_grid.inlineMin();
            final int v_minXline = v_grid.crosslineMin();
            final int v_numXline = v_grid.numCrossline();
            final StaticsModel v_model = v_project.getStaticsModel();
            final int n_samples = (int)(1.5 + (this.startDepth - this.endDepth) / this.depthStep);
            final Segy_Exporter v_exporter = new Segy_Exporter();
            v_exporter.setUnits(v_project.units_feet());
            v_exporter.fileName = this.lineName;
            v_exporter.sampleInterval = (float)this.depthStep;
            v_exporter.numSamples = n_samples;
            v_exporter.scaleFactor = 1.0f;
            final float[] n_pathOut = new float[n_samples];
            v_exporter.dictionary = new Segy_Dictionary();
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[0], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[14], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            // This layout adds a trace-number header that the node-lattice export does not write.
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[8], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[9], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[6], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[11], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[15], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[3], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            v_exporter.prepareFile();
            final float[] v_pathz = v_model.getPathDepths();
            final int v_numPathz = v_pathz.length;
            float[] v_pathOut = new float[v_numPathz];
            // Inline and crossline bounds are inclusive, so each ensemble holds numCrossline
            // traces when that count equals max minus min plus one.
            for (int v_inline = v_grid.inlineMin(); v_inline <= v_grid.inlineMax(); ++v_inline) {
                this.progress = 100.0 * (v_inline - v_grid.inlineMin()) / v_grid.numInline();
                final Ensemble v_ensemble = new Ensemble();
                final int v_locInlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[0], DataType.Int);
                final int v_locXlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[14], DataType.Int);
                final int v_locTracenoHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[8], DataType.Int);
                final int v_locXHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[9], DataType.Int);
                final int v_locYHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[6], DataType.Int);
                final int v_locDataHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[11], DataType.Float);
                final int v_locDepthHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[15], DataType.Short);
                final int v_locSamplesHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[3], DataType.Short);
                for (int v_xline = v_grid.crosslineMin(); v_xline <= v_grid.crosslineMax(); ++v_xline) {
                    final EnsembleTrace v_trace = v_ensemble.addTrace();
                    // Row-major running number starting at 1. Example: inline min 10, crossline
                    // min 5, 40 crosslines; inline 12, crossline 7 gives 2*40 + 2 + 1 = 83.
                    final int v_traceNumber = (v_inline - v_minInline) / v_startInline * v_numXline + (v_xline - v_minXline) / v_startXline + 1;
                    final double v_x = v_grid.getWorldX(v_inline, v_xline);
                    final double v_y = v_grid.getWorldY(v_inline, v_xline);
                    // evaluateAt fills the model's pathTimes, travelTimeProfile, slownessProfile,
                    // nodeX and nodeY, all of which are read below, so it must come first for each
                    // trace.
                    v_model.evaluateAt(v_x, v_y, true, true, true, true);
                    // The buffer allocated above is replaced by the model's own array, so the
                    // interpolation axis is whatever the latest evaluateAt left there.
                    v_pathOut = v_model.pathTimes;
                    v_trace.header().putDouble(v_locXHeader, v_model.nodeX);
                    v_trace.header().putDouble(v_locYHeader, v_model.nodeY);
                    v_trace.header().putInt(v_locInlineHeader, v_inline);
                    v_trace.header().putInt(v_locXlineHeader, v_xline);
                    v_trace.header().putInt(v_locTracenoHeader, v_traceNumber);
                    // The first path time is written as the per-trace data header.
                    v_trace.header().putDouble(v_locDataHeader, v_pathOut[0]);
                    v_trace.header().putInt(v_locDepthHeader, (int)this.depthStep);
                    v_trace.header().putInt(v_locSamplesHeader, n_samples);
                    if (this.outputTravelTime) {
                        final float[] v_profileIn = v_model.travelTimeProfile;
                        for (int v_ixSample = 0; v_ixSample < n_samples; ++v_ixSample) {
                            final float v_outputDepth = (float)(this.startDepth - v_ixSample * this.depthStep);
                            n_pathOut[v_ixSample] = this.interpolateFloats(v_pathOut, v_profileIn, v_outputDepth);
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(n_pathOut, n_samples);
                    }
                    if (this.outputVelocity) {
                        final float[] v_profileIn = v_model.slownessProfile;
                        for (int v_ixSample = 0; v_ixSample < n_samples; ++v_ixSample) {
                            final float v_outputDepth = (float)(this.startDepth - v_ixSample * this.depthStep);
                            final float v_slow = this.interpolateFloats(v_pathOut, v_profileIn, v_outputDepth);
                            n_pathOut[v_ixSample] = 1000.0f / v_slow;
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(n_pathOut, n_samples);
                    }
                }
                v_exporter.appendEnsemble(v_ensemble, false);
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    /**
     * Samples a parallelogram of points. Lines step from endpoint 0 toward endpoint 2 over
     * xIndexRange[0..2], and traces within a line step toward endpoint 1 over yIndexRange[0..1].
     * Each point's world position is computed directly and passed to the statics model.
     */
    public boolean exportPathGrid(final IProgressMonitor a_progressMonitor) {
        try {
            final RefractionProject v_project = RefractionProject.getInstance();
            final int v_dY = this.yIndexRange[1] - this.yIndexRange[0];
            // An index span of 1 or less returns false before any file is prepared, so at least
            // three trace positions are needed per line.
            if (v_dY <= 1) {
                return false;
            }
            // World offset per trace step. Example: endpoints 0 and 1 at (1000, 2000) and (1000,
            // 2400) with yIndexRange 0 to 4 give a step of (0, 100).
            final double v_dXdiody = (this.endpointX[1] - this.endpointX[0]) / v_dY;
            final double v_dYdiody = (this.endpointY[1] - this.endpointY[0]) / v_dY;
            final int v_startY = this.yIndexRange[0];
            final int v_endY = this.yIndexRange[1];
            final int v_dX = this.xIndexRange[2] - this.xIndexRange[0];
            // The same minimum span rule applies along the line direction.
            if (v_dX <= 1) {
                return false;
            }
            // World offset per line step, taken from endpoint 0 toward endpoint 2.
            final double v_dXline_dx = (this.endpointX[2] - this.endpointX[0]) / v_dX;
            final double v_dXline_dy = (this.endpointY[2] - this.endpointY[0]) / v_dX;
            final StaticsModel v_model = v_project.getStaticsModel();
            final int n_samples = (int)(1.5 + (this.startDepth - this.endDepth) / this.depthStep);
            final Segy_Exporter v_exporter = new Segy_Exporter();
            v_exporter.setUnits(v_project.units_feet());
            v_exporter.fileName = this.lineName;
            v_exporter.sampleInterval = (float)this.depthStep;
            v_exporter.numSamples = n_samples;
            v_exporter.scaleFactor = 1.0f;
            final float[] v_pathOut = new float[n_samples];
            v_exporter.dictionary = new Segy_Dictionary();
            // The file dictionary here is built from different table entries than the two grid
            // layouts use. The per-line ensemble below still registers the same names as the other
            // layouts.
            v_exporter.dictionary.addEntry(stringTable[7], stringTable[17], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[2], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[13], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[18], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[12], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[4], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[16], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            v_exporter.dictionary.addEntry(stringTable[1], stringTable[5], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            v_exporter.prepareFile();
            final float[] v_pathz = v_model.getPathDepths();
            final int v_numPathz = v_pathz.length;
            float[] v_pathtt = new float[v_numPathz];
            for (int v_ix_line = this.xIndexRange[0]; v_ix_line <= this.xIndexRange[2]; ++v_ix_line) {
                // Start of this line, reached by moving from endpoint 0 along the line direction.
                final double v_xx = this.endpointX[0] + (v_ix_line - this.xIndexRange[0]) * v_dXline_dx;
                final double v_yy = this.endpointY[0] + (v_ix_line - this.xIndexRange[0]) * v_dXline_dy;
                this.progress = 100.0 * (v_ix_line - this.xIndexRange[0]) / v_dX;
                final Ensemble v_ensemble = new Ensemble();
                final int v_locXlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[0], DataType.Int);
                final int v_locInlineHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[14], DataType.Int);
                final int v_locTracenoHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[8], DataType.Int);
                final int v_locXHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[9], DataType.Int);
                final int v_locYHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[6], DataType.Int);
                final int v_locDataHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[11], DataType.Float);
                final int v_locDepthHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[15], DataType.Short);
                final int v_locSamplesHeader = v_ensemble.dictionary().addEntry(stringTable[1], stringTable[3], DataType.Short);
                // Both trace index bounds are inclusive, giving dY + 1 traces per line.
                for (int v_ix_tray = v_startY; v_ix_tray <= v_endY; ++v_ix_tray) {
                    final EnsembleTrace v_trace = v_ensemble.addTrace();
                    // Running number starting at 1 across the whole parallelogram. Example: dY 4,
                    // third line from the start (offset 2), trace offset 3 gives 2*5 + 3 + 1 = 14.
                    final int v_traceNumber = (v_ix_line - this.xIndexRange[0]) * (v_dY + 1) + (v_ix_tray - v_startY) + 1;
                    final double v_x = v_xx + (v_ix_tray - v_startY) * v_dXdiody;
                    final double v_y = v_yy + (v_ix_tray - v_startY) * v_dYdiody;
                    v_model.evaluateAt(v_x, v_y, true, true, true, true);
                    v_pathtt = v_model.pathTimes;
                    v_trace.header().putDouble(v_locXHeader, v_model.nodeX);
                    v_trace.header().putDouble(v_locYHeader, v_model.nodeY);
                    // The line index is written to the header slot registered as crossline, and
                    // the trace index to the one registered as inline.
                    v_trace.header().putInt(v_locXlineHeader, v_ix_line);
                    v_trace.header().putInt(v_locInlineHeader, v_ix_tray);
                    v_trace.header().putInt(v_locTracenoHeader, v_traceNumber);
                    // As in the inline-grid export, the first path time becomes the per-trace data
                    // header.
                    v_trace.header().putDouble(v_locDataHeader, v_pathtt[0]);
                    v_trace.header().putInt(v_locDepthHeader, (int)this.depthStep);
                    v_trace.header().putInt(v_locSamplesHeader, n_samples);
                    if (this.outputTravelTime) {
                        final float[] v_ttgrid = v_model.travelTimeProfile;
                        for (int v_ixOut = 0; v_ixOut < n_samples; ++v_ixOut) {
                            final float c_outputDepth = (float)(this.startDepth - v_ixOut * this.depthStep);
                            v_pathOut[v_ixOut] = this.interpolateFloats(v_pathtt, v_ttgrid, c_outputDepth);
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(v_pathOut, n_samples);
                    }
                    if (this.outputVelocity) {
                        final float[] v_ttgrid = v_model.slownessProfile;
                        for (int v_ixOut = 0; v_ixOut < n_samples; ++v_ixOut) {
                            final float c_outputDepth = (float)(this.startDepth - v_ixOut * this.depthStep);
                            final float v_slow = this.interpolateFloats(v_pathtt, v_ttgrid, c_outputDepth);
                            v_pathOut[v_ixOut] = 1000.0f / v_slow;
                        }
                        final FloatArrayWrapper v_data = v_trace.data();
                        v_data.setSampleInterval((float)this.depthStep);
                        v_data.insertArray(v_pathOut, n_samples);
                    }
                }
                v_exporter.appendEnsemble(v_ensemble, false);
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    // Linear interpolation along a descending axis; values outside the axis are clamped to its ends
    protected float interpolateFloats(final float[] v_pathLike, final float[] v_mapFloat, final float a_outputDepth) {
        try {
            final int v_count = v_pathLike.length;
            if (a_outputDepth >= v_pathLike[0]) {
                return v_mapFloat[0];
            }
            // Reaching here means the depth lies strictly inside the axis ends, so some adjacent
            // pair brackets it if the axis is monotonic.
            if (a_outputDepth <= v_pathLike[v_count - 1]) {
                return v_mapFloat[v_count - 1];
            }
            for (int v_loIndex = 0; v_loIndex < v_count - 1; ++v_loIndex) {
                // The first bracketing pair wins. A depth exactly on an interior axis value
                // matches the pair ending there and returns that node's mapped value.
                if (a_outputDepth <= v_pathLike[v_loIndex] && a_outputDepth >= v_pathLike[v_loIndex + 1]) {
                    // Fraction runs from 0 at the upper node to 1 at the lower one. Two equal
                    // adjacent axis values give a zero denominator here.
                    final float a_fraction = (v_pathLike[v_loIndex] - a_outputDepth) / (v_pathLike[v_loIndex] - v_pathLike[v_loIndex + 1]);
                    final float v = (1.0f - a_fraction) * v_mapFloat[v_loIndex] + a_fraction * v_mapFloat[v_loIndex + 1];
                    return v;
                }
            }
            // Reached only when no pair brackets the depth, for example when the depth is NaN
            // (every comparison is false) or the axis is not descending.
            return v_mapFloat[v_count - 1];
        }
        catch (Exception ex) {
            // Any indexing failure, such as a map shorter than the axis, is logged and answered
            // with the first mapped value.
            ExceptionMonitor.add(ex);
            return v_mapFloat[0];
        }
    }
    
    /**
     * Same clamp-and-blend search as interpolateFloats on double arrays. The blended value is
     * rounded to float before it is returned as a double.
     */
    protected double interpolateDoubles(final double[] v_pathLike, final double[] v_mapDouble, final float a_outputDepth) {
        try {
            final int v_count = v_pathLike.length;
            if (a_outputDepth >= v_pathLike[0]) {
                return v_mapDouble[0];
            }
            if (a_outputDepth <= v_pathLike[v_count - 1]) {
                return v_mapDouble[v_count - 1];
            }
            for (int v_loIndex = 0; v_loIndex < v_count - 1; ++v_loIndex) {
                if (a_outputDepth <= v_pathLike[v_loIndex] && a_outputDepth >= v_pathLike[v_loIndex + 1]) {
                    final double a_fraction = (v_pathLike[v_loIndex] - a_outputDepth) / (v_pathLike[v_loIndex] - v_pathLike[v_loIndex + 1]);
                    final float v = (float)((1.0 - a_fraction) * v_mapDouble[v_loIndex] + a_fraction * v_mapDouble[v_loIndex + 1]);
                    return v;
                }
            }
            return v_mapDouble[v_count - 1];
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return v_mapDouble[0];
        }
    }
    
    /**
     * Variant taking a float axis and double values. The fraction is computed in float and the
     * blended result is narrowed to float.
     */
    protected double interpolateMixed(final float[] v_pathLike, final double[] v_mapFloat, final float a_outputDepth) {
        try {
            final int v_count = v_pathLike.length;
            if (a_outputDepth >= v_pathLike[0]) {
                return v_mapFloat[0];
            }
            if (a_outputDepth <= v_pathLike[v_count - 1]) {
                return v_mapFloat[v_count - 1];
            }
            for (int v_loIndex = 0; v_loIndex < v_count - 1; ++v_loIndex) {
                if (a_outputDepth <= v_pathLike[v_loIndex] && a_outputDepth >= v_pathLike[v_loIndex + 1]) {
                    final float a_fraction = (v_pathLike[v_loIndex] - a_outputDepth) / (v_pathLike[v_loIndex] - v_pathLike[v_loIndex + 1]);
                    final float v = (float)((1.0f - a_fraction) * v_mapFloat[v_loIndex] + a_fraction * v_mapFloat[v_loIndex + 1]);
                    return v;
                }
            }
            return v_mapFloat[v_count - 1];
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return v_mapFloat[0];
        }
    }
    
    /**
     * Defaults: depth step 25, zero depth range (one sample), no outputs selected and the
     * node-lattice layout. The three-slot endpoint and index arrays are allocated empty, ready for
     * the caller to fill.
     */
    public VnsSegyExporter() {
        super();
        this.endpointX = new double[3];
        this.endpointY = new double[3];
        this.xIndexRange = new int[3];
        this.yIndexRange = new int[3];
        this.startDepth = 0.0;
        this.endDepth = 0.0;
        this.depthStep = 25.0;
        this.lineName = "";
        this.outputVelocity = false;
        this.outputTravelTime = false;
        this.useInlineGrid = false;
        this.usePathGrid = false;
        this.enabled = true;
        this.title = VnsSegyExporter.stringTable[10];
        this.modal = false;
        this.categoryFlags = 512;
    }
    
    /**
     * Leaves every setting field as it is.
     */
    @Override
    protected void reset() {
    }
    
    /**
     * World X of the three corners used by exportPathGrid: index 0 is the origin, 1 ends the trace
     * direction and 2 ends the line direction.
     */
    public double[] endpointX;
    public double[] endpointY;
    /**
     * exportPathGrid reads slots 0 and 2 of this range; yIndexRange is read at slots 0 and 1.
     */
    public int[] xIndexRange;
    public int[] yIndexRange;
    /**
     * The output depth axis runs downward from startDepth toward endDepth in steps of depthStep.
     */
    public double startDepth;
    public double endDepth;
    public double depthStep;
    /**
     * Used as the output file name for the exporter.
     */
    public String lineName;
    public boolean outputVelocity;
    public boolean outputTravelTime;
    public boolean useInlineGrid;
    public boolean usePathGrid;
    /**
     * Nineteen header names and labels, filled once by the static initializer below.
     */
    private static final String[] stringTable;
    
    static {
        final String[] array = new String[19];
        // The first call returns the next free slot, so the second call continues filling the same
        // table with its own key.
        final int n = decodeStrings(array, 0, "", 51);
        decodeStrings(array, n, "", 113);
        stringTable = array;
    }

    // Reads length-prefixed chunks from the encoded source and XOR-decodes each into the table
    private static int decodeStrings(final String[] table, int index, final String s, final int key) {
        final int length = s.length();
        int chunkLength = 6;
        int pos = -1;
        while (true) {
            // pos starts at -1, so the first read begins at 0. Later passes step over the length
            // character read at the end of the previous pass.
            ++pos;
            final char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                chars[k] = (char)(chars[k] ^ (key ^ mask));
            }
            // Interned so repeated lookups of the same name share one String instance.
            table[index++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once the cursor reaches or passes the end of the source, after a chunk rather
            // than before reading a length.
            if (pos >= length) {
                return index;
            }
            chunkLength = s.charAt(pos);
        }
    }
}
