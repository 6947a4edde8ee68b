/*
 * Runs the default delay-time analysis on the SEG-Y pick project, opens the shot/receiver stack
 * picker and puts a residual pick on every shot stack. It then checks that each shot's
 * DTA_DelayTime_1 in the geometry database moved by half the pick. analysed is static so that the
 * weathering test can start from the same analysed project.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.TomoFixtures;
import com.SoldeBex.Ensemble.Ensemble;

/** Residual picks on the delay-time shot stacks move the shots' delay times. */
@Timeout(300)
class DelayTimeStackPickerTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** Opens the SEG-Y pick project, assigns one branch and runs the default delay-time analysis. */
    static JFrame analysed(Path dir) throws Exception
    {
        JFrame frame = TomoFixtures.openFrame(dir, false);
        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2000.0, 5.0\n");
        Jobs jobs = new Jobs();
        // The count is read before the menu click, so await waits for the analysis job that the
        // click starts.
        int before = jobs.count();
        onEdt(() -> { item(frame.getJMenuBar(), "Default analysis sequence").doClick(); return null; });
        jobs.await(before);
        return frame;
    }

    @Test
    void residualPickOnShotStacksMovesDelayTimesByHalfThePick() throws Exception
    {
        JFrame frame = analysed(dir);
        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        List<Double> dt0 = column(db, "Shot", "DTA_DelayTime_1");
        // All three shots start near 11.8427 ms, the delay time that the default analysis derives
        // from the picks.
        for (double v : dt0)
            assertEquals(11.8427, v, 0.05);

        clickLater(item(frame.getJMenuBar(), "Shot/receiver stack picker"));
        SolutionStacksWidget_DelayTime w = TomoFixtures.showing(SolutionStacksWidget_DelayTime.class);
        onEdt(() -> { ((JButton) field(w, "m_beginStackButton")).doClick(); return null; });
        Ensemble g = field(w, "m_groupEnsemble");
        // There are three traces, one stack per shot, and the loop below relies on that.
        assertEquals(3, g.traceCount());
        // the flattened stacks peak at 0 ms: a user pick of +2 ms on each, kept at 50 %
        onEdt(() -> {
            // Header indexes come from the ensemble dictionary, and each trace's shot delay time
            // is checked before its FBP_User header gets the 2 ms pick.
            int ip = g.dictionary().getEntryIndex("Trace", "FBP_User");
            int id = g.dictionary().getEntryIndex("Shot", "DelayTime");
            for (int n = 0; n < g.traceCount(); n++)
            {
                assertEquals(11.8427, g.trace(n).header().getDouble(id), 0.05);
                g.trace(n).header().putDouble(ip, 2.0);
            }
            // handlePicksModified runs on the event thread right after the edit, so the database
            // is read only once onEdt has returned.
            w.handlePicksModified();
            return null;
        });
        List<Double> dt1 = column(db, "Shot", "DTA_DelayTime_1");
        // Worked number: a 2.0 ms pick kept at 50 % gives 1.0 ms, so 11.8427 becomes about 12.8427
        // for each shot, checked to 1e-4.
        for (int n = 0; n < dt0.size(); n++)
            assertEquals(dt0.get(n) + 1.0, dt1.get(n), 1e-4);
    }
}
