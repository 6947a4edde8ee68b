/*
 * Builds a synthetic model from parameters and writes its shot table, receiver table and picks as
 * three binary files in outputDirectory. execute removes any earlier output files and the
 * directory itself, creates the model, recreates the directory, then calls writeTableBinary for
 * each geometry table and writeBinaryPicks for the picks. parameters and outputDirectory must be
 * set before execute runs, and writeBinaryPicks needs the syntheticCreator that execute builds.
 * Whether table records are written depends on the static dry-run flag that this class reads from
 * TraceTableCsvWriter.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Exports synthetic traveltime data - outputDirectory and parameters must be correctly set!
 * 
 * Writes out the shot and receiver geometry and the synthetic picks to binary files.
 */
public class SyntheticDataExporter extends ActionBase {
	public ParameterTree parameters;
	public String outputDirectory;
	
	/**
	 * Created anew on each execute, and read by writeBinaryPicks, so that method must not run
	 * before execute builds the model.
	 */
	protected SyntheticCreator syntheticCreator; // this is the synthetic model itself
	
	/*
	 * Class constructor
	 */
	public SyntheticDataExporter() {
		super();
		// Unlike TraceTableCsvWriter, this action runs without an open project.
		requiresProject = false;
		actionName = stringTable[27];
		interactive = false;
		requiredMemory = 512;
	}
	
	@Override
	public boolean execute(IProgressMonitor progress) {
		// Returns true only when all three files are written; any exception, including those
		// thrown for failed deletes or a failed mkdir, goes to ExceptionMonitor and yields false.
		try {
			// create output files
			String outputShots = outputDirectory+stringTable[3];
			String outputTable = outputDirectory+stringTable[11];
			String outputPicks = outputDirectory+stringTable[24];
			
			// Output files are removed before the directory because File.delete removes a
			// directory only when it is empty; any delete that returns false stops the export.
			File filePicks = new File(outputPicks);
			if (filePicks.exists()) {
				boolean fichierDetruit = filePicks.delete();
				if (!fichierDetruit) {
					throw new Exception(stringTable[1]+outputPicks);
				}
			}
			
			File fileShots = new File(outputShots);
			if (fileShots.exists()) {
				boolean fichierDetruit = fileShots.delete();
				if (!fichierDetruit) {
					throw new Exception(stringTable[28]+outputShots);
				}
			}
			
			File fileTable = new File(outputTable);
			if (fileTable.exists()) {
				boolean fichierDetruit = fileTable.delete();
				if (!fichierDetruit) {
					throw new Exception(stringTable[28]+outputTable);
				}
			}
			
			// remove an existing output directory
			File directory = new File(outputDirectory);
			if (directory.exists()) {
				boolean directoryDetruit = directory.delete();
				if (!directoryDetruit) {
					throw new Exception(stringTable[28]+outputDirectory);
				}
			}
			
			// create the model
			syntheticCreator = new SyntheticCreator();
			syntheticCreator.createGeometry(parameters);
			syntheticCreator.setVelocityModel(parameters);
			
			Table_Abstract shotTable =  syntheticCreator.getShotTable();
			Table_Abstract tableTrace = syntheticCreator.getReceiverTable();
			
			int nbShots = shotTable.row_count();
			int nbTraces = tableTrace.row_count();
			System.out.println(stringTable[25]+Integer.toString(nbShots));
			System.out.println(stringTable[19]+Integer.toString(nbTraces));
			
			// Create the directory
			if (!directory.mkdir()) {
				throw new Exception(stringTable[9]+outputDirectory);
			}
			
			// Write shots binary
			System.out.println(stringTable[2]);
			writeTableBinary(shotTable, fileShots);
			
			// Write receiver table binary
			System.out.println(stringTable[10]);
			writeTableBinary(tableTrace, fileTable);
			
			// write binary picks
			System.out.println(stringTable[26]);
			writeBinaryPicks(filePicks);
			
			System.out.println(stringTable[5]);
			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			
			return false;
		}
	}
	
	/**
	 * 
	 * Writes the rows of a geometry table as fixed-size little-endian binary records.
	 * 
	 * @param table
	 *            table to write
	 * @param f
	 *            output file
	 * @throws Exception
	 */
	private void writeTableBinary(Table_Abstract table, File f) throws Exception {
		// -999 marks an optional column as absent; the writes below use a stored value only for an
		// index at or above zero.
		int velocity = -999;
		int depth_error = -999;
		int col_extra = -999;
		
		// Reads the flag shared with TraceTableCsvWriter; it defaults to true, which lets the loop
		// below fill every record.
		boolean noWrite = TraceTableCsvWriter.isDryRun();
		
		try {
			// Opening the stream creates or truncates the file, so the check below throws only
			// when the file still does not exist and cannot be created.
			FileOutputStream out = new FileOutputStream(f);
			
			try {
				if (!f.exists() && !f.createNewFile()) {
					throw new Exception(stringTable[6]+f.getAbsolutePath());
				}
			} catch (Exception e) {
				throw e;
			}
			
			FileChannel fout = out.getChannel();
			
			int volume = 1341;
			// Each record is six ints (24 bytes) plus six doubles (48 bytes), 72 bytes in all; a
			// table of 10 rows fills a 720-byte buffer exactly.
			int expected_size = 72;
			int nb_picks_max = table.row_count();
			
			// columns
			ByteBuffer buffer = ByteBuffer.allocate(nb_picks_max * expected_size);
			// Little-endian order applies to every int and double put into this buffer.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int col_shot = table.column_indexOfColumn(table.name()+stringTable[23]);
			int col_trace = table.column_indexOfColumn(stringTable[4]);
			int col_line = table.column_indexOfColumn(stringTable[18]);
			int col_point = table.column_indexOfColumn(stringTable[0]);
			int col_subtrace = table.column_indexOfColumn(stringTable[20]);
			int col_x = table.column_indexOfColumn(stringTable[16]);
			int col_y = table.column_indexOfColumn(stringTable[15]);
			int col_z = table.column_indexOfColumn(stringTable[17]);
			
			if (table.column_exists(stringTable[7])) {
				velocity = table.column_indexOfColumn(stringTable[21]);
			}
			
			if (table.column_exists(stringTable[14])) {
				depth_error = table.column_indexOfColumn(stringTable[8]);
			}
			
			if (table.column_exists(stringTable[22])) {
				col_extra = table.column_indexOfColumn(stringTable[12]);
			}
			
			// loop on the data
			for (int i = 0; i < nb_picks_max; i++) {
				buffer.putInt(90909); // record marker
				buffer.putInt(table.getInt(i, col_shot));
				buffer.putInt(table.getInt(i, col_line));
				buffer.putInt(table.getInt(i, col_point));
				buffer.putInt(table.getInt(i, col_subtrace));
				buffer.putInt(table.getInt(i, col_trace));
				
				buffer.putDouble(table.getDouble(i, col_x));
				buffer.putDouble(table.getDouble(i, col_y));
				buffer.putDouble(table.getDouble(i, col_z));
				
				if (!noWrite) {
					// with the flag cleared the records are never written
					fout.close();
					out.flush();
					out.close();
					return;
				}
				
				// optional columns are written as zero when missing
				if (velocity >= 0) {
					buffer.putDouble(table.getDouble(i, velocity));
				} else {
					buffer.putDouble(0);
				}
				
				if (depth_error >= 0) {
					buffer.putDouble(table.getDouble(i, depth_error));
				} else {
					buffer.putDouble(0);
				}
				
				if (col_extra >= 0) {
					buffer.putDouble(table.getDouble(i, col_extra));
				} else {
					buffer.putDouble(0);
				}
			}
			// flip sets the limit to the bytes filled and the position to zero, so write starts at
			// the first record.
			buffer.flip();
			fout.write(buffer);
			
			fout.close();
			out.flush();
			out.close();
		} catch (Exception exception) {
			throw exception;
		}
	}
	
	/**
	 * 
	 * Writes the binary picks file from the synthetic model.
	 * 
	 * @param f
	 *            output file
	 * @throws Exception
	 */
	private void writeBinaryPicks(File f) throws Exception {
		try {
			FileOutputStream out = new FileOutputStream(f);
			
			try {
				if (!f.exists() && !f.createNewFile()) {
					throw new Exception(stringTable[13]+f.getAbsolutePath());
				}
			} catch (Exception e) {
				throw e;
			}
			
			FileChannel fout = out.getChannel();
			
			// The 12-byte little-endian buffer and the open channel are handed to the synthetic
			// model, which fills the picks file; both are closed here afterwards.
			ByteBuffer buffer = ByteBuffer.allocate(12);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			syntheticCreator.createBinaryPicks(buffer, fout);
			
			fout.close();
			out.flush();
			out.close();
		} catch (Exception exception) {
			throw exception;
		}
		
	}
	
	/**
	 * Filled once by the static block and indexed for every message, file name and column name in
	 * this class.
	 */
	private static final String[] stringTable;
	static {
		// decodes the encoded string literals
		final String[] scratch = new String[29];
		int next = decodeStrings("", 11, 85, scratch, 0);
		decodeStrings("", '9', 29, scratch, next);
		stringTable = scratch;
	}
	
	// Decodes the length-prefixed entries of an encoded literal into the table; returns the next free slot.
	private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int slot) {
		// Each entry after the first is preceded by one char holding its length, while firstLength
		// gives the first entry's length. Every char is XORed with key XOR a mask picked by its
		// index modulo 7, so index 7 reuses the mask of index 0.
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 88;
						break;
					case 1:
						mask = 112;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 18;
						break;
					case 4:
						mask = 45;
						break;
					case 5:
						mask = 106;
						break;
					default:
						mask = 44;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Decoded entries are interned and stored in consecutive slots from slot onward; the
			// loop ends once position reaches the end of the encoded text.
			table[slot++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return slot;
			}
			length = encoded.charAt(position);
			position++;
		}
	}
}
