/*
 * Simulates a 3D acoustic wavefield on a Model3D grid with an explicit second-order
 * finite-difference scheme. prepareForPropagation must run first to snap the shot to a node, scale
 * the time step and zero the pressure arrays. prepareSponge must then run with the same model so
 * the per-axis damping arrays match the node counts, or propagate throws. propagate repeats
 * pfieldStep2Order, which rotates the three pressure time levels held as named arrays in the
 * model, damps them, injects the source wavelet and computes the next level. Field data lives in
 * the model, while the solver keeps the sponge arrays, the shot indices and the clock.
 */
package com.BrasaLin.WaveEquation;

public class AcousticAnisoNSG3D
{
	protected int m_numX;
	protected int m_numZ;
	protected int m_numY;
	
	/**
	 * Per-axis damping factors of length 2 until prepareSponge resizes them; a node's damping is
	 * the product of its three axis factors.
	 */
	protected float [] m_spongeX = new float [2];
	protected float [] m_spongeZ = new float [2];
	protected float [] m_spongeY = new float [2];

	protected double m_epsilon = 0.9;
	protected double m_delta = 0.02;

	protected double m_timeStep = 0.00025;
	public double m_currentTime;
	
	public void prepareForPropagation(Model3D model, double shotX, double shotY, double shotZ, double timeStep)
	{
		try
		{
			int numX = model.nodeCountX();
			int numZ = model.nodeCountZ();
			int numY = model.nodeCountY();
			
			shotX -= model.originX();
			shotY -= model.originY();
			shotZ -= model.originZ();
			
			m_currentTime = 0.0;
			// The given step is scaled by 0.001, so 0.25 becomes 0.00025, the same scale as the
			// default.
			m_timeStep = 0.001*timeStep;

			// Rounds to the nearest node and clamps into the grid: with spacing 25, an offset of
			// 60 gives (int)(0.5+2.4)=2, and any negative offset gives 0.
			m_shotIndexX = (int)(0.5+shotX/model.nodeSpacing());
			m_shotIndexX = Math.max(0, m_shotIndexX);
			m_shotIndexX = Math.min(numX-1, m_shotIndexX);

			m_shotIndexZ = (int)(0.5+shotZ/model.nodeSpacing());
			m_shotIndexZ = Math.max(0, m_shotIndexZ);
			m_shotIndexZ = Math.min(numZ-1, m_shotIndexZ);

			m_shotIndexY = (int)(0.5+shotY/model.nodeSpacing());
			m_shotIndexY = Math.max(0, m_shotIndexY);
			m_shotIndexY = Math.min(numY-1, m_shotIndexY);

			// All three time levels start at zero so the first step begins from a quiet field;
			// array_setValue also creates these arrays if they are missing.
			model.array_setValue("pfield_time", 		  	(float)0.0);
			model.array_setValue("pfield_timeMinus",   	(float)0.0);
			model.array_setValue("pfield_timePlus",    (float)0.0);

			// Fetching Velocity creates a zero-filled array when the model has none, so later
			// steps always find one.
			model.array_get("Velocity");
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}
	public void propagate(Model3D model, double totalRunTime, int method) throws Exception
	{
		try
		{
			int numX = model.nodeCountX();
			int numZ = model.nodeCountZ();
			int numY = model.nodeCountY();

			// array_get creates any of these arrays that are absent.
			float [][][] pqSum      = model.array_get("pqSum");
			float [][][] pfield     = model.array_get("pfield_time");
			float [][][] qfield     = model.array_get("qfield_time");

			// Model3D node counts are never below 3, so these checks fail while the sponge arrays
			// keep their initial length 2, that is, until prepareSponge has run for this model's
			// sizes.
			if (numX != m_spongeX.length)										throw new Exception("numX != m_spongeX.length");
			if (numZ != m_spongeZ.length || numY != m_spongeY.length)	throw new Exception("numZ or numY != m_spongeZ.length");

			// Only method 0 advances the field; any other value returns after the checks.
			if (method == 0)
			{
				// Run time is scaled by 0.001 like the step, and the quotient is truncated: 1000
				// with a step of 0.0005 gives 1.0/0.0005 = 2000 steps.
				int numSteps = (int)(0.001*totalRunTime/m_timeStep);

				for (int step=0; step<numSteps; step++)
				{
					pfieldStep2Order(model);
					m_currentTime += m_timeStep;
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}	
	/**
	 * Static, so it counts sourceWavelet calls across every instance.
	 */
	protected static long m_stepper = 0;
	
	
	/**
	 * Returns a cosine under a Gaussian envelope, symmetric about the peak time 0.020, where it
	 * equals 1. Beta makes the envelope 0.2 at a distance of 0.04 from the peak, because 0.04
	 * squared is 0.0016.
	 */
	public static float sourceWavelet(double time)
	{
		try
		{
			double Alpha = 157.07963267948966;
			double Beta = -Math.log(0.2)/0.0016;
			double peakTime = 0.020;
					
			double DT = Math.abs(peakTime-time);		
			double s = Math.cos(Alpha*DT)*Math.exp(-Beta*DT*DT);
			m_stepper++;
			return (float)s;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return 0.0f;
	}	
	protected int m_shotIndexX;
	protected int m_shotIndexZ;
	protected int m_shotIndexY;

	public void pfieldStep2Order(Model3D model)
	{
		try
		{
			int numX = model.nodeCountX();
			int numZ = model.nodeCountZ();
			int numY = model.nodeCountY();
			double nodeSpacing = model.nodeSpacing();

			float [][][] pfield_timePlus  = model.array_get("pfield_timePlus");
			float [][][] pfield_time      = model.array_get("pfield_time");
			float [][][] pfield_timeMinus = model.array_get("pfield_timeMinus");

			float [][][] qfield_time = model.array_get("qfield_time");

			float [][][] vel     = model.array_get("Velocity");
			float [][][] delta 	= model.array_get("Delta");
			float [][][] epsilon = model.array_get("Epsilon");

			float max = 0.0f;
			
			// First pass shifts the time levels: the old current level becomes the previous one,
			// and the last computed level, times the sponge, becomes current. It must precede the
			// stencil below, which reads the new current level.
			for (int ix=0; ix<numX; ix++)
			{
				for (int iy=0; iy<numY; iy++)
				{
					float tmax = 0.0f;
					for (int iz=0; iz<numZ; iz++)
					{
						float total = m_spongeX[ix]*m_spongeZ[iz]*m_spongeY[iy];

						pfield_timeMinus[ix][iy][iz] = pfield_time[ix][iy][iz];

						pfield_time[ix][iy][iz] = total*pfield_timePlus[ix][iy][iz];

						max = Math.max(max, Math.abs(pfield_time[ix][iy][iz]));
						tmax = Math.max(tmax, Math.abs(pfield_time[ix][iy][iz]));
					}
				}
			}
			// The source is written after damping so it is not attenuated, and into both levels so
			// the time term at the shot node reduces to the source value itself (2s - s).
			pfield_timeMinus[m_shotIndexX][m_shotIndexY][m_shotIndexZ] = 1000*sourceWavelet(m_currentTime);
			pfield_time[m_shotIndexX][m_shotIndexY][m_shotIndexZ] = 1000*sourceWavelet(m_currentTime);

			// Dividing by the spacing here makes coeff1 equal (v*dt/h)^2: v=2000, dt=0.00025 and
			// h=25 give 0.02 squared, 0.0004.
			double timeStep = m_timeStep/nodeSpacing;

			int junk = 0;
			// Face nodes are skipped because the stencil reaches one node each way; their
			// next-level values keep what they held, which is zero after prepareForPropagation.
			for (int ix=1; ix<numX-1; ix++)
			{
				for (int iy=1; iy<numY-1; iy++)
				{
					for (int iz=1; iz<numZ-1; iz++)
					{
						float v0 = vel[ix][iy][iz];
						float coeff1 = (float)(v0*v0*timeStep*timeStep);
						
						float timeTerm = 2*pfield_time[ix][iy][iz] - pfield_timeMinus[ix][iy][iz];
						float xterm = pfield_time[ix+1][iy][iz] - 2*pfield_time[ix][iy][iz] + pfield_time[ix-1][iy][iz];
						float yterm = pfield_time[ix][iy+1][iz] - 2*pfield_time[ix][iy][iz] + pfield_time[ix][iy-1][iz];
						float zterm = pfield_time[ix][iy][iz+1] - 2*pfield_time[ix][iy][iz] + pfield_time[ix][iy][iz-1];
						
						
						// Leapfrog update: 2p minus the previous level, plus the coefficient times
						// the seven-point Laplacian formed by the three second differences.
						pfield_timePlus[ix][iy][iz]  = timeTerm + coeff1*(xterm + yterm + zterm);
						
						if (ix == m_shotIndexX && iy==m_shotIndexY)
						{
							junk = 0;
						}
					}
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}		
	/**
	 * Advances an auxiliary field q with the same shift-and-damp first pass. It then updates nodes
	 * at least two from every face, driven by the x and z second differences of p+q and scaled by
	 * 2*(0.25-0)/h^2 = 0.5/h^2 from the fixed local values. There is no y term and no source.
	 */
	public void qfieldStep2Order(Model3D model)
	{
		try
		{
			int numX = model.nodeCountX();
			int numZ = model.nodeCountZ();
			int numY = model.nodeCountY();
			double nodeSpacing = model.nodeSpacing();

			float [][][] qfield_timePlus  = model.array_get("qfield_timePlus");
			float [][][] qfield_time      = model.array_get("qfield_time");
			float [][][] qfield_timeMinus = model.array_get("qfield_timeMinus");

			float [][][] pfield_time = model.array_get("pfield_time");

			float [][][] vel     = model.array_get("Velocity");
			float [][][] delta 	= model.array_get("Delta");
			float [][][] epsilon = model.array_get("Epsilon");

			float max = 0;
			for (int ix=0; ix<numX; ix++)
			{
				for (int iz=0; iz<numZ; iz++)
				{
					for (int iy=0; iy<numY; iy++)
					{
						float total = m_spongeX[ix]*m_spongeZ[iz]*m_spongeY[iy];
						
						qfield_timeMinus[ix][iy][iz] = qfield_time[ix][iy][iz];
						qfield_time[ix][iy][iz]      = total*qfield_timePlus[ix][iy][iz];
						
						max = Math.max(max, Math.abs(qfield_time[ix][iy][iz]));
					}				
				}
			}
		
			
			double timeStep = m_timeStep;
			
			for (int ix=2; ix<numX-2; ix++)
			{
				for (int iz=2; iz<numZ-2; iz++)
				{
					for (int iy=2; iy<numY-2; iy++)
					{
						float v0 = vel[ix][iy][iz];
						float delta_local = 0;
						float epsilon_local = (float)0.25;

						qfield_timePlus[ix][iy][iz] = (float)(2*qfield_time[ix][iy][iz] - qfield_timeMinus[ix][iy][iz] + 
																	v0*v0*timeStep*timeStep*(2*(epsilon_local - delta_local)/(nodeSpacing*nodeSpacing)*
																			(pfield_time[ix+1][iy][iz]  -2*pfield_time[ix][iy][iz]+pfield_time[ix-1][iy][iz]+
																			qfield_time[ix+1][iy][iz] -2*qfield_time[ix][iy][iz]+qfield_time[ix-1][iy][iz]+
																			pfield_time[ix][iy][iz+1]-2*pfield_time[ix][iy][iz]+pfield_time[ix][iy][iz-1]+
																			qfield_time[ix][iy][iz+1]-2*qfield_time[ix][iy][iz]+qfield_time[ix][iy][iz-1])));
					}
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}
	/**
	 * Reallocates each damping array only when its length differs from the node count. Each factor
	 * is 1 inside and exp(-(taperConstant*d)^2) within boundarySize nodes of an edge, where d
	 * grows from 1 at the innermost tapered node to boundarySize at the face. X and Y taper at
	 * both ends, Z only at low indices. For boundarySize 20 and taper 0.015 the face factor is
	 * exp(-0.09), about 0.914.
	 */
	public void prepareSponge(Model3D model, int boundarySize, double taperConstant)
	{
		try
		{
			int numX = model.nodeCountX();
			int numZ = model.nodeCountZ();
			int numY = model.nodeCountY();
			
			if (m_spongeX.length != numX)
			{
				m_spongeX = new float [numX];
			}
			if (m_spongeZ.length != numZ)
			{
				m_spongeZ = new float [numZ];
			}
			if (m_spongeY.length != numY)
			{
				m_spongeY = new float [numY];
			}
			
			float sponge = 0.9995f;
			
			for (int iz=0; iz<numZ; iz++)
			{
				m_spongeZ[iz] = 1.0f;

				if (iz < boundarySize)
				{
					double difference = boundarySize-iz + 0.0;
					double exp = taperConstant*difference;
					double exp_squared = exp*exp;
					m_spongeZ[iz] = (float)Math.exp(-exp_squared);
				}
			}
			
			for (int ix=0; ix<numX; ix++)
			{
				m_spongeX[ix] = 1.0f;

				if (ix < boundarySize)
				{
					double difference = boundarySize-ix + 0.0;
					double exp = taperConstant*difference;
					double exp_squared = exp*exp;
					m_spongeX[ix] = (float)Math.exp(-exp_squared);
				}
				// High-end distance mirrors the low end: with numX 100 and boundarySize 20, ix 80
				// gives d=1 and ix 99 gives d=20.
				if (ix >= (numX-boundarySize))
				{
					double difference = ix - (numX-boundarySize-1) + 0.0;
					double exp = taperConstant*difference;
					double exp_squared = exp*exp;
					m_spongeX[ix] = (float)Math.exp(-exp_squared);
				}				
			}
			for (int iy=0; iy<numY; iy++)
			{
				m_spongeY[iy] = 1.0f;

				if (iy < boundarySize)
				{
					double difference = boundarySize-iy + 0.0;
					double exp = taperConstant*difference;
					double exp_squared = exp*exp;
					m_spongeY[iy] = (float)Math.exp(-exp_squared);
				}
				if (iy >= (numY-boundarySize))
				{
					double difference = iy - (numY-boundarySize-1) + 0.0;
					double exp = taperConstant*difference;
					double exp_squared = exp*exp;
					m_spongeY[iy] = (float)Math.exp(-exp_squared);
				}				
			}
			return;
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return;
	}
}
