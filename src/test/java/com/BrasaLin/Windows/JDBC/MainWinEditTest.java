/*
 * Ordered GUI tests on one project window, opened once for the whole class. Each test opens a
 * window from the Database menu and fills its dialogs through fields looked up by name. It runs
 * every Swing step on the event thread, then checks the shot, receiver or trace tables or the
 * project databases. The tests share the QCV column that the first test makes and the project
 * singleton, so they depend on the @Order sequence and on earlier edits. shown opens a menu path
 * and returns the newest matching component; waitFor polls a condition.
 */
package com.BrasaLin.Windows.JDBC;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.MainWinSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ASCII.AsciiColumnDefWidgets;
import com.BrasaLin.Windows.ASCII.AsciiImportWidget;
import com.BrasaLin.Windows.Refraction.ShotTableWidget;
import com.BrasaLin.Windows.Refraction.TraceTableWidget;
import com.BrasaLin.Windows.Refraction.TraceTable_SetConstDialog;
import com.BrasaLin.Windows.Refraction.Database.InterpolateValuesDialog;
import com.BrasaLin.Windows.Refraction.Database.SmoothDialog;
import com.BrasaLin.Windows.Refraction.Database.ZeroMeanDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;

/** Main window: table edit dialogs, trace table CSV backup, ASCII import window, outlier column. */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWinEditTest
{
    /**
     * Static, so all ordered tests share one folder and one project.
     */
    @TempDir
    static Path dir;
    static JFrame frame;
    /**
     * The project singleton is taken once, after the window has opened.
     */
    static RefractionStaticsProject p;

    @BeforeAll
    static void open() throws Exception
    {
        frame = openFrame(dir, "me");
        p = RefractionStaticsProject.singleton();
    }

    @AfterAll
    static void close() throws Exception
    {
        disposeAll();
    }

    /**
     * The last match in findAll's order is returned, so when a test reopens a window class used
     * before, it gets the newest instance.
     */
    static <T extends java.awt.Component> T shown(Class<T> cls, String... menuPath) throws Exception
    {
        menu(frame, menuPath);
        onEdt(() -> null);
        List<T> all = findAll(frame, cls);
        assertFalse(all.isEmpty(), "no " + cls.getSimpleName());
        return all.get(all.size() - 1);
    }

    /**
     * Unlike TomoFixtures.waitFor, this does not fail after 60 s; it goes on, and the asserts that
     * follow report the failure. The extra sleep and event-thread round trip let the work that
     * closed a dialog finish.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> ok) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!ok.call() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        Thread.sleep(300);
        onEdt(() -> null);
    }

    /** Add a column to shot and receiver tables, then smooth it with the spatial smoother. */
    @Test
    @Order(1)
    void addColumnAndSmooth() throws Exception
    {
        ElementTableBaseWidget shot = shown(ShotTableWidget.class, "Database", "Shot table").m_tableWidget;
        clickLater(field(shot, "m_addColumnButton"));
        AddColumnDialog add = waitWindow(AddColumnDialog.class);
        onEdt(() -> {
            ((JTextField) field(add, "m_txtName")).setText("QCV");
            ((JCheckBox) field(add, "m_addShotCheck")).setSelected(true);
            ((JCheckBox) field(add, "m_addReceiverCheck")).setSelected(true);
            return null;
        });
        // The checkboxes above select both tables, so one click adds QCV to Shot and Receiver.
        clickLater(button(add, "Add column to selected table(s)"));
        onEdt(() -> null);
        assertTrue(p.geometryDatabase().listOfColumnNames("Shot").contains("QCV"));
        assertTrue(p.geometryDatabase().listOfColumnNames("Receiver").contains("QCV"));

        // a spike of 100 at one receiver, 0 elsewhere
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET QCV = 0");
        p.geometryDatabase().executeUpdateStatement("UPDATE Shot SET QCV = 0");
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET QCV = 100 WHERE PointNumber = 1006");
        // The SQL updates change only the database, so the in-memory tables are reloaded before
        // the dialog reads them.
        p.reloadAllData();
        PopupMenuButton mod = field(shot, "m_columnModPopup");
        // The popup choice is queued on the event thread, because the modal dialog that it opens
        // would otherwise block the test.
        edtLater(() -> shot.handlePopupMenuButton(mod, "Apply spatial smoother"));
        SmoothDialog sm = waitWindow(SmoothDialog.class);
        onEdt(() -> {
            ((ComboStringListWrapper) field(sm, "m_combo")).setSelectedItem("QCV");
            ((JTextField) field(sm, "m_radText")).setText("30");
            return null;
        });
        clickLater(button(sm, "Smooth column"));
        waitFor(() -> !sm.isShowing());
        Table_Abstract rec = p.receiverTable();
        int qc = rec.column_indexOfColumn("QCV"), pn = rec.column_indexOfColumn("PointNumber");
        double spike = 0, far = 0;
        for (int r = 0; r < rec.row_count(); r++)
        {
            if (rec.getInt(r, pn) == 1006)
                spike = rec.getDouble(r, qc);
            if (rec.getInt(r, pn) == 1012)
                far = rec.getDouble(r, qc);
        }
        // A 30 m radius spreads the spike, so it must fall below 100 but stay above 0. Point 1012,
        // 60 m away at 10 m spacing, is outside the radius and must stay lower.
        assertTrue(spike > 0 && spike < 100, "smoothed spike " + spike);
        assertTrue(far < spike, "far " + far);
    }

    /** The outlier display writes the deviations from the smoothed grid into a new column. */
    @Test
    @Order(2)
    void outlierColumn() throws Exception
    {
        // A flat 10 with one 60 at point 1006 gives a single clear outlier.
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET QCV = 10");
        p.geometryDatabase().executeUpdateStatement("UPDATE Shot SET QCV = 10");
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET QCV = 60 WHERE PointNumber = 1006");
        p.reloadAllData();
        OutlierMeasurementWidget w = shown(OutlierMeasurementWidget.class, "Database", "Database outlier detection display");
        clickLater(field(w, "m_reloadVersionsButton"));
        onEdt(() -> null);
        onEdt(() -> {
            ((ComboStringListWrapper) field(w, "m_comboCol1")).setSelectedItem("QCV");
            ((JTextField) field(w, "m_textRadius")).setText("20");
            ((JCheckBox) field(w, "m_chkExport")).doClick();
            ((JTextField) field(w, "m_textExportName")).setText("QCOUT");
            return null;
        });
        // set outliers (plot only) first, then write the column
        clickLater(field(w, "m_reloadPlotButton"));
        onEdt(() -> null);
        // The widget's own receiver table must hold all 12 receivers.
        Table_Abstract shown = field(w, "m_receiverTable");
        assertEquals(12, shown.row_count());
        Table_Abstract rec = p.receiverTable();
        int out = rec.column_indexOfColumn("QCOUT"), pn = rec.column_indexOfColumn("PointNumber");
        assertTrue(out >= 0, "QcOut column");
        assertTrue(p.geometryDatabase().listOfColumnNames("Shot").contains("QCOUT"));
        double spike = 0, max = -1e9;
        for (int r = 0; r < rec.row_count(); r++)
        {
            double v = rec.getDouble(r, out);
            if (rec.getInt(r, pn) == 1006)
                spike = v;
            else
                max = Math.max(max, v);
        }
        // The spike's deviation must exceed 10 and every other receiver's deviation.
        assertTrue(spike > 10 && spike > max, "spike deviation " + spike + " others up to " + max);
    }

    /** Set a trace column to a constant, save it as a CSV backup, change it, restore the CSV. */
    @Test
    @Order(3)
    void traceConstantAndCsvBackup() throws Exception
    {
        TraceTableWidget trace = shown(TraceTableWidget.class, "Database", "Trace table");
        clickLater(field(trace, "m_constButton"));
        TraceTable_SetConstDialog c = waitWindow(TraceTable_SetConstDialog.class);
        onEdt(() -> {
            ((ComboStringListWrapper) field(c, "m_combo")).setSelectedItem("Channel");
            ((JTextField) field(c, "m_txt")).setText("7");
            return null;
        });
        clickLater(button(c, "Apply"));
        // The Apply click opens a confirmation, which is answered with OK.
        answer("OK");
        waitFor(() -> !c.isShowing());
        ITraceTable tt = p.traceTableWrapper().traceTable();
        int ch = tt.column_indexOfColumn("Channel");
        assertEquals(7, tt.getInt(0, ch));
        assertEquals(7, tt.getInt(tt.rowCount() - 1, ch));

        PopupMenuButton backup = field(trace, "m_backupButton");
        File csv = new File(p.projectPath(), "TraceTable_CSV/Backup.csv");
        edtLater(() -> trace.handlePopupMenuButton(backup, "CSV - create backup"));
        // 37 lines: a header line plus one line for each of the 36 traces.
        waitFor(() -> csv.isFile() && Files.readAllLines(csv.toPath()).size() == 37);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(37, lines.size());
        // Header names carry a type suffix, for example Channel_I for the integer Channel column.
        assertTrue(lines.get(0).contains("Channel_I"), lines.get(0));

        // Overwriting with 99 and saving gives the restore something to undo.
        for (long r = 0; r < tt.rowCount(); r++)
            tt.putInt(r, ch, 99);
        tt.saveCurrentSection();
        edtLater(() -> trace.handlePopupMenuButton(backup, "CSV - restore backup"));
        // The restore installs a new trace table object, so seeing a different instance shows it
        // has finished.
        waitFor(() -> p.traceTableWrapper().traceTable() != tt);
        ITraceTable restored = p.traceTableWrapper().traceTable();
        assertEquals(36, restored.rowCount());
        assertEquals(7, restored.getInt(0, restored.column_indexOfColumn("Channel")));
    }

    /** The ASCII import window reads a small CSV by column positions into a table of import.db. */
    @Test
    @Order(4)
    void asciiImportWindow() throws Exception
    {
        File csv = dir.resolve("pts.csv").toFile();
        // With 1-based character positions, "1040,2000,103" has East in columns 1-4, North in 6-9
        // and Val in 11-13, as pos below gives.
        Files.write(csv.toPath(), List.of("1000,1980,101", "1020,1990,102", "1040,2000,103"));
        AsciiImportWidget w = shown(AsciiImportWidget.class, "Database", "Import", "Open ASCII import window");
        AsciiColumnDefWidgets defs = field(w, "m_asciiColumnDefWidgets");
        clickLater((JButton) field(defs.asciiFileSelectionWidget(), "m_button"));
        answerChooser(csv);
        onEdt(() -> null);
        // a column definition file of its own (a new window's default name "Not set" is a file in the working folder)
        clickLater(field(defs, "m_newButton"));
        // The new definition file gets a name in the temp folder.
        answerChooser(dir.resolve("cols.AsciiXML").toFile());
        onEdt(() -> null);
        JTable table = field(defs, "m_table");
        int[][] pos = {{1, 4}, {6, 9}, {11, 13}};
        String[] names = {"East", "North", "Val"};
        for (int i = 0; i < 3; i++)
        {
            // A final copy of i for the lambda.
            int row = i;
            clickLater(field(defs, "m_addButton"));
            onEdt(() -> {
                // Each row gets its name in column 0 and is then selected, so the character range
                // chosen next goes to that row.
                defs.asciiImportData().setValueAt(names[row], row, 0);
                table.getSelectionModel().setSelectionInterval(row, row);
                defs.handleColumnsSelected(defs.asciiFileWidget(), pos[row][0], pos[row][1]);
                return null;
            });
        }
        clickLater(field(w, "m_btnCreateImportTable"));
        onEdt(() -> null);
        onEdt(() -> { ((JTextField) field(w, "m_txtDatabaseTableName")).setText("Pts"); return null; });
        clickLater(field(w, "m_btnExportToDatabase"));
        onEdt(() -> null);
        assertTrue(p.importDatabase().getTableNames().contains("Pts"), p.importDatabase().getTableNames().toString());
        Table_Abstract t = p.importDatabase().extractTableDataUsingQuery("Pts", "SELECT * FROM Pts", 100);
        assertEquals(3, t.row_count());
        assertEquals(1040, t.getInt(2, t.column_indexOfColumn("East")));
        assertEquals(103, t.getInt(2, t.column_indexOfColumn("Val")));
        // The third row's East of 1040 and Val of 103 come from the third line. Its generated
        // PtsID is 1002.
        assertEquals(1002, t.getInt(2, t.column_indexOfColumn("PtsID")));
    }

    /** A text column of the receiver table written back to the database arrives there. */
    @Test
    @Order(5)
    void textColumnWrittenToDatabase() throws Exception
    {
        Table_Abstract rec = p.receiverTable();
        // The column exists only in memory until writeColumnContentsToDatabase stores it.
        int col = rec.column_append("Note", DataType.Text);
        for (int r = 0; r < rec.row_count(); r++)
            rec.putString(r, col, "soft sand");
        p.geometryDatabase().writeColumnContentsToDatabase(rec, "Note");
        Table_Abstract t = p.geometryDatabase().extractTableDataUsingQuery("Receiver", "SELECT Note FROM Receiver", 0);
        assertEquals(rec.row_count(), t.row_count());
        for (int r = 0; r < t.row_count(); r++)
            assertEquals("soft sand", t.getString(r, 0));
    }

    /** Sets QCV of each receiver to rec(point number) and of each shot to shot, in the tables and the database. */
    static void setQcv(java.util.function.IntToDoubleFunction rec, double shot) throws Exception
    {
        for (Table_Abstract t : new Table_Abstract[] {p.receiverTable(), p.shotTable()})
        {
            int qc = t.column_indexOfColumn("QCV"), pn = t.column_indexOfColumn("PointNumber");
            for (int r = 0; r < t.row_count(); r++)
                t.putDouble(r, qc, t == p.receiverTable() ? rec.applyAsDouble(t.getInt(r, pn)) : shot);
            // Each table's QCV goes to the database right after it is filled.
            p.geometryDatabase().writeColumnContentsToDatabase(t, "QCV");
        }
    }

    /** QCV of the receiver with this point number. */
    static double qcv(int point) throws Exception
    {
        // Linear search by point number. A missing point fails the test rather than returning a
        // default.
        Table_Abstract rec = p.receiverTable();
        int qc = rec.column_indexOfColumn("QCV"), pn = rec.column_indexOfColumn("PointNumber");
        for (int r = 0; r < rec.row_count(); r++)
            if (rec.getInt(r, pn) == point)
                return rec.getDouble(r, qc);
        throw new AssertionError("no receiver " + point);
    }

    /** Zero mean leaves values outside the minimum and maximum out of the mean and as they are. */
    @Test
    @Order(6)
    void zeroMeanSkipsValuesOutsideRange() throws Exception
    {
        // Point 1006 gets 1000 and all others get 10. With the range -100 to 100, 1000 is left out
        // of the mean, so the mean is 10. Point 1001 becomes 10 - 10 = 0, and 1006 stays 1000.
        setQcv(pt -> pt == 1006 ? 1000 : 10, 10);
        ElementTableBaseWidget shot = shown(ShotTableWidget.class, "Database", "Shot table").m_tableWidget;
        PopupMenuButton mod = field(shot, "m_columnModPopup");
        edtLater(() -> shot.handlePopupMenuButton(mod, "Convert column to zero mean"));
        ZeroMeanDialog z = waitWindow(ZeroMeanDialog.class);
        onEdt(() -> {
            ((ComboStringListWrapper) field(z, "m_combo")).setSelectedItem("QCV");
            ((JTextField) field(z, "m_minText")).setText("-100");
            ((JTextField) field(z, "m_maxText")).setText("100");
            return null;
        });
        clickLater(button(z, "Convert to zero mean"));
        waitFor(() -> !z.isShowing());
        assertEquals(1000, qcv(1006), 1e-6);
        assertEquals(0, qcv(1001), 1e-6);
    }

    /** Inverse-square interpolation of bad values draws only on the good values, not on ones it replaced. */
    @Test
    @Order(7)
    void inverseSquareUsesOnlyGoodValues() throws Exception
    {
        // Receivers get their index 1-12, except 1006 and 1007, which get 1000, outside the good
        // range 0-100. Shots get 0.
        setQcv(pt -> pt == 1006 || pt == 1007 ? 1000 : pt - 1000, 0);
        ElementTableBaseWidget shot = shown(ShotTableWidget.class, "Database", "Shot table").m_tableWidget;
        PopupMenuButton mod = field(shot, "m_columnModPopup");
        edtLater(() -> shot.handlePopupMenuButton(mod, "Interpolate bad values"));
        InterpolateValuesDialog d = waitWindow(InterpolateValuesDialog.class);
        onEdt(() -> {
            ((JCheckBox) field(d, "m_useShotCheck")).setSelected(false);
            ((JCheckBox) field(d, "m_shotCheck")).setSelected(false);
            ((JCheckBox) field(d, "m_isqCheck")).setSelected(true);
            ((ComboStringListWrapper) field(d, "m_combo")).setSelectedItem("QCV");
            ((JTextField) field(d, "m_minText")).setText("0");
            ((JTextField) field(d, "m_maxText")).setText("100");
            return null;
        });
        clickLater(button(d, "Interpolate"));
        onEdt(() -> null);
        // The dialog stays open after Interpolate, so Close is clicked to dismiss it.
        clickLater(button(d, "Close"));
        // receivers 10 m apart on one line, weight 10 / (10 + d²)
        double top = 0, bottom = 1e-40;
        for (int pt = 1001; pt <= 1012; pt++)
            if (pt != 1006 && pt != 1007)
            {
                // For example, 1008 is 10 m away, w = 10/110 ≈ 0.091; 1005 is 20 m away, w =
                // 10/410 ≈ 0.024. Leaving 1006 out is what the expected value checks.
                double w = 10 / (10 + Math.pow(10.0 * (pt - 1007), 2));
                top += w * (pt - 1000);
                bottom += w;
            }
        assertEquals(top / bottom, qcv(1007), 1e-6);
    }
}
