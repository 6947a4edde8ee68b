/*
 * traceTable() exposes the wrapped ITraceTable, and path() and both populateEnsemble forms share
 * their signatures with it.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;

/**
 * A trace table together with the shot and receiver indexes built over it. TraceTable_Wrapper and
 * TraceTable_Huge_Wrapper implement it.
 */
public interface ITraceTable_Wrapper {

	public void recreateReceiverIndex();
	public void recreateIndexers();
	public void exportColumn(String columnName, boolean forceInt);
	public void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1, String columnName2, int min2, int max2) throws Exception;
	/**
	 * setIntValueUsingPreparedIndices takes no range of its own; the rows it sets come from an
	 * earlier prepareIndexColumn call, so that call must come first.
	 */
	public void prepareIndexColumn(String columnName, int min, int max) throws Exception;
	public void setIntValueUsingPreparedIndices(String columnName, int v) throws Exception;
	public void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception;
	public String path();
	public ITraceTable traceTable();
}
