/*
 * Orders JobStates by creation time, earliest first. If either argument is null, the two count as
 * equal.
 */
package com.BrasaLin.Job;

import java.util.Comparator;
import java.util.Date;

public class JobStateComparator implements Comparator<JobState> {
    
    @Override
    public int compare(JobState o1, JobState o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        Date creationTime1 = o1.getCreationTime();
        Date creationTime2 = o2.getCreationTime();
        int iCompare = creationTime1.compareTo(creationTime2);
        return iCompare;
    }
}
