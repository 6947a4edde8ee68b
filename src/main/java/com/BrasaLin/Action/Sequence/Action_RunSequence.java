/*
 * Runs a user-built processing sequence whose first worker must be an ensemble source.
 * checkSequence validates the sequence, prepares that source and hands every worker the same
 * SharedData, and work calls it first. Without a worker described as CONVERGING_PICKER, each
 * ensemble read from the source is passed through the remaining workers in order. With one, that
 * picker is given the sequence and drives all processing itself.
 */
package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_RunSequence extends Action_Base
{
    /**
     * Defaults only; justReadFromNode replaces the description and both requirement flags with
     * values read from the node.
     */
    public Action_RunSequence()
    {
        RequiresRefractionStaticsProject = false;
        Description = "Execute processing sequence";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    public EnsembleWorker_Sequence Sequence;

    public EnsembleWorker_SharedData SharedData = new EnsembleWorker_SharedData();

    @Override
    protected void justReadFromNode()
    {
        try
        {
            Description = Hasher.string_get("Description", "Run sequence");
            RequiresDelayTimeData = Hasher.bool_get("RequiresDelayTimeData", false);
            RequiresRefractionStaticsProject = Hasher.bool_get("RequiresRefractionStaticsProject", false);
        } catch (Exception error)
        {
            // Any fields assigned before the exception keep their new values, and the rest keep
            // the constructor defaults.
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Set by checkSequence to worker 0, the ensemble source, and read by work to pull ensembles.
     */
    protected EnsembleWorker_Base m_inputWorker;

    protected boolean checkSequence()
    {
        try
        {
            // An empty sequence fails before worker 0 is read.
            if (Sequence.size() < 1)
            {
                FailureReason = "Sequence undefined";
                Failed = true;
                return false;
            }

            m_inputWorker = Sequence.worker(0);
            if (!m_inputWorker.isEnsembleSource())
            {
                FailureReason = "Sequence has incorrect structure";
                Failed = true;
                return false;
            }

            if (!m_inputWorker.prepareSource())
            {
                FailureReason = "Failed to prepare input source";
                Failed = true;
                return false;
            }

            // One SharedData object is assigned to every worker, so a change made by one worker is
            // seen by all of them.
            SharedData.Batch = true;
            for (int n = 0; n < Sequence.size(); n++)
            {
                Sequence.worker(n).SharedData = SharedData;
                Sequence.worker(n).getParametersFromWidget();
            }

            return true;
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            if (!checkSequence())
                return false;

            boolean bContainsConvergingPicker = false;
            int nIterations = 0;
            EnsembleWorker_Base convergingPicker = null;
            // Starts at 1 because worker 0 is the source. If several workers match, the last one
            // found is used.
            for (int n = 1; n < Sequence.size(); n++)
            {
                EnsembleWorker_Base worker = Sequence.worker(n);
                if (worker.ShortDescription.equals("CONVERGING_PICKER"))
                {
                    bContainsConvergingPicker = true;
                    worker.setParentSequence(Sequence);
                    worker.readParameters(RefractionStaticsProject.singleton());
                    nIterations = worker.getIterationCount();
                    convergingPicker = worker;
                }
            }

            if (convergingPicker == null)
            {

                // Halt is checked only between ensembles. Each worker's output(0) becomes the next
                // worker's input, so with source S and workers A and B, an ensemble E from S goes
                // to A, and A's output goes to B.
                while (m_inputWorker.hasMoreEnsembles() && !Halt)
                {
                    Ensemble ensemble = m_inputWorker.nextEnsemble();
                    for (int n = 1; n < Sequence.size(); n++)
                    {
                        EnsembleWorker_Base worker = Sequence.worker(n);
                        worker.performWork(ensemble);
                        ensemble = worker.output(0);
                    }
                    messageServer.setPercentDone(m_inputWorker.percentDone());
                    messageServer.setMessage_Level2(m_inputWorker.ActionString);
                }
            } else
            {
                try
                {

                    convergingPicker.setParentSequence(Sequence);
                    // The picker runs the whole sequence, so the loop above is skipped.
                    convergingPicker.work_OverrideSequence(messageServer);
                } catch (Exception ex)
                {
                    throw ex;
                } finally
                {
                    // The parent link is cleared whether or not the picker throws. The rethrown
                    // exception reaches the outer catch, which records the failure.
                    convergingPicker.setParentSequence(null);
                }
            }

            return true;
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
