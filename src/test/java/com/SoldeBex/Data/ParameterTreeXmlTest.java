/*
 * Round-trips a ParameterTree holding each value type, plus a nested tree, through save and read
 * and compares every value. A second test shows that reading a file that does not exist clears the
 * entries the tree held before.
 */
package com.SoldeBex.Data;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ParameterTree written through Tools_XML and read back gives the same values. */
class ParameterTreeXmlTest {

	@Test
	void savedTreeReadsBackWithTheSameValues(@TempDir Path dir) throws Exception {
		ParameterTree tree = new ParameterTree();
		// The quotes, angle brackets and ampersand must survive XML escaping on save and read.
		tree.string_put("Name", "Line 7 <east> & \"west\"");
		tree.int_put("Shots", 42);
		// 12345678901 is above the int maximum of 2147483647, so the long must not be cut down to
		// an int.
		tree.long_put("Traces", 12345678901L);
		tree.double_put("Velocity", 1834.25);
		tree.bool_put("Killed", true);
		// The alpha value 40 must come back as well as the red, green and blue values.
		tree.color_put("PickColor", new Color(10, 20, 30, 40));
		tree.stringList_put("Columns", new ArrayList<>(List.of("FBP_User", "Offset", "Elevation")));
		ParameterTree child = new ParameterTree();
		child.double_put("Width", 12.5);
		child.string_put("Units", "m");
		// The child tree is stored under "Grid" and read back as a nested tree.
		tree.ParameterTree_put("Grid", child);

		File file = dir.resolve("tree.xml").toFile();
		tree.save(file.getPath());
		assertTrue(file.length() > 0);

		ParameterTree back = new ParameterTree();
		back.read(file.getPath());
		assertEquals("Line 7 <east> & \"west\"", back.string_get("Name"));
		assertEquals(42, back.int_get("Shots"));
		assertEquals(12345678901L, back.long_get("Traces"));
		assertEquals(1834.25, back.double_get("Velocity"));
		assertTrue(back.bool_get("Killed"));
		assertEquals(new Color(10, 20, 30, 40), back.color_get("PickColor"));
		assertEquals(List.of("FBP_User", "Offset", "Elevation"), back.stringList_get("Columns"));
		ParameterTree grid = back.ParameterTree_get("Grid");
		assertEquals(12.5, grid.double_get("Width"));
		assertEquals("m", grid.string_get("Units"));
	}

	@Test
	void readingAMissingFileLeavesAnEmptyTree(@TempDir Path dir) throws Exception {
		ParameterTree tree = new ParameterTree();
		tree.string_put("Name", "old");
		// Reading a missing file leaves no "Name" entry, so read discards the earlier values
		// rather than keeping them.
		tree.read(dir.resolve("none.xml").toString());
		assertFalse(tree.string_exists("Name"));
	}
}
