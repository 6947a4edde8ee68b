/*
 * Starts from the analysed project of DelayTimeStackPickerTest, defines the weathering velocity V0
 * through the menu and checks both shot and receiver rows. DTA_Velocity_0 must hold V0, and
 * DTA_Elevation_1 must hold the refractor elevation that V0 and the analysed delay time give.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;

/** DelayTime > Define weathering velocity: DTA_Velocity_0 and refractor elevations. */
@Timeout(300)
class DelayTimeWeatheringTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void exportedV0GivesTheModelsRefractorElevation() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        // V0 is defined after the analysis, because the refractor elevation is derived from the
        // delay times that the analysis has written.
        defineV0(frame, LauncherFixtures.V0);
        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        for (String table : new String[] {"Receiver", "Shot"})
        {
            for (double v : column(db, table, "DTA_Velocity_0"))
                assertEquals(LauncherFixtures.V0, v, 1e-6, table);
            // elevation 100 m less the 10 m weathering layer that the 11.84 ms delay time gives
            for (double z : column(db, table, "DTA_Elevation_1"))
                assertEquals(LauncherFixtures.ELEVATION - LauncherFixtures.H, z, 0.1, table);
        }
    }
}
