/*
 * Runs ensemble processing workers and sequences against projects and SEG-Y files that the
 * fixtures write into the per-test temp folder. Every worker registered for processing sequences
 * is built by its unique ID and run with its defaults on a freshly read ensemble, and the change
 * it makes is classified. Single workers are then checked for bin scanning, window scaling,
 * noise-weighted mixing and pass-through. A shot iterator drains a synthetic source, the sequence
 * editor makes, saves and reloads a sequence file, and one worker's editor is opened while the
 * application is in another mode.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Ensemble.Worker.EnsembleWorker_CompleteList;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_SyntheticData;
import com.BrasaLin.Refraction.ShotEnsembleIterator;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Processing sequences and the registered ensemble workers. */
@Timeout(300)
class SegySequenceTest
{
    @TempDir Path dir;

    /**
     * Reads a fresh ensemble through the given dictionary for every run, so no worker sees
     * another's output. The classification in the first test compares the result against 12
     * traces.
     */
    Ensemble ensemble(Segy_Dictionary dict, String sgy) throws Exception
    {
        Segy s = new Segy();
        s.setFileName(sgy, false);
        s.setSegyDictionary(dict);
        Ensemble e = new Ensemble();
        s.populateEnsemble(e, 0, 12, true, true);
        return e;
    }

    /** For each WorkerType: what at least one of its workers must change on the made ensemble with its defaults. */
    static final Map<String, String> CHANGE = Map.ofEntries(
            Map.entry("Filter", "data"), Map.entry("Amplitude", "data"),
            Map.entry("First break picking", "columns"), Map.entry("Trace noise measurement", "columns"),
            Map.entry("Geometry", "columns"), Map.entry("Trace selection", "traces"),
            Map.entry("Synthetic", "data"), Map.entry("Shift T0", "none"), Map.entry("Moveout", "none"),
            Map.entry("Model/analysis time shifts", "none"));

    @Test
    void everyRegisteredWorkerIsAddedAndRunOnAnEnsembleByType() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "seq");
        LauncherFixtures.openProject("seq");
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "in", dict);
        // Besides every key of CHANGE, Input and Output must be listed too, so a type that drops
        // out of registration fails here instead of being skipped by the loop.
        EnsembleWorker_CompleteList all = EnsembleWorker_CompleteList.singleton();
        List<String> types = all.listOfTypes(false, EnsembleWorker_Sequence.SequenceType.Processing);
        assertTrue(types.containsAll(CHANGE.keySet()) && types.contains("Input") && types.contains("Output"), types.toString());
        for (String type : types)
        {
            Set<String> changes = new HashSet<>();
            for (EnsembleWorker_Base registered : all.listOfWorkersOfType(type))
            {
                // assertNotSame proves that lookup by ID builds a new instance, so running it
                // leaves the registered worker untouched.
                EnsembleWorker_Base w = all.getWorkerFromUniqueID(registered.uniqueID());
                assertNotSame(registered, w);
                if (w.isEnsembleSource())
                {
                    // sources go first in a processing sequence and are refused by interactive ones
                    EnsembleWorker_Sequence seq = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);
                    // Bandpass is added first, yet the source still ends up at index 0, which
                    // shows that a processing sequence puts sources at the front whatever the
                    // order of adding.
                    seq.add(all.getWorkerFromUniqueID("EnsembleWorker_Bandpass"));
                    seq.add(w);
                    assertSame(w, seq.worker(0), w.uniqueID());
                    continue;
                }
                // Each non-source worker runs alone in an interactive sequence with its default
                // parameters.
                EnsembleWorker_Sequence seq = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
                seq.add(w);
                Ensemble e = ensemble(dict, sgy);
                int cols = e.dictionary().size();
                // Trace 3's samples are copied before the run, so a change made in place to the
                // ensemble's data is still detected.
                float[] before = e.trace(3).data().cloneData();
                Ensemble o = seq.work(e);
                // A trace count other than 12 counts as "traces", and only with 12 traces are
                // trace 3's samples compared for "data". A grown header dictionary adds "columns"
                // in either case, so a picker appending a pick column yields {"columns"}.
                if (o.traceCount() != 12) changes.add("traces");
                else if (!Arrays.equals(before, o.trace(3).data().cloneData())) changes.add("data");
                if (o.dictionary().size() > cols) changes.add("columns");
            }
            // A type passes when any one of its workers made the expected change. Types mapped to
            // "none", and types missing from CHANGE such as Input and Output, are run but not
            // checked.
            String expected = CHANGE.get(type);
            if (expected != null && !expected.equals("none"))
                assertTrue(changes.contains(expected), type + ": " + changes);
        }
    }

    @Test
    void workersReadEveryBinScaleShortTracesMixByWeightAndPassTheEnsembleOn() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "bins");
        // The Bin2D integer column is appended and saved before any worker reads the trace table,
        // so the bin-plane scan finds groups.
        ITraceTable tt = LauncherFixtures.openProject("bins").traceTableWrapper().traceTable();
        int bin = tt.column_append("Bin2D", DataType.Int);
        // Row r goes to bin r % 12, for example rows 5, 17 and 29 all into bin 5.
        for (long r = 0; r < tt.rowCount(); r++)
            tt.putInt(r, bin, (int) (r % 12)); // bins 0..11, 3 traces each
        tt.saveCurrentSection();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "in", dict);
        EnsembleWorker_CompleteList all = EnsembleWorker_CompleteList.singleton();

        EnsembleWorker_Base scan = all.getWorkerFromUniqueID("EnsembleWorker_ScanProjectTraces");
        scan.getParameterTree().string_put("ScanPlane", "Bin");
        // prepareSource must succeed before hasMoreEnsembles and nextEnsemble are used. The loop
        // then sums the traces of each bin ensemble it is given.
        assertTrue(scan.prepareSource());
        int read = 0;
        while (scan.hasMoreEnsembles())
            read += scan.nextEnsemble().traceCount();
        assertEquals(36, read); // the traces of the last bin too

        EnsembleWorker_Base scale = all.getWorkerFromUniqueID("EnsembleWorker_WindowScaling");
        scale.getParameterTree().double_put("Window", 300.0); // 75 samples: 2 windows pass the 100-sample trace
        scale.performWork(ensemble(dict, sgy));
        // Success and Reason are read from the worker after performWork, and Reason becomes the
        // failure message.
        assertTrue(scale.Success, scale.Reason);

        EnsembleWorker_Base mix = all.getWorkerFromUniqueID("EnsembleWorker_RecLineMixer");
        // The mixer is put in its noise-weighted mode and groups traces by the FFID column of the
        // Shot table.
        mix.getParameterTree().bool_put("Noise", true);
        mix.getParameterTree().string_put("GroupTable", "Shot");
        mix.getParameterTree().string_put("GroupColumn", "FFID");
        Ensemble e = ensemble(dict, sgy);
        mix.performWork(e);
        float max = 0f;
        // Mixing changes e in place, so its traces are scanned afterwards for the largest absolute
        // sample.
        for (int t = 0; t < e.traceCount(); t++)
            for (float v : e.trace(t).data().cloneData())
                max = Math.max(max, Math.abs(v));
        assertTrue(max > 0.1f && max <= 1.05f, "mixed peak " + max); // a weighted mean of spikes of 1
        Ensemble n = ensemble(dict, sgy);
        float[] noisy = new float[LauncherFixtures.SAMPLES];
        // A fresh ensemble gets trace 5 overwritten with an alternating +1/-1 series, so the mix
        // of neighbouring trace 4 shows how little that trace counts.
        for (int i = 0; i < noisy.length; i++)
            noisy[i] = i % 2 == 0 ? 1f : -1f;
        n.trace(5).data().insertArray(noisy, noisy.length);
        mix.performWork(n);
        assertEquals(0f, n.trace(4).data().cloneData()[80], 0.01f); // the noisy neighbour weighs next to nothing

        EnsembleWorker_Base diff = all.getWorkerFromUniqueID("EnsembleWorker_PickDifferenceStatistics");
        Ensemble d = ensemble(dict, sgy);
        diff.performWork(d);
        // The pick-difference worker must hand on, as output 0, the very ensemble object it was
        // given rather than a copy.
        assertSame(d, diff.output(0));
    }

    @Test
    void shotIteratorReadsEveryTraceWhenAskedHasNextFirst() throws Exception
    {
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        EnsembleWorker_SyntheticData source = new EnsembleWorker_SyntheticData();
        source.appendSegyFile(LauncherFixtures.writeSegy(dir, "it", dict));
        assertTrue(source.prepareSource());
        EnsembleWorker_Sequence seq = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);
        seq.add(source, false);
        // The iterator's only worker is the prepared synthetic source in a processing sequence.
        // The null and false arguments are passed as they stand.
        ShotEnsembleIterator it = new ShotEnsembleIterator(null, false, seq, "it");
        int read = 0;
        while (it.hasNext()) // no reset() or next() before the first hasNext()
            read += it.next().traceCount();
        // All 36 traces of the written file must come through the hasNext/next loop.
        assertEquals(36, read);
    }

    @Test
    void sequenceWidgetMakesEditsSavesAndReopensASequenceFile() throws Exception
    {
        LauncherFixtures.setHome(dir);
        String file = dir.resolve("flow").toString();
        Sequence_MainWidget[] m = new Sequence_MainWidget[1];
        // The widget is built on the event thread, and a one-element array carries it out of the
        // lambda.
        onEdt(() -> m[0] = new Sequence_MainWidget("Start", EnsembleWorker_Sequence.SequenceType.Processing));
        Sequence_MainWidget main = m[0];
        try
        {
            // The timer from chooseFile supplies the path for the New button's chooser. It is
            // stopped as soon as the click returns, so it cannot answer a later dialog.
            javax.swing.Timer t = chooseFile(file);
            onEdt(() -> main.m_newButton.doClick());
            t.stop();
            // New appends the .SequenceXML extension to the chosen name.
            assertEquals(file + ".SequenceXML", main.getFileName());
            EnsembleWorker_CompleteList all = EnsembleWorker_CompleteList.singleton();
            Sequence_SplitterWidget sp = main.m_splitter;
            onEdt(() -> {
                // Added as Bandpass, AGC, ScanSegy, the list reads ScanSegy, Bandpass, AGC,
                // because the source goes first.
                for (String id : List.of("EnsembleWorker_Bandpass", "EnsembleWorker_AGC", "EnsembleWorker_ScanSegy"))
                    sp.handleEnsembleWorkerButton(all.getWorkerFromUniqueID(id)); // the Add menu's choice
                // Index 1 is Bandpass. Moving it down gives ScanSegy, AGC, Bandpass, so worker(2)
                // is the one switched off.
                main.m_sequence.setSelectedIndex(1);
                sp.m_downButton.doClick();   // Bandpass below AGC
                sp.m_toggleButton.doClick(); // Bandpass off
                assertFalse(main.m_sequence.worker(2).WorkerTurnedOn);
                // Index 1 is now AGC. Deleting it leaves ScanSegy then Bandpass, the order the
                // reloaded file must show.
                main.m_sequence.setSelectedIndex(1);
                sp.m_deleteButton.doClick(); // AGC gone
                main.m_saveButton.doClick();
            });
        }
        finally
        {
            // The widget's timer is stopped even when a step fails, so nothing keeps firing after
            // the test.
            main.m_timer.stop();
        }
        Sequence_MainWidget[] back = new Sequence_MainWidget[1];
        onEdt(() -> {
            back[0] = new Sequence_MainWidget("Other", EnsembleWorker_Sequence.SequenceType.Processing);
            // Giving setFileName the saved file replaces the "Other" widget's sequence with the
            // two saved workers, and its timer is stopped at once as well.
            back[0].setFileName(file + ".SequenceXML");
            back[0].m_timer.stop();
        });
        EnsembleWorker_Sequence s = back[0].m_sequence;
        assertEquals(2, s.size());
        assertEquals("EnsembleWorker_ScanSegy", s.worker(0).uniqueID());
        assertEquals("EnsembleWorker_Bandpass", s.worker(1).uniqueID());
    }

    @Test
    void staticsEditorFillsItsComboWithoutErrorOutsideRefractionMode() throws Exception
    {
        // AppType is a shared singleton, so the current type is kept and restored in finally for
        // later tests.
        AppType.Type before = AppType.singleton().appType();
        AppType.singleton().setType(AppType.Type.Velocity);
        try
        {
            // Any error logged while the editor is built raises the monitor's count, and the
            // equality check then fails.
            int errors = ExceptionMonitor.instance().getErrorCount();
            EnsembleWorker_Base w = EnsembleWorker_CompleteList.singleton().getWorkerFromUniqueID("EnsembleWorker_RefractionStatics");
            onEdt(() -> w.editorWidget());
            assertEquals(errors, ExceptionMonitor.instance().getErrorCount()); // no null column list sorted
        }
        finally
        {
            AppType.singleton().setType(before);
        }
    }
}
