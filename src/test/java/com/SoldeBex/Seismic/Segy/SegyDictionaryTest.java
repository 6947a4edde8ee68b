/*
 * Checks that a dictionary keeps its rows after a save fails. A path beneath a regular file cannot
 * be written, and a later save to a good path must still write every row.
 */
package com.SoldeBex.Seismic.Segy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;

/** Saving a SEG-Y dictionary. */
class SegyDictionaryTest {

	/** A save to a place that cannot be written keeps the entries, so Save As still writes them. */
	@Test
	void failedSaveKeepsTheEntriesForSaveAs(@TempDir Path dir) throws Exception {
		Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
		int rows = dict.getRowCount();
		assertTrue(rows > 10);

		// A name inside plain.txt can never be created, because plain.txt is a file, not a folder.
		File plain = Files.writeString(dir.resolve("plain.txt"), "x").toFile();
		dict.setFileName(new File(plain, "map").getPath());
		assertFalse(dict.isFileNameValid());

		String again = dir.resolve("again." + Segy_Dictionary.FileSuffix).toString();
		dict.setFileName(again);
		// A fresh dictionary reads the file back, so equal row counts show that setFileName wrote
		// every entry.
		Segy_Dictionary back = new Segy_Dictionary();
		back.setOpenFileName(again);
		assertEquals(rows, back.getRowCount());
	}
}
