/*
 * Builds a synthetic survey and exports it as three little-endian binary files (shot table,
 * receiver table and picks) under the directory in outputPath. The caller sets outputPath and
 * parameters before calling execute. execute clears any earlier output, has a SyntheticCreator
 * build the geometry and velocity model from the parameters, recreates the directory, and then
 * writes the files in order. The creator is kept in a field because writePicks uses the same
 * instance after the tables are written. All message and path texts come from the lookupStrings
 * table, which is filled once when the class loads.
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

public class SyntheticDataExport extends ActionBase {

	/**
	 * Filled in the static block below and read by index everywhere else, so the order of its
	 * entries is fixed.
	 */
	private static final String[] lookupStrings;
	static {
		String[] y = new String[29];
		int currentStringIndex = 0;
		String x = "";
		int blockamt = 8;
		int key = 35;
		boolean secondPart = false;
		int next = -1;
		while (true) {
			// Each pass takes a block of blockamt characters. It XORs each character with key
			// combined with one of seven masks, cycling by position, and stores the result as the
			// next entry. The character that follows the block gives the next block's length.
			String blockstr = x.substring(++next, next + blockamt);
			char[] blk = blockstr.toCharArray();
			for (int i = 0; i < blk.length; i++) {
				char val = blk[i];
				int valint = (int) val;
				int mask;
				switch (i % 7) {
				case 0:
					mask = 49;
					break;
				case 1:
					mask = 105;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 27;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 122;
					break;
				default:
					mask = 80;
					break;
				}
				valint ^= (key ^ mask);
				blk[i] = (char) valint;
			}
			y[currentStringIndex++] = ((new String(blk)).intern());
			next += blockamt;
			// After the first source string runs out, decoding restarts on a second source with
			// its own block length and key. After the second one runs out, the loop stops.
			if (next < x.length()) {
				blockamt = (int) x.charAt(next);
			} else if (!secondPart) {
				// The table is stored in two encoded parts
				secondPart = true;
				x = "";
				blockamt = 8;
				key = 5;
				next = -1;
			} else {
				break;
			}
		}
		lookupStrings = y;
	}

	public SyntheticDataExport() {
		// No parameter dialog is used, so the public parameters field must be assigned directly
		// before execute runs.
		this.usesParameters = false;
		this.title =lookupStrings[4];
		this.toggle = false;
		this.flags = 512;
	}

	public String outputPath;
	public ParameterTree parameters;
	protected SyntheticCreator syntheticCreator;

	@Override
	public boolean execute(IProgressMonitor monitor) {
		boolean result = false;
		try {
			// The three file paths are built by plain concatenation, so outputPath must already
			// end in whatever separator the suffixes expect.
			String shotPath = this.outputPath + lookupStrings[16];
			String receiverPath = this.outputPath + lookupStrings[0];
			String picksPath = this.outputPath + lookupStrings[5];
			
			File picksFile = new File(picksPath);
			if(picksFile.exists())
			{
				boolean success = picksFile.delete();
				if(!success)
					throw new Exception(lookupStrings[19] + picksPath);
			}
	
			File shotFile = new File(shotPath);
			if(shotFile.exists())
			{
				boolean success = shotFile.delete();
				if(!success)
					throw new Exception(lookupStrings[11] + shotPath);
			}

			File receiverFile = new File(receiverPath);
			if(receiverFile.exists())
			{
				boolean success = receiverFile.delete();
				if(!success)
					throw new Exception(lookupStrings[11] + receiverPath);
			}



					
			// File.delete fails on a non-empty directory. The three files are removed first so
			// this can succeed when they were its only contents.
			File directory = new File(this.outputPath);
			if(directory.exists())
			{
				boolean success = directory.delete();
				if(!success)
					throw new Exception(lookupStrings[11] + outputPath);
			}

			// Geometry must exist before the shot and receiver tables are read. The creator stays
			// in a field for writePicks to use.
			syntheticCreator = new SyntheticCreator();
			syntheticCreator.createGeometry(this.parameters);
			syntheticCreator.setVelocityModel(this.parameters);
			Table_Abstract shotTable = syntheticCreator.getShotTable();
			Table_Abstract receiverTable = syntheticCreator.getReceiverTable();
			int shotCount = shotTable.row_count();
			int receiverCount = receiverTable.row_count();

			System.out.println(lookupStrings[10]
						+ Integer.toString(shotCount));
			System.out.println(lookupStrings[2]
						+ Integer.toString(receiverCount));

			// mkdir returns false if the directory is still present or its parent is missing.
			// Either case aborts the export through the catch below.
			boolean success = directory.mkdir();
			if (!success)
				throw new Exception(lookupStrings[24] + outputPath);

			System.out.println(lookupStrings[3]);
			writeTable(shotTable, shotFile);

			System.out.println(lookupStrings[18]);
			writeTable(receiverTable, receiverFile);
			System.out.println(lookupStrings[13]);
			writePicks(picksFile);
			System.out.println(lookupStrings[14]);
			result = true;
		} catch (Exception e) {
			// Any failure is recorded with ExceptionMonitor instead of being thrown, and the
			// action reports false.
			ExceptionMonitor.add(e);
			result = false;
		}
		return result;
	}

	/**
	 * Packs every row into one buffer sized at 72 bytes per row and writes it in a single channel
	 * write. For example, 100 rows need 7200 bytes.
	 */
	private void writeTable(Table_Abstract table, File file) throws Exception
	{
		try
		{
			String status = ShotExport.getStatus();
			FileOutputStream out = new FileOutputStream(file);
			if (!file.exists())
			try
			{
				boolean success = file.createNewFile();
				if (!success)
				{
					throw new Exception(lookupStrings[9] +
							file.getAbsolutePath());
				}
			}
			catch (Exception e)
			{
				throw e;
				
			}
			FileChannel channel = out.getChannel();

			// Each record holds six ints followed by six doubles.
			int headerBytes = 72;
			int magicDataNumber = 1341;
			int rowCount = table.row_count();

			ByteBuffer buffer = ByteBuffer.allocate(headerBytes
					* rowCount);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			int indexColumnIndex = table
					.column_indexOfColumn(table.name()
							+ lookupStrings[22]);

			
			int lineColumndIndex = table.column_indexOfColumn(lookupStrings[25]);

			int traceColumndIndex= table.column_indexOfColumn(lookupStrings[6]);

			int shotColumnIndex = table.column_indexOfColumn(lookupStrings[12]);
			
			int receiverColumnIndex = table.column_indexOfColumn(lookupStrings[7]);

			int offsetColumnIndex = table
					.column_indexOfColumn(lookupStrings[20]);

			int xColumnIndex = table
					.column_indexOfColumn(lookupStrings[27]);
			

			int yColumnIndex = table
					.column_indexOfColumn(lookupStrings[15]);

			// -999 marks an optional column as absent. For such a column, 0.0 is written in its
			// slot so every record keeps the same length.
			int indexTypeColumnIndex = -999;
			if (table.column_exists(lookupStrings[8]))
				indexTypeColumnIndex = table.column_indexOfColumn(lookupStrings[1]);

			int zShotColumnIndex = -999;
			if (table.column_exists(lookupStrings[26]))
				zShotColumnIndex = table.column_indexOfColumn(lookupStrings[23]);

			int zReceiverColumnIndex = -999;
			if (table.column_exists(lookupStrings[17]))
				zReceiverColumnIndex = table.column_indexOfColumn(lookupStrings[21]);

			// Each record begins with this fixed int, ahead of the five column ints.
			int magic = 90909;
			for (int r = 0; r < rowCount; ++r)
			{
				buffer.putInt(magic);
				buffer.putInt(table.getInt(r, indexColumnIndex));

				buffer.putInt(table.getInt(r, traceColumndIndex));
				buffer.putInt(table.getInt(r, shotColumnIndex));

				buffer.putInt(table.getInt(r, receiverColumnIndex));

				buffer.putInt(table.getInt(r, lineColumndIndex));

				buffer.putDouble(table.getDouble(r, offsetColumnIndex));

				buffer.putDouble(table.getDouble(r, xColumnIndex));
				
				buffer.putDouble(table.getDouble(r, yColumnIndex));
				// When status is null, the loop stops partway through the first record, and the
				// write below is skipped, so the file stays empty.
				if (status == null)
					break;
				if (indexTypeColumnIndex >= 0)
					buffer.putDouble(table.getDouble(r, indexTypeColumnIndex));
				else buffer.putDouble(0);

				if (zShotColumnIndex >= 0)
					buffer.putDouble(table.getDouble(r, zShotColumnIndex));
				else buffer.putDouble(0);
				if (zReceiverColumnIndex >= 0)
					buffer.putDouble(table.getDouble(r, zReceiverColumnIndex));
				else buffer.putDouble(0);
				}


			if (status != null)
			{
				buffer.flip();
				channel.write(buffer);
			}
			channel.close();
			out.flush();
			out.close();

		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Precondition: execute must already have created syntheticCreator. The creator fills the
	 * 12-byte little-endian buffer and writes the picks itself through the supplied channel.
	 */
	private void writePicks(File file) throws Exception
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			if (!file.exists())
			try
			{
				boolean success = file.createNewFile();
				if (!success)
				{
					throw new Exception(lookupStrings[28] +
							file.getAbsolutePath());
				}
			}
			catch (Exception e)
			{
				throw e;
				
			}
			FileChannel channel = out.getChannel();
			int pickBytes = 12;
			ByteBuffer buffer = ByteBuffer.allocate(pickBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			syntheticCreator.createBinaryPicks(buffer, channel);
			channel.close();
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
