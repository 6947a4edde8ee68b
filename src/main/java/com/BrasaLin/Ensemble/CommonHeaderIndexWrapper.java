/*
 * Finds, per ensemble, the column index of each shot, receiver and trace header in its header
 * dictionary and keeps it in a public field for code that reads headers by index. prep must run
 * before the fields are read; it resolves the single-valued indices, then the shot and receiver
 * delay-time and velocity columns for branches 1 through the project's maxBranch. Every lookup
 * goes through check, so an absent header shows up as -9999 rather than as an exception.
 */
package com.BrasaLin.Ensemble;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class CommonHeaderIndexWrapper {
    
    public CommonHeaderIndexWrapper() { }
    
    public int
        IndexShotX,
        IndexShotY,
        IndexShotZ,
        IndexShotUphole,
        IndexShotDepth,
        IndexRecX,
        IndexRecY,
        IndexRecZ,
        IndexOffset,
        IndexAzimuth,
        IndexBranch,
        IndexPick;
    
    /**
     * Indexed by branch number; slot 0 and every slot above maxBranch keep the -9999 set in prep.
     */
    public int
        [] IndexShotDelayTime = new int[10],
           IndexShotVelocity = new int[10],
           IndexReceiverDelayTime = new int[10],
           IndexReceiverVelocity = new int[10];
    
    public void prep(Ensemble ensemble) throws Exception {
        try {
            // IndexPick is only reset here; no dictionary entry is looked up for it.
            IndexPick = -9999;
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            IndexBranch = check(dict,"Trace","Branch");
            IndexShotX = check(dict,"Shot","Easting");
            IndexShotY = check(dict,"Shot","Northing");
            IndexShotZ = check(dict,"Shot","Elevation");
            IndexShotUphole = check(dict,"Shot","UpholeTime");
            IndexShotDepth = check(dict,"Shot","PointDepth");
            IndexRecX  = check(dict,"Receiver","Easting");
            IndexRecY  = check(dict,"Receiver","Northing");
            IndexRecZ  = check(dict,"Receiver","Elevation");
            IndexOffset = check(dict,"Trace","Offset");
            IndexAzimuth = check(dict,"Trace","Azimuth");
            RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
            // All ten slots are reset first, so a later prep with fewer branches keeps no indices
            // from an earlier ensemble.
            for (int b=0;b<IndexShotVelocity.length;b++) {
                IndexShotDelayTime[b] = -9999;
                IndexShotVelocity[b] = -9999;
                IndexReceiverDelayTime[b] = -9999;
                IndexReceiverVelocity[b] = -9999;
            }
            // Branches count from 1, e.g. maxBranch 3 fills slots 1 to 3 of each array.
            for (int b=1;b<=maxBranch;b++) {
                IndexShotDelayTime[b] = check(dict,"Shot",Pecos.getColNameDT(b));
                IndexShotVelocity[b] = check(dict,"Shot",Pecos.getColNameVel(b));                
                IndexReceiverDelayTime[b] = check(dict,"Receiver",Pecos.getColNameDT(b));
                IndexReceiverVelocity[b] = check(dict,"Receiver",Pecos.getColNameVel(b));
            }            
        } catch (Exception ex) {
            // Recorded, not rethrown, so fields set before a failure hold new values and the rest
            // keep their old ones.
            ExceptionMonitor.add(ex);
        }
    }
    
    //------------------------------------------------------ check
    public int check(EnsembleHeaderDictionary dict,String t,String c) {
        try {
            // -9999 means the type and column pair is absent; if the dictionary throws, 0 comes
            // back instead.
            if (dict.containsEntry(t, c)==false) return -9999;
            return dict.getEntryIndex(t, c);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }
    
}
