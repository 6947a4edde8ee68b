/*
 * Exports the 3D eikonal tomography model to a SEG-Y file, writing one trace per horizontal
 * position. Each trace samples from TopDatum downward in steps of Size. The default path visits
 * every X/Y node of the tomography model directly. With UseProjectGrid set, it visits every
 * inline/crossline bin of the project grid and samples the model at that bin's world coordinates.
 * Each sample holds either velocity (1000 divided by linearly interpolated slowness) or ray hit
 * count. Traces are grouped into one ensemble per X column or inline and appended to the exporter
 * after prepareFile has been called.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;

public class Action_Eikonal3D_ExportSegy extends Action_Base {

    /**
     * Sets the Action_Base flags: a refraction statics project is required, delay-time data is
     * not, and MemoryRequired is set to 512.
     */
    public Action_Eikonal3D_ExportSegy() {
        RequiresRefractionStaticsProject = true;
        Description = "Export tomo model";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    @Override
    protected void justReadFromNode() {
    }

    /**
     * The output depth axis: the first sample lies at TopDatum and later samples step down by Size
     * toward BottomDatum, so TopDatum is expected to be above BottomDatum and Size to be positive.
     */
    public double TopDatum = 0;
    public double BottomDatum = 0;
    public double Size = 0;

    /**
     * Caller-set options; if both ExportVelocity and ExportCounts are false, the traces are
     * written with headers only and no inserted sample data.
     */
    public String FileName = "";
    public boolean ExportVelocity = false;
    public boolean ExportCounts = false;
    public boolean UseProjectGrid = false;

    /**
     * Sends the project-grid case to work_projectgrid; otherwise it loops over tomography nodes.
     * Any exception is passed to ExceptionMonitor and reported as a false return rather than
     * thrown.
     */
    @Override
    public boolean work(IProgressMonitor messageServer) {
        try {
            if (UseProjectGrid) {
                return work_projectgrid(messageServer);
            }

            // ****************************************************
            // Calculate information needed for multiple traces.
            // ****************************************************
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            TomoEikonal3D tomo = project.getEikonal3D();
            // Rounds the datum span to the nearest whole step and adds one, so both ends are
            // sampled; e.g. TopDatum 100, BottomDatum 0, Size 10 gives (int) 11.5 = 11 samples at
            // 100, 90, …, 0.
            int numSamples = (int) (1.5 + (TopDatum - BottomDatum) / Size);

            // ****************************************************
            // Initialize the output segy file
            // ****************************************************
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());
            exporter.FileName = FileName;
            exporter.OutputDigi = (float) Size;
            exporter.OutputSampleCount = numSamples;
            exporter.OutputDigiScalar = 1;
            // A single buffer is filled again for every trace instead of being allocated per
            // trace.
            float[] vel = new float[numSamples];

            // ****************************************************
            // Prep the segy output dictionary
            // ****************************************************
            exporter.Dictionary = new Segy_Dictionary();
            // Maps each named trace header to a byte position and type in the output file; the
            // per-ensemble dictionaries built in the loop use these same names for their headers.
            exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Datum", DataType.Float, DataType.Float, 228, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Float, DataType.Float, 216, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            // ****************************************************
            // Work through the grid and write traces
            // ****************************************************
            exporter.prepareFile();

            float[][][] slowness = tomo.slowness();
            float[][][] count = tomo.count();
            float[][] elev = tomo.surfaceElevation();
            double vertNodeSize = tomo.binSizeVert();
            double tomoOriginZ = tomo.originZ();

            // Each X column of the model becomes one ensemble, and each Y node in it becomes one
            // trace.
            for (int ix = 0; ix < tomo.numX(); ix++) {
                PercentDone = 100.0 * ix / tomo.numX();
                Ensemble ensemble = new Ensemble();
                // Every new Ensemble starts with its own dictionary, so the header entries and
                // their indices are added again for each column.
                int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
                int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
                int indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Float);
                int indexD = ensemble.dictionary().addEntry("Trace", "Datum", DataType.Float);
                int indexInterval = ensemble.dictionary().addEntry("Trace", "SampleInterval", DataType.Short);
                int indexSamples = ensemble.dictionary().addEntry("Trace", "SamplesPerTrace", DataType.Short);
                for (int iy = 0; iy < tomo.numY(); iy++) {
                    EnsembleTrace trace = ensemble.addTrace();
                    // Debug output for the trace at the center of the grid
                    boolean print = (ix == tomo.numX() /2) && (iy == tomo.numY() /2) ;

                    // Moves the tomography to node (ix, iy, 0) so WorldX and WorldY hold that
                    // node's coordinates for the CdpX/CdpY headers.
                    tomo.setGridLocation(ix, iy, 0);
                    float surfaceElev = elev[ix][iy];
                    trace.header().putDouble(indexX, tomo.WorldX);
                    trace.header().putDouble(indexY, tomo.WorldY);
                    trace.header().putDouble(indexZ, surfaceElev);
                    // Datum is set to TopDatum because that is the elevation of sample 0.
                    trace.header().putDouble(indexD, TopDatum);
                    // The header interval is truncated to an int (a Size of 2.5 is stored as 2),
                    // while the data interval below keeps the float value.
                    trace.header().putInt(indexInterval, (int) Size);
                    trace.header().putInt(indexSamples, numSamples);

                    // Above the surface the topmost count node is repeated, and below the model
                    // base count node 0 is repeated. Between them, counts are interpolated
                    // linearly between the two nodes around z.
                    if (ExportCounts) {
                        float[] hit = count[ix][iy];
                        for (int n = 0; n < numSamples; n++) {
                            float z = (float) TopDatum - (float) n * (float) Size;
                            boolean valueSet = false;
                            if (z >=  surfaceElev) {
                                vel[n] = hit[hit.length-1];
                                valueSet = true;
                            }
                            // This check runs after the surface check, so when the surface lies at
                            // or below originZ, the base value wins.
                            if (z <= tomo.originZ()) {
                                vel[n] = hit[0];
                                valueSet = true;
                            }
                            if (! valueSet) {
                                // Node index counts upward from the model base at originZ. For
                                // example, originZ -500, vertNodeSize 25 and z -440 give indexF
                                // 2.4, so the value is 0.6·hit[2] + 0.4·hit[3]. This branch is
                                // reached only for z strictly between originZ and the surface
                                // elevation.
                                float indexF = (float) ((z - tomoOriginZ) / vertNodeSize);
                                int indexI = (int) (indexF);
                                float frac = indexF - indexI;
                                vel[n] = (1 - frac) * hit[indexI] + frac * hit[indexI + 1];
                            }
                            if (print) {
                                String s = String.format("%d  %f  %f", n, z, vel[n]);
                                System.out.println(s);
                            }
                        }
                        FloatArrayWrapper data = trace.data();
                        data.setSampleInterval((float) Size);
                        data.insertArray(vel, numSamples);
                    }
                    if (print) {
                        // Prints the whole slowness column of the centre trace as velocity against
                        // node elevation, so it can be compared with the resampled values.
                        float[] slowth = slowness[ix][iy];
                        for (int n = 0; n < slowth.length; n++) {
                            double v = 1000 / slowth[n] ;
                            double z = tomoOriginZ + n * vertNodeSize;
                            String s = String.format("TOMO %d  %f  %f", n, (float) z, (float) v);
                            System.out.println(s);
                        }
                    }

                    if (ExportVelocity) {
                        float[] slow = slowness[ix][iy];
                        // Converts surface elevation to the nearest node at or below it. The 0.1
                        // keeps a ratio just under a whole number, such as 11.97, from truncating
                        // to the node beneath (11.97 + 0.1 → 12). The index is then clamped to
                        // 0…numZ-1.
                        int indexSurface = (int) (0.1 + (surfaceElev - tomoOriginZ) / vertNodeSize);
                        if (indexSurface >= tomo.numZ()) {
                            indexSurface = tomo.numZ() - 1;
                        }
                        indexSurface = Math.max(indexSurface, 0);
                        // Samples at or above the surface all take the velocity of the surface
                        // node, which gives a constant velocity in the air above ground.
                        double surfaceVel = 1000 / slow[indexSurface];
                        for (int n = 0; n < numSamples; n++) {
                            float z = (float) TopDatum - (float) n * (float) Size;
                            boolean valueSet = false;
                            if (z >=  surfaceElev) {
                                vel[n] = (float) surfaceVel;
                                valueSet = true;
                            }
                            if (z <= tomo.originZ()) {
                                // Below the model base, the velocity of the lowest node is held
                                // constant.
                                vel[n] = 1000 / slow[0];
                                valueSet = true;
                            }
                            if (! valueSet) {
                                float indexF = (float) ((z - tomoOriginZ) / vertNodeSize);
                                int indexI = (int) (indexF);
                                float frac = indexF - indexI;
                                // Interpolate slowness, then convert to velocity
                                double s = (1 - frac) * slow[indexI] + frac * slow[indexI + 1];
                                double v = 1000 / s;
                                vel[n] = (float) v;
                                if (print) {
                                    String str = String.format("%d  %f  %d  %f  %f  %f", n, indexF, indexI, frac, z, vel[n]);
                                    System.out.println(str);
                                }
                            }
                        }
                        FloatArrayWrapper data = trace.data();
                        data.setSampleInterval((float) Size);
                        data.insertArray(vel, numSamples);
                    }
                }
                // The whole column is written as one ensemble once all its Y traces are filled.
                exporter.appendEnsemble(ensemble, false);

            }
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return (false);
        }
    }


    /**
     * Same export as work, but traces follow the project's inline/crossline grid. The model is
     * sampled at each bin's world position through setWorldLocation, and the trace headers also
     * carry Inline, Crossline and a sequential CDP number.
     */
    public boolean work_projectgrid(IProgressMonitor messageServer) {
        try {

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            Grid3D grid = project.getEmptyGrid3D();
            // Both increments are fixed at 1, so CDP numbers run consecutively across the whole
            // grid.
            int iInlineIncrement = 1;
            int iCrosslineIncrement = 1;
            int iFirstInline = grid.inlineMin();
            int iFirstCrossline = grid.crosslineMin();
            int nCrosslines = grid.numCrossline();

            // ****************************************************
            // Calculate information needed for multiple traces.
            // ****************************************************

            TomoEikonal3D tomo = project.getEikonal3D();
            int numSamples = (int) (1.5 + (TopDatum - BottomDatum) / Size);

            // ****************************************************
            // Initialize the output segy file
            // ****************************************************
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.setUnits(project.units_feet());
            exporter.FileName = FileName;
            exporter.OutputDigi = (float) Size;
            exporter.OutputSampleCount = numSamples;
            exporter.OutputDigiScalar = 1;
            float[] vel = new float[numSamples];

            // ****************************************************
            // Prep the segy output dictionary
            // ****************************************************
            exporter.Dictionary = new Segy_Dictionary();
            exporter.Dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "CDP", DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Datum", DataType.Float, DataType.Float, 228, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Float, DataType.Float, 216, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "SampleInterval", DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "SamplesPerTrace", DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);

            // ****************************************************
            // Work through the grid and write traces
            // ****************************************************
            exporter.prepareFile();

            float[][] elev = tomo.surfaceElevation();
            double vertNodeSize = tomo.binSizeVert();
            double tomoOriginZ = tomo.originZ();

            for (int i = grid.inlineMin(); i <= grid.inlineMax(); i++) {
                // Progress runs from 0 toward 100 as inlines go from inlineMin to inlineMax.
                PercentDone = 100.0 * (i-grid.inlineMin()) / grid.numInline();
                Ensemble ensemble = new Ensemble();
                int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
                int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
                int indexCDP = ensemble.dictionary().addEntry("Trace", "CDP", DataType.Int);
                int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
                int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
                int indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Float);
                int indexD = ensemble.dictionary().addEntry("Trace", "Datum", DataType.Float);
                int indexInterval = ensemble.dictionary().addEntry("Trace", "SampleInterval", DataType.Short);
                int indexSamples = ensemble.dictionary().addEntry("Trace", "SamplesPerTrace", DataType.Short);
                for ( int c = grid.crosslineMin() ; c <= grid.crosslineMax(); c++ ) {
                    EnsembleTrace trace = ensemble.addTrace();
                    // Numbers bins row by row from 1. For example, with inlineMin 10, crosslineMin
                    // 5 and 20 crosslines, inline 12 crossline 7 gives 1 + 2·20 + 2 = 43.
                    int cdp = 1 + ((i-iFirstInline)/iInlineIncrement)*nCrosslines + ((c - iFirstCrossline)/iCrosslineIncrement);

                    double x = grid.getWorldX(i, c);
                    double y = grid.getWorldY(i, c);
                    // Sets the model's shared location state. LowerIndexX/LowerIndexY and the
                    // InterpolatedCount/InterpolatedSlowness columns read below are taken from the
                    // tomography after this call, so this call must come first for each bin.
                    tomo.setWorldLocation(x, y, true, true);
                    // Surface elevation comes from the lower-index node of the cell containing the
                    // bin, not from a horizontal interpolation.
                    float surfaceElev = elev[tomo.LowerIndexX][tomo.LowerIndexY];
                    trace.header().putInt(indexInline, i);
                    trace.header().putInt(indexCrossline, c);
                    trace.header().putInt(indexCDP, cdp);
                    trace.header().putDouble(indexX, x);
                    trace.header().putDouble(indexY, y);
                    trace.header().putDouble(indexZ, surfaceElev);
                    trace.header().putDouble(indexD, TopDatum);
                    trace.header().putInt(indexInterval, (int) Size);
                    trace.header().putInt(indexSamples, numSamples);

                    // Unlike the node path, samples above the surface or below the model base are
                    // written as 0 rather than repeating the edge count.
                    if (ExportCounts) {
                        float[] hit = tomo.InterpolatedCount;
                        for (int n = 0; n < numSamples; n++) {
                            float z = (float) TopDatum - (float) n * (float) Size;
                            boolean valueSet = false;
                            if (z >=  surfaceElev) {
                                vel[n] = 0;
                                valueSet = true;
                            }
                            if (z <= tomo.originZ()) {
                                vel[n] = 0;
                                valueSet = true;
                            }
                            if (! valueSet) {
                                // Uses the same vertical linear interpolation as the node path,
                                // applied to the column interpolated at this bin's position.
                                float indexF = (float) ((z - tomoOriginZ) / vertNodeSize);
                                int indexI = (int) (indexF);
                                float frac = indexF - indexI;
                                vel[n] = (1 - frac) * hit[indexI] + frac * hit[indexI + 1];
                            }
                        }
                        FloatArrayWrapper data = trace.data();
                        data.setSampleInterval((float) Size);
                        data.insertArray(vel, numSamples);
                    }

                    if (ExportVelocity) {
                        float[] slow = tomo.InterpolatedSlowness;
                        // Surface node index is found as in the node path, with the 0.1 nudge and
                        // clamping to 0…numZ-1, but uses the interpolated slowness column.
                        int indexSurface = (int) (0.1 + (surfaceElev - tomoOriginZ) / vertNodeSize);
                        if (indexSurface >= tomo.numZ()) {
                            indexSurface = tomo.numZ() - 1;
                        }
                        indexSurface = Math.max(indexSurface, 0);
                        double surfaceVel = 1000 / slow[indexSurface];
                        for (int n = 0; n < numSamples; n++) {
                            float z = (float) TopDatum - (float) n * (float) Size;
                            boolean valueSet = false;
                            if (z >=  surfaceElev) {
                                vel[n] = (float) surfaceVel;
                                valueSet = true;
                            }
                            // Applied after the surface check, so a surface at or below originZ
                            // yields the base velocity for those samples.
                            if (z <= tomo.originZ()) {
                                vel[n] = 1000 / slow[0];
                                valueSet = true;
                            }
                            if (! valueSet) {
                                float indexF = (float) ((z - tomoOriginZ) / vertNodeSize);
                                int indexI = (int) (indexF);
                                float frac = indexF - indexI;
                                // Slowness is interpolated first and then inverted, as in the node
                                // path, so both paths give the same values at matching positions.
                                double s = (1 - frac) * slow[indexI] + frac * slow[indexI + 1];
                                double v = 1000 / s;
                                vel[n] = (float) v;
                            }
                        }
                        FloatArrayWrapper data = trace.data();
                        data.setSampleInterval((float) Size);
                        data.insertArray(vel, numSamples);
                    }
                }
                // One ensemble per inline, holding a trace for every crossline from crosslineMin
                // to crosslineMax.
                exporter.appendEnsemble(ensemble, false);

            }
            return true;
        } catch (Exception error) {
            // Failures are recorded with ExceptionMonitor and reported to the caller through
            // work's false return.
            ExceptionMonitor.add(error);
            return (false);
        }
    }
}
