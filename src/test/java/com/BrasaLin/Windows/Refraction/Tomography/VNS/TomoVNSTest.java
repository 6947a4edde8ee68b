/*
 * Runs the VNS tomography workflow on this machine with the same two-layer fixtures as the Eikonal
 * test. A model is created, updated in batch on two threads, turned into statics and written as
 * SEG-Y, then shot stacks are built with two offset windows and compared by trace count. Last, a
 * polygon interpolation around the whole model must end within its time limit and leave a node's
 * slowness as it was. The SEG-Y volume is read with the Eikonal test's trace reader.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.TomoVNS_PolygonEdit;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** TomoVNS > VNS tomography run on this machine, and its shot/receiver stacks window. */
class TomoVNSTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    @Test
    @Timeout(300)
    void vnsModelStaticsSegyAndStacks() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        File proj = MainWinSupport.projectDir("p1");
        MainWinSupport.menu(frame, "TomoVNS", "Variable node spacing (VNS) tomography");
        TomoVNSWidget w = showing(TomoVNSWidget.class);

        press(w, "m_btnCreateNew");
        NewTomoVNSDialog d = showing(NewTomoVNSDialog.class);
        type(d, "m_txtSizeHorz", "10");
        type(d, "m_txtSizeVertTop", "2");
        type(d, "m_txtSizeVertBottom", "4");
        type(d, "m_txtDepth", "30");
        type(d, "m_txtVelTop_Depth", "800");
        type(d, "m_txtVelBottom_Depth", "2500");
        type(d, "m_txtName", "v1");
        press(d, "m_btnCreate");
        File hist = new File(proj, "TomoVNS/v1/History.txt");
        // The history file and the project's VNS model exist only once creation is done.
        waitFor(() -> hist.exists() && RefractionStaticsProject.singleton().getTomo_VNS() != null);

        // Standard batch update on this machine's threads
        type(w, "m_txtMinOffset", "0");
        type(w, "m_txtMaxOffset", "200");
        type(w, "m_txtNumIter", "5");
        type(w, "m_txtNumThreads", "2");
        // Five iterations on two threads; the end is seen only through the history's last line.
        press(w, "m_btnUpdateThreadsNC");
        waitFor(() -> read(hist).contains("End batch update"));
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        Table_Abstract rec = p.receiverTable();
        // The VNS run is checked only for having written its error column.
        assertTrue(rec.column_exists("TomoVNS_TotalError"));

        JCheckBox resid = field(w, "m_chkApplyResidual");
        onEdt(() -> { resid.setSelected(false); return null; });
        type(w, "m_txtIntDatumElev", "85");
        type(w, "m_txtFinalDatumElev", "100");
        type(w, "m_txtRepVel", "2500");
        press(w, "m_btnStatics");
        onEdt(() -> null);
        rec = p.receiverTable();
        // The same −8.5 ms as the Eikonal test, so statics between −12.75 and −4.25 ms pass.
        double exact = 1000.0 * (15.0 / 2500 - 10.0 / 800 - 5.0 / 2500);
        for (int n = 0; n < rec.row_count(); n++)
        {
            double st = rec.getDouble(n, rec.column_indexOfColumn("STATICS_TomoVNS"));
            assertTrue(st < 0.5 * exact && st > 1.5 * exact, "static " + st);
            assertEquals(85.0, rec.getDouble(n, rec.column_indexOfColumn("DatumInt_TomoVNS")), 1e-6);
        }

        File sgy = dir.resolve("vns.sgy").toFile();
        FileWidget fw = field(w, "m_segyFileWidget");
        onEdt(() -> { fw.setText(sgy.getPath()); return null; });
        type(w, "m_txtSegyDatumTop", "110");
        type(w, "m_txtSegyDatumBottom", "60");
        type(w, "m_txtSegySampleSize", "2");
        press(w, "m_btnSegyExport");
        Tomo_VNS m = p.getTomo_VNS();
        // The file is complete once it holds the 3600-byte header plus numX × numY traces of 240 +
        // 4 × 26 bytes.
        long size = 3600L + (long) m.numX() * m.numY() * (240 + 4 * 26);
        waitFor(() -> sgy.length() == size);
        // One trace past the index the Eikonal test reads; the 60 m velocity gets a wider
        // 1500–4000 m/s band than there.
        float[] v = com.BrasaLin.Windows.Refraction.Tomography.TomoEikonal3DTest.trace(sgy, 26, m.numY() * (m.numX() / 2) + 1);
        assertTrue(v[0] > 700 && v[0] < 1300, "surface velocity " + v[0]);
        assertTrue(v[25] > 1500 && v[25] < 4000, "velocity at 60 m " + v[25]);

        MainWinSupport.menu(frame, "TomoVNS", "Shot and receiver stacks using TomoVNS solution");
        SolutionStacksWidget_TomoVNS s = showing(SolutionStacksWidget_TomoVNS.class);
        type(s, "m_minOffsetText", "0");
        type(s, "m_maxOffsetText", "200");
        press(s, "m_beginStackButton");
        File stack = new File(proj, "TomoVNS/ShotRecStacks/Stack.shot");
        waitFor(() -> stack.exists() && stack.length() > 0);
        HashMap_Integers<?> shots = field(s, "m_shotHash");
        assertEquals(LauncherFixtures.SHOT_X.length, shots.getValues().size());
        // A 0-100 m offset window leaves out the two 105 m traces (end shots to the far receivers)
        type(s, "m_maxOffsetText", "100");
        press(s, "m_beginStackButton");
        // An empty task on the event thread, so the second stack's events run before the counts
        // are read.
        onEdt(() -> null);
        // The map taken before the second run is read again, so this sum counts the traces of
        // whatever stack data that map now holds.
        int count = 0;
        for (Object sd : shots.getValues())
            count += (int) field(sd, "Count");
        // Only the two 105 m traces fall outside 0–100 m, so the total is shots × receivers − 2.
        assertEquals(LauncherFixtures.SHOT_X.length * LauncherFixtures.RECEIVERS - 2, count);

        // Cut inside a polygon around the whole model: no cell is left to fill from, so the cut ends and keeps the slowness
        float before = m.slowness()[1][0][1];
        TomoVNS_PolygonEdit e = new TomoVNS_PolygonEdit();
        // The square from 0 to 10000 on both axes encloses every node of the model.
        e.prepare(new Java2D_Polygon(new double[] {0, 10000, 10000, 0}, new double[] {0, 0, 10000, 10000}), m);
        // Runs on another thread and fails after 60 s, so an endless fill loop fails the test
        // instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> e.interpolate_inside(m.slowness()));
        assertEquals(before, m.slowness()[1][0][1]);
    }

    /**
     * Empty string while the file is missing or unreadable, so the history poll stays false until
     * written.
     */
    static String read(File f)
    {
        try { return f.exists() ? Files.readString(f.toPath()) : ""; }
        catch (Exception e) { return ""; }
    }
}
