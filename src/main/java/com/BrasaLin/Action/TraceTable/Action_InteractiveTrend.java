/*
 * Clears the project's interactive moveout trend and refills it with one sample per trace that has
 * a usable user first-break pick, then fits the trend. work walks every trace-table row and looks
 * up that trace's shot and receiver rows through the project's ID maps. It skips traces whose shot
 * or receiver is killed, and adds the source-receiver midpoint, whole-number offset and pick time
 * to the trend. The fit runs only after all samples are in. Any exception is recorded and reported
 * as false.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.InteractiveMoveoutTrend;
import com.BrasaLin.Refraction.RefractionStaticsProject;

// Rebuilds the interactive moveout trend from the user first-break picks

public class Action_InteractiveTrend extends Action_Base {

  /**
   * These flags are read by the base action: a project and a complete trace table are needed,
   * delay-time data is not.
   */
  public Action_InteractiveTrend() {
    RequiresRefractionStaticsProject = true;
    Description = "Computing interactive trend";
    RequiresDelayTimeData = false;
    MemoryRequired = 512;
    RequiresCompleteTraceTable = true;
  }

  @Override
  public boolean work(IProgressMonitor messageServer) {
    try {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();

      InteractiveMoveoutTrend trend = project.getInteractiveMoveoutTrend();
      // Clearing first makes a rerun replace the earlier samples instead of adding to them.
      trend.clear();

      ITraceTable_Wrapper wrapper = project.traceTableWrapper();
      ITraceTable traceTable = wrapper.traceTable();
      int indexInline = traceTable.column_indexOfColumn("Inline");
      int indexXline = traceTable.column_indexOfColumn("Crossline");
      int indexShotID = traceTable.column_indexOfColumn("ShotID");
      int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
      int indexPick = traceTable.column_indexOfColumn("FBP_User");

      Table_Abstract shotTable = project.shotTable();
      HashMap_Integer shotMap = project.shotMap();
      int indexShotX = shotTable.column_indexOfColumn("Easting");
      int indexShotY = shotTable.column_indexOfColumn("Northing");
      int indexShotKilled = shotTable.column_indexOfColumn("Killed");

      Table_Abstract recTable = project.receiverTable();
      HashMap_Integer recMap = project.receiverMap();
      int indexRecX = recTable.column_indexOfColumn("Easting");
      int indexRecY = recTable.column_indexOfColumn("Northing");
      int indexRecKilled = recTable.column_indexOfColumn("Killed");

      for (long row = 0; row < traceTable.rowCount(); row++) {
        int shotID = traceTable.getInt(row, indexShotID);
        int recID = traceTable.getInt(row, indexRecID);
        float pick = traceTable.getFloat(row, indexPick);

        // Progress is sent every 100000 rows; e.g. row 200000 of 800000 reports 25 percent.
        if (row % 100000 == 0) {
          double percent = (100. * row) / traceTable.rowCount();
          messageServer.setPercentDone(percent);
        }

        // Only picks strictly between 1 and 30000 are used; zero, negative and boundary values are
        // skipped.
        if (pick > 1 && pick < 30000) {
          // Traces whose shot or receiver ID is absent from the geometry maps are dropped without
          // notice.
          if (shotMap.containsKey(shotID) && recMap.containsKey(recID)) {
            int shotRow = shotMap.get(shotID);
            int recRow = recMap.get(recID);

            double sx = shotTable.getDouble(shotRow, indexShotX);
            double sy = shotTable.getDouble(shotRow, indexShotY);
            boolean kill1 = shotTable.getBool(shotRow, indexShotKilled);

            double rx = recTable.getDouble(recRow, indexRecX);
            double ry = recTable.getDouble(recRow, indexRecY);
            boolean kill2 = recTable.getBool(recRow, indexRecKilled);
            if (kill1 || kill2) continue;

            double midX = 0.5 * (sx + rx);
            double midY = 0.5 * (sy + ry);
            double dx = rx - sx;
            double dy = ry - sy;
            // The offset is truncated to an int; e.g. a shot at (0,0) and a receiver at (30,40)
            // give sqrt(2500.001) ≈ 50.00001, stored as 50, with midpoint (15,20).
            int off = (int) Math.sqrt(0.001 + dx * dx + dy * dy);

            boolean singleton = false;
            trend.add(midX, midY, off, pick, singleton);
          }
        }
      }

      // Fitting happens once, after every accepted trace has been added.
      trend.computeAlphaBeta();
      return true;
    }

    catch (Exception error) {
      // The error is recorded instead of rethrown, and false tells the caller the trend may be
      // partly filled.
      ExceptionMonitor.add(error);
      return false;
    }

  }

}
