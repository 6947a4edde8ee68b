package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Holds one VelocityLocation per profile bin, in bin order, saved to m_fileName and painted as
 * small squares at each pick.
 */
public class SemblanceProfileVelocityCollection implements Java2D_PaintableInterface
{
    // subclass interface
    protected ArrayList<VelocityLocation>   m_list=new ArrayList<VelocityLocation>();
    public int numBins() { return m_list.size(); }
    protected String                        m_fileName;
    
    //
    // ctor takes in "grid" info, initializes with zero/no picks
    // subclass contains various time/velocity pairs
    //
    public SemblanceProfileVelocityCollection(String fileName,int numBins,SeismicProfile profile)
    {
        // The list is always filled with numBins blank entries before any file read, so a missing
        // or mismatched file still leaves one entry per bin.
        try    {
            m_fileName=fileName;
            // set up VelLoc vector with default/blank entries
            for ( int n=0 ; n<numBins ; ++n )   {
                // Positions come from the profile. Picks come only from the file, and only when
                // its bin count matches.
                VelocityLocation loc=new VelocityLocation();
                loc.X=profile.binX(n);
                loc.Y=profile.binY(n);
                m_list.add(loc);
            }
            // did we have anything to read in from file system?
            if ( ! Tools_FileSystem.exists_file(m_fileName) )
                { save(); return; }
            // When the file is absent, blank entries are saved at once so the next run finds a
            // file with this bin count.
            RandomAccessFile file=new RandomAccessFile(m_fileName,"rw");
            int num=file.readInt();
            if ( num!=numBins ) {
                // file exists but does not fit; keep the blank entries
                file.close();
                return;
            }
            // Records are read in the same bin order that save writes them.
            try   {
                for ( int n=0 ; n<num ; ++n )   {
                    VelocityLocation loc=m_list.get(n);
                    loc.readFromFile(file);
                }
            }  finally { file.close(); }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    
    //
    // get velocityLocation at bin (null if the bin is out of range)
    //
    public VelocityLocation getVelocityLocation(int bin)
    {
        // An out-of-range index throws inside get. The exception is logged and null is returned.
        try   
            { return m_list.get(bin); }
        catch ( Exception ex ) { ExceptionMonitor.add(ex); return null; }    
    }
    
    //
    // count the bins that have picks
    //
    public int getNumPickedBins()
    {
        try     {
            int num=0;
            for ( VelocityLocation loc : m_list )
                { if ( loc.numPicks()>0 ) ++num; }
            return num;
        }  catch ( Exception ex )   { ExceptionMonitor.add(ex); }
        return 0;
    }

    // subclass data processing
    protected float[]           m_velocity=new float[10];
    protected boolean           m_dirty=true;
    protected int               m_requestedSampleCount=10;
    protected float             m_requestedSampleInterval=4;
    protected float             m_requestedStartTime=0;
    protected int               m_minPickedBin;
    protected int               m_maxPickedBin;
    //
    // collection manages requested inventory
    //
    public void prepVelocity(float t0,float digi,int count)
    {
        try   {
            // get the master info set up
            m_requestedSampleCount=Math.max(count,10);   // never below 10 samples please
            // getVelocity returns this buffer for interpolated bins, so each such call overwrites
            // the previous result.
            m_velocity=new float[m_requestedSampleCount];
            m_requestedSampleInterval=Math.max(digi,2);
            m_requestedStartTime=t0;
            // The minimum starts high and the maximum at 0 so the first picked bin sets both. With
            // no picks they keep these values.
            m_minPickedBin=1000000;
            m_maxPickedBin=0;
            // synchronize contained vel loc's
            for ( int n=0 ; n<m_list.size() ; ++n ) {
                VelocityLocation loc=m_list.get(n);
                // getVelocity reads up to m_requestedSampleCount samples from each location, so
                // every location gets this same time grid.
                loc.setRequestedInterp(m_requestedStartTime,m_requestedSampleInterval,m_requestedSampleCount);
                if ( loc.numPicks()>0 ) {
                    m_minPickedBin=Math.min(m_minPickedBin,n);
                    m_maxPickedBin=Math.max(m_maxPickedBin,n);
                }
            }    
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    
    // get the velocity for this bin
    public float[] getVelocity(int bin) throws Exception
    {
        try     {
            // check for boundary conditions
            if ( bin<=m_minPickedBin) return m_list.get(m_minPickedBin).getInterpolatedVelocity();
            if ( bin>=m_maxPickedBin) return m_list.get(m_maxPickedBin).getInterpolatedVelocity();
            // bin picked directly? return local info
            VelocityLocation loc=m_list.get(bin);
            if ( loc.numPicks()>0 ) return loc.getInterpolatedVelocity();
            // bin not picked directly. average bins
            //   first find bin indices
            int b1=bin-1;
            // These searches stop because bin lies strictly between two picked bins
            // (m_minPickedBin and m_maxPickedBin).
            VelocityLocation loc1=m_list.get(b1);
            while ( loc1.numPicks()<1 ) { --b1; loc1=m_list.get(b1); }
            int b2=bin+1;
            VelocityLocation loc2=m_list.get(b2);
            while ( loc2.numPicks()<1 ) { ++b2; loc2=m_list.get(b2); }
            // catch accumulation in w1,w2
            //      x1         x2
            // b1 == x   x  | bin    x  x    b2
            //      -----w1----------w2------
            float wt=b2-b1;
            // The nearer pick weighs more. For example, b1=10, b2=14, bin=11 gives wt=4, w2=0.25
            // and w1=0.75, and the weights always sum to 1.
            float w2=(bin-b1)/wt;
            float w1=(b2-bin)/wt;
            // catch velocities at various locations
            float[] v1=loc1.getInterpolatedVelocity();
            float[] v2=loc2.getInterpolatedVelocity();
            // weight them into result
            for ( int s=0 ; s<m_requestedSampleCount ; ++s )
                { m_velocity[s]=w1*v1[s]+w2*v2[s]; }
            return m_velocity;  // holds result
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); throw ex; }
    }
    
    //
    // write info to "file" (m_fileName must be set)
    //
    public void save()
    {
        try   {
            // Format: an int bin count, then each location's record in list order, matching what
            // the constructor reads.
            RandomAccessFile file=new RandomAccessFile(m_fileName,"rw");
            try   {
                file.writeInt(m_list.size());
                for ( int n=0 ; n<m_list.size() ; ++n ) {
                    VelocityLocation loc=m_list.get(n);
                    loc.writeToFile(file);
                }
            }  finally { file.close(); }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    
    //
    // paint control
    //
    public boolean Java2D_ImageContentsDirty(int supplementalData)
        { return false; }
    public int Java2D_MaximumPaintLevel(int supplementalData)
        { return 0; }
    public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData)
    {
        try  {
            // catch things from parameter
            Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
            Java2D_Transform transform=paintParameter.Transform;
            Graphics2D g2d=paintParameter.G2D;
            g2d.setColor(Color.black);
            // get pixel transform from world to pixel space
            double scaleX=transform.scaleX();
            double shiftX=transform.shiftX();
            double scaleY=transform.scaleY();
            double shiftY=transform.shiftY();
            // for each bin, paint a small square at every picked time
            for ( int n=0 ; n<m_list.size() ; ++n )   {
                VelocityLocation loc=m_list.get(n);
                loc.PixelX=-999999;
                // World x is the bin index n.
                loc.PixelX=(int)(scaleX*n+shiftX);
                for ( int p=0 ; p<loc.numPicks() ; ++p )   {
                    VelocityLocation.Pick pick=loc.pick(p);
                    int y=(int)(scaleY*pick.Time+shiftY);
                    // A 5x5 square centred on the pick, spanning -2..+2 pixels.
                    g2d.fillRect(loc.PixelX-2,y-2,5,5);
                }
            }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    public void Java2D_RangeWorld(Range_Double rangeX,Range_Double rangeY,int supplementalData)
        { }
    public void Java2D_RangeColor(Range_Double rangeC,int supplementalData)
        { }
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
        { }
}
