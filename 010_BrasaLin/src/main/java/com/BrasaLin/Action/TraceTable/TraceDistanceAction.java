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
import com.BrasaLin.Refraction.RefractionModel;

public class TraceDistanceAction extends ActionBase {

  private static String sessionTag;

  private static final String[] columnNames;

  protected HashMap_Integers<TraceStats> shotStats = new HashMap_Integers<>();
  protected HashMap_Integers<TraceStats> receiverStats = new HashMap_Integers<>();

  static {
    String[] decoded = new String[26];
    int count = 0;
    String data = "";
    int length = data.length();
    char chunkLength = '\u0007';
    setSessionTag(null);
    int pos = -1;
    int key = 118;
    int part = -1;
    pos++;
    String chunk = data.substring(pos, pos + chunkLength);
    while (true) {
      char[] chars = chunk.toCharArray();
      for (int x = 0; x < chars.length; x++) {
        int mask;
        switch (x % 7) {
          case 0:
            mask = 54;
            break;
          case 1:
            mask = 108;
            break;
          case 2:
            mask = 92;
            break;
          case 3:
            mask = 18;
            break;
          case 4:
            mask = 127;
            break;
          case 5:
            mask = 25;
            break;
          default:
            mask = 126;
            break;
        }
        chars[x] = (char) (chars[x] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < length) {
        chunkLength = data.charAt(pos);
      } else if (part == 0) {
        break;
      } else {
        // continue with the second encoded block
        data = "";
        length = data.length();
        chunkLength = '\u0006';
        pos = -1;
        part = 0;
      }
      key = part == 0 ? 78 : 118;
      pos++;
      chunk = data.substring(pos, pos + chunkLength);
    }
    columnNames = decoded;
  }

  public TraceDistanceAction() {
    super();

    enabled = true;

    String tag = getSessionTag();
    actionName = columnNames[9];
    selected = false;
    actionType = 512;
    showProgress = true;

    if (tag != null) {
      int count = RefractionModel.getInstanceCount();
      count += 1;
      RefractionModel.setInstanceCount(count);
    }
  }

  protected void writeStats(HashMap_Integers<TraceStats> stats, Table_Abstract table) {

    String k = getSessionTag();
    try {
      int keyColIndex = table.column_indexOfColumn(table.name() + columnNames[18]),
          hitColIndex = table.column_append(columnNames[7], DataType.Int),
          distanceToutilizeColIndex = table.column_append(columnNames[8], DataType.Int),
          minDistanceColIndex = table.column_append(columnNames[16], DataType.Double),
          maxDistanceColIndex = table.column_append(columnNames[12], DataType.Double);

      int key;
      int count, count1;
      double min, max;

      for (int i = 0; i < table.row_count(); i++) {
        key = table.getInt(i, keyColIndex);
        count = 0;
        count1 = 0;
        min = 0.0;
        max = 0.0;

        if (k != null) return;
        try {
          if (stats.containsKey(key)) {
            count = stats.get(key).hitCount;
            count1 = stats.get(key).pairCount;
            min = stats.get(key).minDistance;
            max = stats.get(key).maxDistance;
          }
        } catch (Exception e) {
          throw wrapException(e);
        }

        table.putInt(i, hitColIndex, count);
        table.putInt(i, distanceToutilizeColIndex, count1);
        table.putDouble(i, minDistanceColIndex, min);
        table.putDouble(i, maxDistanceColIndex, max);
      }

      RefractionModel s = RefractionModel.getInstance();

      s.jdbcSession().saveColumn(table, columnNames[21]);
      s.jdbcSession().saveColumn(table, columnNames[6]);
      s.jdbcSession().saveColumn(table, columnNames[11]);
      s.jdbcSession().saveColumn(table, columnNames[17]);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * performs the content of the action. This is the main operation of the action.
   *
   * @param monitor monitor
   * @return true on success, false if an exception occurred
   */
  @Override
  public boolean perform(IProgressMonitor monitor) {
    String k = getSessionTag();

    try {
      RefractionModel s = RefractionModel.getInstance();
      ITraceTable_Wrapper traceWrapper = s.traceTableWrapper();
      ITraceTable traceTable = traceWrapper.traceTable();

      int shotColIndex = -9999, receiverColIndex = -9999;

      if (traceTable.column_exists(columnNames[24]))
        shotColIndex = traceTable.column_indexOfColumn(columnNames[15]);

      if (traceTable.column_exists(columnNames[23]))
        receiverColIndex = traceTable.column_indexOfColumn(columnNames[19]);

      int selectionWtColumnIndex = traceTable.column_indexOfColumn(columnNames[22]),
          traceIdColumnIndex = traceTable.column_indexOfColumn(columnNames[3]);

      Table_Abstract shotTable = s.shotTable();
      HashMap_Integer shotIndexMap = s.shotIndexMap();

      int xShotColIndex = shotTable.column_indexOfColumn(columnNames[0]),
          yShotColIndex = shotTable.column_indexOfColumn(columnNames[5]),
          shotIndexInt = shotTable.column_indexOfColumn(columnNames[2]),
          shotSkipColIndex = shotTable.column_indexOfColumn(columnNames[10]);

      int skipShotIndex = -9999;

      if (shotTable.column_exists(columnNames[1]))
        skipShotIndex = shotTable.column_indexOfColumn(columnNames[13]);

      Table_Abstract receiverTable = s.receiverTable();
      HashMap_Integer piIndexMap = s.receiverIndexMap();

      int xReceiverColIndex = receiverTable.column_indexOfColumn(columnNames[14]),
          yReceiverColIndex = receiverTable.column_indexOfColumn(columnNames[20]),
          receiverIndexInt = receiverTable.column_indexOfColumn(columnNames[4]),
          receiverSkipColIndex = receiverTable.column_indexOfColumn(columnNames[10]);

      monitor.setMessage_Level1(columnNames[25]);

      int shotKey, receiverKey;
      for (long i = 0; i < traceTable.rowCount(); i++) {
        shotKey = traceTable.getInt(i, shotColIndex);
        receiverKey = traceTable.getInt(i, receiverColIndex);

        try {
          if (k == null) {
            if (!shotIndexMap.containsKey(shotKey)) ;
            else {
              if (!piIndexMap.containsKey(receiverKey)) ;
              else {
                if (!receiverStats.containsKey(receiverKey)) {
                  receiverStats.put(new TraceDistanceAction.TraceStats(receiverKey), receiverKey);
                }
                if (!shotStats.containsKey(shotKey)) {
                  shotStats.put(new TraceDistanceAction.TraceStats(shotKey), shotKey);
                }

                shotStats.get(shotKey).pairCount++;
                receiverStats.get(receiverKey).pairCount++;

                try {
                  int shotRowIndex = shotIndexMap.get(shotKey),
                      receiverRowIndex = piIndexMap.get(receiverKey);

                  double x = shotTable.getDouble(shotRowIndex, xShotColIndex),
                      y = shotTable.getDouble(shotRowIndex, yShotColIndex),
                      x1 = receiverTable.getDouble(receiverRowIndex, xReceiverColIndex),
                      y1 = receiverTable.getDouble(receiverRowIndex, yReceiverColIndex),
                      u = x1 - x,
                      u1 = y1 - y,
                      distance = Math.sqrt((u * u + u1 * u1));

                  float wt = traceTable.getFloat(i, selectionWtColumnIndex);
                  int traceId = traceTable.getInt(i, traceIdColumnIndex);

                  if (shotTable.getBool(shotRowIndex, shotSkipColIndex)) ;
                  else if (receiverTable.getBool(receiverRowIndex, receiverSkipColIndex)) ;
                  else {
                    try {
                      shotStats.get(shotKey).addDistance(distance);
                      receiverStats.get(receiverKey).addDistance(distance);

                      if (wt >= 1.0F && traceId == 0) {
                        shotStats.get(shotKey).recordHit();
                        receiverStats.get(receiverKey).recordHit();
                      }
                    } catch (Exception e) {
                      throw wrapException(e);
                    }
                  }

                } catch (Exception e) {
                  throw wrapException(e);
                }
              }
            }
          } else return (shotIndexMap.containsKey(shotKey));
        } catch (Exception e) {
          throw wrapException(e);
        }

        if (i % 50000 == 0)
          monitor.setPercentDone(100.0 * i / (traceTable.rowCount() + traceTable.rowCount()));

        if (k == null) ;
        else break;
      }

      writeStats(receiverStats, s.receiverTable());
      writeStats(shotStats, s.shotTable());
      return true;

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      hasError = true;
      return false;
    }
  }

  protected class TraceStats {
    public int hitCount;
    public int pairCount;
    public int traceKey;
    public double maxDistance;
    public double minDistance;

    public TraceStats(int _traceKey) {
      final String k = TraceDistanceAction.getSessionTag();
      hitCount = 0;
      pairCount = 0;
      maxDistance = 0.0;
      minDistance = 1.0E20;
      traceKey = _traceKey;

      if (RefractionModel.getStatus() == 0) TraceDistanceAction.setSessionTag("");
    }

    public void addDistance(double distance) {
      if (distance < minDistance) {
        minDistance = distance;
      }

      if (distance > maxDistance) {
        maxDistance = distance;
      }
    }

    public void recordHit() {
      hitCount++;
    }
  }

  public static void setSessionTag(String sessionTag) {
    TraceDistanceAction.sessionTag = sessionTag;
  }

  public static String getSessionTag() {
    return sessionTag;
  }

  private static Exception wrapException(Exception exception) {
    return (exception);
  }

}
