/*
 * Writes one text line per scanned trace to a caller-supplied writer, pairing a value from one
 * chosen trace column with shot and receiver identifiers in a layout picked by constructor flags.
 * The base scan supplies the joined shot and receiver rows. work() applies the killed-station and
 * negative-value rules, then formats and writes the line. finishScan() does nothing, so flushing
 * and closing the writer stay with the caller.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;

public class TraceTable_Scanner_AsciiCoordExport extends TraceTable_ScannerBase
{
	protected int m_indexCol;

	protected BufferedWriter m_writer;
	protected boolean m_setKilledToInvalid;
	protected boolean m_excludeInvalid;
	protected boolean m_ffid;
	protected boolean m_ffidPoint;
	protected boolean m_coords;
	protected boolean m_combined;
	protected boolean m_separate;


	/**
	 * Resolves the exported column once; a failure is only logged, leaving the object built with
	 * whichever fields were already set.
	 */
	public TraceTable_Scanner_AsciiCoordExport(ITraceTableScannerMonitor monitor, ITraceTable traceTable , BufferedWriter writer, String col, boolean overwriteInvalid, boolean excludeInvalid,
											   boolean coords, boolean ffid, boolean ffidPoint, boolean combined, boolean separate)
	{
		try
		{
			m_coords = coords;
			m_ffid = ffid;
			m_ffidPoint = ffidPoint;
			m_combined = combined;
			m_separate = separate;
			m_setKilledToInvalid = overwriteInvalid;
			m_excludeInvalid = excludeInvalid;
			m_monitor = monitor;
			m_writer = writer;
			m_indexCol = traceTable.column_indexOfColumn(col);

		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

	}

	@Override
	public void finishScan() throws Exception
	{


	}

	/**
	 * Looked up lazily in work() on first use.
	 */
	protected int m_indexFFID = -9999;
	protected int m_indexChannel = -9999;

	@Override
	public void work() throws Exception
	{


		try
		{
			float v = m_traceTable.getFloat(m_traceRow, m_indexCol);

			// A trace with a killed shot or receiver gets -9999 when overwriteInvalid is set, and
			// is dropped outright when excludeInvalid is set.
			if (m_shotKilled || m_recKilled)
			{

				if (m_setKilledToInvalid)
				{
					v = -9999;
				}

				if (m_excludeInvalid)
				{
					return;
				}
			}

			// With excludeInvalid, any negative value, including -9999, is skipped.
			if (v < 0 && m_excludeInvalid)
			{
				return;
			}

			// The layouts are checked in order and each one overwrites s, so the last set flag
			// wins: separate over combined over ffidPoint over ffid over coords. With none set, an
			// empty line is written.
			String s = "";


			if (m_coords)
			{
				// Coordinates are truncated by the int cast, e.g. 1234.9 becomes 1234.
				s = String.format("%12d %12d %12d %12d %f", (int)m_shotX, (int)m_shotY, (int)m_recX, (int)m_recY, v);
			}
			if (m_ffid)
			{
				if (m_indexFFID < 0)
				{
					m_indexFFID = m_shotTable.column_indexOfColumn("FFID");
				}
				if (m_indexChannel < 0)
				{
					m_indexChannel = m_traceTable.column_indexOfColumn("Channel");
				}
				int ffid = m_shotTable.getInt(m_shotRow, m_indexFFID);
				int chan = m_traceTable.getInt(m_traceRow, m_indexChannel);
				s = String.format("%12d %12d        %f", ffid, chan, v);
			}

			if (m_ffidPoint)
			{
				if (m_indexFFID < 0)
				{
					m_indexFFID = m_shotTable.column_indexOfColumn("FFID");
				}
				int ffid = m_shotTable.getInt(m_shotRow, m_indexFFID);
				s = String.format("%12d %12d        %f", ffid, m_recPoint, v);
			}

			if (m_combined)
			{
				if (m_indexShotPoint < 0)
				{
					m_indexShotPoint = m_shotTable.column_indexOfColumn("PointNumber");
				}
				if (m_indexRecPoint < 0)
				{
					m_indexRecPoint = m_recTable.column_indexOfColumn("PointNumber");
				}
				int shotPoint = m_shotTable.getInt(m_shotRow, m_indexShotPoint);
				int recPoint = m_recTable.getInt(m_recRow, m_indexRecPoint);
				s = String.format("%12d %12d        %f", shotPoint, recPoint, v);
			}

			if (m_separate)
			{
				if (m_indexShotLine < 0)
				{
					m_indexShotLine = m_shotTable.column_indexOfColumn("LineNumber");
				}
				if (m_indexShotPoint < 0)
				{
					m_indexShotPoint = m_shotTable.column_indexOfColumn("PointNumber");
				}
				if (m_indexRecLine < 0)
				{
					m_indexRecLine = m_recTable.column_indexOfColumn("LineNumber");
				}
				if (m_indexRecPoint < 0)
				{
					m_indexRecPoint = m_recTable.column_indexOfColumn("PointNumber");
				}
				int shotLine = m_shotTable.getInt(m_shotRow, m_indexShotLine);
				int shotPoint = m_shotTable.getInt(m_shotRow, m_indexShotPoint);
				int recLine = m_recTable.getInt(m_recRow, m_indexRecLine);
				int recPoint = m_recTable.getInt(m_recRow, m_indexRecPoint);
				s = String.format("%12d %12d %12d %12d %f", shotLine, shotPoint, recLine, recPoint, v);
			}

			m_writer.write(s);
			m_writer.newLine();

		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}


	}


}
