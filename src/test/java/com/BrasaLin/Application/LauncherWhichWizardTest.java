/*
 * Tests the launcher's first dialog, WhichWizardDialog, whose constructor returns only once a
 * function is chosen, so it runs on a background task while the test presses its buttons. The
 * chosen function is read from WhichFunction on the dialog the task returns. The home folder is
 * read back from the SharedApplicationData singleton, which the Select button updates.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.SoldeBex.Shared.SharedApplicationData;

/** The launcher dialog (what launch opens after the licence check): home folder, Cancel, close. */
@Timeout(120)
class LauncherWhichWizardTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** "Select..." takes an existing folder as home (and lays it out), refuses a missing one. */
    @Test
    void selectSetsAnExistingHomeFolderOnly() throws Exception
    {
        // Home starts as the test folder, so the switch to newHome can be seen.
        LauncherFixtures.setHome(dir);
        File newHome = dir.resolve("newHome").toFile();
        // newHome must exist beforehand, since Select accepts only existing folders.
        newHome.mkdirs();

        FutureTask<WhichWizardDialog> run = async(() -> new WhichWizardDialog("t"));
        WhichWizardDialog dlg = waitWindow(WhichWizardDialog.class);

        clickLater(button(dlg, "Select..."));
        answerChooser(newHome);
        // Flushes the EDT so the chooser's answer has been applied before the checks.
        onEdt(() -> null);
        SharedApplicationData gd = SharedApplicationData.singleton();
        assertEquals(newHome.getAbsolutePath(), gd.homeDirectory());
        // Selecting a folder lays it out: RefractionProjects, GuiOptions and Options.xml are
        // created in it.
        assertTrue(new File(newHome, "RefractionProjects").isDirectory());
        assertTrue(new File(newHome, "GuiOptions").isDirectory());
        assertTrue(new File(newHome, "Options.xml").isFile());
        JLabel lbl = field(dlg, "m_lblHome");
        assertEquals(newHome.getAbsolutePath(), lbl.getText());

        clickLater(button(dlg, "Select..."));
        // A folder that does not exist is refused: home stays at newHome and nothing is created.
        answerChooser(dir.resolve("missing").toFile());
        onEdt(() -> null);
        assertEquals(newHome.getAbsolutePath(), gd.homeDirectory());
        assertFalse(dir.resolve("missing").toFile().exists());

        clickLater(button(dlg, "Cancel"));
        assertEquals(WhichWizardDialog.Function.Cancel, run.get(30, TimeUnit.SECONDS).WhichFunction);
    }

    /** Cancel and closing the window both leave Cancel, on which launch exits with 0. */
    @Test
    void cancelAndClosingChooseCancel() throws Exception
    {
        LauncherFixtures.setHome(dir);

        FutureTask<WhichWizardDialog> run = async(() -> new WhichWizardDialog("t"));
        WhichWizardDialog dlg = waitWindow(WhichWizardDialog.class);
        clickLater(button(dlg, "Open existing project"));
        // Each dialog ends after one choice, so every case builds a new one.
        assertEquals(WhichWizardDialog.Function.OpenProject, run.get(30, TimeUnit.SECONDS).WhichFunction);

        run = async(() -> new WhichWizardDialog("t"));
        dlg = waitWindow(WhichWizardDialog.class);
        clickLater(button(dlg, "Cancel"));
        assertEquals(WhichWizardDialog.Function.Cancel, run.get(30, TimeUnit.SECONDS).WhichFunction);

        run = async(() -> new WhichWizardDialog("t"));
        WhichWizardDialog dlg3 = waitWindow(WhichWizardDialog.class);
        // WINDOW_CLOSING is dispatched on the EDT, as a window close from the system would be.
        onEdt(() -> { dlg3.dispatchEvent(new WindowEvent(dlg3, WindowEvent.WINDOW_CLOSING)); return null; });
        WhichWizardDialog closed = run.get(30, TimeUnit.SECONDS);
        assertEquals(WhichWizardDialog.Function.Cancel, closed.WhichFunction);
        // After closing, the dialog is no longer showing.
        assertFalse(closed.isShowing());
    }
}
