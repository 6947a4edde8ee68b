/*
 * Fills one trace table column with a time computed for each row from its offset, using a
 * closed-form logarithmic formula with velocity and attenuation as parameters. scanRow finds the
 * target column on its first call, evaluates the formula, and stores the result scaled by 1000 as
 * a float; finish does nothing.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class LinearVelocityModel extends AbstractTraceScanner {
  public double velocity = 3000.0;
  public double attenuation = 2.0;
  
  /**
   * A negative sentinel, so the first scanRow looks the column index up by name and later rows
   * reuse it.
   */
  protected int columnIndex = -9999;
  public boolean enabled = false;
   
  
  public LinearVelocityModel() { }
  
  @Override
  public void finish() throws Exception {}
  
  @Override
  public void scanRow() throws Exception {
    try {
      if (columnIndex < 0) {
        columnIndex = traceTable.column_indexOfColumn(columnName);
      }
      
      final double offsetX = offset;
      final double offsetZ = 0.0;
      final double depthX = 0.0;
      final double depthZ = 0.0;
      final double midX = (offsetX + depthX) / 2.0;
      final double radiusZ = -velocity / attenuation;
      final double midOffset = offset / 2.0;
      
      
      
      // For finite, nonzero velocity and attenuation, radiusZ is nonzero, so radius exceeds the
      // magnitude of midOffset and the denominator below stays positive.
      final double radius = Math.sqrt(midOffset*midOffset + radiusZ*radiusZ);

      final double left = radius + midX - depthX;
      final double right = radius + midX - offsetX;
      // With the defaults 3000 and 2 and an offset of 4000, radius is 2500, left is 4500 and right
      // is 500, so time is ln 9 / 2 ≈ 1.0986, stored as about 1098.6; a zero offset gives 0.
      final double time = Math.log(left / right) / attenuation;
      
      final float value = 1000.0f * (float) time;
      
      traceTable.putFloat(rowIndex, columnIndex, value);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  private static final String columnName;

  static {
    columnName = decodeColumnName();
  }

  /**
   * Builds the column name once per class load by XOR-ing each character with the key and a mask
   * that repeats every seven positions.
   */
  private static String decodeColumnName() {
    final char[] chars = "".toCharArray();
    final int length = chars.length;
    final int key = 48;
    for (int i = 0; length > i; ++i) {
      final char ch = chars[i];
      switch (i % 7) {
        case 0:
          chars[i] = (char) (ch ^ key ^ 85);
          break;
        case 1:
          chars[i] = (char) (ch ^ key ^ 103);
          break;
        case 2:
          chars[i] = (char) (ch ^ key ^ 84);
          break;
        case 3:
          chars[i] = (char) (ch ^ key ^ 112);
          break;
        case 4:
          chars[i] = (char) (ch ^ key ^ 68);
          break;
        case 5:
          chars[i] = (char) (ch ^ key ^ 81);
          break;
        default:
          chars[i] = (char) (ch ^ key ^ 57);
      }
    }
    return new String(chars).intern();
  }
}
