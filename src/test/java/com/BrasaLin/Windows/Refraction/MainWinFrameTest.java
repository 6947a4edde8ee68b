/*
 * Opens one SEG-Y project once for the class and runs the main window's menu jobs against it in
 * @Order sequence. The frame, the project singleton p and the temporary directory are static and
 * shared, so each test sees what the earlier ones left behind. For this reason units are switched
 * back to meters, and the version switch runs last. Menu actions are followed by an empty onEdt
 * call, or by polling, before results on disk or in the project are read.
 */
package com.BrasaLin.Windows.Refraction;

import static com.BrasaLin.LauncherGui.*;
import static com.BrasaLin.MainWinSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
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

import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Database.DropColumnsDialog;
import com.BrasaLin.Windows.Refraction.Database.SeismicFileManagerDialog;
import com.BrasaLin.Windows.Refraction.Database.VersionManagerDialog;
import com.BrasaLin.Windows.Shared.InputDataProcessingDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.SharedApplicationData;

/** Main window jobs on one SEG-Y project opened as the launcher opens it: Window/Help/ScreenCapture and Database menus. */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWinFrameTest
{
    /**
     * The directory is static so that it lives for the whole class, as the single project opened
     * in open() requires.
     */
    @TempDir
    static Path dir;
    static JFrame frame;
    static RefractionStaticsProject p;

    @BeforeAll
    static void open() throws Exception
    {
        frame = openFrame(dir, "mw");
        p = RefractionStaticsProject.singleton();
    }

    @AfterAll
    static void close() throws Exception
    {
        disposeAll();
    }

    /**
     * Returns 0 when the frame holds no JTabbedPane, which is the case the "Close all windows"
     * check relies on; otherwise the count is read on the event thread.
     */
    static int tabCount() throws Exception
    {
        JTabbedPane tabs = find(frame, JTabbedPane.class);
        return tabs == null ? 0 : onEdt(tabs::getTabCount);
    }

    /** Window menu (System tab, close, next-time layout/font, kill button), double-click items, default options. */
    @Test
    @Order(1)
    void windowMenuAndInterfacePreferences() throws Exception
    {
        // The user Preferences are read first and restored in finally, since the menu items below
        // write them outside the temporary directory.
        Preferences prefs = Preferences.userRoot();
        // The defaults given here and the -9 used in the assertions differ, so a missing key makes
        // the assertion fail instead of matching a default.
        int layout = prefs.getInt("WindowLayout", 0), font = prefs.getInt("FontSize", -2);
        boolean kill = prefs.getBoolean("KillButton", true);
        try
        {
            int n = tabCount();
            menu(frame, "Window", "System window (errors, environment...)");
            onEdt(() -> null);
            // Opening the system window adds one tab, and closing it brings the count back to n.
            assertEquals(n + 1, tabCount());
            menu(frame, "Window", "Close window");
            onEdt(() -> null);
            assertEquals(n, tabCount());

            menu(frame, "Window", "Next time use split tabs layout");
            menu(frame, "Window", "Next time use small font");
            menu(frame, "Window", "Show kill button on tabs");
            onEdt(() -> null);
            assertEquals(SharedApplicationData.SplitTabs, prefs.getInt("WindowLayout", -9));
            assertEquals(-1, prefs.getInt("FontSize", -9));
            // The kill-button item toggles the setting, so the expected value is the negation of
            // what was saved.
            assertEquals(!kill, prefs.getBoolean("KillButton", kill));

            menu(frame, "Database", "Select double-click time interval");
            MultiTextDialog dt = waitWindow(MultiTextDialog.class);
            onEdt(() -> { find(dt, JTextField.class).setText("450"); return null; });
            // OK is clicked later because the dialog is modal; the custom-interval switch then
            // makes both keys appear in the home Options.xml.
            clickLater(button(dt, "OK"));
            menu(frame, "Database", "Use custom double-click time interval");
            onEdt(() -> null);
            String options = Files.readString(new File(SharedApplicationData.singleton().homeDirectory(), "Options.xml").toPath());
            assertTrue(options.contains("Key=\"DoubleClickTime\" Value=\"450\""), options);
            assertTrue(options.contains("Key=\"UseCustomDoubleClick\" Value=\"true\""), options);

            // A placeholder MW.xml in the project's GUI options gives the copy-as-default item a
            // file to copy into the home GuiOptions.
            Files.writeString(Path.of(p.guiOptionsPath(), "MW.xml"), "<x/>");
            menu(frame, "Database", "SEG-Y", "Use current window options as default for new projects");
            onEdt(() -> null);
            assertTrue(new File(SharedApplicationData.singleton().homeDirectory(), "GuiOptions/MW.xml").isFile());

            menu(frame, "Window", "Close all windows");
            onEdt(() -> null);
            assertEquals(0, tabCount());
        }
        finally
        {
            prefs.putInt("WindowLayout", layout);
            prefs.putInt("FontSize", font);
            prefs.putBoolean("KillButton", kill);
            prefs.flush();
        }
    }

    /** ScreenCapture: the image goes to the clipboard, and to a JPEG file while "ask to save" is on. */
    @Test
    @Order(2)
    void screenCaptureToClipboardAndFile() throws Exception
    {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        File jpg = dir.resolve("screen.jpg").toFile();
        menu(frame, "ScreenCapture", "Entire screen");
        // The first capture asks for a file, and answerChooser supplies the JPEG path; the saved
        // image must be as wide as the screen, and the clipboard copy as high.
        answerChooser(jpg);
        onEdt(() -> null);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals(screen.width, ImageIO.read(jpg).getWidth());
        assertEquals(screen.height, ((BufferedImage) cb.getData(DataFlavor.imageFlavor)).getHeight());

        // This item toggles the ask-to-save option, so the active-window capture that follows goes
        // only to the clipboard.
        menu(frame, "ScreenCapture", "Ask if the image should be saved to disk");
        menu(frame, "ScreenCapture", "Active window");
        Dimension size = frame.getSize();
        // No chooser appears to wait on, so the clipboard is polled every 200 ms for up to 20 s
        // until it holds an image as wide as the frame.
        long end = System.currentTimeMillis() + 20000;
        BufferedImage img = null;
        while (System.currentTimeMillis() < end && (img == null || img.getWidth() != size.width))
        {
            Thread.sleep(200);
            img = (BufferedImage) cb.getData(DataFlavor.imageFlavor);
        }
        assertEquals(size.width, img.getWidth());
        assertEquals(size.height, img.getHeight());
    }

    /** Help > Show suggestions switches suggestions on and saves it in the home Options.xml. */
    @Test
    @Order(3)
    void helpTurnsSuggestionsOn() throws Exception
    {
        // Both the stored parameter and the static flag are cleared first, so the menu item is
        // seen switching them on.
        SharedApplicationData.singleton().getParameterTree().bool_put("ShowSuggestions", false);
        RefractionProjectSuggestions.On = false;
        menu(frame, "Help", "Show suggestions");
        onEdt(() -> null);
        assertTrue(RefractionProjectSuggestions.On);
        String options = Files.readString(new File(SharedApplicationData.singleton().homeDirectory(), "Options.xml").toPath());
        assertTrue(options.contains("Key=\"ShowSuggestions\" Value=\"true\""), options);
    }

    /** Refresh, edit, two backups of the same day: Backups/<date>-1 and -2, each with the version's SQLite database and a CSV that holds the edit. */
    @Test
    @Order(4)
    void refreshAndDatabaseBackups() throws Exception
    {
        menu(frame, "Database", "Refresh all data");
        onEdt(() -> null);
        // The first shot's elevation is set to 123.25, so each backup's SHOT.csv can be checked
        // for the edit.
        assertTrue(p.setTableValue("Shot", p.shotTable().getInt(0, p.shotTable().column_indexOfColumn("ShotID")), "Elevation", 123.25));
        menu(frame, "Database", "Create refraction database backup");
        // Two backups on the same day must get separate folders, and the pattern matches a date
        // followed by a counter, as in 2-digit month and day plus -1 and -2.
        menu(frame, "Database", "Create refraction database backup");
        onEdt(() -> null);
        File backups = new File(p.projectPath(), "Backups");
        String[] dated = backups.list((d, name) -> name.matches("\\d{4}-\\d{2}-\\d{1,2}-\\d+"));
        assertEquals(2, dated.length);
        for (String b : dated)
        {
            assertTrue(new File(backups, b + "/Default/geometry.db").isFile(), b);
            assertTrue(Files.readString(Path.of(backups.getPath(), b, "Default/CSV/SHOT.csv")).contains("123.25"), b);
        }
        // Besides the dated folders, the backups also leave an Auto copy and a binary trace-table
        // backup, and there is no .script file; the shot table still has its 3 rows.
        assertFalse(new File(p.projectPath(), "Versions/Default/geometry.db.script").exists());
        assertTrue(new File(backups, "Auto/Default/geometry.db").isFile());
        assertTrue(new File(p.projectPath(), "TraceTable_BinaryBackup").isDirectory());
        assertEquals(3, p.shotTable().row_count());
    }

    /** Define grid > Apply rewrites Inline/Crossline/Bin2D of every trace; Select project units switches to feet. */
    @Test
    @Order(6)
    void defineGridAndSelectUnits() throws Exception
    {
        ITraceTable tt = p.traceTableWrapper().traceTable();
        int in = tt.column_indexOfColumn("Inline"), bin = tt.column_indexOfColumn("Bin2D");
        int rec = tt.column_indexOfColumn("ReceiverID");
        // Inline and Bin2D are zeroed on every row, so the > 0 checks can pass only if Apply
        // rewrote them.
        for (long r = 0; r < tt.rowCount(); r++)
        {
            tt.putInt(r, in, 0);
            tt.putInt(r, bin, 0);
        }
        menu(frame, "Database", "Define grid");
        DefineGridDialog dlg = waitWindow(DefineGridDialog.class);
        clickLater(button(dlg, "Apply"));
        // The message naming statistics.txt is answered with OK, and the file is then expected to
        // start with the shot count of 3.
        assertTrue(answer("OK").contains("statistics.txt"));
        onEdt(() -> null);
        // The trace table is fetched again rather than reusing the earlier reference before the
        // rewritten values are read.
        tt = p.traceTableWrapper().traceTable();
        for (long r = 0; r < tt.rowCount(); r++)
        {
            assertTrue(tt.getInt(r, in) > 0, "Inline of row " + r);
            assertTrue(tt.getInt(r, bin) > 0, "Bin2D of row " + r);
        }
        // shot 1 (x=5) and receiver 12 (x=110) have their midpoint further along the line than receiver 1's
        assertTrue(tt.getInt(11, bin) > tt.getInt(0, bin));
        assertTrue(Files.readString(Path.of(p.projectPath(), "statistics.txt")).startsWith("Shot count = 3"));
        assertTrue(tt.getInt(0, rec) > 0);

        assertFalse(p.units_feet());
        menu(frame, "Database", "Select project units");
        answer("Feet");
        // Switching to feet produces a message about reassigning the grid, and the switch back to
        // meters keeps later tests in the original units.
        assertTrue(answer("OK").contains("reassign the grid"));
        onEdt(() -> null);
        assertTrue(p.units_feet());
        menu(frame, "Database", "Select project units");
        answer("Meters");
        answer("OK");
        onEdt(() -> null);
        assertFalse(p.units_feet());
    }

    /** Input data processing: the switch and limits reach the project; the switch and sequence are saved with it. */
    @Test
    @Order(13)
    void inputDataProcessingOptions() throws Exception
    {
        menu(frame, "Database", "Input data processing options");
        InputDataProcessingDialog dlg = waitWindow(InputDataProcessingDialog.class);
        // Offset and azimuth limits are both turned on, with 20 to 80 m and a direction of 90.
        onEdt(() -> {
            ((JCheckBox) field(dlg, "m_chkOn")).setSelected(true);
            ((JCheckBox) field(dlg, "m_chkOff")).setSelected(true);
            ((JTextField) field(dlg, "m_txtMinOff")).setText("20");
            ((JTextField) field(dlg, "m_txtMaxOff")).setText("80");
            ((JCheckBox) field(dlg, "m_chkAz")).setSelected(true);
            ((JTextField) field(dlg, "m_txtAzDir")).setText("90");
            return null;
        });
        clickLater(button(dlg, "Close"));
        onEdt(() -> null);
        assertTrue(p.inputDataSequenceOn());
        assertTrue(p.inputDataSequence_ApplyOffsetLimits());
        assertEquals(20.0, p.inputDataSequence_MinOffset());
        // Worked number: 80 is raised to 20 + 100 = 120.
        assertEquals(120.0, p.inputDataSequence_MaxOffset()); // at least 100 above the minimum
        assertTrue(p.inputDataSequence_ApplyAzimuthLimits());
        // The 90 entered is stored as π/2, so the project keeps the azimuth direction in radians.
        assertEquals(Math.PI / 2, p.inputDataSequence_AzDir(), 1e-9);
        String info = Files.readString(Path.of(p.projectPath(), "ProjectDescription.xml"));
        assertTrue(info.contains("Key=\"InputDataSequenceOn\" Value=\"true\""), info);
        assertTrue(new File(p.projectPath(), "InputData.SequenceXML").isFile());
    }

    /** The seismic file manager relinks a moved SEG-Y file; "Drop unused columns" drops a chosen column. */
    @Test
    @Order(14)
    void seismicFileManagerAndDropColumns() throws Exception
    {
        File moved = dir.resolve("moved").toFile();
        moved.mkdirs();
        // Moving the SEG-Y file makes the manager report it as "Not found"; the status is read
        // from the table's last column.
        Files.move(dir.resolve("mw.sgy"), moved.toPath().resolve("mw.sgy"));
        menu(frame, "Database", "Seismic file manager");
        SeismicFileManagerDialog fm = waitWindow(SeismicFileManagerDialog.class);
        JTable table = field(fm, "m_table");
        int status = onEdt(() -> table.getColumnCount() - 1);
        assertEquals("Not found", onEdt(() -> table.getValueAt(0, status)));
        clickLater(button(fm, "Choose path for all files"));
        // Choosing the new folder for all files relinks the file to "Okay", and saving writes its
        // absolute path to FileList.xml.
        answerChooser(moved);
        onEdt(() -> null);
        assertEquals("Okay", onEdt(() -> table.getValueAt(0, status)));
        clickLater(button(fm, "Save changes and close"));
        onEdt(() -> null);
        String list = Files.readString(Path.of(p.projectPath(), "FileList.xml"));
        assertTrue(list.contains("Value=\"" + moved.getAbsolutePath() + "\""), list);

        IDatabaseConnection db = p.geometryDatabase();
        // A column is added straight to the database, so the dialog has an unused shot column to
        // offer.
        db.addColumn("Shot", "MwJunk", DataType.Double);
        menu(frame, "Database", "Drop unused columns");
        DropColumnsDialog dc = waitWindow(DropColumnsDialog.class);
        JList<?> cols = field(dc, "m_list");
        onEdt(() -> {
            // The list entry is matched ignoring case, and the selected value is then checked
            // exactly as "MwJunk".
            for (int i = 0; i < cols.getModel().getSize(); i++)
                if ("MwJunk".equalsIgnoreCase(String.valueOf(cols.getModel().getElementAt(i))))
                    cols.setSelectedIndex(i);
            return null;
        });
        assertEquals("MwJunk", String.valueOf(onEdt(cols::getSelectedValue)));
        clickLater(button(dc, "Drop from shot table"));
        clickLater(button(dc, "Close"));
        onEdt(() -> null);
        // The drop must reach both the geometry database and the in-memory shot table.
        assertFalse(p.geometryDatabase().columnExists("Shot", "MwJunk"));
        assertFalse(p.shotTable().column_exists("MwJunk"));
    }

    /** The version manager copies the current version to Versions/<v> and switches the project to it. */
    @Test
    @Order(50)
    void versionManagerCreatesAndSwitches() throws Exception
    {
        menu(frame, "Database", "Version manager");
        VersionManagerDialog vm = waitWindow(VersionManagerDialog.class);
        clickLater(button(vm, "Create a new version"));
        // The first message is answered with OK; the input dialog for the name is then told apart
        // from other dialogs by containing both a JOptionPane and a JTextField.
        answer("OK");
        javax.swing.JDialog ask = waitWindow(javax.swing.JDialog.class,
                d -> find(d, javax.swing.JOptionPane.class) != null && find(d, JTextField.class) != null);
        onEdt(() -> { find(ask, JTextField.class).setText("v2"); return null; });
        clickLater(button(ask, "OK"));
        // Copying the version can take time, so the manager is polled for up to 60 s until it
        // closes.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && vm.isShowing())
            Thread.sleep(100);
        onEdt(() -> null);
        // The switch is checked in the project name, the copied geometry.db and DelayTime folder,
        // the reloaded table row counts, the frame title and ProjectDescription.xml.
        assertEquals("v2", p.versionName());
        assertTrue(new File(p.projectPath(), "Versions/v2/geometry.db").isFile());
        assertTrue(new File(p.projectPath(), "Versions/v2/DelayTime").isDirectory());
        assertEquals(3, p.shotTable().row_count());
        assertEquals(12, p.receiverTable().row_count());
        assertTrue(frame.getTitle().endsWith("Version: v2"), frame.getTitle());
        assertTrue(Files.readString(Path.of(p.projectPath(), "ProjectDescription.xml")).contains("Value=\"v2\""));
    }
}
