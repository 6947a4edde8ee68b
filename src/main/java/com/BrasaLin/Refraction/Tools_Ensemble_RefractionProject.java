/*
 * Fills derived per-trace header values in an ensemble from the refraction project's geometry.
 * These are CDP world coordinates from 2D bin numbers or from 3D inline and crossline numbers,
 * source-receiver midpoints, and a combined trace polarity. Each routine first checks that the
 * dictionary holds the input entries it needs and returns early if not, then adds its output
 * entries and writes them trace by trace. The coordinate routines log errors to ExceptionMonitor
 * and return false, while setTracePolarity logs and rethrows.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.IGrid2D_Conversion;

public class Tools_Ensemble_RefractionProject
{
     /**
      * Chooses the 2D or 3D routine from the project's dimension; false means the ensemble lacked
      * the needed entries or an error was logged.
      */
     public static boolean computeCdpCoords(Ensemble ensemble)
     {
         try
         {
             // get necessary info from project
             RefractionStaticsProject project = RefractionStaticsProject.singleton();
             if(project.dim2D())
                 return computeCdpCoords2D(ensemble);
             else
                 return computeCdpCoords3D(ensemble);
         }
         catch(Exception error)
         {
             ExceptionMonitor.add(error);
             return false;
         }
     }

    public static boolean computeCdpCoords2D(Ensemble ensemble)
    {
        try
        {
            // get necessary info from project
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            if(ensemble == null) return false;

            // Without a Bin2D header there is nothing to convert, so no CdpX or CdpY entries are
            // added.
            if(!ensemble.dictionary().containsEntry("Trace", "Bin2D")) return false;

            // cdpX and cdpY
            int indexCdpX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
            int indexCdpY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);

            int indexBin = ensemble.dictionary().getEntryIndex("Trace", "Bin2D");

            IGrid2D_Conversion grid = project.getGrid2D_Conversion();

            // now fill em in
            for(int n=0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                // Each trace's bin number is mapped to world X and Y through the project's 2D grid
                // conversion.
                int bin = trace.header().getInt(indexBin);
                double x = grid.getX(bin);
                double y = grid.getY(bin);

                trace.header().putDouble(indexCdpX, x);
                trace.header().putDouble(indexCdpY, y);
            }

            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    public static boolean computeCdpCoords3D(Ensemble ensemble)
    {
        try
        {
            // get necessary info from project
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            if(ensemble == null) return false;

            // Both Inline and Crossline must exist before any entry is added.
            if(!ensemble.dictionary().containsEntry("Trace", "Inline")) return false;
            if(!ensemble.dictionary().containsEntry("Trace", "Crossline")) return false;

            // add midX and midY
            ensemble.dictionary().addEntry("Trace", "MidX", DataType.Double);
            ensemble.dictionary().addEntry("Trace", "MidY", DataType.Double);

            // now add cdpX and cdpY
            int indexCdpX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
            int indexCdpY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);

            // get indexes of given columns
            int indexInline = ensemble.dictionary().getEntryIndex("Trace", "Inline");
            int indexCrossline = ensemble.dictionary().getEntryIndex("Trace", "Crossline");

            Grid3D_Conversion grid = project.getGrid3D_Conversion();

            // now fill em in
            for(int n=0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);

                int inline = trace.header().getInt(indexInline);
                int crossline = trace.header().getInt(indexCrossline);

                // The grid converts the pair in place and exposes the result through WorldX and
                // WorldY, so those fields must be read after setInlineCrossline and before the
                // next trace's call.
                grid.setInlineCrossline(inline, crossline);

                // get the world coordinates
                double x = grid.WorldX;
                double y = grid.WorldY;

                trace.header().putDouble(indexCdpX, x);
                trace.header().putDouble(indexCdpY, y);
            }

            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    public static boolean computeMidCoords(Ensemble ensemble)
    {
        try
        {
            // get necessary info from project
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            if(ensemble == null) return false;

            // All four shot and receiver easting and northing entries are required; if one is
            // missing, the method returns false with no entries added.
            if(!ensemble.dictionary().containsEntry("Shot", "Easting")) return false;
            if(!ensemble.dictionary().containsEntry("Shot", "Northing")) return false;

            if(!ensemble.dictionary().containsEntry("Receiver", "Easting")) return false;
            if(!ensemble.dictionary().containsEntry("Receiver", "Northing")) return false;

            // add midX and midY
            int indexMidX = ensemble.dictionary().addEntry("Trace", "MidX", DataType.Double);
            int indexMidY = ensemble.dictionary().addEntry("Trace", "MidY", DataType.Double);

            // get indexes of given columns
            int indexSX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexSY = ensemble.dictionary().getEntryIndex("Shot", "Northing");

            int indexRX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");

            Grid3D_Conversion grid = project.getGrid3D_Conversion();

            // now fill em in
            for(int n=0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);

                // The midpoint is the plain average, so shot easting 1000 and receiver easting
                // 1200 give MidX 1100.
                double x = 0.5 * (trace.header().getDouble(indexSX) + trace.header().getDouble(indexRX));
                double y = 0.5 * (trace.header().getDouble(indexSY) + trace.header().getDouble(indexRY));

                trace.header().putDouble(indexMidX, x);
                trace.header().putDouble(indexMidY, y);
            }

            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Combines shot, receiver and per-trace flag polarity into one sign, applies it to each
     * trace's data and stores it in a Trace Polarity header. When updateEnsemble is true, the shot
     * and receiver polarity headers are first refreshed from the project tables.
     */
    public static void setTracePolarity(Ensemble ensemble, boolean updateEnsemble) throws Exception
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // An invalid project, a null ensemble or a missing shot or receiver Polarity entry
            // ends the call silently, with no data changed.
            if(!project.valid()) return;

            if(ensemble == null) return;

            if(!ensemble.dictionary().containsEntry("Shot", "Polarity")) return;
            if(!ensemble.dictionary().containsEntry("Receiver", "Polarity")) return;

            int indexShotPol = ensemble.dictionary().getEntryIndex("Shot", "Polarity");
            int indexRecPol  = ensemble.dictionary().getEntryIndex("Receiver", "Polarity");

            // -9999 marks that the ensemble has no Flags entry, and the index check below then
            // leaves every trace polarity at 1.
            int indexFlags = -9999;
            if(ensemble.dictionary().containsEntry("Trace", "Flags"))
                indexFlags = ensemble.dictionary().getEntryIndex("Trace", "Flags");

            int indexTracePol = ensemble.dictionary().addEntry("Trace", "Polarity", DataType.Float);

            if(updateEnsemble)
            {
                Table_Abstract shotTable = project.shotTable();
                HashMap_Integer shotMap = project.shotMap();

                int indexShotID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
                int colShotPol = shotTable.column_indexOfColumn("Polarity");

                Table_Abstract recTable = project.receiverTable();
                HashMap_Integer recMap = project.receiverMap();

                int indexRecID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
                int colRecPol = recTable.column_indexOfColumn("Polarity");

                for(int n=0; n < ensemble.traceCount(); n++)
                {
                    EnsembleTrace trace = ensemble.trace(n);

                    int shotID = trace.header().getInt(indexShotID);
                    int recID  = trace.header().getInt(indexRecID);

                    // Traces whose shot or receiver ID has no row in the project maps keep the
                    // polarity values already in their headers.
                    if(shotMap.containsKey(shotID) && recMap.containsKey(recID))
                    {
                        int shotRow = shotMap.get(shotID);
                        int recRow = recMap.get(recID);

                        double shotPol = shotTable.getDouble(shotRow, colShotPol);
                        trace.header().putDouble(indexShotPol, shotPol);

                        double recPol = recTable.getDouble(recRow, colRecPol);
                        trace.header().putDouble(indexRecPol, recPol);
                    }
                }
            }

            // combine shot, receiver and trace polarity for each trace
            for(int n=0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                // get polarity data from this trace's header
                int tracePolarity = 1;
                if(indexFlags >= 0)
                {
                    // When flag 1 is set the trace is reversed, giving -1; when it is cleared the
                    // trace polarity is 1.
                    boolean polarity = Tools_Ensemble.getFlag(trace, indexFlags, 1);
                    if (polarity)
                        tracePolarity = -1;
                    else
                        tracePolarity = 1;
                }

                int shotPolarity = trace.header().getInt(indexShotPol);
                int recPolarity = trace.header().getInt(indexRecPol);
                // For example, shot -1, receiver 1 and flag set give -1 × 1 × -1 = 1, so the data
                // polarity is set to 1.
                int totalPolarity = shotPolarity * recPolarity * tracePolarity;

                // Only a strictly positive product gives 1; a product of zero or less sets the
                // data polarity to -1, while the header keeps the raw product.
                if (totalPolarity > 0)
                    trace.data().setPolarity(1);
                else
                    trace.data().setPolarity(-1);

                trace.header().putDouble(indexTracePol, totalPolarity);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            // The error is rethrown after logging so callers see the failure, unlike with the
            // coordinate routines.
            throw error;
        }
    }
}
