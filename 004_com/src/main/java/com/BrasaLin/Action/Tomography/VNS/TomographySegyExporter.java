/*
 * Writes the tomography velocity model held by the RefractionContext singleton's TomographyGrid to
 * a SEG-Y file, and runAction picks one of three layouts from its flags. Each path builds a
 * Segy_Exporter, registers trace-header entries with byte offsets, prepares the file, then builds
 * one Ensemble per line with one trace per position. Each trace samples from startDepth downward
 * by sampleSpacing and interpolates either velocities or 1000/slowness over the trace's layer
 * elevations. The map and line layouts call grid.computeAt for each trace and then read the grid's
 * trace fields, so those reads must directly follow that call. Failures are logged to
 * ExceptionMonitor and reported as false.
 */
package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary.Modification;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.VNS.TomographyGrid;

public class TomographySegyExporter extends AbstractAction {

	/**
	 * Corner points used only by exportGridLine: index 0 is the origin, index 1 ends the inline
	 * direction and index 2 ends the crossline direction; x and y are world coordinates, inline
	 * and crossline are line numbers.
	 */
	public double[]		x = new double[3];
	public double[]		y = new double[3];
	public int[]		crossline = new int[3];
	public int[]		inline = new int[3];
	/**
	 * Elevation of the first sample; samples step downward, so endDepth should lie below it,
	 * otherwise the sample count is negative and allocating the output array fails.
	 */
	public double		startDepth = 0;
	public double		endDepth = 0;
	public double		sampleSpacing = 25.0;
	public String		segyFileName = "";
	/**
	 * When set, each sample is 1000 divided by interpolated slowness; outputDirect instead writes
	 * interpolated velocity unchanged.
	 */
	public boolean		convertToVelocity = false;
	public boolean		outputDirect = false;
	/**
	 * runAction checks inlineMode first, so it wins over crosslineMode; inlineMode routes to
	 * exportMapGrid and crosslineMode to exportGridLine.
	 */
	public boolean		inlineMode = false;
	public boolean		crosslineMode = false;

	/**
	 * Filled once by the static initializer below; entries are used as the action name and as the
	 * group and field names of every header dictionary entry.
	 */
	private static final String[] hk;

	static {
		String[] keys = new String[19];
		// The first call fills from index 0 and returns how many entries it wrote; the second
		// starts at that count so its entries follow on, and the 19-slot array must hold both
		// sets.
		int count = unpackKeys("", 20, 9, keys, 0);
		unpackKeys("", 52, 14, keys, count);
		hk = keys;
	}

	// Splits a packed string into length-prefixed entries and decodes each one
	private static int unpackKeys(String packed, int seed, int firstLength, String[] out, int count) {
		// The first entry's length comes from the caller; each later length is read from the
		// character that follows the previous entry, and the loop stops once pos reaches the end
		// of the string.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 10;
						break;
					case 1:
						mask = 105;
						break;
					case 2:
						mask = 81;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 36;
						break;
					case 5:
						mask = 66;
						break;
					default:
						mask = 95;
						break;
				}
				// Each character is XORed with seed combined with a mask that repeats every seven
				// positions, so position 7 uses the same mask as position 0.
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			// Interning lets equal decoded strings share one instance.
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	public TomographySegyExporter() {
		enabled = true;
		name = hk[10];
		running = false;
		bufferSize = 512;
	}
	
	@Override
	protected void onReadComplete() {
		
	}
	
	/**
	 * Returns true only when the chosen export finishes; any exception in the native-grid path is
	 * logged and false is returned.
	 */
	@Override
	public boolean runAction(IProgressMonitor monitor) {
		try {
			if (inlineMode) {
				return exportMapGrid(monitor);
			} else if (crosslineMode) {
				return exportGridLine(monitor);
			} else {										
				// Native-grid layout: one ensemble per tomography inline, one trace per grid node,
				// with values taken from the grid's stored arrays rather than recomputed.
				RefractionContext context = RefractionContext.getInstance();
				TomographyGrid grid = context.getTomographyGrid();
				
				// Adding 1.5 counts both end samples and rounds: startDepth 100, endDepth -400,
				// spacing 25 gives 1.5 + 20 = 21.5, truncated to 21 samples from 100 down to -400.
				int numSamples = (int)(1.5 + (startDepth - endDepth) / sampleSpacing);
				
				Segy_Exporter Seg = new Segy_Exporter();
				Seg.setUnits(context.units_feet());
				Seg.c = segyFileName;
				Seg.e = (float)sampleSpacing;
				Seg.d = numSamples;
				Seg.f = 1.0f;
				float[] outArray = new float[numSamples];
				
				// set up the header dictionary
				Seg.m = new Segy_Dictionary();
				// Each entry binds a header name to a byte offset in the SEG-Y trace header;
				// offsets 114 and 116 are the standard two-byte sample-count and sample-interval
				// slots, hence Short for those two.
				Seg.m.addEntry(hk[7], hk[1], DataType.Int, DataType.Int, 208, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[0], DataType.Int, DataType.Int, 212, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[5], DataType.Int, DataType.Int, 200, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[2], DataType.Int, DataType.Int, 204, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[8], DataType.Int, DataType.Int, 228, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[11], DataType.Short, DataType.Short, 116, Modification.None, 1);
				Seg.m.addEntry(hk[7], hk[15], DataType.Short, DataType.Short, 114, Modification.None, 1);
				// All settings and the dictionary are assigned before prepareFile, and ensembles
				// are appended only after it.
				Seg.prepareFile();
				
				float[][][] slowness = grid.getSlowness();
				float[][][] velocity = grid.getVelocity();

				float[][] elevation = grid.getElevations();
				float[] depth = grid.getLayerDepths();
				int numLayers = depth.length;
				float[] temp = new float[numLayers];
				// Factor applied as 1000 / slowness when converting, so a slowness of 0.4 yields
				// 2500.
				float convert = 1000.0f;
				float dder;
				int ider;
				int inline, crossline;
				float v;
				float z;
				Ensemble E;
				for (inline = 0; inline < grid.getNumInlines(); inline += 1) {
					// Progress counts finished inlines: inline 5 of 20 reports 25 percent.
					percentDone = 100.0 * inline / grid.getNumInlines();
					E = new Ensemble();
					// Add fields to the header dictionary of the ensemble
					int inlineKey = E.dictionary().addEntry(hk[7], hk[1], DataType.Int);
					int crosslineKey = E.dictionary().addEntry(hk[7], hk[0], DataType.Int);
					int worldXKey = E.dictionary().addEntry(hk[7], hk[5], DataType.Int);
					int worldYKey = E.dictionary().addEntry(hk[7], hk[2], DataType.Int);
					int elevationKey = E.dictionary().addEntry(hk[7], hk[8], DataType.Float);
					int sampleSpacingKey = E.dictionary().addEntry(hk[7], hk[11], DataType.Short);
					int numSamplesKey = E.dictionary().addEntry(hk[7], hk[15], DataType.Short);
					for (crossline = 0; crossline < grid.getNumCrosslines(); crossline += 1) {
						EnsembleTrace T = E.addTrace();
						// worldX and worldY are read from the grid after this call, so they refer
						// to the node just selected.
						grid.selectTrace(inline, crossline);
						dder = elevation[inline][crossline];
						// Converts layer depths below the surface into elevations: surface 300
						// with depths {0, 100, 200} gives {300, 200, 100}, the descending order
						// interpolateFloat expects.
						for (ider = 0; ider < numLayers; ider += 1) {
							temp[ider] = (float)(dder - depth[ider]);
						}
						ContourGrid contourGrid = context.getContourGrid();
						// The header stores contour-grid indices for the node's world position,
						// not the tomography loop counters.
						int i = contourGrid.worldToInlineIndex(grid.worldX, grid.worldY);
						int j = contourGrid.worldToCrosslineIndex(grid.worldX, grid.worldY);
						T.header().putInt(inlineKey, i);
						T.header().putInt(crosslineKey, j);
						T.header().putDouble(worldXKey, grid.worldX);
						T.header().putDouble(worldYKey, grid.worldY);
						T.header().putDouble(elevationKey, (float)dder);
						T.header().putInt(sampleSpacingKey, (int)sampleSpacing);
						T.header().putInt(numSamplesKey, numSamples);
						
						// If neither flag is set, this method inserts no samples into the trace.
						if (outputDirect) {
							float[] velocityT = velocity[inline][crossline];
							for (ider = 0; ider < numSamples; ++ider) {
								// Sample ider lies ider spacings below startDepth: with 100 and
								// 25, sample 4 is at 0.
								z = (float)(startDepth - ider * sampleSpacing);
								try {
									outArray[ider] = interpolateFloat(temp, velocityT, z);
								} catch (Exception vsExcept0) {
									throw vsExcept0;
								}
							}
							FloatArrayWrapper data = T.data();
							data.setSampleInterval((float)sampleSpacing);
							data.insertArray(outArray, numSamples);
						}
						
						if (convertToVelocity) {
							float[] slownessT = slowness[inline][crossline];
							for (ider = 0; ider < numSamples; ++ider) {
								z = (float)(startDepth - ider * sampleSpacing);
								try {
									v = interpolateFloat(temp, slownessT, z);
									// A zero slowness gives an infinite float velocity rather than
									// an exception.
									outArray[ider] = (float)(convert / v);
								} catch (Exception vsExcept1) {
									throw vsExcept1;
								}
							}
							FloatArrayWrapper data = T.data();
							data.setSampleInterval((float)sampleSpacing);
							data.insertArray(outArray, numSamples);
						}
					}
					// An ensemble is appended only after all its traces are filled.
					Seg.appendEnsemble(E, false);
				}
				return true;
			}
		} catch (Exception vsExceptError) {
			ExceptionMonitor.add(vsExceptError);
		}
		return false;
	}

	/**
	 * Map layout over the contour grid: one ensemble per contour inline, with velocities
	 * recomputed at each cell's world position; returns false if any step throws.
	 */
	public boolean exportMapGrid(IProgressMonitor monitor) {
		try {
			RefractionContext context = RefractionContext.getInstance();
			ContourGrid contourGrid = context.getContourGrid();
			
			// Fixed step of one line, so every inline and crossline is exported.
			int inlineDk = 1;
			int crosslineDk = 1;
			int inlineMin = contourGrid.inlineMin();
			int crosslineMin = contourGrid.crosslineMin();
			int crosslineTotal = contourGrid.numCrossline();
			
			TomographyGrid grid = context.getTomographyGrid();
			
			// Same sample count rule as runAction, e.g. 21 samples for 100 to -400 at 25.
			int numSamples = (int)(1.5 + (startDepth - endDepth) / sampleSpacing);
			
			Segy_Exporter seg = new Segy_Exporter();
			seg.setUnits(context.units_feet());
			seg.c = segyFileName;
			seg.e = (float)sampleSpacing;
			seg.d = numSamples;
			seg.f = 1.0f;
			float[] array = new float[numSamples];
			
			// set up the header dictionary
			seg.m = new Segy_Dictionary();
			seg.m.addEntry(hk[7], hk[1], DataType.Int, DataType.Int, 208, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[0], DataType.Int, DataType.Int, 212, Modification.None, 1);
			// Adds the trace-number entry at offset 20, which the native-grid layout does not
			// write.
			seg.m.addEntry(hk[7], hk[12], DataType.Int, DataType.Int, 20, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[5], DataType.Int, DataType.Int, 200, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[2], DataType.Int, DataType.Int, 204, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[8], DataType.Int, DataType.Int, 228, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[11], DataType.Short, DataType.Short, 116, Modification.None, 1);
			seg.m.addEntry(hk[7], hk[15], DataType.Short, DataType.Short, 114, Modification.None, 1);
			seg.prepareFile();
			
			float[] depth = grid.getLayerDepths();
			int numLayers = depth.length;
			float[] temp = new float[numLayers];
			float convert = 1000.0f;
			double dder;
			int ider;
			int inline, crossline;
			float v;
			float z;
			int traceNum;
			Ensemble E;
			for (inline = contourGrid.inlineMin(); inline <= contourGrid.inlineMax(); inline += 1) {
				// Progress is relative to the first inline: with inlineMin 10 and 50 inlines,
				// inline 35 reports 50 percent.
				percentDone = 100.0 * (inline - contourGrid.inlineMin()) / contourGrid.numInline();
				E = new Ensemble();
				// Add fields to the header dictionary of the ensemble
				int inlineKey = E.dictionary().addEntry(hk[7], hk[1], DataType.Int);
				int crosslineKey = E.dictionary().addEntry(hk[7], hk[0], DataType.Int);
				int traceNumberKey = E.dictionary().addEntry(hk[7], hk[12], DataType.Int);
				int worldXKey = E.dictionary().addEntry(hk[7], hk[5], DataType.Int);
				int worldYKey = E.dictionary().addEntry(hk[7], hk[2], DataType.Int);
				int elevationKey = E.dictionary().addEntry(hk[7], hk[8], DataType.Float);
				int sampleSpacingKey = E.dictionary().addEntry(hk[7], hk[11], DataType.Short);
				int numSamplesKey = E.dictionary().addEntry(hk[7], hk[15], DataType.Short);
				for (crossline = contourGrid.crosslineMin(); crossline < contourGrid.crosslineMax(); crossline += 1) {
					EnsembleTrace T = E.addTrace();
					// Trace numbers run row by row from 1: inlineMin 10, crosslineMin 5, 100
					// crosslines, inline 12 and crossline 7 give 2*100 + 2 + 1 = 203.
					traceNum = (((inline - inlineMin) / inlineDk) * crosslineTotal) + ((crossline - crosslineMin) / crosslineDk) + 1;
					double worldX = contourGrid.getWorldX(inline, crossline);
					double worldY = contourGrid.getWorldY(inline, crossline);
					// computeAt refreshes the grid's trace fields for this position; traceDepths,
					// velocities, slownesses and worldX/Y are all read after it.
					grid.computeAt(worldX, worldY, true, true, true, true);
					// The first trace depth is written as the trace's elevation, and the whole
					// traceDepths array replaces depth as the interpolation abscissa, so it must
					// be descending.
					dder = grid.traceDepths[0];
					depth = grid.traceDepths;
					T.header().putDouble(worldXKey, grid.worldX);
					T.header().putDouble(worldYKey, grid.worldY);
					T.header().putInt(inlineKey, inline);
					T.header().putInt(crosslineKey, crossline);
					T.header().putInt(traceNumberKey, traceNum);
					T.header().putDouble(elevationKey, (float)dder);
					T.header().putInt(sampleSpacingKey, (int)sampleSpacing);
					T.header().putInt(numSamplesKey, numSamples);
					
					if (outputDirect) {
						float[] velocityT = grid.velocities;
						for (ider = 0; ider < numSamples; ++ider) {
							z = (float)(startDepth - ider * sampleSpacing);
							try {
								array[ider] = interpolateFloat(depth, velocityT, z);
							} catch (Exception vsExcept2) {
								throw vsExcept2;
							}
						}
						FloatArrayWrapper data = T.data();
						data.setSampleInterval((float)sampleSpacing);
						data.insertArray(array, numSamples);
					}
					
					if (convertToVelocity) {
						float[] slownessT = grid.slownesses;
						for (ider = 0; ider < numSamples; ++ider) {
							z = (float)(startDepth - ider * sampleSpacing);
							try {
								v = interpolateFloat(depth, slownessT, z);
								array[ider] = (float)(convert / v);
							} catch (Exception vsExcept3) {
								throw vsExcept3;
							}
						}
						FloatArrayWrapper data = T.data();
						data.setSampleInterval((float)sampleSpacing);
						data.insertArray(array, numSamples);
					}
				}
				seg.appendEnsemble(E, false);
			}
			return true;
		} catch (Exception vsExceptError) {
			ExceptionMonitor.add(vsExceptError);
		}
		return false;
	}

	/**
	 * Line layout over a skewed grid spanned by the three corner points: one ensemble per
	 * crossline, positions found by stepping from the origin along both directions.
	 */
	public boolean exportGridLine(IProgressMonitor monitor) {
		try {
			RefractionContext context = RefractionContext.getInstance();
			
			int numInlines = inline[1] - inline[0];
			// Returns false without writing anything when the inline span is one line or less; the
			// crossline check below does the same.
			if (numInlines <= 1) {
				return false;
			}
			
			// Per-line world step along the inline direction: x[0]=0, x[1]=1000 and inlines 1 to
			// 11 give numInlines 10 and a step of 100.
			double dInline = (x[1] - x[0]) / numInlines;
			double dInlineY = (y[1] - y[0]) / numInlines;
			
			int numCrosslines = crossline[2] - crossline[0];
			if (numCrosslines <= 1) {
				return false;
			}
			
			double dCrossline = (x[2] - x[0]) / numCrosslines;
			double dCrosslineY = (y[2] - y[0]) / numCrosslines;
			
			TomographyGrid grid = context.getTomographyGrid();
			
			int numSamples = (int)(1.5 + (startDepth - endDepth) / sampleSpacing);
			
			Segy_Exporter SE = new Segy_Exporter();
			SE.setUnits(context.units_feet());
			SE.c = segyFileName;
			SE.e = (float)sampleSpacing;
			SE.d = numSamples;
			SE.f = 1.0f;
			float[] outArray = new float[numSamples];
			
			// set up the header dictionary
			SE.m = new Segy_Dictionary();
			SE.m.addEntry(hk[13], hk[16], DataType.Int, DataType.Int, 208, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[9], DataType.Int, DataType.Int, 212, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[14], DataType.Int, DataType.Int, 20, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[4], DataType.Int, DataType.Int, 200, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[3], DataType.Int, DataType.Int, 204, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[18], DataType.Int, DataType.Int, 228, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[17], DataType.Short, DataType.Short, 116, Modification.None, 1);
			SE.m.addEntry(hk[7], hk[6], DataType.Short, DataType.Short, 114, Modification.None, 1);
			SE.prepareFile();
			
			float[] depth = grid.getLayerDepths();
			int numLayers = depth.length;
			float[] temp = new float[numLayers];
			float convert = 1000.0f;
			double dder;
			int ider;
			int inline, crossline;
			float v;
			float z;
			double lineX;
			double lineY;
			int traceNum;
			Ensemble E;
			for (crossline = this.crossline[0]; crossline <= this.crossline[2]; crossline += 1) {
				// Start of this crossline, offset from the origin along the crossline direction;
				// inline steps are then added from here.
				lineX = x[0] + (crossline - this.crossline[0]) * dCrossline;
				lineY = y[0] + (crossline - this.crossline[0]) * dCrosslineY;
				percentDone = 100.0 * (crossline - this.crossline[0]) / numCrosslines;
				E = new Ensemble();
				// Add fields to the header dictionary of the ensemble
				int inlineKey = E.dictionary().addEntry(hk[7], hk[1], DataType.Int);
				int crosslineKey = E.dictionary().addEntry(hk[7], hk[0], DataType.Int);
				int traceNumberKey = E.dictionary().addEntry(hk[7], hk[12], DataType.Int);
				int worldXKey = E.dictionary().addEntry(hk[7], hk[5], DataType.Int);
				int worldYKey = E.dictionary().addEntry(hk[7], hk[2], DataType.Int);
				int elevationKey = E.dictionary().addEntry(hk[7], hk[8], DataType.Float);
				int sampleSpacingKey = E.dictionary().addEntry(hk[7], hk[11], DataType.Short);
				int numSamplesKey = E.dictionary().addEntry(hk[7], hk[15], DataType.Short);
				for (inline = this.inline[0]; inline < this.inline[1]; inline += 1) {
					EnsembleTrace t = E.addTrace();
					// Each crossline reserves numInlines + 1 trace numbers: with numInlines 10,
					// crossline offset 2 and inline offset 3 this gives 2*11 + 3 + 1 = 26.
					traceNum = ((crossline - this.crossline[0]) * (numInlines + 1)) + (inline - this.inline[0]) + 1;
					double worldX = lineX + (inline - this.inline[0]) * dInline;
					double worldY = lineY + (inline - this.inline[0]) * dInlineY;
					grid.computeAt(worldX, worldY, true, true, true, true);
					dder = grid.traceDepths[0];
					depth = grid.traceDepths;
					t.header().putDouble(worldXKey, grid.worldX);
					t.header().putDouble(worldYKey, grid.worldY);
					// The crossline number goes under the first key and the inline number under
					// the second.
					t.header().putInt(inlineKey, crossline);
					t.header().putInt(crosslineKey, inline);
					t.header().putInt(traceNumberKey, traceNum);
					t.header().putDouble(elevationKey, (float)dder);
					t.header().putInt(sampleSpacingKey, (int)sampleSpacing);
					t.header().putInt(numSamplesKey, numSamples);
					
					if (outputDirect) {
						float[] velocityT = grid.velocities;
						for (ider = 0; ider < numSamples; ++ider) {
							z = (float)(startDepth - ider * sampleSpacing);
							try {
								outArray[ider] = interpolateFloat(depth, velocityT, z);
							} catch (Exception vsExcept4) {
								throw vsExcept4;
							}
						}
						FloatArrayWrapper data = t.data();
						data.setSampleInterval((float)sampleSpacing);
						data.insertArray(outArray, numSamples);
					}
					
					if (convertToVelocity) {
						float[] slownessT = grid.slownesses;
						for (ider = 0; ider < numSamples; ++ider) {
							z = (float)(startDepth - ider * sampleSpacing);
							try {
								v = interpolateFloat(depth, slownessT, z);
								outArray[ider] = (float)(convert / v);
							} catch (Exception vsExcept5) {
								throw vsExcept5;
							}
						}
						FloatArrayWrapper data = t.data();
						data.setSampleInterval((float)sampleSpacing);
						data.insertArray(outArray, numSamples);
					}
				}
				SE.appendEnsemble(E, false);
			}
			return true;
		} catch (Exception vsExceptError) {
			ExceptionMonitor.add(vsExceptError);
		}
		return false;
	}

	/**
	 * Linear interpolation over x in descending order: values at or above x[0] return y[0], at or
	 * below the last x return the last y, and between x[i] and x[i+1] the weight is t = (x[i] - z)
	 * / (x[i] - x[i+1]); x = {100, 50}, y = {1, 2}, z = 75 gives t = 0.5 and 1.5.
	 */
	protected float interpolateFloat(float[] x, float[] y, float z) {
		try {
			int numVals = x.length;
			if (z >= x[0])
				return y[0];
			if (z <= x[numVals - 1])
				return y[numVals - 1];
			for (int i = 0; i < numVals - 1; i++) {
				try {
					if (z <= x[i]) {
						if (z >= x[i + 1]) {
							float t = (x[i] - z) / (x[i] - x[i + 1]);
							float v = (1.0f - t) * y[i] + t * y[i + 1];
							return v;
						}
					}
				} catch (Exception vsExcept0) {
					throw vsExcept0;
				}
			}
			// Reached only when no segment brackets z, for example when z is NaN and every
			// comparison is false.
			return y[numVals - 1];
		} catch (Exception vsExcept) {
			// Any exception inside, such as an index past the end of a y shorter than x, is logged
			// and y[0] is returned instead.
			ExceptionMonitor.add(vsExcept);
		}
		return y[0];
	}

	/**
	 * Same descending-order interpolation as interpolateFloat for double arrays; the result is
	 * narrowed to float before being returned as a double, so it keeps only float precision.
	 */
	protected double interpolateDouble(double[] x, double[] y, float z) {
		try {
			int numVals = x.length;
			if (z >= x[0]) {
				return y[0];
			}
			if (z <= x[numVals - 1]) {
				return y[numVals - 1];
			}
			for (int i = 0; i < numVals - 1; i++) {
				try {
					if (z <= x[i]) {
						if (z >= x[i + 1]) {
							double t = (x[i] - z) / (x[i] - x[i + 1]);
							float v = (float)((1 - t) * y[i] + t * y[i + 1]);
							return v;

						}
					}
				} catch (Exception vsExcept1) {
					throw vsExcept1;
				}
			}
			return y[numVals - 1];
		} catch (Exception vsExcept) {
			ExceptionMonitor.add(vsExcept);
		}
		return y[0];
	}

	/**
	 * Same interpolation with float abscissas and double values; t is computed in float, and the
	 * result is narrowed to float before it is returned.
	 */
	protected double interpolateMixed(float[] x, double[] y, float z) {
		try {
			int numVals = x.length;
			if (z >= x[0]) {
				return y[0];
			}
			if (z <= x[numVals - 1]) {
				return y[numVals - 1];
			}
			for (int i = 0; i < numVals - 1; i++) {
				try {
					if (z <= x[i]) {
						if (z >= x[i + 1]) {
							float t = (x[i] - z) / (x[i] - x[i + 1]);
							float v = (float)((1 - t) * y[i] + t * y[i + 1]);
							return v;

						}
					}
				} catch (Exception vsExcept2) {
					throw vsExcept2;
				}
			}
			return y[numVals - 1];
		} catch (Exception vsExcept) {
			ExceptionMonitor.add(vsExcept);
		}
		return y[0];
	}
}
