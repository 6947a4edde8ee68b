/*
 * Converts between world coordinates and a rotated grid of inline and crossline numbers, and
 * tracks the inline and crossline range covered by sets of points. The geometry is set through the
 * constructors, the setters or the two read methods, and each of these calls computeInternals,
 * which clamps the settings and caches the sine, cosine and inverse values used by the
 * conversions. Each conversion writes its result into public fields such as Inline, Crossline,
 * WorldX and GridX rather than returning it, so callers read them right after the call. The range
 * finder reuses setWorldLocation to widen the min and max bounds point by point.
 */
package com.SoldeBex.Math;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.geom.Point2D;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.List;

public class Grid3D_Conversion implements Serializable
{

    /**
     * World position of the grid origin, which is the point where inline m_inlineAtOrigin and
     * crossline m_crosslineAtOrigin lie.
     */
    public double m_worldCoordAtOriginX= 0;
    public double m_worldCoordAtOriginY= 0;
    
    public int m_inlineAtOrigin= 0;
    public int m_crosslineAtOrigin= 0;

    /**
     * Step in line number between neighbouring bins, so bin index k maps to line m_inlineAtOrigin
     * + k * m_inlineIncrement.
     */
    public int m_inlineIncrement= 1;
    public int m_crosslineIncrement= 1;

    /**
     * Width of one bin in world units. computeInternals raises any value below 10 to 10.
     */
    public double m_inlineBinSize= 25.0f;
    public double m_crosslineBinSize= 25.0f;
    
    /**
     * Rotation of the grid axes in radians, since it is passed to Math.cos and Math.sin.
     */
    public double m_inlineAngle= 0.0f;

    public double inlineAngle(){ return( m_inlineAngle); }
    public void setInlineAngle( double a){ m_inlineAngle= a; computeInternals( true); }
    public void setInlineAtOrigin( int i){ m_inlineAtOrigin= i;}
    public int inlineAtOrigin(){ return( m_inlineAtOrigin); }
    public void setCrosslineAtOrigin( int i){ m_crosslineAtOrigin= i;}
    public int crosslineAtOrigin(){ return( m_crosslineAtOrigin); }
    public int crosslineIncrement(){ return( m_crosslineIncrement); }
    public int inlineIncrement(){ return( m_inlineIncrement); }

    /**
     * Caches filled by computeInternals. Writing the public fields directly leaves these stale
     * until computeInternals runs again.
     */
    protected double m_cosineInlineAngle= 0.0f;
    protected double m_sineInlineAngle= 0.0f;

    protected double m_inverseInlineIncrement= 1.0f;
    protected double m_inverseCrosslineIncrement= 1.0f;
    protected double m_inverseInlineBinSize= 1.0f;
    protected double m_inverseCrosslineBinSize= 1.0f;

    /**
     * Line bounds, set either by setBinCounts or by the range finder, whichever ran last.
     */
    protected int m_minInline;
    protected int m_maxInline;
    protected int m_numInline;

    protected int m_minCrossline;
    protected int m_maxCrossline;
    protected int m_numCrossline;
    
    /**
     * Sets the bounds to start at 0, e.g. numX 200 gives inline 0..199. It leaves m_inlineAtOrigin
     * alone, so these bounds may differ from the lines that setWorldLocation produces.
     */
    public void setBinCounts( int numX, int numY){
        
        m_minInline= 0;
        m_minCrossline= 0;

        m_numInline= numX;
        m_numCrossline= numY;

        m_maxInline= m_minInline+ (m_numInline-1);
        m_maxCrossline= m_minCrossline+ (m_numCrossline-1);
        
    }
    public int inlineMin(){ return( m_minInline); }
    public int inlineMax(){ return( m_maxInline); }
    public int crosslineMin(){ return( m_minCrossline); }
    public int crosslineMax(){ return( m_maxCrossline); }

    /**
     * Smallest rotated offsets from the origin seen by the range finder, and the world position of
     * that rotated corner.
     */
    public double MinGridX;
    public double MinGridY;
    public double WorldCoordAtMinCornerY;
    public double WorldCoordAtMinCornerX;

    /**
     * Uses sentinel extremes so that the first added point sets every bound. Until a point is
     * added, max < min and numInline returns 0. The corner world coordinates are not reset here.
     */
    public void prepareRangeFinder()
    {

        MinGridX= Double.MAX_VALUE;
        MinGridY= Double.MAX_VALUE;
        m_minCrossline= Integer.MAX_VALUE;
        m_maxCrossline= Integer.MIN_VALUE;
        m_minInline= Integer.MAX_VALUE;
        m_maxInline= Integer.MIN_VALUE;

    }

    /**
     * Converts the point to lines through setWorldLocation and widens the bounds. As a side
     * effect, this overwrites the public conversion result fields.
     */
    public void addToRangeFinder( double x, double y)
    {

        setWorldLocation( x, y);

        m_minInline= Math.min( m_minInline, this.Inline);
        m_maxInline= Math.max( m_maxInline, this.Inline);

        m_minCrossline= Math.min( m_minCrossline, this.Crossline);
        m_maxCrossline= Math.max( m_maxCrossline, this.Crossline);
        
        MinGridX= Math.min( MinGridX, GridX);
        MinGridY= Math.min( MinGridY, GridY);

        // Recomputed on each call from the current minima, using the same grid-to-world rotation
        // as setInlineCrossline.
        WorldCoordAtMinCornerX= m_worldCoordAtOriginX+ m_cosineInlineAngle* MinGridX- m_sineInlineAngle* MinGridY;
        WorldCoordAtMinCornerY= m_worldCoordAtOriginY+ m_cosineInlineAngle* MinGridY+ m_sineInlineAngle* MinGridX;

    }

    /**
     * Adds the four corners of a square that extends buffer world units on each side of the point,
     * along the world axes. The range therefore grows by about buffer in every direction, even
     * when the grid is rotated.
     */
    public void addToRangeFinder( double x, double y, double buffer)
    {

        addToRangeFinder( x- buffer, y- buffer);
        addToRangeFinder( x- buffer, y+ buffer);
        addToRangeFinder( x+ buffer, y- buffer);
        addToRangeFinder( x+ buffer, y+ buffer);

    }

    /**
     * Counts every integer line number between the bounds, e.g. min 100 and max 140 gives 41,
     * whatever the increment. It reads the range bounds, not m_numInline.
     */
    public int numInline()
    {

        if( this.m_maxInline< this.m_minInline)
        {

            return( 0);

        }

        return( (this.m_maxInline- this.m_minInline)+ 1);

    }

    public int numCrossline()
    {

        if( this.m_maxCrossline< this.m_minCrossline)
        {

            return( 0);

        }

        return( (this.m_maxCrossline- this.m_minCrossline)+ 1);

    }

    /**
     * Key names used by save(String) and read(String). Both methods must keep using the same key
     * names.
     */
    public static final String FileName= "GridDefinition3D.xml";
    public static final String OriginX= "OriginX";
    public static final String OriginY= "OriginY";
    public static final String OriginInline= "OriginInline";
    public static final String OriginCrossline= "OriginCrossline";
    public static final String InlineIncrement= "InlineIncrement";
    public static final String CrosslineIncrement= "CrosslineIncrement";
    public static final String InlineSize= "InlineSize";
    public static final String CrosslineSize= "CrosslineSize";
    public static final String Angle= "Angle";

    public Grid3D_Conversion(){

        computeInternals( true);
        prepareRangeFinder();
        
    }

    /**
     * computeInternals clamps the increments and bin sizes given here, then the range is left
     * empty.
     */
    public Grid3D_Conversion(
        double worldCoordAtOriginX,
        double worldCoordAtOriginY,
        int inlineAtOrigin,
        int crosslineAtOrigin,
        int inlineIncrement,
        int crosslineIncrement,
        double inlineBinSize,
        double crosslineBinSize,
        double angle)
    {

        m_worldCoordAtOriginX= worldCoordAtOriginX;
        m_worldCoordAtOriginY= worldCoordAtOriginY;

        m_inlineAtOrigin= inlineAtOrigin;
        m_crosslineAtOrigin= crosslineAtOrigin;

        m_inlineIncrement= inlineIncrement;
        m_crosslineIncrement= crosslineIncrement;

        m_inlineBinSize= inlineBinSize;
        m_crosslineBinSize= crosslineBinSize;

        m_inlineAngle= angle;

        computeInternals( true);
        prepareRangeFinder();

    }

    /**
     * Copies only the geometry. The range bounds and the last conversion results are not copied,
     * so the clone starts with an empty range.
     */
    @Override
    public Grid3D_Conversion clone()
    {

        Grid3D_Conversion g= new Grid3D_Conversion();

        g.m_worldCoordAtOriginX= this.m_worldCoordAtOriginX;
        g.m_worldCoordAtOriginY= this.m_worldCoordAtOriginY;

        g.m_inlineAtOrigin= this.m_inlineAtOrigin;
        g.m_crosslineAtOrigin= this.m_crosslineAtOrigin;

        g.m_inlineIncrement= this.m_inlineIncrement;
        g.m_crosslineIncrement= this.m_crosslineIncrement;

        g.m_inlineBinSize= this.m_inlineBinSize;
        g.m_crosslineBinSize= this.m_crosslineBinSize;

        g.m_inlineAngle= this.m_inlineAngle;

        g.computeInternals( true);

        return( g);

    }

    /**
     * Like every setter that calls computeInternals(true), this clears the range found so far.
     */
    public void setBinSize( double inlineBinSize, double crosslineBinSize)
    {

        m_inlineBinSize= inlineBinSize;
        m_crosslineBinSize= crosslineBinSize;

        computeInternals( true);

    }

    public double crosslineBinSize(){ return( m_crosslineBinSize); }
    public double inlineBinSize(){ return( m_inlineBinSize); }

    public void setOrigin( double ox, double oy)
    {

        m_worldCoordAtOriginX= ox;
        m_worldCoordAtOriginY= oy;

        computeInternals( true);

    }

    public double originX(){ return( m_worldCoordAtOriginX); }
    public double originY(){ return( m_worldCoordAtOriginY); }

    /**
     * Reads the 64-byte layout written by save(RandomAccessFile): marker int, version int, four
     * ints and then five doubles. The field order must match save exactly.
     */
    public void read( RandomAccessFile rf)
        throws Exception
    {

        try{

            int magic= rf.readInt();
            if( 1000923!= magic){throw new Exception( "1000923 != magic");}


            int version= rf.readInt();
            if( version!=1000){ throw new Exception( "bad version");}

            m_inlineAtOrigin= rf.readInt();
            m_crosslineAtOrigin= rf.readInt();

            m_inlineIncrement= rf.readInt();
            m_crosslineIncrement= rf.readInt();

            m_worldCoordAtOriginX= rf.readDouble();
            m_worldCoordAtOriginY= rf.readDouble();

            m_inlineBinSize= rf.readDouble();
            m_crosslineBinSize= rf.readDouble();
            m_inlineAngle= rf.readDouble();

            computeInternals( true);


        }catch( Exception ex){

            ExceptionMonitor.add( ex);

            // The error is logged and then rethrown, unlike in save, where it is only logged.
            throw( ex);

        }

    }

    /**
     * Failures are only logged, so the caller cannot tell whether the write was partial.
     */
    public void save( RandomAccessFile rf)
    {

        try{

            int magic= 1000923;
            int version= 1000;

            rf.writeInt( magic);
            rf.writeInt( version);

            if( version== 1000){

                rf.writeInt( m_inlineAtOrigin);
                rf.writeInt( m_crosslineAtOrigin);

                rf.writeInt( m_inlineIncrement);
                rf.writeInt( m_crosslineIncrement);

                rf.writeDouble( m_worldCoordAtOriginX);
                rf.writeDouble( m_worldCoordAtOriginY);

                rf.writeDouble( m_inlineBinSize);
                rf.writeDouble( m_crosslineBinSize);
                rf.writeDouble( m_inlineAngle);

            }

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }

    public void save( String fileName)
    {

        try{

            ParameterTree tree= new ParameterTree();

            tree.int_put( OriginInline, m_inlineAtOrigin);
            tree.int_put( OriginCrossline, m_crosslineAtOrigin);

            tree.int_put( InlineIncrement, m_inlineIncrement);
            tree.int_put( CrosslineIncrement, m_crosslineIncrement);

            tree.double_put( OriginX, m_worldCoordAtOriginX);
            tree.double_put( OriginY, m_worldCoordAtOriginY);

            tree.double_put( InlineSize, m_inlineBinSize);
            tree.double_put( CrosslineSize, m_crosslineBinSize);
            tree.double_put( Angle, m_inlineAngle);

            tree.save( fileName);

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }

    /**
     * Keys that are missing default to 0, and computeInternals then lifts such increments to 1 and
     * bin sizes to 10. Errors are logged, and any fields already assigned keep their new values.
     */
    public void read( String fileName)
    {

        try{

            ParameterTree tree= new ParameterTree();

            tree.read( fileName);

            m_inlineAtOrigin= tree.int_get( OriginInline, 0);
            m_crosslineAtOrigin= tree.int_get( OriginCrossline, 0);

            m_inlineIncrement= tree.int_get( InlineIncrement, 0);
            m_crosslineIncrement= tree.int_get( CrosslineIncrement, 0);

            m_worldCoordAtOriginX= tree.double_get( OriginX, 0.0);
            m_worldCoordAtOriginY= tree.double_get( OriginY, 0.0);

            m_inlineBinSize= tree.double_get( InlineSize, 0.0);
            m_crosslineBinSize= tree.double_get( CrosslineSize, 0.0);
            m_inlineAngle= tree.double_get( Angle, 0.0);

            computeInternals( true);

        }catch( Exception ex){

            ExceptionMonitor.add( ex);

        }

    }
    
    /**
     * Must run after any change to increments, bin sizes or angle, because every conversion reads
     * the cached inverses and trig values. Passing true also empties the range.
     */
    public void computeInternals( boolean prepRangeFinder)
    {

        try{

            // increments are at least 1 and bin sizes at least 10
            m_inlineIncrement= Math.max( m_inlineIncrement, 1);
            m_inverseInlineIncrement= 1.0/ m_inlineIncrement;

            m_crosslineIncrement= Math.max( m_crosslineIncrement, 1);
            m_inverseCrosslineIncrement= 1.0/ m_crosslineIncrement;

            m_cosineInlineAngle= Math.cos( m_inlineAngle);
            m_sineInlineAngle= Math.sin( m_inlineAngle);

            m_inlineBinSize= Math.max( 10, m_inlineBinSize);
            m_crosslineBinSize= Math.max( 10, m_crosslineBinSize);

            m_inverseInlineBinSize= 1.0f/ m_inlineBinSize;
            m_inverseCrosslineBinSize= 1.0f/ m_crosslineBinSize;

            if( prepRangeFinder)
            {

                this.prepareRangeFinder();

            }

        }catch( Exception error){

            ExceptionMonitor.add( error);

        }

    }

    /**
     * Results of the last conversion call. Each call overwrites them, so read them before
     * converting again.
     */
    public double WorldX;
    public double WorldY;
    public double GridX;
    public double GridY;

    public int InlineIndex;
    public int CrosslineIndex;
    public int Inline;
    public int Crossline;
    public int InlineGridIndex;
    public int CrosslineGridIndex;

    /**
     * Subtracts the origin, rotates by the inline angle into grid axes, and snaps to the nearest
     * bin. Example with origin (1000,2000), angle 0, 25-unit bins, inline origin 100 and increment
     * 2: the point (1050,2012) gives GridX 50 and GridY 12, so the inline index is 2 and the
     * crossline index is 0, giving inline 104.
     */
    public void setWorldLocation( double worldX, double worldY)
    {

        try{

            WorldX= worldX;
            WorldY= worldY;

            double dx= worldX- m_worldCoordAtOriginX;
            double dy= worldY- m_worldCoordAtOriginY;

            // rotate the offset from the origin into grid axes
            GridY= m_cosineInlineAngle* dy- m_sineInlineAngle* dx;
            GridX= m_cosineInlineAngle* dx+ m_sineInlineAngle* dy;
            
            // Math.round rounds halves upward, so a point exactly halfway between bins goes to the
            // higher index.
            InlineIndex= (int)Math.round( GridX*
                m_inverseInlineBinSize);
            CrosslineIndex= (int)Math.round( GridY*
                m_inverseCrosslineBinSize);

            Inline= m_inlineAtOrigin+ m_inlineIncrement* InlineIndex;
            Crossline= m_crosslineAtOrigin+ m_crosslineIncrement* CrosslineIndex;

            // Offsets from the current lower bounds, for indexing arrays sized by the range.
            InlineGridIndex= Inline- m_minInline;
            CrosslineGridIndex= Crossline- m_minCrossline;

        }catch( Exception error){

            ExceptionMonitor.add( error);

        }

    }

    /**
     * Inverse of setWorldLocation for whole line numbers: the bin index is found from the line,
     * then scaled by the bin size and rotated back into world axes.
     */
    public void setInlineCrossline( int i, int c)
    {

        try{

            Inline= i;
            Crossline= c;
            
            InlineIndex= (Inline- m_inlineAtOrigin)/ m_inlineIncrement;
            CrosslineIndex= (Crossline- m_crosslineAtOrigin)/ m_crosslineIncrement;
            
            GridX= InlineIndex* m_inlineBinSize;
            GridY= CrosslineIndex* m_crosslineBinSize;

            WorldX= m_worldCoordAtOriginX+ GridX* m_cosineInlineAngle- GridY* m_sineInlineAngle;
            WorldY= m_worldCoordAtOriginY+ GridX* m_sineInlineAngle+ GridY* m_cosineInlineAngle;

        }catch( Exception error){

            ExceptionMonitor.add( error);

        }

    }

    /**
     * Accepts fractional lines and does no rounding, e.g. inline 104 with origin 100, increment 2
     * and bin 25 gives GridX 50. The method also overwrites GridX and GridY.
     */
    public double getWorldY( double inline, double crossline)
    {

        try{
            
            GridX= (inline- m_inlineAtOrigin)* this.m_inverseInlineIncrement* m_inlineBinSize;
            GridY= (crossline- m_crosslineAtOrigin)* this.m_inverseCrosslineIncrement* m_crosslineBinSize;

            return( m_worldCoordAtOriginY+ m_cosineInlineAngle* 
                GridY+ m_sineInlineAngle* GridX);

        }catch( Exception error){

            ExceptionMonitor.add( error);

        }

        return( 0);

    }

     public double getWorldX( double inline, double crossline)
    {

        try{

            GridX= (inline- m_inlineAtOrigin)* this.m_inverseInlineIncrement* m_inlineBinSize;
            GridY= (crossline- m_crosslineAtOrigin)* this.m_inverseCrosslineIncrement* m_crosslineBinSize;

            return( m_worldCoordAtOriginX+ m_cosineInlineAngle* 
                GridX- m_sineInlineAngle* GridY);

        }catch( Exception error){

            ExceptionMonitor.add( error);

        }

        return( 0);

    }
     
    public int getMinInline(){ return( m_minInline); }
    public int getMinCrossline(){ return( m_minCrossline); }
    public int getMaxInline(){ return( m_maxInline); }
    public int getMaxCrossline(){ return( m_maxCrossline); }
    
    public int getCrosslineIncrement(){ return( m_crosslineIncrement); }
    public int getInlineIncrement(){ return( m_inlineIncrement); }
    
    /**
     * Returns the counts stored by setBinCounts, which can differ from numInline and numCrossline
     * because those derive from the current bounds.
     */
    public int getNumInline(){ return( m_numInline); }
    public int getNumCrossline(){ return( m_numCrossline); }
    
    /**
     * Replaces the range with one that covers every point padded by buffer. An empty list leaves
     * the range empty, so numInline returns 0.
     */
    public void setGridRangeFromPoints( 
        final List<Point2D.Double> points,
            double buffer) throws Exception
    {
        
        try
        {

            int nPoints= points.size();

            prepareRangeFinder();

            for( int n= 0; n< nPoints; n++)
            {

                Point2D.Double point= points.get( n);

                double x= point.x;
                double y= point.y;

                addToRangeFinder( x, y, buffer);

            }
        
        }catch( Exception ex){
            
            throw( ex);
            
        }

    }
    
}
