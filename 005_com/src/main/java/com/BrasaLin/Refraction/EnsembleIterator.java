/*
 * Drives one pass of ensemble processing: the first worker of a sequence supplies ensembles, and
 * each one is handed down the other workers in order before being returned. Setup is lazy, because
 * hasNext, next and reset all call ensureStarted first, and that runs initialize once to check the
 * sequence and pick the input worker. Progress and a status text are copied from the input worker
 * after each ensemble. The halt flag lets another caller end iteration early, and reset clears it
 * and rewinds the input worker.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportEnsembleWorker;

/**
 * Iterates over ensembles delivered by the first worker of a sequence,
 * each passed through the remaining workers.
 */
public class EnsembleIterator implements ResetableIterator<Ensemble> {
    RefractionContext owner;
    Ensemble ensemble;
    boolean repeat;
    protected EnsembleWorker_Sequence workers;
    protected EnsembleWorker_Base inputWorker; // first worker, delivers the ensembles
    /**
     * Set together with errorMessage whenever initialize rejects the sequence or throws.
     */
    boolean failed;
    String errorMessage;
    String label;
    private static final String[] ITERATOR_STRINGS;

    // Encoded texts, decoded once when the class loads
    static {
        // Three slots, each read by initialize as an error text or parameter key.
        String[] decoded = new String[3];
        unpack("", '\t', 86, decoded, 0);
        ITERATOR_STRINGS = decoded;
    }

    /**
     * Decodes the length-prefixed chunks of blob into out, starting at index count.
     * @return the next free index in out.
     */
    private static int unpack(String blob, int firstLength, int key, String[] out, int count) {
        int length = blob.length();
        // Blob is read as a chain of chunks: the first is firstLength chars long, and every later
        // chunk is preceded by one char holding its length. Each char is XORed with key ^ mask,
        // where mask cycles through seven fixed values by position, so position 7 reuses the mask
        // of position 0. Each decoded chunk is interned into out[count], and the loop ends once
        // pos reaches the blob's end.
        int chunk = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 25;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            pos += chunk;
            if (pos >= length) {
                return count;
            }
            chunk = blob.charAt(pos);
            pos++;
        }
    }

    public EnsembleIterator(RefractionContext anOwner, boolean shouldRepeat, EnsembleWorker_Sequence someWorkers, String aLabel) {
        owner = anOwner;
        repeat = shouldRepeat;
        workers = someWorkers;
        label = aLabel;
    }
    /**
     * started guards the one-time setup, and ready records whether that setup passed.
     */
    boolean started = false;
    boolean ready = false; // set once initialization succeeded

    protected boolean initialize() {

        try {
            // Check successful so far
            if( workers.size() < 1) {
                errorMessage = ITERATOR_STRINGS[1];
                failed = true;
                return false;
            }

            // Get input worker
            inputWorker = workers.worker(0);

            ParameterTree p = inputWorker.parameterTree();

            String shot = p.string_get(ITERATOR_STRINGS[0], ImportEnsembleWorker.InputMode.Shot.name());



            // Worker 0 must be able to produce ensembles, since next pulls every ensemble from it.
            if(!inputWorker.isEnsembleSource()) {
                errorMessage = ITERATOR_STRINGS[2];
                failed = true;
                return false;
            }

            // Return
            return true;
        } catch (Exception anError) {
            // Any setup exception is logged and turned into a normal failure, so ensureStarted
            // reports it with its message.
            ExceptionMonitor.add(anError);
            errorMessage = anError.getMessage();
            failed = true;

            return false;
        }
    }
    boolean halt = false;

    public boolean getHalt() {
        return halt;
    }

    /**
     * When true, hasNext reports false even while the input worker has more, which ends a caller's
     * loop after the current ensemble; reset sets it back to false.
     */
    public void setHalt(boolean shouldHalt) {
        halt = shouldHalt;
    }
    String messageLevel2 = "";

    public String getMessageLevel2() {
        return messageLevel2;
    }
    double percentDone;

    public double getPercentDone() {
        return percentDone;
    }

    @Override
    public boolean hasNext() throws Exception {

        ensureStarted();
        try {
            // Both conditions must hold, so more input is not enough once halt is set.
            if( inputWorker.hasMoreEnsembles() && !halt) return true;
            else return false;
        } catch (Exception anError) {
            throw passThrough(anError);
        }
    }

    @Override
    public Ensemble next() throws Exception {

        ensureStarted();

        try {
            // After a failed start this throws the stored errorMessage on every later call,
            // because ensureStarted does not run setup again.
            if(!ready) throw new Exception(errorMessage);
        } catch (Exception anError) {
            throw passThrough(anError);
        }

        // read next ensemble from the input worker
        Ensemble fromDisk = inputWorker.nextEnsemble();
        Ensemble current = fromDisk;

        // apply each worker
         for(int i = 1; i < workers.size(); i++) {

            // Each worker's output(0) feeds the next worker. With workers [A, B, C], A reads E, B
            // works on E, and C works on B's output, which is returned. With only one worker the
            // ensemble comes back unchanged.
            EnsembleWorker_Base w = workers.worker(i);
            w.performWork(current);
            current = w.output(0);
         }

        // Progress and status always come from the input worker, not from the last one.
        percentDone = inputWorker.percentDone();
        messageLevel2 = inputWorker.x;

         return current;

    }
    void ensureStarted() throws Exception {
        if(!started) {
            // Set before initialize, so a failed setup is not retried.
            started = true;
            boolean result = initialize();

            // Throw exception if bad input
            try {
                if(!result) throw new Exception(errorMessage);
            } catch (Exception anError) {
                throw passThrough(anError);
            }

            // Otherwise mark ready
            ready = result;
        }

    }

    /**
     * Runs setup first so inputWorker is chosen before it is rewound.
     */
    @Override
    public void reset() throws Exception {

        // Initialize on first use
        ensureStarted();

        // Make sure things are set back to correct state
        halt = false;
        messageLevel2 = "";
        percentDone = 0.0;

        // pass through to input worker.
        inputWorker.resetInputWorker();

    }

    /**
     * Returns the same exception object unchanged.
     */
    private static Exception passThrough(Exception anError) {
        return anError;
    }

}
