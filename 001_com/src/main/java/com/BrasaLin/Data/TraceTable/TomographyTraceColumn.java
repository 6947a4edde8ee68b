/*
 * Writes a velocity for the current source-receiver pair into a trace table column. The
 * constructor gets the tomography model from the RefractionModel2 singleton and creates one ray
 * that is reused on every call. writeValue computes the velocity directly for short offsets and
 * traces the ray for longer ones. A failure in the constructor is only recorded, which can leave
 * these fields null for writeValue.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Refraction.Tomography.TomographyRay;

public class TomographyTraceColumn extends TraceColumnBase {
	protected TomographyModel tomography;
	TomographyRay tomographyModel;
	
	protected int column = -999;
	
	private static final int[] MASKS = { 9, 55, 65, 111, 15, 49, 98 };
	private static final String columnName;

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (33 ^ MASKS[i % 7]));
		}
		columnName = new String(chars).intern();
	}
	
	public TomographyTraceColumn() {
		try {
			tomography = RefractionModel2.getInstance().getTomography();
			tomographyModel = tomography.createRay();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void close() throws Exception {
		;
	}

	@Override
	public void writeValue() throws Exception {
		try {
			try { 
				// The column index is resolved by name once and then cached.
				if (column < 0) {
					column = traceTable.column_indexOfColumn(columnName);
				}
			} catch (Exception e) {
				throw wtf(e);
			}
			
			double velocity = 0;
			
			// Offsets under three cell sizes use computeVelocity with full 3D coordinates; for
			// example, a cell size of 10 sends distances below 30 down this branch.
			if (distance < 3.0*tomography.getCellSize()) {
				tomography.computeVelocity(sourceX, sourceY, sourceZ, receiverX, receiverY, receiverZ);
				velocity = tomography.computedVelocity;
			} else {
				// The shared ray is prepared from plan-view positions, then given the source and
				// receiver elevations before its velocity is read.
				tomography.prepareRay(tomographyModel, sourceX, sourceY, receiverX, receiverY);
				tomographyModel.setSourceZ((float)sourceZ);
				tomographyModel.setReceiverZ((float)receiverZ, 0.0f); 
				velocity = tomographyModel.velocity;
			}
			traceTable.putFloat(traceRow, column, (float) velocity);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	private static Exception wtf(Exception e) {
		return e;
	}
}
