/*
 * Keeps a semblance volume indexed as bin, velocity, time, together with the grid limits and
 * spacings that map indices to velocity and time values. prepArrays (or read from the file) sets
 * the grid and allocates the volume, setSemblanceAtBin fills one bin at a time, and save and read
 * store and reload it as a fixed 1000-byte header followed by packed floats. valid() loads lazily,
 * so the paint, range and pick methods can be called before any explicit read. tryToMakePick snaps
 * a clicked time and velocity to the strongest nearby sample of one bin and leaves the result in
 * public fields.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class SemblanceProfileVolume  implements Java2D_PaintableInterface
{
    // semblance data holding and analysis methods
    protected String        m_fileName;
    
    // hdr
    protected int           m_numHeaderBytes=1000;
    
    public boolean valid() { if ( m_semblance==null) read(); return m_semblance!=null; }
    
    // 0 - 100
    protected double        m_stretchMutePercent=25;
    public double stretchMutePercent()   { return m_stretchMutePercent; }
    
    protected double        m_minimumVelocity=1400;
    protected double        m_maximumVelocity=5700;
    /**
     * Only a starting value; read and prepArrays recompute it from the velocity limits and count.
     */
    protected double        m_velocityIncrement=5700;
    protected int           m_numVelocities=50;
    public double minimumVelocity() { return m_minimumVelocity; }
    public double maximumVelocity() { return m_maximumVelocity; }
    public int numVelocities()      { return m_numVelocities; }
    
    protected double        m_minimumTime;
    protected double        m_maximumTime;
    protected double        m_digi;
    protected int           m_numTimes=50;
    public double minimumTime()     { return m_minimumTime; }
    public double maximumTime()     { return m_maximumTime; }
    public double digi()            { return m_digi; }
    public int numTimes()           { return m_numTimes; }
    
    protected double        m_minimumOffset=0;
    protected double        m_maximumOffset=16000;
    protected int           m_numBins;
    public double minimumOffset()   { return m_minimumOffset; }
    public double maximumOffset()   { return m_maximumOffset; }

    // [bin][vel][time]
    protected float[][][]      m_semblance;
    /**
     * Cleared by read and setSemblanceAtBin, and filled only by findRange.
     */
    protected Range_Double     m_range=new Range_Double();
    
    /**
     * Only records the path; nothing is read until valid() or read() is called.
     */
    public SemblanceProfileVolume(String fileName)
    {
        try {
            m_fileName=fileName;
        }  catch ( Exception error ) { ExceptionMonitor.add(error); }
    }

    // storage for local pick info (set in "tryToMakePick", -9999 if nothing found)
    public int ClosestIndexTime;
    public int ClosestIndexVel;
    public double PickedVel;
    public double PickedTime;
    /**
     * Returns true and sets PickedVel and PickedTime when a sample above 0.1 exists within five
     * samples of the click in both directions; otherwise it returns false and both closest indices
     * stay at -9999.
     */
    public boolean tryToMakePick(double t,double v,int bin)
    {
        try {
            // Throws on an unread volume or an out-of-range bin; the catch below turns that into a
            // false result.
            float[][] semb=m_semblance[bin];
            
            // catch closest index
            int indexTime=(int)(0.5+(t-m_minimumTime)/m_digi);
            int indexVel=(int)(0.5+(v-m_minimumVelocity)/m_velocityIncrement);
            // find neighborhood max
            float maxSemb=0.1f;
            ClosestIndexTime=-9999;
            ClosestIndexVel=-9999;
            for ( int it=indexTime-5 ; it<=indexTime+5 ; ++it ) {
                for ( int iv=indexVel-5 ; iv<=indexVel+5 ; ++iv ) {
                    // Indices outside the grid are skipped, and so are the first and last time and
                    // velocity samples.
                    if ( it>0 && it<m_numTimes-1 && iv>0 && iv<m_numVelocities-1 )  {
                        if ( semb[iv][it]>maxSemb ) {
                            maxSemb=semb[iv][it];
                            ClosestIndexTime=it;
                            ClosestIndexVel=iv;
                        }
                    }
                }    
            }
            if ( ClosestIndexTime<0 ) 
                { return false; }
            
            // Turns the winning indices back into world values, so the pick lands on the grid
            // rather than at the click.
            PickedVel=m_minimumVelocity+ClosestIndexVel*m_velocityIncrement;
            PickedTime=m_minimumTime+ClosestIndexTime*m_digi;
            return true;
        }  catch ( Exception error ) { ExceptionMonitor.add(error); }
        return false;
    }

    public void read()
    {
        try {
            // Every call starts by dropping the old volume, so a missing or foreign file leaves
            // valid() false.
            m_bContentsChangedSinceLastPaint=true;
            m_range.clearRange();
            m_semblance=null;
            if ( ! Tools_FileSystem.exists_file(m_fileName) ) {
                // no file yet; nothing to read
                return;
            }
            RandomAccessFile file=new RandomAccessFile(m_fileName,"rw");
            try {
            //  set up header bytes
            ByteBuffer buff=ByteBuffer_Shared.buffer(0,m_numHeaderBytes);
            // The header is always read as a fixed 1000 bytes; the sample data follows directly
            // after it.
            file.read(buff.array(),0,m_numHeaderBytes);
            // pass the hdr control numbers
            int magic=buff.getInt(0);    // pref is 0xC066
            int numBytes=buff.getInt(4); 
            int version=buff.getInt(8);  // pref is 1000
            // ensure the file is ours
            if ( magic!=0xC066) { return; }
            if ( numBytes<3) { return; }
            // this is where version numbers go...
            if ( version==1000 ) {
                // grid sizes, basic info
                m_numBins=buff.getInt(12);
                // Header layout for version 1000: three ints at byte offsets 12, 16 and 20, then
                // doubles at 30, 40, 48, 60, 68, 80 and 88, matching save.
                m_numTimes=buff.getInt(16);
                m_numVelocities=buff.getInt(20); 
                // set up project params
                m_stretchMutePercent=buff.getDouble(30);
                // offsets
                m_minimumOffset=buff.getDouble(40);
                m_maximumOffset=buff.getDouble(48);
                // times
                m_minimumTime=buff.getDouble(60);
                m_maximumTime=buff.getDouble(68);
                // velocities
                m_minimumVelocity=buff.getDouble(80);
                m_maximumVelocity=buff.getDouble(88);
                // interps
                m_velocityIncrement=(m_maximumVelocity-m_minimumVelocity)/(m_numVelocities-1);
                m_digi=(float)( (m_maximumTime-m_minimumTime)/(float)(m_numTimes-1) );

                //  set up data bytes instead of header bytes
                buff=ByteBuffer_Shared.buffer(0,numBytes);
                // numBytes comes from the header and is written by save as 4 bytes per sample over
                // bins times times times velocities.
                file.read(buff.array(),0,numBytes);
                // set up contents
                m_semblance=new float[m_numBins][m_numVelocities][m_numTimes];
                int off=0;
                // Data is stored bin-major, then velocity, then time, one 4-byte float each, the
                // same order save writes.
                for ( int b=0 ; b<m_numBins ; b++ ) {
                    for ( int v=0 ; v<m_numVelocities ; v++) {
                        for ( int t=0 ; t<m_numTimes ; t++ ) {
                            m_semblance[b][v][t]=buff.getFloat(off);
                            off+=4;
                        }
                    }
                }
                file.close();
            }
            } finally { file.close(); }
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
    /**
     * Widens m_range over every sample of every bin and prints the result; nothing happens when no
     * volume is loaded.
     */
    protected void findRange()
    {
        try {
            m_range.clearRange();
            if ( m_semblance==null)
                return;
            // find min/max
            for ( int b=0 ; b<m_numBins ; b++ ) {
                for ( int v=0 ; v<m_numVelocities ; v++) {
                    for ( int t=0 ; t<m_numTimes ; t++ ) {
                        m_range.expandRange(m_semblance[b][v][t]);
                    }
                }
            }
            System.out.println("findRange"+m_range.rangeMin()+"  "+m_range.rangeMax());
        }  catch ( Exception error ) { ExceptionMonitor.add(error); }
    }
    
    /**
     * The header is written at the start of the file and the samples straight after it, so read
     * can load them back.
     */
    public void save()
    {
        try {
            RandomAccessFile file=new RandomAccessFile(m_fileName,"rw");
            //  set up header bytes
            ByteBuffer buff=ByteBuffer_Shared.buffer(0,m_numHeaderBytes);
            int numBytes=0;
            if ( m_semblance!=null)
                { numBytes=4*m_numBins*m_numTimes*m_numVelocities; }
            // pass the hdr control numbers
            int magic=0xC066;
            int version=1000;
            buff.putInt(0,magic);
            buff.putInt(4,numBytes);
            buff.putInt(8,version);
            // With no volume the file holds only the magic, a zero byte count and the version;
            // read then rejects it because the count is below 3.
            if ( numBytes<1 ) {
                // stubby file with no contents..
                file.write(buff.array(),0,m_numHeaderBytes);
                file.close();
                return;
            }
            // this is where version numbers go...
            if ( version!=1000 ) { return; }
            // grid sizes, basic info
            buff.putInt(12,m_numBins);
            buff.putInt(16,m_numTimes);
            buff.putInt(20,m_numVelocities); 
            // set up project params
            buff.putDouble(30,m_stretchMutePercent);
            // offsets
            buff.putDouble(40,m_minimumOffset);
            buff.putDouble(48,m_maximumOffset);
            // times
            buff.putDouble(60,m_minimumTime);
            buff.putDouble(68,m_maximumTime);
            // velocities
            buff.putDouble(80,m_minimumVelocity);
            buff.putDouble(88,m_maximumVelocity);
            // write header bytes
            file.write(buff.array(),0,m_numHeaderBytes);
            //  set up data bytes instead of header bytes
            buff=ByteBuffer_Shared.buffer(0,numBytes);
            // set up contents
            int off=0;
            for ( int b=0 ; b<m_numBins ; b++ ) {
                for ( int v=0 ; v<m_numVelocities ; v++) {
                    for ( int t=0 ; t<m_numTimes ; t++ ) {
                        buff.putFloat(off,m_semblance[b][v][t]);
                        off+=4;
                    }
                }
            }
            file.write(buff.array(),0,numBytes);
            file.close();
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Needs a volume already allocated with at least this many bins and the same velocity and time
     * counts; any index error is logged and rethrown.
     */
    public void setSemblanceAtBin(int bin,float[][] semb) throws Exception
    { 
        try  {
            m_bContentsChangedSinceLastPaint=true;
            m_range.clearRange();
            // set up contents
            for ( int v=0 ; v<m_numVelocities ; v++) {
                for ( int t=0 ; t<m_numTimes ; t++ ) {
                    m_semblance[bin][v][t]=semb[v][t];
                }
            }
        }  catch ( Exception error ) { ExceptionMonitor.add(error); throw error; }
    }
    
    /**
     * Allocates a new zero-filled volume sized to these counts, replacing any earlier data; the
     * spacings are derived in the same way as in read.
     */
    public void prepArrays(int numBins,double minimumOffset,double maximumOffset,double minimumTime,double maximumTime,int numTimes,
                           double minimumVelocity,double maximumVelocity,int numVel,double stretchMutePercent)
    {
        try {
            // catch essential params for velocity-storage information
            m_numBins=numBins;
            m_minimumOffset=minimumOffset;
            m_maximumOffset=maximumOffset;
            m_minimumTime=minimumTime;
            m_maximumTime=maximumTime;
            m_numTimes=numTimes;
            m_minimumVelocity=minimumVelocity;
            m_maximumVelocity=maximumVelocity;
            m_numVelocities=numVel;
            // Needs numVel and numTimes of at least 2 to give a spacing that can be used.
            m_velocityIncrement=(m_maximumVelocity-m_minimumVelocity)/(m_numVelocities-1);
            m_digi=(float)( (maximumTime-minimumTime)/(float)(m_numTimes-1) );
            m_stretchMutePercent=stretchMutePercent;
            // If allocation fails, the catch sets the volume to null, so valid() will then try to
            // read the file instead.
            m_semblance=new float[m_numBins][m_numVelocities][m_numTimes];
        } catch ( Exception error ) { ExceptionMonitor.add(error); m_semblance=null; }
    }
    
    // painting methods
    protected boolean     m_bContentsChangedSinceLastPaint=false;
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    { 
        // Always reports dirty, so the image is repainted on every request whatever
        // m_bContentsChangedSinceLastPaint holds.
        return true;
    }
    public int Java2D_MaximumPaintLevel(int supplementalData)
    { 
        return 0;
    }
    
    // paint skinny column for every velocity at depth
    protected void paintBin(Java2D_PaintParameter paintParameter,int bin)
    {
        try  {
            // catch things from parameter
            Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
            Java2D_Transform transform=paintParameter.Transform;
            Graphics2D g2d=paintParameter.G2D;            
            // get pixel transform from world to pixel space
            double scaleX=transform.scaleX();
            double shiftX=transform.shiftX();
            double scaleY=transform.scaleY();
            double shiftY=transform.shiftY();
            // keep the pixel spacings
            int pixPerVel=1+(int)(scaleX*m_velocityIncrement);
            // Kept as a fraction so that pixY adds up without drift; only the drawn height is
            // rounded up.
            float pixPerTime=(float)(scaleY*m_digi);
            int plotPixPerTime=1+(int)pixPerTime;
            for ( int n=0 ; n<m_numVelocities ; n++ ) {
                // Starting half an increment lower centres each column on its velocity sample;
                // time does the same below.
                double v=m_minimumVelocity+m_velocityIncrement*(n-0.5);
                int x=(int)(scaleX*v+shiftX);
                double time=m_minimumTime-0.5*m_digi;
                double pixY=scaleY*time+shiftY;
                for ( int s=0 ; s<m_numTimes ; s++ ) {
                    // get value, skip if outside of range
                    double val=m_semblance[bin][n][s];
                    // Values the color wrapper rejects are not drawn, but the row position still
                    // advances.
                    if ( colorWrapper.valueOK(val) ) {
                        g2d.setColor( colorWrapper.colorUsingValue(val) );
                        g2d.fillRect(x,(int)pixY,pixPerVel,plotPixPerTime);
                    }
                    // on to next time sample
                    pixY+=pixPerTime;
                }
            }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }    
    //
    // user will pass in the supplementalData here. it tells what to do below
    //
    public int PlotBin=100000;    // paint just this bin to screen
    /**
     * Codes from PlotBin up to just below PlotFixedVel select a bin plot, e.g. supplementalData
     * 100005 paints bin 5.
     */
    public int PlotFixedVel=200000;
    public int PlotFixedTime=300000;
    public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData)
    {  
        try  {
            if ( ! valid() ) return;
            // Only bin plots are painted; the fixed-velocity and fixed-time codes fall through and
            // draw nothing.
            if ( supplementalData>=PlotBin && supplementalData<PlotFixedVel ) 
                { paintBin(paintParameter,supplementalData-PlotBin); return; }                
            // other codes: nothing painted, just clear the changed flag
            m_bContentsChangedSinceLastPaint=false;
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    
    //
    // provide general interface for widget to know about this thing
    // axis uses world to know what to provide for scale numbers
    //
    public void Java2D_RangeWorld(Range_Double rangeX,Range_Double rangeY,int supplementalData)
    {
        try  {
            if ( ! valid() ) return;
            // this is what we want for "bin plot". else... blank
            if ( supplementalData>=PlotBin && supplementalData<PlotFixedVel ) {
                // Pads the world box by 100 velocity units and 40 time units beyond the grid so
                // edge columns and rows are not clipped.
                rangeX.expandRange(m_minimumVelocity-100);
                rangeX.expandRange(m_maximumVelocity+100);
                rangeY.expandRange(m_minimumTime-40);
                rangeY.expandRange(m_maximumTime+40);
            }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    //
    // The image merge tools use rangeColor to know what to provide for image min/max colors
    //
    public void Java2D_RangeColor(Range_Double rangeC,int supplementalData)
    {        
        try  {
            if ( ! valid() ) return;
            if ( supplementalData>=PlotBin && supplementalData<PlotFixedVel ) {
                // expand across all samples of the bin
                rangeC.expandRange(0.0);
                rangeC.expandRange(0.001);
                // Color range is taken from the plotted bin alone, not from the whole volume.
                int bin=supplementalData-PlotBin;
                for ( int n=0 ; n<m_numVelocities ; n++ ) {
                    for ( int s=0 ; s<m_numTimes ; s++ ) {
                        double val=m_semblance[bin][n][s];
                        rangeC.expandRange(val);
                    }
                }
            }
        }  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
        { }
}
