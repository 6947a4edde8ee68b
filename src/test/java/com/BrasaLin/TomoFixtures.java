/*
 * Builds a SEG-Y test project whose trace headers carry first-break picks, and provides helpers
 * for driving that project's main window. createSegyPickProject writes the LauncherFixtures
 * dictionary and SEG-Y file, patches a float pick into every trace header, and runs the import
 * action. openFrame builds on it and opens the project window off the event thread. showing, type,
 * press and waitFor let a test find components, set text, click buttons and poll for results,
 * handing all Swing work to the event thread through LauncherGui.
 */
package com.BrasaLin;

import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

import com.BrasaLin.Application.AppLauncher;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * A SEG-Y project whose first-break picks come in with the import: the dictionary maps Trace.FBP_User
 * to trace header bytes 233-236 (IEEE float), and the LauncherFixtures SEG-Y file carries there the
 * two-layer model's first break of each trace.
 */
public final class TomoFixtures
{
    private TomoFixtures() {}

    /**
     * Zero-based offset into the 240-byte trace header. It is the first of bytes 233-236 when
     * those are counted from one.
     */
    public static final int PICK_BYTE = 232;

    /** Sets the home folder under dir and imports project `name` with picks; returns the project folder. */
    public static File createSegyPickProject(Path dir, String name) throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        dict.addEntry("Trace", "FBP_User", DataType.Float, DataType.Float, PICK_BYTE, Segy_Dictionary.Modification.None, 1);
        String sgy = LauncherFixtures.writeSegy(dir, name, dict);
        // A trace is a 240-byte header followed by 4 bytes per sample. For example, 100 samples
        // give 640-byte traces.
        int traceBytes = 240 + 4 * LauncherFixtures.SAMPLES;
        try (RandomAccessFile f = new RandomAccessFile(sgy, "rw"))
        {
            // k counts traces in shot-major order, receivers 1 to RECEIVERS within each shot. This
            // must match the order in which writeSegy wrote the traces, or picks land on the wrong
            // traces.
            int k = 0;
            for (double sx : LauncherFixtures.SHOT_X)
                for (int r = 1; r <= LauncherFixtures.RECEIVERS; r++, k++)
                {
                    // 3600 skips the textual and binary file headers. Trace k's pick starts at
                    // 3600 + k*traceBytes + 232; with 640-byte traces, trace 2's pick starts at
                    // 3600 + 1280 + 232 = 5112.
                    f.seek(3600L + (long) k * traceBytes + PICK_BYTE);
                    // RandomAccessFile writes the float big-endian, in IEEE form, which matches
                    // the dictionary's Float entry for this field.
                    f.writeFloat((float) LauncherFixtures.firstBreakMs(LauncherFixtures.receiverX(r) - sx));
                }
        }
        Action_ImportPreStackSegy a = LauncherFixtures.segyImportAction(name, List.of(sgy), dict.getFileName());
        LauncherFixtures.runActions(a);
        // The import reports failure through the action's fields, not by throwing, so the test
        // checks them here.
        if (a.Failed)
            throw new IllegalStateException("SEG-Y import failed: " + a.FailureReason);
        return new File(home + "/RefractionProjects/" + name + ".xtref");
    }

    /** Imports project p1 with picks under dir, optionally with home/test.txt, and opens its main window as AppLauncher.openProject does. */
    public static JFrame openFrame(Path dir, boolean testFile) throws Exception
    {
        createSegyPickProject(dir, "p1");
        if (testFile)
            new File(SharedApplicationData.singleton().homeDirectory(), "test.txt").createNewFile();
        SharedApplicationData.singleton().LaunchCodes.put("ProjectName", "p1");
        LauncherFixtures.resetProjectSingleton();
        // The window is opened through LauncherGui.async and the test waits at most 150 s for it.
        // A null result means openProject made no frame.
        JFrame frame = LauncherGui.async(() -> AppLauncher.openProject("p1", null)).get(150, TimeUnit.SECONDS);
        if (frame == null)
            throw new AssertionError("no project window");
        return frame;
    }

    /** The first showing component of this class (a tab the menu opened, a dialog). */
    public static <T extends Component> T showing(Class<T> cls) throws Exception
    {
        // The loop keeps searching for up to 60 s before failing, sleeping 100 ms between scans.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            Window[] ws = Window.getWindows();
            // Scanning from the end of the window list lets the last-listed showing window that
            // holds a match win. The component itself must also be showing, so a match inside a
            // hidden tab is skipped.
            for (int i = ws.length - 1; i >= 0; i--)
                if (ws[i].isShowing())
                {
                    T c = LauncherGui.find(ws[i], cls);
                    if (c != null && c.isShowing())
                        return c;
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no showing " + cls.getSimpleName());
    }

    /** Types text into the text field `name` of o. */
    public static void type(Object o, String name, String text) throws Exception
    {
        JTextField t = LauncherGui.field(o, name);
        // LauncherGui.onEdt takes a block that returns a value, hence the trailing null.
        LauncherGui.onEdt(() -> { t.setText(text); return null; });
    }

    /** Clicks the button field `name` of o later on the event thread (it may open a modal window). */
    public static void press(Object o, String name) throws Exception
    {
        AbstractButton b = LauncherGui.field(o, name);
        // clickLater queues the click and returns at once, so a modal window that the click opens
        // does not block the test thread.
        LauncherGui.clickLater(b);
    }

    /** Waits (up to 120 s) until the condition holds, then lets the event thread settle. */
    public static void waitFor(BooleanSupplier cond) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(100);
        }
        // An empty round trip on the event thread lets events queued before the condition turned
        // true run before the caller goes on.
        LauncherGui.onEdt(() -> null);
    }
}
