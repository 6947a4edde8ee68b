/*
 * Holds a three-dimensional slowness model for refraction tomography on a rotated horizontal
 * lattice of columns, each with nodes at fixed depths below that column's surface elevation. A
 * model is either read from a project directory or built from the extents of the shot and receiver
 * tables, then filled with a starting velocity, and it is written back with save. Location calls
 * (setGridLocation, setLowerIndices, setWorldLocation) leave their results in shared public
 * fields, so callers read those fields straight after the call and before the next one. Ray
 * profiles and straight lines add into the weight, error and count arrays; prepUpdate clears them
 * first and finishUpdate turns each node's error-to-weight ratio into a slowness change before
 * smoothing through TomoInterpolator_VNS. Per-shot and per-receiver residual records live in two
 * hashes that are saved beside the model and copied into the project tables.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Column_Double;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Math.ArrayInterpolator3D;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class Tomo_VNS 
{
///////////////////////////////////////////////////////////////
//  Uphole model...
///////////////////////////////////////////////////////////////
public void applyUpholeModel()
{try{
	// Overwrites each column's slowness from the surface down to the uphole model's maximum depth
	// at that spot, using 1000/velocity so slowness is in milliseconds per distance unit; nodes
	// below that depth keep their values. A null model is reported through ExceptionMonitor and
	// nothing changes.
	UpholeModel model = getUpholeModel();
	if(model == null) throw new Exception("null uphole model");
	
	// One buffer serves every column; the uphole model fills one velocity per entry of
	// m_nodeDepth.
	float[] vels = new float[m_numZ];
	
	for(int ix=0; ix<m_numX; ix++)
	for(int iy=0; iy<m_numY; iy++)
	{
		float[] slowness     = m_slowness[ix][iy];
		float   surface      = m_surfaceElevation[ix][iy];
		
		// Sets WorldX and WorldY, which the uphole model calls below read as the column's
		// position.
		setGridLocation(ix, iy);
		model.getInterpolatedVelocity(WorldX, WorldY, surface, m_nodeDepth, vels);
		double dMaxDepth = model.getInterpolatedMaxDepth(WorldX, WorldY);
		// Elevation of the deepest uphole sample. Example: surface 100 and maximum depth 30 give
		// 70, so a node 25 deep (elevation 75) takes the uphole value while a node 35 deep
		// (elevation 65) ends the loop.
		double dUpholeBottomElev = surface-dMaxDepth;
		
		for(int iz=0; iz<m_numZ; iz++)
		{
			double elev = surface-m_nodeDepth[iz];
			if(elev >= dUpholeBottomElev)
				slowness[iz] = (float)(1000.0/vels[iz]);
			// Node depths grow with the index, so once one node is below the uphole bottom every
			// deeper node is too and the loop can stop.
			if(elev < dUpholeBottomElev)
				break;
		}
	}
}
catch(Exception error){ExceptionMonitor.add(error);}}

///////////////////////////////////////////////////////////////
//  Initialize model from SEGY...
///////////////////////////////////////////////////////////////
public void importSegy(Segy segy, double datum, double sampleInterval) {
// Fills every column from the nearest trace of a SEGY velocity volume, where sample k lies at
// elevation datum minus k times sampleInterval, then saves the model under its current name.
try
{
	ArrayInterpolator3D interp = new ArrayInterpolator3D();
	interp.addSegy(segy);
	
	for(int ix=0; ix<m_numX; ix++)
	for(int iy=0; iy<m_numY; iy++)
	{
		float[] slowness     = m_slowness[ix][iy];
		float   surface      = m_surfaceElevation[ix][iy];
		
		setGridLocation(ix, iy);

		// Nearest trace in X and Y only; no horizontal blending between traces.
		float[] input = interp.nearest(WorldX, WorldY);
        // Elevation of the trace's last sample. Example: datum 200, interval 10 and 51 samples put
        // the bottom at -300.
        double bottom = datum-(sampleInterval*(input.length-1));

		// Above the datum a node takes the first sample, at or below the bottom the last one, and
		// in between a linear blend of the two samples that bracket it.
		for(int iz=0; iz<m_numZ; iz++)
		{
	        double v  = input[0];
            double z  = surface - m_nodeDepth[iz];
            if(z >=datum) v = input[0];
            if(z <=bottom) v = input[input.length-1];
            // Because z is strictly above the bottom here, actualIndex stays below input.length-1,
            // so lowerIndex+1 is always a valid sample.
            if(z < datum && z > bottom) {
                // Example: datum 200, interval 10 and z 185 give actualIndex 1.5, so samples 1 and
                // 2 are averaged with equal weight.
                double actualIndex = (datum-z)/sampleInterval;  
                int    lowerIndex  = (int)actualIndex;
                double upperWeight = actualIndex - lowerIndex;
                v = (1.0-upperWeight)*input[lowerIndex] + upperWeight*input[lowerIndex+1];
                }
            
            // Trace values are velocities; slowness is kept as 1000/velocity throughout this
            // class.
            slowness[iz] = 1000.0F/(float)v;
		}
	}
	// Saving deletes and rewrites the whole model directory, so this import is committed to disk
	// at once.
	save(name());
}
catch(Exception error){ExceptionMonitor.add(error);}}

///////////////////////////////////////////////////////////////
//  Version two uphole model...
///////////////////////////////////////////////////////////////
public void applyUpholeVelocityLayer(String elevName, String velName) {
// Gives every node that lies strictly above a named elevation surface the velocity from a named
// velocity grid; both grids must have been built by createInterpolatedGrid for this model's
// dimensions.
try
{
	// HashMap.get returns null for an unknown name, and the first array access then throws, which
	// is reported and leaves later columns unchanged.
	double[][] z = m_interpolatedGridHash.get(elevName);
	double[][] v = m_interpolatedGridHash.get(velName);
	
	for(int ix=0; ix<m_numX; ix++)
	for(int iy=0; iy<m_numY; iy++)
	{
		float[] slowness     = m_slowness[ix][iy];
		float   surface      = m_surfaceElevation[ix][iy];
		
		for(int iz=0; iz<m_numZ; iz++)
		{
			float nodeZ = surface-m_nodeDepth[iz];
			// No break: every node of the column is tested, so the layer need not be a single run
			// from the top.
			if(nodeZ > z[ix][iy])
				slowness[iz] = (float)(1000.0/v[ix][iy]);
		}
	}
}
catch(Exception ex){ExceptionMonitor.add(ex);}}

//////////////////////////////////////////////////////////////////
//  Interpolated grids to apply uphole model...
//////////////////////////////////////////////////////////////////
protected HashMap<String, double[][]> m_interpolatedGridHash = new HashMap();

public void createInterpolatedGrid(String name, Table_Abstract table, String colX, String colY, String colV)
{try{
	// Removed first so that if building fails the name is absent rather than pointing at a grid
	// from earlier data.
	m_interpolatedGridHash.remove(name);
	
	int indexX = table.column_indexOfColumn(colX);
	int indexY = table.column_indexOfColumn(colY);
	int indexV = table.column_indexOfColumn(colV);

	int numRows = table.row_count();
	double[] x = new double[numRows];
	double[] y = new double[numRows];
	double[] v = new double[numRows];
	for(int r=0; r<numRows; r++)
	{
		x[r] = table.getDouble(r, indexX);
		y[r] = table.getDouble(r, indexY);
		v[r] = table.getDouble(r, indexV);
	}
	
	// One value per model column, indexed like m_slowness.
	double[][] array = new double[numX()][numY()];
	// Only every fifth column in each direction is computed from the table; the rest are blended
	// from those coarse nodes in the second pass.
	int gap = 5;
	
	// First pass: each coarse node is a weighted mean of every table row, with weight
	// 10000/(100+d²) on squared world distance d². A row at the node gets weight 100, one 10 units
	// away 50, one 100 units away about 0.99, so distant rows still count a little.
	for(int ix=0; ix<m_numX; ix+=gap)
	for(int iy=0; iy<m_numY; iy+=gap)
	{
 		setGridLocation(ix, iy);
 		
        double s1 = 0;
        // A tiny seed keeps the division finite; with an empty table the node comes out as zero.
        double s2 = 1.0e-30;
        for(int r=0; r<numRows; r++)
        {
       		double dx = WorldX-x[r];
       		double dy = WorldY-y[r];
       		double dsq = dx*dx + dy*dy;
       		double w = 10000.0/(100.0+dsq);
       		s1 += v[r]*w;
       		s2 += w;
        }
        double val = s1/s2;
        array[ix][iy] = val;
	}

	// Second pass: each non-coarse column takes a weighted mean of coarse nodes in a window of
	// indices from two gaps below to three gaps above its coarse cell, with weight 1/(1+d²) in
	// index units.
	for(int ix=0; ix<m_numX; ix++)
	for(int iy=0; iy<m_numY; iy++)
	{
		boolean onGapX = (ix%gap == 0);
		boolean onGapY = (iy%gap == 0);
		boolean done = onGapX && onGapY;
		
		if(!done)
		{
	        int x1 = ix/gap;
	        x1 *= gap;
	        // Since x1 is a multiple of gap and the clamp to zero keeps that, stepping by gap from
	        // minX lands only on coarse nodes filled in the first pass. Example: ix 7 gives x1 5
	        // and a window of 0, 5, 10, 15 and 20 when the grid is that wide.
	        int minX = x1-2*gap;
	        int maxX = x1+3*gap;
	        minX = Math.max(minX, 0);
	        maxX = Math.min(maxX, m_numX-1);

	        int y1 = iy/gap;
	        y1 *= gap;
	        int minY = y1-2*gap;
	        int maxY = y1+3*gap;
	        minY = Math.max(minY, 0);
	        maxY = Math.min(maxY, m_numY-1);

	        double s1 = 0;
	        double s2 = 1.0e-20;
	        for(x1=minX; x1<=maxX; x1+=gap)
	        for(y1=minY; y1<=maxY; y1+=gap)
	        {
        		double dx = x1-ix;
        		double dy = y1-iy;
        		double dsq = dx*dx + dy*dy;
        		double w = 1.0/(1.0+dsq);
        		s1 += w*array[x1][y1];
        		s2 += w;
	        }
	        double val = s1/s2;
	        array[ix][iy] = val;
		}
	}
	// Stored only after both passes succeed; a later call with the same name replaces it.
	m_interpolatedGridHash.put(name, array);
}
catch(Exception ex){ExceptionMonitor.add(ex);}}

///////////////////////////////////////////////////////////////////////////////////
//  Handles element information (residuals) for sources and receivers...
///////////////////////////////////////////////////////////////////////////////////
public static class Element
{
    /**
     * Running error totals for one shot or receiver ID, filled by addError and stored in a fixed
     * binary layout.
     */
    public int    ID;
/**
 * Starts just above zero rather than at zero; after n calls to addError it equals n plus that
 * small start.
 */
public double Count    = 1.0e-5;
/**
 * Sum of absolute errors, while Residual keeps the signed sum, so opposite errors cancel only in
 * Residual.
 */
public double Error    = 0.0;
public double Residual = 0.0;

/**
 * Kept alongside Residual so restoreComputedResiduals can put back the computed value after
 * Residual was altered, for example by convertResidualsToZeroMean.
 */
public double ComputedResidual = 0.0;

    public Element(int id) {ID = id;}
    
    /**
     * Reads the same fields in the same order save writes them; for any version other than 1000
     * nothing is read and the defaults stay.
     */
    public Element(RandomAccessFile raf, int version)
    {try{
    	if(version == 1000)
    	{
    		ID     = raf.readInt();
    		Count    = raf.readDouble();
    		Error    = raf.readDouble();
    		Residual = raf.readDouble();
    		ComputedResidual     = raf.readDouble();
    	}
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}}

    /**
     * Writes one int and four doubles, the record layout readElement expects after its header.
     */
    public void save(RandomAccessFile raf, int version)
    {try{
    	if(version == 1000)
    	{
    		raf.writeInt(ID);
    		raf.writeDouble(Count);
    		raf.writeDouble(Error);
    		raf.writeDouble(Residual);
    		raf.writeDouble(ComputedResidual);
    	}
    }
    catch(Exception ex){ExceptionMonitor.add(ex);}}

    /**
     * Example: errors +3 then -2 leave Count about 2, Error 5 and Residual 1.
     */
    public void addError(float error)
    {
    	Count++;
    	Error    += Math.abs(error);
    	Residual += error;
    }
}

/**
 * Creates an element on first request so callers can always add to it; HashMap_Integers takes the
 * value first and the key second. Returns null only if an exception was reported.
 */
public Element getShotElement(int id)
{try{
	if(!SourceHash.containsKey(id))
		SourceHash.put(new Element(id), id);
	return SourceHash.get(id);
}catch(Exception ex){ExceptionMonitor.add(ex);return null;}}

public Element getReceiverElement(int id)
{try{
	if(!ReceiverHash.containsKey(id))
		ReceiverHash.put(new Element(id), id);
	return ReceiverHash.get(id);
}catch(Exception ex){ExceptionMonitor.add(ex);return null;}}

/**
 * Keyed by shot ID; writeResidualsToDatabase matches these keys against the shot table's ShotID
 * column.
 */
public HashMap_Integers<Element> SourceHash   = new HashMap_Integers();
public HashMap_Integers<Element> ReceiverHash = new HashMap_Integers();

/**
 * Set by read or save; before either runs these paths are null and saving the hashes fails and is
 * reported.
 */
protected String m_srcFileName;
protected String m_recFileName;

public void saveReceiverHash()
{try{saveElement(ReceiverHash, m_recFileName);}catch(Exception ex){ExceptionMonitor.add(ex);}}
public void saveSourceHash()
{try{saveElement(SourceHash,   m_srcFileName);}catch(Exception ex){ExceptionMonitor.add(ex);}}


/**
 * Copies each computed residual back over the working residual, then persists both hashes and
 * refreshes the residual columns in the project tables.
 */
public void restoreComputedResiduals()
{try{
    for(Element e : SourceHash.getValues())  e.Residual = e.ComputedResidual;
    for(Element e : ReceiverHash.getValues())e.Residual = e.ComputedResidual;
    saveElement(SourceHash,   m_srcFileName);
    saveElement(ReceiverHash,   m_recFileName);
    writeResidualsToDatabase();
}catch(Exception ex){ExceptionMonitor.add(ex);}}

/**
 * Removes one common mean from shots and receivers together, every element weighted equally.
 * Example: shot residuals 2 and 4 and a receiver residual 0 give a mean of 2, leaving 0, 2 and -2.
 */
public void convertResidualsToZeroMean()
{try{
    double s1 = 0;
    // The tiny seed keeps the mean at zero when both hashes are empty.
    double s2 = 1.0e-20;
    for(Element e : SourceHash.getValues())  {double w = 1;                    s1+=w*e.Residual; s2+=w;}
    for(Element e : ReceiverHash.getValues())  {double w = 1;                    s1+=w*e.Residual; s2+=w;}
    double avg = s1/s2;
    
    for(Element e : SourceHash.getValues())     e.Residual -= avg;
    for(Element e : ReceiverHash.getValues())   e.Residual -= avg;
    saveElement(SourceHash,   m_srcFileName);
    saveElement(ReceiverHash,   m_recFileName);
    writeResidualsToDatabase();
}catch(Exception ex){ExceptionMonitor.add(ex);}}
   
///////////////////////////////////////////////////////////////////////////////////
//  Vertical transverse isotropy...
///////////////////////////////////////////////////////////////////////////////////
protected double m_vti_constant_delta   = 0.0;
protected double m_vti_constant_epsilon = 0.1;
protected boolean m_vti_constant_apply  = false;

public double vti_constant_delta()   {return m_vti_constant_delta;}
public double vti_constant_epsilon() {return m_vti_constant_epsilon;}
public boolean vti_constant_apply()  {return m_vti_constant_apply;}

/**
 * Setting values also switches anisotropy on; vti_constant_off only clears the flag and keeps the
 * values.
 */
public void vti_constant_select(double delta, double epsilon)
{
	m_vti_constant_delta   = delta;
	m_vti_constant_epsilon = epsilon;
	m_vti_constant_apply   = true;
}

public void vti_constant_off()
{
	m_vti_constant_apply   = false;
}
    
///////////////////////////////////////////////////////////////////////////////////
//  Model properties...
///////////////////////////////////////////////////////////////////////////////////
protected double m_originX = 0.0;
protected double m_originY = 0.0;
protected double m_maxElevation = 0.0;
protected double m_minElevation = 0.0;
/**
 * Horizontal node spacing, the same in both grid directions; computeInternals raises it to at
 * least 1.
 */
protected double m_binSizeHorz   = 25.0;
protected double m_binSizeVertTop   = 25.0;
protected double m_binSizeVertBottom   = 25.0;
/**
 * Passed to Math.cos and Math.sin in computeInternals, so it is in radians.
 */
protected double m_inlineAngle   = 0.0;

public double minElevation() {return m_minElevation;}
public double maxElevation() {return m_maxElevation;}
public double originX()             {return m_originX;}
public double originY()             {return m_originY;}
public double binSizeHorz()            {return m_binSizeHorz;}
public double binSizeVertTop()            {return m_binSizeVertTop;}
public double binSizeVertBottom()         {return m_binSizeVertBottom;}
public double inlineAngle()         {return m_inlineAngle;}

/**
 * Node counts per axis; every 3D array is [m_numX][m_numY][m_numZ] and m_numZ equals the length of
 * m_nodeDepth.
 */
protected int m_numX = 0;
protected int m_numY = 0;
protected int m_numZ = 0;

public int numX()                   {return m_numX;}
public int numY()                   {return m_numY;}
public int numZ()                   {return m_numZ;}


///////////////////////////////////////////////////////////////////////////////////
//  Internal data...
///////////////////////////////////////////////////////////////////////////////////
protected double  m_cosineInlineAngle = 0.0;
protected double  m_sineInlineAngle   = 0.0;
protected double  m_inverseBinSizeHorz   = 1.0;
/**
 * When set, elevations below zero are treated as zero and nodes shallower than the water bottom
 * take the water velocity.
 */
protected boolean m_forceMarineSurvey;
protected double  m_waterVelocity;
/**
 * Per column depth of the water bottom below the surface, compared against node depths in
 * prepWaterVelocity; it is null for a read model without a water bottom file.
 */
protected float[][] m_waterBottomDepth;


public boolean    forceMarineSurvey()  {return m_forceMarineSurvey;}
public double     waterVelocity()      {return m_waterVelocity;}
public float[][]  waterBottomElevation()  {return m_waterBottomDepth;}


///////////////////////////////////////////////////////////////////////////////////
//  File system...
///////////////////////////////////////////////////////////////////////////////////
protected String  m_name  = "";
protected String  m_gridFileName;
protected String  m_surfaceFileName;
protected String  m_waterBottomFileName;
protected String  m_rayCoverFileName;
                  
/**
 * File names inside a model directory; read, save and the standalone test methods build full paths
 * from them.
 */
public static final String RayCoverFileName = "Ray.cover";
public static final String ModelFileName = "Model.slowness";
public static final String SurfaceFileName = "Model.surface";
public static final String WaterBottomFileName = "WaterBottom.surface";
public static final String ReceiverFileName = "Model.receivers";
public static final String ShotFileName = "Model.shots";
public static final String AnisotropyFileName = "Model.anisotropy";

public String name() {return m_name;}


/**
 * Writes the coverage grid to the path set by read or save.
 */
public void ray_cover_save()
{try{
	Tools_FileSystem.saveArray_Bool2D(m_rayCoverFileName, ray_coverage());
}catch(Exception ex){ExceptionMonitor.add(ex);}}

/**
 * One flag per column, set by populateProfileV2 for every column a profile samples.
 */
protected boolean[][] m_ray_coverage; 

/**
 * Allocated on first use with every column false.
 */
public boolean[][] ray_coverage()
{try{
	if(m_ray_coverage == null)
		m_ray_coverage = new boolean[m_numX][m_numY];
	return m_ray_coverage;
}catch(Exception ex){ExceptionMonitor.add(ex);return null;}}

/**
 * Sets every column to v; read uses true when no coverage file exists.
 */
public void ray_cover_clear(boolean v)
{try{
	boolean[][] cover = ray_coverage();
	for(int x=0; x<m_numX; x++)
	for(int y=0; y<m_numY; y++)
	{
		cover[x][y] = v;
	}
}catch(Exception ex){ExceptionMonitor.add(ex);}}

///////////////////////////////////////////////////////////////////////////////////
//  Slowness grid arrays...
///////////////////////////////////////////////////////////////////////////////////
protected float[][][] m_slowness;
/**
 * Sum of ray weights per node, accumulated by the updateStatistics methods and cleared by
 * prepUpdate.
 */
protected float[][][] m_weight;
/**
 * Weighted sum of predicted-to-picked time ratios; finishUpdate replaces it with the ratio
 * actually applied at each node.
 */
protected float[][][] m_error;
/**
 * Unweighted sum of ratios per node, used to judge where the model is sampled (counts above 0.5
 * mark valid depth).
 */
protected float[][][] m_count;
/**
 * Per node fraction from 0 to 1 of how far blend_apply pulls the current slowness back toward the
 * snapshot.
 */
protected float[][][] m_blend;
/**
 * Snapshot of slowness taken by prep_initial_slowness, the target blend_apply pulls toward.
 */
protected float[][][] m_initial_slowness;

public float[][][] slowness() {return m_slowness;}

/**
 * Mixes current slowness with the snapshot node by node; the snapshot is taken here only on the
 * first call.
 */
public void blend_apply()
{try{
	if(m_initial_slowness == null)
		prep_initial_slowness();

	for(int x=0; x<m_numX; x++)
	for(int y=0; y<m_numY; y++)
	for(int z=0; z<m_numZ; z++)
	{
		float b = m_blend[x][y][z];
		// Blend values outside 0..1 are clamped. Example: blend 0.25, snapshot 0.5 and current 0.3
		// give 0.25*0.5 + 0.75*0.3 = 0.35.
		b = Math.max(b, 0.0f);
		b = Math.min(b, 1.0f);
		m_slowness[x][y][z] = b*m_initial_slowness[x][y][z] + (1.0f-b)*m_slowness[x][y][z];
	}
}catch(Exception ex){ExceptionMonitor.add(ex);}}

/**
 * Copies the current slowness into a fresh snapshot; calling it again moves the target of
 * blend_apply to the present model.
 */
public void prep_initial_slowness()
{try{
	m_initial_slowness = new float[m_numX][m_numY][m_numZ];
	for(int x=0; x<m_numX; x++)
	for(int y=0; y<m_numY; y++)
	for(int z=0; z<m_numZ; z++)
	{
		m_initial_slowness[x][y][z] = m_slowness[x][y][z];
	}
}catch(Exception ex){ExceptionMonitor.add(ex);}}

public float[][][] blend() {return m_blend;}
public float[][][] weight() {return m_weight;}
public float[][][] error() {return m_error;}
public float[][][] count() {return m_count;}

protected float[][] m_tempPlane1;
protected float[][] m_tempPlane2;
protected float[][] m_tempPlane3;
protected float[][] m_surfaceElevation;

public float[][] surfaceElevation() {return m_surfaceElevation;}

/**
 * Coarse grid of 1 + n/4 columns per direction, sized by allocExtraMem.
 */
protected float[][][] m_slownessCoarse;
protected float[][][] m_countCoarse;

protected float[][][] m_temp1Coarse;
protected float[][][] m_temp2Coarse;
protected float[][]   m_tempCoarse1;
protected float[][]   m_tempCoarse2;

protected int   m_numCoarseX;
protected int   m_numCoarseY;

/**
 * Text log stored in History.txt in the model directory; save writes a header on first creation.
 */
protected History m_history;
protected String m_historyFileName;
public History getHistory() {return m_history;}

///////////////////////////////////////////////////////////////////////////////////
//  Interpolation at depth D and place P=(x,y)...
///////////////////////////////////////////////////////////////////////////////////
public double WorldX;
public double WorldY;
public double WorldZ;

/**
 * Position in the rotated grid frame, measured from the origin in world units.
 */
public double GridX;
public double GridY;

/**
 * Grid position divided by the bin size, so 3.25 means a quarter of the way from column 3 to
 * column 4.
 */
public double FloatIndexX;
public double FloatIndexY;
public double FloatIndexZ;

/**
 * The integer part of the float index; the upper neighbour is one more.
 */
public int LowerIndexX;
public int LowerIndexY;
public int LowerIndexZ;

/**
 * Bilinear weights; each lower and upper pair sums to one.
 */
public double LowerWeightX;
public double LowerWeightY;
public double LowerWeightZ;

public double UpperWeightX;
public double UpperWeightY;
public double UpperWeightZ;

/**
 * Whether each neighbour index falls inside the grid; edge handling in setWorldLocation uses them.
 */
public boolean LowerIndexValidX;
public boolean LowerIndexValidY;
public boolean LowerIndexValidZ;

public boolean UpperIndexValidX;
public boolean UpperIndexValidY;
public boolean UpperIndexValidZ;


/**
 * Surface elevation and water bottom interpolated at the last world location.
 */
public double InterpolatedElevation;
public double InterpolatedWaterBottom;

/**
 * Per node values at the last world location; allocExtraMem resizes them to m_numZ.
 */
public float[] InterpolatedNodeZ     = new float[20];
public float[] InterpolatedSlowness = new float[20];
public float[] InterpolatedBlend    = new float[20];
public float[] InterpolatedWeight   = new float[20];
public float[] InterpolatedCount    = new float[20];

/**
 * Slowness at the top node at the last location, or at a chosen elevation after the five-argument
 * setWorldLocation.
 */
public double SlownessAtWorld;

/**
 * True when the last location lacked a full set of four neighbours inside the grid.
 */
public boolean OnEdge = false;
public int EdgeIndexX;
public int EdgeIndexY;

/**
 * Upper neighbour indices; at an edge they may equal the lower ones.
 */
public int UpperIndexX;
public int UpperIndexY;
public int UpperIndexZ = 0;

///////////////////////////////////////////////////////////////////////////////////
//  Uphole model...
///////////////////////////////////////////////////////////////////////////////////
public UpholeModel m_upholeModel = null;
public UpholeModel getUpholeModel()                   {return m_upholeModel;}
public void        setUpholeModel(UpholeModel upholeModel)   {m_upholeModel=upholeModel;}



///////////////////////////////////////////////////////////////////////////////////
//  Interpolation and raytracing...
///////////////////////////////////////////////////////////////////////////////////
protected class CrapElement
{
	/**
	 * Collects one rounded X value's depth samples from a tricon table: X is the rounded key,
	 * Count the number of samples, and the arrays hold elevation and slowness pairs.
	 */
	public int X = 0;
	public int Count = 0;
	public float[] Elevation;
	public float[] Slowness;
}

///////////////////////////////////////////////////////////////////////////////////
//  Given a tricon model, get the slowness from the nearest elevation
// to match velocity... it gives a result of sorts...
///////////////////////////////////////////////////////////////////////////////////
public void importTricon(int num, Column_Double colX, Column_Double colD, Column_Double colV)
{try{
	// Two passes: the first counts rows per rounded X key, the second allocates exact arrays and
	// fills them.
	HashMap_Integers<CrapElement> crap = new HashMap_Integers();
	for(int n=0; n<num; n++)
	{
		int x = (int)(0.5 + colX.getFloat(n));
		// HashMap_Integers takes the value first and the key second.
		if(!crap.containsKey(x))
			crap.put(new CrapElement(), x);
		crap.get(x).X = x;
		crap.get(x).Count++;
	}
	for(CrapElement ce : crap.getValues())
	{
		ce.Slowness  = new float[ce.Count];
		ce.Elevation = new float[ce.Count];
		// Reset so the second pass can use Count as the next free slot.
		ce.Count = 0;
	}

	for(int n=0; n<num; n++)
	{
		int x = (int)(0.5 + colX.getFloat(n));
		double depth = colD.getDouble(n);
		double slow  = 1000.0/colV.getDouble(n);
		CrapElement ce = crap.get(x);
		// Stored as negative depth, an elevation relative to zero rather than to the column's
		// surface.
		ce.Elevation[ce.Count] = (float)(0.0-depth);
		ce.Slowness [ce.Count] = (float)(slow);
		ce.Count++;
	}
	// Distances along X are measured from the project's smallest Easting.
	Range_Double range = Tools_RefractionStaticsProject.getRange("Easting", true, true);
	double minX = range.rangeMin();
	
	for(int ix=0; ix<m_numX; ix++)
	for(int iy=0; iy<m_numY; iy++)
	{
 		setGridLocation(ix, iy);
 		// Points west of that minimum are treated as distance zero.
 		double deltaX = WorldX-minX;
 		deltaX = Math.max(deltaX, 0);
 		CrapElement nearestCE = null;
 		
 		double minDiff = Double.MAX_VALUE;
 		// Picks the key with the smallest X distance; with no rows nearestCE stays null and the
 		// node loop throws, which is reported.
 		for(CrapElement ce : crap.getValues())
 		{
 			double diff = Math.abs(deltaX-ce.X);
 			if(diff < minDiff) {minDiff = diff; nearestCE=ce;}
 		}	
		float elevation = m_surfaceElevation[ix][iy];
		for(int iz=0; iz<m_numZ; iz++)
		{
			double z = elevation-m_nodeDepth[iz];
			double minDZ = 1.0e+33;
			int nearest = 0;
			// Nearest sample by absolute elevation difference. Example: samples at -10 (2000
			// velocity) and -50 (3000) and a node at elevation -20 take the -10 sample, slowness
			// 0.5.
			for(int k=0; k<nearestCE.Count; k++)
			{
				double dz = Math.abs(z-nearestCE.Elevation[k]);
				if(dz < minDZ)
				{
					minDZ = dz;
					nearest = k;
				}
			}
			m_slowness[ix][iy][iz] = nearestCE.Slowness[nearest];
		}
	}
}
catch(Exception ex){ExceptionMonitor.add(ex);}}
   
///////////////////////////////////////////////////////////////////////////////////
//  Given picks, use the model to compute velocity...
///////////////////////////////////////////////////////////////////////////////////
public void computeVelocityUsingPicks() throws Exception
{try{
    // Replaces every column's slowness with a velocity profile interpolated from the interactive
    // pick collection at that column's position.
    checkMem();
    TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();

    // The deepest node sets how deep the pick collection prepares its profiles.
    double depth = m_nodeDepth[m_nodeDepth.length-1];
    pc.prepTempData(depth, 25.0);
    double[] vel = new double[m_numZ];
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
    	
    	//  Set velocity profile...
    	
    	setGridLocation(ix, iy);
    	
    	// Leaves a velocity profile in pc.TempProfile, sampled every pc.tempSize() in depth.
    	pc.computeInterpolatedProfile(WorldX, WorldY);
    	double[] v = pc.TempProfile;
    	double delta = pc.tempSize();
    	
    	float[] slowness = m_slowness[ix][iy];
   		for(int iz=0; iz<m_numZ; iz++)
   		{
   			double binDepth = m_nodeDepth[iz];
   			// Nodes at or above the surface take the first sample.
   			if(binDepth <= 0.0)
   			{
    			slowness[iz] = (float)(1000.0/v[0]);
   			}
   			else
   			{
   			// Nearest sample at or above the node depth, clamped to the last. Example: sample
   			// spacing 25 and depth 60 give index 2.
   			int index = (int)(binDepth/delta);
   			if(index < v.length)
    			slowness[iz] = (float)(1000.0/v[index]);
   			else
    			slowness[iz] = (float)(1000.0/v[v.length-1]);
   			}
   		}
    }
}
catch(Exception ex){ExceptionMonitor.add(ex);}}

///////////////////////////////////////////////////////////////////////////////////
//  Straight line trace used to estimate error value before raytracing...
///////////////////////////////////////////////////////////////////////////////////
public static final int NumStraightLine = 10;
public int[  ] StraightLineLowerIndexX        = new int  [NumStraightLine];
public int[  ] StraightLineLowerIndexY        = new int  [NumStraightLine];
public int[  ] StraightLineUpperIndexX        = new int  [NumStraightLine];
public int[  ] StraightLineUpperIndexY        = new int  [NumStraightLine];
public float[] StraightLineLowerWeightX       = new float[NumStraightLine];
public float[] StraightLineLowerWeightY       = new float[NumStraightLine];
public float[] StraightLineUpperWeightX       = new float[NumStraightLine];
public float[] StraightLineUpperWeightY       = new float[NumStraightLine];
public float[] StraightLineSlowness           = new float[NumStraightLine];
public float[] StraightLineTime               = new float[NumStraightLine];
public double  StraightLineTotalTime;
public boolean[] StraightLineLowerIndexValidX = new boolean[NumStraightLine];
public boolean[] StraightLineLowerIndexValidY = new boolean[NumStraightLine];
public boolean[] StraightLineUpperIndexValidX = new boolean[NumStraightLine];
public boolean[] StraightLineUpperIndexValidY = new boolean[NumStraightLine];



protected float[] m_nodeDepth;
public float[] nodeDepth() {return m_nodeDepth;}

protected TomoInterpolator_VNS m_interpolator;

/**
 * Estimates source-to-receiver time along a straight line, storing per point indices, weights and
 * top-node slowness for updateStatisticsFromStraightLine.
 */
public synchronized void fireStraightLine
    (double sx, double sy, double sz, double rx, double ry, double rz) throws Exception
{try{
    // Step per point in each axis, so point 0 is the source and the last point the receiver.
    double dx = (rx-sx)/(NumStraightLine-1);
    double dy = (ry-sy)/(NumStraightLine-1);
    double dz = (rz-sz)/(NumStraightLine-1);
    // Each segment's 3D length; the small constant keeps the root of an all-zero length defined.
    double delta = Math.sqrt(1.0e-20 + dx*dx + dy*dy + dz*dz);

    for(int n=0; n<NumStraightLine; n++)
    {
        double x = sx + dx*n;
        double y = sy + dy*n;
        double z = sz + dz*n;
        // Location uses only X and Y with edges clamped, so the slowness read is the top node of
        // the interpolated column.
        setWorldLocation(x, y, true, true, false, false);
        StraightLineLowerIndexX[n]      = LowerIndexX;
        StraightLineLowerIndexY[n]      = LowerIndexY;
        StraightLineUpperIndexX[n]      = UpperIndexX;
        StraightLineUpperIndexY[n]      = UpperIndexY;
        StraightLineLowerWeightX[n]     = (float)LowerWeightX;
        StraightLineLowerWeightY[n]     = (float)LowerWeightY;
        StraightLineUpperWeightX[n]     = (float)UpperWeightX;
        StraightLineUpperWeightY[n]     = (float)UpperWeightY;
        StraightLineLowerIndexValidX[n] = LowerIndexValidX;
        StraightLineLowerIndexValidY[n] = LowerIndexValidY;
        StraightLineUpperIndexValidX[n] = UpperIndexValidX;
        StraightLineUpperIndexValidY[n] = UpperIndexValidY;
        StraightLineSlowness[n]         = (float)SlownessAtWorld;
    }

    //  Accumulate travel time along the line using the average slowness of each segment...
    StraightLineTime[0] = 0.0f;
    for(int n=1; n<NumStraightLine; n++)
    {
        double avg = 0.5f*(StraightLineSlowness[n-1]+StraightLineSlowness[n]);
        StraightLineTime[n] = StraightLineTime[n-1] + (float)(avg*delta);
    }
    StraightLineTotalTime = StraightLineTime[NumStraightLine-1];
}catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}}

/**
 * Loads an existing model from its directory under the project's tomography path.
 */
public Tomo_VNS(String name) throws Exception
{try{
    read(name);
}catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}}

/**
 * Builds node depths whose spacing starts at the top size and grows by a constant step alpha per
 * node, choosing the smallest alpha on a 0.1 grid for which the spacing where the depths pass
 * maxDepth is at least the bottom size.
 */
public static float[] computeNodeDepths
    (double maxDepth, 
    double binSizeVertTop, 
    double binSizeVertBottom)
    {try{
        // Spacing at least 1, bottom spacing at least the top one, and depth at least four bottom
        // spacings.
        binSizeVertTop           = Math.max(binSizeVertTop, 1.0);
        binSizeVertBottom        = Math.max(binSizeVertTop, binSizeVertBottom);
        maxDepth                 = Math.max(maxDepth, 4.0*binSizeVertBottom);
        // With alpha zero every step equals the top size, so this many entries always reach beyond
        // maxDepth.
        int maxNodes             = 2+(int)(maxDepth/binSizeVertTop);
      
        double[] depth = new double[maxNodes];
        double alpha = 0.0;
        double beta  = 1.0;
        int maxIndex = 10;
        
        boolean keepGoing = true;
        while(keepGoing)
        {
            keepGoing = false;
            // Chosen so the first step, alpha*1 + beta, always equals the top spacing.
            beta  = binSizeVertTop-alpha;
            
            depth[0] = 0.0;
            boolean ok = true;
            for(int n=1; n<maxNodes && ok; n++)
            {
                double size = alpha*n + beta;
                depth[n] = depth[n-1] + size;
                if(depth[n] > maxDepth)
                {
                    // The spacing at the crossing is too small; retry with a larger alpha.
                    if(size < binSizeVertBottom) 
                        keepGoing = true;
                    ok = false;
                    maxIndex = n;
                }
            }
            if(keepGoing) 
                alpha += 0.1;
        }
        
        // The last kept node is the first one beyond maxDepth. Example: top and bottom 10 and
        // maxDepth 100 give alpha 0 and 12 nodes from 0 to 110.
        int num = maxIndex+1;
        float[] nodeDepth = new float[num];
        nodeDepth[0] = 0.0f;
        for(      int n=1; n<num; n++)
        {
            double size = alpha*n + beta;
            nodeDepth[n] = (float)(nodeDepth[n-1] + size);
        }
        return nodeDepth;
    }catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}}

/**
 * Builds node depths from three zones of constant spacing s1, s2 and s3 covering thicknesses t1,
 * t2 and t3 in turn.
 */
public static float[] computeNodeDepths
    (double s1, double t1,
     double s2, double t2,
     double s3, double t3)
    {try{
        // Spacings are limited to 1..500 and each thickness to between 1.01 times its spacing and
        // 5000.
        s1 = Math.max(s1,     1.0);
        s1 = Math.min(s1, 500.0);
        s2 = Math.max(s2,     1.0);
        s2 = Math.min(s2, 500.0);
        s3 = Math.max(s3,     1.0);
        s3 = Math.min(s3, 500.0);
        t1 = Math.max(t1, 1.01*s1);
        t1 = Math.min(t1, 5000);
        t2 = Math.max(t2, 1.01*s2);
        t2 = Math.min(t2, 5000);
        t3 = Math.max(t3, 1.01*s3);
        t3 = Math.min(t3, 5000);
        
        // Example: s1 5, t1 20 give 0, 5, 10, 15, 20; s2 10, t2 50 add 30 to 70; s3 25, t3 100 add
        // 95, 120, 145, 170, 14 nodes in all.
        int    n1             = 1+(int)(t1/s1);
        int    n2             =   (int)(t2/s2);
        int    n3             =   (int)(t3/s3);
        int    num            = n1+n2+n3;
        float[] nodeDepth = new float[num];
        int index = 0;
        nodeDepth[index] = 0.0f; index++;
        for(int n=1; n<n1; n++) 
        {
            double d = nodeDepth[index-1] + s1;
            nodeDepth[index] = (float)d; index++;
        }
        for(int n=0; n<n2; n++) 
        {
            double d = nodeDepth[index-1] + s2;
            nodeDepth[index] = (float)d; index++;
        }
        for(int n=0; n<n3; n++) 
        {
            double d = nodeDepth[index-1] + s3;
            nodeDepth[index] = (float)d; index++;
        }
        
        return nodeDepth;
    }catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}}



/**
 * Builds a model over the live shots and receivers of the project: the first table pass finds the
 * elevation range and the grid origin, the second the number of columns.
 */
public Tomo_VNS(double inlineAngle, double binSizeHorz, 
float[] nodeDepth,
boolean allocateMemory, boolean forceMarineSurvey, double waterVelocity) throws Exception
{try{
	m_forceMarineSurvey = forceMarineSurvey;
	m_waterVelocity = waterVelocity;
	
    // At least two depths are needed, since the top and bottom spacings are read from the first
    // and last pairs.
    int num = nodeDepth.length;
	m_nodeDepth = new float[num];
	for(int n=0; n<num; n++) {m_nodeDepth[n] = nodeDepth[n];}
	
    m_binSizeHorz  = binSizeHorz;
    m_binSizeVertTop  = nodeDepth[1]-nodeDepth[0];
    m_binSizeVertBottom  = nodeDepth[num-1]-nodeDepth[num-2];
    m_inlineAngle  = inlineAngle;
   
    computeInternals();
    double maxDepth = m_nodeDepth[m_nodeDepth.length-1];

    // Until the origin is set the fields are still zero, so setLowerIndices below yields rotated
    // world coordinates.
    double minGridX = Double.MAX_VALUE;
    double minGridY = Double.MAX_VALUE;
    double maxWaterDepth = Double.MIN_VALUE;
    m_minElevation = Double.MAX_VALUE;
    m_maxElevation = -Double.MAX_VALUE;


    // Loop 0 reads the receiver table and loop 1 the shot table; rows flagged Killed are skipped.
    for(int loop=0; loop<=1; loop++)
    {
       	Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        if(loop == 1)table = RefractionStaticsProject.singleton().shotTable();
       	int indexX     = table.column_indexOfColumn("Easting");
       	int indexY     = table.column_indexOfColumn("Northing");
       	int indexZ     = table.column_indexOfColumn("Elevation");
       	int indexDead  = table.column_indexOfColumn("Killed");
       	int indexWaterDepth   = -9999;

       	if(forceMarineSurvey)
       		indexWaterDepth = table.column_indexOfColumn("WaterDepth");
       	
        for(int n=0; n<table.row_count(); n++)
        {
            if(!table.getBool(n, indexDead))
            {
            	double x = table.getDouble(n, indexX);
            	double y = table.getDouble(n, indexY);
            	double z = table.getDouble(n, indexZ);
            	double waterDepth = 0.0;
            	if(forceMarineSurvey)
            	{
            		// For marine surveys negative elevations count as sea level.
            		if(z < 0.0) z = 0.0;
            		waterDepth = table.getDouble(n,  indexWaterDepth);
            		maxWaterDepth = Math.max(maxWaterDepth, waterDepth);
            	}
                m_maxElevation = Math.max(m_maxElevation, z);
                m_minElevation = Math.min(m_minElevation, z);
                
            	setLowerIndices   (x, y);
            	// Keeps one bin of margin below the lowest station in each grid direction.
            	minGridX  = Math.min(minGridX,  GridX-m_binSizeHorz);
            	minGridY  = Math.min(minGridY,  GridY-m_binSizeHorz);
            }
        }
    }

    // Rotates the grid-frame minimum back to world coordinates, the same mapping setGridLocation
    // uses. Example: angle 0, lowest Easting 1000 and bin 25 put the origin at Easting 975.
    m_originX = m_cosineInlineAngle*minGridX - m_sineInlineAngle  *minGridY;
    m_originY = m_cosineInlineAngle*minGridY + m_sineInlineAngle  *minGridX;
    
    int numMarinesNodes = 0;
    if(m_forceMarineSurvey)
    {
    	
    }
    
    // Second pass with the real origin: the index span gets one column of margin below each
    // station and two above.
    int minIndexX = Integer.MAX_VALUE;
    int minIndexY = Integer.MAX_VALUE;
    int maxIndexX = Integer.MIN_VALUE;
    int maxIndexY = Integer.MIN_VALUE;
    
    for(int loop=0; loop<=1; loop++)
    {
       	Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        if(loop == 1)table = RefractionStaticsProject.singleton().shotTable();
       	int indexX     = table.column_indexOfColumn("Easting");
       	int indexY     = table.column_indexOfColumn("Northing");
       	int indexZ     = table.column_indexOfColumn("Elevation");
       	int indexDead  = table.column_indexOfColumn("Killed");
       	int indexWaterDepth   = -9999;

       	if(forceMarineSurvey)
       		indexWaterDepth = table.column_indexOfColumn("WaterDepth");
       	
        for(int n=0; n<table.row_count(); n++)
        {
            if(!table.getBool(n, indexDead))
            {
            	double x = table.getDouble(n, indexX);
            	double y = table.getDouble(n, indexY);
            	setLowerIndices   (x, y);
                minIndexX = Math.min(minIndexX, LowerIndexX-1);
                minIndexY = Math.min(minIndexY, LowerIndexY-1);
                maxIndexX = Math.max(maxIndexX, LowerIndexX+2);
                maxIndexY = Math.max(maxIndexY, LowerIndexY+2);            	
            }
        }
    }
    // Example: angle 0, bin 25, origin 975 and Eastings 1000 to 2000 give indices 1 to 41, a span
    // of 0 to 43 and 44 columns.
    m_numX = 1+maxIndexX-minIndexX;
    m_numY = 1+maxIndexY-minIndexY;
    m_numZ = m_nodeDepth.length;
    if(m_forceMarineSurvey)
	{
   	}
    // Without allocation only the geometry exists; checkMem and a starting velocity are then the
    // caller's job.
    if(allocateMemory)
    {
        checkMem();
        initializeSurface();
        if(m_forceMarineSurvey)
		    initializeWaterBottom();
        
        // Starting model: velocity rising linearly with depth, then water velocity above the water
        // bottom for marine surveys.
        setVelocityGradient(3000, 9000);
        writeResidualsToDatabase();
    }
}catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}}
   
   
/**
 * Sets one velocity at every node strictly shallower than depth, in every column.
 */
public void forceShallowVelocity(float depth, double vel) throws Exception
{try{
	double s = 1000.0/vel;
	for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    for(int iz=0; iz<m_numZ; iz++)
    {
    	if(m_nodeDepth[iz] < depth)
            m_slowness[ix][iy][iz] = (float)s;
    }
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}
   

/**
 * Marine only: nodes shallower than the column's water bottom depth take the water velocity.
 */
public void prepWaterVelocity() throws Exception
{try{
	if(!forceMarineSurvey()) return;
    double s = 1000.0/m_waterVelocity;
    
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
       	double depth = m_waterBottomDepth[ix][iy];
       	for(int iz=0; iz<m_numZ; iz++)
    	{
       		if(m_nodeDepth[iz] < depth)
                m_slowness[ix][iy][iz] = (float)s;
    	}
   	}
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}
   

/**
 * Fills each column's water depth from the nearest value of a grid interpolated from the station
 * WaterDepth columns; the array must already exist, as checkMem provides.
 */
public void initializeWaterBottom() throws Exception
{try{
   	Grid3D grid = Tools_RefractionStaticsProject.getInterpolatedGrid
   		(m_binSizeHorz, m_binSizeHorz, "WaterDepth", true);
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
    	setGridLocation   (ix, iy);
    	// WorldX and WorldY come from setGridLocation just above.
    	float z = grid.getNearestValue(WorldX, WorldY, true);
   		m_waterBottomDepth[ix][iy] = z;
	}
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}
   


/**
 * Returns Double.MAX_VALUE for a grid with no columns, and 0.0 if an exception was reported.
 */
public double surfaceMin()
{try{
    double min = Double.MAX_VALUE;
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        min = Math.min(min, m_surfaceElevation[ix][iy]);
    }
    return min;
}catch(Exception error){ExceptionMonitor.add(error);return 0.0;}}

public double surfaceMax()
{try{
    double max = -Double.MAX_VALUE;
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        max = Math.max(max, m_surfaceElevation[ix][iy]);
    }
    return max;
}catch(Exception error){ExceptionMonitor.add(error);return 0.0;}}



   
/**
 * Fills each column's surface from the nearest value of a grid interpolated from the station
 * Elevation columns, allocating the array if needed.
 */
public void initializeSurface() throws Exception
{try{
	Grid3D surfGrid = Tools_RefractionStaticsProject.getInterpolatedGrid
        (m_binSizeHorz, m_binSizeHorz, "Elevation", true);

	if(m_surfaceElevation == null)m_surfaceElevation = new float[m_numX][m_numY];
	
        for(int ix=0; ix<m_numX; ix++)
        for(int iy=0; iy<m_numY; iy++)
        {
        	setGridLocation   (ix, iy);
        	float z = surfGrid.getNearestValue(WorldX, WorldY, true);
       		// Matches the constructor, which also treats negative marine elevations as zero.
       		if(m_forceMarineSurvey)
        	{
        		if(z < 0.0)
        			z = 0.0f;
        	}
       		m_surfaceElevation[ix][iy] = z;
    	}
    
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}




/**
 * A profile shaped to this model's bin size and node depths.
 */
public TomoProfileV2_VNS createNewProfileV2(int subSample) throws Exception
    {try{
        return new TomoProfileV2_VNS(m_binSizeHorz, m_nodeDepth, subSample);
    }catch(Exception error){ExceptionMonitor.add(error);throw error;}}


/**
 * Samples the model along a line into the profile for ray tracing; returns false when the profile
 * has fewer than two valid points, leaving coverage untouched.
 */
public synchronized boolean populateProfileV2
(TomoProfileV2_VNS profile,
double x1, double y1, double x2, double y2, boolean getWeightAndCount) throws Exception
{try{
    profile.VTI_Constant_Apply   = m_vti_constant_apply;
    profile.VTI_Constant_Delta   = m_vti_constant_delta;
    profile.VTI_Constant_Epsilon = m_vti_constant_epsilon;
    
    profile.setEndpoints(x1, y1, x2, y2);
    if(profile.MaxValidX < 1) return false;
    
    profile.ForceMarineSurvey = forceMarineSurvey();
    profile.WaterVelocity = m_waterVelocity;
    for(int n=0; n<=profile.MaxValidX; n++)
    {
        // Edges are always clamped, so points outside the grid take the nearest edge column.
        setWorldLocation
        	(profile.WorldX[n], profile.WorldY[n], 
        		true, true, getWeightAndCount, getWeightAndCount);  
        // Stored negated, as a level below zero.
        profile.WaterBottomZ[n] = -(float)InterpolatedWaterBottom;
        profile.Elevation[n] = (float)InterpolatedElevation;
            
        for(int iz=0; iz<m_numZ; iz++)
        {
            profile.Blend_Model   [n][iz] = InterpolatedBlend[iz];
            profile.Slowness_Model[n][iz] = InterpolatedSlowness[iz];
            if(getWeightAndCount)
            {
                profile.Weight_Model  [n][iz] = InterpolatedWeight[iz];
                profile.Count_Model   [n][iz] = InterpolatedCount[iz];
            }
        }
        profile.LowerIndexValidX[n] = LowerIndexValidX;
        profile.LowerIndexValidY[n] = LowerIndexValidY;
        profile.UpperIndexValidX[n] = UpperIndexValidX;
        profile.UpperIndexValidY[n] = UpperIndexValidY;
        profile.LowerWeightX[n] = (float)LowerWeightX;
        profile.LowerWeightY[n] = (float)LowerWeightY;
        profile.UpperWeightX[n] = (float)UpperWeightX;
        profile.UpperWeightY[n] = (float)UpperWeightY;
        profile.LowerIndexX[n]  = LowerIndexX;
        profile.LowerIndexY[n]  = LowerIndexY;
        profile.UpperIndexX[n]  = UpperIndexX;
        profile.UpperIndexY[n]  = UpperIndexY;
        
        
        // Writes the field directly, so the coverage grid must already exist, as read and
        // ray_coverage() ensure.
        m_ray_coverage[LowerIndexX][LowerIndexY] = true;
        m_ray_coverage[LowerIndexX][UpperIndexY] = true;
        m_ray_coverage[UpperIndexX][LowerIndexY] = true;
        m_ray_coverage[UpperIndexX][UpperIndexY] = true;
    }
    return true;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

   
    

       
/**
 * Dropping the smoother makes the next finishUpdate build and prepare a new one.
 */
public void freeInterpolator()
{
	try
	{
		m_interpolator = null;
	}
	
	catch(Exception error){ExceptionMonitor.add(error);}
}





/**
 * Spreads one pick's time ratio into the top two node layers along the last straight line;
 * fireStraightLine must run first for the same source and receiver.
 */
public synchronized void updateStatisticsFromStraightLine(float pick, double offsetWeight)
{try{
    // Picks under 5 are ignored.
    if(pick < 5.0f) return;  //  Pick too small to trust...
    
    
	// Larger timing errors lower the weight. Example: WeightTime 1 and an error of 3 give 0.25.
	double timeError  = Math.abs(pick-StraightLineTotalTime);
	double timeWeight = WeightTime/(WeightTime+timeError);
	       
    
    double weight = 100.0*timeWeight*offsetWeight;
    // Ratio of predicted to picked time, clamped to 0.67..1.33. Example: predicted 120 and pick
    // 100 give 1.2, and finishUpdate then divides slowness by up to that ratio, speeding the
    // model.
    double frac = StraightLineTotalTime/pick;
    frac = Math.max(0.67f, frac);
    frac = Math.min(1.33f, frac);

    
    // Each point feeds its four neighbour columns with bilinear weights, first at node 0 and then
    // at node 1.
    for(int n=0; n<NumStraightLine; n++)
    {
 		//Lower lower
		double wx = StraightLineLowerWeightX[n];
		double wy = StraightLineLowerWeightY[n];
		double wz = 1.0;
		int    x  = StraightLineLowerIndexX[n];
		int    y  = StraightLineLowerIndexY[n];
		int    z  = 0;
		double w  = weight*wx*wy*wz;        		
		m_weight[x][y][z] += (float)w;
		m_error [x][y][z] += (float)(w*frac);
		// The count gets the ratio itself, not weighted by position or pick quality.
		m_count [x][y][z]  += frac;

 		//Upper lower
		wx = StraightLineUpperWeightX[n];
		wy = StraightLineLowerWeightY[n];
		wz = 1.0;
		x  = StraightLineUpperIndexX[n];
		y  = StraightLineLowerIndexY[n];
		z  = 0;
		w  = weight*wx*wy*wz;        		
		m_weight[x][y][z] += (float)w;
		m_error [x][y][z] += (float)(w*frac);
		m_count [x][y][z]  += frac;

 		//Lower Upper
		wx = StraightLineLowerWeightX[n];
		wy = StraightLineUpperWeightY[n];
		wz = 1.0;
		x  = StraightLineLowerIndexX[n];
		y  = StraightLineUpperIndexY[n];
		z  = 0;
		w  = weight*wx*wy*wz;        		
		m_weight[x][y][z] += (float)w;
		m_error [x][y][z] += (float)(w*frac);
		m_count [x][y][z]  += frac;

 		//Upper Upper
		wx = StraightLineUpperWeightX[n];
		wy = StraightLineUpperWeightY[n];
		wz = 1.0;
		x  = StraightLineUpperIndexX[n];
		y  = StraightLineUpperIndexY[n];
		z  = 0;
		w  = weight*wx*wy*wz;        		
		m_weight[x][y][z] += (float)w;
		m_error [x][y][z] += (float)(w*frac);
		m_count [x][y][z]  += frac;

  		//Lower lower
 		wx = StraightLineLowerWeightX[n];
 		wy = StraightLineLowerWeightY[n];
 		wz = 1.0;
 		x  = StraightLineLowerIndexX[n];
 		y  = StraightLineLowerIndexY[n];
 		// Same four columns again, one node deeper.
 		z  = 1;
 		w  = weight*wx*wy*wz;        		
 		m_weight[x][y][z] += (float)w;
 		m_error [x][y][z] += (float)(w*frac);
 		m_count [x][y][z]  += frac;

  		//Upper lower
 		wx = StraightLineUpperWeightX[n];
 		wy = StraightLineLowerWeightY[n];
 		wz = 1.0;
 		x  = StraightLineUpperIndexX[n];
 		y  = StraightLineLowerIndexY[n];
 		z  = 1;
 		w  = weight*wx*wy*wz;        		
 		m_weight[x][y][z] += (float)w;
 		m_error [x][y][z] += (float)(w*frac);
 		m_count [x][y][z]  += frac;

  		//Lower Upper
 		wx = StraightLineLowerWeightX[n];
 		wy = StraightLineUpperWeightY[n];
 		wz = 1.0;
 		x  = StraightLineLowerIndexX[n];
 		y  = StraightLineUpperIndexY[n];
 		z  = 1;
 		w  = weight*wx*wy*wz;        		
 		m_weight[x][y][z] += (float)w;
 		m_error [x][y][z] += (float)(w*frac);
 		m_count [x][y][z]  += frac;

  		//Upper Upper
 		wx = StraightLineUpperWeightX[n];
 		wy = StraightLineUpperWeightY[n];
 		wz = 1.0;
 		x  = StraightLineUpperIndexX[n];
 		y  = StraightLineUpperIndexY[n];
 		z  = 1;
 		w  = weight*wx*wy*wz;        		
 		m_weight[x][y][z] += (float)w;
 		m_error [x][y][z] += (float)(w*frac);
 		m_count [x][y][z]  += frac;
    }
}
catch(Exception error){ExceptionMonitor.add(error);}}

   
/**
 * Spreads one traced pick's time ratio over the nodes its ray passes, weighted by pick quality and
 * offset; the profile must already carry a traced path and receiver time.
 */
public synchronized void updateStatisticsFromProfileV2(TomoProfileV2_VNS profile, float pick, double offsetWeight, int sprayZ, float scalarSprayZ)
{try{
    if(pick < 5.0f) return;  //  Pick too small to trust...
    
    // When the ray reaches less than a third of the model depth the whole path is used; otherwise
    // only nodes deeper than half its deepest point. Example: model depth 300 and ray depth 200
    // give a cutoff of 100.
    double maxModelDepth = m_nodeDepth[m_nodeDepth.length-1];
    double maxDepth   = profile.MaxDepth;

    boolean useEntirePath = maxDepth < 0.33*maxModelDepth;  //  Use entire depth!!!
    double depthCutoff = 0.5*maxDepth;
    
    double timeError  = Math.abs(pick-profile.ReceiverTime);
    double timeWeight = WeightTime/(WeightTime+timeError);
    
    // The offset weight is floored at 0.01 so no pick is dropped entirely.
    offsetWeight = Math.max(offsetWeight, 0.01f);
    double weight = 100.0*timeWeight*offsetWeight;
    // Same clamped predicted-to-picked ratio as the straight-line update.
    double frac = profile.ReceiverTime/pick;
    frac = Math.max(0.67f, frac);
    frac = Math.min(1.33f, frac);

    double w;
    ArrayList<Integer> list_x  = new ArrayList();
    ArrayList<Integer> list_y  = new ArrayList();
    ArrayList<Float> list_wx = new ArrayList();
    ArrayList<Float> list_wy = new ArrayList();

    // Starts at 1, skipping the source point.
    for(int px=1; px<=profile.MaxReceiverIndex; px++)
    {
        list_x.clear();
        list_y.clear();
        list_wx.clear();
        list_wy.clear();

        int x, y;
        double wx, wy;
        // Gathers up to four neighbour columns whose indices are inside the grid, each with its
        // horizontal weights.
        if(profile.LowerIndexValidX[px] && profile.LowerIndexValidY[px])
        {
        x  = profile.LowerIndexX[px];
        y  = profile.LowerIndexY[px];
        wx = profile.LowerWeightX[px];
        wy = profile.LowerWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.LowerIndexValidX[px] && profile.UpperIndexValidY[px])
        {
        x  = profile.LowerIndexX[px];
        y  = profile.UpperIndexY[px];
        wx = profile.LowerWeightX[px];
        wy = profile.UpperWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.UpperIndexValidX[px] && profile.UpperIndexValidY[px])
        {
        x  = profile.UpperIndexX[px];
        y  = profile.UpperIndexY[px];
        wx = profile.UpperWeightX[px];
        wy = profile.UpperWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.UpperIndexValidX[px] && profile.LowerIndexValidY[px])
        {
        x  = profile.UpperIndexX[px];
        y  = profile.LowerIndexY[px];
        wx = profile.UpperWeightX[px];
        wy = profile.LowerWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        // The path gives a depth sample of the profile; the profile maps it to two model nodes and
        // their vertical weights.
        int depthIndexSample = profile.Path[px];
        int z1   = profile.Conn_LowerIndex[depthIndexSample];
        double w1 = profile.Conn_LowerWeight[depthIndexSample];
        int z2   = profile.Conn_UpperIndex[depthIndexSample];
        double w2 = profile.Conn_UpperWeight[depthIndexSample];
        
        for(int k=0; k<list_x.size(); k++)
        {
            x  = list_x.get(k);
            y  = list_y.get(k);
            wx = list_wx.get(k);
            wy = list_wy.get(k);
            
            if(useEntirePath || m_nodeDepth[z1] > depthCutoff)
            {
                w  = wx*wy*weight*w1;        		
                m_weight[x][y][z1] += (float)w;
                m_error [x][y][z1] += (float)(w*frac);
                // The count uses the vertical weight and ratio only, not the horizontal or pick
                // weights.
                m_count [x][y][z1] += w1*frac;
            }

            if(useEntirePath || m_nodeDepth[z2] > depthCutoff)
            {
                w  = wx*wy*weight*w2;        		
                m_weight[x][y][z2] += (float)w;
                m_error [x][y][z2] += (float)(w*frac);
                m_count [x][y][z2] += w2*frac;
            }
        }
    }
}
catch(Exception error){ExceptionMonitor.add(error);}}




/**
 * Same scattering as the offset version, but each point is weighted by how close its depth sample
 * is to the path's deepest sample instead of by offset.
 */
public synchronized void updateStatisticsFromProfileV2
(TomoProfileV2_VNS profile, float pick, boolean RaypathDepthWeight, boolean RaypathDepthWeightSq,
int sprayZ, float scalarSprayZ)
{try{
    if(pick < 5.0f) return;  //  Pick too small to trust...
    
    double maxModelDepth = m_nodeDepth[m_nodeDepth.length-1];
    double maxDepth   = profile.MaxDepth;

    boolean useEntirePath = maxDepth < 0.33*maxModelDepth;  //  Use entire depth!!!
    double depthCutoff = 0.5*maxDepth;
    
    double timeError  = Math.abs(pick-profile.ReceiverTime);
    double timeWeight = WeightTime/(WeightTime+timeError);
    
    double frac = profile.ReceiverTime/pick;
    frac = Math.max(0.67f, frac);
    frac = Math.min(1.33f, frac);

    double w;
    ArrayList<Integer> list_x  = new ArrayList();
    ArrayList<Integer> list_y  = new ArrayList();
    ArrayList<Float> list_wx = new ArrayList();
    ArrayList<Float> list_wy = new ArrayList();

    for(int px=1; px<=profile.MaxReceiverIndex; px++)
    {
        list_x.clear();
        list_y.clear();
        list_wx.clear();
        list_wy.clear();

        int x, y;
        double wx, wy;
        if(profile.LowerIndexValidX[px] && profile.LowerIndexValidY[px])
        {
        x  = profile.LowerIndexX[px];
        y  = profile.LowerIndexY[px];
        wx = profile.LowerWeightX[px];
        wy = profile.LowerWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.LowerIndexValidX[px] && profile.UpperIndexValidY[px])
        {
        x  = profile.LowerIndexX[px];
        y  = profile.UpperIndexY[px];
        wx = profile.LowerWeightX[px];
        wy = profile.UpperWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.UpperIndexValidX[px] && profile.UpperIndexValidY[px])
        {
        x  = profile.UpperIndexX[px];
        y  = profile.UpperIndexY[px];
        wx = profile.UpperWeightX[px];
        wy = profile.UpperWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        if(profile.UpperIndexValidX[px] && profile.LowerIndexValidY[px])
        {
        x  = profile.UpperIndexX[px];
        y  = profile.LowerIndexY[px];
        wx = profile.UpperWeightX[px];
        wy = profile.LowerWeightY[px];
        list_x.add(x);
        list_y.add(y);
        list_wx.add((float)wx);
        list_wy.add((float)wy);
        }
        
        int depthIndexSample = profile.Path[px];
        int depthIndexDiff = Math.abs(profile.MaxPathIndex-depthIndexSample);
        // Example: three samples from the deepest point give 1/4, or 1/16 when squared; the floor
        // of 0.005 keeps far samples from vanishing.
        double depthWeight = 1.0/(1.0+depthIndexDiff);
        if(RaypathDepthWeightSq)depthWeight = depthWeight*depthWeight;
        depthWeight = Math.max(depthWeight, 0.005);
        double weight = 10.0*timeWeight*depthWeight;
        int z1   = profile.Conn_LowerIndex[depthIndexSample];
        double w1 = profile.Conn_LowerWeight[depthIndexSample];
        int z2   = profile.Conn_UpperIndex[depthIndexSample];
        double w2 = profile.Conn_UpperWeight[depthIndexSample];
        
        for(int k=0; k<list_x.size(); k++)
        {
            x  = list_x.get(k);
            y  = list_y.get(k);
            wx = list_wx.get(k);
            wy = list_wy.get(k);
            
            if(useEntirePath || m_nodeDepth[z1] > depthCutoff)
            {
                w  = wx*wy*weight*w1;        		
                m_weight[x][y][z1] += (float)w;
                m_error [x][y][z1] += (float)(w*frac);
                m_count [x][y][z1] += w1*frac;
            }

            if(useEntirePath || m_nodeDepth[z2] > depthCutoff)
            {
                w  = wx*wy*weight*w2;        		
                m_weight[x][y][z2] += (float)w;
                m_error [x][y][z2] += (float)(w*frac);
                m_count [x][y][z2] += w2*frac;
            }
        }
    }
}
catch(Exception error){ExceptionMonitor.add(error);}}






/**
 * Prints the mean slowness, weight and count over all nodes to standard output.
 */
public synchronized void printAverages()
{try{
    double sums = 0.0;
    double sumw = 0.0;
    double sumc = 0.0;
    for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    for(int z=0; z<m_numZ; z++)
    {
        sums += m_slowness[x][y][z];
        sumw += m_weight[x][y][z];
        sumc += m_count[x][y][z];
    }
    double avgs = sums/(m_numX*m_numY*m_numZ);
    double avgw = sumw/(m_numX*m_numY*m_numZ);
    double avgc = sumc/(m_numX*m_numY*m_numZ);
	String s = String.format("printAverages:   Average s = %f  w = %f  c = %f", avgs, avgw, avgc);
    System.out.println(s);
}catch(Exception error){ExceptionMonitor.add(error);}}
   
/**
 * Limits velocity to minV..maxV at every node. Example: slowness 0.2 (velocity 5000) with maxV
 * 4000 becomes 0.25.
 */
public void clipVelocity(double minV, double maxV)
{try{
	for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    for(int z=0; z<m_numZ; z++)
    {
    	double v = 1000.0/m_slowness[x][y][z];
    	if(v < minV) v = minV;
    	if(v > maxV) v = maxV;
        m_slowness[x][y][z] = (float)(1000.0/v);
    }
}catch(Exception error){ExceptionMonitor.add(error);}}
    
/**
 * Nodes at or below this weight are treated as unsampled by finishUpdate;
 * computeWeatheringVelocity also uses it as a slowness floor.
 */
public final double MinValidWeight = 1.0e-04f;
/**
 * Proposed changes from the last three iterations, used to detect steady trends for acceleration.
 */
public float[][][] SlownessChange_m0;
public float[][][] SlownessChange_m1;
public float[][][] SlownessChange_m2;
   
public boolean AllowUpdateAcceleration = true;
/**
 * Multiplier applied to a steady average change when acceleration triggers.
 */
public int AccelerationIterations = 10;

/**
 * Applies one iteration's accumulated statistics to the slowness model, optionally extrapolating
 * steady trends, then smooths through the interpolator; prepUpdate and the updateStatistics calls
 * must come first.
 */
public void finishUpdate
(IProgressMonitor pm,
int smoothH, double smoothDecay, int smoothZ, 
float extrapolateDown, float extrapolateUp, float fractionCoarse,
int totalIterations, int currentIteration, float maxPercentChange, boolean forceIncrease, boolean useNewSmooth)
{try{
	
	if(SlownessChange_m0 == null)
	{
		SlownessChange_m0 = new float[m_numX][m_numY][m_numZ];
		SlownessChange_m1 = new float[m_numX][m_numY][m_numZ];
		SlownessChange_m2 = new float[m_numX][m_numY][m_numZ];
	}

//  The three change buffers rotate with the iteration number (iteration numbers start at 1)...
    
	float[][][] slownessChange = null;
	// Iteration 1 writes buffer m2, 2 writes m1, 3 writes m0, 4 writes m2 again, so after every
	// third iteration all three hold the latest changes.
	if((currentIteration-1)%3 == 0) slownessChange = SlownessChange_m2;
	if((currentIteration-1)%3 == 1) slownessChange = SlownessChange_m1;
	if((currentIteration-1)%3 == 2) slownessChange = SlownessChange_m0;
	
	// Example: 10 percent allows ratios from 1/1.1 to 1.1.
	double maxFracChange = 1.0f + maxPercentChange/100.0f;
	double minFracChange = 1.0/maxFracChange;
	
	double weightSum = 0.0;
	double countMax  = 0.0;
	double countSum  = 0.0;
	
	// Only 80 percent of each computed change is proposed.
	double changeFraction = 0.80f;
	
    // Starts just above zero so the mean stays defined on an empty grid.
    double sumCount = 0.01;
    double sumSlow  = 0.0;
	for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    {
        float[] slowness = m_slowness[x][y];
        float[] weight   = m_weight  [x][y];
        float[] error    = m_error   [x][y];
        float[] count    = m_count   [x][y];

        for(int z=0; z<m_numZ; z++)
        {
            sumSlow += slowness[z];
            sumCount++;
            slownessChange[x][y][z] = 0.0f;
            
            countMax = Math.max(countMax, count[z]);
            countSum += count[z];
            double frac = 1.0;  //  No change if no sampling...
            
            if(weight[z] >  MinValidWeight)
            {
                // Weighted mean of the predicted-to-picked ratio at this node.
                frac = error[z]/weight[z];
                frac = Math.max(minFracChange, frac);
                frac = Math.min(maxFracChange, frac);
                weightSum += weight[z];
                
                double newSlowness = slowness[z]/frac;
                double change = newSlowness-slowness[z];
                // Example: slowness 0.5 and ratio 1.25 clamped to 1.1 give 0.4545, a change of
                // -0.0455, stored as -0.0364.
                slownessChange[x][y][z] = (float)(changeFraction*change);
            }
            
            
            
        //  Save frac change (can be used to update error profile)...
            
            error[z] = (float)frac;
        }
    }
    
    double averageSlow = sumSlow/sumCount;
	// Changes within 0.1 percent of the mean slowness count as no trend.
	double posCut = 0.001f*(float)averageSlow;
    double negCut = -posCut;
    
    // Acceleration runs only on iterations 6, 9 and so on, right after buffer m0 is written, and
    // only if at least four iterations remain.
    if(AllowUpdateAcceleration && currentIteration >= 6 && 
        currentIteration <= totalIterations-4 && (currentIteration-1)%3 == 2)
    {
    	double numAccel = 0;
        for(int x=0; x<m_numX; x++)
        for(int y=0; y<m_numY; y++)
        {
            float[] slowness = m_slowness[x][y];
            float[] change0  = SlownessChange_m0[x][y];
            float[] change1  = SlownessChange_m1[x][y];
            float[] change2  = SlownessChange_m2[x][y];
            for(int z=0; z<m_numZ; z++)
            {
            	float c0 = change0[z];
            	float c1 = change1[z];
            	float c2 = change2[z];
            	double change = change0[z];
            	// Three changes of one sign, each within 10 percent of their mean, are replaced by
            	// that mean times AccelerationIterations. Example: -0.010, -0.011 and -0.0105
            	// average -0.0105 and become -0.105.
            	if(c0 < negCut && c1 < negCut && c2 < negCut)
            	{
            		double average = (c0+c1+c2)/3.0f;
            		double err0 = Math.abs(average-c0);
            		double err1 = Math.abs(average-c1);
            		double err2 = Math.abs(average-c2);
            		double errm = 0.1f*Math.abs(average);
            		if(err0 < errm && err1 < errm && err2 < errm)
            		{
            			numAccel++;
            			change = average*AccelerationIterations;
            		}
            	}
            	
            	if(c0 > posCut && c1 > posCut && c2 > posCut)
            	{
            		double average = (c0+c1+c2)/3.0f;
            		double err0 = Math.abs(average-c0);
            		double err1 = Math.abs(average-c1);
            		double err2 = Math.abs(average-c2);
            		double errm = 0.1f*Math.abs(average);
            		if(err0 < errm && err1 < errm && err2 < errm)
            		{
            			numAccel++;
            			change = average*AccelerationIterations;
            		}
            	}
            	
               	// In this branch every change, accelerated or not, is capped at 20 percent of the
               	// node's slowness, so the example above becomes -0.1 at slowness 0.5.
               	double maxChange = 0.2f*slowness[z];            
          		if(change >  maxChange) change =  maxChange;
           		if(change < -maxChange) change = -maxChange;
                slowness[z] += (float)change;
            }
        }
    }
    else
    {
        // Without acceleration the current proposed changes are added as they are.
        for(int x=0; x<m_numX; x++)
        for(int y=0; y<m_numY; y++)
        {
            float[] slowness = m_slowness[x][y];
            for(int z=0; z<m_numZ; z++)
            {
                slowness[z] += slownessChange[x][y][z];
            }
        }
    }
	
	
	// The interpolator is built and prepared once per model and reused until freeInterpolator
	// drops it.
	if(m_interpolator == null)
	{
		m_interpolator = new TomoInterpolator_VNS();
		m_interpolator.prepare(this, 7, totalIterations);
	}
	// The last flag is true only on the second-to-last iteration.
	if(useNewSmooth)
		m_interpolator.smooth_new
		(pm, smoothH, smoothDecay, smoothZ, fractionCoarse, currentIteration, forceIncrease, 
				(currentIteration == totalIterations-1));
	else
		m_interpolator.smooth_old
		(pm, smoothH, smoothDecay, smoothZ, fractionCoarse, currentIteration, forceIncrease,
				(currentIteration == totalIterations-1));
}catch(Exception error){ExceptionMonitor.add(error);}}
   
/**
 * Clears all three accumulators before a new round of updateStatistics calls.
 */
public void prepUpdate()
{try{
	for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    for(int z=0; z<m_numZ; z++)
    {
        m_weight[x][y][z] = 0.0f;        
        m_error [x][y][z] = 0.0f;   
        m_count [x][y][z] = 0.0f;   
    }
}catch(Exception error){ExceptionMonitor.add(error);}}


/**
 * Scale of the time weight: larger values make pick errors lower the weight less. Example: 1 gives
 * 0.5 at an error of 1, while 4 gives 0.8.
 */
public float WeightTime = 1.0f;

/**
 * A Grid3D with this model's origin, angle, bin size and column counts, so exported maps line up
 * with the model.
 */
public Grid3D getEmptyGrid3D() throws Exception
{try{
    Grid3D_Conversion gc = new Grid3D_Conversion();
    gc.setBinSize(m_binSizeHorz, m_binSizeHorz);
    gc.setInlineAngle    (m_inlineAngle);
    gc.setOrigin (m_originX, m_originY);
    gc.setBinCounts(m_numX, m_numY);
    
    Grid3D grid = new Grid3D(gc);
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

public Grid3D  getWaterBottomGrid3D() throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = m_waterBottomDepth[ix][iy];
    }
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

   
public Grid3D  getSurfaceGrid3D() throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = m_surfaceElevation[ix][iy];
    }
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

   

/**
 * Shared scratch filled by prepTempDepthIndices and read by the AtDepth helpers just after.
 */
protected int m_tempIndexMinDepth       = 0;
protected int m_tempIndexMaxDepth       = 0;
protected float m_tempFractionMinDepth  = 0;
protected float m_tempFractionMaxDepth  = 0;

/**
 * Brackets a depth between two nodes with linear fractions. Example: nodes at 0, 10 and 25 and
 * depth 16 give indices 1 and 2 with fractions 0.6 and 0.4.
 */
protected void prepTempDepthIndices(float depth)
{
    m_tempIndexMinDepth = 0;
    m_tempIndexMaxDepth = 0;
    m_tempFractionMinDepth  = 1.0f;
    m_tempFractionMaxDepth  = 0.0f;
    
    // At or above the surface the top node takes full weight.
    if(depth <= 0.0f) return;
    
    for(int n=1; n<m_nodeDepth.length; n++)
    {
        if(depth <= m_nodeDepth[n])
        {
            m_tempIndexMinDepth = n-1;
            m_tempIndexMaxDepth = n;
            m_tempFractionMaxDepth = (depth-m_nodeDepth[n-1])/(m_nodeDepth[n]-m_nodeDepth[n-1]);
            m_tempFractionMinDepth = 1.0f-m_tempFractionMaxDepth;
            return;
        }
    }
    // Below the deepest node that node takes full weight.
    m_tempIndexMinDepth = m_nodeDepth.length-1;
    m_tempIndexMaxDepth = m_nodeDepth.length-1;
    m_tempFractionMinDepth  = 0.0f;
    m_tempFractionMaxDepth  = 1.0f;
}


protected double errorAtDepth(float depth, int ix, int iy)
{try{
    prepTempDepthIndices(depth);
    float[] error = m_error[ix][iy];
    double s = m_tempFractionMinDepth*error[m_tempIndexMinDepth]
             + m_tempFractionMaxDepth*error[m_tempIndexMaxDepth];
    return s;
}
catch(Exception error){ExceptionMonitor.add(error);return 0.0;}}

/**
 * Interpolates slowness, not velocity, before converting, so the result is the reciprocal of the
 * mean slowness.
 */
protected double velAtDepth(float depth, int ix, int iy)
{try{
    prepTempDepthIndices(depth);
    float[] slowness = m_slowness[ix][iy];
    double s = m_tempFractionMinDepth*slowness[m_tempIndexMinDepth]
             + m_tempFractionMaxDepth*slowness[m_tempIndexMaxDepth];
    double v = 1000.0/s;
    return v;
}
catch(Exception error){ExceptionMonitor.add(error);return 0.0;}}

protected double countAtDepth(float depth, int ix, int iy)
{try{
    prepTempDepthIndices(depth);
    float[] count = m_count[ix][iy];
    return m_tempFractionMinDepth*count[m_tempIndexMinDepth]
         + m_tempFractionMaxDepth*count[m_tempIndexMaxDepth];
}
catch(Exception error){ExceptionMonitor.add(error);return 0.0;}}



/**
 * Sets the first velocity column of both station tables from the model at a fixed depth below each
 * station, patches killed stations by interpolation, stores the columns and logs the step;
 * optionally refractor elevations are recomputed.
 */
public void computeWeatheringVelocity(float depth, boolean updateZ) throws Exception
{try{
	RefractionStaticsProject p = RefractionStaticsProject.singleton();
	
	int numDead = 0;
	
	numDead += computeWeatheringVelocity
        (p.shotTable(),      depth);
	numDead += computeWeatheringVelocity
	    (p.receiverTable(),  depth);
	
	// Killed stations were given -9999 and are filled by interpolation between 100 and 20000.
	if(numDead > 0)
	{
	Tools_RefractionStaticsProject tools = new Tools_RefractionStaticsProject();
	tools.interpolateBadValuesUsingInverseFourth
	    (Pecos.getColNameVel(0), 100.0, 20000.0);
	}
	
	
	p.geometryDatabase().writeColumnContentsToDatabase
	    (p.receiverTable(),  Pecos.getColNameVel(0));
	p.geometryDatabase().writeColumnContentsToDatabase
    	(p.shotTable(),      Pecos.getColNameVel(0));
	
    
	RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Set weathering velocity using tomo model");
	RefractionStaticsProject.delayTimeData().getHistory().save();

	

	// Refractor elevations depend on the new weathering velocity, so they are recomputed only when
	// asked.
	if(updateZ)
	{
    	DelayTimeModel.singleton().computeRefractorElevations(p.receiverTable());
    	DelayTimeModel.singleton().computeRefractorElevations(p.shotTable());
    	RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Recompute refractor elevations");
    	RefractionStaticsProject.delayTimeData().getHistory().save();
	}
	
    // A failure in the model's own history is only printed and does not undo the table changes.
    try
    {
        this.getHistory().addWithTime("Computed weathering velocity:");
        this.getHistory().add("Depth = " + Double.toString(depth));
        this.getHistory().add("Update refractor elevation = " + Boolean.toString(updateZ));
        this.getHistory().save();
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

   
/**
 * Writes one velocity per live station into its first velocity column and returns how many rows
 * are killed.
 */
public  int computeWeatheringVelocity(Table_Abstract table, float depth)
{try{
    int indexDead  = table.column_indexOfColumn("Killed");
    int indexV0    = table.column_indexOfColumn(Pecos.getColNameVel(0));
    int indexV1    = table.column_indexOfColumn(Pecos.getColNameVel(1));
    int indexX     = table.column_indexOfColumn("Easting");
    int indexY     = table.column_indexOfColumn("Northing");
    int indexZ     = table.column_indexOfColumn("Elevation");

    int numDead = 0;
    for(int n=0; n<table.row_count(); n++)
    {
            
        if(table.getBool(n, indexDead))
        {
            table.putDouble(n, indexV0, -9999.0);
            numDead++;
        }
        else
        {
            double x = table.getDouble(n, indexX);
            double y = table.getDouble(n, indexY);
            double z = table.getDouble(n, indexZ);
            
            // Slowness at depth below the station; an elevation at or above the top node, or at or
            // below the deepest one, leaves the top-node value.
            setWorldLocation(x, y, z-depth, true, true);
            double v0 = 1000.0/Math.max(SlownessAtWorld, MinValidWeight);
            double v1 = table.getDouble(n, indexV1);
            // Kept between 15 and 95 percent of the station's second velocity. Example: second
            // velocity 2000 and model 2500 give 1900.
            v0 = Math.min(v0, 0.95*v1);
            v0 = Math.max(v0, 0.15*v1);
            table.putDouble(n, indexV0, v0);
        }
    }
    return numDead;
}catch(Exception error){ExceptionMonitor.add(error);return 0;}}
   


   
 /**
  * Elevation of the deepest node whose count exceeds 0.5 in each column, or 0 where none does.
  */
 public Grid3D  getMinValidElevationGrid3D() throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = 0.0f;
        for(int iz=m_numZ-1; iz>=0; iz--)
        {
            if(m_count[ix][iy][iz] > 0.5f)
            {
                data[ix][iy]  = m_surfaceElevation[ix][iy]-m_nodeDepth[iz];
                // Setting the index to -9999 ends the downward search at the first match.
                iz = -9999;
            }
        }
    }
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}


 /**
  * Same search as above, returning node depth instead of elevation.
  */
 public Grid3D  getValidDepthGrid3D() throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = 0.0f;
        for(int iz=m_numZ-1; iz>=0; iz--)
        {
            if(m_count[ix][iy][iz] > 0.5f)
            {
                data[ix][iy]  = m_nodeDepth[iz];
                iz = -9999;
            }
        }
    }
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}


 
 /**
  * Count at a depth for every column, then smoothed by the grid with parameter 2.
  */
 public Grid3D  getCountAtDepthGrid3D(float depth) throws Exception
 {try{
     Grid3D grid = getEmptyGrid3D();
     
     float[][] data = grid.data();
     for(int ix=0; ix<m_numX; ix++)
     for(int iy=0; iy<m_numY; iy++)
     {
         data[ix][iy]  = (float)countAtDepth(depth, ix, iy);
     }
     grid.smooth(2);
     return grid;
 }catch(Exception error){ExceptionMonitor.add(error);throw error;}}

 

 
 
 public Grid3D  getVelocityAtElevationGrid3D(double z) throws Exception
 {try{
     Grid3D grid = getEmptyGrid3D();
     
     float[][] data = grid.data();
     for(int ix=0; ix<m_numX; ix++)
     for(int iy=0; iy<m_numY; iy++)
     {
         // Depth below each column's own surface; an elevation above the surface gives a negative
         // depth and the top node.
         float depth = (float)(m_surfaceElevation[ix][iy] - z);
         data[ix][iy]  = (float)velAtDepth(depth, ix, iy);
     }
     return grid;
 }catch(Exception error){ExceptionMonitor.add(error);throw error;}}

 

 
 
 public Grid3D  getErrorAtDepthGrid3D(float depth) throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = (float)errorAtDepth(depth, ix, iy);
    }
    grid.smooth(2);
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}


 
 public Grid3D  getVelocityAtDepthGrid3D(float depth) throws Exception
{try{
    Grid3D grid = getEmptyGrid3D();
    
    float[][] data = grid.data();
    for(int ix=0; ix<m_numX; ix++)
    for(int iy=0; iy<m_numY; iy++)
    {
        data[ix][iy]  = (float)velAtDepth(depth, ix, iy);
    }
    grid.smooth(2);
    return grid;
}catch(Exception error){ExceptionMonitor.add(error);throw error;}}

   

/**
 * Pushes element totals into the TomoVNS columns of the shot and receiver tables and stores those
 * columns.
 */
public void writeResidualsToDatabase()
{try{
	RefractionStaticsProject p = RefractionStaticsProject.singleton();
	writeResidualsToDatabase(SourceHash,   p.shotTable(),      "ShotID");
	writeResidualsToDatabase(ReceiverHash, p.receiverTable(), "ReceiverID");
}catch(Exception error){ExceptionMonitor.add(error);}}
   
public void writeResidualsToDatabase(HashMap_Integers<Element> hash, Table_Abstract table, String idname)
{try{
    int indexID   = table.column_indexOfColumn(idname);
    // Error and residual columns are appended by name to the table.
    int indexError    = table.column_append("TomoVNS_TotalError", DataType.Double);
    int indexResidual = table.column_append("TomoVNS_ResidualError", DataType.Double);

    int numBad = 0;
    for(int n=0; n<table.row_count(); n++)
    {
        table.putDouble(n, indexError,    0.0);
        table.putDouble(n, indexResidual, 0.0);
        // Rows with no matching element keep zero in both columns.
        int id = table.getInt(n, indexID);
        if(hash.containsKey(id))
        {
            Element e = hash.get(id);
            table.putDouble(n, indexError,    e.Error);
            table.putDouble(n, indexResidual, e.Residual);
        }
        else
            numBad++;
    }
    RefractionStaticsProject p = RefractionStaticsProject.singleton();
	p.geometryDatabase().writeColumnContentsToDatabase(table, "TomoVNS_TotalError");
	p.geometryDatabase().writeColumnContentsToDatabase(table, "TomoVNS_ResidualError");
}catch(Exception error){ExceptionMonitor.add(error);}}
   


   

/**
 * Reads a model directory: the binary grid file, then coverage, water bottom and surface grids,
 * then residual records and history.
 */
public void read(String modelName)
{try{
	m_name  = modelName;
    String tomoPath = RefractionStaticsProject.singleton().tomoVNSProjectsPath();
    String fullPath   = tomoPath + "/" + modelName;
    m_gridFileName    = fullPath + "/" + Tomo_VNS.ModelFileName;
    m_surfaceFileName = fullPath + "/" + Tomo_VNS.SurfaceFileName;
    m_waterBottomFileName = fullPath + "/" + Tomo_VNS.WaterBottomFileName;
    m_rayCoverFileName    = fullPath + "/" + Tomo_VNS.RayCoverFileName;
    
    // Mode rw creates an empty file when none exists, and reading its header then throws, which is
    // reported.
    RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
    int magic   = raf.readInt();
    int version = raf.readInt();
    // A file with another magic value is closed and ignored, leaving the paths and name already
    // set.
    if(magic != 8300129){raf.close();return;}
    
    // Version 1000 has no anisotropy header and no blend array, so blend starts at zero.
    if(version == 1000) 
    {
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity   = raf.readDouble();
        m_originX       = raf.readDouble();
        m_originY       = raf.readDouble();
        m_minElevation  = raf.readDouble();
        m_maxElevation  = raf.readDouble();
        m_binSizeHorz      = raf.readDouble();
        m_binSizeVertTop      = raf.readDouble();
        m_binSizeVertBottom   = raf.readDouble();
        m_inlineAngle   = raf.readDouble();
        m_numX          = raf.readInt();
        m_numY          = raf.readInt();
        m_numZ          = raf.readInt();
        
        computeInternals();
        m_nodeDepth = Tools_FileSystem.readArray_Float(raf);
        m_slowness  = Tools_FileSystem.readArray_Float3D(raf);
        m_weight    = Tools_FileSystem.readArray_Float3D(raf);
        m_error     = Tools_FileSystem.readArray_Float3D(raf);
        m_count     = Tools_FileSystem.readArray_Float3D(raf);
        m_blend     = new float[m_numX][m_numY][m_numZ];
    }
    
    // Version 1001 adds the three anisotropy values before the marine flag.
    if(version == 1001)
    {
        m_vti_constant_apply   = raf.readBoolean();
        m_vti_constant_delta   = raf.readDouble();
        m_vti_constant_epsilon = raf.readDouble();
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity   = raf.readDouble();
        m_originX       = raf.readDouble();
        m_originY       = raf.readDouble();
        m_minElevation  = raf.readDouble();
        m_maxElevation  = raf.readDouble();
        m_binSizeHorz      = raf.readDouble();
        m_binSizeVertTop      = raf.readDouble();
        m_binSizeVertBottom   = raf.readDouble();
        m_inlineAngle   = raf.readDouble();
        m_numX          = raf.readInt();
        m_numY          = raf.readInt();
        m_numZ          = raf.readInt();
        
        computeInternals();
        m_nodeDepth = Tools_FileSystem.readArray_Float(raf);
        m_slowness  = Tools_FileSystem.readArray_Float3D(raf);
        m_weight    = Tools_FileSystem.readArray_Float3D(raf);
        m_error     = Tools_FileSystem.readArray_Float3D(raf);
        m_count     = Tools_FileSystem.readArray_Float3D(raf);
        m_blend     = new float[m_numX][m_numY][m_numZ];
    }
    
    // Version 1002 also stores the blend array after the count array.
    if(version == 1002)
    {
    	System.out.println("raf.getFilePointer() " + raf.getFilePointer());
        m_vti_constant_apply   = raf.readBoolean();
    	System.out.println("raf.getFilePointer() " + raf.getFilePointer());
        m_vti_constant_delta   = raf.readDouble();
    	System.out.println("raf.getFilePointer() " + raf.getFilePointer());
        m_vti_constant_epsilon = raf.readDouble();
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity   = raf.readDouble();
        m_originX       = raf.readDouble();
        m_originY       = raf.readDouble();
        m_minElevation  = raf.readDouble();
        m_maxElevation  = raf.readDouble();
        m_binSizeHorz      = raf.readDouble();
        m_binSizeVertTop      = raf.readDouble();
        m_binSizeVertBottom   = raf.readDouble();
        m_inlineAngle   = raf.readDouble();
        m_numX          = raf.readInt();
        m_numY          = raf.readInt();
        m_numZ          = raf.readInt();
        
        computeInternals();
        m_nodeDepth = Tools_FileSystem.readArray_Float(raf);
        m_slowness  = Tools_FileSystem.readArray_Float3D(raf);
        m_weight    = Tools_FileSystem.readArray_Float3D(raf);
        m_error     = Tools_FileSystem.readArray_Float3D(raf);
        m_count     = Tools_FileSystem.readArray_Float3D(raf);
        m_blend     = Tools_FileSystem.readArray_Float3D(raf);
    }
 
    raf.close();
    
    // Without a coverage file every column counts as covered and that is saved at once.
    if(Tools_FileSystem.exists_file(m_rayCoverFileName))
        m_ray_coverage = Tools_FileSystem.readArray_Bool2D(m_rayCoverFileName, m_numX, m_numY);
    else
    {
        ray_cover_clear(true);
        Tools_FileSystem.saveArray_Bool2D(m_rayCoverFileName, m_ray_coverage);
    }
              
    // Water bottom is optional; the surface file must exist.
    if(Tools_FileSystem.exists_file(m_waterBottomFileName))
        m_waterBottomDepth = 
            Tools_FileSystem.readArray_Float2D(m_waterBottomFileName, m_numX, m_numY);        
    m_surfaceElevation = 
        Tools_FileSystem.readArray_Float2D(m_surfaceFileName, m_numX, m_numY);
    // Scratch arrays depend on the dimensions just read.
    allocExtraMem();
               

    
    // Residual records live beside the model; readElement leaves a hash empty when its file is
    // missing.
    m_srcFileName = fullPath + "/" + Tomo_VNS.ShotFileName;
    m_recFileName = fullPath + "/" + Tomo_VNS.ReceiverFileName;
    readElement(ReceiverHash, m_recFileName);
    readElement(SourceHash,   m_srcFileName);
    writeResidualsToDatabase();
    
    m_historyFileName = fullPath + "/" + "History.txt";
    m_history = new History(m_historyFileName);       
}
catch(Exception error){ExceptionMonitor.add(error);}}
   
   
/**
 * Writes the whole model under a name, first deleting any existing directory of that name so no
 * stale files remain.
 */
public void save(String modelName)
{try{
	m_name  = modelName;
    String tomoPath = RefractionStaticsProject.singleton().tomoVNSProjectsPath();
    
    String fullPath = tomoPath + "/" + modelName;
    Tools_FileSystem.deletePathIfExists(fullPath);
    fullPath = Tools_FileSystem.confirmSubDirectoryExists(tomoPath, modelName);
    
    m_gridFileName        = fullPath + "/" + Tomo_VNS.ModelFileName;
    m_surfaceFileName     = fullPath + "/" + Tomo_VNS.SurfaceFileName;
    m_waterBottomFileName = fullPath + "/" + Tomo_VNS.WaterBottomFileName;
    m_rayCoverFileName    = fullPath + "/" + Tomo_VNS.RayCoverFileName;
    
    RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
    int magic   = 8300129;
    // Always version 1002, the layout read parses with blend included.
    int version = 1002;
    raf.writeInt(magic);
    raf.writeInt(version);
    
    if(version == 1000)
    {
        raf.writeBoolean (m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_minElevation);
        raf.writeDouble(m_maxElevation);
        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVertTop);
        raf.writeDouble(m_binSizeVertBottom);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
             
        Tools_FileSystem.saveArray_Float  (raf, m_nodeDepth, m_numZ);
        Tools_FileSystem.saveArray_Float3D(raf, m_slowness);
        Tools_FileSystem.saveArray_Float3D(raf, m_weight);
        Tools_FileSystem.saveArray_Float3D(raf, m_error);
        Tools_FileSystem.saveArray_Float3D(raf, m_count);
    }
    
    if(version == 1001)
    {
        raf.writeBoolean (m_vti_constant_apply);
        raf.writeDouble(m_vti_constant_delta);
        raf.writeDouble(m_vti_constant_epsilon);
        raf.writeBoolean (m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_minElevation);
        raf.writeDouble(m_maxElevation);
        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVertTop);
        raf.writeDouble(m_binSizeVertBottom);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
             
        Tools_FileSystem.saveArray_Float  (raf, m_nodeDepth, m_numZ);
        Tools_FileSystem.saveArray_Float3D(raf, m_slowness);
        Tools_FileSystem.saveArray_Float3D(raf, m_weight);
        Tools_FileSystem.saveArray_Float3D(raf, m_error);
        Tools_FileSystem.saveArray_Float3D(raf, m_count);
    }
    
    if(version == 1002)
    {
        raf.writeBoolean (m_vti_constant_apply);
        raf.writeDouble(m_vti_constant_delta);
        raf.writeDouble(m_vti_constant_epsilon);
        raf.writeBoolean (m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_minElevation);
        raf.writeDouble(m_maxElevation);
        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVertTop);
        raf.writeDouble(m_binSizeVertBottom);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
             
        Tools_FileSystem.saveArray_Float  (raf, m_nodeDepth, m_numZ);
        Tools_FileSystem.saveArray_Float3D(raf, m_slowness);
        Tools_FileSystem.saveArray_Float3D(raf, m_weight);
        Tools_FileSystem.saveArray_Float3D(raf, m_error);
        Tools_FileSystem.saveArray_Float3D(raf, m_count);
        // A model built without memory may lack blend; zeros are written so the layout stays
        // fixed.
        if(m_blend == null) m_blend = new float[m_numX][m_numY][m_numZ];
        Tools_FileSystem.saveArray_Float3D(raf, m_blend);
    }
    raf.close();
    
    Tools_FileSystem.saveArray_Bool2D(m_rayCoverFileName, ray_coverage());
    Tools_FileSystem.saveArray_Float2D(m_waterBottomFileName,   m_waterBottomDepth);
    Tools_FileSystem.saveArray_Float2D(m_surfaceFileName,   m_surfaceElevation);
    
    m_srcFileName = fullPath + "/" + Tomo_VNS.ShotFileName;
    m_recFileName = fullPath + "/" + Tomo_VNS.ReceiverFileName;
    saveElement(ReceiverHash, m_recFileName);
    saveElement(SourceHash,   m_srcFileName);
    
    m_historyFileName = fullPath + "/" + "History.txt";
    // A new history gets a header describing the geometry; an existing one is only saved into the
    // new directory.
    if(getHistory() == null)
    {
        m_history = new History(m_historyFileName);       
        getHistory().addWithTime("Model created");
        getHistory().add("Origin X: " + m_originX);
        getHistory().add("Origin Y: " + m_originY);
        getHistory().add("Minimum elevation: " + m_minElevation);
        getHistory().add("Maximum elevation: " + m_maxElevation);
        getHistory().add("Horizontal bin spacing: " + m_binSizeHorz);
        getHistory().add("Vertical bin spacing at surface: " + m_binSizeVertTop);
        getHistory().add("Vertical bin spacing at bottom: " + m_binSizeVertBottom);
        getHistory().add("Inline angle: " + m_inlineAngle);
        getHistory().add("Node count X: " + m_numX);
        getHistory().add("Node count Y: " + m_numY);
        getHistory().add("Node count Z: " + m_numZ);
        getHistory().save();
    }
    else
    {getHistory().save();}
}
catch(Exception error){ExceptionMonitor.add(error);}}
   

   
/**
 * Loads residual records; the hash is emptied first, so a missing file leaves it empty.
 */
protected void readElement(HashMap_Integers<Element> hash, String fileName)
{try{
    hash.clear();
	if(!Tools_FileSystem.exists_file(fileName)) return;
	
    RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
    int magic   = raf.readInt();
    // A file with a different magic value is ignored.
    if(magic != 244){return;}
    
    int version = raf.readInt();
    int count   = raf.readInt();
    
    for(int n=0; n<count; n++)
    {
        // Each record is read with the version from the header.
        Element e = new Element(raf, version);
        hash.put(e, e.ID);
    }
    raf.close();
}catch(Exception error){ExceptionMonitor.add(error);}}
   

/**
 * Header of magic, version 1000 and record count, then one record per element.
 */
protected void saveElement(HashMap_Integers<Element> hash, String fileName)
{try{
    RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
    int magic   = 244;
    int version = 1000;
    raf.writeInt(magic);
    raf.writeInt(version);
    raf.writeInt(hash.size());
    for(Element e : hash.getValues())
    {
        e.save(raf, version);
    }
    raf.close();
}catch(Exception error){ExceptionMonitor.add(error);}}
   

   
/**
 * Allocates the model arrays only when slowness is missing, then always resizes the scratch
 * arrays.
 */
public void checkMem()
{try{
    if(m_slowness == null)
    {
        m_slowness = new float[m_numX][m_numY][m_numZ];
        m_weight   = new float[m_numX][m_numY][m_numZ];
        m_blend    = new float[m_numX][m_numY][m_numZ];
        m_error    = new float[m_numX][m_numY][m_numZ];
        m_count    = new float[m_numX][m_numY][m_numZ];
        m_blend     = new float[m_numX][m_numY][m_numZ];
        m_waterBottomDepth = new float[m_numX][m_numY];
        m_surfaceElevation = new float[m_numX][m_numY];
    }
    allocExtraMem();
}catch(Exception ex){ExceptionMonitor.add(ex);}}


/**
 * Resizes interpolation arrays to the node count and allocates planes and the coarse grid; any
 * previous contents are lost.
 */
protected void allocExtraMem()
{try{
            InterpolatedSlowness = new float[m_numZ];
            InterpolatedBlend   = new float[m_numZ];
            InterpolatedNodeZ     = new float[m_numZ];
            InterpolatedWeight   = new float[m_numZ];
            InterpolatedCount    = new float[m_numZ];
            m_tempPlane1 = new float[m_numX][m_numY];
            m_tempPlane2 = new float[m_numX][m_numY];
            m_tempPlane3 = new float[m_numX][m_numY];
            
            // Example: 44 columns give 12 coarse columns.
            m_numCoarseX = 1+m_numX/4;
            m_numCoarseY = 1+m_numY/4;
            m_slownessCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
            m_countCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
            m_temp1Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
            m_temp2Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
            m_tempCoarse1 = new float[m_numCoarseX][m_numCoarseY];
            m_tempCoarse2 = new float[m_numCoarseX][m_numCoarseY];
    }
catch(Exception ex){ExceptionMonitor.add(ex);}}
    

    
    
public void forceIncreasingVelocity(double frac)
{try{
    // Works downward from node 1, so each node is compared with the already adjusted node above
    // it.
    for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    for(int z=1; z<m_numZ; z++)
    {
        double currentVelocity   = 1000.0f/m_slowness[x][y][z];
        // Example: frac 0.9 lets velocity fall by up to 10 percent per node; 1.0 forbids any
        // decrease.
        double minimumPreferredVelocity = frac*1000.0/m_slowness[x][y][z-1];

        if(currentVelocity < minimumPreferredVelocity)
            m_slowness[x][y][z] = (float)(1000.0/minimumPreferredVelocity);
    }
}catch(Exception error){ExceptionMonitor.add(error);}}


/**
 * Sets velocity linear in elevation, v1 at maxz and v2 at minz, clamped to v1..v2, then applies
 * water velocity.
 */
public void setVelocityGradientZ
    (double v1, double v2, double maxz, double minz) throws Exception
{try{
    checkMem();
    // Marine models keep the shallowest velocity at least 20 percent above water velocity, and the
    // deepest at least 20 percent above the shallowest.
    if(m_forceMarineSurvey)
        v1 = Math.max(v1, 1.2*m_waterVelocity);
    v2 = Math.max(v2, 1.2*v1);
    
    // Example: v1 1000 at 100 and v2 3000 at -100 give alpha -10 and beta 2000, so elevation 0
    // gets 2000.
    double alpha = (v2-v1)/(minz-maxz);
    double beta  = v1 - alpha*maxz;
    
    for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    {

        for(int z=0; z<m_numZ; z++)
        {
            double elev = m_surfaceElevation[x][y]-m_nodeDepth[z];
            double v = alpha*elev + beta;
            v = Math.max(v, v1);
            v = Math.min(v, v2);
            m_slowness[x][y][z] = (float)(1000.0/v);
        }
    }
    // Water nodes override the gradient for marine models.
    prepWaterVelocity();
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}


/////////////////////////////////////////////////////////////////////
//  Get elevation corresponding to a specifed velocity at surface.
//  Returns surface elevation if specified V <= V(surface) and 
//  returns the elevation of the deepest node if specified V >= V(maxDepth).
/////////////////////////////////////////////////////////////////////
public double getElevationAtVelocity
    (double x, double y, double v)throws Exception
{try{
        // Uses the single column at the lower index, with no edge clamping, so a point outside the
        // grid throws.
        setLowerIndices(x, y);
        float[] slow = m_slowness[LowerIndexX][LowerIndexY];
        float  surface      = m_surfaceElevation[LowerIndexX][LowerIndexY];
        double vt = 1000.0/slow[0];
        // Velocities at or below the top node's return the surface.
        if(v <= vt) return surface;
        vt = 1000.0/slow[m_numZ-1];
        if(v >= vt) return surface-m_nodeDepth[m_numZ-1];
        
        // Searches from the deepest pair upward for two nodes whose velocities bracket v, then
        // interpolates elevation linearly in velocity.
        for(int iz=m_numZ-1; iz>=1; iz--)
        {
            double v2 = 1000.0/slow[iz];
            double v1 = 1000.0/slow[iz-1];
            
            if(v <= v2 && v >= v1)
            {
                // Example: velocities 2000 and 3000 at elevations 50 and 30 and v 2500 give alpha
                // 0.5 and elevation 40.
                double alpha = (v-v1)/(v2-v1+1.0e-20);
                double z2 = surface-m_nodeDepth[iz];
                double z1 = surface-m_nodeDepth[iz-1];
                return z1+alpha*(z2-z1);
            }
        }
        // Reached only when no pair brackets v, for example when velocity decreases with depth.
        return surface;
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}


/**
 * Sets velocity linear in depth, v1 at the surface and v2 at the deepest node, in every column,
 * then applies water velocity.
 */
public void setVelocityGradient(double v1, double v2) throws Exception
{try{
    checkMem();
    if(m_forceMarineSurvey)
        v1 = Math.max(v1, 1.2*m_waterVelocity);
    v2 = Math.max(v2, 1.2*v1);
    
    // Example: v1 3000, v2 9000 and a deepest node at 300 give 20 per unit, so depth 150 gets
    // 6000.
    double alpha = (v2-v1)/m_nodeDepth[m_numZ-1];
    for(int x=0; x<m_numX; x++)
    for(int y=0; y<m_numY; y++)
    {
        for(int z=0; z<m_numZ; z++)
        {
            double v = alpha*m_nodeDepth[z] + v1;
            m_slowness[x][y][z] = (float)(1000.0/v);
        }
    }
    prepWaterVelocity();
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}



   

/**
 * Refreshes the cached rotation and inverse bin size.
 */
public void computeInternals()
{try{
	m_cosineInlineAngle = Math.cos(m_inlineAngle);
	m_sineInlineAngle = Math.sin(m_inlineAngle);
	m_binSizeHorz = Math.max(1.0, m_binSizeHorz);
	m_inverseBinSizeHorz = 1.0/m_binSizeHorz;
}
catch(Exception error){ExceptionMonitor.add(error);}}

/**
 * One semi-transparent point per column at its world position, for display.
 */
public Java2D_PaintablePointArray createPointArray()
{try{
	int num = m_numX*m_numY;
	Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray();
	pa.setLength(num);
	int n = 0;
	for(int x=0; x<m_numX; x++)
	for(int y=0; y<m_numY; y++)
	{
		setGridLocation(x, y);
		pa.setX(n, WorldX);
		pa.setY(n, WorldY);
		n++;
	}
	pa.UseColorScale = false;
	pa.SymbolColor   = new Color(255, 111, 111, 128);
	pa.SymbolSize    = 3;
	return pa;
}
catch(Exception error){ExceptionMonitor.add(error);return null;}}

   
/**
 * Sets a velocity in the columns whose world position lies inside the polygon, at depths between
 * minDepth and maxDepth inclusive.
 */
public void addChunk
    (Java2D_Polygon poly, double minDepth, double maxDepth, double vel)
{try{

	for(int x=0; x<m_numX; x++)
	for(int y=0; y<m_numY; y++)
	{
		setGridLocation(x, y);
		if(poly.contains(WorldX, WorldY))
		for(int z=0; z<m_numZ; z++)
		{
			double depth = m_nodeDepth[z];
			if(depth >= minDepth && depth <= maxDepth)
			    m_slowness[x][y][z] = 1000.0f/(float)vel;
		}
	}
}
catch(Exception error){ExceptionMonitor.add(error);}}


/**
 * Grid index to world position: scale by bin size, rotate by the inline angle, shift by the
 * origin, the inverse of setLowerIndices.
 */
public void setGridLocation(int indexX, int indexY)
{try{
    GridX = (double)indexX*m_binSizeHorz;
    GridY = (double)indexY*m_binSizeHorz;
    WorldX   = m_originX + (m_cosineInlineAngle*GridX) - (m_sineInlineAngle  *GridY);
    WorldY   = m_originY + (m_cosineInlineAngle*GridY) + (m_sineInlineAngle  *GridX);
}
catch(Exception error){ExceptionMonitor.add(error);}}

/**
 * Scratch and results for computeStaticsV2; Statics holds the last result.
 */
protected double[] m_tempVertSlowness = new double[100];
public double TimeToIntermediateDatum = 0.0;
public double TimeToFinalDatum = 0.0;
public double IntermediateDatum = 0.0;
public double FinalDatum = 0.0;
public double Statics;
protected double[] m_tempStaticsSlowness;
/**
 * Samples used between a point and the intermediate datum.
 */
protected int      m_tempStaticsCount = 60;

/**
 * Computes time from the datum pair and from an elevation down through the model to the
 * intermediate datum, storing the difference in Statics.
 */
public void computeStaticsV2
    (double x, double y, double z, double intDatum1, double finalDatum1, double repVel)
{try{
    IntermediateDatum = intDatum1;
    FinalDatum        = finalDatum1;
    // Replacement-velocity time between the two datums, with velocity per second and time in
    // milliseconds.
    TimeToFinalDatum = 1000.0*(FinalDatum-IntermediateDatum)/repVel;
    setWorldLocation(x, y, true, true, true, true);
    
    // When the datum is at or above the point, time uses the top-node velocity and comes out
    // negative or zero.
    if(IntermediateDatum >= z)
    {
        double vel = 1000.0/SlownessAtWorld;
        TimeToIntermediateDatum =  1000.0*(z-IntermediateDatum)/vel;
        Statics = TimeToFinalDatum - TimeToIntermediateDatum;
        return;
    }

  	if(m_tempStaticsSlowness == null)
  		m_tempStaticsSlowness = new double[m_tempStaticsCount];
	// Equal steps from the point down to the datum. Example: point 100 and datum 41 give steps of
	// 1.
	double deltaZ = (z-IntermediateDatum)/(m_tempStaticsCount-1);
	
	for(int n=0; n<m_tempStaticsCount; n++)
	{
		double zt = z-n*deltaZ;
        boolean found = false;
        // Above the top node the top slowness is used, below the deepest node the deepest
        // slowness.
        if(zt >= InterpolatedNodeZ[0])
        {
            found = true;
            m_tempStaticsSlowness[n] = InterpolatedSlowness[0];
        }
        if(zt <= InterpolatedNodeZ[m_numZ-1])
        {
            found = true;
            m_tempStaticsSlowness[n] = InterpolatedSlowness[m_nodeDepth.length-1];
        }

		// First node at or below the sample elevation; slowness is blended linearly between it and
		// the node above.
		for(int m=1; m<m_nodeDepth.length && !found; m++)
		{
			if(zt >= InterpolatedNodeZ[m])
			{
				found = true;
				double w = (InterpolatedNodeZ[m-1]-zt)/(InterpolatedNodeZ[m-1]-InterpolatedNodeZ[m]);
				m_tempStaticsSlowness[n] = w*InterpolatedSlowness[m] + (1.0-w)*InterpolatedSlowness[m-1];
			}
		}
	}
	
	TimeToIntermediateDatum = 0.0;
	// Trapezoid sum of slowness times step. Example: constant slowness 0.5 over 59 units gives
	// 29.5.
	for(int n=0; n<m_tempStaticsCount-1; n++)
	{
	    double avg = 0.5f*(m_tempStaticsSlowness[n]+m_tempStaticsSlowness[n+1]);
        TimeToIntermediateDatum += avg*deltaZ;
	}
    Statics = TimeToFinalDatum - TimeToIntermediateDatum;
	
}
catch(Exception error){ExceptionMonitor.add(error);}}



/**
 * Locates X and Y with all per-node arrays interpolated, then sets SlownessAtWorld at elevation
 * worldZ.
 */
public synchronized void setWorldLocation
	(double worldX, double worldY, double worldZ, boolean fixEdgeIndices,
			boolean interpolateGrids) throws Exception
{try{
	setWorldLocation(worldX, worldY, fixEdgeIndices, interpolateGrids,
			interpolateGrids, interpolateGrids);
    // At or above the top node, or at or below the deepest node, SlownessAtWorld keeps the
    // top-node value from the call above.
    if(worldZ >= InterpolatedNodeZ[0]) return;
    if(worldZ <= InterpolatedNodeZ[InterpolatedNodeZ.length-1]) return;
    
    for(int n=0; n<InterpolatedNodeZ.length-1; n++)
    {
    	if(worldZ <= InterpolatedNodeZ[n] && worldZ >= InterpolatedNodeZ[n+1])
    	{
    		// Linear weight between the two bracketing node elevations, 1 at the upper node.
    		double w = (worldZ-InterpolatedNodeZ[n+1])/(InterpolatedNodeZ[n]-InterpolatedNodeZ[n+1]);
            SlownessAtWorld = InterpolatedSlowness[n]*w + InterpolatedSlowness[n+1]*(1.0-w);
            return;
        }
   	}
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}
    
/**
 * Converts world X and Y to grid coordinates, fractional indices and lower indices, with no bounds
 * checks.
 */
public synchronized void setLowerIndices
(double worldX, double worldY) throws Exception
{try{
	WorldX = worldX;
	WorldY = worldY;

	double dx = WorldX-m_originX;
	double dy = WorldY-m_originY;
	// Inverse of the rotation in setGridLocation.
	GridY = m_cosineInlineAngle*dy  - m_sineInlineAngle  *dx;
	GridX = m_cosineInlineAngle*dx  + m_sineInlineAngle  *dy; 

	FloatIndexX = GridX*m_inverseBinSizeHorz;
	FloatIndexY = GridY*m_inverseBinSizeHorz;

	LowerIndexX = (int)(FloatIndexX);
	LowerIndexY = (int)(FloatIndexY);
   
    while(LowerIndexX > (int)FloatIndexX) LowerIndexX--;
    while(LowerIndexY > (int)FloatIndexY) LowerIndexY--;

	if(LowerIndexX < 0 || LowerIndexY < 0)
		 worldX = 0.0f;
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}
   


/**
 * Locates a world point, builds bilinear weights over its four neighbour columns and interpolates
 * surface, water bottom, top slowness and, on request, the per-node arrays.
 */
public synchronized void setWorldLocation
	(double worldX, double worldY, boolean fixEdgeIndices, 
	boolean interpolateSlowness, boolean interpolateWeight, boolean interpolateCount) throws Exception
{try{
	setLowerIndices(worldX, worldY);

	// Example: float index 3.25 gives columns 3 and 4 with weights 0.75 and 0.25.
	UpperWeightX = FloatIndexX-LowerIndexX;
	UpperWeightY = FloatIndexY-LowerIndexY;
	LowerWeightX = 1.0-UpperWeightX;
	LowerWeightY = 1.0-UpperWeightY;

	UpperIndexValidX = LowerIndexX+1 < m_numX;
	UpperIndexValidY = LowerIndexY+1 < m_numY;
	LowerIndexValidX = LowerIndexX >= 0;
	LowerIndexValidY = LowerIndexY >= 0;
	if(LowerIndexValidX && LowerIndexValidY && UpperIndexValidX && UpperIndexValidY)
	{
		OnEdge = false;
		UpperIndexX = LowerIndexX + 1;
		UpperIndexY = LowerIndexY + 1;
	}
	else
	{
		// Off the grid both indices clamp to the nearest edge column, which then takes the full
		// weight.
		OnEdge = true;
		EdgeIndexX = LowerIndexX;
		EdgeIndexX = Math.max(EdgeIndexX, 0);
		EdgeIndexX = Math.min(EdgeIndexX, m_numX-1);
		
		EdgeIndexY = LowerIndexY;
		EdgeIndexY = Math.max(EdgeIndexY, 0);
		EdgeIndexY = Math.min(EdgeIndexY, m_numY-1);
		
		if(fixEdgeIndices)
		{
    		LowerIndexX = EdgeIndexX;
    		UpperIndexX = LowerIndexX;
    		LowerIndexY = EdgeIndexY;
	    	UpperIndexY = LowerIndexY;
	    	LowerWeightX = 1.0;
	    	LowerWeightY = 1.0;
	    	UpperWeightX = 0.0;
	    	UpperWeightY = 0.0;
		}
	}
	// Points needing edge clamping are refused when clamping was not requested.
	if(OnEdge && !fixEdgeIndices)
		 throw new Exception("fixEdgeIndices == false");

    // Each surface is interpolated only when its array exists; otherwise the previous value stays.
    if(m_waterBottomDepth != null)
    {
    InterpolatedWaterBottom =
           LowerWeightX*LowerWeightY*m_waterBottomDepth[LowerIndexX][LowerIndexY]
        +  UpperWeightX*LowerWeightY*m_waterBottomDepth[UpperIndexX][LowerIndexY]
        +  UpperWeightX*UpperWeightY*m_waterBottomDepth[UpperIndexX][UpperIndexY]
        +  LowerWeightX*UpperWeightY*m_waterBottomDepth[LowerIndexX][UpperIndexY];
   	}
    if(m_surfaceElevation != null)
    {
    InterpolatedElevation = 
           LowerWeightX*LowerWeightY*m_surfaceElevation[LowerIndexX][LowerIndexY]
        +  UpperWeightX*LowerWeightY*m_surfaceElevation[UpperIndexX][LowerIndexY]
        +  UpperWeightX*UpperWeightY*m_surfaceElevation[UpperIndexX][UpperIndexY]
        +  LowerWeightX*UpperWeightY*m_surfaceElevation[LowerIndexX][UpperIndexY];
    }

    
    // Slowness needs m_slowness allocated, as the top node is always interpolated.
    SlownessAtWorld =
           LowerWeightX*LowerWeightY*m_slowness[LowerIndexX][LowerIndexY][0]
        +  UpperWeightX*LowerWeightY*m_slowness[UpperIndexX][LowerIndexY][0]
        +  UpperWeightX*UpperWeightY*m_slowness[UpperIndexX][UpperIndexY][0]
        +  LowerWeightX*UpperWeightY*m_slowness[LowerIndexX][UpperIndexY][0];

    // Node elevations are always refreshed from the interpolated surface.
    for(int n=0; n<m_numZ; n++)
    {
        InterpolatedNodeZ[n] = 
             (float)InterpolatedElevation - m_nodeDepth[n];
        
        // Blend is interpolated together with slowness.
        if(interpolateSlowness)
        {
        InterpolatedSlowness[n] = 
           (float)(LowerWeightX*LowerWeightY*m_slowness[LowerIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*LowerWeightY*m_slowness[UpperIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*UpperWeightY*m_slowness[UpperIndexX][UpperIndexY][n])
        +  (float)(LowerWeightX*UpperWeightY*m_slowness[LowerIndexX][UpperIndexY][n]);
        
        InterpolatedBlend[n] = 
           (float)(LowerWeightX*LowerWeightY*m_blend[LowerIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*LowerWeightY*m_blend[UpperIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*UpperWeightY*m_blend[UpperIndexX][UpperIndexY][n])
        +  (float)(LowerWeightX*UpperWeightY*m_blend[LowerIndexX][UpperIndexY][n]);
        }
        if(interpolateWeight)
        {
        InterpolatedWeight[n] = 
           (float)(LowerWeightX*LowerWeightY*m_weight[LowerIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*LowerWeightY*m_weight[UpperIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*UpperWeightY*m_weight[UpperIndexX][UpperIndexY][n])
        +  (float)(LowerWeightX*UpperWeightY*m_weight[LowerIndexX][UpperIndexY][n]);
        }
        if(interpolateCount)
        {
        InterpolatedCount[n] = 
           (float)(LowerWeightX*LowerWeightY*m_count[LowerIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*LowerWeightY*m_count[UpperIndexX][LowerIndexY][n])
        +  (float)(UpperWeightX*UpperWeightY*m_count[UpperIndexX][UpperIndexY][n])
        +  (float)(LowerWeightX*UpperWeightY*m_count[LowerIndexX][UpperIndexY][n]);
        }
    }
}catch(Exception ex){ExceptionMonitor.add(ex); throw ex;}}


/**
 * Leaves every field at its default; used by the standalone factory, which then reads a directory.
 */
protected Tomo_VNS() throws Exception {}
public static Tomo_VNS createTomoVnsForStandaloneTesting(String fullPath) throws Exception
{
	Tomo_VNS tomoVNS = new Tomo_VNS();
	tomoVNS.readFromPathForForStandaloneTesting(fullPath);
	return tomoVNS;
}
   
/**
 * Reads a model directory by full path without the project: only version 1000 is parsed, with no
 * coverage grid and no table update.
 */
public void readFromPathForForStandaloneTesting(String fullPath) throws Exception
{try{
    
    File file = new File(fullPath);
	m_name  = file.getName();
    
    m_gridFileName    = fullPath + "/" + Tomo_VNS.ModelFileName;
    m_surfaceFileName = fullPath + "/" + Tomo_VNS.SurfaceFileName;
    m_waterBottomFileName = fullPath + "/" + Tomo_VNS.WaterBottomFileName;
    
    RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
    int magic   = raf.readInt();
    int version = raf.readInt();
    if(magic != 8300129){raf.close();return;}
    
    // Any other version leaves the model arrays null.
    if(version == 1000) 
    {
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity   = raf.readDouble();
        m_originX       = raf.readDouble();
        m_originY       = raf.readDouble();
        m_minElevation  = raf.readDouble();
        m_maxElevation  = raf.readDouble();
        m_binSizeHorz      = raf.readDouble();
        m_binSizeVertTop      = raf.readDouble();
        m_binSizeVertBottom   = raf.readDouble();
        m_inlineAngle   = raf.readDouble();
        m_numX          = raf.readInt();
        m_numY          = raf.readInt();
        m_numZ          = raf.readInt();
        
        computeInternals();
        m_nodeDepth = Tools_FileSystem.readArray_Float(raf);
        m_slowness  = Tools_FileSystem.readArray_Float3D(raf);
        m_weight    = Tools_FileSystem.readArray_Float3D(raf);
        m_error     = Tools_FileSystem.readArray_Float3D(raf);
        m_count     = Tools_FileSystem.readArray_Float3D(raf);
        m_blend     = new float[m_numX][m_numY][m_numZ];
    }
    

    raf.close();
    
              
    // Water bottom is optional; the surface file must exist.
    if(Tools_FileSystem.exists_file(m_waterBottomFileName))
        m_waterBottomDepth = 
            Tools_FileSystem.readArray_Float2D(m_waterBottomFileName, m_numX, m_numY);        
    m_surfaceElevation =
        Tools_FileSystem.readArray_Float2D(m_surfaceFileName, m_numX, m_numY);
            
        allocExtraMem();
               

       
    m_srcFileName = fullPath + "/" + Tomo_VNS.ShotFileName;
    m_recFileName = fullPath + "/" + Tomo_VNS.ReceiverFileName;
    readElement(ReceiverHash, m_recFileName);
    readElement(SourceHash,   m_srcFileName);
    
    m_historyFileName = fullPath + "/" + "History.txt";
    m_history = new History(m_historyFileName);       
}
catch(Exception error){ExceptionMonitor.add(error);throw error;}}


/**
 * Writes a version 1000 model into a new directory by full path; failures are reported through
 * ExceptionMonitor and not rethrown.
 */
public void saveToPathForTesting(String fullPath) throws Exception
{try{
	Tools_FileSystem.deletePathIfExists(fullPath);
		
    // mkdir creates only the last level, so the parent must already exist.
    File dir = new File(fullPath);
    boolean bOk = dir.mkdir();
    if (!bOk) {
        throw new Exception("failed to create directory : " + fullPath);
    }
    
    m_gridFileName        = fullPath + "/" + Tomo_VNS.ModelFileName;
    m_surfaceFileName     = fullPath + "/" + Tomo_VNS.SurfaceFileName;
    m_waterBottomFileName = fullPath + "/" + Tomo_VNS.WaterBottomFileName;
    
    RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
    int magic   = 8300129;
    // Version 1000 stores neither anisotropy nor blend.
    int version = 1000;
    raf.writeInt(magic);
    raf.writeInt(version);
    
    if(version == 1000)
    {
        raf.writeBoolean (m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_minElevation);
        raf.writeDouble(m_maxElevation);
        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVertTop);
        raf.writeDouble(m_binSizeVertBottom);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
             
        Tools_FileSystem.saveArray_Float  (raf, m_nodeDepth, m_numZ);
        Tools_FileSystem.saveArray_Float3D(raf, m_slowness);
        Tools_FileSystem.saveArray_Float3D(raf, m_weight);
        Tools_FileSystem.saveArray_Float3D(raf, m_error);
        Tools_FileSystem.saveArray_Float3D(raf, m_count);
    }
    

    raf.close();
           
    Tools_FileSystem.saveArray_Float2D(m_waterBottomFileName,   m_waterBottomDepth);
    Tools_FileSystem.saveArray_Float2D(m_surfaceFileName,   m_surfaceElevation);
    
    m_srcFileName = fullPath + "/" + Tomo_VNS.ShotFileName;
    m_recFileName = fullPath + "/" + Tomo_VNS.ReceiverFileName;
    saveElement(ReceiverHash, m_recFileName);
    saveElement(SourceHash,   m_srcFileName);
    
    m_historyFileName = fullPath + "/" + "History.txt";
    if(getHistory() == null)
    {
        m_history = new History(m_historyFileName);       
        getHistory().addWithTime("Model created");
        getHistory().add("Origin X: " + m_originX);
        getHistory().add("Origin Y: " + m_originY);
        getHistory().add("Minimum elevation: " + m_minElevation);
        getHistory().add("Maximum elevation: " + m_maxElevation);
        getHistory().add("Horizontal bin spacing: " + m_binSizeHorz);
        getHistory().add("Vertical bin spacing at surface: " + m_binSizeVertTop);
        getHistory().add("Vertical bin spacing at bottom: " + m_binSizeVertBottom);
        getHistory().add("Inline angle: " + m_inlineAngle);
        getHistory().add("Node count X: " + m_numX);
        getHistory().add("Node count Y: " + m_numY);
        getHistory().add("Node count Z: " + m_numZ);
        getHistory().save();
    }
    else
    {getHistory().save();}
}
catch(Exception error){ExceptionMonitor.add(error);}}

public float[][][] getSlowness()	 {return m_slowness;}
public float[][][] getWeight()		 {return m_weight;}
public float[][][] getCount()		 {return m_count;}
public float[][][] getError()		 {return m_error;}




/**
 * Same geometry as getEmptyGrid3D, without allocating grid data.
 */
public Grid3D_Conversion getGridConversion()
{
	Grid3D_Conversion gc = new Grid3D_Conversion();
    gc.setBinSize(m_binSizeHorz, m_binSizeHorz);
    gc.setInlineAngle    (m_inlineAngle);
    gc.setOrigin (m_originX, m_originY);
    gc.setBinCounts(m_numX, m_numY);
	return gc;
}
}
