/*
 * Runs two SEG-Y utilities of the Database menu without a project: the compressor and the trace
 * filter on a header value. Each dialog is driven by a timer armed with onWindow, which fills its
 * fields and presses OK once the dialog shows, while the test constructs that dialog on the event
 * thread; the timer is stopped afterwards so it cannot act on a later window. The outputs are read
 * back with the program's Segy reader and the fixture dictionary.
 */
package com.BrasaLin.Windows.Segy;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_SampleFormat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SEG-Y utilities of the Database menu that need no project. */
@Timeout(120)
class SegyUtilitiesTest
{
    @TempDir Path dir;

    @Test
    void convertWritesShortAndWindowedCompressedCopiesOfEveryFile() throws Exception
    {
        LauncherFixtures.setHome(dir);
        File in = dir.resolve("in").toFile(), out = dir.resolve("out").toFile();
        in.mkdirs();
        out.mkdirs();
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        LauncherFixtures.writeSegy(in.toPath(), "a", dict);
        // Two passes into the same output folder, first plain, then windowed; the checks then read
        // a.sgy and a.sgy_wcf.
        for (boolean windowed : new boolean[] {false, true})
        {
            Timer t = onWindow(w -> w instanceof CompressSegyDialog, w -> {
                CompressSegyDialog d = (CompressSegyDialog) w;
                d.m_inputWidget.setText(in.getPath());
                d.m_outputWidget.setText(out.getPath());
                // The short copy is then expected to hold 50 samples per trace.
                d.m_text.setText("50");
                d.m_checkWindowed.setSelected(windowed);
                d.m_btnOK.doClick();
            });
            onEdt(CompressSegyDialog::new);
            t.stop();
        }
        Segy s = new Segy();
        s.setFileName(out + "/a.sgy", false);
        assertTrue(s.isFileOK());
        assertEquals(Segy_SampleFormat.Short, s.binaryHeader().SampleFormat);
        assertEquals(50, s.samplesPerTrace());
        // All 36 traces of the fixture line are kept.
        assertEquals(36, s.traceCount());
        Ensemble e = new Ensemble();
        s.setSegyDictionary(dict);
        // Loads only the first trace, whose spike is checked next.
        s.populateEnsemble(e, 0, 1, true, true);
        // the spike of trace 1 (peak 1.0) is scaled to 31000
        assertEquals(31000f, e.trace(0).data().absoluteMax(), 1f);

        File wcf = new File(out, "a.sgy_wcf");
        // DataInputStream reads big-endian, in the order the values were written; each must match
        // exactly.
        try (DataInputStream r = new DataInputStream(new FileInputStream(wcf)))
        {
            assertEquals(420024, r.readInt());
            assertEquals(1000, r.readInt());
            assertEquals(4f, r.readFloat());
            assertEquals(10, r.readInt());
            assertEquals(5, r.readInt());
        }
        // 100 + 36 × (4 + 5 × 14) = 100 + 36 × 74 = 2764 bytes: one fixed part plus an equal block
        // for each of the 36 traces.
        assertEquals(100 + 36 * (4 + 5 * 14), wcf.length());
    }

    @Test
    void headerFilterKeepsOnlyTracesInsideTheRange() throws Exception
    {
        LauncherFixtures.setHome(dir);
        Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "line", dict);
        String outFile = dir.resolve("shot2.sgy").toString();
        Timer t = onWindow(w -> w instanceof TraceSelectSegyFileDialog, w -> {
            TraceSelectSegyFileDialog d = (TraceSelectSegyFileDialog) w;
            d.m_inputWidget.setText(sgy);
            d.m_outputWidget.setText(outFile);
            d.m_textOffset.setText("9"); // field record number (FFID), bytes 9-12
            // Minimum and maximum are both 2, so only shot 2's traces pass.
            d.m_textMinValid.setText("2");
            d.m_textMaxValid.setText("2");
            d.m_btnOK.doClick();
        });
        onEdt(TraceSelectSegyFileDialog::new);
        t.stop();
        Segy s = new Segy();
        s.setFileName(outFile, false);
        s.setSegyDictionary(dict);
        // One shot's 12 traces.
        assertEquals(12, s.traceCount());
        Ensemble e = new Ensemble();
        s.populateEnsemble(e, 0, 12, true, false);
        int ffid = e.dictionary().getEntryIndex("Shot", "FFID");
        int chan = e.dictionary().getEntryIndex("Trace", "Channel");
        for (int n = 0; n < 12; n++)
        {
            assertEquals(2, e.trace(n).header().getInt(ffid));
            // Channels run 1 to 12 in file order, so the filter keeps the traces' order.
            assertEquals(n + 1, e.trace(n).header().getInt(chan));
        }
    }
}
