/*
 * Writes amplitude values to text log files, one file per quality key, each with a fixed header.
 * processPair resolves the shot table's source and depth columns once and skips pairs with
 * negative quality. Whenever the key changes, it opens a new file through startLog, then writes a
 * source/depth line when either value changes, followed by value lines. finish closes the file
 * still open.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceLogger extends AbstractTraceScanner {

	/**
	 * pairFormat takes the source and depth ints, and valueFormat takes the rounded amplitude.
	 */
	public TraceLogger() throws Exception {
		pairFormat = strings[6];
		valueFormat = strings[14];
		emptyValueLine = strings[1];
		logSite = null;
	}

	// FIELDS:
	public int rowIndex = -9999;
	public float pendingValue = -9999e0f;
	public boolean hasPending = false;

	/**
	 * This starts at a value no accepted quality can have, since negatives are skipped, so the
	 * first accepted pair opens a log.
	 */
	protected int lastKey = -9999;
	protected boolean columnsResolved = false;
	protected int sourceColumn;
	protected int depthColumn;
	protected int lastSource = -999;
	protected int lastDepth = -999;

	@Override
	public void finish() throws Exception {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// METHODS:
	@Override
	public void processPair() throws Exception {
		final String[] pool = AbstractTraceScanner.getStringPool();

		try {
			if (!columnsResolved) {
				columnsResolved = true;
				sourceColumn = shotTable.column_indexOfColumn(strings[10]);
				depthColumn = shotTable.column_indexOfColumn(strings[16]);
			}
			if (quality < 0) {
				return;
			}
			// A change of quality key closes the current file before startLog opens the next, so
			// each key's lines go to its own file.
			if (lastKey != quality) {
				if (writer != null) {
					writer.close();
				}
				startLog();
			}
			if (writer == null) {
				return;
			}
			final int source = shotTable.getInt(shotRow, sourceColumn);
			final int depth = shotTable.getInt(shotRow, depthColumn);
			if (source != lastSource || depth != lastDepth) {
				lastSource = source;
				lastDepth = depth;
				writer.write(String.format(pairFormat, lastSource, lastDepth));
				writer.newLine();
			}
			// Adding 0.5 before truncation rounds positive amplitudes, so 3.5 becomes 4 and 3.4
			// becomes 3.
			final int intValue = (int) (0.5f + amplitude);
			if (amplitude > 0) {
				writer.write(String.format(valueFormat, intValue));
				writer.newLine();
				// Without a string pool the empty-value line follows as well.
				if (pool == null) {
					return;
				}
			}
			writer.write(emptyValueLine);
			writer.newLine();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
		return;
	}

	/**
	 * Create a new text file with the proper header.
	 */
	protected void startLog() {
		try {
			// Resetting the last pair forces the source/depth line to be written again at the top
			// of the new file.
			lastSource = -999;
			lastDepth = -999;
			writer = null;
			// lastKey is set before the lookup, so a key with no entry is not looked up again on
			// every row, and its pairs are skipped while writer is null.
			lastKey = quality;
			logSite = session.getEntry(lastKey);
			if (logSite == null) {
				return;
			}
			final Date date = new Date();
			final String datePrint = date.toString();

			final String head = new StringBuilder().append(logSite.path).append(strings[4]).toString();
			// The file path is the entry's path plus a fixed suffix from the table.
			writer = new BufferedWriter(new FileWriter(head));
			writer.write(strings[11]);
			writer.newLine();
			writer.write(strings[0]);
			writer.newLine();
			writer.write(strings[5] + datePrint);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[13]);
			writer.newLine();
			writer.write(strings[15]);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[12]);
			writer.newLine();
			writer.write(strings[2]);
			writer.newLine();
			writer.write(strings[3]);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[7]);
			writer.newLine();
			writer.write(strings[9]);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[8]);
			writer.newLine();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			// A failed open leaves writer null, so processPair skips pairs until the key changes.
			writer = null;
		}
	}

	// FIELDS:
	protected BufferedWriter writer;

	protected String pairFormat;
	protected String valueFormat;
	protected String emptyValueLine;
	protected String note;
	protected RefractionContext.Entry logSite = null;

	private static final String[] strings;

	static {
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int key = 11;
		char segmentLength = '\u001e';
		int position = -1;
		boolean secondBlock = false;
		// Each pass reads one segment whose length is the char before it and XORs its chars with
		// the key and a seven-step mask cycle. After the first block ends it switches to a second
		// block with its own key and first length, and it stops when that one ends.
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 123;
					break;
				case 2:
					mask = 95;
					break;
				case 3:
					mask = 21;
					break;
				case 4:
					mask = 33;
					break;
				case 5:
					mask = 57;
					break;
				default:
					mask = 79;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < encoded.length()) {
				segmentLength = encoded.charAt(position);
			} else if (!secondBlock) {
				// The remaining entries come from a second block with its own key.
				secondBlock = true;
				encoded = "";
				key = 36;
				segmentLength = '$';
				position = -1;
			} else {
				break;
			}
		}
		strings = decoded;
	}
}
