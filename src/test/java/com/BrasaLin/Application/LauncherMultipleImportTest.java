/*
 * Tests the multiple-project SEG-Y import, in which each file added to the dialog becomes a
 * project named after the file, after which the launcher shows the project picker. The file
 * choosers and option panes are modal, so buttons are clicked later and LauncherGui helpers answer
 * the windows that follow. A second launch in the first test checks that a file whose name matches
 * a project just made is flagged and blocks the import. The other test removes the only row after
 * an unreadable file was rejected.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.Refraction.SelectProjectDialog;
import com.BrasaLin.Windows.Refraction.Import.MultipleProjectImportDialog;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

/** One project per SEG-Y file, then the project picker. */
@Timeout(180)
class LauncherMultipleImportTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void eachFileBecomesAProjectAndThePickerListsThem() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        LauncherFixtures.resetProjectSingleton();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        File north = new File(LauncherFixtures.writeSegy(dir, "north", dict));
        File south = new File(LauncherFixtures.writeSegy(dir, "south", dict));

        FutureTask<JFrame> run = async(() -> AppLauncher.importMultipleSegy(null));
        MultipleProjectImportDialog dlg = waitWindow(MultipleProjectImportDialog.class);
        // This opens a modal file chooser; the next call selects both fixture files in it.
        clickLater(button(dlg, "Add SEGY files"));
        answerChooser(north, south);
        // m_button of the FileWidget opens the dictionary chooser; the dictionary written earlier
        // is used for both files.
        clickLater(field(find(dlg, FileWidget.class), "m_button"));
        answerChooser(new File(dict.getFileName()));
        // Dimension and units are set on the EDT, as Swing widgets must be changed there, before
        // the import is launched.
        onEdt(() -> {
            dlg.dimWidget().setDimension("2D");
            dlg.unitsWidget().setMeters();
            return null;
        });
        // One row per added file: north and south.
        assertEquals(2, dlg.table().row_count());
        assertTrue(button(dlg, "Launch import").isEnabled());
        clickLater(button(dlg, "Launch import"));

        SelectProjectDialog pick = waitWindow(SelectProjectDialog.class);
        JTable table = find(pick, JTable.class);
        // No row order is assumed: the picker row whose first column reads south is searched for,
        // giving -1 when it is absent.
        int row = onEdt(() -> {
            assertEquals(2, table.getRowCount());
            for (int r = 0; r < table.getRowCount(); r++)
                if ("south".equals(table.getValueAt(r, 0)))
                    return r;
            return -1;
        });
        assertTrue(row >= 0, "south not listed");
        onEdt(() -> { table.setRowSelectionInterval(row, row); return null; });
        clickLater(button(pick, "Open selected project"));

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: south"), frame.getTitle());
        // Both projects are checked, not only the one that was opened; each has its own sqlite
        // geometry.db.
        for (String name : new String[] {"north", "south"})
        {
            File db = new File(home, "RefractionProjects/" + name + ".xtref/Versions/Default/geometry.db");
            assertEquals(3, LauncherSegyImportTest.count(db, "Shot"), name);
            assertEquals(12, LauncherSegyImportTest.count(db, "Receiver"), name);
        }

        // a file named like a project just made is marked and keeps the import off
        File east = new File(LauncherFixtures.writeSegy(dir, "east", dict));
        // This launch is never awaited; the test ends with its dialog open, and disposeAll in
        // close removes it.
        async(() -> AppLauncher.importMultipleSegy(null));
        MultipleProjectImportDialog again = waitWindow(MultipleProjectImportDialog.class);
        clickLater(button(again, "Add SEGY files"));
        answerChooser(north, east);
        clickLater(field(find(again, FileWidget.class), "m_button"));
        answerChooser(new File(dict.getFileName()));
        onEdt(() -> {
            // Column 1 holds the project name taken from the file and column 3 its status: north
            // gives "Project already exists", east a single space.
            for (int r = 0; r < 2; r++)
                assertEquals("north".equals(again.table().getString(r, 1)) ? "Project already exists" : " ",
                        again.table().getString(r, 3));
            assertFalse(button(again, "Launch import").isEnabled());
            return null;
        });
    }

    @Test
    void removeSelectedDropsTheRowsFileWhenAnUnreadableOneIsHidden() throws Exception
    {
        LauncherFixtures.setHome(dir);
        LauncherFixtures.resetProjectSingleton();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        // A plain text file with the .sgy suffix, so reading it as SEG-Y fails.
        File bad = Files.writeString(dir.resolve("bad.sgy"), "not a SEG-Y file").toFile();
        File north = new File(LauncherFixtures.writeSegy(dir, "north", dict));

        async(() -> AppLauncher.importMultipleSegy(null));
        MultipleProjectImportDialog dlg = waitWindow(MultipleProjectImportDialog.class);
        clickLater(button(dlg, "Add SEGY files"));
        answerChooser(bad, north);
        answerOption("OK"); // bad.sgy is reported and left out of the table
        onEdt(() -> {
            assertEquals(1, dlg.table().row_count());
            // Selects the only row, north's, for removal.
            find(dlg, JTable.class).setRowSelectionInterval(0, 0);
            return null;
        });
        clickLater(button(dlg, "Remove selected"));
        answerOption("OK"); // the rebuilt table reports the file that is left, bad.sgy
        onEdt(() -> {
            // After the removal no row is left: neither north nor the rejected bad.sgy comes back.
            assertEquals(0, dlg.table().row_count());
            return null;
        });
    }
}
