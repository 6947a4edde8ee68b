/*
 * Exports a refraction statics project for tomography as four space-separated text files in
 * Directory: shot.txt, rec.txt, grid.txt and picks.txt. work runs the steps in order. prepShot and
 * prepRec write the live shots and receivers, cache their column indices, and raise m_maxZ to the
 * highest elevation seen; prepRec also fills m_recHash with live receiver IDs. exportModelData
 * needs m_maxZ for the grid header, and the pick export needs m_shotTable and m_recHash, so both
 * must run after the two prep methods. The helpers catch and log their own exceptions, so a
 * failure in one does not stop work from going on.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportTomoData  extends Action_Base
                                            {

    /**
     * Set by prepShot and read again in work's pick loop, so work depends on prepShot having run
     * first.
     */
    protected Table_Abstract            m_shotTable;

    public Action_ExportTomoData()
        {
        RequiresRefractionStaticsProject = true;
        Description = "Export tomography analysis file";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        }

    //###################################################################
    //#################   KEEP THIS VISIBLE   ###########################
    //###################################################################

    @Override
    protected void justReadFromNode()
        {
        }

    //------------------------------------------------------------------------

    // Comment lines are currently not written to the output files.
    protected void comment(BufferedWriter writer, String text)
        {
        }

    //------------------------------------------------------------------------





    //------------------------------------------------------------------------
    // Write out the top-level info.  Essentially it is the grid and it's simple properties.
    protected void exportModelData()
        {
        try
            {
            // The first line of grid.txt holds the rotation angle, the cell size, the origin X and
            // Y, the model top Z, and the inline and crossline node counts.
            String path = Directory + "/grid.txt";
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));

            comment(writer, "=============================================================");
            comment(writer, "The first line  describes the grid:");
            comment(writer, "FORMAT:  Angle   GridSize  X   Y  Z  NumInline  NumCrossline");
            // Builds the grid from the project's Elevation values, with GridSize as both the
            // inline and the crossline spacing.
            Grid3D grid = Tools_RefractionStaticsProject.getInterpolatedGrid(GridSize, GridSize, "Elevation", true);
            double angle = grid.inlineAngle();
            double x, y;
            // The origin is the world position of the corner node (inlineMin, crosslineMin); the
            // int cast drops the fraction, so 512345.8 is written as 512345.
            x = grid.getWorldX(grid.inlineMin(), grid.crosslineMin());
            y = grid.getWorldY(grid.inlineMin(), grid.crosslineMin());
            int n1 = grid.numInline();
            int n2 = grid.numCrossline();
            writer.write(Double.toString(angle) + " ");
            writer.write(Double.toString(GridSize) + " ");
            writer.write(Integer.toString( (int)x ) + " ");
            writer.write(Integer.toString( (int)y ) + " ");
            // The model top is one unit above the highest shot or receiver elevation found by the
            // prep methods, then truncated: an m_maxZ of 412.7 gives 413.7, written as 413.
            writer.write(Integer.toString( (int)(1+m_maxZ) ) + " ");
            writer.write(Integer.toString( n1 ) + " ");
            writer.write(Integer.toString( n2 ));
            writer.newLine();

            // Line 2 is VelTop and VelBottom
            writer.write(Double.toString( VelTop ) + " ");
            writer.write(Double.toString( VelBottom ) + " ");
            writer.newLine();

            comment(writer, "=============================================================");

            float z;
            comment(writer, "Now export the surface elevation at each grid location");
            comment(writer, "FORMAT:  InlineIndex  CrosslineIndex  Elevation");
            // Writes n1*n2 lines. The indices written are zero-based offsets, while the world
            // lookup adds the grid minimum: with inlineMin 10, i=3 samples grid inline 13 but
            // writes 3. Each elevation comes from the nearest grid value and is truncated to an
            // int.
            for (int i=0; i<n1; i++)
                {
                for (int j=0; j<n2; j++)
                    {
                    x = grid.getWorldX(i + grid.inlineMin(), j + grid.crosslineMin());
                    y = grid.getWorldY(i + grid.inlineMin(), j + grid.crosslineMin());
                    z = grid.getNearestValue(x, y, true);
                    writer.write(Integer.toString( i ) + " ");
                    writer.write(Integer.toString( j ) + " ");
                    writer.write(Integer.toString( (int)z ));
                    writer.newLine();
                    }
                }

            writer.close();
            }
        catch(Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    //------------------------------------------------------------------------






    protected int                       m_numShots = 0;
    /**
     * Cached column indices into the shot table. Uphole and depth start at -9999, and because
     * later code tests them with >= 0, any negative value means the optional column is missing.
     */
    protected int                       m_columnShotID;
    protected int                       m_columnShotKilled;
    protected int                       m_columnShotX;
    protected int                       m_columnShotY;
    protected int                       m_columnShotZ;
    protected int                       m_columnShotUphole = -9999;
    protected int                       m_columnShotDepth = -9999;

    //------------------------------------------------------------------------

    protected void prepShot()
        {
        try
            {
            m_shotTable = RefractionStaticsProject.singleton().shotTable();
            m_columnShotID          = m_shotTable.column_indexOfColumn("ShotID");
            m_columnShotKilled      = m_shotTable.column_indexOfColumn("Killed");
            m_columnShotX           = m_shotTable.column_indexOfColumn("Easting");
            m_columnShotY           = m_shotTable.column_indexOfColumn("Northing");
            m_columnShotZ           = m_shotTable.column_indexOfColumn("Elevation");

            // UpholeTime and PointDepth are optional, so their indices are looked up only when the
            // column exists; the other five columns are looked up without a check.
            if (m_shotTable.column_exists("UpholeTime"))
                m_columnShotUphole = m_shotTable.column_indexOfColumn("UpholeTime");
            if (m_shotTable.column_exists("PointDepth"))
                m_columnShotDepth = m_shotTable.column_indexOfColumn("PointDepth");

            // Counts the shot rows that are not killed.
            m_numShots = 0;
            for (int i=0; i<m_shotTable.row_count(); i++)
                {
                if (! m_shotTable.getBool(i, m_columnShotKilled))
                    m_numShots++;
                }

            String path = Directory + "/shot.txt";
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));

            comment(writer, "=============================================================");
            comment(writer, "Shot information:" );
            comment(writer, "FORMAT: S  ShotID  X  Y  Z  DEPTH  UPHOLE");
            // Killed rows are skipped, and every live row gives one "S" line. Coordinates and
            // elevation are copied in the table's own string form, not reformatted.
            for (int i=0; i<m_shotTable.row_count(); i++)
                {
                if (m_shotTable.getBool(i, m_columnShotKilled))
                    continue;

                int id = m_shotTable.getInt(i, m_columnShotID);

                writer.write("S ");
                writer.write(Integer.toString( id ) + " ");
                writer.write(m_shotTable.getString(i, m_columnShotX) + " ");
                writer.write(m_shotTable.getString(i, m_columnShotY) + " ");
                writer.write(m_shotTable.getString(i, m_columnShotZ) + " ");
                // Running maximum over shot elevations. prepRec continues the same maximum over
                // receivers before exportModelData reads it.
                m_maxZ = Math.max(m_maxZ, m_shotTable.getDouble(i, m_columnShotZ));

                // A missing depth or uphole column writes 0 in its place, so every line still has
                // seven fields.
                if (m_columnShotDepth >= 0)
                    writer.write(m_shotTable.getString(i, m_columnShotDepth) + " ");
                else
                    writer.write("0 ");

                if (m_columnShotUphole >= 0)
                    writer.write(m_shotTable.getString(i, m_columnShotUphole));
                else
                    writer.write("0");

                writer.newLine();
                }

            writer.close();
            }
        catch(Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    //------------------------------------------------------------------------






    protected HashMap_Integer           m_recHash = new HashMap_Integer();
    /**
     * Count and cached column indices for the receiver table, with the same -9999 rule for the
     * optional uphole and depth columns as on the shot side.
     */
    protected int                       m_numRecs = 0;
    protected int                       m_columnRecID;
    protected int                       m_columnRecKilled;
    protected int                       m_columnRecX;
    protected int                       m_columnRecY;
    protected int                       m_columnRecZ;
    protected int                       m_columnRecUphole = -9999;
    protected int                       m_columnRecDepth = -9999;

    //------------------------------------------------------------------------

    protected void prepRec()
        {
        try
            {
            m_recTable = RefractionStaticsProject.singleton().receiverTable();
            m_columnRecID          = m_recTable.column_indexOfColumn("ReceiverID");
            m_columnRecKilled      = m_recTable.column_indexOfColumn("Killed");
            m_columnRecX           = m_recTable.column_indexOfColumn("Easting");
            m_columnRecY           = m_recTable.column_indexOfColumn("Northing");
            m_columnRecZ           = m_recTable.column_indexOfColumn("Elevation");

            if (m_recTable.column_exists("UpholeTime"))
                m_columnRecUphole = m_recTable.column_indexOfColumn("UpholeTime");
            if (m_recTable.column_exists("PointDepth"))
                m_columnRecDepth = m_recTable.column_indexOfColumn("PointDepth");

            // Counts the receiver rows that are not killed.
            m_numRecs = 0;
            for (int i=0; i<m_recTable.row_count(); i++)
                {
                if (! m_recTable.getBool(i, m_columnRecKilled))
                    m_numRecs++;
                }

            String path = Directory + "/rec.txt";
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));

            comment(writer, "=============================================================");
            comment(writer, "Receiver information:" );
            comment(writer, "FORMAT: R  RecID  X  Y  Z  DEPTH  UPHOLE");
            for (int i=0; i<m_recTable.row_count(); i++)
                {
                if (m_recTable.getBool(i, m_columnRecKilled))
                    continue;

                int id = m_recTable.getInt(i, m_columnRecID);
                // Maps each live receiver ID to its table row. work only tests for the key, which
                // keeps picks limited to receivers written to rec.txt. A duplicate ID overwrites
                // the earlier row but is still a single key.
                m_recHash.put(id, i);

                writer.write("R ");
                writer.write(Integer.toString( id ) + " ");
                writer.write(m_recTable.getString(i, m_columnRecX) + " ");
                writer.write(m_recTable.getString(i, m_columnRecY) + " ");
                writer.write(m_recTable.getString(i, m_columnRecZ) + " ");
                // Raises the maximum that prepShot began, so the grid top covers receivers as well
                // as shots.
                m_maxZ = Math.max(m_maxZ, m_recTable.getDouble(i, m_columnRecZ));

                if (m_columnRecDepth >= 0)
                    writer.write(m_recTable.getString(i, m_columnRecDepth) + " ");
                else
                    writer.write("0 ");

                if (m_columnRecUphole >= 0)
                    writer.write(m_recTable.getString(i, m_columnRecUphole));
                else
                    writer.write("0");

                writer.newLine();
                }

            writer.close();
            }
        catch(Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    //------------------------------------------------------------------------





    protected Table_Abstract            m_recTable;
    /**
     * Target folder for all four files. FileWriter creates or overwrites each file under this
     * path.
     */
    public String                       Directory;

    // Be sure to initialize values
    public double                       GridSize = 50.0;
    public double                       Depth = 500.0;
    public double                       VelTop = 3000.0;
    public double                       VelBottom = 9000.0;

    /**
     * Starting value of the elevation maximum that prepShot and prepRec raise.
     */
    protected double                    m_maxZ = Double.MIN_VALUE;





    //------------------------------------------------------------------------
    // Export the shots, receivers, grid and picks into the target directory.
    @Override
    public boolean work(IProgressMonitor messageServer)
        {
        try
            {
            // These two must run first: they set m_maxZ for the grid header, m_shotTable for the
            // loop below, and m_recHash for the receiver filter.
            prepShot();
            prepRec();

            // First create the grid data
            messageServer.setMessage_Level1("Export model and grid data");
            exportModelData();

            // Now prepare the picks.
            messageServer.setMessage_Level1("Export picks");
            String path = Directory + "/picks.txt";
            // picks.txt holds, for each exported shot, one "S" line with its trace count followed
            // by exactly that many "T" lines.
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));

            comment(writer, "=============================================================");
            comment(writer, "Picks");
            comment(writer, "FORMAT: S  ShotID  TraceCount");
            comment(writer, "FORMAT: T  RecID  PickTime (repeated TraceCount times....)");

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            Ensemble ensemble = new Ensemble();



            for (int row=0; row<m_shotTable.row_count(); row++)
                {
                // Progress runs over all rows, killed ones included; row 50 of 200 reports 25
                // percent.
                double percent = 100.0 * row / m_shotTable.row_count();
                messageServer.setPercentDone(percent);

                if (m_shotTable.getBool(row, m_columnShotKilled))
                    continue;

                int shotID = m_shotTable.getInt(row, m_columnShotID);

                // One Ensemble is reused: it is cleared and refilled with the current shot's
                // traces, and the header indices are looked up again for each shot.
                ensemble.clearTraces(false);
                project.ensemble_Shot(ensemble, shotID, false);
                int indexRec  = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
                int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");

                int traceCount = 0;
                EnsembleTrace et;
                // First pass: it only counts the traces to be written, so the "S" line can state
                // the count before the traces follow. It must apply the same two filters as the
                // second pass, or the count will not match the "T" lines.
                for (int i=0; i<ensemble.traceCount(); i++)
                    {
                    et = ensemble.trace(i);
                    int recID = et.header().getInt(indexRec);
                    float pickTime = et.header().getFloat(indexPick);

                    // If the receiver exists, then the file will contain the info.
                    if (! m_recHash.containsKey(recID))
                        continue;

                    // Skip invalid picks.
                    if (pickTime <= 5.0f  ||  pickTime >= 7000.0f)
                        continue;
                    // A trace counts only if its receiver is live and its pick lies strictly
                    // between 5 and 7000; a pick of exactly 5.0 or 7000.0 is dropped, while 6.2 is
                    // kept.
                    traceCount++;
                    }

                // A shot with no kept traces gets no "S" line at all.
                if (traceCount < 1)
                    continue;

                writer.write("S ");
                writer.write(Integer.toString( shotID ) + " ");
                writer.write(Integer.toString( traceCount ));
                writer.newLine();

                // Second pass: writes one "T" line for each trace the first pass counted.
                for (int i=0; i<ensemble.traceCount(); i++)
                    {
                    et = ensemble.trace(i);
                    int recID = et.header().getInt(indexRec);
                    float pickTime = et.header().getFloat(indexPick);

                    // If the receiver exists, then the file will contain the info.
                    if (! m_recHash.containsKey(recID))
                        continue;

                    // Skip invalid picks.
                    if (pickTime <= 5.0f  ||  pickTime >= 7000.0f)
                        continue;

                    writer.write("T ");
                    writer.write(Integer.toString( recID ) + " ");
                    writer.write(Float.toString( pickTime ));
                    writer.newLine();
                    }
                }

            writer.close();

            return true;
            }
        catch(Exception ex)
            {
            ExceptionMonitor.add(ex);
            // On failure, the message goes into FailureReason and Failed is set, and work returns
            // false; a failure inside the helper methods is only logged and does not reach this
            // point.
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
            }
        }

    }
