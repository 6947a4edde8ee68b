/*
 * Copies SEG-Y files into an output directory, writing chosen shot, receiver or trace table values
 * into each trace header on the way. work is called once per trace row; when the row's file ID
 * changes, prepNextFile copies the 3600-byte file header and loads the first chunk of up to 2000
 * traces into a buffer set to the file's byte order. Each row patches the header of the next trace
 * in the buffer, and a completed chunk is written back at its file position before the next chunk
 * is read. Rows must arrive in trace order within each file.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Database.SegyHeaderExportDialog;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TraceTable_Scanner_SegyHeaderExport extends TraceTable_ScannerBase
{
	public int ColumnIndex = -9999;
	public float Value = -9999;
	public boolean RequireOutsideBranch = false;

	protected ArrayList<SegyHeaderExportDialog.Entry> m_list;
	protected String m_outputDir;


	public TraceTable_Scanner_SegyHeaderExport(String outputDir, ArrayList<SegyHeaderExportDialog.Entry> list) throws Exception
	{
		try
		{
			m_list = list;
			m_outputDir = outputDir;

			// Table and column names are matched ignoring case; Elevation, Easting and Northing
			// columns get the header scalars applied.
			for (SegyHeaderExportDialog.Entry e : m_list)
			{
				e.IsShot = e.Table.equalsIgnoreCase("Shot");
				e.IsRec = e.Table.equalsIgnoreCase("Receiver");
				e.IsTrace = e.Table.equalsIgnoreCase("Trace");
				e.InputType = DataType.Int;

				e.ApplyElevScalar = e.Column.equalsIgnoreCase("Elevation");
				e.ApplyCoordScalar = e.Column.equalsIgnoreCase("Easting") || e.Column.equalsIgnoreCase("Northing");

				if (e.IsRec)
				{
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}


	// TraceTable_ScannerBase overrides.
	//----------------------------------
	@Override
	public void finishScan() throws Exception
	{
	}

	//--------------------
	//
	// Scanner routines
	//
	//--------------------
	protected boolean m_prepped = false;
	/**
	 * Runs on the first work call, once the tables are available; an entry becomes Valid only if
	 * its table is Shot, Receiver or Trace and that table has the named column, and work skips
	 * invalid entries. Column index and input type come from that table.
	 */
	protected void prepList()
	{
		try
		{
			m_prepped = true;
			for (SegyHeaderExportDialog.Entry e : m_list)
			{
				e.Valid = false;
				e.IsShot = e.Table.equalsIgnoreCase("Shot");
				e.IsRec = e.Table.equalsIgnoreCase("Receiver");
				e.IsTrace = e.Table.equalsIgnoreCase("Trace");
				e.InputType = DataType.Int;

				e.ApplyElevScalar = e.Column.equalsIgnoreCase("Elevation");
				e.ApplyCoordScalar = e.Column.equalsIgnoreCase("Easting") || e.Column.equalsIgnoreCase("Northing");

				if (e.IsRec)
				{
					if (!m_recTable.column_exists(e.Column))
					{
						continue;
					}

					e.Valid = true;
					e.ColumnIndex = m_recTable.column_indexOfColumn(e.Column);
					e.InputType = m_recTable.column_type(e.ColumnIndex);
				}

				if (e.IsShot)
				{
					if (!m_shotTable.column_exists(e.Column))
					{
						continue;
					}

					e.Valid = true;
					e.ColumnIndex = m_shotTable.column_indexOfColumn(e.Column);
					e.InputType = m_shotTable.column_type(e.ColumnIndex);
				}

				if (e.IsTrace)
				{
					if (!m_traceTable.column_exists(e.Column))
					{
						continue;
					}
					e.Valid = true;
					e.ColumnIndex = m_traceTable.column_indexOfColumn(e.Column);
					e.InputType = m_traceTable.column_type(e.ColumnIndex);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected int m_currentFileID = -9999;
	protected RefractionStaticsProject.FileInfo m_fileInfo = null;
	protected Segy m_segy = null;
	protected int m_bytesPerTrace;
	protected ByteOrder m_fileByteOrder = ByteOrder.LITTLE_ENDIAN;
	protected int m_maxTracesPerChunk = 2000;
	protected int m_numValidWithinCurrentChunk = 0;
	protected int m_currentIndexWithinChunk;
	protected int m_currentIndexWithinFile;
	protected ByteBuffer m_buffer;
	protected int m_headerOffset;
	protected double m_coordScalar = 1;
	protected double m_elevScalar = 1;

	protected String m_outputFileName;

	/**
	 * Reads the elevation and coordinate scalars from bytes 69-70 and 71-72 of the current trace
	 * header; as in SEG-Y, a positive scalar multiplies and a negative one divides, kept here as a
	 * factor that table values are divided by. So -100 becomes 0.01 and an elevation of 123.45 is
	 * written as 12345; 0, 1 and -1 all give 1.
	 */
	protected void prepScalars()
	{
		try
		{
			m_coordScalar = 1.0;
			m_elevScalar = 1.0;
			int elevOffset = m_headerOffset + 68;
			int coordOffset = m_headerOffset + 70;

			int elevScalar = m_buffer.getShort(elevOffset);
			if (elevScalar > 1)  m_elevScalar = elevScalar;
			if (elevScalar < -1) m_elevScalar = -1.0 / elevScalar;

			int coordScalar = m_buffer.getShort(coordOffset);
			if (coordScalar > 1)  m_coordScalar = coordScalar;
			if (coordScalar < -1) m_coordScalar = -1.0 / coordScalar;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void work() throws Exception
	{
		try
		{
			// Make sure entry list has been prepped.
			//---------------------------------------
			if (!m_prepped) prepList();

			// Make sure database row is fully defined.
			//-----------------------------------------
			if (m_fileID < 0) return;

			// Make sure correct file is prepped for reading/writing.
			//-------------------------------------------------------
			if (m_currentFileID != m_fileID) prepNextFile();
			// prepNextFile leaves m_segy null when the file is unknown, not SEG-Y or fails to
			// open; because m_currentFileID already matches, the remaining rows of that file all
			// return here.
			if (m_segy == null)
			{
				System.out.println("Massive error = (m_segy == null)");
				return;
			}

			// The row must be the next trace in the file; on a mismatch the file is dropped and
			// its remaining rows return at the null check above.
			if (m_traceIndexWithinFile != m_currentIndexWithinFile)
			{
				System.out.println("m_traceIndexWithinFile != m_currentIndexWithinFile");
				m_segy = null;
				return;
			}

			// Prep header values.
			//--------------------
			m_headerOffset = m_bytesPerTrace * m_currentIndexWithinChunk;
			// The scalars come from the input trace header now in the buffer, so each trace uses
			// its own.
			prepScalars();

			// Values are read as int or as double according to the column type; a non-int value is
			// truncated after adding 0.1, so 4.95 gives 5 and 4.85 gives 4.
			for (SegyHeaderExportDialog.Entry e : m_list)
			{
				if (!e.Valid) continue;

				double dv = 0;
				int iv = 0;

				if (e.IsShot)
				{
					if (e.InputType == DataType.Int)
					{
						iv = m_shotTable.getInt(m_shotRow, e.ColumnIndex);
						dv = iv;
					}

					else
					{
						dv = m_shotTable.getDouble(m_shotRow, e.ColumnIndex);
						iv = (int) (dv + 0.1);
					}
				}
				if (e.IsTrace)
				{
					if (e.InputType == DataType.Int)
					{
						iv = m_traceTable.getInt(m_traceRow, e.ColumnIndex);
						dv = iv;
					}
					else
					{
						dv = m_traceTable.getFloat(m_traceRow, e.ColumnIndex);
						iv = (int) (dv + 0.1);
					}
				}

				if (e.IsRec)
				{
					if (e.InputType == DataType.Int)
					{
						iv = m_recTable.getInt(m_recRow, e.ColumnIndex);
						dv = iv;
					}

					else
					{
						dv = m_recTable.getDouble(m_recRow, e.ColumnIndex);
						iv = (int) (dv + 0.1);
					}
				}

				// Scaled values instead round to nearest by adding 0.5, for positive values.
				if (e.ApplyElevScalar)
				{
					dv /= m_elevScalar;
					iv = (int) (dv + 0.5);
				}

				if (e.ApplyCoordScalar)
				{
					dv /= m_coordScalar;
					iv = (int) (dv + 0.5);
				}

				// Entry offsets are 1-based header byte positions, hence the -1; only Short, Int
				// and Float types are written, any other type leaves the header unchanged.
				int offset = m_currentIndexWithinChunk * m_bytesPerTrace + e.Offset - 1;

				if (e.Type == DataType.Short)
				{
					m_buffer.putShort(offset, (short) iv);
				}
				else if (e.Type == DataType.Int)
				{
					m_buffer.putInt(offset, iv);
				}
				else if (e.Type == DataType.Float)
				{
					m_buffer.putFloat(offset, (float) (dv));
				}
			}

			// Write the buffer to disk if necessary.
			//---------------------------------------
			m_currentIndexWithinChunk++;
			m_currentIndexWithinFile++;

			// Nothing is written until the chunk's last trace has been patched.
			if (m_currentIndexWithinChunk < m_numValidWithinCurrentChunk) return;

			// Write the chunk after the file header at the position of its first trace.
			//--------------------------------------------------------------------------
			RandomAccessFile writer = new RandomAccessFile(m_outputFileName, "rw");
			// After the increments, m_currentIndexWithinFile minus the chunk count is the chunk's
			// first trace; after the first 2000 traces the write starts at byte 3600.
			writer.seek(3600L + (long) (m_currentIndexWithinFile - m_numValidWithinCurrentChunk) * m_bytesPerTrace);
			writer.write(m_buffer.array(), 0, m_numValidWithinCurrentChunk * m_bytesPerTrace);
			writer.close();

			m_currentIndexWithinChunk = 0;

			// Read the next chunk of traces or turn over to next file if no more traces.
			//---------------------------------------------------------------------------
			if (m_currentIndexWithinFile < m_segy.traceCount())
			{
				// Read next chunk of traces from file.
				//-------------------------------------
				long offset = 3600 + (long) m_currentIndexWithinFile * m_bytesPerTrace;
				// The next chunk starts where this one ended, and the last chunk is cut to the
				// traces left, so 4500 traces are read as 2000, 2000 and 500.
				RandomAccessFile reader = new RandomAccessFile(m_fileInfo.FullPath, "r");
				reader.seek(offset);
				m_numValidWithinCurrentChunk = m_maxTracesPerChunk;
				int lastIndex = m_currentIndexWithinFile + m_numValidWithinCurrentChunk - 1;
				if (lastIndex >= (int) m_segy.traceCount())
				{
					lastIndex = (int) m_segy.traceCount() - 1;
					m_numValidWithinCurrentChunk = lastIndex - m_currentIndexWithinFile + 1;
				}
				reader.read(m_buffer.array(), 0, m_numValidWithinCurrentChunk * m_bytesPerTrace);
				reader.close();
				return;
			}

			//---------------------------
			// If we made it here then we
			// need to move onto the next
			// file.
			//---------------------------
			m_segy = null;
			return;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Any failure is logged and leaves m_segy null, which makes work skip the rest of that file.
	 */
	protected void prepNextFile()
	{
		try
		{
			// Prep to start a new file.
			//--------------------------
			m_segy = null;
			m_currentFileID = m_fileID;
			m_fileInfo = m_project.getFileInfo(m_currentFileID);

			// Make sure file is a SEGY file.
			//-------------------------------
			if (m_fileInfo == null) return;
			if (!(m_fileInfo.SeismicFile instanceof Segy)) return;
			m_segy = (Segy) m_fileInfo.SeismicFile;
			if (m_segy == null) return;

			// Set some variables.
			//--------------------
			m_fileByteOrder = m_segy.binaryHeader().FileByteOrder;
			// This size, from the binary header, sets the buffer size and every file position used
			// for this file.
			m_bytesPerTrace = m_segy.binaryHeader().BytesPerTrace;

			// Create buffer multiple traces at a time.
			//-----------------------------------------
			int numBytesPerChunk = m_bytesPerTrace * m_maxTracesPerChunk;
			m_buffer = ByteBuffer_Shared.buffer(0, numBytesPerChunk);
			// The byte order makes getShort and the put calls read and write header fields in the
			// file's own order.
			m_buffer.order(m_fileByteOrder);

			// Copy the file header to the output file.
			//-----------------------------------------
			RandomAccessFile reader = new RandomAccessFile(m_fileInfo.FullPath, "r");
			reader.read(m_buffer.array(), 0, 3600);
                        // The output takes the input file's name in the output directory;
                        // setLength(0) truncates any earlier copy before the header is written.
                        m_outputFileName = m_outputDir + "/" + m_fileInfo.Name;

                        RandomAccessFile writer = new RandomAccessFile(m_outputFileName, "rw");
                        writer.setLength(0);
                        writer.write(m_buffer.array(), 0, 3600);
			writer.close();

			//-----------------------------------
			// Position the reader and read the
			// first chunk of trace data.
			//-----------------------------------
			m_currentIndexWithinChunk = 0;
			m_currentIndexWithinFile = 0;
			m_numValidWithinCurrentChunk = m_maxTracesPerChunk;
			int lastIndex = m_currentIndexWithinFile + m_numValidWithinCurrentChunk - 1;
			if (lastIndex >= (int) m_segy.traceCount())
			{
				lastIndex = (int) m_segy.traceCount() - 1;
				m_numValidWithinCurrentChunk = lastIndex - m_currentIndexWithinFile + 1;
			}

			// This read continues from where the header read stopped, filling the buffer with the
			// first traces.
			reader.read(m_buffer.array(), 0, m_numValidWithinCurrentChunk * m_bytesPerTrace);
			reader.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			m_segy = null;
		}
	}

}
