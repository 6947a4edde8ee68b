/*
 * Writes two upholes of the two-layer model, at Easting 1025 and 1085 on Northing 2000, in both
 * the CSV and the simple ASCII format, then imports each file through the uphole manager window.
 * Every import rewrites the project's uphole_X_Y_Z_Depth_Time.csv, which is deleted before each
 * press so that waiting for a non-empty file sees the new write. The imported holes are then
 * checked by line, count, interpolated time and layer velocities.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Uphole > Uphole manager window: CSV and simple ASCII uphole files of the two-layer model. */
class TomoUpholeTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    /** Vertical time (ms) to depth d of the model: 800 m/s for 10 m, then 2500 m/s. */
    static double time(double d) { return d <= 10 ? d / 0.8 : 12.5 + (d - 10) / 2.5; }

    @Test
    @Timeout(300)
    void importsUpholesIntoTheProject() throws Exception
    {
        File csv = dir.resolve("upholes.csv").toFile(), txt = dir.resolve("upholes.txt").toFile();
        try (PrintWriter a = new PrintWriter(csv); PrintWriter b = new PrintWriter(txt))
        {
            for (int x : new int[] {1025, 1085})
            {
                // The simple format gives a "# hole" line and an x,y line per hole, then
                // depth,time rows, with no elevation.
                b.printf("# hole%n%d,2000%n", x);
                // Depths 2 to 20 m every 2 m: ten rows per hole in each file.
                for (int d = 2; d <= 20; d += 2)
                {
                    // CSV row: x, y 2000, elevation 100, depth and time to three decimals.
                    a.printf("%d,2000,100,%d,%.3f%n", x, d, time(d));
                    b.printf("%d,%.3f%n", d, time(d));
                }
            }
        }
        JFrame frame = openFrame(dir, false);
        File file = new File(MainWinSupport.projectDir("p1"), "uphole_X_Y_Z_Depth_Time.csv");
        MainWinSupport.menu(frame, "Uphole", "Uphole manager window");
        UpholeWidgetV2 w = showing(UpholeWidgetV2.class);
        UpholeSimple u = RefractionStaticsProject.singleton().uphole_simple_get();

        for (String button : new String[] {"m_btn_import_csv_xyzdt", "m_btn_import_simple"})
        {
            file.delete();
            press(w, button);
            // The chooser opened by the button is answered with the file of the matching format.
            answerChooser(button.endsWith("simple") ? txt : csv);
            waitFor(() -> file.length() > 0);
            List<String> lines = Files.readAllLines(file.toPath());
            // the simple format's elevation comes from the shots and receivers around each hole
            assertEquals("1025.0,2000.0,100.0,2.00,2.50", lines.get(0), button);
            assertEquals(2, u.List.size());
            u.interpolate_tv_using_arrays(1055, 2000, 15, false, 50);
            // 1055 lies midway between two identical holes, so the time at 15 m is time(15) = 14.5
            // ms.
            assertEquals(14.5, u.Interpolated_Time, 0.01, button);
            // 5 m lies inside the 800 m/s layer and 15 m below the 10 m interface.
            assertEquals(800, u.List.get(0).velocity_at_depth(5), 1);
            assertEquals(2500, u.List.get(1).velocity_at_depth(15), 1);
        }
    }
}
