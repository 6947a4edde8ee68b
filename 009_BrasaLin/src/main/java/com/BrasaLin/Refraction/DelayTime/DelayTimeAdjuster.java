/*
 * Estimates per-index delay times and pick errors for one receiver or shot ensemble. Each trace's
 * pick, plus its field delays, is compared against a theoretical time: the horizontal
 * shot-to-receiver distance over the mean of shot and receiver velocities, plus the current
 * theoretical delays. The two adjust methods build weighted averages in three shared arrays and
 * write them into every trace header. When asked, they also write them into the project's receiver
 * or shot table with history entries. computePickErrors stores per-trace absolute errors without
 * averaging, and swapColumns reorders echo settings, copies the related columns between two
 * indices, saves the project and broadcasts a change.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JOptionPane;

// Delay time adjustment for receiver and shot ensembles

public class DelayTimeAdjuster {
    /**
     * Lazily created single instance returned by getInstance.
     */
    static protected DelayTimeAdjuster instance=null;

    /**
     * Holds 27 strings filled once by the static block; entries serve as dictionary group and
     * entry keys, history labels, dialog text and String.format patterns.
     */
    private static final String[] descriptor;

    // Decode the string table
    static {
        // Each segment's characters are XORed with key^mask, where mask cycles with the character
        // position modulo 7. After a segment, the next segment's length is read from the character
        // that follows it. When the first blob runs out, a second blob is processed with key 40,
        // and the loop then ends.
        String[] decoded=new String[27];
        int count=0;
        String blob="";
        int blobLength=blob.length();
        int segmentLength=8;
        int pos=-1;
        int key=46;
        boolean secondBlob=false;
        while (true) {
            pos++;
            char[] chars=blob.substring(pos ,pos+segmentLength).toCharArray();
            for (int n=0 ; n<chars.length ; n++) {
                int mask;
                switch (n%7) {
                    case 0:
                        mask=80;
                        break;
                    case 1:
                        mask=65;
                        break;
                    case 2:
                        mask=7;
                        break;
                    case 3:
                        mask=6;
                        break;
                    case 4:
                        mask=111;
                        break;
                    case 5:
                        mask=81;
                        break;
                    default:
                        mask=72;
                        break;
                }
                chars[n]=(char)(chars[n]^(key^mask));
            }
            // Interning makes every stored entry the shared canonical String instance.
            decoded[count++]=new String(chars).intern();
            pos+=segmentLength;
            if (pos<blobLength) {
                segmentLength=blob.charAt(pos);
                continue;
            }
            if (secondBlob) break;
            blob="";
            blobLength=blob.length();
            segmentLength=8;
            pos=-1;
            key=40;
            secondBlob=true;
        }
        descriptor=decoded;
    }

    /**
     * If construction throws, the exception is reported to ExceptionMonitor and null is returned,
     * so callers may receive null.
     */
    public static DelayTimeAdjuster getInstance() {
        try {
            if (instance==null) instance=new DelayTimeAdjuster();
            return instance;
        } catch(Exception e) {ExceptionMonitor.add(e); return null;}
    }

    /**
     * The arrays have length 10 and are indexed directly by the 1-based header index k, so only
     * indices 1 to 9 can be accumulated and slot 0 stays unused.
     */
    protected DelayTimeAdjuster() {
        // Allocate internal work arrays
        weightedErrorSums=new double[10];
        weightedOffsetSums=new double[10];
        weightSums=new double[10];
    }

    /**
     * Per-index accumulators: weighted absolute pick error, weighted clamped delay and total
     * weight. Both adjust methods share them and reset them at the start of each call, so two
     * adjust calls must not run at the same time.
     */
    protected double[] weightedErrorSums ,weightedOffsetSums ,weightSums ;

    /**
     * Reorders two echo-setting columns after user confirmation, then copies the delay-related
     * columns from n1 to n2, records history, saves and notifies listeners.
     */
    public void swapColumns(int n1 ,int n2) {
        try {
            // Check everything
            RefractionProject rp=RefractionProject.getInstance();
            Tracer t=rp.getTracer();
            EchoSettings s=t.getEchoSettings();
            int count=s.getCount();
            // Indices are 1-based up to the echo count; out-of-range or equal indices return
            // silently without showing the dialog.
            if (n1<1 || n1>count) return;
            if (n2<1 || n2>count) return;
            if (n1==n2) return;

            // Confirm
            String qs=descriptor[10];
            // The pattern receives n2 first, then n1.
            qs=String.format(qs ,n2 ,n1);
            qs+=descriptor[8];
            int ans=JOptionPane.showConfirmDialog(null ,qs ,descriptor[9] ,JOptionPane.YES_NO_OPTION);
            if (ans!=JOptionPane.YES_OPTION) return;
            // Captured before the swap: true only when n1 is the last echo index, which triggers
            // the extra history records below.
            boolean beyondLastEnsemble=(n1==count);

            // Swap echotable attributes
            s.swapColumns(n1 ,n2);
            t.refresh();

            // Copy DT information
            // These calls will affect the assignment to the receiver and shot tables
            copyColumn(Pecos.getColNameDT(n1) ,Pecos.getColNameDT(n2));
            copyColumn(Pecos.getColNameDtAnisAz(n1) ,Pecos.getColNameDtAnisAz(n2));
            copyColumn(Pecos.getColNameDtAnisMag(n1) ,Pecos.getColNameDtAnisMag(n2));
            copyColumn(Pecos.getColNameElev(n1) ,Pecos.getColNameElev(n2));
            copyColumn(Pecos.getColNameError(n1) ,Pecos.getColNameError(n2));
            copyColumn(Pecos.getColNameVel(n1) ,Pecos.getColNameVel(n2));

            // Update history
            // Note that column copies have already expressed their modifications
            if (beyondLastEnsemble) {
                // Records the six n1 columns under two pairs of labels; descriptor[1] and
                // descriptor[5] are the same groups the receiver and shot adjust methods use for
                // their error columns.
                rp.getHistory().recordColumn(descriptor[25] ,Pecos.getColNameDT(n1));
                rp.getHistory().recordColumn(descriptor[1] ,Pecos.getColNameDtAnisAz(n1));
                rp.getHistory().recordColumn(descriptor[1] ,Pecos.getColNameDtAnisMag(n1));
                rp.getHistory().recordColumn(descriptor[1] ,Pecos.getColNameElev(n1));
                rp.getHistory().recordColumn(descriptor[1] ,Pecos.getColNameError(n1));
                rp.getHistory().recordColumn(descriptor[1] ,Pecos.getColNameVel(n1));
                rp.getHistory().recordColumn(descriptor[19] ,Pecos.getColNameDT(n1));
                rp.getHistory().recordColumn(descriptor[5] ,Pecos.getColNameDtAnisAz(n1));
                rp.getHistory().recordColumn(descriptor[5] ,Pecos.getColNameDtAnisMag(n1));
                rp.getHistory().recordColumn(descriptor[5] ,Pecos.getColNameElev(n1));
                rp.getHistory().recordColumn(descriptor[5] ,Pecos.getColNameError(n1));
                rp.getHistory().recordColumn(descriptor[5] ,Pecos.getColNameVel(n1));
            }

            // Save and notify listeners
            rp.save();
            Messenger.broadcast(Messenger.Message.ColumnsModified ,null ,null);
        } catch(Exception e) {ExceptionMonitor.add(e);}
    }

    /**
     * Copies a double column from source to target in the receiver table, then in the shot table,
     * each only if that table has the source column, and records the target column in history per
     * table.
     */
    protected void copyColumn(String sourceColumn ,String targetColumn) {
        try {
            // Logs the source and target names to standard output before copying.
            System.out.println(descriptor[22]+sourceColumn+descriptor[3]+targetColumn);
            RefractionProject rp=RefractionProject.getInstance();
            try

            {
                // A failure in the receiver table is rethrown to the outer catch, so the shot
                // table copy is then skipped.
                if (rp.receiverTable().column_exists(sourceColumn)) {
                    rp.receiverTable().column_copy_double(sourceColumn ,targetColumn);
                    rp.getHistory().recordTableColumn(rp.receiverTable()  ,targetColumn);
                }
            } catch(Exception e) {throw (e);}
            try

            {
                if (rp.shotTable().column_exists(sourceColumn)) {
                    rp.shotTable().column_copy_double(sourceColumn ,targetColumn);
                    rp.getHistory().recordTableColumn(rp.shotTable()  ,targetColumn);
                }
            } catch(Exception e) {throw (e);}
        } catch(Exception e) {ExceptionMonitor.add(e);}
    }

    /**
     * Stores, for each trace, the absolute difference between the field-corrected pick and the
     * theoretical time into its DelayTimePickError data; nothing is averaged or written to the
     * tables.
     */
    public void computePickErrors(Ensemble e) {
        String[] sa=Tracer.getStrings();
        try {
            RefractionProject rp=RefractionProject.getInstance();
            Tracer t=rp.getTracer();
            // Returns without touching any trace when there is no ensemble or no echo settings.
            if (e==null) return;
            if (t.getEchoSettings().getCount()<1) return;

            // Build indices of interest, updating the settings and data panels for this ensemble first
            SettingsPanel sp=SettingsPanel.getInstance();
            // Settings and data panels are updated for this ensemble before its dictionary indices
            // are looked up.
            sp.update(e);
            EnsembleHeaderDictionary d=e.dictionary();
            int fi=d.getEntryIndex(descriptor[16] ,descriptor[17]);
            DataPanel p=DataPanel.getInstance();
            p.update(e);
            int si=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[13]);
            int gi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[15]);
            int pi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[2]);
            int six=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[24]);
            int siy=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[0]);
            int rx=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[24]);
            int ry=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[0]);

            // Prepare the ensemble's delay time analysis indices
            e.prepDelayTimeAnalysisIndices();

            // Compute the pick error for each trace
            for (int cc=0 ; cc<e.traceCount() ; cc++) {
                Column_Abstract cab=e.trace(cc).header();
                EnsembleTrace.DelayTimePickError dp=e.trace(cc).delayTimePickErrorData();
                dp.index=cab.getInt(gi);
                // A value of -9999 marks traces with no valid index or pick, or excluded traces;
                // only the others receive a real error.
                dp.error=-9999.0f;
                float pick=cab.getFloat(pi);
                if (sa!=null) return;
                // Picks of 0.1 or less count as missing.
                if (dp.index>0 && pick>0.1f) {
                    if (!e.trace(cc).excluded) {
                        // Get theoretical travel time
                        double x ,y;
                        x=cab.getDouble(six);
                        y=cab.getDouble(siy);
                        double sx=x;
                        double sy=y;
                        x=cab.getDouble(rx);
                        y=cab.getDouble(ry);
                        double gx=x;
                        double gy=y;
                        gx-=sx;
                        gy-=sy;
                        // Distance is horizontal only; the 1.0e-40 keeps the result above zero
                        // when shot and receiver coordinates coincide.
                        float dist=(float)Math.sqrt(gx*gx+gy*gy+1.0e-40);
                        float vs=cab.getFloat(e.shotVelocityIndices[dp.index]);
                        float vg=cab.getFloat(e.receiverVelocityIndices[dp.index]);
                        float v=(vs+vg)*0.5f;
                        // Example: distance 300 and mean velocity 1500 give 1000*300/1500 = 200.
                        float theoTT=1000.0f*dist/v;
                        // Incorporate theoretical delays
                        float tdz=(float)cab.getDouble(e.shotDelayIndices[dp.index]);
                        float tdf=(float)cab.getDouble(e.receiverDelayIndices[dp.index]);
                        // Incorporate field delays
                        float sdz=cab.getFloat(si);
                        float sdf=cab.getFloat(fi);
                        // Add field delays to measured pick
                        pick=pick+sdz+sdf;
                        // Compute pick error
                        float pickError=pick-(theoTT+tdz+tdf);
                        dp.error=Math.abs(pickError);
                    }
                }
            }
        } catch(Exception ex) {ExceptionMonitor.add(ex);}
    }

    /**
     * Averages the required receiver delay and pick error per index over the traces of a receiver
     * ensemble. Returns true if at least one index was written. When modify is set, it also writes
     * both values to the ensemble's receiver table row and to history.
     */
    public boolean adjustReceiverDelayTimes(Ensemble e ,boolean modify) {
        String[] sa=Tracer.getStrings();
        try {
            RefractionProject rp=RefractionProject.getInstance();
            Tracer t=rp.getTracer();
            if (e==null) return false;
            if (t.getEchoSettings().getCount()<1) return false;
            int ensembleReceiverKey=Tools_Ensemble.isReceiverEnsemble(e);
            // A key below 1 means the ensemble is not a receiver ensemble, and nothing is
            // computed.
            if (ensembleReceiverKey<1) return false;

            // Initialize calculation vectors
            for (int cc=0 ; cc<weightedOffsetSums.length ; cc++) {
                weightedErrorSums[cc]=0.0;
                weightedOffsetSums[cc]=0.0;
                // Starting weights at 1.0e-40 keeps the later divisions finite while staying below
                // the 0.5 threshold, so unused slots, including slot 0, are never written.
                weightSums[cc]=1.0e-40;
            }

            // Build indices of interest, updating the settings and data panels for this ensemble first
            SettingsPanel sp=SettingsPanel.getInstance();
            sp.update(e);
            EnsembleHeaderDictionary d=e.dictionary();
            int fi=d.getEntryIndex(descriptor[16] ,descriptor[17]);
            DataPanel p=DataPanel.getInstance();
            p.update(e);
            int si=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[13]);
            int gi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[15]);
            int pi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[2]);
            int six=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[24]);
            int siy=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[0]);
            int rx=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[24]);
            int ry=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[0]);

            // Prepare the ensemble's delay time analysis indices
            e.prepDelayTimeAnalysisIndices();

            // Loop over all traces in the ensemble
            for (int cc=0 ; cc<e.traceCount() ; cc++) {
                Column_Abstract cab=e.trace(cc).header();

                // Get 1-based abstract receiver index from the header
                int k=cab.getInt(gi);

                // Get the pick time
                float pick=cab.getFloat(pi);
                if (sa!=null) break;

                // If there is no valid pick, or if the trace is excluded, skip it
                if (k>=1 && pick>0.1f && !e.trace(cc).excluded) {
                    // Get theoretical travel time
                    double x ,y;
                    x=cab.getDouble(six);
                    y=cab.getDouble(siy);
                    double sx=x;
                    double sy=y;
                    x=cab.getDouble(rx);
                    y=cab.getDouble(ry);
                    double gx=x;
                    double gy=y;
                    gx-=sx;
                    gy-=sy;
                    float dist=(float)Math.sqrt(gx*gx+gy*gy+1.0e-40);
                    float vs=cab.getFloat(e.shotVelocityIndices[k]);
                    float vg=cab.getFloat(e.receiverVelocityIndices[k]);
                    float v=(vs+vg)*0.5f;
                    float theoTT=1000.0f*dist/v;

                    // Incorporate theoretical delays
                    float tdz=(float)cab.getDouble(e.shotDelayIndices[k]);
                    float tdf=(float)cab.getDouble(e.receiverDelayIndices[k]);

                    // Incorporate field delays
                    float sdz=cab.getFloat(si);
                    float sdf=cab.getFloat(fi);

                    // Add field delays to measured pick
                    pick=pick+sdz+sdf;

                    // Compute pick error and its weight
                    float pickError=pick-(theoTT+tdz+tdf);
                    // Weighting with a 20-unit scale reduces outliers. Example: an error of 10
                    // gives f=0.5 and w=1/1.25=0.8, while an error of 60 gives w=0.1.
                    float f=Math.abs(pickError)/20.0f;
                    double w=1.0/(1.0+f*f);

                    // Add up required delay at this receiver, given current theoretical timing
                    float delay=pick-theoTT-tdz;
                    // Enforce nonnegative delay
                    delay=Math.max(delay ,0.0f);

                    // Accumulate for delay average and error average at this receiver
                    weightedErrorSums[k]+=Math.abs(pickError)*w;
                    weightedOffsetSums[k]+=delay*w;
                    weightSums[k]+=w;
                }
            }

            // Write the weighted averages back into the trace headers
            boolean[] didit=new boolean[1];
            didit[0]=false;
            for (int cc=0 ; cc<weightedOffsetSums.length ; cc++) {
                if (sa!=null) return didit[0];
                // A slot is written only if its weight total passes 0.5. One trace with an error
                // below 20 is enough, while an error of exactly 20 gives w=0.5 and does not
                // qualify alone.
                if (weightSums[cc]>0.5) {
                    didit[0]=true;
                    double w=weightedOffsetSums[cc]/weightSums[cc];
                    double e2=weightedErrorSums[cc]/weightSums[cc];
                    int errorKey=e.dictionary().getEntryIndex(descriptor[1] ,Pecos.getColNameError(cc));
                    // The same averaged delay and error go into every trace header of the
                    // ensemble, not just the traces that contributed.
                    for (int cc2=0 ; cc2<e.traceCount() ; cc2++) {
                        Column_Abstract cab=e.trace(cc2).header();
                        cab.putDouble(e.receiverDelayIndices[cc] ,w);
                        cab.putDouble(errorKey ,e2);
                    }

                    // Modify the receiver and receiver history tables as requested

                    if (modify) {
                        String key=Pecos.getColNameDT(cc);
                        // The table row is looked up from the project's receiver row map by the
                        // ensemble's receiver key.
                        int r=rp.getReceiverRows().get(ensembleReceiverKey);
                        // Put time shift
                        int c=rp.receiverTable().column_indexOfColumn(key);
                        rp.receiverTable().putDouble(r ,c ,w);
                        // The history text is built from a pattern filled with the column name,
                        // the written value and the receiver key; the error entry below follows
                        // the same scheme.
                        key=String.format(descriptor[7] ,key ,w ,ensembleReceiverKey);
                        // Update history
                        rp.getHistory().record(key);
                        // Put error value
                        key=Pecos.getColNameError(cc);
                        c=rp.receiverTable().column_indexOfColumn(key);
                        rp.receiverTable().putDouble(r ,c ,e2);
                        key=String.format(descriptor[4] ,key ,e2 ,ensembleReceiverKey);
                        // Update history
                        rp.getHistory().record(key);
                    }
                }
            }
            return didit[0];
        } catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
    }

    /**
     * Works like adjustReceiverDelayTimes but for a shot ensemble. It reads different dictionary
     * keys for the field delay, index, pick and source coordinates, and uses a 60-unit weighting
     * scale. It removes the receiver-side delay tdf and writes results to the shot delay positions
     * and the shot table.
     */
    public boolean adjustShotDelayTimes(Ensemble e ,boolean modify) {
        String[] sa=Tracer.getStrings();
        try {
            RefractionProject rp=RefractionProject.getInstance();
            Tracer t=rp.getTracer();
            if (e==null) return false;
            if (t.getEchoSettings().getCount()<1) return false;
            int ensembleShotKey=Tools_Ensemble.isShotEnsemble(e);
            // A key below 1 means the ensemble is not a shot ensemble, and nothing is computed.
            if (ensembleShotKey<1) return false;

            // Initialize calculation vectors
            for (int cc=0 ; cc<weightedOffsetSums.length ; cc++) {
                weightedErrorSums[cc]=0.0;
                weightedOffsetSums[cc]=0.0;
                weightSums[cc]=1.0e-40;
            }

            // Build indices of interest, updating the settings and data panels for this ensemble first
            SettingsPanel sp=SettingsPanel.getInstance();
            sp.update(e);
            EnsembleHeaderDictionary d=e.dictionary();
            int fi=d.getEntryIndex(descriptor[18] ,descriptor[12]);
            DataPanel p=DataPanel.getInstance();
            p.update(e);
            int si=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[21]);
            int gi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[14]);
            int pi=e.dictionary().getEntryIndex(descriptor[16] ,descriptor[11]);
            int six=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[6]);
            int siy=e.dictionary().getEntryIndex(descriptor[5] ,descriptor[20]);
            int rx=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[24]);
            int ry=e.dictionary().getEntryIndex(descriptor[1] ,descriptor[0]);

            // Prepare the ensemble's delay time analysis indices
            e.prepDelayTimeAnalysisIndices();

            // Loop over all traces in the ensemble
            for (int cc=0 ; cc<e.traceCount() ; cc++) {
                Column_Abstract cab=e.trace(cc).header();

                // Get 1-based abstract index from the header
                int k=cab.getInt(gi);

                // Get the pick time
                float pick=cab.getFloat(pi);
                if (sa!=null) break;

                // If there is no valid pick, or if the trace is excluded, skip it
                if (k>=1 && pick>0.1f && !e.trace(cc).excluded) {
                    // Get theoretical travel time
                    double x ,y;
                    x=cab.getDouble(six);
                    y=cab.getDouble(siy);
                    double sx=x;
                    double sy=y;
                    x=cab.getDouble(rx);
                    y=cab.getDouble(ry);
                    double gx=x;
                    double gy=y;
                    gx-=sx;
                    gy-=sy;
                    float dist=(float)Math.sqrt(gx*gx+gy*gy+1.0e-40);
                    float vs=cab.getFloat(e.shotVelocityIndices[k]);
                    float vg=cab.getFloat(e.receiverVelocityIndices[k]);
                    float v=(vs+vg)*0.5f;
                    float theoTT=1000.0f*dist/v;

                    // Incorporate theoretical delays
                    float tdz=(float)cab.getDouble(e.shotDelayIndices[k]);
                    float tdf=(float)cab.getDouble(e.receiverDelayIndices[k]);

                    // Incorporate field delays
                    float sdz=cab.getFloat(si);
                    float sdf=cab.getFloat(fi);

                    // Add field delays to measured pick
                    pick=pick+sdz+sdf;

                    // Compute pick error and its weight
                    float pickError=pick-(theoTT+tdz+tdf);
                    // The wider scale tolerates larger errors. Example: an error of 30 gives f=0.5
                    // and w=0.8, and 60 gives w=0.5.
                    float f=Math.abs(pickError)/60.0f;
                    double w=1.0/(1.0+f*f);

                    // Add up required delay at this shot, given current theoretical timing
                    float delay=pick-theoTT-tdf;
                    // Enforce nonnegative delay
                    delay=Math.max(delay ,0.0f);

                    // Accumulate for delay average and error average at this shot
                    weightedErrorSums[k]+=Math.abs(pickError)*w;
                    weightedOffsetSums[k]+=delay*w;
                    weightSums[k]+=w;
                }
            }

            // Write the weighted averages back into the trace headers
            boolean[] didit=new boolean[1];
            didit[0]=false;
            for (int cc=0 ; cc<weightedOffsetSums.length ; cc++) {
                if (sa!=null) return didit[0];
                if (weightSums[cc]>0.5) {
                    didit[0]=true;
                    double w=weightedOffsetSums[cc]/weightSums[cc];
                    double e2=weightedErrorSums[cc]/weightSums[cc];
                    // The error column is looked up under descriptor[5], the group the receiver
                    // method replaces with descriptor[1].
                    int errorKey=e.dictionary().getEntryIndex(descriptor[5] ,Pecos.getColNameError(cc));
                    for (int cc2=0 ; cc2<e.traceCount() ; cc2++) {
                        Column_Abstract cab=e.trace(cc2).header();
                        cab.putDouble(e.shotDelayIndices[cc] ,w);
                        cab.putDouble(errorKey ,e2);
                    }

                    // Modify the shot and shot history tables as requested
                    if (modify) {
                        String key=Pecos.getColNameDT(cc);
                        // The row comes from the project's shot row map, keyed by the ensemble's
                        // shot key.
                        int r=rp.getShotRows().get(ensembleShotKey);
                        // Put time shift
                        int c=rp.shotTable().column_indexOfColumn(key);
                        rp.shotTable().putDouble(r ,c ,w);
                        // History text is built from the shot-side pattern with the column name,
                        // value and shot key.
                        key=String.format(descriptor[26] ,key ,w ,ensembleShotKey);
                        // Update history
                        rp.getHistory().record(key);
                        // Put error value
                        key=Pecos.getColNameError(cc);
                        c=rp.shotTable().column_indexOfColumn(key);
                        rp.shotTable().putDouble(r ,c ,e2);
                        key=String.format(descriptor[23] ,key ,e2 ,ensembleShotKey);
                        // Update history
                        rp.getHistory().record(key);
                    }
                }
            }
            return didit[0];
        } catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
    }
}
