/*
 * Writes first-break picks to one text file per seismic file, named after the file's full path
 * with .sup appended. Rows are expected grouped by file and shot: on a file change the previous
 * writer is closed and a new file with an asterisk comment header is started, a D line with shot
 * line and point is written whenever those change, and each trace adds a V line holding its pick
 * rounded to a whole number, or an empty V line when the pick is not positive. finishScan closes
 * the last file.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceTable_Scanner_SeisupPickExport extends TraceTable_ScannerBase
{
	public int ColumnIndex = -9999;
	public float Value = -9999;
	public boolean RequireOutsideBranch = false;

	public TraceTable_Scanner_SeisupPickExport() throws Exception
	{
	}


	// TraceTable_ScannerBase overrides.
	//----------------------------------
	@Override
	public void finishScan() throws Exception
	{
		try
		{
			if (m_writer != null) m_writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	//------------------------------------
	// Manage file structure.
	//------------------------------------
	protected int m_currentFileID = -9999;
	protected boolean m_prepped = false;
	protected int m_indexShotLine;
	protected int m_indexShotPoint;
	protected int m_currentLine = -999;
	protected int m_currentPoint = -999;

	protected BufferedWriter m_writer;
	/**
	 * D lines hold line and point in two 8-wide fields and V lines the pick in one 12-wide field;
	 * m_formatE is the V marker padded with spaces for a missing pick.
	 */
	protected String m_formatD = "D  %8d%8d";
	protected String m_formatV = "V  %12d";
	protected String m_formatE = "V               ";
	protected String m_outputFileName;

	@Override
	public void work() throws Exception
	{
		try
		{
			// Look up the shot line and point columns once.
			//----------------------------------------------
			if (!m_prepped)
			{
				m_prepped = true;
				// The column indices are looked up once, on the first row, and reused for every
				// file.
				m_indexShotLine = m_shotTable.column_indexOfColumn("LineNumber");
				m_indexShotPoint = m_shotTable.column_indexOfColumn("PointNumber");
			}

			// Make sure database row is fully defined.
			//-----------------------------------------
			if (m_fileID < 0) return;

			if (m_currentFileID != m_fileID)
			{
				// The previous file's writer is closed before the next opens, so each file is
				// finished as soon as its rows end.
				if (m_writer != null) m_writer.close();
				prepNextFile();
			}

			// A null writer means the file has no file info or could not be opened; its rows are
			// skipped.
			if (m_writer == null) return;

			//------------------------------
			// At this point we should be on
			// track. See if we need to write
			// a new D line to our file.
			//------------------------------
			int shotLine = m_shotTable.getInt(m_shotRow, m_indexShotLine);
			int shotPoint = m_shotTable.getInt(m_shotRow, m_indexShotPoint);

			if (shotLine != m_currentLine || shotPoint != m_currentPoint)
			{
				m_currentLine = shotLine;
				m_currentPoint = shotPoint;
				m_writer.write(String.format(m_formatD, m_currentLine, m_currentPoint));
				m_writer.newLine();
			}

			if (m_fbp > 0)
			{
				// A pick of 123.6 is written as 124; zero or negative picks count as missing.
				m_writer.write(String.format(m_formatV, (int)(0.5f + m_fbp)));
				m_writer.newLine();
			}
			else
			{
				m_writer.write(m_formatE);
				m_writer.newLine();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	//--------------------
	//
	// Scanner routines
	//
	//--------------------
	protected RefractionStaticsProject.FileInfo m_fileInfo = null;

	protected void prepNextFile()
	{
		try
		{
			// Reinitialize values.
			//---------------------
			m_currentLine = -999;
			m_currentPoint = -999;
			m_writer = null;

			// Prep to start a new file.
			//--------------------------
			m_currentFileID = m_fileID;
			m_fileInfo = m_project.getFileInfo(m_currentFileID);

			// Make sure file info exists.
			//----------------------------
			if (m_fileInfo == null)
			{
				return;
			}

			// Create writer for file.
			//------------------------
			Date date = new Date();
			// Date.toString gives the local date and time in the platform's default format.
			String dateCreated = date.toString();

			String fileName = m_fileInfo.FullPath + ".sup";
			m_writer = new BufferedWriter(new FileWriter(fileName));
			m_writer.write("****************************************");
			m_writer.newLine();
			m_writer.write("*             Qualavo export");
			m_writer.newLine();
			m_writer.write("*      " + dateCreated);
			m_writer.newLine();
			m_writer.write("*");
			m_writer.newLine();
			m_writer.write("* AREA  ?????           LINE  ????????? ");
			m_writer.newLine();
			m_writer.write("* NAME  Picks_01        TYPE  AFS1B ");
			m_writer.newLine();
			m_writer.write("*");
			m_writer.newLine();
			m_writer.write("*");
			m_writer.newLine();
			m_writer.write("* DIMENSIONS            COLUMNS ");
			m_writer.newLine();
			m_writer.write("* SLIN                   3 - 10");
			m_writer.newLine();
			m_writer.write("* SBIN                  12 - 19");
			m_writer.newLine();
			m_writer.write("*");
			m_writer.newLine();
			m_writer.write("* VECTORS               COLUMNS");
			m_writer.newLine();
			m_writer.write("* Time (ms.)             3 - 14");
			m_writer.newLine();
			m_writer.write("*");
			m_writer.newLine();
			m_writer.write("****************************************");
			m_writer.newLine();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			m_writer = null;
		}
	}

}
