/*
 * Sorts the traces of incoming ensembles into bins on a square grid of common midpoints, holds
 * each bin's traces in memory as compressed traces, and writes each bin to its own file in one
 * directory. Later, a caller can load the gather nearest a point, or step through the gathers,
 * into an Ensemble. When writing, prepare runs first and clears the directory and sets the grid.
 * append is then called for each ensemble and spills the buffers once enough traces pile up, and
 * finishAppending forces the last spill and rescans. Each file holds a fixed header followed by
 * the compressed traces, and scan rebuilds the gather list from those headers.
 */
package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SparseCmpGatherManager
{
    /**
     * One grid bin; while writing, Traces buffers traces not yet on disk, and after a read with
     * readTraces set it holds the traces loaded from the file.
     */
    public class CmpGather
    {
        public double                    X;
        public double                    Y;
        public int                       IndexX;
        public int                       IndexY;
        /**
         * Number of traces already stored in the file: flush raises it after writing, and
         * finishAppending copies it into the file header.
         */
        public int                       TraceCount          = 0;
        public ArrayList<CompressedTrace> Traces                       = new ArrayList<CompressedTrace>();
        
        /**
         * Cleared at the start of the reading constructor and set again only after the header, and
         * the traces if asked for, were read without an exception.
         */
        public  boolean 				 Valid				=true;
        
        public CmpGather()
        {
        }
        
        /**
         * Reads the header in the order flush and finishAppending write it: magic, version, trace
         * count, X, Y, IndexX, IndexY (36 bytes). Then, if readTraces is set, it reads TraceCount
         * compressed traces.
         */
        public CmpGather(String fileName, boolean readTraces)
        {
            try
            {
            	Valid=false;
            	
                RandomAccessFile reader = new RandomAccessFile(fileName, "rw");
               
                int magic = reader.readInt();
                
                // On a wrong magic or version it returns with Valid still false, and scan then
                // deletes such files.
                if (magic!=838383)
                {
                	reader.close();
                	return;
                }
                
                int version = reader.readInt();
                
                if (version!=1000)
                {
                	reader.close();
                	return;
                }
                
                TraceCount = reader.readInt();
                X = reader.readDouble();
                Y = reader.readDouble();
                IndexX = reader.readInt();
                IndexY = reader.readInt();
                
                if (readTraces)
                {
                	String msg=String.format("readTraces: (%d,%d)  total = %d", IndexX,IndexY,TraceCount);
                	
                	System.out.println(msg);
                	
                	for(int n=0;n<TraceCount;n++)
                	{
                		long filePointer=reader.getFilePointer();
                		
                		long fileLength=reader.length();
                		
                		// Stops taking traces at the end of the file, so a header count larger
                		// than the stored traces yields fewer entries and a message per missing
                		// trace instead of a read exception.
                		if (filePointer < fileLength)
                			Traces.add(new CompressedTrace(reader));
                		else
                			System.out.println(String.format("Out of file %d %d", n,TraceCount));
                	}
                }   
                
                reader.close();

                Valid=true;
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
                Valid=false;
            }
        }

        /**
         * Replaces the ensemble's traces with this gather's loaded traces, storing the shot,
         * receiver and trace-table index of each one in three Trace header entries along with its
         * time origin and sample interval.
         */
        public void extractEnsemble(Ensemble ensemble)
        {
            try
            {
                ensemble.clearTraces(false);
                
                int indexShotID=ensemble.dictionary().addEntry("Trace", "ShotID",DataType.Int);
                int indexRecID=ensemble.dictionary().addEntry("Trace", "ReceiverID",DataType.Int);
                int indexTrace=ensemble.dictionary().addEntry("Trace", "TraceIndex",DataType.Long);
                
                // Reused sample buffer, reallocated only when a trace length differs; for example,
                // traces of 500 samples allocate once and then reuse it, so insertArray always
                // gets exactly the trace's sample count.
                float []data=new float[10];
                
                for(CompressedTrace ct : Traces)
                {
                    EnsembleTrace trace=ensemble.addTrace();

                    trace.header().putInt(indexShotID, ct.ShotID);
                    trace.header().putInt(indexRecID, ct.ReceiverID);
                    trace.header().putLong(indexTrace, ct.TraceTableIndex);
                    
                    if (ct.Data.length!=data.length)
                    	data=new float[ct.Data.length];
                    
                    ct.getData(data);
                    
                    trace.data().insertArray(data, data.length);
                    
                    trace.data().setFirstSampleCoord(ct.Time);
                    trace.data().setSampleInterval(ct.Digi);
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Settles this bin's file after its traces were flushed. If nothing was ever written, any
         * file is deleted so scan will not list an empty bin. Otherwise the 36-byte header is
         * overwritten in place; "rw" mode does not truncate, so the appended traces after it stay
         * intact.
         */
        public void finishAppending()
        {
            try
            {
                int version=1000;
                int magic=838383;
                
                String fileName=getFileName(IndexX,IndexY);
                
                if (TraceCount<1)
                {
                    if (Tools_FileSystem.exists_file(fileName))
                        Tools_FileSystem.deleteFile(fileName);
                 
                    return;
                }
                
                // Rewrites the header at the start of the file with the current trace count
                RandomAccessFile writerNew=new RandomAccessFile(fileName, "rw");
                
                writerNew.writeInt(magic);
                
                writerNew.writeInt(version);
                
                writerNew.writeInt(TraceCount);
                
                writerNew.writeDouble(X);
                writerNew.writeDouble(Y);
               
                writerNew.writeInt(IndexX);
                writerNew.writeInt(IndexY);
                
                writerNew.close();
                
            	String msg=String.format("finishAppending: (%d,%d)  total = %d  current = %d", IndexX,IndexY,TraceCount,Traces.size());
            	
            	System.out.println(msg);

            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Appends the buffered traces to the bin's file and empties the buffer; does nothing when
         * the buffer is empty.
         */
        public void flush()
        {
            try
            {
                if (Traces.size()<1)
                    return;
                
                int version=1000;
                int magic=838383;
                
                String fileName=getFileName(IndexX,IndexY);
                
                // A header is written only for a new file, holding the count before this flush,
                // e.g. 0. After writing 300 traces TraceCount becomes 300, but the file header
                // keeps the old value until finishAppending rewrites it.
                if (Tools_FileSystem.exists_file(fileName)==false)
                {
                    RandomAccessFile writerNew=new RandomAccessFile(fileName, "rw");
                    
                    writerNew.writeInt(magic);
                    
                    writerNew.writeInt(version);
                    
                    writerNew.writeInt(TraceCount);
                    
                    writerNew.writeDouble(X);
                    writerNew.writeDouble(Y);
                   
                    writerNew.writeInt(IndexX);
                    writerNew.writeInt(IndexY);
                    
                    writerNew.close();
                }

                
                File f=new File(fileName);
                
                RandomAccessFile writer=new RandomAccessFile(fileName, "rw");

                // Seeks to the current end so each flush adds after the header and earlier traces.
                writer.seek(f.length());

                
                for(CompressedTrace ct : Traces)
                    ct.write(writer);
                
                writer.close();
                
                TraceCount+=Traces.size();

            	String msg=String.format("flush: (%d,%d)  total = %d  current = %d", IndexX,IndexY,TraceCount,Traces.size());
            	
            	System.out.println(msg);
                
                // Clearing is needed so the next flush does not write the same traces a second
                // time.
                Traces.clear();

            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }

    protected String           m_path;
    /**
     * While writing, holds the bins created by addCMP; after scan, holds header-only gathers read
     * from disk, and SelectedIndex indexes into it.
     */
    protected ArrayList<CmpGather>  m_cmpList = new ArrayList<CmpGather>();
    /**
     * Grid spacing for bin indices and centres; set by prepare.
     */
    protected double           m_spacing;
    /**
     * Traces farther than this from their bin centre are skipped by append.
     */
    protected double    m_radius;

    /**
     * Inclusive offset range a trace must lie in to be kept by append.
     */
    public double 				MinOffset=0;
    public double 				MaxOffset=20000;
    
    /**
     * Compression layout passed to CompressedTrace; m_windowCount and m_samplesPerTrace are reset
     * from the first accepted trace after prepare.
     */
    protected int                   m_windowCount       = 10;
    protected int                   m_samplesPerWindow  = 10;
    protected int                   m_samplesPerTrace   = 200;
    protected boolean               m_firstTrace        = true;
    
    
    
    /**
     * Scans the directory at once, so gathers written earlier are available without appending.
     */
    public SparseCmpGatherManager(String path)
    {
        try
        {
            m_path = path;
            scan();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public int size()
    {
        try
        {
            return m_cmpList.size();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        return 0;
    }

    public double getCmpX(int index)
    {
        try
        {
            return m_cmpList.get(index).X;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        return 0;
    }

    public double getCmpY(int index)
    {
        try
        {
            return m_cmpList.get(index).Y;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        return 0;
    }

    public boolean valid()
    {
        return m_cmpList.size()>=1;
    }

    /**
     * Selection state shared by selectNearestCMP, next and prior; the selected gather is a fresh
     * full read of its file, not the header-only list entry.
     */
    public CmpGather SelectedCmpGather = null;
    public double    SelectedX;
    public double    SelectedY;
    
    public int SelectedIndex=0;
    
    /**
     * Loads the gather whose centre is nearest (x, y) into the ensemble and returns false when no
     * gathers exist. Squared distances are compared since they order the same as distances; for
     * centres (0,0) and (100,0) and the point (60,0), 3600 against 1600 picks the second. On a tie
     * the first in the list wins because the test is strict.
     */
    public boolean selectNearestCMP(double x, double y, Ensemble ensemble)
    {
        try
        {
            ensemble.clearTraces(false);

            SelectedCmpGather = null;

            if (m_cmpList.size()<1)
                return false;

            // Start value larger than any realistic squared distance, so the first gather is taken
            // at once.
            double minDist=1.0e40;
            
            CmpGather nearest=null;
            
            SelectedIndex=0;
            
            for(int n=0;n<m_cmpList.size();n++)
            {
            	CmpGather cmp=m_cmpList.get(n);
                
                double dx = cmp.X - x;
                double dy = cmp.Y - y;

                double dsq=dx * dx + dy * dy;
                
                if (dsq < minDist)
                {
                    minDist = dsq;
                    nearest = cmp;
                    
                    SelectedIndex=n;
                }
            }
            
            String fileName = getFileName(nearest.IndexX, nearest.IndexY);
            SelectedCmpGather = new CmpGather(fileName, true);
            SelectedCmpGather.extractEnsemble(ensemble);

            SelectedX = SelectedCmpGather.X;
            SelectedY = SelectedCmpGather.Y;
            
            return true;

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            SelectedCmpGather = null;
        }
        return false;
    }
    
    /**
     * Moves to the following gather in list order, wrapping past the end to 0; with 5 gathers,
     * index 4 goes to 0.
     */
    public void next(Ensemble ensemble)
    {
        try
        {
            ensemble.clearTraces(false);

            SelectedCmpGather = null;

            if (m_cmpList.size()<1)
                return ;

            SelectedIndex++;
            
            if (SelectedIndex>=m_cmpList.size())
            	SelectedIndex=0;

            CmpGather selected=m_cmpList.get(SelectedIndex);
            
            String fileName = getFileName(selected.IndexX, selected.IndexY);
            SelectedCmpGather = new CmpGather(fileName, true);
            SelectedCmpGather.extractEnsemble(ensemble);

            SelectedX = SelectedCmpGather.X;
            SelectedY = SelectedCmpGather.Y;
            
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            SelectedCmpGather = null;
        }
    }

    /**
     * Moves to the preceding gather, wrapping below 0 to the last one; with 5 gathers, index 0
     * goes to 4.
     */
    public void prior(Ensemble ensemble)
    {
        try
        {
            ensemble.clearTraces(false);

            SelectedCmpGather = null;

            if (m_cmpList.size()<1)
                return ;

            SelectedIndex--;
            
            if (SelectedIndex<0)
            	SelectedIndex=m_cmpList.size()-1;

            CmpGather selected=m_cmpList.get(SelectedIndex);
            
            String fileName = getFileName(selected.IndexX, selected.IndexY);
            SelectedCmpGather = new CmpGather(fileName, true);
            SelectedCmpGather.extractEnsemble(ensemble);

            SelectedX = SelectedCmpGather.X;
            SelectedY = SelectedCmpGather.Y;
            
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            SelectedCmpGather = null;
        }
    }
    
    /**
     * Rebuilds the list from files whose names end in "data", reading headers only; files failing
     * the header check are deleted. File.listFiles gives no fixed order, so next and prior follow
     * whatever order the file system returns.
     */
    public void scan()
    {
        try
        {
            m_cmpList.clear();

            File path = new File(m_path);

            File[] files = path.listFiles();

            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i].getAbsolutePath();

                if (files[i].isFile() && fileName.endsWith("data"))
                {
                    CmpGather cmp=new CmpGather(fileName,false);
                    
                    if (cmp.Valid)
                    	m_cmpList.add(cmp);
                    else
                    	files[i].delete();                 
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * For example, indices 3 and -2 give "<path>/CMP_3_-2.data".
     */
    protected String getFileName(int indexX,int indexY)
    {
        try
        {
            return String.format("%s/CMP_%d_%d.data",m_path,indexX,indexY);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        return null;
    }

    /**
     * Starts a new write run: empties the list and selection, lets the next accepted trace fix the
     * window layout again, and deletes every regular file in the directory, not only gather files.
     * Must run before append, since addCMP divides by m_spacing.
     */
    public void prepare(double spacing,double radius)
    {
        try
        {
            m_cmpList.clear();
            SelectedCmpGather = null;
            m_firstTrace=true;
                        
            File path = new File(m_path);

            File[] files = path.listFiles();

            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    files[i].delete();
                }
            }
         
            m_spacing=spacing;
            m_radius=radius;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Rounds a midpoint to the nearest grid index with floor(0.5 + v/spacing) and returns the
     * existing bin for that index pair or a new one centred on it. With spacing 25, 37 gives
     * floor(1.98)=1 (centre 25), 38 gives floor(2.02)=2 (centre 50) and -10 gives floor(0.1)=0.
     */
    protected CmpGather addCMP(double midX,double midY) throws Exception
    {
        try
        {
            int cmpIndexX=(int)Math.floor((0.5+midX/m_spacing));
            int cmpIndexY=(int)Math.floor((0.5+midY/m_spacing));
            
            for(CmpGather cmp : m_cmpList)
            {
                if (cmp.IndexX==cmpIndexX && cmp.IndexY==cmpIndexY)
                    return cmp;
            }
            
            CmpGather cmp=new CmpGather();
            
            cmp.IndexX=cmpIndexX;
            cmp.IndexY=cmpIndexY;
            
            cmp.X=cmp.IndexX*m_spacing;
            cmp.Y=cmp.IndexY*m_spacing;
            
            m_cmpList.add(cmp);
            
            return cmp;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Ends a write run: drops the selection, forces every buffer to disk with headers updated,
     * rewrites the headers once more, then rescans so the list holds only gathers whose files
     * passed the header check.
     */
    public void finishAppending() throws Exception
    {
        try
        {
        	SelectedCmpGather=null;
            flush(true);
            
            for(CmpGather cmp : m_cmpList)
                cmp.finishAppending();

            scan();
            
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
    /**
     * Bins each trace of the ensemble by its CdpX/CdpY and buffers the accepted ones, then lets
     * flush(false) decide whether to write. It fails if the header entries it looks up are absent.
     */
    public void append(Ensemble ensemble) throws Exception
    {
        try
        {
        	
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            int indexShotID = ensemble.dictionary().getEntryIndex("Shot",       "ShotID");
            int indexRecID = ensemble.dictionary().getEntryIndex("Receiver",    "ReceiverID");
                                                                  
            int indexOffset = ensemble.dictionary().getEntryIndex("Trace",       "Offset");
            int indexX      = ensemble.dictionary().getEntryIndex("Trace",       "CdpX");
            int indexY      = ensemble.dictionary().getEntryIndex("Trace",       "CdpY");
            int indexTraceIndex = ensemble.dictionary().getEntryIndex("Trace",       "TraceIndex");
                                                                           
            float []data=new float[10];
            
            for(int n=0;n<ensemble.traceCount();n++)
            {
                EnsembleTrace trace=ensemble.trace(n);

                double off=trace.header().getDouble(indexOffset);

                double tx=trace.header().getDouble(indexX);
                double ty=trace.header().getDouble(indexY);

                // The bin is created before the radius and offset tests, so a bin may exist with
                // no traces at all; its TraceCount stays 0 and finishAppending leaves no file for
                // it.
                CmpGather cmp=addCMP(tx,ty);
                
                double dx=cmp.X - tx;
                double dy=cmp.Y - ty;
                
                double d=Math.sqrt(dx*dx+dy*dy);
                
                if (d < m_radius && off>=MinOffset && off<=MaxOffset)
                {
                    FloatArrayWrapper wrapper = trace.data();
                        
                    if (wrapper.length() > 0)
                    {
                        // The window count is fixed once per run from the first accepted trace;
                        // for example, 1000 samples with 10 per window give 1 + 100 = 101 windows.
                        if (m_firstTrace)
                        {
                            m_firstTrace = false;
                            m_samplesPerTrace = wrapper.length();
                            m_windowCount = 1 + m_samplesPerTrace / m_samplesPerWindow;
                        }

                        // Same reuse scheme as in extractEnsemble: the buffer is sized to each
                        // trace's sample count before copying.
                        if (data.length!=wrapper.length())
                        	data=new float[wrapper.length()];
                        
                        wrapper.copyToArray(data);
                        
                        int shotID= trace.header().getInt(indexShotID);
                        int recID = trace.header().getInt(indexRecID);
                        long traceIndex=trace.header().getLong(indexTraceIndex);
                        
                        CompressedTrace ct=new CompressedTrace(shotID,recID,traceIndex,
                                                               wrapper.getFirstSampleCoord_Initial(),
                                                               wrapper.getSampleInterval(),
                                                               m_windowCount,
                                                               m_samplesPerWindow,
                                                               data);
                        cmp.Traces.add(ct);
                    }
                }
            }

            // Writes only once enough traces are buffered, so most calls just accumulate in
            // memory.
            flush(false);
            
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Unless forced, returns while fewer than 20000 traces are buffered across all bins. Otherwise
     * each bin appends its buffer and rewrites its header, so after every spill each file's header
     * count matches the traces stored in it.
     */
    public void flush(boolean force) throws Exception
    {
        try
        {
        	if (force==false)
        	{
        		int count=0;

        		for(CmpGather cmp : m_cmpList)
        			count+=cmp.Traces.size();
        		
        		if (count<20000)
        			return;
        	}
        	
        	
            for(CmpGather cmp : m_cmpList)
            {
                cmp.flush();
 
                cmp.finishAppending();
            }
            
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            System.gc();
 
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
  
}
