/*
 * Opens the Branch assignment - use traces dialog and feeds its widget events directly: a left
 * click on the map at the middle shot, then a finished branch. The test checks the loaded gather
 * against the fixture's first breaks, saves the branch to a file, and cancels; the project must be
 * left untouched. It then reopens the dialog, opens the saved file, applies it, and answers the
 * prompts that follow. Branch.xml and the geometry columns must then reflect the dragged branch.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.TomoFixtures;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Branch;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Shared.VerboseOptionDialog;
import com.SoldeBex.Ensemble.Ensemble;

/** DelayTime > Branch assignment - use traces: gather from the map, a dragged branch, Save/Open of the branch XML. */
@Timeout(240)
class DelayTimeBranchTracesTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** Opens the traces dialog and clicks the map at the middle shot; returns the dialog's widget. */
    private BranchAssignmentWidget openAtMiddleShot(JFrame frame) throws Exception
    {
        // clickLater returns while the dialog opens, and waitWindow then picks the dialog up.
        clickLater(item(frame.getJMenuBar(), "Branch assignment - use traces"));
        BranchAssignmentDialog dlg = waitWindow(BranchAssignmentDialog.class);
        BranchAssignmentWidget w = field(dlg, "m_branchWidget");
        onEdt(() -> {
            // The widget's own click consumer gets the map position 1055, 2000 and is handed to
            // handleGenericObjectListener on the event thread, as a real left click would be.
            Java2D_UserEventConsumer_ButtonPressed click = field(w, "m_leftClickUEC");
            click.WorldX = 1055;
            click.WorldY = 2000;
            w.handleGenericObjectListener(click, null);
            return null;
        });
        return w;
    }

    @Test
    void branchDraggedOnTheShotGatherIsSavedReopenedAndApplied() throws Exception
    {
        JFrame frame = TomoFixtures.openFrame(dir, false);
        BranchAssignmentWidget w = openAtMiddleShot(frame);

        // the shot gather at 1055: each trace's spike sits on the model's first break
        Ensemble g = field(w, "m_ensemble");
        // One trace per receiver in the shot gather.
        assertEquals(LauncherFixtures.RECEIVERS, g.traceCount());
        int io = g.dictionary().getEntryIndex("Trace", "Offset");
        for (int t = 0; t < g.traceCount(); t++)
        {
            float[] d = g.trace(t).data().cloneData();
            // k ends at the first index of the largest sample, because ties do not move it (strict
            // >).
            int k = 0;
            for (int s = 1; s < d.length; s++)
                if (d[s] > d[k])
                    k = s;
            double off = g.trace(t).header().getDouble(io);
            // k * SAMPLE_MS turns the sample index into ms. It must be within 2 ms of the model's
            // first break at that offset.
            assertEquals(LauncherFixtures.firstBreakMs(off), k * LauncherFixtures.SAMPLE_MS, 2.0, "offset " + off);
        }

        // drag refractor 1 along the head wave from 30 to 110 m, save it, cancel
        onEdt(() -> {
            // The branch consumer is filled as refractor 1 from 30 to 110 m, with times from the
            // fixture's first-break curve, and passed to the widget like a drag event.
            Java2D_UserEventConsumer_Branch b = field(w, "m_branchUEC");
            b.Dragging = false;
            b.StuffOK = true;
            b.Refractor = 1;
            b.MinOff = 30;
            b.MaxOff = 110;
            b.MinTime = LauncherFixtures.firstBreakMs(30);
            b.MaxTime = LauncherFixtures.firstBreakMs(110);
            w.handleGenericObjectListener(b, null);
            return null;
        });
        BranchAssignmentDialog dlg = waitWindow(BranchAssignmentDialog.class);
        File saved = dir.resolve("mine.xml").toFile();
        clickLater(button(dlg, "Save"));
        // answerChooser selects the file in the save dialog.
        answerChooser(saved);
        onEdt(() -> null);
        String xml = Files.readString(saved.toPath());
        assertTrue(xml.contains("MinimumOffset=\"30.0\"") && xml.contains("MaximumOffset=\"110.0\""), xml);
        clickLater(button(dlg, "Cancel"));
        onEdt(() -> null);
        File version = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default").toFile();
        // Cancel after Save must leave the project version without a Branch.xml.
        assertFalse(new File(version, "DelayTime/Branch.xml").exists());

        // a new dialog opens the saved file and applies it
        openAtMiddleShot(frame);
        BranchAssignmentDialog dlg2 = waitWindow(BranchAssignmentDialog.class);
        clickLater(button(dlg2, "Open"));
        answerChooser(saved);
        onEdt(() -> null);
        clickLater(button(dlg2, "Apply changes"));
        // The three prompts after Apply changes are answered in the order they appear: interpolate
        // Yes, kill picks No, then Not now in the verbose option dialog.
        answer("interpolate the defined fields", "Yes");
        answer("kill picks", "No");
        press(VerboseOptionDialog.class, "Not now");
        onEdt(() -> null);

        assertTrue(Files.readString(new File(version, "DelayTime/Branch.xml").toPath()).contains("MaximumOffset=\"110.0\""));
        File db = new File(version, "geometry.db");
        // The velocity taken from the dragged times must be within 1 m/s of V1.
        for (double v : column(db, "Shot", "DTA_Velocity_1"))
            assertEquals(LauncherFixtures.V1, v, 1.0);
        // (t(30) - 30 m / V1) / 2 = H cos / V0 = 11.84 ms (the XML keeps times to 0.1 ms)
        for (double v : column(db, "Receiver", "DTA_DelayTime_1"))
            assertEquals(11.84, v, 0.05);
    }
}
