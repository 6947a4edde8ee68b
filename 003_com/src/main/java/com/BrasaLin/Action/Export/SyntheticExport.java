/*
 * Exports a synthetic survey into a directory at basePath. execute deletes any earlier output
 * files and the directory, then builds shot and receiver geometry and a velocity model from
 * parameters through a SyntheticCreator. It then recreates the directory and writes the shot
 * table, the receiver table and a picks file as little-endian binary. exportTable writes one
 * fixed-size record per table row from a single buffer, and writeBinaryPicks hands a small buffer
 * and the open channel to the creator, which execute must have set first. Any failure is passed to
 * ExceptionMonitor and makes execute return false.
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

public class SyntheticExport extends ActionBase {

	/**
	 * Read by execute for both createGeometry and setVelocityModel, so it must be set before
	 * execute runs.
	 */
	public ParameterTree parameters;
	/**
	 * Each output file path is this value with a name from STRINGS appended, and the same value is
	 * deleted and then recreated as a directory.
	 */
	public String basePath;
	
	/**
	 * Assigned anew on each execute call; writeBinaryPicks reads it, so it is null until execute
	 * has built the geometry.
	 */
	protected SyntheticCreator creator;

	private static final String[] STRINGS;

	//decode the string table
	static {
		// Fills STRINGS once at class load. Each chunk of the encoded text is XORed character by
		// character with key ^ a mask picked by the character's index mod 7, and the character
		// after a chunk gives the next chunk's length. A second block then repeats this with its
		// own key and starting length.
		String[] strings = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = '\t';
		int key = 85;
		boolean lastBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 98;
					break;
				case 1:
					mask = 68;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 58;
					break;
				case 4:
					mask = 93;
					break;
				case 5:
					mask = 79;
					break;
				default:
					mask = 40;
					break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\n';
			key = 17;
			lastBlock = true;
			pos = -1;
		}
		STRINGS = strings;
	}
	
	public SyntheticExport() {
		requiresProject = false;
		title = STRINGS[15];
		requiresSelection = false;
		flags = 512;
	}

	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		try {
			boolean boo;
					
			String fullPathSRC = basePath + STRINGS[20];
			String fullPathRCV = basePath + STRINGS[2];
			String fullPathPRM = basePath + STRINGS[0];
												
			//remove previous output
			File out = new File(fullPathPRM);
			
			// A failed delete aborts the whole export, with the path in the message, before any
			// new data is built.
			if (out.exists()) {
				boo = out.delete();
				if (! boo) {
					throw new Exception(STRINGS[3] + fullPathPRM);
				}
				
			}
			
			out = new File(fullPathSRC);
			if (out.exists()) {				
				boo = out.delete();
				if (! boo) {
					throw new Exception(STRINGS[21] + fullPathSRC);
				}				
			}
			
			out = new File(fullPathRCV);
			if (out.exists()) {				
				boo = out.delete();
				if (! boo) {
					throw new Exception(STRINGS[21] + fullPathRCV);
				}				
			}
			
			// The directory goes last because File.delete only removes an empty directory, so the
			// three files inside must already be gone; out is left pointing at basePath for the
			// mkdir below.
			out = new File(basePath);
			if (out.exists()) {				
				boo = out.delete();
				if (! boo) {
					throw new Exception(STRINGS[21] + basePath);
				}
				
			}
			
			//define geometry and velocity model
			creator = new SyntheticCreator();
			// The geometry must exist before the shot and receiver tables are read from the
			// creator.
			creator.createGeometry(parameters);
			creator.setVelocityModel(parameters);
			
			Table_Abstract shots = creator.getShotTable();
			Table_Abstract receivers = creator.getReceiverTable();
			
			//snapshot the table sizes (shotCount, rcvCount)
			int shotCount = shots.row_count();
			// These counts are only printed here; exportTable reads row_count again itself.
			int rcvCount = receivers.row_count();
						
			try {
				System.out.println(STRINGS[22] + Integer.toString(shotCount));
				System.out.println(STRINGS[28] + Integer.toString(rcvCount));
				
				//create output directory
				boo = out.mkdir();
				if (! boo) {
					throw new Exception(STRINGS[11] + basePath);
				}
			} catch (Exception e) {
				// wrapException returns e unchanged, so this rethrows the same exception to the
				// outer catch.
				throw wrapException(e);
			}

			
			//export shots
			System.out.println(STRINGS[6]);
			// Shots, receivers and picks are written in that order into the new directory, and a
			// failure in one stops the rest.
			exportTable(shots, new File(fullPathSRC));
			
			//export receivers
			System.out.println(STRINGS[16]);
			exportTable(receivers, new File(fullPathRCV));
			
			//export picks
			System.out.println(STRINGS[14]);
			writeBinaryPicks(new File(fullPathPRM));
			
			System.out.println(STRINGS[12]);
			
			return true;
		} catch (Exception e) {
			// An exception from any step is recorded here and reported as false instead of
			// propagating to the caller.
			ExceptionMonitor.add(e);		
			return false;
		}
	}

	//***********************************************************************************************************************************
	private void exportTable(Table_Abstract table, File file) throws Exception {
		
		// getExportCode returns 102 when TraceTableExport's export mode is 0 and returns 0
		// otherwise; a code of 0 makes the loop below stop after putting the first record's first
		// nine values.
		int code = TraceTableExport.getExportCode();
		
		
		//create binary file
		try {

			// Opening the stream already creates or truncates the file, so the createNewFile
			// branch below only runs if the file has vanished in between.
			FileOutputStream fos = new FileOutputStream(file);
			
			try {
				if (! file.exists()) {
					if (! file.createNewFile()) {
						throw new Exception(STRINGS[23] + file.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
			
			FileChannel wChannel = fos.getChannel();
			
			//one record: marker, five ints and six doubles
			int itemSizeInBytes = 72;
			int numberItems = table.row_count();			
			// Six 4-byte ints plus six 8-byte doubles give 24 + 48 = 72 bytes, so 100 rows need a
			// 7200-byte buffer, which the loop fills exactly.
			int bufferSize = numberItems * itemSizeInBytes;
			
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
					

			String columName;
			// The name column is found from the table's own name plus a suffix, so the shot and
			// receiver tables each use their own column.
			int colNAME = table.column_indexOfColumn(table.name() + STRINGS[4]);
			
			
			columName = STRINGS[25];
			int colSX = table.column_indexOfColumn(columName);
			
			columName = STRINGS[7];
			int colSY = table.column_indexOfColumn(columName);
			
			columName = STRINGS[10];
			int colSZ = table.column_indexOfColumn(columName);

			columName = STRINGS[17];
			int colDATUM = table.column_indexOfColumn(columName);
			
			columName = STRINGS[26];
			int colEAST = table.column_indexOfColumn(columName);
			
			columName = STRINGS[13];
			int colNORTH = table.column_indexOfColumn(columName);
			
			columName = STRINGS[24];
			int colCRS = table.column_indexOfColumn(columName);
			
			//optional columns, written as 0 when missing
			columName = STRINGS[18];
			// -999 marks an absent column; the loop tests for a negative index and then writes 0.0
			// instead.
			int statePlane = -999;
			
			if (table.column_exists(columName)) {
				columName = STRINGS[27];
				statePlane = table.column_indexOfColumn(columName);
			}

			columName = STRINGS[5];
			int	colLAT = -999;
			
			if (table.column_exists(columName)) {				
				columName = STRINGS[8];
				colLAT = table.column_indexOfColumn(columName);
			}
			
			columName = STRINGS[19];
			int colLON = -999;
			
			if (table.column_exists(columName)) {

				columName = STRINGS[1];
				colLON = table.column_indexOfColumn(columName);
			}
					
								
			//*****************************************************************
			// write binary values to the file
			//*****************************************************************
			write: {
				// All rows go into one heap buffer and reach the file in a single write after the
				// loop, so memory use grows with the row count.
				for (int i1 = 0; i1 < numberItems; i1++) {

					try {
						//record marker
						buffer.putInt(90909);		
						buffer.putInt(table.getInt(i1, colNAME));
						buffer.putInt(table.getInt(i1, colSX));
						buffer.putInt(table.getInt(i1, colSY));
						buffer.putInt(table.getInt(i1, colSZ));
						buffer.putInt(table.getInt(i1, colDATUM));
						buffer.putDouble(table.getDouble(i1, colEAST));
						buffer.putDouble(table.getDouble(i1, colNORTH));
						buffer.putDouble(table.getDouble(i1, colCRS));

						//leave without writing the buffer
						if (code == 0) {
							// When this branch is taken, flip and write are skipped, so the
							// channel closes with nothing written and the file stays empty.
							break write;
						}

						try {
							if (statePlane >= 0)
								buffer.putDouble(table.getDouble(i1, statePlane));
							else
								buffer.putDouble(0);
						} catch (Exception e) {
							throw wrapException(e);
						}
						
						
						try {
							if (colLAT >= 0)
								buffer.putDouble(table.getDouble(i1, colLAT));
							else
								buffer.putDouble(0);
						} catch (Exception e) {
							throw wrapException(e);
						}
						
						
						try {
							if (colLON >= 0)
								buffer.putDouble(table.getDouble(i1, colLON));
							else
								buffer.putDouble(0);
						} catch (Exception e) {
							throw wrapException(e);
						}
											
					} catch (Exception e) {
						throw wrapException(e);
					}
					
				}//end for i
						
				// flip sets the limit to the bytes put so far, so write sends exactly the filled
				// records.
				buffer.flip();
				wChannel.write(buffer);
			}
						
			wChannel.close();
			fos.flush();
			fos.close();			
		} catch(Exception e){
			throw e;
		}
		
	}
	
	
	//********************************************************************************************************
	private void writeBinaryPicks(File file) throws Exception {
		//create binary file
		try {
			FileOutputStream fos = new FileOutputStream(file);

			try {
				if (!file.exists()) {
					if (!file.createNewFile()) {
						throw new Exception(STRINGS[9] + file.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			FileChannel wChannel = fos.getChannel();

			int itemSizeInBytes = 4;
			int numberItems = 3;
			// Three 4-byte values give a 12-byte buffer, set to little-endian like the tables,
			// before the creator receives it with wChannel; creator must already be set by
			// execute.
			int bufferSize = itemSizeInBytes * numberItems;
			
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			//export
			this.creator.createBinaryPicks(buffer, wChannel);
						
			wChannel.close();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns its argument as is, so every throw wrapException(e) rethrows the original exception.
	 */
	private static Exception wrapException(Exception e) {
		return e;
	}
	
}
