/*
 * Runs the standard SEG-Y wizard end to end and holds helpers that other launcher tests import
 * statically. count reads a table's row count over JDBC, and fillName, fillFiles and
 * fillNewDictionary each fill one wizard page and then call next. They must be called in the
 * wizard's page order, each one activating its page on the EDT, setting its widgets and clicking
 * Next, which checks the page before leaving it. A second test shows that a name already in use is
 * refused both by the name page and by the import action.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Compression;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_DictFileNameV2;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Files;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Name;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;
import com.BrasaLin.Windows.Segy.Segy_DictionaryEditorWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;
import com.BrasaLin.Windows.Wizard.ImportWizardDialog;

/** A new project from SEG-Y files, through the launcher's SEG-Y wizard. */
@Timeout(180)
class LauncherSegyImportTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /**
     * SEG-Y projects keep geometry.db as sqlite; the marine and merge tests pass an HSQLDB URL to
     * the other overload instead.
     */
    static int count(File db, String table) throws Exception
    {
        return count("jdbc:sqlite:" + db, table);
    }

    static int count(String url, String table) throws Exception
    {
        // The table name is pasted into the SQL, so it must be a plain name from the test;
        // COUNT(*) always returns exactly one row, so a single next() suffices.
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Clicks the wizard's Next (it checks and leaves the current page). The wizard's own
     * refreshPage stops on its hidden labels, so the tests call activatePage for each page.
     */
    static void next(ImportWizardDialog wiz) throws Exception
    {
        // nextButton is a private field of the dialog, reached reflectively.
        JButton nextButton = field(wiz, "nextButton");
        // doClick runs inline on the EDT, so the page check and the page change are done when next
        // returns.
        onEdt(() -> { nextButton.doClick(); return null; });
    }

    static void fillName(ImportWizardDialog wiz, String name) throws Exception
    {
        Page_SegyWiz_Name pName = find(wiz, Page_SegyWiz_Name.class);
        onEdt(() -> {
            pName.activatePage();
            find(pName, ProjectNameSelectionWidget.class).setProjectName(name);
            // Every caller gets a 2D project in meters.
            find(pName, DimensionSelectionWidget.class).setDimension("2D");
            find(pName, UnitsSelectionWidget.class).setMeters();
            return null;
        });
        next(wiz);
    }

    static void fillFiles(ImportWizardDialog wiz, String sgy) throws Exception
    {
        Page_SegyWiz_Files pFiles = find(wiz, Page_SegyWiz_Files.class);
        onEdt(() -> {
            pFiles.activatePage();
            find(pFiles, MultipleFileSelectionWidget.class).setFileList(new ArrayList<>(List.of(sgy)), true);
            return null;
        });
        next(wiz);
    }

    /** The dictionary page: "New" in the dictionary editor makes the default map and saves it. */
    static void fillNewDictionary(ImportWizardDialog wiz, Path dir) throws Exception
    {
        Page_SegyWiz_DictFileNameV2 pDict = find(wiz, Page_SegyWiz_DictFileNameV2.class);
        onEdt(() -> { pDict.activatePage(); return null; });
        // The New button saves through a modal chooser, so it is clicked later and the chooser is
        // answered with editor.SegyDictXML in the test folder.
        clickLater(field(find(pDict, Segy_DictionaryEditorWidget.class), "m_newButton"));
        answerChooser(dir.resolve("editor.SegyDictXML").toFile());
        // An empty EDT task returns only after the events queued before it, the dictionary save
        // among them, have run.
        onEdt(() -> null);
        // The dictionary the page built is read from the wizard's shared data and must be valid
        // for pre-stack data before Next is pressed.
        SegyWizardSharedData data = field(pDict, "m_data");
        assertTrue(data.Dictionary.isValidPreStack());
        next(wiz);
    }

    @Test
    void wizardImportsSegyAndOpensTheProject() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        LauncherFixtures.resetProjectSingleton();
        String sgy = LauncherFixtures.writeSegy(dir, "line1", LauncherFixtures.writeDictionary(dir));

        FutureTask<JFrame> run = async(() -> AppLauncher.importSegy(true, null));
        ImportWizardDialog wiz = waitWindow(ImportWizardDialog.class);
        fillName(wiz, "Line1");
        // This wizard has a compression page between the name and files pages; it is activated and
        // left at its settings, while the marine test goes straight to the files.
        Page_SegyWiz_Compression pComp = find(wiz, Page_SegyWiz_Compression.class);
        onEdt(() -> { pComp.activatePage(); return null; });
        next(wiz);
        fillFiles(wiz, sgy);
        fillNewDictionary(wiz, dir);

        JFrame frame = run.get(150, TimeUnit.SECONDS);
        assertNotNull(frame, "no project window");
        assertTrue(frame.getTitle().contains("Project: Line1"), frame.getTitle());
        List<String> tabs = new ArrayList<>();
        JTabbedPane tp = find(frame, JTabbedPane.class);
        for (int i = 0; i < tp.getTabCount(); i++)
            tabs.add(tp.getTitleAt(i));
        // containsAll, so extra tabs or another tab order do not fail the test.
        assertTrue(tabs.containsAll(List.of("MultiMap", "Basemap", "Receiver", "Shot", "Trace", "System")), tabs.toString());

        File proj = new File(home, "RefractionProjects/Line1.xtref");
        String desc = Files.readString(proj.toPath().resolve("ProjectDescription.xml"));
        assertTrue(desc.contains("Key=\"TraceCount\" Value=\"36\""), desc);
        assertTrue(desc.contains("Key=\"Origin\" Value=\"SEGY\""), desc);
        // A non-compressed import writes the trace data under TraceTable.
        assertTrue(new File(proj, "TraceTable/Trace.data").isFile());
        File db = new File(proj, "Versions/Default/geometry.db");
        assertEquals(3, count(db, "Shot"));
        assertEquals(12, count(db, "Receiver"));
    }

    /** A name already in use: the name page refuses it and the import leaves that project as it was. */
    @Test
    void nameInUseIsRefusedWithoutTouchingTheProject() throws Exception
    {
        File proj = LauncherFixtures.createSegyProject(dir, "Taken");
        File db = new File(proj, "Versions/Default/geometry.db");
        File desc = new File(proj, "ProjectDescription.xml");
        // Timestamps and the folder listing are taken beforehand to prove later that nothing was
        // written.
        long dbTime = db.lastModified(), descTime = desc.lastModified();
        String[] before = proj.list();

        // The name page is built alone on the EDT with fresh shared data; no wizard is needed to
        // run its check.
        Page_SegyWiz_Name page = onEdt(() -> new Page_SegyWiz_Name(new SegyWizardSharedData()));
        assertFalse(onEdt(() -> {
            find(page, ProjectNameSelectionWidget.class).setProjectName("Taken");
            // false means Next would stay on the page.
            return page.okayToGoToNextPage();
        }));

        String sgy = LauncherFixtures.writeSegy(dir, "again", LauncherFixtures.writeDictionary(dir));
        // The action is run directly, without the page, to show that its own guard also refuses
        // the name.
        Action_ImportPreStackSegy a = LauncherFixtures.segyImportAction("Taken", List.of(sgy),
                dir.resolve("map.SegyDictXML").toString());
        LauncherFixtures.runActions(a);
        assertTrue(a.Failed);
        assertEquals("Project path already exists", a.FailureReason);
        assertEquals(dbTime, db.lastModified());
        assertEquals(descTime, desc.lastModified());
        assertArrayEquals(before, proj.list());
        // The existing database is still readable and still holds its 3 shots.
        assertEquals(3, count(db, "Shot"));
    }
}
