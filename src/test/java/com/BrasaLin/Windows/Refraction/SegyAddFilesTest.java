package com.BrasaLin.Windows.Refraction;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: Project > Add SEG-Y files, on a SEG-Y project made by the import. */
@Timeout(180)
class SegyAddFilesTest
{
    @TempDir Path dir;

    @Test
    void addedFileAppendsItsTracesAndIsListedInTheProject() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "add");
        RefractionStaticsProject p = LauncherFixtures.openProject("add");
        long before = p.information().long_get("TraceCount");
        assertEquals(36, before);
        Path more = dir.resolve("more");
        more.toFile().mkdirs();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(more);
        String sgy = LauncherFixtures.writeSegy(more, "second", dict);

        boolean wizard = SharedApplicationData.ProcessWizardMode;
        SharedApplicationData.ProcessWizardMode = true;
        try
        {
            onEdt(() -> {
                AddSegyFilesDialog dlg = new AddSegyFilesDialog();
                dlg.m_dictWidget.setText(dict.getFileName());
                dlg.m_segyWidget.setFileList(new ArrayList<>(List.of(sgy)), false);
                assertTrue(dlg.launchMerge());
                dlg.dispose();
            });
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        assertEquals(72, p.information().long_get("TraceCount"));
        assertEquals(72, p.traceTableWrapper().traceTable().rowCount());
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
        // shot 1's trace at receiver 12, alone in its file
        Segy_Exporter ex = new Segy_Exporter();
        ex.FileName = more.resolve("single.sgy").toString();
        ex.Dictionary = dict;
        ex.OutputSampleCount = LauncherFixtures.SAMPLES;
        ex.OutputDigi = LauncherFixtures.SAMPLE_MS;
        ex.setUnits(false);
        ex.prepareFile();
        Ensemble ens = new Ensemble();
        dict.prepareSeismicHeaderDictionary(ens.dictionary());
        EnsembleTrace t = ens.addTrace();
        String[][] keys = {{"Trace", "Channel"}, {"Shot", "FFID"}, {"Shot", "PointIndex"}, {"Shot", "PointNumber"},
                {"Shot", "LineNumber"}, {"Receiver", "PointNumber"}, {"Receiver", "LineNumber"}, {"Shot", "Easting"},
                {"Shot", "Northing"}, {"Shot", "Elevation"}, {"Receiver", "Easting"}, {"Receiver", "Northing"},
                {"Receiver", "Elevation"}};
        double[] values = {12, 1, 1, 1101, 1101, 1012, 1012, LauncherFixtures.X0 + LauncherFixtures.SHOT_X[0],
                LauncherFixtures.NORTHING, LauncherFixtures.ELEVATION, LauncherFixtures.X0 + LauncherFixtures.receiverX(12),
                LauncherFixtures.NORTHING, LauncherFixtures.ELEVATION};
        for (int k = 0; k < keys.length; k++)
            t.header().putDouble(ens.dictionary().getEntryIndex(keys[k][0], keys[k][1]), values[k]);
        float[] data = new float[LauncherFixtures.SAMPLES];
        data[10] = 1f;
        t.data().insertArray(data, LauncherFixtures.SAMPLES);
        t.data().setSampleInterval(LauncherFixtures.SAMPLE_MS);
        ex.appendEnsemble(ens, false);

        boolean wizard = SharedApplicationData.ProcessWizardMode;
        SharedApplicationData.ProcessWizardMode = true;
        try
        {
            onEdt(() -> {
                AddSegyFilesDialog dlg = new AddSegyFilesDialog();
                dlg.m_dictWidget.setText(dict.getFileName());
                dlg.m_segyWidget.setFileList(new ArrayList<>(List.of(ex.FileName)), false);
                assertTrue(dlg.launchMerge());
                dlg.dispose();
            });
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        assertEquals(37, p.traceTableWrapper().traceTable().rowCount());
    }
}
