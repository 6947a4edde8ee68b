/*
 * Drives the SEG-Y viewer and dictionary editor frame. The first test opens it from the launcher's
 * wizard with no project, loads the fixture dictionary and line, checks the binary and text
 * headers, the header window and the dictionary's test values, cuts a sample file, runs a
 * band-pass and a threshold picker through the processing sequence and captures the window to the
 * clipboard. The second test makes a dictionary with New, adds and edits a row, sorts it both ways
 * and reads the saved file back. Both act on the frame's shared m_dict, m_segy and widgets from
 * the event thread and always dispose the frame at the end.
 */
package com.BrasaLin.Windows.Segy;

import static com.BrasaLin.SegyDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.LauncherGui;
import com.BrasaLin.Application.WhichWizardDialog;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_Bandpass;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SEG-Y viewer and dictionary editor, on a SEG-Y file written by the program's exporter. */
@Timeout(120)
class SegyViewerTest
{
    @TempDir Path dir;

    /**
     * Linear search for the row whose Table and Column cells match; −1 when none does.
     */
    static int row(Segy_Dictionary d, String table, String column)
    {
        for (int r = 0; r < d.getRowCount(); r++)
            if (d.getValueAt(r, Segy_Dictionary.ColumnIndex.Table).equals(table)
                    && d.getValueAt(r, Segy_Dictionary.ColumnIndex.Column).equals(column))
                return r;
        return -1;
    }

    @Test
    void viewerReadsHeadersTestsTheDictionaryCutsASampleAndShowsProcessedTraces() throws Exception
    {
        LauncherFixtures.setHome(dir);
        // Resetting the project singleton makes the viewer start with no project open.
        LauncherFixtures.resetProjectSingleton();
        Segy_Dictionary written = LauncherFixtures.writeDictionary(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "line", written);
        // From the launcher's button (no project open); the viewer is modal and titled while it is open
        LauncherGui.async(() -> new WhichWizardDialog("t"));
        LauncherGui.clickLater(LauncherGui.button(LauncherGui.waitWindow(WhichWizardDialog.class), "Open the SEG-Y viewer and dictionary editor"));
        AppFrame_Segy frame = LauncherGui.waitWindow(AppFrame_Segy.class);
        try
        {
            assertEquals("SEG-Y Viewer and Dictionary Editor", frame.getTitle());
            Segy_MainWidget main = frame.m_mainWidget;
            onEdt(() -> {
                // Open the dictionary (as its Open button does), then pick the SEG-Y file
                frame.m_dict.setOpenFileName(written.getFileName());
                main.m_dictWidget.setFileNameInfo();
                main.m_fileWidget.setText(sgy);
                // After the text is set, the new name is broadcast to the widget's listeners; the
                // checks that follow read the file from m_segy.
                main.m_fileWidget.getListenerController().broadcast(main.m_fileWidget, sgy);
            });
            assertTrue(frame.m_segy.isFileOK());
            assertEquals(36, frame.m_segy.traceCount());
            assertEquals(LauncherFixtures.SAMPLES, frame.m_segy.binaryHeader().SamplesPerTrace);
            assertEquals(4.0f, frame.m_segy.binaryHeader().SampleInterval, 1e-6);
            Segy_EbcdicWidget text = find(main, Segy_EbcdicWidget.class);
            // The first line of the text header.
            assertTrue(text.m_list.getModel().getElementAt(0).startsWith("Created by"), text.m_list.getModel().getElementAt(0));

            // The header window stays near the end of the file: 36 traces show from trace 29
            // (shot 3, receiver 5); the dictionary's test columns decode that trace.
            Segy_TraceHeaderWidget th = main.m_traceHeaderWidget;
            // Zero-based 28 is trace 29; with 12 channels a shot, that is 24 + 5, shot 3 channel
            // 5.
            assertEquals(28, th.firstTrace());
            Segy_Dictionary d = frame.m_dict;
            // The test columns hold the decoded values as strings.
            int c = Segy_Dictionary.ColumnIndex.TestDatabaseValue;
            assertEquals("5", d.getValueAt(row(d, "Trace", "Channel"), c));
            assertEquals("3", d.getValueAt(row(d, "Shot", "FFID"), c));
            assertEquals("1040.0", d.getValueAt(row(d, "Receiver", "Easting"), c));
            assertEquals("1105.0", d.getValueAt(row(d, "Shot", "Easting"), c));
            assertEquals("1", d.getValueAt(row(d, "Receiver", "LineNumber"), c));

            // Cut a sample file ("Snapshot" with the text header kept); its message box is closed
            Timer closer = closeMessageBoxes();
            onEdt(() -> main.createChunks(false));
            closer.stop();
            byte[] in = Files.readAllBytes(Path.of(sgy));
            byte[] cut = Files.readAllBytes(Path.of(sgy + "_first"));
            // The small fixture file fits whole in the cut, so the copy must match the input byte
            // for byte.
            assertArrayEquals(in, cut);

            // View seismic data: all 36 traces load; a band-pass added to the sequence filters them
            Segy_DataDisplayWidget view = frame.m_dataDisplayWidget;
            assertEquals(36, view.m_inputEnsemble.traceCount());
            float[] raw = view.m_inputEnsemble.trace(0).data().cloneData();
            // With an empty sequence the processed trace equals the raw one.
            assertArrayEquals(raw, view.m_processedEnsemble.trace(0).data().cloneData());
            onEdt(() -> view.m_sequenceWidget.sequence().add(new EnsembleWorker_Bandpass()));
            // Adding a worker to the sequence reprocesses the traces.
            assertFalse(Arrays.equals(raw, view.m_processedEnsemble.trace(0).data().cloneData()));
            // the pass band keeps the trace's scale: the filtered peak is not a multiple of the raw one
            float rawPeak = 0, bandPeak = 0;
            for (float v : raw) rawPeak = Math.max(rawPeak, Math.abs(v));
            for (float v : view.m_processedEnsemble.trace(0).data().cloneData()) bandPeak = Math.max(bandPeak, Math.abs(v));
            assertTrue(bandPeak < 2 * rawPeak, bandPeak + " against " + rawPeak);
            // Filtering must leave the input ensemble unchanged.
            assertArrayEquals(raw, view.m_inputEnsemble.trace(0).data().cloneData());
            assertTrue(new File(SharedApplicationData.singleton().homeDirectory() + "/Sequences/Segy.SequenceXML").exists());

            // A threshold picker's batch button writes one pick a trace to <file>_FBP_TAP, though the
            // launcher has no main window
            EnsembleWorker_ThresholdPicker picker = new EnsembleWorker_ThresholdPicker();
            onEdt(() -> view.m_sequenceWidget.sequence().add(picker));
            // The button is looked up on the event thread and clicked later, so the test goes on
            // to poll for the pick file.
            LauncherGui.clickLater(LauncherGui.onEdt(() -> LauncherGui.button(picker.editorWidget(), "Start batch picker, create ASCII pick file")));
            Path picks = Path.of(sgy + "_FBP_TAP");
            // Polls up to 300 × 100 ms = 30 s, until the file exists and has one line for each of
            // the 36 traces.
            for (int i = 0; i < 300 && !(Files.exists(picks) && Files.readAllLines(picks).size() == 36); i++)
                Thread.sleep(100);
            List<String> lines = Files.readAllLines(picks);
            assertEquals(36, lines.size());
            // Every pick must be a positive time.
            for (String l : lines) assertTrue(Double.parseDouble(l) > 0, l);

            // System tab and a window capture to the clipboard
            JTabbedPane tabs = frame.m_tabs;
            // The System tab is the last one.
            assertEquals("System", tabs.getTitleAt(tabs.getTabCount() - 1));
            onEdt(() -> frame.m_captureWindowMI.doClick());
            Object img = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
            // The captured image is as wide as the frame.
            assertEquals(frame.getWidth(), ((java.awt.image.BufferedImage) img).getWidth());
        }
        finally
        {
            LauncherGui.disposeAll();
        }
    }

    @Test
    void editorMakesSortsAndSavesADictionaryThatReadsBack() throws Exception
    {
        LauncherFixtures.setHome(dir);
        // A one-element array lets the lambda hand the frame built on the event thread back to the
        // test.
        AppFrame_Segy[] f = new AppFrame_Segy[1];
        onEdt(() -> f[0] = new AppFrame_Segy(false));
        AppFrame_Segy frame = f[0];
        try
        {
            Segy_DictionaryEditorWidget ed = frame.m_mainWidget.m_dictWidget;
            String file = dir.resolve("edited").toString();
            // The timer answers New's file chooser with a name that has no suffix; the dictionary
            // adds FileSuffix.
            Timer chooser = chooseFile(file);
            onEdt(() -> ed.m_newButton.doClick());
            chooser.stop();
            Segy_Dictionary d = frame.m_dict;
            String saved = file + "." + Segy_Dictionary.FileSuffix;
            assertEquals(saved, d.getFileName());
            assertTrue(ed.m_addEntryButton.isEnabled());
            // The row count before the add is the new row's index.
            int n = d.getRowCount();
            onEdt(() -> ed.m_addEntryButton.doClick());
            // edit the new row as the table's cell editors do
            onEdt(() -> {
                d.setValueAt("Trace", n, Segy_Dictionary.ColumnIndex.Table);
                d.setValueAt("Offset", n, Segy_Dictionary.ColumnIndex.Column);
                d.setValueAt("37", n, Segy_Dictionary.ColumnIndex.Offset);
                d.setValueAt(com.SoldeBex.Data.DataType.Int.Description, n, Segy_Dictionary.ColumnIndex.DataType);
                ed.m_sortOffsetButton.doClick();
            });
            // Column 3 is the Offset column; after sorting by offset, each row's offset must be no
            // smaller than the row above.
            for (int r = 1; r < d.getRowCount(); r++)
                assertTrue(Integer.parseInt((String) d.getValueAt(r - 1, 3)) <= Integer.parseInt((String) d.getValueAt(r, 3)));
            onEdt(() -> ed.m_sortNameButton.doClick());
            // Sorting by name puts None in column 0 of the first row and Trace in the last.
            assertEquals("None", d.getValueAt(0, 0));
            assertEquals("Trace", d.getValueAt(d.getRowCount() - 1, 0));

            // A fresh dictionary read from the saved file must hold the new row and the sorted
            // order, compared cell by cell up to TestHeaderValue.
            Segy_Dictionary back = new Segy_Dictionary();
            back.setOpenFileName(saved);
            assertEquals(n + 1, back.getRowCount());
            for (int r = 0; r < back.getRowCount(); r++)
                for (int c = 0; c < Segy_Dictionary.ColumnIndex.TestHeaderValue; c++)
                    assertEquals(d.getValueAt(r, c), back.getValueAt(r, c), "row " + r + " col " + c);
            assertEquals("37", back.getValueAt(row(back, "Trace", "Offset"), Segy_Dictionary.ColumnIndex.Offset));
        }
        finally
        {
            // The frame is disposed on the event thread even when a check fails.
            onEdt(frame::dispose);
        }
    }
}
