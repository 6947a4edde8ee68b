/*
 * Runs a row-by-row pass over a trace table and hands each usable row to a subclass through the
 * abstract processRow. Each row's shot and receiver ids are joined to rows of the shot and
 * receiver tables through id-to-row maps from RefractionContext. From the joined coordinates it
 * derives the midpoint, offset distance and angle, and a delay index. Caller-registered column
 * ranges are tested, region membership is checked where enabled, and the results are left in
 * protected fields for processRow to read. Callers register ranges with addColumnRange before
 * scanTable resolves them, and scanTable saves the current section and calls finish after the last
 * row.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DataLayout;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses implement processRow, which is called once per accepted row with all protected
 * per-row fields already filled, and finish, which is called after the scan.
 */
public abstract class TraceTableProcessor
{
   protected RefractionContext refraction;

   /**
    * Maps a shot id from the trace table to its row in shotTable; rows whose id is missing from
    * this map are skipped.
    */
   protected HashMap_Integer shotRowMap;
   protected Table_Abstract shotTable;
   /**
    * Maps a receiver id to its row in receiverTable; it plays the same role for receivers that
    * shotRowMap plays for shots.
    */
   protected HashMap_Integer receiverRowMap;
   protected Table_Abstract receiverTable;
   protected DataLayout delayTimer;
   protected int delayLevels;
   protected ITraceTableScannerMonitor monitor;

   protected ITraceTable traceTable;
   /**
    * Shared by the time-order check and the main scan, so during processRow it holds the
    * trace-table row currently being handled.
    */
   protected long rowIndex;

   protected int valueColumn;
   /**
    * -9999 means the optional column was not found; the scan reads it only when the index is zero
    * or greater.
    */
   protected int timeColumn = -9999;
   protected int qualityColumn = -9999;
   protected int apColumn = -9999;
   protected int shotColumn;
   protected int receiverColumn;
   protected int shotFlagColumn;
   protected int shotCountColumn;
   protected int shotXColumn;
   protected int shotYColumn;
   protected int shotZColumn;
   protected int shotAngleColumn;
   protected int shotBoolColumn;
   protected int receiverIdColumn;
   protected int receiverFlagColumn;
   protected int receiverXColumn;
   protected int receiverYColumn;
   protected int receiverZColumn;
   protected int receiverBoolColumn;

   /**
    * Ranges added by callers wait here until scanTable resolves their table and column; only
    * resolved ones are copied into activeRanges.
    */
   protected ArrayList<ColumnRange> pendingRanges = new ArrayList<ColumnRange>();
   /**
    * Resolved ranges whose currentValue and inRange are refreshed for every processed row.
    */
   protected ArrayList<ColumnRange> activeRanges = new ArrayList<ColumnRange>();
   protected PolygonSet regionFilter;
   protected boolean hasRegion = false;

   /**
    * Public switches for region tests; scanTable clears all six when the region filter is not
    * active.
    */
   public boolean checkShotRegion = false;
   public boolean checkShotFlag = false;
   public boolean checkReceiverRegion = false;
   public boolean checkReceiverFlag = false;
   public boolean checkMidpointRegion = false;
   public boolean checkMidpointFlag = false;

   /**
    * Updated only when the matching check flag is set; otherwise a field keeps whatever value it
    * had before.
    */
   protected boolean shotInRegion = false;
   protected boolean receiverInRegion = false;
   protected boolean midpointInRegion = false;

   /**
    * Per-row values read from the trace table; the negative numbers mark rows whose optional
    * column is absent.
    */
   protected int qualityValue = -99999;
   protected long timeValue = -99999;
   protected int shotId;
   protected int shotRow;
   protected double shotX;
   protected double shotY;
   protected double shotZ;
   protected double shotAngle;
   protected boolean shotBool;
   protected int shotFlagValue;
   protected int shotCount;

   protected int receiverId;
   protected int receiverRow;
   protected double receiverX;
   protected double receiverY;
   protected double receiverZ;
   protected boolean receiverEnabled;
   protected int receiverIdValue;
   protected int receiverFlagValue;

   /**
    * Derived per row from shot and receiver coordinates: the midpoint, the straight-line offset,
    * and its direction in radians.
    */
   protected double midX;
   protected double midY;
   protected double offsetDistance;
   protected double offsetAngle;

   protected float valueFloat;

   /**
    * Keeps its previous value on rows where no delay levels exist, starting from zero.
    */
   protected int delayIndex = 0;
   protected int apValue = 0;
   protected int sectionColumn = -9999;
   protected int lineColumn = -9999;
   /**
    * Unlike quality and time, line and section values are not reset per row; they change only when
    * their column exists.
    */
   protected int sectionValue = -9999999;
   protected int lineValue = -9999999;

   /**
    * Static and so shared by every instance; the scan stops early when it is null.
    */
   private static int[] flags;
   /**
    * Column and table names are looked up by index into this table, which the static initializer
    * fills.
    */
   private static final String[] strings;

   // Decode the string table
   static
   {
      // Builds the strings table by reading length-prefixed chunks of the encoded text in two
      // stages, each with its own key.
      String[] decoded = new String[32];
      int[] initialFlags = new int[1];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\t';
      int position = -1;
      setFlags(initialFlags);

      outer:
      while (true)
      {
         int key = 34;
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         int stage = -1;

         while (true)
         {
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int charIndex = 0;

            while (true)
            {
               if (charCount <= charIndex)
               {
                  String value = new String(chars).intern();
                  switch (stage)
                  {
                  case 0:
                     decoded[count++] = value;
                     if ((position += chunkLength) < encodedLength)
                     {
                        chunkLength = encoded.charAt(position);
                        break;
                     }
                     strings = decoded;
                     break outer;
                  default:
                     decoded[count++] = value;
                     if ((position += chunkLength) < encodedLength)
                     {
                        chunkLength = encoded.charAt(position);
                        continue outer;
                     }
                     encoded = "";
                     encodedLength = "".length();
                     chunkLength = '\b';
                     position = -1;
                     break;
                  }
                  key = 4;
                  position++;
                  chunk = encoded.substring(position, position + chunkLength);
                  stage = 0;
                  break;
               }

               int mask;
               switch (charIndex % 7)
               {
               case 0:
                  mask = 105;
                  break;
               case 1:
                  mask = 8;
                  break;
               case 2:
                  mask = 17;
                  break;
               case 3:
                  mask = 107;
                  break;
               case 4:
                  mask = 97;
                  break;
               case 5:
                  mask = 50;
                  break;
               default:
                  mask = 90;
                  break;
               }
               // Each character is XORed with the stage key combined with a mask chosen by the
               // character's position modulo 7, so equal characters at different positions change
               // differently.
               chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
               charIndex++;
            }
         }
      }
   }

   /**
    * Only records the request; the table and column are not checked until scanTable, and a range
    * whose names are null is silently ignored.
    */
   public void addColumnRange(String pTableName, String pColumnName, double pMinValue, double pMaxValue)
   {
      try
      {
         if ((pTableName == null) || (pColumnName == null)) return;

         ColumnRange getRange = new ColumnRange();
         getRange.tableName = pTableName;
         getRange.columnName = pColumnName;
         getRange.minValue = pMinValue;
         getRange.maxValue = pMaxValue;
         pendingRanges.add(getRange);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Counts resolved ranges only; pending ranges not yet matched by a scan are not included.
    */
   public int getColumnCount()
   {
      return activeRanges.size();
   }

   /**
    * An index outside activeRanges is logged to ExceptionMonitor and gives null instead of
    * throwing.
    */
   public ColumnRange getColumn(int pIndex)
   {
      try
      {
         return activeRanges.get(pIndex);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }

   /**
    * Returns the first resolved range whose table and column names both match ignoring case, or
    * null when either argument is null or nothing matches.
    */
   public ColumnRange findColumn(String pTableName, String pColumnName)
   {
      int[] flags = getFlags();

      try
      {
         try
         {
            if ((pTableName == null) || (pColumnName == null)) return null;
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         Iterator<ColumnRange> iterator = activeRanges.iterator();

         ColumnRange getColumnRange = null;

         while (iterator.hasNext())
         {
            try
            {
               getColumnRange = iterator.next();
               if ((pTableName.equalsIgnoreCase(getColumnRange.tableName)) && (pColumnName.equalsIgnoreCase(getColumnRange.columnName))) return getColumnRange;
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            // The scan ends with null when the shared flags array is null.
            if (flags == null) return null;
         }

         return null;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }

   /**
    * When RefractionContext reports ready, a new three-element array replaces the static flags,
    * which affects every instance.
    */
   public TraceTableProcessor()
   {
      if (RefractionContext.isReady())
      {
         setFlags(new int[3]);
      }
   }

   /**
    * Called once per trace row whose shot and receiver ids both resolve, after every per-row field
    * and range result is set.
    */
   public abstract void processRow() throws Exception;

   public abstract void finish() throws Exception;

   /**
    * Same as scanTable without the time-order check; failures are logged and rethrown.
    */
   public void scan(ITraceTable pTable, ITraceTableScannerMonitor pMonitor) throws Exception
   {
      try
      {
         scanTable(pTable, pMonitor, false);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * A caller-defined filter on one column of the trace, shot or receiver table, plus its resolved
    * location and per-row result.
    */
   public static class ColumnRange
   {
      public String tableName;
      public String columnName;
      public double minValue;
      public double maxValue;

      /**
       * Column position inside whichever table holds the column.
       */
      public int columnIndex;
      /**
       * Set to the shot or receiver table for columns from those tables; stays null for
       * trace-table columns.
       */
      public Table_Abstract sourceTable;
      /**
       * True when the column was found in the trace table, so its value is read from the trace
       * row.
       */
      public boolean columnFound = false;
      /**
       * When true, the range's currentValue is taken from offsetDistance.
       */
      public boolean isTimeColumn = false;

      /**
       * Value for the current row, tested against minValue and maxValue with a small tolerance.
       */
      public double currentValue;
      public boolean inRange;
   }

   /**
    * Resolves every column index first, optionally checks row ordering, then walks all rows. Any
    * failure other than one in the order check is logged and rethrown.
    */
   public void scanTable(ITraceTable pTable, ITraceTableScannerMonitor pMonitor, boolean pCheckOrder) throws Exception
   {
      int[] flags = getFlags();

      try
      {
         try
         {
            traceTable = pTable;
            refraction = RefractionContext.getInstance();
            regionFilter = refraction.getRegionFilter();
            // With no active region, all check flags are forced off so the per-row region tests
            // are skipped.
            hasRegion = regionFilter.isActive();

            if (!hasRegion)
            {
               checkShotRegion = false;
               checkShotFlag = false;
               checkReceiverRegion = false;
               checkReceiverFlag = false;
               checkMidpointRegion = false;
               checkMidpointFlag = false;
            }
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            // The delay layout's level count decides whether delayIndex is computed for each row.
            delayTimer = refraction.getDelayTime().getDataLayout();
            delayLevels = delayTimer.getLevelCount();
            shotRowMap = refraction.getShotRowMap();
            shotTable = refraction.shotTable();
            shotXColumn = shotTable.column_indexOfColumn(strings[14]);
            shotYColumn = shotTable.column_indexOfColumn(strings[25]);
            shotZColumn = shotTable.column_indexOfColumn(strings[0]);
            shotBoolColumn = shotTable.column_indexOfColumn(strings[3]);
            shotFlagColumn = shotTable.column_indexOfColumn(strings[31]);

            shotCountColumn = shotTable.column_indexOfColumn(strings[11]);
            // Stays -9999 unless the column tested next exists, in which case the angle reads 0.0
            // for every row.
            shotAngleColumn = -9999;

            // The existence test and the index lookup use different entries of the strings table.
            if (shotTable.column_exists(strings[28]))
            {
               shotAngleColumn = shotTable.column_indexOfColumn(strings[12]);
            }
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            receiverRowMap = refraction.getReceiverRowMap();
            receiverTable = refraction.receiverTable();
            receiverXColumn = receiverTable.column_indexOfColumn(strings[29]);
            receiverYColumn = receiverTable.column_indexOfColumn(strings[19]);
            receiverZColumn = receiverTable.column_indexOfColumn(strings[17]);
            receiverBoolColumn = receiverTable.column_indexOfColumn(strings[4]);
            receiverIdColumn = receiverTable.column_indexOfColumn(strings[7]);
            receiverFlagColumn = receiverTable.column_indexOfColumn(strings[6]);

            // sectionColumn keeps -9999 when the trace table lacks the tested column.
            if (traceTable.column_exists(strings[18])) sectionColumn = traceTable.column_indexOfColumn(strings[9]);
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            // Without the tested column, lineColumn keeps its earlier value.
            lineColumn = (traceTable.column_exists(strings[2])) ? traceTable.column_indexOfColumn(strings[21]) : lineColumn;
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            shotColumn = traceTable.column_indexOfColumn(strings[27]);
            receiverColumn = traceTable.column_indexOfColumn(strings[20]);
            valueColumn = traceTable.column_indexOfColumn(strings[24]);

            if (traceTable.column_exists(strings[1]))
            {
               apColumn = traceTable.column_indexOfColumn(strings[16]);
            }
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            if (traceTable.column_exists(strings[5]))
            {
               qualityColumn = traceTable.column_indexOfColumn(strings[26]);
            }
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         try
         {
            if (traceTable.column_exists(strings[22]))
            {
               timeColumn = traceTable.column_indexOfColumn(strings[23]);
            }
         }
         catch (Exception ex)
         {
            throw passThrough(ex);
         }

         // *** Look up all columns ***
         int outOfOrderCount = 0;
         // Each pending range is reset, then matched by its table name against the trace, shot and
         // receiver tables.
         for (ColumnRange range : pendingRanges)
         {
            try
            {
               range.sourceTable = null;
               range.columnFound = false;
               range.isTimeColumn = false;

               // Table names are compared ignoring case with entries of the strings table.
               final boolean traceColumn = range.tableName.equalsIgnoreCase(strings[8]);
               if (flags == null)
               {
                  // With no flags the loop stops at the first range, and the out-of-order count
                  // starts at 1 for a trace-table range or 0 otherwise.
                  outOfOrderCount = traceColumn ? 1 : 0;
                  break;
               }

               if (traceColumn)
               {
                  try
                  {
                     // A trace column that is present is resolved by index and read per row with
                     // getFloat.
                     if (pTable.column_exists(range.columnName))
                     {
                        range.columnIndex = pTable.column_indexOfColumn(range.columnName);
                        range.columnFound = true;
                        activeRanges.add(range);
                     }
                  }
                  catch (Exception ex)
                  {
                     throw passThrough(ex);
                  }

                  try
                  {
                     // A range whose column name matches this entry is also marked as a time
                     // column and appended to activeRanges again.
                     if (range.columnName.equalsIgnoreCase(strings[10]))
                     {
                        range.isTimeColumn = true;
                        activeRanges.add(range);
                     }
                  }
                  catch (Exception ex)
                  {
                     throw passThrough(ex);
                  }
               }

               try
               {
                  if (range.tableName.equalsIgnoreCase(strings[15]))
                  {
                     // A shot-table column is resolved only if it exists; otherwise the range
                     // never becomes active.
                     if (shotTable.column_exists(range.columnName))
                     {
                        range.sourceTable = shotTable;
                        range.columnIndex = shotTable.column_indexOfColumn(range.columnName);
                        activeRanges.add(range);
                     }
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }

               try
               {
                  if (range.tableName.equalsIgnoreCase(strings[30]))
                  {
                     if (receiverTable.column_exists(range.columnName))
                     {
                        range.sourceTable = receiverTable;
                        range.columnIndex = receiverTable.column_indexOfColumn(range.columnName);
                        activeRanges.add(range);
                     }
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }
         }

         // Check for proper time ordering
         try
         {
            // The order check runs only when requested and the time column exists.
            if (pCheckOrder && (timeColumn >= 0))
            {
               boolean stoppedEarly = false;
               boolean timeAhead = false;

               for (rowIndex = 0; rowIndex < traceTable.rowCount(); rowIndex++)
               {
                  try
                  {
                     final long time = traceTable.getLong(rowIndex, timeColumn);
                     if (flags == null)
                     {
                        stoppedEarly = true;
                        timeAhead = time > rowIndex;
                        break;
                     }
                     // Counts rows whose time value differs from their row number; for example
                     // times 0, 1, 3, 4 in rows 0 to 3 count two mismatches.
                     if (time != rowIndex)
                     {
                        outOfOrderCount++;
                     }
                  }
                  catch (Exception ex)
                  {
                     throw passThrough(ex);
                  }
               }

               try
               {
                  // After an early stop, the message is printed only when that row's time was
                  // ahead of its index.
                  if (stoppedEarly ? timeAhead : (outOfOrderCount >= 1))
                  {
                     System.out.println(strings[13] + outOfOrderCount);
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }
            }
         }
         catch (Exception ex)
         {
            // Failures in the order check are printed and swallowed, so the main scan still runs.
            ex.printStackTrace();
         }

         // Do the scan
         for (rowIndex = 0; rowIndex < traceTable.rowCount(); rowIndex++)
         {
            try
            {
               // The sentinel is reset first, so a row never inherits the previous row's value
               // when the column is missing.
               apValue = -9999;
               if (flags == null)
               {
                  // With no flags, finish runs before any row is processed and no section is
                  // saved.
                  finish();
                  return;
               }
               if (apColumn >= 0)
               {
                  apValue = traceTable.getInt(rowIndex, apColumn);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            try
            {
               qualityValue = -99999;
               if (qualityColumn >= 0)
               {
                  qualityValue = traceTable.getInt(rowIndex, qualityColumn);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            try
            {
               // This reset value differs from the -99999 the field starts with.
               timeValue = -9999;
               if (timeColumn >= 0)
               {
                  timeValue = traceTable.getLong(rowIndex, timeColumn);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            try
            {
               if (lineColumn >= 0)
               {
                  lineValue = traceTable.getInt(rowIndex, lineColumn);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            try
            {
               if (sectionColumn >= 0)
               {
                  sectionValue = traceTable.getInt(rowIndex, sectionColumn);
               }
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            try
            {
               // The value column is read as an int and widened to float.
               valueFloat = traceTable.getInt(rowIndex, valueColumn);
               shotId = traceTable.getInt(rowIndex, shotColumn);
               receiverId = traceTable.getInt(rowIndex, receiverColumn);
               // Rows with an unknown receiver or shot id are skipped without processRow, and that
               // row's progress update is skipped too.
               if (!receiverRowMap.containsKey(receiverId)) continue;
               if (!shotRowMap.containsKey(shotId)) continue;

               try
               {
                  // Both ids are known by now, so these map lookups give valid rows in the
                  // receiver and shot tables.
                  receiverRow = receiverRowMap.get(receiverId);
                  shotRow = shotRowMap.get(shotId);
                  receiverIdValue = receiverTable.getInt(receiverRow, receiverIdColumn);
                  receiverFlagValue = receiverTable.getInt(receiverRow, receiverFlagColumn);
                  receiverX = receiverTable.getDouble(receiverRow, receiverXColumn);
                  receiverY = receiverTable.getDouble(receiverRow, receiverYColumn);
                  receiverZ = receiverTable.getDouble(receiverRow, receiverZColumn);
                  receiverEnabled = receiverTable.getBool(receiverRow, receiverBoolColumn);
                  shotFlagValue = shotTable.getInt(shotRow, shotFlagColumn);
                  shotCount = shotTable.getInt(shotRow, shotCountColumn);
                  shotX = shotTable.getDouble(shotRow, shotXColumn);
                  shotY = shotTable.getDouble(shotRow, shotYColumn);
                  shotZ = shotTable.getDouble(shotRow, shotZColumn);
                  shotBool = shotTable.getBool(shotRow, shotBoolColumn);
                  shotAngle = (shotAngleColumn >= 0) ? shotTable.getDouble(shotRow, shotAngleColumn) : 0.0;
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }

               // For example, a shot at (0,0) and a receiver at (30,40) give a midpoint of
               // (15,20), an offset of 50, and an angle of atan2(40,30), about 0.927 radians.
               midX = 0.5 * (receiverX + shotX);
               midY = 0.5 * (receiverY + shotY);
               double dx = (receiverX - shotX);
               double dy = (receiverY - shotY);

               try
               {
                  offsetDistance = Math.sqrt((dx * dx) + (dy * dy));
                  offsetAngle = 0;
                  // At offsets of 0.1 or less, shot and receiver are treated as coincident and the
                  // angle stays 0.
                  if (offsetDistance > 0.1)
                  {
                     offsetAngle = Math.atan2(dy, dx);
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }

               try
               {
                  // Without any delay levels, findIndex is not called and delayIndex keeps its
                  // previous value.
                  if (delayLevels >= 1)
                  {
                     delayIndex = delayTimer.findIndex(midX, midY, offsetDistance);
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }

               // *** Look up all columns ***
               for (ColumnRange range : activeRanges)
               {
                  try
                  {
                     try
                     {
                        // The source table is compared by identity, so the row index used matches
                        // the table the column came from.
                        if (range.sourceTable == shotTable) range.currentValue = shotTable.getDouble(shotRow, range.columnIndex);
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     try
                     {
                        if (range.sourceTable == receiverTable)
                        {
                           range.currentValue = receiverTable.getDouble(receiverRow, range.columnIndex);
                        }
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     try
                     {
                        // A trace-column value replaces any value set above.
                        if (range.columnFound) range.currentValue = pTable.getFloat(rowIndex, range.columnIndex);
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     try
                     {
                        // Checked last, so offsetDistance overrides any column value for
                        // time-column ranges.
                        if (range.isTimeColumn) range.currentValue = offsetDistance;
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     // The bounds are widened by 1e-10 so values equal to a limit count as in
                     // range despite rounding; a minimum of 5 accepts 4.99999999995.
                     final double minValue = range.minValue - 0.0000000001;
                     final double maxValue = range.maxValue + 0.0000000001;
                     range.inRange = (range.currentValue >= minValue) && (range.currentValue <= maxValue);
                  }
                  catch (Exception ex)
                  {
                     throw passThrough(ex);
                  }
               }

               // Check if the current shot, receiver, or midpoint is in the allowed region
               try
               {
                  // Region tests run only with an active filter, and each one only when its flag
                  // is set.
                  if (hasRegion)
                  {
                     try
                     {
                        if (checkShotRegion) shotInRegion = regionFilter.contains(shotX, shotY);
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     try
                     {
                        if (checkReceiverRegion) receiverInRegion = regionFilter.contains(receiverX, receiverY);
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }

                     try
                     {
                        if (checkMidpointRegion) midpointInRegion = regionFilter.contains(midX, midY);
                     }
                     catch (Exception ex)
                     {
                        throw passThrough(ex);
                     }
                  }
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }

               // processRow sees this row's values, all range results and region answers.
               processRow();
            }
            catch (Exception ex)
            {
               throw passThrough(ex);
            }

            // Post Monitor info
            if ((rowIndex % 50000) == 0)
            {
               // Progress is posted every 50000 rows; row 100000 of 400000 reports 25 percent.
               final long totalRows = traceTable.rowCount();
               double percentDone = 100.0 * rowIndex / totalRows;

               try
               {
                  if (pMonitor != null) pMonitor.setPercentDone(percentDone);
               }
               catch (Exception ex)
               {
                  throw passThrough(ex);
               }
            }
         }

         // The current section is saved before finish, so finish runs after all rows are handled.
         traceTable.saveCurrentSection();
         finish();
      }
      catch (Exception ex)
      {
         // Logged here and rethrown, so a failure from scan is recorded twice.
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Replaces the shared array for every instance; passing null makes later scans stop early.
    */
   public static void setFlags(int[] pFlags)
   {
      TraceTableProcessor.flags = pFlags;
   }

   public static int[] getFlags()
   {
      return flags;
   }

   /**
    * Returns the same exception, so rethrowing it keeps its original type and stack trace.
    */
   private static Exception passThrough(Exception ex)
   {
      return ex;
   }
}
