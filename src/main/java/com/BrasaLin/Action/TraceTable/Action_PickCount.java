/*
 * Computes, for each shot and receiver, how many traces touch it (Fold), how many carry a usable
 * pick, and its minimum and maximum offset. These are written as new columns into the shot and
 * receiver tables and the geometry database. work makes one pass over the trace table and fills
 * two maps of Entry keyed by ID. merge then copies each map into its table row by row, writing
 * zeros for IDs that no trace touched. The maps are fields and are never cleared, so calling work
 * twice on one object adds to the earlier counts.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

// Number of traces used on each source-point/receiver-point

public class Action_PickCount extends Action_Base {

  /**
   * Per-ID accumulator; MinOffset starts at 1e20 so the first offset replaces it, and MaxOffset
   * starts at 0.
   */
  protected class Entry {
    public int PickCount = 0;
    public int Fold = 0;
    public int ID;
    public double MaxOffset = 0;
    public double MinOffset = 1e20;

    public Entry(int id) {
      ID = id;
    }

    /**
     * Widens the stored range; e.g. offsets 120, 80 and 300 leave MinOffset 80 and MaxOffset 300.
     */
    public void set_offset(double x) {
      if (x < MinOffset) {
        MinOffset = x;
      }
      if (x > MaxOffset) {
        MaxOffset = x;
      }
    }

    public void increment() {
      PickCount++;
    }
  }

  /**
   * Shot and receiver accumulators keyed by ID; work fills them and merge reads them.
   */
  protected HashMap_Integers<Entry> m_mapShot = new HashMap_Integers<Entry>();
  protected HashMap_Integers<Entry> m_mapRec = new HashMap_Integers<Entry>();

  public Action_PickCount() {
    RequiresRefractionStaticsProject = true;
    Description = "Shot/receiver fold, first break pick counts";
    RequiresDelayTimeData = false;
    MemoryRequired = 512;
    RequiresCompleteTraceTable = true;
  }

  /**
   * The ID column name is the table's name plus "ID"; e.g. a table named X reads column XID. Four
   * result columns are appended, filled for every row, then written to the database.
   */
  protected void merge(HashMap_Integers<Entry> map, Table_Abstract table) {

    try {
      String colName = table.name() + "ID";

      int indexID = table.column_indexOfColumn(colName);
      int indexCount = table.column_append("PickCount", DataType.Int);
      int indexFold = table.column_append("Fold", DataType.Int);
      int indexMinOff = table.column_append("MinOffset", DataType.Double);
      int indexMaxOff = table.column_append("MaxOffset", DataType.Double);

      for (int row = 0; row < table.row_count(); row++) {
        int id = table.getInt(row, indexID);
        int count = 0;
        int fold = 0;
        double minx = 0;
        double maxx = 0;

        // IDs with no entry get 0 everywhere. An entry whose traces all had a dead shot or
        // receiver has a fold but never called set_offset, so it writes MinOffset 1e20 and
        // MaxOffset 0.
        if (map.containsKey(id)) {
          count = map.get(id).PickCount;
          fold = map.get(id).Fold;
          minx = map.get(id).MinOffset;
          maxx = map.get(id).MaxOffset;
        }

        table.putInt(row, indexCount, count);
        table.putInt(row, indexFold, fold);
        table.putDouble(row, indexMinOff, minx);
        table.putDouble(row, indexMaxOff, maxx);
      }

      // Only the four new columns are written back, after every row has been filled.
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      project.geometryDatabase().writeColumnContentsToDatabase(table, "PickCount");
      project.geometryDatabase().writeColumnContentsToDatabase(table, "Fold");
      project.geometryDatabase().writeColumnContentsToDatabase(table, "MinOffset");
      project.geometryDatabase().writeColumnContentsToDatabase(table, "MaxOffset");

    }

    catch (Exception error) {
      // The error is recorded but not rethrown, so work still returns true after a failed merge.
      ExceptionMonitor.add(error);
    }

  }

  @Override
  public boolean work(IProgressMonitor messageServer) {
    try {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();

      ITraceTable_Wrapper wrapper = project.traceTableWrapper();
      ITraceTable traceTable = wrapper.traceTable();

      int indexShotID = -9999;
      if (traceTable.column_exists("ShotID")) {
        indexShotID = traceTable.column_indexOfColumn("ShotID");
      }

      int indexRecID = -9999;
      if (traceTable.column_exists("ReceiverID")) {
        indexRecID = traceTable.column_indexOfColumn("ReceiverID");
      }

      int indexPick = traceTable.column_indexOfColumn("FBP_User");
      int indexKilled = traceTable.column_indexOfColumn("Killed");

      Table_Abstract shotTable = project.shotTable();
      HashMap_Integer shotMap = project.shotMap();
      int indexShotX = shotTable.column_indexOfColumn("Easting");
      int indexShotY = shotTable.column_indexOfColumn("Northing");
      int indexShotZ = shotTable.column_indexOfColumn("Elevation");
      int indexShotDead = shotTable.column_indexOfColumn("Killed");
      int indexShotDepth = -9999;
      if (shotTable.column_exists("PointDepth")) {
        indexShotDepth = shotTable.column_indexOfColumn("PointDepth");
      }

      Table_Abstract recTable = project.receiverTable();
      HashMap_Integer recMap = project.receiverMap();
      int indexRecX = recTable.column_indexOfColumn("Easting");
      int indexRecY = recTable.column_indexOfColumn("Northing");
      int indexRecZ = recTable.column_indexOfColumn("Elevation");
      int indexRecDead = recTable.column_indexOfColumn("Killed");

      messageServer.setMessage_Level1("First pass");
      for (long row = 0; row < traceTable.rowCount(); row++) {

        int shotID = traceTable.getInt(row, indexShotID);
        int recID = traceTable.getInt(row, indexRecID);

        // Fold counts every trace whose shot and receiver are both in the geometry maps, whether
        // killed or not.
        if (shotMap.containsKey(shotID) && recMap.containsKey(recID)) {

          if (!m_mapRec.containsKey(recID)) {
            m_mapRec.put(new Entry(recID), recID);
          }

          if (!m_mapShot.containsKey(shotID)) {
            m_mapShot.put(new Entry(shotID), shotID);
          }

          m_mapShot.get(shotID).Fold++;
          m_mapRec.get(recID).Fold++;

          int shotRow = shotMap.get(shotID);
          int recRow = recMap.get(recID);

          double sx = shotTable.getDouble(shotRow, indexShotX);
          double sy = shotTable.getDouble(shotRow, indexShotY);
          double rx = recTable.getDouble(recRow, indexRecX);
          double ry = recTable.getDouble(recRow, indexRecY);
          double dx = rx - sx;
          double dy = ry - sy;
          double off = Math.sqrt(dx * dx + dy * dy);
          float pick = traceTable.getFloat(row, indexPick);
          int killed = traceTable.getInt(row, indexKilled);

          // Offsets come only from traces whose shot and receiver are both live. A pick is counted
          // only if it is at least 1 and the trace's Killed value is 0.
          if (!shotTable.getBool(shotRow, indexShotDead) && !recTable.getBool(recRow, indexRecDead)) {
            m_mapShot.get(shotID).set_offset(off);
            m_mapRec.get(recID).set_offset(off);
            if (pick >= 1 && killed == 0) {
              m_mapShot.get(shotID).increment();
              m_mapRec.get(recID).increment();
            }
          }
        }

        // The row count is doubled in the denominator, so this single pass reports at most about
        // 50 percent; e.g. row 50000 of 100000 reports 25.
        if (row % 50000 == 0) {
          messageServer.setPercentDone((100. * row) / (2 * traceTable.rowCount()));
        }
      }

      // Both merges run only after the pass has finished, receivers first and then shots.
      merge(m_mapRec, project.receiverTable());
      merge(m_mapShot, project.shotTable());

      return true;
    }

    catch (Exception error) {
      ExceptionMonitor.add(error);
      // The failure flag and message are set for the caller in addition to the false return.
      FailureReason = error.getMessage();
      Failed = true;
      return false;
    }
  }
}
