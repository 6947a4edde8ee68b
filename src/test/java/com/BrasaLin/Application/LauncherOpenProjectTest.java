/*
 * Opens projects made by running the SEG-Y import action directly instead of through the wizard.
 * The first test builds a compressed project with no geometry.db, opens it from the project picker
 * on a background launcher task, and checks that this first open shows the grid dialog and writes
 * the database. A toolkit-wide listener records every window opened meanwhile, because the grid
 * dialog may be gone before the test could look for it. The second test replaces the project's
 * SegyList with one holding full paths and no Directory column, and checks what opening makes of
 * it.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Windows.Refraction.DefineGridDialog;
import com.BrasaLin.Windows.Refraction.SelectProjectDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

/** Open an existing project from the project picker; its first open builds geometry.db. */
@Timeout(180)
class LauncherOpenProjectTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void pickerOpensACompressedProjectAndBuildsItsDatabase() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "c1", dict);
        Action_ImportPreStackSegy a = LauncherFixtures.segyImportAction("Packed", List.of(sgy), dict.getFileName());
        // A compressed import writes ImportedTables/Shot.bin and no geometry.db, as the two
        // asserts below check.
        a.CreateCompressed = true;
        a.MaxTime = 400;
        LauncherFixtures.runActions(a);
        File proj = new File(home, "RefractionProjects/Packed.xtref");
        assertTrue(new File(proj, "ImportedTables/Shot.bin").isFile());
        File db = new File(proj, "Versions/Default/geometry.db");
        // This is the precondition of the test: the open must be what creates the database.
        assertFalse(db.exists());
        LauncherFixtures.resetProjectSingleton();

        // CopyOnWriteArrayList because the listener adds from the EDT while the test thread reads.
        List<Object> opened = new CopyOnWriteArrayList<>();
        AWTEventListener spy = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED)
                opened.add(e.getSource());
        };
        // The mask limits the listener to window events; being toolkit-wide, it sees the grid
        // dialog without the test needing a reference to it.
        Toolkit.getDefaultToolkit().addAWTEventListener(spy, AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            FutureTask<JFrame> run = async(() -> AppLauncher.openProject(null, null));
            SelectProjectDialog pick = waitWindow(SelectProjectDialog.class);
            JTable table = find(pick, JTable.class);
            // Packed is the only project in this home, so it is row 0.
            assertEquals("Packed", onEdt(() -> table.getValueAt(0, 0)));
            onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
            clickLater(button(pick, "Open selected project"));

            JFrame frame = run.get(150, TimeUnit.SECONDS);
            assertNotNull(frame, "no project window");
            assertTrue(frame.getTitle().contains("Project: Packed"), frame.getTitle());
            JTabbedPane tp = find(frame, JTabbedPane.class);
            assertEquals("MultiMap", tp.getTitleAt(0));
            assertTrue(opened.stream().anyMatch(w -> w instanceof DefineGridDialog), "grid dialog did not open");
            assertEquals(3, LauncherSegyImportTest.count(db, "Shot"));
            assertEquals(12, LauncherSegyImportTest.count(db, "Receiver"));
        }
        finally
        {
            // The toolkit listener is global, so it is removed in finally or it would keep
            // recording during later tests.
            Toolkit.getDefaultToolkit().removeAWTEventListener(spy);
        }
    }

    @Test
    void compressedProjectWhoseSegyListEntryEndsWithASlashOpens() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "c1", dict);
        Action_ImportPreStackSegy a = LauncherFixtures.segyImportAction("Old", List.of(sgy), dict.getFileName());
        a.CreateCompressed = true;
        LauncherFixtures.runActions(a);
        String proj = home + "/RefractionProjects/Old.xtref";
        // a SegyList with full names and no Directory column
        Table_Memory old = new Table_Memory();
        old.setName("SegyList");
        int name = old.column_append("Name", DataType.Text);
        // The only entry is the full file path with a slash appended.
        old.putString(old.row_increment(), name, sgy + "/");
        old.saveToPath(proj);

        // Opening succeeds and rewrites the list: for "<folder>/c1.sgy/" the Name becomes c1.sgy
        // and a new Directory column holds the folder, as read back below.
        assertTrue(LauncherFixtures.openProject("Old").valid());
        Table_Abstract list = Table_Memory.readTable(proj, "SegyList");
        assertEquals("c1.sgy", list.getString(0, list.column_indexOfColumn("Name")));
        assertEquals(new File(sgy).getParent(), list.getString(0, list.column_indexOfColumn("Directory")));
    }
}
