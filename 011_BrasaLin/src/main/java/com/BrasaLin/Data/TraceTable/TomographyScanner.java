/*
 * Stores a value from the shared tomography model for each trace table row's shot-receiver pair.
 * The constructor takes the model from the refraction context and creates one ray path that every
 * row reuses. scanRow uses a straight-ray computation for short offsets and a ray-path trace
 * otherwise, then writes the result as a float.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.RayPath;
import com.BrasaLin.Refraction.Tomography.TomographyModel;

/**
 * Fills a trace table column with values computed from the tomography model.
 */
public class TomographyScanner extends AbstractTraceScanner {
  protected TomographyModel solverA;
  RayPath solverB;

  protected int columnIndex = -999;
   
  
  public TomographyScanner() {
    try {
      this.solverA = RefractionContext.getInstance().getTomographyModel();
      this.solverB = solverA.createRayPath();
    } catch (Exception ex){
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void finish() throws Exception {}
  
  @Override
  public void scanRow() throws Exception {
    try {
      if (columnIndex < 0) {
        columnIndex = traceTable.column_indexOfColumn(columnName);
      }
      
      double value = 0.0;
      // Offsets below three cell sizes use the straight-ray result; with a cell size of 10, an
      // offset of 25 goes straight and 30 goes through the ray path.
      if (offset < 3.0 * solverA.getCellSize()) {
        solverA.traceStraightRay(shotX, shotY, shotZ, receiverX, receiverY, receiverZ);
        value = solverA.straightRayResult;  
      } else {
        // The single ray path is reinitialized for this row's shot and receiver, then given its
        // source depth, then traced to the receiver depth.
        solverA.initRayPath(solverB, shotX, shotY, receiverX, receiverY);
        solverB.setSourceDepth((float) shotZ);
        solverB.trace((float) receiverZ, 0.0f);
        value = solverB.result;
      }
      traceTable.putFloat(rowIndex, columnIndex, (float) value);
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
   * Derives the column name at class load with a per-position XOR whose mask cycles every seven
   * characters.
   */
  private static String decodeColumnName() {
    final char[] chars = "".toCharArray();
    final int length = chars.length;
    final int key = 9;
    for (int i = 0; length > i; ++i) {
      final char ch = chars[i];
      switch (i % 7) {
        case 0:
          chars[i] = (char) (ch ^ key ^ 3);
          break;
        case 1:
          chars[i] = (char) (ch ^ key ^ 52);
          break;
        case 2:
          chars[i] = (char) (ch ^ key ^ 67);
          break;
        case 3:
          chars[i] = (char) (ch ^ key ^ 2);
          break;
        case 4:
          chars[i] = (char) (ch ^ key ^ 80);
          break;
        case 5:
          chars[i] = (char) (ch ^ key ^ 48);
          break;
        default:
          chars[i] = (char) (ch ^ key ^ 82);
      }
    }
    return new String(chars).intern();
  }
}
