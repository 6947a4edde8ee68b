/*
 * Opens a 3D SEG-Y project and drives the Sort menu in order: bin sort, receiver sort, sparse CMP
 * gathers, then removal of both sorts. Each background step is awaited by reading jobs.count()
 * before the menu click and passing that count to jobs.await afterwards. The receiver sort is
 * checked against the trace table. Removals are checked by polling for the folder to disappear.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.PickingFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Data.Sort.SortManager;
import com.BrasaLin.DelayTimeGui;
import com.BrasaLin.MainWinSupport;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;

/** The Sort menu of a 3D SEG-Y project (bin and receiver sorts, sparse CMP gathers). */
@Timeout(240)
class PickingSortMenuTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    @Test
    void sortsAndSparseCmpGathersAreCreatedAndRemoved() throws Exception
    {
        JFrame frame = openProject(dir, "Sorts", true, -1);
        DelayTimeGui.Jobs jobs = new DelayTimeGui.Jobs();
        // Folders inside the open project where the bin and receiver sorts are written; each must
        // hold non-empty sort.map and sort.data files after its job.
        File bin = projectFile("Sort_Inline_Crossline"), rec = projectFile("Sort_ReceiverID");

        // The count is read before the click, so await waits for a job that started after it.
        int n = jobs.count();
        MainWinSupport.menu(frame, "Sort", "Create bin sort");
        jobs.await(n);
        assertTrue(new File(bin, "sort.map").length() > 0 && new File(bin, "sort.data").length() > 0);

        n = jobs.count();
        MainWinSupport.menu(frame, "Sort", "Create receiver sort");
        jobs.await(n);
        assertTrue(new File(rec, "sort.map").length() > 0 && new File(rec, "sort.data").length() > 0);
        // The receiver of the last trace: each of its sorted traces points back to a row of it.
        ITraceTable t = traceTable();
        int iRec = t.column_indexOfColumn("ReceiverID");
        // Takes the receiver of the last row, which needs a non-empty trace table.
        int recID = t.getInt(t.rowCount() - 1, iRec);
        Ensemble e = new Ensemble();
        new SortManager(rec.getPath()).populateEnsemble(e, recID, 0);
        // Index of the TraceIndex header entry, which holds each sorted trace's row in the trace
        // table.
        int iRow = e.dictionary().getEntryIndex("Trace", "TraceIndex");
        assertTrue(e.traceCount() > 0);
        for (int k = 0; k < e.traceCount(); k++)
            assertEquals(recID, t.getInt(e.trace(k).header().getLong(iRow), iRec));

        n = jobs.count();
        MainWinSupport.menu(frame, "Sort", "Create sparse CMP gathers");
        // Answers the dialog titled Create CMP gathers with four values, in the order of its
        // fields.
        fill("Create CMP gathers", "200", "50", "0", "2000");
        jobs.await(n);
        // listFiles returns null when the folder is missing, and assertNotNull reports that case.
        File[] cmps = projectFile("SparseCMP").listFiles((d, f) -> f.startsWith("CMP_") && f.endsWith(".data"));
        assertNotNull(cmps);
        assertTrue(cmps.length > 0 && cmps[0].length() > 0, "no sparse CMP gather written");

        MainWinSupport.menu(frame, "Sort", "Remove bin sort");
        // waitFor polls until the bin folder no longer exists; the receiver removal below is
        // checked the same way.
        waitFor("bin sort removed", () -> !bin.exists());
        MainWinSupport.menu(frame, "Sort", "Remove receiver sort");
        waitFor("receiver sort removed", () -> !rec.exists());
    }
}
