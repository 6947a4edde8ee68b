/*
 * Builds a pair of output traces for each input trace within MaxOff, fills a velocity cube around
 * a shot from the tomography model, and advances a chosen wave propagator through time. The
 * wavefield sampled at each receiver is written into the second trace of each pair. recomputeWEQC
 * runs the whole sequence: it sorts and copies the input, sizes the model from MaxOff, BinSize,
 * NodeBufferCount, the elevations and the deepest tomography node, then fills the velocities,
 * snaps TimeStep, prepares the propagator and loops over output samples. The ensembles, the model
 * and the public parameters are shared state, and TimeStep is rewritten on each run.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;

public class WaveEquationTest
{
    //==========================================================
    // Empty Ensemble
    //==========================================================
    protected Ensemble m_emptyEnsemble = new Ensemble();
    public Ensemble emptyEnsemble() {  return m_emptyEnsemble; }

    //==========================================================
    // Output Ensemble (2 traces for each input trace within MaxOff)
    //==========================================================
    protected Ensemble m_ensembleApplied = new Ensemble();
    public Ensemble ensembleApplied() { return m_ensembleApplied; }

    //==========================================================
    // Input Ensemble - traces with shot and receiver geometry
    //==========================================================
    protected Ensemble m_ensembleWEC = new Ensemble();
    public Ensemble ensembleWEC() { return m_ensembleWEC; }

    //==========================================================
    // Velocity model used for propagation
    //==========================================================
    protected Model3D m_model = new Model3D();
    public Model3D model() { return m_model; }

    /**
     * All three propagators are created up front; PropagationMethod picks which one recomputeWEQC
     * prepares and advances.
     */
    public Propagator_Igor Igor = new Propagator_Igor();
    public Propagator_Chelsea Chelsea = new Propagator_Chelsea();
    public Propagator_Darrell Darrell = new Propagator_Darrell();

    //==========================================================
    // Simulation parameters
    //==========================================================
    public double MaxOff = 1000.0;        // Maximum offset to use
    /**
     * Output trace length, in the same units as the input sample interval.
     */
    public double MaxTime = 300.0;
    /**
     * Model node spacing in world units; also sets the horizontal and vertical node counts.
     */
    public double BinSize = 50.0;
      /**
       * Requested internal step; recomputeWEQC overwrites it with a whole fraction of the sample
       * interval.
       */
      public double TimeStep = 0.25;
    /**
     * Extra nodes added around the area of interest; also passed as the sponge width.
     */
    public int NodeBufferCount = 10;
    public int PropagationMethod = 0;    // Igor = 0    Chelsea = 1    Darrell = 2 or 3


    /**
     * Expects m_ensembleWEC to be filled and the project's tomography model to be available.
     * Results are left in m_ensembleApplied and m_model, and any exception goes to
     * ExceptionMonitor.
     */
    public void recomputeWEQC()
    {
        try
        {
            String table = "Trace";
            String column = "Axis";

            // Sorting by offset makes the trace index n, which later sets the Axis header, follow
            // increasing offset.
            m_ensembleWEC.sortDouble(0, "Trace", "Offset");
            m_ensembleApplied.clearTraces(false);

            // Each ensemble gets its own header entries, so the column indexes for input and
            // output are kept separately.
            int indexAxis = m_ensembleApplied.dictionary().addEntry(table, column, DataType.Double);

            int indexOffset_Input    = m_ensembleWEC.dictionary().addEntry("Trace", "Offset", DataType.Double);
            int indexOffset          = m_ensembleApplied.dictionary().addEntry("Trace", "Offset", DataType.Double);

            int indexSrcX_Input      = m_ensembleWEC.dictionary().addEntry("Shot", "Easting", DataType.Double);
            int indexSrcX            = m_ensembleApplied.dictionary().addEntry("Shot", "Easting", DataType.Double);

            int indexSrcY_Input      = m_ensembleWEC.dictionary().addEntry("Shot", "Northing", DataType.Double);
            int indexSrcY            = m_ensembleApplied.dictionary().addEntry("Shot", "Northing", DataType.Double);

            int indexSrcZ_Input      = m_ensembleWEC.dictionary().addEntry("Shot", "Elevation", DataType.Double);
            int indexSrcZ            = m_ensembleApplied.dictionary().addEntry("Shot", "Elevation", DataType.Double);

            int indexRecX_Input      = m_ensembleWEC.dictionary().addEntry("Receiver", "Easting", DataType.Double);
            int indexRecX            = m_ensembleApplied.dictionary().addEntry("Receiver", "Easting", DataType.Double);

            int indexRecY_Input      = m_ensembleWEC.dictionary().addEntry("Receiver", "Northing", DataType.Double);
            int indexRecY            = m_ensembleApplied.dictionary().addEntry("Receiver", "Northing", DataType.Double);

            int indexRecZ_Input      = m_ensembleWEC.dictionary().addEntry("Receiver", "Elevation", DataType.Double);
            int indexRecZ            = m_ensembleApplied.dictionary().addEntry("Receiver", "Elevation", DataType.Double);


            double axis = 0.0;
            double minElevation = Double.MAX_VALUE;
            double maxElevation = -Double.MAX_VALUE;
            double shotX = 0.0;
            double shotY = 0.0;
            double shotZ = 0.0;

            //==========================================================
            // Work arrays sized from the sample interval and length of the input traces
            //==========================================================
            float[] outputArray = new float[2];
            float[] inputArray = new float[2];

            float digi = 4.0f;
            int numOutputSamples = 20;

            //==========================================================
            // Copy each input trace, cut or padded to MaxTime, into the output ensemble.
            //==========================================================
            for(int n = 0; n < m_ensembleWEC.traceCount(); n++)
            {
                EnsembleTrace t = m_ensembleWEC.trace(n);

                // Arrays are reallocated only when the length changes, so traces of equal length
                // reuse them.
                if(inputArray.length != t.data().length())
                {
                    inputArray = new float[t.data().length()];
                }
                t.data().copyToArray(inputArray);

                digi = t.data().getSampleInterval();
                // Rounds to the nearest sample count: MaxTime 300 at digi 4 gives 75.5, truncated
                // to 75.
                numOutputSamples = (int) (0.5 + MaxTime / digi);
                if(outputArray.length != numOutputSamples)
                {
                    outputArray = new float[numOutputSamples];
                }

                for(int s=0; s < outputArray.length; s++)
                {
                    outputArray[s] = 0.0f;
                }

                // A shorter input leaves zeros after its last sample, and a longer one is cut at
                // MaxTime.
                for(int s=0; s <  Math.min(numOutputSamples, inputArray.length); s++)
                {
                    outputArray[s] = inputArray[s];
                }

                double offset = t.header().getDouble(indexOffset_Input);

                //==========================================================
                // Add a pair of traces: the first keeps the input data, the second later receives the simulated wavefield
                //==========================================================
                if(offset < MaxOff)
                {
                    // The pair is appended in order, so the m = 1 copies land at odd indices 1, 3,
                    // 5 and so on. Their Axis values straddle the input index: n = 3 gives 2.85
                    // and 3.15.
                    for(int m = 0; m <= 1; m++)
                    {
                        axis = n - 0.15;
                        if(m == 1)
                        {
                            axis = n + 0.15;
                        }
                        EnsembleTrace t1 = m_ensembleApplied.addTrace();

                        t1.data().setSampleInterval(digi);

                        t1.data().insertArray(outputArray, numOutputSamples);

                        // Overwritten on each accepted trace, so the model is centred on the shot
                        // of the last trace within MaxOff. Elevation limits cover both the sources
                        // and receivers of accepted traces.
                        shotX = t.header().getDouble(indexSrcX_Input);
                        shotY = t.header().getDouble(indexSrcY_Input);
                        shotZ = t.header().getDouble(indexSrcZ_Input);
                        minElevation = Math.min(minElevation, t.header().getDouble(indexSrcZ_Input));
                        minElevation = Math.min(minElevation, t.header().getDouble(indexRecZ_Input));
                        maxElevation = Math.max(maxElevation, t.header().getDouble(indexSrcZ_Input));
                        maxElevation = Math.max(maxElevation, t.header().getDouble(indexRecZ_Input));

                        t1.header().putDouble(indexAxis, axis);
                        t1.header().putDouble(indexSrcX, t.header().getDouble(indexSrcX_Input));
                        t1.header().putDouble(indexSrcY, t.header().getDouble(indexSrcY_Input));
                        t1.header().putDouble(indexSrcZ, t.header().getDouble(indexSrcZ_Input));
                        t1.header().putDouble(indexRecX, t.header().getDouble(indexRecX_Input));
                        t1.header().putDouble(indexRecY, t.header().getDouble(indexRecY_Input));
                        t1.header().putDouble(indexRecZ, t.header().getDouble(indexRecZ_Input));
                        t1.header().putDouble(indexOffset, t.header().getDouble(indexOffset_Input));
                    } //end for m
                } //end if

            } //end for n


            // With NodeBufferCount 10, MaxOff 1000 and BinSize 50, the radius is 30 nodes, giving
            // 61 nodes across, which spans 1500 on each side of the shot.
            int radius = NodeBufferCount + (int)(MaxOff / BinSize);
            int numNodesHorz = 1 + 2*radius;
            Tomo_VNS vns = RefractionStaticsProject.singleton().getTomo_VNS();
            float[] node = vns.nodeDepth();
            // The last entry of the tomography node depths is taken as the deepest layer.
            float maxDepth = node[node.length-1];

            // The model bottom lies maxDepth plus the buffer below the lowest elevation. For
            // elevations 400 to 500 and maxDepth 300, minZ is -400, giving 18 + 10 = 28 vertical
            // nodes.
            double minZ = minElevation - maxDepth;
            minZ -= NodeBufferCount * BinSize;

            int numNodesVert = NodeBufferCount + (int)((maxElevation - minZ)/BinSize);

            System.out.format("minElev: %f  maxElev: %f  minZ: %f  maxDepth: %f  numNodesVert: %d\n", minElevation, maxElevation, minZ, maxDepth, numNodesVert);

            double minX = shotX - radius * BinSize;
            double minY = shotY - radius * BinSize;

            m_model.setNodeCounts(numNodesHorz, numNodesHorz, numNodesVert);
            m_model.setAngle(0.0);
            m_model.setNodeSpacing(BinSize);
            m_model.setOrigin(minX, minY, minZ);

            //----------------------------------------------
            // Set velocity values for the model
            //----------------------------------------------
            float[][][] vel = m_model.array_get("Velocity");
            for(int ix = 0; ix < numNodesHorz; ix++)
            {
                for(int iy = 0; iy < numNodesHorz; iy++)
                {
                    for(int iz = 0; iz < numNodesVert; iz++)
                    {
                        double x = minX + ix * BinSize;
                        double y = minY + iy * BinSize;
                        double z = minZ + iz * BinSize;

                        vns.setWorldLocation(x, y, z, true, true);
                        double s = vns.SlownessAtWorld;
                        vel[ix][iy][iz] = (float) (1000.0 / s);
                    }
                }
            }

            //----------------------------------------------
            // Make the time step an integer fraction of the sample interval
            //----------------------------------------------
            if(TimeStep >= digi)
            {
                TimeStep = digi;
            }
            else
            {
                int fac = (int)(0.5 + digi / TimeStep);
                TimeStep = digi / fac;
            }

            //----------------------------------------------
            // Prepare model for simulation
            //----------------------------------------------
            if(PropagationMethod == 0)
            {
                Igor.prepareForPropagation(m_model, shotX, shotY, shotZ, TimeStep);
                Igor.prepareSponge(m_model, NodeBufferCount, 0.5);
            }

            if(PropagationMethod == 1)
            {
                Chelsea.prepareForPropagation(m_model, shotX, shotY, shotZ, TimeStep);
                Chelsea.prepareSponge(m_model, NodeBufferCount, 0.5);
            }

            if(PropagationMethod == 2)
            {
                Darrell.prepareForPropagation(m_model, shotX, shotY, shotZ, TimeStep);
                Darrell.prepareSponge(m_model, NodeBufferCount, 0.006);
            }

            if(PropagationMethod == 3)
            {
                Darrell.prepareForPropagation(m_model, shotX, shotY, shotZ, TimeStep);
                Darrell.prepareSponge(m_model, NodeBufferCount, 0.006);
            }


            //----------------------------------------------
            // Sample the wavefield at each receiver, then advance the wave by one output sample interval.
            //----------------------------------------------
            for(int s=0; s < numOutputSamples; s++)
            {
                System.out.println(String.format("%3d  of  %3d samples digi: %f  TimeStep: %f", s, numOutputSamples, digi, TimeStep));

                // Starts at index 1 and steps by 2, so only the second trace of each pair receives
                // simulated values.
                for(int n=1; n < m_ensembleApplied.traceCount(); n += 2)
                {
                    EnsembleTrace t = m_ensembleApplied.trace(n);

                    double rx = t.header().getDouble(indexRecX);
                    double ry = t.header().getDouble(indexRecY);
                    double rz = t.header().getDouble(indexRecZ);
                    // Positions the model at the receiver so the interpolated read on the next
                    // lines uses that location.
                    m_model.setWorldCoordinates(rx, ry, rz, true);

                    // The whole trace is copied out, one sample is replaced and the trace is
                    // written back, leaving the earlier samples unchanged.
                    t.data().copyToArray(outputArray);

                    outputArray[s] = m_model.getInterpolatedValue("pfield_time");

                    t.data().insertArray(outputArray, outputArray.length);
                } //end for n


                // Each call advances the model by one output sample interval, digi; methods 2 and
                // 3 differ only in the last argument passed to Darrell.propagate.
                if(PropagationMethod == 0)
                {
                    Igor.propagate(m_model, digi);
                }

                if(PropagationMethod == 1)
                {
                    Chelsea.propagate(m_model, digi);
                }

                if(PropagationMethod == 2)
                {
                    Darrell.propagate(m_model, digi, 0);
                }

                if(PropagationMethod == 3)
                {
                    Darrell.propagate(m_model, digi, 1);
                }
            } //end for s
        } //end try
        catch(Exception ex)
        {
            // Any traces and model values already built are kept when an exception stops the run.
            ExceptionMonitor.add(ex);
        } //end catch
    }



} //end main class()
