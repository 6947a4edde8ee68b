/*
 * Keeps a list of uphole locations, each holding depth-time pairs, and loads or saves them in
 * three comma-separated text layouts. Every reader clears the list, groups rows into locations
 * through SelectedLocation, then rebuilds each location's depth-sampled arrays and interval
 * velocities, in that order. Map points are blended from all locations by distance weighting,
 * either at one depth into the Interpolated fields or over every depth sample into the shared Time
 * and Velocity arrays. The same object paints either location markers or the interpolated curves,
 * with supplementalData choosing which, and IsDirty is set by edits and cleared by painting.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class UpholeSimple
        implements Java2D_PaintableInterface {

    // Memory parameters
    public boolean IsDirty = true;
    /**
     * Recomputed after each read and in compute_vint_interp_arrays as the largest location depth,
     * never below 10.
     */
    public double MaxDepth = 1;      // bounds used when creating depth arrays
    // Data List
    public ArrayList<UpholeSimple_Location> List = new ArrayList<UpholeSimple_Location>();
    /**
     * The current location: readers attach depth-time pairs to it, add_location replaces it,
     * select picks the nearest one, and painting highlights it in red.
     */
    public UpholeSimple_Location SelectedLocation;

    // Interpolation arrays
    public double ArrayDepth = 1;
    /**
     * Depth step between array samples, ArrayDepth/(num-1); e.g. MaxDepth 50 gives ArrayDepth 60
     * and, with 150 samples, a step of 60/149, about 0.403.
     */
    public double DeltaDepth;
    /**
     * Depth-sampled curves filled by interpolate_arrays; they stay null until
     * compute_vint_interp_arrays allocates them, so painting the curves before that throws inside
     * the caught block.
     */
    public double[] Velocity;
    public double[] Time;
    /**
     * Value ranges over every location's velocity and time arrays, rebuilt by
     * compute_vint_interp_arrays and used as the X extents of the curve plots.
     */
    public Range_Double RangeV = new Range_Double();
    public Range_Double RangeT = new Range_Double();


    // SERIALIZATION
    //
    public void read_xyzdt(String fileName) {
        // x,y,z,depth,time

        try {
            // A missing file returns before clear, leaving the current data intact.
            if (!Tools_FileSystem.exists_file(fileName))return;
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            clear();

            // Read the file
            double oldx = -99999999, oldy = -999992929;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                boolean line_ok = false;
                if (line.length() > 0 && (!line.startsWith("#")))line_ok = true;

                if (line_ok) {
                    ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
                    // Lines with any other token count are skipped; a token that is not a number
                    // throws, and the catch abandons the rest of the file and the array rebuild
                    // below.
                    if (tokens.size() == 5) {
                        final double x = Double.parseDouble(tokens.get(0));
                        final double y = Double.parseDouble(tokens.get(1));
                        final double z = Double.parseDouble(tokens.get(2));
                        final double d = Double.parseDouble(tokens.get(3));
                        final double t = Double.parseDouble(tokens.get(4));
                        // The sentinel start values put the first row far from any real point,
                        // although a null SelectedLocation already forces a new location there.
                        final double dx = x - oldx, dy = y - oldy;
                        final double dist = Math.sqrt(dx * dx + dy * dy);
                        // A new location starts only when the row lies more than 5 units in x,y
                        // from the previous location start; e.g. (100,200) then (103,204) are
                        // exactly 5 apart, so the second pair joins the first location.
                        if (SelectedLocation == null || dist > 5) {
                            add_location(x, y, z);
                            oldx = x;
                            oldy = y;
                        }
                        // SelectedLocation cannot be null here, because the first accepted row
                        // always goes through add_location.
                        SelectedLocation.add_depth_time(d, t);
                    }
                }
            }
            reader.close();

            // The floor of 10 gives files with only shallow pairs a usable depth span.
            MaxDepth = 10;
            for (UpholeSimple_Location loc : List)
                MaxDepth = Math.max(MaxDepth, loc.max_depth());

            // Arrays use 150 samples and a vertical scalar of MaxDepth/20; e.g. MaxDepth 40 passes
            // 2.0.
            compute_vint_interp_arrays(150, MaxDepth / 20);
            compute_vint();

            System.out.println("read_simple numloc " + Integer.toString(List.size()));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as read_xyzdt but for four-column rows; every location gets elevation 0.
     */
    public void read_xydt(String fileName) {
        // x,y,depth,time

        try {
            if (!Tools_FileSystem.exists_file(fileName))return;
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            clear();

            // Read the file
            double oldx = -99999999, oldy = -999992929;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                boolean line_ok = false;
                if (line.length() > 0 && (!line.startsWith("#")))line_ok = true;

                if (line_ok) {
                    ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
                    if (tokens.size() == 4) {
                        final double x = Double.parseDouble(tokens.get(0));
                        final double y = Double.parseDouble(tokens.get(1));
                        final double d = Double.parseDouble(tokens.get(2));
                        final double t = Double.parseDouble(tokens.get(3));
                        final double dx = x - oldx, dy = y - oldy;
                        final double dist = Math.sqrt(dx * dx + dy * dy);
                        if (SelectedLocation == null || dist > 5) {
                            add_location(x, y, 0);
                            oldx = x;
                            oldy = y;
                        }
                        SelectedLocation.add_depth_time(d, t);
                    }
                }
            }
            reader.close();

            MaxDepth = 10;
            for (UpholeSimple_Location loc : List)
                MaxDepth = Math.max(MaxDepth, loc.max_depth());

            compute_vint_interp_arrays(150, MaxDepth / 20);
            compute_vint();

            System.out.println("read_simple numloc " + Integer.toString(List.size()));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads blocks: a two-value line with no current location gives Easting,Northing, and the
     * two-value lines after it are depth,time pairs for that location.
     */
    public void read_simple(String fileName) {
        try {
            if (!Tools_FileSystem.exists_file(fileName))return;
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            clear();

            // Read the file
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A blank or #-comment line ends the current block by clearing SelectedLocation,
                // so the next two-value line starts a new location; repeated blank lines do no
                // harm.
                boolean line_ok = false;
                if (line.length() > 0 && (!line.startsWith("#")))line_ok = true;

                if (line_ok) {
                    ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
                    // Lines with another token count are skipped without ending the block.
                    if (tokens.size() == 2) {
                        if (SelectedLocation == null) {
                            final double x = Double.parseDouble(tokens.get(0));
                            final double y = Double.parseDouble(tokens.get(1));
                            add_location(x, y, 0);
                        } else {
                            final double d = Double.parseDouble(tokens.get(0));
                            final double t = Double.parseDouble(tokens.get(1));
                            SelectedLocation.add_depth_time(d, t);
                        }
                    }
                } else
                    SelectedLocation = null;
            }
            reader.close();

            MaxDepth = 10;
            for (UpholeSimple_Location loc : List)
                MaxDepth = Math.max(MaxDepth, loc.max_depth());

            compute_vint_interp_arrays(150, MaxDepth / 20);
            compute_vint();

            System.out.println("read_simple numloc " + Integer.toString(List.size()));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one row per entry deeper than 0.1, with coordinates to 1 decimal and depth and time
     * to 2, plus a blank line after each location; on reload read_xyzdt ignores the blank lines
     * and regroups by the 5-unit rule, so locations within 5 units merge.
     */
    public void save_xyzdt(String fileName) {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            int numloc = 0;
            for (UpholeSimple_Location loc : List) {
                for (UpholeSimple_Entry e : loc.List)
                    if (e.Depth > 0.1) {
                        out.print(String.format("%.1f", loc.Easting));
                        out.print(",");
                        out.print(String.format("%.1f", loc.Northing));
                        out.print(",");
                        out.print(String.format("%.1f", loc.Elevation));
                        out.print(",");
                        out.print(String.format("%.2f", e.Depth));
                        out.print(",");
                        out.println(String.format("%.2f", e.Time));
                    }
                // Counts every location, including ones whose entries were all dropped by the
                // depth test.
                ++numloc;
                out.println();
            }
            out.flush();
            out.close();
            System.out.println("save_simple numloc " + Integer.toString(numloc));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same layout as save_xyzdt without the elevation column, matching read_xydt.
     */
    public void save_xydt(String fileName) {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            int numloc = 0;
            for (UpholeSimple_Location loc : List) {
                for (UpholeSimple_Entry e : loc.List)
                    if (e.Depth > 0.1) {
                        out.print(String.format("%.1f", loc.Easting));
                        out.print(",");
                        out.print(String.format("%.1f", loc.Northing));
                        out.print(",");
                        out.print(String.format("%.2f", e.Depth));
                        out.print(",");
                        out.println(String.format("%.2f", e.Time));
                    }
                ++numloc;
                out.println();
            }
            out.flush();
            out.close();
            System.out.println("save_simple numloc " + Integer.toString(numloc));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the block layout read_simple expects: an Easting,Northing line, then depth,time lines
     * at full precision for entries deeper than 0.1.
     */
    public void save_simple(String fileName) {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            int numloc = 0;
            for (UpholeSimple_Location loc : List) {
                // First line is x,y
                out.print(loc.Easting);
                out.print(",");
                out.println(loc.Northing);
                for (UpholeSimple_Entry e : loc.List)
                    if (e.Depth > 0.1) {
                        out.print(e.Depth);
                        out.print(",");
                        out.println(e.Time);
                    }
                ++numloc;
                // This blank line makes read_simple treat the next coordinate line as a new
                // location rather than a depth,time pair.
                out.println();
            }
            out.flush();
            out.close();
            System.out.println("save_simple numloc " + Integer.toString(numloc));
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }


    // UTILITY
    //
    public void clear() {
        // The interpolation arrays and ranges keep their old contents until the next rebuild.
        List.clear();
        SelectedLocation = null;
        IsDirty = true;
    }

    // Uses the list of control locations to compute the time and velocity at the point x,y.

    public double Interpolated_Time = 0, Interpolated_Velocity = 0;

    /**
     * Blends every location's time and velocity at the given depth with weight
     * radius²/(radius²+d²), squared when use_inverse_fourth is set; e.g. radius 100 at distance
     * 100 gives 0.5, or 0.25 when squared.
     */
    public void interpolate_tv_using_arrays(final double x, final double y, final double depth  , final boolean use_inverse_fourth, final double radius){
        try{
            Interpolated_Time = 0;
            Interpolated_Velocity  = 0;

            // The tiny starting weight avoids a zero divisor, so an empty list leaves both results
            // at 0.
            double sumw = 0.000000000000000000000000000001;
            double sumt = 0;
            double sumv = 0;

            // Compute a weighted contribution from each point
            final double r2 = radius * radius;
            for (final UpholeSimple_Location loc : List){
                final double dx = x - loc.Easting, dy = y - loc.Northing;
                final double d2 = dx * dx + dy * dy;
                double w =  r2 / (r2 + d2);
                if ( use_inverse_fourth) w *= w;
                sumw += w;
                sumv += w * loc.velocity_at_depth_using_array(depth);
                sumt += w * loc.time_at_depth(depth);
            }
            Interpolated_Time = sumt / sumw;
            Interpolated_Velocity = sumv / sumw;
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills Time and Velocity sample by sample over all locations; it reads each location's arrays
     * at this object's indices, so compute_vint_interp_arrays must have run on the current list
     * first.
     */
    public void interpolate_arrays(final double x, final double y){

        try{
            // Clear the arrays
            for (int n = 0 ; n < Time.length; ++n){
                Time[n] = 0;
                Velocity[n] = 0;
            }

            double sumw = 0;

            // Compute a weighted contribution from each point
            for (final UpholeSimple_Location loc : List){

                final double dx = x - loc.Easting, dy = y - loc.Northing;
                final double d2 = dx * dx + dy * dy;
                if (d2 == 0) {
                    // At a location's exact position, its own curves are used.
                    for (int n = 0 ; n < Time.length; ++n){
                        Time[n] = loc.Time[n];
                        Velocity[n] = loc.Velocity[n];
                    }
                    // Returning here skips normalisation, and the overwrite discards sums from
                    // locations visited before the exact match.
                    return;
                }
                // Inverse-fourth-power weight; the constant 100 cancels in the normalisation, e.g.
                // distances 1 and 2 give weights in the ratio 16:1.
                double w =  100 / (d2 * d2);

                // Sum into the time array
                for (int n = 0 ; n < Time.length; ++n){
                    Time[n] += w * loc.Time[n];
                    Velocity[n] += w * loc.Velocity[n];
                }

                sumw += w;
            }

            // Normalize the arrays using sumw
            for ( int n = 0 ; n < Time.length; ++n){
                // With an empty list sumw stays 0 and each sample becomes 0/0, NaN, which the
                // curve painter skips.
                Time[n] /= sumw;
                Velocity[n] /= sumw;
            }
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Allocates this object's num-sample arrays, sets the depth span to 1.2 times the deepest
     * location (at least 10), and has each location build its own arrays over that same span
     * before widening the ranges from them.
     */
    public  void compute_vint_interp_arrays(final int num, final double vert_scalar){
        try {
            Velocity = new double[num];
            Time = new double[num];
            MaxDepth = 10;
            for (UpholeSimple_Location loc : List)
                MaxDepth = Math.max(MaxDepth, loc.max_depth());
            ArrayDepth = MaxDepth * 1.2;
            // E.g. num 150 and ArrayDepth 12 give a step of 12/149; num 1 gives division by zero
            // and an infinite step.
            DeltaDepth = ArrayDepth / (num - 1);

            // Initialize the ranges
            RangeV.clearRange();
            // Both ranges restart so values from a previous data set do not widen the plot
            // extents.
            RangeT.clearRange();

            for (UpholeSimple_Location loc : List) {
                loc.compute_vint_interp_arrays(num, ArrayDepth, vert_scalar);
                RangeV.expandRange(loc.Velocity);
                RangeT.expandRange(loc.Time);
            }
        }
        catch (final Exception ex){
            ex.printStackTrace();
        }
    }


    public void compute_vint() {
        try {
            for (UpholeSimple_Location loc : List)
                loc.compute_vint();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Select the closest location to the given coordinates

    public void select(double x, double y) {
        try {
            // Squared distances are enough to find the nearest; ties keep the earlier location,
            // and an empty list leaves SelectedLocation null.
            double min = 1e30;
            SelectedLocation = null;
            for (UpholeSimple_Location loc : List) {
                final double dx = x - loc.Easting;
                final double dy = y - loc.Northing;
                final double d = dx * dx + dy * dy;
                if (d < min) {
                    min = d;
                    SelectedLocation = loc;
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Uses the selected point to add a depth time pair

    public void add_depth_time(double d, double t) {
        try {
            // Marks the plot dirty even when nothing is selected and the pair is dropped.
            IsDirty = true;
            if (SelectedLocation != null)
                SelectedLocation.add_depth_time(d, t);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Adds a location and makes it the current selection

    public void add_location(double x, double y, double z) {
        try {
            // The new location is appended and becomes the target of later add_depth_time calls.
            IsDirty = true;
            SelectedLocation = new UpholeSimple_Location(x, y, z);
            List.add(SelectedLocation);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData) {
        // True after any edit or reload since the last Java2D_Paint, which clears the flag.
        return IsDirty;
    }

    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData) {
        return 1;
    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
    }

    // Main plotter, however this object is called
    // The supplementalData flag allows the type to be described

    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {

        // Cleared before drawing, so a failure inside the try still counts as painted.
        IsDirty = false;

        try {
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            // Each point maps to pixels as scale*world + shift per axis.
            final double  sx = transform.scaleX(), tx = transform.shiftX();
            final double  sy = transform.scaleY(), ty = transform.shiftY();

            g2d.setStroke (Tools_GraphicalObjectLibrary.Stroke_2);
            g2d.setColor( Color.BLUE );

            // Draw the interpolated time versus depth curve with a 3 width and return
            if ( supplementalData == 4001) {
                g2d.setStroke ( Tools_GraphicalObjectLibrary.Stroke_3);
                g2d.setColor(Color.GREEN);
                // Code 4001 plots time on X against sample index times DeltaDepth on Y; segments
                // touching a NaN or infinite sample are skipped.
                for (int n = 1 ; n < Time.length; ++n){
                    final double v1 = Time[n-1];
                    final double v2 = Time[n];
                    final boolean bad = Double.isInfinite(v1) || Double.isNaN(v1) || Double.isInfinite(v2) || Double.isNaN(v2);
                    if (!bad){
                        final int ix1 = (int) ( sx * v1 + tx);
                        final int iy1 = (int)(sy * DeltaDepth * (n-1) + ty);
                        final int ix2 = (int) ( sx * v2 + tx);
                        final int iy2 = (int)(sy * DeltaDepth * n + ty);
                        g2d.drawLine ( ix1, iy1, ix2, iy2);
                    }
                }
                return;
            }

            // Draw the interpolated velocity versus depth curve with a 3 width and return
            if ( supplementalData == 4000) {
                g2d.setStroke ( Tools_GraphicalObjectLibrary.Stroke_3);
                g2d.setColor(Color.GREEN);
                // Code 4000 plots velocity the same way.
                for (int n = 1 ; n < Velocity.length; ++n){
                    final double v1 = Velocity[n-1];
                    final double v2 = Velocity[n];
                    final boolean bad = Double.isInfinite(v1) || Double.isNaN(v1) || Double.isInfinite(v2) || Double.isNaN(v2);
                    if (!bad){
                        final int ix1 = (int) ( sx * v1 + tx);
                        final int iy1 = (int)(sy * DeltaDepth * (n-1) + ty);
                        final int ix2 = (int) ( sx * v2 + tx);
                        final int iy2 = (int)(sy * DeltaDepth * n + ty);
                        g2d.drawLine ( ix1, iy1, ix2, iy2);
                    }
                }
                return;
            }

            // Code 2000 draws black open circles; any other code draws blue filled 9-pixel squares
            // centred on each location.
            if (supplementalData == 2000)
                g2d.setColor(Color.BLACK);

            // For each location, draw a circle or a filled square at its location
            for (UpholeSimple_Location loc : List) {
                final int ix1 = (int) (sx * loc.Easting + tx);
                final int iy1 = (int) (sy * loc.Northing + ty);
                if (supplementalData == 2000)
                    g2d.drawOval(ix1 - 4, iy1 - 4, 9, 9);
                else
                    g2d.fillRect(ix1 - 4, iy1 - 4, 9, 9);
            }

            // Drawn last as an 11-pixel red square so it covers the selected location's own
            // marker.
            if (SelectedLocation != null) {
                final int ix1 = (int) (sx * SelectedLocation.Easting + tx);
                final int iy1 = (int) (sy * SelectedLocation.Northing + ty);
                g2d.setColor(Color.RED);
                g2d.fillRect(ix1 - 5, iy1 - 5, 11, 11);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Will return the world plotting coordinates (in X and Y) for the object.

    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
        try {
            // Codes 4000 and 4001 match the curve plots: X spans the velocity or time range, and Y
            // spans depth 0 to ArrayDepth.
            if ( supplementalData == 4000){
                rangeX.expandRange(RangeV);
                rangeY.expandRange(0.0);
                rangeY.expandRange(ArrayDepth);
                return;
            }

            if ( supplementalData == 4001){
                rangeX.expandRange(RangeT);
                rangeY.expandRange(0.0);
                rangeY.expandRange(ArrayDepth);
                return;
            }

            // Locations contribute only for supplemental data below 2500
            if ( supplementalData >= 2500) return;

            // Remaining codes below 2500 frame the plot on the location coordinates.
            for (UpholeSimple_Location loc : List) {
                rangeX.expandRange(loc.Easting);
                rangeY.expandRange(loc.Northing);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Will return the color plotting coordinates (in color space) for the object.

    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData){

    }


}
