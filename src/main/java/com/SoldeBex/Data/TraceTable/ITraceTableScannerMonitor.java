/*
 * Implementations decide how progress is shown; no range for percent is fixed here.
 */
package com.SoldeBex.Data.TraceTable;

/**
 * Receives the progress and messages of a trace table scan.
 */
public interface ITraceTableScannerMonitor {

	public void setPercentDone(double percent);
	public void setMessage(String message);
}
