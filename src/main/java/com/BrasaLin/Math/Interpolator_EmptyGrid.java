/*
 * Holds a regular grid of bins of side BinSize that is filled by accumulating weighted samples per
 * bin. The constructors size the grid from bin extents, either directly, from uphole locations, or
 * from the unkilled rows of two tables. They call add for each sample and finish to average each
 * bin and spread values outward into empty bins. The grid can then be sampled with get_world or
 * painted as coloured squares through Java2D_PaintableInterface. Grid index 0 maps to world bin
 * MinIndexX/MinIndexY, so array index plus the minimum gives the world bin. Most failures are
 * printed rather than thrown.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;
import com.BrasaLin.Refraction.Uphole.UpholeSimple_Location;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Graphics2D;

public class Interpolator_EmptyGrid implements Java2D_PaintableInterface{

    public double BinSize = 100;
    /**
     * Array dimensions; allocate relies on these being set first.
     */
    public int NumX;
    public int NumY;

    /**
     * World bin indices, not array indices; the start values let the first Math.max/Math.min take
     * any sample.
     */
    public int MaxIndexX = Integer.MIN_VALUE;
    public int MinIndexX = Integer.MAX_VALUE;
    public int MaxIndexY = Integer.MIN_VALUE;
    public int MinIndexY = Integer.MAX_VALUE;

    /**
     * valid1 marks bins that hold a value, and valid2 is the next-pass copy used while finish
     * fills empty bins.
     */
    public boolean[][] valid1;
    public boolean[][] valid2;
    public boolean[][] coverage;

    /**
     * Per bin, sum1 holds the sum of value times weight and sum2 the total weight; finish divides
     * them and also uses sum2 as a confidence weight when spreading.
     */
    public double[][] sum1;
    public double[][] sum2;

    public double[][] value;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    public Interpolator_EmptyGrid(int nx, int ny, double bin_size){
        try{
            BinSize = bin_size;
            MaxIndexX = nx - 1;
            MinIndexX = 0;
            MaxIndexY = ny - 1;
            MinIndexY = 0;
            NumX = nx;
            NumY = ny;
            allocate();
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Every per-bin array is replaced, so any earlier contents are lost; NumX and NumY must
     * already hold the new size.
     */
    protected void allocate(){
        try{
            valid1 = new boolean[NumX][NumY];
            valid2 = new boolean[NumX][NumY];
            coverage = new boolean[NumX][NumY];
            sum1 = new double[NumX][NumY];
            sum2 = new double[NumX][NumY];
            value = new double[NumX][NumY];
            clear();
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Resets only the accumulation state; value and valid2 are not reset here.
     */
    public void clear(){
        try{
            for(int ix = 0; ix < NumX; ix ++){
                for(int iy = 0; iy < NumY; iy ++){
                    valid1[ix][iy] = false;
                    sum1[ix][iy] = 0.0;
                    sum2[ix][iy] = 0.0;
                }
            }
        } catch (Exception error){
            error.printStackTrace();
        }
    }
    
    /**
     * Grid extent comes from the bins holding the uphole locations, and each bin is then filled by
     * sampling the uphole model at the bin's lower corner.
     */
    public Interpolator_EmptyGrid(UpholeSimple uphole, double bin_size, boolean time_grid, double depth){
        try{
            BinSize = bin_size;
            Range_Double rx = new Range_Double();
            Range_Double ry = new Range_Double();
            for(UpholeSimple_Location loc : uphole.List){
                // The cast truncates toward zero, so with BinSize 100 both -50 and 50 fall in bin
                // 0.
                int ix = (int) (loc.Easting / BinSize);
                int iy = (int) (loc.Northing / BinSize);
                MaxIndexX = Math.max(MaxIndexX, ix);
                MinIndexX = Math.min(MinIndexX, ix);
                MaxIndexY = Math.max(MaxIndexY, iy);
                MinIndexY = Math.min(MinIndexY, iy);
                rx.expandRange(loc.Easting);
                ry.expandRange(loc.Northing);                
            }
            
            // The search length passed below is derived here. With ranges 900 by 900 and bin 100
            // the grown area is 1000 by 1000, giving a side of 1000. With 90 locations there are
            // sqrt(100) = 10 points per side, so the spacing is 100 and 0.4 of it is 40.
            double area_embiggened = (bin_size + rx.range()) * (bin_size + ry.range());            
            double side_length =  Math.sqrt(area_embiggened);            
            double points_on_side = Math.sqrt(10 + uphole.List.size());     
            double nominal_spacing = side_length / points_on_side;
            
            NumX = MaxIndexX - MinIndexX + 1;
            NumY = MaxIndexY - MinIndexY + 1;
            allocate();

            // Sample the uphole model at every bin.
            for(int index_x = 0; index_x < NumX; index_x ++){
                for(int index_y = 0; index_y < NumY; index_y ++){
                    int ix = index_x + MinIndexX;
                    int iy = index_y + MinIndexY;
                    double x = ix * this.BinSize;
                    double y = iy * this.BinSize;

                    // Sampling writes its results into uphole.Interpolated_Time and
                    // Interpolated_Velocity, which are read right after.
                    uphole.interpolate_tv_using_arrays(x,y, depth, true, 0.4 * nominal_spacing);
                    
                    if(time_grid){                     
                       add(index_x, index_y, uphole.Interpolated_Time, 1);
                    } else {                    
                       add(index_x, index_y, uphole.Interpolated_Velocity, 1);
                    }
                }
            }
            // Every bin has been given a sample, so finish only averages and its filling pass ends
            // at once.
            finish(20);
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Reads the "Easting", "Northing", "Killed" and value columns from both tables. A first pass
     * over unkilled rows of both tables finds the bin extent, and the grid is allocated after
     * that. A second pass over the same rows adds each value with weight 1, so both tables must
     * carry all four columns.
     */
    public Interpolator_EmptyGrid(Table_Abstract t1, Table_Abstract t2, String column, double bin_size){
        try{
            BinSize = bin_size;
            for(int iter = 0; iter <= 1; iter ++){
                Table_Abstract table = t1;
                if(iter == 1)table = t2;
                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                int indexV = table.column_indexOfColumn(column);
                int indexKilled = table.column_indexOfColumn("Killed");
                for(int n = 0; n < table.row_count(); n ++){
                    if(table.getBool(n, indexKilled) == false){
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);
                        table.getDouble(n, indexV);
                        int ix = (int) (x / BinSize);
                        int iy = (int) (y / BinSize);
                        MaxIndexX = Math.max(MaxIndexX, ix);
                        MinIndexX = Math.min(MinIndexX, ix);
                        MaxIndexY = Math.max(MaxIndexY, iy);
                        MinIndexY = Math.min(MinIndexY, iy);
                    }
                }
            }

            NumX = MaxIndexX - MinIndexX + 1;
            NumY = MaxIndexY - MinIndexY + 1;
            allocate();

            for(int iter = 0; iter <= 1; iter ++){
                Table_Abstract table = t1;
                if(iter == 1)table = t2;
                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                int indexV = table.column_indexOfColumn(column);
                int indexKilled = table.column_indexOfColumn("Killed");
                for(int n = 0; n < table.row_count(); n ++){
                    if(table.getBool(n, indexKilled) == false){
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);
                        double v = table.getDouble(n, indexV);

                        int ix = (int) (x / BinSize);
                        int iy = (int) (y / BinSize);

                        // Subtracting the minimum turns world bin indices into array indices, and
                        // the first pass guarantees these stay in range.
                        add(ix - MinIndexX, iy - MinIndexY, v, 1);
                    }
                }
            }
            finish(20);
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Queries outside the grid are clamped to the nearest edge bin, so they return the edge value
     * rather than failing.
     */
    public double get_world(double x, double y){
        try{
            int ix = (int) (x / BinSize);
            int iy = (int) (y / BinSize);
            ix -= MinIndexX;
            iy -= MinIndexY;
            ix = Math.max(ix, 0);
            ix = Math.min(ix, NumX - 1);
            iy = Math.max(iy, 0);
            iy = Math.min(iy, NumY - 1);
            return value[ix][iy];
        } catch (Exception error){
            error.printStackTrace();
        }
        return 0;
    }

    /**
     * Weights below 0.01 are raised to 0.01, so sum2 of a marked bin is never zero and the
     * division in finish stays finite.
     */
    public void add(int ix, int iy, double v, double w){
        try{
            w = Math.max(.01, w);
            sum1[ix][iy] += v * w;
            sum2[ix][iy] += w;
            valid1[ix][iy] = true;

        } catch (Exception error){
            error.printStackTrace();
        }
    }

    
    // Begin spreading our data like jelly.
    public void finish(int max_radius){
        try{
            int numok = 0;
            // Average the accumulated samples.
            for(int x = 0; x < NumX; x ++){
                for(int y = 0; y < NumY; y ++){
                    if(valid1[x][y]){
                        value[x][y] = sum1[x][y] / sum2[x][y];
                        numok ++;
                    }
                }
            }

            // Skip this whole thing.
            if(numok < 1) return;

            // At most max(NumX, NumY) rings are needed to reach every bin, so a higher pass count
            // is treated as an error. That error is caught below and only printed.
            int maxn = Math.max(NumX, NumY);
            int rad = max_radius;
            boolean notDone = true;
            int loopcount = 0;
            while(notDone){
                if(loopcount > maxn) throw new Exception("Bad loop count");
                notDone = false;

                // The window half-width is clamped to max_radius on every pass.
                rad ++;
                rad = Math.min(rad, max_radius);
                // Intialize to current state.
                numok = 0;
                for(int x = 0; x < NumX; x ++){
                    for(int y = 0; y < NumY; y ++){
                        // Bins filled in this pass go into valid2 only, so they do not feed other
                        // bins until the copy at the end of the pass.
                        valid2[x][y] = valid1[x][y];
                        if(valid1[x][y]) numok ++;
                    }
                }

                int numfixed = 0;
                for(int x = 0; x < NumX; x ++){
                    for(int y = 0; y < NumY; y ++){
                        if( ! valid1[x][y]){
                            notDone = true;
                            // Reject points with no local support.
                            int startx = Math.max(x-1, 0);
                            int endx   = Math.min(x+1, NumX-1);
                            int starty = Math.max(y-1, 0);
                            int endy   = Math.min(y+1, NumY-1);
                            int nn = 0;
                            for(int ix = startx; ix <= endx; ix ++){
                                for(int iy = starty; iy <= endy; iy ++){
                                    if(valid1[ix][iy]) nn ++;
                                }
                            }

                            if(nn >= 1){
                                startx = Math.max(x-rad, 0);
                                endx   = Math.min(x+rad, NumX-1);
                                starty = Math.max(y-rad, 0);
                                endy   = Math.min(y+rad, NumY-1);
                                float s1 = 0f;
                                float s2 = 0f;
                                for(int ix = startx; ix <= endx; ix ++){
                                    for(int iy = starty; iy <= endy; iy ++){
                                        if(valid1[ix][iy]){
                                            int dx = Math.abs(x-ix);
                                            int dy = Math.abs(y-iy);
                                            // The weight falls with the separation on each axis
                                            // and is scaled by the source bin's weight total. With
                                            // rad 20, a neighbour at dx 1, dy 0 gets 10 * 20 =
                                            // 200, and one at dx 2, dy 2 gets about 6.67 * 6.67 =
                                            // 44.4.
                                            float wx = (float) rad / (1+dx);
                                            float wy = (float) rad / (1+dy);
                                            float w = wx * wy;
                                            w *= (float) sum2[ix][iy];
                                            s1 += value[ix][iy] * w;
                                            s2 += w;

                                        }
                                    }
                                }

                                valid2[x][y] = true;
                                value[x][y] = s1 / s2;

                                // A filled bin counts as weight 0.5 in later passes, half of a
                                // single unit-weight sample, so real data dominates.
                                sum2[x][y] = 0.5;
                                numfixed ++;
                            }

                        }
                    }
                }

                // Filled bins take part in the next pass.
                for(int x = 0; x < NumX; x ++){
                    for(int y = 0; y < NumY; y ++){
                        valid1[x][y] = valid2[x][y];
                    }
                }

                loopcount ++;
            }

        } catch (Exception error){
            error.printStackTrace();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Java2D_PaintableInterface.
    public boolean Java2D_ImageContentsDirty(int supplementalData){
        // Reports the contents as changed on every call.
        return true;
    }

    public int Java2D_MaximumPaintLevel(int supplementalData){
        return 1;
    }

    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData){
        try{
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;

            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();
            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            // The square size comes from the X scale only. It is made odd so the square is centred
            // on the bin's corner point. For example, BinSize 100 and scaleX 0.1 give w 11, h 5,
            // then w 11.
            int w = 1 + (int) (BinSize * scaleX);
            int h = w / 2;
            h = Math.max(h, 1);
            w = 1 + 2 * h;
            for(int x1 = 0; x1 < this.NumX; x1 ++){
                for(int y1 = 0; y1 < this.NumY; y1 ++){
                    double v = this.value[x1][y1];
                    // The world position is the bin's lower corner, matching how get_world bins
                    // coordinates.
                    double x = (x1 + MinIndexX) * BinSize;
                    double y = (y1 + MinIndexY) * BinSize;

                    int ix1 = (int) (scaleX * x + shiftX);
                    int iy1 = (int) (scaleY * y + shiftY);
                    // Bins whose value the colour wrapper rejects are left unpainted.
                    if(colorWrapper.valueOK(v)){
                        g2d.setColor(colorWrapper.colorUsingValue(v));
                        g2d.fillRect(ix1 - h, iy1 - h, w, w);
                    }
                }
            }
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    public void Java2D_PaintDatum(com.BrasaLin.Windows.Java2D.Java2D_PaintParameter paintParameter){

    }

    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData){
        try{
            // Only the lower corners of the first and last bins are included, so the far edge of
            // the last bin lies outside this range.
            rangeX.expandRange(MinIndexX * BinSize);
            rangeX.expandRange(MaxIndexX * BinSize);
            rangeY.expandRange(MinIndexY * BinSize);
            rangeY.expandRange(MaxIndexY * BinSize);
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    // No limits on raw data.
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData){
        // Every bin is included, including bins finish left at their allocated value when it
        // returned early.
        try{
            for(int ix = 0; ix < this.NumX; ix ++){
                for(int iy = 0; iy < this.NumY; iy ++){
                    rangeC.expandRange(this.value[ix][iy]);
                }
            }
        } catch (Exception error){
            error.printStackTrace();
        }
    }

}
