/*
 * Writes a 60 x 60 GLI line, imports it as project "MT" and runs the trend action with a 3000 m
 * spacing. It then reads the trend file back and checks that it has one valid location whose
 * binned times follow the model's first breaks. The same action with spacing "10" must fail with
 * "Not enough valid picks". A second test checks that picks set on a location after a save survive
 * another save and a read.
 */
package com.BrasaLin.Action.Refraction;

import static com.BrasaLin.LauncherFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Action.Import.Action_ImportGLI;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Shared.SharedApplicationData;

/**
 * The branch widget's "Begin trend line computation" (Action_ComputeMoveoutTrends with the
 * pick version and the spacing text), on a pick project of the layered model big enough for the
 * action's 3000-pick cells: 60 shots x 60 receivers, 10 m apart.
 */
@Timeout(180)
class DelayTimeMoveoutTrendTest
{
    @TempDir
    Path dir;

    /**
     * Each call builds a fresh action, so the two runs share no parameter state; both use the
     * FBP_User picks.
     */
    private Action_ComputeMoveoutTrends trends(String spacing) throws Exception
    {
        Action_ComputeMoveoutTrends a = new Action_ComputeMoveoutTrends();
        a.Hasher.string_put("PickVersion", "FBP_User");
        a.Hasher.string_put("Spacing", spacing);
        return a;
    }

    @Test
    void trendOfOneCellFollowsTheHeadWaveAndTooFewPicksFail() throws Exception
    {
        // The home is set first so that the imported project is created under the temporary
        // folder.
        setHome(dir);
        File gli = dir.resolve("big.gli").toFile();
        try (PrintWriter w = new PrintWriter(gli))
        {
            for (int s = 0; s < 60; s++)
            {
                // Shots run from 3005 to 3595 m and receivers from 3000 to 3590 m, so each shot
                // lies 5 m from a receiver and offsets reach 590 m.
                double sx = 3005 + 10 * s;
                w.printf("shot %d %.2f %.2f %.2f 0 0%n", 101 + s, sx, NORTHING, ELEVATION);
                for (int r = 0; r < 60; r++)
                    w.printf("trace %d %.2f %.2f %.2f %.4f%n", r + 1, 3000.0 + 10 * r, NORTHING, ELEVATION,
                            firstBreakMs(3000.0 + 10 * r - sx));
            }
        }
        Action_ImportGLI imp = new Action_ImportGLI();
        imp.Hasher.string_put("ParentPath", SharedApplicationData.staticsProjectPath());
        imp.Hasher.string_put("ProjectName", "MT");
        imp.Hasher.string_put("Dimension", "2D");
        imp.Hasher.string_put("Units", "Meters");
        imp.Hasher.stringList_put("FileList", new ArrayList<>(List.of(gli.getAbsolutePath())));
        runActions(imp);
        // The failure reason is used as the assertion message, so a failed import reports why.
        assertFalse(imp.Failed, imp.FailureReason);

        RefractionStaticsProject p = openProject("MT");
        // 3000 m cells: every midpoint (3000..3595, 2000) falls in the cell at (3000, 3000)
        Action_ComputeMoveoutTrends a = trends("3000");
        runActions(a);
        assertFalse(a.Failed, a.FailureReason);
        MoveoutTrendData m = new MoveoutTrendData();
        m.read(p.moveoutTrendFileName());
        assertEquals(1, m.numValidLocations(true));
        // 300 m offset bins, points at the bin centres: the averaged picks lie on the model's
        // first breaks of the bin's offsets
        float t0 = m.getTime(3000, 3000, 150f, true), t1 = m.getTime(3000, 3000, 450f, true);
        // Bin 0 covers offsets 0 to 300 m, so the averaged time must lie between the first breaks
        // at 10 m and at 300 m. Bin 1 is checked the same way between 300 m and 590 m.
        assertTrue(t0 > firstBreakMs(10) && t0 < firstBreakMs(300), "bin 0 " + t0);
        assertTrue(t1 > firstBreakMs(300) && t1 < firstBreakMs(590), "bin 1 " + t1);

        // 200 m cells (the least allowed) hold under 3000 picks each
        Action_ComputeMoveoutTrends small = trends("10");
        runActions(small);
        // The action must report failure instead of writing a trend with no valid cells.
        assertTrue(small.Failed);
        assertEquals("Not enough valid picks", small.FailureReason);
    }

    @Test
    void picksSetOnANewLocationAfterASaveAreKeptAndSaved() throws Exception
    {
        MoveoutTrendData m = new MoveoutTrendData();
        String file = dir.resolve("trend.data").toString();
        m.addLocation(3000, 3000);
        m.save(file);
        m.setSelected(2, new float[] { 150f, 450f }, new float[] { 60f, 180f });
        // The second save must also write the picks set after the first save, or the read-back
        // location would not count as valid.
        m.save(file);
        MoveoutTrendData back = new MoveoutTrendData();
        back.read(file);
        assertEquals(1, back.numValidLocations(true));
    }
}
