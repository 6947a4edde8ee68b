/*
 * Tests Table_Memory. makeTable builds three rows across six column types, and assertRows checks
 * them through the Table_Abstract view. The checks run on the table in memory and on a copy
 * written by saveBinary and loaded by readBinary. Further tests expect readBinary to throw on a
 * file cut short, and row_delete to move the later rows up.
 */
package com.SoldeBex.Data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Table_Memory with columns of several DataTypes keeps and returns what was put in. */
class TableMemoryTest {

	private static Table_Memory makeTable() throws Exception {
		Table_Memory t = new Table_Memory();
		t.setName("Shot");
		// The row count is set before the columns are appended, and each new column is sized to
		// three rows.
		t.row_countset(3);
		t.column_append("ID", DataType.Int);
		t.column_append("X", DataType.Double);
		t.column_append("Static", DataType.Float);
		t.column_append("Index", DataType.Long);
		t.column_append("Killed", DataType.Bool);
		t.column_append("Name", DataType.Text);
		for (int r = 0; r < 3; r++) {
			t.putInt(r, 0, 100 + r);
			t.putDouble(r, 1, 5000.5 + r);
			// The values are 0, -1.25 and -2.5, which are exact in binary, so an exact float
			// comparison works.
			t.putFloat(r, 2, -1.25f * r);
			// Values above the int range prove that the Long column holds all 64 bits.
			t.putLong(r, 3, 10000000000L + r);
			t.putBool(r, 4, r == 1);
			t.putString(r, 5, "S" + r);
		}
		return t;
	}

	/**
	 * Takes Table_Abstract so the same checks serve both the built table and the one read from
	 * disk.
	 */
	private static void assertRows(Table_Abstract t) throws Exception {
		assertEquals(3, t.row_count());
		assertEquals(6, t.column_count());
		assertEquals(DataType.Text, t.column_type(t.column_indexOfColumn("Name")));
		for (int r = 0; r < 3; r++) {
			assertEquals(100 + r, t.getInt(r, 0));
			assertEquals(5000.5 + r, t.getDouble(r, 1));
			assertEquals(-1.25f * r, t.getFloat(r, 2));
			assertEquals(10000000000L + r, t.getLong(r, 3));
			assertEquals(r == 1, t.getBool(r, 4));
			assertEquals("S" + r, t.getString(r, 5));
		}
	}

	@Test
	void keepsWhatWasPutInEachColumnType() throws Exception {
		assertRows(makeTable());
	}

	@Test
	void binaryFileReadsBackTheSameTable(@TempDir Path dir) throws Exception {
		String file = dir.resolve("Shot.tbl").toString();
		makeTable().saveBinary(file);
		Table_Memory back = new Table_Memory();
		back.readBinary(file);
		assertRows(back);
	}

	@Test
	void truncatedBinaryFileIsRejected(@TempDir Path dir) throws Exception {
		String file = dir.resolve("Shot.tbl").toString();
		Table_Memory t = new Table_Memory();
		t.setName("Shot");
		t.row_countset(3);
		t.column_append("Index", DataType.Long);
		for (int r = 0; r < 3; r++)
			t.putLong(r, 0, 10000000000L + r);
		t.saveBinary(file);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// Removes 8 bytes, the size of one long, from the end of a table with a single Long
			// column.
			f.setLength(f.length() - 8);
		}
		assertThrows(Exception.class, () -> new Table_Memory().readBinary(file));
	}

	@Test
	void deletingARowShiftsTheRowsBelow() throws Exception {
		Table_Memory t = makeTable();
		// After deleting row 0, old row 1 (ID 101) is row 0 and old row 2 ("S2") is row 1.
		t.row_delete(0);
		assertEquals(2, t.row_count());
		assertEquals(101, t.getInt(0, 0));
		assertEquals("S2", t.getString(1, 5));
	}
}
