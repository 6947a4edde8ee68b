/*
 * Writes the fixed `value` into column `valueColumnIndex` of each row that passes a set of
 * filters. A row passes when every entry of `activeRanges` is active, each enabled region check
 * holds, and, if `enabled` is set, `delayIndex` is below 1. The row state comes from fields
 * inherited from `TraceTableProcessor`.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class ActiveFlagColumn extends TraceTableProcessor {
	public double rangeMin = 0;
	public double rangeMax = 0;
	
	public int valueColumnIndex = -9999;
    public float value = -9999;
    
    public boolean enabled = false;
    public boolean rangeCheck=false;

    public ActiveFlagColumn() throws Exception {
    }

    @Override
    public void finish() throws Exception {

    }

    @Override
    public void processRow() throws Exception {
        
    	try {
		
    	boolean passChecks = true;
    	
		for (int i=0; i<activeRanges.size(); i++) {
			if(!activeRanges.get(i).active)
				passChecks=false;
		}
		if(checkMidpointRegion) {
			if(!midpointInRegion)
				passChecks=false;
		}
		if(checkReceiverRegion) {
			if(!receiverInRegion)
				passChecks=false;
		}
		if(checkShotRegion) {
			if(!shotInRegion)
				passChecks=false;
		}
		
		if(enabled) {
			if (delayIndex>=1) {
				passChecks=false;
			}
		}
		
		// The offset window overrides every earlier result. For example, with `rangeMin` 100 and
		// `rangeMax` 500, an offset of 300 still writes even if a region check failed.
		if(rangeCheck) {
			if(offsetDistance>=rangeMin && offsetDistance<=rangeMax)
				passChecks = true;
			else
				passChecks = false;
		}
		
		
    	// Failing rows are skipped, not cleared, so the column keeps whatever it held before.
    	if (passChecks==true)
    		traceTable.putFloat(rowIndex, valueColumnIndex, value);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
    }

	
}
