package com.BrasaLin.Math;

// This is used to fill empty grid cells in a 2D space by performing outward-biased
// weighted interpolation from nearby cells that contain actual data.
//
public class EmptyGridInterpolator
{
	public  int       NumX  = 0;
	public  int       NumY  = 0;
	public  boolean[][] Valid1 = null; // True if cell already has a good value.
	public  boolean[][] Valid2 = null; // Temp holder.
	public double[][] Sum1  = null; // Accumulated sum of the value*weight.
	public double[][] Sum2  = null; // Accumulated sum of the weights.
	public double[][] Value = null; // Final value for each cell.
	public    long    Count = 0;    // Number of values added.

	// This is the class constructor
	//
	public EmptyGridInterpolator(int numX, int numY)
	{
		try {
			// Initialize member variables.
			//
			NumX  = numX;
			NumY  = numY;

			// Allocate the cell arrays.
			//
			Valid1 = new boolean[NumX][NumY];
			Valid2 = new boolean[NumX][NumY];
			Sum1   = new double[NumX][NumY];
			Sum2   = new double[NumX][NumY];
			Value  = new double[NumX][NumY];
			clear();
		}
		catch (Exception error) {
			error.printStackTrace();
		}
	}

	// This adds a value to the grid.
	//
	public void add(int x, int y, float value, float weight)
	{
		try {
			// Out-of-range coordinates are silently dropped and not counted.
			if ((x < 0) || (x >= NumX)) {
				return;
			}

			if ((y < 0) || (y >= NumY)) {
				return;
			}

			// Add value to grid.
			//
			Valid1[x][y]  = true;
			// Weights are floored at 0.001, so every valid cell has Sum2 > 0, which finish divides
			// by.
			weight        = Math.max(weight, (float)0.001);
			Sum1  [x][y] += (weight * value);
			Sum2  [x][y] += weight;
			Count++;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
	}

	// This smooths data by averaging neighboring cells with a radius of 'radiusSize'.
	//
	public double[][] smooth(int radiusSize, double smoothDecay, boolean weight)
	{
		try {
			if (Count < 1) {
				return Value;
			}

			// Radius is clamped to 1..10. The window of 3*radius, at most 30, stays well inside
			// the 120-entry decay table.
			radiusSize = Math.max(radiusSize,  1);
			radiusSize = Math.min(radiusSize, 10);
			int maxRadius = 120;

			// Compute the decay curve.
			//
			double[] decay = new double[maxRadius];
			// Chosen so the decay equals smoothDecay at distance radiusSize. For example, radius 2
			// and smoothDecay 0.5 give alpha 0.347 and decay[2] = 0.5. Values above 1 make weights
			// grow with distance.
			double alpha = -Math.log(smoothDecay) / radiusSize;
			for (int n = 0; n < decay.length; n++) {
					decay[n] = Math.exp(-alpha*n);
			}

			// Copy the function value to our working array.
			//
			for (int x = 0; x < NumX; x++) {
				for (int y = 0; y < NumY; y++) {
					Sum1[x][y] = Value[x][y];
				}
			}

			// Compute smoothed grid values
			//
			double w = 0;
			double wx = 0;
			double wy = 0;
			int    radx = 3*radiusSize;
			double sum1 = 0;
			double sum2 = 0;
			int    minx = 0;
			int    maxx = 0;
			int    miny = 0;
			int    maxy = 0;

			for (int x = 0; x < NumX; x++) {
				for (int y = 0; y < NumY; y++) {
					// Loop around and compute weighted average.
					//
					sum1 = 0;
					// A tiny seed avoids 0/0 when every weight in the window is zero.
					sum2 = 1.0e-20;
					minx = Math.max(0,        x - radx);
					maxx = Math.min(NumX - 1, x + radx);
					miny = Math.max(0,        y - radx);
					maxy = Math.min(NumY - 1, y + radx);

					for (int ix = minx; ix <= maxx; ix++) {
						for (int iy = miny; iy <= maxy; iy++) {
							// Compute weight.
							//
							wx = decay[Math.abs(x - ix)];
							wy = decay[Math.abs(y - iy)];
							w = wx*wy;

							// In weighted mode, cells never filled have Sum2 = 0 and add nothing.
							if (weight == true) {
								w *= Sum2[ix][iy];
							}
							sum1 += w*Sum1[ix][iy];
							sum2 += w;
						}
					}

					Value[x][y] = sum1 / sum2;
				}
			}
		}
		catch (Exception error) {
			error.printStackTrace();
		}
			return Value;
	}

	// This finishes the grid by filling in empty cells with interpolated values.
	//
	public double[][] finish(int searchRadius, boolean weight)
	{
		try {
			if (Count < 1) {
				return Value;
			}

			// Track the smallest weight among the valid cells.
			//
			double min_weight = 1.0e+30;

			// Initialize and copy to working array
			//
			for (int x = 0; x < NumX; x++) {
				for (int y = 0; y < NumY; y++) {
					if (Valid1[x][y]) {
						// Set the initial values.
						//
						Value[x][y] = (Sum1[x][y] / Sum2[x][y]);
						min_weight = Math.min(min_weight, Sum2[x][y]);
					}
				}
			}

			// Loop until the grid is full, growing the search radius up to 'searchRadius'.
			//
			boolean notDone = true;
			int rad = 1;
			while (notDone) {
				// Prepare for iteration.
				//
				notDone = false;
				// The first pass uses radius 2, or searchRadius if that is smaller, and grows by 1
				// per pass up to searchRadius.
				rad = rad + 1;
				rad = Math.min(rad, searchRadius);

				// Copy valid values to working array.
				//
				for (int x = 0; x < NumX; x++) {
					for (int y = 0; y < NumY; y++) {
						// Only Valid1 is read as a source this pass, so new fills feed the next
						// pass. This makes the result independent of scan order.
						Valid2[x][y] = Valid1[x][y];
					}
				}

				// Iterate through grid and fill in invalid cells.
				//
				for (int x = 0; x < NumX; x++) {
					for (int y = 0; y < NumY; y++) {

						if (Valid1[x][y] == false) {
							// The current cell is invalid.  Note that we need to stay loopin'.
							//
							notDone = true;

							// Make sure we have some neighbors for outside smoothing to work with.
							//
							int startx = Math.max(x - 1, 0);
							int endx   = Math.min(x + 1, NumX - 1);
							int starty = Math.max(y - 1, 0);
							int endy   = Math.min(y + 1, NumY - 1);
							int nn = 0;

							for (int ix = startx; ix <= endx; ix++) {
								for (int iy = starty; iy <= endy; iy++) {
									if (Valid1[ix][iy]) {
										nn++;
									}
								}
							}

							// Only cells touching a valid cell are filled, so the filled area
							// grows by one ring per pass.
							if (nn >= 1) {
								// Loop around and fill in this value.
								//
								startx = Math.max(x - rad, 0);
								endx   = Math.min(x + rad, NumX - 1);
								starty = Math.max(y - rad, 0);
								endy   = Math.min(y + rad, NumY - 1);
								float s1 = 0;
								float s2 = 0;

								for (int ix = startx; ix <= endx; ix++) {
									for (int iy = starty; iy <= endy; iy++) {
										// Are we currently inside a valid cell?
										//
										if (Valid1[ix][iy]) {
											// Compute weighted distances.
											//
											int   dx  = Math.abs(x - ix);
											int   dy  = Math.abs(y - iy);
											// Closer cells weigh more. For example, rad 3 with
											// dx=1, dy=0 gives 1.5 * 3 = 4.5.
											float wx  = ((float)rad / (1 + dx));
											float wy  = ((float)rad / (1 + dy));
											float w   = wx * wy;

											if (weight) {
												w *= (float)Sum2[ix][iy];
											}
											s1 += (Value[ix][iy] * w);
											s2 += (w);
										}
									}
								}

								// Set value and mark it good.
								//
								Valid2[x][y] = true;
								Value [x][y] = s1 / s2;
								// Interpolated cells get 1% of the smallest real weight, so in
								// weighted mode they count far less than measured cells.
								Sum2  [x][y] = (0.01 * min_weight);
							}
						}
					}
				}

				// Move modified values into our valid array.
				//
				for (int x = 0; x < NumX; x++) {
					for (int y = 0; y < NumY; y++) {
						Valid1[x][y] = Valid2[x][y];
					}
				}
			}
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return Value;
	}

	// This method clears the class contents.
	//
	public void clear()
	{
		try {
			Count = 0;
			for (int x = 0; x < NumX; x++) {
				for (int y = 0; y < NumY; y++) {
					Valid1[x][y] = false;
					Valid2[x][y] = false;
					Sum1  [x][y] = 0;
					Sum2  [x][y] = 0;
					Value [x][y] = 0;
				}
			}
		}
		catch (Exception error) {
			error.printStackTrace();
		}
	}

}
