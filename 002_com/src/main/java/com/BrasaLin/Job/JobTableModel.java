package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Table model which displays a list of jobs and their status.
 */
public class JobTableModel extends AbstractTableModel implements JobObserver {
	ArrayList<String> rows = new ArrayList<String>();

	// ------------------------------------------------------------------- 
	// Constructor
	// -------------------------------------------------------------------
	public JobTableModel() {
		try {
			JobManager.getInstance().addObserver("", this);
			refresh();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// -------------------------------------------------------------------
	// Refreshes the table rows from the Job Manager
	// -------------------------------------------------------------------
	public void refresh() {
		try {
			// Get the current list of job Ids from the manager
			rows = JobManager.getInstance().getJobIds();

			// State that we have changed all cells
			fireTableDataChanged();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// -------------------------------------------------------------------
	// We use the job Ids as row identifiers
	// -------------------------------------------------------------------
	@Override
	public int getRowCount() {
		return rows.size();
	}

	// -------------------------------------------------------------------
	// Return the number of columns
	// -------------------------------------------------------------------
	@Override
	public int getColumnCount() {
		return 10;
	}

	// -------------------------------------------------------------------
	// Returns the column header names
	// -------------------------------------------------------------------
	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0)
			return labels[5];
		if (columnIndex == 1)
			return labels[7];
		if (columnIndex == 2)
			return labels[4];
		if (columnIndex == 3)
			return labels[10];
		if (columnIndex == 4)
			return labels[16];
		if (columnIndex == 5)
			return labels[17];
		if (columnIndex == 6)
			return labels[12];
		if (columnIndex == 7)
			return labels[0];
		if (columnIndex == 8)
			return labels[1];
		if (columnIndex == 9)
			return labels[3];

		return "";
	}

	// -------------------------------------------------------------------
	// Returns the class for a particular column
	// -------------------------------------------------------------------
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0)
			return String.class;
		if (columnIndex == 1)
			return String.class;
		if (columnIndex == 2)
			return String.class;
		if (columnIndex == 3)
			return Integer.TYPE;
		if (columnIndex == 4)
			return String.class;
		if (columnIndex == 5)
			return String.class;
		if (columnIndex == 6)
			return String.class;
		if (columnIndex == 7)
			return String.class;
		if (columnIndex == 8)
			return String.class;
		if (columnIndex == 9)
			return JobRecord.class;

		return String.class;

	}

	// -------------------------------------------------------------------
	// Check whether the cell is editable
	// -------------------------------------------------------------------
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the final column is editable
		if (columnIndex == 9)
			return true;

		return false;
	}

	// -------------------------------------------------------------------
	// Returns the value for the selected cell
	// -------------------------------------------------------------------
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			// Get the job id
			String jobId = rows.get(rowIndex);

			// Get the job record
			JobRecord job = JobManager.getInstance().getJob(jobId);

			try {
				if (columnIndex == 0) {
					// Job name
					if (job == null)
						return "";
					else
						return job.getName();
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 1) {
					// Status
					if (job == null)
						return "";
					else
						return job.getStatus().toString();
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 2) {
					// Detail or Exception
					if (job == null)
						return 0;
					else {
						if (job.getStatus() == JobStatus.Working)
							return job.getDetail();

						// Return exception in case of failure
						if (job.getStatus() == JobStatus.FinishedFailure) {
							Exception ex = job.getException();
							if (ex != null)
								return labels[9] + ex.getMessage();
						}

						return "";
					}
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 3) {
					// Progress

					if (job == null)
						return "";
					else {
						double progress = job.getProgress();
						return (int) progress;
					}

				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 4) {
					// Submitted Time

					if (job == null)
						return "";
					else {
						Date submitTime = job.getSubmitted();

						if (submitTime.getTime() == 0)
							return "";
						else
							return submitTime.toString();
					}
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 5) {
					// Start Time

					if (job == null)
						return "";
					else {
						Date startTime = job.getStarted();

						if (startTime.getTime() == 0)
							return "";
						else
							return startTime.toString();
					}
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 6) {
					// Finish Time

					if (job == null)
						return "";
					else {
						Date finishTime = job.getFinished();

						if (finishTime.getTime() == 0)
							return "";
						else
							return finishTime.toString();
					}
				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 7) {
					// Duration

					if (job.getStatus() == JobStatus.Working) {
						// If the job is running we use the time now
						Date startTime = job.getStarted();
						Date now = job.getCurrentTime();

						// Format the elapsed time into hours and minutes
						return formatDuration(startTime, now);
					} else if ((job.getStatus() == JobStatus.FinishedSuccess)
							|| (job.getStatus() == JobStatus.FinishedFailure)
							|| (job.getStatus() == JobStatus.FinishedHalted)) {
						// If the job is finished we get the actual duration.
						Date startTime = job.getStarted();
						Date finishedTime = job.getFinished();

						// Format this timespan
						return formatDuration(startTime, finishedTime);
					} else
						return "";

				}
			} catch (Exception ex) {
				throw ex;
			}

			try {
				if (columnIndex == 8) {
					// Estimated Remaining time

					if (job.getStatus() == JobStatus.Working) {

						// If the job is running we use the time now to compute
						// and format it
						Date startTime = job.getStarted();
						Date now = job.getCurrentTime();
						double progress = job.getProgress();

						// Compute the remaining time from the progress and
						// format it
						return formatRemaining(startTime, now, progress);
					} else
						return "";
				}
			} catch (Exception ex) {
				throw ex;
			}

			if (columnIndex == 9) {
				// Return the job itself for Halting
				return job;
			}

			// For other columns return a blank string
			return "";

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	// -------------------------------------------------------------------
	// Halts the selected rows
	// -------------------------------------------------------------------
	public void haltSelected(int[] rows) {
		String haltReason = JobRecord.getHaltReason();
		
		try {
			ArrayList<String> ids = new ArrayList<String>();
			
			if (rows == null)
				return;
			
			for(int row : rows) {
				String id = this.rows.get(row);
				
				try {
				ids.add(id);
				
				if (haltReason == null)
					return;
				
				} catch (Exception e) {
					throw e;
				}			
			}
			
			JobManager.getInstance().haltJobs(ids);
			refresh();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// -------------------------------------------------------------------
	// Set the cell value
	// -------------------------------------------------------------------
	@Override
	public void setValueAt(Object o, int rowIndex, int columnIndex) {
		
	}

	// ------------------------------------------------------------------- 
	// Respond to job changes
	// -------------------------------------------------------------------
	@Override
	public void jobChanged(String jobId, JobRecord oldJob, JobRecord newJob) {
		try {
			// Refresh the whole set of rows
			refresh();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}

	// -------------------------------------------------------------------
	// Formats the estimated remaining time in seconds into hours and minutes
	// -------------------------------------------------------------------
	String formatRemaining (Date start, Date now, double progress) {
		String result = "";
		
		try {
			final long SECS_PER_HOUR = 60 * 60;
			long remainingSeconds = 0;
		
			if (start == null)
				return "";
			
			if (now == null)
				return "";
		
		    // Work out the current duration in secs
		    remainingSeconds = (now.getTime() - start.getTime()) / 1000;
		
		    // Estimate the actual remaining total seconds from the progress
		    double remainingProgress = 100.0 - progress;
		    if (remainingProgress <= 0)
		    	return labels[11];
		    else
		    	remainingSeconds = (long)(((double)remainingSeconds / progress) * remainingProgress);
		    
		    // Format into hours and minutes
		    long hours = remainingSeconds / SECS_PER_HOUR;
		    remainingSeconds -= hours * SECS_PER_HOUR;
		    
		    // Get the minutes and format the string
		    long minutes = remainingSeconds / 60;
		    remainingSeconds -= minutes * 60;
		    
		    result = labels[2] + Long.toString(hours) + labels[14] + Long.toString(minutes) + labels[13] + Long.toString(remainingSeconds);
		    	    
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	    return result;
}
	
	// -------------------------------------------------------------------
	// Formats the elapsed time in seconds into hours and minutes and seconds
	// -------------------------------------------------------------------
	String formatDuration (Date start, Date now) {
		String result = "";
		
		try {
			final long SECS_PER_HOUR = 60 * 60;
			long secondsElapsed = 0;
		
			if (start == null)
				return "";
			
			if (now == null)
				return "";
		
		    // Work out the current duration in secs
		    secondsElapsed = (now.getTime() - start.getTime()) / 1000;
		       
		    // Format into hours and minutes
		    long hours = secondsElapsed / SECS_PER_HOUR;
		    secondsElapsed -= hours * SECS_PER_HOUR;
		    
		    // Get the minutes and format the string
		    long minutes = secondsElapsed / 60;
		    secondsElapsed -= minutes * 60;
		   
		    result = labels[15] + Long.toString(hours) + labels[6] + Long.toString(minutes) + labels[8] + Long.toString(secondsElapsed);
		    	    
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	    return result;
}
	
	private static final String[] labels;
	
	static {
		// Decode the label table
		String[] strings = new String[18];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\f';
		int offset = -1;
		outer: while (true) {
			int key = 39;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 5;
						break;
					case 2:
						mask = 114;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 108;
						break;
					case 5:
						mask = 68;
						break;
					default:
						mask = 41;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				if (mode == 0) {
					strings[count++] = decoded;
					offset += chunkLength;
					if (offset >= encodedLength)
						break outer;
					chunkLength = encoded.charAt(offset);
				} else {
					strings[count++] = decoded;
					offset += chunkLength;
					if (offset < encodedLength) {
						chunkLength = encoded.charAt(offset);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\r';
					offset = -1;
				}
				key = 79;
				offset++;
				chunk = encoded.substring(offset, offset + chunkLength);
				mode = 0;
			}
		}
		labels = strings;
	}
}
