/*
 * Fills the slowness of cells below the surface in the grid columns that lie inside a polygon by
 * spreading values inward from surrounding cells, then smooths them and writes them back into a
 * TomoEikonal3D model. prepare copies the model's arrays and marks polygon columns unset (count 0)
 * and all others known (count 20). update is called until it returns false, each pass averaging
 * known neighbours into unset cells. smooth re-averages the filled cells, and finishedPolygon
 * copies them out. All of these share the fields, so prepare must run first, and each update pass
 * depends on the tracking state its previous pass left.
 */
package com.BrasaLin.Refraction.Tomography;

import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

public class TomoEikonal3D_Polygon 
{
	/**
	 * Zero until prepare, so update and smooth do nothing before it.
	 */
	protected int m_numX, m_numY, m_numZ;
	
	protected float[][][] m_slowness;
	protected float[][][] m_countTemp;
	protected float[][][] m_slownessTemp;
	/**
	 * Per-cell weight and set marker: 0 means unset, 10 filled, 20 outside the polygon; below 5
	 * counts as unset.
	 */
	protected float[][][] m_count;
	/**
	 * m_surfaceGridZ holds a per-column grid z index, and only cells with iz below it are filled
	 * or smoothed.
	 */
	protected float[][] m_surfaceElevation, m_surfaceGridZ;
	
	
	protected int m_coarseRadius;
	protected int m_numValidCoarseX, m_numValidCoarseY;
	protected float m_minValidCount = 10;

	protected float m_averageCoarseCount = 1;
	protected float m_averageCount = 9;
	protected int m_totalIterations = 1;
	protected int m_currentIteration = 1;

	protected boolean[][] m_insidePolygon;
	/**
	 * Unset count from the previous update pass; on a fresh object -9999 can never match a real
	 * count, so the first pass keeps tracking on.
	 */
	protected int m_numNotSet = -9999;
	/**
	 * While true, neighbours are read at the same depth below their own surface with no vertical
	 * spread; once a pass sets nothing new it turns false and m_radiusZ grows each later pass.
	 */
	protected boolean m_bTrackSurface = true;
	protected int m_radiusZ = 0;

	public TomoEikonal3D_Polygon( )
	{
		m_numX = 0;
		m_numY = 0;
		m_numZ = 0;
	}
	
	/**
	 * Order matters: prepare marks the polygon, update runs until no cell below the surface is
	 * unset or none can be set any more, two smoothing passes follow, and only then the result goes into the model before its
	 * surface is re-initialised. Exceptions are printed, not passed on.
	 */
	public void work( Java2D_Polygon p, TomoEikonal3D tomo )
	{
		try
		{
			prepare( p, tomo, 2, 2 );
			
			// update changes both fields, so they are reset before the loop.
			m_bTrackSurface = true;
			m_radiusZ = 0;
			boolean bContinue = true;
			while ( bContinue )
			{
				// Radius 7 gives a window of up to 15 by 15 columns.
				bContinue = update( 7 );
			}
			
			smooth( 4 );
			smooth( 4 );
			
			finishedPolygon( tomo );	
			tomo.initializeSurface();
		}		
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}
	


	/**
	 * Each cell below the surface in a polygon column becomes a weighted average over the window,
	 * the cell itself included, with weight count times 1/(1+|dx|) times 1/(1+|dy|). It reads and
	 * writes m_slowness in place, so cells smoothed earlier in the pass feed later ones.
	 */
	public void smooth( int radius )
	{	
		try
		{
			boolean bContinue = false;
			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					if ( m_insidePolygon[ix][iy] )
					{
						int minx = Math.max( ix - radius, 0 );
						int maxx = Math.min( ix + radius, m_numX - 1 );
						int miny = Math.max( iy - radius, 0 );
						int maxy = Math.min( iy + radius, m_numY - 1 );
						
						for ( int iz = 0; iz < m_surfaceGridZ[ix][iy]; iz++ )
						{
							double sum1 = 0;
							// The tiny seed keeps the division defined when nothing contributes.
							double sum2 = .00001;
							
							for ( int x = minx; x <= maxx; x++ )
							{
								double wx = 1.0f / (1 + Math.abs( ix - x ) );
								for ( int y = miny; y <= maxy; y++ )
								{
									double wy = 1.0f / (1 + Math.abs( iy - y ) );
									
									float dz = m_surfaceGridZ[x][y] - m_surfaceGridZ[ix][iy];
									
									// dz is truncated, e.g. surface indices 12.7 and 10.2 give dz
									// 2.5 and z = iz + 2.
									int z = iz + (int)dz;
									
									if ( z >= 0 && z <= m_surfaceGridZ[x][y] )
									{
										double weight = m_count[x][y][z] * wx * wy;
										sum1 += weight * m_slowness[x][y][z];
										sum2 += weight;
									}
								}
							}
							
							m_slowness[ix][iy][iz] = (float)( sum1 / sum2 );
							m_count[ix][iy][iz] = 10.0f;
						}
					}
				}
			}
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
		
	}
	

	
	/**
	 * One fill pass; returns true while any cell stayed unset and further passes can still set one.
	 */
	public boolean update( int radius )
	{	
		try
		{
			boolean bContinue = false;
			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					// Reading only from these copies means a cell filled in this pass cannot feed
					// its neighbours until the next pass.
					for ( int iz = 0; iz < m_numZ; iz++ )
					{
						m_slownessTemp[ix][iy][iz] = m_slowness[ix][iy][iz];
						m_countTemp[ix][iy][iz] = m_count[ix][iy][iz];
					}
				}
			}
			
			int numNotSet = 0;
			System.out.println( "start update m_bTrackSurface = " + m_bTrackSurface );
			
			if ( !m_bTrackSurface )
				m_radiusZ++;
			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					if ( m_insidePolygon[ix][iy] )
					{
						int minx = Math.max( ix - radius, 0 );
						int maxx = Math.min( ix + radius, m_numX - 1 );
						int miny = Math.max( iy - radius, 0 );
						int maxy = Math.min( iy + radius, m_numY - 1 );
						
						for ( int iz = 0; iz < m_surfaceGridZ[ix][iy]; iz++ )
						{
							if ( m_count[ix][iy][iz] < 5.0f )
							{
								double sum1 = 0;
								double sum2 = .00001;
								
								if ( !m_bTrackSurface )
									sum1 = .1e-9f;
									
								for ( int x = minx; x <= maxx; x++ )
								{
									float wx = 1.0f / (1 + Math.abs( ix - x ) );
									for ( int y = miny; y <= maxy; y++ )
									{
										float wy = 1.0f / (1 + Math.abs( iy - y ) );
										
										float dz =  m_surfaceGridZ[x][y] - m_surfaceGridZ[ix][iy];
										
										if ( !m_bTrackSurface )
											dz = 0;
										
										int minz = Math.max( iz + (int)dz - m_radiusZ, 0 );
										int maxz = Math.min( iz + (int)dz + m_radiusZ, m_numZ - 1 );
										
										for ( int z = minz; z <= maxz; z++ )
										{
											if ( z >= 0 && z <= m_surfaceGridZ[x][y] )
											{
												if ( m_countTemp[x][y][z] >= 5.0f )
												{
													double weight = m_countTemp[x][y][z] * wx * wy;
													sum1 += weight * m_slownessTemp[x][y][z];
													sum2 += weight;
												}
											}
										}
									}
								}
								
								// Example: four filled neighbours at (±1,0) and (0,±1) each weigh
								// 10*0.5*1 = 5, so sum2 is 20.00001 and the cell is set.
								if ( sum2 > 20.0 )
								{
									m_slowness[ix][iy][iz] = (float)( sum1 / sum2 );
									m_count[ix][iy][iz] = 10.0f;
								}
								else
								{
									numNotSet++;		
									bContinue = true;
								}
							}
						}
						
					}
				}
			}
			
			// A stall in tracking mode switches to widened mode rather than ending the loop, as
			// bContinue stays true.
			if ( m_bTrackSurface )
				m_bTrackSurface = ( numNotSet != m_numNotSet );
			else if ( m_radiusZ >= m_numZ && numNotSet == m_numNotSet )
				bContinue = false;
			System.out.println( "end of update, numNotSet = " + numNotSet );
			m_numNotSet = numNotSet;
			
			return bContinue;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
		// Reached only after an exception, which ends the loop in work.
		return false;
	}

	public void prepare( Java2D_Polygon p, TomoEikonal3D tomo, int coarseRadius, int totalIterations )
	{
		try
		{
			m_totalIterations = totalIterations;
			// The 2 passed by work becomes 3, so numX 100 gives 1 + 100/3 = 34 below.
			m_coarseRadius = Math.max( 3, coarseRadius );
			
			m_numX = tomo.numX();
			m_numY = tomo.numY();
			m_numZ = tomo.numZ();
			
			m_insidePolygon = new boolean[m_numX][m_numY];
			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					tomo.setGridLocation( ix, iy, 0 );
					// Each column is tested at the world x/y of its z=0 node.
					m_insidePolygon[ix][iy] = p.contains( tomo.WorldX, tomo.WorldY );
				}
			}
			
			m_surfaceElevation = tomo.surfaceElevation();
			m_surfaceGridZ = tomo.surfaceGridZ();
			
			// m_slowness keeps the model's values, so cells outside the polygon or above the
			// surface stay as they were.
			m_slowness = clone3( tomo.slowness() );
			m_countTemp = clone3( tomo.weight() );
			m_slownessTemp = clone3( tomo.error() );
			m_count = clone3( tomo.count() );

			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					if ( m_insidePolygon[ix][iy] )
					{
						for ( int iz = 0; iz < m_numZ; iz++ )
						{
							m_slownessTemp[ix][iy][iz] = 0.0f;
							m_count[ix][iy][iz] = 0.0f;
							m_countTemp[ix][iy][iz] = 0.0f;
						}
					}
					else
					{
						for ( int iz = 0; iz < m_numZ; iz++ )
						{
							m_slownessTemp[ix][iy][iz] = 20.0f;
							m_count[ix][iy][iz] = 20.0f;
							m_countTemp[ix][iy][iz] = 20.0f;
						}
					}
				}
			}

			m_numValidCoarseX = 1 + m_numX / m_coarseRadius;
			m_numValidCoarseY = 1 + m_numY / m_coarseRadius;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}
		
	/**
	 * Copies every depth of each polygon column, including cells above the surface that still hold
	 * the values copied in prepare.
	 */
	public void finishedPolygon( TomoEikonal3D tomo )
	{
		try
		{
			m_numX = tomo.numX();
			m_numY = tomo.numY();
			m_numZ = tomo.numZ();
			
			float[][][] slowness = tomo.slowness();

			for ( int ix = 0; ix < m_numX; ix++ )
			{
				for ( int iy = 0; iy < m_numY; iy++ )
				{
					if ( m_insidePolygon[ix][iy] )
					{
						for ( int iz = 0; iz < m_numZ; iz++ )
						{
							slowness[ix][iy][iz] = m_slowness[ix][iy][iz];
						}
					}
				}
			}
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}


	/**
	 * Sized from the first row; an empty array or short row throws, which is printed and returns
	 * null.
	 */
	protected float [][] clone2( float[][] arr )
	{
		try
		{
			int nx = arr.length;
			int ny = arr[0].length;
			
			float[][] c = new float[nx][ny];

			for ( int x = 0; x < nx; x++ )
			{
				for ( int y = 0; y < ny; y++ )
				{
					c[x][y] = arr[x][y];
				}
			}
			
			return c;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
			return null;
		}
	}

	
	protected float [][][] clone3( float[][][] arr )
	{
		try
		{
			int nx = arr.length;
			int ny = arr[0].length;
			int nz = arr[0][0].length;
			
			float[][][] c = new float[nx][ny][nz];
			for ( int x = 0; x < nx; x++ )
			{
				for ( int y = 0; y < ny; y++ )
				{
					for ( int z = 0; z < nz; z++ )
					{
						c[x][y][z] = arr[x][y][z];
					}
				}
			}
			
			return c;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
			return null;
		}
	}

	protected double [][][] clone3( double[][][] arr )
	{
		try
		{
			int nx = arr.length;
			int ny = arr[0].length;
			int nz = arr[0][0].length;
			
			double[][][] c = new double[nx][ny][nz];

			for ( int x = 0; x < nx; x++ )
			{
				for ( int y = 0; y < ny; y++ )
				{
					for ( int z = 0; z < nz; z++ )
					{
						c[x][y][z] = arr[x][y][z];
					}
				}
			}
			
			return c;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
			return null;
		}
	}

}
