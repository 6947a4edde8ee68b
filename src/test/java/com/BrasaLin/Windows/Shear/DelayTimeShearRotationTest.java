/*
 * Tests the P-SV shear rotation display. A project frame is opened, and the P, H1 and H2 SEG-Y
 * files and the dictionary are chosen through the widget's four file pickers in that order. H1 and
 * H2 orientations and an output path are then set, and Create writes the rotated file. The test
 * checks the projected spike amplitude on two traces. It then reopens the project from scratch to
 * prove the angles were stored and are shown again.
 */
package com.BrasaLin.Windows.Shear;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;

/** P-SV > Shear rotation display turns P, H1 and H2 SEG-Y files into a rotated P-SV file. */
@Timeout(180)
class DelayTimeShearRotationTest
{
    @TempDir
    Path dir;

    /**
     * Every window is disposed after the test, so frames and dialogs do not leak into the next
     * test.
     */
    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /**
     * The menu item is clicked on the EDT, and the new widget is then looked up inside the frame.
     */
    private ShearRotationWidget open(JFrame frame) throws Exception
    {
        onEdt(() -> { item(frame.getJMenuBar(), "Shear rotation display").doClick(); return null; });
        return find(frame, ShearRotationWidget.class);
    }

    @Test
    void rotatedFileIsWrittenAndAnglesAreReadBack() throws Exception
    {
        JFrame frame = openFrame(dir, "SH");
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        // The dictionary is saved so that it exists on disk when it is picked as the fourth file.
        dict.save();
        // The order P, H1, H2, dictionary matches the order of the FileWidgets found in the
        // widget.
        String[] files = {LauncherFixtures.writeSegy(dir, "P", dict), LauncherFixtures.writeSegy(dir, "H1", dict),
                LauncherFixtures.writeSegy(dir, "H2", dict), dict.getFileName()};

        ShearRotationWidget w = open(frame);
        List<FileWidget> fws = findAll(w, FileWidget.class);
        for (int i = 0; i < 4; i++)
        {
            clickLater((JButton) field(fws.get(i), "m_button"));
            answerChooser(new File(files[i]));
            // An empty EDT task waits for the chosen file to be applied before the next picker is
            // pressed.
            onEdt(() -> null);
        }
        JTextField h1 = field(w, "m_txtOrientationH1"), h2 = field(w, "m_txtOrientationH2");
        String out = dir.resolve("psv.sgy").toString();
        // an earlier, longer export under the same name is replaced
        Files.write(Path.of(out), new byte[1 << 20]);
        // postActionEvent fires each field's action listeners, so the typed angle is taken in as
        // if Enter had been pressed.
        onEdt(() -> {
            h1.setText("30");
            h1.postActionEvent();
            h2.setText("120");
            h2.postActionEvent();
            ((JTextField) field(w, "m_txtOutput")).setText(out);
            button(w, "Create").doClick();
            return null;
        });

        Segy segy = new Segy();
        segy.setFileName(out, false);
        segy.setSegyDictionary(dict);
        assertEquals(36, segy.traceCount());
        Ensemble e = new Ensemble();
        // Only the first two traces are loaded: one receiver west of shot 1 and one east.
        segy.populateEnsemble(e, 0, 2, true, true);
        // spike 1 (x1000) on H1 at 30 and H2 at 120 degrees, projected on the reversed azimuth:
        // trace 0 looks west (receiver 1 west of shot 1), trace 1 east.
        double along = 1000 * (Math.cos(Math.toRadians(30)) + Math.cos(Math.toRadians(120)));
        float[] west = new float[LauncherFixtures.SAMPLES], east = new float[LauncherFixtures.SAMPLES];
        e.trace(0).data().copyToArray(west);
        e.trace(1).data().copyToArray(east);
        // The spike sits at sample 2 and shows opposite signs on the two traces because they look
        // in opposite directions.
        assertEquals(along, west[2], 0.01);
        assertEquals(-along, east[2], 0.01);

        // a new display reads the angles back
        disposeAll();
        // The project singleton is reset so that the reopened frame reads its state from disk
        // rather than memory.
        LauncherFixtures.resetProjectSingleton();
        frame = com.BrasaLin.Application.AppLauncher.openProject("SH", null);
        ShearRotationWidget again = open(frame);
        // The angles come back as formatted doubles, so "30" returns as "30.0".
        assertEquals("30.0", ((JTextField) field(again, "m_txtOrientationH1")).getText());
        assertEquals("120.0", ((JTextField) field(again, "m_txtOrientationH2")).getText());
    }
}
