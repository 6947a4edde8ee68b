/*
 * Writes a tomography-derived value into one trace-table column for each source-receiver pair. The
 * constructor takes the shared tomography model from the RefractionContext singleton and creates
 * one result object that every processPair call refills. processPair resolves the column by name
 * once, then chooses by offset between a direct evaluation of both endpoints and the
 * fillResult/evaluateAt path. Errors in processPair are recorded and rethrown.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.TomographyData;
import com.BrasaLin.Refraction.Tomography.TomographyResult;

public class TomographyColumn extends AbstractTraceScanner {

	public TomographyColumn() {
		super();
		try {
			tomography = RefractionContext.getInstance().getTomography();
			this.tomographyResult = tomography.createResult();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected int columnIndex = -999;
	protected TomographyData tomography;
	TomographyResult tomographyResult;

	@Override
	public void finish() throws Exception {
		// Nothing.
	}

	@Override
	public void processPair() throws Exception {
		final String[] pool = AbstractTraceScanner.getStringPool();

		try {
			if (columnIndex < 0) {
				columnIndex = traceTable.column_indexOfColumn(strings);
			}
			double result = 0;
			// Pairs closer than three grid spacings use the direct evaluation of both endpoints,
			// so with a spacing of 10 an offset of 25 qualifies and an offset of 30 does not.
			if (offset < 3.0 * this.tomography.getSpacing()) {
				this.tomography.evaluate(this.shotX, this.shotY, this.shotZ, this.receiverX, this.receiverY, this.receiverZ);
				result = this.tomography.lastValue;
				// Without a string pool the result is taken from the profile instead.
				if (pool == null) {
					traceTable.putFloat(currentRow, columnIndex, (float) result);
					return;
				}
			}
			tomography.fillResult(tomographyResult, shotX, shotY, receiverX, receiverY);
			tomographyResult.setOrigin((float) shotZ);
			// receiverZ is rounded through float, the same precision used for the origin set just
			// above.
			tomographyResult.evaluateAt((double) (float) receiverZ, 0.0F);
			result = tomographyResult.value;

			// Write the value:
			traceTable.putFloat(currentRow, columnIndex, (float) result);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	private static final String strings;

	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 86;
				break;
			case 1:
				mask = 24;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 58;
				break;
			case 4:
				mask = 119;
				break;
			case 5:
				mask = 12;
				break;
			default:
				mask = 111;
				break;
			}
			chars[index] = (char) (chars[index] ^ (72 ^ mask));
		}
		strings = new String(chars).intern();
	}
}
