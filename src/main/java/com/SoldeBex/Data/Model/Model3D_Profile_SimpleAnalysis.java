package com.SoldeBex.Data.Model;

import com.SoldeBex.Shared.ExceptionMonitor;

//This class assumes that x-axis is "horizontal distance along profile" and that the
//z-axis in "elevation above node 0" which means that it can be negative or positive.
public class Model3D_Profile_SimpleAnalysis
{
	final float MAX_TIME = 1e6f;
	protected int m_lowerIndex, m_upperIndex;
	protected float m_lowerWeight, m_upperWeight;
	/**
	 * Brackets z between two rows of column 0 using linear weights that sum to 1. For example,
	 * sizeZ=10 and z=23 give lower 2, upper 3, upperWeight 0.3 and lowerWeight 0.7. With
	 * updateTimes it also seeds the travel times from the source to both rows and marks them as
	 * coming from the shot.
	 */
	protected void prepZ(double z, boolean updateTimes)
	{
		try
		{
			// Depths at or above node 0 clamp to node 0 with zero time.
			if (z <= 0)
			{
				//Node 0 by extension..............................
				m_lowerIndex = 0;
				m_upperIndex = 0;
				m_lowerWeight = 1.0f;
				m_upperWeight = 0.0f;
				if (updateTimes)
				{
					m_time[0][m_lowerIndex] = 0.0f;
					m_time[0][m_upperIndex] = 0.0f;
					m_fromNodeZ[0][m_lowerIndex] = m_magicFromShot;
					m_fromNodeZ[0][m_upperIndex] = m_magicFromShot;
					m_fromNodeH[0][m_lowerIndex] = m_magicFromShot;
					m_fromNodeH[0][m_upperIndex] = m_magicFromShot;
				}//end if updateTimes
				return;
			}//end if z<=0

			//See if the z-value falls somewhere between nodes.................
			m_lowerIndex = (int)(z / m_sizeZ);
			// Depths in or past the last interval clamp to the last row. For example, numZ=5,
			// sizeZ=10 and z=45 give index 4.
			if (m_lowerIndex >= m_numZ - 1)
			{
				//Nearest to the last node............
				m_lowerIndex = m_numZ - 1;
				m_upperIndex = m_numZ - 1;
				m_lowerWeight = 1.0f;
				m_upperWeight = 0.0f;
				if (updateTimes)
				{
					m_time[0][m_lowerIndex] = 0.0f;
					m_time[0][m_upperIndex] = 0.0f;
					m_fromNodeZ[0][m_lowerIndex] = m_magicFromShot;
					m_fromNodeZ[0][m_upperIndex] = m_magicFromShot;
					m_fromNodeH[0][m_lowerIndex] = m_magicFromShot;
					m_fromNodeH[0][m_upperIndex] = m_magicFromShot;
				}//end if updateTimes
				return;
			}//end if z distance is beyond last node.............

			//Interpolate within the node range.........................
			m_upperIndex = m_lowerIndex + 1;
			double lowerZ = ((double)m_lowerIndex) * m_sizeZ;
			double upperZ = lowerZ + m_sizeZ;
			m_upperWeight = (float)((z - lowerZ) / m_sizeZ);
			m_lowerWeight = 1 - m_upperWeight;
			double vel = 0.5 * (m_velZ[0][m_lowerIndex] + m_velZ[0][m_upperIndex]);
			if (updateTimes)
			{

				// Each seeded time is the distance to that node over the mean velocity. For
				// example, z=23 with vel=2000 gives 0.0015 up and 0.0035 down.
				m_time[0][m_lowerIndex] = (float)((z - lowerZ) / vel);
				m_time[0][m_upperIndex] = (float)((upperZ - z) / vel);
				m_fromNodeZ[0][m_lowerIndex] = m_magicFromShot;
				m_fromNodeZ[0][m_upperIndex] = m_magicFromShot;
				m_fromNodeH[0][m_lowerIndex] = m_magicFromShot;
				m_fromNodeH[0][m_upperIndex] = m_magicFromShot;
			}//end if updateTimes

		}//end try
		catch(Exception error) { error.printStackTrace(); }

	}//end prepZ
	
	
	protected double m_lookupOffset[] = new double[10];
	protected double m_lookupAzimuth[] = new double[10];
	protected double m_lookupCos2[] = new double[10];
	protected double m_lookupSin2[] = new double[10];
	protected int [][] m_fromNodeZ = new int[3][3];
	protected int [][] m_fromNodeH = new int[3][3];
	protected Model3D_Profile m_profile;
	protected float [][] m_time;
	protected float [][] m_velZ;
	protected float [][] m_velH;
	protected float[][] m_slowZ;
	protected float[][] m_slowH;
	protected int m_numH;
	protected int m_numZ;
	protected double m_sizeH;
	protected double m_sizeZ;
	protected double m_originZ;
	/**
	 * In the origin arrays, m_magicFromShot marks nodes seeded directly from the source, and
	 * m_magicFromInvalid marks nodes not yet reached.
	 */
	protected int m_magicFromShot = -99;
	protected int m_magicFromInvalid = -999999;
	protected double m_minTime;
	public double minTime() { return m_minTime; }
	/**
	 * Resets every entry of the origin arrays to m_magicFromInvalid. When the column count or row
	 * count doesn't fit, both arrays are reallocated with 20 spare columns.
	 */
	protected void prepFromArrays()
	{
		try
		{
			//Ensure the dimensions............................
			boolean sizeOK = ((m_fromNodeZ.length >= m_numH) && (m_fromNodeZ[0].length == m_numZ));
			if (!sizeOK)
			{
				//Dimensions aren't good. Resize.................
				m_fromNodeZ = new int[m_numH + 20][m_numZ];
				m_fromNodeH = new int[m_numH + 20][m_numZ];
			}//end if !sizeOK
			
			for(int h = 0; h < m_fromNodeZ.length; h++)
			{
				for(int z = 0; z < m_fromNodeZ[0].length; z++)
				{
					m_fromNodeZ[h][z] = m_magicFromInvalid;
					m_fromNodeH[h][z] = m_magicFromInvalid;
				}//end for z
			}//end for h
		}//end try
		catch(Exception error) { error.printStackTrace(); }
	}//end prepFromArrays
	
	/**
	 * Runs a finite-difference wavefront sweep, column by column, and bilinearly interpolates the
	 * receiver time into m_minTime. Any exception is printed and swallowed, and on failure
	 * m_minTime is NaN.
	 */
	public void forward_method2(Model3D_Profile profile, double fromZ, double toZ)
	{
		try
		{
			m_minTime = Double.NaN;
			// Depths become relative to the profile origin before they are divided by the node
			// spacing.
			fromZ -= profile.originZ();
			toZ -= profile.originZ();
			
			m_profile = profile;
			m_numH = m_profile.NumNodesH;
			m_numZ = m_profile.nodeCountZ();
			m_time = m_profile.getDataArray("Time");
			m_velZ = m_profile.getDataArray("VelocityZ");
			m_velH = m_profile.getDataArray("VelocityH");
			m_sizeH = m_profile.nodeSpacing();
			// Both axes use the same spacing, so the cells are square.
			m_sizeZ = m_profile.nodeSpacing();
			
			m_originZ = m_profile.originZ();
			
			//Figure out the relevant node indexes for source and receiver.......................
			int sIndexZ = (int)(fromZ / m_sizeZ);
			int rIndexZ = (int)(toZ / m_sizeZ);
			
			//Adjust the size of things for the given spread parameters.............
			prepFromArrays();
			
			double Dh = profile.offset();

			//We'll model the direct arrivals between source and 
			//receiver at this offset and elevation...........................
			int maxIndexH = profile.maximumIndexH();

			//Set the receiver node location...................................
			double recX = Dh/m_sizeH;
			double recZ = toZ/m_sizeZ;
			
			//Initialize everything to a large value...........................
			for(int h = 0; h < m_numH; h++)
			{
				for(int iz = 0; iz < m_numZ; iz++)
				{
					// MAX_TIME marks unreached nodes, and the minimum test compares against it
					// exactly.
					m_time[h][iz] = MAX_TIME;
				}//end for iz
			}//end for h
			
			//Set up the slowness arrays...................................
			m_slowZ = new float[m_numH][m_numZ];
			m_slowH = new float[m_numH][m_numZ];
			
			for(int ih = 0; ih < m_numH; ih++)
			{
				for(int iz = 0; iz < m_numZ; iz++)
				{
					// Float division means a zero velocity yields infinite slowness instead of an
					// exception.
					m_slowH[ih][iz] = 1.0f/m_velH[ih][iz];
					m_slowZ[ih][iz] = 1.0f/m_velZ[ih][iz];
				}//end for iz
			}//end for ih
				
			//Populate the first column around the source node......................
			prepZ(fromZ, true);
			
			//Based on these constraints, fill in the downgoing travel times...............
			for (int n = m_lowerIndex - 1; n >= 0; n--)
			{
				// Extends column 0 away from the source by adding one vertical interval time per
				// row.
				m_time[0][n] = m_time[0][n+1] + (float)m_sizeZ/m_velZ[0][n];
			}//end for n
			
			for (int n = m_upperIndex + 1; n < m_numZ; n++)
			{
				m_time[0][n] = m_time[0][n-1] + (float)m_sizeZ/m_velZ[0][n];
			}//end for n
				
			//Get the average velocity at source location..................
			int initColumn = 5;
			for(int h = 1; h < initColumn; h++)
			{
				double vz = (m_lowerWeight * m_velZ[0][m_lowerIndex] + m_upperWeight * m_velZ[0][m_upperIndex]);
				double vh = (m_lowerWeight * m_velH[0][m_lowerIndex] + m_upperWeight * m_velH[0][m_upperIndex]);
				
				//Find the wavefront Travel times in the first few columns..........
				for(int iz1 = 0; iz1 < m_numZ; iz1++)
				{
					
					double vz1 = m_velZ[h][iz1];
					double vh1 = m_velH[h][iz1];

					double z1 = iz1*m_sizeZ;
					double dz = z1 - fromZ;
					double dx = h * m_sizeH;
					// For example, dx=20, dz=0 and vh1=2000 give 0.01.
					m_time[h][iz1] = (float)Math.sqrt(dx*dx / (vh1 * vh1) + dz*dz / (vz1 * vz1));						
				}//end for iz1
			}//end for h

		
			//Solve for the direct wave next column..................................................
			//Process outward by "radius" from the source...........................
			m_minimum = new boolean[m_numZ];
			for(int h = initColumn; h < m_numH; h++)
			{
				// The search band grows by one row per column around the source row. It stays off
				// the first and last rows so that n-1 and n+1 are valid indices.
				int topC = Math.max(1, sIndexZ - h);
				int botC = Math.min(m_numZ - 2, sIndexZ + h);
				float [] priorTime = m_time[h-1];
				
				//Find local minimum values.......................................
				for(int n = 0; n <= m_numZ - 1; n++)
					m_minimum[n] = false;
				
				for(int n = topC; n <= botC; n++)
				{
					// A row counts as a minimum if its time is no greater than both neighbours in
					// the previous column. MAX_TIME is excluded, so unreached rows never seed the
					// sweep.
					boolean min1 = (priorTime[n] <= priorTime[n+1]);
					boolean min2 = (priorTime[n] <= priorTime[n-1]); 
					if ( min1 && min2 && (priorTime[n] != MAX_TIME))
					{
						m_minimum[n] = true;
						computeMinima(h, n);
					}//end if true minimum
				}//end for n
				
				//Scan downward using global local minima..........................
				for(int n = 0; n < m_numZ; n++)
				{
					//Scan downward around a local minimum.............................
					if (m_minimum[n])
					{
						// From each minimum, walk downward while the previous-column times keep
						// increasing, updating each node from the one above it.
						for(int step = 1; priorTime[n+step] > priorTime[n+step-1] && n+step < m_numZ - 1; step++)
						{
							updateCorner(h, n+step, -1);
						}// end for step

					}//end if n is a local minimum
				}//end for n

				//Scan upward around each local minimum............................
				for(int n = m_numZ - 1; n >= 0; n--)
				{
					//Work upward around local minimum.............................
					if (m_minimum[n])
					{
						//Scan upward................................
						for(int step = 1; m_minimum[n - step] == false && n - step > 0; step++)
						{
							// Walk upward until another minimum or row 1 is reached, updating each
							// node from the one below it.
							updateCorner(h, n - step, 1);
						}//end for step
					}//end if node is local minimum
				}//end for if scanning upward
			}//end for h
				
			//Bilinear interpolation of the travel time at the receiver.........
			double x = recX;
			double z = recZ;
			
			double x0 = maxIndexH;
			double x1 = x0 + 1;
			double z0 = rIndexZ;
			double z1 = z0 + 1;
			
			double t00 = m_time[maxIndexH][rIndexZ];
			double t10 = m_time[maxIndexH + 1][rIndexZ];
			double t01 = m_time[maxIndexH][rIndexZ + 1];
			double t11 = m_time[maxIndexH + 1][rIndexZ + 1];
			
			double denom = (x1 - x0)*(z1 - z0);
			double tRec = (t00 * (x1 - x)*(z1 - z)
					+ t10 * (x - x0)*(z1 - z)
					+ t01 * (x1 - x)*(z - z0)
					+ t11 * (x - x0)*(z - z0));
					
			tRec /= denom;
			m_minTime = tRec;
			

		}//end try
		catch(Exception error) { error.printStackTrace(); }
	}
	
	/**
	 * Lowers the time at (x, z) using three known corners: the diagonal (x-1, z+dz), the same
	 * column (x, z+dz) and the previous column (x-1, z). Slowness is averaged over the four cell
	 * corners. The stored time only ever decreases.
	 */
	protected void updateCorner(int x, int z, int dz) throws Exception
	{
		try
		{
			double sHave = 0.25 * (m_slowH[x-1][z] + m_slowH[x][z] + m_slowH[x][z + dz] + m_slowH[x-1][z + dz]);
			double sZave = 0.25 * (m_slowZ[x-1][z] + m_slowZ[x][z] + m_slowZ[x][z + dz] + m_slowZ[x-1][z + dz]);
			double S1 = sHave * sHave + sZave * sZave;
			double S2 = sHave * sHave - sZave * sZave;
			double S3 = 2 * sHave * sZave;
			
			double t0 = m_time[x - 1][z + dz];
			double t1 = m_time[x][z + dz];
			double t2 = m_time[x - 1][z];
			
			// A non-positive radical means the time difference along the column is too large for
			// this cell's slowness. The else branch then falls back to the smallest of the
			// vertical, horizontal and diagonal straight-step times.
			double rad = (m_sizeH * m_sizeH * S1 - Math.pow((t2 - t1),2.0));
			
			//Ensure the radical is positive................
			if (rad > 0)
			{
				float temp = (float)(t0 +
						S2/S1 * (t1 - t2) +
						S3/S1 * Math.sqrt(rad));
				
				m_time[x][z] = Math.min(temp, m_time[x][z]);
			}//end if rad
			else
			{
				//Some other method..................................
				double tv = t1 + m_sizeZ * 0.5 * (m_slowZ[x][z] + m_slowZ[x][z+dz]);
				double th = t2 + m_sizeH * 0.5 * (m_slowH[x][z] + m_slowH[x-1][z]);
				double td = t0 + Math.sqrt(sHave*sHave*m_sizeH*m_sizeH + sZave*sZave*m_sizeZ*m_sizeZ);
				
				double temp = Math.min(td, Math.min(tv, th));
				m_time[x][z] = (float)Math.min(temp, m_time[x][z]);
			}//end else use another method
		}//end try
		catch(Exception ex)
		{
			//Add to error monitor and rethrow..............................
			ExceptionMonitor.add(ex);
			// The exception is recorded and rethrown, which aborts the whole sweep in
			// forward_method2.
			throw ex;
		}//end catch
	}//end updateCorner method

	protected boolean [] m_minimum;
	/**
	 * Sets the time at a local-minimum row from the previous column. Edge rows have only one
	 * neighbour, and interior rows use both neighbours in column x-1. Unlike updateCorner, this
	 * overwrites the time rather than taking a minimum.
	 */
	protected void computeMinima(int x, int z) throws Exception
	{
		try
		{
			if (z == 0)
			{
				//On the left edge........................................
				double sHave = 0.5 * (m_slowH[x-1][z] + m_slowH[x][z]);
				double sZave = 0.5 * (m_slowH[x][z] + m_slowH[x][z+1]);
				
				//Solve the direct wave.........................
				double ttH = sHave * m_sizeH;
				double ttZ = sZave * m_sizeZ;
				m_time[x][z] = (float)(m_time[x-1][z] + ttH);
				
				//Consider diffracted wave from z = 1............
				double dt2H = Math.pow(sHave * ttH, 2.0);
				double dt2Z = Math.pow(sZave * ttZ, 2.0);
				double dtDiag = Math.sqrt(Math.pow(dt2H,2.0) + Math.pow(dt2Z, 2));
				
				double temp = m_time[x-1][z+1] + dtDiag;
				
				m_time[x][z] = (float)Math.min(m_time[x][z], temp);					
			}//end if z = 0
			else if (z == m_numZ - 1)
			{
				//On the right edge........................................
				double sHave = 0.5 * (m_slowH[x-1][z] + m_slowH[x][z]);
				double sZave = 0.5 * (m_slowH[x][z] + m_slowH[x][z-1]);
				
				//Solve the direct wave.........................
				double ttH = sHave * m_sizeH;
				double ttZ = sZave * m_sizeZ;
				m_time[x][z] = (float)(m_time[x-1][z] + ttH);
				
				//Consider diffracted wave from z - 1............
				double dt2H = Math.pow(sHave * ttH, 2.0);
				double dt2Z = Math.pow(sZave * ttZ, 2.0);
				double dtDiag = Math.sqrt(Math.pow(dt2H,2.0) + Math.pow(dt2Z, 2));
				
				double temp = m_time[x-1][z-1] + dtDiag;
				
				m_time[x][z] = (float)Math.min(m_time[x][z], temp);					
			}//end if z = last
			else
			{
				//Normal case - interior zone of the matrix;
				//Solve using four-quadrant formula..................
				double sHave = 0.25 * (m_slowH[x-1][z] + m_slowH[x][z] + m_slowH[x-1][z-1] + m_slowH[x][z-1]);
				double sZave = 0.25 * (m_slowZ[x-1][z] + m_slowZ[x][z] + m_slowZ[x-1][z-1] + m_slowZ[x][z-1]);
				
				double t1 = m_time[x-1][z + 1];
				double t2 = m_time[x - 1][z - 1];
				
				double rad = Math.pow(m_sizeH * sHave, 2.0) - 0.25 * Math.pow( t2 - t1,2.0) * Math.pow( sHave/sZave, 2.0);
				// A negative radical falls back to a plain horizontal step using the mean slowness
				// of the two nodes.
				if (rad < 0)
				{
					double temp = 0.5 * m_sizeH * (m_slowH[x-1][z] + m_slowH[x][z]);
					m_time[x][z] = (float)(m_time[x-1][z] + temp);
				}//end if rad < 0
				else
				{
					m_time[x][z] = (float)(m_time[x-1][z] + Math.sqrt(rad));
				}//end else

			}//end else not an edge
		}//end try
		catch(Exception ex)
		{
			//Add to error monitor and rethrow..............................
			ExceptionMonitor.add(ex);
			throw ex;
		}//end catch
	}//end method computeMinima
	
	//This method computes the travel time begining at fromZ and finishing at toZ
	//assuming that the wave travels along the shortest raypath across variable
	//velocities between fromZ and toZ.............................................
	public void forward_method1(Model3D_Profile profile, double fromZ, double toZ)
	{
		try
		{
			fromZ -= profile.originZ();
			toZ -= profile.originZ();
			
			m_profile = profile;
			m_numH = m_profile.NumNodesH;
			m_numZ = m_profile.nodeCountZ();
			m_time = m_profile.getDataArray("Time");
			m_velZ = m_profile.getDataArray("VelocityZ");
			m_velH = m_profile.getDataArray("VelocityH");
			m_sizeH = m_profile.nodeSpacing();
			m_sizeZ = m_profile.nodeSpacing();
			
			m_originZ = m_profile.originZ();
			
			//Adjust the size of things for the given spread parameters.............
			double tempz = m_sizeH * Math.abs(fromZ - toZ)/(profile.offset() + m_sizeZ);
			int numZ = 10 + (int)(tempz/m_sizeZ);
			numZ = Math.min(numZ, m_numZ/3);
			prepFromArrays();
			
			//Set up travel time matrix.......................................
			for(int h = 0; h < m_numH; h++)
			{
				for (int iz = 0; iz < m_numZ; iz++)
				{
					//Initialize travel times to an absurd value..
					//Should be many orders above the minimum possible
					//travel time along this profile.................
					m_time[h][iz] = 10000000.0f;
				}//end for iz
			}//end for h

			//Build a lookup table for offsets, azimuths,
			//Also handy for dipping beds parameterized
			//by constant azimuth......................................
			if (m_lookupOffset.length < m_numZ)
			{
				m_lookupOffset = new double[m_numZ + 10];
				m_lookupAzimuth = new double[m_numZ + 10];
				m_lookupCos2 = new double[m_numZ + 10];
				m_lookupSin2 = new double[m_numZ + 10];
			}//end if need to re-create..........................
			
			for(int iz = 0; iz < m_numZ; iz++)
			{
				for(int ih = 0; ih < m_numH; ih++)
				{
					m_time[ih][iz] = 100000.0f;
				}//next ih
			}//end for iz
			
			// Entry n holds the length, angle, cos² and sin² of a one-column step rising n rows.
			// For example, spacing 10 and n=1 give 14.14, 45°, 0.5 and 0.5.
			for(int n = 0; n < m_lookupOffset.length; n++)
			{
				double dz = n * m_sizeZ;
				m_lookupOffset[n] = Math.sqrt(m_sizeH*m_sizeH + dz*dz);
				m_lookupAzimuth[n] = Math.atan2(dz, m_sizeH);
				m_lookupCos2[n] = Math.cos(m_lookupAzimuth[n]) * Math.cos(m_lookupAzimuth[n]);
				m_lookupSin2[n] = Math.sin(m_lookupAzimuth[n]) * Math.sin(m_lookupAzimuth[n]);
			}//end for n
			
			//Populate the first column around the source node......................
			prepZ(fromZ, true);
			
			//Based on these constraints, fill in the downgoing travel times...............
			for (int n = m_lowerIndex - 1; n >= 0; n--)
			{
				m_time[0][n] = m_time[0][n+1] + (float)m_sizeZ/m_velZ[0][n];
			}//end for n
			
			for (int n = m_upperIndex + 1; n < m_numZ; n++)
			{
				m_time[0][n] = m_time[0][n-1] + (float)m_sizeZ/m_velZ[0][n];
			}//end for n
				
			//Get the average velocity at source location..................
			double vz = (m_lowerWeight * m_velZ[0][m_lowerIndex] + m_upperWeight * m_velZ[0][m_upperIndex]);
			double vh = (m_lowerWeight * m_velH[0][m_lowerIndex] + m_upperWeight * m_velH[0][m_upperIndex]);
			
			//Find the wavefront Travel times in the first column..........
			for(int iz1 = 0; iz1 < m_numZ; iz1++)
			{
				
				double vz1 = m_velZ[1][iz1];
				double vh1 = m_velH[1][iz1];

				double z1 = iz1*m_sizeZ;
				double dz = z1 - fromZ;
				double offset = Math.sqrt(m_sizeH*m_sizeH + dz * dz);
				double azimuth = Math.atan2(dz, m_sizeH);
				double cos = Math.cos(azimuth);
				double sin = Math.sin(azimuth);
				
				// Directional velocity is sqrt(cos²·vh² + sin²·vz²), averaged between the source
				// and the node.
				double vs = Math.sqrt(cos*cos*vh*vh + sin*sin*vz*vz);
				double v1 = Math.sqrt(cos*cos*vh1*vh1 + sin*sin*vz1*vz1);
				double v = 0.5 * (vs + v1);
				
				m_time[1][iz1] = (float)(offset/v);	
				m_fromNodeZ[1][iz1] = m_magicFromShot;
				m_fromNodeH[1][iz1] = m_magicFromShot;
			}//end for iz1
		
			//Solve for the direct wave next column.............................
			//Process outward by "radius" from the source...................
			for(int h = 1; h < m_numH; h++)
			{
				for(int iz1 = 0; iz1 < m_numZ; iz1++)
				{
					//Set up limits on the column to search
					//to minimize computations..........................
					int minZ = Math.max(0, iz1 - numZ);
					int maxZ = Math.min(m_numZ - 1, iz1 + numZ);

					double vz1 = m_velZ[h][iz1];
					double vh1 = m_velH[h][iz1];
					
					for(int iz2 = minZ; iz2 <= maxZ; iz2++)
					{
						double vz2 = m_velZ[h-1][iz2];
						double vh2 = m_velH[h-1][iz2];
						
						int dz = Math.abs(iz1 - iz2);
						double offset = m_lookupOffset[dz];
						double cos2 = m_lookupCos2[dz];
						double sin2 = m_lookupSin2[dz];
						
						double v1 = Math.sqrt(cos2*vh1*vh1 + sin2*vz1*vz1);
						double v2 = Math.sqrt(cos2*vh2*vh2 + sin2*vz2*vz2);
						
						//Go from node (h-1, iz2) to node (h, iz1) with avg velocity...
						double v = 0.5 * (v2 + v1);
						float t = m_time[h-1][iz2] + (float)(offset/v);
						// Strict less-than keeps the first, lowest-row predecessor on ties.
						if (t < m_time[h][iz1])
						{
							m_time[h][iz1] = t;
							m_fromNodeZ[h][iz1] = iz2;
							m_fromNodeH[h][iz1] = h-1;
						}//end if a new low value on this path
					}//next iz2
					
				}//end for iz1
			}//end for h
				
			//We'll model the direct arrivals between source and 
			//receiver at this offset and elevation...........................
			int maxIndexH = profile.maximumIndexH();
			
			//Take the lowest travel time to the receiver at this offset.........
			prepZ(toZ, false);
			vz = (m_lowerWeight * m_velZ[maxIndexH][m_lowerIndex] + m_upperWeight * m_velZ[maxIndexH][m_upperIndex]);
			vh = (m_lowerWeight * m_velH[maxIndexH][m_lowerIndex] + m_upperWeight * m_velH[maxIndexH][m_upperIndex]);
				
			m_minTime = 10000000.0;
			int minNodeZ = 0;
			for(int iz1 = 0; iz1 < m_numZ; iz1++)
			{
				double vz1 = m_velZ[maxIndexH][iz1];
				double vh1 = m_velH[maxIndexH][iz1];
				
				double z1 = iz1*m_sizeZ;
				double dz = z1 - toZ;
				double offset = Math.sqrt(m_sizeH*m_sizeH + dz * dz);
				double azimuth = Math.atan2(dz, m_sizeH);
				double cos = Math.cos(azimuth);
				double sin = Math.sin(azimuth);
				
				double vs = Math.sqrt(cos*cos*vh*vh + sin*sin*vz*vz);
				double v1 = Math.sqrt(cos*cos*vh1*vh1 + sin*sin*vz1*vz1);
				double v = 0.5 * (vs + v1);
				double time = m_time[maxIndexH][iz1] + (offset/v);
				
				// The receiver time is the smallest over all rows of column maxIndexH plus a
				// straight leg to the receiver depth. minNodeZ records that row.
				if (time < m_minTime)
				{
					m_minTime = time;
					minNodeZ = iz1;
				}//end if time < m_minTime				
			}//end for iz1

		}//end try
		catch(Exception error) { error.printStackTrace(); m_minTime = Double.NaN; }
	}//method forward_method1

}//end class
