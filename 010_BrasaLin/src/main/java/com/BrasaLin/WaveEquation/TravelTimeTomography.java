package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.Tomography.VNS.TravelTimeSolver;

/**
 * Prestack modeling on a velocity grid sampled from the VNS model.
 */
public class TravelTimeTomography {
	protected Ensemble stagingEnsemble = new Ensemble();
	protected Ensemble outputEnsemble = new Ensemble();
	protected Ensemble inputEnsemble = new Ensemble();
	protected VelocityGrid model = new VelocityGrid();

	public CurvedRayTracer straightTracer = new CurvedRayTracer();
	public ModelTransform curvedTracer = new ModelTransform();
	public StraightRayTracer bendingTracer = new StraightRayTracer();

	/**
	 * Maximum source-receiver offset used during tomography.
	 */
	public double maxOffset = 1000;

	/**
	 * Length of the modeled time window.
	 */
	public double windowLength = 300.;

	/**
	 * Cell size of the velocity grid.
	 */
	public double gridSpacing = 50.;

	/**
	 * Time step of the solver, adjusted to divide the sample interval.
	 */
	public double stepSize = 0.25;

	/**
	 * Number of padding cells around imaged area.
	 */
	public int borderCells = 10;

	/**
	 * Selects the solver (0 to 3).
	 */
	public int solverMode = 0;

	private static final String[] strings;

	public Ensemble getStagingEnsemble() {
		return stagingEnsemble;
	}

	public Ensemble getOutputEnsemble() {
		return outputEnsemble;
	}

	public Ensemble getInputEnsemble() {
		return inputEnsemble;
	}

	public VelocityGrid getModel() {
		return model;
	}

	public void runTomography() {
		try {
			EnsembleTrace trace;
			EnsembleTrace outTrace;

			// source position of the last accepted trace and depth range
			double dx = 0, dy = 0, dz = 0, traceTimeStep, minZ = Double.MAX_VALUE,
					maxZ = -Double.MAX_VALUE;

			float timeStep = 4.0f;

			// maximum samples of traces (window / timeStep)
			int traceSamps = 20;

			// window containing staging travel-times
			float[] modelTimes = new float[2];

			// window containing input travel-times
			float[] inputTimes = new float[2];

			// grid origin
			double x0, y0, z0;

			double traceLabel = 0;

			this.inputEnsemble.sortDouble(0, strings[8], strings[13]);
			this.outputEnsemble.clearTraces(false);

			int sourceD = this.outputEnsemble.dictionary().addEntry(strings[17],
					strings[9], DataType.Double);
			int timeIn = this.inputEnsemble.dictionary().addEntry(strings[8],
					strings[10], DataType.Double);
			int timeOut = this.outputEnsemble.dictionary().addEntry(strings[8],
					strings[10], DataType.Double);
			int xIn = this.inputEnsemble.dictionary().addEntry(strings[6], strings[1],
					DataType.Double);
			int xOut = this.outputEnsemble.dictionary().addEntry(strings[14], strings[7],
					DataType.Double);
			int yIn = this.inputEnsemble.dictionary().addEntry(strings[14],
					strings[15], DataType.Double);
			int yOut = this.outputEnsemble.dictionary().addEntry(strings[14], strings[12],
					DataType.Double);
			int zIn = this.inputEnsemble.dictionary().addEntry(strings[14], strings[4],
					DataType.Double);
			int zOut = this.outputEnsemble.dictionary().addEntry(strings[14],
					strings[16], DataType.Double);
			int xGeoIn = this.inputEnsemble.dictionary().addEntry(
					strings[0], strings[7], DataType.Double);
			int xGeoOut = this.outputEnsemble.dictionary().addEntry(
					strings[2], strings[7], DataType.Double);
			int yGeoIn = this.inputEnsemble.dictionary().addEntry(
					strings[2], strings[12], DataType.Double);
			int yGeoOut = this.outputEnsemble.dictionary().addEntry(
					strings[2], strings[12], DataType.Double);
			int zGeoIn = this.inputEnsemble.dictionary().addEntry(
					strings[2], strings[16], DataType.Double);
			int zGeoOut = this.outputEnsemble.dictionary().addEntry(
					strings[2], strings[16], DataType.Double);

			for (int i = 0; i < this.inputEnsemble.traceCount(); i += 1) {
				trace = this.inputEnsemble.trace(i);

				// Make our array large enough to hold all values from this
				// trace
				if (inputTimes.length != trace.data().length()) {
					inputTimes = new float[trace.data().length()];
				}

				trace.data().copyToArray(inputTimes);

				timeStep = trace.data().getSampleInterval();
				traceSamps = (int) (0.5 + this.windowLength / timeStep);

				if (modelTimes.length != traceSamps)
					modelTimes = new float[traceSamps];

				for (int s = 0; s < modelTimes.length; s += 1) {
					modelTimes[s] = 0.0f;
				}

				for (int s = 0; s < Math.min(traceSamps, inputTimes.length); s += 1) {
					modelTimes[s] = inputTimes[s];
				}

				traceTimeStep = trace.header().getDouble(timeIn);

				if (traceTimeStep >= this.maxOffset) {
					continue;
				}

				// each input trace yields two output traces labelled just
				// below and just above its index
				for (int t = 0; t <= 1; t += 1) {
					traceLabel = i - 0.15;
					if (t == 1) {
						traceLabel = i + 0.15;
					}

					// add to outputEnsemble
					outTrace = this.outputEnsemble.addTrace();
					outTrace.data().setSampleInterval(timeStep);
					outTrace.data().insertArray(modelTimes, traceSamps);

					dx = trace.header().getDouble(xIn);
					dy = trace.header().getDouble(yIn);
					dz = trace.header().getDouble(zIn);

					// track the depth range of source and receiver
					minZ = Math.min(minZ, trace.header().getDouble(zIn));
					minZ = Math.min(minZ, trace.header().getDouble(zGeoIn));

					maxZ = Math.max(maxZ, trace.header().getDouble(zIn));
					maxZ = Math.max(maxZ, trace.header().getDouble(zGeoIn));

					// Label
					outTrace.header().putDouble(sourceD, traceLabel);

					// Source
					outTrace.header().putDouble(xOut, trace.header().getDouble(xIn));
					outTrace.header().putDouble(yOut, trace.header().getDouble(yIn));
					outTrace.header().putDouble(zOut, trace.header().getDouble(zIn));

					// Receiver
					outTrace.header().putDouble(xGeoOut, trace.header().getDouble(xGeoIn));
					outTrace.header().putDouble(yGeoOut, trace.header().getDouble(yGeoIn));
					outTrace.header().putDouble(zGeoOut, trace.header().getDouble(zGeoIn));

					outTrace.header().putDouble(timeOut, trace.header().getDouble(timeIn));
				}
			}

			int halfCells = this.borderCells + (int) (this.maxOffset / this.gridSpacing);
			int gridSize = 1 + 2 * halfCells;

			TravelTimeSolver solver = RefractionModel.getInstance().getTravelTimeSolver();
			float[] depths = solver.getDepths();
			float maxDepth = depths[depths.length - 1];

			z0 = minZ - maxDepth;
			z0 -= this.borderCells * this.gridSpacing;
			int depthCells = this.borderCells + (int) ((maxZ - z0) / this.gridSpacing);

			System.out.format(strings[3], minZ, maxZ, z0, maxDepth, depthCells);

			x0 = dx - halfCells * gridSize;
			y0 = dy - halfCells * gridSize;

			this.model.setDimensions(gridSize, gridSize, depthCells);
			this.model.setAngle(0.0);
			this.model.setCellSize(this.gridSpacing);
			this.model.setOrigin(x0, y0, z0);

			// fill the grid with slowness sampled from the solver's model
			float[][][] slowness = this.model.getVolume(strings[18]);
			for (int ix = 0; ix < gridSize; ix += 1) {
				for (int iy = 0; iy < gridSize; iy += 1) {
					for (int iz = 0; iz < depthCells; iz += 1) {
						double x = x0 + ix * this.gridSpacing;
						double y = y0 + iy * this.gridSpacing;
						double z = z0 + iz * this.gridSpacing;
						solver.evaluate(x, y, z, true, true);
						slowness[ix][iy][iz] = (float) (1000.0 / solver.velocity);
					}
				}
			}

			// the solver step must not exceed the sample interval and has to
			// divide it evenly
			if (this.stepSize >= timeStep) {
				this.stepSize = timeStep;
			} else {
				int tracesPerTimeStep = (int) (0.5 + timeStep / this.stepSize);
				this.stepSize = timeStep / tracesPerTimeStep;
			}

			if (this.solverMode == 0) {
				this.straightTracer.initialize(this.model, dx, dy, dz,
						this.stepSize);
				this.straightTracer
						.setBoundary(this.model, this.borderCells, 5e-1);
			}
			if (this.solverMode == 1) {
				this.curvedTracer.initialize(this.model, dx, dy, dz,
						this.stepSize);
				this.curvedTracer.setBoundary(this.model, this.borderCells, 5e-1);
			}
			if (this.solverMode == 2) {
				this.bendingTracer.initialize(this.model, dx, dy, dz,
						this.stepSize);
				this.bendingTracer.setBoundary(this.model, this.borderCells, 6e-3);
			}
			if (this.solverMode == 3) {
				this.bendingTracer.initialize(this.model, dx, dy, dz,
						this.stepSize);
				this.bendingTracer.setBoundary(this.model, this.borderCells, 6e-3);
			}

			for (int s = 0; s < traceSamps; s += 1) {
				System.out.println(String.format(strings[11], s,
						traceSamps, timeStep, this.stepSize));

				for (int i = 1; i < this.outputEnsemble
						.traceCount(); i += 2) {
					trace = this.outputEnsemble.trace(i);

					// determine the receiver location
					dx = trace.header().getDouble(xGeoOut);
					dy = trace.header().getDouble(yGeoOut);
					dz = trace.header().getDouble(zGeoOut);

					this.model.locate(dx, dy, dz, true);

					trace.data().copyToArray(modelTimes);

					modelTimes[s] = this.model.sample(strings[5]);

					trace.data().insertArray(modelTimes,
							modelTimes.length);
				}

				if (this.solverMode == 0)
					this.straightTracer.step(this.model, timeStep);

				if (this.solverMode == 1)
					this.curvedTracer.step(this.model, timeStep);

				if (this.solverMode == 2)
					this.bendingTracer.step(this.model, timeStep, 0);

				if (this.solverMode == 3)
					this.bendingTracer.step(this.model, timeStep, 1);
			}
		} catch (Exception processTraceDataException) {
			ExceptionMonitor
					.add(processTraceDataException);
		}
	}

	static {
		String[] decoded = new String[19];
		int count = 0;
		String encodedString = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int encodedStringIndex = -1;
		int passKey = 80;
		boolean lastPass = false;
		while (true) {
			encodedStringIndex += 1;
			char[] chars = encodedString.substring(encodedStringIndex,
					encodedStringIndex + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i += 1) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 127;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 2;
					break;
				case 4:
					mask = 37;
					break;
				case 5:
					mask = 6;
					break;
				default:
					mask = 77;
				}
				chars[i] = (char) (chars[i] ^ (passKey ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			encodedStringIndex += chunkLength;
			if (encodedStringIndex < encodedLength) {
				// each further chunk is preceded by its length
				chunkLength = encodedString.charAt(encodedStringIndex);
				continue;
			}
			if (lastPass) {
				break;
			}

			// second block, decoded with another key
			encodedString = "";
			encodedLength = "".length();
			chunkLength = '\u0005';
			encodedStringIndex = -1;
			passKey = 77;
			lastPass = true;
		}
		strings = decoded;
	}
}
