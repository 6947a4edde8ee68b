/*
 * Measures trace noise shot by shot and records average noise per shot and per receiver. work
 * loads each shot's ensemble and has Tools_Ensemble compute noise, plus DC bias when KillDC is
 * set. It adds the noise of each trace with data to both maps, and it sets Killed in the trace
 * table for flagged traces. After the loop, work saves the trace section only if something was
 * killed, then merges the receiver and shot maps into their tables.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

/**
 * Measures the noise level of every trace, shot by shot, and stores the average per shot and per
 * receiver in a NoiseLevel column of the shot and receiver tables. Window (ms), Threshold (percent)
 * and Kill come from Hasher; noisy traces are killed in the trace table when Kill is set, and
 * traces with a DC bias longer than MaxDC (ms) when KillDC is set.
 */
public class Action_NoiseComputation extends Action_Base
{
	public boolean KillDC = false;
	/**
	 * MaxDC is the limit passed to computeDCBias and is read only when KillDC is set.
	 */
	public double MaxDC = 150.0;

	/**
	 * Running noise sum of one shot or receiver; only traces with data are counted.
	 */
	protected class Entry
	{
		public double Sum = 0.0;
		public int Count = 0;

		public void add(double noise)
		{
			Sum += noise;
			Count++;
		}
	}

	/**
	 * Keyed by ShotID; m_mapRec is keyed by ReceiverID. Both are cleared at the start of work so
	 * that a second run does not add to old sums.
	 */
	protected HashMap_Integers<Entry> m_mapShot = new HashMap_Integers<Entry>();
	protected HashMap_Integers<Entry> m_mapRec = new HashMap_Integers<Entry>();
	protected Tools_Ensemble m_tools = new Tools_Ensemble();

	public Action_NoiseComputation()
	{
		RequiresRefractionStaticsProject = true;
		Description = "Compute trace noise levels";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
	}

	@Override
	protected void justReadFromNode()
	{
	}

	/**
	 * The entry is created the first time an id is seen, so every stored id has a Count of at
	 * least 1.
	 */
	protected void add(HashMap_Integers<Entry> map, int id, double noise) throws Exception
	{
		if (!map.containsKey(id))
			map.put(new Entry(), id);
		map.get(id).add(noise);
	}

	/**
	 * Appends a NoiseLevel column to the table, fills it with the average noise of each ID and
	 * writes it to the geometry database. IDs that had no trace with data get 0.
	 */
	protected void merge(HashMap_Integers<Entry> map, Table_Abstract table) throws Exception
	{
		// The ID column name is derived from the table name; for example, a table named Shot uses
		// ShotID.
		String colName = table.name() + "ID";
		int indexID = table.column_indexOfColumn(colName);
		int indexNoise = table.column_append("NoiseLevel", DataType.Double);

		for (int row = 0; row < table.row_count(); row++)
		{
			int id = table.getInt(row, indexID);
			double noise = 0.0;
			// Count > 0 guards the division. For example, a sum of 12.0 over 4 traces gives 3.0.
			if (map.containsKey(id) && map.get(id).Count > 0)
				noise = map.get(id).Sum / map.get(id).Count;
			table.putDouble(row, indexNoise, noise);
		}

		// Only the NoiseLevel column is written back to the geometry database.
		RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(table, "NoiseLevel");
	}

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			// The defaults are a 100 ms window, a 5 percent threshold and no killing.
			double window = Hasher.double_get("Window", 100.0);
			double threshold = Hasher.double_get("Threshold", 5.0);
			boolean kill = Hasher.bool_get("Kill", false);

			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			ITraceTable traceTable = project.traceTableWrapper().traceTable();
			int indexKilled = traceTable.column_indexOfColumn("Killed");

			Table_Abstract shotTable = project.shotTable();
			int indexShotID = shotTable.column_indexOfColumn("ShotID");

			m_mapShot.clear();
			m_mapRec.clear();

			messageServer.setMessage_Level1("Compute noise levels");
			Ensemble ensemble = new Ensemble();
			boolean anyKilled = false;
			// Halt is checked once per shot, so after a halt the maps are still merged using the
			// shots finished so far.
			for (int row = 0; row < shotTable.row_count() && !Halt; row++)
			{
				int shotID = shotTable.getInt(row, indexShotID);
				project.ensemble_Shot(ensemble, shotID, true);
				// A shot without traces adds nothing, so merge gives it a NoiseLevel of 0.
				if (ensemble.traceCount() < 1)
					continue;

				// The NoiseLevel headers and the TooNoisy and DC_Biased flags read in the trace
				// loop below come from these calls.
				m_tools.computeNoiseLevel(ensemble, true, false, (float)window, (float)threshold, kill);
				if (KillDC)
					m_tools.computeDCBias(ensemble, true, MaxDC);

				int indexNoise = ensemble.dictionary().getEntryIndex("Trace", "NoiseLevel");
				int indexTrace = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
				// -9999 stands for a missing ReceiverID entry, so receiver sums are skipped for
				// ensembles that lack it.
				int indexRecID = -9999;
				if (ensemble.dictionary().containsEntry("Trace", "ReceiverID"))
					indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");

				for (int n = 0; n < ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = ensemble.trace(n);
					if (!trace.hasData())
						continue;

					double noise = trace.header().getDouble(indexNoise);
					add(m_mapShot, shotID, noise);
					if (indexRecID >= 0)
						add(m_mapRec, trace.header().getInt(indexRecID), noise);

					// Killing only ever sets the flag, so traces already killed stay killed.
					if ((kill && trace.TooNoisy) || (KillDC && trace.DC_Biased))
					{
						// The TraceIndex header maps the ensemble trace back to its row in the
						// trace table.
						long traceIndex = trace.header().getInt(indexTrace);
						traceTable.putInt(traceIndex, indexKilled, 1);
						anyKilled = true;
					}
				}

				messageServer.setPercentDone((100.0 * row) / shotTable.row_count());
			}

			// The section is saved only when a Killed flag changed.
			if (anyKilled)
				traceTable.saveCurrentSection();

			// Receivers are merged before shots, as in the pick count.
			merge(m_mapRec, project.receiverTable());
			// Both merges run only after the shot loop, because they need the complete sums.
			merge(m_mapShot, project.shotTable());

			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
}
