/*
 * Sets up and inspects projects for the picking and sort tests. openProject writes the SEG-Y file
 * of LauncherFixtures, optionally overwrites one trace's samples on disk, imports the file as 2D
 * or 3D and opens the project window. The other helpers read and write columns of the open
 * project's trace and shot tables through the RefractionStaticsProject singleton, so they only
 * work after openProject has run.
 */
package com.BrasaLin;

import static com.BrasaLin.LauncherGui.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

/** Data and window helpers for the Picking and Sort menu tests. */
public final class PickingFixtures
{
    private PickingFixtures() {}

    /**
     * Imports LauncherFixtures' SEG-Y line (2D or 3D) as project name, trace `noisyTrace` (0-based,
     * or -1 for none) filled with a constant amplitude, and opens it as AppLauncher.openProject does.
     */
    public static JFrame openProject(Path dir, String name, boolean threeD, int noisyTrace) throws Exception
    {
        LauncherFixtures.setHome(dir);
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, name, dict);
        if (noisyTrace >= 0)
            try (RandomAccessFile f = new RandomAccessFile(sgy, "rw"))
            {
                // Each trace is a 240-byte header plus 100 four-byte samples, 640 bytes, after the
                // 3600-byte file header. Example: noisyTrace 2 seeks to 3600 + 2*640 + 240 = 5120,
                // the first sample of the third trace.
                int traceBytes = 240 + 4 * LauncherFixtures.SAMPLES;
                f.seek(3600L + (long) noisyTrace * traceBytes + 240);
                for (int i = 0; i < LauncherFixtures.SAMPLES; i++)
                    f.writeInt(0x41100000); // IBM float 1.0
            }
        Action_ImportPreStackSegy a = LauncherFixtures.segyImportAction(name, List.of(sgy), dict.getFileName());
        if (threeD)
            a.Hasher.string_put("Dimension", "3D");
        LauncherFixtures.runActions(a);
        if (a.Failed)
            throw new IllegalStateException(a.FailureReason);
        LauncherFixtures.resetProjectSingleton();
        // Opening may block on windows, so it runs through async. Unlike MainWinSupport.openFrame,
        // a null frame is returned as it is.
        JFrame frame = async(() -> AppLauncher.openProject(name, null)).get(150, TimeUnit.SECONDS);
        // Returns only after the event thread has handled the work the opening queued.
        onEdt(() -> null);
        return frame;
    }

    public static ITraceTable traceTable() throws Exception
    {
        return RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
    }

    /** The trace column as floats, row order. */
    public static float[] column(String col) throws Exception
    {
        ITraceTable t = traceTable();
        int k = t.column_indexOfColumn(col);
        // One value per row, in table order.
        float[] v = new float[(int) t.rowCount()];
        for (int r = 0; r < v.length; r++)
            v[r] = t.getFloat(r, k);
        return v;
    }

    /** Fills a float trace column with the model's first breaks (rows are shot-major, 12 a shot) and saves it. */
    public static void putModelPicks(String col) throws Exception
    {
        ITraceTable t = traceTable();
        int k = t.column_indexOfColumn(col);
        for (int r = 0; r < t.rowCount(); r++)
            t.putFloat(r, k, (float) modelPick(r));
        // Values are put row by row, then saved once at the end.
        t.saveCurrentSection();
    }

    public static double modelPick(int row)
    {
        // Example: row 13 is receiver 2 of shot 1 (x 55): offset 10 - 55 = -45 m, giving direct
        // 56.25 ms against head 18 + 23.69 = 41.69 ms, so 41.69 ms.
        int rec = row % LauncherFixtures.RECEIVERS + 1;
        int shot = row / LauncherFixtures.RECEIVERS;
        return LauncherFixtures.firstBreakMs(LauncherFixtures.receiverX(rec) - LauncherFixtures.SHOT_X[shot]);
    }

    /** Adds shot column col (as a user does through the database) holding 200 + FFID. */
    public static void addShotColumnFromFfid(String col) throws Exception
    {
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        p.confirmShotColumn_Double(col, 0);
        Table_Abstract st = p.shotTable();
        int a = st.column_indexOfColumn(col), b = st.column_indexOfColumn("FFID");
        for (int i = 0; i < st.row_count(); i++)
            st.putDouble(i, a, 200 + st.getInt(i, b));
        // The values go into the in-memory shot table first, then only this column is written to
        // the geometry database.
        p.geometryDatabase().writeColumnContentsToDatabase(st, col);
    }

    /** Fills the showing MultiTextDialog's fields and presses its button ok. */
    public static void fill(String ok, String... values) throws Exception
    {
        MultiTextDialog d = waitWindow(MultiTextDialog.class);
        // Fields are filled on the event thread; OK is then clicked later, since pressing it may
        // open another modal window.
        onEdt(() -> {
            for (int i = 0; i < values.length; i++)
                d.setText(i, values[i]);
            return null;
        });
        clickLater(button(d, ok));
    }

    /** Waits (up to 60 s) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked on the test thread every 100 ms. Once it holds, the final onEdt
        // call lets queued event-thread work finish before returning.
        while (!cond.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
        onEdt(() -> null);
    }

    public static File projectFile(String rel)
    {
        // rel is resolved against the folder of the currently open project.
        return new File(RefractionStaticsProject.singleton().projectPath(), rel);
    }
}
