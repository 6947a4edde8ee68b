/*
 * Computes a time in milliseconds from the trace distance and the frequency and exponent fields,
 * and stores it as a float in the current trace row of the trace table. The column index is looked
 * up by name on the first write and then cached in column.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class LogDecayTraceColumn extends TraceColumnBase {
	public double frequency = 3000.0;
	public double exponent = 2.0;

	protected int column = -9999;
	public boolean enabled = false;
	
	
	private static final int[] MASKS = { 14, 56, 42, 73, 34, 33, 118 };
	private static final String columnName;

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (125 ^ MASKS[i % 7]));
		}
		columnName = new String(chars).intern();
	}

	@Override
	public void close() throws Exception {
		// Nothing To Do;
	}

	@Override
	public void writeValue() throws Exception {		
		try {
			try {
				// A negative value means the index is not yet known, so the initial -9999 forces
				// exactly one lookup.
				if (column < 0) {
					column = traceTable.column_indexOfColumn(columnName);
				}
			} catch (Exception e) {
				throw wtf(e);
			}
			
			float t_ms = 0.0f;
			
			double a = 0.0;  
			double b = 0.0;
			double h = distance;
			double cc = 0.0;
			double p = (h + cc)/2.0;
			double w = -frequency/exponent;
			double root_part = Math.sqrt(0.25*distance*distance + w*w);
			double e_prime_h = root_part + p - cc;
			double e_double_prime_h = root_part + p - h;
			// log ratio of both terms, scaled to milliseconds
			t_ms = 1000.0f*(float) (Math.log(e_prime_h/e_double_prime_h)/exponent);
			
			traceTable.putFloat(traceRow, column, (float) t_ms); 
		} catch (Exception e) {
			// Every failure is recorded with ExceptionMonitor and then rethrown to the caller.
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	private static Exception wtf(Exception e) {
		return e;
	}
}
