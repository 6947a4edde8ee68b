/*
 * Holds refraction picks (offset, arrival time) taken at one world location, turns them into a
 * flat-layered velocity/depth model, and paints the picks or the model through the Java2D paint
 * interface. Picks come in through addPick or the file constructor. computeGliModel must run after
 * that, because it fills the velocity, top/bottom, thickness and per-refractor time/distance
 * arrays that getTravelTime_GliModel, getVelocityFromDepth_GliModel, the paint methods and
 * Java2D_RangeWorld read. All of these read the layer count N from the project singleton on every
 * use, so N must match the value used when the model was computed; picks 0..N and layers 0..N are
 * used.
 */
package com.BrasaLin.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

//-----------------------------------------------------------------------------------------------------
public class GliInteractiveModel_SingleLocation implements Java2D_PaintableInterface
//-----------------------------------------------------------------------------------------------------
{

    /**
     * When true, addPick, computeGliModel and Java2D_PaintPicks print trace lines to standard
     * output.
     */
    public boolean Permanent = true;

    /**
     * Written by save and read by the file constructor; no computation in this class uses them.
     */
    public double WorldX;   // Sampling location
    public double WorldY;
    public double WorldZ;

    public int     BasemapPixelX;  // Pixel position when painted in basemap
    public int     BasemapPixelY;

    /**
     * When set, Java2D_PaintPicks plots times reduced by offset / VelocityLMO, with VelocityLMO in
     * offset units per second.
     */
    public boolean ApplyLMO      = false;
    public double  VelocityLMO   = 5000.0;

    //***************************************
    //  Model data
    //***************************************
    protected boolean m_travelTimesValid  = false;
    /**
     * Set true only by computeGliModel. It is cleared by addPick, at the start of computeGliModel,
     * and by getVelocityFromDepth_GliModel when no layer holds the requested depth.
     */
    protected boolean m_modelValid        = false;
    protected String  m_reasonNotValid    = "";

    /**
     * Pick storage, with times in seconds. The capacity of 100 is the pick limit: addPick drops
     * extra picks, and the file constructor fails on a stored count above it.
     */
    protected double[] m_pickedOffset  = new double[100];
    protected double[] m_pickedTime    = new double[100];

    /**
     * m_velocity[0] is the direct-arrival velocity from pick 0, and m_velocity[l] for l ≥ 1 is the
     * slope velocity between picks l-1 and l. m_top and m_bottom hold the depths of each layer,
     * and m_thickness holds the thicknesses.
     */
    protected double[] m_velocity    = new double[100];
    protected double[] m_top         = new double[100];
    protected double[] m_bottom      = new double[100];
    protected double[] m_thickness   = new double[500];

    /**
     * Number of leading pick entries in use. Picks are used in the order they were added, so picks
     * l-1 and l define the velocity of layer l.
     */
    protected int      m_validPickCount = 0;

    /**
     * For refractor l+1, m_SRTime[l] is the one-way slant time in seconds and m_SRDistance[l] the
     * horizontal distance covered while crossing layers 0..l at that refractor's critical angle.
     * Its head-wave time at offset x is then 2·m_SRTime[l] + (x − 2·m_SRDistance[l]) /
     * m_velocity[l+1].
     */
    protected double[] m_SRTime       = new double[100];
    protected double[] m_SRDistance   = new double[100];

    public int validPickCount()     { return m_validPickCount; }
    public boolean modelValid()     { return m_modelValid; }
    public String reasonNotValid()  { return m_reasonNotValid; }

    /**
     * Only resets the count. Stored values and the validity flags are left as they are, so a
     * previously valid model stays paintable until computeGliModel runs again.
     */
    public void clearPicks()
    //--------------------
    {
        m_validPickCount = 0;
    }

    public void addPick(                        // Add a gli pick
    //------------------
                                double offset,  // offset and arrival time are
                                double time )   // given directly from cursor
    {
        try
        {
            if( Permanent ) System.out.println("Permanent:  addPick");
            // Any new pick invalidates the model, so painting and depth queries stop until
            // computeGliModel is called again.
            m_travelTimesValid = false;
            m_modelValid       = false;
            m_reasonNotValid   = "Offset, time pick added";
            // Once 100 picks are stored, further picks are dropped silently, even though the model
            // has already been marked invalid.
            if( m_validPickCount >= m_pickedOffset.length ) return;  // Ignore overflow

            m_pickedOffset[m_validPickCount] = offset;
            // For example, a cursor time of 50 ms is stored as 0.05 s, so computed velocities are
            // in offset units per second.
            m_pickedTime[m_validPickCount] = .001 * time; // Cursor time is mSec, stored in sec

            m_validPickCount ++;
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //*****************************************************
    // Construction and file input/output
    //*****************************************************
    public GliInteractiveModel_SingleLocation()
    //-------------------------------------------
    {
    }

    /**
     * Reads the layout written by save: an int version of 1000, three doubles for the location, an
     * int pick count, then offset/time pairs with times already in seconds. A read failure or any
     * other version is logged and rethrown, so the caller gets no object. Only picks are stored,
     * so computeGliModel must be run after loading.
     */
    public GliInteractiveModel_SingleLocation(      // Construct an existing model
    //----------------------------------------
                                RandomAccessFile file )
        throws Exception
    {
        try
        {
            int version = file.readInt();
            if( version != 1000 ) throw new Exception("Bad version");

            WorldX = file.readDouble();
            WorldY = file.readDouble();
            WorldZ = file.readDouble();

            m_validPickCount = file.readInt();

            // A stored count above 100 overruns the pick arrays; that exception is also logged and
            // rethrown.
            for( int i = 0; i < m_validPickCount; i++ )
            {
                m_pickedOffset[i] = file.readDouble();
                m_pickedTime[i]   = file.readDouble();
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Writes the format read by the file constructor. I/O errors are logged and swallowed, so the
     * caller cannot tell whether the write completed.
     */
    public void save(                           // Save existing model
    //---------------
                            RandomAccessFile file )
    {
        try
        {
            int version = 1000;
            file.writeInt(version);

            if( version == 1000 )
            {
                file.writeDouble(WorldX);
                file.writeDouble(WorldY);
                file.writeDouble(WorldZ);

                file.writeInt( m_validPickCount );
                for( int i = 0; i < m_validPickCount; i++ )
                {
                    file.writeDouble( m_pickedOffset[i] );
                    file.writeDouble( m_pickedTime[i] );
                }
            }
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //***************************************************************
    // Compute a gli model
    //***************************************************************
    public void computeGliModel(            // Compute a small range SR gli model
    //--------------------------
                                    boolean debug )
    {
        // Pick 0 gives the top velocity and each later pick pair gives a deeper, faster layer.
        // Each thickness is chosen so that successive refractor travel-time lines meet at the
        // picked break offsets. On any early return m_modelValid stays false and m_reasonNotValid
        // says why; exceptions are logged and also leave it false.
        try
        {
            if( Permanent ) System.out.println("Permanent:  computeGliModel");


            m_travelTimesValid = false;
            m_modelValid       = false;

            if( m_validPickCount < 1 )
            {
                m_reasonNotValid = "Nothing is picked";
                return;
            }

            //****************************************************************
            // Check that velocities increase
            //****************************************************************
            m_velocity[0] = m_pickedOffset[0] / m_pickedTime[0];

            // With no layers below the top one, a fixed thickness of 200 gives the model a depth
            // extent to paint. m_SRTime and m_SRDistance are not filled, and the travel-time loop
            // does not read them when N is 0.
            if( RefractionStaticsProject.singleton().gliNewModelLayerCount() <= 0 )
            {
                m_modelValid = true;
                m_thickness[0] = 200.0;
                m_top[0] = 0.0;
                m_bottom[0] = m_top[0] + m_thickness[0];
                return;
            }

            int pause = 0;

            double deltaOffset, deltaTime;

            // N layers below the top need picks 0..N, that is N+1 picks; any further picks are
            // ignored.
            if( m_validPickCount < RefractionStaticsProject.singleton().gliNewModelLayerCount() + 1 )
            {
                m_reasonNotValid = "Not enough picks for the layer count";
                return;
            }

            for( int l = 1; l <= RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                deltaOffset = m_pickedOffset[l] - m_pickedOffset[l-1];
                deltaTime   = m_pickedTime[l]   - m_pickedTime[l-1];
                m_velocity[l] = deltaOffset / deltaTime;

                // Each layer must be at least 0.05% faster than the one above; after 2000, for
                // example, the next must reach 2001. This also keeps v[l+1]² − v[l]² positive, so
                // the square roots and divisions below stay defined.
                if( m_velocity[l] < 1.0005 * m_velocity[l-1] )
                {
                    m_reasonNotValid = "Picked velocities do not increase in time";
                    return;
                }
            }

            //****************************************************************
            // Compute thicknesses on successively deeper layers
            //****************************************************************
            double[] v  = m_velocity;
            double[] x  = m_pickedOffset;
            double[] h  = m_thickness;
            double[] t  = m_SRTime;
            double[] d  = m_SRDistance;

            double num, denom;
            double upperTime, layerTime, upperSumT, upperSumD, factor;

            //****************************************************************
            // Compute layered datum
            //****************************************************************
            num   = x[0] * Math.sqrt(v[1]*v[1] - v[0]*v[0]);
            denom = 2.0 * (v[1] + v[0]);
            h[0]  = num / denom;
            t[0]  = h[0] / (v[0] * Math.sqrt(1.0 - v[0]*v[0]/(v[1]*v[1])));
            d[0]  = h[0] * Math.sqrt(v[0]*v[0]/(v[1]*v[1]-v[0]*v[0]));


            m_top[0] = 0.0;
            m_bottom[0] = m_top[0] + h[0];
            m_top[1] = m_bottom[0];
            // Layer 1's bottom is a placeholder 10% below its top; when N ≥ 2 the loop replaces it
            // with the computed thickness.
            m_bottom[1] = 1.1 * m_top[1];
            h[1] = m_bottom[1] - m_top[1];


            //****************************************************************
            // Compute routine layered datum
            //****************************************************************
            for( int layer = 1; layer < RefractionStaticsProject.singleton().gliNewModelLayerCount(); layer++ )
            {
                // For each deeper layer, h[layer] is solved so that the head wave on refractor
                // layer+1 arrives at break offset x[layer] at the same time as the head wave on
                // refractor layer (upperTime). layerTime is the straight-line part x/v[layer+1].
                // upperSumT and upperSumD add the slant time and horizontal distance through the
                // layers above, taken at refractor layer+1's angle.
                upperTime = 2.0 * t[layer-1] + (x[layer]  - 2.0 * d[layer-1])/ v[layer];
                layerTime = x[layer] / v[layer+1];

                upperSumT = 0.0;
                upperSumD = 0.0;
                for( int i = 0; i < layer; i++)
                {
                    upperSumT += h[i] / (v[i] * Math.sqrt(1.0 - (v[i]*v[i])/(v[layer+1]*v[layer+1])));
                    upperSumD += h[i] * Math.sqrt((v[i]*v[i])/(v[layer+1]*v[layer+1] - v[i]*v[i]));
                }

                // factor is A − B/v[layer+1], where A = sqrt(v2²/(v2²−v1²))/v1 is this layer's
                // slant time per unit thickness and B = sqrt(v1²/(v2²−v1²)) its horizontal
                // distance per unit thickness, with v1 = v[layer] and v2 = v[layer+1].
                factor = (Math.sqrt(v[layer+1]*v[layer+1]/(v[layer+1]*v[layer+1]-v[layer]*v[layer])) / v[layer]) -
                         (Math.sqrt(v[layer]*v[layer]/(v[layer+1]*v[layer+1]-v[layer]*v[layer])) / v[layer+1]);

                // Solves upperTime = layerTime + 2(upperSumT + h·A) − 2(upperSumD +
                // h·B)/v[layer+1] for h.
                h[layer] = (( upperTime - layerTime) / 2.0 - upperSumT + upperSumD / v[layer+1]) / factor;

                // Cumulative values down to refractor layer+1, read by getTravelTime_GliModel and
                // by the next iteration's upperTime.
                t[layer] = upperSumT + h[layer] * (Math.sqrt(v[layer+1]*v[layer+1]/(v[layer+1]*v[layer+1]-v[layer]*v[layer])) / v[layer]);
                d[layer] = upperSumD + h[layer] * Math.sqrt(v[layer]*v[layer] / (v[layer+1]*v[layer+1] - v[layer]*v[layer]));

                m_bottom[layer] = m_top[layer] + h[layer];

                m_top[layer+1]  = m_bottom[layer];
                // Placeholder bottom for the next layer, 20% below its top. It stays for the
                // deepest layer, which getVelocityFromDepth_GliModel treats as extending downward
                // from its top.
                m_bottom[layer+1] = 1.2 * m_top[layer+1];
            }

            //***************************************************
            //   If you got here the model is valid
            //***************************************************
            if( debug )pause = 0;
            m_modelValid = true;
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //*******************************************
    //  Travel time from a picked small range gli
    //*******************************************
    public double getTravelTime_GliModel(  // Get a travel time in mSec
    //-----------------------------
                                        double offset ) // Offset
    {
        // Returns, in ms, the earliest of the direct arrival and each refractor's head wave. With
        // the model above at offset 300, the direct time is 0.15 s and the head wave is 2·0.01667
        // + (300 − 33.33)/4000 = 0.1 s, giving 100. It does not check m_modelValid, and it returns
        // 0 after a logged exception.
        try
        {
           double minTime = offset / m_velocity[0];

            for( int l = 0; l < RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                double time = 2.0*m_SRTime[l] + (offset -2.0*m_SRDistance[l]) / m_velocity[l+1];
                minTime = Math.min(time, minTime);
            }

             return 1000.0 * minTime;
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
        return 0;
    }

    //*******************************************
    //  Velocity from a picked small range gli
    //*******************************************
    public double getVelocityFromDepth_GliModel( // Get a layer velocity value
    //-----------------------------
                                        double depth )  // Depth
        throws Exception
    {
        // Returns the velocity of the layer whose top..bottom interval contains the depth. A depth
        // on a shared boundary gets the upper layer, because layers are tested from the top.
        try
        {
            if( !m_modelValid ) throw new Exception("Model not valid");

            //****************************************************
            // Special cases
            //****************************************************
            if( RefractionStaticsProject.singleton().gliNewModelLayerCount() == 0 ) return m_velocity[0];
            // Depths at or above the surface get the top velocity, and depths at or below the
            // deepest placeholder bottom get the deepest velocity.
            if( depth <= 0 ) return m_velocity[0];
            if( depth >= m_bottom[RefractionStaticsProject.singleton().gliNewModelLayerCount()] ) return m_velocity[RefractionStaticsProject.singleton().gliNewModelLayerCount()];

            //****************************************************
            // Return velocity for this depth
            //****************************************************
            for( int l = 0; l <= RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                if( depth >= m_top[l] && depth <= m_bottom[l] ) return m_velocity[l];
            }

            //***************************************************
            // No layer contains this depth
            //***************************************************
            m_modelValid = false;
            return 100;
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); throw ex; }
    }


    //***************************************************************************************
    // Paint the model
    //***************************************************************************************
    public Color LineColor = Color.BLUE;

    /**
     * Codes passed as supplementalData to choose what Java2D_Paint draws and what
     * Java2D_RangeWorld includes; any other value draws nothing.
     */
    public static int PaintPicks = 1000;
    public static int PaintModel = 2000;
    public static int PaintSegments = 2001;

    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData){return false;}
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData){}

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter){}

    /**
     * With a maximum level of 0, the paint methods below draw only when PaintLevel is 0.
     */
    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData){return 0;}

    @Override
    public void Java2D_Paint(                       // Paint the gli model
    //-----------------------
                        Java2D_PaintParameter paintParameter,
                        int supplementalData )
    {
        try
        {
            // An invalid model paints nothing in any mode, including the picks.
            if( !m_modelValid ) return;

            if( supplementalData == PaintPicks )        Java2D_PaintPicks(      paintParameter, supplementalData );
            else if( supplementalData == PaintModel )   Java2D_PaintModel(      paintParameter, supplementalData );
            else if( supplementalData == PaintSegments )Java2D_PaintSegments(   paintParameter, supplementalData );
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //********************************
    public void Java2D_PaintPicks(      // Paint the picked data
    //********************************
                        Java2D_PaintParameter paintParameter,
                        int supplementalData )
    {
        // Plots picks in offset/time space, with times converted back to ms. It draws a line from
        // pixel (0,0) to pick 0, then one segment between each consecutive pair up to pick N, so
        // picks beyond N are not shown.
        try
        {
            //****************************************************
            // Constrain based on supplementalData
            //****************************************************
            if( paintParameter.PaintLevel != 0 ) return;
            if(!m_modelValid ){ if( Permanent ) System.out.println("Permanent:  m_modelValid == false"); return;}

            //****************************************************
            // Set the drawing context
            //****************************************************
            Java2D_Transform    transform = paintParameter.Transform;
            Graphics2D          g2d       = paintParameter.G2D;
            g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_3 );
            g2d.setColor( Color.GREEN );

            //****************************************************
            // Get constants locally
            //****************************************************
            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();

            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            double t;
            int x, ti;
            int ix1,ix2, iy1,iy2;
            double t1, t2;
            //****************************************************
            // Paint layer attributes
            //****************************************************

            x = (int)( scaleX * m_pickedOffset[0] + shiftX );
            t = 1000.0 * m_pickedTime[0];
            // For example, a pick at offset 300 and 100 ms with VelocityLMO 5000 is plotted at 100
            // − 60 = 40 ms.
            if( ApplyLMO ) t = t - 1000.0 * m_pickedOffset[0]/VelocityLMO;
            ti = (int)(scaleY * t + shiftY );
            g2d.drawLine( 0, 0, x, ti );

            for( int i = 1; i <= RefractionStaticsProject.singleton().gliNewModelLayerCount(); i++ )
            {
                ix1 = (int)(scaleX * m_pickedOffset[i-1] + shiftX);
                ix2 = (int)(scaleX * m_pickedOffset[i]   + shiftX);
                t1  = 1000.0 * m_pickedTime[i-1];
                t2  = 1000.0 * m_pickedTime[i];
                if( ApplyLMO )
                {
                   t1  = t1 - 1000.0 * m_pickedOffset[i-1]/VelocityLMO;
                   t2  = t2 - 1000.0 * m_pickedOffset[i]/VelocityLMO;
                }
                iy1 = (int)(scaleY * t1 + shiftY );
                iy2 = (int)(scaleY * t2 + shiftY );

                g2d.drawLine( ix1, iy1, ix2, iy2 );
            }
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //********************************************************
    public void Java2D_PaintModel(      // Paint the model
    //********************************************************
                        Java2D_PaintParameter paintParameter,
                        int supplementalData )
    {
        // Draws the model as a velocity-versus-depth staircase: a horizontal step at each layer
        // bottom from v[l] to v[l+1], then a vertical line for each layer from top to bottom at
        // its velocity. Unlike the other two paint methods, it does not test m_modelValid itself
        // and relies on Java2D_Paint for that.
        try
        {
            //****************************************************
            // Constrain based on supplementalData
            //****************************************************
            if( paintParameter.PaintLevel != 0 ) return;

            //****************************************************
            // Set the drawing context
            //****************************************************
            Java2D_Transform    transform = paintParameter.Transform;
            Graphics2D          g2d       = paintParameter.G2D;
            g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_4 );
            g2d.setColor( LineColor );

            //****************************************************
            // Get constants locally
            //****************************************************
            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();

            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            int ix, ix1, ix2, iy1, iy2, iy;
            //****************************************************
            // Paint layer attributes
            //****************************************************
            for( int l = 0; l < RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                ix1 = (int)( scaleX * m_velocity[l]   + shiftX );
                ix2 = (int)( scaleX * m_velocity[l+1] + shiftX );
                iy = (int)(scaleY * m_bottom[l] + shiftY );
                g2d.drawLine( ix1, iy, ix2, iy );
            }
            for( int l = 0; l <= RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                ix  = (int)( scaleX * m_velocity[l]   + shiftX );
                iy1 = (int)(scaleY * m_top[l] + shiftY );
                iy2 = (int)(scaleY * m_bottom[l] + shiftY );
                // The deepest layer's line runs to pixel row 2000 instead of its placeholder
                // bottom, so it reads as continuing downward.
                if( l == RefractionStaticsProject.singleton().gliNewModelLayerCount() ) iy2= 2000;
                g2d.drawLine( ix, iy1, ix, iy2 );
            }
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }
    //******************************************************************
    public void Java2D_PaintSegments(   // Paint the model
    //******************************************************************
                        Java2D_PaintParameter paintParameter,
                        int supplementalData )
    {
        // Same drawing as Java2D_PaintModel with a thinner stroke. Its world range differs: it
        // extends a fixed 50 units below the deepest bottom instead of 10%.
        try
        {
            //****************************************************
            // Constrain based on supplementalData
            //****************************************************
            if( paintParameter.PaintLevel != 0 ) return;
            if(!m_modelValid )return;
            //****************************************************
            // Set the drawing context
            //****************************************************
            Java2D_Transform    transform = paintParameter.Transform;
            Graphics2D          g2d       = paintParameter.G2D;
            g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_2 );
            g2d.setColor( LineColor );

            //****************************************************
            // Get constants locally
            //****************************************************
            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();

            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            int ix, ix1, ix2, iy1, iy2, iy;
            //****************************************************
            // Paint layer attributes
            //****************************************************
            for( int l = 0; l < RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                ix1 = (int)( scaleX * m_velocity[l]   + shiftX );
                ix2 = (int)( scaleX * m_velocity[l+1] + shiftX );
                iy = (int)(scaleY * m_bottom[l] + shiftY );
                g2d.drawLine( ix1, iy, ix2, iy );
            }
            for( int l = 0; l <= RefractionStaticsProject.singleton().gliNewModelLayerCount(); l++ )
            {
                ix  = (int)( scaleX * m_velocity[l]   + shiftX );
                iy1 = (int)(scaleY * m_top[l] + shiftY );
                iy2 = (int)(scaleY * m_bottom[l] + shiftY );
                if( l == RefractionStaticsProject.singleton().gliNewModelLayerCount() ) iy2= 2000;
                g2d.drawLine( ix, iy1, ix, iy2 );
            }
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }

    //*********************************************
    @Override
    public void Java2D_RangeWorld(
    //*********************************************
                                    Range_Double    rangeX,
                                    Range_Double    rangeY,
                                    int             supplementalData )
    {
        // Widens the caller's ranges to fit the model: velocity from 90% of v0 to 110% of the
        // deepest velocity, and depth from −20 down past the deepest placeholder bottom.
        // PaintPicks mode adds nothing to either range.
        try
        {
            if( supplementalData == PaintSegments )
            {
                if( !m_modelValid ) return;
                rangeX.expandRange( m_velocity[0] * .9 );
                rangeX.expandRange( m_velocity[RefractionStaticsProject.singleton().gliNewModelLayerCount()] * 1.1);
                rangeY.expandRange( -20.0 );
                rangeY.expandRange( 50.0 + m_bottom[RefractionStaticsProject.singleton().gliNewModelLayerCount()] );
            }
            if( supplementalData == PaintModel )
            {
                if( !m_modelValid ) return;
                rangeX.expandRange( m_velocity[0] * .9 );
                rangeX.expandRange( m_velocity[RefractionStaticsProject.singleton().gliNewModelLayerCount()] * 1.1);
                rangeY.expandRange( -20.0 );
                rangeY.expandRange( m_bottom[RefractionStaticsProject.singleton().gliNewModelLayerCount()] * 1.1 );
            }
        }
        catch( Exception ex ) { ExceptionMonitor.add(ex); }
    }
}
