/*
 * Builds one SEG-Y project for the whole class and one Menu_RefractionDatabase on an unattached
 * menu bar. Each parameterized case finds one import or export item by its text and clicks it on a
 * separate thread. While that click is still running, the test inspects the wizard it opened: the
 * title, the four pages, and the two flags on the column-map widget of page 2. The user, HostEchos
 * state and project are set up once in project and restored in close, so all three cases share
 * them. Every case cancels its wizard so the pending click can return.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Echos.HostEchos;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Windows.Echos.Page_EchosSurvey;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

/** Database menu: import from / export to / export geometry changes to the Echos spreadsheet. */
@Timeout(120)
class HostEchosDatabaseMenuTest
{
    @TempDir
    static Path dir;
    /**
     * The user that setUser returned; close puts it back so classes that run later see the earlier
     * user.
     */
    static String oldUser;
    static Menu_RefractionDatabase menu;

    @BeforeAll
    static void project() throws Exception
    {
        oldUser = HostEchos.setUser("alice");
        // forget is called here before the program folder is set, and again in close after the
        // user is restored, so it brackets this class's use of HostEchos.
        HostEchos.forget();
        HostEchos.programFolderWithLibrary(dir.resolve("program"));
        LauncherFixtures.createSegyProject(dir, "EchosDb");
        LauncherFixtures.openProject("EchosDb");
        // The menu belongs to no frame, so its items are reached directly through the m_menuImport
        // and m_menuExport fields.
        menu = new Menu_RefractionDatabase(new JMenuBar());
    }

    @AfterAll
    static void close() throws Exception
    {
        disposeAll();
        HostEchos.setUser(oldUser);
        HostEchos.forget();
    }

    @ParameterizedTest
    @CsvSource({
        "Import From Echos Spreadsheet, Import from Echos SeisDataDB, true, false",
        "Export to Echos Spreadsheet, Export to Echos SeisDataDB, false, false",
        "Export geometry changes to Echos Spreadsheet, Export to Echos SeisDataDB, false, true" })
    void menuItemStartsEchosAndOpensItsWizard(String item, String title, boolean importing, boolean geometry)
            throws Exception
    {
        JMenuItem mi = null;
        // Both submenus are searched. If a title occurs twice, the last match wins. mi stays null
        // when nothing matches, and assertNotNull then reports the missing item text.
        for (JMenu m : List.of(menu.m_menuImport, menu.m_menuExport))
            for (Component c : m.getMenuComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
                    mi = (JMenuItem) c;
        assertNotNull(mi, item);
        // An effectively final copy, so the lambda can use it.
        JMenuItem click = mi;
        // The click runs through async because it does not return until the wizard is closed;
        // run.get below waits for that.
        FutureTask<?> run = async(() -> { click.doClick(); return null; });

        SimpleWizardDialog wiz = waitWindow(SimpleWizardDialog.class);
        assertEquals(title, wiz.getTitle());
        assertTrue(XtEchos.initialized());
        List<SimpleWizardDialog.Page> pages = field(wiz, "pages");
        // Page 0 must be the survey page. On the page-2 widget, the import flag is true only for
        // the import item and the geometry flag only for the geometry export item, as the CSV rows
        // say.
        assertEquals(4, pages.size());
        assertInstanceOf(Page_EchosSurvey.class, pages.get(0).component);
        Object shotMap = field(pages.get(2).component, "_columnMapWidget");
        assertEquals(importing, (boolean) field(shotMap, "_bImportWidget"));
        assertEquals(geometry, (boolean) field(shotMap, "_bGeometryExport"));

        // The stand-in host lists no survey: Next stays on the survey page and says why.
        JButton next = field(wiz, "nextButton");
        onEdt(() -> { next.doClick(); return null; });
        // pageIndex still 0 means Next refused to leave the survey page.
        assertEquals(0, (int) field(wiz, "pageIndex"));
        JLabel error = field(pages.get(0).component, "m_labelError");
        assertEquals("Please select a survey", error.getText());

        clickLater(field(wiz, "cancelButton"));
        // Waits up to 30 s for the click to return after Cancel. A timeout throws and fails the
        // case.
        run.get(30, TimeUnit.SECONDS);
        // Finish is false because the wizard was cancelled, not completed.
        assertFalse(wiz.Finish);
    }
}
