/*
 * Regularizes a 3D slowness grid by blending it with a coarse, count-weighted copy of itself.
 * prepare must run first: it stores the grids it gets from TomoEikonal3D and sizes the coarse
 * arrays and the distance-weight tables. Each smooth call averages fine cells into coarse blocks
 * (initCoarse) and fills poorly sampled coarse cells from valid neighbours, extrapolating downward
 * (horizontal). It then smooths the coarse grid (smoothCoarse), blends coarse and fine values for
 * each fine cell, and smooths that blend laterally back into m_slowness. A cell whose z exceeds
 * the surface grid index is treated as air and skipped.
 */
package com.BrasaLin.Refraction.Tomography;

public class TomoEikonal3D_Interpolator {

	protected int m_numX = 0, m_numY = 0, m_numZ = 0;
	/**
	 * In smooth, m_error and m_weight act as scratch: they receive each fine cell's blended
	 * slowness and blend weight before the lateral pass reads them.
	 */
	protected float[][][] m_slowness, m_weight, m_error, m_count;
	protected float[][] m_surfaceElevation;
	protected float[][] m_surfaceGridZ;

	protected float[][][] m_slownessCoarse, m_countCoarse;
	/**
	 * Snapshots of coarse slowness and count taken by copyToTemp, so fills in one pass read only
	 * values from the start of that pass; smoothCoarse also uses m_temp1Coarse as its output
	 * buffer.
	 */
	protected float[][][] m_temp1Coarse, m_temp2Coarse;
	protected boolean[][][] m_inAirCoarse;
	protected int m_coarseRadius;
	protected int m_numValidCoarseX, m_numValidCoarseY;
	/**
	 * A coarse cell is treated as valid only when its count reaches this threshold; filled and
	 * extrapolated cells get 1.01 times it, 10.1, so they pass later checks.
	 */
	protected float m_minValidCount = 10;
	protected float m_averageCoarseCount = 1;
	protected float m_averageCount = 9;
	protected int m_totalIterations = 1;
	protected int m_currentIteration = 1;

	protected float[] m_weightH;
	protected float[] m_weightZ;

	public void prepare(TomoEikonal3D tomo, int coarseRadius, int totalIterations) {
		try{
			m_totalIterations = totalIterations;
			// A radius below 3 is raised to 3. With 100 fine columns and radius 5 the coarse grid
			// has 1 + 100/5 = 21 columns, the extra one taking any partial block.
			m_coarseRadius = Math.max(3, coarseRadius);
			m_numX = tomo.numX();
			m_numY = tomo.numY();
			m_numZ = tomo.numZ();
			m_surfaceElevation = tomo.surfaceElevation();
			m_surfaceGridZ = tomo.surfaceGridZ();
			m_slowness = tomo.slowness();
			m_weight = tomo.weight();
			m_error = tomo.error();
			m_count = tomo.count();

			m_numValidCoarseX = 1 + m_numX / m_coarseRadius;
			m_numValidCoarseY = 1 + m_numY / m_coarseRadius;
			m_slownessCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_countCoarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp1Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_temp2Coarse = new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
			m_inAirCoarse = new boolean[m_numValidCoarseX][m_numValidCoarseY][m_numZ];

			// Both tables are indexed by distance in cells; one entry beyond the coarse size keeps
			// every clamped lateral distance in range.
			int maxH = Math.max(m_numValidCoarseX + 1, m_numValidCoarseY + 1);
			m_weightH = new float[maxH];
			m_weightZ = new float[m_numZ];
			for (int z = 0; z < m_numZ; z++) {
				// Vertical weight falls off much faster than horizontal: distance 1 gives 0.1/1.1
				// ≈ 0.091 here against 0.5/1.5 ≈ 0.333 laterally, so coarse passes mix little
				// across depth.
				m_weightZ[z] = 0.10f / (0.10f + z);
			}
			for (int h = 0; h < maxH; h++) {
				m_weightH[h] = 0.50f / (0.50f + h);
			}

		}catch(Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * radiusX bounds the lateral windows of both the coarse and the final fine pass, and radiusZ
	 * bounds only the coarse one; fractionCoarse, between 0 and 1, is the share given to the
	 * coarse value.
	 */
	public void smooth(int radiusX, int radiusZ, float fractionCoarse, int currentIteration) {
		try{
			System.out.println("iter " + currentIteration + " of " + m_totalIterations);
			m_currentIteration = currentIteration;
			// Order matters: horizontal reads the coarse grids initCoarse just built, and
			// smoothCoarse updates m_averageCoarseCount, which the scalar below uses.
			initCoarse();
			horizontal();
			smoothCoarse(radiusX, radiusZ);

			double sumCount = 0;
			for (int x = 0; x < m_numX; x++) {
				for (int y = 0; y < m_numY; y++) {
					for (int z = 0; z < m_numZ; z++) {
						sumCount += m_count[x][y][z];
					}
				}
			}
			// Averages over every fine cell, air included, as smoothCoarse does for coarse counts.
			m_averageCount = (float)(sumCount/(m_numX * m_numY * m_numZ));
			// Puts coarse counts on the fine scale before blending: an average fine count of 9 and
			// an average coarse count of 81 give 1/9, so a coarse count of 81 weighs like a fine
			// count of 9.
			float scalar = m_averageCount / m_averageCoarseCount;

			// put coarse in fine
			int numFunky = 0;
			for (int x = 0; x < m_numX; x++) {
				for (int y = 0; y < m_numY; y++) {
					for (int z = 0; z < m_numZ; z++) {
						if(z > m_surfaceGridZ[x][y]) {
							continue; // air
						}
						// Integer division maps the fine cell to the block initCoarse averaged it
						// into; with radius 5, x = 12 falls in cx = 2.
						int cx = x / m_coarseRadius;
						int cy = y / m_coarseRadius;
						double coarseCount = scalar * m_countCoarse[cx][cy][z];
						double coarseSlow = m_slownessCoarse[cx][cy][z];
						double fineCount = m_count[x][y][z];
						double fineSlow = m_slowness[x][y][z];
						coarseCount = fractionCoarse * coarseCount;
						fineCount = (1-fractionCoarse) * fineCount;
						// With fractionCoarse 0.3, scaled coarse count 20 and fine count 5, the
						// weights are 6 and 3.5. If both are zero the fine slowness is kept.
						double slow = fineSlow;
						if(coarseCount + fineCount != 0) {
							slow = (coarseCount * coarseSlow + fineCount * fineSlow) / (coarseCount + fineCount);
						}
						if(Math.abs(slow) < 0.00001f) {
							numFunky++;
						}
						if(Double.isNaN(slow) || Double.isInfinite(slow)) {
							numFunky++;
						}
						m_error[x][y][z] = (float)slow;
						m_weight[x][y][z] = (float)(coarseCount + fineCount);
					}
				}
			}

			// smooth the sum weighted slowness by weight
			for (int x = 0; x < m_numX; x++) {
				for (int y = 0; y < m_numY; y++) {
					for (int z = 0; z < m_numZ; z++) {
						if(z > m_surfaceGridZ[x][y]) {
							continue; // air
						}
						double sum1 = 0;
						// The tiny starting weight avoids division by zero, and the sum2 > 1 test
						// below writes m_slowness only when enough weight was gathered, so
						// sparsely covered cells keep their current slowness.
						double sum2 = 1e-020;
						int minx = Math.max(x - radiusX, 0);
						int maxx = Math.min(x + radiusX, m_numX - 1);
						int miny = Math.max(y - radiusX, 0);
						int maxy = Math.min(y + radiusX, m_numY - 1);
						// The depth window is zero, so this pass smooths within the layer only. It
						// reads m_error and writes m_slowness, so the result does not depend on
						// the visiting order.
						int minz = Math.max(z - 0, 0);
						int maxz = Math.min(z + 0, m_numZ - 1);
						for (int ix = minx; ix <= maxx; ix++) {
							// Weight is 1 at the centre, 1/3 one cell away and 1/5 two away,
							// multiplied by the neighbour's blend weight.
							float wx = 0.5f / (0.5f + Math.abs(ix - x));
							for (int iy = miny; iy <= maxy; iy++) {
								float wy = 0.5f / (0.5f + Math.abs(iy - y));
								for (int iz = minz; iz <= maxz; iz++) {
									if(iz > m_surfaceGridZ[ix][iy]) {
										continue; // air
									}
									float wz = 0.5f / (0.5f + Math.abs(iz - z));
									double w = wx * wy * wz * m_weight[ix][iy][iz];
									double s = m_error[ix][iy][iz];
									sum1 += s * w;
									sum2 += w;
								}
							}
						}
						if(sum2 > 1) {
							m_slowness[x][y][z] = (float)(sum1 / sum2);
						}
						if(Math.abs(m_slowness[x][y][z]) < 0.00001f) {
							numFunky++;
						}
						if(Float.isNaN(m_slowness[x][y][z]) || Float.isInfinite(m_slowness[x][y][z])) {
							numFunky++;
						}
					}
				}
			}
		}catch(Exception error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Each ground cell becomes the count- and distance-weighted mean of ground cells within
	 * radiusX laterally and radiusZ in depth. Results go to m_temp1Coarse first so that every mean
	 * reads unsmoothed neighbours; only then are they copied back.
	 */
	public void smoothCoarse(int radiusX, int radiusZ) {
		try{
			// smooth the sum weighted slowness by weight
			for (int cz = 0; cz < m_numZ; cz++) {
				for (int cx = 0; cx < m_numValidCoarseX; cx++) {
					for (int cy = 0; cy < m_numValidCoarseY; cy++) {
						if(m_inAirCoarse[cx][cy][cz]) {
							continue; // air
						}
						double sumCount = 1e-020;
						double sumSlow = 0;
						int minx = Math.max(cx - radiusX, 0);
						int maxx = Math.min(cx + radiusX, m_numValidCoarseX - 1);
						int miny = Math.max(cy - radiusX, 0);
						int maxy = Math.min(cy + radiusX, m_numValidCoarseY - 1);
						int minz = Math.max(cz - radiusZ, 0);
						int maxz = Math.min(cz + radiusZ, m_numZ - 1);
						for (int x = minx; x <= maxx; x++) {
							float wx = m_weightH[Math.abs(x - cx)];
							for (int y = miny; y <= maxy; y++) {
								float wy = m_weightH[Math.abs(y - cy)];
								for (int z = minz; z <= maxz; z++) {
									float wz = m_weightZ[Math.abs(z - cz)];
									if(m_inAirCoarse[x][y][z]) {
										continue; // air
									}
									double w = wx * wy * wz * m_countCoarse[x][y][z];
									double slow = m_slownessCoarse[x][y][z];
									sumSlow += w * slow;
									sumCount += w;
								}
							}
						}
						// A window with no positive weight gives 0, since sumSlow stays 0 against
						// the tiny sumCount.
						m_temp1Coarse[cx][cy][cz] = (float)(sumSlow / sumCount);
					}
				}
			}

			double sumCount = 0;
			for (int cz = 0; cz < m_numZ; cz++) {
				for (int cx = 0; cx < m_numValidCoarseX; cx++) {
					for (int cy = 0; cy < m_numValidCoarseY; cy++) {
						if(m_inAirCoarse[cx][cy][cz]) {
							continue; // air
						}
						m_slownessCoarse[cx][cy][cz] = m_temp1Coarse[cx][cy][cz];
						sumCount += m_countCoarse[cx][cy][cz];
					}
				}
			}
			// The divisor includes air cells, whose count is the near-zero seed from initCoarse.
			m_averageCoarseCount = (float)(sumCount / (m_numZ * m_numValidCoarseX * m_numValidCoarseY));

		}catch(Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Fills coarse cells whose count is below m_minValidCount from valid neighbours, widening the
	 * search until every cell succeeds or a pass over the whole grid fills nothing. It then
	 * extrapolates below the lowest valid layer.
	 */
	protected void horizontal() {
		try{
			int minValidZ = minValidZ();
			boolean keepGoing = true;
			// Each pass widens the lateral window by 42 cells and the depth window by one, so
			// passes use 25/0, 67/1, 109/2 and so on.
			int radH = 25;
			int radZ = 0;
			int maxRadH = Math.min(m_numValidCoarseX, m_numValidCoarseY) / 3;
			while(keepGoing) {
				keepGoing = false;
				boolean filled = false;
				// Snapshot before each pass, so a cell filled now becomes a source only in the
				// next pass.
				copyToTemp();
	
				// radiate out horizontally
				for (int cz = minValidZ; cz < m_numZ; cz++) {
					for (int cx = 0; cx < m_numValidCoarseX; cx++) {
						for (int cy = 0; cy < m_numValidCoarseY; cy++) {
							if(m_inAirCoarse[cx][cy][cz]) {
								continue; // air
							}
							if(m_temp2Coarse[cx][cy][cz] < m_minValidCount) {
								boolean ok = compute(cx, cy, cz, radH, radZ);
								if(!ok) {
									keepGoing = true;
								} else {
									filled = true;
								}
							}
						}
					}
				}
				// A pass that filled nothing ends the loop once both windows span the whole grid;
				// otherwise any failed cell keeps it going.
				if(!filled && radH >= Math.max(m_numValidCoarseX, m_numValidCoarseY) && radZ >= m_numZ) {
					keepGoing = false;
				}
				radH += 42;
				radZ++;
			}

			// Refreshes the snapshot so extrapolation starts from the filled values at minValidZ.
			copyToTemp();
			for (int cy = 0; cy < m_numValidCoarseY; cy++) {
				for (int cx = 0; cx < m_numValidCoarseX; cx++) {
					if(m_inAirCoarse[cx][cy][minValidZ]) {
						continue; // air
					}
					double slow = m_temp1Coarse[cx][cy][minValidZ];
					float downExtrapolation = 0.995f;
					// On later iterations each of the first four layers gets 0.995, reaching about
					// 0.980.
					if(m_currentIteration == 1) {
						downExtrapolation = 0.98f;
					}
					int numExtrap = 0;
					// Starting from s = 1 on iteration 1, the next four layers get 0.98, 0.9604,
					// 0.9412 and 0.9224. Deeper layers keep 0.9224. This writes every column whose
					// cell at minValidZ is in the ground.
					for (int cz = minValidZ-1; cz >= 0; cz--) {
						if(numExtrap >= 4) {
							downExtrapolation = 1;
						}
						slow *= downExtrapolation;
						m_slownessCoarse[cx][cy][cz] = (float)slow;
						// Extrapolated cells are marked just valid so smoothCoarse includes them
						// with a moderate weight.
						m_countCoarse[cx][cy][cz] = 1.01f * m_minValidCount;
						numExtrap++;
					}
				}
			}

		}catch(Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Returns true when the cell needs nothing (air or already valid in the snapshot) or was
	 * filled, and fills it with the mean of valid snapshot cells in the window, each weighted by
	 * its distance weights times its count. Example: one valid neighbour one column away with
	 * count 45 gives weight 45/3 = 15 > 10 and fills the cell; at two columns it gives 45/5 = 9
	 * and fails.
	 */
	protected boolean compute(int cx, int cy, int cz, int radH, int radZ) {
		try{
			if(m_inAirCoarse[cx][cy][cz]) {
				return true; // air
			}
			if(m_temp2Coarse[cx][cy][cz] >= m_minValidCount) {
				return true;
			}
			double sumCount = 1e-010;
			double sumSlow = 0;
			int minx = Math.max(cx - radH, 0);
			int maxx = Math.min(cx + radH, m_numValidCoarseX - 1);
			int miny = Math.max(cy - radH, 0);
			int maxy = Math.min(cy + radH, m_numValidCoarseY - 1);
			int minz = Math.max(cz - radZ, 0);
			int maxz = Math.min(cz + radZ, m_numZ - 1);
			for (int x = minx; x <= maxx; x++) {
				float wx = m_weightH[Math.abs(x - cx)];
				for (int y = miny; y <= maxy; y++) {
					float wy = m_weightH[Math.abs(y - cy)];
					for (int z = minz; z <= maxz; z++) {
						if(m_inAirCoarse[x][y][z]) {
							continue; // air
						}
						if(m_temp2Coarse[x][y][z] >= m_minValidCount) {
							float wz = m_weightZ[Math.abs(z - cz)];
							double w = wx * wy * wz * m_temp2Coarse[x][y][z];
							double slow = m_temp1Coarse[x][y][z];
							sumSlow += w * slow;
							sumCount += w;
						}
					}
				}
			}
			// Requiring total weight above the threshold keeps a cell from being filled from a few
			// weak or distant samples; false makes horizontal run another, wider pass.
			if(sumCount <= m_minValidCount) {
				return false;
			}
			m_slownessCoarse[cx][cy][cz] = (float)(sumSlow / sumCount);
			m_countCoarse[cx][cy][cz] = 1.01f * m_minValidCount;
			return true;
		}catch(Exception error) {
			error.printStackTrace();
		}
		// Returning false after an exception counts the cell as unfilled.
		return false;
	}

	protected void vertical() {
		try{
			copyToTemp();
			for (int cx = 0; cx < m_numValidCoarseX; cx++) {
				for (int cy = 0; cy < m_numValidCoarseY; cy++) {
					for (int cz = 0; cz < m_numZ; cz++) {
						if(m_inAirCoarse[cx][cy][cz]) {
							continue; // air
						}
						if(m_temp2Coarse[cx][cy][cz] < m_minValidCount) {
							float sumCount = 1e-010f;
							float sum = 0;
							int minx = Math.max(cx - 2, 0);
							int maxx = Math.min(cx + 2, m_numValidCoarseX - 1);
							int miny = Math.max(cy - 2, 0);
							int maxy = Math.min(cy + 2, m_numValidCoarseY - 1);
							for (int x = minx; x <= maxx; x++) {
								float wx = 0.5f / (0.5f + Math.abs(x - cx));
								for (int y = miny; y <= maxy; y++) {
									float wy = 0.5f / (0.5f + Math.abs(y - cy));
									for (int z = 0; z < m_numZ; z++) {
										if(m_inAirCoarse[x][y][z]) {
											continue; // air
										}
										if(m_temp2Coarse[x][y][z] > m_minValidCount) {
											float wz = 0.5f / (0.5f + Math.abs(z - cz));
										}
									}
								}
							}
						}
					}
				}
			}

		}catch(Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Scans each column upward for its first cell whose count exceeds m_minValidCount and returns
	 * the lowest such layer over all columns. Returns m_numZ when no cell qualifies, and stops at
	 * 0 since nothing can be lower.
	 */
	protected int minValidZ() {
		try{
			int minValidZ = m_numZ;
			for (int cx = 0; cx < m_numValidCoarseX; cx++) {
				for (int cy = 0; cy < m_numValidCoarseY; cy++) {
					for (int cz = 0; cz < m_numZ; cz++) {
						if(m_countCoarse[cx][cy][cz] > m_minValidCount) {
							minValidZ = Math.min(minValidZ, cz);
							// Setting cz past the loop bound ends this column's scan at its first
							// valid cell.
							cz = 10000; // exit z loop
							if(minValidZ == 0) {
								return 0;
							}
						}
					}
				}
			}
			return minValidZ;
		}catch(Exception error) {
			error.printStackTrace();
		}
		return 0;
	}

	protected void copyToTemp() {
		try{
			for (int cx = 0; cx < m_numValidCoarseX; cx++) {
				for (int cy = 0; cy < m_numValidCoarseY; cy++) {
					for (int cz = 0; cz < m_numZ; cz++) {
						m_temp1Coarse[cx][cy][cz] = m_slownessCoarse[cx][cy][cz];
						m_temp2Coarse[cx][cy][cz] = m_countCoarse[cx][cy][cz];
					}
				}
			}
		}catch(Exception error) {
			error.printStackTrace();
		}
	}

	protected double m_maxCoarseCount = 0;

	/**
	 * Builds each coarse cell from the fine cells of one coarseRadius by coarseRadius block in the
	 * same layer: slowness is their count-weighted mean and the coarse count is their summed
	 * count. m_maxCoarseCount records the largest coarse count.
	 */
	protected void initCoarse() {
		try{
			m_maxCoarseCount = 0;
			for (int cx = 0; cx < m_numValidCoarseX; cx++) {
				for (int cy = 0; cy < m_numValidCoarseY; cy++) {
					for (int cz = 0; cz < m_numZ; cz++) {
						double sumCount = 1e-020;
						double sumSlowness = 0;
						int numNotInAir = 0;
						m_slownessCoarse[cx][cy][cz] = 0;
						m_countCoarse[cx][cy][cz] = 1e-020f;

						int minx = cx * m_coarseRadius;
						// Blocks are clipped at the grid edge. With 30 fine columns and radius 3
						// there are 11 coarse columns; the last has minx 30 and maxx 29, holds no
						// fine cells and is marked as air.
						int maxx = Math.min(minx + m_coarseRadius-1, m_numX - 1);
						int miny = cy * m_coarseRadius;
						int maxy = Math.min(miny + m_coarseRadius-1, m_numY - 1);
						// The depth window is zero, so the distance factor below is 0.5/0.5 and
						// each fine count is used unchanged.
						int minz = Math.max(cz - 0, 0);
						int maxz = Math.min(cz + 0, m_numZ - 1);
						for (int x = minx; x <= maxx; x++) {
							for (int y = miny; y <= maxy; y++) {
								for (int z = minz; z <= maxz; z++) {
									if(z > m_surfaceGridZ[x][y]) {
										continue; // air
									}
									numNotInAir++;
									double count = m_count[x][y][z];
									count = (count * 0.5) / (0.50f + Math.abs(z - cz));
									double slowness = m_slowness[x][y][z];
									sumSlowness += slowness * count;
									sumCount += count;
								}
							}
						}
						m_inAirCoarse[cx][cy][cz] = numNotInAir == 0;
						// A block with no count gets slowness 0 and the 1e-20 seed count, which is
						// below m_minValidCount, so horizontal will try to fill it.
						m_slownessCoarse[cx][cy][cz] = (float)(sumSlowness / sumCount);
						m_countCoarse[cx][cy][cz] = (float)sumCount;
						m_maxCoarseCount = Math.max(m_maxCoarseCount, sumCount);
					}
				}
			}
		}catch(Exception error) {
			error.printStackTrace();
		}
	}
}
