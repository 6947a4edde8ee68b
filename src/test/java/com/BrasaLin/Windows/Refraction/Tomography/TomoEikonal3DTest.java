/*
 * Drives the 3D Eikonal tomography window through its whole workflow on the two-layer model's
 * picks. A new linear-gradient model is created from the dialog, exported to the little-endian
 * slowness file and compared node by node, then updated in batch, turned into statics, written as
 * a SEG-Y velocity volume and used for shot stacks. Each step waits on a file or on the project
 * singleton, because the window does its work away from the test thread. The SEG-Y trace reader is
 * public and static so the VNS test reads its volume the same way. A second test checks that the
 * new-model dialog locks its delay-time start when no branch exists.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.TomoFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D_Polygon;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D_XtGeoConnection;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Tomography > 3D Eikonal tomography and its shot/receiver stacks window, on the two-layer model's picks. */
public class TomoEikonal3DTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    /** Exact static from 100 m down to datum 85 and back at 2500 m/s: 15/2500 - (10/800 + 5/2500) s. */
    static final double EXACT_STATIC = 1000.0 * (15.0 / 2500 - 10.0 / 800 - 5.0 / 2500);

    /** Reads the IBM samples of one trace of a SEG-Y file written by the program. */
    public static float[] trace(File f, int ns, int k) throws Exception
    {
        byte[] b = new byte[4 * ns];
        try (RandomAccessFile r = new RandomAccessFile(f, "r"))
        {
            // Skips the 3600-byte file header, then k whole traces of a 240-byte header plus ns
            // four-byte samples each, then this trace's own header; with ns 26 a trace takes 344
            // bytes, so trace 10 has its samples at 3600 + 3440 + 240 = 7280.
            r.seek(3600L + (long) k * (240 + 4 * ns) + 240);
            // readFully throws if the file ends before 4 × ns bytes, so a short export fails here
            // instead of yielding zeros.
            r.readFully(b);
        }
        float[] v = new float[ns];
        // The samples are stored as IBM floating point and are converted into the IEEE floats of
        // v.
        Tools_ByteArray.populateFloatUsingIBM(b, v);
        return v;
    }

    @Test
    @Timeout(300)
    void eikonalModelStaticsSegyAndStacks() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        File proj = MainWinSupport.projectDir("p1");
        MainWinSupport.menu(frame, "Tomography", "3D Eikonal tomography");
        TomoEikonal3DWidget w = showing(TomoEikonal3DWidget.class);

        // New model: 10 m x 2 m nodes, 30 m deep, linear 800 -> 2500 m/s
        press(w, "m_btnCreateNew");
        TomoLayerNewModelDialog d = showing(TomoLayerNewModelDialog.class);
        type(d, "m_txtSizeHorz", "10");
        type(d, "m_txtSizeVert", "2");
        type(d, "m_txtDepth", "30");
        type(d, "m_txtVelTop", "800");
        type(d, "m_txtVelBottom", "2500");
        type(d, "m_txtName", "m1");
        press(d, "m_btnCreate");
        File hist = new File(proj, "Eikonal3D/m1/History.txt");
        // Both conditions are needed: the history file and the project's model exist only once
        // creation is done, so later steps never read a half-built model.
        waitFor(() -> hist.exists() && RefractionStaticsProject.singleton().getEikonal3D() != null);

        // Export for MPI: after 92 header bytes, the slowness volume, x fastest, little-endian
        TomoEikonal3D m0 = RefractionStaticsProject.singleton().getEikonal3D();
        File mpi = dir.resolve("tomo.data").toFile();
        TomoEikonal3D_XtGeoConnection.saveTomoEikonal3D(m0, mpi.getPath());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(mpi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // k counts nodes in file order, with x fastest, then y, then z; node (1,0,0) is k 1 at
        // byte 92 + 4 = 96. Exact float equality is expected because the export writes the stored
        // slowness.
        for (int z = 0, k = 0; z < m0.numZ(); z++)
            for (int y = 0; y < m0.numY(); y++)
                for (int x = 0; x < m0.numX(); x++, k++)
                    assertEquals(m0.slowness()[x][y][z], b.getFloat(92 + 4 * k), "slowness at " + x + "," + y + "," + z);

        // Batch update, 10 iterations, all offsets
        type(w, "m_txtMinOffset", "0");
        type(w, "m_txtMaxOffset", "200");
        type(w, "m_txtNumIter", "10");
        press(w, "m_btnUpdateThreads");
        // The batch run writes "End batch update" to the history when it ends; read gives an empty
        // string while the file is missing, so polling just goes on.
        waitFor(() -> read(hist).contains("End batch update"));
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        Table_Abstract rec = p.receiverTable();
        double err = 0;
        for (int n = 0; n < rec.row_count(); n++)
            err += Math.abs(rec.getDouble(n, rec.column_indexOfColumn("Tomo3D_TotalError"))) / rec.row_count();
        assertTrue(err > 0 && err < 3, "mean receiver error " + err + " ms");

        // Statics: flat intermediate datum 85 m, final datum 100 m, 2500 m/s, no residual term
        JCheckBox resid = field(w, "m_chkApplyResidual");
        // With the residual term off, the static holds only the model's time between the
        // intermediate and the final datum.
        onEdt(() -> { resid.setSelected(false); return null; });
        type(w, "m_txtIntDatumElev", "85");
        type(w, "m_txtFinalDatumElev", "100");
        type(w, "m_txtRepVel", "2500");
        press(w, "m_btnStatics");
        // An empty task on the event thread, so events queued by the Statics press are handled
        // before the table is read.
        onEdt(() -> null);
        rec = p.receiverTable();
        for (int n = 0; n < rec.row_count(); n++)
        {
            double st = rec.getDouble(n, rec.column_indexOfColumn("STATICS_Tomo3D"));
            // EXACT_STATIC is negative, so this accepts statics between 1.5 and 0.5 times the
            // exact value, within half of it either way.
            assertTrue(st < 0.5 * EXACT_STATIC && st > 1.5 * EXACT_STATIC, "static " + st);
            assertEquals(85.0, rec.getDouble(n, rec.column_indexOfColumn("DatumInt_Tomo3D")), 1e-6);
            assertEquals(100.0, rec.getDouble(n, rec.column_indexOfColumn("DatumFinal_Tomo3D")), 1e-6);
        }

        // SEG-Y model, 110 m down to 60 m every 2 m (26 samples), one trace per model node column
        File sgy = dir.resolve("model.sgy").toFile();
        FileWidget fw = field(w, "m_segyFileWidget");
        onEdt(() -> { fw.setText(sgy.getPath()); return null; });
        type(w, "m_txtSegyDatumTop", "110");
        type(w, "m_txtSegyDatumBottom", "60");
        type(w, "m_txtSegySampleSize", "2");
        press(w, "m_btnSegyExport");
        TomoEikonal3D m = p.getEikonal3D();
        // 26 samples come from (110 − 60) / 2 + 1; the file is complete once it holds the
        // 3600-byte header plus numX × numY traces of 240 + 104 bytes.
        long size = 3600L + (long) m.numX() * m.numY() * (240 + 4 * 26);
        waitFor(() -> sgy.length() == size);
        // The index uses integer division, e.g. numX 21 and numY 1 read trace 10; sample 0 is at
        // 110 m and sample 25 at 60 m.
        float[] v = trace(sgy, 26, m.numY() * (m.numX() / 2));
        assertTrue(v[0] > 700 && v[0] < 1300, "surface velocity " + v[0]);
        assertTrue(v[25] > 2000 && v[25] < 3000, "velocity at 60 m " + v[25]);

        // Stacks with the tomography time shifts: every shot stack peaks near time 0
        MainWinSupport.menu(frame, "Tomography", "Shot and receiver stacks using 3D Eikonal tomography solution");
        SolutionStacksWidget_Tomo3D s = showing(SolutionStacksWidget_Tomo3D.class);
        type(s, "m_minOffsetText", "0");
        type(s, "m_maxOffsetText", "200");
        press(s, "m_beginStackButton");
        File stack = new File(proj, "Eikonal3D/ShotRecStacks/Stack.shot");
        waitFor(() -> stack.exists() && stack.length() > 0);
        HashMap_Integers<?> shots = field(s, "m_shotHash");
        assertEquals(LauncherFixtures.SHOT_X.length, shots.getValues().size());
        for (Object sd : shots.getValues())
        {
            float[] data = field(sd, "Data");
            int peak = 0;
            for (int i = 1; i < data.length; i++)
                if (Math.abs(data[i]) > Math.abs(data[peak]))
                    peak = i;
            // The stack starts at m_stackMinTime and each sample adds 4 ms; with a start of −40
            // ms, a peak at index 10 lands at 0 ms. Every shot must have traces in it and peak
            // within ±8 ms.
            double t = (double) field(s, "m_stackMinTime") + 4.0 * peak;
            assertTrue((int) field(sd, "Count") > 0 && Math.abs(t) <= 8, "stack peak at " + t + " ms");
        }

        // Cut inside a polygon around the whole model (on a copy): no cell is left to fill from, and the cut ends
        TomoEikonal3D copy = new TomoEikonal3D(m);
        copy.copySlownessFromParent(m);
        // A square from 0 to 10000 on both axes encloses the whole model, so no cell outside it is
        // left to fill from.
        Java2D_Polygon all = new Java2D_Polygon(new double[] {0, 10000, 10000, 0}, new double[] {0, 0, 10000, 10000});
        // assertTimeoutPreemptively runs the cut on another thread and fails after 120 s, so an
        // endless fill loop fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> new TomoEikonal3D_Polygon().work(all, copy));
    }

    @Test
    @Timeout(300)
    void delayTimeStartIsLockedWithoutBranches() throws Exception
    {
        JFrame frame = openFrame(dir, false);
        MainWinSupport.menu(frame, "Tomography", "3D Eikonal tomography");
        press(showing(TomoEikonal3DWidget.class), "m_btnCreateNew");
        TomoLayerNewModelDialog d = showing(TomoLayerNewModelDialog.class);
        // No delay time branch is assigned in the fixture, so the initial-velocity choice must
        // stay disabled; isEnabled is read on the event thread.
        assertFalse(onEdt(d.m_comboInitialVel::isEnabled), "no delay time branch is assigned");
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so waitFor conditions that
     * search the text stay false until it is written.
     */
    static String read(File f)
    {
        try { return f.exists() ? Files.readString(f.toPath()) : ""; }
        catch (Exception e) { return ""; }
    }
}
