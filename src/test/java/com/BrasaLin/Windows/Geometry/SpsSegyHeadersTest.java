/*
 * Drives the SPS geometry window inside a bare frame. SPS 2.1 source, receiver and relation files
 * are written for the fixture SEG-Y line, a schema is created through its dialog, and default shot
 * and receiver maps are generated. The exported SEG-Y file's trace headers are then read back byte
 * by byte. A second test checks that closing the new-schema dialog with the window control, after
 * an earlier create, brings no tab back. disposeAll runs after each test.
 */
package com.BrasaLin.Windows.Geometry;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;
import com.BrasaLin.Windows.Shared.FileSelector;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Database > "SEG-Y header population using SPS files" opens SPSTopLevelWidget. A user creates an
 * SPS schema from S, R and X files (revision 2.1), generates the default shot and receiver maps
 * and exports the SEG-Y file: every trace of the output carries the SPS geometry.
 */
class SpsSegyHeadersTest
{
    @TempDir Path dir;

    @AfterEach
    void close() throws Exception { disposeAll(); }

    /** SPS 2.1 point record: line 2-11, point 12-21, index 24, easting 47-55, northing 56-65, elevation 66-71. */
    static String point(char type, int line, int point, double depth, double x, double y, double z)
    {
        // Besides the positions the comment lists, the record gets point index 1, code "E1", the
        // depth with one decimal and zeros for the other numeric fields, and "120000" fills a
        // fixed trailing field.
        return String.format("%c%10d%10d  %1d%2s%4d%4.1f%4d%2d%6.1f%9.1f%10.1f%6.1f%3d%6s",
                type, line, point, 1, "E1", 0, depth, 0, 0, 0.0, x, y, z, 1, "120000");
    }

    @Test
    @Timeout(120)
    void spsGeometryGoesIntoTheTraceHeaders() throws Exception
    {
        LauncherFixtures.setHome(dir);
        String sgy = LauncherFixtures.writeSegy(dir, "line", LauncherFixtures.writeDictionary(dir));
        File s = dir.resolve("line.s").toFile(), r = dir.resolve("line.r").toFile(), x = dir.resolve("line.x").toFile();
        try (PrintWriter w = new PrintWriter(s))
        {
            // The header record names the SPS revision of the file.
            w.println("H00 SPS format version num.     SPS V2.1");
            for (int k = 0; k < 3; k++)
                w.println(point('S', 1, 101 + k, 2.0, 5005 + 50 * k, 7000, 150.5 + k));
        }
        try (PrintWriter w = new PrintWriter(r))
        {
            for (int n = 1; n <= 12; n++)
                w.println(point('R', 1, n, 0, 5000 + 10 * (n - 1), 7000, 120 + 0.5 * n));
        }
        try (PrintWriter w = new PrintWriter(x))
        {
            // FFID 8-15, shot line/point/index 18-38, channels 39-49, receiver line/from/to/index 50-80
            for (int k = 0; k < 3; k++)
                w.println(String.format("X%6s%8d%1d%1s%10d%10d%1d%5d%5d%1d%10d%10d%10d%1d",
                        "T1", k + 1, 1, "1", 1, 101 + k, 1, 1, 12, 1, 1, 1, 12, 1));
        }

        // The component manager makes the tab from the class name, as the menu item asks.
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame("Geom/SPS");
            f.add((SPSTopLevelWidget) Class.forName(SPSTopLevelWidget.class.getName()).getConstructor().newInstance());
            f.setSize(1400, 900);
            f.setVisible(true);
            return f;
        });
        // clickLater is used because the button opens a modal dialog; waitWindow then finds it.
        clickLater(button(frame, "Create new SPS schema"));
        NewSPSProjectDialog dlg = waitWindow(NewSPSProjectDialog.class);
        onEdt(() -> {
            // On the event thread, the test sets the schema name, the S, R and X selectors (found
            // by their private field names) and the revision 2.1 radio button, then presses Create
            // project.
            find(dlg, JTextField.class).setText("geom1");
            ((FileSelector) field(dlg, "m_selSrc")).m_txt.setText(s.getPath());
            ((FileSelector) field(dlg, "m_selRec")).m_txt.setText(r.getPath());
            ((FileSelector) field(dlg, "m_selRel")).m_txt.setText(x.getPath());
            for (JRadioButton b : findAll(dlg, JRadioButton.class))
                if (b.getText().startsWith("Revision 2.1"))
                    b.doClick();
            button(dlg, "Create project").doClick();
            return null;
        });

        // Create project must add a tab holding the project widget; the header-map and export
        // widgets are looked up inside it.
        SPSProjectWidget project = onEdt(() -> find(frame, SPSProjectWidget.class));
        assertNotNull(project, "no SPS schema tab");
        SPSHeaderMapWidget map = find(project, SPSHeaderMapWidget.class);
        onEdt(() -> {
            button(map, "Generate default shot map").doClick();
            button(map, "Generate default receiver map").doClick();
            return null;
        });

        SpsSegyOutputWidget export = find(project, SpsSegyOutputWidget.class);
        // The four file lists are filled in component order with the SEG-Y, S, R and X files.
        // After each chooser is answered, the loop waits up to 30 s for the list to show its file,
        // so the next click does not race the previous chooser.
        List<MultipleFileSelectionWidget> lists = findAll(export, MultipleFileSelectionWidget.class);
        File[] inputs = {new File(sgy), s, r, x};
        for (int i = 0; i < 4; i++)
        {
            clickLater(button(lists.get(i), "Add file(s)"));
            answerChooser(inputs[i]);
            MultipleFileSelectionWidget list = lists.get(i);
            long end = System.currentTimeMillis() + 30000;
            while (onEdt(() -> list.fileList().isEmpty()) && System.currentTimeMillis() < end)
                Thread.sleep(50);
        }
        File out = dir.resolve("out.sgy").toFile();
        // Start is pressed inside the event-thread call and the comments label is read right
        // after, so the export must be finished by the time the click returns.
        String comments = onEdt(() -> {
            ((JTextField) field(export, "m_txtFileName")).setText(out.getPath());
            AbstractButton start = button(export, "Start");
            start.doClick();
            return ((JLabel) field(export, "m_lblComments")).getText();
        });
        assertEquals("36 traces scanned, 36 traces written", comments);

        // Default maps with the scalars' default "Multiply by 10": coordinates and elevations are
        // written x10 with scalar -10 (bytes 69-70 elevation, 71-72 coordinates).
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        // Each trace is a 240-byte header plus SAMPLES 4-byte samples, after a 3600-byte file
        // header (3200 text plus 400 binary bytes). The length check therefore also proves no
        // trace was dropped or added.
        int traceBytes = 240 + 4 * LauncherFixtures.SAMPLES;
        assertEquals(3600 + 36 * traceBytes, b.capacity());
        for (int t = 0; t < 36; t++)
        {
            // Fields are read big-endian, ByteBuffer's default, at zero-based offsets. For FFID 2
            // the expected source X is (5005+50)*10 = 50550 and source elevation 151.5*10 = 1515.
            // For channel 2 the expected receiver X is 5010*10 = 50100 and receiver elevation
            // 121*10 = 1210.
            int o = 3600 + t * traceBytes;
            int ffid = b.getInt(o + 8), chan = b.getInt(o + 12);
            String at = "trace " + t;
            assertEquals(t / 12 + 1, ffid, at);
            assertEquals(-10, b.getShort(o + 68), at);
            assertEquals(-10, b.getShort(o + 70), at);
            assertEquals((5005 + 50 * (ffid - 1)) * 10, b.getInt(o + 72), at + " source X");
            assertEquals(70000, b.getInt(o + 76), at + " source Y");
            assertEquals((int) ((150.5 + ffid - 1) * 10), b.getInt(o + 44), at + " source elevation");
            assertEquals(20, b.getInt(o + 48), at + " source depth");
            assertEquals((5000 + 10 * (chan - 1)) * 10, b.getInt(o + 80), at + " receiver X");
            assertEquals(70000, b.getInt(o + 84), at + " receiver Y");
            assertEquals((int) ((120 + 0.5 * chan) * 10), b.getInt(o + 40), at + " receiver elevation");
            // Shot point 100 + ffid matches S points 101-103. The receiver point equals the
            // channel because the relation records map channel n to receiver point n.
            assertEquals(100 + ffid, b.getInt(o + 184), at + " shot point");
            assertEquals(chan, b.getInt(o + 196), at + " receiver point");
        }

        // Exporting again over a longer file from an earlier run leaves none of its bytes behind.
        Files.write(out.toPath(), new byte[2 * b.capacity()]);
        // The second Start reuses every setting, so matching the first export's bytes also shows
        // the output is reproduced exactly.
        onEdt(() -> { button(export, "Start").doClick(); return null; });
        assertArrayEquals(b.array(), Files.readAllBytes(out.toPath()));
    }

    @Test
    @Timeout(120)
    void closingTheNewSchemaDialogAfterACreateOpensNoSchema() throws Exception
    {
        LauncherFixtures.setHome(dir);
        // Each selector gets a file holding only a header line, and the create still succeeds with
        // one tab.
        File[] files = new File[3];
        for (int i = 0; i < 3; i++)
        {
            files[i] = dir.resolve("line" + i + ".sps").toFile();
            Files.writeString(files[i].toPath(), "H00\n");
        }
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame("Geom/SPS");
            f.add(new SPSTopLevelWidget());
            f.setSize(1400, 900);
            f.setVisible(true);
            return f;
        });
        clickLater(button(frame, "Create new SPS schema"));
        NewSPSProjectDialog dlg = waitWindow(NewSPSProjectDialog.class);
        onEdt(() -> {
            find(dlg, JTextField.class).setText("geom1");
            ((FileSelector) field(dlg, "m_selSrc")).m_txt.setText(files[0].getPath());
            ((FileSelector) field(dlg, "m_selRec")).m_txt.setText(files[1].getPath());
            ((FileSelector) field(dlg, "m_selRel")).m_txt.setText(files[2].getPath());
            button(dlg, "Create project").doClick();
            return null;
        });
        JTabbedPane tabs = onEdt(() -> find(frame, JTabbedPane.class));
        assertEquals(1, (int) onEdt(tabs::getTabCount), "no SPS schema tab");

        // The user closes the schema's tab, opens the dialog again and closes it with the window
        // control: no schema was created, so no tab comes back.
        onEdt(() -> { find(find(tabs, ButtonTabComponent.class), JButton.class).doClick(); return null; });
        // The close button inside the tab's ButtonTabComponent removes the schema tab.
        assertEquals(0, (int) onEdt(tabs::getTabCount));
        clickLater(button(frame, "Create new SPS schema"));
        NewSPSProjectDialog again = waitWindow(NewSPSProjectDialog.class);
        // WINDOW_CLOSING is dispatched as the title-bar close would, and the loop then waits up to
        // 10 s for the dialog to hide.
        onEdt(() -> { again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)); return null; });
        long end = System.currentTimeMillis() + 10000;
        while (onEdt(again::isShowing) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // An empty event-thread call lets any tab-adding events queued by the close run before the
        // tab count is read.
        onEdt(() -> null);
        assertEquals(0, (int) onEdt(tabs::getTabCount));
    }
}
