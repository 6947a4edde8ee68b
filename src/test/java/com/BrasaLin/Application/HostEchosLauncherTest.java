/*
 * Runs the launcher dialog on a background task and answers its windows from the test thread. The
 * first test types a user name into the "Set Echos User" prompt, checks that it is stored and that
 * the launcher stays open until Cancel. The second test chooses the Echos project, runs
 * importECHOS, checks the five wizard pages and that Next is refused on the survey page, then
 * cancels. A before and after pair saves and restores the user and calls HostEchos.forget(), so
 * neither test sees what the other set.
 */
package com.BrasaLin.Application;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.Echos.HostEchos;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Windows.Wizard.ImportWizardDialog;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;
import com.SoldeBex.Shared.SharedApplicationData;

/** Launcher jobs on the Echos stand-in: "Set Echos User" and "Create a new project based on Echos". */
@Timeout(120)
class HostEchosLauncherTest
{
    @TempDir
    Path dir;
    /**
     * The user in effect before the test, restored in close() so the shared setting is left as it
     * was found.
     */
    String oldUser;

    @BeforeEach
    void start()
    {
        oldUser = SharedApplicationData.singleton().getEchosUser();
        HostEchos.forget();
    }

    @AfterEach
    void close() throws Exception
    {
        // Windows left open by a failed test are closed before the user is restored.
        disposeAll();
        HostEchos.setUser(oldUser);
        HostEchos.forget();
    }

    @Test
    void setEchosUserStoresTheNameTypedAndKeepsTheLauncherOpen() throws Exception
    {
        LauncherFixtures.setHome(dir);
        HostEchos.setUser("");
        // The constructor returns only after the dialog closes, so it runs as a task and the test
        // waits for its window.
        FutureTask<WhichWizardDialog> run = async(() -> new WhichWizardDialog("t"));
        WhichWizardDialog launcher = waitWindow(WhichWizardDialog.class);

        clickLater(button(launcher, "Set Echos User"));
        // The name prompt is recognised as the dialog that contains a text field.
        Window ask = waitWindow(JDialog.class, d -> find(d, JTextField.class) != null);
        JTextField name = find(ask, JTextField.class);
        // Swing components are changed only on the event thread.
        onEdt(() -> { name.setText("alice"); return null; });
        clickLater(button(ask, "OK"));
        waitClosed(ask);
        assertEquals("alice", SharedApplicationData.singleton().getEchosUser());

        // Storing the user must not close the launcher; only Cancel ends it, and WhichFunction
        // then reports Cancel.
        assertTrue(launcher.isShowing());
        clickLater(button(launcher, "Cancel"));
        assertEquals(WhichWizardDialog.Function.Cancel, run.get(30, TimeUnit.SECONDS).WhichFunction);
    }

    @Test
    void newProjectFromEchosStartsEchosAndOpensItsWizard() throws Exception
    {
        String home = LauncherFixtures.setHome(dir);
        HostEchos.setUser("alice");
        HostEchos.programFolderWithLibrary(dir.resolve("program"));

        FutureTask<WhichWizardDialog> pick = async(() -> new WhichWizardDialog("t"));
        clickLater(button(waitWindow(WhichWizardDialog.class), "Create a new project based on Echos"));
        assertEquals(WhichWizardDialog.Function.ImportECHOS, pick.get(30, TimeUnit.SECONDS).WhichFunction);

        FutureTask<?> run = async(() -> AppLauncher.importECHOS(null));
        // The test waits for either the wizard or a message dialog, so a failed Echos start
        // becomes an assertion naming the last initialize error instead of a timeout.
        Window w = waitWindow(JDialog.class, d -> d instanceof ImportWizardDialog || find(d, JOptionPane.class) != null);
        assertInstanceOf(ImportWizardDialog.class, w, "Echos did not start: " + XtEchos.getLastInitializeError());
        assertTrue(XtEchos.initialized());
        assertTrue(XtEchos.getInitializeParadigmEnvironmentOK());
        assertEquals("alice", XtEchos.getUser());

        SimpleWizardDialog wiz = (SimpleWizardDialog) w;
        // field() reads private members by name, so renaming pages, nextButton, pageIndex or
        // m_labelError breaks this test.
        List<SimpleWizardDialog.Page> pages = field(wiz, "pages");
        List<String> kinds = new ArrayList<>();
        for (SimpleWizardDialog.Page p : pages)
            kinds.add(p.component.getClass().getSimpleName());
        assertEquals(List.of("Page_EchosWiz_Survey", "Page_EchosWiz_File", "Page_EchosWiz_Name",
                "Page_EchosWiz_Compression", "Page_EchosWiz_DictFileName"), kinds);

        // The stand-in host lists no survey: Next stays on the survey page and says why.
        JButton next = field(wiz, "nextButton");
        onEdt(() -> { next.doClick(); return null; });
        // The wizard must stay on page 0 when no survey is selected.
        assertEquals(0, (int) field(wiz, "pageIndex"));
        JLabel error = field(pages.get(0).component, "m_labelError");
        assertEquals("Please select a survey", error.getText());

        JButton cancel = field(wiz, "cancelButton");
        clickLater(cancel);
        // A cancelled import returns null and must leave no project in RefractionProjects.
        assertNull(run.get(30, TimeUnit.SECONDS));
        assertEquals(0, new File(home, "RefractionProjects").list().length);
    }

    /**
     * Polls up to 300 times at 100 ms intervals, which is at most 30 s, then fails if the window
     * still shows.
     */
    static void waitClosed(Window w) throws Exception
    {
        for (int i = 0; i < 300 && w.isShowing(); i++)
            Thread.sleep(100);
        assertFalse(w.isShowing());
    }
}
