/*
 * Merges two SEG-Y projects made by the fixtures into a new project named Both, through the merge
 * dialog, then checks the merged project's description and HSQLDB geometry. The launcher runs on a
 * background task. The test selects every listed project, moves them to the merge list and types
 * an FFID increment for the second source without pressing Enter, relying on the loss of focus to
 * commit it. Private dialog fields are reached reflectively with field, so renaming them in the
 * dialog breaks this test.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.Application.LauncherSegyImportTest.count;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Action.Import.Action_MergeProjects;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Refraction.Import.ImportExistingProjectsDialogV2;

/** Merge two projects into one; its geometry.db is written with the driver it names. */
@Timeout(180)
class LauncherMergeTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void mergeHoldsBothSourcesInTheDatabaseItNames() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "West");
        // Both projects share one home: the returned project folder's parent is
        // RefractionProjects, and its parent is the home used below.
        String home = LauncherFixtures.createSegyProject(dir, "East").getParentFile().getParent();
        LauncherFixtures.resetProjectSingleton();

        FutureTask<JFrame> run = async(() -> AppLauncher.merge(null));
        ImportExistingProjectsDialogV2 dlg = waitWindow(ImportExistingProjectsDialogV2.class);
        JList<?> list = find(dlg, JList.class);
        // Selecting rows 0 to size-1 takes every listed project (West and East); the selection and
        // the Add click run together on the EDT.
        onEdt(() -> {
            find(dlg, ProjectNameSelectionWidget.class).setProjectName("Both");
            list.setSelectionInterval(0, list.getModel().getSize() - 1);
            button(dlg, "Add to selected >>").doClick();
            return null;
        });
        // The name and the two sources must be enough to enable the merge, or the later queued
        // click would do nothing and the run would time out.
        assertTrue(button(dlg, "Launch merge").isEnabled());

        // an FFID increment typed without Enter still counts once the merge button takes focus
        Object ffid = field(dlg, "m_ffidInc");
        JCheckBox auto = field(ffid, "m_chkAutoInc");
        JTextField inc = field(ffid, "m_textInc");
        AbstractButton merge = button(dlg, "Launch merge");
        Action_MergeProjects.MergedProjectList merged = field(dlg, "m_projectTable");
        // Ticking auto-increment and moving focus into the increment field come first; the loop
        // polls on the EDT because focus changes arrive asynchronously.
        onEdt(() -> { auto.doClick(); return inc.requestFocusInWindow(); });
        while (!onEdt(inc::isFocusOwner)) Thread.sleep(50);
        // setText fires no action event, so only the focus moving to the merge button can commit
        // the 500.
        onEdt(() -> { inc.setText("500"); return merge.requestFocusInWindow(); });
        while (!onEdt(merge::isFocusOwner)) Thread.sleep(50);
        // The click is queued rather than run inline, so the test thread is free to wait on the
        // launcher's result.
        clickLater(merge);

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        // The first source keeps 0 and the second takes the typed 500, proving that the
        // unconfirmed text was applied to the second project.
        assertEquals(0, merged.ProjectList.get(0).FFIDIncrement);
        assertEquals(500, merged.ProjectList.get(1).FFIDIncrement);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: Both"), frame.getTitle());
        File proj = new File(home, "RefractionProjects/Both.xtref");
        String desc = Files.readString(proj.toPath().resolve("ProjectDescription.xml"));
        assertTrue(desc.contains("Key=\"DriverName\" Value=\"HSQLDB\""), desc);
        // 72 is the trace count of the merged project, holding the traces of both sources.
        assertTrue(desc.contains("Key=\"TraceCount\" Value=\"72\""), desc);
        String url = "jdbc:hsqldb:file:" + proj + "/Versions/Default/geometry.db";
        try
        {
            // both sources lie on the same stations, so their shots and receivers coincide
            assertEquals(3, count(url, "Shot"));
            assertEquals(12, count(url, "Receiver"));
        }
        finally
        {
            // Releases the HSQLDB file database whatever the counts gave, so the temporary folder
            // can be removed.
            DriverManager.getConnection(url).createStatement().execute("SHUTDOWN");
        }
    }
}
