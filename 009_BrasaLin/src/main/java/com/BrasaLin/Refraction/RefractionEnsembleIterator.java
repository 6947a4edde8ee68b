/*
 * Turns a sequence of ensemble workers into a resettable iterator. Worker 0 is the source that
 * yields ensembles, and the later workers transform each ensemble in turn. Setup is lazy: hasNext,
 * next and reset each call ensureInitialized, which runs prepareSource once and records any
 * failure in errorMessage and failed. next pulls an ensemble from the source, passes it down the
 * chain, then copies the source's progress and message into fields read by the getters. An outside
 * caller can set the halt flag to make hasNext report that no ensembles remain.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.Gather.GatherType;

public class RefractionEnsembleIterator
implements ResetableIterator<Ensemble> {
    RefractionProject session;
    Ensemble currentEnsemble;
    boolean isPrimary;
    protected EnsembleWorker_Sequence workerSequence;
    protected EnsembleWorker_Base currentWorker;
    boolean failed;
    String errorMessage;
    String label;
    /**
     * Set to true by the first ensureInitialized call, before preparation runs, so preparation is
     * never retried, even after a failure.
     */
    boolean status = false;
    /**
     * True only once prepareSource has succeeded; next throws the stored error message while this
     * is false.
     */
    boolean ready = false;
    boolean halted = false;
    String messageLevel = "";
    double percentDone;
    private static final String[] lookupStrings;

    // Decodes the lookup keys and messages used by this iterator.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        outer: while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    decoded[count++] = new String(chars).intern();
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        break;
                    }
                    lookupStrings = decoded;
                    break outer;
                }
                int key;
                switch (index % 7) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 51;
                        break;
                    case 4:
                        key = 104;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 53;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (19 ^ key));
                index++;
            }
        }
    }

    public RefractionEnsembleIterator(RefractionProject session, boolean isPrimary, EnsembleWorker_Sequence workerSequence, String label) {
        this.session = session;
        this.isPrimary = isPrimary;
        this.workerSequence = workerSequence;
        this.label = label;
    }

    /**
     * Needs at least one worker, and worker 0 must report itself as an ensemble source. Otherwise
     * it stores an error message, sets failed and returns false. Any exception is logged to
     * ExceptionMonitor and ends the same way, keeping the exception's message.
     */
    protected boolean prepareSource() {
        try {
            if (this.workerSequence.size() < 1) {
                this.errorMessage = lookupStrings[1];
                this.failed = true;
                return false;
            }
            this.currentWorker = this.workerSequence.worker(0);
            ParameterTree parameters = this.currentWorker.parameterTree();
            String fileType = parameters.string_get(lookupStrings[0], GatherType.Shot.name());
            if (this.currentWorker.isEnsembleSource()) {
                return true;
            }
            this.errorMessage = lookupStrings[2];
            this.failed = true;
            return false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    public boolean getHalt() {
        return this.halted;
    }

    public void setHalt(boolean halt) {
        this.halted = halt;
    }

    public String getMessageLevel2() {
        return this.messageLevel;
    }

    public double getPercentDone() {
        return this.percentDone;
    }

    public boolean hasNext() throws Exception {
        this.ensureInitialized();
        try {
            // A halt stops iteration even while the source still has ensembles; reset clears the
            // halt.
            return this.currentWorker.hasMoreEnsembles() && !this.halted;
        }
        catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public Ensemble next() throws Exception {
        // When this flag is false, next returns right after the first downstream worker and skips
        // the progress and message update below.
        boolean retainPolarity = DataRangeLoader.loadOverlays();
        this.ensureInitialized();
        try {
            if (!this.ready) {
                throw new Exception(this.errorMessage);
            }
        }
        catch (Exception e) {
            throw rethrow(e);
        }
        // Each worker i consumes the previous result and its output 0 feeds worker i+1. For
        // example, with three workers the source gives E, worker 1 turns it into E1, and worker 2
        // returns E2.
        Ensemble output = this.currentWorker.nextEnsemble();
        int i = 1;
        while (i < this.workerSequence.size()) {
            EnsembleWorker_Base worker = this.workerSequence.worker(i);
            worker.performWork(output);
            output = worker.output(0);
            ++i;
            if (!retainPolarity) {
                return output;
            }
        }
        // Progress and message come from the source worker only, so they reflect how far the input
        // has been read.
        this.percentDone = this.currentWorker.percentDone();
        this.messageLevel = this.currentWorker.x;
        return output;
    }

    /**
     * After a failed first call this throws the recorded message; later calls return quietly, and
     * next then throws because ready stays false.
     */
    void ensureInitialized() throws Exception {
        if (!this.status) {
            this.status = true;
            boolean b = this.prepareSource();
            try {
                if (!b) {
                    throw new Exception(this.errorMessage);
                }
            }
            catch (Exception e) {
                throw rethrow(e);
            }
            this.ready = b;
        }
    }

    /**
     * Clears the halt, message and progress and rewinds only the source worker. The downstream
     * workers keep whatever state they hold.
     */
    public void reset() throws Exception {
        this.ensureInitialized();
        this.halted = false;
        this.messageLevel = "";
        this.percentDone = 0;
        this.currentWorker.resetInputWorker();
    }

    /**
     * Hands back the same exception so callers can write throw rethrow(e).
     */
    private static Exception rethrow(Exception e) {
        return e;
    }
}
