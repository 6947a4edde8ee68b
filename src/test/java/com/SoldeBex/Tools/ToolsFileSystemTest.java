/*
 * Checks that Tools_FileSystem.deletePath returns true for a plain file and that the file no
 * longer exists afterwards.
 */
package com.SoldeBex.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting files and folders. */
class ToolsFileSystemTest {

	@Test
	void deletePathRemovesAPlainFile(@TempDir Path dir) throws Exception {
		File f = Files.writeString(dir.resolve("old.txt"), "x").toFile();
		assertTrue(Tools_FileSystem.deletePath(f));
		assertFalse(f.exists());
	}
}
