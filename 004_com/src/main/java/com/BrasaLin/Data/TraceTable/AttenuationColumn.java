/*
 * For each row, derives a value from the source-receiver offset alone and stores it, scaled by
 * 1000, in a column found by name on the first row.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class AttenuationColumn extends TraceTableProcessor {

	public AttenuationColumn() {
		
	}
	
	public double referenceVelocity = 3000;
	public double decayFactor = 2;
	
	protected int columnIndex = -9999;

	public boolean enabled = false;

	@Override
	public void finish() throws Exception {

	}

    @Override
    public void processRow() throws Exception {
		 
		try {
			// A negative index means the column is not resolved yet, so the lookup runs only once.
			if(columnIndex<0)
				columnIndex = traceTable.column_indexOfColumn(columnName);

			 float value =0;
			 double x=0,z=0;
			 
			 // The shot sits at x = 0 and the receiver at x = offset, both at z = 0.
			 double bX=offsetDistance, aX=0;
			 double midpointX = (bX + aX)/2;
	             
			 // Circle through both surface points, centred above the midpoint at z = -referenceVelocity/decayFactor
			 double midpointZ = -1 * referenceVelocity/decayFactor;
			 
			 // `r` is the distance from the centre to either surface point. With offset 2000 and
			 // the defaults, `midpointZ` is -1500 and `r` ≈ 1802.8.
			 double r = Math.sqrt(0.25 * offsetDistance * offsetDistance + midpointZ*midpointZ);
			 
			 // Continuing that example, `d1` ≈ 2802.8 and `d2` ≈ 802.8, so ln(3.491)/2 ≈ 0.625
			 // gives about 625. At offset 0, `d1` equals `d2` and the value is 0.
			 double d1 = r + midpointX - aX;
			 double d2 = r + midpointX - bX;
			 
			 // scaled by 1000
			 value = 1000.0f * (float) (Math.log(d1/d2)/decayFactor);
			 
			traceTable.putFloat(rowIndex, columnIndex, value);
		
					
		} catch (Exception ex) {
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
				 mask = 71;
				 break;
			 case 1:
				 mask = 100;
				 break;
			 case 2:
				 mask = 98;
				 break;
			 case 3:
				 mask = 122;
				 break;
			 case 4:
				 mask = 60;
				 break;
			 case 5:
				 mask = 6;
				 break;
			 default:
				 mask = 1;
				 break;
			 }
			 chars[k] = (char) (chars[k] ^ (54 ^ mask));
		 }
		 columnName = new String(chars).intern();
	 }
	
}
