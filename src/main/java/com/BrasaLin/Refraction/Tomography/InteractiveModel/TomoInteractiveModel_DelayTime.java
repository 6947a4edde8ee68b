package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

/**
 * Delay-time refraction model built from (offset, time) picks. It turns them into layer
 * velocities, thicknesses and delay times, then a smoothed velocity-depth table, then a forward
 * travel-time curve on an eikonal grid, and paints any of these. Each step checks the valid flag
 * of the step before it.
 */
public class TomoInteractiveModel_DelayTime implements Java2D_PaintableInterface {

	
	/**************************************************************************
	***************************************************************************
	 * Don't use these in production code 
	 * These are my temporary "watchpoints"
	 * so I can see if particular sections of code
	 * are being executed
	**************************************************************************/
	
	// temporary code to watch execution of code sections
	public boolean Permanent = true;
	
	/**************************************************************************
	***************************************************************************/
	
	
	
	/***************************************************************************************
	 * instance variables (model may be plotted onto a base-map)
	***************************************************************************************/
	// Can we display this on a basemap -- and where?
	public double WorldX,WorldY,WorldZ;
	public int BasemapPixelX,BasemapPixelY;
	
	
	/**************************************************************************
	***************************************************************************
	 * Pick data (transformed time-distance relationship)
	 * Load with "addPick"  Clear with "clearPicks"
	(cannot enforce monotonicity in the offset -- 
	it is up to the post-processing code to make sure time
	increases monotonically with offset ...)
	**************************************************************************/
	// Number of valid picks we just loaded
	public int numValidPicks()
	{	return m_numValidPicks;
	}
	public void clearPicks()
	{	m_numValidPicks = 0;
		m_travelTimesValid = false;
		m_segmentsValid = false;
		m_modelValid = false;
		m_reasonNotValid = "No offset,time picks added";
	}
	// add an (offset,msec) pick
	public void addPick(double offset,double time)
	{
		try {
		if (Permanent)
			{
			System.out.println("Permanent:  addPick");
			}
		// NOTE:  invalidate any previous picks because they are now different
		m_travelTimesValid = false;
		m_modelValid = false;
		m_reasonNotValid = "Offset,time pick added";
		// Beyond 100 picks the pick is dropped, but the model is still invalidated.
		if (m_numValidPicks>=m_pickedOffset.length)
			{return;
			}
		// convert msec to sec
		m_pickedOffset[m_numValidPicks] = offset;
		// Stored in seconds. save and the file constructor also keep seconds, so files hold
		// seconds.
		m_pickedTime[m_numValidPicks] = .001d * time;
		++m_numValidPicks;
		
		} // end "try"
			catch(Exception error)
			{ExceptionMonitor.add(error);
			}
	}
	
	// array of picks
	// (m_pickedOffset[i],m_pickedTime[i]) is one pick
	// NOTE:  I am not enforcing monotonicity in "m_pickedOffset"
	// rather it is up to the calling code to do those
	// sort of things
	protected double m_pickedOffset[] = new double[100];
	
	// times (in seconds)
	protected double m_pickedTime[] = new double[100];
	// How many valid picks do we have?
	// (number of picks we have loaded so far)
	protected int m_numValidPicks = 0;
	
	
	/**************************************************************************
	***************************************************************************
	 * LMO on Picks
	**************************************************************************/
	// true if the data are later reduced with an LMO
	// this is on the basis of the INPUT data, as I am 
	// computing input data it tells me if I should shift the
	// computed travel times by a subtractive LMO
	public boolean ApplyLMO = false;
	public double VelocityLMO = 5000;

	
	/**************************************************************************
	***************************************************************************
	 * Input travel time data
	**************************************************************************/
	// constructor
	public TomoInteractiveModel_DelayTime() {
	}
	// constructor -- from data in a file
	public TomoInteractiveModel_DelayTime(RandomAccessFile file) throws Exception
	{
		try {
			int magic = file.readInt();
			if (magic != 10293839)
				throw new Exception("wrong magic");
			int version = file.readInt();
			if (version != 1000)
				throw new Exception("Bad version");
			
			WorldX = file.readDouble();
			WorldY = file.readDouble();
			WorldZ = file.readDouble();
			
			// File layout is magic, version, WorldX/Y/Z, a pick count, then that many (offset,
			// seconds) pairs. A count above 100 overruns the arrays and the read throws.
			// BasemapPixel values are not stored. All valid flags start false, so
			// computeDelayTimeModel must run after loading.
			m_numValidPicks = file.readInt();
			for (int n=0;n<m_numValidPicks;++n)
				{
				m_pickedOffset[n] = file.readDouble();
				m_pickedTime[n] = file.readDouble();
				}
			
		} // end "try"
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// Rethrown after logging, so the caller never gets a half-read object.
			throw error;
		}
	}
	// save data to file
	public void save(RandomAccessFile file)
	{
		try {
			int magic = 10293839;
			int version = 1000;
			file.writeInt(magic);
			file.writeInt(version);
			// Always true here. The field order must match the file constructor.
			if (version == 1000)
				{
				file.writeDouble(WorldX);
				file.writeDouble(WorldY);
				file.writeDouble(WorldZ);
				
				file.writeInt(m_numValidPicks);
				for (int n=0;n<m_numValidPicks;++n)
					{
					file.writeDouble(m_pickedOffset[n]);
					file.writeDouble(m_pickedTime[n]);
					}
	
				} // version 1000
		} // end "try"
		catch (Exception error)
			{
			// Errors are only logged, and a failed write can leave a partial record.
			ExceptionMonitor.add(error);
			}
		}

	/**************************************************************************
	***************************************************************************
	 * Depth profile
	**************************************************************************/
	// flag -- true if we currently have travel times computed
	protected boolean m_travelTimesValid = false;
	// x-values (offsets)
	protected double m_computedPickOffset[] = new double[60];
	// t-values (msec)
	protected double m_computedPickTime[] = new double[60];
	
	// travel time profile model
	protected TomoEikonal3DProfile m_tomoProfile;
	
	/**************************************************************************
	***************************************************************************
	 * Compute travel times
	 * (input data has been set -- compute forward travel times)
	**************************************************************************/
	public void computeTravelTimes_UseLinearSegments()
	{
		try {
		// we have NOT yet computed travel times
		m_travelTimesValid = false;
		
		// Permanent also gates the work: when it is false, no travel times are computed and the
		// picks view stays empty.
		if (!Permanent)
			return;
		System.out.println("Permanent:  enter computeTravelTimes_UseLinearSegments");
		// maxOffset needs at least one pick. With none, the index -1 throws and the error is only
		// logged.
		if (!m_segmentsValid)
			return;
		// maximum offset
		double maxOffset = 1.5d*m_pickedOffset[m_numValidPicks-1];

		// maximum depth
		double depth = m_segmentMaxDepth;
		// now compute grid size
		// (aim for this many samples in the "Z" dimension)
		int nz = 200;
		// The grid cell is depth/200 but never below 2. Depth 1000 gives cells of 5 and 201 rows,
		// and depth 300 gives cells of 2 and 151 rows. Columns reach 1.5 times the farthest pick
		// plus ten cells.
		double size = depth/nz;
		
		// NOTE: minimum size is 2.D -- I am guessing this here
		// to restrict the sample size
		size = Math.max(size, 2.0d);
		int numZ = 1 + (int) (depth/size);
		int numX = 10 + (int) (maxOffset/size);

		
		// if we have gone to extremes -- don't compute
		if (numX<10 || numZ<2)
			return;

		// Rounds the grid depth down to whole cells. Row 0 is the deepest and the last row sits at
		// the shot, z = 0.
		double maximumDepth = (numZ-1)*size;
		// shot is at 0
		// grid starts at "0 - maximumDepth"
		double gridOriginZ = 0 - maximumDepth;
		// create input data model
		m_tomoProfile = new TomoEikonal3DProfile(size, gridOriginZ, numZ, numX);

		// define velocity profile
		double tempv1[] = new double[numZ];
		double tempv2[] = new double[numZ];
		for (int z = 0; z < numZ; ++z)
			{
			double zcoord = gridOriginZ + z*size;
			double d = 0 - zcoord;
			double v = 1*getVelocityFromDepth_LinearSegments(d);
			tempv1[z]=v;
			}
		// smooth velocity profile by 3 once
		for (int iter=1;iter<=1;++iter)
		{
		// One pass of a 3-point mean, with the top and bottom rows unchanged.
		for(int z=0;z<numZ;++z)
			tempv2[z] = tempv1[z];
		for (int z = 1; z < numZ - 1; ++z)
			{
			tempv1[z] = (tempv2[z -  1] + tempv2[z] + tempv2[z + 1])/(double)3;
			}
		}

		for (int z = 0; z < numZ; ++z)
			{
			// (velocities)
			double v = tempv1[z];
			for (int x = 0; x < numX; ++x)
				{
				// Every column gets the same slowness, so the grid is laterally uniform. The
				// factor 1000 gives msec per distance unit for a velocity per second.
				m_tomoProfile.Slowness[x][z] = (float)(1000.D/v);
				}
			}

		// maximum distance we measured first arrivals out to
		// (don't do a full calculation on this data)
		m_tomoProfile.MaxValidX = numX-1;
		
		// I want a taper at the shot on this ...
		// (place this predominantly inside the grid)
		m_tomoProfile.fireShot(-.01f);
		// these are the number of stations we actually model
		// NOTE:  offset is "distance from shot"
		for(int n=0;n<m_computedPickOffset.length;++n)
			{
			// the offset of this station
			double offset = (n+1)*maxOffset/m_computedPickOffset.length;
			// set the receiver offset
			// (populate the record)
			m_tomoProfile.setOffset((float)offset);
			// we have to provide the station depth below the shot
			// negative depth is below instrument
			m_tomoProfile.setReceiver(-.1f, 100.f);
			// get the arrival time of this station
			m_computedPickTime[n] = m_tomoProfile.ReceiverTime;

			// NOTE:  the computed offsets are predetermined ...
			// set offset independent of "MaxValidX" 
			m_computedPickOffset[n] = offset;
			}
		// Set only once every station is computed, so any exception leaves the curve invalid.
		m_travelTimesValid = true;
		} // end try
		catch (Exception error)
		{ExceptionMonitor.add(error);
		}
	}

	
	/**************************************************************************
	***************************************************************************
	 * speed optimization
	 * The computation within "computeTravelTimes" is very expensive
	 * I will compute velocity from the refractor model as a large number of 
	 * linear segments.
	 * 
	 * NOTE:  this is our working model
	**************************************************************************/
	// flag -- true if we currently have valid linear segments
	protected boolean m_segmentsValid = false;
	// depth is from 0..(array.length-1)
	// depth = index*m_segmentSize
	// to go from depth to array, use formula
	// index = 1+(int)(depth/m_segmentSize)
	// for depths less than or equal to zero use index=0
	protected double m_segmentVelocity[] = new double[500];
	protected double m_segmentVelocityTemp[] = new double[500];
	protected double m_segmentMaxDepth;
	protected double m_segmentSize;
	
	// get velocity for a depth
	// depth is positive for below instrument
	public double getVelocityFromDepth_LinearSegments(double depth) throws Exception
	{
		try {
			
		if (!m_segmentsValid)
			throw new Exception("m_segmentsValid == false");
		
		// Positive depths map to 1 + floor(depth/size), the sample at or just below the depth.
		// With size 2, depth 3 gives index 2 (depth 4) and depth 4 gives index 3 (depth 6). Depths
		// past the table use the last sample.
		if (depth<=0)
			return m_segmentVelocity[0];
		
		// convert depth -> index
		int index = 1 + (int)(depth/m_segmentSize);
		index = Math.max(index,0);
		index = Math.min(index,m_segmentVelocity.length-1);
		return m_segmentVelocity[index];
		} // end "try"
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			throw error;
			}
	}
	
	protected void computeLinearSegments()
	{
		try {
		if (Permanent)
			{System.out.println("Permanent:  computeLinearSegments");
			}
		m_segmentsValid = false;
		
		if (!m_modelValid)
			return;
		// maximum depth covered by the segments
		m_segmentMaxDepth = m_bottom[m_numRefractors] + 200;
		
		// size of every segment
		m_segmentSize = m_segmentMaxDepth / (m_segmentVelocity.length-1);
		// compute velocities for every segment
		for(int s=0;s<m_segmentVelocity.length;++s)
			{
			// Samples run from depth 0 to m_segmentMaxDepth, which is the deepest layer bottom
			// plus 200, in 499 equal steps.
			double depth = s*m_segmentSize;
			m_segmentVelocity[s] = getVelocityFromDepth_RefractorModel(depth);
			// The refractor model returns 100 and clears m_modelValid for a depth in no layer.
			// Stop then and leave m_segmentsValid false.
			if (!m_modelValid)
				return;
			}
		// now apply low-pass filtering ...
		double Temp[] = m_segmentVelocityTemp;
		double vel[] = m_segmentVelocity;
		int c = 2;
		// Twenty passes of a 5-point mean blur the layer steps, and the two samples at each end
		// keep their values. The copy into Temp is needed because averaging in place would reuse
		// neighbours that were already smoothed. The stencil is written out for c = 2 only.
		for (int iter=1;iter<=20;++iter)
			{
			for(int z=0;z<vel.length;++z)
				Temp[z] = vel[z];
			for(int z=c;z<vel.length-c;++z)
				{
				// NOTE:  this assumes "c=2" where c is non-zero number of points either side to average
				vel[z] = (Temp[z-2]+Temp[z-1]+Temp[z]+Temp[z+1]+Temp[z+2])*.2D;
				}
			}
		// at this point we have a new model ...
		m_segmentsValid = true;
		} // end try
		catch (Exception error)
			{ExceptionMonitor.add(error);
			}
		}
	
	/**************************************************************************
	***************************************************************************
	 * Inferred Refractor model
	**************************************************************************/
	// if analysis of last set of data m_pickedOffset, m_pickedTime is ok, then true
	protected boolean m_modelValid = false;
	public boolean modelValid()
	{return m_modelValid;
	}
	
	// if model not valid, then we can provide here a reason
	protected String m_reasonNotValid = "";
	public String reasonNotValid()
	{return m_reasonNotValid;
	}
	
	// number of refractors ...
	// m_numRefractors will be ~ m_numValidPicks - 1
	protected int m_numRefractors;
	
	// velocity of each refractor
	protected double m_velocity[] = new double[100];
	// delay time of each refractor
	protected double m_delayTime[] = new double[100];
	// thickness of each refractor
	protected double m_thickness[] = new double[100];
	// top and bottom for each segment
	protected double m_top[] = new double[100];
	protected double m_bottom[] = new double[100];
	/**************************************************************************
	***************************************************************************
	 * Get travel-time curve
	 * (this represents the wave curve from the shot point to the receiver offset)
	**************************************************************************/
	// return time given an offset
	public double getTravelTime_DelayTimeModel(double offset) {
		// Returns msec, although picks and the model work in seconds.
		double minTime;
		try {
		// Vdirect = velocity of direct wave
		minTime = (offset/m_velocity[0]);
		// m_delayTime[0] is not written in this class and stays 0, so the r = 0 term equals the
		// direct wave already in minTime.
		for (int r = 0; r <= m_numRefractors; r++) {
			double t = 2*m_delayTime[r] + offset/m_velocity[r];
			minTime = Math.min(t,minTime);
		}
		}
		catch (Exception error)
			{ExceptionMonitor.add(error);
			 return 0;
			}
		// answer is in msec ...
		return 1000.D*minTime;
	}


	
	/**************************************************************************
	***************************************************************************
	 * Get velocity as a function of depth
	**************************************************************************/	
	public double getVelocityFromDepth_RefractorModel(double depth) throws Exception {
		try {
		if (!m_modelValid)
			throw new Exception("m_modelValid == false");
		
		// Layer bounds below are inclusive at both ends, so a depth exactly on an interface
		// returns the upper layer.
		if (m_numRefractors == 0)
			return m_velocity[0];
		
		// boundary condition
		if (depth <= 0)
			return m_velocity[0];
		// boundary condition
		if (depth >= m_bottom[m_numRefractors])
			return m_velocity[m_numRefractors];
		
		// ever need this?
		for (int r=0;r<=m_numRefractors;++r)
			{if (depth >= m_top[r] && depth <= m_bottom[r])
				return m_velocity[r];
			}
		// hey, our model is in error!!
		m_modelValid = false;
		return 100;
		}
		catch (Exception error)
			{ExceptionMonitor.add(error);
			throw error;
			}
		}

	/**************************************************************************
	***************************************************************************
	 * Invert travel-time data
	**************************************************************************/	
	public void computeDelayTimeModel()
	{
		try {
		if (Permanent)
			{System.out.println("Permanent:  computeDelayTimeModel");
			}
		// we need to always find an input model
		m_travelTimesValid = false;
		m_segmentsValid = false;
		m_modelValid = false;
		// enforce at least 1 pick
		// we always have at list the "direct wave" velocity
		if (m_numValidPicks < 1)
			{m_reasonNotValid = "No offset,time picks added"; 
			return;
			}
		// there is one less refractor than the number of picks
		m_numRefractors = m_numValidPicks-1;
		// refractor model is straight forward ...
		// we only get one answer ...
		// this is the "direct wave"
		// v0 = direct wave velocity
		m_velocity[0] = m_pickedOffset[0]/m_pickedTime[0] ;
		// A single pick gives only the direct wave. An assumed thickness of 200 keeps the model
		// depth and the segment depth finite.
		if (m_numRefractors <= 0)
			{m_modelValid = true;
			// these need to be finite
			m_thickness[0] = 200.D;
			
			m_top[0] = 0;
			m_bottom[0] = m_top[0] + m_thickness[0];

			// compute linear segments
			// this loads "m_segmentVelocity"
			computeLinearSegments();					
			return;
			}
		
		// refractor velocities are always increasing
		// NOTE: we run from 1...m_numRefractors here
		for (int r=1;r<=m_numRefractors;++r)
			{// Vi = Ai-Ai-1 / Ti-Ti-1
			double doff = (m_pickedOffset[r]-m_pickedOffset[r-1]);
			double dt = (m_pickedTime[r] - m_pickedTime[r-1]);
			m_velocity[r] = doff/dt;
			// ***NOTE*** must either sort or tell that the refractors increase ...
			if (m_velocity[r] < 1.0005d*m_velocity[r-1])
				{m_reasonNotValid = "Refractor velocities do not increase";
				return;
				}
			}
		//******************* FIGURE OUT THE LAYER THICKNESS ALSO ******************

		  //thickness of the 1st [refracting] layer (thickness[0])
		  double v[] = m_velocity;
		  double x[] = m_pickedOffset;
		  double h[] = m_thickness;
		  double dt[] = m_delayTime;
		  // Treats the first pick offset as the crossover distance of the direct wave and first
		  // refractor, h0 = x/2 * sqrt((v1-v0)/(v1+v0)). With v0=1000, v1=2000 and x0=100 this
		  // gives h0 ≈ 28.87 and a delay time dt[1] ≈ 0.025 s, so both lines meet at x0: 100/1000
		  // = 2*0.025 + 100/2000 = 0.1 s.
		  h[0] = .5D*x[0]*(v[1]-v[0])/Math.sqrt(v[1]*v[1]-v[0]*v[0]);

		  //delay time and thickness of the 2nd layer
		  dt[1] = h[0]*Math.sqrt(v[1]*v[1]-v[0]*v[0])/(v[1]*v[0]);
		  m_top[0] = 0;
		  m_bottom[0] = m_top[0] + h[0];
		  // delay and thickness for every layer (up to 1 above last layer) [bottom layer is infinite]
		  // delay = dn = ((Ti-1) - (Ai-1)/(Vi-1)) - dn-1*(sqrt[(Vi)2-(Vi-1)2]/sqrt[(Vi-1)2-(Vi-2)2])
		  // COMPUTE THIS FROM "TOP" DOWN 
		  m_top[1] = m_bottom[0];
		  // Provisional bottom for layer 1, which the loop overwrites when there is a second
		  // refractor. With one refractor it stays at 1.1 times the top, giving the finite depth
		  // that computeLinearSegments and the plots need.
		  m_bottom[1] = m_top[1]*(1.1d);
		  h[1] = m_bottom[1] - m_top[1];
		  
		  double upperTime;
		  double refractorTime;
		  double leftTerm;
		  double sumUpperLayers;
		  double term;
		  double factor;
		  for (int ref=2;ref<=m_numRefractors;++ref)
			  {
			  // compute left side
			  // Ti-1
			  upperTime = 2*dt[ref-1] + x[ref-1]/v[ref-1];
			  refractorTime = x[ref-1]/v[ref];
			  // leftTerm is the intercept (twice the delay time) that refractor ref needs for its
			  // line x/v[ref] to pass through the arrival of refractor ref-1 at pick x[ref-1].
			  // Each pick after the first therefore marks where one refractor overtakes the one
			  // above.
			  leftTerm = (upperTime) - refractorTime;
			  // all layers from 0...(ref-2) inclusive
			  sumUpperLayers = 0;  
			  for (int n=0;n<=ref-2;++n)
				  {
				  // delay time contribution of layer n for this refractor
				  term = h[n] * Math.sqrt(v[ref]*v[ref]-v[n]*v[n]) / (v[n]*v[ref]);
				  sumUpperLayers += term;
				  }
			  // these are all one-way times -- not 2 way times ...
			  // and I used x(i-1) ...
			  factor = Math.sqrt(v[ref]*v[ref]-v[ref-1]*v[ref-1]) / (v[ref-1]*v[ref]);
			  // Solves dt[ref] = sum over layers 0..ref-1 of
			  // h[n]*sqrt(v[ref]^2-v[n]^2)/(v[n]*v[ref]) for the one unknown, h[ref-1]. The layers
			  // above were fixed on earlier passes, so this loop must run top down.
			  h[ref-1] = (0.5D*leftTerm - sumUpperLayers) / factor;
			  // don't allow negative thickness
			  if (h[ref-1] < 1)
				  h[ref-1] = 1;
			  // NaN compares false with 1, so the clamp above lets NaN through and this check
			  // still catches it. Returning here leaves m_modelValid false, as set at the start.
			  if (Double.isNaN(h[ref-1]) || Double.isInfinite(h[ref-1]))
				  return;
			  // delay time of this refractor
			  dt[ref] = sumUpperLayers + h[ref-1]*factor;
			  // now compute top and bottom
			  m_bottom[ref-1] = m_top[ref-1] + h[ref-1];
			  m_top[ref] = m_bottom[ref-1];
			  // Same provisional bottom for the current deepest layer. It is replaced on the next
			  // pass and kept only for the last refractor.
			  m_bottom[ref] = m_top[ref]*(1.2d);
			  } // end refractor loop
		  
		  m_modelValid = true;

			// compute linear segments
			// this loads "m_segmentVelocity"
			computeLinearSegments();

		} // end "try"
		catch (Exception error)
			{ExceptionMonitor.add(error);
			}
	}
	
	/**************************************************************************
	***************************************************************************
	 * Graphics
	**************************************************************************/
	public int Java2D_MaximumPaintLevel(int supplementalData)
	{
		// for now, all painting at level 0
		return 0;
	}

	
	// color to plot/draw lines within
	public Color LineColor = Color.BLUE;
	// forward modelling and picks
	// picks ONLY
	public static int PaintPicks = 1000;
	// model ONLY
	public static int PaintModel = 2000;
	// model ONLY (using linear segments)
	public static int PaintSegments = 2001;
	
	// dispatch painting on "supplementalData"
    public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData)
    {try {
		// All three views need a valid model, the picks view included.
		if (!m_modelValid)
			{return;
			}
		if (supplementalData == PaintPicks)
			{Java2D_PaintPicks(paintParameter,supplementalData);
			return;
			}
		if (supplementalData == PaintModel)
			{Java2D_PaintModel(paintParameter,supplementalData);
			return;
			}
		if (supplementalData != PaintSegments)
			{return;
			}
		Java2D_PaintSegments(paintParameter,supplementalData);
    } // end "try"
    catch(Exception ex)
    {ExceptionMonitor.add(ex);
    }
    }
    
    // computed travel times
    public void Java2D_PaintPicks(Java2D_PaintParameter paintParameter,int supplementalData)
	{	
    	try {
     	// no multiple paint layers
    	// for this one ....
     	if (paintParameter.PaintLevel != 0)
			{return;
			}
	     	if (!m_travelTimesValid)
    	 	{
	     	if(Permanent)
	     		System.out.println("Permanent:  m_travelTimesValid == false");
    	 	return;
    	 	}
		// this does the coordinate transformation for me
		Java2D_Transform transform = paintParameter.Transform;
		Graphics2D g2d = paintParameter.G2D;
		g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
		g2d.setColor(Color.RED);
		  // scale  horizontal scale
		  double scaleX = transform.scaleX();
		  // X
		  double shiftX = transform.shiftX();
		  // scale vertical scale
		  double scaleY = transform.scaleY();
		  // Y
		  double shiftY = transform.shiftY();
		  // Draws the computed curve, not the picks, as a 60-point polyline whose first point is
		  // at maxOffset/60, not at the shot.
		  for (int n=1;n<m_computedPickOffset.length;++n)
			{
			  int ix1 = (int) (scaleX*m_computedPickOffset[n-1] + shiftX);
			  int ix2 = (int) (scaleX*m_computedPickOffset[n] + shiftX);
			  double t1 = m_computedPickTime[n-1];
			  double t2 = m_computedPickTime[n];
			  // lmo correction
			  if (ApplyLMO)
				{
				  // The reduction is in msec with VelocityLMO in distance per second, so offset
				  // 500 at 5000 removes 100 msec.
				  t1 -= 1000.D* m_computedPickOffset[n-1]/VelocityLMO;
				  t2 -= 1000.D* m_computedPickOffset[n]/VelocityLMO;
				}
			  int iy1 = (int) (scaleY*t1 + shiftY);
			  int iy2 = (int) (scaleY*t2 + shiftY);
			  g2d.drawLine(ix1,iy1, ix2,iy2);
			}
	      } // end "try"
	      catch(Exception ex)
	      {ExceptionMonitor.add(ex);
	      }
	}
    
    // velocity-depth curve from the linear segments
    public void Java2D_PaintSegments(Java2D_PaintParameter paintParameter,int supplementalData)
	{	
    	try {
     	// no multiple paint layers
    	// for this one ....
     	if (paintParameter.PaintLevel != 0)
			{return;
			}

     	if (!m_segmentsValid)
	 		{
     		return;
	 		}

     	// this does the coordinate transformation for me
		Java2D_Transform transform = paintParameter.Transform;
		Graphics2D g2d = paintParameter.G2D;
		g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
		g2d.setColor(LineColor);
		  // scale  horizontal scale
		  double scaleX = transform.scaleX();
		  // X
		  double shiftX = transform.shiftX();
		  // scale vertical scale
		  double scaleY = transform.scaleY();
		  // Y
		  double shiftY = transform.shiftY();
		  // diameter of marker circle
		  int d=7;
		  // length of drawn line segment
		  int w = d/2;

		  for (int s=1;s<m_segmentVelocity.length;++s)
			{
				double v1 = m_segmentVelocity[s-1];
				double v2 = m_segmentVelocity[s];
				int ix1 = (int) (scaleX*v1 + shiftX);
				int ix2 = (int) (scaleX*v2 + shiftX);
				double d1 = m_segmentSize* (s-1);
				double d2 = m_segmentSize* s;
				int iy1 = (int) (scaleY*d1 + shiftY);
				int iy2 = (int) (scaleY*d2 + shiftY);
				g2d.drawLine(ix1,iy1, ix2,iy2);
			}
	      } // end "try"
	      catch(Exception ex)
	      {ExceptionMonitor.add(ex);
	      }
	}
    
    // velocity-depth curve from the refractor model
    public void Java2D_PaintModel(Java2D_PaintParameter paintParameter,int supplementalData)
	{	
    	try {
	     	// no multiple paint layers
    	// for this one ....
	     	if (paintParameter.PaintLevel != 0)
	     		{return;
	     		}
	     	
	     	// this does the coordinate transformation for me
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_4);
			g2d.setColor(LineColor);
			// scale  horizontal scale
			double scaleX = transform.scaleX();
			// X
			double shiftX = transform.shiftX();
			// scale vertical scale
			double scaleY = transform.scaleY();
			// Y
			double shiftY = transform.shiftY();
			  // horizontal steps at the bottom of each layer
			  for (int r=0;r<m_numRefractors;++r)
					{
					double v1 = m_velocity[r];
					double v2 = m_velocity[r+1];
					double dbot = m_bottom[r];
					int ix1 = (int) (scaleX*v1 + shiftX);
					int ix2 = (int) (scaleX*v2 + shiftX);
					int iy = (int) (scaleY*dbot + shiftY);
					g2d.drawLine(ix1,iy, ix2,iy);
					continue;
					}
			  // vertical velocity line for each layer
			  for (int r=0;r<=m_numRefractors;++r)
					{
					double v = m_velocity[r];
					double dtop = m_top[r];
					double dbot = m_bottom[r];
					int ix = (int) (scaleX*v + shiftX);
					// top of layer
					int iy1 = (int) (scaleY*dtop + shiftY);
					// bottom of layer
					int iy2 = (int) (scaleY*dbot + shiftY);
					if (r == m_numRefractors)
						{
						// infinite
						iy2 = 2000;
						}
					g2d.drawLine(ix,iy1, ix,iy2);
					continue;
					}
	    } // end "try"
	    catch(Exception ex)
	    {ExceptionMonitor.add(ex);
	    }
	}    
    //supplementalData - arbitrary code defines whether its for flat, grid, etc
    /****************************************************************************
	*******************************************************************************/
    // provide the most extreme X,y values for everything we are returning
    public void Java2D_RangeWorld(Range_Double rangeX,Range_Double rangeY,int supplementalData)
    {
    	try {
		  if (supplementalData == PaintSegments)
			  {
			   if (!m_segmentsValid)
				   {return;
				   }
			  // The first and last samples are the slowest and fastest because refractor
			  // velocities increase with depth and a moving average keeps that order.
			  rangeX.expandRange(m_segmentVelocity[0]*.9);
			  rangeX.expandRange(m_segmentVelocity[m_segmentVelocity.length-1]*1.1);
			  rangeY.expandRange(-20);
			  rangeY.expandRange(m_segmentMaxDepth+50);
			  }
		  // PaintPicks gets no range from here.
		  if (supplementalData != PaintModel)
			  {return;
			  }
		  
		  if (m_modelValid)
			  {
			  rangeX.expandRange(m_velocity[0]*.9);
			  rangeX.expandRange(m_velocity[m_numRefractors]*1.1);
			  rangeY.expandRange(-20);
			  rangeY.expandRange(m_bottom[m_numRefractors]*1.1);
			  return;
			  }
    	  } // end "try"
    	  catch(Exception ex)
    	  {ExceptionMonitor.add(ex);
    	  }
    }
    
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {}
    //supplementalData - arbitrary code defines whether its for flat, grid, etc
    /****************************************************************************
	*******************************************************************************/
    // provide the most extreme "C" values for everything we are returning
    public void Java2D_RangeColor(Range_Double rangeC,int supplementalData)
    {}
    //supplementalData - arbitrary code defines whether its for flat, grid, etc
    /****************************************************************************
	*******************************************************************************/
    // if the paint data is different than what is already cached, return true
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    {return false;
    }
}
