/*
 * Manages a straight survey line of evenly spaced stations. Each station is stored as its own file
 * of fixed-size quantized trace records, and a line header file describes the geometry. One
 * constructor lays out the stations and writes each empty station file; the other rebuilds the
 * stations from the header file and leaves their counts to be read when first needed.
 * populateEnsemble buckets incoming traces into per-station pending lists, flushTraces appends
 * them, saveLine rewrites station counts and the line header, and loadTrace reads a station back
 * into an ensemble. A static pending stack is read once at the start of many working methods, and
 * when it is not null they stop on their first pass.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.HeaderCalculator;
import com.BrasaLin.Stack.EnsembleStore;
import com.BrasaLin.Stack.GridInterpolator;
import com.BrasaLin.Stack.HeaderStore;
import com.BrasaLin.Stack.TraveltimeModel;
import com.BrasaLin.Windows.Java2D.Paintables.GridPaintable;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * A seismic survey line backed by per-node random-access files.
 * <p>
 * The line is divided into equally-spaced positions (stations) along a
 * straight azimuth.  Traces are bucketed to every station within a
 * configurable tolerance, and written in fixed-size records
 * (40-byte header + 16-bit integer samples).
 */
public class SeismicLine
{
    /**
     * Holds the decoded text used for dialog messages, file-name parts, header entry names and
     * file modes; callers index it by fixed positions.
     */
    private static final String[] STRINGS;

    public static final String label;

    // Decodes the packed string table: each segment is prefixed by its length
    // and XOR-ed with a block key and a 7-entry mask cycle.
    static
    {
        String[] decoded = new String[40];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        setPendingStack( null );
        char segmentLength = '\t';
        int key = 12;
        boolean lastBlock = false;
        int pos = -1;
        while ( true )
        {
            pos++;
            char[] chars = packed.substring( pos, pos + segmentLength ).toCharArray();
            for ( int c = 0; c < chars.length; c++ )
            {
                int mask;
                switch ( c % 7 )
                {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[c] = (char)( chars[c] ^ ( key ^ mask ) );
            }
            decoded[count++] = new String( chars ).intern();
            // After each segment the read position moves past it, and the character found there
            // gives the length of the next segment; when a block is used up, the loop switches
            // once to the second block with its own key and first length, then stops.
            if ( ( pos += segmentLength ) < packedLength )
            {
                segmentLength = packed.charAt( pos );
                continue;
            }
            if ( lastBlock ) break;
            packed = "";
            packedLength = "".length();
            segmentLength = '\r';
            key = 125;
            lastBlock = true;
            pos = -1;
        }
        STRINGS = decoded;
        label = STRINGS[26];
    }

    /**
     * One station: its map position, its index, its trace count, and the file that holds a
     * 100-byte page header followed by trace records.
     */
    public static class Node
    {
        public double posX;
        
        public double posY;

         /** 0 based */
        
        public int nodeIndex = 0;

                 /** -9999 until read from the node file */
        
        public int traceCount = 0;
        
        /**
         * Both constructors build it from the line path plus a formatted name that carries the
         * station index.
         */
        public String filePath;

        // Trace records collected for this node that are not yet written to its file
        public ArrayList<TraceRecord> pendingBlocks = new ArrayList<>();
    }

    /**
     * Supplies the layer count and traveltimes for buildAmplitudeGrid; it is assigned only through
     * setProcessor, so that call must come before building the grid.
     */
    protected TraveltimeModel processor;

    public float[][] gridValues = null;

    public double valueMin;

    public double valueMax;

    public void setProcessor( TraveltimeModel processor_ )
    {
        this.processor = processor_;
    }

    /**
     * Stays -9999 on a newly created line until saveLine writes version 1001; loadTrace adds the
     * ensemble-number header only when this is at least 1001, so a new line read back before its
     * first save carries no such header.
     */
    protected int fileVersion = -9999;

    
    public int getFileVersion() 
    { 
        return this.fileVersion; 
    }

    // offset of the samples inside a trace record
    protected int headerSize;

    /**
     * Bytes per trace record. Both constructors start it at 24 and later set it to headerSize + 2
     * * sampleCount, e.g. 40 + 2 * 1000 = 2040 for 1000 samples; populateEnsemble, flushTraces and
     * loadTrace all step through station files by this size.
     */
    protected int recordSize;
    
    /**
     * Size of the header at the start of each station file: bytes 0 and 8 hold the station x and y
     * doubles, 16 its index and 20 its trace count, so records start at byte 100.
     */
    protected int pageHeaderSize;

   
    /**
     * Stations in order along the line; the list position is the index used by getNode, loadTrace
     * and both ensemble loaders.
     */
    protected ArrayList<Node> nodes;
    
    protected String tempDir;
    
    protected String linePath;
    
    protected String headerFile;
    
    protected String lineName;
    
    protected String lineDir;
    
    protected HeaderStore headerStore;
    
    protected EnsembleStore ensembleIo;

    /**
     * Set to -9999 on a new line, which populateEnsemble treats as unset and replaces with the
     * first accepted trace's interval; an opened line reads it from the header file.
     */
    protected float sampleInterval;
    /**
     * the angle of the line, in radians
     */
    
    protected double angle;
    
    /**
     * A trace is assigned to every station closer than this radius, so a tolerance above half the
     * spacing can store one trace at two stations.
     */
    protected double tolerance;
    
    protected double nodeSpacing;
    
    protected double totalLength;
    
    protected double startX;
    
    protected double startY;
    
    protected double endX;
    
    protected double endY;

    protected float[] sampleBuffer;

    /**
     * When either flag is set, populateEnsemble snaps each trace onto the line before matching it
     * to stations.
     */
    public boolean rotateFirst = false;

    public boolean rotateLast = false;
    
    /**
     * Fixed from the refraction model when a line is created and read back from the header file
     * when one is opened; incoming traces are cut or zero-padded to this length.
     */
    protected int sampleCount = 0;

    
    /**
     * Both constructors build it on the temporary directory; exportTraces fills it, and
     * isOffsetChanged compares against its stored offset.
     */
    protected SettingsRegistry pageCache;

    
    public SettingsRegistry getPageCache()
    {
        return this.pageCache;
    }

    /**
     * Reads a station without keeping raw record copies; failures are recorded with
     * ExceptionMonitor and then rethrown.
     */
    public void loadTrace( int i, Ensemble e ) throws Exception
    {
        try
        {
            loadTrace( i, e, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    // Builds a 2D grid of model times by evaluating the processor
    // at regular sample intervals across all node positions.
    public GridPaintable buildAmplitudeGrid()
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            // One grid column per station and one row per sample; with fewer than one layer, the
            // grid is returned before any value or axis is set.
            GridPaintable grid = new GridPaintable( this.nodes.size(), this.sampleCount );

            final int numLayers = this.processor.layerCount();

            if ( numLayers < 1 )
            {
                return grid;
            }

            for ( int n = 0; n < this.nodes.size(); n++ )
            {
                final Node fn = this.nodes.get( n );
                // The pending stack is a local read at entry, so a non-null value returns the grid
                // before any value is set.
                if ( pendingStack != null ) return grid;

                for ( int i = 0; i < this.sampleCount; i++ )
                {
                    // The third argument is sampleInterval times the sample index, e.g. 0.004 *
                    // 250 = 1.0 for sample 250, evaluated at this station's position.
                    double distance_along_line = this.sampleInterval * i;

                    // Calculate absolute time at this node and sample index
                    double timeAbs = this.processor.traveltime( fn.posX, fn.posY, distance_along_line );

                    float val = (float)timeAbs;

                    grid.set( n, i, val );
                }
            }

            // The axis starts at 0 and steps by sampleInterval, matching the values passed to
            // traveltime.
            grid.setAxis( 0.0, this.sampleInterval );
            return grid;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            // On failure the error is recorded and callers get null rather than an exception.
            return null;
        }
    }

    /**
     * Saves by name into the line directory, whereas saveEnsemble uses the ensemble directory; the
     * range and type arguments go to the ensemble store as given.
     */
    public void saveLineEnsemble( String path_, Ensemble ensem, float max_, float min_, int type_ ) throws Exception
    {
        try
        {
            String path = resolveInLineDir( path_ );
            ensembleIo.save( path, ensem, max_, min_, type_ );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    public float getSampleInterval2()
    {
        return this.sampleInterval;
    }

    public double getStartX()
    {
        return this.startX;
    }

    public double getStartY()
    {
        return this.startY;
    }

    public double getEndX()
    {
        return this.endX;
    }

    public double getEndY()
    {
        return this.endY;
    }

    public int getSampleCount()
    {
        return this.sampleCount;
    }

    public HeaderStore getHeaderStore()
    {
        return this.headerStore;
    }

    public String getDataDir()
    {
        return this.dataDir;
    }

    public String getEnsembleDir()
    {
        return this.ensembleDir;
    }

    protected String dataDir;

    
    protected String ensembleDir;

    
    protected GridInterpolator interpolator;

    public GridInterpolator getInterpolator()
    {
        return this.interpolator;
    }

    // Resamples the interpolator over the header store's time range and
    // copies each node's values into a grid.
    public GridPaintable buildInterpolatedGrid()
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            int count = this.headerStore.getCount();
            float minTime = (float)this.headerStore.getMinimum();
            float maxTime = (float)this.headerStore.getMaximum();
            // Spreads count samples evenly over the header store's range, e.g. minimum 0, maximum
            // 2 and 5 samples give a step of 0.5 at 0, 0.5, 1, 1.5 and 2.
            float gridInterval = ( maxTime - minTime ) / ( count - 1 );

            // The same start, step and count size the grid and set its axis; the loop reads count
            // values from each station array, so the interpolator must return arrays at least that
            // long.
            this.interpolator.configure( minTime, gridInterval, count );

            GridPaintable grid = new GridPaintable( this.nodes.size(), count );

            for ( int n = 0; n < this.nodes.size(); n++ )
            {
                // A pending stack read at entry returns the grid after fetching only the first
                // station's array, before any value is set.
                float[] nodeArr = this.interpolator.nodeValues( n );
                if ( pendingStack != null ) return grid;
                for ( int x = 0; x < count; x++ )
                {
                    float val = nodeArr[x];
                    grid.set( n, x, val );
                }
            }
            grid.setAxis( minTime, gridInterval );
            return grid;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }

    public void onClose()
    {
    }

    // --- Node-Accessed Geometry ---

    public int getNodeCount()
    {
        return this.nodes.size();
    }

        public Node getNode( int index )
    {
        return this.nodes.get( index );
    }

    public double getNodeX( int i )
    {
        return this.nodes.get( i ).posX;
    }

    public double getNodeY( int i )
    {
        return this.nodes.get( i ).posY;
    }

    /**
     * Shows an error dialog and returns false for a null name, one under three characters, one
     * failing the alphanumeric test, one that starts with a number, or one whose path already
     * exists in the line directory; only a name passing every check returns true, and exceptions
     * also give false.
     */
    public boolean validateLineName( String ln )
    {
        try
        {
            if ( ln == null )
                {
                    JOptionPane.showMessageDialog( null, SeismicLine.STRINGS[22], "", JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            if ( ln.length() < 3 )
                {
                    JOptionPane.showMessageDialog( null, SeismicLine.STRINGS[18], "", JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            if ( !Tools_Strings.isAlphaNumeric( ln, true, false ) )
                {
                    JOptionPane.showMessageDialog( null, SeismicLine.STRINGS[1], "", JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            if ( Tools_Strings.startsWithNumber( ln ) )
                {
                    JOptionPane.showMessageDialog( null, SeismicLine.STRINGS[16], "", JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            String path = resolveInLineDir( ln );
            if ( !Tools_FileSystem.exists_path( path ) ) return true;
            JOptionPane.showMessageDialog( null, SeismicLine.STRINGS[30], "", JOptionPane.ERROR_MESSAGE );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        return false;
    }


       /**
        * Collects the ensemble traces into the pending records of every node
        * within tolerance, flushing to disk when enough data is pending.
        * Discards traces outside the [minRange, maxRange] offset window.
        * @param ensemble the ensemble traces to save
        * @throws Exception on I/O failure
        */
       public void populateEnsemble( Ensemble ensemble ) throws Exception
    {
           RefractionModel2[] pendingStack = getPendingStack();
           try
           {
               HeaderCalculator.computeHeaders( ensemble );

               // Six header entries are located by name under one group: the trace x and y used
               // for station matching, three integers stored with each record, and the offset used
               // for the range test.
               int xindex = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[2] );
               int yindex = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[4] );
               int zindex = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[19] );
               int number = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[8] );
               int trace = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[34] );
               int offIndex = ensemble.dictionary().getEntryIndex( SeismicLine.STRINGS[24], SeismicLine.STRINGS[25] );

               // Comparing squared distances avoids a square root per station, e.g. tolerance 12.5
               // gives 156.25.
               double tolsq = this.tolerance * this.tolerance;
               double cosAng = Math.cos( this.angle );
               double sinAng = Math.sin( this.angle );

               // Reused as the copy buffer and reallocated only when a trace's length differs from
               // the previous one.
               float[] samples = new float[10];

               // Loop through ALL traces in the ensemble
               for( int srcTrace = 0; srcTrace < ensemble.traceCount(); srcTrace++ )
               {
                   EnsembleTrace cs = ensemble.trace( srcTrace );
                   double offset = cs.header().getDouble( offIndex );
                   // With a pending stack read at entry, the method returns at the first trace
                   // before anything is stored or flushed.
                   if ( pendingStack != null ) return;

                   // Skip blank traces or offsets outside the defined range
                   if ( !cs.hasData() || !( offset >= this.minRange ) || !( offset <= this.maxRange ) )
                   {
                       continue;
                   }

                   // -9999 counts as unset here; once a trace sets the interval, later traces
                   // leave it unchanged.
                   if ( this.sampleInterval < 0.01f )
                   {
                       this.sampleInterval = cs.data().getSampleInterval();
                   }

                   // Now find which line station IT falls on
                   double sx = cs.header().getDouble( xindex );
                   double sy = cs.header().getDouble( yindex );

                   // Projects the trace onto the line through the start point along the line
                   // angle, e.g. angle 0, start (0, 0) and trace (100, 7) give (100, 0), so only
                   // the along-line position picks the station.
                   if ( this.rotateFirst || this.rotateLast )
                   {
                       double diffX = sx - this.startX;
                       double diffY = sy - this.startY;

                       double projDist = diffX * cosAng + diffY * sinAng;

                       sx = this.startX + projDist * cosAng;
                       sy = this.startY + projDist * sinAng;
                   }

                   // Every station is tested, not just the nearest, so a trace is appended to each
                   // station within tolerance; the test is strict, so a trace exactly at the
                   // tolerance is not stored.
                   for( Node node : this.nodes )
                   {
                       double dx = node.posX - sx;
                       double dy = node.posY - sy;
                       double dist = dx * dx + dy * dy;

                       // If the trace is within this station's tolerance bubble
                       if ( dist < tolsq )
                       {
                           
                           // Extract and scale the trace data
                           if ( cs.data().length() != samples.length ) 
                           {
                        	   samples = new float[cs.data().length()];
                           }
                           cs.data().copyToArray( samples );
                           
                           float maxSample = cs.data().absoluteMax();

                           // The 1e-20 floor keeps the scale finite for an all-zero trace, whose
                           // samples still quantize to 0.
                           float maxAbsVal = Math.max( maxSample, 1e-20f );

                           TraceRecord block = new TraceRecord();
                           block.samples = new short[this.sampleCount];
                           // Maps the largest absolute sample to 30000, inside the 16-bit range;
                           // e.g. a peak of 2.0 gives scale 15000, so 1.5 is stored as 22500, and
                           // loadTrace divides by the scale to get 1.5 back.
                           block.scale = 30000f / maxAbsVal;

                           // Quantize samples into shorts
                           int limit = Math.min( samples.length, this.sampleCount );
                           for( int l = 0; l < limit; l++ )
                           {
                               block.samples[l] = (short)( block.scale * samples[l] );
                           }
                           for( int l = limit; l < this.sampleCount; l++ )
                           {
                               block.samples[l] = (short)0;
                           }

                           // Keep the trace headers stored with each record
                           block.nodeNumber = cs.header().getInt( zindex );
                           block.traceNumber = cs.header().getInt( number );
                           block.ensembleNumber = cs.header().getInt( trace );

                           node.pendingBlocks.add( block );

                           // A node of an opened line has its count in its file until it is read
                           if ( node.traceCount < 0 )
                           {
                               // The count comes from byte 20 of the station's page header, so an
                               // opened line continues from the count its file holds.
                               RandomAccessFile rFile_ = new RandomAccessFile( node.filePath, STRINGS[31] );
                               rFile_.seek( 20 );
                               node.traceCount = rFile_.readInt();
                               rFile_.close();
                           }
                           // The count includes records still pending in memory; saveLine writes
                           // it into the page header only after flushTraces has appended them.
                           node.traceCount += 1;
                       }
                       
                       if ( pendingStack != null ) break;
                   }
               }

               // Flush to disk once the pending records exceed about 20 MB
               int pendingBytes = 0;
               for( Node node : this.nodes )
               {
                   pendingBytes += this.recordSize * node.pendingBlocks.size();
                   if ( pendingStack != null ) return;
               }
               // With 2040-byte records this is passed at about 9,804 pending records across all
               // stations; below it, the records stay in memory until a later call or saveLine.
               if ( pendingBytes > 20_000_000 ) 
               {
                   flushTraces();
               }
           }
           catch( Exception ex )
           {
               ExceptionMonitor.add( ex );
               throw ex;
           }
       }

    public void saveLine()
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            // Pending records are appended first, so each file holds every record its count
            // includes before its header is rewritten.
            flushTraces();
            ByteBuffer header = ByteBuffer_Shared.buffer( (int)0, pageHeaderSize );
            for( Node node : this.nodes )
            {
                RandomAccessFile rFile_ = new RandomAccessFile( node.filePath, STRINGS[31] );
                rFile_.read( header.array(), 0, this.pageHeaderSize );
                header.getInt( 16 );
                // Only a known count is written; a station of an opened line whose count was never
                // read gets its stored header written back unchanged.
                if ( node.traceCount >= 0 ) header.putInt( 20, node.traceCount );

                rFile_.seek( 0 );
                rFile_.write( header.array(), 0, this.pageHeaderSize );
                rFile_.seek( 0 );
                rFile_.read( header.array(), 0, this.pageHeaderSize );
                header.getInt( 20 );
                rFile_.close();
                if ( pendingStack != null ) return;
            }
            // After the magic number and version come the sample interval, sample count, station
            // count and eight doubles (angle, tolerance, spacing, length, start x and y, end x and
            // y), which the opening constructor reads in this order.
            RandomAccessFile rFile = new RandomAccessFile( this.headerFile, STRINGS[31] );
            this.fileVersion = 1001;
            // header file magic number
            rFile.writeInt( 5777222 );
            rFile.writeInt( this.fileVersion );

            if ( this.fileVersion == 1000 || this.fileVersion == 1001 )
            {
                rFile.writeFloat( this.sampleInterval );
                rFile.writeInt( this.sampleCount );
                rFile.writeInt( this.nodes.size() );
                rFile.writeDouble( this.angle );
                rFile.writeDouble( this.tolerance );
                rFile.writeDouble( this.nodeSpacing );
                rFile.writeDouble( this.totalLength );
                rFile.writeDouble( this.startX );
                rFile.writeDouble( this.startY );
                rFile.writeDouble( this.endX );
                rFile.writeDouble( this.endY );
            }
            rFile.close();
        }
        catch( Exception ex )
        {
            // Failures are recorded and not rethrown.
            ExceptionMonitor.add( ex );
        }
    }

    // Appends every node's pending trace records to the end of its file.
    protected void flushTraces()
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            // trace record magic number
            int header = 8254829;
            for( Node node : this.nodes )
            {
                if ( pendingStack != null ) return;
                if ( node.pendingBlocks.size() > 0 )
                {
                    // One buffer holds all of a station's pending records for a single append,
                    // e.g. 50 records of 2040 bytes need 102,000 bytes.
                    int byteCount = this.recordSize * node.pendingBlocks.size();
                    ByteBuffer buff = ByteBuffer_Shared.buffer( (int)0, byteCount );
                    for( int b_ = 0; b_ < node.pendingBlocks.size(); b_++ )
                    {
                        TraceRecord block = node.pendingBlocks.get( b_ );
                        // Records sit back to back at b_ * recordSize: magic at 0, trace number at
                        // 4, node number at 8, scale at 12, ensemble number at 16; bytes 20 to 39
                        // are not written here, and samples start at headerSize.
                        int offset = b_ * this.recordSize;

                        // Write Trace Header
                        buff.putInt( offset + 0, header );
                        buff.putInt( offset + 4, block.traceNumber );
                        buff.putInt( offset + 8, block.nodeNumber );
                        buff.putFloat( offset + 12, block.scale );
                        buff.putInt( offset + 16, block.ensembleNumber );

                        // Write Samples
                        int startBit = offset + this.headerSize;
                        for( int s = 0; s < block.samples.length; s++ )
                        {
                            buff.putShort( startBit + s * 2, block.samples[s] );
                        }
                    }
                    RandomAccessFile rFile_ = new RandomAccessFile( node.filePath, STRINGS[31] );

                    // Appending at the current length keeps the 100-byte page header and any
                    // records flushed earlier.
                    long end = rFile_.length();
                    rFile_.seek( end );
                    rFile_.write( buff.array(), 0, byteCount );
                    rFile_.close();
                    // Clearing only after the write keeps the records in memory if the file step
                    // throws.
                    node.pendingBlocks.clear();
                }
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

     /**
     * Calculates the Euclidean 2D distance to the closest station node.
     */
    public double distanceToNearest( double traceX, double traceY )
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            // Starts from 1E50 so any station replaces it; with no stations the loop is skipped
            // and the result is sqrt(1E50), that is 1E25.
            double minSqDist = 1E50;
            for( Node node : this.nodes )
            {
                double dx = traceX - node.posX;
                double dy = traceY - node.posY;
                double sqDist = dx * dx + dy * dy;
                // A pending stack read at entry returns after the first station, from the sum of
                // its squared distance and the 1E50 start.
                if ( pendingStack != null ) return Math.sqrt( sqDist + minSqDist );
                if ( sqDist < minSqDist ) minSqDist = sqDist;
            }
            return Math.sqrt( minSqDist + 1e-40 );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        // Reached only after an exception, and returns the same large start value.
        return 1E50;
    }

    // Opens an existing line from its header file.
    public SeismicLine( String linePath )
            throws Exception
    {
        RefractionModel2[] pendingStack = getPendingStack();
        SeismicLine.this.headerSize = 40;
        // Set to 24 here and recomputed from the stored sample count once the header is read.
        SeismicLine.this.recordSize = 24;

        SeismicLine.this.pageHeaderSize = 100;
        SeismicLine.this.nodes = new ArrayList<Node>();
        SeismicLine.this.ensembleIo = new EnsembleStore();
        SeismicLine.this.sampleInterval = -9999f;
        SeismicLine.this.rotateFirst = false;
        SeismicLine.this.rotateLast = false;
        SeismicLine.this.sampleCount = 0;
        SeismicLine.this.dataDir = "";
        SeismicLine.this.ensembleDir = "";
        // populateEnsemble accepts offsets from 0 to 100000 inclusive unless a caller changes
        // these public fields.
        SeismicLine.this.minRange = 0.0D;
        SeismicLine.this.maxRange = 100000.0D;
        try
        {
            SeismicLine.this.linePath = linePath;
            SeismicLine.this.lineName = Tools_FileSystem.getObjectName( SeismicLine.this.linePath );
            SeismicLine.this.lineDir = Tools_FileSystem.confirmSubDirectoryExists( SeismicLine.this.linePath, SeismicLine.STRINGS[17] );
            SeismicLine.this.headerFile = SeismicLine.this.linePath + SeismicLine.STRINGS[36];
            SeismicLine.this.tempDir = Tools_FileSystem.confirmSubDirectoryExists( SeismicLine.this.linePath, SeismicLine.STRINGS[38] );
            SeismicLine.this.pageCache = new SettingsRegistry( SeismicLine.this.tempDir );
            RandomAccessFile rFile = new RandomAccessFile( SeismicLine.this.headerFile, SeismicLine.STRINGS[28] );

            int size = rFile.readInt();
            // A first integer other than the line-header magic number stops the open with an
            // exception.
            if ( size != 5777222 )
            {
                rFile.close();
                throw new Exception( SeismicLine.STRINGS[0] );
            }


            SeismicLine.this.fileVersion = rFile.readInt();

            ByteBuffer header = ByteBuffer_Shared.buffer( (int)0, (int)SeismicLine.this.pageHeaderSize );

            if ( SeismicLine.this.fileVersion == 1000 || SeismicLine.this.fileVersion == 1001 )
            {
                SeismicLine.this.sampleInterval = rFile.readFloat();
                SeismicLine.this.sampleCount = rFile.readInt();
                // Recomputed from the stored sample count, e.g. 1000 samples give 40 + 2000 = 2040
                // bytes per record.
                SeismicLine.this.recordSize = SeismicLine.this.headerSize + SeismicLine.this.sampleCount * 2;

                int nodeCount_ = rFile.readInt();
                SeismicLine.this.angle = rFile.readDouble();
                SeismicLine.this.tolerance = rFile.readDouble();
                SeismicLine.this.nodeSpacing = rFile.readDouble();
                SeismicLine.this.totalLength = rFile.readDouble();
                SeismicLine.this.startX = rFile.readDouble();
                SeismicLine.this.startY = rFile.readDouble();
                SeismicLine.this.endX = rFile.readDouble();
                SeismicLine.this.endY = rFile.readDouble();

                // Stations are spread evenly from start to end, e.g. start (0, 0), end (975, 0)
                // and 40 stations give a step of 975 / 39 = 25.
                double deltaX = ( SeismicLine.this.endX - SeismicLine.this.startX ) / (double)( nodeCount_ - 1 );
                double deltaY = ( SeismicLine.this.endY - SeismicLine.this.startY ) / (double)( nodeCount_ - 1 );


                for( int n = 0; n < nodeCount_; n++ )
                {
                    Node node = new Node();
                    node.filePath = linePath + "" + String.format( SeismicLine.STRINGS[15], n );

                    node.posX = SeismicLine.this.startX + deltaX * (double)n;
                    node.posY = SeismicLine.this.startY + deltaY * (double)n;
                    // -9999 marks both values as not yet read; populateEnsemble reads the count,
                    // and loadTrace reads both from the station file when first needed.
                    node.traceCount = -9999;
                    node.nodeIndex = -9999;

                    SeismicLine.this.nodes.add( node );
                    if ( pendingStack != null )
                    {
                        return;
                    }
                }
                // On the normal path the file is closed and initDirectories runs; any other
                // version reaches the exception below.
                if ( pendingStack == null )
                {
                    rFile.close();
                    initDirectories();
                    return;
                }
            }
            rFile.close();
            throw new Exception( SeismicLine.STRINGS[37] );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


      /**
       * Reads all trace records of the given node into the ensemble.
       * @param reqNodeIndex the node to load
       * @param ens the ensemble receiving the traces
       * @param saveLocation when true, each trace keeps a copy of its raw record
       * @throws Exception on I/O failure
       */
      public void loadTrace( int reqNodeIndex, Ensemble ens, boolean saveLocation ) throws Exception
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            ens.clearTraces( false );

            Node node = this.nodes.get( reqNodeIndex );

            RandomAccessFile rfile = new RandomAccessFile( node.filePath, STRINGS[31] );
            // Expected byte length: the whole file when the count is unknown, otherwise 100 +
            // traceCount * recordSize, e.g. 100 + 3 * 2040 = 6220 for three records.
            int traceCnt = (int)rfile.length();
            if ( node.traceCount >= 0 ) traceCnt = SeismicLine.this.pageHeaderSize + node.traceCount * SeismicLine.this.recordSize;

            long size_ = rfile.length();
            // populateEnsemble raises traceCount before its records are flushed, so a station with
            // pending records fails this check until flushTraces or saveLine has run.
            if ( size_ != traceCnt )
            {
                rfile.close();
                throw new Exception( SeismicLine.STRINGS[14] );
            }

            // The whole station file is read into one buffer, so memory use grows with the
            // station's record count.
            ByteBuffer raw = ByteBuffer_Shared.buffer( (int)0, (int)traceCnt );
            rfile.read( raw.array(), 0, traceCnt );
            rfile.close();

            // On the first read of an opened station, its index and count come from the page
            // header; the length check passed trivially then, since it compared the file with
            // itself.
            if ( node.traceCount < 0 )
            {
                node.nodeIndex = raw.getInt( 16 );
                node.traceCount = raw.getInt( 20 );
            }

            // The returned entry indices are used below to fill each trace; the ensemble-number
            // entry exists only for files of version 1001 or later.
            int nodeNumber = ens.dictionary().addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[13], DataType.Int );
            int traceNumber = ens.dictionary().addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[32], DataType.Int );
            int enumberTraces = -9999;
            if ( SeismicLine.this.fileVersion >= 1001 ) enumberTraces = ens.dictionary().addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[27], DataType.Long );

            // The sample buffer is kept across calls and resized only when sampleCount changes.
            if ( SeismicLine.this.sampleBuffer == null ) SeismicLine.this.sampleBuffer = new float[SeismicLine.this.sampleCount];
            if ( SeismicLine.this.sampleBuffer.length != SeismicLine.this.sampleCount ) SeismicLine.this.sampleBuffer = new float[SeismicLine.this.sampleCount];

            for( int p = 0; p < node.traceCount; p++ )
            {
                int tOffset = SeismicLine.this.pageHeaderSize + p * SeismicLine.this.recordSize;

                int start = raw.getInt( tOffset + 0 );
                int reqNodeIndex_ = raw.getInt( tOffset + 8 );
                int tTraceIndex = raw.getInt( tOffset + 4 );
                float debugMaxAbs = raw.getFloat( tOffset + 12 );

                if ( pendingStack != null ) return;
                // trace record magic number
                if ( start != 8254829 ) throw new Exception( SeismicLine.STRINGS[7] );

                EnsembleTrace ctr = ens.addTrace();
                ctr.header().putInt( nodeNumber, reqNodeIndex_ );
                ctr.header().putInt( traceNumber, tTraceIndex );
                if ( enumberTraces >= 0 )
                {
                    // The stored 32-bit ensemble number is widened to the long entry.
                    long ensumber = (long)raw.getInt( tOffset + 16 );
                    ctr.header().putLong( enumberTraces, ensumber );
                }

                int bitStartPos = tOffset + SeismicLine.this.headerSize;
                for( int t = 0; t < SeismicLine.this.sampleCount; t++ )
                {
                    short val = raw.getShort( bitStartPos + t * 2 );

                    // This is where we extract the 16 bit value to a 32 bit value for processing
                    float dVal = (float)val;
                    // Dividing by the stored scale undoes the quantization done in
                    // populateEnsemble.
                    SeismicLine.this.sampleBuffer[t] = dVal / debugMaxAbs;
                }
                ctr.data().insertArray( SeismicLine.this.sampleBuffer, SeismicLine.this.sampleBuffer.length );
                ctr.data().setSampleInterval( SeismicLine.this.sampleInterval );

                if ( saveLocation )
                {
                    // With saveLocation, each trace keeps a full copy of its record, header
                    // included, in a buffer reused when its capacity already equals recordSize.
                    if ( ctr.rawRecord == null ) ctr.rawRecord = ByteBuffer.allocate( SeismicLine.this.recordSize );
                    if ( ctr.rawRecord.capacity() != SeismicLine.this.recordSize ) ctr.rawRecord = ByteBuffer.allocate( SeismicLine.this.recordSize );

                    byte[] traceHeaderJunk = ctr.rawRecord.array();
                    byte[] midJunk = raw.array();
                    System.arraycopy( midJunk, tOffset, traceHeaderJunk, 0, SeismicLine.this.recordSize );
                }
                if ( pendingStack != null ) break;
            }
            Tools_Ensemble.killTraces( ens );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    /**
     * Creates a new line from (x, y) towards (endX_, endY_) and writes an empty file for each node.
     * @param path the line path
     * @param x start x
     * @param y start y
     * @param endX_ requested end x
     * @param endY_ requested end y
     * @param spacing distance between nodes
     * @param tolerance_ distance within which traces are assigned to a node
     * @throws Exception on I/O error
     */
    public SeismicLine( String path, double x, double y, double endX_, double endY_, double spacing, double tolerance_ )
            throws Exception
    {
        SeismicLine.this.headerSize = 40;
        SeismicLine.this.recordSize = 24;

        SeismicLine.this.pageHeaderSize = 100;
        SeismicLine.this.nodes = new ArrayList<Node>();
        SeismicLine.this.ensembleIo = new EnsembleStore();
        SeismicLine.this.sampleInterval = -9999f;
        SeismicLine.this.rotateFirst = false;
        SeismicLine.this.rotateLast = false;
        SeismicLine.this.sampleCount = 0;
        RefractionModel2[] pendingStack = getPendingStack();
        SeismicLine.this.dataDir = "";
        SeismicLine.this.ensembleDir = "";
        SeismicLine.this.minRange = 0.0D;
        SeismicLine.this.maxRange = 100000.0D;
        try
        {
            SeismicLine.this.linePath = path;

            SeismicLine.this.lineName = Tools_FileSystem.getObjectName( SeismicLine.this.linePath );
            SeismicLine.this.lineDir = Tools_FileSystem.confirmSubDirectoryExists( SeismicLine.this.linePath, SeismicLine.STRINGS[3] );
            SeismicLine.this.headerFile = path + SeismicLine.STRINGS[5];

            SeismicLine.this.tempDir = Tools_FileSystem.confirmSubDirectoryExists( SeismicLine.this.linePath, SeismicLine.STRINGS[23] );
            SeismicLine.this.pageCache = new SettingsRegistry( SeismicLine.this.tempDir );

            // The refraction model's sample count fixes the record size for the life of the line.
            SeismicLine.this.sampleCount = RefractionModel2.getInstance().getSampleCount();

            double xDiff = endX_ - x;
            double yDiff = endY_ - y;
            double length = Math.sqrt( xDiff * xDiff + yDiff * yDiff );
            double angle_ = Math.atan2( yDiff, xDiff );
            // Rounds up once the fraction passes 0.1, e.g. length 1000 and spacing 25 give
            // (int)(40.9) = 40 stations, while length 1010 gives (int)(41.3) = 41.
            int nodeCount_ = (int)( length / spacing + 0.9 );

            SeismicLine.this.angle = angle_;
            SeismicLine.this.tolerance = tolerance_;
            SeismicLine.this.nodeSpacing = spacing;
            // The length is snapped to whole spacings, e.g. 40 stations at 25 give 975, and the
            // end point is recomputed from it along the angle, so the stored end can differ from
            // the requested one.
            SeismicLine.this.totalLength = (double)( nodeCount_ - 1 ) * spacing;

            SeismicLine.this.startX = x;
            SeismicLine.this.startY = y;
            SeismicLine.this.endX = SeismicLine.this.startX + SeismicLine.this.totalLength * Math.cos( SeismicLine.this.angle );
            SeismicLine.this.endY = SeismicLine.this.startY + SeismicLine.this.totalLength * Math.sin( SeismicLine.this.angle );

            ByteBuffer header = ByteBuffer_Shared.buffer( (int)0, (int)SeismicLine.this.pageHeaderSize );
            for( int n = 0; n < nodeCount_; n++ )
            {
                double deltaStation = spacing * (double)n;
                Node node = new Node();
                node.nodeIndex = n;
                node.traceCount = 0;
                node.posX = SeismicLine.this.startX + deltaStation * Math.cos( SeismicLine.this.angle );
                node.posY = SeismicLine.this.startY + deltaStation * Math.sin( SeismicLine.this.angle );
                node.filePath = path + "" + String.format( SeismicLine.STRINGS[21], node.nodeIndex );

                // Each station file starts with a page header of x, y, index and a zero count; the
                // one header buffer is rewritten at the same offsets for every station.
                header.putDouble( 0, node.posX );
                header.putDouble( 8, node.posY );
                header.putInt( 16, node.nodeIndex );
                header.putInt( 20, node.traceCount );

                RandomAccessFile rFile_ = new RandomAccessFile( node.filePath, SeismicLine.STRINGS[31] );
                rFile_.write( header.array(), 0, SeismicLine.this.pageHeaderSize );


                rFile_.close();
                SeismicLine.this.nodes.add( node );
                // A pending stack read at entry leaves the line with only its first station,
                // though the record size and directories are still set.
                if ( pendingStack != null )
                {
                    break;
                }
            }
            // Set after the loop from the model's sample count, e.g. 500 samples give 40 + 1000 =
            // 1040 bytes.
            SeismicLine.this.recordSize = SeismicLine.this.headerSize + SeismicLine.this.sampleCount * 2;
            initDirectories();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
        // When the refraction model reports a pending stack, a two-element stack is set here, so
        // later calls on any line that read it stop early.
        if ( RefractionModel2.getPendingStack() != null )
        {
            SeismicLine.setPendingStack( new RefractionModel2[2] );
        }
    }

    
    /**
     * Returns true when the page cache has no offset, when min_ differs from it by more than 0.01,
     * or on an error; e.g. a stored 500 and min_ 500.005 give false.
     */
    public boolean isOffsetChanged( double min_ )
    {
        try
        {
            if ( !this.pageCache.hasOffset() ) return true;
            boolean isDiff = Math.abs( min_ - this.pageCache.getOffset() ) > 0.01;
            return isDiff;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return true;
        }
    }

         /**
          * Rebuilds the temporary directory and passes every node's traces
          * through the refraction model into the page cache.
          * @param offMax offset passed to the page cache
          * @param bar progress bar showing the current node
          */
         public void exportTraces( double offMax, JProgressBar bar )
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            // The temporary directory is deleted and recreated, so the page cache starts from an
            // empty directory.
            Tools_FileSystem.deletePathIfExists( this.tempDir );
            this.tempDir = Tools_FileSystem.confirmSubDirectoryExists( this.linePath, SeismicLine.STRINGS[23] );

            // begin receives offMax and the record layout and sampling; the loop then calls add
            // once per station, and finish runs after the last one.
            this.pageCache.begin( offMax, this.headerSize, this.recordSize, this.sampleInterval, this.sampleCount );
            Ensemble ens = new Ensemble();

            bar.setMinimum( 0 );
            bar.setMaximum( getNodeCount() );
            for( int n = 0; n < getNodeCount(); ++n )
            {
                bar.setValue( n );
                bar.paintImmediately( 0, 0, 555, 25 );
                // saveLocation is true, so each trace carries its raw record into processing and
                // the page cache; the same ensemble is reused, since loadTrace clears it for each
                // station.
                loadTrace( n, ens, true );
                boolean populateCoords = false;
                boolean extract832 = false;
                RefractionModel2.getInstance().processEnsemble( ens, populateCoords, extract832 );
                this.pageCache.add( ens );
                if ( pendingStack != null ) return;
            }
            bar.setValue( 0 );
            this.pageCache.finish();
        }
        catch( Exception ex )
        {
            // Errors are recorded without rethrowing, and finish is not reached when a station
            // fails.
            ExceptionMonitor.add( ex );
        }
    }

    public String getLinePath()
    {
        return this.linePath;
    }

    public String getLineName()
    {
        return this.lineName;
    }

    public String getLineDir()
    {
        return this.lineDir;
    }

    /**
     * Joins by plain concatenation, with no separator added.
     */
    public String resolveInLineDir( String fileName )
    {
        return lineDir + "" + fileName;
    }

    public ArrayList<String> listLineFiles()
    {
        try
        {
            return Tools_FileSystem.files( this.lineDir, false, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }

     public ArrayList<String> listDataFiles()
    {
        try
        {
            return Tools_FileSystem.files( this.ensembleDir, false, false );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }

    
    /**
     * Creates the data directory under the line path and the ensemble directory inside it, then
     * opens the header store and interpolator there; both constructors call it after the stations
     * exist, since the interpolator is sized by the station count.
     */
    protected void initDirectories()
    {
        try
        {
            this.dataDir = Tools_FileSystem.confirmSubDirectoryExists( this.linePath, SeismicLine.STRINGS[33] );
            this.ensembleDir = Tools_FileSystem.confirmSubDirectoryExists( this.dataDir, SeismicLine.STRINGS[3] );

            String path = this.dataDir + SeismicLine.STRINGS[35];
            this.headerStore = new HeaderStore( path );

            path = this.dataDir + SeismicLine.STRINGS[6];
            this.interpolator = new GridInterpolator( path, getNodeCount(), this );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    public void saveEnsemble( String fileName, Ensemble ens_, float maxAmp, float minAmp, int numSamplesToSave ) throws Exception
    {
        try
        {
            // Plain concatenation with the ensemble directory, the same path scheme loadEnsemble
            // and isNameAvailable use.
            String path = this.ensembleDir + "" + fileName;
            this.ensembleIo.save( path, ens_, maxAmp, minAmp, numSamplesToSave );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

        
    
    public Ensemble loadEnsemble( String fileName ) throws Exception
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {
            String path = this.ensembleDir + "" + fileName;
            // Returns null when the file is missing; otherwise trace n is labelled with station
            // n's index and position, so the ensemble must not have more traces than the line has
            // stations, or the ArrayList lookup in getNodeX throws.
            if ( !Tools_FileSystem.exists_file( path ) ) return null;

            Ensemble ens = this.ensembleIo.load( path );

            EnsembleHeaderDictionary head = ens.dictionary();
            int indexEntry = head.addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[12], DataType.Int );
            int xEntry = head.addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[29], DataType.Double );
            int yEntry = head.addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[20], DataType.Double );

            for( int n = 0; n < ens.traceCount(); n++ )
            {
                if ( pendingStack != null ) return ens;
                EnsembleTrace ctr = ens.trace( n );
                Column_Abstract ctch = ctr.header();

                double displacementX = getNodeX( n );
                double displacementY = getNodeY( n );

                ctch.putInt( indexEntry, n );
                ctch.putDouble( xEntry, displacementX );
                ctch.putDouble( yEntry, displacementY );
            }

            return ens;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


     /**
      * Retrieves a stored line ensemble by name and adds the node index and position headers.
      * @param fileName the ensemble file name
      * @return the loaded ensemble, or null if not found
      * @throws Exception on I/O failure
      */
      public Ensemble loadLineEnsemble( String fileName ) throws Exception
    {
        RefractionModel2[] pendingStack = getPendingStack();
        try
        {

            // Reads from the line directory, unlike loadEnsemble, and puts its index entry under a
            // different group; the pairing of trace n with station n, and its limit, are the same.
            String path = resolveInLineDir( fileName );
            if ( !Tools_FileSystem.exists_file( path ) ) return null;

            Ensemble ens = this.ensembleIo.load( path );
            EnsembleHeaderDictionary head = ens.dictionary();
            int indexEntry = head.addEntry( SeismicLine.STRINGS[11], SeismicLine.STRINGS[39], DataType.Int );
            int xEntry = head.addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[10], DataType.Double );
            int yEntry = head.addEntry( SeismicLine.STRINGS[24], SeismicLine.STRINGS[9], DataType.Double );

            for( int n = 0; n < ens.traceCount(); n++ )
            {
                if ( pendingStack != null ) return ens;
                EnsembleTrace ctr = ens.trace( n );
                Column_Abstract ctch = ctr.header();

                double displX_ = getNodeX( n );
                double displY_ = getNodeY( n );


                ctch.putInt( indexEntry, n );
                ctch.putDouble( xEntry, displX_ );
                ctch.putDouble( yEntry, displY_ );
            }

            return ens;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


     /**
      * Checks whether an ensemble name is available.
      * @param str candidate name
      * @return true if the name is not yet in use
      */
      public boolean isNameAvailable( String str )
    {
        try
        {
            if ( str == null ) return false;
            // The name is cleaned before the length check, so every check applies to the cleaned
            // form, and fewer than two characters are rejected.
            str = Tools_Strings.removeCrap( str, true );
            if ( str.length() < 2 ) return false;
            String lnDir = this.ensembleDir + "" + str;
            // Available means nothing exists at that path in the ensemble directory; exceptions
            // fall through to false.
            boolean isAvail = !Tools_FileSystem.exists_path( lnDir );
            return isAvail;

        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        return false;
    }


       /**
        * Inclusive bounds on trace offset in populateEnsemble; a NaN offset fails both tests and
        * is skipped.
        */
       public double minRange;


     public double maxRange;

/**
 * Shared by every line: methods read it once at entry, and a non-null value makes them return or
 * stop early; the static initializer clears it, and the creating constructor can set it.
 */
private static RefractionModel2[] pendingStack;
    public static void setPendingStack(RefractionModel2[] v) { pendingStack = v; }
    public static RefractionModel2[] getPendingStack() { return pendingStack; }
}
