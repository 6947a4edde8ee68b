/*
 * Fills one float trace-table column per source-receiver pair with a logarithmic function of the
 * pair's offset, shaped by depthScale and exponent. processPair resolves the column by name once,
 * then computes and writes the value, and errors go to ExceptionMonitor and are rethrown.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class AttenuationColumn extends AbstractTraceScanner {

	//FIELDS:
	public double depthScale = 3e3;
	public double exponent = 2e0;
	protected int columnIndex = -9999;
	public boolean enabled = false;
	
	@Override
	public void finish() throws Exception {
	}

	@Override
	public void processPair() throws Exception {
		try {
			// A negative index means the column has not been looked up yet, and the index found is
			// cached for later rows.
			if (columnIndex < 0) {
				columnIndex = traceTable.column_indexOfColumn(strings);
			}
			float result = 0e0f;
			final double offset1 = 0e0;
			final double offset2 = 0e0;
			
			final double center = (offset + 0e0) / 2;
			final double zRefractor = -depthScale / exponent;
			final double halfOffset = 0.5 * offset;
			final double adjustedHalfOffset = Math.sqrt(halfOffset * halfOffset + zRefractor * zRefractor);
			final double nominator = adjustedHalfOffset + center - 0e0;
			final double denominator = adjustedHalfOffset + center - offset;
			
			// With the defaults 3000 and 2 and an offset of 4000, the adjusted half offset is
			// 2500, the ratio is 4500/500 = 9, and the result is 1000·ln 9 / 2 ≈ 1098.6.
			result = 1e3f * (float)(Math.log(nominator / denominator) / exponent);
			
			traceTable.putFloat(currentRow, columnIndex, result);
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
				mask = 52;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 117;
				break;
			case 3:
				mask = 59;
				break;
			case 4:
				mask = 10;
				break;
			case 5:
				mask = 16;
				break;
			default:
				mask = 63;
				break;
			}
			chars[index] = (char) (chars[index] ^ (70 ^ mask));
		}
		strings = new String(chars).intern();
	}
}
