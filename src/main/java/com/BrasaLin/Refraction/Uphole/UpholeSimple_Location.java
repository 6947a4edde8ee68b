/*
 * Models one uphole as depth and time picks and derives velocity and time from them. Picks are
 * appended through add_depth_time or add_depth_vint, which insert a surface pick first when the
 * list is empty. time_at_depth interpolates piecewise-linearly between picks, and the velocity
 * methods build on it, either as a ±2 finite difference or as a Gaussian-weighted fit.
 * compute_vint stores the finite-difference velocity on each pick, and compute_vint_interp_arrays
 * samples velocity and time on a regular depth grid. Painting and world ranges switch on
 * supplementalData, 1000 for depth-time and 2000 for depth-velocity; mode 2000 draws the sampled
 * arrays, so they must be computed before that mode is painted.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Uphole at a single location: depth/time picks, with derived interval velocity
 * and time arrays, paintable as a depth-time or depth-velocity plot.
 */
public class UpholeSimple_Location implements Java2D_PaintableInterface {

    /**
     * Map position of the uphole as given to the constructor; no other method in this class reads
     * these three values.
     */
    public double Easting;
    public double Northing;
    public double Elevation;
    public boolean DefineUsingDepthTime = true;
    /**
     * Picks in the order they were added. time_at_depth assumes depths increase along the list, so
     * callers must add shallow picks first.
     */
    public ArrayList<UpholeSimple_Entry> List = new ArrayList<>();
    /**
     * Grows to the deepest depth passed to either add method. Because it starts at 1.0, it never
     * drops below that.
     */
    public double MaxDepth = 1.0;
    /**
     * Depth span of the Velocity and Time arrays, and the bottom of the vertical world range.
     * DeltaDepth is the spacing, so sample n sits at depth n*DeltaDepth.
     */
    public double ArrayDepth = 1.0;
    public double DeltaDepth;
    /**
     * Null until compute_vint_interp_arrays runs. Painting mode 2000 walks Velocity, so compute
     * the arrays before painting that mode.
     */
    public double[] Velocity;
    public double[] Time;
    
    // save the easting, defining the time and velocity arrays is done
    // as picks are added.
    public UpholeSimple_Location(double x, double y, double z) {
        // save the easting
        Easting = x;
        Northing = y;
        Elevation = z;
    }

    // simple get of depth
    public double max_depth() {
        try {
            return MaxDepth;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    
    /**
     * Overwrites each pick's VInt with the finite-difference velocity from velocity_at_depth,
     * including the -9999 set by add_depth_time. The velocity world range reads VInt, so run this
     * before ranging mode 2000.
     */
    public void compute_vint() {
        try {
            // loop all entries and compute the vint value
            for(UpholeSimple_Entry e : List) {
                e.VInt = this.velocity_at_depth(e.Depth);
            }
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Samples num evenly spaced depths from 0 to max_depth inclusive. For example, num 101 and
     * max_depth 50 give DeltaDepth 0.5 and put the last sample at 50. vert_scalar becomes the
     * Gaussian width used by the weighted fit.
     */
    public void compute_vint_interp_arrays(int num, double max_depth, double vert_scalar) {
        try {
            // start by setting the depth range for these arrays
            ArrayDepth = max_depth;
            
            Velocity = new double[num];
            Time = new double[num];
            
            DeltaDepth = ArrayDepth / (num - 1);
            
            for(int n = 0; n < num; ++n) {
                
                Velocity[n] = velocity_at_depth_method1(n * DeltaDepth, vert_scalar);
                Time[n] = time_at_depth(n * DeltaDepth);
            }
                
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the inverse of a weighted least-squares slowness. Depth and time offsets are taken
     * relative to the interpolated point at depth, and each pick is weighted by
     * exp(-(distance/depthRange)^2). Fitting t = s*d through that point gives s = sum(w d t)/sum(w
     * d d), so the returned sum(w d d)/sum(w d t) is the velocity.
     */
    public double velocity_at_depth_method1(double depth, double depthRange) {
        try {
            
            // With fewer than three picks, fall back to the ±2 finite difference.
            if(List.size() < 3) {
                return velocity_at_depth(depth);
            }
            
            // computed weighted average of regression
            
            double sumWDD = 0;
            double sumWDT = 0;
            
            double time = time_at_depth(depth);
            
            // now we loop over all points and combine into the
            // regression
            for(UpholeSimple_Entry e : List) {
                
                // compute the weight
                double diffDepth = Math.abs(depth - e.Depth);
                double scalar = diffDepth / depthRange;
                // A pick exactly depthRange away gets weight exp(-1), about 0.37; one twice as far
                // gets exp(-4), about 0.018.
                double w = Math.exp(-scalar * scalar);
                
                double d = (e.Depth - depth);
                // Pick times are in milliseconds. The 0.001 turns the difference into seconds, so
                // the ratio comes out in depth units per second.
                double t = 0.001 * (e.TimeCorrected - time);
                
                // Sum(x*y)/Sum(x*x)
                
                sumWDD += w * d * d;
                sumWDT += w * d * t;
                
            }
            
            return sumWDD / sumWDT;
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 1.0;
    }
    
    
    /**
     * Nearest-sample lookup: adding 0.5 before truncating rounds to the closest index, so
     * DeltaDepth 2 and depth 5 give index 3. Depths outside the array clamp to the first or last
     * sample.
     */
    public double velocity_at_depth_using_array(double depth) {
        try {
            
            int index = (int)(0.5 + depth / DeltaDepth);
            index = Math.max(index, 0);
            index = Math.min(index, Velocity.length - 1);
            return Velocity[index];
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    // find interval velocity at a given depth
    public double velocity_at_depth(double depth) {
        try {

            // Central difference over a 4-unit window, with the top end clamped at the surface;
            // the 1000 converts millisecond times to per second. With picks (0,0),(10,5),(30,13)
            // at depth 20, d1 18 gives t1 8.2 and d2 22 gives t2 9.8, so v = 1000*4/1.6 = 2500.
            double d1 = Math.max(depth - 2, 0);
            double d2 = depth + 2;

            double t1 = time_at_depth(d1);
            double t2 = time_at_depth(d2);

            double v = 1000.0 * (d2 - d1) / (t2 - t1);

            return v;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    // simple find time at depth
    public double time_at_depth(double depth) {
        try {

            // With no picks, or at the surface (below 0.01), the time is zero.
            if (List.size() < 1) {
                return 0;
            }

            if (depth < .01) {
                return 0;
            }

            int num = List.size();

            {

                // Above the first pick, or when there is only one pick, time scales linearly from
                // the origin using that pick's average velocity, which reduces to depth * t0/d0.
                if ((num == 1) || (depth <= List.get(0).Depth)) {
                    double v = 1000.0 * List.get(0).Depth / List.get(0).TimeCorrected;
                    return 1000.0 * depth / v;
                }
                
                // Interpolates linearly inside the first pair of picks that brackets depth. For
                // example, picks (10,5),(30,13) at depth 20 give 5 + 8*10/20 = 9.
                for(int n = 1; n < num; ++n) {

                    double d1 = List.get(n - 1).Depth;
                    double t1 = List.get(n - 1).TimeCorrected;

                    double d2 = List.get(n).Depth;
                    double t2 = List.get(n).TimeCorrected;

                    if ((depth >= d1) && (depth <= d2)) {
                        return t1 + (t2 - t1) * (depth - d1) / (d2 - d1);
                    }

                }
                
                // Deeper than the last pick, the time is extrapolated along the slope of the last
                // two picks.
                int n = List.size() - 1;

                double d1 = List.get(n - 1).Depth;
                double t1 = List.get(n - 1).TimeCorrected;

                double d2 = List.get(n).Depth;
                double t2 = List.get(n).TimeCorrected;

                return t1 + (t2 - t1) * (depth - d1) / (d2 - d1);
                
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    // add a new entry (to end of list) and defined by depth and vint
    public void add_depth_vint(double d, double vint) {
        try {

            this.MaxDepth = Math.max(MaxDepth, d);

            // The first call seeds a surface pick at depth 0 and time 0, so the new pick's time
            // can be accumulated from it.
            if (this.List.size() < 1) {

                this.List.add(new UpholeSimple_Entry(0, 0, 0, vint));
            }

            int num = this.List.size();

            // Time accumulates from the previous pick's Time. After the seed, depth 10 at vint
            // 2000 gives 0 + 1000*10/2000 = 5 ms; a following depth 30 at vint 4000 adds 5 to
            // reach 10.
            double t = this.List.get(num - 1).Time;
            double dist = d - this.List.get(num - 1).Depth;

            t = t + 1000 * dist / vint;

            this.List.add(new UpholeSimple_Entry(d, t, t, vint));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // add a new entry (to end of list) and defined by depth and time
    public void add_depth_time(double d, double t) {
        try {

            // MaxDepth records d before the shallow snap below changes it.
            this.MaxDepth = Math.max(MaxDepth, d);

            // Picks shallower than 1 snap to the surface point (0,0).
            if (d < 1) {
                d = 0;
                t = 0;
            }

            // An empty list gets a surface pick first only when the new pick lies below depth 1; a
            // first pick at exactly 1 stays the first entry. VInt holds -9999 until compute_vint
            // overwrites it.
            if (this.List.size() < 1) {
                if (d > 1) {
                    this.List.add(new UpholeSimple_Entry(0, 0, 0, -9999));
                }
            }

            this.List.add(new UpholeSimple_Entry(d, t, t, -9999));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the image as needing a redraw on every request.
     */
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData) {
        return true;
    }

    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData) {
        return 1;
    }

    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
        try {

            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;

            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();

            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();
            
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
            g2d.setColor(Color.BLACK);
            
            // Mode 2000 is the depth-velocity plot: x is velocity and y is depth.
            if(supplementalData == 2000) {

                double priorv = 0;
                
                // Draws a black staircase of interval velocities from the raw Time of each
                // consecutive pick pair. Each interval is a vertical run at its velocity from the
                // upper to the lower pick depth. From the second interval on, a horizontal step at
                // the upper pick depth joins it to the previous velocity.
                for(int n = 1; n < List.size(); ++n) {
                    
                    UpholeSimple_Entry e1 = List.get(n - 1);
                    UpholeSimple_Entry e2 = List.get(n);
                    
                    double v = 1000.0 * (e2.Depth - e1.Depth) / (e2.Time - e1.Time);
                    
                    // draw vertical
                    
                    int ix1 = (int)(scaleX * v + shiftX);
                    int iy1 = (int)(scaleY * e1.Depth + shiftY);
                    
                    int ix2 = (int)(scaleX * v + shiftX);
                    int iy2 = (int)(scaleY * e2.Depth + shiftY);
                    
                    g2d.drawLine(ix1, iy1, ix2, iy2);

                    if(n >= 2) {
                        // draw horizontal
                        ix1 = (int)(scaleX * priorv + shiftX);
                        iy1 = (int)(scaleY * e1.Depth + shiftY);
                        
                        ix2 = (int)(scaleX * v + shiftX);
                        iy2 = (int)(scaleY * e1.Depth + shiftY);
                        
                        g2d.drawLine(ix1, iy1, ix2, iy2);
                    }

                    priorv = v;
                    
                }
                
                g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
                g2d.setColor(Color.BLUE);
                
                // Overlays the sampled Velocity array in blue as a polyline through depths
                // n*DeltaDepth. Any segment with an infinite or NaN end is dropped.
                for(int n = 1; n < Velocity.length; ++n) {
                    
                    double v1 = Velocity[n - 1];
                    double v2 = Velocity[n];
                    
                    boolean bad = Double.isInfinite(v1)||Double.isNaN(v1);
                    bad |= Double.isInfinite(v2)||Double.isNaN(v2);
                    
                    if(!bad) {
                        int ix1 = (int) (scaleX * v1 + shiftX);
                        int iy1 = (int) (scaleY * DeltaDepth * (n - 1) + shiftY);

                        int ix2 = (int) (scaleX * v2 + shiftX);
                        int iy2 = (int) (scaleY * DeltaDepth * n + shiftY);

                        g2d.drawLine(ix1, iy1, ix2, iy2);
                    }
                    
                }
                
            }

            // Mode 1000 is the depth-time plot: a 9-pixel circle centred on each pick's corrected
            // time and depth.
            if(supplementalData == 1000) {

                for(UpholeSimple_Entry e : List) {

                    int ix1 = (int)(scaleX * e.TimeCorrected + shiftX);
                    int iy1 = (int)(scaleY * e.Depth + shiftY);

                    g2d.drawOval(ix1 - 4, iy1 - 4, 9, 9);

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {
        // method not supported
    }
    
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
    {

    }

    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
        try {

            // The depth axis always covers the surface down to ArrayDepth, then widens to reach
            // every pick.
            rangeY.expandRange(0);
            rangeY.expandRange(ArrayDepth);
            
            if(supplementalData == 1000) {
                for (UpholeSimple_Entry e : List) {
                    rangeX.expandRange(e.Time);
                    rangeY.expandRange(e.Depth);
                }
            }
            
            if(supplementalData == 2000) {
                for (UpholeSimple_Entry e : List) {
                    // VInt is set by compute_vint, so run that first for this range to use
                    // computed velocities.
                    rangeX.expandRange(e.VInt);
                    rangeY.expandRange(e.Depth);
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
