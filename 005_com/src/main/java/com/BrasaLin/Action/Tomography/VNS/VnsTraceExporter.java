package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.VNS.VnsModel;

public class VnsTraceExporter extends ActionBase {
	private static final String[] strings;

	static {
		// decodes two packed string tables, each chunk prefixed by its length
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000f';
		int pos = -1;
		int key = 28;
		boolean secondPart = false;
		while (true) {
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 3;
						break;
					case 1:
						mask = 56;
						break;
					case 2:
						mask = 98;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 20;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u000f';
			pos = -1;
			key = 85;
		}
		strings = decoded;
	}

	public double[] cornerX = new double[3];  // corner points for in-line crossline mapping
	public double[] cornerY = new double[3];
	public int[] ilineMap = new int[3];
	public int[] xlineMap = new int[3];
	public double topDepth = 0;
	public double botDepth = 0;
	public double deltaDepth = 25.0;
	public String outputFile = "";
	public boolean velocity = false;
	public boolean slowness = false;
	public boolean slice = false;
	public boolean line = false;

	public VnsTraceExporter() {
		enabled = true;
		title = strings[6];
		cancelable = false;
		bufferSize = 512;
	}

	@Override
	protected void prepare() {
	}

	@Override
	public boolean run(IProgressMonitor monitor) {
		try {
			if (slice) return exportGrid(monitor);
			if (line) return  exportProfile(monitor);

			int j;
			RefractionContext context = RefractionContext.current();
			VnsModel model = context.model();

			int numTime = (int) ((topDepth - botDepth) / deltaDepth + 1.5);

			Segy_Exporter segy = new Segy_Exporter();
			segy.setUnits(context.units_feet());
			segy.fileName = outputFile;
			segy.sampleInterval = (float)deltaDepth;
			segy.numSamples = numTime;
			segy.scaleFactor = 1.0f;
			float[] timeValues = new float[numTime];

			segy.dictionary = new Segy_Dictionary();
			segy.dictionary.addEntry(strings[12], strings[13], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); // in-line
			segy.dictionary.addEntry(strings[12], strings[14], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); // cross-line
			segy.dictionary.addEntry(strings[12], strings[8], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);  // X coord
			segy.dictionary.addEntry(strings[12], strings[10], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);  // Y coord
			segy.dictionary.addEntry(strings[12], strings[2], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); // record time (as source time in this module)
			segy.dictionary.addEntry(strings[12], strings[7], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); // sample interval
			segy.dictionary.addEntry(strings[12], strings[17], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); // number of samples
			segy.prepareFile();

			float[][][] slownessCube = model.getSlownessCube();
			float[][][] velocityCube = model.getVelocityCube();
			float[][] sourceTimes = model.getSourceTimes();
			float[] depths = model.getDepths();
			int numLayers = depths.length;
			float[] modelTimes = new float[numLayers];

			for(int k = 0; k < model.getEnsembleCount(); k++) {
				progress = 100.0 * k / model.getEnsembleCount();

				Ensemble ensemble = new Ensemble();
				int isl1 = ensemble.dictionary().addEntry(strings[12], strings[13], DataType.Int);
				int isl2 = ensemble.dictionary().addEntry(strings[12], strings[14], DataType.Int);
				int isl3 = ensemble.dictionary().addEntry(strings[12], strings[8], DataType.Int);
				int isl4 = ensemble.dictionary().addEntry(strings[12], strings[10], DataType.Int);
				int isl5 = ensemble.dictionary().addEntry(strings[12], strings[2], DataType.Float);
				int isl6 = ensemble.dictionary().addEntry(strings[12], strings[7], DataType.Short);
				int isl7 = ensemble.dictionary().addEntry(strings[12], strings[17], DataType.Short);



				for(j = 0; j < model.getTraceCount(); j++) {
					EnsembleTrace trace = ensemble.addTrace();

					model.selectTrace(k, j);

					float sourceTime = sourceTimes[k][j];

					for(int n = 0; n < numLayers; n++)
						modelTimes[n] = sourceTime - depths[n];

					DataGrid grid = context.grid();
					int il = grid.inlineOf(model.mapX, model.mapY);
					int xl = grid.crosslineOf(model.mapX, model.mapY);
					trace.header().putInt(isl1, il);
					trace.header().putInt(isl2, xl);
					trace.header().putDouble(isl3, model.mapX);
					trace.header().putDouble(isl4, model.mapY);
					trace.header().putDouble(isl5, sourceTime);
					trace.header().putInt(isl6, (int) deltaDepth);
					trace.header().putInt(isl7, numTime);

					if(slowness) {
						float[] veloValues = velocityCube[k][j];
						for(int i = 0; i < numTime; i++) {
							float time = (float)(topDepth - deltaDepth * i);
							timeValues[i] = interpolateFloat(modelTimes, veloValues, time);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}

					if(velocity) {
						float[] slowValues = slownessCube[k][j];
						for(int i = 0; i < numTime; i++) {
							float time = (float)(topDepth - deltaDepth * i);
							timeValues[i] = 1000.0f / interpolateFloat(modelTimes, slowValues, time);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}
				}

				segy.appendEnsemble(ensemble, false);
			}

			return true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	public boolean exportGrid(IProgressMonitor monitor) {
		try {
			RefractionContext context = RefractionContext.current();
			DataGrid grid = context.grid();
			int inlineStep = 1;
			int crosslineStep = 1;

			int j;
			int firstInline = grid.inlineMin();
			int firstCrossline = grid.crosslineMin();
			int numCrossline = grid.numCrossline();
			VnsModel model = context.model();

			int numTime = (int)((topDepth - botDepth) / deltaDepth + 1.5);

			Segy_Exporter segy = new Segy_Exporter();
			segy.setUnits(context.units_feet());
			segy.fileName = outputFile;
			segy.sampleInterval = (float)deltaDepth;
			segy.numSamples = numTime;
			segy.scaleFactor = 1.0f;
			float[] timeValues = new float[numTime];

			segy.dictionary = new Segy_Dictionary();
			segy.dictionary.addEntry(strings[3], strings[11], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); // in-line
			segy.dictionary.addEntry(strings[12], strings[1], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); // cross-line
			segy.dictionary.addEntry(strings[12], strings[9], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);  // trace number
			segy.dictionary.addEntry(strings[12], strings[16], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);  // X coord
			segy.dictionary.addEntry(strings[12], strings[18], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);  // Y coord
			segy.dictionary.addEntry(strings[12], strings[15], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); // record time
			segy.dictionary.addEntry(strings[12], strings[5], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); // sample interval
			segy.dictionary.addEntry(strings[12], strings[0], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); // number of samples
			segy.prepareFile();

			float[] depths = model.getDepths();

			int numLayers = depths.length;
			float[] modelTimes = new float[numLayers];

			for(int k = grid.inlineMin(); k <= grid.inlineMax(); k += inlineStep) {
				progress = 100.0 * (k - grid.inlineMin()) / grid.numInline();

				Ensemble ensemble = new Ensemble();
				int isl1 = ensemble.dictionary().addEntry(strings[12], strings[13], DataType.Int);
				int isl2 = ensemble.dictionary().addEntry(strings[12], strings[14], DataType.Int);
				int isl3 = ensemble.dictionary().addEntry(strings[12], strings[4], DataType.Int);
				int isl4 = ensemble.dictionary().addEntry(strings[12], strings[8], DataType.Int);
				int isl5 = ensemble.dictionary().addEntry(strings[12], strings[10], DataType.Int);
				int isl6 = ensemble.dictionary().addEntry(strings[12], strings[2], DataType.Float);
				int isl7 = ensemble.dictionary().addEntry(strings[12], strings[7], DataType.Short);
				int isl8 = ensemble.dictionary().addEntry(strings[12], strings[17], DataType.Short);



				for(j = grid.crosslineMin(); j < grid.crosslineMax(); j += crosslineStep) {
					EnsembleTrace trace = ensemble.addTrace();

					int traceNum = 1 + (k - firstInline) / inlineStep * numCrossline + (j - firstCrossline) / crosslineStep;

					double x = grid.getWorldX(k, j);
					double y = grid.getWorldY(k, j);
					model.locate(x, y, true, true, true, true);
					modelTimes = model.depthAxis;

					trace.header().putDouble(isl4, model.mapX);
					trace.header().putDouble(isl5, model.mapY);
					trace.header().putInt(isl1, k);
					trace.header().putInt(isl2, j);
					trace.header().putInt(isl3, traceNum);
					trace.header().putDouble(isl6, modelTimes[0]);
					trace.header().putInt(isl7, (int) deltaDepth);
					trace.header().putInt(isl8, numTime);

					if(slowness) {
						float[] veloValues = model.velocityValues;
						for(int i = 0; i < numTime; i++) {
							float depth = (float)(topDepth - deltaDepth * i);
							timeValues[i] = interpolateFloat(modelTimes, veloValues, depth);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}

					if(velocity) {
						float[] slowValues = model.slownessValues;
						for(int i = 0; i < numTime; i++) {
							float depth = (float)(topDepth - deltaDepth * i);
							timeValues[i] = 1000.0f / interpolateFloat(modelTimes, slowValues, depth);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}
				}

				segy.appendEnsemble(ensemble, false);
			}

			return true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	public boolean exportProfile(IProgressMonitor monitor) {
		try {
			RefractionContext context = RefractionContext.current();

			int numCrossline = xlineMap[1] - xlineMap[0];
			if(numCrossline <= 1) return false;
			double deltaCxX = (cornerX[1] - cornerX[0]) / numCrossline;
			double deltaCxY = (cornerY[1] - cornerY[0]) / numCrossline;

			int numInline = ilineMap[2] - ilineMap[0];
			if(numInline <= 1) return false;
			double deltaInX = (cornerX[2] - cornerX[0]) / numInline;
			double deltaInY = (cornerY[2] - cornerY[0]) / numInline;

			VnsModel model = context.model();

			int numTime = (int)((topDepth - botDepth) / deltaDepth + 1.5);

			Segy_Exporter segy = new Segy_Exporter();
			segy.setUnits(context.units_feet());
			segy.fileName = outputFile;
			segy.sampleInterval = (float)deltaDepth;
			segy.numSamples = numTime;
			segy.scaleFactor = 1.0f;
			float[] timeValues = new float[numTime];

			segy.dictionary = new Segy_Dictionary();
			segy.dictionary.addEntry(strings[12], strings[13], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1); // in-line
			segy.dictionary.addEntry(strings[12], strings[14], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1); // cross-line
			segy.dictionary.addEntry(strings[12], strings[4], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);  // trace number
			segy.dictionary.addEntry(strings[12], strings[8], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);  // X coord
			segy.dictionary.addEntry(strings[12], strings[10], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);  // Y coord
			segy.dictionary.addEntry(strings[12], strings[2], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1); // record time
			segy.dictionary.addEntry(strings[12], strings[7], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1); // sample interval
			segy.dictionary.addEntry(strings[12], strings[17], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1); // number of samples
			segy.prepareFile();

			float[] depths = model.getDepths();

			int numLayers = depths.length;
			float[] modelTimes = new float[numLayers];

			for(int k = ilineMap[0]; k <= ilineMap[2]; k++) {
				double x = cornerX[0] + (k - ilineMap[0]) * deltaInX;
				double y = cornerY[0] + (k - ilineMap[0]) * deltaInY;
				progress = 100.0 * (k - ilineMap[0]) / numInline;

				Ensemble ensemble = new Ensemble();
				int isl1 = ensemble.dictionary().addEntry(strings[12], strings[13], DataType.Int);
				int isl2 = ensemble.dictionary().addEntry(strings[12], strings[14], DataType.Int);
				int isl3 = ensemble.dictionary().addEntry(strings[12], strings[4], DataType.Int);
				int isl4 = ensemble.dictionary().addEntry(strings[12], strings[8], DataType.Int);
				int isl5 = ensemble.dictionary().addEntry(strings[12], strings[10], DataType.Int);
				int isl6 = ensemble.dictionary().addEntry(strings[12], strings[2], DataType.Float);
				int isl7 = ensemble.dictionary().addEntry(strings[12], strings[7], DataType.Short);
				int isl8 = ensemble.dictionary().addEntry(strings[12], strings[17], DataType.Short);



				for(int j = xlineMap[0]; j < xlineMap[1]; j++) {
					EnsembleTrace trace = ensemble.addTrace();

					int traceNum = 1 + (k - ilineMap[0]) * (numCrossline + 1) + (j - xlineMap[0]);

					double x1 = x + (j - xlineMap[0]) * deltaCxX;
					double y1 = y + (j - xlineMap[0]) * deltaCxY;

					model.locate(x1, y1, true, true, true, true);
					modelTimes = model.depthAxis;

					trace.header().putDouble(isl4, model.mapX);
					trace.header().putDouble(isl5, model.mapY);
					trace.header().putInt(isl1, k);
					trace.header().putInt(isl2, j);
					trace.header().putInt(isl3, traceNum);
					trace.header().putDouble(isl6, modelTimes[0]);
					trace.header().putInt(isl7, (int) deltaDepth);
					trace.header().putInt(isl8, numTime);

					if(slowness) {
						float[] velocities = model.velocityValues;
						for(int i = 0; i < numTime; i++) {
							float depth = (float)(topDepth - deltaDepth * i);
							timeValues[i] = interpolateFloat(modelTimes, velocities, depth);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}

					if(velocity) {
						float[] slowValues = model.slownessValues;
						for(int i = 0; i < numTime; i++) {
							float depth = (float)(topDepth - deltaDepth * i);
							timeValues[i] = 1000.0f / interpolateFloat(modelTimes, slowValues, depth);
						}
						FloatArrayWrapper data = trace.data();
						data.setSampleInterval((float)deltaDepth);
						data.insertArray(timeValues, numTime);
					}
				}

				segy.appendEnsemble(ensemble, false);
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}

		return true;
	}

	protected float interpolateFloat(float[] depth, float[] values, float time) {
		try {
			int numLayers = depth.length;
			if(time >= depth[0]) return values[0];
			if(time <= depth[numLayers - 1]) return values[numLayers - 1];

			for(int i = 0; i < numLayers - 1; i++) {
				if(time <= depth[i] && time >= depth[i + 1]) {
					float fraction2 = (depth[i] - time) / (depth[i] - depth[i + 1]);
					float fraction1 = 1.0f - fraction2;
					return fraction1 * values[i] + fraction2 * values[i + 1];
				}
			}

			return values[numLayers - 1];
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}

		return values[0];
	}

	protected double interpolateDouble(double[] depth, double[] values, float time) {
		try {
			int numLayers = depth.length;
			if(time >= depth[0]) return values[0];
			if(time <= depth[numLayers - 1]) return values[numLayers - 1];

			for(int i = 0; i < numLayers - 1; i++) {
				if(time <= depth[i] && time >= depth[i + 1]) {
					double fraction2 = (depth[i] - time) / (depth[i] - depth[i + 1]);
					double fraction1 = 1.0f - fraction2;
					return (float)(fraction1 * values[i] + fraction2 * values[i + 1]);
				}
			}

			return values[numLayers - 1];
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}

		return values[0];
	}

	protected double interpolateMixed(float[] depth, double[] values, float time) {
		try {
			int numLayers = depth.length;
			if(time >= depth[0]) return values[0];
			if(time <= depth[numLayers - 1]) return values[numLayers - 1];

			for(int i = 0; i < numLayers - 1; i++) {
				if(time <= depth[i] && time >= depth[i + 1]) {
					float fraction2 = (depth[i] - time) / (depth[i] - depth[i + 1]);
					float fraction1 = 1.0f - fraction2;
					return (float)(fraction1 * values[i] + fraction2 * values[i + 1]);
				}
			}

			return values[numLayers - 1];
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}

		return values[0];
	}
}
