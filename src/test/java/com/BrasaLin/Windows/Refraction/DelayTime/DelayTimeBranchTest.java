/*
 * Assigns refractor branches in a project named BR through the branch dialog's CSV import, then
 * reads Branch.xml and the DTA columns of geometry.db from the Default version. The second test
 * assigns two branches first and then runs the menu shortcut. After it, refractor 2's data must
 * sit in refractor 1 and nothing may be left under refractor 2.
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

/** Refractor branches from the DelayTime menu (branch dialog with its CSV import, shortcut). */
@Timeout(240)
class DelayTimeBranchTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /**
     * The Default version folder of project BR, where both Branch.xml and geometry.db live.
     */
    private File version()
    {
        return dir.resolve("home/RefractionProjects/BR.xtref/Versions/Default").toFile();
    }

    @Test
    void branchesImportedInTheDialogAreSavedAndInterpolated() throws Exception
    {
        JFrame frame = openFrame(dir, "BR");
        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2500.0, 11.84\n");

        String xml = Files.readString(new File(version(), "DelayTime/Branch.xml").toPath());
        assertTrue(xml.contains("MinimumOffset=\"30.0\"") && xml.contains("Refractor=\"1\""), xml);
        // 2*11.84 + 30 m / 2500 m/s = 35.68 ms, written with one decimal
        assertTrue(xml.contains("TimeAtMinimumOffset=\"35.6\""), xml);
        File db = new File(version(), "geometry.db");
        // One branch covers every station, so every receiver and shot takes its 11.84 ms and 2500
        // m/s exactly.
        for (String table : new String[] {"Receiver", "Shot"})
        {
            for (double v : column(db, table, "DTA_DelayTime_1"))
                assertEquals(11.84, v, 1e-6, table);
            for (double v : column(db, table, "DTA_Velocity_1"))
                assertEquals(2500.0, v, 1e-6, table);
        }
    }

    @Test
    void shortcutClearsTheFirstBranchAndMovesTheSecondIntoIt() throws Exception
    {
        JFrame frame = openFrame(dir, "BR");
        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 60.0, 2500.0, 11.84\n"
                + "1, 1055.0, 2000.0, 2, 60.0, 110.0, 3000.0, 20.0\n");

        // clickLater returns before the confirmation dialog; answer picks Yes on the dialog whose
        // text holds the given phrase.
        clickLater(item(frame.getJMenuBar(), "Clear first branch, assign second to first"));
        answer("overwrite refractor 1 data with refractor 2", "Yes");
        // Waits for the event thread to finish the shortcut before the files are read.
        onEdt(() -> null);

        String xml = Files.readString(new File(version(), "DelayTime/Branch.xml").toPath());
        assertFalse(xml.contains("Refractor=\"2\""), xml);
        // Refractor 1 now starts at 60 m, the second branch's minimum offset.
        assertTrue(xml.contains("MinimumOffset=\"60.0\"") && xml.contains("Refractor=\"1\""), xml);
        File db = new File(version(), "geometry.db");
        // 20 ms and 3000 m/s are the second CSV line's values, now stored under the _1 columns.
        for (double v : column(db, "Receiver", "DTA_DelayTime_1"))
            assertEquals(20.0, v, 1e-6);
        for (double v : column(db, "Shot", "DTA_Velocity_1"))
            assertEquals(3000.0, v, 1e-6);
        // The _2 column is removed, so column throws.
        assertThrows(Exception.class, () -> column(db, "Receiver", "DTA_DelayTime_2"));
    }
}
