/*
 * Opens a project named DTA and checks the Analysis submenu in two ways. First, branches with a
 * rough start are assigned and the default sequence is run as a background job. Afterwards the
 * delay-time and velocity columns of both tables must match the fixture's two-layer model, and the
 * history file must record completion. Second, without branches, the analysis must be refused and
 * no delay-time column may be written.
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

/** Delay times and refractor velocities from the DelayTime > Analysis submenu. */
@Timeout(300)
class DelayTimeAnalysisTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void defaultSequenceFindsTheLayeredModel() throws Exception
    {
        JFrame frame = openFrame(dir, "DTA");
        // a rough start: 5 ms and 2000 m/s everywhere
        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2000.0, 5.0\n");
        Jobs jobs = new Jobs();
        int before = jobs.count();
        // The click goes through onEdt. The job count read just before it lets await wait for the
        // analysis job that the click starts.
        onEdt(() -> { item(frame.getJMenuBar(), "Default analysis sequence").doClick(); return null; });
        jobs.await(before);

        // half intercept time: H cos(i) / V0
        double cos = Math.sqrt(1 - Math.pow(LauncherFixtures.V0 / LauncherFixtures.V1, 2));
        double dt = 1000 * LauncherFixtures.H * cos / LauncherFixtures.V0;
        File version = dir.resolve("home/RefractionProjects/DTA.xtref/Versions/Default").toFile();
        File db = new File(version, "geometry.db");
        for (String table : new String[] {"Receiver", "Shot"})
        {
            // The analysis must move from the 5 ms and 2000 m/s start to within 0.05 ms and 5 m/s
            // of the model at every receiver and shot.
            for (double v : column(db, table, "DTA_DelayTime_1"))
                assertEquals(dt, v, 0.05, table);
            for (double v : column(db, table, "DTA_Velocity_1"))
                assertEquals(LauncherFixtures.V1, v, 5.0, table);
        }
        String history = Files.readString(new File(version, "DelayTime/History.txt").toPath());
        assertTrue(history.contains("Delay time analysis completed"), history);
    }

    @Test
    void analysisWithoutBranchesIsRefused() throws Exception
    {
        JFrame frame = openFrame(dir, "DTA");
        // clickLater returns at once, since the click shows a message dialog that answer then
        // closes with OK.
        clickLater(item(frame.getJMenuBar(), "Delay time analysis - Do not use anisotropy"));
        answer("Must assign branches first", "OK");
        File db = dir.resolve("home/RefractionProjects/DTA.xtref/Versions/Default/geometry.db").toFile();
        // column throws when the column is missing, so the refused analysis must not have created
        // DTA_DelayTime_1.
        assertThrows(Exception.class, () -> column(db, "Receiver", "DTA_DelayTime_1"));
    }
}
