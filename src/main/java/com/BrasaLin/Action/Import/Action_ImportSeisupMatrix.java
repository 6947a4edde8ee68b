/*
 * Reads a text pick file and writes each pick, plus Shift, into a new Float column of the
 * refraction statics project's trace table. work adds the column, fills every row with -9999, and
 * then scans the file line by line. A three-token "D line sspn" line selects the shot through
 * prepShot, and each "V" line moves to the next channel, where setPick stores its value if it has
 * one. prepShot and setPick share m_ensemble; while it is null, picks are dropped.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class Action_ImportSeisupMatrix extends Action_Base
{
    public Action_ImportSeisupMatrix()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Import SeisUP matrix file";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }
    
    /**
     * Name of the trace-table column the picks are written to.
     */
    public String TraceColumnName   = "FBP_SeisUP";
    public String FileName          = "";
    /**
     * Added to every pick before it is stored.
     */
    public double Shift             = 0.0;
    
    protected Ensemble          m_ensemble;
    protected int               m_indexChan;
    protected int               m_indexTrace;
    protected Table_Abstract    m_shotTable;
    protected int               m_shotIndexSSPN;
    protected int               m_shotIndexLine;
    protected int               m_shotIndexID;
    protected ITraceTable       m_traceTable;
    protected int               m_indexPick;
    
    @Override
    protected void justReadFromNode()
    {
    }
    
    /**
     * Scans the shot table in order and loads the first shot whose SSPN and LineNumber both match,
     * using its ShotID. It caches the Channel and TraceIndex header positions for setPick. If no
     * row matches, m_ensemble stays null. Errors are logged and rethrown, so work's catch marks
     * the action as failed.
     */
    protected void prepShot(int line, int sspn) throws Exception
    {
        try
        {
            m_ensemble = null;
            
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            for (int row = 0; row < m_shotTable.row_count(); row++)
            {
                int temp1 = m_shotTable.getInt(row, m_shotIndexSSPN);
                int temp2 = m_shotTable.getInt(row, m_shotIndexLine);
                if (temp1 != sspn)
                    continue;
                if (temp2 != line)
                    continue;
                
                int id = m_shotTable.getInt(row, m_shotIndexID);
                
                m_ensemble = new Ensemble();
                project.ensemble_Shot(m_ensemble, id, false);
                m_indexChan = m_ensemble.dictionary().getEntryIndex("Trace", "Channel");
                m_indexTrace = m_ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
                
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
    /**
     * Looks for the first trace in the current shot whose Channel header equals chan. Its
     * TraceIndex header is the trace-table row that receives the pick. If no shot is selected or
     * no channel matches, nothing is written and the row keeps -9999.
     */
    protected void setPick(int chan, float pick) throws Exception
    {
        
        try
        {
            if (m_ensemble == null)
                return;
        
            // Example: a pick of 120.5 with Shift 4.0 is stored as 124.5.
            pick += (float)Shift;
            
            for (int n = 0; n < m_ensemble.traceCount(); n++)
            {
                int c = m_ensemble.trace(n).header().getInt(m_indexChan);
                if (c != chan)
                    continue;
                
                long traceIndex = m_ensemble.trace(n).header().getInt(m_indexTrace);
                
                m_traceTable.putFloat(traceIndex, m_indexPick, pick);
                
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
        
    }
    
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            // A missing file returns false without setting FailureReason or Failed.
            if (!Tools_FileSystem.exists_file(FileName))
                return false;

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            m_shotTable = project.shotTable();
            m_shotIndexSSPN = m_shotTable.column_indexOfColumn("SSPN");
            m_shotIndexLine = m_shotTable.column_indexOfColumn("LineNumber");
            m_shotIndexID = m_shotTable.column_indexOfColumn("ShotID");
            
            m_traceTable = project.traceTableWrapper().traceTable();
            // The returned index is the new column's position and is used for every write below.
            m_indexPick = m_traceTable.column_append(TraceColumnName, DataType.Float);
            
            messageServer.setMessage_Level1("Initialize pick column");
            
            // -9999 marks traces that receive no pick. Progress is reported every 10000 rows.
            for (long r = 0; r < m_traceTable.rowCount(); r++)
            {
                m_traceTable.putFloat(r, m_indexPick, (float)-9999);
                
                if (r %  10000 == 0)
                {
                    messageServer.setPercentDone(100.0 * (double)r / m_traceTable.rowCount());
                }
            }
            
            messageServer.setPercentDone(0.0);
            messageServer.setMessage_Level1("Scan file");
            
            BufferedReader br = new BufferedReader(new FileReader(FileName));
            String line = br.readLine();
            
            // m_ensemble starts out null, so any V lines before the first D line are counted but
            // dropped.
            int currentChannel  = 1;
            int currentSSPN     = -9999;
            int currentLineNumber = -9999;

            // "D line sspn" starts a shot, each "V pick" line is the next channel
            while (line != null && !Halt)
            {
                if (line.startsWith("*") == false)
                {
                    ArrayList<String> tokens = Tools_Strings.tokenizer(line);
                    if (tokens.size() >= 1)
                    {
                        if (tokens.get(0).equalsIgnoreCase("V") == true)
                        {
                            // A V line without a value still moves the channel on. Example: after
                            // "D 12 3401", the lines "V 105.2", "V" and "V 110.0" set channels 1
                            // and 3 and leave channel 2 at -9999.
                            if (tokens.size() == 2)
                            {
                                float pick = Float.parseFloat(tokens.get(1));
                                setPick(currentChannel, pick);
                            }
                            currentChannel++;
                        }
                        
                        if (tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("D"))
                        {
                            currentChannel  = 1;
                            
                            // A number that cannot be parsed, here or in a pick, throws and ends
                            // the whole import as failed.
                            int lineNum = Integer.parseInt(tokens.get(1));
                            int sspn = Integer.parseInt(tokens.get(2));
                            
                            prepShot(lineNum, sspn);
                        }
                    }

                }
                line = br.readLine();
            }
            br.close();
            
            // Saves the trace table's current section so the picks written above are stored.
            m_traceTable.saveCurrentSection();

            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

}
