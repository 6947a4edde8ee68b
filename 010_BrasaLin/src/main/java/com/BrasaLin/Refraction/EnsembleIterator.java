/*
 * Turns a worker sequence into a resettable iterator of ensembles, with the first worker as the
 * source. The first call to next() or reset() runs ensureStarted, which binds the source once; if
 * binding fails, it throws an exception carrying the stored error message. Each next() pulls one
 * ensemble from the source and passes it through every later worker in order, each taking the
 * previous worker's output 0. It then copies the source's progress and second-level message.
 * Halting only stops hasNext, and reset clears the halt along with the progress and rewinds the
 * source.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.options.EnsembleType;

public class EnsembleIterator implements ResetableIterator<Ensemble>
{
    RefractionModel context;
    Ensemble currentEnsemble;
    boolean sequential;
    protected EnsembleWorker_Sequence workerSequence;
    protected EnsembleWorker_Base inputWorker;
    boolean finished;
    String errorMessage;
    String sourceName;
    /**
     * started marks that binding was attempted, so a failed prepareSource is never retried; ready
     * becomes true only when binding succeeded.
     */
    boolean started = false;
    boolean ready = false;

    boolean halted = false;
    String messageLevel2 = "";
    double percentDone;


    public EnsembleIterator(RefractionModel context, boolean sequential, EnsembleWorker_Sequence workerSequence,
                            String sourceName)
    {
        this.context = context;
        this.sequential = sequential;
        this.workerSequence = workerSequence;
        this.sourceName = sourceName;
    }

    // --- source discovery ---

    // bind to the first worker of the sequence, which must be an ensemble source
    protected boolean prepareSource()
    {
        try
        {
            // An empty sequence has no source, so binding fails and the reason is kept in
            // errorMessage.
            if (workerSequence.size() < 1)
            {
                errorMessage = stringTable[0];
                finished = true;
                return false;
            }
            inputWorker = workerSequence.worker(0);

            String T = inputWorker.parameterTree().string_get(stringTable[2],
                    EnsembleType.Shot.name());

            // The first worker must report itself as an ensemble source; otherwise binding fails
            // the same way as for an empty sequence.
            if (!inputWorker.isEnsembleSource())
            {
                errorMessage = stringTable[1];
                finished = true;
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            // Exceptions during binding are logged and their message kept, so ensureStarted
            // rethrows that message as a plain Exception.
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            finished = true;
            return false;
        }
    }

    // --- pass-through ---

    public boolean getHalt()
    {
        return halted;
    }

    public void setHalt(boolean halt)
    {
        halted = halt;
    }

    public String getMessageLevel2()
    {
        return messageLevel2;
    }

    public double getPercentDone()
    {
        return percentDone;
    }

    // --- iteration ---

    // true while the source worker has more ensembles and the iterator is not halted
    public boolean hasNext() throws Exception
    {
        // Halting stops iteration only through this check; next() itself does not look at halted.
        return inputWorker.hasMoreEnsembles() && !halted;
    }

    // pull the next ensemble from the source worker and pass it through the
    // remaining workers; the last worker's output is returned
    @Override
    public Ensemble next() throws Exception
    {
        ContextRegistry.snapshot();

        ensureStarted();

        // After a failed first start, later calls reach this check and throw again with the same
        // stored message.
        if (!ready)
            throw new Exception(errorMessage);


        Ensemble ensemble = inputWorker.nextEnsemble();

        // run the remaining workers on this ensemble
        for (int n = 1; n < workerSequence.size(); ++n)
        {
            EnsembleWorker_Base worker = workerSequence.worker(n);
            Ensemble ensembleIn = ensemble;

            worker.performWork(ensembleIn);
            ensemble = worker.output(0);

        }
        // progress follows the import worker (first in the sequence)

        percentDone = inputWorker.percentDone();
        messageLevel2 = inputWorker.messageLevel2;


        return ensemble;
    }

    // prepare the source once, on first use
    void ensureStarted() throws Exception
    {
        if (!started)
        {
            started = true;
            boolean start = prepareSource();

            if (!start)
                throw new Exception(errorMessage);

            ready = start;

        }
    }

    public void reset() throws Exception
    {
        // reset binds the source if that hasn't happened yet, so it may be the first call on a new
        // iterator.
        ensureStarted();

        halted = false;
        messageLevel2 = "";
        percentDone = 0;
        // Only the source worker gets a reset call; the later workers are not reset here.
        inputWorker.resetInputWorker();

    }

    private static final String[] stringTable;

    // decode the packed string table
    static
    {
        // Holds three entries: prepareSource uses two as error messages and one as a parameter
        // key.
        String[] table = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0012';
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 20;
                        break;
                    case 4:
                        key = 94;
                        break;
                    case 5:
                        key = 98;
                        break;
                    default:
                        key = 57;
                        break;
                }
                // Each character is XORed with 48 combined with a key chosen by its position mod
                // 7; the character after each chunk gives the next chunk's length.
                chars[index] = (char) (chars[index] ^ (48 ^ key));
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        stringTable = table;
    }

}
