/*
 * For each row, computes the shot-to-receiver travel time through the tomography dataset held by
 * `RefractionContext` and writes it to a column resolved by name on the first row. The constructor
 * fetches the dataset and builds one ray. If that fails, the error is only recorded and both
 * fields stay null, so `processRow` would throw on first use.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.TomographyDataset;
import com.BrasaLin.Refraction.Tomography.TomographyRay;

public class TomographyTravelTimeColumn extends TraceTableProcessor {

	public TomographyTravelTimeColumn() {
		try {
			tomographyModel = RefractionContext.getInstance().getTomographyDataset();
			tomographyRay = tomographyModel.createRay();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected TomographyDataset tomographyModel; 
	/**
	 * A single ray is reused for every row, and `initRay` resets it each time.
	 */
	TomographyRay tomographyRay;

	@Override
	public void finish() throws Exception {

	}

	protected int columnIndex = -999;
	@Override
	public void processRow() throws Exception {
		try {
			if(columnIndex<0)
				columnIndex = traceTable.column_indexOfColumn(columnName);
			double travelTime = 0;
			// Offsets under three cells take the direct computation. For example, with cell size
			// 10, offsets below 30 do, and longer ones trace the ray.
			if(offsetDistance<3*tomographyModel.getCellSize()) {
				tomographyModel.computeTravelTime(shotX, shotY, shotZ, receiverX, receiverY, receiverZ);
				travelTime = tomographyModel.computedTravelTime;
			} else {
				// The ray needs this order: horizontal endpoints first, then source elevation,
				// then tracing to the receiver elevation, and only then is `travelTime` read.
				tomographyModel.initRay(tomographyRay, shotX,shotY, receiverX,receiverY);
				tomographyRay.setSourceElevation((float)shotZ);
				tomographyRay.traceToElevation((float)receiverZ, 0);
				travelTime = tomographyRay.travelTime;
			}
			
			traceTable.putFloat(rowIndex, columnIndex, (float)travelTime);
			
					
		} catch (Exception ex) {
			// The error is recorded and then rethrown, so the caller still stops on it.
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	private final static String columnName;

	// Decodes the column name.
	static {
		char[] chars = "".toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
			case 0:
				mask = 74;
				break;
			case 1:
				mask = 16;
				break;
			case 2:
				mask = 63;
				break;
			case 3:
				mask = 113;
				break;
			case 4:
				mask = 109;
				break;
			case 5:
				mask = 38;
				break;
			default:
				mask = 90;
				break;
			}
			chars[k] = (char) (chars[k] ^ (104 ^ mask));
		}
		columnName = new String(chars).intern();
	}

}
