/*
 * Models flat horizontal layers of given thickness and velocity. For each layer it tabulates the
 * two-way travel time and source-receiver offset of rays reflected from the layer's base, applying
 * Snell's law through the layers above. compute() fills those tables after layers are added or
 * set, valid() reports whether it succeeded, and getTime() interpolates a time for a given offset.
 * One shared instance is handed out by singleton(). generate() does not use the layer model: it
 * fills an ensemble's traces with random noise plus a single wavelet near 1000 ms.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class SyntheticLayerGenerator
{
    /**
     * Number of ray angles tabulated per layer, spread from vertical up to 60 degrees.
     */
    protected static int Count = 200;
    
    public class Layer
    {
        public double Velocity = 1000.0;
        public double Thickness = 1000.0;
        
        /**
         * Highest angle index whose ray passed through all layers above; entries 0..MaxValidIndex
         * hold usable Offset and TravelTime values.
         */
        public int MaxValidIndex = 0;
        public double [] Angle = new double[Count];           // Angle is angle within the current layer.
        public double [] RayLength = new double[Count];
        public double [] Offset = new double[Count];    // Offset added to previous offsets
        public double [] TravelTime = new double[Count];// TravelTime added to previous times.
        
        /**
         * Finds the tabulated segment with Offset[a] <= offset < Offset[a+1] and interpolates the
         * time linearly. Example: offsets 100 and 200 with times 500 and 520 give 510 at offset
         * 150. Offsets outside the tabulated range, or a layer not yet computed, return -9999.
         */
        public double getTime(double offset)
        {
            try
            {
                for(int a = 0; a < MaxValidIndex; a++)
                {
                    if(offset >= Offset[a] && offset < Offset[a + 1])
                    {
                        double s = (offset - Offset[a]) / (Offset[a + 1] - Offset[a]);
                        double time = s * (TravelTime[a + 1] - TravelTime[a]) + TravelTime[a];
                        return(time);
                    }
                }
                return(-9999); // NaN
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return(-9999); // NaN
            }
        }
    }
    
    public ArrayList<Layer> LayerList = new ArrayList<>();
    
    protected boolean m_dirty = true;
    protected boolean m_valid = false;
    
    /**
     * Valid indicates whether a valid layer model is available. It is cleared by clearLayers(), add()
     * and compute().
     * @return valid
     */
    public boolean valid()
    {
        return(m_valid);
    }
    
    /**********************************************************************
    **
    **      Singleton
    **
    ***********************************************************************/
        protected static SyntheticLayerGenerator m_singleton = null;

        /**
         * Creates the shared instance on the first call and returns the same one afterwards.
         */
        public static SyntheticLayerGenerator singleton()
        {
            try
            {
                if(m_singleton == null) m_singleton = new SyntheticLayerGenerator();
                return(m_singleton);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return(null);
            }
        }
    /**********************************************************************
    **
    **      Singleton
    **
    ***********************************************************************/
    
    public int count()
    {
        return(LayerList.size());
    }
    
    public double getTime(int layer, double offset)
    {
        // A layer index outside the list throws IndexOutOfBoundsException, since nothing here
        // catches it.
        return(LayerList.get(layer).getTime(offset));
    }
    
    public void clearLayers()
    {
        m_dirty = true;
        m_valid = false;
        LayerList.clear();
    }
    
    /**
     * Trims from the end, or pads with default layers of thickness 1000 and velocity 1000, until
     * the list has num entries; num below 1 is ignored.
     */
    public void setLayerCount(int num)
    {
        try
        {
            if(num < 1) return;

            while(LayerList.size() > num)
            {
                LayerList.remove(LayerList.size() - 1);
            }

            while(LayerList.size() < num)
            {
                LayerList.add(new Layer());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void setLayer(int n, double t, double v)
    {
        try
        {
            LayerList.get(n).Velocity = v;
            LayerList.get(n).Thickness = t;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void add(double thickness, double vel)
    {
        try
        {
            m_dirty = true;
            m_valid = false;

            for(Layer layer : LayerList)
            {
                // Raises the new velocity to at least 10 above every existing layer. Example:
                // existing 1500 and 2000 with vel 1800 give 2010. Because each new layer is faster
                // than all layers above it, the Snell test in compute() passes for the shallower
                // layers.
                vel = Math.max(vel, layer.Velocity + 10);
            }

            Layer l = new Layer();
            l.Thickness = thickness;
            l.Velocity = vel;
            LayerList.add(l);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void compute()
    {
        try
        {
            m_valid = false;
            if(LayerList.size() < 1) return;

            double maxAngle = 1.0471975511965976; // 60 degrees. All angles are relative to the vertical.
            for(int n = 0; n < LayerList.size(); n++) // For each layer.
            {
                Layer currentLayer = LayerList.get(n);
        
                // The angle step is 60 degrees over Count - 1 intervals, so index 0 is vertical
                // and index Count - 1 is exactly 60 degrees.
                double deltaAngle = maxAngle / (Count - 1);
                for(int a = 0; a < Count; a++)
                {
                    currentLayer.TravelTime[a] = -9999;
                    
                    currentLayer.Angle[a] = deltaAngle * a;
                    currentLayer.RayLength[a] = currentLayer.Thickness / Math.cos(currentLayer.Angle[a]);
                    // This is the current layer's own contribution: the horizontal distance down
                    // and back up, and the two-way time. The factor 2000 doubles the path and
                    // converts seconds to milliseconds. Example: thickness 1000 and velocity 1000
                    // with a vertical ray give 2000 ms and zero offset.
                    double sumOffset = 2 * currentLayer.Thickness * Math.tan(currentLayer.Angle[a]);
                    double sumTime = 2000 * currentLayer.RayLength[a] / currentLayer.Velocity;
                    boolean okay = true;
                    for(int k = n - 1; okay && k >= 0; k--)
                    {
                        Layer layer = LayerList.get(k);
                        
                        // Snell's law carries the ray's angle up into layer k. A sine of 1 or more
                        // means the ray cannot exist there, so the loop stops and this angle keeps
                        // time -9999. Because the sine grows with angle, failed angles form a
                        // tail, which leaves the valid ones contiguous from index 0.
                        double sinAngleK = Math.sin(currentLayer.Angle[a]) * layer.Velocity / currentLayer.Velocity;
                        okay = sinAngleK < 1;
                        
                        if(okay)
                        {
                            double angle = Math.asin(sinAngleK);
                            double rayLength = layer.Thickness / Math.cos(angle);
                            double time = 2000 * rayLength / layer.Velocity;
                            double offset = 2 * layer.Thickness * Math.tan(angle);
                            
                            sumTime += time;
                            sumOffset += offset;
                        }
                    }
                    if(okay)
                    {
                        currentLayer.MaxValidIndex = a;
                        currentLayer.TravelTime[a] = sumTime;
                        currentLayer.Offset[a] = sumOffset;
                    }
                }
            }
            m_valid = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void generate(Ensemble e,
            int numTraces, double maxOffset, float t0, float digi, int numSamples)
    {
        try
        {
            //required for synthetic data generation
            double freq = 30;   //hz for wavelet
            // With dt in squared milliseconds, scalar*dt equals (pi*f*t)² with t in seconds, which
            // is the Ricker wavelet's argument.
            double scalar = 9.869604401089357e-06 * freq * freq; // pi^2 * 1e-6 (times in milliseconds)

            float [] data = new float[numSamples];

                // Nothing is generated unless the ensemble dictionary has a Trace Offset entry.
                if(!e.dictionary().containsEntry("Trace", "Offset")) return;
                
                int indexOffset = e.dictionary().getEntryIndex("Trace", "Offset");
                
                for(int n = 0; n < e.traceCount(); n++)
                {
                    EnsembleTrace trace = e.trace(n);

                    trace.header().getDouble(indexOffset);

                    // Uniform noise in [-0.125, 0.125], redrawn for each trace into the same
                    // buffer.
                    for(int s = 0; s < data.length; s++)
                        data[s] = 0.25f * (float)(0.5 - Math.random());

                    // just a basement reflector at 1000 milliseconds
                    double time = 1000;
                    // A per-trace jitter of up to 25 ms either way moves the event, while the
                    // trace's first sample is still labelled t0. The wavelet peaks where time0 +
                    // digi*s equals 1000, for example at sample 250 with t0 0, digi 4 and no
                    // jitter.
                    float time0 = t0 + 50 * (float)(0.5 - Math.random());
                    for(int s = 0; s < data.length; s++)
                    {
                        double dt = Math.abs(time - (time0 + digi * s));
                        dt = dt * dt;
                        float d = (float)((1 - 2 * scalar * dt) * Math.exp(-dt * scalar));   //a ricker wavelet!
                        data[s] += 1.0f * d;
                    }

                    trace.data().insertArray(data, numSamples);
                    trace.data().setFirstSampleCoord(t0);
                    trace.data().setSampleInterval(digi);
                }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
