/*
 * Drives the batch processing dialog end to end on a SEG-Y project. Fixtures create and open the
 * project, write a dictionary and a SEG-Y input, and then three workers are set up before the
 * dialog exists: a SEG-Y scan source, a project-free SEG-Y export and a pick file output. A timer
 * from onWindow waits for the dialog, loads those workers into its sequence and presses OK, while
 * onEdt builds the dialog. Afterwards the test reads the exported file and the pick column file
 * back, and checks that the sequence was saved under the dictionary's home directory.
 */
package com.BrasaLin.Windows.Shared;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_NoProjectRequired;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanSegy;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_PickFileOutput;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Database > SEG-Y export - batch processing dialog, run on a SEG-Y project made by the import. */
@Timeout(180)
class SegyBatchExportTest
{
    @TempDir Path dir;

    @Test
    void launchedJobReadsTheSourceAndWritesSegyAndPickFiles() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "batch");
        LauncherFixtures.openProject("batch");
        // The dictionary lives under dir/home, and the last assertion looks for
        // Sequences/Batch.SequenceXML under that same directory.
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir.resolve("home"));
        String in = LauncherFixtures.writeSegy(dir, "input", dict);
        String out = dir.resolve("export.sgy").toString();

        EnsembleWorker_ScanSegy source = new EnsembleWorker_ScanSegy();
        source.appendSegyFile(in);
        source.setDictionaryFileName(dict.getFileName());
        EnsembleWorker_ExportSegy_NoProjectRequired export = new EnsembleWorker_ExportSegy_NoProjectRequired();
        ParameterTree pt = export.parameterTree();
        pt.string_put("DictFile", dict.getFileName());
        pt.string_put("OutFile", out);
        // NumSamp 50 is what samplesPerTrace must report on the exported file.
        pt.int_put("NumSamp", 50);
        pt.double_put("Digi", 4.0);
        EnsembleWorker_PickFileOutput picks = new EnsembleWorker_PickFileOutput();
        // The pick output for column "Channel" is read back from the input path with "_Channel"
        // appended.
        picks.setColumnName("Channel");

        // ProcessWizardMode is static, shared state, so the old value is kept here and put back in
        // finally even when an assertion fails.
        boolean wizard = SharedApplicationData.ProcessWizardMode;
        SharedApplicationData.ProcessWizardMode = true;
        try
        {
            // The callback runs once a window matching the predicate appears, and it works on that
            // dialog's own sequence widget.
            Timer t = onWindow(w -> w instanceof BatchProcessingDialog, w -> {
                BatchProcessingDialog d = (BatchProcessingDialog) w;
                EnsembleWorker_Sequence s = d.m_mainWidget.sequence();
                // Clearing first leaves just the three workers below in the sequence.
                s.clear();
                s.add(export);
                s.add(picks);
                s.add(source); // a source always goes first
                // The source was added last, so this checks that the sequence itself moved it to
                // index 0.
                assertSame(source, s.worker(0));
                d.m_btnOK.doClick();
            });
            onEdt(BatchProcessingDialog::new);
            // Stopping the timer keeps it from acting on windows opened by later code.
            t.stop();
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        Segy s = new Segy();
        s.setFileName(out, false);
        // 36 traces is the trace count of the fixture SEG-Y, so every input trace must reach the
        // export.
        assertEquals(36, s.traceCount());
        assertEquals(50, s.samplesPerTrace());
        List<String> channels = Files.readAllLines(Path.of(in + "_Channel"));
        assertEquals(36, channels.size());
        // Channel values start 1, 2, 3 in trace order.
        assertEquals(List.of("1", "2", "3"), channels.subList(0, 3));
        assertTrue(Files.exists(dir.resolve("home/Sequences/Batch.SequenceXML")));
    }
}
