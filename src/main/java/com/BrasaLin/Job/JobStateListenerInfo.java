/*
 * Pairs a job ID with the listener that registered for it.
 */
package com.BrasaLin.Job;

public class JobStateListenerInfo {

    public String JobID = "";
    IJobStateListener Listener = null;

    public JobStateListenerInfo(String sJobID, IJobStateListener listener) {
        JobID = sJobID;
        Listener = listener;
    }
}
