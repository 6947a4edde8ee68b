/*
 * Builds the synthetic two-layer refraction data and the projects that the launcher tests open.
 * firstBreakMs turns an offset into a pick time; writeSegy uses it to place a spike on every
 * trace, and writeGli writes it out as the pick. createSegyProject and createPickProject chain
 * setHome, file writing and runActions to import a project into the home folder. openProject
 * clears the RefractionStaticsProject singleton by reflection before naming it. setHome must
 * therefore run first, since the singleton reads the home folder when it is made.
 */
package com.BrasaLin;

import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Action_Thread;
import com.BrasaLin.Action.Import.Action_ImportGLI;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared test data for tests that need a home folder, a SEG-Y file, a SEG-Y project or a project
 * with picks. Everything is made through the program's own classes.
 *
 * The model is one 2D line (Northing 2000, flat surface at Elevation 100 m): a weathering layer
 * V0 = 800 m/s, H = 10 m thick, over a refractor V1 = 2500 m/s. Receivers are stations 1..12 at
 * Easting 1000 + 10*(n-1); shots are at Easting 1005, 1055, 1105 (between stations).
 */
public final class LauncherFixtures
{
    /**
     * Velocities are in m/s; thickness and elevation are in metres.
     */
    public static final double V0 = 800.0, V1 = 2500.0, H = 10.0, ELEVATION = 100.0;
    public static final int RECEIVERS = 12;
    /**
     * Shot positions along the line relative to X0, each halfway between two receivers (0, 10, ...
     * 110), so no offset is ever zero.
     */
    public static final double[] SHOT_X = {5.0, 55.0, 105.0};
    public static final double X0 = 1000.0, NORTHING = 2000.0;
    /**
     * 100 samples at 4 ms give a 400 ms record, well past the largest first break of about 65.7 ms
     * at the 105 m maximum offset.
     */
    public static final int SAMPLES = 100;
    public static final float SAMPLE_MS = 4f;

    private LauncherFixtures() {}

    /** Receiver n (1-based) line position in metres along the line. */
    public static double receiverX(int n) { return 10.0 * (n - 1); }

    /** First-break time in ms of the two-layer model for an offset in metres: min(direct, head wave). */
    public static double firstBreakMs(double offset)
    {
        double x = Math.abs(offset);
        double direct = x / V0;
        // Cosine of the critical angle: sin = V0/V1 = 0.32, so cos = sqrt(1 - 0.1024) ≈ 0.9474.
        double cos = Math.sqrt(1.0 - (V0 / V1) * (V0 / V1));
        // Refractor time x/V1 plus the intercept 2*H*cos/V0 = 20*0.9474/800 s ≈ 23.69 ms.
        double head = x / V1 + 2.0 * H * cos / V0;
        // Example: 5 m gives direct 6.25 ms against head 25.69 ms, so 6.25; 55 m gives 68.75
        // against 45.69, so 45.69. The two curves cross near 27.9 m.
        return 1000.0 * Math.min(direct, head);
    }

    /**
     * Sets the program's home folder (as "Select..." does) to dir/home and, as AppLauncher.launch
     * does after the licence check, gives SharedApplicationData its (empty) LaunchCodes map.
     * Returns the home path.
     */
    public static String setHome(Path dir)
    {
        // The map is made only when null, so an existing map and any entries a test already put in
        // it (such as ProjectName) survive repeated calls.
        if (SharedApplicationData.singleton().LaunchCodes == null)
            SharedApplicationData.singleton().LaunchCodes = new HashMap<>();
        File home = dir.resolve("home").toFile();
        home.mkdirs();
        SharedApplicationData.singleton().setHomePath(home.getAbsolutePath());
        return home.getAbsolutePath();
    }

    /**
     * A pre-stack dictionary with the program's default SEG-Y header map, saved as
     * dir/map.SegyDictXML (the file the dictionary editor writes).
     */
    public static Segy_Dictionary writeDictionary(Path dir)
    {
        Segy_Dictionary dict = new Segy_Dictionary();
        dict.setFileName(dir.resolve("map." + Segy_Dictionary.FileSuffix).toString());
        dict.addDefaultEntries();
        return dict;
    }

    /**
     * Writes dir/name.sgy through Segy_Exporter: 3 shots x 12 receivers, 100 IBM samples at 4 ms (26 KB),
     * each trace a spike (with two neighbours) at the model's first break. Returns the file path.
     */
    public static String writeSegy(Path dir, String name, Segy_Dictionary dict) throws Exception
    {
        String file = dir.resolve(name + ".sgy").toString();
        Segy_Exporter ex = new Segy_Exporter();
        ex.FileName = file;
        ex.Dictionary = dict;
        ex.OutputSampleCount = SAMPLES;
        ex.OutputDigi = SAMPLE_MS;
        ex.setUnits(false);
        // Called once the output settings above are in place and before any ensemble is appended.
        ex.prepareFile();

        Ensemble ens = new Ensemble();
        EnsembleHeaderDictionary hd = ens.dictionary();
        // The trace header dictionary is filled from the SEG-Y dictionary first, so the
        // getEntryIndex lookups in put can resolve the Trace, Shot and Receiver columns below.
        dict.prepareSeismicHeaderDictionary(hd);
        // Traces are added shot-major, row = shot*12 + (receiver-1), which is the order
        // PickingFixtures.modelPick assumes.
        for (int s = 0; s < SHOT_X.length; s++)
        {
            for (int r = 1; r <= RECEIVERS; r++)
            {
                EnsembleTrace t = ens.addTrace();
                put(t, hd, "Trace", "Channel", r);
                put(t, hd, "Shot", "FFID", s + 1);
                put(t, hd, "Shot", "PointIndex", s + 1);
                // bytes 181 and 185 hold line*1000 + point: line 1
                put(t, hd, "Shot", "PointNumber", 1000 + 101 + s);
                put(t, hd, "Shot", "LineNumber", 1000 + 101 + s);
                put(t, hd, "Receiver", "PointNumber", 1000 + r);
                put(t, hd, "Receiver", "LineNumber", 1000 + r);
                put(t, hd, "Shot", "Easting", X0 + SHOT_X[s]);
                put(t, hd, "Shot", "Northing", NORTHING);
                put(t, hd, "Shot", "Elevation", ELEVATION);
                put(t, hd, "Receiver", "Easting", X0 + receiverX(r));
                put(t, hd, "Receiver", "Northing", NORTHING);
                put(t, hd, "Receiver", "Elevation", ELEVATION);
                float[] data = new float[SAMPLES];
                // Spike sample = round(first break / 4 ms). Example: shot 0 (x 5) to receiver 1 (x
                // 0) is 5 m, 6.25 ms, index round(1.5625) = 2. The largest index is 16 (105 m,
                // 65.69 ms), so k+2 stays well inside 100 samples.
                int k = (int) Math.round(firstBreakMs(receiverX(r) - SHOT_X[s]) / SAMPLE_MS);
                data[k] = 1f;
                data[k + 1] = -0.6f;
                data[k + 2] = 0.3f;
                t.data().insertArray(data, SAMPLES);
                t.data().setSampleInterval(SAMPLE_MS);
            }
        }
        // All 36 traces go to the file in this one append.
        ex.appendEnsemble(ens, false);
        return file;
    }

    /**
     * Writes v as a double into the header column named by table and col.
     */
    private static void put(EnsembleTrace t, EnsembleHeaderDictionary hd, String table, String col, double v)
            throws Exception
    {
        t.header().putDouble(hd.getEntryIndex(table, col), v);
    }

    /** Runs actions the way Dialog_ActionSequence does (on an Action_Thread), without the dialog. */
    public static void runActions(Action_Base... actions) throws Exception
    {
        Action_Sequence seq = new Action_Sequence();
        for (Action_Base a : actions)
            seq.addAction(a);
        Action_Thread thread = new Action_Thread();
        thread.setSequence(seq);
        thread.startThread();
        // Waits at most 120 s for the sequence; callers judge the outcome from the action's Failed
        // field afterwards.
        thread.join(120000);
    }

    /**
     * The import action as AppLauncher.importSegy configures it from the wizard's shared data
     * (defaults: not compressed, meters, 2D here).
     */
    public static Action_ImportPreStackSegy segyImportAction(String projectName, List<String> files, String dictFile)
            throws Exception
    {
        Action_ImportPreStackSegy segy = new Action_ImportPreStackSegy();
        // ParentPath is read from SharedApplicationData at call time, so it follows whatever home
        // folder was set before.
        segy.Hasher.string_put("ParentPath", SharedApplicationData.staticsProjectPath());
        segy.Hasher.string_put("ProjectName", projectName);
        segy.Hasher.string_put("Dimension", "2D");
        segy.Hasher.string_put("Units", "Meters");
        segy.Hasher.string_put("DictionaryFile", dictFile);
        // The list is copied into an ArrayList, so the action never holds the caller's list, which
        // may be immutable as List.of is.
        segy.Hasher.stringList_put("FileList", new ArrayList<>(files));
        segy.DecimateInput_ReceiverFold = false;
        segy.CreateCompressed = false;
        return segy;
    }

    /**
     * Sets the home folder under dir, writes a SEG-Y file and dictionary there, and imports it as
     * project `name` through Action_ImportPreStackSegy. Returns the project folder
     * (home/RefractionProjects/name.xtref).
     */
    public static File createSegyProject(Path dir, String name) throws Exception
    {
        String home = setHome(dir);
        Segy_Dictionary dict = writeDictionary(dir);
        String sgy = writeSegy(dir, name, dict);
        Action_ImportPreStackSegy a = segyImportAction(name, List.of(sgy), dict.getFileName());
        runActions(a);
        if (a.Failed)
            throw new IllegalStateException("SEG-Y import failed: " + a.FailureReason);
        // The folder path is built from home and name here, not read back from the action.
        return new File(home + "/RefractionProjects/" + name + ".xtref");
    }

    /**
     * Writes a GLI file of the model (one "shot" line per shot, one "trace" line per receiver with
     * its first-break pick in ms) to dir/name.gli; returns its path.
     */
    public static String writeGli(Path dir, String name) throws Exception
    {
        File f = dir.resolve(name + ".gli").toFile();
        try (PrintWriter w = new PrintWriter(f))
        {
            for (int s = 0; s < SHOT_X.length; s++)
            {
                // Example: the first shot writes "shot 101 1005.00 2000.00 100.00 0.00 0.00"; the
                // two trailing fields are always zero here.
                w.printf("shot %d %.2f %.2f %.2f %.2f %.2f%n", 101 + s, X0 + SHOT_X[s], NORTHING, ELEVATION, 0.0, 0.0);
                for (int r = 1; r <= RECEIVERS; r++)
                    w.printf("trace %d %.2f %.2f %.2f %.4f%n", r, X0 + receiverX(r), NORTHING, ELEVATION,
                            firstBreakMs(receiverX(r) - SHOT_X[s]));
            }
        }
        return f.getAbsolutePath();
    }

    /**
     * Sets the home folder under dir and makes a pick-only project `name` from a GLI file of the
     * model (picks in Trace.FBP_User, ms), as ImportGliDialog configures Action_ImportGLI.
     * Returns the project folder.
     */
    public static File createPickProject(Path dir, String name) throws Exception
    {
        String home = setHome(dir);
        Action_ImportGLI a = gliImportAction(name, writeGli(dir, name));
        runActions(a);
        if (a.Failed)
            throw new IllegalStateException("GLI import failed: " + a.FailureReason);
        return new File(home + "/RefractionProjects/" + name + ".xtref");
    }

    /** The GLI import of one file into project `name`, 2D in meters, as ImportGliDialog configures it. */
    public static Action_ImportGLI gliImportAction(String name, String gli) throws Exception
    {
        Action_ImportGLI a = new Action_ImportGLI();
        a.Hasher.string_put("ParentPath", SharedApplicationData.staticsProjectPath());
        a.Hasher.string_put("ProjectName", name);
        a.Hasher.string_put("Dimension", "2D");
        a.Hasher.string_put("Units", "Meters");
        a.Hasher.stringList_put("FileList", new ArrayList<>(List.of(gli)));
        return a;
    }

    /**
     * The program opens one project per run: RefractionStaticsProject is a singleton whose
     * ParentProjectPath is read from the home folder when it is made, and whose setName(name)
     * does nothing once a name is set. Tests sharing a JVM call this before opening another
     * project (after setHome), so the next singleton() is made afresh.
     */
    public static void resetProjectSingleton() throws Exception
    {
        // Clears the private static m_singleton so the next singleton() call builds a fresh
        // project from the current home folder.
        Field f = RefractionStaticsProject.class.getDeclaredField("m_singleton");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens project `name` of the current home folder as AppLauncher.openProject does, without its frame. */
    public static RefractionStaticsProject openProject(String name) throws Exception
    {
        resetProjectSingleton();
        // The name goes to the fresh instance, since setName ignores a name once one is set.
        RefractionStaticsProject.singleton().setName(name);
        return RefractionStaticsProject.singleton();
    }
}
