package com.BrasaLin.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Math.InversePowerInterpolator;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * TomoProfileV2_VNS: a profile model for the VNS tomography.
 * 
 * Traces first-arrival rays along a shot-to-receiver line on a sub-sampled
 * depth grid, supports several display modes (Velocity, Time, Weight, Count,
 * Blend), an optional marine water layer and a constant VTI anisotropy.
 * 
 * Model data is held on the node grid and interpolated to the denser
 * sample grid used for ray tracing.
 */

public class TomoProfileV2_VNS implements Java2D_PaintableInterface {
	public double SizeX, MaxDepth;
	public int MaxPathIndex; // Largest depth index along the traced ray path
	public double[] WorldX, WorldY; // World X & Y coordinates (map coordinates)
	public double Offset = 0; // Source to Receiver distance (total offset)
	public int TotalNumX, MaxValidX, NodeCountModel, NodeCountSample, SubSample = 3;
	// Data Arrays (Model: node-based, Sample: node*subsample-based for ray tracing)
	public float[][] Time_Model, Slowness_Model, Weight_Model, Count_Model, Blend_Model, Time, Slowness, Weight, Count, Blend; 
	public int[][] FromDepthIndex; 
	public float[] Elevation, WaterBottomZ; 
	public boolean ForceMarineSurvey = false;
	public double WaterVelocity = 1500; // (m/s)
	public float[] NodeDepthModel, NodeDepthSample;
	// Interpolation weight and index arrays (Model (node) grid to ray tracing grid)
	public int[] Conn_UpperIndex, Conn_LowerIndex; 
	public float[] Conn_UpperWeight, Conn_LowerWeight; // Weights for Upper and Lower nodes	
	public boolean VTI_Constant_Apply = true; public double VTI_Constant_Delta = 0.0, VTI_Constant_Epsilon = 0.1, VTI_Constant_Lookup[];   public double VTI_Constant_DeltaZ = 0.5 /*m*/; 
	public double ShotWorldZ, ReceiverTime = 0, ReceiverWorldZ = 0, WaterTravelTime = 0;
	public int MaxReceiverIndex = 0, DepthIndexAtMaxReceiverIndex = 0, Path[];	
	public int[] LowerIndexX, LowerIndexY, UpperIndexX, UpperIndexY;
	public float[] LowerWeightX, LowerWeightY, UpperWeightX, UpperWeightY;
	public boolean[] LowerIndexValidX, LowerIndexValidY, UpperIndexValidX, UpperIndexValidY;


	// Paint modes and datum parameters
	public enum ProfileIntDatumEnum { IntDatumTypeElevation, IntDatumTypeVelocity, IntDatumTypeDepth, IntDatumTypeColumn };
	public boolean PaintDatum = false;
	public ProfileIntDatumEnum IntDatumEnum;
	public double IntDatumElev, IntDatumVel, IntDatumDepth;
	public String IntDatumColumn;

	/**
	 * Constructor, initializes geometry and node model.
	 * @param inSizeX Horizontal spacing of the profile grid.
	 * @param inNodeDepth Vertical distances of the model nodes relative to the local surface elevation.
	 * @param inSubSample Number of subsamples between model nodes (2-5).
	 */
	public TomoProfileV2_VNS(double inSizeX, float[] inNodeDepth, int inSubSample) {
		try {
			SizeX = inSizeX;
			TotalNumX = 200; // Initial allocation size
			
			// Setup node model
			NodeCountModel = inNodeDepth.length;
			NodeDepthModel = new float[NodeCountModel];
			for(int n=0; n< NodeCountModel; n++) NodeDepthModel[n] = inNodeDepth[n];
			// Requires at least one node. An empty array throws here, and the exception is only
			// logged, leaving the object partly built.
			MaxDepth = NodeDepthModel[NodeCountModel-1];	
			
			// Calculate sample node count and connection indices for interpolation
			setSubSample(inSubSample);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Calculates the ray tracing grid depth nodes and model-to-sample interpolation indices.
	 * @param inSubSample Requested subsampling factor (clipped to 2-5).
	 */
	public void setSubSample(int inSubSample) {	try {
		// Clamps the factor to the range 2 to 5.
		SubSample = Math.max(inSubSample, 2);
		SubSample = Math.min(SubSample, 5);
		// Each model interval gets SubSample samples, plus the last node. Example: 10 model nodes
		// with SubSample 3 give 28 samples.
		NodeCountSample = 1 + SubSample*(NodeCountModel-1);
		NodeDepthSample = new float[NodeCountSample];
		Conn_UpperWeight = new float[NodeCountSample];
		Conn_LowerWeight = new float[NodeCountSample];
		Conn_UpperIndex = new int[NodeCountSample];
		Conn_LowerIndex = new int[NodeCountSample];

		for(int n=0;n<NodeCountSample;n++) {	
			if(n % SubSample == 0) {
				Conn_LowerIndex[n] = (n/SubSample);
				Conn_UpperIndex[n] = (n/SubSample);
				Conn_LowerWeight[n] = 1;
				Conn_UpperWeight[n] = 0;	
				NodeDepthSample[n] = NodeDepthModel[(n/SubSample)];				
			} else {
				// Example with SubSample 3 and n = 4: m = 1 and j = 1/3, so the sample takes 2/3
				// of node 1 and 1/3 of node 2.
				int m = (n/SubSample);
				double k = (n/(double)SubSample);
				double j = k - m;
				
				Conn_LowerIndex[n] = m;
				Conn_UpperIndex[n] = m+1;
				Conn_LowerWeight[n] = (float)(1 - j);
				Conn_UpperWeight[n] = (float)(j);	 			
			}
			// Also runs for samples that fall on a node, where weights 1 and 0 reproduce that
			// node's depth exactly.
			NodeDepthSample[n] =  Conn_LowerWeight[n]*NodeDepthModel[Conn_LowerIndex[n]] + Conn_UpperWeight[n]*NodeDepthModel[Conn_UpperIndex[n]];
			
		}		
		// Reallocates every profile array at the new sample count, so model data loaded before
		// this call is lost.
		allocateMemory();
		} catch(Exception ex)  { ExceptionMonitor.add(ex); } 
		
	}

	/**
	 * Sets the receiver elevation and performs ray tracing back to the source.
	 * @param elevation Z-coordinate of the receiver.
	 * @param pickTime First arrival pick time.
	 * @throws Exception if ray tracing fails.
	 */
	public void setReceiver(double elevation, float pickTime) throws Exception {
		try {
			ReceiverWorldZ = elevation;
			
			WaterTravelTime = 0;
			
			// Handle Marine Survey (water velocity constraints)
			if ( ForceMarineSurvey ) {
				// Water velocity is never allowed below 1200 here. The travel time is
				// straight-line, shot to receiver, in the same millisecond units as the grid
				// times.
				WaterVelocity = Math.max(WaterVelocity, 1200);
				double dz = ReceiverWorldZ-ShotWorldZ;
				double distance =  Math.sqrt( dz*dz + Offset*Offset);
				WaterTravelTime = 1000.0*distance/WaterVelocity;				
			}
			
			// Locate the receiver column and its horizontal distance from that column
			double floatIndexX = (Offset/SizeX);
			// Truncation picks the column at or before the receiver; dx is the leftover horizontal
			// distance, from 0 up to SizeX.
			MaxReceiverIndex = (int)floatIndexX;									
			double floatWeightX = floatIndexX - MaxReceiverIndex;
			double dx = (Offset-SizeX*MaxReceiverIndex);
			// The receiver-side slowness is always taken from the top sample of that column.
			double slownessAtReceiver = (Slowness[MaxReceiverIndex][0]);		
			ReceiverTime = Double.MAX_VALUE;
			float[] time = Time[MaxReceiverIndex];
			float[] slowness = Slowness[MaxReceiverIndex];
			MaxDepth = 0;
			
			// Find the depth node giving the earliest arrival at the receiver
			DepthIndexAtMaxReceiverIndex = 0;
			for (int n = 0; n<NodeCountSample;n++) {
				double nodeZ = Elevation[MaxReceiverIndex] - NodeDepthSample[n];					
				double dz = Math.abs(elevation - nodeZ);
				double distance =  Math.sqrt(dz*dz + dx*dx);				
							
				double averageSlowness = 0.5*(slowness[n]+ slownessAtReceiver);							
				
				double testTime =  (time[n] + (float)( distance*averageSlowness )) ;
				
				// Strict less-than keeps the shallowest node on ties.
				if ( testTime < ReceiverTime ) {
					ReceiverTime = testTime;
					DepthIndexAtMaxReceiverIndex = n;
				}
				// After the loop MaxDepth holds the depth of the chosen arrival node; the
				// backtrack below can only increase it.
				MaxDepth = NodeDepthSample[DepthIndexAtMaxReceiverIndex];
			}	

			// Backtrack ray path from receiver depth index to source depth index
			Path[MaxReceiverIndex] = DepthIndexAtMaxReceiverIndex;
			MaxPathIndex = 0;
			// Stops at column 1 because FromDepthIndex holds the -9999 marker in columns 0 and 1;
			// Path[1] is read from column 2, and Path[0] is never set. Needs fireShot to have run
			// for the current model, and MaxReceiverIndex must not exceed MaxValidX.
			for (int ix = MaxReceiverIndex - 1; ix >= 1; ix--)
			{	
				Path[ix]  =  FromDepthIndex[ix+1][Path[ix+1]];
				MaxPathIndex = Math.max(MaxPathIndex, Path[ix] );		
				MaxDepth = Math.max(MaxDepth, NodeDepthSample[Path[ix]]);
			}				
			
		} catch(Exception ex)  { ExceptionMonitor.add(ex); throw ex; }		
	}

	/**
	 * Maps model data (node grid) into ray-tracing grid (sample grid) using precomputed indices.
	 * @param mod2d Model property data to interpolate from.
	 * @param samp2d Output array to interpolate to.
	 */
	public void interpolateFromModelToSample(float[][] mod2d, float[][] samp2d) throws Exception{
		try {
			for(int ix=0;ix<=MaxValidX;ix++){
				float[] mod = mod2d[ix];
				float[] samp = samp2d[ix];
				for(int n = 0; n<NodeCountSample;n++) {
					samp[n] = ( Conn_LowerWeight[n]*mod[ Conn_LowerIndex[n] ] + Conn_UpperWeight[n] *mod[ Conn_UpperIndex[n] ]  );
				}											
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex); throw ex; }	
	}

	/**
	 * Runs the ray-tracing procedure for a new shot.
	 * @param shotWorldZ Z-coordinate of the source.
	 */
	public void fireShot(float shotWorldZ) throws Exception {
		try {
			// Map node properties onto the ray tracing grid
			interpolateFromModelToSample(Count_Model, Count);
			interpolateFromModelToSample(Slowness_Model, Slowness);
			interpolateFromModelToSample(Blend_Model, Blend);
			
			ShotWorldZ = shotWorldZ;
		
			// Initialize VTI anisotropic velocity correction lookup table
			if ( VTI_Constant_Apply ) {
				// The table is built only once, while it is null. Later changes to
				// VTI_Constant_Delta, VTI_Constant_Epsilon, VTI_Constant_DeltaZ or SizeX take
				// effect only after VTI_Constant_Lookup is set back to null.
				if (VTI_Constant_Lookup == null) {
						
					double deltaVTI = VTI_Constant_Delta;
					double epsilonVTI = VTI_Constant_Epsilon;
					double maxDeep = SizeX*20;
					// Example: SizeX 10 and DeltaZ 0.5 give 400 entries, covering vertical steps
					// from 0 to 199.5.
					int num = (int)(maxDeep/VTI_Constant_DeltaZ);
											
					VTI_Constant_Lookup = new double[num];

					for(int n =0;n<num; n++) {
						double deltaZ = n*VTI_Constant_DeltaZ;					
						double distance = Math.sqrt(deltaZ*deltaZ+SizeX*SizeX);
						// Theta is measured from the vertical. At dz 0 the step is horizontal, so
						// sin is 1, cos is 0 and fac is 1 + epsilon (1.1 by default). For steep
						// steps fac tends to 1.
						double theta = Math.acos(deltaZ/distance); 
						double cost = Math.cos(theta);
						double sint = Math.sin(theta);
						double fac = 1 + (deltaVTI)*cost*cost*sint*sint + (epsilonVTI)*sint*sint;
						
						VTI_Constant_Lookup[n] = fac;						
					}										
				}			
			}
						
			// Set all travel times to the maximum value
			for(int ix=0;ix<=MaxValidX;ix++){			
				// Starting at Float.MAX_VALUE lets any real path replace the value on the first
				// comparison.
				for(int n = 0; n<NodeCountSample;n++) Time[ix][n] = Float.MAX_VALUE;				
			}
			
			// Initialize the first two columns directly from the shot
				fireShot_FirstTwoColumns();
				
			double maxDeltaZ = 7*(SizeX);
			for(int ix=2;ix<=MaxValidX;ix++){
				// Columns within 6 of either end may jump up to 8*SizeX vertically between
				// columns; interior columns are limited to 4*SizeX. The value set above is always
				// replaced here.
				boolean isEdge = ix <= 6 || ix >= MaxValidX-6;
				if ( isEdge) maxDeltaZ = 8*(SizeX);
				else maxDeltaZ = 4*(SizeX);
				
				float[] currentSlowness = Slowness[ix];
				float[] previousSlowness = Slowness[ix-1];
				float[] currentTime = Time[ix];
				float[] previousTime = Time[ix-1];		
				
				float currentElevation = (Elevation[ix]);
				float previousElevation = (Elevation[ix-1]);
				
					
				for(int n = 0; n<NodeCountSample;n++) {
					double currentNodeZ = currentElevation - NodeDepthSample[n];					
					// Each column compares every pair of nodes, so the cost grows with the square
					// of NodeCountSample.
					for(int m = 0; m<NodeCountSample;m++) {
						double previousNodeZ = previousElevation - NodeDepthSample[m];
						double dz = Math.abs(previousNodeZ - currentNodeZ);
						if ( dz > maxDeltaZ) continue;
						double distance =  Math.sqrt(SizeX*SizeX + dz*dz);									
						
						
						double averageSlowness = 0.5*(currentSlowness[n]+ previousSlowness[m]);
						
						// Apply VTI slowness correction
						if (VTI_Constant_Apply) {
								
							// Slowness and velocity are related by a factor of 1000. The factor
							// raises the velocity and so shortens the time of near-horizontal
							// steps.
							double v_vert = 1000.0 / averageSlowness;
							int index_lookup = (int)(dz / VTI_Constant_DeltaZ);
							// Vertical steps longer than the table reuse its last factor instead
							// of indexing past the end.
							index_lookup = Math.min(index_lookup, VTI_Constant_Lookup.length-1);
							double fac = VTI_Constant_Lookup[index_lookup];
							double v = v_vert * fac;
							averageSlowness = 1000 / v;
						}
						
						double testTime =  previousTime[m] + averageSlowness*distance ;
					
						// Strict less-than keeps the first, shallowest predecessor on ties.
						// FromDepthIndex stores the best previous-column node used for
						// backtracking.
						if ( testTime < currentTime[n] ) {currentTime[n] = (float)(testTime); FromDepthIndex[ix][n] = m;}	
					}
				}
				
			}	
			
										
		} catch (Exception ex) {ExceptionMonitor.add(ex); throw ex; }
	}
	
	public double SlownessAtShot = 1; 
	public static final int DrawVelocity = 1000, DrawTime = 1001, DrawWeight = 1002, DrawCount = 1003, DrawBlend = 1004;

	/**
	 * Special initialization for the first two profile columns to prime the forward modeling.
	 */

	public void fireShot_FirstTwoColumns() throws Exception {
		try {
			// The large start distance makes the first node win unless the shot lies more than 1e7
			// from every node.
			double dis = 1e7;
			SlownessAtShot = 1;
			// Find the slowness at the node nearest to the shot world z
			
			for (int n = 0; n <NodeCountSample;n++)
			{					
				double nodeZ = Elevation[0] - NodeDepthSample[n];					
				double dz = Math.abs(nodeZ - ShotWorldZ);
				if ( dz < dis) {
					dis = dz;
					SlownessAtShot = (double)(Slowness[0][n]);
				} 
			}
			
			for (int n = 0; n <NodeCountSample;n++)
			{					
				double nodeZ = Elevation[0] - NodeDepthSample[n];					
				double dz = Math.abs(nodeZ - ShotWorldZ);
				double averageSlowness = 0.5*(SlownessAtShot+ Slowness[0][n]);
				
				// Column 0 sits at the shot, so its times use only the vertical distance from the
				// shot.
				Time[0][n] = (float)(averageSlowness*dz);
				// -9999 marks nodes with no predecessor column; backtracking never reads these two
				// columns.
				FromDepthIndex[0][n]= -9999;
			}	
			
			// travel times to the second column straight from the shot
			
			for (int n = 0; n <NodeCountSample;n++)
			{											
				double nodeZ = Elevation[1] - NodeDepthSample[n];								
				double dz = Math.abs(nodeZ - ShotWorldZ);
				double distance =  Math.sqrt(SizeX*SizeX + dz*dz);
				double averageSlowness = 0.5*(SlownessAtShot+ (double)(Slowness[1][n]) );
				Time[1][n] = (float)(averageSlowness * distance );									
				FromDepthIndex[1][n]= -9999;					
			}
			
		} catch (Exception ex) {ExceptionMonitor.add(ex); throw ex; }
	}

	/**
	 * Memory allocation for arrays based on node count and sampling factor.
	 */
	public void allocateMemory()  {	
		try {
			WorldX = new double[TotalNumX]; WorldY = new double[TotalNumX]; 
			Time = new float[TotalNumX][NodeCountSample];
			Slowness = new float[TotalNumX][NodeCountSample]; 
			Weight = new float[TotalNumX][NodeCountSample];
			Count = new float[TotalNumX][NodeCountSample];
			Blend = new float[TotalNumX][NodeCountSample];
			
			Time_Model = new float[TotalNumX][NodeCountModel];
			Slowness_Model = new float[TotalNumX][NodeCountModel]; 
			Weight_Model = new float[TotalNumX][NodeCountModel];
			Blend_Model = new float[TotalNumX][NodeCountModel];
			Count_Model = new float[TotalNumX][NodeCountModel];

			
			FromDepthIndex = new int[TotalNumX][NodeCountSample];	
			Elevation = new float[TotalNumX]; WaterBottomZ = new float[TotalNumX];	
			LowerIndexValidX = new boolean[TotalNumX]; LowerIndexValidY = new boolean[TotalNumX]; UpperIndexValidX = new boolean[TotalNumX]; UpperIndexValidY = new boolean[TotalNumX];

			LowerWeightX = new float[TotalNumX]; LowerWeightY = new float[TotalNumX]; UpperWeightX = new float[TotalNumX]; UpperWeightY = new float[TotalNumX];
			LowerIndexX = new int[TotalNumX]; LowerIndexY = new int[TotalNumX]; UpperIndexX = new int[TotalNumX]; UpperIndexY = new int[TotalNumX];
			
			// Path is twice the column count, so it always has room for MaxReceiverIndex + 1
			// entries.
			Path = new int[TotalNumX*2];
			
		} catch(Exception ex) { ExceptionMonitor.add(ex); }	
	}
		
	/**
	 * Sets the start and end coordinates of the profile line and initializes the horizontal position arrays.
	 * @param x1 X-coordinate of the start point.
	 * @param y1 Y-coordinate of the start point.
	 * @param x2 X-coordinate of the end point.
	 * @param y2 Y-coordinate of the end point.
	 */
	public void setEndpoints(double x1, double y1, double x2, double y2) {
		try 
		{
			MaxValidX = 0; 
			double dx = x2- x1;
			double dy = y2- y1;
			// The 1e-5 term keeps Offset above zero when both endpoints coincide.
			Offset = Math.sqrt(1e-5+dx*dx+dy*dy);		
			// Short lines leave MaxValidX at 0 and the position arrays untouched.
			if ( Offset < 5 ) return;
		
			boolean test = false;
			if ( Offset > 2000 ) test = true;
			// Example: an offset of 1000 with SizeX 10 gives num 102 and MaxValidX 103, i.e.
			// columns 0 to 103, a few past the receiver.
			int num = 2 + (int)(Offset/SizeX);
			MaxValidX = num + 1;
			// Growing calls allocateMemory, which discards all data arrays. Endpoints must be set
			// before the model arrays are filled.
			if (MaxValidX >= TotalNumX) {
				TotalNumX = MaxValidX+50;
				allocateMemory();				
			}
			double cos = dx/Offset;
			double sin = dy/Offset;
			for(int n =0;n<=MaxValidX;n++) {
				WorldX[n] = x1 + cos*SizeX*n;
				WorldY[n] = y1 + sin*SizeX*n;
			}
		} catch(Exception ex)  { ExceptionMonitor.add(ex);} 
	}
	
	@Override public boolean Java2D_ImageContentsDirty(int key) { return false;}
	@Override public int Java2D_MaximumPaintLevel(int key) { return 0; }

	protected int[] m_pixelDepthTop = new int[100], m_pixelDepthBottom = new int[100];
	
	@Override
	public void Java2D_Paint (Java2D_PaintParameter paintParameter, int supplementalData) { 
		
		try {	
			if ( paintParameter.PaintLevel != 0 ) return;	
			
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			
			double sx = transform.scaleX();
			double dx = transform.shiftX();
			
			double sy = transform.scaleY();
			double dy = transform.shiftY();
			
			//	Note that we are expanding the width 1 pixel over the ideal area.
			//	If that is omitted, adjacent columns may not always be painted -
			//	you may see white lines.
			int pixX = 1 + (int)(sx*SizeX);
			
			int numNodes = NodeDepthSample.length;
			
			// increase memory used for pixel depth top and bottom.
			if ( m_pixelDepthTop.length < numNodes+10) {
				m_pixelDepthTop = new int[numNodes+10];
				m_pixelDepthBottom = new int[numNodes+10];
			}
			
			// set the new pixel depth.
			//        |---------|
			// |-----|---------|
			//
			m_pixelDepthTop[0] = 0;
			m_pixelDepthBottom[0] = -(int)(sy*(NodeDepthSample[0] + NodeDepthSample[1]));
			
			//  |-----|---------|
			//        |---------|
			//
			m_pixelDepthTop[numNodes-1] = -(int)(sy*(NodeDepthSample[numNodes - 1] + NodeDepthSample[numNodes - 2]));
			m_pixelDepthBottom[numNodes-1] = -(int)(sy*NodeDepthSample[numNodes - 1]);
			
			// calculate the top and bottom of the middle cells
			//  |-----|---------|
			// |-----|---------|
			for ( int z = 1; z < numNodes-1; z++ ) {
				m_pixelDepthTop[z] = -(int)(sy*(NodeDepthSample[z] + NodeDepthSample[z - 1]));
				m_pixelDepthBottom[z] = -(int)(sy*(NodeDepthSample[z] + NodeDepthSample[z + 1]));
			}
							
			// paint color at each coordinate
			Color c = Color.BLACK;
				
			
			double z1 = 0, z2 = 0;
			for (int ix=0 ;ix<=MaxReceiverIndex ; ix++) {								
				
				// x location of left column/edge		
				double x  = (SizeX*(ix)) - 0.5*SizeX;
				
				int x1 = (int) ( x*sx + dx );	
				
				double z = Elevation[ix];
				
				// paint grid cell with color
				for (int iz = 0; iz<numNodes;iz++)  {
					// Cell edges lie halfway between neighbouring sample depths. The top cell
					// starts at the surface and the bottom cell ends at the last sample.
					if ( iz == 0)  { z1 = (z);  }
					else { z1 = z - 0.5*(NodeDepthSample[iz-1] +NodeDepthSample[iz]); }
					
					if ( iz == numNodes -1) { z2 = z - (NodeDepthSample[numNodes-1]);}
					else { z2 = z - 0.5*(NodeDepthSample[iz+1] +NodeDepthSample[iz]); }							
					int y1 = (int) ( z1*sy + dy );
					int y2 = (int) ( z2*sy + dy );
							
					// The extra pixel keeps vertically adjacent cells from leaving gaps after
					// rounding.
					int h = 1 + Math.abs (y2-y1);	
					int yt = Math.min(y1,y2);	
					
					// Only the Count, Blend and Velocity modes choose a colour in this loop; other
					// modes paint white.
					c = Color.WHITE;
					boolean valid = true;
					
					if ( supplementalData == DrawCount) c = colorWrapper.colorUsingValue((Count[ix][iz]));	
					if ( supplementalData == DrawBlend) c = colorWrapper.colorUsingValue((Blend[ix][iz]));
					// Slowness at or below 1e-3 is left white, so near-zero values are never
					// inverted into huge velocities.
					if ( supplementalData == DrawVelocity && Slowness[ix][iz] > 1e-3f ) {
						valid = true;				
						double v = 1000.0/(Slowness[ix][iz]);
						c = colorWrapper.colorUsingValue(v);					
					}						
						
					g2d.setColor(c);	
					g2d.fillRect(x1, yt,  pixX  , h);
				}						
				
			}	
			
			
			g2d.setColor(Color.BLACK);

			// paint the best ray path.
			for ( int ix=1 ; ix<=MaxReceiverIndex ; ix++ ) {								
			
										
				int x1 = (int)( (SizeX*(ix-1))*sx + dx);
				int x2 = (int)( (SizeX*(ix-0))*sx + dx);
				// The ray drawing starts at the shot depth; each later point is the chosen node of
				// that column, drawn at the column centre.
				if ( ix == 1) z1 = ShotWorldZ;
				else z1 = Elevation[ix-1] - NodeDepthSample[Path[ix-1]];
				
				z2 = Elevation[ix] - NodeDepthSample[Path[ix]];
				
				
				int y1 = (int)( z1*sy + dy );
				int y2 = (int)( z2*sy + dy );
				
				g2d.drawLine(x1,  y1,  x2,  y2);			
				
			}	
		
			if ( PaintDatum == true ) {
				g2d.setColor(Color.WHITE);
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
				
				// Only entries up to MaxReceiverIndex are filled; the elevation and depth modes do
				// not use this array.
				double[] tempDatum = new double[TotalNumX];
				if (IntDatumEnum == ProfileIntDatumEnum.IntDatumTypeVelocity) {	
								
					Tomo_VNS model =  RefractionStaticsProject.singleton().getTomo_VNS(); 	
					int total = model.numX()*model.numY();
					InversePowerInterpolator interpolator = new InversePowerInterpolator(400,total);					
					
					for (int iter=0; iter<=1; iter++)
					{				
						Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
						if ( iter == 1) table = RefractionStaticsProject.singleton().receiverTable();
							
						int indexX = table.column_indexOfColumn("Easting"); 
						int indexY = table.column_indexOfColumn("Northing");
						int indexKilled = table.column_indexOfColumn("Killed");
							
						for (int n=0; n<table.row_count(); n++)	{
							// Rows flagged Killed are left out of the interpolation.
							if (table.getBool(n, indexKilled) == true) continue;
							double x = table.getDouble(n, indexX);
							double y = table.getDouble(n, indexY);
							
							double z = model.getElevationAtVelocity(x, y, IntDatumVel);
							interpolator.add(x, y, z, 1);			
						}										
					}	
					
					for(int ix=0;ix<= MaxReceiverIndex;ix++)	{
						tempDatum[ix] =  interpolator.getInverseSquare(WorldX[ix], WorldY[ix]);										
					}
				}
				
				if (IntDatumEnum == ProfileIntDatumEnum.IntDatumTypeColumn) {						
								
					Tomo_VNS model =  RefractionStaticsProject.singleton().getTomo_VNS(); 	
					int total = model.numX()*model.numY();
					InversePowerInterpolator interpolator = new InversePowerInterpolator(400,total);					
					
					for (int iter=0; iter<=1; iter++)
					{				
						Table_Abstract table = RefractionStaticsProject.singleton().shotTable();
						if ( iter == 1) table = RefractionStaticsProject.singleton().receiverTable();
							
						int indexX = table.column_indexOfColumn("Easting"); 
						int indexY = table.column_indexOfColumn("Northing");
						int indexKilled = table.column_indexOfColumn("Killed");
						int indexCol = table.column_indexOfColumn(this.IntDatumColumn);
						for (int n=0; n<table.row_count(); n++)	{
							if (table.getBool(n, indexKilled) == true) continue;
							double x = table.getDouble(n, indexX);
							double y = table.getDouble(n, indexY);
							double z = table.getDouble(n, indexCol);
							interpolator.add(x, y, z, 1);			
						}										
					}	
					
					for(int ix=0;ix<= MaxReceiverIndex;ix++){
						tempDatum[ix] =  interpolator.getInverseSquare(WorldX[ix], WorldY[ix]);
									
					}
				}
				
				for ( int ix=1 ; ix<=MaxReceiverIndex ; ix++ ) {								
				
										
					int x1 = (int)( (SizeX*(ix-1))*sx + dx);
					int x2 = (int)( (SizeX*(ix-0))*sx + dx);							
					
					switch ( this.IntDatumEnum) {
					
						case IntDatumTypeElevation:
							// The datum is kept at least 1 below the surface; the depth mode below
							// is not clamped.
							z1 =  Math.min(Elevation[ix-1]-1, IntDatumElev);
							z2 =  Math.min(Elevation[ix]-1, IntDatumElev);
							break;
						case IntDatumTypeVelocity:
							z1 =  Math.min(Elevation[ix-1]-1, tempDatum[ix-1]);
							z2 =  Math.min(Elevation[ix]-1, tempDatum[ix]);
							break;
						case IntDatumTypeDepth:
							z1 =  Elevation[ix-1] - IntDatumDepth;
							z2 =  Elevation[ix] - IntDatumDepth;
							break;	
						case IntDatumTypeColumn:
							z1 =  Math.min(Elevation[ix-1]-1, tempDatum[ix-1]);
							z2 =  Math.min(Elevation[ix]-1, tempDatum[ix]);
							break;										
					}
									
									
					int y1 = (int)( z1*sy + dy );
					int y2 = (int)( z2*sy + dy );
					
					g2d.drawLine(x1,  y1,  x2,  y2);						
				}		
			}			
			
				
			g2d.setColor(Color.BLACK);

			g2d.setColor(Color.BLACK);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
		
			g2d.setColor(Color.BLACK);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
			
			} catch(Exception ex)  { ExceptionMonitor.add(ex);} 
		}
	
	@Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) { }
	
	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
		try{
			// Widens the x range by one column before the start and one beyond MaxValidX. The y
			// range runs from SizeX above the surface down to the deepest sample.
			rangeX.expandRange(-SizeX );
			rangeX.expandRange(SizeX + SizeX*MaxValidX );			
			
			for ( int ix=0 ; ix<=MaxReceiverIndex ; ix++ ) {
				rangeY.expandRange( Elevation[ix] + SizeX );
				rangeY.expandRange( Elevation[ix] - NodeDepthSample[NodeDepthSample.length-1] );
			}									
		} catch (Exception ex) {ExceptionMonitor.add(ex);}	
	}

	@Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
		try {
			for (int x=0 ;x<=MaxReceiverIndex ; x++) {
				for (int z = 0; z<NodeCountSample;z++)  {
					if ( supplementalData == DrawTime) rangeC.expandRange(Time[x][z]);
					if ( supplementalData == DrawWeight) rangeC.expandRange(Weight[x][z]);
					if ( supplementalData == DrawCount) rangeC.expandRange(Count[x][z]);
					if ( supplementalData == DrawBlend) rangeC.expandRange(Blend[x][z]);
					// Uses the same slowness cutoff as painting, so the colour range matches the
					// painted velocities.
					if ( supplementalData == DrawVelocity &&  Slowness[x][z] > 1e-3f ) rangeC.expandRange(1000.0/Slowness[x][z] );
				}
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}		
	}

	

	// return Velocity at Depth > Datum 
	public double getNearestVelocity(double distance, double datum) throws Exception {
		
		try {
			if ( distance < 0) return -1;
			if ( distance >= Offset) return -1;
			
			// Returns -1 for distances outside the line, the first and last columns, points above
			// the datum, and node 0.
			double sizeX = SizeX;
			int indexX = (int)( distance / sizeX);
			// Columns are spaced SizeX apart, the same spacing used to build the grid.
			if ( indexX < 1 || indexX > MaxValidX-1) return -1;
			
			double elev = Elevation[indexX];
			
			double depth = elev - datum;
			if ( depth < 0) return -1;
			
			int indexZ = getNearestDepthNode(depth);
			if ( indexZ < 1 || indexZ > NodeDepthSample.length-1) return -1;
			
			double slowness = Slowness[indexX][indexZ];
			
			double vel = 1000/slowness;
					
			return vel;
		} catch (Exception ex) { throw ex;}		
	}
	
	// return Count at Depth > Datum
	public int getNearestCount(double distance, double datum) throws Exception {
		try {
			if ( distance < 0 ) return -1;
			if ( distance >= Offset ) return -1;
			
			double sizeX = SizeX;
			int indexX = (int)( distance / sizeX);
			if ( indexX < 1 || indexX > MaxValidX-1) return -1;
			
			double elev = Elevation[indexX];
			
			double depth = elev - datum;
			if ( depth < 0 ) return -1;
			
			int indexZ = getNearestDepthNode(depth);
			if ( indexZ < 1 || indexZ > NodeDepthSample.length-1) return -1;
			
			int count = (int)Count[indexX][indexZ];
					
			return count;
		} catch (Exception ex) { throw ex;}		
	}

	public int getNearestDepthNode( double depth ) { 
		try { 
			// NodeDepthSample must increase with index. Any depth shallower than the deepest
			// sample truncates this guess to 0, so the scan then starts at the top.
			int guess = (int)(depth/NodeDepthSample[NodeDepthSample.length-1]);
			if ( NodeDepthSample[guess] >= depth) {
				for(int g=guess; g >= 0; g--) {
					if ( NodeDepthSample[g] <= depth) return g;		
				}
			} else { 
				for(int g=guess; g<NodeDepthSample.length; g++) {
					if ( NodeDepthSample[g] >= depth) return g-1;
				}
			}
			
			// Depths beyond the deepest sample map to the last node. An exception is logged and
			// returns 0.
			return NodeDepthSample.length-1;
		} catch ( Exception ex ) { ExceptionMonitor.add(ex); }
		
		return 0; 
	}

}
