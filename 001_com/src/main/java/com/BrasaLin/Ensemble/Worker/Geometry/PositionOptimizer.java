package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionModel2;

import javax.swing.JComponent;

//=============================================================================
//                  CLASS PositionOptimizer
//=============================================================================

public class PositionOptimizer extends EnsembleWorker_Base implements
		IParameterWidgetListener {

	protected Ensemble ensemble = null;
	protected int shotXIndex;
	protected int shotYIndex;
	protected int receiverXIndex;
	protected int receiverYIndex;
	protected double originX;
	protected double originY;
	protected double centerX;
	protected double centerY;
	protected double bestPower;
	protected double initialPower;
	protected double weightRadius = 100;
	protected double gridStep = 1000;
	protected String resultName;
	protected float maxRadius;
	protected double minOffset;
	protected double maxOffset;

	private static RefractionModel2[] sharedContext;
	private static final String[] lookupStrings;
	static {

		String[] decoded = new String[29];
		RefractionModel2[] context = new RefractionModel2[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		setSharedContext(context);

		// decode the packed string table
		outer: while (true) {
			int key = 87;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								lookupStrings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0007';
								position = -1;
								break;
						}
						key = 81;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 1;
							break;
						case 1:
							mask = 120;
							break;
						case 2:
							mask = 3;
							break;
						case 3:
							mask = 62;
							break;
						case 4:
							mask = 90;
							break;
						case 5:
							mask = 40;
							break;
						default:
							mask = 32;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	// constructor
	public PositionOptimizer() {
		// call base class constructor
		super();
		// set default values on parameters

		resultName = PositionOptimizer.lookupStrings[8];
		maxRadius = 30.0f;
		minOffset = 0.0;
		maxOffset = 3000.0;
		// describe the module
		try {
		groupName = PositionOptimizer.lookupStrings[6];
		moduleName = PositionOptimizer.lookupStrings[12];
		moduleDescription = PositionOptimizer.lookupStrings[24];
		hasParameters = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	// provide an ID that uniquely defines this module
	@Override
	public String uniqueID() {
		return PositionOptimizer.lookupStrings[19];
	}

	// assign parameters from the parameter widget to the module
	@Override
	public void getParametersFromWidget() {

	}

	// return a flag if this module has a parameter screen
	@Override
	public boolean hasEditorWidget() {
		return false;
	}

	// return a widget used to edit this module
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			throw new Exception(PositionOptimizer.lookupStrings[15]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	// receive messages from parameter widget
	public void handleParameterWidgetChanged(Object arg) {
	}

	// allow module to do work
	public boolean execute(Ensemble ens) {
		try {
			work(ens);
		} catch (Exception e) {
			return false;
		}
		return workSucceeded;
	}

	// do work on an ensemble
	protected void work(final Ensemble e) throws Exception {

		RefractionModel2[] context = getSharedContext();
		try {
			workSucceeded = false;
			e.positionValid = false;
		double energyWindow;
		boolean result;

		ensemble = e;

		// make sure the ensemble has traces
		if (ensemble.traceCount() < 1) {
			workSucceeded = false;
			errorMessage = PositionOptimizer.lookupStrings[7];
			return;
		}

		// make sure that azimuth and offset are avaliable in this ensemble
		result = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
		if (!result) {
			workSucceeded = false;
			errorMessage = PositionOptimizer.lookupStrings[25];
			return;
		}

		// make sure that thre is an energy column, or create one
		energyWindow = 200.0f;
		Tools_Ensemble.computeEnergy(ensemble,
				PositionOptimizer.lookupStrings[9],
				(float) energyWindow);

		// test if this is a shot or receiver ensemble
		int shotEnsembleIndex = Tools_Ensemble.isShotEnsemble(ensemble);
		int receiverEnsembleIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);

		boolean gatherKnown = false;

		// handle receiver gather
		if (receiverEnsembleIndex >= 0)
		{
			// assign header indeces
			shotXIndex = ensemble.dictionary().getEntryIndex(
					PositionOptimizer.lookupStrings[22], PositionOptimizer.lookupStrings[4]);
			shotYIndex = ensemble.dictionary().getEntryIndex(
					PositionOptimizer.lookupStrings[26], PositionOptimizer.lookupStrings[5]);
			receiverXIndex = ensemble.dictionary().getEntryIndex(
					PositionOptimizer.lookupStrings[11], PositionOptimizer.lookupStrings[27]);
			receiverYIndex = ensemble.dictionary().getEntryIndex(
					PositionOptimizer.lookupStrings[21], PositionOptimizer.lookupStrings[0]);
			if (context == null) {
				RefractionModel2.setIndices(new int[2]);
			} else {
				gatherKnown = true;
			}

		}
		// handle shot gather
		if (!gatherKnown && shotEnsembleIndex >= 0)
		{
			// receiver gather
			receiverXIndex = ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[26],
				PositionOptimizer.lookupStrings[27]);
		receiverYIndex = ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[26],
				PositionOptimizer.lookupStrings[0]);

		// source gather
		shotXIndex = ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[21],
				PositionOptimizer.lookupStrings[27]);
		shotYIndex = ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[21],
				PositionOptimizer.lookupStrings[0]);
		gatherKnown = context != null;
		}
	if (!gatherKnown)
{
	// unknown gather type
				workSucceeded = false;
		errorMessage = PositionOptimizer.lookupStrings[16];
		return;
		}

		originX = ensemble.trace(0).header().getDouble(shotXIndex);
		originY = ensemble.trace(0).header().getDouble(shotYIndex);
		centerX = originX;
		centerY = originY;
		initialPower = stackPowerAt(ensemble, originX, originY);
		bestPower = initialPower;
		System.out
				.println(PositionOptimizer.lookupStrings[10]
						+ Double.toString(bestPower));

		double x, y;

		double searchRadius = 5000.0;
		if (RefractionModel2.getInstance()
				.units_feet()) {
			searchRadius = 6000.0;
			weightRadius = 200.0;
			gridStep = 400.0;
		} else {
			searchRadius = 2000.0;
			weightRadius = 10.0;
			gridStep = 100.0;

		}
		int ilimit = (int) (0.5 + searchRadius / gridStep);
		double bestX = centerX;
		double bestY = centerY;
		// refine the search grid around the best position found so far
		for (int hh = 0; hh < 6; hh++) {

			for (int ii = -ilimit; ii <= ilimit; ii++) {
				for (int jj = -ilimit; jj <= ilimit; jj++) {
					x = centerX + ii * gridStep;
					y = centerY + jj * gridStep;
					double power = stackPowerAt(ensemble, x, y);
					if (power > bestPower) {
						bestPower = power;
						bestX = x;
						bestY = y;

					}
				}
			}

			System.out.println(String.format(
					PositionOptimizer.lookupStrings[23], hh,
					(float) gridStep, (float) bestPower));
			centerX = bestX;
			centerY = bestY;
			gridStep *= 0.60;
		}

		// compute movement offset
		double dx = centerX - originX;
		double dy = centerY - originY;
		double displacement = Math.sqrt(dx * dx + dy * dy + 0.000001);
		double offsetAngle = Math.atan2(dy, dx);

		System.err.println(String.format(PositionOptimizer.lookupStrings[3],
				(float) displacement));

		// reset original coordinates
				for (int i = 0; i < e.traceCount(); i++) {
					EnsembleTrace rtrace = e.trace(i);
					rtrace.header().putDouble(shotXIndex, originX);
					rtrace.header().putDouble(shotYIndex, originY);
				}

		Tools_Ensemble.computeAzimuthAndOffset(e);

		e.positionValid = true;
		e.positionAzimuth = offsetAngle;
		e.positionShift = displacement;

		// remember results
		e.positionX = centerX;
		e.positionY = centerY;

		workSucceeded = true;

		} catch (Exception e7) {
			ExceptionMonitor.add(e7);
			workSucceeded = false;
			errorMessage = e7.getMessage();
		}
	}

	// stack trace energy weighted by distance from the given position
	protected double stackPowerAt(Ensemble ensemble, double x, double y) {

		RefractionModel2[] context = getSharedContext();
		try {
		// update all positions
				boolean updateGeometry = true;
				for (int i = 0; i < ensemble.traceCount(); i++) {
					EnsembleTrace rtrace = ensemble.trace(i);
					rtrace.header().putDouble(shotXIndex, x);
					rtrace.header().putDouble(shotYIndex, y);
					if (context == null) {
						updateGeometry = false;
						break;
					}
				}

		if (updateGeometry) {
		// update ofsets and azimuths
		Tools_Ensemble.computeAzimuthAndOffset(ensemble);

		// compute times
		RefractionModel2.getInstance()
				.timeCalculator()
				.computeTimes(ensemble, resultName, false);
		}

		// sum up energy
				double krow = 0.0;
		// get header indices
		EnsembleHeaderDictionary dict = ensemble.dictionary();
		// energy column
		int energyIndex = dict.addEntry(PositionOptimizer.lookupStrings[18],
				PositionOptimizer.lookupStrings[14], DataType.Double);
		ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[20],
				resultName);
		ensemble.dictionary().getEntryIndex(
				PositionOptimizer.lookupStrings[20],
				PositionOptimizer.lookupStrings[2]);

				int skipFlagIndex = ensemble.dictionary().getEntryIndex(
						PositionOptimizer.lookupStrings[21],
						PositionOptimizer.lookupStrings[28]);
				int excludeFlagIndex = ensemble.dictionary().getEntryIndex(
						PositionOptimizer.lookupStrings[26],
						PositionOptimizer.lookupStrings[13]);

		// optional flag column
				int optionalFlagIndex = -9999;
		if (ensemble.dictionary().containsEntry(
				PositionOptimizer.lookupStrings[20],
				PositionOptimizer.lookupStrings[13]))
			optionalFlagIndex = ensemble.dictionary().getEntryIndex(
					PositionOptimizer.lookupStrings[20], PositionOptimizer.lookupStrings[13]);

		// loop traces
		for (int t = 0; t < ensemble.traceCount(); t++) {

			EnsembleTrace rtrace = ensemble.trace(t); // input trace
			boolean ignoreTrace = false; // ignore this trace

			// determine whether to ignore this trace
			if (rtrace.dead || rtrace.muted || rtrace.killed
					|| rtrace.header().getBool(skipFlagIndex)
					|| rtrace.header().getBool(excludeFlagIndex)) {
				ignoreTrace = true;
			}

			// accumulate weighted energy
					if (!ignoreTrace) {
						double srcx = x - rtrace.header().getDouble(receiverXIndex);
				double srcy = y - rtrace.header().getDouble(receiverYIndex);
						double diff = Math.sqrt(0.0001 + srcx * srcx + srcy * srcy);

				// decay with distance
				double weight = 1.0;
				weight = weightRadius / (weightRadius + diff);

				// amount of energy to increase
				double energy = rtrace.header().getDouble(energyIndex);

				// add energy to ensemble
				krow += energy * weight;
			}

			if (context == null) {
				break;
			}
		}

			return krow;

		} catch (Exception e6) {
			ExceptionMonitor.add(e6);
			return 0.0;
		}
	}

	// return the number of ensembles this module creates
	public int outputCount() {
		return 1;
	}

	// return a flag indicating if an output is valid
	public boolean outputValid(int index) throws Exception {
		try {
		if (index != 0) {
			return false;
		}
		return (ensemble != null);
		} catch (Exception e6) {
			throw e6;
		}
	}

	// return the name of an output
	public String outputName(int index) throws Exception {

		try {
			if (index == 0) {
				return PositionOptimizer.lookupStrings[17];
			}
		} catch (Exception e6) {
			throw e6;
		}
		return PositionOptimizer.lookupStrings[1];
	}

	// return an output ensemble
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0) {
				return ensemble;
			}
			return null;
		} catch (Exception e6) {
			throw e6;
		}
	}

	// allow module to reload parameters
	public void reloadEditorWidgetFromParams() {

	}

	// store the shared context array
	public static void setSharedContext(RefractionModel2[] context) {
		PositionOptimizer.sharedContext = context;
	}

	// return the shared context array
	public static RefractionModel2[] getSharedContext() {
		return sharedContext;
	}
}
