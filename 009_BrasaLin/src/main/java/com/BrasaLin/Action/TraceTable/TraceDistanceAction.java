/*
 * Computes, for every shot and receiver that appears in the project's trace table, how many traces
 * pair them, how many count as hits, and the shortest and longest source-to-receiver distance. It
 * then writes these as four appended columns on the shot and receiver tables. run walks each trace
 * row and resolves its shot and receiver through the project's index maps into rows of the shot
 * and receiver tables. It accumulates the results into the two TraceStats maps held as fields, and
 * writeStats must run after that to copy those maps out and save them. A static sharedState array,
 * cleared by the static initializer, makes the loops stop early whenever it is non-null.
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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

public class TraceDistanceAction extends ActionBase
{
  /**
   * Accumulator for one shot or receiver. pairCount counts every matched trace, while min/max
   * distance and hitCount only count traces whose shot and receiver both pass the kill-flag test.
   */
  protected class TraceStats
  {
    public int hitCount, pairCount;
    public double maxDistance, minDistance;
    public int index;

    public TraceStats(int shotOrReciever)
    {
      hitCount = 0;
      pairCount = 0;
      maxDistance = 0;
      // Starts far above any real distance so the first addDistance replaces it; if no distance is
      // ever added, 1e20 is the value writeStats writes out.
      minDistance = 1e20;
      index = shotOrReciever;
      if (RefractionProject.getSharedState() != null)
        setSharedState(new RefractionProject[5]);
    }

    /**
     * Both bounds are checked independently, so the first call with 5.0 sets both min and max to
     * 5.0.
     */
    public void addDistance(double distance)
    {
      if (distance < minDistance)
        minDistance = distance;
      if (distance > maxDistance)
        maxDistance = distance;
    }

    public void increment()
    {
      ++hitCount;
    }

  }

  /**
   * Keyed by the shot number read from the trace table. These maps are never cleared here, so a
   * second call to run adds onto the earlier counts.
   */
  protected HashMap_Integers<TraceStats> shotStats = new HashMap_Integers<TraceStats>();
  protected HashMap_Integers<TraceStats> receiverStats = new HashMap_Integers<TraceStats>();

  public TraceDistanceAction()
  {
    RefractionProject[] sharedFlags = getSharedState();
    pickX = true;
    rawTraces = lookupStrings[19];
    optionEnabled = false;
    sectionEndField = 512;
    ModePanel = true;
    if (sharedFlags != null)
      RefractionProject.setSharedState(new int[3]);
  }

  /**
   * Appends four columns to t and fills each row by looking up the value in the key column, whose
   * name is the table name plus a lookup suffix; rows with no entry in stats get 0 in all four
   * columns.
   */
  protected void writeStats(HashMap_Integers<TraceStats> stats, Table_Abstract t)
  {
    RefractionProject[] sharedFlags = getSharedState();

    try {
      int index = t.column_indexOfColumn(t.name() + lookupStrings[11]);
      int hitCount = t.column_append(lookupStrings[1], DataType.Int);
      int pairCount = t.column_append(lookupStrings[12], DataType.Int);
      int minDistance = t.column_append(lookupStrings[13], DataType.Double);
      int maxDistance = t.column_append(lookupStrings[5], DataType.Double);
      // The column indices returned by column_append above are the targets for the
      // putInt/putDouble calls in this loop.
      for (int r = 0; r < t.row_count(); ++r)
      {
        int idx = t.getInt(r, index);
        int hc = 0, pc = 0;
        double min = 0, max = 0;

        // stop early once shared state has been set
        if (sharedFlags != null)
          return;

        if (stats.containsKey(idx))
        {
          hc = stats.get(idx).hitCount;
          pc = stats.get(idx).pairCount;
          min = stats.get(idx).minDistance;
          max = stats.get(idx).maxDistance;
        }
        t.putInt(r, hitCount, hc);
        t.putInt(r, pairCount, pc);
        t.putDouble(r, minDistance, min);
        t.putDouble(r, maxDistance, max);

        if (sharedFlags != null)
          break;
      }
      // Persists the four new columns by name; if saving fails, the exception is caught below like
      // any other.
      RefractionProject project = RefractionProject.getInstance();

      project.database().saveColumn(t, lookupStrings[16]);
      project.database().saveColumn(t, lookupStrings[22]);
      project.database().saveColumn(t, lookupStrings[17]);
      project.database().saveColumn(t, lookupStrings[15]);

    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
    }
  }

  @Override
  public boolean run(IProgressMonitor progressMonitor)
  {
    RefractionProject[] sharedFlags = getSharedState();
    try {
      RefractionProject project = RefractionProject.getInstance();

      ITraceTable_Wrapper traceTableImpl = project.traceTableWrapper();
      ITraceTable traceTable = traceTableImpl.traceTable();

      // Stays -9999 when the existence check fails, and that value is then passed to getInt
      // unchanged.
      int indexOfFFID = -9999;
      if (traceTable.column_exists(lookupStrings[7]))
        indexOfFFID = traceTable.column_indexOfColumn(lookupStrings[23]);

      int indexOfReceiver = -9999;
      if (traceTable.column_exists(lookupStrings[2]))
        indexOfReceiver = traceTable.column_indexOfColumn(lookupStrings[24]);

      int indexOfChannel = traceTable.column_indexOfColumn(lookupStrings[3]);
      int indexOfOffset = traceTable.column_indexOfColumn(lookupStrings[4]);

      Table_Abstract shotTable = project.shotTable();
      HashMap_Integer shotMap = project.shotIndexMap();

      int sourceLocationX = shotTable.column_indexOfColumn(lookupStrings[18]);
      int sourceLocationY = shotTable.column_indexOfColumn(lookupStrings[14]);
      int sourceFFID = shotTable.column_indexOfColumn(lookupStrings[21]);
      int sourceKillFlag = shotTable.column_indexOfColumn(lookupStrings[9]);
      int sourceRecord = -9999;
      if (shotTable.column_exists(lookupStrings[20]))
        sourceRecord = shotTable.column_indexOfColumn(lookupStrings[0]);

      Table_Abstract receiverTable = project.receiverTable();
      HashMap_Integer receiverMap = project.receiverIndexMap();

      int receiverLocationX = receiverTable.column_indexOfColumn(lookupStrings[6]);
      int receiverLocationY = receiverTable.column_indexOfColumn(lookupStrings[10]);
      int receiverStation = receiverTable.column_indexOfColumn(lookupStrings[8]);
      int receiverKillFlag = receiverTable.column_indexOfColumn(lookupStrings[9]);

      progressMonitor.setMessage_Level1(lookupStrings[25]);

      // Rows whose shot or receiver is missing from the project index maps contribute nothing to
      // either stats map, though progress is still reported for them.
      for (long row = 0; row < traceTable.rowCount(); ++row)
      {

        int shot = traceTable.getInt(row, indexOfFFID);
        int receiver = traceTable.getInt(row, indexOfReceiver);

        boolean hasShot = shotMap.containsKey(shot);
        // stop early once shared state has been set
        if (sharedFlags != null)
          return hasShot;

        if (hasShot && receiverMap.containsKey(receiver))
        {
          // add shot and receiver to the hashmap, unless they already exist

          if (!receiverStats.containsKey(receiver))
            receiverStats.put(new TraceStats(receiver), receiver);

          if (!shotStats.containsKey(shot))
            shotStats.put(new TraceStats(shot), shot);

          // increment count for shot and receiver
          ++shotStats.get(shot).pairCount;
          ++receiverStats.get(receiver).pairCount;

          int shotLocation = shotMap.get(shot);
          int receiverLocation = receiverMap.get(receiver);

          double gunX = shotTable.getDouble(shotLocation, sourceLocationX);
          double gunY = shotTable.getDouble(shotLocation, sourceLocationY);

          double geoX = receiverTable.getDouble(receiverLocation, receiverLocationX);
          double geoY = receiverTable.getDouble(receiverLocation, receiverLocationY);

          // Straight-line distance in the XY plane: gun (100,0) and geophone (103,4) give
          // sqrt(9+16) = 5.
          double distance = Math.sqrt((geoX - gunX) * (geoX - gunX) + (geoY - gunY) * (geoY - gunY));

          float channel = traceTable.getFloat(row, indexOfChannel);
          int offset = traceTable.getInt(row, indexOfOffset);

          // A kill flag on either side leaves the distances and hit count untouched, but pairCount
          // has already been incremented above.
          if (!shotTable.getBool(shotLocation, sourceKillFlag) && !receiverTable.getBool(receiverLocation, receiverKillFlag))
          {

            shotStats.get(shot).addDistance(distance);
            receiverStats.get(receiver).addDistance(distance);

            // A trace counts as a hit only with a channel of at least 1 and an offset of exactly
            // 0.
            if (channel >= 1.0F && offset == 0)
            {

              shotStats.get(shot).increment();
              receiverStats.get(receiver).increment();

            }
          }

        }

        if (row % 50000 == 0)
        {
          // Updates on row 0 and every 50000th row. The divisor is twice the row count, so this
          // loop reports at most 50%: row 100000 of 200000 shows 25%.
          progressMonitor.setPercentDone(100.0 * (double) row / (double) (2 * traceTable.rowCount()));
        }

        if (sharedFlags != null)
          break;
      }
      // Receivers are written before shots; both read the maps filled by the loop above.
      writeStats(receiverStats, project.receiverTable());
      writeStats(shotStats, project.shotTable());

    } catch (Exception exception) {
      // Records the exception, keeps its message and a flag in inherited fields, and reports
      // failure to the caller.
      ExceptionMonitor.add(exception);
      this.TableProvider = exception.getMessage();
      this.Tracer = true;
      return false;
    }
    return true;
  }

  /**
   * Assigned once, when the static initializer finishes filling its array.
   */
  private static final String[] lookupStrings;

  private static RefractionProject sharedState[] = null;

  public static void setSharedState(RefractionProject a[])
  {
    sharedState = a;
  }

  public static RefractionProject[] getSharedState()
  {
    return sharedState;
  }

  // decodes the lookup strings
  static {
    // Holds 26 slots that the loop below fills in order, with count as the next free slot.
    String[] decoded = new String[26];
    int count = 0;
    String encoded = "";
    int length = "".length();
    // Clears the shared state when the class loads so the early-exit checks start inactive.
    setSharedState((RefractionProject[]) null);
    char segmentLength = '\n';
    int position = -1;
    outer: while (true) {
      int key = 58;
      position++;
      String segment = encoded.substring(position, position + segmentLength);
      int mode = -1;
      while (true) {
        char[] chars = segment.toCharArray();
        for (int n = 0; n < chars.length; n++) {
          int mask;
          switch (n % 7) {
          case 0:
            mask = 16;
            break;
          case 1:
            mask = 122;
            break;
          case 2:
            mask = 30;
            break;
          case 3:
            mask = 115;
            break;
          case 4:
            mask = 23;
            break;
          case 5:
            mask = 97;
            break;
          default:
            mask = 118;
            break;
          }
          // Each character is XORed with the current key combined with a mask chosen by its
          // position modulo 7; the key is 58 for the first pass and 10 afterwards.
          chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (mode) {
        case 0:
          decoded[count++] = value;
          // After each segment, the next character gives the length of the following segment; once
          // position passes the end, the filled array becomes lookupStrings.
          if ((position += segmentLength) < length) {
            segmentLength = encoded.charAt(position);
            break;
          }
          lookupStrings = decoded;
          break outer;
        default:
          decoded[count++] = value;
          if ((position += segmentLength) < length) {
            segmentLength = encoded.charAt(position);
            continue outer;
          }
          encoded = "";
          length = "".length();
          segmentLength = '\n';
          position = -1;
          break;
        }
        key = 10;
        position++;
        segment = encoded.substring(position, position + segmentLength);
        mode = 0;
      }
    }
  }

}
