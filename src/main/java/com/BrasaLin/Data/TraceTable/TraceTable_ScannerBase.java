/*
 * Walks every row of a trace table and joins each row to its shot and receiver rows through
 * ID-to-row maps. It derives the midpoint, offset, azimuth and branch, evaluates the requested
 * column range selectors and polygon tests, then hands the prepared per-trace state to a
 * subclass's work() hook. scan() first caches column indexes from the project's shot, receiver and
 * trace tables and validates the selectors. It can pre-check the stored in-file trace indexes,
 * then runs the main loop, saves the trace table section and calls finishScan(). During work(),
 * the protected fields hold the current row's values.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.util.ArrayList;

/**
 * Subclasses supply work(), called once per trace row that has a known shot and receiver, and
 * finishScan(), called once after the loop.
 */
public abstract class TraceTable_ScannerBase
{

	protected RefractionStaticsProject m_project;

	protected HashMap_Integer m_shotMap;
	protected Table_Abstract m_shotTable;
	protected HashMap_Integer m_recMap;
	protected Table_Abstract m_recTable;

	protected BranchAssignment m_branchAssignment;
	protected int m_maxBranch;

	protected ITraceTableScannerMonitor m_monitor;
	protected ITraceTable m_traceTable;
	/**
	 * Current row of the trace table during scan(); work() reads further trace columns at this
	 * row.
	 */
	protected long m_traceRow;


	protected int m_indexFBP;
	/**
	 * -9999 marks an optional trace column that was not found; the loop reads a column only when
	 * its index is zero or more.
	 */
	protected int m_indexTraceIndex = -9999;
	protected int m_indexFileID = -9999;
	protected int m_indexChannel = -9999;

	protected int m_indexShotID;
	protected int m_indexRecID;

	protected int m_indexShotLine;
	protected int m_indexShotPoint;
	protected int m_indexShotX;
	protected int m_indexShotY;
	protected int m_indexShotZ;
	/**
	 * Stays -9999 when the shot table has no PointDepth column, and the shot depth is then taken
	 * as 0.0.
	 */
	protected int m_indexShotDepth;
	protected int m_indexShotKilled;


	protected int m_indexRecLine;
	protected int m_indexRecPoint;
	protected int m_indexRecX;
	protected int m_indexRecY;
	protected int m_indexRecZ;
	protected int m_indexRecKilled;



	/**
	 * Range filter on one column of the Trace, Shot or Receiver table; scan() resolves it to a
	 * column index and, for each matched trace, stores the value read and whether it lies within
	 * Minimum..Maximum.
	 */
	public static class ColumnSelector
	{
		public String Table;
		public String Column;
		public double Minimum;
		public double Maximum;

		// pre-processed
		public int ColumnIndex;
		public Table_Abstract TempTable;
		public boolean UseTraceTable = false;
		public boolean UseOffset = false;

		// results
		public double Value;
		public boolean Inside;
	}

	/**
	 * Selectors as added; only those scan() can resolve are copied to m_validSelectorList, which
	 * the getters and the loop use.
	 */
	protected ArrayList<ColumnSelector> m_requestedSelectorList = new ArrayList<>();
	protected ArrayList<ColumnSelector> m_validSelectorList = new ArrayList<>();

	protected Java2D_Polygon m_polygon;




	/**
	 * Queues a selector without checking the table or column; a null table or column is ignored,
	 * and the selector takes effect only after scan() finds its column.
	 */
	public void addColumnSelector(String tbl, String col, double min, double max)
	{
		try {
			if (tbl == null) return;
			if (col == null) return;

			ColumnSelector sel = new ColumnSelector();
			sel.Table = tbl;
			sel.Column = col;
			sel.Minimum = min;
			sel.Maximum = max;

			m_requestedSelectorList.add(sel);
		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Counts only validated selectors, so it is 0 before the first scan().
	 */
	public int getSelectorCount()
	{
		return m_validSelectorList.size();
	}


	public ColumnSelector getSelector(int index)
	{
		try
		{
			// An out-of-range index throws here; the error is logged and null is returned.
			return m_validSelectorList.get(index);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	public ColumnSelector getSelector(String tbl, String col)
	{
		try
		{
			if (tbl == null) return null;
			if (col == null) return null;
			// Matching ignores case and returns the first validated selector for the pair.
			for (ColumnSelector sel : m_validSelectorList)
			{
				if (tbl.equalsIgnoreCase(sel.Table) && col.equalsIgnoreCase(sel.Column))
					return sel;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return null;
	}



	abstract public void work() throws Exception;

	abstract public void finishScan() throws Exception;

	/**
	 * Set from the project polygon in scan(); when false, all six Check flags are cleared there
	 * and no polygon test runs.
	 */
	protected boolean m_polygonValid = false;
	public boolean CheckIfShotInsidePolygon = false;
	public boolean CheckIfShotOutsidePolygon = false;

	public boolean CheckIfRecInsidePolygon = false;
	public boolean CheckIfRecOutsidePolygon = false;

	public boolean CheckIfMidInsidePolygon = false;
	public boolean CheckIfMidOutsidePolygon = false;

	/**
	 * Refreshed per row only while the matching CheckIf...Inside flag is set; otherwise they keep
	 * their last value.
	 */
	protected boolean m_isShotInsidePolygon = false;
	protected boolean m_isRecInsidePolygon = false;
	protected boolean m_isMidInsidePolygon = false;

	protected int m_fileID = -99999;
	protected long m_traceIndexWithinFile = -99999;
	protected int m_shotID;
	protected int m_shotRow;
	protected double m_shotX;
	protected double m_shotY;
	protected double m_shotZ;
	protected double m_shotDepth;
	protected boolean m_shotKilled;
	protected int m_shotLine;
	protected int m_shotPoint;

	protected int m_recID;
	protected int m_recRow;
	protected double m_recX;
	protected double m_recY;
	protected double m_recZ;
	protected boolean m_recKilled;
	protected int m_recLine;
	protected int m_recPoint;

	protected double m_midX;
	protected double m_midY;

	protected double m_offset;
	protected double m_azimuth;

	protected float m_fbp;
	/**
	 * Keeps 0, or the previous row's branch, when the branch assignment's maxBranch is below 1.
	 */
	protected int m_branch = 0;
	protected int m_channel = 0;

	protected int m_indexInline = -9999;
	protected int m_indexCrossline = -9999;

	/**
	 * Updated only when the trace table has the bin column; otherwise it keeps this value for
	 * every row.
	 */
	protected int m_inlineBin = -9999999;
	protected int m_crosslineBin = -9999999;

	public void scan(ITraceTable traceTable, ITraceTableScannerMonitor monitor) throws Exception
	{

		try
		{
			// Runs the full scan without the in-file index pre-check.
			scan(traceTable, monitor, false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void scan(ITraceTable traceTable, ITraceTableScannerMonitor monitor, boolean preScan) throws Exception
	{

		try
		{
			m_traceTable = traceTable;
			m_project = RefractionStaticsProject.singleton();
			m_polygon = m_project.polygon();
			  m_polygonValid = m_polygon.valid();
			// A caller's Check flags have no effect without a valid polygon, since they are reset
			// here before the loop.
			if (!m_polygonValid)
			{
				CheckIfShotInsidePolygon = false;
				CheckIfShotOutsidePolygon = false;
				CheckIfRecInsidePolygon = false;
				CheckIfRecOutsidePolygon = false;
				CheckIfMidInsidePolygon = false;
				CheckIfMidOutsidePolygon = false;
			}

			m_branchAssignment = m_project.getDelayTimeData().branchAssignment();
			m_maxBranch = m_branchAssignment.maxBranch();

			m_shotMap = m_project.shotMap();
			m_shotTable = m_project.shotTable();
			// Shot and receiver column indexes are looked up once here so the per-row loop only
			// does indexed reads.
			m_indexShotX = m_shotTable.column_indexOfColumn("Easting");
			m_indexShotY = m_shotTable.column_indexOfColumn("Northing");
			m_indexShotZ = m_shotTable.column_indexOfColumn("Elevation");
			m_indexShotKilled = m_shotTable.column_indexOfColumn("Killed");
			m_indexShotLine = m_shotTable.column_indexOfColumn("LineNumber");
			m_indexShotPoint = m_shotTable.column_indexOfColumn("PointNumber");
			m_indexShotDepth = -9999;
			if (m_shotTable.column_exists("PointDepth"))
			{
				m_indexShotDepth = m_shotTable.column_indexOfColumn("PointDepth");
			}

			m_recMap = m_project.receiverMap();
			m_recTable = m_project.receiverTable();
			m_indexRecX = m_recTable.column_indexOfColumn("Easting");
			m_indexRecY = m_recTable.column_indexOfColumn("Northing");
			m_indexRecZ = m_recTable.column_indexOfColumn("Elevation");
			m_indexRecKilled = m_recTable.column_indexOfColumn("Killed");
			m_indexRecLine = m_recTable.column_indexOfColumn("LineNumber");
			m_indexRecPoint = m_recTable.column_indexOfColumn("PointNumber");


			if (m_traceTable.column_exists("Inline"))
			{
				m_indexInline = m_traceTable.column_indexOfColumn("Inline");
			}
			if (m_traceTable.column_exists("Crossline"))
			{
				m_indexCrossline = m_traceTable.column_indexOfColumn("Crossline");
			}
			m_indexShotID = m_traceTable.column_indexOfColumn("ShotID");
			m_indexRecID = m_traceTable.column_indexOfColumn("ReceiverID");
			m_indexFBP = m_traceTable.column_indexOfColumn("FBP_User");

			if (m_traceTable.column_exists("Channel"))
			{
				m_indexChannel = m_traceTable.column_indexOfColumn("Channel");
			}
			if (m_traceTable.column_exists("FileID"))
			{
				m_indexFileID = m_traceTable.column_indexOfColumn("FileID");
			}
			if (m_traceTable.column_exists("IndexInFile"))
			{
				m_indexTraceIndex = m_traceTable.column_indexOfColumn("IndexInFile");
			}

			// Each requested selector is reset and resolved against its table by a
			// case-insensitive name; one whose table or column is not found stays out of the valid
			// list. A Trace selector named Offset takes its value from the computed
			// source-receiver distance.
			for (ColumnSelector sel: m_requestedSelectorList)
			{
				sel.TempTable = null;
				sel.UseTraceTable = false;
				sel.UseOffset = false;

				if (sel.Table.equalsIgnoreCase("Trace"))
				{
					if (traceTable.column_exists(sel.Column))
					{
						sel.ColumnIndex = traceTable.column_indexOfColumn(sel.Column);
						sel.UseTraceTable = true;
						m_validSelectorList.add(sel);
					}

					if (sel.Column.equalsIgnoreCase("Offset"))
					{
						sel.UseOffset = true;
						m_validSelectorList.add(sel);
					}
				}

				if (sel.Table.equalsIgnoreCase("Shot"))
				{
					if (m_shotTable.column_exists(sel.Column))
					{
						sel.TempTable = m_shotTable;
						sel.ColumnIndex = m_shotTable.column_indexOfColumn(sel.Column);
						m_validSelectorList.add(sel);
					}

				}

				if (sel.Table.equalsIgnoreCase("Receiver"))
				{
					if (m_recTable.column_exists(sel.Column))
					{
						sel.TempTable = m_recTable;
						sel.ColumnIndex = m_recTable.column_indexOfColumn(sel.Column);
						m_validSelectorList.add(sel);
					}
				}
			}



			int numBad = 0;
			// This optional check counts rows whose stored IndexInFile differs from the row number
			// and only prints that count. Any error here is printed and the scan continues.
			if (preScan && m_indexTraceIndex >= 0)
			{
				try
				{
					m_traceRow = 0;
					while (m_traceRow < m_traceTable.rowCount())
					{


						// make sure that the filed trace index matches the loaded row
						long indexInFile = m_traceTable.getLong(m_traceRow, m_indexTraceIndex);
						if (indexInFile != m_traceRow)
							numBad++;


						m_traceRow++;
					}

					if (numBad >= 1)
					{
						System.out.println("numBad = " + numBad);
					}

				}
				catch (Exception errrr)
				{
					errrr.printStackTrace();
				}
			}



			m_traceRow = 0;
			while (m_traceRow < m_traceTable.rowCount())
			{
				// Missing optional trace columns leave the sentinels -9999 or -99999 for this row.
				m_channel = -9999;
				if (m_indexChannel >= 0)
				{
					m_channel = m_traceTable.getInt(m_traceRow, m_indexChannel);
				}

				m_fileID = -99999;
				if (m_indexFileID >= 0)
				{
					m_fileID = m_traceTable.getInt(m_traceRow, m_indexFileID);
				}
				m_traceIndexWithinFile = -9999;
				if (m_indexTraceIndex >= 0)
				{
					m_traceIndexWithinFile = m_traceTable.getLong(m_traceRow, m_indexTraceIndex);
				}

				if (m_indexCrossline >= 0)
				{
					m_crosslineBin = m_traceTable.getInt(m_traceRow, m_indexCrossline);
				}
				if (m_indexInline >= 0)
				{
					m_inlineBin = m_traceTable.getInt(m_traceRow, m_indexInline);
				}

				m_fbp = m_traceTable.getFloat(m_traceRow, m_indexFBP);

				m_shotID = m_traceTable.getInt(m_traceRow, m_indexShotID);
				m_recID = m_traceTable.getInt(m_traceRow, m_indexRecID);
				// Rows whose shot or receiver ID is not in the project maps get no derived values
				// and no work() call.
				if (m_recMap.containsKey(m_recID) && m_shotMap.containsKey(m_shotID))
				{
					m_recRow = m_recMap.get(m_recID);
					m_shotRow = m_shotMap.get(m_shotID);

					m_recLine = m_recTable.getInt(m_recRow, m_indexRecLine);
					m_recPoint = m_recTable.getInt(m_recRow, m_indexRecPoint);

					m_recX = m_recTable.getDouble(m_recRow, m_indexRecX);
					m_recY = m_recTable.getDouble(m_recRow, m_indexRecY);
					m_recZ = m_recTable.getDouble(m_recRow, m_indexRecZ);
					m_recKilled = m_recTable.getBool(m_recRow, m_indexRecKilled);

					m_shotLine = m_shotTable.getInt(m_shotRow, m_indexShotLine);
					m_shotPoint = m_shotTable.getInt(m_shotRow, m_indexShotPoint);

					m_shotX = m_shotTable.getDouble(m_shotRow, m_indexShotX);
					m_shotY = m_shotTable.getDouble(m_shotRow, m_indexShotY);
					m_shotZ = m_shotTable.getDouble(m_shotRow, m_indexShotZ);

					m_shotKilled = m_shotTable.getBool(m_shotRow, m_indexShotKilled);
					if (m_indexShotDepth >= 0)
					{
						m_shotDepth = m_shotTable.getDouble(m_shotRow, m_indexShotDepth);
					}
					else
					{
						m_shotDepth = 0.0;
					}

					// Example: shot at (100, 200) and receiver at (300, 400) give midpoint (200,
					// 300).
					m_midX = 0.5 * (m_recX + m_shotX);
					m_midY = 0.5 * (m_recY + m_shotY);

					double dx = m_recX - m_shotX;
					double dy = m_recY - m_shotY;
					// Horizontal distance only; elevations are not used. With dx = 3 and dy = 4
					// the offset is 5.
					m_offset = Math.sqrt((dx * dx) + (dy * dy));
					m_azimuth = 0.0;
					// Azimuth stays 0 for offsets up to 0.1; otherwise atan2 gives radians from
					// the easting axis, e.g. atan2(4, 3) is about 0.927.
					if (m_offset > 0.1)
					{
						m_azimuth = Math.atan2(dy, dx);
					}

					if (m_maxBranch >= 1)
					{
						m_branch = m_branchAssignment.getBranch(m_midX, m_midY, m_offset);
					}


					// The value comes from a shot or receiver column at the joined row, a trace
					// column at the current row, or the offset; the offset is checked last and so
					// takes precedence.
					for (ColumnSelector sel : m_validSelectorList)
					{
						if (sel.TempTable == m_shotTable)
						{
							sel.Value = m_shotTable.getDouble(m_shotRow, sel.ColumnIndex);
						}

						if (sel.TempTable == m_recTable)
						{
							sel.Value = m_recTable.getDouble(m_recRow, sel.ColumnIndex);
						}

						if (sel.UseTraceTable)
						{
							sel.Value = traceTable.getFloat(m_traceRow, sel.ColumnIndex);
						}

						if (sel.UseOffset)
						{
							sel.Value = m_offset;
						}


						// The bounds are widened by 1e-10 so values at a limit after rounding
						// still count; e.g. with Maximum 200, a value of 200.00000000005 is
						// Inside.
						double min = sel.Minimum - 0.0000000001;
						double max = sel.Maximum + 0.0000000001;
						boolean isVal = (sel.Value >= min) && (sel.Value <= max);
						sel.Inside = isVal;

					}


					if (m_polygonValid)
					{
						if (CheckIfShotInsidePolygon)
						{
							m_isShotInsidePolygon = m_polygon.contains(m_shotX, m_shotY);
						}

						if (CheckIfRecInsidePolygon)
						{

							m_isRecInsidePolygon = m_polygon.contains(m_recX, m_recY);
						}

						if (CheckIfMidInsidePolygon)
						{
							m_isMidInsidePolygon = m_polygon.contains(m_midX, m_midY);
						}

					}

					// The subclass hook runs only after every derived field and selector result
					// for this row is set.
					work();

					// Progress is reported only on every 50000th row that reached work(); e.g. row
					// 100000 of 400000 reports 25.0.
					if (m_traceRow % 50000 == 0)
					{
						long numRows = m_traceTable.rowCount();
						double percent = 100.0 * m_traceRow / numRows;
						if (monitor != null)
						{
							monitor.setPercentDone(percent);
						}
					}
				}

				m_traceRow++;
			}

			// Saves the trace table's current section before the subclass's finishScan() runs.
			m_traceTable.saveCurrentSection();
			finishScan();

		}

		catch (Exception error)
		{
			// Errors are logged and rethrown, so finishScan() is skipped when the loop fails.
			ExceptionMonitor.add(error);
			throw error;
		}

	}


}
