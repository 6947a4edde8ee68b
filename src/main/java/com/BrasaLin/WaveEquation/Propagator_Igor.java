/*
 * Steps a scalar wave field on a 3D grid using explicit second-order finite differences, with the
 * field arrays held in a Model3D and indexed [x][y][z]. Callers run prepareSponge first, so the
 * damping arrays match the node counts that propagate checks. They then run prepareForPropagation,
 * which sets dt, the shot node and zeroed p levels, and then propagate, which calls
 * pfieldStep2Order repeatedly and advances m_currentTime. qfieldStep2Order updates a second field
 * from the current p and q, but propagate steps only p.
 */
package com.BrasaLin.WaveEquation;

public class Propagator_Igor
{
    protected int m_numX;
	protected int m_numZ;
	protected int m_numY;
	
    /**
     * Damping factors along each axis, resized to the node count by prepareSponge; their product
     * scales every node each step.
     */
    protected float[] m_spongeX = new float[2];
    protected float[] m_spongeZ = new float[2];
    protected float[] m_spongeY = new float[2];
    
	protected double m_epsilon  = 0.9;    // Thompson epsilon parameter 
	protected double m_delta    = 0.02;   // Thompson delta parameter 
	protected double m_timeStep = 0.00025; // Numerical time step 

	/**
	 * Elapsed simulation time in seconds, zeroed by prepareForPropagation, increased after each p
	 * step, and passed to sourceWavelet.
	 */
	public double m_currentTime;
	/**
	 * Shot node indices, rounded from the shot position and clamped to the grid.
	 */
	protected int m_shotIndexX;
	protected int m_shotIndexZ;
	protected int m_shotIndexY;
    
    /**
     * Starts a new run: stores dt in seconds, finds the nearest node to the shot and zeroes all
     * three p time levels.
     */
    public void prepareForPropagation(Model3D param_model3D,
    							   double param_shotX,
    							   double param_shotY,
    							   double param_shotZ,
    							   double param_dt_ms)
	{
    	try
    	{
    		int numX = param_model3D.nodeCountX();
    		int numZ = param_model3D.nodeCountZ();
    		int numY = param_model3D.nodeCountY();
    		// Offsets the shot from the grid origin, so division by spacing yields a node index.
    		param_shotX -= param_model3D.originX();
    		param_shotY -= param_model3D.originY();
    		param_shotZ -= param_model3D.originZ();
    		
    		// The wavelet peaks at 0.02 s of this clock, so resetting fixes when the peak arrives.
    		m_currentTime = 0.0;
    		
    		// This is the dt (in seconds) to use for the propagation time
    		m_timeStep = 0.001 * param_dt_ms;
    		
    		// Calculate the shot nodes
    		m_shotIndexX = (int)(0.5 + param_shotX / param_model3D.nodeSpacing());
    		// Rounds, then clamps into range: with spacing 10, shotY 96 gives 10.1 and so node 10,
    		// and a position past the far edge becomes num-1.
    		m_shotIndexX = Math.max(0, m_shotIndexX);
    		m_shotIndexX =Math.min(numX - 1, m_shotIndexX);
    		m_shotIndexZ = (int)(0.5 + param_shotZ / param_model3D.nodeSpacing());
    		m_shotIndexZ = Math.max(0, m_shotIndexZ);  
    		m_shotIndexZ = Math.min(numZ - 1, m_shotIndexZ);   
    		m_shotIndexY = (int)(0.5 + param_shotY / param_model3D.nodeSpacing());
    		m_shotIndexY = Math.max(0, m_shotIndexY);  
    		m_shotIndexY = Math.min(numY - 1, m_shotIndexY);  

    		// Zero out the pfields
    		param_model3D.array_setValue("pfield_time", (float)0.0);
    		param_model3D.array_setValue("pfield_timeMinus", (float)0.0);
    		param_model3D.array_setValue("pfield_timePlus", (float)0.0);
    		
    		// Prepare the velocity array
    		param_model3D.array_get("Velocity");
    		
    	}
    	catch(Exception error)
    	{
    		// Only printed, so a failure part way leaves a mix of new and old settings.
    		error.printStackTrace();
    	}
	}
    
    /**
     * Advances the p field by whole steps covering param_deltaT_final milliseconds from its
     * current state.
     */
    public void propagate(Model3D param_model3D, double param_deltaT_final) throws Exception
    {
    	try
    	{
    		// Get/double check relevant dimensions and arrays
    		int numX = param_model3D.nodeCountX();
    		int numZ = param_model3D.nodeCountZ();
    		int numY = param_model3D.nodeCountY();
    		float[][][] pqSum = param_model3D.array_get("pqSum");
    		float[][][] pfield_time = param_model3D.array_get("pfield_time");
    		float[][][] qfield_time = param_model3D.array_get("qfield_time");
    		// Until prepareSponge resizes them, the sponge arrays have length 2 and this throws
    		// for other grid sizes.
    		if (numX != this.m_spongeX.length)
    			throw new Exception("numX != m_spongeX.length");
    		if (numZ != this.m_spongeZ.length || numY != this.m_spongeY.length)
    			throw new Exception("numZ or numY != m_spongeZ.length");
    			
    		// For example, 50 ms at a 0.0005 s step gives 0.05/0.0005, or 100 steps; any
    		// fractional remainder is dropped.
    		int numSteps = (int)(0.001 * param_deltaT_final / m_timeStep);

    		for(int s = 0; s < numSteps; ++s)
    		{
			    // Time levels persist in the model, so a later call continues from where this one
			    // ended.
			    pfieldStep2Order(param_model3D);

			    // Increment current time
			    m_currentTime += m_timeStep;
		    }
    		
    		return;
    	}
    	catch(Exception error)
    	{
    		error.printStackTrace();
    		
    		// Rethrows after printing, so the failure still reaches the caller.
    		throw error;
    	}
    }
    
    /**
     * Static call counter shared by all instances, incremented twice per p step.
     */
    protected static long m_stepper = 0;
    
    /**
     * Cosine times a Gaussian envelope, symmetric about 0.02 s.
     */
    public static float sourceWavelet(double param_time_sec)
    {
        try
        {
        	final double Alpha=157.07963267948966;
        	// Makes the envelope exactly 0.2 at 0.04 s from the centre, because 0.04 squared is
        	// 0.0016.
        	final double Beta=-Math.log(0.2)/0.0016;
        	final double T0=0.02;

        	final double DT = Math.abs(T0 - param_time_sec);
                
        	// At time 0.02 s the result is 1; away from it the envelope shrinks it toward 0.
        	double S = Math.cos(Alpha * DT) * Math.exp(-Beta * DT * DT);

        	++m_stepper;
        	
        	return (float)S;
        }
        catch (Exception error)
        {
        	error.printStackTrace();
        	return (float)0.0;
        }
    }
    
    /**
     * Performs one step. It shifts and damps the p levels, overwrites the shot node with the
     * source, and computes the next level at interior nodes.
     */
    public void pfieldStep2Order(Model3D param_model3D)
    {
    	try
    	{    	
    		// Get some globals
    		int numX = param_model3D.nodeCountX();
    		int numZ = param_model3D.nodeCountZ();
    		int numY = param_model3D.nodeCountY();
    		double nodeSpacing = param_model3D.nodeSpacing();

    		// Get/prepare the arrays
    		float[][][] pfield_timePlus = param_model3D.array_get("pfield_timePlus");
    		float[][][] pfield_time = param_model3D.array_get("pfield_time");
    		float[][][] pfield_timeMinus = param_model3D.array_get("pfield_timeMinus");
    		float[][][] qfield_time = param_model3D.array_get("qfield_time");
    		float[][][] vel = param_model3D.array_get("Velocity");
    		float[][][] delta = param_model3D.array_get("Delta");
    		float[][][] epsilon = param_model3D.array_get("Epsilon");
    		
    		// Shift the pfields back one time step and apply the sponge
    		float max = 0;
		
			float w;
			
			for (int xi=0; xi<numX; ++xi)
    		{
    			for (int yi=0; yi<numY; ++yi)  
    			{
    				float max_tmp = 0;
        			
    				for (int zi=0; zi<numZ; ++zi)
    				{
    					// Equal to 1 away from the borders and below 1 inside them; border nodes
    					// get the product of their axis factors.
    					w =  m_spongeX[xi]*m_spongeZ[zi]*m_spongeY[yi];
    					
    					// The current value must be saved as the previous level before it is
    					// replaced by the damped new level.
    					pfield_timeMinus[xi][yi][zi] = pfield_time[xi][yi][zi];
    					pfield_time[xi][yi][zi] = (w * pfield_timePlus[xi][yi][zi]);
    					
    					// track the maximum numeric values
    					max = (float)Math.max((double)max, (double)(Math.abs(pfield_time[xi][yi][zi])));
    					max_tmp = (float)Math.max((double)max_tmp, (double)(Math.abs(pfield_time[xi][yi][zi])));
    				}    				
    			}
    		}      		
    		
    		// place source at new time (modulate by wavelet)
			pfield_timeMinus[m_shotIndexX][m_shotIndexY][m_shotIndexZ]=
				(float)(1000.0 * sourceWavelet(m_currentTime));
			
			// Both levels take the same source value, so at the shot node twice current minus
			// previous equals it. Injecting after the shift keeps the source undamped.
			pfield_time[m_shotIndexX][m_shotIndexY][m_shotIndexZ]=
				(float)(1000.0 * sourceWavelet(m_currentTime));
			
    		// ___ Main work loop starts here

    		// Calculate the value that consistently appears in a bunch of equations
    		double bloch = m_timeStep / nodeSpacing;
    		
    		int junk = 0;
    		// iterate over the interior grid points, propagating the field forward in time
			for (int xi=1; xi<numX-1; ++xi)
			{
				// Interior limits keep the plus or minus one stencil in bounds; boundary faces of
				// pfield_timePlus keep their earlier values.
				for (int yi=1; yi<numY-1; ++yi)
				{
					for (int zi=1; zi<numZ-1; ++zi)
					{
						// determine the velocity value at this point.
						float v = vel[xi][yi][zi];
	    				float v2 = (v*v);
	    				
						// For v 1500, dt 0.0005 and spacing 5, bloch is 1e-4 and coeff1 is 0.0225.
						float coeff1 = (float)(v2 * bloch * bloch);
						float timeTerm = 2.0f*pfield_time[xi][yi][zi] - pfield_timeMinus[xi][yi][zi];
						float xterm = pfield_time[xi+1][yi][zi] - 2.0f*pfield_time[xi][yi][zi]
								+ pfield_time[xi-1][yi][zi];
						float yterm = pfield_time[xi][yi+1][zi] - 2.0f*pfield_time[xi][yi][zi]
								+ pfield_time[xi][yi-1][zi];
						float zterm = pfield_time[xi][yi][zi+1] - 2.0f*pfield_time[xi][yi][zi]
								+ pfield_time[xi][yi][zi-1];
		
						// Next value: the leapfrog time term plus coeff1 times the summed second
						// differences in x, y and z.
						pfield_timePlus[xi][yi][zi] = timeTerm + (coeff1 * (xterm+yterm+zterm));
	    				
	    				if (xi==m_shotIndexX && yi==m_shotIndexY)
	    				{
	    					junk = 0;
	    				}
	    				
					}
				}
			}
    	}
    	catch(Exception error)
    	{
    		error.printStackTrace();
    		
    		// The wrapper lets propagate end the run at the failing step.
    		throw new RuntimeException(error);
    	}
    }
    
    /**
     * Shifts and damps the q levels, then updates interior q from x and z second differences of p
     * plus q.
     */
    public void qfieldStep2Order(Model3D param_model3D)
    {
    	try
    	{
    		// Get some globals
    		int numX = param_model3D.nodeCountX();
    		int numZ = param_model3D.nodeCountZ();
    		int numY = param_model3D.nodeCountY();
    		double nodeSpacing = param_model3D.nodeSpacing();

    		// Get/prepare the arrays
    		float[][][] qfield_timePlus = param_model3D.array_get("qfield_timePlus");
    		float[][][] qfield_time = param_model3D.array_get("qfield_time");
    		float[][][] qfield_timeMinus = param_model3D.array_get("qfield_timeMinus");
    		float[][][] pfield_time = param_model3D.array_get("pfield_time");
    		float[][][] vel = param_model3D.array_get("Velocity");
    		float[][][] delta = param_model3D.array_get("Delta");
    		float[][][] epsilon = param_model3D.array_get("Epsilon");
    		
    		// Shift the qfields back one time step and apply the sponge
    		float max_tmp = 0;
    		for (int xi=0; xi<numX; ++xi)
    		{
    			for (int zi=0; zi<numZ; ++zi)
    			{
    				for (int yi=0; yi<numY; ++yi)
    				{
    					// The same damping weight as the p step uses.
    					float w = m_spongeX[xi]*m_spongeZ[zi]*m_spongeY[yi];
    					qfield_timeMinus[xi][yi][zi] = qfield_time[xi][yi][zi];
    					qfield_time[xi][yi][zi] = (w * qfield_timePlus[xi][yi][zi]);
    					max_tmp = (float)Math.max((double)max_tmp, 
    							(double)(Math.abs(qfield_time[xi][yi][zi])));
    				}
    			}
    		} 
    		
    		// ___ Main work loop starts here

    		// Calculate the value that consistently appears in a bunch of equations
    		double bloch = m_timeStep / nodeSpacing;
	    		
    		// iterate over all grid points, propagating the field forward in time
    		// (avoiding those in a buffer 2 points wide around the terrain edge
    		// for the stencil)
    		for (int xi=2; xi<numX-2; ++xi)
    		{
    			for (int zi=2; zi<numZ-2; ++zi)
    			{
    				for (int yi=2; yi<numY-2; ++yi)
    				{
    					// determine the velocity value at this point
    					float v = vel[xi][yi][zi];
	    				float v2 = (v*v);
	    				// fixed anisotropy values
	    				float dlt = (float) 0.0;
		        	    float eps = (float) 0.25;

						// Computed in double here, while the p step rounds its coefficient to
						// float.
						double coeff1 = v2 * bloch * bloch;
						// Example: eps 0.25 and dlt 0 give coeff2 = 0.5.
						double coeff2 = (float)2.0 * (eps - dlt);
						
						// second differences of p and q along x and z
						float f_stencil = pfield_time[xi+1][yi][zi] - 2.0f*pfield_time[xi][yi][zi] + pfield_time[xi-1][yi][zi]
								+ qfield_time[xi+1][yi][zi] - 2.0f*qfield_time[xi][yi][zi] + qfield_time[xi-1][yi][zi]
								+ pfield_time[xi][yi][zi+1] - 2.0f*pfield_time[xi][yi][zi] + pfield_time[xi][yi][zi-1]
								+ qfield_time[xi][yi][zi+1] - 2.0f*qfield_time[xi][yi][zi] + qfield_time[xi][yi][zi-1];
	    					    					    				
						// Leapfrog update for q; nodes within 2 of any face are not written.
						qfield_timePlus[xi][yi][zi] = (float)(
							(2*qfield_time[xi][yi][zi] -
		        			qfield_timeMinus[xi][yi][zi]) + coeff1 * (coeff2*f_stencil));
					}
				}
			}
    	}
    	catch(Exception error)
    	{
    		// Printed and swallowed, so callers cannot detect a partial update.
    		error.printStackTrace();
    	}
    }
    
    /**
     * Fills the axis factors as exp(-(taper*distance)^2) on param_absorbSize nodes: at the low end
     * of z and at both ends of x and y.
     */
    public void prepareSponge(Model3D param_model3D, int param_absorbSize, double param_taperCoef)
    {
    	try
    	{
    		// Get/double-check arrays
    		int numX = param_model3D.nodeCountX();
    		int numZ = param_model3D.nodeCountZ();
    		int numY = param_model3D.nodeCountY();
    		// New arrays only when the size changes; every entry is rewritten below.
    		if (m_spongeX.length != numX)
    			m_spongeX = new float[numX];
    		if (m_spongeZ.length != numZ)
    			m_spongeZ = new float[numZ];
    		if (m_spongeY.length != numY)
    			m_spongeY = new float[numY];
    		
    		float dampVal = (float) 0.9995; 
    		
    		for (int zi=0; zi<numZ; ++zi)	
    		{    			
    			// Default 1 means no damping away from the borders.
    			m_spongeZ[zi]=(float)1.0; 			

    			// modify the values near the top border
				if (zi<param_absorbSize)
				{		
					double zf, zgrading;				
					// absorbSize 10 and taper 0.02 give, at zi 0, a distance of 10, a grading of
					// 0.04 and a factor of about 0.961.
					zf = (double)(param_absorbSize - zi);						
					zgrading = param_taperCoef*zf ;
					zgrading *= zgrading;
					m_spongeZ[zi]=(float)Math.exp(-zgrading);
				}
    		}									
			
    		// Loop over x to prepare the x sponge
			for (int xi=0; xi<numX; ++xi)
			{	
				m_spongeX[xi]=(float)1.0; 				
				
				if (xi<param_absorbSize)
				{
					double xf, xgrading;
					xf = (double)(param_absorbSize-xi);						
					xgrading = param_taperCoef*xf; 
					xgrading *= xgrading;
					m_spongeX[xi]=(float)Math.exp(-xgrading);
				}
				// When absorbSize is more than half the axis, this later branch overwrites the
				// low-end value.
				if (xi>=(numX-param_absorbSize))
				{
					double xf, xgrading;
					// Distance is 1 at the first far border node and absorbSize at the last node.
					xf = (double)(xi - (numX-param_absorbSize-1));
					xgrading = param_taperCoef*xf;
					xgrading *= xgrading;
					m_spongeX[xi]=(float)Math.exp(-xgrading);
				}
			}	
    		
    		// Loop over y to prepare the y sponge
			for (int yi=0; yi<numY; ++yi)
			{	
				// Same two-ended taper along y.
				m_spongeY[yi]=(float)1.0; 				
				
				if (yi<param_absorbSize)
				{
					double yf, ygrading;
					yf = (double)(param_absorbSize-yi);						
					ygrading = param_taperCoef*yf; 
					ygrading *= ygrading;
					m_spongeY[yi]=(float)Math.exp(-ygrading);
				}
				if (yi>=(numY-param_absorbSize))
				{
					double yf, ygrading;
					yf = (double)(yi - (numY-param_absorbSize-1));
					ygrading = param_taperCoef*yf;
					ygrading *= ygrading;
					m_spongeY[yi]=(float)Math.exp(-ygrading);
				}
			}	
    	}
    	catch(Exception error)
    	{
    		// A failure leaves some sponge entries unset for this call.
    		error.printStackTrace();
    	}
    }
    
}
