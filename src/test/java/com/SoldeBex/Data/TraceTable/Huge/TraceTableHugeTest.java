/*
 * Builds a TraceTable_Huge on disk from single-row memory tables: first one with a Double "Static"
 * column, then one without it. The test reads the column back as int, long and double. It also
 * expects the row from the table that lacks "Static" to read that column as 0.0.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import static org.junit.jupiter.api.Assertions.*;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A trace table built on disk from memory tables, as the CSV trace table import makes it. */
class TraceTableHugeTest {

	/**
	 * One "Trace" row holding TraceID id, plus a Static of 12.0 when withStatic is true.
	 */
	private static Table_Memory table(boolean withStatic, int id) throws Exception {
		Table_Memory t = new Table_Memory();
		t.setName("Trace");
		t.row_countset(1);
		t.column_append("TraceID", DataType.Int);
		t.putInt(0, 0, id);
		if (withStatic) {
			t.column_append("Static", DataType.Double);
			t.putDouble(0, 1, 12.0);
		}
		return t;
	}

	@Test
	void doubleColumnReadsBackAndAColumnMissingFromAnAppendStaysEmpty(@TempDir Path dir) throws Exception {
		Table_Memory first = table(true, 7);
		TraceTable_Huge huge = new TraceTable_Huge(dir.toString(), "Trace", first, 4);
		huge.appendTable(first);
		huge.appendTable(table(false, 8));
		// Appending is finished before any values are read.
		huge.finishedAppending(null);
		int c = huge.column_indexOfColumn("Static");
		// The stored 12.0 reads back as 12 through getInt and getLong too.
		assertEquals(12, huge.getInt(0, c));
		assertEquals(12L, huge.getLong(0, c));
		assertEquals(8, huge.getInt(1, 0));
		// Row 1 comes from the table without "Static", so that cell reads as 0.0.
		assertEquals(0.0, huge.getDouble(1, c));
	}
}
