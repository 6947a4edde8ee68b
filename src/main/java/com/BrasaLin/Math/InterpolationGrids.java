/*
 * Builds two matching grids that cover the given X and Y ranges widened by a buffer on every side.
 * For each cell, every table row adds a weight that falls off with its distance from the cell
 * corner. One grid stores the summed weight and the other stores the weighted mean of the value
 * column. The work is cells times rows, and any failure is recorded with ExceptionMonitor and then
 * rethrown to the caller.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

public class InterpolationGrids{

    public AxisGrid WeightGrid;
    public AxisGrid ValueGrid;

    public InterpolationGrids(Table_Abstract table, String colNameX, String colNameY, String colNameV,
                              Range_Double rx, Range_Double ry, double gridSize, double buffer) throws Exception{
        try{
            // Truncation drops any partial cell, e.g. range 950, buffer 100, gridSize 50 gives
            // (200 + 950) / 50 = 23 cells.
            int nx = (int) ((2.0 * buffer + rx.range()) / gridSize);
            int ny = (int) ((2.0 * buffer + ry.range()) / gridSize);
            double originX = rx.rangeMin() - buffer;
            double originY = ry.rangeMin() - buffer;

            WeightGrid = new AxisGrid(originX, originY, gridSize, gridSize, nx, ny);
            ValueGrid = new AxisGrid(originX, originY, gridSize, gridSize, nx, ny);
            ValueGrid.setToValue(0.0f);
            WeightGrid.setToValue(0.0f);
            float[][] gridW = WeightGrid.grid();
            float[][] gridV = ValueGrid.grid();

            int indexX = table.column_indexOfColumn(colNameX);
            int indexY = table.column_indexOfColumn(colNameY);
            int indexV = table.column_indexOfColumn(colNameV);

            for(int ix = 0; ix < nx; ix ++){
                for(int iy = 0; iy < ny; iy ++){
                    // Location for grid cell.
                    double gx = originX + gridSize * ix;
                    double gy = originY + gridSize * iy;

                    // The tiny starting weight keeps the division below finite when the table has
                    // no rows, which leaves a value of 0.
                    double sumWeight = 0.00000000000000000001;
                    double sumValue =  0.0;

                    // Check all elements to see if we are close to them.
                    for(int row = 0; row < table.row_count(); row ++){
                        double vx = table.getDouble(row, indexX);
                        double vy = table.getDouble(row, indexY);
                        double value = table.getDouble(row, indexV);

                        double dx = gx - vx;
                        double dy = gy - vy;
                        double distanceSquared = dx * dx + dy * dy;
                        // A row at the cell corner weighs 1000, one at distance gridSize weighs
                        // 500, and far rows fall off as the inverse square of distance.
                        double weight = 1000.0 * (gridSize * gridSize) / (gridSize * gridSize + distanceSquared);

                        // Each contribution is rounded to float precision.
                        sumWeight += (float) weight;
                        sumValue  += (float) ( weight * value);
                    }

                    gridW[ix][iy] = (float) sumWeight;
                    gridV[ix][iy] = (float) (sumValue / sumWeight);

                }
            }

        } catch (Exception error){
            ExceptionMonitor.add(error);
            // The error is rethrown after recording, so a failure still aborts construction.
            throw error;
        }
    }

}
