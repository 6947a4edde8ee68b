/*
 * Searches a grid of trial positions for the point that maximizes a distance-weighted sum of a
 * per-trace header value, and records the best shift on the ensemble without moving its traces.
 * work writes each trial position into every trace's position headers through evaluateAt, which
 * recomputes azimuth, offset and an attribute before summing. After six shrinking grid passes,
 * work writes the first trace's original position back and stores the shift distance, azimuth and
 * target on the ensemble. The static cachedSettings array gates the process: when it is null the
 * search is skipped and evaluateAt reads only the first trace.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class PositionGridSearch extends EnsembleWorker_Base implements IParameterWidgetListener
{
	/**
	 * Set by work to the ensemble it was given and returned by output; it stays null until work
	 * runs, which is what outputValid checks.
	 */
	protected Ensemble				ensemble		= null;

	/**
	 * Dictionary indices of the x and y headers that evaluateAt overwrites with each trial
	 * position; which entries they name depends on whether the ensemble was classed as receiver or
	 * shot.
	 */
	protected int					xHeaderIndex;
	protected int					yHeaderIndex;
	/**
	 * Indices of the fixed reference coordinates that each trial point's distance is measured
	 * from.
	 */
	protected int					sourceXIndex;
	protected int					sourceYIndex;

	/**
	 * Read from the first trace before the search; currentX and currentY then follow the best
	 * point found, and bestValue starts at initialValue, the score at the origin.
	 */
	protected double				originX;
	protected double				originY;
	protected double				currentX;
	protected double				currentY;
	protected double				bestValue;
	protected double				initialValue;

	/**
	 * Scale of the hyperbolic weight offsetWeight/(offsetWeight+dist); work resets this and
	 * gridStep at the start of each run, since the search loop shrinks gridStep in place.
	 */
	protected double				offsetWeight	= 100.0;
	protected double				gridStep		= 1000.0;

	/**
	 * Name of the attribute recomputed at every trial point; the static initializer fills the
	 * table before any instance field is set.
	 */
	protected String				attributeName	= textTable[16];
	protected float					searchRadius	= 30.0f;

	protected double				minOffset		= 0.0;
	protected double				maxOffset		= 3000.0;

	/**
	 * Shared by every instance; the static initializer sets it to a five-element array, and a null
	 * value disables the search and limits evaluateAt to one trace.
	 */
	private static RefractionContext[] cachedSettings;

	private static final String[]	textTable;

	/**
	 * Builds the 29-entry string table: each segment's length comes from the character just before
	 * it, and each character is XORed with the part's code combined with a key cycling through
	 * seven values by position. When the first part runs out, the loop restarts on the second part
	 * with code 29 and stops at that part's end.
	 */
	static
	{
		String[] work = new String[29];
		int workIndex = 0;
		String workString = "";
		int workLen = workString.length();
		RefractionContext[] tableSettings = new RefractionContext[5];
		char workChar = (char) 23;
		int charIndex = -1;
		int code = 34;
		boolean secondPart = false;
		setCachedSettings(tableSettings);

		// the table is stored in two encoded parts, each with its own key
		while (true)
		{
			String workLine = workString.substring(++charIndex, charIndex + workChar);
			char[] chars = workLine.toCharArray();
			int strLen = chars.length;
			for (int counter = 0; counter < strLen; counter++)
			{
				int val;
				switch (counter % 7)
				{
					case 0:
						val = 101;
						break;
					case 1:
						val = 78;
						break;
					case 2:
						val = 106;
						break;
					case 3:
						val = 67;
						break;
					case 4:
						val = 11;
						break;
					case 5:
						val = 104;
						break;
					default:
						val = 72;
						break;
				}
				chars[counter] = (char) (chars[counter] ^ (code ^ val));
			}
			work[workIndex++] = new String(chars).intern();
			charIndex += workChar;
			if (charIndex < workLen)
			{
				workChar = workString.charAt(charIndex);
				continue;
			}
			if (secondPart)
				break;
			workString = "";
			workLen = workString.length();
			workChar = ' ';
			charIndex = -1;
			code = 29;
			secondPart = true;
		}

		textTable = work;
	}

	/**
	 * Failures while setting the name, category and description are logged rather than thrown.
	 */
	public PositionGridSearch()
	{
		super();

		try
		{
			workerName 		= textTable[14];
			workerCategory 	= textTable[17];
			workerDescription = textTable[5];
			workerEnabled 	= true;
		}
		catch (Exception er)
		{
			ExceptionMonitor.add(er);
		}
	}

	@Override
	public String uniqueID()
	{
		return textTable[27];
	}

	public void handleParameterWidgetChanged(Object arg0)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
	}

	@Override
	public boolean hasEditorWidget()
	{
		return false;
	}

	/**
	 * Always logs and rethrows; hasEditorWidget reports false, so callers that check it never
	 * reach this.
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			throw new Exception(textTable[0]);
		}
		catch (Exception er)
		{
			ExceptionMonitor.add(er);
			throw er;
		}
	}

	/**
	 * Returns work's succeeded flag, or false if an exception escapes; most failures are caught
	 * inside work, which sets errorMessage instead.
	 */
	public boolean executeSafely(Ensemble ensemble)
	{
		try
		{
			work(ensemble);
			return succeeded;
		}
		catch (Exception er)
		{
			return false;
		}
	}

	protected void work(Ensemble sourceEnsemble) throws Exception
	{
		RefractionContext[] tableSettings;
		tableSettings = getCachedSettings();
		try
		{

			succeeded = false;
			// Cleared first so a failed run never leaves a shift from an earlier run marked as
			// applied.
			sourceEnsemble.shiftApplied = false;
			ensemble = sourceEnsemble;

			if (ensemble.traceCount() < 1)
			{
				succeeded = false;
				errorMessage = textTable[12];
				return;
			}

			boolean ok = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			if (!ok)
			{
				succeeded = false;
				errorMessage = textTable[20];
				return;
			}

			float energy = 200.0f;
			Tools_Ensemble.computeEnergy(ensemble, textTable[19], energy);

			int isShot = Tools_Ensemble.isShotEnsemble(ensemble);
			int isReceiver = Tools_Ensemble.isReceiverEnsemble(ensemble);

			boolean indexesFound = false;
			try
			{
				// Receiver ensembles are tried first; for a shot ensemble the two header groups
				// swap roles, one supplying the movable position and the other the reference
				// position.
				if (isReceiver >= 0)
				{
					xHeaderIndex = ensemble.dictionary().getEntryIndex(textTable[7], textTable[28]);
					yHeaderIndex = ensemble.dictionary().getEntryIndex(textTable[7], textTable[26]);
					sourceXIndex = ensemble.dictionary().getEntryIndex(textTable[21], textTable[15]);
					sourceYIndex = ensemble.dictionary().getEntryIndex(textTable[21], textTable[13]);

					// indexesFound follows the cached settings rather than the returned indices,
					// so a null array sends the run to the error below.
					indexesFound = tableSettings != null;
				}
				if (!indexesFound && isShot >= 0)
				{
					sourceXIndex = ensemble.dictionary().getEntryIndex(textTable[7], textTable[15]);
					sourceYIndex = ensemble.dictionary().getEntryIndex(textTable[7], textTable[13]);
					xHeaderIndex = ensemble.dictionary().getEntryIndex(textTable[21], textTable[15]);
					yHeaderIndex = ensemble.dictionary().getEntryIndex(textTable[21], textTable[13]);

					indexesFound = tableSettings != null;
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			if (!indexesFound)
			{
				succeeded = false;
				errorMessage = textTable[8];
				return;
			}

			// The first trace's position serves as the origin for the whole ensemble.
			originX = ensemble.trace(0).header().getDouble(xHeaderIndex);
			originY = ensemble.trace(0).header().getDouble(yHeaderIndex);

			currentX = originX;
			currentY = originY;

			initialValue = evaluateAt(ensemble, originX, originY);
			bestValue = initialValue;

			System.out.println(textTable[22] + Double.toString(bestValue));

			{
				int maxIterations = 6;
				RefractionContext units = RefractionContext.getInstance();

				double searchRadiusMeters = 5000.0;

				// Feet with settings gives 6000/400 = 15 steps, a 31 by 31 grid; metric gives
				// 2000/100 = 20 steps, a 41 by 41 grid of 1681 evaluations per pass.
				if (units.units_feet())
				{
					searchRadiusMeters = 6000.0;
					offsetWeight = 200.0;
					gridStep = 400.0;
					if (tableSettings == null)
					{
						searchRadiusMeters = 2000.0;
						offsetWeight = 10.0;
						gridStep = 100.0;
					}

				}
				else
				{
					searchRadiusMeters = 2000.0; // distance to search in meters
					offsetWeight = 10.0;
					gridStep = 100.0; // size of the step to take for the grid
				}

				// Rounds to the nearest whole step count; steps stays fixed while gridStep
				// shrinks, so the reach falls too, metric going 2000, 1200, 720, 432, 259.2 and
				// 155.52.
				int steps = (int) (0.5 + searchRadiusMeters / gridStep);

				double centerX = currentX;
				double centerY = currentY;

				if (tableSettings != null)
				{
					// Each pass centers on the best point of the previous one; bestValue carries
					// over, so the center moves only on a strictly higher score and ties keep the
					// earlier point.
					for (int iteration = 0; iteration < maxIterations; iteration++)
					{
						for (int x = -steps; x <= steps; x++)
						{
							for (int y = -steps; y <= steps; y++)
							{
								double testX = currentX + x * gridStep;
								double testY = currentY + y * gridStep;

								double value = evaluateAt(ensemble, testX, testY);
								if (value > bestValue)
								{
									bestValue = value;
									centerX = testX;
									centerY = testY;
								}
							}
						}
						System.out.println(String.format(textTable[24], iteration, (float) gridStep, (float) bestValue));

						currentX = centerX;
						currentY = centerY;

						// after each grid search, refine the step size by a factor of .6
						gridStep *= 0.6;
					}

					double moveX = currentX - originX;
					double moveY = currentY - originY;
					// The tiny constant keeps sqrt off zero, so an unmoved search reports 0.001;
					// the azimuth is atan2 in radians from the x axis.
					double operationDistanceMeters = Math.sqrt(moveX * moveX + moveY * moveY + 0.000001);
					double operationAzimuthRadians = Math.atan2(moveY, moveX);

					System.err.println(String.format(textTable[23], (float) operationDistanceMeters));

					// evaluateAt left the headers at the last trial point, so each trace is reset
					// to the origin and offsets recomputed; the shift is only recorded on the
					// ensemble.
					for (int traceIndex = 0; traceIndex < sourceEnsemble.traceCount(); traceIndex++)
					{
						EnsembleTrace trace = sourceEnsemble.trace(traceIndex);

						try
						{
							trace.header().putDouble(xHeaderIndex, originX);
							trace.header().putDouble(yHeaderIndex, originY);
						}
						catch (Exception e)
						{
							throw wrapException(e);
						}
					}

					Tools_Ensemble.computeAzimuthAndOffset(sourceEnsemble);

					sourceEnsemble.shiftApplied = true;
					sourceEnsemble.shiftAzimuth = operationAzimuthRadians;
					sourceEnsemble.shiftDistance = operationDistanceMeters;
					sourceEnsemble.shiftedX = currentX;
					sourceEnsemble.shiftedY = currentY;

					succeeded = true;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}

		try
		{
			// Runs after both success and failure; when the refraction context has no cached
			// settings, this class's array is replaced with a new three-element one.
			if (RefractionContext.getCachedSettings() == null)
				setCachedSettings(new RefractionContext[3]);

		}
		catch (Exception e)
		{
			throw wrapException(e);
		}

	}// work

	/**
	 * Overwrites every trace's movable position headers with x and y, recomputes azimuth, offset
	 * and the named attribute, then sums the header value at vcIndex over live traces, each
	 * weighted by its closeness to that trace's reference position. The traces keep the trial
	 * position afterwards; any failure is logged and scores 0.0.
	 */
	protected double evaluateAt(Ensemble e, double x, double y)
	{
		RefractionContext[] tableSettings;
		tableSettings = getCachedSettings();
		try
		{
			placement:
			{
				for (int traceIndex = 0; traceIndex < e.traceCount(); traceIndex++)
				{
					EnsembleTrace trace = e.trace(traceIndex);

					try
					{
						trace.header().putDouble(xHeaderIndex, x);
						trace.header().putDouble(yHeaderIndex, y);
					}
					catch (Exception e2)
					{
						throw wrapException(e2);
					}

					if (tableSettings == null)
						break placement;
				}

				Tools_Ensemble.computeAzimuthAndOffset(e);

				RefractionContext.getInstance().attributeTool().computeAttribute(e, attributeName, false);
			}

			double value = 0.0;

			int vcIndex = e.dictionary().addEntry(textTable[4], textTable[2], DataType.Double);
			e.dictionary().getEntryIndex(textTable[18], attributeName);
			e.dictionary().getEntryIndex(textTable[18], textTable[1]);
			int fbMuteIndex = e.dictionary().getEntryIndex(textTable[3], textTable[9]);
			int fbPatchMuteIndex = e.dictionary().getEntryIndex(textTable[25], textTable[11]);
			int patchNumber = -9999;
			if (e.dictionary().containsEntry(textTable[18], textTable[11]))
				patchNumber = e.dictionary().getEntryIndex(textTable[18], textTable[11]);

			for (int traceIndex = 0; traceIndex < e.traceCount(); traceIndex++)
			{
				EnsembleTrace trace = e.trace(traceIndex);

				// skip muted traces
				boolean skip;
				try
				{
					// A trace is left out if it is dead, muted or killed, or if either mute header
					// is set.
					skip = trace.dead || trace.muted || trace.killed || trace.header().getBool(fbMuteIndex) || trace.header().getBool(fbPatchMuteIndex);
				}
				catch (Exception e2)
				{
					throw wrapException(e2);
				}
				if (!skip)
				{
					// get the distance from this trace to the trial location
					double xdist = x - trace.header().getDouble(sourceXIndex);
					double ydist = y - trace.header().getDouble(sourceYIndex);
					double dist = Math.sqrt(0.0001 + xdist * xdist + ydist * ydist);

					// this is the hyperbolic weight function for distance
					double postionWeight = offsetWeight / (offsetWeight + dist);

					// weight the header value using the distance weight
					double headerValue = trace.header().getDouble(vcIndex);
					// With offsetWeight 10, a trace 30 units away contributes 10/40 = 0.25 of its
					// value and one at the trial point nearly all of it, so nearby traces
					// dominate.
					value += headerValue * postionWeight;
				}

				if (tableSettings == null)
					break;
			}

			return value;
		}
		catch (Exception urgh)
		{
			ExceptionMonitor.add(urgh);
			return 0.0;
		}
	}

	public int outputCount()
	{
		return 1;
	}

	/**
	 * Valid only for index 0 once work has stored an ensemble, even if that run failed.
	 */
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
				return false;

			return ensemble != null;
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}

	/**
	 * Any index other than 0 gets the second name rather than an error.
	 */
	public String outputName(int index) throws Exception
	{
		try
		{
			switch (index)
			{
				case 0:
					return textTable[6];
				default:
					return textTable[10];
			}
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}

	/**
	 * Returns the same object work changed in place; other indices give null.
	 */
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			switch (index)
			{
				case 0:
					return ensemble;
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}

	public void reloadEditorWidgetFromParams()
	{
		// does nothing
	}

	/**
	 * Replaces the array shared by all instances; null turns off the search in later runs.
	 */
	public static void setCachedSettings(RefractionContext[] cachedSettings)
	{
		PositionGridSearch.cachedSettings = cachedSettings;
	}

	public static RefractionContext[] getCachedSettings()
	{
		return cachedSettings;
	}

	/**
	 * Returns its argument unchanged, so rethrown exceptions keep their type and stack.
	 */
	private static Exception wrapException(Exception exception)
	{
		return exception;
	}
}
