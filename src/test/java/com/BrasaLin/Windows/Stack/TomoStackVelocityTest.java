/*
 * Tests the stacking velocity picker. An Echos ASCII velocity file is written and imported through
 * the chooser, and the test polls the project's default velocity XML until both locations appear.
 * It then checks the XML form, sets the scan ranges, simulates a left click on the map at the
 * first location, and expects a non-empty processed CMP ensemble.
 */
package com.BrasaLin.Windows.Stack;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.SoldeBex.Ensemble.Ensemble;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** QC > Stacking velocity picker: an Echos ASCII velocity file, then the semblance at one of its locations. */
class TomoStackVelocityTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    @Test
    @Timeout(300)
    void importsEchosVelocitiesAndComputesSemblance() throws Exception
    {
        File vel = dir.resolve("vel.txt").toFile();
        // Each XYVFUNC line gives a location X Y, and the lines below it hold time and velocity
        // pairs; "100 2500 500 2600" becomes entries at 100 ms and 500 ms.
        Files.writeString(vel.toPath(), "XYVFUNC 1025 2000\n0 800 20 800\n100 2500 500 2600\nXYVFUNC 1085 2000\n0 900 100 2400\n");
        JFrame frame = openFrame(dir, false);
        MainWinSupport.menu(frame, "QC", "Stacking velocity picker");
        StackingVelocityPickerWidget w = showing(StackingVelocityPickerWidget.class);
        press(w, "m_btnReadEchos");
        answerChooser(vel);
        File xml = new File(MainWinSupport.projectDir("p1"), "VelocityVersions/Default.xml");
        // Polling for the second location, 1085.0, waits for the whole import to be written before
        // the contents are checked.
        waitFor(() -> read(xml).contains("1085.0"));
        String s = read(xml);
        // Coordinates are written as doubles, and times and velocities as integers.
        assertTrue(s.contains("<Location X=\"1025.0\" Y=\"2000.0\">") && s.contains("<Entry Time=\"500\" Velocity=\"2600\"/>"), s);

        // Select the first location on the map: its CMP gather is loaded and its semblance computed
        type(w, "m_velMinText", "500");
        type(w, "m_velMaxText", "4000");
        type(w, "m_timeMaxText", "200");
        type(w, "m_minOffText", "0");
        type(w, "m_maxOffText", "200");
        Java2D_SimpleComposite map = field(w, "m_basemapWidget");
        Java2D_UserEventConsumer_ButtonPressed click = field(w, "m_mapLeftClickUEC");
        onEdt(() -> {
            // The click pixel is computed from the first location's world coordinates through the
            // map, then handleMapClick runs on the EDT like a real click.
            click.PixelX = map.getPixelX(1025);
            click.PixelY = map.getPixelY(2000);
            w.handleMapClick();
            return null;
        });
        Ensemble e = field(w, "m_processedEnsemble");
        assertNotNull(e);
        assertTrue(e.traceCount() > 0);
    }

    /**
     * Returns an empty string for a missing or unreadable file, so waitFor can poll before the XML
     * exists without throwing.
     */
    static String read(File f)
    {
        try { return f.exists() ? Files.readString(f.toPath()) : ""; }
        catch (Exception e) { return ""; }
    }
}
