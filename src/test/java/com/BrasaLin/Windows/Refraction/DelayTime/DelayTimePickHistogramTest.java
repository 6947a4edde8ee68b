/*
 * Plants one late first-break pick in the trace table and computes the error histograms for branch
 * 1. It then checks how the 22 branch-1 picks spread over the bins and uses the top entry's kill
 * control to remove the planted pick. Jobs counts background jobs, and each await waits past a
 * count that was read just before the job was started.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Refraction.PickHistogram;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;

/** DelayTime > Pick error histogram display, and killing the bad picks it shows. */
@Timeout(240)
class DelayTimePickHistogramTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void histogramCountsPickErrorsAndKillsTheBadPick() throws Exception
    {
        JFrame frame = openFrame(dir, "PH");
        // one pick 40 ms late: shot 1000 (x 5 m) to receiver 12 (x 110 m)
        ITraceTable tt = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
        int iShot = tt.column_indexOfColumn("ShotID"), iRec = tt.column_indexOfColumn("ReceiverID");
        int iPick = tt.column_indexOfColumn("FBP_User");
        long bad = -1;
        // The loop keeps the last row with shot 1000 and receiver 12, and that pair is expected to
        // occur once.
        for (long row = 0; row < tt.rowCount(); row++)
            if (tt.getInt(row, iShot) == 1000 && tt.getInt(row, iRec) == 12)
                bad = row;
        // The pick is moved 40 ms later and saved before any job runs, so the histogram
        // computation reads the edited value.
        tt.putFloat(bad, iPick, tt.getFloat(bad, iPick) + 40f);
        tt.saveCurrentSection();

        assignBranches(frame, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2500.0, 11.84\n");
        Jobs jobs = new Jobs();
        int before = jobs.count();
        onEdt(() -> { item(frame.getJMenuBar(), "Pick error histogram display").doClick(); return null; });
        PickHistogramWidget w = find(frame, PickHistogramWidget.class);
        // clickLater leaves the event thread free while the recompute job runs, and
        // jobs.await(before) waits for it before the reload.
        clickLater(button(w, "Recompute error histograms"));
        jobs.await(before);
        onEdt(() -> { button(w, "Reload histogram data").doClick(); return null; });

        PickHistogram.Entry e = RefractionStaticsProject.singleton().pickHistogram().getEntry("FBP_User", 1, false);
        int total = Arrays.stream(e.Count).sum();
        // 3 shots x 12 receivers; offsets from 30 m on are branch 1: 8 + 6 + 8 picks
        assertEquals(22, total);
        // At least 19 of the 22 picks fall in the first two bins, and bins 20 to 99 together hold
        // exactly one, the planted 40 ms pick.
        assertTrue(e.Count[0] + e.Count[1] >= 19, Arrays.toString(e.Count));
        assertTrue(Arrays.stream(e.Count, 20, 100).sum() == 1, Arrays.toString(e.Count));

        // The first wrapper in m_list carries the KillText field and KillButton, and with 20
        // entered its kill removes only the planted pick, as the checks below show.
        List<?> wrappers = field(w, "m_list");
        Object top = wrappers.get(0);
        onEdt(() -> { ((JTextField) field(top, "KillText")).setText("20"); return null; });
        before = jobs.count();
        clickLater((javax.swing.JButton) field(top, "KillButton"));
        // the project has a polygon: its options are asked for (none required)
        press(com.BrasaLin.Windows.Refraction.Picking.PickPolygonDialog.class, "Continue");
        jobs.await(before);
        // -9999 marks the pick as killed, and the histogram entry, when read again, counts 21
        // instead of 22.
        assertEquals(-9999f, tt.getFloat(bad, iPick));
        e = RefractionStaticsProject.singleton().pickHistogram().getEntry("FBP_User", 1, false);
        assertEquals(21, Arrays.stream(e.Count).sum());
    }
}
