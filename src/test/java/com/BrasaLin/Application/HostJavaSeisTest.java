/*
 * Creates a SEG-Y project and writes a tab.properties file whose tab0 names the JavaSeis viewer.
 * It then opens the project through the selection dialog with the checkbox ticked and checks that
 * the viewer is open in a tab titled "JavaSeis", with "File selection" as its first inner tab.
 * Finally it deletes tab.properties, calls windowClosing and checks that the file is written again
 * and still lists the viewer.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.JavaSeis.JavaSeisViewerWidget;
import com.BrasaLin.Windows.Refraction.AppFrame_RefractionStatics;
import com.BrasaLin.Windows.Refraction.SelectProjectDialog;

/** A project whose saved tabs (tab.properties) name the JavaSeis viewer opens with it, on the org.javaseis stand-in. */
@Timeout(180)
class HostJavaSeisTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void savedTabsOpenTheJavaSeisViewer() throws Exception
    {
        File proj = LauncherFixtures.createSegyProject(dir, "Seis");
        Properties tabs = new Properties();
        tabs.setProperty("tab0", JavaSeisViewerWidget.class.getName());
        try (FileOutputStream out = new FileOutputStream(new File(proj, "tab.properties")))
        {
            tabs.store(out, "");
        }
        // Resetting the project singleton keeps openProject from reusing a project opened by an
        // earlier test.
        LauncherFixtures.resetProjectSingleton();

        FutureTask<JFrame> run = async(() -> AppLauncher.openProject(null, null));
        SelectProjectDialog pick = waitWindow(SelectProjectDialog.class);
        JTable table = find(pick, JTable.class);
        // Row 0 is the only project under the temporary home.
        onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
        Checkbox load = find(pick, Checkbox.class);
        // The dialog's only Checkbox is ticked before opening, as the saved tabs are expected to
        // load with the project.
        onEdt(() -> { load.setState(true); return null; });
        clickLater(button(pick, "Open selected project"));

        // This wait of 150 s stays inside the class timeout of 180 s.
        JFrame frame = run.get(150, TimeUnit.SECONDS);
        JavaSeisViewerWidget viewer = find(frame, JavaSeisViewerWidget.class);
        assertNotNull(viewer, "JavaSeis viewer not opened");
        // The viewer's parent is cast directly, so the test fails if the viewer is not placed in a
        // tabbed pane.
        JTabbedPane pane = (JTabbedPane) viewer.getParent();
        assertEquals("JavaSeis", pane.getTitleAt(pane.indexOfComponent(viewer)));
        assertEquals("File selection", viewer.getTitleAt(0));

        // Closing the window saves the open tabs again; the viewer is among them.
        new File(proj, "tab.properties").delete();
        ((AppFrame_RefractionStatics) frame).windowClosing(null);
        // The file was deleted just before windowClosing, so finding it here shows that closing
        // wrote it again.
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(proj, "tab.properties")))
        {
            saved.load(in);
        }
        assertTrue(saved.containsValue(JavaSeisViewerWidget.class.getName()), saved.toString());
    }
}
