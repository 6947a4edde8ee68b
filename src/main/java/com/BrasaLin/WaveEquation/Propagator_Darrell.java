/*
 * Advances a 3D acoustic pressure wavefield on a Model3D grid by explicit finite differences in
 * time. prepareSponge sizes and fills per-axis damping tapers and sets the boundary width.
 * prepareForPropagation places the source node, zeroes the three time-level arrays, derives
 * buoyancy from velocity and picks the stencil weights. propagate then calls one of two per-step
 * kernels repeatedly, each of which rotates and tapers the time levels, updates a box around the
 * source that grows with elapsed time, patches grid edges with a one-way boundary formula and adds
 * the source wavelet. All grid arrays are fetched from the model by name and indexed [x][y][z].
 */
package com.BrasaLin.WaveEquation;

public class Propagator_Darrell
{
	protected int    m_numX;
	protected int    m_numZ;
	protected int    m_numY;
	/**
	 * Per-axis damping factors, multiplied together at each node during the time-level shift. The
	 * two-element defaults last only until prepareSponge replaces them with arrays of the grid
	 * size; propagate refuses to run while their lengths differ from the node counts.
	 */
	protected float[] m_spongeX = new float[2];
	protected float[] m_spongeZ = new float[2];
	protected float[] m_spongeY = new float[2];
	/**
	 * Width in nodes of the tapered edge zone, overwritten by prepareSponge. It also sets the
	 * stencil size: numCoeffs = (m_boundary - 6) / 2 + 1, clamped to 3..9, so the default 10 gives
	 * 3 weights.
	 */
	protected int    m_boundary = 10;
	protected double m_epsilon = 0.9;
	protected double m_delta = 0.02;
	private int m_order;
	/**
	 * Second-difference weights filled by setCoefficients: index 0 multiplies the centre node and
	 * index n multiplies the pair of nodes n cells away on one axis. Sized 9 so every supported
	 * count fits; slots beyond the chosen count stay zero.
	 */
	private double[] m_coeff;
	
	/**
	 * Step in seconds; prepareForPropagation stores its argument times 1e-3, so passing 0.25
	 * reproduces this default.
	 */
	protected double m_timeStep = 0.25e-3;
	/**
	 * Simulated time in seconds, reset to 0 by prepareForPropagation and advanced by m_timeStep
	 * after each kernel call in propagate. The kernels read it to decide when to seed the source
	 * and how far the update box extends.
	 */
	public  double   m_currentTime;
	
	/**
	 * Grid node of the source; each index is clamped into [0, count-1] by prepareForPropagation.
	 */
	protected int m_shotIndexX;
	protected int m_shotIndexZ;
	protected int m_shotIndexY;
	
	/**
	 * Requires the model's "Velocity" array to be filled and prepareSponge to have run, so that
	 * m_boundary already holds the width the kernels will use. Shot coordinates are in model
	 * space; the time step argument is scaled by 1e-3.
	 */
	public void prepareForPropagation(Model3D model, double shotX, double shotY, double shotZ,
                                                                                double timeStep)
	{
	try
	{
		int numX = model.nodeCountX();
		int numZ = model.nodeCountZ();
		int numY = model.nodeCountY();
		
		// Shot coordinates become offsets from the model origin so they can be divided by the node
		// spacing.
		shotX -= model.originX();
		shotY -= model.originY();
		shotZ -= model.originZ();
		
		m_currentTime = 0.0;
		// Stored in seconds: an argument of 0.5 becomes 0.0005. Every later use of the step,
		// including the step count in propagate, relies on this scaling.
		m_timeStep = timeStep * 1.0e-3;
		
		// Rounds to the nearest node by adding 0.5 before truncation: an offset of 105 with
		// spacing 10 gives (int)11.0 = 11. The clamps keep a shot outside the grid on its nearest
		// edge node; an offset of -12 gives (int)(-0.7) = 0, and a large offset gives numX-1.
		m_shotIndexX = (int)(0.5 + shotX / model.nodeSpacing());
		m_shotIndexX = Math.max(0, m_shotIndexX);
		m_shotIndexX = Math.min(numX-1, m_shotIndexX);
		
		m_shotIndexZ = (int)(0.5 + shotZ / model.nodeSpacing());
		m_shotIndexZ = Math.max(0, m_shotIndexZ);
		m_shotIndexZ = Math.min(numZ-1, m_shotIndexZ);
		
		m_shotIndexY = (int)(0.5 + shotY / model.nodeSpacing());
		m_shotIndexY = Math.max(0, m_shotIndexY);
		m_shotIndexY = Math.min(numY-1, m_shotIndexY);
		
		// zero the time zero simulation arrays
		model.array_setValue("pfield_time",0.0f);
		// All three time levels start at zero so the first shift in a kernel begins from a quiet
		// field; Buoyancy is zeroed and then fully overwritten below.
		model.array_setValue("pfield_timeMinus",0.0f);
		model.array_setValue("pfield_timePlus",0.0f);
		model.array_setValue("Buoyancy",0.0f);
		
		// set the buoyancy function based on the velocity model.
		float[][][] vel = model.array_get("Velocity");
		float[][][] buoy = model.array_get("Buoyancy");
		
		for(int ix = 0; ix < numX; ix++)
		{
			for(int iy = 0; iy < numY; iy++)
			{
				for(int iz = 0; iz < numZ; iz++)
				{
					// Buoyancy is 4.35 * v^-0.25, falling slowly as velocity rises: v = 16 gives
					// 4.35 / 2 = 2.175. acousticESG averages these values between nodes and uses
					// the reciprocal at the centre as density; a zero velocity would make Math.pow
					// return infinity here.
					buoy[ix][iy][iz] = (float)(4.35 * Math.pow(vel[ix][iy][iz], -0.25));
				}
			}
		}
		
		// based on the boundary condition layer thickness, select the coefficient order
		// and set the coefficients.
		int numCoeffs = (m_boundary - 6) / 2 + 1;
		
		// Integer division truncates toward zero: m_boundary 12 gives 3 + 1 = 4, 20 gives 7 + 1 =
		// 8, and 30 gives 13, which is cut to 9. Any width below 12 ends at 3 after the clamp.
		if (numCoeffs < 3) { numCoeffs = 3; } // at least 3 coefficients
		if (numCoeffs > 9) { numCoeffs = 9;}  // at most 9 coefficients
		
		// 3 coefficients give order 4, and 9 give order 16. setCoefficients is passed the count.
		m_order = 2*(numCoeffs-1);
		// Allocated fresh on each call so weights from an earlier, longer count cannot linger in
		// the higher slots.
		m_coeff = new double[9];
		
		setCoefficients(numCoeffs);
		
		// Prints the unscaled time-step argument, not m_timeStep.
		System.out.format("timeStep: %f  SID [%d %d %d] order: %d  numCoeffs: %d\n", timeStep,
		                   m_shotIndexX, m_shotIndexY, m_shotIndexZ, m_order, numCoeffs);
		
	}
	catch(Exception error)
	{
		// Exceptions are printed and not rethrown, so the caller cannot tell that preparation
		// stopped part way.
		error.printStackTrace();
	}
	}

	// ***********************************************************
	// numCoeffs should be in the range [2 9]  
	//*************************************************************
	private void setCoefficients(int numCoeffs)
	{
	try
	{
		System.out.format("Setting coefficients for %dth order.\n",numCoeffs);
		// Each case writes weights into m_coeff[0..numCoeffs-1], alternating in sign from the
		// negative centre weight outward; later slots keep the zeros from the fresh array.
		switch(numCoeffs)
		{
			case 2:
			m_coeff[0] = -2.0;
			m_coeff[1] = 1.0;
			break;
			case 3:
			m_coeff[0] = -2.55567466;
			m_coeff[1] =  1.36106192;
			m_coeff[2] = -0.09322459;
			break;
			case 4:
			m_coeff[0] = -2.81952122;
			m_coeff[1] =  1.57500756;
			m_coeff[2] = -0.18267338;
			m_coeff[3] =  0.01742643;
			break;
			case 5:
			m_coeff[0] = -2.97399944;
			m_coeff[1] =  1.70507669;
			m_coeff[2] = -0.25861812;
			m_coeff[3] =  0.04577745;
			m_coeff[4] = -0.0052363;
			break;
			case 6:
			m_coeff[0] = -3.05450492;
			m_coeff[1] =  1.77642739;
			m_coeff[2] = -0.30779013;
			m_coeff[3] =  0.07115999;
			m_coeff[4] = -0.01422784;
			m_coeff[5] =  0.00168305;
			break;
			case 7:
			m_coeff[0] = -3.12108522;
			m_coeff[1] =  1.83730507;
			m_coeff[2] = -0.35408741;
			m_coeff[3] =  0.09988277;
			m_coeff[4] = -0.02817135;
			m_coeff[5] =  0.00653900;
			m_coeff[6] = -0.00092547;
			break;
			case 8:
			m_coeff[0] = -3.16275980;
			m_coeff[1] =  1.87636137;
			m_coeff[2] = -0.38612121;
			m_coeff[3] =  0.12263042;
			m_coeff[4] = -0.04190565;
			m_coeff[5] =  0.01330243;
			m_coeff[6] = -0.00344731;
			m_coeff[7] =  0.00055985;
			break;
			case 9:
			m_coeff[0] = -3.18543410;
			m_coeff[1] =  1.89789462;
			m_coeff[2] = -0.40456799;
			m_coeff[3] =  0.13676734;
			m_coeff[4] = -0.05150324;
			m_coeff[5] =  0.01893502;
			m_coeff[6] = -0.00619345;
			m_coeff[7] =  0.00159455;
			m_coeff[8] = -0.00020980;
			break;
			// Any count outside 2..9 falls back to the 3-weight set; prepareForPropagation clamps
			// to 3..9 before calling.
			default:
			m_coeff[0] = -2.55567466;
			m_coeff[1] =  1.36106192;
			m_coeff[2] = -0.09322459;
			break;
		}
	}
	catch(Exception error)
	{
		error.printStackTrace();
	}
	}

	/**
	 * Runs whole steps until totalRunTime is covered. Requires prepareSponge to have sized the
	 * tapers to the grid and prepareForPropagation to have reset the time and placed the source.
	 */
	public void propagate(Model3D model, double totalRunTime, int method) throws Exception
	{
	try
	{
		int numX = model.nodeCountX();
		int numZ = model.nodeCountZ();
		int numY = model.nodeCountY();
		
		// Every kernel indexes the tapers per node, so checking the sizes here stops the run
		// before any step instead of failing mid-way. The y check shares the z message.
		if (numX != m_spongeX.length) throw new Exception("numX != m_spongeX.length");
		if ((numZ != m_spongeZ.length) || (numY != m_spongeY.length))
                                throw new Exception("numZ or numY != m_spongeZ.length");
		
		// totalRunTime / m_timeStep...
		int numSteps = (int)(1.0e-3 * totalRunTime / m_timeStep);
		
		// totalRunTime is scaled by 1e-3 like the time step, then truncated: 1000 with m_timeStep
		// 0.25e-3 gives 1.0 / 0.00025, about 4000 steps. A run time shorter than one step gives 0
		// steps, and nothing changes.
		for(int step = 0; step < numSteps; step++)
		{
			// 0 selects the constant-density high-order kernel; every other value selects the
			// staggered buoyancy kernel.
			if (method == 0)
				acousticIsotropic(model);
			else
				acousticESG(model);
			
			// Advanced after the kernel, so during the first call m_currentTime is exactly 0,
			// which is what lets acousticIsotropic seed its initial source.
			m_currentTime += m_timeStep;
		}
	}
	catch(Exception error)
	{
		// This method rethrows, but the kernels catch their own exceptions, so only the size
		// checks above and failures outside the kernels reach the caller.
		error.printStackTrace();
		throw error;
	}
	}

	/**
	 * Counts sourceWavelet calls; being static, it is shared by every instance.
	 */
	protected static long m_stepper = 0;

    /**
     * Returns a cosine under a Gaussian envelope. It peaks at 1.0 when time is 0.020 s and is
     * symmetric about that peak, since only |peakTime - time| is used.
     */
    public static float sourceWavelet(double time)
    {
    try
    {
		// Alpha = 50*pi makes the cosine repeat every 0.04 s from the peak: at DT = 0.01 s it is
		// cos(pi/2) = 0. Beta = -ln(0.2)/0.0016 makes the envelope exactly 0.2 at DT = 0.04 s,
		// because Beta * 0.04^2 = -ln(0.2).
		double Alpha = 50.0 * Math.PI;
		double Beta  = -Math.log(0.2)/(0.0016);
		double peakTime = 0.020;
		double DT = Math.abs(peakTime - time);
		double s = Math.cos(Alpha * DT) * Math.exp(-Beta*DT*DT);
		
		m_stepper++;
		
		return (float)s;
	}
	catch(Exception error)
	{
		error.printStackTrace();
		return 0.0f;
	}
	}

	/**
	 * One leapfrog step of the constant-density wave equation using the high-order weights in
	 * m_coeff. It reads m_currentTime but does not advance it; propagate does.
	 */
	public void acousticIsotropic(Model3D model)
	{
	try
	{
		int numX = model.nodeCountX();
		int numZ = model.nodeCountZ();
		int numY = model.nodeCountY();
		double nodeSpacing = model.nodeSpacing();
		
		// dimensionless ratio of time step to node spacing
		double scalar = m_timeStep / nodeSpacing;
		
		// P is the wavefield
		float[][][] pfield_timePlus  = model.array_get("pfield_timePlus");
		float[][][] pfield_time      = model.array_get("pfield_time");
		float[][][] pfield_timeMinus = model.array_get("pfield_timeMinus");
		float[][][] vel = model.array_get("Velocity");
		
		// total number of terms, need this many on each side of center point
		int numCoeffs = (m_boundary - 6) / 2 + 1;
		// Recomputed from the current m_boundary instead of being stored, so it matches the
		// weights in m_coeff only while the boundary is unchanged since prepareForPropagation.
		if (numCoeffs < 3) { numCoeffs = 3; } // at least 3 coefficients
		if (numCoeffs > 9) { numCoeffs = 9;}  // at most 9 coefficients
		
		// At the beginning, insert the source wavelet
		if (m_currentTime < m_timeStep)
		{
			// Only the first call sees m_currentTime < m_timeStep, because propagate adds a step
			// after each call. The wavelet, sampled at -dt and at 0, seeds the shot node; the
			// shift below then moves the value at 0 into pfield_timeMinus.
			pfield_timeMinus[m_shotIndexX][m_shotIndexY][m_shotIndexZ] = 
											1e3f*sourceWavelet(m_currentTime - m_timeStep);
			pfield_time[m_shotIndexX][m_shotIndexY][m_shotIndexZ] = 
													1e3f*sourceWavelet(m_currentTime);
		}
		
		// The (pfield_timePlus) will be calculated next, and these will be
		// the new (pfield_time)
		
		// apply the sponge taper while shifting the time levels
		for(int ix = 0; ix < numX; ix++)
		{
			for(int iy = 0; iy < numY; iy++)
			{
				for(int iz = 0; iz < numZ; iz++)
				{
					// Product of the three axis tapers. It is 1.0 in the interior and below 1
					// within m_boundary nodes of a tapered edge, so every shift damps energy there
					// a little more.
					float total = m_spongeX[ix] * m_spongeZ[iz] * m_spongeY[iy];
					
					// Order matters: pfield_time is read before it is overwritten with the old
					// pfield_timePlus. This rotates the three levels in place without a copy
					// buffer, and pfield_timePlus is then rewritten by the update below.
					pfield_timeMinus[ix][iy][iz] = total * pfield_time[ix][iy][iz];
					pfield_time[ix][iy][iz] = total * pfield_timePlus[ix][iy][iz];
				}
			}
		}
		
		// defines the region of interest
		double vdt = vel[m_shotIndexX][m_shotIndexY][m_shotIndexZ]
													* (m_currentTime + m_timeStep);
		// Radius of the box the wave can have reached: velocity at the shot node times elapsed
		// time after this step, in nodes, plus 2 as margin. With v = 2000, t + dt = 0.01 s and
		// spacing 10, vdt = 20 and nodes = 4.
		int nodes = (int)(vdt / nodeSpacing) + 2;
    
        // Lower bounds stop at 1, and upper bounds at count-1 (exclusive in the loops), so the
        // outermost layer on each side is never updated here; index 0 on x and z gets the boundary
        // formula below.
        int xmin = (m_shotIndexX - nodes) > 1 ? (m_shotIndexX - nodes) : 1;
        int ymin = (m_shotIndexY - nodes) > 1 ? (m_shotIndexY - nodes) : 1;
        int zmin = (m_shotIndexZ - nodes) > 1 ? (m_shotIndexZ - nodes) : 1;
        
        int xmax = (m_shotIndexX + nodes) < numX-1 ? (m_shotIndexX + nodes) : numX-1;
        int ymax = (m_shotIndexY + nodes) < numY-1 ? (m_shotIndexY + nodes) : numY-1;
        int zmax = (m_shotIndexZ + nodes) < numZ-1 ? (m_shotIndexZ + nodes) : numZ-1;
       
		// just in region of interest, update the final wave field value.
		for(int ix = xmin; ix < xmax; ix++)
		{    
			// if we are near an edge... adjust the coefficients to acknowledge this.
			int bx = numCoeffs;
			// Shortens the stencil near an edge so every read stays in the grid. With numCoeffs 3,
			// ix = 1 gives bx = 2 and reads only down to 0; with numX = 100, ix = 98 gives bx = 2
			// and reads up to 99, while ix = 97 keeps bx = 3 and also reads up to 99. y and z use
			// the same rule.
			if (ix < numCoeffs) bx = ix + 1;
			if (ix > numX - numCoeffs) bx = numX - ix;
			
			for(int iy = ymin; iy < ymax; iy++)
			{            
				int by = numCoeffs;
				if (iy < numCoeffs) by = iy + 1;
				if (iy > numY - numCoeffs) by = numY - iy;
				
				for(int iz = zmin; iz < zmax; iz++)
				{
					int bz = numCoeffs;
					if (iz < numCoeffs) bz = iz + 1;
					if (iz > numZ - numCoeffs) bz = numZ - iz;
					
					float v0 = vel[ix][iy][iz];
					
					// Squared Courant factor (v dt / h)^2: v = 2000, dt = 0.00025 and h = 10 give
					// 0.05^2 = 0.0025.
					float coeff1 = (float)(v0 * v0 * scalar * scalar);
					// 2 p(t) - p(t-dt) is the time part of the leapfrog update; the spatial part
					// is added to it below.
					float timeTerm = 2.0f * pfield_time[ix][iy][iz] -
					                        pfield_timeMinus[ix][iy][iz];
					
					double term0 = m_coeff[0] * pfield_time[ix][iy][iz];
					double xterms = 0.0, yterms = 0.0, zterms = 0.0;
					
					for(int n = 1; n < bx; n++)
					{
						xterms += m_coeff[n] * (pfield_time[ix+n][iy][iz] +
						                        pfield_time[ix-n][iy][iz]);
					}
					
					for(int n = 1; n < by; n++)
					{
						yterms += m_coeff[n] * (pfield_time[ix][iy+n][iz] +
						                        pfield_time[ix][iy-n][iz]);
					}
					
					for(int n = 1; n < bz; n++)
					{
						zterms += m_coeff[n] * (pfield_time[ix][iy][iz+n] +
						                        pfield_time[ix][iy][iz-n]);
					}
					
					// The centre weight is added once per axis, so each axis sum becomes a full
					// one-dimensional second difference, and the three together approximate h^2
					// times the Laplacian.
					xterms += term0;
					yterms += term0;
					zterms += term0;
					
					// p(t+dt) = 2 p(t) - p(t-dt) + (v dt/h)^2 * (sum of the three axis
					// differences).
					pfield_timePlus[ix][iy][iz] = (float)(timeTerm +
					                        coeff1 * (xterms + yterms + zterms));
					
				}
			}
		}
		
		// now, perform updates at boundaries
		for(int iy = 1; iy < numY-1; iy++)
		{
			// Updates the x = 0 face for interior y and z from the next-level values at x = 1
			// written just above, so this must run after the interior loop. r is v dt / h at the
			// face node. term1 and term2 combine time differences across layers 0 and 1, term3
			// adds half r^2 times the transverse second differences on both layers, and the sum is
			// divided by 1 + r.
			for(int iz = 1; iz < numZ-1; iz++)
			{
				float v0 = vel[0][iy][iz];
				float r = (float)(v0 * scalar);
				
				double term1 = r*(pfield_timePlus[1][iy][iz]-
				              (pfield_timeMinus[1][iy][iz]-pfield_timeMinus[0][iy][iz]));

				double term2 = -(pfield_timeMinus[1][iy][iz] + pfield_timePlus[1][iy][iz]
				                          - 2.0f * pfield_time[1][iy][iz])
				             - (pfield_timeMinus[0][iy][iz] - 2.0f * pfield_time[0][iy][iz]);


				double term3 = 0.5 * r * r * ( pfield_time[1][iy+1][iz]
				                             + pfield_time[1][iy-1][iz]
				                             - 2.0f * pfield_time[1][iy][iz]
				                             + pfield_time[1][iy][iz+1]
				                             + pfield_time[1][iy][iz-1]
				                             - 2.0f * pfield_time[1][iy][iz]
				                             
				                             + pfield_time[0][iy+1][iz]
           		                             + pfield_time[0][iy-1][iz]
           		                             - 2.0f * pfield_time[0][iy][iz]
           		                             + pfield_time[0][iy][iz+1]
           		                             + pfield_time[0][iy][iz-1]
           		                             - 2.0f * pfield_time[0][iy][iz]);

				// The lines where this face meets y or z at 0 or count-1 are not written by this
				// loop.
				pfield_timePlus[0][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);
			
			}
		}
		
		// Same formula for the z = 0 face, with z as the normal axis. In this kernel only the x =
		// 0 and z = 0 faces receive a boundary update.
		for(int ix = 1; ix < numX-1; ix++)
		{
			for(int iy = 1; iy < numY-1; iy++)
			{
				float v0 = vel[ix][iy][0];
				float r = (float)(v0 * scalar);
				
				double term1 = r*(pfield_timePlus[ix][iy][1]-
				              (pfield_timeMinus[ix][iy][1]-pfield_timeMinus[ix][iy][0]));

				double term2 = -(pfield_timeMinus[ix][iy][1] + pfield_timePlus[ix][iy][1]
				                          - 2.0f * pfield_time[ix][iy][1])
				             - (pfield_timeMinus[ix][iy][0] - 2.0f * pfield_time[ix][iy][0]);


				double term3 = 0.5 * r * r * ( pfield_time[ix][iy+1][1]
				                             + pfield_time[ix][iy-1][1]
				                             - 2.0f * pfield_time[ix][iy][1]
				                             + pfield_time[ix+1][iy][1]
				                             + pfield_time[ix-1][iy][1]
				                             - 2.0f * pfield_time[ix][iy][1]
										                             
				                             + pfield_time[ix][iy+1][0]
           		                             + pfield_time[ix][iy-1][0]
           		                             - 2.0f * pfield_time[ix][iy][0]
           		                             + pfield_time[ix+1][iy][0]
           		                             + pfield_time[ix-1][iy][0]
           		                             - 2.0f * pfield_time[ix][iy][0]);

				pfield_timePlus[ix][iy][0] = (float)(term1 + term2 + term3) / (1.0f + r);
			
			}
		} // end of z face update
		
		// add the source
		double sw = 1e3 * sourceWavelet(m_currentTime);
		// Added every step after the boundary updates, so the shot node carries the wavelet at the
		// current time on top of the propagated field.
		pfield_timePlus[m_shotIndexX][m_shotIndexY][m_shotIndexZ] += (float)sw;
		
	} // end of isotropic wave equation update
	catch(Exception error)
	{
		error.printStackTrace();
	}
	}

	/**
	 * One step of the variable-density wave equation using buoyancy on a fourth-order staggered
	 * stencil. Like acousticIsotropic, it rotates the levels, updates a growing box, patches
	 * boundaries and adds the source, but it keeps an 8-node buffer at each edge and fills it with
	 * one-way updates once the box reaches it.
	 */
	public void acousticESG(Model3D model)
	{
	try
	{
		int numX = model.nodeCountX();
		int numY = model.nodeCountY();
		int numZ = model.nodeCountZ();
		double nodeSpacing = model.nodeSpacing();
		float invSpacing2 = (float)(1.0 / (nodeSpacing *nodeSpacing));
		
		// dimensionless ratio of time step to node spacing
		double scalar = m_timeStep / nodeSpacing;
		
		// P is the wavefield
		float[][][] pfield_timePlus  = model.array_get("pfield_timePlus");
		float[][][] pfield_time      = model.array_get("pfield_time");
		float[][][] pfield_timeMinus = model.array_get("pfield_timeMinus");
		
		float[][][] vel = model.array_get("Velocity");
		float[][][] buoy = model.array_get("Buoyancy");
		
		// The well-known fourth-order staggered first-derivative weights 9/8 and 1/24. Applied
		// twice with buoyancy in between, they build d/dx(b dp/dx) on each axis.
		float c1 = 9.0f/8.0f;
		float c2 = 1.0f/24.0f;
       
		int buff = 8; // cells kept clear of the stencil at each edge
		
		int xmin, ymin, zmin, xmax, ymax, zmax;
		
		// apply the sponge taper while shifting the time levels
		for(int ix = 0; ix < numX; ix++)
		{
			for(int iy = 0; iy < numY; iy++)
			{
				for(int iz = 0; iz < numZ; iz++)
				{
					float total = m_spongeX[ix] * m_spongeZ[iz] * m_spongeY[iy];
					
					pfield_timeMinus[ix][iy][iz] = total * pfield_time[ix][iy][iz];
					pfield_time[ix][iy][iz] = total * pfield_timePlus[ix][iy][iz];
				}
			}
		}
		
		// defines the region of interest
		int step = (int)(m_currentTime / m_timeStep);
		
		// Same radius as in acousticIsotropic, but elapsed time is rebuilt as a whole step count:
		// (step + 1) * dt.
		double vdt = vel[m_shotIndexX][m_shotIndexY][m_shotIndexZ] * (step+1) * m_timeStep;
		int nodes = (int)(vdt / nodeSpacing) + 2;

		// The box is clamped to [buff, count-buff), and each axis term reads up to 3 nodes on
		// either side, so the 8-node buffer keeps every read inside the grid. A bound equal to
		// buff or count-buff afterwards means the wave has reached that buffer, which triggers the
		// edge passes below.
		xmin = (m_shotIndexX - nodes) > buff ? (m_shotIndexX - nodes) : buff;
		ymin = (m_shotIndexY - nodes) > buff ? (m_shotIndexY - nodes) : buff;
		zmin = ((m_shotIndexZ-nodes) > buff ? (m_shotIndexZ-nodes)    : buff);
		
		xmax = (m_shotIndexX + nodes) < numX-buff ? (m_shotIndexX + nodes) : numX-buff;
		ymax = (m_shotIndexY + nodes) < numY-buff ? (m_shotIndexY + nodes) : numY-buff;
		zmax = ((m_shotIndexZ+nodes) < numZ-buff ? (m_shotIndexZ+nodes) : numZ-buff);
		
		// just in region of interest, update the final wave field value.
                for(int ix = xmin; ix < xmax; ix++)
                {
                        for(int iy = ymin; iy < ymax; iy++)
                        {
                                for(int iz = zmin; iz < zmax; iz++)
                                {
					float v0 = vel[ix][iy][iz];
					
					float coeff1   = (float)(v0 * v0 * scalar * scalar );
					float timeTerm = 2.0f * pfield_time[ix][iy][iz] - 
					                        pfield_timeMinus[ix][iy][iz];
					
					// calc the du/dx_i component
					float b1 = 0.5f * (buoy[ix][iy][iz] + buoy[ix+1][iy][iz]);
					float b2 = 0.5f * (buoy[ix][iy][iz] + buoy[ix-1][iy][iz]);
					
					// b1 and b2 above are buoyancy averaged at the half nodes ix+1/2 and ix-1/2;
					// b3 and b4 here are averaged at ix+3/2 and ix-3/2, each as the mean of the
					// two neighbouring nodes.
					float b3 = 0.5f * (buoy[ix+1][iy][iz] + buoy[ix+2][iy][iz]);
					float b4 = 0.5f * (buoy[ix-1][iy][iz] + buoy[ix-2][iy][iz]);
					
					// Each inner bracket is the fourth-order first derivative at a half node: c1
					// times the near difference minus c2 times the wide difference. xtermA
					// differences the fluxes at ±1/2 with weight c1, and xtermB those at ±3/2 with
					// weight -c2; together they give the outer derivative of b dp/dx.
					float xtermA = c1 * (b1 * (c1*(pfield_time[ix+1][iy][iz]-
					pfield_time[ix  ][iy][iz]) - c2*(pfield_time[ix+2][iy][iz]-
					                                 pfield_time[ix-1][iy][iz])) -
					         b2 * (c1*(pfield_time[ix  ][iy][iz]-
					                   pfield_time[ix-1][iy][iz]) - c2*(pfield_time[ix+1][iy][iz]-
					                                                    pfield_time[ix-2][iy][iz])));
					float xtermB = -c2 * (b3 * (c1*(pfield_time[ix+2][iy][iz]-
					pfield_time[ix+1][iy][iz]) - c2*(pfield_time[ix+3][iy][iz]-
					                                 pfield_time[ix  ][iy][iz])) -
					         b4 * (c1*(pfield_time[ix-1][iy][iz]-
					                   pfield_time[ix-2][iy][iz]) - c2*(pfield_time[ix  ][iy][iz]-
					                                                    pfield_time[ix-3][iy][iz])));       

					 // calc the du/dx_i component
					 b1 = 0.5f * (buoy[ix][iy][iz] + buoy[ix][iy+1][iz]);
					 b2 = 0.5f * (buoy[ix][iy][iz] + buoy[ix][iy-1][iz]);
					 
					 b3 = 0.5f * (buoy[ix][iy+1][iz] + buoy[ix][iy+2][iz]);
					 b4 = 0.5f * (buoy[ix][iy-1][iz] + buoy[ix][iy-2][iz]);
					 
					 // Same construction as x, now along y, with the stencil reaching iy-3 ..
					 // iy+3.
					 float ytermA = c1 * (b1 * (c1*(pfield_time[ix][iy+1][iz]-
					 pfield_time[ix][iy  ][iz]) - c2*(pfield_time[ix][iy+2][iz]-
					                                  pfield_time[ix][iy-1][iz])) -
					      b2 * (c1*(pfield_time[ix][iy  ][iz]-
					                 pfield_time[ix][iy-1][iz]) - 
					            c2*(pfield_time[ix][iy+1][iz]-
					                pfield_time[ix][iy-2][iz])));
					 
					 float ytermB = -c2 * (b3 * (c1*(pfield_time[ix][iy+2][iz]-
					 pfield_time[ix][iy+1][iz]) - c2*(pfield_time[ix][iy+3][iz]-
					                                  pfield_time[ix][iy  ][iz])) -
					       b4 * (c1*(pfield_time[ix][iy-1][iz]-
					                 pfield_time[ix][iy-2][iz]) -
					             c2*(pfield_time[ix][iy  ][iz]-
					                 pfield_time[ix][iy-3][iz])));
					 
					 // calc the du/dx_i component
					 b1 = 0.5f * (buoy[ix][iy][iz] + buoy[ix][iy][iz+1]);
					 b2 = 0.5f * (buoy[ix][iy][iz] + buoy[ix][iy][iz-1]);
					 
					 b3 = 0.5f * (buoy[ix][iy][iz+1] + buoy[ix][iy][iz+2]);
					 b4 = 0.5f * (buoy[ix][iy][iz-1] + buoy[ix][iy][iz-2]);
					 
					 // And along z, reaching iz-3 .. iz+3.
					 float ztermA = c1 * (b1 * (c1*(pfield_time[ix][iy][iz+1]-
					 pfield_time[ix][iy][iz  ]) - c2*(pfield_time[ix][iy][iz+2]-
					                                  pfield_time[ix][iy][iz-1])) -
					      b2 * (c1*(pfield_time[ix][iy][iz  ]-
					                pfield_time[ix][iy][iz-1]) - 
					            c2*(pfield_time[ix][iy][iz+1]-
					                pfield_time[ix][iy][iz-2])));
					 
					 float ztermB = -c2 * (b3 * (c1*(pfield_time[ix][iy][iz+2]-
					 pfield_time[ix][iy][iz+1]) - c2*(pfield_time[ix][iy][iz+3]-
					                                  pfield_time[ix][iy][iz  ])) -
					       b4 * (c1*(pfield_time[ix][iy][iz-1]-
					                 pfield_time[ix][iy][iz-2]) -
					             c2*(pfield_time[ix][iy][iz  ]-
					                 pfield_time[ix][iy][iz-3])));

					 // Reciprocal of the centre buoyancy, so the update below is 2p - p(t-dt) +
					 // rho (v dt/h)^2 times the divergence sum. With constant buoyancy, rho * b =
					 // 1 and this reduces to a constant-density update. With buoyancy from
					 // prepareForPropagation, v = 16 gives density 2 / 4.35, about 0.46.
					 float density = 1.0f / buoy[ix][iy][iz];

					// add up the individual terms
					float spatialTerm = xtermA + xtermB + ytermA + ytermB + ztermA + ztermB;
					
					// store the results
					pfield_timePlus[ix][iy][iz] = timeTerm +
							                       density * coeff1 * spatialTerm;

				}
			}
		}
		
		 // Runs only once the box has reached the low-z buffer. Layers iz = 7 down to 0 are each
		 // filled from the layer above, so the loop must descend: iz = 7 uses iz = 8, which the
		 // interior loop has just written. The formula is the one-way update of acousticIsotropic
		 // with z as the normal axis.
		 if (zmin == buff)
		 {
			 for(int iz = buff-1; iz >=0; iz--)
			 {
				  // Transverse indices skip 0 and count-1 because term3 reads ±1 along them; some
				  // of those edge lines are set by the corner passes below.
				  for(int ix = 1; ix < numX-1; ix++)
				{
					  for(int iy = 1; iy < numY-1; iy++)
					{
						  float v0 = vel[ix][iy][iz];
						 
						  float r = (float)(v0 * scalar);
						  
						  double term1 = r*(pfield_timePlus[ix][iy][iz+1]-
						                 (pfield_timeMinus[ix][iy][iz+1]-pfield_timeMinus[ix][iy][iz]));

						 double term2 = -(pfield_timeMinus[ix][iy][iz+1] + pfield_timePlus[ix][iy][iz+1]
						 - 2.0f * pfield_time[ix][iy][iz+1]) -(pfield_timeMinus[ix][iy][iz] - 2.0f *
						 pfield_time[ix][iy][iz]);

						 double term3 = 0.5 * r * r * ( pfield_time[ix][iy+1][iz+1] + pfield_time[ix][iy-1][iz+1]
						                                - 2.0f * pfield_time[ix][iy][iz+1] + pfield_time[ix+1][iy][iz+1]
						                                + pfield_time[ix-1][iy][iz+1] - 2.0f * pfield_time[ix][iy][iz+1]
						                                
						                                + pfield_time[ix][iy+1][iz] + pfield_time[ix][iy-1][iz]
						                                - 2.0f * pfield_time[ix][iy][iz] +pfield_time[ix+1][iy][iz]
						                                + pfield_time[ix-1][iy][iz] - 2.0f * pfield_time[ix][iy][iz]);

						 pfield_timePlus[ix][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);
					
						}
				}
			 }
		 }
		 
		 // Low-x buffer, filled from ix = 7 down to 0 for the same reason; each layer reads
		 // next-level values at ix+1.
		 if ( xmin == buff )
		 {
			  for(int ix = buff-1; ix >= 0; ix--)
			{
				 for(int iy = 1; iy < numY-1; iy++)
				{
					 for(int iz = 1; iz < numZ-1; iz++)
					{
						 float v0 = vel[ix][iy][iz];
						 
						 float r = (float)(v0 * scalar);
						 
						 double term1 = r*(pfield_timePlus[ix+1][iy][iz]-
						                    (pfield_timeMinus[ix+1][iy][iz]-pfield_timeMinus[ix][iy][iz]));

						 double term2 = -(pfield_timeMinus[ix+1][iy][iz] + pfield_timePlus[ix+1][iy][iz]
						         - 2.0f * pfield_time[ix+1][iy][iz]) -(pfield_timeMinus[ix][iy][iz] -
						         2.0f * pfield_time[ix][iy][iz]);

						 double term3 = 0.5 * r * r * ( pfield_time[ix+1][iy+1][iz] + pfield_time[ix+1][iy-1][iz]
						         - 2.0f * pfield_time[ix+1][iy][iz] + pfield_time[ix+1][iy][iz+1] +
						         pfield_time[ix+1][iy][iz-1] - 2.0f * pfield_time[ix+1][iy][iz]
						                                
						                + pfield_time[ix][iy+1][iz] + pfield_time[ix][iy-1][iz]
						                - 2.0f * pfield_time[ix][iy][iz] +pfield_time[ix][iy][iz+1] +
						                pfield_time[ix][iy][iz-1] - 2.0f * pfield_time[ix][iy][iz]);

						 pfield_timePlus[ix][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);
						 
					}
				}
			 }
		 }
		 
		 // High-x buffer, filled upward from numX-8 so that each layer can read the next-level
		 // value at ix-1, starting from numX-9, the last interior column.
		 if ( xmax == numX - buff )
		 {
			  for(int ix = numX - buff; ix < numX; ix++)
			{
				 for(int iy = 1; iy < numY-1; iy++)
				{
					 for(int iz = 1; iz < numZ-1; iz++)
					{
						 float v0 = vel[ix][iy][iz];
						 
						 float r = (float)(v0 * scalar);
						 
						 double term1 = r*(pfield_timePlus[ix-1][iy][iz]-
						                    (pfield_timeMinus[ix-1][iy][iz]-pfield_timeMinus[ix][iy][iz]));

						 double term2 = -(pfield_timeMinus[ix-1][iy][iz] + pfield_timePlus[ix-1][iy][iz]
						         - 2.0f * pfield_time[ix-1][iy][iz]) -(pfield_timeMinus[ix][iy][iz] -
						         2.0f * pfield_time[ix][iy][iz]);

						 double term3 = 0.5 * r * r * ( pfield_time[ix-1][iy+1][iz] + pfield_time[ix-1][iy-1][iz]
						         - 2.0f * pfield_time[ix-1][iy][iz] + pfield_time[ix-1][iy][iz+1] +
						         pfield_time[ix-1][iy][iz-1] - 2.0f * pfield_time[ix-1][iy][iz]
						                                
						                + pfield_time[ix][iy+1][iz] + pfield_time[ix][iy-1][iz]
						                - 2.0f * pfield_time[ix][iy][iz] +pfield_time[ix][iy][iz+1] +
						                pfield_time[ix][iy][iz-1] - 2.0f * pfield_time[ix][iy][iz]);

						 pfield_timePlus[ix][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);
						 
					}
				}
			 }
		 }
		 
		 // Low-y buffer, descending like the low-x pass.
		 if ( ymin == buff )
		 {
			  for(int iy = buff-1; iy >= 0; iy--)
			{
				 for(int ix = 1; ix < numX-1; ix++)
				{
					 for(int iz = 1; iz < numZ-1; iz++)
					{
						 float v0 = vel[ix][iy][iz];
						 
						 float r = (float)(v0 * scalar);
						 
						 double term1 = r*(pfield_timePlus[ix][iy+1][iz]-
						                    (pfield_timeMinus[ix][iy+1][iz]-pfield_timeMinus[ix][iy][iz]));

						 double term2 = -(pfield_timeMinus[ix][iy+1][iz] + pfield_timePlus[ix][iy+1][iz]
						         - 2.0f * pfield_time[ix][iy+1][iz]) -(pfield_timeMinus[ix][iy][iz] -
						         2.0f * pfield_time[ix][iy][iz]);

						 double term3 = 0.5 * r * r * ( pfield_time[ix+1][iy+1][iz] + pfield_time[ix-1][iy+1][iz]
						         - 2.0f * pfield_time[ix][iy+1][iz] + pfield_time[ix][iy+1][iz+1] +
						         pfield_time[ix][iy+1][iz-1] - 2.0f * pfield_time[ix][iy+1][iz]

						                + pfield_time[ix+1][iy][iz] + pfield_time[ix-1][iy][iz]
						                - 2.0f * pfield_time[ix][iy][iz] +pfield_time[ix][iy][iz+1] +
						                pfield_time[ix][iy][iz-1] - 2.0f * pfield_time[ix][iy][iz]);

						 pfield_timePlus[ix][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);

					}
				}
			 }
		 }
		 
		 // High-y buffer, ascending like the high-x pass.
		 if ( ymax == numY - buff )
		 {
			  for(int iy = numY - buff; iy < numY; iy++)
			{
				 for(int ix = 1; ix < numX-1; ix++)
				{
					 for(int iz = 1; iz < numZ-1; iz++)
					{
						 float v0 = vel[ix][iy][iz];
						 
						 float r = (float)(v0 * scalar);
						 
						 double term1 = r*(pfield_timePlus[ix][iy-1][iz]-
						                    (pfield_timeMinus[ix][iy-1][iz]-pfield_timeMinus[ix][iy][iz]));

						 double term2 = -(pfield_timeMinus[ix][iy-1][iz] + pfield_timePlus[ix][iy-1][iz]
						         - 2.0f * pfield_time[ix][iy-1][iz]) -(pfield_timeMinus[ix][iy][iz] -
						         2.0f * pfield_time[ix][iy][iz]);

						 double term3 = 0.5 * r * r * ( pfield_time[ix+1][iy-1][iz] + pfield_time[ix-1][iy-1][iz]
						         - 2.0f * pfield_time[ix][iy-1][iz] + pfield_time[ix][iy-1][iz+1] +
						         pfield_time[ix][iy-1][iz-1] - 2.0f * pfield_time[ix][iy-1][iz]

						                + pfield_time[ix+1][iy][iz] + pfield_time[ix-1][iy][iz]
						                - 2.0f * pfield_time[ix][iy][iz] +pfield_time[ix][iy][iz+1] +
						                pfield_time[ix][iy][iz-1] - 2.0f * pfield_time[ix][iy][iz]);

						 pfield_timePlus[ix][iy][iz] = (float)(term1 + term2 + term3) / (1.0f + r);
						 
					}
				}
			 }
		 }
		 
		 // corners!
		  if ( (xmin == buff) && (zmin == buff) )
		 {
			  // Each of these blocks sets one grid edge line where two faces meet, here x = 0 and
			  // z = 0 along y, from the inward diagonal neighbour (1, 1) at the same y: p+ = (r
			  // (p+diag + pdiag - pedge) + pdiag + pedge - p+diag) / (1 + r). It reads p+ at the
			  // diagonal, so it must follow the face passes. The loop stops at numY-2.
			  for(int iy = 0; iy < numY-1; iy++)
			{            
			    float r = (float)(vel[0][iy][0] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[1][iy][1] + pfield_time[1][iy][1] - pfield_time[0][iy][0]);
				 
				 float spatialTerm = pfield_time[1][iy][1] + pfield_time[0][iy][0]
												   - pfield_timePlus[1][iy][1];

				 pfield_timePlus[0][iy][0] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 // x = numX-1, z = 0 edge, read from the diagonal at (numX-2, 1).
		 if ( (xmax == numX - buff) && (zmin == buff) )
		 {
			  for(int iy = 0; iy < numY-1; iy++)
			{            
			    float r = (float)(vel[numX-1][iy][0] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[numX-2][iy][1] + pfield_time[numX-2][iy][1] - pfield_time[numX-1][iy][0]);
				 
				 float spatialTerm = pfield_time[numX-2][iy][1] + pfield_time[numX-1][iy][0]
																- pfield_timePlus[numX-2][iy][1];

				 pfield_timePlus[numX-1][iy][0] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 // x = 0, z = numZ-1 edge; its condition needs zmax to have reached the high-z buffer.
		 if ( (xmin == buff) && (zmax == numZ - buff) )
		 {
			  for(int iy = 0; iy < numY-1; iy++)
			{            
			    float r = (float)(vel[0][iy][numZ-1] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[1][iy][numZ-2] + pfield_time[1][iy][numZ-2] - pfield_time[0][iy][numZ-1]);
				 
				 float spatialTerm = pfield_time[1][iy][numZ-2] + pfield_time[0][iy][numZ-1]
															   - pfield_timePlus[1][iy][numZ-2];

				 pfield_timePlus[0][iy][numZ-1] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 // x = numX-1, z = numZ-1 edge, read from (numX-2, numZ-2).
		 if ( (xmax == numX - buff) && (zmax == numZ - buff) )
		 {
			  for(int iy = 0; iy < numY-1; iy++)
			{            
			    float r = (float)(vel[numX-1][iy][numZ-1] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[numX-2][iy][numZ-2] + pfield_time[numX-2][iy][numZ-2] - pfield_time[numX-1][iy][numZ-1]);
				 
				 float spatialTerm = pfield_time[numX-2][iy][numZ-2] + pfield_time[numX-1][iy][numZ-1]
																	- pfield_timePlus[numX-2][iy][numZ-2];

				 pfield_timePlus[numX-1][iy][numZ-1] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 // Edge lines along x: y = 0 and z = 0, read from the diagonal (ix, 1, 1) for ix up to
		 // numX-2.
		 if ( (ymin == buff) && (zmin == buff) )
		 {
			  for(int ix = 0; ix < numX-1; ix++)
			{            
			    float r = (float)(vel[ix][0][0] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[ix][1][1] + pfield_time[ix][1][1] - pfield_time[ix][0][0]);
				 
				 float spatialTerm = pfield_time[ix][1][1] + pfield_time[ix][0][0]
																- pfield_timePlus[ix][1][1];

				 pfield_timePlus[ix][0][0] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (ymax == numY - buff) && (zmin == buff) )
		 {
			  for(int ix = 0; ix < numX-1; ix++)
			{            
			    float r = (float)(vel[ix][numY-1][0] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[ix][numY-2][1] + pfield_time[ix][numY-2][1] - pfield_time[ix][numY-1][0]);
				 
				 float spatialTerm = pfield_time[ix][numY-2][1] + pfield_time[ix][numY-1][0]
															   - pfield_timePlus[ix][numY-2][1];

				 pfield_timePlus[ix][numY-1][0] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (ymin == buff) && (zmax == numZ - buff) )
		 {
			  for(int ix = 0; ix < numX-1; ix++)
			{            
			    float r = (float)(vel[ix][0][numZ-1] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[ix][1][numZ-2] + pfield_time[ix][1][numZ-2] - pfield_time[ix][0][numZ-1]);
				 
				 float spatialTerm = pfield_time[ix][1][numZ-2] + pfield_time[ix][0][numZ-1]
																- pfield_timePlus[ix][1][numZ-2];

				 pfield_timePlus[ix][0][numZ-1] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (ymax == numY - buff) && (zmax == numZ - buff) )
		 {
			  for(int ix = 0; ix < numX-1; ix++)
			{            
			    float r = (float)(vel[ix][numY-1][numZ-1] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[ix][numY-2][numZ-2] + pfield_time[ix][numY-2][numZ-2] - pfield_time[ix][numY-1][numZ-1]);
				 
				 float spatialTerm = pfield_time[ix][numY-2][numZ-2] + pfield_time[ix][numY-1][numZ-1]
																- pfield_timePlus[ix][numY-2][numZ-2];

				 pfield_timePlus[ix][numY-1][numZ-1] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 // Edge lines along z, where the x and y faces meet, for iz from 0 to numZ-2.
		 if ( (xmin == buff) && (ymin == buff) )
		 {
			  for(int iz = 0; iz < numZ-1; iz++)
			{            
			    float r = (float)(vel[0][0][iz] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[1][1][iz] + pfield_time[1][1][iz] - pfield_time[0][0][iz]);
				 
				 float spatialTerm = pfield_time[1][1][iz] + pfield_time[0][0][iz]
																- pfield_timePlus[1][1][iz];

				 pfield_timePlus[0][0][iz] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (xmin == buff) && (ymax == numY - buff) )
		 {
			  for(int iz = 0; iz < numZ-1; iz++)
			{            
			    float r = (float)(vel[0][numY-1][iz] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[1][numY-2][iz] + pfield_time[1][numY-2][iz] - pfield_time[0][numY-1][iz]);
				 
				 float spatialTerm = pfield_time[1][numY-2][iz] + pfield_time[0][numY-1][iz]
																- pfield_timePlus[1][numY-2][iz];

				 pfield_timePlus[0][numY-1][iz] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (xmax == numX - buff) && (ymin == buff) )
		 {
			  for(int iz = 0; iz < numZ-1; iz++)
			{            
			    float r = (float)(vel[numX-1][0][iz] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[numX-2][1][iz] + pfield_time[numX-2][1][iz] - pfield_time[numX-1][0][iz]);
				 
				 float spatialTerm = pfield_time[numX-2][1][iz] + pfield_time[numX-1][0][iz]
																- pfield_timePlus[numX-2][1][iz];

				 pfield_timePlus[numX-1][0][iz] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
		 
		 if ( (xmax == numX - buff) && (ymax == numY - buff) )
		 {
			  for(int iz = 0; iz < numZ-1; iz++)
			{            
			    float r = (float)(vel[numX-1][numY-1][iz] * scalar);
							  
				 float timeTerm = r * ( pfield_timePlus[numX-2][numY-2][iz] + pfield_time[numX-2][numY-2][iz] - pfield_time[numX-1][numY-1][iz]);
				 
				 float spatialTerm = pfield_time[numX-2][numY-2][iz] + pfield_time[numX-1][numY-1][iz]
																- pfield_timePlus[numX-2][numY-2][iz];

				 pfield_timePlus[numX-1][numY-1][iz] = (1.0f/(1.0f+r)) * (timeTerm + spatialTerm);
			
			}
		 } 
        
        // add the source
        pfield_timePlus[m_shotIndexX][m_shotIndexY][m_shotIndexZ] += 1e3 *
        													sourceWavelet(m_currentTime);
	}
	catch(Exception error)
	{
		// Exceptions are printed and swallowed, so propagate still advances the time and goes on
		// to the next step.
		error.printStackTrace();
	}   
	}

	/**
	 * Builds the three taper arrays for the model's grid: 1.0 inside, with a Gaussian falloff
	 * within boundarySize nodes of the low-z face and of both x and both y faces.
	 */
	public void prepareSponge(Model3D model, int boundarySize, double taperConstant)
	{
	try
	{
		int numX = model.nodeCountX();
		int numZ = model.nodeCountZ();
		int numY = model.nodeCountY();
		
		// Stored for the kernels and for the weight count in prepareForPropagation; call this
		// first so both use the same width.
		m_boundary = boundarySize;
		
		// Reallocated only when the size differs, so repeated calls on the same grid reuse the
		// arrays; every entry is rewritten below either way.
		if (m_spongeX.length != numX)
			m_spongeX = new float[numX];
		
		if (m_spongeZ.length != numZ)
			m_spongeZ = new float[numZ];
		
		if (m_spongeY.length != numY)
			m_spongeY = new float[numY];
		
		float sponge = 0.9995f;
		
		for(int iz = 0; iz < numZ; iz++)
		{
			m_spongeZ[iz] = 1.0f; // inner region is 1.0 on all axis
			
			// only filter at top
			if (iz < boundarySize)
			{
				// Gaussian taper exp(-(a d)^2), where d runs from boundarySize at the edge down to
				// 1 at the inner end. With a = 0.015 and boundarySize 10, iz = 0 gives
				// exp(-0.0225), about 0.978, and iz = 9 gives exp(-0.000225), about 0.9998. These
				// factors are applied every step, so the damping accumulates.
				double difference = boundarySize - iz; // cells from the inner edge
				double exp = taperConstant * difference;
				double exp_squared = exp * exp;
				m_spongeZ[iz] = (float)(Math.exp(-exp_squared));
			}
		}
		
		for(int ix = 0; ix < numX; ix++)
		{
			m_spongeX[ix] = 1.0f; // inner region is 1.0 on all axis
			
			// left boundary
			if (ix < boundarySize)
			{
				double difference = boundarySize - ix; // cells from the inner edge
				double exp = taperConstant * difference;
				double exp_squared = exp * exp;
				m_spongeX[ix] = (float)(Math.exp(-exp_squared));
			}
			
			// right boundary
			if (ix >= numX-boundarySize)
			{
				// On the far side, d = ix - (numX - boundarySize - 1), which is 1 at ix = numX -
				// boundarySize and boundarySize at ix = numX - 1, mirroring the near side. If
				// boundarySize exceeds half the grid, both branches apply and this later one wins.
				double difference = ix - ((numX-boundarySize) - 1); // cells from the inner edge
				double exp = taperConstant * difference;
				double exp_squared = exp * exp;
				m_spongeX[ix] = (float)(Math.exp(-exp_squared));
			}
		}
		
		for(int iy = 0; iy < numY; iy++)
		{
			m_spongeY[iy] = 1.0f; // inner region is 1.0 on all axis
			
			// left boundary
			if (iy < boundarySize)
			{
				double difference = boundarySize - iy; // cells from the inner edge
				double exp = taperConstant * difference;
				double exp_squared = exp * exp;
				m_spongeY[iy] = (float)(Math.exp(-exp_squared));
			}
			
			// right boundary
			if (iy >= numY-boundarySize)
			{
				// y is tapered on both sides exactly like x.
				double difference = iy - ((numY-boundarySize) - 1); // cells from the inner edge
				double exp = taperConstant * difference;
				double exp_squared = exp * exp;
				m_spongeY[iy] = (float)(Math.exp(-exp_squared));
			}
		}
	}
	catch(Exception error)
	{
		error.printStackTrace();
	}
	}
}
