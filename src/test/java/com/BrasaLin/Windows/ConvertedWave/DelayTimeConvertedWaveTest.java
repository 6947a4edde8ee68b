/*
 * End-to-end GUI test of the converted-wave (P-SV) menu. A P-wave project is built first: branches
 * are assigned, the default analysis sequence is run and V0 is defined. Then a pick project is
 * opened, imports those P-wave delay times, and runs menu steps 3 to 5. After each step, receiver
 * columns are read back from the project's geometry.db and compared with the layered model. All
 * windows are disposed after the test.
 */
package com.BrasaLin.Windows.ConvertedWave;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.TomoFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ImportOtherProjectDelayTimeDialog;

/**
 * P-SV menu steps 1-5 on a converted-wave project whose picks are those of the layered
 * model: the P-wave model of another project gives back the model's layer (V0 800 m/s, 10 m).
 */
@Timeout(400)
class DelayTimeConvertedWaveTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void shearDelayTimesVelocitiesAndStatics() throws Exception
    {
        // P-wave project: branches, delay times, V0 and refractor elevations
        JFrame p = openFrame(dir, "PWAVE");
        assignBranches(p, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2000.0, 5.0\n");
        Jobs jobs = new Jobs();
        // The job count taken before the menu click lets await wait for the jobs that the click
        // adds.
        int before = jobs.count();
        onEdt(() -> { item(p.getJMenuBar(), "Default analysis sequence").doClick(); return null; });
        jobs.await(before);
        defineV0(p, LauncherFixtures.V0);
        // The P-wave project's windows are closed before the second project opens in the same JVM.
        disposeAll();

        JFrame f = TomoFixtures.openFrame(dir, false);
        clickLater(item(f.getJMenuBar(), "1) Import P-wave delay time data"));
        ImportOtherProjectDelayTimeDialog imp = waitWindow(ImportOtherProjectDelayTimeDialog.class);
        clickLater(button(imp, "Import"));
        // The empty event-thread round trip makes the queued Import click run before the next menu
        // item is clicked.
        onEdt(() -> null);

        clickLater(item(f.getJMenuBar(), "2) Check branch assignment"));
        BranchAssignmentDialog check = waitWindow(BranchAssignmentDialog.class);
        onEdt(() -> { check.dispose(); return null; });

        // 3 shots give a receiver at most 3 picks a branch: lower the valid fold (advanced delay-time options)
        RefractionStaticsProject.singleton().putMinimumValidBranchPickFold(0);
        jobs = new Jobs();
        before = jobs.count();
        clickLater(item(f.getJMenuBar(), "3) Compute shear-wave receiver delay times"));
        // The job's parameter dialog, named CW_DELAYTIME, is answered with OK. The test then waits
        // for the job to finish before reading results.
        answer("CW_DELAYTIME", "OK");
        jobs.await(before);
        // Results are read from the database file of p1's Default version, not from the tables
        // held in memory.
        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        for (double t : column(db, "Receiver", "CW_DelayTime_1"))
            assertEquals(11.8427, t, 0.1);

        clickLater(item(f.getJMenuBar(), "4) Compute shear wave weathering velocity"));
        // Unlike step 3, this step is not awaited through Jobs; the event-thread round trip is all
        // the test waits for before reading CW_Velocity_0.
        answer("CW_VELOCITY", "OK");
        onEdt(() -> null);
        for (double v : column(db, "Receiver", "CW_Velocity_0"))
            assertEquals(LauncherFixtures.V0, v, 5.0);

        clickLater(item(f.getJMenuBar(), "5) Compute shear wave statics"));
        ConvertedWaveStaticsDialog st = waitWindow(ConvertedWaveStaticsDialog.class);
        onEdt(() -> {
            ((JTextField) field(st, "m_txtStaticsField")).setText("PSV");
            ((JTextField) field(st, "m_txtFinalDatum")).setText("90");
            return null;
        });
        // The statics field name PSV and final datum 90 are set first, so the check below reads
        // the STATICS_PSV column.
        clickLater(field(st, "m_btnOK"));
        onEdt(() -> null);
        // Step 5 adds no job that the test can await, so the test drains the event queue, sleeps,
        // and drains it again.
        Thread.sleep(500);
        onEdt(() -> null);
        // down 10 m at 800 m/s, datum at the refractor
        for (double s : column(db, "Receiver", "STATICS_PSV"))
            assertEquals(-12.5, s, 0.2);
    }
}
