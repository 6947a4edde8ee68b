/*
 * Runs a chain of ensemble workers as one action: the first worker in the sequence supplies
 * ensembles, and each later worker processes the ensemble handed on by the one before it. run
 * first calls prepareSequence, which checks and prepares the source and gives the workers one
 * shared EnsembleWorker_SharedData object and their widget parameters. If a later worker carries a
 * particular name, the last such worker takes over through work_OverrideSequence instead of the
 * per-ensemble loop. Failures are recorded in errorMessage and hasError and passed to
 * ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

public class SequenceRunAction extends ActionBase
{
    /**
     * Ordered workers: index 0 must be an ensemble source, and indices 1 and up process its
     * output; it must be assigned before run.
     */
    public EnsembleWorker_Sequence sequence;
    /**
     * Set by prepareSequence to worker 0 and used by run to pull ensembles and report progress.
     */
    protected EnsembleWorker_Base sourceWorker;
    /**
     * Created once per action and assigned to the workers, so they all see the same object.
     */
    public EnsembleWorker_SharedData sharedData;

    /**
     * Static and shared by every instance; when non-null, the constructor, prepareSequence and run
     * take shortened paths.
     */
    private static int[] flags;
    /**
     * Filled once by the static block; entries are picked by index for messages, parameter keys
     * and the default name.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table in two parts with different keys
    static {
        // Nine slots, filled in order across both parts; count is the next free slot.
        String[] decoded = new String[9];
        int count = 0;
        // Clears the static flags at class load, so new instances start on the normal paths.
        setFlags((int[]) null);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = ' ';
        int pos = -1;
        int key = 35;
        boolean secondPart = false;
        while (true) {
            pos++;
            // Each chunk after the first is preceded by one char holding its length, and pos++
            // steps over it; for the first chunk pos goes from -1 to 0 and the length is preset.
            decoded[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The first time the packed text runs out, the second part is set up with its own
            // text, first length and key; the second time ends the loop.
            if (secondPart)
                break;
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u001e';
            pos = -1;
            key = 86;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public SequenceRunAction(){
        sharedData = new EnsembleWorker_SharedData();
        int[] currentFlags = getFlags();
        pickX = false;
        // Default name, replaced by readSettings if the parameters hold one.
        actionName = STRINGS[6];
        pickY = false;
        sectionEndField = 512;
        if (currentFlags != null) {
            RefractionProject.setFlags(new int[5]);
        }
    }

    @Override
    protected void readSettings() {
        try{
            // Each value falls back to the given default when missing; if one read throws, the
            // later ones are skipped and keep their current values.
            actionName = parameters.string_get(STRINGS[2], STRINGS[1]);
            pickY = parameters.bool_get(STRINGS[8], false);
            pickX = parameters.bool_get(STRINGS[0], false);
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Checks that the first worker is a usable ensemble source and hands
     * the shared data to every worker in the sequence
     * @return false if the sequence could not be initialized
     */
    protected boolean prepareSequence(){
        int[] currentFlags = getFlags();
        try {
            // An empty sequence has no source, so nothing can run.
            if (sequence.size()<1){
                errorMessage = STRINGS[4];
                hasError = true;
                return false;
            }
            sourceWorker = sequence.worker(0);
            if (!sourceWorker.isEnsembleSource()){
                errorMessage = STRINGS[3];
                hasError = true;
                return false;
            }
            if (!sourceWorker.prepareSource()){
                errorMessage = STRINGS[7];
                hasError = true;
                return false;
            }
            // Set before the loop, so each worker receives the object already marked as running in
            // a sequence.
            sharedData.runningInSequence = true;
            for(int i=0; i<sequence.size(); ++i){
                sequence.worker(i).sharedData = sharedData;
                // Parameters are loaded only after sharedData is attached to that worker.
                sequence.worker(i).getParametersFromWidget();
                if (currentFlags != null)
                    break;
            }
            return true;
        }catch(Exception e){
            ExceptionMonitor.add(e);
            // The exception message may be null, so errorMessage can be null while hasError is
            // true.
            errorMessage = e.getMessage();
            hasError = true;
            if (RefractionProject.getFlags() != null) {
                setFlags(new int[3]);
            }
            return false;
        }
    }

    /**
     * Runs the sequence in its entirety for every incoming ensemble,
     * or hands control to a worker that overrides the sequence
     * @param progressMonitor Window used to indicate the progress of the run
     * @return false if any errors occur, true otherwise
     */
    @Override
    public boolean run(IProgressMonitor progressMonitor){
        int[] currentFlags = getFlags();
        try {
            if (!prepareSequence())
                return false;
            EnsembleWorker_Base lastWorker = null;
            boolean repeatSet = false;
            int addcount = 0;
            // Starts at 1 because worker 0 is the source; every match overwrites lastWorker, so
            // the last matching worker wins.
            for(int i=1; i<sequence.size(); ++i){
                EnsembleWorker_Base wrk = sequence.worker(i);
                boolean overridesSequence = wrk.workerName.equals(STRINGS[5]);
                if (currentFlags != null)
                    return overridesSequence;
                if (overridesSequence){
                    repeatSet = true;
                    wrk.setParentSequence(sequence);
                    wrk.readParameters(RefractionProject.getInstance());
                    addcount = wrk.getIterationCount();
                    lastWorker = wrk;
                }
            }
            if (lastWorker == null) {
                Ensemble e;
                // Normal path: each ensemble from the source passes through workers 1 and up in
                // order.
                while (sourceWorker.hasMoreEnsembles()) {
                    boolean isCancelled = cancelled;
                    if (currentFlags != null)
                        return isCancelled;
                    // Cancellation is checked before each ensemble is pulled and counts as
                    // success, not as an error.
                    if (isCancelled)
                        return true;
                    e = sourceWorker.nextEnsemble();
                    for(int i=1; i<sequence.size(); ++i){
                        EnsembleWorker_Base wrk = sequence.worker(i);
                        wrk.performWork(e);
                        // The first output of each worker becomes the next worker's input; with
                        // three workers, worker 1 gets the source ensemble and worker 2 gets
                        // worker 1's output(0).
                        e = wrk.output(0);
                    }
                    // Progress and status come from the source after each ensemble completes the
                    // chain.
                    progressMonitor.setPercentDone(sourceWorker.percentDone());
                    progressMonitor.setMessage_Level2(sourceWorker.statusMessage);
                }
                return true;
            } else {
                try{
                    lastWorker.setParentSequence(sequence);
                    lastWorker.work_OverrideSequence(progressMonitor);
                }catch(Exception e2){
                    throw e2;
                }finally {
                    // Clears the parent link whether the override run succeeds or throws; the
                    // exception then reaches the outer catch.
                    lastWorker.setParentSequence(null);
                }
            }
        }catch(Exception e){
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            hasError = true;
            return false;
        }
        // Reached only after the override path completes without an exception.
        return true;
    }

    /**
     * XORs each char with key ^ mask, where mask repeats every 7 positions; running it again with
     * the same key restores the input, and the result is interned.
     */
    private static String decode(String string, int key) {
        char[] chars = string.toCharArray();
        int n = chars.length;
        int pos0 = 0;
        while (pos0 < n) {
            char c1 = chars[pos0];
            int mask;
            switch (pos0 % 7) {
            case 0:
                mask = 2;
                break;
            case 1:
                mask = 69;
                break;
            case 2:
                mask = 44;
                break;
            case 3:
                mask = 116;
                break;
            case 4:
                mask = 57;
                break;
            case 5:
                mask = 40;
                break;
            default:
                mask = 47;
            }
            chars[pos0] = (char)(c1 ^ (key ^ mask));
            ++pos0;
        }
        return new String(chars).intern();
    }

    public static void setFlags(int[] ints) {
        SequenceRunAction.flags = ints;
    }

    public static int[] getFlags() {
        return SequenceRunAction.flags;
    }
}
