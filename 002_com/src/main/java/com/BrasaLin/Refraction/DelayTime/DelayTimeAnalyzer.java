/*
 * Estimates per-column refraction delay times and pick errors from one trace ensemble, and lets a
 * user reorder delay-time columns. The three analysis methods share one path: look up header
 * entries in the ensemble dictionary, rebuild the per-column index arrays, then, for each usable
 * trace, model the travel time as straight-line distance over mean velocity, plus shot and
 * receiver delays. computePickErrors only stores each trace's absolute residual. The two update
 * methods accumulate robust weighted averages in the shared sum arrays, then write them back into
 * every trace header and, optionally, into the session's receiver or shot table. swapColumns and
 * copyColumn change the column configuration and the stored table data through the session
 * singleton.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;

import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JOptionPane;

/**
 * Holds no per-call inputs, only the three weighted-sum arrays, so results from one update call
 * must be read before the next update call resets them.
 */
public class DelayTimeAnalyzer
{
	/**
	 * Shared instance that getInstance creates lazily; the constructor is protected, so callers
	 * are expected to go through getInstance.
	 */
	protected static DelayTimeAnalyzer instance = null;
	/**
	 * Creates the instance on first use and returns the same one after that; if construction
	 * throws, the exception is recorded and null is returned.
	 */
	public static DelayTimeAnalyzer getInstance()
	{
		try
		{
			// Singleton instance.
			if (instance == null)
				instance = new DelayTimeAnalyzer();
			return instance;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	//
	///////////////////////////////////////////////////////////////////////////
	private static final String[] strings;
	/**
	 * Builds the 27-entry text table that the methods below index for dialog text, log formats and
	 * header dictionary keys, reading two packed parts in turn.
	 */
	static
	{
		//
		// Decode the string table from its two packed parts.
		//
		String[] decoded = new String[27];
		int index = 0;
		String packed = "";
		int length = packed.length();
		// Length of the first piece; after each piece, the next piece's length is read from the
		// character that follows it.
		char c = '\u0015';
		int i = -1;
		int key = 87;
		boolean secondPart = false;
		while (true)
		{
			i++;
			String tempString = packed.substring(i, i + c);
			char[] chars = tempString.toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 15;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 127;
						break;
					case 4:
						mask = 2;
						break;
					case 5:
						mask = 48;
						break;
					default:
						mask = 114;
						break;
				}
				// Each character is XORed with the part key combined with a mask that cycles every
				// seven positions.
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			decoded[index++] = new String(chars).intern();
			i += c;
			if (i < length)
			{
				c = packed.charAt(i);
				continue;
			}
			if (secondPart)
				break;
			secondPart = true;
			packed = "";
			length = packed.length();
			// The second part starts over with its own first length and key, and the loop stops
			// after that part is used up.
			c = '\b';
			i = -1;
			key = 25;
		}
		strings = decoded;
		instance = null;
		//
	}

	//
	///////////////////////////////////////////////////////////////////////////
	protected DelayTimeAnalyzer()
	{
	}
	/**
	 * Column numbers are 1-based and must both lie in 1..numColumns and differ; otherwise nothing
	 * changes and no dialog is shown.
	 */
	public void swapColumns(int toColumn, int fromColumn)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			DelayModel model = session.getDelayModel();
			DelayTimeConfig config = model.getConfig();
			int numColumns = config.getNumColumns();
			if (fromColumn < 1 || fromColumn > numColumns)
				return;
			if (toColumn < 1 || toColumn > numColumns)
				return;
			if (fromColumn == toColumn)
				return;

			// Ask for confirmation.
			String msg = String.format(strings[21], fromColumn, toColumn);
			msg += strings[5];
			// Only an explicit Yes goes on; No or closing the dialog leaves both configuration and
			// data untouched.
			int option = JOptionPane.showConfirmDialog(null, msg, strings[20], JOptionPane.YES_NO_OPTION);
			if (option != JOptionPane.YES_OPTION)
				return;

			// Swap configuration.
			boolean updateMetadataNames;
			// Evaluated before the swap, so it reflects whether the target is the last configured
			// column.
			updateMetadataNames = (toColumn == numColumns);
			// The configuration is swapped and the model refreshed before any table data is
			// copied.
			config.swap(toColumn, fromColumn);
			model.refresh();

			// Copy the data.
			copyColumn(Pecos.getColNameDT(toColumn), Pecos.getColNameDT(fromColumn));
			// Like the DT copy before it, each call passes the toColumn name as source and the
			// fromColumn name as target, so the fromColumn data is overwritten by the toColumn
			// data for all six quantities.
			copyColumn(Pecos.getColNameDtAnisAz(toColumn), Pecos.getColNameDtAnisAz(fromColumn));
			copyColumn(Pecos.getColNameDtAnisMag(toColumn), Pecos.getColNameDtAnisMag(fromColumn));
			copyColumn(Pecos.getColNameElev(toColumn), Pecos.getColNameElev(fromColumn));
			copyColumn(Pecos.getColNameError(toColumn), Pecos.getColNameError(fromColumn));
			copyColumn(Pecos.getColNameVel(toColumn), Pecos.getColNameVel(fromColumn));

			// Register the columns when the last column was swapped.
			if (updateMetadataNames)
			{
				// Only when toColumn is the last column, the toColumn names are registered with
				// the metadata manager under the column groups taken from the text table; the DT
				// name and the five other names are each registered twice, in different groups.
				session.getMetadataManager().setColumnGroup(strings[3], Pecos.getColNameDT(toColumn));
				session.getMetadataManager().setColumnGroup(strings[11], Pecos.getColNameDtAnisAz(toColumn));
				session.getMetadataManager().setColumnGroup(strings[11], Pecos.getColNameDtAnisMag(toColumn));
				session.getMetadataManager().setColumnGroup(strings[11], Pecos.getColNameElev(toColumn));
				session.getMetadataManager().setColumnGroup(strings[11], Pecos.getColNameError(toColumn));
				session.getMetadataManager().setColumnGroup(strings[11], Pecos.getColNameVel(toColumn));
				session.getMetadataManager().setColumnGroup(strings[10], Pecos.getColNameDT(toColumn));
				session.getMetadataManager().setColumnGroup(strings[9], Pecos.getColNameDtAnisAz(toColumn));
				session.getMetadataManager().setColumnGroup(strings[9], Pecos.getColNameDtAnisMag(toColumn));
				session.getMetadataManager().setColumnGroup(strings[9], Pecos.getColNameElev(toColumn));
				session.getMetadataManager().setColumnGroup(strings[9], Pecos.getColNameError(toColumn));
				session.getMetadataManager().setColumnGroup(strings[9], Pecos.getColNameVel(toColumn));
			}
			//
			session.markModified();

			// Refresh Metadata table
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Copies a double column within each table that has the source, so receiver and shot tables
	 * are handled independently and a table without the source column is skipped without error.
	 */
	protected void copyColumn(String sourceName, String targetName)
	{
		try
		{
			// Writes a trace line to standard output for every copy.
			System.out.println(strings[24] + sourceName + strings[4] + targetName);
			RefractionSession session = RefractionSession.getInstance();
			if (session.receiverTable().column_exists(sourceName))
			{
				session.receiverTable().column_copy_double(sourceName, targetName);
				// The metadata manager is told about the target column of the table just written,
				// so only that table's view is refreshed.
				session.getMetadataManager().columnUpdated(session.receiverTable(), targetName);
			}
			if (session.shotTable().column_exists(sourceName))
			{
				session.shotTable().column_copy_double(sourceName, targetName);
				session.getMetadataManager().columnUpdated(session.shotTable(), targetName);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//
	////////////////////////////////////////////////////////////////////////////////////////
	//
	public void computePickErrors(Ensemble ensemble)
	{
		// Stores one absolute residual per trace in its delay-time pick-error object; nothing is
		// written to tables or headers.
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			DelayModel model = session.getDelayModel();
			//
			if (ensemble == null)
				return;
			// With no configured columns there are no delay-time columns to compare against, so
			// the pick errors are left as they were.
			if (model.getConfig().getNumColumns() < 1)
				return;
			//
			DtHelp.getInstance().init(ensemble);
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int traceCorrectionIndex = dictionary.getEntryIndex(strings[23], strings[13]);
			//
			DtTree.getInstance().init(ensemble);
			int shotCorrectionIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[17]);
			int sourceIndex  = ensemble.dictionary().getEntryIndex(strings[23], strings[15]);
			int pickTimeIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[6]);
			int x1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[7]);
			int y1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[26]);
			int x2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[7]);
			int y2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[26]);
			// Called after the dictionary lookups and before the loop, which reads the per-column
			// velocity and delay index arrays by source column number.
			ensemble.prepDelayTimeAnalysisIndices();
			float vel1, vel2, velAvg;
			double x1, y1, x2, y2;
			double dx, dy;
			float traveltime;
			float pickTime;
			float residual;
			float shotDelay, receiverDelay;
			int sourceTndx;
			Column_Abstract mc;
			EnsembleTrace.DelayTimePickError dtpe;
			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				// Get current metadata.
				mc = ensemble.trace(i).header();

				// Get the delay-error object
				dtpe = ensemble.trace(i).delayTimePickErrorData();

				// Extract delay-time metadata
				sourceTndx	= mc.getInt(sourceIndex);
				// The source column is recorded even for traces that are skipped below.
				dtpe.sourceTraceIndex = sourceTndx;

				// Ignore traces that should not be processed.
				dtpe.error = -9999.0f;
				// The error is first set to the -9999 marker, so a trace skipped for any reason
				// below keeps the marker instead of an old value.
				pickTime = mc.getFloat(pickTimeIndex);
				// A trace counts only when its source column is 1 or more and its pick exceeds 0.1
				// ms; a NaN pick also fails the test.
				if (sourceTndx < 1 || !(pickTime > 0.1f))
					continue;

				// Ignore muted records.
				if (ensemble.trace(i).muted)
					continue;

				// Get location data.
				x1 = mc.getDouble(x1Index);
				y1 = mc.getDouble(y1Index);
				x2 = mc.getDouble(x2Index);
				y2 = mc.getDouble(y2Index);

				// Calculate expected traveltime (msec)
				dx = x2 - x1;
				dy = y2 - y1;
				// The tiny term keeps the distance above zero when both points coincide.
				traveltime = (float)Math.sqrt(dx*dx + dy*dy + 1e-40);
				vel1   = mc.getFloat(ensemble.firstVelocityIndices[sourceTndx]);
				vel2   = mc.getFloat(ensemble.secondVelocityIndices[sourceTndx]);
				velAvg = 0.5f * (vel1 + vel2);
				// Metres over metres-per-second becomes milliseconds; for example, a distance of
				// 1000 with velocities 2000 and 3000 gives a mean of 2500 and a traveltime of 400
				// ms.
				traveltime = 1000.0f * traveltime / velAvg;

				// Get the current delay times (msec)
				shotDelay = (float)mc.getDouble(ensemble.shotDelayTimeIndices[sourceTndx]);
				receiverDelay = (float)mc.getDouble(ensemble.receiverDelayTimeIndices[sourceTndx]);

				// Calculate difference between corrected pick and modeled pick times (msec)
				pickTime = pickTime + mc.getFloat(shotCorrectionIndex) + mc.getFloat(traceCorrectionIndex);
				// With a pick of 450 ms and zero corrections, a traveltime of 400, a shot delay of
				// 20 and a receiver delay of 25, the residual is 5 ms.
				residual = pickTime - (traveltime + shotDelay + receiverDelay);

				// Update
				dtpe.error = Math.abs(residual);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Re-estimates receiver delay times for a receiver ensemble and returns true when at least one
	 * column received a new value; false covers a null ensemble, no columns, a non-receiver
	 * ensemble or any caught exception.
	 */
	public boolean updateReceiverDelayTimes(Ensemble ensemble, boolean updateTable)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			DelayModel model = session.getDelayModel();
			//
			if (ensemble == null)
				return false;
			if (model.getConfig().getNumColumns() < 1)
				return false;
			int recvrEnsNum = Tools_Ensemble.isReceiverEnsemble(ensemble);
			if (recvrEnsNum < 1)
				return false;
			//
			double value, weight;
			// The weight sums start at 1e-40, so the later division is never by zero, and a column
			// with no traces stays far below the 0.5 threshold.
			for (int i = 0; i < weightedMisfitSums.length; i++)
			{
				weightedErrorSums[i] = 0.0;
				weightedMisfitSums[i] = 0.0;
				weightSums[i] = 1e-40;
			}
			DtHelp.getInstance().init(ensemble);
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int correctionIndex = dictionary.getEntryIndex(strings[8], strings[0]);
			//
			DtTree.getInstance().init(ensemble);
			int shotCorrectionIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[1]);
			int sourceIndex  = ensemble.dictionary().getEntryIndex(strings[23], strings[12]);
			int pickTimeIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[25]);
			int x1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[14]);
			int y1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[19]);
			int x2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[7]);
			int y2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[26]);
			// Must run before the loop, which indexes the ensemble's per-column arrays.
			ensemble.prepDelayTimeAnalysisIndices();
			float vel1, vel2, velAvg;
			double x1, y1, x2, y2;
			double dx, dy;
			float traveltime;
			float pickTime;
			float residual, misfit, delay;
			double sqrWeight;
			float shotDelay, receiverDelay;
			int sourceTndx;
			Column_Abstract mc;
			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				// Get current metadata.
				mc = ensemble.trace(i).header();

				// Extract delay-time metadata
				sourceTndx	= mc.getInt(sourceIndex);
				pickTime	= mc.getFloat(pickTimeIndex);

				// Ignore traces that should not be processed.
				if (sourceTndx < 1)
					continue;
				if (!(pickTime > 0.1f))
					continue;

				// Ignore muted records.
				if (ensemble.trace(i).muted)
					continue;

				// Get location data.
				x1 = mc.getDouble(x1Index);
				y1 = mc.getDouble(y1Index);
				x2 = mc.getDouble(x2Index);
				y2 = mc.getDouble(y2Index);

				// Calculate expected traveltime (msec)
				dx = x2 - x1;
				dy = y2 - y1;
				traveltime = (float)Math.sqrt(dx*dx + dy*dy + 1e-40);
				vel1   = mc.getFloat(ensemble.firstVelocityIndices[sourceTndx]);
				vel2   = mc.getFloat(ensemble.secondVelocityIndices[sourceTndx]);
				velAvg = 0.5f * (vel1 + vel2);
				traveltime = 1000.0f * traveltime / velAvg;

				// Get the current delay times (msec)
				shotDelay = (float)mc.getDouble(ensemble.shotDelayTimeIndices[sourceTndx]);
				receiverDelay = (float)mc.getDouble(ensemble.receiverDelayTimeIndices[sourceTndx]);

				// Calculate difference between corrected pick and modeled pick times (msec)
				pickTime = pickTime + mc.getFloat(shotCorrectionIndex) + mc.getFloat(correctionIndex);
				residual = pickTime - (traveltime + shotDelay + receiverDelay);

				// Weighted dt
				misfit = Math.abs(residual) / 20.0f;
				// Residuals are scaled by 20 ms, so a residual of 0 gives weight 1, 20 gives 0.5
				// and 60 gives 0.1, which limits the pull of poor picks.
				sqrWeight = 1.0 / (1.0 + misfit*misfit);
				// Each trace's implied receiver delay is its corrected pick minus the traveltime
				// and shot delay, clamped at zero.
				delay = pickTime - traveltime - shotDelay;
				delay = Math.max(delay, 0.0f);
				// The sums are indexed by the source column; a column number of 10 or more falls
				// outside the arrays, and the exception ends the call with false.
				weightedErrorSums[sourceTndx] += Math.abs(residual) * sqrWeight;
				weightedMisfitSums[sourceTndx] += delay * sqrWeight;
				weightSums[sourceTndx] += sqrWeight;
			}
			//
			int updateIndex;
			boolean hasWeight = false;
			for (int i = 0; i < weightedMisfitSums.length; i++)
			{
				// A column is updated only when its total weight exceeds 0.5; a single trace
				// qualifies only if its residual is 20 ms or less, and column 0 never qualifies
				// because traces with source column below 1 are skipped.
				if (weightSums[i] > 0.5)
				{
					hasWeight = true;
					// value is the weighted mean delay and weight is the weighted mean absolute
					// residual; for example, delays 30 and 40 with weights 1 and 0.5 give 33.3 ms.
					value = weightedMisfitSums[i] / weightSums[i];
					weight = weightedErrorSums[i] / weightSums[i];
					updateIndex = ensemble.dictionary().getEntryIndex(strings[11], Pecos.getColNameError(i));
					for (int j = 0; j < ensemble.traceCount(); j++)
					{
						mc = ensemble.trace(j).header();
						// The same estimate is written into every trace header of the ensemble,
						// including the skipped and muted traces.
						mc.putDouble(ensemble.receiverDelayTimeIndices[i], value);
						mc.putDouble(updateIndex, weight);
					}
					if (updateTable)
					{
						String colName = Pecos.getColNameDT(i);
						// The table row comes from the session's map keyed by receiver ensemble
						// number, and each write to the table is logged through the metadata
						// manager.
						int rowIndex = session.getReceiverRowMap().get(recvrEnsNum);
						int colIndex = session.receiverTable().column_indexOfColumn(colName);
						session.receiverTable().putDouble(rowIndex, colIndex, value);
						String message =
							String.format(strings[18], colName, value, recvrEnsNum);
						session.getMetadataManager().log(message);
						//
						colName = Pecos.getColNameError(i);
						colIndex = session.receiverTable().column_indexOfColumn(colName);
						session.receiverTable().putDouble(rowIndex, colIndex, weight);
						message = String.format(strings[16], colName, weight, recvrEnsNum);
						session.getMetadataManager().log(message);
					}
				}
			}
			return hasWeight;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	/**
	 * Mirrors updateReceiverDelayTimes for a shot ensemble, solving for shot delays and writing to
	 * the shot table and shot header entries.
	 */
	public boolean updateShotDelayTimes(Ensemble ensemble, boolean updateTable)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			DelayModel model = session.getDelayModel();
			//
			if (ensemble == null)
				return false;
			if (model.getConfig().getNumColumns() < 1)
				return false;
			// A non-positive number means the ensemble is not a shot ensemble, so nothing is
			// computed.
			int shotEnsNum = Tools_Ensemble.isShotEnsemble(ensemble);
			if (shotEnsNum < 1)
				return false;
			//
			double value, weight;
			// Clears the shared sums left by any earlier update call.
			for (int i = 0; i < weightedMisfitSums.length; i++)
			{
				weightedErrorSums[i] = 0.0;
				weightedMisfitSums[i] = 0.0;
				weightSums[i] = 1e-40;
			}
			DtHelp.getInstance().init(ensemble);
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int traceCorrectionIndex = dictionary.getEntryIndex(strings[23], strings[13]);
			//
			DtTree.getInstance().init(ensemble);
			int shotCorrectionIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[17]);
			int sourceIndex  = ensemble.dictionary().getEntryIndex(strings[23], strings[15]);
			int pickTimeIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[6]);
			int x1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[7]);
			int y1Index      = ensemble.dictionary().getEntryIndex(strings[9], strings[26]);
			int x2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[7]);
			int y2Index      = ensemble.dictionary().getEntryIndex(strings[11], strings[26]);
			ensemble.prepDelayTimeAnalysisIndices();
			float vel1, vel2, velAvg;
			double x1, y1, x2, y2;
			double dx, dy;
			float traveltime;
			float pickTime;
			float residual, misfit, delay;
			double sqrWeight;
			float shotDelay, receiverDelay;
			int sourceTndx;
			Column_Abstract mc;
			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				// Get current metadata.
				mc = ensemble.trace(i).header();

				// Extract delay-time metadata
				sourceTndx	= mc.getInt(sourceIndex);
				pickTime	= mc.getFloat(pickTimeIndex);

				// Ignore traces that should not be processed.
				if (sourceTndx < 1)
					continue;
				if (!(pickTime > 0.1f))
					continue;

				// Ignore muted records.
				if (ensemble.trace(i).muted)
					continue;

				// Get location data.
				x1 = mc.getDouble(x1Index);
				y1 = mc.getDouble(y1Index);
				x2 = mc.getDouble(x2Index);
				y2 = mc.getDouble(y2Index);

				// Calculate expected traveltime (msec)
				dx = x2 - x1;
				dy = y2 - y1;
				traveltime = (float)Math.sqrt(dx*dx + dy*dy + 1e-40);
				vel1   = mc.getFloat(ensemble.firstVelocityIndices[sourceTndx]);
				vel2   = mc.getFloat(ensemble.secondVelocityIndices[sourceTndx]);
				velAvg = 0.5f * (vel1 + vel2);
				traveltime = 1000.0f * traveltime / velAvg;

				// Get the current delay times (msec)
				shotDelay = (float)mc.getDouble(ensemble.shotDelayTimeIndices[sourceTndx]);
				receiverDelay = (float)mc.getDouble(ensemble.receiverDelayTimeIndices[sourceTndx]);

				// Calculate difference between corrected pick and modeled pick times (msec)
				pickTime = pickTime + mc.getFloat(shotCorrectionIndex) + mc.getFloat(traceCorrectionIndex);
				residual = pickTime - (traveltime + shotDelay + receiverDelay);

				// Weighted dt
				misfit = Math.abs(residual) / 60.0f;
				// The scale here is 60 ms, so shot estimates tolerate larger residuals: a residual
				// of 60 gives weight 0.5 and 180 gives 0.1.
				sqrWeight = 1.0 / (1.0 + misfit*misfit);
				// The implied shot delay removes the receiver delay instead of the shot delay,
				// clamped at zero.
				delay = pickTime - traveltime - receiverDelay;
				delay = Math.max(delay, 0.0f);
				weightedErrorSums[sourceTndx] += Math.abs(residual) * sqrWeight;
				weightedMisfitSums[sourceTndx] += delay * sqrWeight;
				weightSums[sourceTndx] += sqrWeight;
			}
			//
			int updateIndex;
			boolean hasWeight = false;
			for (int i = 0; i < weightedMisfitSums.length; i++)
			{
				// The same 0.5 threshold applies; with the 60 ms scale, a lone trace qualifies
				// when its residual is at most 60 ms.
				if (weightSums[i] > 0.5)
				{
					hasWeight = true;
					value = weightedMisfitSums[i] / weightSums[i];
					weight = weightedErrorSums[i] / weightSums[i];
					updateIndex = ensemble.dictionary().getEntryIndex(strings[9], Pecos.getColNameError(i));
					for (int j = 0; j < ensemble.traceCount(); j++)
					{
						mc = ensemble.trace(j).header();
						// The shot delay index array and the shot-group error entry receive the
						// estimate in all traces.
						mc.putDouble(ensemble.shotDelayTimeIndices[i], value);
						mc.putDouble(updateIndex, weight);
					}
					if (updateTable)
					{
						String colName = Pecos.getColNameDT(i);
						// The row is looked up in the shot row map by shot ensemble number before
						// the DT and error columns are written and logged.
						int rowIndex = session.getShotRowMap().get(shotEnsNum);
						int colIndex = session.shotTable().column_indexOfColumn(colName);
						session.shotTable().putDouble(rowIndex, colIndex, value);
						String message =
							String.format(strings[2], colName, value, shotEnsNum);
						session.getMetadataManager().log(message);
						//
						colName = Pecos.getColNameError(i);
						colIndex = session.shotTable().column_indexOfColumn(colName);
						session.shotTable().putDouble(rowIndex, colIndex, weight);
						message = String.format(strings[22], colName, weight, shotEnsNum);
						session.getMetadataManager().log(message);
					}
				}
			}
			// True when at least one column passed the weight threshold.
			return hasWeight;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////
	//
	// Weighted delay-time parameters.
	protected double[] weightedErrorSums   = new double[10];
	/**
	 * Per source column, the weight-scaled sum of clamped implied delays, whose ratio to
	 * weightSums gives the delay estimate.
	 */
	protected double[] weightedMisfitSums  = new double[10];
	/**
	 * Per source column, the total of the trace weights; together with the other two arrays it
	 * allows column numbers 0 to 9.
	 */
	protected double[] weightSums          = new double[10];
	//
	////////////////////////////////////////////////////////////////////////////////////////
}
