/*
 * Drives one SEG-Y project's main window through its Database menu and checks the files and table
 * values each job leaves behind. All tests share one static frame, temp directory and project
 * singleton, opened once in open(), so state carries over between them. The @Order values fix the
 * sequence: ASCII import, kriging on the imported points, maps, QC displays, then exports (8) and
 * table edits (9). The exports therefore still see three shots, because the FFID 3 delete only
 * happens afterwards. An empty onEdt(() -> null) call is used throughout as a round trip on the
 * event thread before assertions read the GUI or files.
 */
package com.BrasaLin.Windows.JDBC;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.MainWinSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Action.Geometry.Action_ExportAllProjects;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Math.Kriging;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Geometry.PatternAnalysisWidget;
import com.BrasaLin.Windows.Refraction.ExportTotalDialog;
import com.BrasaLin.Windows.Refraction.ShotTableWidget;
import com.BrasaLin.Windows.Refraction.TraceTableWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.VerticalProfileWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;

/** Main window table, export, import, map and QC jobs on one SEG-Y project opened as the launcher opens it. */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWinTablesTest
{
    /**
     * Static so that one directory serves the whole class; files written by earlier tests remain
     * for later ones.
     */
    @TempDir
    static Path dir;
    static JFrame frame;
    static RefractionStaticsProject p;

    @BeforeAll
    static void open() throws Exception
    {
        // The name "mt" becomes the project name, which is why the export summary later expects a
        // line starting with mt.xtref.
        frame = openFrame(dir, "mt");
        p = RefractionStaticsProject.singleton();
    }

    @AfterAll
    static void close() throws Exception
    {
        disposeAll();
    }

    /**
     * Opens the widget by menu path and waits one event-thread round trip before searching. It
     * takes the last match because an earlier test may already have opened the same class, as with
     * the trace table. It fails if no instance exists.
     */
    static <T extends java.awt.Component> T shown(Class<T> cls, String... menuPath) throws Exception
    {
        menu(frame, menuPath);
        onEdt(() -> null);
        List<T> all = findAll(frame, cls);
        assertFalse(all.isEmpty(), "no " + cls.getSimpleName());
        return all.get(all.size() - 1);
    }

    static void query(ElementTableBaseWidget w, String sql) throws Exception
    {
        JTextField txt = field(w, "m_selectSqlText");
        // postActionEvent fires the field's action listeners as Enter would, which makes the
        // widget run the SQL.
        onEdt(() -> { txt.setText(sql); txt.postActionEvent(); return null; });
    }

    static String results(ElementTableBaseWidget w) throws Exception
    {
        // The label reads, for example, "Query returned 2 rows", which is what the tests compare
        // against.
        return ((JLabel) field(w, "m_resultsLabel")).getText();
    }

    /** Export selected data (CSV, columns), ExportTotalDialog, Distance Moved and the geometry-change files. */
    @Test
    @Order(8)
    void exports() throws Exception
    {
        ElementTableBaseWidget shot = shown(ShotTableWidget.class, "Database", "Shot table").m_tableWidget;
        // FFID >= 2 keeps the shots with FFID 2 and 3, which the CSV check below expects as
        // ShotIDs 1001 and 1002.
        query(shot, "SELECT ShotID, Easting, FFID FROM Shot WHERE FFID >= 2");
        assertEquals("Query returned 2 rows", results(shot));
        PopupMenuButton exp = field(shot, "m_exportPopup");
        File csv = dir.resolve("sel.csv").toFile(), txt = dir.resolve("sel.txt").toFile();
        // edtLater is used because the export opens a modal chooser that would block the event
        // thread; answerChooser supplies the file before the next export is queued.
        edtLater(() -> shot.handlePopupMenuButton(exp, "Export selected data, CSV format"));
        answerChooser(csv);
        edtLater(() -> shot.handlePopupMenuButton(exp, "Export selected data, column-delimited format"));
        answerChooser(txt);
        onEdt(() -> null);
        assertEquals(List.of("ShotID, Easting, FFID", "1001, 1055.00, 2", "1002, 1105.00, 3"), Files.readAllLines(csv.toPath()));
        // Index 2 is the third line, the FFID 3 row, and trailing spaces are allowed by the
        // pattern.
        assertTrue(Files.readAllLines(txt.toPath()).get(2).matches("1002\\s+1105.00\\s+3\\s*"));

        TraceTableWidget trace = shown(TraceTableWidget.class, "Database", "Trace table");
        clickLater(button(trace, "Export geometry"));
        ExportTotalDialog total = waitWindow(ExportTotalDialog.class);
        File all = dir.resolve("total.csv").toFile();
        // Each select picks one column by name from the dialog's shot, receiver and trace lists,
        // so the header becomes Shot_FFID, Rec_Easting, Trace_Channel.
        onEdt(() -> {
            ((FileWidget) field(total, "m_fileWidget")).setText(all.getAbsolutePath());
            select(total, "m_shotColumnsList", "m_shotList", "FFID");
            select(total, "m_recColumnsList", "m_recList", "Easting");
            select(total, "m_traceColumnsList", "m_traceList", "Channel");
            return null;
        });
        clickLater(button(total, "Export"));
        onEdt(() -> null);
        List<String> lines = Files.readAllLines(all.toPath());
        // 37 lines are a header plus 36 traces (3 shots of 12 channels), running from FFID 1
        // channel 1 to FFID 3 channel 12.
        assertEquals(37, lines.size());
        assertEquals("Shot_FFID, Rec_Easting, Trace_Channel", lines.get(0));
        assertEquals("1, 1000.00, 1", lines.get(1));
        assertEquals("3, 1110.00, 12", lines.get(36));

        // This moves receiver 1005 by 30 in easting and kills shot FFID 2 directly in the
        // database. reloadAllData is needed so the in-memory tables see these edits before
        // Distance Moved is computed.
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET Easting = Easting + 30 WHERE PointNumber = 1005");
        p.geometryDatabase().executeUpdateStatement("UPDATE Shot SET Killed = TRUE WHERE FFID = 2");
        p.reloadAllData();
        menu(frame, "Database", "Compute \"Distance Moved\" value");
        onEdt(() -> null);
        Table_Abstract rec = p.receiverTable();
        int moved = rec.column_indexOfColumn("DistanceMoved");
        // Row 4 is the moved receiver and must show 30; row 3 was not touched and must show 0.
        assertEquals(30.0, rec.getDouble(4, moved), 1e-6);
        assertEquals(0.0, rec.getDouble(3, moved), 1e-6);

        File out = dir.resolve("allExport").toFile();
        out.mkdirs();
        menu(frame, "Database", "Export", "Export geometry changes for ALL projects");
        answerChooser(out);
        File summary = new File(out, "summary.txt");
        // The all-projects export finishes in the background, so the loop polls for summary.txt
        // for up to 60 s. The extra 500 ms gives the writer time to finish the file.
        long end = System.currentTimeMillis() + 60000;
        while (!summary.isFile() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        Thread.sleep(500);
        List<String> sum = Files.readAllLines(summary.toPath());
        assertTrue(sum.get(1).matches("mt\\.xtref\\s+1\\s+0\\s+0\\s+0\\s+1\\s*"), sum.get(1));
        assertTrue(new File(out, "mt.xtref_rec_moves.txt").isFile());
        assertTrue(new File(out, "mt.xtref_shot_kills.txt").isFile());

        // another project's trace kills file is made from that project's own trace table
        File other = LauncherFixtures.createSegyProject(dir, "other");
        // as opening the project does (loadReceiverTableFromMemoryDatabase)
        IDatabaseConnection oc = Tools_JDBC.getConnection(false, other + "/Versions/Default/geometry.db");
        oc.confirmColumn_Double("Receiver", "Polarity", 1.0);
        oc.closeConnection();
        TraceTable_Huge ot = new TraceTable_Huge(other + "/TraceTable", "Trace");
        // Killing trace row 5 and saving the section puts that kill on disk in the other project's
        // own trace table.
        ot.putInt(5, ot.column_indexOfColumn("Killed"), 1);
        ot.saveCurrentSection();
        // The action is run directly with its ExportPath set, instead of through the menu and a
        // chooser.
        Action_ExportAllProjects exportAll = new Action_ExportAllProjects();
        exportAll.ExportPath = dir.resolve("allExport2").toFile().getAbsolutePath();
        new File(exportAll.ExportPath).mkdirs();
        LauncherFixtures.runActions(exportAll);
        assertTrue(new File(exportAll.ExportPath, "other.xtref_trace_kills.txt").isFile());
        // mt has no killed traces, so no trace kills file is written for it.
        assertFalse(new File(exportAll.ExportPath, "mt.xtref_trace_kills.txt").exists());
    }

    /**
     * The list index comes from the parallel list of column names held in namesField.
     */
    private static void select(ExportTotalDialog d, String listField, String namesField, String name) throws Exception
    {
        JList<?> list = field(d, listField);
        List<String> names = field(d, namesField);
        list.setSelectedIndex(names.indexOf(name));
    }

    /** Shot table SQL select/delete and column math, trace table binary backup and restore. */
    @Test
    @Order(9)
    void viewAndEditTables() throws Exception
    {
        ElementTableBaseWidget shot = shown(ShotTableWidget.class, "Database", "Shot table").m_tableWidget;
        PopupMenuButton mod = field(shot, "m_columnModPopup");
        edtLater(() -> shot.handlePopupMenuButton(mod, "Open column math dialog"));
        ColumnMathDialog math = waitWindow(ColumnMathDialog.class);
        // Adds 5 to the elevation of FFID 1 only, so row 0 becomes 105 while row 1 stays at 100.
        onEdt(() -> { ((JTextField) field(math, "m_txtUpdate")).setText("Elevation = Elevation + 5 WHERE FFID = 1"); return null; });
        clickLater(button(math, "Update Shot"));
        // answer("OK") dismisses the message box and returns its text.
        assertTrue(answer("OK").contains("SHOT"));
        clickLater(button(math, "Close"));
        onEdt(() -> null);
        Table_Abstract st = p.shotTable();
        assertEquals(105.0, st.getDouble(0, st.column_indexOfColumn("Elevation")));
        assertEquals(100.0, st.getDouble(1, st.column_indexOfColumn("Elevation")));

        // Deleting FFID 3 leaves two of the three shots, which the following SELECT * counts.
        query(shot, "DELETE FROM Shot WHERE FFID = 3");
        query(shot, "SELECT * FROM Shot");
        assertEquals("Query returned 2 rows", results(shot));

        TraceTableWidget trace = shown(TraceTableWidget.class, "Database", "Trace table");
        PopupMenuButton backup = field(trace, "m_backupButton");
        // The round trip is backup, overwrite every Channel with 99 and save, then restore. Rows 0
        // and 35 must show their original channels 1 and 12 again.
        edtLater(() -> trace.handlePopupMenuButton(backup, "Binary - create backup"));
        assertEquals("Trace table backup created", answer("OK"));
        ITraceTable tt = p.traceTableWrapper().traceTable();
        int ch = tt.column_indexOfColumn("Channel");
        // The row index is a long because rowCount() is iterated as a long here.
        for (long r = 0; r < tt.rowCount(); r++)
            tt.putInt(r, ch, 99);
        tt.saveCurrentSection();
        edtLater(() -> trace.handlePopupMenuButton(backup, "Binary - restore backup"));
        assertEquals("Trace table backup restored", answer("OK"));
        // The trace table is taken from the wrapper again so the checks read what the restore
        // left.
        ITraceTable restored = p.traceTableWrapper().traceTable();
        assertEquals(1, restored.getInt(0, ch));
        assertEquals(12, restored.getInt(35, ch));
    }

    /** ASCII table import into import.db, then View imported table; the ASCII and spreadsheet windows open. */
    @Test
    @Order(1)
    void importAsciiTable() throws Exception
    {
        // Writes a 6 by 5 grid with X 1000..1100 step 20 and Y 1980..2020 step 10. Value = 100 +
        // 0.05(X-1000) + 0.1(Y-1980) is a plane; for example X 1040, Y 2000 gives 100 + 2 + 2 =
        // 104, the value the kriging test expects.
        File pts = dir.resolve("pts.csv").toFile();
        try (PrintWriter w = new PrintWriter(pts))
        {
            w.println("X,Y,Value");
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 5; j++)
                    w.printf("%d,%d,%.2f%n", 1000 + 20 * i, 1980 + 10 * j, 100 + 0.05 * 20 * i + 0.1 * 10 * j);
        }
        menu(frame, "Database", "Import", "ASCII table data");
        ImportColumnDelimitedTableDialog imp = waitWindow(ImportColumnDelimitedTableDialog.class);
        onEdt(() -> { ((JTextField) field(imp, "m_nameText")).setText("Pts"); return null; });
        // The file widget's inner button opens the chooser that answerChooser then fills.
        clickLater((JButton) field(field(imp, "m_fileWidget"), "m_button"));
        answerChooser(pts);
        onEdt(() -> null);
        clickLater(button(imp, "Import"));
        onEdt(() -> null);
        // The import database must hold exactly the one table named in m_nameText.
        assertEquals(List.of("Pts"), p.importDatabase().getTableNames());

        menu(frame, "Database", "View imported table");
        SelectTableDialog sel = waitWindow(SelectTableDialog.class);
        JList<?> list = field(sel, "m_tableList");
        // Selecting the first table opens it, and the newest TableWrapperWidget is taken as its
        // view.
        onEdt(() -> { list.setSelectedIndex(0); return null; });
        onEdt(() -> null);
        List<TableWrapperWidget> wrappers = findAll(frame, TableWrapperWidget.class);
        ElementTableBaseWidget ptsTable = wrappers.get(wrappers.size() - 1).m_tableWidget;
        // X = 1000 matches the five Y values of the first grid column.
        query(ptsTable, "SELECT * FROM Pts WHERE X = 1000");
        assertEquals("Query returned 5 rows", results(ptsTable));
        // An ID column named after the table is expected even though the CSV has none.
        assertTrue(ptsTable.m_table.column_exists("PtsID"));

        shown(com.BrasaLin.Windows.ASCII.AsciiImportWidget.class, "Database", "Import", "Open ASCII import window");
        shown(com.BrasaLin.Windows.Spreadsheet.SpreadsheetImportWidget.class, "Database", "Import", "Open spreadsheet import window");
    }

    /** The interpolation test krigs the imported table (Jama) and reproduces its plane. */
    @Test
    @Order(2)
    void krigingOnImportedData() throws Exception
    {
        KrigingTestWidget k = shown(KrigingTestWidget.class, "Database", "Test interpolation schemes on imported data");
        onEdt(() -> {
            ((com.SoldeBex.Windows.Shared.ComboStringListWrapper) field(k, "m_cCombo")).setSelectedItem("Value");
            return null;
        });
        clickLater(button(k, "Krige"));
        onEdt(() -> null);
        Kriging kr = field(k, "m_kriger");
        assertNotNull(kr);
        assertEquals(104.0, kr.interpolate(1040, 2000), 0.05);
        assertEquals(103.5, kr.interpolate(1050, 1995), 0.5);
    }

    /** Basemap and multi-basemap open; the project polygon is imported to polygon.pt and cleared. */
    @Test
    @Order(3)
    void mapsAndProjectPolygon() throws Exception
    {
        shown(MultiBasemapWidget.class, "Database", "Multiple basemap display");
        BasemapWidget map = shown(BasemapWidget.class, "Database", "Basemap");
        File poly = dir.resolve("poly.txt").toFile();
        // The polygon is a rectangle spanning X 990..1120 and Y 1990..2010; its second vertex is
        // the one with X 1120.
        Files.write(poly.toPath(), List.of("990 1990", "1120 1990", "1120 2010", "990 2010"));
        clickLater(button(map, "Import polygon"));
        answerChooser(poly);
        onEdt(() -> null);
        File pt = new File(p.projectPath(), "polygon.pt");
        assertTrue(pt.isFile());
        assertTrue(p.polygon().valid());
        assertEquals(1120.0, p.polygon().X[1]);
        // Clearing must leave the project polygon invalid.
        clickLater(button(map, "clear project polygon"));
        onEdt(() -> null);
        assertFalse(p.polygon().valid());
    }

    /** The attribute QC displays and pattern analysis open as tabs of the main window (before the SQL edits and the exports). */
    @Test
    @Order(4)
    void attributeQcDisplaysOpen() throws Exception
    {
        ProjectComparisonWidget cmp = shown(ProjectComparisonWidget.class, "Database", "Compare to other projects (for example 4D surveys...)");
        // the open project is not offered (nor opened a second time) as the project to compare with
        assertEquals(0, onEdt(((javax.swing.JComboBox<?>) field(cmp, "m_cmbOtherProject"))::getItemCount));
        shown(VerticalProfileWidget.class, "Database", "View vertical cross-sections");
        shown(ColumnComparisonWidget.class, "Database", "Column difference display");
        shown(OutlierMeasurementWidget.class, "Database", "Database outlier detection display");
        shown(TwoDStackedDatabaseWidget.class, "Database", "Two-dimensional database display");
        shown(PatternAnalysisWidget.class, "Database", "Pattern analysis");
        // The first tabbed pane found is taken as the main window's tabs.
        JTabbedPane tabs = find(frame, JTabbedPane.class);
        List<String> titles = onEdt(() -> {
            List<String> t = new java.util.ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++)
                t.add(tabs.getTitleAt(i));
            return t;
        });
        // Titles are matched by prefix, so extra text after each name still passes.
        for (String t : List.of("4D Comp", "Profiles", "Diff plot", "Outliers", "2D plots", "Patterns"))
            assertTrue(titles.stream().anyMatch(s -> s.startsWith(t)), t + " in " + titles);
    }
}
