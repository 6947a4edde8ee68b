/*
 * Fills an ensemble with up to maxTraces live traces whose shot-receiver midpoint lies strictly
 * inside radius of (x, y), keeping those with the smallest source-receiver offsets. Every trace
 * row is scanned, and shot and receiver rows are looked up through the ID maps. A trace is skipped
 * if either its shot or its receiver is killed. The chosen rows go to populateEnsemble, after
 * which geometry headers and trace data are loaded.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

public class Tools_StrangeEnsembles
{

  public static void innerOffsetsWithinRadius(Ensemble ensemble, double x, double y,
																							double radius, int maxTraces)
	{
		try
		{
			// The ensemble is cleared first, so it stays empty when no trace qualifies.
			ensemble.clearTraces(false);
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			double radiusSquared = radius * radius;
			int numInArray = 0;
			long[] arrayTraceRow = new long[maxTraces];
			double[] arrayOffset = new double[maxTraces];

			ITraceTable traceTable = p.traceTableWrapper().traceTable();
			int indexShotID = traceTable.column_indexOfColumn("ShotID");
			int indexRecID = traceTable.column_indexOfColumn("ReceiverID");

			Table_Abstract shotTable = p.shotTable();
			HashMap_Integer shotMap = p.shotMap();
			int colShotKilled = shotTable.column_indexOfColumn("Killed");
			int colShotX = shotTable.column_indexOfColumn("Easting");
			int colShotY = shotTable.column_indexOfColumn("Northing");

			Table_Abstract recTable = p.receiverTable();
			HashMap_Integer recMap = p.receiverMap();
			int colRecKilled = recTable.column_indexOfColumn("Killed");
			int colRecX = recTable.column_indexOfColumn("Easting");
			int colRecY = recTable.column_indexOfColumn("Northing");

			for (long row = 0; row < traceTable.rowCount(); ++row)
			{
				int shotID = traceTable.getInt(row,indexShotID);
				int shotRow = shotMap.get(shotID);
				int recID = traceTable.getInt(row,indexRecID);
				int recRow = recMap.get(recID);

				boolean killed = shotTable.getBool(shotRow,colShotKilled)
													|| recTable.getBool(recRow,colRecKilled);
				if (!killed)
				{
					double sx = shotTable.getDouble(shotRow,colShotX);
					double sy = shotTable.getDouble(shotRow,colShotY);
					double rx = recTable.getDouble(recRow,colRecX);
					double ry = recTable.getDouble(recRow,colRecY);
					// distance from the midpoint to the given location
					double diffx = 0.5 * (sx + rx) - x;
					double diffy = 0.5 * (sy + ry) - y;
					double distSquared = diffx * diffx + diffy * diffy;
					if (distSquared < radiusSquared)
					{
						double dx = rx - sx;
						double dy = ry - sy;
						double offset = Math.sqrt(dx * dx + dy * dy);
						if (numInArray < maxTraces)
						{
							arrayTraceRow[numInArray] = row;
							arrayOffset[numInArray] = offset;
							numInArray += 1;
						}
						else
						{
							// replace the largest offset with this one if smaller
							int maxIndex = 0;
							// Once the arrays are full, this finds the largest kept offset; for
							// example, with kept offsets {300, 120, 450}, a new 200 replaces 450.
							// An equal or larger offset is dropped, and if all kept offsets are
							// zero nothing is replaced.
							double maxValue = 0;
							for (int n = 0; n < maxTraces; ++n)
							{
								if (arrayOffset[n] > maxValue)
								{
									maxValue = arrayOffset[n];
									maxIndex = n;
								}
							}
							if (offset < maxValue)
							{
								arrayOffset[maxIndex] = offset;
								arrayTraceRow[maxIndex] = row;
							}
						}
					}
				}
			}

			if (numInArray < 1) return;
			Column_Long indices = new Column_Long();
			// Rows stay in fill and replacement order, not sorted by offset.
			for (int n = 0; n < numInArray; ++n) indices.putLong(n,arrayTraceRow[n]);

			traceTable.populateEnsemble(ensemble,indices,numInArray);
			p.prepGeometryHeaders(ensemble,true,true);
			p.populateData(ensemble,false,false);
		}
		catch (Exception error) { ExceptionMonitor.add(error);}
	}

}
