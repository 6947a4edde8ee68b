/*
 * Writes binary shot, receiver and pick files from the fixture geometry and imports them through
 * the dialog, answering "No" to the branch question. It then checks the project title and the
 * TraceCount in the description. It also checks the shot and receiver counts and the one killed
 * receiver in the HSQLDB geometry database, and that the picks of the third shot match the model's
 * first breaks.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.Application.LauncherSegyImportTest.count;
import static com.BrasaLin.LauncherFixtures.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Refraction.Import.ImportBinaryPickFilesDialog;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;

/** A pick-only project from binary shot.dat, rec.dat and pick.dat. */
@Timeout(180)
class LauncherBinaryPickImportTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** One 72-byte little-endian row: magic, id, point, line, index, killed, x, y, z, depth, uphole, water. */
    static void row(ByteBuffer b, int id, int point, double x)
    {
        b.putInt(90909).putInt(id).putInt(point).putInt(1).putInt(1).putInt(0);
        b.putDouble(x).putDouble(NORTHING).putDouble(ELEVATION).putDouble(0).putDouble(0).putDouble(0);
    }

    @Test
    void binaryPickFilesMakeAPickOnlyProject() throws Exception
    {
        String home = setHome(dir);
        resetProjectSingleton();
        File in = dir.resolve("picks").toFile();
        in.mkdirs();
        // The buffers are sized exactly for their rows, so writing one row too many throws a
        // buffer overflow.
        ByteBuffer shots = ByteBuffer.allocate(72 * SHOT_X.length).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer recs = ByteBuffer.allocate(72 * RECEIVERS).order(ByteOrder.LITTLE_ENDIAN);
        // Each pick record is 12 bytes: shot id, receiver id and a float time.
        ByteBuffer picks = ByteBuffer.allocate(12 * SHOT_X.length * RECEIVERS).order(ByteOrder.LITTLE_ENDIAN);
        for (int s = 0; s < SHOT_X.length; s++)
            row(shots, s + 1, 101 + s, X0 + SHOT_X[s]);
        for (int r = 1; r <= RECEIVERS; r++)
            row(recs, r, r, X0 + receiverX(r));
        // Five ints (20 bytes) into the last row is the killed field; with 12 receivers that is 72
        // * 11 + 20 = 812. The absolute put leaves the buffer position unchanged.
        recs.putInt(72 * (RECEIVERS - 1) + 20, 1); // the last receiver is killed
        for (int s = 0; s < SHOT_X.length; s++)
            for (int r = 1; r <= RECEIVERS; r++)
                picks.putInt(s + 1).putInt(r).putFloat((float) firstBreakMs(receiverX(r) - SHOT_X[s]));
        Files.write(in.toPath().resolve("shot.dat"), shots.array());
        Files.write(in.toPath().resolve("rec.dat"), recs.array());
        Files.write(in.toPath().resolve("pick.dat"), picks.array());

        FutureTask<JFrame> run = async(() -> AppLauncher.importBinaryPickFiles(null));
        ImportBinaryPickFilesDialog dlg = waitWindow(ImportBinaryPickFilesDialog.class);
        onEdt(() -> {
            find(dlg, ProjectNameSelectionWidget.class).setProjectName("BinPicks");
            find(dlg, DimensionSelectionWidget.class).setDimension("2D");
            find(dlg, UnitsSelectionWidget.class).setMeters();
            return null;
        });
        // The file widget's button opens a chooser, which is answered with the folder that holds
        // the three files.
        clickLater(field(find(dlg, FileWidget.class), "m_button"));
        answerChooser(in);
        onEdt(() -> null);
        clickLater(button(dlg, "Launch import"));
        // first open of a pick-only project asks whether to assign branches now
        answerOption("No");

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: BinPicks"), frame.getTitle());
        File proj = new File(home, "RefractionProjects/BinPicks.xtref");
        String desc = Files.readString(proj.toPath().resolve("ProjectDescription.xml"));
        // 36 traces are 3 shots times 12 receivers.
        assertTrue(desc.contains("Key=\"TraceCount\" Value=\"36\""), desc);
        String url = "jdbc:hsqldb:file:" + proj + "/Versions/Default/geometry.db";
        try
        {
            assertEquals(3, count(url, "Shot"));
            assertEquals(12, count(url, "Receiver"));
            assertEquals(1, count(url, "Receiver WHERE Killed"));
        }
        finally
        {
            // Shutting the file database down in finally releases it even when a count assertion
            // fails.
            DriverManager.getConnection(url).createStatement().execute("SHUTDOWN");
        }

        Ensemble e = new Ensemble();
        // Shot ids are row index + 1, so ShotID 3 is the third shot and is compared with
        // SHOT_X[2].
        new TraceTable_Huge_Wrapper(proj + "/TraceTable").populateEnsemble(e, "ShotID", 3, 3);
        assertEquals(RECEIVERS, e.traceCount());
        int iRec = e.dictionary().getEntryIndex("Trace", "ReceiverID");
        int iPick = e.dictionary().getEntryIndex("Trace", "FBP_User");
        for (int n = 0; n < e.traceCount(); n++)
        {
            int r = e.trace(n).header().getInt(iRec);
            // The tolerance of 1e-3 allows for the pick having been written as a float.
            assertEquals(firstBreakMs(receiverX(r) - SHOT_X[2]), e.trace(n).header().getDouble(iPick), 1e-3);
        }
    }
}
