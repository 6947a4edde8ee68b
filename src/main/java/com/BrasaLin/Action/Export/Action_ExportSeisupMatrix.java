/*
 * Writes the trace values of one trace-table column as a SeisUP-style text matrix. There is one
 * block per shot, with shots ordered by SSPN. work first checks that the trace table has "Channel"
 * and the chosen column, and that the project's channel range is valid. It then opens the file
 * through createWriter, which also writes the header. For each shot it loads the traces into one
 * reused Ensemble, maps channel to trace index, and writes a "D" line followed by one "V" line per
 * channel from ChannelMin to ChannelMax. Progress is reported after each shot.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class Action_ExportSeisupMatrix
	extends Action_Base
{
    @Override
    protected void justReadFromNode()
    {
    }

    public Action_ExportSeisupMatrix()
    {
        this.RequiresRefractionStaticsProject = true;
        this.Description = "Export SeisUP matrix file";
        this.RequiresDelayTimeData = false;
        this.MemoryRequired = 512;
    }
    
    public String TraceColumnName = "";
    public String FileName = "";

    // opens the output file and writes the SeisUP matrix header
    protected BufferedWriter createWriter()
    {
        try
        {
            Date date = new Date();
            String dateCreated = date.toString();

            String vectorsLine = String.format("* %s   3-14", TraceColumnName);
            BufferedWriter writer = new BufferedWriter(new FileWriter(FileName));
            writer.write("****************************************"); writer.newLine();
            writer.write("*             Qualavo export"); writer.newLine();
            writer.write("*      " + dateCreated); writer.newLine();
            writer.write("*"); writer.newLine();
            writer.write("* AREA  ?????           LINE  ????????? "); writer.newLine();
            writer.write("* NAME  Picks_01        TYPE  AFS1B "); writer.newLine();
            writer.write("*"); writer.newLine();
            writer.write("*"); writer.newLine();
            writer.write("* DIMENSIONS            COLUMNS "); writer.newLine();
            writer.write("* SLIN                   3 - 10"); writer.newLine();
            writer.write("* SSPN                  12 - 19"); writer.newLine();
            writer.write("*"); writer.newLine();
            writer.write("* VECTORS               COLUMNS"); writer.newLine();
            writer.write(vectorsLine); writer.newLine();
            writer.write("*"); writer.newLine();
            writer.write("****************************************"); writer.newLine();
             // The writer is returned still open; work writes the data rows and closes it.
             return writer;
        }
        catch (Exception error)
        {
            // A null return makes the first write in work throw, so work's catch records the
            // failure.
            ExceptionMonitor.add(error);
            return null;
        }
    }

    protected String m_formatD   = "D %8d %8d";
    protected String m_formatVI  = "V %12s";
    protected String m_formatVF  = "V %12s";
    /**
     * With no placeholders this yields a bare "V". It marks a channel that has no usable value, so
     * every channel still gets a line.
     */
    protected String m_formatE   = "V";

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            // Ordering by SSPN sets the order of the shot blocks in the output.
            String sql = "SELECT * FROM SHOT ORDER BY SSPN";
RefractionStaticsProject project = RefractionStaticsProject.singleton();   

            // prereq
            if (!project.traceTableWrapper().traceTable().column_exists("Channel")) {
                Failed = true;
                FailureReason = "Channel not presnt";
                return false;
            }

            if (!project.traceTableWrapper().traceTable().column_exists(TraceColumnName)) {
                Failed = true;
                FailureReason = "Channel not presnt";
                return false;
            }

            int colTraceValIndex = project.traceTableWrapper().traceTable().column_indexOfColumn(TraceColumnName);

            DataType type = project.traceTableWrapper().traceTable().column_type(colTraceValIndex);
            boolean isInt = (type == DataType.Int || type == DataType.Short);        

            // Both keys default to -99999, so when both are missing min equals max and the check
            // below rejects the range.
            int minChan = project.information().int_get("ChannelMin", -99999);
            int maxChan = project.information().int_get("ChannelMax", -99999);

            
            // A range needs max strictly above min, so a single-channel range such as 5..5 is
            // refused.
            if (minChan >= maxChan) {
                Failed = true;
                FailureReason = "bad channels";
                return false;            
            }
        
            Table_Abstract shotTable = project.geometryDatabase().extractTableDataUsingQuery("Shot", sql, 2000000);

            int colSSPN = shotTable.column_indexOfColumn("SSPN");
            int colLine = shotTable.column_indexOfColumn("LineNumber");
            int colPoint = shotTable.column_indexOfColumn("PointNumber");
            int colID = shotTable.column_indexOfColumn("ShotID");

            // One ensemble is reused for every shot and cleared before each load.
            Ensemble ensemble = new Ensemble();

            // now loop through shot table query records
            BufferedWriter writer = this.createWriter();
            for (int n = 0; n < shotTable.row_count(); n++) {
                int sspn = shotTable.getInt(n, colSSPN);
                int line = shotTable.getInt(n, colLine);
                int point = shotTable.getInt(n, colPoint);
                int shotID = shotTable.getInt(n, colID);

                ensemble.clearTraces(false);
                // The ShotID range from shotID to shotID loads only the traces of the current
                // shot.
                project.traceTableWrapper().populateEnsemble(ensemble, "ShotID", shotID, shotID);

                // load map with all channels found in this shot
                HashMap_Integer map = new HashMap_Integer();

                // Header indices are looked up again after each load, from the ensemble's own
                // dictionary.
                int indexChan = ensemble.dictionary().getEntryIndex("Trace", "Channel");
                int indexVal = ensemble.dictionary().getEntryIndex("Trace", TraceColumnName);
                // -9999 means the ensemble has no "Killed" entry, and the killed check below is
                // then skipped.
                int indexKilled = -9999;
                if (ensemble.dictionary().containsEntry("Trace", "Killed")) {
                    indexKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");                
                }

                // shot record line
                writer.write(String.format(m_formatD, line, sspn)); writer.newLine();

                for (int t = 0; t < ensemble.traceCount(); t++) {
                    int chan = ensemble.trace(t).header().getInt(indexChan);
                    map.put(chan, t);
                }
                
                // Every channel in the range writes exactly one line. With ChannelMin 1 and
                // ChannelMax 240, each shot block has 240 "V" lines after its "D" line.
                for (int chan = minChan; chan <= maxChan; chan++) {
                    boolean done = false;
                    if (map.containsKey(chan)) {
                        boolean killed = false; 

                        // find trace for this shot and channel
                        int t = map.get(chan);
                        EnsembleTrace trace = ensemble.trace(t);
                        if (indexKilled >= 0) {
                            killed = trace.header().getBool(indexKilled);                        
                        }

                        if (!killed) {
                            int v = ensemble.trace(t).header().getInt(indexVal);
                            // Values of -9998 or lower, and killed or absent channels, fall
                            // through to the bare "V" line.
                            if (v > -9998) {
                                writer.write(String.format(m_formatVI, Integer.toString(v)));
                                writer.newLine();
                                done = true;                                
                            }                            
                        }
                    }
                    if (!done) {
                        writer.write(String.format(m_formatE)); writer.newLine();
                    }
                }
                // n is the index before increment, so the last report is (rows-1)/rows of 100
                // percent.
                messageServer.setPercentDone((100.0 * n) / shotTable.row_count());
            }

            writer.close();
 
            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // The exception message becomes the failure reason shown for this action.
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }

    }
}
