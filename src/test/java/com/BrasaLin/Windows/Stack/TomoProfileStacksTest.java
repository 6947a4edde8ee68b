/*
 * Tests the profile tool under QC > View stacks along profile. Each test fills in the selector's
 * line or parallel-line event consumer by hand and hands it to handleGenericObjectListener, which
 * opens the profile creation dialog. The first test creates one profile and checks its bin files
 * and the first bin's stack. The second has a profile folder name already taken, catches the
 * message box that reports this, and checks that the dialog closes and the input data sequence
 * flag is left on.
 */
package com.BrasaLin.Windows.Stack;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.SegyDialogs;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ParallelLines;
import com.SoldeBex.Ensemble.Ensemble;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** QC > View stacks along profile: a profile dragged along the line, binned into Profiles/. */
class TomoProfileStacksTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    @Test
    @Timeout(300)
    void createsAProfileAndShowsItsFirstBin() throws Exception
    {
        // Opens project p1 in the temp directory; later paths are resolved against
        // MainWinSupport.projectDir("p1").
        JFrame frame = openFrame(dir, false);
        MainWinSupport.menu(frame, "QC", "View stacks along profile");
        StackProfileCompositeWidget c = showing(StackProfileCompositeWidget.class);
        ProfileSelectorWidget sel = find(c, ProfileSelectorWidget.class);
        Java2D_UserEventConsumer_Line line = field(sel, "m_lineUEC");
        // The line runs from (1000, 2000) to (1110, 2000), which is 110 m east along the line.
        line.StartWorldX = 1000;
        line.StartWorldY = 2000;
        line.EndWorldX = 1110;
        line.EndWorldY = 2000;
        line.Dragging = false;
        line.TinyLine = false;
        // invokeLater runs the handler on the EDT, while this thread waits for the creation dialog
        // through showing.
        SwingUtilities.invokeLater(() -> sel.handleGenericObjectListener(line, null));
        ProfileCreationDialog d = showing(ProfileCreationDialog.class);
        // With 10 m spacing over 110 m, bins fall at 0, 10, …, 110, which gives 12 bins, Bin0 to
        // Bin11.
        type(d, "m_spacingText", "10");
        type(d, "m_radiusText", "10");
        press(d, "m_createButton");
        // The dialog hides once creation is done, so the bin files are checked only after that.
        waitFor(() -> !d.isShowing());
        File prof = new File(MainWinSupport.projectDir("p1"), "Profiles/Profile1000");
        assertTrue(new File(prof, "Bin0.data").exists() && new File(prof, "Bin11.data").exists());
        StackProfileManagerWidget m = field(c, "m_profileWidget");
        // m_ensemble holds the stack shown for the first bin.
        Ensemble e = field(m, "m_ensemble");
        // bin 0 at Easting 1000 holds the two traces of the first shot whose midpoints lie within 10 m
        assertEquals(2, e.traceCount());
    }

    @Test
    @Timeout(300)
    void multipleLinesWithATakenNameCloseAndGiveBackTheInputSequence() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        MainWinSupport.menu(frame, "QC", "View stacks along profile");
        StackProfileCompositeWidget c = showing(StackProfileCompositeWidget.class);
        ProfileSelectorWidget sel = find(c, ProfileSelectorWidget.class);
        // The flag is set on before the run, so the closing assertion shows it is on again after
        // the failed creation.
        RefractionStaticsProject.singleton().inputDataSequenceOn_Set(true);
        // the middle of three parallel lines would be Profile10001, left from an earlier set
        assertTrue(new File(MainWinSupport.projectDir("p1"), "Profiles/Profile10001").mkdirs());
        Java2D_UserEventConsumer_ParallelLines lines = field(sel, "m_parallelUEC");
        lines.StartWorldX = 1000;
        lines.StartWorldY = 2000;
        lines.EndWorldX = 1110;
        lines.EndWorldY = 2000;
        lines.LineSpacing = 20;
        lines.TotalLines = 3;
        lines.Dragging = false;
        lines.TinyLine = false;
        SwingUtilities.invokeLater(() -> sel.handleGenericObjectListener(lines, null));
        ProfileCreationDialog d = showing(ProfileCreationDialog.class);
        boolean[] told = {false};
        // The watched window is a JDialog whose first content component is a JOptionPane, which is
        // a message box; the callback records it and closes it.
        Timer t = SegyDialogs.onWindow(w -> w instanceof JDialog jd && jd.getContentPane().getComponentCount() > 0
                && jd.getContentPane().getComponent(0) instanceof JOptionPane, w -> { told[0] = true; w.dispose(); });
        press(d, "m_createButton");
        // Waits until the message box has appeared and been closed before the timer is stopped.
        waitFor(() -> told[0]);
        t.stop();
        assertFalse(d.isShowing());
        assertTrue(RefractionStaticsProject.singleton().inputDataSequenceOn());
    }
}
