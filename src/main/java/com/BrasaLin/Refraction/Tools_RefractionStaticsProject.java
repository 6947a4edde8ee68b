/*
 * Static helpers that read and edit the shot and receiver tables of
 * RefractionStaticsProject.singleton(). Most methods find Easting, Northing and Killed by name,
 * skip killed rows when gathering values, change a column in memory and then persist it with
 * writeColumnContentsToDatabase. The spatial tools estimate a value at a point as sum(w*v)/sum(w)
 * over live rows of both tables, with weights falling as distance grows. Others search rotation
 * angles, size grids, check names or sync ID tables to an external database. Each method hands
 * caught exceptions to ExceptionMonitor.add, then rethrows them or swallows them and returns a
 * fallback. The fields m_sum1 and m_sum2 carry sums from updateSumInverseFourth back to the two
 * instance repair methods, which reset them first.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.AxisGrid_LinearFit;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Math.Interpolator_EmptyGrid;
import com.BrasaLin.Math.InversePowerInterpolator;
import com.BrasaLin.Math.SpatialInterpolator;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.JOptionPane;

public class Tools_RefractionStaticsProject
{
    /**
     * Per-column accumulator for averaging many columns at once. Name is the column, EnsembleIndex
     * is the output column or header entry, and ShotColumnIndex and ReceiverColumnIndex are the
     * source indices; a negative source index makes that table skipped. One instance per column is
     * reused for every output point, with Sum1 and Sum2 reset before each point.
     */
    public static class InterpConnections
    {
        public String Name;
        public int EnsembleIndex;
        public int ShotColumnIndex;
        public int ReceiverColumnIndex;
        /**
         * Sum1 gathers weight times value and Sum2 gathers the weights; the output is Sum1/Sum2.
         * Callers start Sum2 at a tiny positive number so that a point with no contributing rows
         * yields 0 instead of NaN.
         */
        public double Sum1, Sum2;
    }

    // Smoothing
    protected double m_sum1, m_sum2;

    /**
     * Adds to m_sum1 and m_sum2 the weighted value of each live row whose colName value lies in
     * [min, max], without resetting them first, so calling it for two tables in turn pools both
     * into one average. The weight is 1e6/(1e6 + dsq²), where dsq is the squared distance plus
     * 0.1. At distance 10, dsq² is about 10020 and w about 0.990; at distance 100, dsq² is about
     * 1.0e8 and w about 0.0099, so the weight halves near distance 31.6.
     */
    protected void updateSumInverseFourth(Table_Abstract table, String colName, double x1, double y1, double min, double max)
    {
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexDead = table.column_indexOfColumn("Killed");
            
            int indexV = table.column_indexOfColumn(colName);
            
            for (int n = 0; n < table.row_count(); n++)
            {
                double v = table.getDouble(n, indexV);
                boolean dead = table.getBool(n, indexDead);

                // Killed rows and out-of-range values are left out, so the bad values that the
                // callers are repairing never feed their own estimates.
                if ((!dead) && (v >= min) && (v <= max))
                {
                    double dx = x1 - table.getDouble(n, indexX);
                    double dy = y1 - table.getDouble(n, indexY);

                    // The 0.1 keeps dsq above zero, but the constant 1000000 in the denominator
                    // already keeps the weight finite; at zero distance w is 1e6/(1e6+0.01),
                    // essentially 1.
                    double dsq = dx*dx + dy*dy + 0.1;

                    double w = 1000000 / (1000000+dsq*dsq);

                    m_sum1 += v * w;
                    m_sum2 += w;
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Works through the shot table and then the receiver table, replacing every row that is killed
     * or whose colName value lies outside [min, max] with the inverse-fourth weighted average, at
     * that row's position, of the valid live values of both tables. Rows are repaired in place in
     * row order, so a live row repaired earlier carries its new value into later estimates; killed
     * rows are overwritten too but never contribute. Example: with min 0 and max 100, a live row
     * holding -5 gets the average of nearby live rows holding values between 0 and 100.
     */
    public void interpolateBadValuesUsingInverseFourth(String colName, double min, double max)
    {
        try
        {
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();

            for (int iter = 1; iter <= 2; iter++)
            {

                Table_Abstract table = shotTable;
                // The first pass edits shots and the second edits receivers; both passes draw on
                // both tables.
                if (iter == 2) table = recTable;
                
                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                int indexDead = table.column_indexOfColumn("Killed");
                
                int indexV = table.column_indexOfColumn(colName);
                
                for (int n = 0; n < table.row_count(); n++)
                {
                    double v = table.getDouble(n, indexV);
                    boolean dead = table.getBool(n, indexDead);

                    if (dead || (v < min) || (v > max))
                    {
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);

                        m_sum1 = 0.0;
                        // The sums are reset before each row because updateSumInverseFourth only
                        // adds to them. Starting m_sum2 at 1e-25 makes the result 0 rather than
                        // NaN when no valid row exists in either table.
                        m_sum2 = 0.0000000000000000000000001;

                        updateSumInverseFourth(shotTable, colName, x, y, min, max);
                        updateSumInverseFourth(recTable, colName, x, y, min, max);

                        // The estimate replaces the value in memory only; this method issues no
                        // database write.
                        v = m_sum1 / m_sum2;
                        table.putDouble(n, indexV, v);
                    }
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Fills colName in every row of tableTo with the inverse-fourth weighted average of colName
     * over the live rows of tableFrom, taken at that row's Easting and Northing, using the shared
     * sums. Only tableFrom contributes, tableTo needs Easting and Northing, and nothing is written
     * to the database.
     */
    public void interpolateFromTableToTable(Table_Abstract tableFrom, Table_Abstract tableTo, String colName)
    {
        try
        {
            // Adds colName as a Double column when tableTo lacks it, so the estimates have a
            // column to land in.
            if (!tableTo.column_exists(colName)) tableTo.column_append(colName, DataType.Double);


            int indexX = tableTo.column_indexOfColumn("Easting");
            int indexY = tableTo.column_indexOfColumn("Northing");
            
            int indexV = tableTo.column_append(colName, DataType.Double);
                
            for (int n = 0; n < tableTo.row_count(); n++)
            {
                    double x = tableTo.getDouble(n, indexX);
                    double y = tableTo.getDouble(n, indexY);

                    // The sums are reset for each target row because updateSumInverseFourth
                    // accumulates.
                    m_sum1 = 0.0;
                    m_sum2 = 0.0000000000000000000000001;

                    // Bounds of ±1e20 let virtually every value pass the range test, so only the
                    // Killed flag excludes tableFrom rows.
                    updateSumInverseFourth(tableFrom, colName, x, y, -1.0e+20, 1.0e+20);

                    double v = m_sum1 / m_sum2;
                    tableTo.putDouble(n, indexV, v);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Ensures the external database's Receiver table lists every ReceiverID of the project's
     * receiver table. A missing table is first created with a single Int column. The table is then
     * read back whole, project IDs absent from the map createMapID returns are appended in memory,
     * and only if something was added is the external table dropped, recreated and refilled from
     * the merged copy, which still holds every row read before the drop. The map is built once, so
     * a missing ID that appears on two project rows is appended twice.
     */
    public static void confirmReceiverTableInExternalDatabase(IDatabaseConnection conn)
    {
        try
        {
            Table_Abstract externalTable = null;
            HashMap_Integer externalHash = null;
            
            if (!conn.tableExists("Receiver"))
            {
				// Builds an empty one-column table and creates it remotely, so the SELECT that
				// follows has a Receiver table to read.
				externalTable = new Table_Memory();
				
				externalTable.setName("Receiver");
				externalTable.column_append("ReceiverID", DataType.Int);

				conn.createDatabaseTable(externalTable);
				conn.appendTable(externalTable, 0);
			}

            externalTable = conn.extractTableDataUsingQuery("Receiver", "SELECT * FROM Receiver", 0);
            externalHash = externalTable.createMapID();

            boolean added = false;
            

			Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
            int indexProjectID = table.column_indexOfColumn("ReceiverID");

            int indexID = externalTable.column_indexOfColumn("ReceiverID");

            for (int r = 0; r < table.row_count(); r++)
            {
                int id = table.getInt(r, indexProjectID);

                // IDs already present in the external table are skipped, so rows that were there
                // before are not repeated by this loop.
                if (!externalHash.containsKey(id))
                {
                    int row = externalTable.row_increment();
                    externalTable.putInt(row, indexID, id);
                    // added records that the in-memory copy now differs from the external table.
                    added = true;
                }
            }

            // When every project ID is already present, the external table is left untouched.
            if (added)
            {
                conn.dropTable("Receiver");
                conn.createDatabaseTable(externalTable);
                conn.appendTable(externalTable, 0);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Same procedure as the receiver version, applied to the Shot table and the ShotID column.
     */
    public static void confirmShotTableInExternalDatabase(IDatabaseConnection conn)
    {
        try
        {
            Table_Abstract externalTable = null;
            HashMap_Integer externalHash = null;
            
            if (!conn.tableExists("Shot"))
            {
				externalTable = new Table_Memory();
				
				externalTable.setName("Shot");
				externalTable.column_append("ShotID", DataType.Int);

				conn.createDatabaseTable(externalTable);
				conn.appendTable(externalTable, 0);
			}

            externalTable = conn.extractTableDataUsingQuery("Shot", "SELECT * FROM Shot", 0);
            externalHash = externalTable.createMapID();

            boolean added = false;
            

			Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
            int indexProjectID = table.column_indexOfColumn("ShotID");

            int indexID = externalTable.column_indexOfColumn("ShotID");

            for (int r = 0; r < table.row_count(); r++)
            {
                int id = table.getInt(r, indexProjectID);

                if (!externalHash.containsKey(id))
                {
                    int row = externalTable.row_increment();
                    externalTable.putInt(row, indexID, id);
                    added = true;
                }
            }

            if (added)
            {
                conn.dropTable("Shot");
                conn.createDatabaseTable(externalTable);
                conn.appendTable(externalTable, 0);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Normalizes a proposed column name with Tools_Strings.removeSpace and upper-casing, then
     * returns it, or returns "" when it fails a check. Names are rejected, as the dialog texts
     * state, when they are shorter than 3 characters, start with a number, begin or end with an
     * underscore, or fail isAlphaNumeric. With mustNotBeRequiredColumn set, names that equal or
     * start like the reserved columns are rejected as well. Example: "dta12" becomes "DTA12",
     * passes the format checks, and is rejected only when mustNotBeRequiredColumn is true, because
     * it starts with DTA.
     */
    public static String getValidColumnName(String colName, boolean showDialog, boolean mustNotBeRequiredColumn)
    {
        try
        {
            colName = Tools_Strings.removeSpace(colName);

            // An empty result after removeSpace returns "" with no dialog, unlike every later
            // rejection.
            if (colName.length() < 1) return "";

            // Upper-casing before the checks means the startsWith prefixes below must be upper
            // case, while the fixed names are compared with equalsIgnoreCase.
            colName = colName.toUpperCase();


            if (colName.length() < 3)
            {
                // Message type 0 is the value of JOptionPane.ERROR_MESSAGE, so this dialog shows
                // the same way as the others.
                if (showDialog) JOptionPane.showMessageDialog(null, "Column name must have at least 3 characters", "Column name not valid", 0);
                return "";

            }
            if (Tools_Strings.startsWithNumber(colName))
            {
                if (showDialog) JOptionPane.showMessageDialog(null, "Column name cannot start with a number", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return "";
            } 
            
            if (Tools_Strings.underscoreEnd(colName) || Tools_Strings.underscoreStart(colName))
            {
                if (showDialog) JOptionPane.showMessageDialog(null, "Column name cannot begin or end with an underscore", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return "";
            } 
            
            if (!Tools_Strings.isAlphaNumeric(colName, true, true))
            {
                if (showDialog) JOptionPane.showMessageDialog(null, "Column name cannot contain special characters", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return "";
            }

            // When clashes with reserved names do not matter, a name that passed the format checks
            // is returned as it stands.
            if (!mustNotBeRequiredColumn) return colName;

            boolean required = (colName.equalsIgnoreCase("Easting")
					         || colName.equalsIgnoreCase("Northing")
					         || colName.equalsIgnoreCase("Elevation")
					         || colName.equalsIgnoreCase("PointDepth")
					         || colName.equalsIgnoreCase("UpholeTime")
					         || colName.equalsIgnoreCase("Killed")
                             || colName.equalsIgnoreCase("UpholeCorrection")
                             || colName.equalsIgnoreCase("LineNumber")
                             || colName.equalsIgnoreCase("PointNumber")
                             || colName.equalsIgnoreCase("PointIndex")
                             || colName.equalsIgnoreCase("Polarity")
                            );
            required = required || colName.equalsIgnoreCase("ShotID");
            required = required || colName.equalsIgnoreCase("ReceiverID");
            // The prefix checks reserve whole families of names. For example, INITIALEASTING, the
            // upper-cased form of a column computeDistanceMoved reads, starts with INITIAL and is
            // rejected.
            required = required || colName.startsWith("DTA");
            required = required || colName.startsWith("DATUM");
            required = required || colName.startsWith("INITIAL");
            required = required || colName.startsWith("GEOMERR");

            if (required)
            {
                if (showDialog) JOptionPane.showMessageDialog(null, "Column name may conflict with required columns", "Column name not valid", 0);
                return "";
            }

            return colName;
        }
        catch (Exception error)
        {
            // Any exception yields "", so callers only ever test for the empty string.
            ExceptionMonitor.add(error);           
            return "";
        }
    }
    /**
     * Shifts col so that its average over the live rows of both tables together is zero, then
     * persists each table's column. The mean is pooled, not taken per table: shot values 10 and 20
     * with a receiver value 30 give a mean of 20, leaving -10, 0 and 10. Killed rows are neither
     * counted nor shifted, and a table without the column is skipped in both passes.
     */
    public static void convertToZeroMean(String col)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // s2 starts at 1e-30 so that a column with no live rows gives a mean of 0 and changes
            // nothing. Adding 1.0 to 1e-30 yields exactly 1.0 in double arithmetic, so the offset
            // has no effect once any row counts.
            double s1 = 0.0, s2 = 1.0e-30;

            for (int t = 0; t <= 1; t++)
            {
                Table_Abstract table = project.shotTable();
                if (t == 1) table = project.receiverTable();

                if (table.column_exists(col))
                {
                    int index = table.column_indexOfColumn(col);
                    int indexKilled = table.column_indexOfColumn("Killed");

                    for (int row = 0; row < table.row_count(); row++)
                    {
                        if (!table.getBool(row, indexKilled))
                        {
                            double v = table.getDouble(row, index);
                            s1 += v;
                            s2 += 1.0;
                        }
                    }
                }
            }

            double avg = s1 / s2;

            for (int t = 0; t <= 1; t++)
            {
                Table_Abstract table = project.shotTable();
                if (t == 1) table = project.receiverTable();

                if (table.column_exists(col))
                {
                    int index = table.column_indexOfColumn(col);
                    int indexKilled = table.column_indexOfColumn("Killed");

                    for (int row = 0; row < table.row_count(); row++)
                    {
                        if (!table.getBool(row, indexKilled))
                        {
                            double v = table.getDouble(row, index);
                            v -= avg;
                            table.putDouble(row, index, v);
                        }
                    }
                    // Each table is written right after its own rows are shifted.
                    project.geometryDatabase().writeColumnContentsToDatabase(table, col);
                }
            }


        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public static int getIDUsingLinePoint_NeighborPoint(Table_Abstract table, boolean positive, int line, int point)
    {
        try
        {
            int colKilled = table.column_indexOfColumn("Killed");
            int colLine = table.column_indexOfColumn("LineNumber");
            int colPoint = table.column_indexOfColumn("PointNumber");
            int colID = table.column_indexOfColumn("ShotID");

            int currID = -9999;

            // Because minDist starts at 1000000, a neighbour 1000000 or more points away is never
            // chosen.
            int minDist = 1000000;
            int bestID = -9999;
            for (int row = 0; row < table.row_count(); row++)
            {
                if (!table.getBool(row, colKilled) && (line==table.getInt(row, colLine)))
                {
                    int testPoint = table.getInt(row, colPoint);

                    int dist = Math.abs(point-testPoint);

                    // Distance is tested before the side, and only rows on the requested side
                    // lower minDist; on equal distance the earlier row keeps its place.
                    if (dist < minDist)
                    {
                        if (positive)
                        {
                            if (testPoint > point)
                            {
                                bestID = table.getInt(row, colID);
                                minDist = dist;
                            }
                        }
                        else
                        {
                            if (testPoint < point)
                            {
                                bestID = table.getInt(row, colID);
                                minDist = dist;
                            }
                        }
                    }

                    // The exact match is tracked separately as the fallback; with duplicate rows
                    // at point, the last one in row order wins.
                    if (testPoint == point)
                    {
                        currID = table.getInt(row, colID);

                    }
                }
            }

            // A neighbour ID of zero or below is treated as no neighbour, so the fallback is
            // returned instead.
            if (bestID <= 0) return currID;

            return bestID;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return -9999;
        }
    }
    public static int getIDUsingLinePoint_NeighborLine(Table_Abstract table, boolean positive, int line, int point)
    {
        try
        {
            int colKilled = table.column_indexOfColumn("Killed");
            int colLine = table.column_indexOfColumn("LineNumber");
            int colPoint = table.column_indexOfColumn("PointNumber");
            int colID = table.column_indexOfColumn("ShotID");

            int currID = -9999;


            int minDist = 1000000;
            int bestID = -9999;
            for (int row = 0; row < table.row_count(); row++)
            {
                if (!table.getBool(row, colKilled) && (point==table.getInt(row, colPoint)))
                {
                    int testLine = table.getInt(row, colLine);

                    int dist = Math.abs(line-testLine);

                    if (dist < minDist)
                    {
                        if (positive)
                        {
                            if (testLine > line)
                            {
                                bestID = table.getInt(row, colID);
                                minDist = dist;
                            }
                        }
                        else
                        {
                            if (testLine < line)
                            {
                                bestID = table.getInt(row, colID);
                                minDist = dist;
                            }
                        }
                    }

                    if (testLine == line)
                    {
                        currID = table.getInt(row, colID);

                    }
                }
            }

            if (bestID <= 0) return currID;

            return bestID;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return -9999;
        }
    }
    
    /**
     * Returns the ShotID value of the first live row, in row order, whose line and point both
     * match. It returns -9999 when no row matches or a lookup fails, and later duplicates are
     * never seen.
     */
    public static int getIDUsingLinePoint(Table_Abstract table, int line, int point)
    {
        try
        {
            int colKilled = table.column_indexOfColumn("Killed");
            int colLine = table.column_indexOfColumn("LineNumber");
            int colPoint = table.column_indexOfColumn("PointNumber");
            int colID = table.column_indexOfColumn("ShotID");
            for (int row = 0; row < table.row_count(); row++)
            {
                if (!table.getBool(row, colKilled) && ((line==table.getInt(row, colLine)) && point==table.getInt(row, colPoint)))
                {
                    return table.getInt(row, colID);
                }
            }


            return -9999;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return -9999;
        }
    }

    /**
     * Lists the column names that the Receiver and Shot tables of the named version database share
     * and that start with prefix, sorted. Sharing is checked ignoring case, but the prefix test is
     * case sensitive, and names keep their Receiver spelling. Example: Receiver columns DTA1,
     * Elevation and dta2 with Shot columns DTA1 and DTA2, and prefix "DTA", give [DTA1], since
     * dta2 fails startsWith. An empty prefix keeps every shared name.
     */
    public static ArrayList<String> listOfColumns(String versionName, String prefix)
    {
        try
        {

            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);

            ArrayList<String> recColList = database.listOfColumnNames("Receiver");
            ArrayList<String> shotColList =  database.listOfColumnNames("Shot");

            // The connection reference is dropped and a garbage collection is requested before the
            // lists are compared; both name lists are already held locally.
            database = null;
            System.gc();

            ArrayList<String> intersection = new ArrayList<String>();

            for (String rec : recColList)
            {
                boolean ok = false;

                for (String shot : shotColList)
                {
                    if (rec.equalsIgnoreCase(shot))
                        ok = true;
                }

                if (ok && rec.startsWith(prefix))
                    
                    intersection.add(rec);
            }

            // Collections.sort uses String's natural order, which is case sensitive, so upper-case
            // names sort before lower-case ones.
            Collections.sort(intersection);

            return intersection;
            
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // On failure an empty list is returned, whereas the getColumnList_Intersection methods
            // return null.
            return new ArrayList<String>();
        }
    }
    /**
     * Copies fromColumn of the project's shot and receiver tables into toColumn of the given
     * destination tables, matching rows by position, then writes toColumn through
     * destinationDatabase. Each side is copied only when its flag is set and the two tables have
     * the same row count; otherwise that side is skipped without notice. toColumn must already
     * exist in the destination, and killed rows are copied like the rest.
     */
    public static void copyColumn(String fromColumn, String toColumn, boolean copyShot, boolean copyRec, Table_Abstract destShotTable, Table_Abstract destRecTable, IDatabaseConnection destinationDatabase)
    {
        try
        {
            Table_Abstract srcShotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract srcRecTable = RefractionStaticsProject.singleton().receiverTable();
            
            if (copyShot)
            {
                int count = srcShotTable.row_count();
                int iFromColumnIndex = srcShotTable.column_indexOfColumn(fromColumn);
                int iToColumnIndex = destShotTable.column_indexOfColumn(toColumn);

                // Rows are paired purely by index, so the two tables must list the same points in
                // the same order for the copy to line up.
                if (count == destShotTable.row_count())
                {
                    for (int i = 0; i < count; i++)
                    {
                        double dVal = srcShotTable.getDouble(i, iFromColumnIndex);
                        destShotTable.putDouble(i, iToColumnIndex, dVal);
                    }

                    destinationDatabase.writeColumnContentsToDatabase(destShotTable, toColumn);
                }
            }

            if (copyRec)
            {
                int count = srcRecTable.row_count();
                int iFromColumnIndex = srcRecTable.column_indexOfColumn(fromColumn);
                int iToColumnIndex = destRecTable.column_indexOfColumn(toColumn);

                if (count == destRecTable.row_count())
                {
                    for (int i = 0; i < count; i++)
                    {
                        double dVal = srcRecTable.getDouble(i, iFromColumnIndex);
                        destRecTable.putDouble(i, iToColumnIndex, dVal);
                    }

                    destinationDatabase.writeColumnContentsToDatabase(destRecTable, toColumn);
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Copies fromColumn into toColumn inside the geometry database with an UPDATE over every row
     * of each selected table. It then reloads all project data so the in-memory tables reflect the
     * change, even when neither flag is set. Both names are placed into the SQL text as written,
     * so they must be valid column identifiers, such as names that passed getValidColumnName.
     */
    public static void copyColumn(String fromColumn, String toColumn, boolean copyShot, boolean copyRec)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (copyRec)
            {
            	String sql = String.format("UPDATE RECEIVER SET %s = %s", toColumn, fromColumn);
			    p.geometryDatabase().executeUpdateStatement(sql);
            }
            if (copyShot)
            {
            	String sql = String.format("UPDATE SHOT SET %s = %s", toColumn, fromColumn);
			    p.geometryDatabase().executeUpdateStatement(sql);
            }

            p.reloadAllData();

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Returns the names that the project's shot and receiver tables share, ignoring case, and that
     * also start with prefix, tested case-sensitively; the list is sorted and keeps the receiver
     * spelling. It is the in-memory counterpart of listOfColumns but returns null on failure.
     */
    public static ArrayList<String> getColumnList_Intersection(String prefix)
    {
        try
        {
            ArrayList<String> columnsSrc = RefractionStaticsProject.singleton().shotTable().column_listOfNames();
            ArrayList<String> columnsRec = RefractionStaticsProject.singleton().receiverTable().column_listOfNames();

            ArrayList<String> cols = new ArrayList<String>();

            for (String rec : columnsRec)
            {
                boolean ok = false;

                for (String src : columnsSrc)
                {
                    if (src.equalsIgnoreCase(rec)) ok = true;
                }

                if (ok && rec.startsWith(prefix)) cols.add(rec);
            }

            Collections.sort(cols);

            return cols;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    /**
     * Returns the names present in both given tables, ignoring case, kept in recTable's spelling
     * and sorted; returns null on failure.
     */
    public static ArrayList<String> getColumnList_Intersection(Table_Abstract shotTable, Table_Abstract recTable)
    {
        try
        {
            ArrayList<String> columnsSrc = shotTable.column_listOfNames();
            ArrayList<String> columnsRec = recTable.column_listOfNames();

            ArrayList<String> cols = new ArrayList<String>();

            for (String rec : columnsRec)
            {
                boolean ok = false;

                for (String src : columnsSrc)
                {
                    if (src.equalsIgnoreCase(rec)) ok = true;
                }

                if (ok) cols.add(rec);
            }

            Collections.sort(cols);

            return cols;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    /**
     * Same intersection as the two-table overload, taken from the project's shot and receiver
     * tables; computeInterpolatedTable uses it to choose which columns to estimate.
     */
    public static ArrayList<String> getColumnList_Intersection()
    {
        try
        {
            ArrayList<String> columnsSrc = RefractionStaticsProject.singleton().shotTable().column_listOfNames();
            ArrayList<String> columnsRec = RefractionStaticsProject.singleton().receiverTable().column_listOfNames();

            ArrayList<String> cols = new ArrayList<String>();

            for (String rec : columnsRec)
            {
                boolean ok = false;

                for (String src : columnsSrc)
                {
                    if (src.equalsIgnoreCase(rec)) ok = true;
                }

                if (ok) cols.add(rec);
            }

            Collections.sort(cols);

            return cols;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    /**
     * Returns the sorted union of the column names of the project's shot and receiver tables. Shot
     * names come first as listed, and a receiver name is added only when no name already in the
     * list equals it ignoring case, so a pair differing only in case appears once, in the shot
     * spelling. The receiver names are appended to the list object returned for the shot table.
     */
    public static ArrayList<String> getColumnList_Union()
    {
        try
        {
            ArrayList<String> columns = RefractionStaticsProject.singleton().shotTable().column_listOfNames();
            ArrayList<String> columnsRec = RefractionStaticsProject.singleton().receiverTable().column_listOfNames();

            for (String rec : columnsRec)
            {
                boolean ok = false;

                for (String s : columns)
                {
                    ok = ok || s.equalsIgnoreCase(rec);
                }

                if (!ok) columns.add(rec);
            }

            Collections.sort(columns);

            return columns;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Adds shift to every row of colName, killed ones included, in the project's receiver table
     * and then its shot table; for example, a shift of -5 turns 12 into 7. Only memory changes, no
     * database write is made, and the column must exist in both tables.
     */
    public static void shiftColumnValue_Double(String colName, double shift)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract table = p.receiverTable();

            int index = table.column_indexOfColumn(colName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double v = table.getDouble(row, index);
                table.putDouble(row, index, v + shift);
            }

            table = p.shotTable();

            index = table.column_indexOfColumn(colName);
            for (int row = 0; row < table.row_count(); row++)
            {
                double v = table.getDouble(row, index);
                table.putDouble(row, index, v + shift);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);

        }
    }
    /**
     * Sets colName to value on every row of both project tables after confirmColumn has made sure
     * the column exists in the database and in memory; no database write is issued here.
     */
    public static void setColumnValue_Double(String colName, double value)
    {
        try
        {
            // The tables are fetched from the project after this call because confirmColumn may
            // reload all project data when it adds the column.
            confirmColumn(colName, DataType.Double);
            
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            int index;

            index = p.shotTable().column_indexOfColumn(colName);
            p.shotTable().column_setToValue(index, value);

            index = p.receiverTable().column_indexOfColumn(colName);
            p.receiverTable().column_setToValue(index, value);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);

        }
    }

    /**
     * Adds colName with the given type to the Shot and Receiver tables of the geometry database
     * when it is missing. It then reloads all project data if anything was added or if either
     * in-memory table still lacks the column. When the column is already present everywhere,
     * nothing changes and no reload happens.
     */
    public static void confirmColumn(RefractionStaticsProject p, String colName, DataType type)
    {
        try
        {
            boolean needReload = false;

            if (!p.geometryDatabase().columnExists("Shot", colName))
            {
                needReload = true;
                p.geometryDatabase().addColumn("Shot", colName, type);
            }

            if (!p.geometryDatabase().columnExists("Receiver", colName))
            {
                needReload = true;
                p.geometryDatabase().addColumn("Receiver", colName, type);
            }

            // The in-memory checks cover a column that exists in the database but was not in the
            // tables loaded earlier.
            if (!p.shotTable().column_exists(colName)) needReload = true;
            if (!p.receiverTable().column_exists(colName)) needReload = true;


            if (needReload) p.reloadAllData();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Applies the same check to the singleton project.
     */
    public static void confirmColumn(String colName, DataType type)
    {
        try
        {
            confirmColumn(RefractionStaticsProject.singleton(), colName, type);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Gets the index of tempColName as a Double column through column_append and copies
     * sourceColName into it row by row, killed rows included. The copy is in memory only and is
     * not persisted.
     */
    public static void createTemporaryColumn(String sourceColName, String tempColName, Table_Abstract table)
    {
        try
        {
            int indexTo = table.column_append(tempColName, DataType.Double);
            int indexFrom = table.column_indexOfColumn(sourceColName);

            for (int row = 0; row < table.row_count(); row++)
            {
                table.putDouble(row, indexTo, table.getDouble(row, indexFrom));
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Makes the same copy in the receiver table and then in the shot table.
     */
    public static void createTemporaryColumn(String sourceColName, String tempColName)
    {
        try
        {
            createTemporaryColumn(sourceColName, tempColName, RefractionStaticsProject.singleton().receiverTable());
            createTemporaryColumn(sourceColName, tempColName, RefractionStaticsProject.singleton().shotTable());

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * For each row of table, estimates at its Easting and Northing every column shared by both
     * project tables except the coordinates, and stores the result in a same-named Double column
     * of table. Each estimate is a weighted average over live receiver and shot rows with weight
     * R/(R+r), where r is the squared distance and R the squared radius; when inverseFourth is
     * set, both are squared again. Example with smoothRadius 10: R is 100, so distance 10 gives w
     * = 0.5 and distance 30 gives 0.1. With inverseFourth, R is 10000, so distance 10 still gives
     * 0.5 but distance 30 gives only about 0.012.
     */
    public static void computeInterpolatedTable(Table_Abstract table, double smoothRadius, boolean inverseFourth)
    {
        try
        {
            int colX = table.column_indexOfColumn("Easting");
            int colY = table.column_indexOfColumn("Northing");

            ArrayList<String> columns = getColumnList_Intersection();

            ArrayList<InterpConnections> list = new ArrayList<InterpConnections>();

            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();

            for (String column : columns)
            {
                // Easting and Northing are not estimated, so the table's own coordinates, which
                // locate each point, stay intact.
                boolean coord = column.equalsIgnoreCase("Easting") || column.equalsIgnoreCase("Northing");

                if (!coord)
                {
                    InterpConnections conn = new InterpConnections();

                    conn.Name = column;
                    // Here EnsembleIndex holds the output column in table, not an ensemble entry.
                    conn.EnsembleIndex = table.column_append(column, DataType.Double);
                    conn.ReceiverColumnIndex = recTable.column_indexOfColumn(column);
                    conn.ShotColumnIndex = shotTable.column_indexOfColumn(column);

                    list.add(conn);
                }
            }


            int colRecX = recTable.column_indexOfColumn("Easting");
            int colRecY = recTable.column_indexOfColumn("Northing");
            int colRecDead = recTable.column_indexOfColumn("Killed");

            int colShotX = shotTable.column_indexOfColumn("Easting");
            int colShotY = shotTable.column_indexOfColumn("Northing");
            int colShotDead = shotTable.column_indexOfColumn("Killed");

            // Flooring the radius at 1 keeps R at least 1, so weights stay defined even for a zero
            // or negative radius.
            smoothRadius = Math.max(smoothRadius, 1.0);

            smoothRadius *= smoothRadius;
            if (inverseFourth) smoothRadius *= smoothRadius;

            for (int n = 0; n < table.row_count(); n++)
            {
                for (InterpConnections conn : list)
                {
                    conn.Sum1 = 0.0;
                    // The sums are reset for each output row, and the tiny Sum2 yields 0 instead
                    // of NaN when no live row has the column.
                    conn.Sum2 = 1.0e-60;
                }

                double x = table.getDouble(n, colX);
                double y = table.getDouble(n, colY);

                for (int k = 0; k < recTable.row_count(); k++)
                {
                    boolean killed = recTable.getBool(k, colRecDead);

                    if (!killed)
                    {
                        double xp = recTable.getDouble(k, colRecX);
                        double yp = recTable.getDouble(k, colRecY);

                        double dx = x - xp;
                        double dy = y - yp;

                        double r = dx*dx + dy*dy;

                        if (inverseFourth) r *= r;

                        double w = smoothRadius / (smoothRadius + r);

                        for (InterpConnections conn : list)
                        {
                            // A negative source index skips this table for the column, while the
                            // other table still contributes.
                            if (conn.ReceiverColumnIndex >= 0)
                            {
                                double v = recTable.getDouble(k, conn.ReceiverColumnIndex);
                                conn.Sum1 += w * v;
                                conn.Sum2 += w;
                            }
                        }    
                    }
                }

                for (int k = 0; k < shotTable.row_count(); k++)
                {
                    boolean killed = shotTable.getBool(k, colShotDead);

                    if (!killed)
                    {
                        double xp = shotTable.getDouble(k, colShotX);
                        double yp = shotTable.getDouble(k, colShotY);

                        double dx = x - xp;
                        double dy = y - yp;

                        double r = dx*dx + dy*dy;

                        if (inverseFourth) r *= r;

                        double w = smoothRadius / (smoothRadius + r);

                        for (InterpConnections conn : list)
                        {
                            if (conn.ShotColumnIndex >= 0)
                            {
                                double v = shotTable.getDouble(k, conn.ShotColumnIndex);
                                conn.Sum1 += w * v;
                                conn.Sum2 += w;
                            }
                        }
                    }
                }

                for (InterpConnections conn : list)
                {
                    double v = conn.Sum1/conn.Sum2;
                    table.putDouble(n, conn.EnsembleIndex, v);
                }     
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * For every trace of the ensemble, reads the position from the header entries named by
     * (tableNameX, columnNameX) and (tableNameY, columnNameY). It then writes, into a Double
     * dictionary entry under tableName, the weighted average of each column found in either
     * project table, using live rows with weight 1/(1 + squared distance). A column present in
     * only one table is averaged over that table alone. Example: a station at the trace position
     * weighs 1, one at distance 1 weighs 0.5 and one at distance 3 weighs 0.1.
     */
    public static void computeInterpolatedHeaders(Ensemble ensemble, String tableName, String tableNameX, String columnNameX, String tableNameY, String columnNameY)
    {
        try
        {
            ArrayList<String> columns = getColumnList_Union();

            ArrayList<InterpConnections> list = new ArrayList<InterpConnections>();

            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();

            for (String s : columns)
            {
                InterpConnections conn = new InterpConnections();

                conn.Name = s;
                // The dictionary entries are added before any trace is processed, so each column
                // has its header index ready for the loop.
                conn.EnsembleIndex = ensemble.dictionary().addEntry(tableName, s, DataType.Double);
                // The value -999 marks a table that lacks the column, so the accumulation loops
                // skip that table for it.
                conn.ReceiverColumnIndex = -999;
                conn.ShotColumnIndex = -999;

                if (shotTable.column_exists(s)) conn.ShotColumnIndex = shotTable.column_indexOfColumn(s);
                if (recTable.column_exists(s)) conn.ReceiverColumnIndex = recTable.column_indexOfColumn(s);

                list.add(conn);
            }


            int indexX = ensemble.dictionary().getEntryIndex(tableNameX, columnNameX);
            int indexY = ensemble.dictionary().getEntryIndex(tableNameY, columnNameY);

            int colRecX = recTable.column_indexOfColumn("Easting");
            int colRecY = recTable.column_indexOfColumn("Northing");
            int colRecDead = recTable.column_indexOfColumn("Killed");

            int colShotX = shotTable.column_indexOfColumn("Easting");
            int colShotY = shotTable.column_indexOfColumn("Northing");
            int colShotDead = shotTable.column_indexOfColumn("Killed");

            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                for (InterpConnections conn : list)
                {
                    conn.Sum1 = 0.0;
                    conn.Sum2 = 1.0e-60;
                }

                Column_Abstract header = ensemble.trace(n).header();

                double x = header.getDouble(indexX);
                double y = header.getDouble(indexY);

                for (int k = 0; k < recTable.row_count(); k++)
                {
                    boolean killed = recTable.getBool(k, colRecDead);

                    if (!killed)
                    {
                        double xp = recTable.getDouble(k, colRecX);
                        double yp = recTable.getDouble(k, colRecY);

                        double dx = x - xp;
                        double dy = y - yp;

                        double r = dx*dx + dy*dy;

                        // Unlike computeInterpolatedTable there is no radius here; the weight
                        // always halves at one coordinate unit of distance.
                        double w = 1.0 / (1.0+r);

                        for (InterpConnections conn : list)
                        {
                            if (conn.ReceiverColumnIndex >= 0)
                            {
                                double v = recTable.getDouble(k, conn.ReceiverColumnIndex);
                                conn.Sum1 += w * v;
                                conn.Sum2 += w;
                            }
                        }
                    }
                }

                for (int k = 0; k < shotTable.row_count(); k++)
                {
                    boolean killed = shotTable.getBool(k, colShotDead);

                    if (!killed)
                    {
                        double xp = shotTable.getDouble(k, colShotX);
                        double yp = shotTable.getDouble(k, colShotY);

                        double dx = x - xp;
                        double dy = y - yp;

                        double r = dx*dx + dy*dy;

                        double w = 1.0 / (1.0+r);

                        for (InterpConnections conn : list)
                        {
                            if (conn.ShotColumnIndex >= 0)
                            {
                                double v = shotTable.getDouble(k, conn.ShotColumnIndex);
                                conn.Sum1 += w * v;
                                conn.Sum2 += w;
                            }
                        }
                    }
                }

                for (InterpConnections conn : list)
                {
                    double v = conn.Sum1/conn.Sum2;
                    header.putDouble(conn.EnsembleIndex, v);
                }             
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Widens a single Range_Double with colName's values from the selected project tables through
     * column_range, skipping a table that lacks the column, and returns it. If no table is used,
     * the range comes back as constructed; on failure the method returns null.
     */
    public static Range_Double getRange(String colName, boolean useShot, boolean useRec)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Range_Double range = new Range_Double();

            if (useShot)
            {
                if (p.shotTable().column_exists(colName)) p.shotTable().column_range(colName, range);
            }

            if (useRec)
            {
                if (p.receiverTable().column_exists(colName)) p.receiverTable().column_range(colName, range);
            }

            return range;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    
    
    /**
     * Makes sure DistanceMoved and AzimuthMoved exist in the database and in memory, then computes
     * them for the Shot and Receiver tables from fresh database reads. Finally it reloads all
     * project data so the in-memory tables show the written values. The columns are confirmed
     * first so the database already has them when the per-table writes run.
     */
    public static void computeDistanceMoved(RefractionStaticsProject project)
    {
        try
        {
            confirmColumn(project, "DistanceMoved", DataType.Double);
            confirmColumn(project, "AzimuthMoved", DataType.Double);

            computeDistanceMoved(project, "Shot");
            computeDistanceMoved(project, "Receiver");
            
            project.reloadAllData();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Runs the computation on the singleton project.
     */
    public static void computeDistanceMoved()
    {
        try
        {
            computeDistanceMoved(RefractionStaticsProject.singleton());
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Reads the whole named table, up to Pecos.MaxQueryRowCount rows, into a new in-memory table,
     * computes the two columns there and writes both back. The project's loaded tables are not
     * touched, which is why the caller reloads afterwards.
     */
    public static void computeDistanceMoved(RefractionStaticsProject p, String tableName)
    {
        try
        {
            String sql = String.format("SELECT * FROM %s", tableName);

            Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);

            computeDistanceMoved(table);

            p.geometryDatabase().writeColumnContentsToDatabase(table, "DistanceMoved");
            p.geometryDatabase().writeColumnContentsToDatabase(table, "AzimuthMoved");
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Computes for every row, killed ones included, the straight-line distance and the azimuth in
     * degrees from (InitialEasting, InitialNorthing) to (Easting, Northing). Example: moving from
     * (100, 200) to (103, 204) gives dx 3, dy 4, a distance of 5 and an azimuth of atan2(4, 3) =
     * 53.13 degrees. The azimuth is measured from the Easting axis toward Northing and ranges from
     * -180 to 180.
     */
    public static void computeDistanceMoved(Table_Abstract table)
    {
        try
        {
            int indexX0 = table.column_indexOfColumn("InitialEasting");
            int indexY0 = table.column_indexOfColumn("InitialNorthing");
            
            int indexX1 = table.column_indexOfColumn("Easting");
            int indexY1 = table.column_indexOfColumn("Northing");

            int indexMoved = table.column_append("DistanceMoved", DataType.Double);
            int indexAz = table.column_append("AzimuthMoved", DataType.Double);

            for (int row = 0; row < table.row_count(); row++)
            {
                double x0 = table.getDouble(row, indexX0); 
                double x1 = table.getDouble(row, indexX1); 
                double y0 = table.getDouble(row, indexY0); 
                double y1 = table.getDouble(row, indexY1); 

                double dx = x1 - x0;
                double dy = y1 - y0;

                // The 1e-20 under the square root makes an unmoved point report a distance of
                // 1e-10 rather than exactly 0.
                double d = Math.sqrt(1.0e-20+dx*dx+dy*dy);
                double az = 0.0;

                // Moves shorter than 0.1 report an azimuth of 0 instead of the angle of a
                // near-zero vector.
                if (d >= 0.1)
                    az = 180.0 * Math.atan2(dy, dx) / Math.PI;

                table.putDouble(row, indexMoved, d);
                table.putDouble(row, indexAz, az);

            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Queries Easting, Northing and the table's ID column for live rows, and wraps the result in a
     * paintable that draws fixed black 3-pixel points at each position. tableName names both the
     * table and the ID column prefix; for example, "Receiver" selects ReceiverID from Receiver.
     */
    public static Java2D_Paintable_Table loadGeomPO(String tableName)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            String sql = String.format("SELECT Easting, Northing, %sID FROM %s WHERE KILLED = FALSE", tableName, tableName);

            Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);

            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
            painter.setTable(table);
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");

            painter.UseColorScale = false;
            painter.FixedColor = Color.BLACK;
            painter.Size_Pixel = 3;

            return painter;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    /**
     * Builds the same query and the same black 3-pixel point paintable as the one-argument
     * overload.
     */
    public static Java2D_Paintable_Table loadGeomPO(String tableName, int size, Color color)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            String sql = String.format("SELECT Easting, Northing, %sID FROM %s WHERE KILLED = FALSE", tableName, tableName);

            Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);

            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
            painter.setTable(table);
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");

            painter.UseColorScale = false;
            painter.FixedColor = Color.BLACK;
            painter.Size_Pixel = 3;

            return painter;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    /**
     * Adds colName to the query and colours each live point by it through the colour scale. It
     * draws filled squares sized in world units rather than pixels: 80 when the project uses feet,
     * otherwise 25. colName goes into the SQL text as written.
     */
    public static Java2D_Paintable_Table loadGeomPO(String tableName, String colName)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            String sql = String.format("SELECT Easting, Northing, %s, %sID FROM %s WHERE KILLED = FALSE", colName, tableName, tableName);

            Table_Abstract table = p.geometryDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);

            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
            painter.setTable(table);
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");
            painter.setAxisC(colName);

            painter.UseColorScale = true;
            painter.FixedColor = Color.BLACK;
            painter.Size_Pixel = 3;
            painter.Symbol = Java2D_PointSymbol.FilledSquare;
            painter.Size_UsePixel = false;

            if (p.units_feet())
            {
                painter.Size_World = 80.0;

            }
            else
            {
                painter.Size_World = 25.0;
            }
            return painter;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    // TABLE EDITING TOOLS

    public static boolean columnExists(String columnName, boolean checkShot, boolean checkRec)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            // A table that is not checked counts as passing, so with both flags false the result
            // is true; with both set, the column must exist in both tables. Failure returns false.
            boolean shotOK = true;
            boolean recOK = true;

            if (checkRec) recOK = p.receiverTable().column_exists(columnName);
            if (checkShot) shotOK = p.shotTable().column_exists(columnName);

            return (shotOK && recOK);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /** Transform times so that they have the same average as the first column
    */
    public static void tieColumnAverage(String sourceColumnName, String modifiedColumnName, double min, double max) throws Exception
    {
        try
        {
            // Both averages use the same [min, max] window over live rows of both tables; the
            // resulting shift is then applied to every live row, including rows outside that
            // window.
            double sourceAverage = computeAverage(sourceColumnName, min, max);

            double modAverage = computeAverage(modifiedColumnName, min, max);

            // Example: a source average of 12.5 and a modified average of 10 give a shift of 2.5,
            // which is added to the modified column.
            double shift = (sourceAverage - modAverage);

            // Locale.ROOT keeps a '.' decimal separator so the SQL parses under any default
            // locale. %f prints six decimals, so 2.5 becomes 2.500000, and the float cast limits
            // precision to about seven significant digits. Only the database changes; the
            // in-memory tables are not reloaded here.
            String sql = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %s + %f WHERE KILLED = FALSE", modifiedColumnName, modifiedColumnName, (float)shift);
            RefractionStaticsProject.singleton().geometryDatabase().executeUpdateStatement(sql);
            
            sql = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %s + %f WHERE KILLED = FALSE", modifiedColumnName, modifiedColumnName, (float)shift);
            RefractionStaticsProject.singleton().geometryDatabase().executeUpdateStatement(sql);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** Compute the average of a column between min and max
    */
    public static double computeAverage(String columnName, double min, double max) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            // The count starts at 0.00001 so that having no qualifying value returns 0 instead of
            // NaN. With values 10 and 20 the result is 30/2.00001, about 14.99993.
            double sum = 0.0, count = 0.00001;

            Table_Abstract table = p.receiverTable();
            int indexDead = -9999;
            // Killed is optional here; without that column every row counts.
            if (table.column_exists("Killed")) indexDead = table.column_indexOfColumn("Killed");
            int indexV = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                boolean dead = false;
                if (indexDead >= 0) dead = table.getBool(row, indexDead);

                if (!dead)
                {
                    double v = table.getDouble(row, indexV);

                    // Both bounds are inclusive.
                    if ((v >= min) && (v <= max))
                    {
                        sum += v;
                        count++;
                    }
                }
            }

            table = p.shotTable();
            indexDead = -9999;
            if (table.column_exists("Killed")) indexDead = table.column_indexOfColumn("Killed");
            indexV = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                boolean dead = false;
                if (indexDead >= 0) dead = table.getBool(row, indexDead);

                if (!dead)
                {
                    double v = table.getDouble(row, indexV);

                    if ((v >= min) && (v <= max))
                    {
                        sum += v;
                        count++;
                    }
                }
            }



            return sum/count;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    /** Clips a column to be between min and max
    */
    public static void clipColumn(String columnName, double min, double max, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            // Delegates to the seven-argument overload with the project's tables and geometry
            // database.
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();
            IDatabaseConnection database = RefractionStaticsProject.singleton().geometryDatabase();
            clipColumn(columnName, min, max, polyUsage, shotTable, recTable, database);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }
    /**
     * Clamps columnName to [min, max] in the given receiver table and then the shot table, writing
     * each table to the database after its pass. Row selection follows polyUsage: NotUsed takes
     * every row, killed ones included; Inside takes only rows whose Easting and Northing the
     * project polygon contains; Outside takes only the others. Example with min 0 and max 50: -3
     * becomes 0, 70 becomes 50, and 20 stays.
     */
    public static void clipColumn(String columnName, double min, double max, PolygonUsage polyUsage,
                                  Table_Abstract shotTable, Table_Abstract recTable, IDatabaseConnection database) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Java2D_Polygon poly = p.polygon();

            // An invalid polygon with any usage other than NotUsed throws before any change is
            // made. The catch below logs the exception and does not rethrow, so callers see no
            // exception.
            if (!poly.valid() && polyUsage != PolygonUsage.NotUsed) throw new Exception("poly.valid() == false");

            // With NotUsed both flags stay false, so ok remains true for every row.
            boolean inside = (poly.valid() && polyUsage == PolygonUsage.Inside);
            boolean outside = (poly.valid() && polyUsage == PolygonUsage.Outside);

            Table_Abstract table = recTable;

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(columnName);
            
            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);
                double v = table.getDouble(row, indexV);
                
                boolean ok = true;
                if (inside) ok = poly.contains(x, y);
                if (outside) ok = !poly.contains(x, y);

                if (ok)
                {
                    // Only values outside the bounds are written; all others are left as stored.
                    if (v < min) table.putDouble(row, indexV, min);
                    if (v > max) table.putDouble(row, indexV, max);
                }
            }

            database.writeColumnContentsToDatabase(table, columnName);

            //////////////////////////////

            table = shotTable;

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexV = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);
                double v = table.getDouble(row, indexV);

                boolean ok = true;
                if (inside) ok = poly.contains(x, y);
                if (outside) ok = !poly.contains(x, y);

                if (ok)
                {
                    if (v < min) table.putDouble(row, indexV, min);
                    if (v > max) table.putDouble(row, indexV, max);
                }
            }

            database.writeColumnContentsToDatabase(table, columnName);
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    /** Selects nearest receiver in a table
    */
    public static void selectNearestReceiver(double x, double y) throws Exception
    {
        try
        {
            // Finds the live receiver nearest to (x, y) by squared distance, taking the first in
            // row order on ties, and broadcasts its ReceiverID through Messenger. No live rows
            // means no broadcast, and exceptions are logged and not rethrown despite the throws
            // clause.
            Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexK = table.column_indexOfColumn("Killed");
            int indexID = table.column_indexOfColumn("ReceiverID");

            double minDist = Double.MAX_VALUE;
            int id = -9999;

            for (int row = 0; row < table.row_count(); row++)
            {
                double x1 = table.getDouble(row, indexX);
                double y1 = table.getDouble(row, indexY);

                boolean killed = table.getBool(row, indexK);

                if (!killed)
                {
                    double dx = x - x1;
                    double dy = y - y1;

                    double d2 = dx*dx + dy*dy;

                    if (d2 < minDist)
                    {
                        minDist = d2;
                        id = table.getInt(row, indexID);
                    }
                }
            }

            if (id >= 0)
            {
                // Only IDs of zero or more are broadcast, so the -9999 left by an empty search is
                // never sent.
                Messenger.broadcastReceiverSelected(null, id);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /** Selects nearest shot in a table
    */
    public static void selectNearestShot(double x, double y) throws Exception
    {
        try
        {
            // Shot counterpart of the receiver selection, broadcasting ShotID through
            // Messenger.broadcastShotSelected.
            Table_Abstract table = RefractionStaticsProject.singleton().shotTable();

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexK = table.column_indexOfColumn("Killed");
            int indexID = table.column_indexOfColumn("ShotID");

            double minDist = Double.MAX_VALUE;
            int id = -9999;

            for (int row = 0; row < table.row_count(); row++)
            {
                double x1 = table.getDouble(row, indexX);
                double y1 = table.getDouble(row, indexY);

                boolean killed = table.getBool(row, indexK);

                if (!killed)
                {
                    double dx = x - x1;
                    double dy = y - y1;

                    double d2 = dx*dx + dy*dy;

                    if (d2 < minDist)
                    {
                        minDist = d2;
                        id = table.getInt(row, indexID);
                    }
                }
            }

            if (id >= 0)
            {
                Messenger.broadcastShotSelected(null, id);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }



    // TABLE EDITING TOOLS ( Grid Points within a Polygon )

    /** Sets all values of a column to be val
    */
    public static void setColumnToConstant(String columnName, double val, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            // Delegates with the project's tables and database. Failures inside the seven-argument
            // overload are caught there and not rethrown.
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();
            IDatabaseConnection database = RefractionStaticsProject.singleton().geometryDatabase();
            setColumnToConstant(columnName, val, polyUsage, shotTable, recTable, database);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /** Sets all values of a column to be val
    */
    public static void setColumnToConstant(String columnName, double val, PolygonUsage polyUsage,
                                           Table_Abstract shotTable, Table_Abstract recTable, IDatabaseConnection database) throws Exception
    {
        try
        {
            // Sets columnName to val on the rows that polyUsage selects, with the same rules as
            // clipColumn: all rows, including killed ones, for NotUsed, and rows inside or outside
            // the project polygon otherwise. The receiver table is changed and written first, then
            // the shot table, with each write index taken from column_append. Unselected rows keep
            // their values. An invalid polygon with a usage other than NotUsed stops the method
            // before any change, and the exception is logged and swallowed.
            Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();

            if (!poly.valid() && polyUsage != PolygonUsage.NotUsed) throw new Exception("poly.valid() == false");

            boolean inside = (poly.valid() && polyUsage == PolygonUsage.Inside);
            boolean outside = (poly.valid() && polyUsage == PolygonUsage.Outside);

            Table_Abstract table = recTable;

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_append(columnName, DataType.Double);

            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);
                
                boolean ok = true;
                if (inside) ok = poly.contains(x, y);
                if (outside) ok = !poly.contains(x, y);

                if (ok) table.putDouble(row, indexV, val);
            }

            database.writeColumnContentsToDatabase(table, columnName);

            //////////////////////////////

            table = shotTable;

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexV = table.column_append(columnName, DataType.Double);

            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);

                boolean ok = true;
                if (inside) ok = poly.contains(x, y);
                if (outside) ok = !poly.contains(x, y);

                if (ok) table.putDouble(row, indexV, val);
            }

            database.writeColumnContentsToDatabase(table, columnName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * When the project polygon is valid, gives every row of table a Bool Inside column stating
     * whether its Easting and Northing lie in the polygon. With an invalid polygon it returns at
     * once, so the table gets no fresh Inside values.
     */
    public static void prepPolygonStatus(Table_Abstract table) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Java2D_Polygon poly = p.polygon();
            if (!poly.valid()) return;

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexInside = table.column_append("Inside", DataType.Bool);


            for (int row = 0; row < table.row_count(); row++)
            {
                table.putBool(row, indexInside, false);

                if (poly.valid())
                {
                    double x = table.getDouble(row, indexX);
                    double y = table.getDouble(row, indexY);

                    table.putBool(row, indexInside, poly.contains(x, y));
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    public static void cutAndRepairUsingPolygon(String columnName, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            // Delegates with the project's tables and database, and rethrows whatever escapes.
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract recTable = p.receiverTable();
            Table_Abstract shotTable = p.shotTable();
            IDatabaseConnection database = p.geometryDatabase();

            cutAndRepairUsingPolygon(columnName, polyUsage, shotTable, recTable, database);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
    /**
     * Marks both tables with Inside, then replaces columnName on one side of the project polygon
     * with an average of live values from the other side, drawn from both tables. With Outside,
     * rows outside the polygon, killed or not, get the average of live inside rows; with Inside,
     * inside rows get the average of live outside rows. Weights are (1/(1 + d²))², so distance 0
     * weighs 1, distance 1 weighs 0.25 and distance 3 weighs 0.01. Sources are never on the side
     * being rewritten, so the results do not depend on row order. Shots are repaired before
     * receivers, and both tables are then saved.
     */
    public static void cutAndRepairUsingPolygon(String columnName, PolygonUsage polyUsage, Table_Abstract shotTable, Table_Abstract recTable, IDatabaseConnection database) throws Exception
    {
        try
        {
            // The polygon check runs before prepPolygonStatus, so an invalid polygon with a usage
            // other than NotUsed stops everything; the exception is logged and swallowed by this
            // method's catch.
            if (!RefractionStaticsProject.singleton().polygon().valid() && polyUsage != PolygonUsage.NotUsed) throw new Exception("poly.valid() == false");
            prepPolygonStatus(recTable);
            prepPolygonStatus(shotTable);

            // Columns

            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexShotKilled = shotTable.column_indexOfColumn("Killed");
            int indexShotCol = shotTable.column_indexOfColumn(columnName);
            // The Inside column was filled by prepPolygonStatus just above; its index is obtained
            // here through column_append.
            int indexShotInside = shotTable.column_append("Inside", DataType.Bool);

            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");
            int indexRecKilled = recTable.column_indexOfColumn("Killed");
            int indexRecCol = recTable.column_indexOfColumn(columnName);
            // With NotUsed the method returns right after these lookups, so the Inside columns get
            // filled but nothing is repaired or saved.
            int indexRecInside = recTable.column_append("Inside", DataType.Bool);

            // NOT USED

            if (polyUsage == PolygonUsage.NotUsed) return;

            // OUTSIDE

            if (polyUsage == PolygonUsage.Outside)
            {
                // Shot
                for (int row = 0; row < shotTable.row_count(); row++)
                {
                    if (!shotTable.getBool(row, indexShotInside))
                    {
                        double sum1 = 0.0;
                        // The tiny starting weight makes a row with no live source on the other
                        // side become 0.
                        double sum2 = 1.0e-50;

                        double x = shotTable.getDouble(row, indexShotX);
                        double y = shotTable.getDouble(row, indexShotY);

                        // Receiver
                        for (int r = 0; r < recTable.row_count(); r++)
                        {
                            boolean inside = recTable.getBool(r, indexRecInside);
                            boolean dead = recTable.getBool(r, indexRecKilled);

                            if (!dead && inside)
                            {
                                double dx = x - recTable.getDouble(r, indexRecX);
                                double dy = y - recTable.getDouble(r, indexRecY);

                                double v = recTable.getDouble(r, indexRecCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                // Squaring the reciprocal gives an inverse-fourth falloff at long
                                // range while keeping the weight at 1 for coincident points.
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }
                        
                        // Shot
                        for (int r = 0; r < shotTable.row_count(); r++)
                        {
                            boolean inside = shotTable.getBool(r, indexShotInside);
                            boolean dead = shotTable.getBool(r, indexShotKilled);

                            if (!dead && inside)
                            {
                                double dx = x - shotTable.getDouble(r, indexShotX);
                                double dy = y - shotTable.getDouble(r, indexShotY);

                                double v = shotTable.getDouble(r, indexShotCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }

                        double v = sum1 / sum2;
                        shotTable.putDouble(row, indexShotCol, v);
                    }
                }

                // Receiver
                for (int row = 0; row < recTable.row_count(); row++)
                {
                    if (!recTable.getBool(row, indexRecInside))
                    {
                        double sum1 = 0.0;
                        double sum2 = 1.0e-50;

                        double x = recTable.getDouble(row, indexRecX);
                        double y = recTable.getDouble(row, indexRecY);

                        // Receiver
                        for (int r = 0; r < recTable.row_count(); r++)
                        {
                            boolean inside = recTable.getBool(r, indexRecInside);
                            boolean dead = recTable.getBool(r, indexRecKilled);

                            if (!dead && inside)
                            {
                                double dx = x - recTable.getDouble(r, indexRecX);
                                double dy = y - recTable.getDouble(r, indexRecY);

                                double v = recTable.getDouble(r, indexRecCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }

                        // Shot
                        for (int r = 0; r < shotTable.row_count(); r++)
                        {
                            boolean inside = shotTable.getBool(r, indexShotInside);
                            boolean dead = shotTable.getBool(r, indexShotKilled);

                            if (!dead && inside)
                            {
                                double dx = x - shotTable.getDouble(r, indexShotX);
                                double dy = y - shotTable.getDouble(r, indexShotY);

                                double v = shotTable.getDouble(r, indexShotCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }
                        
                        double v = sum1 / sum2;
                        recTable.putDouble(row, indexRecCol, v);
                    }
                }
            }

            // INSIDE

            if (polyUsage == PolygonUsage.Inside)
            {
                // Shot
                for (int row = 0; row < shotTable.row_count(); row++)
                {
                    // Inside mode mirrors the Outside branch, with the roles of inside and outside
                    // rows reversed.
                    if (shotTable.getBool(row, indexShotInside))
                    {
                        double sum1 = 0.0;
                        double sum2 = 1.0e-50;

                        double x = shotTable.getDouble(row, indexShotX);
                        double y = shotTable.getDouble(row, indexShotY);

                        // Receiver
                        for (int r = 0; r < recTable.row_count(); r++)
                        {
                            boolean inside = recTable.getBool(r, indexRecInside);
                            boolean dead = recTable.getBool(r, indexRecKilled);

                            if (!dead && !inside)
                            {
                                double dx = x - recTable.getDouble(r, indexRecX);
                                double dy = y - recTable.getDouble(r, indexRecY);

                                double v = recTable.getDouble(r, indexRecCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }
                        
                        // Shot
                        for (int r = 0; r < shotTable.row_count(); r++)
                        {
                            boolean inside = shotTable.getBool(r, indexShotInside);
                            boolean dead = shotTable.getBool(r, indexShotKilled);

                            if (!dead && !inside)
                            {
                                double dx = x - shotTable.getDouble(r, indexShotX);
                                double dy = y - shotTable.getDouble(r, indexShotY);

                                double v = shotTable.getDouble(r, indexShotCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }

                        double v = sum1 / sum2;
                        shotTable.putDouble(row, indexShotCol, v);
                    }
                }

                // Receiver
                for (int row = 0; row < recTable.row_count(); row++)
                {
                    if (recTable.getBool(row, indexRecInside))
                    {
                        double sum1 = 0.0;
                        double sum2 = 1.0e-50;

                        double x = recTable.getDouble(row, indexRecX);
                        double y = recTable.getDouble(row, indexRecY);

                        // Receiver
                        for (int r = 0; r < recTable.row_count(); r++)
                        {
                            boolean inside = recTable.getBool(r, indexRecInside);
                            boolean dead = recTable.getBool(r, indexRecKilled);

                            if (!dead && !inside)
                            {
                                double dx = x - recTable.getDouble(r, indexRecX);
                                double dy = y - recTable.getDouble(r, indexRecY);

                                double v = recTable.getDouble(r, indexRecCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }

                        // Shot
                        for (int r = 0; r < shotTable.row_count(); r++)
                        {
                            boolean inside = shotTable.getBool(r, indexShotInside);
                            boolean dead = shotTable.getBool(r, indexShotKilled);

                            if (!dead && !inside)
                            {
                                double dx = x - shotTable.getDouble(r, indexShotX);
                                double dy = y - shotTable.getDouble(r, indexShotY);

                                double v = shotTable.getDouble(r, indexShotCol);
                                double w = 1.0 / (1.0 + dx*dx + dy*dy);
                                w = w*w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }

                        double v = sum1 / sum2;
                        recTable.putDouble(row, indexRecCol, v);
                    }
                }
            }

            // SAVE 

            database.writeColumnContentsToDatabase(recTable, columnName);
            // Saving happens only for Inside and Outside, because NotUsed returned before any
            // change; the receiver column is written just before this shot column.
            database.writeColumnContentsToDatabase(shotTable, columnName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** Smooths a column, if it is within a bounding polygon
    */
    public static void smoothColumn(String columnName, double minValidValue, double smoothRadius, PolygonUsage polyUsage, String weightColumn) throws Exception
    {
        try
        {
            // Delegates with the project's tables and geometry database, and rethrows failures
            // after logging them.
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            IDatabaseConnection database = p.geometryDatabase();
            Table_Abstract shotTable = p.shotTable();
            Table_Abstract recTable = p.receiverTable();

            smoothColumn(columnName, minValidValue, smoothRadius, polyUsage, weightColumn, shotTable, recTable, database);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Smooths columnName through a ProjectGridAnalyzer whose cells are one tenth of smoothRadius;
     * for example, a radius of 500 gives cells of 50. The steps run in order:
     * prepareForInterpolation is given both tables, smooth applies polyUsage and the radius, and
     * fromGridToTable writes values back to the receiver table and then the shot table, each
     * followed by a database write. Unlike the overload without weightColumn, this one passes true
     * and the weight column name to prepareForInterpolation and does not cap the cell size.
     */
    public static void smoothColumn(String columnName, double minValidValue, double smoothRadius, PolygonUsage polyUsage, String weightColumn,
                                    Table_Abstract shotTable, Table_Abstract recTable, IDatabaseConnection database) throws Exception
    {
        try
        {
            double smoothGridSize = smoothRadius / 10.0;

            ProjectGridAnalyzer gridAnalysis = new ProjectGridAnalyzer(smoothGridSize);
            gridAnalysis.prepareForInterpolation(columnName, (float)minValidValue, true, weightColumn, shotTable, recTable);

            gridAnalysis.smooth(polyUsage, smoothRadius);

            gridAnalysis.fromGridToTable(columnName, recTable, polyUsage);
            database.writeColumnContentsToDatabase(recTable, columnName);

            gridAnalysis.fromGridToTable(columnName, shotTable, polyUsage);
            database.writeColumnContentsToDatabase(shotTable, columnName);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Fills the column named by Pecos.getColNameVel(0) for every shot and receiver row. For each
     * live shot with UpholeTime and PointDepth both at least 1, it stores 1000*depth/uphole
     * clamped to [min, max] and records the row. Every shot and receiver row then receives the
     * weighted average of those values with w = 0.1/(0.1 + squared distance). Example: depth 10
     * and uphole 5 give 2000, stored as 1800 if max is 1800. The weight is 1 at distance 0, about
     * 0.091 at distance 1 and about 0.001 at distance 10, so a measured shot's own value dominates
     * its estimate.
     */
    public static void computeV0UsingSimpleUphole(double min, double max)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract shotTable = p.shotTable();
            Table_Abstract recTable = p.receiverTable();

            int indexShotV0 = shotTable.column_append(Pecos.getColNameVel(0), DataType.Double);
            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexUphole = shotTable.column_indexOfColumn("UpholeTime");
            int indexDepth = shotTable.column_indexOfColumn("PointDepth");
            int indexShotKilled = shotTable.column_indexOfColumn("Killed");


            int indexRecV0 = recTable.column_append(Pecos.getColNameVel(0), DataType.Double);
            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");

            // Compute Uphole

            Column_Int indices = new Column_Int();
            int count = 0;

            for (int n = 0; n < shotTable.row_count(); n++)
            {
                if (!shotTable.getBool(n, indexShotKilled))
                {
                    double uphole = shotTable.getDouble(n, indexUphole);
                    double depth = shotTable.getDouble(n, indexDepth);

                    if ((uphole >= 1.0) && (depth >= 1.0))
                    {
                        double v0 = 1000.0 * depth / uphole;
                        v0 = Math.max(v0, min);
                        v0 = Math.min(v0, max);

                        shotTable.putDouble(n, indexShotV0, v0);

                        indices.putInt(count, n);
                        count++;
                    }
                }
            }

            // With no qualifying shot the method returns before any database write.
            if (count < 1) return;

            // Interpolate

            for (int n = 0; n < shotTable.row_count(); n++)
            {
                double x = shotTable.getDouble(n, indexShotX);
                double y = shotTable.getDouble(n, indexShotY);

                double s1 = 0.0, s2 = 1.0e-30;

                for (int r = 0; r < count; r++)
                {
                    int index = indices.getInt(r);

                    double dx = x - shotTable.getDouble(index, indexShotX);
                    double dy = y - shotTable.getDouble(index, indexShotY);

                    double v0 = shotTable.getDouble(index, indexShotV0);

                    double w = 0.1 / (0.1+dx*dx + dy*dy);

                    s1 += v0*w;
                    s2 += w;
                }

                // The averaging reads the same column it writes, so indexed shots earlier in the
                // table contribute their already-averaged values to later rows.
                shotTable.putDouble(n, indexShotV0, s1/s2);
            }

            for (int n = 0; n < recTable.row_count(); n++)
            {
                double x = recTable.getDouble(n, indexRecX);
                double y = recTable.getDouble(n, indexRecY);

                double s1 = 0.0, s2 = 1.0e-30;

                for (int r = 0; r < count; r++)
                {
                    int index = indices.getInt(r);

                    double dx = x - shotTable.getDouble(index, indexShotX);
                    double dy = y - shotTable.getDouble(index, indexShotY);

                    double v0 = shotTable.getDouble(index, indexShotV0);

                    double w = 0.1 / (0.1+dx*dx + dy*dy);

                    s1 += v0*w;
                    s2 += w;
                }

                // Receivers take only shot-derived values; no receiver data enters their average.
                recTable.putDouble(n, indexRecV0, s1/s2);
            }

            p.geometryDatabase().writeColumnContentsToDatabase(recTable, Pecos.getColNameVel(0));
            p.geometryDatabase().writeColumnContentsToDatabase(shotTable, Pecos.getColNameVel(0));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Fills the column named by Pecos.getColNameVel(0) of every shot and receiver row with the
     * weighted average of uphole.getVelocity(i, 0) over all points of the project's UpholeModel.
     * Each point is weighted by 0.1/(0.1 + squared distance) to (getX(i), getY(i)). Both tables
     * are written to the database afterwards. When the project has no model, the method returns
     * after obtaining the column indices, without writing.
     */
    public static void computeV0UsingUpholeModel(double min, double max)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract shotTable = p.shotTable();
            Table_Abstract recTable = p.receiverTable();

            int indexShotV0 = shotTable.column_append(Pecos.getColNameVel(0), DataType.Double);
            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");

            int indexRecV0 = recTable.column_append(Pecos.getColNameVel(0), DataType.Double);
            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");

            if (RefractionStaticsProject.singleton().getUphole() == null) return;

            UpholeModel uphole = RefractionStaticsProject.singleton().getUphole();

            // Interpolate

            for (int n = 0; n < shotTable.row_count(); n++)
            {
                double x = shotTable.getDouble(n, indexShotX);
                double y = shotTable.getDouble(n, indexShotY);

                double s1 = 0.0, s2 = 1.0e-30;

                for (int i = 0; i < uphole.getRowCount(); i++)
                {

                    double dx = x - uphole.getX(i);
                    double dy = y - uphole.getY(i);

                    double v0 = uphole.getVelocity(i, 0);
                    double w = 0.1 / (0.1 + dx*dx + dy*dy);

                    s1 += v0*w;
                    s2 += w;
                }

                shotTable.putDouble(n, indexShotV0, s1/s2);
            }

            for (int n = 0; n < recTable.row_count(); n++)
            {
                double x = recTable.getDouble(n, indexRecX);
                double y = recTable.getDouble(n, indexRecY);

                double s1 = 0.0, s2 = 1.0e-30;

                for (int i = 0; i < uphole.getRowCount(); i++)
                {

                    double dx = x - uphole.getX(i);
                    double dy = y - uphole.getY(i);

                    double v0 = uphole.getVelocity(i, 0);
                    double w = 0.1 / (0.1 + dx*dx + dy*dy);

                    s1 += v0*w;
                    s2 += w;
                }

                recTable.putDouble(n, indexRecV0, s1/s2);
            }

            p.geometryDatabase().writeColumnContentsToDatabase(recTable, Pecos.getColNameVel(0));
            p.geometryDatabase().writeColumnContentsToDatabase(shotTable, Pecos.getColNameVel(0));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Delegates with the project's tables and geometry database; failures are logged and rethrown.
     */
    public static void smoothColumn(String columnName, double minValidValue, double smoothRadius, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            IDatabaseConnection database = p.geometryDatabase();
            Table_Abstract shotTable = p.shotTable();
            Table_Abstract recTable = p.receiverTable();
            smoothColumn(columnName, minValidValue, smoothRadius, polyUsage, shotTable, recTable, database);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * Same grid smoothing as the weighted overload, but passes false and an empty weight name to
     * prepareForInterpolation. The cell size is a tenth of smoothRadius capped at 100000, so a
     * radius of 2000000 gives cells of 100000 rather than 200000.
     */
    public static void smoothColumn(String columnName, double minValidValue, double smoothRadius, PolygonUsage polyUsage, Table_Abstract srcTable, Table_Abstract recTable, IDatabaseConnection database) throws Exception
    {
        try
        {
            double smoothGridSize = smoothRadius / 10.0;
            smoothGridSize = Math.min(smoothGridSize, 100000.0);

            ProjectGridAnalyzer gridAnalysis = new ProjectGridAnalyzer(smoothGridSize);
            gridAnalysis.prepareForInterpolation(columnName, (float)minValidValue, false, "", srcTable, recTable);

            gridAnalysis.smooth(polyUsage, smoothRadius);

            gridAnalysis.fromGridToTable(columnName, recTable, polyUsage);
            database.writeColumnContentsToDatabase(recTable, columnName);

            gridAnalysis.fromGridToTable(columnName, srcTable, polyUsage);
            database.writeColumnContentsToDatabase(srcTable, columnName);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Feeds each live row's Easting, Northing and column value into grid.interp_Add with weight 1.
     * A table without the column adds nothing, though its coordinates and Killed are still looked
     * up.
     */
    public static void addTableToGrid(Grid3D grid, String column, Table_Abstract table) throws Exception
    {
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = -9999;
            if (table.column_exists(column)) indexV = table.column_indexOfColumn(column);
            int indexKilled = table.column_indexOfColumn("Killed");

            if (indexV >= 0)
            {
                 for (int row = 0; row < table.row_count(); row++)
                 {
                     if (!table.getBool(row, indexKilled))
                     {
                         double x = table.getDouble(row, indexX);
                         double y = table.getDouble(row, indexY);
                         double v = table.getDouble(row, indexV);

                         grid.interp_Add(x, y, (float)v, 1.0f);
                     }

                 }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Uses a smoothing radius of 7 and both tables.
     */
    public static void interpolateGrid(Grid3D grid, String column) throws Exception
    {
        try
        {
           interpolateGrid(grid, column, 7);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    /**
     * Uses both tables.
     */
    public static void interpolateGrid(Grid3D grid, String column, int smoothRad) throws Exception
    {
        try
        {
            interpolateGrid(grid, column, smoothRad, true, true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    /**
     * Builds grid values for column from the project's tables through the grid's interpolation
     * calls, which run in a fixed order: interp_Prep, then interp_Add for each live shot row and
     * then each live receiver row, then interp_Finish with smoothRad, and finally interp_Free.
     */
    public static void interpolateGrid(Grid3D grid, String column, int smoothRad, boolean useShot, boolean useRec) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Table_Abstract recTable = p.receiverTable();
            Table_Abstract shotTable = p.shotTable();

            grid.interp_Prep();

            if (useShot) addTableToGrid(grid, column, shotTable);
            if (useRec) addTableToGrid(grid, column, recTable);

            grid.interp_Finish(smoothRad, true);
            grid.interp_Free();



        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    /**
     * Builds an empty grid and interpolates column into it with the default radius of 7. With
     * computeBestAngle, the grid is turned to the angle that minimizes the bounding-box area of
     * the live points, with square bins of gridSize and an extent covering those points plus
     * buffer. Otherwise the project's getEmptyGrid3D supplies the grid.
     */
    public static Grid3D getInterpolatedGrid(double buffer, double gridSize, String column, boolean computeBestAngle) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Grid3D grid = null;

            if (computeBestAngle)
            {
                double bestAngle = findMinimumSurveyAreaAngle(p.shotTable(), p.receiverTable());
                Grid3D_Conversion gridCon = new Grid3D_Conversion();

                gridCon.setInlineAngle(bestAngle);
                gridCon.setBinSize(gridSize, gridSize);

                gridRange3D(gridCon, buffer);

                grid = new Grid3D(gridCon);
            }
            else
            {
                grid = p.getEmptyGrid3D(buffer, gridSize, gridSize);
            }
            interpolateGrid(grid, column);

            return grid;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * Computes each node of an empty project grid directly as a weighted average over live rows of
     * both tables, with w = (gridSize/(gridSize + d²))². For gridSize 25, distance 0 weighs 1,
     * distance 5 weighs 0.25 and distance 15 weighs 0.01. The work grows with nodes times rows. A
     * table without the column is skipped, and if neither table holds it every node is 0. Progress
     * is printed to standard output for each inline row.
     */
    public static Grid3D getExactGrid(double buffer, double gridSize, String column) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Grid3D grid = p.getEmptyGrid3D(buffer, gridSize, gridSize);

            Table_Abstract recTable = p.receiverTable();
            Table_Abstract shotTable = p.shotTable();

            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexShotV = -9999;
            if (shotTable.column_exists(column)) indexShotV = shotTable.column_indexOfColumn(column);
            int indexShotKilled = shotTable.column_indexOfColumn("Killed");

            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");
            int indexRecV = -9999;
            if (recTable.column_exists(column)) indexRecV = recTable.column_indexOfColumn(column);
            int indexRecKilled = recTable.column_indexOfColumn("Killed");

            float[][] data = grid.data();

            for (int i = 0; i < grid.numInline(); i++)
            {
                System.out.println("getExactGrid " + i);
                for (int c = 0; c < grid.numCrossline(); c++)
                {
                    double gx = grid.getWorldX_Indices(i, c);
                    double gy = grid.getWorldY_Indices(i, c);
                    
                    double sum1 = 0.0;
                    // The 1e-80 starting weight makes a node with no contributing row 0 instead of
                    // NaN.
                    double sum2 = 1.0e-80;

                    if (indexRecV >= 0)
                    {
                        for (int row = 0; row < recTable.row_count(); row++)
                        {
                            if (!recTable.getBool(row, indexRecKilled))
                            {
                                double x = recTable.getDouble(row, indexRecX);
                                double y = recTable.getDouble(row, indexRecY);

                                double v = recTable.getDouble(row, indexRecV);

                                double dx = x - gx;
                                double dy = y - gy;

                                double w = gridSize / (gridSize + dx*dx + dy*dy);
                                w *= w;

                                sum1 += w*v;
                                sum2 += w;
                            }
                        }
                    }

                    if (indexShotV >= 0)
                    {
                        for (int row = 0; row < shotTable.row_count(); row++)
                        {
                            if (!shotTable.getBool(row, indexShotKilled))
                            {
                                double x = shotTable.getDouble(row, indexShotX);
                                double y = shotTable.getDouble(row, indexShotY);

                                double v = shotTable.getDouble(row, indexShotV);

                                double dx = x - gx;
                                double dy = y - gy;

                                double w = gridSize / (gridSize + dx * dx + dy * dy);
                                w *= w;

                                sum1 += w * v;
                                sum2 += w;
                            }
                        }
                    }

                    // Values are stored straight into the array that grid.data() returns, indexed
                    // by inline and crossline.
                    data[i][c] = (float)(sum1 / sum2);

                }
            }
            return grid;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Constructs an Interpolator_EmptyGrid over the project's shot and receiver tables for
     * columnName and bin_size.
     */
    public static Interpolator_EmptyGrid getInterpolator_EmptyGrid(String columnName, double bin_size) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            
            return new Interpolator_EmptyGrid(p.shotTable(), p.receiverTable(), columnName, bin_size);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    /**
     * Builds an InversePowerInterpolator sized for every row of both tables plus 20 spare; for
     * example, 300 shots and 500 receivers give 820. It adds the shot table and then the receiver
     * table with the value and weight columns.
     */
    public static InversePowerInterpolator getInversePowerInterpolator(String columnName, String colNameWeight, double smoothRadius, boolean inverseSquare) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract recTable = p.receiverTable();
            Table_Abstract shtTable = p.shotTable();

            int num = recTable.row_count() + shtTable.row_count() + 20;

            InversePowerInterpolator interp = new InversePowerInterpolator(smoothRadius, num);

            interp.add(shtTable, columnName, colNameWeight);
            interp.add(recTable, columnName, colNameWeight);

            return interp;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }

    }
    
    /**
     * Builds the same interpolator as getInversePowerInterpolator, then calls get on the shot and
     * receiver tables with the inverseSquare flag, and writes columnName of both tables to the
     * geometry database. All points are added before the first get.
     */
    public static void smoothColumn_InversePower(String columnName, String colNameWeight, double smoothRadius, boolean inverseSquare) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Table_Abstract recTable = p.receiverTable();
            Table_Abstract shtTable = p.shotTable();

            int num = recTable.row_count() + shtTable.row_count() + 20;

            InversePowerInterpolator interp = new InversePowerInterpolator(smoothRadius, num);

            interp.add(shtTable, columnName, colNameWeight);
            interp.add(recTable, columnName, colNameWeight);

            interp.get(shtTable, columnName, inverseSquare);
            interp.get(recTable, columnName, inverseSquare);

            p.geometryDatabase().writeColumnContentsToDatabase(shtTable, columnName);
            p.geometryDatabase().writeColumnContentsToDatabase(recTable, columnName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }

    }
    
    /**
     * Adds every row of both tables, killed rows included, with weight 1 to the project's smoother
     * grid, smooths the grid, and replaces each row with the nearest grid value. The column is
     * written to the database only when saveToDatabase is set.
     */
    public static void smoothColumn(String columnName, String colNameWeight, int smoothRadius, boolean saveToDatabase) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Grid3D smoother = p.getSmootherGrid();
            // The shared project smoother grid goes through interp_ZeroArrays before any point is
            // added. This path ends with interp_Finish(smoothRadius) rather than the interp_Prep
            // and interp_Free sequence that interpolateGrid uses.
            smoother.interp_ZeroArrays();

            Table_Abstract table = p.receiverTable();
            
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(columnName);

            int indexW = -9999;
            if (colNameWeight != null) indexW = table.column_indexOfColumn(colNameWeight);

            for (int n = 0; n < table.row_count(); n++)
            {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                double w = 1.0;

                double v = table.getDouble(n, indexV);

                smoother.interp_Add(x, y, (float)v, (float)w);
            }

            ///

            table = p.shotTable();
            
            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexV = table.column_indexOfColumn(columnName);

            indexW = -9999;
            if (colNameWeight != null) indexW = table.column_indexOfColumn(colNameWeight);

            for (int n = 0; n < table.row_count(); n++)
            {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                double w = 1.0;

                double v = table.getDouble(n, indexV);

                smoother.interp_Add(x, y, (float)v, (float)w);
            }

            //

            smoother.interp_Finish(smoothRadius);

            //

            table = p.receiverTable();

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexV = table.column_indexOfColumn(columnName);

            for (int n = 0; n < table.row_count(); n++)
            {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                // The float returned by getNearestValue replaces each row's value, killed rows
                // included.
                float v = smoother.getNearestValue(x, y);

                table.putDouble(n, indexV, v);
            }

            //

            table = p.shotTable();

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexV = table.column_indexOfColumn(columnName);

            for (int n = 0; n < table.row_count(); n++)
            {
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                float v = smoother.getNearestValue(x, y);

                table.putDouble(n, indexV, v);
            }

            // Without saveToDatabase, the smoothed values exist only in the in-memory tables.
            if (saveToDatabase)
            {
                p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), columnName);
                p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), columnName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }

    }
    
    /**
     * Calls prepareRangeFinder, then addToRangeFinder with buffer for every live receiver position
     * and then every live shot position, so the grid's range finder sees each live survey point
     * with the same buffer.
     */
    public static void gridRange2D(IGrid2D_Conversion grid, double buffer) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            grid.prepareRangeFinder();

            Table_Abstract table = p.receiverTable();

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexKilled = table.column_indexOfColumn("Killed");

            for (int n = 0; n < table.row_count(); n++)
            {
                if (!table.getBool(n, indexKilled))
                {
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);

                    grid.addToRangeFinder(x, y, buffer);
                }
            }

            ///

            table = p.shotTable();

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexKilled = table.column_indexOfColumn("Killed");

            for (int n = 0; n < table.row_count(); n++)
            {
                if (!table.getBool(n, indexKilled))
                {
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);

                    grid.addToRangeFinder(x, y, buffer);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }
    }
    
    /**
     * Uses no buffer.
     */
    public static void gridRange2D(IGrid2D_Conversion grid) throws Exception
    {
        try
        {
            gridRange2D(grid, 0.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }
    }


    /**
     * Searches for the rotation angle, in radians, at which the axis-aligned bounding box of the
     * live points has the least area, refining from coarse to fine around the best angle found so
     * far. Each of 7 passes tests 11 angles centred on the current best, spaced (π/2)/12 = 7.5
     * degrees apart at first. After each pass the window becomes two spacings and the spacing
     * shrinks by a factor of 6, ending near 0.00016 degrees. The area repeats every 90 degrees,
     * since a right-angle turn swaps the two extents, so the first pass, covering 7.5 to 82.5
     * degrees, already spans most distinct orientations.
     */
    public static double findMinimumSurveyAreaAngle(Table_Abstract shotTable, Table_Abstract recTable) throws Exception
    {
        try
        {
            double minArea = Double.MAX_VALUE;
            double minAngle = Math.PI * 0.25;

            int numAngles = 5;
            double bigAngle = Math.PI * 0.5;

            int totalChecks = 1 + 2*numAngles;

            double increment = bigAngle / (1.0 + totalChecks);

            for (int iter = 0; iter < 7; iter++)
            {
                double currentMinAngle = minAngle;

                for (int step = -numAngles; step <= numAngles; step++)
                {
                    double angle = currentMinAngle + step*increment;

                    double area = getSurveyAreaUsingAngle(angle, shotTable, recTable);

                    // minArea carries over between passes, so a later pass moves the centre only
                    // when it finds a strictly smaller area.
                    if (area < minArea)
                    {
                        minArea = area;
                        minAngle = angle;
                    }

                }

                // The next window spans two of the current spacings around the best angle, so the
                // spacing drops to one sixth each pass.
                bigAngle = 2.0 * increment;
                
                increment = bigAngle / (1.0 + totalChecks);
            }

            return minAngle;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }


    }
    /**
     * Finds the angle at which the live points spread furthest along the rotated X axis, using the
     * same coarse-to-fine scheme: 5 passes of 15 angles, starting 11.25 degrees apart around 45
     * degrees and shrinking by a factor of 8 each pass. A fresh range is used for each angle
     * because null is passed.
     */
    public static double findMaximumSurveyRangeAngle() throws Exception
    {
        try
        {
            double maxRange = 0.0;
            double maxAngle = Math.PI * 0.25;

            int numAngles = 7;
            double bigAngle = Math.PI * 1.0;

            int totalChecks = 1 + 2*numAngles;

            double increment = bigAngle / (1.0 + totalChecks);

            for (int iter = 0; iter < 5; iter++)
            {
                double currentMaxAngle = maxAngle;

                for (int step = -numAngles; step <= numAngles; step++)
                {
                    double angle = currentMaxAngle + step*increment;

                    double range = getSurveyMaxRangeUsingAngle(angle, null);

                    if (range > maxRange)
                    {
                        maxRange = range;
                        maxAngle = angle;
                    }

                }

                bigAngle = 2.0 * increment;

                increment = bigAngle / (1.0 + totalChecks);
            }

            return maxAngle;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }


    }
    

    /**
     * Returns the area of the bounding box of all live shot and receiver points in axes turned by
     * angle, where rotX = cos·x + sin·y and rotY = cos·y − sin·x. Example: points (0, 0) and (10,
     * 10) give an area of 100 at angle 0, but at 45 degrees rotX spans 0 to 14.14 while rotY stays
     * 0, so the area is 0. With no live points the range is invalid, and the exception is logged
     * and rethrown.
     */
    public static double getSurveyAreaUsingAngle(double angle, Table_Abstract shotTable, Table_Abstract recTable) throws Exception
    {
        try
        {
            Range_Double rx = new Range_Double();
            Range_Double ry = new Range_Double();

            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            for (int iter = 0; iter <= 1; iter++)
            {
                Table_Abstract table = shotTable;

                if (iter == 1) table = recTable;

                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                int indexKilled = table.column_indexOfColumn("Killed");
                
                for (int n = 0; n < table.row_count(); n++)
                {
                    if (!table.getBool(n, indexKilled))
                    {
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);

                        double rotY = cos * y - sin * x;
                        double rotX = cos * x + sin * y;

                        rx.expandRange(rotX);
                        ry.expandRange(rotY);

                    }

                }
            }

            if (!rx.rangeValid()) throw new Exception("Lots of stuff not valid");

            return rx.range() * ry.range();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);            
            throw ex;
        }
    }
    /**
     * Returns the spread of the live receiver and shot points along the X axis turned by angle. A
     * non-null rx is widened in place and keeps whatever it held before. Example: points (0, 0)
     * and (10, 10) give 14.14 at 45 degrees and 0 at 135 degrees.
     */
    public static double getSurveyMaxRangeUsingAngle(double angle, Range_Double rx) throws Exception
    {
        try
        {
            if (rx == null) rx = new Range_Double();

            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            for (int iter = 0; iter <= 1; iter++)
            {
                Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();

                if (iter == 1) table = RefractionStaticsProject.singleton().shotTable();

                int indexX = table.column_indexOfColumn("Easting");
                int indexY = table.column_indexOfColumn("Northing");
                int indexKilled = table.column_indexOfColumn("Killed");

                for (int n = 0; n < table.row_count(); n++)
                {
                    if (!table.getBool(n, indexKilled))
                    {
                        double x = table.getDouble(n, indexX);
                        double y = table.getDouble(n, indexY);

                        double rotX = cos * x + sin * y;

                        rx.expandRange(rotX);
                    }

                }
            }

            if (!rx.rangeValid()) throw new Exception("Lots of stuff not valid");

            return rx.range();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Same range fitting as gridRange2D, applied to a Grid3D_Conversion and the given tables:
     * prepareRangeFinder, then addToRangeFinder with buffer for each live receiver and then each
     * live shot.
     */
    public static void gridRange3D(Grid3D_Conversion grid, double buffer, Table_Abstract shotTable, Table_Abstract recTable) throws Exception
    {
        try
        {
            
            grid.prepareRangeFinder();

            Table_Abstract table = recTable;

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexKilled = table.column_indexOfColumn("Killed");

            for (int n = 0; n < table.row_count(); n++)
            {
                if (!table.getBool(n, indexKilled))
                {
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);

                    grid.addToRangeFinder(x, y, buffer);
                }
            }

            ///

            table = shotTable;

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexKilled = table.column_indexOfColumn("Killed");

            for (int n = 0; n < table.row_count(); n++)
            {
                if (!table.getBool(n, indexKilled))
                {
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);

                    grid.addToRangeFinder(x, y, buffer);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * Uses the project's shot and receiver tables.
     */
    public static void gridRange3D(Grid3D_Conversion grid, double buffer) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();       
            gridRange3D(grid, buffer, p.shotTable(), p.receiverTable());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }  
    /**
     * Uses no buffer.
     */
    public static void gridRange3D(Grid3D_Conversion grid) throws Exception
    {
        try
        {
            gridRange3D(grid, 0.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    /**
     * Returns the object that clone() gives for the project's grid conversion, after setting
     * square bins of gridSize and fitting its range to the live project points.
     */
    public static Grid3D_Conversion getGrid3D(double gridSize) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Grid3D_Conversion grid = p.getGrid3D_Conversion().clone();

            grid.setBinSize(gridSize, gridSize);

            gridRange3D(grid);

            return grid;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    /**
     * Same as the sized version, but keeps the bin size of the project's conversion.
     */
    public static Grid3D_Conversion getGrid3D() throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            Grid3D_Conversion grid = p.getGrid3D_Conversion().clone();

            grid.prepareRangeFinder();

            gridRange3D(grid);

            return grid;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    /**
     * Clones inputGrid, sets the inline and crossline bin sizes, fits the clone's range to the
     * live points of the given tables plus buffer, and wraps it in a new Grid3D; inputGrid itself
     * receives none of these calls.
     */
    public static Grid3D getEmptyGrid3D(Grid3D_Conversion inputGrid, double buffer, double gridSizeI, double gridSizeC, Table_Abstract shotTable, Table_Abstract recTable) throws Exception
    {
        try
        {
            Grid3D_Conversion grid = inputGrid.clone();

            grid.setBinSize(gridSizeI, gridSizeC);

            gridRange3D(grid, buffer, shotTable, recTable);

            return new Grid3D(grid);
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    /**
     * Builds an AxisGrid_LinearFit covering the project's X and Y ranges padded by one bin on each
     * side, with cell counts truncated toward zero. Example: X from 1000 to 5000 with binSize 100
     * gives minX 900, maxX 5100 and numX 42. A range ending at 5050 instead gives 4250/100 = 42.5,
     * which truncates to 42.
     */
    public static AxisGrid_LinearFit createAxisGrid_LinearFit(double binSize, int smearRadius) throws Exception
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            double minX = p.m_rangeX.rangeMin() - binSize;
            double maxX = p.m_rangeX.rangeMax() + binSize;

            int numX = (int)((maxX - minX) / binSize);

            double minY = p.m_rangeY.rangeMin() - binSize;
            double maxY = p.m_rangeY.rangeMax() + binSize;

            int numY = (int)((maxY - minY) / binSize);

            return new AxisGrid_LinearFit(minX, minY, binSize, binSize, numX, numY, smearRadius);
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * For each row of tableID, looks up ReceiverID and ShotID through the project's maps, reads
     * both positions, and stores the receiver and shot coordinates, offset, azimuth and midpoint
     * in tableCoord. When tableCoord is tableID, the columns are added and filled on the same
     * rows. Otherwise tableCoord's rows are cleared and one row is appended per input row, in the
     * same order. Example: a shot at (0, 0) and a receiver at (30, 40) give an offset of 50, an
     * azimuth of 0.9273 radians and a midpoint of (15, 20).
     */
    public static void prepareCoordinateTable(Table_Abstract tableID, Table_Abstract tableCoord)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            int indexShotID = tableID.column_indexOfColumn("ShotID");
            int indexRecID = tableID.column_indexOfColumn("ReceiverID");

            int indexReceiverX = tableCoord.column_append("ReceiverX", DataType.Double);
            int indexReceiverY = tableCoord.column_append("ReceiverY", DataType.Double);

            int indexShotX = tableCoord.column_append("ShotX", DataType.Double);
            int indexShotY = tableCoord.column_append("ShotY", DataType.Double);

            int indexMidX = tableCoord.column_append("CdpX", DataType.Double);
            int indexMidY = tableCoord.column_append("CdpY", DataType.Double);

            int indexOff = tableCoord.column_append("Offset", DataType.Double);
            int indexAzimuth = tableCoord.column_append("Azimuth", DataType.Double);

            // Coordinates come from the project's m_receiverTable and m_shotTable fields, not from
            // tableID.
            int irx = p.m_receiverTable.column_indexOfColumn("Easting");
            int iry = p.m_receiverTable.column_indexOfColumn("Northing");

            int isx = p.m_shotTable.column_indexOfColumn("Easting");
            int isy = p.m_shotTable.column_indexOfColumn("Northing");

            // Clearing happens only for a separate output table, because clearing tableID itself
            // would discard the IDs being read.
            if (tableCoord != tableID) tableCoord.row_clear(false);

            int badness = 0;

            for (int n = 0; n < tableID.row_count(); n++)
            {
                int recID = tableID.getInt(n, indexRecID);
                
                if (!p.m_receiverMap.containsKey(recID)) badness++;
                int recRow = p.m_receiverMap.get(recID);
                double rx = p.m_receiverTable.getDouble(recRow, irx);
                double ry = p.m_receiverTable.getDouble(recRow, iry);


                int shotID = tableID.getInt(n, indexShotID);
                int shotRow = p.m_shotMap.get(shotID);
                double sx = p.m_shotTable.getDouble(shotRow, isx);
                double sy = p.m_shotTable.getDouble(shotRow, isy);

                double dx = rx - sx;
                double dy = ry - sy;

                // The 1e-10 under the square root gives coincident shot and receiver positions an
                // offset of 1e-5, not 0.
                double off = Math.sqrt(0.0000000001 + dx*dx + dy*dy);
                // The azimuth here is in radians, measured from the Easting axis toward Northing,
                // unlike the degrees that computeDistanceMoved uses.
                double az = Math.atan2(dy, dx);

                double midX = 0.5 * (rx + sx);
                double midY = 0.5 * (ry + sy);

                int row = n;

                if (tableCoord != tableID) row = tableCoord.row_increment();

                tableCoord.putDouble(row, indexReceiverX, rx);
                tableCoord.putDouble(row, indexReceiverY, ry);
                tableCoord.putDouble(row, indexShotX, sx);
                tableCoord.putDouble(row, indexShotY, sy);

                tableCoord.putDouble(row, indexOff, off);
                tableCoord.putDouble(row, indexAzimuth, az);
                tableCoord.putDouble(row, indexMidX, midX);
                tableCoord.putDouble(row, indexMidY, midY);
            }
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Smooths columnName with a SpatialInterpolator prepared with half and five times radius; for
     * example, a radius of 200 gives 100 and 1000. The interpolator is fed shots and then
     * receivers, interpolates back into both tables, and both columns are written to the geometry
     * database. Unlike the other smoothing entry points, a failure here is logged and not
     * rethrown.
     */
    public static void smoothColumn_SpatialInterpolator(String columnName, double radius)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            SpatialInterpolator si = new SpatialInterpolator();
            
            si.prep(0.5*radius, 5.0*radius);
            si.add(project.shotTable(), columnName);
            si.add(project.receiverTable(), columnName);
            
            si.interpolate(project.shotTable(), columnName);
            si.interpolate(project.receiverTable(), columnName);
            
            IDatabaseConnection db = project.geometryDatabase();
            db.writeColumnContentsToDatabase(project.shotTable(), columnName);
            db.writeColumnContentsToDatabase(project.receiverTable(), columnName);
            
            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
  
    }


}
