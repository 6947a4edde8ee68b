/*
 * Rows are addressed by long and columns by int index, with column_indexOfColumn, column_name and
 * column_type mapping between an index and its name and type. Nearly every accessor declares
 * Exception, so reads and writes can fail and the caller must handle that. Ensembles can be filled
 * from a row range, from explicit lists of rows, or by bounds on the values of one or two columns.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * A table with one row per trace, stored on disk and read through a cached section of rows.
 * TraceTable and TraceTable_Huge implement it.
 */
public interface ITraceTable {

	public long rowCount();
	public void addRows(long rowCount);
	public String path();
	public int sectionRowCount();

	public void saveHeaderFile(Logger logger) throws Exception;
	public void readHeaderFile() throws Exception;
	public boolean needToExpandTableMemory(DataType type) throws Exception;

	// Columns
	public int column_append(String colName, DataType type) throws Exception;
	public ArrayList<String> columns();
	public ArrayList<String> columns(String prefix);
	public DataType column_type(int index);
	public String column_name(int index);
	public int column_count();
	public int column_indexOfColumn(String colName);
	public boolean column_exists(String colName);

	public void saveCurrentSection() throws Exception;
	public void mergeHeaderValue(Ensemble ensemble, String colName);
	public void copyColumnFloat_All(String c1, String c2);
	public void copyColumnFloat_JustInvalid(String c1, String c2, float minValid);
	public void setColumnValue(int columnIndex, float v);

	// Values
	public String getString(long row, int columnIndex);
	/**
	 * Values are written and read by type; the getters mirror the putters, while getDouble and
	 * getString have no put counterpart here.
	 */
	public void putInt(long row, int columnIndex, int value) throws Exception;
	public int getInt(long row, int columnIndex) throws Exception;
	public void putLong(long row, int columnIndex, long value) throws Exception;
	public long getLong(long row, int columnIndex) throws Exception;
	public void putFloat(long row, int columnIndex, float value) throws Exception;
	public float getFloat(long row, int columnIndex) throws Exception;
	public double getDouble(long row, int columnIndex) throws Exception;
	/**
	 * The flag methods address one bit, flagBit, within a row's value in a column; toggleFlag
	 * returns a boolean, unlike setFlag.
	 */
	public void setFlag(long row, int columnIndex, int flagBit, boolean setFlagOn) throws Exception;
	public boolean getFlag(long row, int columnIndex, int flagBit) throws Exception;
	public boolean toggleFlag(long row, int columnIndex, int flagBit) throws Exception;

	// Populating tables and ensembles
	public void populateTable(Table_Abstract table, long start, int count) throws Exception;
	/**
	 * The populateEnsemble overloads differ in how rows are chosen: by start and count, by a
	 * Column_Long or long[] of indices with a count, or by min and max bounds on one or two named
	 * columns.
	 */
	public void populateEnsemble(Ensemble ensemble, long start, int count) throws Exception;
	public void fillEnsembleHeaders(Ensemble ensemble) throws Exception;
	public void populateEnsembleUsingTraceIndex(Ensemble ensemble) throws Exception;
	public void setLoadKilledTraces(boolean loadKilledTraces);
	public void populateEnsemble(Ensemble ensemble, Column_Long indices, int count) throws Exception;
	public void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1, String columnName2, int min2, int max2) throws Exception;
	public void populateEnsemble(Ensemble ensemble, long[] indices, int num) throws Exception;
	public void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception;

	// Appending
	public void finishedAppending(Logger logger) throws Exception;
	public void appendTable(Table_Abstract table) throws Exception;
	public int appendEnsemble(Ensemble ensemble) throws Exception;
}
