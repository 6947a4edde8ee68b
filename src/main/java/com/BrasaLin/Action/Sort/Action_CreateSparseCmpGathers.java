/*
 * Builds sparse CMP gathers by scanning the project's trace table in blocks of 1000 traces and
 * appending each block to the project's sparse CMP gather manager. The manager is prepared with
 * spacing and radius and given the offset limits before seismic files are opened for scanning.
 * Appending and scanning are finished after the loop, and scanning is also finished on failure.
 * The current trace table section is saved only when the run was not halted.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_CreateSparseCmpGathers extends Action_Base
{
    public Action_CreateSparseCmpGathers()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Create sparse CMP gathers";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    @Override
    protected void justReadFromNode()
    {

    }

    public double Spacing = 5000.0;
    public double Radius = 200.0;
    public double MinOffset = 0;
    public double MaxOffset = 20000.0;

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            // Keeps MaxOffset at least 1000 above MinOffset. With MinOffset 25000 and MaxOffset
            // 20000, MaxOffset becomes 26000.
            MaxOffset = Math.max(MaxOffset, MinOffset + 1000);

            // One Ensemble object is reused and refilled for every block.
            Ensemble ensemble = new Ensemble();
            long currentIndex = 0;
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            ITraceTable traceTable = project.traceTableWrapper().traceTable();
            long numTraces = traceTable.rowCount();

            SparseCmpGatherManager sparseCMP = project.sparseCmpGathers();
            sparseCMP.prepare(Spacing, Radius);
            sparseCMP.MinOffset = MinOffset;
            sparseCMP.MaxOffset = MaxOffset;
            project.prepSeismicFilesForScanning();
            while (!Halt && currentIndex < numTraces)
            {
                // With 12000 traces and currentIndex 3000, this gives 25.0. When there are zero
                // traces the loop never runs, so there is no division by zero.
                PercentDone = 100.0 * currentIndex / numTraces;
                messageServer.setPercentDone(PercentDone);
                messageServer.setMessage_Level1(String.format("Trace %d of %d", currentIndex, numTraces));

                project.ensemble_Sequence(ensemble, currentIndex, 1000, true);
                sparseCMP.append(ensemble);

                // With 2500 traces, blocks start at 0, 1000 and 2000.
                currentIndex += 1000;
            }

            sparseCMP.finishAppending();
            project.finishedSeismicFileScanning();

            // A halted run still finishes appending and scanning but does not save.
            if (Halt)
                return true;

            traceTable.saveCurrentSection();

            return true;

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            // Ends file scanning on the failure path as well.
            RefractionStaticsProject.singleton().finishedSeismicFileScanning();
            return false;
        }
    }

}
