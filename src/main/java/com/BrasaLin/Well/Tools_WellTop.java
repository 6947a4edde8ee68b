/*
 * Builds a surface grid of two-way time from well-top points. getTimeGrid takes an empty grid from
 * the refraction statics project and passes it to fillTimeGrid. fillTimeGrid loads X, Y and
 * elevation rows through loadSurfaceTable, converts each elevation to time, interpolates onto
 * every grid cell by inverse distance weighting, and then subtracts the grid mean. Any exception
 * is passed to ExceptionMonitor rather than thrown, so callers get null or an unfilled grid
 * instead.
 */
package com.BrasaLin.Well;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Volume.VolumeProject;

public class Tools_WellTop {

  /**
   * Returns the well-top database connection held by the VolumeProject singleton.
   */
  static public IDatabaseConnection  getWellTopDatabase() { return VolumeProject.singleton().getWellTopDatabase(); }

  public static void fillTimeGrid(Grid3D grid, String tableName, String colNameX, String colNameY, String colNameZ, double velocity) {
    try {
      Table_Abstract table = loadSurfaceTable(tableName, colNameX, colNameY, colNameZ);
      // A missing table or one with no usable rows leaves the grid exactly as it was passed in.
      if (table == null) return;
      int len = table.row_count();
      if (len < 1) return;

      double[] x = new double[len];
      double[] y = new double[len];
      double[] z = new double[len];
      // These fixed names are the columns that loadSurfaceTable creates, not the caller's column
      // names.
      int indexX = table.column_indexOfColumn("X");
      int indexY = table.column_indexOfColumn("Y");
      int indexZ = table.column_indexOfColumn("Z");

      // convert elevation to two-way time
      for (int n = 0; n < len; n++) {
        x[n] = table.getDouble(n, indexX);
        y[n] = table.getDouble(n, indexY);
        double elev = table.getDouble(n, indexZ);
        // Z is already relative to the point mean, so a point 10 above the mean at velocity 2000
        // gives -10; higher points map to smaller times.
        double time = -2000.0 * elev / velocity;
        z[n] = time;
      }
      double sum = 0;
      float[][] data = grid.data();
      int minInline = grid.inlineMin();
      int minCrossline = grid.crosslineMin();
      for (int i = grid.inlineMin(); i <= grid.inlineMax(); i++) {
        for (int c = grid.crosslineMin(); c <= grid.crosslineMax(); c++) {
          double gx = grid.getWorldX(i, c);
          double gy = grid.getWorldY(i, c);
          // inverse distance weighted interpolation
          double sum1 = 0, sum2 = 1.0e-60;
          for (int n = 0; n < len; n++) {
            double dx = x[n] - gx;
            double dy = y[n] - gy;
            // The weight is 1 at zero distance and falls to 0.25 at a squared distance of 1000,
            // since 1000/2000 squared is 0.25.
            double w = 1000.0 / (1000.0 + dx * dx + dy * dy);
            w *= w;
            sum1 += w * z[n];
            sum2 += w;
          }
          double v = (sum1 / sum2);
          sum += v;
          // Grid indices run from the minimum inline and crossline, so they are shifted to start
          // the array at zero.
          data[i - minInline][c - minCrossline] = (float) (sum1 / sum2);
        }
      }
      // remove the grid average
      double avg = sum / (grid.numInline() * grid.numCrossline());
      for (int i = grid.inlineMin(); i <= grid.inlineMax(); i++) {
        for (int c = grid.crosslineMin(); c <= grid.crosslineMax(); c++) {
          data[i - minInline][c - minCrossline] = data[i - minInline][c - minCrossline] - (float) avg;
        }
      }

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public static Grid3D getTimeGrid(String tableName, String colNameX, String colNameY, String colNameZ, double velocity) {
    try {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      // The grid takes its geometry from the project and is returned even when filling it failed.
      Grid3D grid = project.getEmptyGrid3D();
      fillTimeGrid(grid, tableName, colNameX, colNameY, colNameZ, velocity);
      return grid;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }

  public static Table_Abstract loadSurfaceTable(String tableName, String colNameX, String colNameY, String colNameZ) {
    try {
      if (!getWellTopDatabase().tableExists(tableName)) return null;
      // The query returns only the three requested columns from the named table.
      String sql = String.format("SELECT %s, %s, %s FROM %s", colNameX, colNameY, colNameZ, tableName);
      Table_Abstract table = getWellTopDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);
      Table_Memory surfaceTable = new Table_Memory();
      surfaceTable.setName("Surface");
      int indexSurfaceX = surfaceTable.column_append("X", DataType.Double);
      int indexSurfaceY = surfaceTable.column_append("Y", DataType.Double);
      int indexSurfaceZ = surfaceTable.column_append("Z", DataType.Double);
      // This extra column, named after the caller's Z column, keeps the raw elevation while Z is
      // demeaned below.
      int indexSurfaceH = surfaceTable.column_append(colNameZ, DataType.Double);

      int indexX = table.column_indexOfColumn(colNameX);
      int indexY = table.column_indexOfColumn(colNameY);
      int indexZ = table.column_indexOfColumn(colNameZ);

      double sum = 0;
      for (int n = 0; n < table.row_count(); n++) {
        // Rows where any of the three values cannot be read as a number are skipped.
        if (table.canConvertToDouble(n, indexX) && table.canConvertToDouble(n, indexY) && table.canConvertToDouble(n, indexZ)) {
          int row = surfaceTable.row_increment();
          double z = table.getDouble(n, indexZ);
          sum += z;
          surfaceTable.putDouble(row, indexSurfaceX, table.getDouble(n, indexX));
          surfaceTable.putDouble(row, indexSurfaceY, table.getDouble(n, indexY));
          surfaceTable.putDouble(row, indexSurfaceZ, z);
          surfaceTable.putDouble(row, indexSurfaceH, z);
        }
      }
      // Z holds the elevation relative to the average, the original column keeps the raw value
      double average = sum / (1.0e-10 + surfaceTable.row_count());
      for (int row = 0; row < surfaceTable.row_count(); row++) {
        double z = surfaceTable.getDouble(row, indexSurfaceZ);
        surfaceTable.putDouble(row, indexSurfaceZ, z - average);
      }

      return surfaceTable;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

}
