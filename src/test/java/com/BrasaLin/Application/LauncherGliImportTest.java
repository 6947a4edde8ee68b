/*
 * Imports a fixture GLI file through the GLI dialog, answers "No" to the branch question and
 * checks the project window and description flags. It also checks the shot and receiver counts and
 * that the picks of ShotID 1000 equal the model's first breaks. A second test appends a trace line
 * with a bad time and runs the import action without the GUI, expecting it to fail.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.Application.LauncherSegyImportTest.count;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Action.Import.Action_ImportGLI;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Refraction.Import.ImportGliDialog;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;

/** A pick-only project from GLI files. */
@Timeout(180)
class LauncherGliImportTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void gliFilesMakeAPickOnlyProject() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        // Resetting the singleton keeps the new project from being confused with one opened by an
        // earlier test.
        LauncherFixtures.resetProjectSingleton();
        File gli = new File(LauncherFixtures.writeGli(dir, "line"));

        // importGLI returns the project frame only after the import and the first open, so it runs
        // as a task.
        FutureTask<JFrame> run = async(() -> AppLauncher.importGLI(null));
        ImportGliDialog dlg = waitWindow(ImportGliDialog.class);
        onEdt(() -> {
            find(dlg, ProjectNameSelectionWidget.class).setProjectName("Picks1");
            find(dlg, DimensionSelectionWidget.class).setDimension("2D");
            find(dlg, UnitsSelectionWidget.class).setMeters();
            return null;
        });
        // "Add file(s)" opens a chooser, which is answered with the GLI file.
        clickLater(button(dlg, "Add file(s)"));
        answerChooser(gli);
        // An empty event-thread task lets the chosen file reach the dialog before the import is
        // launched.
        onEdt(() -> null);
        clickLater(button(dlg, "Launch import"));
        // first open of a GLI project asks whether to assign branches now
        answerOption("No");

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: Picks1"), frame.getTitle());
        File proj = new File(home, "RefractionProjects/Picks1.xtref");
        String desc = Files.readString(proj.toPath().resolve("ProjectDescription.xml"));
        assertTrue(desc.contains("Key=\"HasSeismic\" Value=\"false\""), desc);
        assertTrue(desc.contains("Key=\"Origin\" Value=\"GLI\""), desc);
        File db = new File(proj, "Versions/Default/geometry.db");
        // Three shots and twelve receivers are the fixture geometry.
        assertEquals(3, count(db, "Shot"));
        assertEquals(12, count(db, "Receiver"));

        // the picks of the first shot (ShotID 1000, at 5 m) are the model's first breaks
        Ensemble e = new Ensemble();
        new TraceTable_Huge_Wrapper(proj + "/TraceTable").populateEnsemble(e, "ShotID", 1000, 1000);
        assertEquals(LauncherFixtures.RECEIVERS, e.traceCount());
        int iRec = e.dictionary().getEntryIndex("Trace", "ReceiverID");
        int iPick = e.dictionary().getEntryIndex("Trace", "FBP_User");
        for (int n = 0; n < e.traceCount(); n++)
        {
            int r = e.trace(n).header().getInt(iRec);
            double want = LauncherFixtures.firstBreakMs(LauncherFixtures.receiverX(r) - LauncherFixtures.SHOT_X[0]);
            // The receiver number in the message shows which trace has a mismatched pick.
            assertEquals(want, e.trace(n).header().getDouble(iPick), 1e-3, "receiver " + r);
        }
    }

    @Test
    void aTraceLineWithABadNumberFailsTheImport() throws Exception
    {
        LauncherFixtures.setHome(dir);
        String gli = LauncherFixtures.writeGli(dir, "bad");
        // The bad line is appended after the valid content, so the import fails partway through
        // the file.
        Files.writeString(Path.of(gli), "trace 5 12.0 0.0 0.0 not-a-time\n", StandardOpenOption.APPEND);
        // The action is built and run directly, without the dialog.
        Action_ImportGLI a = LauncherFixtures.gliImportAction("Bad", gli);
        LauncherFixtures.runActions(a);
        // The import must report Failed rather than keeping the lines read before the bad one as a
        // success.
        assertTrue(a.Failed, "a GLI import that stopped at a bad line reported success");
    }
}
