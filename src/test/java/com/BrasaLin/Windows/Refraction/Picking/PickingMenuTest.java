package com.BrasaLin.Windows.Refraction.Picking;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.PickingFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Action.Export.Action_ExportBinaryGLI;
import com.BrasaLin.DelayTimeGui;
import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.MainWinSupport;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendDialog_Picks;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendDialog_Traces;
import com.BrasaLin.Windows.Segy.ExportSegyNumPyDialog;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.VerboseOptionDialog;
import com.BrasaLin.Windows.Synthetic.ExportSyntheticBinaryGLIDialog;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

/**
 * The Picking menu, on one opened 2D SEG-Y project: 3 shots x 12 receivers,
 * trace 5 (shot 1, receiver 6) all noise.
 */
@Timeout(300)
class PickingMenuTest
{
    /**
     * Drives the Picking menu of one project frame, opened once for the whole class, with 36
     * traces. All tests share its trace table, geometry database and project folder, so none may
     * rely on test order. Pick columns are refilled with putModelPicks or created only when
     * missing, and Killed flags are reset in finally. Menu clicks are scheduled on the event
     * thread. Dialogs are found with waitWindow and their controls by private field names, and
     * jobs are awaited through the Job widget. Results are read back from trace-table columns, the
     * SQLite geometry database and exported files.
     */
    @TempDir
    static Path dir;
    static JFrame frame;
    static DelayTimeGui.Jobs jobs;

    @BeforeAll
    static void open() throws Exception
    {
        frame = openProject(dir, "Picks", false, 5);
        // The job watcher is made once the frame exists; the export test replaces it after the
        // all-projects export closes the frame's listeners.
        jobs = new DelayTimeGui.Jobs();
    }

    @AfterAll
    static void close() throws Exception
    {
        disposeAll();
    }

    static void menu(String... path)
    {
        MainWinSupport.menu(frame, path);
    }

    /** Clicks the menu item and waits for the job it starts in the Job widget. */
    static void job(Runnable start) throws Exception
    {
        // The count is taken before the click, so await(n) waits for a job started by this action
        // rather than one already listed.
        int n = jobs.count();
        start.run();
        jobs.await(n);
    }

    static <T extends java.awt.Component> T inFrame(Class<T> cls) throws Exception
    {
        // Waits until a component of the class sits in the frame, then looks it up again to return
        // it.
        waitFor(cls.getSimpleName(), () -> onEdt(() -> find(frame, cls)) != null);
        return find(frame, cls);
    }

    static String sql(String query) throws Exception
    {
        // Queries the Default version's geometry.db. Each row becomes comma-separated values ended
        // by ';', so two rows read like "1000,10.0;1001,10.0;".
        File db = new File(RefractionStaticsProject.singleton().versionContainerPath(), "Default/geometry.db");
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery(query))
        {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
                for (int i = 1; i <= n; i++)
                    sb.append(rs.getString(i)).append(i == n ? ";" : ",");
        }
        return sb.toString();
    }

    static void addVersion(String name) throws Exception
    {
        // Create pick column must add a trace-table column named FBP_ plus the name, and the wait
        // ends once it exists.
        menu("Picking", "Pick manipulation", "Add first break pick version");
        AddPickVersionDialog d = waitWindow(AddPickVersionDialog.class);
        JTextField t = field(d, "m_text");
        onEdt(() -> { t.setText(name); return null; });
        clickLater(button(d, "Create pick column"));
        waitFor("column FBP_" + name, () -> traceTable().column_exists("FBP_" + name));
    }

    /** Opens a pick import/export item, names the file and column and presses Import/Export. */
    static PickImportWithCoordsDialog pickIO(String item, File file, String col, String button) throws Exception
    {
        menu("Picking", "Pick import/export", item);
        PickImportWithCoordsDialog d = waitWindow(PickImportWithCoordsDialog.class);
        FileWidget fw = field(d, "m_fileWidget");
        JComboBox<?> combo = field(d, "m_pickCombo");
        // File and column are set on the event thread before the button is pressed later, since
        // the press may open a modal confirmation.
        onEdt(() -> { fw.setText(file.getPath()); combo.setSelectedItem(col); return null; });
        clickLater(button(d, button));
        return d;
    }

    static void importPicks(String item, File file) throws Exception
    {
        PickImportWithCoordsDialog d = pickIO(item, file, "FBP_Imp", "Import");
        // An import first asks to overwrite the target column, and the returned text is that
        // question.
        assertEquals("Okay to overwrite contents of FBP_Imp?", DelayTimeGui.answer("Okay to overwrite", "OK"));
        waitFor("import", () -> !d.isShowing());
    }

    static void assertModelPicks(float[] v, float shift)
    {
        // Row r must equal the fixture's model pick plus shift, within 0.01. The i-th import
        // format carries picks shifted by i.
        for (int r = 0; r < v.length; r++)
            assertEquals(modelPick(r) + shift, v[r], 0.01, "row " + r);
    }

    static List<String> lines(File f) throws Exception
    {
        return Files.readAllLines(f.toPath());
    }

    @Test
    void pickerWindowsOpenAndOffsetBinSizeIsStored() throws Exception
    {
        menu("Picking", "Select offset bin size for all offset-plane picker windows");
        // fill answers the prompt with 50 and OK; the value must reach the project and be written
        // into ProjectDescription.xml.
        fill("OK", "50");
        waitFor("bin size", () -> RefractionStaticsProject.singleton().offsetBinSize() == 50);
        assertTrue(Files.readString(projectFile("ProjectDescription.xml").toPath())
                .contains("Key=\"OffsetBinSize\" Value=\"50\""));

        menu("Picking", "New picker window - shot/receiver/bin plane");
        inFrame(BasicPickWidget_V2.class);
        menu("Picking", "New picker window - offset plane (works best with 2D)");
        // The offset-plane window is also a BasicPickWidget_V2, so a second one appears.
        waitFor("two pickers", () -> onEdt(() -> findAll(frame, BasicPickWidget_V2.class).size()) == 2);
        menu("Picking", "New picker window - Multi-panel display (shot plane only!)");
        inFrame(BasicPickWidget_MultiplePanel.class);
        menu("Picking", "New picker window - Multi-panel profile display (offset plane) ");
        inFrame(BasicPickWidget_MultipleProfilePanel.class);
    }

    @Test
    void anotherGroupHeaderRegroupsThePicker() throws Exception
    {
        // Existing pickers are recorded so the new one can be told apart, whatever earlier tests
        // opened.
        List<BasicPickWidget_V2> before = onEdt(() -> findAll(frame, BasicPickWidget_V2.class));
        menu("Picking", "New picker window - shot/receiver/bin plane");
        waitFor("new picker", () -> onEdt(() -> findAll(frame, BasicPickWidget_V2.class).size()) > before.size());
        BasicPickWidget_V2 w = onEdt(() -> {
            for (BasicPickWidget_V2 x : findAll(frame, BasicPickWidget_V2.class))
                if (!before.contains(x))
                    return x;
            return null;
        });
        EnsembleGroupControllerWidget g = field(w, "m_groupControllerWidget");
        // Regrouping is tried only after the picker has loaded its first gather.
        waitFor("gather", () -> onEdt(() -> g.groupManager().parentEnsemble() != null));
        AbstractButton byHeader = field(g, "m_headerRad");
        onEdt(() -> { byHeader.doClick(); return null; });

        // the user picks the other table in the group header selector
        Object header = field(g, "m_header");
        JComboBox<?> table = field(header, "m_tableCombo");
        String label = onEdt(() -> {
            // The table switches to whichever of Shot and Receiver is not selected. The expected
            // label is then table:column as both combos show them.
            table.setSelectedItem("Shot".equals(table.getSelectedItem()) ? "Receiver" : "Shot");
            return table.getSelectedItem() + ":" + ((JComboBox<?>) field(header, "m_columnCombo")).getSelectedItem();
        });
        assertEquals(label, g.groupManager().Label, "the groups were not rebuilt for the picked header");
    }

    @Test
    void moveoutTrendsFromPicksAndTraces() throws Exception
    {
        putModelPicks("FBP_User");
        job(() -> {
            menu("Picking", "Prepare interactive moveout trend data");
            // fill runs inside the job so the computation it starts is the one awaited. Checked
            // exceptions become AssertionError because Runnable cannot throw them.
            try { fill("Apply", "500", "100", "2000"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(1, RefractionStaticsProject.singleton().getInteractiveMoveoutTrend().m_map.size());

        menu("Picking", "Define linear moveout trend using traces");
        LinearMoveoutTrendDialog_Traces d = waitWindow(LinearMoveoutTrendDialog_Traces.class);
        // The trend data is reached through the dialog's LMO widget by private field names.
        MoveoutTrendData trend = field(field(d, "m_lmoWidget"), "m_moveoutTrendData");
        // what a left click on the map and two clicks and a double click on the gather leave
        onEdt(() -> {
            trend.addLocation(1055, 2000);
            trend.setSelected(2, new float[] {0, 60}, new float[] {7, 55});
            return null;
        });
        File csv = dir.resolve("trend.csv").toFile();
        clickLater(button(d, "Export to CSV file"));
        answerChooser(csv);
        waitFor("csv", () -> csv.length() > 0);
        // The CSV starts with the location and its selected index, then pairs each value of the
        // first array with the same position of the second: 0 with 7, 60 with 55.
        assertEquals(List.of("Location,1055,2000,2", "0,7", "60,55"), lines(csv));
        clickLater(button(d, "Apply changes"));
        waitFor("dialog closed", () -> !d.isShowing());
        File data = projectFile("MoveoutTrend.data");
        // Apply must save at least one location, shown by MoveoutTrend.data growing past 12 bytes.
        assertTrue(data.length() > 12, "MoveoutTrend.data holds no location");

        menu("Picking", "Define linear moveout trend using picks");
        LinearMoveoutTrendDialog_Picks p = waitWindow(LinearMoveoutTrendDialog_Picks.class);
        clickLater(button(p, "Cancel"));
    }

    @Test
    void generalStacksWriteTheirPickColumn() throws Exception
    {
        menu("Picking", "General shot/receiver stacks");
        SolutionsStackWidget_General w = inFrame(SolutionsStackWidget_General.class);
        onEdt(() -> {
            ((JTextField) field(w, "m_minOffsetText")).setText("0");
            ((JTextField) field(w, "m_maxOffsetText")).setText("200");
            ((AbstractButton) field(w, "m_beginStackButton")).doClick();
            return null;
        });
        // Stacks build asynchronously; three stack traces are waited for, one per shot.
        Ensemble stacks = field(w, "m_groupEnsemble");
        waitFor("stacks", () -> stacks.traceCount() == 3);
        // a pick of 20 ms on each shot stack, as a click on the stack leaves it
        onEdt(() -> {
            int k = stacks.dictionary().getEntryIndex("Trace", "FBP_User");
            for (int n = 0; n < 3; n++)
                stacks.trace(n).header().putDouble(k, 20.0);
            w.handleShotPicksModified();
            return null;
        });
        // handleShotPicksModified writes the shot picks to the Shot table, where each 20 ms stack
        // pick comes back as SharedPickTime 10.0 for shots 1000-1002.
        assertEquals("1000,10.0;1001,10.0;1002,10.0;", sql("SELECT ShotID, SharedPickTime FROM Shot ORDER BY ShotID"));
    }

    @Test
    void picksAreImportedByEachKey() throws Exception
    {
        // FBP_Imp is made only when no earlier test has made it.
        if (!traceTable().column_exists("FBP_Imp"))
            addVersion("Imp");
        List<String> coords = new ArrayList<>(), ffid = new ArrayList<>(), point = new ArrayList<>(),
                combined = new ArrayList<>(), separate = new ArrayList<>();
        for (int r = 0; r < 36; r++)
        {
            // Row r is shot r/12 and receiver r%12+1. Row 13, for example, is FFID 2, receiver 2,
            // receiver point 1002 and shot point 1102, with combined keys 00011102 and 00011002.
            int s = r / 12, rec = r % 12 + 1;
            double p = modelPick(r);
            coords.add(String.format("%.1f %.1f %.1f %.1f %.4f", LauncherFixtures.X0 + LauncherFixtures.SHOT_X[s],
                    LauncherFixtures.NORTHING, LauncherFixtures.X0 + LauncherFixtures.receiverX(rec), LauncherFixtures.NORTHING, p));
            ffid.add(String.format("%d %d %.4f", s + 1, rec, p + 1));
            point.add(String.format("%d %d %.4f", s + 1, 1000 + rec, p + 2));
            combined.add(String.format("0001%04d 0001%04d %.4f", 1101 + s, 1000 + rec, p + 3));
            separate.add(String.format("1 %d 1 %d %.4f", 1101 + s, 1000 + rec, p + 4));
        }
        String[] items = {"Import picks using coordinates - ASCII format", "Import picks using FFID/Channel",
                "Import picks using FFID/Receiver PointNumber", "Import picks using combined LineNumber/PointNumber",
                "Import picks using separate LineNumber/PointNumber"};
        List<List<String>> files = List.of(coords, ffid, point, combined, separate);
        for (int i = 0; i < items.length; i++)
        {
            File f = dir.resolve("in" + i + ".txt").toFile();
            Files.write(f.toPath(), files.get(i));
            // The column is reset to -9999 before each import, so a format that imports nothing
            // cannot pass on the previous file's values.
            onEdt(() -> { traceTable().setColumnValue(traceTable().column_indexOfColumn("FBP_Imp"), -9999f); return null; });
            importPicks(items[i], f);
            assertModelPicks(column("FBP_Imp"), i);
        }

        // a SeisUP matrix: one D line a shot (line, SSPN), one V line a channel
        if (!RefractionStaticsProject.singleton().shotTable().column_exists("SSPN"))
            addShotColumnFromFfid("SSPN");
        List<String> seisup = new ArrayList<>(List.of("* picks"));
        for (int r = 0; r < 36; r++)
        {
            if (r % 12 == 0)
                seisup.add("D        1      " + (201 + r / 12));
            seisup.add(r == 3 ? "V" : "V " + (int) Math.round(modelPick(r)));
        }
        File sup = dir.resolve("seisup_in.txt").toFile();
        Files.write(sup.toPath(), seisup);
        job(() -> {
            menu("Picking", "Import SeisUP pick file");
            try
            {
                answerChooser(sup);
                // The chooser takes the file and the prompt takes 0.5. The imported whole-number
                // picks come back with 0.5 added, for example round(modelPick(4)) + 0.5, while row
                // 3 stays -9999.
                fill("OK", "0.5");
            }
            catch (Exception e) { throw new AssertionError(e); }
        });
        float[] v = column("FBP_SeisUP");
        assertEquals(-9999f, v[3]);
        assertEquals(Math.round(modelPick(4)) + 0.5, v[4], 1e-4);
        assertEquals(Math.round(modelPick(35)) + 0.5, v[35], 1e-4);
    }

    @Test
    void picksAreExportedByEachKey() throws Exception
    {
        putModelPicks("FBP_User");
        String[] items = {"Export picks using coordinates - ASCII format", "Export picks using FFID/Channel",
                "Export picks using FFID/Receiver PointNumber", "Export picks using separate LineNumber/PointNumber"};
        // Row 13 (FFID 2, channel 2) is checked in each format, with whitespace collapsed to
        // single blanks.
        String[] row13 = {"1055 2000 1010 2000 41.685440", "2 2 41.685440", "2 1002 41.685440", "1 1102 1 1002 41.685440"};
        for (int i = 0; i < items.length; i++)
        {
            File f = dir.resolve("out" + i + ".txt").toFile();
            PickImportWithCoordsDialog d = pickIO(items[i], f, "FBP_User", "Export");
            waitFor("export", () -> !d.isShowing());
            List<String> l = lines(f);
            assertEquals(36, l.size());
            assertEquals(row13[i], l.get(13).trim().replaceAll("\\s+", " "));
        }

        menu("Picking", "Pick manipulation", "Export first break picks");
        TraceColumnExportDialog d = waitWindow(TraceColumnExportDialog.class);
        JComboBox<?> combo = field(d, "m_combo");
        onEdt(() -> { combo.setSelectedItem("FBP_User"); return null; });
        clickLater(button(d, "Export column"));
        File col = projectFile("TraceTable/FBP_User_export.txt");
        waitFor("column export", () -> col.length() > 0 && !d.isShowing());
        assertEquals("41.68544", lines(col).get(13));

        if (!RefractionStaticsProject.singleton().shotTable().column_exists("SSPN"))
            addShotColumnFromFfid("SSPN");
        File sup = dir.resolve("seisup_out.txt").toFile();
        job(() -> {
            menu("Picking", "Export SeisUP pick file");
            try { answerChooser(sup); } catch (Exception e) { throw new AssertionError(e); }
        });
        List<String> l = lines(sup);
        // Two lines below the D line for SSPN 202 is channel 2's V line, row 13, whose pick 41.685
        // is written rounded to 42.
        int d2 = l.indexOf("D        1      202");
        assertTrue(d2 > 0, "no D line for SSPN 202");
        assertEquals("V           42", l.get(d2 + 2));
    }

    @Test
    void pickVersionsAreCopiedComputedAndKilled() throws Exception
    {
        putModelPicks("FBP_User");
        if (!traceTable().column_exists("FBP_Ver"))
            addVersion("Ver");
        menu("Picking", "Pick manipulation", "Copy first break picks");
        PickCopyDialog copy = waitWindow(PickCopyDialog.class);
        JComboBox<?> from = field(copy, "m_fromCombo"), to = field(copy, "m_toCombo");
        // Copy shows two boxes in order, the overwrite question and then the success note, and
        // each is answered before Close.
        onEdt(() -> { from.setSelectedItem("FBP_User"); to.setSelectedItem("FBP_Ver"); return null; });
        clickLater(button(copy, "Copy column"));
        DelayTimeGui.answer("Okay to overwrite", "OK");
        DelayTimeGui.answer("Succesfully copied", "OK");
        clickLater(button(copy, "Close"));
        assertModelPicks(column("FBP_Ver"), 0);

        menu("Picking", "Pick manipulation", "Kill first break picks inside offset range");
        // Both kill dialogs share the class; this predicate waits for the one whose m_offsetRange
        // flag is true.
        PickKillDialog kill = waitWindow(PickKillDialog.class, k -> (boolean) offsetMode(k));
        JComboBox<?> c = field(kill, "m_combo");
        onEdt(() -> {
            c.setSelectedItem("FBP_Ver");
            ((JTextField) field(kill, "m_txtMinOffset")).setText("0");
            ((JTextField) field(kill, "m_txtMaxOffset")).setText("20");
            return null;
        });
        clickLater(button(kill, "Kill picks"));
        DelayTimeGui.answer("Okay to overwrite", "OK");
        // The kill runs after the confirmation, so the test waits for row 0 to read -9999 before
        // checking.
        waitFor("offset kill", () -> column("FBP_Ver")[0] == -9999f);
        clickLater(button(kill, "Close"));
        float[] v = column("FBP_Ver");
        // offsets 5, 5, 15 of shot 1 are killed; offset 25 is kept
        assertArrayEquals(new float[] {-9999f, -9999f, -9999f}, new float[] {v[0], v[1], v[2]});
        assertEquals(modelPick(3), v[3], 0.01);

        menu("Picking", "Pick manipulation", "Simple first break pick math");
        PickSimpleMathDialog math = waitWindow(PickSimpleMathDialog.class);
        onEdt(() -> {
            ((JComboBox<?>) field(math, "m_combo1")).setSelectedItem("FBP_User");
            ((JComboBox<?>) field(math, "m_combo2")).setSelectedItem("FBP_User");
            ((JComboBox<?>) field(math, "m_combo3")).setSelectedItem("FBP_Ver");
            return null;
        });
        clickLater(button(math, "Copy column"));
        DelayTimeGui.answer("Okay to overwrite", "OK");
        DelayTimeGui.answer("Succesfully modified", "OK");
        clickLater(button(math, "Close"));
        // After Close a VerboseOptionDialog appears and is dismissed with Not now.
        clickLater(button(waitWindow(VerboseOptionDialog.class), "Not now"));
        // With FBP_User in both inputs and FBP_Ver as target, every row, including those just
        // killed, comes out 0.
        for (float x : column("FBP_Ver"))
            assertEquals(0f, x, 1e-4);

        menu("Picking", "Pick manipulation", "Kill first break picks");
        // The whole-column kill dialog is the one whose offset flag is false, and the wait is on
        // the last row, 35.
        PickKillDialog all = waitWindow(PickKillDialog.class, k -> !(boolean) offsetMode(k));
        onEdt(() -> { ((JComboBox<?>) field(all, "m_combo")).setSelectedItem("FBP_Ver"); return null; });
        clickLater(button(all, "Kill picks"));
        DelayTimeGui.answer("Okay to overwrite", "OK");
        waitFor("kill all", () -> column("FBP_Ver")[35] == -9999f);
        clickLater(button(all, "Close"));
        for (float x : column("FBP_Ver"))
            assertEquals(-9999f, x);
    }

    /** True for the offset-range kill dialog. */
    static Object offsetMode(PickKillDialog k)
    {
        // Reads the private flag reflectively; checked exceptions become AssertionError so the
        // method fits in a predicate lambda.
        try { return field(k, "m_offsetRange"); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    void syntheticPicksOverwriteUserPicks() throws Exception
    {
        menu("Picking", "Pick manipulation", "Synthetic first break picks - Flat refractors");
        DelayTimeGui.answer("overwrite user picks", "OK");
        // With these flat-refractor values the synthetic picks equal the fixture's model picks.
        fill("Create new model", "800", "90", "2500", "0", "9000");
        DelayTimeGui.answer("Finished", "OK");
        assertModelPicks(column("FBP_User"), 0);

        menu("Picking", "Pick manipulation", "Synthetic first break picks - V0 + K Z");
        DelayTimeGui.answer("overwrite user picks", "OK");
        fill("Create new model", "800", "100", "1800");
        DelayTimeGui.answer("Finished", "OK");
        // V = 800 + 10 z: t = (2/k) asinh(k x / (2 V0))
        float[] v = column("FBP_User");
        // With V0 = 800 and k = 10, 2/k gives 200 ms, so row 0 at offset 5 expects
        // 200·asinh(50/1600) ≈ 6.25 ms and row 11 at offset 105 uses 1050/1600.
        assertEquals(200 * asinh(10 * 5.0 / 1600), v[0], 1e-3);
        assertEquals(200 * asinh(10 * 105.0 / 1600), v[11], 1e-3);
    }

    static double asinh(double x)
    {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    @Test
    void pickCountsFoldAndOffsetsPerShotAndReceiver() throws Exception
    {
        putModelPicks("FBP_User");
        // With row 0's pick removed, shot 1000 counts 11 picks of 12 and receiver 1000 counts 2 of
        // 3.
        traceTable().putFloat(0, traceTable().column_indexOfColumn("FBP_User"), -9999f);
        job(() -> menu("Picking", "Compute fold, pick counts, offset ranges for the shots and receivers"));
        // The end shots span offsets 5-105 and the middle shot 5-55, while receiver 1003 spans
        // 25-75.
        assertEquals("1000,11,12,5.0,105.0;1001,12,12,5.0,55.0;1002,12,12,5.0,105.0;",
                sql("SELECT ShotID, PickCount, Fold, MinOffset, MaxOffset FROM Shot ORDER BY ShotID"));
        assertEquals("1000,2,3,5.0,105.0;1003,3,3,25.0,75.0;",
                sql("SELECT ReceiverID, PickCount, Fold, MinOffset, MaxOffset FROM Receiver WHERE ReceiverID IN (1000, 1003) ORDER BY ReceiverID"));
    }

    @Test
    void noisyTraceIsMeasuredAndKilled() throws Exception
    {
        menu("Picking", "Compute shot/receiver noise levels, kill noisy traces");
        NoiseComputationDialog d = waitWindow(NoiseComputationDialog.class);
        // With the kill box ticked, the same run sets Killed on noisy traces.
        onEdt(() -> { ((JCheckBox) field(d, "m_killCheck")).doClick(); return null; });
        job(() -> clickLater(button(d, "Compute noise levels and kill noisy traces")));
        float[] killed = column("Killed");
        try
        {
            for (int r = 0; r < killed.length; r++)
                assertEquals(r == 5 ? 1f : 0f, killed[r], "Killed row " + r);
            String[] noise = sql("SELECT NoiseLevel FROM Receiver ORDER BY ReceiverID").split(";");
            // Receivers are sorted by ID, so index 5 holds the noisy trace's receiver and index 4
            // its quiet neighbour.
            assertTrue(Double.parseDouble(noise[5]) > 30 && Double.parseDouble(noise[4]) < 1, String.join(" ", noise));
        }
        finally
        {
            // Trace 5's Killed flag is reset whatever the outcome, since later tests share the
            // project.
            traceTable().putInt(5, traceTable().column_indexOfColumn("Killed"), 0);
        }
    }

    @Test
    void exportsForGliInversionAndNumPy() throws Exception
    {
        putModelPicks("FBP_User");
        File gli = dir.resolve("all.gli").toFile(), lpi = dir.resolve("lpi.txt").toFile();
        File bin = Files.createDirectories(dir.resolve("bin")).toFile(), binAll = Files.createDirectories(dir.resolve("binall")).toFile();
        job(() -> {
            menu("Picking", "Export GLI");
            try { answerChooser(gli); DelayTimeGui.answer("Apply polygon limit", "No"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("trace 1001 1010.00 2000.00 100.00 6.25", lines(gli).get(2).trim());
        job(() -> {
            menu("Picking", "Export GLI - use Line/Point/Index");
            try { answerChooser(lpi); DelayTimeGui.answer("Apply polygon limit", "No"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("shot 1001 1 1102 2 1055.00 2000.00 100.00 0 0", lines(lpi).get(1).trim());
        job(() -> {
            menu("Picking", "Export GLI - use custom binary format");
            try { answerChooser(bin); DelayTimeGui.answer("Apply polygon limit", "No"); } catch (Exception e) { throw new AssertionError(e); }
        });
        // 36 picks at 12 bytes each.
        assertEquals(36 * 12, new File(bin, "pick.dat").length());

        menu("Picking", "Export synthetic GLI - use custom binary format");
        ExportSyntheticBinaryGLIDialog syn = waitWindow(ExportSyntheticBinaryGLIDialog.class);
        File synDir = dir.resolve("syn").toFile();
        clickLater(button(syn, "Select"));
        answerChooser(Files.createDirectories(synDir.toPath()).toFile());
        onEdt(() -> {
            String[][] v = {{"m_shotCountField", "4"}, {"m_receiverCountField", "20"}, {"m_shotFoldField", "10"}};
            for (String[] f : v)
                ((JTextField) field(syn, f[0])).setText(f[1]);
            return null;
        });
        job(() -> clickLater(button(syn, "Okay")));
        assertEquals(4 * 72, new File(synDir, "shot.dat").length());
        // Four synthetic shots take 72 bytes each in shot.dat, and 4 shots with fold 10 give 40
        // picks at 12 bytes in pick.dat.
        assertEquals(4 * 10 * 12, new File(synDir, "pick.dat").length());

        menu("Picking", "Export shot w/ picks/trace data to numPy array");
        ExportSegyNumPyDialog np = waitWindow(ExportSegyNumPyDialog.class);
        File npy = Files.createDirectories(dir.resolve("npy")).toFile();
        clickLater(field(field(np, "m_outFileWidget"), "m_button"));
        answerChooser(npy);
        job(() -> clickLater(button(np, "Okay")));
        // One .npy file is written per shot. Its header is read as ISO-8859-1 text and must
        // declare little-endian float32 and a 12-row shape.
        File s1 = new File(npy, "S1000RL1.npy");
        assertTrue(s1.isFile() && new File(npy, "S1002RL1.npy").isFile(), String.join(",", npy.list()));
        byte[] head = new byte[80];
        try (RandomAccessFile f = new RandomAccessFile(s1, "r")) { f.readFully(head); }
        String h = new String(head, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(h.contains("'descr': '<f4'") && h.contains("'shape': (12,103)"), h);

        // each project is opened anew, whose version broadcast closes the frame's tabs (and the
        // Messenger listeners): wait for the files, then listen again
        menu("Picking", "Export GLI - use custom binary format - ALL PROJECTS");
        answerChooser(binAll);
        File all = new File(binAll, "Picks/pick.dat");
        waitFor("all projects export", () -> all.length() == 36 * 12);
        Thread.sleep(3000); // the Job widget's timer ends the job
        jobs = new DelayTimeGui.Jobs();
        // Files.mismatch returns -1 only when the all-projects pick.dat equals the single-project
        // one byte for byte.
        assertEquals(-1L, Files.mismatch(new File(bin, "pick.dat").toPath(), all.toPath()));

        // a killed trace's pick is left out of the binary export
        traceTable().putInt(5, traceTable().column_indexOfColumn("Killed"), 1);
        try
        {
            Action_ExportBinaryGLI killedExport = new Action_ExportBinaryGLI();
            killedExport.OutputPath = dir.resolve("binkilled").toString();
            LauncherFixtures.runActions(killedExport);
            // With trace 5 killed, the action run directly writes 35 picks, 35*12 bytes.
            assertEquals(35 * 12, new File(killedExport.OutputPath, "pick.dat").length());
        }
        finally
        {
            traceTable().putInt(5, traceTable().column_indexOfColumn("Killed"), 0);
        }
    }

    @Test
    void pickVersionNamesAreChecked() throws Exception
    {
        AddPickVersionDialog d = onEdt(AddPickVersionDialog::new);
        JTextField t = field(d, "m_text");
        AbstractButton ok = button(d, "Create pick column");
        // The button stays disabled for a two-letter name, one with a blank, one starting with a
        // digit and "User"; "abc" enables it.
        for (String bad : new String[] {"ab", "a b", "1abc", "User"})
        {
            onEdt(() -> { t.setText(bad); return null; });
            assertFalse(ok.isEnabled(), bad);
        }
        onEdt(() -> { t.setText("abc"); return null; });
        assertTrue(ok.isEnabled());
        onEdt(() -> { d.dispose(); return null; });
    }

    @Test
    void importRefusesAFileWithTheWrongColumnCount() throws Exception
    {
        if (!traceTable().column_exists("FBP_Imp"))
            addVersion("Imp");
        onEdt(() -> { traceTable().setColumnValue(traceTable().column_indexOfColumn("FBP_Imp"), -9999f); return null; });
        File f = dir.resolve("four.txt").toFile();
        // Each line has four fields, one more than the FFID/Channel import accepts.
        Files.write(f.toPath(), List.of("1 1 1 12.5", "1 2 1 13.5"));
        PickImportWithCoordsDialog d = pickIO("Import picks using FFID/Channel", f, "FBP_Imp", "Import");
        DelayTimeGui.answer("Okay to overwrite", "OK");
        assertEquals("ASCII file must have three columns", DelayTimeGui.answer("three columns", "OK"));
        assertTrue(onEdt(d::isShowing), "the dialog stays open");
        clickLater(button(d, "Close"));
        // The refused import leaves every row at the -9999 it was reset to.
        for (float x : column("FBP_Imp"))
            assertEquals(-9999f, x);
    }

    @Test
    void requiredColumnsCannotBeKilled() throws Exception
    {
        menu("Picking", "Pick manipulation", "Kill first break picks");
        PickKillDialog kill = waitWindow(PickKillDialog.class, k -> !(boolean) offsetMode(k));
        // With the all-columns option, ShotID can be chosen; the kill must be refused and ShotID
        // left unchanged.
        onEdt(() -> { ((AbstractButton) field(kill, "m_allRadio")).doClick(); return null; });
        onEdt(() -> { ((JComboBox<?>) field(kill, "m_combo")).setSelectedItem("ShotID"); return null; });
        float[] before = column("ShotID");
        clickLater(button(kill, "Kill picks"));
        assertEquals("Cannot modify a required column", DelayTimeGui.answer("required column", "OK"));
        clickLater(button(kill, "Close"));
        assertArrayEquals(before, column("ShotID"));
    }

    @Test
    void snapshotNameMustBeOneFolder() throws Exception
    {
        File old = projectFile("SnapshotVersions/Old/Shot_1.png");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        SnapshotWidget w = onEdt(SnapshotWidget::new);
        // makeImages under the name "." must leave the Old version's image in place.
        onEdt(() -> { w.m_nameText.setText("."); w.makeImages(); return null; });
        assertTrue(old.exists(), "earlier snapshot versions are kept");
    }

    @Test
    void basemapMouseModesWorkAfterPlaneChangeFromDragMode() throws Exception
    {
        PickerBasemapWidget b = onEdt(() -> new PickerBasemapWidget(null));
        onEdt(() -> {
            b.setPickPlane(PickPlaneEnum.Shot);
            // Combo index 2, the drag mode of the test's name, is chosen in the shot plane before
            // the switch to the bin plane. Index 1 must then still set up m_polygonUEC.
            b.m_mouseModeCombo.setSelectedIndex(2);
            b.setPickPlane(PickPlaneEnum.Bin);
            b.m_mouseModeCombo.setSelectedIndex(1);
            return null;
        });
        assertNotNull(b.m_polygonUEC, "polygon mode is active");
    }
}
