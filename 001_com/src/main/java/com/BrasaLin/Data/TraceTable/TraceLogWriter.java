/*
 * Writes a text log of trace depths, with one file per quantity value whose path comes from the
 * output settings that outputSource gives for that quantity. writeValue resolves the time and
 * depth header columns once and reopens the file whenever quantity changes. It writes a time/depth
 * line whenever that pair changes in the header row, then one depth line for each trace. openFile
 * resets the change tracking and writes a fixed header block, and close releases the current
 * writer. Labels and format strings come from a table built in the static initializer.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceLogWriter extends TraceColumnBase {
	public int lastRow = -9999;
	public float threshold = -9999;
	public boolean written = false;
	
	/**
	 * Holds the quantity the current writer was opened for; -9999 makes the first non-negative
	 * quantity open a file.
	 */
	protected int lastQuantity = -9999;
	
	protected boolean initialized = false;
	protected int timeColumn;
	protected int depthColumn;
	/**
	 * Holds the last time/depth pair written; -999 makes the first trace in each file write the
	 * pair.
	 */
	protected int lastTime = -999;
	protected int lastDepth = -999;
	
	protected BufferedWriter writer;
	protected String timeFormat;
	protected String depthFormat;
	protected String noDepthLine;
	
	protected String outputPath;
	protected RefractionModel2.OutputSettings tableFile = null;
	
	private static final int[] MASKS = { 17, 123, 10, 1, 67, 23, 34 };
	private static final String[] labels;

	static {
		// The first call fills entries from index 0 and returns the next free index, and the
		// second call continues from that index.
		String[] decoded = new String[17];
		int count = decodeAll("", 31, 35, decoded, 0);
		decodeAll("", 10, 8, decoded, count);
		labels = decoded;
	}
	
	public TraceLogWriter() throws Exception {
		timeFormat = labels[11];
		depthFormat = labels[9];
		noDepthLine = labels[5];
		tableFile = null;
	}

	@Override
	public void close() throws Exception {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	@Override
	public void writeValue() throws Exception {
		try {
			if (!initialized) {
				// The flag is set before the lookups, so a failed lookup is not retried on later
				// calls.
				initialized = true;			// only initialize once
				try {
					timeColumn = headerTable.column_indexOfColumn(labels[15]);
					depthColumn = headerTable.column_indexOfColumn(labels[4]);
				} catch (Exception e) {
					throw test(e);
				}
			}	
			// A negative quantity writes nothing and leaves the current file open.
			if (quantity < 0) {
				return;
			}
			
			try {
				// The previous writer is closed before openFile replaces it.
				if (lastQuantity != quantity) {
					try {
						if (writer != null) {
							writer.close();
						}
					} catch (Exception e) {
						throw test(e);
					}
					openFile();
				}
				// openFile leaves writer null when there are no settings or the file could not be
				// opened, so traces are skipped until quantity changes.
				if (writer == null) {
					return;
				}
			} catch (Exception e) {
				throw test(e);
			}
			
			int time = headerTable.getInt(headerRow, timeColumn);
			int depth = headerTable.getInt(headerRow, depthColumn);
	
			try {
				try {
				if ((time != lastTime) || (depth != lastDepth)) {
					lastTime = time;
					lastDepth = depth;
						writer.write(String.format(timeFormat, lastTime, lastDepth));
					writer.newLine();
				}
				} catch (Exception e) {
					throw test(e);
				}
	
				if (traceDepth > 0) {
					// The depth is rounded by adding 0.5 before truncating, so 12.6 becomes 13; a
					// depth that is not positive writes noDepthLine instead.
					writer.write(String.format(depthFormat,  (int)(traceDepth+0.5F)));
					writer.newLine();
				} else {
					writer.write(noDepthLine);
					writer.newLine();
				}
			} catch (Exception e) {
				throw test(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected void openFile() {
		try {
			// The reset makes the first trace in the new file write its time/depth line.
			lastTime = -999;
			lastDepth = -999;
			writer = null;
	
			// The quantity is recorded even when no file opens, so the settings are not looked up
			// again for each trace of the same quantity.
			lastQuantity = quantity;
			
			tableFile = outputSource.getOutputSettings(lastQuantity);
			
			if (tableFile == null) {
				return;
			}
			
			Date now = new Date();
			String timeString = now.toString();
	
			String fileName = tableFile.basePath + labels[13];
			
			writer = new BufferedWriter(new FileWriter(fileName));
		
			writer.write(labels[6]); writer.newLine();
			writer.write(labels[2]); writer.newLine();
			writer.write(labels[7] + timeString); writer.newLine();
			writer.write(""); writer.newLine();
			writer.write(labels[14]); writer.newLine();
			writer.write(labels[16]); writer.newLine();
			writer.write(""); writer.newLine();
			writer.write(""); writer.newLine();
	
			writer.write(labels[1]); writer.newLine();
			writer.write(labels[0]); writer.newLine();
			writer.write(labels[3]); writer.newLine();
			writer.write(""); writer.newLine();
			writer.write(labels[8]); writer.newLine();
			
			writer.write(labels[10]); writer.newLine();	
			writer.write(""); writer.newLine();
			writer.write(labels[12]); writer.newLine();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			writer = null;
		}
	}
	private static Exception test(Exception e) {
		return e;
	}

	// Every segment after the first is preceded by a char holding its length
	private static int decodeAll(String packed, int firstLength, int key, String[] target, int count) {
		// The first segment uses the caller's firstLength, and later lengths are read from the
		// packed text. Each segment is decoded with key and stored at target[count++], and the
		// method returns the index after the last entry stored.
		int length = firstLength;
		int pos = 0;
		while (true) {
			target[count++] = decode(packed.substring(pos, pos + length), key);
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String text, int key) {
		// Each char is XORed with key combined with MASKS, cycling every 7 positions, and the
		// result is interned.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (key ^ MASKS[i % 7]));
		}
		return new String(chars).intern();
	}
}
