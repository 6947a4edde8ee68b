/*
 * Runs Synthetic 3D GLI creation from a dialog on a freshly imported SEG-Y project. A timer fills
 * in the dialog's output file and three velocities and presses OK, while wizard mode is switched
 * on and restored in finally. The GLI text is then checked for shot and trace counts and for a
 * first trace time that equals the direct-wave time at V0.
 */
package com.BrasaLin.Windows.Synthetic;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Synthetic > Synthetic 3D GLI file (SEG-Y viewer menu), on a SEG-Y project made by the import. */
@Timeout(120)
class SegySyn3DTest
{
    @TempDir Path dir;

    @Test
    void synthetic3DGliFileHoldsModelPicksOfTheOpenProject() throws Exception
    {
        LauncherFixtures.createSegyProject(dir, "syn");
        RefractionStaticsProject p = LauncherFixtures.openProject("syn");
        // The opened project must be valid before the dialog is used.
        assertTrue(p.valid());
        boolean wizard = SharedApplicationData.ProcessWizardMode;
        SharedApplicationData.ProcessWizardMode = true;
        String gli = dir.resolve("syn3d.gli").toString();
        try
        {
            Timer t = onWindow(w -> w instanceof Syn3DDialog, w -> {
                Syn3DDialog dlg = (Syn3DDialog) w;
                dlg.m_txtFile.setText(gli);
                // V0 800 is the velocity the first trace's time is checked against below.
                dlg.m_txtV0.setText("800");
                dlg.m_txtV1.setText("2500");
                dlg.m_txtV2.setText("4000");
                dlg.m_btnOK.doClick();
            });
            onEdt(Syn3DDialog::new);
            t.stop();
        }
        finally
        {
            SharedApplicationData.ProcessWizardMode = wizard;
        }
        List<String> lines = Files.readAllLines(Path.of(gli));
        // Three shots and 36 traces, counted by the line prefixes "shot " and "trace ".
        assertEquals(3, lines.stream().filter(s -> s.startsWith("shot ")).count());
        List<String> traces = lines.stream().filter(s -> s.startsWith("trace ")).toList();
        assertEquals(36, traces.size());
        // The nearest receiver of shot 1 (5 m): the direct wave at 800 m/s, not the project's picks
        String[] first = traces.get(0).trim().split("\\s+");
        // Field 2 minus the first shot's X (X0 + SHOT_X[0]) gives the offset; field 5 is compared
        // with 1000 × |x| / 800, so 5 m gives 6.25.
        double x = Double.parseDouble(first[2]) - (LauncherFixtures.X0 + LauncherFixtures.SHOT_X[0]);
        assertEquals(1000.0 * Math.abs(x) / 800.0, Double.parseDouble(first[5]), 0.01);
    }
}
