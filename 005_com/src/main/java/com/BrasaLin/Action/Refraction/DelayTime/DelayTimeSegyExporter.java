/*
 * Builds a layered velocity model on a regular grid and exports it as SEG-Y depth columns. It
 * loads five grids on one fixed spacing: surface, upper and lower elevation, and upper and lower
 * velocity. It then scans the lower elevation and the surface for the depth span, which sets the
 * trace length. It writes one ensemble per inline and one trace per crossline. The grid fields and
 * the two sample buffers are filled in execute and reused for every trace.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;

public class DelayTimeSegyExporter extends ActionBase {

	/**
	 * Action that generates a SEG-Y model file from surface grid, upper/lower
	 * elevation, and upper/lower velocity grids. Samples at or above the upper
	 * elevation get the fill value of 10000.0.
	 */

	protected double crosslineSpacing = 100;
	/**
	 * Spacings passed to every grid load, so all five grids share one layout.
	 */
	protected double inlineSpacing = 100;
	/**
	 * Replaced in execute by the sample count derived from the scanned depth span.
	 */
	protected int numSamples = 100;
	/**
	 * Vertical step between samples, also written as the SEG-Y sample interval.
	 */
	protected float depthStep = 10f;
	protected double fillValue = 10000f;
	/**
	 * Running extremes of the scan: lowest lower elevation and highest surface value. They are not
	 * reset in execute, so they start from whatever the instance already holds.
	 */
	protected double minTime = Double.MAX_VALUE;
	protected double maxTime = -Double.MAX_VALUE;
	protected double depthRange = 200;
	protected boolean isValidRange = true;

	/**
	 * Derived from depthRange over depthStep and kept at least 1; execute itself does not read it
	 * afterwards.
	 */
	protected int numSteps = 1;
	/**
	 * Sized to numSamples in execute and overwritten for each trace, so one pair of arrays serves
	 * the whole export.
	 */
	protected float[] columnBuffer;
	protected float[] traceBuffer;

	/**
	 * Grid and value-array pairs for the five input layers; the arrays are indexed
	 * [inline][crossline].
	 */
	protected DataGrid surfaceGrid;
	protected float[][] surfaceValues;

	protected DataGrid upperElevGrid;
	protected float[][] upperElevValues;
	protected DataGrid lowerElevGrid;
	protected float[][] lowerElevValues;

	protected DataGrid upperVelGrid;
	protected float[][] upperVelValues;
	protected DataGrid lowerVelGrid;
	protected float[][] lowerVelValues;

	private static final String[] STRINGS;

	static {
		// decode the packed string table
		String[] strings = new String[21];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\t';
		int pos = -1;
		int key = 8;
		boolean secondPart = false;
		while (true) {
			pos++;
			strings[count++] = decode(data.substring(pos, pos + segmentLength), key);
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\t';
			pos = -1;
			key = 87;
			secondPart = true;
		}
		STRINGS = strings;
	}

	/**
	 * Combines each character with the key and with one of seven masks chosen by position modulo
	 * 7, then interns the result.
	 */
	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 109;
				break;
			case 1:
				mask = 98;
				break;
			case 2:
				mask = 90;
				break;
			case 3:
				mask = 45;
				break;
			case 4:
				mask = 43;
				break;
			case 5:
				mask = 104;
				break;
			default:
				mask = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * The action is flagged as not modifying data; its only output is the exported file.
	 */
	public DelayTimeSegyExporter() {
		requiresTraces = true;
		displayName = STRINGS[11];
		modifiesData = false;
		bufferSize = 512;
	}

	/**
	 * Empty because all set-up happens inside execute.
	 */
	@Override
	protected void prepare() {
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		// The abort reason is read once, before any work, and the loop checks below test that same
		// value.
		String abort = DelayTimeStatus.abortReason();

		try {
			RefractionContext context = RefractionContext.current();

			context.project().gridStore().refresh();

			// read surface, elevation and velocity grids
			surfaceGrid = CheckState.loadGrid(inlineSpacing, crosslineSpacing, STRINGS[10], false);
			// Every value array is indexed with the lower elevation grid's dimensions, so the
			// other grids must be at least as large. Otherwise the indexing throws and the catch
			// block reports failure.
			surfaceValues = surfaceGrid.values();

			upperElevGrid = CheckState.loadGrid(inlineSpacing, crosslineSpacing, Pecos.getColNameElev(0), false);
			upperElevValues = upperElevGrid.values();

			lowerElevGrid = CheckState.loadGrid(inlineSpacing, crosslineSpacing, Pecos.getColNameElev(1), false);
			lowerElevValues = lowerElevGrid.values();

			upperVelGrid = CheckState.loadGrid(inlineSpacing, crosslineSpacing, Pecos.getColNameVel(0), false);
			upperVelValues = upperVelGrid.values();

			lowerVelGrid = CheckState.loadGrid(inlineSpacing, crosslineSpacing, Pecos.getColNameVel(1), false);
			lowerVelValues = lowerVelGrid.values();

			// get range of elevations
			rangeScan: {
				for (int i = 0; i < lowerElevGrid.numInline(); i++) {
					if (abort != null) {
						break rangeScan;
					}

					for (int x = 0; x < lowerElevGrid.numCrossline(); x++) {
						float lower = lowerElevValues[i][x];
						float upper = surfaceValues[i][x];

						minTime = Math.min(minTime, lower);
						maxTime = Math.max(maxTime, upper);

						if (abort != null) {
							break;
						}
					}
				}

				// recalc constants
				numSamples = (int) ((maxTime - minTime) / depthStep) + 5;
				// Example: a surface maximum of 500, a lower elevation minimum of 300 and a step
				// of 10 give numSamples = 200 / 10 + 5 = 25, which leaves a few samples below the
				// deepest point.
				numSteps = (int) (depthRange / depthStep);
				numSteps = Math.max(1, numSteps);
				if (depthRange < 1) {
					isValidRange = false;
				}
			}

			columnBuffer = new float[numSamples];
			traceBuffer = new float[numSamples];

			// open file and write headers

			Segy_Exporter writer = new Segy_Exporter();
			// The output file name is appended directly to the project path.
			writer.filePath = context.projectPath() + STRINGS[16];
			writer.sampleInterval = depthStep;
			writer.numSamples = numSamples;
			writer.headerDictionary = new Segy_Dictionary();
			// Each entry maps a header value to a 4-byte integer at the given trace-header byte
			// offset. The offsets run from 200 to 228, four bytes apart.
			writer.headerDictionary.addEntry(STRINGS[6], STRINGS[12], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[4], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[1], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[0], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[13], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[2], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[7], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
			writer.headerDictionary.addEntry(STRINGS[14], STRINGS[8], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);
			// The header dictionary and sample settings must be complete before prepareFile,
			// because the traces written afterwards follow them.
			writer.prepareFile();

			// write one ensemble per inline

			for (int i = 0; i < lowerElevGrid.numInline(); i++) {
				// start ensemble

				Ensemble ensemble = new Ensemble();

				// A fresh ensemble is built for each inline, so its header keys are registered
				// again every time.
				EnsembleHeaderDictionary d = ensemble.dictionary();
				int keyX = d.addEntry(STRINGS[14], STRINGS[17], DataType.Int);
				int keyY = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[20], DataType.Int);
				int keyInline = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[15], DataType.Int);
				int keyXline = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[9], DataType.Int);
				int keyUpperElev = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[19], DataType.Int);
				int keyElev = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[5], DataType.Int);
				int keyUpperVel = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[18], DataType.Int);
				int keySurface = ensemble.dictionary().addEntry(STRINGS[14], STRINGS[3], DataType.Int);

				if (abort != null) {
					return false;
				}

				for (int x = 0; x < lowerElevGrid.numCrossline(); x++) {
					double xx = lowerElevGrid.xAt(i, x);
					double yy = lowerElevGrid.yAt(i, x);
					double elev = lowerElevValues[i][x];
					double upperVel = upperVelValues[i][x];
					double lowerVel = lowerVelValues[i][x];
					double startElev = upperElevValues[i][x];
					double upperElev = surfaceValues[i][x];

					// calculate column data
					for (int n = 0; n < numSamples; n++) {
						// Samples go downward from the surface value at this node, one depthStep
						// per sample.
						double currElev = upperElev - n * depthStep;

						// at or above upper layer, else in upper layer
						if (currElev > startElev
								|| currElev == startElev) {
							// Example: with a surface of 500, an upper elevation of 480, a lower
							// elevation of 400 and a step of 10: samples 0 to 2 (500, 490, 480)
							// get the fill value, samples 3 to 10 (470 down to 400) get the upper
							// velocity, and from sample 11 (390) the lower velocity applies.
							columnBuffer[n] = (float) fillValue;
						} else {
							columnBuffer[n] = (float) upperVel;
						}

						// in lower layer
						if (currElev < elev) {
							// This test runs after the first one and overrides it, so the lower
							// velocity wins whenever the depth is below the lower elevation.
							columnBuffer[n] = (float) lowerVel;
						}
					}

					// copy to trace buffer
					for (int n = 0; n < numSamples; n++) {
						// The column is copied so the trace data comes from traceBuffer while
						// columnBuffer is rebuilt for the next node.
						traceBuffer[n] = columnBuffer[n];

						if (abort != null) {
							break;
						}
					}

					// add trace
					EnsembleTrace trace = ensemble.addTrace();
					// The per-node inputs, grid indices and coordinates go into the trace header
					// so each column can be traced back to its node.
					trace.header().putDouble(keyUpperElev, startElev);
					trace.header().putDouble(keyElev, elev);
					trace.header().putDouble(keyUpperVel, upperVel);
					trace.header().putInt(keyInline, i);
					trace.header().putInt(keyXline, x);
					trace.header().putDouble(keyX, xx);
					trace.header().putDouble(keyY, yy);
					trace.header().putDouble(keySurface, upperElev);
					// Only numSamples values are inserted, which matches the buffer length set
					// earlier.
					trace.data().insertArray(traceBuffer, numSamples);

					if (abort != null) {
						break;
					}
				}

				// write ensemble
				writer.appendEnsemble(ensemble, false);

				if (abort != null) {
					break;
				}
			}

			// The run reports success even when the abort checks ended the loops early.
			return true;
		} catch (Exception ex) {
			// Any exception, including an index error from mismatched grids, is recorded, and its
			// message becomes the action's error.
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
	}

}
