package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.util.ArrayList;

/**
 * Base class for code that makes a pass over all of the traces in a trace
 * data table ({@link #traceTable}). Callers instantiate this class, call
 * {@link #addRange(String, String, double, double)} one or more times to select
 * which traces will be used in the scan, then call {@link #scan(ITraceTable, ITraceTableScannerMonitor)}
 * to initiate the scan. The scanner calls the {@link #processTrace()}
 * method once for every trace whose shot and receiver keys are found.
 * <p>
 * Derived classes are responsible for implementing the {@link #processTrace()} and
 * {@link #finish()} methods.
 * </p>
 */
public abstract class AbstractTraceScanner
	{
	/** The refraction project used by the current scan */
	protected RefractionProject refraction;

	/** Map of shot key numbers to rows of the {@link #shotTableRef} */
	protected HashMap_Integer shotIndex;

	/** A reference to the {@link RefractionProject#shotTable()} */
	protected Table_Abstract shotTableRef;

	/** Map of receiver key numbers to rows of the {@link #receiverTableRef} */
	protected HashMap_Integer receiverIndex;

	/** A reference to the {@link RefractionProject#receiverTable()} */
	protected Table_Abstract receiverTableRef;

	/** The delay time settings of the project */
	protected DelayTimeSettings delayTime;

	/** The delay time count; delay lookups are skipped when it is below one */
	protected int delayTimeCount;

	/** A progress monitor */
	protected ITraceTableScannerMonitor monitor;

	/** The trace table being scanned */
	protected ITraceTable traceTable;

	private static int[] sentinel;

	private static final String[] STRINGS;

	public static void setSentinel(int[] value)
		{
		sentinel = value;
		}

	public static int[] getSentinel()
		{
		return sentinel;
		}

	static
		{
		//Decodes the string table
		String[] decoded = new String[32];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		setSentinel(null);
		char chunkLength = '\u0007';
		int position = -1;
		int key = 62;
		int stage = -1;

		while (true)
			{
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();

			for (int index = 0; index < chars.length; index++)
				{
				int mask;
				switch (index % 7)
					{
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 28;
					break;
				case 5:
					mask = 29;
					break;
				default:
					mask = 13;
					break;
					}

				chars[index] = (char) (chars[index] ^ (key ^ mask));
				}

			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < packedLength)
				{
				chunkLength = packed.charAt(position);
				continue;
				}

			if (stage == 0)
				{break;}

			//Switch to the second packed block
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			position = -1;
			key = 101;
			stage = 0;
			}

		STRINGS = decoded;
		}

    /** Set if the project region exists, to filter by region */
	protected boolean hasRegion;

	/** Set to check whether the current shot lies inside the {@link #region} */
	public boolean filterShotsByRegion = false;

	/** Shot region flag; cleared when there is no region */
	public boolean useRegionI = false;

	/** Set to check whether the current receiver lies inside the {@link #region} */
	public boolean filterReceiversByRegion = false;

	/** Receiver region flag; cleared when there is no region */
	public boolean useRegionK = false;

	/** Set to check whether the current midpoint lies inside the {@link #region} */
	public boolean filterMidpointsByRegion = false;

	/** Midpoint region flag; cleared when there is no region */
	public boolean useRegionM = false;

	/** Set when the current shot is inside the {@link #region}*/
	protected boolean shotInRegion = false;

	/** Set when the current receiver is inside the {@link #region}*/
	protected boolean receiverInRegion = false;

	/** Set when the current midpoint is inside the {@link #region}*/
	protected boolean midpointInRegion = false;

	/** The region used for the inside checks */
	protected PaintablePolygon region;

	/** The list of value ranges that restrict the traces that will be processed */
	protected ArrayList<ColumnRange> ranges = new ArrayList<ColumnRange>();

	/** The active list of value ranges that restrict the traces that will be processed */
	protected ArrayList<ColumnRange> activeRanges = new ArrayList<ColumnRange>();

	/** The row index currently being processed */
	protected long rowIndex;

	/** The sequence number value for the current trace. If this is not used it is -99999 */
	protected int sequenceValue = -99999;

	/** The time value for the current trace. During a scan it is -9999 when the column is missing */
	protected long timeValue = -99999;

	/** Auxillary column index. if not used = -9999 */
	protected int auxColumn = -9999;

	/** Index column index. if not used = -9999 */
	protected int indexColumn = -9999;

	/** The aux value for the current record, starts at -9999999 */
	protected int auxValue = -9999999;

	/** The index value for the current record, starts at -9999999 */
	protected int indexValue = -9999999;

	/** The current shot key being processed */
	protected int shotKey;

	/** The current shot row being processed */
	protected int shotRow;

	/** The current shot x coordinate */
	protected double shotX;

	/** The current shot y coordinate */
	protected double shotY;

	/** The current shot z coordinate */
	protected double shotZ;

	/** The current shot depth */
	protected double shotDepth;

	/** The current shot flag */
	protected boolean shotFlag;

	/** The current shot line number */
	protected int shotLine;

	/** The current shot point number */
	protected int shotPoint;

	/** The current receiver key being processed */
	protected int receiverKey;

	/** The current receiver row being processed */
	protected int receiverRow;

	/** The current receiver x coordinate */
	protected double receiverX;

	/** The current receiver y coordinate */
	protected double receiverY;

	/** The current receiver z coordinate */
	protected double receiverZ;

	/** The current receiver flag */
	protected boolean receiverFlag;

	/** The current receiver line number */
	protected int receiverLine;

	/** The current receiver point number */
	protected int receiverPoint;

	/** The current x coordinate of the current trace midpoint */
	protected double midpointX;

	/** The current y coordinate of the current trace midpoint */
	protected double midpointY;

	/** The current trace offset */
	protected double offset;

	/** The current trace azimuth in radians */
	protected double azimuth;

	/** The number value for the current trace. During a scan it is -9999 when the column is missing */
	protected int traceNumber = 0;

	/** The trace amplitude value */
	protected float amplitude;

	/** The index number of the current delay time */
	protected int delayIndex = 0;  // 0 if there are no delay times.

	//The data-table column indexes */
	protected int amplitudeColumn;
	protected int timeColumn = -9999;
	protected int sequenceColumn = -9999;
	protected int traceNumberColumn = -9999;
	protected int shotColumn;
	protected int receiverColumn;

    protected int shotLineColumn;
	protected int shotPointColumn;

	protected int shotXColumn;
	protected int shotYColumn;
	protected int shotZColumn;
	protected int shotDepthColumn;

	protected int shotFlagColumn;

	protected int receiverLineColumn;
	protected int receiverPointColumn;

	protected int receiverXColumn;
	protected int receiverYColumn;
	protected int receiverZColumn;
	protected int receiverFlagColumn;

	/**
	 * Class used internally to store information about the
	 * custom table value ranges  */
    public static class ColumnRange
		{
		/** The name of the table */
		public String name;

		/** The name of the column */
		public String column;

		/** The miminum value to include */
		public double min;

		/** The maximum value to include */
		public double max;

		//Internal data
		public int columnIndex;
		public Table_Abstract table;
		public boolean isTraceColumn = false;
		public boolean isMidpointColumn = false;
		public double value;
		public boolean inRange;
		}

	/**
	 * Constructor for {@link AbstractTraceScanner} */
	public AbstractTraceScanner()
		{
		hasRegion = false;

		//Marks the sentinel when the project has none
		if (RefractionProject.getSentinel() == null)
			{setSentinel(new int[3]);}
		}

	/**
	 * Adds another value range on the contents of the {@link #traceTable},
	 * {@link #receiverTableRef} or {@link #shotTableRef}. When a scan starts, the named columns
	 * are searched for and the indexes are put into the {@link ColumnRange#columnIndex}
	 * field.
	 *
	 * @param name - The table where the column is located
	 * @param column - The name of the column to use as a range on
	 * @param min - The minimum value for the range
	 * @param max - The maximum value for the range
	 */
	public void addRange(String name, String column, double min, double max)
		{
		try
			{
			if ((name == null) || (column == null))
				{
				return;
				}

	        ColumnRange range = new ColumnRange();
			range.name = name;
			range.column = column;
			range.min = min;
			range.max = max;

			ranges.add(range);
			}
		catch (Exception ex)
			{ExceptionMonitor.add(ex);}
		}

	/**
	 * Alias of {@link #activeRanges}.{@link ArrayList#size() size()}
	 *
	 * @return The number of active (ones that exist), range objects.
	 */
	public int rangeCount()
		{
		return activeRanges.size();
		}

	/**
	 * Retrieves an active range object at the given index.
	 * @param index - The index to retrieve the range at
	 *
	 * @return The range if the index is valid otherwise it is null
	 */
	public ColumnRange getRange(int index)
		{
		try
			{return activeRanges.get(index);}
		catch (Exception ex)
			{ExceptionMonitor.add(ex);}

		return null;
		}

	/**
	 * Search for a range object based on a table name and the name of a column.
	 * @param name - Included in the search. The table name that should contain the column
	 * @param column - Included in the search. The name of the column to find*/
	public ColumnRange findRange(String name, String column)
		{
		try
			{
			if ((name == null) || (column == null))
				{return null;}

			for (ColumnRange range : activeRanges)
				{
				if (name.equalsIgnoreCase(range.name))
				if (column.equalsIgnoreCase(range.column))
					{return range;}
				}
			}
		catch (Exception ex)
			{ExceptionMonitor.add(ex);}

		return null;
		}

	/**
	 * Called by the {@link #scan(ITraceTable, ITraceTableScannerMonitor)} method for
	 * every trace whose shot and receiver are found. The trace value fields are available as
	 * fields in this class.
	 */
	public abstract void processTrace() throws Exception;

	/**
	 * Called at the end of the {@link #scan(ITraceTable, ITraceTableScannerMonitor)} method
	 * as a chance for the derived class to clean up and finalize the results.
	 */
	public abstract void finish() throws Exception;

	/**
	 * Same as {@link #scanTrace(ITraceTable, ITraceTableScannerMonitor, boolean)}
	 * but without the up-front row check.
	 *
	 * @param table - The trace table to scan
	 * @param monitor - A monitoring object that tracks progress of the scan. This may be null
	 *                  if you do not need to monitor the the progress of the scan. If it is used,
	 *                  its {@link ITraceTableScannerMonitor#setPercentDone(double)} will be called
	 *                  as the scan progresses.
	 * */
	public void scan(final ITraceTable table,
					 final ITraceTableScannerMonitor monitor) throws Exception
		{
		try
			{
			scanTrace(table, monitor, false);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			throw ex;
			}
		}

	/**
	 * The main method used to make a pass over all of the traces. This method
	 * <ul>
	 * <li>Gets the {@link RefractionProject#shotTable()} and its shot key index and finds the shot column indexes</li>
	 * <li>Gets the {@link RefractionProject#receiverTable()} and its receiver key index and finds the receiver column indexes</li>
	 * <li>Determines the column indexes of the trace fields in the trace table</li>
	 * <li>Finds the column indexes for the ranges and puts the existing ones in the {@link #activeRanges} list</li>
	 * <li>Iterates over all of the traces in the trace table
	 *     (in the order which they are listed), looking up supporting shot and receiver
	 *     records and then calling the {@link #processTrace()} method.</li>
	 * </ul>
	 *
	 * @param table - The trace table to scan
	 * @param monitor - A monitoring object that tracks progress of the scan. This may be null
	 *                  if you do not need to monitor the the progress of the scan. If it is used,
	 *                  its {@link ITraceTableScannerMonitor#setPercentDone(double)} will be called
	 *                  as the scan progresses.
	 * @param countRows - Set to count the rows whose time value differs from the row index and print the count.
	 */
	public void scanTrace(final ITraceTable table,
		 				  final ITraceTableScannerMonitor monitor,
		 				  final boolean countRows) throws Exception
		{
		try
			{
			traceTable = table;

			refraction = RefractionProject.getCurrent();
			region = refraction.getRegion();
			hasRegion = region.isDefined();

			if (!hasRegion)
				{
				filterShotsByRegion = false;
				useRegionI = false;

				filterReceiversByRegion = false;
				useRegionK = false;

				filterMidpointsByRegion = false;
				useRegionM = false;
				}

			//Get the delay time
			delayTime = refraction.getDelayTimes().getSettings();
			delayTimeCount = delayTime.getTableCount();

			//Get reference to the shots and find the indexes of
			//each one of the data column
			shotIndex = refraction.getShotIndex();
	        shotTableRef = refraction.shotTable();
			shotXColumn = shotTableRef.column_indexOfColumn(STRINGS[19]);
			shotYColumn = shotTableRef.column_indexOfColumn(STRINGS[7]);
			shotZColumn = shotTableRef.column_indexOfColumn(STRINGS[17]);
			shotFlagColumn = shotTableRef.column_indexOfColumn(STRINGS[6]);
			shotLineColumn = shotTableRef.column_indexOfColumn(STRINGS[25]);
			shotPointColumn = shotTableRef.column_indexOfColumn(STRINGS[12]);

			shotDepthColumn = -9999;
			if (shotTableRef.column_exists(STRINGS[28]))
				{shotDepthColumn = shotTableRef.column_indexOfColumn(STRINGS[14]);}

			//Get reference to the receivers and find the indexes of each one of the data column
			receiverIndex = refraction.getReceiverIndex();
	        receiverTableRef = refraction.receiverTable();
			receiverXColumn = receiverTableRef.column_indexOfColumn(STRINGS[27]);
			receiverYColumn = receiverTableRef.column_indexOfColumn(STRINGS[8]);
			receiverZColumn = receiverTableRef.column_indexOfColumn(STRINGS[30]);
			receiverFlagColumn = receiverTableRef.column_indexOfColumn(STRINGS[23]);
			receiverLineColumn = receiverTableRef.column_indexOfColumn(STRINGS[9]);
			receiverPointColumn = receiverTableRef.column_indexOfColumn(STRINGS[10]);

			//Optional trace columns
			if (traceTable.column_exists(STRINGS[5]))
				{indexColumn = traceTable.column_indexOfColumn(STRINGS[29]);}

			if (traceTable.column_exists(STRINGS[21]))
				{auxColumn = traceTable.column_indexOfColumn(STRINGS[18]);}

			shotColumn = traceTable.column_indexOfColumn(STRINGS[31]);
			receiverColumn = traceTable.column_indexOfColumn(STRINGS[13]);
			amplitudeColumn = traceTable.column_indexOfColumn(STRINGS[22]);

			if (traceTable.column_exists(STRINGS[11]))
				{traceNumberColumn = traceTable.column_indexOfColumn(STRINGS[0]);}

			if (traceTable.column_exists(STRINGS[15]))
				{sequenceColumn = traceTable.column_indexOfColumn(STRINGS[24]);}

			if (traceTable.column_exists(STRINGS[4]))
				{timeColumn = traceTable.column_indexOfColumn(STRINGS[26]);}

			//Check the table ranges that are being used to see which ones exist
			for (ColumnRange range : ranges)
				{
				range.table = null;
				range.isTraceColumn = false;
				range.isMidpointColumn = false;

				if (range.name.equalsIgnoreCase(STRINGS[1]))
					{
					if (traceTable.column_exists(range.column))
						{
						range.columnIndex = traceTable.column_indexOfColumn(range.column);
						range.isTraceColumn = true;
						activeRanges.add(range);
						}

					if (range.column.equalsIgnoreCase(STRINGS[20]))
						{
						range.isMidpointColumn = true;
						activeRanges.add(range);
						}
					}

				if (range.name.equalsIgnoreCase(STRINGS[3]))
					{
					if (shotTableRef.column_exists(range.column))
						{
						range.table = shotTableRef;
						range.columnIndex = shotTableRef.column_indexOfColumn(range.column);
						activeRanges.add(range);
						}
					}

				if (range.name.equalsIgnoreCase(STRINGS[2]))
					{
					if (receiverTableRef.column_exists(range.column))
						{
						range.table = receiverTableRef;
						range.columnIndex = receiverTableRef.column_indexOfColumn(range.column);
						activeRanges.add(range);
						}
					}
				}

			//Optionally count the rows whose time value differs from the row index
			int mismatchCount = 0;

			if (countRows && timeColumn >= 0)
				{
				try
					{
					for (rowIndex = 0; rowIndex < traceTable.rowCount(); rowIndex++)
						{
						long traceTime = traceTable.getLong(rowIndex, timeColumn);
						if (traceTime != rowIndex)
							{
							mismatchCount++;
							}
						}

					if (mismatchCount >= 1)
						{System.out.println(STRINGS[16] + mismatchCount);}
					}
				catch (Exception ex)
					{ex.printStackTrace();}
				}

			//Scan in the traces in one pass
			for (rowIndex = 0; rowIndex < traceTable.rowCount(); rowIndex++)
				{
				//Start out blank with the trace parameters
				traceNumber = -9999;
				if (traceNumberColumn >= 0) {traceNumber = traceTable.getInt(rowIndex, traceNumberColumn);}

				sequenceValue = -99999;
				if (sequenceColumn >= 0) {sequenceValue = traceTable.getInt(rowIndex, sequenceColumn);}

				timeValue = -9999;
				if (timeColumn >= 0) {timeValue = traceTable.getLong(rowIndex, timeColumn);}

				if (auxColumn >= 0) {auxValue = traceTable.getInt(rowIndex, auxColumn);}

				if (indexColumn >= 0) {indexValue = traceTable.getInt(rowIndex, indexColumn);}

				amplitude = traceTable.getInt(rowIndex, amplitudeColumn);

				shotKey = traceTable.getInt(rowIndex, shotColumn);
				receiverKey = traceTable.getInt(rowIndex, receiverColumn);

				//Find the matching shot and receiver key records
				if (!receiverIndex.containsKey(receiverKey))
					{continue;}

				if (!shotIndex.containsKey(shotKey))
					{continue;}

				receiverRow = receiverIndex.get(receiverKey); 
				shotRow = shotIndex.get(shotKey);

				//Pull out the shot and receiver parameters
				receiverLine = receiverTableRef.getInt(receiverRow, receiverLineColumn);
				receiverPoint = receiverTableRef.getInt(receiverRow, receiverPointColumn);

				receiverX = receiverTableRef.getDouble(receiverRow, receiverXColumn);
				receiverY = receiverTableRef.getDouble(receiverRow, receiverYColumn);
				receiverZ = receiverTableRef.getDouble(receiverRow, receiverZColumn);
				receiverFlag = receiverTableRef.getBool(receiverRow, receiverFlagColumn);

				shotLine = shotTableRef.getInt(shotRow, shotLineColumn);
				shotPoint = shotTableRef.getInt(shotRow, shotPointColumn);

				shotX = shotTableRef.getDouble(shotRow, shotXColumn);
				shotY = shotTableRef.getDouble(shotRow, shotYColumn);
				shotZ = shotTableRef.getDouble(shotRow, shotZColumn);
				shotFlag = shotTableRef.getBool(shotRow, shotFlagColumn);

				if (shotDepthColumn >= 0)
					{shotDepth = shotTableRef.getDouble(shotRow, shotDepthColumn);}
				else
					{shotDepth = 0.0;}

				//Compute the cmp and offset
				midpointX = 0.5 * (receiverX + shotX);
				midpointY = 0.5 * (receiverY + shotY);
				double xDist = receiverX - shotX;
				double yDist = receiverY - shotY;

				offset = Math.sqrt(xDist * xDist + yDist * yDist);
				azimuth = 0;
				if (offset > 0.1)
					{azimuth = Math.atan2(yDist, xDist);}

				//Find the index to the correct delay time which depends on the cmp offset
				if (delayTimeCount >= 1)
					{delayIndex = delayTime.findIndex(midpointX, midpointY, offset);}

				//Get the values for the range items
				//Start with ones that are contained in the shot table
				for (ColumnRange range : activeRanges)
					{
					if (range.table == shotTableRef)
						{range.value = shotTableRef.getDouble(shotRow, range.columnIndex);}

					//Get the values for the ranges that are in the receiver table
					if (range.table == receiverTableRef)
						{range.value = receiverTableRef.getDouble(receiverRow, range.columnIndex);}

					if (range.isTraceColumn)
						{range.value = table.getFloat(rowIndex, range.columnIndex);}

					if (range.isMidpointColumn)
						{range.value = offset;}

					//Handle the range for the epsilon weirdness by adding some extra space
					double minValue = range.min - 0.0000000001;
					double maxValue = range.max + 0.0000000001;

					range.inRange = (range.value >= minValue) && (range.value <= maxValue);
					}

				//See if the trace records are in or not the regions
				if (hasRegion)
					{
					//Check the shot location
					if (filterShotsByRegion)
						{shotInRegion = region.contains(shotX, shotY);}

					if (filterReceiversByRegion)
						{receiverInRegion = region.contains(receiverX, receiverY);}

					if (filterMidpointsByRegion)
						{midpointInRegion = region.contains(midpointX, midpointY);}
					}

				processTrace();

				//Update the progress monitor if possible. This is slow
				//so we only do it every 50,000 records
				if (rowIndex % 50000 == 0)
					{
					long totalRows = traceTable.rowCount();
					double percentDone = 100.0 * rowIndex / totalRows;

					if (monitor != null) {monitor.setPercentDone(percentDone);}
					}
				}

			traceTable.saveCurrentSection();
			finish();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			throw ex;
			}
		}
	}
