/*
 * Checks how XtEchos start-up reports a library that cannot be loaded and how it asks for a
 * missing user. Each test runs XtEchos on a background thread through async and answers its modal
 * dialogs from the test thread with waitWindow and clickLater. start and close set a user and call
 * forget, so every test begins with the static XtEchos state cleared. close also disposes leftover
 * windows and restores the saved preference.
 */
package com.BrasaLin.Echos;

import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.Application.AppLauncher;
import com.SoldeBex.Shared.SharedApplicationData;

/** Starting Echos when its library cannot be loaded: which error is shown, and that it sticks. */
@Timeout(60)
class HostEchosInitTest
{
    @TempDir
    Path dir;
    /**
     * Preference value found before the test, put back in close.
     */
    String oldUser;

    @BeforeEach
    void start()
    {
        oldUser = HostEchos.setUser("alice");
        // forget runs here and again in close because XtEchos keeps its results in static fields
        // that would otherwise carry over to the next test in the same JVM.
        HostEchos.forget();
    }

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
        HostEchos.setUser(oldUser);
        HostEchos.forget();
    }

    @Test
    void aLibraryThatIsMissingOrNotALibraryIsReportedAsALoadErrorAndSticks() throws Exception
    {
        // Nothing is written to dir/lib yet, so the first start finds no file at the path
        // libraryFile computes.
        AppLauncher.setExecutableDirectory(dir.toString());
        File lib = HostEchos.libraryFile(dir);

        JOptionPane shown = startAndReadError();
        assertEquals("Error loading Echos library", shown.getMessage());
        assertTrue(XtEchos.getLastInitializeError().getMessage().contains("Missing Library file : " + lib.getPath()));
        assertFalse(XtEchos.initialized());

        // The missing-file result is cleared so the second start really tries to load the text
        // file, and the test expects a recorded UnsatisfiedLinkError this time.
        HostEchos.forget();
        lib.getParentFile().mkdirs();
        Files.writeString(lib.toPath(), "not a shared library");
        shown = startAndReadError();
        assertEquals("Error loading Echos library", shown.getMessage());
        assertNotNull(XtEchos.getUnsatisfiedLinkError());

        // A failed start is kept for the run: a good library placed afterwards is not tried.
        HostEchos.programFolderWithLibrary(dir);
        assertFalse(XtEchos.initialize());
        assertFalse(XtEchos.initialized());
    }

    @Test
    void withNoUserSetTheStartAsksForOneUntilGiven() throws Exception
    {
        // An empty user makes initialize show its name prompt (the dialog holding a text field).
        // Cancelling it leads to the "not set" message and a false result.
        HostEchos.setUser("");
        HostEchos.programFolderWithLibrary(dir);

        FutureTask<Boolean> run = async(XtEchos::initialize);
        clickLater(button(waitWindow(JDialog.class, d -> find(d, JTextField.class) != null), "Cancel"));
        JDialog notSet = waitWindow(JDialog.class, d -> find(d, JTextField.class) == null && find(d, JOptionPane.class) != null);
        assertEquals("Echos User is not set", find(notSet, JOptionPane.class).getMessage());
        clickLater(button(notSet, "OK"));
        assertFalse(run.get(30, TimeUnit.SECONDS));

        // Second round: typing a name and pressing OK lets initialize succeed and stores the name
        // both in XtEchos and in the shared preference.
        run = async(XtEchos::initialize);
        JDialog ask = waitWindow(JDialog.class, d -> find(d, JTextField.class) != null);
        JTextField name = find(ask, JTextField.class);
        // The text is set on the event thread because the field belongs to a live Swing dialog.
        onEdt(() -> { name.setText("bob"); return null; });
        clickLater(button(ask, "OK"));
        assertTrue(run.get(30, TimeUnit.SECONDS));
        assertEquals("bob", XtEchos.getUser());
        assertEquals("bob", SharedApplicationData.singleton().getEchosUser());
    }

    /** Runs the start with its error dialog; returns the dialog's option pane after closing it. */
    private static JOptionPane startAndReadError() throws Exception
    {
        // initializeAndShowErrorDialog blocks on its modal error box, so it runs through async,
        // and the box is closed before get() can return the start's result.
        FutureTask<Boolean> run = async(XtEchos::initializeAndShowErrorDialog);
        JDialog d = waitWindow(JDialog.class, x -> find(x, JOptionPane.class) != null);
        JOptionPane pane = find(d, JOptionPane.class);
        clickLater(button(d, "OK"));
        assertFalse(run.get(30, TimeUnit.SECONDS));
        assertFalse(XtEchos.getLoadEposLibraryOK());
        return pane;
    }
}
