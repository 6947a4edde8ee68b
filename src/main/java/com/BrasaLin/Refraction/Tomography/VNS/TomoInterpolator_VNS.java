/*
 * Smooths and fills a 3-D slowness grid indexed [x][y][z], using per-node counts as weights. One
 * of the prepare methods loads the grid sizes and arrays and allocates a coarse grid whose cells
 * are blocks coarseRadius nodes wide. smooth_old then averages ray-covered fine nodes into coarse
 * cells and fills under-covered cells from ever wider neighbourhoods. It extrapolates above and
 * below the covered depth range, smooths the coarse grid, blends it back into each fine node and
 * finishes with an exponentially weighted planar smoothing. smooth_new instead hands each depth
 * plane's counted samples to an EmptyGridInterpolator, and either method can clamp every column so
 * slowness never rises with z. The coarse and scratch arrays are state shared by the helpers, so
 * prepare must run before any smoothing call.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Math.EmptyGridInterpolator;

import java.util.Arrays;

public class TomoInterpolator_VNS 
{
	/**
	 * Fine grid sizes; every fine array is indexed [x][y][z] within these bounds, and the coarse
	 * arrays share m_numZ.
	 */
	protected int m_numX = 0;
	protected int m_numY = 0;
	protected int m_numZ = 0;
	protected float [][][] m_slowness;
	protected float [][][] m_weight;
	/**
	 * Scratch array for smooth_old holding the blended slowness that the planar pass reads, so
	 * writes to m_slowness do not feed back into neighbouring averages.
	 */
	protected float [][][] m_tempArray;
	/**
	 * Per-node counts used as averaging weights; a node with count 0 adds nothing to the
	 * initCoarse sums, and smooth_new leaves out any node at or below 0.1.
	 */
	protected float [][][] m_count;
	protected float [][] m_surfaceElevation;
	
	/**
	 * One coarse cell per coarseRadius by coarseRadius block of fine columns at full vertical
	 * resolution; m_temp1Coarse and m_temp2Coarse hold slowness and count snapshots from
	 * copyToTemp, or smoothCoarse output.
	 */
	protected float [][][] m_slownessCoarse;
	protected float [][][] m_countCoarse;
	protected float [][][] m_temp1Coarse;
	protected float [][][] m_temp2Coarse;
	
	/**
	 * Per-column flag; uncovered columns are left out of initCoarse and skipped by the planar pass
	 * unless always_smooth is set.
	 */
	protected boolean [][] m_ray_cover;
	
	protected int m_coarseRadius;
	protected int m_numValidCoarseX;
	protected int m_numValidCoarseY;

	/**
	 * Count threshold at or above which a coarse cell is valid; smooth_old resets it before
	 * calling horizontal().
	 */
	protected float m_minValidCount = 10;
	protected float m_maxCoarseCount = 0;
	protected float m_averageCoarseCount = 1;
	protected float m_averageCount = 9;
	protected int m_totalIterations = 1;
	protected int m_currentIteration = 1;

	/**
	 * Horizontal distance weights for smoothCoarse, filled by prepare as 10/(2+h).
	 */
	protected float [] m_weightH;
	/**
	 * Depth range of coarse layers holding any cell with count of at least 1, set by minValidZ().
	 */
	protected int m_minValidZ = 0;
	protected int m_maxValidZ = 0;
	protected IProgressMonitor m_pm;
	
	public TomoInterpolator_VNS() 
	{
		super();
	}

	public void prepare(Tomo_VNS tomo, int coarseRadius, int totalIterations)
	{
		try
		{
			m_totalIterations = totalIterations;
			// The radius is held at 3 or more, and 1 + numX/radius coarse cells cover every fine
			// index: for numX = 100 and radius 3 that is 34 cells, and the last fine index 99 maps
			// to cell 33.
			m_coarseRadius = Math.max(3, coarseRadius);
			m_numX = tomo.numX();
			m_numY = tomo.numY();
			m_numZ = tomo.numZ();
			m_ray_cover = tomo.ray_coverage();
			m_surfaceElevation = tomo.surfaceElevation();
			m_slowness = tomo.slowness();
			m_weight = tomo.weight();
			m_tempArray = new float[tomo.numX()][tomo.numY()][tomo.numZ()];
			m_count = tomo.count();
			
			m_numValidCoarseX = 1 + m_numX/m_coarseRadius;
			m_numValidCoarseY = 1 + m_numY/m_coarseRadius;
			
			m_slownessCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_countCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp1Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp2Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			
			// Sized one past the larger coarse dimension so m_weightH[|x - cx|] in smoothCoarse
			// stays in range; the weights fall as 5, 3.33, 2.5, 2 for h = 0..3.
			int maxH = Math.max(m_numValidCoarseX+1, m_numValidCoarseY+1);
			m_weightH = new float[maxH];
			for(int h=0; h<maxH; h++)
			{
				m_weightH[h] = 10.0f/(2.0f+h);
			}
		}
		catch(Exception error)
		{
			// Failures are printed and swallowed, so fields assigned before the error keep their
			// new values.
			error.printStackTrace();
		}
	}

	/**
	 * Same setup as the Tomo_VNS overload but from explicit arrays; they are stored by reference,
	 * so the smoothing methods write into the caller's slowness and weight arrays.
	 */
	public void prepare(int numX, int numY, int numZ, float [][]surfaceElevation, float [][][] slowness, float [][][] weight, 
			float [][][] count, int coarseRadius, int totalIterations)
	{
		try
		{
			m_totalIterations = totalIterations;
			m_coarseRadius = Math.max(3, coarseRadius);
			m_numX = numX;
			m_numY = numY;
			m_numZ = numZ;
			m_surfaceElevation = surfaceElevation;
			m_slowness = slowness;
			m_weight = weight;
			m_tempArray = new float[numX][numY][numZ];
			m_count = count;
			// No coverage is given here, so every column counts as covered.
			m_ray_cover = new boolean[numX][numY];
			for(int x=0; x<numX; x++)
			{
				Arrays.fill(m_ray_cover[x], true);
			}
			
			m_numValidCoarseX = 1 + m_numX/m_coarseRadius;
			m_numValidCoarseY = 1 + m_numY/m_coarseRadius;
			
			m_slownessCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_countCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp1Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp2Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			
			int maxH = Math.max(m_numValidCoarseX+1, m_numValidCoarseY+1);
			m_weightH = new float[maxH];
			for(int h=0; h<maxH; h++)
			{
				m_weightH[h] = 10.0f/(2.0f+h);
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Forwards a status text to the monitor saved by the last smooth call; before any such call
	 * m_pm is null and the text is dropped.
	 */
	protected void setPM(String s)
	{
		try
		{
			if(m_pm != null)
			{
				m_pm.setMessage_Level2(s);
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Works on each depth plane on its own: nodes with count above 0.1 become samples weighted by
	 * their count, the grid interpolator fills and smooths the plane, and every node of the plane
	 * is overwritten, with its count copied into m_weight.
	 */
	public void smooth_new(IProgressMonitor pm, int radiusX, double smoothDecay, int radiusZ, float fractionCoarse, int currentIteration, boolean forceIncrease, boolean always_smooth)
	{
		try
		{
			m_pm = pm;
			System.out.println("iter " + currentIteration + " of " + m_totalIterations);

			System.out.println("always_smooth " + always_smooth);
			
			m_currentIteration = currentIteration;
			
			EmptyGridInterpolator grid = new EmptyGridInterpolator(m_numX, m_numY);
			
			for(int z=0; z<m_numZ; z++)
			{
				grid.clear();
				
				for(int x=0; x<m_numX; x++)
				{
					for(int y=0; y<m_numY; y++)
					{
						if(m_count[x][y][z] > 0.1)
						{
							grid.add(x, y, m_slowness[x][y][z], m_count[x][y][z]);
						}
					}
				}
				
				// A plane with no samples is left as it was.
				if(grid.Count >= 1)
				{
					double [][] s = grid.finish(10, true);
					s = grid.smooth(radiusX, smoothDecay, true);
					
					for(int x=0; x<m_numX; x++)
					{
						for(int y=0; y<m_numY; y++)
						{
							m_slowness[x][y][z] = (float)s[x][y];
							m_weight[x][y][z] = m_count[x][y][z];
						}
					}
				}
			}
			
			// Clamps each column top-down against the already clamped node above, so slowness
			// never increases with z: 0.5, 0.6, 0.4 becomes 0.5, 0.5, 0.4.
			if(forceIncrease)
			{
				setPM("Smoothing results - force increasing velocity");
				
				for(int x=0; x<m_numX; x++)
				{
					for(int y=0; y<m_numY; y++)
					{
						for(int z=1; z<m_numZ; z++)
						{
							if(m_slowness[x][y][z] > m_slowness[x][y][z - 1])
							{
								m_slowness[x][y][z] = m_slowness[x][y][z - 1];
							}
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * The steps run in a fixed order because each reads what the one before wrote: initCoarse
	 * builds the coarse grid, horizontal fills gaps and extrapolates in depth, smoothCoarse
	 * averages it, then each fine node blends with its coarse cell before planar smoothing.
	 */
	public void smooth_old(IProgressMonitor pm, int radiusX, double smoothDecay, int radiusZ, float fractionCoarse, int currentIteration, boolean forceIncrease, boolean always_smooth)
	{
		try
		{
			m_pm = pm;
			System.out.println("iter " + currentIteration + " of " + m_totalIterations);

			System.out.println("always_smooth " + always_smooth);
			
			m_currentIteration = currentIteration;
			
			setPM("Smoothing results - initialize coarse model");
			initCoarse();
			
			printCoarseInfo("After initCoarse");
			
			// When even the densest coarse cell has a count below 1.5 there is too little data,
			// and the model is left untouched.
			if(m_maxCoarseCount < 1.5)
			{
				return;
			}
			
			// The threshold is a fifth of the densest coarse count, held to 5..10: a maximum of 30
			// gives 6, 200 gives 10 and 15 gives 5.
			m_minValidCount = Math.min(m_maxCoarseCount/5, 10);
			m_minValidCount = Math.max(5, m_minValidCount);
			
			setPM("Smoothing results - horizontal extrapolation");
			
			// If the gaps cannot be filled, the fine model is left unsmoothed.
			if(!horizontal())
			{
				return;
			}
			
			printCoarseInfo("After horizontal");
			
			setPM("Smoothing results - smooth coarse model");
			
			smoothCoarse(radiusX, radiusZ);
			
			printCoarseInfo("After smoothCoarse");
			
			double sumCount = 0;
			for(int x=0; x<m_numX; x++)
			{
				for(int y=0; y<m_numY; y++)
				{
					for(int z=0; z<m_numZ; z++)
					{
						sumCount += m_count[x][y][z];
					}
				}
			}
			
			m_averageCount = (float)(sumCount/(m_numX*m_numY*m_numZ));
			
			// Fine counts are scaled by the block area so one fine node compares with a coarse
			// cell that sums up to coarseRadius squared nodes.
			float scalar = m_coarseRadius*m_coarseRadius;
			
			int numFunky = 0;
	
			setPM("Smoothing results - make sure each node valid...");
			
			int numBadSum = 0;
			for(int x=0; x<m_numX; x++)
			{
				for(int y=0; y<m_numY; y++)
				{
					for(int z=0; z<m_numZ; z++)
					{
						int cx = x/m_coarseRadius;
						int cy = y/m_coarseRadius;
						
						float coarseCount = m_countCoarse[cx][cy][z];
						float coarseSlow = m_slownessCoarse[cx][cy][z];
						
						float fineCount = scalar*m_count[x][y][z];
						float fineSlow = m_slowness[x][y][z];
						
						if(fineCount < 1)
						{
							numFunky++;
						}
						
						// Worked case: radius 3, fine count 2, coarse count 40 and fractionCoarse
						// 0.5 give weights 20 and 9, slowness (20 times coarse plus 9 times
						// fine)/29, and node weight 29.
						coarseCount = fractionCoarse*coarseCount;
						fineCount = (1 - fractionCoarse)*fineCount;
						
						// This is a count-weighted blend of coarse and fine slowness; if both
						// weighted counts are zero the fine slowness is kept.
						float slow = fineSlow;
						if(coarseCount + fineCount != 0)
							slow = (coarseCount*coarseSlow + fineCount*fineSlow)/(coarseCount + fineCount);
						
						if(Math.abs(slow) < 0.00001f)
						{
							numFunky++;
						}
						if(Float.isNaN(slow) || Float.isInfinite(slow))
						{
							numFunky++;
						}
						
						m_tempArray[x][y][z] = slow;
						m_weight[x][y][z] = coarseCount + fineCount;
					}
				}
			}
			
			double [] maxPlaneWeight = new double[m_numZ];
			double [] maxPlaneCount = new double[m_numZ];
			
			for(int x=0; x<m_numX; x++)
			{
				for(int y=0; y<m_numY; y++)
				{
					for(int z=0; z<m_numZ; z++)
					{
						maxPlaneWeight[z] = Math.max(maxPlaneWeight[z], m_weight[x][y][z]);
						maxPlaneCount[z] = Math.max(maxPlaneCount[z], m_count[x][y][z]);
					}
				}
			}
			
			setPM("Smoothing results - planar smoothing");
			
			// The radius is held to 1..10, and alpha makes decay[radiusX] equal smoothDecay: with
			// smoothDecay 0.5 and radiusX 2 the weights at distances 1, 2 and 4 are about 0.71,
			// 0.5 and 0.25.
			radiusX = Math.max(radiusX, 1);
			radiusX = Math.min(radiusX, 10);
			
			int maxRadius = 120;
			double [] decay = new double[maxRadius]; 
			double alpha = -Math.log(smoothDecay)/radiusX;
			for(int n=0; n<decay.length; n++)
			{
				decay[n] = Math.exp(-alpha*n);
			}
			
			for(int x=0; x<m_numX; x++)
			{
				int percent = (int)(100.0*x/m_numX);
				String str = String.format("Smoothing results - planar smoothing (%d percent)", percent);
				setPM(str);
				
				for(int y=0; y<m_numY; y++)
				{
					// Columns without ray coverage keep their current slowness unless
					// always_smooth is set.
					if(always_smooth || m_ray_cover[x][y])
					{
						for(int z=0; z<m_numZ; z++)
						{
							// The window half-width is 2 + 2 times radiusX, held to 4..12 (radiusX
							// 1 gives 4, 5 or more gives 12), well inside the 120-entry decay
							// table; only plane z is averaged.
							int radX = Math.max(4, 2 + 2*radiusX);
							radX = Math.min(radX, 12);
							
							int minx = Math.max(x-radX, 0);
							int maxx = Math.min(x+radX, m_numX-1);
							int miny = Math.max(y-radX, 0);
							int maxy = Math.min(y+radX, m_numY-1);
							int minz = Math.max(z-radiusZ, 0);
							int maxz = Math.min(z+radiusZ, m_numZ-1);
							
							double sum1 = 0;
							// The tiny seed keeps the division defined, and each neighbour weight
							// is floored at 1e-6, so nodes with zero weight still count a little.
							double sum2 = 0.0000000000000000000099999997f;
							
							for(int ix=minx; ix<=maxx; ix++)
							{
								for(int iy=miny; iy<=maxy; iy++)
								{
									float wx = (float)decay[Math.abs(ix-x)];
									float wy = (float)decay[Math.abs(iy-y)];
									float w = wx*wy*m_weight[ix][iy][z];
									w = Math.max(w, 0.000001f);
									// Reads blended values from m_tempArray, not m_slowness, so
									// nodes already smoothed in this pass do not affect later
									// ones.
									float s = m_tempArray[ix][iy][z];
									
									sum1 += s*w;
									sum2 += w;
								}
							}
							
							// When the total weight is 1 or less, the node keeps its current
							// slowness.
							if(sum2 > 1)
							{
								m_slowness[x][y][z] = (float)(sum1/sum2);	
							}
							else
							{
								numBadSum++;	
							}
							
							if(Math.abs(m_slowness[x][y][z]) < 0.00001f)
							{
								numFunky++;
							}
							if(Float.isNaN(m_slowness[x][y][z]) || Float.isInfinite(m_slowness[x][y][z]))
							{
								numFunky++;
							}
						}
					}
				}
			}
			
			// Same top-down clamp as in smooth_new.
			if(forceIncrease)
			{
				setPM("Smoothing results - force increasing velocity");
				
				for(int x=0; x<m_numX; x++)
				{
					for(int y=0; y<m_numY; y++)
					{
						for(int z=1; z<m_numZ; z++)
						{
							if(m_slowness[x][y][z] > m_slowness[x][y][z-1])
							{
								m_slowness[x][y][z] = m_slowness[x][y][z-1];
							}
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	protected void printCoarseInfo(String msg)
	{
		try
		{
			for(int cz=0; cz<m_numZ; cz++)
			{
				double minSlow = Double.MAX_VALUE;
				double maxSlow = Double.MIN_VALUE;
				
				double minCount = Double.MAX_VALUE;
				double maxCount = Double.MIN_VALUE;
				
				for(int cx=0; cx<m_numValidCoarseX; cx++)
				{
					for(int cy=0; cy<m_numValidCoarseY; cy++)
					{
						minCount = Math.min(m_countCoarse[cx][cy][cz], minCount);
						maxCount = Math.max(m_countCoarse[cx][cy][cz], maxCount);

						minSlow = Math.min(m_slownessCoarse[cx][cy][cz], minSlow);
						maxSlow = Math.max(m_slownessCoarse[cx][cy][cz], maxSlow);
					}
				}
				
				double maxVel = 1000/minSlow;
				double minVel = 1000/maxSlow;
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
	/**
	 * Replaces each coarse slowness with a count-weighted average over a box around it. The
	 * averages are computed from the old values into m_temp1Coarse and copied back only after
	 * every cell is done, so the result does not depend on visiting order.
	 */
	public void smoothCoarse(int radiusX, int radiusZ)
	{
		try
		{
			for(int cz=0; cz<m_numZ; cz++)
			{
				double sumPlaneCount = 0;
				double maxPlaneCount = 0;
				for(int cx=0; cx<m_numValidCoarseX; cx++)
				{
					for(int cy=0; cy<m_numValidCoarseY; cy++)
					{
						sumPlaneCount += m_countCoarse[cx][cy][cz];
						maxPlaneCount = Math.max(maxPlaneCount, m_countCoarse[cx][cy][cz]);
					}
				}
				
				for(int cx=0; cx<m_numValidCoarseX; cx++)
				{
					for(int cy=0; cy<m_numValidCoarseY; cy++)
					{
						// sparsely covered cells get a wider smoothing radius
						int extraRadiusX = (int)(maxPlaneCount/(0.01+m_countCoarse[cx][cy][cz]));
						// The extra radius is the plane's maximum count over this cell's count,
						// held to 0..30: with a maximum of 100, a cell of 10 gets 9 more, an empty
						// cell gets 30 and the densest cell gets 0.
						extraRadiusX = Math.min(extraRadiusX, 30);
						extraRadiusX = Math.max(extraRadiusX, 0);
						int radX = radiusX + extraRadiusX;
						
						int minx = Math.max(cx-radX, 0);
						int maxx = Math.min(cx+radX, m_numValidCoarseX-1);
						int miny = Math.max(cy-radX, 0);
						int maxy = Math.min(cy+radX, m_numValidCoarseY-1);
						int minz = Math.max(cz-radiusZ, 0);
						int maxz = Math.min(cz+radiusZ, m_numZ-1);
						
						// The seed prevents a zero division; a box with no counts yields slowness
						// 0.
						float sumCount = 0.00000000000000000001f;
						float sumSlow = 0;
						
						for(int x=minx; x<=maxx; x++)
						{
							float wx = m_weightH[Math.abs(x-cx)]; 
							for(int y=miny; y<=maxy; y++)
							{
								float wy = m_weightH[Math.abs(y-cy)]; 
								for(int z=minz; z<=maxz; z++)
								{
									// The depth weight falls off fast: 1 in the same layer and
									// about 0.09 one layer away.
									float wz = 0.1f/(0.1f + Math.abs(z-cz));
									float w = wx*wy*wz*m_countCoarse[x][y][z];
									float slow = m_slownessCoarse[x][y][z];
									
									sumSlow += w*slow;
									sumCount += w;
								}
							}
						}
						
						m_temp1Coarse[cx][cy][cz] = sumSlow/sumCount;
					}
				}
			}
			
			double sumCount = 0;
			for(int cz=0; cz<m_numZ; cz++)
			{
				for(int cx=0; cx<m_numValidCoarseX; cx++)
				{
					for(int cy=0; cy<m_numValidCoarseY; cy++)
					{
						m_slownessCoarse[cx][cy][cz] = m_temp1Coarse[cx][cy][cz];
						sumCount += m_countCoarse[cx][cy][cz];
					}
				}
			}
			
			m_averageCoarseCount = (float)(sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Fills coarse cells whose count is below m_minValidCount, then extrapolates above and below
	 * the valid depth range. It returns false if there is no valid layer or if gaps remain after
	 * nine passes.
	 */
	protected boolean horizontal()
	{
		try
		{
			minValidZ();
			
			// No cell reached count 1, so minValidZ left its 10000 sentinel above m_maxValidZ.
			if(m_minValidZ > m_maxValidZ)
			{
				return false;
			}
			
			boolean keepGoing = true;
			int radH = 25;
			int radZ = 0;
			int loopCount = 0;
			
			while(keepGoing)
			{
				loopCount++;
				// The counter allows at most nine passes before giving up.
				if(loopCount >= 10)
				{
					return false;
				}
				
				keepGoing = false;
				// Each pass reads a fresh snapshot, so cells filled in this pass become sources
				// only in the next one.
				copyToTemp();
				
				for(int cz=m_minValidZ; cz<=m_maxValidZ; cz++)
				{
					for(int cx=0; cx<m_numValidCoarseX; cx++)
					{
						for(int cy=0; cy<m_numValidCoarseY; cy++)
						{
							if(m_temp2Coarse[cx][cy][cz] < m_minValidCount)
							{
								boolean ok = compute(cx, cy, cz, radH, radZ);
								
								if(!ok)
								{
									keepGoing = true;
								}
							}
						}
					}
				}
				
				// The search box grows each pass: horizontally 25, 67, 109 cells and vertically 0,
				// 1, 2 layers.
				radH += 42;
				radZ += 1;
			}
			
			// This snapshot includes the cells filled above, so extrapolation starts from the
			// filled edge layers.
			copyToTemp();
			
			setPM("Now extrapolate vertically");
			
			for(int cy=0; cy<m_numValidCoarseY; cy++)
			{
				for(int cx=0; cx<m_numValidCoarseX; cx++)
				{
					float slow = m_temp1Coarse[cx][cy][m_maxValidZ];
					// Below the deepest valid layer, slowness shrinks 0.5% per layer (2% on the
					// first iteration) for four layers and then holds: 0.5 on iteration 1 becomes
					// 0.49, 0.4802, 0.4706, 0.4612, 0.4612. The counts of these layers are not
					// changed.
					float downExtrapolation = 0.995f;
					
					if(m_currentIteration == 1)
					{
						downExtrapolation = 0.98f;
					}
					
					int numExtrap = 0;
					for(int cz=m_maxValidZ+1; cz<m_numZ; cz++)
					{
						if(numExtrap >= 4)
						{
							downExtrapolation = 1.000f;
						}
						
						slow *= downExtrapolation;
						m_slownessCoarse[cx][cy][cz] = slow;
						numExtrap++;
					}

					slow = m_temp1Coarse[cx][cy][m_minValidZ];
					// Above the shallowest valid layer, slowness grows by the mirror factor, again
					// for four layers only.
					float upExtrapolation = 1.005f;
					
					if(m_currentIteration == 1)
					{
						upExtrapolation = 1.02f;
					}
					
					numExtrap = 0;
					for(int cz=m_minValidZ-1; cz>=0; cz--)
					{
						if(numExtrap >= 4)
						{
							upExtrapolation = 1.000f;
						}
						
						slow *= upExtrapolation;
						m_slownessCoarse[cx][cy][cz] = slow;
						numExtrap++;
					}
				}
			}
			
			return true;
		}
		catch(Exception error)
		{
			error.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Averages snapshot slowness over the valid snapshot cells in the box, weighted by their
	 * counts, and writes the result to the live coarse arrays. It returns false when the gathered
	 * count does not exceed m_minValidCount, so the caller widens the search.
	 */
	protected boolean compute(int cx, int cy, int cz, int radH, int radZ)
	{
		try
		{
			if(m_temp2Coarse[cx][cy][cz] >= m_minValidCount)
			{
				return true;
			}
			
			float sumCount = 0.0000000001f;
			float sumSlow = 0;
			
			int minx = Math.max(cx-radH, 0);
			int maxx = Math.min(cx+radH, m_numValidCoarseX-1);
			int miny = Math.max(cy-radH, 0);
			int maxy = Math.min(cy+radH, m_numValidCoarseY-1);
			int minz = Math.max(cz-radZ, 0);
			int maxz = Math.min(cz+radZ, m_numZ-1);
			
			for(int x=minx; x<=maxx; x++)
			{
				for(int y=miny; y<=maxy; y++)
				{
					for(int z=minz; z<=maxz; z++)
					{
						if(m_temp2Coarse[x][y][z] >= m_minValidCount)
						{
							float w = m_temp2Coarse[x][y][z];
							float slow = m_temp1Coarse[x][y][z];
							
							sumSlow += w*slow;
							sumCount += w;
						}
					}
				}
			}
			
			if(sumCount <= m_minValidCount)
			{
				return false;
			}
			
			m_slownessCoarse[cx][cy][cz] = sumSlow/sumCount;
			// Setting the count just above the threshold makes the cell valid in the next
			// snapshot, where compute returns early for it.
			m_countCoarse[cx][cy][cz] = 1.01f*m_minValidCount;
			
			return true;
		}
		catch(Exception error)
		{
			error.printStackTrace();
			
			return false;
		}
	}
	
	protected void vertical()
	{
		try
		{
			copyToTemp();
			
			for(int cx=0; cx<m_numValidCoarseX; cx++)
			{
				for(int cy=0; cy<m_numValidCoarseY; cy++)
				{
					for(int cz=0; cz<m_numZ; cz++)
					{
						if(m_temp2Coarse[cx][cy][cz] < m_minValidCount)
						{
							float sumCount = 0.0000000001f;
							float sum = 0;
							
							int minx = Math.max(cx-2, 0);
							int maxx = Math.min(cx+2, m_numValidCoarseX-1);
							int miny = Math.max(cy-2, 0);
							int maxy = Math.min(cy+2, m_numValidCoarseY-1);
							
							for(int x=minx; x<=maxx; x++)
							{
								float wx = 0.5f/(0.5f + Math.abs(x-cx));
								for(int y=miny; y<=maxy; y++)
								{
									float wy = 0.5f/(0.5f + Math.abs(y-cy));
									for(int z=0; z<m_numZ; z++)
									{
										if(m_temp2Coarse[x][y][z] > m_minValidCount)
										{
											float wz = 0.5f/(0.5f + Math.abs(z-cz));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
	protected void minValidZ()
	{
		try
		{
			// 10000 stands for none found; any layer holding a coarse count of 1 or more widens
			// the range.
			m_minValidZ = 10000;
			m_maxValidZ = 0;
			
			for(int cx=0; cx<m_numValidCoarseX; cx++)
			{
				for(int cy=0; cy<m_numValidCoarseY; cy++)
				{
					for(int cz=0; cz<m_numZ; cz++)
					{
						if(m_countCoarse[cx][cy][cz] >= 1)
						{
							m_minValidZ = Math.min(m_minValidZ, cz);
							m_maxValidZ = Math.max(m_maxValidZ, cz);
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
	/**
	 * Snapshots coarse slowness into m_temp1Coarse and counts into m_temp2Coarse, overwriting
	 * whatever smoothCoarse left there.
	 */
	protected void copyToTemp()
	{
		try
		{
			for(int cx=0; cx<m_numValidCoarseX; cx++)
			{
				for(int cy=0; cy<m_numValidCoarseY; cy++)
				{
					for(int cz=0; cz<m_numZ; cz++)
					{
						m_temp1Coarse[cx][cy][cz] = m_slownessCoarse[cx][cy][cz];
						m_temp2Coarse[cx][cy][cz] = m_countCoarse[cx][cy][cz];
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
	/**
	 * Each coarse cell at layer cz is the count-weighted mean slowness of the ray-covered fine
	 * columns in its block; with radius 3, cell cx = 2 spans fine x 6..8, and blocks at the far
	 * edge are cut to the grid.
	 */
	protected void initCoarse()
	{
		try
		{
			m_maxCoarseCount = 0;
			
			for(int cx=0; cx<m_numValidCoarseX; cx++)
			{
				for(int cy=0; cy<m_numValidCoarseY; cy++)
				{
					for(int cz=0; cz<m_numZ; cz++)
					{
						// Seeds prevent a zero division: a block with no covered columns or no
						// counts gets slowness 0 and count about 1e-20. When numX is a multiple of
						// the radius, the last block is empty because minx passes maxx.
						float sumCount = 0.00000000000000000001f;
						float sumSlowness = 0;
						
						m_slownessCoarse[cx][cy][cz] = 0;
						m_countCoarse[cx][cy][cz] = 0.00000000000000000001f;
						
						int minx = cx*m_coarseRadius;
						int maxx = Math.min(minx + m_coarseRadius - 1, m_numX-1);
						int miny = cy*m_coarseRadius;
						int maxy = Math.min(miny + m_coarseRadius - 1, m_numY-1);
						
						for(int x=minx; x<=maxx; x++)
						{
							for(int y=miny; y<=maxy; y++)
							{
								if(m_ray_cover[x][y])
								{
									float count = m_count[x][y][cz];
									float slowness = m_slowness[x][y][cz];
									
									sumSlowness += slowness*count;
									sumCount += count;
								}
							}
						}
						
						m_slownessCoarse[cx][cy][cz] = sumSlowness/sumCount;
						m_countCoarse[cx][cy][cz] = sumCount;
						// smooth_old uses this maximum for its early exit and to set the validity
						// threshold.
						m_maxCoarseCount = Math.max(m_maxCoarseCount, sumCount);
					}
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

}
