/*
 * Swing table model that shows the jobs held by JobManager, one row per job name and ten columns.
 * The constructor registers the model for job status changes and loads the names. Any later change
 * calls refresh, which replaces the name list and tells the table to redraw. getValueAt looks up
 * the current JobRecord by name on every call, so cells show live state rather than a stored copy.
 * Header text and some text pieces come from a string table built once at class load, and failures
 * go to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel that allows for tracking status of jobs
 * 
 */
public class JobTableModel extends AbstractTableModel implements JobStatusListener
{

	/**
	 * Filled once by the static block, then read at fixed indexes by getColumnName, getValueAt and
	 * the two format methods.
	 */
	private static final String[] STRINGS;

	static
	{
		// The loops write one entry per chunk, so all segments together must hold no more than 18
		// chunks, or the array index goes out of bounds.
		String[] decoded = new String[18];
		int count = 0;

		// encoded segments, each a run of chunks; every chunk after the first is preceded by its length
		String[] segments = { "", "" };
		// The length of the first chunk and the key are chosen per segment; later chunk lengths
		// come from the data itself.
		int[] firstChunkLengths = { 5, 8 };
		int[] keys = { 118, 96 };

		for (int segment = 0; segment < segments.length; segment++)
		{
			String data = segments[segment];
			int chunkLength = firstChunkLengths[segment];
			int position = 0;

			// Each pass decodes one chunk and moves past it. If data remains, the next character's
			// numeric value is the length of the following chunk. For example, a character with
			// value 3 after a 5-character chunk means the next chunk is 3 characters long.
			while (true)
			{
				decoded[count++] = decode(data.substring(position, position + chunkLength), keys[segment]);
				position += chunkLength;

				if (position >= data.length())
				{
					break;
				}

				chunkLength = data.charAt(position);
				position++;
			}
		}

		STRINGS = decoded;
	}

	/**
	 * XORs each character with the segment key combined with a mask that repeats every seven
	 * positions. Because XOR undoes itself, running the same key over the result restores the
	 * input. The result is interned.
	 */
	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();

		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 7)
			{
				case 0:
					mask = 42;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 68;
					break;
				case 4:
					mask = 4;
					break;
				case 5:
					mask = 123;
					break;
				default:
					mask = 114;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}

		return new String(chars).intern();
	}

	public JobTableModel()
	{
		super();

		try
		{

			// get notified of changes
			JobManager.getInstance().addListener("", this);

			refresh();
		}
		catch (Exception e)
		{
			// If registration or the first load fails, the table keeps the empty name list from
			// the field initializer.
			ExceptionMonitor.add(e);
		}

	}

	/**
	 * Row i shows the job whose name is at index i, in the order returned by JobManager.
	 */
	ArrayList<String> jobNames = new ArrayList<String>();

	/**
	 * The list is replaced as a whole before the table is told to re-query every row. If
	 * getJobNames throws, the previous list stays.
	 */
	public void refresh()
	{
		try
		{

			// get names
			jobNames = JobManager.getInstance().getJobNames();

			// refresh
			this.fireTableDataChanged();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public int getRowCount()
	{
		return jobNames.size();
	}

	@Override
	public int getColumnCount()
	{
		// Must match the 0 to 9 branches in getColumnName, getColumnClass and getValueAt.
		return 10;
	}

	@Override
	public String getColumnName(int column)
	{

		if (column == 0)
		{
			return STRINGS[8];
		}
		else if (column == 1)
		{
			return STRINGS[0];
		}
		else if (column == 2)
		{
			return STRINGS[14];
		}
		else if (column == 3)
		{
			return STRINGS[4];
		}
		else if (column == 4)
		{
			return STRINGS[13];
		}
		else if (column == 5)
		{
			return STRINGS[5];
		}
		else if (column == 6)
		{
			return STRINGS[7];
		}
		else if (column == 7)
		{
			return STRINGS[10];
		}
		else if (column == 8)
		{
			return STRINGS[2];
		}
		else if (column == 9)
		{
			return STRINGS[16];
		}

		return "";
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		if (column == 0)
		{
			return String.class;
		}
		else if (column == 1)
		{
			return String.class;
		}
		else if (column == 2)
		{
			return String.class;
		}
		else if (column == 3)
		{
			// The percent column, matching the truncated int that getValueAt returns for it.
			return int.class;
		}
		else if (column == 4)
		{
			return String.class;
		}
		else if (column == 5)
		{
			return String.class;
		}
		else if (column == 6)
		{
			return String.class;
		}
		else if (column == 7)
		{
			return String.class;
		}
		else if (column == 8)
		{
			return String.class;
		}
		else if (column == 9)
		{
			// The last column hands out the JobRecord itself, so its renderer or editor gets the
			// whole record rather than text.
			return JobRecord.class;
		}
		else
		{
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		// only the job column is editable
		if (column == 9)
		{
			return true;
		}

		return false;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// Each call maps the row to a name and then fetches the current record. Any exception,
		// such as a row index past the list after it shrinks, is logged and the cell shows an
		// empty string.
		try
		{

			// get name
			String jobName = this.jobNames.get(row);

			// get record (might be null)
			JobRecord job = JobManager.getInstance().getJob(jobName);

			if (column == 0)
			{
				if (job == null)
				{
					return "";
				}
				return job.getName();
			}

			if (column == 1)
			{
				if (job == null)
				{
					return "";
				}
				return job.getStatus().toString();
			}

			if (column == 2)
			{
				if (job == null)
				{
					return 0;
				}

				// A working job shows its progress message, and a failed job shows a text prefix
				// followed by its exception message. Every other state shows nothing.
				if (job.getStatus() == JobStatus.Working)
				{
					return job.getStatusMessage();
				}

				if (job.getStatus() == JobStatus.FinishedFailure)
				{
					Exception e = job.getException();
					if (e != null)
					{
						return STRINGS[1] + e.getMessage();
					}
				}

				return "";
			}

			if (column == 3)
			{
				if (job == null)
				{
					return "";
				}
				double percent = job.getPercentComplete();
				// The cast drops the fraction, so 99.9 percent shows as 99.
				return (int) percent;
			}

			if (column == 4)
			{
				if (job == null)
				{
					return "";
				}
				Date d = job.getCreatedDate();
				// A time of 0 milliseconds is treated as "not set" and shown blank.
				if (d.getTime() == 0)
				{
					return "";
				}
				return d.toString();
			}

			if (column == 5)
			{
				if (job == null)
				{
					return "";
				}
				Date d = job.getStartDate();
				if (d.getTime() == 0)
				{
					return "";
				}
				return d.toString();
			}

			if (column == 6)
			{
				if (job == null)
				{
					return "";
				}
				Date d = job.getEndDate();
				if (d.getTime() == 0)
				{
					return "";
				}
				return d.toString();
			}

			if (column == 7)
			{
				// While a job is working, elapsed time runs up to its last update. The value
				// therefore only grows when the job reports progress; finished jobs use their end
				// date.
				if (job.getStatus() == JobStatus.Working)
				{
					Date start = job.getStartDate();
					Date endDate = job.getLastUpdateDate();
					return formatElapsed(start, endDate);
				}
				if (job.getStatus() == JobStatus.FinishedFailure || job.getStatus() == JobStatus.FinishedHalted || job.getStatus() == JobStatus.FinishedSuccess)
				{
					Date start = job.getStartDate();
					Date endDate = job.getEndDate();
					return formatElapsed(start, endDate);
				}

				return "";
			}

			if (column == 8)
			{

				// The remaining-time estimate is only shown while the job is working.
				if (job.getStatus() != JobStatus.Working)
				{
					return "";
				}

				Date start = job.getStartDate();
				Date endDate = job.getLastUpdateDate();
				double percent = job.getPercentComplete();

				return this.formatEstimate(start, endDate, percent);
			}

			if (column == 9)
			{
				return job;
			}

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return "";
	}

	/**
	 * Rows are turned into names before anything is removed, so removal cannot shift the indexes
	 * still being read. If any index is out of range, the exception is logged and nothing is
	 * removed.
	 */
	public void removeJobs(int[] rows)
	{

		try
		{
			ArrayList<String> jobsToRemove = new ArrayList<>();

			// nothing to remove
			if (rows == null)
			{
				return;
			}

			for (int i : rows)
			{
				String jobName = this.jobNames.get(i);
				jobsToRemove.add(jobName);
			}

			JobManager.getInstance().removeJobs(jobsToRemove);

			refresh();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// do nothing - values are not stored back into the model
	}

	/**
	 * The old and new records are ignored; any change reloads the whole name list.
	 */
	@Override
	public void onJobStatusChanged(String jobName, JobRecord from, JobRecord to)
	{
		// reload the job names and update the table
		try
		{
			this.refresh();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Formats a time elapsed between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return the elapsed time as hours, minutes and seconds, or an empty string
	 */
	String formatElapsed(Date startDate, Date endDate)
	{
		String formatted = "";

		try
		{
			final long SECONDS_PER_HOUR = 60 * 60;

			if (startDate == null)
			{
				return "";
			}

			if (endDate == null)
			{
				return "";
			}

			// endDate as seconds minus startDate as seconds
			long totalSeconds = (endDate.getTime() - startDate.getTime()) / 1000;

			// hours
			long hours = totalSeconds / SECONDS_PER_HOUR;
			totalSeconds = totalSeconds - hours * SECONDS_PER_HOUR;

			// minutes
			long minutes = totalSeconds / 60;
			totalSeconds = totalSeconds - minutes * 60;

			// nicely formated
			formatted = STRINGS[11] + Long.toString(hours) + STRINGS[15] + Long.toString(minutes) + STRINGS[17] + Long.toString(totalSeconds);

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return formatted;
	}

	/**
	 * Estimates the remaining time of a job according to the percentage complete and amount of time elapsed
	 * 
	 * @param startDate
	 * @param estimateDate
	 * @param percentComplete (a value between 0 and 100)
	 * @return the remaining time as hours, minutes and seconds, or an empty string
	 */
	String formatEstimate(Date startDate, Date estimateDate, double percentComplete)
	{
		String formatted = "";

		try
		{
			final long SECONDS_PER_HOUR = 60 * 60;

			if (startDate == null)
			{
				return "";
			}

			if (estimateDate == null)
			{
				return "";
			}

			// estimateDate as seconds minus startDate as seconds
			long totalSeconds = (estimateDate.getTime() - startDate.getTime()) / 1000;

			// At 100 percent or more, a fixed text entry is returned instead of a time.
			double percentRemaining = 100 - percentComplete;

			// nothing remaining
			if (percentRemaining <= 0)
			{
				return STRINGS[12];
			}

			// Remaining time is the elapsed time divided by the percent done, times the percent
			// left. For example, 600 s at 25 percent gives 600 / 25 * 75 = 1800 s, which is 0
			// hours, 30 minutes and 0 seconds. At 0 percent the double division gives infinity,
			// which the long cast clamps to Long.MAX_VALUE.
			totalSeconds = (long) (totalSeconds / percentComplete * percentRemaining);

			// hours
			long hours = totalSeconds / SECONDS_PER_HOUR;
			totalSeconds = totalSeconds - hours * SECONDS_PER_HOUR;

			// minutes
			long minutes = totalSeconds / 60;
			totalSeconds = totalSeconds - minutes * 60;

			// nicely formated
			formatted = STRINGS[6] + Long.toString(hours) + STRINGS[9] + Long.toString(minutes) + STRINGS[3] + Long.toString(totalSeconds);

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return formatted;
	}
}
