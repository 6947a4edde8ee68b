package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethod;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.Hashtable;

public class DelayTimeCorrection extends BaseAction {

	// Correction parameters
	public boolean enabled;
	public int binCount;
	public double binLength;
	public float filterWidth;

	public boolean applyDamping;
	public double dampingFactor;

	public boolean useFixedSpeed;
	public double fixedSpeed;

	// Parameters specific to each line
	public Hashtable<Integer, Boolean> enabledByLine;
	public Hashtable<Integer, Double> velocityByLine;
	public Hashtable<Integer, Double> thicknessByLine;

	private static final String[] STRINGS;

	// Decode the string table
	static {
		String[] decoded = new String[9];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char chunkLength = '\n';
		int pos = -1;
		int key = 80;
		boolean lastBlob = false;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 5;
						break;
					case 1:
						mask = 36;
						break;
					case 2:
						mask = 126;
						break;
					case 3:
						mask = 42;
						break;
					case 4:
						mask = 52;
						break;
					case 5:
						mask = 122;
						break;
					default:
						mask = 7;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob) {
				break;
			}
			// Switch to the second encoded block
			blob = "";
			blobLength = blob.length();
			chunkLength = '\u0012';
			pos = -1;
			key = 8;
			lastBlob = true;
		}
		STRINGS = decoded;
	}

	public DelayTimeCorrection() {

		this.enabled = true;
		this.binLength = 1000.0;
		this.binCount = 1;
		this.filterWidth = 15.0f;
		this.applyDamping = false;
		this.dampingFactor = 2.0;

		this.useFixedSpeed = false;
		this.fixedSpeed = 200.0;

		// Create new hashtables
		this.enabledByLine = new Hashtable<Integer, Boolean>();
		this.velocityByLine = new Hashtable<Integer, Double>();
		this.thicknessByLine = new Hashtable<Integer, Double>();

		for (int line = 1; line < 10; line++) {
			this.enabledByLine.put(line, false);
			this.velocityByLine.put(line, 11.0);
			this.thicknessByLine.put(line, 111111.0);
		}

		// Action settings
		this.cancellable = true;
		this.actionName = STRINGS[3];
		this.showProgress = true;

		this.dialogWidth = 512;
		this.undoable = false;
		this.modifiesProject = true;

	}

	@Override
	public boolean execute(IProgressMonitor monitor) {

		try {

			// Get the project and the trace table
			RefractionProject project = RefractionProject.getInstance();
			TraceTable_Huge table = this.refraction.traceTable;

			// Fetch parameters from the parameter tree
			ParameterTree parameters = this.parameters;

			boolean usePolynomialLTCorrection = parameters.bool_get(STRINGS[5], false);
			boolean useHelmetLTCorrection = parameters.bool_get(STRINGS[0], false);
			int iterationCount = parameters.int_get(STRINGS[2], 6);

			// Disallow invalid values
			iterationCount = Math.max(iterationCount, 3);
			iterationCount = Math.min(iterationCount, 10);

			// Average residual and residual limit used for the weighting
			float totalAverageResidual = 0.0f;
			float residualLimit = 100.0f;

			// Fraction complete
			double steps_so_far = 0.0;
			double steps_all = 1.0 * iterationCount * table.rowCount();

			// Convert the smoothing length into a bin count between 1 and 300
			this.binCount = (int)(this.binLength / (0.1 + this.refraction.grid.crosslineBinSize()));
			this.binCount = Math.max(this.binCount, 1);
			this.binCount = Math.min(this.binCount, 300);

			// Don't apply the current corrections
			this.refraction.receivers.setApplied(false);
			this.refraction.sources.setApplied(false);

			// Loop over L-T iterations
			for (int iteration = 1; iteration <= iterationCount; iteration++) {

				// Get the delay time method of the project
				DelayTimeMethod.DelayTimeMethodType method = project.getDelayTimeMethodType();

				// Save the delay time method
				this.refraction.sources.setMethodType(method);
				this.refraction.sources.setOptions(project.getDelayTimeOptions());
				this.refraction.receivers.setOptions(project.getDelayTimeOptions());

				// Update statusbar
				String moot = String.format(STRINGS[7], iteration, iterationCount);
				monitor.setMessage_Level1(moot);

				// Reset the residual data for this L-T test
				double weightCount = 0.0000000001;
				double totalResidual = 0.0;

				// Don't apply the current corrections
				this.refraction.receivers.setApplied(false);
				this.refraction.sources.setApplied(false);

				// Set the residual limit
				if (this.useFixedSpeed) {
					residualLimit = (float)this.fixedSpeed;
				}

				// Scan through all the records
				for (long rowIndex = 0; rowIndex < table.rowCount(); rowIndex++) {

					// Update number of steps
					steps_so_far++;

					// Extract the records we need
					float dist = table.getFloat(rowIndex, this.refraction.distanceColumn);
					float grnd = table.getFloat(rowIndex, this.refraction.elevationColumn);
					float pick = table.getFloat(rowIndex, this.refraction.pickColumn);
					int line = table.getInt(rowIndex, this.refraction.lineColumn);
					int rej = table.getInt(rowIndex, this.refraction.rejectColumn);

					// Only use picks that are not rejected, on a valid line and in the valid time range
					if (rej == 0 && line >= 1 && line <= this.refraction.lineCount && pick < 4000.0f && pick >= 0.1f) {

						// Get the shot and receiver indexes for this pick
						int source = table.getInt(rowIndex, this.refraction.sourceColumn);
						int receiver = table.getInt(rowIndex, this.refraction.receiverColumn);

						// Find the source delay time
						float source_delay = this.refraction.sources.getDelay(line, source);
						float receiver_delay = this.refraction.receivers.getDelay(line, receiver);

						// Average of the source and receiver delay
						float delay = 0.5f * (source_delay + receiver_delay);

						// Find the expected TT
						float expected = 1000.0f * dist / delay;

						// Find shot and receiver corrections
						float source_correction = this.refraction.sources.getCorrection(line, source, grnd, usePolynomialLTCorrection, useHelmetLTCorrection);
						source_correction = Math.max(source_correction, 0.0f);
						float receiver_correction = this.refraction.receivers.getCorrection(line, receiver, grnd, usePolynomialLTCorrection, useHelmetLTCorrection);
						receiver_correction = Math.max(receiver_correction, 0.0f);

						// Find shot and receiver statics
						float source_uphole = this.refraction.sources.upholeTimes[source][line];
						float source_static = this.refraction.sources.staticCorrections[source][line];
						float receiver_static = this.refraction.receivers.staticCorrections[receiver][line];

						// Apply source and receiver statics
						pick = pick + source_uphole + source_static + receiver_static;

						// Calculate the residual
						float residual = Math.abs(pick - receiver_correction - source_correction - expected);

						// Find the weight for this residual value
						float weight = residualLimit / (residualLimit + residual);
						weight = weight * weight;

						// We can't do anything if we end up with unphysically small time values here
						float corrected_pick = pick - source_correction - receiver_correction;

						if (corrected_pick > 20.0f) {
							// Find a new "delay" value, 2x eliminates the travel-roundtrip
							float new_delay = 2000.0f * dist / corrected_pick;

							// Move the source delay a fifth of the way towards the new estimate
							float adjustment = (new_delay - receiver_delay - source_delay);
							float source_estimate = source_delay + 0.2f * adjustment;

							// Accumulate the weighted source estimate
							this.refraction.sources.weightedDelaySum[source][line] += weight * source_estimate;
							this.refraction.sources.weightSum[source][line] += weight;
							this.refraction.sources.residualSum[source][line] += residual;
							this.refraction.sources.pickCount[source][line] += 1.0f;

							// Now do the receiver record
							adjustment = (new_delay - source_delay - receiver_delay);
							float receiver_estimate = receiver_delay + 0.2f * adjustment;

							// Add this value to the receiver estimate
							this.refraction.receivers.weightedDelaySum[receiver][line] += weight * receiver_estimate;
							this.refraction.receivers.weightSum[receiver][line] += weight;
							this.refraction.receivers.residualSum[receiver][line] += residual;
							this.refraction.receivers.pickCount[receiver][line] += 1.0f;

						}

						// Increment the weight count and total residuals
						weightCount++;
						totalResidual += residual;

					}

					// Update the statusbar
					if (rowIndex % 50000 == 0) {
						String message = String.format(STRINGS[8], rowIndex, table.rowCount(), (float)(totalResidual / weightCount));
						monitor.setMessage_Level2(message);
						monitor.setPercentDone(100.0 * steps_so_far / steps_all);

					}

				}

				// Update the correction
				this.refraction.sources.applyEstimates(iteration);
				this.refraction.receivers.applyEstimates(iteration);

				// Now apply this correction to each line
				for (int line = 1; line <= this.refraction.lineCount; line++) {

					// Reset the grid
					SurfaceGrid grid = this.refraction.grid;
					grid.clearValues();
					grid.clearWeights();

					// Fill the grid from the source and receiver estimates
					this.refraction.sources.fillGrid(grid, line);
					this.refraction.receivers.fillGrid(grid, line);

					// Apply the heavy or the regular filter
					if (this.enabled) {
						grid.setFilterMode(5);
						grid.setFilterWidth((double)this.filterWidth);
						grid.applyFilter(4);
					} else {
						grid.setFilterMode(1);
						grid.setFilterWidth((double)this.filterWidth);
						grid.applyFilter(this.binCount);
					}

					// Apply some damping constant
					if (this.applyDamping) {
						grid.applyDamping(this.dampingFactor);
					}

					// If this line has fixed velocity and thickness input, then bring that in here
					if (this.enabledByLine.get(line)) {
						double velocity = this.velocityByLine.get(line);
						double thickness = this.thicknessByLine.get(line);
						grid.fillConstant((float)velocity, (float)thickness, PolygonUsage.NotUsed, null);
					}

					// Update the delay time corrections on this line
					this.refraction.sources.readGrid(grid, line);
					this.refraction.receivers.readGrid(grid, line);

				}

				// Finish this iteration
				this.refraction.sources.finishIteration();
				this.refraction.receivers.finishIteration();

				// Update the residual limit
				totalAverageResidual = (float)(totalResidual / weightCount);
				residualLimit = 3.0f * totalAverageResidual;
				residualLimit = Math.max(residualLimit, 10.0f);
				residualLimit = Math.min(residualLimit, 150.0f);

			}

			// Mark the source and receiver results as updated
			this.refraction.sources.hasDelayTimes = true;
			this.refraction.receivers.hasDelayTimes = true;

			this.refraction.sources.hasCorrections = true;
			this.refraction.receivers.hasCorrections = true;

			// We will need to apply calculation after we are finished here
			this.refraction.sources.needsRecalculation = true;
			this.refraction.receivers.needsRecalculation = true;

			// This was successful, so add it to the history
			History hist = project.getHistoryLog().newEntry();

			// Write the history
			hist.addWithTime(STRINGS[1]);
			hist.add(STRINGS[4] + Double.toString(this.binLength));
			hist.add(String.format(STRINGS[6], totalAverageResidual));
			hist.save();

			// Successfully completed this operation
			return true;

		} catch (Exception e) {

			// Return failure
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.failed = true;
			return false;


		}
	}

}
