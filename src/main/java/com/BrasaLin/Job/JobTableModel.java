package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Swing table model over JobManager's job list, with one row per job ID and ten columns. It
 * registers itself as a job state listener and reloads the full ID list on every change. Each cell
 * looks up the current JobState by row ID, so the values stay live between reloads. Errors in the
 * table code are reported to ExceptionMonitor and show up as empty results rather than exceptions.
 */
public class JobTableModel extends AbstractTableModel implements IJobStateListener {

    public JobTableModel() {
        try {            
            // The model registers before its first load, so changes made while the list loads
            // still trigger another refresh.
            JobManager.singleton().addJobStateListener("", this);
            updateData();
        }    
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
      
    public void updateData() {
        try {
            // The whole ID list is replaced and every listening view is told all data changed; the
            // row count follows the new list size.
            _jobIdList = JobManager.singleton().getAllJobs();
            fireTableDataChanged();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public int getRowCount() {
        return _jobIdList.size();
    }

    @Override
    public int getColumnCount() {
        return 10;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "Description";
        }
        else if (columnIndex == 1) {
            return "State";
        }
        else if (columnIndex == 2) {
            return "Message";
        }
        else if (columnIndex == 3) {
            return "Percent";
        }
        else if (columnIndex == 4) {
            return "Creation Time";
        }
        else if (columnIndex == 5) {
            return "Start Time";
        }
        else if (columnIndex == 6) {
            return "Stop Time";
        }
        else if (columnIndex == 7) {
            return "Elapsed Time";
        }
        else if (columnIndex == 8) {
            return "Remaining Time";
        }
        else if (columnIndex == 9) {
            return "Kill Job";
        }
        return "";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return String.class;
        }
        else if (columnIndex == 1) {
            return String.class;
        }
        else if (columnIndex == 2) {
            return String.class;
        }
        else if (columnIndex == 3) {
            // The Percent column declares int to match the truncated integer that getValueAt
            // returns.
            return int.class;
        }
        else if (columnIndex == 4) {
            return String.class;
        }
        else if (columnIndex == 5) {
            return String.class;
        }
        else if (columnIndex == 6) {
            return String.class;
        }
        else if (columnIndex == 7) {
            return String.class;
        }
        else if (columnIndex == 8) {
            return String.class;
        }
        else if (columnIndex == 9) {
            // Column 9 returns the JobState itself, so its class is declared as JobState.
            return JobState.class;
        }
        
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 9 is the only editable cell. setValueAt ignores any value, so editing never
        // changes job data through this model.
        if (columnIndex == 9) {
            return true;
        }
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            // The ID is fixed by the last updateData, but the JobState is fetched fresh on every
            // call, so the row shows the job's current values.
            String sJobID = _jobIdList.get(rowIndex);
            JobState js = JobManager.singleton().getJobState(sJobID);
            if (columnIndex == 0) {
                if (js == null) { return ""; }
                return js.getWorkerDescription();
            }    
            else if (columnIndex == 1) {
                if (js == null) { return ""; }
                return js.getStatus().toString();
            }    
            else if (columnIndex == 2) {
                if (js == null) { return 0; }
                // The message shows the progress description while the job is Working, and the
                // last error text after a failed finish; otherwise it is blank.
                if (js.getStatus() == JobStatus.Working) {
                    String sMessage = js.getDescription();
                    return sMessage;
                }
                else if (js.getStatus() == JobStatus.FinishedFailure) {
                    Exception error = js.getLastError();
                    if (error != null) {
                        String sError = "Error: " + error.getMessage();
                        return sError;
                    }
                }
                return "";
            }    
            else if (columnIndex == 3) {
                if (js == null) { return ""; }
                double dPercentDone = js.getPercentDone();
                // Percent is cut down, not rounded: 99.9 shows as 99.
                int iPercentDone = (int)dPercentDone;
                return iPercentDone;
            }    
            else if (columnIndex == 4) {
                if (js == null) { return ""; }
                Date endTime = js.getCreationTime();
                // A time of 0 is the constructor's "not set" value and shows as blank.
                if (endTime.getTime() == 0) {
                    return "";
                }
                return endTime.toString();
            }    
            else if (columnIndex == 5) {
                if (js == null) { return ""; }
                Date endTime = js.getStartTime();
                if (endTime.getTime() == 0) {
                    return "";
                }
                return endTime.toString();
            }    
            else if (columnIndex == 6) {
                if (js == null) { return ""; }
                Date endTime = js.getEndTime();
                if (endTime.getTime() == 0) {
                    return "";
                }
                return endTime.toString();
            }    
            else if (columnIndex == 7) {
                // Elapsed Time
                if (js.getStatus() == JobStatus.Working) {
                    Date start = js.getStartTime();
                    Date end = js.getTimeAtPercentDone();
                    return getTimeSpanString(start, end);
                }
                else if (js.getStatus() == JobStatus.FinishedFailure
                || js.getStatus() == JobStatus.FinishedHalted
                || js.getStatus() == JobStatus.FinishedSuccess){
                    Date start = js.getStartTime();
                    Date end = js.getEndTime();
                    return getTimeSpanString(start, end);
                }
                else {
                    return "";
                }
            }    
            else if (columnIndex == 8) {
                // Remaining time is only estimated while the job is Working.
                if (js.getStatus() == JobStatus.Working) {
                    Date start = js.getStartTime();
                    Date end = js.getTimeAtPercentDone();
                    double dPercentDone = js.getPercentDone();
                    return getTimeRemainingString(start, end, dPercentDone);
                }                
                else {
                    return "";
                }
            }    
            else if (columnIndex == 9) {
                return js;
            }
            else {
                return "";
            }
        }    
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return "";
        }
    }

    public void deleteSelectedRows(int [] selectedRows) {
        try {
            // IDs are collected from the current list before removal, because row indexes refer to
            // that list and it is replaced by updateData.
            ArrayList<String> jobsToDelete = new ArrayList<>();
            if (selectedRows == null) {
                return;
            }
            for (int iRow = 0; iRow < selectedRows.length; iRow++) {
                int rowIndex = selectedRows[iRow];
                String sJobID = _jobIdList.get(rowIndex);
                jobsToDelete.add(sJobID);
            }
            JobManager.singleton().removeJobs(jobsToDelete);
            updateData();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    @Override
    public void jobStateChanged(String sJobID, JobState oldJobState, JobState newJobState) {
        try {
            updateData();
       }    
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
        
    /**
     * Scales the elapsed seconds by the remaining-to-done ratio. For example, 120 s at 40% done
     * gives 120 / 40 * 60 = 180 s, shown as "h:0 m:3 s:0". At 100% or more it returns "s:0".
     */
    String getTimeRemainingString(Date start, Date timeAtPercentDone, double dPercentDone) {
        String sTimeSpan = "";
        try {
            long secondsPerHour = 60 * 60;
            if (start == null) {
                return "";
            }
            if (timeAtPercentDone == null) {
                return "";
            }
            long diffInSeconds = (timeAtPercentDone.getTime() - start.getTime()) / 1000;
            double dPercentLeft = 100 - dPercentDone;
            if (dPercentLeft <= 0) {
                return "s:0";
            }
            // The elapsed seconds are already a whole number before scaling, so sub-second time is
            // dropped first.
            diffInSeconds = (long)((double)diffInSeconds / dPercentDone * dPercentLeft);
            long hours = diffInSeconds / secondsPerHour;
            diffInSeconds -= hours * secondsPerHour;
            long minutes = diffInSeconds / 60;
            diffInSeconds -= minutes * 60;
            sTimeSpan = "h:" + Long.toString(hours) + " m:" + Long.toString(minutes) + " s:" + Long.toString(diffInSeconds);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return sTimeSpan;
    }

    /**
     * Splits the whole seconds between the two times into hours, minutes and seconds: 3725 s
     * becomes "h:1 m:2 s:5". A null time gives an empty string.
     */
    String getTimeSpanString(Date start, Date end) {
        String sTimeSpan = "";
        try {
            long secondsPerHour = 60 * 60;
            if (start == null) {
                return "";
            }
            if (end == null) {
                return "";
            }
            long diffInSeconds = (end.getTime() - start.getTime()) / 1000;
            long hours = diffInSeconds / secondsPerHour;
            diffInSeconds -= hours * secondsPerHour;
            long minutes = diffInSeconds / 60;
            diffInSeconds -= minutes * 60;
            sTimeSpan = "h:" + Long.toString(hours) + " m:" + Long.toString(minutes) + " s:" + Long.toString(diffInSeconds);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return sTimeSpan;
    }
    
    /**
     * Row order is the order getAllJobs returns; rows map to jobs only through this list.
     */
    ArrayList<String> _jobIdList = new ArrayList<>();
}
