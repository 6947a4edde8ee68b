/*
 * Builds a source project SRC and a destination DST in the same home folder and runs DST's import
 * dialog for SRC's delay-time data. Order matters: SRC is made and disposed before DST opens,
 * because tests read the open project through RefractionStaticsProject.singleton. The tests cover
 * nearest matching, and line-and-point matching with coordinate update, both with all stations
 * matched and with one unmatched receiver. A source without branches must leave Import disabled.
 * Results are read back from DST's geometry.db and Branch.xml.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.SoldeBex.Data.Table_Abstract;

/** DelayTime > Import delay time data from another project (DTA_* columns and branches). */
@Timeout(240)
class DelayTimeImportOtherProjectTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /**
     * The Default version folder of the named project, under the temporary home.
     */
    private File version(String name)
    {
        return dir.resolve("home/RefractionProjects/" + name + ".xtref/Versions/Default").toFile();
    }

    /** Makes project SRC with one branch (12 ms, 2600 m/s), then opens DST and its import dialog. */
    private ImportOtherProjectDelayTimeDialog openImport() throws Exception
    {
        JFrame src = openFrame(dir, "SRC");
        assignBranches(src, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2600.0, 12.0\n");
        // Disposing SRC first makes DST the only open project.
        disposeAll();
        JFrame dst = openFrame(dir, "DST");
        clickLater(item(dst.getJMenuBar(), "Import delay time data from another project"));
        ImportOtherProjectDelayTimeDialog dlg = waitWindow(ImportOtherProjectDelayTimeDialog.class);
        // The status label must report SRC's one refractor; on failure the message shows the
        // project chosen in the combo.
        assertEquals("1 refractor(s)", ((JLabel) field(dlg, "m_lblStatus")).getText(),
                ((com.SoldeBex.Windows.Shared.ComboStringListWrapper) field(dlg, "m_cmbOtherProject")).getSelectedString());
        return dlg;
    }

    @Test
    void nearestValuesAndBranchesAreImported() throws Exception
    {
        ImportOtherProjectDelayTimeDialog dlg = openImport();
        clickLater(button(dlg, "Import"));
        onEdt(() -> null);
        // A successful import closes the dialog.
        assertFalse(dlg.isShowing());

        File db = new File(version("DST"), "geometry.db");
        for (String table : new String[] {"Receiver", "Shot"})
        {
            // The two projects share their geometry, so every station finds its counterpart and
            // takes SRC's 12 ms and 2600 m/s.
            for (double v : column(db, table, "DTA_DelayTime_1"))
                assertEquals(12.0, v, 1e-6, table);
            for (double v : column(db, table, "DTA_Velocity_1"))
                assertEquals(2600.0, v, 1e-6, table);
        }
        String xml = Files.readString(new File(version("DST"), "DelayTime/Branch.xml").toPath());
        assertTrue(xml.contains("MaximumOffset=\"110.0\""), xml);
    }

    @Test
    void lineAndPointMatchingUpdatesBothCoordinatesOfShotsAndReceivers() throws Exception
    {
        JFrame src = openFrame(dir, "SRC");
        assignBranches(src, dir, "1, 1055.0, 2000.0, 1, 30.0, 110.0, 2600.0, 12.0\n");
        disposeAll();
        // DST's points are SRC's moved by (-1, -2) m
        JFrame dst = openFrame(dir, "DST");
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        // Moves every receiver and shot of DST by -1 m easting and -2 m northing in memory, then
        // writes both columns to geometry.db so the import sees the moved points.
        for (Table_Abstract t : new Table_Abstract[] {p.receiverTable(), p.shotTable()})
        {
            int ix = t.column_indexOfColumn("Easting"), iy = t.column_indexOfColumn("Northing");
            for (int row = 0; row < t.row_count(); row++)
            {
                t.putDouble(row, ix, t.getDouble(row, ix) - 1);
                t.putDouble(row, iy, t.getDouble(row, iy) - 2);
            }
            p.geometryDatabase().writeColumnContentsToDatabase(t, "Easting");
            p.geometryDatabase().writeColumnContentsToDatabase(t, "Northing");
        }
        File db = new File(version("DST"), "geometry.db");
        // Coordinates before the import. Rows are compared by position later, so column must
        // return them in the same order on every read.
        List<Double> x0 = column(db, "Receiver", "Easting"), y0 = column(db, "Receiver", "Northing");
        List<Double> sx0 = column(db, "Shot", "Easting"), sy0 = column(db, "Shot", "Northing");
        clickLater(item(dst.getJMenuBar(), "Import delay time data from another project"));
        ImportOtherProjectDelayTimeDialog dlg = waitWindow(ImportOtherProjectDelayTimeDialog.class);
        onEdt(() -> {
            ((JRadioButton) field(dlg, "m_radLPI")).doClick();
            ((JCheckBox) field(dlg, "m_chkUpdateCoords")).setSelected(true);
            return null;
        });
        clickLater(button(dlg, "Import"));
        onEdt(() -> null);

        // Each coordinate goes back up by 1 and 2 m, so matching by line and point both moved the
        // stations back and imported the values.
        for (int n = 0; n < x0.size(); n++)
        {
            assertEquals(x0.get(n) + 1, column(db, "Receiver", "Easting").get(n), 1e-6);
            assertEquals(y0.get(n) + 2, column(db, "Receiver", "Northing").get(n), 1e-6);
        }
        for (int n = 0; n < sx0.size(); n++)
        {
            assertEquals(sx0.get(n) + 1, column(db, "Shot", "Easting").get(n), 1e-6);
            assertEquals(sy0.get(n) + 2, column(db, "Shot", "Northing").get(n), 1e-6);
        }
        for (double v : column(db, "Receiver", "DTA_DelayTime_1"))
            assertEquals(12.0, v, 1e-6);
    }

    @Test
    void lineAndPointMatchingKeepsCoordinatesOfUnmatchedStations() throws Exception
    {
        ImportOtherProjectDelayTimeDialog dlg = openImport();
        File db = new File(version("DST"), "geometry.db");
        double x0 = column(db, "Receiver", "Easting").get(0), y0 = column(db, "Receiver", "Northing").get(0);
        onEdt(() -> {
            // DST's first receiver gets a point number that SRC lacks
            Table_Abstract rec = RefractionStaticsProject.singleton().receiverTable();
            rec.putInt(0, rec.column_indexOfColumn("PointNumber"), 9999);
            ((JRadioButton) field(dlg, "m_radLPI")).doClick();
            ((JCheckBox) field(dlg, "m_chkUpdateCoords")).setSelected(true);
            return null;
        });
        clickLater(button(dlg, "Import"));
        onEdt(() -> null);

        // The unmatched receiver keeps its own coordinates, even though coordinate update is on.
        assertEquals(x0, column(db, "Receiver", "Easting").get(0), 1e-6);
        assertEquals(y0, column(db, "Receiver", "Northing").get(0), 1e-6);
    }

    @Test
    void versionWithoutBranchesCannotBeImported() throws Exception
    {
        // SRC is opened once, so it exists without any branches.
        openFrame(dir, "SRC");
        disposeAll();
        JFrame dst = openFrame(dir, "DST");
        clickLater(item(dst.getJMenuBar(), "Import delay time data from another project"));
        ImportOtherProjectDelayTimeDialog dlg = waitWindow(ImportOtherProjectDelayTimeDialog.class);
        assertEquals("No branches defined", ((JLabel) field(dlg, "m_lblStatus")).getText());
        onEdt(() -> { ((JRadioButton) field(dlg, "m_radLPI")).doClick(); return null; });
        // Switching to line-and-point matching still leaves Import disabled for a project without
        // branches.
        assertFalse(button(dlg, "Import").isEnabled());
    }
}
