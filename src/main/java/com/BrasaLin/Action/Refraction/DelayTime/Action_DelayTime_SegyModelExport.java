/*
 * Builds a layered velocity model from the refraction statics project and writes it to
 * DelayTimeVelocity.segy in the project folder, one ensemble per inline and one trace per
 * crossline bin. Surface elevation, each branch's base elevation and each branch's velocity (index
 * 0 being the weathering velocity) are interpolated onto grids of the project layout. The highest
 * surface and lowest bottom then fix a vertical axis in whole sample intervals. Each bin's trace
 * holds the velocity found at each sample elevation. CdpX, CdpY, Inline, Crossline and Elevation
 * are mapped to header bytes by the exporter's dictionary and filled through the ensemble's own
 * dictionary indices.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.util.ArrayList;
import java.util.List;

public class Action_DelayTime_SegyModelExport extends Action_Base
{
    @Override
    protected void justReadFromNode()
    {
    }

    protected double GridSize = 100.0;
    protected double Buffer = 100.0;
    protected int NumSamples = 100;
    protected float SampleInterval = 10.0f;
    protected double RepVel = 10000.0;
    protected double MinWeathering = Double.MAX_VALUE;
    protected double MaxDatum = Double.MIN_VALUE;
    protected double SmoothRadius = 200.0;
    protected boolean ApplySmoother = true;
    protected int SmoothCount = 1;
    protected float []UnsmoothedVelocity;
    protected float []SmoothedVelocity;
    protected Grid3D FinalDatumGrid;
    protected float [][]FinalDatumArray;
    protected Grid3D SurfaceGrid;
    protected float [][]SurfaceArray;
    protected Grid3D WeatheringBaseGrid;
    protected float [][]WeatheringBaseArray;
    protected Grid3D WeatheringVelGrid;
    protected float [][]WeatheringVelArray;
    protected Grid3D RefractorVelGrid;
    protected float [][]RefractorVelArray;


    public Action_DelayTime_SegyModelExport()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Export segy model";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // gridRange3D is applied to the object returned by clone() here, not to the one the
            // project itself holds.
            Grid3D_Conversion project_grid = project.getGrid3D_Conversion().clone();
            Tools_RefractionStaticsProject.gridRange3D(project_grid);

            // get desired sample interval
            SampleInterval = 10.0f;
            // Metric projects use 2.5 per sample and feet projects use 10.
            if(!project.units_feet()) {SampleInterval = 2.5f;}
            int maxBranch = project.getDelayTimeData().branchAssignment().maxBranch();

            // get elevations and velocities for each branch at each i,c bin
            List<float [][]> list_z = new ArrayList<>();
            List<float [][]> list_v = new ArrayList<>();
            Grid3D g = new Grid3D(project_grid);
            // The first grid is kept only to turn bin indices into world X and Y for the trace
            // headers.
            Grid3D grid_elev = g;
            Tools_RefractionStaticsProject.interpolateGrid(g, "Elevation", 2);  // TODO - hard-coded value
            list_z.add(g.data());
            for(int b=1; b<=maxBranch; b++) {
                g = new Grid3D(project_grid);
                Tools_RefractionStaticsProject.interpolateGrid(g, Pecos.getColNameElev(b), 2);
                list_z.add(g.data());
            }
            for(int b=0; b<=maxBranch; b++) {  // note - we start at zero for VelocityWeathering
                g = new Grid3D(project_grid);
                Tools_RefractionStaticsProject.interpolateGrid(g, Pecos.getColNameVel(b), 2);
                list_v.add(g.data());
            }

            // compute max and min elevations for all bins
            float [][]surface = list_z.get(0);
            float [][]bottom = list_z.get(maxBranch);
            int numi = surface.length;
            int numc = surface[0].length;
            // The scan uses the surface for the top and the deepest branch base for the bottom, so
            // the axis covers every layer in every bin.
            float max_z = -1.0e20f;
            float min_z = +1.0e20f;
            for(int i=0; i<numi; i++) {
                for(int c=0; c<numc; c++) {
                    if(surface[i][c] > max_z) {max_z = surface[i][c];}
                    if(bottom[i][c] < min_z) {min_z = bottom[i][c];}
                }
            }

            // The top is padded by 10 samples and the bottom by 100, then both are snapped to
            // multiples of the interval. For example, with interval 10, a top of 1234 becomes
            // 1334, then k1 = 133 and max_z = 1330. A bottom of 500 becomes -500, then k2 = -50.
            // That gives NumSamples = 133 + 50 + 1 = 184.
            max_z += 10 * SampleInterval;
            int k1 = (int) (max_z / SampleInterval);
            max_z = k1 * SampleInterval;
            min_z -= 100 * SampleInterval;
            int k2 = (int) (min_z / SampleInterval);
            min_z = k2 * SampleInterval;
            // The count includes both max_z and min_z.
            NumSamples = k1 - k2 + 1;

            // allocate primary model velocity arrays
            UnsmoothedVelocity = new float[NumSamples];
            SmoothedVelocity = new float[NumSamples];


            // prepare the segy file
            Segy_Exporter exporter = new Segy_Exporter();
            exporter.FileName = project.projectPath() + "/DelayTimeVelocity.segy";
            exporter.OutputDigi = SampleInterval;
            exporter.OutputSampleCount = NumSamples;
            exporter.Dictionary = new Segy_Dictionary();
            // Each entry maps a named header field to a 4-byte integer at bytes 200, 204, 208, 212
            // and 216 of the trace header.
            exporter.Dictionary.addEntry("Trace", "CdpX", DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "CdpY", DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Inline", DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            exporter.Dictionary.addEntry("Trace", "Elevation", DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
            // These text lines record the top elevation and the step, so a reader can turn a
            // sample index back into an elevation.
            exporter.ExtraList.add("Maximum elevation = " + max_z);
            exporter.ExtraList.add("Sample interval = " + SampleInterval);
            exporter.prepareFile();

            // header fields to write
            int indexX;
            int indexY;
            int indexI;
            int indexC;
            int indexZ;

            // vertical axis: sample 0 is at max_z, samples step downward by SampleInterval

            // here is the loop to create and write each ensemble
            for(int i=0; i<numi; i++) {

                // Progress is reported per inline.
                setPercentDone((100.0 * i) / numi);

                // create the ensemble structure
                Ensemble ensemble = new Ensemble();
                // The names match the exporter dictionary entries. The returned indices are what
                // the header put calls below use.
                indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Int);
                indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Int);
                indexI = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
                indexC = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
                indexZ = ensemble.dictionary().addEntry("Trace", "Elevation", DataType.Int);

                // compute and add all traces in this ensemble
                for(int c=0; c<numc; c++) {

                    // i, c, x, y
                    double x = grid_elev.getWorldX_Indices(i, c);
                    double y = grid_elev.getWorldY_Indices(i, c);
                    
                    // zb = bottom elevation of the deepest branch
                    double v0 = list_v.get(0)[i][c];  // v[0] = weathering
                    double z0 = list_z.get(0)[i][c];  // z[0] = surface
                    double z1 = list_z.get(1)[i][c];  // z[1] = first branch elevation
                    double zb = list_z.get(maxBranch)[i][c];  // z[b] = bottom
                    double vb = list_v.get(maxBranch)[i][c];  // v[b] = bottom

                    // quantize the velocity model onto SEGY sample interval
                    for(int iz=0; iz<NumSamples; iz++) {
                        // For example, with max_z = 1330 and interval 10, sample 3 lies at
                        // elevation 1300.
                        double z = max_z - iz * SampleInterval;
                        // Above the surface the weathering velocity stays in place, because no
                        // branch band contains that elevation.
                        double v = v0;
                        if(z <= zb) {v = vb;}
                        // Band b runs from z[b-1] down to z[b] and takes the velocity of the layer
                        // above it, v[b-1]. The top band therefore gets the weathering velocity.
                        // Later bands overwrite earlier ones, so an elevation exactly on a
                        // boundary takes the lower band's value, and exactly at zb it takes
                        // v[maxBranch-1] rather than vb.
                        for(int b=1; b<=maxBranch; b++) {
                            double e1 = list_z.get(b-1)[i][c];
                            double e2 = list_z.get(b)[i][c];
                            if(z <= e1 && z >= e2) {
                                double v1 = list_v.get(b-1)[i][c];
                                double v2 = list_v.get(b)[i][c];
                                v = v1;
                                //todo interpolate
                            }
                        }
                        UnsmoothedVelocity[iz] = (float) v;
                    }

                    // create trace in ensemble
                    EnsembleTrace trace = ensemble.addTrace();
                    // The Elevation header holds the surface elevation of this bin, not max_z.
                    trace.header().putDouble(indexZ, z0);
                    trace.header().putInt(indexI, i);
                    trace.header().putInt(indexC, c);
                    trace.header().putDouble(indexX, x);
                    trace.header().putDouble(indexY, y);
                    trace.data().insertArray(UnsmoothedVelocity, NumSamples);

                }  // end c loop

                // write ensemble to disk
                boolean doClose = false;
                exporter.appendEnsemble(ensemble, doClose);

            }  // end i loop

            return true;

        } catch(Exception error) {
            // Any failure is recorded, and its message becomes the action's failure reason.
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
