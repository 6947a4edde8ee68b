/*
 * Holds a rotated 3D slowness grid (velocity is 1000 divided by slowness) with per-cell weight,
 * error and count accumulators, plus 2D surface-elevation, surface-level and water-bottom grids.
 * setWorldLocation turns a world position into cell indices and interpolation weights kept in
 * public fields. fireStraightLine and populateProfile read those fields, and computeStatics
 * locates its own point through them, so each result lasts only until the next call. An update
 * cycle runs prepUpdate to zero the accumulators, the updateStatistics methods to add weighted
 * ratios of computed to picked time, and finishUpdate to turn those ratios into bounded slowness
 * changes. read and save move grids, shot and receiver statistics and history to and from one
 * directory.
 */
package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Cell arrays are indexed [x][y][z], with z counting upward from the grid base at originZ. The
 * geometry constructor puts the surface at originZ + binSizeVert*numZ, and cells with z at or
 * below m_surfaceGridZ count as ground while those above are treated as air.
 */
public class TomoEikonal3D_Lightweight 
{
	
    //  **********************************************************
    //  *********     Read-Only properties   *********************
    //  **********************************************************

    public int numX() {return m_numX;}
    public int numY() {return m_numY;}
    public int numZ() {return m_numZ;}

    //  **********************************************************
    //  *******  Grid slowness, name, file info   ****************
    //  **********************************************************

    public String name() {return m_name;}
    /**
     * The accessors hand out the model's own arrays, not copies, so a caller's writes change this
     * model directly. updateParentWeightAndError relies on this to add into a parent's
     * accumulators.
     */
    public float[][][] slowness(){return m_slowness;}
    public float[][][] weight(){return m_weight;}
    public float[][][] error(){return m_error;}
    public float[][][] count(){return m_count;}

    /**
     * Update accumulators: each ray adds its weight w to m_weight and w times its
     * computed-to-picked time ratio to m_error, so finishUpdate can read m_error/m_weight as a
     * weighted mean ratio. smooth_external and smooth_Weight later reuse m_error as a slowness
     * snapshot, and smooth_Weight rewrites m_weight.
     */
    protected float[][][] m_slowness;
    protected float[][][] m_weight;
    protected float[][][] m_error;
    protected float[][][] m_count;

	/**
	 * Scratch planes of numX by numY allocated by checkMem. smoothPlane copies one level of
	 * slowness into the first and of weight (plus 1.0e-7) into the second, so it can write
	 * m_slowness while still reading the old values.
	 */
	protected float[][] m_tempPlane1;	
	protected float[][] m_tempPlane2;	
	protected float[][] m_tempPlane3;	
    
	// **********************************************
	// ********    Surface grids   ******************
	// **********************************************

	public float[][] surfaceElevation(){return m_surfaceElevation;}
	public float[][] surfaceGridZ(){return m_surfaceGridZ;}
	
    /**
     * Per column, m_surfaceElevation is the world surface height used by velAtDepth and
     * countAtDepth. m_surfaceGridZ is the highest z level still counted as ground, kept as a float
     * and truncated where it is used as an index.
     */
    protected float[][] m_surfaceElevation;
    protected float[][] m_surfaceGridZ;

    

    
    //  **********************************************************
    //  **************   Indexing  *******************************
    //  ************ Given world x,y,z *************************
    //  ********* Fill in published fields **********************
    //  **********************************************************

    //  **************    results returned to caller   ***********

    public double WorldX;
    public double WorldY;
    public double WorldZ;
    public double GridX;
    public double GridY;
    public double GridZ;
    public double FloatIndexX;
    public double FloatIndexY;
    public double FloatIndexZ;

    /**
     * Lower and upper indices bracket the float index with linear weights. For FloatIndexX 3.25,
     * LowerIndexX is 3 with weight 0.75 and UpperIndexX is 4 with weight 0.25. When edge indices
     * are fixed, both indices collapse to one cell with weights 1 and 0.
     */
    public int LowerIndexX;			// may be 0 and up  (or negative)
    public int LowerIndexY;			// may be 0 and up  (or negative)
    public int LowerIndexZ;

    public float LowerWeightX;			// fraction of lower index,  lower weight + upper weight == 1.0
    public float LowerWeightY;			// fraction of lower index,  lower weight + upper weight == 1.0
    public float LowerWeightZ;
    
    public float UpperWeightX;
    public float UpperWeightY;
    public float UpperWeightZ;
    
    /**
     * The X and Y flags record whether each raw lower or upper index lies inside 0..num-1 before
     * any edge fixing. The Z flags are simply set true because the vertical index is clamped.
     */
    public boolean LowerIndexValidX;
    public boolean LowerIndexValidY;
    public boolean LowerIndexValidZ;
    public boolean UpperIndexValidX;
    public boolean UpperIndexValidY;
    public boolean UpperIndexValidZ;
  
    /**
     * Bilinear surface values at the last horizontal location, filled only when setWorldLocation
     * runs with interpolateGrids true.
     */
    public float InterpolatedGridZ;
    public float InterpolatedElevation;
    public float InterpolatedWaterBottom;
    
    /**
     * Interpolated columns hold one value per z level. When checkMem allocates, it replaces the
     * initial length of 20 with arrays of length numZ, and each location call fills indices
     * 0..numZ-1.
     */
    public float[] InterpolatedSlowness = new float[20];
    public float[] InterpolatedWeight = new float[20];
    public float[] InterpolatedCount = new float[20];
    /**
     * Slowness at the full 3D location: the vertical linear blend of InterpolatedSlowness between
     * LowerIndexZ and UpperIndexZ.
     */
    public float SlownessAtWorld;
    
    //  **************    edge handling when the location falls outside the grid   ***********
    
    public boolean OnEdge = false;
    public int EdgeIndexX;
    public int EdgeIndexY;
    
    public int UpperIndexX;    
    public int UpperIndexY;
    public int UpperIndexZ = 0;
    
    //  **********************************************************
    //  **************   Straight-line paths *********************************
    //  **********************************************************

    public synchronized void fireStraightLine(double sx, double sy, double sz, double rx, double ry, double rz) throws Exception
    {
    	// Samples the straight segment from source (sx,sy,sz) to receiver (rx,ry,rz) at
    	// NumStraightLine evenly spaced points, locating each with edge clamping and
    	// interpolation. It records the cell indices, weights, flags and slowness at each point
    	// and integrates travel time with the trapezoid rule. updateStatisticsFromStraightLine
    	// reads these arrays, so it must follow this call for the same ray.
    	try
    	{
    		// Dividing by NumStraightLine-1 puts sample 0 on the source and the last sample on the
    		// receiver; for a 190 m horizontal ray the step is 10 m. The 1.0e-20 inside the square
    		// root keeps delta positive when source and receiver coincide.
    		double dx = (rx-sx) / (NumStraightLine-1);
    		double dy = (ry-sy) / (NumStraightLine-1);
    		double dz = (rz-sz) / (NumStraightLine-1);
    		double delta = Math.sqrt(1.0e-20 + dx*dx+dy*dy+dz*dz);
    		
    		for (int n=0; n<NumStraightLine; n++)
    		{
    			double x = sx + dx*n;
    			double y = sy + dy*n;
    			double z = sz + dz*n;
    			setWorldLocation(x,y,z,true, true);
    			StraightLineLowerIndexX[n] = LowerIndexX;
    			StraightLineLowerIndexY[n] = LowerIndexY; 
    			StraightLineLowerIndexZ[n] = LowerIndexZ; 
    			StraightLineUpperIndexX[n] = UpperIndexX; 
    			StraightLineUpperIndexY[n] = UpperIndexY; 
    			StraightLineUpperIndexZ[n] = UpperIndexZ;
    			StraightLineLowerWeightX[n] = LowerWeightX;				
    			StraightLineLowerWeightY[n] = LowerWeightY;	 			
    			StraightLineLowerWeightZ[n] = LowerWeightZ; 			
    			StraightLineUpperWeightX[n] = UpperWeightX;  		
    			StraightLineUpperWeightY[n] = UpperWeightY; 			
    			StraightLineUpperWeightZ[n] =  UpperWeightZ; 		
    			StraightLineLowerIndexValidX[n] = LowerIndexValidX; 
    			StraightLineLowerIndexValidY[n] = LowerIndexValidY; 
    			StraightLineLowerIndexValidZ[n] = LowerIndexValidZ; 
    			StraightLineUpperIndexValidX[n] = UpperIndexValidX; 
    			StraightLineUpperIndexValidY[n] = UpperIndexValidY; 
    			StraightLineUpperIndexValidZ[n] = UpperIndexValidZ;
    			StraightLineSlowness[n] = SlownessAtWorld;
    		}    
    		
    		// Trapezoid integration: each step adds the mean of its two end slownesses times the
    		// step length. With uniform slowness 0.5 and a 10 m step, each of the 19 steps adds 5,
    		// for a total of 95.
    		StraightLineTime[0] = 0.0f;
    		for (int n=1; n<NumStraightLine; n++)
    		{
    			float avg = 0.5f*(StraightLineSlowness[n-1]+StraightLineSlowness[n]);
    			StraightLineTime[n] = StraightLineTime[n-1] + avg*(float)delta;
    		}
    		StraightLineTotalTime = StraightLineTime[NumStraightLine-1];
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }
    
    /**
     * Fixed number of samples per straight ray; every StraightLine array below is sized by it.
     */
    public static final int NumStraightLine = 20;
    public int[] StraightLineLowerIndexX = new int[NumStraightLine];			// may be 0 and up  (or negative)
    public int[] StraightLineLowerIndexY = new int[NumStraightLine];			// may be 0 and up  (or negative)
    public int[] StraightLineLowerIndexZ = new int[NumStraightLine];
    public int[] StraightLineUpperIndexX = new int[NumStraightLine];
    public int[] StraightLineUpperIndexY = new int[NumStraightLine];
    public int[] StraightLineUpperIndexZ = new int[NumStraightLine];
    public float[] StraightLineLowerWeightX = new float[NumStraightLine];			// fraction of lower index
    public float[] StraightLineLowerWeightY = new float[NumStraightLine];
    public float[] StraightLineLowerWeightZ = new float[NumStraightLine];
    public float[] StraightLineUpperWeightX = new float[NumStraightLine];
    public float[] StraightLineUpperWeightY = new float[NumStraightLine];
    public float[] StraightLineUpperWeightZ = new float[NumStraightLine];
    public float[] StraightLineSlowness = new float[NumStraightLine];
    public float[] StraightLineTime = new float[NumStraightLine];
    public float StraightLineTotalTime;
    public boolean[] StraightLineLowerIndexValidX = new boolean[NumStraightLine];
    public boolean[] StraightLineLowerIndexValidY = new boolean[NumStraightLine];
    public boolean[] StraightLineLowerIndexValidZ = new boolean[NumStraightLine];
    public boolean[] StraightLineUpperIndexValidX= new boolean[NumStraightLine];
    public boolean[] StraightLineUpperIndexValidY= new boolean[NumStraightLine];
    public boolean[] StraightLineUpperIndexValidZ= new boolean[NumStraightLine];
    
   // ******************************************************************
    //  ********************   Constructors  ******************************************
    // ******************************************************************

    public TomoEikonal3D_Lightweight(String name, String path) throws Exception
    {
    	// Loads the model from the files in path. read reports its own failures to
    	// ExceptionMonitor instead of throwing, so a missing or mismatched file still yields an
    	// object holding whatever was read before the failure.
    	try
    	{
    		read(name, path);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }

    public TomoEikonal3D_Lightweight(TomoEikonal3D_Lightweight parentModel) throws Exception
    {
    	// Builds an empty model with the parent's geometry, marine settings and surface grids.
    	// Slowness starts at zero until copySlownessFromParent fills it. The accumulators also
    	// start at zero, so updateParentWeightAndError can later add them back into the parent.
    	try
    	{
    		m_binSizeHorz = parentModel.binSizeHorz();
    		m_binSizeVert = parentModel.binSizeVert();
    		m_inlineAngle = parentModel.inlineAngle();
        		
    		// computeInternals needs only the angle and bin sizes, which are set above. checkMem
    		// must wait until the three counts are set, because it sizes every array from them.
    		computeInternals();
        	
        	m_originX = parentModel.originX();
        	m_originY = parentModel.originY();
        	m_originZ = parentModel.originZ();
        	m_numX = parentModel.numX();
        	m_numY = parentModel.numY();
        	m_numZ = parentModel.numZ();
            m_forceMarineSurvey = parentModel.forceMarineSurvey();
            m_waterVelocity = parentModel.waterVelocity();
            
            checkMem();        	        	
        	
        	// copy in the surface grids
        	float[][] parentElevation = parentModel.surfaceElevation();
        	float[][] parentGridZ = parentModel.surfaceGridZ();
        	float[][] parentWaterBottom = parentModel.waterBottomElevation();
        	// The surface grids are copied value by value, so later changes to either model's
        	// surfaces do not affect the other.
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
                	m_surfaceElevation[x][y] = parentElevation[x][y];
                	m_surfaceGridZ[x][y] = parentGridZ[x][y];
                	m_waterBottomElevation[x][y] = parentWaterBottom[x][y];
        		}     		
        	}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }
    
    public TomoEikonal3D_Lightweight(double binSizeHorz, double binSizeVert, double inlineAngle, double originX,
                                     double originY, double originZ, int numX, int numY, int numZ) throws Exception
    {
    	try
    	{
    		// Builds a model from explicit geometry. The inline angle is in radians because it
    		// goes straight to Math.cos and Math.sin, and computeInternals raises bin sizes below
    		// 1 to 1. Slowness starts at zero until setVelocityGradient or another method fills
    		// it.
    		m_binSizeHorz = binSizeHorz;
    		m_binSizeVert = binSizeVert;
    		m_inlineAngle = inlineAngle;
        		
    		computeInternals();
        	
            m_originX = originX;
            m_originY = originY;
            m_originZ = originZ;

            m_numX = numX;
            m_numY = numY;
            m_numZ = numZ;

            m_forceMarineSurvey = false;
            // The model starts as a land survey, with a water velocity of 1500 that takes effect
            // only once m_forceMarineSurvey is set.
            m_waterVelocity = 1500;

            
            checkMem();        	        	
        	
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
                	// Every column starts with its surface at the top of the grid, originZ +
                	// binSizeVert*numZ, with surface level 0 and a water bottom of 0.
                	m_surfaceElevation[x][y] = (float) (m_originZ + m_binSizeVert*m_numZ);
                	m_surfaceGridZ[x][y] = 0.0f;
                	m_waterBottomElevation[x][y] = 0.0f;
        		}     		
        	}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }
    
    public void copySlownessFromParent(TomoEikonal3D_Lightweight parentModel) throws Exception
    {
    	try
    	{
            // Copies element by element over this model's own dimensions, so the parent must be at
            // least as large in each direction. The two models keep separate arrays afterwards.
            float[][][] slowness = parentModel.slowness();     
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
        			for (int z=0; z<m_numZ; z++)
        			{
        				m_slowness[x][y][z] = slowness[x][y][z];
        			}
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}   	
    }
    
    
    public void updateParentWeightAndError(TomoEikonal3D_Lightweight parentModel) throws Exception
    {
    	try
    	{
            // Adds this model's accumulators into the parent's through the arrays its accessors
            // return. Because the merge is a sum, several models built from one parent can add
            // their totals in any order, apart from float rounding.
            float[][][] weight = parentModel.weight();     
            float[][][] error = parentModel.error();
            float[][][] count = parentModel.count();
            
            
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
        			for (int z=0; z<m_numZ; z++)
        			{
        				weight[x][y][z] += m_weight[x][y][z];
        				error[x][y][z] += m_error[x][y][z];
        				count[x][y][z] += m_count[x][y][z];
        			}
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}   	
    }
    
    
    
    /**
     * History log kept in History.txt next to the model files. read loads it, and save creates it
     * with a first entry when none exists.
     */
    protected History m_history;    
    public History getHistory() {return m_history;}
    
    
    public void prepWaterVelocity() throws Exception
    {
    	try
    	{
    		// Only marine models are changed. Each column's water-bottom value is negated and
    		// offset by originZ to get a height in the grid, then converted to a level; every
    		// level more than one above that level gets water slowness.
    		if (!forceMarineSurvey()) return;
    		
    		for (int ix=0; ix<m_numX; ix++)
    		{
    			for (int iy=0; iy<m_numY; iy++)
    			{
    				float depth = m_waterBottomElevation[ix][iy];
    				float heightAboveOrigin = (float) (-depth - m_originZ);
    				
    				// Example: a water-bottom value of 100, originZ -500 and bin 25 give height
    				// 400 and level 16, so levels 17 and up get 1000/1500, about 0.667. The index
    				// is raised to at least 1, so levels 0 and 1 are never set to water.
    				int index = (int) (heightAboveOrigin / m_binSizeVert);
    				index = index < 1 ? 1 : index;
					for (int iz=index+1; iz<m_numZ; iz++)
					{
	    				m_slowness[ix][iy][iz] = 1000.0f / (float) m_waterVelocity;
					}
    			}
    		}		
    	}
    	catch(Exception error)
    	{
			ExceptionMonitor.add(error);
			throw error;
    	}
    }
    
    //  ***************************************************************
    //  *****************    Extract profile in world x,y space ****************
    //  ***************************************************************
    
    public TomoEikonal3DProfile_Lightweight createNewProfile() throws Exception
    {
    	try
    	{
    		// The profile shares this model's vertical sampling (bin size, base elevation and
    		// level count), so its columns line up with InterpolatedSlowness.
    		return new TomoEikonal3DProfile_Lightweight(m_binSizeVert,  m_originZ, m_numZ);
    	}
    	catch(Exception error)
    	{
			ExceptionMonitor.add(error);
			throw error;
    	}
    }
    
    //   returns false if no reasonable path exists
    
    public synchronized boolean populateProfile(TomoEikonal3DProfile_Lightweight profile, double x1, double y1, double x2, double y2) throws Exception
    {
    	try
    	{
    		// setEndpoints lays out the profile's horizontal samples between the two world points
    		// and sets MaxValidX. With MaxValidX below 1 there are not two samples to form a path,
    		// so false is returned and nothing else is filled.
    		profile.setEndpoints(x1, y1, x2, y2);
    		
    		if (profile.MaxValidX < 1) return false;
    		
    		profile.ForceMarineSurvey = forceMarineSurvey();
    		
        	for (int n=0; n<=profile.MaxValidX; n++)
        	{
        		// The horizontal-only overload leaves the vertical state untouched and fills the
        		// interpolated columns, which are then copied level by level into the profile.
        		// Edge fixing keeps samples outside the grid usable by repeating the nearest edge
        		// column.
        		setWorldLocation(profile.WorldX[n], profile.WorldY[n],true, true);
        		// The water bottom is negated for the profile, matching the sign used by
        		// prepWaterVelocity.
        		profile.WaterBottomZ[n] = -InterpolatedWaterBottom;
        		profile.GridZ[n] = InterpolatedGridZ;
        		profile.Elevation[n] = InterpolatedElevation;
        		
        		for (int iz=0; iz<m_numZ; iz++)
        		{
        			profile.Slowness[n][iz] = InterpolatedSlowness[iz];
        			profile.Weight[n][iz] = InterpolatedWeight[iz];
        			profile.Count[n][iz] = InterpolatedCount[iz];
        		}
        		     		
        		// The validity flags and indices are saved per sample, so
        		// updateStatisticsFromProfile can spread a ray's weight back onto the same four
        		// columns.
        		profile.LowerIndexValidX[n] = LowerIndexValidX; 
        		profile.LowerIndexValidY[n] = LowerIndexValidY; 
        		profile.UpperIndexValidX[n] = UpperIndexValidX; 
        		profile.UpperIndexValidY[n] = UpperIndexValidY; 
        		profile.LowerWeightX[n] = LowerWeightX; 				
        		profile.LowerWeightY[n] = LowerWeightY; 				
        		profile.UpperWeightX[n] = UpperWeightX;		
        		profile.UpperWeightY[n] = UpperWeightY; 				
        		profile.LowerIndexX[n] = LowerIndexX; 				
        		profile.LowerIndexY[n] = LowerIndexY; 		
        		profile.UpperIndexX[n] = UpperIndexX; 				
        		profile.UpperIndexY[n] = UpperIndexY; 
        	}        		
    		
    		return true;
    	}
    	catch(Exception error)
    	{
			ExceptionMonitor.add(error);
			throw error;
    	}    		
    }
      
  
    
    //  --------    Basic grid info   ----------------------------
    
    public double originZ() {return m_originZ;}
    public double originX() {return m_originX;}
    public double originY() {return m_originY;}
    public double binSizeHorz() {return m_binSizeHorz;}
    public double binSizeVert() {return m_binSizeVert;}
    public double inlineAngle() {return m_inlineAngle;}
    
    /**
     * Defaults used only until a constructor or read sets the geometry.
     */
    protected double m_originX = 0.0;
    protected double m_originY = 0.0;
    protected double m_originZ = 0;

    protected double m_binSizeHorz = 25;
    protected double m_binSizeVert = 25;
    
    protected double m_inlineAngle = 0;
    
    protected int m_numX = 0;
    protected int m_numY = 0;
    protected int m_numZ = 0;
    
    //  ---------   Computed from above ------------------------------------------------
    
    protected double m_cosineInlineAngle = 0.0;
    protected double m_sineInlineAngle = 0.0;
    protected double m_inverseBinSizeHorz = 1.0;
    protected double m_inverseBinSizeVert = 1.0;
    
    
    //  ----------    Anisotropy   ---------------------------------------------------------
    
    public boolean anisotropyValid() {return m_anisotropyValid;}    
    protected boolean m_anisotropyValid = false;

        
    protected int m_anisotropyChunkSize = 3;
    protected int m_anisotropyNumX;
	protected int m_anisotropyNumY;
	protected float[][][] m_anisFraction;
	protected float[][][] m_anisFastAzimuth;
	protected String m_anisotropyFileName;
	
    //  ----------   Water bottom   -----------------------------------------------------
    
	protected boolean m_forceMarineSurvey;
	protected double m_waterVelocity; 
    protected float[][] m_waterBottomElevation;
    
    public boolean forceMarineSurvey() {return m_forceMarineSurvey;}
    public double waterVelocity() {return m_waterVelocity;}
    public float[][] waterBottomElevation() {return m_waterBottomElevation;}


    //  **********************************************************
    //  ********   Files  ********************************************
    //  **********************************************************
    

    protected String m_name = "";
    protected String m_gridFileName; 
    protected String m_surfaceFileName;  
    protected String m_waterBottomFileName;  
    
    /**
     * File names inside a model directory, joined to the directory with a forward slash.
     */
    public static final String ModelFileName = "Model.slowness";
	public static final String SurfaceFileName = "Model.surface";
	public static final String WaterBottomFileName = "WaterBottom.surface";
	public static final String ReceiverFileName = "Model.receivers";	
	public static final String ShotFileName = "Model.shots";
    public static final String AnisotropyFileName = "Model.anisotropy";

     
    //  **********************************************************
    //  ******    Statics   **************************************
    //  **********************************************************
	
	public double TimeToIntermediateDatum = 0;
	public double TimeToFinalDatum = 0;
	public double Statics;
    
   /**
    * Holds the 100 vertical slowness samples that computeStatics takes between the point and the
    * intermediate datum.
    */
   protected double[] m_tempVertSlowness = new double[100];
    /**
     * Chooses the intermediate datum as the level where the interpolated column first reaches the
     * given velocity, then calls computeStatics. If velocity is at least the base level's, the
     * datum is originZ; if it is at most the top level's, the datum is the grid top. Otherwise
     * levels are scanned downward from the top, and the first with velocity at or above the target
     * sets the datum at originZ + n*binSizeVert. Errors are reported, not thrown.
     */
    public void computeStatics_ComputeIntDatum(double x, double y, double z, double velocity, double finalDatum, double repVel)
    {
    	try
    	{
    		setWorldLocation(x, y, true, true);
    		double v = 1000.0 / InterpolatedSlowness[0]; 
    		if (velocity >= v)
    		{
    			double intDatum = m_originZ;
    			computeStatics(x, y, z, intDatum, finalDatum, repVel);
    			return;
    		}
    		    		
    		v = 1000.0 / InterpolatedSlowness[m_numZ-1]; 
    		if (velocity <= v)
    		{
    			double intDatum = m_originZ + (m_numZ-1)*m_binSizeVert;
    			computeStatics(x, y, z, intDatum, finalDatum, repVel);
    			return;
    		}
    		
    		// Example: bin 25, originZ 0, and levels 9, 8 and 7 at 500, 800 and 1200 with a target
    		// of 1000. Levels 9 and 8 are slower and level 7 is not, so the datum is 175.
    		for (int n=m_numZ-1; n>=1; n--)
    		{
    			double v1 = 1000.0 / InterpolatedSlowness[n]; 
    			double v2 = 1000.0 / InterpolatedSlowness[n-1];  
    			if (v1 >= velocity)
    			{
    				double intDatum = m_originZ + n*m_binSizeVert;
    				computeStatics(x, y, z, intDatum, finalDatum, repVel);
    				return;
    			}
    		}
    		
   			computeStatics(x, y, z, m_originZ, finalDatum, repVel);
    		   		
    	}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}	
    }
       
    /**
     * Computes Statics as the time from the intermediate to the final datum at repVel, minus the
     * vertical time through the model from z down to the intermediate datum. Example: finalDatum
     * 200, intDatum 100 and repVel 2000 give TimeToFinalDatum 50. When z is at or below intDatum,
     * the model time stays 0. The horizontal indices and weights come from the setWorldLocation
     * call made here.
     */
    public void computeStatics(double x, double y, double z, double intDatum, double finalDatum, double repVel)
    {
    	try
    	{
    		TimeToFinalDatum = 1000.0*(finalDatum-intDatum) / repVel;    		
    		
    		setWorldLocation(x, y, true, true);
    		TimeToIntermediateDatum = 0;
    		if (z > intDatum)
    		{
    			int num = m_tempVertSlowness.length;
    			// The span from z down to intDatum is cut into num-1 equal steps, so sample 0 is
    			// at z and the last sample is at intDatum.
    			double dz = (z - intDatum) / (num-1);
    			for (int n=0; n<num; n++)
    			{
    				double worldZ = z - dz*n;
    				double gridZ = worldZ - m_originZ;
    				double floatIndexZ = gridZ * m_inverseBinSizeVert;
    				// The float level is kept between 1.0e-6 and numZ-1.0e-5, so indexZ stays in
    				// 0..numZ-1. At the top, indexZ is numZ-1 and the upper term below is skipped.
    				floatIndexZ = Math.max(floatIndexZ, 1.0e-6);
    				floatIndexZ = Math.min(floatIndexZ, m_numZ - 1.0e-5);
    				
    				int indexZ = (int) floatIndexZ;    				
    				double fracZ = floatIndexZ-indexZ;

    				
    				double s1=0;
    				// s2 sums the weights actually used and starts at 1.0e-20 to avoid a zero
    				// divisor. Dividing by it renormalises when the upper level is skipped, so a
    				// top sample takes the top level's value rather than a fraction of it.
    				double s2=1.0e-20;
    				  				
    				s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ] * LowerWeightX * LowerWeightY * (1-fracZ);
    				s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ] * LowerWeightX * UpperWeightY * (1-fracZ);
    				s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ] * UpperWeightX * UpperWeightY * (1-fracZ);
    				s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ] * UpperWeightX * LowerWeightY * (1-fracZ);
    				
    				s2 += LowerWeightX * LowerWeightY * (1-fracZ);
    				s2 += LowerWeightX * UpperWeightY * (1-fracZ);
    				s2 += UpperWeightX * UpperWeightY * (1-fracZ);
    				s2 += UpperWeightX * LowerWeightY * (1-fracZ);

    				if (indexZ < m_numZ-1)
    				{
        				s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ+1] * LowerWeightX * LowerWeightY * fracZ;
        				s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ+1] * LowerWeightX * UpperWeightY * fracZ;
        				s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ+1] * UpperWeightX * UpperWeightY * fracZ;
        				s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ+1] * UpperWeightX * LowerWeightY * fracZ;
        				
        				s2 += LowerWeightX * LowerWeightY * fracZ;
        				s2 += LowerWeightX * UpperWeightY * fracZ;
        				s2 += UpperWeightX * UpperWeightY * fracZ;
        				s2 += UpperWeightX * LowerWeightY * fracZ;
    				}
    				
    				m_tempVertSlowness[n] = s1 / s2;
    			}

    			// Trapezoid integration of the samples: each step adds the mean of its two
    			// slownesses times dz, matching the 1000-times-distance-over-velocity form of
    			// TimeToFinalDatum.
    			for (int n=1; n<num; n++)
    			{
    				double avg = 0.5*(m_tempVertSlowness[n-1]+m_tempVertSlowness[n]);
    				TimeToIntermediateDatum += avg * dz;
    			}    			
    		}

     		// Example: TimeToFinalDatum 50 and a model time of 30 give Statics 20.
     		Statics = TimeToFinalDatum - TimeToIntermediateDatum;        		
    	}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}	
    }
        
    /**
     * Runs the horizontal overload first, then places worldZ between two levels. Example: originZ
     * 0, bin 25 and worldZ 60 give float level 2.4, so LowerIndexZ is 2 with weight 0.6 and
     * UpperIndexZ is 3 with weight 0.4. Positions below the base use level 0 alone, and positions
     * at or above the top level use numZ-1 alone. Exceptions from the horizontal step, including
     * the edge case, pass through.
     */
    public synchronized void setWorldLocation(double worldX, double worldY, double worldZ, boolean fixEdgeIndices, boolean interpolateGrids) throws Exception
    {
    	try
    	{
    		setWorldLocation(worldX, worldY, fixEdgeIndices, interpolateGrids);
    		WorldZ = worldZ;
    		double dz  = worldZ - m_originZ;
    		GridZ = dz;
    		FloatIndexZ = GridZ * m_inverseBinSizeVert;

        	if (FloatIndexZ <= 0)
        	{
        		FloatIndexZ = 0f;
        		LowerIndexZ = 0;
        		UpperIndexZ = 0;
        		LowerWeightZ = 1.0f;
        		UpperWeightZ = 0.0f;
        	}
        	if (FloatIndexZ >= m_numZ - 1) 
        	{
        		FloatIndexZ = m_numZ - 1;
        		LowerIndexZ = m_numZ - 1;
        		UpperIndexZ = m_numZ - 1;
        		LowerWeightZ = 1.0f;
        		UpperWeightZ = 0.0f;
        	}

        	if (FloatIndexZ > 0 && FloatIndexZ < m_numZ - 1)
        	{
        		LowerIndexZ = (int) FloatIndexZ;
        		UpperIndexZ = LowerIndexZ + 1;
        		UpperWeightZ = (float) (FloatIndexZ - LowerIndexZ);
        		LowerWeightZ = 1.0f - UpperWeightZ;
        	}   
           	// Both Z flags are set true because the clamping above keeps the vertical indices
           	// inside the grid.
           	UpperIndexValidZ=true;
           	LowerIndexValidZ=true;    

           	// SlownessAtWorld reads InterpolatedSlowness, which the horizontal overload fills only
           	// when interpolateGrids is true, so it is left unchanged otherwise.
           	if (!interpolateGrids) return;
           	
           	if (LowerIndexZ >= 0)
           	{
           		SlownessAtWorld = LowerWeightZ * InterpolatedSlowness[LowerIndexZ] + UpperWeightZ * InterpolatedSlowness[UpperIndexZ];   
           	}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }
    
    /**
     * Rotates the world offset into grid axes, splits each float index into a lower index and
     * linear weights, and checks the four horizontal neighbours against the grid. Example with
     * angle 0, origin (0,0), bin 25 and world (110,40): float indices 4.4 and 1.6, lower indices 4
     * and 1, upper weights 0.4 and 0.6. With interpolateGrids it then fills the surface values and
     * the three interpolated columns.
     */
    public synchronized void setWorldLocation(double worldX, double worldY,  boolean fixEdgeIndices, boolean interpolateGrids) throws Exception
    {
    	try
    	{
        	WorldX = worldX;
        	WorldY = worldY;
        	double dx  = worldX - m_originX;
        	double dy  = worldY - m_originY;
           	// Inverse of the rotation in setGridLocation, with the angle in radians. With angle
           	// pi/2, a world offset of (0,100) maps to GridX 100 and GridY 0.
           	GridY = m_cosineInlineAngle * dy - m_sineInlineAngle * dx;
           	GridX = m_cosineInlineAngle * dx + m_sineInlineAngle * dy;
           	FloatIndexX = GridX * m_inverseBinSizeHorz;
           	FloatIndexY = GridY * m_inverseBinSizeHorz;

           	LowerIndexX = (int) FloatIndexX;
           	LowerIndexY = (int) FloatIndexY;

           	while (LowerIndexX > (int) FloatIndexX) LowerIndexX--;
           	while (LowerIndexY > (int) FloatIndexY) LowerIndexY--;

           	UpperWeightX = (float) (FloatIndexX - LowerIndexX);
           	UpperWeightY = (float) (FloatIndexY - LowerIndexY);

           	LowerWeightX = 1.0f - UpperWeightX;
           	LowerWeightY = 1.0f - UpperWeightY;

           	// An upper index is valid only if the lower index plus 1 is below the count, and a
           	// lower index only if it is non-negative. All four must hold for the normal bilinear
           	// case.
           	UpperIndexValidX = LowerIndexX+1 < m_numX;
           	UpperIndexValidY = LowerIndexY+1 < m_numY;
           	LowerIndexValidX = LowerIndexX >= 0;
           	LowerIndexValidY = LowerIndexY >= 0;
           	
           	if (LowerIndexValidX && LowerIndexValidY &&  UpperIndexValidX &&  UpperIndexValidY)
           	{
           		OnEdge = false;
           		UpperIndexX = LowerIndexX+1;
           		UpperIndexY = LowerIndexY+1;
           	}
           	else
           	{
           		// Outside the interior, the lower index is clamped into range. With fixEdgeIndices
           		// the location collapses to that one column with weight 1, so on a 10-wide grid a
           		// float index of 9.4 uses column 9 alone. Without it, the raw indices remain and
           		// may be out of range.
           		OnEdge = true;
           		EdgeIndexX = LowerIndexX;
           		EdgeIndexX = Math.max(EdgeIndexX,0);
           		EdgeIndexX = Math.min(EdgeIndexX,m_numX-1);
           		EdgeIndexY = LowerIndexY;
           		EdgeIndexY = Math.max(EdgeIndexY,0);
           		EdgeIndexY = Math.min(EdgeIndexY,m_numY-1);
           		
               	if (fixEdgeIndices)
               	{
	           		LowerIndexX = EdgeIndexX;
	           		UpperIndexX = LowerIndexX;
    	       		LowerIndexY = EdgeIndexY;
    	       		UpperIndexY = LowerIndexY;
    	       		LowerWeightX = 1.0f;
           			LowerWeightY = 1.0f;
           			UpperWeightX = 0.0f;
           			UpperWeightY = 0.0f;
               	}
           	}
           	if (!interpolateGrids) return;
           	// Interpolating with unfixed edge indices could index outside the arrays, so that
           	// combination throws. Calls that need only indices and flags can pass interpolateGrids
           	// false.
           	if (OnEdge && !fixEdgeIndices) throw new Exception("fixEdgeIndices == false");
           	
        	// Bilinear blend of the four corner values. The four weight products sum to 1, and on
        	// a fixed edge only the first term is non-zero.
        	InterpolatedWaterBottom = LowerWeightX * LowerWeightY * m_waterBottomElevation[LowerIndexX][LowerIndexY] 
        			+ UpperWeightX*LowerWeightY * m_waterBottomElevation[UpperIndexX][LowerIndexY] 
        			+ UpperWeightX*UpperWeightY * m_waterBottomElevation[UpperIndexX][UpperIndexY] 
        			+ LowerWeightX*UpperWeightY * m_waterBottomElevation[LowerIndexX][UpperIndexY];
        	
        	InterpolatedElevation = LowerWeightX * LowerWeightY * m_surfaceElevation[LowerIndexX][LowerIndexY] 
        			+ UpperWeightX*LowerWeightY * m_surfaceElevation[UpperIndexX][LowerIndexY] 
        			+ UpperWeightX*UpperWeightY * m_surfaceElevation[UpperIndexX][UpperIndexY] 
        			+ LowerWeightX*UpperWeightY * m_surfaceElevation[LowerIndexX][UpperIndexY];

        	InterpolatedGridZ = LowerWeightX * LowerWeightY * m_surfaceGridZ[LowerIndexX][LowerIndexY] 
        			+ UpperWeightX*LowerWeightY * m_surfaceGridZ[UpperIndexX][LowerIndexY] 
        			+ UpperWeightX*UpperWeightY * m_surfaceGridZ[UpperIndexX][UpperIndexY] 
        			+ LowerWeightX*UpperWeightY * m_surfaceGridZ[LowerIndexX][UpperIndexY];
        	
        	// The interpolated columns are filled for levels 0..numZ-1 and rely on checkMem having
        	// sized them to numZ.
        	for (int n=0; n<m_numZ; n++)
        	{
        		InterpolatedSlowness[n] = LowerWeightX * LowerWeightY * m_slowness[LowerIndexX][LowerIndexY][n] 
        				+ UpperWeightX*LowerWeightY * m_slowness[UpperIndexX][LowerIndexY][n] 
        				+ UpperWeightX*UpperWeightY * m_slowness[UpperIndexX][UpperIndexY][n] 
        				+ LowerWeightX*UpperWeightY * m_slowness[LowerIndexX][UpperIndexY][n];
        			
        		InterpolatedWeight[n] = LowerWeightX * LowerWeightY * m_weight[LowerIndexX][LowerIndexY][n] 
        				+ UpperWeightX*LowerWeightY * m_weight[UpperIndexX][LowerIndexY][n] 
        				+ UpperWeightX*UpperWeightY * m_weight[UpperIndexX][UpperIndexY][n] 
        				+ LowerWeightX*UpperWeightY * m_weight[LowerIndexX][UpperIndexY][n];
        		
        		InterpolatedCount[n] = LowerWeightX * LowerWeightY * m_count[LowerIndexX][LowerIndexY][n] 
        				+ UpperWeightX*LowerWeightY * m_count[UpperIndexX][LowerIndexY][n] 
        				+ UpperWeightX*UpperWeightY * m_count[UpperIndexX][UpperIndexY][n] 
        				+ LowerWeightX*UpperWeightY * m_count[LowerIndexX][UpperIndexY][n];
        	}
	
        	
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}
    }
    
    
    
    //   -----------------------------------------------------------
    //  ------------  Coarse smoothing  -----------------------------
    //   -----------------------------------------------------------
    
    public boolean PrintCoarseCorner = false;
    public boolean PrintBottomLayer = false;
    
    /**
     * Collects coarse velocities (1000 divided by slowness) through expandRange, for the range
     * printed after each stage of prepCoarse.
     */
    protected Range_Double m_range = new Range_Double();
    /**
     * Side of each coarse block in fine cells, at least 4, so the block index x / m_coarseRadius
     * matches the blocks prepCoarse built.
     */
    protected int m_coarseRadius;
  
    /**
     * checkMem sizes the coarse arrays as 1 + numX/4 by 1 + numY/4 by numZ. Because the block size
     * is at least 4, the number of blocks actually used never exceeds this; for numX 10 and block
     * size 4, both give 3.
     */
    protected float[][][] m_slownessCoarse;
    protected float[][][] m_countCoarse;
    protected float[][][] m_temp1Coarse;
    protected float[][][] m_temp2Coarse;
    protected boolean[][][] m_inAirCoarse;
    
    protected float[][] m_tempCoarse1;	
    protected float[][] m_tempCoarse2;	
    
    /**
     * m_numCoarseX and m_numCoarseY are the allocated sizes. m_numValidCoarseX and
     * m_numValidCoarseY are the fine counts divided by m_coarseRadius and rounded up: the blocks
     * prepCoarse fills.
     */
    protected int m_numCoarseX;
    protected int m_numCoarseY;
    protected int m_numValidCoarseX;
    protected int m_numValidCoarseY;
    
    /**
     * Mean coarse count per coarse cell and mean fine weight per fine cell. smooth_Weight divides
     * the second by the first to put coarse counts on the fine-weight scale.
     */
    protected float m_averageCoarseWeight;
    protected float m_averageWeight;
    
    protected float m_averageCoarseCount;
    protected float m_averageCount;
    
    /**
     * Created on the first finishUpdate and kept for later iterations until freeInterpolator drops
     * it; the next finishUpdate then prepares a new one.
     */
    protected TomoEikonal3D_Interpolator_Lightweight m_interpolator;

    
    /**
     * Builds a coarse slowness model in stages: count-weighted block averages per level, repeated
     * widening fills of poorly covered blocks, downward fills for levels below the lowest
     * well-covered one, then a light 3D smoothing. A block is trusted once its count exceeds 5
     * (minValidCount). smooth_Weight blends the result into the fine grid. Errors are reported and
     * end the method.
     */
    public void prepCoarse(int radiusX, int radiusZ, boolean useweight, boolean usedistance)
    {
    	try
    	{
        	// Example: 100 fine columns with radius 6 give 16 full blocks plus one partial block,
        	// so m_numValidCoarseX is 17. A radius of 2 is raised to 4.
        	m_coarseRadius = Math.max(4,radiusX);
        	
        	m_numValidCoarseX = m_numX / m_coarseRadius;
        	if (m_numX % m_coarseRadius != 0) m_numValidCoarseX++;
        	
        	m_numValidCoarseY = m_numY / m_coarseRadius;
        	if (m_numY % m_coarseRadius != 0) m_numValidCoarseY++;
        	
        	int numFunky=0;
        	
        	m_range.clearRange();        	
        	float maxCount=0;
        	for (int cx=0; cx<m_numValidCoarseX; cx++)
        	{	
        		for (int cy=0; cy<m_numValidCoarseY; cy++)
        		{    	
        			for (int cz=0; cz<m_numZ; cz++)
        			{
        				float sumCount = 1.0e-20f;
        				float sumSlowness = 0;
        	        	int numNotInAir=0;
        	        	
        	        	if (cx ==m_numValidCoarseX-1 && cy ==m_numValidCoarseY/2)
        	        	{
        	        		numNotInAir=0;
        	        	}
        				
        				m_slownessCoarse[cx][cy][cz] = 0;
        				m_countCoarse[cx][cy][cz] = 1.0e-20f;
        				
        				int minx = cx*m_coarseRadius;
        				int maxx = Math.min(minx+m_coarseRadius-1,m_numX-1); 
        				int miny = cy*m_coarseRadius;
        				int maxy = Math.min(miny+m_coarseRadius-1,m_numY-1); 
        				// The vertical window is only level cz itself, so the distance factor
        				// below is always 1. Each block average therefore uses the ground cells of
        				// one level, weighted by their counts.
        				int minz = Math.max(cz-0,0);
        				int maxz = Math.min(cz+0,m_numZ-1);
        				
        				for (int x=minx; x<=maxx; x++)
        				{
        					for (int y=miny; y<=maxy; y++)
        					{
        						for (int z=minz; z<=maxz; z++)
        						{
        							if (z <= m_surfaceGridZ[x][y])
        							{
        								numNotInAir++;
                						float count = m_count[x][y][z];
                						count = count * 0.5f / (0.5f+Math.abs(z-cz));
        								float slowness = m_slowness[x][y][z];
        								sumSlowness += slowness * count;
        								sumCount += count;
        							}
        						}
        					}
        				}
        				
        				// A block with no ground cells at this level is marked as air and later
        				// skipped. Its slowness stays 0 because sumSlowness is 0.
        				m_inAirCoarse[cx][cy][cz] = numNotInAir==0;
        				
        				m_slownessCoarse[cx][cy][cz] = sumSlowness / sumCount;
        				m_countCoarse[cx][cy][cz] = sumCount;
        				
        				if (sumCount > 0.5)
        				{
				            m_range.expandRange(1000f/m_slownessCoarse[cx][cy][cz]);
        				}
        				   
        				if ( Float.isNaN(m_slownessCoarse[cx][cy][cz]) ||  Float.isInfinite(m_slownessCoarse[cx][cy][cz])) numFunky++; 
        				maxCount = Math.max(maxCount, sumCount);
        			}        
        		}     		
        	}
        	m_range.print("After initial coarse computation");
        	
        	m_range.clearRange();
 
         	if (PrintBottomLayer) 
         	{
         		System.out.println("===========================================================");
         		System.out.println("================    initial           =====================");
            	for (int cx=0; cx<4; cx++)
            	{
            		for (int cy=0; cy<4; cy++)
            		{
            			String s = String.format("%d  %d   %f   %f", cx,cy,1.0f/m_slownessCoarse[cx][cy][0],m_countCoarse[cx][cy][0]);
            			System.out.println(s);
            		}
            	}
         	}

    		float[] courseCount = m_countCoarse[m_numValidCoarseX/2][m_numValidCoarseY/2];
    		float[] courseSlow = m_slownessCoarse[m_numValidCoarseX/2][m_numValidCoarseY/2];
    		float minValidCount = 5.0f;
   
    		// minValidZ is the lowest level at which any block has a count above 5. For each block
    		// the scan takes its first such level from the bottom (cz is pushed past the end to
    		// stop), then keeps the minimum over blocks. Levels below it are filled later from
    		// above.
    		int minValidZ = m_numZ;
    		for (int cx=0; cx<m_numValidCoarseX; cx++)
    		{	
    			for (int cy=0; cy<m_numValidCoarseY; cy++)
    			{
            		for (int cz=0; cz<m_numZ; cz++)
            		{
            			if (m_countCoarse[cx][cy][cz] > minValidCount)
            			{
            				minValidZ = Math.min(minValidZ, cz);
            				cz=100000;
            			}
            		}
    			}
    		}
    		
    		
    		// Each pass snapshots slowness and count, then replaces any non-air block with count
    		// under 5 by a weighted mean of snapshot blocks with count above 2.5, within radH
    		// horizontally and radZ vertically. The result is accepted only if the summed weight
    		// reaches 5, and the block's count is then set to 5.05 so it no longer counts as
    		// deficient. Passes repeat while any deficient block was found.
    		boolean keepGoing = true;
        	int radH=7;
        	int radZ = 0;
        	int maxRadH = Math.min(m_numValidCoarseX, m_numValidCoarseY);
        	while (keepGoing)
        	{
        		keepGoing = false;
        		
            	for (int cx=0; cx<m_numValidCoarseX; cx++)
            	{	
            		for (int cy=0; cy<m_numValidCoarseY; cy++)
            		{
            			for (int cz=minValidZ; cz<m_numZ; cz++)
            			{	
            				m_temp1Coarse[cx][cy][cz] = m_slownessCoarse[cx][cy][cz];
            				m_temp2Coarse[cx][cy][cz] = m_countCoarse[cx][cy][cz];
            			} 
            		}
            	}

        		for (int cz=minValidZ; cz<m_numZ; cz++)
        		{
                	for (int cx=0; cx<m_numValidCoarseX; cx++)
                	{	
                		for (int cy=0; cy<m_numValidCoarseY; cy++)
                		{
                			if (!m_inAirCoarse[cx][cy][cz] && m_countCoarse[cx][cy][cz] < minValidCount)                			         				
                			{
                				keepGoing = true;
                				
                				int minx = Math.max(cx-radH,0); 
                				int maxx = Math.min(cx+radH,m_numValidCoarseX-1);
                				int miny = Math.max(cy-radH,0);
                				int maxy = Math.min(cy+radH,m_numValidCoarseY-1);
                				int minz = Math.max(cz-radZ,minValidZ);
                				int maxz = Math.min(cz+radZ,m_numZ-1);
                				
                				float sumCount = 1.0e-20f;
                				float sumSlow = 0.0f;
                				for(int x=minx; x<=maxx; x++)
                				{
                					// Distance weights fall off as 1.5/(0.5+d): 3 at the block
                					// itself, 1 at distance 1 and 0.6 at distance 2, each
                					// multiplied by the snapshot count.
                					float wx = 1.5f / (0.5f + Math.abs(x-cx));
                					for(int y=miny; y<=maxy; y++)
                					{
                						float wy = 1.5f / (0.5f + Math.abs(y-cy));
                						for(int z=minz; z<=maxz; z++)
                						{
                    						float wz = 1.5f / (0.5f + Math.abs(z-cz));
                    						if (!m_inAirCoarse[x][y][z] && m_temp2Coarse[x][y][z] > 0.5f*minValidCount)
                    						{
                    							float w = wx*wy*wz*m_temp2Coarse[x][y][z];
                    							float slow = m_temp1Coarse[x][y][z];
                    							sumSlow += w*slow;
                    							sumCount += w;                    							
                    						}                						
                						}            					
                					}            				
                				}
                				
                				if (sumCount >= minValidCount)
                				{
                					m_slownessCoarse[cx][cy][cz] = sumSlow/sumCount;
                					m_countCoarse[cx][cy][cz] = 1.01f*minValidCount;
    					            m_range.expandRange(1000f/m_slownessCoarse[cx][cy][cz]);            					
    				                if (Math.abs(m_slownessCoarse[cx][cy][cz])< 1.0e-5f) numFunky++; 
    				             	if ( Float.isNaN(m_slownessCoarse[cx][cy][cz]) || Float.isInfinite(m_slownessCoarse[cx][cy][cz])) numFunky++;   				
                				}
                			}
                		}
                	}
        		}

        		// The search window grows by 6 each pass, starting from 7. Once it reaches the
        		// smaller coarse dimension, it restarts at 10 and the vertical reach grows by one
        		// level.
        		radH = radH + 6;
        		if (radH >= maxRadH)
        		{
        			radH = 10;
        			radZ++;
        		}
        		System.out.println("end of keep going " + radH + "  " + radZ);
        	}
        	
        	// ----------  fill empty spaces at all bottom depth planes
        
        	radH=5;
        	// Levels below minValidZ are filled from the top down, each from the level just above
        	// within 5 blocks, so each new level builds on the one filled before it. The 0.995
        	// factor lowers slowness by 0.5% per level going down; for example, 0.5 above becomes
        	// 0.4975.
        	for (int cz=minValidZ-1; cz>=0; cz--)
        	{
            	for (int cx=0; cx<m_numValidCoarseX; cx++)
            	{	
            		for (int cy=0; cy<m_numValidCoarseY; cy++)
            		{
            			if (!m_inAirCoarse[cx][cy][cz])                			         				
            			{
            				int minx = Math.max(cx-radH,0); 
            				int maxx = Math.min(cx+radH,m_numValidCoarseX-1);
            				int miny = Math.max(cy-radH,0);
            				int maxy = Math.min(cy+radH,m_numValidCoarseY-1);
 
            				float sumCount = 1.0e-20f;
            				float sumSlow = 0.0f;
            				for(int x=minx; x<=maxx; x++)
            				{
            					float wx = 1.0f / (1.0f + Math.abs(x-cx));
            					for(int y=miny; y<=maxy; y++)
            					{
            						float wy = 1.0f / (1.0f + Math.abs(y-cy));
                					
            						if(!m_inAirCoarse[x][y][cz+1])
            						{
            							float w = wx*wy*m_countCoarse[x][y][cz+1];
            							float slow = 0.995f * m_slownessCoarse[x][y][cz+1];
            							sumSlow += w*slow;
            							sumCount += w;                    							
            						}                						
            					}            					
            				}
         					
         					m_slownessCoarse[cx][cy][cz] = sumSlow/sumCount;
         					m_countCoarse[cx][cy][cz] = 1.01f*minValidCount;	

        				    
        				    if (Math.abs(m_slownessCoarse[cx][cy][cz])< 1.0e-5f) numFunky++; 
        				    if ( Float.isNaN(m_slownessCoarse[cx][cy][cz]) || Float.isInfinite(m_slownessCoarse[cx][cy][cz])) numFunky++;   				
 
       				
            			}
            		}
            	}
        	}
        	
         	
        	m_range.print("After keepGoing");
        	m_range.clearRange();        	

           	if (PrintBottomLayer)
         	{
         		System.out.println("===========================================================");
         		System.out.println("================    after filling dead    =================");
            	for (int cx=0; cx<4; cx++)
            	{
            		for (int cy=0; cy<4; cy++)
            		{
            			String s = String.format("%d  %d   %f   %f",cx,cy,1.0f/m_slownessCoarse[cx][cy][0],m_countCoarse[cx][cy][0]);
            			System.out.println(s);
            		}
            	}
         	} 

            // Final smoothing over 5 by 5 blocks and 3 levels into m_temp1Coarse, weighted by
            // count and distance. Horizontally, 0.5/(0.5+d) gives 1, 1/3 and 1/5; vertically,
            // 0.1/(0.1+d) gives the neighbouring levels 1/11 of the centre's weight. Writing to a
            // separate array keeps every average based on unsmoothed values.
            for (int cz=0; cz<m_numZ; cz++)
        	{
        		for (int cx=0; cx<m_numValidCoarseX; cx++)
        		{	
        			for (int cy=0; cy<m_numValidCoarseY; cy++)
        			{
        				if (m_inAirCoarse[cx][cy][cz])
        					continue;
        				
        				int minx = Math.max(cx-2,0);
        				int maxx = Math.min(cx+2,m_numValidCoarseX-1);
        				int miny = Math.max(cy-2,0);
        				int maxy = Math.min(cy+2,m_numValidCoarseY-1);
        				int minz = Math.max(cz-1,0);
        				int maxz = Math.min(cz+1,m_numZ-1);
        				
        				float sumCount = 1.0e-20f;
        				float sumSlow = 0.0f;
        				for(int x=minx; x<=maxx; x++)
        				{
        					float wx = 0.5f / (0.5f + Math.abs(x-cx));
        					for(int y=miny; y<=maxy; y++)
        					{
        						float wy = 0.5f / (0.5f + Math.abs(y-cy));
        						for(int z=minz; z<=maxz; z++)
        						{
            						float wz = 0.1f / (0.1f + Math.abs(z-cz));
        							if (!m_inAirCoarse[x][y][z])
        							{
        								float w = wx*wy*wz*m_countCoarse[x][y][z];
        								float slow = m_slownessCoarse[x][y][z];
        								sumSlow += w*slow;
        								sumCount += w;
        							}
        						}            					
        					}            				
        				}
        				
        				if (sumSlow < 0.1f) numFunky++; 
        				m_temp1Coarse[cx][cy][cz] = sumSlow/sumCount;
        				m_range.expandRange(1000f/m_temp1Coarse[cx][cy][cz]);        				
        			}
        		}     		
        	}
        	
        	m_range.print("After smoothing coarse");
        	m_range.clearRange();
        	
        	// Copies the smoothed values back and averages the coarse count over every used coarse
        	// cell, air blocks included. The same mean is stored as both the average coarse weight
        	// and the average coarse count.
        	double sumCount=0;
           	for (int cz=0; cz<m_numZ; cz++)
        	{
        		for (int cx=0; cx<m_numValidCoarseX; cx++)
        		{	
        			for (int cy=0; cy<m_numValidCoarseY; cy++)
        			{
        				sumCount += m_countCoarse[cx][cy][cz];
        				m_slownessCoarse[cx][cy][cz] = m_temp1Coarse[cx][cy][cz];
        			}
        		}
        	}
    	 	m_averageCoarseWeight = (float) (sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));
    	 	m_averageCoarseCount = (float) (sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));

           	if (PrintBottomLayer)
         	{
         		System.out.println("===========================================================");
         		System.out.println("================    after smoothing   =====================");
            	for (int cx=0; cx<4; cx++)
            	{
            		for (int cy=0; cy<4; cy++)
            		{
            			String s = String.format("%d  %d   %f   %f",cx,cy,1.0f/m_slownessCoarse[cx][cy][0],m_countCoarse[cx][cy][0]);
            			System.out.println(s);
            		}
            	}
         	} 
    	} 
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}    	
    }
    
    /**
     * Dropping the interpolator makes the next finishUpdate prepare a new one.
     */
    public void freeInterpolator()
    {
    	try
    	{
    		m_interpolator = null;		
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
    }
       
    /**
     * For each ground cell, replaces slowness with a mean of m_error over ground cells within
     * radiusX horizontally and radiusZ vertically, weighted by distance and m_weight. The averaged
     * values come from m_error, not m_slowness, as smooth_external or smooth_Weight leave it. A
     * cell changes only if the summed weight exceeds 1, so sparsely covered cells keep their
     * slowness.
     */
    public void smooth_basic(int radiusX, int radiusZ)
    {
    	try
    	{  	
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
        			for (int z=0; z<m_numZ; z++)
        			{
        				if (z <= m_surfaceGridZ[x][y])
        				{
                			float sum1 = 0f;
                			float sum2 = 1.0e-20f;
                			
                			int minx = Math.max(x-radiusX,0);
                			int maxx = Math.min(x+radiusX,m_numX-1);
                			int miny = Math.max(y-radiusX,0);
                			int maxy = Math.min(y+radiusX,m_numY-1);
                			int minz = Math.max(z-radiusZ,0);
                			int maxz = Math.min(z+radiusZ,m_numZ-1);

               				for(int ix=minx; ix<=maxx; ix++)
               				{
               					float wx = 0.5f / (0.5f+Math.abs(ix-x));
               					for(int iy=miny; iy<=maxy; iy++)
               					{
               						float wy = 0.5f / (0.5f+Math.abs(iy-y));
               						for(int iz=minz; iz<=maxz; iz++)
               						{
               							if (iz <= m_surfaceGridZ[ix][iy])
               							{
                   							float wz = 0.5f / (0.5f+Math.abs(iz-z));
                   							float w = wx * wy * wz * m_weight[ix][iy][iz];
                   							float s = m_error[ix][iy][iz];
                   							sum1 += s * w;
                   							sum2 += w;
               							}
               						}            					
               					}            				
               				}
               				if (sum2 > 1.0f) m_slowness[x][y][z] = sum1 / sum2;
        				}
        			}        
        		}     		
        	}
    	}
	
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}   	
    }
    
   /**
    * Snapshots slowness into m_error, then replaces each ground cell with a distance-weighted mean
    * of snapshot values over ground cells in the window, so every average sees unsmoothed input.
    * The centre weighs 1 and a neighbour at distance 1 along one axis weighs 1/3. Because the sum
    * must exceed 1, a cell with no ground neighbour in its window is left unchanged, as is every
    * cell when both radii are 0.
    */
   public void smooth_external(int radiusX, int radiusZ)
    {
    	try
    	{  
    		for (int x=0; x<m_numX; x++)
    		{
    			for (int y=0; y<m_numY; y++)
    			{
    				for (int z=0; z<m_numZ; z++)
    				{
    					m_error[x][y][z] = m_slowness[x][y][z];
    				}
    			}
    		}
    		
        	for (int x=0; x<m_numX; x++)
        	{
        		for (int y=0; y<m_numY; y++)
        		{
        			for (int z=0; z<m_numZ; z++)
        			{
        				if (z <= m_surfaceGridZ[x][y])
        				{
                			float sum1 = 0f;
                			float sum2 = 1.0e-20f;
                			
                			int minx = Math.max(x-radiusX,0);
                			int maxx = Math.min(x+radiusX,m_numX-1);
                			int miny = Math.max(y-radiusX,0);
                			int maxy = Math.min(y+radiusX,m_numY-1);
                			int minz = Math.max(z-radiusZ,0);
                			int maxz = Math.min(z+radiusZ,m_numZ-1);

               				for(int ix=minx; ix<=maxx; ix++)
               				{
               					float wx = 0.5f / (0.5f+Math.abs(ix-x));
               					for(int iy=miny; iy<=maxy; iy++)
               					{
               						float wy = 0.5f / (0.5f+Math.abs(iy-y));
               						for(int iz=minz; iz<=maxz; iz++)
               						{
               							if (iz <= m_surfaceGridZ[ix][iy])
               							{
                   							float wz = 0.5f / (0.5f+Math.abs(iz-z));
                   							float w = wx * wy * wz;
                   							float s = m_error[ix][iy][iz];
                   							sum1 += s * w;
                   							sum2 += w;
               							}
               						}            					
               					}            				
               				}
               				if (sum2 > 1.0f) m_slowness[x][y][z] = sum1 / sum2;
        				}
        			}        
        		}     		
        	}    		

    		
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}   	
    }
    
   /**
    * Runs prepCoarse, then for every cell blends the coarse block value and the fine value half
    * and half by weight. The blended slowness goes to m_error and the combined weight to m_weight.
    * Finally it smooths horizontally with those weights into m_slowness; the vertical window is
    * one level. radiusZ and the two flags are only passed to prepCoarse.
    */
   public void smooth_Weight(int radiusX, int radiusZ, boolean useweight, boolean usedistance)
   {
	   try
	   {
		   prepCoarse(radiusX, radiusZ, useweight, usedistance);
		   
	       double sumWeight=0;
	       for (int x=0; x<m_numX; x++)
	       {
	    	   for (int y=0; y<m_numY; y++)
	    	   {
	    		   for (int z=0; z<m_numZ; z++)
	    		   {
	    			   sumWeight += m_weight[x][y][z];
	    		   }
	    	   }
	       }
	    	 m_averageWeight = (float) (sumWeight / (m_numX * m_numY * m_numZ));
   	 	 
	    	 // The scalar puts coarse counts on the scale of fine weights. Example: scalar 2,
	    	 // coarse count 10 and fine weight 6 give weights 10 and 3 after the half split, so
	    	 // the blend is (10 × coarse + 3 × fine) / 13 and the new weight is 13.
	    	 float scalar = m_averageWeight / m_averageCoarseWeight;
	    	 float fractionCoarse = 0.5f;
	    	 
	       for (int x=0; x<m_numX; x++)
	       {
	    	   for (int y=0; y<m_numY; y++)
	    	   {
	    		   for (int z=0; z<m_numZ; z++)
	    		   {         		   		   
	           			int cx = x / m_coarseRadius;
	           			int cy = y / m_coarseRadius;
	           			float coarseWeight = scalar  * m_countCoarse[cx][cy][z];
	           			float coarseSlow = m_slownessCoarse[cx][cy][z];
	           			
	           			float fineWeight = m_weight[x][y][z];
	           			float fineSlow = m_slowness[x][y][z];
	           			
	           			coarseWeight = fractionCoarse * coarseWeight;
	           			fineWeight = (1-fractionCoarse) * fineWeight;
	           			float slow = (coarseWeight*coarseSlow + fineWeight*fineSlow) / (coarseWeight+fineWeight);
	           			
	           			m_weight[x][y][z] = coarseWeight + fineWeight;
	           			m_error[x][y][z] = slow;
	    		   }
	    	   }
	       }
	       
	       
	           	for (int x=0; x<m_numX; x++)
	           	{
	           		for (int y=0; y<m_numY; y++)
	           		{
	           			for (int z=0; z<m_numZ; z++)
	           			{
		                 			float sum1 = 0f;
		                 			float sum2 = 1.0e-20f;
		                 			
		                 			int minx = Math.max(x-radiusX,0);
		                 			int maxx = Math.min(x+radiusX,m_numX-1);
		                 			int miny = Math.max(y-radiusX,0);
		                 			int maxy = Math.min(y+radiusX,m_numY-1);
		                 			int minz = Math.max(z-0,0);
		                 			int maxz = Math.min(z+0,m_numZ-1);

			                				for(int ix=minx; ix<=maxx; ix++)
			                				{
			                					float wx = 0.5f / (0.5f+Math.abs(ix-x));
			                					for(int iy=miny; iy<=maxy; iy++)
			                					{
			                						float wy = 0.5f / (0.5f+Math.abs(iy-y));
			                						for(int iz=minz; iz<=maxz; iz++)
			                						{
			                							float wz = 0.5f / (0.5f+Math.abs(iz-z));
			                							float w = wx * wy * wz * m_weight[ix][iy][iz];
			                							float s = m_error[ix][iy][iz];
			                							sum1 += s * w;
			                							sum2 += w;
			                						}            					
			                					}            				
			                				}
			                				// Horizontal weights are 0.5/(0.5+d) times the blended
			                				// weight, and m_error is the source, so the blend is
			                				// complete before any cell is overwritten.
			                				m_slowness[x][y][z] = sum1  / sum2;
		            }
		      }
		 }
		     		
	   }
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}   	    	   
    }
  
    /**
     * Smooths one level in place using snapshots in the temp planes, so every average sees the
     * original values. With useweight, each neighbour counts by its weight plus 1.0e-7. With
     * usedistance, that count is divided by 1 plus the Manhattan distance, so at radius 1 the
     * centre counts 1, side neighbours 1/2 and corners 1/3. Without either flag it is a plain box
     * mean clipped at the grid edges.
     */
    public void smoothPlane(int z, int radius, boolean useweight, boolean usedistance)
   {
    	try
    	{    		
    		for (int x=0; x<m_numX; x++)
	       	{
	       		for (int y=0; y<m_numY; y++)
	       		{
	       			m_tempPlane1[x][y] = m_slowness[x][y][z];
	       			m_tempPlane2[x][y] = 1.0e-7f + m_weight[x][y][z];
	       		}     		
	       	} 
	      
	    	int test=0;
	       	for (int x=0; x<m_numX; x++)
	       	{
	       		for (int y=0; y<m_numY; y++)
	       		{
	 
	       			int minx = Math.max(x-radius,0);
	       			int maxx = Math.min(x+radius,m_numX-1);
	       			int miny = Math.max(y-radius,0);
	       			int maxy = Math.min(y+radius,m_numY-1);
	       			
	       			if (x==30 && y==30)
	       			{
	       				test=1;
	       			}

	       			double s1=0;
	       			double s2=1.0e-10;
	       			for(int ix=minx; ix<=maxx; ix++)
					{
						for(int iy=miny; iy<=maxy; iy++)
						{
							double w=1;
							if (useweight) w = m_tempPlane2[ix][iy];
							if (usedistance)
							{
								float dx=Math.abs(x-ix);
								float dy=Math.abs(y-iy);
								w /=  (1+dx+dy);
							}
							s1 += w * m_tempPlane1[ix][iy];
							s2 += w;					
						}            					
					}
	    			m_slowness[x][y][z] = (float) (s1  / s2);
	       		}        
	       	} 		
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	    
   }
    
	
	//  ----------------  Raytrace updates  --------------------------
	
    public synchronized void updateStatisticsFromStraightLine(float pick, float offsetWeight)
    {
    	// Adds one straight ray's contribution using the arrays from the latest fireStraightLine.
    	// Picks below 5 are ignored. The weight is 100 × WeightTime/(WeightTime+|pick−time|) ×
    	// offsetWeight, so with WeightTime 1, a misfit of 3 and offsetWeight 1 it is 25. Rays
    	// below MinimumValidTotalWeight are dropped.
    	try
    	{
    		if  (pick < 5) return;
    		
    		float timeError = Math.abs(pick - StraightLineTotalTime);
    		float timeWeight = WeightTime / (WeightTime+timeError);
    		offsetWeight = Math.max(offsetWeight, 0.01f);
    		float weight = 100*timeWeight*offsetWeight;
    		if (weight < MinimumValidTotalWeight) return;
    		
     		// Ratio of computed to picked time, clamped to 0.67..1.33; computed 120 and pick 100
     		// give 1.2. finishUpdate later divides slowness by the weighted mean of this ratio, so
     		// a ray whose computed time is later than its pick lowers the slowness along its path.
     		float frac = (StraightLineTotalTime / pick);
     		frac = Math.max(0.67f, frac); 
     		frac = Math.min(1.33f, frac);
    		
        	// Each sample spreads its weight onto the eight surrounding cells with trilinear
        	// weight products that sum to 1, and m_count gains the unweighted ratio at each
        	// corner. fireStraightLine fixed the indices at the edges, so they stay inside the
        	// grid.
        	for (int n=0; n<NumStraightLine; n++)
        	{
                  float wx = StraightLineLowerWeightX[n];
        		  float wy = StraightLineLowerWeightY[n];
        		  float wz = StraightLineLowerWeightZ[n];
        		  int x = StraightLineLowerIndexX[n]; 
        		  int y = StraightLineLowerIndexY[n];
        		  int z = StraightLineLowerIndexZ[n];
        		  float w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
        		  m_count[x][y][z] += frac;
        		   
                  wx = StraightLineUpperWeightX[n];
        		  wy = StraightLineLowerWeightY[n]; 
        		  wz = StraightLineLowerWeightZ[n]; 
        		  x = StraightLineUpperIndexX[n] ; 
        		  y = StraightLineLowerIndexY[n];
        		  z = StraightLineLowerIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  		  
        		  wx = StraightLineLowerWeightX[n] ;
        		  wy = StraightLineUpperWeightY[n]; 
        		  wz = StraightLineLowerWeightZ[n]; 
        		  x = StraightLineLowerIndexX[n];
        		  y = StraightLineUpperIndexY[n];
        		  z = StraightLineLowerIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			  		  
        		  wx = StraightLineUpperWeightX[n];
        		  wy = StraightLineUpperWeightY[n]; 
        		  wz = StraightLineLowerWeightZ[n]; 
        		  x = StraightLineUpperIndexX[n];
        		  y = StraightLineUpperIndexY[n];
        		  z = StraightLineLowerIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			  		  
        		  wx = StraightLineLowerWeightX[n];
        		  wy = StraightLineLowerWeightY[n]; 
        		  wz = StraightLineUpperWeightZ[n]; 
        		  x = StraightLineLowerIndexX[n];
        		  y = StraightLineLowerIndexY[n];
        		  z = StraightLineUpperIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			  		  
        		  wx = StraightLineUpperWeightX[n];
        		  wy = StraightLineLowerWeightY[n]; 
        		  wz = StraightLineUpperWeightZ[n]; 
        		  x = StraightLineUpperIndexX[n];
        		  y = StraightLineLowerIndexY[n];
        		  z = StraightLineUpperIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			  		  
        		  wx = StraightLineLowerWeightX[n];
        		  wy = StraightLineUpperWeightY[n]; 
        		  wz = StraightLineUpperWeightZ[n]; 
        		  x = StraightLineLowerIndexX[n];
        		  y = StraightLineUpperIndexY[n];
        		  z = StraightLineUpperIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			  		  
        		  wx = StraightLineUpperWeightX[n];
        		  wy = StraightLineUpperWeightY[n]; 
        		  wz = StraightLineUpperWeightZ[n]; 
        		  x = StraightLineUpperIndexX[n];
        		  y = StraightLineUpperIndexY[n];
        		  z = StraightLineUpperIndexZ[n];
        		  w = weight * wx*wy*wz;
        		  m_weight[x][y][z] = m_weight[x][y][z] + w;
        		  m_error[x][y][z] = m_error[x][y][z] + w*frac;
         		  m_count[x][y][z] += frac;
        		  			        		  
        	}	
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
    }

	
    public synchronized void updateStatisticsFromProfile(TomoEikonal3DProfile_Lightweight profile, float pick, float offsetWeight, int sprayZ, float scalarSprayZ)
    {
    	// Adds one traced ray's contribution from a populated profile. Each path point names a
    	// profile sample (PathIndexX) and a level (PathIndexZ). Its weight goes to each horizontal
    	// corner whose validity flags are set, sprayed over sprayZ levels above and below by
    	// scalarSprayZ/(scalarSprayZ+|dz|); for scalarSprayZ 1 and sprayZ 2 that gives 1, 0.5 and
    	// 1/3. The weight and time ratio follow the straight-line rules, using the profile's
    	// ReceiverTime.
    	try
    	{
    		if  (pick < 5) return;
        	int numPath = profile.NumPathPoints; 
        	int[] pathIndexX = profile.PathIndexX; 
        	int[] pathIndexZ = profile.PathIndexZ; 
        	
        	// Negative spray is treated as 0, and the spray scalar is kept at 0.05 or more, so the
        	// falloff never divides by zero at the centre level.
        	sprayZ = Math.max(0, sprayZ);
        	scalarSprayZ = Math.max(0.05f, scalarSprayZ);
    		
    		float timeError = Math.abs(pick - profile.ReceiverTime);
    		float timeWeight = WeightTime / (WeightTime+timeError);
    		offsetWeight = Math.max(offsetWeight, 0.01f);
    		float weight = 100f*timeWeight*offsetWeight;
    		if (weight < MinimumValidTotalWeight) return;

    		
     		float frac = profile.ReceiverTime / pick;
     		frac = Math.max(0.67f, frac); 
     		frac = Math.min(1.33f, frac);
    		

           	for (int p=0; p<numPath; p++)
        	{
           		int px = profile.PathIndexX[p];
           		int pz = profile.PathIndexZ[p];
           		int zmin = Math.max(pz-sprayZ,0);
           		int zmax = Math.min(pz+sprayZ,m_numZ-1);
        			
           		if (profile.LowerIndexValidX[px] && profile.LowerIndexValidY[px])
           		{
                   int x = profile.LowerIndexX[px]; 
            	   int y = profile.LowerIndexY[px];
            	   
                   float wx = profile.LowerWeightX[px];
            	   float wy = profile.LowerWeightY[px];
        		  
            	   for (int z=zmin; z<=zmax; z++)
            	   {
            		   float wz = scalarSprayZ / (scalarSprayZ+Math.abs(z-pz));
            		   
            		   float w = wx*wy*weight*wz;        			  
         
            		   if (x<0 || y<0) w = 1.0e-4f;
            		   
            		   m_weight[x][y][z] = m_weight[x][y][z] + w;            
            		   m_error[x][y][z] = m_error[x][y][z] + w*frac;
             		   // Here m_count gains the spray factor times the ratio, unlike the
             		   // straight-line update, which adds the ratio alone.
             		   m_count[x][y][z] += wz*frac;
            	   }
           		}
        		  			  		  
           		if (profile.LowerIndexValidX[px] &&  profile.UpperIndexValidY[px])
           		{
	               int x = profile.LowerIndexX[px]; 
	               int y = profile.UpperIndexY[px];
	            	   
	               float wx = profile.LowerWeightX[px];
	               float wy = profile.UpperWeightY[px];	        		  
                   for (int z=zmin; z<=zmax; z++)
	           	   {
	           		   float wz = scalarSprayZ / (scalarSprayZ+Math.abs(z-pz));
	        		   float w = wx*wy*weight*wz;
	        		   
	        		   m_weight[x][y][z] = m_weight[x][y][z] + w;
	        		   m_error[x][y][z] = m_error[x][y][z] + w*frac;
	         		   m_count[x][y][z] += wz*frac;
	           	   }
           		}
        		  			  		  
           		if (profile.UpperIndexValidX[px] &&  profile.UpperIndexValidY[px])
           		{
                   int x = profile.UpperIndexX[px]; 
                   int y = profile.UpperIndexY[px];
                   
                   float wx = profile.UpperWeightX[px];
            	   float wy = profile.UpperWeightY[px];	    		     		  
            	   for (int z=zmin; z<=zmax; z++)
            	   {
	        		   float wz = scalarSprayZ / (scalarSprayZ+Math.abs(z-pz));
	        		   float w = wx*wy*weight*wz;        		   
	        		   m_weight[x][y][z] = m_weight[x][y][z] + w;
	        		   m_error[x][y][z] = m_error[x][y][z] + w*frac;
	         		   m_count[x][y][z] += wz*frac;
            	   }
           		}
        		  			  		  
           		if (profile.UpperIndexValidX[px] && profile.LowerIndexValidY[px])
           		{
                   int x = profile.UpperIndexX[px]; 
                   int y = profile.LowerIndexY[px];
	            	   
                   float wx = profile.UpperWeightX[px];
		           float wy = profile.LowerWeightY[px];	        		  
		           for (int z=zmin; z<=zmax; z++)
		           {
		        	   float wz = scalarSprayZ / (scalarSprayZ+Math.abs(z-pz));
		        	   float w = wx*wy*weight * wz;
		        		   
		        	   m_weight[x][y][z] = m_weight[x][y][z] + w;
		        	   m_error[x][y][z] = m_error[x][y][z] + w*frac;
	         		   m_count[x][y][z] += wz*frac;
		           }
           		}
        	}			
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}    	
    }  
	    
    /**
     * Cells whose accumulated weight is at or below this are skipped by the ratio step of
     * finishUpdate.
     */
    public final float MinValidWeight = 1.0e-4f;
    
	public void finishUpdate(int smoothH, int smoothZ, float extrapolateDown, float extrapolateUp, float fractionCoarse, int totalIterations, int currentIteration, float maxPercentChange)
	{
		// Turns the accumulated statistics into a slowness update. For each cell with enough
		// weight, the weighted mean time ratio error/weight is clamped to the allowed change, and
		// slowness moves 60% of the way to slowness/ratio. The interpolator, prepared once with
		// this model, 3 and totalIterations, then smooths the result, and the air levels are reset
		// above ground. prepUpdate must precede each iteration's rays.
		try
		{
 	    	// Example: maxPercentChange 10 bounds the ratio to 1/1.1..1.1. Slowness 0.5 with ratio
 	    	// 1.2 is clamped to 1.1, giving a target of 0.4545 and a step of 0.6 × −0.0455, so the
 	    	// new slowness is about 0.4727.
 	    	float maxFracChange = 1.0f + maxPercentChange / 100.0f;
	    	float minFracChange = 1.0f / maxFracChange;
	    			
	    	double weightSum=0;
	    	double countMax = 0;
	    	double countSum = 0;
	    	
	    	for (int x = 0; x < m_numX; x++)
	    	{
	    		for (int y = 0; y < m_numY; y++)
	    		{
	    			float[] slowness = m_slowness[x][y];
	    			float[] weight = m_weight[x][y];
	    			float[] error = m_error[x][y];
	    			float[] count = m_count[x][y];
	    			
	    			for (int z = 0; z < m_numZ; z++)
	    			{
	    				countMax = Math.max(countMax, count[z]);
	    				countSum += count[z];
	    				
	    				if (weight[z] > MinValidWeight)
	    				{
	    					weightSum += weight[z];
	    					float frac = error[z] / weight[z];
	    					frac = Math.max(minFracChange, frac);
	    					frac = Math.min(maxFracChange, frac);
	    					
	    					float newSlowness = slowness[z] / frac;
	    					float change = newSlowness - slowness[z];
	    					
	    					slowness[z] += 0.6f * change;
	    				}
	    			}
	    		}
	    	}
	    	
	    	double averageWeight = weightSum / (m_numX * m_numY * m_numZ);
	    	
	    	if (m_interpolator == null)
	    	{
	    		m_interpolator = new TomoEikonal3D_Interpolator_Lightweight();
	    		m_interpolator.prepare(this, 3, totalIterations);
	    	}
	    	
	    	m_interpolator.smooth(smoothH,smoothZ, fractionCoarse, currentIteration);
	    	
	    	prepareAirSlowness();
		}
		catch(Exception error)
		{
    		ExceptionMonitor.add(error);
		}
	}
    
	/**
	 * Zeroes all three accumulators. Without it, the next iteration's rays add onto the previous
	 * sums, and the ratios in finishUpdate mix iterations.
	 */
	public void prepUpdate()
	{
		try
		{
	    	for (int x = 0; x < m_numX; x++)
	    	{
	    		for (int y = 0; y < m_numY; y++)
	    		{
	    			for (int z = 0; z < m_numZ; z++)
	    			{
	    				m_weight[x][y][z] = 0.0f;
	    				m_error[x][y][z] = 0.0f;
	    				m_count[x][y][z] = 0.0f;
	    			}    				
	    		}    			
	    	} 
	 	}
		catch(Exception error)
		{
    		ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * WeightTime sets the misfit scale of the time weight: a misfit equal to WeightTime halves it.
	 * MinimumValidTotalWeight is the smallest ray weight the update methods accept.
	 */
	public float WeightTime = 1.0f;
	public float MinimumValidTotalWeight = 0.1f;


    
    //  **********************************************
    //  ***************   Miscellaneous  *********************
    //  **********************************************
    
    protected float velAtDepth(float depth, int ix, int iy)
    {
    	// Returns velocity at a depth below the column's surface elevation. Depth is turned into a
    	// float level: at or above the column's ground level the method returns that level's
    	// velocity, at or below the base it returns level 0's, and in between it blends the two
    	// neighbouring velocities linearly. Example: surface 500, originZ 0, bin 25 and depth 60
    	// give level 17.6, so 0.4 of level 17 plus 0.6 of level 18.
    	try
    	{
    		int maxIndex = (int) m_surfaceGridZ[ix][iy];
    		
    		float z = m_surfaceElevation[ix][iy] - depth;
    		z = z - (float) m_originZ;
    		
    		float indexFloat = z * (float) m_inverseBinSizeVert;
    		int index = (int) indexFloat;
    		
    		float[] slowness = m_slowness[ix][iy];
    		
    		if (index >= maxIndex)
    		{
    			return 1000.0f / slowness[maxIndex];
    		}
    		if (indexFloat <= 0)
    		{
    			return 1000.0f / slowness[0];
    		}
    		

    		if (index < 0 || index >= maxIndex) return -9999;
    		
    		float frac = indexFloat - index;
    		
    		float v1 = 1000.0f / slowness[index];
    		float v2 = 1000.0f / slowness[index+1];
    		
    		float v = frac*v2 + (1.0f-frac)*v1;

    		return v;
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    		return 0;
    	}
    }
    
     protected float countAtDepth(float depth, int ix, int iy)
    {
    	// Same depth-to-level mapping as velAtDepth, but blends the accumulated counts of the two
    	// neighbouring levels instead of velocities.
    	try
    	{
    		int maxIndex = (int) m_surfaceGridZ[ix][iy];
    		
    		float z = m_surfaceElevation[ix][iy] - depth;
    		z = z - (float) m_originZ;
    		
    		float indexFloat = z * (float) m_inverseBinSizeVert;
    		int index = (int) indexFloat;
    		
    		float[] count = m_count[ix][iy];
    		
    		if (index >= maxIndex)
    		{
    			return count[maxIndex];
    		}
    		if (indexFloat <= 0)
    		{
    			return count[0];
    		}
    		

    		if (index < 0 || index >= maxIndex) return -9999;
    		
    		float frac = indexFloat - index;
    		
    		float c1 = count[index];
    		float c2 = count[index+1];
    		
    		float c = frac*c2 + (1.0f-frac)*c1;

    		return c;
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    		return 0;
    	}
    }

    //  **********************************************
    //  ********   Read and Save   *******************
    //  **********************************************


    protected void  readArray3D(float[][][] arr, RandomAccessFile raf)
    {
    	// Reads one array stored level by level. Each level is numX × numY floats of 4 bytes, x
    	// outer and y inner, read as one block into a shared buffer and then unpacked. saveArray3D
    	// writes the same order.
    	try
    	{
    		int num = 4*m_numX*m_numY;
    		ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
    		for (int z=0; z<m_numZ; z++)
    		{
    			raf.read(ba.array(),0, num);
    			int n=0;
    			for (int x=0; x<m_numX; x++)
    			{
    				for (int y=0; y<m_numY; y++)
    				{
    					arr[x][y][z] = ba.getFloat(n);
    					n+=4;
    				}
    			}   			
    		}    		
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
    }
   
    /**
     * Reads the slowness file, the optional water-bottom file and the surface file, then the shot
     * and receiver statistics and the history. An unrecognised identifying integer in any of the
     * three grid files closes that file and ends read early, skipping everything after it. Errors
     * are reported to ExceptionMonitor and not thrown.
     */
    public void read(String modelName, String fullPath)
    {
    	try
    	{
        	m_name = modelName;
        	m_gridFileName = fullPath + "/" + ModelFileName;
        	m_surfaceFileName = fullPath + "/" + SurfaceFileName;   
        	    	
        	m_waterBottomFileName = fullPath + "/" + WaterBottomFileName;  
        	
        	RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
        	int magic = raf.readInt();
        	int version = raf.readInt();
        	if (magic != 8300129)
        	{
        		raf.close();
        		return;
        	}
        	
        	// Version 1002 stores the marine flag and water velocity, the geometry, then slowness,
        	// weight, error and count. Version 1001 lacks count, and 1000 also lacks the marine
        	// fields, leaving them at their defaults.
        	if(version==1002)
        	{
            	m_forceMarineSurvey = raf.readBoolean();
            	m_waterVelocity = raf.readDouble();
        		
        		m_originX = raf.readDouble();
        		m_originY = raf.readDouble();
        		m_originZ = raf.readDouble();
        		m_binSizeHorz = raf.readDouble();
        		m_binSizeVert = raf.readDouble();
        		m_inlineAngle = raf.readDouble();
        		m_numX = raf.readInt();
        		m_numY = raf.readInt();
        		m_numZ = raf.readInt();
        		 // checkMem allocates only while m_slowness is null, so a model that already has
        		 // arrays keeps their sizes even if the file's counts differ. computeInternals
        		 // then clamps bin sizes and prepares the rotation before any location call.
        		 checkMem(); 
        		computeInternals();       		        		
        		readArray3D(m_slowness, raf);
        		readArray3D(m_weight, raf);
        		readArray3D(m_error, raf);
        		readArray3D(m_count, raf);
        	}

        	if(version==1001)
        	{
            	m_forceMarineSurvey = raf.readBoolean();
            	m_waterVelocity = raf.readDouble();
        		
        		m_originX = raf.readDouble();
        		m_originY = raf.readDouble();
        		m_originZ = raf.readDouble();
        		m_binSizeHorz = raf.readDouble();
        		m_binSizeVert = raf.readDouble();
        		m_inlineAngle = raf.readDouble();
        		m_numX = raf.readInt();
        		m_numY = raf.readInt();
        		m_numZ = raf.readInt();
        		 checkMem(); 
        		computeInternals();       		
        		
        		readArray3D(m_slowness, raf);
        		readArray3D(m_weight, raf);
        		readArray3D(m_error, raf);
        	}

        	
        	if(version==1000)
        	{       		
        		m_originX = raf.readDouble();
        		m_originY = raf.readDouble();
        		m_originZ = raf.readDouble();
        		m_binSizeHorz = raf.readDouble();
        		m_binSizeVert = raf.readDouble();
        		m_inlineAngle = raf.readDouble();
        		m_numX = raf.readInt();
        		m_numY = raf.readInt();
        		m_numZ = raf.readInt();
        		checkMem(); 
        		computeInternals();
        		        		
        		readArray3D(m_slowness, raf);
        		readArray3D(m_weight, raf);
        		readArray3D(m_error, raf);
        	}

        	
        	raf.close();
        	
        	
        	// The water-bottom file is optional; without it the water-bottom grid keeps its
        	// allocated values.
        	if (Tools_FileSystem.exists_file(m_waterBottomFileName))
        	{
        		raf = new RandomAccessFile(m_waterBottomFileName, "rw");
        		magic = raf.readInt();
        		version = raf.readInt();
        		if (magic != 5537222)
        		{
        			raf.close();
        			return;
        		}
        		
        		if (version == 1000) readGrid(raf, m_waterBottomElevation);
        		
        		raf.close();
        	}
        		        	        	
        	// The surface file holds the elevation grid followed by the surface-level grid, each
        	// numX × numY floats. Opening in rw mode creates an empty file if none exists; the
        	// first readInt then fails and read stops there.
        	raf = new RandomAccessFile(m_surfaceFileName, "rw");
        	magic = raf.readInt();
        	version = raf.readInt();
        	if (magic != 334534534)
        	{
        		raf.close();
        		return;
        	} 
        	
        	if (version == 1000)
        	{
            	readGrid(raf, m_surfaceElevation);        		
            	readGrid(raf, m_surfaceGridZ);
            	
        	}
        	
        	
        	raf.close(); 
        	
        	    	
        	// The element files are optional: readElement clears each hash first and leaves it
        	// empty when its file is missing.
        	m_srcFileName = fullPath + "/" + ShotFileName;        	
        	m_recFileName = fullPath + "/" + ReceiverFileName;
        	readElement(ReceiverHash, m_recFileName);
        	readElement(SourceHash, m_srcFileName);
        	
        	
        	m_historyFileName = fullPath + "/History.txt";
        	m_history = new History(m_historyFileName);        	     
	    }
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	     
    }
    
    /**
     * Writes one array in the level-by-level layout readArray3D expects, one block of numX × numY
     * floats per level.
     */
    protected void  saveArray3D(float[][][] arr, RandomAccessFile raf)
    {
    	try
    	{
    		int num = 4*m_numX*m_numY;
    		ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
    		for (int z=0; z<m_numZ; z++)
    		{
    			int n=0;
    			for (int x=0; x<m_numX; x++)
    			{
    				for (int y=0; y<m_numY; y++)
    				{
    					ba.putFloat(n, arr[x][y][z]);
    					n+=4;
    				}
    			}    			
    			raf.write(ba.array(),0, num);
    		}
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
    }
  
    /**
     * Deletes the directory if it exists, then writes the slowness file in the 1002 layout, the
     * water-bottom and surface files, the shot and receiver statistics, and the history. If the
     * model has no history, one is created with a first entry. Later element saves go to the paths
     * set here.
     */
    public void save(String fullPath)
    {
    	try
    	{
    		Tools_FileSystem.deletePathIfExists(fullPath);
    		
        	m_gridFileName = fullPath + "/" + ModelFileName;
        	m_surfaceFileName = fullPath + "/" + SurfaceFileName;      
        	m_waterBottomFileName =  fullPath + "/" + WaterBottomFileName;  

        	
        	
        	RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
        	int magic = 8300129;
        	// The version is fixed at 1002, the newest layout read accepts, which includes the
        	// count array.
        	int version = 1002;
        	raf.writeInt(magic);
        	raf.writeInt(version);
        	
        	if (version == 1002)
        	{
            	raf.writeBoolean(m_forceMarineSurvey);
            	raf.writeDouble(m_waterVelocity);
        		
        		raf.writeDouble(m_originX);
        		raf.writeDouble(m_originY);
        		raf.writeDouble(m_originZ);
        		raf.writeDouble(m_binSizeHorz);
        		raf.writeDouble(m_binSizeVert);
        		raf.writeDouble(m_inlineAngle);
        		raf.writeInt(m_numX);
        		raf.writeInt(m_numY);
        		raf.writeInt(m_numZ);
        		        		        		
        		saveArray3D(m_slowness, raf);
        		saveArray3D(m_weight, raf);
        		saveArray3D(m_error, raf);
        		saveArray3D(m_count, raf);
        	}

        	if (version == 1001)
        	{
            	raf.writeBoolean(m_forceMarineSurvey);
            	raf.writeDouble(m_waterVelocity);
        		
        		raf.writeDouble(m_originX);
        		raf.writeDouble(m_originY);
        		raf.writeDouble(m_originZ);
        		raf.writeDouble(m_binSizeHorz);
        		raf.writeDouble(m_binSizeVert);
        		raf.writeDouble(m_inlineAngle);
        		raf.writeInt(m_numX);
        		raf.writeInt(m_numY);
        		raf.writeInt(m_numZ);
        		        		
        		
        		saveArray3D(m_slowness, raf);
        		saveArray3D(m_weight, raf);
        		saveArray3D(m_error, raf);
        	}

        	if(version == 1000)
        	{
        		raf.writeDouble(m_originX);
        		raf.writeDouble(m_originY);
        		raf.writeDouble(m_originZ);
        		raf.writeDouble(m_binSizeHorz);
        		raf.writeDouble(m_binSizeVert);
        		raf.writeDouble(m_inlineAngle);
        		raf.writeInt(m_numX);
        		raf.writeInt(m_numY);
        		raf.writeInt(m_numZ);
        		        		
        		
        		saveArray3D(m_slowness, raf);
        		saveArray3D(m_weight, raf);
        		saveArray3D(m_error, raf);
        	}
        		
        	raf.close();
        	
        	raf = new RandomAccessFile(m_waterBottomFileName, "rw");
        	magic = 5537222;
        	version = 1000;
        	raf.writeInt(magic);
        	raf.writeInt(version);
        	
        	if(version == 1000) saveGrid(raf, m_waterBottomElevation);        		 
        	
        	raf.close();
        	
        	
      
        	raf = new RandomAccessFile(m_surfaceFileName, "rw");
        	magic = 334534534;
        	version = 1000;
        	raf.writeInt(magic);
        	raf.writeInt(version);
        	
        	if (version == 1000)        	
        	{            		
        		saveGrid(raf, m_surfaceElevation);        		
        		saveGrid(raf, m_surfaceGridZ);        	       		
        	}
        	
        	raf.close(); 
	        	
        	m_srcFileName = fullPath + "/" + ShotFileName;        	
        	m_recFileName = fullPath + "/" + ReceiverFileName;
        	saveElement(ReceiverHash, m_recFileName);
        	saveElement(SourceHash, m_srcFileName);
        	
        	m_historyFileName = fullPath + "/History.txt";
        	if (getHistory() == null)
        	{
        		m_history = new History(m_historyFileName);
        		getHistory().addWithTime("Model created");
        		getHistory().save();
        	}
        	else
        	{
        		getHistory().save();
        	}
	    }
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}
   }

    

    //  *********************************************************************
    //  *******    Source and receiver elements (shots and stations)  ************
    //  *********************************************************************
	
	public static class Element
	{
		/**
		 * Per-shot or per-receiver statistics keyed by ID. Count starts at 1.0e-5 rather than 0,
		 * so it is never zero, even for an element with no recorded errors.
		 */
		public int ID;
		public double Count = 1.0e-5;
		public double Error = 0;
		public double Residual = 0;
		public double ComputedResidual = 0;
		
		public Element (int id)
		{
			ID = id;
		}
		
		/**
		 * Reads one 36-byte record: an int ID and four doubles in field order. Any version other
		 * than 1000 reads nothing and keeps the defaults.
		 */
		public Element (RandomAccessFile raf, int version)
		{
			try
			{
				if (version == 1000)
				{
					ID = raf.readInt();
					Count = raf.readDouble();
					Error = raf.readDouble();
					Residual = raf.readDouble();
					ComputedResidual = raf.readDouble();
				}
			}
	        catch(Exception ex)
	        {
	            ExceptionMonitor.add(ex);
	        }			
		}
		
		public void save(RandomAccessFile raf, int version)
		{
			try
			{
				if (version == 1000)
				{
					raf.writeInt(ID);
					raf.writeDouble(Count);
					raf.writeDouble(Error);
					raf.writeDouble(Residual);
					raf.writeDouble(ComputedResidual);
				}
			}
	        catch(Exception ex)
	        {
	            ExceptionMonitor.add(ex);
	        }			
		}
		
		/**
		 * Example: errors +2 and −3 give Count about 2.00001, Error 5 and Residual −1, so Error
		 * tracks total magnitude and Residual the signed sum.
		 */
		public void addError(float error)
		{
			Count += 1.0;
			Error += Math.abs(error);
			Residual += error;
		}
	}
	
    /**
     * Returns the element for the ID, first creating and storing one if absent, so repeated calls
     * for one ID share one object. HashMap_Integers.put takes the value first and the key second.
     */
    public Element getShotElement(int id)
    {
    	try
    	{
    		if (!SourceHash.containsKey(id))
    		{
    			SourceHash.put(new Element(id), id);
    		}
    		return SourceHash.get(id);
    	}
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    public Element getReceiverElement(int id)
    {
    	try
    	{
    		if (!ReceiverHash.containsKey(id))
    		{
    			ReceiverHash.put(new Element(id), id);
    		}
    		return ReceiverHash.get(id);
    	}
        catch(Exception ex)
        {
           ExceptionMonitor.add(ex);
            return null;
        }
    }
      
    public HashMap_Integers<Element>  SourceHash = new HashMap_Integers<Element>();
    public HashMap_Integers<Element> ReceiverHash = new HashMap_Integers<Element>();
    
    
    protected String m_srcFileName;
    protected String m_recFileName;
    protected String m_historyFileName;
    
    /**
     * File layout: an identifying integer, a version, a record count, then that many Element
     * records. The hash is cleared first, so a missing file or a wrong identifier leaves it empty.
     */
    protected void readElement(HashMap_Integers<Element> hash, String fileName)
    {
    	try
    	{
    		hash.clear();
    		
			if (!Tools_FileSystem.exists_file(fileName))
			{
				return;
			}
			RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
        	int magic = raf.readInt();
        	if (magic != 244)
        	{
        		raf.close();
        		return;
        	}
        	
        	int version = raf.readInt();
        	int count = raf.readInt();
        	for (int n=0; n<count; n++)
        	{
        		Element e = new Element(raf, version);
        		hash.put(e, e.ID);
        	}    		
        	raf.close();
	    }
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	       	
    }
    
    /**
     * Writes the layout readElement expects, with version 1000 and one record per value in the
     * hash.
     */
    protected void saveElement(HashMap_Integers<Element> hash, String fileName)
    {
    	try
    	{
        	RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
        	int magic = 244;
        	int version = 1000;
        	raf.writeInt(magic);
        	raf.writeInt(version);
        	raf.writeInt(hash.size());
        	
        	for (Element e : hash.getValues())
        	{
        		e.save(raf, version);
        	}   		
        	raf.close();
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	     	
    }
    
	/**
	 * Uses the receiver path set by the last read or save. Before either call the path is null,
	 * and the failure is reported, not thrown.
	 */
	public void saveReceiverHash()
	{
		try
		{
			saveElement(ReceiverHash, m_recFileName);
		}
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }	
	}
	
	public void saveSourceHash()
	{
		try
		{
			saveElement(SourceHash, m_srcFileName);
		}
        catch(Exception ex)
        {
           ExceptionMonitor.add(ex);
        }		       		
	}		
	
	/**
	 * Copies each element's ComputedResidual into Residual for shots and receivers, then saves
	 * both files.
	 */
	public void restoreComputedResiduals()
	{		
		try
		{
			for (Element e : SourceHash.getValues()) e.Residual = e.ComputedResidual;
			for (Element e : ReceiverHash.getValues()) e.Residual = e.ComputedResidual;
			saveElement(SourceHash, m_srcFileName);
			saveElement(ReceiverHash, m_recFileName);
		}
        catch(Exception ex)
        {
           ExceptionMonitor.add(ex);
        }				
	}

	/**
	 * Subtracts the unweighted mean residual over all shots and receivers together. Example: shot
	 * residuals 2 and 4 and one receiver at 0 give a mean of 2, leaving 0, 2 and −2. With no
	 * elements, the 1.0e-20 divisor gives a mean of 0.
	 */
	public void convertResidualsToZeroMean()
	{		
		try
		{
			double s1=0;
			double s2=1.0e-20;
			for (Element e : SourceHash.getValues())
			{
				double w = 1;
				s1 += w*e.Residual;
				s2 += w;
			}
			
			for (Element e : ReceiverHash.getValues())
			{
				double w = 1;
				s1 += w*e.Residual;
				s2 += w;
			}
			double avg = s1/s2;
			
			for (Element e : SourceHash.getValues()) e.Residual -= avg;
			for (Element e : ReceiverHash.getValues()) e.Residual -= avg;

			saveElement(SourceHash, m_srcFileName);
			saveElement(ReceiverHash, m_recFileName);
		}
        catch(Exception ex)
        {
           ExceptionMonitor.add(ex);
        }				
	}
	

    //  ***********************************************************************************
    //  **************    Interpolated grids  ************************************************
    //  ***********************************************************************************

    protected HashMap<String, float[][]> m_interpolatedGridHash = new HashMap<String, float[][]>();

    //  sets the slowness from the given elevation grid upward to the velocity of the given velocity grid
    public void applyUpholeVelocityLayer(String elevName, String velName)
    {
    	// For each column, the elevation grid gives a level, and every level strictly above it
    	// gets the slowness of the velocity grid's value. Example: elevation 130, originZ 0 and
    	// bin 25 give level 5 (truncated from 5.2), so levels 6 upward get 1000/v. The range check
    	// skips negative levels when the elevation is below the grid base. A missing grid name
    	// leads to a reported error.
    	try
    	{
    		float[][] z = m_interpolatedGridHash.get(elevName);
    		float[][] v = m_interpolatedGridHash.get(velName);
    		for (int ix=0; ix<m_numX; ix++)
    		{
    			for (int iy=0; iy<m_numY; iy++)
    			{
    				float[] slowness = m_slowness[ix][iy];
    				float slow = (float) (1000.0 / v[ix][iy]);
    				int zmin = (int) ((z[ix][iy] - m_originZ) / m_binSizeVert);
    				for (int iz=zmin+1; iz<m_numZ; iz++)
    				{
    					if (iz >= 0 && iz < slowness.length)
    					{
    						slowness[iz] = slow;
    					}
    				}
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    //  inverse-distance gridding of table values: first at every gap-th node, then the remaining nodes from nearby gap nodes
    public void createInterpolatedGrid(String name, Table_Abstract table, String colX, String colY, String colV)
    {
    	// Any earlier grid of the same name is removed first, and the three columns are read into
    	// plain arrays. Nodes at multiples of gap in both directions get a mean of all table
    	// values weighted by 10000/(100+d²), where d is world distance: weight 100 at the node, 50
    	// at 10 units and about 1 at 100.
    	try
    	{
    		m_interpolatedGridHash.remove(name);
    		int indexX = table.column_indexOfColumn(colX);
    		int indexY = table.column_indexOfColumn(colY);
    		int indexV = table.column_indexOfColumn(colV);
    		int numRows = table.row_count();
    		double[] x = new double[numRows];
    		double[] y = new double[numRows];
    		double[] v = new double[numRows];
    		for (int r=0; r<numRows; r++)
    		{
    			x[r] = table.getDouble(r, indexX);
    			y[r] = table.getDouble(r, indexY);
    			v[r] = table.getDouble(r, indexV);
    		}

    		float[][] array = new float[numX()][numY()];
    		int gap = 5;
    		for (int ix=0; ix<m_numX; ix+=gap)
    		{
    			for (int iy=0; iy<m_numY; iy+=gap)
    			{
    				// setGridLocation gives the node's world position in WorldX and WorldY, which
    				// are then compared with the table coordinates.
    				setGridLocation(ix, iy, 0);
    				double s1 = 0;
    				double s2 = 1.0e-30;
    				for (int r=0; r<numRows; r++)
    				{
    					double dx = WorldX - x[r];
    					double dy = WorldY - y[r];
    					double dsq = dx*dx + dy*dy;
    					double w = 10000.0 / (100.0 + dsq);
    					s1 += v[r] * w;
    					s2 += w;
    				}
    				double val = s1 / s2;
    				array[ix][iy] = (float) val;
    			}
    		}

    		for (int ix=0; ix<m_numX; ix++)
    		{
    			for (int iy=0; iy<m_numY; iy++)
    			{
    				boolean onGapX = ix % gap == 0;
    				boolean onGapY = iy % gap == 0;
    				boolean done = onGapX && onGapY;
    				if (!done)
    				{
    					// Other nodes blend the gap nodes from two gaps below to three gaps above
    					// their own block, weighted by 1/(1+d²) in index units. Example with gap 5
    					// and ix 7: block start 5, window 0..20 after clamping, so gap nodes 0, 5,
    					// 10, 15 and 20 contribute. Clamping the lower end to 0 keeps it a
    					// multiple of gap, so only computed gap nodes are read.
    					int x1 = ix / gap;
    					x1 *= gap;
    					int minX = x1 - 2*gap;
    					int maxX = x1 + 3*gap;
    					minX = Math.max(minX, 0);
    					maxX = Math.min(maxX, m_numX-1);

    					int y1 = iy / gap;
    					y1 *= gap;
    					int minY = y1 - 2*gap;
    					int maxY = y1 + 3*gap;
    					minY = Math.max(minY, 0);
    					maxY = Math.min(maxY, m_numY-1);

    					double s1 = 0;
    					double s2 = 1.0e-20;
    					for (x1=minX; x1<=maxX; x1+=gap)
    					{
    						for (y1=minY; y1<=maxY; y1+=gap)
    						{
    							double dx = x1 - ix;
    							double dy = y1 - iy;
    							double dsq = dx*dx + dy*dy;
    							double w = 1.0 / (1.0 + dsq);
    							s1 += w * array[x1][y1];
    							s2 += w;
    						}
    					}
    					double val = s1 / s2;
    					array[ix][iy] = (float) val;
    				}
    			}
    		}
    		m_interpolatedGridHash.put(name, array);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    
    //  ***********************************************************************************
    //  **************    Grid operations ****************************************************
    //  ***********************************************************************************
 
    
    protected void saveGrid(RandomAccessFile raf, float[][] grid)
    {
    	// Writes numX × numY floats, x outer and y inner, as one block. readGrid reads the same
    	// order, so a file can hold several grids back to back.
    	try
    	{
    		int num = 4*m_numX * m_numY;
    		ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
    		
    		int i=0;
      		for (int ix=0; ix<m_numX; ix++)
    		{
    			for (int iy=0; iy<m_numY; iy++)
    			{
    		    	ba.putFloat(i, grid[ix][iy]);
    		    	i += 4;
    			} 
    		}
  		
    		raf.write(ba.array(), 0, num);  
    	} 
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	} 	
    }

    protected void readGrid(RandomAccessFile raf, float[][] grid)
    {
    	try
    	{
    		int num = 4*m_numX * m_numY;
    		ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
    		
    		raf.read(ba.array(), 0, num); 
    		
    		int i=0;
      		for (int ix=0; ix<m_numX; ix++)
    		{
    			for (int iy=0; iy<m_numY; iy++)
    			{
    		    	grid[ix][iy] = ba.getFloat(i);
    		    	i += 4;
    			} 
    		}  		  		
    	} 
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	} 	
    }
    
    public void checkMem()
	{
		try
		{
			// Allocates every grid and scratch array from the current counts, but only while
			// m_slowness is null, so the counts must be set first and later calls do nothing. The
			// coarse arrays get 1 + numX/4 by 1 + numY/4 columns, enough for any coarse block size
			// of 4 or more.
			if (m_slowness == null)
			{
				m_slowness = new float[m_numX][m_numY][m_numZ];
		    	m_weight = new float[m_numX][m_numY][m_numZ];
				m_error = new float[m_numX][m_numY][m_numZ];   
				m_count = new float[m_numX][m_numY][m_numZ];   
  				m_waterBottomElevation = new float[m_numX][m_numY];
				m_surfaceElevation = new float[m_numX][m_numY];
				m_surfaceGridZ = new float[m_numX][m_numY];
				
				InterpolatedSlowness = new float[m_numZ];
				InterpolatedWeight = new float[m_numZ];
				InterpolatedCount = new float[m_numZ];

			    m_tempPlane1 = new float[m_numX][m_numY];
			    m_tempPlane2 = new float[m_numX][m_numY];
			    m_tempPlane3 = new float[m_numX][m_numY];
			    
				m_numCoarseX = 1+m_numX / 4;
				m_numCoarseY = 1+m_numY / 4;
				m_slownessCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
				m_countCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
				m_temp1Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
				m_temp2Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
				m_inAirCoarse = new boolean[m_numCoarseX][m_numCoarseY][m_numZ];
				
				m_tempCoarse1 = new float[m_numCoarseX][m_numCoarseY];
				m_tempCoarse2 = new float[m_numCoarseX][m_numCoarseY];
			}			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
    
    /**
     * Walks each column down from its ground level and raises the velocity of the level below
     * whenever it is under frac times the velocity of the level above. Going downward lets each
     * raised value feed the next check. Example: frac 1.05 and level 10 at 2000 force level 9 to
     * at least 2100.
     */
    public void forceIncreasingVelocity(float frac)
    {
    	try
    	{
        	for (int x=0; x<m_numX; x++)
        	{	
        		for (int y=0; y<m_numY; y++)
        		{
        			int maxIndex = (int) m_surfaceGridZ[x][y];
      				maxIndex = Math.min(maxIndex, m_numZ-1);
        			for (int z=maxIndex; z>=1; z--)
        			{
        				float currentVelocity = 1000.0f / m_slowness[x][y][z-1];
        				float minimumPreferredVelocity = frac * 1000.0f / m_slowness[x][y][z];
        				if (currentVelocity < minimumPreferredVelocity)
        				{
        					m_slowness[x][y][z-1] = 1000.0f / minimumPreferredVelocity;
        				}        				
        			}
        		}        		
        	}
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	
    }
    
    /**
     * Resets the levels above ground: the first air level copies the top ground slowness, and
     * higher levels get 1.1 times it, so a ground slowness of 0.5 gives 0.5 then 0.55. The ground
     * level is capped at numZ-1, so a column whose ground reaches the top has no air levels.
     */
    public void prepareAirSlowness()
    {
    	try
    	{
        	for (int x=0; x<m_numX; x++)
        	{	
        		for (int y=0; y<m_numY; y++)
        		{
        			int maxIndex = (int) m_surfaceGridZ[x][y];
        			maxIndex = Math.min(maxIndex, m_numZ-1);
        			if (maxIndex+1 < m_numZ)
        			{
        				m_slowness[x][y][maxIndex+1] = m_slowness[x][y][maxIndex];
        			}
        			for (int z=maxIndex+2; z<m_numZ; z++)
        			{
        				m_slowness[x][y][z] = 1.1f * m_slowness[x][y][maxIndex];
        			}        		
        		}
        	}    		
     	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}	
    }
    
    /**
     * Fills every column with velocity varying linearly from v2 at level 0 to v1 at the ground
     * level, smooths each level with a radius 5 box mean, then resets the air levels and, for
     * marine models, applies water velocity. v2 is first raised to at least 1.2 v1; in marine
     * models, v1 is raised before that to at least 1.2 times the water velocity.
     */
    public void setVelocityGradient(double v1, double v2) throws Exception
    {
    	try
    	{
      	  	checkMem();
    		
        	if (m_forceMarineSurvey)
        	{
        		v1 = Math.max(v1, 1.2 * m_waterVelocity);
        	}
        	
        	v2 = Math.max(v2, 1.2 * v1);
         	
        	for (int x=0; x<m_numX; x++)
        	{	
        		for (int y=0; y<m_numY; y++)
        		{
        			int maxIndex = (int) m_surfaceGridZ[x][y];
        			maxIndex = Math.min(maxIndex, m_numZ-1);
        			
        			// alpha is the change in velocity per level, so level 0 gets v2 and the
        			// surface index gets v1 (level 1 when the surface index is below 1).
        			double alpha = (v1-v2)/ Math.max(m_surfaceGridZ[x][y], 1.0f);
        			for (int z=0; z<m_numZ; z++)
        			{
        				// Example: ground level 10, v1 1000 and v2 3000 give alpha −200, so level
        				// 5 gets 2000 and level 10 gets 1000. Levels above ground continue the
        				// line until prepareAirSlowness replaces them.
        				double v=alpha*z+v2;
        				m_slowness[x][y][z] = (float) (1000.0 / v);
        			}
        		}        		
        	}
        	
        	for (int z=0; z<m_numZ; z++)
        	{
        		smoothPlane(z, 5, false, false);
        	}
        	
        	prepareAirSlowness();
        	
        	prepWaterVelocity();
       	
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		throw ex;
    	}	
    }
    
    
    public void computeInternals()
    {
    	try
    	{
    		// The angle is taken in radians. Bin sizes below 1 are raised to 1 in the stored
    		// fields, so a requested 0.5 is kept as 1 and the getters report 1.
    		m_cosineInlineAngle = Math.cos(m_inlineAngle);
    		m_sineInlineAngle = Math.sin(m_inlineAngle);
    		m_binSizeHorz = Math.max(1.0, m_binSizeHorz);
    		m_binSizeVert = Math.max(1.0, m_binSizeVert);
    		m_inverseBinSizeHorz = 1.0 / m_binSizeHorz;
    		m_inverseBinSizeVert = 1.0 / m_binSizeVert;
     	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	    	
    }
    
    //  ************************************************************
    //  *****************   Grid location *************************************
    //  ************************************************************
    
    public void setGridLocation(int indexX, int indexY, int indexZ)
    {
    	// Maps integer indices to world coordinates with the forward rotation, the inverse of
    	// setWorldLocation's mapping. Example with angle 0, origin (0,0,0) and bins 25 and 10:
    	// indices (2,3,1) give world (50,75,10). Only the World and Grid fields change; indices
    	// and weights keep their previous values.
    	try
    	{
        	GridX = indexX * m_binSizeHorz;
        	GridY = indexY * m_binSizeHorz;
        	GridZ = indexZ * m_binSizeVert;
 
        	WorldX = m_originX + m_cosineInlineAngle * GridX  - m_sineInlineAngle * GridY;
        	WorldY = m_originY + m_cosineInlineAngle * GridY  + m_sineInlineAngle * GridX;
        	WorldZ = m_originZ + GridZ;
    	}
    	catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}	    	
    }
}
