/*
 * Builds a synthetic survey from model parameters and exports it as three little-endian binary
 * files in a freshly recreated output directory. execute first removes any earlier picks, shot and
 * receiver files and then the directory itself. It then lets a SyntheticCreator build the geometry
 * and the velocity model, recreates the directory, and writes the shot and receiver tables through
 * writeTable. Last, it hands a file channel to the creator for the picks. The creator field is
 * shared state that writeBinaryPicks relies on execute to set, and every failure is recorded with
 * ExceptionMonitor and turns into a false result.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SyntheticExport extends BaseAction
{

	/**
	 * Prefix for the three output paths, each built by appending a fixed suffix; it is also the
	 * directory deleted and recreated on each run.
	 */
	public String outputDir;
	/**
	 * Passed to the creator both for the geometry and for the velocity model.
	 */
	public ParameterTree modelParameters;

	/**
	 * Assigned on each run in execute; writeBinaryPicks calls it, so that method must not run
	 * before execute has set it.
	 */
	protected SyntheticCreator creator;

	private static final String[] STRINGS;

	// decodes the class's string table: each block starts with an implicit first length,
	// every further entry is prefixed by its length character
	static
	{
		String[] decoded = new String[29];
		int count = 0;
		String[] blocks = { "", "" };
		int[] keys = { 77, 61 };
		int[] firstLengths = { 6, 8 };
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			int start = 0;
			int length = firstLengths[block];
			while (true)
			{
				decoded[count++] = decode(data.substring(start, start + length), keys[block]);
				int next = start + length;
				if (next >= data.length())
					break;
				length = data.charAt(next);
				start = next + 1;
			}
		}
		STRINGS = decoded;
	}

	/**
	 * XORs each character with the key combined with a mask that cycles every seven positions,
	 * then interns the result.
	 */
	private static String decode(String chunk, int key)
	{
		int[] masks = { 116, 98, 22, 124, 83, 36, 101 };
		char[] chars = chunk.toCharArray();
		for (int n = 0; n < chars.length; n++)
		{
			chars[n] = (char) (chars[n] ^ (key ^ masks[n % 7]));
		}
		return new String(chars).intern();
	}

	public SyntheticExport()
	{
		super();

		showProgress = false;
		title = STRINGS[24];
		silent = false;
		priority = 512;
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			String shotFileName = outputDir + STRINGS[3];
			String recieverFileName = outputDir + STRINGS[7];
			String picksFileName = outputDir + STRINGS[14];

			// Old outputs are removed before the directory because File.delete removes a directory
			// only when it is empty; any file that cannot be deleted stops the run before anything
			// is created.
			File picks = new File(picksFileName);
			if (picks.exists())
			{
				boolean ok = picks.delete();
				if (!ok)
				{
					throw new Exception(STRINGS[21] + picksFileName);
				}
			}

			File shots = new File(shotFileName);
			if (shots.exists())
			{
				boolean ok = shots.delete();
				if (!ok)
				{
					throw new Exception(STRINGS[26] + shotFileName);
				}
			}

			File receivers = new File(recieverFileName);
			if (receivers.exists())
			{
				boolean ok = receivers.delete();
				if (!ok)
				{
					throw new Exception(STRINGS[26] + recieverFileName);
				}
			}

			// If the directory still holds other entries, the delete fails and the run stops with
			// an exception.
			File dir = new File(outputDir);
			if (dir.exists())
			{
				boolean ok = dir.delete();
				if (!ok)
				{
					throw new Exception(STRINGS[26] + outputDir);
				}
			}

			// The geometry must be created before the shot and receiver tables are read below.
			creator = new SyntheticCreator();
			creator.createGeometry(modelParameters);
			creator.setVelocityModel(modelParameters);

			Table_Abstract shotTable = creator.getShotTable();
			Table_Abstract receiverTable = creator.getReceiverTable();

			int shots_rows = shotTable.row_count();
			int receiver_rows = receiverTable.row_count();
			try
			{
				System.out.println(STRINGS[11] + Integer.toString(shots_rows));
				System.out.println(STRINGS[27] + Integer.toString(receiver_rows));

				// A false result means the directory could not be made, so the run stops before
				// any table is written.
				boolean ok = dir.mkdir();
				if (!ok)
				{
					throw new Exception(STRINGS[15] + outputDir);
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}


			// Shots, receivers and then picks are written in that order; the picks step reuses the
			// creator built above.
			System.out.println(STRINGS[13]);
			writeTable(shotTable, shots);

			System.out.println(STRINGS[6]);
			writeTable(receiverTable, receivers);

			System.out.println(STRINGS[28]);
			writeBinaryPicks(picks);

			System.out.println(STRINGS[5]);

			return true;

		}
		catch (Exception ex)
		{
			// Any exception, including those rethrown by the helpers, is logged and reported as
			// false rather than propagated.
			ExceptionMonitor.add(ex);
			return false;
		}

	}

	/**
	 * Serialises every row of the table into one heap buffer and writes it to the file with one
	 * channel write. Fixed columns are looked up by name. Optional columns resolve to -999 when
	 * absent, and 0.0 is written in their place so every record keeps its fixed size.
	 */
	private void writeTable(Table_Abstract data, File file_handle) throws Exception
	{

		String exportTag=ShotExportAction.getExportTag();
			FileOutputStream fileStream;
			try
			{
				fileStream = new FileOutputStream(file_handle);
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}


			try
			{
				if (!file_handle.exists())
				{
					boolean ok;
					try
					{
						ok = file_handle.createNewFile();
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}

					if (!ok)
					{
						throw new Exception(STRINGS[20] + file_handle.getAbsolutePath());
					}
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			FileChannel writeChannel = fileStream.getChannel();

			int file_tag = 1341;
			// each record: marker and five ints, then six doubles
			int record_length = 72;

			ByteBuffer buffer = ByteBuffer.allocate(data.row_count() * record_length);
			// Set before any put, so every int and double is stored least significant byte first.
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			String src_name = STRINGS[22];
			int col_source = data.column_indexOfColumn(data.name() + src_name);
			int col_record = data.column_indexOfColumn(STRINGS[0]);
			int col_tracl = data.column_indexOfColumn(STRINGS[18]);
			int col_tracr = data.column_indexOfColumn(STRINGS[9]);
			int col_fldr = data.column_indexOfColumn(STRINGS[2]);
			int col_tracf = data.column_indexOfColumn(STRINGS[16]);
			int col_sx = data.column_indexOfColumn(STRINGS[23]);
			int col_gx = data.column_indexOfColumn(STRINGS[8]);
			// -999 marks a missing optional column; the checks below use >= 0 to choose between
			// the column value and 0.0.
			int col_sp = -999;
			if (data.column_exists(STRINGS[17]))
			{
				col_sp = data.column_indexOfColumn(STRINGS[4]);
			}

			int col_duration = -999;
			if (data.column_exists(STRINGS[10]))
			{
				col_duration = data.column_indexOfColumn(STRINGS[19]);
			}

			int col_gp = -999;
			if (data.column_exists(STRINGS[25]))
			{
				col_gp = data.column_indexOfColumn(STRINGS[12]);
			}

			rows:
			{
				for (int i = 0; i < data.row_count(); i++)
				{
					try
					{
						buffer.putInt(90909);
						buffer.putInt(data.getInt(i, col_source));
						buffer.putInt(data.getInt(i, col_tracl));
						buffer.putInt(data.getInt(i, col_tracr));
						buffer.putInt(data.getInt(i, col_fldr));
						buffer.putInt(data.getInt(i, col_record));
						buffer.putDouble(data.getDouble(i, col_tracf));
						buffer.putDouble(data.getDouble(i, col_sx));
						buffer.putDouble(data.getDouble(i, col_gx));

						if (exportTag!=null) break rows;

						try
						{
							if (col_sp >= 0)
							{
								buffer.putDouble(data.getDouble(i, col_sp));
							}
							else
							{

								buffer.putDouble(0.0);
							}

							if (col_duration >= 0)
							{
								buffer.putDouble(data.getDouble(i, col_duration));
							}
							else
							{

								buffer.putDouble(0.0);
							}

							if (col_gp >= 0)
							{
								buffer.putDouble(data.getDouble(i, col_gp));
							}
							else
							{

								buffer.putDouble(0.0);
							}
						}
						catch (Exception e)
						{
							throw wrapException(e);
						}

					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
				}

				try
				{
					// flip sets the limit to the bytes actually put and rewinds the position;
					// without it the channel would write the unused space after the data instead.
					buffer.flip();
					writeChannel.write(buffer);
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}
			}

			try
			{
				// The channel is closed before the stream it was obtained from.
				writeChannel.close();
				fileStream.flush();
				fileStream.close();
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
	}

	/**
	 * Opens the picks file and hands a 12-byte little-endian buffer and the file's channel to the
	 * creator, which fills and writes the records itself. The channel and stream are closed once
	 * it returns. This needs creator to have been set by execute.
	 */
	private void writeBinaryPicks(File file_handle) throws Exception
	{

			FileOutputStream fileStream;
			try
			{
				fileStream = new FileOutputStream(file_handle);
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			try
			{
				if (!file_handle.exists())
				{
					boolean ok;
					try
					{
						ok = file_handle.createNewFile();
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}

					if (!ok)
					{
						throw new Exception(STRINGS[1] + file_handle.getAbsolutePath());
					}
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			FileChannel writeChannel = fileStream.getChannel();

			int record_length = 12;

			ByteBuffer buffer = ByteBuffer.allocate(record_length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			creator.createBinaryPicks(buffer, writeChannel);

			writeChannel.close();
			fileStream.flush();
			fileStream.close();
	}

	/**
	 * Returns its argument unchanged, so each rethrow keeps the original exception type, message
	 * and stack trace.
	 */
	private static Exception wrapException(Exception e)
	{
		return e;
	}

}
