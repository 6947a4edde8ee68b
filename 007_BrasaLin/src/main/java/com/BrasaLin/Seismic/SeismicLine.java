package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.TraceHeaderCalculator;
import com.BrasaLin.Stack.EchosGather;
import com.BrasaLin.Stack.EchosSampleOps;
import com.BrasaLin.Stack.EnsembleStore;
import com.BrasaLin.Stack.RunState;
import com.BrasaLin.Windows.Java2D.Paintables.ValueGrid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * A seismic line is a collection of all the data corresponding to a given linePath.  Data are indexed
 * by binning them at regularly-spaced points along the line and storing them as scaled 16-bit integers
 * in one binary file per point.
 *
 * The data in a given linePath are stored as follows:
 *      the header file stores the geometry of the line and the sampling of the traces
 *      each point location has its own file holding a short header followed by its trace records
 *      traces are only scaled when they are binned at a given point location
 *
 */

public class SeismicLine {

    protected RunState model;

    protected int formatVersion = -9999;
    protected String workDir;
    protected SeismicBinIndex index;
    protected int headerSize = 40;
    protected int recordSize = 24;
    protected int headerBytes = 100;
    protected ArrayList<LinePoint> points = new ArrayList<LinePoint>();
    public static final String headerFileName;
    protected String linePath, headerPath, lineName, lineDir;
    protected EnsembleStore writer = new EnsembleStore();
    protected float sampleInterval = -9999F;
    protected double azimuth, minStep, stepSize, totalLength, startX, startY, endX, endY;
    protected float[] sampleBuffer;
    public boolean alignToLineStart = false;
    public boolean alignToLineEnd = false;
    public float[][] gridValues = null;
    public double offsetX, offsetY;
    protected int sampleCount = 0;
    protected EchosGather headerFile;
    protected String subDir = "";
    protected String dataDir = "";
    protected EchosSampleOps interpolator;
    public double minOffset = 0;
    public double maxOffset = 100000;


    public void setModel( final RunState newModel ) {
        model = newModel;
    }


    public int getFormatVersion() {
        return formatVersion;
    }


    public boolean offsetChanged( final double newValue ) {
        try {
            if ( !index.isBuilt() ) {
                return true;
            }
            double diff = Math.abs( newValue - index.getRoundValue() );
            if ( diff > 0.01 ) {
                return true;
            }
            return false;
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return true;
    }


    public SeismicBinIndex getIndex() {
        return index;
    }



    public void rebuildWithProgress( final double roundValue, final JProgressBar reportWindow ) {
// erase the current index file then recreate it
        try {

//***** delete index files and recompute them for all traces
            Tools_FileSystem.deletePathIfExists( workDir );
            workDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 31 ] );
            index.reset( roundValue, headerSize, recordSize, sampleInterval, sampleCount );
            Ensemble oneTrace = new Ensemble();
            reportWindow.setMinimum( 0 );
            reportWindow.setMaximum( getPointCount() );
            for ( int e = 0; e < getPointCount(); e++ ) {
                reportWindow.setValue( e );
                reportWindow.paintImmediately( 0, 0, 555, 25 );
                readTraceInto( e, oneTrace, true );
                RefractionProject.getInstance().process( oneTrace, false, false );
                index.add( oneTrace );
            }
            reportWindow.setValue( 0 );

            index.save();
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
    }



    /**
     * Basic accessors
     */

    public int getPointCount() {
        return points.size();
    }


    public LinePoint getPoint( final int id ) {
        return points.get( id );
    }


    public double getPointX( final int id ) {
        LinePoint P = this.points.get( id );
        return P.posX;
    }


    public double getPointY( final int id ) {
        LinePoint P = points.get( id );
        return P.posY;
    }


    public String getLinePath() {
        return linePath;
    }


    public String getLineName() {
        return lineName;
    }


    public String getLineDir() {
        return lineDir;
    }


    public String resolvePath( final String name ) {
        String path = lineDir + "" + name;
        return path;
    }


/**
 * @return filenames of all files in the line directory
 */

    public ArrayList<String> listLineFiles() {
        try {
            return Tools_FileSystem.files( lineDir, false, false );
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return null;
    }


    /**
     * @return The list of files in the associated data directory.
     *
     */

    public ArrayList<String> listDataFiles() {
        try {
            return Tools_FileSystem.files( dataDir, false, false );
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return null;
    }


    /**
     * Save an ensemble to the associated seismic data directory.
     *
     */

    public void saveDataEnsemble( final String name, final Ensemble e, final float interval, final float max, final int chop ) throws Exception {
        try {
            String path = dataDir + "" + name;
            writer.write( path, e, interval, max, chop );
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


    /**
     * Save an ensemble to the line directory.
     *
     * @param name     Name of the data structure (file) to write
     * @param e        Ensemble to write
     * @param interval Desired sample interval
     * @param max      Passed on to the ensemble store
     * @param chop     Passed on to the ensemble store
     */

    public void saveEnsemble( final String name, final Ensemble e, final float interval, final float max, final int chop ) throws Exception {
        try {
            String path = resolvePath( name );
            writer.write( path, e, interval, max, chop );
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


/**
 * Load an ensemble from the data directory and tag each trace with its point index and position.
 *
 * @param name Name of the ensemble file to read
 * @return the ensemble, or null if the file does not exist
 */

    public Ensemble loadDataEnsemble( final String name ) throws Exception {
        try {
            String path = dataDir + "" + name;
            if ( !Tools_FileSystem.exists_file( path ) ) {
                return null;
            }
            Ensemble e = writer.read( path );
            int id = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 35 ], DataType.Int );
            int x = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 18 ], DataType.Double );
            int y = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 30 ], DataType.Double );
            int t;
            for ( t = 0; t < e.traceCount(); t++ ) {
                Column_Abstract hdr = e.trace( t ).header();
                double traceX = getPointX( t );
                double traceY = getPointY( t );
                hdr.putInt( id, t );
                hdr.putDouble( x, traceX );
                hdr.putDouble( y, traceY );
            }
            return e;
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


/**
 * Load an ensemble from the line directory and tag each trace with its point index and position.
 *
 * @param name Name of the ensemble file to read
 * @return the ensemble, or null if the file does not exist
 */

    public Ensemble loadEnsemble( final String name ) throws Exception {
        try {
            String path = resolvePath( name );
            if ( !Tools_FileSystem.exists_file( path ) ) {
                return null;
            }
            Ensemble e = writer.read( path );
            int id = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 2 ], DataType.Int );
            int x = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 5 ], DataType.Double );
            int y = e.dictionary().addEntry( stringTable[ 9 ], stringTable[ 26 ], DataType.Double );
            int t;
            for ( t = 0; t < e.traceCount(); t++ ) {
                Column_Abstract hdr = e.trace( t ).header();
                double traceX = getPointX( t );
                double traceY = getPointY( t );
                hdr.putInt( id, t );
                hdr.putDouble( x, traceX );
                hdr.putDouble( y, traceY );
            }
            return e;
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


    public float getSampleInterval2() {
        return sampleInterval;
    }


    public double getStartX() {
        return startX;
    }


    public double getEndX() {
        return endX;
    }


    public double getStartY() {
        return startY;
    }


    public double getEndY() {
        return endY;
    }


    public int getSampleCount() {
        return sampleCount;
    }


    public EchosGather getHeaderFile() {
        return headerFile;
    }


    public String getSubDir() {
        return subDir;
    }


    public String getDataDir() {
        return dataDir;
    }


/**
 * Determine if a name is available
 *
 * @param name A string to validate as a valid name
 * @return true if the name is free, false if it is invalid or already taken
 */

    public boolean isNameAvailable( String name ) {
        try {
            if ( name == null ) {
                return false;
            }
            name = Tools_Strings.removeCrap( name, true );
            if ( name.length() < 2 ) {
                return false;
            }
            String path = dataDir + "" + name;
            try {
                if ( Tools_FileSystem.exists_path( path ) ) {
                    return false;
                }
                return true;
            } catch ( Exception ex ) {
                throw ex;
            }
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return false;
    }


/**
 * Creates the sub-directories for a given line and instantiates the header file and the interpolator.
 */

    protected void initDirectories() {
        try {
            subDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 4 ] );
            dataDir = Tools_FileSystem.confirmSubDirectoryExists( subDir, stringTable[ 13 ] );
            String path = subDir + "" + stringTable[ 16 ];
            headerFile = new EchosGather( path );
            path = subDir + "" + stringTable[ 37 ];
            interpolator = new EchosSampleOps( path, getPointCount(), this );
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
    }


    public EchosSampleOps getInterpolator() {
        return interpolator;
    }


/**
 * Returns a grid of your data, sampled evenly between the first and last values of the header file.
 *
 * @return Grid object, or null on failure
 */

    public ValueGrid toGrid() {
        try {
            int n = headerFile.getValueCount();
            float first = (float) headerFile.getFirstValue();
            float last = (float) headerFile.getLastValue();
            float sampleInterval = ( last - first ) / ( n - 1 );
            interpolator.setSampling( first, sampleInterval, n );
            ValueGrid array = new ValueGrid( points.size(), n );
            for ( int t = 0; t < points.size(); t++ ) {
                float[] data = interpolator.getSamples( t );
                for ( int o = 0; o < n; o++ ) {
                    try {
                        float v = data[ o ];
                        array.setValue( t, o, v );
                    } catch ( Exception ex ) {
                        throw ex;
                    }
                }
            }
            array.setAxis( first, sampleInterval );
            return array;
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return null;
    }



/**
 * Instantiate a new linePath with a given set of points and no data.
 *
 * @param newName  Path of the line to be created
 * @param startX   X coordinate of the first linePath point
 * @param startY   Y coordinate of the first linePath point
 * @param endX     X coordinate of the last linePath point
 * @param endY     Y coordinate of the last linePath point
 * @param interval Spacing between individual points along the linePath
 * @param minSpace Traces are binned to a point only when they are closer than this distance
 * @throws Exception if any unavoidable errors occur
 */

    public SeismicLine( final String newName, final double startX, final double startY, final double endX, final double endY, final double interval, final double minSpace ) throws Exception {
        try {
            linePath = newName;
            lineName = Tools_FileSystem.getObjectName( linePath );
            lineDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 13 ] );
            headerPath = linePath + "" + stringTable[ 1 ];
            workDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 31 ] );
            index = new SeismicBinIndex( workDir );
            sampleCount = RefractionProject.getInstance().getSampleCount();

//determine position and length of linePath
            double dx = endX - startX;
            double dy = endY - startY;
            double length = Math.sqrt( dx * dx + dy * dy );
            azimuth = Math.atan2( dy, dx );
            int n = (int) ( 0.9 + length / interval );
            minStep = minSpace;
            stepSize = interval;
            totalLength = interval * ( n - 1 );
            this.startX = startX;
            this.startY = startY;
            this.endX = this.startX + totalLength * Math.cos( azimuth );
            this.endY = this.startY + totalLength * Math.sin( azimuth );
            ByteBuffer headerBlock = ByteBuffer_Shared.buffer( 0, headerBytes );
            for ( int t = 0; t < n; t++ ) {
                double position = interval * t;
                LinePoint p = new LinePoint();
                p.traceIndex = t;
                p.recordCount = 0;
                p.posX = this.startX + position * Math.cos( azimuth );
                p.posY = this.startY + position * Math.sin( azimuth );
                p.filePath = linePath + "" + String.format( stringTable[ 38 ], p.traceIndex );
                headerBlock.putDouble( 0, p.posX );
                headerBlock.putDouble( 8, p.posY );
                headerBlock.putInt( 16, p.traceIndex );
                headerBlock.putInt( 20, p.recordCount );
                java.io.RandomAccessFile raf = new java.io.RandomAccessFile( p.filePath, stringTable[ 24 ] );
                raf.write( headerBlock.array(), 0, headerBytes );
                raf.close();
                points.add( p );
            }
            recordSize = headerSize + 2 * sampleCount;
            initDirectories();

        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


/*
* Read a full data trace into an ensemble.
*
* @param n Index of the linePath point whose data need to be loaded
*/

    public void readTrace( final int n, final Ensemble E ) throws Exception {
        try {
            readTraceInto( n, E, false );
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


    public void readTraceInto( final int n, final Ensemble E, final boolean retainRawData ) throws Exception {
        try {
            E.clearTraces( false );
            LinePoint P = points.get( n );
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile( P.filePath, stringTable[ 24 ] );
            int sizeRequired = (int) raf.length();
            if ( P.recordCount >= 0 ) {
                sizeRequired = headerBytes + P.recordCount * recordSize;
            }
            long fileLength = raf.length();
            if ( fileLength != sizeRequired ) {
                raf.close();
                throw new Exception( stringTable[ 28 ] );
            }
            ByteBuffer dataBlock = ByteBuffer_Shared.buffer( 0, sizeRequired );
            raf.read( dataBlock.array(), 0, sizeRequired );
            raf.close();
            if ( P.recordCount < 0 ) {
                P.traceIndex = dataBlock.getInt( 16 );
                P.recordCount = dataBlock.getInt( 20 );
            }
            int channelID = E.dictionary().addEntry( stringTable[ 25 ], stringTable[ 29 ], DataType.Int );
            int cdposID = E.dictionary().addEntry( stringTable[ 9 ], stringTable[ 27 ], DataType.Int );
            int moveoutID = -9999;
            if ( formatVersion >= 1001 ) {
                moveoutID = E.dictionary().addEntry( stringTable[ 9 ], stringTable[ 34 ], DataType.Long );
            }
            if ( sampleBuffer == null ) {
                sampleBuffer = new float[ sampleCount ];
            }
            if ( sampleBuffer.length != sampleCount ) {
                sampleBuffer = new float[ sampleCount ];
            }
            for ( int a = 0; a < P.recordCount; a++ ) {
                int block = headerBytes + a * recordSize;
                int cdp = dataBlock.getInt( block + 0 );
                int channel = dataBlock.getInt( block + 8 );
                int offset = dataBlock.getInt( block + 4 );
                float scaler = dataBlock.getFloat( block + 12 );


                try {
                    if ( cdp != 8254829 ) {
                        throw new Exception( stringTable[ 23 ] );
                    }
                } catch ( Exception ex ) {
                    throw ex;
                }

                EnsembleTrace T = E.addTrace();
                T.header().putInt( channelID, channel );
                T.header().putInt( cdposID, offset );
                if ( moveoutID >= 0 ) {
                    int moveout = dataBlock.getInt( block + 16 );
                    T.header().putLong( moveoutID, moveout );
                }
                int dataStart = block + headerSize;
                for ( int s = 0; s < sampleCount; s++ ) {
                    try {
                        int si = dataStart + 2 * s;
                        short sv = dataBlock.getShort( si );
                        sampleBuffer[ s ] = sv / scaler;
                    } catch ( Exception ex ) {
                        throw ex;
                    }
                }
                T.data().insertArray( sampleBuffer, sampleBuffer.length );
                T.data().setSampleInterval( sampleInterval );

// if we want the raw data then keep a copy of the stored record in the trace's byte buffer (.z)
                try {
                    if ( retainRawData ) {
                        try {
                            if ( T.z == null ) {
                                T.z = java.nio.ByteBuffer.allocate( recordSize );
                            }
                        } catch ( Exception ex ) {
                            throw ex;
                        }
                        try {
                            if ( T.z.capacity() != recordSize ) {
                                T.z = java.nio.ByteBuffer.allocate( recordSize );
                            }
                        } catch ( Exception ex ) {
                            throw ex;
                        }
                        byte[] dest = T.z.array();
                        byte[] src = dataBlock.array();
                        System.arraycopy( src, block, dest, 0, recordSize );
                    }
                } catch ( Exception ex ) { throw ex; }
            }

            Tools_Ensemble.killTraces( E );

        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }



/**
 * Evaluate the model at every point and sample time along the line.
 *
 * @return Grid of model values, or null on failure
 */

    public ValueGrid toDistanceGrid() {
        try {
            ValueGrid drids = new ValueGrid( points.size(), sampleCount );
            int iterations = model.getIterationCount();
            if ( iterations < 1 ) {
                return drids;
            }


            for ( int t = 0; t < points.size(); t++ ) {
                LinePoint p = points.get( t );

                for ( int s = 0; s < sampleCount; s++ ) {
                    double z = sampleInterval * s;
                    float d = (float) model.evaluate( p.posX, p.posY, z );
                    try {
                        drids.setValue( t, s, d );
                    } catch ( Exception ex ) {
                        throw ex;
                    }
                }
            }
            drids.setAxis( 0.0, sampleInterval );
            return drids;
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return null;
    }

/**
 * Computes the distance of (x, y) from the closest point along the linePath.
 *
 * @param x easting of the point to be measured
 * @param y northing of the point to be measured
 * @return distance from the closest point along the linePath
 */

    public double distanceTo( final double x, final double y ) {
        try {
            double sep = 1E50;
            for ( LinePoint P : points ) {
                double relX = x - P.posX;
                double relY = y - P.posY;
                double distance = relX * relX + relY * relY;
                try {
                    if ( distance < sep ) {
                        sep = distance;
                    }
                } catch ( Exception ex ) {
                    throw ex;
                }
            }

            sep += 0.00000000000000000000000000000000000000001;
            return Math.sqrt( sep );
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return 1E50;
    }


/**
 * Bins the traces of an ensemble to the nearby points of this line for later storing on disk.
 * Only traces with data and within the offset range are considered.
 *
 * @param E The ensemble to be indexed to this line.
 */


    public void indexEnsemble( final Ensemble E ) throws Exception {
        try {

// loop through each trace to see if it's within the offset range and its location.  If true, then bin to the linePath.
            TraceHeaderCalculator.assignCoordinates( E );
            int cdpXID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 17 ] );
            int cdpYID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 6 ] );
            int traceID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 7 ] );
            int cdpID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 11 ] );
            int traceXID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 33 ] );
            int offsetID = E.dictionary().getEntryIndex( stringTable[ 9 ], stringTable[ 0 ] );
            double tolerance = minStep * minStep;

            double cosAzimuth = Math.cos( azimuth );
            double sinAzimuth = Math.sin( azimuth );
            float[] rawData = new float[ 10 ];

            for ( int t = 0; t < E.traceCount(); t++ ) {
                EnsembleTrace T = E.trace( t );
                double offset = T.header().getDouble( offsetID );
                boolean pass = T.hasData();
                if ( !( ( offset >= minOffset ) & ( offset <= maxOffset ) ) ) {
                    pass = false;
                }
                try {
                    if ( pass ) {
                        if ( sampleInterval < 0.01F ) {
                            sampleInterval = T.data().getSampleInterval();
                        }
                        double traceX = T.header().getDouble( cdpXID );
                        double traceY = T.header().getDouble( cdpYID );
                        if ( alignToLineStart || alignToLineEnd ) {
                            double relX = traceX - startX;
                            double relY = traceY - startY;
                            double dot = relX * cosAzimuth + relY * sinAzimuth;
                            traceX = startX + dot * cosAzimuth;
                            traceY = startY + dot * sinAzimuth;
                        }

// loop through the points to see if any lie sufficiently close to this trace
                        for ( LinePoint P : points ) {
                            double relX = P.posX - traceX;
                            double relY = P.posY - traceY;
                            double distance = relX * relX + relY * relY;
                            if ( distance < tolerance ) {
                                if ( rawData.length != T.data().length() ) {
                                    rawData = new float[ T.data().length() ];
                                }
                                T.data().copyToArray( rawData );
                                float absMax = T.data().absoluteMax();
                                absMax = Math.max( absMax, 0.00000000000000000001F );
                                ScaledTrace R = new ScaledTrace();
                                R.samples = new short[ sampleCount ];
                                R.scale = 30000F / absMax;
                                int b, c;
                                try {
                                    c = Math.min( rawData.length, sampleCount );
                                    for ( b = 0; b < c; b++ ) {
                                        try {
                                            R.samples[ b ] = (short) ( R.scale * rawData[ b ] );
                                        } catch ( Exception ex ) {
                                            throw ex;
                                        }
                                    }
                                    for ( b = c; b < sampleCount; b++ ) {
                                        try {
                                            R.samples[ b ] = 0;
                                        } catch ( Exception ex ) {
                                            throw ex;
                                        }
                                    }
                                } catch ( Exception ex ) {
                                    throw ex;
                                }
                                R.traceNumber = T.header().getInt( traceID );
                                R.cdpNumber = T.header().getInt( cdpID );
                                R.positionNumber = T.header().getInt( traceXID );
                                P.traces.add( R );
                                P.recordCount++;
                            }
                        }
                    }
                } catch ( Exception ex ) { throw ex; }
            }
            int totalBytes = 0;
            for ( LinePoint P : points ) {
                int traces = P.traces.size();
                int storedBytes = traces * recordSize;
                totalBytes += storedBytes;
            }
// if there are too many traces to be held in memory at once, then flush them to disk
            try {
                if ( totalBytes > 20000000 ) {
                    flushPendingTraces();
                }
            } catch ( Exception ex ) {
                throw ex;
            }
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


/**
 * Flush all pending traces and headers to disk.
 */

    public void flushHeaders() {
        try {
            flushPendingTraces();
            ByteBuffer headerData = ByteBuffer_Shared.buffer( 0, headerBytes );
            for ( LinePoint P : points ) {
                java.io.RandomAccessFile raf = new java.io.RandomAccessFile( P.filePath, stringTable[ 24 ] );

// read the header
                raf.read( headerData.array(), 0, headerBytes );
                headerData.getInt( 16 );
                headerData.putInt( 20, P.recordCount );

// write the header
                raf.seek( 0 );
                raf.write( headerData.array(), 0, headerBytes );

// double-check header recording
                raf.seek( 0 );
                raf.read( headerData.array(), 0, headerBytes );
                headerData.getInt( 20 );

                try {
                    raf.close();
                } catch ( Exception ex ) {
                    throw ex;
                }
            }

// write header files
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile( headerPath, stringTable[ 24 ] );
            formatVersion = 1001;
            raf.writeInt( 5777222 );
            raf.writeInt( formatVersion );
            try {
                if ( ( formatVersion == 1000 ) || ( formatVersion == 1001 ) ) {
                    raf.writeFloat( sampleInterval );
                    raf.writeInt( sampleCount );
                    raf.writeInt( points.size() );
                    raf.writeDouble( azimuth );
                    raf.writeDouble( minStep );
                    raf.writeDouble( stepSize );
                    raf.writeDouble( totalLength );
                    raf.writeDouble( startX );
                    raf.writeDouble( startY );
                    raf.writeDouble( endX );
                    raf.writeDouble( endY );
                }
            } catch ( Exception ex ) {
                throw ex;
            }
            raf.close();
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
    }


/**
 * Append the pending traces of each point to its file on disk.
 */

    protected void flushPendingTraces() {
        try {
			int cdpSync = 8254829;
			Iterator<LinePoint> iter = points.iterator();
			while ( iter.hasNext() ) {
				LinePoint P = iter.next();
				try {
					if ( P.traces.size() > 0 ) {
						int traces = P.traces.size();
						int storedBytes = traces * recordSize;
						ByteBuffer dataBlock = ByteBuffer_Shared.buffer( 0, storedBytes );
						for ( int t = 0; t < P.traces.size(); t++ ) {
							ScaledTrace R = P.traces.get( t );
							int startIndex = t * recordSize;
							dataBlock.putInt( startIndex + 0, cdpSync );
							dataBlock.putInt( startIndex + 4, R.cdpNumber );
							dataBlock.putInt( startIndex + 8, R.traceNumber );
							dataBlock.putFloat( startIndex + 12, R.scale );
							dataBlock.putInt( startIndex + 16, R.positionNumber );
							int dataStart = startIndex + headerSize;
							for ( int s = 0; s < R.samples.length; s++ ) {
								try {
									int si = dataStart + 2 * s;
									dataBlock.putShort( si, R.samples[ s ] );
								} catch ( Exception ex ) {
									throw ex;
								}
							}
						}
						java.io.RandomAccessFile raf = new java.io.RandomAccessFile( P.filePath, stringTable[ 24 ] );
						long end = raf.length();
						raf.seek( end );
						raf.write( dataBlock.array(), 0, storedBytes );
						raf.close();
						P.traces.clear();
					}
				} catch ( Exception ex ) {
					throw ex;
				}
			}
		} catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
        }
    }


    /**
     * Load an existing seismic line from disk.
     *
     * @param newName Path of the line to load
     * @throws Exception if the linePath cannot be accessed
     */

    public SeismicLine( final String newName ) throws Exception {
        try {
            linePath = newName;
            lineName = Tools_FileSystem.getObjectName( linePath );
            lineDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 20 ] );
            headerPath = linePath + "" + stringTable[ 12 ];
            workDir = Tools_FileSystem.confirmSubDirectoryExists( linePath, stringTable[ 15 ] );
            index = new SeismicBinIndex( workDir );

// read the header file
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile( headerPath, stringTable[ 3 ] );
            int count = raf.readInt();
            try {
                if ( count != 5777222 ) {
                    raf.close();
                    throw new Exception( stringTable[ 8 ] );
                }
            } catch ( Exception ex ) {
                throw ex;
            }
            formatVersion = raf.readInt();
            ByteBuffer_Shared.buffer( 0, headerBytes );

            try {
                if ( ( formatVersion == 1000 ) || ( formatVersion == 1001 ) ) {
                    sampleInterval = raf.readFloat();
                    sampleCount = raf.readInt();
                    recordSize = headerSize + 2 * sampleCount;
                    count = raf.readInt();
                    azimuth = raf.readDouble();
                    minStep = raf.readDouble();
                    stepSize = raf.readDouble();
                    totalLength = raf.readDouble();
                    startX = raf.readDouble();
                    startY = raf.readDouble();
                    endX = raf.readDouble();
                    endY = raf.readDouble();
                    double dx = ( endX - startX ) / ( count - 1 );
                    double dy = ( endY - startY ) / ( count - 1 );

                    for ( int t = 0; t < count; t++ ) {
                        LinePoint P = new LinePoint();

// the point header is read lazily when the point's traces are first loaded
                        try {
                            P.filePath = linePath + "" + String.format( stringTable[ 36 ], t );
                            P.posX = startX + t * dx;
                            P.posY = startY + t * dy;
                            P.recordCount = -9999;
                            P.traceIndex = -9999;
                            points.add( P );
                        } catch ( Exception ex ) {
                            throw ex;
                        }
                    }
                } else {
                    raf.close();
                    throw new Exception( stringTable[ 32 ] );
                }
            } catch ( Exception ex ) {
                throw ex;
            }
            raf.close();
            initDirectories();
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


/**
 * Validate a name
 *
 * @param name A string to validate as a valid name
 * @return True if valid and not yet in use, false otherwise
 */

    public boolean validateName( String name ) {
        try {
            if ( name == null ) {
                JOptionPane.showMessageDialog( null, stringTable[ 10 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }
            if ( name.length() < 3 ) {
                JOptionPane.showMessageDialog( null, stringTable[ 19 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }
            if ( !Tools_Strings.isAlphaNumeric( name, true, false ) ) {
                JOptionPane.showMessageDialog( null, stringTable[ 14 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }
            if ( Tools_Strings.startsWithNumber( name ) ) {
                JOptionPane.showMessageDialog( null, stringTable[ 21 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }
            String path = resolvePath( name );
            if ( !Tools_FileSystem.exists_path( path ) ) {
                return true;
            } else {
                JOptionPane.showMessageDialog( null, stringTable[ 22 ], "", JOptionPane.ERROR_MESSAGE );
                return false;
            }
        } catch ( Exception ex ) { ExceptionMonitor.add( ex ); }
        return false;
    }


    public void onUpdate() {

    }




/**
 * Each LinePoint is one location along the linePath.
 */

    public static class LinePoint {

        public double posX, posY;
        public int traceIndex = 0;
        public int recordCount = 0;
        public String filePath;
        public ArrayList<ScaledTrace> traces = new ArrayList<ScaledTrace>();

        public LinePoint() {
        }

    }


	private static String[] stringCache;

	public static void setStringCache(String[] cache) {
		SeismicLine.stringCache = cache;
	}

	public static String[] getStringCache() {
		return SeismicLine.stringCache;
	}

	private static final String[] stringTable;

	// decodes the string table from two encoded parts
	static {
		String[] decoded = new String[39];
		int filled = 0;
		String key = "";
		int keyLen = key.length();
		setStringCache(null);
		char c = '\u0006';
		int start = -1;
		int seed = 98;
		boolean secondPart = false;
		while (true) {
			start++;
			String sub = key.substring(start, start + c);
			char[] arr = sub.toCharArray();
			for (int i = 0; i < arr.length; i++) {
				int mix;
				switch (i % 7) {
					case 0:
						mix = 87;
						break;
					case 1:
						mix = 121;
						break;
					case 2:
						mix = 53;
						break;
					case 3:
						mix = 96;
						break;
					case 4:
						mix = 94;
						break;
					case 5:
						mix = 28;
						break;
					default:
						mix = 21;
						break;
				}
				arr[i] = (char) (arr[i] ^ (seed ^ mix));
			}
			decoded[filled++] = new String(arr).intern();
			if ((start += c) < keyLen) {
				c = key.charAt(start);
				continue;
			}
			if (secondPart) {
				break;
			}
			key = "";
			keyLen = key.length();
			c = '\u000e';
			start = -1;
			seed = 106;
			secondPart = true;
		}
		stringTable = decoded;
		headerFileName = stringTable[1];
	}

}
