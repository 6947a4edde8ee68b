/*
 * Adds a second SEG-Y file to a freshly imported SEG-Y project through AddSegyFilesDialog, then
 * checks the resulting trace count, trace table and SegyList. Each test builds its own project in
 * a fresh temporary directory and writes the extra file with the same dictionary. It then runs the
 * merge on the event thread with ProcessWizardMode switched on, restoring the previous flag
 * afterwards.
 */
package com.BrasaLin.Windows.Refraction;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Project > Add SEG-Y files, on a SEG-Y project made by the import. */
@Timeout(180)
class SegyAddFilesTest
{
    /**
     * Not static, so each test gets its own directory and project.
     */
    @TempDir Path dir;

    @Test
    void addedFileAppendsItsTracesAndIsListedInTheProject() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "add");
        RefractionStaticsProject p = LauncherFixtures.openProject("add");
        // The fixture project starts with 36 traces.
        long before = p.information().long_get("TraceCount");
        assertEquals(36, before);
        Path more = dir.resolve("more");
        more.toFile().mkdirs();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(more);
        String sgy = LauncherFixtures.writeSegy(more, "second", dict);

        boolean wizard = SharedApplicationData.ProcessWizardMode;
        // The merge runs with ProcessWizardMode on; the old value is restored in finally because
        // the flag is static and shared with other tests.
        SharedApplicationData.ProcessWizardMode = true;
        try
        {
            onEdt(() -> {
                AddSegyFilesDialog dlg = new AddSegyFilesDialog();
                dlg.m_dictWidget.setText(dict.getFileName());
                dlg.m_segyWidget.setFileList(new ArrayList<>(List.of(sgy)), false);
                // launchMerge must report success; the assertion runs on the event thread inside
                // onEdt.
                assertTrue(dlg.launchMerge());
                dlg.dispose();
            });
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        // 36 original traces plus 36 added make 72, in both the project information and the trace
        // table.
        assertEquals(72, p.information().long_get("TraceCount"));
        assertEquals(72, p.traceTableWrapper().traceTable().rowCount());
        // SegyList must list both files in order, the imported one first.
        Table_Abstract segyList = Table_Memory.readTable(p.projectPath() + "/", "SegyList");
        int name = segyList.column_indexOfColumn("Name");
        List<String> names = new ArrayList<>();
        for (int r = 0; r < segyList.row_count(); r++)
            names.add(segyList.getString(r, name));
        assertEquals(List.of("add.sgy", "second.sgy"), names);
    }

    @Test
    void aOneTraceFileAddsItsTrace() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "one");
        RefractionStaticsProject p = LauncherFixtures.openProject("one");
        Path more = dir.resolve("more");
        more.toFile().mkdirs();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(more);
        // one trace alone in its file: a written file cut after its first trace
        String single = LauncherFixtures.writeSegy(more, "single", dict);
        try (RandomAccessFile f = new RandomAccessFile(single, "rw"))
        {
            // Keeps the 3600-byte SEG-Y file header plus one trace: a file of shots × receivers
            // traces of size T is 3600 + 36T long and is cut to 3600 + T.
            f.setLength(3600 + (f.length() - 3600) / (LauncherFixtures.SHOT_X.length * LauncherFixtures.RECEIVERS));
        }

        boolean wizard = SharedApplicationData.ProcessWizardMode;
        SharedApplicationData.ProcessWizardMode = true;
        try
        {
            onEdt(() -> {
                AddSegyFilesDialog dlg = new AddSegyFilesDialog();
                dlg.m_dictWidget.setText(dict.getFileName());
                dlg.m_segyWidget.setFileList(new ArrayList<>(List.of(single)), false);
                assertTrue(dlg.launchMerge());
                dlg.dispose();
            });
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        // 36 rows plus the one added trace make 37.
        assertEquals(37, p.traceTableWrapper().traceTable().rowCount());
    }
}
